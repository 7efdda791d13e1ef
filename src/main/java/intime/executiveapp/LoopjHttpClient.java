/*
 * Sends every GET through one static AsyncHttpClient, so all callers share its settings and
 * connections; each caller's handler receives its own response.
 */
package intime.executiveapp;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One AsyncHttpClient shared by the whole app.
 */
public class LoopjHttpClient {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }
}
