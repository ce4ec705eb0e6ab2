/*
 * Keeps a short-lived in-memory copy of the cosmetic and backpack item catalogs and maps typed ids
 * or names onto catalog ids. get returns a snapshot younger than ten seconds, or else joins the
 * pending fetch or starts a new one through DressingApiClient and stores the result. current,
 * resolve and aliasCounts read whatever snapshot is held, so resolve only knows entries once a get
 * has completed. invalidate marks a snapshot stale but leaves its items readable.
 */
package net.velneza.dressing.api;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.velneza.dressing.api.DressingApiClient.DressingItemSummary;

public final class AdminCatalogCache {
  public enum Kind { COSMETIC, BACKPACK_ITEM }
  private static final long TTL_MS = 10_000L;
  /**
   * Volatile so current and resolve can read a snapshot without the class lock; loadedAt 0 means
   * never loaded or invalidated.
   */
  private static volatile Snapshot cosmetics = Snapshot.empty();
  private static volatile Snapshot backpackItems = Snapshot.empty();
  /**
   * Pending fetch per kind, read and replaced only inside synchronized get, so concurrent callers
   * share one request.
   */
  private static CompletableFuture<List<DressingItemSummary>> cosmeticsInFlight;
  private static CompletableFuture<List<DressingItemSummary>> itemsInFlight;
  private AdminCatalogCache() {}
  public static CompletableFuture<List<DressingItemSummary>> get(Kind kind) { return get(kind, false); }
  public static synchronized CompletableFuture<List<DressingItemSummary>> get(Kind kind, boolean force) {
    Snapshot current = kind == Kind.COSMETIC ? cosmetics : backpackItems;
    long now = System.currentTimeMillis();
    // Inside the ten second window the cached list is returned without a request; a loadedAt of 0
    // always forces a fetch.
    if (!force && current.loadedAt > 0 && now - current.loadedAt < TTL_MS) return CompletableFuture.completedFuture(current.items);
    CompletableFuture<List<DressingItemSummary>> inFlight = kind == Kind.COSMETIC ? cosmeticsInFlight : itemsInFlight;
    // A forced call still joins an unfinished fetch rather than starting a second one.
    if (inFlight != null && !inFlight.isDone()) return inFlight;
    CompletableFuture<List<DressingItemSummary>> fetch = kind == Kind.COSMETIC ? DressingApiClient.getInstance().fetchAllItems() : DressingApiClient.getInstance().fetchAllBackpackItems();
    CompletableFuture<List<DressingItemSummary>> guarded = fetch.thenApply(fresh -> {
      // An empty fetch never replaces a non-empty cached list; failures fall back to the cached items.
      List<DressingItemSummary> value = fresh != null && (!fresh.isEmpty() || current.items.isEmpty()) ? Collections.unmodifiableList(new ArrayList<>(fresh)) : current.items;
      // A null result keeps the old timestamp, so the next get fetches again; an empty result over
      // a non-empty cache refreshes the timestamp but keeps the old items.
      if (fresh != null) {
        Snapshot updated = new Snapshot(value, System.currentTimeMillis());
        if (kind == Kind.COSMETIC) cosmetics = updated; else backpackItems = updated;
      }
      return value;
    }).exceptionally(ex -> current.items);
    if (kind == Kind.COSMETIC) cosmeticsInFlight = guarded; else itemsInFlight = guarded;
    return guarded;
  }
  public static List<DressingItemSummary> current(Kind kind) { return (kind == Kind.COSMETIC ? cosmetics : backpackItems).items; }
  /**
   * Only the timestamp is cleared, so current keeps returning the old list until a later get
   * replaces it.
   */
  public static synchronized void invalidate(Kind kind) { if (kind == Kind.COSMETIC) cosmetics = new Snapshot(cosmetics.items, 0); else backpackItems = new Snapshot(backpackItems.items, 0); }
  /**
   * NFD splits accents into combining marks, which are dropped before every non-ASCII letter or
   * digit is removed, so "Café Noir!" becomes "cafenoir".
   */
  public static String normalizeAlias(String value) { if (value == null) return ""; String normalized = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replaceAll("[^a-zA-Z0-9]", ""); return normalized.toLowerCase(Locale.ROOT); }
  public static String resolve(Kind kind, String input) {
    if (input == null || input.isBlank()) return input;
    String cleanInput = input;
    if (cleanInput.toLowerCase(Locale.ROOT).startsWith("velneza:")) cleanInput = cleanInput.substring("velneza:".length());
    List<DressingItemSummary> entries = current(kind);
    // An exact id match, ignoring case, returns the id as the catalog spells it.
    for (DressingItemSummary entry : entries) if (entry.id.equalsIgnoreCase(input) || entry.id.equalsIgnoreCase(cleanInput)) return entry.id;
    String wanted = normalizeAlias(cleanInput);
    String match = null;
    for (DressingItemSummary entry : entries) {
      String id = entry.id == null ? "" : entry.id;
      String withoutNamespace = id.replaceFirst("(?i)^velneza:", "");
      // Music ids also match by their short tail or catalog alias, so
      // "velneza:babinski.music.intro" answers to "intro" and "babinski_intro".
      Matcher music = Pattern.compile("(?i)^(babinski|nitendo)\\.music\\.(.+)$").matcher(withoutNamespace);
      String shortId = music.matches() ? music.group(2) : withoutNamespace;
      String catalogAlias = music.matches() ? music.group(1) + "_" + shortId : "";
      // Each entry is tried by name, full id, tail and catalog alias; with both
      // babinski.music.intro and nitendo.music.intro listed, "intro" matches two ids and the check
      // below returns "intro" unchanged.
      if (!normalizeAlias(entry.name).equals(wanted) && !normalizeAlias(id).equals(wanted) && !normalizeAlias(shortId).equals(wanted) && !normalizeAlias(catalogAlias).equals(wanted)) continue;
      // Ambiguous aliases fall back to the input without its namespace
      // instead of guessing between two catalog entries.
      if (match != null && !match.equalsIgnoreCase(entry.id)) return cleanInput;
      match = entry.id;
    }
    // With no match the input comes back without its namespace, so non-blank input never yields
    // null.
    return match == null ? cleanInput : match;
  }
  /**
   * Counts entries per normalized name in first-seen order and skips names that normalize to
   * empty; a count above one marks a name that resolve cannot map to a single id when those
   * entries' ids differ.
   */
  public static Map<String, Integer> aliasCounts(List<DressingItemSummary> entries) { Map<String, Integer> counts = new LinkedHashMap<>(); for (DressingItemSummary entry : entries) { String alias = normalizeAlias(entry.name); if (!alias.isEmpty()) counts.merge(alias, 1, Integer::sum); } return counts; }
  private record Snapshot(List<DressingItemSummary> items, long loadedAt) { private static Snapshot empty() { return new Snapshot(List.of(), 0L); } }
}
