/*
 * Runs a foreground service that keeps a socket.io connection to the port_url server and registers
 * the logged-in customer with device type 3 on each connect. onStartCommand creates the
 * notification channel, moves the service to the foreground, then builds the socket, attaches the
 * connect handler and connects. onDestroy disconnects the socket. START_STICKY asks the system to
 * recreate the service after it is killed.
 */
package com.ObleLix.tutor.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ObleLix.tutor.R;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJobService extends Service {

    private Socket socket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26 onward; on older versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("socket", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(2, new NotificationCompat.Builder(this, "socket")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.app_name)).build());
        try {
            socket = IO.socket(getString(R.string.port_url));
            // socket.io fires this handler again after every reconnect, so the user is
            // re-registered each time the link comes back.
            socket.on(Socket.EVENT_CONNECT, args -> {
                JSONObject add_user = new JSONObject();
                try {
                    // The preference is read at connect time, so a later saved customers_id is
                    // used on reconnect; a missing key sends user_id 0.
                    add_user.put("user_id", getSharedPreferences("Login", MODE_PRIVATE).getInt("customers_id", 0));
                    add_user.put("device_type", 3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("add-user", add_user);
            });
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The field is still null if IO.socket threw URISyntaxException or onStartCommand never
        // ran.
        if (socket != null) {
            socket.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
