/*
 * STAND-IN for China Mobile MM's carrier billing, which can't be had here. init answers 100;
 * an order gets a new trade id and its billing answers, on the main thread, 401 (not billed)
 * unless a test's own call to setPaid(true) lets it through with 102 and an OrderId.
 */
package mm.purchasesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvavex.stubs.Recorder;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Purchase {
    public static final int INIT_OK = 100;
    public static final int BILLING_OK = 102;
    public static final int BILLING_FAILED = 401;
    private static final AtomicLong SEQ = new AtomicLong(7000);
    private static Purchase instance;
    private static volatile boolean paid = false;
    private String appId;

    public static synchronized Purchase getInstance() {
        if (instance == null) instance = new Purchase();
        return instance;
    }

    /** Only tests call this. */
    public static void setPaid(boolean p) {
        paid = p;
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
    }

    public void init(Context context, OnPurchaseListener listener) {
        listener.onInitFinish(appId == null ? BILLING_FAILED : INIT_OK);
    }

    public String order(Activity activity, String paycode, final OnPurchaseListener listener) {
        final String tradeId = String.valueOf(SEQ.incrementAndGet());
        // Unlike MM's SDK, nothing is charged to the carrier; the result rests only on setPaid and
        // a non-null paycode.
        final boolean billed = paid && paycode != null;
        Recorder.record("MM.order " + paycode + " " + tradeId + (billed ? " billed" : " declined"));
        new Handler(Looper.getMainLooper()).post(() -> {
            HashMap<String, String> result = new HashMap<>();
            result.put("TradeID", tradeId);
            if (billed) result.put("OrderId", "MMORDER" + tradeId);
            listener.onBillingFinish(billed ? BILLING_OK : BILLING_FAILED, result);
        });
        return tradeId;
    }

    public String getReason(int code) {
        return code == INIT_OK ? "init ok" : code == BILLING_OK ? "billed" : "failed (" + code + ")";
    }
}
