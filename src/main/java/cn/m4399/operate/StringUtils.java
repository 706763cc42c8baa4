/*
 * Sorts string response codes into three fixed sets: known codes, codes to retry, and codes to
 * skip. Every skip code is also a retry code, and every retry code is also known. So "161", "162"
 * and "163" pass all three checks, "160" and "222" pass known and retry only, and the rest pass
 * only isKnownCode. Lookups are exact string matches, so " 161" or "0161" matches nothing, and a
 * null code returns false from all three.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

public final class StringUtils {
    public static final String CODE_0 = "0";
    public static final String CODE_39 = "39";
    public static final String CODE_54 = "54";
    public static final String CODE_55 = "55";
    public static final String CODE_77 = "77";
    public static final String CODE_126 = "126";
    public static final String CODE_136 = "136";
    public static final String CODE_160 = "160";
    public static final String CODE_222 = "222";
    public static final String CODE_161 = "161";
    public static final String CODE_162 = "162";
    public static final String CODE_163 = "163";

    private static final Set<String> KNOWN_CODES = new HashSet<>();
    private static final Set<String> RETRY_CODES = new HashSet<>();
    private static final Set<String> SKIP_CODES = new HashSet<>();

    static {
        // A new code must be added here as well as to the other sets, or isKnownCode rejects it
        // even when retry or skip accept it.
        KNOWN_CODES.add(StringUtils.CODE_0);
        KNOWN_CODES.add(StringUtils.CODE_39);
        KNOWN_CODES.add(StringUtils.CODE_54);
        KNOWN_CODES.add(StringUtils.CODE_55);
        KNOWN_CODES.add(StringUtils.CODE_77);
        KNOWN_CODES.add(StringUtils.CODE_126);
        KNOWN_CODES.add(StringUtils.CODE_136);
        KNOWN_CODES.add(StringUtils.CODE_222);
        KNOWN_CODES.add(StringUtils.CODE_160);
        KNOWN_CODES.add(StringUtils.CODE_161);
        KNOWN_CODES.add(StringUtils.CODE_162);
        KNOWN_CODES.add(StringUtils.CODE_163);
    }

    static {
        RETRY_CODES.add(StringUtils.CODE_160);
        RETRY_CODES.add(StringUtils.CODE_222);
        RETRY_CODES.add(StringUtils.CODE_161);
        RETRY_CODES.add(StringUtils.CODE_162);
        RETRY_CODES.add(StringUtils.CODE_163);
    }

    static {
        SKIP_CODES.add(StringUtils.CODE_161);
        SKIP_CODES.add(StringUtils.CODE_162);
        SKIP_CODES.add(StringUtils.CODE_163);
    }

    /**
     * For example, "160" is retried but not skipped, while "39" is neither retried nor skipped.
     */
    public static boolean isRetryCode(String code) {
        return RETRY_CODES.contains(code);
    }

    public static boolean isSkipCode(String code) {
        return SKIP_CODES.contains(code);
    }

    public static boolean isKnownCode(String code) {
        return KNOWN_CODES.contains(code);
    }
}
