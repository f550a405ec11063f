/*
 * Null-tolerant helpers for emptiness checks and for building strings; the pattern form of
 * toStrings fills each placeholder through the single-object form, so a null argument prints as
 * empty.
 */
package cn.britelor.starter.configclient.common;

import java.util.Collection;
import java.util.Objects;

/**
 * String and collection helpers.
 */
public final class Tools {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * null gives an empty string.
     */
    public static String toStrings(Object obj) {
        return Objects.toString(obj, Const.EMPTY_STRING);
    }

    /**
     * Fills each {} placeholder of the pattern with the next argument, in order.
     */
    public static String toStrings(String pattern, Object... args) {
        StringBuilder builder = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            // Each search starts just past the last placeholder used; surplus arguments end the
            // loop and surplus placeholders stay in the appended tail, e.g. "a={} b={}" with 1 and
            // null gives "a=1 b=", while with only 1 it gives "a=1 b={}".
            int index = pattern.indexOf("{}", start);
            if (index < 0) {
                break;
            }
            builder.append(pattern, start, index).append(toStrings(arg));
            start = index + 2;
        }
        return builder.append(pattern.substring(start)).toString();
    }

    private Tools() {
    }
}
