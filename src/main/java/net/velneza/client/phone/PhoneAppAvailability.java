/*
 * Holds an open flag and a reason taken from JSON updates that carry a revision. Only strictly
 * newer positive revisions are applied.
 */
package net.velneza.client.phone;

import com.google.gson.JsonObject;

public final class PhoneAppAvailability {
  private volatile boolean open = true;
  private volatile String reason = "";
  private volatile long revision;

  public synchronized boolean apply(JsonObject value) {
    if (value == null || !value.has("open") || !value.get("open").isJsonPrimitive()
        || !value.getAsJsonPrimitive("open").isBoolean()) return false;
    long incoming;
    // A missing or non-numeric revision throws, which rejects the update.
    try { incoming = value.get("revision").getAsLong(); }
    catch (RuntimeException error) { return false; }
    // A repeated revision counts as stale, so replaying the same update changes nothing.
    if (incoming <= revision || incoming <= 0) return false;
    boolean nextOpen = value.get("open").getAsBoolean();
    String nextReason = value.has("reason") && value.get("reason").isJsonPrimitive()
        ? value.get("reason").getAsString() : "";
    // The first accepted update only sets the baseline and returns false. Later ones return true
    // only if open or reason actually changed.
    boolean changed = revision > 0 && (open != nextOpen || !reason.equals(nextReason));
    open = nextOpen;
    reason = nextReason;
    revision = incoming;
    return changed;
  }

  public boolean isOpen() { return open; }
  public String reason() { return reason; }
  public long revision() { return revision; }
}
