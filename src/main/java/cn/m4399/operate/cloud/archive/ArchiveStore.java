/*
 * Guards the cloud archive operations with state and argument checks before they reach ArchiveApi.
 * init creates the ArchiveApi once under a lock. Each operation records a stats event with the
 * user's uid and level. It then requires init and a non-empty uid and state before delegating.
 * Check failures are thrown as IllegalStateException or IllegalArgumentException.
 */
package cn.m4399.operate.cloud.archive;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.Archive;
import cn.m4399.operate.R;
import cn.m4399.operate.StatsTracker;
import cn.m4399.operate.support.ResourceUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ArchiveStore {
    private ArchiveApi api;
    /**
     * Set only inside init's synchronized block, and only after api was assigned.
     */
    private boolean inited;

    private void checkPublicKey(@Nullable String publicKey) throws IllegalArgumentException {
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException(
                    ResourceUtils.getStringById(R.string.m4399_cloud_archive_public_key_cannot_be_empty));
        }
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * List archives for user.
     * @throws IllegalStateException    ApiCloudArchive is not inited or user is not logged in.
     * @throws GeneralSecurityException Encryption and decryption errors
     * @throws CloudArchiveResponseFailedException Archive response failed
     * @throws JSONException            JSON format errors
     * @throws IOException              Network error
     */
    @NonNull
    public List<Archive> listArchives(@NonNull ArchiveUser user) throws IllegalStateException,
            GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        // Stats are recorded before the checks, so calls rejected for missing init or login are
        // still recorded.
        StatsTracker.record(58, buildUserInfoJson(user));

        checkInited();
        checkLoggedIn(user);

        return api.fetchArchiveList(user);
    }

    /**
     * Inits ArchiveStore with the public key
     * @throws IllegalStateException    already inited
     * @throws IllegalArgumentException incorrect argument
     * @throws GeneralSecurityException gen pub key error
     */
    public void init(@NonNull String publicKey) throws IllegalStateException,
            IllegalArgumentException, GeneralSecurityException {
        // The lock makes two concurrent init calls resolve to one success and one
        // IllegalStateException. If the ArchiveApi constructor throws, inited stays false and init
        // can be called again.
        synchronized (this) {
            if (inited) {
                throw new IllegalStateException(
                        ResourceUtils.getStringById(R.string.m4399_cloud_archive_already_init));
            }
            checkPublicKey(publicKey);
            api = new ArchiveApi(publicKey);
            inited = true;
        }
    }

    private void checkInited() throws IllegalStateException {
        if (!isInited()) {
            throw new IllegalStateException(
                    ResourceUtils.getStringById(R.string.m4399_cloud_archive_not_inited));
        }
    }

    private void checkLoggedIn(@NonNull ArchiveUser user) throws IllegalStateException {
        // Both uid and state must be non-empty. Null and "" are treated alike.
        if (TextUtils.isEmpty(user.uid) || TextUtils.isEmpty(user.state)) {
            throw new IllegalStateException(
                    ResourceUtils.getStringById(R.string.m4399_cloud_archive_not_logged_in));
        }

    }

    /**
     * Applied only to saves. A null archive, an empty title or empty data is rejected before any
     * network call.
     */
    private void checkArchive(@Nullable Archive archive) throws IllegalArgumentException {
        if (archive == null) {
            throw new IllegalArgumentException(
                    ResourceUtils.getStringById(R.string.m4399_cloud_archive_archive_cannot_be_null));
        }

        if (TextUtils.isEmpty(archive.title)) {
            throw new IllegalArgumentException(
                    ResourceUtils.getStringById(R.string.m4399_cloud_archive_archive_title_cannot_be_empty));
        }

        if (TextUtils.isEmpty(archive.data)) {
            throw new IllegalArgumentException(
                    ResourceUtils.getStringById(R.string.m4399_cloud_archive_archive_data_cannot_be_empty));
        }
    }

    public void saveArchive(
            @NonNull ArchiveUser user,
            @NonNull Archive archive) throws IllegalStateException, IllegalArgumentException,
            GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        StatsTracker.record(59, buildUserInfoJson(user));

        checkInited();
        checkLoggedIn(user);
        checkArchive(archive);

        api.saveArchive(user, archive);
    }

    @NonNull
    private String buildUserInfoJson(@NonNull ArchiveUser user) {
        // Builds {"cloud_archive_user_info":{"uid":...,"level":...}}. If the JSON puts fail, the
        // exception is printed and the method returns "{}".
        JSONObject json = new JSONObject();
        try {
            json.put("cloud_archive_user_info",
                    new JSONObject()
                            .put("uid", user.uid)
                            .put("level", user.level));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    @NonNull
    public Archive getArchive(@NonNull ArchiveUser user, int index) throws IllegalStateException,
            GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        StatsTracker.record(60, buildUserInfoJson(user));

        checkInited();
        checkLoggedIn(user);

        // Unlike saveArchive, the index is not validated here.
        return api.fetchArchive(user, index);
    }
}
