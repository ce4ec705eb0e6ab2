/*
 * Dialog for creating a community building: it collects a French name, an English name and a
 * category (structure or arena), plus a Pokémon type for arenas, then builds an ArenaDefinition
 * and saves it through the arena API client. The setup method builds every widget from the fields
 * currentName, currentNameEn, selectedStructureKind and selectedTypeIndex. The category toggle
 * first copies the typed names into those fields and then reruns setup. The render method draws
 * the panel, labels, name fields and info badges, with tooltips drawn after the buttons. A
 * creating flag blocks a second save until the asynchronous result comes back.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Dialogue de création d'une nouvelle structure ou arène.
 */
@Environment(EnvType.CLIENT)
public class ArenaCreateScreen extends class_437 {
    /**
     * Screen reopened by method_25419, which both the Cancel button and the default close path
     * use.
     */
    private final class_437 parent;
    /**
     * Empty when built through the two-argument constructor; it is only copied into the definition
     * when it is not blank.
     */
    private final String communityId;
    /**
     * Typed text is kept here because each run of method_25426 recreates the fields and refills
     * them from these two strings.
     */
    private String currentName;
    private String currentNameEn = "";

    // Layout
    private static final int PANEL_W = 340;
    /**
     * The panel is centred. On a 480x270 area, px = 240 - 170 = 70 and py = 135 - 122 = 13,
     * because integer division gives 245 / 2 = 122, so the footer buttons sit at y = 13 + 211 =
     * 224.
     */
    private static final int PANEL_H = 245;
    private static final int TEXT_WHITE = 0xFFF2F2F2;
    /**
     * Order matters: index 0 is the default selection and the value stored for structures, and the
     * type picker maps the chosen id back to an index by searching this array.
     */
    public static final String[] POKEMON_TYPES = {
        "None/All", "Normal", "Fire", "Water", "Grass", "Electric", "Ice", "Fighting", "Poison", 
        "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"
    };
    
    private class_342 nameField;
    private class_342 nameEnField;
    
    /**
     * This value is kept when the category is switched to structure, but performCreate ignores it
     * for structures.
     */
    private int selectedTypeIndex = 0; // Default to "None/All"
    /**
     * Only the exact string "ARENA" is tested for; any other value is treated as a structure.
     */
    private String selectedStructureKind = "STRUCTURE"; // "STRUCTURE" or "ARENA"

    /**
     * Set while a save is in flight so that repeated Create presses do nothing; it is cleared only
     * inside the save callback.
     */
    private boolean creating = false;

    public ArenaCreateScreen(String prefilledName, class_437 parent) {
        this(prefilledName, parent, "");
    }

    public ArenaCreateScreen(String prefilledName, class_437 parent, String communityId) {
        super(class_2561.method_43470("Créer une Structure"));
        this.communityId = communityId;
        this.parent    = parent;
        this.currentName = prefilledName != null ? prefilledName : "";
    }

    @Override
    protected void method_25426() {
        // This method runs again on every category toggle, so the widgets from the previous pass
        // are cleared before new ones are added.
        this.method_37067();
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        boolean isEn = LanguageUtil.isEnglish();
        boolean arenaKind = "ARENA".equals(selectedStructureKind);

        // Both fields are limited to 32 characters and registered with method_25429 instead of
        // method_37063. Because of this they are drawn by hand in method_25394, and keys and
        // characters are forwarded to them by hand.
        this.nameField = new class_342(this.field_22793, px + 120, py + 48, 200, 20, class_2561.method_43470("Nom"));
        this.nameField.method_1880(32);
        this.nameField.method_1852(this.currentName);
        this.method_25429(this.nameField);

        this.nameEnField = new class_342(this.field_22793, px + 120, py + 74, 200, 20, class_2561.method_43470("Name EN"));
        this.nameEnField.method_1880(32);
        this.nameEnField.method_1852(this.currentNameEn);
        this.method_25429(this.nameEnField);

        // ── Sélecteur Structure/Arène ──
        String catLabel = arenaKind ? (isEn ? "⚡ Arena / Gym" : "⚡ Arène / Gym") : (isEn ? "🏛 Structure" : "🏛 Structure");
        // The typed names are saved before the kind is flipped, because the rerun of method_25426
        // rebuilds both fields from currentName and currentNameEn. The last argument passes 0 when
        // the current kind is arena and 2 when it is structure.
        this.method_37063(new ModernButton(px + 120, py + 101, 200, 20, class_2561.method_43470(catLabel), btn -> {
            if (nameField != null) {
                currentName = nameField.method_1882().trim();
            }
            if (nameEnField != null) {
                currentNameEn = nameEnField.method_1882().trim();
            }
            selectedStructureKind = "ARENA".equals(selectedStructureKind) ? "STRUCTURE" : "ARENA";
            this.method_25426();
        }, arenaKind ? 0 : 2));

        // ── Type Pokémon ──
        String typeLabel;
        // Arenas show the stored type, while structures show a fixed placeholder whatever
        // selectedTypeIndex holds.
        if (arenaKind) {
            String selectedType = POKEMON_TYPES[selectedTypeIndex];
            typeLabel = "None/All".equalsIgnoreCase(selectedType) ? "✨ None/All" : selectedType;
        } else {
            typeLabel = isEn ? "— Structure (No type) —" : "— Structure (Sans type) —";
        }
        ModernButton pokemonTypeButton = new ModernButton(px + 120, py + 128, 200, 20, class_2561.method_43470(typeLabel), btn -> {
            if (this.nameField != null) {
                this.currentName = this.nameField.method_1882().trim();
                this.currentNameEn = this.nameEnField.method_1882().trim();
            }
            // One entry is built per element of POKEMON_TYPES, so the picker lists all 19 choices
            // in array order.
            List<LibrarySelectionScreen.SelectionItem> selectionItems = new ArrayList<>();
            for (String t : POKEMON_TYPES) {
                String desc;
                if ("None/All".equalsIgnoreCase(t)) {
                    desc = isEn ? "Neutral or multi-type gym (open affinity)" : "Arène neutre ou multi-type (sans restriction)";
                } else {
                    desc = isEn ? "Elemental affinity: " + t : "Affinité élémentaire : " + t;
                }
                // The English type name is used as both the id and the title, so the id handed
                // back can be matched directly against POKEMON_TYPES.
                selectionItems.add(new LibrarySelectionScreen.SelectionItem(t, t, desc));
            }
            class_310.method_1551().method_1507(new AdminSelectionScreen(
                    this,
                    isEn ? "Choose a Type" : "Choisir un Type",
                    selectionItems,
                    chosenId -> {
                        // The match ignores case and stops at the first hit. An id that matches
                        // nothing leaves selectedTypeIndex unchanged.
                        for (int i = 0; i < POKEMON_TYPES.length; i++) {
                            if (POKEMON_TYPES[i].equalsIgnoreCase(chosenId)) {
                                selectedTypeIndex = i;
                                break;
                            }
                        }
                    }
            ));
        }, 2);
        // Set from arenaKind, so the state of the type picker follows the category chosen on the
        // previous rebuild.
        pokemonTypeButton.field_22763 = arenaKind;
        this.method_37063(pokemonTypeButton);

        // ── Footer ──
        this.method_37063(new ModernButton(cx - 105, py + PANEL_H - 34, 100, 22, class_2561.method_43470(isEn ? "Cancel" : "Annuler"), btn -> this.method_25419(), 2));
        // Create reads the fields directly, so text typed after the last rebuild is used even
        // though currentName was not updated.
        this.method_37063(new ModernButton(cx + 5, py + PANEL_H - 34, 100, 22, class_2561.method_43470(isEn ? "Create" : "Créer"), btn -> performCreate(), 0));
    }

    private void performCreate() {
        String name = nameField.method_1882().trim();
        String nameEn = nameEnField.method_1882().trim();
        boolean arenaKind = "ARENA".equals(selectedStructureKind);
        // Structures always store "None/All", whatever index the picker last held.
        String type = arenaKind ? POKEMON_TYPES[selectedTypeIndex] : "None/All";
        
        // An empty name after trimming, or a save already in progress, makes the press a silent
        // no-op with no message.
        if (name.isEmpty() || creating) return;

        creating = true;
        class_310 mc = class_310.method_1551();
        // The progress message is always French, whatever LanguageUtil reports.
        mc.field_1724.method_7353(class_2561.method_43470(arenaKind ? "§e⌛ Création de l'arène en cours..." : "§e⌛ Création de la Structure en cours..."), false);

        ArenaDefinition arena = new ArenaDefinition();
        // The identifier is generated on the client. The new record is marked COMMUNITY, active
        // and unpublished.
        arena.arenaId = UUID.randomUUID();
        arena.name = name;
        arena.nameEn = nameEn;
        arena.pokemonType = type;
        arena.structureKind = selectedStructureKind;
        arena.type = "COMMUNITY";
        if (communityId != null && !communityId.isBlank()) arena.communityId = communityId;
        // Descriptions are generated from the kind and type. For example, Fire gives "Arène de
        // type Fire" and "Fire-type Gym".
        arena.description = arenaKind ? "Arène de type " + type : "Structure communautaire";
        arena.descriptionEn = arenaKind ? type + "-type Gym" : "Community Structure";
        arena.ownerUUID = mc.field_1724.method_5667();
        arena.active = true;
        arena.published = false;

        // The completion callback may run off the client thread, so mc.execute moves the work onto
        // it before screens are changed or the flag is cleared. On success the dashboard opens
        // with the local definition object; on failure the screen is set to null without any
        // message.
        VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
            mc.execute(() -> {
                creating = false;
                if (success) {
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ " + (arenaKind ? "Arène" : "Structure") + " '" + name + "' créée avec succès !"), false);
                    mc.method_1507(new ArenaMasterDashboardScreen(arena));
                } else {
                    mc.method_1507(null);
                }
            });
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {

        // This layout math matches method_25426, so each label sits 6 pixels below its widget's
        // top edge and lines up with it.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        boolean isEn = LanguageUtil.isEnglish();
        boolean arenaKind = "ARENA".equals(selectedStructureKind);

        // The scrim is drawn here because method_25420 is overridden to draw nothing.
        LeagueUI.scrim(ctx, field_22789, field_22790);

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 34, 1.0f);
        String headerTitle = arenaKind ? (isEn ? "CREATE A GYM / ARENA" : "CRÉER UNE ARÈNE") : (isEn ? "CREATE A STRUCTURE" : "CRÉER UNE STRUCTURE");
        String headerSub = arenaKind
                ? (isEn ? "Gym battle · Badges, NPCs & rules" : "Arène de combat · Badges, PNJ & règles")
                : (isEn ? "Community building · Scenery & POI" : "Bâtiment communautaire · Décor & exploration");
        LeagueUI.header(ctx, field_22793, px, py, PANEL_W, headerTitle, headerSub, 1.0f);

        // Labels
        ctx.method_51433(this.field_22793, "Nom FR :", px + 20, py + 54, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, "Name EN :", px + 20, py + 80, TEXT_WHITE, false);
        String catLabel = isEn ? "Category :" : "Catégorie :";
        ctx.method_51433(this.field_22793, catLabel, px + 20, py + 107, TEXT_WHITE, false);
        String typeLabel = isEn ? "Pokémon type :" : "Type Pokémon :";
        // The type label is drawn grey (0xFF777777) when the kind is structure.
        ctx.method_51433(this.field_22793, typeLabel, px + 20, py + 134, arenaKind ? TEXT_WHITE : 0xFF777777, false);

        // Rendu des champs de texte
        this.nameField.method_25394(ctx, mx, my, delta);
        this.nameEnField.method_25394(ctx, mx, my, delta);

        // Logique de survol des infos-bulles
        hoveredInfoIndex = -1;

        // "i" next to Catégorie
        int catLabelW = this.field_22793.method_1727(catLabel);
        // The badge starts 5 pixels after the label text. For a label 60 pixels wide, x = px + 85.
        // The hit test includes both edges, so the hover area is 14 pixels square while the badge
        // is 13.
        int catInfoX = px + 20 + catLabelW + 5;
        int catInfoY = py + 105;
        int infoBadgeSize = 13;
        boolean catInfoHovered = mx >= catInfoX && mx <= catInfoX + infoBadgeSize && my >= catInfoY && my <= catInfoY + infoBadgeSize;
        if (catInfoHovered) hoveredInfoIndex = 0;

        ModernRenderer.drawRoundedRectWithBorder(ctx, catInfoX, catInfoY, infoBadgeSize, infoBadgeSize, 6,
            catInfoHovered ? 0x4038BDF8 : 0x20142036, catInfoHovered ? 0xFF38BDF8 : 0x5038BDF8, 1);
        ctx.method_25300(this.field_22793, "i", catInfoX + infoBadgeSize / 2, catInfoY + 2, catInfoHovered ? 0xFF38BDF8 : 0xFF94A3B8);

        // "i" next to Type Pokémon
        int typeLabelW = this.field_22793.method_1727(typeLabel);
        int typeInfoX = px + 20 + typeLabelW + 5;
        int typeInfoY = py + 132;
        boolean typeInfoHovered = mx >= typeInfoX && mx <= typeInfoX + infoBadgeSize && my >= typeInfoY && my <= typeInfoY + infoBadgeSize;
        // If both badges were hovered, the type badge would win because it is checked second.
        if (typeInfoHovered) hoveredInfoIndex = 1;

        ModernRenderer.drawRoundedRectWithBorder(ctx, typeInfoX, typeInfoY, infoBadgeSize, infoBadgeSize, 6,
            typeInfoHovered ? 0x4038BDF8 : 0x20142036, typeInfoHovered ? 0xFF38BDF8 : 0x5038BDF8, 1);
        ctx.method_25300(this.field_22793, "i", typeInfoX + infoBadgeSize / 2, typeInfoY + 2, typeInfoHovered ? 0xFF38BDF8 : 0xFF94A3B8);

        // Appel de super pour rendre les boutons pokemon-styled
        super.method_25394(ctx, mx, my, delta);

        // Dessin des infos-bulles au-dessus de super() pour s'assurer qu'elles restent flottantes
        if (hoveredInfoIndex == 0) {
            List<class_2561> catTooltip = new ArrayList<>();
            catTooltip.add(class_2561.method_43470(isEn ? "§6✦ Building Category" : "§6✦ Catégorie de construction"));
            catTooltip.add(class_2561.method_43470(isEn ? "§b• Structure : §fCommunity building, scenery," : "§b• Structure : §fBâtiment communautaire, exploration,"));
            catTooltip.add(class_2561.method_43470(isEn ? "  §fadventure area or POI without forced battles." : "  §fpoint d'intérêt ou décor sans combats imposés."));
            catTooltip.add(class_2561.method_43470(isEn ? "§e• Arena / Gym : §fDedicated Pokémon combat venue," : "§e• Arène / Gym : §fStructure dédiée aux combats Pokémon,"));
            catTooltip.add(class_2561.method_43470(isEn ? "  §ffeaturing Gym system, NPC trainers & badges." : "  §favec système d'arène, dresseurs PNJ, badges et défis."));
            ctx.method_51434(this.field_22793, catTooltip, mx, my);
        } else if (hoveredInfoIndex == 1) {
            List<class_2561> typeTooltip = new ArrayList<>();
            typeTooltip.add(class_2561.method_43470(isEn ? "§6✦ Gym Pokémon Type" : "§6✦ Type Pokémon de l'Arène"));
            typeTooltip.add(class_2561.method_43470(isEn ? "§fSets the elemental specialty of the Gym (e.g. Water, Fire...)." : "§fDéfinit l'affinité élémentaire de l'arène (ex: Eau, Feu...)."));
            typeTooltip.add(class_2561.method_43470(isEn ? "§fInfluences battle cinematics, crest emblem," : "§fInfluence les cinématiques, le blason de l'arène"));
            typeTooltip.add(class_2561.method_43470(isEn ? "§fand trainer team recommendations." : "§fet les suggestions d'équipes pour les dresseurs."));
            typeTooltip.add(class_2561.method_43470(isEn ? "§7Note: Choose §eNone/All§7 for a neutral or multi-type gym." : "§7Note : Choisir §eNone/All§7 pour une arène neutre ou multi-type."));
            // For structures, the type tooltip gets one extra line saying the setting does not
            // apply.
            if (!arenaKind) {
                typeTooltip.add(class_2561.method_43470(isEn ? "§8(Not applicable for simple Structures)" : "§8(Non applicable aux Structures simples)"));
            }
            ctx.method_51434(this.field_22793, typeTooltip, mx, my);
        }

        ctx.method_51452();
    }

    /**
     * Left empty so that no default background is painted, since the scrim is drawn inside
     * method_25394.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Le fond (scrim) est dessiné dans method_25394
    }

    /**
     * Thin wrapper around ArenaModernButton. The six-argument constructor passes 0 as the kind.
     */
    private static class ModernButton extends ArenaModernButton {
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress, 0);
        }
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress, int kind) {
            super(x, y, w, h, label, onPress, kind);
        }
    }

    /**
     * Written only by method_25394 and read later in the same frame to choose which tooltip to
     * draw.
     */
    private int hoveredInfoIndex = -1;

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Each field gets the key first, and the first one that handles it ends the handling. Only
        // unhandled keys reach the default behaviour.
        if (this.nameField != null && this.nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.nameEnField != null && this.nameEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters are routed the same way, because the fields are not registered through
        // method_37063.
        if (this.nameField != null && this.nameField.method_25400(chr, modifiers)) return true;
        if (this.nameEnField != null && this.nameEnField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public void method_25419() {
        // Reopens the screen passed to the constructor rather than closing to the game.
        class_310.method_1551().method_1507(parent);
    }
}
