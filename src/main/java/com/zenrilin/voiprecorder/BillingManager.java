/*
 * Single shared manager for the Google Play subscription identified by PRO_SKU_ID. connect builds
 * a BillingClient and passes it to BillingConnectionListener and then SkuDetailsListener. Only
 * when the SKU details arrive are billingClient and skuDetails set, and isConnected needs both.
 * Purchase updates from Play reach onPurchasesUpdated, which connects first if needed, then
 * acknowledges new purchases, re-queries the purchase list and reports the result. A listener set
 * with setResultListener receives results in place of the listeners added with addListener, and
 * lastBillingResult holds the latest result recorded by these steps.
 */
package com.zenrilin.voiprecorder;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.AppContext;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements com.android.billingclient.api.PurchasesUpdatedListener {

    public static final String PRO_SKU_ID = "voiprec_pro_1m";

    /**
     * Called once the client is connected and the SKU details are known, not merely when the
     * billing service is bound.
     */
    public interface ConnectedCallback {
        void onConnected();
    }

    public interface PurchaseResultListener {
        void onResult(int responseCode, String message);
    }

    private static BillingManager instance = null;
    private List<PurchaseResultListener> listeners = new ArrayList<>();
    private PurchaseResultListener resultListener = null;

    /**
     * Stays null until SkuDetailsListener adopts the connected client; cleared again on
     * disconnect.
     */
    com.android.billingclient.api.BillingClient billingClient = null;
    boolean connecting = false;
    final Object connectLock = new Object();

    private final Object purchaseLock = new Object();

    com.android.billingclient.api.BillingResult lastBillingResult = null;
    SkuDetails skuDetails = null;
    /**
     * Purchases of PRO_SKU_ID from the last query, filled by refreshPurchases and emptied on
     * connect and on disconnect.
     */
    List<Purchase> purchases = new ArrayList<>();

    private BillingManager() { }

    /**
     * Stores the result even when it is null; only non-OK results are written to the log file, as
     * "[code] debug message".
     */
    final void recordBillingResult(com.android.billingclient.api.BillingResult billingResult) {
        lastBillingResult = billingResult;
        if (billingResult != null) {
            int rspCode = billingResult.getResponseCode();
            if (rspCode != BillingResponseCode.OK)
                com.zenrilin.base.LogFile.writeAsync("[" + rspCode + "] " + billingResult.getDebugMessage(), true);
        }
    }

    public static BillingManager getInstance() {
        if (instance == null) instance = new BillingManager();
        return instance;
    }

    /**
     * Only a purchased item that is not yet acknowledged gets acknowledged; pending or already
     * acknowledged ones are just logged. When the acknowledgement returns OK, the listeners are
     * told with that result.
     */
    private void acknowledgeIfNeeded(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (! purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
                        recordBillingResult(billingResult);
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            if (resultListener != null)
                                resultListener.onResult(billingResult.getResponseCode(),
                                        billingResult.getDebugMessage());
                            else
                                for (PurchaseResultListener lsn : listeners)
                                    lsn.onResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
                            com.zenrilin.base.LogFile.writeAsync("acknowledgePurchase() OK.", true);
                        }
                    }
                });
            }
        }
        com.zenrilin.base.LogFile.writeAsync(purchase.getOriginalJson(), true);
    }

    private void dispatchPurchases(com.android.billingclient.api.BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Updates that arrive while not connected are dropped here; onPurchasesUpdated connects
        // first to avoid that.
        if (! isConnected()) return;
        recordBillingResult(billingResult);

        if ((billingResult.getResponseCode() == BillingResponseCode.OK) && (purchases != null)) {
            for (Purchase purchase : purchases) {
                // 檢查是否需要對購買記錄進行確認(Acknowledge)
                acknowledgeIfNeeded(purchase);
            }
        } else {
            billingResult.getResponseCode();
        }

        // 強制重新查詢購買記錄
        refreshPurchases(true);

        // The result listener, when set, is the only one notified; otherwise every added listener
        // is.
        PurchaseResultListener lsn = resultListener;
        if (lsn != null)
            lsn.onResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
        else
            for (PurchaseResultListener plsn : listeners)
                plsn.onResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    public void addListener(PurchaseResultListener listener) {
        // Null is ignored and an equal listener already in the list is not added twice, so each
        // listener is notified at most once per result.
        if (listener != null) {
            // 先搜尋有無相同物件
            boolean existed = false;
            for (PurchaseResultListener target : listeners)
                if (listener.equals(target)) {
                    existed = true;
                    break;
                }
            // 若不存在則加入
            if (! existed) listeners.add(listener);
        }
    }

    public void setResultListener(PurchaseResultListener listener) {
        resultListener = listener;
    }

    public void removeListener(PurchaseResultListener listener) {
        listeners.remove(listener);
    }


    // For PurchasesUpdatedListener interface
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, @Nullable List<Purchase> purchaseList) {
        // When no client is ready, the update is kept in the callback and dispatched once the
        // connection completes.
        if (! isConnected())
            connect(AppContext.getContext(), new ConnectedCallback() {
                @Override
                public void onConnected() {
                    dispatchPurchases(result, purchaseList);
                }
            });
        else
            dispatchPurchases(result, purchaseList);
    }

    public int getResponseCode() {
        // Without a recorded result this returns 0, the same value as BillingResponseCode.OK.
        return (lastBillingResult == null) ? 0 : lastBillingResult.getResponseCode();
    }

    public String getResponseMessage() {
        return (lastBillingResult == null) ? null : lastBillingResult.getDebugMessage();
    }

    public Purchase findActivePurchase() {
        Purchase activeValue = null;
        // Searching from the end returns the last matching purchase in the list. A purchase counts
        // when it is purchased and acknowledged, or pending and auto-renewing; an empty list or no
        // match gives null.
        for (int i = purchases.size() - 1; i >= 0; i--) {
            Purchase target = purchases.get(i);
            boolean acknowledged = (target.getPurchaseState() == Purchase.PurchaseState.PURCHASED) &&
                    target.isAcknowledged();
            boolean pendingAutoRenewing = (target.getPurchaseState() == Purchase.PurchaseState.PENDING) &&
                    target.isAutoRenewing();
            if (acknowledged || pendingAutoRenewing) {
                activeValue = target;
                break;
            }
        }
        return activeValue;
    }

    public PurchaseResultListener getResultListener() { return resultListener; }

    public String getSkuId() { return (skuDetails == null) ? null : skuDetails.getDescription(); }

    public String getSkuTitle() {
        return (skuDetails == null) ? null : skuDetails.getPrice();
    }

    public String getSkuDescription() {
        return (skuDetails == null) ? null : skuDetails.getTitle();
    }

    // 與 Google Play 引擎建立連線，成功後執行回應事件
    public void connect(Context context, ConnectedCallback callback) {
        // The first check avoids taking the lock in the common case. The second check, under the
        // lock, stops two threads from both starting a connection. State from an earlier
        // connection is cleared before the new client starts.
        if ((billingClient != null) || connecting) return;
        synchronized (connectLock) {
            if ((billingClient != null) || connecting) return;
            connecting = true;
            lastBillingResult = null;
            skuDetails = null;
            purchases.clear();

            // The manager itself is set as the purchases listener, so purchase updates for this
            // client arrive in onPurchasesUpdated.
            com.android.billingclient.api.BillingClient client = com.android.billingclient.api.BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this).build();
            client.startConnection(new BillingConnectionListener(this, client, callback));
        }
    }

    public boolean isConnected() {
        return ( (billingClient != null) && (skuDetails != null) );
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Returns true only when connected, the Play Store is installed and Play accepted the launch;
     * the purchase outcome itself arrives later through onPurchasesUpdated.
     */
    public boolean launchPurchaseFlow(Activity activity) {
        boolean value = false;
        if ( isConnected() && BBBaseFunc.isPlayStoreInstalled() ) {
            lastBillingResult = null;
            com.android.billingclient.api.BillingFlowParams flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            com.android.billingclient.api.BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
            recordBillingResult(billingResult);
            boolean rspOk = (billingResult.getResponseCode() == BillingResponseCode.OK);
            if (rspOk) value = true;
        }
        return value;
    }

    public void refreshPurchases(boolean forceQuery) {
        synchronized (purchaseLock) {
            // Without force, the query runs only while the list is empty, so repeated calls reuse
            // the cached list; with force, the list is cleared and rebuilt.
            if (isConnected() && ((purchases.size() == 0) || forceQuery)) {
                if (forceQuery) purchases.clear();
                lastBillingResult = null;
                Purchase.PurchasesResult purchasesResult =
                        billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (purchasesResult != null) {
                    com.android.billingclient.api.BillingResult billingResult = purchasesResult.getBillingResult();
                    recordBillingResult(billingResult);
                    if ((billingResult != null) &&
                            (billingResult.getResponseCode() == BillingResponseCode.OK)) {
                        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                        if (purchaseList != null)
                            for (Purchase purchase : purchaseList) {
                                // Only purchases whose first SKU is PRO_SKU_ID are kept.
                                if (purchase.getSkus().get(0).equals(PRO_SKU_ID))
                                    purchases.add(purchase);
                            }
                    }
                }
            }
        }
    }

}
