/*
 * Shows a scrollable list of quest cards for one community, fetched as JSON through a backend
 * client, with a hover tooltip and a detail modal opened by clicking a card; a flag switches the
 * fetch call, titles, icons and reward text to a technology-missions variant. Data flows from the
 * asynchronous fetch into the quests array on the client's executor, and from there into the
 * render, click and scroll handlers. Each of those handlers recomputes the same card geometry (72
 * px cards with 6 px gaps) from px, py and scroll. A listener on CommunityManager marks a reload
 * as pending, and method_25393 runs it at most once per 500 ms. The listener is registered in
 * method_25426 and removed in method_25432.
 */
package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityApiClient;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_6880;

/**
 * Écran des quêtes de la communauté (ou des missions technologiques), avec leurs récompenses.
 */
public class CommunityQuestScreen extends class_437 {
    /**
     * One client shared by every instance of this screen, built from the configured backend URL
     * when the class is initialised.
     */
    private static final CommunityApiClient API = new CommunityApiClient(VelneZaConfig.get().npcBackendUrl);

    private final CommunityData community;
    private final class_437 parent;
    private final boolean technologyMissions;
    /**
     * Replaced as a whole by loadQuests and never changed in place; the render, click and scroll
     * code read its size on every call, so a reload changes the layout on the next frame.
     */
    private JsonArray quests = new JsonArray();
    /**
     * Starts true so the first frame shows the loading text; loadQuests sets it back to true only
     * while no quests are held yet.
     */
    private boolean loading = true;
    /**
     * Empty means no error; whenever it is not blank, the render shows the error state in place of
     * the empty-list message.
     */
    private String loadError = "";

    // Layout
    private int panelW = 470, panelH = 320;
    /**
     * Top-left corner of the centered panel, set in method_25426; every hit test and draw call
     * derives its coordinates from these two values.
     */
    private int px, py;

    // Scroll state
    private double scroll = 0;

    // Détails de quête
    private boolean showingQuestDetailModal = false;
    /**
     * Holds the JSON object of the clicked card; a later reload replaces the quests array but not
     * this reference, so an open modal keeps the data it had when it was opened.
     */
    private JsonObject selectedQuest = null;

    /**
     * Keeps a repeated method_25426 call from registering the same listener twice, and lets
     * method_25432 skip removal when registration never happened.
     */
    private boolean progressListenerRegistered;
    /**
     * Set by the listener and consumed by method_25393; nextReloadAtMs is the earliest wall-clock
     * time at which the next reload may start.
     */
    private boolean reloadPending;
    private long nextReloadAtMs;
    /**
     * Ignores the community it receives and only posts a flag change through execute, so the write
     * goes through the client's executor rather than running on the notifying thread; the fetch
     * itself waits for the next tick.
     */
    private final Consumer<CommunityData> progressListener = ignored -> {
        if (field_22787 != null) field_22787.execute(() -> reloadPending = true);
    };

    /**
     * Opened without a parent, so closing falls back to a new CommunityHubScreen.
     */
    public CommunityQuestScreen(CommunityData community) {
        this(null, community, false);
    }

    public CommunityQuestScreen(class_437 parent, CommunityData community) {
        this(parent, community, false);
    }

    /**
     * The title text is chosen from the language once, here; the headers drawn in method_25394 are
     * re-evaluated on every frame through tr.
     */
    protected CommunityQuestScreen(class_437 parent, CommunityData community, boolean technologyMissions) {
        super(class_2561.method_43470(technologyMissions
                ? (LanguageUtil.isEnglish() ? "Technology Missions" : "Missions technologiques")
                : (LanguageUtil.isEnglish() ? "Community Quests" : "Quêtes de Communauté")));
        this.parent = parent;
        this.community = community;
        this.technologyMissions = technologyMissions;
    }

    /**
     * Registers the progress listener once, centers the panel, adds the back button and starts a
     * fetch, so every call also sends a new request. Example: an 854 × 480 area gives px = (854 -
     * 470) / 2 = 192 and py = (480 - 320) / 2 = 80.
     */
    @Override
    protected void method_25426() {
        if (!progressListenerRegistered) {
            CommunityManager.get().addUpdateListener(progressListener);
            progressListenerRegistered = true;
        }
        method_37067();
        px = (field_22789 - panelW) / 2;
        py = (field_22790 - panelH) / 2;

        // Bouton Retour
        method_37063(new ArenaModernButton(px + 12, py + 10, 68, 20,
                class_2561.method_43470(tr("‹ Retour", "‹ Back")), btn -> method_25419(), 2));

        loadQuests();
    }

    /**
     * Uses fetchQuests for technology missions and fetchCommunityQuests otherwise, both keyed by
     * community.id. Results and errors are applied inside execute, so quests, loading and
     * loadError are only written through the client's executor. If field_22787 is null, the result
     * is dropped and loading stays as it was.
     */
    private void loadQuests() {
        // Only an empty list switches to the loading text; a reload triggered by progress keeps
        // the current cards on screen until the new array arrives.
        if (quests.isEmpty()) loading = true;
        loadError = "";
        CompletableFuture<JsonArray> request = technologyMissions
                ? API.fetchQuests(community.id)
                : API.fetchCommunityQuests(community.id);
        request.thenAccept(arr -> {
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    // A null array is treated as an empty list, which the render shows as the
                    // no-quests message.
                    quests  = arr != null ? arr : new JsonArray();
                    loading = false;
                    // Uses the same key as recordReadFailure below, so a success clears a failure
                    // recorded by an earlier attempt.
                    CommunityManager.get().clearReadFailure("quest-screen");
                });
            }
        }).exceptionally(err -> {
            // Recorded before the field_22787 check, so the manager hears of the failure even when
            // the screen cannot be updated.
            CommunityManager.get().recordReadFailure("quest-screen", err);
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    // Walks down to the innermost cause so that a wrapped error shows its
                    // underlying message; for example, a CompletionException wrapping an
                    // IOException displays the IOException's message.
                    Throwable cause = err;
                    while (cause != null && cause.getCause() != null) cause = cause.getCause();
                    loadError = cause == null ? "unknown_error" : String.valueOf(cause.getMessage());
                    loading = false;
                });
            }
            // Returning null completes the derived future normally; nothing reads that value.
            return null;
        });
    }

    /**
     * Each tick, runs a pending reload once the 500 ms spacing has passed. Example: a reload at t
     * = 1000 sets nextReloadAtMs to 1500; an update at t = 1200 sets reloadPending, and the reload
     * waits for the first tick at or after 1500.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        long now = System.currentTimeMillis();
        if (reloadPending && now >= nextReloadAtMs) {
            // Cleared before loadQuests, so an update that arrives while the request is in flight
            // schedules one more reload.
            reloadPending = false;
            nextReloadAtMs = now + 500L;
            loadQuests();
        }
    }

    /**
     * Removes the listener before the superclass runs, so the manager stops posting reloads to a
     * screen that has been closed.
     */
    @Override
    public void method_25432() {
        if (progressListenerRegistered) {
            CommunityManager.get().removeUpdateListener(progressListener);
            progressListenerRegistered = false;
        }
        super.method_25432();
    }

    /**
     * Plays the same UI sound on every modal open and close; does nothing while field_22787 is
     * null.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                class_1109.method_47978((class_6880) class_3417.field_15015, 1f));
        }
    }

    /**
     * Scrolls the card list only while no modal is open, 18 px per wheel unit, clamped to between
     * 0 and content height minus view height. Example: 5 quests give 5 × 78 = 390 px of content
     * against a 265 px view, so scroll stays within 0..125, and one wheel step of +1 moves the
     * list up by 18. With the modal open, the event goes to the superclass.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!showingQuestDetailModal) {
            int cardH = 72;
            int totalContentH = quests.size() * (cardH + 6);
            int viewH = panelH - 55;
            // Zero when all the cards fit, which pins scroll at 0.
            double maxScroll = Math.max(0, totalContentH - viewH);
            scroll = Math.max(0, Math.min(maxScroll, scroll - verticalAmount * 18));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Lets the superclass handle its widgets first, so the back button wins over any card beneath
     * it. While the modal is open, the Close button and any click outside the modal both close it,
     * and clicks inside it are consumed. Otherwise, a click on a visible card opens the modal for
     * that card.
     */
    @Override
    public boolean method_25402(double mx, double my, int btn) {
        if (super.method_25402(mx, my, btn)) return true;

        if (showingQuestDetailModal && selectedQuest != null) {
            // This geometry must match the drawing code in method_25394, or the Close hit box will
            // not line up with the drawn button; the width is 340 px, or less on screens narrower
            // than 364 px.
            int modalW = Math.min(340, field_22789 - 24);
            int modalH = 236;
            int modalX = (field_22789 - modalW) / 2;
            int modalY = (field_22790 - modalH) / 2;

            int btnW = 80, btnH = 20;
            int btnX = modalX + (modalW - btnW) / 2;
            int btnY = modalY + modalH - 26;

            if (mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH) {
                showingQuestDetailModal = false;
                selectedQuest = null;
                playClickSound();
                return true;
            }

            // Fermer si on clique en dehors du modal
            if (mx < modalX || mx > modalX + modalW || my < modalY || my > modalY + modalH) {
                showingQuestDetailModal = false;
                selectedQuest = null;
                playClickSound();
                return true;
            }
            
            // Clicks inside the modal are swallowed so the list underneath cannot react to them.
            return true;
        }

        // Click sur les cartes standard pour ouvrir le modal détaillé
        if (!loading && quests.size() > 0) {
            // Same list rectangle and card spacing as the render pass; card i sits at startY + i ×
            // 78.
            int viewX = px + 12;
            int viewY = py + 42;
            int viewW = panelW - 24;
            int viewH = panelH - 52;
            int startY = viewY - (int) scroll;
            int cardH = 72;
            for (int i = 0; i < quests.size(); i++) {
                int cardY = startY + i * (cardH + 6);
                // Skips cards that lie entirely above or below the view.
                if (cardY + cardH < viewY || cardY > viewY + viewH) continue;
                if (mx >= viewX && mx <= viewX + viewW && my >= cardY && my <= cardY + cardH) {
                    selectedQuest = quests.get(i).getAsJsonObject();
                    showingQuestDetailModal = true;
                    playClickSound();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Key code 256 with the modal open closes only the modal; every other case, including 256 with
     * no modal open, goes to the superclass.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && showingQuestDetailModal) {
            showingQuestDetailModal = false;
            selectedQuest = null;
            playClickSound();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Draws from back to front: the dark fill, the panel and the title, then one of loading,
     * error, empty or the card list, then the widgets and the hover tooltip, and last the modal.
     * The modal is moved 500 units forward in depth so it covers everything drawn before it.
     * hoveredQuest is picked during the card loop, so the tooltip can be drawn after the widgets.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Fond global assombri
        ctx.method_25294(0, 0, field_22789, field_22790, 0xDD040814);

        // ── Panneau Glassmorphism ──────────────────────────────────────────────
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 14, 0xFF0B1120, 0x3538BDF8, 1);

        // ── Titre & Sous-titre ─────────────────────────────────────────────────
        ctx.method_25300(field_22793, technologyMissions
                        ? "§b⚙ §f§l" + tr("MISSIONS TECHNOLOGIQUES", "TECHNOLOGY MISSIONS")
                        : "§6📜 §f§l" + tr("QUÊTES DE COMMUNAUTÉ", "COMMUNITY QUESTS"),
                px + panelW / 2, py + 12, 0xFFFFFFFF);

        // The subtitle uses the tag and name from the CommunityData passed in, not anything from
        // the fetched quests.
        String sub = "[" + community.tag + "] " + community.name;
        ctx.method_25300(field_22793, "§7" + sub, px + panelW / 2, py + 24, 0xFF94A3B8);

        int viewX = px + 12;
        int viewY = py + 42;
        int viewW = panelW - 24;
        int viewH = panelH - 52;
        
        // Stays null unless the pointer is over a visible card while no modal is open.
        JsonObject hoveredQuest = null;

        if (loading) {
            ctx.method_25300(field_22793, "§e" + tr("Chargement des objectifs…", "Loading quest objectives…"), px + panelW / 2, py + panelH / 2, 0xFFFFFFFF);
        } else if (!loadError.isBlank()) {
            // Échec technique : jamais affiché comme une absence de quêtes.
            LeagueUI.emptyState(ctx, field_22793, viewX, viewY, viewW, viewH,
                    tr("Synchronisation impossible : ", "Sync failed: ") + loadError, 1f);
        } else if (quests.size() == 0) {
            // The empty message depends on the mode: for technology missions, an empty list means
            // every technology is at its maximum.
            LeagueUI.emptyState(ctx, field_22793, viewX, viewY, viewW, viewH,
                    technologyMissions
                            ? tr("Aucune mission requise : toutes les technologies sont au maximum.",
                            "No required mission: all technologies are maxed.")
                            : tr("Aucune quête active pour le moment.", "No active quests at the moment."), 1f);
        } else {
            // Clipping container pour le texte de la liste
            ctx.method_44379(viewX, viewY, viewX + viewW, viewY + viewH);

            // Scroll is truncated to whole pixels, matching the startY used by the click handler.
            int startY = viewY - (int) scroll;
            int cardH  = 72;

            for (int i = 0; i < quests.size(); i++) {
                JsonObject q    = quests.get(i).getAsJsonObject();
                int cardY = startY + i * (cardH + 6);
                // Cards outside the view are neither drawn nor hoverable.
                if (cardY + cardH < viewY || cardY > viewY + viewH) continue;

                boolean hovered = !showingQuestDetailModal && mx >= viewX && mx <= viewX + viewW && my >= cardY && my <= cardY + cardH;
                if (hovered) {
                    hoveredQuest = q;
                }
                renderQuestCard(ctx, q, viewX, cardY, viewW, cardH, hovered);
            }

            // Ends the clipping started before the loop, so the scrollbar and widgets are not cut
            // to the list area.
            ctx.method_44380();

            // Scrollbar visuelle premium
            int totalH = quests.size() * (cardH + 6);
            if (totalH > viewH) {
                // The thumb size is proportional to the visible fraction, with a minimum of 16 px.
                // Example: 5 quests give totalH = 390 and viewH = 268, so thumbH = 71824 / 390 =
                // 184; at scroll 61, thumbY = viewY + (int)(84 × 61 / 122) = viewY + 42.
                int thumbH = Math.max(16, viewH * viewH / totalH);
                int thumbY = viewY + (int) ((viewH - thumbH) * (scroll / (double) (totalH - viewH)));
                ctx.method_25294(px + panelW - 6, viewY, px + panelW - 4, viewY + viewH, 0x20FFFFFF);
                ctx.method_25294(px + panelW - 6, thumbY, px + panelW - 4, thumbY + thumbH, 0x8038BDF8);
            }
        }

        // Dessiner les boutons & widgets interactifs (bouton retour)
        super.method_25394(ctx, mx, my, delta);

        // Tooltip au survol
        if (hoveredQuest != null && !showingQuestDetailModal) {
            renderQuestTooltip(ctx, hoveredQuest, mx, my);
        }

        // ── Modale Détails de Quête ────────────────────────────────────────────
        if (showingQuestDetailModal && selectedQuest != null) {
            // The push and pop bracket the depth shift, so only the modal is raised.
            ctx.method_51448().method_22903(); // push pose
            ctx.method_51448().method_46416(0, 0, 500); // au premier plan Z
            
            // Fond obscurcissant la page
            ctx.method_25294(0, 0, field_22789, field_22790, 0xE5000000);
            
            int modalW = Math.min(340, field_22789 - 24);
            int modalH = 236;
            int modalX = (field_22789 - modalW) / 2;
            int modalY = (field_22790 - modalH) / 2;

            ModernRenderer.drawRoundedRectWithBorder(ctx, modalX, modalY, modalW, modalH, 12, 0xFF0B132B, 0xFF38BDF8, 1);
            
            // Header
            ctx.method_25300(field_22793, "§6✦ " + (technologyMissions
                            ? tr("DÉTAILS DE LA MISSION", "MISSION DETAILS")
                            : tr("DÉTAILS DE LA QUÊTE", "QUEST DETAILS")), modalX + modalW / 2, modalY + 12, 0xFFFFD700);

            // Nom de la quête
            String qName = localizedName(selectedQuest);
            int titleY = modalY + 27;
            int titleLines = 0;
            // The title wraps to the modal width minus 32 px and stops after two lines; each line
            // is centered on its own width.
            for (var line : field_22793.method_1728(class_2561.method_43470("§f§l" + qName), modalW - 32)) {
                if (titleLines++ >= 2) break;
                ctx.method_35720(field_22793, line, modalX + (modalW - field_22793.method_30880(line)) / 2, titleY, 0xFFFFFFFF);
                titleY += 10;
            }

            // Stats & Progression
            int prog = selectedQuest.has("progress") ? selectedQuest.get("progress").getAsInt() : 0;
            int goal = selectedQuest.has("goal") ? Math.max(1, selectedQuest.get("goal").getAsInt()) : 1;
            float pct = Math.min(1f, (float) prog / goal);

            String description = description(selectedQuest);
            // Starts at least 42 px below the modal top, or 5 px under a wrapped title if that is
            // lower; at most six lines are drawn.
            int descriptionY = Math.max(modalY + 42, titleY + 5);
            int descriptionLines = 0;
            for (var line : field_22793.method_1728(
                    class_2561.method_43470("§7" + description), modalW - 32)) {
                if (descriptionLines++ >= 6) break;
                ctx.method_51430(field_22793, line, modalX + 16, descriptionY, 0xFFCBD5E1, false);
                descriptionY += 10;
            }

            // The bar sits at modalY + 86 unless the description runs past that point, in which
            // case it moves to 4 px under the last line.
            int barY = Math.max(modalY + 86, descriptionY + 4);
            ctx.method_51433(field_22793, "§7" + tr("Progression : ", "Progress: ") + "§f" + prog + " / " + goal + " §8(" + (int) (pct * 100) + "%)",
                    modalX + 16, barY, 0xFFCBD5E1, false);

            // Barre de progression dans le modal
            ModernRenderer.drawRoundedRectWithBorder(ctx, modalX + 16, barY + 12, modalW - 32, 8, 4, 0xFF050811, 0x4038BDF8, 1);
            // The fill width is the bar width scaled by pct, and the fill turns to the completed
            // colour at 100%; nothing is filled at zero.
            if (pct > 0) {
                ModernRenderer.drawRoundedRect(ctx, modalX + 16, barY + 12, (int) ((modalW - 32) * pct), 8, 4, pct >= 1f ? 0xFF10B981 : 0xFF38BDF8);
            }

            // For missions, the raw domain key is shown with the tier, so domain combat with
            // node_level 3 gives "combat · T3"; for quests, period_type is shown, defaulting to
            // daily.
            String period = technologyMissions
                    ? string(selectedQuest, "domain") + " · T" + integer(selectedQuest, "node_level")
                    : string(selectedQuest, "period_type", "daily");
            int questXp = selectedQuest.has("quest_xp") ? selectedQuest.get("quest_xp").getAsInt() : 0;
            String dom = string(selectedQuest, "domain", string(selectedQuest, "expertise", ""));
            // Expertise XP falls back from reward_expertise_xp to expertise_xp, then to quest_xp
            // if that is positive, and finally to 50. Example: only quest_xp = 120 gives 120; no
            // XP fields at all gives 50.
            int expXp = integer(selectedQuest, "reward_expertise_xp", integer(selectedQuest, "expertise_xp", questXp > 0 ? questXp : 50));
            int rewardP = selectedQuest.has("reward_pokedollar") ? selectedQuest.get("reward_pokedollar").getAsInt() : 0;
            // The expertise part is left out when neither domain nor expertise is set.
            String expPart = dom.isBlank() ? "" : String.format(" §8• §d+%d XP %s %s", expXp, domainIcon(dom), domainName(dom));
            // %,d groups digits according to the default locale; for example, 1500 P$ shows as
            // 1,500 in an English locale.
            String rewardsText = technologyMissions
                    ? tr("§bDébloque l’achat du palier après toutes les missions.", "§bUnlocks tier purchase after every mission.")
                    : String.format("§e+%,d XP Communauté%s §8• §6%,d P$", questXp, expPart, rewardP);

            int rewY = barY + 26;
            ctx.method_51433(field_22793, "§6" + (technologyMissions
                    ? tr("Condition technologique :", "Technology condition:")
                    : tr("Récompenses débloquées :", "Unlocked rewards:")), modalX + 16, rewY, 0xFFFFD700, false);
            ctx.method_51433(field_22793, rewardsText, modalX + 16, rewY + 11, 0xFFFFFFFF, false);

            int contribY = rewY + 26;
            ctx.method_51433(field_22793, "§6" + (technologyMissions
                    ? tr("Branche : ", "Branch: ") : tr("Période : ", "Period: ")) + "§f" + period, modalX + 16, contribY, 0xFFFFD700, false);
            ctx.method_51433(field_22793, "§7" + tr("Uniquement après adhésion, avec cette communauté active.",
                    "Only after joining, while this community is active."), modalX + 16, contribY + 11, 0xFFFFFFFF, false);

            // Bouton Fermer du modal
            int btnW = 80, btnH = 20;
            int btnX = modalX + (modalW - btnW) / 2;
            // The Close button geometry repeats the one in method_25402, and the hover test uses
            // the same rectangle.
            int btnY = modalY + modalH - 26;
            boolean btnHov = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH;
            LeagueUI.drawLeagueButton(ctx, field_22793, btnX, btnY, btnW, btnH,
                    tr("Fermer", "Close"), btnHov, true, 2, 1f);

            ctx.method_51448().method_22909(); // pop pose
        }
    }

    /**
     * Draws one card: a title on the left, a right-aligned reward or branch tag, a bank line, up
     * to two description lines, a progress bar and a status pill at the lower right. The title and
     * description widths shrink so they do not run into the tag, the bank line or the pill.
     */
    private void renderQuestCard(class_332 ctx, JsonObject q, int x, int y, int w, int h, boolean hovered) {
        int bg = hovered ? 0xFF141E33 : 0xFF0D1524;
        int border = hovered ? 0xFF38BDF8 : 0x3038BDF8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, bg, border, 1);

        // The period selects the icon; anything other than weekly or monthly, including a missing
        // field, gets the daily icon, and missions always use the gear.
        String period = string(q, "period_type", "daily").toLowerCase();
        String icon = technologyMissions ? "⚙" : switch (period) {
            case "weekly"  -> "📅";
            case "monthly" -> "🏆";
            default        -> "☀";
        };
        String name = localizedName(q);
        String titlePrefix = "§6" + icon + " §f§l";
        int questXp = integer(q, "quest_xp");
        String dom      = string(q, "domain", string(q, "expertise", ""));
        int expXp       = integer(q, "reward_expertise_xp", integer(q, "expertise_xp", questXp > 0 ? questXp : 50));
        String rightTag = "";
        String treasuryTag = "";
        // Quest tags list expertise XP and community XP, separated by two spaces when both are
        // present; missions show the branch and tier instead, or nothing when there is no domain.
        if (!technologyMissions) {
            StringBuilder sb = new StringBuilder();
            if (!dom.isBlank()) {
                sb.append("§d").append(domainIcon(dom)).append(" +").append(expXp).append(" XP ")
                        .append(domainName(dom));
            }
            if (questXp > 0) {
                if (sb.length() > 0) sb.append("  ");
                sb.append("§e+").append(questXp).append(" XP Comm.");
            }
            rightTag = sb.toString();
            int rewardPokedollar = integer(q, "reward_pokedollar");
            if (rewardPokedollar > 0) {
                treasuryTag = String.format("§6+%,d P$ §7%s", rewardPokedollar, tr("banque", "bank"));
            }
        } else {
            String branch = string(q, "domain");
            int tier = integer(q, "node_level");
            if (!branch.isBlank()) rightTag = "§b" + domainIcon(branch) + " " + domainName(branch) + " · T" + tier;
        }
        
        int tagW = rightTag.isEmpty() ? 0 : field_22793.method_1727(rightTag);
        // The tag is right-aligned 12 px from the card edge; the title may use the space up to 8
        // px before the tag, or up to that same edge margin when there is no tag.
        int tagX = x + w - tagW - 12;
        int titleX = x + 10;
        int maxTitleW = (rightTag.isEmpty() ? (x + w - 12) : (tagX - 8)) - titleX;
        int prefixW = field_22793.method_1727(titlePrefix);
        // The name always gets at least 20 px, however little room the tag leaves.
        String displayedName = ellipsis(name, Math.max(20, maxTitleW - prefixW));
        ctx.method_51433(field_22793, titlePrefix + displayedName, titleX, y + 8, 0xFFFFFFFF, false);
        if (!rightTag.isEmpty()) {
            ctx.method_51433(field_22793, rightTag, tagX, y + 8, 0xFFFFFFFF, false);
        }
        if (!treasuryTag.isEmpty()) {
            // The bank line is right-aligned on a second row, 10 px under the title.
            int treasuryX = x + w - field_22793.method_1727(treasuryTag) - 12;
            ctx.method_51433(field_22793, treasuryTag, treasuryX, y + 8 + 10, 0xFFFFFFFF, false);
        }

        // Description trimmed
        int descriptionY = y + 22;
        int shown = 0;
        // w - 105 keeps the description clear of the 80 px pill that starts 90 px from the right
        // edge; with a bank line, the width also shrinks to leave that line's width plus 32 px,
        // but never below 40 px.
        int textMaxW = w - 105;
        if (!treasuryTag.isEmpty()) {
            textMaxW = Math.min(textMaxW, Math.max(40, w - field_22793.method_1727(treasuryTag) - 22 - 10));
        }
        for (var line : field_22793.method_1728(
                class_2561.method_43470("§7" + description(q)), textMaxW)) {
            // At most two description lines are drawn.
            if (shown++ >= 2) break;
            ctx.method_51430(field_22793, line, x + 10, descriptionY, 0xFF94A3B8, false);
            descriptionY += 10;
        }

        // Progress
        int progress = q.has("progress") ? q.get("progress").getAsInt() : 0;
        int goal = q.has("goal") ? Math.max(1, q.get("goal").getAsInt()) : 1;
        float pct = Math.min(1f, (float) progress / goal);

        // The bar spans w - 110, so it ends before the status pill begins.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, y + 47, w - 110, 6, 3, 0xFF050811, 0x4038BDF8, 1);
        if (pct > 0) {
            ModernRenderer.drawRoundedRect(ctx, x + 10, y + 47, (int) ((w - 110) * pct), 6, 3, pct >= 1f ? 0xFF10B981 : 0xFF38BDF8);
        }

        // Progress at or over the goal gets a check mark; both counts use grouped digits.
        String progTxt = (progress >= goal ? "§a§l✔ " : "§f") +
                String.format("%,d", progress) + " §7/ §e" + String.format("%,d", goal) + " §8(" + (int) (pct * 100) + "%)";
        ctx.method_25303(field_22793, progTxt, x + 10, y + 58, 0xFFFFFFFF);

        // Details hint au survol
        if (hovered) {
            String detailsHint = "§b" + tr("Détails ℹ", "Details ℹ");
            // The hint is right-aligned to end 96 px from the card edge, just left of the pill.
            ctx.method_51433(field_22793, detailsHint, x + w - 96 - field_22793.method_1727(detailsHint), y + 58, 0xFF38BDF8, false);
        }

        // Status Pill
        if (progress >= goal) {
            // The pill is a green DONE once progress reaches the goal and a blue IN PROGRESS
            // otherwise; its text is centered at x + w - 50, the pill's midpoint.
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 90, y + 39, 80, 22, 6, 0x3010B981, 0xFF10B981, 1);
            ctx.method_25300(field_22793, "§a§l✔ " + tr("TERMINÉ", "DONE"), x + w - 50, y + 46, 0xFF10B981);
        } else {
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 90, y + 39, 80, 22, 6, 0x2038BDF8, 0x6038BDF8, 1);
            ctx.method_25300(field_22793, "§b" + tr("EN COURS", "IN PROGRESS"), x + w - 50, y + 46, 0xFF38BDF8);
        }
    }

    /**
     * Builds the hover tooltip as a list of lines: the title with the period icon, the description
     * wrapped at 260 px, a blank spacer, the progress, then either branch and tier for missions or
     * each non-zero reward for quests, and finally a click hint.
     */
    private void renderQuestTooltip(class_332 ctx, JsonObject q, int mx, int my) {
        if (q == null) return;
        List<class_2561> lines = new ArrayList<>();
        String name = localizedName(q);
        String period = string(q, "period_type", "daily").toLowerCase();
        String icon = technologyMissions ? "⚙" : switch (period) {
            case "weekly" -> "📅";
            case "monthly" -> "🏆";
            default -> "☀";
        };
        lines.add(class_2561.method_43470("§6" + icon + " §f§l" + name));
        
        String desc = description(q);
        if (!desc.isBlank()) {
            List<class_5481> wrapped = field_22793.method_1728(class_2561.method_43470(desc), 260);
            for (class_5481 ot : wrapped) {
                // Each wrapped line is turned back into a plain string by collecting its code
                // points and then given the grey prefix, so that it fits the list of text
                // components passed to method_51434.
                StringBuilder sb = new StringBuilder("§7");
                ot.accept((idx, style, cp) -> {
                    sb.appendCodePoint(cp);
                    return true;
                });
                lines.add(class_2561.method_43470(sb.toString()));
            }
        }

        // Empty components act as blank spacer lines.
        lines.add(class_2561.method_43473());

        int prog = q.has("progress") ? q.get("progress").getAsInt() : 0;
        int goal = q.has("goal") ? Math.max(1, q.get("goal").getAsInt()) : 1;
        float pct = Math.min(1f, (float) prog / goal);
        lines.add(class_2561.method_43470(tr("§7Objectif : §f", "§7Objective: §f") + String.format("%,d", prog) + " §7/ §e" + String.format("%,d", goal) + " §8(" + (int) (pct * 100) + "%)"));

        if (technologyMissions) {
            String branch = string(q, "domain");
            int tier = integer(q, "node_level");
            lines.add(class_2561.method_43470(tr("§7Branche : §b", "§7Branch: §b") + domainName(branch) + " · T" + tier));
            lines.add(class_2561.method_43470(tr("§8Débloque le palier technologique", "§8Unlocks technology tier")));
        } else {
            int questXp = integer(q, "quest_xp");
            String dom = string(q, "domain", string(q, "expertise", ""));
            int expXp  = integer(q, "reward_expertise_xp", integer(q, "expertise_xp", questXp > 0 ? questXp : 50));
            int rewardP = integer(q, "reward_pokedollar");
            // Each reward line appears only when its value is positive or its domain is set, so a
            // quest without rewards shows none of these lines.
            if (questXp > 0) lines.add(class_2561.method_43470("§e✦ +" + questXp + " XP " + tr("Communauté", "Community")));
            if (!dom.isBlank()) lines.add(class_2561.method_43470("§d✦ +" + expXp + " XP " + domainName(dom)));
            if (rewardP > 0) lines.add(class_2561.method_43470("§6✦ +" + String.format("%,d", rewardP) + " P$ " + tr("Banque", "Bank")));
        }
        lines.add(class_2561.method_43473());
        lines.add(class_2561.method_43470(tr("§bℹ Cliquez pour voir les détails", "§bℹ Click to view details")));
        
        ctx.method_51434(field_22793, lines, mx, my);
    }

    /**
     * Returns the text unchanged when it fits; otherwise it trims the text to the width left after
     * the ellipsis, at least 1 px, and appends the ellipsis. Null becomes an empty string.
     */
    private String ellipsis(String text, int maxWidth) {
        if (text == null) return "";
        if (field_22793.method_1727(text) <= maxWidth) return text;
        String ell = "…";
        int ellW = field_22793.method_1727(ell);
        String trimmed = field_22793.method_27523(text, Math.max(1, maxWidth - ellW));
        return trimmed + ell;
    }

    /**
     * Matching ignores case through Locale.ROOT; several keys share an icon, and unknown or null
     * domains get ✦.
     */
    private String domainIcon(String domain) {
        return switch (domain == null ? "" : domain.toLowerCase(Locale.ROOT)) {
            case "dresseur_pro" -> "⚔";
            case "safari_hunter" -> "⌖";
            case "farmer" -> "🌱";
            case "collector" -> "◆";
            case "explorateur" -> "🧭";
            case "community" -> "🛡";
            case "events", "evenementiel" -> "🏆";
            case "social" -> "👥";
            case "combat" -> "⚔";
            case "commerce" -> "◆";
            case "exploration" -> "🧭";
            case "challenger" -> "🏆";
            default -> "✦";
        };
    }

    /**
     * Unknown domains are shown as the raw key in its original case, and null gives an empty
     * string; some names are identical in both languages and skip tr.
     */
    private String domainName(String domain) {
        return switch (domain == null ? "" : domain.toLowerCase(Locale.ROOT)) {
            case "dresseur_pro" -> tr("Dresseur Pro", "Pro Trainer");
            case "safari_hunter" -> "Safari Hunter";
            case "farmer" -> tr("Fermier", "Farmer");
            case "collector" -> tr("Collectionneur", "Collector");
            case "explorateur" -> tr("Explorateur", "Explorer");
            case "community" -> tr("Communauté", "Community");
            case "events" -> tr("Événementiel", "Event planning");
            case "evenementiel" -> tr("Événementiel", "Event Planning");
            case "social" -> "Social";
            case "combat" -> tr("Combat", "Combat");
            case "commerce" -> tr("Commerce", "Commerce");
            case "exploration" -> tr("Exploration", "Exploration");
            case "challenger" -> "Challenger";
            default -> domain == null ? "" : domain;
        };
    }

    /**
     * In English it reads description_en and falls back to description; in French both lookups use
     * description. A missing or blank value ends at a fixed sentence.
     */
    private String description(JsonObject row) {
        String key = LanguageUtil.isEnglish() ? "description_en" : "description";
        return string(row, key, string(row, "description",
                tr("Objectif communautaire validé par le serveur.", "Server-verified community objective.")));
    }

    /**
     * English prefers name_en, then name, then Quest; French reads only name, defaulting to Quête.
     */
    private String localizedName(JsonObject row) {
        return LanguageUtil.isEnglish()
                ? string(row, "name_en", string(row, "name", "Quest"))
                : string(row, "name", "Quête");
    }

    private static int integer(JsonObject row, String key) {
        return integer(row, key, 0);
    }

    /**
     * A missing key, a JSON null, a null row and any value that getAsInt rejects, such as a
     * non-numeric string, all return the fallback.
     */
    private static int integer(JsonObject row, String key, int fallback) {
        try {
            return row != null && row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String string(JsonObject row, String key) {
        return string(row, key, "");
    }

    /**
     * Blank strings count as missing, so a value made only of spaces yields the fallback; values
     * that getAsString rejects also fall back.
     */
    private static String string(JsonObject row, String key, String fallback) {
        try {
            String value = row != null && row.has(key) && !row.get(key).isJsonNull()
                    ? row.get(key).getAsString() : "";
            return value != null && !value.isBlank() ? value : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The language is checked on every call, so text follows a change of setting on the next
     * frame.
     */
    private String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }

    /**
     * Returns to the parent screen, or to a new CommunityHubScreen when none was given, by
     * replacing the current screen; does nothing while field_22787 is null.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent != null ? parent : new CommunityHubScreen());
        }
    }

    public boolean method_25421() { return false; }

    /**
     * Empty override, so calls to this method draw nothing; method_25394 begins with its own
     * full-screen fill instead.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {}
}
