/*
 * Client-side workshop screen that loads a player's state from the backend and shows two worker
 * slots, a tabbed grid of ball and potion recipes and pickaxe tiers, a quantity slider and a
 * five-slot craft queue. It sends craft, cancel, assign, upgrade and equipment requests. Server
 * replies are applied inside the task given to field_22787.execute, usually followed by
 * fetchStatus or buildButtons, so playerData, craftQueue, equipmentCatalogue and the mining fields
 * are overwritten there. buildButtons re-creates the real widgets from the mode flags
 * (showCancelConfirmPanel, showUpgradePanel, assigningSlot, craftTab). renderContent and
 * clickContent draw and hit-test everything else from the same hand-computed coordinates, so a
 * layout change must be made in both places. Blueprint ownership comes from a second request,
 * loadEquipmentCatalogue, which fetchStatus starts after each successful status load.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Client-only screen; every request identifies the player by the UUID of the player object read
 * from class_310.method_1551().
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureApricornCraftScreen extends PokeAdventureMenuScreen {
    /**
     * Screen handed to method_1507 by the back button and by key code 256; when it is non-null,
     * renderContent also draws it behind this one through renderBackdrop.
     */
    private final class_437 parentScreen;
    /**
     * Player object from the last successful status reply. It stays null until then, and while it
     * is null buildButtons adds only the back button and renderContent shows only a loading text.
     * Level reads such as atelier_level and alchemy_level all go through PokeAdventureUi.getInt
     * with a 0 default.
     */
    private JsonObject playerData = null;
    /**
     * Every Pokémon from the status reply, cleared and refilled on each successful fetchStatus;
     * the assignment panel and its click handler filter it with the same rules to list candidates.
     */
    private List<JsonObject> pokemonsList = new ArrayList<>();
    /**
     * Craft queue in server order. Index 0 is the running entry: method_25393 advances its
     * progress_seconds locally and renderQueuePanel shows its timer. Each entry is read for id,
     * item_type, amount, duration_seconds, progress_seconds and an optional paused flag.
     */
    private List<JsonObject> craftQueue = new ArrayList<>();

    /**
     * Pokémon in the two worker slots, or null when the reply omits the key or sends JSON null;
     * slot 2 can only be opened for assignment at atelier level 5 or more.
     */
    private JsonObject atelierPoke1 = null;
    private JsonObject atelierPoke2 = null;

    /**
     * True from construction until the first status reply ends (success, error or failure), and
     * again while an assignment request is in flight. While it is set, renderContent draws only
     * the loading text, method_25393 skips queue progress and polling, and assignPokemon refuses
     * new requests.
     */
    private boolean isLoading = true;
    /**
     * Footer text; it starts as a loading message and is replaced by each request's result.
     * renderContent falls back to a tab-specific hint only when it is empty.
     */
    private String statusMsg = "Chargement...";
    /**
     * Counts method_25393 calls: multiples of 20 advance the local queue timer and multiples of
     * 100 trigger a full fetchStatus.
     */
    private long animTicks = 0;

    // Craft state
    private int selectedRecipeIndex = 0;
    /**
     * Number of items to queue, kept between 1 and the level-based maximum 2 + 2*(atelier-1) +
     * 2*alchemy. It is reset to 1 on a tab change, a recipe change and a successful startCraft.
     * selectedRecipeIndex above indexes RECIPES directly, so tab switches set it to 0 or 3 to land
     * on that tab's first recipe.
     */
    private int craftAmount = 1;
    /**
     * Active tab of the creation grid; EQUIPMENT replaces the recipe cards, details line and
     * launch button with the pickaxe tiers and the permanent equipment buttons.
     */
    private PokeAdventureWorkshopPolicy.Tab craftTab = PokeAdventureWorkshopPolicy.Tab.POKEBALLS;
    /**
     * Pickaxe rows from the mining catalogue, each looked up by its tier field through pickaxe().
     * It stays empty until a status reply carries mining_catalog or loadMiningCatalog runs.
     */
    private JsonArray pickaxes = new JsonArray();
    /**
     * Resource counts keyed like the pickaxe cost objects, used by pickaxeAffordable and
     * pickaxeCost; missing keys read as 0.
     */
    private JsonObject miningResources = new JsonObject();
    /**
     * Reply of /merchant/plans or of an equipment craft. It is read for the owned blueprint list,
     * craft_options, the equipment object and equipment_revision. Until it arrives it is an empty
     * object, so ownsBlueprint returns false and the recipes, boots, magnet and chip all stay
     * locked.
     */
    private JsonObject equipmentCatalogue = new JsonObject();
    /**
     * Highest pickaxe tier the server reports as owned, where 0 means none; only tier
     * currentPickaxeTier + 1 can be crafted.
     */
    private int currentPickaxeTier = 0;
    /**
     * Tier card highlighted in the equipment grid, in 1..5. The reload paths move it to the next
     * tier, clamped to 5: current 2 gives 3, and current 5 stays 5.
     */
    private int selectedPickaxeTier = 1;
    /**
     * Busy flag shared by loadMiningCatalog, craftPickaxe and craftPermanent. Each of them returns
     * at once while it is set, and each clears it in both its reply task and its error task. The
     * equipment craft buttons are built disabled while it is set.
     */
    private boolean miningLoading = false;

    // Assignment state
    private int assigningSlot = 0; // 0 = none, 1 = assigning atelierPoke1, 2 = assigning atelierPoke2
    /**
     * Set by a click on the slider and cleared by releaseContent; while it is set, dragContent
     * maps the mouse x to craftAmount.
     */
    private boolean isDraggingSlider = false;

    // Upgrade panel state
    private boolean showUpgradePanel = false;

    // Item recipes list
    private static class Recipe {
        /**
         * Label drawn in tooltips, in the details strip and in the queue text;
         * getRecipeDisplayName maps a server item_type back to it.
         */
        final String displayName;
        /**
         * Server item key sent as item_type by startCraft. It also selects the blueprint through
         * recipeBlueprint, the tab through PokeAdventureWorkshopPolicy.contains, and the icon
         * drawn on the card.
         */
        final String itemType;
        /**
         * Minimum atelier level; together with requiredAlchemyLvl and an owned blueprint it
         * decides whether the recipe is usable.
         */
        final int requiredAtelierLvl;
        final int requiredAlchemyLvl;
        /**
         * Time for one item in seconds; the tooltip multiplies it by craftAmount, and by 0.75 at
         * atelier level 5 or more.
         */
        final int baseDurationSeconds;
        /**
         * ARGB border colour used for unlocked, unselected cards.
         */
        final int color;
        // Costs
        final int costRed;
        final int costBlue;
        final int costGreen;
        final int costIron;
        /**
         * The five cost fields are per-item amounts of red, blue and green apricorns, iron and
         * natural energy. The tooltip shows only the nonzero ones, scaled by craftAmount and by
         * 0.8 at atelier level 5, rounded up.
         */
        final int costEnergy;

        /**
         * Arguments follow the field order: name, item key, atelier level, alchemy level, seconds,
         * colour, then red, blue, green, iron and energy costs.
         */
        Recipe(String displayName, String itemType, int reqAtelier, int reqAlchemy, int duration, int color,
               int costRed, int costBlue, int costGreen, int costIron, int costEnergy) {
            this.displayName = displayName;
            this.itemType = itemType;
            this.requiredAtelierLvl = reqAtelier;
            this.requiredAlchemyLvl = reqAlchemy;
            this.baseDurationSeconds = duration;
            this.color = color;
            this.costRed = costRed;
            this.costBlue = costBlue;
            this.costGreen = costGreen;
            this.costIron = costIron;
            this.costEnergy = costEnergy;
        }
    }

    /**
     * Fixed catalogue in tab order: indices 0 to 2 are balls and 3 to 5 are potions, which the tab
     * click handler relies on when it selects index 0 or 3. For example, the Super Ball row needs
     * atelier 3, takes 600 seconds per item and costs 3 blue, 2 iron and 10 energy.
     */
    private static final Recipe[] RECIPES = {
        // Balls
        new Recipe("🔴 Poké Ball", "pokeball", 1, 0, 300, 0xFFE53935, 3, 0, 0, 1, 0),
        new Recipe("🔵 Super Ball", "superball", 3, 0, 600, 0xFF1E88E5, 0, 3, 0, 2, 10),
        new Recipe("🟡 Hyper Ball", "hyperball", 5, 0, 900, 0xFFFBC02D, 2, 2, 0, 4, 25),
        // Potions
        new Recipe("🧪 Potion", "potion", 1, 1, 300, 0xFF4CAF50, 2, 0, 0, 0, 5),
        new Recipe("🧪 Super Potion", "super_potion", 1, 2, 600, 0xFF00ACC1, 0, 2, 0, 0, 15),
        new Recipe("🧪 Hyper Potion", "hyper_potion", 1, 3, 900, 0xFF8E24AA, 1, 1, 1, 0, 30)
    };

    /**
     * Only the title text goes to PokeAdventureMenuScreen; all data loading waits for initContent.
     */
    public PokeAdventureApricornCraftScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Poke-Adventure — Atelier"));
        this.parentScreen = parentScreen;
    }

    /**
     * Frame geometry helpers giving the outer frame's x, y, width and height. PokeAdventureUi
     * derives them from the current field_22789 and field_22790 sizes, so every layout below moves
     * with the frame.
     */
    private int fx() { return PokeAdventureUi.frameX(this.field_22789); }
    private int fy() { return PokeAdventureUi.frameY(this.field_22790); }
    private int fw() { return PokeAdventureUi.frameW(this.field_22789); }
    private int fh() { return PokeAdventureUi.frameH(this.field_22790); }

    /**
     * Starts the status request before building the buttons. isLoading is still true at this
     * point, so buildButtons adds only the back button until the reply triggers another rebuild.
     */
    @Override
    protected void initContent() {
        super.initContent();
        fetchStatus();
        buildButtons();
    }
    /**
     * Re-creates the widgets for the current mode: it starts with method_37067, then adds buttons
     * through method_37063. Enabled flags and labels are fixed at build time. It must therefore
     * run again after any change to isLoading, playerData, the panel flags, assigningSlot,
     * craftTab, the selections, craftAmount (shown in the launch label) or the mining data.
     */
    private void buildButtons() {
        this.method_37067();

        // The cancel confirmation draws its own buttons in renderContent and hit-tests them in
        // clickContent, so no widget is created while it is open, not even the back button.
        if (this.showCancelConfirmPanel) {
            return;
        }

        // Back button
        this.method_37063(new ModernButton(fx() + fw() - 96, fy() + fh() - 24, 90, 18, class_2561.method_43470("◀ Retour"), btn -> {
            // Does nothing while field_22787 is null.
            if (this.field_22787 != null) this.field_22787.method_1507(this.parentScreen);
        }));

        // Without player data there are no levels or resources to price buttons with, so only the
        // back button exists.
        if (isLoading || playerData == null) return;

        int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
        int alchemyLvl = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);

        // Upgrade modal mode: only the two upgrade buttons and the close button exist. They are
        // placed from the screen centre with the same modalX and modalY formulas renderContent
        // uses to draw the modal box.
        if (showUpgradePanel) {
            int modalX = this.field_22789 / 2 - 110;
            int modalY = this.field_22790 / 2 - 62;

            // 1. Upgrade Atelier Button
            int nextAtelierLvl = atelierLvl + 1;
            // The atelier stops at level 5; at that level the label reads max and the button is
            // built disabled.
            boolean canUpgradeAtelier = atelierLvl < 5;
            PokeAdventureUi.MachineCost atelierCost = PokeAdventureUi.getUpgradeCost("atelier", nextAtelierLvl);
            // currentDollars is reused by the alchemy affordability check below.
            int currentDollars = playerData != null && playerData.has("pokedollars") ? playerData.get("pokedollars").getAsInt() : 0;
            int currentIron = 0;
            if (playerData != null) {
                if (playerData.has("iron_ingots")) currentIron += playerData.get("iron_ingots").getAsInt();
                if (playerData.has("ores_iron")) currentIron += playerData.get("ores_iron").getAsInt();
            }
            // Atelier affordability is decided by MachineCost.affordable against the whole player
            // object, not by the local dollar and iron sums.
            boolean hasEnoughAtelier = atelierCost.affordable(playerData);
            // The press lambda re-checks canUpgradeAtelier, which was captured when the button was
            // built.
            ModernButton upgradeAtelierBtn = new ModernButton(modalX + 10, modalY + 16, 200, 16, class_2561.method_43470(canUpgradeAtelier ? "Atelier (Niv. " + atelierLvl + " ➔ " + nextAtelierLvl + ")" : "Atelier (Niv. Max)"), btn -> {
                if (canUpgradeAtelier) {
                    upgradeMachine("atelier");
                }
            });
            // field_22763 is set from both the level cap and affordability, so ModernButton draws
            // the faded style when either check fails.
            upgradeAtelierBtn.field_22763 = canUpgradeAtelier && hasEnoughAtelier;
            this.method_37063(upgradeAtelierBtn);

            // 2. Upgrade Alchemy Button
            int nextAlchemyLvl = alchemyLvl + 1;
            // Alchemy stops at level 3.
            boolean canUpgradeAlchemy = alchemyLvl < 3;
            PokeAdventureUi.MachineCost alchemyCost = PokeAdventureUi.getAlchemyUpgradeCost(nextAlchemyLvl);
            int alchemyIngots = PokeAdventureUi.getInt(playerData, "iron_ingots");
            // Alchemy affordability compares pokedollars and iron_ingots alone with the next
            // level's cost; with 300 dollars and 4 ingots, a cost of 300 and 5 fails on iron.
            boolean hasEnoughAlchemy = currentDollars >= alchemyCost.pokedollars && alchemyIngots >= alchemyCost.iron;
            ModernButton upgradeAlchemyBtn = new ModernButton(modalX + 10, modalY + 48, 200, 16, class_2561.method_43470(canUpgradeAlchemy ? "Alchimie (Niv. " + alchemyLvl + " ➔ " + nextAlchemyLvl + ")" : "Alchimie (Niv. Max)"), btn -> {
                if (canUpgradeAlchemy) {
                    upgradeAlchemy();
                }
            });
            // The next alchemy level also needs the blueprint named alchemy_ plus that level, for
            // example alchemy_2 when going from level 1 to 2.
            upgradeAlchemyBtn.field_22763 = canUpgradeAlchemy && hasEnoughAlchemy && ownsBlueprint("alchemy_" + nextAlchemyLvl);
            this.method_37063(upgradeAlchemyBtn);

            // 3. Close Button
            this.method_37063(new ModernButton(modalX + 60, modalY + 98, 100, 16, class_2561.method_43470("Fermer"), btn -> {
                // Closing clears the flag and rebuilds, so the main-mode buttons come back.
                showUpgradePanel = false;
                buildButtons();
            }));
            return;
        }

        // Left column geometry, shared with renderPokemonSlotsPanel: 8 pixels in from the frame
        // edge, 120 wide and fh() - 90 tall.
        int leftX = fx() + 8;
        int leftW = 120;
        int panelHeight = fh() - 90;

        // 1. Upgrade button
        int btnY = fy() + panelHeight + 4;
        // The upgrade button stays enabled while either machine is below its cap (atelier 5,
        // alchemy 3).
        boolean hasUpgrades = atelierLvl < 5 || alchemyLvl < 3;
        ModernButton upgBtn = new ModernButton(leftX + 6, btnY, leftW - 12, 18, class_2561.method_43470("🔧 Améliorer"), btn -> {
            showUpgradePanel = true;
            buildButtons();
        });
        upgBtn.field_22763 = hasUpgrades;
        this.method_37063(upgBtn);

        // Action for assigning slots
        if (assigningSlot > 0) {
            // Assignment mode draws and clicks the candidate list by hand, so the only widgets are
            // the back and upgrade buttons and this cancel button. It sits at panelTop + 188,
            // inset 10 pixels on each side of the candidate panel.
            int panelTop = fy() + 34 + 24;
            int rightX = fx() + 8 + 120 + 8;
            int rightW = fw() - 120 - 24;
            int queueY = panelTop + 170;

            int queueW = rightW - 12;

            // Leaving assignment mode sends nothing; it only resets assigningSlot and rebuilds.
            this.method_37063(new ModernButton(rightX + 6 + 10, queueY + 18, queueW - 20, 14, class_2561.method_43470("Annuler l'affectation"), btn -> {
                assigningSlot = 0;
                this.buildButtons();
            }));
            return;
        }

        // Craft buttons
        Recipe selected = RECIPES[selectedRecipeIndex];
        // Same unlock rule as the grid: both level requirements plus the recipe's blueprint from
        // equipmentCatalogue.
        boolean recipeUnlocked = atelierLvl >= selected.requiredAtelierLvl && alchemyLvl >= selected.requiredAlchemyLvl && ownsBlueprint(recipeBlueprint(selected.itemType));

        // The launch button exists only for an unlocked recipe on a ball or potion tab. Its label
        // freezes craftAmount at build time, which is why every slider, scroll or selection change
        // rebuilds. The press lambda reads the craftAmount field when it runs.
        if (craftTab != PokeAdventureWorkshopPolicy.Tab.EQUIPMENT && recipeUnlocked && assigningSlot == 0) {
            int rightX = fx() + 8 + 120 + 8;
            int rightW = fw() - 120 - 24;
            int detailsX = rightX, detailsW = rightW;
            int panelTop = fy() + 34 + 24;
            int detailsY = panelTop + 114 + 6;
            // The button starts 130 pixels before the details strip's right edge, to the right of
            // the slider, which ends 148 pixels before that edge.
            int bx = detailsX + detailsW - 130;
            int by = detailsY + 11;
            this.method_37063(new ModernButton(bx, by, 120, 20, class_2561.method_43470("🔨 Lancer (" + craftAmount + ")"), btn -> {
                startCraft(selected.itemType, craftAmount);
            }));
        } else if (craftTab == PokeAdventureWorkshopPolicy.Tab.EQUIPMENT && assigningSlot == 0) {
            // Pickaxe craft button: shown only when the selected card is exactly the next tier and
            // the atelier meets that row's atelier_level (default 1). It is enabled when the
            // resources cover the cost, no mining request is running and the row reports
            // blueprint_owned.
            JsonObject row = pickaxe(selectedPickaxeTier);
            boolean next = selectedPickaxeTier == currentPickaxeTier + 1;
            boolean unlocked = row != null && atelierLvl >= PokeAdventureUi.getInt(row, "atelier_level", 1);
            boolean affordable = row != null && pickaxeAffordable(row);
            if (next && unlocked) {
                int rightX = fx() + 8 + 120 + 8;
                int rightW = fw() - 120 - 24;
                int panelTop = fy() + 34 + 24;
                int detailsY = panelTop + 114 + 6;
                ModernButton craft = new ModernButton(rightX + rightW - 150, detailsY + 11, 140, 20, class_2561.method_43470(LanguageUtil.isEnglish() ? "⛏ Craft & equip" : "⛏ Fabriquer & équiper"), btn -> craftPickaxe(selectedPickaxeTier));
                craft.field_22763 = affordable && !miningLoading && PokeAdventureUi.getBool(row, "blueprint_owned", false);
                this.method_37063(craft);
            }

            int rightX = fx() + 8 + 120 + 8;
            int rightW = fw() - 120 - 24;
            // Permanent equipment row at fy() + 232, split into three equal buttons: buttonW =
            // (rightW - 20) / 3, starting at rightX + 6 with 4-pixel gaps.
            int y = fy() + 58 + 174;
            // The equipment object may be absent; boots then read as tier 0, and magnet and chip
            // as not owned.
            JsonObject owned = equipmentCatalogue.has("equipment") ? equipmentCatalogue.getAsJsonObject("equipment") : new JsonObject();
            int boots = PokeAdventureUi.getInt(owned, "boots_tier", 0);
            int buttonW = (rightW - 20) / 3;
            // Boots rise one tier at a time up to 8. With boots at 3, the label reads T4, the
            // request asks for tier 4 and blueprint boots_4 is required. At 8 the label stays T8
            // and the button is disabled.
            ModernButton bootsButton = new ModernButton(rightX + 6, y, buttonW, 18, class_2561.method_43470("👟 Bottes T" + Math.min(8, boots + 1)), button -> craftPermanent("boots", boots + 1));
            bootsButton.field_22763 = boots < 8 && ownsBlueprint("boots_" + (boots + 1)) && !miningLoading;
            this.method_37063(bootsButton);
            ModernButton magnetButton = new ModernButton(rightX + 10 + buttonW, y, buttonW, 18, class_2561.method_43470("🧲 Aimant"), button -> craftPermanent("magnet", 1));
            // Magnet and teleport chip are one-off items: disabled once owned, without their
            // blueprint, or while miningLoading is set.
            magnetButton.field_22763 = !PokeAdventureUi.getBool(owned, "magnet", false) && ownsBlueprint("magnet") && !miningLoading;
            this.method_37063(magnetButton);
            ModernButton chipButton = new ModernButton(rightX + 14 + buttonW * 2, y, buttonW, 18, class_2561.method_43470("◇ Puce retour"), button -> craftPermanent("teleport_chip", 1));
            chipButton.field_22763 = !PokeAdventureUi.getBool(owned, "teleport_chip", false) && ownsBlueprint("teleport_chip") && !miningLoading;
            this.method_37063(chipButton);
        }
    }

    /**
     * Loads the full player state for the local player's UUID. It replaces playerData, the Pokémon
     * list, both worker slots and the craft queue, plus the mining fields when present, then
     * chains loadEquipmentCatalogue and rebuilds. Every action calls it after success and
     * method_25393 calls it every 100th tick, so requests can overlap and the last reply applied
     * wins.
     */
    private void fetchStatus() {
        class_310 mc = class_310.method_1551();
        // Without a local player there is no UUID to send, and isLoading is left unchanged.
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        // The UUID goes in the query string of a GET; the action methods below send it in a JSON
        // body instead.
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/status?uuid=" + uuid;

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    // The reply is dropped when field_22787 is null; otherwise every field write
                    // happens inside the task passed to its execute method, not directly in the
                    // future's callback.
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // A reply counts only when success is true. Any parse or shape error
                            // falls into the catch, which ends loading with a generic message.
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.playerData = obj.getAsJsonObject("player");
                                // mining_catalog is optional: missing parts keep their previous
                                // values, and the current tier defaults to the old one.
                                if (obj.has("mining_catalog") && obj.get("mining_catalog").isJsonObject()) {
                                    JsonObject mining = obj.getAsJsonObject("mining_catalog");
                                    this.pickaxes = mining.has("pickaxes") ? mining.getAsJsonArray("pickaxes") : this.pickaxes;
                                    this.miningResources = mining.has("resources") ? mining.getAsJsonObject("resources") : this.miningResources;
                                    this.currentPickaxeTier = PokeAdventureUi.getInt(mining, "current_pickaxe_tier", this.currentPickaxeTier);
                                    // The selection moves forward only when it points at an owned
                                    // tier, so a player's choice of a later locked card survives
                                    // refreshes.
                                    if (this.selectedPickaxeTier <= this.currentPickaxeTier) {
                                        this.selectedPickaxeTier = Math.min(5, this.currentPickaxeTier + 1);
                                    }
                                }
                                // The lists are cleared before refilling, so when the reply drops
                                // a key the list ends up empty rather than stale.
                                this.pokemonsList.clear();
                                if (obj.has("pokemons")) {
                                    for (var el : obj.getAsJsonArray("pokemons")) {
                                        this.pokemonsList.add(el.getAsJsonObject());
                                    }
                                }
                                // Both has() and isJsonNull() are checked because an empty slot
                                // may arrive as a missing key or as JSON null.
                                this.atelierPoke1 = obj.has("atelier_pokemon1") && !obj.get("atelier_pokemon1").isJsonNull() ? obj.getAsJsonObject("atelier_pokemon1") : null;
                                this.atelierPoke2 = obj.has("atelier_pokemon2") && !obj.get("atelier_pokemon2").isJsonNull() ? obj.getAsJsonObject("atelier_pokemon2") : null;

                                // Reloading the queue overwrites any progress_seconds that
                                // method_25393 advanced locally with the server's values.
                                this.craftQueue.clear();
                                if (obj.has("craft_queue")) {
                                    for (var el : obj.getAsJsonArray("craft_queue")) {
                                        this.craftQueue.add(el.getAsJsonObject());
                                    }
                                }
                                // isLoading is cleared before the rebuild, so buildButtons lays
                                // out the full interface.
                                this.isLoading = false;
                                // Blueprint data is fetched again after every successful status
                                // load; until it answers, ownsBlueprint works on the previous
                                // catalogue.
                                loadEquipmentCatalogue();
                                buildButtons();
                            } else {
                                // An unsuccessful reply still ends loading but keeps the old
                                // playerData. On a first load that value is still null, so
                                // renderContent keeps showing the loading text.
                                this.statusMsg = obj.has("error") ? "❌ " + obj.get("error").getAsString() : "Erreur de chargement.";
                                this.isLoading = false;
                            }
                        } catch (Exception e) {
                            // Malformed bodies end loading the same way as a refused reply.
                            this.statusMsg = "Erreur de chargement.";
                            this.isLoading = false;
                        }
                    });
                })
                .exceptionally(err -> {
                    // Transport failures only set the message and end loading. No retry happens
                    // here, but once isLoading is false the periodic refresh in method_25393 calls
                    // again.
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            this.statusMsg = "❌ Serveur injoignable.";
                            this.isLoading = false;
                        });
                    }
                    // Returning null completes the chained future normally, so the failure goes no
                    // further.
                    return null;
                });
    }

    /**
     * Fetches the merchant plan catalogue, stores the raw reply as equipmentCatalogue and rebuilds
     * so blueprint-gated buttons update. Errors are swallowed and the old catalogue stays.
     */
    private void loadEquipmentCatalogue() {
        PokeAdventureHttp.json("/merchant/plans", null).thenAccept(response -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                this.equipmentCatalogue = response;
                this.buildButtons();
            });
        }).exceptionally(error -> null);
    }
    /**
     * Looks up a blueprint key in the catalogue's owned array by exact string match. Null or empty
     * keys (recipeBlueprint returns an empty key for unknown items) and a catalogue without owned
     * all give false.
     */
    private boolean ownsBlueprint(String key) {
        if (key == null || key.isEmpty() || !this.equipmentCatalogue.has("owned")) return false;
        for (JsonElement element : this.equipmentCatalogue.getAsJsonArray("owned")) {
            if (key.equals(element.getAsString())) return true;
        }
        return false;
    }

    /**
     * Returns the first craft_options entry whose key field equals the argument. It returns null
     * when the list is missing or has no match, and entries that are not objects are skipped.
     */
    private JsonObject craftOption(String key) {
        if (!this.equipmentCatalogue.has("craft_options")) return null;
        for (JsonElement element : this.equipmentCatalogue.getAsJsonArray("craft_options")) {
            if (element.isJsonObject() && key.equals(PokeAdventureUi.getString(element.getAsJsonObject(), "key"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Builds one summary line for a permanent item: the localized name, whether its plan is owned,
     * and the cost entries joined by " · ". Cost keys are shortened, so {"apricorns_red": 2,
     * "iron_ingots": 3} becomes "2 N.red · 3 lingots".
     */
    private String craftOptionSummary(String key) {
        JsonObject option = craftOption(key);
        // With no craft option for the key, the summary shows only the owned label.
        if (option == null) return LanguageUtil.isEnglish() ? "Owned" : "Possédé";
        String label = PokeAdventureUi.getString(option.getAsJsonObject("names"), LanguageUtil.isEnglish() ? "en" : "fr");
        StringBuilder cost = new StringBuilder();
        if (option.has("cost")) {
            for (Map.Entry<String, JsonElement> entry : option.getAsJsonObject("cost").entrySet()) {
                if (!cost.isEmpty()) cost.append(" · ");
                cost.append(entry.getValue().getAsInt()).append(' ')
                    .append(entry.getKey().replace("apricorns_", "N.").replace("iron_ingots", "lingots")
                    .replace("energy_natural", "énergie").replace("ancient_crystals", "cristal"));
            }
        }
        // The cost part is added only when at least one cost entry was written.
        return label + " · " + (PokeAdventureUi.getBool(option, "plan_owned", false)
            ? (LanguageUtil.isEnglish() ? "craftable" : "à fabriquer")
            : (LanguageUtil.isEnglish() ? "blueprint required" : "plan requis"))
            + (cost.isEmpty() ? "" : " · " + cost);
    }

    /**
     * Maps each recipe's item type to its blueprint key; any other type gives an empty key, which
     * ownsBlueprint treats as not owned.
     */
    private static String recipeBlueprint(String itemType) {
        return switch (itemType) {
            case "pokeball" -> "ball_standard";
            case "superball" -> "ball_super";
            case "hyperball" -> "ball_hyper";
            case "potion" -> "potion_standard";
            case "super_potion" -> "potion_super";
            case "hyper_potion" -> "potion_hyper";
            default -> "";
        };
    }

    /**
     * Crafts boots, magnet or teleport chip. Each call sends a fresh request_id and the
     * equipment_revision from the current catalogue, or 0 when it is absent. On success the reply
     * replaces equipmentCatalogue and a status refresh follows.
     */
    private void craftPermanent(String key, int tier) {
        // Returns at once while another mining or equipment request is pending.
        if (this.miningLoading) return;
        this.miningLoading = true;
        JsonObject body = new JsonObject();
        body.addProperty("equipment_key", key);
        body.addProperty("tier", tier);
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.addProperty("expected_equipment_revision", PokeAdventureUi.getInt(this.equipmentCatalogue, "equipment_revision", 0));
        PokeAdventureHttp.json("/atelier/equipment/craft", body).thenAccept(response -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                this.equipmentCatalogue = response;
                this.miningLoading = false;
                this.statusMsg = "✅ " + PokeAdventureUi.getString(response, "message");
                // The status refresh updates resources and rebuilds the buttons once its own reply
                // arrives.
                this.fetchStatus();
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14559, PokeAdventureAudio.effects(0.8f), 1.1f);
                }
            });
        }).exceptionally(error -> {
            // Errors show the wrapped cause's message, or the error's own message when there is no
            // cause. They also clear the busy flag and rebuild so the buttons become usable again.
            if (this.field_22787 != null) this.field_22787.execute(() -> { this.miningLoading = false; this.statusMsg = "§c" + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage()); this.buildButtons(); });
            return null;
        });
    }

    /**
     * Loads pickaxes and mining resources; the tab click calls it when the equipment tab opens
     * with no pickaxe data. Unlike fetchStatus, missing parts reset to empty and the selection
     * always moves to the next tier: current 0 gives 1, 4 gives 5 and 5 stays 5.
     */
    private void loadMiningCatalog() {
        if (this.miningLoading) return;
        this.miningLoading = true;
        PokeAdventureHttp.json("/mining", null).thenAccept(response -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                this.pickaxes = response.has("pickaxes") ? response.getAsJsonArray("pickaxes") : new JsonArray();
                this.miningResources = response.has("resources") ? response.getAsJsonObject("resources") : new JsonObject();
                this.currentPickaxeTier = PokeAdventureUi.getInt(response, "current_pickaxe_tier", 0);
                this.selectedPickaxeTier = Math.max(1, Math.min(5, this.currentPickaxeTier + 1));
                this.miningLoading = false;
                this.buildButtons();
            });
        }).exceptionally(error -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> { this.miningLoading = false; this.statusMsg = "§c" + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage()); this.buildButtons(); });
            return null;
        });
    }

    /**
     * Linear search by the tier field. It returns null when no row has that tier, which the
     * callers treat as locked or unavailable.
     */
    private JsonObject pickaxe(int tier) {
        for (var element : this.pickaxes) {
            JsonObject value = element.getAsJsonObject();
            if (PokeAdventureUi.getInt(value, "tier", 0) == tier) return value;
        }
        return null;
    }

    /**
     * Affordable only when miningResources covers every cost entry; a null row or a row without
     * cost counts as not affordable. For example, a cost of {ores_iron: 5} fails with 4 iron.
     */
    private boolean pickaxeAffordable(JsonObject pickaxe) {
        if (pickaxe == null || !pickaxe.has("cost")) return false;
        for (Map.Entry<String, JsonElement> entry : pickaxe.getAsJsonObject("cost").entrySet()) {
            if (PokeAdventureUi.getInt(this.miningResources, entry.getKey(), 0) < entry.getValue().getAsInt()) return false;
        }
        return true;
    }

    /**
     * Localized pickaxe name, falling back to Pioche when the row, its names object or the entry
     * for the current language is missing.
     */
    private String pickaxeName(JsonObject pickaxe) {
        if (pickaxe == null || !pickaxe.has("names")) return "Pioche";
        JsonObject names = pickaxe.getAsJsonObject("names");
        String key = LanguageUtil.isEnglish() ? "en" : "fr";
        return names.has(key) ? names.get(key).getAsString() : "Pioche";
    }

    /**
     * Fixed item icon per tier: tiers 1 to 4 each have their own item, and every other tier,
     * including 5, uses the default.
     */
    private static class_1799 pickaxeIcon(int tier) {
        return switch (tier) {
            case 1 -> new class_1799(class_1802.field_8647);
            case 2 -> new class_1799(class_1802.field_8403);
            case 3 -> new class_1799(class_1802.field_8335);
            case 4 -> new class_1799(class_1802.field_8377);
            default -> new class_1799(class_1802.field_22024);
        };
    }
    /**
     * Crafts and equips the next pickaxe. It refuses any tier other than currentPickaxeTier + 1,
     * and refuses while another mining request runs. It then sets the busy flag and rebuilds at
     * once so the craft button disables. The reply's pickaxes, resources and current tier are
     * applied before the status refresh.
     */
    private void craftPickaxe(int tier) {
        if (this.miningLoading || tier != this.currentPickaxeTier + 1) return;
        this.miningLoading = true;
        this.statusMsg = LanguageUtil.isEnglish() ? "Crafting equipment…" : "Fabrication de l’équipement…";
        this.buildButtons();
        JsonObject body = new JsonObject();
        body.addProperty("tier", tier);
        body.addProperty("request_id", UUID.randomUUID().toString());
        PokeAdventureHttp.json("/mining/craft-pickaxe", body).thenAccept(response -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                this.pickaxes = response.getAsJsonArray("pickaxes");
                this.miningResources = response.getAsJsonObject("resources");
                this.currentPickaxeTier = response.get("current_pickaxe_tier").getAsInt();
                // After the craft, the selection jumps to the following tier, clamped to 1..5.
                this.selectedPickaxeTier = Math.max(1, Math.min(5, this.currentPickaxeTier + 1));
                this.miningLoading = false;
                this.statusMsg = LanguageUtil.isEnglish() ? "✅ Pickaxe crafted and equipped." : "✅ Pioche fabriquée et équipée.";
                if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14559, PokeAdventureAudio.effects(0.8f), 1.15f);
                this.fetchStatus();
                this.buildButtons();
            });
        }).exceptionally(error -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> { this.miningLoading = false; this.statusMsg = "§c" + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage()); this.buildButtons(); });
            return null;
        });
    }


    /**
     * True when the Pokémon's id equals any of the 23 assignment fields below on playerData
     * (generators, atelier, barracks, fields, furnaces, mines and study). A Pokémon without an id,
     * or a call with no player data, counts as unassigned.
     */
    private boolean isPokemonAssigned(JsonObject p) {
        if (p == null || playerData == null) return false;
        String id = p.has("id") ? p.get("id").getAsString() : "";
        if (id == null || id.isEmpty()) return false;
        return isIdAssigned(id, "generator_pokemon_id") ||
                isIdAssigned(id, "generator_pokemon_id1") ||
                isIdAssigned(id, "generator_pokemon_id2") ||
                isIdAssigned(id, "generator_pokemon_id3") ||
                isIdAssigned(id, "atelier_pokemon_id1") ||
                isIdAssigned(id, "atelier_pokemon_id2") ||
                isIdAssigned(id, "builders_barracks_pokemon_id1") ||
                isIdAssigned(id, "builders_barracks_pokemon_id2") ||
                isIdAssigned(id, "builders_barracks_pokemon_id3") ||
                isIdAssigned(id, "field_pokemon_plant_id") ||
                isIdAssigned(id, "field_pokemon_water_id") ||
                isIdAssigned(id, "furnace_pokemon_id") ||
                isIdAssigned(id, "furnace_pokemon_id1") ||
                isIdAssigned(id, "furnace_pokemon_id2") ||
                isIdAssigned(id, "furnace_pokemon_id3") ||
                isIdAssigned(id, "mine_pokemon_id") ||
                isIdAssigned(id, "mine_pokemon_id1") ||
                isIdAssigned(id, "mine_pokemon_id2") ||
                isIdAssigned(id, "mine_pokemon_id3") ||
                isIdAssigned(id, "study_pokemon_id") ||
                isIdAssigned(id, "study_pokemon_id1") ||
                isIdAssigned(id, "study_pokemon_id2") ||
                isIdAssigned(id, "study_pokemon_id3");
    }

    /**
     * True only while pc_recovery_remaining_ms is present, not JSON null and above zero.
     */
    private boolean isPcRecovering(JsonObject pokemon) {
        return pokemon != null && pokemon.has("pc_recovery_remaining_ms")
                && !pokemon.get("pc_recovery_remaining_ms").isJsonNull()
                && pokemon.get("pc_recovery_remaining_ms").getAsLong() > 0L;
    }

    /**
     * Missing or JSON-null fields count as unassigned. playerData must be non-null here, which
     * isPokemonAssigned checks before calling.
     */
    private boolean isIdAssigned(String id, String field) {
        if (!playerData.has(field) || playerData.get(field).isJsonNull()) return false;
        return id.equals(playerData.get(field).getAsString());
    }

    /**
     * Puts a Pokémon into atelier slot 1 or 2, or clears the slot when pokemonId is null, which is
     * sent as an empty string. It sets isLoading for the duration so no second assignment starts.
     * It also sends the last assignment_revision when playerData has one.
     */
    private void assignPokemon(String pokemonId, int slot) {
        if (this.isLoading) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/atelier/assign";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("slot_index", slot);
        body.addProperty("pokemon_id", pokemonId == null ? "" : pokemonId);
        body.addProperty("request_id", UUID.randomUUID().toString());
        if (this.playerData != null && this.playerData.has("assignment_revision")) {
            body.add("expected_assignment_revision", this.playerData.get("assignment_revision"));
        }
        // From here until a reply arrives, renderContent shows the loading text instead of the
        // panels.
        this.isLoading = true;

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject response = JsonParser.parseString(res.body()).getAsJsonObject();
                            // Success requires both a 2xx status and success true; a 2xx reply
                            // with success false is handled as a refusal.
                            if (res.statusCode() >= 200 && res.statusCode() < 300
                                    && response.has("success") && response.get("success").getAsBoolean()) {
                                if (mc.field_1724 != null) mc.field_1724.method_5783(net.minecraft.class_3417.field_14653, PokeAdventureAudio.effects(1.0f), 1.0f);
                                // On success the screen leaves assignment mode, and the status
                                // reload clears isLoading.
                                this.assigningSlot = 0;
                                this.fetchStatus();
                            } else {
                                this.statusMsg = "§c" + (response.has("error")
                                        ? response.get("error").getAsString()
                                        : "Affectation refusée");
                                // After a refusal the screen stays in assignment mode, with
                                // loading cleared and the widgets rebuilt.
                                this.isLoading = false;
                                this.buildButtons();
                            }
                        } catch (RuntimeException error) {
                            // A body that is not a JSON object ends up here.
                            this.statusMsg = "§cRéponse d’affectation invalide.";
                            this.isLoading = false;
                            this.buildButtons();
                        }
                    });
                })
                .exceptionally(err -> {
                    // When the request itself fails, the result is unknown. Assignment mode is
                    // left and the status reloaded, so the screen shows whatever the server holds.
                    if (this.field_22787 != null) this.field_22787.execute(() -> {
                        this.statusMsg = "❌ Affectation non confirmée, actualisation…";
                        this.assigningSlot = 0;
                        this.fetchStatus();
                    });
                    return null;
                });
    }

    /**
     * Posts a machine upgrade with a fresh request_id, the expected level and the
     * construction_revision when present. Only the upgrade modal's atelier button calls it. That
     * modal exists only while playerData is set, which the playerData.has call below relies on.
     */
    private void upgradeMachine(String machine) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/machine/upgrade";
        JsonObject upgradeBody = new JsonObject();
        upgradeBody.addProperty("uuid", uuid);
        upgradeBody.addProperty("machine", machine);
        upgradeBody.addProperty("request_id", UUID.randomUUID().toString());
        // The expected level is read from atelier_level, defaulting to 0.
        upgradeBody.addProperty("expected_machine_level",
                PokeAdventureUi.getInt(this.playerData, "atelier_level", 0));
        if (this.playerData.has("construction_revision")) {
            upgradeBody.add("expected_construction_revision",
                    this.playerData.get("construction_revision"));
        }

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(upgradeBody.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // On success the server's message becomes the footer and the status
                            // reloads. The modal stays open and is rebuilt with the new levels
                            // when the reload finishes.
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.statusMsg = obj.get("message").getAsString();
                                if (mc.field_1724 != null) mc.field_1724.method_5783(net.minecraft.class_3417.field_14559, PokeAdventureAudio.effects(1.0f), 1.0f);
                                this.fetchStatus();
                            } else {
                                // If the reply has no error key, get() returns null, and the
                                // resulting exception is caught below as a generic upgrade error.
                                this.statusMsg = "❌ " + obj.get("error").getAsString();
                            }
                        } catch (Exception e) {
                            this.statusMsg = "Erreur d'amélioration.";
                        }
                    });
                })
                .exceptionally(err -> {
                    // Transport errors only change the footer; the levels stay as they were.
                    if (this.field_22787 != null) this.field_22787.execute(() -> this.statusMsg = "❌ Serveur injoignable.");
                    return null;
                });
    }

    /**
     * Requests alchemy level current + 1 as target_level (level 1 asks for 2), with the same reply
     * handling as upgradeMachine but its own sound and error text.
     */
    private void upgradeAlchemy() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/atelier/upgrade-alchemy";
        JsonObject alchemyBody = new JsonObject();
        alchemyBody.addProperty("uuid", uuid);
        alchemyBody.addProperty("target_level",
                PokeAdventureUi.getInt(this.playerData, "alchemy_level", 0) + 1);
        alchemyBody.addProperty("request_id", UUID.randomUUID().toString());

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(alchemyBody.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.statusMsg = obj.get("message").getAsString();
                                if (mc.field_1724 != null) mc.field_1724.method_5783(net.minecraft.class_3417.field_14978, PokeAdventureAudio.effects(1.0f), 1.0f);
                                this.fetchStatus();
                            } else {
                                this.statusMsg = "❌ " + obj.get("error").getAsString();
                            }
                        } catch (Exception e) {
                            this.statusMsg = "Erreur alchimie.";
                        }
                    });
                })
                .exceptionally(err -> {
                    if (this.field_22787 != null) this.field_22787.execute(() -> this.statusMsg = "❌ Serveur injoignable.");
                    return null;
                });
    }

    /**
     * Queues amount items of itemType. On success the amount returns to 1 and the status reload
     * brings back the new queue entry. Failures only change the footer text.
     */
    private void startCraft(String itemType, int amount) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/atelier/craft/add";
        JsonObject craftBody = new JsonObject();
        craftBody.addProperty("uuid", uuid);
        craftBody.addProperty("item_type", itemType);
        craftBody.addProperty("amount", amount);
        craftBody.addProperty("request_id", UUID.randomUUID().toString());

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(craftBody.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.statusMsg = "✅ Commande lancée !";
                                if (mc.field_1724 != null) mc.field_1724.method_5783(net.minecraft.class_3417.field_14785, PokeAdventureAudio.effects(0.8f), 1.3f);
                                this.craftAmount = 1;
                                this.fetchStatus();
                            } else {
                                this.statusMsg = "❌ " + obj.get("error").getAsString();
                            }
                        } catch (Exception e) {
                            this.statusMsg = "Erreur de lancement.";
                        }
                    });
                })
                .exceptionally(err -> {
                    if (this.field_22787 != null) this.field_22787.execute(() -> this.statusMsg = "❌ Serveur injoignable.");
                    return null;
                });
    }

    /**
     * Cancels one queue entry by its id. Only the confirmation panel's yes button calls it; on
     * success a refund message is shown and the status reloads so the entry disappears.
     */
    private void cancelCraft(String queueItemId) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/atelier/craft/cancel";
        JsonObject cancelBody = new JsonObject();
        cancelBody.addProperty("uuid", uuid);
        cancelBody.addProperty("queue_item_id", queueItemId);
        String body = cancelBody.toString();

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.statusMsg = "✅ Commande annulée et remboursée !";
                                if (mc.field_1724 != null) mc.field_1724.method_5783(net.minecraft.class_3417.field_15075, PokeAdventureAudio.effects(0.8f), 1.0f);
                                this.fetchStatus();
                            } else {
                                this.statusMsg = "❌ " + obj.get("error").getAsString();
                            }
                        } catch (Exception e) {
                            this.statusMsg = "Erreur d'annulation.";
                        }
                    });
                })
                .exceptionally(err -> {
                    if (this.field_22787 != null) this.field_22787.execute(() -> this.statusMsg = "❌ Serveur injoignable.");
                    return null;
                });
    }

    /**
     * Per-tick update: the superclass step and the tick counter always run. The queue timer and
     * polling are skipped while loading or in assignment mode.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        animTicks++;
        if (isLoading || assigningSlot != 0) return;

        // Local queue graphics progression for active craft
        if (craftQueue != null && craftQueue.size() > 0 && animTicks % 20 == 0) {
            // Every 20th call adds one second to the head entry's progress_seconds unless it is
            // paused (paused equal to 1) or already at duration_seconds. For example, 299 of 300
            // becomes 300 and then stops. The next status reply replaces the value with the
            // server's.
            JsonObject first = craftQueue.get(0);
            boolean isPaused = first.has("paused") && first.get("paused").getAsInt() == 1;
            if (!isPaused && first.has("progress_seconds") && first.has("duration_seconds")) {
                int prog = first.get("progress_seconds").getAsInt();
                int dur = first.get("duration_seconds").getAsInt();
                if (prog < dur) {
                    first.addProperty("progress_seconds", prog + 1);
                }
            }
        }

        // Every 100th call reloads the full status, which also fetches the blueprint catalogue
        // again.
        if (animTicks % 100 == 0) {
            fetchStatus();
        }
    }

    /**
     * Draws in layers: backdrop, dim overlay, frame and resource bar, clipped panels, footer,
     * upgrade modal, widgets, tooltips and finally the cancel confirmation, so later layers cover
     * earlier ones. While loading it stops after the loading text and the widgets.
     */
    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        // With a parent screen, the parent is passed to renderBackdrop and drawn behind; otherwise
        // method_25420 draws the background.
        if (this.parentScreen != null) {
            renderBackdrop(ctx, this.parentScreen, mx, my, delta);
        } else {
            this.method_25420(ctx, mx, my, delta);
        }
        // Menu chat is drawn before the overlay, so the dimming covers it.
        this.renderMenuChat(ctx, mx, my, delta);

        int W = this.field_22789, H = this.field_22790;

        // Translucent overlay
        ctx.method_25294(0, 0, W, H, 0x95000000);

        // Frame and topbars
        PokeAdventureUi.drawFrameContainer(ctx, this.field_22793, W, H, "🔨 ATELIER D'ARTISANAT & D'ALCHIMIE", 0xFF424242);
        // The resource bar receives playerData even while it is null during loading.
        PokeAdventureUi.drawResourceBar(ctx, this.field_22793, W, this.playerData);

        if (isLoading || playerData == null) {
            ctx.method_25300(this.field_22793, "⏳ Chargement de l'Atelier...", W / 2, H / 2, 0xFFFFCA28);
            super.renderContent(ctx, mx, my, delta);
            return;
        }

        // Panels are clipped to the frame interior below its 28-pixel title band. The clip is
        // paired with method_44380 after the panels, before the footer and modals draw.
        clip(ctx, fx() + 2, fy() + 28, fx() + fw() - 2, fy() + fh() - 2);

        // Content starts 58 pixels below the frame top and is fh() - 90 tall; clickContent,
        // dragContent and buildButtons recompute these same numbers.
        int panelTop = fy() + 58;
        int panelHeight = fh() - 90;

        // 1. Left column: Workers slots
        int leftX = fx() + 8;
        int leftW = 120;
        renderPokemonSlotsPanel(ctx, leftX, panelTop, leftW, panelHeight, mx, my);

        // 2. Center/Right column: Catalog and Queue
        int rightX = leftX + leftW + 8;
        int rightW = fw() - leftW - 24;

        // The right column stacks the 114-pixel grid, a 6-pixel gap, the 42-pixel details strip,
        // another gap, and the queue in the remaining height minus 6. With fh() of 300, the panel
        // is 210 tall, detailsY is panelTop + 120, queueY is panelTop + 168 and queueH is 36.
        int detailsY = panelTop + 114 + 6;
        int detailsH = 42;
        int queueY = detailsY + detailsH + 6;
        int queueH = panelTop + panelHeight - queueY - 6;

        // Assignment mode replaces the grid, details and queue with the candidate list in the same
        // area, inset by 6 pixels.
        if (assigningSlot > 0) {
            // Slot assignment mode - Replaces Recipe Catalog and Queue
            renderAssignCandidatePanel(ctx, rightX + 6, panelTop + 6, rightW - 12, panelHeight - 12, mx, my);
        } else {
            renderCraftGridPanel(ctx, rightX, panelTop, rightW, mx, my);
            renderDetailsAndSlider(ctx, rightX, detailsY, rightW, detailsH);
            renderQueuePanel(ctx, rightX, queueY, rightW, queueH, mx, my);
        }

        ctx.method_44380();

        // Status message at bottom
        String footerMsg = this.statusMsg;
        // The hint depends on the tab and appears only when statusMsg is empty.
        if (footerMsg.isEmpty()) {
            footerMsg = craftTab == PokeAdventureWorkshopPolicy.Tab.EQUIPMENT
                    ? (LanguageUtil.isEnglish() ? "Select the next pickaxe tier to craft and equip it." : "Sélectionnez le prochain palier de pioche à fabriquer et équiper.")
                    : "Sélectionnez une recette et ajustez la quantité pour fabriquer.";
        }
        PokeAdventureUi.drawFooter(ctx, this.field_22793, W, H, footerMsg);

        // 3. Modal Panel for Upgrades
        if (showUpgradePanel) {
            // The modal is 220 by 125 and centred horizontally. modalY is H/2 - 62, the value
            // buildButtons uses for the modal's buttons. The cost lines at +34 and +66 therefore
            // sit just under the buttons at +16 and +48.
            ctx.method_25294(0, 0, W, H, 0x85000000); // Darker overlay scrim
            int modalW = 220;
            int modalH = 125;
            int modalX = W / 2 - 110;
            int modalY = H / 2 - 62;
            ModernRenderer.drawRoundedRectWithBorder(ctx, modalX, modalY, modalW, modalH, 6, 0xFF1E1E1E, 0xFFFFA726, 1);

            ctx.method_25300(this.field_22793, "🔧 AMÉLIORATIONS", W / 2, modalY + 6, 0xFFFFA726);

            int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
            int alchemyLvl = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);
            // Here iron is the sum of iron_ingots and ores_iron, and the alchemy cost parts get §a
            // when covered and §c when short.
            int currentDollars = playerData != null && playerData.has("pokedollars") ? playerData.get("pokedollars").getAsInt() : 0;
            int currentIron = 0;
            if (playerData != null) {
                if (playerData.has("iron_ingots")) currentIron += playerData.get("iron_ingots").getAsInt();
                if (playerData.has("ores_iron")) currentIron += playerData.get("ores_iron").getAsInt();
            }

            String atelierCost;
            if (atelierLvl < 5) {
                // Atelier cost chips are formatted by PokeAdventureUi.costChips against the player
                // object.
                PokeAdventureUi.MachineCost ac = PokeAdventureUi.getUpgradeCost("atelier", atelierLvl + 1);
                atelierCost = "Atelier: " + PokeAdventureUi.costChips(ac, this.playerData);
            } else {
                atelierCost = "Atelier: §7Niveau Maximum";
            }
            ctx.method_25300(this.field_22793, atelierCost, W / 2, modalY + 34, 0xFFFFFFFF);

            String alchemyCost;
            if (alchemyLvl < 3) {
                PokeAdventureUi.MachineCost alc = PokeAdventureUi.getAlchemyUpgradeCost(alchemyLvl + 1);
                String dolColor = currentDollars >= alc.pokedollars ? "§a" : "§c";
                String ironColor = currentIron >= alc.iron ? "§a" : "§c";
                alchemyCost = "Alchimie: " + dolColor + alc.pokedollars + "$ §7/ " + ironColor + alc.iron + " Fer";
            } else {
                alchemyCost = "Alchimie: §7Niveau Maximum";
            }
            ctx.method_25300(this.field_22793, alchemyCost, W / 2, modalY + 66, 0xFFFFFFFF);
        }

        // Render standard widgets buttons
        super.renderContent(ctx, mx, my, delta);

        // Render custom hover tooltip
        if (!showUpgradePanel && !showCancelConfirmPanel) {
            // The recipe tooltip is tested against the card rectangles with the same formulas
            // renderCraftGridPanel uses; it is skipped while either modal is open.
            int hoveredIdx = getHoveredRecipeIndex(rightX, panelTop, rightW, mx, my);
            if (hoveredIdx != -1) {
                renderTooltip(ctx, mx, my, RECIPES[hoveredIdx]);
            }
        } else if (showUpgradePanel) {
            // Upgrade tooltips use modalY = H/2 - 52, with rows at +16..+32 for the atelier and
            // +48..+64 for alchemy, across x from modalX + 10 to modalX + 210. Each row applies
            // only below its machine's cap.
            int modalX = W / 2 - 110;
            int modalY = H / 2 - 52;

            int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
            int alchemyLvl = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);

            if (mx >= modalX + 10 && mx < modalX + 210) {
                if (my >= modalY + 16 && my < modalY + 32 && atelierLvl < 5) {
                    renderUpgradeTooltip(ctx, mx, my, "atelier", atelierLvl + 1);
                } else if (my >= modalY + 48 && my < modalY + 64 && alchemyLvl < 3) {
                    renderUpgradeTooltip(ctx, mx, my, "alchemy", alchemyLvl + 1);
                }
            }
        }

        // 4. Modal Panel for Queue Item Cancellation Confirmation
        if (showCancelConfirmPanel) {
            // The confirmation box is 250 by 125 and centred on the screen; clickContent
            // recomputes the same box and button rectangles.
            ctx.method_25294(0, 0, W, H, 0xD0000000); // Darker overlay scrim
            int boxW = 250;
            int boxH = 125;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxW, boxH, 6, 0xFF16100F, 0xFFE53935, 1);

            ctx.method_25300(this.field_22793, "⚠️ CONFIRMATION", W / 2, boxY + 12, 0xFFE53935);

            // formatItemName turns the stored type into a label, for example super_potion into
            // Super Potion.
            String name = formatItemName(cancelItemType);
            ctx.method_25300(this.field_22793, "Annuler le craft de " + cancelAmount + " " + name + " ?", W / 2, boxY + 34, 0xFFFFFFFF);
            ctx.method_25300(this.field_22793, "Seulement 50% des ressources", W / 2, boxY + 54, 0xFFB0BEC5);
            ctx.method_25300(this.field_22793, "seront remboursées !", W / 2, boxY + 66, 0xFFB0BEC5);

            // Confirm button "Oui, annuler"
            int yesX = boxX + 25;
            int yesY = boxY + 90;
            int btnW = 90;
            int btnH = 20;
            // The yes button is 90 by 20 and starts 25 pixels in; hover only changes its fill
            // colour.
            boolean yesHover = mx >= yesX && mx < yesX + btnW && my >= yesY && my < yesY + btnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, yesX, yesY, btnW, btnH, 4, yesHover ? 0xFFD32F2F : 0xFFC62828, 0xFF8D6E63, 1);
            ctx.method_25300(this.field_22793, "Oui, annuler", yesX + btnW / 2, yesY + 6, 0xFFFFFFFF);

            // Cancel button "Garder"
            int noX = boxX + boxW - 115;
            // The keep button starts 115 pixels before the box's right edge, which leaves 25
            // pixels after its 90-pixel width.
            int noY = boxY + 90;
            boolean noHover = mx >= noX && mx < noX + btnW && my >= noY && my < noY + btnH;
            ctx.method_25300(this.field_22793, "Garder", noX + btnW / 2, noY + 6, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the worker column: slot 1 is always open and slot 2 opens from atelier level 5,
     * followed by both machine levels and the level-5 bonus line. Cards are 48 tall and 52 apart,
     * starting 22 below the panel top, matching the hit rectangles in clickContent.
     */
    private void renderPokemonSlotsPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF1E1E1E, 0xFF424242, 1);
        // Only the panel box is drawn while the upgrade modal is open.
        if (showUpgradePanel) return;
        ctx.method_25300(this.field_22793, "👥 OUVRIERS", x + w / 2, y + 8, 0xFFFFA726);

        int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);

        // Slot 1
        int slotY1 = y + 22;
        renderSlotCard(ctx, x + 6, slotY1, w - 12, 48, 1, atelierPoke1, mx, my, true);

        // Slot 2
        int slotY2 = slotY1 + 52;
        boolean slot2Unlocked = atelierLvl >= 5;
        renderSlotCard(ctx, x + 6, slotY2, w - 12, 48, 2, atelierPoke2, mx, my, slot2Unlocked);

        // Info list
        int by = slotY2 + 54;
        ctx.method_51433(this.field_22793, "⚙ Atelier : Lvl " + atelierLvl, x + 8, by, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "🧪 Alchimie : Lvl " + PokeAdventureUi.getInt(playerData, "alchemy_level", 0), x + 8, by + 11, 0xFFAAAAAA, false);

        // Bonuses
        if (atelierLvl >= 5) {
            // At the same level renderTooltip applies a 0.75 time factor and a 0.8 cost factor.
            ctx.method_51433(this.field_22793, "⚡ Vit +25% | Coût -20%", x + 8, by + 24, 0xFF66BB6A, false);
        }
    }

    /**
     * Draws one worker card. A locked card shows a padlock and the level-5 requirement and ignores
     * hover. An empty open card shows an add prompt. A filled card shows the sprite, species,
     * level and type line, and reads species and level without checks, so the slot object must
     * carry both.
     */
    private void renderSlotCard(class_332 ctx, int x, int y, int w, int h, int slotIdx, JsonObject poke, int mx, int my, boolean unlocked) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        int bg = (hov && unlocked) ? 0xFF333333 : 0xFF262626;
        int border = unlocked ? 0xFFFFA726 : 0xFF424242;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 5, bg, border, 1);

        if (!unlocked) {
            ctx.method_25300(this.field_22793, "🔒 Verrouillé", x + w / 2, y + h / 2 - 8, 0xFF757575);
            ctx.method_25300(this.field_22793, "Niv. 5 requis", x + w / 2, y + h / 2 + 3, 0xFF757575);
            return;
        }

        if (poke == null) {
            ctx.method_25300(this.field_22793, "➕ Slot Vide", x + w / 2, y + h / 2 - 4, 0xFF9E9E9E);
        } else {
            String species = poke.get("species").getAsString();
            int level = poke.get("level").getAsInt();
            boolean shiny = poke.has("is_shiny") && poke.get("is_shiny").getAsInt() == 1;

            // The shiny sprite is looked up under shiny_ plus the species first, falling back to
            // the plain species when none exists.
            String spriteQuery = (shiny ? "shiny_" : "") + species;
            ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(spriteQuery, "icon");
            if (sprite == null) {
                sprite = ArenaClientBattleScreen.getSpriteInfo(species, "icon");
            }
            // Sprites with zero height are skipped, since frame offsets are multiples of the
            // height.
            if (sprite != null && sprite.height > 0) {
                long time = System.currentTimeMillis();
                // The sheet is read as a horizontal strip of square frames of side sprite.height,
                // switching every 150 ms. At 1000 ms with 4 frames, the index is (1000/150) % 4 =
                // 2 and the source x is 2 * height. Math.max(1, totalFrames) avoids a modulo by
                // zero.
                int frameIndex = (int)((time / 150) % Math.max(1, sprite.totalFrames));
                ctx.method_25293(sprite.id, x + 4, y + 4, 20, 20, frameIndex * sprite.height, 0.0f, sprite.height, sprite.height, sprite.width, sprite.height);
            }

            ctx.method_51433(this.field_22793, species, x + 28, y + 6, 0xFFFFF8E7, false);
            ctx.method_51433(this.field_22793, "N. " + level, x + 28, y + 16, 0xFFB0BEC5, false);

            // The type line comes from the local species sets below, not from the server.
            String typeStr = getTypesDesc(species);
            ctx.method_51433(this.field_22793, typeStr, x + 8, y + 34, 0xFF81C784, false);
        }
    }

    /**
     * Species name sets used only for the card's type line. A species may sit in more than one
     * set; heatran is in both the fire and steel sets.
     */
    private static final Set<String> FIRE_SPECIES = Set.of(
            "charmander", "charmeleon", "charizard", "vulpix", "ninetales", "growlithe", "arcanine", "ponyta",
            "rapidash", "magmar", "flareon", "magby", "slugma", "magcargo", "houndour", "houndoom",
            "torchic", "combusken", "blaziken", "numel", "camerupt", "torkoal", "chimchar", "monferno", "infernape", "heatran"
    );
    private static final Set<String> STEEL_SPECIES = Set.of(
            "magnemite", "magneton", "magnezone", "steelix", "scizor", "skarmory", "mawile",
            "aron", "lairon", "aggron", "beldum", "metang", "metagross", "shieldon", "bastiodon",
            "bronzor", "bronzong", "lucario", "dialga", "heatran"
    );
    private static final Set<String> GRASS_SPECIES = Set.of(
            "bulbasaur", "ivysaur", "venusaur", "oddish", "gloom", "vileplume", "bellsprout", "weepinbell", "victreebel",
            "chikorita", "bayleef", "meganium", "bellossom", "hoppip", "skiploom", "jumpluff", "sunkern", "sunflora", "celebi",
            "treecko", "grovyle", "sceptile", "lotad", "lombre", "ludicolo", "seedot", "nuzleaf", "shiftry",
            "shroomish", "breloom", "roselia", "roserade", "cacnea", "cacturne", "lileep", "cradily", "tropius",
            "turtwig", "grotle", "torterra", "cherubi", "cherrim", "carnivine", "snover", "abomasnow", "tangela", "tangrowth", "leafeon"
    );
    private static final Set<String> WATER_SPECIES = Set.of(
            "squirtle", "wartortle", "blastoise", "psyduck", "golduck", "poliwag", "poliwhirl", "poliwrath", "magikarp", "gyarados",
            "goldeen", "seaking", "tentacool", "tentacruel", "seel", "dewgong", "shellder", "cloyster", "lapras",
            "totodile", "croconaw", "feraligatr", "chinchou", "lanturn", "marill", "azumarill", "politoed", "wooper", "quagsire", "qwilfish", "corsola", "remoraid", "octillery", "mantine", "suicune",
            "mudkip", "marshtomp", "swampert", "lotad", "lombre", "ludicolo", "wingull", "pelipper", "surskit", "carvanha", "sharpedo", "wailmer", "wailord", "barboach", "whiscash", "corphish", "crawdaunt", "feebas", "milotic", "castform",
            "spheal", "sealeo", "walrein", "clamperl", "huntail", "gorebyss", "relicanth", "luvdisc", "kyogre",
            "piplup", "prinplup", "empoleon", "buizel", "floatzel", "shellos", "gastrodon", "finneon", "lumineon", "mantyke", "snover", "abomasnow", "palkia", "phione", "manaphy"
    );

    /**
     * Substring test: a name matches when it contains any entry, not only when it equals one, and
     * the first hit returns.
     */
    private static boolean checkType(String name, Set<String> set) {
        for (String s : set) {
            if (name.contains(s)) return true;
        }
        return false;
    }

    /**
     * Lower-cases and trims the species, then collects every matching type in the fixed order
     * fire, steel, grass, water, joined with " / ". lotad gives PLANTE / EAU, and an unlisted name
     * gives Autre. A null species is treated as empty and so also gives Autre.
     */
    private String getTypesDesc(String species) {
        String name = species != null ? species.toLowerCase().trim() : "";
        List<String> types = new ArrayList<>();
        if (checkType(name, FIRE_SPECIES)) types.add("FEU");
        if (checkType(name, STEEL_SPECIES)) types.add("ACIER");
        if (checkType(name, GRASS_SPECIES)) types.add("PLANTE");
        if (checkType(name, WATER_SPECIES)) types.add("EAU");
        if (types.isEmpty()) return "Autre";
        return String.join(" / ", types);
    }

    /**
     * Draws the 114-pixel creation panel: the tab strip, then either five pickaxe tier cards or
     * the recipe cards of the active tab. clickContent and getHoveredRecipeIndex recompute the tab
     * and card rectangles with the same formulas.
     */
    private void renderCraftGridPanel(class_332 ctx, int x, int y, int w, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 114, 6, 0xFF1E1E1E, 0xFF424242, 1);
        // Only the panel box is drawn while the upgrade modal is open.
        if (showUpgradePanel) return;
        ctx.method_25300(this.field_22793, "🧪 GRILLE DES CRÉATIONS", x + w / 2, y + 5, 0xFFFFA726);
        int atelierLvl = PokeAdventureUi.getInt(this.playerData, "atelier_level", 0);
        int alchemyLvl = PokeAdventureUi.getInt(this.playerData, "alchemy_level", 0);
        int tabY = y + 16;
        int tabGap = 3;
        // Three tabs share the width minus a 12-pixel margin and two 3-pixel gaps; w = 300 gives
        // (300 - 12 - 6) / 3 = 94 pixels each.
        int tabW = (w - 12 - tabGap * 2) / 3;
        PokeAdventureWorkshopPolicy.Tab[] tabs = PokeAdventureWorkshopPolicy.Tab.values();
        // The loop condition hides the tabs while assigningSlot is set; the click loop uses the
        // same condition.
        for (int i = 0; assigningSlot == 0 && i < tabs.length; i++) {
            int tx = x + 6 + i * (tabW + tabGap);
            boolean active = craftTab == tabs[i];
            String label = switch (tabs[i]) {
                case POKEBALLS -> LanguageUtil.isEnglish() ? "BALLS" : "BALLS";
                case POTIONS -> "POTIONS";
                case EQUIPMENT -> LanguageUtil.isEnglish() ? "EQUIPMENT" : "ÉQUIPEMENT";
            };
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, tabY, tabW, 17, 4, active ? 0xFF5A3D10 : 0xFF272727, active ? 0xFFFFC14D : 0xFF555555, active ? 2 : 1);
            // Labels are trimmed with method_27523 to the tab width minus 6.
            ctx.method_25300(this.field_22793, this.field_22793.method_27523(label, tabW - 6), tx + tabW / 2, tabY + 5, active ? 0xFFFFE0A3 : 0xFFBDBDBD);
        }
        int gridX = x + 6;
        int gridY = y + 38;
        int cardH = 66;
        if (craftTab == PokeAdventureWorkshopPolicy.Tab.EQUIPMENT) {
            // Five tier cards share the width minus 28, with 4-pixel gaps; w = 300 gives 54 pixels
            // each.
            int cardW = (w - 28) / 5;
            for (int tier = 1; tier <= 5; tier++) {
                JsonObject row = pickaxe(tier);
                int cx = gridX + (tier - 1) * (cardW + 4);
                boolean selected = selectedPickaxeTier == tier;
                // A tier is owned when at or below the current tier, and next when exactly one
                // above. With current tier 2, tiers 1 and 2 are owned, 3 is next, and 4 and 5 are
                // locked.
                boolean owned = tier <= currentPickaxeTier;
                boolean next = tier == currentPickaxeTier + 1;
                boolean hover = mx >= cx && mx < cx + cardW && my >= gridY && my < gridY + cardH;
                // The border colour encodes owned, next or locked. The selected card gets a
                // distinct fill and a 2-pixel border whatever its state.
                int border = owned ? 0xFF52C878 : next ? 0xFFFFD166 : 0xFF465267;
                int bg = selected ? 0xFF3E3216 : hover ? 0xFF30343A : 0xFF22272F;
                ModernRenderer.drawRoundedRectWithBorder(ctx, cx, gridY, cardW, cardH, 4, bg, border, selected ? 2 : 1);
                ctx.method_51427(pickaxeIcon(tier), cx + cardW / 2 - 8, gridY + 5);
                ctx.method_25300(this.field_22793, "T" + tier, cx + cardW / 2, gridY + 25, border);
                boolean plan = row != null && PokeAdventureUi.getBool(row, "blueprint_owned", false);
                // Card state text: owned, next without blueprint, next, or a padlock for any tier
                // further on.
                String state = owned ? (LanguageUtil.isEnglish() ? "OWNED" : "ACQUISE") : next && !plan ? (LanguageUtil.isEnglish() ? "BLUEPRINT" : "PLAN REQUIS") : next ? (LanguageUtil.isEnglish() ? "NEXT" : "SUIVANTE") : "🔒";
                ctx.method_25300(this.field_22793, state, cx + cardW / 2, gridY + 39, owned ? 0xFF8BE5A7 : border);
                // The pickaxe name is drawn only when the catalogue has a row for the tier,
                // trimmed to the card width minus 5 with a minimum of 8.
                if (row != null) ctx.method_25300(this.field_22793, this.field_22793.method_27523(pickaxeName(row), Math.max(8, cardW - 5)), cx + cardW / 2, gridY + 52, 0xFFD5DEE8);
            }
            // While mining data loads, a text is drawn across the middle of the cards.
            if (miningLoading) ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "Loading equipment…" : "Chargement de l’équipement…", x + w / 2, gridY + 27, 0xFFFFFFFF);
            return;
        }
        // Recipe cards are three per row at (w - 20) / 3 with 4-pixel gaps. Only recipes the
        // policy assigns to the active tab are placed, and visibleIndex, not the RECIPES index,
        // sets the column, so the second potion (index 4) lands in column 1.
        int cardW = (w - 20) / 3;
        int visibleIndex = 0;
        for (int i = 0; i < RECIPES.length; i++) {
            Recipe r = RECIPES[i];
            if (!PokeAdventureWorkshopPolicy.contains(craftTab, r.itemType)) continue;
            int cx = gridX + (visibleIndex) * (cardW + 4);
            int cy = gridY;
            visibleIndex++;
            boolean unlocked = atelierLvl >= r.requiredAtelierLvl && alchemyLvl >= r.requiredAlchemyLvl && ownsBlueprint(recipeBlueprint(r.itemType));
            boolean selected = selectedRecipeIndex == i;
            boolean hov = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;
            int bg = selected ? 0xFF003820 : (hov && unlocked) ? 0xFF373737 : 0xFF2A2A2A;
            int border = selected ? 0xFF2E7D32 : (unlocked ? r.color : 0xFF424242);
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cardW, cardH, 4, bg, border, 1);
            int cardCenterX = cx + cardW / 2;
            int cardCenterY = cy + cardH / 2;
            // Ball items use a texture whose name suffix comes from the item key; every other item
            // gets the drawn bottle in a colour picked from its item key.
            if (r.itemType.contains("ball")) {
                String typeSuffix = r.itemType.equals("pokeball") ? "standard" : (r.itemType.equals("superball") ? "super" : "hyper");
                class_2960 icon = class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_" + typeSuffix + ".png");
                ctx.method_25290(icon, cardCenterX - 12, cardCenterY - 12, 0, 0, 24, 24, 24, 24);
            } else {
                int fluidColor = r.itemType.equals("potion") ? 0xFF4CAF50 : (r.itemType.equals("super_potion") ? 0xFF00ACC1 : 0xFF8E24AA);
                drawPotionIcon(ctx, cardCenterX, cardCenterY, fluidColor);
            }
            // Locked cards get a dark overlay and a padlock over their icon.
            if (!unlocked) {
                ctx.method_25294(cx, cy, cx + cardW, cy + cardH, 0x85000000);
                ctx.method_25300(this.field_22793, "🔒", cardCenterX, cardCenterY - 4, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Draws a small bottle from filled rectangles centred on (cx, cy): neck, body, inner glass, a
     * band of the given colour over the lower part, and a cork on top, 12 by 16 pixels overall.
     */
    private void drawPotionIcon(class_332 ctx, int cx, int cy, int color) {
        ctx.method_25294(cx - 2, cy - 6, cx + 2, cy - 2, 0xFF555555);
        ctx.method_25294(cx - 6, cy - 2, cx + 6, cy + 8, 0xFF555555);
        ctx.method_25294(cx - 1, cy - 5, cx + 1, cy - 2, 0xFFDDDDDD);
        ctx.method_25294(cx - 5, cy - 1, cx + 5, cy + 7, 0xFFEEEEEE);
        ctx.method_25294(cx - 5, cy + 2, cx + 5, cy + 7, color);
        ctx.method_25294(cx - 1, cy - 8, cx + 1, cy - 6, 0xFF8D6E63);
    }

    /**
     * Returns the RECIPES index under the mouse, or -1 on the equipment tab or outside every card.
     * It uses the same skip-and-column rule as the grid drawing.
     */
    private int getHoveredRecipeIndex(int rightX, int panelTop, int rightW, int mx, int my) {
        if (craftTab == PokeAdventureWorkshopPolicy.Tab.EQUIPMENT) return -1;
        int gridX = rightX + 6;
        int gridY = panelTop + 38;
        int cardW = (rightW - 20) / 3;
        int cardH = 66;
        int visibleIndex = 0;
        for (int i = 0; i < RECIPES.length; i++) {
            if (!PokeAdventureWorkshopPolicy.contains(craftTab, RECIPES[i].itemType)) continue;
            int cx = gridX + (visibleIndex++) * (cardW + 4);
            int cy = gridY;
            if (mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH) return i;
        }
        return -1;
    }

    /**
     * Draws a recipe tooltip beside the mouse with the name, the total time for the current
     * amount, and either the scaled costs or the missing level requirements.
     */
    private void renderTooltip(class_332 ctx, int mx, int my, Recipe r) {
        int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
        int alchemyLvl = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);
        boolean unlocked = atelierLvl >= r.requiredAtelierLvl && alchemyLvl >= r.requiredAlchemyLvl;

        List<String> lines = new ArrayList<>();
        lines.add("§f§l" + r.displayName);

        // Total time is per-item seconds times craftAmount, cut to 75% and rounded up at atelier
        // level 5. Three Super Balls take 1800 s, or 1350 s at that level, shown as 22m 30s.
        int totalSec = r.baseDurationSeconds * craftAmount;
        if (atelierLvl >= 5) totalSec = (int) Math.ceil(totalSec * 0.75);
        lines.add("§7⏱ Temps : §e" + (totalSec / 60) + "m " + (totalSec % 60) + "s");

        if (unlocked) {
            lines.add("§7🛠 Coût :");
        } else {
            lines.add("§c🔒 Requis :");
            // An atelier requirement of 1 and an alchemy requirement of 0 are not listed.
            if (r.requiredAtelierLvl > 1) lines.add("§cAtelier Niveau " + r.requiredAtelierLvl);
            if (r.requiredAlchemyLvl > 0) lines.add("§cAlchimie Niveau " + r.requiredAlchemyLvl);
        }

        int width = 135;
        int lineCount = lines.size();
        int itemCostCount = 0;
        if (unlocked) {
            if (r.costRed > 0) itemCostCount++;
            if (r.costBlue > 0) itemCostCount++;
            if (r.costGreen > 0) itemCostCount++;
            if (r.costIron > 0) itemCostCount++;
            if (r.costEnergy > 0) itemCostCount++;
        }
        // Height allows 12 pixels per text line and 14 per cost row, plus padding. An unlocked
        // Hyper Ball has 3 text lines and 4 cost rows, giving 10 + 36 + 56 = 102.
        int height = 10 + lineCount * 12 + itemCostCount * 14;

        int tx = mx + 12;
        int ty = my - height / 2;
        // The tooltip flips to the left of the cursor when it would pass the screen's right edge,
        // and moves up when it would pass the bottom. Its top is then clamped to at least y = 8.
        if (tx + width > this.field_22789) tx = mx - width - 12;
        if (ty + height > this.field_22790) ty = this.field_22790 - height - 8;
        if (ty < 8) ty = 8;

        ctx.method_25294(tx, ty, tx + width, ty + height, 0xFA2A2A2A);
        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, width, height, 4, 0, 0xFF616161, 1);

        int ly = ty + 6;
        for (String line : lines) {
            ctx.method_51433(this.field_22793, line, tx + 8, ly, 0xFFFFFFFF, false);
            ly += 12;
        }

        if (unlocked) {
            // Each cost is per-item cost × amount × 0.8 at atelier 5 (otherwise 1.0), rounded up;
            // 3 red for 4 items at level 5 is ceil(9.6) = 10.
            double mult = atelierLvl >= 5 ? 0.80 : 1.0;
            if (r.costRed > 0) {
                int qty = (int) Math.ceil(r.costRed * craftAmount * mult);
                ctx.method_51433(this.field_22793, "× " + qty, tx + 12, ly + 2, 0xFFE0E0E0, false);
                drawResourceIcon(ctx, tx + 34, ly, "apricorns_red");
                ly += 14;
            }
            if (r.costBlue > 0) {
                int qty = (int) Math.ceil(r.costBlue * craftAmount * mult);
                ctx.method_51433(this.field_22793, "× " + qty, tx + 12, ly + 2, 0xFFE0E0E0, false);
                drawResourceIcon(ctx, tx + 34, ly, "apricorns_blue");
                ly += 14;
            }
            if (r.costGreen > 0) {
                int qty = (int) Math.ceil(r.costGreen * craftAmount * mult);
                ctx.method_51433(this.field_22793, "× " + qty, tx + 12, ly + 2, 0xFFE0E0E0, false);
                drawResourceIcon(ctx, tx + 34, ly, "apricorns_green");
                ly += 14;
            }
            if (r.costIron > 0) {
                int qty = (int) Math.ceil(r.costIron * craftAmount * mult);
                ctx.method_51433(this.field_22793, "× " + qty, tx + 12, ly + 2, 0xFFE0E0E0, false);
                drawResourceIcon(ctx, tx + 34, ly, "ores_iron");
                ly += 14;
            }
            if (r.costEnergy > 0) {
                int qty = (int) Math.ceil(r.costEnergy * craftAmount * mult);
                ctx.method_51433(this.field_22793, "× " + qty, tx + 12, ly + 2, 0xFFE0E0E0, false);
                drawResourceIcon(ctx, tx + 34, ly, "energy_natural");
                ly += 14;
            }
        }
    }

    /**
     * Draws a 10 by 10 icon from the velneza textures, named after the resource key.
     */
    private void drawResourceIcon(class_332 ctx, int rx, int ry, String name) {
        class_2960 icon = class_2960.method_60655("velneza", "textures/gui/icons/" + name + ".png");
        ctx.method_25290(icon, rx, ry, 0, 0, 10, 10, 10, 10);
    }

    /**
     * Dollar cost for the tooltip: atelier values come from PokeAdventureUi.getUpgradeCost, while
     * any other type uses 150, 300 and 500 for levels 1 to 3. Any other level gives 0, which hides
     * the row.
     */
    private int getUpgradeCostDollars(String type, int nextLvl) {
        if ("atelier".equals(type)) return PokeAdventureUi.getUpgradeCost("atelier", nextLvl).pokedollars;
        if (nextLvl == 1) return 150;
        if (nextLvl == 2) return 300;
        if (nextLvl == 3) return 500;
        return 0;
    }

    /**
     * Iron counterpart of the dollar table: 2, 5 and 10 for levels 1 to 3, with atelier values
     * taken from getUpgradeCost.
     */
    private int getUpgradeCostIron(String type, int nextLvl) {
        if ("atelier".equals(type)) return PokeAdventureUi.getUpgradeCost("atelier", nextLvl).iron;
        if (nextLvl == 1) return 2;
        if (nextLvl == 2) return 5;
        if (nextLvl == 3) return 10;
        return 0;
    }

    /**
     * Lists what the next level of a machine unlocks and what it costs. Atelier levels 2 to 5 and
     * alchemy levels 1 to 3 have unlock text; any other level shows only the header and the cost.
     */
    private void renderUpgradeTooltip(class_332 ctx, int mx, int my, String type, int nextLvl) {
        List<String> lines = new ArrayList<>();
        if ("atelier".equals(type)) {
            lines.add("§f§lAmélioration Atelier (Niv. " + nextLvl + ")");
            lines.add("§7Débloque :");
            if (nextLvl == 2) {
                lines.add("§a• Capacité de slot : +2");
            } else if (nextLvl == 3) {
                lines.add("§a• Recette : Super Ball");
                lines.add("§a• Capacité de slot : +2");
            } else if (nextLvl == 4) {
                lines.add("§a• Capacité de slot : +2");
            } else if (nextLvl == 5) {
                lines.add("§a• Recette : Hyper Ball");
                lines.add("§a• Ouvriers : +1 Pokémon (Max 2)");
                lines.add("§a• Vitesse : +25% de rapidité");
                lines.add("§a• Coût : -20% de ressources");
                lines.add("§a• Capacité de slot : +2");
            }
        } else {
            lines.add("§f§lAmélioration Alchimie (Niv. " + nextLvl + ")");
            lines.add("§7Débloque :");
            if (nextLvl == 1) {
                lines.add("§a• Recette : Potion");
                lines.add("§a• Capacité de slot : +2");
            } else if (nextLvl == 2) {
                lines.add("§a• Recette : Super Potion");
                lines.add("§a• Capacité de slot : +2");
            } else if (nextLvl == 3) {
                lines.add("§a• Recette : Hyper Potion");
                lines.add("§a• Capacité de slot : +2");
            }
        }
        lines.add("§7🛠 Coût :");

        int dollars = getUpgradeCostDollars(type, nextLvl);
        int iron = getUpgradeCostIron(type, nextLvl);
        int itemCostCount = 0;
        if (dollars > 0) itemCostCount++;
        if (iron > 0) itemCostCount++;

        int width = 175;
        // Same sizing rule as renderTooltip, with a 175-pixel width. Atelier level 5 has 8 text
        // lines, so with both cost rows the height is 10 + 96 + 28 = 134.
        int height = 10 + lines.size() * 12 + itemCostCount * 14;

        int tx = mx + 12;
        int ty = my - height / 2;
        if (tx + width > this.field_22789) tx = mx - width - 12;
        if (ty + height > this.field_22790) ty = this.field_22790 - height - 8;
        if (ty < 8) ty = 8;

        ctx.method_25294(tx, ty, tx + width, ty + height, 0xFA2A2A2A);
        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, width, height, 4, 0, 0xFF616161, 1);

        int ly = ty + 6;
        for (String line : lines) {
            ctx.method_51433(this.field_22793, line, tx + 8, ly, 0xFFFFFFFF, false);
            ly += 12;
        }

        if (dollars > 0) {
            ctx.method_51433(this.field_22793, "× " + dollars, tx + 12, ly + 2, 0xFFE0E0E0, false);
            // The icon follows the text, offset by the width method_1727 reports for it plus 4
            // pixels.
            int iconX = tx + 12 + this.field_22793.method_1727("× " + dollars) + 4;
            drawResourceIcon(ctx, iconX, ly, "pokedollars");
            ly += 14;
        }
        if (iron > 0) {
            ctx.method_51433(this.field_22793, "× " + iron, tx + 12, ly + 2, 0xFFE0E0E0, false);
            int iconX = tx + 12 + this.field_22793.method_1727("× " + iron) + 4;
            drawResourceIcon(ctx, iconX, ly, "ores_iron");
            ly += 14;
        }
    }
    /**
     * Fills the 42-pixel strip under the grid. On the equipment tab it shows the selected
     * pickaxe's name, its state or cost, and a summary of boots, magnet and chip. On the other
     * tabs it shows the recipe name with its amount and the quantity slider.
     */
    private void renderDetailsAndSlider(class_332 ctx, int x, int y, int w, int h) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 5, 0xFF2E2E2E, 0xFF424242, 1);
        if (showUpgradePanel) return;
        if (craftTab == PokeAdventureWorkshopPolicy.Tab.EQUIPMENT) {
            JsonObject selected = pickaxe(selectedPickaxeTier);
            if (selected == null) {
                // Without a catalogue row for the selected tier, only an unavailable message is
                // drawn.
                ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "Equipment catalogue unavailable" : "Catalogue d’équipement indisponible", x + w / 2, y + 16, 0xFFEF9A9A);
                return;
            }
            boolean owned = selectedPickaxeTier <= currentPickaxeTier;
            boolean next = selectedPickaxeTier == currentPickaxeTier + 1;
            int requiredLevel = PokeAdventureUi.getInt(selected, "atelier_level", 1);
            ctx.method_51433(this.field_22793, "⛏ " + pickaxeName(selected) + " · T" + selectedPickaxeTier, x + 10, y + 6, owned ? 0xFF81C784 : next ? 0xFFFFD166 : 0xFF90A4AE, false);
            boolean plan = PokeAdventureUi.getBool(selected, "blueprint_owned", false);
            // State priority: owned first, then not the next tier, then missing blueprint, and
            // only then the required atelier level and the cost.
            String state = owned ? (LanguageUtil.isEnglish() ? "Owned and equipped/unlocked" : "Acquise et équipée/débloquée") : !next ? (LanguageUtil.isEnglish() ? "Previous tier required" : "Palier précédent requis") : !plan ? (LanguageUtil.isEnglish() ? "Blueprint required from the merchant" : "Plan requis chez le marchand") : (LanguageUtil.isEnglish() ? "Workshop level " : "Atelier niveau ") + requiredLevel + " · " + pickaxeCost(selected);
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(state, w - 12), x + 10, y + 17, 0xFFD7DEE5, false);
            // One line joins the three permanent-item summaries with " | ", trimmed to the strip
            // width.
            String permanent = craftOptionSummary("boots") + " | " + craftOptionSummary("magnet") + " | " + craftOptionSummary("teleport_chip");
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(permanent, w - 12), x + 10, y + 29, 0xFFB6C7D4, false);
            return;
        }
        Recipe selected = RECIPES[selectedRecipeIndex];
        int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
        int alchemyLvl = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);
        // A locked recipe shows a message and no slider; buildButtons adds no launch button for it
        // either.
        boolean unlocked = atelierLvl >= selected.requiredAtelierLvl && alchemyLvl >= selected.requiredAlchemyLvl && ownsBlueprint(recipeBlueprint(selected.itemType));
        if (!unlocked) {
            ctx.method_25300(this.field_22793, "🔒 Cette création n'est pas encore débloquée !", x + w / 2, y + h / 2 - 4, 0xFFEF5350);
            return;
        }
        // The maximum grows by 2 per atelier level above 1 and by 2 per alchemy level: atelier 3
        // with alchemy 1 gives 2 + 4 + 2 = 8. clickContent, dragContent and scrollContent repeat
        // this formula.
        int maxQty = 2 + 2 * (atelierLvl - 1) + 2 * alchemyLvl;
        // Drawing also clamps craftAmount, so a smaller maximum from refreshed levels shrinks the
        // amount on the next frame.
        if (craftAmount > maxQty) craftAmount = maxQty;
        ctx.method_51433(this.field_22793, selected.displayName + " (Quantité : §a" + craftAmount + "§r)", x + 10, y + 6, 0xFFFFFFFF, false);
        int sliderX = x + 12;
        // The slider leaves 160 pixels at the right, where buildButtons places the launch button.
        int sliderW = w - 160;
        int sliderY = y + 26;
        ctx.method_25294(sliderX, sliderY, sliderX + sliderW, sliderY + 6, 0xFF151515);
        // Fill and knob sit at (amount - 1) / (max - 1) of the track, and the knob's range is 8
        // pixels shorter. With width 200, max 8 and amount 5, the fill is 200 × 4/7 = 114 pixels
        // and the knob offset is 192 × 4/7 = 109. Math.max(1, max - 1) keeps the divisor positive.
        ctx.method_25294(sliderX, sliderY, sliderX + (int) ((double) sliderW * (craftAmount - 1) / Math.max(1, maxQty - 1)), sliderY + 6, 0xFF4CAF50);
        int knobX = sliderX + (int) ((double) (sliderW - 8) * (craftAmount - 1) / Math.max(1, maxQty - 1));
        ctx.method_25294(knobX, sliderY - 2, knobX + 8, sliderY + 8, 0xFFFFA726);
    }

    /**
     * Formats a pickaxe cost as owned/required per resource, prefixed §a when covered and §c when
     * short. ores_ is stripped and iron_ingots becomes lingots, so 4 of 5 ores_iron gives §c4/5
     * iron. A missing or empty cost reads as free.
     */
    private String pickaxeCost(JsonObject pickaxe) {
        JsonObject cost = pickaxe.getAsJsonObject("cost");
        if (cost == null || cost.size() == 0) return LanguageUtil.isEnglish() ? "Free" : "Gratuite";
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : cost.entrySet()) {
            if (!text.isEmpty()) text.append(" · ");
            int required = entry.getValue().getAsInt();
            int owned = PokeAdventureUi.getInt(this.miningResources, entry.getKey(), 0);
            text.append(owned >= required ? "§a" : "§c").append(owned).append('/').append(required)
                .append(' ').append(entry.getKey().replace("ores_", "").replace("iron_ingots", "lingots"));
        }
        return text.toString();
    }

    /**
     * Draws five 36-pixel queue slots with 6-pixel gaps (204 pixels in all) centred in the panel,
     * then the current and next item lines. Open slots number the atelier level, at least 1 and at
     * most 5; atelier 3 opens three.
     */
    private void renderQueuePanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF1E1E1E, 0xFF424242, 1);
        // Only the panel box is drawn while the upgrade modal is open.
        if (showUpgradePanel) return;
        ctx.method_25300(this.field_22793, "⏳ FILE D'ATTENTE", x + w / 2, y + 6, 0xFFFFA726);
        int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
        int maxSlots = Math.max(1, Math.min(5, atelierLvl));
        int slotSize = 36;
        int spacing = 6;
        int totalW = (5 * slotSize) + (4 * spacing);
        int startX = x + (w - totalW) / 2;
        int slotY = y + 18;
        for (int i = 0; i < 5; i++) {
            int cx = startX + i * (slotSize + spacing);
            int cy = slotY;
            boolean unlocked = i < maxSlots;
            boolean occupied = i < craftQueue.size();
            int bg = occupied ? 0xFF003820 : 0xFF2A2A2A;
            int border = occupied ? 0xFF2E7D32 : (unlocked ? 0xFF81C784 : 0xFF424242);
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, slotSize, slotSize, 4, bg, border, 1);
            if (!unlocked) {
                ctx.method_25300(this.field_22793, "🔒", cx + slotSize / 2, cy + slotSize / 2 - 4, 0xFF757575);
            } else if (!occupied) {
                ctx.method_25300(this.field_22793, "+", cx + slotSize / 2, cy + slotSize / 2 - 4, 0xFF9E9E9E);
            } else {
                JsonObject item = craftQueue.get(i);
                String itemType = item.get("item_type").getAsString();
                int amount = item.get("amount").getAsInt();
                int iconCenterX = cx + slotSize / 2;
                int iconCenterY = cy + slotSize / 2;
                if (itemType.contains("ball")) {
                    String typeSuffix = itemType.equals("pokeball") ? "standard" : (itemType.equals("superball") ? "super" : "hyper");
                    class_2960 icon = class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_" + typeSuffix + ".png");
                    ctx.method_25290(icon, iconCenterX - 10, iconCenterY - 10, 0, 0, 20, 20, 20, 20);
                } else {
                    int fluidColor = itemType.equals("potion") ? 0xFF4CAF50 : (itemType.equals("super_potion") ? 0xFF00ACC1 : 0xFF8E24AA);
                    drawPotionIcon(ctx, iconCenterX, iconCenterY, fluidColor);
                }
                // Only the head entry shows a progress bar and remaining time. 150 of 600 seconds
                // fills a quarter of the 32-pixel bar (8 pixels) and leaves 450 s, drawn as 7m30s
                // under the slot.
                if (i == 0) {
                    int dur = item.get("duration_seconds").getAsInt();
                    int prog = item.get("progress_seconds").getAsInt();
                    float ratio = (float) prog / Math.max(1, dur);
                    ctx.method_25294(cx + 2, cy + slotSize - 4, cx + 2 + (int) ((slotSize - 4) * ratio), cy + slotSize - 2, 0xFF4CAF50);
                    int rem = Math.max(0, dur - prog);
                    String timeStr = (rem / 60) + "m" + (rem % 60) + "s";
                    ctx.method_25300(this.field_22793, timeStr, cx + slotSize / 2, cy + slotSize + 2, 0xFFFFCA28);
                }
                ctx.method_51433(this.field_22793, String.valueOf(amount), cx + 3, cy + 2, 0xFFB0BEC5, false);
                // The "-" in the top-right corner of a filled slot opens the cancel confirmation;
                // clickContent tests a box from 12 to 2 pixels in from the slot's right edge.
                boolean closeHov = mx >= (cx + slotSize - 10) && mx < (cx + slotSize - 2) && my >= (cy + 2) && my < (cy + 10);
                ctx.method_51433(this.field_22793, "-", cx + slotSize - 8, cy + 1, closeHov ? 0xFFEF5350 : 0xFFB0BEC5, false);
            }
        }
        int detailsY = slotY + slotSize + 12;
        // Under the slots, one line names the running entry with its remaining time, or a paused
        // marker when paused is 1, and a second names the next entry if there is one. An empty
        // queue shows a ready message.
        if (!craftQueue.isEmpty()) {
            JsonObject active = craftQueue.get(0);
            String itemType = active.get("item_type").getAsString();
            int amount = active.get("amount").getAsInt();
            int dur = active.get("duration_seconds").getAsInt();
            int prog = active.get("progress_seconds").getAsInt();
            int rem = Math.max(0, dur - prog);
            String displayName = getRecipeDisplayName(itemType);
            boolean paused = active.has("paused") && active.get("paused").getAsInt() == 1;
            String timeStr = paused ? "⏸ Pausé" : (rem / 60) + "m " + (rem % 60) + "s";
            ctx.method_25300(this.field_22793, "En cours : " + displayName + " × " + amount + " (§e" + timeStr + "§r)", x + w / 2, detailsY, 0xFFFFFFFF);
            if (craftQueue.size() > 1) {
                JsonObject next = craftQueue.get(1);
                String nextName = getRecipeDisplayName(next.get("item_type").getAsString());
                ctx.method_25300(this.field_22793, "Suivant : " + nextName + " × " + next.get("amount").getAsInt(), x + w / 2, detailsY + 10, 0xFFAAAAAA);
            }
        } else {
            ctx.method_25300(this.field_22793, "Prêt à fabriquer !", x + w / 2, detailsY + 3, 0xFF81C784);
        }
    }

    /**
     * Falls back to the raw item type when no recipe uses it.
     */
    private String getRecipeDisplayName(String itemType) {
        for (Recipe r : RECIPES) {
            if (r.itemType.equals(itemType)) return r.displayName;
        }
        return itemType;
    }
    /**
     * Lists Pokémon that can fill the slot being assigned: a remove row first when the slot is
     * filled, then up to six free Pokémon. The list stops early when the next 20-pixel row would
     * pass the panel bottom. clickContent walks the list with the same filters and offsets to map
     * a click to a row.
     */
    private void renderAssignCandidatePanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF1E1E1E, 0xFF424242, 1);
        ctx.method_25300(this.field_22793, "➕ SÉLECTION OUVRIER", x + w / 2, y + 6, 0xFFFFA726);

        int py = y + 36;
        int count = 0;

        // assigningSlot 1 targets atelierPoke1; any other value targets atelierPoke2.
        JsonObject currentAssign = assigningSlot == 1 ? atelierPoke1 : atelierPoke2;
        if (currentAssign != null) {
            boolean retHov = mx >= (x + 10) && mx < (x + w - 10) && my >= py && my < py + 16;
            ctx.method_25294(x + 10, py, x + w - 10, py + 16, retHov ? 0xFF5D2E2E : 0xFF422424);
            ctx.method_25300(this.field_22793, "❌ Retirer le Pokémon", x + w / 2, py + 4, 0xFFEF5350);
            py += 20;
        }

        for (JsonObject p : pokemonsList) {
            if (py + 20 > y + h) break;
            // Skipped: Pokémon with a non-negative slot_index, those assigned anywhere in
            // playerData, those still recovering, and the two current atelier workers.
            if (p.get("slot_index").getAsInt() >= 0 || isPokemonAssigned(p) || isPcRecovering(p)) continue;
            String id = p.get("id").getAsString();
            if ((atelierPoke1 != null && id.equals(atelierPoke1.get("id").getAsString())) ||
                    (atelierPoke2 != null && id.equals(atelierPoke2.get("id").getAsString()))) continue;
            String species = p.get("species").getAsString();
            int level = p.get("level").getAsInt();
            boolean hov = mx >= x + 6 && mx < x + w - 6 && my >= py && my < py + 18;
            int bg = hov ? 0xFF333333 : 0xFF262626;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 6, py, w - 12, 16, 4, bg, 0xFF424242, 1);
            ctx.method_51433(this.field_22793, species + " (N." + level + ")", x + 12, py + 4, 0xFFFFFFFF, false);
            py += 20;
            count++;
            if (count >= 6) break;
        }
        // The empty message appears only when there is neither a candidate nor a remove row.
        if (count == 0 && currentAssign == null) {
            ctx.method_25300(this.field_22793, "Aucun Pokémon disponible.", x + w / 2, y + h / 2, 0xFF757575);
        }
    }

    /**
     * Handles clicks in priority order. The cancel confirmation consumes every click, and the
     * upgrade modal closes on outside clicks. Next come worker slots, tabs, grid cards and the
     * slider, then the assignment rows or the queue's cancel marks. Clicks none of these handle go
     * to the superclass.
     */
    @Override
    protected boolean clickContent(double mx, double my, int button) {
        if (showCancelConfirmPanel) {
            int W = this.field_22789, H = this.field_22790;
            int boxW = 250;
            int boxH = 125;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;

            // Yes button click
            int yesX = boxX + 25;
            int yesY = boxY + 90;
            int btnW = 90;
            int btnH = 20;
            // Confirming sends the cancel request and closes the panel at once, without waiting
            // for the reply.
            if (mx >= yesX && mx < yesX + btnW && my >= yesY && my < yesY + btnH) {
                cancelCraft(cancelQueueItemId);
                showCancelConfirmPanel = false;
                this.buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(1.0f), 1.0f);
                }
                return true;
            }

            // No button click
            int noX = boxX + boxW - 115;
            int noY = boxY + 90;
            if (mx >= noX && mx < noX + btnW && my >= noY && my < noY + btnH) {
                showCancelConfirmPanel = false;
                this.buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                }
                return true;
            }
            // Any other click while the confirmation is open is consumed, so nothing under the
            // panel reacts.
            return true; // consume click
        }
        if (showUpgradePanel) {
            int modalW = 220;
            int modalH = 105;
            int modalX = this.field_22789 / 2 - 110;
            int modalY = this.field_22790 / 2 - 52;
            // The hit box here is 220 by 105 from H/2 - 52. A click outside it closes the modal; a
            // click inside goes to the widgets through the superclass.
            if (mx < modalX || mx >= modalX + modalW || my < modalY || my >= modalY + modalH) {
                // Click outside modal closes it
                showUpgradePanel = false;
                this.buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
            return super.clickContent(mx, my, button);
        }

        int panelTop = fy() + 58;
        int panelHeight = fh() - 90;

        int leftX = fx() + 8;
        int leftW = 120;

        // Slot click checks
        int slotY1 = panelTop + 22;
        // Worker slot rectangles match the 48-pixel cards in renderPokemonSlotsPanel. A click
        // enters assignment mode for that slot only when no assignment is already open, and for
        // slot 2 only from atelier level 5.
        int slotY2 = slotY1 + 52;
        int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
        int alchemyLvl = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);

        if (mx >= leftX && mx < leftX + leftW) {
            if (my >= slotY1 && my < slotY1 + 48 && assigningSlot == 0) {
                assigningSlot = 1;
                this.buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
            if (my >= slotY2 && my < slotY2 + 48 && assigningSlot == 0) {
                if (atelierLvl >= 5) {
                    assigningSlot = 2;
                    this.buildButtons();
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.0f);
                    }
                    return true;
                }
            }
        }

        int rightX = leftX + leftW + 8;
        int rightW = fw() - leftW - 24;
        int tabY = panelTop + 16, tabGap = 3, tabW = (rightW - 12 - tabGap * 2) / 3;
        PokeAdventureWorkshopPolicy.Tab[] tabs = PokeAdventureWorkshopPolicy.Tab.values();
        // Tab hit boxes use the same width formula as the drawing. Switching tabs resets the
        // amount, picks the tab's first recipe by its fixed RECIPES index, and loads the mining
        // catalogue when the equipment tab has no pickaxes yet.
        for (int i = 0; assigningSlot == 0 && i < tabs.length; i++) {
            int tx = rightX + 6 + i * (tabW + tabGap);
            if (mx >= tx && mx < tx + tabW && my >= tabY && my < tabY + 17) {
                craftTab = tabs[i]; craftAmount = 1;
                if (craftTab == PokeAdventureWorkshopPolicy.Tab.POKEBALLS) selectedRecipeIndex = 0;
                if (craftTab == PokeAdventureWorkshopPolicy.Tab.POTIONS) selectedRecipeIndex = 3;
                if (craftTab == PokeAdventureWorkshopPolicy.Tab.EQUIPMENT && pickaxes.isEmpty()) loadMiningCatalog();
                buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                return true;
            }
        }
        // Equipment cards only change the selected tier; crafting happens through the widget
        // buildButtons adds for the next tier.
        int gridX = rightX + 6, gridY = panelTop + 38, cardH = 66;
        if (craftTab == PokeAdventureWorkshopPolicy.Tab.EQUIPMENT) {
            int cardW = (rightW - 28) / 5;
            for (int tier = 1; tier <= 5; tier++) {
                int cx = gridX + (tier - 1) * (cardW + 4);
                if (mx >= cx && mx < cx + cardW && my >= gridY && my < gridY + cardH) {
                    selectedPickaxeTier = tier; buildButtons();
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                    return true;
                }
            }
        }
        // A click on a recipe card is consumed even when the recipe is locked; only an unlocked
        // recipe becomes selected, with the amount reset to 1.
        int cardW = (rightW - 20) / 3;
        int visibleIndex = 0;
        for (int i = 0; i < RECIPES.length; i++) {
            Recipe r = RECIPES[i]; if (!PokeAdventureWorkshopPolicy.contains(craftTab, r.itemType)) continue;
            int cx = gridX + visibleIndex++ * (cardW + 4), cy = gridY;
            if (mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH) {
                int currentAtelier = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
                int currentAlchemy = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);
                if (currentAtelier >= r.requiredAtelierLvl && currentAlchemy >= r.requiredAlchemyLvl && ownsBlueprint(recipeBlueprint(r.itemType))) {
                    selectedRecipeIndex = i; craftAmount = 1; buildButtons();
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
        }
        int detailsX = rightX, detailsW = rightW, detailsY = panelTop + 114 + 6, sliderX = detailsX + 12, sliderW = detailsW - 160, sliderY = detailsY + 26;
        Recipe selected = RECIPES[selectedRecipeIndex]; boolean recipeUnlocked = atelierLvl >= selected.requiredAtelierLvl && alchemyLvl >= selected.requiredAlchemyLvl;
        // The slider's hit band runs from 4 pixels above to 12 below the track top, taller than
        // the 6-pixel bar, and starts a drag. The amount is pct × (max - 1) rounded, plus 1: with
        // max 8, a click at half the width gives round(3.5) + 1 = 5.
        if (craftTab != PokeAdventureWorkshopPolicy.Tab.EQUIPMENT && recipeUnlocked && assigningSlot == 0 && mx >= sliderX && mx < sliderX + sliderW && my >= sliderY - 4 && my < sliderY + 12) {
            isDraggingSlider = true; double pct = (mx - sliderX) / (double) sliderW; if (pct < 0) pct = 0; if (pct > 1) pct = 1; int maxQty = 2 + 2 * (atelierLvl - 1) + 2 * alchemyLvl; craftAmount = (int)Math.round(pct * (maxQty - 1)) + 1; buildButtons(); return true;
        }
        int queueY = detailsY + 42 + 6, queueH = panelTop + panelHeight - queueY - 6;
        if (assigningSlot > 0) {
            // Assignment rows start at panelTop + 42, which equals panelTop + 6 + 36 in the
            // drawing, with the remove row first when the slot is filled.
            int py = panelTop + 6 + 36; JsonObject currentAssign = assigningSlot == 1 ? atelierPoke1 : atelierPoke2;
            if (currentAssign != null) {
                if (mx >= rightX + 6 + 10 && mx < rightX + 6 + rightW - 12 - 10 && my >= py && my < py + 16) { assignPokemon(null, assigningSlot); return true; }
                py += 20;
            }
            int count = 0; for (JsonObject p : pokemonsList) {
                // Same filters and six-row limit as renderAssignCandidatePanel, so each row tested
                // here lines up with the matching drawn row.
                if (p.get("slot_index").getAsInt() >= 0 || isPokemonAssigned(p) || isPcRecovering(p)) continue; String id = p.get("id").getAsString();
                if ((atelierPoke1 != null && id.equals(atelierPoke1.get("id").getAsString())) || (atelierPoke2 != null && id.equals(atelierPoke2.get("id").getAsString()))) continue;
                if (mx >= rightX + 6 + 6 && mx < rightX + 6 + rightW - 12 - 6 && my >= py && my < py + 16) { assignPokemon(id, assigningSlot); return true; }
                py += 20; if (++count >= 6) break;
            }
        } else {
            // Queue slot x positions equal renderQueuePanel's: rightX + 6 + (rightW - 12 - 204) /
            // 2 is the same as rightX + (rightW - 204) / 2.
            int slotSize = 36, spacing = 6, totalW = (5 * slotSize) + (4 * spacing), startX = rightX + 6 + (rightW - 12 - totalW) / 2, slotY = queueY + 18;
            for (int i = 0; i < craftQueue.size(); i++) {
                int cx = startX + i * (slotSize + spacing), cy = slotY;
                // Only filled slots are tested. A hit copies the entry's id, type and amount into
                // the confirmation state and opens the panel, and the rebuild then removes every
                // widget.
                if (mx >= cx + slotSize - 12 && mx < cx + slotSize - 2 && my >= cy + 1 && my < cy + 12) {
                    JsonObject item = craftQueue.get(i);
                    cancelQueueItemId = item.get("id").getAsString();
                    cancelItemType = item.get("item_type").getAsString();
                    cancelAmount = item.get("amount").getAsInt();
                    showCancelConfirmPanel = true;
                    this.buildButtons();
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                    }
                    return true;
                }
            }
        }
        return super.clickContent(mx, my, button);
    }

    @Override
    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        // Releasing any mouse button ends a slider drag.
        isDraggingSlider = false;
        return super.releaseContent(mouseX, mouseY, button);
    }

    /**
     * While dragging, the amount follows the mouse x, using the clamped percentage and the same
     * level maximum as the click. The y position is ignored once the drag has started.
     */
    @Override
    protected boolean dragContent(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isDraggingSlider) {
            int leftX = fx() + 8, leftW = 120, rightX = leftX + leftW + 8, rightW = fw() - leftW - 24;
            int detailsX = rightX, detailsW = rightW, sliderX = detailsX + 12, sliderW = detailsW - 160;
            double pct = (mouseX - sliderX) / (double) sliderW; if (pct < 0) pct = 0; if (pct > 1) pct = 1;
            int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0), alchemyLvl = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);
            int maxQty = 2 + 2 * (atelierLvl - 1) + 2 * alchemyLvl; craftAmount = (int)Math.round(pct * (maxQty - 1)) + 1; buildButtons(); return true;
        }
        return super.dragContent(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * The mouse wheel changes the amount by one per event direction, between 1 and the level
     * maximum. This applies on ball and potion tabs outside assignment mode, when the selected
     * recipe's levels are met; otherwise the event goes to the superclass.
     */
    @Override
    protected boolean scrollContent(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int atelierLvl = PokeAdventureUi.getInt(playerData, "atelier_level", 0);
        Recipe selected = RECIPES[selectedRecipeIndex]; int alchemyLvl = PokeAdventureUi.getInt(playerData, "alchemy_level", 0);
        boolean unlocked = atelierLvl >= selected.requiredAtelierLvl && alchemyLvl >= selected.requiredAlchemyLvl;
        if (craftTab != PokeAdventureWorkshopPolicy.Tab.EQUIPMENT && unlocked && assigningSlot == 0) {
            int maxQty = 2 + 2 * (atelierLvl - 1) + 2 * alchemyLvl;
            if (verticalAmount > 0) { craftAmount = Math.min(maxQty, craftAmount + 1); buildButtons(); return true; }
            else if (verticalAmount < 0) { craftAmount = Math.max(1, craftAmount - 1); buildButtons(); return true; }
        }
        return super.scrollContent(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Key code 256 closes the innermost layer first: the cancel confirmation, then the upgrade
     * modal, and otherwise this screen, by handing parentScreen to method_1507. Other keys go to
     * PokeAdventureChatHelper before the superclass.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            if (showCancelConfirmPanel) {
                showCancelConfirmPanel = false;
                this.buildButtons();
                return true;
            }
            if (showUpgradePanel) {
                showUpgradePanel = false;
                this.buildButtons();
                return true;
            }
            if (this.field_22787 != null) this.field_22787.method_1507(this.parentScreen);
            return true;
        }
        if (PokeAdventureChatHelper.handleChatKeyPress(this, this.field_22787, keyCode, scanCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Cancel confirmation state. The flag makes buildButtons add no widgets. The id, type and
     * amount are copied from the clicked queue entry for the panel text and for cancelCraft.
     */
    private boolean showCancelConfirmPanel = false;
    private String cancelQueueItemId = null;
    private String cancelItemType = null;
    private int cancelAmount = 0;

    /**
     * Display label for a queue item type; unknown types are shown as they are, and null gives an
     * empty string.
     */
    private String formatItemName(String type) {
        if (type == null) return "";
        return switch (type) {
            case "pokeball" -> "Poké Ball";
            case "superball" -> "Super Ball";
            case "hyperball" -> "Hyper Ball";
            case "potion" -> "Potion";
            case "super_potion" -> "Super Potion";
            case "hyper_potion" -> "Hyper Potion";
            default -> type;
        };
    }

    /**
     * Overrides method_25422 to return false in all cases.
     */
    @Override
    public boolean method_25422() { return false; }

    /**
     * Button drawn by overriding method_48579 with ModernRenderer's glass card and rounded border.
     * It passes field_40754 to the superclass constructor and keeps the inherited press handling.
     */
    public static class ModernButton extends class_4185 {
        public ModernButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }
        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // Nothing is drawn while field_22764 is false.
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();
            // Colours depend on field_22763, which the screen sets from its availability checks,
            // and on hover. When field_22763 is false, the faint values apply whether or not the
            // button is hovered.
            int bg = !this.field_22763 ? 0x10FFFFFF : (hovered ? 0x4000C8FF : 0x2000C8FF);
            int border = !this.field_22763 ? 0x15FFFFFF : (hovered ? 0xFF00C8FF : 0x6000C8FF);
            int textCol = !this.field_22763 ? 0xFF8A9BB8 : (hovered ? 0xFFFFFFFF : 0xFFFFF8E7);
            ModernRenderer.drawLayeredGlassCard(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg);
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, 0, border, 1);
            // The label is centred by its measured width and placed (height - 8) / 2 from the top,
            // 5 pixels down on an 18-pixel button.
            int tw = class_310.method_1551().field_1772.method_27525(this.method_25369());
            ctx.method_51439(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + (this.field_22758 - tw) / 2, this.method_46427() + (this.field_22759 - 8) / 2, textCol, false);
        }
    }
}
