/*
 * Declares a content provider's lifecycle callbacks and data operations with the same shapes as
 * Android's ContentProvider methods, so an implementing object can receive each of them directly.
 * The interface fixes no call order.
 */
package provider.bridge.delegate;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Allows programmatic access to the "inner working" methods of a content provider.
 */
public interface ContentProviderDelegate
    {
    boolean onCreate();
        void onLowMemory();
        void onTrimMemory(final int level);
    void onConfigurationChanged(Configuration newConfig);

    /**
     * Generic entry point: a method name, a string argument and extras go in, and a Bundle comes
     * out.
     */
    Bundle call(String method, String arg, Bundle extras);

    String getType(Uri uri);

    Uri insert(Uri uri, ContentValues values);
    int bulkInsert(Uri uri, ContentValues[] values);
    Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);
    int delete(Uri uri, String selection, String[] selectionArgs);
    int update(Uri uri, ContentValues values,
        String selection, String[] selectionArgs);
    /**
     * Two overloads exist; the second also takes a CancellationSignal, and both may throw
     * FileNotFoundException.
     */
    ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException;
    ParcelFileDescriptor openFile(Uri uri, String mode,
            CancellationSignal signal)
        throws FileNotFoundException;
    }
