/*
 * Tests of the bridge's call audio routing, contacts export and SMS code capture. preparar opens
 * MainActivity and gives the device a speaker and an earpiece as communication devices, with a
 * voice-call maximum of 15. It also marks the proximity wake lock as supported. Results reach the
 * site as JavaScript evaluated in the WebView, and ultimoJs reads the last of these. Contacts are
 * sent from outside the main thread, so esperarContatos polls the looper. The Agenda provider
 * takes its rows or failure from static fields, and the contatos helper sets these before each
 * query.
 */
package br.com.weltanor.app;

import static br.com.weltanor.app.Inicio.abrir;
import static br.com.weltanor.app.Inicio.acquaNativo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

/** Call audio, contacts and SMS code: what the site asks of AcquaNativo, with the device's part set up here. */
@RunWith(RobolectricTestRunner.class)
public class PonteTest {

  private MainActivity a;
  private MainActivity.Ponte ponte;
  private AudioManager am;
  private ShadowAudioManager sa;
  /**
   * Built once per test instance and compared by identity against getCommunicationDevice.
   */
  private final AudioDeviceInfo alto = dispositivo(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
  private final AudioDeviceInfo ouvido = dispositivo(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);

  private static AudioDeviceInfo dispositivo(int tipo) { return AudioDeviceInfoBuilder.newBuilder().setType(tipo).build(); }

  @Before
  public void preparar() {
    a = abrir(null).get();
    ponte = acquaNativo(a);
    am = a.getSystemService(AudioManager.class);
    sa = shadowOf(am);
    // The default device list, which tests replace or extend to change the route chosen.
    sa.setAvailableCommunicationDevices(List.of(alto, ouvido));
    // Fixes the voice-call maximum, so the volumes asserted in the video test are stable.
    sa.setStreamMaxVolume(15);
    // The earpiece route needs this to obtain the proximity wake lock checked in the audio test.
    shadowOf(a.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
  }

  private int volume() { return am.getStreamVolume(AudioManager.STREAM_VOICE_CALL); }

  private String ultimoJs() { return shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript(); }

  /** Runs the main looper until the site is sent contacts other than antes. */
  private String esperarContatos(String antes) throws InterruptedException {
    // Up to 500 rounds of idle plus 10 ms of sleep, about 5 s. Work posted from the contacts
    // thread can reach the main looper only between these idles.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = ultimoJs();
      // Comparing with antes keeps a reply from an earlier call in the same test from counting.
      if (js != null && !js.equals(antes) && js.startsWith("window.__contatosNativos")) return js;
      Thread.sleep(10);
    }
    throw new AssertionError("nada enviado ao site: " + ultimoJs());
  }

  @Test
  public void chamadaDeAudioNoOuvidoTrocaDeRotaEVoltaAoFim() {
    // For an audio-only call, audioChamada switches to communication mode, routes to the earpiece
    // and holds a proximity wake lock.
    assertEquals("ouvido", ponte.audioChamada(true, false));
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    assertSame(ouvido, am.getCommunicationDevice());
    PowerManager.WakeLock proximidade = ShadowPowerManager.getLatestWakeLock();
    assertTrue(proximidade.isHeld());

    // Moving to the speaker releases the proximity lock, so the screen does not turn off while the
    // phone is away from the ear.
    assertEquals("alto", ponte.altoFalante(true));
    assertSame(alto, am.getCommunicationDevice());
    assertFalse(proximidade.isHeld());
    assertEquals("ouvido", ponte.altoFalante(false));

    // A headset plugged in mid-call takes the call, and the site is told.
    AudioDeviceInfo fone = dispositivo(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    // The headset is added both as a communication device and as a connected output. The second
    // step triggers the device callback that idleFor then runs.
    sa.addAvailableCommunicationDevice(fone, false);
    sa.addOutputDevice(fone, true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // The new route is pushed to the site unprompted, as "fone".
    assertEquals("window.__rotaAudio && window.__rotaAudio(\"fone\")", ultimoJs());
    assertSame(fone, am.getCommunicationDevice());

    // Ending the call returns "" and restores normal mode, no communication device and a released
    // lock, even after the headset switch.
    assertEquals("", ponte.audioChamada(false, false));
    assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    assertNull(am.getCommunicationDevice());
    assertFalse(proximidade.isHeld());
  }

  @Test
  public void videoAbreNoAltoESobeOVolumeQueVoltaAoFim() {
    // Volume 5 starts below the video level, so it is raised to 12 and put back to 5 when the call
    // ends.
    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
    assertEquals("alto", ponte.audioChamada(true, true));
    assertEquals(12, volume());
    // Video on the speaker takes no proximity wake lock at all.
    assertNull(ShadowPowerManager.getLatestWakeLock());
    // A second start in the same call keeps the speaker.
    assertEquals("alto", ponte.audioChamada(true, false));
    assertEquals("", ponte.audioChamada(false, true));
    assertEquals(5, volume());

    // A volume high enough is neither raised nor restored.
    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 11, 0);
    ponte.audioChamada(true, true);
    assertEquals(11, volume());
    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
    ponte.audioChamada(false, true);
    assertEquals(3, volume());
  }

  @Test
  public void rotaCaiNoQueOAparelhoTem() {
    AudioDeviceInfo fio = dispositivo(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    AudioDeviceInfo bluetooth = dispositivo(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    // With both a Bluetooth SCO and a wired headset present, the Bluetooth device wins, whatever
    // the list order. Both are reported as "fone".
    sa.setAvailableCommunicationDevices(List.of(ouvido, bluetooth, fio, alto));
    assertEquals("fone", ponte.audioChamada(true, false));
    assertSame(bluetooth, am.getCommunicationDevice());
    ponte.audioChamada(false, false);

    sa.setAvailableCommunicationDevices(List.of(ouvido));
    // A video call with no speaker falls back to the earpiece.
    assertEquals("ouvido", ponte.audioChamada(true, true)); // no speaker
    ponte.audioChamada(false, true);

    sa.setAvailableCommunicationDevices(List.of(alto));
    // An audio call with no earpiece falls back to the speaker.
    assertEquals("alto", ponte.audioChamada(true, false)); // no earpiece
    ponte.audioChamada(false, false);

    sa.setAvailableCommunicationDevices(List.of());
    // With no communication devices, no route can be named and "" is returned.
    assertEquals("", ponte.audioChamada(true, false));
  }

  /** The device's contacts provider: rows of contact id, display name and number. */
  public static class Agenda extends ContentProvider {
    static Object[][] linhas = {};
    /**
     * When set, every query throws it, standing in for the provider failing on the device.
     */
    static RuntimeException falha;

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String ordem) {
      if (falha != null) throw falha;
      MatrixCursor c = new MatrixCursor(proj);
      for (Object[] l : linhas) c.addRow(l);
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
  }

  private String contatos(Object[][] linhas, RuntimeException falha) throws InterruptedException {
    Agenda.linhas = linhas;
    Agenda.falha = falha;
    // Registered under the ContactsContract authority, so the bridge's contacts queries reach
    // Agenda.
    Robolectric.setupContentProvider(Agenda.class, ContactsContract.AUTHORITY);
    // Granted up front, so contatos queries at once instead of asking for permission.
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    String antes = ultimoJs();
    ponte.contatos();
    return esperarContatos(antes);
  }

  @Test
  public void contatosChegamAgrupadosSemNumeroRepetido() throws Exception {
    // Ana's second number has the same digits (551199998888) as her first, so it is dropped. Bia's
    // copy of those digits and her 1234567 are dropped too, which leaves Bia out entirely. Ana's
    // last row joins her group after Caio, and the U+2028 in Caio's name reaches the script
    // escaped.
    String js = contatos(new Object[][] {
        {1L, "Ana", "+55 (11) 9999-8888"},
        {1L, "Ana", "5511 99998888"},
        {2L, "Bia", "551199998888"},
        {2L, "Bia", "1234567"},
        {3L, "Caio\u2028Lima", "11 3333-4444"},
        {1L, "Ana", "(21) 98888-7777"}}, null);
    assertEquals("window.__contatosNativos && window.__contatosNativos("
        + "[{\"nome\":\"Ana\",\"tels\":[\"+55 (11) 9999-8888\",\"(21) 98888-7777\"]},"
        + "{\"nome\":\"Caio\\u2028Lima\",\"tels\":[\"11 3333-4444\"]}])", js);
  }

  @Test
  public void contatosParamEm2000Numeros() throws Exception {
    Object[][] linhas = new Object[2001][];
    // 2001 contacts with one number each, numbered 10000000 to 10002000.
    for (int i = 0; i < linhas.length; i++) linhas[i] = new Object[] {(long) i, "C" + i, String.valueOf(10_000_000 + i)};
    String js = contatos(linhas, null);
    // The 2000th number is sent and the 2001st is not, so the export stops at 2000 numbers.
    assertTrue(js.contains("\"10001999\""));
    assertFalse(js.contains("\"10002000\""));
  }

  @Test
  public void contatosComFalhaDoAparelhoMandamOErro() throws Exception {
    // A SecurityException from the provider is reported as "negado". Any other runtime failure is
    // reported as "falhou".
    assertTrue(contatos(new Object[0][], new SecurityException("x")).endsWith("({\"erro\":\"negado\"})"));
    assertTrue(contatos(new Object[0][], new IllegalStateException("x")).endsWith("({\"erro\":\"falhou\"})"));
  }

  @Test
  public void contatosSemPermissaoPedemERecusaDaNegado() throws Exception {
    // Without READ_CONTACTS, contatos asks for it instead of querying.
    ponte.contatos();
    ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, pedido.requestedPermissions);
    a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    // The search starts from null because nothing was sent before the denial.
    assertEquals("window.__contatosNativos && window.__contatosNativos({\"erro\":\"negado\"})",
        esperarContatos(null));
  }

  /** Play services' consent broadcast, then the consent screen's answer; what the site got. */
  private String sms(String mensagem) {
    // esperarSms must run first, since the broadcast below is only handled once it has started
    // listening.
    ponte.esperarSms();
    Intent consentimento = new Intent("consentimento-sms");
    a.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentimento), SmsRetriever.SEND_PERMISSION);
    // Handling the broadcast launches the consent intent for a result, which the next line picks
    // up.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult lancado = shadowOf(a).getNextStartedActivityForResult();
    assertEquals("consentimento-sms", lancado.intent.getAction());
    // The consent screen's OK carries the full SMS text, and the bridge extracts the code from it.
    shadowOf(a).receiveResult(lancado.intent, Activity.RESULT_OK,
        new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, mensagem));
    shadowOf(Looper.getMainLooper()).idle();
    return ultimoJs();
  }

  @Test
  public void esperarSmsMandaOCodigoDeSeisDigitos() {
    // The six digits are sent as a quoted JavaScript string.
    assertEquals("window.__codigoSms && window.__codigoSms('123456')", sms("Seu código é 123456."));
  }

  @Test
  public void smsSemCodigoDeSeisDigitosNaoMandaNada() {
    String antes = ultimoJs();
    // Seven digits in a row are not taken as a six-digit code, so no new JavaScript is evaluated.
    assertEquals(antes, sms("Seu código é 1234567."));
  }
}
