/*
 * Mediates between a ShareView and ShareModel. The static loadAndShow fetches the share config and
 * opens ShareDialogFragment; the instance methods forward taps to the view, or to ShareModel for
 * caching and saving pictures. refresh loads the picture and, only on success, rebinds both grids
 * to the picture items, while the two prepare methods load it and ignore the result.
 * ShareDialog.dismiss calls release, which drops the view.
 */
package cn.m4399.operate.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.ActivityUtils;

public class SharePresenter {
    private ShareView view;

    public SharePresenter(ShareView v) {
        view = v;
    }

    /**
     * Shows a loading dialog while the config request runs. A failed request, or an entity with
     * all four lists empty, only toasts the result message; otherwise the entity is passed as an
     * extra to ShareDialogFragment inside OperateActivity.
     */
    public static void loadAndShow(final Activity activity) {
        final ProgressDialog progress = new ProgressDialog(activity, R.string.m4399_ope_loading);
        progress.show();
        ShareModel.requestConfig(new Callback<ShareModel.ShareEntity>() {
            @Override
            public void onResult(AlResult<ShareModel.ShareEntity> result) {
                progress.dismiss();
                ShareModel.ShareEntity entity = result.data();
                if (!result.success() || (entity.picsInternal.size() <= 0 && entity.picsExternal.size() <= 0 &&
                        entity.detailsInternal.size() <= 0 && entity.detailsExternal.size() <= 0)) {
                    ActivityUtils.showToast(result.message());
                    return;
                }

                AbsActivity.createBuilder(activity, OperateActivity.class).
                        setEntryFragment(ShareDialogFragment.class).
                        putExtra(ShareDialogFragment.ENTITY_KEY, entity).
                        start();
            }
        });
    }

    void refresh(final ShareModel.ShareEntity entity) {
        view.loadPicture(entity, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    view.bindPics(entity);
                    view.bindItemClicks(entity, entity.picsInternal, entity.picsExternal);
                }
            }
        });
    }

    /**
     * Loads the picture only so that it is generated and cached; the result is ignored.
     */
    void prepareShare(Dialog caller, final ShareModel.ShareEntity entity) {
        view.loadPicture(entity, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
            }
        });
    }

    void prepareFragmentShare(AbsFragment caller, final ShareModel.ShareEntity entity) {
        view.loadPicture(entity, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
            }
        });
    }

    void cachePicture(String uri, Bitmap bitmap) {
        // Clear the existing pictures
        ShareModel.clearPictures();
        ShareModel.savePicture(uri, bitmap);
    }

    /**
     * Once the gallery save reports back, toasts the entity's own success or failure text.
     */
    void savePicture(Context ctx, Bitmap bitmap, final ShareModel.ShareEntity entity) {
        ShareModel.saveToGallery(ctx, bitmap, entity.url, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                view.showToast(result.success() ? entity.saveSuccess : entity.saveFail);
            }
        });
    }

    void shareToChannel(String channel, ShareModel.ShareEntity entity) {
        view.shareToChannel(channel, entity);
    }

    /**
     * Called from ShareDialog.dismiss; afterwards the presenter holds no view.
     */
    void release() {
        view = null;
    }
}
