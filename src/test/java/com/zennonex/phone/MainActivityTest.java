/*
 * Drives the main screen under Robolectric against the local host that Stage.fresh starts, and
 * finds views by their shown text or hint as a user would. Each test starts from reset singletons
 * and a newly built activity. The tests check the cards' first state, the login errors, a login
 * with the mailed code and then logout, and how an update intent reaches a new screen or one
 * already open. Stage.until awaits asynchronous work by idling the main looper, for up to ten
 * seconds before failing.
 */
package com.zennonex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.VendorHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private VendorHost host;
    private MainActivity a;
    private View root;

    @Before public void setUp() throws Exception {
        // The reset must come before the activity is built, so the screen gets new singletons and
        // a cleared token instead of ones left by an earlier test.
        host = Stage.fresh();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = a.getWindow().getDecorView();
    }

    /**
     * n counts matching visible views from 1; with fewer matches Stage.view gives null and the
     * click throws a NullPointerException.
     */
    private void tap(String text, int n) { Stage.view(root, text, n).performClick(); }

    private void type(String hint, String text) { ((EditText) Stage.view(root, hint, 1)).setText(text); }

    @Test public void everyCardShowsItsStateWhenTheScreenOpens() {
        List<String> t = Stage.texts(root);
        // The two lines after the card title are read by position, which works because Stage.texts
        // walks visible views depth-first in layout order.
        int claude = t.indexOf("Claude Code");
        assertEquals("약 320MB · Wi-Fi에서 받아 주세요", t.get(claude + 1));
        assertEquals("설치", t.get(claude + 2));
        assertTrue(t.contains("Claude Code를 먼저 설치해 주세요"));
        assertTrue(t.contains("Codex를 먼저 설치해 주세요"));
        assertTrue(t.contains("접근성 → 설치된 앱 → '잇츠톰 폰 에이전트'를 켜 주세요"));
        assertNotNull(Stage.view(root, "이메일", 1));
        assertNotNull(Stage.view(root, "비밀번호", 1));
        assertNull("the code row starts hidden", Stage.view(root, "인증번호 6자리", 1));
        assertFalse(t.contains("앱 업데이트"));
    }

    @Test public void emptyFieldsGiveTheirErrorLines() throws Exception {
        // Only the email is filled, so the password check gives the error.
        type("이메일", Stage.EMAIL);
        tap("로그인", 1);
        assertTrue(Stage.texts(root).contains("이메일과 비밀번호를 넣어 주세요"));

        tap("메일로 인증번호 받기", 1);
        // The code row appears only after the code request finishes, so the looper is idled until
        // the row is visible.
        Stage.until(() -> Stage.view(root, "인증번호 6자리", 1) != null, 10_000);
        tap("확인", 1);
        assertTrue(Stage.texts(root).contains("인증번호를 넣어 주세요"));
    }

    @Test public void theAccountCardLogsInWithTheMailedCodeAndOut() throws Exception {
        type("이메일", Stage.EMAIL);
        tap("메일로 인증번호 받기", 1);
        Stage.until(() -> Stage.view(root, "인증번호 6자리", 1) != null, 10_000);
        // The host keeps the last code it mailed to each address, and verifying removes it, so
        // each code works once.
        type("인증번호 6자리", host.mailedCode(Stage.EMAIL));
        tap("확인", 1);
        // Logged in, with the licence refused: the account, the server's message and 이용 신청.
        Stage.until(() -> Stage.texts(root).contains(Stage.EMAIL + "\n이용 권한이 없어요. 이용 신청을 하면 7일 무료예요."), 10_000);
        assertNotNull(Stage.view(root, "이용 신청", 1));
        assertNull(Stage.view(root, "이메일", 1));

        tap("로그아웃", 1);
        Stage.until(() -> Stage.view(root, "이메일", 1) != null, 10_000);
        // The email field coming back is not enough; the cloud singleton must also report no
        // session.
        assertFalse(ZennonexCloud.get(a).loggedIn());
    }

    private static final String INSTALLING = "설치 확인 창에서 [업데이트]를 눌러 주세요. 처음이면 \"이 출처 허용\"을 켜야 해요.";

    @Test public void theUpdateNotificationInstallsThePendingBuildOnce() throws Exception {
        Updater.checkApp(a);
        Intent open = new Intent(a, MainActivity.class).setAction("com.zennonex.phone.UPDATE");
        MainActivity b = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Wait for the job's note: polling the installer while the job creates it would race its lazy setup.
        Stage.until(() -> Stage.texts(b.getWindow().getDecorView()).contains(INSTALLING), 10_000);
        assertFalse(b.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNotNull(Stage.view(b.getWindow().getDecorView(), "앱 업데이트", 1));
        // The action must be cleared once it is handled, which is how this test checks that the
        // pending build is installed only once.
        assertNull(b.getIntent().getAction());
    }

    @Test public void theUpdateNotificationReachesTheScreenAlreadyOpen() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Stopping this screen before the update check makes the intent arrive through onNewIntent
        // on an existing activity, not through a new one.
        c.pause().stop();
        Updater.checkApp(a);
        c.newIntent(new Intent(a, MainActivity.class).setAction("com.zennonex.phone.UPDATE")).restart().start().resume();
        Stage.until(() -> Stage.texts(c.get().getWindow().getDecorView()).contains(INSTALLING), 10_000);
        assertFalse(c.get().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNull(c.get().getIntent().getAction());
    }
}
