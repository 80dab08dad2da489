package com.apptimize;

// An element held by an ItemSet.
interface Item {
}
