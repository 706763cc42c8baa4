/*
 * Declares the operations through which a view layer is driven: closing; showing a dialog, prompt,
 * notice, authentication or verification screen, each with a map of callbacks; receiving data;
 * toggling a loading state; reacting to show, hide and destroy; and reporting an integer status.
 */
package cn.m4399.operate.anti;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.AuthDialogModel;
import cn.m4399.operate.AuthInfo;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.ManualCheckInfo;

import java.util.Map;

interface AgaCallback {
    void close();

    void showDialog(DialogInfo dialogInfo, Map<String, Object> callbacks);

    void showDialogWithResult(DialogInfo dialogInfo, Map<String, Object> callbacks, AccountResult.CountdownConfig listener, int status);

    void showPrompt(AuthDialogModel prompt, Map<String, Object> callbacks);

    void showNotice(BubbleInfo bubbleInfo, Map<String, Object> callbacks);

    void showAuth(AuthInfo authInfo, final Map<String, Object> callbacks);

    void showVerify(ManualCheckInfo authInfo, final Map<String, Object> callbacks);

    void onData(Map<String, Object> data);

    void setLoading(boolean show);

    void onShow();

    void onHide();

    void onDestroy();

    int getStatus();
}
