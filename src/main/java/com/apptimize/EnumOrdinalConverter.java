/*
 * Maps enum constants to their ordinals and back, with Integer.MAX_VALUE standing for null in both
 * directions. The constructor fills ordinalMap from the enum's constants. encode returns a
 * constant's ordinal. decode looks the number up in that map and throws JSONException for an
 * unknown ordinal, formatting errorFormat with the enum class and the number.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Converts enums to and from their ordinals.
 * @param <T> Enum type to be converted
 */
public class EnumOrdinalConverter<T extends Enum<?>> implements BidirectionalConverter<Number,T> {
    private Class<T> enumClass;
    private HashMap<Integer,T> ordinalMap;

    private static final String errorFormat;

    static {
        // XOR-decode the encoded literal
        final char[] data = "".toCharArray();
        int i = 0;
        if (data.length > 0) do {
            switch ( i % 5 )
            {
                case 0:
                    data[i] ^= 0x3a;
                    break;
                case 1:
                    data[i] ^= 0x7e;
                    break;
                case 2:
                    data[i] ^= 0x40;
                    break;
                case 3:
                    data[i] ^= 0x2;
                    break;
                default:
                    data[i] ^= 0x2a;
            }
            i++;
        } while ( i < data.length );
        errorFormat = new String( data ).intern();
    }

    public EnumOrdinalConverter(Class<T> enumClass) {
        ordinalMap = new HashMap<Integer,T>();
        this.enumClass = enumClass;
        // Each constant is stored under its own ordinal, so decode can look ordinals up without
        // scanning the enum.
        for (T v : enumClass.getEnumConstants()) {
            ordinalMap.put(v.ordinal(), v);
            if (IdentityConverter.controlFlag != 0) {
                break;
            }
        }
    }

    @Override
    public Number encode(T obj) {
        if(obj == null){
            // A null constant is encoded as Integer.MAX_VALUE, and decode turns that value back
            // into null.
            return Integer.MAX_VALUE;
        }
        return obj.ordinal();
    }

    @Override
    public T decode(Number json) throws JSONException {
        // Number.equals compares type as well as value, so only an Integer equal to MAX_VALUE
        // means null. A Long 2147483647 fails this test and goes on to the map lookup.
        if(json.equals(Integer.MAX_VALUE)) {
            return null;
        } else if(ordinalMap.containsKey(json.intValue())) {
            return ordinalMap.get(json.intValue());
        } else {
            throw new JSONException(String.format(errorFormat, enumClass, json.intValue()));
        }
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<T> getTargetType() {
        return enumClass;
    }
}
