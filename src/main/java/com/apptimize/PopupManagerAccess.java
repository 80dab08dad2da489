package com.apptimize;

// Synthetic access tag of ViewEventBridge's constructor.
class PopupManagerAccess {
}
