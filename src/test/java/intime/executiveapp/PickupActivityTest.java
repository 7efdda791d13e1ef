/*
 * Tests PickupActivity's start-meter flow and its extra-charge arithmetic. The first test pins the
 * default time zone so the local clock reads about a chosen hour:30, answers /new_user with a trip
 * id, and checks that the meter starts only after pickup_yes. It then checks that the start query
 * carries the request id, the latitude from preferences and a 12-hour start time. After the
 * dialog's neutral button it expects MainActivity to be started with the trip id and STANDARD
 * rate. It repeats the check with a second activity. The second test sets the persons and baggage
 * seek bars and compares extra_charges with a table of expected values.
 */
package intime.executiveapp;

import static intime.executiveapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PickupActivityTest {
    @Rule
    public TestServer server = new TestServer();

    /**
     * Captured when the test instance is built, before any setLocalTime call, so that
     * restoreTimeZone can put back the machine's zone.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    /** Sets the default time zone so that the local clock reads about hour:30 now. */
    private static void setLocalTime(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Offset in minutes from UTC to the wanted local time. For example, UTC 07:10 with hour 12
        // gives 720 + 30 - 420 - 10 = 320, which is GMT+05:20 and a local reading of 12:30.
        int offset = hour * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE);
        // Builds a custom GMT id with an explicit sign and two-digit hours and minutes. With hour
        // 12 the offset stays between -11:29 and +12:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @After
    public void restoreTimeZone() {
        // Runs after each test, so a zone set by setLocalTime does not leak into later tests.
        TimeZone.setDefault(timeZone);
    }

    private PickupActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickupActivity.class)
                .putExtra("requestID", "7")
                .putExtra("customerID", "c1")
                .putExtra("CustomerName", "Asha");
        return Robolectric.buildActivity(PickupActivity.class, intent).setup().get();
    }

    @Test
    public void startMeterSendsTheTripStartOnlyOnceTheCustomerAgrees() {
        RuntimeEnvironment.getApplication().getSharedPreferences("intime.executiveapp.prefs", 0).edit()
                .putFloat("currentLatitude", 12.5f).commit();
        // The body ends in CRLF, yet the wait below expects tripID to equal plain "T42".
        server.answer("/new_user", 200, "T42\r\n");
        setLocalTime(12);
        PickupActivity activity = open();
        View start = activity.findViewById(R.id.start_meter_button);

        // Answering "no" to pickup and then pressing start must leave the start button visible,
        // with no query sent.
        activity.findViewById(R.id.pickup_no).performClick();
        start.performClick();
        assertEquals(View.VISIBLE, start.getVisibility());

        activity.findViewById(R.id.pickup_yes).performClick();
        start.performClick();
        Map<String, String> query = server.await("/new_user", 1);
        assertEquals("7", query.get("request_id"));
        // The float 12.5 stored in preferences reaches the query as the string "12.5".
        assertEquals("12.5", query.get("trip_start_latitude"));
        // The time is in 12-hour format with AM/PM; the pattern allows minutes 30–39 because the
        // clock keeps running after setLocalTime.
        assertTrue(query.get("trip_start_time"), query.get("trip_start_time").matches("12:3\\d PM"));

        // Waits for both the dialog and the static PickupActivity.tripID, since the reply is
        // applied on the main looper.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && PickupActivity.tripID.equals("T42"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(activity::isFinishing);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("T42", started.getStringExtra("tripID"));
        assertEquals("STANDARD", started.getStringExtra("Rate"));
        // The stored trip id is the trip id followed by the customer id: "T42" + "c1".
        assertEquals("T42c1", activity.getSharedPreferences("intime.executiveapp.prefs", 0).getString("tripID", ""));

        // The next request's customer has not agreed yet.
        setLocalTime(13);
        // A new activity must not inherit the earlier pickup_yes answer, so its first start press
        // is expected to do nothing.
        PickupActivity next = open();
        View nextStart = next.findViewById(R.id.start_meter_button);
        nextStart.performClick();
        assertEquals(View.VISIBLE, nextStart.getVisibility());
        next.findViewById(R.id.pickup_yes).performClick();
        nextStart.performClick();
        // The second /new_user query is selected by count, and 13:30 local time appears as 1:3x
        // PM.
        assertTrue(server.await("/new_user", 2).get("trip_start_time").matches("1:3\\d PM"));
    }

    @Test
    public void extraChargesCountAdultsBeyondTheFirstAndBaggageTiers() {
        PickupActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.no_of_persons_seekbar)).setProgress(3);
        // The seek bar with the children id is used here as the baggage count.
        SeekBar baggage = activity.findViewById(R.id.no_of_children_seekbar);
        int[] bags = {1, 2, 4, 5, 6, 7};
        // With persons progress 3, the charge rises by one from 1 to 2 bags, from 4 to 5 bags and
        // from 6 to 7 bags, and it holds between those points.
        double[] charges = {2, 3, 3, 4, 4, 5};
        for (int i = 0; i < bags.length; i++) {
            baggage.setProgress(bags[i]);
            // A delta of 0 requires an exact match.
            assertEquals("bags " + bags[i], charges[i], activity.extra_charges, 0);
        }
        assertTrue(activity.rate == PickupActivity.Rate.STANDARD);
    }
}
