/*
 * Tests of ServicoMensagens, fed data pushes through onMessageReceived and new tokens through
 * onNewToken. The "tipo" value picks the outcome. "chamada" posts the ringing call notification,
 * while "fim" and "perdida" remove it, "perdida" leaving a fixed message in its place. Any other
 * type becomes a message notification, and a push without a type does nothing. Each typed push
 * also records its type and time in the MainActivity.PREFS preferences, and estadoAvisos reads
 * these same preferences.
 */
package br.com.weltanor.app;

import static br.com.weltanor.app.Inicio.abrir;
import static br.com.weltanor.app.Inicio.acquaNativo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ServicoMensagensTest {

  private ServicoMensagens servico;
  private ShadowNotificationManager avisos;
  private SharedPreferences prefs;

  @Before
  public void preparar() {
    // The service is created on its own. The token test is the only one that also opens the
    // activity.
    servico = Robolectric.buildService(ServicoMensagens.class).create().get();
    avisos = shadowOf(servico.getSystemService(NotificationManager.class));
    prefs = servico.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
  }

  /** A data push as FCM hands it: key, value, key, value… */
  private void push(String... chaveValor) {
    Bundle b = new Bundle();
    // Arguments are read in pairs, so each test passes an even count.
    for (int i = 0; i < chaveValor.length; i += 2) b.putString(chaveValor[i], chaveValor[i + 1]);
    servico.onMessageReceived(new RemoteMessage(b));
  }

  private static String titulo(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }
  private static String texto(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

  @Test
  public void tokenNovoChegaAoSiteEFaltandoTokenOResumePedeDeNovo() {
    ActivityController<MainActivity> c = abrir(null);
    MainActivity.Ponte ponte = acquaNativo(c.get());
    // Startup with no FCM stores an error, which the new token must clear.
    assertNotEquals("", ponte.fcmErro());
    servico.onNewToken("tok-1");
    // The token passed to the service is what the bridge then returns to the site.
    assertEquals("tok-1", ponte.token());
    assertEquals("", ponte.fcmErro());
    c.pause().resume();
    // pause then resume calls the resume handling again, but a stored token stops the FCM request
    // from running.
    assertEquals("", ponte.fcmErro()); // a token is stored: not asked again
    prefs.edit().remove("fcm").apply();
    c.pause().resume();
    // With the token removed, the next resume asks for one again and stores the failure once more.
    assertNotEquals("", ponte.fcmErro());
  }

  @Test
  public void chamadaPostaOAvisoDeLigacao() {
    push("tipo", "chamada", "titulo", "Ana", "corpo", "Chamada de vídeo");
    Notification n = avisos.getNotification(Avisos.ID_CHAMADA);
    assertEquals("chamadas_v1", n.getChannelId());
    assertEquals("Ana", titulo(n));
    assertEquals("Chamada de vídeo", texto(n));
    // From API 26 ringtone and vibration come from the channel.
    NotificationChannel canal = servico.getSystemService(NotificationManager.class).getNotificationChannel("chamadas_v1");
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), canal.getSound());
    assertArrayEquals(Avisos.VIBRA_CHAMADA, canal.getVibrationPattern());
    assertNotNull(n.fullScreenIntent);
    assertEquals("Atender", n.actions[0].title.toString());
    // FLAG_INSISTENT keeps the sound repeating, and the timeout removes the notification after 40
    // 000 ms.
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    assertEquals(40_000, n.getTimeoutAfter());
    // The tap intent carries chamada=true, which MainActivity handles on launch.
    assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("chamada", false));
    assertEquals("chamada", prefs.getString("ultimoPushTipo", ""));
    assertTrue(prefs.getLong("ultimoPush", 0) > 0);
  }

  @Test
  public void fimTiraAChamadaEPerdidaATrocaPorMensagemFixa() {
    push("tipo", "chamada", "titulo", "Ana");
    // "fim" carries no title or body and only cancels the call notification. The push is still
    // recorded.
    push("tipo", "fim");
    assertNull(avisos.getNotification(Avisos.ID_CHAMADA));
    assertEquals("fim", prefs.getString("ultimoPushTipo", ""));

    push("tipo", "chamada", "titulo", "Ana");
    // "perdida" ignores its corpo and posts the fixed text "Chamada perdida" under the message ID.
    push("tipo", "perdida", "titulo", "Ana", "corpo", "ignorado");
    assertNull(avisos.getNotification(Avisos.ID_CHAMADA));
    Notification n = avisos.getNotification(Avisos.ID_MENSAGEM);
    assertEquals("Ana", titulo(n));
    assertEquals("Chamada perdida", texto(n));
  }

  @Test
  public void outroTipoViraMensagem() {
    push("tipo", "texto", "titulo", "Bia", "corpo", "linha 1\nlinha 2");
    Notification n = avisos.getNotification(Avisos.ID_MENSAGEM);
    assertEquals("mensagens_v1", n.getChannelId());
    assertEquals("Bia", titulo(n));
    // The body is also set as big text, so a multi-line message shows all its lines when expanded.
    assertEquals("linha 1\nlinha 2", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertFalse(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("chamada", true));
    assertEquals("texto", prefs.getString("ultimoPushTipo", ""));
  }

  @Test
  public void tituloECorpoVaziosCaemNoPadrao() {
    // An empty title or body counts as missing. Calls fall back to "WeltaNor" and "Chamada
    // recebida", messages to "WeltaNor" and "Nova mensagem".
    push("tipo", "chamada", "titulo", "", "corpo", "");
    push("tipo", "texto");
    Notification chamada = avisos.getNotification(Avisos.ID_CHAMADA);
    assertEquals("WeltaNor", titulo(chamada));
    assertEquals("Chamada recebida", texto(chamada));
    Notification mensagem = avisos.getNotification(Avisos.ID_MENSAGEM);
    assertEquals("WeltaNor", titulo(mensagem));
    assertEquals("Nova mensagem", texto(mensagem));
  }

  @Test
  public void semTipoNadaAcontece() {
    push("titulo", "Ana", "corpo", "oi");
    // Without a tipo nothing is posted, and neither preference key is written.
    assertEquals(0, avisos.size());
    assertFalse(prefs.contains("ultimoPush"));
    assertFalse(prefs.contains("ultimoPushTipo"));
  }
}
