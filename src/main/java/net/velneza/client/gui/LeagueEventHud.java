/*
 * Draws a row of status badges in the top-left corner of the HUD for active XP boosts, trainer
 * spawn boosts, ongoing league events, the weekly parcours and the dedicated safari and head
 * hunts. `onHudRender` calls `renderBadges` each frame, and screens can call it directly with
 * mouse coordinates to get tooltips. `renderBadges` first starts a throttled asynchronous event
 * fetch, then reads phone state, the league event list and the two hunt managers, and lays badges
 * out left to right, wrapping to a new row when the screen width runs out. Each badge draws an
 * inventory item if its id resolves, else a texture, else an emoji. The refresh timestamps, the
 * in-flight flag, the item stack cache and the one-entry event timer cache are static state shared
 * by every caller, and `register` must run once to install the callback.
 */
package net.velneza.client.gui;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.data.LeagueData;
import net.velneza.data.LeagueEvent;
import net.velneza.headevent.HeadEventManager;
import net.velneza.network.BackendSync;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;
import net.minecraft.class_9779;

/**
 * LeagueEventHud — ligne de badges en haut à gauche (boosts, événements, parcours, chasses).
 *
 * IMPORTANT — layout icône :
 *  - Les icônes INVENTAIRE (ex. cobblemon:master_ball) sont rendues comme des items
 *    et non comme des textures. Chaque badge concerné résout un ItemStack et le dessine.
 *  - Les assets de texture (events / parcours / boosts XP) sont dessinés comme textures.
 *  - Les fallbacks emoji ne sont rendus que lorsque ni l'item ni la texture ne sont disponibles.
 */
@Environment(EnvType.CLIENT)
public class LeagueEventHud implements HudRenderCallback {

    // ── Layout geometry ────────────────────────────────────────────────────────────
    private static final int BADGE_W = 56;
    /**
     * Badge height; together with `BADGE_GAP` it sets how far `by` drops when a row wraps (50 + 5
     * = 55 px).
     */
    private static final int BADGE_H = 50;
    /**
     * Horizontal step between badges is `BADGE_W + BADGE_GAP` = 61 px. For example, on a 200 px
     * wide screen `maxX` is 192, so badges start at x = 8, 69 and 130, and the fourth one (191 +
     * 56 > 192) wraps to a new row.
     */
    private static final int BADGE_GAP = 5;
    /**
     * Left margin, also subtracted from the screen width to get the wrap limit `maxX`, so the row
     * keeps an 8 px gap on both sides.
     */
    private static final int MARGIN_X = 8;
    private static final int MARGIN_Y = 6;
    /**
     * Item, texture and emoji icons are all drawn into this 16 px square, centred inside the 20 px
     * icon pod.
     */
    private static final int ICON_SIZE = 16;
    /**
     * Corner radius passed to `ModernRenderer` for the outer badge rectangle; the icon pod uses
     * its own fixed radius of 4.
     */
    private static final int CORNER_R = 6;

    // ── Premium colour palette ──────────────────────────────────────────────────────
    private static final int BG_NORMAL = 0xDA080E18;
    /**
     * Background used only by the parcours badge; every other badge uses `BG_NORMAL`.
     */
    private static final int BG_PARCOURS = 0xDA0C0A1C;
    /**
     * Accent for the personal XP boost badge; the other badges pass their own accents, some as
     * inline literals.
     */
    private static final int COL_GOLD = 0xFFF5C842;
    private static final int COL_CYAN = 0xFF00E5FF;
    private static final int COL_VIOLET = 0xFFD946EF;
    /**
     * Default accent for the general event badge, replaced when the event carries a parsable
     * `#`-prefixed tag colour.
     */
    private static final int COL_EVENT = 0xFFFFAA00;

    // ── Texture assets ──────────────────────────────────────────────────────────────
    private static final class_2960 TEX_BADGE_XP_BOOST = class_2960.method_60655("velneza", "textures/gui/badges/xp_boost.png");
    /**
     * Used for the general event badge only when `LeagueData` has no specific texture for the
     * event and its title mentions a tournament or PvP.
     */
    private static final class_2960 TEX_BADGE_TOURNAMENT = class_2960.method_60655("velneza", "textures/gui/badges/tournament.png");
    /**
     * Texture fallback for every item-icon badge (trainer boosts, trainer event, hunts) and for
     * general events with no better match.
     */
    private static final class_2960 TEX_BADGE_EVENT_DEFAULT = class_2960.method_60655("velneza", "textures/gui/badges/event_default.png");
    /**
     * Also used for parcours types that match neither the Wednesday nor the weekend keyword.
     */
    private static final class_2960 TEX_BADGE_PARCOURS_WEDNESDAY = class_2960.method_60655("velneza", "textures/gui/badges/parcours_wednesday.png");
    private static final class_2960 TEX_BADGE_PARCOURS_WEEKEND = class_2960.method_60655("velneza", "textures/gui/badges/parcours_weekend.png");

    // ── Date-format parsers ─────────────────────────────────────────────────────────
    private static final SimpleDateFormat[] DATE_FMTS = {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT),
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT),
            new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT),
            new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT),
    };

    // ── Timer cache ────────────────────────────────────────────────────────────────
    private static long timerCacheMs = 0;
    /**
     * Id of the event whose timer text is cached; together with `timerCacheMs` and `timerCacheTxt`
     * it lets `getEventTimer` reuse a result for up to 1000 ms.
     */
    private static String timerCacheId = "";
    /**
     * Last computed timer string, returned as is while the cache entry is still fresh.
     */
    private static String timerCacheTxt = "";

    // ── Refresh budget ─────────────────────────────────────────────────────────────
    private static final long EVENT_REFRESH_INTERVAL_MS = 60_000L;
    /**
     * Set while a `GoogleSheetsSync` fetch is running, so no second fetch starts until the
     * completion callback clears it.
     */
    private static final AtomicBoolean EVENT_REFRESH_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * A value of 0 makes the next `refreshEventsIfNeeded` call pass the 60 s check, because `now -
     * 0` is always larger than the interval.
     */
    private static volatile long lastEventRefreshAttemptMs = 0L;
    // Cascade cooldowns per type
    private static volatile long lastSafariDiscoveryAttemptMs = 0L;
    /**
     * Each dedicated hunt type has its own timestamp, so a safari rediscovery does not delay a
     * head hunt one; both reuse the 60 s interval.
     */
    private static volatile long lastHeadDiscoveryAttemptMs   = 0L;

    // ── ItemStack resolver (cache) ─────────────────────────────────────────────────
    // Résout un identifiant d'item => ItemStack et le met en cache, donc les icônes
    // inventaire (master_ball, safari_ticket, player_head, …) rendent avec
    // leur VRAI rendu d'item.
    private static final Map<String, class_1799> ITEM_STACK_CACHE = new ConcurrentHashMap<>();
    /**
     * When the map reaches this size it is cleared completely before the next insert, so it never
     * holds more than 128 entries.
     */
    private static final int ITEM_STACK_CACHE_MAX = 128;

    /**
     * Résout un identifiant d'item ("minecraft:player_head", "cobblemon:master_ball",
     * "academy:safari_ticket_base", etc.) en ItemStack, via un cache.
     * Retourne un stack vide si l'id ne se résout pas (l'appelant doit alors
     * retomber sur une texture ou un emoji).
     */
    public static class_1799 getItemStack(String rawId) {
        // Null or blank ids short-circuit to the shared empty stack, which callers detect with
        // `method_7960` and then fall back to a texture.
        if (rawId == null || rawId.isBlank()) return class_1799.field_8037;
        class_1799 cached = ITEM_STACK_CACHE.get(rawId);
        // Only resolved stacks are stored, so ids that fail to resolve are looked up again on
        // every call instead of being cached.
        if (cached != null && !cached.method_7960()) return cached;
        try {
            class_2960 id = class_2960.method_12829(rawId);
            // An id that fails to parse, or that is not present in the item registry, yields the
            // empty stack.
            if (id == null || !class_7923.field_41178.method_10250(id)) return class_1799.field_8037;
            class_1792 item = class_7923.field_41178.method_10223(id);
            // A null item or one equal to this `class_1802` constant is also treated as
            // unresolved, so the badge falls back to its texture.
            if (item == null || item == class_1802.field_8162) return class_1799.field_8037;
            class_1799 stack = new class_1799(item);
            // Size check and insert are not atomic, but the worst case is an extra entry or an
            // early clear; the cache only avoids repeated registry lookups.
            if (ITEM_STACK_CACHE.size() >= ITEM_STACK_CACHE_MAX) ITEM_STACK_CACHE.clear();
            ITEM_STACK_CACHE.put(rawId, stack);
            return stack;
        } catch (Exception ignored) {
            // Any exception during parsing or lookup is turned into the empty stack, so a bad id
            // can never break HUD rendering.
            return class_1799.field_8037;
        }
    }

    /**
     * Item gravé sur le badge des dresseurs PNJ pour le périmètre d'un boost :
     *   "WILD"   => Ultra Ball      (cobblemon:ultra_ball)
     *   "SAFARI" => Ticket Safari   (academy:safari_ticket_base)
     *   autre    => Master Ball     (cobblemon:master_ball)  [par défaut]
     */
    public static String getTrainerBoostItemId(String scope) {
        // A null scope gets the default Master Ball, the same as any unrecognised scope such as
        // "ALL".
        if (scope == null) return "cobblemon:master_ball";
        // Trimmed and upper-cased with `Locale.ROOT`, so " wild " maps to the Ultra Ball
        // regardless of case or padding.
        String upper = scope.trim().toUpperCase(Locale.ROOT);
        if ("WILD".equals(upper))   return "cobblemon:ultra_ball";
        if ("SAFARI".equals(upper)) return "academy:safari_ticket_base";
        return "cobblemon:master_ball";
    }

    // ── Registration ──────────────────────────────────────────────────────────────
    public static void register() {
        // Le boost sera rendu ICI; XpBoostHud reste en place mais le drapeau
        // le supprime pour que nous ne l'affichions qu'une seule fois.
        XpBoostHud.suppressedByBadgeRow = true;
        // The suppression flag is set before the callback is registered, so the standalone XP
        // boost HUD never draws alongside this row once registration has happened.
        HudRenderCallback.EVENT.register(new LeagueEventHud());
    }

    /** Réinitialise le délai de rafraîchissement, donc la prochaine image relance le chargement des événements. */
    public static void requestImmediateRefresh() {
        // Only the timestamp is reset; if a fetch is still in flight, the `compareAndSet` in
        // `refreshEventsIfNeeded` still blocks a new one until the callback fires.
        lastEventRefreshAttemptMs = 0L;
    }

    // ── Render ────────────────────────────────────────────────────────────────────
    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a local player, for example on the title screen or while
        // joining a world.
        if (mc.field_1724 == null) return;

        // Rendu uniquement quand le HUD est visible (F1 NON actif) et hors combat.
        if (!mc.field_1690.field_1842 && !CombatHudVisibility.isBattleActive(mc)) {
            renderBadges(ctx, mc, -1, -1, false);
            return;
        }
    }

    /**
     * Rendu public de la ligne de badges pour qu'un écran ou un HUD
     * différent puisse l'afficher.
     * @param mouseX position X de la souris (-1 si inconnue)
     * @param mouseY position Y de la souris (-1 si inconnue)
     * @param interactive si vrai, affiche les infobulles au passage de la souris
     */
    public static void renderBadges(class_332 ctx, class_310 mc, int mouseX, int mouseY, boolean interactive) {
        // Checked again here because screens can call this public method without going through
        // `onHudRender`.
        if (mc.field_1724 == null) return;

        // The fetch runs asynchronously, so this frame draws with the data already in
        // `LeagueData`; newer events show up on later frames.
        refreshEventsIfNeeded(mc);
        ParcoursEventState.tickRefresh();

        // ── Données ──────────────────────────────────────────────────────────────
        PhoneState boostState = PhoneDataManager.getState();
        // A boost counts as active only while `seconds_left` is positive. A boost object left in
        // state with 0 seconds is hidden, and the same rule applies to the three flags below.
        boolean showBoost = boostState != null && boostState.activeBoost != null && boostState.activeBoost.seconds_left > 0;
        boolean showGlobalBoost = boostState != null && boostState.globalBoost != null && boostState.globalBoost.seconds_left > 0;
        boolean showTrainerGlobal = boostState != null && boostState.trainerGlobalBoost != null && boostState.trainerGlobalBoost.seconds_left > 0;
        boolean showTrainerPersonal = boostState != null && boostState.trainerPersonalBoost != null && boostState.trainerPersonalBoost.seconds_left > 0;

        // ── Événements dédiés actifs (chasse aux têtes / safari-hunt) ─────────────
        SafariHuntManager safariMgr = SafariHuntManager.get();
        // The dedicated managers decide whether the hunt badges show, independently of the event
        // list scanned below.
        boolean showSafariHunt = safariMgr.hasActiveEvent();
        HeadEventManager headMgr = HeadEventManager.get();
        boolean showHeadHunt = headMgr.hasActiveEvent();

        // ── Un seul passage sur les événements ONGOING ────────────────────────────
        // Affiche UNE icône par type. Entrées additionnelles du même type écartées.
        LeagueEvent activeEvent = null;
        LeagueEvent trainerEvent = null;
        boolean safariListedAsOngoing = false;
        boolean headListedAsOngoing = false;
        // A single pass classifies ongoing events. The general badge keeps the first unmatched
        // event, while `trainerEvent` is overwritten on every match, so the last `npc_trainers`
        // entry in list order wins.
        for (LeagueEvent e : LeagueData.getInstance().getEvents()) {
            // The status match ignores case, so "ongoing" and "ONGOING" both count.
            if (!"ONGOING".equalsIgnoreCase(e.getStatus())) continue;
            // A null event type becomes the empty string, which falls through to the general event
            // branch.
            String type = e.getEventType() != null ? e.getEventType().toLowerCase(Locale.ROOT) : "";

            if ("npc_trainers".equals(type)) {
                trainerEvent = e;
            } else if ("safari_hunt".equals(type) || (showSafariHunt && e.getId() != null && e.getId().equals(safariMgr.getEventId()))) {
                safariListedAsOngoing = true;
                // Le badge dédié gère l'affichage
            } else if ("head_hunt".equals(type) || "chasse".equals(type)
                    || (showHeadHunt && e.getId() != null && e.getId().equals(headMgr.getEventId()))) {
                headListedAsOngoing = true;
                // Le badge dédié gère l'affichage
            } else {
                // Only the first unmatched ongoing event is kept; later ones are dropped, giving
                // one general badge at most.
                if (activeEvent == null) activeEvent = e;
            }
        }
        boolean showEvent        = activeEvent != null;
        boolean showTrainerEvent = trainerEvent != null;

        // Si l'événement est listé ONGOING mais que le gestionnaire dédié ne l'a pas encore chargé,
        // on relance sa découverte, limitée à 1/min par type.
        refreshMissingDedicatedEvent(safariListedAsOngoing, showSafariHunt, true);
        refreshMissingDedicatedEvent(headListedAsOngoing, showHeadHunt, false);

        boolean showParcours = ParcoursEventState.isActive;

        // Returns before any layout work when no badge at all would be drawn.
        if (!showBoost && !showGlobalBoost && !showTrainerGlobal && !showTrainerPersonal
                && !showEvent && !showTrainerEvent && !showParcours && !showSafariHunt && !showHeadHunt) return;

        int bx = MARGIN_X;
        int by = MARGIN_Y;
        // The wrap limit is the drawing context's width minus the right margin; a badge whose
        // right edge would pass it moves to the next row.
        int maxX = ctx.method_51421() - MARGIN_X;
        // Holds the first hovered badge's tooltip, drawn after all badges so it sits on top of
        // them.
        List<class_2561> hoveredTooltip = null;

        // ── 1. Personal XP Boost badge ───────────────────────────────────────────
        if (showBoost) {
            // The same wrap test is repeated before each badge: if the badge would overflow, x
            // resets to the margin and y drops by one row (55 px).
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            // Always false when `interactive` is false, so the HUD path never builds tooltip
            // lists.
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getPersonalXpBoostTooltip(boostState.activeBoost);
            }
            // Always shows one decimal, so 2 renders as "×2.0" here, unlike `formatMultiplier`
            // used in the tooltips and trainer badges.
            String multTxt = String.format(Locale.ROOT, "×%.1f", boostState.activeBoost.multiplier);
            String timeTxt = formatSecs(boostState.activeBoost.seconds_left);
            String nameLine = "§6§lBOOST XP";
            // Uses the texture-only overload, so this badge never tries an inventory item icon.
            drawBadge(ctx, mc, bx, by, TEX_BADGE_XP_BOOST, "⚡", nameLine, "§e" + multTxt + "  §b" + timeTxt, BG_NORMAL, COL_GOLD, hovered);
            // Advances by 61 px (width plus gap) whether or not the next badge will need to wrap.
            bx += BADGE_W + BADGE_GAP;
        }

        // ── 2. Global XP Boost badge ─────────────────────────────────────────────
        if (showGlobalBoost) {
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getGlobalXpBoostTooltip(boostState.globalBoost);
            }
            String multTxt = String.format(Locale.ROOT, "×%.1f", boostState.globalBoost.multiplier);
            String timeTxt = formatSecs(boostState.globalBoost.seconds_left);
            // Only the title is localised; the multiplier and time line use the same format in
            // both languages.
            String nameLine = LanguageUtil.isEnglish() ? "§b§lGLOBAL XP" : "§b§lXP GLOBAL";
            drawBadge(ctx, mc, bx, by, TEX_BADGE_XP_BOOST, "🌐", nameLine, "§e" + multTxt + "  §b" + timeTxt, BG_NORMAL, COL_CYAN, hovered);
            bx += BADGE_W + BADGE_GAP;
        }

        // ── Trainer boost badges (personal / global) ───────────────────────────────
        if (showTrainerGlobal) {
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            // The trainer boosts are drawn with the item overload; the item comes from the scope,
            // and `TEX_BADGE_EVENT_DEFAULT` is used only if that item does not resolve.
            PhoneState.TrainerBoost boost = boostState.trainerGlobalBoost;
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getTrainerBoostTooltip(boost, true);
            }
            String itemId = getTrainerBoostItemId(boost.scope);
            drawBadge(ctx, mc, bx, by, itemId, TEX_BADGE_EVENT_DEFAULT,
                    "⚔", trainerScopeLabel(boost.scope, true),
                    "§e×" + formatMultiplier(boost.multiplier) + "  §b" + formatSecs(boost.seconds_left),
                    BG_NORMAL, 0xFFF59E0B, hovered);
            bx += BADGE_W + BADGE_GAP;
        }
        if (showTrainerPersonal) {
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            PhoneState.TrainerBoost boost = boostState.trainerPersonalBoost;
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getTrainerBoostTooltip(boost, false);
            }
            String itemId = getTrainerBoostItemId(boost.scope);
            drawBadge(ctx, mc, bx, by, itemId, TEX_BADGE_EVENT_DEFAULT,
                    "♟", trainerScopeLabel(boost.scope, false),
                    "§e×" + formatMultiplier(boost.multiplier) + "  §b" + formatSecs(boost.seconds_left),
                    BG_NORMAL, 0xFF8B5CF6, hovered);
            bx += BADGE_W + BADGE_GAP;
        }

        // ── 3. Ongoing-event badge ───────────────────────────────────────────────
        if (showEvent) {
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getGeneralEventTooltip(activeEvent);
            }
            // Accent colour uses the event's custom tag colour si set.
            int evAccent = COL_EVENT;
            String colorHex = activeEvent.getTagColor();
            // A six-digit value such as "#FF8800" becomes 0xFF8800 with full alpha forced on,
            // giving 0xFFFF8800. Any text that `parseInt` rejects keeps `COL_EVENT`.
            if (colorHex != null && colorHex.startsWith("#")) {
                try { evAccent = Integer.parseInt(colorHex.substring(1), 16) | 0xFF000000; }
                catch (NumberFormatException ignored) { }
            }
            // Texture canonique: asset d'image d'événement réel (data-resolved), d'abord.
            class_2960 evTex = LeagueData.getInstance().getEventTexture(activeEvent.getId());
            if (evTex == null || evTex.equals(LeagueData.DEFAULT_EVENT_TEXTURE)) {
                // Niveau 2: classifier tournoi / PvP vers le tournament.png dédié
                String titleLower = activeEvent.getTitle() != null ? activeEvent.getTitle().toLowerCase(Locale.ROOT) : "";
                // The keyword match works on the lower-cased title, so "PvP Cup" and "TOURNAMENT"
                // both select the tournament texture.
                if (titleLower.contains("tournoi") || titleLower.contains("tournament") || titleLower.contains("pvp")) {
                    evTex = TEX_BADGE_TOURNAMENT;
                } else {
                    // Niveau 3: fallback d'event par défaut
                    evTex = TEX_BADGE_EVENT_DEFAULT;
                }
            }
            String evTimer = getEventTimer(activeEvent);
            // Titles longer than 8 characters are cut to 7 plus an ellipsis; for example
            // "Tournament Spring" becomes "Tournam…".
            String evName = truncate(activeEvent.getTitle(), 8);
            drawBadge(ctx, mc, bx, by, evTex, "📅", "§f" + evName, "§7" + evTimer, BG_NORMAL, evAccent, hovered);
            bx += BADGE_W + BADGE_GAP;
        }

        // ── 3b. Trainer event badge ───────────────────────────────────────────────
        if (showTrainerEvent) {
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getTrainerEventTooltip(trainerEvent);
            }
            // L'ID de l'item suit la portée du boost dresseurs (Ultra Ball / Safari Ticket / Master Ball).
            String eventScope = boostState != null && boostState.trainerGlobalBoost != null
                    ? boostState.trainerGlobalBoost.scope : "SAFARI";
            // Si le titre d'événement contient "wild" => Ultra Ball, sinon fallback sur la portée.
            if (trainerEvent.getTitle() != null && trainerEvent.getTitle().toLowerCase(Locale.ROOT).contains("wild")) {
                // A title containing "wild" in any case overrides the boost scope and forces the
                // Ultra Ball icon.
                eventScope = "WILD";
            }
            String itemId = getTrainerBoostItemId(eventScope);
            drawBadge(ctx, mc, bx, by, itemId, TEX_BADGE_EVENT_DEFAULT,
                    "⚔", "§6§lEVENT", "§7" + getEventTimer(trainerEvent),
                    BG_NORMAL, 0xFFF59E0B, hovered);
            bx += BADGE_W + BADGE_GAP;
        }

        // ── 4. Weekly parcours event badge ───────────────────────────────────────
        if (showParcours) {
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getParcoursEventTooltip();
            }
            // A null parcours type becomes the empty string, which lands in the generic "PARCOURS"
            // branch.
            String typeRaw = ParcoursEventState.eventType != null ? ParcoursEventState.eventType : "";
            String typeLabel;
            int parAccent;
            class_2960 parcoursTex;

            // The match is case-sensitive and checked in this order, so a type containing both
            // "mercredi" and "week" is treated as Wednesday.
            if (typeRaw.contains("mercredi")) {
                typeLabel = "§bMERC.";
                parAccent = COL_CYAN;
                parcoursTex = TEX_BADGE_PARCOURS_WEDNESDAY;
            } else if (typeRaw.contains("weekend") || typeRaw.contains("week")) {
                typeLabel = "§aW-END";
                parAccent = 0xFF2ECC71;
                parcoursTex = TEX_BADGE_PARCOURS_WEEKEND;
            } else {
                typeLabel = "§dPARCOURS";
                parAccent = COL_VIOLET;
                // The generic case reuses the Wednesday texture with a violet accent and a
                // different label.
                parcoursTex = TEX_BADGE_PARCOURS_WEDNESDAY;
            }
            // The second line is the fixed text "XP ×2"; no multiplier is read from state for
            // parcours.
            drawBadge(ctx, mc, bx, by, parcoursTex, "🏃", typeLabel,
                    "§b✦ XP ×2", BG_PARCOURS, parAccent, hovered);
            bx += BADGE_W + BADGE_GAP;
        }

        // ── Safari Hunt / Wild Hunt badge ─────────────────────────────────────────
        if (showSafariHunt) {
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getSafariHuntTooltip(safariMgr);
            }
            // Clamped at zero, so an end time already in the past shows "0s" instead of a negative
            // duration.
            long remMs = Math.max(0L, safariMgr.getEndTimeMs() - System.currentTimeMillis());
            // Milliseconds are truncated to whole seconds; 59 999 ms displays as "59s".
            int remSecs = (int) (remMs / 1000L);
            String timeTxt = formatSecs(remSecs);
            // Any hunt type other than "WILD" (compared ignoring case), including null, is
            // labelled and iconed as a safari hunt.
            String nameLine = "WILD".equalsIgnoreCase(safariMgr.getHuntType()) ? "§a§lWILD" : "§a§lSAFARI";
            // Icône canonique: Ultra Ball (WILD) / Safari Ticket (SAFARI).
            String itemId = "WILD".equalsIgnoreCase(safariMgr.getHuntType())
                    ? "cobblemon:ultra_ball" : "academy:safari_ticket_base";
            drawBadge(ctx, mc, bx, by, itemId, TEX_BADGE_EVENT_DEFAULT, "🎯", nameLine, "§7" + timeTxt, BG_NORMAL, 0xFF00FF88, hovered);
            bx += BADGE_W + BADGE_GAP;
        }

        // ── Head Hunt badge ──────────────────────────────────────────────────────────
        if (showHeadHunt) {
            if (bx + BADGE_W > maxX) { bx = MARGIN_X; by += BADGE_H + BADGE_GAP; }
            boolean hovered = isBadgeHovered(bx, by, mouseX, mouseY, interactive);
            if (hovered && hoveredTooltip == null) {
                hoveredTooltip = getHeadHuntTooltip(headMgr);
            }
            // Same remaining-time calculation as the safari badge, read from the head manager's
            // end time.
            long remMs = Math.max(0L, headMgr.getEndTimeMs() - System.currentTimeMillis());
            int remSecs = (int) (remMs / 1000L);
            String timeTxt = formatSecs(remSecs);
            String nameLine = LanguageUtil.isEnglish() ? "§b§lHEADS" : "§b§lTÊTES";
            // Icône canonique: tête de joueur d'inventaire (minecraft:player_head).
            drawBadge(ctx, mc, bx, by, "minecraft:player_head", TEX_BADGE_EVENT_DEFAULT, "👤", nameLine, "§7" + timeTxt, BG_NORMAL, COL_CYAN, hovered);
            bx += BADGE_W + BADGE_GAP;
        }

        // The tooltip is drawn at the raw mouse position passed in; an empty list is skipped as
        // well as null.
        if (hoveredTooltip != null && !hoveredTooltip.isEmpty()) {
            ctx.method_51434(mc.field_1772, hoveredTooltip, mouseX, mouseY);
        }
    }

    // ── Helpers des infobulles ──────────────────────────────────────────────────────
    private static boolean isBadgeHovered(int bx, int by, int mouseX, int mouseY, boolean interactive) {
        // Non-interactive callers skip the bounds test entirely, so their -1 mouse coordinates can
        // never match a badge.
        if (!interactive) return false;
        // Bounds are inclusive on both ends. A badge at x = 8 reacts from 8 to 64, which is 57 px,
        // still short of the next badge at 69.
        return mouseX >= bx && mouseX <= bx + BADGE_W && mouseY >= by && mouseY <= by + BADGE_H;
    }

    /**
     * Builds the personal boost tooltip and reads phone state again to show the combined
     * multiplier when a global boost is also running.
     */
    private static List<class_2561> getPersonalXpBoostTooltip(BackendSync.XpBoost boost) {
        boolean en = LanguageUtil.isEnglish();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(en ? "§6§l⚡ PERSONAL XP BOOST" : "§6§l⚡ BOOST XP PERSONNEL"));
        lines.add(class_2561.method_43470((en ? "§7Multiplier: §e×" : "§7Multiplicateur : §e×") + formatMultiplier(boost.multiplier)));
        lines.add(class_2561.method_43470((en ? "§7Time remaining: §b" : "§7Temps restant : §b") + formatSecs(boost.seconds_left)));
        
        PhoneState state = PhoneDataManager.getState();
        boolean globalActive = state != null && state.globalBoost != null && state.globalBoost.seconds_left > 0;
        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§e✦ Personal and global XP boosts stack additively!" : "§e✦ Les boosts d'XP personnels et globaux s'additionnent !"));
        if (globalActive) {
            // Bonuses add rather than multiply: personal ×1.5 with global ×2 gives 1 + 0.5 + 1 =
            // 2.5, shown as "×2.5".
            double combined = 1.0 + (boost.multiplier - 1.0) + (state.globalBoost.multiplier - 1.0);
            lines.add(class_2561.method_43470(en ? 
                "§a✔ Active combo: §e×" + formatMultiplier(combined) + " §7(Personal + Global)" :
                "§a✔ Cumul actif : §e×" + formatMultiplier(combined) + " §7(Personnel + Global)"));
        }
        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§8Increases your player and trainer XP gains." : "§8Augmente vos gains d'XP (quêtes, niveaux, farm)."));
        return lines;
    }

    /**
     * Mirror of the personal tooltip with server-wide wording, plus the activator's name when one
     * is present.
     */
    private static List<class_2561> getGlobalXpBoostTooltip(BackendSync.XpBoost boost) {
        boolean en = LanguageUtil.isEnglish();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(en ? "§b§l🌐 GLOBAL XP BOOST" : "§b§l🌐 BOOST XP GLOBAL"));
        lines.add(class_2561.method_43470((en ? "§7Multiplier: §e×" : "§7Multiplicateur : §e×") + formatMultiplier(boost.multiplier)));
        lines.add(class_2561.method_43470((en ? "§7Time remaining: §b" : "§7Temps restant : §b") + formatSecs(boost.seconds_left)));
        lines.add(class_2561.method_43470(en ? "§7Scope: §aServer-wide" : "§7Portée : §aServeur entier"));
        // The "Activated by" line is omitted when the name is null or blank.
        if (boost.activated_by != null && !boost.activated_by.isBlank()) {
            lines.add(class_2561.method_43470((en ? "§7Activated by: §f" : "§7Activé par : §f") + boost.activated_by));
        }

        PhoneState state = PhoneDataManager.getState();
        boolean personalActive = state != null && state.activeBoost != null && state.activeBoost.seconds_left > 0;
        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§e✦ Global and personal XP boosts stack additively!" : "§e✦ Les boosts d'XP globaux et personnels s'additionnent !"));
        if (personalActive) {
            // Same additive rule as the personal tooltip, with the two terms swapped.
            double combined = 1.0 + (state.activeBoost.multiplier - 1.0) + (boost.multiplier - 1.0);
            lines.add(class_2561.method_43470(en ? 
                "§a✔ Active combo: §e×" + formatMultiplier(combined) + " §7(Global + Personal)" :
                "§a✔ Cumul actif : §e×" + formatMultiplier(combined) + " §7(Global + Personnel)"));
        }
        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§8Active for all connected players on the server!" : "§8Actif pour l'ensemble des joueurs du serveur !"));
        return lines;
    }

    /**
     * Builds the tooltip for either trainer boost; `global` picks the heading, the description and
     * which other boost is checked for stacking.
     */
    private static List<class_2561> getTrainerBoostTooltip(PhoneState.TrainerBoost boost, boolean global) {
        boolean en = LanguageUtil.isEnglish();
        List<class_2561> lines = new ArrayList<>();
        if (global) {
            lines.add(class_2561.method_43470(en ? "§6§l⚔ GLOBAL TRAINER BOOST" : "§6§l⚔ BOOST DRESSEURS GLOBAL"));
        } else {
            lines.add(class_2561.method_43470(en ? "§d§l♟ PERSONAL TRAINER BOOST" : "§d§l♟ BOOST DRESSEURS PERSONNEL"));
        }
        String scopeLabel;
        // The comparison ignores case; any other scope, including null or "ALL", is described as
        // covering both safari and wild.
        if ("SAFARI".equalsIgnoreCase(boost.scope)) scopeLabel = en ? "§eSafari Zone" : "§eZone Safari";
        else if ("WILD".equalsIgnoreCase(boost.scope)) scopeLabel = en ? "§dWilderness (Wild)" : "§dMonde Sauvage (Wild)";
        else scopeLabel = en ? "§aSafari & Wild (General)" : "§aSafari & Wild (Général)";

        lines.add(class_2561.method_43470((en ? "§7Area: " : "§7Zone : ") + scopeLabel));
        lines.add(class_2561.method_43470((en ? "§7Spawn multiplier: §e×" : "§7Taux d'apparition : §e×") + formatMultiplier(boost.multiplier)));
        lines.add(class_2561.method_43470((en ? "§7Time remaining: §b" : "§7Temps restant : §b") + formatSecs(boost.seconds_left)));

        // The activator name is shown only for the global boost, even if the personal one has the
        // field set.
        if (global && boost.activated_by != null && !boost.activated_by.isBlank()) {
            lines.add(class_2561.method_43470((en ? "§7Activated by: §f" : "§7Activé par : §f") + boost.activated_by));
        }

        // Cumul bonus display system
        PhoneState state = PhoneDataManager.getState();
        boolean otherActive = false;
        double otherMult = 1.0;
        String otherScope = "";
        // The global tooltip looks at the personal boost and the personal tooltip looks at the
        // global one, in both cases only while that other boost has time left.
        if (global) {
            if (state != null && state.trainerPersonalBoost != null && state.trainerPersonalBoost.seconds_left > 0) {
                otherActive = true;
                otherMult = state.trainerPersonalBoost.multiplier;
                otherScope = state.trainerPersonalBoost.scope;
            }
        } else {
            if (state != null && state.trainerGlobalBoost != null && state.trainerGlobalBoost.seconds_left > 0) {
                otherActive = true;
                otherMult = state.trainerGlobalBoost.multiplier;
                otherScope = state.trainerGlobalBoost.scope;
            }
        }

        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§e✦ Personal and global Trainer boosts stack additively!" : "§e✦ Les boosts Dresseurs personnels et globaux s'additionnent !"));
        if (otherActive) {
            // The two boosts stack only if either one is "ALL" or both scopes match ignoring case;
            // SAFARI with WILD shows no combo line.
            boolean overlap = "ALL".equalsIgnoreCase(boost.scope) || "ALL".equalsIgnoreCase(otherScope) || (boost.scope != null && boost.scope.equalsIgnoreCase(otherScope));
            if (overlap) {
                // Additive and capped at 5: ×3 plus ×4 gives 1 + 2 + 3 = 6, which is shown as ×5.
                double combined = Math.min(5.0, 1.0 + (boost.multiplier - 1.0) + (otherMult - 1.0));
                lines.add(class_2561.method_43470(en ? 
                    "§a✔ Active combo: §e×" + formatMultiplier(combined) + " §7(Personal + Global, max ×5)" :
                    "§a✔ Cumul actif : §e×" + formatMultiplier(combined) + " §7(Personnel + Global, max ×5)"));
            }
        }

        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? 
            (global ? "§8Multiplies NPC trainer spawn rates in the boosted area." : "§8Increases your personal NPC trainer spawn rates.") :
            (global ? "§8Multiplie les apparitions de dresseurs PNJ dans la zone." : "§8Augmente vos apparitions personnelles de dresseurs PNJ.")));
        lines.add(class_2561.method_43470(en ? "§7ℹ Does not multiply battle XP or rewards." : "§7ℹ Ne multiplie pas les gains ni l'XP de combat."));
        return lines;
    }

    /**
     * Lists the trainer event's title and short description only when they are non-blank; the end
     * time comes through the shared timer cache.
     */
    private static List<class_2561> getTrainerEventTooltip(LeagueEvent event) {
        boolean en = LanguageUtil.isEnglish();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(en ? "§6§l⚔ TRAINER EVENT" : "§6§l⚔ ÉVÉNEMENT DRESSEURS"));
        if (event.getTitle() != null && !event.getTitle().isBlank()) {
            lines.add(class_2561.method_43470("§f" + event.getTitle()));
        }
        // Goes through the same one-entry cache as the badge, so the tooltip and the badge show
        // the same text within the same second.
        lines.add(class_2561.method_43470((en ? "§7Ends in: §b" : "§7Fin dans : §b") + getEventTimer(event)));
        if (event.getShortDesc() != null && !event.getShortDesc().isBlank()) {
            lines.add(class_2561.method_43470(" "));
            lines.add(class_2561.method_43470("§8" + event.getShortDesc()));
        }
        return lines;
    }

    private static List<class_2561> getGeneralEventTooltip(LeagueEvent event) {
        boolean en = LanguageUtil.isEnglish();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(en ? "§e§l📅 ONGOING EVENT" : "§e§l📅 ÉVÉNEMENT EN COURS"));
        // A null title falls back to the literal "Event" in both languages.
        lines.add(class_2561.method_43470("§f§l" + (event.getTitle() != null ? event.getTitle() : "Event")));
        lines.add(class_2561.method_43470((en ? "§7Time remaining: §b" : "§7Temps restant : §b") + getEventTimer(event)));
        if (event.getTag() != null && !event.getTag().isBlank()) {
            lines.add(class_2561.method_43470((en ? "§7Category: §e" : "§7Catégorie : §e") + event.getTag()));
        }
        if (event.getShortDesc() != null && !event.getShortDesc().isBlank()) {
            lines.add(class_2561.method_43470(" "));
            lines.add(class_2561.method_43470("§8" + event.getShortDesc()));
        }
        return lines;
    }

    /**
     * Uses the same case-sensitive keyword order as the parcours badge, so the tooltip label
     * always agrees with the badge label.
     */
    private static List<class_2561> getParcoursEventTooltip() {
        boolean en = LanguageUtil.isEnglish();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(en ? "§d§l🏃 PARCOURS EVENT" : "§d§l🏃 ÉVÉNEMENT PARCOURS"));
        lines.add(class_2561.method_43470(en ? "§b✦ Bonus: Double XP (×2) on all courses" : "§b✦ Bonus : XP ×2 sur tous les parcours"));
        String typeRaw = ParcoursEventState.eventType != null ? ParcoursEventState.eventType : "";
        String typeLabel;
        if (typeRaw.contains("mercredi")) typeLabel = en ? "§bWednesday Parcours" : "§bMercredi Parcours";
        else if (typeRaw.contains("weekend") || typeRaw.contains("week")) typeLabel = en ? "§aWeekend Parcours" : "§aWeek-end Parcours";
        else typeLabel = en ? "§dSpecial Parcours" : "§dParcours Spécial";
        
        lines.add(class_2561.method_43470((en ? "§7Type: " : "§7Type : ") + typeLabel));
        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§8Complete obstacle courses to double your XP gains!" : "§8Terminez les parcours pour doubler vos gains d'XP !"));
        return lines;
    }

    /**
     * Reads all values live from the safari manager each time it is hovered; nothing here is
     * cached.
     */
    private static List<class_2561> getSafariHuntTooltip(SafariHuntManager mgr) {
        boolean en = LanguageUtil.isEnglish();
        List<class_2561> lines = new ArrayList<>();
        String tag = "WILD".equalsIgnoreCase(mgr.getHuntType()) ? "WILD HUNT" : "SAFARI HUNT";
        lines.add(class_2561.method_43470("§a§l✦ " + tag + " ✦"));
        // The English title is used only when English is active and that title is non-blank;
        // otherwise the default title is shown.
        String localizedTitle = en && mgr.getTitleEn() != null && !mgr.getTitleEn().isBlank() ? mgr.getTitleEn() : mgr.getTitle();
        lines.add(class_2561.method_43470((en ? "§eTitle: §f" : "§eTitre : §f") + localizedTitle));
        lines.add(class_2561.method_43470((en ? "§7Mode: §b" : "§7Mode : §b") + (mgr.isCommunityMode() ? (en ? "Community" : "Communauté") : "Solo")));

        String winModeStr;
        // Win modes are compared case-sensitively; any value other than the two exact strings is
        // shown as the time-attack mode.
        if ("BATTLE".equals(mgr.getWinMode())) {
            winModeStr = (en ? "Battle (Target: " : "Battle (Objectif : ") + mgr.getBattleTarget() + " pts)";
        } else if ("END_OF_LIST".equals(mgr.getWinMode())) {
            // A non-positive list count is shown as 1, so the round text never reads "/0".
            int maxL = mgr.getMaxLists() > 0 ? mgr.getMaxLists() : 1;
            winModeStr = (en ? "End of list (Round " : "Fin de liste (Round ") + mgr.getCurrentList() + "/" + maxL + ")";
        } else {
            winModeStr = en ? "Time Attack" : "Chronomètre";
        }
        lines.add(class_2561.method_43470((en ? "§7Victory: §e" : "§7Victoire : §e") + winModeStr));

        long remMs = Math.max(0L, mgr.getEndTimeMs() - System.currentTimeMillis());
        lines.add(class_2561.method_43470((en ? "§7Time remaining: §b" : "§7Temps restant : §b") + formatSecs((int)(remMs / 1000L))));

        // Ranks of zero or below are shown as a dash instead of "#0".
        String rank = mgr.getMyRank() > 0 ? "#" + mgr.getMyRank() : "—";
        lines.add(class_2561.method_43470((en ? "§7My Rank: §e" : "§7Mon Rang : §e") + rank + " §7(§a" + mgr.getMyScore() + " Pts§7)"));
        // When reroll is enabled, the count comes from the rotation items instead of the total
        // item count; the denominator is the total either way.
        lines.add(class_2561.method_43470((en ? "§7Targets captured: §b" : "§7Cibles capturées : §b") + (mgr.isRerollEnabled() ? mgr.getMyRotationItemsCount() : mgr.getMyItemsCount()) + "/" + mgr.getTotalPokemon()));

        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§6✦ Reward Breakdown (PokéDollars in LWRC):" : "§6✦ Détail des Gains (PokéDollars en LWRC) :"));
        lines.add(class_2561.method_43470(en ? "  §a• Normal : +5 Pts · 5,000 P$ in LWRC" : "  §a• Normale : +5 Pts · 5 000 P$ en LWRC"));
        lines.add(class_2561.method_43470(en ? "  §e• Shiny  : +15 Pts · 100,000 P$ in LWRC" : "  §e• Shiny   : +15 Pts · 100 000 P$ en LWRC"));
        lines.add(class_2561.method_43470(en ? "  §d• Radiant: +30 Pts · 250,000 P$ in LWRC" : "  §d• Radiant : +30 Pts · 250 000 P$ en LWRC"));
        if (mgr.isCommunityMode()) {
            lines.add(class_2561.method_43470(en ? "  §b• Community: +2k/+50k/+150k P$ to active participants" : "  §b• Communauté : +2k/+50k/+150k P$ aux participants actifs"));
        }
        lines.add(class_2561.method_43470(en ? "  §8(Auto community tech share applies to treasury)" : "  §8(Partage techno auto vers la trésorerie de commu)"));
        lines.add(class_2561.method_43470(en ? "§e🏆 Top 3 celebrated in global chat at event end!" : "§e🏆 Top 3 félicité au tchat global en fin d'événement !"));

        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§7Use §e/velneza safari-hunt §7to open menu." : "§7Faites §e/velneza safari-hunt §7pour ouvrir le menu."));
        return lines;
    }

    /**
     * Same structure as the safari tooltip but without a win mode, showing heads found against the
     * total heads.
     */
    private static List<class_2561> getHeadHuntTooltip(HeadEventManager mgr) {
        boolean en = LanguageUtil.isEnglish();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(en ? "§b§l✦ HEAD HUNT ✦" : "§b§l✦ CHASSE AUX TÊTES ✦"));
        String localizedTitle = en && mgr.getTitleEn() != null && !mgr.getTitleEn().isBlank() ? mgr.getTitleEn() : mgr.getTitle();
        lines.add(class_2561.method_43470((en ? "§eTitle: §f" : "§eTitre : §f") + localizedTitle));
        lines.add(class_2561.method_43470((en ? "§7Mode: §b" : "§7Mode : §b") + (mgr.isCommunityMode() ? (en ? "Community" : "Communauté") : "Solo")));

        long remMs = Math.max(0L, mgr.getEndTimeMs() - System.currentTimeMillis());
        lines.add(class_2561.method_43470((en ? "§7Time remaining: §b" : "§7Temps restant : §b") + formatSecs((int)(remMs / 1000L))));

        String rank = mgr.getMyRank() > 0 ? "#" + mgr.getMyRank() : "—";
        lines.add(class_2561.method_43470((en ? "§7My Rank: §e" : "§7Mon Rang : §e") + rank + " §7(§a" + mgr.getMyScore() + " Pts§7)"));
        lines.add(class_2561.method_43470((en ? "§7Heads found: §b" : "§7Têtes trouvées : §b") + mgr.getMyItemsCount() + "/" + mgr.getTotalHeads()));

        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§6✦ Reward Breakdown (PokéDollars in LWRC):" : "§6✦ Détail des Gains (PokéDollars en LWRC) :"));
        lines.add(class_2561.method_43470(en ? "  §a• Head Claim : +3 Pts · 5,000 P$ in LWRC" : "  §a• Tête trouvée : +3 Pts · 5 000 P$ en LWRC"));
        if (mgr.isCommunityMode()) {
            lines.add(class_2561.method_43470(en ? "  §b• Community: +2,000 P$ to active participants" : "  §b• Communauté : +2 000 P$ aux participants actifs"));
        }
        lines.add(class_2561.method_43470(en ? "  §8(Auto community tech share applies to treasury)" : "  §8(Partage techno auto vers la trésorerie de commu)"));
        lines.add(class_2561.method_43470(en ? "§e🏆 Top 3 celebrated in global chat at event end!" : "§e🏆 Top 3 félicité au tchat global en fin d'événement !"));

        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43470(en ? "§7Use §e/velneza event-info §7for event status." : "§7Faites §e/velneza event-info §7pour voir le statut."));
        return lines;
    }

    // ── Data refresh ──────────────────────────────────────────────────────────────
    private static void refreshEventsIfNeeded(class_310 mc) {
        // The cheap time check comes first, and the atomic flag ensures only one caller starts a
        // fetch even if several reach this point together.
        long now = System.currentTimeMillis();
        if (now - lastEventRefreshAttemptMs < EVENT_REFRESH_INTERVAL_MS) return;
        if (!EVENT_REFRESH_IN_FLIGHT.compareAndSet(false, true)) return;
        // The timestamp is written only after the flag is won, so a caller that loses the race
        // does not move the 60 s window.
        lastEventRefreshAttemptMs = now;
        // Le callback libère le verrou une fois le chargement terminé.
        GoogleSheetsSync.fetchEventsAsync(mc, () -> EVENT_REFRESH_IN_FLIGHT.set(false));
    }

    /** Rafraîchit l'événement dédié s'il est listé ONGOING mais que ses données actives ne sont pas encore chargées. */
    private static void refreshMissingDedicatedEvent(boolean listed, boolean loaded, boolean safari) {
        // Nothing to do unless the event list says the hunt is ongoing and its manager has not
        // loaded it yet.
        if (!listed || loaded) return;
        long now = System.currentTimeMillis();
        long previous = safari ? lastSafariDiscoveryAttemptMs : lastHeadDiscoveryAttemptMs;
        // Each type is throttled separately to one attempt per 60 s, using the timestamp chosen
        // above.
        if (now - previous < EVENT_REFRESH_INTERVAL_MS) return;
        // Marque le cooldown immédiatement, ainsi un cooldown de 60s s'applique même si l'appel échoue
        if (safari) {
            // The stamp is written before the call, so a failing or slow refresh still waits a
            // full minute before the next try.
            lastSafariDiscoveryAttemptMs = now;
            SafariHuntManager.get().refreshActiveEvent();
        } else {
            lastHeadDiscoveryAttemptMs = now;
            HeadEventManager.get().refreshActiveEvent();
        }
    }

    // ── Renderer — supporte les items, les textures et les emojis de fallback ──────────────────────

    /**
     * Version TEXTURE — l'utilise quand il y a un asset graphique réel
     * (ex. assets d'images d'événements), sans effet de survol.
     */
    private static void drawBadge(class_332 ctx, class_310 mc,
            int x, int y,
            class_2960 tex,
            String fallbackEmoji,
            String nameLine,
            String timerLine,
            int bgColor, int accentColor) {
        // Texture-only overload without hover; it forwards with `isHovered` false.
        drawBadge(ctx, mc, x, y, tex, fallbackEmoji, nameLine, timerLine, bgColor, accentColor, false);
    }

    /**
     * Version TEXTURE avec effet de survol.
     */
    private static void drawBadge(class_332 ctx, class_310 mc,
            int x, int y,
            class_2960 tex,
            String fallbackEmoji,
            String nameLine,
            String timerLine,
            int bgColor, int accentColor,
            boolean isHovered) {
        // Passing a null item id makes the full renderer skip the item stage and start at the
        // texture.
        drawBadge(ctx, mc, x, y, null, tex, fallbackEmoji, nameLine, timerLine, bgColor, accentColor, isHovered);
    }

    /**
     * Version ICÔNE ITEM — l'utilise quand il y a un itemId inventaire à rendre
     * comme item. Si l'item ne se résout pas, on retombe sur la texture fournie.
     */
    private static void drawBadge(class_332 ctx, class_310 mc,
            int x, int y,
            String itemId,
            class_2960 tex,
            String fallbackEmoji,
            String nameLine,
            String timerLine,
            int bgColor, int accentColor) {
        // Item overload without hover; it forwards to the full renderer with `isHovered` false.
        drawBadge(ctx, mc, x, y, itemId, tex, fallbackEmoji, nameLine, timerLine, bgColor, accentColor, false);
    }

    /**
     * Dessine un badge arrondi avec fond translucide, bordure, reflet en haut,
     * pod central pour l'icône, deux lignes de texte et une barre d'accent en bas.
     * La résolution de l'itemId retombe sur la texture puis sur l'emoji.
     */
    private static void drawBadge(class_332 ctx, class_310 mc,
            int x, int y,
            String itemId,
            class_2960 tex,
            String fallbackEmoji,
            String nameLine,
            String timerLine,
            int bgColor, int accentColor,
            boolean isHovered) {
        // Structure de profondeur virtuelle: Arrière-plan translucide + Pods Icône
        int borderCol = isHovered ? 0xFFFFFFFF : (accentColor & 0x00FFFFFF | 0x45000000);
        // On hover the border turns white; otherwise the accent keeps its RGB but gets alpha 0x45,
        // so gold 0xFFF5C842 becomes 0x45F5C842. The hover background adds 0x1A to each RGB
        // channel: 0xDA080E18 becomes 0xDA222832.
        int actualBg = isHovered ? bgColor + 0x1A1A1A : bgColor;

        // 1. Arrière-plan avec bordure subtile
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, BADGE_W, BADGE_H, CORNER_R, actualBg, borderCol, isHovered ? 2 : 1);

        // 2. Lueur de verre / reflet en haut
        ModernRenderer.drawVerticalGradient(ctx, x + 2, y + 1, BADGE_W - 4, 12,
                isHovered ? 0x30FFFFFF : 0x1AFFFFFF, 0x00FFFFFF);

        // 3. Pod central surélevé pour l'icône
        int podSize = 20;
        // Centres the 20 px pod horizontally: (56 − 20) / 2 = 18, so the pod spans x + 18 to x +
        // 38 and starts 4 px below the top.
        int podX = x + (BADGE_W - podSize) / 2;
        int podY = y + 4;
        int podBg = isHovered ? 0x60000000 : 0x40000000;
        // Same alpha-replacement idea as the outer border, with a fainter 0x30 alpha on the accent
        // colour when not hovered.
        int podBorder = isHovered ? 0x80FFFFFF : (accentColor & 0x00FFFFFF | 0x30000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, podX, podY, podSize, podSize, 4, podBg, podBorder, 1);

        // 4. Icône (réelle ou fallback emoji)
        int iconX = podX + (podSize - ICON_SIZE) / 2;
        // (20 − 16) / 2 = 2, so the 16 px icon sits 2 px inside the pod on each side.
        int iconY = podY + (podSize - ICON_SIZE) / 2;

        // Icon priority is item stack, then texture, then emoji; the emoji is used only when no
        // item was drawn and `tex` is null.
        boolean itemRendered = false;
        if (itemId != null && !itemId.isBlank()) {
            class_1799 stack = getItemStack(itemId);
            // An id that does not resolve comes back as the empty stack, which sends the badge on
            // to the texture branch.
            if (stack != null && !stack.method_7960()) {
                ctx.method_51427(stack, iconX, iconY);
                itemRendered = true;
            }
        }
        if (!itemRendered) {
            if (tex != null) {
                // The asset is treated as a 256×256 image, and the full 256×256 region from UV (0,
                // 0) is scaled down into the 16×16 icon square.
                ctx.method_25293(tex, iconX, iconY, ICON_SIZE, ICON_SIZE, 0.0F, 0.0F, 256, 256, 256, 256);
            } else {
                // The emoji is centred on the pod's horizontal middle and nudged 1 px below the
                // icon origin.
                ctx.method_25300(mc.field_1772, fallbackEmoji, podX + podSize / 2, iconY + 1, 0xFFFFFFFF);
            }
        }

        // 5. Lignes de texte (à l'échelle réduite)
        drawCenteredSmall(ctx, mc, nameLine, x, y + podSize + 6, BADGE_W, 0.78f);
        // The pod ends at y + 24, so the name line sits at y + 26 at 0.78 scale and the timer line
        // at y + 35 at 0.72 scale.
        drawCenteredSmall(ctx, mc, timerLine, x, y + podSize + 15, BADGE_W, 0.72f);

        // 6. Barre d'accent en bas du badge
        int pillW = BADGE_W - 14;
        // A 7 px inset on each side leaves a 42 px accent bar.
        int pillX = x + 7;
        // The bar is 2 px tall starting at y + 47, so it ends at y + 49, just inside the 50 px
        // badge.
        int pillY = y + BADGE_H - 3;
        ModernRenderer.drawRoundedRect(ctx, pillX, pillY, pillW, 2, 1, isHovered ? 0xFFFFFFFF : accentColor);
    }

    // ── Utilitaires ────────────────────────────────────────────────────────────────
    private static void drawCenteredSmall(class_332 ctx, class_310 mc,
            String text, int x, int y, int w, float scale) {
        // The push and pop bracket the translate and scale so they affect only this string.
        // Translating to the box's horizontal centre before scaling keeps the text centred at any
        // scale, since it is drawn at the translated origin.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(x + w / 2.0, y, 0.0);
        ctx.method_51448().method_22905(scale, scale, 1.0F);
        ctx.method_27534(mc.field_1772, class_2561.method_43470(text), 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();
    }

    private static String truncate(String s, int maxChars) {
        // Null becomes the empty string; strings of `maxChars` or fewer are returned unchanged.
        if (s == null) return "";
        return s.length() > maxChars ? s.substring(0, maxChars - 1) + "…" : s;
    }

    /**
     * Shows the two largest units: 3725 s gives "1h02m", 125 s gives "2m05s", and 45 s gives
     * "45s". Seconds are dropped once there is at least one hour.
     */
    private static String formatSecs(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) return String.format("%dh%02dm", h, m);
        if (m > 0) return String.format("%dm%02ds", m, s);
        return String.format("%ds", s);
    }

    /** Affiche "×2" plutôt que "×2.0" pour les valeurs entières, sinon une seule décimale. */
    private static String formatMultiplier(double value) {
        // Whole values drop the decimal, so 2.0 gives "2" while 1.5 gives "1.5"; `Locale.ROOT`
        // keeps a dot as the decimal separator.
        return Math.rint(value) == value
                ? String.format(Locale.ROOT, "%.0f", value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /** Pretty trainer-boost scope label for the badge name line. */
    private static String trainerScopeLabel(String scope, boolean global) {
        // Scope matching ignores case; a null or unknown scope shows "S+W".
        boolean en = LanguageUtil.isEnglish();
        String value;
        if ("SAFARI".equalsIgnoreCase(scope)) value = "SAFARI";
        else if ("WILD".equalsIgnoreCase(scope)) value = "WILD";
        else value = "S+W";
        // The " G" suffix depends only on `global`, in either language. For example, a global WILD
        // boost gives "§6§lWILD G", and a personal boost with no scope gives "§d§lS+W".
        return (global ? "§6§l" : "§d§l") + value + (en && global ? " G" : (global ? " G" : ""));
    }

    private static String getEventTimer(LeagueEvent event) {
        long now = System.currentTimeMillis();
        // The cache hits only for the same non-null id within 1000 ms; a null id always
        // recomputes.
        if (event.getId() != null && event.getId().equals(timerCacheId) && now - timerCacheMs < 1000)
            return timerCacheTxt;
        timerCacheId = event.getId();
        timerCacheMs = now;
        timerCacheTxt = computeTimer(event, now);
        return timerCacheTxt;
    }

    private static String computeTimer(LeagueEvent event, long now) {
        // A missing or blank end date shows the fixed French text "En cours" in both languages.
        String endStr = event.getDateEnd();
        if (endStr == null || endStr.trim().isEmpty())
            return "En cours";

        // Canonical path: the event timestamp is a Paris wall-clock string.
        Instant canonical = DisplayTimeZone.instantFromParisWallClock(endStr);
        if (canonical != null) {
            long diff = canonical.toEpochMilli() - now;
            if (diff > 0)
                return fmtLeft((int) (diff / 1000L));
            return endStr;
        }

        // Lenient fallback for partial formats (no zone).
        for (SimpleDateFormat sdf : DATE_FMTS) {
            try {
                String tgt = endStr;
                // The day/month pattern has no year, so the current year is appended after a slash
                // and parsed with a matching pattern that expects the year at the end.
                if (sdf.toPattern().contains("dd/MM") && !sdf.toPattern().contains("yyyy")) {
                    // The year comes from the default-zone calendar at the moment of the call.
                    int yr = Calendar.getInstance().get(Calendar.YEAR);
                    tgt = endStr + "/" + yr;
                    SimpleDateFormat tmp = new SimpleDateFormat("dd/MM HH:mm/yyyy",
                            Locale.ROOT);
                    // A year-less date already in the past this year is skipped rather than moved
                    // to next year.
                    long diff = tmp.parse(tgt).getTime() - now;
                    if (diff > 0)
                        return fmtLeft((int) (diff / 1000L));
                    continue;
                }
                long diff = sdf.parse(tgt).getTime() - now;
                if (diff <= 0)
                    continue;
                return fmtLeft((int) (diff / 1000L));
            } catch (Exception ignored) {
            }
        }
        return endStr;
    }

    /**
     * Same breakdown as `formatSecs`: 7260 s gives "2h01m", and values under one minute show only
     * seconds.
     */
    private static String fmtLeft(int s) {
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        if (h > 0)
            return String.format("%dh%02dm", h, m);
        if (m > 0)
            return String.format("%dm%02ds", m, sec);
        return String.format("%ds", sec);
    }
}
