/*
 * Shows the server notice at most once per enable cycle. A persisted flag, true by default, is
 * cleared before fetching. A successful fetch then opens a NoticeDialog; when it is dismissed, the
 * notice may be reported closed and VipNoticeHelper is asked for its message. The singleton holds
 * no state of its own: the flag lives in PrefsStore, and setNoticeEnabled(true) re-arms it.
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.CheckBox;

import cn.m4399.operate.CenterNavigator;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.coupon.VipNoticeHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

/**
 * 通知工具类
 */
public class NoticeController {

    private static final NoticeController INSTANCE = new NoticeController();
    private final static String noticeEnableKey = "key_notice_enable";

    private NoticeController() {}

    public static NoticeController getInstance() {
        return INSTANCE;
    }

    /**
     * An absent key reads as enabled, so the notice is shown on the first run.
     */
    private boolean isNoticeEnabled() {
        return PrefsStore.getBoolean(noticeEnableKey, true);
    }

    /**
     * The flag is cleared before the request is made, so a failed fetch or an error result still
     * uses up this cycle.
     */
    public void showNoticeIfNeeded() {
        // 公告未开启时不显示
        if (!isNoticeEnabled()) {
            return;
        }

        // 本次显示后关闭公告
        setNoticeEnabled(false);

        CenterNavigator.prepare();

        // 获取公告内容
        NoticeApi.fetchNotice(new Callback<NoticeApi.NoticeInfo>() {
            @Override
            public void onResult(AlResult<NoticeApi.NoticeInfo> result) {
                // For failure codes other than the one checked below, neither branch runs, so no
                // VIP notice is fetched either.
                if (result.success()) {
                    final NoticeApi.NoticeInfo info = result.data();
                    NoticeDialog dialog = new NoticeDialog(info.title, info.content);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface diaog) {
                            // 勾选了不再提示时上报关闭公告
                            CheckBox checkBox = (CheckBox) ((NoticeDialog) diaog).findViewById(R.id.m4399_ope_id_cb_select_not_tip);
                            // The cast and the lookup rely on the NoticeDialog layout containing
                            // this checkbox. The report runs on its own thread, and the VIP fetch
                            // below follows whether or not the box was ticked.
                            if (checkBox.isChecked()) {
                                NoticeApi.reportNoticeClosed(info.id);
                            }

                            // 尝试获取Vip消息
                            new VipNoticeHelper().fetchNotice();
                        }
                    });
                    dialog.show();
                } else if (result.code() == 10605) {
                    // 未设置公告，则获取Vip消息
                    new VipNoticeHelper().fetchNotice();
                }
            }
        });
    }

    public void setNoticeEnabled(boolean enabled) {
        PrefsStore.put(noticeEnableKey, enabled);
    }

}
