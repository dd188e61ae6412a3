/*
 * Joins items with commas and no spaces, using each item's string form.
 */
package com.garbevan.api.util;

import java.util.Arrays;
import java.util.List;

public class StringUtil {

    public static String join(List<?> list) {
        StringBuilder builder = new StringBuilder();
        for (Object item : list) {
            // The comma goes before every item but the first, so [1, null, 3] gives "1,null,3" and
            // an empty list gives "".
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(item);
        }
        return builder.toString();
    }

    public static String join(Object[] array) {
        return join(Arrays.asList(array));
    }
}
