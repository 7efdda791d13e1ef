/*
 * Shows a pickup request passed in through intent extras, lets the driver record whether the
 * customer agreed and how many persons and bags there are, and sends the trip start to the server
 * when the start button is pressed. onCreate fills the shared static fields from the intent and
 * from the driver's last saved coordinates. The start button calls sendStartTripRequestToServer
 * only after Yes has been chosen. On success the response body becomes tripID and is stored in
 * shared preferences, and the OK button of SuccessDialog forwards the trip details to MainActivity
 * and closes this screen. On failure the start button comes back so the request can be sent again.
 */
package intime.executiveapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class PickupActivity extends AppCompatActivity {
    public static SharedPreferences sharedPreferences;
    /**
     * These are static, so every PickupActivity instance shares them and they outlive any one
     * screen; onCreate overwrites them from each new intent.
     */
    static String CustomerName = "", CustomerPhone = "", pickupAddress = "", pickupDate = "";
    static boolean customer_agreed;
    /**
     * Built in onCreate from saved preference coordinates, then read when the start request is
     * sent.
     */
    static Location driverLocation;
    static String requestID = "";
    static String customerID = "";
    static String ownerID = "";
    static String driverID = "";
    static String tripDateTime = "";
    static String dateText = "";
    static String timeText = "";
    static SharedPreferences.Editor editor;
    static String vechicleType = "";
    static String tripID = "";
    ProgressBar pbProgress;
    Context appContext;
    Rate rate;
    int no_of_adults = 0;
    int no_of_baggage = 0;
    Button start_meter_button;
    double initial_charge = 100;
    /**
     * booking is the base that updateCharges starts extra_charges from; nothing in this class
     * changes it from 0.
     */
    double extra_charges, booking = 0;
    public enum Rate {STANDARD, PREMIUM, EXTRA_PREMIUM}


    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_type);
        appContext = this.getApplicationContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Customer Information");
        sharedPreferences = getSharedPreferences("intime.executiveapp.prefs", MODE_PRIVATE);

        TextView textRequestID = (TextView) findViewById(R.id.request_id);
        TextView textCustomerName = (TextView) findViewById(R.id.customer_name_id);
        TextView textCustomerPhone = (TextView) findViewById(R.id.customer_phone_id);
        TextView textPickupTime = (TextView) findViewById(R.id.pickup_time_id);
        TextView textPickupFrom = (TextView) findViewById(R.id.pickup_from_id);
        pbProgress = (ProgressBar) findViewById(R.id.pbProgress);
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, hence the +1. Fields are not padded, so day 5 with month
        // index 2 gives "5-3-" followed by the year.
        dateText = "" + c.get(Calendar.DAY_OF_MONTH) + "-" + (mMonth + 1) + "-" + mYear;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // This is a 12-hour clock: hour 12 stays "12 PM" and hours 13 to 23 drop 12, so 14:30
        // gives "2:30 PM". Hours 0 to 11 are AM, with 0 kept as 0. Minutes are not padded, so 9:05
        // gives "9:5 AM".
        if (hour >= 12)
            timeText = "" + (hour > 12 ? hour - 12 : hour) + ":" + minute + " PM";
        else
            timeText = "" + hour + ":" + minute + " AM";

        // getStringExtra returns null for an absent key, so any of these fields may hold null
        // instead of the empty string they start with.
        vechicleType = getIntent().getStringExtra("vechicleType");
        CustomerName = getIntent().getStringExtra("CustomerName");
        CustomerPhone = getIntent().getStringExtra("CustomerPhone");
        pickupAddress = getIntent().getStringExtra("pickupAddress");
        pickupDate = getIntent().getStringExtra("pickupDate");
        requestID = getIntent().getStringExtra("requestID");
        customerID = getIntent().getStringExtra("customerID");
        ownerID = getIntent().getStringExtra("ownerID");
        driverID = getIntent().getStringExtra("driverID");
        // Records the local date and time when the screen was created; the request later sends
        // dateText and timeText as separate fields.
        tripDateTime = dateText + " " + timeText;

        textRequestID.setText(requestID);
        textCustomerName.setText(CustomerName);
        textCustomerPhone.setText(CustomerPhone);
        textPickupTime.setText(pickupDate);
        textPickupFrom.setText(pickupAddress);
        // The provider name is left empty because only the coordinates are used. They are read as
        // floats saved under currentLatitude and currentLongitude, and each defaults to 0 when
        // nothing was saved.
        driverLocation = new Location("");
        driverLocation.setLatitude(sharedPreferences.getFloat("currentLatitude", 0));
        driverLocation.setLongitude(sharedPreferences.getFloat("currentLongitude", 0));


        // A new screen starts without agreement; a recreated one keeps the choice its radio shows.
        if (savedInstanceState == null) customer_agreed = false;
        RadioButton radioButton_PickupNo = (RadioButton) findViewById(R.id.pickup_no);
        radioButton_PickupNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customer_agreed = false;

            }
        });

        RadioButton radioButton_PickupYes = (RadioButton) findViewById(R.id.pickup_yes);
        radioButton_PickupYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customer_agreed = true;
            }
        });

        SeekBar seekBar_no_of_persons = (SeekBar) findViewById(R.id.no_of_persons_seekbar);
        // This is set before the listener is attached, so the initial 1 neither updates the label
        // nor no_of_adults, which stays 0 until the bar moves.
        seekBar_no_of_persons.setProgress(1);
        final TextView seekBarValuePerson = (TextView) findViewById(R.id.no_of_persons_seekbar_seekbarvalue);
        seekBar_no_of_persons.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Every change, whether by the user or by code, updates the label and the count
                // and then recomputes the charges.
                seekBarValuePerson.setText(String.valueOf(progress));
                no_of_adults = progress;
                updateCharges();

            }
        });

        SeekBar seekBar_no_of_children = (SeekBar) findViewById(R.id.no_of_children_seekbar);
        final TextView seekBarValueChildren = (TextView) findViewById(R.id.no_of_children_seekbar_seekbarvalue);
        seekBar_no_of_children.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                seekBarValueChildren.setText(String.valueOf(progress));
                // This bar's progress is stored as no_of_baggage, which selects the baggage tier
                // in updateCharges.
                no_of_baggage = progress;
                updateCharges();
            }
        });

        start_meter_button = (Button) findViewById(R.id.start_meter_button);
        start_meter_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // customer_agreed holds this screen's Yes/No choice.
                if (customer_agreed == true) {
                    sendStartTripRequestToServer();
                }
            }
        });
    }

    protected void sendStartTripRequestToServer() {

        // Uses the device locale's date and time at the moment of sending, separate from the
        // screen-creation time held in dateText and timeText.
        String CustomertripDateTime = DateFormat.getDateTimeInstance().format(new Date());
        // The button is hidden while the request is pending so the trip cannot be started twice.
        // onFailure shows it again; onSuccess leaves it hidden because the screen moves on.
        start_meter_button.setVisibility(View.INVISIBLE);


        RequestParams requestParams = new RequestParams();
        requestParams.put("request_id", requestID);
        requestParams.put("customer_id", customerID);
        requestParams.put("owner_id", ownerID);
        requestParams.put("driver_id", driverID);
        requestParams.put("customer_name", CustomerName);
        requestParams.put("trip_source_address", pickupAddress);
        requestParams.put("customer_pick_date", pickupDate);
        requestParams.put("trip_start_time", timeText);
        requestParams.put("trip_start_date", dateText);
        requestParams.put("customer_trip_date_time", CustomertripDateTime);
        requestParams.put("trip_vehicle_info", vechicleType);
        if (driverLocation != null) {
            requestParams.put("trip_start_latitude", driverLocation.getLatitude());
            requestParams.put("trip_start_longitude", driverLocation.getLongitude());
        }
        // The endpoint comes from a string resource, and all parameters are sent as a GET query.
        String url = getString(R.string.new_user);
        pbProgress.setVisibility(View.VISIBLE);

        LoopjHttpClient.get(url, requestParams, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                pbProgress.setVisibility(View.GONE);
                // The dialog is shown before tripID is set, but the rest of this handler runs
                // before any button press, so the OK handler reads the new tripID.
                SuccessDialog("Customer Trip is accepted ! T");
                // The response body, trimmed, is taken as the trip ID. Every line-break form left
                // inside becomes "-", so a multi-line body is joined with dashes.
                tripID = new String(response).trim();
                tripID = tripID.replace(System.getProperty("line.separator"), "-");
                tripID = tripID.replace("\n", "-");
                tripID = tripID.replace("\n\r", "-");
                tripID = tripID.replace("\r\n", "-");
                tripID = tripID.replace("\r", "-");
                tripID = tripID.trim();
                editor = sharedPreferences.edit();
                // Stores the trip ID followed by the customer ID, so "T7" and "42" are saved as
                // "T742". apply writes in the background and commit writes at once; both save the
                // same edit.
                editor.putString("tripID", tripID + customerID);
                editor.apply();
                editor.commit();
            }

            // This method is called when the API returned any error response.
            public void onFailure(int statusCode,  Header[] headers, byte[] errorResponse, Throwable e) {
                ErrorDialog();
                start_meter_button.setVisibility(View.VISIBLE);
                pbProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The only way out of this dialog is the OK button. It hands the trip and customer fields to
     * MainActivity and then finishes this activity, so Back does not return here.
     */
    void SuccessDialog(String Text) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(getString(R.string.pickup_from));
        dlgAlert.setMessage(Text);
        dlgAlert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                Bundle bundle = new Bundle();
                // String.valueOf on the enum gives its name, "STANDARD".
                bundle.putString("Rate", String.valueOf(Rate.STANDARD));
                bundle.putString("tripID", tripID);
                bundle.putString("requestID", requestID);
                bundle.putString("customerID", customerID);
                bundle.putString("ownerID", ownerID);
                bundle.putString("driverID", driverID);
                bundle.putString("pickupAddress", pickupAddress);
                bundle.putString("CustomerName", CustomerName);
                bundle.putString("CustomerPhone", CustomerPhone);
                mainIntent.putExtras(bundle);
                startActivity(mainIntent);
                finish();
            }
        });
        dlgAlert.create().show();
    }

    void ErrorDialog() {
        pbProgress.setVisibility(View.GONE);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PickupActivity.this);
        dlgAlert.setTitle(getString(R.string.send_request));
        // The message resource is formatted with this text as its argument.
        dlgAlert.setMessage(getString(R.string.request_send_error, "Error in send Request"));
        dlgAlert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dlgAlert.create().show();

    }

    /**
     * Extra charges start from booking, add 1 for each adult beyond the first, and add one baggage
     * tier: 3 for more than 6, 2 for 5 or 6, and 1 for 2 to 4. For example, 3 adults and 5 bags
     * give 0 + 2 + 2 = 4.
     */
    public void updateCharges() {
        extra_charges = booking;
        if (no_of_adults > 1) {
            extra_charges = extra_charges + (no_of_adults - 1) * 1;
        }
        if (no_of_baggage > 6) {
            extra_charges = extra_charges + 3;
        } else if (no_of_baggage > 4) {
            extra_charges = extra_charges + 2;
        } else if (no_of_baggage > 1) {
            extra_charges = extra_charges + 1;
        }
        rate = Rate.STANDARD;
    }

    /**
     * Shows a help dialog that cannot be dismissed with Back or by touching outside it; only its
     * Close button cancels it.
     */
    public void displaybookhelp(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("T")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }
}
