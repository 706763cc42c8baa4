/*
 * Gives a label for a platform id. Ids other than "1", "3" and "5", null included, are returned
 * unchanged.
 */
package com.elvatix.adunion.core.platform;

public class AdPlatformNames {

    public static String getDisplayName(String platformId) {
        if ("1".equals(platformId)) {
            return "GDT";
        } else if ("3".equals(platformId)) {
            return "Mintegral";
        } else if ("5".equals(platformId)) {
            return "Pangle";
        }
        return platformId;
    }
}
