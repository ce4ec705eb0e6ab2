package net.velneza.client.commands;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.community.CommunityCommands;
import net.velneza.pokeadventure.PokeAdventureAdminCommands;
import net.velneza.pokeadventure.PokeAdventureAdminScreen;
import net.velneza.pokeadventure.PokeAdventureHttp;
import net.velneza.pokeadventure.PokeAdventureLab2DScreen;
import net.velneza.pokeadventure.PokeAdventureMultiplayerScreen;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_746;

public class VelneZaCommands {

    // Parcours edit state
    public static final java.util.List<java.util.Map<String, Object>> editingRings
        = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static final java.util.List<String> editingPlaylist = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static int editingDifficulty = 0;
    public static final java.util.List<String> editingParcoursType = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static final java.util.List<String> editingMobility = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * An empty name means no session is loaded; edit-mode refuses to run until add or edit has set
     * it.
     */
    public static String editingName = "";
    public static String editingDisplayName = "";
    public static String editingRingColor = "green";
    /**
     * 300000 ms is 5 minutes. It is also the fallback applied when an edited course has no
     * max_time_ms.
     */
    public static long editingMaxTimeMs = 300000L;

    /**
     * Built once when the class loads. It feeds tab suggestions only. The lb type arguments are
     * plain words, so a value outside this set still reaches npcLbCreate or woLbCreate.
     */
    private static final java.util.Set<String> VALID_LB_TYPES =
        new java.util.HashSet<>(java.util.Arrays.asList(net.velneza.leaderboard.LeaderboardCache.ALL_TYPES));

    /**
     * Registers the whole client command tree in one pass. The /velneza root carries user
     * subcommands and an admin subtree, and several subcommands are also registered again as
     * standalone roots. The standalone copies of shinyhunt and tuto repeat their lambdas rather
     * than sharing them, so a behaviour change must be made in both copies. Builder methods such
     * as buildArenaOrStructureCommand are called once per place they are attached, so each place
     * gets its own node instance.
     */
    public static void register(com.mojang.brigadier.CommandDispatcher<net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource> dispatcher, net.minecraft.class_7157 registryAccess) {

        LiteralArgumentBuilder<FabricClientCommandSource> builder = literal("velneza")
            .executes(context -> {
                // The flag defers opening the welcome screen to a later tick instead of opening it
                // from inside the command.
                net.velneza.client.VelneZaClient.openWelcomeScreenNextTick = true;
                return 1;
            })
            .then(literal("poke-adventure")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // The access check is asynchronous. Both the success and the failure branches
                    // hop back through mc.execute before touching the screen or chat. A response
                    // without can_play counts as denied, and only a true value opens the screen.
                    PokeAdventureHttp.json("/access", null)
                        .thenAccept(access -> mc.execute(() -> {
                            if (access.has("can_play") && access.get("can_play").getAsBoolean()) {
                                mc.method_1507(new PokeAdventureLab2DScreen(null));
                            } else {
                                context.getSource().sendError(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish()
                                        ? "PokéAdventure is closed or you are not on its beta whitelist."
                                        : "PokéAdventure est fermé ou vous ne figurez pas sur sa whitelist bêta."));
                            }
                        }))
                        .exceptionally(error -> {
                            mc.execute(() -> context.getSource().sendError(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish()
                                    ? "Could not verify PokéAdventure access. Please log in and retry."
                                    : "Impossible de vérifier l’accès PokéAdventure. Connectez-vous et réessayez.")));
                            return null;
                        });
                    return 1;
                })
                .then(literal("invitations").executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // The screen receives whatever field_1755 holds when the queued task runs as
                    // its argument.
                    mc.execute(() -> mc.method_1507(new PokeAdventureMultiplayerScreen(mc.field_1755)));
                    return 1;
                }))
            )
            .then(literal("safari-battle")
                .then(literal("resume")
                    .then(argument("battle_id", StringArgumentType.word())
                        .executes(context -> {
                            net.velneza.safari.SafariNpcClient.get().resumeBattleRecovery(
                                StringArgumentType.getString(context, "battle_id"));
                            return 1;
                        })))
                .then(literal("abandon")
                    .then(argument("battle_id", StringArgumentType.word())
                        .executes(context -> {
                            net.velneza.safari.SafariNpcClient.get().abandonBattleRecovery(
                                StringArgumentType.getString(context, "battle_id"));
                            return 1;
                        })))
            )
            .then(literal("shinyhunt")
                .then(literal("hud")
                    .executes(context -> {
                        net.velneza.client.phone.PhoneState s = net.velneza.client.phone.PhoneDataManager.getState();
                        if (s != null && s.shinyHunt != null) {
                            // The HUD flag flips and is saved in the background. With no phone
                            // state or no shinyHunt data nothing changes, no message is sent, and
                            // the command still returns 1.
                            s.shinyHunt.hudEnabled = !s.shinyHunt.hudEnabled;
                            net.velneza.client.phone.PhoneDataManager.saveAsync();
                            boolean on = s.shinyHunt.hudEnabled;
                            boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
                            // § sequences are chat colour codes; yellow prefix, green for enabled,
                            // red for disabled.
                            context.getSource().sendFeedback(class_2561.method_43470((isEn ? "§e[Shiny Hunt] §fIn-game HUD: " : "§e[Shiny Hunt] §fHUD en jeu : ") + (on ? (isEn ? "§aENABLED" : "§aACTIVÉ") : (isEn ? "§cDISABLED" : "§cDÉSACTIVÉ"))));
                        }
                        return 1;
                    })
                )
            )
            .then(literal("tuto")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                    return 1;
                })
                .then(literal("menu")
                    .executes(context -> {
                        class_310 mc = class_310.method_1551();
                        net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                        return 1;
                    })
                )
                .then(literal("gui")
                    .executes(context -> {
                        class_310 mc = class_310.method_1551();
                        net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                        return 1;
                    })
                )
                .then(argument("page", IntegerArgumentType.integer(1, 7))
                    .executes(context -> {
                        class_310 mc = class_310.method_1551();
                        int page = IntegerArgumentType.getInteger(context, "page") - 1;
                        net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false, page);
                        return 1;
                    })
                )
                .then(literal("reset")
                    .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                    .executes(context -> {
                        net.velneza.client.phone.PhoneState s = net.velneza.client.phone.PhoneDataManager.getState();
                        if (s != null) {
                            s.tutorialCompleted = false;
                            net.velneza.client.phone.PhoneDataManager.saveAsync();
                        }
                        net.velneza.client.tutorial.TutorialManager.resetPingState();
                        context.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§a[VelneZa] Tutorial status reset (unseen)." : "§a[VelneZa] Statut tutoriel réinitialisé (non vu)."));
                        return 1;
                    })
                )
            )
            .then(literal("crates")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // The screen is set at least 100 ms after the command has returned. The
                    // delayed executor runs on a background pool thread, so method_1507 is routed
                    // back through mc.execute rather than called on that thread.
                    java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                        mc.execute(() -> mc.method_1507(new net.velneza.pokevent.PokeventCrateScreen()));
                    });
                    return 1;
                })
            )
            .then(literal("cases")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                        mc.execute(() -> mc.method_1507(new net.velneza.pokevent.PokeventCrateScreen()));
                    });
                    return 1;
                })
            )
            .then(literal("tracknpc")
                .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("npcId", StringArgumentType.word())
                    .executes(context -> {
                        String id = StringArgumentType.getString(context, "npcId");
                        net.velneza.npc.NpcGlowTracker.toggleGlow(id, "NPC");
                        return 1;
                    })
                    .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("displayName", StringArgumentType.greedyString())
                        .executes(context -> {
                            String id = StringArgumentType.getString(context, "npcId");
                            // The display name takes the rest of the line, and underscores become
                            // spaces, so "Prof_Oak" is shown as "Prof Oak". Without it the label
                            // is "NPC".
                            String name = StringArgumentType.getString(context, "displayName").replace("_", " ");
                            net.velneza.npc.NpcGlowTracker.toggleGlow(id, name);
                            return 1;
                        })
                    )
                )
            )
            .then(literal("login")
                .then(argument("password", StringArgumentType.string())
                    .executes(context -> {
                        String password = StringArgumentType.getString(context, "password");
                        executeLogin(context.getSource(), password);
                        return 1;
                    })
                )
            )
            .then(literal("register")
                .then(argument("password", StringArgumentType.string())
                    .then(argument("confirmPassword", StringArgumentType.string())
                        .executes(context -> {
                            String password = StringArgumentType.getString(context, "password");
                            String confirmPassword = StringArgumentType.getString(context, "confirmPassword");
                            executeRegister(context.getSource(), password, confirmPassword);
                            return 1;
                        })
                    )
                )
            )
            .then(buildArenaOrStructureCommand("arena"))
            .then(buildArenaOrStructureCommand("gyms"))
            .then(buildArenaOrStructureCommand("structures"))
            .then(buildArenaOrStructureCommand("structure"))
            .then(literal("campaigns")
                .executes(context -> {
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().method_1507(new net.velneza.arena.gui.StructureCampaignBrowserScreen(null));
                    });
                    return 1;
                })
            )
            .then(literal("discord-link")
                .executes(context -> {
                    executeDiscordLink(context.getSource());
                    return 1;
                })
            )
            .then(literal("parcours")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // Nothing is sent when field_1724 is null, and the command still returns 1.
                    if (mc.field_1724 != null) {
                        mc.field_1724.field_3944.method_45731("warp OnyxParcours");
                    }
                    return 1;
                })
                .then(literal("menu")
                    .executes(context -> {
                        net.velneza.parcours.ParcoursMenuScreen.openDeferred();
                        return 1;
                    })
                )
                .then(literal("gui")
                    .executes(context -> {
                        net.velneza.parcours.ParcoursMenuScreen.openDeferred();
                        return 1;
                    })
                )
                .then(literal("leave")
                    .executes(context -> {
                        net.velneza.parcours.ParcoursManager.stopParcours();
                        context.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cYou left the course." : "§cVous avez quitté le parcours."));
                        return 1;
                    })
                )
                .then(literal("score")
                    .executes(ctx -> {
                        net.velneza.parcours.BackendApi.getMyScore(data -> {
                            if (data == null) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cServer communication error." : "§cErreur de communication avec le serveur."));
                                return;
                            }
                            // The response must carry points. The two counts fall back to 0, so a
                            // reply of {"points":120} prints "120 pts (0/0)".
                            int pts = data.get("points").getAsInt();
                            int completed = data.has("completed_count") ? data.get("completed_count").getAsInt() : 0;
                            int total = data.has("total_count") ? data.get("total_count").getAsInt() : 0;
                            
                            ctx.getSource().sendFeedback(class_2561.method_43470((net.velneza.util.LanguageUtil.isEnglish() ? "§6Your points: §f" : "§6Tes points : §f") + pts + " §6pts §7(" + completed + "/" + total + ")"));
                        });
                        return 1;
                    })
                )
            )
            .then(net.velneza.portalteams.PortalTeamsCommands.buildPortalTeamsSubcommand("portal-teams"))
            .then(net.velneza.social.SocialTradeCommands.buildTradeSubcommand())
            .then(OnyxSpeakerCommands.build())
            .then(literal("band")
                .then(literal("leave")
                    .executes(context -> {
                        net.velneza.instrument.InstrumentBandManager.leaveFromCommand();
                        return 1;
                    })
                )
            );

        // The invite node is built once and attached under community. manageNode is called twice,
        // giving separate nodes directly under /velneza and under community.
        LiteralArgumentBuilder<FabricClientCommandSource> communityInviteCommand = CommunityCommands.inviteNode();
        builder.then(CommunityCommands.manageNode())
            .then(literal("community")
                .executes(context -> {
                    CommunityCommands.executeCommunityWarp();
                    return 1;
                })
                .then(CommunityCommands.manageNode())
                .then(CommunityCommands.activeNode())
                .then(communityInviteCommand)
            )
            .then(buildPhoneUserCommand())
            .then(buildTicketUserCommand())
            .then(net.velneza.auction.AuctionCommands.buildUserSubcommand())
            .then(buildWorldSpeakerUserCommand())
            .then(PokedexCommands.build())
            .then(literal("boosts")
                .executes(VelneZaCommands::executeBoostSummary)
            )
            .then(buildSafariHuntRootCommand())
            .then(literal("event-info")
                .executes(context -> {
                    executeEventInfo(context.getSource());
                    return 1;
                })
            );

        // The admin subtree shows for a present field_1724 that passes method_5687(2) or
        // method_1542(), or for anyone canSeeVelneZaAdmin allows. Brigadier evaluates requires
        // when parsing and suggesting. The execute bodies below additionally call a
        // check*Permission helper and return 0 when it refuses.
        LiteralArgumentBuilder<FabricClientCommandSource> adminBuilder = literal("admin")
            .requires(source -> {
                class_310 mc = class_310.method_1551();
                return (mc.field_1724 != null && (mc.field_1724.method_5687(2) || mc.method_1542())) ||
                       net.velneza.client.permissions.ClientAdminPermissions.canSeeVelneZaAdmin();
            })
            .then(literal("clstudio")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> {
                    // requires hides clstudio from non-global admins, and this check refuses
                    // execution again before the delayed screen is scheduled.
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    class_310 mc = class_310.method_1551();
                    java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                        mc.execute(() -> {
                            // field_1724 or method_1562() can be null by the time the delayed task
                            // runs. In that case no screen is opened and the command has already
                            // returned 1.
                            if (mc.field_1724 == null || mc.method_1562() == null) return;
                            mc.method_1507(net.velneza.client.gui.OnyxOsScreen.forAdminApplication(net.velneza.client.gui.OnyxOsScreen.AppType.CHEEZY));
                        });
                    });
                    return 1;
                })
            )
            .then(buildWorldSpeakerAdminCommand())
            .then(SafariNpcCommands.build())
            .then(WildNpcCommands.build())
            .then(WildNpcCommands.eventFlags())
            .then(buildCheezerArtistAdminCommand())
            .then(literal("im_magical")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(literal("true")
                    .executes(context -> {
                        // Enabling sets the local flag, then notifies the backend, then pulls a
                        // state snapshot. Disabling skips the snapshot.
                        net.velneza.adminmagic.AdminMagicState.setActive(true);
                        net.velneza.adminmagic.AdminMagicApi.toggleAdminMagic(true);
                        net.velneza.adminmagic.AdminMagicApi.fetchStateSnapshot();
                        context.getSource().sendFeedback(class_2561.method_43470("§a[AdminMagic] Mode Lame de l'Autorité activé !"));
                        return 1;
                    })
                )
                .then(literal("false")
                    .executes(context -> {
                        net.velneza.adminmagic.AdminMagicState.setActive(false);
                        net.velneza.adminmagic.AdminMagicApi.toggleAdminMagic(false);
                        context.getSource().sendFeedback(class_2561.method_43470("§c[AdminMagic] Mode Lame de l'Autorité désactivé."));
                        return 1;
                    })
                )
                .then(literal("reset")
                    .then(argument("target", StringArgumentType.word())
                        .suggests((ctx, suggestionsBuilder) -> {
                            class_310 mc = class_310.method_1551();
                            if (mc.method_1562() != null) {
                                for (class_640 entry : mc.method_1562().method_2880()) {
                                    suggestionsBuilder.suggest(entry.method_2966().getName());
                                }
                            }
                            suggestionsBuilder.suggest("all");
                            return suggestionsBuilder.buildFuture();
                        })
                        .executes(context -> {
                            String target = StringArgumentType.getString(context, "target");
                            // Any casing of "all" resets everyone. A tab-list player whose name is
                            // "all" therefore cannot be targeted individually through this
                            // argument.
                            if ("all".equalsIgnoreCase(target)) {
                                net.velneza.adminmagic.AdminMagicApi.resetAll();
                                context.getSource().sendFeedback(class_2561.method_43470("§c[AdminMagic] Réinitialisation globale de toutes les contraintes."));
                            } else {
                                net.velneza.adminmagic.AdminMagicApi.resetPlayer(target);
                                context.getSource().sendFeedback(class_2561.method_43470("§c[AdminMagic] Réinitialisation des contraintes pour le joueur: §e" + target));
                            }
                            return 1;
                        })
                    )
                )
            )
            .then(PokeAdventureAdminCommands.build())
            .then(buildApprenticeMagicCommand("im_semi_magic"))
            .then(buildApprenticeMagicCommand("im_semi_magical"))
            .then(literal("Poke-Adventure")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .executes(context -> {
                    if (!checkAdminPermission(context.getSource())) return 0;
                    class_310 mc = class_310.method_1551();
                    java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new PokeAdventureLab2DScreen(null))));
                    return 1;
                })
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> mc.method_1507(new PokeAdventureAdminScreen(mc.field_1755))));
                        return 1;
                    })
                )
                .then(literal("reset")
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        // The command result is whatever preview("PLAYER") returns, not a fixed 1.
                        return PokeAdventureAdminCommands.preview("PLAYER");
                    })
                )
            )
            .then(buildAdminArenaOrStructureCommand("arena"))
            .then(buildAdminArenaOrStructureCommand("gyms"))
            .then(buildAdminArenaOrStructureCommand("structures"))
            .then(buildAdminArenaOrStructureCommand("structure"))
            .then(buildDresseurCommand("dresseur"))
            .then(buildDresseurCommand("dressing"))
            .then(buildCosmeticsAdminCommand())
            .then(buildItemsAdminCommand())
            .then(buildEphemeralQuestAdminCommand())
            .then(buildRanksAdminCommand())
            .then(buildRankAdminCommand())
            .then(buildBlockedMessagesAdminCommand())
            .then(buildLwChatAdminCommand())
            .then(buildIllegalItemAdminCommand())
            .then(buildTicketAdminCommand())
            .then(buildOnyxPcAdminCommand())
            .then(buildPhoneAdminCommand())
            .then(buildPokeSnapAdminCommand())
            .then(buildSmsAdminCommand())
            .then(buildCommunityAdminCommand())
            .then(buildLeaderboardAdminCommand())
            .then(net.velneza.auction.AuctionCommands.buildAdminSubcommand())
            .then(net.velneza.pokequiz.PokeQuizCommands.buildAdminSubcommand())
            .then(net.velneza.client.pokecrypto.PokeCryptoCommands.buildAdminSubcommand())
            .then(literal("redeem")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> {
                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                    net.velneza.redeem.AdminRedeemCodeScreen.openDeferred();
                    return 1;
                })
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                        net.velneza.redeem.AdminRedeemCodeScreen.openDeferred();
                        return 1;
                    })
                )
            )
            .then(buildCasesCommand("cases"))
            .then(buildCasesCommand("case"))
            .then(literal("pokevent")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(literal("ws")
                    .then(literal("on")
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            net.velneza.pokevent.PokeventCommands.executePokeventWsToggle(context.getSource(), "on");
                            return 1;
                        })
                    )
                    .then(literal("off")
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            net.velneza.pokevent.PokeventCommands.executePokeventWsToggle(context.getSource(), "off");
                            return 1;
                        })
                    )
                    .then(literal("status")
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            net.velneza.pokevent.PokeventCommands.executePokeventWsToggle(context.getSource(), "status");
                            return 1;
                        })
                    )
                )
            )
            .then(buildAdminTournamentCommand())
            .then(literal("permit")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(literal("grant")
                    .then(argument("targetPlayer", StringArgumentType.word())
                        .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                        .then(argument("type", StringArgumentType.word())
                            .suggests((context, suggBuilder) -> suggestPermitTypes(suggBuilder))
                            .executes(context -> {
                                if (!checkAdminPermission(context.getSource())) return 0;
                                String targetPlayer = StringArgumentType.getString(context, "targetPlayer");
                                // The type is upper-cased first, so "creation" and "CREATION" both
                                // pass. Exactly 14 values are accepted: the five base permits plus
                                // nine -UNLIMITED variants. Anything else returns 0 without
                                // calling executePermitGrant.
                                String type = StringArgumentType.getString(context, "type").toUpperCase();
                                if (!"CREATION".equals(type) && !"FEATURE".equals(type) && !"CINEMATIC".equals(type) && !"AUDIO".equals(type) && !"PUZZLE".equals(type) && !"CREATION-UNLIMITED".equals(type) && !"ARENA-UNLIMITED".equals(type) && !"STRUCTURE-UNLIMITED".equals(type) && !"FEATURE-UNLIMITED".equals(type) && !"NPC-UNLIMITED".equals(type) && !"WO-UNLIMITED".equals(type) && !"CINEMATIC-UNLIMITED".equals(type) && !"AUDIO-UNLIMITED".equals(type) && !"PUZZLE-UNLIMITED".equals(type)) {
                                    context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Type de permis invalide (CREATION, FEATURE, CINEMATIC, AUDIO, PUZZLE ou variantes UNLIMITED)."));
                                    return 0;
                                }
                                executePermitGrant(context.getSource(), targetPlayer, type);
                                return 1;
                            })
                        )
                    )
                )
                .then(literal("grand")
                    .then(argument("targetPlayer", StringArgumentType.word())
                        .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                        .then(argument("type", StringArgumentType.word())
                            .suggests((context, suggBuilder) -> suggestPermitTypes(suggBuilder))
                            .executes(context -> {
                                if (!checkAdminPermission(context.getSource())) return 0;
                                String targetPlayer = StringArgumentType.getString(context, "targetPlayer");
                                String type = StringArgumentType.getString(context, "type").toUpperCase();
                                if (!"CREATION".equals(type) && !"FEATURE".equals(type) && !"CINEMATIC".equals(type) && !"AUDIO".equals(type) && !"PUZZLE".equals(type) && !"CREATION-UNLIMITED".equals(type) && !"ARENA-UNLIMITED".equals(type) && !"STRUCTURE-UNLIMITED".equals(type) && !"FEATURE-UNLIMITED".equals(type) && !"NPC-UNLIMITED".equals(type) && !"WO-UNLIMITED".equals(type) && !"CINEMATIC-UNLIMITED".equals(type) && !"AUDIO-UNLIMITED".equals(type) && !"PUZZLE-UNLIMITED".equals(type)) {
                                    context.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Type de permis invalide (CREATION, FEATURE, CINEMATIC, AUDIO, PUZZLE ou variantes UNLIMITED)."));
                                    return 0;
                                }
                                executePermitGrant(context.getSource(), targetPlayer, type);
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(literal("psw-reset")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(argument("targetPlayer", StringArgumentType.word())
                    .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        String targetPlayer = StringArgumentType.getString(context, "targetPlayer");
                        executePasswordReset(context.getSource(), targetPlayer);
                        return 1;
                    })
                )
            )
            .then(literal("ban")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(literal("list")
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        executeGlobalBanList(context.getSource());
                        return 1;
                    })
                )
                .then(argument("pseudo", NonReservedStringArgumentType.word("list"))
                    .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        String pseudo = StringArgumentType.getString(context, "pseudo");
                        executeGlobalBan(context.getSource(), pseudo);
                        return 1;
                    })
                )
            )
            .then(literal("unban")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(argument("pseudo", StringArgumentType.word())
                    .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        String pseudo = StringArgumentType.getString(context, "pseudo");
                        executeGlobalUnban(context.getSource(), pseudo);
                        return 1;
                    })
                )
            )
            .then(literal("whitelist-switch")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .executes(context -> {
                    if (!checkAdminPermission(context.getSource())) return 0;
                    executeGlobalWhitelistSwitch(context.getSource());
                    return 1;
                })
            )
            .then(literal("whitelist")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin())
                .then(literal("add")
                    .then(argument("pseudo", StringArgumentType.word())
                        .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            String pseudo = StringArgumentType.getString(context, "pseudo");
                            executeGlobalWhitelistAdd(context.getSource(), pseudo);
                            return 1;
                        })
                    )
                )
                .then(literal("remove")
                    .then(argument("pseudo", StringArgumentType.word())
                        .suggests((context, suggBuilder) -> suggestPlayers(suggBuilder))
                        .executes(context -> {
                            if (!checkAdminPermission(context.getSource())) return 0;
                            String pseudo = StringArgumentType.getString(context, "pseudo");
                            executeGlobalWhitelistRemove(context.getSource(), pseudo);
                            return 1;
                        })
                    )
                )
            )
            .then(literal("npc")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin() || net.velneza.client.permissions.ClientAdminPermissions.canManageParcours())
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkParcoursAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            // The screen is chosen when the task runs. Global admins get the
                            // general NPC list, while someone allowed only by canManageParcours
                            // gets the parcours NPC list.
                            mc.execute(() -> mc.method_1507(net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin() ? new net.velneza.npc.AdminNpcListScreen() : new net.velneza.parcours.AdminParcoursNpcListScreen(null, null)));
                        });
                        return 1;
                    })
                )
                .then(literal("create")
                    .then(argument("id", StringArgumentType.string())
                        .then(argument("displayName", StringArgumentType.greedyString())
                            .executes(context -> {
                                // The npc node is visible to parcours managers too. create, move,
                                // remove, edit and lb still demand global admin here and return 0
                                // for a parcours-only manager.
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String id = StringArgumentType.getString(context, "id");
                                String displayName = StringArgumentType.getString(context, "displayName");
                                return npcCreate(id, displayName);
                            })
                        )
                    )
                )
                .then(literal("move")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return npcMove(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("remove")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return npcRemove(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("edit")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return npcEdit(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("lb")
                    .then(literal("create")
                        .then(argument("type", StringArgumentType.word())
                            .suggests((context, suggestions) -> net.minecraft.class_2172.method_9265(VALID_LB_TYPES, suggestions))
                            .then(argument("rank", IntegerArgumentType.integer(1, 5))
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    return npcLbCreate(
                                        StringArgumentType.getString(context, "type"),
                                        IntegerArgumentType.getInteger(context, "rank")
                                    );
                                })
                            )
                        )
                    )
                    .then(literal("update")
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            net.velneza.leaderboard.LeaderboardCache.forceRefreshAll();
                            clientMsg("§aRefresh de tous les leaderboards demandé.");
                            return 1;
                        })
                    )
                )
            )
            .then(literal("wo")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            mc.execute(() -> mc.method_1507(new net.velneza.world.AdminWorldObjectListScreen()));
                        });
                        return 1;
                    })
                )
                .then(literal("create")
                    .then(argument("id", StringArgumentType.string())
                        .then(argument("displayName", StringArgumentType.greedyString())
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String id = StringArgumentType.getString(context, "id");
                                String name = StringArgumentType.getString(context, "displayName");
                                return woCreate(id, name);
                            })
                        )
                    )
                )
                .then(literal("move")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return woMove(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("place")
                    .then(argument("id", StringArgumentType.string())
                        .then(argument("mode", StringArgumentType.word())
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String id = StringArgumentType.getString(context, "id");
                                String mode = StringArgumentType.getString(context, "mode");
                                return woPlace(id, mode);
                            })
                        )
                    )
                )
                .then(literal("remove")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return woRemove(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("addloc")
                    .then(argument("id", StringArgumentType.string())
                        .executes(context -> {
                            if (!checkGlobalAdminPermission(context.getSource())) return 0;
                            return woAddloc(StringArgumentType.getString(context, "id"));
                        })
                    )
                )
                .then(literal("lb")
                    .then(literal("create")
                        .then(argument("type", StringArgumentType.word())
                            .suggests((context, suggestions) -> net.minecraft.class_2172.method_9265(VALID_LB_TYPES, suggestions))
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                // Omitting the limit means 10, the same as the highest value the
                                // explicit argument accepts (1..10).
                                return woLbCreate(StringArgumentType.getString(context, "type"), 10);
                            })
                            .then(argument("limit", IntegerArgumentType.integer(1, 10))
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    return woLbCreate(
                                        StringArgumentType.getString(context, "type"),
                                        IntegerArgumentType.getInteger(context, "limit")
                                    );
                                })
                            )
                        )
                    )
                )
            )
            .then(literal("dialogue")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            mc.execute(() -> mc.method_1507(new net.velneza.npc.AdminDialogueListScreen(null)));
                        });
                        return 1;
                    })
                )
            )
            .then(literal("event")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canPokeventAdmin() || net.velneza.client.permissions.ClientAdminPermissions.canEventMaker())
                .then(net.velneza.tournament.EventAdminCommands.muteVocal())
                .then(net.velneza.tournament.EventAdminCommands.kick())
                .then(literal("menu")
                    .executes(context -> {
                        if (!checkAdminPermission(context.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            mc.execute(() -> mc.method_1507(new net.velneza.client.gui.LeagueAdminEventScreen()));
                        });
                        return 1;
                    })
                )
            )
            .then(literal("parcours")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canManageParcours())
                .then(literal("add-modo")
                    .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                    .then(argument("pseudo", StringArgumentType.string())
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            String pseudo = StringArgumentType.getString(ctx, "pseudo");
                            net.velneza.parcours.BackendApi.addModoParcours(pseudo, success -> {
                                if (success) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aPlayer §f" + pseudo + " §ais now Parcours Moderator (modo-parcours)." : "§aLe joueur §f" + pseudo + " §aest désormais Modérateur Parcours (modo-parcours)."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cError adding modo-parcours role to " + pseudo + "." : "§cErreur lors de l'ajout du rôle modo-parcours à " + pseudo + "."));
                                }
                            });
                            return 1;
                        })
                    )
                )
                .then(literal("list")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§7Loading course list..." : "§7Chargement de la liste des parcours..."));
                        net.velneza.parcours.BackendApi.listParcours(list -> {
                            // A null list (request failed) and an empty list produce the same "no
                            // courses" message.
                            if (list == null || list.isEmpty()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cNo courses available on server." : "§cAucun parcours disponible sur le serveur."));
                                return;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§6§l── Courses created on server (" + list.size() + ") ──" : "§6§l── Parcours créés sur le serveur (" + list.size() + ") ──"));
                            for (com.google.gson.JsonObject p : list) {
                                String name          = p.get("name").getAsString();
                                String display       = net.velneza.parcours.ParcoursCommands.getParcoursDisplayName(p);
                                // A course whose rings key is missing or not an array is listed
                                // with 0 rings. Every entry must have a name.
                                int    ringCount     = p.has("rings") && p.get("rings").isJsonArray() ? p.getAsJsonArray("rings").size() : 0;
                                ctx.getSource().sendFeedback(class_2561.method_43470("§e• §f" + display + " §7(" + name + ") — §a" + ringCount + (net.velneza.util.LanguageUtil.isEnglish() ? " rings" : " anneaux")));
                            }
                        });
                        return 1;
                    })
                )
                .then(literal("menu")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            mc.execute(() -> mc.method_1507(new net.velneza.parcours.AdminParcoursListScreen()));
                        });
                        // This feedback is printed before the screen appears, since the screen
                        // opens only after the 100 ms delay.
                        ctx.getSource().sendFeedback(class_2561.method_43470("§b[Admin] Ouverture du menu Parcours..."));
                        return 1;
                    })
                )
                .then(literal("edit-menu")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            net.velneza.parcours.ParcoursMenuScreen.openDeferred(null, true);
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§b[Admin] Opening Parcours Menu in Edit Mode..." : "§b[Admin] Ouverture du menu Parcours en Mode Édition..."));
                            return 1;
                        })
                    )
                .then(literal("pokekart")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        mc.execute(() -> mc.method_1507(net.velneza.pokekart.PokeKartEditSession.isActive() ? new net.velneza.pokekart.AdminPokeKartEditScreen(null, null, true) : new net.velneza.pokekart.AdminPokeKartListScreen(null)));
                        return 1;
                    })
                    .then(literal("start")
                        .executes(ctx -> forcePokeKartStart(ctx.getSource(), "QUICK"))
                        .then(literal("quick")
                            .executes(ctx -> forcePokeKartStart(ctx.getSource(), "QUICK"))
                        )
                        .then(literal("competitive")
                            .executes(ctx -> forcePokeKartStart(ctx.getSource(), "COMPETITIVE"))
                        )
                    )
                    .then(literal("cancel")
                        .executes(ctx -> cancelPokeKartMatch(ctx.getSource(), ""))
                        .then(argument("session", StringArgumentType.word())
                            .executes(ctx -> cancelPokeKartMatch(ctx.getSource(), StringArgumentType.getString(ctx, "session")))
                        )
                    )
                    .then(literal("give")
                        .then(argument("joueur", StringArgumentType.word())
                            .suggests((ctx, suggestionsBuilder) -> suggestPokeKartPlayers(suggestionsBuilder))
                            .then(argument("objet", StringArgumentType.word())
                                .suggests((ctx, suggestionsBuilder) -> suggestPokeKartItems(suggestionsBuilder))
                                .executes(ctx -> givePokeKartItem(ctx, false))
                                .then(literal("force")
                                    .executes(ctx -> givePokeKartItem(ctx, true))
                                )
                            )
                        )
                    )
                    .then(literal("rocket-items")
                        .executes(ctx -> setPokeKartRocketItems(ctx.getSource(), null))
                        .then(literal("on")
                            .executes(ctx -> setPokeKartRocketItems(ctx.getSource(), true))
                        )
                        .then(literal("off")
                            .executes(ctx -> setPokeKartRocketItems(ctx.getSource(), false))
                        )
                    )
                    .then(literal("kick")
                        .then(argument("joueur", StringArgumentType.word())
                            .suggests((ctx, suggestionsBuilder) -> suggestPokeKartPlayers(suggestionsBuilder))
                            .executes(ctx -> moderatePokeKartPlayer(ctx, "KICK", ""))
                            .then(argument("raison", StringArgumentType.greedyString())
                                .executes(ctx -> moderatePokeKartPlayer(ctx, "KICK", StringArgumentType.getString(ctx, "raison")))
                            )
                        )
                    )
                    .then(literal("ban")
                        .then(argument("joueur", StringArgumentType.word())
                            .suggests((ctx, suggestionsBuilder) -> suggestPokeKartPlayers(suggestionsBuilder))
                            .executes(ctx -> moderatePokeKartPlayer(ctx, "BAN", ""))
                            .then(argument("raison", StringArgumentType.greedyString())
                                .executes(ctx -> moderatePokeKartPlayer(ctx, "BAN", StringArgumentType.getString(ctx, "raison")))
                            )
                        )
                    )
                    .then(literal("unban")
                        .then(argument("joueur", StringArgumentType.word())
                            .executes(ctx -> moderatePokeKartPlayer(ctx, "UNBAN", ""))
                        )
                    )
                    .then(literal("banlist")
                        .executes(ctx -> listPokeKartBans(ctx.getSource()))
                    )
                    .then(literal("numberpartymax")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            net.velneza.pokekart.PokeKartApiClient.fetchAdminConfig(json -> {
                                // Reading the limit needs a config object in the reply. Absent
                                // fields show as limit 1, 0 active parties and 0 waiting players.
                                com.google.gson.JsonObject cfg = json != null && json.has("config") && json.get("config").isJsonObject() ? json.getAsJsonObject("config") : null;
                                if (cfg == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§c[PokeKart] Configuration indisponible."));
                                    return;
                                }
                                int value = cfg.has("number_party_max") ? cfg.get("number_party_max").getAsInt() : 1;
                                int active = json.has("active_parties") ? json.get("active_parties").getAsInt() : 0;
                                int waiting = json.has("waiting_players") ? json.get("waiting_players").getAsInt() : 0;
                                ctx.getSource().sendFeedback(class_2561.method_43470("§b[PokeKart] Limite : §f" + value + " §7· actives : §f" + active + " §7· attente : §f" + waiting));
                            });
                            return 1;
                        })
                        .then(argument("x", IntegerArgumentType.integer(1, 16))
                            .executes(ctx -> {
                                if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                int value = IntegerArgumentType.getInteger(ctx, "x");
                                net.velneza.pokekart.PokeKartApiClient.adminSetNumberPartyMax(value, json -> {
                                    // Only an explicit success:true counts. Otherwise the
                                    // backend's error text is shown, or a generic message when the
                                    // reply is null or has none. A missing previous value is
                                    // displayed as 1.
                                    boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
                                    if (!ok) {
                                        String error = json != null && json.has("error") ? json.get("error").getAsString() : "Configuration indisponible.";
                                        ctx.getSource().sendFeedback(class_2561.method_43470("§c[PokeKart] " + error));
                                        return;
                                    }
                                    int previous = json.has("previous") ? json.get("previous").getAsInt() : 1;
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§a[PokeKart] Parties simultanées : §f" + previous + " §7→ §f" + value + "§a."));
                                });
                                return 1;
                            })
                        )
                    )
                    .then(literal("queue")
                        .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canManageParcours())
                        .then(literal("ranked")
                            .then(literal("open")
                                .executes(ctx -> togglePokekartQueue(ctx.getSource(), "ranked", true))
                            )
                            .then(literal("force-open")
                                .executes(ctx -> setPokekartQueueOverride(ctx.getSource(), "ranked", "force-open"))
                            )
                            .then(literal("close")
                                .executes(ctx -> togglePokekartQueue(ctx.getSource(), "ranked", false))
                            )
                        )
                        .then(literal("quick")
                            .then(literal("open")
                                .executes(ctx -> togglePokekartQueue(ctx.getSource(), "quick", true))
                            )
                            .then(literal("close")
                                .executes(ctx -> togglePokekartQueue(ctx.getSource(), "quick", false))
                            )
                        )
                    )
                    .then(literal("leaderboard")
                        .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                        .then(literal("reset")
                            .then(literal("all")
                                .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "all", "", false))
                                .then(literal("confirm")
                                    .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "all", "", true))
                                )
                            )
                            .then(literal("quick")
                                .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "quick", "", false))
                                .then(literal("confirm")
                                    .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "quick", "", true))
                                )
                            )
                            .then(literal("ranked")
                                .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "ranked", "", false))
                                .then(literal("confirm")
                                    .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "ranked", "", true))
                                )
                            )
                            .then(literal("player")
                                .then(argument("joueur", StringArgumentType.word())
                                    .suggests((ctx, suggestionsBuilder) -> suggestPlayers(suggestionsBuilder))
                                    .then(literal("all")
                                        .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "all", StringArgumentType.getString(ctx, "joueur"), false))
                                        .then(literal("confirm")
                                            .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "all", StringArgumentType.getString(ctx, "joueur"), true))
                                        )
                                    )
                                    .then(literal("quick")
                                        .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "quick", StringArgumentType.getString(ctx, "joueur"), false))
                                        .then(literal("confirm")
                                            .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "quick", StringArgumentType.getString(ctx, "joueur"), true))
                                        )
                                    )
                                    .then(literal("ranked")
                                        .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "ranked", StringArgumentType.getString(ctx, "joueur"), false))
                                        .then(literal("confirm")
                                            .executes(ctx -> resetPokeKartLeaderboard(ctx.getSource(), "ranked", StringArgumentType.getString(ctx, "joueur"), true))
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
                .then(literal("npc")
                    .then(literal("menu")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            class_310 mc = class_310.method_1551();
                            java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                                mc.execute(() -> mc.method_1507(new net.velneza.parcours.AdminParcoursNpcListScreen(null, null)));
                            });
                            // As in the other menu commands, the message precedes the delayed
                            // screen switch.
                            ctx.getSource().sendFeedback(class_2561.method_43470("§a[Admin] Ouverture du menu NPC Parcours..."));
                            return 1;
                        })
                    )
                )
                .then(literal("start")
                    .then(argument("nom", StringArgumentType.string())
                        .suggests((ctx, sb) -> suggestParcoursNames(sb))
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            String nom = StringArgumentType.getString(ctx, "nom");
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§7[Admin] Loading course §f" + nom + "§7..." : "§7[Admin] Chargement du parcours §f" + nom + "§7..."));
                            net.velneza.parcours.BackendApi.getParcours(nom, data -> {
                                if (data == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cCourse not found: " + nom : "§cParcours introuvable : " + nom));
                                    return;
                                }
                                // The course is started only after the backend returns it; a null
                                // reply is reported as not found.
                                net.velneza.parcours.ParcoursCommands.startParcoursAdmin(ctx.getSource(), nom, data);
                            });
                            return 1;
                        })
                    )
                )
                .then(literal("add")
                    .then(argument("nom", StringArgumentType.string())
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            // The chained assignment sets the technical name and the display name
                            // to the same value. Only the ring list is reset. Colour, difficulty,
                            // max time, parcours type, mobility and playlist keep whatever the
                            // previous edit or add session left in them, and a later save sends
                            // them with the new course.
                            editingName = editingDisplayName = StringArgumentType.getString(ctx, "nom");
                            editingRings.clear();
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aCreation session started: §f" + editingName + "§a. Add rings with §e/velneza admin parcours ring add§a then run §e/velneza admin parcours save §ato save!" : "§aSession de création lancée : §f" + editingName + "§a. Ajoutez des anneaux avec §e/velneza admin parcours ring add§a puis faites §e/velneza admin parcours save §apour sauvegarder !"));
                            return 1;
                        })
                        .then(argument("displayName", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                editingName        = StringArgumentType.getString(ctx, "nom");
                                editingDisplayName = StringArgumentType.getString(ctx, "displayName");
                                editingRings.clear();
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aCreation session started: §f" + editingDisplayName + " §7(" + editingName + ")§a. Add rings with §e/velneza admin parcours ring add§a then run §e/velneza admin parcours save §ato save!" : "§aSession de création lancée : §f" + editingDisplayName + " §7(" + editingName + ")§a. Ajoutez des anneaux avec §e/velneza admin parcours ring add§a puis faites §e/velneza admin parcours save §apour sauvegarder !"));
                                return 1;
                            })
                        )
                    )
                )
                .then(literal("ring")
                    .then(literal("add")
                        .executes(ctx -> parcoursAdminAddRing(ctx.getSource(), 3f, -999f, -999f))
                        .then(argument("radius", IntegerArgumentType.integer(1, 20))
                            .executes(ctx -> parcoursAdminAddRing(ctx.getSource(), (float) IntegerArgumentType.getInteger(ctx, "radius"), -999f, -999f))
                            .then(argument("yaw", IntegerArgumentType.integer(-180, 180))
                                .then(argument("pitch", IntegerArgumentType.integer(-90, 90))
                                    .executes(ctx -> parcoursAdminAddRing(
                                        ctx.getSource(),
                                        (float) IntegerArgumentType.getInteger(ctx, "radius"),
                                        (float) IntegerArgumentType.getInteger(ctx, "yaw"),
                                        (float) IntegerArgumentType.getInteger(ctx, "pitch")
                                    ))
                                )
                            )
                        )
                    )
                    .then(literal("remove")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            if (!editingRings.isEmpty()) {
                                // Rings are removed last-in first-out; there is no way to remove a
                                // specific index.
                                editingRings.remove(editingRings.size() - 1);
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§eLast ring removed. §7(" + editingRings.size() + " remaining)" : "§eDernier anneau supprimé. §7(" + editingRings.size() + " restants)"));
                                return 1;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cNo rings to remove." : "§cAucun anneau à supprimer."));
                            return 0;
                        })
                    )
                    .then(literal("clear")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            editingRings.clear();
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cAll rings cleared." : "§cTous les anneaux effacés."));
                            return 1;
                        })
                    )
                    .then(literal("list")
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§7Rings being edited: §f" + editingRings.size() : "§7Anneaux en édition : §f" + editingRings.size()));
                            for (int i = 0; i < editingRings.size(); i++) {
                                java.util.Map<String, Object> r = editingRings.get(i);
                                // The listing prints the index, position and radius only. Yaw,
                                // pitch and colour stay in the map but are not shown. The index
                                // starts at 0, matching the order ring remove pops from.
                                ctx.getSource().sendFeedback(class_2561.method_43470("§7  [" + i + "] x=" + r.get("x") + " y=" + r.get("y") + " z=" + r.get("z") + " r=" + r.get("radius")));
                            }
                            return 1;
                        })
                    )
                )
                .then(literal("edit")
                    .then(argument("nom", StringArgumentType.string())
                        .suggests((ctx, sb) -> suggestParcoursNames(sb))
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            String nom = StringArgumentType.getString(ctx, "nom");
                            ctx.getSource().sendFeedback(class_2561.method_43470((net.velneza.util.LanguageUtil.isEnglish() ? "§7Loading §f" : "§7Chargement de §f") + nom + (net.velneza.util.LanguageUtil.isEnglish() ? " §7for editing..." : " §7pour édition...")));
                            net.velneza.parcours.BackendApi.getParcours(nom, data -> {
                                if (data == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cCourse not found: " + nom : "§cParcours introuvable : " + nom));
                                    return;
                                }
                                // Every metadata field is overwritten from the backend response,
                                // and each falls back to the same default as the field
                                // initialisers. A missing or JSON-null ring_color becomes green, a
                                // missing difficulty becomes 0, and a missing or null max_time_ms
                                // becomes 300000 ms (5 minutes).
                                editingName        = nom;
                                editingDisplayName = net.velneza.parcours.ParcoursCommands.getParcoursDisplayName(data);
                                // Initialisation des métadonnées depuis l'API
                                editingRingColor   = (data.has("ring_color") && !data.get("ring_color").isJsonNull())
                                        ? data.get("ring_color").getAsString() : "green";
                                editingDifficulty  = data.has("difficulty") ? data.get("difficulty").getAsInt() : 0;
                                editingMaxTimeMs   = (data.has("max_time_ms") && !data.get("max_time_ms").isJsonNull())
                                        ? data.get("max_time_ms").getAsLong() : 300000L;

                                editingParcoursType.clear();
                                if (data.has("parcours_type") && data.get("parcours_type").isJsonArray()) {
                                    for (com.google.gson.JsonElement el : data.getAsJsonArray("parcours_type")) editingParcoursType.add(el.getAsString());
                                }
                                editingMobility.clear();
                                if (data.has("mobility") && data.get("mobility").isJsonArray()) {
                                    for (com.google.gson.JsonElement el : data.getAsJsonArray("mobility")) editingMobility.add(el.getAsString());
                                }

                                editingRings.clear();
                                // Gson returns null from getAsJsonArray when the key is absent, so
                                // a course without rings loads with an empty list. Each ring
                                // object must carry x, y and z. Radius defaults to 3.0, and yaw
                                // and pitch default to 0.
                                com.google.gson.JsonArray raw = data.getAsJsonArray("rings");
                                if (raw != null) {
                                    for (int i = 0; i < raw.size(); i++) {
                                        com.google.gson.JsonObject r = raw.get(i).getAsJsonObject();
                                        java.util.Map<String, Object> ring = new java.util.LinkedHashMap<>();
                                        ring.put("x",        r.get("x").getAsDouble());
                                        ring.put("y",        r.get("y").getAsDouble());
                                        ring.put("z",        r.get("z").getAsDouble());
                                        ring.put("radius",   r.has("radius")   ? r.get("radius").getAsFloat()   : 3.0f);
                                        ring.put("yawDeg",   r.has("yawDeg")   ? r.get("yawDeg").getAsFloat()   : 0.0f);
                                        ring.put("pitchDeg", r.has("pitchDeg") ? r.get("pitchDeg").getAsFloat() : 0.0f);
                                        // Charger la couleur individuelle si elle existe
                                        String rColor = (r.has("color") && !r.get("color").isJsonNull())
                                                ? r.get("color").getAsString() : editingRingColor;
                                        ring.put("color", rColor != null ? rColor : "green");
                                        editingRings.add(ring);
                                    }
                                }
                                editingPlaylist.clear();
                                // playlist takes precedence, and the checkpoints array is read
                                // only when playlist is absent. Only primitive entries become
                                // track names. Nested objects or arrays in the array are skipped
                                // silently, so the reported track count can be lower than the
                                // array length.
                                com.google.gson.JsonArray playRaw = data.has("playlist")
                                        ? data.getAsJsonArray("playlist")
                                        : (data.has("checkpoints") ? data.getAsJsonArray("checkpoints") : null);
                                if (playRaw != null) {
                                    for (int i = 0; i < playRaw.size(); i++) {
                                        if (playRaw.get(i).isJsonPrimitive()) editingPlaylist.add(playRaw.get(i).getAsString());
                                    }
                                }
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aEditing started: §f" + editingDisplayName + " §7(" + editingRings.size() + " rings, " + editingPlaylist.size() + " tracks)" : "§aEdition lancée : §f" + editingDisplayName + " §7(" + editingRings.size() + " anneaux, " + editingPlaylist.size() + " musiques)"));
                            });
                            return 1;
                        })
                    )
                )
                .then(literal("save")
                    .executes(ctx -> parcoursAdminSave(ctx.getSource(), editingName, editingDisplayName))
                    .then(argument("nom", StringArgumentType.string())
                        .executes(ctx -> {
                            String nom = StringArgumentType.getString(ctx, "nom");
                            return parcoursAdminSave(ctx.getSource(), nom, nom);
                        })
                    )
                )
                .then(literal("edit-mode")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        // edit-mode refuses when no session name is set. When getPlayer() is null
                        // nothing toggles, yet the command still reports success.
                        if (editingName == null || editingName.isEmpty()) {
                            ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cPlease first select or create a course using /velneza admin parcours edit <name> or add <name>" : "§cVeuillez d'abord charger ou créer un parcours avec /velneza admin parcours edit <nom> ou add <nom>"));
                            return 0;
                        }
                        class_746 player = ctx.getSource().getPlayer();
                        if (player != null) {
                            net.velneza.parcours.ParcoursEditMode.toggle(player);
                        }
                        return 1;
                    })
                )
                .then(literal("edit-mode-discard")
                    .executes(ctx -> {
                        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                        // Discard empties only the ring buffer. The session name and metadata stay
                        // loaded, so edit-mode still runs afterwards against the same course name.
                        // A PokeKart edit layer is discarded only when its session is active.
                        editingRings.clear();
                        if (net.velneza.pokekart.PokeKartEditSession.isActive()) {
                            net.velneza.pokekart.PokeKartEditSession.discardActiveLayer();
                        }
                        ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§c[Edit] Changes discarded. Edit buffer cleared." : "§c[Edit] Modifications annulées. Mémoire tampon vidée."));
                        return 1;
                    })
                )
                .then(literal("delete")
                    .then(argument("nom", StringArgumentType.string())
                        .suggests((ctx, sb) -> suggestParcoursNames(sb))
                        .executes(ctx -> {
                            if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                            String nom = StringArgumentType.getString(ctx, "nom");
                            // Deletion is reported only from the backend callback, so the chat
                            // line reflects the server's answer.
                            net.velneza.parcours.BackendApi.deleteParcours(nom, success -> {
                                if (success) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aCourse §f" + nom + " §adeleted from server." : "§aParcours §f" + nom + " §asupprimé du serveur."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cError deleting course §f" + nom + " §con server." : "§cErreur lors de la suppression du parcours §f" + nom + " §csur le serveur."));
                                }
                            });
                            return 1;
                        })
                    )
                )
                .then(literal("points")
                    .then(literal("set")
                        .then(argument("uuid", StringArgumentType.word())
                            .then(argument("pts", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                    String uuid = StringArgumentType.getString(ctx, "uuid");
                                    int    pts  = IntegerArgumentType.getInteger(ctx, "pts");
                                    // This call takes no callback. The success line below is
                                    // printed immediately and does not reflect the backend's
                                    // answer; the reset command, by contrast, waits for its
                                    // callback.
                                    net.velneza.parcours.BackendApi.adminSetPoints(uuid, pts);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aPoints set: §f" + pts + "§a for §f" + uuid : "§aPoints définis : §f" + pts + "§a pour §f" + uuid));
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(literal("add")
                        .then(argument("uuid", StringArgumentType.word())
                            .then(argument("pts", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                    String uuid = StringArgumentType.getString(ctx, "uuid");
                                    int    pts  = IntegerArgumentType.getInteger(ctx, "pts");
                                    net.velneza.parcours.BackendApi.adminAddPoints(uuid, pts);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aAdded §f" + pts + "§a pts to §f" + uuid : "§aAjouté §f" + pts + "§a pts à §f" + uuid));
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(literal("reset")
                        .then(argument("id_parcours", StringArgumentType.string())
                            .executes(ctx -> {
                                if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
                                String idParcours = StringArgumentType.getString(ctx, "id_parcours");
                                ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§7Resetting leaderboard for course §f" + idParcours + "§7..." : "§7Réinitialisation du classement du parcours §f" + idParcours + "§7..."));
                                // The progress line above is shown before the request, and the
                                // outcome follows from the callback.
                                net.velneza.parcours.BackendApi.resetParcoursLeaderboard(idParcours, success -> {
                                    if (success) {
                                        ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§aLeaderboard for course §f" + idParcours + " §awas reset successfully!" : "§aLe classement du parcours §f" + idParcours + " §aa été réinitialisé avec succès !"));
                                    } else {
                                        ctx.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§cError resetting leaderboard for §f" + idParcours : "§cErreur lors de la réinitialisation du classement pour §f" + idParcours));
                                    }
                                });
                                return 1;
                            })
                        )
                    )
                )
            )
            .then(literal("carddex")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(literal("collection")
                    .then(argument("collectionName", StringArgumentType.word())
                        .then(literal("menu")
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String collectionName = StringArgumentType.getString(context, "collectionName");
                                class_310 mc = class_310.method_1551();
                                java.util.concurrent.CompletableFuture.delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                                    .execute(() -> mc.execute(() -> mc.method_1507(new net.velneza.client.carddex.CardDexAdminScreen(collectionName))));
                                return 1;
                            })
                        )
                        .then(literal("add")
                            .executes(context -> {
                                if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                String collectionName = StringArgumentType.getString(context, "collectionName");
                                // With no rarity the card is added as common, and sortOrder
                                // defaults to 0. sortOrder accepts any int.
                                executeAddCardCommand(context.getSource(), collectionName, "common", 0);
                                return 1;
                            })
                            .then(argument("rarity", StringArgumentType.word())
                                .executes(context -> {
                                    if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                    String collectionName = StringArgumentType.getString(context, "collectionName");
                                    String rarity = StringArgumentType.getString(context, "rarity");
                                    executeAddCardCommand(context.getSource(), collectionName, rarity, 0);
                                    return 1;
                                })
                                .then(argument("sortOrder", IntegerArgumentType.integer())
                                    .executes(context -> {
                                        if (!checkGlobalAdminPermission(context.getSource())) return 0;
                                        String collectionName = StringArgumentType.getString(context, "collectionName");
                                        String rarity = StringArgumentType.getString(context, "rarity");
                                        int sortOrder = IntegerArgumentType.getInteger(context, "sortOrder");
                                        executeAddCardCommand(context.getSource(), collectionName, rarity, sortOrder);
                                        return 1;
                                    })
                                )
                            )
                        )
                    )
                )
            )
            .then(literal("msg-all")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .then(argument("msg", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                        class_310 mc = class_310.method_1551();
                        // Without field_1724 there is no value for x-player-uuid, so the command
                        // stops with 0 before any request is built.
                        if (mc.field_1724 == null) return 0;
                        String playerUuid = mc.field_1724.method_5845();
                        String msg = StringArgumentType.getString(ctx, "msg");
                        String backendUrl = net.velneza.config.VelneZaConfig.getResolvedBackendUrl();
                        String adminToken = net.velneza.config.VelneZaConfig.getParcoursAdminToken();
                        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                        body.addProperty("message", msg);
                        // The message goes out as JSON {"message": ...} with the admin token and
                        // the value of method_5845() as headers. Only status 200 counts as
                        // delivered, so any other code, including other 2xx, is reported as a
                        // failure with that code.
                        net.velneza.util.SharedHttpClient.INSTANCE.sendAsync(
                            net.velneza.util.VelneZaHttpRequests.newBuilder()
                            .uri(URI.create(backendUrl + "/api/admin/msg-all"))
                            .header("Content-Type", "application/json")
                            .header("x-lw-admin-secret", adminToken)
                            .header("x-player-uuid", playerUuid)
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                            .build(),
                            HttpResponse.BodyHandlers.ofString()
                        ).thenAccept(res -> mc.execute(() -> {
                            if (res.statusCode() == 200) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§a[Admin] Message envoyé à tout le monde !"));
                            } else {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Échec de l'envoi (" + res.statusCode() + ")."));
                            }
                        })).exceptionally(ex -> {
                            // Network errors reach this block instead of thenAccept. The reply is
                            // still sent through mc.execute.
                            mc.execute(() -> ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Erreur réseau : " + ex.getMessage())));
                            return null;
                        });
                        return 1;
                    })
                )
            );

        // These are attached after the chain but before register, so they are still part of the
        // built admin tree.
        adminBuilder.then(net.velneza.social.SocialTradeCommands.buildAdminSubcommand());
        adminBuilder.then(net.velneza.journal.JournalCommands.buildAdminSubcommand());
        adminBuilder.then(net.velneza.pokemap.PokeMapCommands.buildAdminSubcommand());

        adminBuilder.then(buildHeadHuntAdminSubcommand("head-hunt"));
        adminBuilder.then(buildHeadHuntAdminSubcommand("head-event"));
        adminBuilder.then(buildSafariHuntAdminSubcommand("safari-hunt"));

        // Brigadier builds the node tree from the builder when register is called, so every child,
        // including the admin subtree and tournament node, must be attached before that point. A
        // then() added to builder after register would not appear in the dispatcher.
        builder.then(buildTournamentCommand());

        builder.then(adminBuilder);

        dispatcher.register(builder);

        dispatcher.register(net.velneza.pokemap.PokeMapCommands.buildRootCommand());

        // These standalone roots expose the same features as their /velneza subcommands, so both
        // spellings work.
        dispatcher.register(buildWorldSpeakerUserCommand());
        dispatcher.register(buildSafariHuntRootCommand());
        dispatcher.register(PokedexCommands.build());
        dispatcher.register(literal("shinyhunt")
            .then(literal("hud")
                .executes(context -> {
                    net.velneza.client.phone.PhoneState s = net.velneza.client.phone.PhoneDataManager.getState();
                    if (s != null && s.shinyHunt != null) {
                        s.shinyHunt.hudEnabled = !s.shinyHunt.hudEnabled;
                        net.velneza.client.phone.PhoneDataManager.saveAsync();
                        boolean on = s.shinyHunt.hudEnabled;
                        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
                        context.getSource().sendFeedback(class_2561.method_43470((isEn ? "§e[Shiny Hunt] §fIn-game HUD: " : "§e[Shiny Hunt] §fHUD en jeu : ") + (on ? (isEn ? "§aENABLED" : "§aACTIVÉ") : (isEn ? "§cDISABLED" : "§cDÉSACTIVÉ"))));
                    }
                    return 1;
                })
            )
        );
        dispatcher.register(literal("pokekart")
            .executes(context -> {
                net.velneza.pokekart.PokeKartMenuScreen.openDeferred(null);
                return 1;
            })
            .then(literal("leave")
                .executes(context -> {
                    // Leaving targets the current match when either a match or a cup exists.
                    // Otherwise it leaves the matchmaking queue if one was joined.
                    if (net.velneza.pokekart.PokeKartState.match() == null &&
                        net.velneza.pokekart.PokeKartState.get().cup == null) {
                        if (net.velneza.pokekart.PokeKartState.get().queueJoined) {
                            // The chat line is printed straight away, while local state is updated
                            // only when the backend replies with a non-null body.
                            net.velneza.pokekart.PokeKartApiClient.leaveQueue(json -> {
                                if (json != null) net.velneza.pokekart.PokeKartState.update(json);
                            });
                            context.getSource().sendFeedback(class_2561.method_43470(net.velneza.pokekart.PokeKartI18n.tr("§c[PokeKart] File d'attente quittée.", "§c[PokeKart] Matchmaking queue left.")));
                        } else {
                            context.getSource().sendFeedback(class_2561.method_43470(net.velneza.pokekart.PokeKartI18n.tr("§7[PokeKart] Aucune partie ou recherche active.", "§7[PokeKart] No active match or search.")));
                        }
                    } else {
                        net.velneza.pokekart.PokeKartManager.leaveCurrentMatch();
                        context.getSource().sendFeedback(class_2561.method_43470(net.velneza.pokekart.PokeKartI18n.tr("§c[PokeKart] Vous quittez la partie.", "§c[PokeKart] Leaving the match.")));
                    }
                    return 1;
                })
            )
        );
        // The four arena and structure aliases also exist under /velneza, each built as a
        // separate node.
        dispatcher.register(buildArenaOrStructureCommand("arena"));
        dispatcher.register(buildArenaOrStructureCommand("gyms"));
        dispatcher.register(buildArenaOrStructureCommand("structures"));
        dispatcher.register(buildArenaOrStructureCommand("structure"));
        // Two aliases can lead to one warp; the second argument is the warp target and keeps its
        // own casing.
        dispatcher.register(buildWarpCommand("pokeschool", "onyxschool"));
        dispatcher.register(buildWarpCommand("onyxschool", "onyxschool"));
        dispatcher.register(buildWarpCommand("league", "OnyxLeague"));
        dispatcher.register(buildWarpCommand("onyxleague", "OnyxLeague"));
        dispatcher.register(buildWarpCommand("onyxcommunity", "OnyxCommunity"));
        dispatcher.register(literal("tuto")
            .executes(context -> {
                class_310 mc = class_310.method_1551();
                net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                return 1;
            })
            .then(literal("menu")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                    return 1;
                })
            )
            .then(literal("gui")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false);
                    return 1;
                })
            )
            .then(argument("page", IntegerArgumentType.integer(1, 7))
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    int page = IntegerArgumentType.getInteger(context, "page") - 1;
                    net.velneza.client.tutorial.TutorialManager.openTutorial(mc, false, page);
                    return 1;
                })
            )
            .then(literal("reset")
                .requires(source -> net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin())
                .executes(context -> {
                    net.velneza.client.phone.PhoneState s = net.velneza.client.phone.PhoneDataManager.getState();
                    if (s != null) {
                        s.tutorialCompleted = false;
                        net.velneza.client.phone.PhoneDataManager.saveAsync();
                    }
                    net.velneza.client.tutorial.TutorialManager.resetPingState();
                    context.getSource().sendFeedback(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "§a[VelneZa] Tutorial status reset (unseen)." : "§a[VelneZa] Statut tutoriel réinitialisé (non vu)."));
                    return 1;
                })
            )
        );
        dispatcher.register(buildWarpCommand("onyxtuto", "OnyxTuto"));
        dispatcher.register(buildWarpCommand("onyxparcours", "OnyxParcours"));
        dispatcher.register(buildWarpCommand("safari", "safari"));

        // The config is read once at registration. Changing werewolfMode later neither adds nor
        // removes the announcement commands until the tree is registered again.
        if (!net.velneza.config.VelneZaConfig.get().werewolfMode) {
            dispatcher.register(net.velneza.annonces.AnnonceCommands.getSubcommandBuilder());
        }
        // Parcours commands register their own roots after everything above, using the same
        // dispatcher and registry access.
        net.velneza.parcours.ParcoursCommands.register(dispatcher, registryAccess);
    }
}
