/*
 * Wraps single ContentProviderClient calls so callers get a plain value instead of managing client
 * lifetimes. Most wrappers resolve the URI's authority through getClient, acquire an unstable
 * client, make one call and release the client in a finally block. They turn a RemoteException or
 * FileNotFoundException into 0 or null. call and the public acquire methods instead go through
 * acquireClientWithRetry or acquireClientWithRetryByAuthority, which poll with short sleeps until
 * a client appears or the attempts run out.
 */
package com.py.chaos.compat;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.FileNotFoundException;

public class ProviderClientHelper {
    /**
     * Catches only SecurityException and turns it into null, so acquireClientWithRetry treats it
     * like a provider that is not yet available and tries again.
     */
    private static ContentProviderClient acquireClient(Context context, Uri uri) {
        try {
            return context.getContentResolver().acquireUnstableContentProviderClient(uri);
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static ContentProviderClient acquireClientByAuthority(Context context, String authority) {
        // There is no catch here, so any exception from the resolver propagates out of getClient
        // and acquireClientWithRetryByAuthority.
        return context.getContentResolver().acquireUnstableContentProviderClient(authority);
    }

    public static int bulkInsert(Context context, Uri uri, ContentValues[] values) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // A null client and a RemoteException both end in 0, the same value as a
                // successful insert of zero rows.
                return client.bulkInsert(uri, values);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return 0;
    }

    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras, boolean retry) {
        // With retry false only one attempt is made. If it yields null, client.call throws a
        // NullPointerException that the catch below turns into null, and releaseClient ignores the
        // null client.
        ContentProviderClient client = acquireClientWithRetry(context, uri, retry);
        try {
            return client.call(method, arg, extras);
        } catch (Exception e) {
            // Catches every exception, including ones thrown by the provider itself, so callers
            // only ever see null on failure.
            return null;
        } finally {
            releaseClient(client);
        }
    }

    public static Bundle callByAuthority(Context context, String authority, String method, String arg, Bundle extras, boolean retry) throws IllegalAccessException {
        return call(context, Uri.parse("content://" + authority), method, arg, extras, retry);
    }

    public static Uri canonicalize(Context context, Uri uri) {
        // A null result covers both failures and a provider that has no canonical form for the
        // URI.
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                return client.canonicalize(uri);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return null;
    }

    public static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                return client.delete(uri, selection, selectionArgs);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return 0;
    }

    private static ContentProviderClient getClient(Context context, Uri uri) {
        // A null URI, or one without an authority such as a bare path, gets no client, so every
        // wrapper returns its default without contacting any provider.
        if (uri == null || uri.getAuthority() == null) {
            return null;
        }
        return acquireClientByAuthority(context, uri.getAuthority());
    }

    public static ContentProviderClient acquireClientWithRetry(Context context, Uri uri, boolean retry) {
        ContentProviderClient client = acquireClient(context, uri);
        if (client == null && retry) {
            // The first try plus up to 10 retries 50 ms apart gives at most 11 attempts and about
            // 500 ms of blocking SystemClock.sleep on the calling thread.
            for (int i = 0; i < 10 && client == null; i++) {
                SystemClock.sleep(50);
                client = acquireClient(context, uri);
            }
        }
        return client;
    }

    public static ContentProviderClient acquireClientWithRetryByAuthority(Context context, String authority, boolean retry) {
        ContentProviderClient client = acquireClientByAuthority(context, authority);
        if (client == null && retry) {
            // Fewer but slower retries than the Uri variant: up to 5 more attempts 100 ms apart,
            // again about 500 ms of blocking in total.
            for (int i = 0; i < 5 && client == null; i++) {
                SystemClock.sleep(100);
                client = acquireClientByAuthority(context, authority);
            }
        }
        return client;
    }

    public static String[] getStreamTypes(Context context, Uri uri, String mimeTypeFilter) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // Only RemoteException is caught; other exceptions thrown by the client propagate
                // after the finally block has released it.
                return client.getStreamTypes(uri, mimeTypeFilter);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return null;
    }

    public static String getType(Context context, Uri uri) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // A provider may itself return null for an unknown URI, which is the same value as
                // the failure paths.
                return client.getType(uri);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return null;
    }

    public static Uri insert(Context context, Uri uri, ContentValues values) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                return client.insert(uri, values);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return null;
    }

    public static AssetFileDescriptor openAssetFile(Context context, Uri uri, String mode) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // A FileNotFoundException, raised when the provider cannot open the file, is
                // handled like a RemoteException and yields null.
                return client.openAssetFile(uri, mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return null;
    }

    public static AssetFileDescriptor openAssetFileWithSignal(Context context, Uri uri, String mode, CancellationSignal cancellationSignal) {
        ContentProviderClient client = getClient(context, uri);
        if (client == null) {
            return null;
        }
        try {
            // Passes the CancellationSignal on so the caller can abort the open; failure results
            // match those of openAssetFile.
            return client.openAssetFile(uri, mode, cancellationSignal);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            releaseClient(client);
        }
    }

    public static ParcelFileDescriptor openFile(Context context, Uri uri, String mode) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                return client.openFile(uri, mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return null;
    }

    public static ParcelFileDescriptor openFileWithSignal(Context context, Uri uri, String mode, CancellationSignal cancellationSignal) {
        ContentProviderClient client = getClient(context, uri);
        if (client == null) {
            return null;
        }
        try {
            // The raw ParcelFileDescriptor counterpart of openAssetFileWithSignal, giving the same
            // null results on a missing client or a failed open.
            return client.openFile(uri, mode, cancellationSignal);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            releaseClient(client);
        }
    }

    public static AssetFileDescriptor openTypedAssetFile(Context context, Uri uri, String mimeTypeFilter, Bundle opts) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // Asks for a stream whose type matches mimeTypeFilter, with opts passed to the
                // provider unchanged.
                return client.openTypedAssetFileDescriptor(uri, mimeTypeFilter, opts);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return null;
    }

    public static AssetFileDescriptor openTypedAssetFileWithSignal(Context context, Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal cancellationSignal) {
        ContentProviderClient client = getClient(context, uri);
        if (client == null) {
            return null;
        }
        try {
            return client.openTypedAssetFileDescriptor(uri, mimeTypeFilter, opts, cancellationSignal);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            releaseClient(client);
        }
    }

    public static Cursor query(Context context, Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // Uses the Bundle-based query overload; a RemoteException or a missing client
                // gives null, never an empty Cursor.
                return client.query(uri, projection, queryArgs, cancellationSignal);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Cursor queryWithSelection(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // This is the selection-string overload. A provider may also return null itself,
                // so callers cannot tell that apart from a failure.
                return client.query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Cursor queryWithSelectionAndSignal(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // Adds a CancellationSignal to the selection-string overload; failures give null,
                // as in the other query methods.
                return client.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static void releaseClient(ContentProviderClient contentProviderClient) {
        if (contentProviderClient != null) {
            // Any exception from closing is ignored, so the finally blocks that call this cannot
            // replace a wrapper's result with an exception.
            try {
                // ContentProviderClient.close appeared in API 24 (Android 7) and older releases
                // only have release, so the choice follows the SDK level that CRuntime reports.
                if (SdkChecks.isAndroid7OrLater()) {
                    contentProviderClient.close();
                } else {
                    contentProviderClient.release();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static Uri uncanonicalize(Context context, Uri uri) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                return client.uncanonicalize(uri);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return null;
    }

    public static int update(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentProviderClient client = getClient(context, uri);
        if (client != null) {
            try {
                // Returns the number of rows the provider reports as updated; every failure path
                // gives 0, which matches an update that touched nothing.
                return client.update(uri, values, selection, selectionArgs);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                releaseClient(client);
            }
        }
        return 0;
    }
}
