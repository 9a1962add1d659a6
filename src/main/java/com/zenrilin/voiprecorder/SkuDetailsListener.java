/*
 * Completes a connect attempt with the answer to the SKU details query. The query must succeed and
 * its first entry must be PRO_SKU_ID. Only then is the client handed to BillingManager with the
 * details, which makes isConnected true, and the connected callback called; otherwise the manager
 * stays unconnected. In both cases connecting is cleared so that another attempt can start.
 */
package com.zenrilin.voiprecorder;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

class SkuDetailsListener implements com.android.billingclient.api.SkuDetailsResponseListener {

    final BillingConnectionListener connectionListener;

    SkuDetailsListener(BillingConnectionListener listener) {
        connectionListener = listener;
    }

    // For SkuDetailsResponseListener interface
    @Override
    public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult,
                                     List<SkuDetails> list) {
        synchronized (connectionListener.manager.connectLock) {
            connectionListener.manager.recordBillingResult(billingResult);

            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                if ( (list != null) && (list.size() > 0) &&
                        list.get(0).getSku().equals(BillingManager.PRO_SKU_ID) ) {
                    connectionListener.manager.billingClient = connectionListener.client;
                    connectionListener.manager.skuDetails = list.get(0);
                    // The callback runs while connectLock is still held.
                    if (connectionListener.connectedCallback != null)
                        connectionListener.connectedCallback.onConnected();
                } else
                    com.zenrilin.base.LogFile.writeAsync("querySkuDetailsAsync() returns empty list.", true);
            }

            // Cleared after every answer, whether or not the connection was adopted.
            connectionListener.manager.connecting = false;
        }
    }

}
