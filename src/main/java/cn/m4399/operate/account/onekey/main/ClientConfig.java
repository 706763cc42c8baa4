/*
 * Holds the one-key login settings from the config response: parse decrypts its config field, then
 * reads per-provider app ids, secrets and API hosts plus a provider table. getServiceType maps a
 * type to the provider name at the current index, and hasNextP3rd, nextP3rd and recycle step or
 * reset that index so callers can fall back through the listed providers in order. getServiceType
 * also records major, which hasNextP3rd reads, so it has to run first. toString hides the secrets,
 * and valid reports whether a provider table was parsed.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;
import android.util.Base64;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements ResponseParser, Serializable {
    private static final long serialVersionUID = 5248967882356067238L;

    private static final String SECRET_CONFIG_DECRYPT = "";
    private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
    private static final byte[] IV = {};
    private static final String CHARSETS = "utf-8";
    private static final int BASE64_MODE = 2; // Base64.NO_WRAP

    /**
     * Per operator type, maps entries of the provider table to login type names, which
     * MNC.loginImpl turns into login implementations.
     */
    private static final ChainedMap<String, MinorTypes> MinorTypes = new ChainedMap<String, MinorTypes>()
            .chain("mobile", new MinorTypes()
                    .chain("", "CmMobile")
                    .chain("tianyi", "CtMobile"))
            .chain("unicom", new MinorTypes()
                    .chain("", "CmUnicom")
                    .chain("", "WoUnicom"))
            .chain("telecom", new MinorTypes()
                    .chain("", "CmTelecom")
                    .chain("tianyi", "CtTelecom"));

    private String cmId;
    private String cmKey;
    private String cmApi;

    private String ctKey;
    private String ctSecret;
    private String ctApi;

    private String woKey;
    private String woSecret;
    private String woApi;

    /**
     * { mobile: ["", "tianyi"], unicom: ["", ""], telecom: ["", "tianyi"] }
     */
    private JSONObject providers;

    /**
     * Set by getServiceType and read by hasNextP3rd.
     */
    private String major;
    /**
     * Position in the current provider array; nextP3rd advances it and recycle resets it to 0.
     */
    private int index;

    /**
     * Returns "{}" when any step throws, so parse then sees an empty object and leaves providers
     * null, which makes valid() false.
     */
    private String decrypt(String base64) {
        String json = "{}";
        try {
            // Removes every backslash before Base64 decoding, since a backslash is not a Base64
            // character.
            base64 = base64.replaceAll("\\\\", "");
            byte[] input = base64.getBytes(CHARSETS);

            DESKeySpec spec = new DESKeySpec(SECRET_CONFIG_DECRYPT.getBytes(CHARSETS));
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            SecretKey key = factory.generateSecret(spec);

            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            IvParameterSpec iv = new IvParameterSpec(IV);

            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // Base64 mode 2 is NO_WRAP; the decoded bytes are then run through DES in CBC mode
            // with PKCS5 padding.
            byte[] output = cipher.doFinal(Base64.decode(input, BASE64_MODE));

            json = new String(output, CHARSETS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    public String cmApi() {
        return cmApi;
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String ctApi() {
        return ctApi;
    }

    public String ctKey() {
        return ctKey;
    }

    public String ctSecret() {
        return ctSecret;
    }

    /**
     * Returns "" when no provider table was parsed, the type is unknown, or its provider array is
     * missing or empty; otherwise it maps the array entry at index through MinorTypes. Example:
     * for "telecom", major becomes "tianyi", the array is providers.tianyi, and an entry "tianyi"
     * at the current index maps to "CtTelecom".
     */
    public String getServiceType(String mnc) {
        // { mobile: ["", "tianyi"] }
        if (providers == null) {
            return "";
        }

        // The same mnc keys both MajorTypes and MinorTypes, so it has to be mobile, unicom or
        // telecom; any other value returns "" here.
        String major = MNC.MajorTypes.get(mnc);
        if (major == null || providers == null) {
            return "";
        }

        // Stored before the array checks, so hasNextP3rd follows this type even when this call
        // returns "".
        this.major = major;

        ChainedMap<String, String> minors = MinorTypes.get(mnc);
        JSONArray providers = this.providers.optJSONArray(major);
        if (minors == null || providers == null || providers.length() <= 0) {
            return "";
        }
        // An index past the end of the array gives optString's default.
        String minor = providers.optString(index, "");

        return minors.opt(minor, "");
    }

    /**
     * True while another entry follows index in major's array. Example: with length 2 and index 0,
     * 1 > 0 is true; after nextP3rd, 1 > 1 is false.
     */
    public boolean hasNextP3rd() {
        if (providers != null) {
            JSONArray array = providers.optJSONArray(major);
            return array != null && array.length() - 1 > index;
        }
        return false;
    }

    @Override
    public boolean isSuccess(int t_code, JSONObject result) {
        // Builds a ResponseChecker that expects 100 in code and requires result, matching
        // ServerEnv.CODE_SUCCESS, and returns its verdict.
        return new ResponseChecker().expect(100, "code").require("result").check(result);
    }

    public void nextP3rd() {
        index++;
    }

    @Override
    public void parse(JSONObject result) {
        // If the decrypted text is not valid JSON, the exception is printed and no field is
        // assigned.
        try {
            String text = result.optString("config");
            text = decrypt(text);
            // the decrypted config holds app secrets, so only its size is logged
            Logger.logDebug("", text.length());

            JSONObject core = new JSONObject(text);
            JSONObject auth = core.optJSONObject("app");
            if (auth != null) {
                JSONObject auth1 = auth.optJSONObject("tianyi");
                if (auth1 != null) {
                    ctKey = auth1.optString("appId");
                    ctSecret = auth1.optString("secret");
                }
                JSONObject auth2 = auth.optJSONObject("");
                if (auth2 != null) {
                    woKey = auth2.optString("appId");
                    woSecret = auth2.optString("secret");
                }
                JSONObject auth3 = auth.optJSONObject("");
                if (auth3 != null) {
                    cmId = auth3.optString("appId");
                    cmKey = auth3.optString("secret");
                }
            }
            JSONObject api = core.optJSONObject("api");
            if (api != null) {
                ctApi = api.optString("tianyi");
                woApi = api.optString("");
                cmApi = api.optString("");
            }
            // Assigned last, and valid() checks only this, so a config without a provider section
            // counts as invalid even when its keys were read.
            providers = core.optJSONObject("provider");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the next getServiceType back to the first provider; major keeps its value.
     */
    public void recycle() {
        index = 0;
    }

    /**
     * Keeps null as null and turns any other value into a mask, so toString prints no secret.
     */
    private static String mask(String secret) {
        return secret == null ? null : "***";
    }

    @Override
    @NonNull
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctKey + '\'' +
                ", ctSecret='" + mask(ctSecret) + '\'' +
                ", ctApi='" + ctApi + '\'' +
                ", woKey='" + woKey + '\'' +
                ", woSecret='" + mask(woSecret) + '\'' +
                ", woApi='" + woApi + "" +
                cmId + '\'' +
                ", cmKey='" + mask(cmKey) + '\'' +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                '}';
    }

    /**
     * ClientConfigLoader stores and reuses a config only when this is true.
     */
    boolean valid() {
        return providers != null;
    }

    public String woApi() {
        return woApi;
    }

    public String woKey() {
        return woKey;
    }

    public String woSecret() {
        return woSecret;
    }

    /**
     * Overrides chain to return MinorTypes instead of the base map, so the static table can chain
     * calls and still hold MinorTypes values.
     */
    private final static class MinorTypes extends ChainedMap<String, String> {
        @Override
        public MinorTypes chain(String key, String value) {
            super.chain(key, value);
            return this;
        }
    }
}
