/*
 * Shows the cloud site in a WebView with a reload button and a button that puts an
 * EasyLinkFragment into EasyLinkFrame for pairing. It starts LocationService, asks for location
 * and notification permissions when fine location is missing, and on each resume copies the GPS
 * provider's last known fix into latitude and longitude. The language comes from
 * LanguageHelper.getLanguage in attachBaseContext, so a saved choice appears in activities created
 * after it was saved.
 */
package com.midenia.oasiscloud;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

public class MainActivity extends FragmentActivity {

    // The last known GPS position, sent with the bind request; 0 until one is known.
    double latitude, longitude;
    WebView webView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the layout, cloud_url and every string here come from the
        // wrapped context's locale; LanguageTest checks that the application's own configuration
        // stays as it was.
        super.attachBaseContext(ConfigurationWrapper.wrapLocale(newBase, new Locale(LanguageHelper.getLanguage(newBase))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps pages opened from links inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.cloud_url));

        findViewById(R.id.reloadButton).setOnClickListener(v -> reloadContent());
        findViewById(R.id.EasyLinkButton).setOnClickListener(v -> {
            // replace drops any earlier EasyLinkFragment in the frame, and commit runs later on
            // the main looper, which is why the tests idle the looper after this click.
            getSupportFragmentManager().beginTransaction().replace(R.id.EasyLinkFrame, new EasyLinkFragment()).commit();
            findViewById(R.id.EasyLinkFrame).setVisibility(View.VISIBLE);
        });

        // Started even without permission; LocationServiceTest expects it then to stay in the
        // foreground without GPS updates until the start from onRequestPermissionsResult.
        startService(new Intent(this, LocationService.class));
        if (!PermissionUtils.checkLocationPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getLastKnownLocation throws SecurityException without a location grant and returns null
        // before any GPS fix; in that case the old values stay, which are 0 at first.
        if (PermissionUtils.checkLocationPermission(this)) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a new start command makes the service request location updates.
        if (PermissionUtils.checkLocationPermission(this)) {
            startService(new Intent(this, LocationService.class));
        }
    }

    public void showGlobalDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void reloadContent() {
        webView.reload();
    }

    public static class LanguageHelper {
        private LanguageHelper() {
        }

        public static void changeLanguage(Context context, String language) {
            // LocaleHelper.setLocale saves the choice and returns a context in that language, and
            // its configuration is pushed onto the given context's resources, so that context
            // switches language without being recreated.
            Configuration configuration = LocaleHelper.setLocale(context, language).getResources().getConfiguration();
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }

        public static String getLanguage(Context context) {
            // When nothing is saved this falls back to the first system locale's language, such as
            // fr on a French device, read from Resources.getSystem so the app's own locale
            // override does not feed back into it.
            return PreferenceManager.getDefaultSharedPreferences(context).getString(LocaleHelper.SELECTED_LANGUAGE,
                    Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
        }
    }
}
