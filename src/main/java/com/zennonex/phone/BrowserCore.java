/*
 * Keeps one process-wide browser engine. It holds a list of tabs, and each tab owns a WebView that
 * is moved between host containers by attach and is parked in backstage while no browser screen
 * shows it. The WebView callbacks write a tab's url, title and progress, then post the listener on
 * the main thread. Finished pages save the open http addresses to preferences, and restore reopens
 * them only when no tab exists. Worker threads drive pages through onMain and js, which post to
 * the main looper and block on a latch. READ_JS numbers the clickable elements, and clickJs and
 * typeJs then find an element by that number.
 */
package com.zennonex.phone;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 브라우저 엔진. 탭마다 WebView 하나를 가지고, 여러 화면이 같은 탭(같은 WebView 객체)을 공유한다.
 */
final class BrowserCore {

    /**
     * Called on the main thread, through changed(), after any tab or page state changes.
     */
    interface Listener { void changed(); }

    static final class Tab {
        final int id;
        final WebView view;

        /**
         * These fields are volatile because WebView callbacks write them on the main thread while
         * worker threads such as waitLoaded read them. Progress starts at 100, so a tab that never
         * loaded counts as loaded.
         */
        volatile String url = "", title = "";
        volatile int progress = 100;
        /** AI가 열어준 탭. */
        volatile boolean byAi;

        Tab(int id, WebView view) {
            this.id = id;
            this.view = view;
        }
    }

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());

    final List<Tab> tabs = new ArrayList<>();
    /**
     * Ids start at 1 and are never reused, so find() with the id of a closed tab returns null.
     */
    private int nextId = 1;

    /** 현재 탭. null일 수 있다. */
    Tab current;

    /** 브라우저 화면이 없을 때 탭을 붙여두는 컨테이너. */
    ViewGroup backstage;
    Listener listener;

    private static BrowserCore shared;

    /**
     * Only the application context is kept, so the Activity that calls first is not retained by
     * the singleton.
     */
    static synchronized BrowserCore get(Context c) {
        if (shared == null) shared = new BrowserCore(c);
        return shared;
    }

    private BrowserCore(Context c) {
        ctx = c.getApplicationContext();
        CookieManager.getInstance().setAcceptCookie(true);
    }

    private SharedPreferences sp() {
        return ctx.getSharedPreferences("browser", Context.MODE_PRIVATE);
    }

    // ── 탭 ────────────────────────────────────────────

    Tab newTab(String url, boolean byAi) {
        // A WebView has to be created on the main thread, so newTab is called from there.
        WebView wv = new WebView(ctx);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // "; wv" 와 "Version/x.y " 를 지워 일반 크롬처럼 보이게 한다.
        String ua = s.getUserAgentString();
        // For example, "Linux; Android 13; wv) ... Version/4.0 Chrome/120" becomes "Linux; Android
        // 13) ... Chrome/120".
        ua = ua.replace("; wv", "");
        ua = ua.replaceAll("Version/\\d+\\.\\d+ ", "");
        s.setUserAgentString(ua);
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

        Tab t = new Tab(nextId++, wv);
        t.byAi = byAi;

        wv.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String u = req.getUrl().toString();
                // 웹이 아닌 스킴(intent: 등)은 외부 앱으로 넘긴다.
                if (u.startsWith("http://") || u.startsWith("https://")
                        || u.startsWith("about:") || u.startsWith("data:")) {
                    // Returning false lets the WebView load web, about: and data: addresses
                    // itself.
                    return false;
                }
                try {
                    Intent it = u.startsWith("intent:")
                            ? Intent.parseUri(u, Intent.URI_INTENT_SCHEME)
                            : new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                    // 웹 페이지가 여는 것이므로 브라우저에서 열 수 있는 화면에만 넘긴다.
                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The explicit component is cleared on both the intent and its selector. The
                    // system then resolves it by action, data and the BROWSABLE category, not by a
                    // target the page named.
                    it.setComponent(null);
                    Intent sel = it.getSelector();
                    if (sel != null) {
                        sel.addCategory(Intent.CATEGORY_BROWSABLE);
                        sel.setComponent(null);
                    }
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(it);
                } catch (Exception ignored) { }
                // Returns true even when parsing or startActivity failed, for example when no app
                // handles the scheme. The WebView therefore never tries to load the non-web
                // address itself.
                return true;
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                t.url = url;
                // Setting 5 right away means waitLoaded cannot see a stale 100 between the start
                // of a page and its first progress callback.
                t.progress = 5;
                changed();
            }
            @Override public void onPageFinished(WebView v, String url) {
                t.url = url;
                t.title = v.getTitle() == null ? "" : v.getTitle();
                t.progress = 100;
                // Cookies are written to disk and the tab list is saved on every finished page, so
                // restore sees the latest addresses.
                CookieManager.getInstance().flush();
                save();
                changed();
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                t.progress = p;
                changed();
            }
            @Override public void onReceivedTitle(WebView v, String title) {
                t.title = title;
                changed();
            }
            // <input type=file> 은 여기를 지난다.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams p) {
                // The return value tells the WebView whether the callback will be answered.
                return BrowserActivity.chooseFile(cb, p);
            }
        });
        // 다운로드는 시스템 DownloadManager로 넘긴다.
        wv.setDownloadListener((dlUrl, agent, cd, mime, len) -> {
            try {
                // Any failure here, such as a bad address or a missing storage permission, shows
                // the exception message in a toast.
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(dlUrl));
                String name = URLUtil.guessFileName(dlUrl, cd, mime);
                r.setMimeType(mime);
                // 로그인 쿠키를 같이 보낸다.
                r.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(dlUrl));
                r.addRequestHeader("User-Agent", agent);
                r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                ((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
                Toast.makeText(ctx, "다운로드: " + name, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(ctx, "다운로드하지 못했어요: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        tabs.add(t);
        current = t;
        // The tab is placed in backstage only when backstage exists and no browser screen is
        // visible. Otherwise it stays detached here.
        if (backstage != null && BrowserActivity.visible == null) attach(t, backstage);
        // A null or empty url gives a blank tab. Anything else goes through fix, so typed text
        // such as "cats" becomes a search.
        if (url != null && !url.isEmpty()) wv.loadUrl(fix(url));
        changed();
        return t;
    }

    void close(Tab t) {
        // The view is taken out of its parent before destroy. If the closed tab was current, the
        // last tab in the list becomes current, or null when none remain.
        tabs.remove(t);
        if (t.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) t.view.getParent()).removeView(t.view);
        }
        t.view.destroy();
        if (current == t) current = tabs.isEmpty() ? null : tabs.get(tabs.size() - 1);
        save();
        changed();
    }

    Tab find(int id) {
        for (Tab t : tabs) if (t.id == id) return t;
        return null;
    }

    /** 탭 하나가 한 번에 하나의 화면에만 붙는다. 뷰는 부모를 하나만 가진다. */
    static void attach(Tab t, ViewGroup host) {
        // If the view is already in this host, nothing is removed or added again.
        if (t.view.getParent() == host) return;
        if (t.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) t.view.getParent()).removeView(t.view);
        }
        host.addView(t.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void toBackstage() {
        if (backstage == null) return;
        // Every tab moves here, including the one a screen is showing at the moment.
        for (Tab t : tabs) attach(t, backstage);
    }

    // ── URL ───────────────────────────────────────────

    /** 주소창 입력을 URL로 바꾼다. 주소가 아니면 검색어로 본다. */
    static String fix(String u) {
        u = u.trim();
        // 호스트:포트(localhost:3000, example.com:8080)는 스킴이 아니라 주소다.
        if (u.matches("^(localhost|[^\\s:/]+\\.[^\\s:/]+):\\d+(/\\S*)?$")) return "https://" + u;
        if (u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return u;   // 이미 스킴이 있다
        if (u.contains(".") && !u.contains(" ")) return "https://" + u;
        return "https://www.google.com/search?q=" + Uri.encode(u);
    }

    // ── 상태 ──────────────────────────────────────────

    private void changed() {
        // A local copy is used so that the null check and the post see the same listener even if
        // the field changes meanwhile. Because the listener is posted, it may run after further
        // changes.
        Listener listener = this.listener;
        if (listener != null) main.post(listener::changed);
    }

    /** 열린 탭의 주소 전부를 저장한다. */
    void save() {
        JSONArray a = new JSONArray();
        // Only addresses that start with "http" are kept, so blank, about: and data: tabs are not
        // saved.
        for (Tab t : tabs) if (t.url != null && t.url.startsWith("http")) a.put(t.url);
        sp().edit().putString("tabs", a.toString()).apply();
    }

    /** 탭이 하나도 없을 때만 저장된 주소로 탭을 다시 연다 (최대 12개). */
    void restore() {
        // Returning early stops repeated calls from opening duplicate tabs. Each newTab makes its
        // tab current, so the last restored tab ends up current. A parse error keeps the tabs
        // already opened.
        if (!tabs.isEmpty()) return;
        try {
            JSONArray a = new JSONArray(sp().getString("tabs", "[]"));
            for (int i = 0; i < a.length() && i < 12; i++) newTab(a.getString(i), false);
        } catch (Exception ignored) { }
    }

    // ── 메인 스레드에서 돌려받기 ─────────────────────

    <T> T onMain(Callable<T> job) throws Exception {
        // A main-thread caller runs the job directly, because posting it and waiting would block
        // the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return job.call();
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<T> ok = new AtomicReference<>();
        final AtomicReference<Exception> err = new AtomicReference<>();
        main.post(() -> {
            try { ok.set(job.call()); } catch (Exception e) { err.set(e); }
            latch.countDown();
        });
        // After the 20-second timeout the posted job still runs later, but its result is dropped.
        if (!latch.await(20, TimeUnit.SECONDS)) throw new Exception("브라우저가 응답하지 않아요");
        // An exception from the job is thrown again on the calling thread.
        if (err.get() != null) throw err.get();
        return ok.get();
    }

    /** evaluateJavascript의 결과는 메인 스레드에서 온다. 메인 스레드에서 부르면 콜백이 안 온다 (데드락). */
    String js(Tab t, String script) throws Exception {
        // The result always comes through the main looper. The caller waits on a worker thread for
        // up to 20 seconds.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> out = new AtomicReference<>();
        main.post(() -> t.view.evaluateJavascript(script, v -> {
            out.set(v);
            latch.countDown();
        }));
        if (!latch.await(20, TimeUnit.SECONDS)) throw new Exception("페이지가 응답하지 않아요");
        String v = out.get();
        // Both a missing result and a JavaScript null or undefined result ("null") become "".
        if (v == null || v.equals("null")) return "";
        // JSON 문자열로 오므로 한 번 벗겨낸다.
        return v.startsWith("\"") ? new JSONArray("[" + v + "]").getString(0) : v;
    }

    /** 로딩이 끝날 때까지 기다린 뒤 조금 더 둔다. */
    void waitLoaded(Tab t, int timeoutMs) throws InterruptedException {
        // The deadline includes the first 400 ms sleep, which lets onPageStarted lower progress
        // after a navigation that was just triggered. Polling then runs every 250 ms, and 500 ms
        // of settling time is added at the end. Even a page that is already loaded waits at least
        // 900 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        Thread.sleep(400);
        while (System.currentTimeMillis() < end) {
            if (t.progress >= 100) break;
            Thread.sleep(250);
        }
        Thread.sleep(500);
    }

    // ── 눈: 클릭 가능한 것에 번호를 붙인다 ────────────

    /** 클릭 가능한 것에 data-itsi=N 을 붙이고, 그 목록과 페이지 글을 JSON으로 돌려준다. */
    static final String READ_JS =
        "(function(){"
        + "var out=[],n=0;"
        + "document.querySelectorAll('[data-itsi]').forEach(function(e){e.removeAttribute('data-itsi')});"
        + "var sel='a[href],button,input,textarea,select,[role=button],[role=link],[role=tab],"
        +   "[role=menuitem],[onclick],[contenteditable=true],summary,label';"
        + "document.querySelectorAll(sel).forEach(function(e){"
        +   "if(n>=180)return;"
        +   "var r=e.getBoundingClientRect();"
        +   "if(r.width<2||r.height<2)return;"
        +   "var st=getComputedStyle(e);"
        +   "if(st.visibility=='hidden'||st.display=='none')return;"
        +   "if(e.type=='hidden')return;"
        +   "var lab=(e.getAttribute('aria-label')||e.innerText||e.value||e.placeholder||"
        +     "e.title||e.alt||e.name||'').replace(/\\s+/g,' ').trim().slice(0,80);"
        +   "if(e.type=='password')lab='(비밀번호 칸)'+(e.placeholder?' '+e.placeholder:'');"
        +   "var o={i:n,tag:e.tagName.toLowerCase()};"
        +   "if(e.type)o.type=e.type;"
        +   "if(lab)o.label=lab;"
        +   "if(e.href&&e.tagName=='A')o.href=e.href.slice(0,120);"
        +   "if(e.tagName=='INPUT'||e.tagName=='TEXTAREA'){if(e.type!='password')o.value=(e.value||'').slice(0,60);"
        +     "if(e.placeholder)o.ph=e.placeholder.slice(0,40);}"
        +   "if(r.bottom<0||r.top>innerHeight)o.off=1;"
        +   "e.setAttribute('data-itsi',n);out.push(o);n++;});"
        + "var t=(document.body?document.body.innerText:'').replace(/\\n{3,}/g,'\\n\\n').slice(0,6000);"
        + "return JSON.stringify({title:document.title,url:location.href,text:t,els:out,"
        +   "scroll:Math.round(scrollY),height:document.documentElement.scrollHeight,view:innerHeight});})()";

    /**
     * The number must come from the latest READ_JS run. READ_JS clears the old data-itsi tags and
     * numbers at most 180 visible elements, so after navigation a stale number returns 'missing'.
     */
    static String clickJs(int i) {
        return "(function(){var e=document.querySelector('[data-itsi=\"" + i + "\"]');"
            + "if(!e)return 'missing';"
            + "e.scrollIntoView({block:'center'});"
            + "try{e.focus()}catch(x){}"
            + "e.click();"
            + "return 'ok'})()";
    }

    static String typeJs(int i, String text, boolean submit, boolean append) {
        StringBuilder sb = new StringBuilder();
        sb.append("(function(){var e=document.querySelector('[data-itsi=\"").append(i).append("\"]');");
        sb.append("if(!e)return 'missing';e.scrollIntoView({block:'center'});e.focus();");
        // JSONObject.quote turns the text into a JavaScript string literal, so quotes or newlines
        // in it cannot end the script early.
        sb.append("var v=").append(JSONObject.quote(text)).append(";");
        // contenteditable은 execCommand로 글자를 넣고, 입력칸은 네이티브 value setter로 넣은 뒤
        // input/change 이벤트를 낸다.
        sb.append("if(e.isContentEditable){");
        // The boolean is written as the literal true or false. With append false the script runs
        // "!false", which clears the editable content before inserting.
        sb.append("if(!").append(append).append(")e.innerText='';");
        sb.append("document.execCommand('insertText',false,v);");
        // The value setter is taken from the element's prototype and called directly, which skips
        // any setter defined on the element itself. Bubbling input and change events then let page
        // listeners see the new value.
        sb.append("}else{var p=e.tagName=='TEXTAREA'?HTMLTextAreaElement.prototype:e.tagName=='SELECT'?HTMLSelectElement.prototype:HTMLInputElement.prototype;");
        sb.append("var s=Object.getOwnPropertyDescriptor(p,'value').set;");
        // With append, the text is added after the current value. Otherwise it replaces the value.
        sb.append("s.call(e,").append(append ? "e.value+v" : "v").append(");");
        sb.append("e.dispatchEvent(new Event('input',{bubbles:true}));");
        sb.append("e.dispatchEvent(new Event('change',{bubbles:true}));}");
        if (submit) {
            // The Enter key events are synthetic, so the page's handlers decide what they do. The
            // form submit that follows covers pages that ignore them.
            sb.append("var k={key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true};");
            sb.append("e.dispatchEvent(new KeyboardEvent('keydown',k));");
            sb.append("e.dispatchEvent(new KeyboardEvent('keypress',k));");
            sb.append("e.dispatchEvent(new KeyboardEvent('keyup',k));");
            // Enter가 안 먹는 경우를 위해 form 제출을 직접 시도한다.
            sb.append("if(e.form){if(e.form.requestSubmit)e.form.requestSubmit();else e.form.submit();}");
        }
        // 'ok' only means the element was found. It does not mean the page accepted the input or
        // submitted.
        sb.append("return 'ok'})()");
        return sb.toString();
    }
}
