/*
 * Robolectric tests for the incoming-call screen, its bounce interpolator, the kill-app receiver
 * and the socket service. Once per class a node stub server is started, and a background thread
 * queues each line it prints. awaitStub reads that queue until a given JSON event line appears,
 * which lets a test assert what the server received. open() saves the login preference, posts
 * notification 1 and builds InComingCall with the call extras; each test then drives the screen
 * through clicks or direct callbacks.
 */
package com.ObleLix.tutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ObleLix.tutor.service.MyJobService;

import java.io.*;
import java.time.Duration;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class InComingCallTest {

    private static Process stub;
    private static final LinkedBlockingQueue<String> stubLines = new LinkedBlockingQueue<>();
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new ProcessBuilder("node", "stubs/server.js").start();
        // The reader thread ends when the stub's output stream closes after destroy.
        new Thread(() -> new BufferedReader(new InputStreamReader(stub.getInputStream())).lines().forEach(stubLines::add)).start();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    private static void awaitStub(String line) throws InterruptedException {
        String next;
        // Waits up to 20 seconds for each line and drops unrelated ones. On a timeout, next is
        // null and the assertion below fails. Skipped lines are lost, so two awaited events must
        // arrive in the order they are awaited.
        do next = stubLines.poll(20, TimeUnit.SECONDS); while (next != null && !next.equals(line));
        assertEquals(line, next);
    }

    private ActivityController<InComingCall> open(int customersId) {
        // commit writes synchronously, so the id is stored before the activity reads it.
        context.getSharedPreferences("Login", 0).edit().putInt("customers_id", customersId).commit();
        // Notification 1 is posted so that tests can check that accepting or declining cancels it.
        context.getSystemService(NotificationManager.class).notify(1, new Notification());
        Intent call = new Intent(context, InComingCall.class).putExtra("student_name", "Ada")
                .putExtra("session_url", "https://localhost/session").putExtra("open_chat_id", 5)
                .putExtra("student_id", 6).putExtra("tutor_id", customersId);
        // With the choreographer paused, frame callbacks run only as the test advances the main
        // looper clock.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(InComingCall.class, call).setup();
    }

    @Test
    public void declineCancelsTheCallAndClosesTheScreen() {
        ActivityController<InComingCall> controller = open(0);
        InComingCall call = controller.get();
        assertEquals("Ada", ((TextView) call.findViewById(R.id.student_name)).getText().toString());
        // Advancing the looper 1000 ms runs delayed work the screen scheduled after creation, so
        // the bounce animation is in place before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(call.findViewById(R.id.in_call).getAnimation().getInterpolator() instanceof MyBounceInterpolator);
        call.findViewById(R.id.end_call).performClick();
        assertNull(notifications.getNotification(1));
        assertTrue(call.isFinishing());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // ZERO means no task is left queued: after destroy the screen leaves no repeating work
        // behind.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void bounceStartsAtZeroAndSettlesNearOne() {
        MyBounceInterpolator bounce = new MyBounceInterpolator(0.1, 10);
        assertEquals(0f, bounce.getInterpolation(0f), 1e-6);
        // The tolerance of 1e-5 lets the end value sit just above 1 rather than exactly on it.
        assertEquals(1.00004f, bounce.getInterpolation(1f), 1e-5);
    }

    @Test
    public void openingTheScreenTrustsTheShippedCertificate() {
        // The process-wide default factory is captured so the test can check that opening the
        // screen replaces it.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        open(0);
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void acceptTellsTheServerAndOpensTheSessionPage() throws Exception {
        InComingCall call = open(42).get();
        call.findViewById(R.id.in_call).performClick();
        assertNull(notifications.getNotification(1));
        Intent session = shadowOf(call).getNextStartedActivity();
        assertEquals(dashboard.class.getName(), session.getComponent().getClassName());
        // Flags must match exactly; any extra flag on the started intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, session.getFlags());
        // The dashboard is built from the intent that accepting started, so the URL is checked
        // from extra to WebView.
        ViewGroup content = Robolectric.buildActivity(dashboard.class, session).setup().get().findViewById(android.R.id.content);
        assertEquals("https://localhost/session", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // This must be awaited before add-user, because awaitStub discards the lines it skips.
        awaitStub("{\"event\":\"accept_notification_from_tutor\",\"data\":{\"open_chat_id\":5,\"receiver_id\":6,\"tutor_id\":42}}");
        awaitStub("{\"event\":\"add-user\",\"data\":{\"user_id\":42,\"device_type\":3}}");
    }

    @Test
    public void onlyAnOkResultForRequest2222AcceptsTheCall() {
        InComingCall call = open(0).get();
        // A cancelled result for 2222 and an OK result for another request code must both start
        // nothing.
        call.onActivityResult(2222, InComingCall.RESULT_CANCELED, null);
        call.onActivityResult(1111, InComingCall.RESULT_OK, null);
        assertNull(shadowOf(call).getNextStartedActivity());
        call.onActivityResult(2222, InComingCall.RESULT_OK, null);
        assertNotNull(shadowOf(call).getNextStartedActivity());
    }

    @Test
    public void killAppClosesTheOpenCallScreenOnly() {
        ActivityController<InComingCall> call = open(0);
        new KillAppBroadCastReceiver().onReceive(context, new Intent());
        assertTrue(call.get().isFinishing());
        call.destroy();
        new KillAppBroadCastReceiver().onReceive(context, new Intent());
        // Reads the second message logged under the receiver's tag, written after the call screen
        // was destroyed.
        assertEquals("Kill App", ShadowLog.getLogsForTag("KillAppBroadCastReceiver").get(1).msg);
    }

    @Test
    public void restartedSocketServiceRegistersTheTutorUntilDestroyed() throws Exception {
        open(77).get().stopAndStartSocket();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(MyJobService.class.getName(), started.getComponent().getClassName());
        // startCommand with flags 0 and startId 1 runs onStartCommand, which posts the foreground
        // notification and connects the socket.
        ServiceController<MyJobService> service = Robolectric.buildService(MyJobService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        awaitStub("{\"event\":\"add-user\",\"data\":{\"user_id\":77,\"device_type\":3}}");
        service.destroy();
        // Destroying the service disconnects the socket, which the stub reports as a client
        // namespace disconnect.
        awaitStub("{\"event\":\"disconnect\",\"data\":\"client namespace disconnect\"}");
    }
}
