/*
 * Checks the order history store against records written straight into OrderDatabase. The test
 * writes three orders: one that is past expiry and two that share a pay id. It then reads them
 * back through OrderHistoryDb. The expected result is that only the first fresh order survives.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.support.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryDbTest {

    /**
     * Builds an order with fixed money, commodity and status, so only pay id, mark and creation
     * time differ between records.
     */
    private static OrderRecord record(String payId, String mark, long createAt) {
        OrderRecord record = new OrderRecord();
        record.payId = payId;
        record.mark = mark;
        record.money = 30;
        record.commodity = "gem";
        record.createAt = createAt;
        record.status = 2;
        return record;
    }

    @Test
    public void ordersArePrunedAfterExpiryAndStoredOncePerPayId() {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setAppId("g1"));
        long now = System.currentTimeMillis();
        // The test relies on these database and table names carrying the same "h1" and "7" that
        // OrderHistoryDb is built with below, so both sides see one store.
        OrderDatabase db = new OrderDatabase("m4399_pay_history_h1", "history_7", OrderHistoryDb.EXPIRY_MILLIS);
        // Created one minute (60000 ms) before the expiry cutoff, so it is old enough to be pruned
        // on read.
        db.insertModel(record("P1", "mark_old", now - OrderHistoryDb.EXPIRY_MILLIS - 60000));
        db.insertModel(record("P2", "mark_new", now));
        // This is the same pay id as the line above with a different mark; the assertion on
        // "mark_new" shows the first insert is the one kept.
        db.insertModel(record("P2", "mark_again", now));

        OrderHistoryDb history = new OrderHistoryDb("7", "h1");
        // The expired order is gone, and a pay id is stored once.
        OrderRecord[] found = history.records();
        assertEquals(1, found.length);
        assertEquals("mark_new", found[0].mark);
        assertEquals("gem", found[0].commodity);
    }
}
