package com.apptimize;

import java.net.URI;

class UriDispatchTask extends AsyncTask
{
    final URI uri;
    final UriCache outer;
    
    UriDispatchTask(final UriCache outer, final URI uri) {
        super();
        this.outer = outer;
        this.uri = uri;
    }
    
    @Override
    public void run() {
        this.outer.cacheUri(this.uri);
    }
}
