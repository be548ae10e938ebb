package uy.dalmebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays Firebase Cloud Messaging's part by calling the service that Robolectric set up. */
@RunWith(RobolectricTestRunner.class)
public class FrpFirebaseMessagingServiceTest {
    private final FrpFirebaseMessagingService service = Robolectric.setupService(FrpFirebaseMessagingService.class);

    private static RemoteMessage message(String title, String body) {
        Bundle data = new Bundle();
        if (title != null || body != null) data.putString("gcm.n.e", "1");
        if (title != null) data.putString("gcm.n.title", title);
        if (body != null) data.putString("gcm.n.body", body);
        return new RemoteMessage(data);
    }

    private NotificationManager manager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers the message and returns the one notification that it added beside those already shown. */
    private Notification post(RemoteMessage message) {
        List<Notification> before = shadowOf(manager()).getAllNotifications();
        service.onMessageReceived(message);
        List<Notification> added = new ArrayList<>(shadowOf(manager()).getAllNotifications());
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    @Test
    public void newTokenReplacesTheKeptOne() {
        service.onNewToken("first");
        service.onNewToken("second");
        assertEquals("second", service.getSharedPreferences("frp_push_pc1", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void messageIsShownOnTheTripsChannelAndOpensMainActivity() {
        Notification n = post(message("Tu chofer llegó", "Te espera en la puerta."));
        assertEquals("Viaje terminado", post(message("Viaje terminado", "Gracias.")).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu chofer llegó", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Te espera en la puerta.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FrpFirebaseMessagingService.CHANNEL_ID, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel("frp_viajes").getImportance());
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void missingTitleOrBodyGetsTheDefaults() {
        Bundle none = post(message(null, null)).extras;
        assertEquals("Full Road Private", none.getString(Notification.EXTRA_TITLE));
        assertEquals("Tenés una actualización de tu viaje.", none.getString(Notification.EXTRA_TEXT));
        Bundle titleOnly = post(message("Solo título", null)).extras;
        assertEquals("Solo título", titleOnly.getString(Notification.EXTRA_TITLE));
        assertEquals("Tenés una actualización de tu viaje.", titleOnly.getString(Notification.EXTRA_TEXT));
    }
}
