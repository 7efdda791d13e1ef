/*
 * Shows an incoming customer request and lets the user accept or reject it. onCreate reads the
 * title, message and image URL from the launching intent, fills the labels, loads the sender
 * picture through the Volley image loader when a URL is present, and wires the two buttons. Each
 * button sends a fixed status text through AppController.sendSingleMessageToManager with an empty
 * recipient number. The extras are kept in static fields, so each new instance overwrites them for
 * the whole process.
 */
package intime.executiveapp;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import intime.executiveapp.app.AppController;

@SuppressWarnings("deprecation")
public class NotificationActivity extends AppCompatActivity {

    /**
     * Holds the application context statically, so it outlives this activity; onCreate sets it
     * before the image loader is fetched with it.
     */
    static Context app_context=null;
    static String title = "";
    static String message = "";
    static String userName;
    static String imageUrl="";
    static String phoneNumber = "";
    Context appContext;

    Button acceptRequest;
    Button rejectRequest;
    // image configuration for volley
    private ImageLoader imageLoader;
    NetworkImageView senderPictureGoogle;

    String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appContext = getApplicationContext();

        setTitle("Customer Request");

        app_context = this.getApplicationContext();

        // getStringExtra yields null for a missing extra; title and message then reach setText as
        // null, while imageUrl is null-checked below.
        title = getIntent().getStringExtra("title");
        message = getIntent().getStringExtra("message");
        imageUrl = getIntent().getStringExtra("imageUrl");
        TextView titleLabel = (TextView) findViewById(R.id.textMessagerName);
        TextView messageLabel = (TextView) findViewById(R.id.text_message1);
        TextView uidLabel = (TextView) findViewById(R.id.text_message2);
        senderPictureGoogle = (NetworkImageView) findViewById(R.id.senderPictureGoogle);
        acceptRequest = (Button) findViewById(R.id.acceptRequest);
        rejectRequest = (Button) findViewById(R.id.rejectRequest);

        // A null URL and an empty URL both take the else branch, so the picture keeps its layout
        // content and the third label shows no_profile_pics.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            imageLoader = CustomVolleyRequest.getInstance(app_context).getImageLoader();
            // With zero resource ids the Volley listener sets no placeholder or error image, so
            // the view is only changed once a bitmap arrives.
            imageLoader.get(imageUrl, ImageLoader.getImageListener(senderPictureGoogle, 0, 0));
            senderPictureGoogle.setImageUrl(imageUrl, imageLoader);
            uid = "3214568765";
        } else {
            uid = "no_profile_pics";
        }

        titleLabel.setText(title);
        messageLabel.setText(message);
        uidLabel.setText(uid);
        acceptRequest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCustomerAcceptRequest();
            }
        });

        rejectRequest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCustomerRejcetRequest();
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends the fixed accepted text; the recipient argument is always the empty string here, as it
     * is for the reject text below.
     */
    protected void sendCustomerAcceptRequest(){
        String message = "Updated Status :\nYour request is accpeted.  ";
        String toPhoneNumber = "";
        AppController.getInstance().sendSingleMessageToManager(message,toPhoneNumber);
    }

    protected void sendCustomerRejcetRequest(){
        String message = "Updated Status :\nYour request is rejected due to some reason.  ";
        String toPhoneNumber = "";
        AppController.getInstance().sendSingleMessageToManager(message,toPhoneNumber);
    }

}
