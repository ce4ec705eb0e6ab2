package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.dressing.api.SkinApiClient;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6880;

/**
 * Client-only screen: the category column picks one of 13 groups, and the selection column picks
 * an entry within that group.
 */
@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {

    private final class_437 parent;

    /**
     * Index 0..12 into the category rows drawn by the click handler. Any other value yields empty
     * selection and icon lists.
     */
    private int activeCategory = 0;
    /**
     * Index into getSelectionsList() for the active category. It goes back to 0 whenever the
     * category changes.
     */
    private int activeSelection = 0;

    // Text Input Fields
    private class_342 nameField;
    private class_342 idField;
    private class_342 qtyField;
    private class_342 xField;
    private class_342 yField;
    private class_342 zField;
    private class_342 x2Field;
    private class_342 y2Field;
    private class_342 z2Field;
    private class_342 targetIdField;
    
    // Trigger params
    private class_342 triggerParamField;
    /**
     * Null means no trigger parameter chosen. Both values are cleared on every category or
     * selection click.
     */
    private String currentTriggerParamValue = null;
    private String currentTriggerParam2Value = null;

    // Secondary panel fields
    private class_342 simpleNpcCustomParamField;
    private class_342 choiceOpt1Field;
    private class_342 choiceOpt2Field;

    // Buttons
    private class_4185 typeSelectBtn;
    private class_4185 librarySkinBtn;
    private class_4185 resetLibrarySkinBtn;

    // Dynamic library skin picker
    private String selectedSkinUrl = null;
    private String selectedSkinName = null;

    /**
     * Index into TRAINER_TYPES. It goes back to 0 ("balanced") when a trainer entry is clicked.
     */
    private int selectedTypeIndex = 0;

    // Trainer type keys, cycled by the type selection button
    private static final String[] TRAINER_TYPES = {
        "balanced", "normal", "fire", "water", "electric", "grass",
        "ice", "fighting", "poison", "ground", "flying", "psychic",
        "bug", "rock", "ghost", "dragon", "steel", "dark", "fairy"
    };

    /**
     * Labels are matched to getIconsList() by position, so reordering one list without the other
     * pairs the wrong icon with a label.
     */
    private List<String> getSelectionsList() {
        if (activeCategory == 0) {
            return List.of("Objet Générique", "Clé d'Arène", "Carte Magnétique", "Ocarina", "Objet Perso");
        } else if (activeCategory == 1) {
            return List.of("Message", "Dialogue affilié", "Titre Écran", "Secousse", "Son local", "Musique locale", "Cinématique", "Groupe de portes", "Variable", "Compteur", "Valider étape");
        } else if (activeCategory == 2) {
            return List.of("Bouton Générique", "Bouton Bois", "Bouton Pierre", "Bouton Vol");
        } else if (activeCategory == 3) {
            return trainerLibraryPresets();
        } else if (activeCategory == 4) {
            return List.of("PNJ Générique", "Réceptionniste", "Donneur Objet", "Destination", "Conteur", "Choix Binaire", "Lanceur Quête");
        } else if (activeCategory == 5) {
            return List.of("Porte Générique", "Porte Simple", "Porte en Fer", "Grande Pierre");
        } else if (activeCategory == 6) {
            return List.of("Bloc interactif", "Bloc Dialogue", "Chaudron de Fusion", "Bloc générique historique");
        } else if (activeCategory == 7) {
            return List.of("Zone Générique", "Zone Sonore", "Zone Dialogue", "Zone Plaque", "Zone d'Événement", "Zone Secrétariat");
        } else if (activeCategory == 8) {
            return List.of("Noeud Dialogue", "Noeud Combat", "Noeud Interact", "Noeud Custom", "Noeud Combat Final", "Noeud Cinématique");
        } else if (activeCategory == 9) {
            return List.of("Garde PNJ", "Garde Pokémon", "PC documentaire Onyx");
        } else if (activeCategory == 10) {
            return List.of("Note au sol");
        } else if (activeCategory == 11) {
            return List.of("Objet ramassable");
        } else if (activeCategory == 12) {
            return List.of("Pad-Way directionnel");
        }
        return List.of();
    }

    /**
     * Builds a fresh list on each call. Entry i is the icon for label i of the same category, and
     * some categories reuse one item for several entries.
     */
    private List<class_1799> getIconsList() {
        List<class_1799> list = new ArrayList<>();
        if (activeCategory == 0) {
            list.add(new class_1799(class_1802.field_8600)); // Generic
            list.add(new class_1799(class_1802.field_8366)); // Arena key
            list.add(new class_1799(class_1802.field_8407));  // Magnetic card
            list.add(new class_1799(class_1802.field_8864));  // Ocarina
            list.add(new class_1799(class_1802.field_8106));  // Custom item
        } else if (activeCategory == 1) {
            list.add(new class_1799(class_1802.field_8725)); // Message
            list.add(new class_1799(class_1802.field_8360)); // Dialogue affilié
            list.add(new class_1799(class_1802.field_8892)); // Titre Écran
            list.add(new class_1799(class_1802.field_8626)); // Shake
            list.add(new class_1799(class_1802.field_8565)); // Son local
            list.add(new class_1799(class_1802.field_8144)); // Musique locale
            list.add(new class_1799(class_1802.field_8204)); // Cinématique
            list.add(new class_1799(class_1802.field_8594)); // door group
            list.add(new class_1799(class_1802.field_8619)); // variable
            list.add(new class_1799(class_1802.field_8857)); // counter
            list.add(new class_1799(class_1802.field_8131)); // etape
        } else if (activeCategory == 2) {
            list.add(new class_1799(class_1802.field_8781)); // Generic
            list.add(new class_1799(class_1802.field_8780)); // Wood
            list.add(new class_1799(class_1802.field_8781)); // Pierre
            list.add(new class_1799(class_1802.field_8153)); // Flying
        } else if (activeCategory == 3) {
            list.add(new class_1799(class_1802.field_8575));
            list.add(new class_1799(class_1802.field_8449));
        } else if (activeCategory == 4) {
            list.add(new class_1799(class_1802.field_8575)); // Generic NPC
            list.add(new class_1799(class_1802.field_16315)); // Reception
            list.add(new class_1799(class_1802.field_8106)); // Item giver
            list.add(new class_1799(class_1802.field_8251)); // Destination
            list.add(new class_1799(class_1802.field_8529)); // Storyteller
            list.add(new class_1799(class_1802.field_8857)); // Binary choice
            list.add(new class_1799(class_1802.field_8687)); // Quest giver
        } else if (activeCategory == 5) {
            list.add(new class_1799(class_1802.field_8691)); // Generic door
            list.add(new class_1799(class_1802.field_8691)); // Simple door
            list.add(new class_1799(class_1802.field_8594)); // Iron door
            list.add(new class_1799(class_1802.field_20389)); // Big stone
        } else if (activeCategory == 6) {
            list.add(new class_1799(class_1802.field_20391)); // Interactive block
            list.add(new class_1799(class_1802.field_8788)); // Dialogue block
            list.add(new class_1799(class_1802.field_8638)); // Fusion cauldron
            list.add(new class_1799(class_1802.field_20391)); // Legacy generic block
        } else if (activeCategory == 7) {
            list.add(new class_1799(class_1802.field_8251)); // Generic ZONE
            list.add(new class_1799(class_1802.field_8643)); // Zone Sound
            list.add(new class_1799(class_1802.field_8674)); // Dialogue zone
            list.add(new class_1799(class_1802.field_8592)); // Plate zone
            list.add(new class_1799(class_1802.field_8230)); // Event zone
            list.add(new class_1799(class_1802.field_16315)); // Reception
        } else if (activeCategory == 8) {
            list.add(new class_1799(class_1802.field_8360)); // Dialogue node
            list.add(new class_1799(class_1802.field_8371)); // Combat node
            list.add(new class_1799(class_1802.field_8781)); // Interact node
            list.add(new class_1799(class_1802.field_8866)); // Custom node
            list.add(new class_1799(class_1802.field_22022)); // Final combat node
            list.add(new class_1799(class_1802.field_8892)); // Cinematic node
        } else if (activeCategory == 9) {
            list.add(new class_1799(class_1802.field_8575)); // NPC guard
            list.add(new class_1799(class_1802.field_8449)); // Pokémon guard
            list.add(new class_1799(class_1802.field_8537)); // Documentary PC
        } else if (activeCategory == 10) {
            list.add(new class_1799(class_1802.field_8407));
        } else if (activeCategory == 11) {
            list.add(new class_1799(class_1802.field_8143));
        } else if (activeCategory == 12) {
            list.add(new class_1799(class_1802.field_8721));
        }
        return list;
    }

    /**
     * Category rows are tested before selection rows. A hit resets the per-entry state and
     * consumes the click, so the click never reaches super.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Categories list
        for (int i = 0; i < 13; i++) {
            int bx = 15;
            int by = 36 + i * 22;
            if (mx >= bx && mx <= bx + 90 && my >= by && my <= by + 20) {
                activeCategory = i;
                activeSelection = 0;
                selectedSkinUrl = null;
                selectedSkinName = null;
                // Skin, trainer identity and trigger params belong to the old entry and must not
                // carry over to the new category.
                clearTrainerIdentityGroup();
                currentTriggerParamValue = null;
                currentTriggerParam2Value = null;
                if (librarySkinBtn != null) {
                    librarySkinBtn.method_25355(class_2561.method_43470("Skin: Par défaut"));
                }
                // Defaults are filled in before visibility is updated, so the fields shown already
                // hold the new entry's values.
                updateSelectionDefaults();
                updateFieldsVisibility();
                this.playClickSound();
                return true;
            }
        }

        // Selection list items
        List<String> list = getSelectionsListCached();
        // Selection rows are 24 px tall on a 28 px pitch, spanning x 120..240. Row 3 covers y
        // 120..144.
        for (int i = 0; i < list.size(); i++) {
            int bx = 120;
            int by = 36 + i * 28;
            if (mx >= bx && mx <= bx + 120 && my >= by && my <= by + 24) {
                activeSelection = i;
                selectedSkinUrl = null;
                selectedSkinName = null;
                clearTrainerIdentityGroup();
                currentTriggerParamValue = null;
                currentTriggerParam2Value = null;
                if (librarySkinBtn != null) {
                    librarySkinBtn.method_25355(class_2561.method_43470("Skin: Par défaut"));
                }
                // Trainer entries restart at type 0, and the button label is rewritten to match
                // the reset index.
                if (activeCategory == 3) {
                    selectedTypeIndex = 0;
                    typeSelectBtn.method_25355(class_2561.method_43470("Type: " + trainerTypeLabel(TRAINER_TYPES[selectedTypeIndex])));
                }
                updateSelectionDefaults();
                updateFieldsVisibility();
                this.playClickSound();
                return true;
            }
        }

        // Clicks that hit no row fall through, so the screen's own buttons and text fields still
        // get them.
        return super.method_25402(mx, my, button);
    }

    private void playClickSound() {
        // Without a client there is no sound manager, so the click stays silent.
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Closing goes back to the parent screen instead of leaving the menu stack. Without a client
     * nothing happens.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Keys go to each field in turn, and the first one that claims the key stops the chain. Null
     * checks skip fields that were not built for the current layout.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (idField != null && idField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (qtyField != null && qtyField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (xField != null && xField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (yField != null && yField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (zField != null && zField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (x2Field != null && x2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (y2Field != null && y2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (z2Field != null && z2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (targetIdField != null && targetIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (triggerParamField != null && triggerParamField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (simpleNpcCustomParamField != null && simpleNpcCustomParamField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (choiceOpt1Field != null && choiceOpt1Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (choiceOpt2Field != null && choiceOpt2Field.method_25404(keyCode, scanCode, modifiers)) return true;

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (nameField != null && nameField.method_25400(chr, modifiers)) return true;
        if (idField != null && idField.method_25400(chr, modifiers)) return true;
        if (qtyField != null && qtyField.method_25400(chr, modifiers)) return true;
        if (xField != null && xField.method_25400(chr, modifiers)) return true;
        if (yField != null && yField.method_25400(chr, modifiers)) return true;
        if (zField != null && zField.method_25400(chr, modifiers)) return true;
        if (x2Field != null && x2Field.method_25400(chr, modifiers)) return true;
        if (y2Field != null && y2Field.method_25400(chr, modifiers)) return true;
        if (z2Field != null && z2Field.method_25400(chr, modifiers)) return true;
        if (targetIdField != null && targetIdField.method_25400(chr, modifiers)) return true;
        if (triggerParamField != null && triggerParamField.method_25400(chr, modifiers)) return true;
        if (simpleNpcCustomParamField != null && simpleNpcCustomParamField.method_25400(chr, modifiers)) return true;
        if (choiceOpt1Field != null && choiceOpt1Field.method_25400(chr, modifiers)) return true;
        if (choiceOpt2Field != null && choiceOpt2Field.method_25400(chr, modifiers)) return true;

        return super.method_25400(chr, modifiers);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Fetches the skin library in the background and, once it arrives, opens a picker that writes
     * the chosen skin back to this screen.
     */
    private void openSkinLibraryPicker() {
        if (field_22787 == null) return;
        SkinApiClient.getInstance().fetchSkinLibrary().thenAccept(json -> {
            // A null result opens no picker and changes nothing.
            if (json == null) return;
            List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
            for (JsonElement el : json) {
                // Non-object entries are skipped. An object lacking url, name or source throws
                // here, and the exception handler below logs it, so no picker opens.
                if (el.isJsonObject()) {
                    JsonObject obj = el.getAsJsonObject();
                    String url = obj.get("url").getAsString();
                    String name = obj.get("name").getAsString();
                    String source = obj.get("source").getAsString();
                    items.add(new LibrarySelectionScreen.SelectionItem(url, name, source));
                }
            }
            // The fetch callback may run off the client thread, so the screen switch is posted
            // back to it.
            field_22787.execute(() -> {
                field_22787.method_1507(new AdminSelectionScreen(this, "Bibliothèque de Skins", items, selectedUrl -> {
                    selectedSkinUrl = selectedUrl;
                    // "Custom" remains the label when the returned URL matches no fetched item.
                    String skinName = "Custom";
                    for (LibrarySelectionScreen.SelectionItem item : items) {
                        if (item.id.equals(selectedUrl)) {
                            skinName = item.name;
                            break;
                        }
                    }
                    selectedSkinName = skinName;
                    librarySkinBtn.method_25355(class_2561.method_43470("Skin: " + skinName));
                    // Makes the reset button show once a library skin has been picked.
                    resetLibrarySkinBtn.field_22764 = true;
                }));
            });
        }).exceptionally(ex -> { VelneZaDiagnostics.exception("Unhandled VelneZa exception", ex); return null; });
    }
}
