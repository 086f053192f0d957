package com.zennonex.phone;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 두 CLI 가 부르는 로컬 MCP 서버(127.0.0.1:47811, POST /mcp, JSON-RPC 2.0, 응답은 JSON 본문).
 * 폰·브라우저·기억·PC 도구를 AgentService·BrowserCore·TextMemory·ZennonexCloud 로 잇는다.
 */
final class McpServer {

    static final int PORT = 47811;

    /** [이름, 설명, 인자(이름:형식, 끝에 ?가 붙으면 선택)...] */
    private static final String[][] TOOLS = {
        {"phone_screen", "폰 화면의 요소를 번호와 함께 읽는다"},
        {"phone_tap", "번호의 요소를 누르고 바뀐 화면을 돌려준다", "n:integer"},
        {"phone_type", "번호의 입력칸에 글을 넣고 바뀐 화면을 돌려준다", "n:integer", "text:string"},
        {"phone_open", "설치된 앱을 이름으로 연다", "name:string"},
        {"browser_open", "잇츠톰 브라우저에 AI 탭을 열고 읽는다", "url:string"},
        {"browser_read", "탭(없으면 AI 의 현재 탭)의 글과 요소 번호를 읽는다", "tab:integer?"},
        {"browser_click", "번호의 요소를 누른다", "n:integer", "tab:integer?"},
        {"browser_type", "번호의 입력칸에 글을 넣는다", "n:integer", "text:string", "submit:boolean?", "tab:integer?"},
        {"browser_show", "탭을 사용자 화면에 띄운다", "tab:integer?"},
        {"browser_close", "탭을 닫는다", "tab:integer?"},
        {"memory_recall", "기억(사실)에서 찾는다", "query:string"},
        {"memory_how", "저장된 일하는 방법을 찾는다", "query:string"},
        {"memory_save", "사실을 새긴다", "topic:string", "text:string"},
        {"memory_save_how", "일하는 방법을 새긴다", "topic:string", "text:string"},
        {"memory_forget", "문구가 든 기억을 지운다", "text:string"},
        {"pc_ask", "사용자의 PC 잇츠톰에 일을 맡기고 답을 받는다", "task:string"},
    };

    private final Context ctx;
    private volatile ServerSocket socket;

    McpServer(Context c) {
        ctx = c.getApplicationContext();
    }

    void start() throws Exception {
        ServerSocket s = new ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"));
        socket = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    Thread h = new Thread(() -> serve(c), "mcp-call");
                    h.setDaemon(true);
                    h.start();
                } catch (Exception ignored) { }
            }
        }, "mcp-server");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
        socket = null;
    }

    // ---- HTTP ----

    private void serve(Socket c) {
        try (Socket sock = c) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            String h;
            while (!(h = line(in)).isEmpty()) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int off = 0, n; off < body.length; off += n) {
                if ((n = in.read(body, off, body.length - off)) < 0) break;
            }
            OutputStream out = sock.getOutputStream();
            if (request.length < 2 || !request[1].split("\\?")[0].equals("/mcp")) {
                reply(out, 404, null);
            } else if (!("Bearer " + Token.get(ctx)).equals(headers.get("authorization"))) {
                reply(out, 401, new JSONObject().put("error", "unauthorized").toString());
            } else if (!request[0].equals("POST")) {
                reply(out, 405, null);
            } else {
                JSONObject answer = handle(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                reply(out, answer == null ? 202 : 200, answer == null ? null : answer.toString());
            }
        } catch (Exception ignored) { }
    }

    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0 && ch != '\n') if (ch != '\r') b.write(ch);
        return b.toString("UTF-8");
    }

    private static void reply(OutputStream out, int code, String json) throws Exception {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " " + (code < 300 ? "OK" : "Error") + "\r\n"
                + (json == null ? "" : "Content-Type: application/json\r\n")
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    // ---- JSON-RPC ----

    /** 요청 하나의 응답. 알림(id 없음)은 null. */
    JSONObject handle(JSONObject req) throws Exception {
        String method = req.optString("method");
        if (!req.has("id") || method.startsWith("notifications/")) return null;
        JSONObject res = new JSONObject().put("jsonrpc", "2.0").put("id", req.get("id"));
        JSONObject params = req.optJSONObject("params");
        if (params == null) params = new JSONObject();
        switch (method) {
            case "initialize":
                return res.put("result", new JSONObject()
                        .put("protocolVersion", params.optString("protocolVersion", "2025-03-26"))
                        .put("capabilities", new JSONObject().put("tools", new JSONObject()))
                        .put("serverInfo", new JSONObject().put("name", "zennonex-phone").put("version", "0.4.1")));
            case "ping":
                return res.put("result", new JSONObject());
            case "tools/list":
                return res.put("result", new JSONObject().put("tools", tools()));
            case "tools/call":
                JSONObject result = new JSONObject();
                String text;
                try {
                    JSONObject args = params.optJSONObject("arguments");
                    text = call(params.getString("name"), args == null ? new JSONObject() : args);
                } catch (Exception e) {
                    text = e.getMessage() == null ? e.toString() : e.getMessage();
                    result.put("isError", true);
                }
                return res.put("result", result.put("content",
                        new JSONArray().put(new JSONObject().put("type", "text").put("text", text))));
            default:
                return res.put("error", new JSONObject().put("code", -32601).put("message", "Method not found: " + method));
        }
    }

    private static JSONArray tools() throws Exception {
        JSONArray list = new JSONArray();
        for (String[] t : TOOLS) {
            JSONObject props = new JSONObject();
            JSONArray required = new JSONArray();
            for (int i = 2; i < t.length; i++) {
                String[] p = t[i].replace("?", "").split(":");
                props.put(p[0], new JSONObject().put("type", p[1]));
                if (!t[i].endsWith("?")) required.put(p[0]);
            }
            list.put(new JSONObject().put("name", t[0]).put("description", t[1])
                    .put("inputSchema", new JSONObject().put("type", "object")
                            .put("properties", props).put("required", required)));
        }
        return list;
    }

    // ---- 도구 ----

    private String call(String name, JSONObject a) throws Exception {
        if (name.startsWith("phone_")) {
            AgentService s = AgentService.instance;
            if (s == null) throw new Exception("접근성 서비스가 꺼져 있어요. 잇츠톰 폰 앱에서 '잇츠톰 폰 에이전트'를 켜 달라고 사용자에게 말해 주세요.");
            switch (name) {
                case "phone_screen": return s.screen();
                case "phone_tap": return s.tap(a.getInt("n"));
                case "phone_type": return s.type(a.getInt("n"), a.getString("text"));
                case "phone_open": return s.open(a.getString("name"));
            }
        }
        BrowserCore core = BrowserCore.get(ctx);
        TextMemory mem = TextMemory.get(ctx);
        switch (name) {
            case "browser_open": {
                BrowserCore.Tab t = core.onMain(() -> core.newTab(a.getString("url"), true));
                core.waitLoaded(t, 15_000);
                return read(core, t);
            }
            case "browser_read":
                return read(core, tab(core, a));
            case "browser_click":
                return act(core, tab(core, a), BrowserCore.clickJs(a.getInt("n")), "눌렀어요");
            case "browser_type":
                return act(core, tab(core, a), BrowserCore.typeJs(a.getInt("n"), a.getString("text"),
                        a.optBoolean("submit"), false), "넣었어요");
            case "browser_show": {
                BrowserCore.Tab t = tab(core, a);
                ctx.startActivity(new Intent(ctx, BrowserActivity.class).putExtra("tab", t.id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return "탭 " + t.id + "을 화면에 띄웠어요";
            }
            case "browser_close": {
                BrowserCore.Tab t = tab(core, a);
                core.onMain(() -> { core.close(t); return null; });
                return "탭 " + t.id + "을 닫았어요";
            }
            case "memory_recall":
                return found(mem.search(a.getString("query"), "fact", 8), "기억에 없어요.");
            case "memory_how":
                return found(mem.search(a.getString("query"), "how", 5), "저장된 방법이 없어요.");
            case "memory_save":
                mem.add("fact", a.getString("topic"), a.getString("text"));
                return "기억했어요: " + a.getString("topic");
            case "memory_save_how":
                mem.add("how", a.getString("topic"), a.getString("text"));
                return "방법을 기억했어요: " + a.getString("topic");
            case "memory_forget":
                return mem.remove(a.getString("text")).size() + "개를 지웠어요";
            case "pc_ask":
                return ZennonexCloud.get(ctx).askPc(a.getString("task"));
            default:
                throw new Exception("모르는 도구예요: " + name);
        }
    }

    private static String found(List<TextMemory.Item> items, String none) {
        return items.isEmpty() ? none : TextMemory.format(items);
    }

    /** 인자의 탭 번호, 없으면 AI 가 마지막으로 연 탭, 그것도 없으면 현재 탭. */
    private static BrowserCore.Tab tab(BrowserCore core, JSONObject a) throws Exception {
        BrowserCore.Tab t = core.onMain(() -> {
            if (a.has("tab")) return core.find(a.getInt("tab"));
            for (int i = core.tabs.size() - 1; i >= 0; i--) if (core.tabs.get(i).byAi) return core.tabs.get(i);
            return core.current;
        });
        if (t == null) throw new Exception("열린 탭이 없어요. browser_open 으로 열어 주세요");
        return t;
    }

    private static String read(BrowserCore core, BrowserCore.Tab t) throws Exception {
        return "탭 " + t.id + (t.byAi ? " (AI)" : "") + "\n" + core.js(t, BrowserCore.READ_JS);
    }

    private static String act(BrowserCore core, BrowserCore.Tab t, String script, String ok) throws Exception {
        if ("missing".equals(core.js(t, script))) {
            throw new Exception("그 번호가 이제 없어요. browser_read 로 다시 읽어 주세요");
        }
        return ok;
    }
}
