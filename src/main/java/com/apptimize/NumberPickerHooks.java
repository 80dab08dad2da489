/*
 * Registers two integer properties of NumberPicker with the view inspector. Each binding pairs an
 * attribute name with an integer codec and an accessor built from NumberPicker, the int type and a
 * member name, so the inspector can read and set that value on pickers.
 */
package com.apptimize;

import android.widget.NumberPicker;

public class NumberPickerHooks {

  private static final String[] strings = unmask(new String[] {"", "", "", ""});

  // Strings are stored XOR-masked and unmasked once at class load.
  private static String[] unmask(String[] masked) {
    for (int n = 0; n < masked.length; n++) {
      char[] chars = masked[n].toCharArray();
      for (int c = 0; c < chars.length; c++) {
        int mask;
        switch (c % 5) {
          case 0:
            mask = 69;
            break;
          case 1:
            mask = 71;
            break;
          case 2:
            mask = 68;
            break;
          case 3:
            mask = 67;
            break;
          default:
            mask = 57;
            break;
        }
        chars[c] = (char) (chars[c] ^ mask);
      }
      masked[n] = new String(chars).intern();
    }
    return masked;
  }

  public static void register(ViewInspector inspector) {
    // Attribute name strings[2] is tied to member strings[1], and strings[3] to strings[0] below.
    inspector.registerAndBind(
        ViewPropertyBinding.create(strings[2], AttributeType.INTEGER, new IntValueCodec(),
            ViewPropertyFactory.create(NumberPicker.class, int.class, strings[1])));

    inspector.registerAndBind(
        ViewPropertyBinding.create(strings[3], AttributeType.INTEGER, new IntValueCodec(),
            ViewPropertyFactory.create(NumberPicker.class, int.class, strings[0])));
  }

}
