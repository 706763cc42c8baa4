/*
 * Checks that digestKey runs the text through transform and returns the lowercase hex MD5 of the
 * result.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureProviderTest {

    @Test
    public void digestIsLowerHexMd5OfTransformedJson() {
        SignatureProvider p = new SignatureProvider() {
            @Override
            protected String transform(String paymentJson) {
                return paymentJson + "c";
            }

            @Override
            public JSONObject toJson() {
                return null;
            }

            @Override
            public String getSecret() {
                return null;
            }
        };
        // transform("ab") gives "abc", so the expected value is the lowercase hex MD5 digest of
        // "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", p.digestKey("ab"));
    }
}
