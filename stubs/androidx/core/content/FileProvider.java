/*
 * Replaces androidx.core's FileProvider, which no reachable registry serves: it reads the
 * provider's android.support.FILE_PROVIDER_PATHS meta-data from the manifest into a path
 * strategy. Only the external-files-path elements that the project's XML uses are read. The
 * provider itself serves no content here: the installer that would read it is not in this run.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {

    /** Reads the paths of the provider with this authority. */
    public static SimplePathStrategy getPathStrategy(int type, Context context, String authority) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider for authority " + authority);
        }
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        try (XmlResourceParser xml = info.loadXmlMetaData(packageManager, "android.support.FILE_PROVIDER_PATHS")) {
            if (xml == null) {
                throw new IllegalArgumentException("No android.support.FILE_PROVIDER_PATHS meta-data for " + authority);
            }
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                // Only external-files-path tags become roots; androidx's FileProvider also reads
                // files-path, cache-path, external-path and its other path tags.
                if (event == XmlPullParser.START_TAG && xml.getName().equals("external-files-path")) {
                    File root = new File(context.getExternalFilesDirs(null)[0], xml.getAttributeValue(null, "path"));
                    strategy.roots.put(xml.getAttributeValue(null, "name"), root.getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Unreadable paths meta-data for " + authority, e);
        }
        return strategy;
    }

    /** The path without a trailing "/". */
    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub's query gives null; androidx's returns a cursor with the file's display name
        // and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // androidx's FileProvider throws on insert and update; this stub returns null and 0.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
