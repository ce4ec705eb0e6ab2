/*
 * Lets the player choose the display time zone from DisplayTimeZone's presets, shown as a
 * two-column grid of buttons inside a centred panel. Clicking a preset stores its id in the
 * config, saves it through AutoConfig and rebuilds the widgets, so the check mark moves to the new
 * choice. The init method and the render method compute the same panel geometry separately, so
 * they must be changed together. Closing returns to the parent screen.
 */
package net.velneza.client.gui;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class TimeZoneSelectionScreen extends class_437 {
    private final class_437 parent;

    public TimeZoneSelectionScreen(class_437 parent) {
        super(class_2561.method_43470("VelneZa Time Zone"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Widgets must be cleared first because each click calls this method again; without it,
        // buttons would pile up on every rebuild.
        method_37067();
        boolean en = LanguageUtil.isEnglish();
        int panelW = Math.min(420, field_22789 - 20);
        int panelH = Math.min(238, field_22790 - 20);
        int x = (field_22789 - panelW) / 2;
        int y = (field_22790 - panelH) / 2;
        int gap = 6, colW = (panelW - 32 - gap) / 2;
        // Row height is (panelH − 66) / 8, clamped to 16..20; with panelH = 238 this gives 21,
        // clamped to 20.
        int rowH = Math.max(16, Math.min(20, (panelH - 66) / 8));
        String current = net.velneza.util.DisplayTimeZone.id();
        for (int i = 0; i < net.velneza.util.DisplayTimeZone.PRESETS.size(); i++) {
            net.velneza.util.DisplayTimeZone.Preset preset = net.velneza.util.DisplayTimeZone.PRESETS.get(i);
            // Presets fill the left column first, then the right: index 3 goes to column 1, row 1.
            int col = i % 2, row = i / 2;
            String label = en ? preset.labelEn() : preset.labelFr();
            LeagueButton button = new LeagueButton(x + 14 + col * (colW + gap), y + 39 + row * (rowH + 2), colW, rowH,
                    class_2561.method_43470((preset.id().equals(current) ? "✓ " : "") + label), ignored -> {
                        net.velneza.config.VelneZaConfig.get().displayTimeZone = preset.id();
                        me.shedaniel.autoconfig.AutoConfig.getConfigHolder(net.velneza.config.VelneZaConfig.class).save();
                        // Rebuilding right after saving lets the fresh DisplayTimeZone.id() move
                        // the "✓" prefix to the new preset.
                        method_25426();
                    }, preset.id().equals(current) ? 0 : 2);
            method_37063(button);
        }
        method_37063(new LeagueButton(x + panelW - 84, y + panelH - 25, 70, 18, class_2561.method_43470(en ? "Back" : "Retour"), ignored -> method_25419(), 2));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The background is drawn explicitly because the override below is empty. The panel and
        // text go on next, and super.method_25394 draws the buttons last, on top.
        super.method_25420(ctx, mouseX, mouseY, delta);
        boolean en = LanguageUtil.isEnglish();
        int panelW = Math.min(420, field_22789 - 20);
        int panelH = Math.min(238, field_22790 - 20);
        int x = (field_22789 - panelW) / 2;
        int y = (field_22790 - panelH) / 2;
        ctx.method_25294(x, y, x + panelW, y + panelH, 0xFF0D1524);
        ctx.method_25294(x, y, x + panelW, y + 1, 0xFF3A7BD5);
        ctx.method_25303(field_22793, en ? "DISPLAY TIME ZONE" : "FUSEAU HORAIRE D’AFFICHAGE", x + 14, y + 12, 0xFFE8EDF5);
        ctx.method_25303(field_22793, en ? "Schedules are converted; server rules remain on France time." : "Les horaires sont convertis ; les règles serveur restent en heure France.", x + 14, y + 25, 0xFF8A9BB8);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Left empty so the base render does not draw the background again over the panel; the render
     * method draws it once, first.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
}
