/*
 * Shows a player's grade ladder from a backend JSON snapshot and lets them pay for the promotion
 * to the next tier. The snapshot is fetched through RankApi into state and read every frame to
 * draw a sideways-scrolling tree of grade badges and, once a badge is clicked, a vertically
 * scrolling detail column of requirements, prices, unlocks, kits, rewards and missions. Each
 * render rebuilds the hitbox lists and scrollbar records that the mouse handlers read, so input
 * acts on the geometry of the last frame drawn. refreshActions must follow any change to state,
 * selectedTier or detailOpen to keep the promote button in step.
 */
package net.velneza.ranks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.social.ShowcaseData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/** Grade progression and promotion screen. */
public final class RankProgressionScreen extends class_437 {
    /**
     * Shared palette; these values go straight into the fill, border and text calls below, and a
     * few other colours are written inline where they are used.
     */
    private static final int C_BG = 0xF2060912;
    private static final int C_BG_CARD = 0xFF101928;
    private static final int C_BG_HOVER = 0xFF182338;
    private static final int C_BORDER = 0x5038BDF8;
    private static final int C_ACCENT = 0xFF38BDF8;
    private static final int C_ACCENT_GLOW = 0xFF7DD3FC;
    private static final int C_GOLD = 0xFFFFB830;
    private static final int C_SUCCESS = 0xFF10B981;
    private static final int C_ERROR = 0xFFEF4444;
    private static final int C_TEXT_PRI = 0xFFFFFFFF;
    private static final int C_TEXT_SEC = 0xFF94A3B8;
    private static final int C_TEXT_MUTED = 0xFF64748B;

    /**
     * Last successful backend response. It stays null until a fetch succeeds, and while it is null
     * render shows only the loading text or the error status and clicks fall through to super.
     */
    private JsonObject state;
    /**
     * Tier whose details are shown. A fetch sets it to the next tier, a badge click overwrites it,
     * and refreshActions compares it with current tier + 1 to decide whether promotion applies.
     */
    private int selectedTier;
    /**
     * Text shown under the tree. A successful fetch, a badge click or closing the details clears
     * it; promote fills it with progress notes or translated backend errors.
     */
    private String status = "";
    /**
     * Starts true so the first frames draw the loading text before any RankApi callback has run.
     */
    private boolean loading = true;
    private LeagueButton promoteButton;
    private LeagueButton infoButton;
    /**
     * Vertical offset of the detail column in pixels. Render clamps it against
     * detailContentHeight, which is measured while drawing that same frame.
     */
    private int detailScroll;
    private int detailContentHeight;
    /**
     * Horizontal offset of the badge row in pixels. treeContentWidth is written by renderGradeTree
     * and read by the wheel handler to bound this value.
     */
    private int treeScroll;
    private int treeContentWidth;
    /**
     * When false the tree spans the whole panel (l.w - 28) rather than l.treeW, and no detail
     * column, reward cards or promote button are shown.
     */
    private boolean detailOpen;
    /**
     * Geometry of each scrollbar as drawn in the last frame. Each is null when its content fit and
     * no bar was drawn, which the drag handlers treat as "nothing to drag".
     */
    private ScrollbarHitbox treeScrollbar;
    private ScrollbarHitbox detailScrollbar;
    /**
     * Which bar the left button is dragging. It is set on a press over a track and cleared on
     * release or when that bar is no longer drawn.
     */
    private ScrollbarDrag scrollbarDrag = ScrollbarDrag.NONE;
    /**
     * Distance along the track from the thumb's leading edge to the grab point, so that starting a
     * drag on the thumb does not make it jump.
     */
    private double scrollbarDragOffset;
    /**
     * Click targets filled while drawing; both lists are cleared at the start of every render, so
     * only cards and badges from the last frame can be hit.
     */
    private final List<RewardHitbox> rewardHitboxes = new ArrayList<>();
    private final List<GradeHitbox> gradeHitboxes = new ArrayList<>();

    /**
     * The title text passed to super is fixed English; the visible header is drawn separately in
     * render and follows the language setting.
     */
    public RankProgressionScreen() { super(class_2561.method_43470("Grades & Promotions")); }

    /**
     * tr takes the French text first and the English second. It checks LanguageUtil on every call,
     * so a language switch shows on the next frame without rebuilding anything.
     */
    private boolean en() { return LanguageUtil.isEnglish(); }
    private String tr(String fr, String english) { return en() ? english : fr; }

    /**
     * Worked example on a 1000×600 screen: panelW = 840 and panelH = 480 at x = 80, y = 60.
     * Content runs from y 106 to 526, a height of 420. detailW = min(300, 840 / 3) = 280, so the
     * detail column starts at 626, and the tree from x 94 gets 626 - 12 - 94 = 520.
     */
    private Layout layout() {
        int panelW = Math.max(300, Math.min(840, field_22789 - 20));
        int panelH = Math.max(240, Math.min(480, field_22790 - 18));
        // These second clamps can undercut the 300×240 floor. On a 280-wide screen the first step
        // gives max(300, 260) = 300, then min(300, 276) = 276, leaving 2 px of margin on each
        // side.
        panelW = Math.min(panelW, field_22789 - 4);
        panelH = Math.min(panelH, field_22790 - 4);
        int x = (field_22789 - panelW) / 2;
        int y = (field_22790 - panelH) / 2;
        int contentY = y + 46;
        int contentBottom = y + panelH - 14;
        int contentH = Math.max(150, contentBottom - contentY);
        int detailW = Math.max(170, Math.min(300, panelW / 3));
        // This keeps at least 122 px of panel for the tree side. A 276-wide panel gets max(170,
        // 92) = 170 first, then min(170, max(140, 154)) = 154.
        detailW = Math.min(detailW, Math.max(140, panelW - 122));
        int detailX = x + panelW - 14 - detailW;
        int treeX = x + 14;
        // The tree width assumes the detail column is open. Callers use l.w - 28 instead whenever
        // detailOpen is false.
        int treeW = Math.max(88, detailX - 12 - treeX);
        return new Layout(x, y, panelW, panelH, treeX, contentY, treeW, contentH,
            detailX, contentY, detailW, contentH);
    }

    /**
     * Builds the close, promote and info buttons from the current layout, with the last two at the
     * foot of the detail column. promote starts with both flags cleared and info with field_22764
     * cleared, and refreshActions sets them from state. An existing state is kept, so running this
     * again only re-evaluates the buttons and does not send another request.
     */
    @Override protected void method_25426() {
        super.method_25426();
        Layout l = layout();
        method_37067();
        method_37063(new LeagueButton(l.x + l.w - 28, l.y + 7, 20, 18,
            class_2561.method_43470("×"), b -> method_25419(), 1));
        // The promote button leaves 50 px of the column for its margin and the 20-wide info
        // button, and it is never narrower than 90.
        int promoteW = Math.max(90, l.bodyW - 50);
        promoteButton = method_37063(new LeagueButton(l.bodyX + 12, l.bodyY + l.bodyH - 27,
            promoteW, 20, class_2561.method_43470(en() ? "Promote ✦" : "Passer le Grade ✦"), b -> promote(), 3));
        promoteButton.field_22763 = false; promoteButton.field_22764 = false;
        infoButton = method_37063(new LeagueButton(
            l.bodyX + l.bodyW - 32, l.bodyY + l.bodyH - 27, 20, 20,
            class_2561.method_43470("ℹ"), b -> {}, 2));
        infoButton.field_22764 = false;
        if (state == null) fetchState(); else refreshActions();
    }

    /**
     * Marks loading and asks RankApi for the snapshot. On success the whole response becomes
     * state; the selection moves to next_grade's tier, or stays on the current tier when
     * next_grade has none, as at the top of the ladder. Details close, both scrolls and the status
     * reset, and the buttons are re-evaluated. On failure any older state is kept and only status
     * changes; with no state, render shows that status in the centre.
     */
    private void fetchState() {
        loading = true;
        RankApi.fetchState(json -> {
            loading = false;
            if (bool(json, "success")) {
                state = json;
                int currentTier = integer(object(json, "grade"), "tier");
                JsonObject next = object(json, "next_grade");
                selectedTier = next.has("tier") ? integer(next, "tier") : currentTier;
                detailOpen = false;
                detailScroll = 0;
                treeScroll = 0;
                status = "";
                refreshActions();
                // The response is not used by this screen.
                RankApi.fetchLatestPromotionRewards(ignored -> {});
            } else {
                status = en() ? "Unable to load Grade progression."
                    : "Impossible de charger la progression des Grades.";
            }
        });
    }

    /**
     * With no state the current tier is -1, so the promote button stays hidden. It shows only
     * while details are open on exactly the next tier and the current tier is 0 to 6. It becomes
     * clickable only when progression is also allowed and the backend flags level_requirement_met
     * and missions_complete are both true.
     */
    private void refreshActions() {
        int currentTier = state == null ? -1 : integer(object(state, "grade"), "tier");
        boolean progressionAllowed = SessionManager.isProgressionAllowed();
        // The info button appears only once a snapshot is loaded and no fetch is pending.
        if (infoButton != null) infoButton.field_22764 = state != null && !loading;
        if (promoteButton != null) {
            promoteButton.field_22764 = detailOpen && currentTier >= 0 && currentTier < 7
                && selectedTier == currentTier + 1;
            // The repeated selectedTier test is already implied by field_22764; the backend flags
            // decide the rest.
            promoteButton.field_22763 = promoteButton.field_22764 && selectedTier == currentTier + 1
                && progressionAllowed
                && bool(state, "level_requirement_met") && bool(state, "missions_complete");
            // Outside the official server a shown button is relabelled, so its label explains why
            // it cannot be clicked.
            if (promoteButton.field_22764 && !progressionAllowed) {
                promoteButton.method_25355(class_2561.method_43470(en() ? "Official server only" : "Serveur officiel requis"));
            }
            if (promoteButton.field_22763) {
                // The 1e-9 margin absorbs floating-point error: spendable 4.9999999999 against a
                // price of 5 counts as funded and gets the unlock label, while 4.99 gets the
                // deposit label, which promote turns into the quote flow.
                boolean funded = decimal(state, "spendable_lwc") + 1.0E-9
                    >= decimal(object(state, "promotion_quote"), "price_lwc");
                promoteButton.method_25355(class_2561.method_43470(funded
                    ? (en() ? "Unlock Grade ✦" : "Débloquer le Grade ✦")
                    : (en() ? "Deposit & unlock ↗" : "Déposer et débloquer ↗")));
            }
        }
    }

    /**
     * Targets one tier above the snapshot's current grade, not selectedTier; refreshActions only
     * shows the button when the two match. SessionManager is checked again here, so no RankApi
     * call goes out while progression is disallowed, even if the button was left clickable. An
     * underfunded balance goes through a deposit quote, otherwise the promotion is requested
     * directly.
     */
    private void promote() {
        if (state == null) return;
        if (!SessionManager.isProgressionAllowed()) {
            status = en() ? "Grade progression is disabled outside the official server."
                : "La progression des Grades est désactivée hors du serveur officiel.";
            refreshActions();
            return;
        }
        int targetTier = integer(object(state, "grade"), "tier") + 1;
        JsonObject quote = object(state, "promotion_quote");
        // Uses the same 1e-9 margin as refreshActions, so the button label and the path taken here
        // always agree.
        if (decimal(state, "spendable_lwc") + 1.0E-9 < decimal(quote, "price_lwc")) {
            // A real payment must be explicitly confirmed. Keep the button disabled during the quote
            // request so duplicate clicks cannot queue multiple deposit screens.
            promoteButton.field_22763 = false;
            status = en() ? "Preparing a secure deposit quote…" : "Préparation du devis de dépôt sécurisé…";
            // deposit_required opens RankDepositConfirmScreen with this screen as its first
            // argument. Success without a deposit refetches, which also re-evaluates the button. A
            // failure shows the translated error and re-evaluates the button, which enables it
            // again if the player still qualifies.
            RankApi.fetchPromotionDepositQuote(targetTier, json -> {
                if (bool(json, "success") && bool(json, "deposit_required")) {
                    field_22787.method_1507(new RankDepositConfirmScreen(this, json));
                } else if (bool(json, "success")) {
                    // No deposit required; reload the state.
                    fetchState();
                } else {
                    status = translatedError(json);
                    refreshActions();
                }
            });
            return;
        }
        // Cleared here as on the deposit path; it stays that way until the callback calls
        // refreshActions or a refetch does.
        promoteButton.field_22763 = false;
        status = en() ? "Promotion verification…" : "Vérification de la promotion…";
        // On success the response's grade object supplies the names and numeral for the
        // celebration. Missing fields fall back to "Grade", "Rank" and
        // RankPromotionEffects.toRoman(targetTier). The celebration runs only when
        // field_22787.field_1724 is non-null, while null is passed to method_1507 in either case.
        RankApi.promote(targetTier, json -> {
            if (bool(json, "success")) {
                if (field_22787.field_1724 != null) {
                    JsonObject grade = json.has("grade") && json.get("grade").isJsonObject()
                        ? json.getAsJsonObject("grade") : null;
                    String gradeFr = grade != null && grade.has("name_fr")
                        ? grade.get("name_fr").getAsString() : "Grade";
                    String gradeEn = grade != null && grade.has("name_en")
                        ? grade.get("name_en").getAsString() : "Rank";
                    String roman = grade != null && grade.has("roman")
                        ? grade.get("roman").getAsString() : RankPromotionEffects.toRoman(targetTier);
                    RankPromotionEffects.triggerLocalCelebration(targetTier, gradeFr, gradeEn, roman);
                }
                field_22787.method_1507(null);
            } else {
                status = translatedError(json);
                // stale_grade_state means the server's grade no longer matches this snapshot, so
                // state is refetched. That refetch also resets the selection and scrolls, and on
                // success clears this status again. Other errors keep the snapshot and only
                // re-evaluate the button.
                if ("stale_grade_state".equals(string(json, "error"))) {
                    fetchState();
                } else {
                    refreshActions();
                }
            }
        });
    }

    /**
     * string returns "" for a missing key, so error is never null. Known codes get localized text,
     * an unknown code is shown verbatim after the prefix, and an absent or blank code shows as
     * network_error.
     */
    private String translatedError(JsonObject json) {
        String error = string(json, "error");
        return switch (error) {
            case "grade_level_required" -> en()
                ? "Global or Expertise level requirement not reached."
                : "Niveau requis non atteint par le Global ou une Expertise.";
            case "grade_missions_incomplete" -> en()
                ? "Promotion missions are incomplete."
                : "Les missions de promotion ne sont pas terminées.";
            case "insufficient_lwc" -> en()
                ? "Not enough LWC for this promotion."
                : "Solde LWC insuffisant pour cette promotion.";
            case "stale_grade_state" -> en()
                ? "Grade changed; progression refreshed."
                : "Le Grade a changé ; progression actualisée.";
            case "maximum_grade_reached" -> en() ? "Maximum Grade reached." : "Grade maximum atteint.";
            default -> (en() ? "Backend error: " : "Erreur backend : ")
                + (error.isBlank() ? "network_error" : error);
        };
    }

    /**
     * Draws the frame shell and header, then either a centred loading or error message, or the
     * tree and, if open, the detail column. super runs after the panels so the buttons paint over
     * them, and the info tooltip comes last so it paints over everything. Hitboxes and scrollbar
     * records are cleared before the early returns, so nothing stays clickable while loading or
     * after a failed load.
     */
    @Override public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        Layout l = layout();
        LeagueUI.scrim(ctx, field_22789, field_22790);
        ModernRenderer.drawRoundedRectWithBorder(ctx, l.x, l.y, l.w, l.h, 10, C_BG, C_BORDER, 1);
        ModernRenderer.drawVerticalGradient(ctx, l.x + 1, l.y + 1, l.w - 2, 34,
            9, 0xFF141F36, 0xFF0E1626);
        ctx.method_25294(l.x + 1, l.y + 35, l.x + l.w - 1, l.y + 36, 0x4038BDF8);
        ctx.method_25303(field_22793, "👑 " + tr("GRADES & PROMOTIONS", "GRADES & PROMOTIONS"),
            l.x + 14, l.y + 8, C_TEXT_PRI);
        boolean progressionAllowed = SessionManager.isProgressionAllowed();
        ctx.method_51433(field_22793, progressionAllowed
                ? tr("● SYNCHRO ACTIVE", "● PROGRESSION SYNC")
                : tr("● LECTURE SEULE · SERVEUR OFFICIEL REQUIS",
                    "● READ ONLY · OFFICIAL SERVER REQUIRED"),
            l.x + 14, l.y + 21, progressionAllowed ? C_SUCCESS : C_ERROR, false);
        // The summary appears only on panels wider than 500. Its right edge sits 38 px inside the
        // panel, which keeps it 10 px clear of the 20-wide close button placed 28 px from the
        // edge.
        if (state != null && l.w > 500) {
            double lwc = decimal(state, "spendable_lwc");
            int lvl = integer(state, "level");
            String summary = "⚡ " + (en() ? "Lv." : "Nv.") + lvl + "  •  ⬡ " + formatLwc(lwc) + " LWC";
            ctx.method_25303(field_22793, summary, l.x + l.w - 38 - field_22793.method_1727(summary),
                l.y + 12, C_GOLD);
        }
        rewardHitboxes.clear();
        gradeHitboxes.clear();
        treeScrollbar = null;
        detailScrollbar = null;
        // While loading, any earlier state is hidden even if present; only the text and the
        // buttons are drawn.
        if (loading) {
            ctx.method_25300(field_22793,
                en() ? "Loading…" : "Chargement…", field_22789 / 2, field_22790 / 2, C_TEXT_SEC);
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }
        if (state == null) {
            ctx.method_25300(field_22793, status, field_22789 / 2, field_22790 / 2, C_ERROR);
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }

        JsonObject current = object(state, "grade");
        int currentTier = integer(current, "tier");
        JsonArray grades = array(state, "all_grades");
        renderGradeTree(ctx, l, grades, currentTier, mouseX, mouseY);

        // With details closed the status goes near the panel bottom; with details open
        // renderGradeDetail draws it inside the tree area instead.
        if (!detailOpen) {
            if (!status.isBlank()) ctx.method_25300(field_22793,
                field_22793.method_27523(status, l.w - 52), l.x + l.w / 2, l.y + l.h - 31,
                C_TEXT_SEC);
            super.method_25394(ctx, mouseX, mouseY, delta);
            // Hover counts either when method_49606 reports it or when the cursor falls within the
            // button's own bounds.
            if (infoButton != null && infoButton.field_22764 && (infoButton.method_49606() || inside(mouseX, mouseY,
                infoButton.method_46426(), infoButton.method_46427(), infoButton.method_25368(),
                infoButton.method_25364()))) {
                renderInfoTooltip(ctx, mouseX, mouseY);
            }
            return;
        }

        renderGradeDetail(ctx, l, grades, currentTier, mouseX, mouseY);
        super.method_25394(ctx, mouseX, mouseY, delta);
        if (infoButton != null && infoButton.field_22764 && (infoButton.method_49606() || inside(mouseX, mouseY,
            infoButton.method_46426(), infoButton.method_46427(), infoButton.method_25368(),
            infoButton.method_25364()))) {
            renderInfoTooltip(ctx, mouseX, mouseY);
        }
    }

    /**
     * Draws the badge row, its connectors and a horizontal scrollbar or hint. It also records
     * treeContentWidth, a GradeHitbox per badge, and treeScrollbar when the row overflows.
     * treeScroll is clamped here, so a value left over from a wider layout is corrected on the
     * next frame.
     */
    private void renderGradeTree(class_332 ctx, Layout l, JsonArray grades, int currentTier,
                                 int mouseX, int mouseY) {
        int treeX = l.treeX;
        // The tree takes the full panel width only while no detail column shares it.
        int treeW = detailOpen ? l.treeW : l.w - 28;
        int treeY = l.treeY;
        int treeH = l.treeH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, treeX, treeY, treeW, treeH,
            8, C_BG_CARD, C_BORDER, 1);
        ModernRenderer.drawRoundedRect(ctx, treeX + 4, treeY + 8, 3, treeH - 16, 2, C_ACCENT);
        String title = en() ? "✦ GRADE JOURNEY" : "✦ PARCOURS DES GRADES";
        ctx.method_25303(field_22793, field_22793.method_27523(title, treeW - 28),
            treeX + 14, treeY + 11, C_TEXT_PRI);
        String progress = (en() ? "Current: " : "Actuel : ")
            + gradeLabel(findGrade(grades, currentTier)) + "  •  " + currentTier + "/7";
        // Assumes at most tier 7; currentTier is read as the backend sends it.
        ctx.method_51433(field_22793, field_22793.method_27523(progress, treeW - 28),
            treeX + 14, treeY + 25, C_TEXT_SEC, false);

        // Larger badges when the tree has the full width; content wider than the view scrolls sideways.
        int nodeSize = !detailOpen && treeW >= 620 ? 58 : treeW >= 440 ? 48 : 42;
        int connectorW = !detailOpen && treeW >= 620 ? 22 : 14;
        // Badge size follows the tree width: an 812-wide tree with details closed gets 58 px
        // badges and 22 px connectors, a 520-wide tree gets 48 and 14, and anything under 440 gets
        // 42 and 14. An empty grades array still counts as one badge, so the content width is
        // never zero and the thumb ratio below stays defined.
        int count = Math.max(1, grades.size());
        // Eight grades at 42/14 need 8 × 42 + 7 × 14 = 434 px.
        treeContentWidth = count * nodeSize + Math.max(0, count - 1) * connectorW;
        int viewportPadding = 10;
        // The view is the tree width minus 10 px padding per side. 434 px of content in a 300-wide
        // tree leaves a 280 px view and a scroll range of 154; content that fits gives 0 and is
        // centred instead of scrolled.
        int maximumTreeScroll = Math.max(0, treeContentWidth
            - Math.max(1, treeW - viewportPadding * 2));
        treeScroll = Math.max(0, Math.min(treeScroll, maximumTreeScroll));
        int startX = maximumTreeScroll == 0
            ? treeX + (treeW - treeContentWidth) / 2
            : treeX + viewportPadding - treeScroll;
        // Center the path vertically, clamped between the title and the hints at the bottom.
        int centerY = treeY + Math.max(83, Math.min(treeH - 74, treeH / 2));
        // With treeH = 420 the row centre is treeY + 210. A 150-high tree gives max(83, min(76,
        // 75)) = 83, so the row never rises into the title lines.
        int nodeY = centerY - nodeSize / 2;
        // pathTarget bounds the green path to tiers 0..7 whatever currentTier the backend sends.
        int pathTarget = Math.max(0, Math.min(7, currentTier));

        // This clip rectangle is the same region that the hover test and the click handler use, so
        // badges scrolled out of view neither highlight nor react.
        ctx.method_44379(treeX + 6, treeY + 44, treeX + treeW - 6, treeY + treeH - 40);
        for (int i = 0; i < count - 1; i++) {
            int connectorX = startX + i * (nodeSize + connectorW) + nodeSize;
            // Connector i leads into badge i + 1. With currentTier 2, connectors 0 and 1 are green
            // (earned), connector 2 leaving the current badge uses the accent colour, and the rest
            // are grey.
            boolean onPath = i + 1 <= pathTarget;
            int connBg = onPath ? C_SUCCESS : (i == pathTarget ? C_ACCENT : 0xFF334155);
            ctx.method_25294(connectorX, centerY - 2, connectorX + connectorW, centerY + 2, connBg);
            if (onPath) ctx.method_25294(connectorX, centerY - 1, connectorX + connectorW, centerY + 1, 0xFF34D399);
        }

        for (int i = 0; i < grades.size(); i++) {
            JsonObject grade = grades.get(i).getAsJsonObject();
            int tier = integer(grade, "tier");
            int nodeX = startX + i * (nodeSize + connectorW);
            boolean earned = tier <= currentTier;
            boolean next = tier == currentTier + 1;
            boolean selected = detailOpen && tier == selectedTier;
            // Hover needs the cursor both on the badge and inside the visible region, so a badge
            // clipped at the edge does not light up.
            boolean hover = inside(mouseX, mouseY, nodeX, nodeY, nodeSize, nodeSize)
                && inside(mouseX, mouseY, treeX + 6, treeY + 44, treeW - 12, treeH - 84);
            int fill = earned
                ? (hover ? 0xF0183B30 : 0xE5112822)
                : next
                    ? (hover ? 0xF01C3550 : 0xE514253B)
                    : (hover ? 0xF01A2436 : 0xE5101726);
            int border = earned ? C_SUCCESS : (next ? C_ACCENT : 0xFF334155);
            int selectionAccent = gradeColor(tier);
            ModernRenderer.drawRoundedRectWithBorder(ctx, nodeX, nodeY, nodeSize, nodeSize,
                6, fill, selected ? selectionAccent : border, selected ? 2 : 1);
            ModernRenderer.drawRoundedRect(ctx, nodeX + 4, nodeY + 3, nodeSize - 8,
                2, 1, selectionAccent);
            // Tier 0 shows "0" because it has no roman numeral; other tiers use the backend's
            // roman string as given.
            String numeral = tier <= 0 ? "0" : string(grade, "roman");
            ctx.method_25300(field_22793, numeral,
                nodeX + nodeSize / 2, nodeY + nodeSize / 2 - 8,
                earned || next ? C_TEXT_PRI : C_TEXT_MUTED);
            String abbreviation = string(grade, "abbreviation");
            ctx.method_25300(field_22793,
                field_22793.method_27523(abbreviation, nodeSize - 8),
                nodeX + nodeSize / 2, nodeY + nodeSize / 2 + 6,
                selected ? selectionAccent
                : (earned ? C_SUCCESS : (next ? C_ACCENT : C_TEXT_SEC)));
            // Only the current and the next tier get a marker above the badge.
            if (tier == currentTier) ctx.method_25300(field_22793,
                "✓ " + tr("ACTUEL", "CURRENT"), nodeX + nodeSize / 2, nodeY - 12, C_SUCCESS);
            else if (next) ctx.method_25300(field_22793,
                "⚡ " + tr("SUIVANT", "NEXT"), nodeX + nodeSize / 2, nodeY - 12, C_ACCENT);

            String name = string(grade, en() ? "name_en" : "name_fr");
            // The name may use the badge plus one connector gap in width before it switches to
            // scrolling.
            drawMarqueeOrCentered(ctx, name, nodeX + nodeSize / 2, nodeY + nodeSize + 6,
                nodeSize + connectorW, 0.82F, earned || next ? C_TEXT_PRI : C_TEXT_MUTED);
            // A hitbox is added even for badges outside the view; the click handler checks the
            // visible region again before accepting a hit.
            gradeHitboxes.add(new GradeHitbox(nodeX, nodeY, nodeSize, nodeSize, tier));
        }
        ctx.method_44380();
        if (maximumTreeScroll > 0) {
            String scrollHint = en() ? "Mouse wheel or drag the bar" : "Molette ou glissez la barre";
            ctx.method_25300(field_22793,
                field_22793.method_27523(scrollHint, treeW - 28), treeX + treeW / 2, treeY + treeH - 34, C_TEXT_SEC);
            int trackX = treeX + 14;
            // With details closed the track is 26 px shorter.
            int trackW = Math.max(20, treeW - 28 - (!detailOpen ? 26 : 0));
            ctx.method_25294(trackX, treeY + treeH - 22, trackX + trackW, treeY + treeH - 20,
                0x663A465A);
            // Thumb length follows the visible share: a 272-wide track with a 280 px view of 434
            // px content gives round(272 × 0.645) = 175, never below 18. Its position moves over
            // the remaining 97 px in proportion to treeScroll / 154.
            int thumbW = Math.max(18, Math.round(trackW * ((float) (treeW - viewportPadding * 2)
                / treeContentWidth)));
            int thumbX = trackX + Math.round((trackW - thumbW)
                * ((float) treeScroll / maximumTreeScroll));
            int trackY = treeY + treeH - 22;
            boolean active = scrollbarDrag == ScrollbarDrag.TREE;
            boolean hovered = inside(mouseX, mouseY, trackX, trackY - 4, trackW, 10);
            ctx.method_25294(thumbX, treeY + treeH - 23, thumbX + thumbW, treeY + treeH - 19,
                active || hovered ? C_TEXT_PRI : C_ACCENT);
            // The hit band is 10 px tall around the 2 px track, which makes the bar easier to
            // grab.
            treeScrollbar = new ScrollbarHitbox(true, trackX, trackW, trackY - 4, 10,
                thumbX, thumbW, maximumTreeScroll);
        } else {
            String hint = detailOpen
                ? (en() ? "Click the selected Grade again to close details"
                    : "Recliquez sur le Grade sélectionné pour fermer les détails")
                : (en() ? "Select a Grade to inspect its requirements and rewards"
                    : "Sélectionnez un Grade pour voir ses conditions et récompenses");
            ctx.method_25300(field_22793, field_22793.method_27523(hint, treeW - 56),
                treeX + treeW / 2, treeY + treeH - 26, C_TEXT_SEC);
        }
    }

    /**
     * Lays out the column top to bottom by moving lineY after each block, inside a clip from bodyY
     * + 29 to bodyY + bodyH - 32. Everything is shifted up by detailScroll, and the height reached
     * is stored at the end, so the scroll bound comes from this frame's own content. Blocks depend
     * on selectedTier compared with the current tier: the level bar for current and next, the
     * wallet and missions for next only, and the banked XP for current only.
     */
    private void renderGradeDetail(class_332 ctx, Layout l, JsonArray grades, int currentTier,
                                   int mouseX, int mouseY) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, l.bodyX, l.bodyY, l.bodyW, l.bodyH,
            8, C_BG_CARD, C_BORDER, 1);
        // findGrade falls back to the first grade, or an empty object, so a missing tier still
        // draws with blank fields instead of failing.
        JsonObject selected = findGrade(grades, selectedTier);
        int selectedColor = gradeColor(selectedTier);
        ModernRenderer.drawRoundedRect(ctx, l.bodyX + 4, l.bodyY + 8, 3, l.bodyH - 16,
            2, selectedColor);
        drawMarqueeOrLeft(ctx, "✦ " + gradeLabel(selected), l.bodyX + 14, l.bodyY + 11,
            l.bodyW - 48, 0.9F, selectedColor);
        ctx.method_51433(field_22793, "×", l.bodyX + l.bodyW - 18, l.bodyY + 10, C_TEXT_SEC, false);

        int contentTop = l.bodyY + 29;
        int contentBottom = l.bodyY + l.bodyH - 32;
        ctx.method_44379(l.bodyX + 5, contentTop, l.bodyX + l.bodyW - 5, contentBottom);
        int contentStart = contentTop - detailScroll;
        int lineY = contentStart + 2;
        // The requirement can be met by the Global level or any Expertise; show the best of them.
        int bestLevel = Math.max(integer(state, "level"), integer(state, "highest_progression_level"));
        // When the backend names no source, the Global level is shown as the source.
        String bestSource = string(state, en() ? "highest_progression_name_en"
            : "highest_progression_name_fr");
        if (bestSource.isBlank()) bestSource = en() ? "Global level" : "Niveau global";
        String levelLine = (en() ? "Req. Level (Global or Expertise): "
            : "Niv. Requis (Global ou Expertise) : ") + integer(selected, "min_level")
            + (en() ? " • Best Level: " : " • Meilleur Niv. : ")
            + bestLevel + " (" + bestSource + ")";
        drawMarqueeOrLeft(ctx, levelLine, l.bodyX + 14, lineY, l.bodyW - 28, 0.8F, C_GOLD);
        lineY += 13;
        // The bar is the best level over the required level, with the requirement floored at 1: 18
        // of 25 fills 0.72, and 30 of 25 is clamped to a full bar.
        if (selectedTier == currentTier || selectedTier == currentTier + 1) {
            int required = Math.max(1, integer(selected, "min_level"));
            float levelRatio = Math.min(1.0F, Math.max(0.0F, (float) bestLevel / required));
            LeagueUI.progressBar(ctx, l.bodyX + 14, lineY, l.bodyW - 28, 5,
                levelRatio, selectedColor, 1.0F);
            lineY += 11;
        }

        // Every Grade shows its price; the wallet line is shown only for the next Grade.
        if (selectedTier > 0) {
            // The quote is read from the selected grade, while refreshActions and promote read the
            // top-level promotion_quote of the snapshot.
            JsonObject quote = object(selected, "promotion_quote");
            String price = (en() ? "Price: " : "Prix : ") + formatLwc(decimal(quote, "price_lwc"))
                + " LWC (" + formatPokdollar(decimal(quote, "total_price_pokedollar")) + ")";
            drawMarqueeOrLeft(ctx, price, l.bodyX + 14, lineY, l.bodyW - 28, 0.8F, C_TEXT_PRI);
            lineY += 12;
            String fee = (en() ? "Base " : "Base ")
                + formatPokdollar(decimal(quote, "base_price_pokedollar")) + " + "
                + formatPokdollar(decimal(quote, "fee_pokedollar"))
                + (en() ? " fee (" : " de frais (")
                + formatPercent(decimal(quote, "effective_fee_pct")) + "%)";
            drawMarqueeOrLeft(ctx, fee, l.bodyX + 14, lineY, l.bodyW - 28, 0.78F, C_TEXT_SEC);
            lineY += 12;
            if (selectedTier == currentTier + 1) {
                // The total is spendable_lwc; the bracket lists the LWRC and LWC balances as sent.
                // The line turns red when the total is below the price, using the same 1e-9
                // margin.
                double balance = decimal(state, "spendable_lwc");
                String wallet = (en() ? "Spendable: " : "Disponible : ")
                    + formatLwc(balance) + " LWC ("
                    + formatLwc(decimal(state, "lwrc_balance")) + " LWRC + "
                    + formatLwc(decimal(state, "lwc_balance")) + " LWC)";
                drawMarqueeOrLeft(ctx, wallet, l.bodyX + 14, lineY, l.bodyW - 28, 0.78F,
                    balance + 1.0E-9 >= decimal(quote, "price_lwc") ? C_SUCCESS : C_ERROR);
                lineY += 12;
            }
            lineY += 3;
        }

        ctx.method_51433(field_22793, en() ? "§lUNLOCKS" : "§lDÉBLOCAGES",
            l.bodyX + 14, lineY, 0xFFD166FF, false);
        lineY += 14;
        // The multiplier is appended as a Java double, so 1.5 reads "×1.5" and 2 reads "×2.0".
        lineY = drawUnlock(ctx, l, lineY, (en() ? "Global XP: ×" : "XP globale : ×")
            + decimal(selected, "xp_multiplier"));
        if (decimal(selected, "portal_team_bonus_pct") > 0.0) lineY = drawUnlock(ctx, l, lineY,
            (en() ? "Portal Team XP: +" : "XP Portal Team : +")
                + decimal(selected, "portal_team_bonus_pct") + "%");
        if (decimal(selected, "fee_reduction_pct") > 0.0) lineY = drawUnlock(ctx, l, lineY,
            (en() ? "LWC fee reduction: " : "Réduction des frais LWC : ")
                + decimal(selected, "fee_reduction_pct") + "%");
        // Only positive structure counts are listed, and the line is omitted when none is.
        List<String> structureParts = new ArrayList<>();
        if (integer(selected, "structure_slots") > 0) structureParts.add((en() ? "Structures " : "Structures ") + integer(selected, "structure_slots"));
        if (integer(selected, "npc_per_structure") > 0) structureParts.add("NPC " + integer(selected, "npc_per_structure"));
        if (integer(selected, "world_objects_per_structure") > 0) structureParts.add("WO " + integer(selected, "world_objects_per_structure"));
        if (!structureParts.isEmpty()) lineY = drawUnlock(ctx, l, lineY, String.join(" • ", structureParts));
        if (integer(selected, "warp_rows") > 0) {
            lineY = drawUnlock(ctx, l, lineY, "Warp Library: " + integer(selected, "warp_rows")
                + " × 9 = " + integer(selected, "warp_slots"));
        }
        // A section missing from the map or at zero is left out, and the Showcase line is drawn
        // only when at least one remains.
        Map<String, Integer> showcase = showcaseCapacities(selected);
        List<String> showcaseParts = new ArrayList<>();
        addCapacity(showcaseParts, en() ? "sprites" : "sprites", showcase.get("trainer_sprite"));
        addCapacity(showcaseParts, en() ? "music" : "musiques", showcase.get("battle_music"));
        addCapacity(showcaseParts, en() ? "cosmetics" : "cosmétiques", showcase.get("cosmetic"));
        addCapacity(showcaseParts, "Pokémon", showcase.get("pokemon"));
        addCapacity(showcaseParts, en() ? "cards" : "cartes", showcase.get("card"));
        addCapacity(showcaseParts, "warps", showcase.get("warp"));
        addCapacity(showcaseParts, en() ? "library" : "bibliothèque", showcase.get("library"));
        if (!showcaseParts.isEmpty()) lineY = drawUnlockWrapped(ctx, l, lineY,
            (en() ? "Showcase: " : "Vitrine : ") + String.join(" • ", showcaseParts));
        // Showcase and warp library lines are already drawn above from the structured fields.
        for (JsonElement unlock : array(selected, en() ? "unlocks_en" : "unlocks_fr")) {
            // Lines are compared in lower case against fixed prefixes, so "Vitrine …" and "WARP
            // LIBRARY …" are both skipped.
            String value = unlock.getAsString();
            String normalized = value.toLowerCase(Locale.ROOT);
            if (normalized.startsWith("showcase") || normalized.startsWith("vitrine")
                || normalized.startsWith("warp library")) continue;
            lineY = drawUnlockWrapped(ctx, l, lineY, value);
        }
        lineY += 4;
        // Kits are drawn before rewards; tier 0 gets no promotion-reward block at all.
        lineY = drawGradeKits(ctx, l, selected, lineY);
        if (selectedTier > 0) lineY = drawPromotionRewards(ctx, l, selected, lineY, selectedColor);
        JsonArray requirements = array(selected, "promotion_requirements");
        // Missions are shown only for the next tier, and only when the grade lists any.
        if (selectedTier == currentTier + 1 && !requirements.isEmpty()) {
            lineY += 4;
            ctx.method_51433(field_22793, en() ? "§lPROMOTION MISSIONS" : "§lMISSIONS DE PROMOTION",
                l.bodyX + 14, lineY, 0xFFD166FF, false);
            lineY += 16;
            for (JsonElement element : requirements) {
                JsonObject requirement = element.getAsJsonObject();
                String key = string(requirement, "key");
                JsonObject live = selectedTier == currentTier + 1
                    ? findMission(array(state, "missions"), key) : new JsonObject();
                int target = integer(requirement, "target");
                // A live mission entry with a progress field wins. Otherwise the metric is capped
                // at the target, so a metric of 14 against a target of 10 shows 10/10 and counts
                // as done.
                int progress = live.has("progress") ? integer(live, "progress")
                    : Math.min(target, integer(object(state, "promotion_metrics"), key));
                boolean done = progress >= target;
                String progressText = progress + "/" + target;
                int progressW = field_22793.method_1727(progressText);
                String label = string(requirement, en() ? "label_en" : "label_fr");
                drawMarqueeOrLeft(ctx, (done ? "✓ " : "• ") + label,
                    l.bodyX + 18, lineY, Math.max(45, l.bodyW - progressW - 42),
                    0.8F, done ? C_SUCCESS : C_TEXT_PRI);
                ctx.method_51433(field_22793, progressText, l.bodyX + l.bodyW - progressW - 16,
                    lineY, done ? C_SUCCESS : C_TEXT_PRI, false);
                lineY += 11;
                // A target of 0 or less draws a full bar.
                LeagueUI.progressBar(ctx, l.bodyX + 18, lineY, l.bodyW - 36, 3,
                    target <= 0 ? 1F : (float) progress / target,
                    done ? C_SUCCESS : C_ACCENT_GLOW, 1F);
                lineY += 9;
            }
        }
        // Banked XP appears only on the current grade; a capped level shows it in gold.
        if (selectedTier == currentTier) {
            String banks = (en()
                ? "Banked XP: Global " : "XP en banque : Global ") + integer(state, "banked_xp")
                + " • " + (en() ? "Expertises " : "Expertises ") + integer(state, "expertise_banked_xp");
            drawMarqueeOrLeft(ctx, banks, l.bodyX + 14, lineY, l.bodyW - 28, 0.8F,
                bool(state, "level_capped") ? C_GOLD : C_TEXT_PRI);
            lineY += 14;

            // Per-Expertise banked XP, listed only where it is positive.
            List<String> expertiseBanks = new ArrayList<>();
            // Only expertises with positive banked XP are listed, so the line disappears when none
            // has any.
            for (JsonElement element : array(state, "expertise_progress")) {
                JsonObject expertise = element.getAsJsonObject();
                int banked = integer(expertise, "banked_xp");
                if (banked <= 0) continue;
                expertiseBanks.add(string(expertise, en() ? "name_en" : "name_fr") + " " + banked);
            }
            if (!expertiseBanks.isEmpty()) {
                lineY = drawUnlockWrapped(ctx, l, lineY,
                    (en() ? "Expertise banks: " : "Banques par Expertise : ")
                        + String.join(" • ", expertiseBanks));
            }
        }
        // If lineY ends 600 px below contentStart the height is 604. With bodyH = 420 the view is
        // 359 px, so detailScroll may reach 245.
        detailContentHeight = Math.max(0, lineY - contentStart + 4);
        int viewportHeight = Math.max(1, contentBottom - contentTop);
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, detailContentHeight - viewportHeight)));
        ctx.method_44380();
        int maximumScroll = Math.max(0, detailContentHeight - viewportHeight);
        if (maximumScroll > 0) {
            // The scrollbar is drawn only when the detail overflows the viewport.
            int trackX = l.bodyX + l.bodyW - 7;
            int trackH = Math.max(20, viewportHeight - 4);
            int trackY = contentTop + 2;
            ctx.method_25294(trackX, contentTop + 2, trackX + 2, contentTop + 2 + trackH,
                0x663A465A);
            // The thumb shrinks with the visible share but never below 14 px, and it travels over
            // trackH - thumbH in proportion to detailScroll / maximumScroll.
            int thumbH = Math.max(14, Math.round(trackH * ((float) viewportHeight / detailContentHeight)));
            int thumbY = contentTop + 2 + Math.round((trackH - thumbH)
                * ((float) detailScroll / maximumScroll));
            boolean active = scrollbarDrag == ScrollbarDrag.DETAIL;
            boolean hovered = inside(mouseX, mouseY, trackX - 4, trackY, 10, trackH);
            ctx.method_25294(trackX - 1, thumbY, trackX + 3, thumbY + thumbH,
                active || hovered ? C_TEXT_PRI : selectedColor);
            // The vertical hitbox uses the track's y span as its primary axis and a 10 px band
            // around the 2 px track as the cross axis.
            detailScrollbar = new ScrollbarHitbox(false, trackY, trackH, trackX - 4, 10,
                thumbY, thumbH, maximumScroll);
        }
        // While details are open the status is placed at the foot of the tree area, above its hint
        // and scrollbar, and sized to the tree width.
        if (!status.isBlank()) ctx.method_25300(field_22793,
            field_22793.method_27523(status, Math.max(80, (detailOpen ? l.treeW : l.w - 28) - 24)),
            l.treeX + (detailOpen ? l.treeW : l.w - 28) / 2, l.treeY + l.treeH - 39, C_TEXT_SEC);
    }

    /**
     * Each unlock line takes 11 px; text too wide for the column scrolls instead of being cut.
     */
    private int drawUnlock(class_332 ctx, Layout l, int y, String value) {
        drawMarqueeOrLeft(ctx, "◆ " + value, l.bodyX + 18, y, l.bodyW - 36, 0.8F, C_TEXT_PRI);
        return y + 11;
    }

    /**
     * Draws a single line like drawUnlock, with the same 11 px step and scrolling for long text.
     */
    private int drawUnlockWrapped(class_332 ctx, Layout l, int y, String value) {
        drawMarqueeOrLeft(ctx, "◆ " + value, l.bodyX + 18, y, l.bodyW - 36, 0.8F, C_TEXT_PRI);
        return y + 11;
    }

    /**
     * Null and non-positive amounts are dropped, so sections the grade does not grant never
     * appear.
     */
    private static void addCapacity(List<String> parts, String label, Integer amount) {
        if (amount != null && amount > 0) {
            parts.add(label + " " + amount);
        }
    }

    /**
     * Draws the daily and monthly kit blocks, each with the chat command and a reward grid. An
     * empty daily list adds nothing after its command, while an empty monthly list gets a line of
     * text and 16 px. Returns the y below the last element drawn.
     */
    private int drawGradeKits(class_332 ctx, Layout l, JsonObject grade, int y) {
        // Without the flag, any positive tier is treated as having kits.
        boolean enabled = grade.has("grade_kit_enabled")
            ? bool(grade, "grade_kit_enabled")
            : integer(grade, "tier") > 0;
        if (!enabled) return y;
        ctx.method_51433(field_22793, en() ? "§lGRADE KITS" : "§lKITS DE GRADE",
            l.bodyX + 14, y, C_GOLD, false);
        y += 17;
        ctx.method_51433(field_22793, en() ? "DAILY" : "JOURNALIER",
            l.bodyX + 18, y, C_TEXT_SEC, false);
        y += 12;
        // The command is built from the tier, not read from the grade JSON.
        y = drawKitCommand(ctx, l, y, gradeKitCommand(integer(grade, "tier"), "daily"));
        y = drawRewardGrid(ctx, l, rewardViews(array(grade, "daily_kit_rewards")), y, false);
        ctx.method_51433(field_22793, en() ? "MONTHLY" : "MENSUEL",
            l.bodyX + 18, y, C_TEXT_SEC, false);
        y += 12;
        y = drawKitCommand(ctx, l, y, gradeKitCommand(integer(grade, "tier"), "monthly"));
        List<RewardView> monthly = rewardViews(array(grade, "monthly_kit_rewards"));
        if (monthly.isEmpty()) {
            ctx.method_51433(field_22793, en() ? "No monthly reward at this Grade."
                    : "Aucune récompense mensuelle à ce Grade.",
                l.bodyX + 18, y, C_TEXT_SEC, false);
            return y + 16;
        }
        return drawRewardGrid(ctx, l, monthly, y, false);
    }

    /**
     * The command box is 18 px high and the next element starts 24 px lower; the text is cut to
     * the box width.
     */
    private int drawKitCommand(class_332 ctx, Layout l, int y, String command) {
        int x = l.bodyX + 18;
        int w = Math.max(72, l.bodyW - 36);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 18, 4, 0xD20C1624, C_BORDER, 1);
        ctx.method_51433(field_22793, field_22793.method_27523(command, w - 14), x + 7, y + 5,
            C_ACCENT, false);
        return y + 24;
    }

    /**
     * Tier 3 gives "/kit rangerdaily". Tier 1 gives "/kit trainerdaily" in English and "/kit
     * dresseurdaily" in French. Tier 0, or any tier outside 1..7, gives "/kit starterdaily" or
     * "/kit startermonthly".
     */
    private String gradeKitCommand(int tier, String period) {
        String alias = switch (tier) {
            case 1 -> en() ? "trainer" : "dresseur";
            case 2 -> en() ? "explorer" : "explorateur";
            case 3 -> "ranger";
            case 4 -> en() ? "architect" : "architecte";
            case 5 -> "expert";
            case 6 -> en() ? "virtuoso" : "virtuose";
            case 7 -> en() ? "mythic" : "mythique";
            default -> "starter";
        };
        return "/kit " + alias + period;
    }

    /**
     * Cards are added in a fixed order: rank cases, then one per key entry, then the signature
     * item. Only the signature card carries its JSON, so it alone becomes clickable for a preview.
     * An empty promotion_rewards object draws nothing, not even the heading.
     */
    private int drawPromotionRewards(class_332 ctx, Layout l, JsonObject grade, int y, int accent) {
        JsonObject rewards = object(grade, "promotion_rewards");
        if (rewards.size() == 0) return y;
        ctx.method_51433(field_22793, en() ? "§lPROMOTION REWARDS" : "§lRÉCOMPENSES DE PROMOTION",
            l.bodyX + 14, y, accent, false);
        y += 17;
        List<RewardView> views = new ArrayList<>();
        int cases = integer(rewards, "rank_cases");
        JsonObject rankCaseVisual = object(rewards, "rank_case_visual");
        // Cases use the look from rank_case_visual but always show the localized "Rank Cases" name
        // when that object has no name of its own.
        if (cases > 0) views.add(rewardView(rankCaseVisual,
            en() ? "Rank Cases" : "Caisses de Grade", cases, null));
        for (JsonElement element : array(rewards, "keys")) {
            JsonObject key = element.getAsJsonObject();
            String category = string(key, "category");
            views.add(rewardView(key, keyName(category), integer(key, "quantity"), null));
        }
        JsonObject signature = object(rewards, "signature_item");
        // The signature card takes its colour from the JSON as is, without the gold fallback that
        // rewardView applies to a zero colour.
        if (signature.size() > 0) {
            views.add(new RewardView(string(signature, en() ? "name_en" : "name_fr"),
                en() ? "SOULBOUND" : "LIÉ", string(signature, "placeholder_item"), "",
                integer(signature, "color"), signature));
        }
        return drawRewardGrid(ctx, l, views, y, true);
    }

    /**
     * Entries that are not objects are skipped, and each quantity is floored at 1.
     */
    private List<RewardView> rewardViews(JsonArray values) {
        List<RewardView> result = new ArrayList<>();
        for (JsonElement element : values) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            result.add(rewardView(value, en() ? "Reward" : "Récompense",
                Math.max(1, integer(value, "quantity")), null));
        }
        return result;
    }

    /**
     * A missing localized name falls back to the given name, and a zero or missing colour becomes
     * gold. The amount reads "×1" for a quantity of 0 and gets " • " plus the duration when one is
     * sent.
     */
    private RewardView rewardView(JsonObject value, String fallbackName, int quantity,
                                  JsonObject signature) {
        String name = string(value, en() ? "name_en" : "name_fr");
        if (name.isBlank()) name = fallbackName;
        String duration = string(value, "duration");
        String amount = "×" + Math.max(1, quantity)
            + (duration.isBlank() ? "" : " • " + duration);
        return new RewardView(name, amount, string(value, "item_id"),
            string(value, "texture"), integer(value, "color") == 0 ? C_GOLD : integer(value, "color"),
            signature);
    }

    /**
     * With bodyW = 280 the usable width is 252, giving (252 + 6) / 94 = 2 columns of (252 - 6) / 2
     * = 123 px. Five cards take three rows, so the method returns y + 3 × 55 + 5 = y + 170, or y
     * unchanged for an empty list.
     */
    private int drawRewardGrid(class_332 ctx, Layout l, List<RewardView> views, int y,
                               boolean previews) {
        if (views.isEmpty()) return y;
        int gap = 6;
        int available = Math.max(68, l.bodyW - 28);
        int columns = Math.max(1, Math.min(4, (available + gap) / 94));
        int cardW = Math.max(64, (available - gap * (columns - 1)) / columns);
        int cardH = 49;
        for (int i = 0; i < views.size(); i++) {
            RewardView reward = views.get(i);
            int col = i % columns;
            int row = i / columns;
            int x = l.bodyX + 14 + col * (cardW + gap);
            int cy = y + row * (cardH + gap);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, cy, cardW, cardH, 5,
                0xC9141D2C, reward.color, 1);
            drawRewardIcon(ctx, reward, x + 7, cy + 7);
            ctx.method_51433(field_22793, field_22793.method_27523(reward.name, cardW - 31),
                x + 29, cy + 8, reward.color, false);
            ctx.method_51433(field_22793, field_22793.method_27523(reward.amount, cardW - 31),
                x + 29, cy + 22, C_TEXT_PRI, false);
            // Preview hitboxes are recorded only for the promotion-reward grid, and only for cards
            // that carry signature JSON.
            if (previews && reward.signature != null) {
                ctx.method_51433(field_22793, en() ? "Click to preview" : "Clic : aperçu",
                    x + 7, cy + 36, C_ACCENT, false);
                rewardHitboxes.add(new RewardHitbox(x, cy, cardW, cardH, reward.signature));
            }
        }
        int rows = (views.size() + columns - 1) / columns;
        return y + rows * (cardH + gap) + 5;
    }

    /**
     * A non-blank texture string is drawn as a 16×16 image when method_12829 yields a non-null
     * value; otherwise the item icon for itemId is drawn.
     */
    private void drawRewardIcon(class_332 ctx, RewardView reward, int x, int y) {
        // Without a texture the reward's item is drawn instead.
        class_2960 texture = reward.texture == null || reward.texture.isBlank()
            ? null : class_2960.method_12829(reward.texture);
        if (texture != null) {
            ctx.method_25290(texture, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
            return;
        }
        drawItem(ctx, reward.itemId, x, y);
    }

    /**
     * A null id is treated as "". When the parse yields null or method_10250 rejects the id, the
     * "barrier" id is used, and nothing is drawn if the resulting stack reports empty.
     */
    private void drawItem(class_332 ctx, String itemId, int x, int y) {
        class_2960 id = class_2960.method_12829(itemId == null ? "" : itemId);
        if (id == null || !class_7923.field_41178.method_10250(id)) id = class_2960.method_60656("barrier");
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id));
        if (!stack.method_7960()) ctx.method_51427(stack, x, y);
    }

    /**
     * Three category spellings share the Astral name; any unknown category falls back to a generic
     * crate key.
     */
    private String keyName(String category) {
        return switch (category) {
            case "astral", "cosmetics", "astra" -> en() ? "Astral key" : "Clé Astral";
            case "pets" -> en() ? "Pet key" : "Clé Pet";
            case "trainers_sprites" -> en() ? "Trainer key" : "Clé Dresseur";
            case "battles_music" -> en() ? "Music key" : "Clé Musique";
            default -> en() ? "Crate key" : "Clé de caisse";
        };
    }

    /**
     * Tiers outside 1..7, including 0, share the default colour.
     */
    private static int gradeColor(int tier) {
        return switch (tier) {
            case 1 -> 0xFF62D7FF;
            case 2 -> 0xFF55E39A;
            case 3 -> 0xFFFFC84A;
            case 4 -> 0xFFFF8A45;
            case 5 -> 0xFFE36BFF;
            case 6 -> 0xFF9D7CFF;
            case 7 -> 0xFFFF62C9;
            default -> 0xFFA7B4C8;
        };
    }

    /**
     * Section names come from ShowcaseData.SECTIONS, and the fallback map comes from ShowcaseData
     * for the grade's tier. An object under "showcase" is read only when "showcase_capacities" is
     * missing or empty.
     */
    private static Map<String, Integer> showcaseCapacities(JsonObject grade) {
        int tier = integer(grade, "tier");
        // Start from the tier's fallback capacities; values sent with the grade override them.
        Map<String, Integer> values = new LinkedHashMap<>(ShowcaseData.fallbackCapacities(tier));
        JsonObject explicit = object(grade, "showcase_capacities");
        if (explicit.size() == 0) explicit = object(grade, "showcase");
        for (String section : ShowcaseData.SECTIONS) {
            // For "card" the keys tried are card, cards and shiny_cards; for "library" they are
            // library, libraries and warp_library. Integer.MIN_VALUE marks "not sent", so the
            // fallback stays, and negative values sent are stored as 0.
            int parsed = integerOr(explicit, Integer.MIN_VALUE, section, section + "s",
                "card".equals(section) ? "shiny_cards" : section,
                "library".equals(section) ? "warp_library" : section);
            if (parsed != Integer.MIN_VALUE) values.put(section, Math.max(0, parsed));
        }
        return values;
    }

    /**
     * A key whose value is JSON null or cannot be read as an int is skipped, and the next key is
     * tried; the fallback is returned only when no key yields a number.
     */
    private static int integerOr(JsonObject value, int fallback, String... keys) {
        if (value == null) return fallback;
        for (String key : keys) {
            try {
                if (value.has(key) && !value.get(key).isJsonNull()) {
                    return value.get(key).getAsInt();
                }
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    /**
     * Left clicks are tested in a fixed order: scrollbars first, then the detail close cross, then
     * reward cards, then grade badges. Everything else goes to super, which is also where clicks
     * land while state is null. Reward cards count only inside the visible content band, so cards
     * scrolled under the header or footer cannot be hit.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && state != null) {
            if (beginScrollbarDrag(treeScrollbar, ScrollbarDrag.TREE, mouseX, mouseY)
                || beginScrollbarDrag(detailScrollbar, ScrollbarDrag.DETAIL, mouseX, mouseY)) {
                return true;
            }
            Layout l = layout();
            if (detailOpen) {
                // Close × in the detail header.
                if (inside(mouseX, mouseY, l.bodyX + l.bodyW - 25, l.bodyY + 5, 22, 22)) {
                    detailOpen = false;
                    detailScroll = 0;
                    status = "";
                    refreshActions();
                    return true;
                }
                for (RewardHitbox hitbox : rewardHitboxes) {
                    int detailBottom = l.bodyY + l.bodyH - 32;
                    if (inside(mouseX, mouseY, l.bodyX, l.bodyY + 29, l.bodyW,
                        Math.max(1, detailBottom - l.bodyY - 29))
                            && inside(mouseX, mouseY, hitbox.x, hitbox.y, hitbox.w, hitbox.h)) {
                        field_22787.method_1507(new RankRewardPreviewScreen(this, hitbox.signature));
                        return true;
                    }
                }
            }
            int visibleTreeW = detailOpen ? l.treeW : l.w - 28;
            // Clicking the already selected badge while details are open closes them; any other
            // badge opens or switches the detail view. Either way the detail scroll and the status
            // reset.
            for (GradeHitbox hitbox : gradeHitboxes) {
                if (inside(mouseX, mouseY, l.treeX + 6, l.treeY + 44, visibleTreeW - 12, l.treeH - 84)
                    && inside(mouseX, mouseY, hitbox.x, hitbox.y, hitbox.w, hitbox.h)) {
                    if (detailOpen && selectedTier == hitbox.tier) {
                        detailOpen = false;
                    } else {
                        selectedTier = hitbox.tier;
                        detailOpen = true;
                    }
                    detailScroll = 0;
                    status = "";
                    refreshActions();
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * While a drag is active, each move recomputes the scroll from the pointer position rather
     * than adding up the mouse deltas.
     */
    @Override public boolean method_25403(double mouseX, double mouseY, int button,
                                          double deltaX, double deltaY) {
        if (button == 0 && scrollbarDrag != ScrollbarDrag.NONE) {
            ScrollbarHitbox scrollbar = scrollbarDrag == ScrollbarDrag.TREE
                ? treeScrollbar : detailScrollbar;
            if (scrollbar != null) {
                updateScrollbarFromPointer(scrollbar, mouseX, mouseY);
                return true;
            }
            // The bar being dragged vanished in the last render, for example after the content
            // shrank, so the drag ends and the event goes to super.
            scrollbarDrag = ScrollbarDrag.NONE;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Release ends any active drag and resets the grab offset; other releases go to super.
     */
    @Override public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && scrollbarDrag != ScrollbarDrag.NONE) {
            scrollbarDrag = ScrollbarDrag.NONE;
            scrollbarDragOffset = 0.0D;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Returns false when the bar was not drawn or the press misses its hit band, so the click can
     * reach other targets.
     */
    private boolean beginScrollbarDrag(ScrollbarHitbox scrollbar, ScrollbarDrag target,
                                       double mouseX, double mouseY) {
        if (scrollbar == null || !scrollbar.contains(mouseX, mouseY)) return false;
        double pointer = scrollbar.horizontal ? mouseX : mouseY;
        if (pointer >= scrollbar.thumbStart
            && pointer <= scrollbar.thumbStart + scrollbar.thumbLength) {
            // A press on the thumb keeps its offset, so the thumb stays under the same point of
            // the cursor.
            scrollbarDragOffset = pointer - scrollbar.thumbStart;
        } else {
            // Jump the thumb center under the cursor when the user clicks the track.
            scrollbarDragOffset = scrollbar.thumbLength / 2.0D;
        }
        scrollbarDrag = target;
        updateScrollbarFromPointer(scrollbar, mouseX, mouseY);
        return true;
    }

    /**
     * travel is the track length minus the thumb length, at least 1. With travel 97, the pointer
     * 60 px into the track and a grab offset of 10, the ratio is 50 / 97 ≈ 0.515 and the tree
     * scroll becomes round(154 × 0.515) = 79.
     */
    private void updateScrollbarFromPointer(ScrollbarHitbox scrollbar,
                                            double mouseX, double mouseY) {
        int travel = Math.max(1, scrollbar.trackLength - scrollbar.thumbLength);
        double pointer = scrollbar.horizontal ? mouseX : mouseY;
        double local = pointer - scrollbar.trackStart - scrollbarDragOffset;
        float ratio = (float) Math.max(0.0D, Math.min(1.0D, local / travel));
        int value = Math.round(scrollbar.maximum * ratio);
        if (scrollbar.horizontal) treeScroll = value;
        else detailScroll = value;
    }

    /**
     * The wheel moves by a fixed step per event, taken from the sign of the amount, whatever its
     * size. The detail column has priority when the cursor is over it. Otherwise the cursor must
     * be over the visible tree, and anything else goes to super.
     */
    @Override public boolean method_25401(double mouseX, double mouseY,
            double horizontalAmount, double verticalAmount) {
        Layout l = layout();
        if (detailOpen && inside(mouseX, mouseY, l.bodyX, l.bodyY, l.bodyW, l.bodyH)) {
            // bodyH - 61 equals the clip height used in renderGradeDetail: (bodyH - 32) - 29.
            int viewport = Math.max(1, l.bodyH - 61);
            int maximum = Math.max(0, detailContentHeight - viewport);
            detailScroll = Math.max(0, Math.min(maximum,
                detailScroll - (int) Math.signum(verticalAmount) * 22));
            return true;
        }
        int visibleTreeW = detailOpen ? l.treeW : l.w - 28;
        if (inside(mouseX, mouseY, l.treeX, l.treeY, visibleTreeW, l.treeH)) {
            // This bound repeats the one in renderGradeTree: content width minus the tree width
            // less 20 px of padding.
            int maximum = Math.max(0, treeContentWidth - Math.max(1, visibleTreeW - 20));
            // Use whichever axis moved more, so a vertical wheel also scrolls the tree sideways.
            double direction = Math.abs(horizontalAmount) > Math.abs(verticalAmount)
                ? horizontalAmount : verticalAmount;
            treeScroll = Math.max(0, Math.min(maximum, treeScroll - (int) Math.signum(direction) * 28));
            // When the tree fits, the event is reported unhandled, even though treeScroll was
            // clamped to 0.
            return maximum > 0;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Tier 0 gets no numeral prefix, giving "name [abbr]"; higher tiers give "roman • name
     * [abbr]", with all parts taken from the grade JSON.
     */
    private String gradeLabel(JsonObject grade) {
        int tier = integer(grade, "tier");
        String prefix = tier <= 0 ? "" : string(grade, "roman") + " • ";
        return prefix + string(grade, en() ? "name_en" : "name_fr")
            + " [" + string(grade, "abbreviation") + "]";
    }

    /**
     * Widths are compared in unscaled text units: maxW 200 at scale 0.8 allows 250. Fitting text
     * is drawn centred at centerX. Longer text is clipped to a box centred on centerX and scrolls
     * from the left edge of that box.
     */
    private void drawMarqueeOrCentered(class_332 ctx, String text, int centerX, int y,
                                       int maxW, float scale, int color) {
        if (text == null || text.isEmpty()) return;
        int textW = field_22793.method_1727(text);
        int scaledMaxW = (int) Math.floor(maxW / scale);
        if (textW <= scaledMaxW) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(centerX, y, 0.0F);
            ctx.method_51448().method_22905(scale, scale, 1.0F);
            ctx.method_25300(field_22793, text, 0, 0, color);
            ctx.method_51448().method_22909();
            return;
        }
        int boxX = centerX - maxW / 2;
        ctx.method_44379(boxX, y - 2, boxX + maxW, y + Math.round(12 * scale));
        long now = System.currentTimeMillis();
        int overflow = textW - scaledMaxW;
        // Each cycle holds for 1200 ms, slides across the overflow, holds 1200 ms at the end, then
        // jumps back. An overflow of 50 gives a 5000 ms cycle; at t = 3000 the offset is (1800 /
        // 2600) × 50 ≈ 34.
        int cycleMs = 3000 + overflow * 40;
        int t = (int) (now % cycleMs);
        int scrollOffset = 0;
        if (t > 1200 && t < cycleMs - 1200) {
            scrollOffset = (int) ((float) (t - 1200) / (cycleMs - 2400) * overflow);
        } else if (t >= cycleMs - 1200) {
            scrollOffset = overflow;
        }
        ctx.method_51448().method_22903();
        // The offset is in unscaled text units, so it is multiplied by scale before translating.
        ctx.method_51448().method_46416(boxX - scrollOffset * scale, y, 0.0F);
        ctx.method_51448().method_22905(scale, scale, 1.0F);
        ctx.method_25303(field_22793, text, 0, 0, color);
        ctx.method_51448().method_22909();
        ctx.method_44380();
    }

    /**
     * Same timing and clipping as drawMarqueeOrCentered, but fitting text starts at x rather than
     * being centred.
     */
    private void drawMarqueeOrLeft(class_332 ctx, String text, int x, int y,
                                   int maxW, float scale, int color) {
        if (text == null || text.isEmpty()) return;
        int textW = field_22793.method_1727(text);
        int scaledMaxW = (int) Math.floor(maxW / scale);
        if (textW <= scaledMaxW) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x, y, 0.0F);
            ctx.method_51448().method_22905(scale, scale, 1.0F);
            ctx.method_25303(field_22793, text, 0, 0, color);
            ctx.method_51448().method_22909();
            return;
        }
        ctx.method_44379(x, y - 2, x + maxW, y + Math.round(12 * scale));
        long now = System.currentTimeMillis();
        int overflow = textW - scaledMaxW;
        int cycleMs = 3000 + overflow * 40;
        int t = (int) (now % cycleMs);
        int scrollOffset = 0;
        if (t > 1200 && t < cycleMs - 1200) {
            scrollOffset = (int) ((float) (t - 1200) / (cycleMs - 2400) * overflow);
        } else if (t >= cycleMs - 1200) {
            scrollOffset = overflow;
        }
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x - scrollOffset * scale, y, 0.0F);
        ctx.method_51448().method_22905(scale, scale, 1.0F);
        ctx.method_25303(field_22793, text, 0, 0, color);
        ctx.method_51448().method_22909();
        ctx.method_44380();
    }

    // Whole amounts with grouping separators.
    private String formatPokdollar(double value) {
        // 12345.6 formats as "12,346$", rounded half-up with comma grouping under Locale.ROOT.
        return String.format(Locale.ROOT, "%,.0f$", value);
    }

    // Up to six decimals, trailing zeros removed.
    private static String formatLwc(double value) {
        // 1.5 becomes "1.500000" and then "1.5"; 2 becomes "2." and then "2"; 100 keeps its zeros
        // because the trailing-zero strip stops at the decimal point.
        String formatted = String.format(Locale.ROOT, "%.6f", value);
        return formatted.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String formatPercent(double value) {
        // Values within 0.0001 of a whole number print with no decimals, so 3.00001 shows "3" and
        // 2.5 shows "2.5".
        if (Math.abs(value - Math.rint(value)) < 0.0001D) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "")
            .replaceAll("\\.$", "");
    }

    /**
     * An unmatched tier returns the first grade rather than null, or an empty object when there
     * are no grades, so callers always get an object to read.
     */
    private static JsonObject findGrade(JsonArray grades, int tier) {
        for (JsonElement element : grades) {
            if (integer(element.getAsJsonObject(), "tier") == tier) return element.getAsJsonObject();
        }
        return grades.isEmpty() ? new JsonObject() : grades.get(0).getAsJsonObject();
    }

    /**
     * A missing mission yields an empty object, so the caller's progress check falls back to
     * promotion_metrics.
     */
    private static JsonObject findMission(JsonArray missions, String key) {
        for (JsonElement element : missions) {
            JsonObject mission = element.getAsJsonObject();
            if (key.equals(string(mission, "key"))) return mission;
        }
        return new JsonObject();
    }

    /**
     * Edges are inclusive, so a w-wide box accepts w + 1 pixel columns.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * tree* and body* describe the two columns as laid out with details open; body is the detail
     * column.
     */
    private record Layout(int x, int y, int w, int h, int treeX, int treeY, int treeW, int treeH,
                          int bodyX, int bodyY, int bodyW, int bodyH) {}

    /**
     * The signature field is non-null only for cards that can open a preview.
     */
    private record RewardView(String name, String amount, String itemId, String texture,
                              int color, JsonObject signature) {}

    private record RewardHitbox(int x, int y, int w, int h, JsonObject signature) {}

    private record GradeHitbox(int x, int y, int w, int h, int tier) {}

    private enum ScrollbarDrag { NONE, TREE, DETAIL }

    /**
     * Describes one bar along its primary axis (track and thumb) and its cross axis (hit band),
     * plus the largest scroll value the track maps to.
     */
    private record ScrollbarHitbox(boolean horizontal, int trackStart, int trackLength,
                                   int crossStart, int crossLength, int thumbStart,
                                   int thumbLength, int maximum) {
        /**
         * horizontal swaps which mouse coordinate runs along the track, so one test serves both
         * bars.
         */
        private boolean contains(double mouseX, double mouseY) {
            double primary = horizontal ? mouseX : mouseY;
            double cross = horizontal ? mouseY : mouseX;
            return primary >= trackStart && primary <= trackStart + trackLength
                && cross >= crossStart && cross <= crossStart + crossLength;
        }
    }

    /**
     * object and array never return null: a missing key or a value of the wrong type gives a new
     * empty value, which the other helpers can read.
     */
    private static JsonObject object(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject()
            ? o.getAsJsonObject(k) : new JsonObject();
    }
    private static JsonArray array(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray()
            ? o.getAsJsonArray(k) : new JsonArray();
    }
    /**
     * integer, decimal and string need a non-null object, and they return 0, 0.0 or "" when the
     * key is missing or its value cannot be converted.
     */
    private static int integer(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsInt() : 0; } catch (Exception e) { return 0; }
    }

    private static double decimal(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsDouble() : 0.0; } catch (Exception e) { return 0.0; }
    }
    /**
     * bool also accepts a null object and yields false, as it does for a missing key or an
     * unreadable value.
     */
    private static boolean bool(JsonObject o, String k) {
        try { return o != null && o.has(k) && o.get(k).getAsBoolean(); }
        catch (Exception e) { return false; }
    }

    private static String string(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsString() : ""; } catch (Exception e) { return ""; }
    }

    /**
     * Static help text, localized per line through tr; it is drawn at the cursor while the info
     * button is hovered.
     */
    private void renderInfoTooltip(class_332 ctx, int mx, int my) {
        List<class_2561> lines = List.of(
            class_2561.method_43470("§6§l👑 " + tr("SYSTÈME DES GRADES & PROMOTIONS",
                "GRADE & PROMOTION SYSTEM")),
            class_2561.method_43470(tr("§7Évoluez du Grade 0 au Grade VII (Mythique) pour débloquer",
                "§7Advance from Grade 0 to Grade VII (Mythic) to unlock")),
            class_2561.method_43470(tr("§7de puissants avantages permanents sur tout le serveur.",
                "§7powerful permanent perks and features across the server.")),
            class_2561.method_43470(""),
            class_2561.method_43470(tr("§e§l✦ CONDITIONS DE PROMOTION :",
                "§e§l✦ PROMOTION REQUIREMENTS:")),
            class_2561.method_43470(tr("§7• §fNiv. Requis : §7Atteint par le §eNiveau Global §7ou une §eExpertise§7.",
                "§7• §fReq. Level: §7Reached through §eGlobal Level §7or §eany Expertise§7.")),
            class_2561.method_43470(tr("§7  (La meilleure progression entre Global et Expertises est retenue)",
                "§7  (The best progression between Global and Expertises is retained)")),
            class_2561.method_43470(tr("§7• §fMissions : §7Objectifs requis pour valider le grade suivant.",
                "§7• §fMissions: §7Objectives required for the next grade.")),
            class_2561.method_43470(tr("§7• §fFrais & Devis : §7Coût en LWC (ou Pokédollars) pour finaliser le passage.",
                "§7• §fFees & Quote: §7Cost in LWC (or Pokédollars) to complete promotion.")),
            class_2561.method_43470(""),
            class_2561.method_43470(tr("§a§l✦ BANQUE D'XP (Anti-perte) :",
                "§a§l✦ XP BANK (No wasted XP):")),
            class_2561.method_43470(tr("§7• Au niveau max d'un grade, l'XP excédentaire est sécurisée",
                "§7• At a grade's max level, surplus XP is secured")),
            class_2561.method_43470(tr("§7  dans la §abanque d'XP §7et réinjectée lors du passage de grade.",
                "§7  in the §aXP bank §7and restored upon your next promotion.")),
            class_2561.method_43470(""),
            class_2561.method_43470(tr("§b§l✦ DÉBLOCAGES & RÉCOMPENSES :",
                "§b§l✦ UNLOCKS & REWARDS:")),
            class_2561.method_43470(tr("§7• Multiplicateurs d'XP globale & bonus d'équipe Portal Team",
                "§7• Global XP multiplier & Portal Team XP team bonus")),
            class_2561.method_43470(tr("§7• Kits périodiques journaliers et mensuels (§f/kit§7)",
                "§7• Daily and monthly periodic kits (§f/kit§7)")),
            class_2561.method_43470(tr("§7• Emplacements de structures, PNJ, vitrines et bibliothèque de warps",
                "§7• Structure slots, NPCs, showcase capacities & warp library")),
            class_2561.method_43470(tr("§7• Récompenses uniques : Caisses de Grade, clés et cosmétiques exclusifs",
                "§7• Unique rewards: Grade Cases, crate keys & exclusive cosmetics")));
        ctx.method_51434(field_22793, lines, mx, my);
    }

    // No default background; render draws its own scrim.
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
