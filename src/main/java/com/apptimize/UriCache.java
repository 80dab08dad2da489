/*
 * Maps each URI to a fixed file name in a subdirectory of the app cache and downloads it there
 * through a temporary file. update() runs the download of every needed URI and then one cleanup
 * pass, all as a single background job. Callers pass the full set of URIs still wanted, because
 * cleanup is given exactly that set.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.Set;

// Disk cache of remote resources (one file per URI) in the app's cache directory.
class UriCache {
    final Context context;
    final NetworkRequestFactory requests;

    UriCache(Context context, NetworkRequestFactory requests) {
        this.context = context;
        this.requests = requests;
    }

    static File getCacheDirectory(Context context) {
        // The directory is named after this class; mkdirs does nothing when it already exists.
        File dir = new File(context.getCacheDir(), UriCache.class.getSimpleName());
        dir.mkdirs();
        return dir;
    }

    String fileNameFor(URI uri) {
        // The name is the hex hash of the URI string plus its length; for example, "a" hashes to
        // 97, which gives "61_1".
        return Integer.toHexString(uri.toString().hashCode()) + "_" + uri.toString().length();
    }

    File fileFor(URI uri) {
        return new File(getCacheDirectory(context), fileNameFor(uri));
    }

    // Downloads the resource unless it is cached already; a failed download leaves no file.
    void cacheUri(URI uri) {
        File file = fileFor(uri);
        if (file.exists()) {
            // An existing file counts as current and is not downloaded again here.
            return;
        }
        // The download is written to a .tmp sibling and then renamed, so the final name only ever
        // appears on a complete download.
        File temp = new File(file.getPath() + ".tmp");
        try {
            HttpURLConnection connection = requests.createRequest(uri, RequestMethod.GET, Collections.emptyList()).open();
            // Any status other than 200 returns before a temp file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            temp.renameTo(file);
        } catch (Exception e) {
            ApptimizeLogger.warningThrowable(UriCache.class.getSimpleName(), uri.toString(), e);
        } finally {
            // This runs on every path: after a successful rename the temp file no longer exists,
            // and otherwise it removes a partial file.
            temp.delete();
        }
    }

    // Caches the needed URIs in the background, then deletes the files of all others.
    void update(final Set<URI> needed) {
        // Everything runs in order within one background job, so cleanup starts only after every
        // dispatch task has returned.
        TaskExecutors.background.submit(() -> {
            for (URI uri : needed) {
                new UriDispatchTask(this, uri).run();
            }
            new CacheCleanupTask(this, needed).run();
        });
    }
}
