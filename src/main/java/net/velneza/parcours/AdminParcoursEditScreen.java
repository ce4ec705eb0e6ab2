/*
 * Provides an admin form that creates or edits a parcours and sends it to the backend. The
 * constructor fills the form fields and the static editing state in VelneZaCommands from the
 * parcours JSON, or resets both for a new parcours. The widget setup then builds the text fields
 * and buttons. The draw method paints the labels, stars, time button and type and mobility chips.
 * The click handler finds those painted controls again by recomputing their positions, so the two
 * layouts must stay in step. saveAndClose gathers the form, writes it back into VelneZaCommands
 * and calls BackendApi.saveParcours, whose callback reopens the parent on the client thread; while
 * a PokeKart session is active the screen hands over to AdminPokeKartEditScreen instead.
 */
package net.velneza.parcours;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.velneza.client.commands.VelneZaCommands;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokekart.AdminPokeKartEditScreen;
import net.velneza.pokekart.PokeKartEditSession;
import net.velneza.pokekart.PokeKartI18n;
import net.minecraft.class_1109;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Écran d'édition d'un parcours.
 *
 * Depuis cet écran on peut :
 *  - Renseigner le nom interne, le nom affiché, le warp, l'item (icône) et la description
 *  - Choisir la visibilité, la difficulté, le temps maximum, les types et la mobilité
 *  - Ouvrir la liste des NPC du parcours et la configuration des anneaux
 *  - Sauvegarder ou supprimer le parcours via le backend
 */
public class AdminParcoursEditScreen extends class_437 {

    /**
     * Reopened on cancel, after a delete, and after a successful save (as a fresh instance when it
     * is a parcours list).
     */
    private final class_437  parent;
    /**
     * Read in the constructor and again the first time the display-name field is built.
     */
    private final JsonObject existingData; // null si nouveau parcours
    private final boolean isNew;
    /**
     * Captured once at construction; when true the constructor skips all loading and the widget
     * setup replaces this screen.
     */
    private final boolean redirectToPokeKart;

    // ── État du formulaire ────────────────────────────────────────────────────
    private String parcoursName;
    /**
     * Stays between 0 and 5 and changes only through star clicks in the click handler.
     */
    private int    difficulty     = 0;   // 0=non défini, 1-5 étoiles
    // Temps maximum en millisecondes (presets parcourus au clic)
    private static final long[] MAX_TIME_PRESETS_MS = {
        60_000, 120_000, 180_000, 300_000, 600_000, 900_000, 1_200_000, 1_800_000
    };
    private static final long DEFAULT_MAX_TIME_MS = 300_000; // 5 minutes par défaut
    /**
     * Kept above zero: the constructor replaces non-positive loaded values with the default, and
     * cycleMaxTime only ever assigns a preset.
     */
    private long   maxTimeMs      = DEFAULT_MAX_TIME_MS;

    // Types de parcours disponibles
    private static final String[] TYPE_OPTIONS = {"Aériens", "Terrestre", "Aquatique", "Jump"};
    /**
     * Parallel to TYPE_OPTIONS: index i is true when option i is chosen; the draw and click code
     * read and flip it, and saveAndClose turns it back into option strings.
     */
    private final boolean[] typeSelected = new boolean[TYPE_OPTIONS.length];

    // Moyens de déplacement requis
    private static final String[] MOBILITY_OPTIONS = {"Vitesses", "Contrôles", "À Pied (Jump)"};
    /**
     * Parallel to MOBILITY_OPTIONS, used the same way as typeSelected.
     */
    private final boolean[] mobilitySelected = new boolean[MOBILITY_OPTIONS.length];

    // ── Layout ─────────────────────────────────────────────────────────────
    private int guiW, guiH, x, y;

    // ── Champs texte ──────────────────────────────────────────────────────
    private class_342 nameField;
    private class_342 displayNameField;
    private class_342 warpField;
    private class_342 itemField;
    private class_342 descriptionField;
    /**
     * Its label is rewritten by its own click handler each time enabled flips.
     */
    private class_4185 enabledToggleBtn;
    /**
     * These four hold the values loaded from JSON; they serve as fallbacks while the matching
     * widgets do not exist yet and are updated by saveAndClose.
     */
    private String warpName = ""; // Warp assigné au parcours
    private String itemId = "minecraft:elytra"; // ID de l'item (icône)
    private String description = ""; // Description courte
    private boolean enabled = true; // Parcours visible ou masqué

    /**
     * statusMsgUntil is a System.currentTimeMillis deadline set by setStatus; the message is drawn
     * only while it is non-empty and that deadline has not passed.
     */
    private String statusMsg      = "";
    private long   statusMsgUntil = 0;
    /**
     * While true, the confirmation box is drawn over everything and every click is routed to
     * handleDeleteConfirmClick.
     */
    private boolean showDeleteConfirm = false;

    /**
     * Chooses new or edit mode from existingData being null, and fills both these fields and the
     * shared VelneZaCommands state, so a later save or sub-screen sees the same values.
     */
    public AdminParcoursEditScreen(class_437 parent, JsonObject existingData) {
        super(class_2561.method_43470(existingData == null ? "Nouveau Parcours" : "Éditer Parcours"));
        this.parent       = parent;
        this.existingData = existingData;
        this.isNew        = (existingData == null);
        // Checked once here; saveAndClose checks the session again in case it became active after
        // construction.
        this.redirectToPokeKart = PokeKartEditSession.isActive();

        // In a PokeKart session the constructor stops here and leaves the shared editing state in
        // VelneZaCommands untouched. method_25426 then replaces this screen at once.
        if (this.redirectToPokeKart) {
            this.parcoursName = "";
            return;
        }

        // Nettoyer la liste des anneaux et la playlist en cours
        VelneZaCommands.editingRings.clear();
        VelneZaCommands.editingPlaylist.clear();

        // Pré-remplir depuis l'existant si édition
        if (existingData != null) {
            this.parcoursName = existingData.has("name") ? existingData.get("name").getAsString() : "";
            this.difficulty   = existingData.has("difficulty") ? existingData.get("difficulty").getAsInt() : 0;
            // A missing or JSON-null max_time_ms falls back to 300000 ms, shown as 5:00.
            this.maxTimeMs    = existingData.has("max_time_ms") && !existingData.get("max_time_ms").isJsonNull()
                ? existingData.get("max_time_ms").getAsLong() : DEFAULT_MAX_TIME_MS;
            // A stored 0 or negative value is also replaced, which keeps maxTimeMs positive for
            // formatMaxTime and cycleMaxTime.
            if (this.maxTimeMs <= 0) this.maxTimeMs = DEFAULT_MAX_TIME_MS;
            this.warpName = existingData.has("warp_name") && !existingData.get("warp_name").isJsonNull()
                ? existingData.get("warp_name").getAsString() : "";
            this.itemId = existingData.has("item_id") && !existingData.get("item_id").isJsonNull()
                ? existingData.get("item_id").getAsString() : "minecraft:elytra";
            this.description = existingData.has("description") && !existingData.get("description").isJsonNull()
                ? existingData.get("description").getAsString() : "";
            // An absent key counts as visible; only an explicit false hides the parcours.
            this.enabled = !existingData.has("enabled") || existingData.get("enabled").getAsBoolean();
            
            // Synchroniser avec VelneZaCommands
            String displayName = ParcoursCommands.getParcoursDisplayName(existingData);
            VelneZaCommands.editingName = this.parcoursName;
            VelneZaCommands.editingDisplayName = displayName;
            // Ring colour defaults to "green" when the key is absent or JSON null.
            VelneZaCommands.editingRingColor = existingData.has("ring_color") && !existingData.get("ring_color").isJsonNull() ?
                    existingData.get("ring_color").getAsString() : "green";
            
            // Copier les anneaux existants en mutable avec conversion propre des types
            if (existingData.has("rings") && existingData.get("rings").isJsonArray()) {
                for (JsonElement el : existingData.getAsJsonArray("rings")) {
                    if (el.isJsonObject()) {
                        Map<String, Object> ring = new LinkedHashMap<>();
                        JsonObject ro = el.getAsJsonObject();
                        for (String k : ro.keySet()) {
                            JsonElement val = ro.get(k);
                            if (val.isJsonPrimitive()) {
                                if (val.getAsJsonPrimitive().isNumber()) {
                                    ring.put(k, val.getAsDouble());
                                } else if (val.getAsJsonPrimitive().isBoolean()) {
                                    ring.put(k, val.getAsBoolean());
                                } else {
                                    ring.put(k, val.getAsString());
                                }
                            }
                        }
                        VelneZaCommands.editingRings.add(ring);
                    }
                }
            }
            
            // Copier la playlist existante (ou les anciens checkpoints pour compatibilité)
            if (existingData.has("playlist") && existingData.get("playlist").isJsonArray()) {
                for (JsonElement el : existingData.getAsJsonArray("playlist"))
                    VelneZaCommands.editingPlaylist.add(el.getAsString());
            } else if (existingData.has("checkpoints") && existingData.get("checkpoints").isJsonArray()) {
                for (JsonElement el : existingData.getAsJsonArray("checkpoints"))
                    VelneZaCommands.editingPlaylist.add(el.getAsString());
            }
            
            VelneZaCommands.editingDifficulty = this.difficulty;
            VelneZaCommands.editingMaxTimeMs = this.maxTimeMs;

            // Types de parcours — reset avant chargement pour éviter l'accumulation
            VelneZaCommands.editingParcoursType.clear();
            VelneZaCommands.editingMobility.clear();
            // Only strings equal to an option are kept and unknown values are ignored; the
            // contains check stops a duplicate from being added twice, so ["Jump", "Jump",
            // "Other"] selects only index 3 and adds "Jump" once.
            if (existingData.has("parcours_type") && existingData.get("parcours_type").isJsonArray()) {
                JsonArray arr = existingData.getAsJsonArray("parcours_type");
                for (int i = 0; i < TYPE_OPTIONS.length; i++) {
                    for (JsonElement el : arr) {
                        if (TYPE_OPTIONS[i].equals(el.getAsString())) {
                            typeSelected[i] = true;
                            if (!VelneZaCommands.editingParcoursType.contains(TYPE_OPTIONS[i])) {
                                VelneZaCommands.editingParcoursType.add(TYPE_OPTIONS[i]);
                            }
                        }
                    }
                }
            }
            // Mobility values follow the same exact-match and duplicate rules as the types above.
            if (existingData.has("mobility") && existingData.get("mobility").isJsonArray()) {
                JsonArray arr = existingData.getAsJsonArray("mobility");
                for (int i = 0; i < MOBILITY_OPTIONS.length; i++) {
                    for (JsonElement el : arr) {
                        if (MOBILITY_OPTIONS[i].equals(el.getAsString())) {
                            mobilitySelected[i] = true;
                            if (!VelneZaCommands.editingMobility.contains(MOBILITY_OPTIONS[i])) {
                                VelneZaCommands.editingMobility.add(MOBILITY_OPTIONS[i]);
                            }
                        }
                    }
                }
            }
        } else {
            // A new parcours starts from fixed defaults; difficulty keeps its initial 0 and both
            // selection arrays stay all false.
            this.parcoursName = "";
            this.maxTimeMs    = DEFAULT_MAX_TIME_MS;
            this.warpName = "";
            this.itemId = "minecraft:elytra";
            this.description = "";
            this.enabled = true;
            VelneZaCommands.editingName = "";
            VelneZaCommands.editingDisplayName = "";
            VelneZaCommands.editingRingColor = "green";
            VelneZaCommands.editingDifficulty = 0;
            VelneZaCommands.editingMaxTimeMs = DEFAULT_MAX_TIME_MS;
            VelneZaCommands.editingParcoursType.clear();
            VelneZaCommands.editingMobility.clear();
        }
    }

    /**
     * Lays out the panel centred in the screen and creates the text fields and buttons; row
     * positions here must match the ones used by the draw and click methods.
     */
    @Override
    protected void method_25426() {
        // Session PokeKart active : on redirige vers l'éditeur dédié
        if (this.redirectToPokeKart) {
            // Opens the dedicated editor with the same parent; nothing else is built for this
            // instance.
            if (field_22787 != null) {
                field_22787.method_1507(new AdminPokeKartEditScreen(parent, null, true));
            }
            return;
        }

        // Conserver les saisies en cours si l'écran est reconstruit (retour d'un sous-écran, redimensionnement)
        String keptName        = nameField        != null ? nameField.method_1882()        : parcoursName;
        // The display name has no backing field, so null marks the first build, and the value then
        // comes from existingData or is empty.
        String keptDisplayName = displayNameField != null ? displayNameField.method_1882() : null;
        String keptWarp        = warpField        != null ? warpField.method_1882()        : warpName;
        String keptItem        = itemField        != null ? itemField.method_1882()        : itemId;
        String keptDescription = descriptionField != null ? descriptionField.method_1882() : description;

        guiW = 400;
        guiH = 340;
        // Centres the 400x340 panel; on an 854x480 screen this gives x = 227 and y = 70.
        x = (this.field_22789  - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        int labelX = x + 15;
        int fieldX = x + 130;
        int fieldW = guiW - 145;
        // Rows start 36 px below the top and step by 21, so the name field sits at y+36 and the
        // visibility button at y+141.
        int row    = y + 36;
        final int RS = 21; // Row step

        nameField = new class_342(field_22793, fieldX, row, fieldW, 16, class_2561.method_43470("Nom interne"));
        nameField.method_1880(64);
        nameField.method_1852(keptName);
        // saveAndClose still reads this field, so for an existing parcours the saved name is the
        // normalized form of the loaded name.
        nameField.method_1888(isNew); // Immuable en édition
        method_25429(nameField);
        row += RS;

        String displayName = keptDisplayName != null ? keptDisplayName
                : (existingData != null ? ParcoursCommands.getParcoursDisplayName(existingData) : "");
        displayNameField = new class_342(field_22793, fieldX, row, fieldW, 16, class_2561.method_43470("Nom affiché"));
        displayNameField.method_1880(64);
        displayNameField.method_1852(displayName);
        method_25429(displayNameField);
        row += RS;

        warpField = new class_342(field_22793, fieldX, row, fieldW, 16, class_2561.method_43470("Warp assigné"));
        warpField.method_1880(64);
        warpField.method_1852(keptWarp);
        warpField.method_47404(class_2561.method_43470("ex: OnyxParcours"));
        method_25429(warpField);
        row += RS;


        // Champ Item (ID de l'item, ex: minecraft:elytra) qui sert d'icône au parcours
        itemField = new class_342(field_22793, fieldX, row, fieldW - 24, 16, class_2561.method_43470("Item ID"));
        itemField.method_1880(128);
        itemField.method_1852(keptItem);
        itemField.method_47404(class_2561.method_43470("minecraft:elytra"));
        method_25429(itemField);
        row += RS;

        // Champ Description (courte)
        descriptionField = new class_342(field_22793, fieldX, row, fieldW, 16, class_2561.method_43470("Description"));
        descriptionField.method_1880(256);
        descriptionField.method_1852(keptDescription);
        descriptionField.method_47404(class_2561.method_43470("Description courte du parcours"));
        method_25429(descriptionField);
        row += RS;

        // Bouton visibilité (visible / masqué)
        enabledToggleBtn = class_4185.method_46430(class_2561.method_43470(enabled ? "§a✔ Visible" : "§c✖ Masqué"), b -> {
            enabled = !enabled;
            b.method_25355(class_2561.method_43470(enabled ? "§a✔ Visible" : "§c✖ Masqué"));
            playClickSound();
        }).method_46434(fieldX, row, 110, 16).method_46431();
        method_37063(enabledToggleBtn);
        row += RS;

        // La difficulté, le type et la mobilité sont dessinés dans le rendu, pas de widget ici.
        row += RS; // Difficulté
        row += RS; // Type
        row += RS; // Mobilité

        // ── Ligne: Sauvegarder + Annuler ─────────────────────────────────
        int btnRow = y + guiH - 28;

        final int currentRow = btnRow;

        method_37063(class_4185.method_46430(class_2561.method_43470("💾 Sauvegarder"), b -> saveAndClose())
            .method_46434(x + 15, currentRow, 110, 20).method_46431());

        // Liste des NPC de ce parcours
        method_37063(class_4185.method_46430(class_2561.method_43470("🤖 NPC Parcours"), b -> {
            // Needs a non-empty parcoursName, which a new parcours only gets once saveAndClose has
            // passed its name check.
            if (field_22787 != null && !parcoursName.isEmpty()) {
                field_22787.method_1507(new AdminParcoursNpcListScreen(this, parcoursName));
            }
        }).method_46434(x + 135, currentRow, 110, 20).method_46431());

        if (!isNew) {
            // The ring editor is offered only when editing, and it receives this screen rather
            // than the parent.
            method_37063(class_4185.method_46430(class_2561.method_43470("⭕ Anneaux"), b -> {
                if (field_22787 != null) {
                    field_22787.method_1507(new ParcoursRadiusConfigScreen(this));
                }
            }).method_46434(x + 255, currentRow, 75, 20).method_46431());
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Annuler"), b -> {
            // Returns without saving and leaves the shared VelneZaCommands state as it is.
            if (field_22787 != null) field_22787.method_1507(parent);
        }).method_46434(x + 340, currentRow, 50, 20).method_46431());

        // Bouton supprimer si édition
        if (!isNew) {
            final int delBtnRow = currentRow - 22;
            // Only opens the confirmation; the request itself is sent from
            // handleDeleteConfirmClick.
            method_37063(class_4185.method_46430(class_2561.method_43470("§c🗑 Suppr"), b -> {
                showDeleteConfirm = true;
                playClickSound();
            }).method_46434(x + 15, delBtnRow, 80, 18).method_46431());
        }
    }

    /**
     * Draws the panel, labels, hand-drawn controls and text fields, then lets the superclass draw
     * the added buttons; the delete box comes last so it covers them. The text fields were added
     * only as selectable children, so they are drawn here by hand.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Fond glassmorphism
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);

        // Titre avec barre verticale cyan
        ctx.method_25294(x + 12, y + 8, x + 30, y + 22, 0xFF3FB2E1);
        // For an existing parcours this shows the loaded name; after a save attempt it shows the
        // normalized name.
        String title = isNew ? "NOUVEAU PARCOURS" : "ÉDITER : " + parcoursName.toUpperCase();
        ctx.method_51433(field_22793, "§b§l" + title, x + 34, y + 12, 0xFFFFFFFF, false);

        // Séparateur
        ctx.method_25294(x + 10, y + 26, x + guiW - 10, y + 27, 0x20FFFFFF);

        // Labels
        int labelX = x + 15;
        int fieldX = x + 130;
        int fieldW = guiW - 145;
        // These offsets copy those of the widget setup; changing one side without the other
        // misaligns labels and fields.
        int row    = y + 36;
        final int RS = 21;

        ctx.method_51433(field_22793, "§7Nom interne :",  labelX, row + 4, 0xFFFFFFFF, false);
        nameField.method_25394(ctx, mx, my, delta);
        row += RS;

        ctx.method_51433(field_22793, "§7Nom affiché :",  labelX, row + 4, 0xFFFFFFFF, false);
        displayNameField.method_25394(ctx, mx, my, delta);
        row += RS;

        ctx.method_51433(field_22793, "§7Warp (/warp) :",  labelX, row + 4, 0xFFFFFFFF, false);
        warpField.method_25394(ctx, mx, my, delta);
        row += RS;


        // Label + icône de l'item choisi (live preview)
        ctx.method_51433(field_22793, "§7Item (icône) :",  labelX, row + 4, 0xFFFFFFFF, false);
        itemField.method_25394(ctx, mx, my, delta);
        // Aperçu de l'item
        int iconX = fieldX + fieldW - 20;
        // Petit fond blanc semi-transparent pour l'icône
        ModernRenderer.drawGlassRect(ctx, iconX - 1, row - 1, 18, 18, 4, 0x25FFFFFF);
        
        // The preview follows the text as it is typed: an id that does not parse, or one missing
        // from the item registry, falls back to a fixed default item.
        String currentItemId = itemField.method_1882().trim();
        class_2960 iconId = class_2960.method_12829(currentItemId);
        class_1792 icoItem = (iconId != null
                && class_7923.field_41178.method_10250(iconId))
                ? class_7923.field_41178.method_10223(iconId)
                : class_1802.field_8833;
        ctx.method_51427(new class_1799(icoItem), iconX, row);
        row += RS;

        ctx.method_51433(field_22793, "§7Description :",  labelX, row + 4, 0xFFFFFFFF, false);
        descriptionField.method_25394(ctx, mx, my, delta);
        row += RS;

        ctx.method_51433(field_22793, "§7Visibilité :",  labelX, row + 4, 0xFFFFFFFF, false);
        // Label only; the toggle button on this row is the widget added during setup.
        row += RS;

        // ── Étoiles de difficulté ─────────────────────────────────────────
        ctx.method_51433(field_22793, "§7Difficulté :", labelX, row + 4, 0xFFFFFFFF, false);
        // Stars 1 to 5 are 20 px apart from fieldX and filled when their index is at most
        // difficulty, so difficulty 3 fills the first three.
        for (int i = 1; i <= 5; i++) {
            int sx = fieldX + (i - 1) * 20;
            boolean filled = i <= difficulty;
            boolean hoveredS = (mx >= sx && mx <= sx + 18 && my >= row && my <= row + 16);
            ModernRenderer.drawGlassRect(ctx, sx, row, 18, 16, 4, hoveredS ? 0x50FFD700 : 0x20FFFFFF);
            ctx.method_25300(field_22793, filled ? "§e★" : "§8☆", sx + 9, row + 4, 0xFFFFFFFF);
        }
        // Bouton temps max (cycle au clic, voir cycleMaxTime)
        int timeX = fieldX + 110;
        int timeW = 54;
        boolean hoveredTime = mx >= timeX && mx <= timeX + timeW && my >= row && my <= row + 16;
        ModernRenderer.drawGlassRect(ctx, timeX, row, timeW, 16, 4, hoveredTime ? 0x5030A0FF : 0x2030A0FF);
        ctx.method_25300(field_22793, "§b⏱ " + formatMaxTime(), timeX + timeW / 2, row + 4, 0xFFFFFFFF);
        if (hoveredTime) {
            ctx.method_51433(field_22793, "§8clic: +  ·  clic droit: −",
                timeX + timeW + 6, row + 4, 0xFF888888, false);
        }
        row += RS;

        // The separator and the extra 5 px gap push the type and mobility rows down; the click
        // handler adds the same 5 px.
        ctx.method_25294(x + 10, row, x + guiW - 10, row + 1, 0x15FFFFFF);
        row += 5;

        // ── Toggle Type de parcours ──────────────────────────────────────────
        ctx.method_51433(field_22793, "§7Type :", labelX, row + 4, 0xFFFFFFFF, false);
        int tx = fieldX;
        // Each chip is as wide as its translated label plus 14 px, with 4 px gaps, so positions
        // depend on the current language and the click handler must measure widths the same way.
        for (int i = 0; i < TYPE_OPTIONS.length; i++) {
            String display = PokeKartI18n.parcoursType(TYPE_OPTIONS[i]);
            int tw = field_22793.method_1727(display) + 14;
            boolean sel = typeSelected[i];
            boolean hov = mx >= tx && mx <= tx + tw && my >= row && my <= row + 16;
            int bgCol  = sel ? 0x603FB2E1 : (hov ? 0x30FFFFFF : 0x15FFFFFF);
            ModernRenderer.drawGlassRect(ctx, tx, row, tw, 16, 4, bgCol);
            ctx.method_25300(field_22793, sel ? "§b" + display : "§7" + display,
                tx + tw / 2, row + 4, 0xFFFFFFFF);
            tx += tw + 4;
        }
        row += RS;

        // ── Toggle Moyens requis ──────────────────────────────────────────────
        ctx.method_51433(field_22793, PokeKartI18n.tr("§7Mobilité :", "§7Mobility:"), labelX, row + 4, 0xFFFFFFFF, false);
        // A separate cursor keeps the mouse x in mx untouched while the mobility chips are laid
        // out like the type chips.
        int mx2 = fieldX;
        for (int i = 0; i < MOBILITY_OPTIONS.length; i++) {
            String display = PokeKartI18n.mobility(MOBILITY_OPTIONS[i]);
            int mw = field_22793.method_1727(display) + 14;
            boolean sel = mobilitySelected[i];
            boolean hov = mx >= mx2 && mx <= mx2 + mw && my >= row && my <= row + 16;
            int bgCol  = sel ? 0x60A855F7 : (hov ? 0x30FFFFFF : 0x15FFFFFF);
            ModernRenderer.drawGlassRect(ctx, mx2, row, mw, 16, 4, bgCol);
            ctx.method_25300(field_22793, sel ? "§d" + display : "§7" + display,
                mx2 + mw / 2, row + 4, 0xFFFFFFFF);
            mx2 += mw + 4;
        }
        row += RS;

        // Séparateur
        ctx.method_25294(x + 10, row, x + guiW - 10, row + 1, 0x15FFFFFF);

        // Status message
        if (!statusMsg.isEmpty() && System.currentTimeMillis() < statusMsgUntil) {
            ctx.method_25300(field_22793, statusMsg, x + guiW / 2, y + guiH - 42, 0xFFFFFFFF);
        }

        super.method_25394(ctx, mx, my, delta);

        if (showDeleteConfirm) renderDeleteConfirm(ctx, mx, my);
    }

    /**
     * Draws the 260x100 box centred on the panel over a darkened full screen; the CONFIRMER and
     * ANNULER rectangles must match those tested in handleDeleteConfirmClick.
     */
    private void renderDeleteConfirm(class_332 ctx, int mx, int my) {
        int bw = 260, bh = 100;
        int bx = x + (guiW - bw) / 2, by = y + (guiH - bh) / 2;

        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);
        ModernRenderer.drawGlassRect(ctx, bx, by, bw, bh, 12, 0xE01A1A24);
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx - 1, by - 1, bw + 2, bh + 2, 13, 0x00000000, 0x60EF4444, 1);
        ctx.method_25300(field_22793, "§c§lSUPPRIMER LE PARCOURS ?", bx + bw / 2, by + 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793, "§fParcours : §e" + parcoursName, bx + bw / 2, by + 32, 0xFFFFFFFF);

        int btnY = by + bh - 26;
        boolean hovConf = mx >= bx + 20 && mx <= bx + 120 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + 20, btnY, 100, 18, 6, hovConf ? 0xFFEF4444 : 0x80DC2626);
        ctx.method_25300(field_22793, "CONFIRMER", bx + 70, btnY + 5, 0xFFFFFFFF);

        boolean hovAnn = mx >= bx + 140 && mx <= bx + 240 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + 140, btnY, 100, 18, 6, hovAnn ? 0x25FFFFFF : 0x15FFFFFF);
        ctx.method_25300(field_22793, "ANNULER", bx + 190, btnY + 5, 0xFFFFFFFF);
    }

    /**
     * Finds the painted controls by recomputing their positions, then offers the click to each
     * text field in form order, and finally passes it to the superclass for the added buttons.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While the box is shown every click is consumed and only button 0 can act, so nothing
        // under the box reacts.
        if (showDeleteConfirm) {
            if (button == 0) handleDeleteConfirmClick(mx, my);
            return true;
        }

        // Clic sur étoiles de difficulté
        int fieldX = x + 130;
        // 6 rows of 21 px put the difficulty row at y+162, the same position the draw code
        // reaches.
        int rowR   = y + 36 + 6 * 21; // Row de difficulté (après 5 champs texte et la visibilité)
        if (my >= rowR && my <= rowR + 16) {
            for (int i = 1; i <= 5; i++) {
                int sx = fieldX + (i - 1) * 20;
                if (mx >= sx && mx <= sx + 18) {
                    // Clicking the current level clears it: at difficulty 3, star 3 gives 0 while
                    // star 5 gives 5.
                    difficulty = (difficulty == i) ? 0 : i;
                    playClickSound();
                    return true;
                }
            }
            // Bouton temps max : clic droit = réduire, sinon augmenter
            int timeX = fieldX + 110;
            int timeW = 54;
            if (mx >= timeX && mx <= timeX + timeW) {
                // Button 1 lowers the time; every other button, including 0, raises it.
                cycleMaxTime(button == 1 ? -1 : 1);
                playClickSound();
                return true;
            }
        }

        // Clic sur boutons type de parcours
        {
            // This gives y+188 for the type row and y+209 for the mobility row, matching the draw
            // code's 21 px step plus the 5 px gap after the separator.
            int typeRowR = rowR + 21 + 5; // décalé de +5 en espace
            if (my >= typeRowR && my <= typeRowR + 16) {
                int tx = fieldX;
                for (int i = 0; i < TYPE_OPTIONS.length; i++) {
                    int tw = field_22793.method_1727(PokeKartI18n.parcoursType(TYPE_OPTIONS[i])) + 14;
                    if (mx >= tx && mx <= tx + tw) {
                        // Flips only the local array; the shared editing lists are rebuilt from it
                        // in saveAndClose.
                        typeSelected[i] = !typeSelected[i];
                        playClickSound(); return true;
                    }
                    tx += tw + 4;
                }
            }

            // Clic sur boutons Mobilité
            int mobRowR = typeRowR + 21;
            if (my >= mobRowR && my <= mobRowR + 16) {
                int mx2 = fieldX;
                for (int i = 0; i < MOBILITY_OPTIONS.length; i++) {
                    int mw = field_22793.method_1727(PokeKartI18n.mobility(MOBILITY_OPTIONS[i])) + 14;
                    if (mx >= mx2 && mx <= mx2 + mw) {
                        mobilitySelected[i] = !mobilitySelected[i];
                        playClickSound(); return true;
                    }
                    mx2 += mw + 4;
                }
            }
        }

        // The first field that accepts the click gets focus and ends the search.
        if (nameField.method_25402(mx, my, button)) { method_25395(nameField); return true; }
        if (displayNameField.method_25402(mx, my, button)) { method_25395(displayNameField); return true; }
        if (warpField.method_25402(mx, my, button)) { method_25395(warpField); return true; }
        if (itemField.method_25402(mx, my, button)) { method_25395(itemField); return true; }
        if (descriptionField.method_25402(mx, my, button)) { method_25395(descriptionField); return true; }
        return super.method_25402(mx, my, button);
    }

    /**
     * Recomputes the same box and button rectangles as renderDeleteConfirm; a click outside both
     * buttons leaves the box open.
     */
    private void handleDeleteConfirmClick(double mx, double my) {
        int bw = 260, bh = 100;
        int bx = x + (guiW - bw) / 2, by = y + (guiH - bh) / 2;
        int btnY = by + bh - 26;

        if (mx >= bx + 20 && mx <= bx + 120 && my >= btnY && my <= btnY + 18) {
            playClickSound();
            // Sends the delete for the current parcoursName; when the callback fires, the parent
            // is reopened through execute so the screen switch runs on the client thread.
            BackendApi.deleteParcours(parcoursName, ok -> {
                if (field_22787 != null) field_22787.execute(() -> field_22787.method_1507(parent));
            });
        } else if (mx >= bx + 140 && mx <= bx + 240 && my >= btnY && my <= btnY + 18) {
            playClickSound();
            showDeleteConfirm = false;
        }
    }

    // ── Temps maximum ─────────────────────────────────────────────────────────

    private String formatMaxTime() {
        // Converts to whole seconds with a floor of 1, then to m:ss: 90500 ms gives 1:30 and
        // 1800000 gives 30:00, since minutes are not folded into hours.
        long totalSeconds = Math.max(1, maxTimeMs / 1000);
        long m = totalSeconds / 60;
        long s = totalSeconds % 60;
        return String.format("%d:%02d", m, s);
    }

    /**
     * Fait passer le temps max au preset suivant/précédent (clic gauche/droit).
     * On repère le preset le plus proche de la valeur courante avant de décaler.
     */
    private void cycleMaxTime(int direction) {
        // Finds the nearest preset by absolute difference; the strict comparison keeps the lower
        // one on ties, so 150000 maps to index 1 (120000), while 250000 maps to 300000 and a left
        // click then moves to 600000.
        int current = 0;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < MAX_TIME_PRESETS_MS.length; i++) {
            long diff = Math.abs(MAX_TIME_PRESETS_MS[i] - maxTimeMs);
            if (diff < best) { best = diff; current = i; }
        }
        // Adding the array length before the modulo keeps the index non-negative, so -1 from index
        // 0 wraps to index 7 (1800000) and +1 from index 7 wraps to 60000.
        int next = (current + direction + MAX_TIME_PRESETS_MS.length) % MAX_TIME_PRESETS_MS.length;
        this.maxTimeMs = MAX_TIME_PRESETS_MS[next];
        // Unlike the type and mobility toggles, the time is mirrored into VelneZaCommands at once.
        VelneZaCommands.editingMaxTimeMs = this.maxTimeMs;
    }

    // ── Logique ───────────────────────────────────────────────────────────────

    private void saveAndClose() {
        // Checked again because a PokeKart session may have started after this screen was built;
        // in that case nothing is saved.
        if (PokeKartEditSession.isActive()) {
            setStatus(PokeKartI18n.tr("§eSession PokeKart détectée : ouverture de l'éditeur dédié...", "§ePokeKart session detected: opening the dedicated editor..."));
            if (field_22787 != null) {
                field_22787.method_1507(new AdminPokeKartEditScreen(parent, null, true));
            }
            return;
        }

        // Normaliser le nom interne (minuscules, caractères sûrs)
        String name = nameField.method_1882().trim()
                .toLowerCase()
                .replaceAll("[^a-z0-9_-]", "_");
        String displayName = displayNameField.method_1882().trim();

        // Warp normalization is delegated to BackendApi; the null checks on this and the next
        // fields fall back to the stored values.
        String warp = BackendApi.normalizeWarpName(warpField != null ? warpField.method_1882() : warpName);
        String item = itemField != null ? itemField.method_1882().trim() : itemId;
        // An empty item field saves the default id; the text is not checked against the item
        // registry here, unlike the preview.
        if (item.isEmpty()) item = "minecraft:elytra";
        String desc = descriptionField != null ? descriptionField.method_1882().trim() : description;

        // The check runs on the normalized name: "  My Run! " becomes "my_run_", while a blank
        // field becomes empty and stops the save with a status message.
        if (name.isEmpty()) { setStatus("§cNom interne requis !"); return; }

        // Synchroniser les éditions globales
        this.parcoursName = name;
        this.warpName = warp;
        this.itemId = item;
        this.description = desc;

        VelneZaCommands.editingName        = name;
        VelneZaCommands.editingDisplayName = displayName;
        VelneZaCommands.editingDifficulty  = this.difficulty;
        VelneZaCommands.editingMaxTimeMs   = this.maxTimeMs;

        // Selections are rebuilt in option order, not click order, and replace the contents of the
        // shared lists.
        List<String> parcoursType = new ArrayList<>();
        for (int i = 0; i < TYPE_OPTIONS.length; i++) if (typeSelected[i]) parcoursType.add(TYPE_OPTIONS[i]);
        List<String> mobility = new ArrayList<>();
        for (int i = 0; i < MOBILITY_OPTIONS.length; i++) if (mobilitySelected[i]) mobility.add(MOBILITY_OPTIONS[i]);
        VelneZaCommands.editingParcoursType.clear(); VelneZaCommands.editingParcoursType.addAll(parcoursType);
        VelneZaCommands.editingMobility.clear();    VelneZaCommands.editingMobility.addAll(mobility);

        // Copying takes a snapshot of the shared ring and playlist lists for the request, so later
        // adds or removes on those lists do not change it.
        List<Map<String, Object>> rings    = new ArrayList<>(VelneZaCommands.editingRings);
        List<String>              playlist = new ArrayList<>(VelneZaCommands.editingPlaylist);

        setStatus("§7Sauvegarde...");
        final long requestedMaxTimeMs = this.maxTimeMs;
        BackendApi.saveParcours(name, displayName, rings, playlist,
            difficulty, parcoursType, mobility, VelneZaCommands.editingRingColor, requestedMaxTimeMs, warp, item, desc, enabled, success -> {
            // The callback switches to the client thread with execute before touching screens. On
            // failure the form stays open, and BackendApi.getLastError is appended to the message
            // when it has text.
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    if (success) {
                        field_22787.method_1507(parent instanceof AdminParcoursListScreen ? new AdminParcoursListScreen() : parent);
                    } else {
                        String detail = BackendApi.getLastError();
                        setStatus("§cErreur lors de la sauvegarde" + (detail != null && !detail.isBlank() ? " : " + detail : " !"));
                    }
                });
            }
        });
    }

    /**
     * Each call replaces the previous message and restarts the 4000 ms window.
     */
    private void setStatus(String msg) {
        this.statusMsg      = msg;
        this.statusMsgUntil = System.currentTimeMillis() + 4000;
    }

    /**
     * Keys go to the text fields in form order and stop at the first that handles them; only
     * unhandled keys reach the superclass. The null checks cover calls made before the widgets
     * exist.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (nameField        != null && nameField.method_25404(keyCode, scanCode, modifiers))        return true;
        if (displayNameField != null && displayNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (warpField        != null && warpField.method_25404(keyCode, scanCode, modifiers))        return true;
        if (itemField        != null && itemField.method_25404(keyCode, scanCode, modifiers))        return true;
        if (descriptionField != null && descriptionField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters are routed the same way as key presses.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (nameField        != null && nameField.method_25400(chr, modifiers))        return true;
        if (displayNameField != null && displayNameField.method_25400(chr, modifiers)) return true;
        if (warpField        != null && warpField.method_25400(chr, modifiers))        return true;
        if (itemField        != null && itemField.method_25400(chr, modifiers))        return true;
        if (descriptionField != null && descriptionField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Plays the fixed click sound at pitch 1.0 through the client's sound manager, and does
     * nothing when there is no client.
     */
    private void playClickSound() {
        if (field_22787 != null)
            field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override
    public boolean method_25421() { return false; }
    
    /**
     * Left empty so no default background is drawn behind the panel.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
