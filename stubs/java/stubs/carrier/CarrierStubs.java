package stubs.carrier;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

/**
 * What the three carrier sign-in stand-ins (telecom, unicom, mobile; sign-in services, not rebuilt
 * here) share. The carrier knows the phone number of the SIM: here it is the device's line-1 number,
 * and a pre-login fails without one. The login token names that number (Base64), so the sign-in
 * server stand-in (stubs.server.OneKeyEndpoints) can read it back.
 */
public final class CarrierStubs {
    /**
     * How long a pre-login stays valid; tests may shorten it.
     */
    public static volatile int expiresSeconds = 180;
    /**
     * Pre-logins answered so far.
     */
    public static volatile int preLogins;

    private CarrierStubs() {
    }

    /**
     * The SIM's phone number, or "" when there is none (no SIM, no number).
     */
    public static String phoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm == null ? null : tm.getLine1Number();
        return number == null ? "" : number.replace("+86", "");
    }

    /**
     * 13812345678 -> 138****5678.
     */
    public static String mask(String phone) {
        if (phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    public static String token(String prefix, String phone) {
        return prefix + Base64.encodeToString(phone.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
