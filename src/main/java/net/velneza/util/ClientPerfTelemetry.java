/*
 * Collects named timings: a caller takes a start stamp from begin and hands it to end, which adds
 * the elapsed nanoseconds to a per-name Metric in a shared concurrent map. snapshot turns each
 * metric into microseconds and sorts them by worst single sample, and reset empties the map.
 */
package net.velneza.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/** Low-overhead, opt-in client timings. Disabled mode is one volatile read. */
public final class ClientPerfTelemetry {
    /**
     * Caps distinct names: once 64 exist, end drops samples for any new name, while names already
     * present keep recording.
     */
    private static final int MAX_METRICS = 64;
    public record Snapshot(String name, long samples, double averageMicros, double maxMicros, long units) {}

    private static final Map<String, Metric> METRICS = new ConcurrentHashMap<>();
    private static volatile boolean enabled;

    private ClientPerfTelemetry() {}

    public static void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        // Turning telemetry off clears the map only when it holds more than MAX_METRICS entries,
        // so collected data otherwise survives a toggle.
        if (!value && METRICS.size() > MAX_METRICS) METRICS.clear();
    }

    public static boolean isEnabled() { return enabled; }

    /**
     * Zero is the not-started marker, so a stamp taken while disabled makes the matching end a
     * no-op even if telemetry was enabled in between.
     */
    public static long begin() { return enabled ? System.nanoTime() : 0L; }

    public static void end(String name, long startedAtNanos) { end(name, startedAtNanos, 0L); }

    public static void end(String name, long startedAtNanos, long units) {
        if (startedAtNanos == 0L || !enabled || name == null || name.isBlank()) return;
        if (!METRICS.containsKey(name) && METRICS.size() >= MAX_METRICS) return;
        long elapsed = Math.max(0L, System.nanoTime() - startedAtNanos);
        METRICS.computeIfAbsent(name, ignored -> new Metric()).record(elapsed, units);
    }

    public static List<Snapshot> snapshot() {
        List<Snapshot> result = new ArrayList<>(METRICS.size());
        METRICS.forEach((name, metric) -> result.add(metric.snapshot(name)));
        result.sort(Comparator.comparingDouble(Snapshot::maxMicros).reversed());
        return List.copyOf(result);
    }

    public static void reset() { METRICS.clear(); }

    private static final class Metric {
        private final LongAdder samples = new LongAdder();
        private final LongAdder nanos = new LongAdder();
        private final LongAdder units = new LongAdder();
        private final AtomicLong maxNanos = new AtomicLong();

        void record(long elapsed, long unitCount) {
            samples.increment();
            nanos.add(elapsed);
            if (unitCount > 0L) units.add(unitCount);
            maxNanos.accumulateAndGet(elapsed, Math::max);
        }

        Snapshot snapshot(String name) {
            long count = samples.sum();
            // The average is total nanoseconds over samples, in microseconds: 4 samples totalling
            // 10,000,000 ns give 10,000,000 / 4,000 = 2,500 µs, and the zero check guards an empty
            // metric.
            return new Snapshot(name, count, count == 0 ? 0.0 : nanos.sum() / (count * 1_000.0),
                    maxNanos.get() / 1_000.0, units.sum());
        }
    }
}
