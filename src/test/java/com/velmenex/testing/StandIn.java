package com.velmenex.testing;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test support: starts the stand-in server of stubs/server once (on the port the manifest names)
 * and waits for main-thread callbacks under Robolectric's paused looper.
 */
public final class StandIn {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final java.util.Map<Integer, Process> PROCESSES = new java.util.HashMap<>();

    private StandIn() {
    }

    public static void start() throws Exception {
        start(PORT);
    }

    /** Starts the stand-in server on the port unless something listens there. */
    public static synchronized void start(int port) throws Exception {
        if (reachable(port)) {
            return;
        }
        Process process = PROCESSES.get(port);
        if (process == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/server/StandInServer.java", String.valueOf(port), "stubs/data")
                    .inheritIO().start();
            PROCESSES.put(port, process);
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        long deadline = System.currentTimeMillis() + 30000;
        while (!reachable(port)) {
            if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                fail("stand-in server did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean reachable(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The stand-in's recorded requests whose path starts with the prefix, one a line. */
    public static String hits(String prefix) throws Exception {
        return hits(PORT, prefix);
    }

    public static String hits(int port, String prefix) throws Exception {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + port + "/hits?prefix=" + prefix).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Idles the main looper until the condition holds, failing after 15 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
