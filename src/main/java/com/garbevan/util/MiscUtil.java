package com.garbevan.util;

import java.util.ArrayList;
import java.util.List;

public class MiscUtil {

    /**
     * Items of a that are not in b, in a's order.
     */
    public static <T> List<T> getDifferenceAsList(List<T> a, List<T> b) {
        List<T> result = new ArrayList<T>();
        for (T item : a) {
            if (!b.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * "1.2.3" → 1002003: each of the first three parts takes three digits.
     */
    public static int convertStringVersionToInteger(String version) {
        String[] parts = version.split("\\.");
        int result = 0;
        for (int i = 0; i < 3; i++) {
            result = result * 1000 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        return result;
    }

    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000;
    }
}
