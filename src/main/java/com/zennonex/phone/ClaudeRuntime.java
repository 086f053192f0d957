package com.zennonex.phone;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 로컬 Claude Code 런타임: 업데이트 저장소에서 받아 설치하고, 로그인하고, 말풍선 요청을 실행한다. */
final class ClaudeRuntime implements Agent {

    /** 두 제공자가 진행 상황과 결과를 알리는 곳. */
    interface Listener {
        void status(String s);
        void done(String text, boolean error);
    }

    /** 설치 진행 문구. */
    interface Progress { void update(String s); }

    private static ClaudeRuntime shared;

    static synchronized ClaudeRuntime get(Context ctx) {
        if (shared == null) shared = new ClaudeRuntime(ctx);
        return shared;
    }

    private final Context ctx;
    private final File root;
    private final File home;
    private final File bin;

    private String sessionId;

    private volatile Process running;
    /** run 이 일을 맡은 뒤 일꾼 스레드가 프로세스를 띄우기 전에도 다음 run 을 막는다. */
    private volatile boolean taken;
    private volatile Process loginProc;
    private volatile Thread loginDrain;
    private final StringBuilder loginLog = new StringBuilder();

    private ClaudeRuntime(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        root = new File(this.ctx.getFilesDir(), "claude");
        home = new File(root, "home");
        bin = new File(root, "claude");
    }

    @Override public String name() { return "Claude"; }

    @Override public boolean installed() {
        return bin.isFile() && bin.canExecute();
    }

    @Override public boolean busy() { return running != null; }

    @Override public void cancel() {
        Process p = running;
        if (p != null) p.destroy();
    }

    @Override public void resetConversation() {
        sessionId = null;
    }

    String version() {
        try {
            return new String(Files.readAllBytes(new File(root, "version.txt").toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- 설치 ----

    /** 저장소의 claude-latest.json 이 가리키는 파일을 받아 sha256 을 확인하고 설치. 버전이 같으면 건너뜀. */
    void install(Progress progress) throws Exception {
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        progress.update("최신 버전 확인 중…");
        JSONObject man = new JSONObject(new String(
                CodexRuntime.get(Updater.BASE + "claude-latest.json"), StandardCharsets.UTF_8));
        String version = man.getString("version");
        if (installed() && version.equals(version())) {
            progress.update("이미 최신 버전이에요 (" + version + ")");
            return;
        }
        File tmp = new File(root, "claude.download");
        Updater.download(man, tmp, "Claude Code 받는 중… ", progress);
        if (!tmp.renameTo(bin)) {
            //noinspection ResultOfMethodCallIgnored
            bin.delete();
            if (!tmp.renameTo(bin)) throw new Exception("파일을 옮기지 못했어요");
        }
        //noinspection ResultOfMethodCallIgnored
        bin.setExecutable(true, false);
        Files.write(new File(root, "version.txt").toPath(), version.getBytes(StandardCharsets.UTF_8));
        progress.update("설치 완료 (" + version + ")");
    }

    // ---- 환경 ----

    private ProcessBuilder command(List<String> args) {
        //noinspection ResultOfMethodCallIgnored
        home.mkdirs();
        List<String> cmd = new ArrayList<>();
        cmd.add(bin.getAbsolutePath());
        cmd.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(home);
        Map<String, String> env = pb.environment();
        env.put("HOME", home.getAbsolutePath());
        env.put("TMPDIR", ctx.getCacheDir().getAbsolutePath());
        env.put("SHELL", "/system/bin/sh");
        env.put("PATH", "/system/bin:/system/xbin");
        env.put("TERM", "dumb");
        env.put("ZENNONEX_PHONE_TOKEN", Token.get(ctx));
        return pb;
    }

    private String runOnce(String... args) throws Exception {
        Process p = command(Arrays.asList(args)).redirectErrorStream(true).start();
        CodexRuntime.destroyAfter(p, 30);
        p.getOutputStream().close();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = Updater.readAll(in);
        }
        p.waitFor(30, TimeUnit.SECONDS);
        p.destroy();
        return new String(out, StandardCharsets.UTF_8);
    }

    // ---- 로그인 ----

    /** claude auth status 의 JSON. 설치 안 됐거나 실패하면 로그아웃으로 본다. */
    JSONObject authStatus() {
        JSONObject st = new JSONObject();
        try {
            st.put("loggedIn", false);
            if (!installed()) return st;
            String out = runOnce("auth", "status");
            JSONObject got = new JSONObject(out.substring(out.indexOf('{'), out.lastIndexOf('}') + 1));
            st.put("loggedIn", got.optBoolean("loggedIn")).put("email", got.optString("email", ""));
        } catch (Exception ignored) { }
        return st;
    }

    /** claude auth login 을 띄우고 로그인 주소를 돌려준다. 프로세스는 코드를 기다리며 살아 있다. */
    String startLogin() throws Exception {
        if (loginProc != null) loginProc.destroy();
        Process p = command(Arrays.asList("auth", "login")).redirectErrorStream(true).start();
        loginProc = p;
        Thread watchdog = CodexRuntime.destroyAfter(p, 30);
        synchronized (loginLog) { loginLog.setLength(0); }
        BufferedReader in = new BufferedReader(new InputStreamReader(
                p.getInputStream(), StandardCharsets.UTF_8));
        Pattern url = Pattern.compile("https://\\S+");
        long deadline = System.currentTimeMillis() + 30_000;
        StringBuilder log = new StringBuilder();
        String line;
        while (System.currentTimeMillis() < deadline && (line = in.readLine()) != null) {
            log.append(line).append('\n');
            Matcher m = url.matcher(line);
            if (m.find()) {
                watchdog.interrupt();
                // 뒤의 출력은 finishLogin 의 오류 문구로 쓰려고 모아 둔다.
                Thread drain = new Thread(() -> {
                    try {
                        String l;
                        while ((l = in.readLine()) != null) {
                            synchronized (loginLog) { loginLog.append(l).append('\n'); }
                        }
                    } catch (Exception ignored) { }
                });
                drain.setDaemon(true);
                drain.start();
                loginDrain = drain;
                return m.group();
            }
        }
        p.destroy();
        throw new Exception("로그인 주소를 받지 못했어요\n" + log);
    }

    /** 붙여 넣은 코드를 기다리던 로그인 프로세스에 넘긴다. 실패하면 CLI 의 말을 그대로 던진다. */
    void finishLogin(String code) throws Exception {
        Process p = loginProc;
        if (p == null) throw new Exception("먼저 로그인을 눌러 주세요");
        try (OutputStream out = p.getOutputStream()) {
            out.write((code + "\n").getBytes(StandardCharsets.UTF_8));
        }
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        loginProc = null;
        if (!ended) p.destroy();
        if (!ended || p.exitValue() != 0) {
            loginDrain.join(2000);
            String log;
            synchronized (loginLog) { log = loginLog.toString().trim(); }
            // CLI 의 마지막 줄이 실패 이유다(앞줄은 코드 입력 안내).
            throw new Exception(log.isEmpty() ? "로그인하지 못했어요" : log.substring(log.lastIndexOf('\n') + 1).trim());
        }
    }

    void logout() {
        try { runOnce("auth", "logout"); } catch (Exception ignored) { }
    }

    // ---- 실행 ----

    /** 도구 이름(phone_tap, mcp__phone__phone_tap)을 말풍선에 보일 상태 문구로. */
    static String doing(String tool) {
        String t = tool == null ? "" : tool.replaceFirst("^mcp__[^_]+__", "");
        if (t.startsWith("phone_")) return "폰 화면을 다루는 중…";
        if (t.startsWith("browser_")) return "브라우저에서 보는 중…";
        if (t.startsWith("memory_")) return "기억을 살피는 중…";
        if (t.startsWith("pc_")) return "PC 잇츠톰에 맡기는 중…";
        return "도구를 쓰는 중…";
    }

    @Override public synchronized void run(String prompt, String model, String resumeId,
            Listener listener) {
        if (running != null || taken) {
            listener.done("이미 다른 일을 하고 있어요. 끝나거나 멈춘 뒤에 다시 맡겨 주세요.", true);
            return;
        }
        taken = true;
        Thread worker = new Thread(() -> runBlocking(prompt, model, resumeId, listener), "claude-run");
        worker.setDaemon(true);
        worker.start();
    }

    private void runBlocking(String prompt, String model, String resumeId, Listener listener) {
        String answer = "";
        String failure = null;
        try {
            JSONObject mcp = new JSONObject().put("mcpServers", new JSONObject().put("phone",
                    new JSONObject().put("type", "http").put("url", "http://127.0.0.1:47811/mcp")
                            .put("headers", new JSONObject().put("Authorization", "Bearer " + Token.get(ctx)))));
            List<String> argv = new ArrayList<>(Arrays.asList(
                    "-p", "--output-format", "stream-json", "--verbose",
                    "--dangerously-skip-permissions", "--mcp-config", mcp.toString()));
            if (model != null && !model.isEmpty()) {
                argv.add("--model");
                argv.add(model);
            }
            String resume = resumeId != null ? resumeId : sessionId;
            if (resume != null) {
                argv.add("--resume");
                argv.add(resume);
            }
            Process p = command(argv).redirectErrorStream(true).start();
            running = p;
            try (OutputStream out = p.getOutputStream()) {
                out.write((CodexRuntime.INSTRUCTIONS + prompt).getBytes(StandardCharsets.UTF_8));
            }

            listener.status("생각하는 중…");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("{")) continue;
                JSONObject ev;
                try {
                    ev = new JSONObject(line);
                } catch (Exception e) {
                    continue;
                }
                String type = ev.optString("type");
                if (!ev.optString("session_id").isEmpty()) sessionId = ev.optString("session_id");
                if (type.equals("assistant")) {
                    JSONObject msg = ev.optJSONObject("message");
                    JSONArray content = msg == null ? null : msg.optJSONArray("content");
                    for (int i = 0; content != null && i < content.length(); i++) {
                        JSONObject c = content.getJSONObject(i);
                        if (c.optString("type").equals("tool_use")) listener.status(doing(c.optString("name")));
                    }
                } else if (type.equals("result")) {
                    if (ev.optBoolean("is_error") || !ev.optString("subtype").equals("success")) {
                        failure = ev.optString("result", "Claude 오류");
                    } else {
                        answer = ev.optString("result");
                    }
                }
            }
            p.waitFor();
        } catch (Exception e) {
            failure = "Claude Code 를 실행하지 못했어요: " + e.getMessage();
        } finally {
            running = null;
            taken = false;
        }
        if (failure != null && (failure.contains("401") || failure.toLowerCase().contains("login")
                || failure.contains("API key"))) {
            failure = "Claude 로그인이 필요해요. 잇츠톰 폰 앱을 열어 'Claude 계정'에서 로그인해 주세요.";
        }
        if (answer.isEmpty() && failure != null) {
            listener.done(failure, true);
        } else {
            listener.done(answer.isEmpty() ? "끝냈어요." : answer, false);
        }
    }
}
