package intime.executiveapp;

import static intime.executiveapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import java.util.Map;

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
        server.answer("/new_user", 200, "T42");
        PickupActivity activity = open();
        View start = activity.findViewById(R.id.start_meter_button);

        activity.findViewById(R.id.pickup_no).performClick();
        start.performClick();
        assertEquals(View.VISIBLE, start.getVisibility());

        activity.findViewById(R.id.pickup_yes).performClick();
        start.performClick();
        Map<String, String> query = server.await("/new_user", 1);
        assertEquals("7", query.get("request_id"));
        assertEquals("12.5", query.get("trip_start_latitude"));

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && PickupActivity.tripID.equals("T42"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(activity::isFinishing);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("T42", started.getStringExtra("tripID"));
        assertEquals("STANDARD", started.getStringExtra("Rate"));
        assertEquals(1, server.queries("/new_user").size());
    }

    @Test
    public void extraChargesCountAdultsBeyondTheFirstAndBaggageTiers() {
        PickupActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.no_of_persons_seekbar)).setProgress(3);
        SeekBar baggage = activity.findViewById(R.id.no_of_children_seekbar);
        int[] bags = {1, 2, 4, 5, 6, 7};
        double[] charges = {2, 3, 3, 4, 4, 5};
        for (int i = 0; i < bags.length; i++) {
            baggage.setProgress(bags[i]);
            assertEquals("bags " + bags[i], charges[i], activity.extra_charges, 0);
        }
        assertTrue(activity.rate == PickupActivity.Rate.STANDARD);
    }
}
