/*
 * Builds Contexts whose resources follow a changed Configuration. wrapLocale copies the context's
 * current configuration, sets the locale on that copy, and hands it to wrapConfiguration, which
 * asks the context for a configuration context.
 */
package com.midenia.oasiscloud;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class ConfigurationWrapper {
    private ConfigurationWrapper() {
    }


    public static Context wrapConfiguration(Context c,
                                            Configuration cfg) {
        return (c.createConfigurationContext(cfg));
    }

    /**
     * Sets the locale of wrapped Context
     *
     * @return	Context    ContextWrapper containing new locale
     */
    public static Context wrapLocale(Context context, Locale loc) {
        // Works on a copy, so the configuration of the context passed in stays as it was.
        Configuration cfg=new Configuration(context.getResources().getConfiguration());

        cfg.setLocale(loc);

        return(wrapConfiguration(context, cfg));
    }
}
