package net.velneza.arena.gui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaDefinition;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Screen with three side-by-side panels: the category list on the left, the selections for that
 * category in the middle, and a settings card on the right whose labels and height depend on the
 * category and selection.
 */
@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {
    /**
     * May be null; render then paints an opaque background instead of drawing this screen over the
     * parent.
     */
    private final class_437 parent;
    private final ArenaDefinition arena;

    /**
     * Index into the categories array at line 56 and the switch in getCategorySubtitle, so all
     * three must keep the same order; a value outside 0..12 gives the default subtitle and no
     * settings card.
     */
    private int activeCategory = 0; // 0: Objets, 1: Triggers, 2: Boutons, 3: Dresseurs, 4: PNJ Simples, 5: Portes, 6: Blocs, 7: Zones d'Event, 8: Nodes Bases, 9: Sécurité, 10: Documents, 11: Objets au sol, 12: Déplacements
    private int activeSelection = 0;

    private String triggerActionType = "dialogue";
    private String triggerMode = "immediate";

    
    // Custom Trainer state
    private boolean trainerRandomName = false;

    // Simple NPC state
    private int simpleNpcSubtypeIndex = 0;
    
    // Event zone state
    private String eventZoneShape = "box"; // "box" uses two corners, otherwise centre and radius

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Dim the parent screen drawn behind this one
        if (parent != null) {
            // The parent is drawn with the pointer at -1000,-1000 so none of its hover checks
            // match and nothing behind the overlay lights up.
            parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            // Alpha 0xEE leaves the parent faintly visible; the no-parent branch uses fully opaque
            // 0xFF.
            ctx.method_25294(0, 0, field_22789, field_22790, 0xEE060A14);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, field_22789, field_22790, 0xFF080D1A);
        }

        // Leaves a 10px margin above and below every panel, e.g. a height of 240 gives panelH 220
        // and panels spanning y 10 to 230.
        int panelH = field_22790 - 20;

        // 1. Left Panel: Library Categories (x: 10 to 110)
        ctx.method_25294(10, 10, 10 + 100, 10 + panelH, 0xFF0D1424);
        LeagueUI.panel(ctx, 10, 10, 100, panelH, 1.0f);
        ctx.method_51433(field_22793, "§6§lCATÉGORIES", 18, 17, 0xFFFFFFFF, false);
        
        String[] categories = {"Objets", "Triggers", "Boutons", "Dresseurs", "PNJ Simples", "Portes", "Blocs Custom", "Zones d'Event", "Nodes Bases", "Sécurité", "Documents", "Objets au sol", "Déplacements"};
        for (int i = 0; i < categories.length; i++) {
            // Rows are 20px tall on a 22px pitch, so the inclusive hover bounds never overlap
            // between rows; the 13 categories end at y 320.
            int bx = 15, by = 36 + i * 22, bw = 90, bh = 20;
            boolean hovered = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
            boolean selected = activeCategory == i;
            
            LeagueUI.listRow(ctx, bx, by, bw, bh, selected || hovered, 1.0f);
            // Text is centred at bx + 45, half the 90px row width.
            ctx.method_25300(field_22793, (selected ? "§b" : "§7") + categories[i], bx + 45, by + 6, 0xFFFFFFFF);
        }

        // 2. Middle Panel: Selection / Assets Select (x: 115 to 245)
        ctx.method_25294(115, 10, 115 + 130, 10 + panelH, 0xFF0D1424);
        LeagueUI.panel(ctx, 115, 10, 130, panelH, 1.0f);
        ctx.method_51433(field_22793, "§6§lSÉLECTION", 123, 17, 0xFFFFFFFF, false);

        // The icon list may be shorter than the label list or hold nulls, which is why each icon
        // is checked before drawing.
        List<String> itemsList = getSelectionsListCached();
        List<class_1799> icons = getIconsListCached();

        for (int i = 0; i < itemsList.size(); i++) {
            // Selection rows are 24px tall on a 28px pitch, leaving room for a 16px icon inset by
            // 4px.
            int bx = 120, by = 36 + i * 28, bw = 120, bh = 24;
            boolean hovered = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
            boolean selected = activeSelection == i;

            LeagueUI.listRow(ctx, bx, by, bw, bh, selected || hovered, 1.0f);
            
            // Item icon, when the selection has one
            if (i < icons.size() && icons.get(i) != null) {
                ctx.method_51427(icons.get(i), bx + 4, by + 4);
            }
            
            String text = itemsList.get(i);
            // Text starts 24px into a 120px row, leaving 96px; anything wider than 92px is cut to
            // 86px and ".." is appended so it still fits.
            if (field_22793.method_1727(text) > 92) {
                text = field_22793.method_27523(text, 86) + "..";
            }
            ctx.method_51433(field_22793, (selected ? "§b" : "§f") + text, bx + 24, by + 8, 0xFFFFFFFF, false);
        }

        // 3. Right Panel: Fine Tuning Settings Configuration (x: 245 to Width - 10)
        int rightX = 245;
        // The right panel starts where the middle one ends (115 + 130 = 245) and stops 10px from
        // the right edge, e.g. width 427 gives rightW 172.
        int rightW = field_22789 - 10 - rightX;
        ctx.method_25294(rightX, 10, rightX + rightW, 10 + panelH, 0xFF0D1424);
        LeagueUI.panel(ctx, rightX, 10, rightW, panelH, 1.0f);
        ctx.method_51433(field_22793, "§6§lPARAMÈTRES ÉTAPE", rightX + 15, 17, 0xFFFFFFFF, false);

        // Draw dynamic settings based on category
        int labelX = rightX + 22;
        // Base y for label rows; every card starts at y 54 and labels sit at py + 5 and then
        // mostly 26px apart.
        int py = 60;
        String subtitle = getCategorySubtitle();
        ctx.method_51433(field_22793, "§b" + subtitle, rightX + 15, 40, 0xFFE2E8F0, false);

        if (activeCategory == 0) { // Objets
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 114, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Objet :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Quantité :", labelX, py + 57, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Mode :", labelX, py + 83, 0xFFCCCCCC, false);
        } else if (activeCategory == 1) { // Triggers
            // The "title" action adds title, colour and subtitle rows, so the card grows from 96
            // to 144.
            int cardH = "title".equals(triggerActionType) ? 144 : 96;
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, cardH, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom étape FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Mode :", labelX, py + 31, 0xFFCCCCCC, false);
            if ("title".equals(triggerActionType)) {
                ctx.method_51433(field_22793, "Titre FR / EN :", labelX, py + 57, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Couleur :", labelX, py + 81, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Sous-titre FR / EN :", labelX, py + 107, 0xFFCCCCCC, false);
            } else {
                ctx.method_51433(field_22793, "Paramètre FR / EN :", labelX, py + 57, 0xFFCCCCCC, false);
            }
            // The delay row exists only in blocking mode and goes after the last row, which
            // depends on the action type.
            if ("blocking".equals(triggerMode)) {
                ctx.method_51433(field_22793, "Délai (s) :", labelX, py + ("title".equals(triggerActionType) ? 133 : 83), 0xFFCCCCCC, false);
            }
        } else if (activeCategory == 2) { // Boutons
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 90, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom étape FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Cible :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Coords X/Y/Z :", labelX, py + 57, 0xFFCCCCCC, false);
        } else if (activeCategory == 3) { // Dresseurs
            if (isPokemonTrainerPreset()) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 154, 6, 0xFF0D1829, 0xFF1E3250, 1);
                ctx.method_51433(field_22793, "Nom PNJ FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "ID PNJ :", labelX, py + 29, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Espèce :", labelX, py + 53, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Niveau :", labelX, py + 77, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Shiny :", labelX, py + 101, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Boss :", labelX, py + 125, 0xFFCCCCCC, false);
            } else {
                // A random name adds 26px to the card, and the summary line moves down 24px to
                // stay below it.
                ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, trainerRandomName ? 202 : 176, 6, 0xFF0D1829, 0xFF1E3250, 1);
                ctx.method_51433(field_22793, "Nom PNJ FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "ID PNJ :", rightX + 200, py + 5, 0xFFCCCCCC, false);
                
                ctx.method_51433(field_22793, "§bÉQUIPE & COMBAT", labelX, py + 28, 0xFF38BDF8, false);
                ctx.method_51433(field_22793, "§bNIVEAU & APPARENCE", rightX + 185, py + 28, 0xFF38BDF8, false);
                
                ctx.method_51433(field_22793, "Niveau Min :", rightX + 225, py + 71, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "§7" + this.trainerSummary(), labelX, py + (trainerRandomName ? 170 : 146), 0xFF94A3B8, false);
            }
        } else if (activeCategory == 4) { // PNJ Simples
            // Subtypes 0 and 5 have no extra row (108), subtype 4 has two option rows (160) and
            // the rest have one (134).
            int cardH = (simpleNpcSubtypeIndex == 0 || simpleNpcSubtypeIndex == 5) ? 108 : (simpleNpcSubtypeIndex == 4 ? 160 : 134);
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, cardH, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom PNJ FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID PNJ :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Sous-type :", labelX, py + 57, 0xFFCCCCCC, false);
            // The skin label always comes last, so it moves down by one row for each extra row
            // drawn for the subtype.
            int skinLabelY = py + 83;
            if (simpleNpcSubtypeIndex != 0 && simpleNpcSubtypeIndex != 5) {
                // The object row for subtype 1 is drawn only when the first selection is not
                // active.
                if (activeSelection != 0 && simpleNpcSubtypeIndex == 1) {
                    ctx.method_51433(field_22793, "Objet :", labelX, py + 83, 0xFFCCCCCC, false);
                    skinLabelY = py + 109;
                } else if (simpleNpcSubtypeIndex == 2) {
                    ctx.method_51433(field_22793, "Coords X/Y/Z :", labelX, py + 83, 0xFFCCCCCC, false);
                    skinLabelY = py + 109;
                } else if (simpleNpcSubtypeIndex == 3) {
                    ctx.method_51433(field_22793, "Histoire FR / EN :", labelX, py + 83, 0xFFCCCCCC, false);
                    skinLabelY = py + 109;
                } else if (simpleNpcSubtypeIndex == 4) {
                    ctx.method_51433(field_22793, "Option A FR / EN :", labelX, py + 83, 0xFFCCCCCC, false);
                    ctx.method_51433(field_22793, "Option B FR / EN :", labelX, py + 109, 0xFFCCCCCC, false);
                    skinLabelY = py + 135;
                }
            } else {
                skinLabelY = py + 83;
            }
            ctx.method_51433(field_22793, "Skin :", labelX, skinLabelY, 0xFFCCCCCC, false);
        } else if (activeCategory == 5) { // Portes
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 114, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom Porte FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Porte :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Clé requise :", labelX, py + 57, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Coords X/Y/Z :", labelX, py + 83, 0xFFCCCCCC, false);
        } else if (activeCategory == 6) { // Blocs Custom
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 140, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom Bloc FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Unique :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Texture/ID :", labelX, py + 57, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Condition :", labelX, py + 83, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Coords X/Y/Z :", labelX, py + 109, 0xFFCCCCCC, false);
        } else if (activeCategory == 7) { // Zones d'Event
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 140, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom Zone FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Action :", labelX, py + 31, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Forme :", labelX, py + 57, 0xFFCCCCCC, false);
            if ("box".equals(eventZoneShape)) {
                ctx.method_51433(field_22793, "Coords A :", labelX, py + 83, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Coords B :", labelX, py + 109, 0xFFCCCCCC, false);
            } else {
                ctx.method_51433(field_22793, "Centre X/Z/R :", labelX, py + 83, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Hauteur Min/Max :", labelX, py + 109, 0xFFCCCCCC, false);
            }
        } else if (activeCategory == 8) { // Nodes Bases
            // Selection 1 shows six rows after the name and needs a 186px card; every other
            // selection fits in 75.
            int cardH = activeSelection == 1 ? 186 : 75;
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, cardH, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom étape FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            // Selections with no branch here, such as 3 and 4, show only the name row.
            if (activeSelection == 0) {
                ctx.method_51433(field_22793, "Dialogue :", labelX, py + 31, 0xFFCCCCCC, false);
            } else if (activeSelection == 1) {
                ctx.method_51433(field_22793, "ID PNJ :", labelX, py + 31, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Type :", labelX, py + 55, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Modèle :", labelX, py + 79, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Niveau :", labelX, py + 103, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "IA :", labelX, py + 127, 0xFFCCCCCC, false);
                ctx.method_51433(field_22793, "Skin :", labelX, py + 151, 0xFFCCCCCC, false);
            } else if (activeSelection == 2) {
                ctx.method_51433(field_22793, "ID Cible :", labelX, py + 31, 0xFFCCCCCC, false);
            } else if (activeSelection == 5) {
                ctx.method_51433(field_22793, "Cinématique :", labelX, py + 31, 0xFFCCCCCC, false);
            }
        } else if (activeCategory == 9) { // Sécurité / Garde
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 92, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom Entité FR / EN :", labelX, py + 5, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "ID Cible :", labelX, py + 31, 0xFFCCCCCC, false);
            // Only selection 1 adds the species row, but the card keeps its fixed height of 92
            // either way.
            if (activeSelection == 1) {
                ctx.method_51433(field_22793, "Espèce :", labelX, py + 57, 0xFFCCCCCC, false);
            }
        } else if (activeCategory == 10) { // Documents Structure
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 92, 6, 0xFF0D1829, 0xFF1E3250, 1);
            // Categories 10 to 12 show fixed descriptive text instead of labelled rows.
            ctx.method_51433(field_22793, "§6Note au sol bilingue", labelX, py + 7, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Papier ou livre · Markdown sûr", labelX, py + 29, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Sans nœud de graphe · sauvegarde Poképhone", labelX, py + 49, 0xFFFFFFFF, false);
        } else if (activeCategory == 11) { // Objets au sol
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 112, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "§6Objet Structure virtuel ramassable", labelX, py + 7, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7ID vanilla/moddé · rendu 3D au sol", labelX, py + 29, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Backpack · disparition par tentative", labelX, py + 49, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Global ou nœud automatique · événement sûr", labelX, py + 69, 0xFFFFFFFF, false);
        } else if (activeCategory == 12) { // Déplacements
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 12, 54, rightW - 24, 112, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "§bPad-Way directionnel", labelX, py + 7, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Dalle 2×2 ou 3×3 · huit directions", labelX, py + 29, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Trois rotations · trajet 4 à 12 blocs", labelX, py + 49, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7Arrêt sécurisé · chaînage automatique", labelX, py + 69, 0xFFFFFFFF, false);
        }

        // Called after all the panels are drawn, so anything the superclass draws appears on top
        // of them.
        super.method_25394(ctx, mx, my, delta);
        // With no arena there is never a permit, even for a global admin; otherwise either the
        // arena's feature permit or global admin rights are enough.
        boolean hasPermit = this.arena != null && (this.arena.hasFeaturePermit || ClientAdminPermissions.canGlobalAdmin());
        if (!hasPermit) {
            // Placed 52px above the bottom edge, inside the right panel, which ends 10px from the
            // bottom.
            ctx.method_51433(field_22793, "§c⚠ Permis de fonctionnalité requis pour ajouter", rightX + 15, field_22790 - 52, 0xFFFFFFFF, false);
        }
    }

    /**
     * Text for the right panel's subtitle; the cases follow the index order of activeCategory, and
     * category 3 changes with the trainer preset.
     */
    private String getCategorySubtitle() {
        return switch (activeCategory) {
            case 0 -> "Configuration de l'Objet";
            case 1 -> "Configuration du Déclencheur";
            case 2 -> "Configuration du Bouton";
            case 3 -> isPokemonTrainerPreset() ? "Dresseur Pokémon Prédéfini" : "Dresseur Personnalisé";
            case 4 -> "Configuration du PNJ Simple";
            case 5 -> "Configuration de la Porte";
            case 6 -> "Configuration du Bloc Personnalisé";
            case 7 -> "Configuration de la Zone d'Événement";
            case 8 -> "Configuration du Nœud de Base";
            case 9 -> "Configuration de la Sécurité / Garde";
            case 10 -> "Document Structure bilingue";
            case 11 -> "Objet Structure ramassable au sol";
            case 12 -> "Déplacement · Pad-Way directionnel";
            default -> "Paramètres de l'Élément";
        };
    }

}
