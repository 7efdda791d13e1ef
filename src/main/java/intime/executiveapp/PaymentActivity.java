/*
 * Shows the summary of a finished trip and records its payment with the server. onCreate reads
 * trip figures and IDs from the launching intent and profile values from the app's private
 * preferences, formats date, time, amount and distance for the labels, and lets radio buttons
 * choose cash, wallet or PAYTM. The confirm button calls sendPaymentDetailsToServer, which puts
 * the trip cost into the chosen method's amount and issues one request. Success shows a dialog
 * that closes the activity and reports the executive idle; failure shows an error dialog and
 * restores the button. Much of the state is static, so it survives across instances within the
 * process.
 */
package intime.executiveapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import intime.executiveapp.app.AppConfig;
import intime.executiveapp.app.AppController;

import java.text.NumberFormat;
import java.util.Calendar;

public class PaymentActivity extends AppCompatActivity {

    //payment entity
    static String profile_name = "";
    static String profile_email = "";
    static String profile_phonenumber = "";
    static String profile_pics = "";
    static String profile_token = "";

    //shared preference
    public static SharedPreferences sharedPreferences;

    static String dateText ="";
    static String timeText = "";

    /**
     * Starts true, and every radio handler sets it true again; no statement in this class sets it
     * to false.
     */
    static boolean payment_selected = true;

    static String CustomerName = "";
    static String CustomerPhone = "" ;
    /**
     * The "not set" defaults are overwritten in onCreate by intent extras, which are null when
     * absent.
     */
    static String pickupAddress = "not set";
    static String destinationAddress = "not set";
    static String requestID = "";

    /**
     * Only the radio handlers and a fresh onCreate change this; sendPaymentDetailsToServer
     * compares it case-insensitively.
     */
    static String tripPaymentMethod = "CASH";

    static String customerID = "";
    static String ownerID = "";
    static String driverID = "";
    static String paymentID = "";
    static String tripID = "";
    static String paymentDateTime = "";
    static String tripFinishTime = "";
    static String tripFinishDate = "";
    static String owner_mobile_no = "";

    Context appContext;
    Button confirm_payment_button;
    ProgressBar pbProgress;
    int no_of_adults = 0, no_of_baggage = 0;
    double booking = 0.0, initial_charge  = 0.0, extra_charges = 0.0, tripCost = 0.0, tripDistance = 0.0;

    /**
     * Amounts go to the server as strings; creditPaymentAmount is never changed here and always
     * goes out as "0".
     */
    String cashPaymentAmount = "0";
    String creditPaymentAmount = "0" ;
    String walletPaymentAmount = "0";
    String paytmPaymentAmount = "0";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);
        appContext = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Payment Information");

        sharedPreferences = getSharedPreferences("intime.executiveapp.prefs", Context.MODE_PRIVATE);

        TextView tripId = (TextView) findViewById(R.id.trip_id);
        TextView tripIdRequest = (TextView) findViewById(R.id.trip_request_id);
        TextView customerName = (TextView) findViewById(R.id.trip_customer_name_id);
        TextView customerPhone = (TextView) findViewById(R.id.trip_mobile_id);
        TextView tripDistanceText = (TextView) findViewById(R.id.distance_travelled_id);
        TextView trip_amount = (TextView) findViewById(R.id.trip_amount);
        TextView trip_finish_date = (TextView) findViewById(R.id.reach_time_id);
        TextView trip_pickup = (TextView) findViewById(R.id.pickup_id);
        TextView trip_destination = (TextView) findViewById(R.id.destination_id);
        pbProgress = (ProgressBar) findViewById(R.id.pbProgress);

        Calendar now = Calendar.getInstance();
        int mYear = now.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1. Nothing is padded, so day 5 of month index
        // 2 gives "5-3-" followed by the year.
        int mMonth = now.get(Calendar.MONTH)+1;
        int mDay = now.get(Calendar.DAY_OF_MONTH);
        dateText = mDay +"-"+ mMonth + "-" + mYear;

        int tHour = now.get(Calendar.HOUR_OF_DAY);
        int tMinute = now.get(Calendar.MINUTE);
        // From noon the hour is on the 12-hour clock with "PM", and 13:05 becomes "1:5 PM"
        // because minutes are not padded.
        if(tHour >= 12)  {
            timeText = (tHour > 12 ? tHour - 12 : tHour)+":"+tMinute+" PM";
        }else{
            // Before noon the 24-hour value is used unchanged, so 00:07 gives "0:7 AM".
            timeText = tHour+":"+tMinute+" AM";
        }

        // Both doubles default to 0 when the extra is missing; the distance is divided by 1000 for
        // display, so 2500 shows as 2.50 km.
        tripCost = getIntent().getDoubleExtra("tripCost", 0);
        tripDistance = getIntent().getDoubleExtra("tripDistance", 0);
        // Joins the date and time extras with no separator; a missing extra appears as the text
        // "null" in the result.
        tripFinishTime = getIntent().getStringExtra("trip_finish_date")+getIntent().getStringExtra("trip_finish_time");
        tripID = getIntent().getStringExtra("tripID");
        customerID = getIntent().getStringExtra("customerID");
        ownerID = getIntent().getStringExtra("ownerID");
        driverID = getIntent().getStringExtra("driverID");
        requestID = getIntent().getStringExtra("requestID");
        CustomerName = getIntent().getStringExtra("CustomerName");
        CustomerPhone = getIntent().getStringExtra("CustomerPhone");
        destinationAddress = getIntent().getStringExtra("destinationAddress");
        pickupAddress = getIntent().getStringExtra("pickupAddress");
        // Only a fresh start resets the method to CASH; on recreation the static value from the
        // earlier choice is kept.
        if (savedInstanceState == null) tripPaymentMethod = "CASH";

        owner_mobile_no = sharedPreferences.getString("owner_mobile_no", "");
        profile_name = sharedPreferences.getString("userName", "");
        profile_email = sharedPreferences.getString("userEmail", "");
        profile_phonenumber = sharedPreferences.getString("userPhone", "");
        profile_pics = sharedPreferences.getString("userphoto", "");
        profile_token = sharedPreferences.getString("usertoken", "");

        // Combines the moment this screen opened, not the moment of payment, e.g. the date
        // followed by " : 1:5 PM".
        paymentDateTime = dateText + " : "+ timeText;
        // The formatter follows the default locale with exactly two decimals, so in an English
        // locale 150 shows as "150.00" and 12345.678 metres as "12.35 km".
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        tripId.setText(tripID);
        tripIdRequest.setText(requestID);
        customerName.setText(CustomerName);
        customerPhone.setText(CustomerPhone);
        trip_finish_date.setText(paymentDateTime);
        trip_amount.setText(formatter.format(tripCost) + " Rs.");
        tripDistanceText.setText(formatter.format(tripDistance/1000)+ " km");
        trip_pickup.setText(pickupAddress);
        trip_destination.setText(destinationAddress);

        RadioButton cash_payment = (RadioButton) findViewById(R.id.cash_payment);
        cash_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                payment_selected = true;
                tripPaymentMethod = "CASH";
            }
        });

        RadioButton wallet_payment = (RadioButton) findViewById(R.id.wallet_payment);
        wallet_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                payment_selected = true;
                tripPaymentMethod = "WALLET";
            }
        });

        RadioButton paytm_payment = (RadioButton) findViewById(R.id.paytm_payment);
        paytm_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tripPaymentMethod = "PAYTM";
                payment_selected = true;
            }
        });

        confirm_payment_button = (Button) findViewById(R.id.confirm_payment_button);
        confirm_payment_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Because payment_selected is always true, a tap goes straight to the send.
                if(payment_selected == true) {
                    sendPaymentDetailsToServer();
                }else{
                    Toast.makeText(getApplicationContext(), "First Verified the Customer Details !", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * The dialog is not cancelable, so back or an outside tap leaves it open and only Close
     * dismisses it.
     */
    public void displaypaymenthelp(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please select the Correct Payment Type ")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    protected void sendPaymentDetailsToServer(){
        String payment_status = "PAID";

        String customer_payment_info = "Payment Infomation";

        // disable the view
        confirm_payment_button.setVisibility(View.INVISIBLE);

        // The button was hidden above to block a second submission while the request runs, and
        // only onFailure shows it again. After a failed send and a change of method, only the new
        // method's amount is set on retry.
        cashPaymentAmount = walletPaymentAmount = paytmPaymentAmount = "0";
        // At most one of the three amounts receives the full cost, e.g. tripCost 250.0 with WALLET
        // gives wallet "250.0" and the others "0"; a method string matching none of them leaves
        // all three at "0".
        if(tripPaymentMethod.equalsIgnoreCase("CASH")){
            cashPaymentAmount = Double.toString(tripCost);
        }

        if(tripPaymentMethod.equalsIgnoreCase("WALLET")){
            walletPaymentAmount = Double.toString(tripCost);
        }

        if(tripPaymentMethod.equalsIgnoreCase("PAYTM")){
            paytmPaymentAmount = Double.toString(tripCost);
        }

        String CHECK_PAYMENT_URL = this.getString(R.string.updateexecutivelocation);
        RequestParams params = new RequestParams();
        // Company and manager come from static fields on AppController, not from this screen's
        // preferences.
        params.put("company_name", AppController.company_name);
        params.put("manager_id", AppController.manager_id);
        params.put("trip_id", tripID);
        params.put("request_id",requestID);
        params.put("customer_id", customerID);
        params.put("owner_id", ownerID);
        params.put("driver_id", driverID);
        params.put("customer_name", CustomerName);
        params.put("payment_status", payment_status);
        // payment_amount carries the full cost whatever the method, in Double.toString form such
        // as "250.0".
        params.put("payment_amount", Double.toString(tripCost));
        // Time and date are the values captured in onCreate, so a later tap still reports when the
        // screen opened.
        params.put("payment_time", timeText);
        params.put("payment_date", dateText);
        params.put("payment_method", tripPaymentMethod);
        params.put("cash_amount_payment",cashPaymentAmount);
        params.put("credit_amount_payment", creditPaymentAmount);
        params.put("wallet_amount_payment", walletPaymentAmount);
        params.put("paytm_amount_payment",paytmPaymentAmount);
        params.put("payment_info",customer_payment_info);
        // The progress bar is hidden again by SuccessDialog or ErrorDialog, whichever the response
        // triggers.
        pbProgress.setVisibility(View.VISIBLE);

        LoopjHttpClient.get(CHECK_PAYMENT_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The response body is decoded with the platform default charset and shown as the
                // payment status.
                paymentID = new String(bytes);
                SuccessDialog("Your Payment is accepted ! Payment status : " + paymentID);
                // The dialog does not block, so the idle message and the status change run right
                // after it appears, before the user presses OK.
                AppController.getInstance().sendSingleMessageToManager(AppConfig.EXECUTIVE_IDLE, "");
                AppController.getInstance().setDriverStatus("IDLE");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                ErrorDialog();
                confirm_payment_button.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Success Dialog to show messages.
     */
    void SuccessDialog(String message){
        pbProgress.setVisibility(View.GONE);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentActivity.this);
        alertDialog.setTitle(message);
        alertDialog.setMessage(message);
        alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.create();
        alertDialog.show();

    }

    /***
     * Error Dialog
     */
    void ErrorDialog(){
        pbProgress.setVisibility(View.GONE);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentActivity.this);
        alertDialog.setTitle(getString(R.string.send_request));
        alertDialog.setMessage(getString(R.string.request_send_error, "Error in send Request"));
        alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create();
        alertDialog.show();

    }
}
