/*
 * Runs the licence purchase screen: it shows the licence options with their Google Play prices,
 * starts Play Billing purchases for the business, single and single premium licences, and records
 * completed purchases locally and on the server. onCreate builds the views and the status panel,
 * then initBillingClientV5 connects the billing client, whose setup callback loads prices through
 * querySkuDetails and re-reads owned purchases. A purchase button goes through onNonConsumeClick
 * and initiatePurchase to the Play purchase sheet. The result arrives in onPurchasesUpdated, which
 * passes one-time purchases to handleOneTimePurchases to verify and consume them and then call
 * savePurchaseOnServer. Prices live in static fields and licence state lives in preferences, and
 * updateTextViews redraws both after each change.
 */
package com.zallalio.ttn.InApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zallalio.ttn.Billing.Security;
import com.zallalio.ttn.Network.DiagnosticsUpload;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.UserRepo;
import com.zallalio.ttn.UtilityFunctions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the activity and as the listener for four callbacks: PurchaseSubscription
 * results, JsonDownload results, DiagnosticsUpload results, and Play Billing purchase updates,
 * which reach onPurchasesUpdated because the billing client is built with setListener(this).
 */
public class InAppPurchaseV5 extends Activity implements PurchaseSubscription.PurchaseSubsResponse, JsonDownload.JsonDownloadResponse, DiagnosticsUpload.DiagnosticsUploadResponse, PurchasesUpdatedListener {

    /**
     * Tags passed to LogMessage: only LIVE_TAG text reaches the on-screen message panel, while
     * text sent with TAG is dropped there and appears only through the separate Log.d calls.
     */
    static final String TAG = "IN-APP";
    static final String LIVE_TAG = "LIVE";

    /**
     * Name of the SharedPreferences file used by the item flag and item count helpers below;
     * licence, trial and date state go through Prefs instead.
     */
    public static final String PREF_FILE = "MyPref";
    /**
     * These ids are copied into nonConsumableItemIDs and subcribeItemIDs when the class
     * initialises, because those list fields come later in the source; reassigning these strings
     * afterwards would not change the lists.
     */
    static String subscribeItem1ID = "s1-not-used";
    static String subscribeItem2ID = "s2-not-used";
    static String NonConsumableItem1ID = "c1-not-used";
    static String NonConsumableItem2ID = "c2-not-used";

    /**
     * Play product ids of the three licences; savePurchaseOnServer maps them to the licence codes
     * B, S and SP, and querySkuDetails matches them to fill the price fields.
     */
    public static final String SKU_BUSINESS_USER = "com.zallalio.ttn.businessuser";
    public static final String SKU_SINGLE_USER = "com.zallalio.ttn.singleuser";
    public static final String SKU_SINGLE_PREMIUM_USER = "com.zallalio.ttn.singlepremiumuser";

    public static String priceSubcribe1 = "";
    public static String priceSubcribe2 = "";

    /**
     * The three licence products, bought as one-time in-app items and consumed after each purchase
     * so that the same licence can be bought again later; handleOneTimePurchases uses the position
     * in this list to know which count and licence to update.
     */
    public static ArrayList<String> consumableItemIDs = new ArrayList<String>() {{
        add(SKU_BUSINESS_USER);
        add(SKU_SINGLE_USER);
        add(SKU_SINGLE_PREMIUM_USER);
    }};

    /**
     * Static price labels that stay empty until querySkuDetails fills them with the currency code,
     * a space and the formatted price; updateTextViews shows the bare purchase label while a price
     * is still empty. Because they are static they outlive this activity, so a reopened screen
     * shows the last known prices at once.
     */
    private static String priceConsumable1 = "";
    private static String priceConsumable2 = "";
    private static String priceBusiness = "";
    private static String priceSingle = "";
    private static String priceSinglePremium = "";

    LinearLayout layoutSubs;
    TextView txtCurrentSubs;
    TextView txtShowCode;
    /**
     * Scrolling status panel written by LogMessage, with the newest message on top.
     */
    TextView textViewMsg2;
    TextView textViewMult;
    TextView textViewRestore;
    TextView txtSpacer;
    EditText editTextCode;
    UtilityFunctions util;
    LinearLayout multiple_section;

    /**
     * Set to true only when the app was installed from Google Play; otherwise it keeps its default
     * of false, so the billing help text in onCreate in effect depends on the installer check
     * alone.
     */
    private boolean blGoogleBillingAvailable;
    /**
     * Replaced in onCreate by the installer check; it also decides which page LinkButtonPressed
     * opens.
     */
    private boolean blInstalledGooglePlay = true;
    /**
     * Product id read from the currentSKU preference after a successful JSON download.
     */
    private String mCurrentSKU;

    TextView textViewPriceBUS;
    TextView textViewPriceS;
    TextView textViewPriceSP;

    /**
     * Non-consumable product ids; the INAPP purchase query at billing setup writes a true or false
     * flag for each of them into PREF_FILE, and querySkuDetails asks Play for their details
     * together with the licences.
     */
    public static ArrayList<String> nonConsumableItemIDs = new ArrayList<String>() {{
        add(NonConsumableItem1ID);
        add(NonConsumableItem2ID);
    }};

    /**
     * Subscription product ids; the SUBS purchase query and handleSusbcriptionPurchases keep one
     * boolean flag per id in PREF_FILE.
     */
    public static ArrayList<String> subcribeItemIDs = new ArrayList<String>() {{
        add(subscribeItem1ID);
        add(subscribeItem2ID);
    }};

    /**
     * Current Play Billing connection; onNonConsumeClick replaces it with a new one when it is not
     * ready, and onDestroy ends whichever one is current at that point.
     */
    private BillingClient billingClient;

    /**
     * Supplies the subscription date values that updateTextViews reads and that
     * savePurchaseOnServer extends and stores.
     */
    InAppHelper iap;
    private Context context;
    /**
     * Both context and mActivity point at this activity; billing callbacks use mActivity to post
     * their toasts and view updates with runOnUiThread.
     */
    Activity mActivity;

    Button btnLink;
    Button btnRedeem;
    Button btnDeactivate;
    Button btnRestore;
    Button btnPurchaseBUS;
    Button btnPurchaseS;
    Button btnPurchaseSP;

    /**
     * When true, updateTextViews disables both single-licence buttons and labels them Not
     * Available; it is decided once, in onCreate.
     */
    boolean m_disableSingleLicence;
    /**
     * Filled in onCreate from the package info and shown in the status panel; they keep their
     * defaults if the lookup fails.
     */
    int m_versionCode;
    String m_versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mActivity = this;

        iap = new InAppHelper(mActivity);
        util = new UtilityFunctions(context);

        boolean isAdmin = Prefs.ReadBoolean(context, "adminuser", false);
        int userCount = new UserRepo(context).countUsers();
        // Single licences are offered only to an admin on a device with at most one stored user.
        // For example, an admin with 1 user gets false here (buttons enabled), while an admin with
        // 2 users, or any non-admin, gets true (buttons disabled).
        if (userCount <= 1 && isAdmin) {
            m_disableSingleLicence = false; //enable single & single premium for purchase
        } else {
            m_disableSingleLicence = true; //disable single & single premium for purchase
        }

        // setLang runs only when a language has been saved, and it runs before setContentView so
        // that it comes before the layout is inflated.
        String lang = Prefs.Read(context, "language");
        if (lang.length() > 0) {
            UtilityFunctions.setLang(this);
        }
        // Must come before the findViewById calls below, which return null until a layout is set;
        // LogMessage also depends on textViewMsg2 being found, so no panel message can be written
        // before that point.
        setContentView(R.layout.activity_inapp);

        layoutSubs = findViewById(R.id.LinearLayout1);
        btnPurchaseBUS = findViewById(R.id.btnPurchaseBUS);
        btnPurchaseSP = findViewById(R.id.btnPurchaseSP);
        btnPurchaseS = findViewById(R.id.btnPurchaseS);
        btnRestore = findViewById(R.id.btnRestore);
        btnRedeem = findViewById(R.id.btnRedeem);
        btnLink = findViewById(R.id.btnLink);
        multiple_section = findViewById(R.id.multiple_section);
        btnDeactivate = findViewById(R.id.btnDeactivate);
        txtSpacer = findViewById(R.id.txtSpacer);

        editTextCode = findViewById(R.id.editTextCode);
        txtShowCode = findViewById(R.id.txtShowCode);

        txtCurrentSubs = findViewById(R.id.txtCurrentSubs);

        textViewPriceBUS = findViewById(R.id.textViewPriceBUS);
        textViewPriceS = findViewById(R.id.textViewPriceS);
        textViewPriceSP = findViewById(R.id.textViewPriceSP);

        textViewMult = findViewById(R.id.textViewMult);
        textViewMsg2 = findViewById(R.id.textViewMsg2);
        textViewRestore = findViewById(R.id.textViewRestore);

        // Keeps the scrollbar visible on the status panel, since messages keep piling up there.
        textViewMsg2.setScrollbarFadingEnabled(false);

        btnPurchaseBUS.setBackgroundResource(R.drawable.button_purchase);
        btnPurchaseSP.setBackgroundResource(R.drawable.button_purchase);
        btnPurchaseS.setBackgroundResource(R.drawable.button_purchase);
        btnRedeem.setBackgroundResource(R.drawable.button_purchase);
        btnRestore.setBackgroundResource(R.drawable.button_purchase);
        btnLink.setBackgroundResource(R.drawable.button_purchase);
        btnDeactivate.setBackgroundResource(R.drawable.button_purchase);
        editTextCode.setBackgroundResource(R.drawable.edittext_bg);

        addListeners();

        // The installer check chooses between the Play Billing path and the off-store path: only a
        // Play install marks billing as available, while any other install shows the business
        // price text and the one-user, one-year pricing note.
        blInstalledGooglePlay = util.verifyInstallerId(context);
        // Link, restore, redeem and code entry start hidden on every path through onCreate.
        btnLink.setVisibility(View.INVISIBLE);
        btnRestore.setVisibility(View.GONE);
        textViewRestore.setVisibility(View.GONE);
        btnRedeem.setVisibility(View.GONE);
        editTextCode.setVisibility(View.GONE);

        if (blInstalledGooglePlay) {
            blGoogleBillingAvailable = true;
            LogMessage(LIVE_TAG, "@@@@");
        } else {
            textViewPriceBUS.setVisibility(View.VISIBLE);
            LogMessage(LIVE_TAG, "####");
            String pricing = "Pricing is for one (1) user and for a 12 month (1 year) period.";
            textViewMult.setText(pricing);
        }


        // A missing isredeemcode preference counts as true, so the deactivate button shows unless
        // a purchase has set the flag to false, which savePurchaseOnServer does.
        boolean redeemCodeUsed = Prefs.ReadBoolean(context, "isredeemcode", true);
        Log.d(TAG, "m_disableSingleLicence    :" + m_disableSingleLicence);
        Log.d(TAG, "isGooglePlay Available    :" + blGoogleBillingAvailable);
        Log.d(TAG, "Installed from GooglePlay :" + blInstalledGooglePlay);
        Log.d(TAG, "Redeem Code Used          :" + redeemCodeUsed);

        if (!redeemCodeUsed) {
            // Weight 0 together with GONE takes the button out of the row's weight sharing.
            btnDeactivate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
            btnDeactivate.setVisibility(View.GONE); //hide deactivate button
            Log.d(TAG, "HIDE DEACTIVATE");
        } else {
            //do not hide deactivate button
            btnDeactivate.setVisibility(View.VISIBLE);
            // Weights are also set on redeem and the code field, so the three share the row in a
            // 0.5 : 0.5 : 2.0 ratio whenever they are all visible.
            btnDeactivate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            btnRedeem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            editTextCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
        }

        //get app version
        try {
            // Looks up this app's own package; NameNotFoundException is only printed, which leaves
            // the version fields at null and 0.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            m_versionName = packageInfo.versionName;
            m_versionCode = packageInfo.versionCode;
            LogMessage(LIVE_TAG, "Version " + m_versionName + " build " + m_versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Picks the website address shown in the admin hint: a server preference equal to green
        // selects the second address, and any other value keeps the first.
        String server = Prefs.Read(context, "server");
        String webUrl = "http://ttn.vendor.example";
        if (server.equals("green"))
            webUrl = "https://ttn.green-server.example";
        if (isAdmin)
            LogMessage(LIVE_TAG, "To purchase licences on behalf of your employees please login to the TTN Website at " + webUrl);

        LogMessage(LIVE_TAG, " ");
        String trial = Prefs.Read(this, "trial");
        // With the flags as set above, this block runs exactly when the app came from Google Play.
        if (blInstalledGooglePlay || blGoogleBillingAvailable) {

            LogMessage(LIVE_TAG, "Cance");
            LogMessage(LIVE_TAG, " ");

            // The cancellation hint goes only to non-trial users; a trial value of YES gets the
            // payment help below instead.
            if (!trial.equals("YES")) {
                LogMessage(LIVE_TAG, "Subscribed users can cancel any time - please visit this link to see how " +
                        "https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en");
            }
            LogMessage(LIVE_TAG, " ");
            LogMessage(LIVE_TAG, " ");

            // LogMessage puts each new line above the earlier text, so these lines are written in
            // reverse reading order; on screen the heading appears first with the bullets under
            // it.
            if (trial.equals("YES")) {
                LogMessage(LIVE_TAG, " Click the purchase help button above for more help.");
                LogMessage(LIVE_TAG, " * Try a different payment method.");
                LogMessage(LIVE_TAG, " i.e Expiration date, available funds..");
                LogMessage(LIVE_TAG, " * Make sure your card information is up to date in Google Payments.");
                LogMessage(LIVE_TAG, "How to fix payment issues");
            }
        }


        // Billing setup runs on every install path; its callbacks later fill in prices and resync
        // purchases, and it also draws the first version of the text views right away.
        initBillingClientV5();

        LogMessage(LIVE_TAG, " ");
        // Keeps the soft keyboard closed when the screen opens, even though the layout contains a
        // text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only a warning: the purchase buttons stay enabled without a connection, and the billing
        // calls report their own errors.
        boolean connected = util.isInternetAvailable(this);
        if (!connected)
            LogMessage(LIVE_TAG, "** NO INTERNET CONNECTION FOUND. PLEASE CHECK YOUR INTERNET CONNECTION TO ENABLE PURCHASE.");
    }

    /**
     * Wires the three purchase buttons to onNonConsumeClick with their licence ids, the link
     * button to LinkButtonPressed, and a double-tap detector to the status panel.
     */
    private void addListeners() {

        btnPurchaseBUS.setOnClickListener(v -> onNonConsumeClick(SKU_BUSINESS_USER));

        btnPurchaseS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNonConsumeClick(SKU_SINGLE_USER);
            }
        });

        btnPurchaseSP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNonConsumeClick(SKU_SINGLE_PREMIUM_USER);
            }
        });

        btnRedeem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        btnLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinkButtonPressed();
            }
        });

        // The detector only logs a double tap. onTouch returns the detector's result, so events
        // the detector does not consume still reach the TextView and scrolling keeps working; only
        // the double-tap event is consumed.
        GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                Log.d("TEST", "Open new activty here");
                return true;
            }
        });

        textViewMsg2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

    }

    /**
     * Redraws the descriptions, the purchase labels and the licence status banner from the static
     * prices, the stored subscription date and the trial and licence preferences. It is called
     * after setup, after prices load and after each completed purchase, and it must run on the UI
     * thread because it touches views.
     */
    private void updateTextViews() {

        textViewPriceSP.setText("Single User Premium Licence\nIdeal for individuals who want to take advantage of the TTN website for admin and reporting. This has Access to TTN Website");
        textViewPriceS.setText("Single User Licence\nIdeal for individuals who want to keep it simple.\nTTN is accessible via the mobile app only. NO Access to TTN Website.");
        textViewPriceBUS.setText("Business User Licence\nDesigned for businesses with multiple employees.\n" +
                "Use with the companion TTN Website app where you can also create and manage employee accounts, clients and projects and view all employee time.");

        // Each button shows the purchase label alone until its price arrives, then the label with
        // the price on a second line.
        String purchase = getString(R.string.purchase);
        if (!priceBusiness.equals(""))
            btnPurchaseBUS.setText(purchase + "\n" + priceBusiness);
        else
            btnPurchaseBUS.setText(purchase);

        if (!priceSingle.equals(""))
            btnPurchaseS.setText(purchase + "\n" + priceSingle);
        else
            btnPurchaseS.setText(purchase);

        if (!priceSinglePremium.equals(""))
            btnPurchaseSP.setText(purchase + "\n" + priceSinglePremium);
        else
            btnPurchaseSP.setText(purchase);

        // Days remaining drive everything below. More than 50 days left is taken as a paid licence
        // and rewrites trial to NO before the trial check reads it. For example, 60 days with
        // trial YES turns into the green subscribed banner, while 30 days with trial YES stays a
        // trial.
        String subdate = iap.getCurrentSubDate();
        int daysRemaining = iap.daysRemainingOnSubscription();
        Log.d(TAG, "subdate=" + subdate);
        Log.d(TAG, "DAYS=" + daysRemaining);

        if (daysRemaining > 50)
            Prefs.Write(context, "trial", "NO");

        // Provisional text with the raw date and day count; every branch below overwrites it.
        txtCurrentSubs.setText(subdate + "D:" + daysRemaining);
        String trial = Prefs.Read(this, "trial");
        if (trial.equals("NO")) {
            String licence = Prefs.Read(this, "licence");
            String s = "Licence : " + licence;

            if (daysRemaining > 0) {
                // Converts the stored yyyy-MM-dd date into the MMMM dd,yyyy form, with the month
                // name written out, for the subscribed banner.
                String subdata_formatted = UtilityFunctions.formatDateFromString("yyyy-MM-dd", "MMMM dd,yyyy", subdate);
                String youAreSubscribed = String.format("%s", getString(R.string.you_are_subscribed));
                youAreSubscribed += " (" + subdata_formatted + ")";
                txtCurrentSubs.setText(youAreSubscribed);
                // Green banner for an active paid licence; orange when the paid period has run
                // out.
                layoutSubs.setBackgroundColor(Color.rgb(64, 191, 128));  //GREEN
            } else {
                txtCurrentSubs.setText("");
                layoutSubs.setBackgroundColor(Color.rgb(255, 153, 0));  //ORANGE
            }

            if (licence.length() > 0)
                txtShowCode.setText(s);
            else
                txtShowCode.setText("");
        } else {
            // Trial users see the end date and the days left while days remain, and otherwise the
            // please-purchase string; with 12 days left the suffix reads " (12 days )".
            if (daysRemaining > 0) {
                String s = " (" + daysRemaining + " days )";
                String finish = UtilityFunctions.formatDateForPDF(subdate, "d MMM yyyy");
                txtCurrentSubs.setText("Trial until " + finish + s);
            } else {
                String pleasePurchase = getString(R.string.please_purchase);
                txtCurrentSubs.setText(pleasePurchase);
            }
        }

        // Applied last so that it overrides the price labels set above on the two single-licence
        // buttons.
        if (m_disableSingleLicence) {
            btnPurchaseS.setEnabled(false);
            btnPurchaseSP.setEnabled(false);
            btnPurchaseS.setText("Not Available");
            btnPurchaseSP.setText("Not Available");
        }

    }

    /**
     * Callback for a redeem attempt: success refreshes the views so the new licence state shows,
     * and failure only reports it.
     */
    public void postRedeemResult(Boolean result) {
        Log.d(TAG, "ACTIVATE PURCHASE RESULT = " + result);
        if (result) {
            showToast("Code activated");
            LogMessage(LIVE_TAG, "Code Activated.");
            updateTextViews();
        } else {
            showToast("Activation failed");
            LogMessage(LIVE_TAG, "Redeem failed - Please check code, or that code hasn't been used.");
        }
    }

    /**
     * Callback for a restore attempt; on failure two panel lines are written, and because
     * LogMessage prepends, the failure line appears above the sign-in hint.
     */
    public void postRestoreResult(Boolean result) {
        Log.d(TAG, "ACTIVATE PURCHASE RESULT = " + result);
        if (result) {
            showToast("Code activated");
            LogMessage(LIVE_TAG, "Code Activated.");
            updateTextViews();
        } else {
            showToast("Activation failed");
            LogMessage(LIVE_TAG, "Please sign into the same Google Play Account used to purchase and re-try.");
            LogMessage(LIVE_TAG, "Restore failed - Purchase not found.");
        }
    }

    /**
     * Prepends s to the status panel when the tag is LIVE, so the newest message is on top; any
     * other tag, TAG included, is ignored. Each call rebuilds the whole text, so the panel keeps
     * growing while the screen stays open.
     */
    private void LogMessage(String tag, String s) {
        if (tag.equals("LIVE")) {
            s = s + "\n" + textViewMsg2.getText().toString();
            textViewMsg2.setText(s);
        }
    }

    /**
     * Shows s through the app's custom toast, building a new UtilityFunctions on each call rather
     * than reusing the util field.
     */
    private void showToast(String s) {
        UtilityFunctions util = new UtilityFunctions(this);
        util.CustomToast(this, s, 4, false);
    }

    /**
     * Opens a Google Play help page in the browser for Play installs, or the checkout page when
     * the app came from somewhere else.
     */
    private void LinkButtonPressed() {

        String url = "https://support.google.com/googleplay/answer/1267137?co=GENIE.Platform%3DAndroid&hl=en-GB";
        if (blInstalledGooglePlay == false)
            url = "http://www.vendor.example/checkout.php";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Replaces the whole screen with a WebView showing the checkout page with mode=android as a
     * query parameter; after this setContentView, the views found in onCreate are no longer on
     * screen.
     */
    private void CreateWebview() {
        LogMessage(LIVE_TAG, "Please wait...");
        Log.d("WEBV", "CREATEWEBVIEW");
        WebView webview;
        webview = new WebView(this);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);

        setContentView(webview);

        StringBuffer sb = new StringBuffer("http://www.vendor.example/checkout.php");
        sb.append("?mode=" + URLEncoder.encode("android"));

        webview.loadUrl(sb.toString());
        Log.d("WEBV", "buffer.toString():" + sb.toString());
    }

    /**
     * Uploads a diagnostics report for the given licence type through DiagnosticsUpload, which
     * reports back to postDiagnosticsUploadResult. The type gets a trailing space, and the version
     * argument is built as " b" plus -1, giving " b-1".
     */
    private void submitDiagnotics(String licenceType) {
        licenceType = licenceType + " ";
        Log.d(TAG, "submit Diagnotics:" + licenceType);
        String ver = " b" + (-1);
        String body = "TPDF INAPP: " + util.getContactUsBody(context);
        DiagnosticsUpload JSONDiags = new DiagnosticsUpload(this);
        JSONDiags.delegate = this;
        JSONDiags.execute(ver, body, licenceType);
    }

    @Override
    public void postDiagnosticsUploadResult(Boolean result) {
        Log.d(TAG, "postDiagnosticsResult = " + result);
    }

    /**
     * After a successful JSON download, reloads the current product id from the currentSKU
     * preference; a failed download leaves mCurrentSKU unchanged.
     */
    @Override
    public void postJsonDownloadResult(Boolean result) {
        if (result) {
            mCurrentSKU = Prefs.Read(context, "currentSKU");
            Log.d(TAG, "postJsonDownloadResult mCurrentSKU:" + mCurrentSKU);
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other status, such as services missing or
     * needing an update, counts as unavailable.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return (result == ConnectionResult.SUCCESS);
    }

    /**
     * Mode 0 is the same value as the MODE_PRIVATE used by the edit helper, so both helpers open
     * the same private file.
     */
    private SharedPreferences getPreferenceObject() {
        return InAppPurchaseV5.this.getApplicationContext().getSharedPreferences(PREF_FILE, 0);
    }

    private SharedPreferences.Editor getPreferenceEditObject() {
        SharedPreferences pref = InAppPurchaseV5.this.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.edit();
    }

    /**
     * Reads a purchase count that defaults to 0 when the key is absent; a value of another type
     * stored under the key makes getInt throw, which is logged and also turned into 0.
     */
    public int getConsumableItemCountValueFromPref(String Item_Key) {
        try {
            SharedPreferences pref = getPreferenceObject();
            int count = pref.getInt(Item_Key, 0);
            return count;
        }catch (Exception e) {
            Log.d(TAG, "ERROR: getConsumableItemCountValueFromPref:" + e.getMessage());
            return 0;
        }
    }

    /**
     * commit writes synchronously before it returns, so a following read sees the new count; its
     * success flag is not checked.
     */
    private void saveConsumableItemCountValueToPref(String Item_Key, int count) {
        SharedPreferences.Editor editor = getPreferenceEditObject();
        editor.putInt(Item_Key, count);
        editor.commit();
    }

    /**
     * Reads a purchased flag that defaults to false when the key is absent; a wrongly typed value
     * is logged and also read as false.
     */
    public boolean getNonConsumableItemValueFromPref(String Item_Key) {
        try {
            SharedPreferences pref = getPreferenceObject();
            boolean isPurchased = pref.getBoolean(Item_Key, false);
            return isPurchased;
        } catch (Exception e) {
            Log.d(TAG, "ERROR: getNonConsumableItemValueFromPref:" + e.getMessage());
            return false;
        }
    }

    private void saveNonConsumableItemValueToPref(String Item_Key, boolean value) {
        SharedPreferences.Editor editor = getPreferenceEditObject();
        editor.putBoolean(Item_Key, value);
        editor.commit();
    }

    /**
     * Unlike the other readers, this one has no catch, so a non-boolean value under the key would
     * throw to the caller.
     */
    public boolean getSubscribeItemValueFromPref(String Item_Key) {
        SharedPreferences pref = getPreferenceObject();
        boolean isSubscribed = pref.getBoolean(Item_Key, false);
        return isSubscribed;
    }

    private void saveSubscribeItemValueToPref(String Item_Key, boolean value) {
        SharedPreferences.Editor editor = getPreferenceEditObject();
        editor.putBoolean(Item_Key, value);
        editor.commit();
    }

    /**
     * Builds the billing client with this activity as the purchase listener and starts connecting.
     * The connection result arrives later, so the updateTextViews call at the end runs first with
     * whatever prices are already cached, and it runs again once querySkuDetails returns.
     */
    private void initBillingClientV5() {
        Log.d(TAG, "initBillingCLientV5");
        //setup your billingclient
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        //start the connection after initializing the billing client
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup triggers price loading and the purchase resync; a failed
                // setup leaves the prices empty and shows nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "initBillingCLientV5 billingResult.getResponseCode()=" + billingResult.getResponseCode());
                    querySkuDetails();

                    //Check if Items are already Purchased
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            // Resync of one-time purchases: the list first goes to
                            // handleOneTimePurchases, then a flag is written for each
                            // non-consumable id.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (list.size() > 0) {
                                    // process returned purchase list
                                    handleOneTimePurchases(list);
                                }
                                // Collects the indexes of non-consumable ids seen in the list;
                                // indexOf(i) later boxes i into an Integer, which equals the
                                // stored boxed value, so the lookup works on this raw list.
                                ArrayList ProductIDs = new ArrayList();
                                if (list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        String productId = "";
                                        // If a purchase contains several of the ids, the last
                                        // match wins; a purchase with none leaves productId empty
                                        // and is skipped by the indexOf check below.
                                        for (int j = 0; j < nonConsumableItemIDs.size(); j++) {
                                            if (list.get(i).getProducts().contains(nonConsumableItemIDs.get(j))) {
                                                productId = nonConsumableItemIDs.get(j);
                                            }
                                        }
                                        int value = nonConsumableItemIDs.indexOf(productId);
                                        if (value > -1) {
                                            ProductIDs.add(value);
                                            // Any state other than PURCHASED, pending included,
                                            // stores false.
                                            if (list.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                saveNonConsumableItemValueToPref(nonConsumableItemIDs.get(value), true);
                                            } else {
                                                saveNonConsumableItemValueToPref(nonConsumableItemIDs.get(value), false);
                                            }
                                        }
                                    }
                                    // Ids with no purchase at all are reset to false. For example,
                                    // with two ids and one PURCHASED purchase of the second, index
                                    // 1 becomes true and index 0 becomes false.
                                    for (int i = 0; i < nonConsumableItemIDs.size(); i++) {
                                        //save the bool value to shareprefrences
                                        if (ProductIDs.indexOf(i) == -1) {
                                            saveNonConsumableItemValueToPref(nonConsumableItemIDs.get(i), false);
                                        }
                                    }
                                } else {
                                    // An empty list clears every non-consumable flag.
                                    for (int i = 0; i < nonConsumableItemIDs.size(); i++) {
                                        //save the bool value to sharepreferences
                                        saveNonConsumableItemValueToPref(nonConsumableItemIDs.get(i), false);
                                    }
                                }
                            } else {
                                // A failed query only shows its debug message; the stored flags
                                // stay as they were.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });

                    //Check for Subscribe Items which are already Purchased
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            // The same resync for subscriptions, run after
                            // handleSusbcriptionPurchases has been handed any purchases for
                            // acknowledgement.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (list.size() > 0) {
                                    // process returned purchase list
                                    handleSusbcriptionPurchases(list);
                                }
                                ArrayList ProductIDs = new ArrayList();
                                if (list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        String productId = "";
                                        for (int j = 0; j < subcribeItemIDs.size(); j++) {
                                            if (list.get(i).getProducts().contains(subcribeItemIDs.get(j))) {
                                                productId = subcribeItemIDs.get(j);
                                            }
                                        }
                                        int value = subcribeItemIDs.indexOf(productId);
                                        if (value > -1) {
                                            ProductIDs.add(value);
                                            if (list.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                saveSubscribeItemValueToPref(subcribeItemIDs.get(value), true);
                                            } else {
                                                saveSubscribeItemValueToPref(subcribeItemIDs.get(value), false);
                                            }
                                        }
                                    }
                                    for (int i = 0; i < subcribeItemIDs.size(); i++) {
                                        //save the bool value to shareprefrences
                                        if (ProductIDs.indexOf(i) == -1) {
                                            saveSubscribeItemValueToPref(subcribeItemIDs.get(i), false);
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < subcribeItemIDs.size(); i++) {
                                        //save the bool value to sharepreferences
                                        saveSubscribeItemValueToPref(subcribeItemIDs.get(i), false);
                                    }
                                }

                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Service Disconnected ", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Runs as soon as startConnection returns, before any billing callback.
        updateTextViews();
    }

    /**
     * Starts a purchase for one licence id. A stored true flag under the id blocks the purchase
     * with a toast. Otherwise a ready client goes straight to initiatePurchase, while a client
     * that is not ready is replaced with a new one, and the purchase starts only from that
     * connection's successful setup callback.
     */
    private void onNonConsumeClick(String nonConsumableItemId) {
        if (getNonConsumableItemValueFromPref(nonConsumableItemId)) {
            Toast.makeText(getApplicationContext(), "Purchase Item " + nonConsumableItemId + " is Already Purchased", Toast.LENGTH_SHORT).show();
        } else {
            if (!billingClient.isReady()) {
                // Unlike initBillingClientV5, this connection's setup callback only starts the
                // purchase; it does not reload prices or resync owned purchases.
                billingClient = BillingClient.newBuilder(mActivity)
                        .enablePendingPurchases()
                        .setListener(this).build();
                //start the connection after initializing the billing client
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            initiatePurchase(nonConsumableItemId, BillingClient.ProductType.INAPP);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Service Disconnected ", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            } else {
                initiatePurchase(nonConsumableItemId, BillingClient.ProductType.INAPP);
            }
        }
    }

    /**
     * Looks up the details for one product and opens the Play purchase sheet with them; the
     * outcome is delivered to onPurchasesUpdated, not here. The licence buttons always pass INAPP.
     */
    private void initiatePurchase(String PRODUCT_ID, String BillingClientProductType) {
        Log.d(TAG, "initiatePurchase : " + PRODUCT_ID);
        Log.d(TAG, "initiatePurchase : " + BillingClientProductType);

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClientProductType)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams, new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        Log.d(TAG, "initiatePurchase billingResult.getResponseCode() : " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "initiatePurchase productDetailsList.size() : " + productDetailsList.size());
                            // An OK response with an empty list means Play returned no product for
                            // this id and type.
                            if (productDetailsList.size() > 0) {
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                BillingFlowParams.ProductDetailsParams productDetailsParams;
                                // Subscriptions need an offer token, and the first offer of the
                                // first product is used; one-time products are launched with the
                                // details alone.
                                if (BillingClientProductType.equals(BillingClient.ProductType.SUBS)) {
                                    String offerToken = productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getOfferToken();
                                    productDetailsParams =
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetailsList.get(0))
                                                    .setOfferToken(offerToken)
                                                    .build();
                                } else {
                                    productDetailsParams =
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetailsList.get(0))
                                                    .build();
                                }
                                productDetailsParamsList.add(productDetailsParams);
                                // Launch the billing flow
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                // The BillingResult returned here is not read; purchase results
                                // reach onPurchasesUpdated.
                                billingClient.launchBillingFlow(mActivity, billingFlowParams);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Purchase Item " + PRODUCT_ID + " not Found", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // FEATURE_NOT_SUPPORTED is shown as a prompt to update the
                                    // Play Store; any other error shows its debug message.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                                        Toast.makeText(context, "Please update Play Store app", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Receives the result of each purchase sheet. A new purchase list goes to
     * handleOneTimePurchases. ITEM_ALREADY_OWNED re-queries both product types and routes owned
     * items through the same handlers, so a licence left unconsumed by an earlier attempt gets
     * consumed and recorded now. A cancel shows its own toast, and every other case, an OK result
     * with a null list included, shows the generic error toast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            //if item newly purchased
            handleOneTimePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //if item already purchased then check and reflect changes
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (list.size() > 0) {
                            handleOneTimePurchases(list);
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (list.size() > 0) {
                            handleSusbcriptionPurchases(list);
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Handles one-time purchases of the three licence ids. A PURCHASED item with a valid signature
     * is consumed, and only a successful consume adds one to its stored count, records the licence
     * through savePurchaseOnServer and refreshes the views. An invalid signature, a pending
     * purchase or an unknown state only shows a toast, and the unknown state also refreshes the
     * views.
     */
    void handleOneTimePurchases(List<Purchase> purchases) {
        Log.d(TAG, "handleOneTimePurchases : " + purchases.toString());
        for (int i = 0; i < purchases.size(); i++) {
            for (int j = 0; j < consumableItemIDs.size(); j++) {
                if (purchases.get(i).getProducts().contains(consumableItemIDs.get(j))) {
                    if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // The signature is checked against the purchase's original JSON before
                        // consuming, so a purchase that fails the check is never consumed and
                        // stays owned.
                        if (!verifyValidSignature(purchases.get(i).getOriginalJson(), purchases.get(i).getSignature())) {
                            // Invalid purchase
                            // show error to user
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchases.get(i).getPurchaseToken()).build();
                            // finalJ copies the loop index because the anonymous listener can only
                            // capture effectively final locals; it keeps the licence index until
                            // the consume result arrives.
                            int finalJ = j;
                            ConsumeResponseListener itemIndex = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String s) {
                                    // A failed consume does nothing, with no count and no server
                                    // record; the purchase stays owned, so the ITEM_ALREADY_OWNED
                                    // path or the setup resync will bring it here again.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // For example, a stored count of 2 becomes 3; the
                                                // server record runs in the same UI-thread runnable,
                                                // after the count is saved.
                                                int value = getConsumableItemCountValueFromPref(consumableItemIDs.get(finalJ)) + 1;
                                                saveConsumableItemCountValueToPref(consumableItemIDs.get(finalJ), value);
                                                savePurchaseOnServer(consumableItemIDs.get(finalJ));
                                                Toast.makeText(getApplicationContext(), "Item Purchased ", Toast.LENGTH_SHORT).show();
                                                updateTextViews();
                                            }
                                        });
                                    }
                                }
                            };
                            billingClient.consumeAsync(consumeParams, itemIndex);
                        }
                    } else if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        int finalJ1 = j;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Purchase Item " + consumableItemIDs.get(finalJ1) + " Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        int finalJ2 = j;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Purchase Item " + consumableItemIDs.get(finalJ2) + " Purchase Status Unknown", Toast.LENGTH_SHORT).show();
                                updateTextViews();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Handles purchases of the subscription ids. After the signature check, an unacknowledged
     * purchase is acknowledged and its flag is set once that succeeds, while an already
     * acknowledged one sets the flag only if it was still false. A pending purchase shows a toast,
     * and an unknown state clears the flag.
     */
    void handleSusbcriptionPurchases(List<Purchase> purchases) {
        for (int i = 0; i < purchases.size(); i++) {
            for (int j = 0; j < subcribeItemIDs.size(); j++) {
                if (purchases.get(i).getProducts().contains(subcribeItemIDs.get(j))) {
                    if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!verifyValidSignature(purchases.get(i).getOriginalJson(), purchases.get(i).getSignature())) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Invalid purchase
                                    // show error to user
                                    Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Google Play expects each purchase to be acknowledged; the flag is
                            // written only inside the OK callback, after the acknowledgement has
                            // succeeded.
                            if (!purchases.get(i).isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchases.get(i).getPurchaseToken())
                                                .build();
                                int finalJ = j;
                                AcknowledgePurchaseResponseListener alreadyPurchased = new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    saveSubscribeItemValueToPref(subcribeItemIDs.get(finalJ), true);
                                                    Toast.makeText(getApplicationContext(), "Subscribe Item " + subcribeItemIDs.get(finalJ) + " is Subscribed", Toast.LENGTH_SHORT).show();
                                                    updateTextViews();
                                                }
                                            });
                                        }
                                    }
                                };
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, alreadyPurchased);
                            } else if (!getSubscribeItemValueFromPref(subcribeItemIDs.get(j))) {
                                int finalJ3 = j;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveSubscribeItemValueToPref(subcribeItemIDs.get(finalJ3), true);
                                        Toast.makeText(getApplicationContext(), "Subscribe Item " + subcribeItemIDs.get(finalJ3) + " is Subscribed.", Toast.LENGTH_SHORT).show();
                                        updateTextViews();
                                    }
                                });
                            }
                        }
                    } else if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        int finalJ1 = j;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Subscribe Item " + subcribeItemIDs.get(finalJ1) + " Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        int finalJ2 = j;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveSubscribeItemValueToPref(subcribeItemIDs.get(finalJ2), false);
                                Toast.makeText(getApplicationContext(), "Subscribe Item " + subcribeItemIDs.get(finalJ2) + " Purchase Status Unknown", Toast.LENGTH_SHORT).show();
                                updateTextViews();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the purchase signature with Security.verifyPurchase, using the key string from
     * UtilityFunctions.getTSString(); any exception counts as an invalid signature, which keeps
     * the purchase from being consumed or acknowledged.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            Log.d(TAG, "verifyValidSignature");
            return Security.verifyPurchase(UtilityFunctions.getTSString(), signedData, signature);
        } catch (Exception e) {
            Log.d(TAG, "verifyValidSignature ERROR");
            return false;
        }
    }

    /**
     * Ends the billing connection so the client releases its service binding; the null check
     * covers an activity destroyed before initBillingClientV5 ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Asks Play for the details of the licence and non-consumable products in one INAPP query,
     * then fills the three licence price fields and refreshes the views on the UI thread.
     */
    private void querySkuDetails() {
        Log.d(TAG, "QUERY SKUs");
        List<QueryProductDetailsParams.Product> productListSubs = new ArrayList<>();
        for (String id : subcribeItemIDs) {
            productListSubs.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productListSubs).build();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : consumableItemIDs) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        for (String id : nonConsumableItemIDs) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        QueryProductDetailsParams params2 = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(
                params2, new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (productDetailsList.size() > 0) {
                                for (ProductDetails productDetails : productDetailsList) {
                                    // Products are matched by id, so their order in the response
                                    // does not matter, and ids other than the three licences are
                                    // ignored. As a format example, currency code EUR and
                                    // formatted price €9.99 give "EUR €9.99".
                                    if (productDetails.getProductId().equals(SKU_BUSINESS_USER)) {
                                        priceBusiness = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + " " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    } else if (productDetails.getProductId().equals(SKU_SINGLE_PREMIUM_USER)) {
                                        priceSinglePremium = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + " " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    } else if (productDetails.getProductId().equals(SKU_SINGLE_USER)) {
                                        priceSingle = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + " " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    }
                                }
                                // The callback posts to the UI thread because updateTextViews
                                // touches views.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTextViews();
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), " Purchase Items not Found", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // Any non-OK response is shown as a prompt to update the Play Store.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Please update Play Store app", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }


    /**
     * Records a completed licence purchase: it moves the subscription end date forward one year
     * through iap, marks the install as a paid licence rather than a redeemed code, and sends the
     * licence code, the new date and the product id to PurchaseSubscription, whose result returns
     * to postPurchaseSubsResult.
     */
    private void savePurchaseOnServer(String forLicence) {
        Log.d(TAG, "savePurchaseOnServer:" + forLicence);
        String currentsubdate;
        String newsubdate;

        //get todays date plus 1 year
        currentsubdate = iap.getCurrentSubDate();
        newsubdate = iap.saveNewSubDateIn1Year();

        // Setting isredeemcode to false hides the deactivate button on the next onCreate, and
        // trial NO switches updateTextViews to the paid banner.
        Prefs.WriteBoolean(context, "isredeemcode", false);
        Prefs.Write(context, "trial", "NO");

        // These lines go through LogMessage with TAG, which is not LIVE, so they never reach the
        // panel.
        LogMessage(TAG, "currentsubdate= " + currentsubdate);
        LogMessage(TAG, "newsubdate    = " + newsubdate);
        // The new date is stored locally before the server call, so the screen shows the extension
        // whatever the upload result, which is only logged.
        iap.saveSubDate(newsubdate);

        String licenceType = "";
        // Licence codes are B for business, S for single and SP for single premium; any other id
        // sends an empty code.
        if (forLicence.equals(SKU_BUSINESS_USER)) licenceType = "B";
        else if (forLicence.equals(SKU_SINGLE_USER)) licenceType = "S";
        else if (forLicence.equals(SKU_SINGLE_PREMIUM_USER)) licenceType = "SP";

        Log.d(TAG, "savePurchaseOnServer licencetype:" + licenceType);
        Log.d(TAG, "savePurchaseOnServer  newsubdate:" + newsubdate);
        // Runs in the background with its arguments in the order licence code, new date, product
        // id.
        PurchaseSubscription asyncTask = new PurchaseSubscription(this);
        asyncTask.delegate = InAppPurchaseV5.this;
        asyncTask.execute(licenceType, newsubdate, forLicence);
    }

    /**
     * Only logs the upload result; the local state was already updated before the upload started.
     */
    @Override
    public void postPurchaseSubsResult(Boolean result) {
        Log.d(TAG, "Purchase Subs Result = " + result);
    }
}
