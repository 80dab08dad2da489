/*
 * Compares values produced by JSON conversion, recursing through maps and lists, so that numbers
 * of different boxed types count as equal when their values are. equalValues handles one value and
 * calls mapsEqual for maps, which calls back into equalValues for each entry; matches is the same
 * test under another name.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Deep equality of converted JSON values (maps, lists, numbers compared by value).
class MapUtils {
    static boolean equalValues(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            // Integer types compare as long, so Integer 3 equals Long 3. If either side is Double
            // or Float, both compare as double: Integer 3 equals Double 3.0 and NaN equals NaN,
            // but 0.0 and -0.0 differ under Double.compare.
            boolean integral = !(x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float);
            return integral ? x.longValue() == y.longValue() : Double.compare(x.doubleValue(), y.doubleValue()) == 0;
        }
        if (a instanceof Map && b instanceof Map) {
            return mapsEqual((Map<?, ?>) a, (Map<?, ?>) b);
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a, y = (List<?>) b;
            // Lists must match in size and then element by element, in order.
            if (x.size() != y.size()) {
                return false;
            }
            Iterator<?> i = x.iterator(), j = y.iterator();
            while (i.hasNext()) {
                if (!equalValues(i.next(), j.next())) {
                    return false;
                }
            }
            return true;
        }
        return a.equals(b);
    }

    static boolean mapsEqual(Map<?, ?> a, Map<?, ?> b) {
        if (a == b) {
            return true;
        }
        // With equal sizes, checking that every key of a is in b with an equal value is enough,
        // since b can then hold no extra keys.
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<?, ?> e : a.entrySet()) {
            if (!b.containsKey(e.getKey()) || !equalValues(e.getValue(), b.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    static boolean matches(Object expected, Object actual) {
        return equalValues(expected, actual);
    }
}
