/*
 * Turns loosely shaped JSON from a trainer showcase or profile response into immutable records,
 * accepting several key spellings and nesting layouts for each field. parse locates the showcase,
 * profile and grade objects by trying the root and nested positions in turn. It then derives
 * capacities, maximum capacities and per-slot unlock tiers in that order, because each step feeds
 * the next. Missing keys and values of the wrong type are absorbed by the first* helpers, which
 * try alias keys in order and fall back to defaults, while fallbackCapacities supplies per-tier
 * default slot counts. Section names pass through canonicalSection, so lookups on the resulting
 * Showcase accept aliases too.
 */
package net.velneza.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ShowcaseData {
    /**
     * Canonical section keys; their order fixes the iteration order of the per-section maps built
     * here, while the slot list is sorted alphabetically instead.
     */
    public static final List<String> SECTIONS = List.of("trainer_sprite", "battle_music", "cosmetic", "pokemon", "card", "warp", "library");

    private ShowcaseData() {}

    public record PublicTitle(String id, String nameFr, String nameEn, String color, String rarity, String description, String source) {
        /**
         * Picks the name in the requested language and falls back to the other one when it is
         * blank; the result can still be blank when both are.
         */
        public String name(boolean english) { String preferred = english ? nameEn : nameFr; String fallback = english ? nameFr : nameEn; return !preferred.isBlank() ? preferred : fallback; }
    }

    public record Progression(int level, long xpCurrent, long xpRequired, long xpTotal, int streakDays) {}
    public record PublicStats(int badgesCount, int conseilCount, int pokedexCount, double winrate, int battlesTotal, int battlesWon, int currentWinStreak, int bestWinStreak) {}
    public record About(String leagueStatus, String biography, String highlights, String journey, String gender) {}
    public record Expertise(String domain, int level, long xpCurrent, long xpRequired, long xpTotal, double xpPercent, int prestigeCount) {}
    public record PublicCommunity(String id, String name, String tag, String description, String color, int level, long xp, long xpToNext, int membersCount, int rank, String bannerData) {
        /**
         * A community counts as present only with a non-blank id, so the placeholder from empty()
         * reads as absent.
         */
        public boolean present() { return id != null && !id.isBlank(); }
        // Opaque ARGB from the "#RRGGBB" color, falling back to the default purple.
        public int accent() { try { return 0xFF000000 | Integer.parseInt(color.replace("#", ""), 16); } catch (Exception ignored) { return 0xFFA855F7; } }
        /**
         * Placeholder used when the profile has no active_community object; its colour is the same
         * purple that accent() falls back to.
         */
        public static PublicCommunity empty() { return new PublicCommunity("", "", "", "", "#A855F7", 0, 0, 0, 0, 0, ""); }
    }

    public record Profile(
            String uuid, String username, String trainerSprite, int globalLevel, int gradeTier,
            String gradeRoman, String gradeNameFr, String gradeNameEn, PublicTitle title,
            Progression progression, List<Expertise> expertise, PublicStats stats, About about,
            PublicCommunity community) {
        /**
         * Blank profile for when no response is available; the fallback uuid and name are trimmed
         * with null becoming "", and tier 0 pairs with roman "0" and the name Starter, the same
         * defaults parseProfile uses when grade data is absent.
         */
        public static Profile empty(String fallbackUuid, String fallbackUsername) {
            return new Profile(clean(fallbackUuid), clean(fallbackUsername), "", 0, 0, "0", "Starter", "Starter",
                    new PublicTitle("", "", "", "", "", "", ""), new Progression(0, 0, 0, 0, 0),
                    List.of(), new PublicStats(0, 0, 0, 0, 0, 0, 0, 0), new About("", "", "", "", ""),
                    PublicCommunity.empty());
        }
    }

    public record Slot(String section, int index, String referenceId, JsonObject value) {}
    public record Option(String section, String referenceId, String labelFr, String labelEn,
            String descriptionFr, String descriptionEn, JsonObject value) {
        public String label(boolean english) {
            String preferred = english ? labelEn : labelFr;
            String fallback = english ? labelFr : labelEn;
            // Falls back from the requested language to the other and finally to the reference id,
            // so the label is blank only if the id is too.
            return !preferred.isBlank() ? preferred : (!fallback.isBlank() ? fallback : referenceId);
        }
        public String description(boolean english) {
            String preferred = english ? descriptionEn : descriptionFr;
            // Unlike label, a description has no final fallback and may be blank.
            return !preferred.isBlank() ? preferred : (english ? descriptionFr : descriptionEn);
        }
    }

    /**
     * Every accessor below canonicalises its section argument first, so callers may pass aliases
     * such as "team" or "Shiny-Cards".
     */
    public record Showcase(
            Profile profile, int revision, long updatedAtMs, int tier,
            Map<String, Integer> capacities, Map<String, Integer> maximumCapacities,
            Map<String, List<Integer>> unlockTiers, List<Slot> slots,
            Map<String, List<Option>> options, int teamRevision) {
        /**
         * Unknown sections report capacity 0.
         */
        public int capacity(String rawSection) { return capacities.getOrDefault(canonicalSection(rawSection), 0); }
        public List<Slot> slots(String rawSection) {
            String section = canonicalSection(rawSection);
            // Returns one section's slots in the index order established by the sort in
            // parseSlots.
            return slots.stream().filter(slot -> section.equals(slot.section())).toList();
        }
        public Slot slot(String rawSection, int index) {
            String section = canonicalSection(rawSection);
            // Linear scan; with duplicate indexes the first one in the sorted list wins, and null
            // means the slot is empty.
            for (Slot slot : slots) if (section.equals(slot.section()) && slot.index() == index) return slot;
            return null;
        }
        public List<Option> options(String rawSection) { return options.getOrDefault(canonicalSection(rawSection), List.of()); }
        public int maximumCapacity(String rawSection) {
            String section = canonicalSection(rawSection);
            // The maximum is never below the current capacity; when the map lacks the section the
            // grade-7 default is used, e.g. 21 (7 * 3) for pokemon.
            return Math.max(capacity(section), maximumCapacities.getOrDefault(section, fallbackCapacities(7).getOrDefault(section, 0)));
        }
        public int unlockTier(String rawSection, int slotIndex) {
            String section = canonicalSection(rawSection);
            List<Integer> tiers = unlockTiers.getOrDefault(section, List.of());
            // A stored tier is clamped into 0..7.
            if (slotIndex >= 0 && slotIndex < tiers.size()) return Math.max(0, Math.min(7, tiers.get(slotIndex)));
            // Lowest grade whose default capacity covers this slot.
            for (int grade = 0; grade <= 7; grade++) if (fallbackCapacities(grade).getOrDefault(section, 0) > slotIndex) return grade;
            // For example pokemon slot 4 maps to grade 2 (6 slots) and library slot 0 to grade 3,
            // while warp slot 2 falls through to 7 because warp never exceeds two default slots.
            return 7;
        }
    }

    /**
     * Builds a Showcase from either a wrapper with a nested "showcase" object or a flat object
     * that is the showcase itself; a null root yields an empty showcase carrying the fallback
     * profile.
     */
    public static Showcase parse(JsonObject root, String fallbackUuid, String fallbackUsername) {
        JsonObject showcase = object(root, "showcase");
        // An absent or empty showcase object means the root itself is read as the showcase, so the
        // root-level lookups further down may read the same object twice.
        if (showcase.size() == 0) showcase = root == null ? new JsonObject() : root;
        // Profile search order: root.profile, then showcase.profile, then showcase.owner.
        JsonObject profileJson = object(root, "profile");
        if (profileJson.size() == 0) profileJson = object(showcase, "profile");
        if (profileJson.size() == 0) profileJson = object(showcase, "owner");
        Profile profile = parseProfile(profileJson, fallbackUuid, fallbackUsername);
        // Grade is taken from the root, then the profile, then the showcase; the first non-empty
        // object wins.
        JsonObject grade = object(root, "grade"); if (grade.size() == 0) grade = object(profileJson, "grade"); if (grade.size() == 0) grade = object(showcase, "grade");
        // The profile's tier is the default; an explicit 0, like a missing value, triggers the
        // showcase-level retry below.
        int tier = firstInt(grade, profile.gradeTier(), "tier", "grade_tier", "rank_tier");
        if (tier == 0) tier = firstInt(showcase, profile.gradeTier(), "tier", "grade_tier");
        // Capacities start from the tier defaults and are overridden per section; if every
        // resulting value is 0 or less the root's capacities object is tried instead, which at
        // tier 0 with no data still gives all zeros.
        Map<String, Integer> capacities = parseCapacities(object(showcase, "capacities"), tier);
        if (capacities.values().stream().allMatch(value -> value <= 0)) capacities = parseCapacities(object(root, "capacities"), tier);
        JsonObject maximumJson = object(showcase, "maximum_capacities"); if (maximumJson.size() == 0) maximumJson = object(root, "maximum_capacities");
        // Maximums must come after capacities because each is raised to at least the current
        // capacity, and unlock tiers in turn need the maximums to know how many slots to describe.
        Map<String, Integer> maximumCapacities = parseMaximumCapacities(maximumJson, capacities);
        JsonObject unlockJson = object(showcase, "unlock_tiers"); if (unlockJson.size() == 0) unlockJson = object(root, "unlock_tiers");
        Map<String, List<Integer>> unlockTiers = parseUnlockTiers(unlockJson, maximumCapacities);
        // Slots come from showcase.slots whenever that key exists, even if its value is JSON null,
        // and only otherwise from root.slots.
        List<Slot> slots = parseSlots(showcase.has("slots") ? showcase.get("slots") : (root == null ? null : root.get("slots")));
        // Options are read only from the root.
        Map<String, List<Option>> options = parseOptions(root == null ? null : root.get("options"));
        // Revision prefers the showcase and falls back to the root, while team_revision below uses
        // the opposite order.
        int revision = firstInt(showcase, firstInt(root, 0, "revision"), "revision");
        long updatedAt = firstLong(showcase, 0, "updated_at_ms", "updatedAtMs", "updated_at");
        int teamRevision = firstInt(root, firstInt(showcase, 0, "team_revision"), "team_revision");
        // The maps and lists handed to the record are unmodifiable, though the JsonObject payloads
        // inside slots and options are not.
        return new Showcase(profile, revision, updatedAt, tier, Collections.unmodifiableMap(capacities),
                Collections.unmodifiableMap(maximumCapacities), Collections.unmodifiableMap(unlockTiers),
                List.copyOf(slots), immutableOptions(options),
                teamRevision);
    }

    /**
     * Accepts a profile nested under "profile" or "player", or the root itself as the profile.
     */
    public static Profile parseProfileResponse(JsonObject root, String fallbackUuid, String fallbackUsername) {
        if (root == null) return Profile.empty(fallbackUuid, fallbackUsername);
        JsonObject profile = object(root, "profile"); if (profile.size() == 0) profile = object(root, "player"); if (profile.size() == 0) profile = root;
        return parseProfile(profile, fallbackUuid, fallbackUsername);
    }

    /**
     * Reads each field from its nested object first (grade, title, progression) with the flat
     * top-level key as the default, so nested values win when both are present.
     */
    private static Profile parseProfile(JsonObject value, String fallbackUuid, String fallbackUsername) {
        if (value == null) value = new JsonObject();
        JsonObject grade = object(value, "grade");
        // For {"tier": 2, "grade": {"tier": 4}} the tier is 4; with neither key it is 0.
        int tier = firstInt(grade, firstInt(value, 0, "grade_tier", "tier", "rank_tier"), "tier", "grade_tier");
        // Without a roman numeral the tier itself is printed, e.g. tier 3 gives "3", and tier 0 or
        // below gives "0".
        String roman = firstString(grade, firstString(value, tier <= 0 ? "0" : Integer.toString(tier), "grade_roman", "rank_roman"), "roman", "grade_roman");
        String gradeFr = firstString(grade, firstString(value, "Starter", "grade_name_fr"), "name_fr", "label_fr", "name");
        // The English grade name defaults to the French one, which in turn defaults to Starter.
        String gradeEn = firstString(grade, firstString(value, gradeFr, "grade_name_en"), "name_en", "label_en");
        JsonObject titleJson = object(value, "title");
        // The title id may come from title.id or a flat selected_title string; the other title
        // fields are read only from the title object.
        String titleId = firstString(titleJson, firstString(value, "", "selected_title"), "id");
        PublicTitle title = new PublicTitle(titleId, firstString(titleJson, "", "name_fr", "name", "label_fr"), firstString(titleJson, "", "name_en", "label_en"), firstString(titleJson, "", "color"), firstString(titleJson, "", "rarity"), firstString(titleJson, "", "description"), firstString(titleJson, "", "source"));
        JsonObject progressionJson = object(value, "progression");
        // Negative levels and XP values are clamped to 0 here and throughout the stats and
        // expertise below.
        int globalLevel = Math.max(0, firstInt(progressionJson, firstInt(value, 0, "global_level", "level", "globalLevel"), "level", "global_level"));
        Progression progression = new Progression(globalLevel,
            Math.max(0, firstLong(progressionJson, firstLong(value, 0, "global_xp"), "xp_current", "global_xp")),
            Math.max(0, firstLong(progressionJson, firstLong(value, 0, "global_xp_required"), "xp_required", "global_xp_required")),
            Math.max(0, firstLong(progressionJson, firstLong(value, 0, "global_xp_total"), "xp_total", "global_xp_total")),
            Math.max(0, firstInt(progressionJson, 0, "streak_days", "streakDays")));
        JsonObject statsJson = object(value, "stats");
        // Win rate is treated as a percentage and clamped to 0..100.
        PublicStats stats = new PublicStats(Math.max(0, firstInt(statsJson, 0, "badges_count", "badgesCount")),
            Math.max(0, firstInt(statsJson, 0, "conseil_count", "conseilCount")), Math.max(0, firstInt(statsJson, 0, "pokedex_count", "pokedexCount")),
            Math.max(0.0, Math.min(100.0, firstDouble(statsJson, 0.0, "winrate", "win_rate"))), Math.max(0, firstInt(statsJson, 0, "battles_total", "battlesTotal")),
            Math.max(0, firstInt(statsJson, 0, "battles_won", "battlesWon")), Math.max(0, firstInt(statsJson, 0, "current_win_streak", "currentWinStreak")), Math.max(0, firstInt(statsJson, 0, "best_win_streak", "bestWinStreak")));
        JsonObject aboutJson = object(value, "about");
        About about = new About(firstString(aboutJson, "", "league_status", "leagueStatus"), firstString(aboutJson, "", "biography", "bio"), firstString(aboutJson, "", "highlights"), firstString(aboutJson, "", "journey"), firstString(aboutJson, "", "gender"));
        JsonObject communityJson = object(value, "active_community");
        // A missing or empty active_community yields the placeholder; a present one gets a level
        // of at least 1 and the default purple when no colour is given.
        PublicCommunity community = communityJson.size() == 0 ? PublicCommunity.empty() : new PublicCommunity(firstString(communityJson, "", "id", "community_id"), firstString(communityJson, "", "name"), firstString(communityJson, "", "tag"), firstString(communityJson, "", "description"), firstString(communityJson, "#A855F7", "color"), Math.max(1, firstInt(communityJson, 1, "level")), Math.max(0, firstLong(communityJson, 0, "xp")), Math.max(0, firstLong(communityJson, 0, "xp_to_next", "xpToNext")), Math.max(0, firstInt(communityJson, 0, "members_count", "membersCount")), Math.max(0, firstInt(communityJson, 0, "rank")), firstString(communityJson, "", "banner_data", "bannerData"));
        List<Expertise> expertise = new ArrayList<>();
        // At most 50 expertise rows are kept; non-object elements and rows without a domain are
        // skipped and do not count toward the limit, and once it is reached later elements are
        // visited but dropped.
        if (value.has("expertise") && value.get("expertise").isJsonArray()) for (JsonElement element : value.getAsJsonArray("expertise")) if (element.isJsonObject() && expertise.size() < 50) {
            JsonObject row = element.getAsJsonObject(); String domain = firstString(row, "", "domain", "id", "name"); if (domain.isBlank()) continue;
            expertise.add(new Expertise(domain, Math.max(0, firstInt(row, 0, "level")), Math.max(0, firstLong(row, 0, "xp_current", "xpCurrent")), Math.max(0, firstLong(row, 0, "xp_required", "xpRequired")), Math.max(0, firstLong(row, 0, "xp_total", "xpTotal")), Math.max(0.0, Math.min(100.0, firstDouble(row, 0.0, "xp_percent", "xpPercent"))), Math.max(0, firstInt(row, 0, "prestige_count", "prestigeCount"))));
        }
        // Identity falls back to the trimmed caller-supplied uuid and name, and the stored tier is
        // clamped to at least 0.
        return new Profile(firstString(value, clean(fallbackUuid), "uuid", "player_uuid", "owner_uuid"), firstString(value, clean(fallbackUsername), "username", "player_name", "name", "owner_name"), firstString(value, "", "trainer_sprite", "trainerSprite", "sprite"), globalLevel, Math.max(0, tier), roman, gradeFr, gradeEn, title, progression, List.copyOf(expertise), stats, about, community);
    }

    /**
     * Integer.MIN_VALUE marks an absent key, so only sections the JSON names override the tier
     * defaults, and a negative number sets the section to 0; for tier 2 and {"pokemon": 10}
     * pokemon rises from 6 to 10 and the rest keep their defaults.
     */
    private static Map<String, Integer> parseCapacities(JsonObject value, int tier) {
        Map<String, Integer> result = fallbackCapacities(tier); if (value == null) return result;
        for (String section : SECTIONS) {
            int parsed = firstInt(value, Integer.MIN_VALUE, aliases(section));
            if (parsed != Integer.MIN_VALUE) result.put(section, Math.max(0, parsed));
        }
        return result;
    }

    /**
     * Starts from the grade-7 defaults; a supplied value replaces the default, and either way the
     * result is at least the current capacity, e.g. pokemon with capacity 24 and no supplied
     * maximum gives max(24, 21) = 24, and a supplied 5 with capacity 9 gives 9.
     */
    private static Map<String, Integer> parseMaximumCapacities(JsonObject value, Map<String, Integer> capacities) {
        Map<String, Integer> result = new LinkedHashMap<>(fallbackCapacities(7));
        for (String section : SECTIONS) {
            int parsed = firstInt(value, Integer.MIN_VALUE, aliases(section));
            int current = capacities.getOrDefault(section, 0);
            if (parsed != Integer.MIN_VALUE) result.put(section, Math.max(current, Math.max(0, parsed)));
            else result.put(section, Math.max(current, result.getOrDefault(section, 0)));
        }
        return result;
    }

    /**
     * Builds one tier per slot up to each section's maximum, so each list's length equals that
     * maximum.
     */
    private static Map<String, List<Integer>> parseUnlockTiers(JsonObject value, Map<String, Integer> maximums) {
        Map<String, List<Integer>> result = new LinkedHashMap<>();
        for (String section : SECTIONS) {
            int maximum = Math.max(0, maximums.getOrDefault(section, 0));
            List<Integer> tiers = new ArrayList<>(maximum);
            JsonElement raw = value == null ? null : firstElement(value, aliases(section));
            for (int slot = 0; slot < maximum; slot++) {
                int tier = -1;
                // Missing array entries, non-integer entries and a non-array value all leave tier
                // at -1.
                if (raw != null && raw.isJsonArray() && slot < raw.getAsJsonArray().size()) {
                    try { tier = raw.getAsJsonArray().get(slot).getAsInt(); } catch (Exception ignored) {}
                }
                // Out-of-range tiers are replaced by the lowest grade whose default capacity
                // exceeds the slot index; card slot 0, for instance, gets grade 2 because grade 1
                // gives cards no slots.
                if (tier < 0 || tier > 7) {
                    for (int grade = 0; grade <= 7; grade++) if (fallbackCapacities(grade).getOrDefault(section, 0) > slot) { tier = grade; break; }
                }
                // If no grade covers the slot the tier stays negative and becomes 7.
                tiers.add(Math.max(0, Math.min(7, tier < 0 ? 7 : tier)));
            }
            result.put(section, List.copyOf(tiers));
        }
        return result;
    }

    /**
     * Returns the value of the first alias key that is present and not JSON null.
     */
    private static JsonElement firstElement(JsonObject value, String... keys) {
        if (value == null) return null;
        for (String key : keys) if (value.has(key) && !value.get(key).isJsonNull()) return value.get(key);
        return null;
    }

    // Accepts either a flat array of slot objects tagged with a section, or an object keyed by section
    // whose values are arrays, index-keyed objects, a single object or a bare reference.
    private static List<Slot> parseSlots(JsonElement raw) {
        // Null input or JSON null gives an empty list.
        if (raw == null || raw.isJsonNull()) return List.of();
        List<Slot> result = new ArrayList<>();
        if (raw.isJsonArray()) {
            for (JsonElement element : raw.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject value = element.getAsJsonObject();
                // In the flat form the section is canonicalised but not checked against SECTIONS,
                // so unknown sections are kept.
                String section = canonicalSection(firstString(value, "", "category", "section", "type"));
                if (section.isBlank()) continue;
                // Without an explicit index a slot takes the count of slots parsed so far across
                // all sections, e.g. sprite, sprite, pokemon yield indexes 0, 1 and 2.
                result.add(parseSlot(section, value, result.size()));
            }
        } else if (raw.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : raw.getAsJsonObject().entrySet()) {
                // In the keyed form, section names outside SECTIONS are dropped.
                String section = canonicalSection(entry.getKey()); if (!SECTIONS.contains(section)) continue;
                JsonElement sectionValue = entry.getValue();
                if (sectionValue.isJsonArray()) {
                    int fallbackIndex = 0;
                    for (JsonElement element : sectionValue.getAsJsonArray()) {
                        // Null array entries still advance the position, so [null, "x"] puts x at
                        // index 1.
                        if (element == null || element.isJsonNull()) { fallbackIndex++; continue; }
                        JsonObject value = element.isJsonObject() ? element.getAsJsonObject() : primitiveSlot(element);
                        result.add(parseSlot(section, value, fallbackIndex++));
                    }
                } else if (sectionValue.isJsonObject()) {
                    JsonObject object = sectionValue.getAsJsonObject();
                    // Only an object whose keys are all digits is read as index-keyed; an empty
                    // object also passes this test and then adds nothing, and any other object
                    // becomes one slot at index 0.
                    boolean indexed = object.entrySet().stream().allMatch(e -> e.getKey().matches("\\d+"));
                    if (indexed) for (Map.Entry<String, JsonElement> indexedEntry : object.entrySet()) {
                        if (indexedEntry.getValue().isJsonNull()) continue;
                        JsonObject value = indexedEntry.getValue().isJsonObject() ? indexedEntry.getValue().getAsJsonObject() : primitiveSlot(indexedEntry.getValue());
                        // The key supplies the fallback index, but an explicit slot field inside
                        // the value still wins.
                        result.add(parseSlot(section, value, parseInt(indexedEntry.getKey(), 0)));
                    } else result.add(parseSlot(section, object, 0));
                } else if (!sectionValue.isJsonNull()) result.add(parseSlot(section, primitiveSlot(sectionValue), 0));
            }
        }
        // Sorting is by section name alphabetically, then index; the sort is stable, so duplicate
        // indexes keep their input order.
        result.sort(Comparator.comparing(Slot::section).thenComparingInt(Slot::index));
        return result;
    }

    /**
     * The nested payload is the first non-empty object among item, pokemon, snapshot, metadata and
     * data.
     */
    private static Slot parseSlot(String section, JsonObject value, int fallbackIndex) {
        int index = firstInt(value, fallbackIndex, "slot", "slot_index", "index", "position");
        // The reference id is first read from top-level keys only; flattened nested fields get a
        // second chance below.
        String id = firstString(value, "", "reference_id", "ref_id", "snapshot_id", "id", "value");
        JsonObject nested = object(value, "item"); if (nested.size() == 0) nested = object(value, "pokemon"); if (nested.size() == 0) nested = object(value, "snapshot"); if (nested.size() == 0) nested = object(value, "metadata"); if (nested.size() == 0) nested = object(value, "data");
        // Flatten nested payload fields into the slot copy without overriding top-level keys.
        JsonObject copy = value.deepCopy();
        // Nested values are deep-copied as well, so the returned slot shares no JSON nodes with
        // the input.
        if (nested.size() > 0) for (Map.Entry<String, JsonElement> entry : nested.entrySet()) if (!copy.has(entry.getKey())) copy.add(entry.getKey(), entry.getValue().deepCopy());
        // A second pass lifts fields out of a pokemon object, which matters when it arrived inside
        // item: {"item": {"pokemon": {"pokemon_uuid": "u"}}} first gains pokemon, then
        // pokemon_uuid, giving id u.
        JsonObject pokemon = object(copy, "pokemon"); if (pokemon.size() > 0) for (Map.Entry<String, JsonElement> entry : pokemon.entrySet()) if (!copy.has(entry.getKey())) copy.add(entry.getKey(), entry.getValue().deepCopy());
        if (id.isBlank()) id = firstString(copy, "", "reference_id", "ref_id", "snapshot_id", "pokemon_uuid", "id");
        // Negative indexes are clamped to 0.
        return new Slot(section, Math.max(0, index), id, copy);
    }

    /**
     * Every section gets a list, empty when the JSON has no entries for it; section values that
     * are not arrays are ignored.
     */
    private static Map<String, List<Option>> parseOptions(JsonElement raw) {
        Map<String, List<Option>> result = new LinkedHashMap<>(); for (String section : SECTIONS) result.put(section, new ArrayList<>());
        if (raw == null || !raw.isJsonObject()) return result;
        for (Map.Entry<String, JsonElement> entry : raw.getAsJsonObject().entrySet()) {
            String section = canonicalSection(entry.getKey()); if (!SECTIONS.contains(section) || !entry.getValue().isJsonArray()) continue;
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                // Bare values are wrapped as reference_id objects, then flattened as in parseSlot
                // but only from item or pokemon.
                JsonObject value = element.isJsonObject() ? element.getAsJsonObject() : primitiveSlot(element);
                JsonObject flattened = value.deepCopy();
                JsonObject nested = object(flattened, "item"); if (nested.size() == 0) nested = object(flattened, "pokemon");
                if (nested.size() > 0) for (Map.Entry<String, JsonElement> nestedEntry : nested.entrySet()) if (!flattened.has(nestedEntry.getKey())) flattened.add(nestedEntry.getKey(), nestedEntry.getValue().deepCopy());
                JsonObject pokemon = object(flattened, "pokemon"); if (pokemon.size() > 0) for (Map.Entry<String, JsonElement> nestedEntry : pokemon.entrySet()) if (!flattened.has(nestedEntry.getKey())) flattened.add(nestedEntry.getKey(), nestedEntry.getValue().deepCopy());
                // Entries with no usable id under any of the listed keys are skipped.
                String id = firstString(flattened, "", "reference_id", "ref_id", "snapshot_id", "id", "value", "key"); if (id.isBlank()) id = firstString(flattened, "", "pokemon_uuid", "warp_id", "template_id", "sound_id"); if (id.isBlank()) continue;
                // The generic label defaults to the id, so neither language's label is blank,
                // while descriptions default to empty.
                String generic = firstString(flattened, id, "display_name", "label", "name", "title", "species");
                result.get(section).add(new Option(section, id, firstString(flattened, generic, "label_fr", "name_fr", "display_name_fr"), firstString(flattened, generic, "label_en", "name_en", "display_name_en"), firstString(flattened, "", "description_fr"), firstString(flattened, "", "description_en"), flattened));
            }
        }
        return result;
    }

    /**
     * Rebuilds the map in SECTIONS order with unmodifiable lists, dropping any key outside
     * SECTIONS.
     */
    private static Map<String, List<Option>> immutableOptions(Map<String, List<Option>> source) {
        Map<String, List<Option>> copy = new LinkedHashMap<>();
        for (String section : SECTIONS) copy.put(section, List.copyOf(source.getOrDefault(section, List.of())));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Returns a new mutable map on each call, which parseCapacities relies on when it overwrites
     * entries; tier 0 has no slots, tier 1 gives 2 sprites, 2 music, 2 cosmetics and 3 pokemon,
     * and tier 3 gives 4, 4, 4, 9 pokemon, 4 cards, 2 warps and 1 library.
     */
    public static Map<String, Integer> fallbackCapacities(int rawTier) {
        int tier = Math.max(0, Math.min(7, rawTier)); Map<String, Integer> values = new LinkedHashMap<>();
        if (tier <= 0) { for (String section : SECTIONS) values.put(section, 0); return values; }
        values.put("trainer_sprite", tier + 1); values.put("battle_music", tier + 1); values.put("cosmetic", tier + 1);
        values.put("pokemon", tier == 1 ? 3 : tier * 3); values.put("card", tier == 1 ? 0 : tier + 1); values.put("warp", tier == 1 ? 0 : 2);
        values.put("library", tier >= 3 ? 1 : 0); return values;
    }

    /**
     * Trims, lower-cases and turns dashes and spaces into underscores before mapping plural and
     * synonym forms, so "Trainer Sprites" becomes trainer_sprite; unknown names come back
     * normalised and null gives "".
     */
    public static String canonicalSection(String raw) {
        String value = clean(raw).toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (value) {
            case "trainer_sprites", "sprite", "sprites" -> "trainer_sprite";
            case "battle_music_tracks", "battle_musics", "music", "musics" -> "battle_music";
            case "cosmetics", "dressing", "dressings" -> "cosmetic";
            case "pokemons", "team", "party" -> "pokemon";
            case "cards", "shiny_card", "shiny_cards", "carddex" -> "card";
            case "warps" -> "warp";
            case "libraries", "warp_library", "warp_libraries" -> "library";
            default -> value;
        };
    }

    /**
     * JSON keys tried for a section, in priority order; they are matched exactly as written,
     * without the normalisation canonicalSection applies.
     */
    private static String[] aliases(String section) { return switch (section) {
        case "trainer_sprite" -> new String[] { "trainer_sprite", "trainer_sprites", "sprite", "sprites" };
        case "battle_music" -> new String[] { "battle_music", "battle_musics", "music" };
        case "cosmetic" -> new String[] { "cosmetic", "cosmetics", "dressing" };
        case "pokemon" -> new String[] { "pokemon", "pokemons", "party" };
        case "card" -> new String[] { "card", "cards", "shiny_card", "shiny_cards" };
        case "warp" -> new String[] { "warp", "warps" };
        case "library" -> new String[] { "library", "libraries", "warp_library" };
        default -> new String[] { section };
    }; }

    // Wraps a bare value as {"reference_id": value}.
    private static JsonObject primitiveSlot(JsonElement element) {
        // A null element or JSON null gives an empty object, which then has no reference id.
        JsonObject result = new JsonObject();
        if (element != null && !element.isJsonNull()) result.add("reference_id", element.deepCopy());
        return result;
    }

    /**
     * Never returns null: a missing key, JSON null or a non-object value yields a fresh empty
     * object, so callers test size() == 0, while a found object is the live child rather than a
     * copy.
     */
    private static JsonObject object(JsonObject value, String key) { return value != null && value.has(key) && value.get(key).isJsonObject() ? value.getAsJsonObject(key) : new JsonObject(); }
    /**
     * Tries the keys in order, skipping blank strings and the literal text "null"; a value that
     * cannot be read as a string throws and the next key is tried, and only the fallback is
     * trimmed.
     */
    private static String firstString(JsonObject value, String fallback, String... keys) {
        if (value != null) for (String key : keys) try {
            if (value.has(key) && !value.get(key).isJsonNull()) { String result = value.get(key).getAsString(); if (!result.isBlank() && !"null".equalsIgnoreCase(result)) return result; }
        } catch (Exception ignored) {}
        return clean(fallback);
    }
    /**
     * A present value that cannot be read as an int, such as non-numeric text, is skipped in
     * favour of the next key rather than returning the fallback at once.
     */
    private static int firstInt(JsonObject value, int fallback, String... keys) {
        if (value != null) for (String key : keys) try { if (value.has(key) && !value.get(key).isJsonNull()) return value.get(key).getAsInt(); } catch (Exception ignored) {}
        return fallback;
    }
    /**
     * firstLong and firstDouble follow the same key order and error handling as firstInt.
     */
    private static long firstLong(JsonObject value, long fallback, String... keys) {
        if (value != null) for (String key : keys) try { if (value.has(key) && !value.get(key).isJsonNull()) return value.get(key).getAsLong(); } catch (Exception ignored) {}
        return fallback;
    }
    private static double firstDouble(JsonObject value, double fallback, String... keys) {
        if (value != null) for (String key : keys) try { if (value.has(key) && !value.get(key).isJsonNull()) return value.get(key).getAsDouble(); } catch (Exception ignored) {}
        return fallback;
    }
    /**
     * Index keys are all digits when this runs, but one beyond int range still falls back.
     */
    private static int parseInt(String value, int fallback) { try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; } }
    /**
     * Null-safe trim used for every string fallback.
     */
    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
