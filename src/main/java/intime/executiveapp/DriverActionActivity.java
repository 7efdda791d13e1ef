/*
 * Shows one customer pickup request to the executive and lets them accept it, or reject it with a
 * reason, reporting the choice to the server. onCreate copies the request details from the
 * launching intent into fields, records the current date and time, and wires the two buttons.
 * Accept calls updateCustomerRequestInfo directly. Reject first opens rejectNow's reason picker,
 * which then calls the same method with the chosen reason in its last argument. The server's text
 * reply decides whether the screen closes at once or shows ErrorDialog first.
 */
package intime.executiveapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import intime.executiveapp.app.AppConfig;
import intime.executiveapp.app.AppController;

import java.util.Calendar;

public class DriverActionActivity extends AppCompatActivity
{
    /**
     * The request details are static, so every instance of this class shares them and they outlive
     * the activity. onCreate overwrites them each time, and any extra the intent lacks becomes
     * null.
     */
    static String driverID="";
    static String customerID="";
    static String ownerID="";
    static String requestID="";
    static String vechicleType="";
    static String profile_email="";
    static String profile_name="";
    static String profile_phone="";
    static  String owner_mobile_no="";
    static String profile_pics="";
    static String CustomerName = "";
    static String CustomerPhone = "";
    static String pickupDate = "";
    static String pickupAddress = "";
    Button acceptRequest,rejectRequest;
    /**
     * These are read from the extras "Latitude" and "LongiTude", defaulting to 0. The sender must
     * use that exact mixed-case key spelling.
     */
    double latitude,longitude;
    /**
     * Both are set once in onCreate. They record when the screen opened, not when a button was
     * pressed, and together they form rejected_time.
     */
    String dateinfo,timeinfo;
    Context app_context;
    ProgressBar pbProgress;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_action);
        // The application context is kept so SuccessDialog can build its MainActivity intent
        // inside a dialog callback.
        app_context=this.getApplicationContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Driver Action");
        TextView mobile_no=(TextView)findViewById(R.id.mobile_no);
        TextView customer_name_id=(TextView)findViewById(R.id.customer_name_id);
        TextView pickup_Address_id=(TextView)findViewById(R.id.pickup_Address_id );
        TextView pickup_time_id=(TextView)findViewById(R.id.pickup_time_id );
        pbProgress=(ProgressBar)findViewById(R.id.pbProgress );
        Intent myIntent = getIntent();
        profile_name=myIntent.getStringExtra("profile_name");
        profile_phone = myIntent.getStringExtra("profile_phone");
        owner_mobile_no=myIntent.getStringExtra("owner_mobile_no");
        vechicleType=myIntent.getStringExtra("vechicleType");
        CustomerName = myIntent.getStringExtra("CustomerName");
        CustomerPhone = myIntent.getStringExtra("CustomerPhone");
        pickupAddress = myIntent.getStringExtra("pickupAddress");
        pickupDate = myIntent.getStringExtra("pickupDate");
        requestID=myIntent.getStringExtra("requestID");
        customerID=myIntent.getStringExtra("customerID");
        ownerID=myIntent.getStringExtra("ownerID");
        driverID=myIntent.getStringExtra("driverID");
        latitude=myIntent.getDoubleExtra("Latitude",0);
        longitude=myIntent.getDoubleExtra("LongiTude",0);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1. Day 5 with MONTH 2 gives "5-3-" followed by
        // the year, with no zero padding.
        dateinfo=day+"-"+(month+1)+"-"+year;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // From noon the hour is on the 12-hour clock, and the minute is not padded. 14:05 becomes
        // "2:5 PM".
        if(hour>=12)timeinfo=(hour>12?hour-12:hour)+":"+minute+" PM";
        else  timeinfo=hour+":"+minute+" AM";
        mobile_no.setText(CustomerPhone );
        customer_name_id.setText(CustomerName);
        pickup_Address_id.setText(pickupAddress);
        // The pickup time view shows pickupDate from the intent, not the locally computed
        // timeinfo.
        pickup_time_id.setText(pickupDate);
        acceptRequest=(Button)findViewById(R.id.acceptRequest);
        rejectRequest=(Button)findViewById(R.id.rejectRequest);
         acceptRequest.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // On accept, vechicleType goes in the fifth slot and is sent as assigned_vehicle.
                 updateCustomerRequestInfo(requestID, timeinfo, dateinfo,"driver_accpeted", vechicleType);
             }
         });
        rejectRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectNow();
            }
        });
    }

    /**
     * The URL comes from the updateexecutivelocation string resource. Company name, manager id and
     * request id are sent on both paths. The status string picks which other parameters follow.
     */
    protected void updateCustomerRequestInfo(final String request_id, final String timeinfo, final String dateinfo, final String request_status, final String vechicletype)
    {
        String send_driver_location_url = getString(R.string.updateexecutivelocation);
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        params.put("company_name", AppController.company_name);
        params.put("manager_id", AppController.manager_id);
        params.put("request_id",request_id);
        // Only "driver_accpeted", in that spelling with any case, takes this branch. Every other
        // status, including "driver_rejected", falls to the rejection branch.
        if(request_status.equalsIgnoreCase("driver_accpeted"))
        {
            params.put("request_state", request_status);
            params.put("assigned_driver_id", driverID);
            params.put("customer_id", customerID);
            params.put("assigned_vehicle", vechicletype);
        }
        else
        {
            // on rejection the last argument carries the chosen reason
            params.put("request_state", request_status);
            params.put("reject_info", vechicletype);
            params.put("assigned_driver_id", driverID);
            params.put("customer_id", customerID);
            params.put("assigned_vehicle","no_vehicle_assigned");
            // Time and date are joined with a dash. For example "2:5 PM" and "5-3-" plus the year
            // give "2:5 PM-5-3-" plus the year.
            params.put("rejected_time",timeinfo+"-"+dateinfo);
        }
        // The client calls onFinish after both onSuccess and onFailure. So the button and spinner
        // are reset whatever the outcome. The activity closes on every outcome except
        // "already assigned", where the error dialog's OK closes it.
        client.get(send_driver_location_url , params , new TextHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                // Both buttons are hidden while the request is in flight, so neither can be
                // pressed again until onFinish shows them.
                acceptRequest.setVisibility(View.INVISIBLE);
                rejectRequest.setVisibility(View.INVISIBLE);
                pbProgress.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                // Server replies are compared as fixed strings, ignoring case. Any other reply just
                // closes the activity.
                if(responseString.equalsIgnoreCase("customer_request_assigned_ok"))
                {
                    finish();
                }
                else
                if(responseString.equalsIgnoreCase("customer_request_already_assigned"))
                {
                    // This is the only reply that does not call finish here. Closing waits for the
                    // dialog's OK button.
                    ErrorDialog("Customer Request is already Assinged");
                }
                else
                if(responseString.equalsIgnoreCase("customer_request_reject_ok"))
                {

                    // After a confirmed rejection, the manager is sent EXECUTIVE_REJECTED_ORDER
                    // with an empty payload, and the driver status becomes "REJECTED_REQUEST"
                    // before the screen closes.
                    AppController.getInstance().sendSingleMessageToManager( AppConfig.EXECUTIVE_REJECTED_ORDER , "" );
                    AppController.getInstance().setDriverStatus("REJECTED_REQUEST");
                    finish();
                }
                else finish();

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {

                // A network or HTTP error closes the screen without a message. The request's state
                // on the server is then not known here.
                finish();

            }

            @Override
            public void onFinish()
            {
                acceptRequest.setVisibility(View.VISIBLE);
                rejectRequest.setVisibility(View.VISIBLE);
                pbProgress.setVisibility(View.INVISIBLE);

            }

        });
    }

    /**
     * Title and message are both set to the same text. OK starts MainActivity with the request
     * details held in the static fields. Phone numbers and coordinates are not passed. Then it
     * dismisses the dialog and closes this screen.
     */
    void SuccessDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(DriverActionActivity.this);
        builder.setTitle(message);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        Intent startIntent = new Intent(app_context, MainActivity.class);
                        startIntent.putExtra("CustomerName",CustomerName);
                        startIntent.putExtra("pickupAddress",pickupAddress);
                        startIntent.putExtra("pickupDate",pickupDate);
                        startIntent.putExtra("requestID",requestID);
                        startIntent.putExtra("customerID",customerID);
                        startIntent.putExtra("ownerID",ownerID);
                        startIntent.putExtra("driverID",driverID);
                        startIntent.putExtra("vechicleType",vechicleType);
                        startActivity(startIntent);
                        dialog.dismiss();
                        finish();
                    }
                }
        );
        builder.create().show();
    }

    void ErrorDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(DriverActionActivity.this);
        // The title is always the request_rejection string, even when the failing action was an
        // accept.
        builder.setTitle(getString(R.string.request_rejection));
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }


    public void rejectNow()
    {
        // The reason is sent exactly as listed, so some entries keep their leading space, e.g. " I
        // AM ON ANOTHER CALL".
        final String[] items = {"VEHICLE TYRE IS FLAT", " I AM ON ANOTHER CALL", "VEHICLE IS IN SERVICE", " TOO FAR AWAY CUSTOMER", " OTHER REASONS"};
        AlertDialog.Builder builder = new AlertDialog.Builder(DriverActionActivity.this);
        builder.setTitle("Select Reason  for reject request ");
        // Item 0 is preselected, so getCheckedItemPosition returns a valid index even if the user
        // never taps a reason. The item listener is null because the selection is read only when
        // the positive button is pressed.
        builder.setSingleChoiceItems(items, 0,null).setPositiveButton("Reject Request",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        String RejectReason=items[selectedPosition];
                        // The reason travels in the vechicletype parameter, which the rejection
                        // branch sends as reject_info.
                        updateCustomerRequestInfo(requestID, timeinfo, dateinfo,"driver_rejected", RejectReason);

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the picker. The activity stays open with both buttons usable.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
