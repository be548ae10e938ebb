/*
 * Receives Firebase Cloud Messaging events. It saves each new registration token to private
 * SharedPreferences and posts every incoming message as a high-priority notification. Tapping the
 * notification opens MainActivity.
 */
package uy.dalmebex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Recibe las notificaciones FCM y las muestra en la bandeja de notificaciones.
 * Al tocarlas, abre MainActivity.
 */
public class FrpFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The same id is used to create the channel and to build each notification, so both must
     * match.
     */
    public static final String CHANNEL_ID = "frp_viajes";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Persistimos el último token.
        getSharedPreferences("frp_push_pc1", MODE_PRIVATE)
                .edit().putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Título y cuerpo del bloque "notification".
        RemoteMessage.Notification notif = message.getNotification();
        String title = "Full Road Private";
        // These defaults are used when the message has no notification block, or when that block
        // lacks a title or body.
        String body = "Tenés una actualización de tu viaje.";
        if (notif != null) {
            if (notif.getTitle() != null) title = notif.getTitle();
            if (notif.getBody() != null) body = notif.getBody();
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and re-creating an existing channel id on every message
        // leaves its settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Viajes Full Road Private",
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
        }

        // Tocar la notificación abre la app.
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new instance.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting API 31+.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        // The time modulo Integer.MAX_VALUE always fits in an int, and each message gets a fresh
        // id so it adds a notification rather than replacing the last one.
        nm.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), nb.build());
    }
}
