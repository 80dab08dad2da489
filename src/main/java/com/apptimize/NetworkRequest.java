package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;

// A prepared HTTP request; open() connects and returns the answered connection.
interface NetworkRequest {
    HttpURLConnection open() throws IOException;
}
