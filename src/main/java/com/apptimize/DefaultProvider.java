package com.apptimize;

// The provider ComponentFactory makes by default.
class DefaultProvider implements Provider {
}
