package cn.m4399.operate.share;

import java.util.ArrayList;

import cn.m4399.operate.support.Callback;

/**
 * Operations SharePresenter invokes on its view; ShareDialog implements them, and loadPicture
 * reports success or failure through its callback.
 */
interface ShareView {
    void bindPics(ShareModel.ShareEntity entity);

    void loadPicture(ShareModel.ShareEntity entity, Callback<Void> callback);

    void bindItemClicks(ShareModel.ShareEntity entity,
                        ArrayList<ShareModel.ItemEntity> internalItems,
                        ArrayList<ShareModel.ItemEntity> externalItems);

    void shareToChannel(String channel, ShareModel.ShareEntity entity);

    void showToast(String s);
}
