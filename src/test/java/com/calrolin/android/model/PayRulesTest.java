/*
 * Unit tests of the pay model rules. They cover which payment methods show for an order's gross
 * and how a sub channel's methods turn a package into rows. They also cover how a check reply
 * parses to an Order and which orders can't be paid.
 */
package com.calrolin.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    /**
     * Only the gross varies between these orders; the currency is always CNY.
     */
    private static Order order(String gross) {
        return new Order("60", gross, "CNY", "p4", "60 Gold", "");
    }

    @Test
    public void methodShowsOnlyForItsGrossesComparedAsNumbers() throws Exception {
        PaymentMethod listed = PaymentMethod.getByJson(new JSONObject("{\"name\":\"card\",\"gross\":\"1;5;10\"}"));
        // "5.00" matches the listed 5 because grosses are compared as numbers, not strings; 2
        // isn't in 1;5;10, so the method is hidden.
        assertTrue(listed.needShow(order("5.00")));
        assertFalse(listed.needShow(order("2")));
        // A method with no gross list shows for every order, and one without a name isn't built at
        // all.
        assertTrue(PaymentMethod.getByJson(new JSONObject("{\"name\":\"any\"}")).needShow(order("2")));
        assertNull(PaymentMethod.getByJson(new JSONObject("{\"gross\":\"1\"}")));
    }

    @Test
    public void mergeDataBuildsRowsFromTheMethodsGrossesHighestFirst() throws Exception {
        Packages twd = Packages.getByJsonStr("TWD", "{\"name\":\"Gold\",\"currency\":\"TWD\",\"unit\":\"2\",\"datas\":"
                + "[{\"gross\":\"150\",\"amount\":\"300\",\"token\":\"t\"}]}");
        Channels gash = Channels.getByJson(new JSONObject("{\"name\":\"GASH\",\"img\":\"i\",\"info\":\"\",\"type\":\"sub\",\"channel\":\"gash\","
                + "\"payment_method\":{\"a\":{\"name\":\"A\",\"gross\":\"150;300\"},\"b\":{\"name\":\"B\",\"gross\":\"500\"}}}"));
        // For a sub channel the rows come from its methods' grosses, 150, 300 and 500, giving
        // three rows rather than the package's single row.
        Packages merged = Packages.mergeData(twd, gash);
        assertEquals(3, merged.getDatas().size());
        // Rows run highest gross first, and each amount is the gross times the package unit: 500 ×
        // 2 = 1000.
        assertEquals("500 1000", merged.getDatas().get(0).getGross() + " " + merged.getDatas().get(0).getAmount());
        assertEquals("150", merged.getDatas().get(2).getGross());
        Packages usd = Packages.getByJsonStr("USD", "{\"name\":\"Gold\",\"currency\":\"USD\",\"unit\":\"60\",\"datas\":"
                + "[{\"gross\":\"0.99\",\"amount\":\"60\",\"token\":\"u\"}]}");
        Channels card = Channels.getByJson(new JSONObject("{\"name\":\"Card\",\"img\":\"i\",\"info\":\"\",\"type\":\"sub\",\"channel\":\"card\","
                + "\"payment_method\":{\"c\":{\"name\":\"C\",\"gross\":\"1.05\"}}}"));
        // With unit 60, a gross of 1.05 gives 63; scaling by the 0.99 → 60 row would give about
        // 63.6, so the unit is what counts.
        assertEquals("63", Packages.mergeData(usd, card).getDatas().get(0).getAmount());
        Channels self = Channels.getByJson(new JSONObject("{\"name\":\"S\",\"img\":\"i\",\"info\":\"\",\"type\":\"self\",\"channel\":\"s\"}"));
        // A self channel leaves the package untouched: mergeData returns the very same object.
        assertSame(twd, Packages.mergeData(twd, self));
    }

    @Test
    public void checkReplyParsesToAnOrderAndAnEmptyReplyToNone() {
        Order o = Order.getByJsonStr("{\"trans_id\":\"T1\",\"order_id\":\"O1\",\"gross\":\"0.99\",\"amount\":60,\"app_id\":\"a\","
                + "\"user_id\":\"u\",\"status\":\"ORDER_PAID\",\"channel\":\"paypal\",\"currency\":\"USD\",\"created_time\":1,"
                + "\"updated_time\":2,\"custom_data\":\"c\"}");
        // The numeric amount 60 comes back as the text 60, and every other field is read as given.
        assertEquals("T1 O1 60 0.99 USD paypal c", o.getTransid() + " " + o.getOrderid() + " " + o.getAmount() + " " + o.getGross()
                + " " + o.getCurrency() + " " + o.getChannel() + " " + o.getCustomData());
        // An empty reply parses to null rather than throwing.
        assertNull(Order.getByJsonStr(""));
    }

    @Test
    public void anOrderWithoutCurrencyOrAPositiveGrossCantBePaid() {
        // Any positive gross with a currency can be paid; a zero gross or a null currency is
        // refused.
        assertFalse(order("0.01").forbidPay());
        assertTrue(order("0").forbidPay());
        assertTrue(new Order("60", "1", null, "p4", "", "").forbidPay());
    }
}
