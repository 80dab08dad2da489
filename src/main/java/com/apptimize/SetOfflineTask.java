/*
 * Applies an offline request unless the lock check on strings[1] holds: it logs, records the
 * offline state and suspends or resumes the client's sync controller to match.
 */
package com.apptimize;

class SetOfflineTask extends AsyncTask {

  final OfflineRequest request;

  SetOfflineTask(OfflineRequest request0) {
    request = request0;

  }

  @Override
  public void run() {
    // A nonzero level adds a second log line when going offline, and sets the static offline field
    // even when a listener takes the change.
    final int flag = Apptimize.debugLevel;

    if (Apptimize.isLocked(strings[1])) {
      return;
    }

    if (request.offline) {
      ApptimizeLogger.infoRemote(Apptimize.TAG, strings[0]);

      if (flag != 0) {
        ApptimizeLogger.infoRemote(Apptimize.TAG, strings[2]);
      }
    } else {
      // Going online logs only strings[2]; going offline logs strings[0], then strings[2] too when
      // the level is nonzero.
      ApptimizeLogger.infoRemote(Apptimize.TAG, strings[2]);
    }

    // listener?
    if (Apptimize.listener != null) {
      Apptimize.listener.setOffline(request.offline);

      if (flag != 0) {
        // override
        Apptimize.offline = request.offline;
      }
    } else {
      // set directly
      Apptimize.offline = request.offline;
    }

    // pass the state on to the sync controller, if any
    if (Apptimize.client != null) {
      // With no client or no controller, the suspended state is left as it was.
      final SyncController sc = Apptimize.client.getSyncController();
      if (sc != null) {
        sc.setSuspended(request.offline);
      }
    }

  }

  private static final String[] strings;

  // strings are stored XOR-encoded with a five-value key
  static {
    final String[] encoded = {

        "",

        "",

        "",

    };
    final int[] key = { 94, 78, 111, 2, 86 };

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
