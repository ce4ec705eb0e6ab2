/*
 * Runs one treasure map: a square grid drawn over a map texture, where clicking a hidden cell
 * costs tokens and asks BackendSync to dig it. Mouse handling and drawing derive the same grid
 * geometry from the screen size and the map's grid_size. Results are stored by cell index for
 * drawing. A busy flag blocks new digs until the backend answers; the reply then updates the
 * parent's token count, records the cell and sets a status line. The token balance lives in the
 * parent LeagueCasinoScreen, while revealed cells and messages live only in this instance.
 */
package net.velneza.client.gui;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoTreasure extends class_437 {

    /**
     * The token balance is read from here for display and the affordability check, and replaced
     * after each dig.
     */
    private final LeagueCasinoScreen parent;
    /**
     * Map definition from the selection screen. Its id, grid_size and cost_per_click drive
     * requests and layout.
     */
    private final BackendSync.TreasureMapInfo mapInfo;
    
    private static final int PANEL_W = 340;
    private static final int PANEL_H = 360;
    
    private static final int C_BG     = 0xFF2A1C14;
    private static final int C_BORDER = 0xFF5D4037;
    private static final int C_GOLD   = 0xFFF5C842;
    private static final int C_WHITE  = 0xFFECEAE2;
    
    /**
     * Maps a cell index (row * gridSize + column) to the backend's result. Entries are only ever
     * added, so a dug cell stays drawn and cannot be clicked again while this screen object lives.
     */
    private final Map<Integer, BackendSync.TreasureCell> revealedCells = new HashMap<>();
    /**
     * True from sending a dig until either callback runs. While it is set, clicks bypass the grid
     * and the hover highlight is off.
     */
    private boolean isBusy = false;
    /**
     * An empty message means no status line is drawn.
     */
    private String lastMsg = "";
    private int lastMsgColor = C_WHITE;

    private static final class_2960 TEX_MAP = class_2960.method_60655("velneza", "textures/gui/casino/treasure_map_bg.png");

    public LeagueCasinoTreasure(LeagueCasinoScreen parent, BackendSync.TreasureMapInfo mapInfo) {
        super(class_2561.method_43470("Exploration"));
        this.parent = parent;
        this.mapInfo = mapInfo;
    }

    @Override
    protected void method_25426() {
        method_37067();
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        
        // Back opens a new selection screen, so reopening a map starts with no revealed cells.
        method_37063(new LBtn(px + 10, py + 10, 60, 20, class_2561.method_43470("← Retour"), btn -> field_22787.method_1507(new LeagueCasinoTreasureSelect(parent))));
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        
        ctx.method_25294(px, py, px + PANEL_W, py + PANEL_H, 0xFF171C2B);
        LeagueCasinoScreen.renderGlobalBackground(ctx, px, py, PANEL_W, PANEL_H);
        
        // The map area is a fixed 250 px square, centred and shifted 10 px down. method_25402
        // recomputes these offsets and must stay in step.
        int mapSize = 250;
        int mxOff = cx - mapSize / 2;
        int myOff = cy - mapSize / 2 + 10;
        
        ctx.method_25294(mxOff - 2, myOff - 2, mxOff + mapSize + 2, myOff + mapSize + 2, C_BORDER);
        ctx.method_25294(mxOff, myOff, mxOff + mapSize, myOff + mapSize, C_BG);
        ctx.method_25290(TEX_MAP, mxOff, myOff, 0, 0, mapSize, mapSize, mapSize, mapSize);
        
        ctx.method_25300(field_22793, mapInfo.name.toUpperCase(), cx, py + 15, C_GOLD);
        
        String bal = "Tokens: " + parent.getPlayerTokens();
        ctx.method_51433(field_22793, bal, px + PANEL_W - field_22793.method_1727(bal) - 12, py + 15, C_GOLD, false);

        // A grid_size of 0 or less falls back to 10. Cell size uses integer division: 10 gives 25
        // px cells, while 12 gives 20 px, so the grid spans 240 px and leaves a 10 px strip of map
        // on the right and bottom.
        int gridSize = mapInfo.grid_size > 0 ? mapInfo.grid_size : 10;
        int cellSize = mapSize / gridSize;
        
        for (int r = 0; r < gridSize; r++) {
            for (int c = 0; c < gridSize; c++) {
                int cellX = mxOff + c * cellSize;
                int cellY = myOff + r * cellSize;
                // Row-major index: row 3, column 2 on a 10 grid is 32, the same key stored when
                // that cell is dug.
                int idx = r * gridSize + c;
                
                boolean hovered = mx >= cellX && mx < cellX + cellSize && my >= cellY && my < cellY + cellSize;
                
                if (revealedCells.containsKey(idx)) {
                    BackendSync.TreasureCell cell = revealedCells.get(idx);
                    // A non-null reward marks a winning cell; otherwise the cell is drawn as
                    // empty.
                    if (cell.reward != null) {
                        ctx.method_25294(cellX + 1, cellY + 1, cellX + cellSize - 1, cellY + cellSize - 1, 0xFF4DDB8A);
                        ctx.method_25300(field_22793, "★", cellX + cellSize / 2, cellY + cellSize / 2 - 4, 0xFFFFFFFF);
                    } else {
                        ctx.method_25294(cellX + 1, cellY + 1, cellX + cellSize - 1, cellY + cellSize - 1, 0x40000000);
                        ctx.method_25300(field_22793, "×", cellX + cellSize / 2, cellY + cellSize / 2 - 4, 0xFF555555);
                    }
                } else if (hovered && !isBusy) {
                    // Only undug cells are highlighted, and only while no dig is pending.
                    ctx.method_25294(cellX, cellY, cellX + cellSize, cellY + cellSize, 0x40FFFFFF);
                }
                
                // Each cell draws only its left and top edges, so the last column and row have no
                // closing line.
                ctx.method_25294(cellX, cellY, cellX + 1, cellY + cellSize, 0x20FFFFFF);
                ctx.method_25294(cellX, cellY, cellX + cellSize, cellY + 1, 0x20FFFFFF);
            }
        }
        
        ctx.method_25300(field_22793, "Clic: " + mapInfo.cost_per_click + " Tokens", cx, myOff + mapSize + 15, C_WHITE);
        if (!lastMsg.isEmpty()) {
            ctx.method_25300(field_22793, lastMsg, cx, myOff + mapSize + 30, lastMsgColor);
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While a dig is pending, clicks go straight to the base handler and never reach the grid.
        if (isBusy) return super.method_25402(mx, my, button);
        
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int mapSize = 250;
        int mxOff = cx - mapSize / 2;
        int myOff = cy - mapSize / 2 + 10;
        
        int gridSize = mapInfo.grid_size > 0 ? mapInfo.grid_size : 10;
        int cellSize = mapSize / gridSize;
        
        // The bounds use gridSize * cellSize rather than mapSize, so the leftover strip is outside
        // the grid. With 25 px cells, a click 63 px right of mxOff lands in column 2.
        if (mx >= mxOff && mx < mxOff + gridSize * cellSize && my >= myOff && my < myOff + gridSize * cellSize) {
            int c = (int)((mx - mxOff) / cellSize);
            int r = (int)((my - myOff) / cellSize);
            int idx = r * gridSize + c;
            
            if (!revealedCells.containsKey(idx)) {
                // Checked against the parent's cached count; the backend reply sets the real count
                // afterwards.
                if (parent.getPlayerTokens() >= mapInfo.cost_per_click) {
                    playClick(idx);
                } else {
                    lastMsg = "Pas assez de tokens !";
                    lastMsgColor = 0xFFFF4444;
                }
            }
            // Any click on a grid cell is consumed, including on revealed cells or when tokens are
            // short.
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    private void playClick(int cellIdx) {
        // Set before the request so that no second dig can start, on any cell, until a callback
        // clears it.
        isBusy = true;
        lastMsg = "Creusage...";
        lastMsgColor = C_WHITE;
        
        if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.2f, 0.5f));
        
        // Same dashless lowercase UUID form that the shop screen sends.
        String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "").toLowerCase();
        String name = class_310.method_1551().method_1548().method_1676();
        
        // Both callbacks pass their work to execute on the class_310 instance. Both clear isBusy,
        // so the grid unlocks on success or failure.
        BackendSync.clickTreasureCellAsync(uuid, name, mapInfo.id, cellIdx, res -> {
            class_310.method_1551().execute(() -> {
                isBusy = false;
                // The server's token count replaces the parent's, rather than subtracting
                // cost_per_click locally.
                parent.setPlayerTokens(res.tokens);
                // Recording the cell draws it as revealed and blocks further clicks on it.
                revealedCells.put(cellIdx, res.cell);
                
                if (res.cell.reward != null) {
                    lastMsg = "GAGNÉ: " + res.cell.reward.name + " !";
                    lastMsgColor = 0xFF4DDB8A;
                    if (field_22787 != null) {
                        field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.LVLUP_SOUND, 1.0f));
                    }
                } else {
                    lastMsg = "Vide...";
                    lastMsgColor = 0xFF8A8F9E;
                }
            });
        }, err -> {
            class_310.method_1551().execute(() -> {
                isBusy = false;
                // The error value is appended unchanged to the status line.
                lastMsg = "Erreur: " + err;
                lastMsgColor = 0xFFFF4444;
            });
        });
    }

    private static class LBtn extends class_4185 {
        protected LBtn(int x, int y, int w, int h, class_2561 msg, class_4185.class_4241 press) {
            super(x, y, w, h, msg, press, field_40754);
        }
        @Override public void method_25354(class_1144 sm) {
            sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0F, 0.12F));
        }
    }

    @Override public boolean method_25421() { return false; }
}
