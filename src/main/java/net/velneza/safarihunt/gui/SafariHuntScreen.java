/*
 * Draws a full-screen panel for the current Safari or Wild Hunt event and turns mouse, scroll and
 * key input into view changes or favorite toggles. All event data comes from the SafariHuntManager
 * singleton each time the panel is drawn or clicked; the screen itself keeps only view state: the
 * rules-modal flag, a row-based scroll offset, a claimed/unclaimed filter and the tab hit boxes.
 * method_25394 lays out a header with mode tags, four stat cards, three filter tabs and a
 * three-column card grid with hover tooltips, or a rules modal instead of all of these.
 * method_25402 rebuilds the same panel geometry and filtered list to find which tab or card was
 * clicked, and it reads tab bounds that method_25394 stored on its last draw. Clicking a card pins
 * or unpins that species for the HUD, up to six.
 */
package net.velneza.safarihunt.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.gui.LeagueButton;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * Nothing about the hunt is cached here; every value shown is read again from
 * SafariHuntManager.get() on each draw, so the panel follows manager updates without being
 * notified.
 */
public class SafariHuntScreen extends class_437 {

    /**
     * Screen handed back to method_1507 by method_25419; it is null when the no-argument
     * constructor or openDeferred() was used.
     */
    private final class_437 parent;

    /**
     * Chooses grid contents by each target's claimed flag: ALL keeps every target, AVAILABLE drops
     * claimed ones, CLAIMED keeps only claimed ones. method_25394 and method_25402 apply the
     * identical filter, so a grid index means the same card in both.
     */
    public enum FilterMode { ALL, AVAILABLE, CLAIMED }

    /**
     * While true, method_25394 draws the rules modal and returns before the grid, and method_25402
     * skips tab and card handling entirely.
     */
    private boolean showInfoModal = false;
    /**
     * Counted in grid rows, not pixels: the first card shown is index scrollOffset * 3. It is
     * reset to 0 on a filter change or a new rotation and clamped to [0, maxScroll] on each full
     * draw.
     */
    private int scrollOffset = 0;
    /**
     * Tab hit boxes written during method_25394 and read by method_25402; until the first full
     * draw with an active event they remain 0.
     */
    private int tabAllX, tabAllW;
    private int tabAvailX, tabAvailW;
    private int tabClaimX, tabClaimW;
    private int tabRowY, tabRowH;

    /**
     * Starts at -1 so the first draw always sees a change; whenever the manager reports a
     * different rotation index, the grid scrolls back to its first row because the list contents
     * have been replaced.
     */
    private int displayedRotationIndex = -1;
    private FilterMode filterMode = FilterMode.ALL;

    /**
     * Kept as fields so method_25394 can relabel, restyle, hide or move them depending on the
     * modal state; adminBtn stays null for players without admin permission.
     */
    private LeagueButton infoBtn;
    private LeagueButton hudBtn;
    private LeagueButton adminBtn;
    private LeagueButton closeBtn;

    /**
     * Without a parent, closing this screen passes null to method_1507.
     */
    public SafariHuntScreen() {
        this(null);
    }

    public SafariHuntScreen(class_437 parent) {
        super(class_2561.method_43470("Safari Hunt"));
        this.parent = parent;
    }

    /**
     * Convenience overload that opens the screen with no parent to return to.
     */
    public static void openDeferred() {
        openDeferred(null);
    }

    /**
     * Opens the screen after a short delay: any class_408 screen is cleared at once, then after
     * 100 ms the new screen is set.
     */
    public static void openDeferred(class_437 parent) {
        final class_310 mc = class_310.method_1551();
        // With no mc instance nothing is scheduled.
        if (mc == null) return;
        if (mc.field_1755 instanceof class_408) {
            mc.method_1507(null);
        }
        // delayedExecutor runs its task on a background thread after 100 ms, so the screen change
        // is handed back to mc via execute rather than done directly on that thread.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() -> {
            mc.execute(() -> {
                // The player is checked again when the task runs, because it may have become null
                // during the 100 ms wait; in that case no screen opens.
                if (mc.field_1724 == null) return;
                mc.method_1507(new SafariHuntScreen(parent));
            });
        });
    }

    /**
     * Creates the header buttons and the close button and asks the manager to refresh event data;
     * the panel rectangle is derived from the current field_22789 and field_22790 each time this
     * runs.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        method_37067();

        boolean en = LanguageUtil.isEnglish();
        // Panel is capped at 600 by 390 and otherwise leaves a 10-pixel margin on each side, then
        // is centred; e.g. width 500 gives panelW 480 and panelX 10. These four lines are repeated
        // in method_25394 and method_25402 and must stay identical, or clicks stop matching what
        // is drawn.
        int panelW = Math.min(600, this.field_22789 - 20);
        int panelH = Math.min(390, this.field_22790 - 20);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;

        // Info button sits 32 pixels from the right edge and only flips showInfoModal; its label
        // and variant are set on every draw, and the last argument is the variant (2 idle, 3
        // active in this screen).
        infoBtn = this.method_37063(new LeagueButton(
                panelX + panelW - 32, panelY + 10, 22, 20,
                class_2561.method_43470("ℹ"),
                btn -> showInfoModal = !showInfoModal,
                2
        ));

        SafariHuntManager mgr = SafariHuntManager.get();
        // hudBtnX places the HUD toggle 4 pixels left of the info button; with panelX 10 and
        // panelW 480 the info button is at x 458 and the HUD button at 458 - 68 - 4 = 386.
        // method_25394 repeats this formula to keep the favorites badge clear of it.
        int hudBtnW = 68;
        int hudBtnX = panelX + panelW - 32 - hudBtnW - 4;
        boolean hudOn = mgr.isHudRightEnabled();
        hudBtn = this.method_37063(new LeagueButton(
                hudBtnX, panelY + 10, hudBtnW, 20,
                class_2561.method_43470(hudOn ? (en ? "◧ HUD: ON" : "◧ HUD : ON") : (en ? "◧ HUD: OFF" : "◧ HUD : OFF")),
                btn -> {
                    // The state is read back from the manager on each click instead of using the
                    // captured hudOn, so repeated clicks keep alternating correctly; label and
                    // variant (3 on, 2 off) are updated in place because init is not rerun.
                    boolean newState = !mgr.isHudRightEnabled();
                    mgr.setHudRightEnabled(newState);
                    btn.method_25355(class_2561.method_43470(newState ? (en ? "◧ HUD: ON" : "◧ HUD : ON") : (en ? "◧ HUD: OFF" : "◧ HUD : OFF")));
                    if (btn instanceof LeagueButton lb) lb.setVariant(newState ? 3 : 2);
                    // Sound and the chat confirmation (sent with true as the second argument) are
                    // skipped when there is no client or player, but the HUD setting has already
                    // been changed by then.
                    if (field_22787 != null && field_22787.field_1724 != null) {
                        field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                        field_22787.field_1724.method_7353(class_2561.method_43470(newState ? (en ? "§a✔ [Safari Hunt] Right sidebar HUD enabled." : "§a✔ [Safari Hunt] HUD latéral droit activé.") : (en ? "§c✖ [Safari Hunt] Right sidebar HUD disabled." : "§c✖ [Safari Hunt] HUD latéral droit désactivé.")), true);
                    }
                },
                hudOn ? 3 : 2
        ));

        class_310.method_1551();
        // The gear button exists only when ClientAdminPermissions.canGlobalAdmin() is true; it
        // sits 26 pixels left of the HUD button and opens AdminSafariHuntMenuScreen with this
        // screen as its parent.
        boolean isAdmin = ClientAdminPermissions.canGlobalAdmin();

        if (isAdmin) {
            adminBtn = this.method_37063(new LeagueButton(
                    hudBtnX - 26, panelY + 10, 22, 20,
                    class_2561.method_43470("⚙"),
                    btn -> {
                        if (field_22787 != null) {
                            field_22787.method_1507(new AdminSafariHuntMenuScreen(this));
                        }
                    },
                    2
            ));
        } else {
            // Explicitly cleared so a button reference left from an earlier call is not reused;
            // every later use null-checks adminBtn.
            adminBtn = null;
        }

        closeBtn = this.method_37063(new LeagueButton(
                panelX + panelW / 2 - 50, panelY + panelH - 26, 100, 20,
                class_2561.method_43470(en ? "Close" : "Fermer"),
                btn -> {
                    // The close button does double duty: with the modal open, the first press only
                    // closes the modal and a second press leaves the screen.
                    if (showInfoModal) {
                        showInfoModal = false;
                    } else {
                        method_25419();
                    }
                },
                2
        ));

        // Each init starts a refresh; while it is in flight and no event is known yet,
        // method_25394 shows a synchronising message instead of the empty-state text.
        SafariHuntManager.get().refreshActiveEvent();
    }

    // The dimmed backdrop is drawn by method_25394 itself
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draws one of three layouts each time it is called: the rules modal, the no-event message, or
     * the full dashboard with tabs and grid; buttons are drawn through super in every branch.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Translucent black over the whole screen, drawn first so the panel and buttons sit on top
        // of it.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB8000000);

        boolean en = LanguageUtil.isEnglish();
        int panelW = Math.min(600, this.field_22789 - 20);
        int panelH = Math.min(390, this.field_22790 - 20);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;

        SafariHuntManager mgr = SafariHuntManager.get();
        // The constant is compared first, so a null hunt type does not throw; any type other than
        // SAFARI, including null, gets the orange Wild Hunt accents.
        boolean isSafari = "SAFARI".equalsIgnoreCase(mgr.getHuntType());
        int primaryAccent = isSafari ? 0xFF00FF88 : 0xFFF59E0B; // Green for Safari, Orange for Wild Hunt
        int secondaryAccent = isSafari ? 0xFF00E5FF : 0xFFFB923C; // Cyan for Safari and Soft Orange

        ModernRenderer.drawGlassRect(context, panelX, panelY, panelW, panelH, 10, 0xE80A111E);
        ModernRenderer.drawRoundedOutline(context, panelX, panelY, panelW, panelH, 10, 0xFF1E293B, 1);
        ModernRenderer.drawHorizontalGradient(context, panelX + 10, panelY, panelW - 20, 2, primaryAccent, secondaryAccent);

        // The header buttons are hidden while the modal covers the header; info and close stay
        // visible because they are the ways out of the modal.
        if (hudBtn != null) hudBtn.field_22764 = !showInfoModal;
        if (adminBtn != null) adminBtn.field_22764 = !showInfoModal;

        // Modal branch: the info button turns into a variant-3 cross, and closeBtn is widened from
        // 100 to 140 and raised 4 pixels with a return label; returning early means no cards,
        // hover or tooltip are drawn.
        if (showInfoModal) {
            infoBtn.method_25355(class_2561.method_43470("✕"));
            infoBtn.setVariant(3);

            int modalBtnW = 140;
            closeBtn.method_55444(modalBtnW, 20, panelX + (panelW - modalBtnW) / 2, panelY + panelH - 30);
            closeBtn.method_25355(class_2561.method_43470(en ? "◀ Return to Hunt" : "◀ Retour à la chasse"));

            renderRulesModal(context, panelX, panelY, panelW, panelH, en);
            super.method_25394(context, mouseX, mouseY, delta);
            context.method_51452();
            return;
        }

        // Both branches rewrite the info and close buttons on every draw, so their look follows
        // showInfoModal without any separate listener restoring them.
        infoBtn.method_25355(class_2561.method_43470("ℹ"));
        infoBtn.setVariant(2);
        int stdBtnW = 100;
        closeBtn.method_55444(stdBtnW, 20, panelX + (panelW - stdBtnW) / 2, panelY + panelH - 26);
        closeBtn.method_25355(class_2561.method_43470(en ? "Close" : "Fermer"));

        // A new rotation means a new target list, so the scroll position from the old list is
        // dropped.
        if (displayedRotationIndex != mgr.getRotationIndex()) {
            displayedRotationIndex = mgr.getRotationIndex();
            scrollOffset = 0;
        }

        String mainTitle = mgr.hasActiveEvent() ? (isSafari ? "SAFARI HUNT" : "WILD HUNT") : (en ? "SAFARI / WILD HUNT" : "SAFARI / CHASSE SAUVAGE");
        String formattedTitle = "§a§l✦ " + mainTitle + " ✦";
        context.method_25303(field_22793, formattedTitle, panelX + 16, panelY + 12, 0xFFFFFFFF);

        if (mgr.hasActiveEvent()) {
            // Tags are placed left to right: each x is the previous one plus that string's
            // rendered width and a gap of 6 pixels (8 after the status tag).
            int tagX = panelX + 16 + field_22793.method_1727(formattedTitle) + 14;
            String modeStr = mgr.isCommunityMode() ? (en ? "§d[COMMUNITY]" : "§d[COMMUNAUTÉ]") : (en ? "§b[SOLO]" : "§b[SOLO]");
            context.method_25303(field_22793, modeStr, tagX, panelY + 12, 0xFFFFFFFF);
            tagX += field_22793.method_1727(modeStr) + 6;

            // The community tag is shown only in community mode and only when the tag is
            // non-blank.
            if (mgr.isCommunityMode() && !mgr.getCommunityTag().isBlank()) {
                String commuTag = "§5[" + mgr.getCommunityTag() + "]";
                context.method_25303(field_22793, commuTag, tagX, panelY + 12, 0xFFFFFFFF);
                tagX += field_22793.method_1727(commuTag) + 6;
            }

            context.method_25303(field_22793, "§2● " + (en ? "ACTIVE" : "EN COURS"), tagX, panelY + 12, 0xFF00FF88);
            tagX += field_22793.method_1727("§2● " + (en ? "ACTIVE" : "EN COURS")) + 8;

            // Badge shows pinned favorites out of 6 and is drawn only if it ends left of
            // maxBadgeRight (30 pixels before the HUD button when the gear exists, 6 otherwise),
            // so on narrow panels it is dropped rather than overlapping the buttons.
            int favCount = mgr.getFavoriteSpecies().size();
            int hudBtnW = 68;
            int hudBtnX = panelX + panelW - 32 - hudBtnW - 4;
            String favBadge = (favCount > 0 ? "§e★ " : "§7☆ ") + (en ? "HUD: " : "HUD : ") + "§f" + favCount + "§7/6";
            int maxBadgeRight = (adminBtn != null) ? (hudBtnX - 30) : (hudBtnX - 6);
            if (tagX + field_22793.method_1727(favBadge) < maxBadgeRight) {
                context.method_25303(field_22793, favBadge, tagX, panelY + 12, 0xFFFFFFFF);
            }
        }

        // Without an active event there are three messages, checked in order: a refresh still
        // running, a non-blank last refresh error, or simply no event; the method then draws
        // buttons and returns.
        if (!mgr.hasActiveEvent()) {
            int emptyCenterY = panelY + panelH / 2;
            ModernRenderer.drawRoundedRectWithBorder(context, panelX + 40, emptyCenterY - 45, panelW - 80, 90, 8, 0x900F172A, 0xFF334155, 1);

            if (mgr.isActiveRefreshInFlight()) {
                context.method_25300(field_22793, en ? "§b✦ Synchronizing the active hunt..." : "§b✦ Synchronisation de la chasse en cours...", panelX + panelW / 2, emptyCenterY - 14, 0xFF38BDF8);
                context.method_25300(field_22793, en ? "§7The server state is being refreshed." : "§7L'état du serveur est en cours d'actualisation.", panelX + panelW / 2, emptyCenterY + 6, 0xFFAAAAAA);
            } else if (!mgr.getLastActiveRefreshError().isBlank()) {
                context.method_25300(field_22793, en ? "§c✕ Unable to synchronize Safari / Wild Hunt" : "§c✕ Synchronisation Safari / Wild Hunt impossible", panelX + panelW / 2, emptyCenterY - 20, 0xFFFF6B6B);
                context.method_25300(field_22793, en ? "§7The server state is unknown — reopen this menu to retry." : "§7L'état serveur est inconnu — rouvrez ce menu pour réessayer.", panelX + panelW / 2, emptyCenterY, 0xFFAAAAAA);
                // The raw error text is trimmed to panelW - 120 pixels so a long message cannot
                // spill out of the 80-pixel-inset box.
                context.method_25300(field_22793, "§8" + field_22793.method_27523(mgr.getLastActiveRefreshError(), panelW - 120), panelX + panelW / 2, emptyCenterY + 18, 0xFF666666);
            } else {
                context.method_25300(field_22793, en ? "§e✦ No Safari or Wild Hunt is currently active ✦" : "§e✦ Aucun événement Safari ou Chasse Sauvage n'est actif ✦", panelX + panelW / 2, emptyCenterY - 24, 0xFFF59E0B);
                context.method_25300(field_22793, en ? "§7Stay tuned for the next server-wide hunt announcement!" : "§7Restez à l'affût des prochaines annonces d'événements !", panelX + panelW / 2, emptyCenterY - 4, 0xFFAAAAAA);
                context.method_25300(field_22793, en ? "§8(Check with event organizers or staff for schedule)" : "§8(Consultez les animateurs pour connaître le planning)", panelX + panelW / 2, emptyCenterY + 14, 0xFF666666);
            }
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }

        // ===== 1. ZONE DASHBOARD STATS =====
        int dashY = panelY + 34;
        int dashH = 40;
        int cardGap = 6;
        // Four cards share panelW - 32 with three 6-pixel gaps; e.g. panelW 600 gives (568 - 18) /
        // 4 = 137 pixels per card.
        int dashCardW = (panelW - 32 - cardGap * 3) / 4;

        // Remaining time is clamped at 0 once the end time has passed; minutes are not wrapped
        // into hours, so 125 minutes shows as "125:00".
        long remainingMs = Math.max(0, mgr.getEndTimeMs() - System.currentTimeMillis());
        long remMins = remainingMs / 60000;
        long remSecs = (remainingMs % 60000) / 1000;
        String timerStr = String.format(java.util.Locale.ROOT, "%02d:%02d", remMins, remSecs);

        boolean reroll = mgr.isRerollEnabled();
        // With rerolls disabled the reroll timer is 0 and formats as "00:00", but it is then drawn
        // only in the tooltip path guarded by isRerollEnabled.
        long rerollRemainingMs = reroll ? Math.max(0, mgr.getNextRerollAtMs() - System.currentTimeMillis()) : 0;
        String rerollTimer = formatTimer(rerollRemainingMs);

        // Card 1: Rank
        int c0X = panelX + 16;
        ModernRenderer.drawRoundedRectWithBorder(context, c0X, dashY, dashCardW, dashH, 6, 0x990F172A, 0xFF1E293B, 1);
        context.method_25303(field_22793, en ? "§8RANK" : "§8RANG", c0X + 8, dashY + 5, 0xFFA0AEC0);
        // Rank 1 gets a gold star, 2 white, 3 gold (§6) and any other rank aqua.
        String rankColor = mgr.getMyRank() == 1 ? "§e★ #" : mgr.getMyRank() == 2 ? "§f#" : mgr.getMyRank() == 3 ? "§6#" : "§b#";
        String rankVal = rankColor + mgr.getMyRank();
        context.method_25303(field_22793, rankVal, c0X + 8, dashY + 16, 0xFFFFFFFF);
        
        int rankValW = field_22793.method_1727(rankVal);
        // Participant total is drawn just after the rank's measured width plus 4 pixels, with a "
        // C." suffix in community mode and " J." otherwise.
        String rankTotal = "§8/" + mgr.getTotalParticipants() + (mgr.isCommunityMode() ? " C." : " J.");
        context.method_25303(field_22793, rankTotal, c0X + 8 + rankValW + 4, dashY + 17, 0xFF888888);
        context.method_25303(field_22793, mgr.isLeader() ? (en ? "§aLeader" : "§aEn tête") : (en ? "§7Chasing" : "§7Challenger"), c0X + 8, dashY + 28, 0xFF888888);

        // Card 2: Score
        int c1X = c0X + dashCardW + cardGap;
        ModernRenderer.drawRoundedRectWithBorder(context, c1X, dashY, dashCardW, dashH, 6, 0x990F172A, 0xFF1E293B, 1);
        context.method_25303(field_22793, "§8SCORE", c1X + 8, dashY + 5, 0xFFA0AEC0);
        context.method_25303(field_22793, "§a" + mgr.getMyScore() + " §2Pts", c1X + 8, dashY + 16, 0xFF00FF88);
        // A leader sees the runner-up score to defend against; anyone else sees the score of the
        // leader.
        String leadStr = mgr.isLeader() ? (en ? "§eRunner-up: " + mgr.getRunnerUpScore() + "p" : "§e2ème: " + mgr.getRunnerUpScore() + "p") : (en ? "§7#1: " + mgr.getLeaderScore() + "p" : "§71er: " + mgr.getLeaderScore() + "p");
        context.method_25303(field_22793, leadStr, c1X + 8, dashY + 28, 0xFF888888);

        // Card 3: Captured Targets
        int c2X = c1X + dashCardW + cardGap;
        ModernRenderer.drawRoundedRectWithBorder(context, c2X, dashY, dashCardW, dashH, 6, 0x990F172A, 0xFF1E293B, 1);
        context.method_25303(field_22793, en ? "§8TARGETS" : "§8CIBLES", c2X + 8, dashY + 5, 0xFFA0AEC0);
        // With rerolls on, progress counts only captures in the current rotation; otherwise it
        // uses the event-wide count.
        int myItems = reroll ? mgr.getMyRotationItemsCount() : mgr.getMyItemsCount();
        // Total is floored at 1 only for the ratio, avoiding division by zero; the label still
        // shows the raw total. Example: 3 of 12 with barW 121 fills (int)(121 * 0.25) = 30 pixels.
        int totalTargets = Math.max(1, mgr.getTotalPokemon());
        context.method_25303(field_22793, "§b" + myItems + "§7/§f" + mgr.getTotalPokemon(), c2X + 8, dashY + 16, 0xFF38BDF8);
        
        int barW = dashCardW - 16;
        int barH = 3;
        int barY = dashY + 29;
        float progRatio = Math.min(1f, Math.max(0f, (float)myItems / totalTargets));
        context.method_25294(c2X + 8, barY, c2X + 8 + barW, barY + barH, 0xFF1E293B);
        context.method_25294(c2X + 8, barY, c2X + 8 + (int)(barW * progRatio), barY + barH, primaryAccent);

        // Card 4: Time
        int c3X = c2X + dashCardW + cardGap;
        ModernRenderer.drawRoundedRectWithBorder(context, c3X, dashY, dashCardW, dashH, 6, 0x990F172A, 0xFF1E293B, 1);
        context.method_25303(field_22793, en ? "§8TIME REMAINING" : "§8TEMPS RESTANT", c3X + 8, dashY + 5, 0xFFA0AEC0);
        // Under two minutes the timer colour alternates between red and yellow every 400 ms of
        // wall-clock time.
        boolean urgent = remainingMs < 120000;
        String timeColor = urgent ? (System.currentTimeMillis() / 400 % 2 == 0 ? "§c" : "§e") : "§f";
        context.method_25303(field_22793, timeColor + "⏱ " + timerStr, c3X + 8, dashY + 16, 0xFFFFFFFF);
        if (reroll) {
            context.method_25303(field_22793, "§a↻ " + rerollTimer, c3X + 8, dashY + 28, 0xFF00FF88);
        } else {
            context.method_25303(field_22793, "§8" + (en ? "Event Clock" : "Horloge d'event"), c3X + 8, dashY + 28, 0xFF666666);
        }

        // ===== 2. FILTER TABS HEADER ROW =====
        tabRowY = dashY + dashH + 8;
        tabRowH = 18;

        List<SafariHuntManager.TargetPokemon> allTargets = mgr.getTargetPokemon();
        int totalCount = allTargets.size();
        // Claimed targets are counted once here; the available count is simply the remainder.
        int claimedCount = 0;
        for (SafariHuntManager.TargetPokemon tp : allTargets) {
            if (tp.claimed) claimedCount++;
        }
        int availCount = totalCount - claimedCount;

        tabAllX = panelX + 16;
        // Each tab is its label width plus 16 pixels of padding and starts 6 pixels after the
        // previous one; the hover test includes both edges, as does the click test in
        // method_25402.
        tabAllW = field_22793.method_1727(en ? "All (" + totalCount + ")" : "Tous (" + totalCount + ")") + 16;
        boolean hoverAll = mouseX >= tabAllX && mouseX <= tabAllX + tabAllW && mouseY >= tabRowY && mouseY <= tabRowY + tabRowH;
        // The selected tab gets a dark green fill and accent border; an unselected tab only
        // lightens under the mouse.
        int bgAll = filterMode == FilterMode.ALL ? 0xFF0F2E22 : (hoverAll ? 0xFF1E293B : 0xFF0F172A);
        int borderAll = filterMode == FilterMode.ALL ? primaryAccent : 0xFF334155;
        ModernRenderer.drawRoundedRectWithBorder(context, tabAllX, tabRowY, tabAllW, tabRowH, 4, bgAll, borderAll, 1);
        context.method_25300(field_22793, (filterMode == FilterMode.ALL ? "§a" : "§7") + (en ? "All (" : "Tous (") + totalCount + ")", tabAllX + tabAllW / 2, tabRowY + 5, 0xFFFFFFFF);

        tabAvailX = tabAllX + tabAllW + 6;
        tabAvailW = field_22793.method_1727(en ? "Available (" + availCount + ")" : "Disponibles (" + availCount + ")") + 16;
        boolean hoverAvail = mouseX >= tabAvailX && mouseX <= tabAvailX + tabAvailW && mouseY >= tabRowY && mouseY <= tabRowY + tabRowH;
        int bgAvail = filterMode == FilterMode.AVAILABLE ? 0xFF0F2E22 : (hoverAvail ? 0xFF1E293B : 0xFF0F172A);
        int borderAvail = filterMode == FilterMode.AVAILABLE ? primaryAccent : 0xFF334155;
        ModernRenderer.drawRoundedRectWithBorder(context, tabAvailX, tabRowY, tabAvailW, tabRowH, 4, bgAvail, borderAvail, 1);
        context.method_25300(field_22793, (filterMode == FilterMode.AVAILABLE ? "§a" : "§7") + (en ? "Available (" : "Disponibles (") + availCount + ")", tabAvailX + tabAvailW / 2, tabRowY + 5, 0xFFFFFFFF);

        tabClaimX = tabAvailX + tabAvailW + 6;
        tabClaimW = field_22793.method_1727(en ? "Captured (" + claimedCount + ")" : "Capturés (" + claimedCount + ")") + 16;
        boolean hoverClaim = mouseX >= tabClaimX && mouseX <= tabClaimX + tabClaimW && mouseY >= tabRowY && mouseY <= tabRowY + tabRowH;
        int bgClaim = filterMode == FilterMode.CLAIMED ? 0xFF0F2E22 : (hoverClaim ? 0xFF1E293B : 0xFF0F172A);
        int borderClaim = filterMode == FilterMode.CLAIMED ? primaryAccent : 0xFF334155;
        ModernRenderer.drawRoundedRectWithBorder(context, tabClaimX, tabRowY, tabClaimW, tabRowH, 4, bgClaim, borderClaim, 1);
        context.method_25300(field_22793, (filterMode == FilterMode.CLAIMED ? "§a" : "§7") + (en ? "Captured (" : "Capturés (") + claimedCount + ")", tabClaimX + tabClaimW / 2, tabRowY + 5, 0xFFFFFFFF);

        if (reroll) {
            // The index is shown one-based, so rotation 0 is labelled #1; the text is
            // right-aligned 16 pixels inside the panel edge.
            String rotStr = (en ? "§a↻ Rotation #" : "§a↻ Rotation n°") + (mgr.getRotationIndex() + 1) + " §7· " + (en ? "Next in: §e" : "Suivante dans : §e") + rerollTimer;
            int rotW = field_22793.method_1727(rotStr);
            context.method_25303(field_22793, rotStr, panelX + panelW - 16 - rotW, tabRowY + 5, 0xFFFFFFFF);
        }

        // ===== 3. FILTERED POKEMON CARDS GRID =====
        List<SafariHuntManager.TargetPokemon> displayList = new ArrayList<>();
        for (SafariHuntManager.TargetPokemon tp : allTargets) {
            if (filterMode == FilterMode.AVAILABLE && tp.claimed) continue;
            if (filterMode == FilterMode.CLAIMED && !tp.claimed) continue;
            displayList.add(tp);
        }

        int gridTopOffset = tabRowY + tabRowH + 8;
        int gridX = panelX + 16;
        int gridY = gridTopOffset;
        int gridW = panelW - 32;
        // The grid gets whatever height is left below the tabs, minus 34 pixels kept free for the
        // close button.
        int gridH = panelH - (gridTopOffset - panelY) - 34;

        int cols = 3;
        // Three columns with two 8-pixel gaps; e.g. gridW 568 gives (568 - 16) / 3 = 184.
        int cardW = (gridW - (cols - 1) * 8) / cols;
        int cardH = 54;
        // Rows are rounded up: 7 cards make 3 rows. With a 60-pixel row pitch (54 + 6), gridH 250
        // fits 4 rows, so maxScroll is 0 until there are more than 12 cards.
        int totalRows = (displayList.size() + cols - 1) / cols;
        int visibleRows = Math.max(1, gridH / (cardH + 6));
        int maxScroll = Math.max(0, totalRows - visibleRows);
        // Scroll-wheel input only clamps the lower bound, so the upper bound is enforced here on
        // the next draw.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        int startIdx = scrollOffset * cols;

        SafariHuntManager.TargetPokemon hoveredPokemon = null;

        // Stops either at the visible capacity (cols * visibleRows) or at the end of the filtered
        // list, whichever comes first.
        for (int i = 0; i < cols * visibleRows && (startIdx + i) < displayList.size(); i++) {
            SafariHuntManager.TargetPokemon tp = displayList.get(startIdx + i);
            int row = i / cols;
            int col = i % cols;
            int cx = gridX + col * (cardW + 8);
            int cy = gridY + row * (cardH + 6);

            boolean isHovered = !showInfoModal && mouseX >= cx && mouseX <= cx + cardW && mouseY >= cy && mouseY <= cy + cardH;
            if (isHovered) hoveredPokemon = tp;

            renderPokemonCard(context, cx, cy, cardW, cardH, tp, isHovered, en);
        }

        // Draw Scrollbar if overflowing
        if (maxScroll > 0) {
            int scrollBarX = panelX + panelW - 8;
            int scrollTrackH = gridH;
            context.method_25294(scrollBarX, gridY, scrollBarX + 3, gridY + scrollTrackH, 0xFF1E293B);
            int thumbH = Math.max(16, (int)((visibleRows / (float)totalRows) * scrollTrackH));
            int thumbY = gridY + (int)((scrollOffset / (float)maxScroll) * (scrollTrackH - thumbH));
            context.method_25294(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, primaryAccent);
        }

        // Buttons are drawn after the cards, and the tooltip after the buttons, so the tooltip
        // appears over everything.
        super.method_25394(context, mouseX, mouseY, delta);

        // Draw Hovering Tooltip Above All
        if (hoveredPokemon != null) {
            renderPokemonTooltip(context, hoveredPokemon, mouseX, mouseY, en, mgr, rerollTimer);
        }
    }

    /**
     * Claimed cards keep a fixed emerald border, while unclaimed ones brighten their border under
     * the mouse; the star marker reflects the manager's favorite set.
     */
    private void renderPokemonCard(class_332 ctx, int x, int y, int w, int h, SafariHuntManager.TargetPokemon tp, boolean hover, boolean en) {
        if (tp.claimed) {
            int cardBg = hover ? 0xE0111A28 : 0xD00D1522;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, cardBg, 0xFF10B981, 1);
        } else {
            int cardBg = hover ? 0xE8162235 : 0xD00F172A;
            int borderCol = hover ? 0xFF00FF88 : 0xFF2A4365;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, cardBg, borderCol, 1);
        }

        int pedSize = 40;
        int pedX = x + 6;
        int pedY = y + 7;
        ModernRenderer.drawRoundedRectWithBorder(ctx, pedX, pedY, pedSize, pedSize, 5, 0x8808101D, tp.claimed ? 0xFF10B981 : 0xFF1E293B, 1);

        // Looks for an "icon" sprite first and falls back to "front", with the shiny flag taken
        // from the form; if both lookups are null a placeholder glyph is drawn instead.
        DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(tp.species, "icon", "SHINY".equalsIgnoreCase(tp.form));
        if (sprite == null) sprite = DsBattleSpriteRepository.find(tp.species, "front", "SHINY".equalsIgnoreCase(tp.form));

        int sprSize = 34;
        int sprX = pedX + 3;
        int sprY = pedY + 3;
        if (sprite != null) {
            // Frame advances every 150 ms and wraps at totalFrames, with a floor of 1 against
            // modulo by zero; e.g. 4 frames at time 1000 ms gives 6 % 4 = 2. The source offset
            // steps by sprite.height() per frame, so frames are read as height-sized squares
            // placed side by side.
            int frame = (int)((System.currentTimeMillis() / 150L) % Math.max(1, sprite.totalFrames()));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            ctx.method_25293(sprite.id(), sprX, sprY, sprSize, sprSize, frame * sprite.height(), 0.0f, sprite.height(), sprite.height(), sprite.width(), sprite.height());
        } else {
            ctx.method_25300(field_22793, "✦", pedX + pedSize / 2, pedY + 14, 0xFF38BDF8);
        }

        // Corner badge marks shiny with ★ and radiant with ✦; any other form gets no badge.
        if ("SHINY".equalsIgnoreCase(tp.form)) {
            ctx.method_25303(field_22793, "★", pedX + 2, pedY + 2, 0xFFF59E0B);
        } else if ("RADIANT".equalsIgnoreCase(tp.form)) {
            ctx.method_25303(field_22793, "✦", pedX + 2, pedY + 2, 0xFFE879F9);
        }

        String displayName = DsBattleSpriteRepository.speciesName(tp.species);
        int textX = x + pedSize + 12;

        // Name width is trimmed to leave room for the pedestal and the star; the points colour
        // follows the form, and "(+50%)" appears when rewardMultiplier is above 1.0.
        if (tp.claimed) {
            ctx.method_25303(field_22793, "§a✔ §7" + field_22793.method_27523(displayName, w - (pedSize + 36)), textX, y + 8, 0xFFFFFFFF);
            String byWho = (en ? "By: " : "Par : ") + tp.claimedBy;
            if (!tp.communityName.isBlank()) byWho += " (" + tp.communityName + ")";
            ctx.method_25303(field_22793, "§8" + field_22793.method_27523(byWho, w - (pedSize + 20)), textX, y + 21, 0xFF94A3B8);
            String ptsLabel = ("RADIANT".equalsIgnoreCase(tp.form) ? "§d" : "SHINY".equalsIgnoreCase(tp.form) ? "§e" : "§a") + "+" + tp.points + " Pts" + (tp.rewardMultiplier > 1.0 ? " §6(+50%)" : "");
            ctx.method_25303(field_22793, ptsLabel, textX, y + 34, 0xFFFFFFFF);
        } else {
            ctx.method_25303(field_22793, "§f§l" + field_22793.method_27523(displayName, w - (pedSize + 36)), textX, y + 8, 0xFFFFFFFF);
            // The unclaimed preview uses fixed figures (5/15/30, or 8/23/45 when rewardMultiplier
            // > 1.0), the same numbers the tooltip lists.
            String preview = tp.rewardMultiplier > 1.0 ? "§a8 §7/ §e23★ §7/ §d45✦ §6(+50%)" : "§a5 §7/ §e15★ §7/ §d30✦ §8Pts";
            ctx.method_25303(field_22793, preview, textX, y + 22, 0xFFCBD5E1);
            String available = en ? "§a● Available" : "§a● Disponible";
            ctx.method_25303(field_22793, available, textX, y + 35, 0xFF00FF88);
        }

        // Filled gold star for favorites, an outline only while hovered, nothing otherwise; the
        // click that toggles it is handled for the whole card in method_25402.
        boolean isFav = SafariHuntManager.get().isFavorite(tp.species);
        int starSize = 14;
        int starX = x + w - starSize - 6;
        int starY = y + 6;
        if (isFav) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, starX - 2, starY - 2, starSize + 4, starSize + 4, 4, 0x40F59E0B, 0xFFFFD700, 1);
            ctx.method_25300(field_22793, "★", starX + starSize / 2, starY + 2, 0xFFFFD700);
        } else if (hover) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, starX - 2, starY - 2, starSize + 4, starSize + 4, 4, 0x20FFFFFF, 0x50FFFFFF, 1);
            ctx.method_25300(field_22793, "☆", starX + starSize / 2, starY + 2, 0xFFA0AEC0);
        }
    }

    /**
     * Builds the tooltip as a list of text lines and hands them with the mouse position to
     * ctx.method_51434; the sections depend on claim state, community mode and reroll mode.
     */
    private void renderPokemonTooltip(class_332 ctx, SafariHuntManager.TargetPokemon tp, int mx, int my, boolean en, SafariHuntManager mgr, String rerollTimer) {
        List<class_2561> lines = new ArrayList<>();
        String name = DsBattleSpriteRepository.speciesName(tp.species);
        lines.add(class_2561.method_43470("§a§l✦ " + name + " ✦ §8(" + tp.species + ")"));
        if (tp.rewardMultiplier > 1.0) {
            lines.add(class_2561.method_43470(en ? "§6★ Rare draw · +50% points and rewards" : "§6★ Tirage rare · +50 % de points et récompenses"));
        }

        // Claimed targets show who took them and the points by form; the figures here are fixed
        // per form and do not change with rewardMultiplier.
        if (tp.claimed) {
            lines.add(class_2561.method_43470(en ? "§c✖ Already Captured & Locked" : "§c✖ Déjà Capturé & Verrouillé"));
            lines.add(class_2561.method_43470((en ? "§7Claimed by: §f" : "§7Capturé par : §f") + tp.claimedBy));
            if (!tp.communityName.isBlank()) {
                lines.add(class_2561.method_43470((en ? "§7Community: §d" : "§7Communauté : §d") + tp.communityName));
            }
            String ptsDetails = "RADIANT".equalsIgnoreCase(tp.form) ? "§d+30 Points (Radiant)" : "SHINY".equalsIgnoreCase(tp.form) ? "§e+15 Points (Shiny)" : "§a+5 Points (Normal)";
            lines.add(class_2561.method_43470((en ? "§7Points awarded: " : "§7Points attribués : ") + ptsDetails));
        } else {
            lines.add(class_2561.method_43470(en ? "§a● Available for Capture !" : "§a● Disponible à la capture !"));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§e✦ Rewards Breakdown for this Target:" : "§e✦ Détail des Gains pour cette Cible :"));
            
            // A boosted draw (rewardMultiplier > 1.0) swaps in fixed raised figures: 8/23/45
            // points and 7,500/150,000/375,000 instead of 5/15/30 and 5,000/100,000/250,000.
            int normalPts = tp.rewardMultiplier > 1.0 ? 8 : 5;
            int shinyPts = tp.rewardMultiplier > 1.0 ? 23 : 15;
            int radiantPts = tp.rewardMultiplier > 1.0 ? 45 : 30;
            long normalReward = tp.rewardMultiplier > 1.0 ? 7_500L : 5_000L;
            long shinyReward = tp.rewardMultiplier > 1.0 ? 150_000L : 100_000L;
            long radiantReward = tp.rewardMultiplier > 1.0 ? 375_000L : 250_000L;
            // %,d with Locale.ROOT groups thousands with commas regardless of the player's locale,
            // so 150000 is shown as "150,000".
            lines.add(class_2561.method_43470(String.format(
                    java.util.Locale.ROOT,
                    en
                            ? "  §a• Normal : §f+%d Pts §7· §a%,d PokéDollars §7(in LWRC)"
                            : "  §a• Normale : §f+%d Pts §7· §a%,d PokéDollars §7(en LWRC)",
                    normalPts,
                    normalReward
            )));
            lines.add(class_2561.method_43470(String.format(
                    java.util.Locale.ROOT,
                    en
                            ? "  §e• Shiny  : §f+%d Pts §7· §e%,d PokéDollars §7(in LWRC)"
                            : "  §e• Shiny   : §f+%d Pts §7· §e%,d PokéDollars §7(en LWRC)",
                    shinyPts,
                    shinyReward
            )));
            lines.add(class_2561.method_43470(String.format(
                    java.util.Locale.ROOT,
                    en
                            ? "  §d• Radiant: §f+%d Pts §7· §d%,d PokéDollars §7(in LWRC)"
                            : "  §d• Radiant : §f+%d Pts §7· §d%,d PokéDollars §7(en LWRC)",
                    radiantPts,
                    radiantReward
            )));
            
            if (mgr.isCommunityMode()) {
                lines.add(class_2561.method_43470(en ? "  §d• Community Bonus (All Active Participants):" : "  §d• Bonus Communauté (Tous les Participants Actifs) :"));
                lines.add(class_2561.method_43470(en ? "    §7+2k P$ (Normal) / +50k P$ (Shiny) / +150k P$ (Radiant)" : "    §7+2 000 P$ (Normale) / +50 000 P$ (Shiny) / +150 000 P$ (Radiant)"));
                lines.add(class_2561.method_43470(en ? "    §8(Auto community tech share applies to treasury)" : "    §8(Partage techno auto vers la trésorerie de communauté)"));
            }
            
            lines.add(class_2561.method_43470(en ? "  §e🏆 Top 3 celebrated in global chat at event end!" : "  §e🏆 Top 3 félicité dans le tchat global en fin d'événement !"));
        }

        // The first-come rule block is appended for every target, claimed or not.
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470(en ? "§6⚠ First-Come, First-Served Rule:" : "§6⚠ Règle Premier Arrivé, Premier Servi :"));
        lines.add(class_2561.method_43470(en ? "§7The first player or community to capture" : "§7Le premier joueur ou communauté qui capture"));
        lines.add(class_2561.method_43470(en ? "§7this species locks the points & rewards for all!" : "§7cette espèce bloque les points et gains pour tous !"));

        if (mgr.isRerollEnabled()) {
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§b↻ Next list rotation in: §e" + rerollTimer : "§b↻ Prochaine rotation de liste dans : §e" + rerollTimer));
            lines.add(class_2561.method_43470(en ? "§8(Auto-reroll on empty list or <=20% for 10m)" : "§8(Reroll auto si liste vide ou <=20% depuis 10m)"));
        }

        // Favorite state is read at tooltip time, so the hint matches what a click on the card
        // would do.
        boolean isFav = mgr.isFavorite(tp.species);
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470(isFav ? (en ? "§e★ Pinned in Right HUD (Click to remove)" : "§e★ Épinglé au HUD à droite (Cliquer pour retirer)") : (en ? "§7☆ Click to pin in Right HUD (Max 6 stars)" : "§7☆ Cliquer pour épingler au HUD à droite (Max 6 étoiles)")));

        String zone = "SAFARI".equalsIgnoreCase(mgr.getHuntType()) ? (en ? "Safari World" : "Monde Safari") : (en ? "Wild Worlds & Communities" : "Monde Sauvage & Communautés");
        lines.add(class_2561.method_43470((en ? "§2Location: §f" : "§2Zone Éligible : §f") + zone));

        ctx.method_51434(field_22793, lines, mx, my);
    }

    /**
     * Draws the static rules over the panel inset by 2 pixels, as a two-by-two grid of text tiles.
     */
    private void renderRulesModal(class_332 ctx, int px, int py, int pw, int ph, boolean en) {
        // Modal Glass Background
        ModernRenderer.drawRoundedRectWithBorder(ctx, px + 2, py + 2, pw - 4, ph - 4, 8, 0xF4080E18, 0xFF00FF88, 1);
        ModernRenderer.drawHorizontalGradient(ctx, px + 10, py + 3, pw - 20, 2, 0xFF00FF88, 0xFF00E5FF);

        int cx = px + pw / 2;
        ctx.method_25300(field_22793, en ? "§a§l✦ OFFICIAL SAFARI & WILD HUNT RULES ✦" : "§a§l✦ GUIDE & RÈGLES OFFICIELLES DU SAFARI HUNT ✦", cx, py + 13, 0xFFFFFFFF);
        ctx.method_25300(field_22793, en ? "§7Scoring scale · First-come locks · Auto-rerolls & Community tech share" : "§7Barème de points · Verrouillage des captures · Rerolls auto & Gains communauté", cx, py + 25, 0xFFA0AEC0);

        ModernRenderer.drawHorizontalGradient(ctx, px + 24, py + 36, pw - 48, 1, 0x4000FF88, 0x4000E5FF);

        int gridX = px + 16;
        int gridY = py + 42;
        int gridW = pw - 32;
        int tileGap = 8;
        // Tiles split the width around an 8-pixel gap; height is what remains after 42 pixels of
        // header and 54 reserved at the bottom, floored at 120. Example: ph 390 gives 294, so
        // tileH = (294 - 8) / 2 = 143.
        int tileW = (gridW - tileGap) / 2;
        int reservedBottom = 54;
        int availableGridH = Math.max(120, ph - (gridY - py) - reservedBottom);
        int tileH = (availableGridH - tileGap) / 2;

        // Top Left Card: Eligible Worlds
        int t1X = gridX;
        int t1Y = gridY;
        ModernRenderer.drawRoundedRectWithBorder(ctx, t1X, t1Y, tileW, tileH, 6, 0xEE0D1626, 0xFF1E293B, 1);
        ctx.method_25303(field_22793, en ? "§e🎯 1. Eligible Worlds" : "§e🎯 1. Zones & Éligibilité", t1X + 10, t1Y + 7, 0xFFF59E0B);
        ctx.method_25303(field_22793, en ? "§7• Safari: valid in Safari world." : "§7• Safari : valide au monde Safari.", t1X + 10, t1Y + 20, 0xFFCBD5E1);
        ctx.method_25303(field_22793, en ? "§7• Wild: valid in Wild & Commu." : "§7• Wild : Sauvage & serveurs Commu.", t1X + 10, t1Y + 32, 0xFFCBD5E1);
        ctx.method_25303(field_22793, en ? "§7• Top 3 hunters announced in chat!" : "§7• Podium Top 3 annoncé dans le tchat !", t1X + 10, t1Y + 44, 0xFF94A3B8);
        ctx.method_25303(field_22793, en ? "§7• Draws: 92% base · 5% stage 2 · 3% rare." : "§7• Tirages : 92 % base · 5 % stade 2 · 3 % rare.", t1X + 10, t1Y + 56, 0xFF94A3B8);

        // Top Right Card: Points & PokéDollars scale
        int t2X = t1X + tileW + tileGap;
        int t2Y = gridY;
        ModernRenderer.drawRoundedRectWithBorder(ctx, t2X, t2Y, tileW, tileH, 6, 0xEE0D1626, 0xFF1E293B, 1);
        ctx.method_25303(field_22793, en ? "§a💎 2. Points & LWRC Rewards" : "§a💎 2. Points & Gains en LWRC", t2X + 10, t2Y + 7, 0xFF00FF88);
        ctx.method_25303(field_22793, en ? "§a• Normal : +5 Pts · 5k P$ in LWRC" : "§a• Normale : +5 Pts · 5k P$ en LWRC", t2X + 10, t2Y + 20, 0xFF00FF88);
        ctx.method_25303(field_22793, en ? "§e• Shiny  : +15 Pts · 100k P$ in LWRC" : "§e• Shiny   : +15 Pts · 100k P$ en LWRC", t2X + 10, t2Y + 32, 0xFFF59E0B);
        ctx.method_25303(field_22793, en ? "§d• Radiant: +30 Pts · 250k P$ in LWRC" : "§d• Radiant : +30 Pts · 250k P$ en LWRC", t2X + 10, t2Y + 44, 0xFFE879F9);
        ctx.method_25303(field_22793, en ? "§b• Commu: treasury & participant shares" : "§b• Commu : part Trésorerie & Membres", t2X + 10, t2Y + 56, 0xFF38BDF8);
        ctx.method_25303(field_22793, en ? "§6• Rare draw: +50% points & rewards" : "§6• Tirage rare : +50 % points & gains", t2X + 10, t2Y + 68, 0xFFFFB830);

        // Bottom Left Card: Claiming Lock
        int t3X = gridX;
        int t3Y = gridY + tileH + tileGap;
        ModernRenderer.drawRoundedRectWithBorder(ctx, t3X, t3Y, tileW, tileH, 6, 0xEE0D1626, 0xFF1E293B, 1);
        ctx.method_25303(field_22793, en ? "§6🔒 3. Claim Lock Rule" : "§6🔒 3. Règle du Verrouillage", t3X + 10, t3Y + 7, 0xFFF59E0B);
        ctx.method_25303(field_22793, en ? "§7• First-come, first-served !" : "§7• Premier arrivé, premier servi !", t3X + 10, t3Y + 20, 0xFFCBD5E1);
        ctx.method_25303(field_22793, en ? "§7• Captured target is locked for all." : "§7• Cible capturée verrouillée pour tous.", t3X + 10, t3Y + 32, 0xFFCBD5E1);
        ctx.method_25303(field_22793, en ? "§7• Subsequent catches yield 0 pts." : "§7• Pas de double validation.", t3X + 10, t3Y + 44, 0xFF94A3B8);

        // Bottom Right Card: Rotation Resets & Victory types
        int t4X = t3X + tileW + tileGap;
        int t4Y = t3Y;
        ModernRenderer.drawRoundedRectWithBorder(ctx, t4X, t4Y, tileW, tileH, 6, 0xEE0D1626, 0xFF1E293B, 1);
        ctx.method_25303(field_22793, en ? "§b↻ 4. Reroll & Victory Modes" : "§b↻ 4. Rerolls & Modes Victoire", t4X + 10, t4Y + 7, 0xFF38BDF8);
        ctx.method_25303(field_22793, en ? "§7• Reroll: 30m / Empty / <=20% 10m." : "§7• Reroll : 30m / Vide / <=20% 10m.", t4X + 10, t4Y + 20, 0xFFCBD5E1);
        ctx.method_25303(field_22793, en ? "§7• Time Attack: win when time ends." : "§7• Chrono : victoire fin du temps.", t4X + 10, t4Y + 32, 0xFFCBD5E1);
        ctx.method_25303(field_22793, en ? "§7• Battle: target points threshold." : "§7• Battle : objectif de points.", t4X + 10, t4Y + 44, 0xFFCBD5E1);
        ctx.method_25303(field_22793, en ? "§7• End of List: highest score wins." : "§7• Fin de liste : plus haut score gagne.", t4X + 10, t4Y + 56, 0xFF94A3B8);

        // Footer hint sits at ph - 48, just above the widened return button placed at ph - 30 in
        // modal mode.
        ctx.method_25300(field_22793, en ? "§8(Click ✕ in top-right or Return button below to resume hunt)" : "§8(Cliquez sur ✕ en haut ou sur Retour ci-dessous pour revenir)", cx, py + ph - 48, 0xFFA0AEC0);
    }

    /**
     * Order of handling: modal first, then tabs, then cards, and finally the default handling
     * through super.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // With the modal open, a click outside the panel only closes it and is consumed; inside,
        // it goes to super so the visible buttons still work.
        if (showInfoModal) {
            int panelW = Math.min(600, this.field_22789 - 20);
            int panelH = Math.min(390, this.field_22790 - 20);
            int panelX = (this.field_22789 - panelW) / 2;
            int panelY = (this.field_22790 - panelH) / 2;
            if (mouseX < panelX || mouseX > panelX + panelW || mouseY < panelY || mouseY > panelY + panelH) {
                showInfoModal = false;
                return true;
            }
            return super.method_25402(mouseX, mouseY, button);
        }

        // Check Filter Tabs
        if (mouseY >= tabRowY && mouseY <= tabRowY + tabRowH) {
            class_310 mc = class_310.method_1551();
            if (mouseX >= tabAllX && mouseX <= tabAllX + tabAllW) {
                if (filterMode != FilterMode.ALL) {
                    filterMode = FilterMode.ALL;
                    scrollOffset = 0;
                    if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.8f, 1.0f);
                }
                return true;
            }
            if (mouseX >= tabAvailX && mouseX <= tabAvailX + tabAvailW) {
                if (filterMode != FilterMode.AVAILABLE) {
                    filterMode = FilterMode.AVAILABLE;
                    scrollOffset = 0;
                    if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.8f, 1.0f);
                }
                return true;
            }
            if (mouseX >= tabClaimX && mouseX <= tabClaimX + tabClaimW) {
                if (filterMode != FilterMode.CLAIMED) {
                    filterMode = FilterMode.CLAIMED;
                    scrollOffset = 0;
                    if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.8f, 1.0f);
                }
                return true;
            }
        }

        // Clicking a card toggles it as a HUD favorite
        if (button == 0) {
            int panelW = Math.min(600, this.field_22789 - 20);
            int panelH = Math.min(390, this.field_22790 - 20);
            int panelX = (this.field_22789 - panelW) / 2;
            int panelY = (this.field_22790 - panelH) / 2;

            int gridTopOffset = tabRowY + tabRowH + 8;
            int gridX = panelX + 16;
            int gridY = gridTopOffset;
            int gridW = panelW - 32;
            int gridH = panelH - (gridTopOffset - panelY) - 34;
            int cols = 3;
            int cardW = (gridW - (cols - 1) * 8) / cols;
            int cardH = 54;

            SafariHuntManager mgr = SafariHuntManager.get();
            List<SafariHuntManager.TargetPokemon> allTargets = mgr.getTargetPokemon();
            List<SafariHuntManager.TargetPokemon> displayList = new ArrayList<>();
            for (SafariHuntManager.TargetPokemon tp : allTargets) {
                if (filterMode == FilterMode.AVAILABLE && tp.claimed) continue;
                if (filterMode == FilterMode.CLAIMED && !tp.claimed) continue;
                displayList.add(tp);
            }

            int visibleRows = Math.max(1, gridH / (cardH + 6));
            // scrollOffset is used as left by the last draw, which already clamped it into range.
            int startIdx = scrollOffset * cols;
            boolean en = LanguageUtil.isEnglish();

            for (int i = 0; i < cols * visibleRows && (startIdx + i) < displayList.size(); i++) {
                SafariHuntManager.TargetPokemon tp = displayList.get(startIdx + i);
                int row = i / cols;
                int col = i % cols;
                int cx = gridX + col * (cardW + 8);
                int cy = gridY + row * (cardH + 6);

                if (mouseX >= cx && mouseX <= cx + cardW && mouseY >= cy && mouseY <= cy + cardH) {
                    class_310 mc = class_310.method_1551();
                    // Removing a favorite is always allowed; adding is refused once 6 are pinned,
                    // with a different sound and a warning. The count in each message is read
                    // after the toggle, so it shows the new total.
                    boolean wasFav = mgr.isFavorite(tp.species);
                    String displayName = DsBattleSpriteRepository.speciesName(tp.species);
                    if (wasFav) {
                        mgr.toggleFavorite(tp.species);
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.9f, 0.9f);
                            mc.field_1724.method_7353(class_2561.method_43470(en ? "§e★ Removed §f" + displayName + " §efrom HUD favorites (" + mgr.getFavoriteSpecies().size() + "/6)." : "§e★ §f" + displayName + " §eretiré des favoris HUD (" + mgr.getFavoriteSpecies().size() + "/6)."), true);
                        }
                        return true;
                    } else {
                        if (mgr.getFavoriteSpecies().size() >= 6) {
                            if (mc.field_1724 != null) {
                                mc.field_1724.method_5783(class_3417.field_14624.comp_349(), 1.0f, 0.8f);
                                mc.field_1724.method_7353(class_2561.method_43470(en ? "§c[Safari Hunt] Maximum 6 favorites reached for the HUD!" : "§c[Safari Hunt] Maximum 6 favoris autorisés pour le HUD !"), true);
                            }
                            return true;
                        }
                        mgr.toggleFavorite(tp.species);
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_5783(class_3417.field_14627, 0.8f, 1.4f);
                            mc.field_1724.method_7353(class_2561.method_43470(en ? "§a★ Added §f" + displayName + " §ato HUD favorites (" + mgr.getFavoriteSpecies().size() + "/6)!" : "§a★ §f" + displayName + " §aajouté aux favoris HUD (" + mgr.getFavoriteSpecies().size() + "/6) !"), true);
                        }
                        return true;
                    }
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Any non-zero vertical scroll moves exactly one row regardless of its size; a positive value
     * moves toward the first row. Only the lower bound is clamped here, the upper one on the next
     * draw.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (vertical != 0) {
            scrollOffset = Math.max(0, scrollOffset - (int) Math.signum(vertical));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * With the modal open, keyCode 256 closes the modal instead of reaching super; any other key,
     * or any key with the modal closed, is passed on.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (showInfoModal && (keyCode == 256 || keyCode == 256)) {
            showInfoModal = false;
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Returns to the parent screen rather than simply closing; with a null parent this clears the
     * screen.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Truncates to whole seconds and zero-pads both parts to two digits; minutes are not capped,
     * so 3,725,000 ms gives 3725 s and "62:05". Negative input is clamped to "00:00".
     */
    private static String formatTimer(long remainingMs) {
        long totalSeconds = Math.max(0L, remainingMs / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return (minutes < 10L ? "0" : "") + minutes + ":" + (seconds < 10L ? "0" : "") + seconds;
    }
}
