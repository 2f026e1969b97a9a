package br.com.weltanor.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.regex.Matcher;

// Casca nativa (Capacitor) — adiciona a ponte "AcquaNativo" usada pelo site.
public class MainActivity extends BridgeActivity {

  /**
   * This class reads and writes the keys "fcm" and "fcmErro" here, and reads "ultimoPush" and
   * "ultimoPushTipo".
   */
  static final String PREFS = "weltanor";

  private ActivityResultLauncher<String> pedirContatos;
  private ActivityResultLauncher<Intent> pedirSms;
  private BroadcastReceiver ouvinteSms;
  private android.media.AudioDeviceCallback ouvinteFones;
  private final Handler relogio = new Handler(Looper.getMainLooper());
  private boolean abertaPorChamada = false;
  private final Runnable fimAbertura = () -> { abertaPorChamada = false; Avisos.cancelarChamada(this); };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Avisos.criarCanais(this);

    // Leitor de contatos
    pedirContatos = registerForActivityResult(new ActivityResultContracts.RequestPermission(), concedida -> {
      if (Boolean.TRUE.equals(concedida)) lerContatos();
      else entregarContatos("{\"erro\":\"negado\"}");
    });
    // Resultado do consentimento do SMS Retriever: devolve o código de 6 dígitos pro site
    pedirSms = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
      if (res.getResultCode() == RESULT_OK && res.getData() != null) {
        String sms = res.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        // Exactly six digits with no digit on either side: "code 123456." yields 123456, while
        // "1234567" yields nothing. A null message is matched as empty text, so nothing is sent to
        // the site.
        Matcher m = java.util.regex.Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)").matcher(sms != null ? sms : "");
        if (m.find()) avisarSite("window.__codigoSms && window.__codigoSms('" + m.group(1) + "')");
      }
    });

    WebView web = getBridge().getWebView();
    // toca o som das chamadas sem precisar tocar na tela
    web.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // Zoom desligado: a página fica sempre no tamanho certo
    web.getSettings().setSupportZoom(false);
    web.getSettings().setBuiltInZoomControls(false);
    web.getSettings().setDisplayZoomControls(false);
    // ignora o tamanho de fonte do sistema
    web.getSettings().setTextZoom(100);
    // ponte com o site
    web.addJavascriptInterface(new Ponte(), "AcquaNativo");

    // Android 13+: a notificação só funciona com a autorização dada
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 71);
    }
    pedirToken();
    // app que estava fechado, acordado pelo "ligação recebida"
    tratarAbertura(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); tratarAbertura(intent); }

  @Override
  public void onResume() {
    super.onResume();
    // tira o aviso da barra
    android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(Avisos.ID_MENSAGEM);
    // se não abriu por uma ligação, cancela o aviso de chamada
    if (!abertaPorChamada) Avisos.cancelarChamada(this);
    // recheca o token (pode ter vindo vazio da 1ª vez)
    if (getSharedPreferences(PREFS, MODE_PRIVATE).getString("fcm", "").isEmpty()) pedirToken();
  }

  @Override
  public void onDestroy() {
    pararAudio();
    pararDeEscutarSms();
    super.onDestroy();
  }

  // se o app acordou por uma ligação recebida, acende a tela e mostra o atendimento
  private void tratarAbertura(Intent it) {
    if (it == null || !it.getBooleanExtra("chamada", false)) return;
    // Removing the extra means a later tratarAbertura with this same intent returns early.
    it.removeExtra("chamada"); // consome, pra não repetir
    abertaPorChamada = true;
    // depois de 12s, cancela o aviso da chamada (os 12s recomeçam a cada ligação)
    relogio.removeCallbacks(fimAbertura);
    relogio.postDelayed(fimAbertura, 12000);
    // API 27+ uses the activity methods. Older versions use the window flags.
    if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true);
      android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      if (km != null) km.requestDismissKeyguard(this, null); // pede pra sumir o cadeado da tela
    } else {
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  // ---- áudio da chamada: modo comunicação e rota (alto-falante/ouvido/fone),
  //      trocando quando o fone conecta/some ----
  private final Object travaAudio = new Object();
  private boolean emChamada = false, chamadaVideo = false, querAlto = false, scoLigado = false;
  private PowerManager.WakeLock proximidade; // sensor: escuro no ouvido em chamada de ÁUDIO
  private String rotaAtual = "";
  private int volumeAntes = -1;
  private android.media.AudioManager audio() { return (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE); }

  private String iniciarAudio(boolean video) {
    synchronized (travaAudio) {
      android.media.AudioManager am = audio();
      if (am == null) return "";
      // A second start while already in a call keeps the video flag and speaker choice from the
      // first start. Only a fresh call sets them.
      boolean atendeu = emChamada; // já estava em chamada: mantém a escolha anterior
      emChamada = true;
      if (!atendeu) { chamadaVideo = video; querAlto = video; } // vídeo abre no ALTO
      try { am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION); } catch (Exception e) {}
      runOnUiThread(() -> setVolumeControlStream(android.media.AudioManager.STREAM_VOICE_CALL));
      if (Build.VERSION.SDK_INT >= 23 && ouvinteFones == null) {
        ouvinteFones = new android.media.AudioDeviceCallback() {
          @Override public void onAudioDevicesAdded(android.media.AudioDeviceInfo[] d) { mudouFone(); }
          @Override public void onAudioDevicesRemoved(android.media.AudioDeviceInfo[] d) { mudouFone(); }
        };
        // The callback runs on the main looper through relogio. If registration fails the field
        // goes back to null, so the next start tries again.
        try { am.registerAudioDeviceCallback(ouvinteFones, relogio); } catch (Exception e) { ouvinteFones = null; }
      }
      String r = rotear();
      // reaplica a rota nos primeiros segundos da chamada
      relogio.postDelayed(this::reaplicar, 800);
      relogio.postDelayed(this::reaplicar, 2500);
      return r;
    }
  }

  private void reaplicar() { synchronized (travaAudio) { if (emChamada) rotear(); } }

  // no alto-falante, sobe o volume de chamada se estiver abaixo de 70% (pra 80%);
  // o volume anterior volta ao desligar.
  private void reforcarVolume(android.media.AudioManager am) {
    try {
      int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL);
      int atual = am.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL);
      // Worked example with max 15: the limit is round(10.5)=11 and the target is round(12.0)=12.
      // Volume 10 is raised to 12, and volume 11 or higher is left alone.
      if (max > 0 && atual < Math.round(0.7f * max)) {
        // Only the first boost of a call saves the level, so later reroutes can't overwrite the
        // user's volume with the boosted one.
        if (volumeAntes < 0) volumeAntes = atual;
        int alvo = Math.max(atual, Math.round(0.8f * max));
        am.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL, alvo, 0);
      }
    } catch (Exception e) {}
  }

  private void pedirToken() {
    try {
      com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
        android.content.SharedPreferences.Editor ed = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        String tok = t.isSuccessful() ? t.getResult() : null;
        // On failure only the error is written, and any token stored earlier is kept.
        if (tok != null && !tok.isEmpty()) ed.putString("fcm", tok).remove("fcmErro");
        else ed.putString("fcmErro", motivo(t.getException())); // motivo curto, pro diagnóstico
        ed.apply();
      });
    } catch (Exception e) {
      // falha ao iniciar o Firebase: guarda o motivo sem derrubar o app
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("fcmErro", motivo(e)).apply();
    }
  }

  // motivo legível do erro, limpinho pra aparecer no diagnóstico sem quebrar a página
  private static String motivo(Exception e) {
    if (e == null) return "sem resposta do Google";
    // A null message shows up as the text "null".
    String s = e.getClass().getSimpleName() + ": " + e.getMessage();
    // Quotes, newlines and accented letters become spaces before the text is cut to 140 chars. For
    // example, a"b becomes a b.
    s = s.replaceAll("[^A-Za-z0-9 _.:()/-]", " ");
    return s.length() > 140 ? s.substring(0, 140) : s;
  }

  // abre a tela de ajustes do item (pelo nome 'como' vindo do site) — ou o pedido
  // direto da permissão de notificações quando o Android ainda permite perguntar.
  private void abrirAjustesAgora(String como) {
    String pkg = getPackageName();
    try {
      // notificações: se o Android ainda pode perguntar, pede a permissão direto.
      if ("notificacoes".equals(como) && Build.VERSION.SDK_INT >= 33
          && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
          && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 71);
        return;
      }
      android.content.Intent it;
      if ("notificacoes".equals(como) && Build.VERSION.SDK_INT >= 26) {
        it = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg);
      } else if ("canal".equals(como) && Build.VERSION.SDK_INT >= 26) {
        it = new android.content.Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg)
          .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, Avisos.CANAL_CHAMADA);
      } else if ("telacheia".equals(como) && Build.VERSION.SDK_INT >= 34) {
        it = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          android.net.Uri.parse("package:" + pkg));
      } else if ("bateria".equals(como) && Build.VERSION.SDK_INT >= 23) {
        it = new android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
          android.net.Uri.parse("package:" + pkg));
      } else {
        it = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          android.net.Uri.parse("package:" + pkg));
      }
      // Required to start the settings screen in its own task.
      it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(it);
    } catch (Exception e) {
      // tela exata indisponível neste Android: cai nos ajustes gerais do app
      try { android.content.Intent it = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        android.net.Uri.parse("package:" + pkg)); it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); } catch (Exception e2) {}
    }
  }

  // plugar/tirar fone no MEIO da chamada: manda pra página atualizar o botão
  private void mudouFone() {
    relogio.postDelayed(() -> {
      String r;
      // The lock covers only the routing; the site is told outside it. If the call ended during
      // the 400 ms wait, nothing is rerouted or sent.
      synchronized (travaAudio) { if (!emChamada) return; r = rotear(); }
      avisarSite("window.__rotaAudio && window.__rotaAudio(\"" + r + "\")");
    }, 400); // dá um respiro pro Android assentar o dispositivo
  }

  private static boolean ehFone(int tipo) {
    return tipo == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET || tipo == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
      || tipo == android.media.AudioDeviceInfo.TYPE_USB_HEADSET || tipo == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
      || tipo == android.media.AudioDeviceInfo.TYPE_HEARING_AID || tipo == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET;
  }

  // escolhe o dispositivo: com alto-falante pedido vai pro alto; senão fone, se houver,
  // ou o receptor do ouvido. Devolve a rota ATUAL pro site atualizar o botão.
  private String rotear() {
    android.media.AudioManager am = audio();
    if (am == null) return "";
    String rota = "";
    try {
      if (Build.VERSION.SDK_INT >= 31) {
        List<android.media.AudioDeviceInfo> ds = am.getAvailableCommunicationDevices();
        android.media.AudioDeviceInfo spk = null, ph = null, fone = null, alvo = null;
        for (android.media.AudioDeviceInfo d : ds) {
          int t = d.getType();
          if (t == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) spk = d;
          else if (t == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) ph = d;
          else if (ehFone(t)) { if (fone == null || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET) fone = d; }
        }
        // alto pedido: alto-falante, senão fone, senão ouvido. Sem alto: fone, senão ouvido, senão alto.
        if (querAlto) alvo = spk != null ? spk : (fone != null ? fone : ph);
        else alvo = fone != null ? fone : (ph != null ? ph : spk);
        if (alvo != null) am.setCommunicationDevice(alvo);
        // No usable device leaves the route empty and no device is set.
        if (alvo == null) rota = "";
        else if (alvo == spk) rota = "alto";
        else if (alvo == fone) rota = "fone";
        else rota = "ouvido";
      } else {
        boolean temFone, bt;
        if (Build.VERSION.SDK_INT >= 23) {
          bt = false; temFone = false;
          for (android.media.AudioDeviceInfo d : am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) bt = true;
            else if (ehFone(t)) temFone = true;
          }
        } else {
          temFone = am.isWiredHeadsetOn();
          // Before API 23 a Bluetooth headset counts only if SCO is possible off-call and A2DP is
          // on.
          bt = am.isBluetoothScoAvailableOffCall() && am.isBluetoothA2dpOn();
        }
        // sem alto pedido: fone (bluetooth via SCO) ou ouvido; com alto pedido: alto-falante
        if (!querAlto) {
          am.setSpeakerphoneOn(false);
          // scoLigado makes SCO start once per call. pararAudio or a switch to speaker stops it.
          if (bt && !scoLigado) { am.startBluetoothSco(); am.setBluetoothScoOn(true); scoLigado = true; }
          rota = (bt || temFone) ? "fone" : "ouvido";
        } else {
          if (scoLigado) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); scoLigado = false; }
          am.setSpeakerphoneOn(true);
          rota = "alto";
        }
      }
    } catch (Exception e) {}
    // The boost follows the final route, including the fallback to speaker. If routing threw, rota
    // stays "" and the volume isn't touched.
    if ("alto".equals(rota)) reforcarVolume(am);
    // rotaAtual must be set before ajustarProximidade, which reads it.
    rotaAtual = rota;   ajustarProximidade();
    return rota;
  }

  // sensor de proximidade: chamada de áudio no ouvido APAGA a tela quando encostada
  // no rosto. Só em chamada de áudio com o receptor; vídeo/fones/alto seguem com a tela.
  private void ajustarProximidade() {
    try {
      // Screen-off by proximity applies only to audio calls on the earpiece. Any other state
      // releases the lock.
      boolean deve = emChamada && !chamadaVideo && "ouvido".equals(rotaAtual);
      if (deve) {
        if (proximidade == null) {
          PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
          // Without proximity wake lock support this quietly does nothing, and proximidade stays
          // null, so the check repeats on each reroute.
          if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
          proximidade = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "weltanor:proximidade");
          // Not reference counted, so repeated acquires don't stack and one release frees it.
          proximidade.setReferenceCounted(false);
        }
        // 4 × 60 × 60 × 1000 = 14,400,000 ms, so the lock lapses after 4 h even if never released.
        if (!proximidade.isHeld()) proximidade.acquire(4 * 60 * 60 * 1000L); // trava de 4h (não esquecer aberto)
      } else if (proximidade != null && proximidade.isHeld()) {
        proximidade.release(1); // solta quando o rosto se afastar do sensor
      }
    } catch (Exception e) {}
  }

  /**
   * Returns "" so audioChamada(false, …) gives the site an empty route.
   */
  private String pararAudio() {
    synchronized (travaAudio) {
      // The old state is read before clearing, so device and volume cleanup runs only if there was
      // a call or SCO was on.
      boolean estavaEmChamada = emChamada;
      // Clearing the flags first makes ajustarProximidade release the wake lock.
      emChamada = false; querAlto = false; chamadaVideo = false; rotaAtual = ""; ajustarProximidade();
      android.media.AudioManager am = audio();
      if (am != null && ouvinteFones != null && Build.VERSION.SDK_INT >= 23) {
        try { am.unregisterAudioDeviceCallback(ouvinteFones); } catch (Exception e) {}
      }
      ouvinteFones = null;
      if (am != null && (estavaEmChamada || scoLigado)) {
        try {
          if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
          else am.setSpeakerphoneOn(false);
          if (scoLigado) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); }
        } catch (Exception e) {}
        // Restores the level saved by reforcarVolume. -1 means nothing was boosted.
        if (volumeAntes >= 0) { try { am.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL, volumeAntes, 0); } catch (Exception e) {} }
        try { am.setMode(android.media.AudioManager.MODE_NORMAL); } catch (Exception e) {}
      }
      // Always reset, even when no AudioManager was available.
      volumeAntes = -1; scoLigado = false;
      if (estavaEmChamada) runOnUiThread(() -> setVolumeControlStream(Integer.MIN_VALUE)); // volta os botões pro padrão
      return "";
    }
  }

  // ---- contatos do aparelho (leitura nativa) ----
  static final int MAX_TELEFONES = 2000;
  private void lerContatos() {
    // The query runs off the UI thread. entregarContatos hands the result back through the UI
    // thread.
    new Thread(() -> {
      Cursor c = null; String json;
      try {
        // agrupa por CONTATO: nome de exibição + todos os números dele, sem repetir número
        java.util.Map<Long, String> nomes = new java.util.LinkedHashMap<>();
        java.util.Map<Long, java.util.Set<String>> fones = new java.util.LinkedHashMap<>();
        java.util.Set<String> digs = new java.util.LinkedHashSet<>();
        String[] proj = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
        c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj,
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        // Rows come sorted by display name, so the 2000-number limit drops contacts from the end
        // of the alphabet.
        if (c != null) while (c.moveToNext() && digs.size() < MAX_TELEFONES) {
          long id = c.getLong(0);
          String nome = c.getString(1);
          String num = c.getString(2);
          if (num == null) continue;
          // Duplicates are compared by digits only: "+55 (11) 9999-8888" and "5511 99998888" are
          // the same number. The first contact read keeps it, even if another contact has it too.
          String d = num.replaceAll("\\D", "");
          // Numbers with under 8 digits are skipped. A contact whose numbers are all skipped gets
          // no entry at all.
          if (d.length() < 8 || !digs.add(d)) continue;
          if (!nomes.containsKey(id)) nomes.put(id, nome != null ? nome : "");
          java.util.Set<String> fs = fones.get(id);
          if (fs == null) { fs = new java.util.LinkedHashSet<>(); fones.put(id, fs); }
          fs.add(num); // número como está no aparelho
        }
        org.json.JSONArray arr = new org.json.JSONArray();
        for (java.util.Map.Entry<Long, String> e : nomes.entrySet()) {
          org.json.JSONObject o = new org.json.JSONObject();
          o.put("nome", e.getValue());
          // Never null here, because an id enters nomes and fones in the same pass.
          o.put("tels", new org.json.JSONArray(new java.util.ArrayList<>(fones.get(e.getKey()))));
          arr.put(o);
        }
        json = arr.toString();
      } catch (SecurityException e) { json = "{\"erro\":\"negado\"}"; } // sem permissão
      catch (Exception e) { json = "{\"erro\":\"falhou\"}"; } // outra falha (provider, etc.)
      finally { if (c != null) c.close(); }
      entregarContatos(json);
    }).start();
  }

  // ---- SMS Retriever: preenche o código sozinho ----
  private void escutarSms() {
    // Only one receiver at a time. It stays registered until onDestroy, across codes.
    if (ouvinteSms != null) return;
    ouvinteSms = new BroadcastReceiver() {
      @Override public void onReceive(Context ctx, Intent i) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(i.getAction()) || i.getExtras() == null) return;
        Status st = (Status) i.getExtras().get(SmsRetriever.EXTRA_STATUS);
        if (st == null || st.getStatusCode() != CommonStatusCodes.SUCCESS) return;
        Intent consent = i.getExtras().getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
        if (consent == null) return;
        // pedirSms is registered in onCreate. A launch failure is ignored, so no code reaches the
        // site.
        try { if (pedirSms != null) pedirSms.launch(consent); } catch (Exception e) {}
      }
    };
    // exportado, mas só aceita quem tem a permissão de envio do Play Services
    ContextCompat.registerReceiver(this, ouvinteSms, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
      SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
  }

  private void pararDeEscutarSms() {
    if (ouvinteSms == null) return;
    try { unregisterReceiver(ouvinteSms); } catch (Exception e) {}
    ouvinteSms = null;
  }

  private void entregarContatos(String json) {
    // chars que quebram a string JS — escapa
    avisarSite("window.__contatosNativos && window.__contatosNativos(" + json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")");
  }

  // roda um trecho de JS no site, na thread da interface
  private void avisarSite(String js) {
    runOnUiThread(() -> { try {
      if (getBridge() != null && getBridge().getWebView() != null)
        getBridge().getWebView().evaluateJavascript(js, null);
    } catch (Exception e) {} });
  }

  // esta classe vira o objeto "AcquaNativo" dentro da Web View — tudo abaixo aparece como AcquaNativo.X() lá dentro
  public class Ponte {
    @JavascriptInterface
    public String token() { // token FCM pro push de ligação
      return getSharedPreferences(PREFS, MODE_PRIVATE).getString("fcm", "");
    }

    @JavascriptInterface
    public String fcmErro() { // motivo de NÃO existir token
      return getSharedPreferences(PREFS, MODE_PRIVATE).getString("fcmErro", "");
    }

    @JavascriptInterface
    public String estadoAvisos() { // diagnóstico dos avisos
      org.json.JSONObject o = new org.json.JSONObject();
      try {
        android.content.SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        o.put("versao", versao());
        o.put("token", !sp.getString("fcm", "").isEmpty());
        o.put("fcmErro", sp.getString("fcmErro", ""));
        o.put("notif", androidx.core.app.NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled());
        android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
          android.app.NotificationChannel ch = nm.getNotificationChannel(Avisos.CANAL_CHAMADA);
          // Importance comes from the channel's settings.
          o.put("canal", ch == null ? -1 : ch.getImportance()); // -1 = canal não existe
        }
        if (Build.VERSION.SDK_INT >= 34 && nm != null) o.put("telaCheia", nm.canUseFullScreenIntent());
        if (Build.VERSION.SDK_INT >= 23) {
          android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
          if (pm != null) o.put("bateria", pm.isIgnoringBatteryOptimizations(getPackageName())); // true = livre da otimização
        }
        // 0 when no push time is stored.
        o.put("ultimoPush", sp.getLong("ultimoPush", 0)); // quando chegou o último push
        o.put("ultimoPushTipo", sp.getString("ultimoPushTipo", ""));
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("fabricante", android.os.Build.MANUFACTURER != null ? android.os.Build.MANUFACTURER : "");
      } catch (Exception e) {}
      return o.toString();
    }

    @JavascriptInterface
    public void abrirAjustes(String como) { // abre a tela de ajustes do item pedido
      final String cmd = como == null ? "" : como; // Ponte chama de thread de background — pega numa variável, não no campo
      runOnUiThread(() -> abrirAjustesAgora(cmd));
    }

    @JavascriptInterface
    public String versao() {
      // Fixed fallback when package info can't be read.
      try { return "android-" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
      catch (Exception ex) { return "android-1.2"; }
    }

    @JavascriptInterface
    public String audioChamada(boolean ligar, boolean video) { // inicia/para o áudio da chamada e devolve a rota
      // JavascriptInterface methods run on a WebView background thread. The audio methods guard
      // shared state with travaAudio.
      return ligar ? iniciarAudio(video) : pararAudio();
    }

    @JavascriptInterface
    public String altoFalante(boolean alto) { // usuário escolheu alto-falante
      synchronized (travaAudio) {
        querAlto = alto;
        // Outside a call this only stores the wish, and the next fresh iniciarAudio overwrites
        // querAlto with the video flag.
        return emChamada ? rotear() : "";
      }
    }

    @JavascriptInterface
    public void contatos() { // pede leitura em background e entrega via window.__contatosNativos
      runOnUiThread(() -> {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
          lerContatos();
        } else if (pedirContatos != null) {
          try { pedirContatos.launch(Manifest.permission.READ_CONTACTS); }
          catch (Exception e) { entregarContatos("{\"erro\":\"falhou\"}"); }
        } else { entregarContatos("{\"erro\":\"falhou\"}"); }
      });
    }

    @JavascriptInterface
    public void bloquearPrint(boolean trava) { // FLAG_SECURE: sem print/gravação/miniatura das conversas
      runOnUiThread(() -> {
        if (trava) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      });
    }

    @JavascriptInterface
    public void esperarSms() { // código chegando por SMS: preenche sozinho
      runOnUiThread(() -> { try {
        escutarSms();
        // A null sender accepts the consent SMS from any number.
        SmsRetriever.getClient(MainActivity.this).startSmsUserConsent(null);
      } catch (Exception e) {} });
    }

    // tira o aviso da ligação recebida
    @JavascriptInterface
    public void pararToque() {
      abertaPorChamada = false;
      Avisos.cancelarChamada(MainActivity.this);
    }
  }
}
