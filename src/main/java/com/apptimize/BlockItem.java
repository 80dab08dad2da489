/*
 * A Flags entry wrapping exactly one ExperimentItem. Segment rules and hide criteria go to the
 * superclass, JSON updates are passed straight to the wrapped item, and collectItems contributes
 * that single item. The type name it reports is a constant decoded once when the class is
 * initialized.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class BlockItem extends Flags {
    private static final String TYPE_NAME;

    static {
        TYPE_NAME = decode("");
    }

    // Decodes an XOR-encoded string literal.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        // The length check keeps the do-while from reading an element of an empty array.
        if (chars.length > 0) do {
            int key;
            // Each character is XORed with a key chosen by its index mod 5, so index 7 uses key
            // 77; XORing again with the same keys gives back the input.
            switch (index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    private final ExperimentItem item;

    public BlockItem(ExperimentItem item, SegmentRules segmentRules, HideCriteria hideCriteria) {
        super(segmentRules, hideCriteria);
        this.item = item;
    }

    public ExperimentItem getItem() {
        return this.item;
    }

    @Override
    protected void applyJson(JSONObject o) {
        // Applying JSON changes the wrapped item itself, so every holder of that ExperimentItem
        // sees the update.
        this.item.applyJson(o);
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    @Override
    public void collectItems(List<ExperimentItem> res) {
        // Appends to the caller's list without clearing it, so repeated calls add the item again.
        res.add(this.item);
    }
}
