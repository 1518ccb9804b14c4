/*
 * Reports whether fine location is granted, so a grant of coarse location alone counts as no
 * location permission for every caller.
 */
package com.midenia.oasiscloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    private PermissionUtils() {
    }

    public static boolean checkLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
