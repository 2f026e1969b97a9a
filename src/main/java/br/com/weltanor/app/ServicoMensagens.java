package br.com.weltanor.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recebe os avisos de CHAMADA e de MENSAGEM pelo FCM (data‑message) e os
 * transforma em notificação nativa.
 */
public class ServicoMensagens extends FirebaseMessagingService {

    /**
     * The token is stored under "fcm" in the "weltanor" preferences, and apply() writes it
     * asynchronously.
     */
    @Override
    public void onNewToken(String token) {
        // Guarda o token novo e limpa o erro anterior.
        getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString("fcm", token).remove("fcmErro").apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        final String tipo = d.get("tipo");
        // Messages without "tipo" are ignored and leave no "ultimoPush" record.
        if (tipo == null) return;

        // Registra a hora e o tipo do último push recebido.
        getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("ultimoPush", System.currentTimeMillis())
                .putString("ultimoPushTipo", tipo)
                .apply();

        switch (tipo) {
            case "chamada":
                Avisos.chamada(this, d.get("titulo"), d.get("corpo"));
                break;
            case "fim":
                // A chamada acabou: tira a notificação de chamada.
                Avisos.cancelarChamada(this);
                break;
            // A missed call swaps the ringing notification for a message. The body is fixed, and
            // only the title comes from the payload.
            case "perdida":
                Avisos.cancelarChamada(this);
                Avisos.mensagem(this, d.get("titulo"), "Chamada perdida");
                break;
            // Any unknown tipo falls through to here and is shown as a message.
            default:
                // A mensagem mesmo: título e prévia, vindos do servidor.
                Avisos.mensagem(this, d.get("titulo"), d.get("corpo"));
        }
    }
}
