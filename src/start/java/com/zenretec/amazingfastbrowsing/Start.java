package com.zenretec.amazingfastbrowsing;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric as a launcher does (see README, "Start"), then reads the
 * person's commands on standard input until it ends. args[0], if given, is a URL that another
 * app opens (a VIEW intent).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.view", args[0]);
        Result result = new JUnitCore().run(PhoneSession.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
