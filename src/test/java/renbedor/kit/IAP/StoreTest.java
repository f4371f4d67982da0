/*
 * Tests the IAP store against the catalogue the server serves. It covers how goods and currencies
 * load into LiIAPmanager's lists and deal maps, and how give, use and buy actions change balances
 * and inventories locally, in the SQLite database and on the server. It also covers how the SDK
 * reacts to database rows altered outside it, to actions taken offline and to logout. Local
 * results are asserted at once, while server figures go through waitFor or drainRequests because
 * actions reach the server asynchronously. Each test starts with initializeStore and reads goods
 * through good, which searches the static goods list.
 */
package renbedor.kit.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import renbedor.SdkTestBase;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;

public class StoreTest extends SdkTestBase {

    private final List<String> heard = new CopyOnWriteArrayList<String>();

    /**
     * Records "ACTION amount" on success and "ACTION failed TYPE" on failure for currency actions.
     */
    private final LiCallbackVirtualCurrencyRequest currencyCallback = new LiCallbackVirtualCurrencyRequest() {
        @Override
        public void postActionFinisedSuccessfully(IAP.LiIapAction action, int coins, IAP.LiCurrency currency) {
            heard.add(action + " " + coins);
        }

        @Override
        public void postActionFailed(IAP.LiIapAction action, int coins, IAP.LiCurrency currency, LiErrorHandler error) {
            heard.add(action + " failed " + error.getErrorType());
        }
    };

    /**
     * The same record for goods, using the good's ID.
     */
    private final LiCallbackVirtualGoodRequest goodCallback = new LiCallbackVirtualGoodRequest() {
        @Override
        public void postActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood good) {
            heard.add(action + " " + good.VirtualGoodID);
        }

        @Override
        public void postActionFailed(IAP.LiIapAction action, VirtualGood good, LiErrorHandler error) {
            heard.add(action + " failed " + error.getErrorType());
        }
    };

    static VirtualGood good(String id) {
        // Linear search by ID; returns null for an unknown ID and throws if the list is still
        // null.
        for (VirtualGood good : LiIAPmanager.virtualGoodList) {
            if (good.VirtualGoodID.equals(id)) {
                return good;
            }
        }
        return null;
    }

    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<String>();
        for (Object item : items) {
            // Any item that isn't a VirtualGood is cast to VirtualCurrency.
            ids.add(item instanceof VirtualGood ? ((VirtualGood) item).VirtualGoodID : ((VirtualCurrency) item).VirtualCurrencyID);
        }
        return ids;
    }

    private static long rows(String table, String where) {
        // A null where counts every row in the table.
        return DatabaseUtils.queryNumEntries(LiCoreDBmanager.getDatabase(), table, where);
    }

    private int serverBalance() throws Exception {
        return server.user(Renbedor.getRenbedorUserID()).getInt("UserMainCurrencyBalance");
    }

    private void setOnline(NetworkInfo network) {
        // A null network makes the device look offline to the SDK.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void theStoreLoadsIntoItsListsWithDealsApart() throws Exception {
        initializeStore();
        // Deals such as golden_sword and vc_deal are kept in the deal key maps, not in these
        // lists.
        assertEquals(List.of("vc_test", "vc_coins"), ids(IAP.getAllVirtualCurrency(IAP.LiCurrency.MainCurrency)));
        assertEquals(List.of("vc_gems"), ids(IAP.getAllVirtualCurrency(IAP.LiCurrency.SencondaryCurrency)));
        assertEquals(List.of("sword", "shield", "potion"), ids(IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL)));
        assertTrue(LiIAPmanager.virtualGoodDealsKeyMap.containsKey("golden_sword"));
        assertTrue(LiIAPmanager.virtualCurrencyDealsKeyMap.containsKey("vc_deal"));

        IAP.giveVirtualGoods(good("potion"), 1, goodCallback);
        // Giving one potion moves it from the no-inventory view to the inventory view.
        assertEquals(List.of("potion"), ids(IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.HasInventory)));
        assertEquals(List.of("sword", "shield"), ids(IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.NoInventory)));
        VirtualGoodCategory weapons = good("sword").VirtualGoodMainCategory;
        assertEquals(List.of("sword", "shield"), ids(IAP.getVirtualGoodByCategory(weapons, IAP.GetVirtualGoodKind.ALL)));
        // sword and shield share a category, but only potion is owned, so the category's owned
        // view is empty.
        assertEquals(List.of(), ids(IAP.getVirtualGoodByCategory(weapons, IAP.GetVirtualGoodKind.HasInventory)));
        try {
            IAP.getVirtualGoodByCategory(null, IAP.GetVirtualGoodKind.ALL);
            fail("a null category is refused");
        } catch (LiErrorHandler e) {
            // A null category is rejected with INPUT_VALUES_ERROR.
            assertEquals(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getErrorType());
        }
    }

    @Test
    public void aRowChangedBehindTheSdksBackIsDroppedWithTheStoredStoreAnswer() throws Exception {
        initializeStore();
        // The store's answer is cached in the Gets table under GET_STORE.
        assertEquals(1, rows("Gets", "_id = 'GET_STORE'"));
        // Lowers sword's stored price from 50 to 0 directly in the row's JSON, outside the SDK.
        LiCoreDBmanager.getDatabase().execSQL("UPDATE VirtualGood SET Data = replace(Data, '\"VirtualGoodMainCurrencyPrice\":50', "
                + "'\"VirtualGoodMainCurrencyPrice\":0') WHERE _id = 'sword'");

        // On reload the altered row is rejected: sword leaves both the list and the table, and the
        // cached GET_STORE answer is deleted as well.
        LiIAPmanager.ReloadVirtualGoodInventory();

        assertEquals(List.of("shield", "potion"), ids(IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL)));
        assertEquals(0, rows("VirtualGood", "_id = 'sword'"));
        assertEquals(0, rows("Gets", "_id = 'GET_STORE'"));
    }

    @Test
    public void actionsChangeBalancesAndInventoriesHereInTheDatabaseAndOnTheServer() throws Exception {
        initializeStore();
        List<String> balances = new CopyOnWriteArrayList<String>();
        // The listener fires once for each currency balance change, so the list traces the
        // balances in order.
        LiIAPmanager.setLiCallbackIAPBalanceChanged((currency, balance) -> balances.add(currency + " " + balance));

        // Main currency: 100, minus 30 is 70, minus sword's price of 50 is 20. Secondary currency:
        // 3, minus two shields at 1 each is 1.
        assertTrue(IAP.giveVirtualCurrency(100, IAP.LiCurrency.MainCurrency, currencyCallback));
        assertTrue(IAP.useVirtualCurrency(30, IAP.LiCurrency.MainCurrency, currencyCallback));
        assertTrue(IAP.buyVirtualGoods(good("sword"), 1, IAP.LiCurrency.MainCurrency, goodCallback));
        assertTrue(IAP.giveVirtualCurrency(3, IAP.LiCurrency.SencondaryCurrency, currencyCallback));
        assertTrue(IAP.buyVirtualGoods(good("shield"), 2, IAP.LiCurrency.SencondaryCurrency, goodCallback));
        // Giving and using goods fires no balance event; potion ends at 2 − 1 = 1, a figure also
        // written into its VirtualGood row's JSON.
        assertTrue(IAP.giveVirtualGoods(good("potion"), 2, goodCallback));
        assertTrue(IAP.useVirtualGoods(good("potion"), 1, goodCallback));

        assertEquals(List.of("GIVE_VIRTUAL_CURRENCY 100", "USE_VIRTUAL_CURRENCY 30", "BUY_VIRTUAL_GOOD sword", "GIVE_VIRTUAL_CURRENCY 3",
                "BUY_VIRTUAL_GOOD shield", "GIVE_VIRTUAL_GOOD potion", "USE_VIRTUAL_GOOD potion"), heard);
        assertEquals(List.of("MainCurrency 100", "MainCurrency 70", "MainCurrency 20", "SencondaryCurrency 3", "SencondaryCurrency 1"), balances);
        assertEquals(20, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
        assertEquals(1, good("sword").VirtualGoodUserInventory);
        assertEquals(2, good("shield").VirtualGoodUserInventory);
        assertEquals(1, good("potion").VirtualGoodUserInventory);
        assertEquals(1, rows("VirtualGood", "_id = 'potion' AND Data LIKE '%\"VirtualGoodUserInventory\":1%'"));

        String user = Renbedor.getRenbedorUserID();
        // The server applies the same actions asynchronously, so its figures are polled until they
        // match the local ones.
        waitFor("the server's figures", () -> serverBalance() == 20 && server.inventory(user, "potion") == 1);
        assertEquals(1, server.user(user).getInt("UserSecondaryCurrencyBalance"));
        assertEquals(1, server.inventory(user, "sword"));
        assertEquals(2, server.inventory(user, "shield"));
        drainRequests();
        // Once every action is answered, the IapAction table holds none.
        assertEquals(0, rows("IapAction", null));

        ShadowLog.clear();
        // Spending the remaining 20 brings the balance to zero, which logs the BALANCE_ZERO
        // promotion.
        assertTrue(IAP.useVirtualCurrency(20, IAP.LiCurrency.MainCurrency, currencyCallback));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Promotion for BALANCE_ZERO")));
    }

    @Test
    public void actionsBeyondTheBalanceOrInventoryFailAndChangeNothing() throws Exception {
        initializeStore();
        IAP.giveVirtualCurrency(10, IAP.LiCurrency.MainCurrency, null);
        heard.clear();

        // With 10 coins, 11 is more than the balance, sword costs 50 and no potion is owned, so
        // each call returns false, reports INPUT_VALUES_ERROR and changes nothing here or on the
        // server.
        assertFalse(IAP.useVirtualCurrency(11, IAP.LiCurrency.MainCurrency, currencyCallback));
        assertFalse(IAP.buyVirtualGoods(good("sword"), 1, IAP.LiCurrency.MainCurrency, goodCallback));
        assertFalse(IAP.useVirtualGoods(good("potion"), 1, goodCallback));

        assertEquals(List.of("USE_VIRTUAL_CURRENCY failed INPUT_VALUES_ERROR", "BUY_VIRTUAL_GOOD failed INPUT_VALUES_ERROR",
                "USE_VIRTUAL_GOOD failed INPUT_VALUES_ERROR"), heard);
        assertEquals(10, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
        assertEquals(0, good("sword").VirtualGoodUserInventory);
        drainRequests();
        assertEquals(10, serverBalance());
    }

    @Test
    public void actionsTakenOfflineAreSentWhenTheConnectionComesBack() throws Exception {
        initializeStore();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // While offline, both gifts are kept as IapAction rows and the server balance stays 0.
        setOnline(null);
        IAP.giveVirtualCurrency(50, IAP.LiCurrency.MainCurrency, null);
        IAP.giveVirtualCurrency(7, IAP.LiCurrency.MainCurrency, null);
        drainRequests();
        assertEquals(2, rows("IapAction", null));
        assertEquals(0, serverBalance());
        // Raises the kept credit of 7 to 700 in the row's JSON, outside the SDK.
        LiCoreDBmanager.getDatabase().execSQL("UPDATE IapAction SET Data = replace(Data, '\"IapActionCredit\":7', '\"IapActionCredit\":700')");

        setOnline(network);
        // Back online, the next action also sends the actions kept earlier.
        IAP.giveVirtualCurrency(10, IAP.LiCurrency.MainCurrency, null);

        // The server reaches 50 + 10 = 60, so the altered row is sent neither as 7 nor as 700, and
        // every kept row is then removed.
        waitFor("the kept actions", () -> serverBalance() == 60);
        drainRequests();
        assertEquals(60, serverBalance());
        assertEquals(0, rows("IapAction", null));

        Renbedor.registerActionObserver((action, message) -> heard.add(action + " " + message));
        // Locally the balance is 50 + 7 + 10 = 67, so spending 65 succeeds here; the server holds
        // 60 and refuses, the action observer hears of the conflict, and the local balance is set
        // back to 60.
        assertTrue(IAP.useVirtualCurrency(65, IAP.LiCurrency.MainCurrency, null));
        waitFor("the conflict", () -> !heard.isEmpty());
        assertTrue(heard.get(0).startsWith("DO_IAP_ACTION not enough for "));
        assertEquals(60, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
    }

    @Test
    public void aReturningDeviceLoadsItsInventoryFromTheServer() throws Exception {
        initializeStore();
        IAP.giveVirtualGoods(good("sword"), 2, null);
        String user = Renbedor.getRenbedorUserID();
        waitFor("the server's inventory", () -> server.inventory(user, "sword") == 2);
        Renbedor.onDestroy();
        LiIAPmanager.dispose();
        // Tearing down the SDK and nulling the goods list forces the next init to rebuild it.
        LiIAPmanager.virtualGoodList = null;
        events.clear();
        // Counting GET_INVENTORY first lets the wait require a fetch made by this init.
        int loads = server.requests("GET_INVENTORY");

        initializeStore();

        waitFor("the inventory", () -> server.requests("GET_INVENTORY") > loads && good("sword").VirtualGoodUserInventory == 2);
    }

    @Test
    public void logoutResetsEveryGoodsInventory() throws Exception {
        initializeStore();
        IAP.giveVirtualGoods(good("sword"), 2, null);
        IAP.giveVirtualGoods(good("potion"), 1, null);
        LiObjRequest logout = new LiObjRequest();
        logout.setClassName("User");
        logout.setAction(LiRequestConst.RequestAction.LOGOUT_USER);
        // The LOGOUT_USER request runs synchronously, so inventories are already reset when
        // checked below.
        logout.startSync();

        assertEquals(List.of(), ids(IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.HasInventory)));
        // After a reload that follows logout, every good still has no inventory.
        LiIAPmanager.ReloadVirtualGoodInventory();
        assertEquals(List.of("sword", "shield", "potion"), ids(IAP.getAllVirtualGoods(IAP.GetVirtualGoodKind.NoInventory)));
    }
}
