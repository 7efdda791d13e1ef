/*
 * Buffers location snapshots in memory and uploads them together in one request. The constructor
 * opens the app's private preferences file and stores it in a static field. writeLocationData
 * copies the current latitude, longitude, time, session and index from there into a new
 * LocationInfo on the list. sendOfflineLocationData turns the whole list into JSON with Gson and
 * sends it along with the user's phone and company name. The list lives only in this object, so
 * its entries are lost if the instance is dropped, and a send before any write does nothing.
 */
package intime.executiveapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class OffLineLocationData {

    Context context;
    private ArrayList<LocationInfo> allStats ;

    //setting up the preferences
    public static SharedPreferences sharedPreferences;


    public OffLineLocationData(Context contex){
        context = contex;
        allStats = new ArrayList<LocationInfo>();
        sharedPreferences = context.getSharedPreferences("intime.executiveapp.prefs", Context.MODE_PRIVATE);
    }


    /**
     * Builds one snapshot the same way as writeLocationData but appends that same object four
     * times, so the next send carries four identical entries and location_count counts all four.
     */
    public void testwriteLocationData(Context context){

        String latitude, longitude;
        String userSession;
        String dateTime;
        String location_index_int ;

        // initialize all string
        latitude = sharedPreferences.getString("latitude", "");
        longitude = sharedPreferences.getString("longitude", "");
        dateTime = sharedPreferences.getString("dateTimeString", "");
        userSession = sharedPreferences.getString("userSession", "");
        // The index is stored as an int preference and turned into a string, so a missing key
        // gives "0".
        location_index_int = Integer.toString(sharedPreferences.getInt("location_index", 0));

        LocationInfo locationInfo = new LocationInfo();
        locationInfo.latitude = latitude;
        locationInfo.longitude = longitude;
        locationInfo.date = dateTime ;
        locationInfo.userSession = userSession;
        locationInfo.location_index = location_index_int;
        // Every buffered entry is tagged OfflineUpdate, whatever the preferences hold.
        locationInfo.trackingType = "OfflineUpdate";

        allStats.add(locationInfo);
        allStats.add(locationInfo);
        allStats.add(locationInfo);
        allStats.add(locationInfo);
    }

    /**
     * Each call snapshots the current preference values. The list keeps growing until a successful
     * upload removes the entries it sent.
     */
    public void writeLocationData(Context context){

        String latitude, longitude;
        String userSession;
        String dateTime;
        String location_index_int ;

        // initialize all string
        latitude = sharedPreferences.getString("latitude", "");
        longitude = sharedPreferences.getString("longitude", "");
        dateTime = sharedPreferences.getString("dateTimeString", "");
        userSession = sharedPreferences.getString("userSession", "");
        location_index_int = Integer.toString(sharedPreferences.getInt("location_index", 0));

        LocationInfo locationInfo = new LocationInfo();
        locationInfo.latitude = latitude;
        locationInfo.longitude = longitude;
        locationInfo.date = dateTime ;
        locationInfo.userSession = userSession;
        locationInfo.location_index = location_index_int;
        locationInfo.trackingType = "OfflineUpdate";

        allStats.add(locationInfo);

    }

    public void sendOfflineLocationData(final Context context){
        String phonenumber, company_name;

        phonenumber = sharedPreferences.getString("profile_phone", "");
        company_name = sharedPreferences.getString("company_name","");

        // An empty list sends nothing and makes no request.
        if (allStats != null && allStats.size()>0) {
            String stat = new Gson().toJson(allStats);

            int loc_size = allStats.size();
            // The copy is taken before the request starts, so the removal on success matches only
            // what this request carried, not what the list holds by then.
            final ArrayList<LocationInfo> sentStats = new ArrayList<LocationInfo>(allStats);
            String updateOfflineDataUrl = context.getResources().getString(R.string.updateofflinedata);
            RequestParams params = new RequestParams();
            params.put("phonenumber", phonenumber);
            params.put("company_name", company_name);
            // location_count equals the number of objects in the location_data JSON array, e.g.
            // three buffered snapshots give 3 and an array of three objects.
            params.put("location_count", loc_size);
            params.put("location_data", stat);

            // The handler's callbacks run after this method has returned, so writes can land in
            // allStats while the request is in flight.
            LoopjHttpClient.get(updateOfflineDataUrl, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // The count shown is the list size when the response arrives, before removal,
                    // so it includes snapshots written during the request.
                    Toast.makeText(context, " Offline Data " + allStats.size() + " sent to server !", Toast.LENGTH_SHORT).show();
                    // Sent entries are removed only on success. After a failure they stay and go out
                    // again with the next send, as do entries written while this one ran.
                    allStats.removeAll(sentStats);
                }
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // failed to send to server !
                }
            });
        }
    }

}
