/*
 * Builds client-side Brigadier command trees, gated by global admin permission, that drive an HTTP
 * admin API through SafariNpcClient: spawning, listing and removing wild NPCs, toggling event
 * flags, and starting or stopping timed boosts. Each command returns 1 at once, and the request
 * finishes later. On success it posts chat feedback and calls fetchState to refresh client state;
 * every failure goes through failed, which prints a readable error. The list command caches the
 * ids it reports, and the remove command suggests from that cache, so suggestions stay empty until
 * a list succeeds.
 */
package net.velneza.client.commands;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.portalteams.PortalTeamsDevTool;
import net.velneza.safari.SafariNpcClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class WildNpcCommands {
    /**
     * Replaced as a whole with an immutable copy inside list's completion callback and read when
     * remove builds suggestions; volatile so the reader sees the latest list.
     */
    private static volatile java.util.List<String> ids = List.of();

    private WildNpcCommands() {}
    public static LiteralArgumentBuilder<FabricClientCommandSource> build() {
        // Without an argument the trainer body omits difficulty entirely; with one, Brigadier
        // rejects values outside 1–5 before spawnTrainer runs.
        return literal("wild-npc")
                .requires(s -> ClientAdminPermissions.canGlobalAdmin())
                .then(literal("spawn-trainer-npc")
                        .executes(c -> { spawnTrainer(null); return 1; })
                        .then(argument("difficulty", IntegerArgumentType.integer(1, 5)).executes(c -> {
                            spawnTrainer(IntegerArgumentType.getInteger(c, "difficulty"));
                            return 1;
                        })))
                .then(literal("spawn-merchant-npc").executes(c -> { spawnMerchant(); return 1; }))
                .then(literal("list").executes(c -> { list(); return 1; }))
                .then(literal("remove").then(argument("id", StringArgumentType.word())
                        .suggests((c,b) -> class_2172.method_9265(ids,b))
                        .executes(c -> { remove(StringArgumentType.getString(c,"id")); return 1; })));
    }

    /**
     * The French literals demarrer and arreter map to the same handlers as start and stop, so both
     * spellings send identical requests.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> eventFlags() {
        return literal("npc-events").requires(s -> ClientAdminPermissions.canGlobalAdmin())
                .then(startNode("start"))
                .then(startNode("demarrer"))
                .then(literal("stop").executes(c -> { stopEvent(); return 1; }))
                .then(literal("arreter").executes(c -> { stopEvent(); return 1; }))
                .then(scope("safari")).then(scope("wild")).then(scope("all"))
                .then(literal("status").executes(c -> { SafariNpcClient.get().get("/api/wild-npcs/admin/events/status").thenAccept(r -> {
                    String extra = "";
                    if (r.has("global_boost") && r.get("global_boost").isJsonObject()) {
                        JsonObject b = r.getAsJsonObject("global_boost");
                        // For example, scope ALL, multiplier 2 and seconds_left 1200 give " | ALL
                        // ×2 1200s" with colour codes.
                        extra = " §7| §6" + str(b, "scope") + " ×" + str(b, "multiplier") + " §b" + str(b, "seconds_left") + "s";
                    }
                    feedback("§fSafari: " + bool(r,"safari") + " §7| §fWild: " + bool(r,"wild") + extra);
                }).exceptionally(WildNpcCommands::failed); return 1; }));
    }
    /**
     * Builds the path start <scope> <x2|x3> <30m|1h>; for example, "npc-events start tous x3 1h"
     * ends in startEvent("all", 3, 60).
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> startNode(String literal) {
        return literal(literal)
                .then(startScope("safari")).then(startScope("wild")).then(startScope("all")).then(startScope("tous"));
    }
    private static LiteralArgumentBuilder<FabricClientCommandSource> startScope(String requested) {
        // The literal the user types stays tous, but the value sent is normalised to all.
        String scope = "tous".equals(requested) ? "all" : requested;
        return literal(requested).then(startMultiplier(scope, "x2", 2)).then(startMultiplier(scope, "x3", 3));
    }
    private static LiteralArgumentBuilder<FabricClientCommandSource> startMultiplier(String scope, String literal, int multiplier) {
        return literal(literal).then(literal("30m").executes(c -> { startEvent(scope, multiplier, 30); return 1; }))
                .then(literal("1h").executes(c -> { startEvent(scope, multiplier, 60); return 1; }));
    }
    private static void startEvent(String scope, int multiplier, int minutes) {
        // ROOT locale keeps the uppercasing locale-independent; the body becomes e.g.
        // {"scope":"ALL","multiplier":3,"duration_minutes":60}.
        JsonObject b = new JsonObject(); b.addProperty("scope", scope.toUpperCase(java.util.Locale.ROOT));
        b.addProperty("multiplier", multiplier); b.addProperty("duration_minutes", minutes);
        post("/api/wild-npcs/admin/events/start", b, LanguageUtil.isEnglish() ? "§aOfficial Trainer event started." : "§aÉvénement officiel Dresseurs démarré.");
    }
    private static void stopEvent() { post("/api/wild-npcs/admin/events/stop", new JsonObject(), LanguageUtil.isEnglish() ? "§aTrainer boost stopped." : "§aBoost Dresseurs arrêté."); }
    private static LiteralArgumentBuilder<FabricClientCommandSource> scope(String scope) {
        // Unlike startEvent, the scope stays lowercase here and goes into the path; for example,
        // "safari enable" POSTs an empty body to /api/wild-npcs/admin/events/safari/enable.
        return literal(scope).then(literal("enable").executes(c -> { flag(scope,"enable"); return 1; })).then(literal("disable").executes(c -> { flag(scope,"disable"); return 1; }));
    }
    private static void flag(String scope, String mode) { post("/api/wild-npcs/admin/events/" + scope + "/" + mode, new JsonObject(), LanguageUtil.isEnglish() ? "§aNPC events updated." : "§aÉvénements NPC mis à jour."); }
    private static void spawnTrainer(Integer difficulty) {
        JsonObject b = new JsonObject();
        if (difficulty != null) {
            b.addProperty("difficulty", difficulty);
        }
        spawnInCurrentWildContext("/api/wild-npcs/admin/trainers", b, LanguageUtil.isEnglish()
                ? "§aWild Trainer spawned."
                : "§aDresseur Wild créé.");
    }

    private static void spawnMerchant() {
        spawnInCurrentWildContext("/api/wild-npcs/admin/merchant", new JsonObject(), LanguageUtil.isEnglish()
                ? "§aWandering Merchant spawned."
                : "§aMarchand ambulant créé.");
    }

    private static void spawnInCurrentWildContext(String path, JsonObject body, String success) {
        // Refresh the Tab identity before the request and require a successful Wild context
        // synchronization before sending the spawn.
        PortalTeamsDevTool.updateInstanceFromTabList();
        net.velneza.client.session.SessionManager.syncSessionFuture()
                .thenCompose(ready -> {
                    // Both a false and a null sync result fail the chain, and a failed stage skips
                    // every later stage and lands in failed.
                    if (!Boolean.TRUE.equals(ready)) {
                        return java.util.concurrent.CompletableFuture.failedFuture(
                                new IllegalStateException("wild_context_sync_failed"));
                    }

                    // Read only after the sync completed, so the instance type reflects the
                    // refreshed session.
                    String instance = net.velneza.client.session.SessionManager.getCurrentInstanceType();
                    if (!net.velneza.client.session.SessionManager.isWildEquivalent(instance)) {
                        return java.util.concurrent.CompletableFuture.failedFuture(
                                new IllegalStateException("wild_presence_outside_wild"));
                    }

                    return SafariNpcClient.get().syncPresenceNow();
                })
                .thenCompose(synced -> SafariNpcClient.get().post(path, body))
                .thenAccept(r -> {
                    feedback(success);
                    SafariNpcClient.get().fetchState();
                })
                .exceptionally(WildNpcCommands::failed);
    }
    /**
     * Reads the trainers array (id field spawn_id) and the merchants array (merchant_id), treating
     * a missing array as empty and printing one line per entry. An entry without the id field
     * contributes "". A non-object element throws inside the callback, which routes to failed and
     * leaves the previous ids unchanged, because the cache is assigned only after the whole loop.
     */
    private static void list() { SafariNpcClient.get().get("/api/wild-npcs/admin/list").thenAccept(r -> { java.util.ArrayList<String> found=new java.util.ArrayList<>(); for(String key: List.of("trainers","merchants")){ JsonArray a=r.has(key)?r.getAsJsonArray(key):new JsonArray(); for(JsonElement e:a){ JsonObject o=e.getAsJsonObject(); String id=str(o, key.equals("trainers")?"spawn_id":"merchant_id"); found.add(id); feedback("§8• §b"+id+" §7"+key); }} ids=List.copyOf(found); }).exceptionally(WildNpcCommands::failed); }
    /**
     * Sends DELETE /api/wild-npcs/admin/<id> with no trainer/merchant distinction. The ids cache
     * is not touched, so a removed id stays suggested until the next list.
     */
    private static void remove(String id) { SafariNpcClient.get().delete("/api/wild-npcs/admin/"+id).thenAccept(r -> { feedback(LanguageUtil.isEnglish()?"§aWild NPC removed.":"§aNPC Wild supprimé."); SafariNpcClient.get().fetchState(); }).exceptionally(WildNpcCommands::failed); }
    private static void post(String path, JsonObject body, String ok) { SafariNpcClient.get().post(path, body).thenAccept(r -> { feedback(ok); SafariNpcClient.get().fetchState(); }).exceptionally(WildNpcCommands::failed); }
    /**
     * Returns null to satisfy exceptionally's Void result type, so the failed future completes
     * normally after the message is shown.
     */
    private static Void failed(Throwable e) { feedback("§c"+SafariNpcClient.readableError(e)); return null; }
    /**
     * Hands the message to the client's main thread via execute, and drops it if no player is
     * present at that moment.
     */
    private static void feedback(String s) { var mc = class_310.method_1551(); mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§5[§fVelneZa§5] " + s), false); }); }
    /**
     * A missing key makes get return null, and the resulting exception is caught, so the method
     * yields "" instead of failing the caller.
     */
    private static String str(JsonObject o, String k) { try { return o.get(k).getAsString(); } catch (Exception e) { return ""; } }
    /**
     * A missing key reads as OFF.
     */
    private static String bool(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean() ? "§aON" : "§cOFF"; }
}
