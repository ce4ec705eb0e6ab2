/*
 * Edits one floor-placed collectible item object and stages it into the structure being edited. On
 * construction the world object is forced into the ground-item shape, and its stored descriptor
 * seeds the screen's state. The item's library definitions are fetched asynchronously, and picking
 * one copies its fields into a draft that feeds the text inputs. Every button rebuilds the layout,
 * so typed values are first copied into the draft to survive the rebuild. Saving validates the
 * inputs and stages the item definition, then writes the descriptor, binds or unbinds a quest
 * step, and places or updates the object before closing.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureGroundItemDescriptor;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class StructureGroundItemEditorScreen extends class_437 {

    private final class_437 parent;
    private final WorldObjectData object;
    private final boolean isNew;
    private final Consumer<String> staged;
    private final Runnable cancelled;
    /**
     * Library rows that passed the filter in loadDefinitions; chooseDefinition offers only these,
     * and applySelectedDefinition searches only these.
     */
    private final List<JsonObject> definitions = new ArrayList<>();
    private JsonObject eventAction = new JsonObject();
    /**
     * Working copy of the text inputs, keyed by the same JSON field names as library rows, so
     * populate can copy a row straight in and draft() can refill inputs after each rebuild.
     */
    private JsonObject itemDraft = new JsonObject();
    private String selectedDefinitionId = "";
    private String selectedDefinitionName = "";
    private String error = "";
    /**
     * Revision of the chosen library definition, handed to stageStructureItem; reset to 1 when
     * starting a new definition.
     */
    private int selectedDefinitionRevision = 1;
    /**
     * Starts true so the first layout build triggers loadDefinitions; only the load callback
     * clears it, and the "Chargement" label shows while it stays true.
     */
    private boolean loading = true;
    private boolean global;
    private boolean disappear = true;
    private boolean keepOnWin;
    private int px;
    private int py;
    private int w = 650;
    private int h = 390;

    private class_342 nameFr;
    private class_342 nameEn;
    private class_342 descFr;
    private class_342 descEn;
    private class_342 itemId;
    private class_342 quantity;
    private class_342 scale;
    private class_342 messageFr;
    private class_342 messageEn;

    public StructureGroundItemEditorScreen(class_437 parent, WorldObjectData object, boolean isNew,
                                           Consumer<String> staged, Runnable cancelled) {
        super(class_2561.method_43470("Objet Structure au sol"));
        this.parent = parent;
        this.object = object;
        this.isNew = isNew;
        // Null callbacks are swapped for no-ops, so later code can call them without null checks.
        this.staged = staged == null ? id -> {} : staged;
        this.cancelled = cancelled == null ? () -> {} : cancelled;
        normalize();
    }

    /**
     * Forces the fixed ground-item shape onto the object (type, floor placement, small non-solid
     * 0.65×0.12×0.65 box) and clamps scale to 0.25–2, where a non-positive scale first becomes 1.
     * For example 3.0 gives 2, 0 gives 1, and 0.1 gives 0.25. The existing descriptor then seeds
     * the selection, the toggles and a copy of the event action; keepOnWin is not read here and is
     * only set by populate.
     */
    private void normalize() {
        object.type = "structure_ground_item";
        object.subType = "item";
        object.placement = WorldObjectData.Placement.FLOOR;
        object.interactionType = "structure_binding";
        object.isInvisible = false;
        object.isTrueBlock = false;
        object.allowOutsideAttempt = false;
        object.solidHitbox = false;
        object.width = 0.65d; object.height = 0.12d; object.depth = 0.65d;
        object.scale = Math.max(0.25d, Math.min(2d, object.scale <= 0d ? 1d : object.scale));
        StructureGroundItemDescriptor descriptor = StructureGroundItemDescriptor.from(object.structureGroundItem);
        this.selectedDefinitionId = descriptor.definitionId; this.global = descriptor.globalDuringAttempt;
        this.disappear = descriptor.disappearAfterCollect; this.eventAction = descriptor.eventAction.deepCopy();
    }

    @Override protected void method_25426() {
        // The panel is centered, so on a 1000-wide screen px is 500 − 325 = 175. Every widget
        // below is placed relative to px/py, and this method re-runs after each toggle, recreating
        // all inputs.
        method_37067(); px = field_22789 / 2 - w / 2; py = field_22790 / 2 - h / 2;
        StructureGroundItemDescriptor descriptor = StructureGroundItemDescriptor.from(object.structureGroundItem);
        // Each input reads the draft first and falls back to the object or descriptor. Values
        // typed before a rebuild therefore persist only because every button calls syncFields
        // before rebuilding.
        nameFr = field(px + 145, py + 45, 225, draft("name_fr", object.displayName == null ? "" : object.displayName), 80);
        nameEn = field(px + 395, py + 45, 225, draft("name_en", object.displayNameEn == null ? "" : object.displayNameEn), 80);
        descFr = field(px + 145, py + 76, 225, draft("description_fr", ""), 500);
        descEn = field(px + 395, py + 76, 225, draft("description_en", ""), 500);
        itemId = field(px + 145, py + 107, 330, draft("appearance_value", descriptor.visualItemId), 240);
        // The two-character limit allows 1–99; save narrows this to 1–64.
        quantity = field(px + 555, py + 107, 65, draft("grant_quantity", "1"), 2);
        scale = field(px + 145, py + 138, 70, draft("scale", Double.toString(object.scale)), 5);
        messageFr = field(px + 145, py + 169, 475, draft("message_fr", descriptor.messageFr), 300);
        messageEn = field(px + 145, py + 200, 475, draft("message_en", descriptor.messageEn), 300);

        method_37063(class_4185.method_46430(class_2561.method_43470(definitionLabel()), b -> { syncFields(); chooseDefinition(); })
            .method_46434(px + 225, py + 138, 250, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Nouvelle définition"), b -> {
            // Clearing the selection unlocks the linked inputs on the next tick (see method_25393)
            // but keeps the current draft text as the start of a new definition.
            syncFields(); selectedDefinitionId = ""; selectedDefinitionName = ""; selectedDefinitionRevision = 1; method_25426();
        }).method_46434(px + 485, py + 138, 135, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(global ? "☑ Global · sans nœud" : "☐ Lié au graphe"),
                b -> { syncFields(); global = !global; method_25426(); }).method_46434(px + 25, py + 241, 180, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(disappear ? "☑ Disparaît après collecte" : "☐ Reste visible"),
                b -> { syncFields(); disappear = !disappear; method_25426(); }).method_46434(px + 215, py + 241, 190, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(keepOnWin ? "Garder si victoire" : "Tentative seule"),
                b -> { syncFields(); keepOnWin = !keepOnWin; method_25426(); }).method_46434(px + 415, py + 241, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(eventAction.size() == 0 ? "Événement facultatif…" : "Événement configuré ✓"), b -> {
            // The event editor gets this screen as its parent and hands back the edited action,
            // which replaces eventAction before the layout is rebuilt.
            syncFields(); field_22787.method_1507(new StructureSecurityEventEditorScreen(this, eventAction, value -> { eventAction = value; method_25426(); }));
        }).method_46434(px + 25, py + 273, 220, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Retirer événement"), b -> { syncFields(); eventAction = new JsonObject(); method_25426(); })
            .method_46434(px + 255, py + 273, 145, 20).method_46431());
        // Cancelling runs the same callback and returns to the same parent as method_25419.
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), b -> { cancelled.run(); field_22787.method_1507(parent); })
            .method_46434(px + 25, py + h - 31, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(isNew ? "Placer l'objet" : "Ajouter au brouillon"), b -> save())
            .method_46434(px + w - 175, py + h - 31, 150, 20).method_46431());
        // Only the first build, or any build while the arena is still unavailable, starts a load;
        // the load callback's own rebuild sees loading false and does not loop.
        if (loading) loadDefinitions();
    }

    /**
     * Copies the live inputs into the draft, then mirrors names, scale, visual id, messages,
     * toggles and event action onto the object and its descriptor JSON. The input copy is skipped
     * before the first layout build, when nameFr is still null; the object update still runs from
     * the existing draft. An unparsable scale keeps the previous object scale.
     */
    private void syncFields() {
        if (nameFr != null) {
            itemDraft.addProperty("name_fr", nameFr.method_1882()); itemDraft.addProperty("name_en", nameEn.method_1882());
            itemDraft.addProperty("description_fr", descFr.method_1882()); itemDraft.addProperty("description_en", descEn.method_1882());
            itemDraft.addProperty("appearance_value", itemId.method_1882()); itemDraft.addProperty("grant_quantity", quantity.method_1882());
            itemDraft.addProperty("scale", scale.method_1882()); itemDraft.addProperty("message_fr", messageFr.method_1882());
            itemDraft.addProperty("message_en", messageEn.method_1882());
        }
        object.displayName = draft("name_fr", object.displayName); object.displayNameEn = draft("name_en", object.displayNameEn);
        object.scale = number(scale, object.scale);
        StructureGroundItemDescriptor descriptor = StructureGroundItemDescriptor.from(object.structureGroundItem);
        descriptor.visualItemId = draft("appearance_value", descriptor.visualItemId);
        descriptor.messageFr = draft("message_fr", descriptor.messageFr); descriptor.messageEn = draft("message_en", descriptor.messageEn);
        descriptor.globalDuringAttempt = global; descriptor.disappearAfterCollect = disappear;
        descriptor.eventAction = eventAction.deepCopy(); object.structureGroundItem = descriptor.toJson();
    }

    /**
     * Creates a 20-pixel-high input, applies the length cap before the text, and registers it with
     * the screen so it is drawn and receives input.
     */
    private class_342 field(int x, int y, int width, String value, int max) {
        class_342 input = new class_342(field_22793, x, y, width, 20, class_2561.method_43473());
        input.method_1880(max); input.method_1852(value == null ? "" : value); method_37063(input); return input;
    }

    private void loadDefinitions() {
        // Without an active arena the method returns with loading still true, so the loading label
        // stays visible and the next layout build retries.
        loading = true; ArenaDefinition arena = StructureEditMode.arena(); if (arena == null) return;
        // The result arrives on another thread, so the list update and rebuild are posted back to
        // the client thread through execute.
        StructureItemApi.list(arena.canonicalId()).thenAccept(result -> class_310.method_1551().execute(() -> {
            loading = false; definitions.clear();
            if (result.has("definitions")) for (JsonElement element : result.getAsJsonArray("definitions")) {
                JsonObject row = element.getAsJsonObject();
                // A row is kept only if it is active, not archived, of MC_ITEM appearance, and not
                // already used by another active ground item.
                if (bool(row, "active") && !bool(row, "archived") && "MC_ITEM".equalsIgnoreCase(str(row, "appearance_kind")) && definitionAvailable(str(row, "definition_id"))) definitions.add(row);
            }
            // Once rows are present, the already-selected definition's library values overwrite
            // the draft before the rebuild shows them.
            applySelectedDefinition(); method_25426();
        }));
    }

    /**
     * The current selection always passes, which keeps an edited object's own definition listed.
     * Any other id is rejected as soon as one active structure_ground_item in the cache references
     * it, so each definition backs at most one active ground item.
     */
    private boolean definitionAvailable(String definitionId) {
        if (definitionId.equals(selectedDefinitionId)) return true;
        for (WorldObjectData candidate : WorldObjectCache.all()) if (candidate.isActive && "structure_ground_item".equalsIgnoreCase(candidate.type)
            && definitionId.equals(StructureGroundItemDescriptor.from(candidate.structureGroundItem).definitionId)) return false;
        return true;
    }

    private void chooseDefinition() {
        // Each row shows the id, the name in the client language, and a subtitle such as
        // "minecraft:paper · x3"; a missing quantity shows as x1.
        List<LibrarySelectionScreen.SelectionItem> rows = new ArrayList<>(); boolean en = LanguageUtil.isEnglish();
        for (JsonObject row : definitions) rows.add(new LibrarySelectionScreen.SelectionItem(str(row, "definition_id"),
            str(row, en ? "name_en" : "name_fr"), str(row, "appearance_value") + " · x" + integer(row, "grant_quantity", 1)));
        field_22787.method_1507(new AdminSelectionScreen(this, en ? "Structure Backpack item" : "Objet Structure Backpack", rows, id -> {
            JsonObject selected = definitions.stream().filter(entry -> id.equals(str(entry, "definition_id"))).findFirst().orElse(null);
            // An id not found in the loaded rows is ignored, leaving the selection unchanged.
            if (selected == null) return; selectedDefinitionId = id; selectedDefinitionName = str(selected, en ? "name_en" : "name_fr");
            selectedDefinitionRevision = integer(selected, "revision", 1); populate(selected); method_25426();
        }));
    }

    /**
     * A blank selection, or one absent from the filtered rows, leaves the draft untouched.
     */
    private void applySelectedDefinition() {
        if (selectedDefinitionId.isBlank()) return;
        definitions.stream().filter(entry -> selectedDefinitionId.equals(str(entry, "definition_id"))).findFirst().ifPresent(this::populate);
    }

    /**
     * Copies a library row into the draft and, if the inputs exist, into them; a missing quantity
     * becomes 1. keepOnWin is true only for the exact value KEEP_ON_WIN. Scale and messages are
     * not part of a library row, so they keep their current values.
     */
    private void populate(JsonObject row) {
        selectedDefinitionName = str(row, LanguageUtil.isEnglish() ? "name_en" : "name_fr");
        selectedDefinitionRevision = integer(row, "revision", 1);
        for (String field : new String[]{"name_fr","name_en","description_fr","description_en","appearance_value"}) itemDraft.addProperty(field, str(row, field));
        itemDraft.addProperty("grant_quantity", Integer.toString(integer(row, "grant_quantity", 1)));
        keepOnWin = "KEEP_ON_WIN".equals(str(row, "retention_policy"));
        if (nameFr != null) { nameFr.method_1852(draft("name_fr","")); nameEn.method_1852(draft("name_en","")); descFr.method_1852(draft("description_fr","")); descEn.method_1852(draft("description_en","")); itemId.method_1852(draft("appearance_value","minecraft:paper")); quantity.method_1852(draft("grant_quantity","1")); }
    }

    private String definitionLabel() {
        // Falls back to the raw id when the chosen row has no name in the client language.
        return selectedDefinitionId.isBlank() ? "Objet Backpack : nouveau" : "Objet : " + (selectedDefinitionName.isBlank() ? selectedDefinitionId : selectedDefinitionName);
    }

    /**
     * Checks run in order and the first failure sets error and returns with nothing staged: a
     * registered item id, all four names and descriptions, numeric quantity and scale, their
     * ranges, then both messages.
     */
    private void save() {
        // The id is trimmed and lower-cased before parsing, so " Minecraft:Paper " is checked as
        // "minecraft:paper".
        String visual = itemId.method_1882().trim().toLowerCase(Locale.ROOT); class_2960 identifier = class_2960.method_12829(visual);
        // An id that does not parse, is not in the item registry, or resolves to
        // class_1802.field_8162 is rejected.
        if (identifier == null || !class_7923.field_41178.method_10250(identifier) || class_7923.field_41178.method_10223(identifier) == class_1802.field_8162) { error = "ID d'item absent du registre local."; return; }
        if (nameFr.method_1882().trim().isBlank() || nameEn.method_1882().trim().isBlank() || descFr.method_1882().trim().isBlank() || descEn.method_1882().trim().isBlank()) { error = "Noms et descriptions FR/EN obligatoires."; return; }
        // Both numbers are parsed together, so either one failing gives the same message; "2,5"
        // fails because Double.parseDouble accepts only a dot.
        int qty; double itemScale; try { qty = Integer.parseInt(quantity.method_1882().trim()); itemScale = Double.parseDouble(scale.method_1882().trim()); } catch (Exception ignored) { error = "Quantité ou échelle invalide."; return; }
        // For example a quantity of 65 or a scale of 0.2 is rejected here even though both parse.
        if (qty < 1 || qty > 64 || itemScale < .25d || itemScale > 2d) { error = "Quantité 1–64 et échelle 0,25–2,00."; return; }
        if (messageFr.method_1882().trim().isBlank() || messageEn.method_1882().trim().isBlank()) { error = "Messages FR/EN obligatoires."; return; }

        JsonObject item = new JsonObject(); item.addProperty("name_fr", nameFr.method_1882().trim()); item.addProperty("name_en", nameEn.method_1882().trim());
        item.addProperty("description_fr", descFr.method_1882().trim()); item.addProperty("description_en", descEn.method_1882().trim());
        item.addProperty("appearance_kind", "MC_ITEM"); item.addProperty("appearance_value", visual); item.addProperty("grant_quantity", qty);
        item.addProperty("grant_step_id", ""); item.addProperty("retention_policy", keepOnWin ? "KEEP_ON_WIN" : "ATTEMPT_ONLY");
        // Returns the staged definition id; a blank result means staging failed, and the object is
        // left unchanged.
        String definition = StructureEditMode.stageStructureItem(item, selectedDefinitionId, selectedDefinitionRevision);
        if (definition.isBlank()) { error = "Éditeur Structure indisponible."; return; }
        StructureGroundItemDescriptor descriptor = new StructureGroundItemDescriptor(); descriptor.definitionId = definition; descriptor.visualItemId = visual;
        descriptor.globalDuringAttempt = global; descriptor.disappearAfterCollect = disappear; descriptor.messageFr = messageFr.method_1882().trim(); descriptor.messageEn = messageEn.method_1882().trim();
        descriptor.eventAction = eventAction.deepCopy(); object.name = nameFr.method_1882().trim(); object.displayName = object.name; object.displayNameEn = nameEn.method_1882().trim(); object.scale = itemScale;
        // A temporary unique binding target is given only when the object has none, so an existing
        // target survives re-saving.
        object.structureGroundItem = descriptor.toJson(); if (object.interactionTarget == null || object.interactionTarget.isBlank()) object.interactionTarget = "tmp:binding:" + UUID.randomUUID();
        object.customBindingActionType = "COMPLETE_STEP"; ArenaQuestStep node = null;
        // A graph-linked item gets a step that completes on interaction. Switching to global
        // removes any step created earlier and clears the link.
        if (!global) { node = existingOrNewNode(); object.customBindingStepId = node.getStepIdStr(); }
        else {
            if (object.customBindingStepId != null && !object.customBindingStepId.isBlank()) StructureEditMode.removeAutoStep(object.customBindingStepId);
            object.customBindingStepId = "";
        }
        String target;
        // An object counts as existing only when it is not new and has an id other than blank or
        // "0"; otherwise it goes through placement.
        if (!isNew && object.id != null && !object.id.isBlank() && !"0".equals(object.id)) {
            // The node targets objectId when present, else id. A node not yet in the arena is
            // attached; one already there only marks the definition as changed.
            target = object.id; if (node != null) { node.targetWoId = object.objectId == null || object.objectId.isBlank() ? object.id : object.objectId; if (StructureEditMode.arena().getQuestStep(node.getStepIdStr()) == null) StructureEditMode.attachAutoStep(node); else StructureEditMode.markDefinitionDirty(); }
            StructureEditMode.stageUpdate(object, false);
        } else {
            target = StructureEditMode.beginPlacement(object);
            // A new object's node can only target the id that beginPlacement returns, so it is
            // attached and linked after placement starts.
            if (node != null) { node.targetWoId = target; StructureEditMode.attachAutoStep(node); StructureEditMode.linkPendingToGraph(node, true); }
        }
        // The caller receives the target id before the screen closes without returning to the
        // parent.
        staged.accept(target); field_22787.method_1507(null);
    }

    /**
     * Reuses the arena step already bound to this object when one exists, so repeated saves do not
     * create duplicate steps. Otherwise a new WORLD_INTERACT step is created with order equal to
     * step count plus one (4 existing steps give order 5) at graph position 120,120. Labels and
     * flags are refreshed on every save.
     */
    private ArenaQuestStep existingOrNewNode() {
        ArenaDefinition arena = StructureEditMode.arena();
        ArenaQuestStep existing = object.customBindingStepId == null || object.customBindingStepId.isBlank() || arena == null ? null : arena.getQuestStep(object.customBindingStepId);
        ArenaQuestStep node = existing == null ? new ArenaQuestStep() : existing;
        if (existing == null) {
            node.stepId = UUID.randomUUID(); node.type = "WORLD_INTERACT";
            node.order = arena == null ? 1 : arena.questSteps.size() + 1; node.x = 120.0; node.y = 120.0;
        }
        node.label = "Ramasser " + nameFr.method_1882().trim(); node.labelEn = "Pick up " + nameEn.method_1882().trim();
        node.optional = false; node.globalDuringAttempt = false; return node;
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float pt) {
        // Fills the background first, draws the panel over it, then the text; widgets are drawn
        // last by the super call so they sit on top.
        method_25420(g, mouseX, mouseY, pt); LeagueUI.panel(g, px, py, w, h, 1f);
        g.method_25300(field_22793, "\u00a76\u00a7lOBJET STRUCTURE AU SOL", field_22789 / 2, py + 14, -1);
        String[] labels = {"Nom","Description","ID visuel","Échelle","Message FR","Message EN"}; int[] ys = {py+51,py+82,py+113,py+144,py+175,py+206};
        for (int i=0;i<labels.length;i++) g.method_51433(field_22793, "\u00a77" + labels[i], px+25, ys[i], -1, false);
        g.method_51433(field_22793, "\u00a77Qté", px+515, py+113, -1, false); g.method_51433(field_22793, "\u00a7bFR", px+145, py+34, -1, false); g.method_51433(field_22793, "\u00a7dEN", px+395, py+34, -1, false);
        if (loading) g.method_51433(field_22793, "\u00a77Chargement des Objets Structure…", px+415, py+279, -1, false);
        // The error text is passed through method_27523 with a width of w − 50 (600 pixels) before
        // drawing above the bottom buttons.
        if (!error.isBlank()) g.method_51433(field_22793, "\u00a7c" + field_22793.method_27523(error, w-50), px+25, py+h-54, -1, false);
        super.method_25394(g, mouseX, mouseY, pt);
    }
    /**
     * Returns the fallback when the key is missing, JSON null, or not readable as a string.
     */
    private String draft(String field, String fallback) { try { return itemDraft.has(field) && !itemDraft.get(field).isJsonNull() ? itemDraft.get(field).getAsString() : fallback; } catch (Exception ignored) { return fallback; } }
    /**
     * A null input or unparsable text returns the fallback.
     */
    private static double number(class_342 input, double fallback) { try { return input == null ? fallback : Double.parseDouble(input.method_1882()); } catch (Exception ignored) { return fallback; } }
    private static String str(JsonObject json, String field) { try { return json.has(field) && !json.get(field).isJsonNull() ? json.get(field).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    /**
     * A missing key returns the fallback; a JSON null or non-numeric value throws inside getAsInt
     * and also returns the fallback.
     */
    private static int integer(JsonObject json, String field, int fallback) { try { return json.has(field) ? json.get(field).getAsInt() : fallback; } catch (Exception ignored) { return fallback; } }
    private static boolean bool(JsonObject json, String field) { try { return json.has(field) && json.get(field).getAsBoolean(); } catch (Exception ignored) { return false; } }
    // Fields bound to a library definition are read-only; only a new definition can be edited.
    @Override public void method_25393() {
        // Runs every tick, so locking follows selection changes without a rebuild; scale and the
        // two messages are never locked.
        super.method_25393(); boolean editable = selectedDefinitionId.isBlank();
        for (class_342 linked : new class_342[]{nameFr, nameEn, descFr, descEn, itemId, quantity}) if (linked != null) linked.field_22763 = editable;
    }
    /**
     * Closing by other means also runs the cancel callback and returns to the parent, matching the
     * Annuler button.
     */
    @Override public void method_25419() { cancelled.run(); field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    /**
     * Replaces the default background with a full-screen fill whose ARGB alpha is 0xA0 of 0xFF.
     */
    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float pt) { g.method_25294(0, 0, field_22789, field_22790, 0xA0000000); }
}
