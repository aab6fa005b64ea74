/*
 * Gives Bundles value semantics: a deep equality test, a hash consistent with it, and a readable
 * dump, which the parcelable models use for equals, hashCode and toString. Nested Bundles recurse
 * and arrays are compared by content; areEqual and computeHash reject a null key.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class BundleUtils {

    /**
     * Bundles match when their key sets are equal and, per key, both values are null or match; the
     * type checks run in order, so Object arrays compare element by element and nested Bundles
     * recurse.
     */
    public static boolean areEqual(Bundle lhs, Bundle rhs) {
        Set<String> lhsKeys = lhs.keySet();
        Set<String> rhsKeys = rhs.keySet();
        if (lhsKeys.contains(null) || rhsKeys.contains(null)) {
            throw new IllegalArgumentException("Null key not supported");
        }
        if (!lhsKeys.equals(rhsKeys)) {
            return false;
        }

        for (String key : lhsKeys) {
            Object lhsValue = lhs.get(key);
            Object rhsValue = rhs.get(key);
            // special case NULL values.
            if (lhsValue == null || rhsValue == null) {
                if (lhsValue != rhsValue) {
                    return false;
                }
            } else if (lhsValue instanceof Object[] && rhsValue instanceof Object[]) {
                // Elements are compared with equals, so arrays nested inside an Object array
                // compare by reference, not content.
                if (!Arrays.asList((Object[]) lhsValue).equals(Arrays.asList((Object[]) rhsValue))) {
                    return false;
                }
            } else if (lhsValue instanceof Bundle && rhsValue instanceof Bundle) {
                if (!areEqual(((Bundle) lhsValue), ((Bundle) rhsValue))) {
                    return false;
                }
            } else {
                // Wrapping each value in a one-element array lets deepEquals compare primitive
                // arrays by content, so two separate int[]{1, 2} are equal; other objects fall
                // back to equals.
                if (!Arrays.deepEquals(new Object[] { lhsValue }, new Object[] { rhsValue })) {
                    return false;
                }
            }
        }
        return true;
    }
    public static int computeHash(Bundle bundle) {
        if (bundle.keySet().contains(null)) {
            throw new IllegalArgumentException("Null key not supported");
        }

        List<String> keys = new ArrayList<String>();
        keys.addAll(bundle.keySet());
        // Sorting makes the hash independent of key order. Only values feed the hash, and null
        // values are skipped; for {"a": 1} the result is 5 * 37 + 32 = 217, where 32 is
        // deepHashCode of [1].
        Collections.sort(keys);
        int hash = 5;
        for (String key : keys) {
            Object value = bundle.get(key);
                if (value != null) {
                    if (value instanceof Object[]) {
                        hash = hash * 37 + Arrays.asList((Object[]) value).hashCode();
                    } else if (value instanceof Bundle) {
                        hash = hash * 37 + computeHash((Bundle) value);
                    } else {
                        hash = hash * 37 + Arrays.deepHashCode(new Object[] { value });
                    }
                }
        }
        return hash;
    }

    public static String describe(Bundle bundle) {
        StringBuilder result = new StringBuilder("[");
        // Keys appear in the bundle's own iteration order; only Object arrays are expanded, and
        // nested Bundles use their own toString.
        Iterator<String> keyIterator = bundle.keySet().iterator();
        String key;
        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            result.append(key);
            result.append("=");
            Object value = bundle.get(key);
            if (value == null) {
                result.append("null");
            } else if (value instanceof Object[]) {
                result.append(Arrays.toString((Object[]) value));
            } else {
                result.append(value.toString());
            }
            if (keyIterator.hasNext()) {
                result.append(",");
            }
        }
        result.append("]");
        return result.toString();
    }
}
