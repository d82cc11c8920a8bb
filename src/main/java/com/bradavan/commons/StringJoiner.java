package com.bradavan.commons;

import java.util.Iterator;
import java.util.Set;

/**
 * Utility to join strings with a separator.
 */
public class StringJoiner {

    /**
     * The option for exceptions handling in the "join" function.
     */
    public enum StringJoinOption {
        /**
         * The default one, which skips nothing and appends strings
         * on StringBuilder without checks.
         */
        Default,
        /**
         * The option to ignore null values during the join.
         */
        IgnoreNullValues
    }

    /**
     * This is the standard join function,
     * @param separator the string separator to be used
     * @param array the array containing the strings
     * @return the concatenated string of all items in the array separated by the separator string.
     */
    public static String join(String separator, String[] array) {
        return StringJoiner.join(separator, array, StringJoinOption.Default);
    }

    /**
     * The standard join function with the option to ignore strings null values.
     *
     * @param separator the string separator to be used
     * @param array the array containing the strings
     * @param option the join option (i.e. if null values should be omitted from the result)
     * @return the concatenated string
     */
    public static String join(String separator, String[] array, StringJoinOption option) {
        // Returns early because the trimming at the end needs at least one appended item.
        if (array.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String item: array) {
            if(option != StringJoinOption.IgnoreNullValues || item != null) {
                // Every item is prefixed with the separator, and the leading one is cut below.
                // Example: "," with {"a","b"} gives ",a,b" and then "a,b". With Default, a null
                // item is appended as "null".
                builder.append(separator + item);
            }
        }
        // If IgnoreNullValues skipped every item and the separator is not empty, this throws
        // StringIndexOutOfBoundsException.
        return builder.toString().substring(separator.length());
    }

    /**
     * Overload for a set of strings.
     *
     * @param separator the string separator to be used
     * @param set the set of strings
     * @return the joined string
     */
    public static String join(String separator, Set<String> set) {
        if (set.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = set.iterator();
        // The order follows the set's iterator. Null elements appear as "null".
        while (iterator.hasNext()) {
            builder.append(separator + iterator.next());
        }
        return builder.toString().substring(separator.length());
    }
}
