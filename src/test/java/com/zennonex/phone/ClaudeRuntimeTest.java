/*
 * Checks ClaudeRuntime against the stub host from Stage.fresh. It covers installing the binary
 * once, refusing a download whose hash does not match, and the paste-a-code login and logout. It
 * also covers how runs report status, resume a conversation, refuse a second concurrent request
 * and start afresh after resetConversation. The last test covers the mapping from tool names to
 * status lines.
 */
package com.zennonex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VendorHost;

@RunWith(RobolectricTestRunner.class)
public class ClaudeRuntimeTest {

    private VendorHost host;
    private ClaudeRuntime claude;

    @Before public void setUp() throws Exception {
        host = Stage.fresh();
        Context app = RuntimeEnvironment.getApplication();
        claude = ClaudeRuntime.get(app);
    }

    @Test public void installsFromTheStorageOnceAndRefusesABadHash() throws Exception {
        List<String> lines = new ArrayList<>();
        claude.install(lines::add);
        assertTrue(lines.contains("Claude Code 받는 중… 100%"));
        assertTrue(claude.installed());
        assertEquals("2.0.0", claude.version());
        lines.clear();
        claude.install(lines::add);
        assertEquals("이미 최신 버전이에요 (2.0.0)", lines.get(lines.size() - 1));

        // A fresh stub with wrong hashes, together with deleting the installed file, forces a new
        // download that must fail the check and leave nothing installed.
        Stage.fresh().wrongHashes = true;
        ClaudeRuntime other = ClaudeRuntime.get(RuntimeEnvironment.getApplication());
        new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "claude/claude").delete();
        try {
            other.install(s -> { });
            fail();
        } catch (Exception e) {
            assertEquals("받은 파일의 확인값이 맞지 않아요. 다시 시도해 주세요", e.getMessage());
        }
        assertFalse(other.installed());
    }

    @Test public void logsInWithThePastedCodeAndOut() throws Exception {
        claude.install(s -> { });
        assertFalse(claude.authStatus().getBoolean("loggedIn"));
        assertTrue(claude.startLogin().startsWith("https://claude.ai/oauth/authorize?"));
        try {
            // A bad code is rejected with the server's reason, and startLogin is called again
            // before the good code is sent.
            claude.finishLogin("x");
            fail();
        } catch (Exception e) {
            assertEquals("OAuth error: Invalid code", e.getMessage());
        }
        claude.startLogin();
        claude.finishLogin("abcd-1234-efgh");
        assertTrue(claude.authStatus().getBoolean("loggedIn"));
        assertEquals("claude-user@example.com", claude.authStatus().getString("email"));
        claude.logout();
        assertFalse(claude.authStatus().getBoolean("loggedIn"));
    }

    @Test public void aRunReportsToolsAnswersAndResumes() throws Exception {
        claude.install(s -> { });
        // Before login, a run ends as an error result through the listener rather than as an
        // exception.
        Answer out = Answer.of(claude, "안녕", "");
        assertTrue(out.error);
        assertEquals("Claude 로그인이 필요해요. 잇츠톰 폰 앱을 열어 'Claude 계정'에서 로그인해 주세요.", out.text);

        claude.startLogin();
        claude.finishLogin("abcd-1234-efgh");
        claude.resetConversation();
        Answer first = Answer.of(claude, "오늘 날씨", "opus");
        assertFalse(first.error);
        assertEquals("[opus] 요청을 받았어요: 오늘 날씨", first.text);
        assertEquals(Arrays.asList("생각하는 중…", "기억을 살피는 중…"), first.statuses);
        // The second run continues the first conversation, marked by the (이어서) prefix; an empty
        // model shows as the default model.
        assertEquals("(이어서) [기본 모델] 요청을 받았어요: 또", Answer.of(claude, "또", "").text);
        Answer running = new Answer();
        claude.run("하나", "", null, running);
        // While 하나 is still running, a second request is answered at once with a refusal; the test
        // then waits for the first to finish.
        assertEquals("이미 다른 일을 하고 있어요. 끝나거나 멈춘 뒤에 다시 맡겨 주세요.", Answer.of(claude, "둘", "").text);
        Stage.until(() -> running.text != null, 30_000);
        claude.resetConversation();
        // After resetConversation there is no prefix, and a null model is reported like an empty
        // one.
        assertEquals("[기본 모델] 요청을 받았어요: 새로", Answer.of(claude, "새로", null).text);
    }

    @Test public void toolNamesBecomeStatusLines() {
        // The mcp__phone__ prefix makes no difference. Names outside the phone, browser, memory
        // and PC groups fall back to the generic line.
        assertEquals("폰 화면을 다루는 중…", ClaudeRuntime.doing("mcp__phone__phone_tap"));
        assertEquals("폰 화면을 다루는 중…", ClaudeRuntime.doing("phone_screen"));
        assertEquals("브라우저에서 보는 중…", ClaudeRuntime.doing("browser_open"));
        assertEquals("기억을 살피는 중…", ClaudeRuntime.doing("memory_save"));
        assertEquals("PC 잇츠톰에 맡기는 중…", ClaudeRuntime.doing("mcp__phone__pc_ask"));
        assertEquals("도구를 쓰는 중…", ClaudeRuntime.doing("Bash"));
    }
}
