package net.velneza.client.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.cheezy.CheezyApi;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.dressing.DressingCategoryPolicy;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2172;
import net.minecraft.class_2561;

public class VelneZaCommands {

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCosmeticsAdminCommand() {
        // The requires check only hides this subtree from non-admins when commands are parsed and
        // suggested. Each executes below repeats the check through checkGlobalAdminPermission and
        // returns 0 on refusal, so adding a leaf without that call leaves requires as its only
        // gate.
        return ClientCommandManager.literal("cosmetics")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(ctx -> openCosmeticsAdminMenu(ctx.getSource()))
                .then(ClientCommandManager.literal("menu")
                    .executes(ctx -> openCosmeticsAdminMenu(ctx.getSource())))
                .then(ClientCommandManager.literal("categories")
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        executeDressingCategoryList(ctx.getSource());
                        return 1;
                    }))
                .then(ClientCommandManager.literal("category")
                    // "category" with no name: print the usage.
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        // The language is read on each run, so switching it takes effect without
                        // rebuilding the command tree.
                        boolean en = LanguageUtil.isEnglish();
                        ctx.getSource().sendFeedback(class_2561.method_43470(en
                                ? "§e[VelneZa] Usage: §f/velneza admin cosmetics category <name> <true|false|admin-only>\n§7Use §b/velneza admin cosmetics categories §7to view status."
                                : "§e[VelneZa] Usage : §f/velneza admin cosmetics category <nom> <true|false|admin-only>\n§7Utilisez §b/velneza admin cosmetics categories §7pour voir l'état."));
                        return 1;
                    })
                    .then(ClientCommandManager.argument("category", StringArgumentType.word())
                        .suggests((ctx, sb) -> class_2172.method_9265(
                                List.of("skin", "hat", "body", "particules", "trainer", "pet", "armes", "outils"), sb))
                        // "category <cat>" with no state: print the usage for that category.
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            String catName = StringArgumentType.getString(ctx, "category");
                            boolean en = LanguageUtil.isEnglish();
                            ctx.getSource().sendFeedback(class_2561.method_43470(en
                                    ? "§e[VelneZa] Usage: §f/velneza admin cosmetics category " + catName + " <true|false|admin-only>"
                                    : "§e[VelneZa] Usage : §f/velneza admin cosmetics category " + catName + " <true|false|admin-only>"));
                            return 1;
                        })
                        .then(ClientCommandManager.literal("true")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "true");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("false")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "false");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("admin-only")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "admin-only");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("admin_only")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "admin-only");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("adminonly")
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "admin-only");
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("admin")
                            .then(ClientCommandManager.literal("only")
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    executeDressingCategorySet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), "admin-only");
                                    return 1;
                                })))))
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("cosmetic", StringArgumentType.word())
                            .suggests((ctx, sb) -> suggestDressingItems(sb))
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeDressingGive(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        StringArgumentType.getString(ctx, "cosmetic"));
                                return 1;
                            }))))
                .then(ClientCommandManager.literal("give-all")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            executeDressingGiveAll(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
                            return 1;
                        })));
    }

    private static void executeDressingCategoryList(FabricClientCommandSource source) {
        DressingCategoryPolicy.refresh(json -> {
            boolean en = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470(en
                    ? "§b[VelneZa] Dressing category policy:"
                    : "§b[VelneZa] Politique des catégories Dressing :"));
            // If "categories" is missing or is not an array, only the header line is printed.
            JsonArray rows = json.has("categories") && json.get("categories").isJsonArray()
                    ? json.getAsJsonArray("categories") : new JsonArray();
            for (JsonElement element : rows) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                String category = row.has("category") ? row.get("category").getAsString() : "?";
                // A row with no "enabled" field counts as enabled. Missing "admin_only" or
                // "protected" counts as false.
                boolean enabled = !row.has("enabled") || row.get("enabled").getAsBoolean();
                boolean adminOnly = row.has("admin_only") && row.get("admin_only").getAsBoolean();
                boolean protectedCategory = row.has("protected") && row.get("protected").getAsBoolean();
                String labelKey = en ? "name_en" : "name_fr";
                // With no localized name for the current language, the raw category id is used as
                // the label.
                String label = row.has(labelKey) ? row.get(labelKey).getAsString() : category;
                // admin-only takes precedence over enabled, both in the text and in the marker. A
                // row with enabled=false and admin_only=true therefore shows as admin-only.
                String state = adminOnly ? (en ? "admin-only" : "admin uniquement")
                        : enabled ? (en ? "enabled" : "activée")
                        : (en ? "disabled" : "désactivée");
                String locked = protectedCategory ? (en ? " §8(protected)" : " §8(protégée)") : "";
                String dot = adminOnly ? "§6★ " : enabled ? "§a● " : "§c○ ";
                source.sendFeedback(class_2561.method_43470(dot + label + " §8[" + category + "] §7" + state + locked));
            }
        }, error -> source.sendError(class_2561.method_43470("§c[VelneZa] " + error)));
    }

    private static void executeDressingCategorySet(FabricClientCommandSource source, String category, String mode) {
        DressingCategoryPolicy.adminSet(category, mode, json -> {
            boolean en = LanguageUtil.isEnglish();
            // The success message is built from the requested mode, not from the server reply in
            // json. Every spelling of admin-only is accepted here, "true" matches
            // case-insensitively, and anything else, null included, is reported as disabled.
            String m = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
            String message;
            if ("admin-only".equals(m) || "admin_only".equals(m) || "admin only".equals(m) || "adminonly".equals(m)) {
                message = en
                        ? "§6[VelneZa] Cosmetic category restricted to admins (admin-only): " + category
                        : "§6[VelneZa] Catégorie cosmétique restreinte aux administrateurs (admin-only) : " + category;
            } else if ("true".equalsIgnoreCase(mode)) {
                message = en ? "§a[VelneZa] Cosmetic category enabled: " + category
                        : "§a[VelneZa] Catégorie cosmétique activée : " + category;
            } else {
                message = en ? "§e[VelneZa] Cosmetic category disabled: " + category
                        : "§e[VelneZa] Catégorie cosmétique désactivée : " + category;
            }
            source.sendFeedback(class_2561.method_43470(message));
        }, error -> {
            boolean en = LanguageUtil.isEnglish();
            // Only these server error codes are translated. Any other code is shown to the admin
            // exactly as received.
            String message = switch (error) {
                case "dressing_category_protected" -> en
                        ? "Battle Music and Trainer Sprites cannot be disabled or restricted."
                        : "Les musiques de combat et les sprites de dresseur ne peuvent pas être désactivés ou restreints.";
                case "session_required" -> en
                        ? "Your VelneZa admin session is not active."
                        : "Votre session admin VelneZa n'est pas active.";
                case "dressing_category_unknown" -> en
                        ? "Unknown cosmetic category."
                        : "Catégorie cosmétique inconnue.";
                default -> error;
            };
            source.sendError(class_2561.method_43470("§c[VelneZa] " + message));
        });
    }

    /**
     * This boolean form maps to the same "true" and "false" strings that the literal branches
     * send.
     */
    private static void executeDressingCategorySet(FabricClientCommandSource source, String category, boolean enabled) {
        executeDressingCategorySet(source, category, enabled ? "true" : "false");
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildItemsAdminCommand() {
        return ClientCommandManager.literal("items")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("give")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((ctx, sb) -> suggestPlayers(sb))
                        .then(ClientCommandManager.argument("item", StringArgumentType.word())
                            .suggests((ctx, sb) -> suggestBackpackItems(sb))
                            .executes(ctx -> {
                                if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                executeItemGive(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        StringArgumentType.getString(ctx, "item"),
                                        1);
                                return 1;
                            })
                            .then(ClientCommandManager.argument("quantity", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    executeItemGive(
                                            ctx.getSource(),
                                            StringArgumentType.getString(ctx, "player"),
                                            StringArgumentType.getString(ctx, "item"),
                                            IntegerArgumentType.getInteger(ctx, "quantity"));
                                    return 1;
                                })))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCheezerArtistAdminCommand() {
        LiteralArgumentBuilder<FabricClientCommandSource> artist = ClientCommandManager.literal("artist")
                .then(ClientCommandManager.literal("list")
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        // The reply arrives later through the callback, so the 1 returned below
                        // only means the request was sent. Any failure is reported only by the
                        // callback.
                        CheezyApi.artists(true, response -> {
                            // A reply with no "success" field is treated as a failure. The fixed
                            // code stands in when the server gives no error text.
                            if (!response.has("success") || !response.get("success").getAsBoolean()) {
                                ctx.getSource().sendError(class_2561.method_43470("[VelneZa] " + (response.has("error") ? response.get("error").getAsString() : "CHEEZER_ARTIST_LIST_FAILED")));
                                return;
                            }
                            JsonArray rows = response.has("artists") && response.get("artists").isJsonArray()
                                    ? response.getAsJsonArray("artists") : new JsonArray();
                            // The count includes every array element, so it can exceed the number
                            // of lines printed when non-object rows are skipped below.
                            ctx.getSource().sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§a[VelneZa] Cheezer artists: " : "§a[VelneZa] Artistes Cheezer : ") + rows.size()));
                            for (JsonElement element : rows) {
                                if (!element.isJsonObject()) continue;
                                JsonObject row = element.getAsJsonObject();
                                String name = row.has("artist_name") ? row.get("artist_name").getAsString() : "?";
                                boolean active = row.has("active") && row.get("active").getAsBoolean();
                                // A row without "releases" shows 0. Likewise, missing "active"
                                // shows the inactive marker.
                                int releases = row.has("releases") ? row.get("releases").getAsInt() : 0;
                                ctx.getSource().sendFeedback(class_2561.method_43470((active ? "§a● " : "§7○ ") + name + " §8· §f" + releases + " " + (LanguageUtil.isEnglish() ? "releases" : "publications")));
                            }
                        });
                        return 1;
                    }))
                .then(ClientCommandManager.literal("add")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .executes(ctx -> setCheezerArtist(ctx.getSource(), StringArgumentType.getString(ctx, "player"), true))))
                .then(ClientCommandManager.literal("remove")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .executes(ctx -> setCheezerArtist(ctx.getSource(), StringArgumentType.getString(ctx, "player"), false))));

        // Unlike cosmetics, this node has no executes, so a bare "cheezer" or "cheezer artist" is
        // not a complete command.
        return ClientCommandManager.literal("cheezer")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(artist);
    }

    private static int setCheezerArtist(FabricClientCommandSource source, String player, boolean active) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CheezyApi.setArtist(player, active, response -> {
            // Same failure rule as the artist list: a missing or false "success" field counts as
            // failure, and the fixed code is shown when there is no "error".
            if (!response.has("success") || !response.get("success").getAsBoolean()) {
                source.sendError(class_2561.method_43470("[VelneZa] " + (response.has("error") ? response.get("error").getAsString() : "CHEEZER_ARTIST_UPDATE_FAILED")));
                return;
            }
            source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? (active ? "§a[VelneZa] Cheezer artist approved: " : "§e[VelneZa] Cheezer artist removed: ") + player
                    : (active ? "§a[VelneZa] Artiste Cheezer approuvé : " : "§e[VelneZa] Artiste Cheezer retiré : ") + player));
        });
        // As with the list command, 1 means only that the update was sent. Approval or removal is
        // confirmed in the callback.
        return 1;
    }
}
