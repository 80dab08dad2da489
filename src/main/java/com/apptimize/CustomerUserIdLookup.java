/*
 * A task run on the SDK dispatcher for CustomerUserIdTask. It copies the client's customer user id
 * into the shared AtomicReference, or leaves the reference untouched when the SDK check fails.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class CustomerUserIdLookup extends AsyncTask {

  final CustomerUserIdTask lookupTask;

  final AtomicReference returnValue;

  CustomerUserIdLookup(CustomerUserIdTask lookupTask0,
      AtomicReference returnValue0) {
    lookupTask = lookupTask0;
    returnValue = returnValue0;

  }

  @Override
  public void run() {
    // Returns without setting a value when isLocked holds for the first table entry or isAllowed
    // fails for the second. The caller then reads the reference's initial value.
    if (Apptimize.isLocked(strings[0])
        || !Apptimize.isAllowed(strings[1])) {
      return;
    }

    returnValue.set(Apptimize.client.getCustomerUserId());

  }

  private static final String[] strings;

  // strings are stored XOR-encoded with a five-value key
  static {
    final String[] encoded = {

        "",

        "",

    };
    final int[] key = { 16, 70, 117, 41, 42 };

    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      final char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
      }
      strings[index] = new String(chars).intern();
    }
  }

}
