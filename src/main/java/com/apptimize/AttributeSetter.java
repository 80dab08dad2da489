/*
 * Records attribute assignments: each non-null code is kept in lastCode and passed to the
 * EventRecorder as a CODE_ATTRIBUTE_SET event, with the attribute encrypted unless it is empty.
 */
package com.apptimize;

class AttributeSetter {
    final EventRecorder storage;
    public String lastCode;

    AttributeSetter(EventRecorder storage) {
        this.storage = storage;
        this.lastCode = null;
    }

    public void setAttribute(String code, String attr) {
        // A null code makes the whole call do nothing, and lastCode keeps its earlier value.
        if(code != null) {
            this.lastCode = code;
            String encoded;
            if("".equals(attr)) {
                encoded = "";
            } else {
                encoded = CodecUtil.encrypt(attr);
            }

            this.storage.record(ErrorCodes.CODE_ATTRIBUTE_SET, new CodeAttributeMap(this, code, encoded));
        }
    }

}
