/*
 * Robolectric tests for the localization channel and for LocaleSync.parseLocale. Resource lookups
 * go through Dart.call without await, because LocaleChangeHandler answers before onMethodCall
 * returns. The parsing test pins down which separators and which parts of a locale tag are kept.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvotra.echo.Dart;
import com.pelvotra.echo.MainActivity;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    @Test
    public void stringResourcesAreFoundByKeyWithOrWithoutALocale() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String method = "Localization.getStringResource";

        // With a locale the lookup runs in a derived configuration context; app_name resolves to
        // the same text either way.
        assertEquals("unlasting", Dart.call(activity, "flutter/localization", method,
                Map.of("key", "app_name", "locale", "zh_Hant_TW")).value);
        assertEquals("unlasting", Dart.call(activity, "flutter/localization", method, Map.of("key", "app_name")).value);
        // An unknown key is still answered, as a null success rather than an error or no reply.
        Dart unknown = Dart.call(activity, "flutter/localization", method, Map.of("key", "no_such_string"));
        assertEquals(true, unknown.answered);
        assertNull(unknown.value);
    }

    @Test
    public void parseLocaleReadsLanguageScriptAndRegion() {
        // Underscore-separated parts are read as language, script and region.
        Locale chinese = LocaleSync.parseLocale("zh_Hant_TW");
        assertEquals("zh", chinese.getLanguage());
        assertEquals("Hant", chinese.getScript());
        assertEquals("TW", chinese.getCountry());
        // Hyphens work like underscores, and a trailing part after the region is dropped.
        assertEquals(new Locale("en", "US"), LocaleSync.parseLocale("en-US"));
        assertEquals(new Locale("en", "US"), LocaleSync.parseLocale("en_US_POSIX"));
        // A part not shaped like a region leaves the country empty.
        assertEquals("", LocaleSync.parseLocale("de-x").getCountry());
        assertEquals("", LocaleSync.parseLocale("sr_Latn_abcd").getCountry());
    }
}
