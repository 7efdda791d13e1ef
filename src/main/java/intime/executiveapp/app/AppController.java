/*
 * Starts with the process, keeps itself as a static instance, and copies the company name and
 * manager ID from the preferences into static fields that request code sends. It also sends a text
 * to the manager through the shared loopj client, and records the driver's status in the same
 * preferences file.
 */
package intime.executiveapp.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import intime.executiveapp.LoopjHttpClient;
import intime.executiveapp.R;

/**
 * The application: holds the company and manager the executive works for, read from the
 * preferences at start, and talks to the manager.
 */
public class AppController extends Application {

    /**
     * Loaded in onCreate and sent as query values by callers such as getCustomerRequests.
     */
    public static String company_name = "";
    public static String manager_id = "";
    /**
     * Null until onCreate runs, which Android does before any activity of the app starts.
     */
    private static AppController mInstance;
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Sign-in writes these; until then they stay empty.
        sharedPreferences = getSharedPreferences("intime.executiveapp.prefs", Context.MODE_PRIVATE);
        company_name = sharedPreferences.getString("company_name", "");
        manager_id = sharedPreferences.getString("manager_id", "");
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public void sendSingleMessageToManager(String message, String toPhoneNumber) {
        RequestParams params = new RequestParams();
        params.put("message", message);
        params.put("phonenumber", toPhoneNumber);
        params.put("company_name", company_name);
        params.put("manager_id", manager_id);
        // Both callbacks are empty, so the outcome of the message is not checked and nothing is
        // retried.
        LoopjHttpClient.get(getString(R.string.sendmessagetomanager), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    public void setDriverStatus(String status) {
        // Written asynchronously with apply; readers in this process see the new value at once.
        sharedPreferences.edit().putString("driverStatus", status).apply();
    }
}
