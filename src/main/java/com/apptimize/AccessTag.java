package com.apptimize;

// Synthetic access tag of PopupFinishCallback's constructor.
class AccessTag {
}
