/*
 * Checks the active subscription against a verification server and passes the outcome to native
 * code through BBJni. verifyPurchase sends the purchase JSON, its signature, and install and
 * device details with a random request id. It skips the request when a cached verification of the
 * same purchase is newer than CACHE_DURATION_SECONDS, and only one request runs at a time. A valid
 * reply's payload goes to BBJni.E0, and when BBJni.g0() then returns 1 the purchase state is
 * pushed to native code. The remaining static methods read the active purchase from BillingManager
 * and values from BBJni.
 */
package com.zenrilin.voiprecorder;

import com.android.billingclient.api.Purchase;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.WebRequest;

import java.net.URLEncoder;

public class PurchaseVerifier {

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    /**
     * Eight hours, or 28800 seconds.
     */
    public static final int CACHE_DURATION_SECONDS = 8 * 3600;

    public interface ResultCallback {
        void onResult(int result, String message);
    }

    private static final String PURCHASE_DATA_PARAM = "purchase_data";
    private static final String PURCHASE_SIGNATURE_PARAM = "purchase_signature";
    private static final String COMMUNICATE_TOKEN_PARAM = "communicate_token";

    /**
     * True from the moment a request is sent until its response has been handled; guarded by LOCK.
     */
    private static boolean requestInFlight = false;
    private static final Object LOCK = new Object();

    // 將 Google Play 購買狀態推送至 JNI 層
    private static void pushPurchaseStateToNative() {
        BillingManager billingManager = BillingManager.getInstance();
        // Nothing is pushed unless the checksum of the current active purchase (0 when there is
        // none) equals the value BBJni.h0() returns.
        if (!billingManager.isConnected())
            return;
        Purchase purchase = billingManager.findActivePurchase();
        int checksumValue = purchaseChecksum(purchase);
        if (BBJni.h0() != checksumValue) {
            return;
        }
        // proFlag is 1 for an acknowledged purchase while BBJni.d0() is false; acknowledgedFlag is
        // 1 for a pending auto-renewing purchase; pendingFlag is 1 only when there is no purchase
        // and BBJni.e0() is true.
        int proFlag = 0;
        int acknowledgedFlag = 0;
        int pendingFlag = 0;
        if (purchase == null) {
            if (BBJni.e0()) pendingFlag = 1;
        } else {
            if (!BBJni.d0() && purchase.isAcknowledged())
                proFlag = 1;
            if (purchase.isAutoRenewing() && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                acknowledgedFlag = 1;
        }
        BBJni.t(proFlag, acknowledgedFlag, pendingFlag);
    }

    // 計算購買資料的校驗碼 (Checksum)
    private static int purchaseChecksum(Purchase purchase) {
        // Folds the purchase JSON bytes into one int. Even-position bytes are XORed into k1 and
        // odd-position ones into k2, every inverted byte is XORed into k3, and all bytes are
        // summed into k4. Example for bytes 0x41 0x42: k1 = 0x41, k2 = 0x42, k3 = 0x03 and k4 =
        // 0x83, giving 0x03034241. Masking k4 with 0x7f keeps the top bit clear, so the result is
        // never negative; a null purchase gives 0.
        int checksumValue = 0;
        if (purchase != null) {
            int k1 = 0, k2 = 0, k3 = 0, k4 = 0, k5 = 0;
            byte[] b = purchase.getOriginalJson().getBytes();
            for (int i = 0; i < b.length; i++) {
                if (k5 == 0) k1 ^= b[i]; else k2 ^= b[i];
                k3 ^= ~b[i]; k4 += b[i];
                k5 = 1 - k5;
            }
            checksumValue = ((k4 & 0x7f) << 24) + ((k3 & 0xff) << 16) +
                ((k2 & 0xff) << 8) + (k1 & 0xff);
        }
        return checksumValue;
    }

    // 最後一次使用的通訊 ID
    private static int lastRequestId = 0;

    private static synchronized int nextRequestId() {
        int id;
        do {
            // Redraws until the id differs from the previous one, so two requests in a row never
            // share an id and a late reply to the older one fails the id check in the callback.
            id = BBBaseFunc.nextRandomBounded(10000);
        } while (id == lastRequestId);
        lastRequestId = id;
        return id;
    }

    /**
     * 組裝驗證購買時所需的網路請求參數
     */
    private static String buildVerifyParams(Purchase purchase, int requestId) {
        StringBuilder sb = new StringBuilder(256);
        // 加入安裝與設備相關參數
        long installTime = BBBaseFunc.getFirstInstallTime();
        // The install time and version code are plain numbers, while every text value is
        // URL-encoded as UTF-8. If an encoding fails, the parameters appended so far are returned
        // as they are.
        sb.append("install_time=" + installTime);
        sb.append("&");
        sb.append("install_time_digest=" + BBBaseFunc.hashLong(installTime));
        try {
            sb.append("&");
            sb.append("instance_id=" + URLEncoder.encode(AppHelper.getAppVersionTag(), "UTF-8"));
            sb.append("&");
            sb.append("device_model=" + URLEncoder.encode(BBBaseFunc.getDeviceName(), "UTF-8"));
            sb.append("&");
            sb.append("device_version=" + URLEncoder.encode(BBBaseFunc.getOsInfo(null), "UTF-8"));
            sb.append("&");
            sb.append("device_language=" + URLEncoder.encode(BBBaseFunc.getLocaleString(), "UTF-8"));
            sb.append("&");
            sb.append("app_vercode=" + BBBaseFunc.getVersionCode());
            sb.append("&");
            sb.append("purchase_data=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8"));
            sb.append("&");
            sb.append("purchase_signature=" + URLEncoder.encode(purchase.getSignature(), "UTF-8"));
            sb.append("&");
            sb.append("communicate_token=" + requestId);
        } catch (Exception ex) { }
        return sb.toString();
    }

    /**
     * 判斷進階版是否已啟用
     * @return 若已啟用則回傳 true，否則回傳 false
     */
    public static boolean isProActive() {
        // True only when BBJni.B0() is nonzero and BBJni.C0() is false.
        return !(BBJni.B0() == 0 || BBJni.C0());
    }

    /**
     * 有有效購買項目時回傳原生層的旗標
     * @return 若無有效購買項目則回傳 false
     */
    public static boolean hasNativeFlag() {
        Purchase purchase = BillingManager.getInstance().findActivePurchase();
        if (purchase != null)
            return BBJni.H0();
        return false;
    }

    /**
     * 判斷有效購買項目是否未設定自動續訂
     * @return 若有有效購買項目且未自動續訂則回傳 true
     */
    public static boolean isUnacknowledgedPurchase() {
        Purchase purchase = BillingManager.getInstance().findActivePurchase();
        // Without an active purchase this is false; otherwise it is true when the purchase does
        // not auto-renew.
        return (purchase != null) ? (! purchase.isAutoRenewing()) : false;
    }

    /**
     * 判斷有效購買項目是否為待處理且自動續訂
     * @return 若購買項目為待處理且自動續訂則回傳 true
     */
    public static boolean isPendingAndAcknowledged() {
        Purchase purchase = BillingManager.getInstance().findActivePurchase();
        return (purchase != null) ? (purchase.getPurchaseState()
                == Purchase.PurchaseState.PENDING && purchase.isAutoRenewing()) : false;
    }

    /**
     * 判斷是否有進行中的驗證請求
     * @return 若有驗證請求進行中則回傳 true
     */
    public static boolean isRequestInFlight() {
        synchronized (LOCK) {
            return requestInFlight;
        }
    }

    /**
     * 判斷原生層是否已就緒
     * @return 若原生層已就緒則回傳 true
     */
    public static boolean isNativeReady() {
        return BBJni.D0();
    }

    /**
     * 將購買資料的校驗碼儲存至原生層
     * @param purchase Google Play 購買資訊物件
     */
    public static void storeChecksum(Purchase purchase) {
        // A null purchase stores 0.
        int checksum = purchaseChecksum(purchase);
        BBJni.F0(checksum);
    }

    /**
     * 啟動與驗證伺服器的通訊並進行購買有效性檢查，完成後若成功將購買狀態通知給原生介面
     *
     * @param purchase Google Play 購買資訊物件
     * @param callback 回應事件
     * @param force true 表示跳過 cache 判斷強制通訊, false 表示依據 cache 判斷是否必須要通訊
     * @return 若已啟動通訊則回傳 true
     */
    public static boolean verifyPurchase(Purchase purchase, ResultCallback callback, boolean force) {
        synchronized (LOCK) {
            // The request is skipped only when it is not forced, a cached checksum exists and
            // matches this purchase, and fewer than CACHE_DURATION_SECONDS have passed. Example: a
            // last time of 1000 and a current time of 20000 give 19000 seconds, under 28800, so an
            // unchanged purchase is not sent again.
            int lastChecksum = AppSettings.getLvpChecksum();
            int lastTime = AppSettings.getLvpTime();
            int currentChecksum = purchaseChecksum(purchase);
            int nowSeconds = (int) (System.currentTimeMillis() / 1000);

            boolean skipLowerVersion = true;
            if (force || (lastChecksum == 0) || (lastChecksum != currentChecksum) ||
                    ((nowSeconds - lastTime) >= CACHE_DURATION_SECONDS))
                skipLowerVersion = false;

            // Returns false without calling the callback when the request is skipped or another
            // request is still running.
            if ((requestInFlight) || skipLowerVersion)
                return false;
            requestInFlight = true;

            final int requestId = nextRequestId();

            WebRequest.send("https://www.vendor.example/android/voip/play_iab.php",
                    false, null, buildVerifyParams(purchase, requestId),
                0, requestId, new WebRequest.Callback() {
                    @Override
                    public void onResponse(int count, int communicateId, boolean result, String message) {
                        int msgValue = 0;  // 0:success, 1:network_error, 2:server_error
                        String resultMessage = "";
                        // A failed request, a reply carrying another request id, or an empty reply
                        // counts as a network error (1).
                        if (!result || (communicateId != requestId) || (message == null) ||
                                (message.length() == 0))
                            msgValue = 1;
                        if ((msgValue == 0) && (message != null)) {
                            // 擷取 XML 標籤之間的資料
                            int pos1 = message.indexOf("<zenrilin>");
                            int pos2 = message.indexOf("</zenrilin>");
                            // The payload starts right after the 10-character "<zenrilin>" tag. It
                            // must be longer than 90 characters, otherwise it is treated as a
                            // server error (2).
                            if ((pos1 >= 0) && (pos2 > (pos1 + 100)))
                                message = message.substring(pos1 + "<zenrilin>".length(), pos2);
                            else
                                msgValue = 2;
                        }

                        if (msgValue == 0) {
                            // 將伺服器回應通知 JNI 層進行檢驗
                            BBJni.E0(message);
                            // 原生層回報成功時推送購買狀態
                            if (BBJni.g0() == 1)
                                pushPurchaseStateToNative();
                        } else if (msgValue == 2) {
                            String errMsg = AppContext.getContext().getString(R.string.msg_zenrilin_server_error)
                                + ": " + message;
                            // Only this branch stores the checksum and time. After a server error,
                            // further unforced requests for the same purchase are held off until
                            // the cache expires.
                            AppSettings.setLvpChecksum(currentChecksum);
                            AppSettings.setLvpTime(nowSeconds);
                            resultMessage = errMsg;
                        } else {
                            resultMessage = AppContext.getContext().getString(R.string.msg_zenrilin_connect_error);
                            if ((message != null) && (message.length() > 0))
                                resultMessage += " (" + message + ")";
                        }

                        // The flag is cleared before the callback runs, so the callback may start
                        // a new verification.
                        synchronized (LOCK) {
                            requestInFlight = false;
                        }

                        ResultCallback lsn = callback;
                        if (lsn != null) lsn.onResult(msgValue, resultMessage);
                    }
                }, true);

            // 已啟動驗證流程
            return true;
        }
    }

}
