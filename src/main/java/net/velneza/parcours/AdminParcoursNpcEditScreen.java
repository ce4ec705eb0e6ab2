/*
 * Lets an admin create or edit one parcours NPC record through a five-tab panel, then save it to
 * the backend or delete it. method_25426 builds the widgets for every tab at once and fills them
 * from the shared npc object. updateWidgetVisibility then shows only the current tab's widgets.
 * Toggle buttons and picker callbacks write to npc at once, while text fields reach npc only
 * through saveNpcFields, which runs before leaving for a picker or builder screen and again inside
 * saveAndClose. saveAndClose checks the ID prefix, derives the skin URL and cached display name,
 * sends npc through the REST client and updates NpcCache on success.
 */
package net.velneza.parcours;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.VelneZaMod;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.dressing.api.SkinApiClient;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPlacementUtil;
import net.velneza.npc.NpcPose;
import net.velneza.npc.NpcRenderer;
import net.velneza.npc.NpcRestClient;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Écran d'édition complète d'un NPC Parcours avec système d'onglets.
 * Couvre tous les aspects : ID, Nom, Monde, Position, Instance, Apparence, Animation, Interaction.
 */
public class AdminParcoursNpcEditScreen extends class_437 {

    /**
     * Screen that cancel, a confirmed delete and a successful save return to; picker screens get
     * this screen as their parent instead.
     */
    private final class_437 parent;
    /**
     * Edited in place: toggle buttons and pickers change it at once, and text fields are copied
     * onto it by saveNpcFields.
     */
    private final NpcData npc;
    /**
     * Decides the title, whether saveNpcFields reads the ID field, and whether the delete button
     * is added at all.
     */
    private final boolean isNew;

    /**
     * Panel size and top-left corner, set in method_25426; rendering and both click handlers
     * compute their hit areas from these same values.
     */
    private int guiW, guiH;
    private int x, y;

    // Tab system: 0=Général, 1=Position, 2=Apparence, 3=Animation, 4=Type/Dialogue
    private int tab = 0;

    // ── Widgets Général (tab 0) ──
    private class_342 idField, nameField, displayNameField;
    private class_4185 activeBtn;

    // ── Widgets Position (tab 1) ──
    private class_342 dimensionField, xField, yField, zField, yawField, pitchField;
    private class_4185 importPositionBtn;
    private class_4185 instanceTypeBtn;
    private class_342 instanceNumberField;

    // ── Widgets Apparence (tab 2) ──
    private class_342 skinPlayerNameField;
    private class_4185 skinLibraryBtn;
    private class_4185 poseBtn;

    // ── Widgets Animation (tab 3) ──
    private class_342 animationPoseField;
    private class_4185 animPoseDropBtn;
    private class_342 onLoadAnimField;
    private class_4185 animProxDropBtn;
    private class_342 timedIntervalField;
    private class_342 proximityAnimTimeField;

    // ── Widgets Type/Dialogue (tab 4) ──
    private class_4185 npcTypeBtn;
    private class_4185 selectParcoursBtn;
    private class_342 parcoursTargetField;
    private class_4185 dialogueBuilderBtn;

    // Confirm delete
    private boolean showDeleteConfirm = false;

    // Error feedback
    private String saveErrorMsg = null;
    /**
     * Deadline in epoch milliseconds, set to now plus 4000 on each error; saveErrorMsg is drawn
     * only while the clock is below it, so it is never cleared.
     */
    private long saveErrorUntil = 0;

    /**
     * Array order is the cycle order of the pose button; each id is passed to NpcPose.fromId.
     */
    private static final String[] POSES = {"standing", "sitting_chair", "sitting_floor", "sleeping", "dead", "elytra"};
    /**
     * Index 0 stands for no restriction and is stored as a null instanceType; the cycle skips it
     * when starting from an empty value.
     */
    private static final String[] INSTANCE_TYPES = {"TOUS", "Spawn", "Wild", "COMMUNITY_SERVER", "Safari", "Hideout", "Raid", "Dungeon"};
    /**
     * The empty first entry means no animation: the picker labels it "(aucune)", and choosing it
     * stores null.
     */
    private static final String[] ANIM_PRESETS = {"", "wave", "salute", "bow", "clap", "dance", "think", "cry", "laugh", "nod",
            "shrug", "point", "stretch", "yawn", "greet", "idle_look", "idle_shift", "flip_book", "sit_type", "sit_read"};

    // Dialog/parcours toggle state
    private boolean isDialogueType;

    public AdminParcoursNpcEditScreen(class_437 parent, NpcData npc, boolean isNew) {
        super(class_2561.method_43470(isNew ? "Nouveau NPC Parcours" : "Éditer NPC : " + npc.id));
        this.parent = parent;
        this.npc = npc;
        this.isNew = isNew;
        // Calling equalsIgnoreCase on the literal keeps a null interactionType from throwing; null
        // starts the screen in simple mode.
        this.isDialogueType = "dialogue".equalsIgnoreCase(npc.interactionType);
    }

    @Override
    protected void method_25426() {
        // Fixed 400x265 panel centred on screen; e.g. a width of 854 gives x = (854 - 400) / 2 =
        // 227, with inputs at x + 130 and 255 wide.
        guiW = 400; guiH = 265;
        x = (this.field_22789 - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        int fX = x + 130;
        int fW = guiW - 145;

        // ── Tab 0: Général widgets ──
        idField = new class_342(this.field_22793, fX, y + 48, fW, 16, class_2561.method_43470("ID"));
        idField.method_1880(64);
        // Each field falls back to an empty string when the npc property is null.
        idField.method_1852(npc.id != null ? npc.id : "");
        idField.method_1888(isNew);
        method_37063(idField);

        nameField = new class_342(this.field_22793, fX, y + 68, fW, 16, class_2561.method_43470("Nom interne"));
        nameField.method_1880(64);
        nameField.method_1852(npc.name != null ? npc.name : "");
        method_37063(nameField);

        displayNameField = new class_342(this.field_22793, fX, y + 88, fW, 16, class_2561.method_43470("Nom affiché"));
        displayNameField.method_1880(64);
        displayNameField.method_1852(npc.displayName != null ? npc.displayName : "");
        method_37063(displayNameField);

        // Flips npc.isActive directly, so the change lands on npc even if the screen is later
        // cancelled.
        activeBtn = class_4185.method_46430(class_2561.method_43470(npc.isActive ? "§aActif" : "§cInactif"), btn -> {
            npc.isActive = !npc.isActive;
            btn.method_25355(class_2561.method_43470(npc.isActive ? "§aActif" : "§cInactif"));
        }).method_46434(fX, y + 110, fW, 18).method_46431();
        method_37063(activeBtn);

        // ── Tab 1: Position ──
        dimensionField = new class_342(this.field_22793, fX, y + 48, fW, 16, class_2561.method_43470("Dimension"));
        dimensionField.method_1880(128);
        // A null dimension is shown as the overworld id and is written back as such by
        // saveNpcFields.
        dimensionField.method_1852(npc.dimension != null ? npc.dimension : "minecraft:overworld");
        method_37063(dimensionField);

        xField = new class_342(this.field_22793, fX, y + 68, fW, 16, class_2561.method_43470("X"));
        // Locale.US keeps a dot as the decimal separator, so Double.parseDouble can read the text
        // back; the value is rounded to two decimals, e.g. 10.126 shows as "10.13" and is saved as
        // 10.13.
        xField.method_1852(String.format(Locale.US, "%.2f", npc.x));
        method_37063(xField);

        yField = new class_342(this.field_22793, fX, y + 88, fW, 16, class_2561.method_43470("Y"));
        yField.method_1852(String.format(Locale.US, "%.2f", npc.y));
        method_37063(yField);

        zField = new class_342(this.field_22793, fX, y + 108, fW, 16, class_2561.method_43470("Z"));
        zField.method_1852(String.format(Locale.US, "%.2f", npc.z));
        method_37063(zField);

        // Splits the row between yaw and pitch with a 6px gap: (255 - 6) / 2 = 124 each, pitch
        // starting at fX + 130.
        int angleW = (fW - 6) / 2;
        yawField = new class_342(this.field_22793, fX, y + 128, angleW, 16, class_2561.method_43470("Yaw"));
        yawField.method_1852(String.format(Locale.US, "%.1f", npc.yaw));
        method_37063(yawField);

        pitchField = new class_342(this.field_22793, fX + angleW + 6, y + 128, angleW, 16, class_2561.method_43470("Pitch"));
        pitchField.method_1852(String.format(Locale.US, "%.1f", npc.pitch));
        method_37063(pitchField);

        importPositionBtn = class_4185.method_46430(class_2561.method_43470("📍 Importer ma Position"), btn -> {
            // Needs both the client and the player; it copies the current dimension id,
            // coordinates and view angles into the fields only, and npc changes only when
            // saveNpcFields runs.
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                dimensionField.method_1852(this.field_22787.field_1687.method_27983().method_29177().toString());
                xField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23317()));
                yField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23318()));
                zField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23321()));
                yawField.method_1852(String.format(Locale.US, "%.1f", NpcPlacementUtil.viewYaw(this.field_22787.field_1724)));
                pitchField.method_1852(String.format(Locale.US, "%.1f", NpcPlacementUtil.viewPitch(this.field_22787.field_1724)));
            }
        }).method_46434(fX, y + 152, fW, 18).method_46431();
        method_37063(importPositionBtn);

        // A null instanceType is labelled "TOUS"; other values are shown upper-cased.
        String label = npc.instanceType != null ? npc.instanceType.toUpperCase() : "TOUS";
        instanceTypeBtn = class_4185.method_46430(class_2561.method_43470(label), btn -> {
            // Finds the current type among indices 1 to 7 and moves to the next; e.g. null gives
            // "" and then index 1 "Spawn", "Spawn" gives "Wild", and "Dungeon" wraps to 0, stored
            // as null.
            String curr = npc.instanceType != null ? npc.instanceType : "";
            int nextIdx = 0;
            for (int i = 1; i < INSTANCE_TYPES.length; i++) {
                if (INSTANCE_TYPES[i].equalsIgnoreCase(curr)) {
                    nextIdx = (i + 1) % INSTANCE_TYPES.length;
                    break;
                }
            }
            // Without this step an empty value would stay on index 0 forever; an unknown non-empty
            // value still falls to 0 and is cleared to null.
            if (nextIdx == 0 && curr.isEmpty()) nextIdx = 1; // Cycle to first type

            String next = INSTANCE_TYPES[nextIdx];
            if ("TOUS".equals(next)) {
                npc.instanceType = null;
                btn.method_25355(class_2561.method_43470("TOUS"));
            } else {
                npc.instanceType = next;
                btn.method_25355(class_2561.method_43470(next.toUpperCase()));
            }
        }).method_46434(fX, y + 175, fW, 18).method_46431();
        method_37063(instanceTypeBtn);

        instanceNumberField = new class_342(this.field_22793, fX, y + 197, 80, 16, class_2561.method_43470("Numéro instance"));
        instanceNumberField.method_1880(6);
        // A null instance number shows as an empty field, which saveNpcFields turns back into
        // null.
        instanceNumberField.method_1852(npc.instanceNumber != null ? String.valueOf(npc.instanceNumber) : "");
        method_37063(instanceNumberField);

        // ── Tab 2: Apparence ──
        skinPlayerNameField = new class_342(this.field_22793, fX, y + 48, fW, 16, class_2561.method_43470("Pseudo Minecraft"));
        skinPlayerNameField.method_1880(64);
        // Pre-filled only in player skin mode, since in upload mode playerName holds a library
        // skin name, and a non-empty field would switch the mode back to player on save.
        skinPlayerNameField.method_1852(("player".equalsIgnoreCase(npc.skinMode) && npc.playerName != null) ? npc.playerName : "");
        method_37063(skinPlayerNameField);

        skinLibraryBtn = class_4185.method_46430(class_2561.method_43470("📚 Choisir Skin"), btn -> openSkinLibraryPicker()).method_46434(fX, y + 70, fW, 18).method_46431();
        method_37063(skinLibraryBtn);

        // Cycles through POSES; an unknown or null pose restarts at index 0 "standing", and
        // "elytra" at index 5 wraps back to it.
        poseBtn = class_4185.method_46430(class_2561.method_43470(npc.pose != null ? npc.pose.id : "standing"), btn -> {
            String curr = npc.pose != null ? npc.pose.id : "standing";
            int idx = 0;
            for (int i = 0; i < POSES.length; i++) {
                if (POSES[i].equalsIgnoreCase(curr)) { idx = (i + 1) % POSES.length; break; }
            }
            npc.pose = NpcPose.fromId(POSES[idx]);
            btn.method_25355(class_2561.method_43470(POSES[idx]));
        }).method_46434(fX, y + 94, fW, 18).method_46431();
        method_37063(poseBtn);

        // ── Tab 3: Animation ──
        // Each field leaves room for an 18px picker button plus a 2px gap within the block width.
        int animW = fW - 22;
        int dropX = fX + animW + 2;
        
        animationPoseField = new class_342(this.field_22793, fX, y + 48, animW, 16, class_2561.method_43470("Anim Boucle"));
        animationPoseField.method_1880(128);
        animationPoseField.method_1852(npc.animationPose != null ? npc.animationPose : "");
        method_37063(animationPoseField);

        // The picker button is placed 1px above its field so its 18px height centres on the 16px
        // field.
        animPoseDropBtn = class_4185.method_46430(class_2561.method_43470("⬇"), btn -> openAnimPicker(animationPoseField)).method_46434(dropX, y + 47, 18, 18).method_46431();
        method_37063(animPoseDropBtn);

        onLoadAnimField = new class_342(this.field_22793, fX, y + 70, animW, 16, class_2561.method_43470("Anim Proximité"));
        onLoadAnimField.method_1880(128);
        onLoadAnimField.method_1852(npc.onLoadAnim != null ? npc.onLoadAnim : "");
        method_37063(onLoadAnimField);

        animProxDropBtn = class_4185.method_46430(class_2561.method_43470("⬇"), btn -> openAnimPicker(onLoadAnimField)).method_46434(dropX, y + 69, 18, 18).method_46431();
        method_37063(animProxDropBtn);

        proximityAnimTimeField = new class_342(this.field_22793, fX, y + 93, 80, 16, class_2561.method_43470("Durée Proximité (s)"));
        proximityAnimTimeField.method_1880(6);
        // Stored values of zero or below are shown as the defaults 30 and 90, the same values
        // saveNpcFields falls back to.
        int proxTime = (npc.proximityAnimTime > 0) ? npc.proximityAnimTime : 30;
        proximityAnimTimeField.method_1852(String.valueOf(proxTime));
        method_37063(proximityAnimTimeField);

        timedIntervalField = new class_342(this.field_22793, fX, y + 115, 80, 16, class_2561.method_43470("Interval Timed (s)"));
        timedIntervalField.method_1880(6);
        timedIntervalField.method_1852(String.valueOf(npc.timedInterval > 0 ? npc.timedInterval : 90));
        method_37063(timedIntervalField);

        // ── Tab 4: Type/Dialogue ──
        npcTypeBtn = class_4185.method_46430(class_2561.method_43470(isDialogueType ? "§dDIALOGUE" : "§aS I M P L E"), btn -> {
            // Visibility must be refreshed because the set of tab-4 widgets depends on this flag.
            isDialogueType = !isDialogueType;
            btn.method_25355(class_2561.method_43470(isDialogueType ? "§dDIALOGUE" : "§aS I M P L E"));
            updateWidgetVisibility();
        }).method_46434(fX, y + 48, fW, 18).method_46431();
        method_37063(npcTypeBtn);

        // Narrowed by 70px to leave room for the 65px choose button at fX + fW - 65.
        parcoursTargetField = new class_342(this.field_22793, fX, y + 72, fW - 70, 16, class_2561.method_43470("Parcours cible"));
        parcoursTargetField.method_1880(64);
        String currentTarget = npc.interactionTarget != null ? npc.interactionTarget : "";
        parcoursTargetField.method_1852(currentTarget);
        method_37063(parcoursTargetField);

        selectParcoursBtn = class_4185.method_46430(class_2561.method_43470("🗂 Choisir"), btn -> openParcoursSelector()).method_46434(fX + fW - 65, y + 71, 65, 18).method_46431();
        method_37063(selectParcoursBtn);

        // Shares the y + 72 slot with the target field; updateWidgetVisibility shows only one of
        // them.
        dialogueBuilderBtn = class_4185.method_46430(class_2561.method_43470("💬 Configurer Dialogue"), btn -> {
            if (field_22787 != null) {
                // Read from npc before saveNpcFields rewrites its interaction fields.
                String existingDialogueId = AdminParcoursDialogueBuilderScreen.existingDialogueRelation(npc);
                saveNpcFields(); // Pousser les valeurs modifiées (yaw, pitch, etc.) pour ne pas les perdre
                field_22787.method_1507(new AdminParcoursDialogueBuilderScreen(this, npc, existingDialogueId));
            }
        }).method_46434(fX, y + 72, fW, 18).method_46431();
        method_37063(dialogueBuilderBtn);

        // ── Global buttons (visible on all tabs) ──
        method_37063(class_4185.method_46430(class_2561.method_43470("💾 Sauvegarder"), btn -> saveAndClose())
                .method_46434(x + 15, y + guiH - 28, 115, 20).method_46431());

        // Returns without calling saveNpcFields, so text edits are dropped while button and picker
        // changes stay on npc.
        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Annuler"), btn -> {
            if (field_22787 != null) field_22787.method_1507(parent);
        }).method_46434(x + guiW - 130, y + guiH - 28, 115, 20).method_46431());

        // Delete button (only if editing existing)
        if (!isNew) {
            // Only raises the overlay flag; the delete request is sent from
            // handleDeleteConfirmClick.
            method_37063(class_4185.method_46430(class_2561.method_43470("§c🗑 Supprimer"), btn -> {
                showDeleteConfirm = true;
                playClickSound();
            }).method_46434(x + 140, y + guiH - 28, 115, 20).method_46431());
        }

        // Runs last so that every widget exists; the tab field is kept when method_25426 runs
        // again, so a rebuild reopens the same tab.
        updateWidgetVisibility();
    }

    /**
     * Shows each widget only on its own tab; the null guards let it run with any subset of widgets
     * created.
     */
    private void updateWidgetVisibility() {
        // Tab 0
        if (idField != null) idField.method_1862(tab == 0);
        if (nameField != null) nameField.method_1862(tab == 0);
        if (displayNameField != null) displayNameField.method_1862(tab == 0);
        if (activeBtn != null) activeBtn.field_22764 = (tab == 0);
        // Tab 1
        if (dimensionField != null) dimensionField.method_1862(tab == 1);
        if (xField != null) xField.method_1862(tab == 1);
        if (yField != null) yField.method_1862(tab == 1);
        if (zField != null) zField.method_1862(tab == 1);
        if (yawField != null) yawField.method_1862(tab == 1);
        if (pitchField != null) pitchField.method_1862(tab == 1);
        if (importPositionBtn != null) importPositionBtn.field_22764 = (tab == 1);
        if (instanceTypeBtn != null) instanceTypeBtn.field_22764 = (tab == 1);
        if (instanceNumberField != null) instanceNumberField.method_1862(tab == 1);
        // Tab 2
        if (skinPlayerNameField != null) skinPlayerNameField.method_1862(tab == 2);
        if (skinLibraryBtn != null) skinLibraryBtn.field_22764 = (tab == 2);
        if (poseBtn != null) poseBtn.field_22764 = (tab == 2);
        // Tab 3
        if (animationPoseField != null) animationPoseField.method_1862(tab == 3);
        if (animPoseDropBtn != null) animPoseDropBtn.field_22764 = (tab == 3);
        if (onLoadAnimField != null) onLoadAnimField.method_1862(tab == 3);
        if (animProxDropBtn != null) animProxDropBtn.field_22764 = (tab == 3);
        if (proximityAnimTimeField != null) proximityAnimTimeField.method_1862(tab == 3);
        if (timedIntervalField != null) timedIntervalField.method_1862(tab == 3);
        // Tab 4
        if (npcTypeBtn != null) npcTypeBtn.field_22764 = (tab == 4);
        // On tab 4, simple mode shows the target field and choose button, and dialogue mode shows
        // only the builder button.
        if (parcoursTargetField != null) parcoursTargetField.method_1862(tab == 4 && !isDialogueType);
        if (selectParcoursBtn != null) selectParcoursBtn.field_22764 = (tab == 4 && !isDialogueType);
        if (dialogueBuilderBtn != null) dialogueBuilderBtn.field_22764 = (tab == 4 && isDialogueType);
    }

    /**
     * Five tabs across 400px give tabW = 80; tab i spans x + 80i to x + 80i + 80.
     */
    private static final String[] TABS = {"Général", "Position", "Apparence", "Animation", "Type/Dial."};

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Panel
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        // The fill colour is fully transparent, so this call adds only the border over the glass
        // panel.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);

        // Icon + Title
        ctx.method_25294(x + 12, y + 8, x + 30, y + 22, isNew ? 0xFF22C55E : 0xFF3FB2E1);
        String title = isNew ? "NOUVEAU NPC PARCOURS" : "NPC : " + npc.id;
        ctx.method_51433(this.field_22793, "§b§l" + title, x + 34, y + 12, 0xFFFFFFFF, false);

        // Separator
        ctx.method_25294(x + 10, y + 26, x + guiW - 10, y + 27, 0x20FFFFFF);

        // Tab bar
        int tabW = guiW / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            int tx = x + i * tabW;
            boolean active = (tab == i);
            // Same bounds as the click test in method_25402, so the hover highlight matches what a
            // click selects.
            boolean hov = mx >= tx && mx <= tx + tabW && my >= y + 28 && my <= y + 40;
            ModernRenderer.drawGlassRect(ctx, tx + 1, y + 28, tabW - 2, 12, 3, active ? 0x603FB2E1 : hov ? 0x25FFFFFF : 0x10FFFFFF);
            ctx.method_25300(this.field_22793,
                (active ? "§b" : "§7") + TABS[i], tx + tabW / 2, y + 30, 0xFFFFFFFF);
        }

        // Labels  
        int labelX = x + 15;
        int fX = x + 130;

        if (tab == 0) {
            ctx.method_51433(this.field_22793, "§7ID :", labelX, y + 52, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Nom interne :", labelX, y + 72, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Nom affiché :", labelX, y + 92, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Statut :", labelX, y + 114, 0xFFFFFFFF, false);
            // Hint for the rule saveAndClose enforces on the sanitised ID.
            ctx.method_51433(this.field_22793, "§8Doit commencer par parcours_", labelX, y + 145, 0xFFFFFFFF, false);
        } else if (tab == 1) {
            ctx.method_51433(this.field_22793, "§7Dimension :", labelX, y + 52, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7X :", labelX, y + 72, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Y :", labelX, y + 92, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Z :", labelX, y + 112, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Yaw / Pitch :", labelX, y + 132, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Type de Monde :", labelX, y + 179, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Numéro instance :", labelX, y + 201, 0xFFFFFFFF, false);
        } else if (tab == 2) {
            ctx.method_51433(this.field_22793, "§7Pseudo :", labelX, y + 52, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Bibliothèque :", labelX, y + 74, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Pose :", labelX, y + 98, 0xFFFFFFFF, false);

            if ("upload".equalsIgnoreCase(npc.skinMode)) {
                ctx.method_51433(this.field_22793, "§8Skin actuel : §b" + (npc.playerName != null ? npc.playerName : "Sélectionné"), labelX, y + 120, 0xFFFFFFFF, false);
            } else {
                // Previews the live field text rather than npc; an empty field shows "Steve", the
                // same fallback saveAndClose uses for the skin URL.
                String nameVal = skinPlayerNameField != null ? skinPlayerNameField.method_1882().trim() : "";
                if (nameVal.isEmpty()) nameVal = "Steve";
                ctx.method_51433(this.field_22793, "§8Skin actuel : §7Pseudo (" + nameVal + ")", labelX, y + 120, 0xFFFFFFFF, false);
            }
        } else if (tab == 3) {
            ctx.method_51433(this.field_22793, "§7Anim. Boucle :", labelX, y + 52, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Anim. Proximité :", labelX, y + 74, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Durée Prox. (s) :", labelX, y + 97, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Interval Timed (s) :", labelX, y + 119, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§8Durée avant prochain timed anim", labelX, y + 135, 0xAFFFFFFF, false);
        } else if (tab == 4) {
            ctx.method_51433(this.field_22793, "§7Type NPC :", labelX, y + 52, 0xFFFFFFFF, false);
            if (!isDialogueType) {
                ctx.method_51433(this.field_22793, "§7Parcours cible :", labelX, y + 76, 0xFFFFFFFF, false);
                // Shows the live field text, so picker results and typing appear before saving.
                String currentTarget = parcoursTargetField != null ? parcoursTargetField.method_1882() : "—";
                ctx.method_51433(this.field_22793, "§8Cible : §7" + currentTarget, labelX, y + 100, 0xFFFFFFFF, false);
            } else {
                // Dialogue mode reads the target from npc, since no field holds it.
                String dialogueId = npc.interactionTarget != null ? npc.interactionTarget : "(non défini)";
                ctx.method_51433(this.field_22793, "§8Dialogue : §7" + dialogueId, labelX, y + 102, 0xFFFFFFFF, false);
            }
        }

        // Error msg
        if (saveErrorMsg != null && System.currentTimeMillis() < saveErrorUntil) {
            ctx.method_25300(this.field_22793, saveErrorMsg, x + guiW / 2, y + guiH - 38, 0xFFFFFFFF);
        }

        // Widgets are drawn after the labels, and the delete overlay after the widgets, so the
        // overlay covers them.
        super.method_25394(ctx, mx, my, delta);

        // Confirm delete overlay
        if (showDeleteConfirm) {
            renderDeleteConfirm(ctx, mx, my);
        }
    }

    /**
     * Draws a 260x100 box centred in the panel, with confirm at bx + 20 to bx + 120 and cancel at
     * bx + 140 to bx + 240, both at by + 74; handleDeleteConfirmClick repeats this geometry and
     * must stay in step.
     */
    private void renderDeleteConfirm(class_332 ctx, int mx, int my) {
        int bw = 260, bh = 100;
        int bx = x + (guiW - bw) / 2;
        int by = y + (guiH - bh) / 2;

        // Dims the whole screen behind the confirmation box.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);
        ModernRenderer.drawGlassRect(ctx, bx, by, bw, bh, 12, 0xE01A1A24);
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx - 1, by - 1, bw + 2, bh + 2, 13, 0x00000000, 0x60EF4444, 1);

        ctx.method_25300(this.field_22793, "§c§lSUPPRIMER CE NPC ?", bx + bw / 2, by + 14, 0xFFFFFFFF);
        ctx.method_25300(this.field_22793, "§f" + npc.id, bx + bw / 2, by + 32, 0xFFFFFFFF);

        int btnY = by + bh - 26;
        boolean hC = mx >= bx + 20 && mx <= bx + 120 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + 20, btnY, 100, 18, 6, hC ? 0xFFEF4444 : 0x80DC2626);
        ctx.method_25300(this.field_22793, "CONFIRMER", bx + 70, btnY + 5, 0xFFFFFFFF);

        boolean hA = mx >= bx + 140 && mx <= bx + 240 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + 140, btnY, 100, 18, 6, hA ? 0x25FFFFFF : 0x15FFFFFF);
        ctx.method_25300(this.field_22793, "ANNULER", bx + 190, btnY + 5, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While the overlay is up, every click is consumed and only button 0 is checked, so
        // widgets underneath cannot react.
        if (showDeleteConfirm) {
            if (button == 0) handleDeleteConfirmClick(mx, my);
            return true;
        }

        // Tab bar clicks
        int tabW = guiW / TABS.length;
        // Tab bar hit area is y + 28 to y + 40; the edges are inclusive, so a boundary pixel
        // selects the lower-index tab because the loop stops at the first match.
        if (my >= y + 28 && my <= y + 40) {
            for (int i = 0; i < TABS.length; i++) {
                int tx = x + i * tabW;
                if (mx >= tx && mx <= tx + tabW) {
                    tab = i;
                    updateWidgetVisibility();
                    playClickSound();
                    return true;
                }
            }
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * Recomputes the overlay geometry from renderDeleteConfirm.
     */
    private void handleDeleteConfirmClick(double mx, double my) {
        int bw = 260, bh = 100;
        int bx = x + (guiW - bw) / 2;
        int by = y + (guiH - bh) / 2;
        int btnY = by + bh - 26;

        if (mx >= bx + 20 && mx <= bx + 120 && my >= btnY && my <= btnY + 18) {
            // The delete result is not awaited: the cache entry is dropped and the screen closes
            // at once, and without a REST client the screen still closes with nothing deleted.
            NpcRestClient cr = VelneZaMod.getNpcRestClient();
            if (cr != null) {
                cr.deleteNpc(npc.id);
                NpcCache.remove(npc.id);
            }
            if (field_22787 != null) field_22787.method_1507(parent);
        } else if (mx >= bx + 140 && mx <= bx + 240 && my >= btnY && my <= btnY + 18) {
            showDeleteConfirm = false;
        }
        // A click outside both buttons keeps the overlay open and only plays the sound.
        playClickSound();
    }

    /**
     * Each preset becomes an item whose id is the preset string itself, so the chosen id can be
     * written straight into the field.
     */
    private void openAnimPicker(class_342 targetField) {
        List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        for (String anim : ANIM_PRESETS) {
            String label = anim.isEmpty() ? "(aucune)" : anim;
            items.add(new LibrarySelectionScreen.SelectionItem(anim, label, "Animation Emotecraft: " + label));
        }

        if (field_22787 != null) {
            // Field text is pushed onto npc first because method_25426 refills every widget from
            // npc; if this screen is initialised again on return, unsaved text would otherwise be
            // lost.
            saveNpcFields();
            field_22787.execute(() -> {
                field_22787.method_1507(new AdminSelectionScreen(this, "Choisir une Animation", items, id -> {
                    targetField.method_1852(id);
                    // Identity comparison decides which npc property the chosen animation goes to;
                    // an empty id clears it to null.
                    if (targetField == animationPoseField) {
                        npc.animationPose = id.isEmpty() ? null : id;
                    } else if (targetField == onLoadAnimField) {
                        npc.onLoadAnim = id.isEmpty() ? null : id;
                    }
                }));
            });
        }
    }

    /**
     * Fetches the skin library asynchronously and opens a picker built from it; a null response
     * ends silently.
     */
    public void openSkinLibraryPicker() {
        if (field_22787 == null) return;
        saveNpcFields();
        SkinApiClient.getInstance().fetchSkinLibrary().thenAccept(json -> {
            if (json == null) return;
            List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();

            // Parsing direct du JsonElement (JsonArray)
            for (JsonElement el : json) {
                // Non-object entries are skipped; each object must carry url, name and source, or
                // the exception ends the callback and is logged by exceptionally.
                if (el.isJsonObject()) {
                    JsonObject obj = el.getAsJsonObject();
                    String url = obj.get("url").getAsString();
                    String name = obj.get("name").getAsString();
                    String source = obj.get("source").getAsString();
                    items.add(new LibrarySelectionScreen.SelectionItem(url, name, source));
                }
            }

            // The fetch callback may run on another thread, so the screen change is handed to
            // execute.
            field_22787.execute(() -> {
                field_22787.method_1507(new AdminSelectionScreen(this, "Bibliothèque de Skins", items, selectedUrl -> {
                    // Switches npc to upload mode with the chosen URL, uses the library name as
                    // playerName and drops any UUID.
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedUrl;
                    npc.calculatedSkinUrl = selectedUrl;

                    String skinName = "Custom";
                    for(LibrarySelectionScreen.SelectionItem item : items) {
                        if(item.id.equals(selectedUrl)) { skinName = item.name; break; }
                    }
                    npc.playerName = skinName;
                    npc.playerUuid = null;
                    // Clearing the field keeps saveNpcFields from switching the mode back to
                    // player.
                    if (skinPlayerNameField != null) skinPlayerNameField.method_1852("");
                }));
            });
        }).exceptionally(ex -> {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", ex);
            return null;
        });
    }

    /**
     * Lists parcours from the backend; a null list gives an empty picker and an entry without
     * "name" gets an empty id.
     */
    private void openParcoursSelector() {
        BackendApi.listParcours(list -> {
            // Checked before building items so nothing opens when the client is gone.
            if (field_22787 == null) return;

            List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
            if (list != null) {
                for (JsonObject p : list) {
                    String pName = p.has("name") ? p.get("name").getAsString() : "";
                    String pDisplay = ParcoursCommands.getParcoursDisplayName(p);
                    items.add(new LibrarySelectionScreen.SelectionItem(pName, pDisplay, "Parcours : " + pName));
                }
            }

            field_22787.execute(() -> {
                field_22787.method_1507(new AdminSelectionScreen(this, "Choisir un Parcours", items, id -> {
                    // The stored target is the parcours name with the prefix, e.g. "foret" becomes
                    // "parcours_foret", and the interaction becomes "menu".
                    String target = "parcours_" + id;
                    npc.interactionType = "menu";
                    npc.interactionTarget = target;
                    if (parcoursTargetField != null) parcoursTargetField.method_1852(target);
                }));
            });
        });
    }

    /**
     * Copies every widget back onto npc; invalid numbers keep the old value for coordinates and
     * angles but reset the instance number to null, the proximity time to 30 and the interval to
     * 90.
     */
    private void saveNpcFields() {
        // ID
        if (idField != null && isNew) {
            String rawId = idField.method_1882().trim();
            // Only new NPCs take the ID from the field; sanitising lower-cases and replaces other
            // characters, e.g. "Parcours Forêt!" becomes "parcours_for_t_".
            npc.id = rawId.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
        }
        // Names
        if (nameField != null) npc.name = nameField.method_1882().trim();
        if (displayNameField != null) npc.displayName = displayNameField.method_1882().trim();
        // Position
        if (dimensionField != null) npc.dimension = dimensionField.method_1882().trim();
        
        // A parse failure, including a null field, is swallowed and leaves the previous npc value.
        try { npc.x = Double.parseDouble(xField.method_1882().trim()); } catch (Exception ignored) {}
        try { npc.y = Double.parseDouble(yField.method_1882().trim()); } catch (Exception ignored) {}
        try { npc.z = Double.parseDouble(zField.method_1882().trim()); } catch (Exception ignored) {}
        try { npc.yaw = Float.parseFloat(yawField.method_1882().trim()); } catch (Exception ignored) {}
        try { npc.pitch = Float.parseFloat(pitchField.method_1882().trim()); } catch (Exception ignored) {}

        // Instance
        if (instanceNumberField != null) {
            String numText = instanceNumberField.method_1882().trim();
            if (numText.isEmpty()) {
                npc.instanceNumber = null;
            } else {
                try { npc.instanceNumber = Integer.parseInt(numText); } catch (Exception ignored) { npc.instanceNumber = null; }
            }
        }

        // Skin / Player
        if (skinPlayerNameField != null) {
            String nameVal = skinPlayerNameField.method_1882().trim();
            if (!nameVal.isEmpty()) {
                npc.playerName = nameVal;
                npc.skinMode = "player";
                npc.skinUrl = null;
            }
        }

        // Animation
        if (animationPoseField != null) npc.animationPose = animationPoseField.method_1882().trim().isEmpty() ? null : animationPoseField.method_1882().trim();
        if (onLoadAnimField != null) {
            String proxAnim = onLoadAnimField.method_1882().trim();
            npc.onLoadAnim = proxAnim.isEmpty() ? null : proxAnim;
            // proximityAnim always mirrors onLoadAnim, so both receive the same animation.
            npc.proximityAnim = npc.onLoadAnim; // Keep proximityAnim in sync
        }
        // Any integer that parses is stored, including zero or negatives; such values show as 30
        // the next time method_25426 runs.
        try { npc.proximityAnimTime = proximityAnimTimeField != null ? Integer.parseInt(proximityAnimTimeField.method_1882().trim()) : 30; }
        catch (Exception ignored) { npc.proximityAnimTime = 30; }
        try { npc.timedInterval = Integer.parseInt(timedIntervalField.method_1882().trim()); }
        catch (Exception ignored) { npc.timedInterval = 90; }

        // Interaction
        if (!isDialogueType) {
            String target = parcoursTargetField != null ? parcoursTargetField.method_1882().trim() : "";
            npc.interactionType = "menu";
            npc.interactionTarget = target.isEmpty() ? null : target;
        } else {
            // On préserve la référence au dialogue déjà configurée
            npc.interactionType = "dialogue";
        }
    }

    /**
     * Checks the sanitised ID before touching npc, so a rejected ID leaves npc unchanged; e.g.
     * "Parcours_Tour 1" passes as "parcours_tour_1", while "tour" is refused.
     */
    private void saveAndClose() {
        String rawId = idField != null ? idField.method_1882().trim() : npc.id;
        String inputId = rawId.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
        // The ID MUST start with "parcours_"
        if (inputId.isEmpty() || !inputId.startsWith("parcours_")) {
            saveErrorMsg = "§cL'ID doit commencer par \"parcours_\" !"; saveErrorUntil = System.currentTimeMillis() + 4000;
            return;
        }

        // Captured before saveNpcFields, which may overwrite npc.id for a new NPC, so a rename can
        // be detected afterwards.
        String oldId = npc.id;
        saveNpcFields();
        npc.id = inputId;

        // A missing pose defaults to standing before sending.
        if (npc.pose == null) npc.pose = NpcPose.STANDING;
        // Compute calculatedSkinUrl for the renderer
        if ("upload".equalsIgnoreCase(npc.skinMode) && npc.skinUrl != null && !npc.skinUrl.isEmpty()) {
            npc.calculatedSkinUrl = npc.skinUrl;
        } else {
            String fallback = (npc.playerName != null && !npc.playerName.isEmpty()) ? npc.playerName : "Steve";
            npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + fallback;
        }

        // Generate cached display name     
        String displayFallback = (npc.displayName != null && !npc.displayName.isEmpty()) ? npc.displayName
            : (npc.playerName != null && !npc.playerName.isEmpty()) ? npc.playerName : npc.name;
        npc.cachedDisplayName = class_2561.method_43470(displayFallback);   

        // Persist to backend REST API
        NpcRestClient cr = VelneZaMod.getNpcRestClient();
        // npc has already been updated at this point; the screen stays open with an error.
        if (cr == null) {
            saveErrorMsg = "§cClient REST non disponible !";
            saveErrorUntil = System.currentTimeMillis() + 4000;
            return;
        }

        // The save result may arrive on another thread, so handling is passed to execute; a
        // response with an "error" key keeps the screen open, and a null response counts as
        // success.
        cr.saveNpc(npc).thenAccept(res -> {
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    if (res != null && res.has("error")) {
                        saveErrorMsg = "§c" + res.get("error").getAsString();
                        saveErrorUntil = System.currentTimeMillis() + 4000;
                    } else {
                        // On a rename, the old cache and ENTITY_POOL entries are removed before
                        // the new record is put, so no stale copy stays under the old id.
                        if (oldId != null && !oldId.equals(inputId)) {
                            NpcCache.remove(oldId);
                            NpcRenderer.ENTITY_POOL.remove(oldId);
                        }
                        NpcCache.put(npc);
                        field_22787.method_1507(parent);
                    }
                });
            }
        }).exceptionally(ex -> {
            // A failed request only shows a generic error; npc keeps the edited values.
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    saveErrorMsg = "§cErreur serveur lors de la sauvegarde.";
                    saveErrorUntil = System.currentTimeMillis() + 4000;
                });
            }
            return null;
        });
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Sends key presses to the current tab's text fields in order and stops at the first that
        // consumes one; otherwise the default handling runs.
        if (tab == 0) {
            if (idField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (nameField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (displayNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else if (tab == 1) {
            if (dimensionField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (xField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (yField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (zField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (yawField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (instanceNumberField != null && instanceNumberField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else if (tab == 2) {
            if (skinPlayerNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else if (tab == 3) {
            if (animationPoseField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (onLoadAnimField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (proximityAnimTimeField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (timedIntervalField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else if (tab == 4) {
            if (!isDialogueType && parcoursTargetField.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int mod) {
        // Same per-tab routing for typed characters, so hidden fields on other tabs never receive
        // input.
        if (tab == 0) {
            if (idField.method_25400(chr, mod)) return true;
            if (nameField.method_25400(chr, mod)) return true;
            if (displayNameField.method_25400(chr, mod)) return true;
        } else if (tab == 1) {
            if (dimensionField.method_25400(chr, mod)) return true;
            if (xField.method_25400(chr, mod)) return true;
            if (yField.method_25400(chr, mod)) return true;
            if (zField.method_25400(chr, mod)) return true;
            if (yawField.method_25400(chr, mod)) return true;
            if (instanceNumberField != null && instanceNumberField.method_25400(chr, mod)) return true;
        } else if (tab == 2) {
            if (skinPlayerNameField.method_25400(chr, mod)) return true;
        } else if (tab == 3) {
            if (animationPoseField.method_25400(chr, mod)) return true;
            if (onLoadAnimField.method_25400(chr, mod)) return true;
            if (proximityAnimTimeField.method_25400(chr, mod)) return true;
            if (timedIntervalField.method_25400(chr, mod)) return true;
        } else if (tab == 4) {
            if (!isDialogueType && parcoursTargetField.method_25400(chr, mod)) return true;
        }
        return super.method_25400(chr, mod);
    }

    private void playClickSound() {
        // Plays a UI click at normal pitch when a client is present; used by tab switches and the
        // delete overlay.
        if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Left empty; the glass panel drawn in method_25394 is the only backdrop this class draws.
     */
    @Override public void method_25420(class_332 ctx, int mx, int my, float d) {}
}
