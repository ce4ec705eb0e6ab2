/*
 * Edits one dialogue's node graph in place and sends it to the server through NpcRestClient, then
 * returns to the parent screen once the server reports success. Three tabs share one mutable
 * DialogueData: a pannable and zoomable 2D graph with drag, selection and a sidebar, a scrollable
 * node list, and a form with name, description and entry-node fields. The pan offset and zoom map
 * node world coordinates to the screen, and the hit tests in method_25402 repeat the pixel
 * geometry used by the render methods, so the two must change together. The widget setup in
 * method_25426 must run before any drawing, because render2DNodes reads entryField on every frame.
 */
package net.velneza.npc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_6880;

public class AdminDialogueGraphScreen extends class_437 {
    
    /**
     * The screen restored by cancel, by method_25419 and after a successful save.
     */
    private final class_437 parent;
    private final String dialogueId;
    private final DialogueData data;
    /**
     * When non-null, saving goes through saveParcoursDialogue with this NPC instead of
     * saveDialogue.
     */
    private final NpcData parcoursNpc;
    /**
     * Only read on the first widget setup, to seed descField; later setups keep whatever the field
     * holds.
     */
    private final String initialDescription;
    private final String initialEntryNode;
    
    // Pan / Zoom / Scroll State
    private float panX = 40, panY = 40;
    /**
     * Set by a press on empty graph area and cleared on release; while true, mouse drags move panX
     * and panY.
     */
    private boolean isPanning = false;
    /**
     * Cursor position minus the pan at press time, so the canvas keeps the same offset from the
     * cursor during the whole drag.
     */
    private float panStartX, panStartY;
    /**
     * Screen pixels per world unit; screen = pan + world * zoom. The wheel clamps it to
     * ZOOM_MIN..ZOOM_MAX, while fitView caps it lower at 1.5.
     */
    private float zoom = 1.0f;
    private static final float ZOOM_MIN = 0.2f;
    private static final float ZOOM_MAX = 4.0f;
    /**
     * Zoom change per unit of vertical wheel movement, so one notch at zoom 1.0 gives 1.12 or
     * 0.88.
     */
    private static final float ZOOM_STEP = 0.12f;
    
    // Drag state
    private DialogueData.DialogueNode draggingNode = null;
    /**
     * World-unit distance from the dragged node's origin to the point that was grabbed, so the
     * node does not jump to put its corner under the cursor.
     */
    private float dragNodeOffsetX, dragNodeOffsetY;
    
    // Layout
    private int guiW, guiH;
    private int x, y;
    
    // Tabs: 0 = 2D Graph, 1 = List View, 2 = Metadata
    private int activeTab = 0;
    
    // Widgets
    private class_342 nameField;
    private class_342 descField;
    private class_342 entryField;
    
    private class_4185 saveBtn;
    private class_4185 cancelBtn;
    /**
     * Graph-only buttons; updateButtonVisibility hides them whenever the graph tab is not active.
     */
    private class_4185 autoLayoutBtn;
    private class_4185 fitViewBtn;
    private class_4185 addDialogueBtn;
    private class_4185 addConditionBtn;
    private class_4185 addActionBtn;
    /**
     * Shown only on the metadata tab; it runs the same save as the header button.
     */
    private class_4185 metadataSaveBtn;
    
    // Selection state
    private DialogueData.DialogueNode selectedNode = null;
    
    // List view scroll
    private float listScroll = 0;
    /**
     * Scroll target set by the wheel; renderListView eases listScroll toward it and clamps it to
     * the content height.
     */
    private float targetListScroll = 0;
    
    /**
     * Delegates with no parcours NPC, so saves use the plain saveDialogue path.
     */
    public AdminDialogueGraphScreen(class_437 parent, String dialogueId, String name,
                                     String description, String entryNode, DialogueData data) {
        this(parent, dialogueId, name, description, entryNode, data, null);
    }

    public AdminDialogueGraphScreen(class_437 parent, String dialogueId, String name,
                                     String description, String entryNode, DialogueData data,
                                     NpcData parcoursNpc) {
        // The title carries the name; the first widget setup recovers the name by stripping this
        // exact prefix, so the two strings must stay identical.
        super(class_2561.method_43470("Editeur Dialogue: " + name));
        this.parent = parent;
        this.dialogueId = dialogueId;
        this.data = data;
        this.parcoursNpc = parcoursNpc;
        this.initialDescription = description;
        this.initialEntryNode = entryNode;
    }
    
    @Override
    protected void method_25426() {
        // The editor spans the whole screen, so x and y are always the origin.
        this.guiW = this.field_22789;
        this.guiH = this.field_22790;
        this.x = 0;
        this.y = 0;
        
        this.method_37067(); // Clear widgets
        
        // Common Save and Cancel buttons
        this.saveBtn = class_4185.method_46430(class_2561.method_43470("\uD83D\uDCBE Sauvegarder"), button -> saveDialogueData())
                .method_46434(10, 10, 80, 20).method_46431();
        this.method_37063(saveBtn);
        
        // Leaves without sending anything to the server.
        this.cancelBtn = class_4185.method_46430(class_2561.method_43470("\u274C Fermer / Annuler"), button -> {
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }).method_46434(95, 10, 95, 20).method_46431();
        this.method_37063(cancelBtn);
        
        // 2D View Buttons
        this.autoLayoutBtn = class_4185.method_46430(class_2561.method_43470("\u26A0 Auto-Layout"), button -> autoLayoutNodes())
                .method_46434(195, 10, 85, 20).method_46431();
        this.method_37063(autoLayoutBtn);
        
        this.fitViewBtn = class_4185.method_46430(class_2561.method_43470("\uD83C\uDFAF Ajuster Vue"), button -> fitView())
                .method_46434(285, 10, 80, 20).method_46431();
        this.method_37063(fitViewBtn);
        
        this.addDialogueBtn = class_4185.method_46430(class_2561.method_43470("+ Dialogue"), button -> addNewNode("dialogue"))
                .method_46434(370, 10, 70, 20).method_46431();
        this.method_37063(addDialogueBtn);
        
        this.addConditionBtn = class_4185.method_46430(class_2561.method_43470("+ Condition"), button -> addNewNode("condition"))
                .method_46434(445, 10, 75, 20).method_46431();
        this.method_37063(addConditionBtn);
        
        this.addActionBtn = class_4185.method_46430(class_2561.method_43470("+ Action"), button -> addNewNode("action"))
                .method_46434(525, 10, 60, 20).method_46431();
        this.method_37063(addActionBtn);
        
        // Metadata Tab Fields
        int formX = this.field_22789 / 2 - 100;
        int formY = this.field_22790 / 2 - 40;
        // nameField is null only on the first setup. Any later run rebuilds the fields but carries
        // over their typed text, so a rebuild loses no edits.
        boolean firstInit = this.nameField == null;
        String prevName = firstInit ? null : this.nameField.method_1882();
        String prevDesc = firstInit ? null : this.descField.method_1882();
        String prevEntry = firstInit ? null : this.entryField.method_1882();
        
        this.nameField = new class_342(this.field_22793, formX, formY, 200, 16, class_2561.method_43470("Nom"));
        // On first setup the name is the title text minus the "Editeur Dialogue: " prefix added by
        // the constructor.
        this.nameField.method_1852(firstInit ? this.method_25440().getString().replace("Editeur Dialogue: ", "") : prevName);
        this.method_37063(nameField);
        
        this.descField = new class_342(this.field_22793, formX, formY + 30, 200, 16, class_2561.method_43470("Description"));
        this.descField.method_1880(256);
        this.descField.method_1852(firstInit ? (initialDescription != null ? initialDescription : "") : prevDesc);
        this.method_37063(descField);
        
        this.entryField = new class_342(this.field_22793, formX, formY + 60, 200, 16, class_2561.method_43470("Entrée (Node ID)"));
        // The entry field starts as the given entry node, else the first node's id, or START when there are no nodes.
        if (firstInit) prevEntry = initialEntryNode != null && !initialEntryNode.isEmpty() ? initialEntryNode : (data.nodes.isEmpty() ? "START" : data.nodes.get(0).id);
        this.entryField.method_1852(prevEntry);
        this.method_37063(entryField);
        
        this.metadataSaveBtn = class_4185.method_46430(class_2561.method_43470("Sauvegarder Metadata"), button -> saveDialogueData())
                .method_46434(formX + 10, formY + 86, 180, 20).method_46431();
        this.method_37063(metadataSaveBtn);
        
        // Placeholder description when opened from the dialogue list
        if (firstInit && descField.method_1882().isEmpty() && parent instanceof AdminDialogueListScreen) { descField.method_1852("Description du dialogue"); }
        
        // Only the first setup frames the graph; later runs keep the user's pan and zoom.
        if (firstInit) fitView();
        // Applies the current tab's visibility to the widgets just rebuilt.
        updateButtonVisibility();
    }
    
    // Adjust viewpoint to frame all nodes
    private void fitView() {
        // These sizes mirror the 120x75 node card drawn by render2DNodes and the 35-pixel header
        // band; if the card size changes, framing goes wrong unless these change too.
        int headerH = 35;
        int padding = 40;
        int nodeW = 120;
        int nodeH = 75;
        
        // With no nodes there is nothing to frame, so the view resets to zoom 1 with the origin
        // just below the header.
        if (data == null || data.nodes.isEmpty()) {
            this.zoom = 1.0f;
            this.panX = padding;
            this.panY = headerH + padding;
            return;
        }
        
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        
        // Each node adds its full 120x75 footprint to the bounding box, not only its top-left
        // corner.
        for (DialogueData.DialogueNode n : data.nodes) {
            if (n.x < minX) minX = (float)n.x;
            if (n.y < minY) minY = (float)n.y;
            if (n.x + nodeW > maxX) maxX = (float)(n.x + nodeW);
            if (n.y + nodeH > maxY) maxY = (float)(n.y + nodeH);
        }
        
        float contentW = maxX - minX;
        float contentH = maxY - minY;
        
        // The usable area leaves padding on every side and excludes the header band at the top.
        float vpW = this.field_22789 - padding * 2;
        float vpH = this.field_22790 - headerH - padding * 2;
        
        // A zero extent on one axis leaves that axis at a factor of 1 instead of dividing by zero.
        float zoomX = contentW > 0 ? vpW / contentW : 1.0f;
        float zoomY = contentH > 0 ? vpH / contentH : 1.0f;
        // The tighter axis decides the zoom. For example, nodes at x 0 and 380 on one row give
        // content 500x75; on a 900x500 screen vpW is 820 and vpH is 385, so zoomX is 1.64 and
        // zoomY is about 5.1; the minimum, 1.64, is then capped to 1.5.
        this.zoom = Math.min(zoomX, zoomY);
        this.zoom = Math.min(this.zoom, 1.5f);
        this.zoom = Math.max(this.zoom, ZOOM_MIN);
        
        float scaledW = contentW * zoom;
        float scaledH = contentH * zoom;
        
        // Centers the scaled box. Continuing the example, panX = (900 - 750) / 2 - 0 = 75;
        // vertically, the box is centered inside the area below the header and padding.
        this.panX = (this.field_22789 - scaledW) / 2.0f - minX * zoom;
        this.panY = headerH + (vpH - scaledH) / 2.0f + padding - minY * zoom;
        playClickSound();
    }
    
    private void saveDialogueData() {
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        // Without a REST client or a client instance, the save silently does nothing.
        if (rest == null || this.field_22787 == null) return;
        
        String name = nameField.method_1882().trim();
        String desc = descField.method_1882().trim();
        String entryNode = entryField.method_1882().trim();
        
        // Blank fields fall back to a name built from the id, and to START as the entry node.
        if (name.isEmpty()) name = "Dialogue (" + dialogueId + ")";
        if (entryNode.isEmpty()) entryNode = "START";
        
        // A plain dialogue opened from AdminDialogueListScreen is saved with that list's active
        // arena id; from any other parent it is saved with none.
        ArenaDefinition activeArena = parent instanceof AdminDialogueListScreen list
                ? list.getActiveArena()
                : null;
        CompletableFuture<JsonObject> save = parcoursNpc != null
                ? rest.saveParcoursDialogue(parcoursNpc, dialogueId, name, desc, entryNode, data)
                : rest.saveDialogue(dialogueId, name, desc, entryNode, data,
                activeArena != null ? activeArena.canonicalId() : null);
        // The callback hands off through execute on field_22787 before touching screens. If res is
        // null, lacks success or is false, the editor simply stays open.
        save.thenAccept(res -> {
                    this.field_22787.execute(() -> {
                        if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                            playClickSound();
                            this.field_22787.method_1507(parent); // Back to list!
                        }
                    });
                });
    }
    
    private void addNewNode(String type) {
        DialogueData.DialogueNode node = new DialogueData.DialogueNode();
        // The id is "node_" plus the first five characters of a random UUID string.
        node.id = "node_" + UUID.randomUUID().toString().substring(0, 5);
        node.nodeType = type;
        // Dialogue nodes get "NPC" as the speaker; other types show their type in upper case, such
        // as CONDITION.
        node.characterName = "dialogue".equals(type) ? "NPC" : type.toUpperCase();
        
        // Spawn in viewport
        node.x = (-panX + this.field_22789 / 2f - 60) / zoom;
        node.y = (-panY + this.field_22790 / 2f - 30) / zoom;
        
        data.nodes.add(node);
        // The new node becomes the selection, so the sidebar shows it at once.
        selectedNode = node;
        playClickSound();
    }
    
    private void autoLayoutNodes() {
        // With no nodes there is nothing to lay out, and the view is left as it is.
        if (data.nodes.isEmpty()) return;
        
        // Build adjacency
        Map<String, List<String>> adj = new HashMap<>();
        // Counts incoming edges per node id; these counts are used only to pick roots when no
        // START node exists.
        Map<String, Integer> inDegree = new HashMap<>();
        
        for (DialogueData.DialogueNode n : data.nodes) {
            adj.put(n.id, new ArrayList<>());
            inDegree.put(n.id, 0);
        }
        
        // Edges come from choices, condition branches and the default next link. Targets that name
        // no existing node are ignored, and repeated links are counted each time.
        for (DialogueData.DialogueNode n : data.nodes) {
            for (DialogueData.Choice c : n.choices) {
                if (c.nextNodeId != null && adj.containsKey(c.nextNodeId)) {
                    adj.get(n.id).add(c.nextNodeId);
                    inDegree.put(c.nextNodeId, inDegree.get(c.nextNodeId) + 1);
                }
            }
            for (DialogueData.ConditionBranch cb : n.conditionBranches) {
                if (cb.nextNodeId != null && adj.containsKey(cb.nextNodeId)) {
                    adj.get(n.id).add(cb.nextNodeId);
                    inDegree.put(cb.nextNodeId, inDegree.get(cb.nextNodeId) + 1);
                }
            }
            if (n.defaultNextNodeId != null && adj.containsKey(n.defaultNextNodeId)) {
                adj.get(n.id).add(n.defaultNextNodeId);
                inDegree.put(n.defaultNextNodeId, inDegree.get(n.defaultNextNodeId) + 1);
            }
        }
        
        // Breadth-first search for column levels
        List<String> roots = new ArrayList<>();
        // A START node is the single root when present; otherwise every node with no incoming edge
        // becomes a root, in HashMap iteration order.
        if (inDegree.containsKey("START")) roots.add("START");
        else {
            for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
                if (entry.getValue() == 0) roots.add(entry.getKey());
            }
        }
        
        // If every node has an incoming edge, as in a pure cycle, the first node in the list
        // serves as the root.
        if (roots.isEmpty() && !data.nodes.isEmpty()) roots.add(data.nodes.get(0).id);
        
        Queue<String> queue = new LinkedList<>(roots);
        Map<String, Integer> colMap = new HashMap<>();
        for (String r : roots) colMap.put(r, 0);
        
        // The search raises a node's column each time a longer path reaches it, so a node lands in
        // the column of its longest path from a root.
        while (!queue.isEmpty()) {
            String curr = queue.poll();
            int currCol = colMap.get(curr);
            for (String next : adj.get(curr)) {
                // Columns never exceed the node count, so cycles cannot loop forever
                if (currCol + 1 >= data.nodes.size()) continue;
                // Example: START→A→B plus START→B. B first gets column 1 from START, then column 2
                // from A, and is queued again so its own targets shift right as well.
                if (!colMap.containsKey(next) || colMap.get(next) < currCol + 1) {
                    colMap.put(next, currCol + 1);
                    queue.add(next);
                }
            }
        }
        
        // Group nodes by column
        Map<Integer, List<DialogueData.DialogueNode>> cols = new TreeMap<>();
        // Nodes no root reaches default to column 0 and stack under the roots.
        for (DialogueData.DialogueNode n : data.nodes) {
            int col = colMap.getOrDefault(n.id, 0);
            cols.computeIfAbsent(col, k -> new ArrayList<>()).add(n);
        }
        
        // Layout them
        for (Map.Entry<Integer, List<DialogueData.DialogueNode>> entry : cols.entrySet()) {
            int col = entry.getKey();
            List<DialogueData.DialogueNode> nodeList = entry.getValue();
            // Columns sit 180 world units apart from x = 50, with the TreeMap keeping them in
            // ascending order. Inside a column, rows are 110 apart from y = 100, in data.nodes
            // order.
            float cx = 50 + col * 180;
            float startY = 100;
            for (int i = 0; i < nodeList.size(); i++) {
                DialogueData.DialogueNode n = nodeList.get(i);
                n.x = cx;
                n.y = startY + i * 110;
            }
        }
        
        // Shift view slightly
        DialogueData.DialogueNode start = data.findNode("START");
        if (start != null) {
            panX = (float)(-start.x + 100.0);
            panY = (float)(-start.y + this.field_22790 / 2 - 40.0);
        }
        // fitView then recomputes both pan and zoom from the new positions.
        fitView();
        playClickSound();
    }
    
    // --- RENDERING & INPUT ---
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // On the list tab the wheel only moves the scroll target, 20 px per notch; scrolling up
        // past the top stops at 0.
        if (activeTab == 1) { // List View
            targetListScroll -= verticalAmount * 20;
            targetListScroll = Math.max(0, targetListScroll);
            return true;
        } else if (activeTab == 0) { // 2D Graph zoom
            // Zooms around the cursor: the world point under the mouse is computed with the old
            // zoom, then the pan is solved so that point stays under the mouse.
            float oldZoom = zoom;
            float newZoom = oldZoom + (float)verticalAmount * ZOOM_STEP;
            newZoom = Math.min(ZOOM_MAX, Math.max(ZOOM_MIN, newZoom));
            
            if (newZoom != oldZoom) {
                // Example: pan 40, zoom 1, mouse at x 240 gives world x 200. At zoom 1.12 the new
                // panX is 240 - 224 = 16, and 16 + 200 * 1.12 is 240 again.
                float wx = ((float)mouseX - panX) / oldZoom;
                float wy = ((float)mouseY - panY) / oldZoom;
                
                zoom = newZoom;
                panX = (float)mouseX - wx * zoom;
                panY = (float)mouseY - wy * zoom;
            }
            return true;
        }
        // Only the metadata tab passes the wheel on to the inherited handler.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Fills the whole screen first, because method_25420 below draws nothing.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0E0E14);
        
        // Render tabs
        if (activeTab == 0) {
            // Draw order sets the layering: grid, then links under the nodes, then the sidebar
            // over any node it overlaps.
            render2DGraphGrid(ctx);
            render2DConnections(ctx);
            render2DNodes(ctx, mx, my);
            renderSidebar(ctx, mx, my);
        } else if (activeTab == 1) {
            renderListView(ctx, mx, my);
        } else {
            renderMetadataTab(ctx, mx, my, delta);
        }
        
        // Tabs are drawn after the tab content so nothing hides them, and super draws the widgets
        // last, on top of everything.
        renderHeaderTabs(ctx, mx, my);
        super.method_25394(ctx, mx, my, delta);
    }
    
    private void render2DGraphGrid(class_332 ctx) {
        int gridSize = 32; // Screen-space grid, offset by the pan
        // The grid spacing is fixed in screen pixels and ignores zoom. Taking the pan modulo the
        // spacing keeps the lines moving with the pan, and a negative start just begins the lines
        // off screen.
        int startX = (int)(panX % gridSize);
        int startY = (int)(panY % gridSize);
        
        for (int gx = startX; gx < this.field_22789; gx += gridSize) {
            ctx.method_25294(gx, 0, gx + 1, this.field_22790, 0x15FFFFFF);
        }
        for (int gy = startY; gy < this.field_22790; gy += gridSize) {
            ctx.method_25294(0, gy, this.field_22789, gy + 1, 0x15FFFFFF);
        }
    }
    
    // Helper function to transform world coordinate to screen coordinate
    private float worldToScreenX(float wx) { return panX + wx * zoom; }
    private float worldToScreenY(float wy) { return panY + wy * zoom; }
    /**
     * The inverse mapping, used to turn cursor positions into node positions while clicking and
     * dragging.
     */
    private float screenToWorldX(float sx) { return (sx - panX) / zoom; }
    private float screenToWorldY(float sy) { return (sy - panY) / zoom; }
    
    private void render2DConnections(class_332 ctx) {
        // Card size in screen pixels, so the link anchors follow the zoom.
        float nodeW = 120 * zoom;
        float nodeH = 75 * zoom;
        
        for (DialogueData.DialogueNode n : data.nodes) {
            // Links leave from the right edge of the source card and enter at the left edge of the
            // target card.
            float startX = worldToScreenX((float)n.x) + nodeW;
            float startY = worldToScreenY((float)n.y) + nodeH * 0.47f; // ~ node row 35
            
            // Draw choice links
            if (n.choices != null) {
                // An empty list is skipped, but a null choices list is guarded here even though
                // autoLayoutNodes iterates it without a check.
                for (int i = 0; i < n.choices.size(); i++) {
                    DialogueData.Choice choice = n.choices.get(i);
                    if (choice.nextNodeId == null) continue;
                    
                    DialogueData.DialogueNode target = data.findNode(choice.nextNodeId);
                    // Each choice gets its own outgoing row: the first sits 10 scaled units above
                    // the anchor, and each later one 15 lower.
                    float choiceY = startY - 10 * zoom + (i * 15 * zoom);
                    if (target != null) {
                        // Blue links for choices
                        drawConnectionLine(ctx, startX, choiceY, worldToScreenX((float)target.x), worldToScreenY((float)target.y) + nodeH * 0.47f, 0xFF3FB2E1);
                    } else {
                        // A link whose target id matches no node is drawn as a 50-unit stub that
                        // switches between full and half alpha every 250 ms.
                        long tick = System.currentTimeMillis() / 250;
                        int color = (tick % 2 == 0) ? 0xFFFF0000 : 0x80FF0000;
                        drawConnectionLine(ctx, startX, choiceY, startX + 50 * zoom, choiceY, color);
                    }
                }
            }
            
            // Draw conditions links
            if (n.conditionBranches != null) {
                for (int i = 0; i < n.conditionBranches.size(); i++) {
                    DialogueData.ConditionBranch cb = n.conditionBranches.get(i);
                    if (cb.nextNodeId == null) continue;
                    DialogueData.DialogueNode target = data.findNode(cb.nextNodeId);
                    // Branches use the same row offsets as choices, so on a node holding both, the
                    // i-th branch leaves from the same point as the i-th choice.
                    float branchY = startY - 10 * zoom + (i * 15 * zoom);
                    if (target != null) {
                        drawConnectionLine(ctx, startX, branchY, worldToScreenX((float)target.x), worldToScreenY((float)target.y) + nodeH * 0.47f, 0xFFE1B23F);
                    } else {
                        long tick = System.currentTimeMillis() / 250;
                        int color = (tick % 2 == 0) ? 0xFFFF0000 : 0x80FF0000;
                        drawConnectionLine(ctx, startX, branchY, startX + 50 * zoom, branchY, color);
                    }
                }
            }
            
            // Draw default next links
            if (n.defaultNextNodeId != null) {
                // The default link leaves from the anchor row itself, drawn green when its target
                // exists.
                DialogueData.DialogueNode target = data.findNode(n.defaultNextNodeId);
                if (target != null) {
                    drawConnectionLine(ctx, startX, startY, worldToScreenX((float)target.x), worldToScreenY((float)target.y) + nodeH * 0.47f, 0xFF5FE13F);
                } else {
                    long tick = System.currentTimeMillis() / 250;
                    int color = (tick % 2 == 0) ? 0xFFFF0000 : 0x80FF0000;
                    drawConnectionLine(ctx, startX, startY, startX + 50 * zoom, startY, color);
                }
            }
        }
    }
    
    private void drawConnectionLine(class_332 ctx, float x1, float y1, float x2, float y2, int color) {
        // Draws an elbow of three axis-aligned 2-px bars: horizontal to the midpoint x, vertical
        // to the target's y, then horizontal into the target.
        float xMid = x1 + (x2 - x1) / 2.0f;
        ctx.method_25294((int)Math.min(x1, xMid), (int)y1 - 1, (int)Math.max(x1, xMid) + 1, (int)y1 + 1, color);
        ctx.method_25294((int)xMid - 1, (int)Math.min(y1, y2), (int)xMid + 1, (int)Math.max(y1, y2) + 1, color);
        ctx.method_25294((int)Math.min(xMid, x2), (int)y2 - 1, (int)Math.max(xMid, x2) + 1, (int)y2 + 1, color);
        // A 4x4 square marks the arrival end of the link.
        ctx.method_25294((int)x2 - 3, (int)y2 - 3, (int)x2 + 1, (int)y2 + 1, color);
    }
    
    private void render2DNodes(class_332 ctx, int mx, int my) {
        int baseW = 120;
        int baseH = 75;
        
        for (DialogueData.DialogueNode n : data.nodes) {
            float screenX = worldToScreenX((float)n.x);
            float screenY = worldToScreenY((float)n.y);
            
            // The hover test uses the scaled card size in screen space, because the mouse is not
            // transformed.
            boolean isHovered = mx >= screenX && mx <= screenX + baseW * zoom && my >= screenY && my <= screenY + baseH * zoom;
            boolean isSelected = selectedNode == n;
            
            // The node is drawn in local coordinates from 0,0 with the fixed 120x75 sizes below;
            // the translate and scale placed on this stack do the zooming, and the matching call
            // at the end of the loop removes them.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(screenX, screenY, 0);
            ctx.method_51448().method_22905(zoom, zoom, 1f);
            
            // Draw Background / Panel
            int cardColor = isSelected ? 0xF0203040 : isHovered ? 0xE01A1A24 : 0xE0111116;
            // A selected node's border wins over the special border that marks the node with id
            // START.
            int borderColor = isSelected ? 0xFF3FB2E1 : "START".equals(n.id) ? 0xFF5FE13F : 0x30FFFFFF;
            
            ModernRenderer.drawGlassRect(ctx, 0, 0, baseW, baseH, 6, cardColor);
            ModernRenderer.drawRoundedRectWithBorder(ctx, 0, 0, baseW, baseH, 6, 0, borderColor, 1);
            
            // Header bar badge
            int headerH = 16;
            int headerColor = "dialogue".equals(n.nodeType) ? 0xFF3FB2E1 : "condition".equals(n.nodeType) ? 0xFFE1B23F : 0xFF5FE13F;
            // The mask keeps the header color's RGB but lowers its alpha to 0x30, giving a tinted
            // strip above a solid 1-px line.
            ctx.method_25294(2, 2, baseW - 2, headerH, headerColor & 0x30FFFFFF);
            ctx.method_25294(2, headerH, baseW - 2, headerH + 1, headerColor);
            
            // Name of NPC / Trigger
            String nameText = n.characterName != null ? n.characterName : n.id;
            // Names longer than 14 characters are cut to 12 plus "..."; ids longer than 8 are cut
            // to 7 plus "..".
            if (nameText.length() > 14) nameText = nameText.substring(0, 12) + "...";
            ctx.method_51433(this.field_22793, "\u00A7e" + nameText, 6, 4, 0xFFFFFFFF, false);
            
            String shortId = n.id;
            if (shortId.length() > 8) shortId = shortId.substring(0, 7) + "..";
            // Right-aligns the id by measuring it, minus a 6-px margin, from the card's right
            // edge.
            ctx.method_51433(this.field_22793, "\u00A78" + shortId, baseW - this.field_22793.method_1727(shortId) - 6, 4, 0xFFFFFFFF, false);
            
            // Dialogue content snippet
            String line1 = "";
            if ("dialogue".equals(n.nodeType)) {
                // The preview takes the first dialogue line, the first branch condition or the
                // first action type, depending on the node type.
                line1 = !n.dialogueLines.isEmpty() ? n.dialogueLines.get(0) : "...";
            } else if ("condition".equals(n.nodeType)) {
                line1 = !n.conditionBranches.isEmpty() ? n.conditionBranches.get(0).condition : "Pas de branches";
            } else {
                line1 = !n.actions.isEmpty() ? n.actions.get(0).type : "Aucune action";
            }
            if (line1.length() > 18) line1 = line1.substring(0, 16) + "...";
            ctx.method_51433(this.field_22793, "\u00A77" + line1, 8, headerH + 6, 0xFFFFFFFF, false);
            
            // Summary counters
            if ("dialogue".equals(n.nodeType)) {
                ctx.method_51433(this.field_22793, "\u00A7aChoices: " + (n.choices != null ? n.choices.size() : 0), 8, headerH + 18, 0xFFFFFFFF, false);
            } else if ("condition".equals(n.nodeType)) {
                ctx.method_51433(this.field_22793, "\u00A7bBranches: " + (n.conditionBranches != null ? n.conditionBranches.size() : 0), 8, headerH + 18, 0xFFFFFFFF, false);
            } else {
                ctx.method_51433(this.field_22793, "\u00A76Actions: " + (n.actions != null ? n.actions.size() : 0), 8, headerH + 18, 0xFFFFFFFF, false);
                if (n.defaultNextNodeId != null) {
                    String nextNodeText = n.defaultNextNodeId;
                    if (nextNodeText.length() > 8) nextNodeText = nextNodeText.substring(0, 6) + "..";
                    ctx.method_51433(this.field_22793, "\u00A7dNext: " + nextNodeText, 8, headerH + 30, 0xFFFFFFFF, false);
                }
            }
            
            // "ENTRY" flag if it's the active entry node
            String entryNodeId = this.entryField.method_1882().trim();
            // The badge follows the entry field's current text, so it moves as soon as that field
            // changes, before any save.
            if (n.id.equals(entryNodeId)) {
                int badgeW = 28;
                int badgeH = 10;
                ModernRenderer.drawGlassRect(ctx, baseW - badgeW - 2, baseH - badgeH - 2, badgeW, badgeH, 2, 0xFF5FE13F);
                ctx.method_25300(this.field_22793, "ENTRY", baseW - badgeW / 2 - 2, baseH - badgeH - 1, 0xFF000000);
            }
            
            ctx.method_51448().method_22909();
        }
        
        // Zoom Indicator
        String zoomStr = String.format("Zoom: %.0f%%", zoom * 100);
        // A backing box sized to the measured text width plus 10 px.
        ctx.method_25294(8, this.field_22790 - 22, 8 + this.field_22793.method_1727(zoomStr) + 10, this.field_22790 - 8, 0x80000000);
        ctx.method_51433(this.field_22793, "\u00A77" + zoomStr, 13, this.field_22790 - 18, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "\u00A78Scroll = Zoom | Drag bg = Pan", 14, this.field_22790 - 8, 0xFFFFFFFF, false);
    }
    
    private void renderSidebar(class_332 ctx, int mx, int my) {
        // The sidebar exists only while a node is selected, and its button positions are repeated
        // in method_25402.
        if (selectedNode == null) return;
        
        int sideW = 140;
        // Fixed 140 px wide on the right, starting under the 35-px header.
        int sideX = this.field_22789 - sideW;
        int sideY = 35;
        int sideH = this.field_22790 - sideY;
        
        ModernRenderer.drawGlassRect(ctx, sideX, sideY, sideW, sideH, 0, 0xF0121217);
        ctx.method_25294(sideX, sideY, sideX + 1, this.field_22790, 0x30FFFFFF);
        
        ctx.method_51433(this.field_22793, "\u00A7b\u00A7lNOEUD S\u00C9LECTIONN\u00C9", sideX + 8, sideY + 10, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "\u00A77ID: \u00A7e" + selectedNode.id, sideX + 8, sideY + 25, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "\u00A77Type: \u00A7e" + selectedNode.nodeType.toUpperCase(), sideX + 8, sideY + 38, 0xFFFFFFFF, false);
        
        // Buttons in sidebar
        int btnW = sideW - 16;
        // Three 18-px buttons spaced 24 apart: edit, set entry, delete. Their order and offsets
        // must match the click hit tests.
        int btnY = sideY + 60;
        drawSidebarButton(ctx, "\u270F Editer propri\u00E9t\u00E9s", sideX + 8, btnY, btnW, 18, mx, my);
        drawSidebarButton(ctx, "\uD83D\uDC51 D\u00E9finir Entr\u00E9e", sideX + 8, btnY + 24, btnW, 18, mx, my);
        drawSidebarButton(ctx, "\uD83D\uDDD1 Supprimer Noeud", sideX + 8, btnY + 48, btnW, 18, mx, my);
        
        // Draw titles and node overview snippet list
        ctx.method_25294(sideX + 6, sideY + 130, this.field_22789 - 6, sideY + 131, 0x30FFFFFF);
        
        // The content summary starts below a divider at sideY + 130, under the last button at
        // sideY + 126.
        int curY = sideY + 136;
        ctx.method_51433(this.field_22793, "\u00A7b\u00A7lCONTENU:", sideX + 8, curY, 0xFFFFFFFF, false);
        curY += 12;
        
        if ("dialogue".equals(selectedNode.nodeType)) {
            ctx.method_51433(this.field_22793, "\u00A77PNJ: \u00A7e" + (selectedNode.characterName != null ? selectedNode.characterName : ""), sideX + 8, curY, 0xFFFFFFFF, false);
            curY += 12;
            ctx.method_51433(this.field_22793, "\u00A77Texte:", sideX + 8, curY, 0xFFFFFFFF, false);
            curY += 12;
            
            for (String line : selectedNode.dialogueLines) {
                if (line == null) continue;
                List<class_5481> wrapped = this.field_22793.method_1728(class_2561.method_43470(line), sideW - 16);
                for (class_5481 ol : wrapped) {
                    // Wrapped lines stop 10 px above the screen bottom; longer content is cut off
                    // rather than scrolled.
                    if (curY + 10 > this.field_22790 - 10) break;
                    ctx.method_51430(this.field_22793, ol, sideX + 8, curY, 0xFFCCCCCC, false);
                    curY += 10;
                }
                curY += 2;
            }
        } else if ("condition".equals(selectedNode.nodeType)) {
            ctx.method_51433(this.field_22793, "\u00A77Branches:", sideX + 8, curY, 0xFFFFFFFF, false);
            curY += 12;
            if (selectedNode.conditionBranches.isEmpty()) {
                ctx.method_51433(this.field_22793, "\u00A78(aucune)", sideX + 8, curY, 0xFFFFFFFF, false);
            } else {
                for (DialogueData.ConditionBranch cb : selectedNode.conditionBranches) {
                    String txt = cb.condition + " -> " + (cb.nextNodeId != null ? cb.nextNodeId : "?");
                    List<class_5481> wrapped = this.field_22793.method_1728(class_2561.method_43470(txt), sideW - 16);
                    for (class_5481 ol : wrapped) {
                        if (curY + 10 > this.field_22790 - 10) break;
                        ctx.method_51430(this.field_22793, ol, sideX + 8, curY, 0xFFCCCCCC, false);
                        curY += 10;
                    }
                }
            }
        } else if ("action".equals(selectedNode.nodeType)) {
            ctx.method_51433(this.field_22793, "\u00A77Actions:", sideX + 8, curY, 0xFFFFFFFF, false);
            curY += 12;
            if (selectedNode.actions.isEmpty()) {
                ctx.method_51433(this.field_22793, "\u00A78(aucune)", sideX + 8, curY, 0xFFFFFFFF, false);
                curY += 12;
            } else {
                for (DialogueData.NodeAction act : selectedNode.actions) {
                    String txt = act.type + ": " + act.value;
                    if (act.condition != null && !act.condition.isEmpty()) txt += " (si " + act.condition + ")";
                    List<class_5481> wrapped = this.field_22793.method_1728(class_2561.method_43470(txt), sideW - 16);
                    for (class_5481 ol : wrapped) {
                        if (curY + 10 > this.field_22790 - 10) break;
                        ctx.method_51430(this.field_22793, ol, sideX + 8, curY, 0xFFCCCCCC, false);
                        curY += 10;
                    }
                }
            }
            if (selectedNode.defaultNextNodeId != null && !selectedNode.defaultNextNodeId.isEmpty()) {
                ctx.method_51433(this.field_22793, "\u00A77Suivant: \u00A7e" + selectedNode.defaultNextNodeId, sideX + 8, curY, 0xFFFFFFFF, false);
            }
        }
    }
    
    private void drawSidebarButton(class_332 ctx, String text, int bx, int by, int bw, int bh, int mx, int my) {
        boolean hovered = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
        int color = hovered ? 0x603FB2E1 : 0x20FFFFFF;
        ModernRenderer.drawGlassRect(ctx, bx, by, bw, bh, 4, color);
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, bw, bh, 4, 0, 0x20FFFFFF, 1);
        ctx.method_25300(this.field_22793, text, bx + bw / 2, by + (bh - 8) / 2, 0xFFFFFFFF);
    }
    
    private void renderListView(class_332 ctx, int mx, int my) {
        // Each frame moves listScroll 20 percent of the way to the target, then snaps once the gap
        // is under 0.1 px so the easing settles.
        listScroll = class_3532.method_16439(0.2f, listScroll, targetListScroll);
        if (Math.abs(listScroll - targetListScroll) < 0.1f) listScroll = targetListScroll;
        
        int listX = 20;
        int listY = 45;
        int listW = this.field_22789 - 40;
        int listH = this.field_22790 - 60;
        
        ctx.method_51433(this.field_22793, "\u00A7b\u00A7lLISTE DES NOEUDS DIALOGUE", listX, listY - 12, 0xFFFFFFFF, false);
        
        // Viewport
        int totalHeight = data.nodes.size() * 32;
        // Rows have a 32 px pitch. For example, 10 nodes make 320 px; on a list 440 px tall
        // maxScroll is 0, so the list cannot scroll.
        float maxScroll = Math.max(0, totalHeight - listH);
        if (targetListScroll > maxScroll) targetListScroll = maxScroll;
        
        // Rows are clipped to the list area, so rows that scroll out of view are not drawn over
        // the header; the clip ends at method_44380.
        ctx.method_44379(listX, listY, listX + listW, listY + listH);
        
        int offset = 0;
        for (DialogueData.DialogueNode n : data.nodes) {
            // Every node is drawn, including those outside the clip, and each row's y is shifted
            // by the eased scroll.
            int itemY = listY + offset - (int)listScroll;
            boolean hovered = mx >= listX && mx <= listX + listW && my >= itemY && my <= itemY + 28;
            
            int cardColor = hovered ? 0x20FFFFFF : 0x10FFFFFF;
            ModernRenderer.drawGlassRect(ctx, listX, itemY, listW, 28, 4, cardColor);
            ModernRenderer.drawRoundedRectWithBorder(ctx, listX, itemY, listW, 28, 4, 0, 0x20FFFFFF, 1);
            
            ctx.method_51433(this.field_22793, "\u00A7e#" + n.id + " \u00A77(" + n.nodeType.toUpperCase() + ") \u00A7f" + n.characterName, listX + 10, itemY + 4, 0xFFFFFFFF, false);
            
            String snippet = "";
            if ("dialogue".equals(n.nodeType)) {
                snippet = !n.dialogueLines.isEmpty() ? n.dialogueLines.get(0) : "";
            } else if ("condition".equals(n.nodeType)) {
                snippet = "Branches: " + n.conditionBranches.size();
            } else {
                snippet = "Actions: " + n.actions.size();
            }
            if (snippet.length() > 60) snippet = snippet.substring(0, 57) + "...";
            ctx.method_51433(this.field_22793, "\u00A78" + snippet, listX + 10, itemY + 15, 0xFFFFFFFF, false);
            
            // Row Edit Button
            drawRowAction(ctx, "\u270F", listX + listW - 20, itemY + 6, 16, 16, mx, my);
            // Row Delete Button
            drawRowAction(ctx, "\uD83D\uDDD1", listX + listW - 40, itemY + 6, 16, 16, mx, my);
            
            // The 28-px card plus 4 px of gap gives the 32-px pitch that the click handler also
            // assumes.
            offset += 32;
        }
        ctx.method_44380();
    }
    
    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        // The hover test includes both edges, as the click ranges in method_25402 do.
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        int color = hovered ? 0x60FFFFFF : 0x20FFFFFF;
        ModernRenderer.drawGlassRect(ctx, ax, ay, aw, ah, 3, color);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }
    
    /**
     * Only the panel and labels are drawn here; the three text fields are widgets drawn by super,
     * placed by the setup method.
     */
    private void renderMetadataTab(class_332 ctx, int mx, int my, float delta) {
        int paneW = 240;
        int paneH = 150;
        int px = (this.field_22789 - paneW) / 2;
        int py = (this.field_22790 - paneH) / 2;
        
        ModernRenderer.drawGlassRect(ctx, px, py, paneW, paneH, 8, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, paneW, paneH, 8, 0, 0x30FFFFFF, 1);
        
        ctx.method_25300(this.field_22793, "\u00A7b\u00A7lMETADATA DU DIALOGUE", this.field_22789 / 2, py + 12, 0xFFFFFFFF);
        
        ctx.method_51433(this.field_22793, "\u00A77Nom:", px + 15, py + 38, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "\u00A77Description:", px + 15, py + 68, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "\u00A77Entrée ID:", px + 15, py + 98, 0xFFFFFFFF, false);
    }
    
    private void renderHeaderTabs(class_332 ctx, int mx, int my) {
        int tabW = 80;
        int tabH = 15;
        // Three 80-px tabs with 5-px gaps span 250 px, so starting 260 px from the right leaves a
        // 10-px margin.
        int tx = this.field_22789 - 260;
        int ty = 12;
        
        String[] labels = { "2D Graph", "Liste View", "Metadata" };
        for (int i = 0; i < 3; i++) {
            boolean hovered = mx >= tx && mx <= tx + tabW && my >= ty && my <= ty + tabH;
            boolean active = activeTab == i;
            
            int color = active ? 0x603FB2E1 : hovered ? 0x30FFFFFF : 0x10FFFFFF;
            ModernRenderer.drawGlassRect(ctx, tx, ty, tabW, tabH, 4, color);
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tabW, tabH, 4, 0, 0x20FFFFFF, 1);
            ctx.method_25300(this.field_22793, (active ? "\u00A7b" : "\u00A77") + labels[i], tx + tabW / 2, ty + (tabH - 8) / 2, 0xFFFFFFFF);
            
            tx += tabW + 5;
        }
    }
    
    /**
     * Tabs are tested first on every tab, with the same geometry as renderHeaderTabs, so they
     * always win over the content below them.
     */
    public boolean method_25402(double mx, double my, int button) {
        int tabW = 80;
        int tabH = 15;
        int tx = this.field_22789 - 260;
        int ty = 12;
        
        for (int i = 0; i < 3; i++) {
            if (mx >= tx && mx <= tx + tabW && my >= ty && my <= ty + tabH) {
                activeTab = i;
                updateButtonVisibility();
                playClickSound();
                return true;
            }
            tx += tabW + 5;
        }
        
        // On the metadata tab, a field that takes the click also receives focus, so typed keys
        // reach it.
        if (activeTab == 2) {
            if (nameField.method_25402(mx, my, button)) { this.method_25395(nameField); return true; }
            if (descField.method_25402(mx, my, button)) { this.method_25395(descField); return true; }
            if (entryField.method_25402(mx, my, button)) { this.method_25395(entryField); return true; }
            return super.method_25402(mx, my, button);
        } else if (activeTab == 1) {
            // List View click
            int listX = 20;
            int listY = 45;
            int listW = this.field_22789 - 40;
            int listH = this.field_22790 - 60;
            
            // Clicks on a row outside the two icons, or outside the list area, fall through to the
            // inherited handler.
            if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
                int offset = 0;
                for (DialogueData.DialogueNode n : data.nodes) {
                    int itemY = listY + offset - (int)listScroll;
                    if (my >= itemY && my <= itemY + 28) {
                        // Delete
                        if (mx >= listX + listW - 40 && mx <= listX + listW - 24 && my >= itemY + 6 && my <= itemY + 22) {
                            // Delete and edit use the same 16-px squares that renderListView draws
                            // at listW - 40 and listW - 20.
                            deleteNodeAction(n);
                            return true;
                        }
                        // Edit
                        if (mx >= listX + listW - 20 && mx <= listX + listW - 4 && my >= itemY + 6 && my <= itemY + 22) {
                            openNodeEditor(n);
                            return true;
                        }
                    }
                    offset += 32;
                }
            }
            return super.method_25402(mx, my, button);
        } else if (activeTab == 0) {
            // Sidebar buttons clicks
            if (selectedNode != null) {
                // The sidebar geometry repeated from renderSidebar; any change there must be made
                // here too.
                int sideW = 140;
                int sideX = this.field_22789 - sideW;
                int sideY = 35;
                int btnW = sideW - 16;
                int btnY = sideY + 60;
                
                if (mx >= sideX + 8 && mx <= sideX + 8 + btnW && my >= btnY && my <= btnY + 18) {
                    openNodeEditor(selectedNode);
                    return true;
                }
                if (mx >= sideX + 8 && mx <= sideX + 8 + btnW && my >= btnY + 24 && my <= btnY + 42) {
                    // Only the field text changes; the entry node is stored when the dialogue is
                    // saved.
                    entryField.method_1852(selectedNode.id);
                    playClickSound();
                    return true;
                }
                if (mx >= sideX + 8 && mx <= sideX + 8 + btnW && my >= btnY + 48 && my <= btnY + 66) {
                    deleteNodeAction(selectedNode);
                    return true;
                }
                // Any other click inside the sidebar is consumed, so it neither selects a node
                // behind it nor starts a pan.
                if (mx >= sideX) return true; // Inside sidebar
            }
            
            // Node click select or drag
            int nodeW = (int)(120 * zoom);
            int nodeH = (int)(75 * zoom);
            // The grab strip scales with zoom but never drops below 10 px, so small zoom levels
            // still allow dragging.
            int nodeHeaderH = Math.max(10, (int)(18 * zoom));
            
            for (DialogueData.DialogueNode n : data.nodes) {
                int nodeX = (int)worldToScreenX((float)n.x);
                int nodeY = (int)worldToScreenY((float)n.y);
                
                // A press on a card's top strip selects the node and starts a drag; a press lower
                // on the card only selects it. Nodes earlier in data.nodes are tested first.
                if (mx >= nodeX && mx <= nodeX + nodeW && my >= nodeY && my <= nodeY + nodeHeaderH) {
                    selectedNode = n;
                    draggingNode = n;
                    dragNodeOffsetX = screenToWorldX((float)mx) - (float)n.x;
                    dragNodeOffsetY = screenToWorldY((float)my) - (float)n.y;
                    playClickSound();
                    return true;
                } else if (mx >= nodeX && mx <= nodeX + nodeW && my >= nodeY + nodeHeaderH && my <= nodeY + nodeH) {
                    selectedNode = n;
                    playClickSound();
                    return true;
                }
            }
            
            // Empty space below the 35-px header starts a pan and clears the selection; a press in
            // the header band does neither.
            if (my > 35) {
                isPanning = true;
                panStartX = (float)mx - panX;
                panStartY = (float)my - panY;
                selectedNode = null;
                return true;
            }
        }
        
        return super.method_25402(mx, my, button);
    }
    
    public boolean method_25406(double mx, double my, int button) {
        // Any release ends both a node drag and a pan.
        draggingNode = null;
        isPanning = false;
        return super.method_25406(mx, my, button);
    }
    
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (draggingNode != null) {
            // Keeps the grab point under the cursor by subtracting the stored world-unit offset
            // from the cursor's world position.
            draggingNode.x = screenToWorldX((float)mx) - dragNodeOffsetX;
            draggingNode.y = screenToWorldY((float)my) - dragNodeOffsetY;
            return true;
        } else if (isPanning) {
            // The canvas moves one pixel per cursor pixel, whatever the zoom.
            panX = (float)mx - panStartX;
            panY = (float)my - panStartY;
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }
    
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the three fields only on the metadata tab; each field is offered the key in
        // turn until one takes it.
        if (activeTab == 2) {
            if (nameField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (descField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (entryField.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same metadata-only routing as keys.
        if (activeTab == 2) {
            if (nameField.method_25400(chr, modifiers)) return true;
            if (descField.method_25400(chr, modifiers)) return true;
            if (entryField.method_25400(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }
    
    private void deleteNodeAction(DialogueData.DialogueNode node) {
        // The START node cannot be deleted from either the sidebar or the list.
        if ("START".equals(node.id)) return;
        // Links in other nodes that named this id are left as they are; render2DConnections then
        // draws them as blinking stubs.
        data.nodes.remove(node);
        if (selectedNode == node) selectedNode = null;
        playClickSound();
    }
    
    private void openNodeEditor(DialogueData.DialogueNode node) {
        if (this.field_22787 != null) {
            // The node editor gets this screen, the node and the shared data, so its edits land in
            // the same objects this screen draws.
            this.field_22787.method_1507(new AdminDialogueNodeEditScreen(this, node, data));
            playClickSound();
        }
    }
    
    private void playClickSound() {
        if (this.field_22787 != null) {
            // Plays sound event field_15015 at pitch 1.0f, only when the client reference
            // field_22787 is set.
            this.field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }
    
    /**
     * Header save and cancel stay visible on every tab; graph tools show only on tab 0, and the
     * metadata button and fields only on tab 2.
     */
    private void updateButtonVisibility() {
        boolean isGraph = activeTab == 0;
        if (autoLayoutBtn != null) autoLayoutBtn.field_22764 = isGraph;
        if (fitViewBtn != null) fitViewBtn.field_22764 = isGraph;
        if (addDialogueBtn != null) addDialogueBtn.field_22764 = isGraph;
        if (addConditionBtn != null) addConditionBtn.field_22764 = isGraph;
        if (addActionBtn != null) addActionBtn.field_22764 = isGraph;
        if (metadataSaveBtn != null) metadataSaveBtn.field_22764 = (activeTab == 2);
        
        if (nameField != null) nameField.method_1862(activeTab == 2);
        if (descField != null) descField.method_1862(activeTab == 2);
        if (entryField != null) entryField.method_1862(activeTab == 2);
    }
    
    @Override
    public void method_25419() {
        // Returns to the parent screen instead of leaving this screen with no replacement.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }
    
    public boolean method_25421() { return false; }
    
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
}
