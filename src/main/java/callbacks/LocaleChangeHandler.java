/*
 * Resolves a string resource by name for Dart, optionally in a locale other than the current one.
 * It parses the locale with LocaleSync.parseLocale and builds a configuration context for that
 * locale. The string is then looked up by identifier and the result is answered synchronously.
 */
package callbacks;

import android.content.Context;
import android.content.res.Configuration;

import app.locale.LocaleSync;

import channels.FlutterMethodChannel;

import java.util.Map;

import results.ResultCallback;

/**
 * Answers "Localization.getStringResource" {key, locale} on "flutter/localization" with the
 * app's string of that name in that locale (no locale: the current one), or null.
 */
public final class LocaleChangeHandler implements FlutterMethodChannel.Handler {
    public final int type;
    public final Object target;

    public LocaleChangeHandler(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void onMethodCall(String method, Object arguments, ResultCallback result) {
        if (!method.equals("Localization.getStringResource")) {
            result.notImplemented();
            return;
        }
        // Arguments must be a Map, or this cast throws before any reply.
        Map args = (Map) arguments;
        String locale = (String) args.get("locale");
        Context context = ((LocaleSync) target).context;
        // A copy of the current configuration gets the parsed locale, and a derived context
        // resolves strings in it; the base context's configuration is left untouched.
        if (locale != null) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(LocaleSync.parseLocale(locale));
            context = context.createConfigurationContext(config);
        }
        // getIdentifier returns 0 when no string has that name, which becomes a null success
        // rather than an error.
        int id = context.getResources().getIdentifier((String) args.get("key"), "string", context.getPackageName());
        result.success(id == 0 ? null : context.getString(id));
    }
}
