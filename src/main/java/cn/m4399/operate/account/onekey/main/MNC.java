/*
 * Identifies the SIM's operator from its TelephonyManager operator code and supplies per-operator
 * resources: a display-name string, a privacy-protocol string and a default app logo. current maps
 * the code to a constant, with Other for anything not listed. mnType and MajorTypes turn it into a
 * type string, and loginImpl builds the CarrierLoginImpl for a login type name such as those in
 * ClientConfig's table. Other returns 0 for each resource and null from loginImpl.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.CmLogin;
import cn.m4399.operate.CtLogin;
import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.wo.WoLogin;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;

/**
 * 移动：46000、46002、46004、46007
 * 联通：46001、46006、46009
 * 电信：46003、46011、46005
 */
public enum MNC {
    Mobile {

        @Override
        public int displayName() {
            return R.string.m4399_login_sp_mobile;
        }

        @Override
        public int privacyProtocol() {
            return R.string.m4399_login_privacy_protocol_mobile;
        }

        @Override
        public int defaultAppLogo() {
            return R.drawable.m4399_mobile_account_default_app_logo;
        }
    },
    Unicom {

        @Override
        public int displayName() {
            return R.string.m4399_login_sp_unicom;
        }

        @Override
        public int privacyProtocol() {
            return R.string.m4399_login_privacy_protocol_unicom;
        }

        @Override
        public int defaultAppLogo() {
            return R.drawable.unicom_account_default_app_logo;
        }
    },
    Telecom {

        @Override
        public int displayName() {
            return R.string.m4399_login_sp_telecom;
        }

        @Override
        public int privacyProtocol() {
            return R.string.m4399_login_privacy_protocol_telecom;
        }

        @Override
        public int defaultAppLogo() {
            return R.drawable.ct_account_default_app_logo;
        }
    },
    /**
     * Fallback for missing or unlisted operator codes; each override returns 0 or null, and
     * loginImpl returns null whatever the type.
     */
    Other {

        @Override
        public int displayName() {
            return 0;
        }

        @Override
        public CarrierLoginImpl loginImpl(String type) {
            return null;
        }

        @Override
        public int privacyProtocol() {
            return 0;
        }

        @Override
        public int defaultAppLogo() {
            return 0;
        }
    };

    /**
     * Keyed by the lowercased constant names, which is how mnType looks it up; Other's key, other,
     * has no entry.
     */
    public static final ChainedMap<String, String> MajorTypes = new ChainedMap<String, String>()
            .chain("mobile", "")
            .chain("unicom", "")
            .chain("telecom", "tianyi");

    public static MNC current() {
        String value = value();
        Logger.logDebug("", value);
        // Handled before the switch, because switching on a null String throws
        // NullPointerException.
        if (value == null) {
            return MNC.Other;
        }
        // Example: operator code 46011 falls in the third group and yields Telecom; an empty or
        // unlisted code reaches default and yields Other.
        switch (value) {
            case "46000": // 中国移动
            case "46002": // 中国移动
            case "46004": // 中国移动
            case "46007": // 中国移动
                return MNC.Mobile;
            case "46001": // 中国联通
            case "46006": // 中国联通
            case "46009": // 中国联通
                return MNC.Unicom;
            case "46003": // 中国电信
            case "46005": // 中国电信
            case "46011": // 中国电信
                return MNC.Telecom;
            default:
                return MNC.Other;
        }
    }

    /**
     * Example: for Telecom the key is telecom and the result is tianyi; for Other the key has no
     * entry and opt falls back to unknown.
     */
    public static String mnType() {
        String key = MNC.current().name().toLowerCase();

        return MajorTypes.opt(key, "unknown");
    }

    /**
     * Formats the current operator's display name and the protocol string for id into the 3rd-info
     * string and writes it to the debug log.
     */
    public static void showP3rdAndMNC(Activity activity, int id) {
        String sp = ResourceUtils.getStringById(MNC.current().displayName());
        String protocol = ResourceUtils.getStringById(id);

        Logger.logDebugValue(ResourceUtils.formatStringById(R.string.m4399_login_3rd_info, sp, protocol));
    }

    public static String value() {
        TelephonyManager tm = (TelephonyManager) Sdk.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the SIM's MCC plus MNC, such as 46000; without a TelephonyManager
        // the result is empty, which current treats as Other.
        return tm != null ? tm.getSimOperator() : "";
    }

    public abstract int displayName();

    /**
     * Creates a new implementation on each call; the Ct and Cm classes get the type name, so one
     * class serves several operators, and unknown names give null. type must not be null, since
     * switching on a null String throws.
     */
    public CarrierLoginImpl loginImpl(String type) {
        switch (type) {
            case "CtMobile":
            case "CtTelecom":
                return new CtLogin(type);
            case "WoUnicom":
                return new WoLogin();
            case "CmTelecom":
            case "CmMobile":
            case "CmUnicom":
                return new CmLogin(type);
            default:
                return null;
        }
    }

    public abstract int privacyProtocol();

    public abstract int defaultAppLogo();

    /**
     * Maps an operator code straight to the type string, using the same code groups as current and
     * the same values as MajorTypes, with unknown for null or unlisted codes.
     */
    public static String mnType(String msisdn) {
        if (msisdn == null) {
            return "unknown";
        }
        String type;
        switch (msisdn) {
            case "46000": // 中国移动
            case "46002": // 中国移动
            case "46004": // 中国移动
            case "46007": // 中国移动
                type = "";
                break;
            case "46001": // 中国联通
            case "46006": // 中国联通
            case "46009": // 中国联通
                type = "";
                break;
            case "46003": // 中国电信
            case "46005": // 中国电信
            case "46011": // 中国电信
                type = "tianyi";
                break;
            default:
                type = "unknown";
                break;
        }

        return type;
    }
}
