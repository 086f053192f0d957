/*
 * Drives AgentService under Robolectric. A created service is connected, and then its floating
 * bubble, its panel and its accessibility-based phone actions are exercised through the shadow
 * window manager, notification manager, nodes and package manager. Each test starts from
 * Stage.fresh and a newly created service. tearDown destroys the service and checks that the
 * static instance is cleared.
 */
package com.zennonex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {

    private ServiceController<AgentService> sc;
    private AgentService agent;

    /**
     * Only create is run here; each test calls onServiceConnected itself, so the bubble and the
     * update check start inside the test.
     */
    @Before public void setUp() throws Exception {
        Stage.fresh();
        sc = Robolectric.buildService(AgentService.class).create();
        agent = sc.get();
    }

    @After public void tearDown() {
        sc.destroy();
        // Destroying the service must clear the static instance that connecting set.
        assertNull(AgentService.instance);
    }

    private List<View> windows() {
        // Lists every view added to the service's window manager, which is how the tests see the
        // bubble and the panel.
        ShadowWindowManagerImpl wm = Shadow.extract(agent.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View bubble() {
        // Finds the bubble by its content description. Null means it is not on screen, as while
        // the panel is open.
        for (View v : windows()) if ("잇츠톰".equals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    /**
     * n chooses among views that show the same text, counting from 1. A picker with two 기본 모델
     * entries needs 2 for the second one.
     */
    private void tap(String text, int n) { Stage.view(agent.panel, text, n).performClick(); }

    @Test public void connectingShowsTheBubbleAndStagesUpdates() throws Exception {
        agent.onServiceConnected();
        assertSame(agent, AgentService.instance);
        assertNotNull(BrowserCore.get(agent).backstage);
        // The bubble sits at the right edge, vertically centred.
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, ((WindowManager.LayoutParams) bubble().getLayoutParams()).gravity);
        // Updater.tick runs at once: the newer build is staged and announced.
        NotificationManager nm = (NotificationManager) agent.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to ten seconds, because the update notification is posted from background work.
        Stage.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10_000);
        assertEquals("0.5.0", Updater.pending(agent));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("잇츠톰 폰 0.5.0 업데이트 준비됐어요", shadowOf(n).getContentTitle().toString());
    }

    @Test public void theBubbleRunsARequestInItsPanel() throws Exception {
        ClaudeRuntime claude = ClaudeRuntime.get(agent);
        // The runtime is installed and logged in first, so the panel's request ends in an answer,
        // not a login error.
        claude.install(s -> { });
        claude.startLogin();
        claude.finishLogin("abcd-1234-efgh");
        agent.onServiceConnected();

        bubble().performClick();
        assertTrue(windows().contains(agent.panel));
        // Opening the panel replaces the bubble, and closing it brings the bubble back.
        assertNull(bubble());
        tap("보내기", 1);
        // Checks that no line with just the 나: prefix and nothing after it was added.
        assertFalse("an empty input sends nothing", Stage.texts(agent.panel).contains("나: "));

        agent.input.setText("할 일 알려 줘");
        tap("보내기", 1);
        assertTrue(Stage.texts(agent.panel).contains("나: 할 일 알려 줘"));
        // Allows up to twenty seconds for the agent's reply, which appears in the panel with the
        // default-model tag.
        Stage.until(() -> Stage.texts(agent.panel).contains("[기본 모델] 요청을 받았어요: 할 일 알려 줘"), 20_000);

        tap("닫기", 1);
        assertFalse(windows().contains(agent.panel));
        assertNotNull(bubble());
    }

    @Test public void thePickerChangesProviderAndModel() {
        agent.onServiceConnected();
        bubble().performClick();
        // Choosing a provider and then a model updates both the stored label and the picker
        // button, which is then tapped to reopen the list.
        tap("Claude", 1);
        tap("Sonnet · 균형", 1);
        assertEquals("Claude · Sonnet", Agents.label(agent));
        assertNotNull(Stage.view(agent.panel, "Claude · Sonnet", 1));
        tap("Claude · Sonnet", 1);
        tap("기본 모델", 2);   // ChatGPT's
        assertEquals(Agents.CODEX, Agents.provider(agent));
        assertNotNull(Stage.view(agent.panel, "ChatGPT", 1));
    }

    private static AccessibilityNodeInfo node(String text, boolean clickable, boolean editable, boolean visible) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setText(text);
        n.setClickable(clickable);
        n.setEditable(editable);
        n.setVisibleToUser(visible);
        return n;
    }

    @Test public void phoneActionsWorkOnTheScreensNodes() throws Exception {
        agent.onServiceConnected();
        // Tree: a root with no text, a message, a button holding a label, an empty edit field and
        // a hidden clickable node.
        AccessibilityNodeInfo root = node(null, false, false, true);
        AccessibilityNodeInfo button = node("보내기", true, false, true);
        AccessibilityNodeInfo label = node("보내기 글", false, false, true);
        AccessibilityNodeInfo field = node(null, false, true, true);
        shadowOf(button).addChild(label);
        shadowOf(root).addChild(node("받은 메일", false, false, true));
        shadowOf(root).addChild(button);
        shadowOf(root).addChild(field);
        shadowOf(root).addChild(node("숨은 글", true, false, false));
        shadowOf(agent).setRootInActiveWindow(root);

        // The root gets no number, the hidden node is left out and the nested label gets its own
        // index, so indices run from 0 to 3. The empty field shows as [3] followed by two spaces.
        String screen = "[0] 받은 메일\n[1] 보내기 (누를 수 있음)\n[2] 보내기 글\n[3]  (입력칸)\n";
        assertEquals(screen, agent.screen());
        // Index 2 is the label, which is not clickable itself, so the click goes to the button
        // above it. The reply is 눌렀어요 followed by the screen listing.
        assertEquals("눌렀어요\n" + screen, agent.tap(2));   // text inside a button clicks the button
        assertTrue(shadowOf(button).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        agent.type(3, "안녕");
        assertEquals("안녕", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        try {
            // Index 4 would be the hidden node, which the listing skipped, so it is rejected.
            agent.tap(4);
            fail();
        } catch (Exception e) {
            assertEquals("그 번호가 없어요. phone_screen 으로 다시 읽어 주세요", e.getMessage());
        }

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.calc";
        app.activityInfo.name = "com.example.calc.Main";
        app.nonLocalizedLabel = "계산기";
        // Registers a single launcher entry labelled 계산기. Opening that label resolves to
        // com.example.calc.Main, while any other name fails.
        shadowOf(agent.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        assertTrue(agent.open("계산기").startsWith("앱을 열었어요: 계산기\n"));
        assertEquals("com.example.calc.Main", shadowOf(agent.getApplication()).getNextStartedActivity().getComponent().getClassName());
        try {
            agent.open("지도");
            fail();
        } catch (Exception e) {
            assertEquals("'지도' 앱을 찾지 못했어요", e.getMessage());
        }
    }
}
