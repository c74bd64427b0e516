/*
 * Keeps the locale list on the other side of a localization method channel current. The
 * constructor hooks a LocaleChangeHandler into the channel host, and sendLocales flattens the
 * configuration's locales into one list of strings and sends it as "setLocale". parseLocale turns
 * a tag string back into a Locale.
 */
package app.locale;

import callbacks.LocaleChangeHandler;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import localization.LocalizationChannelHost;

public final class LocaleSync {

    public final Context context;
    public final LocalizationChannelHost channel;
    
    public LocaleSync(Context context, LocalizationChannelHost channel) {
        LocaleChangeHandler l = new LocaleChangeHandler(24, this);

        this.context = context;
        this.channel = channel;
        // The handler is built with a reference to this instance before the fields are assigned
        // and is then installed on the channel host.
        channel.handler = l;
    }

    public static Locale parseLocale(String localeStr) {
        Locale.Builder builder = new Locale.Builder();
        // Underscores become hyphens first, so "zh_Hant_TW" and "zh-Hant-TW" both split into zh,
        // Hant and TW: language zh, script Hant, region TW.
        String[] parts = localeStr.replace('_', '-').split("-");
        
        builder.setLanguage(parts[0]);
        int idx = 1;

        // A four-letter second part is a script subtag.
        if (parts.length > 1 && parts[1].length() == 4) {
            builder.setScript(parts[1]);
            idx = 2;
        }

        // A region must be 2 or 3 characters, so "en-US" gives region US while anything longer at
        // this place is ignored; Locale.Builder throws IllformedLocaleException for a malformed
        // subtag.
        if (parts.length > idx && parts[idx].length() >= 2 && parts[idx].length() <= 3) {
            builder.setRegion(parts[idx]);
        }
        return builder.build();
    }

    public final void sendLocales(Configuration config) {
        List<Locale> componentsList = new ArrayList<>();
        List<String> locales = new ArrayList<>();
        LocaleList locList = config.getLocales();

        for (int i = 0; i < locList.size(); i++) {
            componentsList.add(locList.get(i));
        }

        // Each locale takes four slots in a fixed order: language, country, script, variant. Parts
        // a locale lacks still fill their slot, so the receiver can read the list in groups of
        // four.
        for (Locale loc : componentsList) {
            locales.add(loc.getLanguage());
            locales.add(loc.getCountry());
            locales.add(loc.getScript());
            locales.add(loc.getVariant());
        }
        // A null result callback means no reply from the other side is awaited.
        channel.channel.invokeMethod("setLocale", locales, null);
    }
}
