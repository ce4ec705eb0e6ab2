/*
 * Builds request paths and JSON bodies for the showcase endpoints and passes them to RankApi,
 * whose callbacks deliver the response object. Slot saves and deletes normalise the section
 * through ShowcaseData.canonicalSection, clamp slot and revision at 0, and send expected_revision;
 * a saved reference goes out under several alternative keys. Party sync packs up to six party
 * members into one payload with a hash, and posts to a second route when the first answers 404.
 * success, error and httpStatus read response fields defensively, so malformed replies map to
 * false, network_error or 0.
 */
package net.velneza.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.ranks.RankApi;
import net.minecraft.class_310;

/**
 * Client API for the showcase.
 */
public final class ShowcaseApi {
    private ShowcaseApi() {}

    /**
     * path trims and percent-encodes the name, so spaces or slashes in it stay inside one path
     * segment.
     */
    public static void fetchPublicShowcase(String player, Consumer<JsonObject> callback) {
        RankApi.get("/api/showcase/" + path(player), callback);
    }

    public static void fetchPublicProfile(String player, Consumer<JsonObject> callback) {
        RankApi.get("/api/showcase/profile/" + path(player), callback);
    }

    public static void fetchEditor(Consumer<JsonObject> callback) {
        RankApi.get("/api/showcase/options/me", callback);
    }

    /** Pokémon also send {@code referenceId} as snapshot_id. All slots send reference_id. */
    public static void saveSlot(String rawSection, int slot, String referenceId,
                                int expectedRevision, Consumer<JsonObject> callback) {
        // Delegates with a null value, so only the reference keys and expected_revision are sent.
        saveSlot(rawSection, slot, referenceId, null, expectedRevision, callback);
    }

    public static void saveSlot(String rawSection, int slot, String referenceId, JsonObject value,
                                int expectedRevision, Consumer<JsonObject> callback) {
        // Both the pokemon check and the URL use this canonical form, not rawSection.
        String section = ShowcaseData.canonicalSection(rawSection);
        JsonObject body = new JsonObject();
        // A null reference is sent as an empty string under both keys rather than omitted.
        body.addProperty("reference_id", referenceId == null ? "" : referenceId);
        body.addProperty("ref_id", referenceId == null ? "" : referenceId);
        // Pokémon slots also send the id as snapshot_id and the value under four keys; other
        // sections use two. Each key gets its own deepCopy, so the caller's object is not placed
        // into the body.
        if ("pokemon".equals(section)) {
            body.addProperty("snapshot_id", referenceId == null ? "" : referenceId);
            if (value != null) {
                body.add("value", value.deepCopy());
                body.add("pokemon", value.deepCopy());
                body.add("snapshot", value.deepCopy());
                body.add("item", value.deepCopy());
            }
        } else if (value != null) {
            body.add("value", value.deepCopy());
            body.add("item", value.deepCopy());
        }
        // Negative revisions and slots are clamped to 0; e.g. slot -1 is saved to slot 0 of the
        // section.
        body.addProperty("expected_revision", Math.max(0, expectedRevision));
        RankApi.put("/api/showcase/slots/" + path(section) + "/" + Math.max(0, slot), body, callback);
    }

    public static void deleteSlot(String rawSection, int slot, int expectedRevision,
                                  Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", Math.max(0, expectedRevision));
        // Same URL shape as saveSlot, but the body carries only expected_revision.
        RankApi.delete("/api/showcase/slots/" + path(ShowcaseData.canonicalSection(rawSection)) + "/" + Math.max(0, slot), body, callback);
    }

    /**
     * Sync only the Pokémon party slots (up to six); the payload asks the
     * server to preserve the rest of the showcase.
     */
    public static void syncCurrentParty(Consumer<JsonObject> callback) {
        class_310 client = class_310.method_1551();
        // With no client or player, an empty party is used; the body then still has an empty
        // pokemon array and its hash.
        List<PokeventCobblemonBridge.PartyPokemon> party = client == null || client.field_1724 == null
                ? List.of() : PokeventCobblemonBridge.getParty(client.field_1724);
        JsonObject body = partyBody(party);

        syncPartyPayload(body, callback);
    }

    /**
     * Posts the party payload; if the first route answers 404, the same body
     * is resent to the party-sync route.
     */
    static void syncPartyPayload(JsonObject body, Consumer<JsonObject> callback) {
        // The fallback resends the same body object, so party_hash is identical on both routes.
        // Any other status, including 0 when http_status is absent, goes straight to callback.
        RankApi.post("/api/showcase/team/sync", body, response -> {
            if (httpStatus(response) == 404) {
                RankApi.post("/api/showcase/party-sync", body, callback);
            } else {
                callback.accept(response);
            }
        });
    }

    /**
     * Null entries are dropped before the six-entry limit, and party_slot is the index after
     * filtering; e.g. [null, a, b] gives a slot 0 and b slot 1.
     */
    static JsonObject partyBody(List<PokeventCobblemonBridge.PartyPokemon> rawParty) {
        List<PokeventCobblemonBridge.PartyPokemon> party = rawParty == null ? List.of() : rawParty.stream()
                .filter(Objects::nonNull)
                .limit(6)
                .toList();
        JsonArray pokemon = new JsonArray();
        for (int index = 0; index < party.size(); index++) {
            PokeventCobblemonBridge.PartyPokemon mon = party.get(index);
            JsonObject json = new JsonObject();
            json.addProperty("party_slot", index);
            json.addProperty("pokemon_uuid", mon.uuid == null ? "" : mon.uuid.toString());
            json.addProperty("uuid", mon.uuid == null ? "" : mon.uuid.toString());
            // Falls back to the species name when speciesId is blank.
            json.addProperty("species", !mon.speciesId.isBlank() ? mon.speciesId : mon.species);
            json.addProperty("species_id", !mon.speciesId.isBlank() ? mon.speciesId : mon.species);
            json.addProperty("species_name", mon.species);
            json.addProperty("form", mon.formId == null ? "" : mon.formId);
            json.addProperty("form_id", mon.formId == null ? "" : mon.formId);
            // Levels below 1 are sent as 1; HP and stat values below 0 are sent as 0.
            json.addProperty("level", Math.max(1, mon.level));
            json.addProperty("shiny", mon.shiny);
            json.addProperty("radiant", mon.radiant);
            JsonArray aspects = new JsonArray();
            // Aspects are trimmed, blanks are dropped and the rest sorted, so the same set always
            // yields the same array and hash whatever its source order.
            mon.aspects.stream().filter(Objects::nonNull).map(String::trim).filter(value -> !value.isBlank()).sorted().forEach(aspects::add);
            json.add("aspects", aspects);
            json.addProperty("nickname", mon.nickname == null ? "" : mon.nickname);
            json.addProperty("original_trainer", mon.originalTrainer == null ? "" : mon.originalTrainer);
            json.addProperty("ot", mon.originalTrainer == null ? "" : mon.originalTrainer);
            json.addProperty("held_item_id", mon.heldItemId == null ? "" : mon.heldItemId);
            json.addProperty("held_item", mon.heldItemId == null ? "" : mon.heldItemId);
            json.addProperty("held_item_name", mon.heldItemName == null ? "" : mon.heldItemName);
            json.addProperty("hp", Math.max(0, mon.hp));
            json.addProperty("max_hp", Math.max(0, mon.maxHp));
            json.addProperty("ability", mon.ability == null ? "" : mon.ability);
            json.addProperty("nature", mon.nature == null ? "" : mon.nature);
            json.addProperty("tera_type", mon.teraType == null ? "" : mon.teraType);
            JsonArray types = new JsonArray();
            if (mon.types != null) mon.types.forEach(types::add);
            json.add("types", types);
            JsonArray moves = new JsonArray();
            // Only the first four moves are kept.
            if (mon.moves != null) mon.moves.stream().limit(4).forEach(moves::add);
            json.add("moves", moves);
            json.add("ivs", integerMap(mon.ivs));
            json.add("evs", integerMap(mon.evs));
            JsonObject stats = new JsonObject();
            // stats.hp carries maxHp, not the current hp.
            stats.addProperty("hp", Math.max(0, mon.maxHp));
            stats.addProperty("attack", Math.max(0, mon.attack));
            stats.addProperty("defense", Math.max(0, mon.defense));
            stats.addProperty("special_attack", Math.max(0, mon.specialAttack));
            stats.addProperty("special_defense", Math.max(0, mon.specialDefense));
            stats.addProperty("speed", Math.max(0, mon.speed));
            json.add("stats", stats);
            pokemon.add(json);
        }
        JsonObject body = new JsonObject();
        body.add("pokemon", pokemon);
        body.addProperty("preserve_showcase", true);
        // The hash covers only the pokemon array's JSON text, so any change to a field, the slot
        // order or the aspects changes it, but preserve_showcase does not.
        body.addProperty("party_hash", hashPayload(pokemon.toString()));
        return body;
    }

    /**
     * Entries with a null key or a null value are skipped; a null map gives an empty object.
     */
    private static JsonObject integerMap(Map<String, Integer> values) {
        JsonObject json = new JsonObject();
        if (values != null) {
            values.forEach((key, value) -> {
                if (key != null && value != null) {
                    json.addProperty(key, value);
                }
            });
        }
        return json;
    }

    /**
     * Returns the lower-case hex SHA-256 of the UTF-8 text (64 characters). If the digest cannot
     * be created, it returns the hex of String.hashCode instead.
     */
    private static String hashPayload(String payload) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception ignored) {
            return Integer.toHexString(payload == null ? 0 : payload.hashCode());
        }
    }

    /**
     * True only when success is present and reads as true; a null response, a missing key or an
     * unreadable value gives false.
     */
    public static boolean success(JsonObject response) {
        try { return response != null && response.has("success") && response.get("success").getAsBoolean(); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Gives network_error when the response is null, has no error, or error cannot be read as a
     * string.
     */
    public static String error(JsonObject response) {
        try { return response != null && response.has("error") ? response.get("error").getAsString() : "network_error"; }
        catch (Exception ignored) { return "network_error"; }
    }

    /**
     * 0 stands for no usable http_status; syncPartyPayload acts only on 404.
     */
    private static int httpStatus(JsonObject response) {
        try { return response != null && response.has("http_status") ? response.get("http_status").getAsInt() : 0; }
        catch (Exception ignored) { return 0; }
    }

    /**
     * URLEncoder writes spaces as +, which is replaced by %20 for use in a path; e.g. " Red Blue "
     * becomes Red%20Blue.
     */
    private static String path(String value) {
        return URLEncoder.encode(value == null ? "" : value.trim(), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
