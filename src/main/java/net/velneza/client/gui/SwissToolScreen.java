/*
 * Builds a four-tab developer panel: a dashboard of world, held-item and performance readouts, a
 * registry for naming recorded entries, controls for the battle diagnostic recorder, and a browser
 * for client-observed entities. method_25426 computes the panel size and corner once from the
 * window size and stores them in guiX, guiY, guiWidth and guiHeight. method_25394 and the click,
 * scroll and drag handlers then re-derive every button and list rectangle from those four values
 * with repeated formulas, so moving a drawn element means changing its matching hit test too.
 * activeTab picks both the render method and the click branch. The entity tab keeps cached
 * filtered lists, rebuilt when the tracker's revision changes, after 250 ms, or when an input
 * resets entityDataMapRevision to -1.
 */
package net.velneza.client.gui;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.velneza.arena.CinematicAssetManager;
import net.velneza.client.debug.BattleDiagnosticRecorder;
import net.velneza.client.debug.EntityLookManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.config.VelneZaConfig;
import net.velneza.loupgarou.LoupGarouTextureCache;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.pokequiz.PokeQuizTextureCache;
import net.velneza.portalteams.PortalTeamsDevTool;
import net.velneza.util.AssetPersistenceManager;
import net.velneza.util.BudgetedNativeImage;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.LanguageUtil;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import net.minecraft.class_9334;
import net.minecraft.class_9336;

/**
 * Layout fields are written once per method_25426 call, while the view-state fields below persist
 * for the life of this screen object, so switching tabs keeps the registry selection, the entity
 * grouping, the scroll positions and the search text.
 */
public class SwissToolScreen extends class_437 {
    /**
     * Panel size and top-left corner, written only in method_25426; every render and hit-test
     * method derives its coordinates from these four values.
     */
    private int guiWidth;
    private int guiHeight;
    private int guiX;
    private int guiY;

    private int activeTab = 0; // 0: Dashboard, 1: Registry, 2: Battle recorder, 3: Entity Look
    /**
     * Rename box for the selected registry entry, capped at 32 characters; it is visible only on
     * tab 1 while an entry is selected.
     */
    private class_342 nameField;
    /**
     * Free-text filter for the entity list, capped at 64 characters and shown only on tab 3; each
     * key or character it consumes forces a rebuild of the filtered list.
     */
    private class_342 entitySearch;
    /**
     * Matched against list rows by id, type and timestamp together rather than by reference, so an
     * equal entry from a fresh registry list still shows as selected.
     */
    private PortalTeamsDevTool.DevRegistryEntry selectedRegistryEntry;
    private EntityLookManager.GroupMode entityGroupMode = EntityLookManager.GroupMode.CATEGORY;
    /**
     * Key of the chosen group under entityGroupMode; the empty string means all entities, and it
     * is reset to empty whenever the grouping mode changes.
     */
    private String entityGroup = "";
    /**
     * Only the UUID is kept; the detail panel looks it up in visibleEntities each frame, so it
     * shows the placeholder while that entity is filtered out, yet the selection returns once the
     * filter includes it again.
     */
    private UUID selectedEntity;
    /**
     * Both lists are replaced wholesale by refreshEntityData and are read by rendering and click
     * handling between rebuilds.
     */
    private List<EntityLookManager.EntitySnapshot> visibleEntities = List.of();
    private List<EntityLookManager.GroupCount> entityGroups = List.of();
    /**
     * Throttle state for refreshEntityData: the time and EntityLookManager revision of the last
     * rebuild; handlers write -1 here so the revision check fails and the next frame rebuilds.
     */
    private long entityDataUpdatedAt;
    private long entityDataMapRevision = -1L;
    /**
     * Index of the first visible row; in the group list, index 0 is the synthetic All entities row
     * and real groups start at index 1.
     */
    private int entityGroupScroll;
    private int entityScroll;
    /**
     * Set when a press lands on a scrollbar track, read by the drag handler, and cleared on any
     * button release.
     */
    private boolean draggingEntityGroup;
    private boolean draggingEntityList;

    public SwissToolScreen() {
        super(class_2561.method_43470("Swiss Tool Dev"));
    }

    @Override
    protected void method_25426() {
        // Leaves a 6-pixel margin per side and caps the panel at 760 by 470; max(1, ...) keeps
        // sizes positive on tiny windows. Example: a scaled 854 by 480 window gives 760 by 468 at
        // corner (47, 6).
        guiWidth = Math.max(1, Math.min(760, field_22789 - 12));
        guiHeight = Math.max(1, Math.min(470, field_22790 - 12));
        guiX = (field_22789 - guiWidth) / 2;
        guiY = (field_22790 - guiHeight) / 2;

        // The offsets put the box under the Name Entry label that renderRegistry draws at guiY +
        // 165, inside the details panel starting at guiX + 220.
        nameField = new class_342(this.field_22793, guiX + 230, guiY + 175, 140, 20, class_2561.method_43470("Entry Name"));
        nameField.method_1880(32);
        // Starts hidden; method_25394 recomputes its visibility every frame from activeTab and the
        // selection.
        nameField.method_1862(false);
        this.method_37063(nameField);

        // Same group and list widths as renderEntityLook. With guiWidth 760: groupWidth = min(220,
        // 236) = 220, listX = guiX + 248, listWidth = 492, searchWidth = 125, so the box starts
        // 125 px into the list panel and spans max(80, 357) = 357 px.
        int groupWidth = Math.max(150, Math.min(220, (guiWidth - 50) / 3));
        int listX = guiX + 20 + groupWidth + 8;
        int listWidth = guiX + guiWidth - 20 - listX;
        int searchWidth = Math.min(125, Math.max(75, listWidth / 3));
        entitySearch = new class_342(this.field_22793, listX + searchWidth, guiY + 90, Math.max(80, listWidth - searchWidth - 10), 16, class_2561.method_43470(LanguageUtil.isEnglish() ? "Search entities" : "Rechercher des entités"));
        entitySearch.method_1880(64);
        entitySearch.method_47404(class_2561.method_43470(LanguageUtil.isEnglish() ? "Name, type, UUID, item..." : "Nom, type, UUID, objet..."));
        entitySearch.method_1862(false);
        this.method_37063(entitySearch);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Visibility is recomputed every frame so leaving a tab hides its text box even though
        // both boxes exist for the whole screen.
        if (nameField != null) {
            nameField.method_1862(activeTab == 1 && selectedRegistryEntry != null);
        }
        if (entitySearch != null) {
            entitySearch.method_1862(activeTab == 3);
        }
        // Background
        ModernRenderer.drawGlassRect(ctx, guiX, guiY, guiWidth, guiHeight, 12, 0xCC0D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, guiX, guiY, guiWidth, guiHeight, 12, 0x00000000, 0x30FFFFFF, 1);

        // Header Tabs
        int tabGap = 5;
        // The click handler repeats this tab geometry. Example: guiWidth 760 gives tabAreaWidth
        // 400 and tabWidth (400 - 15) / 4 = 96. Below 610 the tabs span the full inner width, and
        // once tabWidth drops under 72 the short labels are used, as with guiWidth 300, where
        // tabWidth is 61.
        int tabAreaWidth = guiWidth >= 610 ? Math.min(400, guiWidth - 210) : guiWidth - 40;
        int tabWidth = Math.max(44, (tabAreaWidth - tabGap * 3) / 4);
        boolean compactTabs = tabWidth < 72;
        drawTab(ctx, guiX + 20, guiY + 10, tabWidth, 15, compactTabs ? "Home" : "Dashboard", activeTab == 0, 0);
        drawTab(ctx, guiX + 20 + (tabWidth + tabGap), guiY + 10, tabWidth, 15, compactTabs ? "Data" : "Registry", activeTab == 1, 1);
        drawTab(ctx, guiX + 20 + (tabWidth + tabGap) * 2, guiY + 10, tabWidth, 15, compactTabs ? "REC" : "Battle REC", activeTab == 2, 2);
        drawTab(ctx, guiX + 20 + (tabWidth + tabGap) * 3, guiY + 10, tabWidth, 15, compactTabs ? "Look" : "Entity Look", activeTab == 3, 3);
        
        // Drawn only in the wide layout, where the tab area is capped and leaves room near the
        // right edge for this label.
        if (guiWidth >= 610) {
            ctx.method_25300(this.field_22793, "§b§lSWISS TOOL §f- v2.1", guiX + guiWidth - 82, guiY + 13, 0xFFFFFFFF);
        }

        // Separator line
        ctx.method_25294(guiX + 20, guiY + 30, guiX + guiWidth - 20, guiY + 31, 0x20FFFFFF);

        // Any activeTab value other than 0 to 2 falls through to the entity view.
        if (activeTab == 0) {
            renderDashboard(ctx, mouseX, mouseY);
        } else if (activeTab == 1) {
            renderRegistry(ctx, mouseX, mouseY);
        } else if (activeTab == 2) {
            renderBattleRecorder(ctx, mouseX, mouseY);
        } else {
            renderEntityLook(ctx, mouseX, mouseY);
        }
    }

    private void drawTab(class_332 ctx, int tx, int ty, int tw, int th, String text, boolean active, int id) {
        int col = active ? 0x603FB2E1 : 0x30FFFFFF;
        ModernRenderer.drawGlassRect(ctx, tx, ty, tw, th, 4, col);
        ctx.method_25300(this.field_22793, (active ? "§b" : "§7") + text, tx + tw / 2, ty + (th - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Two equal columns: guiWidth 760 gives colWidth 350 and a right column at guiX + 380. The
     * click handler recomputes colWidth, rightX and bottomY to locate the logger, dump and balance
     * buttons, so these three must stay in step.
     */
    private void renderDashboard(class_332 ctx, int mouseX, int mouseY) {
        int colWidth = (guiWidth - 60) / 2;
        int leftX = guiX + 20;
        int rightX = guiX + 30 + colWidth;
        int startY = guiY + 45;

        // Left Col: World Info
        ctx.method_51433(this.field_22793, "§e§lENVIRONMENT", leftX, startY, 0xFFFFFFFF, true);
        // Shows None when field_1687 is null instead of dereferencing it.
        String worldName = this.field_22787.field_1687 != null ? this.field_22787.field_1687.method_27983().method_29177().toString() : "None";
        drawDataRow(ctx, "World:", worldName, leftX, startY + 15);
        drawDataRow(ctx, "Instance:", PortalTeamsDevTool.getLastInstanceName(), leftX, startY + 30);
        drawDataRow(ctx, "Trainers Here:", String.valueOf(PortalTeamsDevTool.getTrainerCount()), leftX, startY + 45);
        
        ctx.method_51433(this.field_22793, "§7History:", leftX, startY + 62, 0xFFAAAAAA, false);
        List<String> visited = PortalTeamsDevTool.getVisitedInstances();
        int hInfoY = startY + 74;
        // Lists only the last four visited instances: with six entries the loop runs i = 2 to 5.
        // Names longer than 30 characters are cut to 27 plus an ellipsis.
        for (int i = Math.max(0, visited.size() - 4); i < visited.size(); i++) {
            String v = visited.get(i);
            if (v.length() > 30) v = v.substring(0, 27) + "...";
            ctx.method_51433(this.field_22793, "§8> §7" + v, leftX + 5, hInfoY, 0xFFFFFFFF, false);
            hInfoY += 12;
        }

        int performanceY = startY + 132;
        // The whole performance block is skipped when 24 pixels or fewer remain between it and the
        // bottom button bar.
        int availableHeight = guiY + guiHeight - 40 - performanceY;
        if (availableHeight > 24) {
            ctx.method_51433(this.field_22793, "§d§lPERFORMANCE", leftX, performanceY, 0xFFFFFFFF, true);
            if (!ClientPerfTelemetry.isEnabled()) {
                ctx.method_51433(this.field_22793, "§8Enable debugLogs to collect timings", leftX, performanceY + 14, 0xFF888888, false);
            } else {
                // Heap in use is total minus free memory, shown against the maximum; dividing by
                // 1048576 turns bytes into MiB.
                Runtime talkieRuntime = Runtime.getRuntime();
                long heap = talkieRuntime.totalMemory() - talkieRuntime.freeMemory();
                // Sums the tracked texture bytes reported by each cache, and below sums their
                // pending load queues, so the two lines show totals across all of them.
                long dynamicBytes = NpcSkinLoader.dynamicBytes()
                    + PokeQuizTextureCache.dynamicBytes()
                    + LoupGarouTextureCache.dynamicBytes()
                    + CinematicAssetManager.dynamicBytes()
                    + PhoneTextureManager.dynamicBytes()
                    + GoogleSheetsSync.dynamicTextureBytes();
                int queuedLoads = NpcSkinLoader.queuedLoads()
                    + PokeQuizTextureCache.queuedLoads()
                    + LoupGarouTextureCache.queuedLoads()
                    + CinematicAssetManager.pendingLoads();
                ctx.method_51433(this.field_22793, String.format(Locale.ROOT, "§7Heap §f%.1f/%.1f MiB", heap / 1048576.0, talkieRuntime.maxMemory() / 1048576.0), leftX, performanceY + 14, 0xFFFFFFFF, false);
                ctx.method_51433(this.field_22793, String.format(Locale.ROOT, "§7Tracked textures §f%.1f MiB §8· decode %.1f MiB", dynamicBytes / 1048576.0, BudgetedNativeImage.pendingKiB() / 1024.0), leftX, performanceY + 26, 0xFFFFFFFF, false);
                ctx.method_51433(this.field_22793, "§7Queues §ftex " + queuedLoads
                    + " §8· net " + AssetPersistenceManager.activeDownloads()
                    + " §8· evt " + EphemeralActivityTracker.pendingEventCount()
                    + "/" + EphemeralActivityTracker.inFlightEventCount(), leftX, performanceY + 38, 0xFFFFFFFF, false);
                // Values are read by the fixed keys queued, CRITICAL and rejected; a key absent
                // from the map is concatenated as the text null.
                Map<String, Long> http = SharedHttpClient.networkMetrics();
                ctx.method_51433(this.field_22793, "§7HTTP §f" + http.get("queued") + " queued §8· critical " + http.get("CRITICAL") + " · rejected " + http.get("rejected"), leftX, performanceY + 50, 0xFFFFFFFF, false);

                List<ClientPerfTelemetry.Snapshot> metrics = ClientPerfTelemetry.snapshot();
                if (metrics.isEmpty()) {
                    ctx.method_51433(this.field_22793, "§8Waiting for samples...", leftX, performanceY + 64, 0xFF888888, false);
                } else {
                    // At most four metric lines fit. With guiHeight 468, performanceY is guiY +
                    // 177, so (468 - 110 - 177) / 12 = 15, capped at 4; max(1, ...) keeps at least
                    // one line on short panels.
                    int maxLines = Math.max(1, Math.min(4, (guiY + guiHeight - 110 - performanceY) / 12));
                    for (int i = 0; i < Math.min(maxLines, metrics.size()); i++) {
                        ClientPerfTelemetry.Snapshot metric = metrics.get(i);
                        String text = String.format(Locale.ROOT, "§7%s §f%.1f/%.1f µs §8×%d", metric.name(), metric.averageMicros(), metric.maxMicros(), metric.samples());
                        ctx.method_51433(this.field_22793, this.field_22793.method_27523(text, colWidth), leftX, performanceY + 64 + i * 12, 0xFFFFFFFF, false);
                    }
                }
            }
        }

        // Right Col: Item Info
        ctx.method_51433(this.field_22793, "§a§lITEM INSPECTOR", rightX, startY, 0xFFFFFFFF, true);
        // With no player, the shared empty stack is used, which leads to the Hand empty branch
        // below.
        class_1799 stack = this.field_22787.field_1724 != null ? this.field_22787.field_1724.method_5998(class_1268.field_5808) : class_1799.field_8037;
        if (!stack.method_7960()) {
            ctx.method_51427(stack, rightX, startY + 15);
            ctx.method_51433(this.field_22793, "§f" + stack.method_7964().getString(), rightX + 22, startY + 18, 0xFFFFFFFF, false);
            
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            drawDataRow(ctx, "ID:", id.toString(), rightX, startY + 35);
            
            // Custom Model Data detection
            String modelVal = "None";
            // When the component field_49637 is present its value is shown directly. Otherwise the
            // first component whose registry id contains model, cmd or skin is shown, cut to 22
            // characters plus an ellipsis once it exceeds 25, and None remains if nothing matches.
            if (!stack.method_57353().method_57832(class_9334.field_49637)) {
                for (class_9336<?> entry : stack.method_57353()) {
                    String key = class_7923.field_49658.method_10221(entry.comp_2443()).toString().toLowerCase();
                    if (key.contains("model") || key.contains("cmd") || key.contains("skin")) {
                        modelVal = "§e(Custom) §f" + entry.comp_2444().toString();
                        if (modelVal.length() > 25) modelVal = modelVal.substring(0, 22) + "...";
                        break;
                    }
                }
            } else {
                modelVal = stack.method_57353().method_57829(class_9334.field_49637).toString();
            }
            drawDataRow(ctx, "Model Data:", modelVal, rightX, startY + 47);

            // Tooltip Analysis (Rarity/Note)
            String rarity = "???";
            String note = "???";
            // Rarity and note come from tooltip lines labelled Rarity:, Rareté: or Note:, keeping
            // the text between the first and second colon, with later matches overwriting earlier
            // ones. Any exception, including a line that ends at its colon, where index 1 does not
            // exist, stops the scan and leaves the unfilled values at ???.
            try {
                List<class_2561> tooltip = stack.method_7950(class_1792.class_9635.method_59528(this.field_22787.field_1687), this.field_22787.field_1724, class_1836.field_41070);
                for (class_2561 t : tooltip) {
                    String s = t.getString();
                    if (s.contains("Rareté:") || s.contains("Rarity:")) rarity = s.split(":")[1].trim();
                    if (s.contains("Note:")) note = s.split(":")[1].trim();
                }
            } catch (Exception ignored) {}
            
            drawDataRow(ctx, "Rarity:", rarity, rightX, startY + 59);
            drawDataRow(ctx, "Note:", note, rightX, startY + 71);

            // Quick Actions for Item
            drawButton(ctx, rightX, startY + 85, 80, 15, "§aRegister Item", 0x4055FF55, mouseX, mouseY);
        } else {
            ctx.method_51433(this.field_22793, "§8(Hand empty)", rightX, startY + 20, 0xFF888888, false);
        }

        // Bottom Bar: Quick Actions / Logger
        int bottomY = guiY + guiHeight - 35;
        boolean isRecording = PortalTeamsDevTool.isInteractionLoggerEnabled();
        drawButton(ctx, rightX, bottomY, colWidth, 20, isRecording ? "§cStop Logger" : "§aStart Logger", isRecording ? 0x40FF5555 : 0x4055FF55, mouseX, mouseY);
        drawButton(ctx, leftX, bottomY, colWidth, 20, "§bFull Dump (Chat)", 0x403FB2E1, mouseX, mouseY);
        
        // Balance counter
        String balText = PortalTeamsDevTool.isWaitingForBalance() ? "§7Fetching..." : "§6Bal: §f" + PortalTeamsDevTool.getBalance();
        drawButton(ctx, guiX + guiWidth - 120, guiY + 42, 100, 15, balText, 0x40FFCC33, mouseX, mouseY);
    }

    /**
     * Draws at most ten rows. The offset starts at 5, grows by 13, and the loop stops once it
     * passes 125, so rows sit at offsets 5 to 122 and the last ends at 134, inside the 140 px box.
     * The click handler walks the same sequence to map a click to an entry.
     */
    private void renderRegistry(class_332 ctx, int mouseX, int mouseY) {
        ctx.method_51433(this.field_22793, "§d§lDEV DATA REGISTRY", guiX + 20, guiY + 45, 0xFFFFFFFF, true);
        
        int listX = guiX + 20;
        int listY = guiY + 60;
        int listW = 180;
        int listH = 140;
        
        ModernRenderer.drawGlassRect(ctx, listX, listY, listW, listH, 4, 0x20FFFFFF);
        
        List<PortalTeamsDevTool.DevRegistryEntry> entries = PortalTeamsDevTool.getRegistryEntries();
        int offset = 5;
        
        for (PortalTeamsDevTool.DevRegistryEntry e : entries) {
            // Uses the same id, type and timestamp key as the post-update lookup in the click
            // handler.
            boolean isSelected = selectedRegistryEntry != null && selectedRegistryEntry.id().equals(e.id()) && selectedRegistryEntry.type().equals(e.type()) && selectedRegistryEntry.timestamp() == e.timestamp();
            // Hover highlighting applies only to unselected rows; the transparent value 0 means no
            // fill is drawn.
            int itemColor = isSelected ? 0x403FB2E1 : (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY + offset && mouseY <= listY + offset + 12 ? 0x20FFFFFF : 0x00000000);
            
            if (itemColor != 0) ctx.method_25294(listX + 2, listY + offset, listX + listW - 2, listY + offset + 12, itemColor);
            
            String typeIcon = switch(e.type()) {
                case "ENTITY" -> "§eE";
                case "INSTANCE" -> "§bI";
                case "ITEM" -> "§aT";
                default -> "§7?";
            };
            
            String display = typeIcon + " §f" + e.getDisplayName();
            // The 28-character limit counts the icon and formatting codes too, so the visible name
            // is a few characters shorter.
            if (display.length() > 28) display = display.substring(0, 25) + "...";
            
            ctx.method_51433(this.field_22793, display, listX + 5, listY + offset + 2, 0xFFFFFFFF, false);
            offset += 13;
            if (offset > listH - 15) break;
        }

        // Details Panel
        if (selectedRegistryEntry != null) {
            int detX = guiX + 220;
            int detY = guiY + 60;
            ctx.method_51433(this.field_22793, "§b" + selectedRegistryEntry.type() + " Details", detX, detY, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Info: §f" + selectedRegistryEntry.subType(), detX, detY + 15, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7ID/UUID:", detX, detY + 30, 0xFFFFFFFF, false);
            String idTxt = selectedRegistryEntry.id();
            if (idTxt.length() > 25) idTxt = idTxt.substring(0, 22) + "...";
            ctx.method_51433(this.field_22793, "§8" + idTxt, detX, detY + 40, 0xFFFFFFFF, false);
            
            ctx.method_51433(this.field_22793, "§bName Entry:", detX + 10, guiY + 165, 0xFFFFFFFF, false);
            // method_25394 already set this visibility before rendering; this keeps the box shown
            // for as long as an entry is selected.
            nameField.method_1862(true);
            
            drawButton(ctx, detX + 10, guiY + 200, 65, 20, "§aUpdate", 0x4055FF55, mouseX, mouseY);
            drawButton(ctx, detX + 85, guiY + 200, 65, 20, "§bExport", 0x403FB2E1, mouseX, mouseY);
        } else {
            nameField.method_1862(false);
            ctx.method_25300(this.field_22793, "§8Select an entry to name it", guiX + 300, guiY + 100, 0xFFFFFFFF);
            drawButton(ctx, guiX + 230, guiY + 200, 140, 20, "§bExport All to File", 0x403FB2E1, mouseX, mouseY);
        }
    }

    /**
     * Reads state and counters from BattleDiagnosticRecorder every frame without caching, so the
     * panel follows the recorder as it changes state.
     */
    private void renderBattleRecorder(class_332 ctx, int mouseX, int mouseY) {
        boolean en = LanguageUtil.isEnglish();
        BattleDiagnosticRecorder.State state = BattleDiagnosticRecorder.getState();
        int left = guiX + 20;
        int top = guiY + 43;
        int width = guiWidth - 40;

        ctx.method_51433(this.field_22793, "§c§lBATTLE REGISTER LOG", left, top, 0xFFFFFFFF, true);

        // The switch covers all four states, which is why no default branch is needed.
        String stateText = switch (state) {
            case IDLE -> "§7IDLE";
            case ARMED -> "§eARMED - " + (en ? "waiting for battle" : "en attente du combat");
            case RECORDING -> "§cREC";
            case FINALIZING -> "§b" + (en ? "SAVING" : "SAUVEGARDE");
        };
        ModernRenderer.drawGlassRect(ctx, left, top + 14, width, 65, 6, 0x251F2937);
        // The left accent bar is red only while RECORDING and blue in every other state.
        ctx.method_25294(left + 1, top + 20, left + 4, top + 72, state == BattleDiagnosticRecorder.State.RECORDING ? 0xFFFF4040 : 0xFF38BDF8);
        drawDataRow(ctx, en ? "Status:" : "Statut :", stateText, left + 10, top + 22);
        drawDataRow(ctx, en ? "Duration:" : "Durée :", formatDuration(BattleDiagnosticRecorder.getElapsedMs()), left + 10, top + 35);
        drawDataRow(ctx, en ? "Events:" : "Événements :", BattleDiagnosticRecorder.getEventCount() + " (drop " + BattleDiagnosticRecorder.getDroppedEvents() + ")", left + 10, top + 48);
        String format = BattleDiagnosticRecorder.getDetectedFormat();
        // A null or blank format or battle id shows as -, and longer values are cut by compact to
        // 32 and 24 characters.
        drawDataRow(ctx, "Format:", format == null || format.isBlank() ? "-" : compact(format, 32), left + 185, top + 22);
        String battleId = BattleDiagnosticRecorder.getDetectedBattleId();
        drawDataRow(ctx, "Battle ID:", battleId == null || battleId.isBlank() ? "-" : compact(battleId, 24), left + 185, top + 35);
        drawDataRow(ctx, en ? "Last:" : "Dernier :", compact(BattleDiagnosticRecorder.getLastEventType(), 24), left + 185, top + 48);

        boolean wolfMode = false;
        // Any failure reading the config, even a non-Exception Throwable, leaves wolfMode false;
        // both branches of the label say the recorder is available.
        try { wolfMode = VelneZaConfig.get().werewolfMode; } catch (Throwable ignored) {}
        ctx.method_51433(this.field_22793, (wolfMode ? "§d" : "§7") + (en ? "Werewolf mode: " : "Mode Werewolf : ") + (wolfMode ? (en ? "ACTIVE - recorder enabled" : "ACTIF - recorder disponible") : (en ? "OFF - recorder enabled" : "INACTIF - recorder disponible")), left, top + 87, 0xFFFFFFFF, false);

        // Shows the file being written if any, otherwise the last saved file, otherwise the output
        // directory, always as an absolute path shortened in the middle to 52 characters.
        Path displayedPath = BattleDiagnosticRecorder.getCurrentFile();
        if (displayedPath == null) displayedPath = BattleDiagnosticRecorder.getLastSavedFile();
        String path = displayedPath == null ? BattleDiagnosticRecorder.getOutputDirectory().toAbsolutePath().toString() : displayedPath.toAbsolutePath().toString();
        ctx.method_51433(this.field_22793, "§7" + (en ? "File: " : "Fichier : ") + "§f" + compactMiddle(path, 52), left, top + 101, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "§8" + (en ? "Local only · no token, inventory or player chat is recorded." : "Local uniquement · aucun token, inventaire ou chat joueur enregistré."), left, top + 114, 0xFFFFFFFF, false);

        // The click handler repeats this geometry: two half-width buttons with an 8 px gap, and a
        // full-width folder button 24 px below.
        int buttonsY = guiY + guiHeight - 55;
        int gap = 8;
        int buttonWidth = (width - gap) / 2;
        // IDLE offers start, FINALIZING shows saving, and ARMED or RECORDING offer stop and save,
        // matching the branches the click handler takes.
        String primaryText = switch (state) {
            case IDLE -> en ? "§aStart recording" : "§aDémarrer REC";
            case FINALIZING -> en ? "§bSaving..." : "§bSauvegarde...";
            default -> en ? "§cStop & Save" : "§cArrêter & sauvegarder";
        };
        drawButton(ctx, left, buttonsY, buttonWidth, 20, primaryText, state == BattleDiagnosticRecorder.State.IDLE ? 0x4055FF55 : 0x40FF5555, mouseX, mouseY);
        drawButton(ctx, left + buttonWidth + gap, buttonsY, buttonWidth, 20, en ? "§eDump snapshot" : "§eDump instantané", 0x40FFCC33, mouseX, mouseY);
        drawButton(ctx, left, buttonsY + 24, width, 18, en ? "§bOpen battle-recordings folder" : "§bOuvrir le dossier battle-recordings", 0x403FB2E1, mouseX, mouseY);
    }

    /**
     * Calls enableTracking and refreshEntityData every frame, so tracking stays on while this tab
     * is shown and the cached lists are at most about 250 ms old.
     */
    private void renderEntityLook(class_332 ctx, int mouseX, int mouseY) {
        boolean en = LanguageUtil.isEnglish();
        EntityLookManager.enableTracking();
        refreshEntityData();
        EntityLookManager.Stats stats = EntityLookManager.stats();
        int left = guiX + 20;
        int top = guiY + 40;
        int right = guiX + guiWidth - 20;

        ctx.method_51433(this.field_22793, "§b§lENTITY LOOK", left, top + 3, 0xFFFFFFFF, true);
        // Shows rendered/clientTotal when both are non-negative, otherwise falls back to the
        // loaded count alone.
        String entityCount = stats.rendered() >= 0 && stats.clientTotal() >= 0 ? stats.rendered() + "/" + stats.clientTotal() : String.valueOf(stats.loaded());
        // Below a guiWidth of 590 the observed and recently unloaded counts are dropped to fit the
        // header.
        String counter = guiWidth < 590
                ? "§a" + entityCount + " §f" + (en ? "rendered/loaded" : "rendues/chargées")
                : "§a" + entityCount + " §f" + (en ? "rendered/loaded" : "rendues/chargées") + " §7· §e" + stats.observedTotal() + " §f" + (en ? "observed" : "observées") + " §7· " + stats.recentlyUnloaded() + " " + (en ? "recently unloaded" : "récemment déchargées");
        ctx.method_51433(this.field_22793, counter, left + 88, top + 3, 0xFFFFFFFF, false);

        int controlsY = top + 23;
        int gap = 6;
        // Five equal buttons with 6 px gaps: an inner width of 720 gives (720 - 24) / 5 = 139 px
        // each. Below 90 px, shorter labels are used. The click handler recomputes this width to
        // hit-test the same five slots.
        int buttonWidth = Math.max(40, (right - left - gap * 4) / 5);
        boolean compactControls = buttonWidth < 90;
        drawButton(ctx, left, controlsY, buttonWidth, 18, EntityLookManager.isFreecamActive() ? "§c" + (en ? "Exit freecam" : "Quitter freecam") : "§a" + (en ? "Freecam" : "Freecam"), EntityLookManager.isFreecamActive() ? 0x50EF4444 : 0x504ADE80, mouseX, mouseY);
        drawButton(ctx, left + buttonWidth + gap, controlsY, buttonWidth, 18, (EntityLookManager.isHeatmapEnabled() ? "§a" : "§7") + (compactControls ? (en ? "Heat" : "Therm.") : (en ? "Heatmap" : "Carte thermique")), EntityLookManager.isHeatmapEnabled() ? 0x504ADE80 : 0x303F4B5B, mouseX, mouseY);
        drawButton(ctx, left + (buttonWidth + gap) * 2, controlsY, buttonWidth, 18, (EntityLookManager.isGlowingEnabled() ? "§d" : "§7") + (compactControls ? "Glow" : (en ? "Entity glow" : "Surbrillance")), EntityLookManager.isGlowingEnabled() ? 0x50C084FC : 0x303F4B5B, mouseX, mouseY);
        drawButton(ctx, left + (buttonWidth + gap) * 3, controlsY, buttonWidth, 18, (EntityLookManager.isShowRecent() ? "§e" : "§7") + (compactControls ? (en ? "Recent" : "Récentes") : (en ? "Recent ghosts" : "Déchargées")), EntityLookManager.isShowRecent() ? 0x50EAB308 : 0x303F4B5B, mouseX, mouseY);
        drawButton(ctx, left + (buttonWidth + gap) * 4, controlsY, buttonWidth, 18, "§b" + (compactControls ? "JSON" : (en ? "Export JSON" : "Exporter JSON")), 0x403FB2E1, mouseX, mouseY);

        // panelTop works out to guiY + 88, the constant the scroll and drag handlers use directly,
        // so changing top or controlsY here needs the same change there.
        int panelTop = controlsY + 25;
        int panelBottom = guiY + guiHeight - 50;
        int groupWidth = Math.max(150, Math.min(220, (guiWidth - 50) / 3));
        int groupX = left;
        int separatorGap = 8;
        int listX = groupX + groupWidth + separatorGap;
        int listWidth = right - listX;

        ModernRenderer.drawGlassRect(ctx, groupX, panelTop, groupWidth, panelBottom - panelTop, 6, 0x221F2937);
        ModernRenderer.drawGlassRect(ctx, listX, panelTop, listWidth, panelBottom - panelTop, 6, 0x221F2937);

        int modeY = panelTop + 5;
        // Three mode buttons share the group width minus 16 px of padding: groupWidth 220 gives 68
        // px each.
        int modeWidth = (groupWidth - 16) / 3;
        drawMiniMode(ctx, groupX + 4, modeY, modeWidth, "Cat.", EntityLookManager.GroupMode.CATEGORY, mouseX, mouseY);
        drawMiniMode(ctx, groupX + 8 + modeWidth, modeY, modeWidth, "Type", EntityLookManager.GroupMode.TYPE, mouseX, mouseY);
        drawMiniMode(ctx, groupX + 12 + modeWidth * 2, modeY, modeWidth, en ? "Item" : "Objet", EntityLookManager.GroupMode.ITEM, mouseX, mouseY);

        // Equals panelTop + 26, the value the click, scroll and drag handlers use for the top of
        // the group list.
        int groupListTop = modeY + 21;
        int groupListBottom = panelBottom - 5;
        int groupRowHeight = 15;
        // With guiHeight 468 the list spans guiY + 114 to guiY + 413, 19 rows of 15 px. The scroll
        // range counts groups plus the All entities row, so 30 groups give maxGroupScroll 31 - 19
        // = 12. The stored scroll is clamped because groups may shrink after a refresh.
        int groupVisibleRows = Math.max(1, (groupListBottom - groupListTop) / groupRowHeight);
        int maxGroupScroll = Math.max(0, entityGroups.size() + 1 - groupVisibleRows);
        entityGroupScroll = Math.min(entityGroupScroll, maxGroupScroll);
        ctx.method_44379(groupX + 2, groupListTop, groupX + groupWidth - 2, groupListBottom);
        int rowY = groupListTop;
        int visibleIndex = 0;
        // The All entities row is index 0 and is drawn only when not scrolled; visibleIndex then
        // numbers groups from 1. With entityGroupScroll 2 the first group is skipped and the
        // second is drawn at the top.
        if (entityGroupScroll == 0) {
            drawGroupRow(ctx, groupX + 4, rowY, groupWidth - 12, en ? "All entities" : "Toutes les entités", stats.loaded(), stats.retained(), entityGroup.isBlank(), mouseX, mouseY);
            rowY += groupRowHeight;
        }
        visibleIndex++;
        for (EntityLookManager.GroupCount group : entityGroups) {
            if (visibleIndex++ < entityGroupScroll) {
                continue;
            }
            // Stops before a 14 px row would cross the bottom of the list area.
            if (rowY + 14 > groupListBottom) {
                break;
            }
            drawGroupRow(ctx, groupX + 4, rowY, groupWidth - 12, friendlyGroup(group.key()), group.loaded(), group.retained(), group.key().equals(entityGroup), mouseX, mouseY);
            rowY += groupRowHeight;
        }
        ctx.method_44380();
        drawScrollbar(ctx, groupX + groupWidth - 6, groupListTop, groupListBottom - groupListTop, entityGroups.size() + 1, groupVisibleRows, entityGroupScroll, maxGroupScroll, draggingEntityGroup);

        String selectedGroupLabel = entityGroup.isBlank() ? (en ? "All entities" : "Toutes les entités") : friendlyGroup(entityGroup);
        ctx.method_51433(this.field_22793, "§f§l" + compact(selectedGroupLabel, 36), listX + 7, panelTop + 7, 0xFFFFFFFF, false);
        // The bottom 47 px of the panel are kept for the detail box. With guiHeight 468 the list
        // runs from guiY + 110 to guiY + 371, which gives 261 / 18 = 14 rows.
        int entityListTop = panelTop + 22;
        int selectedPanelHeight = 47;
        int entityListBottom = panelBottom - selectedPanelHeight;
        int entityRowHeight = 18;
        int entityVisibleRows = Math.max(1, (entityListBottom - entityListTop) / entityRowHeight);
        int maxEntityScroll = Math.max(0, visibleEntities.size() - entityVisibleRows);
        entityScroll = Math.min(entityScroll, maxEntityScroll);
        ctx.method_44379(listX + 2, entityListTop, listX + listWidth - 2, entityListBottom);
        int entityY = entityListTop;
        // Each row needs 17 px below its top, so a partial last row is not drawn.
        for (int i = entityScroll; i < visibleEntities.size() && entityY + 17 <= entityListBottom; i++, entityY += entityRowHeight) {
            EntityLookManager.EntitySnapshot entity = visibleEntities.get(i);
            boolean active = entity.uuid().equals(selectedEntity);
            boolean hovered = mouseX >= listX + 4 && mouseX <= listX + listWidth - 10 && mouseY >= entityY && mouseY <= entityY + 16;
            if (active || hovered) {
                ctx.method_25294(listX + 4, entityY, listX + listWidth - 10, entityY + 16, active ? 0x6038BDF8 : 0x25FFFFFF);
            }
            // A filled green dot marks a loaded entity; a grey ring marks a retained, unloaded
            // one.
            String loadedMark = entity.loaded() ? "§a●" : "§8○";
            // Falls back to the type id when the entity has a blank name.
            String name = entity.name().isBlank() ? entity.typeId() : entity.name();
            // The name budget grows with list width: listWidth 492 gives (492 - 185) / 6 = 51
            // characters, with a floor of 16. The type column starts at listX + max(105, 206) and
            // the distance sits 55 px from the right edge.
            ctx.method_51433(this.field_22793, loadedMark + " §f" + compact(name, Math.max(16, (listWidth - 185) / 6)), listX + 7, entityY + 2, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7" + compact(entity.typeId(), 27), listX + Math.max(105, listWidth / 2 - 40), entityY + 2, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§b" + String.format(Locale.ROOT, "%.1fm", entity.distance()), listX + listWidth - 55, entityY + 2, 0xFFFFFFFF, false);
        }
        ctx.method_44380();
        drawScrollbar(ctx, listX + listWidth - 7, entityListTop, entityListBottom - entityListTop, visibleEntities.size(), entityVisibleRows, entityScroll, maxEntityScroll, draggingEntityList);

        // Null when nothing is selected or when the selected UUID is not in the current filtered
        // list.
        EntityLookManager.EntitySnapshot selected = selectedEntity();
        int detailY = entityListBottom + 4;
        ctx.method_25294(listX + 5, detailY, listX + listWidth - 5, detailY + selectedPanelHeight - 7, 0x28111827);
        if (selected == null) {
            ctx.method_51433(this.field_22793, "§8" + (en ? "Select an entity for coordinates and identifiers." : "Sélectionnez une entité pour ses coordonnées et identifiants."), listX + 10, detailY + 13, 0xFFFFFFFF, false);
        } else {
            ctx.method_51433(this.field_22793, "§b" + selected.uuid() + " §8#" + selected.networkId(), listX + 10, detailY + 5, 0xFFFFFFFF, false);
            String position = String.format(Locale.ROOT, "%.1f, %.1f, %.1f", selected.x(), selected.y(), selected.z());
            ctx.method_51433(this.field_22793, "§7Pos: §f" + position + "  §7Cat: §f" + friendlyGroup(selected.category()), listX + 10, detailY + 17, 0xFFFFFFFF, false);
            // The third detail line appears only for entities with a non-blank item id.
            if (!selected.itemId().isBlank()) {
                ctx.method_51433(this.field_22793, "§7Item: §f" + selected.itemId(), listX + 10, detailY + 29, 0xFFFFFFFF, false);
            }
        }

        ctx.method_51433(this.field_22793, "§8" + (en ? "Client-observed only · unloaded rows retained for this instance/session · heatmap: green → red" : "Observées par le client · déchargées gardées pour cette instance/session · densité : vert → rouge"), left, guiY + guiHeight - 38, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "§8" + (en ? "The server may hold entities that it never sends to this client." : "Le serveur peut contenir des entités qu’il n’envoie jamais à ce client."), left, guiY + guiHeight - 25, 0xFFFFFFFF, false);
    }

    /**
     * Rebuilds both cached lists from a single snapshot call. It returns early only when the
     * manager's revision is unchanged and fewer than 250 ms have passed, so a new revision or
     * elapsed time each trigger a rebuild. Handlers that change the grouping, filter, search or
     * recent toggle write -1 to entityDataMapRevision to fail the revision check.
     */
    private void refreshEntityData() {
        long now = System.currentTimeMillis();
        long mapRevision = EntityLookManager.revision();
        if (mapRevision == entityDataMapRevision && now - entityDataUpdatedAt < 250L) {
            return;
        }
        entityDataMapRevision = mapRevision;
        entityDataUpdatedAt = now;
        // The argument follows the recent-ghosts toggle, which is why that toggle also invalidates
        // the cache.
        List<EntityLookManager.EntitySnapshot> all = EntityLookManager.snapshots(EntityLookManager.isShowRecent());
        // Per group key, index 0 counts loaded entities and index 1 counts every snapshot, loaded
        // or retained.
        Map<String, int[]> counts = new HashMap<>();
        for (EntityLookManager.EntitySnapshot entity : all) {
            int[] row = counts.computeIfAbsent(EntityLookManager.groupKey(entity, entityGroupMode), ignored -> new int[2]);
            if (entity.loaded()) row[0]++;
            row[1]++;
        }
        // Sorted by retained count descending, ties broken by key. Example: npcs with 3 loaded of
        // 5 comes before players with 2 of 2, and two groups of 4 order alphabetically.
        entityGroups = counts.entrySet().stream()
            .map(entry -> new EntityLookManager.GroupCount(entry.getKey(), entry.getValue()[0], entry.getValue()[1]))
            .sorted(Comparator.comparingInt(EntityLookManager.GroupCount::retained).reversed().thenComparing(EntityLookManager.GroupCount::key))
            .toList();
        // The query is trimmed and lower-cased with Locale.ROOT so matching does not depend on the
        // default locale.
        String query = entitySearch == null ? "" : entitySearch.method_1882().trim().toLowerCase(Locale.ROOT);
        // Group filtering and search both apply. The search matches a substring of name, type id,
        // category, item id and UUID joined by spaces, so a query can span two adjacent fields.
        visibleEntities = all.stream()
            .filter(entity -> entityGroup.isBlank() || entityGroup.equals(EntityLookManager.groupKey(entity, entityGroupMode)))
            .filter(entity -> query.isBlank() || (entity.name() + " " + entity.typeId() + " " + entity.category() + " " + entity.itemId() + " " + entity.uuid()).toLowerCase(Locale.ROOT).contains(query))
            .toList();
        // Keeps the scroll within [0, size - 1]; renderEntityLook then tightens it to size minus
        // visible rows.
        entityScroll = Math.max(0, Math.min(entityScroll, Math.max(0, visibleEntities.size() - 1)));
    }

    /**
     * Linear search over visibleEntities by UUID, so an entity outside the current group or search
     * yields null.
     */
    private net.velneza.client.debug.EntityLookManager.EntitySnapshot selectedEntity() {
        if (selectedEntity == null) {
            return null;
        }
        for (EntityLookManager.EntitySnapshot entity : visibleEntities) {
            if (entity.uuid().equals(selectedEntity)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Highlights the button whose mode equals entityGroupMode; the click handler uses the same
     * three slots.
     */
    private void drawMiniMode(class_332 ctx, int bx, int by, int bw, String label, EntityLookManager.GroupMode mode, int mouseX, int mouseY) {
        boolean active = entityGroupMode == mode;
        drawButton(ctx, bx, by, bw, 16, (active ? "§b" : "§7") + label, active ? 0x5038BDF8 : 0x251F2937, mouseX, mouseY);
    }

    /**
     * The label budget is (gw - 60) / 6 characters with a floor of 10: a 208 px row allows 24.
     * Counts show loaded in green and retained in yellow.
     */
    private void drawGroupRow(class_332 ctx, int gx, int gy, int gw, String label, int loaded, int retained, boolean active, int mouseX, int mouseY) {
        boolean hovered = mouseX >= gx && mouseX <= gx + gw && mouseY >= gy && mouseY <= gy + 14;
        if (active || hovered) {
            ctx.method_25294(gx, gy, gx + gw, gy + 14, active ? 0x5038BDF8 : 0x20FFFFFF);
        }
        ctx.method_51433(this.field_22793, (active ? "§b" : "§f") + compact(label, Math.max(10, (gw - 60) / 6)), gx + 4, gy + 3, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "§a" + loaded + "§7/§e" + retained, gx + gw - 50, gy + 3, 0xFFFFFFFF, false);
    }

    /**
     * Draws nothing when all rows fit. The handle height is proportional with a 16 px floor: a 200
     * px track showing 10 of 40 rows gives 50 px, and scroll 15 of max 30 puts it (200 - 50) * 15
     * / 30 = 75 px down. long arithmetic keeps the products from overflowing int.
     */
    private void drawScrollbar(class_332 ctx, int sx, int sy, int sh, int totalRows, int visibleRows, int scroll, int maxScroll, boolean dragging) {
        if (totalRows <= visibleRows || maxScroll <= 0) {
            return;
        }
        ctx.method_25294(sx, sy, sx + 3, sy + sh, 0x251F2937);
        int handleH = Math.max(16, (int) ((long) sh * visibleRows / totalRows));
        int handleY = sy + (int) ((long) (sh - handleH) * scroll / maxScroll);
        ctx.method_25294(sx, handleY, sx + 3, handleY + handleH, dragging ? 0xFF67E8F9 : 0xFF38BDF8);
    }

    /**
     * Maps the known category keys to localized labels; any other key, such as a type or item id,
     * is returned unchanged, and null or blank gives -.
     */
    private static String friendlyGroup(String key) {
        if (key == null || key.isBlank()) {
            return "-";
        }
        return switch (key) {
            case "players" -> LanguageUtil.isEnglish() ? "Players" : "Joueurs";
            case "npcs" -> "NPC";
            case "pokemon" -> "Pokémon";
            case "plushies" -> LanguageUtil.isEnglish() ? "Plushies" : "Peluches";
            case "dropped_items" -> LanguageUtil.isEnglish() ? "Dropped items" : "Objets au sol";
            case "projectiles" -> LanguageUtil.isEnglish() ? "Projectiles" : "Projectiles";
            case "vehicles" -> LanguageUtil.isEnglish() ? "Vehicles" : "Véhicules";
            case "armor_stands" -> LanguageUtil.isEnglish() ? "Armor stands" : "Porte-armures";
            case "item_frames" -> LanguageUtil.isEnglish() ? "Item frames" : "Cadres";
            case "displays" -> "Displays";
            case "living_entities" -> LanguageUtil.isEnglish() ? "Living entities" : "Entités vivantes";
            case "other" -> LanguageUtil.isEnglish() ? "Other" : "Autres";
            case "(no item)" -> LanguageUtil.isEnglish() ? "No item" : "Sans objet";
            default -> key;
        };
    }

    /**
     * Whole seconds as minutes:seconds: 125000 ms gives 02:05 and 3700000 ms gives 61:40, since
     * minutes are not capped at an hour. Negative input shows 00:00.
     */
    private static String formatDuration(long ms) {
        long seconds = Math.max(0, ms / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Null or blank gives -. Longer strings keep max - 3 characters plus an ellipsis, so
     * compact("abcdefghij", 8) gives abcde..., 8 characters. For max at 3 or below, at least one
     * character is kept.
     */
    private static String compact(String value, int max) {
        if (value == null || value.isBlank()) {
            return "-";
        }
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 3)) + "...";
    }

    /**
     * Keeps both ends of a long path: max 52 gives side 24, so a 60-character value becomes its
     * first 24 and last 24 characters around an ellipsis, 51 in all. Null gives the empty string.
     */
    private static String compactMiddle(String value, int max) {
        if (value == null || value.length() <= max) {
            return value == null ? "" : value;
        }
        int side = Math.max(1, (max - 3) / 2);
        return value.substring(0, side) + "..." + value.substring(value.length() - side);
    }

    /**
     * The value starts 4 px after the measured label width, so values align per row but not across
     * rows with different labels.
     */
    private void drawDataRow(class_332 ctx, String label, String value, int x, int y) {
        ctx.method_51433(this.field_22793, "§7" + label, x, y, 0xFFAAAAAA, false);
        int lw = this.field_22793.method_1727(label) + 4;
        ctx.method_51433(this.field_22793, "§f" + value, x + lw, y, 0xFFFFFFFF, false);
    }

    /**
     * The hover test includes both edges, matching inside. Text is centred horizontally and placed
     * (h - 8) / 2 from the top, 6 px for a 20 px button.
     */
    private void drawButton(class_332 ctx, int x, int y, int w, int h, String text, int baseColor, int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int color = hover ? ModernRenderer.addAlpha(baseColor, 128) : baseColor;
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 6, color);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0x00000000, 0x40FFFFFF, 1);
        ctx.method_25300(this.field_22793, text, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The tab strip is the band from guiY + 10 to guiY + 25; the widths below repeat
        // method_25394 so each tab's clickable span is its drawn rectangle.
        if (mouseY >= guiY + 10 && mouseY <= guiY + 25) {
            int tabGap = 5;
            int tabAreaWidth = guiWidth >= 610 ? Math.min(400, guiWidth - 210) : guiWidth - 40;
            int tabWidth = Math.max(44, (tabAreaWidth - tabGap * 3) / 4);
            int firstTab = guiX + 20;
            if (mouseX >= firstTab && mouseX <= firstTab + tabWidth) { activeTab = 0; return true; }
            if (mouseX >= firstTab + tabWidth + tabGap && mouseX <= firstTab + tabWidth * 2 + tabGap) { activeTab = 1; return true; }
            if (mouseX >= firstTab + (tabWidth + tabGap) * 2 && mouseX <= firstTab + tabWidth * 3 + tabGap * 2) { activeTab = 2; return true; }
            // Opening Entity Look turns tracking on immediately and invalidates the cache so the
            // first frame rebuilds the lists.
            if (mouseX >= firstTab + (tabWidth + tabGap) * 3 && mouseX <= firstTab + tabWidth * 4 + tabGap * 3) { activeTab = 3; EntityLookManager.enableTracking(); entityDataMapRevision = -1L; return true; }
        }

        // Unmatched clicks on any tab fall through to the superclass call at the end.
        if (activeTab == 0) {
            // Logger Button
            int colWidth = (guiWidth - 60) / 2;
            int rightX = guiX + 30 + colWidth;
            int bottomY = guiY + guiHeight - 35;
            
            if (mouseX >= rightX && mouseX <= rightX + colWidth && mouseY >= bottomY && mouseY <= bottomY + 20) {
                PortalTeamsDevTool.toggleInteractionLogger();
                playClickSound();
                return true;
            }
            // Dump Button
            if (mouseX >= guiX + 20 && mouseX <= guiX + 20 + colWidth && mouseY >= bottomY && mouseY <= bottomY + 20) {
                PortalTeamsDevTool.dumpAllInfo();
                playClickSound();
                return true;
            }
            // Balance fetch
            if (mouseX >= guiX + guiWidth - 120 && mouseX <= guiX + guiWidth - 20 && mouseY >= guiY + 42 && mouseY <= guiY + 57) {
                fetchBalance();
                playClickSound();
                return true;
            }
        } else if (activeTab == 1) {
            int listX = guiX + 20;
            int listY = guiY + 60;
            int listW = 180;
            int listH = 140;
            List<PortalTeamsDevTool.DevRegistryEntry> entries = PortalTeamsDevTool.getRegistryEntries();
            int offset = 5;
            // Walks the same row offsets as renderRegistry, including the stop after offset 125,
            // so only drawn rows can be selected.
            for (PortalTeamsDevTool.DevRegistryEntry e : entries) {
                if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY + offset && mouseY <= listY + offset + 12) {
                    selectedRegistryEntry = e;
                    // Pre-fills the box with the entry's current custom name and passes nameField
                    // to method_25395.
                    nameField.method_1852(e.customName());
                    this.method_25395(nameField); 
                    playClickSound();
                    return true;
                }
                offset += 13;
                // Only the rows drawn inside the list box are clickable
                if (offset > listH - 15) break;
            }

            if (selectedRegistryEntry != null) {
                int detX = guiX + 220;
                if (mouseX >= detX + 10 && mouseX <= detX + 75 && mouseY >= guiY + 200 && mouseY <= guiY + 220) { // Update
                    // Sends the typed name keyed by id, type and timestamp, then looks up that key
                    // in a fresh getRegistryEntries list so the details show the entry as it now
                    // is; if nothing matches, the old object is kept. method_25395 is then called
                    // with null.
                    PortalTeamsDevTool.nameEntry(selectedRegistryEntry.id(), selectedRegistryEntry.type(), selectedRegistryEntry.timestamp(), nameField.method_1882());
                    for (PortalTeamsDevTool.DevRegistryEntry e : PortalTeamsDevTool.getRegistryEntries()) {
                        if (e.id().equals(selectedRegistryEntry.id()) && e.type().equals(selectedRegistryEntry.type()) && e.timestamp() == selectedRegistryEntry.timestamp()) {
                            selectedRegistryEntry = e;
                            break;
                        }
                    }
                    this.method_25395(null);
                    playClickSound();
                    return true;
                }
                // The selected-entry Export and the Export All button both call exportEntities
                // with no arguments, so they do the same thing.
                if (mouseX >= detX + 85 && mouseX <= detX + 150 && mouseY >= guiY + 200 && mouseY <= guiY + 220) { // Export
                    PortalTeamsDevTool.exportEntities();
                    playClickSound();
                    return true;
                }
            } else {
                if (mouseX >= guiX + 230 && mouseX <= guiX + 370 && mouseY >= guiY + 200 && mouseY <= guiY + 220) { // Export All
                    PortalTeamsDevTool.exportEntities();
                    playClickSound();
                    return true;
                }
            }
        } else if (activeTab == 2) {
            int left = guiX + 20;
            int width = guiWidth - 40;
            int gap = 8;
            int buttonWidth = (width - gap) / 2;
            int buttonsY = guiY + guiHeight - 55;
            // IDLE starts recording; ARMED or RECORDING stop and save with reason manual; during
            // FINALIZING nothing is called, though the click sound still plays.
            if (mouseX >= left && mouseX <= left + buttonWidth && mouseY >= buttonsY && mouseY <= buttonsY + 20) {
                BattleDiagnosticRecorder.State state = BattleDiagnosticRecorder.getState();
                if (state == BattleDiagnosticRecorder.State.IDLE) {
                    BattleDiagnosticRecorder.startRecording();
                } else if (state != BattleDiagnosticRecorder.State.FINALIZING) {
                    BattleDiagnosticRecorder.stopAndSave("manual");
                }
                playClickSound();
                return true;
            }
            // The snapshot button's hit area runs from the second column to the right edge of the
            // inner width.
            if (mouseX >= left + buttonWidth + gap && mouseX <= left + width && mouseY >= buttonsY && mouseY <= buttonsY + 20) {
                BattleDiagnosticRecorder.snapshotNow("MANUAL_DUMP");
                playClickSound();
                return true;
            }
            if (mouseX >= left && mouseX <= left + width && mouseY >= buttonsY + 24 && mouseY <= buttonsY + 42) {
                BattleDiagnosticRecorder.openOutputDirectory();
                playClickSound();
                return true;
            }
        } else if (activeTab == 3) {
            LanguageUtil.isEnglish();
            int left = guiX + 20;
            int right = guiX + guiWidth - 20;
            int top = guiY + 40;
            int controlsY = top + 23;
            int gap = 6;
            // Same button width as in renderEntityLook, so the five hit areas line up with the
            // drawn buttons.
            int buttonWidth = Math.max(40, (right - left - gap * 4) / 5);
            if (inside(mouseX, mouseY, left, controlsY, buttonWidth, 18)) {
                EntityLookManager.toggleFreecam();
                playClickSound();
                return true;
            }
            if (inside(mouseX, mouseY, left + buttonWidth + gap, controlsY, buttonWidth, 18)) {
                EntityLookManager.toggleHeatmap();
                playClickSound();
                return true;
            }
            if (inside(mouseX, mouseY, left + (buttonWidth + gap) * 2, controlsY, buttonWidth, 18)) {
                EntityLookManager.toggleGlowing();
                playClickSound();
                return true;
            }
            // The recent toggle changes what snapshots returns, so the cache is invalidated as
            // well.
            if (inside(mouseX, mouseY, left + (buttonWidth + gap) * 3, controlsY, buttonWidth, 18)) {
                EntityLookManager.toggleRecent();
                entityDataMapRevision = -1L;
                playClickSound();
                return true;
            }
            if (inside(mouseX, mouseY, left + (buttonWidth + gap) * 4, controlsY, buttonWidth, 18)) {
                EntityLookManager.exportSnapshot();
                playClickSound();
                return true;
            }
            int panelTop = controlsY + 25;
            int panelBottom = guiY + guiHeight - 50;
            int groupWidth = Math.max(150, Math.min(220, (guiWidth - 50) / 3));
            int groupX = left;
            int listX = groupX + groupWidth + 8;
            int listWidth = right - listX;
            int miniModeY = panelTop + 5;
            int miniWidth = (groupWidth - 16) / 3;
            // Choosing a mode clears the group, pushes the mode and empty group to the heat
            // filter, and resets both scrolls so stale indices from the old grouping are not
            // reused. Clicking the already active mode resets these too.
            EntityLookManager.GroupMode mode = null;
            if (inside(mouseX, mouseY, groupX + 4, miniModeY, miniWidth, 16)) {
                mode = EntityLookManager.GroupMode.CATEGORY;
            } else if (inside(mouseX, mouseY, groupX + 8 + miniWidth, miniModeY, miniWidth, 16)) {
                mode = EntityLookManager.GroupMode.TYPE;
            } else if (inside(mouseX, mouseY, groupX + 12 + miniWidth * 2, miniModeY, miniWidth, 16)) {
                mode = EntityLookManager.GroupMode.ITEM;
            }
            if (mode != null) {
                entityGroupMode = mode;
                entityGroup = "";
                EntityLookManager.setHeatFilter(entityGroupMode, entityGroup);
                entityScroll = 0;
                entityGroupScroll = 0;
                entityDataMapRevision = -1L;
                playClickSound();
                return true;
            }

            int groupListTop = miniModeY + 21;
            int groupListBottom = panelBottom - 5;
            int groupRows = Math.max(1, (groupListBottom - groupListTop) / 15);
            int maxGroupScroll = Math.max(0, entityGroups.size() + 1 - groupRows);
            // The track's hit zone is 8 px wide, wider than the 3 px bar drawn, and is tested
            // before row clicks because it overlaps the rows' right edge. It only reacts when the
            // list can scroll.
            if (inside(mouseX, mouseY, groupX + groupWidth - 9, groupListTop, 8, groupListBottom - groupListTop) && maxGroupScroll > 0) {
                draggingEntityGroup = true;
                setGroupScrollFromMouse(mouseY, groupListTop, groupListBottom, groupRows);
                return true;
            }
            if (inside(mouseX, mouseY, groupX + 4, groupListTop, groupWidth - 12, groupListBottom - groupListTop)) {
                // Maps the click to a virtual row: with scroll 0, a click 32 px below the top
                // gives index 2, the second real group. An index past the last group leaves
                // entityGroup unchanged, yet the filter, scroll and selection are still reset
                // below.
                int groupIndex = entityGroupScroll + (int) ((mouseY - groupListTop) / 15.0);
                if (groupIndex == 0) {
                    entityGroup = "";
                } else if (groupIndex - 1 < entityGroups.size()) {
                    entityGroup = entityGroups.get(groupIndex - 1).key();
                }
                EntityLookManager.setHeatFilter(entityGroupMode, entityGroup);
                entityScroll = 0;
                selectedEntity = null;
                entityDataMapRevision = -1L;
                playClickSound();
                return true;
            }

            // Geometry matches renderEntityLook: 47 px kept for the detail box, 18 px rows.
            int entityListTop = panelTop + 22;
            int entityListBottom = panelBottom - 47;
            int rowHeight = 18;
            int visibleRows = Math.max(1, (entityListBottom - entityListTop) / rowHeight);
            int maxEntityScroll = Math.max(0, visibleEntities.size() - visibleRows);
            // The 9 px track zone overlaps the rows' right edge and is tested first, only when the
            // list can scroll.
            if (inside(mouseX, mouseY, listX + listWidth - 10, entityListTop, 9, entityListBottom - entityListTop) && maxEntityScroll > 0) {
                draggingEntityList = true;
                setEntityScrollFromMouse(mouseY, entityListTop, entityListBottom, visibleRows);
                return true;
            }
            if (inside(mouseX, mouseY, listX + 4, entityListTop, listWidth - 14, entityListBottom - entityListTop)) {
                // Example: with entityScroll 10, a click 40 px below the top selects row 10 + 2 =
                // 12. Clicks below the last entity are ignored.
                int rowIndex = entityScroll + (int) ((mouseY - entityListTop) / (double) rowHeight);
                if (rowIndex >= 0 && rowIndex < visibleEntities.size()) {
                    selectedEntity = visibleEntities.get(rowIndex).uuid();
                    playClickSound();
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Does nothing without a player; otherwise marks the balance as pending, which changes the
     * dashboard label, and sends the string bal pokedollar through field_3944.method_45730.
     */
    private void fetchBalance() {
        if (this.field_22787.field_1724 == null) return;
        PortalTeamsDevTool.startFetchingBalance();
        this.field_22787.field_1724.field_3944.method_45730("bal pokedollar");
    }

    private void playClickSound() {
        // Guarded so a click sound is skipped rather than failing when field_22787 is null.
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Both edges are inclusive, so a width of 18 accepts 19 pixel columns.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Maps the pointer's fraction of the track to a scroll index, rounded and clamped. Example: a
     * track from 100 to 300 with maxScroll 30 and the pointer at 200 gives 0.5 * 30 = 15. max(1.0,
     * ...) avoids dividing by zero for a zero-height track.
     */
    private void setGroupScrollFromMouse(double mouseY, int top, int bottom, int visibleRows) {
        int maxScroll = Math.max(0, entityGroups.size() + 1 - visibleRows);
        entityGroupScroll = maxScroll == 0 ? 0 : Math.max(0, Math.min(maxScroll, (int) Math.round((mouseY - top) / Math.max(1.0, bottom - top) * maxScroll)));
    }

    /**
     * Same proportional mapping for the entity list; its maximum uses the entity count alone, with
     * no synthetic row.
     */
    private void setEntityScrollFromMouse(double mouseY, int top, int bottom, int visibleRows) {
        int maxScroll = Math.max(0, visibleEntities.size() - visibleRows);
        entityScroll = maxScroll == 0 ? 0 : Math.max(0, Math.min(maxScroll, (int) Math.round((mouseY - top) / Math.max(1.0, bottom - top) * maxScroll)));
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (entitySearch != null && entitySearch.method_1885() && entitySearch.method_25404(keyCode, scanCode, modifiers)) {
            entityDataMapRevision = -1L;
            entityScroll = 0;
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (nameField != null && nameField.method_25400(chr, modifiers)) {
            return true;
        }
        if (entitySearch != null && entitySearch.method_1885() && entitySearch.method_25400(chr, modifiers)) {
            entityDataMapRevision = -1L;
            entityScroll = 0;
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (activeTab == 3) {
            int left = guiX + 20;
            int right = guiX + guiWidth - 20;
            // guiY + 88 equals panelTop in renderEntityLook (guiY + 40 + 23 + 25); the list bounds
            // below depend on this staying equal.
            int panelTop = guiY + 88;
            int panelBottom = guiY + guiHeight - 50;
            int groupWidth = Math.max(150, Math.min(220, (guiWidth - 50) / 3));
            int listX = left + groupWidth + 8;
            int groupListTop = panelTop + 26;
            int groupListBottom = panelBottom - 5;
            int groupRows = Math.max(1, (groupListBottom - groupListTop) / 15);
            // The whole group column width counts, including the mode buttons, and moves 3 rows
            // per wheel step.
            if (mouseX >= left && mouseX <= left + groupWidth) {
                int maxScroll = Math.max(0, entityGroups.size() + 1 - groupRows);
                entityGroupScroll = Math.max(0, Math.min(maxScroll, entityGroupScroll - (int) Math.signum(verticalAmount) * 3));
                return true;
            }
            int entityListTop = panelTop + 22;
            int entityListBottom = panelBottom - 47;
            int visibleRows = Math.max(1, (entityListBottom - entityListTop) / 18);
            int maxScroll = Math.max(0, visibleEntities.size() - visibleRows);
            // Scroll events over the entity column move 4 rows per step; events outside both
            // columns go to the superclass.
            if (mouseX >= listX && mouseX <= right) {
                entityScroll = Math.max(0, Math.min(maxScroll, entityScroll - (int) Math.signum(verticalAmount) * 4));
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Only a left-button drag that began on a scrollbar track moves a list; the group flag
        // wins if both were set.
        if (activeTab == 3 && button == 0 && (draggingEntityGroup || draggingEntityList)) {
            int panelTop = guiY + 88;
            int panelBottom = guiY + guiHeight - 50;
            if (draggingEntityGroup) {
                int listTop = panelTop + 26;
                int rows = Math.max(1, (panelBottom - 5 - listTop) / 15);
                setGroupScrollFromMouse(mouseY, listTop, panelBottom - 5, rows);
            } else {
                int listTop = panelTop + 22;
                int listBottom = panelBottom - 47;
                int rows = Math.max(1, (listBottom - listTop) / 18);
                setEntityScrollFromMouse(mouseY, listTop, listBottom, rows);
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Both flags are cleared on any button release, so a drag cannot outlive the press that
        // started it.
        draggingEntityGroup = false;
        draggingEntityList = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Empty override: no background is drawn
    }
}
