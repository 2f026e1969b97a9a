package br.com.weltanor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

/**
 * Notificações nativas de chamada e de mensagem.
 *
 * Os canais, uma vez criados, não mudam som nem importância: para trocar, sobe o
 * número no nome do canal.
 */
public final class Avisos {

    static final String CANAL_CHAMADA = "chamadas_v1";
    static final String CANAL_MENSAGEM = "mensagens_v1";

    /**
     * Fixed IDs mean each new call or message replaces the previous one of its kind, so at most
     * one of each is shown. cancelarChamada depends on ID_CHAMADA.
     */
    static final int ID_CHAMADA = 7001;
    static final int ID_MENSAGEM = 7002;

    /** toca·pausa·toca·pausa·toca·pausa·toca·pausa. */
    static final long[] VIBRA_CHAMADA = {0, 800, 500, 800, 500, 800, 500, 800, 500};

    /** Below API 26 setTimeoutAfter is ignored: this removes the call notification instead. */
    private static final Handler RELOGIO = new Handler(Looper.getMainLooper());

    private Avisos() {}

    /** Idempotente. Canais já criados não mudam som nem importância depois. */
    static void criarCanais(Context ctx) {
        // Channels exist only from API 26. Below that, the sound, vibration and priority set on
        // each builder are what apply.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel chamada = new NotificationChannel(CANAL_CHAMADA, "Chamadas",
                NotificationManager.IMPORTANCE_HIGH);
        chamada.setDescription("Ligações de voz e de vídeo recebidas");
        // From API 26 the channel's sound takes precedence over the builder's, so the ringtone has
        // to be set here as well.
        chamada.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        chamada.enableVibration(true);
        chamada.setVibrationPattern(VIBRA_CHAMADA);
        chamada.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Não passa por cima do “não perturbe”.
        chamada.setBypassDnd(false);
        nm.createNotificationChannel(chamada);

        NotificationChannel mensagem = new NotificationChannel(CANAL_MENSAGEM, "Mensagens",
                NotificationManager.IMPORTANCE_HIGH);
        mensagem.setDescription("Mensagens novas");
        mensagem.enableVibration(true);
        mensagem.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(mensagem);
    }

    /** chamada: avisa a MainActivity se foi aberta por uma notificação de chamada. */
    private static PendingIntent abrirApp(Context ctx, boolean chamada, int code) {
        Intent i = new Intent(ctx, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top gets the intent through
        // onNewIntent instead of a second instance being created.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("chamada", chamada);
        // The request code keeps the call and message PendingIntents apart. Extras don't count
        // when intents are compared, so with one shared code FLAG_UPDATE_CURRENT would overwrite
        // the other's "chamada" extra.
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void chamada(Context ctx, String titulo, String corpo) {
        // Called on every notify because on API 26+ a notification posted to a channel that
        // doesn't exist is not shown.
        criarCanais(ctx);

        PendingIntent contentIntent = abrirApp(ctx, true, 1);
        Uri toque = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // After 40 s the notification is removed, which also ends the insistent ringtone. The same
        // contentIntent backs the tap, the full-screen intent and the answer button.
        Notification n = new NotificationCompat.Builder(ctx, CANAL_CHAMADA)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(titulo == null || titulo.isEmpty() ? "WeltaNor" : titulo)
                .setContentText(corpo == null || corpo.isEmpty() ? "Chamada recebida" : corpo)
                // CATEGORY_CALL: o sistema trata como ligação.
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setTimeoutAfter(40_000)
                .setSound(toque)
                .setVibrate(VIBRA_CHAMADA)
                .setContentIntent(contentIntent)
                // Tenta abrir a tela por cima da tela de bloqueio.
                .setFullScreenIntent(contentIntent, /*highPriority=*/true)
                // Botão de atender, que abre o app na chamada.
                .addAction(0, "Atender", contentIntent)
                .build();

        // FLAG_INSISTENT repete o som até a notificação ser cancelada — é o que faz o
        // “toque de chamada” não acabar em um. Vale só para o som, não afeta mensagem.
        n.flags |= Notification.FLAG_INSISTENT;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the call notification is dropped silently.
        if (nm != null) nm.notify(ID_CHAMADA, n);
        if (Build.VERSION.SDK_INT < 26) {
            // A new call restarts the 40 s of the one it replaces.
            Context app = ctx.getApplicationContext();
            RELOGIO.removeCallbacksAndMessages(null);
            RELOGIO.postDelayed(() -> cancelarChamada(app), 40_000);
        }
    }

    static void cancelarChamada(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ID_CHAMADA);
    }

    static void mensagem(Context ctx, String titulo, String corpo) {
        criarCanais(ctx);

        Notification n = new NotificationCompat.Builder(ctx, CANAL_MENSAGEM)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(titulo == null || titulo.isEmpty() ? "WeltaNor" : titulo)
                .setContentText(corpo == null || corpo.isEmpty() ? "Nova mensagem" : corpo)
                // BigText: o corpo pode ter várias linhas e o estilo simples o corta
                .setStyle(new NotificationCompat.BigTextStyle().bigText(corpo == null ? "" : corpo))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                // Privada: na tela de bloqueio o teor não aparece.
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                // Abaixo da API 26 não há canal: usa o padrão do sistema.
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(abrirApp(ctx, false, 2))
                .build();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_MENSAGEM, n);
    }
}
