/*
 * Runs cloud archive calls off the main thread and delivers their results back on it. Each public
 * call submits a task to a shared worker pool; the task calls the per-instance ArchiveStore and
 * posts the success or failure listener to the main looper. init must succeed before the other
 * calls, because the store rejects them until then. After a successful init, an optional observer
 * on SdkProvider reports when the logged-in uid changes.
 */
package cn.m4399.operate.cloud.archive;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.Archive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ProviderCodes;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Logger;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cloud archive is cloud storage to save and synchronize archives of users.
 */
public class ApiCloudArchive {
    /**
     * Shared by every instance. A cached pool creates threads on demand, so several list, save and
     * get calls can run at once against the same store.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread, never on the
     * worker that did the request.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Owned by this instance. A second init on the same instance fails inside the store, so the
     * user-change observer is registered at most once per instance.
     */
    private final ArchiveStore store = new ArchiveStore();

    /**
     * Result listener for no input param
     */
    @Keep
    public interface OnSuccessNoDataListener {
        void onSuccess();
    }

    /**
     * Result listener for having data
     *
     * @param <T> return data type
     */
    @Keep
    public interface OnSuccessHaveDataListener<T> {
        /**
         * Callback on success
         *
         * @param data return data
         */
        void onSuccess(@NonNull T data);
    }

    /**
     * Failed to call, the reason for the failure and description information
     */
    @Keep
    public interface OnFailureListener extends ProviderCodes {
        void onFailure(int code, @NonNull String msg);
    }

    /**
     * User account changes
     */
    @Keep
    public interface OnUserChangedListener {
        /**
         * Callback  user account changed
         */
        void onUserChanged();
    }

    /**
     * A null listener drops the result without posting anything. The data reference is captured as
     * it is and handed to the listener later on the main thread.
     */
    private <T> void postSuccessWithData(@Nullable final OnSuccessHaveDataListener<T> listener,
            @NonNull final T data) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(data);
                }
            });
        }
    }

    private void postSuccess(@Nullable final OnSuccessNoDataListener listener) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    private void postFailure(@Nullable final OnFailureListener listener, final int code,
            @Nullable final String msg) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Concatenating with "" keeps the non-null promise of OnFailureListener: a
                    // null message arrives as the text "null" instead of a null reference.
                    listener.onFailure(code, "" + msg);
                }
            });
        }
    }

    /**
     * Only the exception's class picks the code. The server code stored in
     * CloudArchiveResponseFailedException is not forwarded; the listener gets 3 and the
     * exception's message. IOException and all other exceptions map to 5.
     */
    private void postException(@Nullable OnFailureListener listener, @NonNull Exception e) {
        if (listener != null) {
            // 3: server issued error, 5: any other error
            int errorCode = (e instanceof CloudArchiveResponseFailedException)
                    ? 3
                    : 5;

            postFailure(listener, errorCode, e.getMessage());
        }
    }

    /**
     * getAndSet stores the new uid and returns the previous one in a single atomic step, so
     * concurrent updates each compare against a distinct predecessor. Example: old holds null and
     * current is "42", so equals is false and the listener fires; a later "42" matches and nothing
     * is posted.
     */
    private void notifyIfUserChanged(@NonNull final AtomicReference<String> old,
            @NonNull String current, @NonNull final OnUserChangedListener listener) {
        // No need to notify if uid is the same.
        if (TextUtils.equals(old.getAndSet(current), current)) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserChanged();
            }
        });
    }

    private void observeUserChanges(@Nullable final OnUserChangedListener listener) {
        if (listener == null) {
            return;
        }

        // Starts empty, and each observation gets its own reference. Because of that, the first
        // uid seen, whether from the login check below or from an update, always triggers
        // onUserChanged once.
        final AtomicReference<String> uid = new AtomicReference<String>();

        SdkProvider.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg instanceof UserModel) {
                    UserModel user = (UserModel) arg;
                    notifyIfUserChanged(uid, user.uid, listener);
                }
            }
        });

        // Seeds the comparison when a user is already logged in, so the listener fires right away
        // instead of waiting for SdkProvider's next notification. If nobody is logged in, the
        // first notification comes from the observer.
        if (OperateCenter.getInstance().isLogin()) {
            notifyIfUserChanged(uid, SdkProvider.getInstance().getUser().uid, listener);
        }
    }

    public boolean isInited() {
        return store.isInited();
    }

    /**
     * Initiate with cloud archive to use RSA public key
     *
     * @param publicKey     RSA public key
     * @param onSuccess     Initialize the success callback
     * @param onFailure     Initialize the failure callback
     * @param onUserChanged Callback when the logged in user changes
     */
    public void init(@NonNull final String publicKey,
            @Nullable final OnSuccessNoDataListener onSuccess,
            @Nullable final OnFailureListener onFailure,
            @Nullable final OnUserChangedListener onUserChanged) {
        // All init work runs on the pool. A failure in store.init, such as an empty key, a
        // repeated init or a bad RSA key, skips both the success post and observer registration
        // and reaches onFailure.
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    store.init(publicKey);
                    postSuccess(onSuccess);

                    // Runs only after the store has initialised. An exception thrown here still
                    // goes to onFailure, even though onSuccess has already been posted.
                    observeUserChanges(onUserChanged);
                } catch (Exception e) {
                    Logger.logErrorValue("cloud archive init failed");
                    Logger.logErrorValue(e);
                    postException(onFailure, e);
                }
            }
        });
    }

    /**
     * Get a list of cloud archives
     *
     * @param user      user whose archives are listed
     * @param onSuccess Get a list of cloud archive success callbacks
     * @param onFailure failure callbacks
     */
    public void listArchives(@NonNull final ArchiveUser user,
            @Nullable final OnSuccessHaveDataListener<List<Archive>> onSuccess,
            @Nullable final OnFailureListener onFailure) {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The list comes from fetchArchiveList, so each Archive's data is null;
                    // getArchive is needed for the content.
                    List<Archive> list = store.listArchives(user);
                    postSuccessWithData(onSuccess, list);
                } catch (Exception e) {
                    Logger.logErrorValue(e);
                    postException(onFailure, e);
                }
            }
        });
    }

    /**
     * Save a cloud archive
     *
     * @param user      user whose archive is saved
     * @param archive   Cloud information to be saved
     * @param onSuccess Save cloud archive success callback
     * @param onFailure Save cloud archive failure callback
     */
    public void saveArchive(@NonNull final ArchiveUser user,
            @NonNull final Archive archive, @Nullable final OnSuccessNoDataListener onSuccess,
            @Nullable final OnFailureListener onFailure) {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    store.saveArchive(user, archive);
                    postSuccess(onSuccess);
                } catch (Exception e) {
                    Logger.logErrorValue(e);
                    postException(onFailure, e);
                }
            }
        });
    }

    /**
     * Access to cloud archive details by provided cloud archive subscript
     *
     * @param user      user whose archive is read
     * @param index     Cloud archive subscript
     * @param onSuccess Get cloud archive details callback successfully
     * @param onFailure Get cloud archive details callback failure
     */
    public void getArchive(
            @NonNull final ArchiveUser user,
            final int index,
            @Nullable final OnSuccessHaveDataListener<Archive> onSuccess,
            @Nullable final OnFailureListener onFailure
    ) {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The index goes to the server unchecked. An index with no archive surfaces as
                    // a server or parse failure through onFailure.
                    Archive archive = store.getArchive(user, index);
                    postSuccessWithData(onSuccess, archive);
                } catch (Exception e) {
                    Logger.logErrorValue(e);
                    postException(onFailure, e);
                }
            }
        });
    }
}
