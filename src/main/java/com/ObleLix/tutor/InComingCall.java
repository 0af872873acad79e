/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen, with the student
 * name from the launching intent and an answer button that bounces every second. Answering cancels
 * notification 1 and opens a socket.io connection to the port_url resource. It then emits
 * accept_notification_from_tutor with the chat, student and tutor IDs from the intent extras, and
 * starts dashboard in a fresh task carrying session_url. Declining cancels the same notification
 * and finishes. The static open field holds the live instance so a broadcast receiver can close
 * the screen from outside.
 */
package com.ObleLix.tutor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ObleLix.tutor.service.MyJobService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InComingCall extends AppCompatActivity {

    private TextView student_name;
    private RelativeLayout in_call,end_call;
    SharedPreferences dashboard_preference;
    Socket socket;
    private String navigating_url;
    NotificationManager nMgr;
    /**
     * Last created instance: set in onCreate and cleared in onDestroy.
     */
    static InComingCall open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_coming_call);
        open = this;

        // These flags let the window show above the keyguard and switch the screen on when the
        // call arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        try {
            // This replaces the process-wide default factory for every later HttpsURLConnection,
            // not only this screen's. Any exception is just printed, so the previous default stays
            // in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(HttpTrustManager.getSocketFactory(getApplicationContext()));
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // assignLocalVariables must run first, because onClickListeners sets listeners on the
        // views it looks up.
        assignLocalVariables();
        onClickListeners();
    }

    public void closeActivity(){
        finish();
    }

    @Override
    protected void onDestroy() {
        // A newer call screen may already have replaced open. Clearing it unconditionally would
        // drop that newer reference, and the receiver could no longer close it.
        if (open == this) {
            open = null;
        }
        super.onDestroy();
    }

    public void assignLocalVariables(){
        student_name = findViewById(R.id.student_name);
        student_name.setText(""+getIntent().getExtras().getString("student_name"));
        in_call = findViewById(R.id.in_call);
        end_call = findViewById(R.id.end_call);
        dashboard_preference = getSharedPreferences("Login", Context.MODE_PRIVATE);

        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        myAnim.setInterpolator(new MyBounceInterpolator(0.1, 10));

        // The bounce replays every 1000 ms because the runnable reposts itself until the screen is
        // destroyed. The first run is after 1000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                in_call.startAnimation(myAnim);
                if (!isDestroyed()) handler.postDelayed(this, 1000);
            }
        }, 1000);
        nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    }

    private void onClickListeners(){
        in_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons cancel notification ID 1 before leaving, so the call notification
                // does not outlive the screen.
                nMgr.cancel(1);
                answerLiveSessionAndRedirect();
            }
        });

        end_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nMgr.cancel(1);
                finish();
            }
        });
    }

    public void stopAndStartSocket(){
        stopService(new Intent(getApplicationContext(), MyJobService.class));
        Intent startServiceIntent = new Intent(getApplicationContext(), MyJobService.class);
        // From Android O onward, a service started while the app may be in the background must go
        // through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startServiceIntent);
        } else {
            startService(startServiceIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 2222 runs the answer path; any other result is
        // ignored.
        if (requestCode == 2222) {
            if (resultCode == RESULT_OK) {
                answerLiveSessionAndRedirect();
            }
        }
    }

    public void answerLiveSessionAndRedirect(){
        navigating_url = getIntent().getExtras().getString("session_url");

        try {
            socket = IO.socket(getResources().getString(R.string.port_url));
            socket.connect();

            // socket.io's connect() is asynchronous, so connected() is normally still false here.
            // The listener then sends add-user once the connection opens. customers_id defaults to
            // 0 when it is not stored.
            if(!socket.connected()) {
                /* User add event listener */
                socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        JSONObject add_user = new JSONObject();
                        try {
                            add_user.put("user_id", dashboard_preference.getInt("customers_id", 0));
                            add_user.put("device_type", 3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        socket.emit("add-user", add_user);
                    }
                });
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject();
            // Bundle.getInt returns 0 for any missing ID, so absent extras are sent as 0 rather
            // than failing.
            json.put("open_chat_id",getIntent().getExtras().getInt("open_chat_id"));
            json.put("receiver_id",getIntent().getExtras().getInt("student_id"));
            json.put("tutor_id", getIntent().getExtras().getInt("tutor_id"));
            socket.emit("accept_notification_from_tutor", json);
            Intent navigate_intent = new Intent(getApplicationContext(), dashboard.class);
            Bundle bundle = new Bundle();
            bundle.putString("session_url", navigating_url);
            navigate_intent.putExtras(bundle);
            // NEW_TASK with CLEAR_TASK starts dashboard as the root of a cleared task, so Back
            // cannot return to this call screen.
            navigate_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(navigate_intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
