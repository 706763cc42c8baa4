/*
 * Builds, encrypts, sends and decodes the three archive requests: list, save and get. Each request
 * packs the game key, the signing-certificate hash, the app version and the user's uid and state
 * into JSON. It AES-encrypts that JSON and sends it as the "data" form field, together with the
 * RSA-wrapped AES key and IV from ArchiveCrypto. A reply is first checked through ArchiveResponse,
 * then its signature is verified, then it is decrypted and parsed. Every failure is thrown to the
 * caller, ArchiveStore.
 */
package cn.m4399.operate.cloud.archive;

import android.support.annotation.NonNull;
import android.util.Base64;

import cn.m4399.operate.Archive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.HttpClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ArchiveApi {
    /**
     * The list, save and get endpoints differ only by the last path segment.
     */
    private static final String BASE_URL = "https://cloud.save-service.example/archive/api/";
    private static final String LIST_URL = BASE_URL + "list";
    private static final String SAVE_URL = BASE_URL + "save";
    private static final String GET_URL = BASE_URL + "get";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * A single crypto instance per ArchiveApi. Every request reuses the same AES key and IV, and
     * the server replies are decrypted with them as well.
     */
    private final ArchiveCrypto crypto;

    ArchiveApi(@NonNull String publicKey) throws GeneralSecurityException {
        crypto = new ArchiveCrypto(publicKey);
    }

    // Encrypts data
    @NonNull
    private String encryptPayload(@NonNull String plain) throws GeneralSecurityException {
        // Plaintext goes through UTF-8, then AES-CBC, then Base64.DEFAULT. The result may contain
        // line breaks, and it is sent as a form field.
        byte[] data = crypto.encryptAes(plain.getBytes(UTF8));
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    // Parses JSON as list of archives
    @NonNull
    public List<Archive> parseArchiveList(@NonNull JSONObject json) throws JSONException {
        // A missing "list" key throws JSONException. An empty array yields an empty list, not an
        // error.
        List<Archive> list = new ArrayList<Archive>();

        // Parses JSON format
        JSONArray origin = json.getJSONArray("list");
        int size = origin.length();
        for (int i = 0; i < size; ++i) {
            JSONObject item = origin.getJSONObject(i);

            int index = item.getInt("index");
            String title = item.getString("title");
            int timestamp = item.getInt("updateTime");

            // List entries carry no content. A null data marks the archive as a summary, and
            // fetchArchive fills it in.
            list.add(new Archive(index, title, timestamp, null));
        }

        return list;
    }

    // Decrypt from respose object.
    @NonNull
    private JSONObject decryptResponse(@NonNull ArchiveResponse resp)
            throws GeneralSecurityException, JSONException {
        final String data = resp.getData();
        final String sign = resp.getSign();

        // Parses the encrypted data
        final byte[] utf8Encrypted = data.getBytes(UTF8);
        final byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
        final byte[] signature = Base64.decode(sign, Base64.DEFAULT);

        // Verifies signature
        if (!crypto.verifySignature(utf8Encrypted, signature)) {
            throw new SignatureException(ResourceUtils.getStringById(
                    R.string.m4399_cloud_archive_signature_error));
        }

        // decrypts
        byte[] plain = crypto.decryptAes(encrypted);

        // The decrypted bytes must be UTF-8 JSON text. Anything else throws JSONException.
        return new JSONObject(new String(plain, UTF8));
    }

    // Parses JSON as an Archive object.
    @NonNull
    public Archive parseArchive(@NonNull JSONObject json) throws JSONException {
        int index = json.getInt("index");
        String title = json.getString("title");
        int timestamp = json.getInt("updateTime");
        String data = json.getString("data");

        return new Archive(index, title, timestamp, data);
    }

    private void throwOnFailure(@NonNull AlResult<ArchiveResponse> r)
            throws IOException, CloudArchiveResponseFailedException {
        // Always throws, and callers call it only when success() is false. A network error becomes
        // an IOException with a localized message. Any other failure carries the result's code and
        // message in CloudArchiveResponseFailedException.
        if (r.isNetworkError()) {
            throw new IOException(ResourceUtils.getStringById(
                    R.string.m4399_cloud_archive_network_error));
        }

        throw new CloudArchiveResponseFailedException(r.code(), r.message());
    }

    /**
     * Fetches archive from server and parses.
     */
    @NonNull
    public List<Archive> fetchArchiveList(@NonNull ArchiveUser user) throws GeneralSecurityException,
            JSONException, CloudArchiveResponseFailedException, IOException {
        // Payload
        String unencryped = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureSha256())
                .put("version", AppUtils.getVersionName())
                .put("uid", user.uid)
                .put("state", user.state)
                .toString();

        // Only gamekey travels in clear. The wrapped key ("es") and IV ("eiv") are the same for
        // every request from this instance, and the payload is in "data".
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        fields.put("es", crypto.getEncryptedAesKey());
        fields.put("eiv", crypto.getEncryptedIv());
        fields.put("data", encryptPayload(unencryped));

        // Sends request
        AlResult<ArchiveResponse> r = HttpClient.create().url(LIST_URL)
                .params(fields).execute(ArchiveResponse.class);

        // throwOnFailure never returns, so r.data() is read only for a successful result.
        if (!r.success()) {
            throwOnFailure(r);
        }

        return parseArchiveList(decryptResponse(r.data()));
    }

    /**
     * Likes fetchArchiveList but updates archives specified by payload.
     */
    public void saveArchive(
            @NonNull ArchiveUser user,
            @NonNull Archive archive) throws GeneralSecurityException, JSONException,
            CloudArchiveResponseFailedException, IOException {

        // Payload
        String unencryped = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureSha256())
                .put("version", AppUtils.getVersionName())
                .put("uid", user.uid)
                .put("state", user.state)
                .put("index", archive.index)
                .put("title", archive.title)
                .put("data", archive.data)
                .toString();

        Map<String, String> fields = new HashMap<String, String>();
        fields.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        fields.put("es", crypto.getEncryptedAesKey());
        fields.put("eiv", crypto.getEncryptedIv());
        fields.put("data", encryptPayload(unencryped));

        // Sends request
        AlResult<ArchiveResponse> r = HttpClient.create().url(SAVE_URL)
                .params(fields).execute(ArchiveResponse.class);

        // A successful save returns nothing, and the reply body is not decrypted or verified.
        if (!r.success()) {
            throwOnFailure(r);
        }
    }

    /**
     * Likes fetchArchiveList but reads the single archive at the given index.
     */
    @NonNull
    public Archive fetchArchive(@NonNull ArchiveUser user, int index) throws GeneralSecurityException,
            JSONException, CloudArchiveResponseFailedException, IOException {

        // Payload to read single archive.
        String unencryped = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureSha256())
                .put("version", AppUtils.getVersionName())
                .put("uid", user.uid)
                .put("state", user.state)
                .put("index", index)
                .toString();

        Map<String, String> fields = new HashMap<String, String>();
        fields.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        fields.put("es", crypto.getEncryptedAesKey());
        fields.put("eiv", crypto.getEncryptedIv());
        fields.put("data", encryptPayload(unencryped));

        // Sends request
        AlResult<ArchiveResponse> r = HttpClient.create().url(GET_URL)
                .params(fields).execute(ArchiveResponse.class);

        if (!r.success()) {
            throwOnFailure(r);
        }

        // The get reply must hold index, title, updateTime and data. A missing key throws
        // JSONException.
        return parseArchive(decryptResponse(r.data()));
    }
}
