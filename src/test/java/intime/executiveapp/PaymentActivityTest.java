/*
 * Drives PaymentActivity through its confirm flow against TestServer. Each test opens the activity
 * with the same trip extras, sets the answer for /updateexecutivelocation, clicks a payment method
 * and confirm, and then reads the recorded query parameters. The tests also check the follow-up
 * message to the manager, the alert dialog text and the stored driver status. The second test
 * first makes the call fail with a 500 and then retries with another method.
 */
package intime.executiveapp;

import static intime.executiveapp.TestServer.text;
import static intime.executiveapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import intime.executiveapp.app.AppConfig;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    @Rule
    public TestServer server = new TestServer();

    /**
     * Each call builds and resumes a fresh activity for trip T42 costing 240.0 over 14000.0
     * metres.
     */
    private PaymentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("tripID", "T42")
                .putExtra("tripCost", 240.0)
                .putExtra("tripDistance", 14000.0);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    @Test
    public void walletPaymentIsSentAndLeavesTheExecutiveIdle() {
        server.answer("/updateexecutivelocation", 200, "P9");
        PaymentActivity activity = open();
        // 240.0 is shown with two decimals and the currency suffix.
        assertEquals("240.00 Rs.", text(activity, R.id.trip_amount));
        // The distance extra is in metres: 14000.0 / 1000 gives 14.00 km.
        assertEquals("14.00 km", text(activity, R.id.distance_travelled_id));

        activity.findViewById(R.id.wallet_payment).performClick();
        activity.findViewById(R.id.confirm_payment_button).performClick();
        // The first recorded payment query carries the trip id, the chosen method and an amount
        // per method: 240.0 in wallet, "0" in cash.
        Map<String, String> query = server.await("/updateexecutivelocation", 1);
        assertEquals("T42", query.get("trip_id"));
        assertEquals("WALLET", query.get("payment_method"));
        assertEquals("240.0", query.get("wallet_amount_payment"));
        assertEquals("0", query.get("cash_amount_payment"));

        // After a successful payment the activity reports the idle status to the manager.
        assertEquals(AppConfig.EXECUTIVE_IDLE, server.await("/sendmessagetomanager", 1).get("message"));
        // The dialog embeds the response body P9 that the server was told to return.
        assertEquals("Your Payment is accepted ! Payment status : P9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The status is persisted in the app's shared preferences under driverStatus.
        assertEquals("IDLE", activity.getSharedPreferences("intime.executiveapp.prefs", 0).getString("driverStatus", ""));
    }

    @Test
    public void aFailedPaymentShowsTheErrorAndTheRetryCarriesOnlyTheNewMethod() {
        // Answering 500 makes the first payment attempt fail.
        server.answer("/updateexecutivelocation", 500, "");
        PaymentActivity activity = open();
        View confirm = activity.findViewById(R.id.confirm_payment_button);
        confirm.performClick();
        // With no method clicked, the query reports CASH.
        assertEquals("CASH", server.await("/updateexecutivelocation", 1).get("payment_method"));

        // The failed reply is handled on the main looper, so this loops until the confirm button
        // is visible again and ready for the retry.
        waitFor(() -> confirm.getVisibility() == View.VISIBLE);
        assertEquals("The request could not be sent: Error in send Request", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Only later requests see the new 200 answer; the failed query stays recorded as the first
        // one.
        server.answer("/updateexecutivelocation", 200, "P9");
        activity.findViewById(R.id.paytm_payment).performClick();
        confirm.performClick();
        // The second query has the full amount under paytm and "0" for cash, so the cash choice
        // from the failed attempt is not carried over.
        Map<String, String> query = server.await("/updateexecutivelocation", 2);
        assertEquals("240.0", query.get("paytm_amount_payment"));
        assertEquals("0", query.get("cash_amount_payment"));
    }
}
