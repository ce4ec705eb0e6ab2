/*
 * Shows a help panel with four fixed lines of text in the current language, plus two buttons. One
 * button opens the player tutorial. The other, like any close of this screen, returns to the side
 * menu through the overridden close method.
 */
package net.velneza.client.gui;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Help from the side menu: where to find the player guide and how to reach support. Back returns
 * to the side menu.
 */
public final class LeagueHelpScreen extends class_437 {
    private static final int PANEL_W = 360, PANEL_H = 190;

    public LeagueHelpScreen() {
        super(class_2561.method_43470("VelneZa Help"));
    }

    @Override
    protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        // The panel is centred like in render, but the buttons use a fixed offset of 150 instead
        // of the clamped height.
        int x = (field_22789 - Math.min(PANEL_W, field_22789 - 20)) / 2, y = (field_22790 - Math.min(PANEL_H, field_22790 - 20)) / 2;
        method_37063(new LeagueButton(x + 14, y + 150, 120, 20, class_2561.method_43470(en ? "Player guide" : "Guide du joueur"),
                ignored -> field_22787.method_1507(new VelneZaTutorialScreen()), 0));
        method_37063(new LeagueButton(x + 140, y + 150, 70, 20, class_2561.method_43470(en ? "Back" : "Retour"), ignored -> method_25419(), 2));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25420(ctx, mouseX, mouseY, delta);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(PANEL_W, field_22789 - 20), h = Math.min(PANEL_H, field_22790 - 20);
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D1524);
        ctx.method_25294(x, y, x + w, y + 1, 0xFFA855F7);
        ctx.method_25303(field_22793, en ? "HELP" : "AIDE", x + 14, y + 12, 0xFFE8EDF5);
        // Rebuilt on every frame, so a language change shows on the next frame without
        // re-initialising the screen.
        String[] lines = en ? new String[] {
                "The player guide explains the phone, the league, events and the PC.",
                "Support: §e/velneza ticket new <type> <message>",
                "Your tickets: §e/velneza ticket list",
                "Open this menu at any time from the side menu."
        } : new String[] {
                "Le guide du joueur présente le téléphone, la ligue, les événements et le PC.",
                "Support : §e/velneza ticket new <type> <message>",
                "Vos tickets : §e/velneza ticket list",
                "Ce menu reste accessible depuis le menu latéral."
        };
        // Rows are 16 pixels apart, starting 34 pixels below the panel top.
        for (int i = 0; i < lines.length; i++) ctx.method_25303(field_22793, lines[i], x + 14, y + 34 + i * 16, 0xFF8A9BB8);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Left empty so the base render does not draw the background again over the panel; the render
     * method draws it once, first.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    /**
     * The Back button calls this method, so it reaches the side menu instead of leaving the screen
     * stack empty.
     */
    @Override
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(new LeagueSideMenuScreen()); }
}
