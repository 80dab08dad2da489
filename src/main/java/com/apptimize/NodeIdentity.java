/*
 * Creates identity maps for view nodes and aligns the number types in maps parsed from JSON with
 * those maps.
 */
package com.apptimize;

import java.util.Map;

// Builds the identity property map of a view node and normalizes maps read from JSON so they compare equal to built ones.
final class NodeIdentity {
    private NodeIdentity() {
    }

    static ValueMap create(Class<?> viewClass, String key, Integer value) {
        // The map wraps a ViewClassMap built from the view class, the value and the key.
        return new ValueMap(new ViewClassMap(viewClass, value, key));
    }

    // Whole numbers that fit an int become Integer (as the built maps hold them); done in place.
    static Map<String, Object> normalize(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object v = entry.getValue();
            // Long 5 or Double 5.0 becomes Integer 5; Double 2.5 stays. Long 3000000000 also
            // stays, because intValue wraps and the doubles then differ. The map must support
            // setValue.
            if ((v instanceof Long || v instanceof Double) && ((Number) v).doubleValue() == ((Number) v).intValue()) {
                entry.setValue(((Number) v).intValue());
            }
        }
        return values;
    }
}
