/*
 * Opens an HttpURLConnection for one prepared request, throwing IOException when it cannot.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;

// A prepared HTTP request; open() returns its connection, set up and not yet sent.
interface NetworkRequest {
    HttpURLConnection open() throws IOException;
}
