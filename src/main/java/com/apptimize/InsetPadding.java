/*
 * Holds an optional set of inset margins, taken from an InsetDrawable or from a JSON object, and
 * can reapply them by wrapping another drawable or write them back into JSON. A null Rect means no
 * inset: wrapping then returns the drawable unchanged and writing adds nothing. Instances come
 * only from the static factories, and JSON key names are entries of the static strings table
 * filled once when the class loads.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class InsetPadding {

    /**
     * Null when there is no inset; never reassigned after construction.
     */
    private final Rect padding;
    private static final String[] strings;

    static {
        // Each entry is decoded once at class load, and the read and write methods use the results
        // as JSON keys by index.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes a masked string literal with a rolling 5-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The position modulo 5 picks the key, so the key pattern repeats every five
            // characters and applying decode twice restores the input.
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private InsetPadding(Rect padding) {
        this.padding = padding;
    }

    private Drawable applyInset(Drawable drawable) {
        // Each call builds a new InsetDrawable around the given drawable with the stored left,
        // top, right and bottom values.
        return padding == null ? drawable : new InsetDrawable(drawable, padding.left, padding.top, padding.right, padding.bottom);
    }

    private void writeInsetsJson(JSONObject json) throws JSONException {
        if (padding == null) return;

        // The nested object holds the four sides under entries 2, 0, 1 and 3 and is stored in the
        // parent under entry 4.
        JSONObject o = new JSONObject();
        o.put(strings[2], padding.left);
        o.put(strings[0], padding.right);
        o.put(strings[1], padding.top);
        o.put(strings[3], padding.bottom);
        json.put(strings[4], o);
    }

    public void writeTo(JSONObject json) throws JSONException {
        writeInsetsJson(json);
    }

    private static Rect parseInsets(JSONObject json) throws JSONException {
        // Without the key tested here there is no inset, and fromJson yields an instance whose
        // wrapDrawable returns its input unchanged.
        if (!json.has(strings[5])) return null;
        JSONObject insets = json.getJSONObject(strings[6]);
        Rect padding = new Rect();
        // getJSONObject and getInt throw JSONException when a key is missing or not convertible,
        // so no partly filled Rect is ever returned.
        padding.left = insets.getInt(strings[10]);
        padding.right = insets.getInt(strings[9]);
        padding.top = insets.getInt(strings[7]);
        padding.bottom = insets.getInt(strings[8]);
        return padding;
    }

    public static InsetPadding fromJson(JSONObject json) throws JSONException {
        return new InsetPadding(parseInsets(json));
    }

    public static InsetPadding fromDrawable(Drawable drawable) {
        if (drawable instanceof InsetDrawable) {
            InsetDrawable insetDrawable = (InsetDrawable)drawable;
            Rect r = new Rect();
            // getPadding fills r in place; its boolean result is ignored.
            insetDrawable.getPadding(r);
            return new InsetPadding(r);
        } else {
            // Non-inset drawables get a null Rect, so writeTo adds nothing for them.
            return new InsetPadding(null);
        }
    }

    public static Drawable unwrapInset(Drawable drawable) {
        // An InsetDrawable is replaced by whatever InsetDrawableHelper.getDrawable returns; any
        // other drawable, including null, comes back as given.
        if (drawable instanceof InsetDrawable) {
            return InsetDrawableHelper.getDrawable((InsetDrawable)drawable);
        } else {
            return drawable;
        }
    }

    /**
     * Paired with fromDrawable, this reapplies the insets read from one drawable to a replacement
     * drawable.
     */
    public Drawable wrapDrawable(Drawable drawable) {
        return applyInset(drawable);
    }

}
