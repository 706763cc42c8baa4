/*
 * Collects the login UI attributes from a developer layout and transfers them onto a single SDK
 * builder instance. configure first has XmlAttrParser fill the attribute holders from the layout,
 * then calls the setup methods that read those holders, so parsing must come before them.
 * attachExtendView later adds an extra view to the same builder and returns it. All fields are
 * created once per CmUiBuilder, so each instance configures exactly one builder.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import cn.m4399.operate.ExtendViewBinder;
import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.PrivacyLinks;
import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

import org.json.JSONObject;

/**
 * 移动认证属性配置
 */
public class CmUiBuilder {

    /**
     * 脱敏号码属性
     */
    final InsensitivePhoneAttr insensitivePhoneAttr = new InsensitivePhoneAttr();

    /**
     * 登录按钮属性
     */
    final LoginButtonAttr loginButtonAttr = new LoginButtonAttr();

    /**
     * 登录文案属性
     */
    final LoginTextAttr loginTextAttr = new LoginTextAttr();

    /**
     * 协议选择框属性
     */
    final PrivacyCheckBoxAttr privacyCheckBoxAttr = new PrivacyCheckBoxAttr();

    /**
     * 协议链接属性
     */
    final PrivacyTextAttr privacyTextAttr = new PrivacyTextAttr();

    /**
     * WebView 标题样式
     */
    final TitleAttr titleAttr = new TitleAttr();

    /**
     * 加载动效图标
     */
    final LoadingAttr loadingAttr = new LoadingAttr();

    /**
     * Fills all the attribute holders passed to it from the layout given to configure.
     */
    private final XmlAttrParser attrIdResolver = new XmlAttrParser();
    /**
     * One builder per instance. configure and the setup methods fill it, and attachExtendView
     * returns it.
     */
    private final com.cmic.gen.sdk.view.a.b sdkBuilder;

    {
        sdkBuilder = new com.cmic.gen.sdk.view.a.b();
    }

    /**
     * 配置 UI 样式，将各属性的值赋值到 SDK 中相关的配置上。
     *
     * @param params {@link ExtraLoginBuilder} 配置信息
     */
    public void configure(final ExtraLoginBuilder params) {
        // 解析出布局中各元素的属性
        attrIdResolver.parse(params.getLayoutId(),
                insensitivePhoneAttr, loginButtonAttr, loginTextAttr, loadingAttr,
                privacyCheckBoxAttr, privacyTextAttr);

        // 基础配置
        sdkBuilder
                .e(true)
                .b(true)
                .p(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .b(0x333333, true);

        // Reads the phone holder's size and color parsed just above, plus its quarter-screen top
        // margin.
        setupInsensitivePhone(sdkBuilder);

        setupLoginButton(sdkBuilder);

        // Registers the loading dialog hooks. They read loadingAttr.imageResId when they run, not
        // now.
        setupProgressDialog(sdkBuilder);

        // setupPrivacy builds the text from the developer's PrivacyLinks and passes four name/URL
        // slots. Slots beyond the recorded links get empty strings, e.g. slots 2 and 3 when two
        // links are configured.
        setupPrivacy(sdkBuilder, params.isPrivacyChecked(), params.getPrivacyLinks());

        // Title attributes come from a separate layout resource, not from the login layout parsed
        // above.
        setupTitle(sdkBuilder, params.getTitleLayoutId());
    }

    /**
     * 自定义一键登录加载对话框
     */
    void setupProgressDialog(com.cmic.gen.sdk.view.a.b sdkBuilder) {
        // In the code shown here, a opens the dialog and b closes it. The reference is cleared
        // after dismissal, so b does nothing until a runs again.
        sdkBuilder.a(new com.cmic.gen.sdk.view.f() {
            CmProgressDialog progressDialog;

            @Override
            public void b(Context context, JSONObject param) {
                // Guards against b arriving when no dialog is open or after it has already been
                // closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    // 关闭一键登录loading
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void a(Context context, JSONObject param) {
                // 弹开一键登录loading
                progressDialog = new CmProgressDialog(context, loadingAttr.imageResId);
                // Uses the context passed in by the caller, so the dialog belongs to that
                // context's window.
                progressDialog.show();
            }
        });
    }

    /**
     * The top margin is the quarter-screen height in dp from InsensitivePhoneAttr, e.g. 200 on a
     * screen 800 dp tall.
     */
    void setupInsensitivePhone(com.cmic.gen.sdk.view.a.b sdkBuilder) {
        // 脱敏手机号文本大小、颜色及位置
        sdkBuilder.a(insensitivePhoneAttr.textSize, true)
                .l(insensitivePhoneAttr.textColor)
                .k(insensitivePhoneAttr.marginTop)
                .j(insensitivePhoneAttr.marginTop);
    }

    /**
     * Left and right margins add the button's and the label's margins, e.g. 20 + 10 = 30 for
     * layout values of 20.0dip and 10.0dip. The label's text, color and size style the button
     * caption.
     */
    void setupLoginButton(com.cmic.gen.sdk.view.a.b sdkBuilder) {
        sdkBuilder.f(loginTextAttr.textColor)
                // 登录按钮背景
                .c(loginButtonAttr.background)
                // 登录按钮文案
                .a(loginTextAttr.text, loginTextAttr.textColor, loginTextAttr.textSize, false)
                .e(loginButtonAttr.marginTop)
                .d(loginButtonAttr.marginTop)
                // 登录按钮宽高,单位：dp
                .d(-1, loginButtonAttr.height)
                // 左右边距，单位：dp
                .e(loginButtonAttr.marginLeft + loginTextAttr.marginLeft,
                        loginButtonAttr.marginRight + loginTextAttr.marginRight);
    }

    /**
     * 从布局中取出扩展视图，放到登录按钮下方并添加到 SDK 配置中。
     */
    public com.cmic.gen.sdk.view.a.b attachExtendView(Activity activity, final ExtraLoginBuilder params) {
        // Inflates a fresh copy of the login layout only to take the extend container out of it;
        // the rest of that copy is discarded.
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewGroup contentView = (ViewGroup) inflater.inflate(params.getLayoutId(), null);
        FrameLayout extendView = (FrameLayout) contentView.findViewById(R.id.ct_account_extend_view_container);
        // A layout without the container leaves the builder unchanged.
        if (extendView == null) {
            return sdkBuilder;
        }

        ViewParent rootParent = extendView.getParent();
        // A view that still has a parent cannot be added to another ViewGroup, so it is detached
        // first.
        if (rootParent instanceof ViewGroup) {
            ((ViewGroup) rootParent).removeView(extendView);
        }

        // Added only when bindButtons reports content and the params support margins; otherwise the
        // view is dropped.
        if (ExtendViewBinder.bindButtons(extendView, params.getExtraButtons())) {
            ViewGroup.LayoutParams parentParams = extendView.getLayoutParams();
            if (parentParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayout = (ViewGroup.MarginLayoutParams) parentParams;
                // Places the view below the button. For example, a button margin of 284 dp plus a
                // height of 42 dp plus 24 gives 350 before DimensUtil.dipResToPx.
                marginLayout.topMargin = DimensUtil.dipResToPx(loginButtonAttr.marginTop +
                        loginButtonAttr.height + 24);
                marginLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                extendView.setLayoutParams(marginLayout);
                sdkBuilder.a(extendView);
            }
        }
        // The same builder is returned on every path, whether or not the view was attached.
        return sdkBuilder;
    }

    /**
     * 设置协议配置
     */
    void setupPrivacy(com.cmic.gen.sdk.view.a.b sdkBuilder, boolean userCheckDefault,
                      PrivacyLinks privacyConfig) {
        // 协议选框图片
        sdkBuilder.b(privacyCheckBoxAttr.imgChecked)
                .f(privacyCheckBoxAttr.imgUnchecked)
                .a(privacyCheckBoxAttr.imgChecked, privacyCheckBoxAttr.imgUnchecked,
                        16, 16)
                // 多选框初始化状态 false 未选，true 已选
                .d(userCheckDefault);

        // 解析开发者自定义协议配置
        privacyTextAttr.applyPrivacyConfig(privacyConfig);

        // 协议内容文字
        sdkBuilder.a(privacyTextAttr.text,
                // 协议一
                privacyTextAttr.getPrivacyName(0), privacyTextAttr.getPrivacyUrl(0),
                // 协议二
                privacyTextAttr.getPrivacyName(1), privacyTextAttr.getPrivacyUrl(1),
                // 协议三
                privacyTextAttr.getPrivacyName(2), privacyTextAttr.getPrivacyUrl(2),
                // 协议四
                privacyTextAttr.getPrivacyName(3), privacyTextAttr.getPrivacyUrl(3))
                //协议文字属性
                .a(privacyTextAttr.textSize, privacyTextAttr.textColor,
                        privacyTextAttr.resolveOpColor(),
                        false,
                        false)
                .c(privacyTextAttr.textColor, privacyTextAttr.resolveApColor());

        // These remaining calls use fixed values and the localized unchecked-privacy message,
        // independent of the parsed layout.
        sdkBuilder
                .f(16, 16)
                .o(24)
                .c(0)
                // 未勾选协议时的提示
                .a(ResourceUtils.getStringById(R.string.umcsdk_privacy_unchecked_toast))
                .c(false);
    }

    /**
     * If the title XML hits an XML or IO error, the size and color keep their previous values,
     * which are 0 if never parsed.
     */
    void setupTitle(com.cmic.gen.sdk.view.a.b sdkBuilder, int titleXml) {
        // 读取并解析自定义标题
        titleAttr.parseXmlSafely(titleXml);
        // 设置标题布局及标题大小、颜色
        sdkBuilder.a(R.layout.umcsdk_title_layout, "ct_account_webview_return")
                .i(titleAttr.titleTextSize)
                .h(titleAttr.titleTextColor);
    }
}
