/*
 * Builds a dismissable banner that shows a bubble message, with an optional inline link, for a set
 * number of seconds. The single static method inflates the layout and fills the AlignTextView with
 * HTML. It routes label clicks to the caller's callback, schedules the banner under the info key,
 * and then sets the window width and bottom offset.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.DeviceHelper;
import cn.m4399.operate.DialogContent;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BannerManager;
import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.Strings;

class AntiBubbleBuilder {
    static BannerManager buildBannerBubble(Activity activity,
            BubbleInfo info, Callback<String> labelCallback) {
        BannerManager bubbleBanner = BannerManager.create();
        // Bubble layout.
        View bubbleLayout = Sdk.inflateView(R.layout.m4399_ope_banner_anti_bubble);
        bubbleBanner.view(bubbleLayout);
        // Content: text + link.
        AlignTextView bubbleContentView =
                (AlignTextView) bubbleLayout.findViewById(R.id.m4399_ope_id_atv_content);
        // Without the content view, the banner comes back with only its view set: there is no
        // schedule, width, offset or dismissable flag.
        if (bubbleContentView == null) {
            return bubbleBanner;
        }

        bubbleContentView.setOnALabelClick(labelCallback);
        DialogContent content = info.content;
        // The link is appended only when both link and text are non-empty, and its href carries
        // the link after the customonclick prefix and a colon. Otherwise the plain info text is
        // used on its own.
        String html = Strings.areNotEmpty(content.link, content.text)
                ? info.text + "  "
                + String.format("<a href='customonclick%s' style='color:%s'>%s</a>",
                ":" + content.link, "#ffa92d", content.text)
                : info.text;
        bubbleContentView.updateLabel(
                html,
                R.color.m4399_ope_color_ffffff,
                2.5f, 13
        );
        // Multiplying by a long literal does the product in long arithmetic; for example, 5
        // seconds gives 5000 ms.
        long personBubbleShowTime = info.seconds * 1000L;
        bubbleBanner.schedule(info.key, personBubbleShowTime);
        // Banner window characteristic.
        int statusBarHeight;
        // In a landscape config, or at any non-zero rotation, the bottom offset is the navigation
        // bar height. Portrait at rotation 0 uses 0.
        if (!OperateCenter.getInstance().getConfig().isPortrait()
                || DeviceHelper.getRotation() != 0) {
            statusBarHeight = NavigationBarHelper.getNavigationBarHeight(false, activity);
        } else {
            statusBarHeight = 0;
        }
        bubbleBanner
                .width(activity.getResources().getDimensionPixelOffset(R.dimen.m4399_ope_banner_width))
                .setBottomOffset(statusBarHeight)
                .setDismissable(true);
        return bubbleBanner;
    }
}
