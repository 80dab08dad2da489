/*
 * Logs and reports the checksum mismatch held by a ChecksumMismatchTask. It looks up the current
 * process name from the messenger's context, writes a warning that fills format with the name,
 * process and both checksums, then hands the messenger's reporter a MismatchDetails built from
 * this task and the process name.
 */
package com.apptimize;

class ChecksumLogTask extends AsyncTask {

  final ChecksumMismatchTask mismatch;

  ChecksumLogTask(ChecksumMismatchTask mismatch0) {
    mismatch = mismatch0;

  }

  @Override
  public void run() {
    // current process name
    final String proc =
        AppUtils.getCurrentProcessName(mismatch.messenger.context);
    // warn
    ApptimizeLogger.warning(ServiceMessenger.logTag,
        String.format(format, mismatch.name, proc,
            mismatch.msgChecksum, mismatch.myChecksum));

    // report the mismatch
    mismatch.messenger.reporter.report(
          ErrorCodes.CHECKSUM_MISMATCH,
          new MismatchDetails(this, proc));

  }

  private static final String format;

  // the string is stored XOR-encoded with a five-value key
  static {
    final char[] chars = "".toCharArray();
    final int[] key = { 122, 122, 17, 4, 2 };

    // Each character uses the key value at its position modulo 5, so position 7 is XORed with
    // key[2], which is 17.
    for (int pos = 0; pos < chars.length; pos++) {
      chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
    }
    format = new String(chars).intern();
  }

}
