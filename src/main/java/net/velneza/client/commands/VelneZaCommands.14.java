package net.velneza.client.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.dressing.api.AdminCatalogCache;
import net.velneza.dressing.api.DressingApiClient;
import net.velneza.items.ItemBackendClient;
import net.velneza.parcours.BackendApi;
import net.velneza.parcours.ParcoursCommands;

public class VelneZaCommands {
    private static void executeDressingGiveAll(FabricClientCommandSource source, String targetName) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;

        String targetUuid = resolvePlayerUuid(mc, targetName);
        if (targetUuid == null) {
            source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                    "§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetName,
                    "§8[§cVelneza§8] §cOnline player not found: " + targetName)));
            return;
        }

        source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                "§7[Admin] Déblocage de tout le Dressing pour §e" + targetName + "§7...",
                "§7[Admin] Unlocking the full Dressing for §e" + targetName + "§7...")));

        // The result is handled through mc.execute. The cosmetic catalog cache is invalidated only
        // on success.
        DressingApiClient.getInstance().unlockAllItems(targetUuid, targetName).thenAccept(result -> mc.execute(() -> {
            if (!result.success()) {
                source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                        "§c[Admin] Échec du give-all Dressing.",
                        "§c[Admin] Dressing give-all failed.")));
                return;
            }
            AdminCatalogCache.invalidate(AdminCatalogCache.Kind.COSMETIC);
            source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                    "§a[Admin] Dressing donné à §e" + targetName + "§a : §b" + result.added()
                            + "§a ajoutés, §7" + result.alreadyOwned() + " déjà possédés, " + result.total() + " au total.",
                    "§a[Admin] Dressing granted to §e" + targetName + "§a: §b" + result.added()
                            + "§a added, §7" + result.alreadyOwned() + " already owned, " + result.total() + " total.")));
        }));
    }

    private static void executeGiveAllMusicChips(FabricClientCommandSource source, String targetName, String targetUuid) {
        source.sendFeedback(net.minecraft.class_2561.method_43470("§7[Admin] Distribution de toutes les Music Chips pour " + targetName + "..."));
        ItemBackendClient.get().giveAllMusicChips(targetUuid, success -> {
            net.minecraft.class_310.method_1551().execute(() -> {
                if (success) {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §aToutes les musiques existantes ont été données à " + targetName + " !"));
                } else {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec du don des musiques pour " + targetName + "."));
                }
            });
        });
    }

    private static void executeItemGive(FabricClientCommandSource source, String targetName, String itemId, int quantity) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;

        String targetUuid = resolvePlayerUuid(mc, targetName);

        if (targetUuid == null) {
            source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetName));
            return;
        }

        // The item id is resolved only after the BACKPACK_ITEM catalog future completes. If that
        // future fails, this callback never runs and no feedback is sent.
        AdminCatalogCache.get(AdminCatalogCache.Kind.BACKPACK_ITEM).thenAccept(items -> {
            String resolvedItemId = resolveBackpackItemId(itemId);
            mc.execute(() -> source.sendFeedback(net.minecraft.class_2561.method_43470(adminTr(
                    "§7[Admin] Don de l'item §b" + resolvedItemId + "§7 (qté : "
                            + quantity + ") pour §e" + targetName + "§7...",
                    "§7[Admin] Giving item §b" + resolvedItemId + "§7 (qty: " + quantity
                            + ") to §e" + targetName + "§7..."))));
            ItemBackendClient.get().giveBackpackItem(targetUuid, resolvedItemId, quantity, null, success -> {
                mc.execute(() -> {
                    source.sendFeedback(net.minecraft.class_2561.method_43470(success
                            ? adminTr("§8[§cVelneza§8] §aDon confirmé par le backend.",
                            "§8[§cVelneza§8] §aGift confirmed by backend.")
                            : adminTr("§8[§cVelneza§8] §cÉchec du don de l'item " + resolvedItemId + ".",
                            "§8[§cVelneza§8] §cFailed to give item " + resolvedItemId + ".")));
                });
            });
        });
    }

    private static String adminTr(String fr, String en) {
        // English text is chosen only when LanguageUtil reports English. Otherwise the French text
        // is used.
        return net.velneza.util.LanguageUtil.isEnglish() ? en : fr;
    }

    private static void executeDressingGrantXp(FabricClientCommandSource source, String targetName, int xp, String type, String domain) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;

        String targetUuid = resolvePlayerUuid(mc, targetName);

        if (targetUuid == null) {
            source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetName));
            return;
        }

        // Only the exact value "global" is labelled as global XP. Any other type is labelled as
        // expertise for the given domain.
        String label = "global".equals(type) ? "XP Global" : "XP Expertise (" + domain + ")";
        source.sendFeedback(net.minecraft.class_2561.method_43470("§7[Admin] Ajout de §a" + xp + "§7 " + label + " pour §e" + targetName + "§7..."));

        DressingApiClient.getInstance().grantXp(targetUuid, targetName, xp, type, domain).thenAccept(response -> {
            mc.execute(() -> {
                // A null response means the grant failed. The phone data is force-synced only
                // after a grant succeeds.
                if (response != null) {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §a" + xp + " "  + label + " accordé à §e" + targetName + "§a."));
                    PhoneDataManager.forceSync();
                } else {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec de l'attribution d'XP. Vérifiez l'expertise."));
                }
            });
        });
    }

    private static final java.util.LinkedHashMap<String, String> PARCOURS_NAME_CACHE = new java.util.LinkedHashMap<>();
    private static long lastParcoursSuggestFetch = 0L;
    private static volatile boolean parcoursSuggestFetching = false;

    // Fetches the parcours list in the background so tab-completion suggests real parcours
    // names. Results are cached and, once filled, refreshed at most every 30 s; a failed or
    // empty fetch silently keeps the previous cache, since completion must never throw.
    private static void refreshParcoursSuggestions() {
        // The 30 s window is stamped before the request goes out, so a failed fetch still waits 30
        // s when the cache holds names. While the cache is empty, every call retries unless a
        // fetch is already running.
        long now = System.currentTimeMillis();
        if (parcoursSuggestFetching) return;
        boolean empty;
        synchronized (PARCOURS_NAME_CACHE) { empty = PARCOURS_NAME_CACHE.isEmpty(); }
        // With names cached, a fetch at t=0 blocks refreshes at t=20 s and allows one at t=31 s.
        if (!empty && now - lastParcoursSuggestFetch < 30_000) return;
        parcoursSuggestFetching = true;
        lastParcoursSuggestFetch = now;
        try {
            BackendApi.listParcours(list -> {
                try {
                    // A null or empty list returns early, and the finally block still clears the
                    // in-flight flag. The old names stay in place.
                    if (list == null || list.isEmpty()) return;
                    java.util.LinkedHashMap<String, String> fresh = new java.util.LinkedHashMap<>();
                    for (com.google.gson.JsonObject p : list) {
                        // Entries without a usable name are skipped. Names are trimmed, so " Foo "
                        // and "Foo" share one key and the later entry's display wins.
                        if (p == null || !p.has("name") || p.get("name").isJsonNull()) continue;
                        String name = p.get("name").getAsString().trim();
                        if (name.isEmpty()) continue;
                        String display;
                        // If the display name cannot be derived, the raw name is used instead, so
                        // one bad entry does not drop the whole list.
                        try { display = ParcoursCommands.getParcoursDisplayName(p); }
                        catch (Exception e) { display = name; }
                        fresh.put(name, display);
                    }
                    // The cache is replaced only by a non-empty result. Clearing and refilling
                    // under the lock means readers never see a half-filled map.
                    if (!fresh.isEmpty()) {
                        synchronized (PARCOURS_NAME_CACHE) {
                            PARCOURS_NAME_CACHE.clear();
                            PARCOURS_NAME_CACHE.putAll(fresh);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // The flag must be cleared on every path, or later calls would return early at
                    // the in-flight check forever.
                    parcoursSuggestFetching = false;
                }
            });
        } catch (Exception ignored) {
            // This covers listParcours throwing before its callback runs, where the finally block
            // above never executes.
            parcoursSuggestFetching = false;
        }
    }

    // Suggests cached parcours names whose start matches the typed text case-insensitively.
    // The tooltip shows the display name when it differs from the name.
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestParcoursNames(SuggestionsBuilder builder) {
        // The refresh runs in the background, so the first completion after startup can be empty.
        // Names appear on a later keystroke.
        refreshParcoursSuggestions();
        java.util.List<String> names;
        // A snapshot of the keys lets the loop run without holding the lock while the background
        // fetch may swap the cache.
        synchronized (PARCOURS_NAME_CACHE) { names = new java.util.ArrayList<>(PARCOURS_NAME_CACHE.keySet()); }
        String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        for (String name : names) {
            if (!name.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) continue;
            String display = PARCOURS_NAME_CACHE.get(name);
            // The cache may have been replaced since the snapshot, so a name can have no display
            // entry. It then gets a plain suggestion.
            if (display != null && !display.equalsIgnoreCase(name)) {
                builder.suggest(name, net.minecraft.class_2561.method_43470(display));
            } else {
                builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }

    private static final java.util.LinkedHashSet<String> KEY_CATEGORY_SUGGESTIONS = new java.util.LinkedHashSet<>(
            java.util.List.of("default", "Trainers_Sprites", "Special", "Battles_Music")
    );
    /**
     * Stamped only on the no-crates path, so the crate fetch runs at most once per 60 s while no
     * crates are cached.
     */
    private static long lastKeyCategoryFetch = 0L;

    /**
     * The set only grows. The four defaults always come first, and crate categories are added
     * trimmed and de-duplicated in first-seen order.
     */
    private static java.util.Collection<String> getKeyCategorySuggestions() {
        if (net.velneza.pokevent.PokeventCrateCache.hasCachedCrates()) {
            java.util.List<net.velneza.network.BackendSync.CrateInfo> cached = net.velneza.pokevent.PokeventCrateCache.getCachedCrates();
            synchronized (KEY_CATEGORY_SUGGESTIONS) {
                for (net.velneza.network.BackendSync.CrateInfo c : cached) {
                    if (c != null && c.category != null && !c.category.trim().isEmpty()) {
                        KEY_CATEGORY_SUGGESTIONS.add(c.category.trim());
                    }
                }
            }
        } else {
            long now = System.currentTimeMillis();
            if (now - lastKeyCategoryFetch > 60_000) {
                lastKeyCategoryFetch = now;
                // Categories from this fetch show up on a later call. Errors are ignored, and the
                // next attempt comes after 60 s.
                net.velneza.pokevent.PokeventCrateCache.fetchActiveCrates(false, crates -> {
                    synchronized (KEY_CATEGORY_SUGGESTIONS) {
                        for (net.velneza.network.BackendSync.CrateInfo c : crates) {
                            if (c != null && c.category != null && !c.category.trim().isEmpty()) {
                                KEY_CATEGORY_SUGGESTIONS.add(c.category.trim());
                            }
                        }
                    }
                }, err -> {});
            }
        }
        java.util.ArrayList<String> list;
        // A copy is returned so callers never iterate the shared set while a callback is adding to
        // it.
        synchronized (KEY_CATEGORY_SUGGESTIONS) { list = new java.util.ArrayList<>(KEY_CATEGORY_SUGGESTIONS); }
        return list;
    }


    private static void executeGiveKey(FabricClientCommandSource source, String targetName, int quantity, String category) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // A blank or "default" category in any case sends a null category and adds no label to the
        // messages.
        boolean hasCat = category != null && !category.trim().isEmpty() && !"default".equalsIgnoreCase(category.trim());
        String catLabel = hasCat ? " [" + category.trim() + "]" : "";
        source.sendFeedback(net.minecraft.class_2561.method_43470("§7[Admin] Attribution de §6" + quantity + " jetons/clés" + catLabel + "§7 pour §e" + targetName + "§7..."));

        net.velneza.network.BackendSync.giveTokensAsync(targetName, quantity, hasCat ? category.trim() : null, success -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §aAttribution réussie ! §e" + targetName + "§a a reçu ses jetons/clés" + catLabel + "§a."));
            });
        }, err -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + err));
            });
        });
    }

    // ========== HELPERS - CASE REWARDS ADMIN ==========

    private static void executePendingClaims(FabricClientCommandSource source, String playerFilter) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        source.sendFeedback(net.minecraft.class_2561.method_43470(
                "§7[Admin] Chargement des lots en attente de remise..."));

        net.velneza.network.BackendSync.fetchPendingClaimsAsync(playerFilter,
                payload -> mc.execute(() -> {
                    try {
                        // Missing fields fall back to 0, empty arrays, "?" or ID -1, so a partial
                        // payload still prints.
                        int total = payload.has("total_items") ? payload.get("total_items").getAsInt() : 0;
                        int requested = payload.has("requested_items") ? payload.get("requested_items").getAsInt() : 0;
                        com.google.gson.JsonArray players = payload.has("players")
                                && payload.get("players").isJsonArray()
                                ? payload.getAsJsonArray("players") : new com.google.gson.JsonArray();
                        if (players.isEmpty()) {
                            source.sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§8[§6Caisses§8] §aAucun lot en attente de remise."));
                            return;
                        }
                        source.sendFeedback(net.minecraft.class_2561.method_43470(
                                "§6§l── Lots en attente de remise (" + total + ", dont "
                                        + requested + " demandé" + (requested > 1 ? "s" : "") + ") ──"));
                        for (com.google.gson.JsonElement pel : players) {
                            if (!pel.isJsonObject()) continue;
                            com.google.gson.JsonObject p = pel.getAsJsonObject();
                            String username = p.has("username") ? p.get("username").getAsString() : "?";
                            com.google.gson.JsonArray items = p.has("items")
                                    && p.get("items").isJsonArray()
                                    ? p.getAsJsonArray("items") : new com.google.gson.JsonArray();
                            source.sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§e• §f" + username + " §7— " + items.size() + " lot"
                                            + (items.size() > 1 ? "s" : "")));
                            for (com.google.gson.JsonElement iel : items) {
                                if (!iel.isJsonObject()) continue;
                                com.google.gson.JsonObject it = iel.getAsJsonObject();
                                String name = it.has("name") ? it.get("name").getAsString() : "?";
                                String crate = it.has("crate") ? it.get("crate").getAsString() : "?";
                                int id = it.has("id") ? it.get("id").getAsInt() : -1;
                                int ageH = it.has("age_hours") ? it.get("age_hours").getAsInt() : 0;
                                boolean asked = it.has("requested") && it.get("requested").getAsBoolean();
                                int count = it.has("request_count") ? it.get("request_count").getAsInt() : 0;
                                // Ages of 24 h and over are shown in whole days, rounded down: 50
                                // h gives "2 j", 23 h gives "23 h".
                                String age = ageH >= 24 ? (ageH / 24) + " j" : ageH + " h";
                                // The reminder count is shown only above 1, that is, only when the
                                // request was repeated.
                                String state = asked
                                        ? "§adem. il y a " + age + (count > 1 ? " §c(" + count + " relances)" : "")
                                        : "§8gagné, pas encore demandé (" + age + ")";
                                source.sendFeedback(net.minecraft.class_2561.method_43470(
                                        "    §f" + name + " §7[" + crate + "] §7— " + state + " §8(ID " + id + ")"));
                            }
                        }
                        source.sendFeedback(net.minecraft.class_2561.method_43470(
                                "§7Remettre puis valider avec §f/velneza admin cases-resolve §7ou depuis le menu admin."));
                    } catch (Exception e) {
                        // Malformed JSON, such as a non-numeric age_hours, ends the listing with
                        // this one message and does not escape the executor task.
                        source.sendFeedback(net.minecraft.class_2561.method_43470("§cErreur d'affichage : " + e.getMessage()));
                    }
                }),
                err -> mc.execute(() -> source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + err))));
    }

    private static void executeCasesClearOrClaimAll(FabricClientCommandSource source, String targetName, String action) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Any action other than "clear-all" is labelled as validation. The action string itself is
        // passed through unchanged.
        String actionLabel = "clear-all".equals(action) ? "réinitialisation" : "validation en obtenue";
        source.sendFeedback(net.minecraft.class_2561.method_43470(
                "§7[Admin] Lancement de la " + actionLabel + " des caisses Pokévent de §e" + targetName + "§7..."));

        net.velneza.network.BackendSync.clearOrClaimAllCasesAsync(targetName, action, success -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470(
                        "§8[§cVelneza§8] §aOpération de " + actionLabel + " effectuée avec succès pour §e" + targetName + "§a."));
            });
        }, err -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + err));
            });
        });
    }

    private static void executeResolveAllClaims(FabricClientCommandSource source, String username) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§6Caisses Admin§8] §eValidation de tous les lots pour " + username + "..."));

        net.velneza.network.BackendSync.resolveAllClaimsAsync(username, count -> {
            mc.execute(() -> {
                // Tracking stops only when it follows this same player, compared
                // case-insensitively. Tracking of another player is kept.
                if (net.velneza.client.admin.AdminCaseClaimTracker.isTracking() && 
                    net.velneza.client.admin.AdminCaseClaimTracker.getTargetPlayer().equalsIgnoreCase(username)) {
                    net.velneza.client.admin.AdminCaseClaimTracker.stopTracking();
                }
                if (mc.field_1724 != null) {
                    mc.field_1724.method_5783(net.minecraft.class_3417.field_15195, 1.0f, 1.0f);
                }
                
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§6Caisses Admin§8] §aSuccès ! §f" + count + " §alot(s) de §e" + username + " §aont été marqués comme remis et supprimés."));
            });
        }, err -> {
            mc.execute(() -> {
                source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cCaisses Admin§8] §cÉchec : " + err));
            });
        });
    }


    // ========== HELPERS ==========

    private static String resolvePlayerUuid(net.minecraft.class_310 mc, String name) {
        // Names are matched case-insensitively against the entries of method_2880(), and the first
        // match wins. The UUID is returned lowercase without hyphens, 32 hex characters. It is
        // null when mc.method_1562() is null or no entry matches.
        if (mc.method_1562() == null) return null;
        return mc.method_1562().method_2880().stream()
                .filter(e -> e.method_2966().getName().equalsIgnoreCase(name))
                .map(e -> e.method_2966().getId().toString().replace("-", "").toLowerCase())
                .findFirst().orElse(null);
    }

    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestPlayers(com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.method_1562() != null) {
            // Offers every name from method_2880(). The list is empty when mc.method_1562() is
            // null.
            return net.minecraft.class_2172.method_9264(mc.method_1562().method_2880().stream().map(entry -> entry.method_2966().getName()), builder);
        }
        return builder.buildFuture();
    }

    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestPermitTypes(com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        return net.minecraft.class_2172.method_9265(java.util.List.of("CREATION", "FEATURE", "CINEMATIC", "AUDIO", "PUZZLE", "CREATION-UNLIMITED", "ARENA-UNLIMITED", "STRUCTURE-UNLIMITED", "FEATURE-UNLIMITED", "NPC-UNLIMITED", "WO-UNLIMITED", "CINEMATIC-UNLIMITED", "AUDIO-UNLIMITED", "PUZZLE-UNLIMITED"), builder);
    }



    private static void sendAdminAction(FabricClientCommandSource source, String endpoint, com.google.gson.JsonObject extraData) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;

        // This is a top-level copy of the keys, so adding or removing keys on one object does not
        // affect the other. The value elements themselves are shared.
        com.google.gson.JsonObject checkData = new com.google.gson.JsonObject();
        for (String key : extraData.keySet()) {
            checkData.add(key, extraData.get(key));
        }

        net.minecraft.class_310 mcThread = net.minecraft.class_310.method_1551();
        net.velneza.pokevent.PokeventCrypto.sendSignedAdminRequest(
                endpoint, checkData, extraData,
                response -> mcThread.execute(() -> {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §2Action administrative exécutée avec succès !"));
                }),
                errorMsg -> mcThread.execute(() -> {
                    source.sendFeedback(net.minecraft.class_2561.method_43470("§8[§cVelneza§8] §cErreur Backend: " + errorMsg));
                })

        );
    }



    private static void executeGlobalBan(FabricClientCommandSource source, String targetPlayer) {
        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        payload.addProperty("targetUsername", targetPlayer);
        // The action is logged right after the request is sent, before any backend reply. It is
        // logged even when sendAdminAction returns early.
        sendAdminAction(source, "/api/pokevent/admin/global-ban", payload);
        net.velneza.pokevent.PokeventCommands.logAdminAction("Globally banned player: " + targetPlayer);
    }

    private static void executeGlobalUnban(FabricClientCommandSource source, String targetPlayer) {
        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        payload.addProperty("targetUsername", targetPlayer);
        // As with the ban, the unban is logged whatever the backend answers.
        sendAdminAction(source, "/api/pokevent/admin/global-unban", payload);
        net.velneza.pokevent.PokeventCommands.logAdminAction("Globally unbanned player: " + targetPlayer);
    }


}
