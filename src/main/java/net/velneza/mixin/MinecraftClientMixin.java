/*
 * Hooks class_310's setScreen, hasOutline, doAttack, doItemUse and doItemPick at their start so
 * event state (Loup-Garou, PokéVent, arena, PokeKart, edit modes) can veto, replace or take over
 * the original behavior. Several setScreen hooks each inspect the incoming screen: they log the
 * transition, refuse some screens during locks, and swap Cobblemon's BattleGUI for a
 * LeagueBattleStartScreen that is handed the original. The input hooks run priority chains where
 * the first active mode handles the click and cancels. The mixin holds no fields; shared state
 * lives in static fields of the called classes, such as LeagueBattleStartScreen.bypassRedirect and
 * lastBattleObject.
 */
package net.velneza.mixin;

import java.util.ArrayList;
import java.util.List;

import net.velneza.adminmagic.AdminMagicChameleonScreen;
import net.velneza.adminmagic.AdminMagicManager;
import net.velneza.adminmagic.AdminMagicMode;
import net.velneza.adminmagic.AdminMagicMorphScreen;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureWayPadClient;
import net.velneza.client.commands.VelneZaCommands;
import net.velneza.client.debug.BattleDiagnosticRecorder;
import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.debug.ScreenLifecycleJournal;
import net.velneza.client.debug.SensitiveScreenActivity;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.client.security.IllegalItemMonitor;
import net.velneza.headevent.HeadEventEditMode;
import net.velneza.headevent.HeadEventInteractionHandler;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcInteractionHandler;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.parcours.ParcoursRadiusConfigScreen;
import net.velneza.pokekart.AdminPokeKartEditScreen;
import net.velneza.pokekart.AdminPokeKartRecoveryZonesScreen;
import net.velneza.pokekart.PokeKartEditSession;
import net.velneza.pokekart.PokeKartI18n;
import net.velneza.pokekart.PokeKartMountValidator;
import net.velneza.pokekart.PokeKartState;
import net.velneza.pokevent.PokeventChestSpawn;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.pokevent.PokeventState;
import net.velneza.world.WorldObjectInteractionHandler;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public class MinecraftClientMixin {

    /**
     * Runs both diagnostic hooks through MasteryHookGuard.run and journals the transition before
     * deciding, so even a screen this hook then refuses is recorded. class_408 screens are refused
     * in blind mode for anyone who is not a werewolf admin; a null screen fails instanceof and
     * passes.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void blockNightChat(class_437 screen, CallbackInfo ci) {
        // field_1755 is read at HEAD, before setScreen has run, so the tracker gets the outgoing
        // screen alongside the incoming one.
        MasteryHookGuard.run("sensitive_screen_transition", () -> SensitiveScreenActivity.onScreenTransition(class_310.method_1551().field_1755, screen));
        MasteryHookGuard.run("illegal_item_screen", () -> IllegalItemMonitor.onScreenTransition(screen));
        ScreenLifecycleJournal.transition(screen);
        // Mode aveugle : chat désactivé pour les non-admins
        if (screen instanceof class_408 && LoupGarouState.isBlindMode() && !LoupGarouState.isWerewolfAdmin()) {
            ci.cancel();
        }
    }

    /**
     * The raw name and the id resolved through NpcCache are both normalized (trimmed, lower-cased,
     * '-' and '_' removed) and compared with each TRAINER_BATTLE or FINAL_BATTLE step's
     * targetNpcId normalized the same way, so "Gym-Leader_2" matches "gymleader2". Returns false
     * for a null or blank name, with no active arena, or when no step matches.
     */
    private boolean isBattleAgainstActiveArenaNpc(String oppName) {
        if (oppName == null || oppName.isBlank()) return false;
        if (ArenaManager.activeArena == null) return false;

        String cleanOpp = oppName.trim().toLowerCase().replace("-", "").replace("_", "");
        NpcData cachedNpc = NpcCache.getByNameOrId(oppName);
        String npcId = (cachedNpc != null) ? cachedNpc.id : oppName;
        String cleanNpcId = npcId.trim().toLowerCase().replace("-", "").replace("_", "");

        for (ArenaQuestStep step : ArenaManager.activeArena.questSteps) {
            if ("TRAINER_BATTLE".equalsIgnoreCase(step.type) || "FINAL_BATTLE".equalsIgnoreCase(step.type)) {
                if (step.targetNpcId != null) {
                    String cleanTarget = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                    // Correspondance sur l'ID ou le nom normalisés
                    if (cleanTarget.equals(cleanNpcId) || cleanTarget.equals(cleanOpp)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Redirects only when the bridge reports at least one opponent. bypassRedirect lets exactly
     * one BattleGUI through and is cleared here, and a battle already redirected is not redirected
     * again, which keeps the replacement screen from looping back into itself.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void redirectCobblemonBattleScreen(class_437 screen, CallbackInfo ci) {
        BattleDiagnosticRecorder.recordScreenTransition(screen);
        if (screen != null) {
            String className = screen.getClass().getName();
            if ("com.cobblemon.mod.common.client.gui.battle.BattleGUI".equals(className)) {
                if (LeagueBattleStartScreen.bypassRedirect) {
                    LeagueBattleStartScreen.bypassRedirect = false;
                    return;
                }

                Object activeBattle = PokeventCobblemonBridge.getActiveBattle();
                // Identity comparison: a second BattleGUI for the same battle object passes; a
                // null active battle never takes this exit.
                if (activeBattle != null && activeBattle == LeagueBattleStartScreen.lastBattleObject) {
                    return;
                }

                class_310 mc = class_310.method_1551();
                if (mc.field_1724 == null) {
                    return;
                }

                String selfName = mc.field_1724.method_5477().getString();
                PokeventCobblemonBridge.BattleSides battleSides = PokeventCobblemonBridge.getActiveBattleSides(selfName);
                // Only the first opponent's name is used; with no sides or an empty list
                // pvpOpponent stays null and control falls through to the arena check below.
                String pvpOpponent = battleSides != null && !battleSides.opponents().isEmpty()
                    ? battleSides.opponents().get(0).name()
                    : null;
                if (pvpOpponent != null && !pvpOpponent.isEmpty()) {
                    // lastBattleObject is set before the new screen is scheduled, so the check
                    // above already knows this battle when BattleGUI is requested again.
                    ci.cancel();
                    LeagueBattleStartScreen.lastBattleObject = activeBattle;

                    // Defaults to the plain name; the first method_2880 entry whose method_2966()
                    // name matches case-insensitively replaces it with that entry's id string. A
                    // null method_1562() keeps the name.
                    String opponentIdentifier = pvpOpponent;
                    if (mc.method_1562() != null) {
                        for (class_640 entry : mc.method_1562().method_2880()) {
                            if (entry.method_2966().getName().equalsIgnoreCase(pvpOpponent)) {
                                opponentIdentifier = entry.method_2966().getId().toString();
                                break;
                            }
                        }
                    }
                    final String finalOpponentIdentifier = opponentIdentifier;

                    List<LeagueBattleStartScreen.BattleParticipantView> allies = battleViews(battleSides.allies());
                    List<LeagueBattleStartScreen.BattleParticipantView> opponents = battleViews(battleSides.opponents());
                    // Opened later through execute, not inside this setScreen call. More than one
                    // participant on either side picks the list constructor (a 2v1 passes both
                    // view lists); otherwise the single-opponent one gets the name and resolved
                    // identifier.
                    mc.execute(() -> {
                        if (allies.size() > 1 || opponents.size() > 1) {
                            mc.method_1507(new LeagueBattleStartScreen(allies, opponents, screen));
                        } else {
                            mc.method_1507(new LeagueBattleStartScreen(pvpOpponent, finalOpponentIdentifier, screen));
                        }
                    });
                    return;
                }

                // Falls back to "Adversaire" when the bridge gives no actor name, so the arena
                // check gets a non-empty string.
                String rawOppName = PokeventCobblemonBridge.getActiveBattleOpponentActorName(selfName);
                if (rawOppName == null || rawOppName.isEmpty()) {
                    rawOppName = "Adversaire";
                }

                if (this.isBattleAgainstActiveArenaNpc(rawOppName)) {
                    // Laisse l'écran d'entraîneur s'afficher si c'est un PNJ d'Arène
                    return;
                }
            }
        }
    }

    /**
     * Drops null participants and those with null or blank names, and prefers a non-blank uuid as
     * identifier: {name "Ash", uuid ""} becomes ("Ash", "Ash"). Null input yields an empty list;
     * List.copyOf makes the result unmodifiable.
     */
    private static List<LeagueBattleStartScreen.BattleParticipantView> battleViews(List<PokeventCobblemonBridge.BattleParticipant> participants) {
        List<LeagueBattleStartScreen.BattleParticipantView> views = new ArrayList<>();
        if (participants == null) {
            return views;
        }
        for (PokeventCobblemonBridge.BattleParticipant participant : participants) {
            if (participant == null || participant.name() == null || participant.name().isBlank()) {
                continue;
            }
            String identifier = participant.uuid() != null && !participant.uuid().isBlank()
                ? participant.uuid()
                : participant.name();
            views.add(new LeagueBattleStartScreen.BattleParticipantView(participant.name(), identifier));
        }
        return List.copyOf(views);
    }

    /**
     * Matches any screen whose fully qualified class name contains "pokedex" in any case. Joined
     * PokéVent players are blocked only when isPokeventPokedex accepts the stack from method_6047
     * or method_6079; others are blocked whenever an arena PvP challenge step is active. With no
     * field_1724 nothing is blocked.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void blockPokedexScreenInPokevent(class_437 screen, CallbackInfo ci) {
        if (screen != null) {
            String className = screen.getClass().getName();
            if (className.toLowerCase().contains("pokedex")) {
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    // En PokéVent, on bloque le Pokédex de l'événement tenu en main
                    if (PokeventState.hasJoined) {
                        if (PokeventChestSpawn.isPokeventPokedex(mc.field_1724.method_6047()) ||
                            PokeventChestSpawn.isPokeventPokedex(mc.field_1724.method_6079())) {
                            ci.cancel();
                        }
                    } else {
                        // Sinon s'il est en défi d'arène, on bloque le Pokédex
                        if (ArenaManager.pvpChallengeStepActive) {
                            ci.cancel();
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative lobbyCountdown disables the lock. Matching is case-sensitive on the whole class
     * name including its package, so "cobblemon" admits every screen under such a package, and
     * "Connect" already covers any "Disconnect" name.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void blockPokeventLobbyScreen(class_437 screen, CallbackInfo ci) {
        if (screen != null) {
            class_310 mc = class_310.method_1551();
            boolean isAdmin = PokeventState.isAdmin;
            
            // Verrouillage PokéVent Lobby : interdiction d'ouvrir des menus
            if (PokeventState.lobbyCountdown >= 0 && PokeventState.hasJoined && !isAdmin) {
                String className = screen.getClass().getName();
                
                // On autorise le chat, le menu d'échappement, les options,
                // et les écrans de connexion, de mort, d'erreur fatale, etc.
                boolean isAllowed = screen instanceof class_408 ||
                                    screen instanceof class_433 ||
                                    className.contains("Option") ||
                                    className.contains("Disconnect") ||
                                    className.contains("Title") ||
                                    className.contains("Connect") ||
                                    className.contains("Confirm") ||
                                    className.contains("Death") ||
                                    className.contains("FatalError") ||
                                    className.contains("Credits") ||
                                    className.contains("cobblemon");
                
                if (!isAllowed) {
                    ci.cancel();
                }
            }
        }
    }

    /**
     * Only other class_1657 entities, never field_1724 itself, are forced to true, while vision is
     * active or when the name equals alphaPlayer ignoring case; an empty alphaPlayer disables that
     * test. Otherwise the original method decides.
     */
    @Inject(method = "hasOutline", at = @At("HEAD"), cancellable = true)
    private void overrideHasOutline(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        if (entity instanceof class_1657 && entity != class_310.method_1551().field_1724) {
            String name = entity.method_5477().getString();
            if (PokeventState.isVisionActive()
                    || (!PokeventState.alphaPlayer.isEmpty() && PokeventState.alphaPlayer.equalsIgnoreCase(name))) {
                cir.setReturnValue(true);
            }
        }
    }

    /**
     * First match wins. A movement lock reports false; StructureEditMode.handleAttack is only
     * called without a lock and its return says whether it took the click; HeadEvent and Parcours
     * edit modes always take it and report true; an active PokeKart match swallows it with false.
     */
    @Inject(method = "doAttack", at = @At("HEAD"), cancellable = true)
    private void velneza$onDoAttack(CallbackInfoReturnable<Boolean> cir) {
        if (StructureWayPadClient.isMovementLocked()) {
            cir.setReturnValue(false);
            cir.cancel();
        } else if (StructureEditMode.handleAttack()) {
            cir.setReturnValue(true);
            cir.cancel();
        } else if (HeadEventEditMode.isActive()) {
            HeadEventEditMode.handleAttack();
            cir.setReturnValue(true);
            cir.cancel();
        } else if (ParcoursEditMode.isActive()) {
            class_310 mc = (class_310) (Object) this;
            if (mc.field_1724 != null) {
                float rad = ParcoursEditMode.getCurrentRadius();
                // With field_1690.field_1832.method_1434() true and tool mode 2 the click pings
                // the nearest ring; any other combination adds a ring at the radius read above.
                if (mc.field_1690.field_1832.method_1434()
                        && ParcoursEditMode.getSneakToolMode() == 2) {
                    ParcoursEditMode.pingClosestRing(mc.field_1724);
                } else {
                    VelneZaCommands.parcoursAdminAddRingFromEditMode(mc.field_1724, rad);
                }
            }
            cir.setReturnValue(true);
            cir.cancel();
        } else if (PokeKartState.match() != null) {
            cir.setReturnValue(false);
            cir.cancel();
        }
    }

    /**
     * Calls inside the conditions (handleUse, canUseAdminMagic) run only when earlier branches
     * failed, so their side effects depend on this order.
     */
    @Inject(method = "doItemUse", at = @At("HEAD"), cancellable = true)
    private void velneza$onDoItemUse(CallbackInfo ci) {
        if (StructureWayPadClient.isMovementLocked()) {
            ci.cancel();
        } else if (StructureEditMode.handleUse()) {
            ci.cancel();
        } else if (HeadEventEditMode.isActive()) {
            HeadEventEditMode.handleUse();
            ci.cancel();
        } else if (AdminMagicManager.canUseAdminMagic()) {
            AdminMagicManager.handleRightClick();
            ci.cancel();
        } else if (ParcoursEditMode.isActive()) {
            class_310 mc = (class_310) (Object) this;
            // The recovery-zone layer of an active PokeKart edit session gets the recovery-zones
            // screen stacked on a fresh edit screen; any other state gets the ring radius screen.
            mc.execute(() -> {
                boolean recovery = PokeKartEditSession.isActive()
                        && PokeKartEditSession.getActiveLayer() == PokeKartEditSession.Layer.RECOVERY_ZONES;
                mc.method_1507(recovery
                        ? new AdminPokeKartRecoveryZonesScreen(new AdminPokeKartEditScreen(null, null, true))
                        : new ParcoursRadiusConfigScreen(null));
            });
            ci.cancel();
        } else if (PokeKartState.match() != null) {
            class_310 mc = (class_310) (Object) this;
            class_1297 targeted = mc.field_1692;
            // Item use during a match passes only when field_1692 is non-null and the validator
            // accepts it as a Vrombotor entity.
            if (targeted == null || !PokeKartMountValidator.isVrombotorEntity(targeted)) {
                ci.cancel();
            }
        } else {
            class_310 interactionClient = (class_310) (Object) this;
            // Short-circuit: once one handler returns true the later ones are not called and the
            // original use is cancelled.
            if (NpcInteractionHandler.onInteract(interactionClient, class_1268.field_5808)
                    || WorldObjectInteractionHandler.onInteract(interactionClient, class_1268.field_5808)
                    || HeadEventInteractionHandler.onInteract(interactionClient, class_1268.field_5808)) {
                ci.cancel();
            }
        }
    }

    /**
     * CHAMELEON needs only admin magic access, while MORPH also needs isFull(), so a non-full
     * MORPH selection falls through to the Parcours branch or the original pick. These screens
     * open directly, without execute.
     */
    @Inject(method = "doItemPick", at = @At("HEAD"), cancellable = true)
    private void velneza$onDoItemPick(CallbackInfo ci) {
        if (StructureEditMode.handlePick()) {
            ci.cancel();
        } else if (HeadEventEditMode.isActive()) {
            HeadEventEditMode.handlePick();
            ci.cancel();
        } else if (AdminMagicManager.canUseAdminMagic()
                && AdminMagicState.getSelectedMode()
                        == AdminMagicMode.CHAMELEON) {
            class_310 mc = (class_310) (Object) this;
            mc.method_1507(new AdminMagicChameleonScreen());
            ci.cancel();
        } else if (AdminMagicManager.canUseAdminMagic()
                && AdminMagicState.isFull()
                && AdminMagicState.getSelectedMode()
                        == AdminMagicMode.MORPH) {
            class_310 mc = (class_310) (Object) this;
            mc.method_1507(new AdminMagicMorphScreen());
            ci.cancel();
        } else if (ParcoursEditMode.isActive()) {
            boolean recovery = PokeKartEditSession.isActive()
                    && PokeKartEditSession.getActiveLayer()
                            == PokeKartEditSession.Layer.RECOVERY_ZONES;
            if (recovery) {
                // The removal result picks the message; PokeKartI18n.tr receives the French text
                // first and the English second.
                boolean removed = PokeKartEditSession.removeLastRecoveryZone();
                class_310 mc = (class_310) (Object) this;
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                            removed
                                    ? "§c[PokeKart] Dernière zone de chute supprimée."
                                    : "§7[PokeKart] Sélection annulée ; aucune zone à supprimer.",
                            removed
                                    ? "§c[PokeKart] Last fall zone removed."
                                    : "§7[PokeKart] Selection cancelled; no zone to remove."
                    )), false);
                }
            } else {
                VelneZaCommands.parcoursAdminDeleteLastRingFromEditMode();
            }
            ci.cancel();
        }
    }

}
