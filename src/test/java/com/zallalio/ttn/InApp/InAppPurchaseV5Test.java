/*
 * Tests the subscription screen reached from the home button, with the default time zone fixed to
 * UTC for each test and restored afterwards. day builds dates relative to today in the yyyy-MM-dd
 * form that the subdate preference holds. openFromHome rebuilds the screen each time, so it reads
 * the preferences as they currently stand. The tests check the status text and the single-licence
 * button for a trial, an expired and a long-running subscription. They then check that an
 * unavailable billing service, and a purchase whose signature no held key verifies, both leave
 * subdate, the item count and the status text unchanged.
 */
package com.zallalio.ttn.InApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zallalio.ttn.Billing.Security;
import com.zallalio.ttn.MainActivity;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.StubServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseV5Test {

    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * The application context; every preference read and written here goes through it, so the
     * screen sees the same values.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone zone;

    @Before
    public void setUp() {
        // days left are whole 24 h steps: no daylight saving change may shorten one
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // A logged-in admin of one company; one test switches admin off to see the single licences
        // withheld.
        Prefs.Write(context, "userid", "1");
        Prefs.Write(context, "companyid", "1");
        Prefs.WriteBoolean(context, "adminuser", true);
    }

    @After
    public void tearDown() {
        // Puts back the zone saved in setUp, so other tests keep their default.
        TimeZone.setDefault(zone);
    }

    private static String day(int offset) {
        // Calendar.getInstance uses the default zone, which is UTC here. day(20) is the date 20
        // days from now and day(-1) is yesterday; Locale.US fixes the output whatever the default
        // locale is.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private InAppPurchaseV5 openFromHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnSubscription).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(InAppPurchaseV5.class.getName(), started.getComponent().getClassName());
        // Builds the screen from the intent that home started, through create, start and resume.
        return Robolectric.buildActivity(InAppPurchaseV5.class, started).setup().get();
    }

    private static String subsText(InAppPurchaseV5 screen) {
        return ((TextView) screen.findViewById(R.id.txtCurrentSubs)).getText().toString();
    }

    @Test
    public void homeOpensScreenWithTrialExpiredOrSubscribedState() throws Exception {
        Prefs.Write(context, "subdate", day(20));
        InAppPurchaseV5 screen = openFromHome();
        // The expected date is day(20) parsed and reformatted as d MMM yyyy in the default locale,
        // the form the status text uses.
        String until = new SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day(20)));
        assertEquals("Trial until " + until + " (20 days )", subsText(screen));
        Button single = screen.findViewById(R.id.btnPurchaseS);
        assertTrue(single.isEnabled());
        assertEquals("Purchase", single.getText().toString());

        // expired, and not an admin: the single licences are not offered
        Prefs.Write(context, "subdate", day(-1));
        Prefs.WriteBoolean(context, "adminuser", false);
        screen = openFromHome();
        assertEquals(context.getString(R.string.please_purchase), subsText(screen));
        single = screen.findViewById(R.id.btnPurchaseS);
        // When not offered, the single-licence button is disabled and relabelled rather than
        // hidden.
        assertFalse(single.isEnabled());
        assertEquals("Not Available", single.getText().toString());

        // more than 50 days left counts as paid
        Prefs.Write(context, "subdate", day(200));
        screen = openFromHome();
        assertTrue(subsText(screen), subsText(screen).startsWith(context.getString(R.string.you_are_subscribed) + " ("));
        // The paid state also writes NO to the trial preference.
        assertEquals("NO", Prefs.Read(context, "trial"));
    }

    @Test
    public void purchaseWithBillingUnavailableLeavesSubdate() {
        Prefs.Write(context, "subdate", day(-1));
        InAppPurchaseV5 screen = openFromHome();

        // Under the test runner, billing reports itself unavailable and the screen shows a toast
        // saying so; the test polls until that toast exists.
        screen.findViewById(R.id.btnPurchaseBUS).performClick();
        StubServerRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("unavailable"));
        // Nothing was granted: subdate is still yesterday, the business-user count is zero, the
        // status still asks for a purchase, and the stub server received no purchase.
        assertEquals(day(-1), Prefs.Read(context, "subdate"));
        assertEquals("", Prefs.Read(context, "trial"));
        assertEquals(0, screen.getConsumableItemCountValueFromPref(InAppPurchaseV5.SKU_BUSINESS_USER));
        assertEquals(context.getString(R.string.please_purchase), subsText(screen));
        assertTrue(rule.server.purchases.isEmpty());
    }

    @Test
    public void purchaseSignedWithAnotherKeyGrantsNothing() throws Exception {
        // A fresh 2048-bit RSA pair, so the signature below matches only this test's public key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.zallalio.ttn\",\"productId\":\""
                + InAppPurchaseV5.SKU_BUSINESS_USER + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
        // SHA1withRSA over the UTF-8 bytes of the JSON; the signature and the key are both Base64
        // with NO_WRAP, so each is a single line.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        // Security checks the signature against the key it is given, and only that key
        assertTrue(Security.verifyPurchase(publicKey, json, signature));
        // Changing purchaseTime from 1 to 2 after signing makes the same signature fail.
        assertFalse(Security.verifyPurchase(publicKey, json.replace("\"purchaseTime\":1", "\"purchaseTime\":2"), signature));
        assertFalse(Security.verifyPurchase("", json, signature));

        // the app holds no billing key, so Play's purchase callback grants nothing
        Prefs.Write(context, "subdate", day(-1));
        InAppPurchaseV5 screen = openFromHome();
        // Calls the billing callback directly, with an OK result and the purchase signed above.
        screen.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(json, signature)));
        // The purchase is rejected with an invalid-purchase toast, and the test polls until that
        // toast appears.
        StubServerRule.waitFor(() -> "Error : Invalid Purchase".equals(ShadowToast.getTextOfLatestToast()));

        // As in the billing-unavailable test, subdate, the business-user count and the status text
        // are all untouched.
        assertEquals(day(-1), Prefs.Read(context, "subdate"));
        assertEquals("", Prefs.Read(context, "trial"));
        assertEquals(0, screen.getConsumableItemCountValueFromPref(InAppPurchaseV5.SKU_BUSINESS_USER));
        assertEquals(context.getString(R.string.please_purchase), subsText(screen));
    }
}
