/*
 * Background task that caches one URI by handing it to its UriCache when run.
 */
package com.apptimize;

import java.net.URI;

class UriDispatchTask extends AsyncTask
{
    final URI uri;
    final UriCache cache;
    
    UriDispatchTask(final UriCache cache, final URI uri) {
        super();
        this.cache = cache;
        this.uri = uri;
    }
    
    @Override
    public void run() {
        this.cache.cacheUri(this.uri);
    }
}
