/*
 * Checks under Robolectric that NotificationActivity shows its title and message extras, fetches
 * the image URL from the local TestServer, and that tapping accept sends a status message to
 * /sendmessagetomanager.
 */
package intime.executiveapp;

import static intime.executiveapp.TestServer.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void showsTheRequestAndAcceptTellsTheManager() {
        // The image URL points at the rule's server on localhost:8080, so the picture fetch can be
        // observed as a recorded query.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("title", "New ride")
                .putExtra("message", "MG Road at 5 PM")
                .putExtra("imageUrl", "http://localhost:8080/picture.png");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();

        assertEquals("New ride", text(activity, R.id.textMessagerName));
        assertEquals("MG Road at 5 PM", text(activity, R.id.text_message1));
        // Blocks until the first request for the picture arrives, which proves the activity loaded
        // the image from imageUrl.
        server.await("/picture.png", 1);

        activity.findViewById(R.id.acceptRequest).performClick();
        // The accept click must produce a /sendmessagetomanager query whose decoded message
        // parameter is this exact text, spaces included.
        assertEquals("Updated Status :\nYour request is accpeted.  ", server.await("/sendmessagetomanager", 1).get("message"));
    }
}
