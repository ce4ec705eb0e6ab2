/*
 * Registers client-side chat commands under two roots, "parcours" and "parcour", which share one
 * subcommand tree. The start, list, leaderboard and score commands query BackendApi and reply from
 * a callback, so each executor returns 1 before the reply arrives. Starting a course turns the
 * JSON ring array into RingData objects and passes them to ParcoursManager along with a time limit
 * and a list of type names. getEditingRingsAsData converts the shared VelneZaCommands.editingRings
 * maps into an immutable RingData list. It keeps the result in two static fields and rebuilds it
 * only when a fingerprint of the maps changes.
 */
package net.velneza.parcours;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.commands.VelneZaCommands;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_7157;

/**
 * Commandes /parcours ou /parcour.
 */
public class ParcoursCommands {

    /**
     * Each root gets its own builder from a separate call, so any change made in
     * getSubcommandBuilder applies to both aliases alike.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess) {
        dispatcher.register(getSubcommandBuilder(registryAccess, "parcours"));
        dispatcher.register(getSubcommandBuilder(registryAccess, "parcour"));
    }

    /**
     * Overload that uses "parcours" as the root literal, for callers that want the tree without
     * choosing a name.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> getSubcommandBuilder(class_7157 registryAccess) {
        return getSubcommandBuilder(registryAccess, "parcours");
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> getSubcommandBuilder(class_7157 registryAccess, String commandName) {
        // The bare root, "menu" and "gui" all run ParcoursMenuScreen.openDeferred, so these three
        // entries behave the same.
        return ClientCommandManager.literal(commandName)
            // /commande → ouvre le menu graphique
            .executes(ctx -> {
                ParcoursMenuScreen.openDeferred();
                return 1;
            })

            .then(ClientCommandManager.literal("menu")
                .executes(ctx -> {
                    ParcoursMenuScreen.openDeferred();
                    return 1;
                }))

            .then(ClientCommandManager.literal("gui")
                .executes(ctx -> {
                    ParcoursMenuScreen.openDeferred();
                    return 1;
                }))

            // Démarrer une course par nom
            .then(ClientCommandManager.literal("start")
                .then(ClientCommandManager.argument("nom", StringArgumentType.string())
                    .executes(ctx -> {
                        // StringArgumentType.string() accepts a single word or a quoted string, so
                        // a course name containing spaces must be typed in quotes.
                        String nom = StringArgumentType.getString(ctx, "nom");
                        ctx.getSource().sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§7Loading course §f" : "§7Chargement du parcours §f") + nom + "§7..."));
                        // The loading message goes out before the request. Inside the callback,
                        // null data is reported as not found, and any other data is passed to
                        // loadAndStartParcours with the same command source.
                        BackendApi.getParcours(nom, data -> {
                            if (data == null) {
                                ctx.getSource().sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§cCourse not found: " : "§cParcours introuvable : ") + nom));
                                return;
                            }
                            loadAndStartParcours(ctx.getSource(), nom, data);
                        });
                        return 1;
                    })))

            // Arrêter la course
            .then(ClientCommandManager.literal("stop")
                .executes(ctx -> {
                    // stop and leave call the same ParcoursManager.stopParcours and differ only in
                    // the message they send.
                    ParcoursManager.stopParcours();
                    ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cRace stopped." : "§cCourse arrêtée."));
                    return 1;
                }))

            .then(ClientCommandManager.literal("leave")
                .executes(ctx -> {
                    ParcoursManager.stopParcours();
                    ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cYou left the course." : "§cVous avez quitté le parcours."));
                    return 1;
                }))

            // Lister les parcours
            .then(ClientCommandManager.literal("list")
                .executes(ctx -> {
                    ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§7Loading courses..." : "§7Chargement des parcours..."));
                    BackendApi.listParcours(list -> {
                        // A null list and an empty list get the same reply, so a failed request
                        // looks the same as having no courses.
                        if (list == null || list.isEmpty()) {
                            ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cNo courses available." : "§cAucun parcours disponible."));
                            return;
                        }
                        ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§6§l── Available courses ──" : "§6§l── Parcours disponibles ──"));
                        for (JsonObject p : list) {
                            // Each entry must carry "name". The label comes from
                            // getParcoursDisplayName, which falls back to this name.
                            String nom     = p.get("name").getAsString();
                            String display = getParcoursDisplayName(p);
                            ctx.getSource().sendFeedback(class_2561.method_43470("§e" + display + " §7(" + nom + ")"));
                        }
                    });
                    return 1;
                }))

            // Leaderboard d'un parcours
            .then(ClientCommandManager.literal("leaderboard")
                .then(ClientCommandManager.argument("nom", StringArgumentType.string())
                    .executes(ctx -> {
                        String nom = StringArgumentType.getString(ctx, "nom");
                        // The header is sent before the empty check, so an empty or null
                        // leaderboard still shows the title, followed by the no-runs line.
                        BackendApi.getLeaderboard(nom, 10, lb -> {
                            ctx.getSource().sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§6§l── Leaderboard: " : "§6§l── Leaderboard : ") + nom + " ──"));
                            if (lb == null || lb.isEmpty()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§7No runs recorded." : "§7Aucun run enregistré."));
                                return;
                            }
                            for (int i = 0; i < lb.size(); i++) {
                                JsonObject entry = lb.get(i).getAsJsonObject();
                                String player = entry.get("player_name").getAsString();
                                long ms = entry.get("time_ms").getAsLong();
                                // A missing points, completed_count or total_count field counts as
                                // 0, so such a row reads "0 pts (0/0)".
                                int pts = entry.has("points") ? entry.get("points").getAsInt() : 0;
                                int completed = entry.has("completed_count") ? entry.get("completed_count").getAsInt() : 0;
                                int total = entry.has("total_count") ? entry.get("total_count").getAsInt() : 0;

                                // Indices 0 to 2 get a medal prefix and later rows get padding.
                                // The shown rank is i+1, so i=3 prints "4.".
                                String medal = i == 0 ? "§6🥇" : i == 1 ? "§7🥈" : i == 2 ? "§c🥉" : "§f  ";
                                ctx.getSource().sendFeedback(class_2561.method_43470(medal + " §f" + (i+1) + ". §e" + player + " §7(" + pts + " pts (" + completed + "/" + total + ")) — §a" + ParcoursManager.formatTime(ms)));
                            }
                        });
                        return 1;
                    })))

            // Mon score total
            .then(ClientCommandManager.literal("score")
                .executes(ctx -> {
                    BackendApi.getMyScore(data -> {
                        // Null data is reported as a communication error and nothing else is
                        // printed.
                        if (data == null) {
                            ctx.getSource().sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cServer communication error." : "§cErreur de communication avec le serveur."));
                            return;
                        }
                        // "points" is read without a has check, while the two counts default to 0
                        // when absent.
                        int pts = data.get("points").getAsInt();
                        int completed = data.has("completed_count") ? data.get("completed_count").getAsInt() : 0;
                        int total = data.has("total_count") ? data.get("total_count").getAsInt() : 0;
                        ctx.getSource().sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§6Your points: §f" : "§6Tes points : §f") + pts + " §6pts §7(" + completed + "/" + total + ")"));
                    });
                    return 1;
                }));
    }

    /**
     * Fingerprint of the editingRings contents that cachedEditingRings was built from; it holds
     * Long.MIN_VALUE until the first build.
     */
    private static long editingRingsFingerprint = Long.MIN_VALUE;
    /**
     * Unmodifiable list returned to callers; it is replaced as a whole, never edited in place.
     */
    private static List<RingData> cachedEditingRings = List.of();

    public static List<RingData> getEditingRingsAsData() {
        // Mini hash rapide pour voir si la liste a changé
        List<Map<String, Object>> source = VelneZaCommands.editingRings;
        // The hash starts from the list size, then folds in each field with a multiplier of 31.
        // For an empty list the fingerprint is 0, which differs from the initial MIN_VALUE, so the
        // first call with no rings still builds and caches an empty list.
        long fingerprint = source.size();
        for (var ring : source) {
            // Each default here matches the one used in the build loop below, so a missing key
            // hashes the same as the value that would be built from it.
            fingerprint = 31L * fingerprint + Double.hashCode(((Number) ring.getOrDefault("x", 0.0)).doubleValue());
            fingerprint = 31L * fingerprint + Double.hashCode(((Number) ring.getOrDefault("y", 0.0)).doubleValue());
            fingerprint = 31L * fingerprint + Double.hashCode(((Number) ring.getOrDefault("z", 0.0)).doubleValue());
            fingerprint = 31L * fingerprint + Float.hashCode(((Number) ring.getOrDefault("radius", 3.0)).floatValue());
            fingerprint = 31L * fingerprint + Float.hashCode(((Number) ring.getOrDefault("yawDeg", 0.0)).floatValue());
            fingerprint = 31L * fingerprint + Float.hashCode(((Number) ring.getOrDefault("pitchDeg", 0.0)).floatValue());
            // Objects.hashCode gives 0 for a null or absent color instead of throwing.
            fingerprint = 31L * fingerprint + Objects.hashCode(ring.get("color"));
        }

        // When the fingerprint is unchanged, the cached list is returned and nothing new is
        // allocated.
        if (fingerprint == editingRingsFingerprint) return cachedEditingRings;

        List<RingData> list = new ArrayList<>();
        int i = 0;
        for (var r : source) {
            // Each value is cast through Number, so Integer, Float or Double entries all work; a
            // value that is not a Number throws ClassCastException.
            double x = ((Number) r.getOrDefault("x", 0.0)).doubleValue();
            double y = ((Number) r.getOrDefault("y", 0.0)).doubleValue();
            double z = ((Number) r.getOrDefault("z", 0.0)).doubleValue();
            float radius = ((Number) r.getOrDefault("radius", 3.0)).floatValue();
            float yaw = ((Number) r.getOrDefault("yawDeg", 0.0)).floatValue();
            float pitch = ((Number) r.getOrDefault("pitchDeg", 0.0)).floatValue();
            // An absent color key yields null, which is passed into RingData as is.
            String color = (String) r.get("color");
            
            net.minecraft.class_243 center = new net.minecraft.class_243(x, y, z);
            // The index passed to RingData is the ring's position in editingRings, starting at 0.
            list.add(new RingData(center, radius, yaw, pitch, i++, color));
        }
        // The list is copied before the fingerprint is stored, so the fingerprint only ever
        // describes a finished cache.
        cachedEditingRings = List.copyOf(list);
        editingRingsFingerprint = fingerprint;
        return cachedEditingRings;
    }

    private static void loadAndStartParcours(FabricClientCommandSource source, String nom, JsonObject data) {
        // A missing "rings" member gives null and is handled like an empty array; in both cases
        // nothing is started.
        JsonArray ringsJson = data.getAsJsonArray("rings");
        if (ringsJson == null || ringsJson.isEmpty()) {
            source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cThis course has no rings." : "§cCe parcours n'a aucun anneau."));
            return;
        }
        List<RingData> rings = new ArrayList<>();
        for (int i = 0; i < ringsJson.size(); i++) {
            JsonObject r = ringsJson.get(i).getAsJsonObject();
            // x, y and z are required. radius defaults to 3.0 and yaw and pitch to 0, the same
            // defaults used by getEditingRingsAsData.
            double x      = r.get("x").getAsDouble();
            double y      = r.get("y").getAsDouble();
            double z      = r.get("z").getAsDouble();
            float radius  = r.has("radius")   ? r.get("radius").getAsFloat()   : 3.0f;
            float yawDeg  = r.has("yawDeg")  ? r.get("yawDeg").getAsFloat()  : 0f;
            float pitchDeg= r.has("pitchDeg")? r.get("pitchDeg").getAsFloat(): 0f;
            // Lire la couleur (peut être null si pas définie)
            String color  = r.has("color") && !r.get("color").isJsonNull()
                            ? r.get("color").getAsString() : null;
            // The index matches the ring's order in the JSON array.
            rings.add(new RingData(new net.minecraft.class_243(x, y, z), radius, yawDeg, pitchDeg, i, color));
        }
        // An absent or JSON-null max_time_ms becomes 0L before it is passed on.
        long maxTimeMs = (data.has("max_time_ms") && !data.get("max_time_ms").isJsonNull()) ? data.get("max_time_ms").getAsLong() : 0L;
        java.util.List<String> types = new ArrayList<>();
        // Types are read only when parcours_type is an array. Elements that are not primitives,
        // such as objects, nested arrays or JSON null, are skipped.
        if (data.has("parcours_type") && data.get("parcours_type").isJsonArray()) {
            data.getAsJsonArray("parcours_type").forEach(el -> {
                if (el.isJsonPrimitive()) types.add(el.getAsString());
            });
        }
        // The course starts before the confirmation is sent; the confirmation reports the ring
        // count, for example five rings gives "(5 rings)".
        ParcoursManager.startParcours(nom, rings, maxTimeMs, types);
        source.sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§a▶ Course §f" : "§a▶ Parcours §f") + nom + (LanguageUtil.isEnglish() ? " §astarted! §7(" : " §adémarré ! §7(") + rings.size() + (LanguageUtil.isEnglish() ? " rings)" : " anneaux)")));
    }

    /** Démarre un parcours à partir de ses données JSON. */
    public static void startParcoursAdmin(FabricClientCommandSource source, String nom, JsonObject data) {
        // Public entry point that skips the BackendApi fetch, so the caller must supply the course
        // JSON itself.
        loadAndStartParcours(source, nom, data);
    }

    /**
     * display_name takes priority over displayName, and a JSON null in display_name falls through
     * to displayName. A present but blank display_name is not replaced by displayName; the name is
     * used instead. Blank text, or the literal text "null" in any case, also falls back to "name",
     * so {"name":"tour","display_name":"  "} returns "tour".
     */
    public static String getParcoursDisplayName(JsonObject p) {
        String nom = p.get("name").getAsString();
        String display = null;
        if (p.has("display_name") && !p.get("display_name").isJsonNull()) {
            display = p.get("display_name").getAsString();
        } else if (p.has("displayName") && !p.get("displayName").isJsonNull()) {
            display = p.get("displayName").getAsString();
        }
        
        if (display == null || display.trim().isEmpty() || display.equalsIgnoreCase("null")) {
            display = nom;
        }
        return display;
    }
}
