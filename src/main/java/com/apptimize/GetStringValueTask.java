/*
 * Stores the static client's string value in a shared AtomicReference, or a fixed fallback instead
 * when the lock check on strings[0] holds or the permission check on strings[1] fails.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class GetStringValueTask extends AsyncTask {

  final StringFetchTask fetchTask;

  final AtomicReference returnValue;

  GetStringValueTask(StringFetchTask fetchTask0,
      AtomicReference returnValue0) {
    fetchTask = fetchTask0;
    returnValue = returnValue0;

  }

  @Override
  public void run() {
    // The check short-circuits, so isAllowed runs only when isLocked returns false, and the client
    // is reached only when both checks pass.
    if (Apptimize.isLocked(strings[0])
        || !Apptimize.isAllowed(strings[1])) {
      returnValue.set("");

      return;
    }

    final String str = Apptimize.client.getStringValue();
    returnValue.set(str);

  }

  /**
   * Filled once by the static initializer below: index 0 feeds the lock check and index 1 the
   * permission check.
   */
  private static final String[] strings;

  // strings are stored XOR-encoded with a five-value key
  static {
    final String[] encoded = {

        "",

        "",

    };
    final int[] key = { 48, 27, 24, 50, 17 };

    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      final char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        // The key repeats every five characters, so position 5 wraps back to key[0], which is 48.
        chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
      }
      strings[index] = new String(chars).intern();
    }
  }

}
