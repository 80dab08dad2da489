package com.apptimize;

// Run by the hub when a replayed call left its object with another checksum than the sender's:
// every other process is told the hub's checksum, so the ones that drifted check and report it.
class ResyncTask extends AsyncTask {
    final MessageRelay relay;
    final String name;
    final String methodId;
    final Object[] args;
    final long uid;
    final long senderUid;

    ResyncTask(MessageRelay relay, String name, String methodId, Object[] args, long uid, long senderUid) {
        this.relay = relay;
        this.name = name;
        this.methodId = methodId;
        this.args = args;
        this.uid = uid;
        this.senderUid = senderUid;
    }

    @Override
    public void run() {
        relay.notifyUpdate(name, senderUid);
    }
}
