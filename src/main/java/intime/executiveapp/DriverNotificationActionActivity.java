/*
 * Shows one customer request to a driver and sends the driver's accept or reject decision back to
 * the server. onCreate reads the request id from the intent, reads the driver and owner ids from
 * shared preferences, hides both buttons and starts getCustomerRequestInfo. When that lookup
 * finishes, it fills the text views and shows the buttons. Accept goes through a confirmation
 * dialog and reject through a reason picker; both then call updateCustomerRequestInfo. The fields
 * stored by the lookup are what the update sends and forwards to MainActivity. The server's reply
 * decides whether MainActivity opens, an error dialog shows, or the screen closes.
 */
package intime.executiveapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import intime.executiveapp.app.AppController;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverNotificationActionActivity extends AppCompatActivity {
    String profile_name = "", profile_email = "", profile_phone = "", profile_pics = "";
    /**
     * These start empty and are set only when the lookup finds a row with this request id, so an
     * accept sent before that forwards empty strings.
     */
    String CustomerName = "",CustomerPhone = "",pickupAddress = "",pickupDate = "";
    /**
     * requestID comes from the intent, customerID and vechicleType from the lookup row, and
     * ownerID and driverID from shared preferences.
     */
    String requestID = "",customerID="",ownerID="",driverID="" , vechicleType ="";
    TextView request_id,customer_name_id,customer_phone_id,pickup_Address_id,pickup_time_id;
    SharedPreferences sharedPreferences;
    /**
     * Both values are computed once in onCreate and reused by every later decision, so they
     * reflect when the screen opened, not when the driver chose.
     */
    String dateinfo,timeinfo;
    Button acceptRequest,rejectRequest;
    ProgressBar pbProgress;
    /**
     * These stay 0 unless the matching row carries parseable coordinates, because optDouble falls
     * back to 0.
     */
    double latitude,longitude;
    Context app_context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_notification_action);

        app_context=getApplicationContext();

        //setting toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Driver Action");


        request_id = (TextView) findViewById(R.id.request_id);
        customer_name_id = (TextView) findViewById(R.id.customer_name_id);
        customer_phone_id = (TextView) findViewById(R.id.customer_phone_id);
        pickup_Address_id = (TextView) findViewById(R.id.pickup_Address_id);
        pickup_time_id = (TextView) findViewById(R.id.pickup_time_id);
        pbProgress = (ProgressBar)findViewById(R.id.pbProgress);



        // This call runs after the earlier setTitle, so this title replaces it.
        setTitle("Customer Request");
        app_context=getApplicationContext();


        // Every later request and row match keys on this id, taken from the "message" extra.
        requestID = getIntent().getStringExtra("message");
        // Values not yet stored in the private preferences file read back as empty strings.
        sharedPreferences = getSharedPreferences("intime.executiveapp.prefs", Context.MODE_PRIVATE);
        profile_name  = sharedPreferences.getString("userName","");
        profile_phone  = sharedPreferences.getString("userPhone","");
        ownerID   = sharedPreferences.getString("ownerID","");
        driverID  = sharedPreferences.getString("driverID","");


        acceptRequest   = (Button) findViewById(R.id.acceptRequest);
        rejectRequest   = (Button) findViewById(R.id.rejectRequest);
        // The buttons stay hidden until the lookup's onFinish, so the driver cannot act before the
        // details request completes.
        acceptRequest.setVisibility(View.INVISIBLE);
        rejectRequest.setVisibility(View.INVISIBLE);

        getCustomerRequestInfo(requestID);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Day, month and year are joined with dashes and are not padded; MONTH is zero-based,
        // hence the +1, so day 5 of the third month gives "5-3-" followed by the year.
        dateinfo = "" + day  +"-"  + (month+1) +"-"  +year;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // From noon the hour is on the 12-hour clock, and minutes are not padded. For example,
        // 14:05 gives "2:5 PM".
        if ( hour >= 12) {
            timeinfo =(hour > 12 ? hour - 12 : hour) + ":" + minute +" PM";
        } else {
            timeinfo =hour + ":" + minute +" AM";
        }



        // Accept first shows a confirmation dialog; nothing is sent until its OK is pressed.
        acceptRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SuccessDialog(requestID);

            }
        });


        // This opens the reason picker and, without waiting for it, reruns the lookup, which
        // refreshes the stored fields and views again.
        rejectRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectNow();
                getCustomerRequestInfo(requestID);

            }
        });


    }

    /**
     * Sends the driver's decision for requestID. On accept, vechicletype is the vehicle type. On
     * reject, it is the chosen reason text.
     */
    protected void updateCustomerRequestInfo(final String  requestID, String timeinfo , String dateinfo ,String status, String vechicletype) {

        // This uses the same URL resource as the lookup; this call differs by also sending
        // request_state and the driver fields.
        String driver_url_rest = getString(R.string.updateexecutivelocation);
        RequestParams request_params = new RequestParams();


        AsyncHttpClient client = new AsyncHttpClient();
        request_params.put("company_name", AppController.company_name);
        request_params.put("manager_id", AppController.manager_id);

        request_params.put("request_id",requestID);
        // Only a status equal to "driver_accpeted", ignoring case, takes this branch; every other
        // status, including "driver_rejected", takes the reject branch.
        if(status.equalsIgnoreCase("driver_accpeted")){
            request_params.put("request_state",status );
            request_params.put("assigned_driver_id",driverID);

            request_params.put("customer_id", customerID);

            // On accept, the vehicle sent is the requested vehicle stored from the lookup row.
            request_params.put("assigned_vehicle", vechicletype);

        }else{
            request_params.put("request_state",status );
            request_params.put("reject_info", vechicletype);

            request_params.put("assigned_driver_id",driverID);
            request_params.put("customer_id",customerID);

            request_params.put("assigned_vehicle", "no_vehicle_assigned");

            // This joins time and date with a dash. For example, 14:05 on day 5 of the third month
            // gives "2:5 PM-5-3-" followed by the year.
            request_params.put("rejected_time", timeinfo + "-" + dateinfo);

        }


        // AsyncHttpClient.get sends the parameters in the query string of a GET request.
        client.get(driver_url_rest, request_params, new TextHttpResponseHandler() {
            @Override
            public void onStart() {

                // Hiding the buttons while the call is in flight stops a second tap from sending
                // the decision again.
                acceptRequest.setVisibility(View.INVISIBLE);
                rejectRequest.setVisibility(View.INVISIBLE);
                pbProgress.setVisibility(View.VISIBLE);

            }

            @Override
            public void onFailure(int statuscode, Header[] headers, String res, Throwable t) {
                // A network or HTTP failure closes the screen without showing any message.
                finish();

            }
            @Override
            public void onSuccess(int statuscode, Header[] headers, String res) {


                // The raw reply text is shown as a toast before it is checked.
                Toast.makeText(app_context, res,  Toast.LENGTH_LONG).show();

                // Replies are compared ignoring case. On "customer_request_assigned_ok",
                // MainActivity receives the request details held from the lookup, and this screen
                // then closes.
                if (res.equalsIgnoreCase("customer_request_assigned_ok")) {
                    Intent intent =new Intent(app_context, MainActivity.class) ;

                    intent.putExtra("CustomerName", CustomerName);
                    intent.putExtra("CustomerPhone", CustomerPhone);


                    intent.putExtra("pickupAddress",pickupAddress);
                    intent.putExtra("pickupDate",pickupDate);

                    // The qualified name reads the activity field, not the parameter of the same
                    // name.
                    intent.putExtra("requestID",DriverNotificationActionActivity.this.requestID);
                    intent.putExtra("customerID",customerID);


                    intent.putExtra("ownerID",ownerID);
                    intent.putExtra("driverID",driverID);
                    // This is the method's parameter, which on accept holds the requested vehicle
                    // type.
                    intent.putExtra("vechicleType",vechicletype);

                    intent.putExtra("Latitude",latitude);
                    intent.putExtra("LongiTude",longitude);

                    startActivity(intent);
                    finish();

                }else if  (res.equalsIgnoreCase("customer_request_already_assigned")){
                    // This is the only reply that keeps the screen open; it closes when the
                    // dialog's OK is pressed.
                    ErrorDialog("Customer Request is already Assinged");

                }
                else if  (res.equalsIgnoreCase("customer_request_reject_ok")){
                    finish();
                }
                else finish();


            }
            @Override
            public void onFinish() {

                acceptRequest.setVisibility(View.VISIBLE);
                rejectRequest.setVisibility(View.VISIBLE);
                pbProgress.setVisibility(View.INVISIBLE);
                // onFinish runs after every response, success or failure. The activity closes on
                // every outcome except "already assigned", where the error dialog's OK closes it.

            }

        });
    }

    /**
     * It is called with the request id, so the id is both the title and the message. The single OK
     * button sends the accept using the vehicle type stored by the lookup; closing the dialog
     * another way sends nothing.
     */
    void SuccessDialog(String message) {
        final AlertDialog.Builder successDialog = new AlertDialog.Builder(DriverNotificationActionActivity.this);
        successDialog.setTitle(message);
        successDialog.setMessage(message);
        successDialog.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCustomerRequestInfo(requestID, timeinfo,dateinfo,"driver_accpeted",vechicleType);

                    }
                });
        successDialog.create().show();
    }


    /**
     * Its OK button dismisses the dialog and then closes the activity; it is shown for the
     * already-assigned reply.
     */
    void ErrorDialog(String message) {
        final AlertDialog.Builder errDialog = new AlertDialog.Builder(DriverNotificationActionActivity.this);
        errDialog.setTitle(R.string.request_rejection);
        errDialog.setMessage(message);
        errDialog.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();

                    }
                });
        errDialog.create().show();
    }

    public void rejectNow(){

        // The chosen string is sent exactly as written as reject_info, including the leading
        // spaces on some entries.
        final String[] list = {"VEHICLE TYRE IS FLAT"," I AM ON ANOTHER CALL","VEHICLE IS IN SERVICE"," TOO FAR AWAY CUSTOMER"," OTHER REASONS"};

        final AlertDialog.Builder rejectDialog = new AlertDialog.Builder(DriverNotificationActionActivity.this);
        rejectDialog.setTitle("Select Reason  for reject request ");
        // Item 0 is preselected, so getCheckedItemPosition returns a valid index even if the
        // driver presses Reject without changing the choice.
        rejectDialog.setSingleChoiceItems(list, 0, null)
                .setPositiveButton("Reject Request", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // For example, choosing the third entry gives position 2, and "VEHICLE IS
                        // IN SERVICE" is sent.
                        int selectedPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                        final String rejectReason = list[selectedPosition];
                        updateCustomerRequestInfo(requestID, timeinfo,dateinfo,"driver_rejected",rejectReason);


                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Cancel only closes the picker; no request is sent.
                        dialogInterface.dismiss();

                    }
                });

        AlertDialog alertDialog = rejectDialog.create();
        alertDialog.show();
    }




    /**
     * Fetches the request rows for requestID and stores the fields of the row whose id matches.
     * Its onFinish then writes the stored fields to the views and reveals the buttons, whatever
     * the outcome.
     */
    public void getCustomerRequestInfo( final String requestID) {

        String driver_url_id = getString(R.string.updateexecutivelocation);
        RequestParams profile_params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        profile_params.put("company_name", AppController.company_name);
        profile_params.put("manager_id", AppController.manager_id);

        profile_params.put("request_id", requestID);

        // The id is toasted on every lookup, including the repeat lookup after reject is pressed.
        Toast.makeText(app_context, "requestID  " + requestID,  Toast.LENGTH_LONG).show();
        client.get(driver_url_id, profile_params, new TextHttpResponseHandler() {


            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(int statuscode, Header[] headers, String res, Throwable t) {
                finish();

            }

            @Override
            public void onSuccess(int statuscode, Header[] headers, String res) {
                // Neither of these two reply words is parsed; the fields keep their earlier
                // values, and onFinish shows those values.
                if((!res.equalsIgnoreCase("no_request")) && (!res.equalsIgnoreCase("mysqli_connect_error"))){
                    // The reply is wrapped so that a bare JSON array can be read under the key
                    // "data"; for example, "[{...}]" becomes {"data":[{...}]}.
                    String tag_json_obj = "{ \"data\" :";
                    res= tag_json_obj + res + "}";

                    try {
                        JSONObject obj = new JSONObject(res);
                        // If "data" is not an array, for example a single object, optJSONArray
                        // gives null and nothing is stored.
                        JSONArray jarray = obj.optJSONArray("data");
                        if(jarray!=null)
                        {
                            for(int i = 0; i < jarray.length(); i++) {
                                JSONObject jobj = jarray.getJSONObject(i);
                                String id = jobj.optString("request_id");


                                // Only the row with this exact id is taken. If several rows match,
                                // the last one wins because each overwrites the fields.
                                if (requestID.equals(id)){

                                    vechicleType  = jobj.optString("requested_vehicle");

                                    CustomerName =jobj.optString("customer_name");
                                    CustomerPhone =jobj.optString("customer_phone");
                                    pickupAddress =jobj.optString("pick_addr1");
                                    // The date and the time are combined on two lines for the
                                    // pickup view.
                                    pickupDate =jobj.optString("pickup_date") +"\n" +jobj.optString("pickup_time");
                                    customerID =jobj.optString("customer_id");

                                    latitude =jobj.optDouble("latitude", 0);
                                    longitude =jobj.optDouble("longitude", 0);


                                }

                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON after wrapping closes the screen.
                        finish();
                    }


                }

            }

            @Override
            public void onFinish() {
                // onFinish runs after success or failure, so the views show whatever the fields
                // hold, which is empty strings if no row has ever matched.
                acceptRequest.setVisibility(View.VISIBLE);
                rejectRequest.setVisibility(View.VISIBLE);
                request_id.setText(requestID);
                customer_name_id.setText(CustomerName);
                customer_phone_id.setText(CustomerPhone);
                pickup_Address_id.setText(pickupAddress);
                pickup_time_id.setText(pickupDate);

            }
        });
    }

}
