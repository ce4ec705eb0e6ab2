/*
 * Provides a client-side editor for the step graph of one ArenaDefinition, drawn as a pannable,
 * zoomable canvas of cards with a left navigation column, a right sidebar for the selected step,
 * and an alternative list tab. Steps live in arena.questSteps, keep world coordinates in x/y, and
 * link forward through nextNodeIds; all edits change that list in place. method_25426 rebuilds
 * buttons and sidebar text fields and is called again after most selection or type changes, so
 * typed text must be flushed by saveTemporarySidebarState before each rebuild. method_25402
 * repeats by hand the geometry that method_25394 draws, so any layout number changed on one side
 * must change on the other. Saving either marks the world-edit draft dirty or syncs NPC and
 * world-object interaction settings over REST before saving the arena.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaPuzzleConfig;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NormalArenaDynamicPreset;
import net.velneza.arena.StructureCampaignApi;
import net.velneza.arena.StructureDialogueDraft;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureEditorSelection;
import net.velneza.arena.StructurePokemonNpcPolicy;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.npc.DialogueData;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRestClient;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRestClient;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Éditeur graphique 2D de la chaîne d'étapes (Quest Steps) d'une arène ou structure.
 */
@Environment(EnvType.CLIENT)
public class ArenaQuestGraphScreen extends class_437 {
    /**
     * The arena being edited; not final because switchArena swaps it. Every edit here mutates its
     * questSteps list and step objects directly, so the caller's ArenaDefinition reflects changes
     * even before saving.
     */
    private ArenaDefinition arena;
    /**
     * Screen returned to by method_25419; it is null when the screen was opened through
     * openGraphOrSelect.
     */
    private final class_437 parent;

    /**
     * Render, click and scroll code all branch on this: 0 draws the canvas, toolbar, zoom buttons
     * and sidebar; 1 draws only renderListView. updateButtonVisibility must be called when it
     * changes.
     */
    private int activeTab = 0; // 0 = Graphe d'étapes, 1 = Liste des étapes
    
    /**
     * listScroll is the drawn offset and eases toward targetListScroll each frame in
     * renderListView; the wheel only moves the target, and renderListView clamps the target to the
     * content height.
     */
    private float listScroll = 0;
    private float targetListScroll = 0;

    // Champs de gestion du Pan/Zoom 2D
    float panX = 40;
    /**
     * panX and panY are the screen position of world point (0,0); every conversion uses screen =
     * pan + world × zoom. They start at 40 and are replaced by fitView on first build.
     */
    float panY = 40;
    /**
     * panStartX/Y hold mouse position minus pan at press time, so while dragging, pan = mouse −
     * panStart keeps the grabbed world point under the cursor.
     */
    private boolean isPanning = false;
    private float panStartX;
    private float panStartY;
    /**
     * Wheel and the +/- buttons clamp zoom to [ZOOM_MIN, ZOOM_MAX]; fitView uses the same lower
     * bound but caps at 1.5. ZOOM_STEP is additive, e.g. 1.0 becomes 1.12 after one notch in and
     * 0.88 after one notch out.
     */
    float zoom = 1.0f;
    private static final float ZOOM_MIN = 0.2f;
    private static final float ZOOM_MAX = 4.0f;
    private static final float ZOOM_STEP = 0.12f;

    // Champs de glisser-déposer des nœuds 2D
    private ArenaQuestStep draggingNode = null;
    /**
     * Offset in world units between the cursor and the dragged card's top-left corner, captured on
     * press so the card does not jump to the cursor; draggingNode is cleared on release in
     * method_25406.
     */
    private float dragNodeOffsetX;
    private float dragNodeOffsetY;
    /**
     * Set by the collapsed sidebar's link button; the next click on the canvas is consumed either
     * to add a link or to cancel. initialViewFitted keeps fitView to the first build, because
     * method_25426 reruns on every selection and would otherwise reset the view each time.
     */
    private boolean isLinkingMode = false;
    private boolean initialViewFitted = false;

    // Navigation Column (gauche) constants
    private static final int NAV_W = 112;
    /**
     * NAV_W is the width of the left column; canvas clipping, grid, fitView, centering and click
     * routing all offset by it. The COMPACT_* values are y offsets of the collapsed sidebar rows
     * relative to the sidebar top, read both by renderSidebar and by the click handler.
     */
    private static final int COMPACT_PROPERTIES_Y = 55;
    private static final int COMPACT_LINK_Y = 77;
    private static final int COMPACT_COMPONENT_Y = 99;
    private static final int COMPACT_DELETE_Y = 121;
    private static final int COMPACT_DETAILS_Y = 152;

    /**
     * Buttons built in method_25426 at position 0,0. The toolbar and navigation are drawn and
     * hit-tested by hand in method_25394 and method_25402; nav entries reach these buttons through
     * NavEntry.action() and method_25306, so the buttons' own positions never decide a hit.
     */
    private class_4185 saveBtn;
    private class_4185 cancelBtn;
    private class_4185 autoLayoutBtn;
    private class_4185 fitViewBtn;
    private class_4185 addDialogueBtn;
    private class_4185 addBattleBtn;
    private class_4185 addInteractBtn;
    private class_4185 addCustomBtn;
    private class_4185 addFinalBtn;
    private class_4185 addCinematicBtn;
    private class_4185 entitiesBtn;
    private class_4185 zoneMgrBtn;
    private class_4185 templatesBtn;
    private class_4185 libraryBtn;
    private class_4185 itemsBtn;
    private class_4185 identityLibraryBtn;
    private class_4185 campaignsBtn;
    private class_4185 settingsBtn;
    private class_4185 worldEditBtn;
    /**
     * Filled asynchronously from StructureCampaignApi and shown as a "(n)" suffix on the campaign
     * nav label; 0 shows no suffix.
     */
    private int pendingCampaignApprovals;
    /**
     * One nav row: key, icon, French and English text, and the button whose method_25306 runs on
     * click. For example icon "⚙" with english=true yields "⚙ Settings".
     */
    private record NavEntry(String key, String icon, String fr, String en, class_4185 action) {
        String label(boolean english) { return icon + " " + (english ? en : fr); }
    }

    // Champs de scrolling de la barre latérale d'édition (Sidebar Details)
    private int dynamicHeaderH = 0;

    /**
     * Selects the 300-pixel full property panel versus the 150-pixel summary card. Sidebar text
     * fields exist only in the full mode; dynamicHeaderH is the sidebar top offset added to all
     * sidebar geometry and is reset to 0 on each build.
     */
    private boolean isSidebarMaximized = false;
    /**
     * Pixel scroll of the full panel's middle region, kept within [0, maxSidebarScroll()] both on
     * wheel input and on each frame.
     */
    private float sidebarScrollOffset = 0;
    
    /**
     * Sidebar text fields, created in method_25426 only while a step is selected and the panel is
     * maximized, otherwise null. Their text reaches the step only through
     * saveTemporarySidebarState, so any path that rebuilds or changes selection must call that
     * first.
     */
    private class_342 sidebarLabelField;
    private class_342 sidebarLabelEnField;
    private class_342 sidebarNpcField;
    private class_342 sidebarWoField;
    private class_342 sidebarConditionField;

    /**
     * Compared by identity (==) throughout, so it must be the same object held in
     * arena.questSteps.
     */
    ArenaQuestStep selectedNode = null;

    /**
     * Lookup caches rebuilt lazily: step id string to step, and the set of ids that appear as
     * someone's child. Any change to questSteps or to any nextNodeIds list must set cachesDirty,
     * or findStep and the root badges use stale data.
     */
    private final Map<String, ArenaQuestStep> stepCache = new HashMap<>();
    private final Set<String> nonRootNodes = new HashSet<>();
    private boolean cachesDirty = true;

    /**
     * Rebuilds both caches in two passes when dirty. Duplicate ids keep the last step in list
     * order. Example: A→B and B→C give nonRootNodes {B, C}, so only A counts as a root. A child id
     * with no matching step still enters nonRootNodes.
     */
    private void rebuildCaches() {
        if (!cachesDirty) return;
        stepCache.clear();
        nonRootNodes.clear();
        if (arena != null && arena.questSteps != null) {
            for (ArenaQuestStep step : arena.questSteps) {
                stepCache.put(step.getStepIdStr(), step);
            }
            for (ArenaQuestStep step : arena.questSteps) {
                if (step.nextNodeIds != null) {
                    nonRootNodes.addAll(step.nextNodeIds);
                }
            }
        }
        cachesDirty = false;
    }

    /**
     * Reads arena.name immediately, so the arena passed here must be non-null even though later
     * code guards against a null arena.
     */
    public ArenaQuestGraphScreen(ArenaDefinition arena, class_437 parent) {
        super(class_2561.method_43470("Éditeur d'Épreuve : " + arena.name));
        this.arena = arena;
        this.parent = parent;
    }

    /**
     * Rebuilds all widgets from current state; called by the screen framework and explicitly by
     * selectNode, cycleStepType, the sidebar toggles and switchArena. Marks caches dirty first
     * because the START insertion below can change the step list.
     */
    @Override
    protected void method_25426() {
        this.method_37067();
        this.cachesDirty = true;
        boolean isEn = LanguageUtil.isEnglish();

        // Assurer la présence d'une étape racine (START) en première position du graphe d'étapes
        if (arena != null) {
            if (arena.questSteps == null) {
                arena.questSteps = new ArrayList<>();
            }
            
            // Looks for a START step by case-insensitive type; the graph keeps at most one
            // inserted automatically, always at index 0.
            boolean hasStart = false;
            for (ArenaQuestStep s : arena.questSteps) {
                if ("START".equalsIgnoreCase(s.type)) {
                    hasStart = true;
                    break;
                }
            }

            // When no START exists, one is created with a fresh random id and linked to every
            // existing step that has no parent, so prior roots stay reachable from it.
            if (!hasStart) {
                ArenaQuestStep startStep = new ArenaQuestStep();
                startStep.stepId = UUID.randomUUID();
                startStep.type = "START";
                startStep.label = "Terminer l'épreuve";
                startStep.x = 50.0;
                startStep.y = 100.0;
                startStep.order = 1;
                
                // Collects all child ids first, then links START to each step not among them.
                // Example: A→B plus an isolated C gives childIds {B}, so START links to A and C.
                if (!arena.questSteps.isEmpty()) {
                    Set<String> childIds = new HashSet<>();
                    for (ArenaQuestStep s : arena.questSteps) {
                        if (s.nextNodeIds != null)
                            childIds.addAll(s.nextNodeIds);
                    }
                    for (ArenaQuestStep s : arena.questSteps) {
                        String sid = s.stepId.toString();
                        if (!childIds.contains(sid)) {
                            startStep.nextNodeIds.add(sid);
                        }
                    }
                    
                    // Places START one column left of the leftmost step and at the mean y.
                    // Example: steps at (100, 80) and (400, 120) put START at (−80, 100). With an
                    // empty list the defaults (50, 100) stay.
                    double minX = Double.MAX_VALUE;
                    double sumY = 0;
                    int cnt = 0;
                    for (ArenaQuestStep s : arena.questSteps) {
                        if (s.x < minX) minX = s.x;
                        sumY += s.y;
                        cnt++;
                    }
                    startStep.x = minX != Double.MAX_VALUE ? minX - 180.0 : 50.0;
                    startStep.y = cnt > 0 ? (sumY / cnt) : 100.0;
                }
                
                // Inserted at index 0 so START is first in list order; autoLayoutNodes falls back
                // to index 0 as root when every step has a parent.
                arena.questSteps.add(0, startStep);
            }
        }

        // Boutons de la barre d'outils supérieure, bilingues
        this.saveBtn = new GraphButton(0, 0, 80, 20, class_2561.method_43470("💾 " + (isEn ? "Save" : "Sauvegarder")), btn -> saveQuestSteps());
        // The toolbar buttons run the same actions as the hand-drawn icons in method_25394 (save,
        // cancel, fit, layout); the add buttons create a step of the given type at the view centre
        // through addNewStep.
        this.cancelBtn = new GraphButton(0, 0, 95, 20, class_2561.method_43470("❌ " + (isEn ? "Cancel" : "Annuler")), btn -> this.method_25419());
        this.autoLayoutBtn = new GraphButton(0, 0, 80, 20, class_2561.method_43470("⚠ Auto-Layout"), btn -> autoLayoutNodes());
        this.fitViewBtn = new GraphButton(0, 0, 75, 20, class_2561.method_43470("🎯 " + (isEn ? "Recenter" : "Ajuster")), btn -> fitView());

        this.addDialogueBtn = new GraphButton(0, 0, 70, 20, class_2561.method_43470("+ Dialogue"), btn -> addNewStep("DIALOGUE"));
        this.addBattleBtn = new GraphButton(0, 0, 65, 20, class_2561.method_43470("+ Combat"), btn -> addNewStep("TRAINER_BATTLE"));
        this.addInteractBtn = new GraphButton(0, 0, 65, 20, class_2561.method_43470("+ Interact"), btn -> addNewStep("WORLD_INTERACT"));
        this.addCustomBtn = new GraphButton(0, 0, 60, 20, class_2561.method_43470("+ Custom"), btn -> addNewStep("CUSTOM"));
        this.addFinalBtn = new GraphButton(0, 0, 55, 20, class_2561.method_43470("+ Final"), btn -> addNewStep("FINAL_BATTLE"));
        this.addCinematicBtn = new GraphButton(0, 0, 85, 20, class_2561.method_43470("+ Cinématique"), btn -> addNewStep("CINEMATIC"));
        // The cinematic add button is active only with the arena's cinematic permit; GraphButton
        // draws inactive text in grey.
        this.addCinematicBtn.field_22763 = (arena != null && arena.hasCinematicPermit);

        // Boutons de la colonne de navigation (GAUCHE), bilingues
        this.entitiesBtn = new GraphButton(0, 0, 90, 20, class_2561.method_43470("📋 " + (isEn ? "Entities" : "Entités")), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(new ArenaEntitiesListScreen(this, this.arena));
        });
        // Each nav button passes this screen as parent to the sub-screen so closing it comes back
        // here; all guard on field_22787 being non-null, and some also on arena.
        this.zoneMgrBtn = new GraphButton(0, 0, 90, 20, class_2561.method_43470("🗺 " + (isEn ? "Zones" : "Zones & Warps")), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(new ArenaZoneManagerScreen(this, this.arena));
        });
        this.templatesBtn = new GraphButton(0, 0, 80, 20, class_2561.method_43470("📋 " + (isEn ? "Templates" : "Modèles")), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(new ArenaTemplatesSelectScreen(this));
        });
        this.libraryBtn = new GraphButton(0, 0, 90, 20, class_2561.method_43470("📚 " + (isEn ? "Library" : "Bibliothèque")), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(new ArenaLibraryScreen(this, this.arena));
        });
        this.itemsBtn = new GraphButton(0, 0, 90, 20, class_2561.method_43470(isEn ? "Items" : "Objets"), btn -> {
            if (this.field_22787 != null && arena != null)
                this.field_22787.method_1507(new StructureVirtualItemsScreen(this, arena));
        });
        this.identityLibraryBtn = new GraphButton(0, 0, 90, 20, class_2561.method_43470("Skin&Trainer Lib."), btn -> {
            if (this.field_22787 != null && arena != null)
                this.field_22787.method_1507(new StructureIdentityGroupsScreen(this, arena.canonicalId()));
        });
        this.campaignsBtn = new GraphButton(0, 0, 90, 20, class_2561.method_43470(isEn ? "Campaigns" : "Campagnes"), btn -> {
            if (this.field_22787 != null && arena != null)
                this.field_22787.method_1507(new StructureCampaignBuilderScreen(this, arena));
        });
        // Requested on every build. The answer is applied inside field_22787.execute, and the
        // count is the size of the "nodes" array, or 0 when that key is missing or not an array.
        StructureCampaignApi.pendingApprovals().thenAccept(result -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> this.pendingCampaignApprovals =
                    result.has("nodes") && result.get("nodes").isJsonArray() ? result.getAsJsonArray("nodes").size() : 0);
        });
        this.settingsBtn = new GraphButton(0, 0, 90, 20, class_2561.method_43470("⚙ " + (isEn ? "Settings" : "Paramètres")), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(new ArenaMasterDashboardScreen(this, this.arena));
        });
        // Toggles world editing: when StructureEditMode is active it passes null to method_1507,
        // otherwise it starts edit mode for this arena.
        this.worldEditBtn = new GraphButton(0, 0, 90, 20,
                class_2561.method_43470(isEn ? "World Edit" : "Édition monde"), btn -> {
            if (StructureEditMode.isActive()) this.field_22787.method_1507(null);
            else StructureEditMode.start(this.arena);
        });

        this.dynamicHeaderH = 0;

        // Ajuster la vue à l'ouverture du graphe si elle n'a pas encore été initialisée
        if (!initialViewFitted) {
            // Runs only on the first build; selection and tab changes rebuild too and must keep
            // the user's pan and zoom.
            fitView();
            initialViewFitted = true;
        }

        // Initialize Sidebar Fields when selected
        if (selectedNode != null && isSidebarMaximized) {
            // Fields are recreated from the selected step's current values so switching steps
            // shows the new step's data. The y positions given here are only initial;
            // renderSidebarTextField moves each field every frame to its scrolled row.
            int sideW = 300;
            int sideX = this.field_22789 - sideW;
            int sideY = this.dynamicHeaderH;
            
            this.sidebarLabelField = new class_342(this.field_22793, sideX + 10, sideY + 100, 280, 18, class_2561.method_43470("Libellé"));
            this.sidebarLabelField.method_1880(255);
            this.sidebarLabelField.method_1852(selectedNode.label != null ? selectedNode.label : "");
            this.method_25429(this.sidebarLabelField);
            
            this.sidebarLabelEnField = new class_342(this.field_22793, sideX + 10, sideY + 125, 280, 18, class_2561.method_43470("Label EN"));
            this.sidebarLabelEnField.method_1880(255);
            this.sidebarLabelEnField.method_1852(selectedNode.labelEn != null ? selectedNode.labelEn : "");
            this.method_25429(this.sidebarLabelEnField);

            this.sidebarNpcField = new class_342(this.field_22793, sideX + 10, sideY + 150, 210, 18, class_2561.method_43470("NPC"));
            this.sidebarNpcField.method_1880(255);
            this.sidebarNpcField.method_1852(selectedNode.targetNpcId != null ? selectedNode.targetNpcId : "");
            this.method_25429(this.sidebarNpcField);

            this.sidebarWoField = new class_342(this.field_22793, sideX + 10, sideY + 200, 210, 18, class_2561.method_43470("World Object"));
            this.sidebarWoField.method_1880(255);
            this.sidebarWoField.method_1852(selectedNode.targetWoId != null ? selectedNode.targetWoId : "");
            this.method_25429(this.sidebarWoField);

            // The condition field exists only when the property policy allows raw conditions; key,
            // char and click forwarding all skip null fields.
            if (StructureStepPropertyPolicy.of(selectedNode).rawCondition()) {
                this.sidebarConditionField = new class_342(this.field_22793, sideX + 10, sideY + 250, 280, 18, class_2561.method_43470("Condition"));
                this.sidebarConditionField.method_1880(255);
                this.sidebarConditionField.method_1852(selectedNode.completionCondition != null ? selectedNode.completionCondition : "");
                this.method_25429(this.sidebarConditionField);
            } else {
                this.sidebarConditionField = null;
            }
        } else {
            this.sidebarLabelField = null;
            this.sidebarLabelEnField = null;
            this.sidebarNpcField = null;
            this.sidebarWoField = null;
            this.sidebarConditionField = null;
        }

        // Masquer/afficher les boutons selon l'onglet actif
        updateButtonVisibility();
    }

    /**
     * Pans so the card centre sits in the middle of the free canvas between the nav column and the
     * sidebar. Card centre is x+60, y+37.5 (half of 120×75). Example: width 800, a step selected
     * (sidebar 150), node x=100, zoom 1: centre x = 112 + (800−112−150)/2 = 381, so panX = 381 −
     * 160 = 221.
     */
    private void centerOnNode(ArenaQuestStep node) {
        if (node == null) return;

        int sideW = this.isSidebarMaximized ? 300 : (this.selectedNode != null ? 150 : 0);
        float vpCenterX = NAV_W + (this.field_22789 - NAV_W - sideW) / 2.0f;
        float vpCenterY = this.field_22790 / 2.0f;

        float nodeCenterX = (float) node.x + 60.0f;
        float nodeCenterY = (float) node.y + 37.5f;

        this.panX = vpCenterX - (nodeCenterX * zoom);
        this.panY = vpCenterY - (nodeCenterY * zoom);
    }

    /**
     * Selects and centres the step.
     */
    private void selectNode(ArenaQuestStep step) {
        selectNode(step, true);
    }

    /**
     * Flushes the old step's sidebar text before selectedNode changes; reversing this order would
     * lose edits or write them into the new step. Only a real change collapses the panel and
     * resets its scroll, so reselecting the same step keeps the panel open. centerOnNode runs
     * after the assignment because its sidebar width depends on selectedNode. Passing null
     * deselects.
     */
    private void selectNode(ArenaQuestStep step, boolean center) {
        saveTemporarySidebarState();
        boolean changed = this.selectedNode != step;
        this.selectedNode = step;
        if (changed) {
            this.isSidebarMaximized = false;
            this.sidebarScrollOffset = 0;
        }
        if (center && step != null) {
            centerOnNode(step);
        }
        // Recréer les champs si nécessaire
        this.method_25426();
    }

    /**
     * Copies trimmed field text back into the selected step; does nothing unless the panel is
     * maximized, because the fields are null otherwise. A changed condition calls
     * invalidateParsedConfiguration so any parsed form of the old text is dropped.
     */
    private void saveTemporarySidebarState() {
        if (selectedNode != null && isSidebarMaximized) {
            if (sidebarLabelField != null) selectedNode.label = sidebarLabelField.method_1882().trim();
            if (sidebarLabelEnField != null) selectedNode.labelEn = sidebarLabelEnField.method_1882().trim();
            if (sidebarNpcField != null) selectedNode.targetNpcId = sidebarNpcField.method_1882().trim();
            if (sidebarWoField != null) selectedNode.targetWoId = sidebarWoField.method_1882().trim();
            if (sidebarConditionField != null) {
                selectedNode.completionCondition = sidebarConditionField.method_1882().trim();
                selectedNode.invalidateParsedConfiguration();
            }
        }
    }

    /**
     * Advances the type to the next entry of a fixed order; PUZZLE and CINEMATIC appear only with
     * their permits. An unknown type counts as index 0, so it becomes DIALOGUE; FINAL_BATTLE wraps
     * to START. Example: TRIGGER becomes EVENT_ZONE.
     */
    private void cycleStepType() {
        if (selectedNode == null) return;
        boolean hasPuzzle = arena != null && arena.hasPuzzlePermit;
        boolean hasCinematic = arena != null && arena.hasCinematicPermit;
        List<String> types = new ArrayList<>();
        types.add("START");
        types.add("DIALOGUE");
        types.add("TRAINER_BATTLE");
        types.add("WORLD_INTERACT");
        types.add("READER");
        types.add("INVOCATION_ALTAR");
        types.add("KEYPAD");
        types.add("PC_TERMINAL");
        if (hasPuzzle) types.add("PUZZLE");
        types.add("TRIGGER");
        types.add("EVENT_ZONE");
        types.add("CUSTOM");
        if (hasCinematic) types.add("CINEMATIC");
        types.add("FINAL_BATTLE");

        // Calls toUpperCase on the current type, so the selected step's type must be non-null
        // here.
        int idx = types.indexOf(selectedNode.type.toUpperCase());
        if (idx == -1) idx = 0;
        String nextType = types.get((idx + 1) % types.size());

        // Check puzzle limit if transitioning to PUZZLE
        if ("PUZZLE".equalsIgnoreCase(nextType)) {
            // Counts PUZZLE steps other than this one; maxPuzzles defaults to 1 when null. When
            // the count is at the limit the type skips to FINAL_BATTLE. Example: limit 1 with one
            // other puzzle, cycling from PC_TERMINAL lands on FINAL_BATTLE and shows the limit
            // message.
            long count = arena.questSteps.stream()
                    .filter(s -> "PUZZLE".equalsIgnoreCase(s.type) && s != selectedNode)
                    .count();
            int limit = arena.maxPuzzles != null ? arena.maxPuzzles : 1;
            if (count >= limit) {
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(
                            class_2561.method_43470("§c✕ Limite de puzzles atteinte (" + count + "/" + limit + "). Améliorez la technologie Événements de la communauté."),
                            false);
                }
                // Limite atteinte : passer directement au combat final
                nextType = "FINAL_BATTLE";
            }
        }

        selectedNode.type = nextType;
        // Rebuild so the condition field appears or disappears according to the new type's policy.
        method_25426();
    }

    /**
     * Opens the entity list in its NPC mode (argument 0; openWoSelector uses 1). The callback
     * writes the chosen id into the step and the visible field, and marks the draft dirty only
     * while world editing is active.
     */
    private void openNpcSelector() {
        if (this.field_22787 == null) return;
        this.field_22787.method_1507(new ArenaEntitiesListScreen(this, this.arena, 0, chosenNpcId -> {
            selectedNode.targetNpcId = chosenNpcId;
            if (sidebarNpcField != null) sidebarNpcField.method_1852(chosenNpcId);
            if (StructureEditMode.isActive()) StructureEditMode.markDefinitionDirty();
        }));
    }

    private void openWoSelector() {
        if (this.field_22787 == null) return;
        this.field_22787.method_1507(new ArenaEntitiesListScreen(this, this.arena, 1, chosenWoId -> {
            selectedNode.targetWoId = chosenWoId;
            if (sidebarWoField != null) sidebarWoField.method_1852(chosenWoId);
            if (StructureEditMode.isActive()) StructureEditMode.markDefinitionDirty();
        }));
    }

    /**
     * Works only in active, writable world-edit mode. An existing target of the component's kind
     * is moved through a copy; otherwise a new NPC or world object is created, its placement id is
     * stored on the step, and the step is linked to the pending placement. Sidebar text is flushed
     * first so typed ids are used.
     */
    private void placeOrMoveSelectedTarget() {
        if (this.selectedNode == null || !StructureEditMode.isActive() || StructureEditMode.isReadOnly()) return;
        saveTemporarySidebarState();

        String npcId = selectedNode.targetNpcId == null ? "" : selectedNode.targetNpcId.trim();
        String woId = selectedNode.targetWoId == null ? "" : selectedNode.targetWoId.trim();
        StructureStepPropertyPolicy.Spec spec = StructureStepPropertyPolicy.of(selectedNode);
        StructureStepPropertyPolicy.Target componentTarget = componentTarget(spec);
        if (componentTarget == StructureStepPropertyPolicy.Target.NPC) {
            NpcData existing = StructureEditMode.resolveNpcTarget(npcId);
            if (existing != null) {
                StructureEditMode.beginMove(StructureEditMode.copyNpc(existing));
                return;
            }
        }
        if (componentTarget == StructureStepPropertyPolicy.Target.WORLD_OBJECT) {
            WorldObjectData existing = StructureEditMode.resolveWorldObjectTarget(woId);
            if (existing != null) {
                StructureEditMode.beginMove(StructureEditMode.copyWorldObject(existing));
                return;
            }
        }

        // Chooses the kind to create. Example: policy target NONE, NPC id "guide" typed but not
        // found, object id empty: a new NPC is created and the step's NPC id is replaced by the
        // placement id. With both ids empty and no preferred target, nothing happens.
        if ((spec.preferredTarget() == StructureStepPropertyPolicy.Target.NPC || (!npcId.isEmpty() && woId.isEmpty()))) {
            NpcData created = new NpcData("");
            created.name = selectedNode.label;
            created.displayName = selectedNode.label;
            created.displayNameEn = selectedNode.labelEn;
            created.isActive = true;
            created.skinMode = "player";
            created.playerName = "Steve";
            created.interactionType = defaultNpcInteractionType(selectedNode);
            // Dialogue-type NPCs point at the step's affiliated dialogue id, or at an empty string
            // when none is found; battle types point at the arena's canonical id.
            created.interactionTarget = "dialogue".equals(created.interactionType)
                    ? String.valueOf(findAffiliatedDialogueId(selectedNode) == null ? "" : findAffiliatedDialogueId(selectedNode))
                    : arena.canonicalId();
            selectedNode.targetNpcId = StructureEditMode.beginPlacement(created);
        } else if (spec.preferredTarget() == StructureStepPropertyPolicy.Target.WORLD_OBJECT || !woId.isEmpty()) {
            // New objects use interaction "arena_step" aimed at this step's id, tying the object
            // to the step.
            WorldObjectData created = new WorldObjectData("0");
            created.name = selectedNode.label;
            created.displayName = selectedNode.label;
            created.displayNameEn = selectedNode.labelEn;
            created.objectId = "";
            created.interactionType = "arena_step";
            created.interactionTarget = selectedNode.getStepIdStr();
            selectedNode.targetWoId = StructureEditMode.beginPlacement(created);
        } else {
            return;
        }
        StructureEditMode.linkPendingToGraph(selectedNode, false);
        StructureEditMode.markDefinitionDirty();
    }

    /**
     * Opens the NPC editor at tab 0.
     */
    private void openNpcAppearanceEditor() {
        openNpcComponentEditor(0);
    }

    /**
     * FINAL_BATTLE maps to "arena_master", TRAINER_BATTLE to "arena_trainer", everything else (and
     * null) to "dialogue".
     */
    private String defaultNpcInteractionType(ArenaQuestStep step) {
        if (step != null && "FINAL_BATTLE".equalsIgnoreCase(step.type)) return "arena_master";
        if (step != null && "TRAINER_BATTLE".equalsIgnoreCase(step.type)) return "arena_trainer";
        return "dialogue";
    }

    /**
     * Needs field_1724 and field_1687 because a newly created NPC takes its position and dimension
     * from them. The step is captured in node so a later selection change cannot redirect the
     * callback. When world editing is off, StructureEditMode.start receives the Runnable instead
     * of it running now.
     */
    private void openNpcComponentEditor(int initialTab) {
        if (selectedNode == null || this.field_22787 == null || this.field_22787.field_1724 == null || this.field_22787.field_1687 == null) return;
        saveTemporarySidebarState();
        ArenaQuestStep node = selectedNode;
        String id = String.valueOf(node.targetNpcId == null ? "" : node.targetNpcId).trim();
        // Resolves the target at run time, not at click time, because edit mode may only just have
        // started.
        Runnable open = () -> {
            NpcData resolved = StructureEditMode.resolveNpcTarget(id);
            boolean created = resolved == null;
            NpcData target = created ? new NpcData("") : resolved;
            if (created) {
                target.name = node.label == null || node.label.isBlank() ? "PNJ Structure" : node.label;
                target.displayName = target.name;
                target.displayNameEn = node.labelEn;
                target.skinMode = "player";
                target.playerName = "Steve";
                target.isActive = true;
                target.x = this.field_22787.field_1724.method_23317();
                target.y = this.field_22787.field_1724.method_23318();
                target.z = this.field_22787.field_1724.method_23321();
                target.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
                target.structureId = arena.canonicalId();
                target.interactionType = defaultNpcInteractionType(node);
                String dialogueId = findAffiliatedDialogueId(node);
                target.interactionTarget = "dialogue".equals(target.interactionType)
                        ? String.valueOf(dialogueId == null ? "" : dialogueId) : arena.canonicalId();
            }
            // The editor receives a copy; its callback stores the resulting id on the step and
            // marks the draft dirty.
            NpcData copy = StructureEditMode.copyNpc(target);
            // Tab 4 passes the step along as trainer link step; other tabs pass null.
            ArenaQuestStep trainerLinkStep = initialTab == 4 ? node : null;
            this.field_22787.method_1507(new StructureNpcEditorScreen(this, copy, created, targetId -> {
                node.targetNpcId = targetId;
                StructureEditMode.markDefinitionDirty();
                if (sidebarNpcField != null) sidebarNpcField.method_1852(targetId);
            }, () -> {}, initialTab, trainerLinkStep));
        };
        if (StructureEditMode.isActive()) open.run();
        else StructureEditMode.start(arena, open);
    }

    /**
     * Same flow as openNpcComponentEditor for world objects: resolve, else build a player-head
     * object at field_1724's position bound to this step, then hand it to
     * StructureComponentEditors.openWorldObject, whose callback stores the id.
     */
    private void openWoAppearancePicker() {
        if (selectedNode == null || this.field_22787 == null || this.field_22787.field_1724 == null || this.field_22787.field_1687 == null) return;
        saveTemporarySidebarState();
        ArenaQuestStep node = selectedNode;
        String id = String.valueOf(node.targetWoId == null ? "" : node.targetWoId).trim();
        Runnable open = () -> {
            WorldObjectData resolved = StructureEditMode.resolveWorldObjectTarget(id);
            boolean created = resolved == null;
            WorldObjectData baseObject;
            if (resolved == null) {
                baseObject = new WorldObjectData("0");
                baseObject.objectId = "";
                baseObject.name = node.label == null || node.label.isBlank() ? "Objet Structure" : node.label;
                baseObject.displayName = baseObject.name;
                baseObject.displayNameEn = node.labelEn;
                baseObject.type = "head";
                baseObject.subType = "player";
                baseObject.playerName = "Steve";
                baseObject.isActive = true;
                baseObject.x = this.field_22787.field_1724.method_23317();
                baseObject.y = this.field_22787.field_1724.method_23318();
                baseObject.z = this.field_22787.field_1724.method_23321();
                baseObject.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
                baseObject.structureId = arena.canonicalId();
                baseObject.interactionType = "arena_step";
                baseObject.interactionTarget = node.getStepIdStr();
            } else baseObject = resolved;
            StructureComponentEditors.openWorldObject(this, arena,
                    baseObject, created, targetId -> {
                        node.targetWoId = targetId;
                        StructureEditMode.markDefinitionDirty();
                        if (sidebarWoField != null) sidebarWoField.method_1852(targetId);
                    }, () -> {});
        };
        if (StructureEditMode.isActive()) open.run();
        else StructureEditMode.start(arena, open);
    }

    /** Centre et ajuste automatiquement le zoom pour voir l'intégralité du graphe */
    private void fitView() {
        // Computes the bounding box of all cards (120×75 each) and picks the zoom that fits it in
        // the area right of the nav column with 40 px padding, capped at 1.5 and floored at
        // ZOOM_MIN. An empty graph resets to zoom 1 and pan 40. Also plays the click sound,
        // including on first open.
        var steps = this.arena != null ? this.arena.questSteps : null;
        int nodeW = 120, nodeH = 75, padding = 40;
        if (steps == null || steps.isEmpty()) {
            this.zoom = 1.0f;
            this.panX = padding;
            this.panY = padding;
            return;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (var n : steps) {
            if (n.x < minX) minX = (float) n.x;
            if (n.y < minY) minY = (float) n.y;
            if (n.x + nodeW > maxX) maxX = (float) (n.x + nodeW);
            if (n.y + nodeH > maxY) maxY = (float) (n.y + nodeH);
        }
        float contentW = maxX - minX;
        float contentH = maxY - minY;
        // Zone visible du canvas (hors colonne de navigation)
        float vpW = this.field_22789 - NAV_W - padding * 2;
        float vpH = this.field_22790 - padding * 2;
        // Example: screen 800×480, content 500×200: vpW = 800−112−80 = 608, vpH = 400, zoomX
        // 1.216, zoomY 2.0, so zoom 1.216. With at least one step both sizes are positive, since
        // each card adds its width and height.
        float zoomX = (contentW > 0) ? vpW / contentW : 1f;
        float zoomY = (contentH > 0) ? vpH / contentH : 1f;
        this.zoom = Math.min(Math.min(zoomX, zoomY), 1.5f);
        this.zoom = Math.max(this.zoom, ZOOM_MIN);

        // Recentrer globalement
        float scaledW = contentW * this.zoom;
        float scaledH = contentH * this.zoom;
        // Centres the scaled box inside the padded viewport, then subtracts the scaled minimum so
        // the box's left/top edge, not world 0, is what gets centred.
        this.panX = NAV_W + (vpW - scaledW) / 2.0f + padding - (minX * this.zoom);
        this.panY = (vpH - scaledH) / 2.0f + padding - (minY * this.zoom);
        playClickSound();
    }

    /**
     * Flushes sidebar text first. In world-edit mode nothing goes over the network: read-only mode
     * closes with a warning, otherwise the draft is marked dirty and the screen closes. Outside
     * edit mode, NPC and world-object sync run first, then the arena is saved; the screen closes
     * only on success.
     */
    private void saveQuestSteps() {
        saveTemporarySidebarState();
        if (StructureEditMode.isActive()) {
            if (StructureEditMode.isReadOnly()) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(
                            class_2561.method_43470("§e[Structure] Lecture seule : changements locaux ignorés."), false);
                }
                this.method_25419();
                return;
            }
            StructureEditMode.markDefinitionDirty();
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(
                        class_2561.method_43470("§a[Structure] Graphe ajouté au brouillon de l'éditeur monde."), false);
            }
            this.method_25419();
            return;
        }
        // Messages go to the client player when present; later callbacks use this mc rather than
        // field_22787.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null)
            mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Sauvegarde de l'épreuve..."), false);

        NpcRestClient npcRest = VelneZaMod.getNpcRestClient();
        WorldObjectRestClient woRest = VelneZaMod.getWorldObjectRestClient();
        String arenaIdStr = arena.canonicalId();

        // Fetches every NPC and, for each step with an NPC target, fixes the first associated NPC
        // with a matching id. Only battle steps force a type; other step types leave the NPC
        // untouched. Changed NPCs are saved and put in NpcCache.
        CompletableFuture<Void> npcSync = npcRest != null ? npcRest.fetchAllNpcs().thenCompose(npcs -> {
            var futures = new ArrayList<CompletableFuture<?>>();
            for (var step : arena.questSteps) {
                if (step.targetNpcId == null || step.targetNpcId.isEmpty()) continue;
                for (var npc : npcs) {
                    if (!arena.isNpcAssociated(npc)) continue;
                    // Ids match ignoring case, dashes and underscores: "Gym-Leader_1" matches
                    // "gymleader1".
                    if (!npc.id.trim().toLowerCase().replace("-", "").replace("_", "").equals(step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", ""))) continue;
                    // Each save is queued only when type or target differs, so unchanged NPCs
                    // cause no request; the break after the first match stops checking further
                    // NPCs for this step.
                    String correctType = "TRAINER_BATTLE".equalsIgnoreCase(step.type) ? "arena_trainer"
                            : "FINAL_BATTLE".equalsIgnoreCase(step.type) ? "arena_master" : null;
                    if (correctType != null && (!correctType.equalsIgnoreCase(npc.interactionType)
                            || !arenaIdStr.equalsIgnoreCase(npc.interactionTarget))) {
                        npc.interactionType = correctType;
                        npc.interactionTarget = arenaIdStr;
                        npc.structureId = arenaIdStr;
                        futures.add(npcRest.saveNpc(npc));
                        NpcCache.put(npc);
                    }
                    break;
                }
            }
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        }) : CompletableFuture.completedFuture(null);

        // Same pass for world objects: a match is by objectId or id, case-insensitive, and only
        // WORLD_INTERACT steps force "arena_step" aimed at the arena id. A null REST client skips
        // the pass with a completed future.
        CompletableFuture<Void> woSync = woRest != null ? woRest.fetchAllObjects().thenCompose(objs -> {
            var futures = new ArrayList<CompletableFuture<?>>();
            for (var step : arena.questSteps) {
                if (step.targetWoId == null || step.targetWoId.isEmpty()) continue;
                for (var obj : objs) {
                    if (!arena.isWorldObjectAssociated(obj)) continue;
                    if (!(obj.objectId.equalsIgnoreCase(step.targetWoId) || obj.id.equalsIgnoreCase(step.targetWoId))) continue;
                    if ("WORLD_INTERACT".equalsIgnoreCase(step.type)
                            && (!"arena_step".equalsIgnoreCase(obj.interactionType)
                                || !arenaIdStr.equalsIgnoreCase(obj.interactionTarget))) {
                        obj.interactionType = "arena_step";
                        obj.interactionTarget = arenaIdStr;
                        obj.structureId = arenaIdStr;
                        futures.add(woRest.saveObject(obj));
                        WorldObjectCache.putAll(List.of(obj));
                    }
                    break;
                }
            }
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        }) : CompletableFuture.completedFuture(null);

        // The arena is saved only after both sync futures finish; any failure in the chain lands
        // in exceptionally, which reports on the client thread and leaves the screen open.
        CompletableFuture.allOf(npcSync, woSync)
            .thenCompose(v -> VelneZaMod.getArenaApiClient().saveArena(arena))
            .thenAccept(success -> mc.execute(() -> {
                if (success) {
                    playClickSound();
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470("§a✓ Épreuve de l'arène sauvegardée avec succès !"), false);
                    // Keeps ArenaManager.activeArena pointing at this edited object when it has
                    // the same arenaId.
                    if (ArenaManager.activeArena != null && ArenaManager.activeArena.arenaId.equals(arena.arenaId)) {
                        ArenaManager.activeArena = arena;
                    }
                    this.method_25419(); 
                } else {
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la sauvegarde."), false);
                }
            }))
            .exceptionally(ex -> {
                mc.execute(() -> {
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la sauvegarde : " + ex.getMessage()), false);
                });
                return null;
            });
    }

    /**
     * Creates a step with a random id and a "Nouveau <type>" label, appended with order = list
     * size + 1, then selects it, which centres and rebuilds.
     */
    private void addNewStep(String type) {
        ArenaQuestStep step = new ArenaQuestStep();
        step.stepId = UUID.randomUUID();
        step.type = type;
        step.label = "Nouveau " + type.toLowerCase();
        // Position de spawn au centre de la vue visible
        step.x = (-panX + this.field_22789 / 2f - 60f) / zoom;
        // Spawns at the screen centre converted to world units, shifted by half a card width and
        // 30 px. Example: panX 40, width 800, zoom 1: x = (−40 + 400 − 60)/1 = 300.
        step.y = (-panY + this.field_22790 / 2f - 30f) / zoom;
        step.order = arena.questSteps.size() + 1;
        this.arena.questSteps.add(step);
        selectNode(step);
        this.cachesDirty = true;
        playClickSound();
    }

    /**
     * Lays steps out in columns by longest path from the roots, found by breadth-first relaxation,
     * then stacks each column vertically in list order. Example: START→A, START→B, A→B puts START
     * in column 0, A in 1 and B in 2, at x = 50, 230 and 410. Recentres with fitView afterwards.
     */
    private void autoLayoutNodes() {
        var steps = this.arena.questSteps;
        if (steps.isEmpty()) return;

        // Construire une carte d'adjacence et calculer les degrés entrants
        Map<String, List<String>> adj = new HashMap<>();
        // Every step gets an adjacency list and in-degree entry up front, so lookups below never
        // hit a missing key.
        Map<String, Integer> inDegree = new HashMap<>();
        for (ArenaQuestStep n : steps) {
            String nid = n.stepId.toString();
            adj.put(nid, new ArrayList<>());
            inDegree.put(nid, 0);
        }
        for (ArenaQuestStep n : steps) {
            String nid = n.stepId.toString();
            if (n.nextNodeIds != null) {
                for (String childId : n.nextNodeIds) {
                    // Child ids with no matching step are skipped, so broken links neither add
                    // edges nor count as incoming.
                    if (adj.containsKey(childId)) {
                        adj.get(nid).add(childId);
                        inDegree.put(childId, inDegree.get(childId) + 1);
                    }
                }
            }
        }

        // Identifier les nœuds sources (degré entrant = 0)
        List<String> roots = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                roots.add(entry.getKey());
            }
        }
        // When every step has a parent (a pure cycle), the first step in the list is used as the
        // only root.
        if (roots.isEmpty() && !steps.isEmpty()) {
            roots.add(steps.get(0).stepId.toString());
        }

        Queue<String> queue = new LinkedList<>(roots);
        Map<String, Integer> colMap = new HashMap<>();
        for (String r : roots) colMap.put(r, 0);

        while (!queue.isEmpty()) {
            String curr = queue.poll();
            int currCol = colMap.get(curr);
            for (String next : adj.get(curr)) {
                // Une colonne ne dépasse jamais le nombre d'étapes (protège contre les cycles)
                if (currCol + 1 >= steps.size()) continue;
                // A node is requeued only when a longer path raises its column, so each node ends
                // at its deepest reachable column.
                if (!colMap.containsKey(next) || colMap.get(next) < currCol + 1) {
                    colMap.put(next, currCol + 1);
                    queue.add(next);
                }
            }
        }

        // Regrouper par colonnes
        Map<Integer, List<ArenaQuestStep>> cols = new TreeMap<>();
        // Steps not reached from any root default to column 0. TreeMap keeps columns in ascending
        // order.
        for (ArenaQuestStep n : steps) {
            int col = colMap.getOrDefault(n.stepId.toString(), 0);
            cols.computeIfAbsent(col, k -> new ArrayList<>()).add(n);
        }

        // Assigner les positions (X proportionnel à la colonne, Y empilé vertical)
        for (var entry : cols.entrySet()) {
            int col = entry.getKey();
            List<ArenaQuestStep> nodeList = entry.getValue();
            // Columns sit 180 world units apart and rows 110 apart starting at y 100; column 2,
            // third step gives (410, 320).
            float cx = 50 + col * 180;
            float startY = 100;
            for (int i = 0; i < nodeList.size(); i++) {
                ArenaQuestStep n = nodeList.get(i);
                n.x = cx;
                n.y = startY + i * 110;
            }
        }

        fitView();
        playClickSound();
    }

    /**
     * Wheel input is taken by, in order: the maximized sidebar when the cursor is within its 300
     * px (15 px per notch), the list tab (20 px per notch), otherwise zoom. It always returns
     * true.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.selectedNode != null && this.isSidebarMaximized && mouseX >= this.field_22789 - 300) {
            this.sidebarScrollOffset = Math.max(0, Math.min(this.maxSidebarScroll(), this.sidebarScrollOffset - (float) verticalAmount * 15.0f));
            return true;
        }
        if (this.activeTab == 1) {
            this.targetListScroll = Math.max(0, this.targetListScroll - (float) verticalAmount * 20.0f);
            return true;
        }
        // Zoom centré sur la position de la souris
        float oldZoom = zoom;
        // Zooms around the cursor: the world point under it is computed with the old zoom and kept
        // under it with the new one. Example: mouse x 400, panX 100, zoom 1: wx = 300; at zoom
        // 1.12, panX = 400 − 336 = 64.
        float newZoom = Math.min(ZOOM_MAX, Math.max(ZOOM_MIN, zoom + (float) verticalAmount * ZOOM_STEP));
        if (newZoom != oldZoom) {
            float wx = ((float) mouseX - panX) / oldZoom;
            float wy = ((float) mouseY - panY) / oldZoom;
            zoom = newZoom;
            panX = (float) mouseX - wx * zoom;
            panY = (float) mouseY - wy * zoom;
        }
        return true;
    }

    /**
     * Keys go to the sidebar fields first, in fixed order, only while the panel is maximized; the
     * first field that accepts the key stops forwarding.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (this.selectedNode != null && this.isSidebarMaximized) {
            if (sidebarLabelField != null && sidebarLabelField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (sidebarLabelEnField != null && sidebarLabelEnField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (sidebarNpcField != null && sidebarNpcField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (sidebarWoField != null && sidebarWoField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (sidebarConditionField != null && sidebarConditionField.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters follow the same forwarding order as keys.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (this.selectedNode != null && this.isSidebarMaximized) {
            if (sidebarLabelField != null && sidebarLabelField.method_25400(chr, modifiers)) return true;
            if (sidebarLabelEnField != null && sidebarLabelEnField.method_25400(chr, modifiers)) return true;
            if (sidebarNpcField != null && sidebarNpcField.method_25400(chr, modifiers)) return true;
            if (sidebarWoField != null && sidebarWoField.method_25400(chr, modifiers)) return true;
            if (sidebarConditionField != null && sidebarConditionField.method_25400(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Pas de fond flouté : le fond est dessiné directement dans le rendu principal.
    }

    /**
     * Draw order: background, clipped canvas (grid, links, cards), sidebar, toolbar and zoom
     * buttons, empty-graph guide, linking hint, nav column, tooltip, then the widgets through
     * super. The nav column is drawn late so it covers canvas content under it.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Treated as an overlay when another screen is current (field_1755 is not this) or when
        // called with coordinates at or below −500; then the toolbar, zoom buttons and tooltip are
        // not drawn.
        boolean isOverlay = (this.field_22787 != null && this.field_22787.field_1755 != this) || mx <= -500 || my <= -500;
        boolean isEn = LanguageUtil.isEnglish();
        String activeTooltip = null;

        // Fond global
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0E0E14);

        if (activeTab == 0) {
            // Graph Tab — canvas 2D limité à droite de la colonne de navigation
            ctx.method_44379(NAV_W, 0, this.field_22789, this.field_22790);
            // Drawing between method_44379 and method_44380 limits the grid, links and cards to
            // the region right of NAV_W.
            render2DGraphGrid(ctx);
            render2DConnections(ctx);
            render2DNodes(ctx, mx, my);
            ctx.method_44380();

            // Barre latérale de l'étape sélectionnée
            renderSidebar(ctx, mx, my);

            // Boutons d'icônes en haut du canvas (4 boutons : save, cancel, fit, layout)
            if (!isOverlay) {
                // Toolbar geometry must match method_25402: icons start at NAV_W+6 and step 22 px,
                // so they sit at x 118, 140, 162 and 184.
                int tbX = NAV_W + 6;
                int tbY = 6;
                int btnS = 18;
                int spacing = 4;

                String[] icons = {"💾", "❌", "🎯", "⚠"};
                String[] tooltips = {
                    isEn ? "Save changes" : "Sauvegarder les modifications",
                    isEn ? "Cancel & close" : "Annuler et fermer",
                    isEn ? "Recenter / Fit View" : "Ajuster et récentrer la vue",
                    isEn ? "Auto-Layout nodes" : "Organiser automatiquement"
                };

                for (int i = 0; i < 4; i++) {
                    int bx = tbX + i * (btnS + spacing);
                    boolean hov = mx >= bx && mx <= bx + btnS && my >= tbY && my <= tbY + btnS;
                    int bg = hov ? 0x40FFFFFF : 0x15FFFFFF;
                    ctx.method_25294(bx, tbY, bx + btnS, tbY + btnS, bg);
                    ctx.method_25294(bx, tbY, bx + btnS, tbY + 1, 0x30FFFFFF);
                    ctx.method_25294(bx, tbY + btnS - 1, bx + btnS, tbY + btnS, 0x30FFFFFF);
                    ctx.method_25294(bx, tbY, bx + 1, tbY + btnS, 0x30FFFFFF);
                    ctx.method_25294(bx + btnS - 1, tbY, bx + btnS, tbY + btnS, 0x30FFFFFF);

                    ctx.method_25300(this.field_22793, icons[i], bx + btnS / 2, tbY + (btnS - 8) / 2, 0xFFFFFFFF);

                    if (hov) {
                        activeTooltip = tooltips[i];
                    }
                }

                // Boutons de zoom -/+ en bas à droite, décalés si la barre latérale est ouverte
                int zX = this.field_22789 - 60;
                // The zoom buttons move left by the sidebar width when a step is selected;
                // method_25402 uses the same formula.
                if (this.selectedNode != null) {
                    zX = this.field_22789 - (this.isSidebarMaximized ? 300 : 150) - 60;
                }
                int zY = this.field_22790 - 30;
                int zBtnS = 18;
                
                boolean hoverOut = mx >= zX && mx <= zX + zBtnS && my >= zY && my <= zY + zBtnS;
                ctx.method_25294(zX, zY, zX + zBtnS, zY + zBtnS, hoverOut ? 0x40FFFFFF : 0x15FFFFFF);
                ctx.method_25294(zX, zY, zX + zBtnS, zY + 1, 0x30FFFFFF);
                ctx.method_25294(zX, zY + zBtnS - 1, zX + zBtnS, zY + zBtnS, 0x30FFFFFF);
                ctx.method_25294(zX, zY, zX + 1, zY + zBtnS, 0x30FFFFFF);
                ctx.method_25294(zX + zBtnS - 1, zY, zX + zBtnS, zY + zBtnS, 0x30FFFFFF);
                ctx.method_25300(this.field_22793, "-", zX + zBtnS / 2, zY + (zBtnS - 8) / 2, 0xFFFFFFFF);
                
                boolean hoverIn = mx >= zX + 22 && mx <= zX + 22 + zBtnS && my >= zY && my <= zY + zBtnS;
                ctx.method_25294(zX + 22, zY, zX + 22 + zBtnS, zY + zBtnS, hoverIn ? 0x40FFFFFF : 0x15FFFFFF);
                ctx.method_25294(zX + 22, zY, zX + 22 + zBtnS, zY + 1, 0x30FFFFFF);
                ctx.method_25294(zX + 22, zY + zBtnS - 1, zX + 22 + zBtnS, zY + zBtnS, 0x30FFFFFF);
                ctx.method_25294(zX + 22, zY, zX + 22 + 1, zY + zBtnS, 0x30FFFFFF);
                ctx.method_25294(zX + 22 + zBtnS - 1, zY, zX + 22 + zBtnS, zY + zBtnS, 0x30FFFFFF);
                ctx.method_25300(this.field_22793, "+", zX + 22 + zBtnS / 2, zY + (zBtnS - 8) / 2, 0xFFFFFFFF);

                if (hoverOut) {
                    activeTooltip = isEn ? "Zoom Out" : "Dézoomer";
                } else if (hoverIn) {
                    activeTooltip = isEn ? "Zoom In" : "Zoomer";
                }
            }

            // Guide central si le graphe est vide
            if (arena == null || arena.questSteps == null || arena.questSteps.isEmpty()) {
                // Centres the guide on the canvas area, i.e. halfway between NAV_W and the right
                // edge.
                int cx = (this.field_22789 + NAV_W) / 2; 
                int cy = this.field_22790 / 2;
                ctx.method_25300(this.field_22793, "§eLe graphe d'épreuve est vide.", cx, cy - 30, 0xFFFFFFFF);
                ctx.method_25300(this.field_22793, "§7Utilisez le panneau gauche pour ajouter des étapes :", cx, cy - 10, 0xFFFFFFFF);
                ctx.method_25300(this.field_22793, "§b[+ Dialogue] §7= Discuter avec un PNJ   §c[+ Combat] §7= Affronter un dresseur", cx, cy + 10, 0xFFFFFFFF);
                ctx.method_25300(this.field_22793, "§a[+ Interact] §7= Action bloc / Puzzle     §d[+ Custom] §7= Étape libre", cx, cy + 25, 0xFFFFFFFF);
                ctx.method_25300(this.field_22793, "§6[+ Final] §7= Combat contre le Maître", cx, cy + 40, 0xFFFFFFFF);
            }

            if (isLinkingMode) {
                String txt = "\u00A7eMode liaison: Cliquez sur un n\u0153ud pour le relier \u00A77(ou vide pour annuler)";
                ctx.method_25300(this.field_22793, txt, (this.field_22789 + NAV_W) / 2, 8, 0xFFFFFFFF);
            }
        } else {
            // List Tab
            renderListView(ctx, mx, my);
        }

        // Side column rendering
        renderNavColumn(ctx, mx, my);

        if (activeTooltip != null && !isOverlay) {
            int tx = mx + 10;
            int ty = my + 10;
            int tw = this.field_22793.method_1727(activeTooltip) + 10;
            int th = 16;
            ctx.method_25294(tx, ty, tx + tw, ty + th, 0xF0100820);
            ctx.method_25294(tx, ty, tx + tw, ty + 1, 0xFF4B6EF5);
            ctx.method_25294(tx, ty + th - 1, tx + tw, ty + th, 0xFF4B6EF5);
            ctx.method_25294(tx, ty, tx + 1, ty + th, 0xFF4B6EF5);
            ctx.method_25294(tx + tw - 1, ty, tx + tw, ty + th, 0xFF4B6EF5);
            ctx.method_51433(this.field_22793, activeTooltip, tx + 5, ty + 4, 0xFFE2E8F0, false);
        }

        super.method_25394(ctx, mx, my, delta);
        ctx.method_51452();
    }

    private void render2DGraphGrid(class_332 ctx) {
        int gridSize = 32;
        // Finds the first grid line at or right of NAV_W aligned with the pan. Adding gridSize
        // before the second modulo keeps it non-negative: panX −10 gives (−122 % 32) = −26, +32 =
        // 6, so lines start at x 118. The grid spacing does not scale with zoom.
        int startX = NAV_W + (int) ((panX - NAV_W) % gridSize + gridSize) % gridSize;
        int startY = (int) (panY % gridSize + gridSize) % gridSize;
        
        // Colonnes de la grille
        for (int gx = startX; gx < this.field_22789; gx += gridSize) {
            ctx.method_25294(gx, 0, gx + 1, this.field_22790, 0x12FFFFFF);
        }
        // Lignes de la grille
        for (int gy = startY; gy < this.field_22790; gy += gridSize) {
            ctx.method_25294(NAV_W, gy, this.field_22789, gy + 1, 0x12FFFFFF);
        }
    }

    /** Convertit une coordonnée monde -> écran */
    private float worldToScreenX(float wx) { return panX + wx * zoom; }
    /**
     * Inverse pairs: screenToWorld undoes worldToScreen for the same pan and zoom.
     */
    private float worldToScreenY(float wy) { return panY + wy * zoom; }
    /** Convertit une coordonnée écran -> monde */
    private float screenToWorldX(float sx) { return (sx - panX) / zoom; }
    private float screenToWorldY(float sy) { return (sy - panY) / zoom; }

    /**
     * Each link runs from the source card's right edge to the target's left edge, both at 47% of
     * card height. A child id that finds no step draws a 50×zoom stub instead that switches
     * between two reds every 250 ms.
     */
    private void render2DConnections(class_332 ctx) {
        float nodeW = 120f * zoom;
        float nodeH = 75f * zoom;
        for (ArenaQuestStep n : arena.questSteps) {
            float startX = worldToScreenX((float) n.x) + nodeW;
            float startY = worldToScreenY((float) n.y) + nodeH * 0.47f;
            
            if (n.nextNodeIds != null) {
                for (String childId : n.nextNodeIds) {
                    ArenaQuestStep target = findStep(childId);
                    if (target != null) {
                        float targetX = worldToScreenX((float) target.x);
                        float targetY = worldToScreenY((float) target.y) + nodeH * 0.47f;
                        drawConnectionLine(ctx, startX, startY, targetX, targetY, 0xFF3FB2E1);
                    } else {
                        // Lien cassé : ligne rouge clignotante
                        long tick = System.currentTimeMillis() / 250;
                        int color = (tick % 2 == 0) ? 0xFFFF0000 : 0x80FF0000;
                        drawConnectionLine(ctx, startX, startY, startX + 50f * zoom, startY, color);
                    }
                }
            }
        }
    }

    /**
     * Draws an orthogonal 2-pixel path: horizontal to the midpoint x, vertical to the target's y,
     * horizontal to the target, then a 4×4 square at the end. Example: x1 100, x2 300 puts the
     * vertical segment at x 200.
     */
    private void drawConnectionLine(class_332 ctx, float x1, float y1, float x2, float y2, int color) {
        float xm = x1 + (x2 - x1) / 2.0f;
        ctx.method_25294((int) Math.min(x1, xm), (int) y1 - 1, (int) Math.max(x1, xm) + 1, (int) y1 + 1, color);
        ctx.method_25294((int) xm - 1, (int) Math.min(y1, y2), (int) xm + 1, (int) Math.max(y1, y2) + 1, color);
        ctx.method_25294((int) Math.min(xm, x2), (int) y2 - 1, (int) Math.max(xm, x2) + 1, (int) y2 + 1, color);
        // Flèche à l'arrivée
        ctx.method_25294((int) x2 - 3, (int) y2 - 3, (int) x2 + 1, (int) y2 + 1, color);
    }

    /**
     * Each card is drawn in local units 0..120 × 0..75 after translating to its screen corner and
     * scaling by zoom; every push is matched by the pop at the end of the loop. Hover uses the
     * scaled size.
     */
    private void render2DNodes(class_332 ctx, int mx, int my) {
        int baseW = 120;
        int baseH = 75;
        for (ArenaQuestStep n : arena.questSteps) {
            float screenX = worldToScreenX((float) n.x);
            float screenY = worldToScreenY((float) n.y);
            
            boolean isHovered = mx >= screenX && mx <= screenX + baseW * zoom && my >= screenY && my <= screenY + baseH * zoom;
            boolean isSelected = selectedNode == n;
            
            // Coordonnées locales 0,0 ; l'échelle est appliquée par la matrice
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(screenX, screenY, 0);
            ctx.method_51448().method_22905(zoom, zoom, 1f);
            
            int cardColor = isSelected ? 0xF0203040 : (isHovered ? 0xE01A1A24 : 0xE0111116);
            int borderColor = isSelected ? 0xFF3FB2E1 : 0x30FFFFFF;
            
            // Fond du nœud
            LeagueUI.card(ctx, 0, 0, baseW, baseH, isHovered || isSelected, 1f);

            // Bandeau supérieur coloré selon le type d'étape
            int headerH = 16;
            // Type picks the header colour; types not listed (for example FINAL_BATTLE,
            // EVENT_ZONE, CINEMATIC) get the last value.
            int headerColor = "START".equalsIgnoreCase(n.type) ? 0xFFFFD700 :
                              "DIALOGUE".equalsIgnoreCase(n.type) ? 0xFF3FB2E1 :
                              "TRAINER_BATTLE".equalsIgnoreCase(n.type) ? 0xFFE13F5F :
                              "WORLD_INTERACT".equalsIgnoreCase(n.type) ? 0xFF5FE13F :
                              "READER".equalsIgnoreCase(n.type) ? 0xFF3FE1B2 :
                              "INVOCATION_ALTAR".equalsIgnoreCase(n.type) ? 0xFF3FE15F :
                              "KEYPAD".equalsIgnoreCase(n.type) ? 0xFF5F5FE1 :
                              "PC_TERMINAL".equalsIgnoreCase(n.type) ? 0xFF3FE18A :
                              "PUZZLE".equalsIgnoreCase(n.type) ? 0xFF9B5FE1 :
                              "TRIGGER".equalsIgnoreCase(n.type) ? 0xFFE1A23F :
                              "CUSTOM".equalsIgnoreCase(n.type) ? 0xFFB23FE1 :
                              0xFFE1B23F;

            // ANDing with 0x30FFFFFF keeps the RGB bits and cuts the alpha byte to at most 0x30
            // (0xFF & 0x30 = 0x30), giving a faint tint of the same colour.
            ctx.method_25294(2, 2, baseW - 2, headerH, headerColor & 0x30FFFFFF); // Très léger fond teinté
            ctx.method_25294(2, headerH, baseW - 2, headerH + 1, headerColor); // Trait coloré sous le header

            String typeText = n.type != null ? n.type : "STEP";
            // Long texts are cut to fit the card: a type over 14 characters keeps 12 plus "..", so
            // "INVOCATION_ALTAR" shows "INVOCATION_A.."; labels and target lines over 18 keep 16
            // plus "...".
            if (typeText.length() > 14) typeText = typeText.substring(0, 12) + "..";
            ctx.method_51433(this.field_22793, "§e" + typeText, 6, 4, 0xFFFFFFFF, false);

            String labelText = n.label != null ? n.label : "Sans nom";
            if (labelText.length() > 18) labelText = labelText.substring(0, 16) + "...";
            ctx.method_51433(this.field_22793, "§f" + labelText, 8, headerH + 6, 0xFFFFFFFF, false);

            // Cible ou condition abrégée
            String targetText = "";
            // Shows only one detail line: the NPC target wins over the object target, which wins
            // over the condition.
            if (n.targetNpcId != null && !n.targetNpcId.isEmpty()) targetText = "NPC: " + n.targetNpcId;
            else if (n.targetWoId != null && !n.targetWoId.isEmpty()) targetText = "OBJ: " + n.targetWoId;
            else if (n.completionCondition != null && !n.completionCondition.isEmpty()) targetText = "Cond: " + n.completionCondition;
            if (targetText.length() > 18) targetText = targetText.substring(0, 16) + "...";
            ctx.method_51433(this.field_22793, "§7" + targetText, 8, headerH + 18, 0xFFFFFFFF, false);

            if (n.optional) {
                ctx.method_51433(this.field_22793, "§6§o(Optionnel)", 8, headerH + 30, 0xFFFFFFFF, false);
            }

            // The "RACINE" badge marks steps that no other step lists as a child.
            if (isRootNode(n)) {
                int badgeW = 32;
                int badgeH = 10;
                LeagueUI.pill(ctx, baseW - badgeW - 2, baseH - badgeH - 2, badgeW, badgeH, 0xFF10B981, 1f);
                ctx.method_25300(this.field_22793, "RACINE", baseW - badgeW / 2 - 2, baseH - badgeH - 1, 0xFF000000);
            }
            
            ctx.method_51448().method_22909();
        }

        ctx.method_51433(this.field_22793, "§8Drag bg = Pan  |  Scroll = Zoom  |  Click header = Move node", NAV_W + 8, this.field_22790 - 12, 0xFFFFFFFF, false);
    }

    /** Barre latérale de droite (Right Sidebar) pour l'étape sélectionnée */
    private void renderSidebar(class_332 ctx, int mx, int my) {
        // Nothing is drawn without a selected step. Full mode draws fixed type and optional rows,
        // then a scrolled region from top+70 to bottom−32 whose rows stack through curY in a fixed
        // order; the click handler and maxSidebarScroll replay that same order and those heights,
        // so all three must change together.
        if (selectedNode == null) return;
        boolean isEn = LanguageUtil.isEnglish();
        int sideW = this.isSidebarMaximized ? 300 : 150;
        int sideX = this.field_22789 - sideW;
        int sideY = this.dynamicHeaderH;
        int sideH = this.field_22790 - sideY;

        // Fond du panneau
        LeagueUI.panel(ctx, sideX, sideY, sideW, sideH, 1f);
        ctx.method_25294(sideX, sideY, sideX + sideW, sideY + sideH, 0xF50A0F1A);
        LeagueUI.divider(ctx, sideX, sideY, 1, 1f);

        if (this.isSidebarMaximized) {
            // 1. MAXIMIZED VIEW (Full Property Panel)
            ctx.method_51433(this.field_22793, "§b§l" + (isEn ? "PROPERTIES" : "PROPRIÉTÉS DE L'ÉTAPE"), sideX + 12, sideY + 10, 0xFFFFFFFF, false);
            
            // Minimize Button (X)
            boolean hovClose = mx >= this.field_22789 - 25 && mx <= this.field_22789 - 10 && my >= sideY + 8 && my <= sideY + 23;
            ctx.method_25300(this.field_22793, "×", this.field_22789 - 18, sideY + 8, hovClose ? 0xFFF87171 : 0xFFA0AEC0);

            // Fixed Fields at top (y=26 to y=65)
            boolean hovType = mx >= sideX + 10 && mx <= sideX + 10 + 280 && my >= sideY + 26 && my <= sideY + 44;
            LeagueUI.listRow(ctx, sideX + 10, sideY + 26, 280, 18, hovType, 1f);
            ctx.method_25300(this.field_22793, "Type: §e" + selectedNode.type, sideX + 150, sideY + 31, 0xFFFFFFFF);

            boolean hovOpt = mx >= sideX + 10 && mx <= sideX + 10 + 280 && my >= sideY + 47 && my <= sideY + 65;
            LeagueUI.listRow(ctx, sideX + 10, sideY + 47, 280, 18, hovOpt, 1f);
            ctx.method_25300(this.field_22793, "Optionnel: " + (selectedNode.optional ? "§aOUI" : "§cNON"), sideX + 150, sideY + 52, 0xFFFFFFFF);

            LeagueUI.divider(ctx, sideX + 8, sideY + 68, sideW - 16, 1f);

            // Zone scrollable
            ctx.method_44379(sideX, sideY + 70, this.field_22789, this.field_22790 - 32);

            int curY = sideY + 74;
            // The policy for the selected step decides which rows exist; it is fetched per frame
            // because the type can change.
            final StructureStepPropertyPolicy.Spec propertySpec =
                    StructureStepPropertyPolicy.of(selectedNode);
            // Re-clamped each frame because content height shrinks when the type changes.
            this.sidebarScrollOffset = Math.max(0, Math.min(this.maxSidebarScroll(), this.sidebarScrollOffset));
            
            // Label FR
            ctx.method_51433(this.field_22793, isEn ? "§7Label FR:" : "§7Libellé FR :", sideX + 12, curY - (int)this.sidebarScrollOffset, 0xFFCBD5E1, false);
            // Labelled text rows take 32 px (label plus 18 px field); button rows take 22 px. Row
            // y is curY minus the scroll offset.
            renderSidebarTextField(ctx, this.sidebarLabelField, sideX + 10, curY + 10 - (int)this.sidebarScrollOffset, mx, my, 0);
            curY += 32;

            // Label EN
            ctx.method_51433(this.field_22793, "§7Label EN:", sideX + 12, curY - (int)this.sidebarScrollOffset, 0xFFCBD5E1, false);
            renderSidebarTextField(ctx, this.sidebarLabelEnField, sideX + 10, curY + 10 - (int)this.sidebarScrollOffset, mx, my, 0);
            curY += 32;

            // NPC and object rows share a layout: a 210 px field plus a 65 px "Browse" button at
            // x+225.
            if (propertySpec.showNpc(selectedNode)) {
                // Target PNJ
                ctx.method_51433(this.field_22793, "§7Cible PNJ :", sideX + 12, curY - (int)this.sidebarScrollOffset, 0xFFCBD5E1, false);
                renderSidebarTextField(ctx, this.sidebarNpcField, sideX + 10, curY + 10 - (int)this.sidebarScrollOffset, mx, my, 0);
                int npcBtnY = curY + 10 - (int)this.sidebarScrollOffset;
                // A button is drawn only when it lies fully inside the scrolled region; the click
                // handler uses the same test, so a partly hidden button neither draws nor reacts.
                if (npcBtnY >= sideY + 70 && npcBtnY + 18 <= this.field_22790 - 32) {
                    boolean hovNpcBtn = mx >= sideX + 225 && mx <= sideX + 290 && my >= npcBtnY && my <= npcBtnY + 18;
                    LeagueUI.listRow(ctx, sideX + 225, npcBtnY, 65, 18, hovNpcBtn, 1f);
                    ctx.method_25300(this.field_22793, isEn ? "Browse…" : "Choisir…", sideX + 257, npcBtnY + 5, 0xFFFFFFFF);
                }
                curY += 32;
            }

            if (propertySpec.showWorldObject(selectedNode)) {
                // Target Object WO
                ctx.method_51433(this.field_22793, "§7Cible Objet (WO) :", sideX + 12, curY - (int)this.sidebarScrollOffset, 0xFFCBD5E1, false);
                renderSidebarTextField(ctx, this.sidebarWoField, sideX + 10, curY + 10 - (int)this.sidebarScrollOffset, mx, my, 0);
                int woBtnY = curY + 10 - (int)this.sidebarScrollOffset;
                if (woBtnY >= sideY + 70 && woBtnY + 18 <= this.field_22790 - 32) {
                    boolean hovWoBtn = mx >= sideX + 225 && mx <= sideX + 290 && my >= woBtnY && my <= woBtnY + 18;
                    LeagueUI.listRow(ctx, sideX + 225, woBtnY, 65, 18, hovWoBtn, 1f);
                    ctx.method_25300(this.field_22793, isEn ? "Browse…" : "Choisir…", sideX + 257, woBtnY + 5, 0xFFFFFFFF);
                }
                curY += 32;
            }

            // The component row shows when an NPC id is present or the policy prefers an NPC; its
            // label comes from compactComponentLabel.
            boolean hasNpc = this.selectedNode.targetNpcId != null && !this.selectedNode.targetNpcId.trim().isEmpty();
            boolean npcAction = hasNpc || propertySpec.preferredTarget()
                    == StructureStepPropertyPolicy.Target.NPC;
            if (npcAction) {
                int npcAppY = curY - (int)this.sidebarScrollOffset;
                if (npcAppY >= sideY + 70 && npcAppY + 18 <= this.field_22790 - 32) {
                    boolean hovApp = mx >= sideX + 10 && mx <= sideX + 290 && my >= npcAppY && my <= npcAppY + 18;
                    LeagueUI.listRow(ctx, sideX + 10, npcAppY, 280, 18, hovApp, 1f);
                    ctx.method_25300(this.field_22793, "✎ " + compactComponentLabel(propertySpec, isEn), sideX + 150, npcAppY + 5, 0xFFFFFFFF);
                }
                curY += 22;
            }

            boolean hasWo = this.selectedNode.targetWoId != null && !this.selectedNode.targetWoId.trim().isEmpty();
            boolean woAction = hasWo || propertySpec.preferredTarget()
                    == StructureStepPropertyPolicy.Target.WORLD_OBJECT;
            if (woAction) {
                int woAppY = curY - (int)this.sidebarScrollOffset;
                if (woAppY >= sideY + 70 && woAppY + 18 <= this.field_22790 - 32) {
                    boolean hovWoApp = mx >= sideX + 10 && mx <= sideX + 290 && my >= woAppY && my <= woAppY + 18;
                    LeagueUI.listRow(ctx, sideX + 10, woAppY, 280, 18, hovWoApp, 1f);
                    String label = hasWo ? (isEn ? "Modify world object" : "Modifier l'objet / WO") : (isEn ? "Create / choose object" : "Créer / choisir l'objet");
                    ctx.method_25300(this.field_22793, "✎ " + label, sideX + 150, woAppY + 5, 0xFFFFFFFF);
                }
                curY += 22;
            }

            // The place/move row exists only while world editing is active and there is some
            // target, preferred or already set.
            if (StructureEditMode.isActive()
                    && (propertySpec.preferredTarget() != StructureStepPropertyPolicy.Target.NONE
                    || hasNpc || hasWo)) {
                int placeY = curY - (int) this.sidebarScrollOffset;
                if (placeY >= sideY + 70 && placeY + 18 <= this.field_22790 - 32) {
                    boolean hover = mx >= sideX + 10 && mx <= sideX + 290 && my >= placeY && my <= placeY + 18;
                    LeagueUI.listRow(ctx, sideX + 10, placeY, 280, 18, hover, 1f);
                    ctx.method_25300(this.field_22793,
                            isEn ? "Place / Move in world" : "Placer / Déplacer dans le monde",
                            sideX + 150, placeY + 5, 0xFF54F0B0);
                }
                curY += 22;
            }

            if (propertySpec.rawCondition()) {
                ctx.method_51433(this.field_22793, isEn ? "§7Advanced condition:" : "§7Condition avancée :", sideX + 12, curY - (int)this.sidebarScrollOffset, 0xFFCBD5E1, false);
                renderSidebarTextField(ctx, this.sidebarConditionField, sideX + 10, curY + 10 - (int)this.sidebarScrollOffset, mx, my, 0);
                curY += 32;
            }

            // The configuration button appears for any config kind except NONE and is dispatched
            // by openSelectedStepConfiguration.
            if (propertySpec.config() != StructureStepPropertyPolicy.Config.NONE) {
                int configY = curY - (int)this.sidebarScrollOffset;
                if (configY >= sideY + 70 && configY + 18 <= this.field_22790 - 32) {
                    boolean hover = mx >= sideX + 10 && mx <= sideX + 290 && my >= configY && my <= configY + 18;
                    LeagueUI.listRow(ctx, sideX + 10, configY, 280, 18, hover, 1f);
                    ctx.method_25300(this.field_22793, "⚙ " + propertySpec.label(isEn), sideX + 150, configY + 5, 0xFFFFFFFF);
                }
                curY += 22;
            }

            // Hidden when the config kind is DIALOGUE, since the configuration button already
            // opens the same dialogue editor.
            String diagId = findAffiliatedDialogueId(selectedNode);
            if (diagId != null && propertySpec.config() != StructureStepPropertyPolicy.Config.DIALOGUE) {
                int btnDiagY = curY - (int)this.sidebarScrollOffset;
                if (btnDiagY >= sideY + 70 && btnDiagY + 18 <= this.field_22790 - 32) {
                    boolean hovDiag = mx >= sideX + 10 && mx <= sideX + 290 && my >= btnDiagY && my <= btnDiagY + 18;
                    LeagueUI.listRow(ctx, sideX + 10, btnDiagY, 280, 18, hovDiag, 1f);
                    ctx.method_25300(this.field_22793, isEn ? "💬 Edit Dialogue" : "💬 Éditer le Dialogue", sideX + 150, btnDiagY + 5, 0xFFFFD700);
                }
                curY += 22;
            }

            // The Apply button below sits outside the scrolled region and stays fixed at the
            // bottom.
            ctx.method_44380();

            // Bouton "Appliquer les modifications"
            LeagueUI.divider(ctx, sideX + 8, this.field_22790 - 30, sideW - 16, 1f);
            // Apply is hit-tested in method_25402 at the same bottom rectangle, height−25 to
            // height−7.
            boolean hovApply = mx >= sideX + 10 && mx <= sideX + 290 && my >= this.field_22790 - 25 && my <= this.field_22790 - 7;
            LeagueUI.listRow(ctx, sideX + 10, this.field_22790 - 25, 280, 18, hovApply, 1f);
            ctx.method_25300(this.field_22793, isEn ? "Apply Changes" : "Appliquer", sideX + 150, this.field_22790 - 20, 0xFF54F0B0);
        } else {
            // 2. COLLAPSED VIEW (Widget Card)
            ctx.method_51433(this.field_22793, isEn ? "§b§lSELECTED STEP" : "§b§lÉTAPE SÉLECTIONNÉE", sideX + 8, sideY + 10, 0xFFFFFFFF, false);
            
            // Shows the first 8 characters of the step id string, which relies on ids of at least
            // 8 characters, as UUID strings are.
            String shortId = selectedNode.getStepIdStr().substring(0, 8);
            ctx.method_51433(this.field_22793, "§7ID: §e" + shortId, sideX + 8, sideY + 25, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Type: §e" + selectedNode.type, sideX + 8, sideY + 38, 0xFFFFFFFF, false);

            // Fixed simple buttons
            int btnW = sideW - 16;
            int btnY = sideY + COMPACT_PROPERTIES_Y;
            drawSidebarButton(ctx, "✏ " + (isEn ? "Properties" : "Propriétés"), sideX + 8, btnY, btnW, 18, mx, my);
            drawSidebarButton(ctx, "🔗 " + (isEn ? "Link to..." : "Relier à..."), sideX + 8, sideY + COMPACT_LINK_Y, btnW, 18, mx, my);
            final StructureStepPropertyPolicy.Spec compactSpec =
                    StructureStepPropertyPolicy.of(selectedNode);
            final boolean componentAction = compactSpec.preferredTarget()
                    != StructureStepPropertyPolicy.Target.NONE
                    || compactSpec.showNpc(selectedNode) || compactSpec.showWorldObject(selectedNode);
            if (componentAction) {
                drawSidebarButton(ctx, "✎ " + compactComponentLabel(compactSpec, isEn), sideX + 8, sideY + COMPACT_COMPONENT_Y, btnW, 18, mx, my);
            }
            drawSidebarButton(ctx, "🗑 " + (isEn ? "Delete" : "Supprimer"), sideX + 8, sideY + COMPACT_DELETE_Y, btnW, 18, mx, my);

            LeagueUI.divider(ctx, sideX + 6, sideY + 146, sideW - 12, 1f);

            // Détails de l'étape et liaisons sortantes
            int curY = sideY + COMPACT_DETAILS_Y;
            
            ctx.method_51433(this.field_22793, isEn ? "§b§lSTEP DETAILS:" : "§b§lDÉTAILS ÉTAPE :", sideX + 8, curY, 0xFFFFFFFF, false);
            curY += 12;
            
            String labelText = selectedNode.label != null ? selectedNode.label : "";
            // The label wraps to the card width; the click handler wraps the same text again to
            // find where the link rows start.
            List<class_5481> wrappedLabel = this.field_22793.method_1728(class_2561.method_43470("§7Libellé: §f" + labelText), sideW - 16);
            for (class_5481 ol : wrappedLabel) {
                ctx.method_51430(this.field_22793, ol, sideX + 8, curY, 0xFFFFFFFF, false);
                curY += 10;
            }

            // Displays the resolved NPC's English or French display name, falling back to the raw
            // id when unresolved or blank, and cuts names over 22 characters to 20 plus "…".
            if (selectedNode.targetNpcId != null && !selectedNode.targetNpcId.isEmpty()) {
                NpcData npc = StructureEditMode.resolveNpcTarget(selectedNode.targetNpcId);
                String name = npc == null ? selectedNode.targetNpcId : (isEn && npc.displayNameEn != null && !npc.displayNameEn.isBlank() ? npc.displayNameEn : npc.displayName);
                if (name == null || name.isBlank()) name = selectedNode.targetNpcId;
                if (name.length() > 22) name = name.substring(0, 20) + "…";
                ctx.method_51433(this.field_22793, (isEn ? "§7NPC target: §e" : "§7PNJ cible : §e") + name, sideX + 8, curY, 0xFFFFFFFF, false);
                curY += 12;
            } else if (selectedNode.targetWoId != null && !selectedNode.targetWoId.isEmpty()) {
                WorldObjectData wo = StructureEditMode.resolveWorldObjectTarget(selectedNode.targetWoId);
                String name = wo == null ? selectedNode.targetWoId : (isEn && wo.displayNameEn != null && !wo.displayNameEn.isBlank() ? wo.displayNameEn : wo.displayName);
                if (name == null || name.isBlank()) name = selectedNode.targetWoId;
                if (name.length() > 22) name = name.substring(0, 20) + "…";
                ctx.method_51433(this.field_22793, (isEn ? "§7Object target: §a" : "§7Objet cible : §a") + name, sideX + 8, curY, 0xFFFFFFFF, false);
                curY += 12;
            }

            if (selectedNode.completionCondition != null && !selectedNode.completionCondition.isEmpty()) {
                String condText = selectedNode.completionCondition;
                // Conditions starting with "{" are summarised. For READER, INVOCATION_ALTAR,
                // KEYPAD and PC_TERMINAL the JSON is parsed into ArenaInteractiveConfig to show
                // the required item plus the keypad source or PC game; a parse error keeps the raw
                // text. Other JSON shows "{JSON Config}". The result is cut at 30 characters to 28
                // plus "..".
                if (condText.startsWith("{")) {
                    if ("READER".equalsIgnoreCase(selectedNode.type) || "INVOCATION_ALTAR".equalsIgnoreCase(selectedNode.type) ||
                        "KEYPAD".equalsIgnoreCase(selectedNode.type) || "PC_TERMINAL".equalsIgnoreCase(selectedNode.type)) {
                        try {
                            ArenaInteractiveStepConfigScreen.ArenaInteractiveConfig conf = 
                                new Gson().fromJson(condText, ArenaInteractiveStepConfigScreen.ArenaInteractiveConfig.class);
                            if (conf != null) {
                                condText = "Item: " + (conf.itemRequired != null && !conf.itemRequired.isEmpty() ? conf.itemRequired : "aucun");
                                if ("KEYPAD".equalsIgnoreCase(selectedNode.type)) {
                                    condText += " | Source: " + conf.keypadCodeSource;
                                } else if ("PC_TERMINAL".equalsIgnoreCase(selectedNode.type)) {
                                    condText += " | PC Game: " + conf.pcGameType;
                                }
                            }
                        } catch (Exception ignored) {}
                    } else {
                        condText = "{JSON Config}";
                    }
                }
                if (condText.length() > 30) condText = condText.substring(0, 28) + "..";
                ctx.method_51433(this.field_22793, "§7Cond: §d" + condText, sideX + 8, curY, 0xFFFFFFFF, false);
                curY += 12;
            }

            ctx.method_51433(this.field_22793, (isEn ? "§7Optional: " : "§7Optionnel : ") + (selectedNode.optional ? (isEn ? "§aYes" : "§aOui") : (isEn ? "§cNo" : "§cNon")), sideX + 8, curY, 0xFFFFFFFF, false);
            curY += 12;

            if (compactSpec.config() != StructureStepPropertyPolicy.Config.NONE) {
                String config = compactSpec.label(isEn);
                if (config.length() > 22) config = config.substring(0, 20) + "…";
                ctx.method_51433(this.field_22793, "§7Config: §b" + config, sideX + 8, curY, 0xFFFFFFFF, false);
                curY += 12;
            }

            // EVENT_ZONE steps show whether the zone is global or tied to the graph; other steps
            // show a scope line only when globalDuringAttempt is set. The click handler counts
            // this line too.
            if ("EVENT_ZONE".equalsIgnoreCase(selectedNode.type)) {
                ctx.method_51433(this.field_22793,
                        "§7Portée: " + (selectedNode.globalZone
                                ? "§aGlobale (hors graphe)" : "§eLiée au graphe"),
                        sideX + 8, curY, 0xFFFFFFFF, false);
                curY += 12;
            } else if (selectedNode.globalDuringAttempt) {
                ctx.method_51433(this.field_22793, "§7Portée: §aGlobale (hors branche principale)",
                        sideX + 8, curY, 0xFFFFFFFF, false);
                curY += 12;
            }

            LeagueUI.divider(ctx, sideX + 6, curY + 2, sideW - 12, 1f);
            curY += 8;

            // Display links
            ctx.method_51433(this.field_22793, isEn ? "§b§lOUTGOING LINKS:" : "§b§lLIAISONS SORTANTES :", sideX + 8, curY, 0xFFFFFFFF, false);
            curY += 12;

            // Each outgoing link gets a 16 px row with a ✕ at 20 px from the right edge; rows stop
            // when the next would pass 10 px above the bottom.
            List<String> nextIds = selectedNode.nextNodeIds != null ? selectedNode.nextNodeIds : new ArrayList<>();
            if (nextIds.isEmpty()) {
                ctx.method_51433(this.field_22793, "§8(aucune)", sideX + 8, curY, 0xFFFFFFFF, false);
            } else {
                List<String> iterList = new ArrayList<>(nextIds);
                for (String nextId : iterList) {
                    if (curY + 16 > this.field_22790 - 10) break; // clipping

                    ArenaQuestStep dest = findStep(nextId);
                    String destLabel = dest != null ? (dest.label != null ? dest.label : dest.type) : nextId;
                    if (destLabel.length() > 14) destLabel = destLabel.substring(0, 12) + "..";
                    
                    ctx.method_51433(this.field_22793, "§7-> §f" + destLabel, sideX + 8, curY + 2, 0xFFFFFFFF, false);
                    
                    // Petit bouton supprimer lien rouge
                    int delX = this.field_22789 - 20;
                    boolean hovDel = mx >= delX && mx <= delX + 12 && my >= curY + 2 && my <= curY + 14;
                    ctx.method_51433(this.field_22793, "§c✕", this.field_22789 - 20, curY + 2, hovDel ? 0xFFFFAAAA : 0xFF888888, false);
                    
                    curY += 16;
                }
            }

        }
    }

    /**
     * Hides a field by clearing field_22764 when any part lies outside the scrolled region,
     * otherwise moves it to its row and draws it. The click handler checks field_22764 for the
     * NPC, object and condition fields, so hidden ones ignore clicks.
     */
    private void renderSidebarTextField(class_332 ctx, class_342 field, int x, int y, int mx, int my, float delta) {
        if (field == null) return;
        int minY = this.dynamicHeaderH + 70;
        int maxY = this.field_22790 - 30;
        if (y < minY || y + 18 > maxY) {
            field.field_22764 = false;
            return;
        }
        field.field_22764 = true;
        field.method_46421(x);
        field.method_46419(y);
        field.method_25394(ctx, mx, my, delta);
    }

    /**
     * Finds the dialogue tied to a step, trying three sources in order: a DIALOGUE step whose
     * whole condition is a plain id (except "receptionist" and "quest_starter"); a "dialogue:<id>"
     * segment in a "|"-separated condition on any step; or the target NPC's interaction target
     * when its type is "dialogue". Returns null when none apply.
     */
    private String findAffiliatedDialogueId(ArenaQuestStep step) {
        if (step == null) return null;
        // String.valueOf with an empty-string fallback turns a null condition into "" before
        // trimming.
        String condition = String.valueOf(step.completionCondition == null ? "" : step.completionCondition).trim();
        if ("DIALOGUE".equalsIgnoreCase(step.type) && condition.matches("[A-Za-z0-9_.-]{1,100}")
                && !List.of("receptionist", "quest_starter").contains(condition))
            return condition;
        // Example: condition "x|dialogue:intro_2|y" yields "intro_2"; the segment must be bounded
        // by the start, the end or "|".
        Matcher matcher = Pattern
                .compile("(?:^|[|])dialogue:([A-Za-z0-9_.-]{1,100})(?:[|]|$)").matcher(condition);
        if (matcher.find()) return matcher.group(1);
        NpcData npc = StructureEditMode.resolveNpcTarget(step.targetNpcId);
        if (npc != null && "dialogue".equalsIgnoreCase(npc.interactionType)
                && npc.interactionTarget != null && !npc.interactionTarget.isBlank())
            return npc.interactionTarget;
        return null;
    }

    /**
     * Opens the editor for the step's config kind; DIALOGUE uses the affiliated dialogue id
     * (possibly null), TRAINER opens the NPC editor on tab 4, and NONE does nothing.
     */
    private void openSelectedStepConfiguration(StructureStepPropertyPolicy.Spec spec) {
        if (selectedNode == null || spec == null) return;
        switch (spec.config()) {
            case DIALOGUE -> openStructureDialogueEditor(findAffiliatedDialogueId(selectedNode));
            case TRAINER -> openNpcComponentEditor(4);
            case CINEMATIC -> this.field_22787.method_1507(
                    new ArenaCinematicEditorScreen(selectedNode, arena, this));
            case PUZZLE -> this.field_22787.method_1507(
                    new ArenaPuzzleEditorScreen(selectedNode, arena, this));
            case INTERACTIVE -> this.field_22787.method_1507(
                    new ArenaInteractiveStepConfigScreen(selectedNode, this));
            case TRIGGER -> this.field_22787.method_1507(
                    new StructureTriggerEditorScreen(selectedNode, arena, this));
            case ZONE -> this.field_22787.method_1507(
                    new ArenaZoneManagerScreen(this, arena, selectedNode));
            case OBJECTIVE -> this.field_22787.method_1507(
                    new ArenaStepObjectiveConfigScreen(selectedNode, this));
            default -> {}
        }
    }

    /**
     * Opens a draft for the requested id, or builds a new one when the id is blank or unknown. The
     * callback stores the saved dialogue id as the step's condition, points the target NPC at it
     * and marks the draft dirty. Like the component editors, it defers to StructureEditMode.start
     * when editing is off.
     */
    private void openStructureDialogueEditor(String requestedId) {
        if (selectedNode == null) return;
        final ArenaQuestStep node = selectedNode;
        final Runnable open = () -> {
            String id = requestedId == null ? "" : requestedId.trim();
            StructureDialogueDraft draft = id.isBlank()
                    ? null : StructureEditMode.dialogue(id);
            // A new draft keeps a requested id, is named after the step and gets a single "start"
            // node as entry.
            if (draft == null) {
                draft = StructureEditMode.newDialogue();
                if (!id.isBlank()) draft.id = id;
                draft.name = "Dialogue · " + (node.label == null ? "Étape" : node.label);
                draft.nameEn = "Dialogue · " + (node.labelEn == null || node.labelEn.isBlank()
                        ? node.label : node.labelEn);
                draft.description = "Dialogue affilié à l'étape " + node.getStepIdStr();
                draft.descriptionEn = "Dialogue linked to step " + node.getStepIdStr();
                DialogueData.DialogueNode start = new DialogueData.DialogueNode();
                start.id = "start";
                start.nodeType = "dialogue";
                start.characterName = "Guide";
                start.characterNameEn = "Guide";
                // A legacy condition "story:Hello" supplies "Hello" as the first French line;
                // otherwise a default greeting is used. The English line is always the default.
                String legacy = String.valueOf(node.completionCondition == null
                        ? "" : node.completionCondition);
                start.dialogueLines.add(legacy.startsWith("story:")
                        ? legacy.substring(6) : "Bienvenue !");
                start.dialogueLinesEn.add("Welcome!");
                draft.entryNodeId = start.id;
                draft.data.nodes.add(start);
            }
            this.field_22787.method_1507(new StructureDialogueEditorScreen(
                    this, draft, dialogueId -> {
                        node.completionCondition = dialogueId;
                        node.invalidateParsedConfiguration();
                        NpcData npc = StructureEditMode.resolveNpcTarget(node.targetNpcId);
                        if (npc != null) {
                            npc.interactionType = "dialogue";
                            npc.interactionTarget = dialogueId;
                            // NPCs whose id starts with "tmp:" are staged with the second argument
                            // true.
                            StructureEditMode.stageUpdate(npc,
                                    npc.id != null && npc.id.startsWith("tmp:"));
                        }
                        StructureEditMode.markDefinitionDirty();
                    }));
        };
        if (StructureEditMode.isActive()) open.run();
        else StructureEditMode.start(arena, open);
    }

    /**
     * Button shared by the collapsed card: a list row with centred text, hovered when the cursor
     * is within its inclusive rectangle.
     */
    private void drawSidebarButton(class_332 ctx, String text, int bx, int by, int bw, int bh, int mx, int my) {
        boolean hovered = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
        LeagueUI.listRow(ctx, bx, by, bw, bh, hovered, 1f);
        ctx.method_25300(this.field_22793, text, bx + bw / 2, by + (bh - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * The policy's preferred target wins; otherwise an existing NPC id means NPC, then an existing
     * object id means WORLD_OBJECT, else NONE. The collapsed card uses this to route its component
     * button.
     */
    private StructureStepPropertyPolicy.Target componentTarget(
            StructureStepPropertyPolicy.Spec spec) {
        if (spec == null) return StructureStepPropertyPolicy.Target.NONE;
        if (spec.preferredTarget() != StructureStepPropertyPolicy.Target.NONE)
            return spec.preferredTarget();
        if (selectedNode != null && selectedNode.targetNpcId != null
                && !selectedNode.targetNpcId.isBlank())
            return StructureStepPropertyPolicy.Target.NPC;
        if (selectedNode != null && selectedNode.targetWoId != null
                && !selectedNode.targetWoId.isBlank())
            return StructureStepPropertyPolicy.Target.WORLD_OBJECT;
        return StructureStepPropertyPolicy.Target.NONE;
    }

    /**
     * Label for the component button. An NPC that StructurePokemonNpcPolicy reports as a Pokémon
     * gets a different label from a plain NPC, an object of type "structure_way_pad" gets its own
     * label, and unresolved targets read as create/choose.
     */
    private String compactComponentLabel(
            StructureStepPropertyPolicy.Spec spec, boolean english) {
        StructureStepPropertyPolicy.Target target = componentTarget(spec);
        if (target == StructureStepPropertyPolicy.Target.NPC) {
            NpcData npc = StructureEditMode.resolveNpcTarget(selectedNode.targetNpcId);
            if (npc != null) return StructurePokemonNpcPolicy.isPokemon(npc)
                    ? (english ? "Modify Pokémon" : "Modifier Pokémon")
                    : (english ? "Modify NPC" : "Modifier PNJ");
            return english ? "Create / choose NPC" : "Créer / choisir PNJ";
        }
        if (target == StructureStepPropertyPolicy.Target.WORLD_OBJECT) {
            WorldObjectData object = StructureEditMode.resolveWorldObjectTarget(
                    selectedNode.targetWoId);
            if (object != null) return "structure_way_pad".equalsIgnoreCase(object.type)
                    ? (english ? "Modify Way-Pad" : "Modifier le Pad-Way")
                    : (english ? "Modify object" : "Modifier objet");
            return english ? "Create / choose object" : "Créer / choisir objet";
        }
        return english ? "Component" : "Composant";
    }

    /**
     * Sums the same rows renderSidebar draws, starting at top+74 plus 64 for the two label rows,
     * and returns how far that passes the region bottom (height−32). Example: height 240 with
     * every row present: 74+64+32+32+22+22+22+32+22 = 322; 322+4−208 = 114.
     */
    private int maxSidebarScroll() {
        if (this.selectedNode == null || !this.isSidebarMaximized) return 0;
        StructureStepPropertyPolicy.Spec spec = StructureStepPropertyPolicy.of(selectedNode);
        int content = this.dynamicHeaderH + 74 + 64
                + (spec.showNpc(selectedNode) ? 32 : 0)
                + (spec.showWorldObject(selectedNode) ? 32 : 0);
        boolean hasNpc = selectedNode.targetNpcId != null && !selectedNode.targetNpcId.isBlank();
        boolean hasWor = selectedNode.targetWoId != null && !selectedNode.targetWoId.isBlank();
        if (hasNpc || spec.preferredTarget() == StructureStepPropertyPolicy.Target.NPC) content += 22;
        if (hasWor || spec.preferredTarget() == StructureStepPropertyPolicy.Target.WORLD_OBJECT) content += 22;
        if (StructureEditMode.isActive()
                && (spec.preferredTarget() != StructureStepPropertyPolicy.Target.NONE
                || hasNpc || hasWor)) content += 22;
        if (spec.rawCondition()) content += 32;
        if (spec.config() != StructureStepPropertyPolicy.Config.NONE) content += 22;
        if (findAffiliatedDialogueId(selectedNode) != null
                && spec.config() != StructureStepPropertyPolicy.Config.DIALOGUE) content += 22;
        // Zero when the content fits, so the wheel and the per-frame clamp keep the offset at 0.
        return Math.max(0, content + 4 - (this.field_22790 - 32));
    }

    /** Affichage de la vue liste (Tab 1) */
    private void renderListView(class_332 ctx, int mx, int my) {
        // Moves listScroll toward targetListScroll with factor 0.2 each frame and snaps when
        // within 0.1, so scrolling settles instead of creeping.
        listScroll = class_3532.method_16439(0.2f, listScroll, targetListScroll);
        if (Math.abs(listScroll - targetListScroll) < 0.1f) listScroll = targetListScroll;

        int listX = NAV_W + 10;
        int listY = 22;
        int listW = this.field_22789 - listX - 10;
        int listH = this.field_22790 - listY - 15;

        boolean isEn = LanguageUtil.isEnglish();
        ctx.method_51433(this.field_22793, isEn ? "§b§lARENA QUEST STEPS LIST" : "§b§lLISTE DES ÉTAPES D'ÉPREUVE", listX, listY - 12, 0xFFFFFFFF, false);

        // Rows are 28 px tall on a 32 px pitch; the target scroll is clamped to total height minus
        // visible height. Example: 20 steps, listH 400: 640 − 400 = 240.
        int totalHeight = arena.questSteps.size() * 32;
        final float maxScroll = Math.max(0, totalHeight - listH);
        if (targetListScroll > maxScroll) targetListScroll = maxScroll;

        ctx.method_44379(listX, listY, listX + listW, listY + listH);
        int offset = 0;
        for (ArenaQuestStep n : arena.questSteps) {
            int itemY = listY + offset - (int) listScroll;
            boolean hovered = mx >= listX && mx <= listX + listW && my >= itemY && my <= itemY + 28;
            
            LeagueUI.listRow(ctx, listX, itemY, listW, 28, hovered, 1f);
            
            // The edit and delete icons sit 20 and 40 px from the row's right edge; method_25402
            // tests the same offsets.
            String shortId = n.getStepIdStr().substring(0, 8);
            ctx.method_51433(this.field_22793, "§e#" + shortId + " §7(" + n.type + ") §f" + n.label, listX + 10, itemY + 4, 0xFFFFFFFF, false);
            
            String targetText = "";
            if (n.targetNpcId != null && !n.targetNpcId.isEmpty()) targetText = "NPC: " + n.targetNpcId;
            else if (n.targetWoId != null && !n.targetWoId.isEmpty()) targetText = "OBJ: " + n.targetWoId;
            else if (n.completionCondition != null && !n.completionCondition.isEmpty()) targetText = "Condition: " + n.completionCondition;
            if (n.optional) targetText += " §6(Optionnel)";
            
            ctx.method_51433(this.field_22793, "§8" + targetText, listX + 10, itemY + 15, 0xFFFFFFFF, false);

            if (isRootNode(n)) {
                int badgeW = 38;
                int badgeH = 10;
                int bx = listX + listW - 85;
                int by = itemY + 9;
                LeagueUI.pill(ctx, bx, by, badgeW, badgeH, 0xFF10B981, 1f);
                ctx.method_25300(this.field_22793, "RACINE", bx + badgeW / 2, by + 1, 0xFF000000);
            }

            // Boutons de modification rapides
            drawRowAction(ctx, "✏", listX + listW - 20, itemY + 6, 16, 16, mx, my); // Edit
            // Both row icons are drawn for every step, including START.
            drawRowAction(ctx, "🗑", listX + listW - 40, itemY + 6, 16, 16, mx, my); // Delete
            offset += 32;
        }
        ctx.method_44380();
    }

    /** Vérifie si un nœud d'étape est une racine (nœud sans parent) */
    private boolean isRootNode(ArenaQuestStep step) {
        // Uses the cached child-id set; null is never a root.
        if (step == null) return false;
        rebuildCaches();
        return !nonRootNodes.contains(step.getStepIdStr());
    }

    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        LeagueUI.listRow(ctx, ax, ay, aw, ah, hovered, 0.7f);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    /** Ordre des entrées de la colonne de navigation (gauche) */
    static List<String> creatorNavOrder() {
        // Same key order as navEntries.
        return List.of("entities", "zones", "templates", "library", "items",
                "identities", "campaigns", "world_edit", "settings");
    }
    /**
     * Short screens (under 380 px) use 16 px nav rows and 1 px gaps, others 18 and 2, so more
     * entries fit before the bottom cutoff.
     */
    static int navActionHeightFor(int screenHeight) { return screenHeight < 380 ? 16 : 18; }
    private int navActionGap() { return this.field_22790 < 380 ? 1 : 2; }

    /**
     * Rebuilt on each call so the campaign label picks up the latest pending count.
     */
    private List<NavEntry> navEntries() {
        String campaignFr = "Campagnes" + (this.pendingCampaignApprovals > 0 ? " (" + this.pendingCampaignApprovals + ")" : "");
        String campaignEn = "Campaigns" + (this.pendingCampaignApprovals > 0 ? " (" + this.pendingCampaignApprovals + ")" : "");
        return List.of(
                new NavEntry("entities", "📋","Entités & Artefacts", "Entities", entitiesBtn),
                new NavEntry("zones", "🗺", "Zones & Warps", "Zone & Warp", zoneMgrBtn),
                new NavEntry("templates", "📋", "Modèles", "Templates", templatesBtn),
                new NavEntry("library", "📚", "Bibliothèque", "Library", libraryBtn),
                new NavEntry("items", "◆", "Items", "Items", itemsBtn),
                new NavEntry("identities", "♟", "Skin&Trainer Lib.", "Skin&Trainer Lib.", identityLibraryBtn),
                new NavEntry("campaigns", "◎", campaignFr, campaignEn, campaignsBtn),
                new NavEntry("world_edit", "✥", "Édition monde", "World Edit", worldEditBtn),
                new NavEntry("settings", "⚙", "Paramètres", "Settings", settingsBtn));
    }

    /**
     * Draws from the top: arena name, divider, two tab rows, divider, nav entries (graph tab
     * only), then the zoom percentage and the arena selector pinned 24 px above the bottom.
     * method_25402 walks the same stack to find clicks.
     */
    private void renderNavColumn(class_332 ctx, int mx, int my) {
        boolean isEn = LanguageUtil.isEnglish();
        ctx.method_25294(0, 0, NAV_W, this.field_22790, 0xEE08080F);
        ctx.method_25294(NAV_W, 0, NAV_W + 1, this.field_22790, 0x40FFFFFF);

        int btnW = NAV_W - 10;
        int btnH = navActionHeightFor(this.field_22790);
        int bx = 5;
        int curY = 6;

        // Names over 14 characters show 12 plus "…".
        String arenaName = arena != null ? arena.name : "?";
        if (arenaName.length() > 14) arenaName = arenaName.substring(0, 12) + "…";

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(bx + 1, curY, 0);
        ctx.method_51448().method_22905(0.82f, 0.82f, 1f);
        ctx.method_51433(this.field_22793, "§b§l" + arenaName, 0, 0, 0xFFFFFFFF, false);
        ctx.method_51448().method_22909();
        curY += 14;

        ctx.method_25294(bx, curY, bx + btnW, curY + 1, 0x30FFFFFF);
        curY += 5;

        String[] tabLabels = {isEn ? "▦ Graph" : "▦ Graphe", isEn ? "≡ List" : "≡ Liste"};
        for (int i = 0; i < 2; i++) {
            boolean active = (activeTab == i);
            boolean hov = mx >= bx && mx <= bx + btnW && my >= curY && my <= curY + btnH;
            int bg = active ? 0x803FB2E1 : (hov ? 0x30FFFFFF : 0x15FFFFFF);
            ctx.method_25294(bx, curY, bx + btnW, curY + btnH, bg);
            ctx.method_25294(bx, curY, bx + 2, curY + btnH, active ? 0xFF3FB2E1 : 0);
            ctx.method_51433(this.field_22793, (active ? "§b" : "§7") + tabLabels[i], bx + 6, curY + 5, 0xFFFFFFFF, false);
            curY += btnH + 3;
        }

        curY += 4;
        ctx.method_25294(bx, curY, bx + btnW, curY + 1, 0x30FFFFFF);
        curY += 5;

        if (activeTab == 0) {
            for (NavEntry entry : navEntries()) {
                // Entries stop when one would reach within 48 px of the bottom, leaving room for
                // the zoom label and selector; the click loop stops at the same point.
                if (curY + btnH > this.field_22790 - 48) break;
                boolean hov = mx >= bx && mx <= bx + btnW && my >= curY && my <= curY + btnH;
                int bg = hov ? 0x40FFFFFF : 0x15FFFFFF;
                ctx.method_25294(bx, curY, bx + btnW, curY + btnH, bg);
                String label = entry.label(isEn);
                int textCol = hov ? 0xFFFFFFFF : 0xFFBBC4D1;
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(bx + 4, curY + Math.max(3, (btnH - 8) / 2), 0);
                ctx.method_51448().method_22905(0.82f, 0.82f, 1f);
                ctx.method_51433(this.field_22793, label, 0, 0, textCol, false);
                ctx.method_51448().method_22909();
                curY += btnH + navActionGap();
            }
        }

        // The selector sits at height−24 and the zoom label 14 px above it, e.g. 456 and 442 on a
        // 480 px screen.
        int selY = this.field_22790 - 24;
        int zoomY = selY - 14;
        if (activeTab == 0) {
            String zoomStr = String.format("%.0f%%", zoom * 100f);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(bx, zoomY, 0);
            ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
            ctx.method_51433(this.field_22793, "§7Zoom: §e" + zoomStr, 0, 0, 0xFFFFFFFF, false);
            ctx.method_51448().method_22909();
        }

        // Bouton de sélection d'arène en bas de la colonne
        boolean selHov = mx >= bx && mx <= bx + btnW && my >= selY && my <= selY + 18;
        int selBg = selHov ? 0x40FFFFFF : 0x20FFFFFF;
        ctx.method_25294(bx, selY, bx + btnW, selY + 18, selBg);
        ctx.method_25294(bx, selY, bx + btnW, selY + 1, 0x40FFFFFF);
        ctx.method_25294(bx, selY + 17, bx + btnW, selY + 18, 0x40FFFFFF);
        ctx.method_25294(bx, selY, bx + 1, selY + 18, 0x40FFFFFF);
        ctx.method_25294(bx + btnW - 1, selY, bx + btnW, selY + 18, 0x40FFFFFF);
        String currentName = arena != null ? arena.name : (isEn ? "Select Arena" : "Choisir Arène");
        if (currentName.length() > 10) currentName = currentName.substring(0, 8) + "…";
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(bx + 3, selY + 5, 0);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
        ctx.method_51433(this.field_22793, "🏟 " + currentName + " ▾", 0, 0, selHov ? 0xFFFFFFFF : 0xFFE2E8F0, false);
        ctx.method_51448().method_22909();
    }

    /**
     * Tests areas in priority order: toolbar icons, zoom buttons, nav column, list tab rows,
     * sidebar, linking mode, card header (drag), card body (select), then empty canvas (pan). Each
     * branch returns as soon as it handles the click.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        LanguageUtil.isEnglish();

        // Test click sur les boutons d'icônes de la barre d'outils supérieure
        int tbX = NAV_W + 6;
        // Must match the toolbar geometry in method_25394.
        int tbY = 6;
        int btnS = 18;
        int spacing = 4;

        // Click sur les boutons d'action rapide en haut du canvas
        int numBtns = (activeTab == 0) ? 4 : 2;
        // In the list tab only the first two positions (save, cancel) react.
        for (int i = 0; i < numBtns; i++) {
            int bx = tbX + i * (btnS + spacing);
            // Index order is save, cancel, fit, layout, matching the icon order drawn.
            if (mx >= bx && mx <= bx + btnS && my >= tbY && my <= tbY + btnS) {
                playClickSound();
                if (i == 0) saveQuestSteps();           // Save
                else if (i == 1) method_25419();        // Cancel
                else if (i == 2) fitView();             // Fit view / Recenter
                else if (i == 3) autoLayoutNodes();     // Auto-layout
                return true;
            }
        }

        // Click sur les boutons de zoom en bas à droite
        if (activeTab == 0) {
            // Hit rectangles use the same sidebar-shifted x as the drawn buttons.
            int zX = this.field_22789 - 60;
            if (this.selectedNode != null) {
                zX = this.field_22789 - (this.isSidebarMaximized ? 300 : 150) - 60;
            }
            int zY = this.field_22790 - 30;
            int zBtnS = 18;
            if (mx >= zX && mx <= zX + zBtnS && my >= zY && my <= zY + zBtnS) {
                float oldZoom = zoom;
                zoom = Math.max(ZOOM_MIN, zoom - ZOOM_STEP);
                float cx = this.field_22789 / 2f;
                float cy = this.field_22790 / 2f;
                // These buttons zoom about the screen centre instead of the cursor. Example:
                // centre x 400, panX 100, zoom 1 to 0.88: panX = 400 − 300 × 0.88 = 136.
                panX = cx - (cx - panX) * (zoom / oldZoom);
                panY = cy - (cy - panY) * (zoom / oldZoom);
                playClickSound();
                return true;
            }
            if (mx >= zX + 22 && mx <= zX + 22 + zBtnS && my >= zY && my <= zY + zBtnS) {
                float oldZoom = zoom;
                zoom = Math.min(ZOOM_MAX, zoom + ZOOM_STEP);
                float cx = this.field_22789 / 2f;
                float cy = this.field_22790 / 2f;
                panX = cx - (cx - panX) * (zoom / oldZoom);
                panY = cy - (cy - panY) * (zoom / oldZoom);
                playClickSound();
                return true;
            }
        }

        // Click sur la colonne de navigation GAUCHE
        if (mx < NAV_W) {
            // Every click left of NAV_W ends here and returns true, so it never reaches the
            // canvas.
            int btnW = NAV_W - 10;
            int btnH = navActionHeightFor(this.field_22790);
            int bx = 5;
            int curY = 26;
            // Tab rows start at y 26 and step btnH+3.
            for (int i = 0; i < 2; i++) {
                if (mx >= bx && mx <= bx + btnW && my >= curY && my <= curY + btnH) {
                    this.activeTab = i;
                    updateButtonVisibility();
                    playClickSound();
                    return true;
                }
                curY += btnH + 3;
            }
            curY += 10;
            if (activeTab == 0) {
                for (NavEntry entry : navEntries()) {
                    // Same cutoff as the render loop, so an entry hidden for lack of room cannot
                    // be clicked.
                    if (curY + btnH > this.field_22790 - 48) break;
                    if (mx >= bx && mx <= bx + btnW && my >= curY && my <= curY + btnH) {
                        if (entry.action() != null) entry.action().method_25306();
                        return true;
                    }
                    curY += btnH + navActionGap();
                }
            }
            // The selector at the bottom fetches the player's arenas and opens the picker.
            int selY = this.field_22790 - 24;
            if (mx >= bx && mx <= bx + btnW && my >= selY && my <= selY + 18) {
                playClickSound();
                openArenaSelection();
                return true;
            }
            return true; // Clic absorbé par la colonne de navigation
        }

        // Click sur la vue liste
        if (activeTab == 1) {
            // Row positions repeat renderListView's, using the same listScroll.
            int listX = NAV_W + 10;
            int listY = 22;
            int listW = this.field_22789 - listX - 10;
            int listH = this.field_22790 - listY - 15;

            if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
                int offset = 0;
                for (ArenaQuestStep n : arena.questSteps) {
                    int itemY = listY + offset - (int) listScroll;
                    if (my >= itemY && my <= itemY + 28) {
                        int ax = listX + listW;
                        
                        // 1. CLICK ON DELETE ACTION ICON (In List)
                        if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                            // The delete icon goes through deleteNodeAction and its read-only
                            // check.
                            deleteNodeAction(n);
                            return true;
                        }

                        // 2. CLICK ON EDIT ACTION ICON (In List)
                        if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                            // selectNode collapses the panel when the step changes, so maximizing
                            // must come after it, followed by another build to create the text
                            // fields.
                            this.activeTab = 0;
                            selectNode(n);
                            this.isSidebarMaximized = true;
                            this.sidebarScrollOffset = 0;
                            this.method_25426();
                            playClickSound();
                            return true;
                        }
                    }
                    offset += 32;
                }
            }
            return super.method_25402(mx, my, button);
        }

        // Détections clickables de la barre latérale droite (Sidebar collapsed or maximized)
        if (this.activeTab == 0 && this.selectedNode != null) {
            // Sidebar clicks apply only in the graph tab with a step selected, and only when the
            // cursor is at or right of the sidebar's left edge.
            int sideW = this.isSidebarMaximized ? 300 : 150;
            int sideX = this.field_22789 - sideW;
            int sideY = this.dynamicHeaderH;
            int btnW = sideW - 16;

            if (mx >= sideX) {
                if (this.isSidebarMaximized) {
                    // Click on the X to close the sidebar
                    if (mx >= this.field_22789 - 25 && mx <= this.field_22789 - 10 && my >= sideY + 10 && my <= sideY + 25) {
                        // Closing flushes the fields before collapsing, since the rebuild will
                        // discard them.
                        saveTemporarySidebarState();
                        this.isSidebarMaximized = false;
                        this.method_25426();
                        playClickSound();
                        return true;
                    }

                    // Toggle step type
                    if (mx >= sideX + 10 && mx <= sideX + 10 + 280 && my >= sideY + 26 && my <= sideY + 44) {
                        // Flushes text before cycling, because cycleStepType rebuilds the fields.
                        saveTemporarySidebarState();
                        this.cycleStepType();
                        playClickSound();
                        return true;
                    }

                    // Toggle optional step
                    if (mx >= sideX + 10 && mx <= sideX + 10 + 280 && my >= sideY + 47 && my <= sideY + 65) {
                        // Flipping optional also rebuilds, so it flushes first.
                        saveTemporarySidebarState();
                        this.selectedNode.optional = !this.selectedNode.optional;
                        this.method_25426();
                        playClickSound();
                        return true;
                    }

                    // Clicks inside our sidebar fields
                    int curY = sideY + 74;
                    // Replays renderSidebar's row stack to locate buttons: start at top+74, skip
                    // the two 32 px label rows, then add each present row's height in the same
                    // order, subtracting the scroll for each y.
                    StructureStepPropertyPolicy.Spec propertySpec =
                            StructureStepPropertyPolicy.of(selectedNode);
                    curY += 64; // After Label FR and EN
                    if (propertySpec.showNpc(selectedNode)) {
                        int npcBtnY = curY + 10 - (int)this.sidebarScrollOffset;
                        // Browse target NPC
                        if (my >= npcBtnY && my <= npcBtnY + 18 && mx >= sideX + 225 && mx <= sideX + 290) {
                            if (npcBtnY >= sideY + 70 && npcBtnY + 18 <= this.field_22790 - 32) {
                                this.openNpcSelector();
                                playClickSound();
                                return true;
                            }
                        }
                        curY += 32;
                    }
                    if (propertySpec.showWorldObject(selectedNode)) {
                        int woBtnY = curY + 10 - (int)this.sidebarScrollOffset;
                        // Browse target object WO
                        if (my >= woBtnY && my <= woBtnY + 18 && mx >= sideX + 225 && mx <= sideX + 290) {
                            if (woBtnY >= sideY + 70 && woBtnY + 18 <= this.field_22790 - 32) {
                                this.openWoSelector();
                                playClickSound();
                                return true;
                            }
                        }
                        curY += 32;
                    }
                    boolean hasNpc = this.selectedNode.targetNpcId != null && !this.selectedNode.targetNpcId.trim().isEmpty();
                    boolean npcAction = hasNpc || propertySpec.preferredTarget()
                            == StructureStepPropertyPolicy.Target.NPC;
                    if (npcAction) {
                        int npcAppY = curY - (int)this.sidebarScrollOffset;
                        if (my >= npcAppY && my <= npcAppY + 18 && mx >= sideX + 10 && mx <= sideX + 290) {
                            if (npcAppY >= sideY + 70 && npcAppY + 18 <= this.field_22790 - 32) {
                                this.openNpcAppearanceEditor();
                                playClickSound();
                                return true;
                            }
                        }
                        curY += 22;
                    }
                    boolean hasWo = this.selectedNode.targetWoId != null && !this.selectedNode.targetWoId.trim().isEmpty();
                    boolean woAction = hasWo || propertySpec.preferredTarget()
                            == StructureStepPropertyPolicy.Target.WORLD_OBJECT;
                    if (woAction) {
                        int woAppY = curY - (int)this.sidebarScrollOffset;
                        if (my >= woAppY && my <= woAppY + 18 && mx >= sideX + 10 && mx <= sideX + 290) {
                            if (woAppY >= sideY + 70 && woAppY + 18 <= this.field_22790 - 32) {
                                this.openWoAppearancePicker();
                                playClickSound();
                                return true;
                            }
                        }
                        curY += 22;
                    }
                    if (StructureEditMode.isActive()
                            && (propertySpec.preferredTarget() != StructureStepPropertyPolicy.Target.NONE
                            || hasNpc || hasWo)) {
                        int placeY = curY - (int) this.sidebarScrollOffset;
                        if (my >= placeY && my <= placeY + 18 && mx >= sideX + 10 && mx <= sideX + 290
                                && placeY >= sideY + 70 && placeY + 18 <= this.field_22790 - 32) {
                            this.placeOrMoveSelectedTarget();
                            playClickSound();
                            return true;
                        }
                        curY += 22;
                    }
                    // The raw condition row is only a text field, so it adds height but has no
                    // button here.
                    if (propertySpec.rawCondition()) curY += 32;
                    if (propertySpec.config() != StructureStepPropertyPolicy.Config.NONE) {
                        int configY = curY - (int) this.sidebarScrollOffset;
                        if (my >= configY && my <= configY + 18 && mx >= sideX + 10
                                && mx <= sideX + 290 && configY >= sideY + 70
                                && configY + 18 <= this.field_22790 - 32) {
                            this.saveTemporarySidebarState();
                            this.openSelectedStepConfiguration(propertySpec);
                            playClickSound();
                            return true;
                        }
                        curY += 22;
                    }
                    String diagId = findAffiliatedDialogueId(selectedNode);
                    if (diagId != null
                            && propertySpec.config() != StructureStepPropertyPolicy.Config.DIALOGUE) {
                        int btnDiagY = curY - (int)this.sidebarScrollOffset;
                        if (my >= btnDiagY && my <= btnDiagY + 18 && mx >= sideX + 10 && mx <= sideX + 290) {
                            if (btnDiagY >= sideY + 70 && btnDiagY + 18 <= this.field_22790 - 32) {
                                this.saveTemporarySidebarState();
                                playClickSound();
                                this.openStructureDialogueEditor(diagId);
                                return true;
                            }
                        }
                        curY += 22;
                    }

                    // Apply Changes Button
                    if (my >= this.field_22790 - 25 && my <= this.field_22790 - 7 && mx >= sideX + 10 && mx <= sideX + 290) {
                        // Apply flushes, then saves; saveQuestSteps may close the screen right
                        // away in world-edit mode or after a successful network save.
                        this.saveTemporarySidebarState();
                        this.saveQuestSteps();
                        this.isSidebarMaximized = false;
                        this.method_25426();
                        playClickSound();
                        return true;
                    }

                    // Let click focus the text input fields
                    if (this.sidebarLabelField != null && this.sidebarLabelField.method_25402(mx, my, button)) {
                        // A field that accepts the click gets focus through method_25395 so later
                        // keys reach it.
                        this.method_25395(this.sidebarLabelField);
                        return true;
                    }
                    if (this.sidebarLabelEnField != null && this.sidebarLabelEnField.method_25402(mx, my, button)) {
                        this.method_25395(this.sidebarLabelEnField);
                        return true;
                    }
                    // The NPC, object and condition fields are tested only when shown by policy
                    // and currently visible.
                    if (propertySpec.showNpc(selectedNode) && this.sidebarNpcField != null
                            && this.sidebarNpcField.field_22764
                            && this.sidebarNpcField.method_25402(mx, my, button)) {
                        this.method_25395(this.sidebarNpcField);
                        return true;
                    }
                    if (propertySpec.showWorldObject(selectedNode) && this.sidebarWoField != null
                            && this.sidebarWoField.field_22764
                            && this.sidebarWoField.method_25402(mx, my, button)) {
                        this.method_25395(this.sidebarWoField);
                        return true;
                    }
                    if (propertySpec.rawCondition() && this.sidebarConditionField != null
                            && this.sidebarConditionField.field_22764
                            && this.sidebarConditionField.method_25402(mx, my, button)) {
                        this.method_25395(this.sidebarConditionField);
                        return true;
                    }

                    // Any other click in the maximized panel is swallowed so it cannot start a
                    // canvas pan.
                    return true; // Click inside sidebar should not pan canvas!
                }

                // Collapsed View clicks
                if (mx >= sideX + 8 && mx <= sideX + 8 + btnW && my >= sideY + COMPACT_PROPERTIES_Y && my <= sideY + COMPACT_PROPERTIES_Y + 18) {
                    // Edit Properties
                    this.isSidebarMaximized = true;
                    // Collapsed card rows sit at the COMPACT_* offsets; the properties row
                    // maximizes the panel and rebuilds to create its fields.
                    this.sidebarScrollOffset = 0;
                    this.method_25426();
                    playClickSound();
                    return true;
                }
                if (mx >= sideX + 8 && mx <= sideX + 8 + btnW && my >= sideY + COMPACT_LINK_Y && my <= sideY + COMPACT_LINK_Y + 18) {
                    // Link to ...
                    this.isLinkingMode = true;
                    playClickSound();
                    return true;
                }
                StructureStepPropertyPolicy.Spec compactSpec =
                        StructureStepPropertyPolicy.of(selectedNode);
                StructureStepPropertyPolicy.Target compactTarget = componentTarget(compactSpec);
                // The component row reacts only when componentTarget is not NONE; it opens the NPC
                // editor or the object picker accordingly.
                if (compactTarget != StructureStepPropertyPolicy.Target.NONE
                        && mx >= sideX + 8 && mx <= sideX + 8 + btnW && my >= sideY + COMPACT_COMPONENT_Y
                        && my <= sideY + COMPACT_COMPONENT_Y + 18) {
                    if (compactTarget == StructureStepPropertyPolicy.Target.NPC) openNpcAppearanceEditor();
                    else openWoAppearancePicker();
                    playClickSound();
                    return true;
                }
                if (mx >= sideX + 8 && mx <= sideX + 8 + btnW && my >= sideY + COMPACT_DELETE_Y && my <= sideY + COMPACT_DELETE_Y + 18) {
                    // Supprimer
                    deleteNodeAction(this.selectedNode);
                    return true;
                }

                // Check clicking on individual connection "x" delete buttons
                if (mx >= sideX && selectedNode.nextNodeIds != null) {
                    // Recomputes where the link rows start by adding the same line heights
                    // renderSidebar used. Example: a label wrapped to 2 lines and an NPC target,
                    // no condition, config or scope: 152+12+20+12+12+8+12 = 228, so the first ✕
                    // spans y+230 to y+242 from the sidebar top.
                    int curY = sideY + COMPACT_DETAILS_Y;
                    curY += 12; // Label
                    String labelText = selectedNode.label != null ? selectedNode.label : "";
                    List<class_5481> wrappedLabel = this.field_22793.method_1728(class_2561.method_43470("§7Libellé: §f" + labelText), sideW - 16);
                    curY += wrappedLabel.size() * 10;
                    if (selectedNode.targetNpcId != null && !selectedNode.targetNpcId.isEmpty()) curY += 12;
                    else if (selectedNode.targetWoId != null && !selectedNode.targetWoId.isEmpty()) curY += 12;
                    if (selectedNode.completionCondition != null && !selectedNode.completionCondition.isEmpty()) curY += 12;
                    curY += 12;
                    if (compactSpec.config() != StructureStepPropertyPolicy.Config.NONE) curY += 12;
                    if ("EVENT_ZONE".equalsIgnoreCase(selectedNode.type) || selectedNode.globalDuringAttempt) {
                        curY += 12;
                    }
                    curY += 8; // divider
                    curY += 12; // links label

                    // Iterates a copy because the matching id is removed from the live list.
                    List<String> nextIds = new ArrayList<>(selectedNode.nextNodeIds);
                    for (String nextId : nextIds) {
                        if (curY + 16 > this.field_22790 - 10) break;
                        int delX = this.field_22789 - 20;
                        if (mx >= delX && mx <= delX + 12 && my >= curY + 2 && my <= curY + 14) {
                            // Removes by value, so duplicate entries of the same id lose only one
                            // occurrence per click.
                            selectedNode.nextNodeIds.remove(nextId);
                            this.cachesDirty = true;
                            playClickSound();
                            return true;
                        }
                        curY += 16;
                    }
                    // Any other click in the collapsed card is swallowed.
                    return true; // Inside right bar area -> swallow click so we don't pan canvas 
                }
            }
        }

        // Click sur la zone du graphe central (vue graph)
        if (activeTab == 0) {
            // Mode liaison en cours : cliquer sur un nœud pour le lier, ou n'importe quel endroit vide pour annuler
            if (isLinkingMode) {
                // In linking mode, a click on a card links the selected step to it; a click on the
                // selected step itself or on empty space only ends linking.
                int nodeW = (int)(120 * zoom), nodeH = (int)(75 * zoom);
                for (ArenaQuestStep n : arena.questSteps) {
                    int nodeX = (int) worldToScreenX((float) n.x);
                    int nodeY = (int) worldToScreenY((float) n.y);
                    if (mx >= nodeX && mx <= nodeX + nodeW && my >= nodeY && my <= nodeY + nodeH) {
                        if (n != selectedNode) {
                            // Precedence groups this as (EVENT_ZONE and globalZone) or
                            // globalDuringAttempt. If either end is global, no link is made and a
                            // message is sent.
                            boolean selectedGlobal = "EVENT_ZONE".equalsIgnoreCase(selectedNode.type)
                                    && selectedNode.globalZone || selectedNode.globalDuringAttempt;
                            boolean targetGlobal = "EVENT_ZONE".equalsIgnoreCase(n.type)
                                    && n.globalZone || n.globalDuringAttempt;
                            if (selectedGlobal || targetGlobal) {
                                if (this.field_22787.field_1724 != null) {
                                    this.field_22787.field_1724.method_7353(class_2561.method_43470(
                                            "§e[Structure] Un composant global reste volontairement détaché du graphe principal."), false);
                                }
                                return true;
                            }
                            String targetId = n.getStepIdStr();
                            if (selectedNode.nextNodeIds == null) selectedNode.nextNodeIds = new ArrayList<>();
                            
                            // Lien depuis START : la cible n'est plus enfant des autres étapes
                            if ("START".equalsIgnoreCase(selectedNode.type)) {
                                // A step keeps START as its only parent or only ordinary parents:
                                // linking from START removes the target from all other parents,
                                // and linking from another step removes it from START's children.
                                for (ArenaQuestStep p : arena.questSteps) {
                                    if (p != selectedNode && p.nextNodeIds != null) {
                                        p.nextNodeIds.remove(targetId);
                                    }
                                }
                            } else {
                                // Sinon, la cible est retirée des enfants de START
                                for (ArenaQuestStep p : arena.questSteps) {
                                    if ("START".equalsIgnoreCase(p.type) && p.nextNodeIds != null) {
                                        p.nextNodeIds.remove(targetId);
                                    }
                                }
                            }
                            
                            // Existing links are not added twice; caches are dirtied only when the
                            // list actually changes.
                            if (!selectedNode.nextNodeIds.contains(targetId)) {
                                selectedNode.nextNodeIds.add(targetId);
                                this.cachesDirty = true;
                            }
                            playClickSound();
                        }
                        isLinkingMode = false;
                        return true;
                    }
                }
                isLinkingMode = false;
                playClickSound();
                return true;
            }

            // Test hit nœuds (déplacement ou sélection)
            int baseW = 120;
            int baseH = 75;
            // The header band is 18×zoom tall but at least 10 px, so it stays grabbable when
            // zoomed out.
            int nodeW = (int)(baseW * zoom);
            int nodeH = (int)(baseH * zoom);
            int nodeHeaderH = Math.max(10, (int)(18 * zoom));

            // List order decides which card wins when cards overlap.
            for (ArenaQuestStep n : arena.questSteps) {
                int nodeX = (int) worldToScreenX((float) n.x);
                int nodeY = (int) worldToScreenY((float) n.y);
                
                // Click sur le header du nœud -> DRAGGING mode
                if (mx >= nodeX && mx <= nodeX + nodeW && my >= nodeY && my <= nodeY + nodeHeaderH) {
                    // Header clicks select without centring, so the card stays under the cursor
                    // for dragging.
                    selectNode(n, false); // Select!
                    draggingNode = n;
                    // Example: mx 300, panX 100, zoom 2 gives world x 100; a card at x 80 gets
                    // offset 20, which method_25403 subtracts while dragging.
                    dragNodeOffsetX = screenToWorldX((float) mx) - (float) n.x;
                    dragNodeOffsetY = screenToWorldY((float) my) - (float) n.y;
                    playClickSound();
                    return true;
                }
                
                // Click sur le corps du nœud -> Sélection simple
                if (mx >= nodeX && mx <= nodeX + nodeW && my >= nodeY + nodeHeaderH && my <= nodeY + nodeH) {
                    // Body clicks select and centre the card.
                    selectNode(n, true); // Select!
                    playClickSound();
                    return true;
                }
            }

            // Click sur vide -> démarrer un déplacement du fond de graphe (Pan)
            if (mx > NAV_W) {
                // Only clicks right of NAV_W start a pan; the click also clears the selection.
                this.isPanning = true;
                panStartX = (float) mx - panX;
                panStartY = (float) my - panY;
                selectNode(null, false); // Désélectionner le nœud si on clique sur vide
                return true;
            }
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * Releasing any button ends both dragging and panning.
     */
    @Override
    public boolean method_25406(double mx, double my, int button) {
        draggingNode = null;
        isPanning = false;
        return super.method_25406(mx, my, button);
    }

    /**
     * Dragging moves the card's world position under the cursor minus the saved offset; panning
     * sets pan from mouse minus start. A card drag takes precedence over panning.
     */
    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (draggingNode != null) {
            draggingNode.x = screenToWorldX((float) mx) - dragNodeOffsetX;
            draggingNode.y = screenToWorldY((float) my) - dragNodeOffsetY;
            return true;
        }
        if (isPanning) {
            panX = (float) mx - panStartX;
            panY = (float) my - panStartY;
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    /** Méthode commune de suppression d'étape appelée depuis le Graphe et la Liste */
    private void deleteNodeAction(ArenaQuestStep node) {
        // The read-only check runs before the null check, so read-only mode shows its message even
        // for null.
        if (StructureEditMode.isReadOnly()) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(
                        class_2561.method_43470("§e[Structure] Lecture seule."), false);
            }
            return;
        }
        if (node == null) return;
        // The callback given to StructureNodeDeleteScreen deselects the step if it was selected,
        // marks caches dirty and calls arena.invalidateStepCache.
        this.field_22787.method_1507(new StructureNodeDeleteScreen(this, arena, node, () -> {
            if (this.selectedNode == node) selectNode(null);
            this.cachesDirty = true;
            arena.invalidateStepCache();
        }));
    }

    /**
     * Returns null for unknown ids; broken links rely on that to draw their stub.
     */
    private ArenaQuestStep findStep(String id) {
        rebuildCaches();
        return stepCache.get(id);
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
        }
    }

    /**
     * Shows toolbar and nav buttons only in the graph tab.
     */
    private void updateButtonVisibility() {
        boolean isGraph = activeTab == 0;
        if (this.autoLayoutBtn != null) this.autoLayoutBtn.field_22764 = isGraph;
        if (this.fitViewBtn != null) this.fitViewBtn.field_22764 = isGraph;
        if (this.addDialogueBtn != null) this.addDialogueBtn.field_22764 = isGraph;
        if (this.addBattleBtn != null) this.addBattleBtn.field_22764 = isGraph;
        if (this.addInteractBtn != null) this.addInteractBtn.field_22764 = isGraph;
        if (this.addCustomBtn != null) this.addCustomBtn.field_22764 = isGraph;
        if (this.addFinalBtn != null) this.addFinalBtn.field_22764 = isGraph;
        if (this.addCinematicBtn != null) this.addCinematicBtn.field_22764 = isGraph;

        if (this.entitiesBtn != null) this.entitiesBtn.field_22764 = isGraph;
        if (this.zoneMgrBtn != null) this.zoneMgrBtn.field_22764 = isGraph;
        if (this.templatesBtn != null) this.templatesBtn.field_22764 = isGraph;
        if (this.libraryBtn != null) this.libraryBtn.field_22764 = isGraph;
        if (this.itemsBtn != null) this.itemsBtn.field_22764 = isGraph;
        if (this.identityLibraryBtn != null) this.identityLibraryBtn.field_22764 = isGraph;
        if (this.campaignsBtn != null) this.campaignsBtn.field_22764 = isGraph;
        if (this.worldEditBtn != null) this.worldEditBtn.field_22764 = isGraph;
        if (this.settingsBtn != null) this.settingsBtn.field_22764 = isGraph;
    }

    @Override
    public void method_25419() {
        // Retour à l'écran parent
        if (this.field_22787 != null) {
            // Goes back to the parent, which is null when opened from openGraphOrSelect.
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Appends a template's steps one column right of the rightmost existing step (at least x 50):
     * max x 400 gives startX 580. Unknown ids add nothing. The first new step is then linked from
     * every existing leaf, or from START when there are none, and the view resets to zoom 1 with
     * startX and y 100 at screen centre.
     */
    public void applyTemplate(String templateId) {
        if (arena == null || arena.questSteps == null) return;
        
        double maxX = 50;
        for (ArenaQuestStep step : arena.questSteps) {
            if (step.x > maxX) maxX = step.x;
        }
        double startX = maxX + 180;
        
        List<ArenaQuestStep> newSteps = new ArrayList<>();
        UUID firstStepId = UUID.randomUUID();
        
        // The "normal" template applies arena defaults, takes its steps from
        // NormalArenaDynamicPreset, and saves a bilingual welcome dialogue under "diag_normal_"
        // plus 8 random UUID characters through the NPC REST client when that client exists; the
        // save call's result is not used here.
        if ("normal_legacy_parity".equalsIgnoreCase(templateId)) {
            NormalArenaDynamicPreset.applyArenaDefaults(arena);
            String dialogueId = "diag_normal_" + UUID.randomUUID().toString().substring(0, 8);
            newSteps.addAll(NormalArenaDynamicPreset.create(startX, arena.questSteps.size() + 1, dialogueId));

            var npcRest = VelneZaMod.getNpcRestClient();
            if (npcRest != null) {
                DialogueData dialogue = new DialogueData();
                dialogue.structureId = arena.canonicalId();
                DialogueData.DialogueNode node = new DialogueData.DialogueNode();
                node.id = "START";
                node.nodeType = "dialogue";
                node.characterName = "Évoli / Eevee";
                node.appearanceType = "POKEMON_SPRITE";
                node.imageUrl = "asset:velneza:textures/gui/arena/pokemon/front/eevee.png";
                node.dialogueLines.add("Bienvenue dans l'Arène Normale. Observe, adapte-toi et poursuis l'épreuve.");
                node.dialogueLinesEn.add("Welcome to the Normal Gym. Observe, adapt, and continue the trial.");
                dialogue.nodes.add(node);
                npcRest.saveDialogue(dialogueId, "Accueil Arène Normale", "Preset bilingue local", "START", dialogue,
                        arena.canonicalId());
            }
        } else if ("ground_legacy_parity".equalsIgnoreCase(templateId)) {
            // Builds a nine-step chain; x steps by 165 and y alternates between 100 and 145.
            // Conditions are set afterwards by index, so these indexes must follow the arrays'
            // order.
            arena.runtimeEngine = "DYNAMIC_WITH_LEGACY_FALLBACK";
            arena.pokemonType = "Ground";
            String[] types = {"TRIGGER","WORLD_INTERACT","DIALOGUE","WORLD_INTERACT","WORLD_INTERACT",
                    "DIALOGUE","PUZZLE","CUSTOM","FINAL_BATTLE"};
            String[] labels = {"Entrée de l'Arène Sol","Lire les gravures anciennes","Parler à Teddiursa",
                    "Étudier le panneau mystérieux","Ouvrir le passage","Commencer l'épreuve de Vigilance",
                    "Assembler les cinq glyphes","Inscrire le nom du Dresseur","Affronter le Champion Sol"};
            ArenaQuestStep previous = null;
            for (int i = 0; i < types.length; i++) {
                ArenaQuestStep n = new ArenaQuestStep();
                n.stepId = i == 0 ? firstStepId : UUID.randomUUID();
                n.type = types[i]; n.label = labels[i];
                n.x = startX + i * 165; n.y = 100 + (i % 2) * 45;
                n.order = arena.questSteps.size() + i + 1;
                if (previous != null) previous.nextNodeIds.add(n.getStepIdStr());
                newSteps.add(n); previous = n;
            }
            // Index 0 is the opening TRIGGER step, index 6 the PUZZLE (its condition is the Gson
            // form of ArenaPuzzleConfig) and index 7 the CUSTOM name-input step.
            newSteps.get(0).completionCondition = "trigger:title:immediate:Arène Sol / Ground Arena|gold|Lire les gravures / Read the engravings";
            ArenaPuzzleConfig puzzle = new ArenaPuzzleConfig();
            puzzle.puzzleType = "GLYPH"; puzzle.solutionWord = "CARCHACROK";
            puzzle.glyphKeywords.addAll(List.of("CAR","CHA","CROK","TERRE","SABLE"));
            newSteps.get(6).completionCondition = new Gson().toJson(puzzle);
            newSteps.get(7).completionCondition = "binding:text_input:PLAYER_NAME";
        } else if ("classic".equalsIgnoreCase(templateId)) {
            // Linear four-step chain: two dialogues, a trainer battle, a final battle, 180 world
            // units apart.
            ArenaQuestStep step1 = new ArenaQuestStep();
            step1.stepId = firstStepId;
            step1.type = "DIALOGUE";
            step1.label = "Dialogue d'accueil";
            step1.x = startX;
            step1.y = 100;
            step1.order = arena.questSteps.size() + 1;

            ArenaQuestStep step2 = new ArenaQuestStep();
            step2.stepId = UUID.randomUUID();
            step2.type = "DIALOGUE";
            step2.label = "Dialogue intermédiaire";
            step2.x = startX + 180;
            step2.y = 100;
            step2.order = arena.questSteps.size() + 2;

            ArenaQuestStep step3 = new ArenaQuestStep();
            step3.stepId = UUID.randomUUID();
            step3.type = "TRAINER_BATTLE";
            step3.label = "Combat Dresseur";
            step3.x = startX + 360;
            step3.y = 100;
            step3.order = arena.questSteps.size() + 3;

            ArenaQuestStep step4 = new ArenaQuestStep();
            step4.stepId = UUID.randomUUID();
            step4.type = "FINAL_BATTLE";
            step4.label = "Combat Final";
            step4.x = startX + 540;
            step4.y = 100;
            step4.order = arena.questSteps.size() + 4;

            step1.nextNodeIds.add(step2.stepId.toString());
            step2.nextNodeIds.add(step3.stepId.toString());
            step3.nextNodeIds.add(step4.stepId.toString());

            newSteps.addAll(List.of(step1, step2, step3, step4));
        } else if ("flight".equalsIgnoreCase(templateId)) {
            // Fans out from one dialogue to five parallel interaction steps in one column at y 10
            // to 190, all converging on one final battle.
            ArenaQuestStep step1 = new ArenaQuestStep();
            step1.stepId = firstStepId;
            step1.type = "DIALOGUE";
            step1.label = "Dialogue Mucuscule";
            step1.x = startX;
            step1.y = 100;
            step1.order = arena.questSteps.size() + 1;

            ArenaQuestStep step2 = new ArenaQuestStep();
            step2.stepId = UUID.randomUUID();
            step2.type = "WORLD_INTERACT";
            step2.label = "Bouton 1";
            step2.x = startX + 180;
            step2.y = 10;
            step2.order = arena.questSteps.size() + 2;

            ArenaQuestStep step3 = new ArenaQuestStep();
            step3.stepId = UUID.randomUUID();
            step3.type = "WORLD_INTERACT";
            step3.label = "Bouton 2";
            step3.x = startX + 180;
            step3.y = 55;
            step3.order = arena.questSteps.size() + 3;

            ArenaQuestStep step4 = new ArenaQuestStep();
            step4.stepId = UUID.randomUUID();
            step4.type = "WORLD_INTERACT";
            step4.label = "Bouton 3";
            step4.x = startX + 180;
            step4.y = 100;
            step4.order = arena.questSteps.size() + 4;

            ArenaQuestStep step5 = new ArenaQuestStep();
            step5.stepId = UUID.randomUUID();
            step5.type = "WORLD_INTERACT";
            step5.label = "Bouton 4";
            step5.x = startX + 180;
            step5.y = 145;
            step5.order = arena.questSteps.size() + 5;

            ArenaQuestStep step6 = new ArenaQuestStep();
            step6.stepId = UUID.randomUUID();
            step6.type = "WORLD_INTERACT";
            step6.label = "Bouton 5";
            step6.x = startX + 180;
            step6.y = 190;
            step6.order = arena.questSteps.size() + 6;

            ArenaQuestStep step7 = new ArenaQuestStep();
            step7.stepId = UUID.randomUUID();
            step7.type = "FINAL_BATTLE";
            step7.label = "Combat Final";
            step7.x = startX + 360;
            step7.y = 100;
            step7.order = arena.questSteps.size() + 7;

            step1.nextNodeIds.addAll(List.of(
                step2.stepId.toString(), step3.stepId.toString(),
                step4.stepId.toString(), step5.stepId.toString(),
                step6.stepId.toString()));
            step2.nextNodeIds.add(step7.stepId.toString());
            step3.nextNodeIds.add(step7.stepId.toString());
            step4.nextNodeIds.add(step7.stepId.toString());
            step5.nextNodeIds.add(step7.stepId.toString());
            step6.nextNodeIds.add(step7.stepId.toString());

            newSteps.addAll(List.of(step1, step2, step3, step4, step5, step6, step7));
        } else if ("key_door".equalsIgnoreCase(templateId)) {
            // The first step's condition gives an item that the second step's condition requires
            // before the final battle.
            ArenaQuestStep step1 = new ArenaQuestStep();
            step1.stepId = firstStepId;
            step1.type = "DIALOGUE";
            step1.label = "Dialogue d'accueil (donne la clé temporaire)";
            step1.completionCondition = "gives_item:arena_temp_key";
            step1.x = startX;
            step1.y = 100;
            step1.order = arena.questSteps.size() + 1;

            ArenaQuestStep step2 = new ArenaQuestStep();
            step2.stepId = UUID.randomUUID();
            step2.type = "WORLD_INTERACT";
            step2.label = "Interaction Porte (requiert clé)";
            step2.completionCondition = "requires_item:arena_temp_key";
            step2.x = startX + 180;
            step2.y = 100;
            step2.order = arena.questSteps.size() + 2;

            ArenaQuestStep step3 = new ArenaQuestStep();
            step3.stepId = UUID.randomUUID();
            step3.type = "FINAL_BATTLE";
            step3.label = "Combat Final";
            step3.x = startX + 360;
            step3.y = 100;
            step3.order = arena.questSteps.size() + 3;

            step1.nextNodeIds.add(step2.stepId.toString());
            step2.nextNodeIds.add(step3.stepId.toString());

            newSteps.addAll(List.of(step1, step2, step3));
        } else if ("puzzle_simon".equalsIgnoreCase(templateId)) {
            // Puzzle templates follow trigger → puzzle → success dialogue; the puzzle settings are
            // inline JSON in completionCondition.
            ArenaQuestStep stepTrigger = new ArenaQuestStep();
            stepTrigger.stepId = firstStepId;
            stepTrigger.type = "TRIGGER";
            stepTrigger.label = "Intro Simon (tremblement)";
            stepTrigger.completionCondition = "trigger:shake:immediate:2|0.6";
            stepTrigger.x = startX;
            stepTrigger.y = 100;
            stepTrigger.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepPuzzleS = new ArenaQuestStep();
            stepPuzzleS.stepId = UUID.randomUUID();
            stepPuzzleS.type = "PUZZLE";
            stepPuzzleS.label = "Simon Says";
            stepPuzzleS.completionCondition = "{\"puzzleType\":\"SIMON\",\"simonLength\":5,\"simonSpeed\":800,"
                    + "\"timerEnabled\":true,\"timerSeconds\":60,\"shakeOnActivate\":false,"
                    + "\"doorWoId\":\"\",\"sourceMaps\":[]}";
            stepPuzzleS.x = startX + 180;
            stepPuzzleS.y = 100;
            stepPuzzleS.order = arena.questSteps.size() + 2;

            ArenaQuestStep stepSuccS = new ArenaQuestStep();
            stepSuccS.stepId = UUID.randomUUID();
            stepSuccS.type = "DIALOGUE";
            stepSuccS.label = "Bravo ! Puzzle resolu.";
            stepSuccS.x = startX + 360;
            stepSuccS.y = 100;
            stepSuccS.order = arena.questSteps.size() + 3;

            stepTrigger.nextNodeIds.add(stepPuzzleS.stepId.toString());
            stepPuzzleS.nextNodeIds.add(stepSuccS.stepId.toString());
            newSteps.addAll(List.of(stepTrigger, stepPuzzleS, stepSuccS));

        } else if ("puzzle_lights".equalsIgnoreCase(templateId)) {
            ArenaQuestStep stepTriggerL = new ArenaQuestStep();
            stepTriggerL.stepId = firstStepId;
            stepTriggerL.type = "TRIGGER";
            stepTriggerL.label = "Intro Lights Out (titre)";
            stepTriggerL.completionCondition = "trigger:title:immediate:Lights Out|Eteignez toutes les lumieres !";
            stepTriggerL.x = startX;
            stepTriggerL.y = 100;
            stepTriggerL.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepPuzzleL = new ArenaQuestStep();
            stepPuzzleL.stepId = UUID.randomUUID();
            stepPuzzleL.type = "PUZZLE";
            stepPuzzleL.label = "Lights Out (Grille 3x3)";
            stepPuzzleL.completionCondition = "{\"puzzleType\":\"LIGHTS_OUT\",\"gridSize\":3,\"lightsOutDifficulty\":5,"
                    + "\"timerEnabled\":true,\"timerSeconds\":90,\"shakeOnActivate\":false,"
                    + "\"doorWoId\":\"\",\"sourceMaps\":[]}";
            stepPuzzleL.x = startX + 180;
            stepPuzzleL.y = 100;
            stepPuzzleL.order = arena.questSteps.size() + 2;

            ArenaQuestStep stepSuccL = new ArenaQuestStep();
            stepSuccL.stepId = UUID.randomUUID();
            stepSuccL.type = "DIALOGUE";
            stepSuccL.label = "Bravo ! Grille resolue.";
            stepSuccL.x = startX + 360;
            stepSuccL.y = 100;
            stepSuccL.order = arena.questSteps.size() + 3;

            stepTriggerL.nextNodeIds.add(stepPuzzleL.stepId.toString());
            stepPuzzleL.nextNodeIds.add(stepSuccL.stepId.toString());
            newSteps.addAll(List.of(stepTriggerL, stepPuzzleL, stepSuccL));

        } else if ("puzzle_glyph".equalsIgnoreCase(templateId)) {
            // The glyph and retrieval templates start directly with the puzzle step, so it becomes
            // the first new step linked from existing leaves.
            ArenaQuestStep stepPuzzleG = new ArenaQuestStep();
            stepPuzzleG.stepId = firstStepId;
            stepPuzzleG.type = "PUZZLE";
            stepPuzzleG.label = "Glyphes - Reconstituer le mot";
            stepPuzzleG.completionCondition = "{\"puzzleType\":\"GLYPH\",\"solutionWord\":\"SECRET\","
                    + "\"glyphKeywords\":[\"SE\",\"CR\",\"ET\"],\"timerEnabled\":false,\"timerSeconds\":120,"
                    + "\"shakeOnActivate\":false,\"doorWoId\":\"\",\"sourceMaps\":[]}";
            stepPuzzleG.x = startX;
            stepPuzzleG.y = 100;
            stepPuzzleG.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepSuccG = new ArenaQuestStep();
            stepSuccG.stepId = UUID.randomUUID();
            stepSuccG.type = "DIALOGUE";
            stepSuccG.label = "Code trouve ! Acces accorde.";
            stepSuccG.x = startX + 180;
            stepSuccG.y = 100;
            stepSuccG.order = arena.questSteps.size() + 2;

            stepPuzzleG.nextNodeIds.add(stepSuccG.stepId.toString());
            newSteps.addAll(List.of(stepPuzzleG, stepSuccG));

        } else if ("puzzle_pc".equalsIgnoreCase(templateId)) {
            ArenaQuestStep stepTriggerPC = new ArenaQuestStep();
            stepTriggerPC.stepId = firstStepId;
            stepTriggerPC.type = "TRIGGER";
            stepTriggerPC.label = "Intro PC (tremblement)";
            stepTriggerPC.completionCondition = "trigger:shake:immediate:1|0.4";
            stepTriggerPC.x = startX;
            stepTriggerPC.y = 100;
            stepTriggerPC.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepPuzzlePC = new ArenaQuestStep();
            stepPuzzlePC.stepId = UUID.randomUUID();
            stepPuzzlePC.type = "PUZZLE";
            stepPuzzlePC.label = "PC Code";
            stepPuzzlePC.completionCondition = "{\"puzzleType\":\"PC_CODE\",\"pcGameType\":0,"
                    + "\"timerEnabled\":true,\"timerSeconds\":60,\"shakeOnActivate\":true,"
                    + "\"shakeIntensityPuzzle\":0.4,\"shakeDurationSeconds\":2,\"doorWoId\":\"\",\"sourceMaps\":[]}";
            stepPuzzlePC.x = startX + 180;
            stepPuzzlePC.y = 100;
            stepPuzzlePC.order = arena.questSteps.size() + 2;

            ArenaQuestStep stepSuccPC = new ArenaQuestStep();
            stepSuccPC.stepId = UUID.randomUUID();
            stepSuccPC.type = "DIALOGUE";
            stepSuccPC.label = "Acces Autorise !";
            stepSuccPC.x = startX + 360;
            stepSuccPC.y = 100;
            stepSuccPC.order = arena.questSteps.size() + 3;

            stepTriggerPC.nextNodeIds.add(stepPuzzlePC.stepId.toString());
            stepPuzzlePC.nextNodeIds.add(stepSuccPC.stepId.toString());
            newSteps.addAll(List.of(stepTriggerPC, stepPuzzlePC, stepSuccPC));

        } else if ("puzzle_retrieval".equalsIgnoreCase(templateId)) {
            ArenaQuestStep stepPuzzleR = new ArenaQuestStep();
            stepPuzzleR.stepId = firstStepId;
            stepPuzzleR.type = "PUZZLE";
            stepPuzzleR.label = "Collecte d'objets (Recuperation)";
            stepPuzzleR.completionCondition = "{\"puzzleType\":\"RETRIEVAL\","
                    + "\"retrievalItemId\":\"arena_fragment\",\"retrievalRequiredCount\":3,"
                    + "\"timerEnabled\":true,\"timerSeconds\":120,"
                    + "\"shakeOnActivate\":false,\"doorWoId\":\"\",\"sourceMaps\":[]}";
            stepPuzzleR.x = startX;
            stepPuzzleR.y = 100;
            stepPuzzleR.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepSuccR = new ArenaQuestStep();
            stepSuccR.stepId = UUID.randomUUID();
            stepSuccR.type = "DIALOGUE";
            stepSuccR.label = "Tous les fragments recuperes !";
            stepSuccR.x = startX + 180;
            stepSuccR.y = 100;
            stepSuccR.order = arena.questSteps.size() + 2;

            stepPuzzleR.nextNodeIds.add(stepSuccR.stepId.toString());
            newSteps.addAll(List.of(stepPuzzleR, stepSuccR));

        } else if ("interactive_reader".equalsIgnoreCase(templateId)) {
            // Interactive templates store JSON with the fields the collapsed sidebar reads through
            // ArenaInteractiveConfig (required item, keypad source, PC game).
            ArenaQuestStep stepR = new ArenaQuestStep();
            stepR.stepId = firstStepId;
            stepR.type = "READER";
            stepR.label = "Lecteur d'Objet";
            stepR.completionCondition = "{\"itemRequired\":\"arena_key_card\",\"msgNoItemFr\":\"§cAccès refusé. Clé d'accès requise.\",\"msgNoItemEn\":\"§cAccess denied. Keycard required.\",\"msgHasItemFr\":\"§aLecteur activé ! Accès autorisé.\",\"msgHasItemEn\":\"§aReader activated! Access granted.\"}";
            stepR.x = startX;
            stepR.y = 100;
            stepR.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepSucc = new ArenaQuestStep();
            stepSucc.stepId = UUID.randomUUID();
            stepSucc.type = "DIALOGUE";
            stepSucc.label = "Acces Autorise !";
            stepSucc.x = startX + 180;
            stepSucc.y = 100;
            stepSucc.order = arena.questSteps.size() + 2;

            stepR.nextNodeIds.add(stepSucc.stepId.toString());
            newSteps.addAll(List.of(stepR, stepSucc));

        } else if ("interactive_altar".equalsIgnoreCase(templateId)) {
            ArenaQuestStep stepA = new ArenaQuestStep();
            stepA.stepId = firstStepId;
            stepA.type = "INVOCATION_ALTAR";
            stepA.label = "Autel d'Invocation";
            stepA.completionCondition = "{\"itemRequired\":\"invocation_totem\",\"msgNoItemFr\":\"§cRien ne se produit. Un totem est requis.\",\"msgNoItemEn\":\"§cNothing happens. A totem is required.\",\"msgHasItemFr\":\"§aL'autel brille d'une lueur mystique !\",\"msgHasItemEn\":\"§aThe altar glows with mystic light!\"}";
            stepA.x = startX;
            stepA.y = 100;
            stepA.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepSucc = new ArenaQuestStep();
            stepSucc.stepId = UUID.randomUUID();
            stepSucc.type = "DIALOGUE";
            stepSucc.label = "Invocation Reussie !";
            stepSucc.x = startX + 180;
            stepSucc.y = 100;
            stepSucc.order = arena.questSteps.size() + 2;

            stepA.nextNodeIds.add(stepSucc.stepId.toString());
            newSteps.addAll(List.of(stepA, stepSucc));

        } else if ("interactive_keypad".equalsIgnoreCase(templateId)) {
            ArenaQuestStep stepK = new ArenaQuestStep();
            stepK.stepId = firstStepId;
            stepK.type = "KEYPAD";
            stepK.label = "Pavé Numérique";
            stepK.completionCondition = "{\"itemRequired\":\"\",\"msgNoItemFr\":\"§cBloqué.\",\"msgNoItemEn\":\"§cLocked.\",\"msgHasItemFr\":\"§aDéverrouillé !\",\"msgHasItemEn\":\"§aUnlocked!\",\"keypadCodeSource\":\"preconfigured\",\"keypadCode\":\"7823\"}";
            stepK.x = startX;
            stepK.y = 100;
            stepK.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepSucc = new ArenaQuestStep();
            stepSucc.stepId = UUID.randomUUID();
            stepSucc.type = "DIALOGUE";
            stepSucc.label = "Porte Ouverte !";
            stepSucc.x = startX + 180;
            stepSucc.y = 100;
            stepSucc.order = arena.questSteps.size() + 2;

            stepK.nextNodeIds.add(stepSucc.stepId.toString());
            newSteps.addAll(List.of(stepK, stepSucc));

        } else if ("interactive_pc".equalsIgnoreCase(templateId)) {
            // Chains a PC terminal into a keypad whose code source is "pc_completion", then a
            // success dialogue.
            ArenaQuestStep stepPC = new ArenaQuestStep();
            stepPC.stepId = firstStepId;
            stepPC.type = "PC_TERMINAL";
            stepPC.label = "Moniteur PC Code";
            stepPC.completionCondition = "{\"itemRequired\":\"\",\"msgNoItemFr\":\"§cHors ligne.\",\"msgNoItemEn\":\"§cOffline.\",\"msgHasItemFr\":\"§aTerminal PC en ligne !\",\"msgHasItemEn\":\"§aPC terminal online!\",\"pcGameType\":0,\"pcDifficulty\":1,\"doorWoId\":\"\"}";
            stepPC.x = startX;
            stepPC.y = 100;
            stepPC.order = arena.questSteps.size() + 1;

            ArenaQuestStep stepK = new ArenaQuestStep();
            stepK.stepId = UUID.randomUUID();
            stepK.type = "KEYPAD";
            stepK.label = "Pavé Numérique";
            stepK.completionCondition = "{\"itemRequired\":\"\",\"msgNoItemFr\":\"§cAccès refusé.\",\"msgNoItemEn\":\"§cAccess denied.\",\"msgHasItemFr\":\"§aAccès autorisé !\",\"msgHasItemEn\":\"§aAccess granted!\",\"keypadCodeSource\":\"pc_completion\",\"keypadCode\":\"\"}";
            stepK.x = startX + 180;
            stepK.y = 100;
            stepK.order = arena.questSteps.size() + 2;

            ArenaQuestStep stepSucc = new ArenaQuestStep();
            stepSucc.stepId = UUID.randomUUID();
            stepSucc.type = "DIALOGUE";
            stepSucc.label = "Systeme Deverrouille !";
            stepSucc.x = startX + 360;
            stepSucc.y = 100;
            stepSucc.order = arena.questSteps.size() + 3;

            stepPC.nextNodeIds.add(stepK.stepId.toString());
            stepK.nextNodeIds.add(stepSucc.stepId.toString());
            newSteps.addAll(List.of(stepPC, stepK, stepSucc));
        }

        // Finds leaves among existing steps only, before the new ones are added, so the new
        // sub-graph is not linked to itself.
        if (!newSteps.isEmpty()) {
            String firstNewStepId = newSteps.get(0).getStepIdStr();
            
            // Feuilles existantes (sans étape suivante), l'étape START exclue
            List<ArenaQuestStep> leaves = new ArrayList<>();
            // START is never counted as a leaf; it is used only when no other leaf exists.
            ArenaQuestStep startNode = null;
            for (ArenaQuestStep s : arena.questSteps) {
                if ("START".equalsIgnoreCase(s.type)) {
                    startNode = s;
                } else if (s.nextNodeIds == null || s.nextNodeIds.isEmpty()) {
                    leaves.add(s);
                }
            }

            if (!leaves.isEmpty()) {
                // Link all leaf nodes to this new sub-graph!
                for (ArenaQuestStep leaf : leaves) {
                    // A leaf may have a null list, which is created here before linking.
                    if (leaf.nextNodeIds == null) leaf.nextNodeIds = new ArrayList<>();
                    if (!leaf.nextNodeIds.contains(firstNewStepId)) {
                        leaf.nextNodeIds.add(firstNewStepId);
                    }
                }
            } else if (startNode != null) {
                // Sans feuille, chaîner directement après START
                if (startNode.nextNodeIds == null) startNode.nextNodeIds = new ArrayList<>();
                if (!startNode.nextNodeIds.contains(firstNewStepId)) {
                    startNode.nextNodeIds.add(firstNewStepId);
                }
            }
            
            this.arena.questSteps.addAll(newSteps);
            this.zoom = 1.0f;
            this.panX = (float) (this.field_22789 / 2.0 - startX);
            this.panY = (float) (this.field_22790 / 2.0 - 100);
            
            this.cachesDirty = true;
            playClickSound();
        }
    }

    /**
     * Récupère les structures et arènes du joueur puis ouvre l'écran de sélection.
     */
    public void openArenaSelection() {
        // Fetches all arenas for global admins, otherwise owned ones, then keeps only arenas whose
        // owner equals the player's UUID or the name-based offline UUID; the picker then calls
        // switchArena with the chosen entry.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean isEn = LanguageUtil.isEnglish();

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Récupération de vos structures et arènes..."), false);

        String username = mc.field_1724.method_7334().getName();
        String onlineUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        // The offline id is the name-based UUID of "OfflinePlayer:" + name; both ids are compared
        // without dashes and in lower case.
        String offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toLowerCase();

        // Even the admin list is filtered by owner below, so only the player's own arenas are
        // offered.
        var arenasFuture = ClientAdminPermissions.canGlobalAdmin()
                ? VelneZaMod.getArenaApiClient().fetchArenas() : VelneZaMod.getArenaApiClient().fetchOwnedArenas();
        arenasFuture.thenAccept(list -> {
            List<ArenaDefinition> myArenas = list.stream()
                    .filter(a -> {
                        if (a.ownerUUID == null) return false;
                        String ownerUuidClean = a.ownerUUID.toString().replace("-", "").toLowerCase();
                        return ownerUuidClean.equals(onlineUuid) || ownerUuidClean.equals(offlineUuid);
                    })
                    .collect(Collectors.toList());

            mc.execute(() -> {
                if (myArenas.isEmpty()) {
                    mc.field_1724.method_7353(class_2561.method_43470("§cVous ne possédez aucune structure ou arène."), false);
                    return;
                }

                // Sort groups: active non-arena structures first, then active arena-like ones
                // (badge id above 0, or a name containing "arène"/"arene"), then inactive ones;
                // names sort case-insensitively within a group.
                List<ArenaDefinition> sortedArenas = myArenas.stream()
                        .sorted((a, b) -> {
                            int aGroup = !a.active ? 2 : (((a.badgeId != null && a.badgeId > 0) || a.name.toLowerCase().contains("arène") || a.name.toLowerCase().contains("arene")) ? 1 : 0);
                            int bGroup = !b.active ? 2 : (((b.badgeId != null && b.badgeId > 0) || b.name.toLowerCase().contains("arène") || b.name.toLowerCase().contains("arene")) ? 1 : 0);
                            if (aGroup != bGroup) return Integer.compare(aGroup, bGroup);
                            return a.name.compareToIgnoreCase(b.name);
                        })
                        .collect(Collectors.toList());

                List<LibrarySelectionScreen.SelectionItem> items = sortedArenas.stream()
                        .map(a -> {
                            String nameSuffix = a.active ? (a.published ? " §8[§a§lPUBLIÉ§8]" : " §8[§e§lACTIF§8]") : " §8[§c§lINACTIF§8]";
                            String displayName = a.name + nameSuffix;
                            boolean isArena = (a.badgeId != null && a.badgeId > 0) || a.name.toLowerCase().contains("arène") || a.name.toLowerCase().contains("arene");
                            String structType = isArena ? "§6Structure Arène" : "§bStructure Standard";
                            String desc = structType + " §7| Type: " + a.pokemonType;
                            return new LibrarySelectionScreen.SelectionItem(a.canonicalId(), displayName, desc);
                        })
                        .collect(Collectors.toList());

                String selectTitle = isEn ? "Select Structure / Arena" : "Sélectionner une Structure ou Arène";
                // Matches the chosen id with matchesId against the filtered list and switches to
                // the first hit.
                mc.method_1507(new AdminSelectionScreen(this, selectTitle, items, selectedId -> {
                    for (ArenaDefinition a : myArenas) {
                        if (a.matchesId(selectedId)) {
                            switchArena(a);
                            break;
                        }
                    }
                }));
            });
        }).exceptionally(ex -> {
            mc.execute(() -> mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la récupération des structures."), false));
            return null;
        });
    }

    /** Change l'arène éditée sur l'écran de graphe */
    public void switchArena(ArenaDefinition newArena) {
        // Replaces the arena, deselects (which also rebuilds for the new arena, adding START if
        // needed), refreshes caches and refits. An explicit fitView is needed because
        // initialViewFitted stays true after the first build.
        if (newArena == null) return;
        this.arena = newArena;
        selectNode(null);
        cachesDirty = true;
        rebuildCaches();
        fitView();
        method_25426();
    }

    /** Ouvre l'éditeur de graphe sur l'arène sélectionnée, ou propose d'en choisir une */
    public static void openGraphOrSelect(class_310 mc) {
        // Opens the editor on StructureEditorSelection.selectedArena when set; otherwise runs the
        // same fetch, owner filter and sort as openArenaSelection, and stores the picked arena
        // back into selectedArena before opening a new editor with no parent.
        if (mc.field_1724 == null) return;

        if (StructureEditorSelection.selectedArena != null) {
            mc.method_1507(new ArenaQuestGraphScreen(StructureEditorSelection.selectedArena, null));
        } else {
            boolean isEn = LanguageUtil.isEnglish();
            mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Récupération de vos structures et arènes..."), false);

            String username = mc.field_1724.method_7334().getName();
            String onlineUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
            String offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toLowerCase();

            var arenasFuture = ClientAdminPermissions.canGlobalAdmin()
                    ? VelneZaMod.getArenaApiClient().fetchArenas() : VelneZaMod.getArenaApiClient().fetchOwnedArenas();
            arenasFuture.thenAccept(list -> {
                List<ArenaDefinition> myArenas = list.stream()
                        .filter(a -> {
                            if (a.ownerUUID == null) return false;
                            String ownerUuid = a.ownerUUID.toString().replace("-", "").toLowerCase();
                            return ownerUuid.equals(onlineUuid) || ownerUuid.equals(offlineUuid);
                        })
                        .collect(Collectors.toList());

                mc.execute(() -> {
                    if (myArenas.isEmpty()) {
                        mc.field_1724.method_7353(class_2561.method_43470("§cVous ne possédez aucune structure ou arène."), false);
                        return;
                    }

                    List<ArenaDefinition> sortedArenas = myArenas.stream()
                            .sorted((a, b) -> {
                                int aGroup = !a.active ? 2 : (((a.badgeId != null && a.badgeId > 0) || a.name.toLowerCase().contains("arène") || a.name.toLowerCase().contains("arene")) ? 1 : 0);
                                int bGroup = !b.active ? 2 : (((b.badgeId != null && b.badgeId > 0) || b.name.toLowerCase().contains("arène") || b.name.toLowerCase().contains("arene")) ? 1 : 0);
                                if (aGroup != bGroup) return Integer.compare(aGroup, bGroup);
                                return a.name.compareToIgnoreCase(b.name);
                            })
                            .collect(Collectors.toList());

                    List<LibrarySelectionScreen.SelectionItem> items = sortedArenas.stream()
                            .map(a -> {
                                String nameSuffix = a.active ? (a.published ? " §8[§a§lPUBLIÉ§8]" : " §8[§e§lACTIF§8]") : " §8[§c§lINACTIF§8]";
                                String displayName = a.name + nameSuffix;
                                boolean isArena = (a.badgeId != null && a.badgeId > 0) || a.name.toLowerCase().contains("arène") || a.name.toLowerCase().contains("arene");
                                String structType = isArena ? "§6Structure Arène" : "§bStructure Standard";
                                String desc = structType + " §7| Type: " + a.pokemonType;
                                return new LibrarySelectionScreen.SelectionItem(a.canonicalId(), displayName, desc);
                            })
                            .collect(Collectors.toList());

                    String selectTitle = isEn ? "Select Structure / Arena" : "Sélectionner une Structure ou Arène";
                    // The picker also gets a null parent here, since no editor exists yet.
                    mc.method_1507(new AdminSelectionScreen(null, selectTitle, items, selectedId -> {
                        for (ArenaDefinition a : myArenas) {
                            if (a.matchesId(selectedId)) {
                                StructureEditorSelection.selectedArena = a;
                                mc.method_1507(new ArenaQuestGraphScreen(a, null));
                                break;
                            }
                        }
                    }));
                });
            }).exceptionally(ex -> {
                mc.execute(() -> mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la récupération des structures."), false));
                return null;
            });
        }
    }

    // Le jeu n'est pas mis en pause pendant l'édition
    @Override
    public boolean method_25421() { return false; }

    /** Bouton au rendu personnalisé de l'éditeur de graphe */
    private static class GraphButton extends class_4185 {
        /**
         * Button style used for every GraphButton: it overrides the press sound and draws a card
         * with centred text, grey when inactive.
         */
        protected GraphButton(int x, int y, int w, int h, class_2561 text, class_4185.class_4241 action) {
            super(x, y, w, h, text, action, class_4185.field_40754);
        }

        @Override
        public void method_25354(class_1144 handler) {
            handler.method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
        }

        /**
         * Colours depend on method_49606 (hover) and field_22763 (active); the label is centred
         * using a fixed 8 px text height.
         */
        @Override
        protected void method_48579(class_332 ctx, int mx, int my, float delta) {
            boolean hovered = this.method_49606();
            
            ModernRenderer.addAlpha(hovered ? 0xFF354E75 : 0xFF1E2C42, hovered ? 230 : 180);
            int borderColor = hovered ? 0xFF3FB2E1 : 0xFF354E75;
            LeagueUI.card(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, hovered, 1f);
            
            int textColor = this.field_22763 ? (hovered ? 0xFFFFFFFF : 0xFFF2F2F2) : 0xFF666666;
            class_310 mc = class_310.method_1551();
            ctx.method_27534(mc.field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
        }
    }
}
