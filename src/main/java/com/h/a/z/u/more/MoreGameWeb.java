/*
 * Runs a full-screen WebView activity that shows a page, by default the URL from
 * Facade.Instance().getMoreUrl, and lets the page call into native code. The static show methods
 * start the activity in a new task, passing the URL as the EXTRA_TEXT extra and optionally an
 * orientation flag. onCreate configures the WebView, shows a progress dialog and loads the URL. A
 * WebViewClient hides the dialog when a page finishes, fails or times out, and hands market links
 * to the store app. JavaScriptObject is exposed to page scripts under the name hlsdk.
 */
package com.h.a.z.u.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.h.a.z.u.Facade;
import com.h.a.z.u.df.PluginConfig;
import com.h.a.z.u.u.CommonUtil;
import com.h.a.z.u.u.PluginUtils;
import com.h.a.z.u.umeng.UMengHelper;

import java.util.Locale;

public class MoreGameWeb extends Activity {
     private static final String NAME = "MoreGameWeb";

     WebView wv;

     /**
      * Shown as soon as onCreate runs and cancelable by the user. dismissPd can be called several
      * times for one load.
      */
     ProgressDialog pd;

     @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "NewApi"})
     public void onCreate(Bundle savedInstanceState) {

          super.onCreate(savedInstanceState);

          wv = new WebView(this);

          WebSettings settings = wv.getSettings();

          // JavaScript must be enabled for the page to call the hlsdk interface. File access is
          // turned off, while content access and script-opened windows are allowed.
          settings.setJavaScriptEnabled(true);

          settings.setAllowContentAccess(true);
          settings.setJavaScriptCanOpenWindowsAutomatically(true);
          settings.setUseWideViewPort(true);
          settings.setSupportMultipleWindows(true);
          settings.setLoadsImagesAutomatically(true);
          settings.setAllowFileAccess(false);
          settings.setAllowFileAccessFromFileURLs(false);
          settings.setAllowUniversalAccessFromFileURLs(false);

          // With LOAD_CACHE_ELSE_NETWORK, a cached copy is used whenever one exists, even a stale
          // one; the network is used only when no cached copy exists.
          settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
          settings.setDefaultTextEncodingName("utf-8");

          wv.requestFocus();

          // Replacing the content with a bare ProgressBar shows only a spinner, with no title or
          // message.
          pd = ProgressDialog.show(this, null, null);
          pd.setCancelable(true);
          pd.setContentView(new ProgressBar(this));

          WebViewClient wvc = new WebViewClient() {
               // Starts as true and is cleared by onPageFinished; nothing sets it back to true.
               // The timeout threads read it to decide whether to report a failure.
               boolean isTimeOut = true;

               // Returning false lets the WebView load the URL itself. URLs with the market prefix
               // are always claimed by returning true, even when starting the activity throws, so
               // they never load inside the page.
               public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean startsWith = url.startsWith(PluginConfig.GOOGLE_MARKET);

                    try {
                         if (startsWith) {
                              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                          .setPackage(PluginConfig.GOOGLE_PLAY_STORE_PACKAGE);

                              // If the store package resolves the intent, the link opens there.
                              // Otherwise the GOOGLE_MARKET prefix is replaced with
                              // GOOGLE_MARKET_HTTPS and the link opens in any app that can view
                              // it.
                              if (getPackageManager().queryIntentActivities(intent,
                                          PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                                   startActivity(intent);
                              } else {
                                   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace(
                                               PluginConfig.GOOGLE_MARKET, PluginConfig.GOOGLE_MARKET_HTTPS))));
                              }
                         } else {
                              return false;
                         }
                    } catch (Exception e) {
                         e.printStackTrace();
                    }
                    return true;
               }

               // Each page start launches its own thread. That thread sleeps for LOAD_TIME_OUT
               // milliseconds, and if no page has finished by then, it hides the dialog and calls
               // loadFailure from the background thread.
               public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    PluginUtils.println("On " + NAME + " load url start : " + url);
                    new Thread() {
                         public void run() {
                              try {
                                   sleep(PluginConfig.LOAD_TIME_OUT);
                              } catch (InterruptedException e) {
                                   e.printStackTrace();
                              }
                              if (isTimeOut) {
                                   dismissPd();
                                   loadFailure();
                              }
                         }
                    }.start();
               }

               public void onPageFinished(WebView view, String url) {
                    isTimeOut = false;
                    dismissPd();
               }

               // Calls loadFailure and hides the dialog but leaves isTimeOut unchanged. The
               // pending timeout thread therefore still calls loadFailure again unless a page
               // finishes first.
               public void onReceivedError(WebView view, final int errorCode, final String description,
                            final String failingUrl) {
                    Log.w(NAME, "errorcode " + errorCode + " desc " + description + " failing url "
                                 + failingUrl);
                    loadFailure();
                    dismissPd();
               }

          };

          wv.setWebChromeClient(new WebChromeClient() {
               // Shows JS alerts as a native dialog, labelled in Chinese when the default locale's
               // language starts with zh. Both the button and cancelling resolve the JsResult the
               // page is waiting on. Returning true tells the WebView the alert has been handled.
               public boolean onJsAlert(WebView view, String url, String message,
                            final JsResult result) {
                    boolean isZh = Locale.getDefault().getLanguage().startsWith("zh");
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MoreGameWeb.this)
                                 .setTitle(isZh ? "提示：" : "Alert:")
                                 .setMessage(message)
                                 .setPositiveButton(isZh ? "确定" : "ok",
                                              new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialog, int which) {
                                                        result.confirm();
                                                   }
                                              })
                                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                      public void onCancel(DialogInterface dialog) {
                                           result.cancel();
                                      }
                                 });
                    dialogBuilder.create();
                    dialogBuilder.show();
                    return true;
               }
          });

          // Page scripts reach this object as hlsdk. On API 17 and above, only methods annotated
          // @JavascriptInterface can be called.
          wv.addJavascriptInterface(new JavaScriptObject(this), JavaScriptObject.NAME);

          wv.setWebViewClient(wvc);

          Intent intent = getIntent();
          // The orientation is set only when the caller passed isPortait; otherwise the current
          // setting is left as it is.
          if (intent.hasExtra("isPortait")) {
               if (intent.getBooleanExtra("isPortait", true)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
               }
          }
          String url = intent.getStringExtra(Intent.EXTRA_TEXT);
          // If EXTRA_TEXT is missing or null, the default URL from Facade is loaded instead.
          if (url == null) {
               loadUrl(Facade.Instance().getMoreUrl(this));
          } else {
               loadUrl(url);
          }

          setContentView(wv);

     }

     /**
      * Exceptions from dismiss are caught and printed, so repeated calls from the client's several
      * paths do not propagate an exception.
      */
     private void dismissPd() {
          if (pd != null) {
               try {
                    pd.dismiss();
               } catch (Exception e) {
                    e.printStackTrace();
               }
          }
     }

     /**
      * An empty hook that runs when there is no network, when a load fails and when a load times
      * out. A subclass can override it, and it may be called off the UI thread.
      */
     protected void loadFailure() {
     }

     /**
      * With no network, the page is never requested and loadFailure runs at once. Otherwise the
      * load is posted to the UI thread, where any load still in progress is stopped first.
      */
     private void loadUrl(final String url) {
          if (PluginUtils.isNetworkAvailable(this))
               runOnUiThread(new Runnable() {
                    public void run() {
                         wv.stopLoading();
                         wv.loadUrl(url);
                    }
               });
          else
               loadFailure();
     }

     /**
      * Uses the Facade context both for the network check and for the launch, so
      * FLAG_ACTIVITY_NEW_TASK is needed. With no network, nothing happens and no feedback is
      * given.
      */
     public static void show(String url) {
          Context _context = Facade.context();
          if (CommonUtil.isNetAvailable(_context)) {
               _context.startActivity(new Intent(_context, MoreGameWeb.class)
                           .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Intent.EXTRA_TEXT, url));
          }

     }

     /**
      * The network check uses the given context, but the activity is started from the application
      * context of Facade.context().
      */
     public static void show(Context context, String url) {
          Context _context = Facade.context();
          if (CommonUtil.isNetAvailable(context)) {
               _context.getApplicationContext().startActivity(
                            new Intent(_context, MoreGameWeb.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Intent.EXTRA_TEXT,
                                                     url));
          }

     }

     /**
      * Also adds isPortait, which onCreate reads to lock the screen to portrait when true or
      * landscape when false.
      */
     public static void show(Context context, String url, boolean isPortait) {
          Context _context = Facade.context();
          if (CommonUtil.isNetAvailable(context)) {
               _context.getApplicationContext().startActivity(
                            new Intent(_context, MoreGameWeb.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra(Intent.EXTRA_TEXT, url).putExtra("isPortait", isPortait));
          }

     }

     @Override
     protected void onDestroy() {
          super.onDestroy();
     }

     /**
      * Reports the page end and pause under NAME, paired with the start and resume calls in
      * onResume.
      */
     protected void onPause() {
          super.onPause();
          UMengHelper.onPageEnd(NAME);
          UMengHelper.onPause(this);
     }

     protected void onResume() {
          super.onResume();
          UMengHelper.onPageStart(NAME);
          UMengHelper.onResume(this);
     }

     /**
      * Holds the Activity passed in by onCreate. Calls from script arrive on a WebView background
      * thread, not on the UI thread.
      */
     public static class JavaScriptObject {

          public static final String NAME = "hlsdk";

          private Context context;

          public JavaScriptObject(Context context) {
               this.context = context;
          }

          /**
           * Opens the system chooser for a plain-text ACTION_SEND. The shared text also serves as
           * the chooser title.
           */
          @JavascriptInterface
          public void share(String title, String text) {
               // 创建分享的Intent
               Intent it = new Intent(Intent.ACTION_SEND);
               it.setType("text/plain");
               it.putExtra(Intent.EXTRA_SUBJECT, title);
               it.putExtra(Intent.EXTRA_TEXT, text);
               context.startActivity(Intent.createChooser(it, text));
          }

          @JavascriptInterface
          public void makeText(String text) {
               Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
          }

          @JavascriptInterface
          public void access(String url) {
               try {
                    Intent i;
                    if (url.indexOf("://") < 0) {
                         // 尝试以pkg,加载google play
                         String market = "market://details?id=" + url;
                         i = new Intent(Intent.ACTION_VIEW, Uri.parse(market)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         context.startActivity(i);
                    } else {
                         // 尝试以url打开
                         i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         context.startActivity(i);
                    }

                    CommonUtil.Toast(url);
               } catch (Exception e) {
                    // 尝试以http的形式打开google play (仅对包名)
                    if (url.indexOf("://") < 0) {
                         url = "https://play.google.com/store/apps/details?id=" + url;
                         Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         context.startActivity(i);
                    }
               }

          }

     }
}
