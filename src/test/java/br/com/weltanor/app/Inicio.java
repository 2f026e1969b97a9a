package br.com.weltanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start (README): runs MainActivity under Robolectric, the app's host here, and prints what
 * the site sees. Only the device's part is set: its installed WebView package.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

  /** MainActivity built and started the way Android does, with the device's WebView installed. */
  static ActivityController<MainActivity> abrir(Intent intent) {
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webview);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** The bridge object as the site gets it. */
  static MainActivity.Ponte acquaNativo(MainActivity a) {
    return (MainActivity.Ponte) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("AcquaNativo");
  }

  @Test
  public void iniciar() {
    MainActivity a = abrir(null).get();
    WebView web = a.getBridge().getWebView();
    MainActivity.Ponte ponte = acquaNativo(a);
    System.out.println("URL: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("AcquaNativo: " + (ponte != null ? "presente" : "ausente"));
    System.out.println("estadoAvisos: " + (ponte != null ? ponte.estadoAvisos() : "-"));
  }
}
