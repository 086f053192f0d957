package com.zennonex.phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.VendorHost;

/** Test helper: the stand-in host for this JVM, a fresh process's singletons, and looper waits. */
final class Stage {
    static final String EMAIL = "tom@example.com", PASSWORD = "phone-pass-1";
    private static VendorHost host;

    /** Starts the stand-in once and forgets the app's process-wide singletons, as a new process would. */
    static synchronized VendorHost fresh() throws Exception {
        if (host == null) host = new VendorHost("stubs", EMAIL, PASSWORD).pointApp();
        host.wrongHashes = false;
        for (Class<?> c : new Class<?>[]{ClaudeRuntime.class, CodexRuntime.class, BrowserCore.class,
                TextMemory.class, ZennonexCloud.class}) {
            Field f = c.getDeclaredField("shared");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field t = Token.class.getDeclaredField("cached");
        t.setAccessible(true);
        t.set(null, null);
        return host;
    }

    /** Runs the main looper until the condition holds, or fails after the time. */
    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Visible texts under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The n-th (from 1) visible view showing the text, or null. */
    static TextView view(View root, String text, int n) {
        List<TextView> found = new ArrayList<>();
        find(root, text, found);
        return found.size() >= n ? found.get(n - 1) : null;
    }

    private static void find(View v, String text, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, out);
        }
    }
}
