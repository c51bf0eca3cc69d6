/*
 * Unpacks a wrapped URI and relays each content provider operation to the real provider through
 * ProviderClientHelper, using the host context. Every data method first runs parseStubUri. When
 * the URI does not match, the method returns null, or 0 where the result is an int. Otherwise it
 * makes the forwarded call with the caller's binder identity cleared, and restores that identity
 * in a finally block. call handles one method, which creates a PlugClient and returns this
 * process's pid together with the client binder. The nested P0 to P19 classes add no behavior, so
 * there are twenty distinct provider classes that all act the same.
 */
package com.py.chaos.plug.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.app.BundleCompat;

import com.py.chaos.compat.ProviderClientHelper;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.PlugClient;

import java.util.List;

public class ProviderStub extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    // Path layout: /<id>/<ignored>/<scheme>/<rest...>, rebuilt into "<scheme>//<rest>" with the stub uri's query and fragment
    private StubUriRecord parseStubUri(Uri uri) {
        if (uri == null) return null;
        int pathSegmentSize = 0;
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null) {
            pathSegmentSize = pathSegments.size();
        }
        // The path needs more than three segments: the id, the ignored segment, the scheme, and at
        // least one segment of the real path.
        if (pathSegments == null || pathSegmentSize <= 3) return null;
        try {
            // A first segment that is not a number throws NumberFormatException, which the catch
            // below turns into a null result.
            long id = Long.parseLong(pathSegments.get(0));
            if (id < 0) return null;
            StringBuilder builder = new StringBuilder(pathSegments.get(2));
            builder.append("//");
            // the rest of the path stays encoded as it came
            String encodedPath = uri.getEncodedPath();
            int start = 0;
            // Skips four slashes: the leading one and the ones after the id, ignored and scheme
            // segments. For "/5/x/content/com.a.b/items/7", start moves 1, 3, 5, 13, and
            // substring(13) is "com.a.b/items/7".
            for (int i = 0; i < 4; i++) {
                start = encodedPath.indexOf('/', start) + 1;
            }
            builder.append(encodedPath.substring(start));
            // The rebuilt string carries only the scheme, authority and path, so the query and
            // fragment are copied over from the stub URI.
            return new StubUriRecord(id, Uri.parse(builder.toString()).buildUpon()
                    .encodedQuery(uri.getEncodedQuery()).encodedFragment(uri.getEncodedFragment()).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Uri canonicalize(Uri url) {
        StubUriRecord stub = parseStubUri(url);
        if (stub == null) return null;
        // The forwarded call runs as this process, not as the remote caller. The finally block
        // restores the caller's identity even if the helper throws.
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.canonicalize(CRuntime.hostContext, stub.uri);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StubUriRecord stub = parseStubUri(uri);
        // An unmatched URI reports zero rows deleted instead of throwing.
        if (stub == null) return 0;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.delete(CRuntime.hostContext, stub.uri, selection, selectionArgs);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.getStreamTypes(CRuntime.hostContext, stub.uri, mimeTypeFilter);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public String getType(Uri uri) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.getType(CRuntime.hostContext, stub.uri);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.insert(CRuntime.hostContext, stub.uri, values);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        StubUriRecord stub = parseStubUri(uri);
        // An unmatched URI reports that no rows were inserted.
        if (stub == null) return 0;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.bulkInsert(CRuntime.hostContext, stub.uri, values);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.openAssetFile(CRuntime.hostContext, stub.uri, mode);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.openFile(CRuntime.hostContext, stub.uri, mode);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.openTypedAssetFile(CRuntime.hostContext, stub.uri, mimeTypeFilter, opts);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.query(CRuntime.hostContext, stub.uri, projection, queryArgs, cancellationSignal);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public Uri uncanonicalize(Uri url) {
        StubUriRecord stub = parseStubUri(url);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.uncanonicalize(CRuntime.hostContext, stub.uri);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StubUriRecord stub = parseStubUri(uri);
        // An unmatched URI reports that no rows were updated.
        if (stub == null) return 0;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.update(CRuntime.hostContext, stub.uri, values, selection, selectionArgs);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.openAssetFileWithSignal(CRuntime.hostContext, stub.uri, mode, signal);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.openFileWithSignal(CRuntime.hostContext, stub.uri, mode, signal);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        // This method alone repeats the id check that parseStubUri already made.
        if (stub.id < 0) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.openTypedAssetFileWithSignal(CRuntime.hostContext, stub.uri, mimeTypeFilter, opts, signal);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            // This three-argument selection query goes to its own helper method, separate from the
            // Bundle query and the query that takes a signal.
            return ProviderClientHelper.queryWithSelection(CRuntime.hostContext, stub.uri, projection, selection, selectionArgs, sortOrder);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        StubUriRecord stub = parseStubUri(uri);
        if (stub == null) return null;
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderClientHelper.queryWithSelectionAndSignal(CRuntime.hostContext, stub.uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only this method name does anything. Its extras carry the client pid and the plug's
        // package and process names.
        if ("stub.init.process".equals(method)) {
            int cPid = extras.getInt("stub.cpid", -1);
            String packageName = extras.getString("stub.plug.package");
            String processName = extras.getString("stub.plug.process");
            // All three values are required: a cpid other than -1 and non-empty names. If any is
            // missing, the method falls through to an empty bundle.
            if (cPid != -1 && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(processName)) {
                PlugClient client = PlugClient.create(cPid, packageName, processName);
                Bundle bundle = new Bundle();
                // The reply carries this process's pid and the new client as a binder.
                // BundleCompat stores the binder in the bundle.
                bundle.putInt("stub.pid", Process.myPid());
                BundleCompat.putBinder(bundle, "stub.plug.client", client);
                return bundle;
            }
        }
        // Unknown methods and incomplete extras get an empty bundle, never null.
        return new Bundle();
    }

    /**
     * P0 to P19 only inherit from this class. Each is a separate class that can be declared as its
     * own provider.
     */
    public static class P0 extends ProviderStub {
    }

    public static class P1 extends ProviderStub {
    }

    public static class P2 extends ProviderStub {
    }

    public static class P3 extends ProviderStub {
    }

    public static class P4 extends ProviderStub {
    }

    public static class P5 extends ProviderStub {
    }

    public static class P6 extends ProviderStub {
    }

    public static class P7 extends ProviderStub {
    }

    public static class P8 extends ProviderStub {
    }

    public static class P9 extends ProviderStub {
    }

    public static class P10 extends ProviderStub {
    }

    public static class P11 extends ProviderStub {
    }

    public static class P12 extends ProviderStub {
    }

    public static class P13 extends ProviderStub {
    }

    public static class P14 extends ProviderStub {
    }

    public static class P15 extends ProviderStub {
    }

    public static class P16 extends ProviderStub {
    }

    public static class P17 extends ProviderStub {
    }

    public static class P18 extends ProviderStub {
    }

    public static class P19 extends ProviderStub {
    }

    /**
     * Holds the parsed id and the rebuilt target URI. Only the check in openTypedAssetFile with a
     * signal reads the id.
     */
    private static class StubUriRecord {
        public long id;
        public Uri uri;

        public StubUriRecord(long id, Uri uri) {
            this.id = id;
            this.uri = uri;
        }

        @Override
        public String toString() {
            return "StubUri{" + "id=" + id + ", uri=" + uri + '}';
        }
    }
}
