/*
 * Posts a system notification about an order's outcome, treating status 0 as success and any other
 * status as failure. postNotification takes the SDK's current activity, stops if it isn't alive,
 * builds the notification and posts it with ntf.number as the notification id. The number comes
 * from a static counter that grows on each build, so notifications stack instead of replacing each
 * other. Below API 26 NotificationCompat adds a ticker, large icon and default effects; from 26
 * on, a low-importance channel keyed by the package name is registered before a plain Notification
 * is built.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;

class OrderNotifier {
    /**
     * Shared by all instances for the life of the process and incremented without synchronization;
     * the first notification gets 1.
     */
    private static int notifyCount = 0;

    static void postNotification(OrderRecord order) {
        Activity activity = SdkProvider.getInstance().getActivity();

        if (!AppChecker.isActivityAlive(activity)) {
            Logger.logWtf("Notify delivering goods failed: Activity not valid");
            return;
        }

        OrderNotifier formatter = new OrderNotifier();
        Notification ntf = formatter.buildNotification(activity, order);
        if (ntf == null) {
            return;
        }

        // Any exception from getSystemService or notify is caught and printed, so a failed post
        // never reaches the caller.
        try {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(ntf.number, ntf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ticker is formatted with the current user's name, so getUser() must be non-null here.
     */
    private String getTickerText(boolean success) {
        return ResourceUtils.formatStringById(success ? R.string.m4399_pay_ntf_ticker_text_success :
                R.string.m4399_pay_ntf_ticker_text_failed, SdkProvider.getInstance()
                .getUser().name);
    }

    Notification buildNotification(Context context, OrderRecord order) {
        boolean success = order.status == 0;

        Notification ntf;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ntf = new NotificationCompat
                    .Builder(context, context.getPackageName())
                    .setTicker(getTickerText(success))
                    .setSmallIcon(R.drawable.m4399_pay_small_ftnn_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context
                            .getResources(), getLargeIconResId(context)))
                    .setContentTitle(getContentTitle(success))
                    .setContentText(getContentText(order.commodity, success))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(++notifyCount)
                    .build();
        } else {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String id = context.getPackageName();
            // The ticker text also serves as the channel name. The channel id stays the package
            // name, so repeated builds register the same channel again.
            NotificationChannel channel = new NotificationChannel(id, getTickerText(success),
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);

            ntf = new Notification
                    .Builder(context, id)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(R.drawable.m4399_pay_small_ftnn_logo)
                    .setContentTitle(getContentTitle(success))
                    .setContentText(getContentText(order.commodity, success))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(++notifyCount)
                    .build();
        }
        return ntf;
    }

    /**
     * Uses the host app's launcher icon and returns 0 when the package lookup fails.
     */
    private int getLargeIconResId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context
                            .getPackageName(),
                    0);
            return info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private String getContentTitle(boolean success) {
        return ResourceUtils.getStringById(success ?
                R.string.m4399_pay_ntf_content_title_success : R.string
                .m4399_pay_ntf_content_title_failed);
    }

    /**
     * The commodity must be non-null. Each "+" becomes the localized "and" word, so "A+B" reads as
     * "A", the and-word, then "B", before it goes into the success or failure template.
     */
    private String getContentText(String commodities, boolean success) {
        String and = ResourceUtils.getStringById(R.string.m4399_pay_ntf_content_and);
        String formatted = commodities.replace("+", and);
        return ResourceUtils.formatStringById(success ? R.string.m4399_pay_ntf_content_success_text :
                R.string.m4399_pay_ntf_content_failed_text, formatted);
    }
}
