/*
 * Runs a client-side tile-map editor that fetches a map grid from the backend over HTTP, lets the
 * user paint it with semantic codes or sprites cut from three 16-pixel tile sheets, and sends the
 * grid back with PUT. Each cell of the String grid tiles holds one of four kinds of code: a
 * semantic key, a sheet reference such as "e_3_4", a "ground:object" pair, or a compact "MULTI:"
 * block. Input handlers route each press by screen region (palette, tileset browser, canvas) into
 * paintAt and applyPaint. Those methods change tiles after pushUndo has taken a snapshot. The
 * render pass redraws every region each frame from the same shared fields. tiles stays null until
 * the asynchronous load runs its callback on the client thread, and most editing actions return
 * early until then.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Éditeur de maps Poké-Adventure, tuiles de 16×16 px.
 *
 * Modes palette :
 *   Onglet 0 — Sémantique (types de tuiles rapides)
 *   Onglet 1 — Tuiles  depuis poke_adventure_env.png    (31×31, 16px)
 *   Onglet 2 — Tuiles  depuis Tileset 1                 (52×25, 16px)
 *   Onglet 3 — Tuiles  depuis Tileset 2                 (91×64, 16px)
 *
 * Codes tileIds :
 *   e_col_row    → poke_adventure_env.png (textures/poke_adventure_env.png)
 *   0_col_row    → Tileset 1 (textures/poke_adventure_tileset1.png)
 *   1_col_row    → Tileset 2 (textures/poke_adventure_tileset2.png)
 *   MULTI:*      → Zone multi-tuiles
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureMapEditorScreen extends class_437 {

    // ── Textures source ──────────────────────────────────────────────────────
    private static final class_2960 TEX_ENV      = class_2960.method_60655("velneza", "textures/poke_adventure_env.png");
    /**
     * The numeric suffix of these identifiers is one lower than the file name. TEX_TILESET0 points
     * at tileset1.png and is the sheet reached through palette tab 2 and the "0_" code prefix.
     * TEX_TILESET1 serves tab 3 and the "1_" prefix.
     */
    private static final class_2960 TEX_TILESET0 = class_2960.method_60655("velneza", "textures/poke_adventure_tileset1.png");
    private static final class_2960 TEX_TILESET1 = class_2960.method_60655("velneza", "textures/poke_adventure_tileset2.png");

    // Dimensions des sources :
    //   poke_adventure_env.png        → 500×500  px, tuiles 16 px = 31 col / 31 rows
    //   poke_adventure_tileset1.png   → 832×400  px, tuiles 16 px = 52 col / 25 rows
    //   poke_adventure_tileset2.png   → 1461×1024 px, tuiles 16 px = 91 col / 64 rows
    private static final int ENV_W = 500,  ENV_H = 500;
    /**
     * These pixel sizes are passed whole as the texture dimensions in every sheet blit and in the
     * browser. They must match the image files exactly, or the sampled UVs drift.
     */
    private static final int T0_W  = 832,  T0_H  = 400;   // 52×25 tuiles de 16 px
    private static final int T1_W  = 1461, T1_H  = 1024;
    private static final int TILE_PX = 16;

    /**
     * Integer division drops partial tiles at the right and bottom edges: 500 / 16 = 31 with 4 px
     * left over, and 1461 / 16 = 91 with 5 px left over. The browser click handler applies the
     * same truncation to getSheetDims, so those leftover strips cannot be selected.
     */
    private static final int ENV_COLS  = ENV_W / TILE_PX;       // 31
    private static final int ENV_ROWS  = ENV_H / TILE_PX;       // 31
    private static final int T0_COLS   = T0_W  / TILE_PX;       // 52
    private static final int T0_ROWS   = T0_H  / TILE_PX;       // 25
    private static final int T1_COLS   = T1_W  / TILE_PX;       // 91
    private static final int T1_ROWS   = T1_H  / TILE_PX;       // 64

    // ── Définitions sémantiques ───────────────────────────────────────────────
    private static final String[] SEM_KEYS = {
        "G","P","W","T","L","B","K","C","D","S","F","A","X","Y","Z","M","U","N","E","R",
        "I","H","V","J","O","Q",
        "PKB_random","PKB_iron_5","PKB_pokedollars_200","PKB_crystals_3",
        "ROCK_T0","ROCK_T1","ROCK_T2","ROCK_T3","ROCK_T4",
        "PA_ENTRANCE","PA_MARKET","PA_EXIT",
        "PA_OBJ_1","PA_OBJ_2","PA_OBJ_3","PA_OBJ_4","PA_OBJ_5"
    };
    /**
     * These labels appear on each palette row and in the toolbar mode text as
     * SEM_NAMES[semSelIdx].
     */
    private static final String[] SEM_NAMES = {
        "Herbe","Chemin","Eau","Arbre","Gd Arbre","Buisson","Bush !","Coffre","Porte","Spawn","Parquet","Mur Labo",
        "PC Terminal","Centrale","Atelier","Mini Champ","Fourneau","Mine","Étude","Nursery","Safari","Marchand","Boutique","Guide","Valise","Caserne","Loot Aléat.","Loot 5 Fer","Loot 200$","Loot 3 Crist.",
        // Roches : paliers T0 à T4
        "Roche T0 (tuto)","Roche T1 Fer","Roche T2 Or","Roche T3 Diamant","Roche T4 Platine",
         "Campagne : Entrée","Campagne : Marché","Campagne : Sortie","Campagne : Objectif 1","Campagne : Objectif 2","Campagne : Objectif 3","Campagne : Objectif 4","Campagne : Objectif 5"
    };
    /**
     * Swatch colours for the small square on each palette row. They only affect the palette; plain
     * codes on the canvas take their colour from legacyColor.
     */
    private static final int[]   SEM_COLORS = {
        -12948678, -6388650, -15048800, -14988773, -15912435, -14001632, -14910952, -7640812, -9420768, -2080517, -7508381, -13154481,
        -14575885, -5317, -11751600, -8271996, -43230, -8875876, -6543440, -1499549, -16728876, -12627531, -16738680, -10453621, -26624,
        -7508381, -2937041, -1739917, -278483, -5552196, -9015448, -7761766, -2776269, -12142120, -3878176, -13279100, -13730455, -10921811, -6536360,
        -6536360, -6536360, -6536360, -6536360
    };


    // ── Outils
    private static final int TOOL_BRUSH1 = 0;
    /**
     * Tool ids also serve as row indexes in the quick-tool box: renderPalette highlights the row
     * where selectedTool == i, and the click handler assigns selectedTool = i. The values must
     * therefore stay 0 to 3 in this order.
     */
    private static final int TOOL_BRUSH3 = 1;
    private static final int TOOL_ERASE  = 2;
    private static final int TOOL_FILL   = 3;

    // ── Couleurs accent ───────────────────────────────────────────────────────
    private static final int ACCENT_PURPLE  = 0xFFE040FB; // violet
    private static final int ACCENT_CYAN    = 0xFF00E5FF; // cyan
    private static final int ACCENT_EMERALD = 0xFF00E676; // vert
    private static final int ACCENT_AMBER   = 0xFFFFB300; // ambre
    private static final int ACCENT_RED     = 0xFFFF5252; // rouge
    private static final int ACCENT_BLUE    = 0xFF448AFF; // bleu

    // ── Layout (180px palette, 155px spawns) ──────────────────────────────────
    private static final int PAL_W      = 180;
    private static final int SPAWNS_W   = 155;
    private static final int TOOLBAR_H  = 48;
    private static final int BROWSER_H  = 155;
    private static final int STATUS_H   = 18;
    /** Facteur de zoom du navigateur de tuiles (1 px source = 2 px écran). */
    private static final int BROWSER_ZOOM = 2;

    // ── Données ───────────────────────────────────────────────────────────────
    private final class_437 parentScreen;
    /**
     * Appended to the backend path for both GET and PUT. The value "laboratory" also switches the
     * blank code written by erase and marker cleanup from "G" to "1_0_0".
     */
    private final String mapId;
    /**
     * Indexed tiles[y][x]: mapHeight rows of mapWidth cells. It is null until the first load
     * callback runs. Undo, redo and resize replace the whole array reference instead of editing it
     * in place.
     */
    private String[][] tiles;
    /**
     * The catch path in loadMapFromBackend builds a blank grid from these values. It uses the
     * defaults when parsing fails before width and height are read.
     */
    private int mapWidth = 32, mapHeight = 32;
    /**
     * While this is true, renderCanvas draws only the loading text, and method_25402 hands every
     * press to the superclass.
     */
    private boolean isLoading = true;
    private String statusMsg = "Chargement...";

    // ── Canvas ────────────────────────────────────────────────────────────────
    private float zoom = 16f;  // pixels écran par tuile
    /**
     * camX and camY are the fractional tile coordinates shown at the centre of the canvas.
     * screenToTile and renderCanvas both map between screen and tile space through (screen -
     * centre) / zoom + cam.
     */
    private float camX = 16f;
    private float camY = 16f;
    /**
     * A left press on the canvas sets this and a left release clears it. While it is set, drag
     * events keep painting with single-tile selections.
     */
    private boolean isPainting = false;
    private boolean isMiddlePan = false;
    /**
     * Mouse position and camera at the start of a middle drag. The drag handler recomputes the
     * camera from these absolute values instead of adding deltas, so rounding errors never build
     * up.
     */
    private double panStartX, panStartY;
    private float panCamStartX, panCamStartY;

    // ── Palette ───────────────────────────────────────────────────────────────
    private int paletteTab = 0;   // 0=sémantique, 1=env.png, 2=tileset1, 3=tileset2
    private int semSelIdx  = 0;
    /**
     * Top-left cell of the current browser selection, in 16 px units of the active sheet.
     * Switching tabs does not reset it.
     */
    private int selTileX   = 0;   // col dans la source 16px
    private int selTileY   = 0;   // row dans la source 16px
    private int selectedTool = TOOL_BRUSH1;
    private boolean showGrid = true;
    /**
     * Stored in screen pixels (source pixels × BROWSER_ZOOM). renderTilesetBrowser clamps them to
     * the displayed sheet size every frame.
     */
    private int browserScrollX = 0, browserScrollY = 0;
    /**
     * Start point and scroll offsets captured by a middle press in the browser. The drag handler
     * subtracts the mouse travel from bPanOX/bPanOY.
     */
    private boolean isBrowserPan = false;
    private double bPanSX, bPanSY;
    private int bPanOX, bPanOY;

    // ── Undo / Redo ───────────────────────────────────────────────────────────
    private final Deque<String[][]> undoStack = new ArrayDeque<>();
    private final Deque<String[][]> redoStack = new ArrayDeque<>();
    private static final int MAX_UNDO = 50;
    

    // ── Spawns ────────────────────────────────────────────────────────────────
    private final List<JsonObject> spawns = new ArrayList<>();

    // Mode calque foreground (objet posé sur le sol)
    private boolean isForegroundMode = false;
    private CadranButton layerToggleButton;

    // Var pour le mode multi-placement
    private boolean isMultiPlacementMode = true;
    private CadranButton multiModeButton;
    private CadranButton aiLevelButton;
    /**
     * Its button cycles it from 1 to 5, loading clamps it to 1..5, and saving sends it as
     * battle_ai_level.
     */
    private int battleAiLevel = 2;

    // Var pour les sélections huge
    private int selWidth = 1;
    private int selHeight = 1;
    /**
     * Anchor tile of a browser drag. The selection rectangle is rebuilt from this anchor and the
     * current cell, so a drag works in any direction.
     */
    private int browserDragStartX = 0;
    private int browserDragStartY = 0;
    private boolean isSelectingMulti = false;

    // Scroll palette sémantique
    private int paletteScrollY = 0;

    // ── Animation ─────────────────────────────────────────────────────────────
    private long animTicks = 0;

    /**
     * Stores the target map and the screen to return to. No grid exists yet; it is fetched the
     * first time method_25426 runs.
     */
    public PokeAdventureMapEditorScreen(class_437 parent, String mapId) {
        super(class_2561.method_43470("Éditeur Safari — " + mapId));
        this.parentScreen = parent;
        this.mapId = mapId;
    }

    /**
     * The load is skipped once tiles exists, so running this again keeps unsaved edits while
     * buildToolbar lays the buttons out again from the current field_22789.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        
        buildToolbar();
        if (tiles == null) loadMapFromBackend();
    }

    // ── Toolbar ───────────────────────────────────────────────────────────────
    private void buildToolbar() {
        method_37067();

        int tabY = 4;
        addDrawableChildTabs(tabY);

        int r1Y = 4;
        // Buttons in the first row are anchored to the right edge: each x is field_22789 minus a
        // fixed offset, so they follow the width.
        method_37063(new CadranButton(field_22789 - 26, r1Y, 22, 18, class_2561.method_43470("✕"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(parentScreen); }, ACCENT_RED));
        method_37063(new CadranButton(field_22789 - 110, r1Y, 80, 18, class_2561.method_43470("💾 Sauver"),
                b -> saveMap(), ACCENT_EMERALD));

        aiLevelButton = new CadranButton(field_22789 - 216, r1Y, 102, 18, class_2561.method_43470("IA combat : " + battleAiLevel),
                b -> {
                    // battleAiLevel % 5 + 1 cycles 1→2→3→4→5→1; for example, 5 % 5 + 1 = 1. The
                    // label is rewritten at once because the button's text is fixed at creation.
                    battleAiLevel = battleAiLevel % 5 + 1;
                    b.method_25355(class_2561.method_43470("IA combat : " + battleAiLevel));
                }, ACCENT_AMBER);
        method_37063(aiLevelButton);

        // The label is chosen once here and afterwards rewritten by toggleLayerMode. The supplier
        // gives the button its selected styling while foreground mode is on.
        layerToggleButton = new CadranButton(field_22789 - 322, r1Y, 102, 18, class_2561.method_43470(isForegroundMode ? "Couche : OBJ" : "Couche : SOL"),
                b -> toggleLayerMode(), ACCENT_CYAN, () -> isForegroundMode);
        method_37063(layerToggleButton);

        // The label follows the flag: true shows "1 bloc" (one MULTI cell) and false shows
        // "Grille" (one code per cell).
        multiModeButton = new CadranButton(field_22789 - 438, r1Y, 112, 18, class_2561.method_43470(isMultiPlacementMode ? "Multi : 1 bloc" : "Multi : Grille"),
                b -> toggleMultiMode(), ACCENT_PURPLE, () -> isMultiPlacementMode);
        method_37063(multiModeButton);

        int r2Y = 26;
        // The second row starts just right of the 180 px palette. Each tool button sets
        // selectedTool, and its supplier highlights the one that matches.
        int bx = 186;
        addToolBtn("🖊 1×1", bx, r2Y, 40, () -> selectedTool = TOOL_BRUSH1, ACCENT_PURPLE, () -> selectedTool == TOOL_BRUSH1);
        addToolBtn("🖌 3×3", bx + 44, r2Y, 40, () -> selectedTool = TOOL_BRUSH3, ACCENT_PURPLE, () -> selectedTool == TOOL_BRUSH3);
        addToolBtn("✗ Eff.", bx + 88, r2Y, 40, () -> selectedTool = TOOL_ERASE, ACCENT_RED, () -> selectedTool == TOOL_ERASE);
        addToolBtn("🪣 Fill", bx + 132, r2Y, 40, () -> selectedTool = TOOL_FILL, ACCENT_CYAN, () -> selectedTool == TOOL_FILL);

        int hx = bx + 180;
        // Action buttons use suppliers that always return false, so they never show a selected
        // state.
        addToolBtn("↩", hx, r2Y, 24, this::undo, ACCENT_BLUE, () -> false);
        addToolBtn("↪", hx + 28, r2Y, 24, this::redo, ACCENT_BLUE, () -> false);
        addToolBtn("# Grille", hx + 56, r2Y, 56, () -> showGrid = !showGrid, ACCENT_CYAN, () -> showGrid);
        // Zoom steps by a factor of 1.5 within 4..64. For example, 16 → 10.67 → 7.11 → 4.74, and
        // the next step (3.16) is clamped to 4.
        addToolBtn("−", hx + 116, r2Y, 20, () -> zoom = Math.max(4f, zoom / 1.5f), ACCENT_BLUE, () -> false);
        addToolBtn("+", hx + 140, r2Y, 20, () -> zoom = Math.min(64f, zoom * 1.5f), ACCENT_BLUE, () -> false);

        int dx = hx + 168;
        // Overwrites every cell, spawn and campaign markers included, with "G", after a single
        // undo snapshot.
        addToolBtn("🌿 Remplir", dx, r2Y, 68, () -> fillAll("G"), ACCENT_EMERALD, () -> false);

        // Boutons redimensionnement de la carte
        addToolBtn("W−", dx + 72, r2Y, 24, () -> resizeMap(mapWidth - 1, mapHeight), ACCENT_AMBER, () -> false);
        addToolBtn("W+", dx + 100, r2Y, 24, () -> resizeMap(mapWidth + 1, mapHeight), ACCENT_AMBER, () -> false);
        addToolBtn("H−", dx + 128, r2Y, 24, () -> resizeMap(mapWidth, mapHeight - 1), ACCENT_AMBER, () -> false);
        addToolBtn("H+", dx + 156, r2Y, 24, () -> resizeMap(mapWidth, mapHeight + 1), ACCENT_AMBER, () -> false);

        // Contrôles de scroll browser
        int bry = browserY() - 22;
        addToolBtn("◀", 184, bry + 2, 22, () -> browserScrollX = Math.max(0, browserScrollX - 32), ACCENT_CYAN, () -> false);
        addToolBtn("▶", 210, bry + 2, 22, () -> browserScrollX += 32, ACCENT_CYAN, () -> false);
        addToolBtn("▲", 236, bry + 2, 22, () -> browserScrollY = Math.max(0, browserScrollY - 32), ACCENT_CYAN, () -> false);
        addToolBtn("▼", 262, bry + 2, 22, () -> browserScrollY += 32, ACCENT_CYAN, () -> false);
        addToolBtn("⟲ Reset scroll", 288, bry + 2, 90, () -> { browserScrollX = 0; browserScrollY = 0; }, ACCENT_BLUE, () -> false);
    }

    // Onglets de la palette
    private void addDrawableChildTabs(int tabY) {
        method_37063(new CadranButton(2, tabY, 40, 18, class_2561.method_43470("🎨"),
                b -> paletteTab = 0, ACCENT_PURPLE, () -> paletteTab == 0));
        method_37063(new CadranButton(44, tabY, 46, 18, class_2561.method_43470("🌲 Env"),
                b -> { paletteTab = 1; browserScrollX = 0; browserScrollY = 0; }, ACCENT_EMERALD, () -> paletteTab == 1));
        method_37063(new CadranButton(92, tabY, 42, 18, class_2561.method_43470("📦 T1"),
                b -> { paletteTab = 2; browserScrollX = 0; browserScrollY = 0; }, ACCENT_AMBER, () -> paletteTab == 2));
        method_37063(new CadranButton(136, tabY, 42, 18, class_2561.method_43470("🏙 T2"),
                b -> { paletteTab = 3; browserScrollX = 0; browserScrollY = 0; }, ACCENT_CYAN, () -> paletteTab == 3));
    }

    /**
     * Raccourci pour créer un bouton d'outil.
     */
    private void addToolBtn(String label, int x, int y, int w, Runnable action, int accent, BooleanSupplier active) {
        // All tool buttons share height 18. The Runnable is wrapped so that the press callback
        // ignores its button argument.
        method_37063(new CadranButton(x, y, w, 18, class_2561.method_43470(label), b -> action.run(), accent, active));
    }

    /**
     * The label must be rewritten here because CadranButton polls only its activeSupplier each
     * frame, never its message text.
     */
    private void toggleLayerMode() {
        isForegroundMode = !isForegroundMode;
        if (layerToggleButton != null) {
            layerToggleButton.method_25355(class_2561.method_43470(isForegroundMode ? "Couche : OBJ" : "Couche : SOL"));
        }
    }

    private void toggleMultiMode() {
        isMultiPlacementMode = !isMultiPlacementMode;
        if (multiModeButton != null) {
            multiModeButton.method_25355(class_2561.method_43470(isMultiPlacementMode ? "Multi : 1 bloc" : "Multi : Grille"));
        }
    }

    /**
     * Both sides are clamped to 8..512 before the comparison, so W− at width 8 does nothing and
     * pushes no snapshot. The new grid copies the overlapping top-left rectangle and fills added
     * cells with "F"; shrinking drops the rightmost columns or bottom rows. Example: W+ on a 32×32
     * map gives 33×32, with column 32 all "F".
     */
    private void resizeMap(int newW, int newH) {
        if (tiles == null) return;
        newW = Math.max(8, Math.min(512, newW));
        newH = Math.max(8, Math.min(512, newH));
        if (newW == mapWidth && newH == mapHeight) return;
        pushUndo();

        String[][] nextGrid = new String[newH][newW];
        for (int y = 0; y < newH; y++) {
            for (int x = 0; x < newW; x++) {
                if (x < mapWidth && y < mapHeight) {
                    nextGrid[y][x] = tiles[y][x];
                } else {
                    nextGrid[y][x] = "F"; // Remplissage par défaut sur les nouvelles zones
                }
            }
        }
        // The array and both dimensions change together. deepCopy, inBounds and the render loops
        // read mapWidth/mapHeight, so these must match tiles before the next edit.
        tiles = nextGrid;
        mapWidth = newW;
        mapHeight = newH;
        statusMsg = "📐 Taille modifiée : " + mapWidth + "×" + mapHeight;
    }

    // ── Géométrie ─────────────────────────────────────────────────────────────
    private int cLeft()    { return PAL_W; }
    private int cTop()     { return TOOLBAR_H; }
    private int cWidth()   { return field_22789 - PAL_W - SPAWNS_W; }
    private int cHeight()  { return field_22790 - cTop() - BROWSER_H - 22 - STATUS_H; }
    /**
     * Top of the browser area. The 22 px header lies between cTop()+cHeight() and browserY(), e.g.
     * 285 to 307 at height 480.
     */
    private int browserY() { return field_22790 - BROWSER_H - STATUS_H; }

    /**
     * Bounds are half-open, so two adjacent regions never both claim an edge pixel.
     */
    private boolean inCanvas(double mx, double my) {
        return mx >= cLeft() && mx < cLeft() + cWidth() && my >= cTop() && my < cTop() + cHeight();
    }
    /**
     * Covers the same horizontal span as the canvas and runs down to the top of the status bar.
     */
    private boolean inBrowser(double mx, double my) {
        return mx >= PAL_W && mx < field_22789 - SPAWNS_W && my >= browserY() && my < field_22790 - STATUS_H;
    }

    // ── Chargement API ────────────────────────────────────────────────────────
    private void loadMapFromBackend() {
        if (mapId == null) return;
        isLoading = true;
        statusMsg = "Chargement...";

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
            .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/maps/" + mapId))
            .GET().build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                // On a non-200 reply, tiles keeps its value, which is null on the first load. The
                // screen leaves loading but still hands presses to super.
                if (res.statusCode() != 200) {
                    if (field_22787 != null) field_22787.execute(() -> { isLoading = false; statusMsg = "❌ Erreur serveur " + res.statusCode(); });
                    return;
                }
                if (field_22787 != null) field_22787.execute(() -> {
                    try {
                        // Height and width are read before the grid is allocated, and each row is
                        // read for exactly mapWidth entries. A shorter tile_data array or row
                        // throws and lands in the catch below.
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        // Without a "map" member nothing is replaced, so a first load leaves tiles
                        // null.
                        if (obj.has("map")) {
                            JsonObject m = obj.getAsJsonObject("map");
                            mapHeight = m.get("height").getAsInt();
                            mapWidth  = m.get("width").getAsInt();
                            // A missing level defaults to 2, and stored values are clamped to
                            // 1..5; for example, 9 becomes 5 and 0 becomes 1.
                            battleAiLevel = m.has("battle_ai_level") ? Math.max(1, Math.min(5, m.get("battle_ai_level").getAsInt())) : 2;
                            if (aiLevelButton != null) aiLevelButton.method_25355(class_2561.method_43470("IA combat : " + battleAiLevel));
                            tiles = new String[mapHeight][mapWidth];
                            JsonArray arr = m.getAsJsonArray("tile_data");
                            for (int y = 0; y < mapHeight; y++) {
                                JsonArray r = arr.get(y).getAsJsonArray();
                                for (int x = 0; x < mapWidth; x++) {
                                    String s = r.get(x).getAsString();
                                    // Empty strings in the stored grid are shown and edited as
                                    // grass "G".
                                    tiles[y][x] = s.isEmpty() ? "G" : s;
                                }
                            }
                            // spawns is cleared only when the response carries a map object.
                            spawns.clear();
                            if (m.has("spawns")) m.getAsJsonArray("spawns").forEach(e -> spawns.add(e.getAsJsonObject()));
                        }
                    } catch (Exception e) {
                        // Any parse failure yields an all-"G" grid with a spawn "S" in the
                        // top-left cell. Its size is whatever mapWidth/mapHeight hold at that
                        // point: the defaults, or values read just before the failure.
                        tiles = new String[mapHeight][mapWidth];
                        for (String[] r : tiles) Arrays.fill(r, "G");
                        // Spawn par défaut dans le coin haut-gauche
                        if (mapHeight > 0 && mapWidth > 0) tiles[0][0] = "S";
                    }
                    isLoading = false;
                    // Centres the camera on the map; for example, 40×24 gives camX 20 and camY 12.
                    camX = mapWidth / 2f; camY = mapHeight / 2f;
                    statusMsg = "✅ Carte chargée — " + mapWidth + "×" + mapHeight + " | Sélectionnez un sprite puis peignez !";
                });
            })
            .exceptionally(ex -> { if (field_22787 != null) field_22787.execute(() -> { isLoading = false; statusMsg = "❌ Erreur chargement."; }); return null; });
    }

    // ── Sauvegarde API ────────────────────────────────────────────────────────
    private void saveMap() {
        // Rows are serialised top to bottom, with null cells written as "G". tile_data, width,
        // height and battle_ai_level are sent with PUT to the same path as the load; spawns are
        // not included.
        if (tiles == null) { statusMsg = "⚠ Pas de carte chargée."; return; }
        statusMsg = "Sauvegarde en cours...";
        JsonArray arr = new JsonArray();
        for (int y = 0; y < mapHeight; y++) {
            JsonArray row = new JsonArray();
            for (int x = 0; x < mapWidth; x++) row.add(tiles[y][x] == null ? "G" : tiles[y][x]);
            arr.add(row);
        }
        JsonObject body = new JsonObject();
        body.add("tile_data", arr);
        // Envoi de la taille réelle de la grille.
        body.addProperty("width",  mapWidth);
        body.addProperty("height", mapHeight);
        body.addProperty("battle_ai_level", battleAiLevel);

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
            .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/maps/" + mapId))
            .header("Content-Type", "application/json")
            .PUT(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    // A 200 reply can still carry a non-null warning, in which case the status
                    // shows field_marker_count. If that member is absent, getAsInt is called on
                    // null, the exception is caught, and plain success is reported.
                    if (res.statusCode() == 200) {
                        try {
                            JsonObject response = JsonParser.parseString(res.body()).getAsJsonObject();
                            statusMsg = response.has("warning") && !response.get("warning").isJsonNull()
                                ? "⚠ Laboratoire : placez exactement 4 marqueurs M (actuel : "
                                + response.get("field_marker_count").getAsInt() + ")"
                                : "✅ Carte sauvegardée !";
                        } catch (Exception ignored) { statusMsg = "✅ Carte sauvegardée !"; }
                    }
                    else statusMsg = "❌ Erreur HTTP " + res.statusCode();
                    // The sound plays for any HTTP status, success or not. The exceptionally
                    // branch below plays nothing.
                    if (field_22787.field_1724 != null) field_22787.field_1724.method_5783(class_3417.field_15195, PokeAdventureAudio.effects(0.6f), 1f);
                });
            })
            .exceptionally(ex -> { if (field_22787 != null) field_22787.execute(() -> statusMsg = "❌ Erreur sauvegarde."); return null; });
    }

    // ── Undo / Redo ───────────────────────────────────────────────────────────
    private void pushUndo() {
        // Runs before each mutating action. It also clears redoStack, so any new edit after an
        // undo discards the redo history. With 50 snapshots already stored, the oldest at the tail
        // is dropped first.
        if (undoStack.size() >= MAX_UNDO) undoStack.pollLast();
        undoStack.push(deepCopy(tiles));
        redoStack.clear();
    }
    /**
     * The current grid goes onto redoStack before the pop. Dimensions are re-read from the
     * restored array because the snapshot may come from before a resize.
     */
    private void undo() {
        if (undoStack.isEmpty() || tiles == null) return;
        redoStack.push(deepCopy(tiles));
        tiles = undoStack.pop();
        mapHeight = tiles.length;
        if (mapHeight > 0) mapWidth = tiles[0].length;
    }
    /**
     * Mirror of undo: the current grid moves to undoStack, and the dimensions come from the
     * restored array.
     */
    private void redo() {
        if (redoStack.isEmpty() || tiles == null) return;
        undoStack.push(deepCopy(tiles));
        tiles = redoStack.pop();
        mapHeight = tiles.length;
        if (mapHeight > 0) mapWidth = tiles[0].length;
    }
    /**
     * Each row is cloned so later cell writes cannot alter the snapshot; sharing the String values
     * is enough since String is immutable. The outer size comes from mapHeight/mapWidth, so src is
     * expected to have the current dimensions.
     */
    private String[][] deepCopy(String[][] src) {
        String[][] cp = new String[mapHeight][mapWidth];
        for (int y = 0; y < mapHeight; y++) cp[y] = src[y].clone();
        return cp;
    }

    // ── Peinture ──────────────────────────────────────────────────────────────
    private String currentTileStr() {
        // Tab 0 returns the semantic key; other tabs return prefix_col_row. For example, tab 2
        // with selTileX 5 and selTileY 3 gives "0_5_3".
        if (paletteTab == 0) return SEM_KEYS[semSelIdx];
        char prefix = paletteTab == 1 ? 'e' : (paletteTab == 2 ? '0' : '1');
        return prefix + "_" + selTileX + "_" + selTileY;
    }

    /**
     * Inverse of the projection in renderCanvas. Math.floor is used instead of an int cast because
     * a cast truncates toward zero and would turn -0.5 into cell 0. Example: zoom 16, camX 16,
     * canvas centre x 439.5, mouse x 400 gives 16 + (400 - 439.5) / 16 = 13.53, so column 13.
     */
    private int[] screenToTile(double sx, double sy) {
        float cx = cLeft() + cWidth() / 2f;
        float cy = cTop()  + cHeight() / 2f;
        return new int[]{(int)Math.floor(camX + (sx - cx) / zoom), (int)Math.floor(camY + (sy - cy) / zoom)};
    }

    private boolean inBounds(int x, int y) { return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight; }

    /**
     * Matches the eight campaign codes: PA_ENTRANCE, PA_MARKET, PA_EXIT and PA_OBJ_1 to PA_OBJ_5.
     * matches tests the whole string, so PA_OBJ_6 is not a marker.
     */
    private static boolean isCampaignMarker(String value) {
        return value != null && (value.equals("PA_ENTRANCE") || value.equals("PA_MARKET") || value.equals("PA_EXIT") || value.matches("PA_OBJ_[1-5]"));
    }

    /**
     * Splits a cell on ':' and drops every part equal to marker, then joins the rest; MULTI: cells
     * come back unchanged. Example: "G:PA_EXIT" with marker "PA_EXIT" gives "G". A cell that held
     * only the marker becomes blank and is replaced by "1_0_0" on the laboratory map, "G"
     * elsewhere.
     */
    private String withoutUniqueMarker(String value, String marker) {
        if (value == null || value.startsWith("MULTI:")) return value;
        String kept = Arrays.stream(value.split(":"))
            .filter(part -> !part.equals(marker))
            .collect(Collectors.joining(":"));
        return kept.isBlank() ? (mapId.equals("laboratory") ? "1_0_0" : "G") : kept;
    }

    /**
     * Writes one cell. A cell holds either a single code or ground:object split at the first
     * colon; MULTI: codes count as single codes even though they contain colons. Example: "G:C"
     * gives sol "G" and obj "C".
     */
    private void applyPaint(int tx, int ty, String brush, boolean isErase) {
        if (!inBounds(tx, ty) || tiles == null) return;
        
        String cur = tiles[ty][tx] == null ? "G" : tiles[ty][tx];
        String sol = cur;
        String obj = "";
        if (cur.contains(":") && !cur.startsWith("MULTI:")) {
            String[] parts = cur.split(":", 2);
            sol = parts[0];
            obj = parts.length > 1 ? parts[1] : "";
        }

        // In foreground mode, erasing keeps only the ground, so "G:C" becomes "G". Otherwise the
        // whole cell resets to the map's blank code. The brush argument is not read on this path.
        if (isErase) {
            if (isForegroundMode) {
                tiles[ty][tx] = sol;
            } else {
                // Efface tout
                tiles[ty][tx] = mapId.equals("laboratory") ? "1_0_0" : "G";
            }
            return;
        }

        // Contrainte unicité du Spawn 'S' : on l'enlève partout ailleurs sur la carte si on en place un nouveau
        if ("S".equals(brush) || (brush != null && (brush.contains(":S") || brush.contains("S:")))) {
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    if (tiles[y][x] == null) continue;
                    if ("S".equals(tiles[y][x])) {
                        tiles[y][x] = mapId.equals("laboratory") ? "1_0_0" : "G";
                    } else if (tiles[y][x].contains(":S")) {
                        tiles[y][x] = tiles[y][x].replace(":S", "");
                    } else if (tiles[y][x].contains("S:")) {
                        tiles[y][x] = tiles[y][x].replace("S:", "");
                    }
                }
            }
        }
        // Campaign markers are kept single the same way: the marker is removed from every cell
        // before it is written at (tx, ty).
        if (isCampaignMarker(brush)) {
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) tiles[y][x] = withoutUniqueMarker(tiles[y][x], brush);
            }
        }

        // Foreground writes keep the current ground. A brush with its own ground (a:b) contributes
        // only b, so painting "G:C" over "P" yields "P:C". A MULTI: brush is appended whole after
        // the ground.
        if (isForegroundMode) {
            if (brush.startsWith("MULTI:")) {
                tiles[ty][tx] = sol + ":" + brush;
            } else if (brush.contains(":")) {
                String[] p = brush.split(":", 2);
                String fg = p.length > 1 ? p[1] : p[0];
                tiles[ty][tx] = sol + ":" + fg;
            } else {
                tiles[ty][tx] = sol + ":" + brush;
            }
        } else {
            // Ground mode replaces the whole cell and drops any existing object. An "a:" brush
            // with an empty object collapses to "a".
            if (brush.startsWith("MULTI:")) {
                tiles[ty][tx] = brush;
            } else if (brush.contains(":")) {
                String[] p = brush.split(":", 2);
                sol = p[0];
                obj = p.length > 1 ? p[1] : "";
                tiles[ty][tx] = obj.isEmpty() ? sol : sol + ":" + obj;
            } else {
                tiles[ty][tx] = brush;
            }
        }
    }

    /**
     * Applies the active tool at a canvas cell. On sheet tabs, a multi-tile selection takes
     * priority over the tool, and only erase bypasses it. A campaign marker is always painted into
     * a single cell, whatever the tool.
     */
    private void paintAt(int tx, int ty) {
        if (!inBounds(tx, ty) || tiles == null) return;
        boolean isErase = (selectedTool == TOOL_ERASE);
        
        // Gestion de la taille huge/multi-blocs
        if (paletteTab >= 1 && (selWidth > 1 || selHeight > 1) && !isErase) {
            char prefix = paletteTab == 1 ? 'e' : (paletteTab == 2 ? '0' : '1');
            
            if (isMultiPlacementMode) {
                // Place 1 seul bloc stocké sous forme compacte de métadonnées
                String multiTile = "MULTI:" + prefix + ":" + selTileX + ":" + selTileY + ":" + selWidth + ":" + selHeight;
                applyPaint(tx, ty, multiTile, false);
            } else {
                // Place une grille réelle de 1x1 de sprites individuels
                for (int dy = 0; dy < selHeight; dy++) {
                    for (int dx = 0; dx < selWidth; dx++) {
                        int cx = tx + dx;
                        int cy = ty + dy;
                        // Cells past the map edge are skipped, so a block placed near the border
                        // is clipped, not wrapped.
                        if (inBounds(cx, cy)) {
                            String tileCode = prefix + "_" + (selTileX + dx) + "_" + (selTileY + dy);
                            applyPaint(cx, cy, tileCode, false);
                        }
                    }
                }
            }
            return;
        }

        String brush = currentTileStr();
        // Markers bypass the tool choice, so even the 3×3 brush or fill places exactly one marker
        // cell.
        if (!isErase && isCampaignMarker(brush)) {
            applyPaint(tx, ty, brush, false);
            statusMsg = "Marqueur unique placé : " + brush;
            return;
        }
        // The 1×1 brush and erase touch one cell. The 3×3 brush also calls applyPaint on the eight
        // neighbours, and each call rejects out-of-range coordinates on its own.
        if (selectedTool == TOOL_BRUSH1 || isErase) {
            applyPaint(tx, ty, brush, isErase);
        } else if (selectedTool == TOOL_BRUSH3) {
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) applyPaint(tx + dx, ty + dy, brush, isErase);
        } else if (selectedTool == TOOL_FILL && !isErase) {
            String targetVal = isErase ? (mapId.equals("laboratory") ? "F" : "G") : brush;
            floodFill(tx, ty, tiles[ty][tx], targetVal);
        }
    }

    /**
     * Iterative fill on an explicit stack (push and pop at the same end), so a large region never
     * deepens the call stack. Every neighbour is pushed and is checked only when popped. Painted
     * cells no longer equal from, so each cell is written once; the equality guard at the top
     * avoids an endless pass when from and to are the same.
     */
    private void floodFill(int sx, int sy, String from, String to) {
        if (from.equals(to)) return;
        Deque<int[]> q = new ArrayDeque<>(); q.push(new int[]{sx,sy});
        Set<String> visited = new HashSet<>();
        while (!q.isEmpty()) {
            int[] p = q.pop();
            int x = p[0], y = p[1];
            String key = x + "," + y;
            // Coordinates out of range are rejected before tiles is indexed, so pushing neighbours
            // beyond the edges does no harm.
            if (!inBounds(x,y) || visited.contains(key) || !tiles[y][x].equals(from)) continue;
            visited.add(key);
            tiles[y][x] = to;
            q.push(new int[]{x+1,y}); q.push(new int[]{x-1,y});
            q.push(new int[]{x,y+1}); q.push(new int[]{x,y-1});
        }
    }

    /**
     * One undo snapshot is taken before the whole grid is overwritten with t.
     */
    private void fillAll(String t) { if (tiles == null) return; pushUndo(); for (String[] row : tiles) Arrays.fill(row, t); }

    // ── Render ────────────────────────────────────────────────────────────────
    @Override
    public void method_25393() {
        // Advances the animation counter once per call. The frame draw only reads it.
        super.method_25393();
        animTicks++;  // animation des tuiles dynamiques
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The regions are drawn back to front over a full-screen fill. The palette and spawns
        // panels cover the full height, so they paint over the ends of the toolbar gradient. The
        // super call runs after every panel has been drawn.
        ctx.method_25294(0, 0, field_22789, field_22790, -16250606);

        renderToolbar(ctx, mx, my);
        renderPalette(ctx, mx, my);
        renderCanvas(ctx, mx, my);
        renderSpawns(ctx, mx, my);
        renderBrowserHeader(ctx, mx, my);
        renderTilesetBrowser(ctx, mx, my);
        renderStatusBar(ctx, mx, my);

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Title and selection text start at x 186, right of the palette that covers the toolbar's left
     * part. The second string is placed after the measured width of the title.
     */
    private void renderToolbar(class_332 ctx, int mx, int my) {
        ModernRenderer.drawVerticalGradient(ctx, 0, 0, field_22789, TOOLBAR_H, -99346642, -99741664);
        ctx.method_25294(0, TOOLBAR_H - 1, field_22789, TOOLBAR_H, 1430076784);

        String titleStr = "🗺 " + mapId + " §7[" + mapWidth + "×" + mapHeight + "]";
        ctx.method_51433(field_22793, titleStr, 186, 9, -1250060, false);
        String mode;
        if (paletteTab == 0) mode = "Sémantique [" + SEM_NAMES[semSelIdx] + "]";
        else {
            // Index 0 is never read here, because tab 0 takes the branch above.
            String[] src = {"", "Env.png", "Tileset 1", "Tileset 2"};
            mode = src[paletteTab] + " [Col: " + selTileX + " Row: " + selTileY + "]";
        }
        int titleW = field_22793.method_1727(titleStr);
        ctx.method_51433(field_22793, "§8| §7" + mode, 192 + titleW, 9, -6250304, false);
    }

    /**
     * Tab 0 shows the scrollable list of semantic types; other tabs show a 64 px preview of the
     * selected sprite. Both share the quick-tool box anchored 114 px above the bottom, and its row
     * positions must match the hit test in method_25402.
     */
    private void renderPalette(class_332 ctx, int mx, int my) {
        ctx.method_25294(0, 0, PAL_W, field_22790, -100004838);
        ctx.method_25294(PAL_W - 1, 0, PAL_W, field_22790, 1430076784);

        int py = 26;

        if (paletteTab == 0) {
            ctx.method_51433(field_22793, "TYPES RAPIDES", 8, py, -7829334, false);
            py += 12;

            // The list area runs from py to 6 px above the tool box. 43 rows of 24 px make 1032 px
            // of content, so at height 480 the visible part is 480-114-38-6 = 322 and maxScroll is
            // 710.
            int toolBoxY = field_22790 - 114;
            int visibleHeight = toolBoxY - py - 6;
            int totalHeight = SEM_KEYS.length * 24;
            int maxScroll = Math.max(0, totalHeight - visibleHeight);
            paletteScrollY = Math.max(0, Math.min(paletteScrollY, maxScroll));

            ctx.method_44379(4, py, PAL_W - 4, toolBoxY - 4);
            for (int i = 0; i < SEM_KEYS.length; i++) {
                // Row i sits at py + 24i - paletteScrollY and is 22 px tall, leaving a 2 px gap.
                // method_25402 uses the same formula with py = 38 to find the pressed row.
                int itemY = py + i * 24 - paletteScrollY;
                boolean sel = paletteTab == 0 && semSelIdx == i;
                boolean hov = mx >= 4 && mx < PAL_W - 4 && my >= itemY && my < itemY + 22;
                
                // Rendu des cards de sélection
                int rowBg = sel ? 1725972731 : (hov ? 858401866 : 437524012);
                int rowBorder = sel ? ACCENT_PURPLE : (hov ? 1440760059 : 452984831);
                
                ModernRenderer.drawRoundedRectWithBorder(ctx, 4, itemY, PAL_W - 8, 22, 3, rowBg, rowBorder, 1);
                if (sel) ctx.method_25294(4, itemY + 2, 6, itemY + 20, ACCENT_PURPLE);

                ModernRenderer.drawRoundedRect(ctx, 10, itemY + 4, 14, 14, 2, SEM_COLORS[i]);
                ctx.method_51433(field_22793, SEM_NAMES[i], 28, itemY + 7, sel ? 0xFFFFFFFF : -2236947, false);
            }
            ctx.method_44380();
            
            // Scrollbar latérale
            if (maxScroll > 0) {
                // The thumb height is proportional to the visible fraction, with a 12 px minimum.
                // Example: 322 × 322 / 1032 = 100, and at full scroll the thumb top sits at py +
                // 222.
                int scrollbarH = Math.max(12, visibleHeight * visibleHeight / totalHeight);
                int scrollbarY = py + (paletteScrollY * (visibleHeight - scrollbarH) / maxScroll);
                ModernRenderer.drawRoundedRect(ctx, PAL_W - 4, scrollbarY, 2, scrollbarH, 1, -1998569221);
            }
        } else {
            ctx.method_51433(field_22793, "SPRITE ACTIF", 8, py, -7829334, false);
            py += 12;

            int cardH = 135;
            ModernRenderer.drawLayeredGlassCard(ctx, 6, py, PAL_W - 12, cardH, 6, -300805078);

            // Only the top-left cell of the selection is previewed, scaled from 16 px to 64. The
            // code string shows prefix_col_row even when a larger block is selected.
            class_2960 tex = getTexId(paletteTab);
            int[] shDim = getSheetDims(paletteTab);
            int sw = 64;
            int swX = (PAL_W - sw) / 2;
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, swX - 2, py + 8, sw + 4, sw + 4, 4, 0x33000000, ACCENT_PURPLE, 1);
            ctx.method_25293(tex, swX, py + 10, sw, sw, selTileX * 16, selTileY * 16, 16, 16, shDim[0], shDim[1]);

            int infoY = py + sw + 18;
            String code = paletteTabPrefix() + "_" + selTileX + "_" + selTileY;
            ctx.method_51433(field_22793, "Code : " + code, 12, infoY, 0xFFFFCA28, false);
            ctx.method_51433(field_22793, "Col : " + selTileX + "   Row : " + selTileY, 12, infoY + 12, -8335622, false);
            
            if (selWidth > 1 || selHeight > 1) {
                ctx.method_51433(field_22793, "Multi : " + selWidth + "×" + selHeight + " tuiles", 12, infoY + 24, ACCENT_PURPLE, false);
            } else {
                ctx.method_51433(field_22793, "Taille : 1×1 tuile", 12, infoY + 24, -6250312, false);
            }
        }


        // Rows start 16 px below oy and step by 18 px, each 16 px tall. method_25402 walks the
        // same offsets, so both must change together.
        int oy = field_22790 - 114;
        ModernRenderer.drawLayeredGlassCard(ctx, 4, oy, PAL_W - 8, 92, 4, -300936668);

        ctx.method_51433(field_22793, "OUTILS RAPIDES", 10, oy + 5, 0xFFAAAAAA, false);
        oy += 16;

        String[] tnames  = {"🖊 1×1", "🖌 3×3", "✗ Effacer", "🪣 Remplir"};
        int[]    taccents = {ACCENT_PURPLE, ACCENT_PURPLE, ACCENT_RED, ACCENT_CYAN};
        
        for (int i = 0; i < 4; i++) {
            // Comparing selectedTool with i only works because TOOL_BRUSH1..TOOL_FILL are 0..3 in
            // this order.
            boolean sel = selectedTool == i;
            boolean hov = mx >= 8 && mx < PAL_W - 8 && my >= oy && my < oy + 16;
            
            int bg = sel ? 1725972731 : (hov ? 858401866 : 437524012);
            int border = sel ? taccents[i] : (hov ? 1440760059 : 369098751);
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, 8, oy, PAL_W - 16, 16, 2, bg, border, 1);
            if (sel) ctx.method_25294(8, oy + 2, 10, oy + 14, taccents[i]);
            
            ctx.method_51433(field_22793, tnames[i], 16, oy + 4, sel ? 0xFFFFFFFF : 0xFFCCCCCC, false);
            oy += 18;
        }
    }

    /**
     * Projects each tile with screen = centre + (tile - cam) × zoom and draws only the range that
     * can overlap the canvas. Two passes draw MULTI cells after all single cells, so blocks
     * spanning several cells are not covered by their neighbours' ground. The hover preview, the
     * HUD and the border follow.
     */
    private void renderCanvas(class_332 ctx, int mx, int my) {
        int cl = cLeft(), ct = cTop(), cw = cWidth(), ch = cHeight();

        ctx.method_25294(cl, ct, cl + cw, ct + ch, -15856104);

        if (isLoading) {
            ctx.method_25300(field_22793, "⏳ Chargement de la carte...", cl + cw/2, ct + ch/2, 0xFFFFCA28);
            return;
        }
        if (tiles == null) return;

        float cenX = cl + cw / 2f;
        float cenY = ct + ch / 2f;
        // Tile size in whole pixels, truncated from zoom; for example, 10.67 gives 10.
        int ts = Math.max(1, (int) zoom);

        // The visible tile range is widened by one tile before and two after to cover partial
        // tiles at the edges, then clamped to the map. Example: zoom 16, width 519, camX 16 gives
        // a start of (int)(-0.22) - 1, clamped to 0, and an end of 32 + 2, clamped to mapWidth.
        int sX = Math.max(0, (int)(camX - cw / 2f / zoom) - 1);
        int sY = Math.max(0, (int)(camY - ch / 2f / zoom) - 1);
        int eX = Math.min(mapWidth,  (int)(camX + cw / 2f / zoom) + 2);
        int eY = Math.min(mapHeight, (int)(camY + ch / 2f / zoom) + 2);

        // 1. Tuiles simples et grille
        for (int ty = sY; ty < eY; ty++) {
            for (int tx = sX; tx < eX; tx++) {
                int sx = (int)(cenX + (tx - camX) * zoom);
                int sy = (int)(cenY + (ty - camY) * zoom);
                // Skips cells lying entirely outside the canvas rectangle.
                if (sx + ts < cl || sx >= cl + cw || sy + ts < ct || sy >= ct + ch) continue;
                
                String tile = tiles[ty][tx];
                if (tile == null) tile = "G";
                
                if (!isMultiTile(tile)) {
                    renderTile(ctx, tile, sx, sy, ts);
                }
                
                // Only each cell's top and left edges are drawn, and only when cells are at least
                // 6 px wide.
                if (showGrid && ts >= 6) {
                    ctx.method_25294(sx, sy, sx + ts, sy + 1, 452984831);
                    ctx.method_25294(sx, sy, sx + 1, sy + ts, 452984831);
                }
            }
        }

        // 1.5 Rendu des tuiles MULTI après les autres (évite l'écrasement par le fond de tuile)
        for (int ty = sY; ty < eY; ty++) {
            for (int tx = sX; tx < eX; tx++) {
                String tile = tiles[ty][tx];
                if (tile != null && isMultiTile(tile)) {
                    int sx = (int)(cenX + (tx - camX) * zoom);
                    int sy = (int)(cenY + (ty - camY) * zoom);
                    renderTile(ctx, tile, sx, sy, ts);
                }
            }
        }

        // Highlight survol (avec multi-blocs)
        int[] tc = screenToTile(mx, my);
        if (inBounds(tc[0], tc[1]) && inCanvas(mx, my)) {
            int hx = (int)(cenX + (tc[0] - camX) * zoom);
            int hy = (int)(cenY + (tc[1] - camY) * zoom);
            
            // A multi-tile selection previews the real sprites at the cursor with a translucent
            // tint, an outline and its size label.
            if (paletteTab >= 1 && (selWidth > 1 || selHeight > 1)) {
                class_2960 tex = getTexId(paletteTab);
                int[] dim = getSheetDims(paletteTab);
                for (int dy = 0; dy < selHeight; dy++) {
                    for (int dx = 0; dx < selWidth; dx++) {
                        ctx.method_25293(tex, hx + dx * ts, hy + dy * ts, ts, ts, (selTileX + dx) * 16, (selTileY + dy) * 16, 16, 16, dim[0], dim[1]);
                        ctx.method_25294(hx + dx * ts, hy + dy * ts, hx + (dx + 1) * ts, hy + (dy + 1) * ts, 1155547387);
                    }
                }
                ModernRenderer.drawRoundedOutline(ctx, hx, hy, selWidth * ts, selHeight * ts, 1, ACCENT_PURPLE, 1);
                if (ts >= 8) ctx.method_51433(field_22793, selWidth + "×" + selHeight, hx + 2, hy + 2, ACCENT_PURPLE, true);
            } else {
                // The 3×3 highlight is shifted one tile up and left and is three tiles wide,
                // matching the neighbours that paintAt fills.
                int br = (selectedTool == TOOL_BRUSH3) ? 1 : 0;
                int hx0 = hx - br * ts;
                int hy0 = hy - br * ts;
                int hw = ts * (1 + br * 2);
                ctx.method_25294(hx0, hy0, hx0 + hw, hy0 + hw, 0x44FFFFFF);
                ModernRenderer.drawRoundedOutline(ctx, hx0, hy0, hw, hw, 1, 0x88FFFFFF, 1);
            }
        }

        // Overlay HUD du canvas
        int hudX = cl + 8;
        int hudY = ct + 8;
        String hudText = "Zoom: " + (int)zoom + "px";
        // The HUD prints the raw string of the hovered cell, so combined and MULTI codes appear
        // exactly as stored.
        if (inCanvas(mx, my) && inBounds(tc[0], tc[1])) {
            hudText += "  |  [" + tc[0] + "," + tc[1] + "] = " + tiles[tc[1]][tc[0]];
        }
        
        int hudW = field_22793.method_1727(hudText) + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, hudX, hudY, hudW, 16, 4, -871362012, 1155547387, 1);
        ctx.method_51433(field_22793, hudText, hudX + 8, hudY + 4, -1250060, false);

        // Bordure du canvas
        ctx.method_25294(cl, ct, cl + 1, ct + ch, 1144864096);
        ctx.method_25294(cl + cw - 1, ct, cl + cw, ct + ch, 1144864096);
        ctx.method_25294(cl, ct, cl + cw, ct + 1, 1144864096);
        ctx.method_25294(cl, ct + ch - 1, cl + cw, ct + ch, 1144864096);
    }

    /**
     * Returns true for a bare MULTI: code, or for a ground cell whose object part (after the first
     * colon) starts with MULTI:, such as "G:MULTI:e:0:0:2:2". Such cells are skipped in the first
     * canvas pass and drawn whole in the second.
     */
    private boolean isMultiTile(String t) {
        if (t == null) return false;
        if (t.startsWith("MULTI:")) return true;
        if (t.contains(":")) {
            String fg = t.split(":", 2)[1];
            return fg.startsWith("MULTI:");
        }
        return false;
    }

    /**
     * A MULTI: code is drawn as one unit despite its colons. Any other value with a colon is drawn
     * as ground, then object, split at the first colon, so the object part may itself be a MULTI:
     * code.
     */
    private void renderTile(class_332 ctx, String tile, int sx, int sy, int ts) {
        if (tile == null) {
            renderSingleTile(ctx, "G", sx, sy, ts);
            return;
        }
        if (tile.startsWith("MULTI:")) {
            renderSingleTile(ctx, tile, sx, sy, ts);
            return;
        }
        if (tile.contains(":")) {
            String[] parts = tile.split(":", 2);
            // 1. Dessine le sol (gauche)
            renderSingleTile(ctx, parts[0], sx, sy, ts);
            // 2. Dessine l'objet par-dessus (droite)
            renderSingleTile(ctx, parts[1], sx, sy, ts);
        } else {
            renderSingleTile(ctx, tile, sx, sy, ts);
        }
    }

    /**
     * Resolves one code in this order: compact MULTI block, sheet reference with a one-character
     * prefix, then the semantic switch, whose default is a flat colour from legacyColor.
     */
    private void renderSingleTile(class_332 ctx, String tile, int sx, int sy, int ts) {
        if (tile == null) return;

        // 1. Rendu multi-tuiles compact
        if (tile.startsWith("MULTI:")) {
            try {
                // The fields are prefix, source column, source row, width and height.
                // "MULTI:0:10:2:3:2" draws a 3×2 block from tileset1.png starting at source pixel
                // (160, 32). A malformed value throws, and nothing is drawn.
                String[] p = tile.split(":");
                String pfx = p[1];
                int srcX = Integer.parseInt(p[2]);
                int srcY = Integer.parseInt(p[3]);
                int w = Integer.parseInt(p[4]);
                int h = Integer.parseInt(p[5]);
                
                int src = switch(pfx) { case "e" -> 1; case "0" -> 2; case "1" -> 3; default -> 0; };
                if (src > 0) {
                    class_2960 tex = getTexId(src);
                    int[] dim = getSheetDims(src);
                    for (int dy = 0; dy < h; dy++) {
                        for (int dx = 0; dx < w; dx++) {
                            ctx.method_25293(tex, sx + dx * ts, sy + dy * ts, ts, ts, (srcX + dx) * 16, (srcY + dy) * 16, 16, 16, dim[0], dim[1]);
                        }
                    }
                }
            } catch (Exception ignored) {}
            return;
        }

        // 2. Rendu de tuiles externes (prefixées e_, 0_, 1_)
        if (tile.length() > 2 && tile.charAt(1) == '_') {
            try {
                String[] p = tile.split("_");
                int stx = Integer.parseInt(p[1]);
                int sty = Integer.parseInt(p[2]);
                int src = switch(p[0]) { case "e" -> 1; case "0" -> 2; case "1" -> 3; default -> 0; };
                if (src > 0) {
                    class_2960 tex = getTexId(src);
                    int[] dim = getSheetDims(src);
                    ctx.method_25293(tex, sx, sy, ts, ts, stx * 16, sty * 16, 16, 16, dim[0], dim[1]);
                    return;
                }
            } catch (Exception ignored) {}
        }

        // 3. Atlas des sprites sémantiques
        class_2960 env      = TEX_ENV;
        class_2960 spr      = class_2960.method_60655("velneza", "textures/poke_adventure_spritesheet.png");
        class_2960 work     = class_2960.method_60655("velneza", "textures/poke_adventure_workstations.png");

        // 4. Rendu sémantique
        switch (tile) {
            // The spawn shows the ground tile with a tint and a letter, so it stays readable over
            // the floor.
            case "S":
                // Affiche le carreau de sol + une majuscule lisible par-dessus
                renderSingleTile(ctx, "1_0_0", sx, sy, ts);
                ctx.method_25294(sx, sy, sx + ts, sy + ts, 0x66E040FB);
                if (ts >= 8) {
                    ctx.method_51433(field_22793, "S", sx + ts/2 - 3, sy + ts/2 - 4, 0xFFFFFFFF, false);
                }
                break;
            // "G", "GRASS", "F" and "FLOOR" all reuse cell (0,0) of the tab-3 sheet, which the
            // spawn, rock and campaign cases below also draw under their overlays.
            case "G":
            case "GRASS":
            case "F":
            case "FLOOR":
                renderSingleTile(ctx, "1_0_0", sx, sy, ts);
                break;
            // Workstation sprites are 256×256 regions of a 512×768 sheet, scaled into one cell.
            // The long name after each letter is accepted as an alternative code.
            case "M":
            case "MINI_FIELD":
                ctx.method_25293(work, sx, sy, ts, ts, 256f, 256f, 256, 256, 512, 768);
                break;
            case "Z":
            case "ATELIER":
                ctx.method_25293(work, sx, sy, ts, ts, 0f, 512f, 256, 256, 512, 768);
                break;
            case "E":
            case "STUDY_CENTER":
                ctx.method_25293(work, sx, sy, ts, ts, 0f, 256f, 256, 256, 512, 768);
                break;
            case "U":
            case "FURNACE":
                ctx.method_25293(work, sx, sy, ts, ts, 0f, 0f, 256, 256, 512, 768);
                break;
            case "N":
            case "MINE_STATION":
                ctx.method_25293(work, sx, sy, ts, ts, 256f, 0f, 256, 256, 512, 768);
                break;
            // The sprite sheet is addressed as 1024×1024, with 256 px regions for characters and
            // 168 px regions for the machines in its first row.
            case "J":
            case "NPC_SAFARI_GUIDE":
                ctx.method_25293(spr, sx, sy, ts, ts, 768f, 256f, 256, 256, 1024, 1024);
                break;
            case "Q":
            case "BUILDERS_BARRACKS":
                ctx.method_25293(work, sx, sy, ts, ts, 256f, 512f, 256, 256, 512, 768);
                break;
            case "X":
            case "PC_TERMINAL":
                ctx.method_25293(spr, sx, sy, ts, ts, 336f, 0f, 168, 168, 1024, 1024);
                break;
            case "Y":
            case "GENERATOR":
                ctx.method_25293(spr, sx, sy, ts, ts, 504f, 0f, 168, 168, 1024, 1024);
                break;
            case "R":
            case "NURSERY_MACHINE":
                ctx.method_25293(spr, sx, sy, ts, ts, 672f, 0f, 168, 168, 1024, 1024);
                break;
            case "I":
            case "SAFARI_TERMINAL":
                ctx.method_25293(spr, sx, sy, ts, ts, 840f, 0f, 168, 168, 1024, 1024);
                break;
            case "H":
            case "NPC_MERCHANT":
                ctx.method_25293(spr, sx, sy, ts, ts, 256f, 256f, 256, 256, 1024, 1024);
                break;
            case "V":
            case "NPC_SHOP_UPGRADES":
                ctx.method_25293(spr, sx, sy, ts, ts, 512f, 256f, 256, 256, 1024, 1024);
                break;
            case "O":
            case "SUITCASE":
                ctx.method_25293(spr, sx, sy, ts, ts, 0f, 768f, 256, 256, 1024, 1024);
                break;
            // All four loot codes share one icon inset by 2 px; they differ only in the stored
            // code.
            case "PKB_random":
            case "PKB_iron_5":
            case "PKB_pokedollars_200":
            case "PKB_crystals_3": {
                class_2960 texPkb = class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");
                ctx.method_25293(texPkb, sx + 2, sy + 2, ts - 4, ts - 4, 0f, 0f, 16, 16, 16, 16);
                break;
            }
            case "ROCK_T0":
            case "ROCK_T1":
            case "ROCK_T2":
            case "ROCK_T3":
            case "ROCK_T4": {
                // The tier is the last character minus '0', so ROCK_T3 gives 3 and picks
                // colors[3]. Two overlapping rectangles form the rock over the ground tile, and
                // the label is drawn only when cells are at least 12 px.
                int tier = tile.charAt(tile.length() - 1) - '0';
                int[] colors = {-9015448, -7761766, -2776269, -12142120, -3878176};
                renderSingleTile(ctx, "1_0_0", sx, sy, ts);
                ctx.method_25294(sx + 3, sy + ts/2, sx + ts - 3, sy + ts - 3, colors[tier]);
                ctx.method_25294(sx + 6, sy + ts/3, sx + ts - 6, sy + ts/2 + 2, colors[tier]);
                if (ts >= 12) {
                    ctx.method_25300(field_22793, "T" + tier, sx + ts / 2, sy + ts / 2 - 4, 0xFFFFFFFF);
                }
                break;
            }
            case "A":
            case "WALL":
                // Paroi intérieure tirée de l'atlas poke_adventure_env.png
                ctx.method_25293(env, sx, sy, ts, ts, 684f, 62f, 168, 168, 1024, 1024);
                break;
            case "PA_ENTRANCE":
            case "PA_MARKET":
            case "PA_EXIT":
            case "PA_OBJ_1":
            case "PA_OBJ_2":
            case "PA_OBJ_3":
            case "PA_OBJ_4":
            case "PA_OBJ_5": {
                renderSingleTile(ctx, "1_0_0", sx, sy, ts);
                // Entrance, market and exit each get their own overlay and letter (E, $, X). The
                // five objectives share one colour and show the digit taken from their last
                // character.
                int color = tile.equals("PA_ENTRANCE") ? -868917116 : tile.equals("PA_MARKET") ? -869368471 : tile.equals("PA_EXIT") ? -866559827 : -862174376;
                ctx.method_25294(sx + 1, sy + 1, sx + ts - 1, sy + ts - 1, color);
                String label = tile.equals("PA_ENTRANCE") ? "E" : tile.equals("PA_MARKET") ? "$" : tile.equals("PA_EXIT") ? "X" : tile.substring(tile.length() - 1);
                if (ts >= 8) ctx.method_25300(field_22793, label, sx + ts / 2, sy + ts / 2 - 4, 0xFFFFFFFF);
                break;
            }
            // Remaining codes, including unknown strings, get a flat colour. "K" also gets a
            // second rectangle shifted horizontally by between -2 and 2 px following sin(animTicks
            // × 0.3 + sx + sy), so neighbouring cells move out of phase.
            default:
                // Remplissage couleur legacy pour tuiles individuelles
                ctx.method_25294(sx, sy, sx + ts, sy + ts, legacyColor(tile));
                if ("K".equals(tile)) {
                    int w = (int)(Math.sin(animTicks * 0.3 + sx + sy) * 2.0);
                    ctx.method_25294(sx + w, sy, sx + ts + w, sy + ts, -2011395560);
                }
                break;
        }
    }

    // ── Navigateur de tileset ─────────────────────────────────────────────────
    private void renderBrowserHeader(class_332 ctx, int mx, int my) {
        int bry = browserY() - 22;
        int bwv = field_22789 - PAL_W - SPAWNS_W;
        ModernRenderer.drawRoundedRectWithBorder(ctx, PAL_W, bry, bwv, 22, 0, -99478488, 1144864112, 1);

        String[] srcLabels = {"Env.png", "Tileset 1", "Tileset 2"};
        if (paletteTab >= 1) {
            ctx.method_51433(field_22793, "▶ " + srcLabels[paletteTab - 1], 386, bry + 7, ACCENT_PURPLE, false);
        }
        ctx.method_51433(field_22793,
            "Clic = sélect.  |  Glissé = multi  |  Clic milieu = pan  |  Molette = scroll",
            480, bry + 7, -7829334, false);
    }

    /**
     * Shows the active sheet at BROWSER_ZOOM by blitting only the visible source window plus one
     * pixel. It clamps the scroll, overlays a 16 px grid, outlines the selection, and prints the
     * code under the cursor.
     */
    private void renderTilesetBrowser(class_332 ctx, int mx, int my) {
        int by  = browserY();
        int bwv = field_22789 - PAL_W - SPAWNS_W;

        // Fond du navigateur
        ctx.method_25294(PAL_W, by, PAL_W + bwv, field_22790 - STATUS_H, -16250604);
        ctx.method_25294(PAL_W, by, PAL_W + 1, field_22790 - STATUS_H, 1430076784);
        ctx.method_25294(PAL_W, by, PAL_W + bwv, by + 1, 1430076784);

        if (paletteTab == 0) {
            ctx.method_25300(field_22793,
                "Choisissez un onglet (Env / T1 / T2) pour afficher le tileset",
                PAL_W + bwv / 2, by + BROWSER_H / 2 - 4, -11184777);
            return;
        }

        class_2960 tex = getTexId(paletteTab);
        int[] dim    = getSheetDims(paletteTab);
        int sheetW   = dim[0];
        int sheetH   = dim[1];

        // Affichage à BROWSER_ZOOM x — vue partielle scrollable
        int dispW = sheetW * BROWSER_ZOOM;
        int dispH = sheetH * BROWSER_ZOOM;

        // Contraindre le scroll
        browserScrollX = Math.max(0, Math.min(browserScrollX, Math.max(0, dispW - bwv)));
        browserScrollY = Math.max(0, Math.min(browserScrollY, Math.max(0, dispH - BROWSER_H)));

        // Coordonnées sources à puiser (entre 0 et sheet)
        int srcU = browserScrollX / BROWSER_ZOOM;
        int srcV = browserScrollY / BROWSER_ZOOM;
        int visW = Math.min(sheetW - srcU, bwv / BROWSER_ZOOM + 1);
        int visH = Math.min(sheetH - srcV, BROWSER_H / BROWSER_ZOOM + 1);

        if (visW > 0 && visH > 0) {
            ctx.method_25293(tex, PAL_W, by, visW * BROWSER_ZOOM, visH * BROWSER_ZOOM,
                srcU, srcV, visW, visH, sheetW, sheetH);
        }

        // Cases de tuile 16×16
        int strideX = 16;
        int strideY = 16;
        int tDispX  = strideX * BROWSER_ZOOM;
        int tDispY  = strideY * BROWSER_ZOOM;

        // Grille de repère sur les limites visibles
        if (tDispX >= 4) {
            // Lines start at the first tile boundary at or left of srcU (division rounds down to a
            // multiple of 16) and step one tile. Example: srcU 50 puts the first line at source x
            // 48, which lands 4 px left of PAL_W and is skipped by the check.
            int fU = srcU / strideX * strideX;
            for (int pu = fU; pu < srcU + visW; pu += strideX) {
                int screenX = PAL_W + (pu - srcU) * BROWSER_ZOOM;
                if (screenX >= PAL_W && screenX < PAL_W + bwv)
                    ctx.method_25294(screenX, by, screenX + 1, by + BROWSER_H, 452984831);
            }
            int fV = srcV / strideY * strideY;
            for (int pv = fV; pv < srcV + visH; pv += strideY) {
                int screenY = by + (pv - srcV) * BROWSER_ZOOM;
                if (screenY >= by && screenY < by + BROWSER_H)
                    ctx.method_25294(PAL_W, screenY, PAL_W + bwv, screenY + 1, 452984831);
            }
        }

        // Rectangle de sélection (avec prise en compte des multi-blocs)
        if (paletteTab >= 1) {
            int tDispW = selWidth  * strideX * BROWSER_ZOOM;
            int tDispH = selHeight * strideY * BROWSER_ZOOM;
            // The selection is converted from tiles to source pixels to screen pixels, relative to
            // the scroll. It is outlined only when it overlaps the browser rectangle.
            int selSX  = PAL_W + (selTileX * strideX - srcU) * BROWSER_ZOOM;
            int selSY  = by + (selTileY * strideY - srcV) * BROWSER_ZOOM;
            if (selSX + tDispW >= PAL_W && selSX < PAL_W + bwv && selSY + tDispH >= by && selSY < by + BROWSER_H) {
                ModernRenderer.drawRoundedOutline(ctx, selSX, selSY, tDispW, tDispH, 2, 0xFFFF3333, 2);
            }
        }

        // Survol : coordonnées et code de la tuile sous le curseur
        if (inBrowser(mx, my)) {
            // The hovered cell uses the same scroll-relative division as the click handler, but
            // without the sheet-size check.
            int bRelX = mx - PAL_W + browserScrollX;
            int bRelY = my - by + browserScrollY;
            int htx   = bRelX / tDispX;
            int hty   = bRelY / tDispY;
            String hoverStr = "Tuile [" + htx + "," + hty + "]  code : \"" + paletteTabPrefix() + "_" + htx + "_" + hty + "\"";
            ctx.method_51433(field_22793, hoverStr,
                PAL_W + bwv - field_22793.method_1727(hoverStr) - 10,
                field_22790 - STATUS_H - 14, -8335622, false);
        }
    }

    // ── Panneau Spawns ────────────────────────────────────────────────────────
    private void renderSpawns(class_332 ctx, int mx, int my) {
        // Lists spawns top-down in 32 px cards starting at y 56. Missing fields fall back to "?",
        // weight 50 and levels 5-15. The loop stops once the next card would come within 40 px of
        // the status bar.
        int sx = field_22789 - SPAWNS_W;
        ctx.method_25294(sx, 0, field_22789, field_22790, -100004838);
        ctx.method_25294(sx, 0, sx + 1, field_22790, 1430076784);

        ctx.method_51433(field_22793, "👾 SPAWNS (" + spawns.size() + ")", sx + 6, 14, ACCENT_AMBER, false);

        int py = 56;
        if (spawns.isEmpty()) {
            ctx.method_51433(field_22793, "Aucun spawn défini.", sx + 8, py, -10066296, false);
        } else {
            for (JsonObject s : spawns) {
                String sp = s.has("species") ? s.get("species").getAsString() : "?";
                int w2    = s.has("weight") ? s.get("weight").getAsInt() : 50;
                int mn    = s.has("min_level") ? s.get("min_level").getAsInt() : 5;
                int mx2   = s.has("max_level") ? s.get("max_level").getAsInt() : 15;

                ModernRenderer.drawLayeredGlassCard(ctx, sx + 4, py, SPAWNS_W - 8, 28, 3, -300805080);
                ctx.method_51433(field_22793, "• " + sp, sx + 8, py + 4, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "Nv." + mn + "-" + mx2 + " §e" + w2 + "%", sx + 14, py + 15, -8335622, false);
                py += 32;
                if (py > field_22790 - STATUS_H - 40) break;
            }
        }

        ctx.method_51433(field_22793, "[Admin = gérer spawns]", sx + 8, field_22790 - STATUS_H - 18, -12303258, false);
    }

    // ── Status bar ────────────────────────────────────────────────────────────
    private void renderStatusBar(class_332 ctx, int mx, int my) {
        // The message colour depends on its leading marker: ✅, ❌, or 📐/⚠. Any other opening, such
        // as ✔, keeps the default colour.
        int sy = field_22790 - STATUS_H;
        ModernRenderer.drawRoundedRectWithBorder(ctx, 0, sy, field_22789, STATUS_H, 0, -99741664, 859651440, 1);

        int msgColor = -8335622;
        if (statusMsg.startsWith("✅")) msgColor = ACCENT_EMERALD;
        else if (statusMsg.startsWith("❌")) msgColor = ACCENT_RED;
        else if (statusMsg.startsWith("📐") || statusMsg.startsWith("⚠")) msgColor = ACCENT_AMBER;

        ctx.method_51433(field_22793, statusMsg, 8, sy + 5, msgColor, false);

        String hint = "Ctrl+S: Sauver | Ctrl+Z: Annuler | G: Grille | WASD: Déplacer";
        ctx.method_51433(field_22793, hint,
            field_22789 - field_22793.method_1727(hint) - 10, sy + 5, -10066296, false);
    }

    // ── Interactions ──────────────────────────────────────────────────────────
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Hit tests run in order: quick tools, semantic list, browser selection, browser pan,
        // canvas pan, paint, erase; the first match returns true. While loading, or with no grid,
        // every press goes to super, so the buttons still respond.
        if (isLoading || tiles == null) return super.method_25402(mx, my, button);

        // Boîte d'outils rapides de la palette
        if (mx < PAL_W && my > field_22790 - 114 && my < field_22790 - STATUS_H) {
            // Tool rows start at field_22790 - 98 and step by 18 px, as in renderPalette. A press
            // between rows goes on to the remaining checks.
            int oy = field_22790 - 114 + 16;
            for (int i = 0; i < 4; i++) {
                if (my >= oy && my < oy + 16) {
                    selectedTool = i;
                    return true;
                }
                oy += 18;
            }
        }

        // Palette sémantique clicks
        if (mx < PAL_W && paletteTab == 0 && my >= 38 && my < field_22790 - 114) {
            // Uses the same row formula as renderPalette: py 38, plus 24 per row, minus the
            // scroll. A press in the 2 px gap between rows selects nothing.
            int py = 38;
            for (int i = 0; i < SEM_KEYS.length; i++) {
                int itemY = py + i * 24 - paletteScrollY;
                if (my >= itemY && my < itemY + 22) {
                    semSelIdx = i;
                    return true;
                }
            }
        }

        // Clic navigateur de tuiles
        if (inBrowser(mx, my) && button == 0 && paletteTab >= 1) {
            int strideX = 16;
            int strideY = 16;
            int bRelX = (int)(mx - PAL_W) + browserScrollX;
            int bRelY = (int)(my - browserY()) + browserScrollY;
            int tileX = bRelX / (strideX * BROWSER_ZOOM);
            int tileY = bRelY / (strideY * BROWSER_ZOOM);
            
            int[] dim = getSheetDims(paletteTab);
            int maxC = dim[0] / strideX;
            int maxR = dim[1] / strideY;

            if (tileX >= 0 && tileX < maxC && tileY >= 0 && tileY < maxR) {
                selTileX = tileX;
                selTileY = tileY;
                selWidth = 1;
                selHeight = 1;
                
                // Initialiser le drag de la sélection
                browserDragStartX = tileX;
                browserDragStartY = tileY;
                isSelectingMulti = true;

                String label = paletteTabName();
                statusMsg = "✔ Sprite " + label + " [" + tileX + "," + tileY + "] sélectionné";
                return true;
            }
        }

        // Pan navigateur milieu
        if (inBrowser(mx, my) && button == 2) {
            // Saves the start point and current offsets so the drag handler can scroll the browser
            // by the total mouse travel.
            isBrowserPan = true; bPanSX = mx; bPanSY = my;
            bPanOX = browserScrollX; bPanOY = browserScrollY;
            return true;
        }

        // Pan canvas milieu
        if (inCanvas(mx, my) && button == 2) {
            isMiddlePan = true; panStartX = mx; panStartY = my; panCamStartX = camX; panCamStartY = camY;
            return true;
        }

        // Peinture canvas
        if (inCanvas(mx, my) && button == 0) {
            // A single undo snapshot covers the whole press, so the strokes that follow in
            // method_25403 are undone together.
            isPainting = true;
            pushUndo();
            int[] tc = screenToTile(mx, my);
            paintAt(tc[0], tc[1]);
            return true;
        }

        // Effacer canvas (clic droit)
        if (inCanvas(mx, my) && button == 1) {
            // A right press erases one cell whatever the tool, and respects foreground mode. The
            // empty brush is not read on the erase path.
            pushUndo();
            int[] tc = screenToTile(mx, my);
            applyPaint(tc[0], tc[1], "", true);
            return true;
        }

        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // A left release ends both canvas painting and the browser drag selection; a middle
        // release ends both kinds of pan.
        if (button == 0) {
            isPainting = false;
            isSelectingMulti = false;
        }
        if (button == 2) {
            isMiddlePan = false;
            isBrowserPan = false;
        }
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Order of checks: browser pan, canvas pan, painting, then browser selection. Panning
        // recomputes from the start point: dragging the canvas 32 px left at zoom 16 raises camX
        // by 2.
        if (isBrowserPan) {
            browserScrollX = bPanOX - (int)(mx - bPanSX);
            browserScrollY = bPanOY - (int)(my - bPanSY);
            return true;
        }
        if (isMiddlePan) {
            camX = panCamStartX - (float)((mx - panStartX) / zoom);
            camY = panCamStartY - (float)((my - panStartY) / zoom);
            return true;
        }
        if (isPainting && tiles != null) {
            // Drag painting continues only for 1×1 selections, so a block is placed once per press
            // rather than on every cell crossed. The event is consumed either way.
            if (selWidth <= 1 && selHeight <= 1) {
                int[] tc = screenToTile(mx, my);
                paintAt(tc[0], tc[1]);
            }
            return true;
        }
        
        // Calcul de la taille sélectionnée par glissé
        if (isSelectingMulti && paletteTab >= 1) {
            int strideX = 16;
            int strideY = 16;
            int bRelX = (int)(mx - PAL_W) + browserScrollX;
            int bRelY = (int)(my - browserY()) + browserScrollY;
            int tileX = bRelX / (strideX * BROWSER_ZOOM);
            int tileY = bRelY / (strideY * BROWSER_ZOOM);
            
            int[] dim = getSheetDims(paletteTab);
            int maxC = dim[0] / strideX;
            int maxR = dim[1] / strideY;
            
            // Borner dans les dimensions maximales du tileset
            tileX = Math.max(0, Math.min(maxC - 1, tileX));
            tileY = Math.max(0, Math.min(maxR - 1, tileY));
            
            int x1 = Math.min(browserDragStartX, tileX);
            int x2 = Math.max(browserDragStartX, tileX);
            int y1 = Math.min(browserDragStartY, tileY);
            int y2 = Math.max(browserDragStartY, tileY);
            
            selTileX = x1;
            selTileY = y1;
            selWidth = x2 - x1 + 1;
            selHeight = y2 - y1 + 1;
            
            statusMsg = "✔ Sélection : " + selWidth + "×" + selHeight + " tuiles [" + selTileX + "," + selTileY + "]";
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        // Scrolls whichever region is under the cursor. The palette moves 20 px per notch, on any
        // tab. The browser moves one displayed tile (32 px) along the dominant axis. The canvas
        // zooms by 1.2 per notch within 4..64; for example, 16 up one notch gives 19.2.
        if (mx < PAL_W) {
            // Scroll sur la palette sémantique
            paletteScrollY = Math.max(0, paletteScrollY - (int)(vScroll * 20));
            return true;
        }
        if (inBrowser(mx, my)) {
            // Scroll sur le browser : vertical=scroll Y, horizontal=scroll X
            if (Math.abs(hScroll) > Math.abs(vScroll)) {
                browserScrollX = Math.max(0, browserScrollX - (int)(hScroll * TILE_PX * BROWSER_ZOOM));
            } else {
                browserScrollY = Math.max(0, browserScrollY - (int)(vScroll * TILE_PX * BROWSER_ZOOM));
            }
            return true;
        }
        if (inCanvas(mx, my)) {
            zoom = vScroll > 0 ? Math.min(64f, zoom * 1.2f) : Math.max(4f, zoom / 1.2f);
            return true;
        }
        return super.method_25401(mx, my, hScroll, vScroll);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Ctrl combinations are checked before the bare letters, so Ctrl+S saves instead of moving
        // the camera down.
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        if (ctrl && keyCode == GLFW.GLFW_KEY_Z) { undo(); return true; }
        if (ctrl && keyCode == GLFW.GLFW_KEY_Y) { redo(); return true; }
        if (ctrl && keyCode == GLFW.GLFW_KEY_S) { saveMap(); return true; }
        if (keyCode == GLFW.GLFW_KEY_G) { showGrid = !showGrid; return true; }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { if (field_22787 != null) field_22787.method_1507(parentScreen); return true; }

        // The camera step is zoom/8 tiles with a minimum of 1: zoom 16 moves 2 tiles and zoom 4
        // moves 1.
        float p = Math.max(1f, zoom / 8f);
        if (keyCode == GLFW.GLFW_KEY_W || keyCode == GLFW.GLFW_KEY_UP)    { camY -= p; return true; }
        if (keyCode == GLFW.GLFW_KEY_S || keyCode == GLFW.GLFW_KEY_DOWN)  { camY += p; return true; }
        if (keyCode == GLFW.GLFW_KEY_A || keyCode == GLFW.GLFW_KEY_LEFT)  { camX -= p; return true; }
        if (keyCode == GLFW.GLFW_KEY_D || keyCode == GLFW.GLFW_KEY_RIGHT) { camX += p; return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private class_2960 getTexId(int tab) {
        // Maps a tab number to its texture; any value outside 1..3 falls back to the env sheet.
        // The numbering matches the src values in renderSingleTile, which maps the code prefixes
        // e/0/1 to 1/2/3.
        return switch (tab) {
            case 1 -> TEX_ENV;
            case 2 -> TEX_TILESET0;
            case 3 -> TEX_TILESET1;
            default -> TEX_ENV;
        };
    }

    /**
     * Returns a new array on each call. Its values are the full texture sizes used as UV
     * dimensions in every sheet blit.
     */
    private int[] getSheetDims(int tab) {
        return switch (tab) {
            case 1 -> new int[]{ENV_W, ENV_H};
            case 2 -> new int[]{T0_W,  T0_H};
            case 3 -> new int[]{T1_W,  T1_H};
            default -> new int[]{ENV_W, ENV_H};
        };
    }

    /**
     * Same prefix mapping as currentTileStr. It supplies the codes shown on the palette card and
     * in the browser hover text.
     */
    private char paletteTabPrefix() {
        return switch (paletteTab) { case 1 -> 'e'; case 2 -> '0'; case 3 -> '1'; default -> 'G'; };
    }

    /**
     * Sheet name used in the status message after a browser selection.
     */
    private String paletteTabName() {
        return switch (paletteTab) { case 1 -> "Env.png"; case 2 -> "Tileset1"; case 3 -> "Tileset2"; default -> "Sémantique"; };
    }

    /** Couleur de repli pour les tuiles sans texture dédiée. */
    private int legacyColor(String t) {
        // Any code starting with PKB gets one colour before the switch; codes not listed fall back
        // to the grass colour.
        if (t != null && t.startsWith("PKB")) return -56798;
        return switch (t) {
            case "G" -> -12948678;
            case "P" -> -6388650;
            case "W" -> -15048800;
            case "T" -> -14988773;
            case "L" -> -15912435;
            case "B" -> -14001632;
            case "K" -> -14910952;
            case "C" -> -7640812;
            case "D" -> -9420768;
            case "S" -> -2080517;
            case "F" -> -7508381;
            case "A" -> -13154481;
            case "X" -> -14575885;
            case "Y" -> -5317;
            case "Z" -> -11751600;
            case "M" -> -8271996;
            case "U" -> -43230;
            case "N" -> -8875876;
            case "E" -> -6543440;
            case "R" -> -1499549;
            case "I" -> -16728876;
            case "H" -> -12627531;
            case "V" -> -16738680;
            case "J" -> -10453621;
            case "O" -> -26624;
            case "PA_ENTRANCE" -> -13279100;
            case "PA_MARKET" -> -13730455;
            case "PA_EXIT" -> -10921811;
            case "PA_OBJ_1", "PA_OBJ_2", "PA_OBJ_3", "PA_OBJ_4", "PA_OBJ_5" -> -6536360;
            default -> -12948678;
        };
    }
    @Override
    public boolean method_25422() { return false; }

    /**
     * Left empty; method_25394 paints its own full-screen background first.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    // ── Bouton signature VelneZa ─────────────────────────────────────────────
    public static class CadranButton extends class_4185 {
        private final int accent;
        private final BooleanSupplier activeSupplier;

        public CadranButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent, BooleanSupplier activeSupplier) {
            super(x, y, width, height, message, onPress, class_4185.field_40754);
            this.accent = accent;
            // A null supplier is replaced by one that always returns false.
            this.activeSupplier = activeSupplier != null ? activeSupplier : () -> false;
        }

        public CadranButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent) {
            this(x, y, width, height, message, onPress, accent, () -> false);
        }

        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            if (!this.field_22764) return;

            boolean selected = activeSupplier.getAsBoolean();
            boolean hovered = this.method_49606();
            boolean isEnabled = this.field_22763;

            // The background has alpha 56 when selected, 34 when hovered, and is transparent
            // otherwise. The border is the opaque accent when selected or hovered, and alpha 117
            // at rest. Example: ACCENT_RED at alpha 56 becomes 0x38FF5252.
            int bg = !isEnabled ? 0x00000000 : (selected ? tint(accent, 56) : (hovered ? tint(accent, 34) : 0x00000000));
            int border = !isEnabled ? 0x2564748B : ((selected || hovered) ? tint(accent, 255) : tint(accent, 117));

            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 4, bg, border, 1);

            if (selected) {
                // Sous-liseré actif
                ctx.method_25294(this.method_46426() + 3, this.method_46427() + this.field_22759 - 2, this.method_46426() + this.field_22758 - 3, this.method_46427() + this.field_22759, tint(accent, 255));
            }

            int textColor = !isEnabled ? 0xFF64748B : (hovered || selected ? 0xFFFFFFFF : 0xFFCBD5E1);
            // (height - 8) / 2 centres an 8 px text line; with height 18 the text starts 5 px
            // down.
            ctx.method_27534(
                    class_310.method_1551().field_1772,
                    this.method_25369(),
                    this.method_46426() + this.field_22758 / 2,
                    this.method_46427() + (this.field_22759 - 8) / 2,
                    textColor
            );
        }

        /**
         * Replaces the top byte with alpha; for example, tint(0xFF00E5FF, 117) = 0x7500E5FF. The
         * alpha is expected to be in 0..255.
         */
        private static int tint(int color, int alpha) {
            return (alpha << 24) | (color & 0x00FFFFFF);
        }
    }
}
