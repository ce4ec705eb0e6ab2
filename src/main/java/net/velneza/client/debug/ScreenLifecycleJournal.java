/*
 * Records one line per screen change, plus a one-time runtime description, in a log file while
 * debug logging is enabled. Callers only build strings and put them in a bounded deque. A single
 * low-priority daemon thread drains the deque in batches of up to 64 lines and appends them to the
 * file, trimming it once it passes the size cap. The DRAINING flag stops callers from submitting
 * another drain while one is pending. journalPath is recomputed on every logged transition.
 */
package net.velneza.client.debug;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1703;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;

public final class ScreenLifecycleJournal {
    /**
     * Once the file exceeds this size (1 MiB), writeBatch cuts it down to about the last
     * KEEP_BYTES before appending.
     */
    private static final long MAX_BYTES = 1_048_576L;
    private static final long KEEP_BYTES = 512L * 1024L;
    /**
     * Capacity of PENDING. When it is full, enqueue discards the oldest line, so a burst loses
     * history instead of blocking the caller.
     */
    private static final int MAX_PENDING = 256;
    private static final int MAX_BATCH = 64;
    private static final LinkedBlockingDeque<String> PENDING =
        new LinkedBlockingDeque<String>(MAX_PENDING);
    /**
     * Flipped by the first logged transition so the runtime lines are queued once per process.
     */
    private static final AtomicBoolean RUNTIME_WRITTEN = new AtomicBoolean();
    private static final AtomicBoolean DRAINING = new AtomicBoolean();
    /**
     * Relative fallback used until a transition finds a client instance.
     */
    private static volatile Path journalPath = Path.of("logs")
        .resolve("velneza-screen-context.log");
    private static final ExecutorService WRITER =
        Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "VelneZa-ScreenJournal");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
    private ScreenLifecycleJournal() {}

    public static void transition(class_437 next) {
        if (!VelneZaDiagnostics.isDebugLoggingEnabled()) return;
        try {
            class_310 mc = class_310.method_1551();
            class_437 previous = mc == null ? null : mc.field_1755;
            if (mc != null) {
                // Recomputed on every call from the client's field_1697, so later writes go to
                // that directory's logs folder.
                journalPath = mc.field_1697.toPath()
                    .resolve("logs")
                    .resolve("velneza-screen-context.log");
            }
            String line = Instant.now()
                + " screen previous=" + name(previous)
                + " next=" + name(next)
                + " handler=" + handler(next)
                + System.lineSeparator();
            enqueue(line);
            // compareAndSet lets only one caller add the runtime lines, even when transitions
            // race.
            if (RUNTIME_WRITTEN.compareAndSet(false, true)) {
                String version = System.getProperty("java.version", "");
                String vendor = System.getProperty("java.vendor", "");
                String cpu = System.getenv()
                    .getOrDefault("PROCESSOR_IDENTIFIER", "");
                enqueue(Instant.now()
                    + " runtime java=" + safe(vendor) + " " + safe(version)
                    + " os=" + safe(System.getProperty("os.name", ""))
                    + " arch=" + safe(System.getProperty("os.arch", ""))
                    + " cpu=" + safe(cpu) + System.lineSeparator());
                // The extra warning line is added only when the vendor text matches and
                // atMostJava2107 accepts the version string.
                if (vendor.toLowerCase().contains("microsoft")
                        && atMostJava2107(version)) {
                    enqueue(Instant.now()
                        + " warning=Microsoft_OpenJDK_21.0.7_or_older_update_recommended"
                        + System.lineSeparator());
                }
            }
        } catch (Throwable ignored) {
            // The journal is diagnostic only and must never affect rendering.
        }
    }

    /**
     * Splits on '.', '+' or '-'. For example, "21.0.7+6" gives 21, 0, 7 and returns true, "21.0.8"
     * returns false, and "17" returns true because missing parts count as 0. A part that is not a
     * plain integer, including empty input, makes parseInt throw, so the result is false.
     */
    static boolean atMostJava2107(String version) {
        try {
            String[] parts = String.valueOf(version).split("[.+-]");
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            return major < 21 || (major == 21 && (minor < 0 || (minor == 0 && patch <= 7)));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String handler(class_437 screen) {
        if (screen instanceof class_465<?> handled) {
            class_1703 value = handled.method_17577();
            // The slot count is capped at 99 999 to keep the line bounded.
            return safe(value.getClass().getName())
                + " sync=" + value.field_7763
                + " slots=" + Math.min(value.field_7761.size(), 99_999);
        }
        return "none";
    }

    private static String name(class_437 screen) {
        return screen == null ? "none" : safe(screen.getClass().getName());
    }

    private static String safe(String value) {
        // Line breaks and spaces become '_', so each value stays one token on one line. The
        // replacements keep the length unchanged, so the final cut at 220 characters uses the
        // original length correctly.
        return String.valueOf(value).replace('\n', '_').replace('\r', '_')
            .replace(' ', '_')
            .substring(0, Math.min(220, String.valueOf(value).length()));
    }

    private static Path path() {
        return journalPath;
    }

    private static void enqueue(String line) {
        if (line == null || line.isBlank()) return;
        while (!PENDING.offerLast(line)) PENDING.pollFirst();
        scheduleDrain();
    }

    private static void scheduleDrain() {
        // Only the caller that flips DRAINING from false submits a task; other callers rely on
        // that task to pick up their lines.
        if (DRAINING.compareAndSet(false, true)) WRITER.execute(ScreenLifecycleJournal::drain);
    }

    private static void drain() {
        try {
            while (true) {
                List<String> batch = new ArrayList<>(MAX_BATCH);
                // drainTo moves at most 64 lines, which are joined and written in one append; an
                // empty batch ends the loop.
                PENDING.drainTo(batch, MAX_BATCH);
                if (batch.isEmpty()) break;
                writeBatch(String.join("", batch));
            }
        } catch (Throwable ignored) {
            // The failed batch is dropped; diagnostics are best effort.
        } finally {
            // DRAINING is cleared before the emptiness check. A line queued while the loop was
            // exiting is then picked up, either by this reschedule or by its own enqueue call.
            DRAINING.set(false);
            if (!PENDING.isEmpty()) scheduleDrain();
        }
    }

    private static void writeBatch(String lines) throws Exception {
        var path = path();
        Files.createDirectories(path.getParent());
        if (Files.isRegularFile(path)
                && Files.size(path) > MAX_BYTES) {
            byte[] bytes = Files.readAllBytes(path);
            // Starts KEEP_BYTES from the end and skips forward to the next '\n', so the kept tail
            // begins on a whole line, a little under 512 KiB. If no newline follows, start reaches
            // the end and the file is emptied.
            int start = Math.max(0, bytes.length - (int) KEEP_BYTES);
            while (start < bytes.length && bytes[start] != '\n') start++;
            Files.write(path,
                Arrays.copyOfRange(bytes, Math.min(start + 1, bytes.length),
                    bytes.length),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        }
        // The new batch is appended after any trim, so the current write is never cut.
        Files.writeString(path, lines,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
    }

    static int pendingEntries() {
        return PENDING.size();
    }
}
