/*
 * Shows the about screen: logo, app name, version, a subscription panel that depends on purchase
 * state, and a support link. onCreateView binds the views, picks a logo for the theme, registers a
 * billing result listener and schedules native initialisation 300 ms later. Each onResume
 * refreshes purchases and rebuilds the screen in refreshView, which also sets planState. planState
 * decides what the single action button does in onActionClicked. Purchase results arrive in
 * onPurchaseResult, which may start a PurchaseVerifier request and only touches views while
 * viewActive is true.
 */
package com.zenrilin.voiprecorder.ui.about;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.LogFile;
import com.zenrilin.voiprecorder.AppHelper;
import com.zenrilin.voiprecorder.AppSettings;
import com.zenrilin.voiprecorder.BBApplication;
import com.zenrilin.voiprecorder.BillingManager;
import com.zenrilin.voiprecorder.NativeInit;
import com.zenrilin.voiprecorder.NativeLibLoader;
import com.zenrilin.voiprecorder.PurchaseVerifier;
import com.zenrilin.voiprecorder.R;
import com.zenrilin.voiprecorder.base.BaseFragment;

public class AboutFragment extends BaseFragment {

    private LinearLayout baseLayout;
    private ImageView logoImage;
    private TextView appNameText;
    private TextView versionText;
    private TextView freeOrProText;
    private TextView freeLimitsText;
    private TextView proContentText;
    private TextView messageText;
    private TextView priceText;
    private Button actionButton;
    private TextView message2Text;
    private TextView websiteText;

    /**
     * Loaded once in onCreateView and reapplied on every refreshView.
     */
    private Bitmap logoBitmap;

    private BillingManager billingManager;
    /**
     * True from onCreateView until onDestroy; callbacks that can arrive after teardown check it
     * before touching views or the host activity.
     */
    private boolean viewActive = false;

    private final static int MAX_LOGO_PX = 400;
    private final static int MAX_LOGO_SIZE = 400;

    /**
     * PLAN_NONE leaves the action button hidden; PLAN_FREE launches a purchase; PLAN_RESTORE and
     * PLAN_FIX open store subscription pages.
     */
    private static final int PLAN_NONE = 0;
    private static final int PLAN_FREE = 1;
    private static final int PLAN_RESTORE = 2;
    private static final int PLAN_FIX = 3;
    /**
     * Reset at the start of each refreshView and read by onActionClicked, so a click acts on the
     * state from the most recent refresh.
     */
    private int planState = PLAN_NONE;

    /**
     * The dialog needs the activity's fragment manager, so nothing is shown once the fragment is
     * detached.
     */
    private void showMessage(String message) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;
        new AlertDialogFragment().setMessage(message).show(activity.getSupportFragmentManager(), "dlg");
    }

    /**
     * Runs on the app handler 300 ms after onCreateView, when getContext returns null if the
     * fragment has detached by then.
     */
    private void runDelayedStartup()
    {
        NativeInit.initNative(getContext());
    }

    private void onActionClicked()
    {
        // The checks stop at the first failure, each showing a dialog: network permission, then a
        // live connection, then the billing connection, and only after all three does the code act
        // on planState.
        if (!AppHelper.hasNetworkPermissions()) {
            showMessage(getString(R.string.msg_network_unavailable));
            return;
        }

        // Internet Check
        if (!BBBaseFunc.isNetworkConnected(-1)) {
            showMessage(getString(R.string.msg_network_unavailable));
            return;
        }

        // Billing Connection Check
        if (!billingManager.isConnected()) {
            showMessage(getString(R.string.msg_google_play_connect_error));
            return;
        }

        if (planState == PLAN_FREE) {
            boolean started = billingManager.launchPurchaseFlow(getActivity());
            if (!started) {
                // Error
                int result = billingManager.getResponseCode();
                String message = billingManager.getResponseMessage();
                if (result != 1) {
                    String errorMessage = getString(R.string.msg_google_play_store_error) + ": [" + result + "]" + message;
                    showMessage(errorMessage);
                }
            }
        } else if (planState == PLAN_RESTORE) {
            // Opens the store's subscription page for this product and this app's package.
            String uri = "https://play.google.com/store/account/subscriptions?sku=voiprec_pro_1m&" + "package=" + getContext().getPackageName();
            AppHelper.openUrlInChrome(getContext(), uri);
        } else if (planState == PLAN_FIX) {
            // Opens the full subscription list, where the user can sort out a pending payment.
            String uri = "https://play.google.com/store/account/subscriptions";
            AppHelper.openUrlInChrome(getContext(), uri);
        }
    }


    /**
     * Result 0 means success. In that case purchases are reloaded, the active purchase's checksum
     * is stored and a verification may be sent; any other result only shows an error while the
     * view is alive.
     */
    private void onPurchaseResult(int result, String message) {
        if (result == 0) {
            billingManager.refreshPurchases(true);

            Purchase purchase = billingManager.findActivePurchase();

            PurchaseVerifier.storeChecksum(purchase);

            // Verification is skipped when no active purchase exists, when the native layer isn't
            // ready, or when a request is already in flight, so this path never stacks a second
            // request.
            if (purchase != null && PurchaseVerifier.isNativeReady() && !PurchaseVerifier.isRequestInFlight()) {
                if (viewActive)
                    getHostActivity().showProgress();
                boolean requested = PurchaseVerifier.verifyPurchase(purchase, new PurchaseVerifier.ResultCallback() {
                    @Override
                    public void onResult(final int result, final String message) {
                        // The callback can arrive after onDestroy, when getHostActivity may return
                        // null, so it is ignored then.
                        if (viewActive) {
                            getHostActivity().hideProgress();

                            LogFile.writeAsync("[[" + result + "]] " + message, true);

                            if (result == 0) {
                                refreshView();
                            } else {
                                // For example, result 3 with message "x" shows "[3] x".
                                String errorMessage = "[" + result + "] " + message;
                                showMessage(errorMessage);
                            }
                        }
                    }
                }, true);

                // When no request was sent, no callback will come back to hide the progress shown
                // above, so it is hidden here.
                if (!requested && viewActive) {
                    getHostActivity().hideProgress();
                }
            }

            // Refreshes at once from the reloaded purchases; a successful verification refreshes
            // again later.
            if (viewActive)
                refreshView();
        } else {
            if (viewActive) {
                // Result 1 shows nothing; any other code, such as 6, shows the store error text
                // followed by ": [6]" and the message.
                if (result != 1) {
                    String errorMessage = getString(R.string.msg_google_play_store_error) + ": [" + result + "]" + message;
                    showMessage(errorMessage);
                }
            }
        }
    }

    /**
     * Rebuilds every view from the current billing and verification state. It returns early when
     * detached because the screen size comes from the activity's window manager.
     */
    private void refreshView() {
        Activity activity = getActivity();

        if (activity == null)
            return;

        String t;
        String buildNumber = BBBaseFunc.getVersionWithBuild(R.raw.buildnumber);
        try {
            // If this check throws, the version is shown without the test label.
            if (BBBaseFunc.isEdition2(R.raw.distribute)) {
                buildNumber += " " + getString(R.string.app_version_test);
            }
        } catch (Exception e) {

        }
        String versionMessage = "V" + buildNumber;

        int adjustedMaxSize;
        {
            // The logo bound is 45% of the shorter screen side, capped at MAX_LOGO_PX. On a
            // 1080x2340 screen this gives 1080*45/100 = 486, capped to 400; a 720-wide screen
            // gives 324.
            int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            int screenSize = (screenWidth < screenHeight) ? screenWidth : screenHeight;

            adjustedMaxSize = (screenSize * 45) / 100;
            if (adjustedMaxSize > MAX_LOGO_PX)
                adjustedMaxSize = MAX_LOGO_PX;
        }
        int maxWidth, maxHeight;
        {
            maxWidth = adjustedMaxSize;
            // The same constant sits above and below the line, so the height bound equals the
            // width bound and the logo fits a square of that side.
            maxHeight = (adjustedMaxSize * MAX_LOGO_SIZE) / MAX_LOGO_SIZE;
            if (maxHeight > MAX_LOGO_PX) {
                maxHeight = MAX_LOGO_PX;
            }
        }
        // ImageView applies the max width and height only when adjustViewBounds is on.
        logoImage.setAdjustViewBounds(true);
        logoImage.setMaxWidth(maxWidth);
        logoImage.setMaxHeight(maxHeight);

        logoImage.setImageBitmap(logoBitmap);

        appNameText.setText(R.string.app_name);
        versionText.setText(versionMessage);

        // Hide All/Show Only Subscription info
        planState = PLAN_NONE;

        // All subscription views start hidden, and each branch below reveals only its own views,
        // so nothing from an earlier refresh lingers.
        freeOrProText.setVisibility(View.GONE);
        freeLimitsText.setVisibility(View.GONE);
        proContentText.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        priceText.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        message2Text.setVisibility(View.GONE);

        // Without the native flag the free panel is shown. It needs a non-empty product title from
        // the store, and either PurchaseVerifier.isProActive or AppSettings.isBbrecserver2Enabled
        // together with a ready NativeLibLoader; otherwise the whole panel stays hidden.
        if (!PurchaseVerifier.hasNativeFlag()) {
            String description = billingManager.getSkuTitle();
            if (description != null && description.length() > 0) {
                boolean subscribeOK = false;

                if (PurchaseVerifier.isProActive()) {
                    subscribeOK = true;
                } else if (AppSettings.isBbrecserver2Enabled() && NativeLibLoader.isReady()) {
                    subscribeOK = true;
                }
                if (subscribeOK) {
                    // Product Info
                    int state = PLAN_FREE;

                    freeOrProText.setText(R.string.about_version_free);
                    freeLimitsText.setText(R.string.about_subscribe_msg_free_limits);
                    proContentText.setText(R.string.about_subscribe_msg_pro_content);
                    // The store's product title followed by "/" and the month string.
                    t = description + "/" + getString(R.string.about_subscribe_msg_month);
                    priceText.setText(t);

                    actionButton.setText(R.string.about_subscribe_btn_subscribe);

                    message2Text.setText(R.string.about_subscribe_msg_pro_details);

                    planState = state;
                    freeOrProText.setVisibility(View.VISIBLE);
                    freeLimitsText.setVisibility(View.VISIBLE);
                    proContentText.setVisibility(View.VISIBLE);
                    priceText.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    message2Text.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With the native flag the Pro label is always shown. The action button appears only
            // for an unacknowledged purchase (restore) or a pending, acknowledged one (fix), and
            // the two are checked in that order.
            freeOrProText.setText(R.string.about_version_pro);
            freeOrProText.setVisibility(View.VISIBLE);

            if (PurchaseVerifier.isUnacknowledgedPurchase()) {
                // Restore
                int state = PLAN_RESTORE;

                messageText.setText(R.string.about_subscribe_msg_restore);
                actionButton.setText(R.string.about_subscribe_btn_restore);

                planState = state;
                messageText.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
            } else if (PurchaseVerifier.isPendingAndAcknowledged()) {
                // Fix
                int state = PLAN_FIX;

                messageText.setText(R.string.about_subscribe_msg_fix);
                actionButton.setText(R.string.about_subscribe_btn_fix);
                messageText.setTextColor(AppHelper.getThemeColor(getContext(), R.attr.colorRed));

                planState = state;
                messageText.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
            }
        }

        // Set Action
        if (planState != PLAN_NONE) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClicked();
                }
            });
        }

        // The support link needs network permission and a live connection. LinkMovementMethod
        // makes the anchor in the HTML respond to taps.
        if (AppHelper.hasNetworkPermissions() && BBBaseFunc.isNetworkConnected(-1)) {
            t = getString(R.string.about_support) + ": <a href=\"https://www.vendor.example/android/voip_call_recorder.html\">www.vendor.example</a>";
            websiteText.setText(Html.fromHtml(t));
            websiteText.setMovementMethod(LinkMovementMethod.getInstance());
            websiteText.setLinksClickable(true);
            websiteText.setLinkTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorBrand));
            websiteText.setVisibility(View.VISIBLE);
        } else {
            websiteText.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before the views exist so billing callbacks that arrive during creation are allowed
        // to refresh them.
        viewActive = true;

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        baseLayout = view.findViewById(R.id.layoutBase);
        logoImage = view.findViewById(R.id.imageZenrilin);
        appNameText = view.findViewById(R.id.textAppName);
        versionText = view.findViewById(R.id.textVersion);
        freeOrProText = view.findViewById(R.id.textFreeOrPro);
        freeLimitsText = view.findViewById(R.id.textFreeLimits);
        proContentText = view.findViewById(R.id.textProContent);
        messageText = view.findViewById(R.id.textMessage);
        priceText = view.findViewById(R.id.textPrice);
        actionButton = view.findViewById(R.id.buttonAction);
        message2Text = view.findViewById(R.id.textMessage2);
        websiteText = view.findViewById(R.id.textWebsite);

        int imageID = R.drawable.img_zenrilin_light;
        // In dark mode the dark logo is used and the base layout gets a fixed background colour.
        if (!BBBaseFunc.isDarkMode(getContext())) {
            imageID = R.drawable.img_zenrilin_light;
        } else {
            imageID = R.drawable.img_zenrilin_dark;
            baseLayout.setBackgroundColor(Color.parseColor("#282828"));
        }
        logoBitmap = BBBaseFunc.loadBitmap(imageID);

        // Billing
        billingManager = BillingManager.getInstance();
        billingManager.setResultListener(
                new BillingManager.PurchaseResultListener() {
                    @Override
                    public void onResult(final int result, final String message) {
                        onPurchaseResult(result, message);
                    }
                }
        );

        BBApplication.initBilling();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                runDelayedStartup();
            }
        };
        // If posting throws, the exception is swallowed and native initialisation is not scheduled
        // from this screen.
        try {
            AppContext.getHandler().postDelayed(runnable, 300);
        } catch (Exception e) {

        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Cleared before viewActive so that no further purchase results are routed here during
        // teardown.
        billingManager.setResultListener(null);
        viewActive = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Set before super.onResume, which passes this fragment to the host, so the host sees mode 0 and
        // inactive.
        setMode(0);
        setActive(false);

        super.onResume();

        // Clears the RecS30s setting whenever it is set on entering this screen.
        if (AppSettings.isRecS30s()) {
            AppSettings.setRecS30s(false);
        }

        // Purchases are requested again on every resume, and the screen is rebuilt straight after.
        billingManager.refreshPurchases(true);
        refreshView();
    }

    @Override
    public void onStop() {
        // A verification started here can still be showing progress when the user leaves, and its
        // callback no longer hides it once viewActive is false.
        getHostActivity().hideProgress();
        super.onStop();
    }
}
