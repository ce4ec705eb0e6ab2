/*
 * Builds and draws the structure editor's floating tool panel. Each button either opens a
 * sub-screen that gets this screen as its parent, calls into StructureEditMode and closes the
 * panel, or changes a mode and rebuilds the panel in place. Both method_25426 and method_25394
 * read StructureEditMode.isReadOnly() and the global-admin permission, and compute the same
 * centred 260-pixel-wide panel from them, so the layout numbers in both methods must change
 * together. Read-only mode disables the editing buttons and relabels the save button. Admins get
 * an extra out-of-zone override row.
 */
package net.velneza.arena;

import net.velneza.arena.gui.ArenaEntitiesListScreen;
import net.velneza.arena.gui.ArenaLibraryScreen;
import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.arena.gui.ArenaQuestGraphScreen;
import net.velneza.arena.gui.ArenaZoneManagerScreen;
import net.velneza.arena.gui.StructureBindingsScreen;
import net.velneza.arena.gui.StructureIdentityGroupsScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Boîte à outils de l'édition de structure : bibliothèque, graphe, entités,
 * bindings, zones, coordonnées, pose, annulation, sauvegarde et sortie.
 * L'écran précédent reste visible derrière le panneau.
 */
public final class StructureEditToolbarScreen extends class_437 {

    public StructureEditToolbarScreen() {
        super(class_2561.method_43470("Structure Tools"));
    }

    @Override
    protected void method_25426() {
        // Clearing the widgets first lets the placement and override buttons call this method
        // again to rebuild the panel without stacking duplicate buttons.
        this.method_37067();
        ArenaDefinition structure = StructureEditMode.arena();
        boolean readOnly = StructureEditMode.isReadOnly();
        // Admin controls are offered only while editing and never in read-only mode, whatever the
        // permission says.
        boolean globalAdmin = !readOnly && ClientAdminPermissions.canGlobalAdmin();
        int panelWidth = 260;
        // The admin row adds 25 pixels. With it, Quit sits at row offset 192 and ends at
        // panelTop+246 inside a 253 panel. Without it, Quit sits at 168 and ends at panelTop+222
        // inside a 228 panel, leaving 6 to 7 pixels below either way.
        int panelHeight = globalAdmin ? 253 : 228;
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        // Example: on an 854-pixel-wide screen centerX is 427 and panelLeft is 297. The two
        // 115-pixel columns start at panelLeft+10 and panelLeft+135, so the right column ends at
        // panelLeft+250, mirroring the 10-pixel left margin.
        int panelLeft = centerX - panelWidth / 2;
        int panelTop = centerY - panelHeight / 2;
        int buttonX = panelLeft + 10;
        // Rows start 34 pixels below the panel top, under the title and divider drawn in
        // method_25394. Each row steps down 24 pixels: a 20-pixel button plus a 4-pixel gap.
        int y = panelTop + 34;
        int half = 115;
        ArenaModernButton library = this.method_37063(new ArenaModernButton(buttonX, y, half, 20, class_2561.method_43470("Bibliothèque"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(new ArenaLibraryScreen(this, structure)); }, 2));
        // Graph and Entities stay clickable in read-only mode, while the other editing buttons are
        // disabled.
        library.field_22763 = !readOnly;
        this.method_37063(new ArenaModernButton(buttonX + 125, y, half, 20, class_2561.method_43470("Graphe"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(new ArenaQuestGraphScreen(structure, this)); }, 2));
        this.method_37063(new ArenaModernButton(buttonX, y + 24, half, 20, class_2561.method_43470("Entités"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(new ArenaEntitiesListScreen(this, structure)); }, 2));
        ArenaModernButton bindings = this.method_37063(new ArenaModernButton(buttonX + 125, y + 24, half, 20, class_2561.method_43470("Bindings…"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(new StructureBindingsScreen(this, structure)); }, 2));
        bindings.field_22763 = !readOnly;
        ArenaModernButton zones = this.method_37063(new ArenaModernButton(buttonX, y + 48, half, 20, class_2561.method_43470("Zones & Warps"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(new ArenaZoneManagerScreen(this, structure)); }, 2));
        zones.field_22763 = !readOnly;
        ArenaModernButton coordinates = this.method_37063(new ArenaModernButton(buttonX + 125, y + 48, half, 20, class_2561.method_43470("Coordonnées…"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(new StructureTransformScreen(this)); }, 2));
        coordinates.field_22763 = !readOnly;
        // The label is computed once when the panel is built. Clicking cycles the mode and re-runs
        // this method, so the button shows the new mode.
        ArenaModernButton placement = this.method_37063(new ArenaModernButton(buttonX, y + 72, panelWidth - 20, 20, class_2561.method_43470("Pose : " + StructureEditMode.placementModeLabel(false) + "  [B]"),
                b -> { StructureEditMode.cyclePlacementMode(); this.method_25426(); }, 2));
        placement.field_22763 = !readOnly;
        ArenaModernButton identities = this.method_37063(new ArenaModernButton(buttonX, y + 96, panelWidth - 20, 20, class_2561.method_43470("Groupes d'identité PNJ…"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(new StructureIdentityGroupsScreen(this, structure.canonicalId())); }, 2));
        identities.field_22763 = !readOnly;
        // Undo and Redo apply the change and then close the toolbar entirely rather than returning
        // to it.
        ArenaModernButton undo = this.method_37063(new ArenaModernButton(buttonX, y + 120, half, 20, class_2561.method_43470("Annuler"),
                b -> { StructureEditMode.undo(); if (this.field_22787 != null) this.field_22787.method_1507(null); }, 2));
        undo.field_22763 = !readOnly;
        ArenaModernButton redo = this.method_37063(new ArenaModernButton(buttonX + 125, y + 120, half, 20, class_2561.method_43470("Rétablir"),
                b -> { StructureEditMode.redo(); if (this.field_22787 != null) this.field_22787.method_1507(null); }, 2));
        redo.field_22763 = !readOnly;
        // The screen is closed before saveAndExit runs. The same call is made in read-only mode
        // under the label for leaving reading, which also switches the style argument from 0 to 2.
        this.method_37063(new ArenaModernButton(buttonX, y + 144, half, 20, class_2561.method_43470(readOnly ? "Quitter la lecture" : "Sauvegarder"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(null); StructureEditMode.saveAndExit(); }, readOnly ? 2 : 0));
        this.method_37063(new ArenaModernButton(buttonX + 125, y + 144, half, 20, class_2561.method_43470("Reprendre"),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(null); }, 2));
        if (globalAdmin) {
            // The label reflects the override state at build time. Turning the override off
            // rebuilds the panel here, while turning it on goes through
            // StructureEditAdminOverrideScreen instead of toggling directly.
            this.method_37063(new ArenaModernButton(buttonX, y + 168, panelWidth - 20, 20,
                    class_2561.method_43470(StructureEditMode.adminOutsideOverride() ? "Désactiver hors-zone" : "Dérogation hors-zone"),
                    b -> {
                        if (StructureEditMode.adminOutsideOverride()) {
                            StructureEditMode.setAdminOutsideOverride(false);
                            this.method_25426();
                        } else if (this.field_22787 != null) {
                            this.field_22787.method_1507(new StructureEditAdminOverrideScreen(this));
                        }
                    }, 2));
        }
        int quitY = y + (globalAdmin ? 192 : 168);
        this.method_37063(new ArenaModernButton(buttonX, quitY, panelWidth - 20, 20, class_2561.method_43470("Quitter…"),
                b -> {
                    // Read-only is checked again at click time rather than reusing the value
                    // captured at build. Read-only sessions close and are discarded at once, while
                    // editing sessions are sent to StructureEditExitScreen.
                    if (StructureEditMode.isReadOnly()) {
                        if (this.field_22787 != null) this.field_22787.method_1507(null);
                        StructureEditMode.discardAndExit();
                    } else if (this.field_22787 != null) {
                        this.field_22787.method_1507(new StructureEditExitScreen());
                    }
                }, 1));
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Pas de fond : l'écran précédent reste visible derrière l'outil.
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Ne dessine le voile et les widgets que si cet écran est l'écran
        // courant et que la position de souris est valide.
        boolean overlayHidden = this.field_22787 != null && this.field_22787.field_1755 != this
                || mouseX <= -500 || mouseY <= -500;
        // A mouse coordinate at or below -500 on either axis also counts as invalid and hides
        // everything.
        if (overlayHidden) return;
        LeagueUI.scrim(g, this.field_22789, this.field_22790);
        boolean readOnly = StructureEditMode.isReadOnly();
        boolean globalAdmin = !readOnly && ClientAdminPermissions.canGlobalAdmin();
        // These values duplicate the layout in method_25426. If they drift apart, the panel
        // background stops lining up with the buttons.
        int panelWidth = 260, panelHeight = globalAdmin ? 253 : 228;
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int panelLeft = centerX - panelWidth / 2;
        int panelTop = centerY - panelHeight / 2;
        ModernRenderer.drawRoundedRectWithBorder(g, panelLeft, panelTop, panelWidth, panelHeight, 6,
                0xF50B1220, readOnly ? 0xFFEAB308 : 0xFF1E3A5F, 1);
        g.method_25294(panelLeft + 6, panelTop + 1, panelLeft + panelWidth - 6, panelTop + 2,
                readOnly ? 0x80EAB308 : 0x8038BDF8);
        g.method_25300(this.field_22793, readOnly ? "§e§lSTRUCTURE · LECTURE SEULE" : "§b§lÉDITEUR STRUCTURE", centerX, panelTop + 11, 0xFFFFFFFF);
        g.method_25294(panelLeft + 10, panelTop + 25, panelLeft + panelWidth - 10, panelTop + 26, 0x4038BDF8);
        // The superclass draws the buttons after the panel, so they appear on top of it.
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_51452();
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running rather than pausing while the toolbar is open.
        return false;
    }
}
