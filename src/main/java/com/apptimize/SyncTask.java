/*
 * Triggers a sync on the static client's session, after lock and permission checks on its two
 * strings; DeferredSyncTask posts it to the shared executor.
 */
package com.apptimize;

class SyncTask extends AsyncTask {

  final DeferredSyncTask task;

  SyncTask(DeferredSyncTask task0) {
    task = task0;

  }

  @Override
  public void run() {
    // When the lock check holds or the permission check fails, the task returns before touching
    // the client.
    if (Apptimize.isLocked(strings[0])
        || !Apptimize.isAllowed(strings[1])) {
      return;
    }

    // The session is fetched at run time, so the sync acts on whatever session the client holds
    // then.
    Apptimize.client.getSession()
        .sync();

  }

  private static final String[] strings;

  // strings are stored XOR-encoded with a five-value key
  static {
    final String[] encoded = {

        "",

        "",

    };
    final int[] key = { 48, 95, 75, 5, 5 };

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
