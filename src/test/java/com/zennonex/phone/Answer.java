package com.zennonex.phone;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper: a Listener that records the status lines and waits for the answer. */
final class Answer implements ClaudeRuntime.Listener {
    final List<String> statuses = new CopyOnWriteArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    volatile String text;
    volatile boolean error;

    @Override public void status(String s) { statuses.add(s); }

    @Override public void done(String t, boolean e) {
        text = t;
        error = e;
        done.countDown();
    }

    /** Runs the request and waits for its answer. */
    static Answer of(Agent agent, String prompt, String model) throws InterruptedException {
        Answer a = new Answer();
        agent.run(prompt, model, null, a);
        assertTrue("no answer", a.done.await(30, TimeUnit.SECONDS));
        return a;
    }
}
