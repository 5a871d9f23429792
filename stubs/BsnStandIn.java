// Stand-in for the BCG sensor node device (BSN); the real hardware is not available.
// It exists only for running and testing the BCG Demo GUI and is NOT part of the product.
// Run from the repository root with the JDK source launcher:  java stubs/BsnStandIn.java [options]
// (--help lists the options). JDK 17 only, no other libraries.

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BsnStandIn {
    static final int[] DEFAULT_PARS = {150, 400, 1000, 900, 20000, 25}; // varLevel1,varLevel2,strokeVol,tentativeStrokeVol,signalRange,toMicroG
    static final String BCG_VERSION = "2.1.0";
    static final String WARNING = "WARNING: Calibrate empty bed first.";
    static final String MAC = "02:00:00:00:00:01";

    // ---- options ----
    static String bind = "127.0.0.1", user = "admin", password = "bcgnode", dataPath = "stubs/bcg-data.csv";
    static String serialPath, nodeName = "BSN-standin";
    static int dataPort = 8080, caliSteps = 6;
    static boolean binary, discovery;

    // ---- node state, all guarded by S ----
    static final Object S = new Object();
    static String alias = "", sn = "1234567890-01";
    static int configuredMode, activeMode, dir;
    static int[] pars = DEFAULT_PARS.clone();
    static boolean phase1Done;
    static int caliStatus, caliPhase, caliStep;   // WiFi calibration as GET /bcg/cali reports it
    static long caliStart = -1;                   // start of a running WiFi calibration, -1 = none
    static final List<int[]> lines = new ArrayList<>(); // data file lines, 6..10 fields each
    static long tickSeq;                          // one-second tick number
    static int tsCounter, tickTs, lineIdx;        // next timestamp, timestamp of the current tick, current line
    static int serMode, serGen;                   // serial stream mode (0 BCG, 1 raw, 2/3 calibration, 4 two-channel) and change count
    static long serTick;                          // tick number at the last serial mode change
    static boolean rebooting, rebootPending;      // data port closed / reboot requested

    public static void main(String[] args) throws Exception {
        parseArgs(args);
        loadData(dataPath);
        lineIdx = lines.size() - 1;
        Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "ticker"))
                .scheduleAtFixedRate(BsnStandIn::tick, 1000, 1000, TimeUnit.MILLISECONDS);
        if (serialPath != null) {
            daemon(BsnStandIn::serialStreamer, "serial-out").start();
            daemon(BsnStandIn::serialReader, "serial-in").start();
            log("BSN stand-in ready: serial " + serialPath + (binary ? " (binary protocol)" : " (text protocol)"));
        } else {
            ServerSocket ss = openDataServer();
            daemon(() -> dataAcceptLoop(ss), "data-accept").start();
            HttpServer http = HttpServer.create(new InetSocketAddress(bind, 80), 0);
            http.createContext("/", BsnStandIn::handleHttp).setAuthenticator(new BasicAuthenticator("BSN") {
                @Override
                public boolean checkCredentials(String u, String p) { return user.equals(u) && password.equals(p); }
            });
            http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "http")));
            http.start();
            if (discovery) {
                DatagramSocket in = new DatagramSocket(2000); // wildcard address: receives 255.255.255.255 broadcasts
                DatagramSocket out = new DatagramSocket(0, InetAddress.getByName(bind));
                daemon(() -> discoveryLoop(in, out), "discovery").start();
            }
            log("BSN stand-in ready: http " + bind + ":80, data " + bind + ":" + dataPort
                    + (discovery ? ", discovery udp *:2000" : ""));
        }
        while (true) Thread.sleep(Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------- options, data, helpers

    static void usage(String error) {
        if (error != null) System.err.println("error: " + error);
        System.err.println("usage: java stubs/BsnStandIn.java [--bind addr] [--data-port n]\n"
                + "    [--user u] [--password p] [--data file] [--serial path] [--binary] [--discovery]\n"
                + "    [--node-name name] [--cali-steps n]");
        System.exit(error == null ? 0 : 2);
    }

    static void parseArgs(String[] a) {
        for (int i = 0; i < a.length; i++) {
            String o = a[i];
            if (o.equals("--binary")) { binary = true; continue; }
            if (o.equals("--discovery")) { discovery = true; continue; }
            if (o.equals("--help") || o.equals("-h")) usage(null);
            if (!o.matches("--(bind|data-port|user|password|data|serial|node-name|cali-steps)")) usage("unknown option " + o);
            if (i + 1 >= a.length) usage("missing value for " + o);
            String v = a[++i];
            try {
                switch (o) {
                    case "--bind": bind = v; break;
                    case "--data-port": dataPort = Integer.parseInt(v); break;
                    case "--user": user = v; break;
                    case "--password": password = v; break;
                    case "--data": dataPath = v; break;
                    case "--serial": serialPath = v; break;
                    case "--node-name": nodeName = v; break;
                    case "--cali-steps": caliSteps = Integer.parseInt(v); break;
                    default: usage("unknown option " + o);
                }
            } catch (NumberFormatException e) {
                usage("bad number for " + o + ": " + v);
            }
        }
    }

    static void loadData(String path) {
        List<String> raw;
        try {
            raw = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            System.err.println("cannot read data file " + path + ": " + e);
            System.exit(1);
            return;
        }
        for (String s : raw) {
            s = s.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] f = s.split(",");
            try {
                if (f.length < 6 || f.length > 10) throw new NumberFormatException("need 6..10 fields");
                int[] v = new int[f.length];
                for (int i = 0; i < f.length; i++) v[i] = Integer.parseInt(f[i].trim());
                lines.add(v);
            } catch (NumberFormatException e) {
                log("skipping bad data line: " + s);
            }
        }
        if (lines.isEmpty()) { System.err.println("no data lines in " + path); System.exit(1); }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static void log(String s) { System.out.println(s); }

    static void sleep(long ms) {
        try { if (ms > 0) Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    static int[] pad10(int[] l) { return Arrays.copyOf(l, 10); }

    /** Line as sent over the data stream: the fields of the line (timestamp already replaced) and CR LF. */
    static byte[] bcgLine(int[] l) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.length; i++) b.append(i == 0 ? "" : ",").append(l[i]);
        return ascii(b.append("\r\n").toString());
    }

    /** Called once a second: next data line, next timestamp. */
    static void tick() {
        synchronized (S) {
            lineIdx = (lineIdx + 1) % lines.size();
            tickTs = tsCounter++;
            tickSeq++;
            S.notifyAll();
        }
    }

    /** Waits up to maxMs for a tick newer than seen[0]; returns a copy of its line with field 0 = timestamp, or null. */
    static int[] awaitTick(long[] seen, long maxMs) throws InterruptedException {
        synchronized (S) {
            long end = System.currentTimeMillis() + maxMs;
            while (tickSeq == seen[0]) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                S.wait(left);
            }
            seen[0] = tickSeq;
            int[] l = lines.get(lineIdx).clone();
            l[0] = tickTs;
            return l;
        }
    }

    static long currentTick() { synchronized (S) { return tickSeq; } }

    /** Raw sensor waveform, 50 samples a second, from the current data line's heart and respiration rate. */
    static final class Wave {
        double ph, pr;

        int[] next() { // {channel 1 = heart + respiration, channel 2 = respiration only}
            int hr, rr, sig, d;
            synchronized (S) { int[] l = lines.get(lineIdx); hr = l[1]; rr = l[2]; sig = l[5]; d = dir; }
            ph += 2 * Math.PI * hr / 60.0 / 50.0;
            pr += 2 * Math.PI * rr / 60.0 / 50.0;
            double amp = Math.max(0, Math.min(sig, 9000));
            double heart = amp * 0.6 * (0.8 * Math.sin(ph) + 0.2 * Math.sin(2 * ph)), resp = amp * 0.5 * Math.sin(pr);
            double sign = d == 1 ? -1 : 1;
            return new int[] {clamp(0x4000 + sign * (heart + resp)), clamp(0x4000 + sign * resp)};
        }

        static int clamp(double v) { return (int) Math.max(0x1000, Math.min(0x7000, Math.round(v))); }

        byte[] hexBatch(int n) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < n; i++) b.append(String.format("%04x,", next()[0]));
            return ascii(b.toString());
        }
    }

    static String parsCsv() { // holds S
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append(i == 0 ? "" : ",").append(pars[i]);
        return b.toString();
    }

    /** Pars in the serial get_par/set_par order: toMicroG,varLevel1,varLevel2,strokeVol,signalRange. */
    static String parLine() {
        synchronized (S) { return pars[5] + "," + pars[0] + "," + pars[1] + "," + pars[2] + "," + pars[4]; }
    }

    static double mean(int field, boolean okOnly) {
        double sum = 0;
        int n = 0;
        for (int[] l : lines) if (!okOnly || l.length < 7 || l[6] == 1) { sum += l[field]; n++; }
        return n == 0 ? 0 : sum / n;
    }

    /** End of a calibration phase (holds S): record it and derive pars from the data. */
    static void finishPhase(int phase) {
        if (phase == 1) {
            phase1Done = true;
            pars[4] = (int) Math.round(mean(5, false) * 4 / 100) * 100;      // signalRange from mean signal strength
        } else {
            pars[3] = pars[2];                                              // previous strokeVol becomes tentative
            pars[2] = (int) Math.round(mean(3, true) * 10);                 // strokeVol from mean relative stroke volume
        }
        log("calibration phase " + phase + " finished, pars " + parsCsv());
    }

    // ---------------------------------------------------------------- WiFi: data stream

    static volatile ServerSocket dataServer;
    static final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    static ServerSocket openDataServer() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(bind, dataPort));
        return dataServer = ss;
    }

    static void dataAcceptLoop(ServerSocket first) {
        ServerSocket ss = first;
        while (true) {
            try {
                if (ss == null) ss = openDataServer();
                while (true) {
                    Socket s = ss.accept();
                    boolean reject;
                    synchronized (S) { reject = rebooting; }
                    if (reject) { s.close(); continue; }
                    clients.add(s);
                    daemon(() -> serveClient(s), "data-client").start();
                }
            } catch (IOException e) {
                try { if (ss != null) ss.close(); } catch (IOException ignored) { }
                ss = null;
                synchronized (S) {
                    try { while (rebooting) S.wait(); } catch (InterruptedException ie) { return; }
                }
                sleep(100);
            }
        }
    }

    static void serveClient(Socket s) {
        int mode;
        synchronized (S) { mode = activeMode; }
        log("data client " + s.getRemoteSocketAddress() + " connected, mode " + mode);
        daemon(() -> { // the stream is one-way: input is logged and ignored; end of input closes the connection
            try (InputStream in = s.getInputStream()) {
                byte[] b = new byte[256];
                for (int n; (n = in.read(b)) > 0; ) log("data client sent (ignored): " + new String(b, 0, n, StandardCharsets.ISO_8859_1).trim());
                s.close();
            } catch (IOException ignored) { }
        }, "data-client-in").start();
        try (s) {
            s.setTcpNoDelay(true);
            OutputStream out = s.getOutputStream();
            if (mode == 0) {
                long[] seen = {currentTick()};
                while (true) {
                    int[] l = awaitTick(seen, 5000);
                    if (l != null) { out.write(bcgLine(l)); out.flush(); }
                }
            } else {
                Wave w = new Wave();
                long next = System.currentTimeMillis();
                while (true) {
                    out.write(w.hexBatch(10));
                    out.flush();
                    next += 200;
                    sleep(next - System.currentTimeMillis());
                }
            }
        } catch (IOException | InterruptedException e) {
            // client gone or dropped by a reboot
        } finally {
            clients.remove(s);
            log("data client " + s.getRemoteSocketAddress() + " disconnected");
        }
    }

    static void reboot() {
        sleep(200); // the HTTP answer goes out first
        synchronized (S) { rebooting = true; }
        try { dataServer.close(); } catch (Exception ignored) { }
        for (Socket c : clients) try { c.close(); } catch (IOException ignored) { }
        log("rebooting: data connections dropped and refused for 4 s");
        sleep(4000);
        synchronized (S) {
            activeMode = configuredMode;
            tsCounter = 0;
            if (caliStart >= 0) { caliStart = -1; caliStatus = 0; caliPhase = 0; caliStep = 0; }
            rebooting = rebootPending = false;
            S.notifyAll();
        }
        log("reboot done, active mode " + activeMode);
    }

    // ---------------------------------------------------------------- WiFi: HTTP API

    static final Map<String, Supplier<String>> GETS = new HashMap<>();
    static final Map<String, Function<String, Integer>> POSTS = new HashMap<>();

    static {
        GETS.put("/sys", () -> "{\"uuid\":" + q(uuid()) + ",\"name\":" + q(nodeName) + ",\"alias\":" + q(alias)
                + ",\"fw_ver\":\"1.4.2\",\"wlan_ver\":\"2.0.1\",\"fs_ver\":\"1.1.0\"}");
        POSTS.put("/sys", b -> { String a = jstr(b, "alias"); if (a == null) return 1; alias = a; return 0; });
        GETS.put("/sys/mac", () -> "{\"mac\":" + q(MAC) + "}");
        POSTS.put("/sys/cmd", b -> {
            if (!"reboot".equals(jstr(b, "cmd"))) return 1;
            if (!rebootPending) { rebootPending = true; daemon(BsnStandIn::reboot, "reboot").start(); }
            return 0;
        });
        GETS.put("/bcg", () -> "{\"version\":\"" + BCG_VERSION + "\",\"mode\":" + configuredMode + ",\"pars\":\"" + parsCsv()
                + "\",\"dir\":" + dir + "}");
        GETS.put("/bcg/version", () -> "{\"version\":\"" + BCG_VERSION + "\"}");
        GETS.put("/bcg/sn", () -> "{\"sn\":" + q(sn) + "}");
        POSTS.put("/bcg/sn", b -> { String v = jstr(b, "sn"); if (v == null) return 1; sn = v; return 0; });
        GETS.put("/bcg/mode", () -> "{\"mode\":" + configuredMode + "}");
        POSTS.put("/bcg/mode", b -> { Integer m = jint(b, "mode"); if (m == null || m < 0 || m > 1) return 1; configuredMode = m; return 0; });
        GETS.put("/bcg/pars", () -> "{\"pars\":\"" + parsCsv() + "\"}");
        POSTS.put("/bcg/pars", b -> {
            String v = jstr(b, "pars");
            String[] f = v == null ? new String[0] : v.split(",", -1);
            if (f.length != 6) return 1;
            int[] p = new int[6];
            try { for (int i = 0; i < 6; i++) p[i] = Integer.parseInt(f[i].trim()); } catch (NumberFormatException e) { return 1; }
            if (p[5] < Byte.MIN_VALUE || p[5] > Byte.MAX_VALUE) return 1;
            pars = p;
            return 0;
        });
        GETS.put("/bcg/dir", () -> "{\"dir\":" + dir + "}");
        POSTS.put("/bcg/dir", b -> { Integer d = jint(b, "dir"); if (d == null || d < 0 || d > 1) return 1; dir = d; return 0; });
        GETS.put("/bcg/cali", () -> { updateCali(); return "{\"status\":" + caliStatus + ",\"phase\":" + caliPhase + ",\"step\":" + caliStep + "}"; });
        POSTS.put("/bcg/cali", b -> {
            Integer ph = jint(b, "phase");
            if (ph == null || ph < 1 || ph > 2) return 1;
            updateCali();
            if (caliStart >= 0) return 2;
            if (ph == 2 && !phase1Done) return 3;
            caliStart = System.currentTimeMillis();
            caliStatus = -1; caliPhase = ph; caliStep = 0;
            return 0;
        });
        POSTS.put("/bcg/cmd", b -> {
            String c = jstr(b, "cmd");
            if ("restore".equals(c)) { pars = DEFAULT_PARS.clone(); dir = 0; return 0; }
            if ("set_default_pars".equals(c)) { pars = DEFAULT_PARS.clone(); return 0; }
            return 1;
        });
    }

    static String uuid() { // stable, derived from the MAC address
        return "b5c60000-0000-4000-8000-" + MAC.replace(":", "");
    }

    /** Runs a WiFi calibration forward to the current time (holds S). */
    static void updateCali() {
        if (caliStart < 0) return;
        long elapsed = (System.currentTimeMillis() - caliStart) / 1000;
        if (elapsed >= caliSteps) {
            caliStart = -1; caliStatus = 0; caliStep = 255;
            finishPhase(caliPhase);
        } else {
            caliStatus = -1; caliStep = (int) elapsed;
        }
    }

    static void handleHttp(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int code = 200;
        String json;
        synchronized (S) {
            if (method.equals("GET") && GETS.containsKey(path)) {
                json = GETS.get(path).get();
            } else if (method.equals("POST") && POSTS.containsKey(path)) {
                json = "{\"errno\":" + POSTS.get(path).apply(body) + "}";
            } else {
                code = 404; json = "{\"error\":\"not found\"}";
            }
        }
        log("HTTP " + method + " " + path + (body.isBlank() ? "" : " " + body.trim().replaceAll("\\s+", " ")) + " -> " + code + " " + json);
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    // minimal JSON: quote a string, read "key":"value" and "key":int from a small flat object

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String jstr(String body, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\(.)", "$1"); // \" \\ \/ stand for the character after the backslash
    }

    static Integer jint(String body, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)\\s*[,}]").matcher(body);
        if (!m.find()) return null;
        try { return Integer.valueOf(m.group(1)); } catch (NumberFormatException e) { return null; }
    }

    // ---------------------------------------------------------------- WiFi: discovery

    static void discoveryLoop(DatagramSocket in, DatagramSocket out) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                in.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                log("UDP from " + p.getSocketAddress() + ": " + text.trim());
                if (!text.contains("\"type\":\"SCS-DISCOVER\"")) continue;
                byte[] r = ("{\"type\":\"SCS-NOTIFY\",\"hostname\":\"" + nodeName + "\",\"ip\":\"" + bind + "\",\"mac\":\"" + MAC + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                out.send(new DatagramPacket(r, r.length, p.getSocketAddress())); // unicast answer to the sender only
            } catch (IOException e) {
                log("discovery error: " + e.getMessage());
                sleep(500);
            }
        }
    }

    // ---------------------------------------------------------------- serial side

    static final Object W = new Object(); // serial write lock: one line or frame per write call, never interleaved
    static OutputStream serialOut;         // guarded by W; null while the port is not open

    static void serialWrite(byte[] b) {
        synchronized (W) {
            if (serialOut == null) return; // port not open (socat gone): the data is lost
            try { serialOut.write(b); serialOut.flush(); } catch (IOException e) { log("serial write failed: " + e.getMessage()); }
        }
    }

    /** Opens the path (node end of the pty pair) and reads commands; reopens it whenever it goes away. */
    static void serialReader() {
        Path p = Paths.get(serialPath);
        boolean waiting = false;
        while (true) {
            if (!Files.exists(p)) { // never create the path: it must be the pty made by socat
                if (!waiting) log("waiting for serial path " + p);
                waiting = true;
                sleep(500);
                continue;
            }
            waiting = false;
            try (InputStream in = Files.newInputStream(p, StandardOpenOption.READ);
                 OutputStream out = Files.newOutputStream(p, StandardOpenOption.WRITE)) {
                synchronized (W) { serialOut = out; }
                log("serial port open: " + p);
                byte[] buf = new byte[512];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    if (n == 0) { sleep(10); continue; }
                    for (int i = 0; i < n; i++) {
                        if (binary) feedBinary(buf[i] & 0xff);
                        else feedText(buf[i] & 0xff);
                    }
                }
                log("serial port: end of input");
            } catch (IOException e) {
                log("serial port error: " + e.getMessage());
            }
            synchronized (W) { serialOut = null; }
            sleep(500);
        }
    }

    static void setSerMode(int m) {
        synchronized (S) { serMode = m; serGen++; serTick = tickSeq; S.notifyAll(); }
    }

    static boolean stillMode(int m, int gen) {
        synchronized (S) { return serMode == m && serGen == gen; }
    }

    /** Writes only if the stream mode has not changed meanwhile (checked under the write lock: no stale line after a reply). */
    static boolean writeIf(int m, int gen, byte[] b) {
        synchronized (W) {
            if (!stillMode(m, gen)) return false;
            serialWrite(b);
            return true;
        }
    }

    static void resetNode() {
        synchronized (S) { tsCounter = 0; serMode = 0; serGen++; serTick = tickSeq; S.notifyAll(); }
    }

    /** Streams data as long as the node runs, in the current serial mode. */
    static void serialStreamer() {
        Wave wave = new Wave();
        long[] seen = {currentTick()};
        long next = 0;
        int last = -1, lastGen = -1;
        while (true) {
            int mode, gen;
            synchronized (S) { mode = serMode; gen = serGen; }
            if (gen != lastGen) synchronized (S) { seen[0] = serTick; } // new mode or reset: first line = first tick after it
            lastGen = gen;
            try {
                if (mode == 0) {
                    int[] l = awaitTick(seen, 100);
                    if (l != null) writeIf(0, gen, binary ? frame(0, 0, ints(pad10(l))) : bcgLine(l));
                } else if (mode == 2 || mode == 3) {
                    serialCalibration(mode - 1, gen);
                } else {
                    if (mode != last) next = System.currentTimeMillis();
                    if (!binary) writeIf(mode, gen, wave.hexBatch(10));
                    else {
                        ByteBuffer b = ByteBuffer.allocate(10 * (mode == 4 ? 10 : 8)).order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i < 10; i++) {
                            int[] s = wave.next();
                            b.put(mode == 4 ? frame(0, 4, shorts(s[0], s[1])) : frame(0, 1, shorts(s[0])));
                        }
                        writeIf(mode, gen, b.array()); // ten whole frames in one write
                    }
                    next += 200;
                    sleep(next - System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                return;
            }
            last = mode;
        }
    }

    /** Calibration phase 1 or 2 on the serial link: 41 progress lines/frames at 4 per second, then the result. */
    static void serialCalibration(int phase, int gen) {
        int mode = phase + 1, start;
        synchronized (S) { start = lineIdx; }
        log("serial calibration phase " + phase + " started");
        if (!binary && !writeIf(mode, gen, ascii("START: Calibration phase " + phase + "\r\n"))) return;
        long next = System.currentTimeMillis();
        for (int progress = 0; progress <= 40; progress++) {
            int[] l = lines.get((start + progress) % lines.size()).clone();
            l[0] = progress;
            if (!writeIf(mode, gen, binary ? frame(0, 0, ints(pad10(l))) : bcgLine(l))) {
                log("serial calibration phase " + phase + " aborted");
                return;
            }
            next += 250;
            sleep(next - System.currentTimeMillis());
        }
        synchronized (S) {
            if (serMode != mode || serGen != gen) return;
            finishPhase(phase);
            serMode = 0;
            serGen++;
            serTick = tickSeq;
        }
        if (binary) {
            serialWrite(frame(0, 3, new byte[] {0})); // mode name: back in mode 0
        } else {
            // the node needs a moment for each result, so each line comes on its own
            String p = "P: " + parLine() + "\r\n";
            serialWrite(ascii(p));
            sleep(300);
            serialWrite(ascii("END: Calibration phase " + phase + " completed\r\n"));
            sleep(300);
            serialWrite(ascii(p));
        }
    }

    // ---- text protocol

    static final StringBuilder cmd = new StringBuilder();

    static void feedText(int c) {
        if (c == ';') {
            String s = cmd.toString();
            cmd.setLength(0);
            textCommand(s);
        } else if (c > ' ' && c < 0x7f) {
            if (cmd.length() < 256) cmd.append((char) c); // CR, LF, spaces and other bytes between commands are ignored
        }
    }

    static byte[] header() { return ascii("BCG Sensor " + nodeName + " FW " + BCG_VERSION + "\r\n"); }

    static void textCommand(String c) {
        log("serial command: " + c + ";");
        int mode;
        boolean p1;
        synchronized (S) { mode = serMode; p1 = phase1Done; }
        switch (c) {
            case "fw": serialWrite(header()); return;
            case "rst": resetNode(); serialWrite(header()); return;
            case "md0": setSerMode(0); return;
            case "md1": setSerMode(1); return;
            case "rst_ts": synchronized (S) { tsCounter = 0; } return;
            case "get_par": serialWrite(ascii(parLine() + "\r\n")); return;
            case "rst_par": synchronized (S) { pars = DEFAULT_PARS.clone(); } return;
            case "cal1":
            case "cal2":
                if (mode == 2 || mode == 3) { log("calibration already running, ignored"); return; }
                if (c.equals("cal2") && !p1) { serialWrite(ascii("START: Calibration phase 2 " + WARNING + "\r\n")); return; }
                setSerMode(c.equals("cal1") ? 2 : 3);
                return;
            default:
        }
        if (c.startsWith("set_par,")) {
            String[] f = c.substring(8).split(",", -1);
            try {
                if (f.length != 5) throw new NumberFormatException("need 5 values");
                int[] v = new int[5];
                for (int i = 0; i < 5; i++) v[i] = Integer.parseInt(f[i]);
                if (v[0] < Byte.MIN_VALUE || v[0] > Byte.MAX_VALUE) throw new NumberFormatException("toMicroG out of range");
                synchronized (S) { pars = new int[] {v[1], v[2], v[3], pars[3], v[4], v[0]}; }
            } catch (NumberFormatException e) {
                log("bad set_par ignored: " + e.getMessage());
            }
            return;
        }
        log("unknown command ignored: " + c);
    }

    // ---- binary protocol

    static final byte[] fbuf = new byte[262];
    static int fpos, fneed;
    static long flast;

    static byte[] frame(int module, int id, byte[] payload) {
        byte[] f = Arrays.copyOf(new byte[] {(byte) 0xfe, (byte) payload.length, (byte) module, (byte) id, (byte) (id >> 8)}, payload.length + 6);
        System.arraycopy(payload, 0, f, 5, payload.length);
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i]; // checksum: XOR of all bytes before it
        return f;
    }

    static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : v) b.putInt(i);
        return b.array();
    }

    static byte[] shorts(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : v) b.putShort((short) i);
        return b.array();
    }

    static void feedBinary(int c) {
        long now = System.currentTimeMillis();
        if (fpos > 0 && now - flast > 500) { log("binary: incomplete frame dropped"); fpos = 0; }
        flast = now;
        fbuf[fpos++] = (byte) c;
        if (fpos == 2) fneed = c + 6;
        if (fpos < 6 || fpos < fneed) return;
        fpos = 0;
        byte x = 0;
        for (int i = 0; i < fneed - 1; i++) x ^= fbuf[i];
        if (x != fbuf[fneed - 1]) { log("binary: checksum error, frame dropped"); return; }
        int len = fbuf[1] & 0xff, module = fbuf[2] & 0xff, id = (fbuf[3] & 0xff) | (fbuf[4] & 0xff) << 8;
        binaryCommand(module, id, Arrays.copyOfRange(fbuf, 5, 5 + len));
    }

    static void reply(int id, byte... payload) { serialWrite(frame(1, id | 0x8000, payload)); }

    static void binaryCommand(int module, int id, byte[] p) {
        log(String.format("binary command: module %d id 0x%03x payload %s", module, id, Arrays.toString(p)));
        if (module != 1) { log("not a host command, ignored"); return; }
        switch (id) {
            case 0x200:
                reply(id, (byte) 0);
                resetNode();
                serialWrite(frame(0, 2, new byte[] {2, 1, 0}));
                break;
            case 0x201: reply(id, ascii(BCG_VERSION)); break;
            case 0x202: synchronized (S) { tsCounter = 0; } reply(id, (byte) 0); break;
            case 0x203: {
                int m = p.length == 1 ? p[0] : -1;
                boolean p1, calibrating;
                synchronized (S) { p1 = phase1Done; calibrating = serMode == 2 || serMode == 3; }
                if (m == 3 && !p1) { reply(id, (byte) 3); break; }
                if (m < 0 || m > 4) { reply(id, (byte) 1); break; }
                if ((m == 2 || m == 3) && calibrating) { reply(id, (byte) 0); break; } // already running: keep it
                reply(id, (byte) 0);
                setSerMode(m);
                break;
            }
            case 0x204: { int m; synchronized (S) { m = serMode; } reply(id, (byte) m); break; }
            case 0x205: {
                if (p.length != 21) { reply(id, (byte) 1); break; }
                ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
                synchronized (S) { pars = new int[] {b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.get()}; }
                reply(id, (byte) 0);
                break;
            }
            case 0x206: {
                byte[] r;
                synchronized (S) {
                    r = Arrays.copyOf(ints(pars[0], pars[1], pars[2], pars[3], pars[4]), 21);
                    r[20] = (byte) pars[5];
                }
                reply(id, r);
                break;
            }
            case 0x207: synchronized (S) { pars = DEFAULT_PARS.clone(); } reply(id, (byte) 0); break;
            case 0x208:
                if (p.length != 1 || (p[0] != 0 && p[0] != 1)) { reply(id, (byte) 1); break; }
                synchronized (S) { dir = p[0]; }
                reply(id, (byte) 0);
                break;
            case 0x209: { int d; synchronized (S) { d = dir; } reply(id, (byte) d); break; }
            default: log("unknown command id ignored");
        }
    }
}
