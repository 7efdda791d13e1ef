/*
 * Runs the executive's main screen in one of three modes, chosen in onCreate from the launching
 * intent: a list of pending requests fetched from the server, an accepted request with a pickup
 * button, or a running trip with an end-trip button. In every mode it also listens for GPS fixes
 * once location permission is granted. Each fix is written to the shared preferences, appended to
 * the offline buffer and uploaded. Ending a trip takes the origin stored at start and the latest
 * stored fix, asks the Directions service for the distance, turns it into a fare and hands
 * everything to PaymentActivity.
 */
package intime.executiveapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import intime.executiveapp.POJO.Example;
import intime.executiveapp.app.AppConfig;
import intime.executiveapp.app.AppController;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * The launcher. Without a "requestID" extra it lists the pending customer requests; with one it
 * shows the accepted request until the pickup; with a "tripID" it shows the running trip until it
 * ends. Meanwhile it records each location fix and uploads it.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    SharedPreferences sharedPreferences;
    /**
     * Buffers location samples; onLocationChanged writes each fix to it and then asks it to
     * upload.
     */
    OffLineLocationData offLineLocationData;
    LocationManager locationManager;
    Context appContext;
    // The pending requests, in the order of the list's rows.
    JSONArray requests = new JSONArray();
    // Where the executive was when the trip started.
    float originLatitude, originLongitude;
    /**
     * Base fare added to the per-km charge in endTrip: 11000 m at STANDARD gives 100 + 11 × 10 =
     * 210.
     */
    double initial_charge = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext = getApplicationContext();
        sharedPreferences = getSharedPreferences("intime.executiveapp.prefs", MODE_PRIVATE);

        offLineLocationData = new OffLineLocationData(appContext);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // If the permission is already granted, updates start at once. Otherwise the request uses
        // code 1, and onRequestPermissionsResult starts the updates if the user allows them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        // These views are filled in every mode; when an extra is absent, its view shows nothing.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.trip_id)).setText(intent.getStringExtra("tripID"));
        ((TextView) findViewById(R.id.customer_name_id)).setText(intent.getStringExtra("CustomerName"));
        ((TextView) findViewById(R.id.customer_phone_id)).setText(intent.getStringExtra("CustomerPhone"));
        ((TextView) findViewById(R.id.pickup_Address_id)).setText(intent.getStringExtra("pickupAddress"));

        // tripID is tested before requestID, so an intent that carries both shows the trip screen.
        if (intent.hasExtra("tripID")) {
            setTitle("Trip");
            // The origin is the last fix stored before this screen opened; endTrip reads the
            // stored fix again at tap time as the destination. If no fix has been stored yet, both
            // default to 0.
            originLatitude = sharedPreferences.getFloat("currentLatitude", 0);
            originLongitude = sharedPreferences.getFloat("currentLongitude", 0);
            Button endTripButton = findViewById(R.id.end_trip_button);
            endTripButton.setVisibility(View.VISIBLE);
            endTripButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    endTrip();
                }
            });
        } else if (intent.hasExtra("requestID")) {
            setTitle("Accepted Request");
            Button pickupButton = findViewById(R.id.pickup_button);
            pickupButton.setVisibility(View.VISIBLE);
            pickupButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // PickupActivity reads the same extras this screen was given.
                    Intent pickupIntent = new Intent(appContext, PickupActivity.class);
                    pickupIntent.putExtras(getIntent());
                    startActivity(pickupIntent);
                }
            });
        } else {
            setTitle("Customer Requests");
            ListView requestList = findViewById(R.id.requestList);
            requestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes requests directly, because the adapter's arrays
                    // were built from this array in the same order.
                    JSONObject jobj = requests.optJSONObject(position);
                    Intent actionIntent = new Intent(appContext, DriverActionActivity.class);
                    actionIntent.putExtra("CustomerName", jobj.optString("customer_name"));
                    actionIntent.putExtra("CustomerPhone", jobj.optString("customer_phone"));
                    actionIntent.putExtra("pickupAddress", jobj.optString("pick_addr1"));
                    // Date and time are joined with a newline so they show on two lines, the same
                    // way the list rows show them.
                    actionIntent.putExtra("pickupDate", jobj.optString("pickup_date") + "\n" + jobj.optString("pickup_time"));
                    actionIntent.putExtra("requestID", jobj.optString("request_id"));
                    actionIntent.putExtra("customerID", jobj.optString("customer_id"));
                    actionIntent.putExtra("vechicleType", jobj.optString("requested_vehicle"));
                    // optDouble also parses numeric strings such as "13.2"; a missing or
                    // unparsable value gives NaN.
                    actionIntent.putExtra("Latitude", jobj.optDouble("latitude"));
                    actionIntent.putExtra("LongiTude", jobj.optDouble("longitude"));
                    // The owner and driver IDs come from the preferences and are empty until they
                    // are stored.
                    actionIntent.putExtra("ownerID", sharedPreferences.getString("ownerID", ""));
                    actionIntent.putExtra("driverID", sharedPreferences.getString("driverID", ""));
                    startActivity(actionIntent);
                }
            });
            // Only the list mode contacts the request server.
            getCustomerRequests(requestList);
        }
    }

    /**
     * Loads the pending requests. The server answers them as a JSON array, or no_request.
     */
    void getCustomerRequests(final ListView requestList) {
        RequestParams params = new RequestParams();
        params.put("company_name", AppController.company_name);
        params.put("manager_id", AppController.manager_id);
        // The handler is created on the UI thread, so loopj delivers onSuccess there and the
        // adapter can be set directly.
        LoopjHttpClient.get(getString(R.string.updateexecutivelocation), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    // The field is replaced only when parsing succeeds, so a non-JSON answer keeps
                    // the previous array and leaves the list as it was.
                    requests = new JSONArray(res);
                } catch (JSONException e) {
                    // no_request is not JSON: nothing is pending.
                    return;
                }
                int count = requests.length();
                // Four parallel arrays with one slot per request, in the array's order, so row i
                // maps back to element i of requests.
                String[] requestIDs = new String[count], customerNames = new String[count];
                String[] pickupAddresses = new String[count], pickupDates = new String[count];
                for (int i = 0; i < count; i++) {
                    JSONObject jobj = requests.optJSONObject(i);
                    requestIDs[i] = jobj.optString("request_id");
                    customerNames[i] = jobj.optString("customer_name");
                    pickupAddresses[i] = jobj.optString("pick_addr1");
                    pickupDates[i] = jobj.optString("pickup_date") + "\n" + jobj.optString("pickup_time");
                }
                requestList.setAdapter(new RequestArrayAdaptor(MainActivity.this, requestIDs, customerNames, pickupAddresses, pickupDates, appContext));
            }

            // A failed fetch is ignored: the list keeps whatever adapter it had, which is none on
            // the first load.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            }
        });
    }

    /**
     * Asks for the distance from the trip's origin to here, then opens PaymentActivity with the
     * fare.
     */
    void endTrip() {
        // A new Retrofit client is built on each tap; the base URL comes from a string resource.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.directions_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RetrofitMaps service = retrofit.create(RetrofitMaps.class);
        // Concatenating the floats gives text such as "12.0,77.5", the lat,lng form the Directions
        // query takes.
        String origin = originLatitude + "," + originLongitude;
        // Read at tap time, so the destination is the most recent fix that onLocationChanged
        // stored.
        String destination = sharedPreferences.getFloat("currentLatitude", 0) + "," + sharedPreferences.getFloat("currentLongitude", 0);
        Call<Example> call = service.getDistanceDuration("metric", origin, destination, "driving");
        // The call runs asynchronously, and the screen stays usable until onResponse or onFailure
        // runs.
        call.enqueue(new Callback<Example>() {
            @Override
            public void onResponse(Response<Example> response, Retrofit retrofit) {
                Example example = response.body();
                // A non-success reply has a null body, and a reply with no route, such as
                // {"routes":[]}, has an empty list. Both show the error dialog and keep the trip
                // open.
                if (example == null || example.routes == null || example.routes.isEmpty()) {
                    ErrorDialog();
                    return;
                }
                // Only the first leg of the first route is used; its distance.value is in metres.
                Example.Leg leg = example.routes.get(0).legs.get(0);
                // The Rate extra must name a PickupActivity.Rate constant such as STANDARD;
                // AppConfig.perKmCharge turns it into 10, 15 or 20 per km.
                PickupActivity.Rate rate = PickupActivity.Rate.valueOf(getIntent().getStringExtra("Rate"));

                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                // Calendar months start at 0, hence the +1; the day and month are not zero-padded.
                String dateText = c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR);
                // Twelve-hour clock: hour 17 with minute 5 gives "5:5 PM", and hour 12 stays 12
                // with PM. Minutes are not padded.
                String timeText = (hour > 12 ? hour - 12 : hour) + ":" + c.get(Calendar.MINUTE) + (hour >= 12 ? " PM" : " AM");

                // PaymentActivity reads the trip's extras under the names this screen was given.
                Intent paymentIntent = new Intent(appContext, PaymentActivity.class);
                paymentIntent.putExtras(getIntent());
                // Fare = base + km × rate: 11000 m at PREMIUM gives 100 + 11 × 15 = 265.
                paymentIntent.putExtra("tripCost", initial_charge + leg.distance.value / 1000.0 * AppConfig.perKmCharge(rate));
                // The raw distance in metres, passed as a double.
                paymentIntent.putExtra("tripDistance", (double) leg.distance.value);
                paymentIntent.putExtra("trip_finish_date", dateText);
                paymentIntent.putExtra("trip_finish_time", timeText);
                paymentIntent.putExtra("destinationAddress", leg.end_address);
                startActivity(paymentIntent);
                // Finishing removes the trip screen, so pressing Back from payment does not return
                // to it.
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure shows the same dialog as a reply with no usable route.
                ErrorDialog();
            }
        });
    }

    /**
     * The neutral OK button has no listener, so tapping it only dismisses the dialog.
     */
    void ErrorDialog() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.this);
        dlgAlert.setTitle(getString(R.string.send_request));
        // The resource takes one format argument, and the fixed text fills it.
        dlgAlert.setMessage(getString(R.string.request_send_error, "Error in send Request"));
        dlgAlert.setNeutralButton(R.string.ok, null);
        dlgAlert.create().show();
    }

    void startLocationUpdates() {
        // Asks for GPS fixes no more often than every 10000 ms and only after at least 10 m of
        // movement; they arrive in this activity's onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was cancelled; only the first entry is checked because
        // only one permission was asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    /**
     * Keeps the fix in the preferences, then buffers it and uploads the buffer: samples whose
     * upload failed go out again with this one.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The floats serve endTrip's distance query. location_index grows by one per fix and
        // survives restarts because it lives in the preferences. apply changes the in-memory
        // values at once, so anything reading these preferences right after sees this fix.
        sharedPreferences.edit()
                .putFloat("currentLatitude", (float) location.getLatitude())
                .putFloat("currentLongitude", (float) location.getLongitude())
                .putString("latitude", String.valueOf(location.getLatitude()))
                .putString("longitude", String.valueOf(location.getLongitude()))
                .putString("dateTimeString", DateFormat.getDateTimeInstance().format(new Date(location.getTime())))
                .putInt("location_index", sharedPreferences.getInt("location_index", 0) + 1)
                .apply();
        // Writing before sending puts this fix into the same upload as any samples still buffered
        // from failed attempts.
        offLineLocationData.writeLocationData(appContext);
        offLineLocationData.sendOfflineLocationData(appContext);
    }

    // Older Androids have no default for these.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops GPS callbacks once the activity is gone, so no further fixes reach it.
        locationManager.removeUpdates(this);
    }
}
