package com.zennonex.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import stubs.VendorHost;

/**
 * Starts the app under Robolectric as Android would, with the stand-ins from stubs/ on 127.0.0.1,
 * then plays the user's and the system's part from standard input (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        VendorHost host = new VendorHost("stubs", "tom@example.com", "phone-pass-1").pointApp();
        System.out.println("stand-in vendor host and Codex releases: " + host.host());
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    private Activity front;
    private AgentService agent;

    @Test public void app() throws Exception {
        ServiceController<AgentService> sc = Robolectric.buildService(AgentService.class).create();
        agent = sc.get();
        agent.onServiceConnected();
        front = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MCP: http://127.0.0.1:" + McpServer.PORT + "/mcp  token: " + Token.get(front));

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.put(l);
            } catch (Exception ignored) { }
            lines.add("\u0000");
        });
        reader.setDaemon(true);
        reader.start();

        System.out.print(screenText());
        for (long tick = 0; ; tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            opened();
            if (tick % 10 == 0) screen();
            String l = lines.poll(50, TimeUnit.MILLISECONDS);
            if (l == null) continue;
            if (l.equals("\u0000")) break;
            if (l.startsWith("tap ")) {
                // "tap 로그인 #2" clicks the second view that shows 로그인.
                String[] p = l.substring(4).trim().split(" #");
                View v = find(p[0], false, p.length > 1 ? Integer.parseInt(p[1]) : 1);
                if (v != null) v.performClick(); else System.out.println("(없음) " + l);
            } else if (l.startsWith("type ")) {
                // The hint may have spaces: the shortest leading words that name a field are the hint.
                String rest = l.substring(5).trim();
                View v = null;
                for (int at = rest.indexOf(' '); at > 0 && v == null; at = rest.indexOf(' ', at + 1)) {
                    v = find(rest.substring(0, at), true, 1);
                    if (v != null) ((EditText) v).setText(rest.substring(at + 1));
                }
                if (v == null) System.out.println("(없음) " + l);
            } else if (!l.isEmpty()) {
                if (agent.panel == null || agent.panel.getParent() == null) agent.openPanel();
                agent.input.setText(l);
                agent.send();
            }
            // Waits as a person would until the screen has settled (1.5 s unchanged, 30 s at most).
            String last = "";
            for (int same = 0, i = 0; same < 15 && i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                opened();
                String now = screenText();
                // Lines that show up on the way (progress, the bubble's status) are printed as they come.
                if (i > 0 && !now.equals(last)) {
                    List<String> before = Arrays.asList(last.split("\n"));
                    for (String line : now.split("\n")) if (!before.contains(line)) System.out.println("  … " + line);
                }
                same = now.equals(last) ? same + 1 : 0;
                last = now;
                Thread.sleep(100);
            }
            System.out.print(last);
        }
        sc.destroy();
    }

    /** Screens and addresses the app asked the system to open; the settings screen is answered as the user would. */
    private void opened() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("열림: " + i.getAction() + " " + (i.getDataString() != null ? i.getDataString()
                    : i.getComponent() != null ? i.getComponent().getShortClassName() : ""));
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
                Shadows.shadowOf(front.getPackageManager()).setCanRequestPackageInstalls(true);
                System.out.println("(이 출처 허용을 켰어요)");
            } else if (i.getComponent() != null && i.getComponent().getClassName().equals(BrowserActivity.class.getName())) {
                front = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
            } else if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                front = Robolectric.buildActivity(MainActivity.class, i).setup().get();
            }
        }
    }

    private String screenText() {
        StringBuilder sb = new StringBuilder("---- 화면\n");
        texts(front.getWindow().getDecorView(), sb);
        if (agent.panel != null && agent.panel.getParent() != null) {
            sb.append("---- 말풍선\n");
            texts(agent.panel, sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString();
            if (v instanceof EditText) s = "[" + t.getHint() + "] " + s;
            if (!s.isEmpty()) sb.append(s).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private View find(String key, boolean hint, int nth) {
        List<View> found = new ArrayList<>();
        find(front.getWindow().getDecorView(), key, hint, found);
        if (agent.panel != null && agent.panel.getParent() != null) find(agent.panel, key, hint, found);
        return found.size() >= nth ? found.get(nth - 1) : null;
    }

    private static void find(View v, String key, boolean hint, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && (hint || v.isClickable())
                && key.equals(String.valueOf(hint ? ((TextView) v).getHint() : ((TextView) v).getText()))) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), key, hint, found);
        }
    }

    /** The device screen's stand-in: the front screen's views as the accessibility node tree. */
    private void screen() {
        shadowOf(agent).setRootInActiveWindow(node(front.getWindow().getDecorView()));
    }

    private static AccessibilityNodeInfo node(View v) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setVisibleToUser(v.getVisibility() == View.VISIBLE);
        n.setClickable(v.isClickable());
        if (v instanceof TextView) n.setText(((TextView) v).getText());
        n.setEditable(v instanceof EditText);
        Handler main = new Handler(Looper.getMainLooper());
        ShadowAccessibilityNodeInfo s = shadowOf(n);
        s.setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) main.post(v::performClick);
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) main.post(() -> ((TextView) v).setText(
                    args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)));
            return true;
        });
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.addChild(node(((ViewGroup) v).getChildAt(i)));
        }
        return n;
    }
}
