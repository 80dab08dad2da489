package com.apptimize;

// Owner of a UriRequestFactory.
interface RequestClient {
}
