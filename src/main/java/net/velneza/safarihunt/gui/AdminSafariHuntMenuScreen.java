/*
 * Admin hub for the hunt event: it links to the creation screen and, when SafariHuntManager
 * reports an active event, offers reroll, normal finish and force stop. Those buttons send the
 * manager's event id to SafariHuntApi, and each reply handler calls refreshActiveEvent. The status
 * text is read from the manager each frame, while the buttons only reflect the state seen at init.
 * openDeferred is the entry point from outside and opens the screen after a short delay on the
 * client thread.
 */
package net.velneza.safarihunt.gui;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.safarihunt.SafariHuntApi;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class AdminSafariHuntMenuScreen extends class_437 {
    private final class_437 parent;

    public AdminSafariHuntMenuScreen(class_437 parent) { 
        super(class_2561.method_43470("Safari Hunt Admin Menu")); 
        this.parent = parent; 
    }

    /**
     * Opens with no parent, so closing the menu leaves no screen open.
     */
    public static void openDeferred() {
        openDeferred(null);
    }

    public static void openDeferred(class_437 parent) {
        class_310 mc =
                class_310.method_1551();
        // Does nothing when no client instance is available.
        if (mc == null) return;
        // When the current screen is a class_408 it is closed right away, before the delayed open.
        if (mc.field_1755 instanceof class_408)
            mc.method_1507(null);
        // Waits 100 ms on a background executor, then hands control back to the client thread
        // through mc.execute so the screen change runs there.
        CompletableFuture
            .delayedExecutor(
                100L,
                TimeUnit.MILLISECONDS
            )
            .execute(() ->
        mc.execute(() -> {
            // If there is no player by then, the menu is not opened.
            if (mc.field_1724 == null) return;
            mc.method_1507(new AdminSafariHuntMenuScreen(parent));
        })
            );
    }
    

    @Override
    protected void method_25426() {
        super.method_25426(); this.method_37067();
        boolean en = LanguageUtil.isEnglish();
        // The panel is capped at 460x280 with a 20 px margin. The render method must use the same
        // numbers.
        int panelW = Math.min(460, this.field_22789 - 40), panelH = Math.min(280, this.field_22790 - 40);
        int panelX = (this.field_22789 - panelW) / 2, panelY = (this.field_22790 - panelH) / 2;

        // Bouton d'accès direct à la page de création / configuration
        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✦ Configure & Start Safari Hunt ✦" : "✦ Configurer & Lancer Safari Hunt ✦"), btn -> {
            // This screen becomes the parent, so cancelling or launching in the creation screen
            // returns here.
            if (this.field_22787 != null) this.field_22787.method_1507(new AdminSafariHuntCreateScreen(this));
        }).method_46434(panelX + 20, panelY + 85, panelW - 40, 24).method_46431());

        // The event controls exist only if an event was known to be active when init ran. A state
        // change reported later shows up only after the next init.
        if (SafariHuntManager.get().hasActiveEvent()) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "↻ Reroll Target List" : "↻ Reroll la liste de cibles"), btn -> {
                // The reply flag is not checked, so the sound and the refresh happen whether or
                // not the reroll succeeded.
                SafariHuntApi.rerollEvent(SafariHuntManager.get().getEventId(), success -> {
                    if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                    SafariHuntManager.get().refreshActiveEvent();
                });
            }).method_46434(panelX + 20, panelY + 115, panelW - 40, 22).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "■ Finish Event (Normal)" : "■ Clôturer l'Événement"), btn -> {
                // After the reply the manager is refreshed and the menu returns to its parent. The
                // success flag is not checked.
                SafariHuntApi.finishEvent(SafariHuntManager.get().getEventId(), success -> {
                    if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);
                    SafariHuntManager.get().refreshActiveEvent();
                    this.method_25419();
                });
            }).method_46434(panelX + 20, panelY + 145, (panelW - 50) / 2, 22).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✖ Force Stop" : "✖ Arrêt Forcé"), btn -> {
                // Same flow as the normal finish but without a sound.
                SafariHuntApi.forceFinishEvent(SafariHuntManager.get().getEventId(), success -> {
                    SafariHuntManager.get().refreshActiveEvent();
                    this.method_25419();
                });
            }).method_46434(panelX + 30 + (panelW - 50) / 2, panelY + 145, (panelW - 50) / 2, 22).method_46431());
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Close" : "Fermer"), btn -> method_25419())
                .method_46434(panelX + panelW / 2 - 50, panelY + panelH - 30, 100, 20).method_46431());
        
        // Runs on every init, including resizes, so reopening or resizing the menu also refreshes
        // the event state.
        SafariHuntManager.get().refreshActiveEvent();
    }

    /**
     * Left empty so that only the dim fill drawn in the render method shows behind the panel.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);
        boolean en = LanguageUtil.isEnglish();
        int panelW = Math.min(460, this.field_22789 - 40), panelH = Math.min(280, this.field_22790 - 40);
        int panelX = (this.field_22789 - panelW) / 2, panelY = (this.field_22790 - panelH) / 2;

        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0101824);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, 0xFF00FF88);

        context.method_25303(this.field_22793, en ? "§a§lSAFARI / WILD HUNT — ADMIN PANEL" : "§a§lSAFARI & WILD HUNT — GESTION ADMIN", panelX + 20, panelY + 16, 0xFFFFFFFF);

        SafariHuntManager mgr = SafariHuntManager.get();
        if (mgr.hasActiveEvent()) {
            // Title, hunt type and mode come straight from the manager on each frame.
            String info = (en ? "§a● Active Event: §e" : "§a● Événement en cours : §e") + mgr.getTitle() + " §7(" + mgr.getHuntType() + " · " + mgr.getMode() + ")";
            context.method_25303(this.field_22793, info, panelX + 20, panelY + 36, 0xFFFFFFFF);
            
            String winModeLabel;
            if ("BATTLE".equals(mgr.getWinMode())) {
                winModeLabel = en ? "Battle Mode" : "Mode Battle";
            } else if ("END_OF_LIST".equals(mgr.getWinMode())) {
                // A missing or non-positive max is shown as 1, e.g. max 0 on list 1 reads "Round
                // 1/1".
                int maxL = mgr.getMaxLists() > 0 ? mgr.getMaxLists() : 1;
                winModeLabel = (en ? "End of List (Round " : "Fin de liste (Round ") + mgr.getCurrentList() + "/" + maxL + ")";
            } else {
                winModeLabel = en ? "Time Attack" : "Chronomètre";
            }
            
            String progress = (en ? "§7Targets: §b" : "§7Pokémon cibles : §b") + mgr.getTargetPokemon().size() + (en ? " species · " : " espèces · ") + winModeLabel;
            // The rotation index is shown one-based, so an index of 0 appears as "#1".
            if (mgr.isRerollEnabled()) progress += (en ? " · Auto reroll 30 min · Rotation #" : " · Reroll auto 30 min · Rotation n°") + (mgr.getRotationIndex() + 1);
            context.method_25303(this.field_22793, progress, panelX + 20, panelY + 50, 0xFFAAAAAA);
        } else {
            context.method_25303(this.field_22793, en ? "§7No Safari or Wild Hunt currently running." : "§7Aucun Safari ou Wild Hunt en cours.", panelX + 20, panelY + 40, 0xFF888888);
        }

        // Called last so the buttons are drawn over the panel and the text.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Returns to the parent screen. From the no-argument openDeferred the parent is null, which
     * leaves no screen open.
     */
    @Override public void method_25419() { if (this.field_22787 != null) this.field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
