/*
 * Delivery queue for one player, kept in its own OrderDatabase table named after the uid read at
 * construction. start posts pollTask at once and then every 30 seconds while running. poll reads
 * pending records on the calling thread, checks each one with the pay server on the SDK executor,
 * and posts the paid ones back to the main thread for deliver. append stores a new order and
 * either delivers it at once or starts a poll.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONObject;

/**
 * Delivers the goods of paid orders to a single-player game: orders whose payment is not yet
 * confirmed (status 2 or 3) are asked for at the pay server until paid, then handed to the
 * listener once and noticed in the status bar.
 */
public class OrderQueue {
    static final String PAY_URL = "https://pay.vendor.example/sdk_pay_notify.php";
    static final long POLL_INTERVAL_MS = 30 * 1000L;

    private final SingleGame.OnDeliveringGoodsListener listener;
    private final OrderDatabase database;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
            if (running) {
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    public OrderQueue(SingleGame.OnDeliveringGoodsListener listener) {
        this.listener = listener;
        // The uid is read once, so a queue serves only the user who was current at construction;
        // RechargeSession builds a new queue on each user change.
        String uid = SdkProvider.getInstance().getUser().uid;
        database = new OrderDatabase("m4399_pay_delivery", "delivery_" + uid,
                OrderHistoryDb.EXPIRY_MILLIS);
    }

    public void start() {
        running = true;
        // Removing any queued run first keeps a repeated start from running two poll loops.
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(pollTask);
    }

    public void append(PayOrder order) {
        OrderRecord record = OrderRecord.from(order);
        database.insertModel(record);
        // Status 0 is treated as already paid and is delivered without asking the server.
        if (record.status == 0) {
            deliver(record);
        } else {
            poll();
        }
    }

    private void poll() {
        final OrderRecord[] pending = database.queryPendingDeliveries();
        // With nothing pending, no background work is queued.
        if (pending.length == 0) {
            return;
        }
        Sdk.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Each record is checked in turn with a blocking request, so this loop must stay
                // off the main thread.
                for (final OrderRecord record : pending) {
                    if (isPaid(record)) {
                        // Delivery is posted back to the main looper, where the listener and the
                        // notification run.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                deliver(record);
                            }
                        });
                    }
                }
            }
        });
    }

    private boolean isPaid(OrderRecord record) {
        ApiResponse response = HttpClient.create().url(PAY_URL)
                .param("ac", "display").param("porder", record.payId).execute();
        // A non-zero response code or a missing body counts as not paid, and the record stays
        // pending for the next poll.
        JSONObject json = response.code() == 0 ? response.json() : null;
        // Both stat "success" and order_stat "1" are required.
        return json != null && "success".equals(json.optString("stat"))
                && "1".equals(json.optString("order_stat"));
    }

    /**
     * Marked delivered before the listener is told, so a poll running meanwhile cannot deliver
     * the same order again.
     */
    private synchronized void deliver(OrderRecord record) {
        // Returns early if this order already has status 0 with deliverState 1, so each order
        // reaches the listener at most once.
        for (OrderRecord delivered : database.queryByStatus(0)) {
            if (delivered.payId.equals(record.payId) && delivered.deliverState == 1) {
                return;
            }
        }
        database.updateStatus(record.payId, 0, 1);
        record.status = 0;
        record.deliverState = 1;
        listener.onDeliveringGoods(record.mark, record.money, record.commodity);
        OrderNotifier.postNotification(record);
    }
}
