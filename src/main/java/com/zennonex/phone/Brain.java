package com.zennonex.phone;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * assets 에 든 genesis-brain 실행 파일을 앱 저장소에 풀어 두고,
 * 인자를 넘겨 실행한 뒤 출력(표준출력+표준에러)을 돌려준다.
 */
final class Brain {

    private final Context ctx;
    private final File dir;
    private final File exe;
    private final File tmp;

    private static Brain shared;

    static synchronized Brain get(Context c) {
        if (shared == null) shared = new Brain(c);
        return shared;
    }

    private Brain(Context c) {
        // The application context is kept so the shared instance never holds an Activity.
        ctx = c.getApplicationContext();
        dir = new File(ctx.getFilesDir(), "brain");
        exe = new File(dir, "genesis-brain");
        tmp = new File(dir, "tmp");
    }

    /** assets 바이너리를 실행 파일로 뽑는다(크기가 같고 실행 가능하면 건너뜀). */
    private void ensure() throws Exception {
        dir.mkdirs();
        tmp.mkdirs();
        long n;
        try (AssetFileDescriptor fd = ctx.getAssets().openFd("genesis-brain")) {
            n = fd.getLength();
        }
        // Reuse depends only on length and the executable bit. The file contents are never
        // compared.
        if (exe.isFile() && exe.length() == n && exe.canExecute()) return;

        // The copy goes to a .part file and is then renamed. An interrupted copy therefore never
        // leaves a short exe under the real name.
        File part = new File(dir, "genesis-brain.part");
        try (InputStream in = ctx.getAssets().open("genesis-brain");
             OutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[65536];
            int r;
            while ((r = in.read(b)) > 0) out.write(b, 0, r);
        }
        if (!part.renameTo(exe)) throw new Exception("뇌를 준비하지 못했어요");
        // The second argument false grants execute to everyone, not only the owner.
        exe.setExecutable(true, false);
    }

    /**
     * 인자를 그대로 넘겨 실행하고, 60초 안에 끝나지 않으면 프로세스를 끊고 예외를 던진다.
     */
    synchronized String run(String... argv) throws Exception {
        // run is synchronized, so only one process runs at a time and extraction never overlaps.
        ensure();
        List<String> cmd = new ArrayList<>();
        cmd.add(exe.getAbsolutePath());
        cmd.addAll(Arrays.asList(argv));

        ProcessBuilder pb = new ProcessBuilder(cmd)
                .directory(dir)
                .redirectErrorStream(true);
        // Temporary files and HOME both stay inside the app's brain directory.
        pb.environment().put("TMPDIR", tmp.getAbsolutePath());
        pb.environment().put("HOME", dir.getAbsolutePath());

        Process p = pb.start();
        // Closing stdin gives the child end-of-input at once, so it cannot block waiting for
        // input.
        p.getOutputStream().close();

        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is drained while we wait. Otherwise a full pipe would stall the child until the
        // 60 s timeout.
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[8192];
                int r;
                while ((r = in.read(b)) > 0) {
                    synchronized (buf) { buf.write(b, 0, r); }
                }
            } catch (Exception ignored) {}
        });
        reader.start();

        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroy();
            throw new Exception("뇌가 응답하지 않아요");
        }
        // After the process exits, the reader gets up to 2 s more to drain what is left in the
        // pipe.
        reader.join(2000);
        synchronized (buf) {
            return buf.toString(StandardCharsets.UTF_8.name()).trim();
        }
    }

}
