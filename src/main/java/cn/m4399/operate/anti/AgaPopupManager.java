/*
 * Shows and chains the anti-addiction prompts on the SdkProvider's current activity: plain
 * dialogs, the identity dialog, manual-check alerts, visitor tips, bubbles and one loading popup.
 * Every button carries an AntiAction, and handleButtonAction switches on its type. For
 * "new_popups" the next entity is looked up by key in the shared map and shown with the current
 * dialog as its back target, so "pop_back" can show that dialog again. The field dialog holds the
 * one manager-owned dialog, and prepareDialog dismisses it before a replacement is built. All
 * dialogs share one touch listener that reports taps near the account session's close-button
 * position, and routed entities and data go to the AgaCallback listener.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.AntiAction;
import cn.m4399.operate.AntiTipInfo;
import cn.m4399.operate.AuthDialogModel;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ManualCheckInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.BannerManager;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.DialogContent;
import cn.m4399.operate.AuthInfo;
import cn.m4399.operate.AccountResult;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.UserEventReporter;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.RealNameHelper;
import cn.m4399.operate.extension.index.DialogHelper;

import java.util.Map;

class AgaPopupManager {
    /**
     * Receives entities routed by dispatchAction and the map handed on when an "exit_popup"
     * heartbeat succeeds.
     */
    private final AgaCallback listener;
    /**
     * Package-private because BubbleCallback reads it when a label is clicked. dismissAll also
     * reads it.
     */
    BannerManager bubble;
    /**
     * Hit-test size in pixels, set on first use from 100dp. On a density of 2.0 it is 200.
     */
    private int touchRadius;
    /**
     * The latest dialog built by showDialog, showAuthDialog or showAlertDialog. Visitor tip
     * dialogs are never stored here.
     */
    private Dialog dialog;
    /**
     * Non-null while a loading popup is showing. showPopup does nothing until dismissPopup clears
     * it.
     */
    private LoadingDialog popupDialog;
    /**
     * Shared by every dialog this manager builds. With touchRadius 200 and the close button at
     * x=500, a tap counts when 434 < ax < 700, because 200/3 truncates to 66. The same bounds
     * apply on y.
     */
    private final TouchListener touchListener = new TouchListener() {
        @Override
        public void onTouch(MotionEvent event) {
            int ax = (int) event.getRawX();
            int ay = (int) event.getRawY();
            Pair<Integer, Integer> posOfCloseBtn = SdkProvider.getInstance().getAccountSession().getCloseButtonPosition();
            Integer x = posOfCloseBtn.first;
            Integer y = posOfCloseBtn.second;
            // Null coordinates become 0, and a (0,0) position is treated as unknown, so no touch
            // is reported.
            x = x == null ? 0 : x;
            y = y == null ? 0 : y;
            if (x == 0 && y == 0) {
                return;
            }

            // Touches near the close button position are forwarded to the account session.
            if (ax > x - touchRadius / 3
                    && ax < x + touchRadius
                    && ay > y - touchRadius / 3
                    && ay < y + touchRadius) {
                SdkProvider.getInstance().getAccountSession().onCloseAreaTouched();
            }
        }
    };

    AgaPopupManager(AgaCallback listener) {
        this.listener = listener;
    }

    /**
     * Tears down the stored dialog, the bubble and the loading popup. Any exception is printed and
     * not rethrown, and it skips the steps after the one that threw.
     */
    public void dismissAll() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (bubble != null) {
                bubble.dismiss();
            }
            dismissPopup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearPopup() {
        dismissPopup();
    }

    /**
     * The help link opens info.helpContent. Both buttons pass a null previous dialog, so
     * "pop_back" from here only dismisses.
     */
    public void showDialog(final DialogInfo info, final Map<String, Object> map) {
        Logger.logErrorIfVisible("showDialogInUI->%s", info);
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            Logger.printLong("activity is null or isFinishing");
            return;
        }

        prepareDialog(activity);

        // Of the dialog paths, only this one sends the close broadcast. The auth and manual-check
        // paths do not.
        sendCloseBroadcast(activity);
        dialog = new AgaDialog(activity, info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActionPage(activity, info.helpContent);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The DialogInterface handed to the listener is the AgaDialog itself, so the cast
                // gives handleButtonAction the dialog to dismiss.
                handleButtonAction(activity, (AgaDialog) dialog, null, info.getPositiveAction(), map);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleButtonAction(activity, (AgaDialog) dialog, null, info.getNegativeAction(), map);
            }
        }).setTouchListener(touchListener);

        dialog.show();
    }

    /**
     * Must run before a new dialog is assigned to the field: it sizes touchRadius from the
     * activity's display metrics once, then dismisses the dialog the field still holds.
     */
    private void prepareDialog(Activity activity) {
        if (touchRadius <= 0) {
            touchRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    100, activity.getResources().getDisplayMetrics());
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(CloseDialog.CLOSE_ACTION));
    }

    /**
     * previous is the dialog that chained to this one through "new_popups". It is dismissed or
     * shown again depending on which button action runs.
     */
    public void showAuthDialog(final AuthDialogModel info, final Map<String, Object> map,
            final Dialog previous) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }

        prepareDialog(activity);
        dialog = new IdentifyAuthDialog(activity, info)
                .setCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inside these listeners, dialog names the manager field and is read at
                        // click time.
                        handleButtonAction(activity, dialog, previous, info.closeAction, map);
                    }
                })
                .setAccountClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonAction(activity, dialog, previous, info.accountButton, map);
                    }
                })
                .setTouchListener(touchListener);

        dialog.show();
    }

    public void showAlertDialog(
            final ManualCheckInfo info,
            final Map<String, Object> map,
            final Dialog previous) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }
        prepareDialog(activity);
        dialog = new ManualCheckDialog(activity, info)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonAction(activity, dialog, previous, info.closeAction, map);
                    }
                })
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonAction(activity, dialog, previous, info.confirmAction, map);
                    }
                }).setTouchListener(touchListener);

        dialog.show();
    }

    /**
     * The bubble is stored in the field before BubbleCallback can run, because that callback reads
     * manager.bubble rather than a captured reference.
     */
    public void showBubble(final BubbleInfo bubbleInfo, final Map<String, Object> map) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }

        Logger.logErrorIfVisible("showBubbleInUI->%s", bubbleInfo);

        bubble = AntiBubbleBuilder.buildBannerBubble(activity, bubbleInfo,
                new BubbleCallback(this, activity, bubbleInfo));
        final AntiAction bubbleAction = bubbleInfo.buttonAction;
        // The button is added only when the action has a type. After the action runs, the bubble
        // is hidden, and no dialog is passed along.
        if (!TextUtils.isEmpty(bubbleAction.type)) {
            bubble.setButton(
                    // bubble btn
                    Html.fromHtml(bubbleAction.text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // if click bubble btn
                            handleButtonAction(activity, null, null, bubbleAction, map);
                            bubble.hide();
                        }
                    });
        }
    }

    /**
     * Shows at most one loading popup at a time, even if called again. When the popup reports a
     * result, it is dismissed and info.nextPopup is routed through dispatchAction.
     */
    public void showPopup(final AuthInfo info, final Map<String, Object> map) {
        if (popupDialog != null) {
            return;
        }
        final Activity activity = SdkProvider.getInstance().getActivity();
        popupDialog = new LoadingDialog(activity, info, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Dismissing first clears popupDialog, so the next entity, or a later showPopup
                // call, is not blocked by the guard.
                dismissPopup();
                dispatchAction(map, info.nextPopup);
            }
        });
        popupDialog.setTouchListener(touchListener).show();
    }

    private void dismissPopup() {
        try {
            if (popupDialog != null) {
                popupDialog.dismiss();
                popupDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null map or a missing key does nothing. Every entity type except BubbleInfo first marks
     * the guard as blocked. Visitor tips are shown here directly, and the other types go through
     * the listener.
     */
    private void dispatchAction(final Map<String, Object> map, String p) {
        Activity activity = SdkProvider.getInstance().getActivity();
        if (map != null && map.containsKey(p)) {
            Object entity = map.get(p);
            if (entity instanceof AuthDialogModel) {
                SdkProvider.getInstance().getAntiAddictionGuard().setBlocked(true);
                listener.showPrompt((AuthDialogModel) entity, map);
            } else if (entity instanceof BubbleInfo) {
                listener.showNotice((BubbleInfo) entity, map);
            } else if (entity instanceof AntiTipInfo) {
                SdkProvider.getInstance().getAntiAddictionGuard().setBlocked(true);
                showVisitorDialog(activity, null, map, (AntiTipInfo) entity);
            } else if (entity instanceof DialogInfo) {
                SdkProvider.getInstance().getAntiAddictionGuard().setBlocked(true);
                listener.showDialog((DialogInfo) entity, map);
            } else if (entity instanceof ManualCheckInfo) {
                SdkProvider.getInstance().getAntiAddictionGuard().setBlocked(true);
                listener.showVerify((ManualCheckInfo) entity, map);
            }
        }
    }

    // 根据按钮所给的action来进行操作
    private void handleButtonAction(Activity activity, Dialog dialog, Dialog previous,
            AntiAction action, Map<String, Object> map) {
        // action.type must be non-null, because a switch on a null String throws
        // NullPointerException. Unknown types fall to default and do nothing.
        switch (action.type) {
            case "new_popups": // 生成一组弹窗
                // The next entity is shown before the current pair is dismissed. The current
                // dialog becomes the new one's back target, so a later "pop_back" can show it
                // again.
                dispatchNextAction(activity, dialog, map, action.nextPopup);
                dismissDialogs(dialog, previous);
                break;

            case "kill_process": // killThisApp
                // The guard is destroyed before the process exits.
                SdkProvider.getInstance().getAntiAddictionGuard().destroy();
                AppUtils.exitApp(SdkProvider.getInstance().getActivity());
                break;

            case "switch_account": // 打开账号面板
                // 两个弹窗全部消失，重新登录
                loginAndDismiss(activity, dialog, previous);
                break;

            case "exit_game": // 退出游戏
                // Reports the current user's validity before logging out. The dialogs are then
                // closed, the guard destroyed and a close broadcast sent.
                final UserModel user = SdkProvider.getInstance().getUser();
                UserEventReporter.notifyInitFinished(user.isValid(), user.toUser());
                OperateCenter.getInstance().logout();
                dismissDialogs(dialog, previous);
                SdkProvider.getInstance().getAntiAddictionGuard().destroy();
                DialogHelper.sendCloseBroadcast(activity);
                break;

            case "go_to_gamebox":// 游戏盒
                new GameBoxLauncher()
                        .forForumsDetails()
                        .showOn(SdkProvider.getInstance().getActivity());
                break;

            case "exit_popup": // 关闭弹窗
                // A progress dialog covers the heartbeat and is dismissed first in every outcome.
                final ProgressDialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);
                SdkProvider.getInstance().getAntiAddictionGuard()
                        .sendHeartbeat(SdkProvider.getInstance().getUser(), true, false, new Callback<AccountResult>() {
                            @Override
                            public void onResult(AlResult<AccountResult> result) {
                                progress.dismiss();
                                // When a relogin is needed, only a toast appears and both dialogs
                                // stay open. Otherwise the map goes to the listener, the dialogs
                                // close, and login is finished only when the account is valid.
                                if (RealNameHelper.needsRelogin(result)) {
                                    ActivityUtils.showToast(result.message());
                                } else {
                                    listener.onData(map);
                                    dismissDialogs(dialog, previous);
                                    if (RealNameHelper.isAccountValid(result)) {
                                        RealNameHelper.finishLogin();
                                    }
                                }
                            }
                        });
                break;

            case "pop_back": // 返回
                // Gives one step of back navigation: the current dialog closes and the dialog that
                // chained to it is shown again.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (previous != null) {
                    previous.show();
                }
                break;

            case "wssfxx":
                AntiDialogHelper.showLabelIndexDialog(activity);
                break;

            default:
                break;
        }
    }

    /**
     * Either argument may be null and is then skipped.
     */
    private void dismissDialogs(Dialog dialog1, Dialog dialog2) {
        if (dialog1 != null) {
            dialog1.dismiss();
        }
        if (dialog2 != null) {
            dialog2.dismiss();
        }
    }

    private void loginAndDismiss(final Activity activity, final Dialog dialog1,
            final Dialog dialog2) {
        // The dialogs are dismissed only when the relogin succeeds. On failure they stay open so
        // the player can choose again.
        AccountActions.reloginAfterAgreement(activity, 23, new Callback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    dismissDialogs(dialog1, dialog2);
                }
            }
        });
    }

    // 生成一组弹窗action
    private void dispatchNextAction(Activity activity, Dialog previous, Map<String, Object> map,
            String p) {
        // Mirrors dispatchAction, except that it never sets the guard as blocked. It shows
        // entities directly and passes previous on as the back target where the target supports
        // one.
        if (map != null && map.containsKey(p)) {
            Object entity = map.get(p);
            if (entity instanceof AuthDialogModel) {
                showAuthDialog((AuthDialogModel) entity, map, previous);
            } else if (entity instanceof BubbleInfo) {
                showBubble((BubbleInfo) entity, map);
            } else if (entity instanceof AntiTipInfo) {
                showVisitorDialog(activity, previous, map, (AntiTipInfo) entity);
            } else if (entity instanceof DialogInfo) {
                showDialog((DialogInfo) entity, map);
            } else if (entity instanceof ManualCheckInfo) {
                showAlertDialog((ManualCheckInfo) entity, map, previous);
            }
        }
    }

    /**
     * This dialog is not stored in the dialog field, so neither prepareDialog nor dismissAll
     * dismisses it. Only its own button actions close it.
     */
    private void showVisitorDialog(final Activity activity, final Dialog previous,
            final Map<String, Object> map, final AntiTipInfo data) {
        final AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .setLayout(R.layout.m4399_ope_aga_visitor_dialog)
                .setWidthRes(R.dimen.m4399_ope_dialog_width_big)
                .setPositiveButton(data.getPositiveText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives the AntiTipDialog itself, which handleButtonAction
                        // may dismiss.
                        AntiTipDialog sdkDialog = ((AntiTipDialog) dialog);
                        handleButtonAction(activity, sdkDialog, previous, data.getPositiveAction(), map);
                    }
                })
                .setNegativeButton(data.getNegativeText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AntiTipDialog sdkDialog = ((AntiTipDialog) dialog);
                        handleButtonAction(activity, sdkDialog, previous, data.getNegativeAction(), map);
                    }
                });

        new AntiTipDialog(activity, data, params)
                .setTouchListener(touchListener).show();
    }

    /**
     * A dead activity or a null content is logged and ignored.
     */
    void openActionPage(Activity activity, DialogContent a) {
        if (!AppChecker.isActivityAlive(activity)) {
            Logger.logErrorIfVisible("WARNING:  error for activity is null");
            return;
        } else if (null == a) {
            Logger.logErrorIfVisible("WARNING:  error for entity is null");
            return;
        }

        // Prefer the game box when it can resolve the router action.
        if (AppChecker.isActionResolvableInPackage("com.m4399.gamecenter.action.ROUTER",
                "com.m4399.gamecenter") && a.toolId != 0) {
            // Taken only when the router action resolves and toolId is non-zero. The tool is
            // launched with the "extra_main_anti" tag.
            new GameBoxLauncher()
                    .forTool(a.toolId, a.toolParams, "extra_main_anti")
                    .launch(activity);
        } else {
            // In every other case the content's URL opens in a full-screen BBSFragment hosted by
            // OperateActivity with orientation 1.
            HtmlFullScreenFragment54.builder().fragment(BBSFragment.class)
                    .title(a.title)
                    .orientation(1)
                    .url(a.url)
                    .start(activity, OperateActivity.class);
        }
    }
}
