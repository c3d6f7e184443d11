/*
 * Stand-in for the payment service (billing), which this project does not have. It offers its pay
 * types and opens orders, but every order stays unpaid: only a test's own call (setPaid) marks one paid.
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingService {

    /** The pay types' codes, and their names in the same order. */
    public static final String[] TYPES = {"alipay", "wxpay"};
    public static final String[] NAMES = {"支付宝", "微信支付"};

    private static long lastOrder;
    private static final Set<String> paidOrders = new HashSet<>();

    private BillingService() {
    }

    /** Opens an order of this amount for the account's goods; returns its id and the address its pay code holds. */
    public static synchronized String[] order(String account, String goodsId, String amount, String type) {
        lastOrder = Math.max(lastOrder + 1, System.currentTimeMillis());
        String id = String.valueOf(lastOrder);
        return new String[]{id, "billing://" + type + "/pay?order=" + id + "&goods=" + goodsId + "&amount=" + amount + "&account=" + account};
    }

    /** Whether the order was paid: never, unless a test marked it. */
    public static synchronized boolean isPaid(String orderId) {
        return paidOrders.contains(orderId);
    }

    /** Test-only: marks the order paid. */
    public static synchronized void setPaid(String orderId) {
        paidOrders.add(orderId);
    }
}
