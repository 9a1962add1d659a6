/*
 * Receives the Play Billing connection events for one connect attempt started by BillingManager. A
 * failed setup clears the manager's connecting flag so that connect can be tried again. A
 * successful setup queries the subscription details for PRO_SKU_ID and hands over to
 * SkuDetailsListener, which finishes the attempt. All manager state is changed under the manager's
 * connectLock.
 */
package com.zenrilin.voiprecorder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

class BillingConnectionListener implements com.android.billingclient.api.BillingClientStateListener {

    final BillingManager manager;
    /**
     * The client being connected; the manager only adopts it once its SKU details arrive.
     */
    final com.android.billingclient.api.BillingClient client;
    final BillingManager.ConnectedCallback connectedCallback;

    BillingConnectionListener(BillingManager billingManager, com.android.billingclient.api.BillingClient billingClient,
                              BillingManager.ConnectedCallback callback) {
        manager = billingManager;
        client = billingClient;
        connectedCallback = callback;
    }

    // For BillingClientStateListener interface
    @Override
    public void onBillingServiceDisconnected() {
        // Clears all connection state so isConnected turns false and a later connect call is no
        // longer blocked.
        synchronized (manager.connectLock) {
            manager.billingClient = null;
            manager.connecting = false;
            manager.lastBillingResult = null;
            manager.skuDetails = null;
            manager.purchases.clear();
        }
    }

    // For BillingClientStateListener interface
    @Override
    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
        synchronized (manager.connectLock) {
            manager.recordBillingResult(billingResult);

            // On success connecting stays true until SkuDetailsListener has answered, so no second
            // connection starts in the meantime.
            if (billingResult.getResponseCode() != BillingResponseCode.OK)
                manager.connecting = false;
            else {
                // 查詢 PRO_SKU_ID 項目的詳細資料
                List<String> skuList = new ArrayList<>();
                skuList.add(BillingManager.PRO_SKU_ID);
                SkuDetailsParams.Builder params =
                        SkuDetailsParams.newBuilder()
                                .setSkusList(skuList)
                                .setType(BillingClient.SkuType.SUBS);
                client.querySkuDetailsAsync(params.build(),
                    new SkuDetailsListener(this));
            }
        }
    }

}
