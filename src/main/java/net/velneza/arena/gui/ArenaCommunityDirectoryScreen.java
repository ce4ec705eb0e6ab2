/*
 * Lists the arenas of type COMMUNITY fetched from the API client and lets the player pick one and
 * open its receptionist screen. method_25426 adds the buttons, resets the list state and starts
 * the fetch; the fetch callback fills the list on the client thread and ends the loading state.
 * Clicks on a row set selectedIndex, the wheel moves scrollOffset, and method_25394 draws the rows
 * from scrollOffset using the same geometry as the click test.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.client.gui.LeagueUI;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Directory of community arenas; the selected entry opens its receptionist screen.
 */
@Environment(EnvType.CLIENT)
public class ArenaCommunityDirectoryScreen extends class_437 {

    private final class_437 parent;
    /**
     * Holds only the community arenas from the last fetch, in the order the API returned them.
     */
    private final List<ArenaDefinition> list = new ArrayList<>();
    private boolean loading = true;

    /**
     * Absolute index into list, not into the visible rows; -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private int scrollOffset = 0;

    private static final int PANEL_W = 360;
    private static final int PANEL_H = 240;
    // Rows that fit between the list top (py + 42) and the visit button (py + PANEL_H - 30).
    private static final int VISIBLE_ROWS = (PANEL_H - 72) / 22;

    public ArenaCommunityDirectoryScreen(class_437 parent) {
        super(class_2561.method_43470("Annuaire des Arènes"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        // Each build, including a rebuild on resize, clears the selection and scroll position and
        // fetches the list again.
        this.loading = true;
        this.selectedIndex = -1;
        this.scrollOffset = 0;

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        boolean isEn = LanguageUtil.isEnglish();

        // Close X button
        this.method_37063(new LeagueButton(px + PANEL_W - 22, py + 8, 14, 14, class_2561.method_43470("×"), btn -> this.method_25419(), 2));

        // Visits receptionist for selected entry
        this.method_37063(new LeagueButton(cx - 80, py + PANEL_H - 30, 160, 20, class_2561.method_43470(isEn ? "Visit Receptionist" : "Visiter le Secrétariat"), btn -> {
            openSelectedReceptionist();
        }, 0));

        // The callback is moved onto the client thread with execute before it touches list and
        // loading, which method_25394 and the mouse handlers read.
        VelneZaMod.getArenaApiClient().fetchArenas().thenAccept(arenas -> this.field_22787.execute(() -> {
            this.loading = false;
            this.list.clear();
            // A null result leaves an empty list, which is shown as the empty state; the type is
            // matched ignoring case.
            if (arenas != null) {
                for (ArenaDefinition def : arenas) {
                    if ("COMMUNITY".equalsIgnoreCase(def.type)) {
                        this.list.add(def);
                    }
                }
            }
        }));
    }

    private void openSelectedReceptionist() {
        // The bounds check makes the button do nothing when there is no selection.
        if (selectedIndex >= 0 && selectedIndex < list.size()) {
            ArenaDefinition def = list.get(selectedIndex);
            // Opens the receptionist for the arena's canonical id in place of this screen.
            class_310.method_1551().method_1507(new ArenaReceptionistScreen(def.canonicalId()));
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        int listX = px + 15;
        int listY = py + 42;
        int listW = PANEL_W - 30;
        int itemH = 22;

        if (mouseX >= listX && mouseX <= listX + listW) {
            if (!loading) {
                // With PANEL_H 240, VISIBLE_ROWS is 168 / 22 = 7, and the loop also stops at the
                // last arena; with 10 arenas and scrollOffset 3, rows 0 to 6 map to arenas 3 to 9.
                for (int i = 0; i < Math.min(VISIBLE_ROWS, list.size() - scrollOffset); i++) {
                    int iy = listY + i * itemH;
                    // Both bounds are inclusive, so a y exactly on the line between two rows
                    // selects the upper one.
                    if (mouseY >= iy && mouseY <= iy + itemH) {
                        // Clicks outside the rows fall through to the buttons and leave the
                        // selection unchanged.
                        this.selectedIndex = scrollOffset + i;
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                        return true;
                    }
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling moves one row per event whatever the wheel amount: with 10 arenas maxOffset is
        // 3, and a positive vertical amount lowers the offset toward 0.
        int maxOffset = Math.max(0, list.size() - VISIBLE_ROWS);
        this.scrollOffset = Math.max(0, Math.min(maxOffset, this.scrollOffset - (int) Math.signum(verticalAmount)));
        // The event is always consumed, even when the offset is already at a limit.
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1.0f);

        boolean isEn = LanguageUtil.isEnglish();
        LeagueUI.header(ctx, this.field_22793, px, py, PANEL_W, isEn ? "COMMUNITY DIRECTORY" : "ANNUAIRE COMMUNAUTAIRE", null, 1.0f);

        // While loading, the list and the selection highlight are skipped, but the buttons are
        // still drawn.
        if (this.loading) {
            ctx.method_25300(this.field_22793, isEn ? "Loading directory..." : "Chargement de l'annuaire...", cx, cy, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        if (this.list.isEmpty()) {
            LeagueUI.emptyState(ctx, this.field_22793, px + 10, py + 40, PANEL_W - 20, 160, 
                isEn ? "No community gyms found." : "Aucune arène communautaire trouvée.", 1.0f);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        int listX = px + 15;
        int listY = py + 42;
        int itemH = 22;

        // Up to VISIBLE_ROWS rows are drawn from scrollOffset: each row is placed 22 pixels below the previous one.
        for (int i = 0; i < Math.min(VISIBLE_ROWS, list.size() - scrollOffset); i++) {
            ArenaDefinition def = list.get(scrollOffset + i);
            int iy = listY + i * itemH;
            boolean hovered = mx >= listX && mx <= listX + PANEL_W - 30 && my >= iy && my <= iy + itemH;
            // A row is highlighted when it is hovered or when it holds the selected arena.
            LeagueUI.listRow(ctx, listX, iy, PANEL_W - 30, itemH, hovered || scrollOffset + i == selectedIndex, 1.0f);

            // Active tag
            String activeStr = def.active ? "§a[ACTIF]" : "§c[INACTIF]";
            String text = def.name + " (" + def.pokemonType + ") " + activeStr;
            ctx.method_51433(this.field_22793, text, listX + 8, iy + 7, 0xFFFFFFFF, false);
        }

        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(this.parent);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }

    private static class LeagueButton extends class_4185 {
        private final int variant;
        protected LeagueButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress, int variant) {
            super(x, y, w, h, label, onPress, class_4185.field_40754);
            this.variant = variant;
        }
        @Override
        protected void method_48579(class_332 ctx, int mx, int my, float delta) {
            // Draws through LeagueUI with the hover state, the active state and the variant; the
            // close button uses variant 2 and the visit button variant 0.
            LeagueUI.drawLeagueButton(ctx, class_310.method_1551().field_1772, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                this.method_25369().getString(), this.method_49606(), this.field_22763, variant, 1.0f);
        }
    }
}
