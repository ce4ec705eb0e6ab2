package net.velneza.redeem;

/** Bounded reward-pack draft text. */
public final class RewardPackDraft {
    public static final int MAX_LENGTH = 1024;
    private String text = "";
    public String text() { return text; }
    public void set(String value) { text = value == null ? "" : value; }
    /** Append a fragment, separated by "; ", rejecting results longer than MAX_LENGTH. */
    public void append(String value) {
        String current = text.trim();
        // The limit counts the "; " separator: a 1020-character draft plus a 2-character fragment
        // makes exactly 1024 and is accepted. When a fragment is rejected, text is left unchanged.
        String next = current.isEmpty() ? value : current + "; " + value;
        if (next.length() > MAX_LENGTH) throw new IllegalArgumentException("reward_pack_too_long");
        text = next;
    }
}
