/*
 * Robolectric tests for DriverNotificationActionActivity, which is opened with the request ID in
 * its "message" extra. It looks the request up at /updateexecutivelocation and shows that row. On
 * accept it sends the assignment and opens MainActivity with the request's extras; a failed lookup
 * closes it.
 */
package intime.executiveapp;

import static intime.executiveapp.TestServer.text;
import static intime.executiveapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DriverNotificationActionActivityTest {
    @Rule
    public TestServer server = new TestServer();

    /**
     * The request ID travels in the "message" extra.
     */
    private DriverNotificationActionActivity open(String requestID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverNotificationActionActivity.class)
                .putExtra("message", requestID);
        return Robolectric.buildActivity(DriverNotificationActionActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheRequestAndAcceptOpensMainActivity() {
        // commit writes synchronously, so driverID is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("intime.executiveapp.prefs", 0).edit()
                .putString("driverID", "d1").commit();
        // The coordinates arrive as strings; the intent for MainActivity must carry them as
        // doubles.
        server.answer("/updateexecutivelocation", 200, "[{\"request_id\":\"7\",\"customer_name\":\"Asha\","
                + "\"customer_phone\":\"98450\",\"pick_addr1\":\"MG Road\",\"pickup_date\":\"5-3-2026\","
                + "\"pickup_time\":\"17:0 PM\",\"customer_id\":\"c1\",\"requested_vehicle\":\"SEDAN\","
                + "\"latitude\":\"12.97\",\"longitude\":\"77.59\"}]");
        DriverNotificationActionActivity activity = open("7");

        // The first request to the path is the lookup, keyed by request_id.
        assertEquals("7", server.await("/updateexecutivelocation", 1).get("request_id"));
        waitFor(() -> text(activity, R.id.customer_name_id).equals("Asha"));
        // The pickup date and time are shown joined by a newline.
        assertEquals("5-3-2026\n17:0 PM", text(activity, R.id.pickup_time_id));

        // The reply is swapped before tapping accept, so the second request gets the assignment
        // answer.
        server.answer("/updateexecutivelocation", 200, "customer_request_assigned_ok");
        activity.findViewById(R.id.acceptRequest).performClick();
        // The dialog raised by accept is dismissed with its neutral button; count 2 then waits for
        // the second request to the path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Map<String, String> query = server.await("/updateexecutivelocation", 2);
        assertEquals("driver_accpeted", query.get("request_state"));
        assertEquals("SEDAN", query.get("assigned_vehicle"));

        waitFor(activity::isFinishing);
        // getNextStartedActivity returns the intent the activity started before it finished.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("requestID"));
        assertEquals("Asha", started.getStringExtra("CustomerName"));
        assertEquals("d1", started.getStringExtra("driverID"));
        // The string "77.59" arrives in the intent as a double.
        assertEquals(77.59, started.getDoubleExtra("LongiTude", 0), 1e-9);
    }

    @Test
    public void lookupShowsOnlyTheRowWithThisIdAndClosesWhenItFails() {
        // Three rows: ID 17 with an empty latitude, ID 7, and one with no ID. Opening "17" must
        // show the first row's customer only, and the other rows must not stop the lookup.
        server.answer("/updateexecutivelocation", 200, "[{\"request_id\":\"17\",\"customer_name\":\"Asha\",\"latitude\":\"\"},"
                + "{\"request_id\":\"7\",\"customer_name\":\"Ravi\"},{\"customer_name\":\"Meera\"}]");
        DriverNotificationActionActivity activity = open("17");
        waitFor(() -> activity.acceptRequest.getVisibility() == View.VISIBLE);
        assertEquals("Asha", text(activity, R.id.customer_name_id));

        // A 500 reply to the lookup makes the newly opened activity finish.
        server.answer("/updateexecutivelocation", 500, "");
        DriverNotificationActionActivity failed = open("18");
        waitFor(failed::isFinishing);
    }
}
