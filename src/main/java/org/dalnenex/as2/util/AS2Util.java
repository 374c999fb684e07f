package org.dalnenex.as2.util;

import static org.dalnenex.as2.AS2Internal.DISPOSITION_NOTIFICATION_OPTIONS;

import java.util.Map;

/**
 * Helpers to read the headers of AS2 messages
 */
public class AS2Util {

    private static final String SIGNED_RECEIPT_MICALG = "signed-receipt-micalg";

    private AS2Util() {
        // this is a static utility class, the constructor is not allowed
    }

    /**
     * @param name    the header name, in any case
     * @param headers the headers
     * @return the value of the first header of that name, compared ignoring case, or null if there is none
     */
    public static String getCaseInsensitiveHeader(String name, Map<String, String> headers) {
        // This is a linear scan that returns the first match in the map's iteration order. If two
        // keys differ only in case, which one wins depends on the map.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Reads the MIC algorithm that the sender asks for in the signed-receipt-micalg parameter of the
     * Disposition-Notification-Options header (e.g. "signed-receipt-micalg=optional,sha1,md5"); the first
     * algorithm listed that is supported is chosen
     *
     * @param headers the message headers
     * @return "SHA-1" for sha1, "MD5" for md5, or null when no MIC is asked for
     */
    public static String getMICAlg(Map<String, String> headers) {
        String options = getCaseInsensitiveHeader(DISPOSITION_NOTIFICATION_OPTIONS, headers);
        if (options == null) {
            return null;
        }
        // Parameters are separated by ';', e.g. "signed-receipt-protocol=optional,pkcs7-signature;
        // signed-receipt-micalg=optional,sha1,md5".
        for (String param : options.split(";")) {
            int eq = param.indexOf('=');
            // Parameters without '=' and parameters of any other name are skipped. The name is
            // trimmed before it is compared.
            if (eq == -1 || !SIGNED_RECEIPT_MICALG.equalsIgnoreCase(param.substring(0, eq).trim())) {
                continue;
            }
            // the first value is the importance (required or optional), the algorithms follow
            String[] values = param.substring(eq + 1).split(",");
            // Starting at 1 skips the importance. For "optional,sha1,md5" the values are
            // ["optional","sha1","md5"] and the result is "SHA-1". Unsupported names such as
            // sha-256 are passed over.
            for (int i = 1; i < values.length; i++) {
                String alg = values[i].trim();
                if ("sha1".equalsIgnoreCase(alg)) {
                    return "SHA-1";
                } else if ("md5".equalsIgnoreCase(alg)) {
                    return "MD5";
                }
            }
        }
        // Null is also returned when the header lists no supported algorithm.
        return null;
    }
}
