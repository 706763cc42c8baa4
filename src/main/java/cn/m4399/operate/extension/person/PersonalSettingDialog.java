/*
 * Settings screen of the user center, built from a server SettingsResponse held in the settings
 * field. initEvents() sets up the nav bar and then one row per setting. Most rows take their
 * label, status and action from a SettingItem and hide when the response marks that item missing.
 * On click such a row opens a web flow or shows a toast; other actions do nothing. When the
 * ID-card or phone flow finishes, it fetches fresh settings and rebinds only its own row. Phone
 * binding and account cancellation first check the OAuth model and fall back to onAuthFailed.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.StatsTracker;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavBar;
import cn.m4399.operate.support.app.ProgressDialog;

public class PersonalSettingDialog extends BaseUserCenterDialog {
    /**
     * Replaced when the ID-card or phone flow completes and fresh settings arrive. Each row reads
     * its item from here whenever it is set up.
     */
    private PersonalSettings.SettingsResponse settings;

    public PersonalSettingDialog(@NonNull Activity activity, PersonalSettings.SettingsResponse settings) {
        super(activity, new AbsDialog.DialogParams().setLayout(R.layout.m4399_ope_uc_setting_dialog));

        setOwnerActivity(activity);
        this.settings = settings;
    }

    private void setupIdCardItem() {
        ViewGroup root = (ViewGroup) findViewById(R.id.m4399_ope_id_ll_id_card);
        final PersonalSettings.SettingItem item = settings.idCard;
        bindItem(root, item);

        // The row is hidden when the response flags the ID card as missing, but the click listener
        // is still installed.
        root.setVisibility(settings.idCardMissing ? View.GONE : View.VISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.record(25);

                // Only the "url" and "toast" actions react. A "disable" item is already disabled
                // by bindItem, so it gets no clicks, and any other value does nothing.
                if ("url".equals(item.action)) {
                    // Orientation defaults to the SDK config and can be overridden by a marker
                    // parameter in the URL, which is stripped before loading. Example:
                    // "...?a=1&bindIdCardFragmentOrientation=portrait" loads "...?a=1" with
                    // orientation 1, and the landscape marker gives 0. The marker is only
                    // recognised when it is preceded by "&".
                    int orientation = OperateCenter.getInstance().getConfig().getOrientation();
                    String url = item.url;
                    if (url.contains("&bindIdCardFragmentOrientation=landscape")) {
                        url = url.replace("&bindIdCardFragmentOrientation=landscape", "");
                        orientation = 0;
                    } else if (url.contains("&bindIdCardFragmentOrientation=portrait")) {
                        url = url.replace("&bindIdCardFragmentOrientation=portrait", "");
                        orientation = 1;
                    }
                    // Not fullscreen, so the fragment uses the translucent theme. The callback
                    // fires once the fragment's user refresh succeeds. Settings are then
                    // refetched, and only this row is rebound with a new listener, because
                    // setupIdCardItem() reads the settings field again.
                    BindIdCardFragment.show(getOwnerActivity(), false, orientation, item.urlTitle,
                            url, new Callback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> r) {
                                    PersonalSettings.requestSettings(getOwnerActivity(),
                                            new Callback<PersonalSettings.SettingsResponse>() {
                                                @Override
                                                public void onResult(
                                                        AlResult<PersonalSettings.SettingsResponse> r) {
                                                    // A null result, as on a failed request, leaves the
                                                    // old settings and the row unchanged.
                                                    if (r.data() != null) {
                                                        settings = r.data();
                                                        setupIdCardItem();
                                                    }
                                                }
                                            });
                                }
                            });
                } else if ("toast".equals(item.action)) {
                    ActivityUtils.showToast(item.toast);
                }
            }
        });
    }

    private void setupBindPhoneItem() {
        ViewGroup root = (ViewGroup) findViewById(R.id.m4399_ope_id_ll_bind_phone);
        final PersonalSettings.SettingItem item = settings.phone;
        bindItem(root, item);

        root.setVisibility(settings.phoneMissing ? View.GONE : View.VISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.record(22);

                if ("url".equals(item.action)) {
                    // The progress dialog is dismissed as soon as the OAuth result arrives,
                    // whatever the outcome.
                    final ProgressDialog progressDialog = new ProgressDialog(getOwnerActivity(),
                            R.string.m4399_ope_loading);
                    OauthLoader.fetchOauthModel(new Callback<OauthModel>() {
                        @Override
                        public void onResult(AlResult<OauthModel> result) {
                            progressDialog.dismiss();
                            OauthModel oauthModel = result.data();
                            // Same gate as BindIdCardFragment.show(): a non-null model that is
                            // either valid or needs verification opens the bind dialog. Anything
                            // else goes to onAuthFailed.
                            if ((oauthModel != null && oauthModel.userValid())
                                    || (oauthModel != null && oauthModel.needVerify())) {
                                // BindPhoneDialog calls this only when its page reported bind
                                // result 2 before dismissing. The settings are then refetched, and
                                // the phone row is rebound.
                                new BindPhoneDialog(getOwnerActivity(), item.url,
                                        new Callback<Void>() {
                                            @Override
                                            public void onResult(AlResult<Void> r) {
                                                PersonalSettings
                                                        .requestSettings(
                                                                getOwnerActivity(),
                                                                new Callback<PersonalSettings.SettingsResponse>() {
                                                                    @Override
                                                                    public void onResult(
                                                                            AlResult<PersonalSettings.SettingsResponse> r) {
                                                                        if (r.data() != null) {
                                                                            settings = r.data();
                                                                            setupBindPhoneItem();
                                                                        }
                                                                    }
                                                                });
                                            }
                                        }).show();
                            } else {
                                AccountActions.onAuthFailed(SdkProvider.getInstance()
                                                .getActivity(),
                                        result.code(), result.message());
                            }
                        }
                    });
                } else if ("toast".equals(item.action)) {
                    ActivityUtils.showToast(item.toast);
                }
            }
        });
    }

    private void setupCancelAccountItem() {
        ViewGroup root = (ViewGroup) findViewById(R.id.m4399_ope_id_ll_cancel_account);
        final PersonalSettings.SettingItem item = settings.cancel;
        bindItem(root, item);

        root.setVisibility(settings.cancelMissing ? View.GONE : View.VISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.record(63);

                // Unlike the phone row, the OAuth check runs before the action is examined and
                // without a progress dialog. Even a toast action therefore shows only after the
                // check passes.
                OauthLoader.fetchOauthModel(new Callback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        OauthModel oauthModel = result.data();
                        if ((oauthModel != null && oauthModel.userValid())
                                || (oauthModel != null && oauthModel.needVerify())) {
                            if ("url".equals(item.action)) {
                                new CancelAccountHtmlDialog(getOwnerActivity(), item.url).show();
                            } else if ("toast".equals(item.action)) {
                                ActivityUtils.showToast(item.toast);
                            }
                        } else {
                            AccountActions.onAuthFailed(SdkProvider.getInstance()
                                            .getActivity(),
                                    result.code(), result.message());
                        }
                    }
                });
            }
        });
    }

    private void setupChangePasswordItem() {
        // This row has a fixed title from resources and no SettingItem, so the response never
        // hides or disables it.
        bindItemTitle(R.id.m4399_ope_id_ll_center_pwd, R.string.m4399_ope_uc_action_change_pwd);
        setClickListener(R.id.m4399_ope_id_ll_center_pwd, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.record(23);

                ChangePasswordDialog.open(getOwnerActivity());
            }
        });
    }


    private void setupLogoutItem() {
        setClickListener(R.id.m4399_ope_id_btn_logout_account, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.record(24);

                // Here the negative button performs the logout and the positive button only
                // cancels. closeSelf() broadcasts close to every user-center dialog before
                // setProtocolAgreed(true) is called.
                new ConfirmDialog(getOwnerActivity(),
                        new AbsDialog.DialogParams()
                                .setNegativeButton(R.string.m4399_ope_uc_action_logout, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismiss the confirmation dialog.
                                        dialog.dismiss();

                                        // Then close user center.
                                        closeSelf();
                                        AccountActions.setProtocolAgreed(true);
                                    }
                                })
                                .setMessage(R.string.m4399_ope_uc_logout_warning_msg)
                                .setPositiveButton(R.string.m4399_action_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                ).show();
            }
        });
    }

    private void setupProtocolItem() {
        ViewGroup root = (ViewGroup) findViewById(R.id.m4399_ope_id_ll_protocol);
        final PersonalSettings.SettingItem item = settings.protocol;
        bindItem(root, item);

        root.setVisibility(settings.protocolMissing ? View.GONE : View.VISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.record(40);

                if ("url".equals(item.action)) {
                    // A "url" action opens the page in a UserCenterHtmlDialog titled with the
                    // item's urlTitle.
                    new UserCenterHtmlDialog(getOwnerActivity(), item.urlTitle, item.url).show();
                } else if ("toast".equals(item.action)) {
                    ActivityUtils.showToast(item.toast);
                }
            }
        });
    }

    private void setupPrivacyItem() {
        ViewGroup root = (ViewGroup) findViewById(R.id.m4399_ope_id_ll_privacy);
        // The privacy row is backed by protocol2 and its own missing flag, and otherwise behaves
        // like the protocol row.
        final PersonalSettings.SettingItem item = settings.protocol2;
        bindItem(root, item);

        root.setVisibility(settings.protocol2Missing ? View.GONE : View.VISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.record(64);

                if ("url".equals(item.action)) {
                    new UserCenterHtmlDialog(getOwnerActivity(), item.urlTitle, item.url).show();
                } else if ("toast".equals(item.action)) {
                    ActivityUtils.showToast(item.toast);
                }
            }
        });
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {
        // The base setup wires the root-layout tap and applies padding before the nav bar and rows
        // are set up.
        super.initEvents();

        new NavBar(findViewById(R.id.m4399_ope_id_ll_container))
                .setTitle(ResourceUtils.getStringById(R.string.m4399_ope_uc_title))
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back dismisses only this dialog, while the extra tool sends the close
                        // broadcast to every user-center dialog.
                        dismiss();
                    }
                })
                .addTool(R.layout.m4399_ope_extension_nav_tools_single_text,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeSelf();
                            }
                        }
                );

        // Each setup call binds one row and installs its click listener. They all read the
        // settings field, so it must be non-null before initEvents() runs.
        setupBindPhoneItem();

        setupChangePasswordItem();

        setupIdCardItem();

        setupProtocolItem();

        setupPrivacyItem();

        setupLogoutItem();

        setupCancelAccountItem();

        ((TextView) findViewById(R.id.m4399_ope_id_tv_version)).setText(ResourceUtils.formatStringById(
                R.string.m4399_ope_vip_info_version, new Object[]{SdkProvider.getVersion()}));
    }

    /**
     * Sets only the title. The prompt, the arrow and the enabled state are left untouched.
     */
    private ViewGroup bindItemTitle(int id, int title) {
        ViewGroup root = (ViewGroup) findViewById(id);
        TextView titleView = (TextView) root.findViewById(R.id.m4399_ope_id_user_center_setting);
        titleView.setText(title);

        return root;
    }

    private void bindItem(ViewGroup root, PersonalSettings.SettingItem item) {
        TextView titleView = (TextView) root.findViewById(R.id.m4399_ope_id_user_center_setting);
        titleView.setText(item.label);

        TextView promptView = (TextView) root.findViewById(R.id.m4399_ope_id_user_setting_prompt);
        // The prompt is shown only when statusLabel is non-empty. Its text is parsed as HTML, so
        // tags in it style the text.
        if (!TextUtils.isEmpty(item.statusLabel)) {
            promptView.setVisibility(View.VISIBLE);
            promptView.setText(Html.fromHtml(item.statusLabel));
        }

        // Only the action "disable" makes the row unclickable and hides its arrow. Any other
        // action, including unknown ones, keeps the row enabled.
        final boolean clickable = !"disable".equals(item.action);
        root.findViewById(R.id.m4399_ope_id_user_arrow).setVisibility(clickable ? View.VISIBLE : View.GONE);
        root.setEnabled(clickable);
    }
}
