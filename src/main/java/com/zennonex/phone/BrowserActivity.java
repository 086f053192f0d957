package com.zennonex.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 탭 브라우저 화면. 위에는 주소창·AI 표시·탭 수 버튼, 가운데에는 현재 탭의 페이지 또는
 * 탭 목록, 아래에는 뒤·앞·새로고침·새 탭·닫기 버튼이 있다.
 */
public class BrowserActivity extends Activity {

    private BrowserCore core;
    private final BrowserCore.Listener listener = this::update;

    private EditText address;
    private ProgressBar progress;
    private FrameLayout stage;
    private TextView tabsBtn, aiMark;
    private ScrollView tabList;
    private LinearLayout tabItems;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        // 상태바 글자를 검게(밝은 화면). 이게 없으면 흰 배경에 흰 시계라 시간이 안 보인다.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        core = BrowserCore.get(this);
        core.restore();

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);

        // ── 위 막대: 주소창 + AI 뱃지 + 탭 버튼
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), dp(8), dp(8), dp(8));

        address = Ui.input(this, "검색하거나 주소 입력", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setBackground(Ui.box(this, Ui.SOFT, 0, 20));
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setSelectAllOnFocus(true);
        // event is null for an IME action. The Enter check covers hardware keyboards.
        address.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                go(address.getText().toString());
                return true;
            }
            return false;
        });
        top.addView(address, new LinearLayout.LayoutParams(0, dp(40), 1));

        aiMark = Ui.text(this, "AI", 11.5f, Color.WHITE, true);
        aiMark.setGravity(Gravity.CENTER);
        aiMark.setPadding(dp(7), 0, dp(7), 0);
        aiMark.setBackground(Ui.box(this, Ui.SIGN, 0, 9));
        aiMark.setVisibility(View.GONE);
        LinearLayout.LayoutParams aiLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(20));
        aiLp.leftMargin = dp(6);
        top.addView(aiMark, aiLp);

        tabsBtn = Ui.text(this, "1", 13, Ui.INK, true);
        tabsBtn.setGravity(Gravity.CENTER);
        tabsBtn.setBackground(Ui.box(this, Color.WHITE, Ui.INK, 6));
        tabsBtn.setOnClickListener(v -> toggleTabs());
        LinearLayout.LayoutParams tbLp = new LinearLayout.LayoutParams(dp(26), dp(26));
        tbLp.leftMargin = dp(10); tbLp.rightMargin = dp(4);
        top.addView(tabsBtn, tbLp);
        root.addView(top);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(Ui.SIGN));
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));

        // ── 가운데: 현재 페이지 또는 탭 목록
        FrameLayout body = new FrameLayout(this);

        stage = new FrameLayout(this);
        body.addView(stage);      // ← 현재 페이지(attach 로 채움).

        // 탭 목록 — 처음엔 숨김, tabsBtn 누르면 페이지 위로 나옴
        tabList = new ScrollView(this);
        tabList.setBackgroundColor(Color.WHITE);
        tabItems = Ui.column(this);
        tabItems.setPadding(dp(14), dp(10), dp(14), dp(20));
        tabList.addView(tabItems);
        tabList.setVisibility(View.GONE);
        body.addView(tabList);
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // ── 아래 네비(뒤·앞·새로·새 탭·닫기)
        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(dp(6), 0, dp(6), 0);
        nav.setBackground(Ui.box(this, Color.WHITE, 0, 0));
        // These buttons do nothing when there is no current tab.
        nav.addView(navBtn("‹", v -> { BrowserCore.Tab t = core.current; if (t != null && t.view.canGoBack()) t.view.goBack(); }), navLp());
        nav.addView(navBtn("›", v -> { BrowserCore.Tab t = core.current; if (t != null && t.view.canGoForward()) t.view.goForward(); }), navLp());
        nav.addView(navBtn("↻", v -> { BrowserCore.Tab t = core.current; if (t != null) t.view.reload(); }), navLp());
        // A new tab opens on Google and is shown at once.
        nav.addView(navBtn("+", v -> { core.newTab("https://www.google.com", false); show(core.current); }), navLp());
        nav.addView(navBtn("×", v -> finish()), navLp());
        View div = new View(this); div.setBackgroundColor(Ui.LINE);
        root.addView(div, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(nav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));

        setContentView(root);

        // The listener is set only after every view exists, so update() never sees null fields. A
        // later instance replaces it, and onDestroy clears it while it is still this one.
        core.listener = listener;

        // The intent is handled first. A default tab is created only if restore and the intent
        // left no current tab.
        handle(getIntent());
        if (core.current == null) core.newTab("https://www.google.com", false);
        show(core.current);
    }

    private TextView navBtn(String label, View.OnClickListener c) {
        TextView b = Ui.text(this, label, 22, Ui.INK, false);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(c);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x14172033), null, null));
        return b;
    }
    private LinearLayout.LayoutParams navLp() { return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
        show(core.current);
    }

    /** 인텐트로 탭 번호나 URL 을 건네받았을 때. */
    private void handle(Intent intent) {
        if (intent == null) return;
        int tab = intent.getIntExtra("tab", -1);
        // A tab number above 0 that exists selects that tab and ignores any URI. An unknown number
        // falls through, and the data URI is then opened in a new tab.
        if (tab > 0 && core.find(tab) != null) { core.current = core.find(tab); return; }
        Uri data = intent.getData();
        if (data != null) core.newTab(data.toString(), false);
    }

    private void go(String text) {
        BrowserCore.Tab t = core.current;
        // With no current tab, one is created blank and then loaded with the typed address.
        if (t == null) t = core.newTab("", false);
        t.view.loadUrl(BrowserCore.fix(text));
        address.clearFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(address.getWindowToken(), 0);
    }

    /** 현재 탭을 앞에 올린다. */
    private void show(BrowserCore.Tab tab) {
        if (tab == null) return;
        core.current = tab;
        // The stage is cleared so only the chosen tab's page is attached to it.
        stage.removeAllViews();
        BrowserCore.attach(tab, stage);
        tabList.setVisibility(View.GONE);
        update();
    }

    /** 화면에 비치는 탭의 주소/진행률/AI 표시와 탭 수를 갈아끼운다. */
    private void update() {
        BrowserCore.Tab t = core.current;
        // The count shows at least 1, even with no tabs.
        tabsBtn.setText(String.valueOf(Math.max(1, core.tabs.size())));
        if (t == null) return;

        // The address is left alone while it has focus, so the user's typing is not overwritten.
        if (!address.hasFocus()) {
            String u = t.url == null ? "" : t.url;
            address.setText(u.replaceFirst("^https?://(www\\.)?", "").replaceFirst("/$", ""));
        }
        progress.setProgress(t.progress);
        // INVISIBLE keeps the 2dp bar's space, so the page does not shift when loading finishes.
        progress.setVisibility(t.progress < 100 ? View.VISIBLE : View.INVISIBLE);
        aiMark.setVisibility(t.byAi ? View.VISIBLE : View.GONE);

        // The tab list is rebuilt on updates only while it is open.
        if (tabList.getVisibility() == View.VISIBLE) fillTabs();
    }

    private void toggleTabs() {
        if (tabList.getVisibility() == View.VISIBLE) {
            tabList.setVisibility(View.GONE);
            return;
        }
        fillTabs();
        tabList.setVisibility(View.VISIBLE);
    }

    /**
     * 탭 목록을 세로로 채운다. AI 가 연 탭은 제목 앞에 "AI · " 를 붙이고,
     * 현재 탭은 다른 색 카드로 보인다.
     */
    private void fillTabs() {
        tabItems.removeAllViews();
        tabItems.addView(Ui.text(this, "탭 " + core.tabs.size() + "개", 12, Ui.MUTED, false));

        for (BrowserCore.Tab t : core.tabs) {
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(14), dp(12), dp(8), dp(12));
            card.setBackground(Ui.box(this,
                    t == core.current ? 0xFFEAF0FF : Color.WHITE,
                    t == core.current ? 0xFFC9D6F5 : Ui.LINE, 12));

            LinearLayout texts = Ui.column(this);
            String head = (t.byAi ? "AI · " : "") + (t.title == null || t.title.isEmpty() ? "새 탭" : t.title);
            texts.addView(Ui.text(this, head, 14.5f, Ui.INK, true));
            texts.addView(Ui.text(this, t.url == null ? "" : t.url, 12, Ui.MUTED, false),
                    Ui.gap(this, 3));
            card.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            TextView x = Ui.text(this, "×", 20, Ui.MUTED, false);
            x.setPadding(dp(12), 0, dp(8), 0);
            // Closing the last tab opens a fresh one, so there is always a current tab. show()
            // hides the list, and toggleTabs() then refills it and shows it again, so the list
            // stays open with the tab removed.
            x.setOnClickListener(v -> {
                core.close(t);
                if (core.current == null) core.newTab("https://www.google.com", false);
                show(core.current);
                toggleTabs();
            });
            card.addView(x);

            card.setOnClickListener(v -> show(t));
            tabItems.addView(card, Ui.gap(this, 8));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // visible is the screen that receives file-chooser requests. onPause clears it only if it
        // is still this instance, so a newer instance stays registered.
        visible = this;
        show(core.current);   // onPause 에서 떼어 낸 페이지를 다시 붙인다
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (core.listener == listener) core.listener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (visible == this) visible = null;
        // Pages are detached on pause, and onResume re-attaches them through show().
        stage.removeAllViews();
        core.toBackstage();
        // Tabs are saved on every pause.
        core.save();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the tab list, then goes back in page history, and only then leaves the
        // screen.
        if (tabList.getVisibility() == View.VISIBLE) { tabList.setVisibility(View.GONE); return; }
        BrowserCore.Tab t = core.current;
        if (t != null && t.view.canGoBack()) { t.view.goBack(); return; }
        super.onBackPressed();
    }

    // ── 파일 업로드: WebView 의 파일 선택 요청을 지금 보이는 화면이 받아 선택창을 연다.
    static volatile BrowserActivity visible;
    /**
     * Static, because the request comes from a WebView client rather than this instance. Only one
     * request is pending at a time.
     */
    private static ValueCallback<Uri[]> fileCb;

    static boolean chooseFile(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
        BrowserActivity a = visible;
        // With no screen to open a chooser, the request is answered with null, which cancels it.
        // It is still reported as handled.
        if (a == null) { cb.onReceiveValue(null); return true; }

        // An earlier pending request is cancelled first, so no callback is left unanswered.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        try {
            // The request code 41 must match the one checked in onActivityResult.
            a.startActivityForResult(p.createIntent(), 41);
        } catch (Exception e) {
            // If the chooser cannot be started, the request is cancelled right away.
            fileCb = null;
            cb.onReceiveValue(null);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == 41 && fileCb != null) {
            // parseResult gives null when the user cancels, which ends the request without a file.
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCb = null;
        }
    }
}
