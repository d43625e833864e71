/*
 * Stand-in for the app store's billing service, which these machines lack and no registry
 * serves. Nothing is bought: a purchase flow always ends unpaid, and only a test's own call to
 * addPurchaseForTest can put a purchase (its data and signature) here.
 */
package stubs.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BillingStandIn {
    public static class Purchase {
        public final String data;
        public final String signature;

        Purchase(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }
    }

    private static final List<Purchase> PURCHASES = new ArrayList<>();

    public static List<Purchase> queryPurchases() {
        return new ArrayList<>(PURCHASES);
    }

    /** Ends at once, unpaid. */
    public static void launchPurchaseFlow(Activity activity, String sku, Consumer<Boolean> paid) {
        paid.accept(false);
    }

    public static void addPurchaseForTest(String data, String signature) {
        PURCHASES.add(new Purchase(data, signature));
    }
}
