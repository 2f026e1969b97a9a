/*
 * Robolectric tests that open MainActivity through Inicio.abrir and drive it the way the site
 * does, through the AcquaNativo bridge. They check the startup state (channels, WebView settings,
 * the notification permission request, the stored FCM error) and how a tap on the call
 * notification changes the window and which notifications survive. They also cover the JSON that
 * estadoAvisos reports, the settings screen abrirAjustes opens for each item, and the FLAG_SECURE
 * toggle. preparar fills ctx, nm and avisos before every test. toqueNaChamada posts its
 * notification itself, so its intent exists before abrir or newIntent receives it.
 */
package br.com.weltanor.app;

import static br.com.weltanor.app.Inicio.abrir;
import static br.com.weltanor.app.Inicio.acquaNativo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The application context, shared by the activity and by the Avisos calls made directly from the
   * tests.
   */
  private Context ctx;
  private NotificationManager nm;
  /**
   * Robolectric's record of posted notifications, looked up by Avisos ID_CHAMADA and ID_MENSAGEM.
   */
  private ShadowNotificationManager avisos;

  @Before
  public void preparar() {
    ctx = RuntimeEnvironment.getApplication();
    nm = ctx.getSystemService(NotificationManager.class);
    avisos = shadowOf(nm);
  }

  /** The intent behind a tap on the call notification, on a locked phone. */
  private Intent toqueNaChamada() {
    // The keyguard is locked before Avisos.chamada runs, so the notification is built while the
    // phone reads as locked.
    shadowOf(ctx.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    Avisos.chamada(ctx, "Ana", null);
    // The intent wrapped in the notification's contentIntent, which is what a tap would deliver to
    // MainActivity.
    return shadowOf(avisos.getNotification(Avisos.ID_CHAMADA).contentIntent).getSavedIntent();
  }

  @Test
  public void iniciaNaPonteComCanaisWebViewEPedidos() {
    MainActivity a = abrir(null).get();
    assertNotNull(nm.getNotificationChannel("chamadas_v1"));
    assertNotNull(nm.getNotificationChannel("mensagens_v1"));
    WebSettings s = a.getBridge().getWebView().getSettings();
    assertFalse(s.supportZoom());
    assertFalse(s.getBuiltInZoomControls());
    assertEquals(100, s.getTextZoom());
    assertFalse(s.getMediaPlaybackRequiresUserGesture());
    assertNotNull(acquaNativo(a));
    // At startup only POST_NOTIFICATIONS is requested, and it is the last permission request
    // recorded.
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    // pedirToken: FCM can't start here, so motivo's cleaned reason, cut to 140, is stored.
    String erro = acquaNativo(a).fcmErro();
    // erro is passed as the message, so a failure shows the stored text. No FirebaseApp is set up
    // in tests, so the stored reason always begins with this exception.
    assertTrue(erro, erro.startsWith("IllegalStateException: Default FirebaseApp is not initialized"));
    // Exactly 140 shows the longer reason was cut rather than padded.
    assertEquals(140, erro.length());
    // After cleaning, only letters, digits, spaces and _ . : ( ) / - may remain.
    assertTrue(erro.matches("[A-Za-z0-9 _.:()/-]*"));
  }

  @Test
  public void abertaPorChamadaAcendeATelaESeguraOAvisoPor12s() {
    // A message notification is posted first, so the test can show that opening from a call
    // removes it but keeps the call notification.
    Avisos.mensagem(ctx, "Bia", "oi");
    ActivityController<MainActivity> c = abrir(toqueNaChamada());
    MainActivity a = c.get();
    assertFalse(a.getIntent().hasExtra("chamada")); // consumed
    assertTrue(shadowOf(a).getShowWhenLocked());
    assertTrue(shadowOf(a).getTurnScreenOn());
    // The screen is kept on for as long as the call launch is being handled.
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertNull(avisos.getNotification(Avisos.ID_MENSAGEM));
    assertNotNull(avisos.getNotification(Avisos.ID_CHAMADA));
    // Idling to 11 900 ms and then 100 ms more shows the call notification stays until just before
    // 12 000 ms and is gone at 12 000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_900));
    assertNotNull(avisos.getNotification(Avisos.ID_CHAMADA));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertNull(avisos.getNotification(Avisos.ID_CHAMADA));

    // After the 12 s the app counts as opened normally again.
    Avisos.chamada(ctx, "Ana", null);
    // A resume after the 12 s window cancels a fresh call notification, the same as a resume
    // without a call.
    c.pause().resume();
    assertNull(avisos.getNotification(Avisos.ID_CHAMADA));
  }

  @Test
  public void chamadaComOAppAbertoChegaPorOnNewIntentEPararToqueTiraOAviso() {
    ActivityController<MainActivity> c = abrir(null);
    // With the activity already running, the tap arrives through onNewIntent. The pause and resume
    // that follow are how Android delivers it.
    c.newIntent(toqueNaChamada());
    c.pause().resume();
    assertTrue(shadowOf(c.get()).getShowWhenLocked());
    assertNotNull(avisos.getNotification(Avisos.ID_CHAMADA));
    // The site stopping the ringtone is also what removes the call notification here.
    acquaNativo(c.get()).pararToque();
    assertNull(avisos.getNotification(Avisos.ID_CHAMADA));
  }

  @Test
  public void semChamadaOResumeTiraOsDoisAvisos() {
    Avisos.chamada(ctx, "Ana", null);
    Avisos.mensagem(ctx, "Bia", "oi");
    // No call extra, so the resume during setup cancels both notifications.
    abrir(null);
    assertNull(avisos.getNotification(Avisos.ID_CHAMADA));
    assertNull(avisos.getNotification(Avisos.ID_MENSAGEM));
  }

  @Test
  public void estadoAvisosEVersaoDizemOEstadoReal() throws Exception {
    MainActivity a = abrir(null).get();
    // The version is changed after startup, so versao and estadoAvisos must read it at call time:
    // "3.4" becomes "android-3.4".
    shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "3.4";
    // fcmErro is removed because startup has already stored an FCM failure. token reports whether
    // the "fcm" key is present.
    ctx.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
        .putString("fcm", "tok").remove("fcmErro").putLong("ultimoPush", 42).putString("ultimoPushTipo", "fim").apply();
    JSONObject o = new JSONObject(acquaNativo(a).estadoAvisos());
    assertEquals("android-3.4", o.getString("versao"));
    assertEquals("android-3.4", acquaNativo(a).versao());
    assertTrue(o.getBoolean("token"));
    // A missing fcmErro is reported as an empty string, not omitted.
    assertEquals("", o.getString("fcmErro"));
    assertTrue(o.getBoolean("notif"));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, o.getInt("canal"));
    // Compared with the shadow's own answer, because the value depends on the SDK Robolectric
    // runs.
    assertEquals(nm.canUseFullScreenIntent(), o.getBoolean("telaCheia"));
    assertFalse(o.getBoolean("bateria"));
    assertEquals(42, o.getLong("ultimoPush"));
    assertEquals("fim", o.getString("ultimoPushTipo"));
    assertEquals(Build.VERSION.SDK_INT, o.getInt("sdk"));
    assertEquals(Build.MANUFACTURER, o.getString("fabricante"));
  }

  @Test
  public void abrirAjustesAbreATelaDeCadaItem() {
    MainActivity a = abrir(null).get();
    ShadowActivity s = shadowOf(a);
    String pkg = a.getPackageName();
    // The "package:" URI that the full-screen, battery and fallback screens carry as data.
    Uri pacote = Uri.parse("package:" + pkg);

    acquaNativo(a).abrirAjustes("notificacoes");
    Intent it = s.getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.getAction());
    assertEquals(pkg, it.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    // NEW_TASK is set on the settings intent.
    assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    acquaNativo(a).abrirAjustes("canal");
    it = s.getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, it.getAction());
    // "canal" opens the settings of the call channel specifically.
    assertEquals("chamadas_v1", it.getStringExtra(Settings.EXTRA_CHANNEL_ID));

    acquaNativo(a).abrirAjustes("telacheia");
    it = s.getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, it.getAction());
    assertEquals(pacote, it.getData());

    acquaNativo(a).abrirAjustes("bateria");
    it = s.getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.getAction());
    assertEquals(pacote, it.getData());

    // null, and any unmatched item, falls back to the app details screen.
    acquaNativo(a).abrirAjustes(null);
    it = s.getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.getAction());
    assertEquals(pacote, it.getData());

    // Android may still ask: the prompt instead of a screen.
    shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
    // The last request is kept so assertNotSame can prove abrirAjustes made a new one instead of
    // reusing it.
    ShadowActivity.PermissionsRequest antes = s.getLastRequestedPermission();
    acquaNativo(a).abrirAjustes("notificacoes");
    // Robolectric records requestPermissions as a started activity with
    // ACTION_REQUEST_PERMISSIONS, so no settings screen was opened.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, s.getNextStartedActivity().getAction());
    assertNotSame(antes, s.getLastRequestedPermission());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, s.getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void bloquearPrintLigaEDesligaFlagSecure() {
    MainActivity a = abrir(null).get();
    acquaNativo(a).bloquearPrint(true);
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    acquaNativo(a).bloquearPrint(false);
    // bloquearPrint(false) clears only FLAG_SECURE, and clears it fully.
    assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }
}
