/*
 * Edits one structure world object through six tabbed groups of widgets, and writes the text of
 * its fields back into the shared WorldObjectData only when sync runs. The constructor fills in
 * defaults and marks the object global if an arena quest step flagged as global during an attempt
 * targets it. It then records a JSON signature so that closing can detect edits. Buttons change
 * the object and re-run init, which rebuilds every widget from the object's current values, so
 * sync must come first wherever typed text has to survive. Saving validates through apply, stages
 * the object in StructureEditMode, and then adds, rewrites or removes the arena's matching global
 * quest step.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.dressing.api.SkinApiClient;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Tabbed editor for a single structure World Object. */
public final class StructureWorldObjectEditorScreen extends class_437 {
    /**
     * Used only by signature, which serializes the whole object so the close check can compare it
     * with the snapshot in initial.
     */
    private static final Gson GSON = new Gson();
    /**
     * Tab indexes line up with groups and with the switch in render; index 4 has no widgets,
     * because render draws its content directly.
     */
    private static final String[] TABS = {"Général", "Apparence", "Interaction", "Position", "Associations", "Avancé"};
    /**
     * These types are offered to every editor; types() appends ADMIN_TYPES only when
     * canGlobalAdmin is true, and the type button cycles through the result in this order.
     */
    private static final String[] SAFE_TYPES = {"head", "image", "billboard", "arena_door", "arena_pc", "arena_vault", "structure_document_pc", "leaderboard_panel", "custom_block", "structure_note", "structure_way_pad"};
    private static final String[] ADMIN_TYPES = {"onyx_speaker", "auction_panel", "map_pokevent", "incubateur_mewtwo", "tournament_board"};
    private static final String[] SUBTYPES = {"player", "uuid", "upload", "leaderboard"};
    /**
     * Kept in lowercase and upper-cased by the placement button so they map onto the
     * WorldObjectData.Placement constants.
     */
    private static final String[] PLACEMENTS = {"floor", "wall", "floating"};
    /**
     * The order here is the click order of the interaction button; next wraps from the last entry
     * back to "none".
     */
    private static final String[] INTERACTIONS = {"none", "dialogue", "arena_step", "arena_interact", "leaderboard", "structure_binding"};

    private final class_437 parent;
    private final WorldObjectData object;
    private final boolean isNew;
    /**
     * Snapshot taken after normalize and deriveGlobalScope, so the defaults they fill in do not
     * count as unsaved changes.
     */
    private final String initial;
    /**
     * Receives the id returned by staging; the three-argument constructor passes a no-op here and
     * for onCancelled.
     */
    private final Consumer<String> onStaged;
    private final Runnable onCancelled;
    /**
     * Index from 0 to 5 into groups and TABS; it is a field, so the selected tab survives every
     * rebuild done by init.
     */
    private int tab;
    /**
     * Top-left corner of the panel, recomputed on each init from the screen size so the panel
     * stays centred.
     */
    private int px;
    private int py;
    private int w = 470;
    private int h = 300;
    private String error = "";
    /**
     * One list per tab, filled by capture with the widgets added during that tab's block of init
     * and cleared at the start of each init.
     */
    private final List<class_339>[] groups = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    /**
     * These stay null until the first init; sync checks name to know whether any field exists yet.
     */
    private class_342 name;
    private class_342 display;
    private class_342 displayEn;
    private class_342 player;
    private class_342 uuid;
    private class_342 asset;
    private class_342 widthF;
    private class_342 heightF;
    private class_342 alpha;
    private class_342 scale;
    private class_342 leaderboardLimit;
    private class_342 visVar;
    private class_342 visOp;
    private class_342 visValue;
    private class_342 target;
    private class_342 x;
    private class_342 y;
    private class_342 z;
    private class_342 yaw;
    private class_4185 type;
    private class_4185 subtype;
    private class_4185 placement;
    private class_4185 interaction;
    private class_4185 globalInteraction;
    private class_4185 visibility;
    private class_4185 invisible;
    private class_4185 trueBlock;
    private class_4185 outside;

    public StructureWorldObjectEditorScreen(class_437 parent, WorldObjectData source, boolean isNew) {
        this(parent, source, isNew, id -> {}, () -> {});
    }

    public StructureWorldObjectEditorScreen(class_437 parent, WorldObjectData source, boolean isNew, Consumer<String> onStaged, Runnable onCancelled) {
        super(class_2561.method_43470("Structure World Object Editor"));
        this.parent = parent;
        this.object = source;
        this.isNew = isNew;
        this.onStaged = onStaged;
        this.onCancelled = onCancelled;
        // normalize must run before signature and before init, because init calls toUpperCase and
        // name() on fields it fills in.
        normalize();
        deriveGlobalScope();
        this.initial = signature();
    }

    /**
     * Only ever sets globalInteraction to true; a match is either the object's id or its objectId
     * equalling a global step's targetWoId, ignoring case, and String.valueOf lets null ids
     * compare as text instead of throwing.
     */
    private void deriveGlobalScope() {
        ArenaDefinition arena = StructureEditMode.arena();
        if (arena == null || arena.questSteps == null) return;
        for (ArenaQuestStep step : arena.questSteps) {
            if (step.globalDuringAttempt && (String.valueOf(object.id).equalsIgnoreCase(String.valueOf(step.targetWoId)) || val(object.objectId).equalsIgnoreCase(String.valueOf(step.targetWoId)))) {
                object.globalInteraction = true;
                return;
            }
        }
    }

    /**
     * Replaces nulls with defaults. When an arena is open, structureId is always overwritten with
     * that arena's canonical id; otherwise the existing value is kept.
     */
    private void normalize() {
        if (object.name == null) object.name = "Object";
        if (object.displayName == null) object.displayName = object.name;
        if (object.type == null) object.type = "head";
        if (object.subType == null) object.subType = "player";
        if (object.placement == null) object.placement = WorldObjectData.Placement.FLOOR;
        if (object.interactionType == null) object.interactionType = "none";
        if (object.visibilityCondOp == null) object.visibilityCondOp = "==";
        object.structureId = StructureEditMode.arena() == null ? object.structureId : StructureEditMode.arena().canonicalId();
    }

    @Override
    protected void method_25426() {
        // Rebuilds from scratch: the group lists are emptied here and refilled below as widgets
        // are recreated.
        method_37067();
        for (List<?> group : groups) group.clear();
        // Centring example: on a screen 854 wide, px = 427 - 235 = 192.
        px = field_22789 / 2 - w / 2;
        py = field_22790 / 2 - h / 2;
        // fx is the input column, 145 px into the panel; fw = 470 - 165 = 305 is its width; cy is
        // the y of the first row below the tab bar.
        int fx = px + 145, fw = w - 165, cy = py + 62;
        // mark is the child count before a tab's widgets are added; capture then takes every
        // widget added after it.
        int mark = method_25396().size();
        boolean ro = StructureEditMode.isReadOnly();
        name = field(fx, cy, fw, object.name);
        display = field(fx, cy + 24, fw, object.displayName);
        displayEn = field(fx, cy + 48, fw, val(object.displayNameEn));
        capture(0, mark);

        mark = method_25396().size();
        // sync runs first because re-running init rebuilds all fields from the object, and
        // unsynced typing would be lost.
        type = button(fx, cy, fw, object.type.toUpperCase(Locale.ROOT), b -> {
            sync();
            String previous = object.type;
            object.type = next(types(), object.type);
            // These types are handed to dedicated editors that take the same parent and object, so
            // the screen is replaced here and never re-initialised.
            if ("custom_block".equals(object.type)) {
                object.subType = "block";
                object.interactionType = "structure_binding";
                object.customBlockMode = "MODEL";
                field_22787.method_1507(new StructureCustomBlockEditorScreen(parent, object, isNew, onStaged));
                return;
            }
            if ("structure_document_pc".equals(object.type)) {
                object.interactionType = "none";
                field_22787.method_1507(new StructureDocumentPcEditorScreen(parent, object, isNew, null));
                return;
            }
            if ("structure_note".equals(object.type)) {
                object.interactionType = "structure_note";
                field_22787.method_1507(new StructureNoteEditorScreen(parent, object, isNew, onStaged, onCancelled));
                return;
            }
            if ("structure_way_pad".equals(object.type)) {
                field_22787.method_1507(new StructureWayPadEditorScreen(parent, object, isNew, onStaged, onCancelled));
                return;
            }
            // Image types force the upload subtype and clear the asset, so apply will refuse to
            // save until a local structure image is chosen.
            if (List.of("image", "billboard").contains(object.type)) {
                object.subType = "upload";
                object.skinUrl = "";
            }
            // Applied only when first switching to leaderboard_panel; a default 1 x 1 size grows
            // to 4 x 2.4, and any custom size is kept.
            if ("leaderboard_panel".equals(object.type) && !"leaderboard_panel".equals(previous)) {
                object.subType = "leaderboard";
                object.interactionType = "leaderboard";
                if (object.width == 1.0 && object.height == 1.0) {
                    object.width = 4.0; object.height = 2.4;
                }
            }
            method_25426();
        });
        placement = button(fx, cy + 24, fw, object.placement.name(), b -> {
            String value = next(PLACEMENTS, object.placement.name());
            object.placement = WorldObjectData.Placement.valueOf(value.toUpperCase(Locale.ROOT));
            method_25426();
        });
        subtype = button(fx, cy + 48, fw, object.subType.toUpperCase(Locale.ROOT), b -> {
            object.subType = next(SUBTYPES, object.subType);
            method_25426();
        });
        // sync later discards the asset text when the subtype is player or uuid, so for those
        // subtypes only these two fields matter.
        player = field(fx, cy + 72, fw, val(object.playerName));
        uuid = field(fx, cy + 96, fw, val(object.playerUuid));
        asset = field(fx, cy + 120, fw - 76, val(object.skinUrl));
        button(fx + fw - 72, cy + 119, 72, "Choisir…", b -> chooseVisual());
        // num writes two decimals with a dot, and decimal parses it back on sync.
        widthF = field(fx, cy + 146, 65, num(object.width));
        heightF = field(fx + 70, cy + 146, 65, num(object.height));
        alpha = field(fx + 140, cy + 146, 65, num(object.alpha));
        scale = field(fx + 210, cy + 146, fw - 210, num(object.scale));
        // The row-count field is created only for leaderboard objects and shows at least 1, even
        // if the stored limit is 0.
        if (isLeaderboard()) leaderboardLimit = field(fx, cy + 172, fw, String.valueOf(Math.max(1, object.leaderboardLimit)));
        capture(1, mark);

        mark = method_25396().size();
        // Changing the interaction type clears the target, because each type picks its target from
        // a different catalogue in chooseTarget.
        interaction = button(fx, cy, fw, object.interactionType.toUpperCase(Locale.ROOT), b -> {
            object.interactionType = next(INTERACTIONS, object.interactionType);
            object.interactionTarget = "";
            method_25426();
        });
        target = field(fx, cy + 26, fw - 75, val(object.interactionTarget));
        button(fx + fw - 70, cy + 25, 70, "Choisir…", b -> chooseTarget());
        // The label mirrors globalInteraction; saveToDraft turns a true value into a detached
        // global quest step.
        globalInteraction = button(fx, cy + 54, fw, object.globalInteraction ? "Portée : GLOBALE pendant l’épreuve" : "Portée : LIÉE au graphe", b -> {
            object.globalInteraction = !object.globalInteraction; method_25426();
        });
        // True means hidden by default, so the label reads "Invisible par défaut" when the flag is
        // set.
        visibility = button(fx, cy + 80, fw, object.visibilityDefault ? "Invisible par défaut" : "Visible par défaut", b -> {
            object.visibilityDefault = !object.visibilityDefault; method_25426();
        });
        visVar = field(fx, cy + 108, fw, val(object.visibilityCondVar));
        visOp = field(fx, cy + 132, 55, val(object.visibilityCondOp));
        visValue = field(fx + 60, cy + 132, fw - 60, val(object.visibilityCondVal));
        // The label is inverted: OUI means isInvisible is false.
        invisible = button(fx, cy + 160, fw, "Objet rendu : " + (object.isInvisible ? "NON" : "OUI"), b -> {
            object.isInvisible = !object.isInvisible; method_25426();
        });
        capture(2, mark);

        mark = method_25396().size();
        x = field(fx, cy, fw, num(object.x));
        y = field(fx, cy + 24, fw, num(object.y));
        z = field(fx, cy + 48, fw, num(object.z));
        yaw = field(fx, cy + 72, fw, num(object.yaw));
        // Stages only if validation passes; move = true makes an existing object enter move mode
        // after staging.
        button(fx, cy + 104, fw, "Replacer précisément dans le monde", b -> {
            if (apply()) saveToDraft(true);
        });
        button(fx, cy + 130, fw, "Centrer la caméra sur le WO", b -> {
            // Syncs through apply but starts the move whatever apply returns.
            apply(); StructureEditMode.beginMove(object);
        });
        capture(3, mark);

        // The Associations group stays empty; render lists the quest steps that use this object.
        mark = method_25396().size();
        capture(4, mark);

        mark = method_25396().size();
        trueBlock = button(fx, cy, fw, "True block : " + (object.isTrueBlock ? "OUI" : "NON"), b -> {
            object.isTrueBlock = !object.isTrueBlock; method_25426();
        });
        outside = button(fx, cy + 26, fw, "Hors tentative : " + (object.allowOutsideAttempt ? "OUI" : "NON"), b -> {
            object.allowOutsideAttempt = !object.allowOutsideAttempt; method_25426();
        });
        capture(5, mark);
        // Non-global admins can still see the Advanced tab, but its buttons are disabled.
        boolean global = ClientAdminPermissions.canGlobalAdmin();
        if (!global) for (class_339 widget : groups[5]) widget.field_22763 = false;
        // The tab buttons are created here, after every capture, so they belong to no group and
        // stay visible and active even when read-only.
        setVisibility();
        // Read-only mode disables every grouped widget; only tab switching and the bottom buttons
        // stay usable.
        if (ro) for (List<class_339> group : groups) for (class_339 widget : group) widget.field_22763 = false;

        // The bottom buttons are added after setVisibility, so they are in no group and are never
        // hidden; the first is wider when Delete is absent.
        method_37063(class_4185.method_46430(class_2561.method_43470(ro ? "Fermer" : "Ajouter au brouillon"), b -> {
            if (ro) field_22787.method_1507(parent);
            else if (apply()) saveToDraft(false);
        }).method_46434(px + 18, py + h - 30, isNew || ro ? 150 : 125, 20).method_46431());
        if (!isNew && !ro) {
            // Offered only for existing, editable objects; deletion is handed to
            // StructureComponentDeletion with a no-op callback.
            method_37063(class_4185.method_46430(class_2561.method_43470("Supprimer…"), b -> StructureComponentDeletion.requestWorldObject(parent, StructureEditMode.arena(), object, () -> {})).method_46434(px + 148, py + h - 30, 120, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), b -> requestClose()).method_46434(px + w - 143, py + h - 30, 125, 20).method_46431());
    }

    /**
     * Returns SAFE_TYPES itself for regular users, and for global admins a new array with
     * ADMIN_TYPES appended after it.
     */
    private String[] types() {
        if (!ClientAdminPermissions.canGlobalAdmin()) return SAFE_TYPES;
        String[] all = Arrays.copyOf(SAFE_TYPES, SAFE_TYPES.length + ADMIN_TYPES.length);
        System.arraycopy(ADMIN_TYPES, 0, all, SAFE_TYPES.length, ADMIN_TYPES.length);
        return all;
    }

    /**
     * Each text field is 19 px tall, accepts up to 500 characters and is registered as a child
     * immediately.
     */
    private class_342 field(int x, int y, int w, String value) { class_342 input = new class_342(field_22793, x, y, w, 19, class_2561.method_43473()); input.method_1880(500); input.method_1852(value); method_37063(input); return input; }
    private class_4185 button(int x, int y, int w, String text, Consumer<class_4185> action) { class_4185 b = class_4185.method_46430(class_2561.method_43470(text), action::accept).method_46434(x, y, w, 20).method_46431(); method_37063(b); return b; }
    /**
     * Collects only children that are class_339 instances, so any other kind of child added after
     * the mark is skipped.
     */
    private void capture(int group, int from) { for (int i = from; i < method_25396().size(); i++) if (method_25396().get(i) instanceof class_339 widget) groups[group].add(widget); }
    /**
     * Hides every grouped widget, adds the tab bar, then shows only the selected group; a tab
     * click syncs before switching so typing carries over.
     */
    private void setVisibility() {
        for (List<class_339> group : groups) for (class_339 widget : group) widget.field_22764 = false;
        for (int i = 0; i < TABS.length; i++) {
            final int selected = i;
            // With w = 470, each tab is 454 / 6 - 2 = 73 px wide, and tab 2 starts at px + 8 + 908
            // / 6 = px + 159.
            class_4185 b = button(px + 8 + i * (w - 16) / TABS.length, py + 34, (w - 16) / TABS.length - 2, TABS[i], btn -> { sync(); tab = selected; method_25426(); });
            b.field_22764 = true;
        }
        for (class_339 widget : groups[tab]) widget.field_22764 = true;
    }

    /**
     * Trims every text field; numeric fields that fail to parse keep the object's previous value
     * through decimal's fallback.
     */
    private void sync() {
        if (name == null) return;
        object.name = name.method_1882().trim();
        object.displayName = display.method_1882().trim();
        object.displayNameEn = displayEn.method_1882().trim();
        object.playerName = player.method_1882().trim();
        object.playerUuid = uuid.method_1882().trim();
        // The player and uuid subtypes never keep an asset, so for them the asset text is
        // discarded.
        object.skinUrl = "player".equalsIgnoreCase(object.subType) || "uuid".equalsIgnoreCase(object.subType) ? "" : asset.method_1882().trim();
        object.width = decimal(widthF, object.width);
        object.height = decimal(heightF, object.height);
        object.alpha = decimal(alpha, object.alpha);
        object.scale = decimal(scale, object.scale);
        // Clamped to 1..100 and truncated: "250" gives 100, "0" gives 1, "12.7" gives 12.
        if (leaderboardLimit != null) object.leaderboardLimit = (int) Math.max(1.0, Math.min(100.0, decimal(leaderboardLimit, object.leaderboardLimit)));
        object.interactionTarget = target.method_1882().trim();
        // blank stores null instead of an empty string, so an empty variable or value counts as no
        // condition.
        object.visibilityCondVar = blank(visVar);
        object.visibilityCondOp = visOp.method_1882().trim();
        object.visibilityCondVal = blank(visValue);
        object.x = decimal(x, object.x); object.y = decimal(y, object.y); object.z = decimal(z, object.z); object.yaw = (float) decimal(yaw, object.yaw);
    }

    /**
     * Checks run in order and stop at the first failure, whose message is kept in error for render
     * to draw.
     */
    private boolean apply() {
        sync();
        if (object.name.isBlank() || object.displayName.isBlank()) { error = "Nom interne et affiché obligatoires"; return false; }
        if (List.of("image", "billboard").contains(object.type)
                && !val(object.skinUrl).matches("asset:velneza:textures/gui/structures/[a-z0-9_./-]+\\.png")) { error = "Choisissez une image locale Structure"; return false; }
        if ("dialogue".equals(object.interactionType) && val(object.interactionTarget).isBlank()) { error = "Choisissez un dialogue"; return false; }
        return true;
    }

    /**
     * Takes a checkpoint before staging; new objects get their id from beginPlacement, while
     * existing objects stage an update and keep object.id.
     */
    private void saveToDraft(boolean move) {
        StructureEditMode.checkpoint();
        String targetId;
        if (isNew) {
            targetId = StructureEditMode.beginPlacement(object);
        } else {
            StructureEditMode.stageUpdate(object, false);
            targetId = object.id;
        }
        if (StructureEditMode.arena() != null) {
            ArenaDefinition arena = StructureEditMode.arena();
            // Finds the first global step that targets this object by id or objectId, using the
            // same match as deriveGlobalScope.
            ArenaQuestStep global = arena.questSteps.stream()
                    .filter(step -> step.globalDuringAttempt && (String.valueOf(object.id).equalsIgnoreCase(String.valueOf(step.targetWoId)) || val(object.objectId).equalsIgnoreCase(String.valueOf(step.targetWoId))))
                    .findFirst().orElse(null);
            // A new global step is appended with order size + 1, placed at 100, 100, and receives
            // a random stepId.
            if (object.globalInteraction) {
                if (global == null) {
                    global = new ArenaQuestStep();
                    global.stepId = UUID.randomUUID();
                    global.order = arena.questSteps.size() + 1;
                    global.x = 100.0; global.y = 100.0;
                    arena.questSteps.add(global);
                }
                // The step becomes DIALOGUE for dialogue interactions and WORLD_INTERACT
                // otherwise, and its completion condition is the interaction target.
                global.type = "dialogue".equalsIgnoreCase(object.interactionType) ? "DIALOGUE" : "WORLD_INTERACT";
                global.label = object.displayName; global.labelEn = object.displayNameEn;
                global.targetWoId = targetId; global.completionCondition = object.interactionTarget; global.globalDuringAttempt = true;
                String globalId = global.getStepIdStr();
                // Removes every incoming link and clears the outgoing ones, so the global step
                // stays detached from the quest graph.
                for (ArenaQuestStep candidate : arena.questSteps) if (candidate.nextNodeIds != null) candidate.nextNodeIds.remove(globalId);
                global.nextNodeIds.clear();
                StructureEditMode.markDefinitionDirty();
            } else if (global != null) {
                arena.questSteps.remove(global);
                StructureEditMode.markDefinitionDirty();
            }
        }
        onStaged.accept(targetId);
        // New objects stop here after the callback, leaving placement to StructureEditMode rather
        // than returning to the parent.
        if (isNew) return;
        if (move) StructureEditMode.beginMove(object);
        else field_22787.method_1507(parent);
    }
    /**
     * Unchanged or read-only screens close at once and run onCancelled; otherwise a confirm screen
     * is opened whose save path reuses apply and saveToDraft.
     */
    private void requestClose() { sync(); if (!signature().equals(initial) && !StructureEditMode.isReadOnly()) field_22787.method_1507(new StructureUnsavedConfirmScreen(this, parent, () -> { if (apply()) saveToDraft(false); }, onCancelled)); else { onCancelled.run(); field_22787.method_1507(parent); } }
    /**
     * Escape and other close requests go through the same unsaved-changes check.
     */
    @Override public void method_25419() { requestClose(); }

    /**
     * Image types open the local asset picker; any other type loads the remote skin library
     * asynchronously and builds the list on the client thread through execute.
     */
    private void chooseVisual() {
        sync();
        if (List.of("image", "billboard").contains(object.type)) {
            field_22787.method_1507(new StructureLocalAssetPickerScreen(this, "textures/gui/structures", ref -> {
                object.skinUrl = ref; method_25426();
            }));
            return;
        }
        SkinApiClient.getInstance().fetchSkinLibrary().thenAccept(json -> field_22787.execute(() -> {
            List<LibrarySelectionScreen.SelectionItem> list = new ArrayList<>();
            // Keeps only entries whose url starts with one of the two skin paths; a missing name
            // falls back to the url and a missing source to an empty string.
            for (JsonElement e : json) { JsonObject v = e.getAsJsonObject(); String url = v.has("url") ? v.get("url").getAsString() : ""; if (!url.startsWith("/uploads/skins/") && !url.startsWith("/api/skins/raw/")) continue; list.add(new LibrarySelectionScreen.SelectionItem(url, v.has("name") ? v.get("name").getAsString() : url, v.has("source") ? v.get("source").getAsString() : "")); }
            // Choosing a skin also forces the upload subtype so that sync keeps the asset.
            field_22787.method_1507(new AdminSelectionScreen(this, "Bibliothèque de skins", list, id -> { object.subType = "upload"; object.skinUrl = id; method_25426(); }));
        }));
    }
    private void chooseTarget() {
        sync();
        String interaction = object.interactionType;
        if ("dialogue".equals(interaction)) {
            // Only dialogues marked active are offered.
            List<LibrarySelectionScreen.SelectionItem> list = StructureEditMode.dialogues().stream().filter(v -> v.active).map(v -> new LibrarySelectionScreen.SelectionItem(v.id, v.displayName(), v.displayDescription())).toList();
            field_22787.method_1507(new AdminSelectionScreen(this, "Dialogue Structure", list, id -> { object.interactionTarget = id; method_25426(); }));
        } else if (List.of("arena_step", "arena_interact").contains(interaction)) {
            List<LibrarySelectionScreen.SelectionItem> list = StructureEditMode.arena().questSteps.stream().map(v -> new LibrarySelectionScreen.SelectionItem(v.getStepIdStr(), v.displayLabel(), v.type)).toList();
            field_22787.method_1507(new AdminSelectionScreen(this, "Étape Structure", list, id -> { object.interactionTarget = id; method_25426(); }));
        } else if ("leaderboard".equals(interaction)) {
            List<LibrarySelectionScreen.SelectionItem> list = new ArrayList<>();
            for (String id : LeaderboardCache.ALL_TYPES) list.add(new LibrarySelectionScreen.SelectionItem(id, id, "Leaderboard"));
            // For leaderboards the choice sets both leaderboardType and the interaction target.
            field_22787.method_1507(new AdminSelectionScreen(this, "Classement", list, id -> { object.leaderboardType = id; object.interactionTarget = id; method_25426(); }));
        } else if ("structure_binding".equals(interaction)) {
            // Bindings are fetched for the active arena and shown on the client thread; a reply
            // without a bindings key gives an empty list.
            StructureItemApi.bindings(StructureEditMode.arena().canonicalId()).thenAccept(json -> field_22787.execute(() -> {
                List<LibrarySelectionScreen.SelectionItem> list = new ArrayList<>();
                if (json.has("bindings")) for (JsonElement e : json.getAsJsonArray("bindings")) { JsonObject v = e.getAsJsonObject(); list.add(new LibrarySelectionScreen.SelectionItem(v.get("binding_id").getAsString(), v.get("name_fr").getAsString(), v.get("action_type").getAsString())); }
                field_22787.method_1507(new AdminSelectionScreen(this, "Binding Structure", list, id -> { object.interactionTarget = id; method_25426(); }));
            }));
        }
    }
    private String signature() { return GSON.toJson(object); }
    /**
     * True when the type is leaderboard_panel, the interaction is leaderboard, or the objectId
     * starts with leaderboard_.
     */
    private boolean isLeaderboard() { return "leaderboard_panel".equalsIgnoreCase(object.type) || "leaderboard".equalsIgnoreCase(object.interactionType) || (object.objectId != null && object.objectId.startsWith("leaderboard_")); }
    /**
     * Returns the entry after the matching one, ignoring case: next(PLACEMENTS, "wall") is
     * "floating", "floating" wraps to "floor", and an unknown or null value gives values[0].
     */
    private static String next(String[] values, String current) { int i = 0; for (int j = 0; j < values.length; j++) if (values[j].equalsIgnoreCase(val(current))) { i = (j + 1) % values.length; break; } return values[i]; }
    private static String val(String value) { return value == null ? "" : value; }
    private static String blank(class_342 input) { String v = input.method_1882().trim(); return v.isBlank() ? null : v; }
    /**
     * Locale.US guarantees a dot decimal separator, which Double.parseDouble in decimal can read
     * back.
     */
    private static String num(double v) { return String.format(Locale.US, "%.2f", v); }
    /**
     * Any parse failure, including empty text, returns the fallback unchanged.
     */
    private static double decimal(class_342 input, double fallback) { try { return Double.parseDouble(input.method_1882().trim()); } catch (Exception ignored) { return fallback; } }
    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        LeagueUI.panel(graphics, px, py, w, h, 1.0F);
        graphics.method_25303(field_22793, "§d§lWORLD OBJECT STRUCTURE", px + 18, py + 14, -1);
        graphics.method_51433(field_22793, "§7" + val(object.id) + " §8· §7" + val(object.structureId), px + 190, py + 15, -1, false);
        String[] sections = switch (tab) {
            case 0 -> new String[] {"Nom interne", "Nom affiché FR", "Nom affiché EN"};
            case 1 -> new String[] {"Type", "Placement", "Source visuelle", "Pseudo", "UUID", "Ressource", "Largeur / hauteur / alpha / échelle"};
            case 2 -> new String[] {"Interaction", "Cible", "Visibilité", "Variable", "Opérateur / valeur", "Rendu"};
            case 3 -> new String[] {"X", "Y", "Z", "Yaw"};
            case 5 -> new String[] {"Bloc technique", "Actif hors tentative", "Réservé aux admins globaux"};
            default -> new String[0];
        };
        // Labels are spaced 24 px apart starting at py + 67, five pixels below the first field row
        // at cy = py + 62.
        for (int i = 0; i < sections.length; i++) graphics.method_51433(field_22793, "§7" + sections[i], px + 18, py + 67 + i * 24, -1, false);
        if (tab == 1 && isLeaderboard()) {
            // At py + 239, aligned with the row-count field at cy + 172 = py + 234.
            graphics.method_51433(field_22793, "§7Nombre de lignes", px + 18, py + 239, -1, false);
        }
        if (tab == 4) {
            int yy = py + 68;
            graphics.method_51433(field_22793, "§fNœuds utilisant ce WO :", px + 20, yy, -1, false); yy += 16;
            ArenaDefinition arena = StructureEditMode.arena();
            // Lists the steps whose targetWoId equals the object's id or objectId exactly.
            if (arena != null) for (ArenaQuestStep step : arena.questSteps) if (val(object.id).equals(step.targetWoId) || val(object.objectId).equals(step.targetWoId)) { graphics.method_51433(field_22793, "§d• " + step.label + " §8(" + step.type + ")", px + 30, yy, -1, false); yy += 14; }
            graphics.method_51433(field_22793, "§fInteraction : §d" + val(object.interactionTarget), px + 20, yy + 10, -1, false);
        }
        // The message from the last failed apply, drawn just above the bottom buttons.
        if (!error.isBlank()) graphics.method_51433(field_22793, "§c" + error, px + 18, py + h - 47, -1, false);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {}
}
