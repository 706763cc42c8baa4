/*
 * Shows the share sheet as two grids, one for in-app destinations and one for outside apps, filled
 * from a ShareEntity passed in the fragment arguments. Each grid shows the detail items when there
 * are any and the picture items otherwise. When only picture items exist, a delayed task asks the
 * SharePresenter to prepare the share image, and loadPicture then downloads it under a progress
 * dialog and a timeout. Grid clicks go to the presenter, and shareToChannel checks the needed apps
 * before starting ShareFragment in a translucent activity. picReady, bitmap and the timer fields
 * are shared by the loader callbacks, the timeout task and dismissAll.
 */
package cn.m4399.operate.share;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.MessageDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ShareDialogFragment extends AbsFragment implements ShareView {
    private ChannelAdapter internalAdapter;
    private ChannelAdapter externalAdapter;
    private GridView internalGrid;
    private GridView externalGrid;

    private ShareModel.ShareEntity entity;
    private Bitmap bitmap;
    /**
     * Set true only by a successful download in loadPicture and false on its failures; it switches
     * the share content type from game to image and is forwarded to ShareFragment.
     */
    private boolean picReady;
    /**
     * The timer and its timeout task for the current download; startTimeout sets them, and
     * dismissAll stops and nulls them together.
     */
    private TimeMachine timeMachine;
    private TimeMachine.AbsoluteConditionTask countdown;

    private SharePresenter presenter;

    /**
     * Argument keys that shareToChannel writes and ShareFragment.onCreate reads back.
     */
    static String URI_KEY = "key_share_uri";
    static String TYPE_KEY = "key_share_type";
    static String DATA_KEY = "key_share_data";
    static String ENTITY_KEY = "key_share_entity";
    static String PIC_GENERATED_KEY = "key_share_pic_generated";

    /**
     * True only when at least one picture list has items and both detail lists are empty. For
     * example, 0 details and 2 pictures gives true, while 1 detail gives false whatever the
     * picture count.
     */
    private boolean hasPicsOnly() {
        return (entity.picsInternal.size() > 0 || entity.picsExternal.size() > 0) && entity.detailsInternal.size() <= 0 && entity.detailsExternal.size() <= 0;
    }

    @Override
    public void showToast(String hint) {
        ActivityUtils.showToast(hint);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_share_layout;
    }

    /**
     * Loads the entity before the base check so every later step can use it; initViews reads
     * entity without a null check, so the ENTITY_KEY argument has to be present.
     */
    @Override
    protected boolean checkState() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            entity = (ShareModel.ShareEntity) bundle.getSerializable(ENTITY_KEY);
        }
        return super.checkState();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void initViews() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Passing 0 and 0 turns off the activity transition animation so the sheet appears in
            // place.
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(R.drawable.m4399_ope_share_dialog_bg);
            // Portrait is forced here; onDestroy restores the configured orientation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // ShareFragment invokes gameInitCallback after the share app returns, so this closes the
        // sheet once a share finishes; onDestroy unregisters it.
        SdkProvider.getInstance().gameInitCallback = new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                closeActivity();
            }
        };

        presenter = new SharePresenter(this);

        ((TextView) findView(R.id.m4399_ope_id_tv_share_title)).setText(entity.title);

        internalGrid = (GridView) findView(R.id.m4399_ope_id_gv_share_internal);
        // Detail items win over picture items when both exist. The same choice is repeated for
        // bindItemClicks, so a click position indexes the very list the grid shows.
        internalAdapter = new ChannelAdapter(
                internalGrid,
                entity.detailsInternal.size() > 0 ? entity.detailsInternal : entity.picsInternal,
                ChannelItemHolder.class, R.layout.m4399_ope_share_channel_item);
        internalGrid.setAdapter(internalAdapter);

        externalGrid = (GridView) findView(R.id.m4399_ope_id_gv_share_external);
        externalAdapter = new ChannelAdapter(
                externalGrid,
                entity.detailsExternal.size() > 0 ? entity.detailsExternal : entity.picsExternal,
                ChannelItemHolder.class, R.layout.m4399_ope_share_channel_item);
        externalGrid.setAdapter(externalAdapter);

        // Dividers are judged on all four lists, not only on the lists chosen for the grids.
        updateDividers(entity.picsInternal, entity.picsExternal, entity.detailsInternal, entity.detailsExternal);

        final TextView cancel = (TextView) findView(R.id.m4399_ope_id_tv_share_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        bindItemClicks(
                entity,
                entity.detailsInternal.size() > 0 ? entity.detailsInternal : entity.picsInternal,
                entity.detailsExternal.size() > 0 ? entity.detailsExternal : entity.picsExternal
        );

        // If share image must be generated
        cancel.postDelayed(new Runnable() {
            // Runs 300 ms later on the UI thread through the cancel view. Image preparation is
            // requested only for picture-only entities, because detail entities share game data
            // without an image.
            @Override
            public void run() {
                if (hasPicsOnly()) {
                    presenter.prepareFragmentShare(ShareDialogFragment.this, entity);
                }
            }
        }, 300);
    }

    /**
     * Builds the share intent aimed explicitly at the game-center package. In this class it is
     * used only by shareToChannel, to test whether the installed app can resolve it; ShareFragment
     * builds the intent that is actually started.
     */
    private Intent buildShareIntent(String channel, String data) {
        Intent intent;
        intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        // picReady picks the content type: image once a picture has loaded, game otherwise.
        intent.putExtra("content_type", picReady ? "image" : "game");
        intent.putExtra("to_channel", channel);
        intent.putExtra("shareData", data);

        // authentication
        SdkProvider sdk = SdkProvider.getInstance();
        // Authentication extras are taken from the current SDK user and runtime config.
        intent.putExtra("uid", sdk.getUser().uid);
        intent.putExtra("client_id", sdk.getRuntimeConfig().gameConfig.clientId);
        intent.putExtra("access_token", sdk.getUser().accessToken);
        intent.putExtra("device_id", SdkProvider.getInstance().getDeviceId());
        return intent;
    }

    /**
     * Positions index the lists passed in, so these lists must match the ones the adapters were
     * built from. Internal clicks always share, while the external grid also carries two local
     * actions.
     */
    @Override
    public void bindItemClicks(final ShareModel.ShareEntity entity, final ArrayList<ShareModel.ItemEntity> internalItems,
                               final ArrayList<ShareModel.ItemEntity> externalItems) {
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String channel = internalItems.get(position).func;
                presenter.shareToChannel(channel, entity);
            }
        });
        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String channel = externalItems.get(position).func;
                // make is routed to presenter.refresh and save to savePicture; every other func is
                // treated as a share channel.
                if (channel.equals("make")) {
                    presenter.refresh(entity);
                } else if (channel.equals("save")) {
                    // bitmap stays null until loadPicture's transformer has run.
                    presenter.savePicture(getContext(), bitmap, entity);
                } else {
                    presenter.shareToChannel(channel, entity);
                }
            }
        });
    }

    /**
     * Downloads entity.url into the image view and reports OK or BAD to callback exactly where
     * picReady changes. An empty url fails at once with a toast, without a dialog or a timer.
     */
    @Override
    public void loadPicture(final ShareModel.ShareEntity entity, final Callback<Void> callback) {
        if (TextUtils.isEmpty(entity.url)) {
            ActivityUtils.showToastResource(R.string.m4399_ope_share_pic_down_error);
            picReady = false;
            callback.onResult(AlResult.BAD);
            return;
        }
        final AllowSameURLNetworkImageView niv = (AllowSameURLNetworkImageView) findView(R.id.m4399_ope_id_niv);
        final ProgressDialog progress = ProgressDialog.show(getActivity(), R.string.m4399_ope_share_pic_progress);
        // The timeout starts before the request, so a download that never answers is still
        // dismissed and reported BAD once the task's threshold is reached.
        startTimeout(progress, niv, callback);
        ImageLoader.create(3)
                .url(entity.url)
                .transforms(new ImageLoader.BitmapTransformer[]{new ImageLoader.BitmapTransformer() {
                    @Override
                    public Drawable transform(BitmapDrawable drawable) {
                        // Success is handled inside the transformer. The raw bitmap is kept for
                        // saving and caching, and an 8 dp rounded, anti-aliased copy is returned
                        // for display.
                        bitmap = drawable.getBitmap();
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                                ResourceUtils.getResources(), bitmap);
                        roundedBitmapDrawable.setCornerRadius(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 8, ResourceUtils.getResources().getDisplayMetrics()));
                        roundedBitmapDrawable.setAntiAlias(true);
                        roundedBitmapDrawable.setDither(true);
                        // Caches the bitmap under its URL, so shareToChannel can build a content
                        // URI for that file.
                        presenter.cachePicture(entity.url, bitmap);
                        picReady = true;
                        callback.onResult(AlResult.OK);
                        // dismissAll also stops the timeout task, so a late tick cannot report BAD
                        // after this OK.
                        dismissAll(progress, niv);
                        // The placeholder is hidden only on success; on error it stays visible.
                        findView(R.id.m4399_ope_id_ll_placeholder).setVisibility(View.GONE);
                        return roundedBitmapDrawable;
                    }
                }}
                ).onError(new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                ActivityUtils.showToastResource(R.string.m4399_ope_share_pic_down_error);
                picReady = false;
                callback.onResult(AlResult.BAD);
                dismissAll(progress, niv);
            }
        }).into(niv);
    }

    /**
     * Switches both grids to the picture channel lists once an image exists. Only the internal
     * divider is recomputed here, and the click listeners are not rebound.
     */
    @Override
    public void bindPics(ShareModel.ShareEntity entity) {
        internalAdapter = new ChannelAdapter(internalGrid, entity.picsInternal,
                ChannelItemHolder.class, R.layout.m4399_ope_share_channel_item);
        externalAdapter = new ChannelAdapter(externalGrid, entity.picsExternal,
                ChannelItemHolder.class, R.layout.m4399_ope_share_channel_item);
        internalGrid.setAdapter(internalAdapter);
        externalGrid.setAdapter(externalAdapter);
        findView(R.id.m4399_ope_id_share_internal_line).setVisibility(entity.picsInternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks run in this order: game center installed, share intent resolvable, then the QQ or
     * WeChat app for their channels. The first failing check shows a dialog or toast and returns
     * without sharing.
     */
    @Override
    public void shareToChannel(String channel, ShareModel.ShareEntity entity) {
        if (!AppChecker.isGameCenterInstalled()) {
            MessageDialog.show(getActivity(), ResourceUtils.getStringById(R.string.m4399_ope_game_box_down_msg_ask), false);
            return;
        }
        // The gamebox does not match this version, upgrade needed.
        if (!AppChecker.isIntentResolvable(buildShareIntent(channel, entity.config))) {
            MessageDialog.show(getActivity(), ResourceUtils.getStringById(R.string.m4399_ope_game_box_update), true);
            return;
        }
        // qq and qzone both use the notQQ text. Channels not listed here, such as feed, group and
        // pm, need no extra app.
        switch (channel) {
            case "qq":
            case "qzone":
                if (!AppChecker.isQqInstalled()) {
                    ActivityUtils.showToast(entity.notQQ);
                    return;
                }
                break;
            case "wxhy":
            case "wxpyq":
                if (!AppChecker.isWechatInstalled()) {
                    ActivityUtils.showToast(entity.notWeChat);
                    return;
                }
                break;
        }

        // The builder below needs a live activity, so a finished activity ends the share quietly.
        if (!AppChecker.isActivityAlive(getActivity())) {
            return;
        }
        String url = entity.url;
        String path = null;
        if (!TextUtils.isEmpty(url)) {
            // The file name is rebuilt exactly as ShareModel.savePicture does, so the URI names
            // the cached copy. For example, a/b.png gives b.png and a/b gives b.jpg.
            String name = url.substring(url.lastIndexOf("/")).replace("/", "");
            name = (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) ? name : name + ".jpg";
            String localPath = Sdk.getOptions().getStorageDir() + File.separator + "pictures" + File.separator + name;
            File localFile = new File(localPath);
            // The URI is built from the path alone; whether the file exists is not checked here.
            path = toContentUri(getActivity(), localFile).toString();
        }
        // ShareFragment receives these values and starts the real share. With picReady false it
        // sends the config string instead of the image URI.
        AbsActivity.createBuilder(getActivity(), OperateActivity.class)
                .setEntryFragment(ShareFragment.class)
                .putString(URI_KEY, path)
                .putString(TYPE_KEY, channel)
                .putString(DATA_KEY, entity.config)
                .putBoolean(PIC_GENERATED_KEY, picReady)
                .setTheme(R.style.m4399_Operate_Theme_Activity_Translucent)
                .start();
    }

    /**
     * Maps the file to a content URI under this app's authority (package name plus
     * .operate.FileProvider). It then grants the game-center package read permission on that URI
     * so the other app can open it.
     */
    private Uri toContentUri(Context context, File file) {
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".operate.FileProvider", file);
        context.grantUriPermission("com.m4399.gamecenter", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return fileUri;
    }

    private void updateDividers(ArrayList<ShareModel.ItemEntity> internalPics,
                                ArrayList<ShareModel.ItemEntity> externalPics,
                                ArrayList<ShareModel.ItemEntity> internalDetails,
                                ArrayList<ShareModel.ItemEntity> externalDetails) {
        // Each divider shows when either its picture list or its detail list has items, and is
        // removed from the layout otherwise.
        findView(R.id.m4399_ope_id_share_internal_line).setVisibility(internalPics.size() > 0 || internalDetails.size() > 0 ? View.VISIBLE : View.GONE);
        findView(R.id.m4399_ope_id_share_external_line).setVisibility(externalPics.size() > 0 || externalDetails.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewReady() {
        super.onViewReady();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Suppresses the transition animation again once the view is ready.
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Creates a new timer and task for each load, replacing the fields. The task reports BAD with
     * a toast once elapsed reaches the threshold of 10 given to its constructor.
     */
    private void startTimeout(final Dialog dialog, final AllowSameURLNetworkImageView niv, final Callback<Void> callback) {
        timeMachine = new TimeMachine(1);
        countdown = new TimeMachine.AbsoluteConditionTask(10) {
            @Override
            public void onTick(boolean countdown, long period, long elapsed, long remaining) {
                // dismissAll stops and removes this task, so the first timeout report is also the
                // last.
                if (elapsed >= threshold) {
                    ActivityUtils.showToastResource(R.string.m4399_ope_share_pic_down_error);
                    dismissAll(dialog, niv);
                    callback.onResult(AlResult.BAD);
                }
            }
        };
        timeMachine.addTickListener(countdown);
        timeMachine.start();
    }

    /**
     * Shared by success, error and timeout: it closes the progress dialog, cancels the image
     * request and stops the timer. The null checks mean a second call only repeats dismiss and
     * cancelLoad.
     */
    public void dismissAll(Dialog dialog, AllowSameURLNetworkImageView niv) {
        if (dialog != null) {
            dialog.dismiss();
        }
        niv.cancelLoad();
        if (timeMachine != null && countdown != null) {
            timeMachine.stop();
            timeMachine.removeTickListener(countdown);
            timeMachine = null;
            countdown = null;
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onDestroy() {
        // Drops the close callback so ShareFragment no longer reaches this destroyed fragment,
        // then restores the orientation configured in the operate config, undoing the portrait
        // lock.
        SdkProvider.getInstance().gameInitCallback = null;
        if (AppChecker.isActivityAlive(getActivity())) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }
}
