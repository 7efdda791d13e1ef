/*
 * Robolectric tests for MainActivity's three modes against a TestServer: the request list and its
 * row tap, the pickup button of an accepted request, the fare at the end of a trip, and the GPS
 * path that buffers fixes and uploads them. Fixes are injected through the shadow LocationManager.
 * The test shares the preferences with the activity by using the same file name. Each check reads
 * back the query the server saw or the intent the activity started.
 */
package intime.executiveapp;

import static intime.executiveapp.TestServer.text;
import static intime.executiveapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TestServer server = new TestServer();

    /**
     * The same file the activity uses, so values written here are what it reads.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("intime.executiveapp.prefs", Context.MODE_PRIVATE);

    /**
     * Callers pass an intent holding only extras; the component is set here.
     */
    private MainActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Pops the next started intent and checks which screen it targets.
     */
    private Intent nextStarted(MainActivity activity, Class<?> screen) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void homeListsTheServersRequestsAndATapOpensDriverAction() {
        // Two rows: the second carries every field the tap copies, the first only ID, name and
        // address.
        server.answer("/updateexecutivelocation", 200, "[{\"request_id\":\"7\",\"customer_name\":\"Asha\",\"pick_addr1\":\"MG Road\"},"
                + "{\"request_id\":\"8\",\"customer_name\":\"Ravi\",\"pick_addr1\":\"Airport\",\"pickup_date\":\"5-3-2026\","
                + "\"pickup_time\":\"17:0 PM\",\"requested_vehicle\":\"SUV\",\"latitude\":\"13.2\",\"longitude\":\"77.7\"}]");
        MainActivity activity = open(new Intent());
        ListView list = activity.findViewById(R.id.requestList);
        // The list fills asynchronously after the server replies.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter builds row 1 so its address field can be checked.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Airport", ((TextView) row.findViewById(R.id.textRequestPickupAddress)).getText().toString());

        // Position 1 selects the second element of the activity's requests array.
        list.performItemClick(row, 1, 1);
        Intent started = nextStarted(activity, DriverActionActivity.class);
        assertEquals("8", started.getStringExtra("requestID"));
        assertEquals("SUV", started.getStringExtra("vechicleType"));
        // Date and time are joined by a newline, as the activity builds them.
        assertEquals("5-3-2026\n17:0 PM", started.getStringExtra("pickupDate"));
        // The string "13.2" arrives as a double.
        assertEquals(13.2, started.getDoubleExtra("Latitude", 0), 1e-9);
    }

    @Test
    public void anAcceptedRequestsPickupOpensPickupActivity() {
        // A requestID extra without tripID selects the accepted-request mode, which makes no list
        // request.
        MainActivity activity = open(new Intent().putExtra("requestID", "7").putExtra("CustomerName", "Asha"));
        assertEquals("Asha", text(activity, R.id.customer_name_id));
        activity.findViewById(R.id.pickup_button).performClick();
        Intent started = nextStarted(activity, PickupActivity.class);
        assertEquals("7", started.getStringExtra("requestID"));
        assertEquals("Asha", started.getStringExtra("CustomerName"));
    }

    @Test
    public void endTripAsksForTheDistanceAndOpensPaymentWithTheFare() {
        // Committed before opening, so onCreate reads 12.0, 77.5 as the trip origin.
        preferences.edit().putFloat("currentLatitude", 12.0f).putFloat("currentLongitude", 77.5f).commit();
        MainActivity activity = open(new Intent().putExtra("tripID", "T42").putExtra("Rate", "STANDARD").putExtra("CustomerName", "Asha"));
        // Changed after onCreate, so only the destination, which is read at tap time, moves to
        // 12.25.
        preferences.edit().putFloat("currentLatitude", 12.25f).commit();
        // An empty routes list must show the error dialog and keep the trip open.
        server.answer("/maps/api/directions/json", 200, "{\"routes\":[]}");
        activity.findViewById(R.id.end_trip_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The request could not be sent: Error in send Request", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(activity.isFinishing());

        // 11000 m, so the fare at STANDARD is 100 + 11 × 10 = 210.
        server.answer("/maps/api/directions/json", 200, "{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"11.0 km\",\"value\":11000},"
                + "\"end_address\":\"Airport\"}]}],\"status\":\"OK\"}");
        activity.findViewById(R.id.end_trip_button).performClick();
        // Count 2 is the second directions request, the one made after the empty reply.
        Map<String, String> query = server.await("/maps/api/directions/json", 2);
        assertEquals("12.0,77.5", query.get("origin"));
        assertEquals("12.25,77.5", query.get("destination"));
        assertEquals("metric", query.get("units"));
        assertEquals("driving", query.get("mode"));

        waitFor(activity::isFinishing);
        Intent started = nextStarted(activity, PaymentActivity.class);
        // The distance is passed through in metres.
        assertEquals(11000, started.getDoubleExtra("tripDistance", 0), 0);
        assertEquals(100 + 11 * 10, started.getDoubleExtra("tripCost", 0), 1e-9);
        assertEquals("Airport", started.getStringExtra("destinationAddress"));
        // The trip's own extras are copied to the payment intent.
        assertEquals("T42", started.getStringExtra("tripID"));
        assertEquals("Asha", started.getStringExtra("CustomerName"));
    }

    /**
     * Each fix carries its time in seconds from zero and an elapsed-realtime stamp advanced by the
     * same amount. The callers step by 60 s and one degree of latitude, well beyond the 10 s and
     * 10 m minimums the activity asks for.
     */
    private void fix(LocationManager locationManager, double latitude, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(77.5);
        location.setTime(second * 1000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 1_000_000_000L);
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void eachFixIsKeptAndUploadedWithTheSamplesThatFailedBefore() throws JSONException {
        // Granted before opening, so onCreate starts updates without asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The accepted-request mode keeps the list fetch out of this test.
        MainActivity activity = open(new Intent().putExtra("requestID", "7"));
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // The first upload fails, so the 12.0 sample must stay buffered.
        server.answer("/updateofflinedata", 500, "");
        fix(locationManager, 12.0, 0);
        server.await("/updateofflinedata", 1);
        // Uploads succeed from here on, so the next upload carries both samples.
        server.answer("/updateofflinedata", 200, "ok");
        fix(locationManager, 13.0, 60);
        Map<String, String> query = server.await("/updateofflinedata", 2);
        // Two samples in order; the second has location_index 2 because it is the second fix.
        assertEquals("2", query.get("location_count"));
        JSONArray samples = new JSONArray(query.get("location_data"));
        assertEquals("12.0", samples.getJSONObject(0).getString("latitude"));
        assertEquals("13.0", samples.getJSONObject(1).getString("latitude"));
        assertEquals("2", samples.getJSONObject(1).getString("location_index"));
        // The latest fix is also stored as a float for endTrip.
        assertEquals(13.0f, preferences.getFloat("currentLatitude", 0), 0);

        // After the success, the toast reports two samples sent.
        waitFor(() -> " Offline Data 2 sent to server !".equals(ShadowToast.getTextOfLatestToast()));
        fix(locationManager, 14.0, 120);
        // The success emptied the buffer, so the third upload carries only 14.0.
        assertEquals("1", server.await("/updateofflinedata", 3).get("location_count"));
        waitFor(() -> " Offline Data 1 sent to server !".equals(ShadowToast.getTextOfLatestToast()));

        // 15.0's upload succeeds after 16.0 was taken, and 16.0's own upload fails: 16.0 is kept.
        server.gate = new CountDownLatch(1);
        // The upload for 15.0 is held at the gate.
        fix(locationManager, 15.0, 180);
        server.await("/updateofflinedata", 4);
        // The answer is switched to failure before 16.0, so the upload made for 16.0 fails.
        server.answer("/updateofflinedata", 500, "");
        fix(locationManager, 16.0, 240);
        // Releasing the gate lets the success for 15.0 land after 16.0 was buffered.
        server.gate.countDown();
        server.await("/updateofflinedata", 5);
        waitFor(() -> " Offline Data 2 sent to server !".equals(ShadowToast.getTextOfLatestToast()));
        server.answer("/updateofflinedata", 200, "ok");
        fix(locationManager, 17.0, 300);
        // The upload for 17.0 carries two samples with 16.0 first: the late success did not drop
        // 16.0, and 15.0 is not sent again.
        samples = new JSONArray(server.await("/updateofflinedata", 6).get("location_data"));
        assertEquals(2, samples.length());
        assertEquals("16.0", samples.getJSONObject(0).getString("latitude"));
    }
}
