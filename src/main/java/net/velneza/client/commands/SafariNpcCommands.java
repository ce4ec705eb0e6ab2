/*
 * Builds the safari-npc admin command tree, offered only to clients with global admin rights.
 * "spawn-trainer-npc" syncs the admin's presence and then asks the backend for a trainer. "list"
 * prints the trainer spawn ids and caches them as suggestions for "remove". "remove" deletes one
 * id. Every request runs asynchronously through SafariNpcClient. Replies and errors go back to
 * chat on the client thread, and both spawn and remove refresh the Safari state afterwards.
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

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.safari.SafariNpcClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** /velneza admin safari-npc: Safari Trainers, the Safari twin of WildNpcCommands. */
public final class SafariNpcCommands {
    /** Spawn ids from the last successful "list", offered to "remove". */
    private static volatile List<String> ids = List.of();

    private SafariNpcCommands() {}

    /**
     * Difficulty is optional and limited to 1..5. Without it, spawnTrainer gets null and the
     * request body omits the field.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> build() {
        return literal("safari-npc")
                .requires(s -> ClientAdminPermissions.canGlobalAdmin())
                .then(literal("spawn-trainer-npc")
                        .executes(c -> { spawnTrainer(null); return 1; })
                        .then(argument("difficulty", IntegerArgumentType.integer(1, 5)).executes(c -> {
                            spawnTrainer(IntegerArgumentType.getInteger(c, "difficulty"));
                            return 1;
                        })))
                .then(literal("list").executes(c -> { list(); return 1; }))
                .then(literal("remove").then(argument("id", StringArgumentType.word())
                        .suggests((c, b) -> class_2172.method_9265(ids, b))
                        .executes(c -> { remove(StringArgumentType.getString(c, "id")); return 1; })));
    }

    /** The presence is synced first so the trainer is placed at the admin's current position. */
    private static void spawnTrainer(Integer difficulty) {
        JsonObject body = new JsonObject();
        if (difficulty != null) body.addProperty("difficulty", difficulty);
        // The POST is chained after the presence sync completes, so it never races ahead of the
        // position update.
        SafariNpcClient.get().syncPresenceNow()
                .thenCompose(synced -> SafariNpcClient.get().post("/api/safari-npcs/admin/trainers", body))
                .thenAccept(r -> {
                    feedback(LanguageUtil.isEnglish() ? "§aSafari Trainer spawned." : "§aDresseur Safari créé.");
                    // After a successful spawn the local state is fetched again so the new trainer
                    // shows up.
                    SafariNpcClient.get().fetchState();
                })
                .exceptionally(SafariNpcCommands::failed);
    }

    private static void list() {
        SafariNpcClient.get().get("/api/safari-npcs/admin/list").thenAccept(r -> {
            List<String> found = new ArrayList<>();
            // A reply without a "trainers" array is treated as an empty list and reports "No
            // Safari Trainer."
            JsonArray trainers = r.has("trainers") && r.get("trainers").isJsonArray() ? r.getAsJsonArray("trainers") : new JsonArray();
            for (JsonElement e : trainers) {
                // Each entry is read as an object with a "spawn_id" string.
                String id = e.getAsJsonObject().get("spawn_id").getAsString();
                found.add(id);
                feedback("§8• §b" + id + " §7trainers");
            }
            if (found.isEmpty()) feedback(LanguageUtil.isEnglish() ? "§7No Safari Trainer." : "§7Aucun Dresseur Safari.");
            // The cache is replaced by an unmodifiable copy only after the whole reply is read. A
            // failed request keeps the previous ids.
            ids = List.copyOf(found);
        }).exceptionally(SafariNpcCommands::failed);
    }

    private static void remove(String id) {
        // The id is appended to the path as typed.
        SafariNpcClient.get().delete("/api/safari-npcs/admin/" + id).thenAccept(r -> {
            feedback(LanguageUtil.isEnglish() ? "§aSafari NPC removed." : "§aNPC Safari supprimé.");
            SafariNpcClient.get().fetchState();
        }).exceptionally(SafariNpcCommands::failed);
    }

    /**
     * exceptionally needs a return value, so null stands in for the Void result after the error is
     * shown.
     */
    private static Void failed(Throwable e) { feedback("§c" + SafariNpcClient.readableError(e)); return null; }

    private static void feedback(String s) {
        var mc = class_310.method_1551();
        // The chat message is posted to the client thread, because the callbacks run elsewhere,
        // and is dropped when no player exists.
        mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§5[§fVelneZa§5] " + s), false); });
    }
}
