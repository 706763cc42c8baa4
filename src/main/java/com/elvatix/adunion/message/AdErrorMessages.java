package com.elvatix.adunion.message;

import com.elvatix.adunion.core.platform.AdPlatformNames;

/**
 * Builds the error strings used by ad loading. -1 serves as the marker for a missing error code,
 * so loadFailedMessage shares the formatting of loadFailedWithCode.
 */
public class AdErrorMessages {
    public static String missingSdkClass(String className) {
        return "Can not find target platform sdk. The class name is " + className;
    }

    public static String missingSdkPlatform(String platformName) {
        return "Can not find target platform sdk. The target platform is " + AdPlatformNames.getDisplayName(platformName);
    }

    public static String loadFailedMessage(String simpleAdName, String message) {
        return loadFailedWithCode(simpleAdName, -1, message);
    }

    public static String loadFailedWithCode(String simpleAdName, int code, String message) {
        StringBuilder errorMessage = new StringBuilder(simpleAdName);
        // For example, ("Banner", 3001, "x") yields "Banner ad load failed, error code = 3001,
        // message = x"; a real code of -1 is printed as if no code were given.
        if (code != -1) {
            errorMessage.append(String.format(" ad load failed, error code = %d, message = %s", code, message));
        } else {
            errorMessage.append(String.format(" ad load failed, message = %s", message));
        }
        return errorMessage.toString();
    }

    public static String tooFrequentMessage(long coolingTime) {
        // %d takes the long value directly and prints it as a number of seconds.
        return String.format("Ad requests are too frequent. Please wait %d seconds before requesting", coolingTime);
    }
}
