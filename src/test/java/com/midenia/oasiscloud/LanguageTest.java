/*
 * Checks under Robolectric that a language saved through LocaleHelper.setLocale is what
 * LanguageHelper.getLanguage reads back and what a newly built MainActivity and its pairing screen
 * show. It also checks that wrapping a context for a locale leaves the original context's
 * configuration alone, and that the system language applies when nothing is saved.
 */
package com.midenia.oasiscloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /** Starts MainActivity, opens the pairing screen and returns the reload and pair labels. */
    private String labels() {
        // A new activity on each call, because the language is applied only when attachBaseContext
        // runs at creation.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.EasyLinkButton).performClick();
        // Idling lets the fragment transaction commit, so EasylinkPairButton exists to be read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.reloadButton)).getText() + " "
                + ((TextView) activity.findViewById(R.id.EasylinkPairButton)).getText();
    }

    @Test
    public void theSavedLanguageIsReadBackAndShownOnTheScreens() {
        LocaleHelper.setLocale(application, "zh");
        assertEquals("zh", MainActivity.LanguageHelper.getLanguage(application));
        assertEquals("重新整理 配網", labels());

        LocaleHelper.setLocale(application, "en");
        assertEquals("Reload Pair", labels());
    }

    @Test
    public void aNewLocaleLeavesTheGivenContextsConfigurationAsItWas() {
        Locale before = application.getResources().getConfiguration().getLocales().get(0);
        Context wrapped = ConfigurationWrapper.wrapLocale(application, Locale.CHINESE);
        assertEquals("zh", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Neither the wrapper nor setLocale may change the application's own locale, or one
        // screen's language would leak into app-wide resources.
        assertEquals(before, application.getResources().getConfiguration().getLocales().get(0));
        LocaleHelper.setLocale(application, "zh");
        assertEquals(before, application.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    @Config(qualifiers = "fr")
    public void withNoneSavedTheSystemLanguageIsUsed() {
        // The fr qualifier sets the system locale, and no language has been saved in this test, so
        // the fallback gives fr.
        assertEquals("fr", MainActivity.LanguageHelper.getLanguage(application));
    }
}
