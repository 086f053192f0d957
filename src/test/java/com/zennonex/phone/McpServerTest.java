package com.zennonex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class McpServerTest {

    private Context app;
    private McpServer server;

    @Before public void setUp() throws Exception {
        Stage.fresh();
        app = RuntimeEnvironment.getApplication();
        server = new McpServer(app);
        server.start();
    }

    @After public void tearDown() { server.stop(); }

    /** One HTTP POST to /mcp: [status, body]. */
    private static Object[] post(String body, String token) throws Exception {
        // The port is fixed here, so this URL must match the port McpServer listens on.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:47811/mcp").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream on 4xx and 5xx statuses, so error bodies
        // come from getErrorStream, which may be null when there is no body.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        if (in != null) in.transferTo(b);
        return new Object[]{code, b.toString("UTF-8")};
    }

    private JSONObject rpc(String method, JSONObject params) throws Exception {
        JSONObject req = new JSONObject().put("jsonrpc", "2.0").put("id", 7).put("method", method).put("params", params);
        Object[] r = post(req.toString(), Token.get(app));
        // JSON-RPC failures such as an unknown method still arrive with HTTP 200, with the error
        // inside the body.
        assertEquals(200, r[0]);
        return new JSONObject((String) r[1]);
    }

    /** tools/call: the text, with "ERROR: " before it when the result is an error. */
    private String tool(String name, JSONObject args) throws Exception {
        JSONObject res = rpc("tools/call", new JSONObject().put("name", name).put("arguments", args)).getJSONObject("result");
        // Only the first content item is read; on success isError is absent, and optBoolean then
        // gives false.
        String text = res.getJSONArray("content").getJSONObject(0).getString("text");
        return res.optBoolean("isError") ? "ERROR: " + text : text;
    }

    @Test public void theTokenIsRequiredAndTheToolsAreListed() throws Exception {
        String list = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}";
        assertEquals(401, post(list, null)[0]);
        assertEquals(401, post(list, "wrong")[0]);
        JSONArray tools = rpc("tools/list", new JSONObject()).getJSONObject("result").getJSONArray("tools");
        assertEquals(16, tools.length());
        // Index 2 pins the list order: phone_type must be the third tool, with n an integer and
        // required listing n, then text.
        JSONObject type = tools.getJSONObject(2);
        assertEquals("phone_type", type.getString("name"));
        assertEquals("integer", type.getJSONObject("inputSchema").getJSONObject("properties").getJSONObject("n").getString("type"));
        assertEquals("[\"n\",\"text\"]", type.getJSONObject("inputSchema").getJSONArray("required").toString());
        assertEquals("zennonex-phone", rpc("initialize", new JSONObject()).getJSONObject("result")
                .getJSONObject("serverInfo").getString("name"));
    }

    @Test public void unknownMethodsAndNotificationsGetTheirAnswers() throws Exception {
        assertEquals(-32601, rpc("tools/run", new JSONObject()).getJSONObject("error").getInt("code"));
        // A message without an id is a JSON-RPC notification, so the server must answer 202 with
        // an empty body rather than a result.
        Object[] note = post("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}", Token.get(app));
        assertEquals(202, note[0]);
        assertEquals("", note[1]);
        // No accessibility service is connected here, so screen tools return an error result
        // instead of failing the request.
        assertTrue(tool("phone_screen", new JSONObject()).startsWith("ERROR: 접근성 서비스가 꺼져 있어요"));
    }

    @Test public void memoryIsSavedRecalledAndForgotten() throws Exception {
        assertEquals("기억했어요: 가족", tool("memory_save", new JSONObject().put("topic", "가족").put("text", "동생 생일은 3월 5일")));
        // How-tos are kept apart from facts: memory_how must not return the fact saved above, and
        // memory_recall marks facts with the tag checked below.
        tool("memory_save_how", new JSONObject().put("topic", "택시 부르기").put("text", "카카오T 열고 목적지 입력"));
        assertTrue(tool("memory_recall", new JSONObject().put("query", "동생 생일")).contains("[사실 · "));
        assertEquals("저장된 방법이 없어요.", tool("memory_how", new JSONObject().put("query", "동생 생일")));
        assertTrue(tool("memory_how", new JSONObject().put("query", "택시")).contains("택시 부르기 → 카카오T 열고 목적지 입력"));
        assertEquals("1개를 지웠어요", tool("memory_forget", new JSONObject().put("text", "동생 생일")));
        assertEquals("기억에 없어요.", tool("memory_recall", new JSONObject().put("query", "동생 생일")));
    }

    /** Calls the tool on another thread while this one turns the main looper and plays the page. */
    private String onPage(String name, JSONObject args, BrowserCore.Tab tab, String needle, String result) throws Exception {
        // The call blocks until the page answers, and the page's JavaScript runs on the main
        // looper, so the request runs on its own thread while this one idles the looper.
        FutureTask<String> call = new FutureTask<>(() -> tool(name, args));
        new Thread(call).start();
        ShadowWebView page = shadowOf(tab.view);
        // The wait also ends if the call finishes without evaluating anything on the page, for
        // example on an error.
        Stage.until(() -> call.isDone() || String.valueOf(page.getLastEvaluatedJavascript()).contains(needle), 10_000);
        ValueCallback<String> cb = page.getLastEvaluatedJavascriptCallback();
        // WebView hands evaluateJavascript's callback a JSON value, so a string result is passed
        // quoted.
        cb.onReceiveValue(JSONObject.quote(result));
        Stage.until(call::isDone, 10_000);
        return call.get();
    }

    @Test public void browserToolsReadAndClickThePage() throws Exception {
        BrowserCore core = BrowserCore.get(app);
        BrowserCore.Tab user = core.newTab("https://example.com/user", false);
        BrowserCore.Tab ai = core.newTab("https://example.com/news", true);
        core.current = user;
        String page = "{\"title\":\"뉴스\",\"url\":\"https://example.com/news\",\"text\":\"오늘의 뉴스\",\"els\":[{\"i\":0,\"tag\":\"a\",\"label\":\"더 보기\"}]}";
        // Without a tab number the AI's own tab is read, not the one the user is looking at.
        String read = onPage("browser_read", new JSONObject(), ai, "data-itsi", page);
        assertEquals("탭 " + ai.id + " (AI)\n" + page, read);
        assertEquals("눌렀어요", onPage("browser_click", new JSONObject().put("n", 0), ai, "[data-itsi=\"0\"]", "ok"));
        // Number 5 is not among the read elements, so the page script's missing answer must become
        // an error asking for a fresh browser_read.
        String stale = onPage("browser_click", new JSONObject().put("n", 5).put("tab", ai.id), ai, "[data-itsi=\"5\"]", "missing");
        assertEquals("ERROR: 그 번호가 이제 없어요. browser_read 로 다시 읽어 주세요", stale);
        // Closing a tab also needs the main looper, so it runs on another thread while Stage.until
        // idles the looper.
        FutureTask<String> close = new FutureTask<>(() -> tool("browser_close", new JSONObject().put("tab", ai.id)));
        new Thread(close).start();
        Stage.until(close::isDone, 10_000);
        assertEquals("탭 " + ai.id + "을 닫았어요", close.get());
        assertFalse(core.tabs.contains(ai));
    }

    @Test public void pcAskNeedsAnActiveLicence() throws Exception {
        // The login succeeds, but the host always refuses the licence, so pc_ask must answer with
        // the NEED message as an error.
        ZennonexCloud.get(app).passwordLogin(Stage.EMAIL, Stage.PASSWORD);
        assertEquals("ERROR: " + ZennonexCloud.NEED, tool("pc_ask", new JSONObject().put("task", "엑셀 열어 줘")));
    }
}
