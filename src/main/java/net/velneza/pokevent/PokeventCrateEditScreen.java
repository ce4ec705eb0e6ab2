package net.velneza.pokevent;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.dressing.gui.CosmeticRewardPreviewScreen;
import net.velneza.dressing.gui.TrainerSpritePreviewScreen;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.velneza.sound.SoundManager;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_1799;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Editeur MEGA PREMIUM de Caisses (Crate Pools) avec Items et propriete Unique !
 */
@Environment(EnvType.CLIENT)
public class PokeventCrateEditScreen extends class_437 {

    private enum State {
        CRATE_LIST,
        LOOT_EDIT
    }

    private State state = State.CRATE_LIST;
    private String selectedCrateId = "";
    private String selectedCrateCategory = "";

    private static final int PANEL_W = 460;
    private static final int PANEL_H = 260;

    private static final int C_ACCENT = 0xFFFFB000;
    private static final int C_WHITE  = 0xFFF4F4F9;
    private static final int C_GOLD   = 0xFFFFD700;

    // ── CRATE LIST STATE ─────────────────────────────────────────────────────────
    private final List<BackendSync.CrateInfo> cratesList = new ArrayList<>();
    private int crateScrollIdx = 0;
    private boolean loadingCrates = false;
    private boolean cratesFetched = false;

    // ── LOOTPOOL STATE ───────────────────────────────────────────────────────────
    private final List<BackendSync.CrateItem> poolItems = new ArrayList<>();
    private int scrollIdx  = 0;
    private boolean loading = false;
    private boolean poolFetched = false;
    private String currentlyPlayingDropSound = null;

    private String statusMsg = "";
    private int statusColor  = C_WHITE;

    // ── CRATE CREATION FIELDS ─────────────────────────────────────────────────────
    private class_342 crateIdField, crateNameField, crateCostField, crateCategoryField, crateImageField;
    private boolean crateActive = true;
    private boolean editingCrate = false; // Is user editing an existing crate?

    // ── LOOTPOOL FIELDS ──────────────────────────────────────────────────────────
    private class_342 nameField, itemIdField, weightField, quantityField;
    private boolean isUnique = false; // Toggle for is_unique
    private String currentItemNbt = ""; // Store NBT in background
    private int editingItemId = -1;

    // ── RARITE ───────────────────────────────────────────────────────────────────
    private static final String[] RARITY_NAMES = {
        "Commun", "Peu commun", "Rare", "Épique", "Légendaire", "Mythique"
    };
    private static final String[] RARITY_TIERS = {
        "Commun", "Uncommun", "Rare", "Epic", "Legendary", "Mythics"
    };
    private static final int[] RARITY_COLORS = {
        0xFF8A8F9E, 0xFF4DDB8A, 0xFF3BAFFF, 0xFFA335EE, 0xFFFFD700, 0xFFFF4444
    };
    private int selectedRarityIdx = 0;

    private String getRarityName(int idx) {
        if (idx < 0 || idx >= RARITY_NAMES.length) return "";
        if (PokeventTranslation.isFrench()) return RARITY_NAMES[idx];
        return switch (idx) {
            case 0 -> "Common";
            case 1 -> "Uncommon";
            case 2 -> "Rare";
            case 3 -> "Epic";
            case 4 -> "Legendary";
            case 5 -> "Mythic";
            default -> RARITY_NAMES[idx];
        };
    }

    public PokeventCrateEditScreen() {
        super(class_2561.method_43470(PokeventTranslation.get("crate.edit.title")));
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        if (state == State.CRATE_LIST) {
            if (!cratesFetched && !loadingCrates) fetchCratesList();

            // Return btn
            btn(px + 15, py + PANEL_H - 30, 65, 20, PokeventTranslation.get("crate.return"), 0xFF8A8F9E, b -> method_25419());

            // Liste des caisses existantes à gauche
            int listY = py + 35;
            int rowH = 22;
            int visStart = crateScrollIdx;
            int visEnd = Math.min(cratesList.size(), visStart + 7);
            for (int i = visStart; i < visEnd; i++) {
                BackendSync.CrateInfo c = cratesList.get(i);
                int ry = listY + (i - visStart) * rowH;
                btn(px + 148, ry + 1, 20, rowH - 2, "✏", 0xFF3BAFFF, b -> {
                    editingCrate = true;
                    if (crateIdField != null) crateIdField.method_1880(128);
                    crateIdField.method_1852(c.id);
                    crateIdField.method_1888(false);
                    if (crateNameField != null) crateNameField.method_1880(128);
                    crateNameField.method_1852(c.name);
                    crateCostField.method_1852(String.valueOf(c.cost));
                    if (crateCategoryField != null) crateCategoryField.method_1880(64);
                    crateCategoryField.method_1852(c.category != null ? c.category : "default");
                    crateImageField.method_1852(c.image_url != null ? c.image_url : "");
                    crateActive = c.active == 1;
                    method_25426();
                });
                btn(px + 170, ry + 1, 28, rowH - 2, "📦", C_GOLD, b -> {
                    selectedCrateId = c.id;
                    selectedCrateCategory = c.category != null ? c.category : "";
                    state = State.LOOT_EDIT;
                    scrollIdx = 0;
                    poolItems.clear();
                    poolFetched = false;
                    fetchCratePool();
                    method_25426();
                });
                btn(px + 200, ry + 1, 20, rowH - 2, "X", 0xFFD13030, b -> deleteCrate(c.id));
            }

            // Scroll if needed
            if (cratesList.size() > 7) {
                btn(px + 100, py + PANEL_H - 30, 20, 18, "▲", 0xFF8A8F9E, b -> { if (crateScrollIdx > 0) { crateScrollIdx--; method_25426(); } });
                btn(px + 122, py + PANEL_H - 30, 20, 18, "▼", 0xFF8A8F9E, b -> { if (crateScrollIdx < cratesList.size() - 7) { crateScrollIdx++; method_25426(); } });
            }

            // Formulaire Creation Caisse à droite
            String oldId = crateIdField != null ? crateIdField.method_1882() : "";
            String oldName = crateNameField != null ? crateNameField.method_1882() : "";
            String oldCost = crateCostField != null ? crateCostField.method_1882() : "1";
            String oldCategory = crateCategoryField != null ? crateCategoryField.method_1882() : "default";
            String oldImage = crateImageField != null ? crateImageField.method_1882() : "";

            crateIdField = new class_342(field_22793, px + 250, py + 45, 195, 14, class_2561.method_43470("ID Caisse"));
            crateIdField.method_1880(128);
            crateIdField.method_1852(oldId);
            crateIdField.method_1888(!editingCrate);
            method_25429(crateIdField);

            crateNameField = new class_342(field_22793, px + 250, py + 78, 195, 14, class_2561.method_43470("Nom Caisse"));
            crateNameField.method_1880(128);
            crateNameField.method_1852(oldName);
            method_25429(crateNameField);

            crateCostField = new class_342(field_22793, px + 250, py + 111, 90, 14, class_2561.method_43470("Coût (Clés)"));
            crateCostField.method_1880(6);
            crateCostField.method_1852(oldCost);
            method_25429(crateCostField);

            crateCategoryField = new class_342(field_22793, px + 355, py + 111, 90, 14, class_2561.method_43470("Catégorie"));
            crateCategoryField.method_1880(64);
            crateCategoryField.method_1852(oldCategory);
            method_25429(crateCategoryField);

            crateImageField = new class_342(field_22793, px + 250, py + 142, 195, 14, class_2561.method_43470("Image"));
            crateImageField.method_1880(200);
            crateImageField.method_1852(oldImage);
            method_25429(crateImageField);

            btn(px + 250, py + 166, 195, 18, crateActive ? "Statut: ACTIF" : "Statut: INACTIF", crateActive ? 0xFF30D158 : 0xFF8A8F9E, b -> {
                crateActive = !crateActive;
                method_25426();
            });

            btn(px + 250, py + 190, 95, 22, editingCrate ? "Enregistrer" : "Créer", C_GOLD, b -> saveOrCreateCrate());
            if (editingCrate) {
                btn(px + 350, py + 190, 95, 22, "Annuler", 0xFF8A8F9E, b -> {
                    editingCrate = false;
                    crateIdField.method_1852("");
                    crateIdField.method_1888(true);
                    crateNameField.method_1852("");
                    crateCostField.method_1852("1");
                    crateCategoryField.method_1852("default");
                    crateImageField.method_1852("");
                    crateActive = true;
                    method_25426();
                });
            }

        } else if (state == State.LOOT_EDIT) {
            if (!poolFetched && !loading) fetchCratePool();

            // Return to CRATE LIST
            btn(px + 15, py + PANEL_H - 30, 65, 20, "← Retour", 0xFF8A8F9E, b -> {
                stopDropSoundPreview();
                state = State.CRATE_LIST;
                editingItemId = -1;
                method_25426();
            });

            // Reset Stocks Globaux
            btn(px + 85, py + PANEL_H - 30, 65, 20, PokeventTranslation.get("crate.edit.global_stock"), 0xFFD13030, b -> resetGlobalStock());

            // ── Panneau Gauche : Liste ────────────────────────────────────────
            int listY2 = py + 35;
            int rowH2 = 22;
            int visStart2 = scrollIdx;
            int visEnd2 = Math.min(poolItems.size(), visStart2 + 7);
            for (int i = visStart2; i < visEnd2; i++) {
                BackendSync.CrateItem item = poolItems.get(i);
                int ry = listY2 + (i - visStart2) * rowH2;

                if (isTrainerSpriteDrop(item)) btn(px + 161, ry + 1, 20, rowH2 - 2, "◉", 0xFF4B6EF5, b -> {
                    if (field_22787 != null) field_22787.method_1507(new TrainerSpritePreviewScreen(this, item.item_id, item.name));
                });
                else if (isBattleMusicDrop(item)) {
                    String sound = rewardTemplateId(item.item_id);
                    boolean playing = sound.equals(currentlyPlayingDropSound);
                    btn(px + 161, ry + 1, 20, rowH2 - 2, playing ? "⏸" : "▶", playing ? 0xFFD45A5A : 0xFF4B6EF5,
                            b -> toggleDropSoundPreview(sound));
                }
                else if (CosmeticRewardPreviewScreen.supports(item)) btn(px + 161, ry + 1, 20, rowH2 - 2, "◉", 0xFF4B6EF5, b -> {
                    if (field_22787 != null) field_22787.method_1507(new CosmeticRewardPreviewScreen(this, item));
                });

                btn(px + 183, ry + 1, 20, rowH2 - 2, "✏", 0xFF3BAFFF, b -> {
                    editingItemId = item.id;
                    nameField.method_1852(item.name);
                    itemIdField.method_1852(item.item_id != null ? item.item_id : "");
                    weightField.method_1852(String.valueOf(item.weight));
                    boolean keyReward = CrateRewardEditorPolicy.isKeyRewardId(item.item_id);
                    isUnique = !keyReward && item.is_unique == 1;
                    quantityField.method_1852(String.valueOf(keyReward ? 1 : item.quantity));
                    quantityField.method_1888(isUnique && !keyReward);
                    
                    currentItemNbt = item.nbt != null ? item.nbt : "";
                    
                    selectedRarityIdx = 0;
                    for (int j = 0; j < RARITY_TIERS.length; j++) {
                        if (RARITY_TIERS[j].equalsIgnoreCase(item.tier)) { selectedRarityIdx = j; break; }
                    }
                    method_25426();
                });
                btn(px + 205, ry + 1, 20, rowH2 - 2, "X", 0xFFD13030, b -> deleteItem(item.id));
            }

            // Scroll Items
            if (poolItems.size() > 7) {
                btn(px + 155, py + PANEL_H - 30, 20, 18, "▲", 0xFF8A8F9E, b -> { if (scrollIdx > 0) { scrollIdx--; method_25426(); } });
                btn(px + 180, py + PANEL_H - 30, 20, 18, "▼", 0xFF8A8F9E, b -> { if (scrollIdx < poolItems.size() - 7) { scrollIdx++; method_25426(); } });
            }

            // ── Panneau Droit : Formulaire ─────────────────────────────────────
            String oldName2 = nameField != null ? nameField.method_1882() : "";
            String oldId2 = itemIdField != null ? itemIdField.method_1882() : "";
            String oldWeight = weightField != null ? weightField.method_1882() : "10";
            String oldQty = quantityField != null ? quantityField.method_1882() : "1";

            nameField = new class_342(field_22793, px + 250, py + 45, 195, 14, class_2561.method_43470(PokeventTranslation.get("crate.edit.item_name")));
            nameField.method_1880(128);
            nameField.method_1852(oldName2);
            method_25429(nameField);

            itemIdField = new class_342(field_22793, px + 250, py + 78, 195, 14, class_2561.method_43470(PokeventTranslation.get("crate.edit.mc_item_id")));
            itemIdField.method_1880(128);
            itemIdField.method_1852(oldId2);
            method_25429(itemIdField);

            weightField = new class_342(field_22793, px + 250, py + 111, 90, 14, class_2561.method_43470(PokeventTranslation.get("crate.edit.weight")));
            weightField.method_1880(12);
            weightField.method_1852(oldWeight);
            method_25429(weightField);

            quantityField = new class_342(field_22793, px + 355, py + 111, 90, 14, class_2561.method_43470(PokeventTranslation.get("crate.edit.qty_stock")));
            quantityField.method_1880(6);
            quantityField.method_1852(oldQty);
            quantityField.method_1888(isUnique);
            method_25429(quantityField);

            btn(px + 250, py + 140, 195, 20, getRarityName(selectedRarityIdx), RARITY_COLORS[selectedRarityIdx], b -> {
                selectedRarityIdx = (selectedRarityIdx + 1) % RARITY_NAMES.length;
                method_25426();
            });

            boolean keyReward = CrateRewardEditorPolicy.isKeyRewardId(itemIdField == null ? "" : itemIdField.method_1882());
            btn(px + 250, py + 168, 195, 20,
                    keyReward ? (PokeventTranslation.isEnglish() ? "Key reward: unlimited" : "Récompense clé : illimitée")
                    : isUnique ? PokeventTranslation.get("crate.edit.unique_yes") : PokeventTranslation.get("crate.edit.unique_no"),
                    keyReward ? 0xFF3BAFFF : isUnique ? 0xFFFFAA00 : 0xFF8A8F9E,
                    b -> {
                        if (CrateRewardEditorPolicy.isKeyRewardId(itemIdField.method_1882())) {
                            isUnique = false;
                            quantityField.method_1852("1");
                            quantityField.method_1888(false);
                        } else {
                            isUnique = !isUnique;
                            if (!isUnique) quantityField.method_1852("1");
                            quantityField.method_1888(isUnique);
                        }
                        method_25426();
                    });

            if (editingItemId != -1) {
                btn(px + 250, py + 198, 60, 22, PokeventTranslation.get("crate.edit.import_btn"), 0xFF3BAFFF, b -> importItemFromHand());
                btn(px + 315, py + 198, 65, 22, PokeventTranslation.get("crate.edit.save"), C_GOLD, b -> saveItem());
                btn(px + 385, py + 198, 60, 22, PokeventTranslation.get("crate.edit.cancel"), 0xFF8A8F9E, b -> {
                    editingItemId = -1;
                    nameField.method_1852("");
                    itemIdField.method_1852("");
                    weightField.method_1852("10");
                    quantityField.method_1852("1");
                    selectedRarityIdx = 0;
                    isUnique = false;
                    currentItemNbt = "";
                    method_25426();
                });
                btn(px + 250, py + 224, 195, 18, PokeventTranslation.get("crate.edit.reset_stock"), 0xFFFFAA00, b -> resetIndividualStock(editingItemId));
            } else {
                btn(px + 250, py + 198, 61, 22, PokeventTranslation.get("crate.edit.import_hand"), 0xFF3BAFFF, b -> importItemFromHand());
                btn(px + 316, py + 198, 62, 22, PokeventTranslation.get("crate.edit.import_inv"), 0xFF7C6BFF, b -> importInventory());
                btn(px + 383, py + 198, 62, 22, PokeventTranslation.get("crate.edit.add"), 0xFF30D158, b -> addItem());
            }
        }
    }

    private void fetchCratesList() {
        loadingCrates = true;
        BackendSync.fetchAdminCratesAsync(
                crates -> field_22787.execute(() -> { cratesList.clear(); cratesList.addAll(crates); cratesFetched = true; loadingCrates = false; method_25426(); }),
                err    -> field_22787.execute(() -> { loadingCrates = false; statusMsg = "Erreur list: " + err; statusColor = 0xFFD13030; })
        );
    }

    private void saveOrCreateCrate() {
        String id = crateIdField.method_1882().trim();
        String name = crateNameField.method_1882().trim();
        String costStr = crateCostField.method_1882().trim();
        String category = crateCategoryField.method_1882().trim();

        if (id.isEmpty() || name.isEmpty()) {
            statusMsg = "ID et Nom requis";
            statusColor = 0xFFD13030;
            return;
        }

        int costVal = 1;
        try { costVal = Integer.parseInt(costStr); } catch(Exception ignored){}

        JsonObject payload = new JsonObject();
        payload.addProperty("id",       id);
        payload.addProperty("name",     name);
        payload.addProperty("cost",     costVal);
        payload.addProperty("category", category);
        payload.addProperty("active",   crateActive ? 1 : 0);
        String imageUrl = crateImageField != null ? crateImageField.method_1882().trim() : "";
        if (!imageUrl.isEmpty()) payload.addProperty("image_url", imageUrl);

        statusMsg   = "Enregistrement caisse...";
        statusColor = 0xFF8A8F9E;
        BackendSync.saveAdminCrateAsync(
                payload,
                () -> field_22787.execute(() -> {
                    statusMsg = "Caisse enregistrée avec succès !";
                    statusColor = 0xFF30D158;
                    editingCrate = false;
                    crateIdField.method_1852(""); crateIdField.method_1888(true);
                    crateNameField.method_1852("");
                    crateCostField.method_1852("1");
                    crateCategoryField.method_1852("default");
                    crateActive = true;
                    fetchCratesList(); // Refresh left list
                }),
                err -> field_22787.execute(() -> {
                    statusMsg = "Erreur caisse: " + err;
                    statusColor = 0xFFD13030;
                })
        );
    }

    private void deleteCrate(String id) {
        statusMsg   = "Suppression caisse...";
        statusColor = 0xFF8A8F9E;
        BackendSync.deleteAdminCrateAsync(
                id,
                () -> field_22787.execute(() -> {
                    statusMsg = "Caisse supprimée !";
                    statusColor = 0xFF30D158;
                    fetchCratesList();
                }),
                err -> field_22787.execute(() -> {
                    statusMsg = "Erreur suppr: " + err;
                    statusColor = 0xFFD13030;
                })
        );
    }

    private void fetchCratePool() {
        loading = true;
        BackendSync.fetchAdminCrateLootpoolAsync(
                selectedCrateId,
                items -> field_22787.execute(() -> { poolItems.clear(); poolItems.addAll(items); poolFetched = true; loading = false; method_25426(); }),
                err   -> field_22787.execute(() -> { loading = false; statusMsg = "Erreur items: " + err; statusColor = 0xFFD13030; })
        );
    }

    private void deleteItem(int itemId) {
        statusMsg = PokeventTranslation.get("crate.edit.deleting");
        statusColor = 0xFF8A8F9E;
        BackendSync.removeCratePoolItemAsync(
                selectedCrateId,
                itemId,
                success -> field_22787.execute(() -> {
                    statusMsg = PokeventTranslation.get("crate.edit.deleted");
                    statusColor = 0xFF30D158;
                    fetchCratePool();
                }),
                err -> field_22787.execute(() -> {
                    statusMsg = (PokeventTranslation.isEnglish() ? "Error: " : "Erreur: ")
                            + CrateRewardEditorPolicy.error(err, PokeventTranslation.isEnglish());
                    statusColor = 0xFFD13030;
                })
        );
    }

    private void addItem() {
        String name = nameField.method_1882().trim();
        String itemId = itemIdField.method_1882().trim();
        String weightStr = weightField.method_1882().trim();
        String qtyStr = quantityField.method_1882().trim();

        if (name.isEmpty()) {
            statusMsg = PokeventTranslation.get("crate.edit.name_required");
            statusColor = 0xFFD13030;
            return;
        }

        double weightVal = Double.NaN;
        try { weightVal = Double.parseDouble(weightStr.replace(',', '.')); } catch (NumberFormatException ignored) {}
        if (!Double.isFinite(weightVal) || weightVal < 0.0001D || weightVal >= 100_000_000D) {
            statusMsg = PokeventTranslation.isEnglish()
                    ? "Invalid weight (minimum 0.0001)."
                    : "Poids invalide (minimum 0,0001).";
            statusColor = 0xFFD13030;
            return;
        }
        int qtyVal = 1;
        try { qtyVal = Integer.parseInt(qtyStr); } catch (NumberFormatException ignored) {}
        if (qtyVal < 1) qtyVal = 1;

        long colorVal = RARITY_COLORS[selectedRarityIdx];
        String tier = RARITY_TIERS[selectedRarityIdx];

        JsonObject payload = new JsonObject();
        payload.addProperty("crateId",    selectedCrateId);
        payload.addProperty("name",       name);
        payload.addProperty("item_id",    itemId);
        payload.addProperty("color",      colorVal);
        payload.addProperty("price",      0);
        payload.addProperty("weight",     weightVal);
        payload.addProperty("tier",       tier);
        payload.addProperty("is_unique",  isUnique ? 1 : 0);
        payload.addProperty("quantity",   isUnique ? qtyVal : 1);
        payload.addProperty("nbt",        currentItemNbt);

        statusMsg   = PokeventTranslation.get("crate.edit.adding");
        statusColor = 0xFF8A8F9E;
        BackendSync.addCratePoolItemAsync(
                payload,
                success -> field_22787.execute(() -> {
                    statusMsg = PokeventTranslation.get("crate.edit.added");
                    statusColor = 0xFF30D158;
                    nameField.method_1852("");
                    itemIdField.method_1852("");
                    weightField.method_1852("10");
                    quantityField.method_1852("1");
                    selectedRarityIdx = 0;
                    isUnique = false;
                    currentItemNbt = "";
                    fetchCratePool();
                }),
                err -> field_22787.execute(() -> {
                    statusMsg = (PokeventTranslation.isEnglish() ? "Error: " : "Erreur: ")
                            + CrateRewardEditorPolicy.error(err, PokeventTranslation.isEnglish());
                    statusColor = 0xFFD13030;
                })
        );
    }

    private void saveItem() {
        if (editingItemId == -1) return;

        String name      = nameField.method_1882().trim();
        String itemId    = itemIdField.method_1882().trim();
        String weightStr = weightField.method_1882().trim();
        String qtyStr    = quantityField.method_1882().trim();

        if (name.isEmpty()) {
            statusMsg = PokeventTranslation.get("crate.edit.name_required");
            statusColor = 0xFFD13030;
            return;
        }

        double weightVal = Double.NaN;
        try { weightVal = Double.parseDouble(weightStr.replace(',', '.')); } catch (NumberFormatException ignored) {}
        if (!Double.isFinite(weightVal) || weightVal < 0.0001D || weightVal >= 100_000_000D) {
            statusMsg = PokeventTranslation.isEnglish()
                    ? "Invalid weight (minimum 0.0001)."
                    : "Poids invalide (minimum 0,0001).";
            statusColor = 0xFFD13030;
            return;
        }
        int qtyVal = 1;
        try { qtyVal = Integer.parseInt(qtyStr); } catch (NumberFormatException ignored) {}
        if (qtyVal < 1) qtyVal = 1;

        long colorVal = RARITY_COLORS[selectedRarityIdx];
        String tier = RARITY_TIERS[selectedRarityIdx];

        JsonObject payload = new JsonObject();
        payload.addProperty("crateId",   selectedCrateId);
        payload.addProperty("id",        editingItemId);
        payload.addProperty("name",      name);
        payload.addProperty("item_id",   itemId);
        payload.addProperty("color",     colorVal);
        payload.addProperty("price",     0);
        payload.addProperty("weight",    weightVal);
        payload.addProperty("tier",      tier);
        payload.addProperty("is_unique", isUnique ? 1 : 0);
        payload.addProperty("quantity",  isUnique ? qtyVal : 1);
        payload.addProperty("nbt",       currentItemNbt);

        statusMsg   = PokeventTranslation.get("crate.edit.saving");
        statusColor = 0xFF8A8F9E;
        BackendSync.updateCratePoolItemAsync(
                payload,
                success -> field_22787.execute(() -> {
                    statusMsg = PokeventTranslation.get("crate.edit.saved");
                    statusColor = 0xFF30D158;
                    editingItemId = -1;
                    nameField.method_1852("");
                    itemIdField.method_1852("");
                    weightField.method_1852("10");
                    quantityField.method_1852("1");
                    selectedRarityIdx = 0;
                    isUnique = false;
                    currentItemNbt = "";
                    fetchCratePool();
                }),
                err -> field_22787.execute(() -> {
                    statusMsg = (PokeventTranslation.isEnglish() ? "Error: " : "Erreur: ")
                            + CrateRewardEditorPolicy.error(err, PokeventTranslation.isEnglish());
                    statusColor = 0xFFD13030;
                })
        );
    }

    private void importItemFromHand() {
        if (field_22787.field_1724 == null) return;
        class_1799 stack = field_22787.field_1724.method_6047();
        if (stack.method_7960()) {
            statusMsg   = PokeventTranslation.get("crate.edit.hand_empty");
            statusColor = 0xFFD13030;
            return;
        }

        try {
            String name   = stack.method_7964().getString();
            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            
            class_2520 nbtElement = stack.method_57358(field_22787.field_1687.method_30349());
            currentItemNbt = nbtElement.toString();
            
            nameField.method_1852(name);
            itemIdField.method_1852(itemId);
            statusMsg   = PokeventTranslation.get("crate.edit.import_success");
            statusColor = 0xFF30D158;
        } catch (Exception e) {
            statusMsg   = (PokeventTranslation.isEnglish() ? "Import error: " : "Erreur import: ") + e.getMessage();
            statusColor = 0xFFD13030;
        }
    }

    private static String poolKey(String itemId, String name) {
        return (itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT))
                + "\u0000"
                + (name == null ? "" : name.trim().toLowerCase(Locale.ROOT));
    }

    private boolean inventoryImportRunning = false;

    private void importInventory() {
        if (field_22787.field_1724 == null || inventoryImportRunning) return;
        if (selectedCrateId == null || selectedCrateId.isBlank()) {
            statusMsg   = PokeventTranslation.get("crate.edit.import_inv_no_crate");
            statusColor = 0xFFD13030;
            return;
        }

        // Catalogue des items deja presents (mis a jour au fur et a mesure des ajouts).
        Set<String> known = new HashSet<>();
        for (BackendSync.CrateItem existing : poolItems) {
            known.add(poolKey(existing.item_id, existing.name));
        }

        List<JsonObject> queue = new ArrayList<>();
        int skippedExisting = 0;
        for (int i = 0; i < field_22787.field_1724.method_31548().method_5439(); i++) {
            class_1799 stack = field_22787.field_1724.method_31548().method_5438(i);
            if (stack.method_7960()) continue;

            String name   = stack.method_7964().getString();
            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            if (!known.add(poolKey(itemId, name))) {
                skippedExisting++; // deja une recompense pour cet item
                continue;
            }

            JsonObject payload = new JsonObject();
            payload.addProperty("crateId",   selectedCrateId);
            payload.addProperty("name",      name);
            payload.addProperty("item_id",   itemId);
            payload.addProperty("color",     RARITY_COLORS[0]); // Commun par defaut
            payload.addProperty("price",     0);
            payload.addProperty("weight",    10);
            payload.addProperty("tier",      RARITY_TIERS[0]);
            payload.addProperty("is_unique", 0);
            payload.addProperty("quantity",  1);
            String nbt = "";
            try {
                if (field_22787.field_1687 != null) {
                    nbt = stack.method_57358(field_22787.field_1687.method_30349()).toString();
                }
            } catch (Exception ignored) {
                nbt = "";
            }
            payload.addProperty("nbt", nbt);
            queue.add(payload);
        }

        if (queue.isEmpty()) {
            statusMsg   = PokeventTranslation.get(skippedExisting > 0
                    ? "crate.edit.import_inv_nothing_new" : "crate.edit.import_inv_empty");
            statusColor = 0xFFFFAA00;
            return;
        }

        // Ajout sequentiel : une requete a la fois.
        inventoryImportRunning = true;
        importNext(queue, 0, 0, skippedExisting, new ArrayList<>());
    }

    private void importNext(List<JsonObject> queue, int index, int added,
                            int skippedExisting, List<String> errors) {
        if (index >= queue.size()) {
            inventoryImportRunning = false;
            boolean en = PokeventTranslation.isEnglish();
            StringBuilder summary = new StringBuilder(String.format(en
                    ? "Inventory import: %d added" : "Import inventaire : %d ajout\u00e9(s)", added));
            if (skippedExisting > 0) {
                summary.append(String.format(en
                        ? ", %d already present" : ", %d d\u00e9j\u00e0 pr\u00e9sent(s)", skippedExisting));
            }
            if (!errors.isEmpty()) {
                summary.append(String.format(en
                        ? ", %d refused (%s)" : ", %d refus\u00e9(s) (%s)", errors.size(), errors.get(0)));
            }
            statusMsg   = summary.toString();
            statusColor = errors.isEmpty() ? 0xFF30D158 : 0xFFFFAA00;
            fetchCratePool(); // rafraichit la liste
            return;
        }

        JsonObject payload = queue.get(index);
        statusMsg = String.format(PokeventTranslation.isEnglish()
                ? "Importing inventory\u2026 %d/%d" : "Import inventaire\u2026 %d/%d",
                index + 1, queue.size());
        statusColor = 0xFF8A8F9E;
        BackendSync.addCratePoolItemAsync(
                payload,
                success -> field_22787.execute(() -> importNext(queue, index + 1, added + 1, skippedExisting, errors)),
                err -> field_22787.execute(() -> {
                    errors.add(payload.get("name").getAsString() + ": " + err);
                    importNext(queue, index + 1, added, skippedExisting, errors);
                })
        );
    }

    private void resetGlobalStock() {
        statusMsg   = PokeventTranslation.get("crate.edit.reset_global");
        statusColor = 0xFF8A8F9E;
        BackendSync.resetCrateGlobalStockAsync(
                selectedCrateId,
                success -> field_22787.execute(() -> {
                    statusMsg   = PokeventTranslation.get("crate.edit.reset_global_success");
                    statusColor = 0xFF30D158;
                    fetchCratePool();
                }),
                err -> field_22787.execute(() -> {
                    statusMsg   = (PokeventTranslation.isEnglish() ? "Error: " : "Erreur: ") + err;
                    statusColor = 0xFFD13030;
                })
        );
    }

    private void resetIndividualStock(int lootpoolId) {
        statusMsg   = PokeventTranslation.get("crate.edit.reset_item");
        statusColor = 0xFF8A8F9E;
        BackendSync.resetCrateItemStockAsync(
                selectedCrateId,
                lootpoolId,
                success -> field_22787.execute(() -> {
                    statusMsg   = PokeventTranslation.get("crate.edit.reset_item_success");
                    statusColor = 0xFF30D158;
                    fetchCratePool();
                }),
                err -> field_22787.execute(() -> {
                    statusMsg   = (PokeventTranslation.isEnglish() ? "Error: " : "Erreur: ") + err;
                    statusColor = 0xFFD13030;
                })
        );
    }

    // ── RENDU ────────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25420(ctx, mouseX, mouseY, delta);

        int cx = this.field_22789  / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        ctx.method_25296(px, py, px + PANEL_W, py + PANEL_H, 0xFA1A1E29, 0xFA0D0F15);
        ctx.method_49601(px, py, PANEL_W, PANEL_H, 0x55FFFFFF);

        ctx.method_25300(field_22793, PokeventTranslation.get("crate.edit.title"), cx, py + 8, C_ACCENT);

        if (!statusMsg.isEmpty()) {
            ctx.method_25303(field_22793, statusMsg, px + 15, py + PANEL_H - 12, statusColor);
        }

        if (state == State.CRATE_LIST) {
            ctx.method_25303(field_22793, "Liste des Caisses (" + cratesList.size() + ")", px + 15, py + 22, C_WHITE);

            // Boutons de la liste gauche (dessinés automatiquement par addDrawableChild, mais on peint un fond derrière)
            int listY = py + 35;
            int rowH = 22;
            int visStart = crateScrollIdx;
            int visEnd = Math.min(cratesList.size(), visStart + 7);
            for (int i = visStart; i < visEnd; i++) {
                BackendSync.CrateInfo c = cratesList.get(i);
                int ry = listY + (i - visStart) * rowH;
                ctx.method_25294(px + 15, ry, px + 225, ry + rowH, 0x22FFFFFF);
                ctx.method_49601(px + 15, ry, 210, rowH, 0x11FFFFFF);
                String cName = c.name.length() > 12 ? c.name.substring(0, 10) + ".." : c.name;
                ctx.method_25303(field_22793, cName, px + 20, ry + 6, C_WHITE);
                
                String cCat = c.category != null ? c.category : "default";
                String cState = c.active == 1 ? "§aON" : "§cOFF";
                ctx.method_25303(field_22793, cCat + " | Coût: " + c.cost + " | " + cState, px + 80, ry + 6, C_GOLD);
            }

            // Labels Formulaire Droit
            ctx.method_25303(field_22793, editingCrate ? "Modifier Caisse" : "Créer une Caisse", px + 250, py + 22, C_WHITE);
            ctx.method_25303(field_22793, "ID Caisse",       px + 250, py + 36,  0xFF8A8F9E);
            ctx.method_25303(field_22793, "Nom Caisse",      px + 250, py + 69,  0xFF8A8F9E);
            ctx.method_25303(field_22793, "Coût (Clés)",     px + 250, py + 102, 0xFF8A8F9E);
            ctx.method_25303(field_22793, "Catégorie",       px + 355, py + 102, 0xFF8A8F9E);
            ctx.method_25303(field_22793, "Image (vide = inchangée)", px + 250, py + 133, 0xFF8A8F9E);
            
            crateIdField.method_25394(ctx, mouseX, mouseY, delta);
            crateNameField.method_25394(ctx, mouseX, mouseY, delta);
            crateCostField.method_25394(ctx, mouseX, mouseY, delta);
            crateCategoryField.method_25394(ctx, mouseX, mouseY, delta);
            if (crateImageField != null) crateImageField.method_25394(ctx, mouseX, mouseY, delta);

        } else if (state == State.LOOT_EDIT) {
            ctx.method_25303(field_22793, PokeventTranslation.get("crate.edit.pool_title") + poolItems.size() + ")", px + 15, py + 22, C_WHITE);

            // Liste gauche
            int listY2 = py + 35;
            int rowH2 = 22;
            int visStart2 = scrollIdx;
            int visEnd2 = Math.min(poolItems.size(), visStart2 + 7);
            for (int i = visStart2; i < visEnd2; i++) {
                BackendSync.CrateItem item = poolItems.get(i);
                int ry = listY2 + (i - visStart2) * rowH2;
                ctx.method_25294(px + 15, ry, px + 225, ry + rowH2, 0x22FFFFFF);
                ctx.method_49601(px + 15, ry, 210, rowH2, 0x11FFFFFF);

                String n = item.name.length() > 14 ? item.name.substring(0, 12) + ".." : item.name;
                ctx.method_25303(field_22793, n, px + 20, ry + 6, (int)item.color);

                // Texte Unique particulier
                String statusStr;
                int sColor;
                if (item.is_unique == 1) {
                    if (item.is_dropped == 1) {
                        statusStr = PokeventTranslation.get("crate.edit.out_of_stock");
                        sColor = 0xFFD13030; // Rouge
                    } else {
                        statusStr = "UNIQ(x" + item.quantity + ")";
                        sColor = 0xFFFFAA00; // Orange
                    }
                } else {
                    statusStr = item.catalog_version != null && item.probability_error == null
                            ? String.format(Locale.ROOT, "%.4f%%", item.drop_probability_pct)
                            : PokeventTranslation.get("crate.edit.weight_prefix") + item.weight;
                    sColor = 0xFFCBD5E1;
                }
                String tier = item.tier;
                if (PokeventTranslation.isFrench()) {
                    if ("Epic".equalsIgnoreCase(tier)) tier = "Épi.";
                    else if ("Legendary".equalsIgnoreCase(tier)) tier = "Lég.";
                } else {
                    if ("Epic".equalsIgnoreCase(tier) || "Épi.".equalsIgnoreCase(tier)) tier = "Epic";
                    else if ("Legendary".equalsIgnoreCase(tier) || "Lég.".equalsIgnoreCase(tier)) tier = "Leg.";
                }
                int statusWidth = isTrainerSpriteDrop(item) || isBattleMusicDrop(item) ? 48 : 68;
                String compactStatus = field_22793.method_27523(
                        (item.catalog_version != null ? statusStr : tier + " | " + statusStr),
                        statusWidth);
                ctx.method_25303(field_22793, compactStatus, px + 110, ry + 6, sColor);
            }

            // Labels Formulaire Droit
            ctx.method_25303(field_22793, PokeventTranslation.get("crate.edit.add_manually"), px + 250, py + 22, C_WHITE);
            ctx.method_25303(field_22793, PokeventTranslation.get("crate.edit.item_name"), px + 250, py + 36,  0xFF8A8F9E);
            ctx.method_25303(field_22793, PokeventTranslation.get("crate.edit.mc_item_id"), px + 250, py + 69,  0xFF8A8F9E);
            ctx.method_25303(field_22793, PokeventTranslation.get("crate.edit.weight"), px + 250, py + 102, 0xFF8A8F9E);
            
            String qtyLabel = isUnique ? PokeventTranslation.get("crate.edit.qty_stock") : PokeventTranslation.get("crate.edit.qty_na");
            ctx.method_25303(field_22793, qtyLabel, px + 355, py + 102, 0xFF8A8F9E);

            ctx.method_25303(field_22793, PokeventTranslation.get("crate.edit.rarity_color"), px + 250, py + 130, 0xFF8A8F9E);

            nameField.method_25394(ctx, mouseX, mouseY, delta);
            itemIdField.method_25394(ctx, mouseX, mouseY, delta);
            weightField.method_25394(ctx, mouseX, mouseY, delta);
            quantityField.method_25394(ctx, mouseX, mouseY, delta);
        }

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (state == State.CRATE_LIST) {
            if (crateIdField.method_25370() && crateIdField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (crateNameField.method_25370() && crateNameField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (crateCostField.method_25370() && crateCostField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (crateCategoryField.method_25370() && crateCategoryField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else if (state == State.LOOT_EDIT) {
            if (nameField.method_25370() && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (itemIdField.method_25370() && itemIdField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (weightField.method_25370() && weightField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (quantityField.method_25370() && quantityField.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (state == State.CRATE_LIST) {
            if (crateIdField.method_25370() && crateIdField.method_25400(chr, modifiers)) return true;
            if (crateNameField.method_25370() && crateNameField.method_25400(chr, modifiers)) return true;
            if (crateCostField.method_25370() && crateCostField.method_25400(chr, modifiers)) return true;
            if (crateCategoryField.method_25370() && crateCategoryField.method_25400(chr, modifiers)) return true;
        } else if (state == State.LOOT_EDIT) {
            if (nameField.method_25370() && nameField.method_25400(chr, modifiers)) return true;
            if (itemIdField.method_25370() && itemIdField.method_25400(chr, modifiers)) return true;
            if (weightField.method_25370() && weightField.method_25400(chr, modifiers)) return true;
            if (quantityField.method_25370() && quantityField.method_25400(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (state == State.CRATE_LIST) {
            crateIdField.method_25365(crateIdField.method_25405(mouseX, mouseY));
            crateNameField.method_25365(crateNameField.method_25405(mouseX, mouseY));
            crateCostField.method_25365(crateCostField.method_25405(mouseX, mouseY));
            crateCategoryField.method_25365(crateCategoryField.method_25405(mouseX, mouseY));
        } else if (state == State.LOOT_EDIT) {
            nameField.method_25365(nameField.method_25405(mouseX, mouseY));
            itemIdField.method_25365(itemIdField.method_25405(mouseX, mouseY));
            weightField.method_25365(weightField.method_25405(mouseX, mouseY));
            quantityField.method_25365(quantityField.method_25405(mouseX, mouseY));
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        stopDropSoundPreview();
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(
                    class_1109.method_4757(ModSounds.POKEMON_DOOR, 1.0f, 0.12f)
            );
        }
        super.method_25419();
    }

    @Override
    public void method_25432() {
        stopDropSoundPreview();
        super.method_25432();
    }

    private boolean isTrainerSpriteDrop(BackendSync.CrateItem item) {
        return item != null && TrainerSpritePreviewScreen.hasSprite(item.item_id);
    }

    private boolean isBattleMusicDrop(BackendSync.CrateItem item) {
        if (item == null) return false;
        String id = rewardTemplateId(item.item_id).toLowerCase(Locale.ROOT);
        String category = selectedCrateCategory == null ? "" : selectedCrateCategory.toLowerCase(Locale.ROOT);
        boolean battleCategory = category.contains("battle")
                && (category.contains("music") || category.contains("sound") || category.contains("chip"));
        return battleCategory
                || id.startsWith("poketunes:")
                || id.contains("battle-sound")
                || id.contains("battle_sound");
    }

    // Strips the "item:" prefix and a trailing numeric suffix from a reward id.
    private static String rewardTemplateId(String rawItemId) {
        String id = rawItemId == null ? "" : rawItemId.trim();
        if (!id.startsWith("item:")) return id;
        String[] parts = id.substring(5).split(":");
        int end = parts.length;
        if (end > 1 && parts[end - 1].matches("\\d+")) end--;
        return String.join(":", Arrays.copyOf(parts, end));
    }

    private void toggleDropSoundPreview(String soundId) {
        if (soundId == null || soundId.isBlank()) return;
        if (soundId.equals(currentlyPlayingDropSound)) stopDropSoundPreview();
        else {
            SoundManager.playById(soundId, 1.0f, "ONE_SHOT", 0.0f, 0.0f);
            currentlyPlayingDropSound = soundId;
        }
        method_25426();
    }

    private void stopDropSoundPreview() {
        if (currentlyPlayingDropSound != null) {
            SoundManager.stopActions();
            currentlyPlayingDropSound = null;
        }
    }

    // ── WIDGETS ──────────────────────────────────────────────────────────────────

    private PremiumButton btn(int x, int y, int w, int h, String text, class_4185.class_4241 action) {
        return method_37063(new PremiumButton(x, y, w, h, class_2561.method_43470(text), action, C_ACCENT));
    }

    private PremiumButton btn(int x, int y, int w, int h, String text, int themeColor, class_4185.class_4241 action) {
        return method_37063(new PremiumButton(x, y, w, h, class_2561.method_43470(text), action, themeColor));
    }

    private static class PremiumButton extends class_4185 {
        private final int themeColor;

        public PremiumButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int themeColor) {
            super(x, y, width, height, message, onPress, class_4185.field_40754);
            this.themeColor = themeColor;
        }

        @Override
        public void method_25354(class_1144 soundManager) {
            soundManager.method_4873(
                    class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f)
            );
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            if (!this.field_22764) return;

            boolean hovered = this.method_25367() || this.method_49606();
            boolean active = this.field_22763;

            int bgColor = active
                    ? (hovered ? 0xDD1E2638 : 0xEE0E111A)
                    : 0x55070A0E;

            int outlineColor = active
                    ? (hovered ? themeColor : darkenColor(themeColor, 0.5f))
                    : 0x22FFFFFF;

            context.method_25294(method_46426(), method_46427(), method_46426() + this.field_22758, method_46427() + this.field_22759, bgColor);
            context.method_49601(method_46426(), method_46427(), this.field_22758, this.field_22759, outlineColor);

            if (hovered && active) {
                context.method_25294(method_46426() + 1, method_46427() + 1, method_46426() + this.field_22758 - 1, method_46427() + 2, 0x33FFFFFF);
                context.method_49601(method_46426() - 1, method_46427() - 1, this.field_22758 + 2, this.field_22759 + 2, fadeColor(themeColor, 0.25f));
            }

            class_2561 label = this.method_25369();
            if (label != null && !label.getString().isEmpty()) {
                int textColor = active
                        ? (hovered ? 0xFFFFFFFF : 0xFFCBD5E1)
                        : 0xFF64748B;
                context.method_27534(class_310.method_1551().field_1772,
                        label,
                        method_46426() + this.field_22758 / 2,
                        method_46427() + (this.field_22759 - 8) / 2,
                        textColor);
            }
        }

        private int darkenColor(int color, float factor) {
            int a = (color >> 24) & 0xFF; if (a == 0) a = 255;
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            r = Math.max(0, (int)(r * factor));
            g = Math.max(0, (int)(g * factor));
            b = Math.max(0, (int)(b * factor));
            return (a << 24) | (r << 16) | (g << 8) | b;
        }

        private int fadeColor(int color, float alphaFactor) {
            int a = (int)(((color >> 24) & 0xFF) * alphaFactor); if (a == 0) a = (int)(255 * alphaFactor);
            int rgb = color & 0x00FFFFFF;
            return (a << 24) | rgb;
        }
    }
}
