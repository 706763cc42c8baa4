/*
 * Shows a portrait share sheet whose two channel grids (internal and external) are built from a
 * ShareEntity, and routes item taps through SharePresenter back into this view. When the entity
 * holds only picture items, show() loads the share picture after a short delay; otherwise the make
 * item loads it later. A load runs an image request alongside a timeout task, and the success,
 * error and timeout paths each report a result and hide the progress. A share tap first checks the
 * target app and any channel prerequisites, then starts OperateActivity with ShareFragment and the
 * cached picture's content URI. The dialog owns the presenter and the game-init callback it
 * registers, and dismiss() releases both.
 */
package cn.m4399.operate.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.MessageDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.ImageLoader;

import java.io.File;
import java.util.ArrayList;

class ShareDialog extends AbsDialog implements ShareView {
    /**
     * Extra keys under which shareToChannel hands the picture URI, the channel, the entity config
     * and the picture flag to ShareFragment.
     */
    static String shareUriKey = "key_share_uri";
    static String shareTypeKey = "key_share_type";
    static String shareDataKey = "key_share_data";
    static String picGeneratedKey = "key_share_pic_generated";

    /**
     * Share configuration from the caller; when filling the grids, a non-empty details list takes
     * precedence over the matching pics list.
     */
    private final ShareModel.ShareEntity entity;
    /**
     * Created in initEvents; dismiss() calls release() on it, so initEvents must have run before
     * any dismiss.
     */
    private SharePresenter presenter;

    private GridView internalGrid;
    private GridView externalGrid;
    private ChannelAdapter externalAdapter;
    private ChannelAdapter internalAdapter;
    /**
     * Raw bitmap from the last successful load, kept before corner rounding; the save item writes
     * this to the gallery. It stays null until a load succeeds.
     */
    private Bitmap shareBitmap;
    /**
     * True only after the last picture load succeeded. It selects the image content type in the
     * probe intent and is passed on to ShareFragment.
     */
    private boolean picGenerated;

    /**
     * Timeout state for the pending picture load; both fields are non-null only while a load is
     * running, and hideProgress clears them together.
     */
    private TimeMachine timer;
    private TimeMachine.AbsoluteConditionTask timerTask;

    /**
     * Makes the activity the owner, which dismiss and loadPicture later use for orientation and
     * progress, and registers a game-init callback that closes the dialog.
     */
    ShareDialog(@NonNull Activity ctx, ShareModel.ShareEntity enti) {
        super(ctx, new DialogParams()
                .setLayout(R.layout.m4399_ope_share_layout)
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setStyle(R.style.m4399_Operate_UserCenterDialog_Theme));
        setOwnerActivity(ctx);
        this.entity = enti;

        // Overwrites any callback already registered on the provider; dismiss sets it back to
        // null.
        SdkProvider.getInstance().gameInitCallback = new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Close itself.
                dismiss();
            }
        };
    }

    /**
     * True when at least one pics list has items and both details lists are empty. For example,
     * two external pics and no details gives true, while a single details item anywhere gives
     * false.
     */
    private boolean isPicsOnly() {
        return (entity.picsInternal.size() > 0 || entity.picsExternal.size() > 0) &&
                entity.detailsInternal.size() <= 0 && entity.detailsExternal.size() <= 0;
    }

    /**
     * Undoes the constructor and initViews steps: it releases the presenter, unregisters the init
     * callback and replaces the portrait lock with the orientation from the operate config.
     */
    @Override
    public void dismiss() {
        presenter.release();
        SdkProvider.getInstance().gameInitCallback = null;

        getOwnerActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.dismiss();
    }

    @Override
    protected void initViews() {
        // Locks the owner to portrait while the sheet is shown; dismiss restores the configured
        // orientation.
        getOwnerActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void initEvents() {
        // Must exist before any listener below can forward to it.
        presenter = new SharePresenter(this);

        // Setup title.
        ((TextView) findViewById(R.id.m4399_ope_id_tv_share_title)).setText(entity.title);

        // Bindings.
        internalGrid = (GridView) findViewById(R.id.m4399_ope_id_gv_share_internal);
        // An empty details list falls back to the pics list; bindPics may later swap in the pics
        // lists for both grids.
        internalAdapter = new ChannelAdapter(internalGrid, entity.detailsInternal.size() > 0 ?
                entity.detailsInternal : entity.picsInternal, ChannelItemHolder.class,
                R.layout.m4399_ope_share_channel_item);
        internalGrid.setAdapter(internalAdapter);

        externalGrid = (GridView) findViewById(R.id.m4399_ope_id_gv_share_external);
        externalAdapter = new ChannelAdapter(externalGrid, entity.detailsExternal.size() > 0 ?
                entity.detailsExternal : entity.picsExternal, ChannelItemHolder.class,
                R.layout.m4399_ope_share_channel_item);
        externalGrid.setAdapter(externalAdapter);
        updateLineVisibility(entity.picsInternal, entity.picsExternal,
                entity.detailsInternal, entity.detailsExternal);

        ((TextView) findViewById(R.id.m4399_ope_id_tv_share_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Passes the same lists the adapters were given, so a click position indexes the item
        // shown in that cell.
        bindItemClicks(entity, entity.detailsInternal.size() > 0 ?
                entity.detailsInternal : entity.picsInternal, entity.detailsExternal.size() > 0 ?
                entity.detailsExternal : entity.picsExternal);
    }

    @Override
    public void show() {
        super.show();
        // Window animation and background are set after super.show(), once the window exists.
        getWindow().setWindowAnimations(0);
        getWindow().setBackgroundDrawableResource(R.drawable.m4399_ope_share_dialog_bg);

        // Waits 300 ms before auto-loading the picture, and does so only in the pics-only case.
        // When details are present, the picture comes from the make item through presenter.refresh
        // instead.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPicsOnly()) {
                    presenter.prepareShare(ShareDialog.this, entity);
                }
            }
        }, 300);
    }

    /**
     * Builds an intent that is only probed for resolvability before sharing. The content type is
     * image once a picture was generated, else game; user id, token, client id and device id come
     * from SdkProvider.
     */
    private Intent createShareIntent(String channel, String jController) {
        Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("content_type", picGenerated ? "image" : "game");
        intent.putExtra("to_channel", channel);
        intent.putExtra("shareData", jController);
        SdkProvider provider = SdkProvider.getInstance();
        intent.putExtra("uid", provider.getUser().uid);
        intent.putExtra("client_id", provider.getRuntimeConfig().sdkConfig.clientId);
        intent.putExtra("access_token", provider.getUser().accessToken);
        intent.putExtra("device_id", SdkProvider.getInstance().getDeviceId());
        return intent;
    }

    @Override
    public void showToast(String text) {
        ActivityUtils.showToast(text);
    }

    /**
     * Replaces both grids' click listeners. It is called from initEvents and again by
     * presenter.refresh after a load, so positions follow the newly bound pics lists.
     */
    @Override
    public void bindItemClicks(final ShareModel.ShareEntity entity,
                               final ArrayList<ShareModel.ItemEntity> internalItems,
                               final ArrayList<ShareModel.ItemEntity> externalItems) {
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every internal item is treated as a share channel.
                presenter.shareToChannel(internalItems.get(position).func, entity);
            }
        });

        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String func = externalItems.get(position).func;

                // make and save are handled only in the external grid; any other func string is
                // passed on as a channel name.
                if (func.equals("make")) {
                    // 制作分享卡片
                    presenter.refresh(entity);
                } else if (func.equals("save")) {
                    // 保存到相册
                    presenter.savePicture(getContext(), shareBitmap, entity);
                } else {
                    presenter.shareToChannel(func, entity);
                }
            }
        });
    }

    /**
     * With no url, reports BAD at once and makes no request. Otherwise it shows a progress dialog,
     * starts the timeout and loads the url into the image view. The transformer keeps the raw
     * bitmap, rounds its corners to 8 dp, caches it through the presenter and reports OK.
     */
    @Override
    public void loadPicture(final ShareModel.ShareEntity ent, final Callback<Void> callback) {
        if (TextUtils.isEmpty(ent.url)) {
            ActivityUtils.showToastResource(R.string.m4399_ope_share_pic_down_error);
            picGenerated = false;
            callback.onResult(AlResult.BAD);
            return;
        }
        final AllowSameURLNetworkImageView niv = (AllowSameURLNetworkImageView)
                findViewById(R.id.m4399_ope_id_niv);

        final ProgressDialog progress = ProgressDialog.show(getOwnerActivity(),
                R.string.m4399_ope_share_pic_progress);

        // Started before the request so that a load that never answers still ends the progress and
        // reports BAD.
        startTimer(progress, niv, callback);

        ImageLoader.create(3).
                url(ent.url).
                withTransformer(new ImageLoader.BitmapTransformer() {
                    @Override
                    public Drawable transform(BitmapDrawable bd) {
                        shareBitmap = bd.getBitmap();
                        RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.
                                create(ResourceUtils.getResources(), shareBitmap);
                        rbd.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                8, ResourceUtils.getResources().getDisplayMetrics()));
                        rbd.setAntiAlias(true);
                        rbd.setDither(true);

                        // Cache it
                        presenter.cachePicture(ent.url, shareBitmap);
                        // Set before the callback, so anything the callback triggers already sees
                        // the generated state.
                        picGenerated = true;

                        callback.onResult(AlResult.OK);
                        hideProgress(progress, niv);
                        // The placeholder is hidden only on success; on error it stays visible.
                        findViewById(R.id.m4399_ope_id_ll_placeholder).setVisibility(View.GONE);
                        return rbd;
                    }
                }).
                onError(new Callback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        ActivityUtils.showToastResource(R.string.m4399_ope_share_pic_down_error);
                        picGenerated = false;
                        callback.onResult(AlResult.BAD);
                        hideProgress(progress, niv);
                    }
                }).into(niv);
    }

    /**
     * Rebuilds both adapters from the pics lists, dropping any details items. Only the internal
     * divider is recomputed; the external divider keeps the state set in initEvents.
     */
    @Override
    public void bindPics(ShareModel.ShareEntity entity) {
        // Refresh share cards.
        internalAdapter = new ChannelAdapter(internalGrid, entity.picsInternal,
                ChannelItemHolder.class, R.layout.m4399_ope_share_channel_item);
        externalAdapter = new ChannelAdapter(externalGrid, entity.picsExternal,
                ChannelItemHolder.class, R.layout.m4399_ope_share_channel_item);
        internalGrid.setAdapter(internalAdapter);
        externalGrid.setAdapter(externalAdapter);
        findViewById(R.id.m4399_ope_id_share_internal_line).setVisibility(entity.picsInternal.size() > 0 ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Checks run in order: target app installed, share action resolvable, then the companion app
     * for four channels. The first check that fails shows its message and stops the share.
     */
    @Override
    public void shareToChannel(String channel, ShareModel.ShareEntity entity) {
        if (!AppChecker.isGameCenterInstalled()) {
            MessageDialog.show(getOwnerActivity(), ResourceUtils.getStringById(R.string.m4399_ope_game_box_down_msg_ask), false);
            return;
        }

        if (!AppChecker.isIntentResolvable(createShareIntent(channel, entity.config))) {
            // 版本过低
            MessageDialog.show(getOwnerActivity(), ResourceUtils.getStringById(R.string.m4399_ope_game_box_update), true);
            return;
        }

        // Channels other than these four need no extra app check.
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

        // 拉起其他渠道的分享 UI
        String uri = null;
        // Derives the file name from the url's last path segment and appends .jpg when no image
        // extension is present. For example, .../a/card.png gives card.png and .../a/card gives
        // card.jpg. The URI is built without checking that the file exists; with no url it stays
        // null.
        if (!TextUtils.isEmpty(entity.url)) {
            // The substring keeps the leading slash, which replace then strips.
            String name = entity.url.substring(entity.url.lastIndexOf("/")).replace("/", "");
            if (!entity.url.endsWith(".jpg") && !entity.url.endsWith(".jpeg") && !entity.url.endsWith(".png")) {
                name += ".jpg";
            }

            String dir = Sdk.getOptions().getStorageDir() + File.separator + "pictures";
            String where = dir + File.separator + name;
            uri = toContentUri(getOwnerActivity(), new File(where)).toString();
        }
        // Sharing itself runs in ShareFragment inside a translucent OperateActivity, which reads
        // the values under the static keys.
        AbsActivity.createBuilder(getOwnerActivity(), OperateActivity.class).
                setEntryFragment(ShareFragment.class).
                putString(shareUriKey, uri).
                putString(shareTypeKey, channel).
                putString(shareDataKey, entity.config).
                putBoolean(picGeneratedKey, picGenerated).
                setTheme(R.style.m4399_Operate_Theme_Activity_Translucent).
                start();
    }

    /**
     * Wraps the file in a content URI under the FileProvider authority formed from the app package
     * name plus .operate.FileProvider, and grants the target package read access to it.
     */
    private Uri toContentUri(Context ctx, File file) {
        Uri contentUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".operate.FileProvider", file);
        ctx.grantUriPermission("com.m4399.gamecenter", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return contentUri;
    }

    /**
     * Each divider line is visible when its side has any pics or details items.
     */
    private void updateLineVisibility(ArrayList<ShareModel.ItemEntity> internalPic,
                                      ArrayList<ShareModel.ItemEntity> externalPic,
                                      ArrayList<ShareModel.ItemEntity> internalDetail,
                                      ArrayList<ShareModel.ItemEntity> externalDetail) {
        findViewById(R.id.m4399_ope_id_share_internal_line).
                setVisibility(internalPic.size() > 0 || internalDetail.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.m4399_ope_id_share_external_line).
                setVisibility(externalPic.size() > 0 || externalDetail.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates a fresh TimeMachine and a task with threshold 10. A tick whose tickLeft reaches the
     * threshold is treated as a timeout: it toasts, hides progress and reports BAD.
     */
    private void startTimer(final Dialog dialog, final AllowSameURLNetworkImageView niv,
                            final Callback<Void> callback) {
        timer = new TimeMachine(1);
        timerTask = new TimeMachine.AbsoluteConditionTask(10) {
            @Override
            public void onTick(boolean earlyFinish, long totalTicks, long tickLeft, long count) {
                if (tickLeft >= threshold) {
                    ActivityUtils.showToastResource(R.string.m4399_ope_share_pic_down_error);
                    hideProgress(dialog, niv);
                    callback.onResult(AlResult.BAD);
                }
            }
        };
        timer.addTickListener(timerTask);
        timer.start();
    }

    /**
     * Shared by the success, error and timeout paths. It stops and clears the timer only while
     * both fields are set, so a repeated call only dismisses the progress and resets the view.
     */
    public void hideProgress(Dialog progress, AllowSameURLNetworkImageView niv) {
        if (progress != null) {
            progress.dismiss();
        }
        niv.reset();

        if (timer != null && timerTask != null) {
            timer.stop();
            timer.removeTickListener(timerTask);
            timer = null;
            timerTask = null;
        }
    }
}
