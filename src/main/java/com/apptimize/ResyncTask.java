/*
 * When run, sends this process's checksum for the named object through the relay. The sender's
 * checksum, the method id and the arguments are held as fields, but run reads only name and
 * localChecksum.
 */
package com.apptimize;

// Run by the hub when a replayed call left its object with another checksum than the sender's:
// every other process is told the hub's checksum, so the ones that drifted check and report it.
class ResyncTask extends AsyncTask {
    final MessageRelay relay;
    final String name;
    final String methodId;
    final Object[] args;
    final long checksum;
    final long localChecksum;

    ResyncTask(MessageRelay relay, String name, String methodId, Object[] args, long checksum, long localChecksum) {
        this.relay = relay;
        this.name = name;
        this.methodId = methodId;
        this.args = args;
        this.checksum = checksum;
        this.localChecksum = localChecksum;
    }

    @Override
    public void run() {
        relay.notifyUpdate(name, localChecksum);
    }
}
