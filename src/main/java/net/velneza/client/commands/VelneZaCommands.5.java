package net.velneza.client.commands;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.headevent.HeadEventApi;
import net.velneza.headevent.HeadEventEditMode;
import net.velneza.headevent.HeadEventManager;
import net.velneza.headevent.gui.AdminHeadEventMenuScreen;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client-side command tree.
 */
public class VelneZaCommands {
    private static void executeEventInfo(FabricClientCommandSource source) {
        boolean en = LanguageUtil.isEnglish();
        source.sendFeedback(class_2561.method_43470(en ? "§8[§bVelneZa§8] §7Synchronizing active hunts..." : "§8[§bVelneZa§8] §7Synchronisation des chasses en cours..."));

        // Both refreshes start before anything waits, so they run concurrently. The command
        // returns right after the "synchronizing" line, before any data arrives.
        CompletableFuture<Boolean> headRefresh = HeadEventManager.get().refreshActiveEventAsync();
        CompletableFuture<Boolean> safariRefresh = SafariHuntManager.get().refreshActiveEventAsync();

        // Display on the client thread once both refreshes are done
        CompletableFuture.allOf(headRefresh, safariRefresh).whenComplete((ignored, failure) -> {
            // allOf fails if either refresh fails, so a single failed feed still marks the sync as
            // failed. Only exceptional completion counts; the Boolean results are never read.
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                // The callback may run on whatever thread completed the futures, so display is
                // posted to the client thread. When no client instance is returned, nothing is
                // shown at all.
                mc.execute(() -> displayEventInfo(source, failure != null));
            }
        });
    }

    /**
     * Reads the managers' current state after the refresh attempt. Head and safari blocks are
     * independent, so both can be printed in one run.
     */
    private static void displayEventInfo(FabricClientCommandSource source, boolean syncFailed) {
        boolean en = LanguageUtil.isEnglish();
        boolean headActive = HeadEventManager.get().hasActiveEvent();
        boolean safariActive = SafariHuntManager.get().hasActiveEvent();

        // With nothing active, a failed sync cannot confirm that no event exists. It therefore
        // reports an error instead of "no active hunt".
        if (!headActive && !safariActive) {
            if (syncFailed) {
                source.sendError(class_2561.method_43470(en
                    ? "§c[VelneZa] Active hunts could not be synchronized. The server state is unknown; retry in a few seconds."
                    : "§c[VelneZa] Impossible de synchroniser les chasses. L'état serveur est inconnu ; réessayez dans quelques secondes."));
            } else {
                source.sendFeedback(class_2561.method_43470(en ? "§7[VelneZa] No active hunt event at the moment." : "§7[VelneZa] Aucun événement de chasse en cours actuellement."));
            }
            return;
        }
        // With at least one event active, the cached state is still shown, but only after this
        // warning.
        if (syncFailed) {
            source.sendFeedback(class_2561.method_43470(en
                ? "§8[§bVelneZa§8] §eOne hunt feed is temporarily unavailable; displaying the confirmed state."
                : "§8[§bVelneZa§8] §eUn flux de chasse est temporairement indisponible ; affichage de l'état confirmé."));
        }

        if (headActive) {
            HeadEventManager mgr = HeadEventManager.get();
            // The English title is used only when it is non-blank; otherwise the default title is
            // used.
            String title = (en && !mgr.getTitleEn().isBlank()) ? mgr.getTitleEn() : mgr.getTitle();
            
            long remainingMs = mgr.getEndTimeMs() - System.currentTimeMillis();
            // Clamped so an ended event shows 00:00 instead of a negative time. Integer division
            // truncates; for example, 125500 ms gives 125 s, shown as "02:05". Minutes are not
            // capped at 60, so 3725 s shows as "62:05".
            long remainingSec = Math.max(0, remainingMs / 1000);
            long m = remainingSec / 60;
            long s = remainingSec % 60;
            // Locale.ROOT keeps ASCII digits whatever the player's locale is.
            String timeStr = String.format(Locale.ROOT, "%02d:%02d", m, s);
            
            // A blank category shows only the instance type. Otherwise the result reads "Category
            // (Type)".
            String loc = mgr.getCategoryName().isBlank() ? mgr.getInstanceType() : mgr.getCategoryName() + " (" + mgr.getInstanceType() + ")";

            source.sendFeedback(class_2561.method_43470((en ? "§8[§bVelneZa§8] §b§l☠ HEAD HUNT ACTIVE §8· §f" : "§8[§bVelneZa§8] §b§l☠ CHASSE AUX TÊTES EN COURS §8· §f") + title));
            // The community tag appears only in community mode and only when the tag is non-blank.
            source.sendFeedback(class_2561.method_43470((en ? "§fMode: §a" : "§fMode : §a") + mgr.getMode() + (mgr.isCommunityMode() && !mgr.getCommunityTag().isBlank() ? " §7(§d[" + mgr.getCommunityTag() + "]§7)" : "") + (en ? " §7| §fLocation: §b" : " §7| §fLieu : §b") + loc));
            source.sendFeedback(class_2561.method_43470(en ? "§fObjective: §eFind and click the hidden player heads in the area!" : "§fObjectif : §eTrouvez et faites un clic droit sur les têtes cachées dans la zone !"));
            source.sendFeedback(class_2561.method_43470(en ? "§fScoring: §a+3 pts §7per head found." : "§fBarème : §a+3 pts §7par tête trouvée."));
            // The battle line needs win mode BATTLE (case-insensitive) and a positive target. A
            // target of 0 or less hides it.
            if ("BATTLE".equalsIgnoreCase(mgr.getWinMode()) && mgr.getBattleTarget() > 0) {
                source.sendFeedback(class_2561.method_43470(en ? "§fWin condition: §cFirst to " + mgr.getBattleTarget() + " heads wins the Battle!" : "§fCondition de victoire : §cPremier à " + mgr.getBattleTarget() + " têtes remporte la Battle !"));
            }
            source.sendFeedback(class_2561.method_43470((en ? "§fTime remaining: §b" : "§fTemps restant : §b") + timeStr));
            // A rank of 0 or less is shown as "-", meaning unranked.
            source.sendFeedback(class_2561.method_43470(en
                    ? "§eHeads found: §a" + mgr.getMyItemsCount() + "§7/§f" + mgr.getTotalHeads() + " §7| §eScore: §6" + mgr.getMyScore() + " pts §7| §eRank: §b#" + (mgr.getMyRank() > 0 ? mgr.getMyRank() : "-") + "§7/§f" + mgr.getTotalParticipants()
                    : "§eTêtes trouvées : §a" + mgr.getMyItemsCount() + "§7/§f" + mgr.getTotalHeads() + " §7| §eScore : §6" + mgr.getMyScore() + " pts §7| §eRang : §b#" + (mgr.getMyRank() > 0 ? mgr.getMyRank() : "-") + "§7/§f" + mgr.getTotalParticipants()));
        }

        if (safariActive) {
            SafariHuntManager mgr = SafariHuntManager.get();
            String title = (en && !mgr.getTitleEn().isBlank()) ? mgr.getTitleEn() : mgr.getTitle();
            
            long remainingMs = mgr.getEndTimeMs() - System.currentTimeMillis();
            long remainingSec = Math.max(0, remainingMs / 1000);
            long m = remainingSec / 60;
            long s = remainingSec % 60;
            String timeStr = String.format(Locale.ROOT, "%02d:%02d", m, s);

            // Only hunt type SAFARI maps to the safari world. Any other value, including null,
            // falls through to the wild worlds.
            String allowedLoc = "SAFARI".equalsIgnoreCase(mgr.getHuntType()) ? (en ? "Safari World (/safari)" : "Monde Safari (/safari)") : (en ? "Wild & Community Worlds (/wild)" : "Mondes Sauvage & Communauté (/wild)");

            source.sendFeedback(class_2561.method_43470((en ? "§8[§bVelneZa§8] §a§l✦ SAFARI / WILD HUNT ACTIVE §8· §f" : "§8[§bVelneZa§8] §a§l✦ CHASSE SAFARI / WILD EN COURS §8· §f") + title));
            source.sendFeedback(class_2561.method_43470((en ? "§fMode: §a" : "§fMode : §a") + mgr.getMode() + (mgr.isCommunityMode() && !mgr.getCommunityTag().isBlank() ? " §7(§d[" + mgr.getCommunityTag() + "]§7)" : "") + (en ? " §7| §fAllowed Area: §b" : " §7| §fZone autorisée : §b") + allowedLoc));
            source.sendFeedback(class_2561.method_43470(en ? "§fObjective: §eCatch the target Pokémon as fast as possible (first-come, first-served)!" : "§fObjectif : §eCapturez les Pokémon cibles le plus vite possible (premier arrivé, premier servi) !"));
            source.sendFeedback(class_2561.method_43470(en ? "§fScoring: §7Normal: §a+5 pts §7| Shiny: §e+15 pts §7| Radiant: §d+30 pts" : "§fBarème : §7Normal : §a+5 pts §7| Shiny : §e+15 pts §7| Radiant : §d+30 pts"));
            if ("BATTLE".equalsIgnoreCase(mgr.getWinMode()) && mgr.getBattleTarget() > 0) {
                source.sendFeedback(class_2561.method_43470(en ? "§fWin condition: §cFirst to " + mgr.getBattleTarget() + " points wins the Battle!" : "§fCondition de victoire : §cPremier à " + mgr.getBattleTarget() + " points remporte la Battle !"));
            }
            if (mgr.isRerollEnabled()) {
                long rerollMs = mgr.getNextRerollAtMs() - System.currentTimeMillis();
                // Same clamping and mm:ss format as the remaining-time display.
                long rerollSec = Math.max(0, rerollMs / 1000);
                long rm = rerollSec / 60;
                long rs = rerollSec % 60;
                String rerollTime = String.format(Locale.ROOT, "%02d:%02d", rm, rs);
                // The rotation index is shown 1-based, so index 0 displays as "#1".
                source.sendFeedback(class_2561.method_43470(en ? "§fAutomatic reroll: §aON §7· Rotation #" + (mgr.getRotationIndex() + 1) + " §7· Next list in §e" + rerollTime : "§fReroll automatique : §aON §7· Rotation n°" + (mgr.getRotationIndex() + 1) + " §7· Prochaine liste dans §e" + rerollTime));
            }
            source.sendFeedback(class_2561.method_43470((en ? "§fTime remaining: §b" : "§fTemps restant : §b") + timeStr));
            // With reroll on, the count covers only the current rotation; otherwise it covers the
            // whole event.
            source.sendFeedback(class_2561.method_43470(en
                    ? "§eTargets captured: §a" + (mgr.isRerollEnabled() ? mgr.getMyRotationItemsCount() : mgr.getMyItemsCount()) + "§7/§f" + mgr.getTotalPokemon() + " §7| §eScore: §6" + mgr.getMyScore() + " pts §7| §eRank: §b#" + (mgr.getMyRank() > 0 ? mgr.getMyRank() : "-") + "§7/§f" + mgr.getTotalParticipants()
                    : "§eCibles capturées : §a" + (mgr.isRerollEnabled() ? mgr.getMyRotationItemsCount() : mgr.getMyItemsCount()) + "§7/§f" + mgr.getTotalPokemon() + " §7| §eScore : §6" + mgr.getMyScore() + " pts §7| §eRang : §b#" + (mgr.getMyRank() > 0 ? mgr.getMyRank() : "-") + "§7/§f" + mgr.getTotalParticipants()));
            source.sendFeedback(class_2561.method_43470(en ? "§6Tip: Use §e/velneza safari-hunt§6 to view target species and claims!" : "§6Astuce : Fais §e/velneza safari-hunt§6 pour voir les espèces cibles et les captures !"));
        }
    }

    /**
     * requires hides the subtree from non-admins. Each handler checks again and returns 0 when the
     * check fails. Admin messages here are French only and do not follow LanguageUtil.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildHeadHuntAdminSubcommand(String literal) {
        return ClientCommandManager.literal(literal)
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            AdminHeadEventMenuScreen.openDeferred();
                            return 1;
                        })
                        .then(ClientCommandManager.literal("menu")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    AdminHeadEventMenuScreen.openDeferred();
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("edit-mode")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    class_310 mc = class_310.method_1551();
                                    // Without a player, the toggle is skipped but the command
                                    // still returns 1.
                                    if (mc.field_1724 != null) {
                                        // A null category toggles edit mode without a category.
                                        HeadEventEditMode.toggle(mc.field_1724, null);
                                    }
                                    return 1;
                                })
                                .then(ClientCommandManager.argument("category", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                            // greedyString takes the rest of the line, so a
                                            // category may contain spaces.
                                            String cat = StringArgumentType.getString(context, "category");
                                            class_310 mc = class_310.method_1551();
                                            if (mc.field_1724 != null) {
                                                HeadEventEditMode.toggle(mc.field_1724, cat);
                                            }
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("edit")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    class_310 mc = class_310.method_1551();
                                    if (mc.field_1724 != null) {
                                        HeadEventEditMode.toggle(mc.field_1724, null);
                                    }
                                    return 1;
                                })
                                .then(ClientCommandManager.argument("category", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                            String cat = StringArgumentType.getString(context, "category");
                                            class_310 mc = class_310.method_1551();
                                            if (mc.field_1724 != null) {
                                                HeadEventEditMode.toggle(mc.field_1724, cat);
                                            }
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("finish")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    HeadEventManager mgr = HeadEventManager.get();
                                    // Returns 0 when no event is active. The event id comes from
                                    // the locally cached state.
                                    if (!mgr.hasActiveEvent()) {
                                        context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Head Hunt actif."));
                                        return 0;
                                    }
                                    // The result arrives later through the callback. The command
                                    // returns 1 before the outcome is known.
                                    HeadEventApi.finishEvent(mgr.getEventId(), success -> {
                                        context.getSource().sendFeedback(class_2561.method_43470(success ? "§a[Admin] Head Hunt terminé avec succès." : "§c[Admin] Échec de la fermeture du Head Hunt."));
                                    });
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("force-finish")
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    HeadEventManager mgr = HeadEventManager.get();
                                    if (!mgr.hasActiveEvent()) {
                                        context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Head Hunt actif."));
                                        return 0;
                                    }
                                    // Same flow as "finish", but calls the force variant of the
                                    // API.
                                    HeadEventApi.forceFinishEvent(mgr.getEventId(), success -> {
                                        context.getSource().sendFeedback(class_2561.method_43470(success ? "§a[Admin] Head Hunt forcé à la fermeture avec succès." : "§c[Admin] Échec du force-finish du Head Hunt."));
                                    });
                                    return 1;
                                }));
    }

}
