/*
 * Shows a reception panel for one arena or structure and offers the actions the local player may
 * take there. Each init builds a provisional definition from league badge data and the phone's
 * official-arena list. It then asks the arena API for the stored definition and applies the result
 * on the client thread. Once a definition is set, official data is laid over it, a receptionist
 * state letter is chosen from ownership, online status, availability and absence mode, and buttons
 * are added to match that letter. Rendering and the scroll handler read these same fields,
 * including two scroll offsets they share.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaCache;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureCampaignState;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.data.Badge;
import net.velneza.data.LeagueData;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

/**
 * Écran "Accueil d'Arène" (Réception) d'une arène ou d'une structure.
 */
@Environment(EnvType.CLIENT)
public class ArenaReceptionistScreen extends class_437 {

    /**
     * Key passed in by the caller. It is used for the API fetch, for phone-state lookups, for
     * request-status lookups and as the fallback target when the definition has no canonical id.
     */
    private final String arenaId;
    /**
     * Null until init sets a provisional value or the fetch callback sets one. It is replaced on
     * every init and mutated in place by the official override and by the render pass.
     */
    private ArenaDefinition arenaDef;
    private Badge officialBadge;
    private boolean isOfficial = false;
    private String officialType = null;
    /**
     * Written by the two resolve methods. The render switch maps each letter to a badge text and
     * colour, and an unknown letter falls into the same branch as "A".
     */
    private String receptionistState = "UNKNOWN"; // UNKNOWN, D, C, B, A, R
    /**
     * Status string of the official arena matched in resolveStateAndInitButtons. The render pass
     * treats only "offline_available" specially, replacing the badge with an orange offline label.
     */
    private String champStatus = "offline";
    /**
     * True from init until the fetch callback finishes, and again while an attempt request is in
     * flight. While it is true, render draws only the connecting message.
     */
    private boolean loading = true;
    /**
     * Set only on the first init, so a rebuild via method_25426 (after a participation request,
     * for example) does not replay the slide-up animation.
     */
    private long openTime = 0;

    // Scroll states
    private int schedScroll = 0;
    /**
     * Offsets counted in wrapped lines. The scroll handler raises them with no upper bound and
     * render clamps them. For example, 10 schedule lines with 6 visible cap schedScroll at 4.
     */
    private int infoScroll = 0;

    /**
     * The panel is centred on the screen. On an 854×480 window, cx = 427 and cy = 240, so px = 427
     * − 210 = 217 and py = 240 − 125 = 115.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 250;

    // Palette charte VelneZa
    private static final int BG_COLOR = 0xEA0B0F19;
    private static final int BORDER_COLOR = 0xFF2B3A67;
    /**
     * ARGB colour ints. ACCENT_GOLD tints column titles and the STATUS_ colours fill the state
     * badge.
     */
    private static final int ACCENT_GOLD = 0xFFFFD700;
    private static final int TEXT_WHITE = 0xFFEEEEEE;
    private static final int STATUS_GREEN = 0xFF4DDB8A;
    private static final int STATUS_RED = 0xFFFF5A5F;
    private static final int STATUS_ORANGE = 0xFFFFB30F;

    /**
     * Only arenaId is known here, so the official type resolved now is provisional. Init resolves
     * it again once a definition can supply rawId, name or type.
     */
    public ArenaReceptionistScreen(String arenaId) {
        super(class_2561.method_43470("Réception VelneZa"));
        this.arenaId = arenaId;
        this.officialType = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(arenaId);
        this.isOfficial = (this.officialType != null);
    }

    /**
     * Tries keys in a fixed order: arenaId, then the definition's rawId, then its name, then its
     * pokemonType (only when the definition's type is "OFFICIAL"). The first non-null answer wins.
     * With no definition, only arenaId is tried.
     */
    private String resolveOfficialType() {
        String type = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(this.arenaId);
        if (type == null && arenaDef != null) {
            type = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(arenaDef.rawId);
        }
        if (type == null && arenaDef != null) {
            type = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(arenaDef.name);
        }
        if (type == null && arenaDef != null && "OFFICIAL".equalsIgnoreCase(arenaDef.type)) {
            type = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(arenaDef.pokemonType);
        }
        return type;
    }

    @Override
    protected void method_25426() {
        // The zero check keeps the first opening time across re-inits, so the easing in render
        // runs once.
        if (openTime == 0) {
            openTime = System.currentTimeMillis();
        }
        loading = true;
        // Removes previous widgets before anything is added again, so a re-init does not stack
        // duplicate buttons. New buttons are added only inside the fetch callback.
        this.method_37067();

        // Refresh isOfficial status
        this.officialType = resolveOfficialType();
        this.isOfficial = (this.officialType != null);

        // Official arenas get a provisional definition built from local data, so the screen still
        // has content if the API fetch returns null.
        if (isOfficial) {
            officialBadge = LeagueData.getInstance().getBadgeForArena(officialType);
            
            // Try to extract data from PhoneState
            PhoneState state = PhoneDataManager.getState();
            net.velneza.network.BackendSync.OfficialArenaInfo matchedOa = null;
            if (state != null && state.officialArenas != null) {
                // The first entry whose arena_id equals arenaId or rawId (ignoring case) wins.
                // Failing that, the first entry whose own id resolves to the same official type
                // wins.
                for (net.velneza.network.BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    if ((arenaId != null && arenaId.equalsIgnoreCase(oa.arena_id)) || (arenaDef != null && arenaDef.rawId != null && arenaDef.rawId.equalsIgnoreCase(oa.arena_id))) {
                        matchedOa = oa;
                        break;
                    }
                    String oaOType = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(oa.arena_id);
                    if (officialType != null && officialType.equalsIgnoreCase(oaOType)) {
                        matchedOa = oa;
                        break;
                    }
                }
            }

            // Phone data is preferred field by field, with the badge as backup. For example, a
            // null display_name with a badge present uses the badge's arena display. Difficulty
            // falls back to three of five stars.
            if (matchedOa != null) {
                // Construct definition directly from PhoneState OfficialArenaInfo
                arenaDef = new ArenaDefinition();
                arenaDef.name = matchedOa.display_name != null ? matchedOa.display_name : (officialBadge != null ? officialBadge.getArenaDisplay() : this.arenaId);
                arenaDef.type = "OFFICIAL";
                arenaDef.description = matchedOa.description != null ? matchedOa.description : (officialBadge != null ? officialBadge.getDescription() : "");
                arenaDef.loreText = matchedOa.rules != null ? matchedOa.rules : (officialBadge != null ? officialBadge.getObjective() : "");
                // A badge arena id such as "arena_fire" becomes the type "fire" by stripping the
                // prefix, trimming and lowercasing.
                arenaDef.pokemonType = matchedOa.pokemon_type != null ? matchedOa.pokemon_type : (officialBadge != null ? officialBadge.getArenaId().replace("arena_", "").trim().toLowerCase() : "");
                arenaDef.difficulty = matchedOa.difficulty != null ? matchedOa.difficulty : "★★★☆☆";
                arenaDef.rules = matchedOa.rules;
                arenaDef.masterName = matchedOa.master_name;
                // Counts as available only for "online", "available" or "offline_available". Any
                // other status, such as "indisponible", gives champDispo 0 and active false.
                arenaDef.champDispo = ("online".equals(matchedOa.status) || "available".equals(matchedOa.status) || "offline_available".equals(matchedOa.status)) ? 1 : 0;
                arenaDef.active = arenaDef.champDispo == 1;
                if (officialBadge != null) {
                    arenaDef.absentMode = officialBadge.getAbsentMode();
                    arenaDef.finalBattleMode = officialBadge.getFinalBattleMode();
                    if (officialBadge.getArenaId() != null) {
                        try {
                            // nameUUIDFromBytes is deterministic, so the same badge arena id
                            // always yields the same UUID across openings and clients. Any
                            // exception leaves arenaId unset.
                            arenaDef.arenaId = java.util.UUID.nameUUIDFromBytes(officialBadge.getArenaId().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        } catch (Exception ignored) {}
                    }
                }
                
            } else if (officialBadge != null) {
                // No phone entry matched, so the definition comes from the badge alone and its
                // champion availability flag.
                arenaDef = new ArenaDefinition();
                arenaDef.name = officialBadge.getArenaDisplay();
                arenaDef.type = "OFFICIAL";
                arenaDef.description = officialBadge.getDescription();
                arenaDef.loreText = officialBadge.getObjective();
                arenaDef.absentMode = officialBadge.getAbsentMode();
                // A badge without a final battle mode defaults to "PVP" here.
                arenaDef.finalBattleMode = officialBadge.getFinalBattleMode() != null ? officialBadge.getFinalBattleMode() : "PVP";
                arenaDef.active = officialBadge.isChampDispo();
                
                if (officialBadge.getArenaId() != null) {
                    arenaDef.pokemonType = officialBadge.getArenaId().replace("arena_", "").trim().toLowerCase();
                    
                    // Compute UUID hash from the badge arena id
                    try {
                        arenaDef.arenaId = java.util.UUID.nameUUIDFromBytes(officialBadge.getArenaId().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    } catch (Exception ignored) {}
                }
            }
        } else {
            // Reset arenaDef if not official
            arenaDef = null;
        }

        // Final definition to assign to arenaDef if fetch fails
        final ArenaDefinition fallbackDef = arenaDef;

        // The fetch completes off the client thread, so execute hands the result back to it before
        // any field or widget is touched. A fetched definition wins over the fallback, and only a
        // fetched one is written to ArenaCache.
        VelneZaMod.getArenaApiClient().fetchArena(arenaId).thenAccept(def -> {
            this.field_22787.execute(() -> {
                if (def != null) {
                    this.arenaDef = def;
                    overrideOfficialDataIfNeeded();
                    ArenaCache.put(def);
                    resolveStateAndInitButtons();
                } else if (fallbackDef != null) {
                    this.arenaDef = fallbackDef;
                    overrideOfficialDataIfNeeded();
                    resolveStateAndInitButtons();
                } else {
                    // Neither source produced a definition. Loading ends, render shows the
                    // not-found message, and only a close button is offered.
                    loading = false;
                    addCloseButton();
                }
            });
        });
    }


    /**
     * Runs after a definition is set, because a fetched definition can expose a rawId or name that
     * resolves to an official type that arenaId alone did not. Non-official definitions are left
     * untouched.
     */
    private void overrideOfficialDataIfNeeded() {
        if (arenaDef == null) return;

        this.officialType = resolveOfficialType();

        if (this.officialType != null) {
            this.isOfficial = true;
            this.officialBadge = LeagueData.getInstance().getBadgeForArena(officialType);
            
            PhoneState state = PhoneDataManager.getState();
            net.velneza.network.BackendSync.OfficialArenaInfo matchedOa = null;
            if (state != null && state.officialArenas != null) {
                for (net.velneza.network.BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    if ((arenaId != null && arenaId.equalsIgnoreCase(oa.arena_id)) || (arenaDef != null && arenaDef.rawId != null && arenaDef.rawId.equalsIgnoreCase(oa.arena_id))) {
                        matchedOa = oa;
                        break;
                    }
                    String oaOType = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(oa.arena_id);
                    if (officialType != null && oaOType != null && officialType.equalsIgnoreCase(oaOType)) {
                        matchedOa = oa;
                        break;
                    }
                }
            }
            
            // A phone entry overwrites every listed field, clearing rules and masterName when the
            // entry lacks them. In the badge branch, a null badge getter keeps the definition's
            // current value instead.
            if (matchedOa != null) {
                // Apply ALL information from phone/backend directly
                arenaDef.name = matchedOa.display_name != null ? matchedOa.display_name : (officialBadge != null ? officialBadge.getArenaDisplay() : arenaDef.name);
                arenaDef.type = "OFFICIAL";
                arenaDef.description = matchedOa.description != null ? matchedOa.description : (officialBadge != null ? officialBadge.getDescription() : "");
                arenaDef.loreText = matchedOa.rules != null ? matchedOa.rules : (officialBadge != null ? officialBadge.getObjective() : "");
                arenaDef.pokemonType = matchedOa.pokemon_type != null ? matchedOa.pokemon_type : (officialBadge != null ? officialBadge.getArenaId().replace("arena_", "").trim().toLowerCase() : "");
                arenaDef.difficulty = matchedOa.difficulty != null ? matchedOa.difficulty : "★★★☆☆";
                arenaDef.rules = matchedOa.rules;
                arenaDef.masterName = matchedOa.master_name;
                arenaDef.champDispo = ("online".equals(matchedOa.status) || "available".equals(matchedOa.status) || "offline_available".equals(matchedOa.status)) ? 1 : 0;
                arenaDef.active = arenaDef.champDispo == 1;
            } else if (officialBadge != null) {
                // The badge fallback keeps fetched values wherever the badge has none.
                arenaDef.name = officialBadge.getArenaDisplay() != null ? officialBadge.getArenaDisplay() : arenaDef.name;
                arenaDef.type = "OFFICIAL";
                arenaDef.description = officialBadge.getDescription() != null ? officialBadge.getDescription() : arenaDef.description;
                arenaDef.loreText = officialBadge.getObjective() != null ? officialBadge.getObjective() : arenaDef.loreText;
                arenaDef.pokemonType = officialBadge.getArenaId() != null ? officialBadge.getArenaId().replace("arena_", "").trim().toLowerCase() : arenaDef.pokemonType;
                arenaDef.difficulty = officialBadge.getDifficulte() != null ? officialBadge.getDifficulte() : arenaDef.difficulty;
                arenaDef.rules = officialBadge.getRules() != null ? officialBadge.getRules() : arenaDef.rules;
                arenaDef.masterName = officialBadge.getMasterName() != null ? officialBadge.getMasterName() : arenaDef.masterName;
                arenaDef.absentMode = officialBadge.getAbsentMode() != null ? officialBadge.getAbsentMode() : arenaDef.absentMode;
                arenaDef.finalBattleMode = officialBadge.getFinalBattleMode() != null ? officialBadge.getFinalBattleMode() : arenaDef.finalBattleMode;
                arenaDef.active = officialBadge.isChampDispo();
            }
        }
    }

    /**
     * Clears loading first, so render leaves the connecting message even when only a close button
     * follows.
     */
    private void resolveStateAndInitButtons() {
        loading = false;
        class_310 mc = class_310.method_1551();

        if (arenaDef == null) {
            receptionistState = "UNKNOWN";
            addCloseButton();
            return;
        }

        overrideOfficialDataIfNeeded();

        UUID ownerUUID = arenaDef.ownerUUID;
        // A null owner UUID makes equals return false, so ownerless definitions never reach the
        // manager state.
        boolean isOwner = mc.field_1724 != null && mc.field_1724.method_5667().equals(ownerUUID);

        // Structures have their own state rules and buttons, so the arena checks below are skipped
        // for them.
        if (isStructureKind(arenaDef)) {
            resolveStructureStateAndInitButtons(isOwner);
            return;
        }

        boolean isOnline = false;
        // Online means the owner has an entry in the current server's player list. Players on
        // other servers count as offline here.
        if (ownerUUID != null && mc.method_1562() != null) {
            isOnline = mc.method_1562().method_2871(ownerUUID) != null;
        }
        // For official arenas with a badge, the badge's master-online flag replaces the
        // player-list check.
        if (isOfficial && officialBadge != null) {
            isOnline = officialBadge.isMasterOnline();
        }

        // Defaults to available. Only the official phone data or the non-official champDispo rule
        // below can turn this off.
        boolean isAvailable = true;
        if (isOfficial) {
            PhoneState state = PhoneDataManager.getState();
            if (state != null && state.officialArenas != null) {
                net.velneza.network.BackendSync.OfficialArenaInfo matchedOa = null;
                for (net.velneza.network.BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    boolean match = (arenaId != null && arenaId.equalsIgnoreCase(oa.arena_id)) ||
                                    (arenaDef != null && arenaDef.rawId != null && arenaDef.rawId.equalsIgnoreCase(oa.arena_id));
                    if (!match) {
                        String oType = officialType;
                        String oaOType = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(oa.arena_id);
                        match = (oType != null && oaOType != null && oType.equalsIgnoreCase(oaOType));
                    }
                    if (match) {
                        matchedOa = oa;
                        break;
                    }
                }

                // Maps status to a manual override: "indisponible" gives false, "available" and
                // "offline_available" give true, and anything else gives null. ScheduleUtil
                // combines this with any active signalled absence and the current schedule string.
                if (matchedOa != null) {
                    champStatus = matchedOa.status;
                    Boolean manual = null;
                    if ("indisponible".equalsIgnoreCase(matchedOa.status)) manual = false;
                    else if ("available".equalsIgnoreCase(matchedOa.status) || "offline_available".equalsIgnoreCase(matchedOa.status)) manual = true;

                    boolean signaled = net.velneza.util.ScheduleUtil.isSignaledAbsenceActive(matchedOa.has_signaled_absence, matchedOa.absence_start_time, matchedOa.absence_end_time);
                    isAvailable = net.velneza.util.ScheduleUtil.isAvailable(manual, signaled, matchedOa.current_schedule);
                    // "online" or "available" count as the master being online, whatever the
                    // player list said.
                    if ("online".equalsIgnoreCase(matchedOa.status) || "available".equalsIgnoreCase(matchedOa.status)) {
                        isOnline = true;
                    } else if ("offline".equalsIgnoreCase(matchedOa.status) || "indisponible".equalsIgnoreCase(matchedOa.status) || "offline_available".equalsIgnoreCase(matchedOa.status)) {
                        isOnline = "indisponible".equalsIgnoreCase(matchedOa.status);
                    }
                }
            } else if (officialBadge != null) {
                isAvailable = officialBadge.isChampDispo();
            }
        } else {
            // A non-official arena passes a manual false only when champDispo is exactly 0.
            // Otherwise null is passed, with no absence and no schedule.
            Boolean manual = (arenaDef.champDispo != null && arenaDef.champDispo == 0) ? false : null;
            isAvailable = net.velneza.util.ScheduleUtil.isAvailable(manual, false, null);
        }

        // The absent mode decides between the "A" and "B" fallbacks when the master cannot take
        // the trial.
        boolean isBlock = "BLOCK".equalsIgnoreCase(arenaDef.absentMode);

        // Order matters: the owner always gets "D", even when offline. For example, a non-owner
        // with master online and available but no permission gets "R". An offline master with mode
        // "CLONE" gets "B".
        if (isOwner) {
            this.receptionistState = "D"; // Maître
        } else if (isOnline && isAvailable) {
            PhoneState state = PhoneDataManager.getState();
            // Permission is checked under the raw id and under a dash-free lowercase form. For
            // example, "Ab-12" is also looked up as "ab12".
            String cleanArenaId = arenaId != null ? arenaId.replace("-", "").toLowerCase() : "";
            boolean isPlayerAllowed = state != null && state.allowedArenas != null && 
                    (state.allowedArenas.contains(arenaId) || state.allowedArenas.contains(cleanArenaId));
            if (isPlayerAllowed) {
                this.receptionistState = "C"; // Autorisé
            } else {
                this.receptionistState = "R"; // Joueur voulant poser une demande d'épreuve
            }
        } else if (isBlock) {
            this.receptionistState = "A"; // Bloqué (Mode BLOCK)
        } else {
            this.receptionistState = "B"; // Clone (Mode CLONE)
        }

        // Boutons d'action
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        // The arena's double-battle rule is written to a static preference on ArenaManager, which
        // the attempt started from this screen can read.
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();

        // Update active arena preference for ArenaManager
        ArenaManager.doubleBattlePreference = arenaDef.battleRules != null ? arenaDef.battleRules.doubleBattle : false;

        // The manager gets two stacked buttons. Test starts a normal attempt, and the dashboard
        // opens the quest graph editor for this definition.
        if ("D".equals(receptionistState)) {
            method_37063(new ModernButton(cx - 80, py + PANEL_H - 72, 160, 22,
                    class_2561.method_43470(isEn ? "Test Arena" : "Tester l'Arène"), b -> {
                        startArenaAttempt();
                    }));

            method_37063(new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                    class_2561.method_43470(isEn ? "Gym Dashboard" : "Gérer l'Arène"), b -> {
                        mc.method_1507(new net.velneza.arena.gui.ArenaQuestGraphScreen(arenaDef, null));
                    }));
        } else if ("C".equals(receptionistState) || "B".equals(receptionistState)) {
            String btnText = isEn ? "Start Trial" : "Lancer l'épreuve";
            if ("B".equals(receptionistState)) {
                btnText = isEn ? "Trial (VS Clone)" : "Épreuve (VS Clone)";
            }
            method_37063(new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                    class_2561.method_43470(btnText), b -> {
                        startArenaAttempt();
                    }));
        } else if ("R".equals(receptionistState)) {
            // The request status is looked up under arenaId first, then under its dash-free
            // lowercase form. PENDING and REFUSED show inactive buttons, and any other value
            // offers a new request.
            PhoneState state = PhoneDataManager.getState();
            String status = null;
            if (state != null && state.arenaRequestStatuses != null) {
                status = state.arenaRequestStatuses.get(arenaId);
                if (status == null) {
                    status = state.arenaRequestStatuses.get(arenaId.replace("-", "").toLowerCase());
                }
            }

            if ("PENDING".equalsIgnoreCase(status)) {
                ModernButton pendingBtn = new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                        class_2561.method_43470(isEn ? "Request Sent" : "Demande Envoyée"), b -> {});
                pendingBtn.field_22763 = false; // Disabled button
                method_37063(pendingBtn);
            } else if ("REFUSED".equalsIgnoreCase(status)) {
                ModernButton refusedBtn = new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                        class_2561.method_43470(isEn ? "Request Refused" : "Demande Refusée"), b -> {});
                refusedBtn.field_22763 = false; // Disabled button
                method_37063(refusedBtn);
            } else {
                method_37063(new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                        class_2561.method_43470(isEn ? "Send Request" : "Envoyer Demande"), b -> {
                            sendParticipationRequest();
                        }));
            }
        } else {
            // Reached for state "A" only, since every other letter is handled above. The button is
            // inactive and serves as a label.
            ModernButton absBtn = new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                    class_2561.method_43470(isEn ? "Master Absent" : "Maître Absent"), b -> {});
            absBtn.field_22763 = false;
            method_37063(absBtn);
        }

        // Bouton Fermer (Croix X)
        method_37063(new ModernButton(px + PANEL_W - 30, py + 10, 20, 20,
                class_2561.method_43470("×"), b -> method_25419()));
    }

    /**
     * Null-safe and case-insensitive, so "structure" also counts. Render, the state resolver and
     * startArenaAttempt all branch on it.
     */
    static boolean isStructureKind(ArenaDefinition definition) {
        return definition != null && "STRUCTURE".equalsIgnoreCase(definition.structureKind);
    }

    /**
     * Structures use only three states: owner "D", active "C", inactive "A". Owner online status
     * and schedules play no part.
     */
    private void resolveStructureStateAndInitButtons(boolean isOwner) {
        ArenaManager.doubleBattlePreference = arenaDef.battleRules != null && arenaDef.battleRules.doubleBattle;
        receptionistState = isOwner ? "D" : (arenaDef.active ? "C" : "A");
        int cx = this.field_22789 / 2;
        int py = this.field_22790 / 2 - PANEL_H / 2;
        boolean en = net.velneza.util.LanguageUtil.isEnglish();
        // A runtime mode of "GLOBAL_ONLY" disables trial starts. The owner then sees only the
        // manage button, and visitors see a passive label.
        boolean trialEnabled = !"GLOBAL_ONLY".equals(arenaDef.normalizedRuntimeMode());
        if (isOwner) {
            if (trialEnabled) {
                method_37063(new ModernButton(cx - 80, py + PANEL_H - 72, 160, 22,
                        class_2561.method_43470(en ? "Test Structure" : "Tester la Structure"), b -> startArenaAttempt()));
            }
            method_37063(new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                    class_2561.method_43470(en ? "Manage Structure" : "Gérer la Structure"), b ->
                            class_310.method_1551().method_1507(new ArenaQuestGraphScreen(arenaDef, null))));
        } else if (arenaDef.active && trialEnabled) {
            method_37063(new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                    class_2561.method_43470(en ? "Start Structure" : "Commencer la Structure"), b -> startArenaAttempt()));
        } else if (arenaDef.active) {
            // Wider than the other buttons (190 px from cx − 95) so the longer label fits. It is
            // inactive and only informs.
            ModernButton passive = new ModernButton(cx - 95, py + PANEL_H - 45, 190, 22,
                    class_2561.method_43470(en ? "Global interactions active" : "Interactions globales actives"), b -> {});
            passive.field_22763 = false;
            method_37063(passive);
        } else {
            ModernButton unavailable = new ModernButton(cx - 80, py + PANEL_H - 45, 160, 22,
                    class_2561.method_43470(en ? "Structure unavailable" : "Structure indisponible"), b -> {});
            unavailable.field_22763 = false;
            method_37063(unavailable);
        }
        // cx + PANEL_W / 2 equals px + PANEL_W, so the close button sits in the same corner as on
        // the arena layout.
        method_37063(new ModernButton(cx + PANEL_W / 2 - 30, py + 10, 20, 20,
                class_2561.method_43470("×"), b -> method_25419()));
    }

    /**
     * Sends a participation request for non-owners in state "R". It echoes progress to chat and,
     * on success, rebuilds the screen so the button changes to "Request Sent".
     */
    private void sendParticipationRequest() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        String selfName = mc.field_1724.method_5477().getString();

        mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§e⌛ Sending request to champion..." : "§e⌛ Envoi de la demande au champion..."), false);

        // The target is the canonical id when it is non-blank, otherwise arenaId. The player's
        // display name goes with the request.
        VelneZaMod.getArenaApiClient().requestParticipation(!arenaDef.canonicalId().isBlank() ? arenaDef.canonicalId() : arenaId, selfName).thenAccept(res -> {
            mc.execute(() -> {
                // Only a JSON body with success set to true counts. A null response or a missing
                // flag falls into the error branch.
                if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                    String successMsg = isEn ?
                            "§a[Gym] Participation request sent to champion §e" + (arenaDef.masterName != null ? arenaDef.masterName : "of the gym") + "§a. Please wait for them to accept." :
                            "§a[Arène] Demande de participation envoyée au champion §e" + (arenaDef.masterName != null ? arenaDef.masterName : "de l'arène") + "§a. Veuillez attendre qu'il l'accepte.";
                    mc.field_1724.method_7353(class_2561.method_43470(successMsg), false);
                    mc.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.0f);
                    PhoneState state = PhoneDataManager.getState();
                    if (state != null && state.arenaRequestStatuses != null) {
                        // The PENDING mark is stored locally under the same target id before the
                        // rebuild, so the new buttons can show the request as sent without waiting
                        // for a sync.
                        state.arenaRequestStatuses.put(!arenaDef.canonicalId().isBlank() ? arenaDef.canonicalId() : arenaId, "PENDING");
                    }
                    // Re-running init clears the widgets and fetches the arena again. openTime is
                    // kept, so the panel does not slide in again.
                    method_25426(); // Refresh buttons
                } else {
                    String errorMsg = isEn ?
                            "§c[Gym] Unable to send request. The champion might be offline or unavailable." :
                            "§c[Arène] Impossible d'envoyer la demande. Le champion est peut-être hors ligne ou indisponible.";
                    mc.field_1724.method_7353(class_2561.method_43470(errorMsg), false);
                    mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                }
            });
        });
    }


    /**
     * Used when no definition can be shown. It is a centred 100×20 button in the lower button row.
     */
    private void addCloseButton() {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int py = cy - PANEL_H / 2;
        method_37063(new ModernButton(cx - 50, py + PANEL_H - 45, 100, 20,
                class_2561.method_43470("Fermer"), b -> method_25419()));
    }

    /**
     * Returns true when there is no definition or no required items. Otherwise each required
     * item's total must be present in the player's inventory, and the check stops at the first
     * shortfall with a chat message and a sound.
     */
    private boolean checkStartRequirements() {
        if (arenaDef == null || arenaDef.requiredItems == null || arenaDef.requiredItems.isEmpty()) {
            return true;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;

        Map<String, Integer> requiredTotals = new LinkedHashMap<>();
        for (ArenaDefinition.RewardItem req : arenaDef.requiredItems) {
            if (req == null || req.itemId == null || req.itemId.isBlank()) continue;
            String cleanId = req.itemId.trim().toLowerCase(Locale.ROOT);
            // Ids are trimmed and lowercased, and duplicates are summed with each quantity raised
            // to at least 1. For example, "Diamond" ×2 plus "diamond" ×0 gives diamond = 3.
            requiredTotals.put(cleanId, requiredTotals.getOrDefault(cleanId, 0) + Math.max(1, req.quantity));
        }

        for (Map.Entry<String, Integer> entry : requiredTotals.entrySet()) {
            String itemId = entry.getKey();
            int needed = entry.getValue();

            int hasQty = 0;
            // Every inventory slot index from 0 to the inventory size is scanned, and stack counts
            // for each matching item are added up.
            for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
                class_1799 stack = mc.field_1724.method_31548().method_5438(i);
                if (stack.method_7960()) continue;

                String stackId = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase(Locale.ROOT);
                // A required id may be given in full or without a namespace. For example,
                // "diamond" matches "minecraft:diamond" through the ":diamond" suffix.
                if (stackId.equalsIgnoreCase(itemId) || stackId.endsWith(":" + itemId)) {
                    hasQty += stack.method_7947();
                }
            }

            // For example, needing 3 while holding 1 reports "x3 (Possédé : 1/3 — Manquant : 2)"
            // and aborts the start.
            if (hasQty < needed) {
                int missing = needed - hasQty;
                mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] Objet requis manquant pour lancer l'épreuve : " + itemId + " x" + needed + " (Possédé : " + hasQty + "/" + needed + " — Manquant : " + missing + ")"), false);
                mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                return false;
            }
        }

        return true;
    }


    /**
     * Used by every start and test button. It checks requirements, announces the launch, and asks
     * the API for an attempt, passing the campaign run and node when one is active for the target
     * id.
     */
    private void startArenaAttempt() {
        if (arenaDef == null) return;
        class_310 mc = class_310.method_1551();

        if (!checkStartRequirements()) return;
        boolean isStructure = isStructureKind(arenaDef);
        mc.field_1724.method_7353(class_2561.method_43470(isStructure
                ? "§e⌛ Lancement de la Structure en cours..."
                : "§e⌛ Lancement de l'épreuve en cours..."), false);

        this.loading = true;
        // Uses the same canonical-or-arenaId target as participation requests, so campaign context
        // and the API call refer to one id.
        String targetArenaId = !arenaDef.canonicalId().isBlank() ? arenaDef.canonicalId() : arenaId;
        StructureCampaignState.AttemptContext campaign = StructureCampaignState.contextFor(targetArenaId);
        java.util.concurrent.CompletableFuture<JsonObject> responseFuture = campaign == null
                ? VelneZaMod.getArenaApiClient().startAttempt(targetArenaId)
                : VelneZaMod.getArenaApiClient().startAttempt(targetArenaId, campaign.runId(), campaign.nodeId());
        responseFuture.thenAccept(res -> {
            mc.execute(() -> {
                this.loading = false;
                // An attempt counts as started only when the response carries "attemptId".
                // ArenaManager then receives the definition and the full response, and the side
                // menu records the trial and the arena id.
                if (res != null && res.has("attemptId")) {
                    ArenaManager.startAttempt(arenaDef, res);
                    net.velneza.client.gui.LeagueSideMenuScreen.enEpreuve = true;
                    net.velneza.client.gui.LeagueSideMenuScreen.activeArenaId = arenaId;
                    if (arenaDef.warpStart != null && !arenaDef.warpStart.trim().isEmpty()) {
                        // A non-blank start warp is sent as the chat command "warp <name>" before
                        // the screen closes.
                        mc.field_1724.field_3944.method_45731("warp " + arenaDef.warpStart.trim());
                        mc.field_1724.method_5783(class_3417.field_14879, 1.0f, 1.0f);
                    }
                    method_25419();
                } else {
                    // The error text prefers the response's "message", then its "error", and
                    // otherwise uses a default that depends on structure versus arena.
                    String prefix = isStructure ? "§c[Structure] " : "§c[Arène] ";
                    String errMsg = prefix + (isStructure
                            ? "Impossible de lancer la Structure."
                            : "Impossible de lancer l'épreuve. Vérifiez les conditions ou le cooldown.");
                    if (res != null) {
                        if (res.has("message")) {
                            errMsg = prefix + res.get("message").getAsString();
                        } else if (res.has("error")) {
                            errMsg = prefix + res.get("error").getAsString();
                        }
                    }
                    mc.field_1724.method_7353(class_2561.method_43470(errMsg), false);
                    mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                }
            });
        });
    }

    /**
     * Every exit path pops the matrix pushed below. A new early return that skips the pop would
     * leave the slide offset applied to later drawing.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // 1. Animations d'ouverture premium (slide-up)
        long elapsed = System.currentTimeMillis() - openTime;
        // Example: 125 ms after opening, progress is 0.5, eased is 0.5 × 1.5 = 0.75, and the panel
        // is drawn 3.75 px below its final spot. From 250 ms on it rests at 0.
        float progress = Math.min(1.0f, elapsed / 250f);
        float eased = progress * (2f - progress); // easeOutQuad

        ctx.method_51448().method_22903();
        float translateY = (1 - eased) * 15.0f;
        ctx.method_51448().method_46416(0, translateY, 0);
        
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // 2. Fond glassmorphism aux normes VelneZa
        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1);

        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();

        // The panel is drawn before this check, so the loading and not-found states still show the
        // frame.
        if (loading) {
            ctx.method_25300(field_22793, isEn ? "Connecting to reception..." : "Connexion à l'accueil...", cx, cy, TEXT_WHITE);
            super.method_25394(ctx, mx, my, delta);
            ctx.method_51448().method_22909();
            return;
        }

        if (arenaDef == null) {
            ctx.method_25300(field_22793, isEn ? "§cContent not found" : "§cContenu introuvable", cx, cy - 10, STATUS_RED);
            super.method_25394(ctx, mx, my, delta);
            ctx.method_51448().method_22909();
            return;
        }

        // Structures use a simpler layout with no schedule or rating columns.
        if (isStructureKind(arenaDef)) {
            renderStructurePresentation(ctx, px, py, isEn);
            super.method_25394(ctx, mx, my, delta);
            ctx.method_51448().method_22909();
            return;
        }

        // 3. Header de l'écran
        LeagueUI.header(ctx, field_22793, px, py, PANEL_W, "RÉCEPTION D'ARÈNE", arenaDef.displayName(), 1);

        // 4. Informations Dynamiques Premium

        String masterName = arenaDef.masterName != null ? arenaDef.masterName : "Inconnu";
        
        // Defaults shown when no phone entry matches. Official data below may replace any of them.
        String statusTextVal = isEn ? "§7Offline" : "§7Hors ligne";
        String scheduleStr = isEn ? "None" : "Aucun";
        String pokemonType = arenaDef.pokemonType != null ? arenaDef.pokemonType : "???";
        String difficultyStr = arenaDef.difficulty != null ? arenaDef.difficulty : "★★★☆☆";
        String rulesStr = arenaDef.loreText != null ? arenaDef.loreText : "";
        double avgRating = 0.0;
        
        boolean isAvailable = true;

        // The official phone list is searched again on every frame with the same matching rule as
        // the resolver. The first match also writes a non-empty description into arenaDef.
        if (isOfficial) {
            PhoneState state = PhoneDataManager.getState();
            if (state != null && state.officialArenas != null) {
                for (net.velneza.network.BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    boolean match = (arenaId != null && arenaId.equalsIgnoreCase(oa.arena_id)) ||
                                    (arenaDef != null && arenaDef.rawId != null && arenaDef.rawId.equalsIgnoreCase(oa.arena_id));
                    if (!match) {
                        String oType = officialType;
                        String oaOType = net.velneza.client.gui.LeagueProfileScreen.getOfficialArenaType(oa.arena_id);
                        match = (oType != null && oaOType != null && oType.equalsIgnoreCase(oaOType));
                    }
                    if (match) {
                        masterName = oa.master_name;
                        // "offline_available" is still shown as offline text, in orange.
                        // "indisponible" is the only status that marks the arena unavailable for
                        // the badge text.
                        if ("online".equals(oa.status)) statusTextVal = isEn ? "§aOnline" : "§aEn ligne";
                        else if ("available".equals(oa.status)) statusTextVal = isEn ? "§bAvailable" : "§bDisponible";
                        else if ("offline_available".equals(oa.status)) statusTextVal = isEn ? "§6Offline" : "§6Hors ligne";
                        else if ("indisponible".equalsIgnoreCase(oa.status)) {
                            statusTextVal = isEn ? "§cUnavailable" : "§cIndisponible";
                            isAvailable = false;
                        }
                        scheduleStr = oa.current_schedule != null ? oa.current_schedule : scheduleStr;
                        pokemonType = oa.pokemon_type != null ? oa.pokemon_type : pokemonType;
                        difficultyStr = oa.difficulty != null ? oa.difficulty : difficultyStr;
                        rulesStr = oa.rules != null ? oa.rules : rulesStr;
                        avgRating = oa.avg_rating;
                        if (oa.description != null && !oa.description.isEmpty()) {
                            arenaDef.description = oa.description;
                        }
                        break;
                    }
                }
            }
        } else {
            // Non-official status follows the same player-list check as the resolver. A null
            // champDispo counts as available.
            boolean isOnlineVal = false;
            UUID ownerUUID = arenaDef.ownerUUID;
            if (ownerUUID != null && class_310.method_1551().method_1562() != null) {
                isOnlineVal = class_310.method_1551().method_1562().method_2871(ownerUUID) != null;
            }
            
            isAvailable = arenaDef.champDispo == null || arenaDef.champDispo != 0;
            if (isOnlineVal && isAvailable) {
                statusTextVal = isEn ? "§aOnline" : "§aEn ligne";
            } else if (isOnlineVal && !isAvailable) {
                statusTextVal = isEn ? "§cUnavailable" : "§cIndisponible";
            } else {
                statusTextVal = isEn ? "§7Offline" : "§7Hors ligne";
            }
            masterName = arenaDef.masterName != null ? arenaDef.masterName : "Créateur";
        }

        String stateText;
        int stateColor;
        // The badge text comes from the state letter chosen at init. Availability only changes the
        // wording of the "B" and "A" badges.
        switch (receptionistState) {
            case "D": stateText = isEn ? "MANAGER" : "GESTION"; stateColor = STATUS_GREEN; break;
            case "C": stateText = isEn ? "CHAMPION ONLINE" : "MAÎTRE EN LIGNE"; stateColor = STATUS_GREEN; break;
            case "B":
                if (!isAvailable) {
                    stateText = isEn ? "UNAVAILABLE (CLONE)" : "INDISPONIBLE (CLONE)";
                } else {
                    stateText = isEn ? "CLONE ACTIVE" : "CLONE ACTIF";
                }
                stateColor = STATUS_ORANGE; 
                break;
            case "A": 
            default:
                if (!isAvailable) {
                    stateText = isEn ? "UNAVAILABLE" : "INDISPONIBLE";
                } else {
                    stateText = isEn ? "CLOSED" : "FERMÉE";
                }
                stateColor = STATUS_RED; 
                break;
        }

        // Overrides the state badge whenever the last resolved official status was
        // "offline_available".
        if ("offline_available".equals(champStatus)) {
            stateText = isEn ? "OFFLINE" : "HORS LIGNE";
            stateColor = STATUS_ORANGE; // Orange
        }

        LeagueUI.badge(ctx, field_22793, px + PANEL_W - 130, py + 12, stateText, stateColor, 1);

        // Encart des infos du Maître
        int cardY = py + 38;
        // Master card geometry: 380 px wide from px + 20, with two rows of label and value at
        // offsets 4/13 and 24/33.
        int cardH = 46;
        ModernRenderer.drawGlassRect(ctx, px + 20, cardY, 380, cardH, 6, 0x15FFFFFF);
        ModernRenderer.drawRoundedRectWithBorder(ctx, px + 20, cardY, 380, cardH, 6, 0x00000000, 0x15FFFFFF, 1);

        // Rendered as "2V2" when the battle rules ask for double battles, otherwise "1V1". Missing
        // rules count as single battles.
        boolean doubleBattle = arenaDef != null && arenaDef.battleRules != null
                ? arenaDef.battleRules.doubleBattle
                : false;

        // Colonne 1 : Champion & Statut
        ctx.method_51433(field_22793, isEn ? "CHAMPION" : "CHAMPION", px + 24, cardY + 4, 0xFFFFAA00, false);
        ctx.method_51433(field_22793, "§f" + masterName, px + 24, cardY + 13, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, isEn ? "STATUS" : "STATUT", px + 120, cardY + 4, 0xFFFFAA00, false);
        ctx.method_51433(field_22793, statusTextVal, px + 120, cardY + 13, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "TYPE", px + 215, cardY + 4, 0xFFFFAA00, false);
        ctx.method_51433(field_22793, "§b" + pokemonType.toUpperCase(), px + 215, cardY + 13, 0xFFFFFFFF, false);

        // Ligne 2 : Format / Difficulté / Note
        ctx.method_51433(field_22793, isEn ? "FORMAT" : "FORMAT", px + 24, cardY + 24, 0xFFFFAA00, false);
        String formatStr = doubleBattle ? "2V2" : "1V1";
        ctx.method_51433(field_22793, "§e" + formatStr, px + 24, cardY + 33, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, isEn ? "DIFFICULTY" : "DIFFICULTÉ", px + 120, cardY + 24, 0xFFFFAA00, false);
        ctx.method_51433(field_22793, "§b" + difficultyStr, px + 120, cardY + 33, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, isEn ? "COMMUNITY RATING" : "NOTE DE COMMUNAUTÉ", px + 215, cardY + 24, 0xFFFFAA00, false);
        // The average rating stays 0.0 unless a matched official entry supplies one.
        String ratingStarsStr = net.velneza.client.gui.LeagueProfileScreen.formatStars(avgRating);
        ctx.method_51433(field_22793, "§d" + ratingStarsStr, px + 215, cardY + 33, 0xFFFFFFFF, false);

        // 5. Panneau de Planning & Informations supplémentaires
        
        // Colonne Planning
        int leftColX = px + 20;
        int colW = 185;
        int detailY = py + 92;
        
        ctx.method_51433(field_22793, (isEn ? "📅 SCHEDULE · " : "📅 PLANNING · ")
                + net.velneza.util.DisplayTimeZone.selectedLabelWithCurrentOffset(isEn), leftColX + 4, detailY, ACCENT_GOLD, false);
        detailY += 12;
        
        // Formatage enrichi du planning
        java.util.List<String> rawSchedule = net.velneza.client.gui.LeagueProfileScreen.formatSchedule(scheduleStr, isEn);
        // Parallel lists: entry i of isIndented says whether wrapped line i continues a previous
        // schedule line.
        java.util.List<class_5481> finalLines = new java.util.ArrayList<>();
        java.util.List<Boolean> isIndented = new java.util.ArrayList<>();
        int maxW = colW - 12;
        
        for (String s : rawSchedule) {
            // Lines with a colon after index 0 are split into day and hours. For example, "Lundi :
            // 10h-12h" gives day "Lundi" and hours "10h-12h". A second leading colon in the hours
            // is dropped.
            int colonIdx = s.indexOf(':');
            if (colonIdx > 0) {
                String day = s.substring(0, colonIdx).trim();
                String hours = s.substring(colonIdx + 1).trim();
                if (hours.startsWith(":")) hours = hours.substring(1).trim();
                
                String fullText = "§6• " + day + " §f: §7" + hours;
                java.util.List<class_5481> wrapped = field_22793.method_1728(class_2561.method_43470(fullText), maxW);
                // The first wrapped segment is drawn flush, and continuation segments get the 8 px
                // indent applied below.
                for (int i = 0; i < wrapped.size(); i++) {
                    finalLines.add(wrapped.get(i));
                    isIndented.add(i > 0);
                }
            } else {
                java.util.List<class_5481> wrapped = field_22793.method_1728(class_2561.method_43470(s), maxW);
                for (int i = 0; i < wrapped.size(); i++) {
                    finalLines.add(wrapped.get(i));
                    isIndented.add(i > 0);
                }
            }
        }
        
        int schedBoxH = 75;
        ModernRenderer.drawGlassRect(ctx, leftColX, detailY, colW, schedBoxH, 6, 0x10FFFFFF);
        
        int visibleLines = 6;
        // Clamps the offset raised by the scroll handler. With 4 lines and 6 visible, the maximum
        // is 0.
        int maxSchedScroll = Math.max(0, finalLines.size() - visibleLines);
        if (schedScroll > maxSchedScroll) schedScroll = maxSchedScroll;
        
        for (int i = schedScroll; i < Math.min(schedScroll + visibleLines, finalLines.size()); i++) {
            // Rows are spaced by font height plus 2 px, starting 5 px inside the box.
            int drawY = detailY + 5 + (i - schedScroll) * (field_22793.field_2000 + 2);
            int dx = leftColX + 6 + (isIndented.get(i) ? 8 : 0);
            ctx.method_51430(field_22793, finalLines.get(i), dx, drawY, 0xFFBBC4D1, false);
        }

        // Colonne Informations / Règles
        int rightColX = px + 215;
        int rightColW = 185;
        int rightDetailY = py + 92;
        ctx.method_51433(field_22793, isEn ? "📝 INFOS / RULES" : "📝 INFOS / RÈGLES", rightColX + 4, rightDetailY, ACCENT_GOLD, false);
        rightDetailY += 12;
        
        int infoBoxH = 75;
        ModernRenderer.drawGlassRect(ctx, rightColX, rightDetailY, rightColW, infoBoxH, 6, 0x10FFFFFF);
        
        java.util.List<String> wrappedDesc = new java.util.ArrayList<>();
        // The description and the rules are joined with " \n", so the rules start on a new wrapped
        // line. If both are blank, a placeholder is shown.
        String fullText = arenaDef.description != null ? arenaDef.description : "";
        if (rulesStr != null && !rulesStr.isEmpty()) {
            fullText += " \n" + rulesStr;
        }
        if (fullText.trim().isEmpty()) {
            fullText = isEn ? "No information available." : "Aucune information disponible.";
        }
        
        // Words are packed greedily into lines no wider than 173 px. For example, "a b \nc" splits
        // into "a", "b", "\nc", and the newline word flushes "a b" before starting "c".
        String[] words = fullText.split(" ");
        StringBuilder lineBuf = new StringBuilder();
        for (String w : words) {
            if (w.contains("\n")) {
                String[] parts = w.split("\n");
                for (int i = 0; i < parts.length; i++) {
                    // A part that would overflow flushes the current line first. A part followed
                    // by a newline is flushed right after being appended.
                    if (field_22793.method_1727(lineBuf + parts[i]) > rightColW - 12) {
                        wrappedDesc.add(lineBuf.toString().trim());
                        lineBuf = new StringBuilder();
                    }
                    lineBuf.append(parts[i]).append(" ");
                    if (i < parts.length - 1) {
                        wrappedDesc.add(lineBuf.toString().trim());
                        lineBuf = new StringBuilder();
                    }
                }
            } else {
                if (field_22793.method_1727(lineBuf + w) > rightColW - 12) {
                    wrappedDesc.add(lineBuf.toString().trim());
                    lineBuf = new StringBuilder();
                }
                lineBuf.append(w).append(" ");
            }
        }
        // Adds the trailing partial line. A width overflow on the very first word can also add an
        // empty line.
        if (!lineBuf.isEmpty()) wrappedDesc.add(lineBuf.toString().trim());
        
        int visibleDescLines = 6;
        int maxInfoScroll = Math.max(0, wrappedDesc.size() - visibleDescLines);
        if (infoScroll > maxInfoScroll) infoScroll = maxInfoScroll;
        
        // The visible window is six lines from the clamped offset, the same as the schedule
        // column.
        for (int i = infoScroll; i < Math.min(infoScroll + visibleDescLines, wrappedDesc.size()); i++) {
            int drawY = rightDetailY + 5 + (i - infoScroll) * (field_22793.field_2000 + 2);
            ctx.method_51433(field_22793, wrappedDesc.get(i), rightColX + 6, drawY, TEXT_WHITE, false);
        }

        super.method_25394(ctx, mx, my, delta);
        ctx.method_51448().method_22909();
    }

    /**
     * Draws the structure header, an active or inactive badge, a creator and category card, and a
     * wrapped presentation. The owner's name falls back to a generic community label.
     */
    private void renderStructurePresentation(class_332 ctx, int px, int py, boolean en) {
        LeagueUI.header(ctx, field_22793, px, py, PANEL_W, en ? "STRUCTURE RECEPTION" : "ACCUEIL STRUCTURE", arenaDef.displayName(), 1);
        String status = arenaDef.active ? (en ? "AVAILABLE" : "DISPONIBLE") : (en ? "UNAVAILABLE" : "INDISPONIBLE");
        LeagueUI.badge(ctx, field_22793, px + PANEL_W - 130, py + 12, status, arenaDef.active ? STATUS_GREEN : STATUS_RED, 1);

        int cardX = px + 20;
        int cardY = py + 45;
        int cardW = PANEL_W - 40;
        ModernRenderer.drawGlassRect(ctx, cardX, cardY, cardW, 45, 6, 0x15FFFFFF);
        ctx.method_51433(field_22793, en ? "CREATOR" : "CRÉATEUR", cardX + 10, cardY + 7, ACCENT_GOLD, false);
        String creator = arenaDef.masterName != null && !arenaDef.masterName.isBlank()
                ? arenaDef.masterName
                : (en ? "Community builder" : "Créateur communautaire");
        ctx.method_51433(field_22793, "§f" + creator, cardX + 10, cardY + 21, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, en ? "CATEGORY" : "CATÉGORIE", cardX + 210, cardY + 7, ACCENT_GOLD, false);
        ctx.method_51433(field_22793, "§bSTRUCTURE", cardX + 210, cardY + 21, 0xFFFFFFFF, false);

        ctx.method_51433(field_22793, en ? "PRESENTATION" : "PRÉSENTATION", cardX + 4, py + 105, ACCENT_GOLD, false);
        ModernRenderer.drawGlassRect(ctx, cardX, py + 118, cardW, 75, 6, 0x10FFFFFF);
        // English players get descriptionEn when it is non-blank, otherwise the base description,
        // then a placeholder.
        String description = en && arenaDef.descriptionEn != null && !arenaDef.descriptionEn.isBlank()
                ? arenaDef.descriptionEn
                : arenaDef.description;
        if (description == null || description.isBlank()) {
            description = en ? "No presentation is available." : "Aucune présentation n'est disponible.";
        }
        // Wraps the presentation to the card width minus 16 px of padding.
        ctx.method_51440(field_22793, class_2561.method_43470("§f" + description), cardX + 8, py + 126,
                cardW - 16, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        
        int leftColX = px + 20;
        int colW = 185;
        int detailY = py + 92;
        int schedBoxH = 75;
        
        int rightColX = px + 215;
        int rightColW = 185;
        int rightDetailY = py + 92;
        int infoBoxH = 75;
        
        if (mouseX >= leftColX && mouseX <= leftColX + colW && mouseY >= detailY && mouseY <= detailY + schedBoxH) {
            if (verticalAmount > 0) {
                schedScroll = Math.max(0, schedScroll - 1);
            } else if (verticalAmount < 0) {
                schedScroll++;
            }
            return true;
        } else if (mouseX >= rightColX && mouseX <= rightColX + rightColW && mouseY >= rightDetailY && mouseY <= rightDetailY + infoBoxH) {
            if (verticalAmount > 0) {
                infoScroll = Math.max(0, infoScroll - 1);
            } else if (verticalAmount < 0) {
                infoScroll++;
            }
            return true;
        }
        
        // Scrolls outside both columns go to the default handling.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    // === Custom Modern Button ===
    private static class ModernButton extends ArenaModernButton {
        /**
         * Only forwards to ArenaModernButton, giving this screen a private button type with the
         * same behaviour.
         */
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress);
        }
    }
}
