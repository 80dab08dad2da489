/*
 * Deletes each file in the cache directory whose name is not the fileNameFor value of some needed
 * URI, so only entries still in use remain. The set of names to keep is built first, and only then
 * is the directory scanned for deletions.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends AsyncTask
{
    final Set neededUris;
    final UriCache cache;
    
    CacheCleanupTask(final UriCache cache, final Set neededUris) {
        super();
        this.cache = cache;
        this.neededUris = neededUris;
    }
    
    @Override
    public void run() {
        final int loopFlag = TaskFlags.loopFlag;
        final Set<String> neededNames = new HashSet<String>();
        for (final URI uri : (Set<URI>) this.neededUris) {
            neededNames.add(this.cache.fileNameFor(uri));
            if (loopFlag != 0) {
                break;
            }
        }
        // allowThreadDiskWrites returns the policy that was in force, and the finally block
        // restores it even if listing or deleting throws.
        final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            final File[] listFiles = UriCache.getCacheDirectory(this.cache.context).listFiles();
            for (int length = listFiles.length, i = 0; i < length; ++i) {
                final File file = listFiles[i];
                if (!neededNames.contains(file.getName())) {
                    file.delete();
                }
                if (loopFlag != 0) {
                    break;
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }
}
