/*
 * Logs bob in before each subclass test and gives tests the server's record for whoever is signed
 * in.
 */
package cn.m4399.operate.extension;

import org.json.JSONObject;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.AccountTestSupport;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import stubs.server.ProviderEndpoints;

/**
 * A started SDK with bob logged in, the server knowing him as verified.
 */
public abstract class LoggedInSupport extends AccountTestSupport {

    @Before
    public void login() throws Exception {
        serverUser("bob", "s-bob", 2);
        PrefsStore.put("key_auth_agreement_protocol", "1");
        List<AlResult<UserModel>> box = new ArrayList<>();
        AccountActions.loginWithUserModel(activity, user("92", "s-bob"), AccountActions.TYPE_LOGIN, into(box));
        // Login must end with result code 16; any other code fails the subclass test during setup.
        assertEquals(16, await(box).code());
    }

    @SuppressWarnings("unchecked")
    protected JSONObject serverUser() {
        // The record is looked up by the signed-in user's state, so edits to the returned object
        // change what the server sees for that user.
        return ProviderEndpoints.users(server).get(sdk.getUser().state);
    }
}
