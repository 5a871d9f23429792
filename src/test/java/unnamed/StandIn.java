/*
 * Starts and stops the StandIn node process, plus a socat pty pair when --serial is among the
 * options. It also lets tests read and write the node's HTTP API. The constructor writes the data
 * lines to a file, launches the node's Java source with the given options and blocks until the
 * node's output reports ready. close then ends both processes, and tests create one instance per
 * test and close it afterwards.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Runs the device stand-in of stubs/ beside the program under test.
 */
final class StandIn implements AutoCloseable {
    /**
     * Credentials sent with every HTTP API request in get and post.
     */
    static final String USER = "admin";
    static final String PASSWORD = "bcgnode";
    /**
     * The parameter list the node holds by default, in the node's own order; the program's dialogs
     * show its last value first.
     */
    static final String DEFAULT_PARS = "150,400,1000,900,20000,25";

    /** The serial port that the program opens, linked by socat to the stand-in's end. */
    static final String PORT = "/dev/ttyUSB7";

    private final Process process;
    /**
     * Started only for --serial and null otherwise, which close allows for.
     */
    private Process socat;

    /**
     * Starts the stand-in with the given options and waits until it is ready.
     *
     * @param dataLines the BCG lines it plays
     */
    StandIn(List<String> dataLines, String... options) throws Exception {
        if (Arrays.asList(options).contains("--serial")) {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=/tmp/bsn-tty")
                    .inheritIO().start();
            // Both pty links must exist before the node opens its end and the program lists the
            // port.
            Gui.waitFor(() -> new File(PORT).exists() && new File("/tmp/bsn-tty").exists());
        }
        Path data = Paths.get("node-data.csv").toAbsolutePath();
        // Written to the working directory on every start, replacing the lines of the previous
        // run.
        Files.write(data, dataLines, StandardCharsets.US_ASCII);
        // The running JVM's java launcher is given the single source file, which it compiles and
        // runs directly.
        List<String> command = new ArrayList<String>(Arrays.asList(javaCommand(),
                Gui.ROOT.resolve("stubs").resolve("BsnStandIn.java").toString(), "--data", data.toString()));
        command.addAll(Arrays.asList(options));
        if (System.getenv("BCG_NODE_NETNS") != null) {
            // inside discovery.sh the node has a network namespace of its own
            command.addAll(0, Arrays.asList("ip", "netns", "exec", System.getenv("BCG_NODE_NETNS")));
        }
        // stderr is merged so that one reader sees all output, and that reader keeps draining it
        // for the node's whole life.
        process = new ProcessBuilder(command).directory(Gui.ROOT.toFile()).redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println("stand-in: " + line);
                    // The latch opens at the ready line, but reading goes on so later output is
                    // still echoed.
                    if (line.contains("BSN stand-in ready")) {
                        ready.countDown();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so the reader never keeps the test JVM alive.
        output.setDaemon(true);
        output.start();
        // A node that is not ready within 60 seconds is closed, socat included, before the test
        // fails.
        if (!ready.await(60, TimeUnit.SECONDS)) {
            close();
            throw new AssertionError("The stand-in did not start");
        }
    }

    static String javaCommand() {
        // Points at the launcher of the running JVM, so the node and WifiTest's subprocess run on
        // the same Java as the tests.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * Reads a resource of the stand-in's HTTP API on this machine.
     */
    static JsonObject get(String path) {
        return HttpApiClient.getJson("http://127.0.0.1:80" + path, USER, PASSWORD, 2000);
    }

    static JsonObject post(String path, String key, Object value) {
        // An Integer value goes into the JSON body as a number and anything else as its toString
        // text, so a null value throws.
        JsonObject body = value instanceof Integer
                ? Json.createObjectBuilder().add(key, (Integer) value).build()
                : Json.createObjectBuilder().add(key, value.toString()).build();
        return HttpApiClient.postJson("http://127.0.0.1:80" + path, USER, PASSWORD, body, 2000);
    }

    @Override
    public void close() throws Exception {
        // The node is stopped before socat; each gets ten seconds after destroy before it is
        // killed forcibly.
        for (Process running : new Process[] {process, socat}) {
            if (running != null) {
                running.destroy();
                if (!running.waitFor(10, TimeUnit.SECONDS)) {
                    running.destroyForcibly().waitFor();
                }
            }
        }
    }
}
