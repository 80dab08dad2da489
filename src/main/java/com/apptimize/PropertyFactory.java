/*
 * Turns a typed setting into an Experiment that holds flag elements. buildDescriptor wraps the
 * result of buildVariant in a Value together with the descriptor's source. buildVariant names the
 * experiment from a fixed prefix plus the setting's id and takes its elements from buildValues.
 * buildValues picks one element for a boolean, string, integer or numeric setting, or BlockItems
 * for a block list, and throws IllegalArgumentException for any other type. A null from
 * buildValues becomes a null Value.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyFactory {
    private static final String[] strings;

    static {
        // Both strings are decoded once, when the class loads, before any build method can read
        // them.
        strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
    }

    // XOR-decodes a masked literal
    private static String decode(final String encoded) {
        final char[] data = encoded.toCharArray();
        int i = 0;
        // The length check stops the do-while from reading data[0] of an empty array.
        if (data.length > 0) do {
            switch ( i % 5 )
            {
                case 0:
                    data[i] ^= 0x78;
                    break;
                case 1:
                    data[i] ^= 0x20;
                    break;
                case 2:
                    data[i] ^= 0x7c;
                    break;
                case 3:
                    data[i] ^= 0x7a;
                    break;
                default:
                    data[i] ^= 0x49;
            }
            i++;
        } while ( i < data.length );
        return new String( data ).intern();
    }

    public static Value buildDescriptor(SettingDescriptor descriptor) {
        final Experiment e;

        // A null from buildVariant, meaning the setting gave no elements, returns null instead of
        // a Value wrapper.
        return ((e = buildVariant(descriptor.setting, descriptor.key)) == null) ? null : new Value(e, descriptor.source);
    }

    private static Experiment buildVariant(BaseSetting setting, String key) {
        final String name;
        final long id = setting.getId();

        // The id is appended in decimal, so id 42 gives strings[0] followed by "42".
        name = strings[0] + String.valueOf(id);

        final List<Flags> elements = buildValues(setting, key);
        if (elements == null) {
            return null;
        }
        return new Experiment(
            SegmentRules.EMPTY,
            HideCriteria.DEFAULT,
            id,
            null,
            key,
            null,
            name,
            elements,
            null,
            1,
            1);
    }

    public static List<Flags> buildValues(BaseSetting setting, String key) {
        List<Flags> elements;

        // The instanceof tests run top to bottom, and the first one that matches decides the
        // element type.
        if (setting instanceof BooleanSetting) {
            // The boolean value is passed on with no null test, unlike the string, integer and
            // numeric branches.
            return Collections.<Flags>singletonList(
                new BooleanElement(
                    key,
                    ((BooleanSetting)setting).getValue(),
                    false,
                    SegmentRules.EMPTY,
                    HideCriteria.DEFAULT));
        } else if (setting instanceof StringSetting) {
            final String value;

            // A null value returns null rather than an empty list, so buildVariant and
            // buildDescriptor return null as well.
            return ((value = ((StringSetting)setting).getValue()) == null) ? null : Collections.<Flags>singletonList(
                new StringElement(
                    key,
                    value,
                    false,
                    SegmentRules.EMPTY,
                    HideCriteria.DEFAULT));
        } else if (setting instanceof IntegerSetting) {
            final Integer value;

            return ((value = ((IntegerSetting)setting).getValue()) == null) ? null : Collections.<Flags>singletonList(
                new IntegerElement(
                    key,
                    value,
                    false,
                    SegmentRules.EMPTY,
                    HideCriteria.DEFAULT));
        } else if (setting instanceof NumericSetting) {
            final Double value;

            return((value = ((NumericSetting)setting).getValue()) == null) ? null : Collections.<Flags>singletonList(
                new NumericElement(
                    key,
                    value,
                    false,
                    SegmentRules.EMPTY,
                    HideCriteria.DEFAULT));
        } else if (setting instanceof BlockListSetting) {
            // Block lists are flattened: each item of an entry's block becomes its own BlockItem.
            // With BaseSetting.counter at 0, two entries of three items give six elements. An
            // empty block list yields an empty list, not null, so a Value is still built.
            elements = new ArrayList<Flags>();
            final BlockListSetting typed = (BlockListSetting)setting;
            for (final BlockEntry item : typed.getValue()) {
                for (final ExperimentItem element : item.block.items) {
                    elements.add(new BlockItem(element, SegmentRules.EMPTY, HideCriteria.DEFAULT));
                    if (BaseSetting.counter != 0) {
                        break;
                    }
                }
                if (BaseSetting.counter != 0) {
                    break;
                }
            }
        } else {
            // strings[1] is the exception message for every unsupported setting type.
            throw new IllegalArgumentException(strings[1]);
        }
        return elements;
    }
}
