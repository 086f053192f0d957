/*
 * Tests ZennonexCloud login, the licence check and the refusal of the PC link, plus Updater's hash
 * check and staging, all against the stub host from Stage.fresh. Failing calls go through failure,
 * which returns the exception's message and fails the test when nothing was thrown.
 */
package com.zennonex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VendorHost;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private VendorHost host;
    private Context app;
    private ZennonexCloud cloud;

    @Before public void setUp() throws Exception {
        host = Stage.fresh();
        app = RuntimeEnvironment.getApplication();
        cloud = ZennonexCloud.get(app);
    }

    private interface Call { void run() throws Exception; }

    /**
     * fail throws, so the null return after it is never reached.
     */
    private static String failure(Call c) {
        try {
            c.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no failure");
        return null;
    }

    @Test public void passwordLoginKeepsTheSessionAndRefusesAWrongPassword() throws Exception {
        // The message is the local prefix plus the server's reason in parentheses.
        assertEquals("로그인하지 못했어요 (Invalid login credentials)",
                failure(() -> cloud.passwordLogin(Stage.EMAIL, "wrong")));
        assertFalse(cloud.loggedIn());
        cloud.passwordLogin(Stage.EMAIL, Stage.PASSWORD);
        assertTrue(cloud.loggedIn());
        assertEquals(Stage.EMAIL, cloud.email());
        cloud.logout();
        assertFalse(cloud.loggedIn());
    }

    @Test public void theMailedCodeLogsIn() throws Exception {
        // An unknown address is refused by the server, so sendCode stores nothing for it.
        assertEquals("인증번호를 보내지 못했어요 (Signups not allowed for otp)",
                failure(() -> cloud.sendCode("nobody@example.com")));
        cloud.sendCode(Stage.EMAIL);
        // A wrong code leaves the user logged out. A new code is then requested, and the one the
        // stub host mailed is used.
        assertEquals("인증번호를 확인하지 못했어요 (Token has expired or is invalid)",
                failure(() -> cloud.verifyCode("000000x")));
        cloud.sendCode(Stage.EMAIL);
        cloud.verifyCode(host.mailedCode(Stage.EMAIL));
        assertEquals(Stage.EMAIL, cloud.email());
    }

    @Test public void theRefusedLicenceIsCachedAndKeptWhenACheckFails() throws Exception {
        // Before any login there is no cached state, so ok is false and the message is null.
        assertFalse(License.cached(app).ok);
        assertNull(License.cached(app).message);
        cloud.passwordLogin(Stage.EMAIL, Stage.PASSWORD);
        License.State s = License.refresh(app);
        assertFalse(s.ok);
        assertEquals("이용 권한이 없어요. 이용 신청을 하면 7일 무료예요.", s.message);
        // A check the server can't answer (a stale session) keeps the last answer.
        app.getSharedPreferences("zennonex_cloud", Context.MODE_PRIVATE).edit().putString("token", "stale").commit();
        assertEquals(s.message, License.refresh(app).message);

        // Without an ok licence the PC link refuses both ways.
        cloud.startRelay();
        // relay is private, so reflection is used to show that startRelay left it null instead of
        // starting a thread.
        java.lang.reflect.Field relay = ZennonexCloud.class.getDeclaredField("relay");
        relay.setAccessible(true);
        assertNull(relay.get(cloud));
        assertEquals(ZennonexCloud.NEED, failure(() -> cloud.askPc("엑셀 열어 줘")));
    }

    @Test public void upgradeToFullChecksTheHashAndHandsTheBuildToTheInstaller() throws Exception {
        // With wrong hashes nothing is staged and no installer session is opened. With correct
        // ones, 0.5.0 is pending and exactly one session exists.
        host.wrongHashes = true;
        assertEquals("받은 파일의 확인값이 맞지 않아요. 다시 시도해 주세요",
                failure(() -> Updater.upgradeToFull(app, s -> { })));
        assertEquals("", Updater.pending(app));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        host.wrongHashes = false;
        List<String> lines = new ArrayList<>();
        Updater.upgradeToFull(app, lines::add);
        assertTrue(lines.contains("전체 기능 받는 중… 100%"));
        assertEquals("0.5.0", Updater.pending(app));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void checkAppStagesOnlyAVerifiedBuild() throws Exception {
        // checkApp stages 0.5.0 only once the stub's hashes match.
        host.wrongHashes = true;
        Updater.checkApp(app);
        assertEquals("", Updater.pending(app));
        host.wrongHashes = false;
        Updater.checkApp(app);
        assertEquals("0.5.0", Updater.pending(app));
    }
}
