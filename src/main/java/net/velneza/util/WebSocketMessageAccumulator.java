/*
 * Collects text fragments into one message under a character cap, with each call synchronized on
 * the instance. The buffer empties after a complete message or an overflow, so the next append
 * starts a new message.
 */
package net.velneza.util;

/** Thread-safe reassembly for JDK WebSocket fragments with a hard character cap. */
public final class WebSocketMessageAccumulator {
    public enum Status { INCOMPLETE, COMPLETE, TOO_LARGE }

    public record Result(Status status, String message) {}

    private final int maxChars;
    private final StringBuilder buffer = new StringBuilder();

    public WebSocketMessageAccumulator(int maxChars) {
        if (maxChars < 1) throw new IllegalArgumentException("maxChars must be positive");
        this.maxChars = maxChars;
    }

    public synchronized Result append(CharSequence fragment, boolean last) {
        int incoming = fragment == null ? 0 : fragment.length();
        // Comparing against the remaining space avoids int overflow. With a cap of 10 and 7
        // buffered, a 4-character fragment is rejected and the partial message is discarded. A
        // null fragment counts as zero characters.
        if (incoming > maxChars - buffer.length()) {
            buffer.setLength(0);
            return new Result(Status.TOO_LARGE, null);
        }
        if (fragment != null) buffer.append(fragment);
        if (!last) return new Result(Status.INCOMPLETE, null);
        String message = buffer.toString();
        buffer.setLength(0);
        return new Result(Status.COMPLETE, message);
    }

    public synchronized void clear() { buffer.setLength(0); }
    int pendingChars() { synchronized (this) { return buffer.length(); } }
}
