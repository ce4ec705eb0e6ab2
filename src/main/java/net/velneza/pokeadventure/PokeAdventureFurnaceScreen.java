/*
 * Runs a client-side furnace and kitchen screen whose state lives on a backend. fetchStatus pulls
 * levels, worker slots, candidate Pokémon and the craft queue into the fields below. Each action
 * (craft, cancel, assign, upgrade) posts JSON and on success either applies the reply or calls
 * fetchStatus again. HTTP replies are applied through the client's execute, so field writes and
 * widget rebuilds happen on the client thread. renderContent, clickContent and dragContent each
 * recompute the frame-relative layout they need from fx/fy/fw/fh instead of storing rectangles, so
 * a layout change must be made in each of them. buildButtons rebuilds every widget from the
 * current flags and has to be called after any state change that affects which buttons exist.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Draws its content inside the inherited frame; parentScreen is reopened by Back or Escape and,
 * when non-null, rendered as the backdrop.
 */
public class PokeAdventureFurnaceScreen extends PokeAdventureMenuScreen {
    private final class_437 parentScreen;

    /**
     * Latest "player" object from the backend. It stays null until the first successful status
     * reply, and buildButtons and renderContent show only the loading state while it is null.
     * Resource counts, assignment fields and revisions are all read from it.
     */
    private JsonObject playerData = null;
    /**
     * Worker in slots 1–3, or null when the reply's pokemonN key is missing or JSON null.
     */
    private JsonObject furnacePoke1 = null;
    private JsonObject furnacePoke2 = null;
    private JsonObject furnacePoke3 = null;
    /**
     * Starts at 1 so that unlock checks, queue capacity and maximum quantity (2 + 3 × 0 = 2)
     * already have valid values before the first reply arrives.
     */
    private int furnaceLevel = 1;
    private int kitchenLevel = 0;
    /**
     * Total from the reply's "cakes" key; the per-kind counts below are overwritten only when the
     * reply carries them.
     */
    private int cakesCount = 0;
    private int cakesSimpleCount = 0;
    private int cakesRoyalCount = 0;
    private int cakesCelesteCount = 0;
    /**
     * Candidates for the worker slots, replaced wholesale on each status reply.
     */
    private final List<JsonObject> pokemonsList = new ArrayList<>();
    /**
     * Craft queue in backend order. Index 0 is the only entry whose progress the tick advances and
     * the only one drawn with a progress bar. Entries carry id, item_type, amount and, for timing,
     * progress_seconds, duration_seconds and paused.
     */
    private final List<JsonObject> craftQueue = new ArrayList<>();

    /**
     * True until the first status reply and while a cancel, assign or upgrade request is in
     * flight. While it is true, buildButtons adds only Back, renderContent shows the loading text,
     * and the tick neither advances progress nor polls.
     */
    private boolean isLoading = true;
    private String statusMsg = "Vérification du Fourneau...";

    /**
     * Index into RECIPES, changed only by clicking an unlocked card, so it always names an
     * existing entry.
     */
    private int selectedRecipeIndex = 0;
    /**
     * Quantity for the next order, from 1 to 2 + 3 × (furnaceLevel − 1). It is reset to 1 on a
     * recipe change and after a successful craft, and clamped down while the details strip is
     * drawn.
     */
    private int craftAmount = 1;
    /**
     * 0 when not assigning, otherwise the worker slot (1–3) whose candidate list replaces the
     * craft panels. While it is non-zero the tick stops local progress and polling.
     */
    private int assigningSlot = 0;

    /**
     * Modal flags; each one makes buildButtons produce a different widget set, so toggling either
     * must be followed by buildButtons.
     */
    private boolean showUpgradePanel = false;
    private boolean showCancelConfirmPanel = false;
    /**
     * Set by a press on the slider track and cleared on any release; dragContent moves the
     * quantity only while it is set.
     */
    private boolean isDraggingSlider = false;
    /**
     * Counts client ticks for the one-second progress step and the five-second status poll.
     */
    private long animTicks = 0;

    /**
     * Queue entry captured when its ✕ is clicked. It is kept here so the dialog can show it and
     * cancelCraft can send its id even if a poll has replaced craftQueue in the meantime.
     */
    private String cancelQueueItemId = "";
    private String cancelItemType = "";
    private int cancelAmount = 0;

    /**
     * Static description of one craftable item. itemType is both the backend item_type and the
     * icon file name, and the costs feed the hover tooltip.
     */
    private static class Recipe {
        final String displayName;
        final String itemType;
        final int requiredFurnaceLvl;
        final int requiredKitchenLvl;
        final int baseDurationSeconds;
        final int color;
        final int costRed;
        final int costBlue;
        final int costGreen;
        final int costIron;
        final int costEnergy;

        Recipe(String displayName, String itemType, int reqFurnace, int reqKitchen, int duration, int color, int costRed, int costBlue, int costGreen, int costIron, int costEnergy) {
            this.displayName = displayName;
            this.itemType = itemType;
            this.requiredFurnaceLvl = reqFurnace;
            this.requiredKitchenLvl = reqKitchen;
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
     * Order matters: entry i is drawn and hit-tested at row i / 2, column i % 2, so index 3 sits
     * at row 1, column 1. Unlocking needs both levels; for example the royal cake needs furnace 2
     * and kitchen 2.
     */
    private static final Recipe[] RECIPES = {
            new Recipe("🧱 Lingot de Fer", "iron_ingot", 1, 0, 15, 0xFF90A4AE, 0, 0, 0, 3, 10),
            new Recipe("🎂 Gâteau Simple", "cake_simple", 1, 1, 20, 0xFF81C784, 1, 0, 0, 0, 10),
            new Recipe("🎂 Gâteau Royal", "cake_royal", 2, 2, 30, 0xFF64B5F6, 2, 1, 0, 0, 20),
            new Recipe("🎂 Gâteau Céleste", "cake_celeste", 3, 2, 40, 0xFFBA68C8, 2, 2, 1, 0, 30)
    };

    /**
     * The title is fixed. parentScreen may be null, in which case renderContent draws the default
     * background.
     */
    public PokeAdventureFurnaceScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Fourneau"));
        this.parentScreen = parentScreen;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        animTicks++;

        // Progress simulation and polling are suspended while a request is pending or a worker
        // slot is being chosen.
        if (!isLoading && assigningSlot == 0) {
            // Every 20 ticks (one second at the normal tick rate) the head of the queue gains one
            // progress second locally, so its bar moves between polls. A paused head, or one
            // missing either timing field, is left alone, and progress stops at the duration: 39
            // of 40 becomes 40 and then stays.
            if (craftQueue != null && craftQueue.size() > 0 && animTicks % 20 == 0) {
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

            // Every 100 ticks the full status is refetched. That replaces craftQueue, so the
            // locally advanced progress is overwritten with the backend's value.
            if (animTicks % 100 == 0) {
                fetchStatus();
            }
        }
    }

    /**
     * On first open isLoading is still true, so buildButtons creates only Back until the status
     * reply triggers another rebuild.
     */
    @Override
    protected void initContent() {
        super.initContent();
        fetchStatus();
        buildButtons();
    }

    /**
     * Frame rectangle derived from the screen size by PokeAdventureUi; every panel position below
     * is an offset from it.
     */
    private int fx() { return PokeAdventureUi.frameX(this.field_22789); }
    private int fy() { return PokeAdventureUi.frameY(this.field_22790); }
    private int fw() { return PokeAdventureUi.frameW(this.field_22789); }
    private int fh() { return PokeAdventureUi.frameH(this.field_22790); }

    /**
     * Clears all widgets and recreates the set for the current mode, in priority order: none under
     * the cancel dialog, Back only while loading, Back plus the upgrade modal, Back plus the
     * leave-assignment button, or Back, Améliorer and the launch button. Labels such as the craft
     * amount and the captured selected recipe are fixed at build time, which is why each change to
     * them calls this method again.
     */
    private void buildButtons() {
        // Removing everything first means repeated calls never stack duplicate buttons.
        this.method_37067();

        // The confirmation dialog is drawn and hit-tested by hand in renderContent and
        // clickContent, so no widget may sit under it.
        if (showCancelConfirmPanel) {
            return;
        }

        // Back button
        this.method_37063(new ModernFurnaceButton(
                fx() + fw() - 96, fy() + fh() - 24, 90, 18,
                class_2561.method_43470("◀ Retour"), btn -> {
            if (this.field_22787 != null) {
                // Back returns to parentScreen rather than simply closing.
                this.field_22787.method_1507(this.parentScreen);
            }
        }));

        // Back is the only widget until a status reply has set playerData and cleared isLoading.
        if (isLoading || playerData == null) return;

        if (showUpgradePanel) {
            int modalX = this.field_22789 / 2 - 110;
            int modalY = this.field_22790 / 2 - 62;

            int nextFurnaceLvl = furnaceLevel + 1;
            // Furnace levels top out at 5. At the cap the button still exists, but it is inactive
            // and labelled Niv. Max.
            boolean canUpgradeFurnace = furnaceLevel < 5;
            PokeAdventureUi.MachineCost furnaceCost = PokeAdventureUi.getUpgradeCost("furnace", nextFurnaceLvl);
            int currentDollars = playerData != null && playerData.has("pokedollars") ? playerData.get("pokedollars").getAsInt() : 0;
            int currentIron = playerData != null && playerData.has("iron_ingots") ? playerData.get("iron_ingots").getAsInt() : 0;
            // Furnace affordability comes from MachineCost.affordable; the kitchen check below
            // compares pokedollars and iron_ingots directly, each defaulting to 0 when absent.
            boolean hasEnoughFurnace = furnaceCost.affordable(playerData);

            class_4185 upgradeFurnaceBtn = this.method_37063(new ModernFurnaceButton(
                    modalX + 10, modalY + 16, 200, 16,
                    class_2561.method_43470(canUpgradeFurnace ? "Fourneau (Niv. " + furnaceLevel + " ➔ " + nextFurnaceLvl + ")" : "Fourneau (Niv. Max)"),
                    btn -> {
                        // The press re-checks the cap captured at build time.
                        if (canUpgradeFurnace) upgradeMachine("furnace");
                    }));
            // An inactive button still renders, in ModernFurnaceButton's muted colours.
            upgradeFurnaceBtn.field_22763 = canUpgradeFurnace && hasEnoughFurnace;

            int nextKitchenLvl = kitchenLevel + 1;
            // Kitchen levels top out at 2.
            boolean canUpgradeKitchen = kitchenLevel < 2;
            PokeAdventureUi.MachineCost kitchenCost = PokeAdventureUi.getKitchenUpgradeCost(nextKitchenLvl);
            boolean hasEnoughKitchen = currentDollars >= kitchenCost.pokedollars && currentIron >= kitchenCost.iron;

            class_4185 upgradeKitchenBtn = this.method_37063(new ModernFurnaceButton(
                    modalX + 10, modalY + 48, 200, 16,
                    class_2561.method_43470(canUpgradeKitchen ? "Cuisine (Niv. " + kitchenLevel + " ➔ " + nextKitchenLvl + ")" : "Cuisine (Niv. Max)"),
                    btn -> {
                        if (canUpgradeKitchen) upgradeKitchen();
                    }));
            upgradeKitchenBtn.field_22763 = canUpgradeKitchen && hasEnoughKitchen;

            // Closing only flips the flag and rebuilds; nothing is sent.
            this.method_37063(new ModernFurnaceButton(
                    modalX + 60, modalY + 98, 100, 16,
                    class_2561.method_43470("Fermer"), btn -> {
                showUpgradePanel = false;
                buildButtons();
            }));
            // Returning here keeps the main-view buttons from being created behind the modal.
            return;
        }

        // Upgrade Button at bottom left
        boolean hasUpgrades = furnaceLevel < 5 || kitchenLevel < 2;
        // Disabled once both machines are at their caps (furnace 5, kitchen 2).
        ModernFurnaceButton upgradeBtn = this.method_37063(new ModernFurnaceButton(
                fx() + 8, fy() + fh() - 24, 90, 18,
                class_2561.method_43470("🧪 Améliorer"), btn -> {
            showUpgradePanel = true;
            buildButtons();
        }));
        upgradeBtn.field_22763 = hasUpgrades;

        // While a worker is being picked the right column shows candidates, so the only extra
        // widget is a button that leaves that mode without sending anything.
        if (assigningSlot > 0) {
            int panelTop = fy() + 58;
            int rightX = fx() + 8 + 120 + 8;
            int rightW = fw() - 120 - 24;
            int queueY = panelTop + 170; // 114 + 6 + 44 + 6
            int queueW = rightW - 12;
            this.method_37063(new ModernFurnaceButton(
                    rightX + 6 + 10, queueY + 18, queueW - 20, 14,
                    class_2561.method_43470("Annuler l'affectation"), btn -> {
                assigningSlot = 0;
                buildButtons();
            }));
            return;
        }

        // The launch button exists only when the selected recipe's furnace and kitchen
        // requirements are both met. Its label shows the quantity at build time, while the press
        // reads craftAmount when clicked.
        Recipe selected = RECIPES[selectedRecipeIndex];
        boolean recipeUnlocked = furnaceLevel >= selected.requiredFurnaceLvl && kitchenLevel >= selected.requiredKitchenLvl;
        if (recipeUnlocked) {
            int rightX = fx() + 8 + 120 + 8;
            int rightW = fw() - 120 - 24;
            int detailsX = rightX;
            int detailsW = rightW;
            int panelTop = fy() + 58;
            int detailsY = panelTop + 114 + 6;

            // Sits at the right end of the details strip, beside the slider, which stops 160
            // pixels short of the strip's width.
            int bx = detailsX + detailsW - 130;
            int by = detailsY + 11;

            this.method_37063(new ModernFurnaceButton(bx, by, 120, 20,
                    class_2561.method_43470("🔥 Lancer (" + craftAmount + ")"), btn -> startCraft(selected.itemType, craftAmount)));
        }
    }

    /**
     * Requests the full furnace state for the local player and, on the client thread, overwrites
     * the cached fields from the reply. It does not set isLoading itself; callers that want the
     * loading view set it first.
     */
    private void fetchStatus() {
        class_310 mc = class_310.method_1551();
        // Without a player there is no UUID to ask for, so the fetch is skipped and isLoading
        // keeps its current value.
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();

        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/furnace/status?uuid=" + uuid;
        HttpRequest req = PokeAdventureHttp.newBuilder().uri(URI.create(url)).GET().build();

        PokeAdventureHttp.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    // The reply is handled through execute, so fields and widgets are touched only
                    // on the client's thread.
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // A reply without success, level or cakes throws on the null element
                            // and ends in the catch with the generic message.
                            if (obj.get("success").getAsBoolean()) {
                                playerData = obj.getAsJsonObject("player");
                                furnaceLevel = obj.get("level").getAsInt();
                                cakesCount = obj.get("cakes").getAsInt();
                                // Optional counts keep their previous value when absent, unlike
                                // the worker slots below, which are reset to null.
                                if (obj.has("kitchen_level")) kitchenLevel = obj.get("kitchen_level").getAsInt();
                                if (obj.has("cakes_simple")) cakesSimpleCount = obj.get("cakes_simple").getAsInt();
                                if (obj.has("cakes_royal")) cakesRoyalCount = obj.get("cakes_royal").getAsInt();
                                if (obj.has("cakes_celeste")) cakesCelesteCount = obj.get("cakes_celeste").getAsInt();

                                // A missing key and a JSON null both empty the slot.
                                furnacePoke1 = (obj.has("pokemon1") && !obj.get("pokemon1").isJsonNull()) ? obj.getAsJsonObject("pokemon1") : null;
                                furnacePoke2 = (obj.has("pokemon2") && !obj.get("pokemon2").isJsonNull()) ? obj.getAsJsonObject("pokemon2") : null;
                                furnacePoke3 = (obj.has("pokemon3") && !obj.get("pokemon3").isJsonNull()) ? obj.getAsJsonObject("pokemon3") : null;

                                // Both lists are cleared before refilling so entries removed on
                                // the backend disappear. This also discards the progress the tick
                                // added locally.
                                pokemonsList.clear();
                                if (obj.has("availablePokemons")) {
                                    for (JsonElement el : obj.getAsJsonArray("availablePokemons")) {
                                        pokemonsList.add(el.getAsJsonObject());
                                    }
                                }

                                craftQueue.clear();
                                if (obj.has("craft_queue")) {
                                    for (JsonElement el : obj.getAsJsonArray("craft_queue")) {
                                        craftQueue.add(el.getAsJsonObject());
                                    }
                                }

                                // isLoading must be cleared before buildButtons, which would
                                // otherwise add only Back.
                                isLoading = false;
                                buildButtons();
                            } else {
                                // On an error reply the loading flag is still cleared but the old
                                // data is kept. If playerData was never set, the loading text
                                // remains, because renderContent also tests it for null.
                                statusMsg = obj.has("error") ? "❌ " + obj.get("error").getAsString() : "Erreur.";
                                isLoading = false;
                            }
                        } catch (Exception e) {
                            statusMsg = "Erreur de réponse du Fourneau.";
                            isLoading = false;
                        }
                    });
                }).exceptionally(ex -> {
                    // Transport failures such as no connection end up here rather than in the
                    // catch above, which covers only parsing of a received body.
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            statusMsg = "❌ Serveur hors-ligne.";
                            isLoading = false;
                        });
                    }
                    return null;
                });
    }

    /**
     * Posts item_type and amount for the local player. Unlike the other actions it leaves
     * isLoading alone, so the screen stays interactive and only the footer shows progress.
     */
    private void startCraft(String itemType, int amount) {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/furnace/craft/add";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", this.field_22787.field_1724.method_5845());
        body.addProperty("item_type", itemType);
        body.addProperty("amount", amount);
        HttpRequest req = PokeAdventureHttp.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // Pending message for the footer; every outcome below replaces it.
        statusMsg = "⏳ Traitement de la commande...";
        PokeAdventureHttp.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // On success the reply may carry updated resources and queue, and each
                            // is replaced only if present. A reply without craft_queue keeps the
                            // old list until the next poll.
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.field_22787.field_1724.method_5783(class_3417.field_14993, PokeAdventureAudio.effects(1.0f), 1.0f);
                                statusMsg = obj.has("message") ? obj.get("message").getAsString() : "🔥 Commande lancée !";
                                // After a successful order the quantity goes back to 1, and the
                                // buildButtons below relabels the launch button to match.
                                craftAmount = 1;
                                if (obj.has("player")) {
                                    playerData = obj.getAsJsonObject("player");
                                }
                                if (obj.has("craft_queue")) {
                                    craftQueue.clear();
                                    for (JsonElement el : obj.getAsJsonArray("craft_queue")) {
                                        craftQueue.add(el.getAsJsonObject());
                                    }
                                }
                                buildButtons();
                            } else {
                                statusMsg = "❌ " + (obj.has("error") ? obj.get("error").getAsString() : "Erreur");
                                this.field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                                // Every outcome rebuilds the buttons so the launch label follows
                                // the current state.
                                buildButtons();
                            }
                        } catch (Exception e) {
                            statusMsg = "❌ Erreur de réponse du serveur.";
                            buildButtons();
                        }
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            statusMsg = "❌ Erreur réseau.";
                            buildButtons();
                        });
                    }
                    return null;
                });
    }

    /**
     * Sends the queue entry id to cancel. Success triggers a full refetch instead of reading the
     * reply, so isLoading stays true until that fetch answers.
     */
    private void cancelCraft(String queueItemId) {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/furnace/craft/cancel";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", this.field_22787.field_1724.method_5845());
        body.addProperty("queue_item_id", queueItemId);
        HttpRequest req = PokeAdventureHttp.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // Setting isLoading shows the loading view and stops the tick's polling while the request
        // runs.
        isLoading = true;
        PokeAdventureHttp.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.field_22787.field_1724.method_5783(class_3417.field_14978, PokeAdventureAudio.effects(1.0f), 1.0f);
                                statusMsg = "🗑️ Commande annulée.";
                                // fetchStatus clears isLoading when its reply arrives.
                                fetchStatus();
                            } else {
                                statusMsg = "❌ " + (obj.has("error") ? obj.get("error").getAsString() : "Erreur");
                                isLoading = false;
                                buildButtons();
                            }
                        } catch (Exception e) {
                            // A parse failure only restores the interactive state; statusMsg keeps
                            // whatever it held.
                            isLoading = false;
                            buildButtons();
                        }
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            // After a transport error the outcome is unknown, so the state is
                            // refetched rather than assumed.
                            statusMsg = "❌ Affectation non confirmée, actualisation…";
                            fetchStatus();
                        });
                    }
                    return null;
                });
    }

    /**
     * Assigns candidate pokeId to worker slot slotIdx (1–3). The remove row passes null, which is
     * sent as an empty pokemonId. Calls are refused while isLoading is true, so two assignments
     * are never in flight at once.
     */
    private void assignPokemon(String pokeId, int slotIdx) {
        if (isLoading || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/furnace/assign";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", this.field_22787.field_1724.method_5845());
        body.addProperty("pokemonId", pokeId != null ? pokeId : "");
        body.addProperty("slot_index", slotIdx);
        // Each call gets a new random request_id. When playerData holds an assignment_revision
        // from the last status reply, it is sent back as expected_assignment_revision.
        body.addProperty("request_id", UUID.randomUUID().toString());
        if (playerData != null && playerData.has("assignment_revision")) {
            body.add("expected_assignment_revision", playerData.get("assignment_revision"));
        }
        HttpRequest req = PokeAdventureHttp.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // The loading view hides the candidate list until the reply is handled.
        isLoading = true;
        PokeAdventureHttp.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.field_22787.field_1724.method_5783(class_3417.field_14993, 1.0f, 1.0f);
                                // Leaving assignment mode before fetchStatus means the refreshed
                                // reply rebuilds the main view.
                                assigningSlot = 0;
                                fetchStatus();
                            } else {
                                statusMsg = "❌ " + (obj.has("error") ? obj.get("error").getAsString() : "Erreur");
                                this.field_22787.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                                // On refusal the player stays in assignment mode, with the error
                                // in the footer.
                                isLoading = false;
                                buildButtons();
                            }
                        } catch (Exception e) {
                            isLoading = false;
                            buildButtons();
                        }
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            statusMsg = "❌ Erreur réseau.";
                            isLoading = false;
                            buildButtons();
                        });
                    }
                    return null;
                });
    }

    /**
     * Requests an upgrade of the named machine; it is called only with "furnace" from the upgrade
     * modal. That modal's buttons exist only once playerData is non-null, which the revision
     * lookup below relies on.
     */
    private void upgradeMachine(String machine) {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/machine/upgrade";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", this.field_22787.field_1724.method_5845());
        body.addProperty("machine", machine);
        body.addProperty("request_id", UUID.randomUUID().toString());
        // The expected level is read from playerData's furnace_level, defaulting to 0 when absent,
        // not from the furnaceLevel field.
        body.addProperty("expected_machine_level", PokeAdventureUi.getInt(playerData, "furnace_level", 0));
        if (playerData.has("construction_revision")) {
            body.add("expected_construction_revision", playerData.get("construction_revision"));
        }
        HttpRequest req = PokeAdventureHttp.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        isLoading = true;
        // The modal is closed before the reply arrives, so a failure returns to the main view with
        // the error in the footer.
        showUpgradePanel = false;
        PokeAdventureHttp.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.field_22787.field_1724.method_5783(class_3417.field_14559, PokeAdventureAudio.effects(1.0f), 1.0f);
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§a🚧 Amélioration lancée !"), false);
                                // The refetch picks up new levels and resources; isLoading stays
                                // true until it answers.
                                fetchStatus();
                            } else {
                                statusMsg = "❌ " + (obj.has("error") ? obj.get("error").getAsString() : "Erreur");
                                isLoading = false;
                                buildButtons();
                            }
                        } catch (Exception e) {
                            isLoading = false;
                            buildButtons();
                        }
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            statusMsg = "❌ Erreur réseau.";
                            isLoading = false;
                            buildButtons();
                        });
                    }
                    return null;
                });
    }

    /**
     * Requests the next kitchen level, sending only the player UUID; on success the state is
     * refetched.
     */
    private void upgradeKitchen() {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/furnace/upgrade-kitchen";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", this.field_22787.field_1724.method_5845());
        HttpRequest req = PokeAdventureHttp.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // As with the furnace upgrade, the modal closes and the loading view shows until a reply
        // arrives.
        isLoading = true;
        showUpgradePanel = false;
        PokeAdventureHttp.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                this.field_22787.field_1724.method_5783(class_3417.field_15195, PokeAdventureAudio.effects(0.8f), 1.2f);
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§a🍳 L'Extension Cuisine a été améliorée !"), false);
                                fetchStatus();
                            } else {
                                statusMsg = "❌ " + (obj.has("error") ? obj.get("error").getAsString() : "Erreur");
                                isLoading = false;
                                buildButtons();
                            }
                        } catch (Exception e) {
                            isLoading = false;
                            buildButtons();
                        }
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            statusMsg = "❌ Erreur réseau.";
                            isLoading = false;
                            buildButtons();
                        });
                    }
                    return null;
                });
    }

    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        // Draws in layers: backdrop and chat, a dim fill, frame and resource bar, then either the
        // loading text or the clipped panels, then the footer and any modal. super.renderContent
        // runs last on both paths.
        if (parentScreen != null) {
            this.renderBackdrop(ctx, parentScreen, mx, my, delta);
        } else {
            this.method_25420(ctx, mx, my, delta);
        }
        this.renderMenuChat(ctx, mx, my, delta);

        int W = this.field_22789;
        int H = this.field_22790;

        // 0x95000000 is translucent black, so the backdrop stays faintly visible.
        ctx.method_25294(0, 0, W, H, 0x95000000);

        PokeAdventureUi.drawFrameContainer(ctx, this.field_22793, W, H, "🔥 FOURNEAU INDUSTRIEL & CUISINE", 0xFFE53935);
        PokeAdventureUi.drawResourceBar(ctx, this.field_22793, W, playerData);

        if (isLoading || playerData == null) {
            // Shown until isLoading is cleared and playerData is present.
            ctx.method_25300(this.field_22793, "⏳ Chargement du Fourneau...", W / 2, H / 2, 0xFFFFCA28);
            super.renderContent(ctx, mx, my, delta);
            return;
        }

        // Limits panel drawing to the frame's interior below its 28-pixel header. method_44380
        // after the panels ends that clip, so the footer and modals are not cut off.
        clip(ctx, fx() + 2, fy() + 28, fx() + fw() - 2, fy() + fh() - 2);

        // panelTop is the frame top + 58 and panelHeight is the frame height − 90. On the right: a
        // 114-high recipe grid, a 6 gap, the 44-high details strip, a 6 gap, and the queue taking
        // the rest minus 6. With fh() = 300 the panel is 210 high, the details start at panelTop +
        // 120 and the queue is 34 high.
        int panelTop = fy() + 58;
        int panelHeight = fh() - 90;

        int leftX = fx() + 8;
        int leftW = 120;
        renderPokemonSlotsPanel(ctx, leftX, panelTop, leftW, panelHeight, mx, my);

        // The right column starts 8 pixels after the 120-wide left column and is fw() − 144 wide,
        // leaving an 8-pixel margin at each side of the frame.
        int rightX = leftX + leftW + 8;
        int rightW = fw() - leftW - 24;

        int detailsY = panelTop + 114 + 6;
        int detailsH = 44;

        int queueY = detailsY + detailsH + 6;
        int queueH = (panelTop + panelHeight) - queueY - 6;

        // In assignment mode the candidate list takes the whole right column, inset by 6.
        if (assigningSlot > 0) {
            renderAssignCandidatePanel(ctx, rightX + 6, panelTop + 6, rightW - 12, panelHeight - 12, mx, my);
        } else {
            renderCraftGridPanel(ctx, rightX, panelTop, rightW, mx, my);
            renderDetailsAndSlider(ctx, rightX, detailsY, rightW, detailsH);
            renderQueuePanel(ctx, rightX, queueY, rightW, queueH, mx, my);
        }

        ctx.method_44380();

        String footerMsg = statusMsg;
        // An empty status falls back to a usage hint.
        if (footerMsg.isEmpty()) {
            footerMsg = "Sélectionnez une action et ajustez la quantité pour lancer la cuisson.";
        }
        PokeAdventureUi.drawFooter(ctx, this.field_22793, W, H, footerMsg);

        // Overlays are drawn after the clip has ended and after the footer, so they cover the
        // whole screen.
        if (showUpgradePanel) {
            ctx.method_25294(0, 0, W, H, 0x85000000);
            int modalW = 240;
            int modalH = 135;
            int modalX = W / 2 - 120;
            int modalY = H / 2 - 67;

            ModernRenderer.drawRoundedRectWithBorder(ctx, modalX, modalY, modalW, modalH, 6, 0xFF1E1E1E, 0xFFFF7043, 1);
            ctx.method_25300(this.field_22793, "🔧 AMÉLIORATIONS DISPONIBLES", W / 2, modalY + 6, 0xFFFF7043);

            int nextFurnace = furnaceLevel + 1;
            PokeAdventureUi.MachineCost furnaceCost = PokeAdventureUi.getUpgradeCost("furnace", nextFurnace);
            int nextKitchen = kitchenLevel + 1;
            PokeAdventureUi.MachineCost kitchenCost = PokeAdventureUi.getKitchenUpgradeCost(nextKitchen);
            int currentDollars = playerData != null && playerData.has("pokedollars") ? playerData.get("pokedollars").getAsInt() : 0;
            int currentIron = playerData != null && playerData.has("iron_ingots") ? playerData.get("iron_ingots").getAsInt() : 0;

            // Each kitchen cost part is coloured green (§a) or red (§c) on its own, by whether
            // that balance covers it; the furnace line gets its colouring from costChips.
            String dolK = currentDollars >= kitchenCost.pokedollars ? "§a" : "§c";
            String ironK = currentIron >= kitchenCost.iron ? "§a" : "§c";

            if (furnaceLevel < 5) {
                ctx.method_25300(this.field_22793, "Fourneau (Niv. " + nextFurnace + ") : " + PokeAdventureUi.costChips(furnaceCost, playerData), W / 2, modalY + 34, 0xFFFFFFFF);
            } else {
                ctx.method_25300(this.field_22793, "Fourneau : Niveau Maximum (5)", W / 2, modalY + 34, 0xFFA0A0A0);
            }

            if (kitchenLevel < 2) {
                ctx.method_25300(this.field_22793, "Cuisine (Niv. " + nextKitchen + ") : " + dolK + kitchenCost.pokedollars + "$ §r+ " + ironK + kitchenCost.iron + " Fer", W / 2, modalY + 70, 0xFFFFFFFF);
            } else {
                ctx.method_25300(this.field_22793, "Cuisine : Niveau Maximum (2)", W / 2, modalY + 70, 0xFFA0A0A0);
            }
        }

        // The dialog has no widgets. Its two buttons are plain rectangles whose hover state is
        // computed here from the same box geometry clickContent tests.
        if (showCancelConfirmPanel) {
            ctx.method_25294(0, 0, W, H, 0xD0000000);
            int boxW = 250;
            int boxH = 125;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;

            ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxW, boxH, 6, 0xFF16100F, 0xFFE53935, 1);
            ctx.method_25300(this.field_22793, "⚠️ CONFIRMATION", W / 2, boxY + 12, 0xFFE53935);

            // The name comes from the item_type captured at click time; unknown types are shown
            // raw.
            String name = formatItemName(cancelItemType);
            ctx.method_25300(this.field_22793, "Annuler le craft de " + cancelAmount + " " + name + " ?", W / 2, boxY + 34, 0xFFFFFFFF);
            ctx.method_25300(this.field_22793, "Seulement 50% des ressources", W / 2, boxY + 54, 0xFFB0BEC5);
            ctx.method_25300(this.field_22793, "seront remboursées !", W / 2, boxY + 66, 0xFFB0BEC5);

            int yesX = boxX + 25;
            int yesY = boxY + 90;
            int btnW = 90;
            int btnH = 20;
            boolean yesHover = mx >= yesX && mx < yesX + btnW && my >= yesY && my < yesY + btnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, yesX, yesY, btnW, btnH, 4, yesHover ? 0xFFD32F2F : 0xFFC62828, 0xFF8D6E63, 1);
            ctx.method_25300(this.field_22793, "Oui, annuler", yesX + btnW / 2, yesY + 6, 0xFFFFFFFF);

            int noX = boxX + boxW - 115;
            int noY = boxY + 90;
            boolean noHover = mx >= noX && mx < noX + btnW && my >= noY && my < noY + btnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, noX, noY, btnW, btnH, 4, noHover ? 0xFF616161 : 0xFF424242, 0xFF8D6E63, 1);
            ctx.method_25300(this.field_22793, "Garder", noX + btnW / 2, noY + 6, 0xFFFFFFFF);
        }

        super.renderContent(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key 256 is the GLFW Escape key. It returns to parentScreen instead of closing, and is
        // consumed before the chat helper sees it.
        if (keyCode == 256) {
            if (this.field_22787 != null) this.field_22787.method_1507(this.parentScreen);
            return true;
        }
        // Other keys go to the shared chat helper first and reach the default handling only if it
        // did not consume them.
        if (PokeAdventureChatHelper.handleChatKeyPress(this, this.field_22787, keyCode, scanCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Left column: three worker cards, each 42 high on a 46-pixel pitch starting 22 below the
     * panel top and unlocked at furnace levels 1, 3 and 5, followed by a stats block. clickContent
     * hit-tests the cards with the same offsets.
     */
    private void renderPokemonSlotsPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF1E1E1E, 0xFF424242, 1);
        // Only the panel frame is drawn behind the upgrade modal.
        if (showUpgradePanel) return;

        ctx.method_25300(this.field_22793, "👥 OUVRIERS", x + w / 2, y + 8, 0xFFFFA726);

        int slotY1 = y + 22;
        renderSlotCard(ctx, x + 6, slotY1, w - 12, 42, 1, furnacePoke1, mx, my, true);

        int slotY2 = slotY1 + 46;
        // Slot 2 opens at furnace level 3 and slot 3 at level 5; slot 1 is always open.
        boolean slot2Unlocked = furnaceLevel >= 3;
        renderSlotCard(ctx, x + 6, slotY2, w - 12, 42, 2, furnacePoke2, mx, my, slot2Unlocked);

        int slotY3 = slotY2 + 46;
        boolean slot3Unlocked = furnaceLevel >= 5;
        renderSlotCard(ctx, x + 6, slotY3, w - 12, 42, 3, furnacePoke3, mx, my, slot3Unlocked);

        int by = slotY3 + 46;
        ctx.method_51433(this.field_22793, "🔥 Fourneau : Lvl " + furnaceLevel, x + 8, by, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "🍳 Cuisine : Lvl " + kitchenLevel, x + 8, by + 10, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "🎂 Gât. Simple: §a" + cakesSimpleCount, x + 8, by + 20, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "🎂 Gât. Royal: §9" + cakesRoyalCount, x + 8, by + 30, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "🎂 Gât. Céleste: §d" + cakesCelesteCount, x + 8, by + 40, 0xFFAAAAAA, false);
        
        // Speed is 1 + 0.5 × (level − 1): x1.0 at level 1, x2.0 at level 3, x3.0 at level 5. The
        // value is used only for this label.
        double speedMult = 1.0 + (0.5 * (furnaceLevel - 1));
        ctx.method_51433(this.field_22793, String.format("⚡ Vitesse : x%.1f", speedMult), x + 8, by + 51, 0xFF66BB6A, false);
    }

    /**
     * Draws one worker card. A locked card shows the level needed (3 for slot 2, otherwise 5) and
     * skips the occupant. An occupied card reads the species and level keys, which must be
     * present.
     */
    private void renderSlotCard(class_332 ctx, int x, int y, int w, int h, int slotIdx, JsonObject poke, int mx, int my, boolean unlocked) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        int bg = hov && unlocked ? 0xFF333333 : 0xFF262626;
        int border = unlocked ? 0xFFFF7043 : 0xFF424242;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 5, bg, border, 1);

        if (!unlocked) {
            ctx.method_25300(this.field_22793, "🔒 Verrouillé", x + w / 2, y + h / 2 - 8, 0xFF757575);
            ctx.method_25300(this.field_22793, "Niv. " + (slotIdx == 2 ? "3" : "5") + " requis", x + w / 2, y + h / 2 + 3, 0xFF757575);
            return;
        }

        if (poke == null) {
            ctx.method_25300(this.field_22793, "➕ Slot Vide", x + w / 2, y + h / 2 - 4, 0xFF9E9E9E);
        } else {
            String species = poke.get("species").getAsString();
            int level = poke.get("level").getAsInt();
            boolean shiny = poke.has("is_shiny") && poke.get("is_shiny").getAsInt() == 1;
            drawPokemonIcon(ctx, species, shiny, x + 4, y + 4, 20);
            ctx.method_51433(this.field_22793, species, x + 28, y + 5, 0xFFFFF8E7, false);
            ctx.method_51433(this.field_22793, "N. " + level, x + 28, y + 14, 0xFFB0BEC5, false);

            String typeStr = getTypesDesc(poke);
            ctx.method_51433(this.field_22793, typeStr, x + 8, y + 31, 0xFFFFA726, false);
        }
    }

    /**
     * Reduces the types string to two labels: FIRE or FEU gives FEU, NORMAL gives NORMAL, both
     * give "FEU / NORMAL", and neither gives an empty string. A missing or JSON-null types entry
     * yields FEU.
     */
    private String getTypesDesc(JsonObject poke) {
        if (poke == null) return "";
        if (poke.has("types") && !poke.get("types").isJsonNull()) {
            String dbTypes = poke.get("types").getAsString().toUpperCase();
            List<String> labels = new ArrayList<>();
            if (dbTypes.contains("FIRE") || dbTypes.contains("FEU")) labels.add("FEU");
            if (dbTypes.contains("NORMAL")) labels.add("NORMAL");
            return String.join(" / ", labels);
        }
        return "FEU";
    }

    /**
     * Two-column grid of recipe cards, each (w − 16) / 2 wide and 44 high with 4-pixel gaps,
     * starting 18 below the panel top. With w = 300, cardW is 142 and the second column begins at
     * x + 152. clickContent repeats the same arithmetic.
     */
    private void renderCraftGridPanel(class_332 ctx, int x, int y, int w, int mx, int my) {
        int panelH = 114;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, panelH, 6, 0xFF1E1E1E, 0xFF424242, 1);
        if (showUpgradePanel) return;

        ctx.method_51433(this.field_22793, "📋 ACTIONS DISPONIBLES", x + 10, y + 5, 0xFFFFA726, false);

        int cardW = (w - 16) / 2;
        int cardH = 44;
        int gridX = x + 6;
        int gridY = y + 18;

        for (int i = 0; i < RECIPES.length; i++) {
            Recipe r = RECIPES[i];
            int row = i / 2;
            int col = i % 2;
            int cx = gridX + col * (cardW + 4);
            int cy = gridY + row * (cardH + 4);

            boolean selected = selectedRecipeIndex == i;
            boolean hov = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;
            boolean unlocked = furnaceLevel >= r.requiredFurnaceLvl && kitchenLevel >= r.requiredKitchenLvl;

            // Selection wins over hover for the background, and a locked card gets a grey border
            // instead of the recipe colour.
            int bg = selected ? 0xFF3E2723 : (hov && unlocked ? 0xFF322725 : 0xFF212221);
            int border = selected ? 0xFFFF7043 : (unlocked ? r.color : 0xFF424242);
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cardW, cardH, 5, bg, border, 1);

            drawResourceIcon(ctx, cx + 6, cy + 8, r.itemType, 28);

            if (!unlocked) {
                ctx.method_51433(this.field_22793, "🔒 " + r.displayName, cx + 38, cy + 8, 0xFFE53935, false);
                // A locked card names one requirement: the kitchen level if the recipe needs any
                // kitchen, otherwise the furnace level.
                String reqLabel = r.requiredKitchenLvl > 0 ? "§7Cuis. Niv. " + r.requiredKitchenLvl + " req." : "§7Fourn. Niv. " + r.requiredFurnaceLvl + " req.";
                ctx.method_51433(this.field_22793, reqLabel, cx + 38, cy + 24, 0xFF757575, false);
                // A translucent black fill dims the whole locked card.
                ctx.method_25294(cx + 1, cy + 1, cx + cardW - 1, cy + cardH - 1, 0x60000000);
            } else {
                ctx.method_51433(this.field_22793, r.displayName, cx + 38, cy + 8, r.color, false);
                ctx.method_51433(this.field_22793, "⏱ " + r.baseDurationSeconds + "s", cx + 38, cy + 24, 0xFF9E9E9E, false);

                // Tooltips appear only for unlocked cards.
                if (hov) {
                    renderTooltip(ctx, mx, my, r);
                }
            }
        }
    }

    /**
     * Sizes the box to the widest line (measured with its formatting codes) and to 10 pixels per
     * line plus 6. For the royal cake the five lines give a box 56 high, whose top sits 28 above
     * the cursor and 12 pixels to its right. Iron, red-apricorn and energy costs are listed when
     * above zero.
     */
    private void renderTooltip(class_332 ctx, int mx, int my, Recipe r) {
        List<String> lines = new ArrayList<>();
        lines.add("§f§l" + r.displayName);
        lines.add("§7Vitesse de base: §e" + r.baseDurationSeconds + "s");
        lines.add("§7Coûts requis :");
        if (r.costIron > 0) lines.add("§7• " + r.costIron + " Minerais de Fer");
        if (r.costRed > 0) lines.add("§7• " + r.costRed + " Apricorns Rouges");
        if (r.costEnergy > 0) lines.add("§7• " + r.costEnergy + " Énergie");

        int tw = 0;
        for (String line : lines) {
            tw = Math.max(tw, this.field_22793.method_1727(line));
        }

        int th = lines.size() * 10 + 6;
        int tx = mx + 12;
        int ty = my - th / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw + 8, th, 4, 0xF00B121A, 0xFFFF7043, 1);
        for (int i = 0; i < lines.size(); i++) {
            ctx.method_51433(this.field_22793, lines.get(i), tx + 4, ty + 3 + i * 10, 0xFFFFFFFF, false);
        }
    }

    /**
     * Loads velneza:textures/gui/icons/<name>.png. Every item_type that can reach the grid or
     * the queue needs a file with that name.
     */
    private void drawResourceIcon(class_332 ctx, int x, int y, String name, int size) {
        // The identifier is built from namespace and path, and the whole texture is drawn scaled
        // into a size × size square.
        class_2960 id = class_2960.method_60655("velneza", "textures/gui/icons/" + name + ".png");
        ctx.method_25290(id, x, y, 0.0f, 0.0f, size, size, size, size);
    }

    /**
     * Queue-sized variant, 14 pixels square.
     */
    private void drawResourceIcon(class_332 ctx, int x, int y, String name) {
        drawResourceIcon(ctx, x, y, name, 14);
    }

    /**
     * Draws the selected recipe and the quantity slider. Each time it is drawn it also clamps
     * craftAmount down to the current maximum, so a larger leftover quantity is reduced before
     * display.
     */
    private void renderDetailsAndSlider(class_332 ctx, int x, int y, int w, int h) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 5, 0xFF2E2E2E, 0xFF424242, 1);
        if (showUpgradePanel) return;

        Recipe selected = RECIPES[selectedRecipeIndex];
        boolean unlocked = furnaceLevel >= selected.requiredFurnaceLvl;
        if (!unlocked) {
            ctx.method_25300(this.field_22793, "🔒 Cette création n'est pas encore débloquée !", x + w / 2, y + h / 2 - 4, 0xFFEF5350);
            return;
        }

        // The maximum per order is 2 + 3 × (furnaceLevel − 1): 2 at level 1, 8 at level 3, 14 at
        // level 5.
        int maxQty = 2 + 3 * (furnaceLevel - 1);
        if (craftAmount > maxQty) craftAmount = maxQty;

        ctx.method_51433(this.field_22793, selected.displayName + " (Quantité : §a" + craftAmount + "§r)", x + 10, y + 6, 0xFFFFFFFF, false);

        int sliderX = x + 12;
        int sliderW = w - 160;
        int sliderY = y + 26;

        ctx.method_25294(sliderX, sliderY, sliderX + sliderW, sliderY + 6, 0xFF151515);
        // The fill width is sliderW × (amount − 1) / (max − 1), with the divisor floored at 1;
        // with sliderW 140, amount 5 and max 8 it is 140 × 4 / 7 = 80 pixels. The knob uses
        // sliderW − 8 so its 8-pixel body stays inside the track.
        ctx.method_25294(sliderX, sliderY, sliderX + (int) ((double) sliderW * (craftAmount - 1) / Math.max(1, maxQty - 1)), sliderY + 6, 0xFF4CAF50);

        int knobX = sliderX + (int) ((double) (sliderW - 8) * (craftAmount - 1) / Math.max(1, maxQty - 1));
        ctx.method_25294(knobX, sliderY - 2, knobX + 8, sliderY + 8, 0xFFFFA726);
    }

    /**
     * Draws five fixed queue slots centred in the panel, each 36 pixels square with 6-pixel gaps
     * (204 in total). The first min(5, furnaceLevel) slots are open, at least one. Occupied slots
     * show the icon, the amount and a ✕ whose 10 × 11 hit box clickContent tests, plus a pause
     * overlay or, for the head only, a progress bar.
     */
    private void renderQueuePanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF1E1E1E, 0xFF424242, 1);
        if (showUpgradePanel) return;

        ctx.method_51433(this.field_22793, "🔥 FILE D'ATTENTE DE CUISSON", x + 10, y + 6, 0xFFFFA726, false);

        // Furnace level clamped to 1–5, so level 3 opens three slots.
        int maxQueueSlots = Math.max(1, Math.min(5, furnaceLevel));
        ctx.method_51433(this.field_22793, "Slots débloqués : §a" + craftQueue.size() + "§r / §e" + maxQueueSlots, x + w - 120, y + 6, 0xFFB0BEC5, false);

        int slotSize = 36;
        int spacing = 6;
        int totalW = 5 * slotSize + 4 * spacing;
        int startX = x + (w - totalW) / 2;
        int slotY = y + 18;

        for (int i = 0; i < 5; i++) {
            int cx = startX + i * (slotSize + spacing);
            int cy = slotY;
            boolean unlocked = i < maxQueueSlots;

            if (!unlocked) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, slotSize, slotSize, 4, 0x10FFFFFF, 0x20FFFFFF, 1);
                ctx.method_25300(this.field_22793, "🔒", cx + slotSize / 2, cy + slotSize / 2 - 4, 0xFF757575);
            } else {
                // Only open slots reach this branch, so entries at or beyond maxQueueSlots are not
                // drawn.
                boolean occupied = i < craftQueue.size();
                int bg = occupied ? 0xFF2E2E2E : 0x15FFFFFF;
                int border = occupied ? 0xFFFF7043 : 0x30FFFFFF;
                ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, slotSize, slotSize, 4, bg, border, 1);

                if (occupied) {
                    JsonObject item = craftQueue.get(i);
                    String type = item.get("item_type").getAsString();
                    int amount = item.get("amount").getAsInt();
                    boolean isPaused = item.has("paused") && item.get("paused").getAsInt() == 1;

                    drawResourceIcon(ctx, cx + 11, cy + 6, type);
                    ctx.method_51433(this.field_22793, "x" + amount, cx + 4, cy + 24, 0xFFFFFFFF, false);

                    boolean hovCross = mx >= cx + slotSize - 12 && mx < cx + slotSize - 2 && my >= cy + 1 && my < cy + 12;
                    ctx.method_51433(this.field_22793, hovCross ? "§c✕" : "§7✕", cx + slotSize - 10, cy + 2, 0xFFFFFFFF, false);

                    if (isPaused) {
                        ctx.method_25294(cx, cy, cx + slotSize, cy + slotSize, 0x50E53935);
                        ctx.method_25300(this.field_22793, "⏸", cx + slotSize / 2, cy + slotSize / 2 - 4, 0xFFFFFFFF);
                    } else if (i == 0) {
                        // The head's bar fills (36 − 4) × prog / dur pixels; 15 of 30 seconds
                        // draws 16, and a zero duration draws nothing.
                        int prog = item.get("progress_seconds").getAsInt();
                        int dur = item.get("duration_seconds").getAsInt();
                        double pct = dur > 0 ? (double) prog / dur : 0;
                        ctx.method_25294(cx + 2, cy + slotSize - 5, cx + 2 + (int) ((slotSize - 4) * pct), cy + slotSize - 2, 0xFF66BB6A);
                    }
                }
            }
        }
    }

    /**
     * Lists up to six free candidates for the slot being assigned, after a remove row when the
     * slot already has a worker. A candidate is skipped when its slot_index is 0 or more, or when
     * its id appears in any assignment field of playerData. clickContent applies the same filter,
     * order and cap.
     */
    private void renderAssignCandidatePanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF1E1E1E, 0xFF424242, 1);
        ctx.method_25300(this.field_22793, "➕ SÉLECTIONNER UN OUVRIER COMPATIBLE", x + w / 2, y + 8, 0xFFFFA726);

        int py = y + 26;
        // Any slot number other than 1 or 2 selects slot 3.
        JsonObject currentAssign = assigningSlot == 1 ? furnacePoke1 : (assigningSlot == 2 ? furnacePoke2 : furnacePoke3);

        if (currentAssign != null) {
            boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= py && my < py + 16;
            int bg = hov ? 0xFFEF5350 : 0xFFC62828;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, py, w - 20, 16, 4, bg, 0xFFE53935, 1);
            ctx.method_25300(this.field_22793, "Retirer le Pokémon affecté", x + w / 2, py + 4, 0xFFFFFFFF);
            py += 20;
        }

        int count = 0;
        for (JsonObject p : pokemonsList) {
            // Each candidate must carry slot_index, species, level and id keys.
            if (p.get("slot_index").getAsInt() >= 0 || isPokemonAssigned(p)) continue;
            String species = p.get("species").getAsString();
            int level = p.get("level").getAsInt();
            boolean shiny = p.has("is_shiny") && p.get("is_shiny").getAsInt() == 1;

            boolean hov = mx >= x + 6 && mx < x + w - 6 && my >= py && my < py + 18;
            int bg = hov ? 0xFF424242 : 0xFF2D2D2D;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 6, py, w - 12, 18, 4, bg, 0xFFFF7043, 1);

            drawPokemonIcon(ctx, species, shiny, x + 10, py + 3, 12);
            ctx.method_51433(this.field_22793, species + " (N." + level + ")", x + 26, py + 5, 0xFFFFFFFF, false);

            // Raw types are shown upper-cased here, with NORMAL when the key is absent, unlike
            // getTypesDesc on the worker cards.
            String dbTypes = p.has("types") ? p.get("types").getAsString().toUpperCase() : "NORMAL";
            ctx.method_51433(this.field_22793, dbTypes, x + w - 90, py + 5, 0xFFFFA726, false);

            py += 20;
            if (++count >= 6) break;
        }

        // The empty message appears only when there is neither a candidate nor a worker to remove.
        if (count == 0 && currentAssign == null) {
            ctx.method_25300(this.field_22793, "❌ Aucun Pokémon compatible libre !", x + w / 2, y + h / 2 - 4, 0xFFE53935);
        }
    }

    @Override
    protected boolean clickContent(double mx, double my, int button) {
        // Handles clicks in order: upgrade modal, cancel dialog, worker slots, recipe cards,
        // quantity slider, then candidate rows or queue ✕ marks; anything unhandled goes to the
        // parent. While the modal is open, a click outside its 220 × 110 box closes it with a
        // click sound, and every click is still passed on.
        if (showUpgradePanel) {
            int modalX = this.field_22789 / 2 - 110;
            int modalY = this.field_22790 / 2 - 55;
            if (mx < modalX || mx >= modalX + 220 || my < modalY || my >= modalY + 110) {
                showUpgradePanel = false;
                buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
            }
            return super.clickContent(mx, my, button);
        }

        // The dialog is modal: Yes sends the cancel, Garder only closes it, and every other click
        // is swallowed so nothing behind it reacts.
        if (showCancelConfirmPanel) {
            int boxW = 250;
            int boxH = 125;
            int boxX = (this.field_22789 - boxW) / 2;
            int boxY = (this.field_22790 - boxH) / 2;
            int yesX = boxX + 25;
            int yesY = boxY + 90;
            int btnW = 90;
            int btnH = 20;
            if (mx >= yesX && mx < yesX + btnW && my >= yesY && my < yesY + btnH) {
                cancelCraft(cancelQueueItemId);
                showCancelConfirmPanel = false;
                return true;
            }

            int noX = boxX + boxW - 115;
            int noY = boxY + 90;
            if (mx >= noX && mx < noX + btnW && my >= noY && my < noY + btnH) {
                showCancelConfirmPanel = false;
                buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.0f);
                }
                return true;
            }
            return true;
        }

        int W = this.field_22789;
        int H = this.field_22790;
        int leftX = fx() + 8;
        int leftW = 120;
        int panelHeight = fh() - 90;
        int panelTop = fy() + 58;

        int rightX = leftX + leftW + 8;
        int rightW = fw() - leftW - 24;

        // A click on a locked worker card falls through to the checks below.
        int slotStartY = panelTop + 22;
        int slotH = 42;
        for (int i = 1; i <= 3; i++) {
            int slotY = slotStartY + (i - 1) * 46;
            // Slot i unlocks at furnace level 1, 3 or 5.
            int reqLvl = (i == 1) ? 1 : (i == 2 ? 3 : 5);
            if (furnaceLevel >= reqLvl && mx >= leftX + 6 && mx < leftX + leftW - 6 && my >= slotY && my < slotY + slotH) {
                assigningSlot = i;
                buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
        }

        // A click on a locked recipe card is consumed without changing the selection. A click on
        // an unlocked card selects it and resets the quantity to 1.
        int gridX = rightX + 6;
        int gridY = panelTop + 18;
        int cardW = (rightW - 16) / 2;
        int cardH = 44;

        for (int i = 0; i < RECIPES.length; i++) {
            int row = i / 2;
            int col = i % 2;
            int cx = gridX + col * (cardW + 4);
            int cy = gridY + row * (cardH + 4);
            if (mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH) {
                Recipe r = RECIPES[i];
                if (furnaceLevel >= r.requiredFurnaceLvl && kitchenLevel >= r.requiredKitchenLvl) {
                    selectedRecipeIndex = i;
                    craftAmount = 1;
                    buildButtons();
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.0f);
                    }
                }
                return true;
            }
        }

        int detailsX = rightX;
        int detailsW = rightW;
        int detailsY = panelTop + 114 + 6;

        int sliderX = detailsX + 12;
        int sliderW = detailsW - 160;
        int sliderY = detailsY + 26;

        Recipe selected = RECIPES[selectedRecipeIndex];
        // The slider reacts only outside assignment mode and when the selected recipe's furnace
        // requirement is met.
        boolean recipeUnlocked = furnaceLevel >= selected.requiredFurnaceLvl;
        if (recipeUnlocked && assigningSlot == 0) {
            // A press on the track, widened 4 pixels above and 6 below the 6-high bar, sets the
            // quantity at once and starts a drag. For example, with a 140-wide track, a click 70
            // pixels in and furnace level 3 (max 8): 0.5 × 7 = 3.5 rounds to 4, so the amount
            // becomes 5.
            if (mx >= sliderX && mx < sliderX + sliderW && my >= sliderY - 4 && my < sliderY + 12) {
                isDraggingSlider = true;
                // mx is a double, so this division keeps the fraction.
                double pct = (mx - sliderX) / sliderW;
                if (pct < 0) pct = 0;
                if (pct > 1) pct = 1;
                int maxQty = 2 + 3 * (furnaceLevel - 1);
                this.craftAmount = (int) Math.round(pct * (maxQty - 1)) + 1;
                buildButtons();
                return true;
            }
        }

        int queueY = detailsY + 42 + 6;
        // The remove row and the candidate rows are matched in the order they are drawn; the
        // remove row passes a null id, which assignPokemon sends as an empty pokemonId.
        if (assigningSlot > 0) {
            int py = panelTop + 26;
            JsonObject currentAssign = assigningSlot == 1 ? furnacePoke1 : (assigningSlot == 2 ? furnacePoke2 : furnacePoke3);
            if (currentAssign != null) {
                if (mx >= rightX + 10 && mx < rightX + rightW - 10 && my >= py && my < py + 16) {
                    assignPokemon(null, assigningSlot);
                    return true;
                }
                py += 20;
            }
            int count = 0;
            for (JsonObject p : pokemonsList) {
                if (p.get("slot_index").getAsInt() >= 0 || isPokemonAssigned(p)) continue;
                String id = p.get("id").getAsString();
                if (mx >= rightX + 6 && mx < rightX + rightW - 6 && my >= py && my < py + 18) {
                    assignPokemon(id, assigningSlot);
                    return true;
                }
                py += 20;
                if (++count >= 6) break;
            }
        } else {
            // Only occupied queue slots are tested, and only their ✕ corner.
            int slotSize = 36;
            int spacing = 6;
            int totalW = 5 * slotSize + 4 * spacing;
            int startX = rightX + (rightW - totalW) / 2;
            int slotY = queueY + 18;
            for (int i = 0; i < craftQueue.size(); i++) {
                int cx = startX + i * (slotSize + spacing);
                int cy = slotY;
                if (mx >= cx + slotSize - 12 && mx < cx + slotSize - 2 && my >= cy + 1 && my < cy + 12) {
                    JsonObject item = craftQueue.get(i);
                    // The entry's id, type and amount are copied now, because a poll can replace
                    // craftQueue before the dialog is answered.
                    cancelQueueItemId = item.get("id").getAsString();
                    cancelItemType = item.get("item_type").getAsString();
                    cancelAmount = item.get("amount").getAsInt();
                    showCancelConfirmPanel = true;
                    buildButtons();
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.0f);
                    }
                    return true;
                }
            }
        }
        return super.clickContent(mx, my, button);
    }

    @Override
    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        // Any button release ends a slider drag.
        isDraggingSlider = false;
        return super.releaseContent(mouseX, mouseY, button);
    }

    @Override
    protected boolean dragContent(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // While dragging, the quantity follows the pointer's horizontal position with the same
        // mapping as the initial press, clamped to the track ends, so dragging past the right end
        // gives the maximum.
        if (isDraggingSlider) {
            int leftX = fx() + 8;
            int leftW = 120;
            int rightX = leftX + leftW + 8;
            int rightW = fw() - leftW - 24;
            int detailsX = rightX;
            int detailsW = rightW;
            int sliderX = detailsX + 12;
            int sliderW = detailsW - 160;
            double pct = (mouseX - sliderX) / sliderW;
            if (pct < 0) pct = 0;
            if (pct > 1) pct = 1;
            int maxQty = 2 + 3 * (furnaceLevel - 1);
            this.craftAmount = (int) Math.round(pct * (maxQty - 1)) + 1;
            buildButtons();
            return true;
        }
        return super.dragContent(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * True when the candidate's id equals any of fourteen per-building assignment fields in
     * playerData; those workers are left out of the candidate list. Returns false when there is no
     * playerData.
     */
    private boolean isPokemonAssigned(JsonObject p) {
        if (p == null || playerData == null) return false;
        String id = p.get("id").getAsString();
        return isIdAssigned(id, "field_pokemon_plant_id") ||
                isIdAssigned(id, "field_pokemon_water_id") ||
                isIdAssigned(id, "generator_pokemon_id") ||
                isIdAssigned(id, "mine_pokemon_id") ||
                isIdAssigned(id, "mine_pokemon_id2") ||
                isIdAssigned(id, "mine_pokemon_id3") ||
                isIdAssigned(id, "study_pokemon_id") ||
                isIdAssigned(id, "study_pokemon_id2") ||
                isIdAssigned(id, "study_pokemon_id3") ||
                isIdAssigned(id, "builders_barracks_pokemon_id1") ||
                isIdAssigned(id, "builders_barracks_pokemon_id2") ||
                isIdAssigned(id, "builders_barracks_pokemon_id3") ||
                isIdAssigned(id, "atelier_pokemon_id1") ||
                isIdAssigned(id, "atelier_pokemon_id2");
    }

    /**
     * Missing or JSON-null fields count as unassigned; the comparison is exact string equality.
     */
    private boolean isIdAssigned(String id, String field) {
        if (playerData.has(field) && !playerData.get(field).isJsonNull()) {
            return id.equals(playerData.get(field).getAsString());
        }
        return false;
    }

    /**
     * Looks up the shiny_ sprite first and falls back to the plain species; nothing is drawn when
     * neither exists or the height is 0. Frames are height × height squares laid out horizontally
     * and advance every 150 ms. With 4 frames at 1,350 ms: 1350 / 150 = 9 and 9 % 4 = 1, so the
     * source x is one sprite height.
     */
    private void drawPokemonIcon(class_332 ctx, String species, boolean shiny, int x, int y, int size) {
        String query = (shiny ? "shiny_" : "") + species;
        ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(query, "icon");
        if (sprite == null) {
            sprite = ArenaClientBattleScreen.getSpriteInfo(species, "icon");
        }
        if (sprite != null && sprite.height > 0) {
            long time = System.currentTimeMillis();
            int frameIndex = (int) ((time / 150) % Math.max(1, sprite.totalFrames));
            ctx.method_25293(
                    sprite.id,
                    x,
                    y,
                    size,
                    size,
                    (float) (frameIndex * sprite.height),
                    0.0f,
                    sprite.height,
                    sprite.height,
                    sprite.width,
                    sprite.height
            );
        }
    }

    /**
     * Maps queue item types to display names. Both iron_ingot and iron_ingots give the ingot name,
     * and unknown types are returned unchanged.
     */
    private String formatItemName(String type) {
        if (type.equals("iron_ingot") || type.equals("iron_ingots")) return "Lingot de Fer";
        if (type.equals("cake_simple")) return "Gâteau Simple";
        if (type.equals("cake_royal")) return "Gâteau Royal";
        if (type.equals("cake_celeste")) return "Gâteau Céleste";
        if (type.equals("cake")) return "Gâteau";
        return type;
    }

    /**
     * Custom-drawn button; the press callback and the active and visible flags come from the base
     * class.
     */
    public static class ModernFurnaceButton extends class_4185 {
        public ModernFurnaceButton(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
            super(x, y, width, height, message, onPress, class_4185.field_40754);
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // Invisible buttons draw nothing. Inactive ones use a faint fill and grey text
            // regardless of hover, and active ones brighten on hover.
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();
            int bg = !this.field_22763 ? 0x10FFFFFF : (hovered ? 0x40FF7043 : 0x20FF7043);
            int border = !this.field_22763 ? 0x15FFFFFF : (hovered ? 0xFFFFCC80 : 0x60FF7043);
            int textCol = !this.field_22763 ? 0xFF8A9BB8 : (hovered ? 0xFFFFFFFF : 0xFFFFE0B2);

            ModernRenderer.drawLayeredGlassCard(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg);
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, 0, border, 1);

            // Text is centred at x offset (width − text width) / 2 and y offset (height − 8) / 2,
            // so in an 18-high button it starts 5 pixels down.
            int tw = class_310.method_1551().field_1772.method_27525(this.method_25369());
            ctx.method_51439(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + (this.field_22758 - tw) / 2, this.method_46427() + (this.field_22759 - 8) / 2, textCol, false);
        }
    }
}
