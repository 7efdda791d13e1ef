/*
 * Array adapter that draws one list row for each request ID, filling it with the customer name and
 * pickup address at the same index in parallel arrays.
 */
package intime.executiveapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class RequestArrayAdaptor extends ArrayAdapter<String> {

    private final Activity context;
    private final Context appContext;
    private final String[] customerNamelist;
    private final String[] requestIDlist;
    private final String[] pickupAddresslist;
    private final String[] pickupDatelist;


    public RequestArrayAdaptor(Activity context,
                               String[] requestIDlist, String[] customerNamelist, String[] pickupAddress, String[] pickupDate, Context mContext) {
        // The row count comes from requestIDlist, so customerNamelist and pickupAddresslist need
        // at least as many entries.
        super(context, R.layout.customer_request_status, requestIDlist);
        this.context = context;
        this.appContext = mContext;
        this.customerNamelist = customerNamelist;
        this.pickupAddresslist = pickupAddress;
        this.pickupDatelist = pickupDate;
        this.requestIDlist = requestIDlist;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call instead of reusing the recycled view passed in.
        View rowView = inflater.inflate(R.layout.customer_request_status, null, true);
        Resources res = context.getResources();
        TextView textPickupAddress = (TextView) rowView.findViewById(R.id.textRequestPickupAddress);
        TextView textCustomerName = (TextView) rowView.findViewById(R.id.textCustomerName);
        textCustomerName.setText(customerNamelist[position]);
        textPickupAddress.setText(pickupAddresslist[position]);

        return rowView;
    }


}
