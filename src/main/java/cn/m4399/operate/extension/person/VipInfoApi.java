/*
 * Loads and saves the VIP personal profile over HTTP. fetchInfo posts device info and user state
 * and has the response parsed into a PersonalInfo. submitInfo sends each profile field encoded
 * through ApiHelper.encodeBase64Param, each with its own key string. In both methods the caller's
 * callback runs first, then a toast chosen from the response code. setInfoUrl is public and
 * non-final, so other code can change the submit address.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

class VipInfoApi {
    private static final String infoUrl = "https://m.gameapi.example/openapiv2/vipUser-info.html";
    public static String setInfoUrl = "https://m.gameapi.example/openapiv2/vipUser-setInfo.html";

    void fetchInfo(final Callback<PersonalInfo> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);

        HttpClient.create().url(infoUrl).params(params)
                .request(PersonalInfo.class, new Callback<PersonalInfo>() {
                    @Override
                    public void onResult(AlResult<PersonalInfo> res) {
                        // The callback receives failures as well. Codes 607 and 608 then show a
                        // fixed login-failure text, and any other code except 200 shows the server
                        // message.
                        callback.onResult(res);
                        if (res.code() == 607
                                || res.code() == 608) {
                            ActivityUtils.showToastResource(
                                    R.string.m4399_ope_provider_login_failed_error_known);
                        } else if (res.code() != 200) {
                            ActivityUtils.showToast(res.message());
                        }
                    }
                });
    }

    /**
     * The fields are sent as they are, with no validate call here. Callers that need
     * PersonalInfo.validate must run it before submitting.
     */
    void submitInfo(final PersonalInfo info, final Callback<ConfigResponse> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("personal_realname", ApiHelper.encodeBase64Param("zExv8", info.realName));
        params.put("personal_birthday", ApiHelper.encodeBase64Param("XASQN", info.birthday));
        params.put("personal_qq", ApiHelper.encodeBase64Param("WStHX", info.qq));
        params.put("personal_phone", ApiHelper.encodeBase64Param("TiXOU", info.phone));

        HttpClient.create().url(setInfoUrl).params(params)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> res) {
                        callback.onResult(res);
                        // The success toast depends on res.success(), not on a code. Codes 607 and
                        // 608 give the fixed failure text, and other failures show the server
                        // message.
                        if (res.success()) {
                            ActivityUtils.showToastResource(
                                    R.string.m4399_ope_vip_info_submit_success);
                        } else if (res.code() == 607
                                || res.code() == 608) {
                            ActivityUtils.showToastResource(
                                    R.string.m4399_ope_vip_info_submit_fail);
                        } else {
                            ActivityUtils.showToast(res.message());
                        }
                    }
                });
    }
}
