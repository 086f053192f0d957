package com.zennonex.phone;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 잇츠톰 폰 에이전트(접근성 서비스): 화면 오른쪽의 말풍선과 대화 창, 폰 조작(화면 읽기·누르기·
 * 입력·앱 열기), 그리고 켜져 있는 동안 로컬 MCP 서버·PC 연결·자동 업데이트를 돌린다.
 */
public class AgentService extends AccessibilityService {

    static volatile AgentService instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private ImageView bubble;
    private FrameLayout backstage;
    private McpServer mcp;
    private ScheduledExecutorService ticker;

    // 대화 창
    LinearLayout panel;
    private LinearLayout picker, log;
    private ScrollView scroll;
    private TextView label, status, stop;
    EditText input;

    /** 마지막 phone_screen 이 번호를 붙인 요소들. */
    private final List<AccessibilityNodeInfo> seen = new ArrayList<>();

    private int dp(float v) { return Ui.dp(this, v); }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // AI 탭이 브라우저 화면 없이도 살아 있게 붙여 두는 보이지 않는 창.
        backstage = new FrameLayout(this);
        backstage.setAlpha(0f);
        wm.addView(backstage, overlay(1, 1, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, Gravity.START | Gravity.TOP));
        BrowserCore core = BrowserCore.get(this);
        core.backstage = backstage;
        core.toBackstage();

        bubble = new ImageView(this);
        bubble.setImageResource(R.drawable.ic_chat);
        bubble.setContentDescription("잇츠톰");
        bubble.setOnClickListener(v -> openPanel());
        showBubble();

        mcp = new McpServer(this);
        try { mcp.start(); } catch (Exception ignored) { }
        relayRestart();
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleWithFixedDelay(() -> Updater.tick(this), 0, 6, TimeUnit.HOURS);
    }

    private static WindowManager.LayoutParams overlay(int w, int h, int flags, int gravity) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        lp.gravity = gravity;
        return lp;
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) { }

    @Override public void onInterrupt() { }

    @Override public boolean onUnbind(Intent i) {
        shutDown();
        return super.onUnbind(i);
    }

    @Override public void onDestroy() {
        shutDown();
        super.onDestroy();
    }

    private void shutDown() {
        if (instance != this) return;
        instance = null;
        if (ticker != null) ticker.shutdownNow();
        if (mcp != null) mcp.stop();
        ZennonexCloud.get(this).stopRelay();
        BrowserCore core = BrowserCore.get(this);
        if (core.backstage == backstage) core.backstage = null;
        for (View v : new View[]{bubble, panel, backstage}) {
            if (v != null && v.getParent() != null) wm.removeView(v);
        }
    }

    /** PC 연결을 멈추고 다시 켠다. startRelay 는 로그인돼 있고 이용 권한이 있을 때만 켠다. */
    void relayRestart() {
        ZennonexCloud cloud = ZennonexCloud.get(this);
        cloud.stopRelay();
        cloud.startRelay();
    }

    // ---- 말풍선 대화 창 ----

    void openPanel() {
        if (panel == null) buildPanel();
        if (bubble.getParent() != null) wm.removeView(bubble);
        if (panel.getParent() == null) {
            wm.addView(panel, overlay(WindowManager.LayoutParams.MATCH_PARENT, dp(460), 0, Gravity.BOTTOM));
        }
        label.setText(Agents.label(this));
    }

    private void closePanel() {
        if (panel.getParent() != null) wm.removeView(panel);
        if (bubble.getParent() == null) showBubble();
    }

    /** 화면 오른쪽 가운데의 말풍선. */
    private void showBubble() {
        wm.addView(bubble, overlay(dp(56), dp(56), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    private void buildPanel() {
        panel = Ui.column(this);
        panel.setPadding(dp(14), dp(12), dp(14), dp(12));
        panel.setBackground(Ui.box(this, Ui.BG, Ui.LINE, 16));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        label = Ui.text(this, Agents.label(this), 14, Ui.SIGN, true);
        label.setOnClickListener(v -> togglePicker());
        head.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(Ui.button(this, "새 대화", false, v -> {
            Agents.current(this).resetConversation();
            log.removeAllViews();
        }));
        head.addView(Ui.button(this, "닫기", false, v -> closePanel()));
        panel.addView(head);

        picker = Ui.column(this);
        picker.setVisibility(View.GONE);
        panel.addView(picker, Ui.gap(this, 6));

        scroll = new ScrollView(this);
        log = Ui.column(this);
        scroll.addView(log);
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        status = Ui.text(this, "", 12, Ui.MUTED, false);
        status.setVisibility(View.GONE);
        panel.addView(status);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        input = Ui.input(this, "무엇을 할까요?");
        row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        stop = Ui.button(this, "멈춤", false, v -> Agents.current(this).cancel());
        stop.setVisibility(View.GONE);
        row.addView(stop);
        row.addView(Ui.button(this, "보내기", true, v -> send()));
        panel.addView(row, Ui.gap(this, 8));
    }

    /** 제공자 · 모델 목록. 하나를 누르면 그것으로 고른다. */
    private void togglePicker() {
        if (picker.getVisibility() == View.VISIBLE) {
            picker.setVisibility(View.GONE);
            return;
        }
        picker.removeAllViews();
        for (String p : new String[]{Agents.CLAUDE, Agents.CODEX}) {
            picker.addView(Ui.text(this, Agents.CODEX.equals(p) ? "ChatGPT" : "Claude", 12, Ui.MUTED, true));
            for (String[] m : Agents.models(this, p)) {
                TextView t = Ui.text(this, m[1], 14, Ui.INK, false);
                t.setPadding(dp(8), dp(6), 0, dp(6));
                t.setOnClickListener(v -> {
                    Agents.choose(this, p, m[0]);
                    label.setText(Agents.label(this));
                    picker.setVisibility(View.GONE);
                });
                picker.addView(t);
            }
        }
        picker.setVisibility(View.VISIBLE);
    }

    private void say(String s, int color) {
        log.addView(Ui.text(this, s, 14, color, false), Ui.gap(this, 6));
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        input.setText("");
        say("나: " + text, Ui.INK);
        status.setVisibility(View.VISIBLE);
        stop.setVisibility(View.VISIBLE);
        Agents.current(this).run(text, Agents.model(this), null, new ClaudeRuntime.Listener() {
            @Override public void status(String s) { main.post(() -> status.setText(s)); }
            @Override public void done(String answer, boolean error) {
                main.post(() -> {
                    status.setVisibility(View.GONE);
                    stop.setVisibility(View.GONE);
                    say(answer, error ? Ui.WARN : Ui.OK);
                });
            }
        });
    }

    // ---- 폰 조작(MCP 의 phone_* 도구) ----

    /** 지금 화면의 보이는 요소를 번호를 붙여 한 줄씩. */
    String screen() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return "화면을 읽지 못했어요";
        StringBuilder sb = new StringBuilder();
        synchronized (seen) {
            seen.clear();
            collect(root, sb);
        }
        return sb.length() == 0 ? "화면에 읽을 요소가 없어요" : sb.toString();
    }

    private void collect(AccessibilityNodeInfo n, StringBuilder sb) {
        if (n == null || !n.isVisibleToUser()) return;
        CharSequence t = n.getText() != null && n.getText().length() > 0 ? n.getText() : n.getContentDescription();
        if ((t != null && t.length() > 0) || n.isClickable() || n.isEditable()) {
            sb.append('[').append(seen.size()).append("] ").append(t == null ? "" : t)
                    .append(n.isEditable() ? " (입력칸)" : n.isClickable() ? " (누를 수 있음)" : "").append('\n');
            seen.add(n);
        }
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), sb);
    }

    private AccessibilityNodeInfo node(int n) throws Exception {
        synchronized (seen) {
            if (n < 0 || n >= seen.size()) throw new Exception("그 번호가 없어요. phone_screen 으로 다시 읽어 주세요");
            return seen.get(n);
        }
    }

    private String after(String done) throws InterruptedException {
        Thread.sleep(600);
        return done + "\n" + screen();
    }

    String tap(int n) throws Exception {
        AccessibilityNodeInfo node = node(n);
        // 글자만 있는 요소는 누를 수 있는 부모를 대신 누른다.
        AccessibilityNodeInfo target = node;
        while (target != null && !target.isClickable()) target = target.getParent();
        if (!(target != null ? target : node).performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            throw new Exception("누르지 못했어요");
        }
        return after("눌렀어요");
    }

    String type(int n, String text) throws Exception {
        Bundle b = new Bundle();
        b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        if (!node(n).performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b)) throw new Exception("입력하지 못했어요");
        return after("입력했어요");
    }

    String open(String name) throws Exception {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo best = null;
        for (ResolveInfo r : pm.queryIntentActivities(launcher, 0)) {
            String l = String.valueOf(r.loadLabel(pm));
            if (l.equalsIgnoreCase(name)) { best = r; break; }
            if (best == null && l.toLowerCase().contains(name.toLowerCase())) best = r;
        }
        if (best == null) throw new Exception("'" + name + "' 앱을 찾지 못했어요");
        startActivity(new Intent(launcher).setClassName(best.activityInfo.packageName, best.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return after("앱을 열었어요: " + best.loadLabel(pm));
    }
}
