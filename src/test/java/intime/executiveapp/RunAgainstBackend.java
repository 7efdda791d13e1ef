package intime.executiveapp;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app against the stubs/ backend: MainActivity, the launcher, under Robolectric (its
 * host here); waits until the home list has loaded from localhost:8080 and prints its rows. Its
 * name keeps it out of the default test run: mvn -B test -Dtest=RunAgainstBackend
 */
@RunWith(RobolectricTestRunner.class)
public class RunAgainstBackend {
    @Test
    public void start() {
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.requestList);
        TestServer.waitFor(() -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.textCustomerName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textRequestPickupAddress)).getText());
        }
    }
}
