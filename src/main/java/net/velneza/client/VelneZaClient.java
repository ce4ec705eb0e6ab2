package net.velneza.client;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.object.builder.v1.client.model.FabricModelPredicateProviderRegistry;
import net.velneza.arena.ArenaAttemptState;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureSecurityApi;
import net.velneza.arena.StructureWayPadClient;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.auction.AuctionManager;
import net.velneza.cheezy.CheezySpeakerLiveReceiver;
import net.velneza.cheezy.CheezySpeakerTransportEngine;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.client.carddex.CardDexModIntegration;
import net.velneza.client.commands.VelneZaCommands;
import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.gui.GlobalXpBoostAnnouncementHud;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.client.gui.LeagueEventHud;
import net.velneza.client.gui.LeagueMenuScreen;
import net.velneza.client.gui.LeagueObjectiveHud;
import net.velneza.client.gui.LeagueQuestHud;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.client.gui.LeagueStructureManagementScreen;
import net.velneza.client.gui.LeagueTranslationScreen;
import net.velneza.client.gui.OnyxLeagueWelcomeScreen;
import net.velneza.client.gui.OnyxOnboardingScreen;
import net.velneza.client.gui.QuestMarkerRenderer;
import net.velneza.client.gui.SubtitleHud;
import net.velneza.client.gui.UnifiedEventTopHud;
import net.velneza.client.gui.XpBoostHud;
import net.velneza.client.gui.XpGainHud;
import net.velneza.client.keybind.KeyBindingCompatibility;
import net.velneza.client.keybind.KeyBindings;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.MusicHudOverlay;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneResourceReloadCoordinator;
import net.velneza.client.phone.PokedexSyncCoordinator;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.apps.shinyhunt.ShinyHuntHudOverlay;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.client.tutorial.TutorialManager;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.manager.DressingManager;
import net.velneza.headevent.HeadEventManager;
import net.velneza.headevent.HeadEventRenderer;
import net.velneza.instrument.InstrumentClientInit;
import net.velneza.items.SpeakerItemHandler;
import net.velneza.loupgarou.LoupGarouCommands;
import net.velneza.loupgarou.LoupGarouHud;
import net.velneza.loupgarou.LoupGarouInteractionHandler;
import net.velneza.loupgarou.LoupGarouItemSpawn;
import net.velneza.loupgarou.LoupGarouMenuScreen;
import net.velneza.loupgarou.LoupGarouNarrator;
import net.velneza.loupgarou.LoupGarouNightActionScreen;
import net.velneza.loupgarou.LoupGarouNightBlindness;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcRenderer;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.pokekart.PokeKartItemManager;
import net.velneza.pokekart.PokeKartMountValidator;
import net.velneza.pokequiz.PokeQuizTextureCache;
import net.velneza.pokevent.PokeventChestSpawn;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.pokevent.PokeventCommands;
import net.velneza.pokevent.PokeventCrateCache;
import net.velneza.pokevent.PokeventHud;
import net.velneza.pokevent.PokeventMainMenuScreen;
import net.velneza.pokevent.PokeventQuickAdminScreen;
import net.velneza.pokevent.PokeventState;
import net.velneza.pokevent.PokeventTicker;
import net.velneza.pokevent.PokeventWebSocketClient;
import net.velneza.portalteams.PortalTeamPartyBridge;
import net.velneza.portalteams.PortalTeamsDevTool;
import net.velneza.portalteams.PortalTeamsWebSocketClient;
import net.velneza.rankkits.RankKitTracker;
import net.velneza.ranks.RankDisplayCache;
import net.velneza.ranks.WarpSignManager;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.safarihunt.gui.SafariHuntSideHud;
import net.velneza.social.PlayerScanManager;
import net.velneza.social.ShowcaseEditorScreen;
import net.velneza.social.ShowcasePartySyncManager;
import net.velneza.social.SocialTradeManager;
import net.velneza.sound.MusicManager;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.world.StructureCustomBlockCollision;
import net.velneza.world.WorldObjectCommands;
import net.velneza.world.WorldObjectRenderer;

/**
 * Loaded only in the client environment; all fields are static, so the many lambdas registered
 * below share one copy, and the public ones can also be changed from outside this class.
 */
@Environment(EnvType.CLIENT)
public class VelneZaClient implements ClientModInitializer {
    /** Tracks which arena OSTs have already been preloaded to avoid repeated lookups. */
    private static final Set<String> PRELOADED_ARENAS = new HashSet<>();

    /** Delay (ticks) before showing the welcome screen after joining. */
    public static int welcomeScreenDelay = -1;

    /**
     * Set true by the delayed join flow when it opens the welcome screen and set false again only
     * by the disconnect cleanup, so that flow shows the welcome screen at most once until
     * disconnect; the openWelcomeScreenNextTick path does not look at this flag.
     */
    public static boolean welcomeScreenShownInSession = false;
    /**
     * Set by the local /velneza command and read by the client tick loop on the next tick, which
     * clears it even when no player exists to show the screen to.
     */
    public static boolean openWelcomeScreenNextTick = false;

    /**
     * Called once at mod startup; nothing here waits for a world. Several events get more than one
     * listener in this method, and Fabric runs the listeners of one event in registration order,
     * so the PokEvent use-block guard is registered before the warp-sign handler and the
     * Swiss-tool loggers, and the lockdown command filter before the local-screen command filter.
     */
    @Override
    public void onInitializeClient() {
        // Fully release a streamed OGG player when its Minecraft client is stopping.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING
                .register(client -> net.velneza.sound.DynamicOggPlayer.stop());

        // Clear cached battle sprites and phone resources on every resource reload.
        net.fabricmc.fabric.api.resource.ResourceManagerHelper
                .get(net.minecraft.class_3264.field_14188)
                .registerReloadListener(new net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener() {
                    // Fabric identifies this reload listener by this id, built once per listener
                    // instance from the velneza namespace and the client_reload_boundary path.
                    private final net.minecraft.class_2960 id = net.minecraft.class_2960
                            .method_60655("velneza", "client_reload_boundary");

                    @Override
                    public net.minecraft.class_2960 getFabricId() {
                        return id;
                    }

                    @Override
                    public void method_14491(net.minecraft.class_3300 manager) {
                        DsBattleSpriteRepository.clear();
                        PhoneResourceReloadCoordinator.onResourceReload();
                    }
                });

        // 0. Initialize admin permissions, skin loader and bundled emotes
        ClientAdminPermissions.init();
        // The skin loader and bundled emotes are prepared before any key, HUD or event
        // registration; extractBundledEmotes logs its own I/O failures instead of throwing them,
        // so a failed copy does not stop the registrations that follow.
        net.velneza.npc.NpcSkinLoader.initialize();
        extractBundledEmotes();

        // 1. Register key bindings
        KeyBindings.register();
        KeyBindingCompatibility.register();
        net.velneza.client.input.SpeakerUseKeyHandler.register();
        net.velneza.client.phone.SpeakerCarryHud.register();
        net.velneza.client.debug.BattleDiagnosticRecorder.initialize();
        net.velneza.client.debug.EntityLookManager.initialize();
        net.velneza.client.culling.TargetedEntityCullingManager.register();
        net.velneza.world.VirtualDoorIndex.register();
        LeagueObjectiveHud.register();
        SubtitleHud.register();
        XpBoostHud.register();
        XpGainHud.register();
        ActionBarNotificationQueue.register();
        net.velneza.client.mastery.MasteryBrewingTracker.initialize();
        net.velneza.client.mastery.MasteryHarvestTracker.initialize();
        net.velneza.client.mastery.MasteryFishingDungeonTracker.initialize();
        net.velneza.client.mastery.MasteryExplorerLootTracker.initialize();
        net.velneza.client.mastery.MasteryDriflootTracker.initialize();
        net.velneza.client.security.IllegalItemMonitor.initialize();
        net.velneza.safari.SafariNpcClient.initialize();
        LeagueEventHud.register();
        UnifiedEventTopHud.register();
        HeadEventRenderer.register();
        // HeadEventManager and SafariHuntManager singletons are initialized once at startup; each
        // JOIN later calls refreshActiveEvent on them, on both the method_1542() branch and the
        // normal branch.
        HeadEventManager.get().initialize();
        SafariHuntManager.get().initialize();
        SafariHuntSideHud.register();
        AuctionManager.initialize();
        GlobalXpBoostAnnouncementHud.register();
        PokeventHud.register();
        PokeventChestSpawn.register();
        StructureCustomBlockCollision.register();
        PlayerScanManager.register();
        SocialTradeManager.register();
        ShowcasePartySyncManager.register();
        PoisonQuestHandler.register();
        PoisonFilter.register();
        LeagueQuestHud.register();
        InteractionHandler.register();
        CardDexModIntegration.initialize();
        TutorialManager.initialize();

        // PokEvent guard for right-clicking blocks, applied only when world.method_8608() holds
        // and the local player has joined the event without being an admin. While lobbyCountdown
        // is 0 or more, every block use is refused with field_5814 unless the crosshair entity
        // passes PokeKartMountValidator.isVrombotorEntity. Every case no rule catches ends in the
        // field_5811 result at the bottom.
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT
                .register((player, world, hand, hitResult) -> {
                    if (world.method_8608()) {
                        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                        boolean isAdmin = PokeventState.isAdmin;
                        if (PokeventState.hasJoined && !isAdmin) {
                            if (PokeventState.lobbyCountdown >= 0) {
                                net.minecraft.class_1297 targeted = mc.field_1692;
                                // The exception looks at mc.field_1692, the client's current
                                // crosshair entity, not at the clicked block, so the clicked block
                                // itself plays no part in it.
                                if (targeted != null && PokeKartMountValidator
                                        .isVrombotorEntity(targeted)) {
                                    return net.minecraft.class_1269.field_5811;
                                }
                                return net.minecraft.class_1269.field_5814;
                            }
                            // A game counts as running for INGAME, RUNNING or SUDDEN_DEATH,
                            // compared ignoring case; WAITING, STARTING or a null state fall
                            // through to the default result.
                            String state = PokeventState.gameState;
                            boolean inPokeventGame = "INGAME".equalsIgnoreCase(state)
                                    || "RUNNING".equalsIgnoreCase(state) || "SUDDEN_DEATH".equalsIgnoreCase(state);
                            if (inPokeventGame && mc.field_1724 != null) {
                                // The lookup uses the lowercased local name, so deadPlayers has to
                                // hold lowercased names to match; a player found there is free of
                                // the in-game block rules below.
                                boolean isLocalPlayerDead = PokeventState.deadPlayers
                                        .contains(mc.field_1724.method_5477().getString().toLowerCase());
                                if (!isLocalPlayerDead) {
                                    net.minecraft.class_2248 block = world.method_8320(hitResult.method_17777())
                                            .method_26204();
                                    net.minecraft.class_2960 blockId = net.minecraft.class_7923.field_41175
                                            .method_10221(block);
                                    String blockIdStr = blockId.toString();
                                    // Any block id containing the substring pc anywhere, in
                                    // namespace or path, counts as a PC block; the second test is
                                    // already covered by the first.
                                    boolean isPcBlock = blockIdStr.contains("pc") || blockIdStr.contains("cobblemon:pc");
                                    // The ender chest is matched by block instance against
                                    // class_2246.field_10443 and tested before the PC rule, so it
                                    // stays refused for the whole running game rather than only
                                    // during the opening window.
                                    boolean isEnderChestBlock = (block == net.minecraft.class_2246.field_10443);
                                    if (isEnderChestBlock) {
                                        mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                "§c⚠ Erreur: L'Ender Chest est interdit pendant le Pokévent !"), false);
                                        return net.minecraft.class_1269.field_5814;
                                    }
                                    if (isPcBlock) {
                                        // Elapsed time is in whole seconds, so gameStartTime must
                                        // hold epoch seconds. Example: start at 1000 and now at
                                        // 1010 gives 10 elapsed; the click is refused with 15s
                                        // remaining. From 25 seconds on the PC opens. A
                                        // gameStartTime of 0 or less turns the window off
                                        // entirely.
                                        long elapsedSeconds = System.currentTimeMillis() / 1000
                                                - PokeventState.gameStartTime;
                                        boolean isPcBlockedTime = PokeventState.gameStartTime > 0
                                                && elapsedSeconds < 25;
                                        if (isPcBlockedTime) {
                                            long remaining = 25 - elapsedSeconds;
                                            mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                    "§c⚠ Erreur: L'interaction avec le PC est bloquée pendant les 25 premières secondes ! ("
                                                            + remaining + "s restants)"),
                                                    false);
                                            return net.minecraft.class_1269.field_5814;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return net.minecraft.class_1269.field_5811;
                });

        // Lobby rule for item use: while lobbyCountdown is 0 or more, a joined non-admin's use
        // returns method_22431 on the held stack unless the crosshair entity passes
        // isVrombotorEntity, which gets the method_22430 result used on every other path. Unlike
        // the block guard, it applies no running-game rules.
        net.fabricmc.fabric.api.event.player.UseItemCallback.EVENT
                .register((player, world, hand) -> {
                    if (world.method_8608()) {
                        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                        boolean isAdmin = PokeventState.isAdmin;
                        if (PokeventState.lobbyCountdown >= 0
                                && PokeventState.hasJoined && !isAdmin) {
                            net.minecraft.class_1297 targeted = mc.field_1692;
                            if (targeted != null && PokeKartMountValidator
                                    .isVrombotorEntity(targeted)) {
                                return net.minecraft.class_1271.method_22430(player.method_5998(hand));
                            }
                            return net.minecraft.class_1271.method_22431(player.method_5998(hand));
                        }
                    }
                    return net.minecraft.class_1271.method_22430(player.method_5998(hand));
                });

        // Here the entity being interacted with, not the crosshair target, must pass
        // isVrombotorEntity; any other entity interaction during the lobby countdown returns
        // field_5814. Outside the countdown this listener never refuses.
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT
                .register((player, world, hand, entity, hitResult) -> {
                    if (world.method_8608()) {
                        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                        boolean isAdmin = PokeventState.isAdmin;
                        if (PokeventState.lobbyCountdown >= 0
                                && PokeventState.hasJoined && !isAdmin) {
                            if (!PokeKartMountValidator
                                    .isVrombotorEntity(entity)) {
                                return net.minecraft.class_1269.field_5814;
                            }
                        }
                    }
                    return net.minecraft.class_1269.field_5811;
                });
        InstrumentClientInit.register();
        MusicHudOverlay.register();
        ShinyHuntHudOverlay.register();
        net.velneza.client.phone.apps.shinyhunt.ShinyHuntManager.register();
        SpeakerPlaybackManager.register();
        CheezySpeakerLiveReceiver.register();
        net.velneza.client.phone.social.PhoneCallOverlay.register();
        // These three singletons are attached once at startup; the disconnect cleanup stops
        // PhoneCallAudioManager and resets PhoneRingtoneManager but does not detach any of them.
        net.velneza.client.phone.social.PhoneSocialState.get().attach();
        net.velneza.client.phone.social.PhoneCallAudioManager.get().attach();
        net.velneza.client.phone.social.PhoneRingtoneManager.get().attach();
        net.velneza.client.phone.gui.PhoneCameraScreen.attachSpatialShutterSounds();
        LoupGarouInteractionHandler.register();
        LoupGarouNightBlindness.register();
        LoupGarouHud.register();
        LoupGarouItemSpawn.register();
        // NpcCommands are skipped when the config's werewolfMode flag is set; WorldObjectCommands
        // and the DEBUG_BATTLE_START key below follow the same flag.
        if (!net.velneza.config.VelneZaConfig.get().werewolfMode) net.velneza.npc.NpcCommands.register();
        net.velneza.portalteams.rendering.TeamHud.register();
        net.velneza.portalteams.PortalTeamPartyBridge.register();

        net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback.EVENT.register(net.velneza.adminmagic.AdminMagicHud::render);
        net.velneza.adminmagic.AdminMagicRenderer.register();
        // Adds the block and entity interaction loggers defined in registerSwissToolHooks; both
        // always return field_5811.
        registerSwissToolHooks();

        net.velneza.client.pxc.ProximityChatHandler.register();
        net.velneza.client.pokecrypto.BankChatScraper.init();

        // 1.5. Intercept outgoing messages and commands (not visible to the player)
        // Chat message interception (outgoing chat)
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.ALLOW_CHAT
                .register(message -> {
                    // A login or register line typed without its slash would show the password in public chat.
                    if (net.velneza.util.PasswordMasker.isSensitivePublicMessage(message)) return false;
                    // If the werewolf chat handler consumes it, do not send it to the server
                    return !net.velneza.loupgarou.LoupGarouChatHandler.handleOutgoingMessage(message);
                });

        // A kit command that was sent waits for the server's confirmation line (RankKitTracker).
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.COMMAND.register(RankKitTracker::onCommandSent);

        // Command interception (outgoing commands)
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.ALLOW_COMMAND
                .register(command -> {
                    // First command filter, seen by every outgoing command. A command whose
                    // trimmed, lowercased text starts with bal, money, pokedollar or pokevent
                    // starts a balance fetch but is still sent. The test is a prefix match, so
                    // baltop or moneytop trigger a fetch too.
                    if (command != null) {
                        // The party bridge sees the raw command before any other rule; when it
                        // claims it, false is returned and nothing else in this filter runs.
                        if (PortalTeamPartyBridge.interceptManualCommand(command)) {
                            return false;
                        }
                        String cmdLower = command.trim().toLowerCase();
                        String clientLiteral = cmdLower.startsWith("/") ? cmdLower.substring(1) : cmdLower;
                        // Balance-related commands (/bal, /money, /pokedollar, /pokevent)
                        if (cmdLower.startsWith("bal") || cmdLower.startsWith("money")
                                || cmdLower.startsWith("pokedollar") || cmdLower.startsWith("pokevent")) {
                            // No new fetch is started while isSilentSync() is true.
                            if (!PortalTeamsDevTool.isSilentSync()) {
                                PortalTeamsDevTool.startFetchingBalance();
                            }
                        }
                    }
                    // The werewolf handler receives the command with a slash put back in front,
                    // through the same method the outgoing chat filter uses, and the send is
                    // cancelled when it consumes it.
                    if (net.velneza.loupgarou.LoupGarouChatHandler.handleOutgoingMessage("/" + command)) {
                        return false;
                    }
                    // PokEvent participant command lockdown (outgoing blocks):
                    if (!PokeventState.isAdmin) {
                        // The lockdown needs field_1724 both for the dead-player lookup and to
                        // show refusals; with no player, the command passes through.
                        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                        if (mc.field_1724 != null) {
                            String cmdLower = command.trim().toLowerCase();
                            // Only the first whitespace-separated token is compared with the
                            // blocked names. Example: ' MSG Bob hi ' becomes msg bob hi, giving
                            // baseCmd msg and parts[1] bob.
                            String[] parts = cmdLower.split("\\s+");
                            String baseCmd = parts[0];

                            String state = PokeventState.gameState;
                            // Unlike the block guard, hasJoined is folded into inPokeventGame
                            // here, so a player who has not joined lands in the else branch, which
                            // tests hasJoined again itself.
                            boolean inPokeventGame = PokeventState.hasJoined
                                    && ("INGAME".equalsIgnoreCase(state) || "RUNNING".equalsIgnoreCase(state)
                                            || "SUDDEN_DEATH".equalsIgnoreCase(state));

                            if (inPokeventGame) {
                                boolean isLocalPlayerDead = PokeventState.deadPlayers
                                        .contains(mc.field_1724.method_5477().getString().toLowerCase());
                                // Each group below shows a red chat error and returns false, which
                                // cancels the send; groups are tested in order and the first match
                                // wins, and anything matching none of them passes.
                                if (!isLocalPlayerDead) {
                                    // Block Ender Chest, Craft, Anvil
                                    if (baseCmd.equals("ec") || baseCmd.equals("enderchest") || baseCmd.equals("craft")
                                            || baseCmd.equals("anvil")) {
                                        mc.field_1724
                                                .method_7353(net.minecraft.class_2561.method_43470("§c⚠ Erreur: La commande /"
                                                        + baseCmd + " est interdite pendant le Pokévent !"), false);
                                        return false;
                                    }
                                    // Block Teleports
                                    if (baseCmd.equals("tpa") || baseCmd.equals("tpahere")
                                            || baseCmd.equals("tpaccept")) {
                                        mc.field_1724
                                                .method_7353(net.minecraft.class_2561.method_43470(
                                                        "§c⚠ Erreur: La téléportation est interdite pendant le Pokévent !"),
                                                        false);
                                        return false;
                                    }
                                    // Block Trading / Auctions / Pay
                                    if (baseCmd.equals("wondertrade") || baseCmd.equals("gts") || baseCmd.equals("ah")
                                            || baseCmd.equals("auctionhouse") || baseCmd.equals("trade")
                                            || baseCmd.equals("pay")) {
                                        mc.field_1724
                                                .method_7353(net.minecraft.class_2561.method_43470(
                                                        "§c⚠ Erreur: Les échanges et transactions (/gts, /ah, /pay, etc.) sont interdits pendant le Pokévent !"),
                                                        false);
                                        return false;
                                    }
                                    // Block kits
                                    if (baseCmd.equals("kit") || baseCmd.equals("kits")) {
                                        mc.field_1724
                                                .method_7353(net.minecraft.class_2561.method_43470(
                                                        "§c⚠ Erreur: L'utilisation de kits est interdite pendant le Pokévent !"),
                                                        false);
                                        return false;
                                    }
                                    // Block Healing (/pokeheal and /healpokemon)
                                    if (baseCmd.equals("pokeheal") || baseCmd.equals("healpokemon")) {
                                        mc.field_1724
                                                .method_7353(net.minecraft.class_2561.method_43470(
                                                        "§c⚠ Erreur: Le soin de Pokémon par commande est interdit pendant le Pokévent !"),
                                                        false);
                                        return false;
                                    }
                                    // Block Teleport/Warps commands
                                    if (baseCmd.equals("warp") || baseCmd.equals("home") || baseCmd.equals("rtp")
                                            || baseCmd.equals("spawn")) {
                                        mc.field_1724
                                                .method_7353(net.minecraft.class_2561.method_43470("§c⚠ Erreur: Les commandes de déplacement (/warp, /spawn, etc.) sont interdites pendant le Pokévent !"),
                                                        false);
                                        return false;
                                    }
                                    // Block PC, Team chat and Party
                                    if (baseCmd.equals("pc") || baseCmd.equals("teammsg") || baseCmd.equals("p")
                                            || baseCmd.equals("party")) {
                                        mc.field_1724.method_7353(net.minecraft.class_2561.method_43470("§c⚠ Erreur: La commande /"
                                                + baseCmd + " est interdite pendant le Pokévent !"), false);
                                        return false;
                                    }
                                    // Block private messaging (/msg) except to admins
                                    if (baseCmd.equals("msg")) {
                                        // Without a target only a usage hint is shown. The target
                                        // is lowercased before checking pokeventAdmins, so that
                                        // set needs lowercased names to match; a message to a
                                        // listed admin falls through the remaining checks and is
                                        // sent.
                                        if (parts.length <= 1) {
                                            mc.field_1724.method_7353(net.minecraft.class_2561
                                                    .method_43470("§c⚠ Usage: /msg <admin> <message>"), false);
                                            return false;
                                        }
                                        String target = parts[1].toLowerCase();
                                        if (!PokeventState.pokeventAdmins
                                                .contains(target)) {
                                            mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                    "§c⚠ Erreur: Les messages privés entre participants sont interdits ! (Seuls les messages aux admins sont autorisés)"),
                                                    false);
                                            return false;
                                        }
                                    }
                                    // Block Server Selection (/serverselection) in Wild 14
                                    if (baseCmd.equals("serverselection")) {
                                        // /serverselection is refused only when SessionManager
                                        // reports instance type Wild (ignoring case) and number
                                        // 14; the null check keeps instNum from being unboxed when
                                        // no number is known.
                                        String instType = net.velneza.client.session.SessionManager
                                                .getCurrentInstanceType();
                                        Integer instNum = net.velneza.client.session.SessionManager
                                                .getCurrentInstanceNumber();
                                        boolean inWild14 = "Wild".equalsIgnoreCase(instType) && instNum != null
                                                && instNum == 14;
                                        if (inWild14) {
                                            mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                    "§c⚠ Erreur: La sélection de serveur est interdite dans cette zone (Wild 14) !"),
                                                    false);
                                            return false;
                                        }
                                    }
                                }
                            } else {
                                // Not in a running PokEvent game: block travel commands in Wild 14 while joined
                                if (baseCmd.equals("tpa") || baseCmd.equals("tpaccept") || baseCmd.equals("warp")
                                        || baseCmd.equals("spawn")) {
                                    // Outside a running game, tpa, tpaccept, warp and spawn are
                                    // still refused for a joined player on Wild 14 while the state
                                    // is WAITING, STARTING or a running state. The running states
                                    // cannot reach this branch while hasJoined is true, so only
                                    // WAITING and STARTING take effect here.
                                    String instType = net.velneza.client.session.SessionManager
                                            .getCurrentInstanceType();
                                    Integer instNum = net.velneza.client.session.SessionManager
                                            .getCurrentInstanceNumber();
                                    boolean inWild14 = "Wild".equalsIgnoreCase(instType) && instNum != null
                                            && instNum == 14;
                                    boolean isWaitingOrLaunched = "WAITING".equalsIgnoreCase(state)
                                            || "STARTING".equalsIgnoreCase(state) || "INGAME".equalsIgnoreCase(state)
                                            || "RUNNING".equalsIgnoreCase(state) || "SUDDEN_DEATH".equalsIgnoreCase(state);
                                    if (PokeventState.hasJoined && inWild14
                                            && isWaitingOrLaunched) {
                                        mc.field_1724.method_7353(net.minecraft.class_2561
                                                .method_43470("§c⚠ Erreur: Vous ne pouvez pas utiliser la commande /"
                                                        + baseCmd + " pendant le Pokévent !"), false);
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    // Commands passing every rule are allowed; since Fabric stops at the first
                    // listener that returns false, only these reach the local-screen filter
                    // registered later.
                    return true;
                });

        // 2. Hide game messages when in werewolf game
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.ALLOW_CHAT
                .register((message, signedMessage, sender, params, receptionTime) -> {
                    // Warp teleport notices are hidden first, in English or French form, and so is
                    // any message containing both teleport (or téléport) and warp; such a message
                    // never reaches the balance parser or werewolf chat.
                    String text = message.getString().toLowerCase();
                    if ((text.contains("teleporting to warp") || text.contains("téléportation vers le warp")) ||
                            (text.contains("teleport") && text.contains("warp")) ||
                            (text.contains("téléport") && text.contains("warp"))) {
                        return false;
                    }

                    // Color codes matching § followed by a digit, a to f, k to o or r are removed
                    // before PokeventState.shouldBlockChat decides. Example: §aHello becomes
                    // Hello.
                    String cleanText = message.getString().replaceAll("§[0-9a-fk-or]", "").trim();
                    if (PokeventState.shouldBlockChat(cleanText))
                        return false;

                    // Intercept balance messages if waiting
                    boolean isSilentSyncActive = PortalTeamsDevTool.isSilentSync()
                            && System.currentTimeMillis() < PortalTeamsDevTool
                            .getSilentSyncEnd();
                    // A silent sync counts as active only until getSilentSyncEnd, a
                    // currentTimeMillis deadline; after it, messages are parsed only while
                    // isWaitingForBalance is true and are still shown.
                    boolean isWaiting = PortalTeamsDevTool.isWaitingForBalance();
                    if (isWaiting || isSilentSyncActive) {
                        String cleanColorText = message.getString().replaceAll("§[0-9a-fk-or]", "");
                        String lowerText = cleanColorText.toLowerCase();

                        // Any message containing one of these words or a dollar sign qualifies;
                        // lines with --- or === qualify only while a silent sync is active, so
                        // they are hidden only during one.
                        boolean isBalanceMessage = lowerText.contains("solde")
                                || lowerText.contains("balance")
                                || lowerText.contains("wallet")
                                || lowerText.contains("argent")
                                || lowerText.contains("money")
                                || lowerText.contains("pokedollar")
                                || lowerText.contains("pokédollar")
                                || lowerText.contains("pokecoin")
                                || lowerText.contains("pokécoin")
                                || lowerText.contains("poké")
                                || lowerText.contains("poke")
                                || lowerText.contains("$")
                                || (lowerText.contains("---") && isSilentSyncActive)
                                || (lowerText.contains("===") && isSilentSyncActive);

                        if (isBalanceMessage) {
                            // BALANCE_PATTERN takes the first run of digits, commas and dots
                            // followed by $ or Poké. Example: Solde: 1,234.50 $ yields 1,234.50; a
                            // value ending in a separator, as in 12., is trimmed to 12.
                            java.util.regex.Matcher m = BALANCE_PATTERN.matcher(cleanColorText);
                            if (m.find()) {
                                String val = m.group(1);
                                if (val.endsWith(",") || val.endsWith("."))
                                    val = val.substring(0, val.length() - 1);
                                try {
                                    net.minecraft.class_310 mc_bal = net.minecraft.class_310.method_1551();
                                    if (mc_bal.field_1724 != null) {
                                        String uuid = mc_bal.field_1724.method_5667().toString().replace("-", "")
                                                .toLowerCase();
                                        // Commas and spaces are removed before parsing, so
                                        // 1,234.50 becomes 1234.5 for the cached balance. When
                                        // parsing still fails, the exception is swallowed and the
                                        // cache keeps its old value, while setBalance below still
                                        // stores the raw text.
                                        double pBal = Double.parseDouble(val.replace(",", "").replace(" ", "").trim());
                                        net.velneza.items.ItemManager.get().updateCachedPokdollarBalance(pBal);
                                    }
                                } catch (Exception e) {
                                    // Ignore
                                }
                                // The display string keeps the separators as received, e.g.
                                // 1,234.50 $.
                                PortalTeamsDevTool.setBalance(val + " $");
                            }
                            // Balance messages are hidden only during an active silent sync; the
                            // answer to a manually typed /bal is parsed and still shown.
                            if (isSilentSyncActive)
                                return false;
                        }
                    }

                    // The werewolf handler decides visibility. While a game is in progress past
                    // its waiting status, visible messages are moved into the game chat feed and
                    // hidden from normal chat.
                    boolean show = net.velneza.loupgarou.LoupGarouChatHandler.shouldShowMessage(message, sender);
                    if (show && net.velneza.loupgarou.LoupGarouState.isInGame()
                            && !"waiting".equals(net.velneza.loupgarou.LoupGarouState.getGameStatus())) {
                        net.velneza.loupgarou.LoupGarouChatHandler.addGameChatMessage(message);
                        return false;
                    }
                    return show;
                });

        // Counterpart of the chat filter for game messages, with two differences: action-bar
        // overlays always pass untouched, and BankChatScraper may swallow a message before any
        // other rule.
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.ALLOW_GAME
                .register((message, overlay) -> {
                    if (overlay)
                        return true; // Do not hide action bar messages

                    // Let the bank scraper swallow silently requested balance messages
                    if (net.velneza.client.pokecrypto.BankChatScraper
                            .consumeSilentDisplayBalanceMessage(message.getString(), false)) {
                        return false;
                    }

                    String text = message.getString().toLowerCase();
                    if ((text.contains("teleporting to warp") || text.contains("téléportation vers le warp")) ||
                            (text.contains("teleport") && text.contains("warp")) ||
                            (text.contains("téléport") && text.contains("warp"))) {
                        return false;
                    }

                    String cleanText = message.getString().replaceAll("§[0-9a-fk-or]", "").trim();
                    if (PokeventState.shouldBlockChat(cleanText))
                        return false;

                    // Intercept silent sync balance checks
                    boolean isSilentSyncActive = PortalTeamsDevTool.isSilentSync()
                            && System.currentTimeMillis() < PortalTeamsDevTool
                            .getSilentSyncEnd();
                    boolean isWaiting = PortalTeamsDevTool.isWaitingForBalance();
                    if (isWaiting || isSilentSyncActive) {
                        String cleanColorText = message.getString().replaceAll("§[0-9a-fk-or]", "");
                        String lowerText = cleanColorText.toLowerCase();

                        boolean isBalanceMessage = lowerText.contains("solde")
                                || lowerText.contains("balance")
                                || lowerText.contains("wallet")
                                || lowerText.contains("argent")
                                || lowerText.contains("money")
                                || lowerText.contains("pokedollar")
                                || lowerText.contains("pokédollar")
                                || lowerText.contains("pokecoin")
                                || lowerText.contains("pokécoin")
                                || lowerText.contains("poké")
                                || lowerText.contains("poke")
                                || lowerText.contains("$")
                                || (lowerText.contains("---") && isSilentSyncActive)
                                || (lowerText.contains("===") && isSilentSyncActive);

                        if (isBalanceMessage) {
                            java.util.regex.Matcher m = BALANCE_PATTERN.matcher(cleanColorText);
                            if (m.find()) {
                                String val = m.group(1);
                                if (val.endsWith(",") || val.endsWith("."))
                                    val = val.substring(0, val.length() - 1);
                                try {
                                    net.minecraft.class_310 mc_bal = net.minecraft.class_310.method_1551();
                                    if (mc_bal.field_1724 != null) {
                                        String uuid = mc_bal.field_1724.method_5667().toString().replace("-", "")
                                                .toLowerCase();
                                        double pBal = Double.parseDouble(val.replace(",", "").replace(" ", "").trim());
                                        net.velneza.items.ItemManager.get().updateCachedPokdollarBalance(pBal);
                                    }
                                } catch (Exception e) {
                                    // Ignore
                                }
                                PortalTeamsDevTool.setBalance(val + " $");
                            }
                            if (isSilentSyncActive)
                                return false;
                        }
                    }

                    // The game-message form of shouldShowMessage gets no sender argument.
                    boolean show = net.velneza.loupgarou.LoupGarouChatHandler.shouldShowMessage(message);
                    if (show && net.velneza.loupgarou.LoupGarouState.isInGame()
                            && !"waiting".equals(net.velneza.loupgarou.LoupGarouState.getGameStatus())) {
                        net.velneza.loupgarou.LoupGarouChatHandler.addGameChatMessage(message);
                        return false;
                    }
                    return show;
                });

        // Observer for game messages that the ALLOW_GAME filters let through; it cannot hide
        // anything. The battle recorder and kit tracker also receive action-bar overlays, while
        // the PokEvent ticker, the arena and tournament parsers and the TPA auto-accept receive
        // only normal messages.
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.GAME
                .register((message, overlay) -> {
                    String cleanText = message.getString().replaceAll("§[0-9a-fk-or]", "").trim();
                    net.velneza.client.debug.BattleDiagnosticRecorder.recordServerGameMessage(cleanText,
                            overlay);
                    RankKitTracker.onServerGameMessage(cleanText);
                    if (overlay)
                        return;
                    PokeventTicker.handleIncomingChatMessage(cleanText);
                    net.velneza.arena.ArenaManager.onChatMessage(cleanText);
                    net.velneza.tournament.TournamentBattleTracker.onChatMessage(cleanText);

                    // Check TPA auto accept
                    if (PokeventState.pendingTpaSender != null) {
                        String text = message.getString().toLowerCase();
                        String senderName = PokeventState.pendingTpaSender.toLowerCase();
                        if (text.contains(senderName) &&
                                (text.contains("tpa") || text.contains("teleport") || text.contains("téléport")
                                        || text.contains("accept") || text.contains("demande"))) {
                            // Found matching TPA request message! Send /tpaccept
                            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                            if (mc.field_1724 != null && System.currentTimeMillis()
                                    - PokeventState.pendingTpaTime < 15000) {
                                mc.execute(() -> {
                                    mc.field_1724.field_3944.method_45731("tpaccept");
                                    mc.field_1724
                                            .method_7353(net.minecraft.class_2561.method_43470(
                                                    "§a§l[Téléportation] Demande d'Hermès acceptée automatiquement (Chat) !"),
                                                    false);
                                });
                                // Cleared right away, before the queued send runs on the client
                                // thread, so a second matching line finds no sender and cannot
                                // accept again.
                                PokeventState.pendingTpaSender = null;
                            }
                        }
                    }
                });

        // Also scan player chat messages
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.CHAT
                .register((message, signedMessage, sender, params, receptionTime) -> {
                    // Player chat feeds the same parsers and the same TPA auto-accept as game
                    // messages, so a request arriving on either channel is handled; the battle
                    // recorder and kit tracker receive game messages only.
                    String cleanText = message.getString().replaceAll("§[0-9a-fk-or]", "").trim();
                    PokeventTicker.handleIncomingChatMessage(cleanText);
                    net.velneza.arena.ArenaManager.onChatMessage(cleanText);
                    net.velneza.tournament.TournamentBattleTracker.onChatMessage(cleanText);

                    if (PokeventState.pendingTpaSender != null) {
                        String text = message.getString().toLowerCase();
                        String senderName = PokeventState.pendingTpaSender.toLowerCase();
                        if (text.contains(senderName) &&
                                (text.contains("tpa") || text.contains("teleport") || text.contains("téléport")
                                        || text.contains("accept") || text.contains("demande"))) {
                            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                            if (mc.field_1724 != null && System.currentTimeMillis()
                                    - PokeventState.pendingTpaTime < 15000) {
                                mc.execute(() -> {
                                    mc.field_1724.field_3944.method_45731("tpaccept");
                                    mc.field_1724
                                            .method_7353(net.minecraft.class_2561.method_43470(
                                                    "§a§l[Téléportation] Demande d'Hermès acceptée automatiquement (Chat) !"),
                                                    false);
                                });
                                PokeventState.pendingTpaSender = null;
                            }
                        }
                    }
                });

        // Open client-side screens for locally handled commands
        try {
            // Second command filter, reached only by commands the lockdown filter allowed.
            // Client-only commands open screens or send a substitute here and return false so the
            // typed command is not sent.
            net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.ALLOW_COMMAND
                    .register(command -> {
                        if (command == null)
                            return true;
                        // Most matches below use exact equality on cmdLower, so extra arguments
                        // send the command on unless an earlier hook claims it; example: /rank
                        // opens the rank screen, /rank foo goes to
                        // RankCommands.tryHandleGradeKitCommand and, if unclaimed, to the server.
                        String cmdLower = command.trim().toLowerCase();

                        // Normalize command (strip leading slash if present)
                        String clientLiteral = cmdLower.startsWith("/") ? cmdLower.substring(1) : cmdLower;

                        // Intercept monthly paid kit requests client-side for a clear unsupported-path
                        // message.
                        if (net.velneza.ranks.RankCommands.tryBlockUnsupportedPaidMonthlyKit(command)) {
                            return false;
                        }

                        // Intercept Ranks and Kits monthly menu commands and open GUI locally
                        if (net.velneza.ranks.RankCommands.tryHandleGradeKitCommand(command)) {
                            return false; // Cancel sending to server
                        }

                        if (cmdLower.equals("rank") || cmdLower.equals("grade")) {
                            net.velneza.ranks.RankCommands.openRankScreen();
                            return false; // intercept and prevent sending to server
                        }

                        if (cmdLower.equals("warplibrary") || cmdLower.equals("wl")) {
                            net.velneza.ranks.RankCommands.openWarpLibraryScreen();
                            return false; // intercept and prevent sending to server
                        }

                        // Redirect /safari to the safari warp
                        if (cmdLower.equals("safari")) {
                            // /safari is replaced: warp safari is sent through method_45731 on
                            // field_3944 instead, and the typed command is cancelled; with no
                            // player or field_3944 nothing is sent at all.
                            net.minecraft.class_310 mc_safari = net.minecraft.class_310.method_1551();
                            if (mc_safari.field_1724 != null && mc_safari.field_1724.field_3944 != null) {
                                mc_safari.field_1724.field_3944.method_45731("warp safari");
                            }
                            return false; // intercept and prevent sending /safari to server
                        }

                        if (clientLiteral.equals("showcase")) {
                            ShowcaseEditorScreen.openDeferred();
                            return false;
                        }

                        // Open the PokeCrypto player menu locally
                        if (clientLiteral.equals("pokecrypto") || clientLiteral.equals("pokecrypto menu")) {
                            net.velneza.client.pokecrypto.PokeCryptoCommands.openPlayerMenuDeferred();
                            return false;
                        }

                        // Requires canGlobalAdmin(); without it a refusal in English or French, as
                        // LanguageUtil.isEnglish decides, is shown and nothing is sent.
                        if (clientLiteral.equals("velneza admin clstudio")) {
                            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                            if (!net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin()) {
                                if (mc.field_1724 != null) {
                                    mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                            net.velneza.util.LanguageUtil.isEnglish()
                                                    ? "§c[VelneZa] Global administrator permission required."
                                                    : "§c[VelneZa] Permission Administrateur Global requise."),
                                            false);
                                }
                                return false;
                            }
                            // After a 100 ms delay on CompletableFuture's default async executor,
                            // the work moves to the client thread with mc.execute, and the admin
                            // CHEEZY screen opens only if field_1724 and method_1562() are still
                            // non-null at that point.
                            java.util.concurrent.CompletableFuture
                                    .delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                                    .execute(() -> mc.execute(() -> {
                                        if (mc.field_1724 != null && mc.method_1562() != null) {
                                            mc.method_1507(net.velneza.client.gui.OnyxOsScreen
                                                    .forAdminApplication(
                                                            net.velneza.client.gui.OnyxOsScreen.AppType.CHEEZY));
                                        }
                                    }));
                            return false;
                        }

                        if (cmdLower.equals("pokekart")) {
                            net.velneza.pokekart.PokeKartMenuScreen.openDeferred(null);
                            return false;
                        }

                        if (cmdLower.equals("carddex")) {
                            CardDexModIntegration
                                    .openClasseurDeferred(net.minecraft.class_310.method_1551());
                            return false;
                        }

                        if (cmdLower.equals("velneza")) {
                            // Only raises the flag; the client tick loop opens the welcome screen
                            // on its next pass.
                            openWelcomeScreenNextTick = true;
                            return false; // intercept and prevent sending /velneza to server
                        }

                        // Twelve aliases, crate, crates, case or cases, bare or after velneza or
                        // pokevent, open PokeventCrateScreen 100 ms later on the client thread; no
                        // player check is made before opening it.
                        if (cmdLower.equals("velneza crate") || cmdLower.equals("velneza crates")
                                || cmdLower.equals("velneza case") || cmdLower.equals("velneza cases")
                                || cmdLower.equals("crate") || cmdLower.equals("crates")
                                || cmdLower.equals("case") || cmdLower.equals("cases")
                                || cmdLower.equals("pokevent crate") || cmdLower.equals("pokevent crates")
                                || cmdLower.equals("pokevent case") || cmdLower.equals("pokevent cases")) {
                            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                            // Open the crate screen after a short delay
                            java.util.concurrent.CompletableFuture
                                    .delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                                    .execute(() -> mc.execute(() -> mc
                                            .method_1507(new net.velneza.pokevent.PokeventCrateScreen())));
                            return false;
                        }

                        // Structure, arena and gym forms, singular or plural, bare or after
                        // velneza, with or without arguments, open
                        // LeagueStructureManagementScreen(0) locally unless the subcommand test
                        // below sends them on.
                        if (cmdLower.equals("velneza structure")
                                || cmdLower.equals("velneza structures")
                                || cmdLower.equals("velneza arena")
                                || cmdLower.equals("velneza arenas")
                                || cmdLower.equals("velneza gym")
                                || cmdLower.equals("velneza gyms")
                                || cmdLower.startsWith("velneza structure ")
                                || cmdLower.startsWith("velneza structures ")
                                || cmdLower.startsWith("velneza arena ")
                                || cmdLower.startsWith("velneza arenas ")
                                || cmdLower.startsWith("velneza gym ")
                                || cmdLower.startsWith("velneza gyms ")
                                || cmdLower.equals("structure")
                                || cmdLower.equals("structures")
                                || cmdLower.equals("arena")
                                || cmdLower.equals("arenas")
                                || cmdLower.equals("gym")
                                || cmdLower.equals("gyms")
                                || cmdLower.startsWith("structure ")
                                || cmdLower.startsWith("structures ")
                                || cmdLower.startsWith("arena ")
                                || cmdLower.startsWith("arenas ")
                                || cmdLower.startsWith("gym ")
                                || cmdLower.startsWith("gyms ")) {
                            // Subcommands are found by substring anywhere after a space, so arena
                            // off or gym edit 3 return true and go to the server, while arena list
                            // opens the screen locally.
                            if (cmdLower.contains(" create") || cmdLower.contains(" tool") || cmdLower.contains(" on")
                                    || cmdLower.contains(" off") || cmdLower.contains(" leave")
                                    || cmdLower.contains(" available") || cmdLower.contains(" history")
                                    || cmdLower.contains(" edit") || cmdLower.contains(" dashboard")
                                    || cmdLower.contains(" respond-participation"))
                                return true;

                            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                            try {
                                // A failure of any kind in forceSync is swallowed so the screen
                                // still opens.
                                net.velneza.client.phone.PhoneDataManager.forceSync();
                            } catch (Throwable ignored) {
                            }
                            java.util.concurrent.CompletableFuture
                                    .delayedExecutor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                                    .execute(
                                            () -> mc.execute(
                                                    () -> mc.method_1507(new LeagueStructureManagementScreen(0))));
                            return false;
                        }

                        // Anything not matched here is sent to the server.
                        return true;
                    });
        } catch (Throwable t) {
            // Registration failures are ignored
        }

        // 3. Register client commands
        net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT
                .register((dispatcher, registryAccess) -> {
                    LoupGarouCommands.register(dispatcher);
                    net.velneza.client.pxc.ProximityChatHandler.registerCommands(dispatcher);
                    net.velneza.client.integration.VoiceChatManager.tick();
                    PokeventCommands.register(dispatcher);
                    VelneZaCommands.register(dispatcher, registryAccess);
                    net.velneza.ranks.RankCommands.register(dispatcher);
                    net.velneza.social.ShowcaseCommands.register(dispatcher);
                    net.velneza.portalteams.PortalTeamsCommands.register(dispatcher);
                    net.velneza.pokequiz.PokeQuizCommands.register(dispatcher);
                    net.velneza.community.CommunityCommands.register(dispatcher);
                    net.velneza.client.pokecrypto.PokeCryptoCommands.register(dispatcher);
                });

        // 4. Render NPCs
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.AFTER_ENTITIES
                .register(context -> {
                    // Both renderers receive the same matrix stack, camera and the partial tick
                    // from method_60637(true), after entities are drawn.
                    NpcRenderer.render(
                            context.matrixStack(),
                            context.camera(),
                            context.tickCounter().method_60637(true));
                    QuestMarkerRenderer.render(
                            context.matrixStack(),
                            context.camera(),
                            context.tickCounter().method_60637(true));
                });

        // 5. Sign click detection (warp signs)
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT
                .register((player, world, hand, hitResult) -> {
                    // Handles only hand field_5808 where world.method_8608() holds, and returns
                    // field_5812 when WarpSignManager claims the sign at the clicked position.
                    if (world.method_8608() && hand == net.minecraft.class_1268.field_5808) {
                        if (WarpSignManager.onUseSign(hitResult.method_17777())) {
                            return net.minecraft.class_1269.field_5812; // consume the action
                        }
                    }
                    return net.minecraft.class_1269.field_5811;
                });

        // 6. Periodic world tick: debug probe, tab list instance and NPC refresh
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(new net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.EndTick() {
                    // Starts at 1 and the test uses the value before the increment, so refreshes
                    // run at counts 300, 600 and so on, about 15 seconds apart at 20 ticks per
                    // second; the count also advances while the session is not validated, and
                    // those slots are simply missed.
                    private int npcFetchTimer = 1;

                    @Override
                    public void onEndTick(net.minecraft.class_310 client) {
                        // Nothing below runs without field_1687 and field_1724, so this counter
                        // pauses while no world is loaded.
                        if (client.field_1687 == null || client.field_1724 == null)
                            return;

                        // The Swiss tool screen opens only when SessionManager.checkAndWarn()
                        // passes at the moment the probe key is polled.
                        if (KeyBindings.DEV_DEBUG_PROBE.method_1436()) {
                            if (SessionManager.checkAndWarn()) {
                                client.method_1507(new net.velneza.client.gui.SwissToolScreen());
                            }
                        }

                        // Mise a jour de l'instance depuis la liste TAB toutes les 40 ticks
                        if (client.field_1724.field_6012 % 40 == 0) {
                            PortalTeamsDevTool
                                    .updateInstanceFromTabList();
                        }

                        // NPC Database auto-refresh (~every 15 seconds when connected)
                        if (npcFetchTimer++ % 300 == 0 && net.velneza.client.session.SessionManager.isValidated()) {
                            net.velneza.npc.NpcAnimationManager.refreshNpcCache(client);
                        }
                        net.velneza.client.quest.EphemeralActivityTracker.tick(client);
                        net.velneza.arena.StructureEditMode.tickClient(client);
                        // End of the player's tick: each free-camera mode keeps the position its tick reached.
                        net.velneza.client.debug.EntityLookManager.postTickNetwork(client.field_1724);
                        net.velneza.arena.StructureEditMode.postTickNetwork(client.field_1724);
                        ParcoursEditMode.postTickNetwork(client.field_1724);
                        net.velneza.headevent.HeadEventEditMode.postTickNetwork(client.field_1724);
                    }
                });
        // Start of the player's tick: a move since the last tick's end came from the server; the anchor is re-sent.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Each edit mode's tickNetwork here pairs with its postTickNetwork in the first
            // end-of-tick handler; both halves need a player and are skipped without one.
            if (client.field_1724 != null) {
                net.velneza.client.debug.EntityLookManager.tickNetwork(client.field_1724);
                net.velneza.arena.StructureEditMode.tickNetwork(client.field_1724);
                ParcoursEditMode.tickNetwork(client.field_1724);
                net.velneza.headevent.HeadEventEditMode.tickNetwork(client.field_1724);
            }
        });

        // Initialize world objects debug commands
        if (!net.velneza.config.VelneZaConfig.get().werewolfMode)
            WorldObjectCommands.register();

        // 7. Render debug hitboxes and visual beacons in the world
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.LAST.register(context -> {
            // Runs in the LAST world render stage; every overlay gets the same matrix stack and
            // camera, and those that interpolate get the partial tick from method_60637(true).
            WorldObjectRenderer.render(
                    context.matrixStack(),
                    context.camera(),
                    context.tickCounter().method_60637(true));
            StructureWayPadClient.render(context.matrixStack(), context.camera());
            net.velneza.arena.StructureBuilderOverlay.renderWorld(
                    context.matrixStack(), context.camera(),
                    context.tickCounter().method_60637(true));
            net.velneza.arena.StructureGuardClient.render(
                    context.matrixStack(), context.camera());
            net.velneza.loupgarou.LoupGarouZoneRenderer.render(
                    context.matrixStack(),
                    context.camera(),
                    context.tickCounter().method_60637(true));
            net.velneza.pokevent.PokeventPoiRenderer.render(
                    context.matrixStack(),
                    context.camera(),
                    context.tickCounter().method_60637(true));
        });
        net.velneza.arena.StructureBuilderOverlay.registerHud();
        net.velneza.arena.StructureCampaignHud.register();
        net.velneza.arena.StructureWayPadClient.register();

        // Intercept Pokevent Console right-click usage
        net.fabricmc.fabric.api.event.player.UseItemCallback.EVENT
                .register((player, world, hand) -> {
                    // Only hand field_5808 where world.method_8608() holds is handled; the held
                    // stack must be class_1802.field_8153, and its display name must equal one of
                    // two spellings that differ only in the apostrophe character, compared
                    // ignoring case.
                    if (!world.method_8608() || hand != net.minecraft.class_1268.field_5808) {
                        return net.minecraft.class_1271.method_22430(player.method_5998(hand));
                    }

                    net.minecraft.class_1799 stack = player.method_5998(hand);
                    if (stack.method_7960()
                            || stack.method_7909() != net.minecraft.class_1802.field_8153) {
                        return net.minecraft.class_1271.method_22430(stack);
                    }

                    String name = stack.method_7964().getString();
                    // Pokevent admin console, recognized by its display name
                    if (name.equalsIgnoreCase("Console d'Administration Pokévent")
                            || name.equalsIgnoreCase("Console d’Administration Pokévent")) {
                        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                        if (mc.field_1724 != null) {
                            // Admins get method_22427: with method_5715() the action at
                            // getSneakActionIndex runs, otherwise the quick admin screen opens,
                            // both deferred to the client thread. Non-admins only see an error and
                            // get the default method_22430 result.
                            if (PokeventState.isAdmin) {
                                if (player.method_5715()) {
                                    // SHIFT + Right-Click to run configured sneak action
                                    mc.execute(() -> {
                                        PokeventQuickAdminScreen.executeActionByIndex(mc,
                                                PokeventState.getSneakActionIndex());
                                    });
                                } else {
                                    // Normal Right-Click to open menu
                                    mc.execute(() -> {
                                        mc.method_1507(new PokeventQuickAdminScreen());
                                    });
                                }
                                return net.minecraft.class_1271.method_22427(stack);
                            } else {
                                mc.field_1724.method_7353(
                                        net.minecraft.class_2561.method_43470(
                                                "§8[§6Pokévent§8] §cErreur: Cet objet n'est utilisable que par les administrateurs !"),
                                        false);
                            }
                        }
                    }

                    return net.minecraft.class_1271.method_22430(stack);
                });

        // Vanilla speaker color tint
        net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry.ITEM
                .register((stack, tintIndex) -> {
                    // Applies to items class_1802.field_8330 and field_8153 for every tint index:
                    // an active speaker is tinted 0x808080, and -1 leaves colors as they are.
                    if (net.velneza.items.SpeakerItemHandler.isSpeakerItem(stack)
                            && net.velneza.items.SpeakerItemHandler.isActive(stack)) {
                        return 0x808080; // Gris pour indiquer que l'objet est deploye
                    }
                    return -1; // blanc = pas de changement de couleur
                }, net.minecraft.class_1802.field_8330, net.minecraft.class_1802.field_8153);

        // Speaker tooltip: show that it's active
        net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback.EVENT
                .register((stack, context, type, lines) -> {
                    // Two lines are added at the end of the tooltip for any stack that
                    // isSpeakerItem and isActive accept; the item type itself is not checked here.
                    if (net.velneza.items.SpeakerItemHandler.isSpeakerItem(stack)
                            && net.velneza.items.SpeakerItemHandler.isActive(stack)) {
                        lines.add(net.minecraft.class_2561.method_43470("§8[🌐 DÉPLOYÉ DANS LE MONDE]"));
                        lines.add(net.minecraft.class_2561.method_43470("§7(Récupérez-le pour le ré-utiliser)"));
                    }
                });

        // World Objects json periodic refresh (~10 seconds)
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(new net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.EndTick() {
                    // Fires when the count before the increment, modulo 200, is 100: at 100, 300,
                    // 500 and so on, so the first batch waits 100 ticks and later ones come 200
                    // ticks, about 10 seconds, apart.
                    private int woFetchTimer = 0;

                    @Override
                    public void onEndTick(net.minecraft.class_310 client) {
                        if (client.field_1687 == null || client.field_1724 == null)
                            return;

                        if (woFetchTimer++ % 200 == 100) {
                            // An unvalidated session skips the whole batch, including the
                            // leaderboard, announcer and tournament refreshes; the counter has
                            // already advanced, so the next try is 200 ticks later.
                            if (!net.velneza.client.session.SessionManager.isValidated()) {
                                return;
                            }
                            // The epoch is captured before the asynchronous fetch starts and
                            // handed back with its results to putAllIfCurrent; the fetched zone is
                            // the current dimension id with radius 80.0 around the player's x, y
                            // and z.
                            long epoch = net.velneza.world.WorldObjectCache.getEpoch();
                            net.velneza.VelneZaMod.getWorldObjectRestClient()
                                    .fetchZone(
                                            client.field_1687.method_27983().method_29177().toString(),
                                            client.field_1724.method_23317(),
                                            client.field_1724.method_23318(),
                                            client.field_1724.method_23321(),
                                            80.0)
                                    .thenAccept(objs -> net.velneza.world.WorldObjectCache.putAllIfCurrent(objs,
                                            epoch));
                            net.velneza.leaderboard.LeaderboardCache.tickRefresh();
                            EventAnnouncer.tickRefresh();
                            RewardAnnouncer.tickRefresh();
                            net.velneza.tournament.TeamManager.tickRefresh();
                            net.velneza.tournament.TournamentAlertPoller.tickRefresh();
                        }
                    }
                });

        // 8. Reset session state on join and start the initial syncs
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) -> {
                    // The gate is told about the join before any reset runs; the disconnect
                    // handler below compares lifecycles with this same gate.
                    DISCONNECT_CLEANUP.onJoin();
                    net.velneza.client.debug.SensitiveScreenActivity.reset();
                    net.velneza.arena.StructureAttemptRecovery.onConnectionOpened();
                    PokedexSyncCoordinator.onWorldJoin();
                    KeyBindingCompatibility.onOptionsReady();
                    PortalTeamPartyBridge.onWorldJoin();
                    net.velneza.client.resource.VelneZaResourcePackActivator.onWorldJoin(client);
                    net.velneza.portalteams.PortalTeamNotificationSettings.get()
                            .resetSubscriptionForConnection();
                    // Per-connection state is reset here as well as in the disconnect cleanup,
                    // because that cleanup can return early when beginDisconnect gives null or its
                    // lifecycle is no longer current.
                    net.velneza.VelneZaMod.initializeRestClients();
                    SessionManager.reset();
                    ArenaAttemptState.reset();
                    net.velneza.arena.ArenaManager.activeArena = null;
                    net.velneza.client.quest.EphemeralActivityTracker.reset();
                    RankKitTracker.onConnectionReset();
                    net.velneza.client.quest.EphemeralBonusTracker.onConnectionReset();
                    LeagueSideMenuScreen.enEpreuve = false;
                    LeagueSideMenuScreen.activeArenaId = "";
                    ArenaQuestState.reset();
                    PoisonFilter.INSTANCE.disable();
                    PRELOADED_ARENAS.clear();
                    LoupGarouState.clearGame();
                    PokeventState.isAdmin = false;
                    PokeventMainMenuScreen.cachedIsAdmin = false;
                    ClientAdminPermissions.resetAndRefresh();

                    // Initialisation de l'instance de donnees du telephone au chargement
                    if (client.field_1724 != null) {
                        // The phone account is keyed by the player's method_5845() id and is set
                        // up only when field_1724 already exists as the join event fires.
                        PhoneDataManager.ensureAccount(client.field_1724.method_5845());
                    }
                    net.velneza.client.tutorial.TutorialManager.onWorldJoin();

                    if (client.method_1542()) { // Is Singleplayer
                        String baseUrl = net.velneza.config.VelneZaConfig.getResolvedBackendUrl();
                        boolean isLocal = baseUrl.contains("localhost") || baseUrl.contains("127.0.0.1") ||
                                baseUrl.contains("192.168.") || baseUrl.contains("10.")
                                || baseUrl.contains("172.");
                        if (!isLocal) {
                            return;
                        } // Ignore remote connections in Offline/Singleplayer mode
                        // Runs the same syncs as the normal path, then returns before the werewolf
                        // resync, the crate cache preload and the welcome screen schedule, so none
                        // of these happen in this branch.
                        net.velneza.util.VelneZaDiagnostics.info(
                                "[VelneZa] Solo mode: Connecting to local server.");
                        SessionManager.sync();
                        HeadEventManager.get().refreshActiveEvent();
                        SafariHuntManager.get().refreshActiveEvent();
                        PhoneDataManager.forceSync();
                        try {
                            DressingManager dressing = DressingManager.getInstance();
                            if (!dressing.isInitialized()) {
                                // Dressing is initialized on the first join with the player's id
                                // string, name, an empty string and a no-op callback; later joins
                                // only force a data sync. An exception is logged so the rest of
                                // the join still runs.
                                dressing.initialize(client.field_1724.method_5845(),
                                        client.field_1724.method_5477().getString(), "", () -> {
                                        });
                            } else {
                                dressing.forceSyncPlayerData();
                            }
                        } catch (Exception e) {
                            net.velneza.util.VelneZaDiagnostics
                                    .error("[VelneZa] Failed to initialize/sync DressingManager on join: "
                                            + e.getMessage());
                        }
                        return;
                    }

                    // Resynchronise la partie de loup-garou apres 3 secondes
                    java.util.concurrent.CompletableFuture.delayedExecutor(3, java.util.concurrent.TimeUnit.SECONDS,
                            net.velneza.util.HttpExecutor.INSTANCE).execute(() -> {
                                // Runs 3 seconds after the join, on HttpExecutor.INSTANCE.
                                net.velneza.loupgarou.LoupGarouState.checkResync();
                            });
                    SessionManager.sync();
                    HeadEventManager.get().refreshActiveEvent();
                    SafariHuntManager.get().refreshActiveEvent();
                    PhoneDataManager.forceSync();
                    try {
                        DressingManager dressing = DressingManager.getInstance();
                        if (!dressing.isInitialized()) {
                            dressing.initialize(
                                    client.field_1724.method_5845(),
                                    client.field_1724.method_5477().getString(),
                                    "", () -> {
                                    });
                        } else {
                            dressing.forceSyncPlayerData();
                        }
                    } catch (Exception e) {
                        net.velneza.util.VelneZaDiagnostics
                                .error("[VelneZa] Failed to initialize/sync DressingManager on join: "
                                        + e.getMessage());
                    }

                    // Precharge le cache des caisses Pokevent apres 2 secondes
                    java.util.concurrent.CompletableFuture
                            .delayedExecutor(2, java.util.concurrent.TimeUnit.SECONDS,
                                    net.velneza.util.HttpExecutor.INSTANCE)
                            .execute(() -> {
                                PokeventCrateCache.preload();
                            });

                    // Schedule welcome screen (2 seconds = 40 ticks)
                    welcomeScreenDelay = 40;
                });

        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> {
                    // When beginDisconnect returns null, the handler does nothing at all;
                    // otherwise the returned lifecycle is captured for the check inside the
                    // cleanup.
                    Long disconnectedLifecycle = DISCONNECT_CLEANUP.beginDisconnect();
                    if (disconnectedLifecycle == null) {
                        return;
                    }
                    net.velneza.client.debug.SensitiveScreenActivity.reset();
                    // These network steps run at once, before the cleanup: an arena attempt in
                    // progress is reported as disconnected and a carried speaker is released, each
                    // only while the session is validated, which is before SessionManager.reset()
                    // runs in the cleanup.
                    if (SessionManager.isValidated() && ArenaAttemptState.current.inProgress) {
                        StructureSecurityApi.markAttemptDisconnected(ArenaAttemptState.current.attemptId);
                    }
                    net.velneza.arena.StructureAttemptRecovery.onConnectionClosed();
                    net.velneza.client.tutorial.TutorialManager.onDisconnect();
                    // Clean up held speaker before network is closed
                    if (SessionManager.isValidated()) {
                        net.velneza.speaker.SpeakerApi.releaseCarried("DISCONNECT",
                                response -> {
                                });
                    }

                    // Run the cleanup once, on the Minecraft render thread.
                    Runnable cleanup = () -> {
                        // When the lifecycle captured above is no longer current in the gate by
                        // the time the cleanup runs, every reset below is skipped.
                        if (!DISCONNECT_CLEANUP.isCurrent(disconnectedLifecycle)) {
                            return;
                        }
                        net.velneza.client.render.WorldRenderTransitionGuard.onConnectionClosed();
                        net.velneza.client.resource.VelneZaResourcePackActivator.onDisconnect();
                        net.velneza.client.skin.VanillaSkinStabilityCache.onConnectionClosed();
                        net.velneza.adminmagic.AdminMagicState.clearAll();
                        // 1. Reset session state
                        SessionManager.reset();

                        // 1.25 Reset dressing, remote dressing cache and pets
                        try {
                            // Groups that may throw are wrapped so a failure is logged and the
                            // remaining resets still run; the calls outside these try blocks are
                            // not protected.
                            net.velneza.dressing.manager.DressingManager.getInstance().reset();
                            RemoteDressingCache.clear();
                            net.velneza.dressing.cosmetics.pet.PetRenderer.clear();
                        } catch (Exception e) {
                            net.velneza.util.VelneZaDiagnostics.error("[VelneZa] Failed to reset DressingManager/RemoteDressingCache on disconnect: " + e.getMessage());
                        }

                        // 1.5 Reset rank kit and bonus trackers
                        RankKitTracker.onConnectionReset();
                        net.velneza.client.quest.EphemeralBonusTracker.onConnectionReset();

                        // 1.6 Reset announcer, crate cache and Pokedex sync state
                        EventAnnouncer.reset();
                        PokeventCrateCache.clearSessionState();
                        net.velneza.client.phone.PokedexSyncCoordinator.onDisconnect();

                        // 1.6 Arret de l'audio video du telephone
                        net.velneza.client.phone.social.PhoneSocialClient.get().stopXVideoAudio();

                        // 1.7 Arrêt des flux sonores (musiques de fond, HUD, etc.)
                        try {
                            net.velneza.sound.SoundManager.stopSounds();
                        } catch (Throwable t) {
                            net.velneza.util.VelneZaDiagnostics.error("[VelneZa] Failed to stop sounds on disconnect: " + t.getMessage());
                        }
                        // 1.8 Arrêt des lecteurs audio spatiaux, des appels et des sonneries
                        CheezyTransportEngine.stop();
                        CheezySpeakerTransportEngine.stopAll();
                        net.velneza.client.phone.social.PhoneCallAudioManager.get().stop();
                        net.velneza.client.phone.social.PhoneRingtoneManager.get().reset();

                        // 2. Exit parcours edit mode on disconnect
                        try {
                            ParcoursEditMode.resetOnDisconnect();
                            net.velneza.arena.StructureEditMode.resetOnDisconnect();
                            net.velneza.headevent.HeadEventEditMode.resetOnDisconnect();
                            net.velneza.arena.StructurePassiveRuntimeClient.reset();
                            ArenaAttemptState.reset();
                            net.velneza.arena.ArenaManager.activeArena = null;
                            net.velneza.arena.ArenaSelection.reset();
                            net.velneza.arena.StructureEditorSelection.clear();
                        } catch (Throwable t) {
                            net.velneza.util.VelneZaDiagnostics.error("[VelneZa] Failed to reset parcours edit mode on disconnect: " + t.getMessage());
                        }

                        try {
                            net.velneza.client.debug.EntityLookManager.reset();
                        } catch (Throwable t) {
                            net.velneza.util.VelneZaDiagnostics.error("[VelneZa] Failed to reset Entity Look on disconnect: " + t.getMessage());
                        }

                        // Setting this false lets the delayed join flow open the welcome screen
                        // again after the next connection.
                        welcomeScreenShownInSession = false;

                        // 2. Reset werewolf mode UI/timers cleanly
                        LoupGarouNightBlindness.forceRestoreAudio();
                        LoupGarouItemSpawn.clearItem();
                        LoupGarouNarrator.clear();
                        LoupGarouHud.reset();
                        net.velneza.loupgarou.LoupGarouState.recordDisconnect();
                        net.velneza.loupgarou.LoupGarouState.clearGame();
                        net.velneza.loupgarou.LoupGarouTextureCache.clear();

                        // 2.5 Clean up active speaker items from inventory/offhand
                        if (client.field_1724 != null) {
                            // Speaker items are cleaned from the player only when field_1724 still
                            // exists at the time the cleanup runs.
                            SpeakerItemHandler.cleanupOnDisconnect(client.field_1724);
                        }

                        // 3. Clear websocket references for Pokevént and PortalTeams
                        PokeventWebSocketClient.close();
                        PortalTeamsWebSocketClient.close();
                        PortalTeamPartyBridge.onDisconnect();
                        net.velneza.community.CommunityWebSocketClient.get().disconnect();
                        net.velneza.util.ReconnectCoordinator.reset();
                        net.velneza.tournament.TournamentManager.resetDisplay();

                        net.velneza.items.ItemBackendClient.get().disconnect();

                        // 4. Clear NPC renderer skins from cache to free memory
                        NpcRenderer.clearRendererCache();
                        NpcCache.clear();
                        net.velneza.world.WorldObjectCache.clear();
                        net.velneza.client.render.VelneZaParticleBudget.reset();
                        ClientPerfTelemetry.reset();
                        net.velneza.leaderboard.LeaderboardCache.clear();
                        net.velneza.community.CommunityCache.clear();
                        net.velneza.community.CommunityManager.get().clearSessionState();
                        PokeventState.clear();
                        PokeventCobblemonBridge
                                .resetOwnedPokemonReconciliation();
                        net.velneza.npc.NpcSkinLoader.onConnectionClosed();
                        PokeQuizTextureCache.onDisconnect();

                        net.velneza.client.phone.util.PhoneTextureManager.clearCache();
                        PokeventMainMenuScreen.clearCache();
                        net.velneza.backpack.BackpackDataManager.getInstance().reset();

                        // Reset Arena Quest State
                        ArenaQuestState.reset();
                        QuestManager.reset();

                        // 4. Clear Google Sheets textures to free memory
                        GoogleSheetsSync.clearDynamicTextures(client);
                        net.velneza.data.LeagueData.reset();
                        ClientAdminPermissions.clear();
                        net.velneza.client.onyx.OnyxAccessPolicy.clear();
                        // Admin flags are set false here and again in the JOIN handler.
                        PokeventState.isAdmin = false;
                        PokeventMainMenuScreen.cachedIsAdmin = false;
                        PhoneDataManager.onDisconnect();
                    };

                    // method_18854() decides whether the cleanup runs inline or is queued with
                    // client.execute; in both cases the gate check runs when the cleanup actually
                    // executes.
                    if (client.method_18854()) {
                        cleanup.run();
                    } else {
                        client.execute(cleanup);
                    }
                });

        // Intercept loading of chunks containing banners named "*_menu" and trigger arena OST preloading
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.CHUNK_LOAD
                .register((world, chunk) -> {
                    // Scans the block entities of each loaded chunk for class_2573 instances whose
                    // name ends with _menu and preloads the matching arena OST. Example: a name
                    // insect_menu gives arena_insect.
                    for (net.minecraft.class_2586 be : chunk.method_12214().values()) {
                        if (be instanceof net.minecraft.class_2573 banner) {
                            net.minecraft.class_2561 customName = banner.method_5797();
                            if (customName != null) {
                                String name = customName.getString();
                                if (name.endsWith("_menu")) {
                                    String arenaId = "arena_" + name.replace("_menu", "");
                                    // The set test before adding makes each arena id preload once
                                    // until JOIN clears PRELOADED_ARENAS, however many chunks
                                    // contain a matching name.
                                    if (!PRELOADED_ARENAS.contains(arenaId)) {
                                        PRELOADED_ARENAS.add(arenaId);
                                        MusicManager.preloadArenaOST(arenaId);
                                    }
                                }
                            }
                        }
                    }
                });

        // 8. Phone data setup and item manager initialization
        net.velneza.client.phone.PhoneDataManager.init();
        net.velneza.items.ItemBackendClient.get().init();
        net.velneza.items.ItemManager.get().init();

        GoogleSheetsSync.fetchAsync(net.minecraft.class_310.method_1551(), null);
        GoogleSheetsSync.fetchEventsAsync(net.minecraft.class_310.method_1551(), null);

        net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback.EVENT
                .register((itemStack, tooltipContext, tooltipType, list) -> {
                    // Items of type class_7430 whose component field_49631 reads exactly
                    // Start_Insect_Item, Good_Insect_Item or Bad_Insect_Item get their first
                    // tooltip line replaced and a French description inserted as the second line;
                    // any other name leaves the tooltip unchanged.
                    if (itemStack.method_7909() instanceof net.minecraft.class_7430
                            && itemStack.method_57826(net.minecraft.class_9334.field_49631)) {
                        net.minecraft.class_2561 customName = itemStack.method_57824(
                                net.minecraft.class_9334.field_49631);
                        String name = customName.getString();

                        String audioType = null;
                        if (name.equals("Start_Insect_Item"))
                            audioType = "Start";
                        else if (name.equals("Good_Insect_Item"))
                            audioType = "Good";
                        else if (name.equals("Bad_Insect_Item"))
                            audioType = "Bad";

                        if (audioType != null) {
                            list.set(0, net.minecraft.class_2561.method_43470("§6Audio Player - \"" + audioType + "\""));
                            list.add(1, net.minecraft.class_2561.method_43470("§7Lance la bandes audio \"" + audioType
                                    + "\" de l'arenes insecte."));
                        }
                    }
                });

        // Registers the velneza:insect_horn_type predicate on minecraft:goat_horn with one value
        // per named variant, 0.1 Start, 0.2 Good, 0.3 Bad and 0.0 otherwise, so item model
        // overrides can tell the variants apart by threshold.
        FabricModelPredicateProviderRegistry.register(
                net.minecraft.class_7923.field_41178.method_10223(net.minecraft.class_2960.method_60655("minecraft",
                        "goat_horn")),
                net.minecraft.class_2960.method_60655("velneza", "insect_horn_type"),
                (itemStack, clientWorld, livingEntity, seed) -> {
                    if (itemStack.method_57826(net.minecraft.class_9334.field_49631)) {
                        net.minecraft.class_2561 customName = itemStack.method_57824(
                                net.minecraft.class_9334.field_49631);
                        String name = customName.getString();
                        if (name.equals("Start_Insect_Item"))
                            return 0.1f;
                        if (name.equals("Good_Insect_Item"))
                            return 0.2f;
                        if (name.equals("Bad_Insect_Item"))
                            return 0.3f;
                    }
                    return 0.0f;
                });

        // 8. Initialize the ephemeral activity tracker
        net.velneza.client.quest.EphemeralActivityTracker.initialize();

        // 9. Client tick loop
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(client -> {
                    // Telemetry is switched from the debugLogs config value on every tick, so a
                    // config change takes effect on the next tick.
                    ClientPerfTelemetry
                            .setEnabled(net.velneza.config.VelneZaConfig.get().debugLogs);
                    net.velneza.client.render.ClientTextureWorkScheduler.tick();
                    if (openWelcomeScreenNextTick) {
                        openWelcomeScreenNextTick = false;
                        if (client.field_1724 != null) {
                            client.method_1507(new OnyxLeagueWelcomeScreen());
                        }
                    }
                    ArenaManager.tick(client);
                    net.velneza.tournament.TournamentManager.tick(client);
                    RankKitTracker.tick(client);
                    net.velneza.client.quest.EphemeralBonusTracker.tick(client);
                    net.velneza.client.tutorial.TutorialManager.tick(client);

                    // Handle welcome screen delay
                    if (welcomeScreenDelay > 0) {
                        welcomeScreenDelay--;
                        if (welcomeScreenDelay == 0) {
                            if (client.field_1724 != null && client.field_1687 != null) {
                            // Only when isCobblemonAcademy() holds. Onboarding counts as complete
                            // only with onboardingCompleted and acceptedRulesVersion of 2 or more,
                            // so a player who accepted version 1 is sent to onboarding again.
                            if (OnyxLeagueWelcomeScreen.isCobblemonAcademy()) {
                                // These values are read now; the screen choice itself runs later
                                // through client.execute, which checks the player and world again
                                // first.
                                boolean completedOnboard = PhoneDataManager.getState().onboardingCompleted
                                        && PhoneDataManager.getState().acceptedRulesVersion >= 2;
                                boolean hideWelcome = PhoneDataManager.getState().hideWelcomeScreen;
                                // Open the onboarding or welcome flow on the render thread
                                client.execute(() -> {
                                    if (client.field_1724 == null || client.field_1687 == null) {
                                        return;
                                    }
                                    // Order of choice: onboarding first, then the welcome screen
                                    // if not hidden and not yet shown this session; only when
                                    // neither opens is the resource pack activator told the
                                    // welcome flow is finished.
                                    if (!completedOnboard) {
                                        client.method_1507(new OnyxOnboardingScreen());
                                    } else if (!hideWelcome && !welcomeScreenShownInSession) {
                                        client.method_1507(new OnyxLeagueWelcomeScreen());
                                        welcomeScreenShownInSession = true;
                                    } else {
                                        net.velneza.client.resource.VelneZaResourcePackActivator
                                                .onWelcomeFlowFinished(client);
                                    }
                                });
                            }
                            }
                        }
                    }

                    // Handle client-side tick logic for werewolf screen
                    LoupGarouMenuScreen.updateTick();

                    // Handle step-based werewolf narration
                    net.velneza.loupgarou.LoupGarouNarrator.tick();
                    net.velneza.loupgarou.LoupGarouItemSpawn.onTick(client);

                    // Open the league menu
                    if (KeyBindings.OPEN_LEAGUE_MENU.method_1436()) {
                        // Each screen key opens its screen only when checkAndWarn() passes and no
                        // screen is open (field_1755 null); the side-menu key opens the phone on
                        // its PHONE app instead during a live call.
                        if (SessionManager.checkAndWarn() && client.field_1755 == null) {
                            client.method_1507(new LeagueMenuScreen());
                        }
                    }

                    // Open the side menu, or the phone during a live call
                    if (KeyBindings.OPEN_SIDE_MENU.method_1436()) {
                        if (SessionManager.checkAndWarn() && client.field_1755 == null) {
                            if (net.velneza.client.phone.social.PhoneSocialState.get().hasLiveCall()) {
                                client.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.PHONE));
                            } else {
                                client.method_1507(new LeagueSideMenuScreen());
                            }
                        }
                    }

                    // During a live call, this vanilla key opens the phone on the call screen;
                    // its pending presses are drained.
                    boolean phoneCallShortcutConsumed = false;
                    // phoneCallShortcutConsumed is read by the USE_LG_ITEM branch below, where a
                    // true value keeps the press from reaching the kart item, the death-drop claim
                    // and the werewolf action.
                    if (client.field_1690.field_1831.method_1436()
                            && net.velneza.client.phone.social.PhoneSocialState.get().hasLiveCall()
                            && client.field_1755 == null) {
                        while (client.field_1690.field_1831.method_1436()) {
                        }
                        client.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.PHONE));
                        phoneCallShortcutConsumed = true;
                    }

                    // Opens the translation screen while the slate is active, otherwise the phone if owned
                    boolean isPokephoneKeyPressed = KeyBindings.OPEN_POKE_PHONE.method_1436();

                    // The phone key toggles: with no screen open it opens the translation screen
                    // when hasTranslationSlate is set, otherwise the phone if ItemManager reports
                    // a pokephone; with the translation or phone screen open, method_25419 closes
                    // it, and any other open screen is left alone.
                    if (isPokephoneKeyPressed) {
                        if (SessionManager.checkAndWarn()) {
                            if (client.field_1755 == null) {
                                if (ArenaQuestState.hasTranslationSlate) {
                                    client.method_1507(new LeagueTranslationScreen());
                                } else if (net.velneza.items.ItemManager.get().hasItem("pokephone")) {
                                    client.method_1507(new ModernLeaguePhoneScreen());
                                }
                            } else {
                                if (client.field_1755 instanceof LeagueTranslationScreen
                                        || client.field_1755 instanceof ModernLeaguePhoneScreen) {
                                    client.field_1755.method_25419();
                                }
                            }
                        }
                    }

                    // Toggle the backpack screen
                    if (KeyBindings.OPEN_BACKPACK.method_1436()) {
                        // Toggles the backpack the same way: opens it with no screen open and
                        // closes it only when PokemonBackpackScreen is the open screen.
                        if (SessionManager.checkAndWarn()) {
                            if (client.field_1755 == null) {
                                client.method_1507(new net.velneza.backpack.PokemonBackpackScreen());
                            } else if (client.field_1755 instanceof net.velneza.backpack.PokemonBackpackScreen) {
                                client.field_1755.method_25419();
                            }
                        }
                    }

                    // Debug battle start screen (outside werewolf mode)
                    if (!net.velneza.config.VelneZaConfig.get().werewolfMode && KeyBindings.DEBUG_BATTLE_START.method_1436()) {
                        if (SessionManager.checkAndWarn() && client.field_1755 == null) {
                            client.method_1507(new LeagueBattleStartScreen("Red"));
                        }
                    }
                    // One key with a priority chain: a consumed call shortcut or an incoming call,
                    // which opens the phone, wins; then PokeKartItemManager.onUseKey(). Only when
                    // neither claims the press are the death-drop claim and the werewolf action
                    // tried, and both can fire on the same press.
                    if (KeyBindings.USE_LG_ITEM.method_1436()) {
                        boolean incomingCallConsumed = phoneCallShortcutConsumed;
                        if (client.field_1755 == null
                                && net.velneza.client.phone.social.PhoneSocialState.get()
                                        .incomingCallSnapshot() != null) {
                            client.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.PHONE));
                            incomingCallConsumed = true;
                        }
                        if (incomingCallConsumed) {
                            // The call shortcut already consumed this key press.
                        } else
                        if (PokeKartItemManager.onUseKey()) {
                            // The kart item consumed this key press.
                        } else {
                        // Claim PokEvent death drop if near!
                        if (client.field_1755 == null && client.field_1724 != null) {
                            double px = client.field_1724.method_23317();
                            double pz = client.field_1724.method_23321();
                            String currentDim = client.field_1687.method_27983().method_29177().toString();

                            PokeventState.DeathDrop closestDrop = null;
                            double minDistance = Double.MAX_VALUE;

                            // Picks the nearest unexpired drop in the same dimension; dimensions
                            // are compared without their namespace and ignoring case, so
                            // minecraft:overworld and overworld match.
                            for (PokeventState.DeathDrop drop : PokeventState.activeDeathDrops) {
                                if (drop.isExpired())
                                    continue;
                                String d1 = drop.dimension.contains(":") ? drop.dimension.split(":")[1]
                                        : drop.dimension;
                                String d2 = currentDim.contains(":") ? currentDim.split(":")[1] : currentDim;
                                if (!d1.equalsIgnoreCase(d2))
                                    continue;

                                double dx = drop.x - px;
                                double dz = drop.z - pz;
                                // Height is ignored: a drop 6 blocks east and 6 north is sqrt(72),
                                // about 8.49, away and out of reach, while 5 and 5 gives about
                                // 7.07 and can be claimed.
                                double dist = Math.sqrt(dx * dx + dz * dz);
                                if (dist < minDistance) {
                                    minDistance = dist;
                                    closestDrop = drop;
                                }
                            }

                            // Within 8.0 blocks a claim with the drop id, player x and z and the
                            // full dimension id is sent over the PokEvent websocket, and
                            // lastDeathDropClaimTime is stamped right after sending, without
                            // waiting for any reply.
                            if (closestDrop != null && minDistance <= 8.0) {
                                // Claim the drop!
                                com.google.gson.JsonObject packet = new com.google.gson.JsonObject();
                                packet.addProperty("type", "POKEVENT_CLAIM_DEATH_DROP");
                                packet.addProperty("id", closestDrop.id);
                                packet.addProperty("x", px);
                                packet.addProperty("z", pz);
                                packet.addProperty("dim", currentDim);
                                PokeventWebSocketClient
                                        .sendText(new com.google.gson.Gson().toJson(packet));

                                PokeventState.lastDeathDropClaimTime = System
                                        .currentTimeMillis();
                            }
                        }

                        // During the intro sub-phase or the starting phase the key skips the
                        // narration; later it opens the night action screen for the player's item,
                        // except for fusil, detecteur and griffe, which open no screen here.
                        if (LoupGarouState.isInGame() && client.field_1755 == null) {
                            if ("intro".equals(LoupGarouState.getSubPhase())
                                    || "starting".equals(LoupGarouState.getPhase())) {
                                // Skip intro
                                LoupGarouNarrator.skipIntro();
                            } else {
                                String itemId = LoupGarouState.getItemId();
                                if (itemId != null && !itemId.isEmpty() && !"fusil".equals(itemId)
                                        && !"detecteur".equals(itemId)
                                        && !"griffe".equals(itemId)) {
                                    client.method_1507(new LoupGarouNightActionScreen(itemId));
                                }
                            }
                        }
                        }
                    }

                    // PokEvent abilities menu
                    if (KeyBindings.OPEN_POKEVENT_ABILITIES.method_1436()) {
                        // Blocked only while gameState equals WAITING exactly; this comparison is
                        // case-sensitive, unlike the state checks in the command filter.
                        if (SessionManager.checkAndWarn() && client.field_1755 == null && !"WAITING".equals(PokeventState.gameState)) {
                            PokeventMainMenuScreen.openOnAbilitiesTab();
                        }
                    }

                    // Game music & OST management
                    MusicManager.tick();

                    // NPC ambient tick (look & blink)
                    if (client.field_1687 != null) {
                        // Only this call needs field_1687; the ticks after it run whether or not a
                        // world is loaded.
                        net.velneza.npc.NpcRenderer.tick(client.field_1687);
                    }
                    PhoneDataManager.tick();
                    RankDisplayCache.tick(client);
                    SessionManager.tick();

                    // Warp sign tick
                    WarpSignManager.tick(client);

                    // Proximity chat and voice chat ticks
                    net.velneza.client.pxc.ProximityChatHandler.tick(client);
                    // VoiceChatManager.tick is also called once from the client command
                    // registration callback.
                    net.velneza.client.integration.VoiceChatManager.tick();

                    // PokEvent WebSocket management
                    PokeventWebSocketClient.tick();

                    // PokEvent timer/stats ticker
                    PokeventTicker.tick();

                    // Safari NPC client tick
                    net.velneza.safari.SafariNpcClient.get().tick(client);
                });
    }

    /**
     * Adds development logging for block and entity interactions, active only while
     * PortalTeamsDevTool's interaction logger is on, for hand field_5808 where world.method_8608()
     * holds; both listeners always return field_5811, so they only observe.
     */
    private void registerSwissToolHooks() {
        // Register Block Interactions
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT
                .register((player, world, hand, hitResult) -> {
                    if (world.method_8608() && hand == net.minecraft.class_1268.field_5808) {
                        if (PortalTeamsDevTool.isInteractionLoggerEnabled()) {
                            // Logged as the block's registry id followed by method_23854() of the
                            // clicked position.
                            String blockId = net.minecraft.class_7923.field_41175
                                    .method_10221(world.method_8320(hitResult.method_17777()).method_26204())
                                    .toString();
                            PortalTeamsDevTool.logInteraction("BLOCK",
                                    blockId + " @ " + hitResult.method_17777().method_23854());
                        }
                    }
                    return net.minecraft.class_1269.field_5811;
                });

        // Register Entity Interactions
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT
                .register((player, world, hand, entity, hitResult) -> {
                    if (world.method_8608() && hand == net.minecraft.class_1268.field_5808) {
                        if (PortalTeamsDevTool.isInteractionLoggerEnabled()) {
                            // Each logged entity is also registered with its method_5845() id, its
                            // type string and an empty JSON object.
                            String uuid = entity.method_5845();
                            String type = entity.method_5864().toString();
                            PortalTeamsDevTool.registerEntry(uuid, "ENTITY", type,
                                    "{}");
                            PortalTeamsDevTool.logInteraction("ENTITY",
                                    type + " (UUID: " + uuid + ")");
                        }
                    }
                    return net.minecraft.class_1269.field_5811;
                });
    }

    /**
     * Rafraichit les permissions d'administration du client.
     *
     * @param client Instance du client Minecraft
     * @param uuid   UUID du joueur
     */
    public static void checkPokeventAdminStatus(net.minecraft.class_310 client, String uuid) {
        ClientAdminPermissions.refreshNow();
    }

    /**
     * Group 1 is the number, digits with any mix of commas and dots; the currency token must
     * follow after optional whitespace, and Poké is matched case-sensitively. Example: 500 Poké
     * gives 500. Static fields are set when the class loads, before onInitializeClient runs, so
     * being declared below their use is fine.
     */
    private static final java.util.regex.Pattern BALANCE_PATTERN = java.util.regex.Pattern
            .compile("([\\d,.]+)\\s*(\\$|Poké)");
    /**
     * Shared by the JOIN and DISCONNECT handlers; the disconnect cleanup runs only while the
     * lifecycle it got from beginDisconnect is still current here.
     */
    private static final ClientConnectionCleanupGate DISCONNECT_CLEANUP =
            new ClientConnectionCleanupGate();

    /**
     * Copies each .emotecraft file from the mod's bundled emotes folder into the emotes folder
     * under the game directory, creating that folder when it does not exist; a missing mod
     * container or bundled folder simply copies nothing.
     */
    private void extractBundledEmotes() {
        try {
            java.nio.file.Path gameDir = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir();
            java.nio.file.Path emotesDir = gameDir.resolve("emotes");
            if (!java.nio.file.Files.exists(emotesDir)) {
                java.nio.file.Files.createDirectories(emotesDir);
            }

            net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer("velneza").ifPresent(modContainer -> {
                java.nio.file.Path sourcePath = modContainer.findPath("emotes").orElse(null);
                if (sourcePath != null && java.nio.file.Files.isDirectory(sourcePath)) {
                    // Files.list covers only the top level of the bundled folder and is closed by
                    // try-with-resources; a failure on one file is logged and the remaining files
                    // are still tried.
                    try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.list(sourcePath)) {
                        paths.forEach(p -> {
                            String filename = p.getFileName().toString();
                            if (filename.endsWith(".emotecraft")) {
                                java.nio.file.Path destFile = emotesDir.resolve(filename);
                                try {
                                    // An existing non-empty file is kept, so a changed copy in the
                                    // game folder is never overwritten by the bundle; a missing or
                                    // zero-byte file is written with REPLACE_EXISTING.
                                    if (!java.nio.file.Files.exists(destFile) || java.nio.file.Files.size(destFile) == 0) {
                                        try (java.io.InputStream is = java.nio.file.Files.newInputStream(p)) {
                                            java.nio.file.Files.copy(is, destFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                            net.velneza.util.VelneZaDiagnostics.info("[VelneZa] Extracted bundled emote: " + filename);
                                        }
                                    }
                                } catch (Exception e) {
                                    net.velneza.util.VelneZaDiagnostics.error("[VelneZa] Failed to extract emote " + filename + ": " + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        net.velneza.util.VelneZaDiagnostics.error("[VelneZa] Error reading bundled emotes path: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            net.velneza.util.VelneZaDiagnostics.error("[VelneZa] Failed to initialize emote extractor: " + e.getMessage());
        }
    }
}
