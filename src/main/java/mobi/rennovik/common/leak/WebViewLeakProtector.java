package mobi.rennovik.common.leak;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

/**
 * WebViewLeakProtector class is used for protecting WebView instance 
 * from memory leak.
 */
public class WebViewLeakProtector {

  public static final String TAG = WebViewLeakProtector.class.getName();


  private static WebViewLeakProtector sInstance = null;

  WebView mWebView = null;
  Context mContext = null;
  int mUsers = 0;
  
  boolean mDebug = false;

  public static void onCreate(Context context) {
    getInstance(context).create();
  }

  public static void onDestroy(Context context) {
    getInstance(context).destroy();
  }

  public static void onResume(Context context) {
    getInstance(context).resume();
  }

  public static void onPause(Context context) {
    getInstance(context).pause();
  }

  /**
   * The singleton keeps the application context, never the calling activity, so no activity is
   * held past its onDestroy and every WebView is built from a context that stays valid.
   */
  private static WebViewLeakProtector getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new WebViewLeakProtector(context.getApplicationContext());
    }
    return sInstance;
  }

  private WebViewLeakProtector(Context context) {
    mContext = context;
  }

  public void create() {
    Log.d(TAG, "create");
    // One WebView serves every activity between the first create and the matching last destroy.
    if (mUsers++ == 0) {
      mWebView = new WebView(mContext);
    }
  }

  public void destroy() {
    Log.d(TAG, "destroy");
    if (mWebView != null && --mUsers == 0) {
      mWebView.destroy();
      // Clearing the field makes later pause, resume and destroy calls no-ops until create runs
      // again.
      mWebView = null;
    }
  }

  public void resume() {
    Log.d(TAG, "resume");
    if (mWebView != null) {
      // resumeTimers and pauseTimers act on every WebView in the process, not only this one.
      mWebView.resumeTimers();
    }
  }

  public void pause() {
    Log.d(TAG, "pause");
    if (mWebView != null) {
      mWebView.pauseTimers();
    }
  }
}
