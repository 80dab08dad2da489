/*
 * Passes the request's customer user id to the static client, unless the lock check on strings[0]
 * holds or the permission check on strings[1] fails, in which case nothing is set.
 */
package com.apptimize;

class SetUserIdTask extends AsyncTask {

  final UserIdRequest request;

  SetUserIdTask(UserIdRequest request0) {
    request = request0;

  }

  @Override
  public void run() {
    // isAllowed runs only when isLocked is false, and the client is used only when both checks
    // pass.
    if (Apptimize.isLocked(strings[0])
        || !Apptimize.isAllowed(strings[1])) {
      return;
    }

    Apptimize.client.setUserId(request.customerUserId);

    return;
  }

  private static final String[] strings;

  // strings are stored XOR-encoded with a five-value key
  static {
    final String[] encoded = {

        "",

        "",

    };
    final int[] key = { 70, 33, 9, 80, 118 };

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
