package org.dalnenex.ultraesb.jmx.util;

import java.util.List;

/**
 * Converts values into the plain forms that the JMX views carry
 */
public class ConverterUtil {

    /**
     * Example: [101508, 101503] gives "101508,101503", and an empty list gives "".
     * @param list the codes to join
     * @return the codes, comma separated, in list order
     */
    public static String convertToCommaSeparatedString(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        for (Integer i : list) {
            // The comma goes only between codes, so there is never a leading one. A null element
            // is appended as "null".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(i);
        }
        return sb.toString();
    }
}
