/*
 * Extends the platform WebView with optional transparency, history and form-data clearing, cookie
 * transfer from OkHttp cookies into the shared WebView CookieManager, and a key-up callback. The
 * attribute-reading constructors apply the XML flags right away, and the one-argument constructor
 * leaves them at their defaults. onPause saves the current URL and blanks the page, and onResume
 * reloads that URL. When an Events listener is set, input and key handling change so the listener
 * hears each key release. The chainable Enable/Disable methods return the same view.
 */
package gr.cyravio.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import gr.cyravio.controls.R;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.statics.nvkCompatibility;
import gr.cyravio.statics.nvkErrorHandler;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

@SuppressLint("NewApi")
public class nvkWebView extends WebView {
    /**
     * Null means default WebView input handling; a non-null listener switches
     * onCreateInputConnection and dispatchKeyEvent to the listener path.
     */
    private Events events;

    public boolean isTransparent = false;
    public boolean alwaysClearCache = false;
    public Runnable runOnConfigurationChange = null;

    public nvkWebView(Context context) {
        super(context);
    }

    public nvkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperties(context, attrs);
    }

    public nvkWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperties(context, attrs);
    }

    /**
     * The isTransparent and alwaysClearCache attributes fall back to the current field values,
     * which are false here. The TypedArray must be recycled before returning.
     */
    private void initializeProperties(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.nvkWebView);
        isTransparent = styledAttributes.getBoolean(R.styleable.nvkWebView_isTransparent, isTransparent);
        alwaysClearCache = styledAttributes.getBoolean(R.styleable.nvkWebView_alwaysClearCache, alwaysClearCache);
        styledAttributes.recycle();
        if(this.isTransparent) {
            // setLayerType exists only from API 11. Software rendering is turned on here together
            // with transparency.
            if(Build.VERSION.SDK_INT >= 11) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            nvkCompatibility.setBackground(this, null);
            // ARGB 0x01000000 has an alpha of 1 out of 255, so the background is nearly invisible
            // but not fully transparent.
            if(Build.VERSION.SDK_INT >= 11)setBackgroundColor(0x01000000);
            else setBackgroundColor(0x00000000);
        }

        if(alwaysClearCache) ClearCache(context);
        try {
            // Sync failures are ignored so that building the view never fails over cookies.
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception ex) {}
    }

    public void SetEvents(Events ev) { this.events = ev; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void ClearCache() {
        ClearCache(getContext());
    }

    /**
     * The context argument is not used; only history and form data are cleared. Each step has its
     * own try so that a failure in one does not skip the other.
     */
    public void ClearCache(Context context) {
        try { this.clearHistory(); } catch (Exception ex) {}
        try { this.clearFormData(); } catch (Exception ex) {}
    }

    private String beforePauseUrl = null;
    // Remembers the current page and blanks the view; onResume reloads it
    public void onPause() {
        // The URL must be read before the blank page loads, or getUrl would no longer return the
        // real page. It is null if nothing was loaded yet.
        beforePauseUrl = this.getUrl();
        super.onPause();
        loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
    }

    public void onResume() {
        super.onResume();
        try {
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception ex) {}
        // Nothing is reloaded if onPause never ran or the saved URL was null. Cookies are synced
        // before and after the load.
        if(beforePauseUrl != null) this.loadUrl(beforePauseUrl);
        try {
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception ex) {}
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(runOnConfigurationChange != null) {
            try {
                // Posting with no delay runs the runnable later on the UI thread, after the
                // current configuration change finishes, not inside it.
                this.postDelayed(runOnConfigurationChange, 0);
            } catch (Exception ex) {}
        }
    }

    /**
     * Unlike the attribute path, turning the flag off later does not restore the layer type or
     * background.
     */
    public void setTransparent(boolean isTransparent) {
        this.isTransparent = isTransparent;
        if(this.isTransparent) {
            if(Build.VERSION.SDK_INT >= 11) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            nvkCompatibility.setBackground(this, null);
            if(Build.VERSION.SDK_INT >= 11)setBackgroundColor(0x00000000);
            else setBackgroundColor(0x00000000);
        }
    }

    @Override
    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
        // With a listener, the input connection is a BaseInputConnection that is not a full
        // editor, which turns committed text into key events.
        if(this.events == null) return super.onCreateInputConnection(outAttrs);
        else return new BaseInputConnection(this, false);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(this.events == null) return super.dispatchKeyEvent(event);
        else {
            // The default dispatch always runs first. Its result is returned unchanged, and the
            // listener only observes the event.
            boolean result = super.dispatchKeyEvent(event);
            // Only releases are reported, so a key press and release gives one KeyUp call.
            if(event.getAction() == KeyEvent.ACTION_UP)
                this.events.KeyUp(event, event.getKeyCode());
            return result;
        }
    }

    public void SetCookiesFromRemote() {
        // Takes every cookie held by nvkRemote and copies it into the WebView store.
        SetCookies(nvkRemote.GetAllCookies());
    }
    public void SetCookies(List<Cookie> cookies_list) {
        try {
            StringBuilder sb = new StringBuilder("Setting cookies:\n");
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, the sync manager must exist before CookieManager is used.
                CookieSyncManager.createInstance(getContext());
            }
            cookieManager.setAcceptCookie(true);
            for(Cookie cookie : cookies_list) {
                // Builds a header like "a=1; domain=example.com; path=/", adding secure and
                // httpOnly when set; expiry is not carried over.
                String cookie_string = new StringBuilder(cookie
                        .name()).append("=").append(cookie.value())
                        .append("; domain=").append(cookie.domain())
                        .append("; path=").append(cookie.path())
                        .append(cookie.secure() ? "; secure" : "")
                        .append(cookie.httpOnly() ? "; httponly" : "")
                        .toString();
                sb.append(cookie_string).append("\n");
                // The cookie domain is used as the URL for setCookie. An exception on any cookie
                // is logged and stops the remaining ones.
                cookieManager.setCookie(cookie.domain(), cookie_string);
            }
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
    }

    public void SetCookies(Map<String, Cookie> cookie_store) {
        try {
            StringBuilder sb = new StringBuilder("Setting cookies:\n");
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(getContext());
            }
            cookieManager.setAcceptCookie(true);
            for (String key : cookie_store.keySet()) {
                Cookie cookie = cookie_store.get(key);
                // Expired cookies stay in the store, so they are skipped here.
                if (cookie.expiresAt() < System.currentTimeMillis()) continue;
                String cookie_string = new StringBuilder(cookie
                        .name()).append("=").append(cookie.value())
                        .append("; domain=").append(cookie.domain())
                        .append("; path=").append(cookie.path())
                        .append(cookie.secure() ? "; secure" : "")
                        .append(cookie.httpOnly() ? "; httponly" : "")
                        .toString();
                sb.append(cookie_string).append("\n");
                cookieManager.setCookie(cookie.domain(), cookie_string);
            }
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
    }

    public String GetCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager returns null when it holds no cookies for the URL.
        return cookieManager.getCookie(url);
    }

    public void ClearContents() {
        try {
            // Replaces the page with an empty document and leaves the history entries in place.
            loadDataWithBaseURL(null, "<html></html>", "text/html", "utf-8", null);
        } catch (Exception e) { nvkErrorHandler.PrintError(e); }
    }

    public nvkWebView DisableCopyPaste() {
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so text selection and the copy menu
                // never start.
                return true;
            }
        });
        this.setLongClickable(false);
        this.setHapticFeedbackEnabled(false);
        return this;
    }
    @SuppressLint("SetJavaScriptEnabled")
    public nvkWebView EnableJavascript() {
        this.getSettings().setJavaScriptEnabled(true);
        return this;
    }
    public nvkWebView DisableJavascript() {
        this.getSettings().setJavaScriptEnabled(false);
        return this;
    }

    public void ClearCookies() {
        try {
            // API 22 and newer remove cookies asynchronously with no callback, then flush to
            // storage. Older versions use the sync manager and also remove session cookies.
            if (Build.VERSION.SDK_INT >= 22) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookie_sync_manager = CookieSyncManager.createInstance(getContext());
                cookie_sync_manager.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookie_sync_manager.stopSync();
                cookie_sync_manager.sync();
            }
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
    }

    /**
     * The callback gets the released KeyEvent and its key code. It runs after the WebView has
     * handled the event.
     */
    public interface Events {
        public void KeyUp(KeyEvent Event, int KeyCode);
    }
}
