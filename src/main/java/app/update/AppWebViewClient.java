/*
 * Confines the WebView to one bundled page. Asset URLs are served from the APK, only the backend
 * and data or blob URLs reach the network, and everything else gets an empty response. Navigation
 * is limited to the index page, and a crashed renderer is torn down and detached from MainActivity
 * before the user is asked to exit.
 */
package app.update;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.startup.AssetLoaderConfig;
import assetloader.AssetPathHandler;

import com.elrivik.game.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public final class AppWebViewClient extends WebViewClient {
  public final MainActivity activity;
  public final AssetLoaderConfig loader;

  public AppWebViewClient(MainActivity activity, AssetLoaderConfig loader) {
    this.activity = activity;
    this.loader = loader;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // Ignores other WebViews and any URL besides the exact index page, such as one carrying a
    // query string or fragment.
    if (view != activity.webView || !"https://appassets.androidplatform.net/assets/index.html".equals(url)) return;
    activity.pageLoaded = true;
    activity.notifyResumeState();
    activity.dispatchAuthCallback();
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // Every certificate error cancels the load; none is allowed through.
    handler.cancel();
  }

  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    new AlertDialog.Builder(activity)
      .setTitle("게임 화면 오류")
      .setMessage("앱을 다시 실행해 주세요. 저장된 기록은 삭제하지 않습니다.")
      .setPositiveButton("종료", new ClickFinisher(ClickFinisher.FINISH_WEB_CLIENT, this))
      .setCancelable(false)
      .show();
    // The dead view is detached and dropped from MainActivity so later null checks on webView skip
    // it; returning true keeps the app process alive.
    if (view.getParent() instanceof FrameLayout) {
      ((FrameLayout) view.getParent()).removeView(view);
    }
    if (activity.webView == view) activity.webView = null;
    view.destroy();
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    if ("https".equals(url.getScheme()) &&
            "appassets.androidplatform.net".equals(url.getHost())) {
      WebResourceResponse response = null;
      // The first matching handler serves the request and ends the loop; with no match, response
      // stays null.
      for (AssetPathHandler handler : (ArrayList<AssetPathHandler>) this.loader.value) {
        // A handler applies only to https URLs on its host whose path starts with its prefix
        if (!url.getAuthority().equals(handler.host) ||
                !url.getPath().startsWith(handler.pathPrefix)) continue;

        // For /assets/img/a.png this leaves img/a.png; replaceFirst reads the prefix as a regex,
        // which a slash-and-letters prefix matches literally.
        String path = url.getPath().replaceFirst(handler.pathPrefix, "");
        try {
          AssetLoaderConfig context = (AssetLoaderConfig) handler.loader.value;
          // Drops one slash left by a doubled separator, so /assets//a.png still opens a.png; a
          // bare slash is kept.
          String assetPath = path.length() > 1 && path.charAt(0) == '/' ? path.substring(1) : path;
          InputStream stream = ((MainActivity) context.value).getAssets().open(assetPath,
            AssetManager.ACCESS_STREAMING);
          // The page receives the decompressed bytes of .svgz files.
          if (assetPath.endsWith(".svgz")) stream = new GZIPInputStream(stream);
          response = new WebResourceResponse(AssetLoaderConfig.mimeTypeFor(path), null, stream);
        } catch (IOException exception) {
          Log.e("WebViewAssetLoader", "Error opening asset path: " + path, exception);
          // A missing or unreadable asset yields a response with no type, encoding or body instead
          // of falling through to other handlers.
          response = new WebResourceResponse(null, null, null);
        }
        break;
      }
      if (response != null) return response;
      // Unmatched asset URLs never reach the network; they get an empty text/plain body.
      return AppWebViewClient.asset(new byte[0], "text/plain");
    }

    // Only the backend, data: and blob: URLs may go to the network; everything else is blocked
    if (("https".equals(url.getScheme()) &&
            "backend.example".equals(url.getHost()) &&
            (url.getPort() == -1 || url.getPort() == 443)) ||
            "data".equals(url.getScheme()) ||
            "blob".equals(url.getScheme())) {
      return null;
    }
    // Any other request is answered locally with the same empty body, so it is not fetched.
    return AppWebViewClient.asset(new byte[0], "text/plain");
  }

  private static WebResourceResponse asset(byte[] body, String type) {
    return new WebResourceResponse(type, "UTF-8", new ByteArrayInputStream(body));
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning true cancels the navigation, so the WebView loads only the index page; other links
    // are dropped, not opened elsewhere.
    return !"https://appassets.androidplatform.net/assets/index.html".equals(request.getUrl().toString());
  }
}
