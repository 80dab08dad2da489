/*
 * Five HTTP verbs, declared in a fixed order and carrying no extra data.
 */
package com.apptimize;

// HTTP verb of a NetworkRequest.
enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD
}
