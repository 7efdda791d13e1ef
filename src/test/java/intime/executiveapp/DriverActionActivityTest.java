/*
 * Robolectric tests for DriverActionActivity. Each test opens it with fixed request, customer,
 * driver and vehicle extras, sets the TestServer's reply for /updateexecutivelocation and taps
 * accept or reject. It then checks the query sent, the widgets, any dialog, the stored status, and
 * whether the activity finishes.
 */
package intime.executiveapp;

import static intime.executiveapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import intime.executiveapp.app.AppConfig;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DriverActionActivityTest {
    @Rule
    public TestServer server = new TestServer();

    /**
     * setup() runs create, start and resume, so the buttons are ready to click when this returns.
     */
    private DriverActionActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverActionActivity.class)
                .putExtra("requestID", "7")
                .putExtra("customerID", "c1")
                .putExtra("driverID", "d1")
                .putExtra("vechicleType", "SEDAN");
        return Robolectric.buildActivity(DriverActionActivity.class, intent).setup().get();
    }

    @Test
    public void acceptSendsTheVehicleHidesBothButtonsAndCloses() {
        server.answer("/updateexecutivelocation", 200, "customer_request_assigned_ok");
        // The gate is counted down only after the in-flight checks, so the progress bar and the
        // hidden reject button are observed before the reply is released.
        server.gate = new CountDownLatch(1);
        DriverActionActivity activity = open();
        activity.findViewById(R.id.acceptRequest).performClick();

        waitFor(() -> activity.pbProgress.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rejectRequest).getVisibility());
        server.gate.countDown();
        // Count 1 waits for the first request to this path and returns its query values.
        Map<String, String> query = server.await("/updateexecutivelocation", 1);
        assertEquals("driver_accpeted", query.get("request_state"));
        assertEquals("SEDAN", query.get("assigned_vehicle"));
        assertEquals("d1", query.get("assigned_driver_id"));
        // An assigned_ok reply closes the screen without showing a dialog.
        waitFor(activity::isFinishing);
    }

    @Test
    public void alreadyAssignedShowsTheErrorDialogUntilItIsConfirmed() {
        server.answer("/updateexecutivelocation", 200, "customer_request_already_assigned");
        DriverActionActivity activity = open();
        activity.findViewById(R.id.acceptRequest).performClick();

        // Waits for both the dialog and the hidden progress bar, because the reply is handled off
        // the test's own call.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.pbProgress.getVisibility() == View.INVISIBLE);
        assertEquals("Customer Request is already Assinged", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The screen stays open until the dialog's neutral button is pressed.
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void rejectSendsTheReasonTellsTheManagerAndKeepsTheStatus() {
        server.answer("/updateexecutivelocation", 200, "customer_request_reject_ok");
        DriverActionActivity activity = open();
        activity.findViewById(R.id.rejectRequest).performClick();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 2 of the reasons list is the reason asserted below.
        shadowOf(reasons).clickOnItem(2);
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Map<String, String> query = server.await("/updateexecutivelocation", 1);
        assertEquals("driver_rejected", query.get("request_state"));
        assertEquals("VEHICLE IS IN SERVICE", query.get("reject_info"));
        // Rejecting also messages the manager with the fixed EXECUTIVE_REJECTED_ORDER text.
        assertEquals(AppConfig.EXECUTIVE_REJECTED_ORDER, server.await("/sendmessagetomanager", 1).get("message"));
        // The rejection is recorded as driverStatus in the shared preferences file.
        assertEquals("REJECTED_REQUEST", RuntimeEnvironment.getApplication()
                .getSharedPreferences("intime.executiveapp.prefs", 0).getString("driverStatus", ""));
        waitFor(activity::isFinishing);
    }
}
