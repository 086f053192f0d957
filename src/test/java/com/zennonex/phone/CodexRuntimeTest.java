/*
 * Checks CodexRuntime against the Stage stub. It covers installing and rejecting a bad digest, and
 * listing models. It also covers a run that needs login, keeps the chosen model across a resumed
 * thread and refuses a concurrent request, ending with logout.
 */
package com.zennonex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodexRuntimeTest {

    private CodexRuntime codex;

    @Before public void setUp() throws Exception {
        Stage.fresh();
        codex = CodexRuntime.get(RuntimeEnvironment.getApplication());
    }

    @Test public void installsTheReleaseAndRefusesABadDigest() throws Exception {
        List<String> lines = new ArrayList<>();
        codex.install(lines::add);
        // Only the start of the second progress line, the download, is checked; the last line
        // reports the installed version.
        assertTrue(lines.get(1).startsWith("Codex 받는 중… "));
        assertEquals("설치 완료 (0.50.0)", lines.get(lines.size() - 1));
        assertTrue(codex.installed());
        assertEquals("0.50.0", codex.version());

        Stage.fresh().wrongHashes = true;
        CodexRuntime other = CodexRuntime.get(RuntimeEnvironment.getApplication());
        new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "codex/codex").delete();
        try {
            other.install(s -> { });
            fail();
        } catch (Exception e) {
            assertEquals("받은 파일의 확인값이 맞지 않아요. 다시 시도해 주세요", e.getMessage());
        }
        assertFalse(other.installed());
    }

    @Test public void modelsLeaveHiddenOnesOutInPriorityOrder() throws Exception {
        // Before install only one entry exists. After refreshModels, the default entry with an
        // empty id comes first, followed by the visible models in priority order, each given as id
        // and label.
        assertEquals(1, codex.models().size());
        codex.install(s -> { });
        assertTrue(codex.refreshModels());
        List<String> got = new ArrayList<>();
        for (String[] m : codex.models()) got.add(m[0] + "=" + m[1]);
        assertEquals(Arrays.asList("=기본 모델", "gpt-5=GPT-5", "gpt-5-codex=GPT-5 Codex", "gpt-5-mini=gpt-5-mini"), got);
    }

    @Test public void aRunNeedsLoginUsesTheModelAndResumesItsThread() throws Exception {
        codex.install(s -> { });
        Answer out = Answer.of(codex, "안녕", "");
        assertTrue(out.error);
        assertEquals("ChatGPT 로그인이 필요해요. 잇츠톰 폰 앱을 열어 'ChatGPT 계정'에서 로그인해 주세요.", out.text);

        assertTrue(codex.startLogin().startsWith("https://auth.openai.com/"));
        // Login finishes in the background, so the test polls loggedIn for up to five seconds.
        Stage.until(codex::loggedIn, 5_000);
        codex.resetConversation();
        Answer first = Answer.of(codex, "메일 정리", "gpt-5");
        assertFalse(first.error);
        assertEquals("[gpt-5] 요청을 받았어요: 메일 정리", first.text);
        assertEquals(Arrays.asList("생각하는 중…", "기억을 살피는 중…"), first.statuses);
        // Passing gpt-5 again keeps that model tag in the resumed answer.
        assertEquals("(이어서) [gpt-5] 요청을 받았어요: 또", Answer.of(codex, "또", "gpt-5").text);
        // A request that comes before the first one's process has started is refused, not run beside it.
        Answer running = new Answer();
        codex.run("하나", "", null, running);
        assertEquals("이미 다른 일을 하고 있어요. 끝나거나 멈춘 뒤에 다시 맡겨 주세요.", Answer.of(codex, "둘", "").text);
        Stage.until(() -> running.text != null, 30_000);

        // logout must clear the login that startLogin established.
        codex.logout();
        assertFalse(codex.loggedIn());
    }
}
