package renbedor.kit.IAP.billing.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the Play Store holds for the user.
 */
public class LiInventory {

    private final List<LiPurchase> purchases = new ArrayList<LiPurchase>();

    void addPurchase(LiPurchase purchase) {
        purchases.add(purchase);
    }

    public List<LiPurchase> getAllPurchases() {
        return new ArrayList<LiPurchase>(purchases);
    }
}
