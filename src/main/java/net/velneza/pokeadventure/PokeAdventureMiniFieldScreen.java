/*
 * Runs a client screen for growing Apricorns on up to four small field plots: it loads the
 * player's state from the backend, shows each plot's pending harvest and its two worker Pokémon,
 * and sends assign, harvest and upgrade requests. Loading is a two-step chain: fetchStatus fills
 * playerData and pokemonsList, then calls fetchFieldDetails, which fills the field fields, calls
 * applySelectedPlot to derive the selected plot's view, clears isLoading and rebuilds the buttons.
 * Every network callback is re-posted through field_22787.execute, so shared state is only changed
 * on that executor. Each successful action ends by calling fetchStatus again, so the screen
 * redraws from fresh server data rather than patching local values. Rendering and click handling
 * use the same hard-coded geometry, so layout changes must be made in both.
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
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * 🧪 Workstation de culture des Mini-Champs d'Apricorns.
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureMiniFieldScreen extends PokeAdventureMenuScreen {
    /**
     * Screen shown again by the back button and by key code 256, and drawn as the backdrop when it
     * is not null.
     */
    private final class_437 parentScreen;

    /**
     * The "player" object from the status call; stays null until the first successful status and
     * is read for resource stocks, upgrade costs, the construction revision and the assignment
     * keys checked by isIdAssigned.
     */
    private JsonObject playerData = null;
    /**
     * Worker objects for the selected plot only, set by applySelectedPlot; null means the slot is
     * empty, which makes a slot click open the selection list instead of acting on the ✕ area.
     */
    private JsonObject plantPoke = null;
    private JsonObject waterPoke = null;

    /**
     * Pending counts of the selected plot only; their sum labels and enables the single-plot
     * harvest button.
     */
    private int pendingRed = 0;
    private int pendingBlue = 0;
    private int pendingGreen = 0;

    /**
     * Defaults to 1 until field_level arrives; it sets the next upgrade level, the per-colour cap
     * of 20 per level, which colour rows are unlocked, and hides the upgrade button at level 5.
     */
    private int fieldLevel = 1;
    /**
     * Count of built plots; only plot cards 1..fieldPlots react to clicks, and a selected plot
     * above this count is reset to 1.
     */
    private int fieldPlots = 1;
    /**
     * The optional "field" object whose "tiles" array gives each summary card its state and
     * coordinates; null when the response has no object under that key.
     */
    private JsonObject fieldState;
    /**
     * The "plots" array, one object per plot with plot_number, pending counts and worker data; it
     * drives totals, the summary cards and assignment checks.
     */
    private JsonArray productionPlots = new JsonArray();
    /**
     * One-based plot number; it is sent with assign and single-plot harvest requests.
     */
    private int selectedPlot = 1;
    /**
     * Pending Apricorns summed over every plot, used by the harvest-all button.
     */
    private int totalPending;
    /**
     * Sent back as expected_assignment_revision on each assign request and replaced on each
     * field-details load.
     */
    private long assignmentRevision;

    /**
     * Replaced in full on each successful status; the management panel and its click handler both
     * iterate it in order.
     */
    private final List<JsonObject> pokemonsList = new ArrayList<>();
    /**
     * Starts true so the first buildButtons adds nothing and render shows only the status text;
     * cleared when field details load or a load fails, and assignPokemon ignores calls while it is
     * set.
     */
    private boolean isLoading = true;
    /**
     * Set while a harvest request is pending; it disables both harvest buttons and makes
     * harvestCultures return at once.
     */
    private boolean harvestInFlight;

    /**
     * Shown centred while loading and in the footer otherwise.
     */
    private String statusMsg = "Vérification des cultures...";
    /**
     * Empty when no role is being chosen; "plant" or "water" turns the right panel into a
     * clickable selection list and adds a cancel button.
     */
    private String assigningRole = ""; // "plant" or "water"

    /**
     * While true, buildButtons offers only Confirm and Cancel, render draws the modal box, and
     * clicks outside the box close it.
     */
    private boolean showUpgradePanel = false;

    /**
     * Looks up the "shiny_" + species sprite first when shiny, then falls back to the plain
     * species, so "eevee" shiny tries "shiny_eevee" and then "eevee"; nothing is drawn if neither
     * exists or the height is 0. The source region is a square of info.height from the origin,
     * scaled to size × size.
     */
    private void drawPokemonIcon(class_332 ctx, String species, boolean shiny, int x, int y, int size) {
        String query = (shiny ? "shiny_" : "") + species;
        ArenaClientBattleScreen.SpriteInfo info = ArenaClientBattleScreen.getSpriteInfo(query, "icon");
        if (info == null) {
            info = ArenaClientBattleScreen.getSpriteInfo(species, "icon");
        }

        if (info != null && info.height > 0) {
            ctx.method_25293(info.id, x, y, size, size, 0, 0, info.height, info.height, info.width, info.height);
        }
    }

    /**
     * Keeps the calling screen so escape and the back button can return to it.
     */
    public PokeAdventureMiniFieldScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Poke-Adventure — Mini-Champs de Noix"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void initContent() {
        // buildButtons runs before the fetch starts, while isLoading is still true, so no buttons
        // exist until the data arrives and fetchFieldDetails rebuilds them.
        super.initContent();
        buildButtons();
        fetchStatus();
    }

    /**
     * fx, fy, fw and fh ask PokeAdventureUi for the frame rectangle from the current screen size,
     * so every layout value follows resizes.
     */
    private int fx() { return PokeAdventureUi.frameX(field_22789); }

    private int fy() { return PokeAdventureUi.frameY(field_22790); }

    private int fw() { return PokeAdventureUi.frameW(field_22789); }

    private int fh() { return PokeAdventureUi.frameH(field_22790); }

    /**
     * 58 px below the frame top leaves room for the plot summary row drawn at fy + 34 with a
     * height of 18.
     */
    private int contentTop() { return fy() + 58; }

    private int leftPanelX() { return fx() + 12; }

    /**
     * Two panels share the frame width minus 34 px of margins and gap; with fw 400 each panel is
     * 183 px wide and the right one starts at fx + 205.
     */
    private int panelW() { return (fw() - 34) / 2; }

    private int rightPanelX() { return leftPanelX() + panelW() + 10; }

    /**
     * Never less than 140 px; with fh 200 the formula gives 94, so 140 is used.
     */
    private int panelH() { return Math.max(140, fh() - 106); }

    /**
     * Rebuilds every widget from current state and is called after each state change, so labels
     * and enabled flags track the data; method_37067 runs first, and while loading nothing is
     * added after it.
     */
    private void buildButtons() {
        method_37067();
        if (this.isLoading)
            return;

        if (this.showUpgradePanel) {
            // These box dimensions and centring must match renderContent and clickContent, which
            // recompute the same rectangle.
            int boxW = 220, boxH = 150;
            int boxX = (this.field_22789 - boxW) / 2;
            int boxY = (this.field_22790 - boxH) / 2;
            int nextLvl = this.fieldLevel + 1;
            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("field", nextLvl);

            // Confirm is usable only when the player can pay the next level's cost; pressing it
            // closes the modal at once, without waiting for the server reply.
            boolean hasEnough = cost.affordable(this.playerData);

            net.minecraft.class_4185 confirmBtn = new ModernButton(boxX + 10, boxY + 120, 95, 20, class_2561.method_43470("Oui, améliorer"), (b) -> {
                this.upgradeField();
                this.showUpgradePanel = false;
                this.buildButtons();
            });
            confirmBtn.field_22763 = hasEnough;
            this.method_37063(confirmBtn);

            this.method_37063(new ModernButton(boxX + 115, boxY + 120, 95, 20, class_2561.method_43470("Annuler"), (b) -> {
                this.showUpgradePanel = false;
                this.buildButtons();
            }));
            return;
        }

        // Every bottom button sits 6 px below the panels, on one row.
        int lx = leftPanelX();
        int btnY = contentTop() + this.panelH() + 6;

        // Only below level 5; when it is hidden the harvest buttons move left to take its place.
        if (this.fieldLevel < 5) {
            this.method_37063(new ModernButton(lx, btnY, 90, 20, class_2561.method_43470("🧪 Améliorer"), (b) -> {
                this.showUpgradePanel = true;
                this.buildButtons();
            }));
        }

        // Example: selected plot 2 with 3 red, 1 blue and 0 green gives the label "Champ 2 (4)"
        // and an enabled button unless a harvest is already in flight.
        boolean hasCropsToHarvest = (pendingRed > 0 || pendingBlue > 0 || pendingGreen > 0);
        int harvestX = this.fieldLevel < 5 ? lx + 96 : lx;
        int harvestW = 128;
        ModernButton selectedHarvest = new ModernButton(harvestX, btnY, harvestW, 20,
                class_2561.method_43470("🌾 Champ " + selectedPlot + " (" + (pendingRed + pendingBlue + pendingGreen) + ")"),
                b -> harvestCultures(false));
        selectedHarvest.field_22763 = hasCropsToHarvest && !harvestInFlight;
        this.method_37063(selectedHarvest);
        // Placed 5 px right of the single-plot button; enabled by the all-plot total, so it can be
        // active while the selected plot is empty.
        ModernButton harvestAll = new ModernButton(harvestX + harvestW + 5, btnY, 110, 20,
                class_2561.method_43470("🌾 Tout (" + totalPending + ")"), b -> harvestCultures(true));
        harvestAll.field_22763 = totalPending > 0 && !harvestInFlight;
        this.method_37063(harvestAll);

        // Anchored to the frame's bottom-right corner, independent of panel sizes.
        this.method_37063(new ModernButton(fx() + fw() - 100, fy() + fh() - 26, 90, 20, class_2561.method_43470("◀ Retour"), (b) -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(this.parentScreen);
            }
        }));

        // Spans the right panel below it, only while a role is being chosen, and clearing the role
        // returns that panel to its plain list.
        if (!this.assigningRole.isEmpty()) {
            this.method_37063(new ModernButton(rightPanelX() + 6, btnY, panelW() - 12, 20, class_2561.method_43470("⟲ Annuler la sélection"), (b) -> {
                this.assigningRole = "";
                this.buildButtons();
            }));
        }
    }

    /**
     * First step of the load chain; sets isLoading, then sends a GET with the player's uuid and
     * username as query values. With no player present it returns before any request, leaving the
     * loading flag set.
     */
    private void fetchStatus() {
        this.isLoading = true;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null)
            return;
        String uuid = mc.field_1724.method_5845();
        String urlStatus = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/status?uuid=" + uuid + "&username=" + mc.field_1724.method_5477().getString();

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(urlStatus)).GET().build(), HttpResponse.BodyHandlers.ofString()).thenAccept(res -> {
            // The response arrives off the client thread; the body is handled inside execute so
            // fields change only there, and it is dropped when field_22787 is null.
            if (this.field_22787 == null)
                return;
            this.field_22787.execute(() -> {
                try {
                    JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                    // On success the button rebuild is left to fetchFieldDetails; on an explicit
                    // failure buttons are rebuilt here. A parse error or missing "success" key
                    // only sets the message and clears isLoading.
                    if (obj.get("success").getAsBoolean()) {
                        this.playerData = obj.getAsJsonObject("player");
                        JsonArray pokemons = obj.getAsJsonArray("pokemons");

                        this.pokemonsList.clear();
                        for (JsonElement el : pokemons) {
                            this.pokemonsList.add(el.getAsJsonObject());
                        }

                        fetchFieldDetails();
                    } else {
                        this.statusMsg = "❌ Statut indisponible.";
                        this.isLoading = false;
                        buildButtons();
                    }
                } catch (Exception e) {
                    this.statusMsg = "Erreur : " + e.getMessage();
                    this.isLoading = false;
                }
            });
        }).exceptionally(ex -> {
            if (this.field_22787 != null)
                this.field_22787.execute(() -> {
                    this.isLoading = false;
                    this.statusMsg = "Erreur réseau.";
                });
            return null;
        });
    }

    /**
     * Second step of the chain, a GET with the uuid. Level, plot count and revision keep their old
     * values when their keys are absent, while a missing "plots" array becomes empty.
     */
    private void fetchFieldDetails() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String urlField = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/field/status?uuid=" + uuid;

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(urlField)).GET().build(), HttpResponse.BodyHandlers.ofString()).thenAccept(res -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                try {
                    JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                    if (obj.get("success").getAsBoolean()) {
                        if (obj.has("field_level")) this.fieldLevel = obj.get("field_level").getAsInt();
                        if (obj.has("field_plots")) this.fieldPlots = obj.get("field_plots").getAsInt();
                        if (obj.has("assignment_revision")) this.assignmentRevision = obj.get("assignment_revision").getAsLong();
                        this.fieldState = obj.has("field") && obj.get("field").isJsonObject()
                                ? obj.getAsJsonObject("field")
                                : null;
                        this.productionPlots = obj.has("plots") ? obj.getAsJsonArray("plots") : new JsonArray();
                        // Example: plot 3 was selected and the field now reports 2 plots, so the
                        // selection falls back to plot 1.
                        if (this.selectedPlot > this.fieldPlots) this.selectedPlot = 1;
                        // Must run before buildButtons so the harvest labels use the new pending
                        // counts.
                        this.applySelectedPlot();

                        this.isLoading = false;
                        this.statusMsg = "Cultures synchronisées.";
                        buildButtons();
                    }
                } catch (Exception e) {
                    this.statusMsg = "Erreur champs : " + e.getMessage();
                    this.isLoading = false;
                }
            });
        }).exceptionally(ex -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                this.statusMsg = "❌ Serveur hors-ligne.";
                this.isLoading = false;
            });
            return null;
        });
    }

    /**
     * One pass over productionPlots sums every plot into totalPending and picks the object whose
     * plot_number equals selectedPlot; with duplicate numbers the last one wins. Example: plot 1
     * with 2/0/0 and plot 2 with 1/1/0, selected 2, gives a total of 4 and pending 1/1/0.
     */
    private void applySelectedPlot() {
        JsonObject selected = null;
        this.totalPending = 0;
        for (JsonElement element : this.productionPlots) {
            JsonObject plot = element.getAsJsonObject();
            this.totalPending += PokeAdventureUi.getInt(plot, "pending_red", 0)
                    + PokeAdventureUi.getInt(plot, "pending_blue", 0)
                    + PokeAdventureUi.getInt(plot, "pending_green", 0);
            if (PokeAdventureUi.getInt(plot, "plot_number", 0) == this.selectedPlot) selected = plot;
        }
        // No matching plot: both slots and all pending counts are cleared, so the panel shows two
        // empty slots.
        if (selected == null) {
            this.plantPoke = null;
            this.waterPoke = null;
            this.pendingGreen = this.pendingBlue = this.pendingRed = 0;
            return;
        }
        this.pendingRed = PokeAdventureUi.getInt(selected, "pending_red", 0);
        this.pendingBlue = PokeAdventureUi.getInt(selected, "pending_blue", 0);
        this.pendingGreen = PokeAdventureUi.getInt(selected, "pending_green", 0);
        // A key present with a JSON null value is treated as an empty slot.
        this.plantPoke = selected.has("plant_pokemon") && !selected.get("plant_pokemon").isJsonNull()
                ? selected.getAsJsonObject("plant_pokemon") : null;
        this.waterPoke = selected.has("water_pokemon") && !selected.get("water_pokemon").isJsonNull()
                ? selected.getAsJsonObject("water_pokemon") : null;
    }

    /**
     * Assigns a Pokémon to a role on the selected plot; the ✕ clicks pass an empty id to clear
     * that role. The fresh request_id and the expected revision are sent with each call, and
     * isLoading is set so the loading view replaces the panels until the reply.
     */
    private void assignPokemon(String pokemonId, String roleType) {
        if (this.isLoading)
            return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null)
            return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/field/assign";

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("pokemon_id", pokemonId);
        body.addProperty("role_type", roleType);
        body.addProperty("plot_number", this.selectedPlot);
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.addProperty("expected_assignment_revision", this.assignmentRevision);

        this.isLoading = true;
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).thenAccept(res -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                // Any 2xx status counts as success: sound, leave selection mode and reload
                // everything.
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14653, net.velneza.pokeadventure.PokeAdventureAudio.effects(1.0f), 1.3f);
                    this.assigningRole = "";
                    fetchStatus();
                } else {
                    // The message comes from the body's "error" string when present, otherwise a
                    // generic refusal; loading ends and buttons return without a reload.
                    try { this.statusMsg = "❌ " + JsonParser.parseString(res.body()).getAsJsonObject().get("error").getAsString(); }
                    catch (Exception ignored) { this.statusMsg = "❌ Affectation refusée."; }
                    this.isLoading = false;
                    buildButtons();
                }
            });
        }).exceptionally(ex -> {
            // The outcome is unknown after a network failure, so the screen reloads to show
            // whatever the server holds.
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                this.statusMsg = "❌ Affectation non confirmée ; actualisation…";
                fetchStatus();
            });
            return null;
        });
    }

    /**
     * Harvests the selected plot, or every plot when allPlots is true, in which case plot_number
     * is left out and the body holds only request_id. The in-flight flag and the button rebuild
     * happen before sending, so both harvest buttons are disabled during the request.
     */
    private void harvestCultures(boolean allPlots) {
        if (this.harvestInFlight)
            return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null)
            return;

        JsonObject body = new JsonObject();
        if (!allPlots) {
            body.addProperty("plot_number", this.selectedPlot);
        }
        body.addProperty("request_id", UUID.randomUUID().toString());
        this.harvestInFlight = true;
        this.statusMsg = "Récolte en cours…";
        buildButtons();

        // PokeAdventureHttp.json takes a relative path and hands back a JsonObject, unlike the
        // other calls here, which build full URLs and parse the body themselves.
        PokeAdventureHttp.json("/field/harvest", body).thenAccept(obj -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                this.harvestInFlight = false;
                // Missing counts default to 0 in the chat summary, e.g. a reply with only "red": 5
                // reads +5, +0, +0.
                int r = PokeAdventureUi.getInt(obj, "red", 0);
                int b = PokeAdventureUi.getInt(obj, "blue", 0);
                int g = PokeAdventureUi.getInt(obj, "green", 0);
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_17610, net.velneza.pokeadventure.PokeAdventureAudio.effects(1.0f), 1.0f);
                    this.field_22787.field_1724.method_7353(class_2561.method_43470("§a🌾 Récolte terminée : +" + r + " 🔴, +" + b + " 🔵, +" + g + " 🟢 Apricorns !"), false);
                }
                fetchStatus();
            });
        }).exceptionally(ex -> {
            // On failure the flag is cleared and the data reloaded so the counts reflect the
            // server's outcome.
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                this.harvestInFlight = false;
                this.statusMsg = "❌ Récolte non confirmée ; actualisation…";
                fetchStatus();
            });
            return null;
        });
    }

    /**
     * Asks the backend to raise the field one level. The current level, and the player's
     * construction_revision copied as-is when present, are sent as expected values alongside a
     * fresh request_id.
     */
    private void upgradeField() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null)
            return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/machine/upgrade";

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("machine", "field");
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.addProperty("expected_machine_level", this.fieldLevel);
        if (this.playerData.has("construction_revision")) {
            body.add("expected_construction_revision", this.playerData.get("construction_revision"));
        }

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json").POST(
                HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // A reply with an "error" key shows it in chat with a sound and
                            // triggers no reload; any other parsed reply reloads the data.
                            if (obj.has("error")) {
                                if (this.field_22787.field_1724 != null) {
                                    this.field_22787.field_1724.method_7353(class_2561.method_43470("§c" + obj.get("error").getAsString()), false);
                                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15008, net.velneza.pokeadventure.PokeAdventureAudio.effects(1.0f), 1.0f);
                                }
                            } else {
                                if (this.field_22787.field_1724 != null) {
                                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15195, net.velneza.pokeadventure.PokeAdventureAudio.effects(0.8f), 1.2f);
                                    this.field_22787.field_1724.method_7353(class_2561.method_43470("§a🌾 Amélioration des Mini-Champs lancée !"), false);
                                }
                                fetchStatus();
                            }
                        } catch (Exception e) {
                        }
                    });
                }).exceptionally(ex -> {
                    // Network failure is reported only in chat; the screen state is not touched.
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            if (this.field_22787.field_1724 != null) {
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c❌ Erreur réseau."), false);
                                this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15008, 1.0f, 1.0f);
                            }
                        });
                    }
                    return null;
                });
    }

    /**
     * Returns false for a null Pokémon, before playerData has loaded, or for an empty id.
     * Otherwise a match against any plot's plant or water id, or against any listed player key for
     * other machines, marks the Pokémon as busy and hides it from the selection list.
     */
    private boolean isPokemonAssigned(JsonObject p) {
        if (p == null || this.playerData == null) return false;
        String id = p.has("id") ? p.get("id").getAsString() : "";
        if (id == null || id.isEmpty())
            return false;

        for (JsonElement element : this.productionPlots) {
            JsonObject plot = element.getAsJsonObject();
            if (id.equals(PokeAdventureUi.getString(plot, "plant_pokemon_id"))
                    || id.equals(PokeAdventureUi.getString(plot, "water_pokemon_id"))) return true;
        }
        return isIdAssigned(id, "generator_pokemon_id") || isIdAssigned(id, "generator_pokemon_id1") ||
                isIdAssigned(id, "generator_pokemon_id2") || isIdAssigned(id, "generator_pokemon_id3") ||
                isIdAssigned(id, "atelier_pokemon_id1") || isIdAssigned(id, "atelier_pokemon_id2") ||
                isIdAssigned(id, "builders_barracks_pokemon_id1") || isIdAssigned(id, "builders_barracks_pokemon_id2") ||
                isIdAssigned(id, "builders_barracks_pokemon_id3") || isIdAssigned(id, "field_pokemon_plant_id") ||
                isIdAssigned(id, "field_pokemon_water_id") || isIdAssigned(id, "furnace_pokemon_id") ||
                isIdAssigned(id, "furnace_pokemon_id1") || isIdAssigned(id, "furnace_pokemon_id2") ||
                isIdAssigned(id, "furnace_pokemon_id3") || isIdAssigned(id, "mine_pokemon_id") ||
                isIdAssigned(id, "mine_pokemon_id1") || isIdAssigned(id, "mine_pokemon_id2") ||
                isIdAssigned(id, "mine_pokemon_id3") || isIdAssigned(id, "study_pokemon_id") ||
                isIdAssigned(id, "study_pokemon_id1") || isIdAssigned(id, "study_pokemon_id2") ||
                isIdAssigned(id, "study_pokemon_id3") || isIdAssigned(id, "nursery_pokemon_id1") ||
                isIdAssigned(id, "nursery_pokemon_id2") || isIdAssigned(id, "nursery_pokemon_id3") ||
                isIdAssigned(id, "nursery_pokemon_id4") || isIdAssigned(id, "nursery_pokemon_id5") ||
                isIdAssigned(id, "nursery_pokemon_id6");
    }

    /**
     * An absent key or a JSON null value counts as unassigned; otherwise the value's string form
     * must equal the id exactly.
     */
    private boolean isIdAssigned(String id, String field) {
        if (this.playerData.has(field) && !this.playerData.get(field).isJsonNull()) {
            return id.equals(this.playerData.get(field).getAsString());
        }
        return false;
    }

    /**
     * 16 × 16 source images drawn at 12 × 12 in the farming panel.
     */
    private static final net.minecraft.class_2960 TEX_APRICORN_RED = net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/apricorns_red.png");
    private static final net.minecraft.class_2960 TEX_APRICORN_BLUE = net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/apricorns_blue.png");
    private static final net.minecraft.class_2960 TEX_APRICORN_GREEN = net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/apricorns_green.png");

    /**
     * Draw order sets layering: backdrop, chat, dimming overlay, frame, resource bar, panels or
     * loading text, footer, upgrade modal, then super.renderContent. The tooltip is drawn last so
     * it sits above everything else.
     */
    @Override
    protected void renderContent(net.minecraft.class_332 ctx, int mx, int my, float delta) {
        if (parentScreen != null) {
            renderBackdrop(ctx, parentScreen, mx, my, delta);
        } else {
            method_25420(ctx, mx, my, delta);
        }

        renderMenuChat(ctx, mx, my, delta);

        int W = this.field_22789;
        int H = this.field_22790;

        ctx.method_25294(0, 0, W, H, 0x90000000);
        PokeAdventureUi.drawFrameContainer(ctx, this.field_22793, W, H, "🌾 MINI-CHAMPS DE CULTURE D'APRICORNS", 0xFF4CAF50);
        PokeAdventureUi.drawResourceBar(ctx, this.field_22793, W, this.playerData);

        if (this.isLoading) {
            ctx.method_25300(this.field_22793, "⏳ " + this.statusMsg, W / 2, H / 2, 0xFFE8F5E9);
        } else {
            this.renderPlotSummary(ctx);
            // Panels are clipped to the frame interior below its title strip; method_44380 follows
            // both panel calls.
            this.clip(ctx, this.fx() + 2, this.fy() + 28, this.fx() + this.fw() - 2,
                    this.fy() + this.fh() - 2);
            this.renderFarmingPanel(ctx, this.leftPanelX(), this.contentTop(), this.panelW(), this.panelH(), mx, my);
            this.renderManagementPanel(ctx, this.rightPanelX(), this.contentTop(), this.panelW(), this.panelH(), mx, my);
            ctx.method_44380();
        }

        PokeAdventureUi.drawFooter(ctx, this.field_22793, W, H, this.statusMsg);

        // The modal darkens the whole screen again over the panels, then draws the box at the same
        // centred rectangle that buildButtons and clickContent use.
        if (this.showUpgradePanel && !this.isLoading) {
            ctx.method_25294(0, 0, W, H, 0xD0000000);
            int boxW = 220, boxH = 150;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;

            ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxW, boxH, 6, 0xEE0B121A, 0xFF4CAF50, 1);

            int nextLvl = this.fieldLevel + 1;
            ctx.method_25300(this.field_22793, "🧪 AMÉLIORATION FERME", W / 2, boxY + 12, 0xFFFFA726);
            ctx.method_25300(this.field_22793, "Améliorer vers le Niveau " + nextLvl + " ?", W / 2, boxY + 32, 0xFFFFFFFF);

            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("field", nextLvl);

            ctx.method_25300(this.field_22793, "Coût :", W / 2, boxY + 48, 0xFFB0BEC5);
            PokeAdventureUi.drawCostLines(ctx, this.field_22793, cost, this.playerData, W / 2, boxY + 58);
        }

        super.renderContent(ctx, mx, my, delta);

        if (this.showUpgradePanel && !this.isLoading) {
            int boxW = 220, boxH = 150;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;

            // This rectangle is the confirm button's area: boxX + 10, boxY + 120, 95 by 20.
            if (mx >= boxX + 10 && mx < boxX + 105 && my >= boxY + 120 && my < boxY + 140) {
                renderUpgradeTooltip(ctx, mx, my, this.fieldLevel + 1);
            }
        }
    }

    /**
     * Always draws four cards. A card's state comes from the tile with the same plot_number in
     * fieldState, else BUILT when within fieldPlots and LOCKED otherwise; the selected card's
     * colour overrides the state colour.
     */
    private void renderPlotSummary(net.minecraft.class_332 ctx) {
        int width = (fw() - 30) / 4;
        int y = fy() + 34;
        for (int number = 1; number <= 4; number++) {
            JsonObject row = null;
            if (this.fieldState != null && this.fieldState.has("tiles")) {
                for (JsonElement element : this.fieldState.getAsJsonArray("tiles")) {
                    JsonObject candidate = element.getAsJsonObject();
                    if (candidate.has("plot_number") && !candidate.get("plot_number").isJsonNull()
                            && candidate.get("plot_number").getAsInt() == number) {
                        row = candidate;
                        break;
                    }
                }
            }
            String state = row == null ? (number <= this.fieldPlots ? "BUILT" : "LOCKED") : row.get("state").getAsString();
            int colour = number == this.selectedPlot ? 0xFFFFC107
                    : "BUILT".equals(state) ? 0xFF2E7D32
                    : "CONSTRUCTING".equals(state) ? 0xFFF9A825
                    : "AVAILABLE".equals(state) ? 0xFF558B2F : 0xFF455A64;
            // With fw 400 each card is 92 px wide, so card 3 starts at fx + 201; clickContent uses
            // the same formula.
            int x = fx() + 9 + (number - 1) * (width + 4);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, width, 18, 4, 0xDD142430, colour, 1);
            // The coordinate suffix needs a non-null "x" and then also reads "y".
            String position = row != null && row.has("x") && !row.get("x").isJsonNull()
                    ? " [" + row.get("x").getAsInt() + "," + row.get("y").getAsInt() + "]" : "";
            // Pending is looked up in productionPlots by plot number and shown only on BUILT
            // cards.
            int pending = 0;
            for (JsonElement element : this.productionPlots) {
                JsonObject plot = element.getAsJsonObject();
                if (PokeAdventureUi.getInt(plot, "plot_number", 0) == number)
                    pending = PokeAdventureUi.getInt(plot, "pending_red", 0)
                            + PokeAdventureUi.getInt(plot, "pending_blue", 0)
                            + PokeAdventureUi.getInt(plot, "pending_green", 0);
            }
            String label = "Champ " + number + position + " · " + ("BUILT".equals(state) ? "+" + pending
                    : "CONSTRUCTING".equals(state) ? "Travaux" : "AVAILABLE".equals(state) ? "Libre" : "Verrouillé");
            ctx.method_25300(this.field_22793, this.field_22793.method_27523(label, width - 6), x + width / 2, y + 5, 0xFFFFFFFF);
        }
    }

    /**
     * Lists what the next level unlocks for levels 2 to 5; any other level shows only the header
     * and cost. Height is 10 px per line plus 6, so level 2 with six lines is 66 px tall and
     * centred on the cursor at my - 33.
     */
    private void renderUpgradeTooltip(net.minecraft.class_332 ctx, int mx, int my, int nextLvl) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("§f§lAmélioration Mini-Champs (Niv. " + nextLvl + ")");
        lines.add("§7Débloque :");
        if (nextLvl == 2) {
            lines.add("§a• Apricorns Bleues 🔵 (+33% temps)");
            lines.add("§a• Plafond récolte : 40 max");
        } else if (nextLvl == 3) {
            lines.add("§a• Apricorns Vertes 🟢 (+77% temps)");
            lines.add("§a• Plafond récolte : 60 max");
        } else if (nextLvl == 4) {
            lines.add("§a• Plafond récolte : 80 max");
        } else if (nextLvl == 5) {
            lines.add("§a• Plafond récolte : 100 max");
            lines.add("§a• Vitesse globale : x2.0");
        }

        lines.add("§7🛠 Coût :");
        PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("field", nextLvl);
        lines.add("§e• " + cost.summary());

        // Width is set by the widest line plus 8 px of padding.
        int tw = 0;
        for (String line : lines)
            tw = Math.max(tw, this.field_22793.method_1727(line));
        int th = lines.size() * 10 + 6;

        int tx = mx + 12;
        int ty = my - th / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw + 8, th, 4, 0xF00B121A, 0xFF4CAF50, 1);
        for (int i = 0; i < lines.size(); i++) {
            ctx.method_51433(this.field_22793, lines.get(i), tx + 4, ty + 3 + i * 10, 0xFFFFFFFF, false);
        }
    }

    /**
     * Left panel: stocks, the selected plot's pending counts, and its two worker slots. Slot
     * positions y + 114 and y + 150, each 30 px tall, must match clickContent.
     */
    private void renderFarmingPanel(net.minecraft.class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xEE0B121A, 0xFF2E7D32, 1);

        ctx.method_51433(this.field_22793, "§6🌾 FERME Niv. " + fieldLevel + " §7/ 5  |  Parcelles : §a" + fieldPlots + " §7/ 4", x + 10, y + 12, 0xFFFFA726, false);

        // Stocks default to 0 before player data arrives or when a key is missing.
        int rS = this.playerData != null && this.playerData.has("apricorns_red") ? this.playerData.get("apricorns_red").getAsInt() : 0;
        int bS = this.playerData != null && this.playerData.has("apricorns_blue") ? this.playerData.get("apricorns_blue").getAsInt() : 0;
        int gS = this.playerData != null && this.playerData.has("apricorns_green") ? this.playerData.get("apricorns_green").getAsInt() : 0;

        ctx.method_51433(this.field_22793, "Noix: ", x + 10, y + 26, 0xFFE8F5E9, false);
        int ox = x + 40;
        ctx.method_25293(TEX_APRICORN_RED, ox, y + 24, 12, 12, 0, 0, 16, 16, 16, 16);
        ctx.method_51433(this.field_22793, String.valueOf(rS), ox + 15, y + 26, 0xFFE8F5E9, false);
        // Each icon advances by 15 + text width + 15, so a count of "7" at 6 px wide moves the
        // next icon 36 px right.
        ox += 15 + this.field_22793.method_1727(String.valueOf(rS)) + 15;

        ctx.method_25293(TEX_APRICORN_BLUE, ox, y + 24, 12, 12, 0, 0, 16, 16, 16, 16);
        ctx.method_51433(this.field_22793, String.valueOf(bS), ox + 15, y + 26, 0xFFE8F5E9, false);
        ox += 15 + this.field_22793.method_1727(String.valueOf(bS)) + 15;

        ctx.method_25293(TEX_APRICORN_GREEN, ox, y + 24, 12, 12, 0, 0, 16, 16, 16, 16);
        ctx.method_51433(this.field_22793, String.valueOf(gS), ox + 15, y + 26, 0xFFE8F5E9, false);

        int harvestY = y + 42;
        ctx.method_51433(this.field_22793, "🌱 RÉCOLTE EN ATTENTE :", x + 10, harvestY, 0xFFFFA726, false);

        ctx.method_25293(TEX_APRICORN_RED, x + 20, harvestY + 12, 12, 12, 0, 0, 16, 16, 16, 16);
        // Cap grows by 20 per level, e.g. level 3 gives 60, matching the caps listed in the
        // upgrade tooltip.
        int fieldCap = 20 * this.fieldLevel;
        ctx.method_51433(this.field_22793, "Rouges : +" + this.pendingRed + " / " + fieldCap, x + 36, harvestY + 14, 0xFFFF8A80, false);

        ctx.method_25293(TEX_APRICORN_BLUE, x + 20, harvestY + 24, 12, 12, 0, 0, 16, 16, 16, 16);
        // Blue needs level 2 and green level 3; below that the row shows a requirement in grey
        // instead of counts.
        ctx.method_51433(this.field_22793, this.fieldLevel >= 2 ? "Bleues : +" + this.pendingBlue + " / " + fieldCap : "Bleues (Ferme Niv. 2 requis)", x + 36, harvestY + 26, this.fieldLevel >= 2 ? 0xFF82B1FF : 0xFF777777, false);

        ctx.method_25293(TEX_APRICORN_GREEN, x + 20, harvestY + 36, 12, 12, 0, 0, 16, 16, 16, 16);
        ctx.method_51433(this.field_22793, this.fieldLevel >= 3 ? "Vertes : +" + this.pendingGreen + " / " + fieldCap : "Vertes (Ferme Niv. 3 requis)", x + 36, harvestY + 38, this.fieldLevel >= 3 ? 0xFFB9F6CA : 0xFF777777, false);

        int statusY = harvestY + 54;
        // Production is shown active only when both roles are filled on the selected plot.
        if (this.plantPoke != null && this.waterPoke != null) {
            ctx.method_51433(this.field_22793, "⚡ Production active.", x + 10, statusY, 0xFF81C784, false);
        } else {
            ctx.method_51433(this.field_22793, "⚠ Affectez les 2 pour produire.", x + 10, statusY, 0xFFFFB74D, false);
        }

        int slotH = 30;
        int slot1Y = y + 114;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, slot1Y, w - 20, slotH, 4, 0x204CAF50, 0x404CAF50, 1);

        if (this.plantPoke != null) {
            // The ✕ hover box is 12 px square inside the slot; clickContent checks only its x
            // range within the slot's rows.
            boolean hovCross = mx >= x + w - 25 && mx < x + w - 13 && my >= slot1Y + 9 && my < slot1Y + 21;
            // "shiny" is read as an integer, with 1 meaning shiny.
            boolean shiny = this.plantPoke.has("shiny") && this.plantPoke.get("shiny").getAsInt() == 1;
            this.drawPokemonIcon(ctx, this.plantPoke.get("species").getAsString(), shiny, x + 16, slot1Y + 3, 24);
            ctx.method_51433(this.field_22793, "🌱 " + this.plantPoke.get("species").getAsString() + " (N." + this.plantPoke.get("level").getAsInt() + ")", x + 44, slot1Y + 11, 0xFF81C784, false);
            ctx.method_51433(this.field_22793, hovCross ? "§c✕" : "§7✕", x + w - 23, slot1Y + 11, 0xFFFFFFFF, false);
        } else {
            boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= slot1Y && my < slot1Y + slotH;
            ctx.method_25294(x + 12, slot1Y + 2, x + w - 12, slot1Y + slotH - 2, hov ? 0x304CAF50 : 0x104CAF50);
            ctx.method_51433(this.field_22793, "➕ 🌱 Placer un Planteur", x + 16, slot1Y + 11, 0xFFB0BEC5, false);
        }

        int slot2Y = y + 150;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, slot2Y, w - 20, slotH, 4, 0x2000C8FF, 0x4000C8FF, 1);

        if (this.waterPoke != null) {
            boolean hovCross = mx >= x + w - 25 && mx < x + w - 13 && my >= slot2Y + 9 && my < slot2Y + 21;
            boolean shiny = this.waterPoke.has("shiny") && this.waterPoke.get("shiny").getAsInt() == 1;
            this.drawPokemonIcon(ctx, this.waterPoke.get("species").getAsString(), shiny, x + 16, slot2Y + 3, 24);
            ctx.method_51433(this.field_22793, "💧 " + this.waterPoke.get("species").getAsString() + " (N." + this.waterPoke.get("level").getAsInt() + ")", x + 44, slot2Y + 11, 0xFF80D8FF, false);
            ctx.method_51433(this.field_22793, hovCross ? "§c✕" : "§7✕", x + w - 23, slot2Y + 11, 0xFFFFFFFF, false);
        } else {
            boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= slot2Y && my < slot2Y + slotH;
            ctx.method_25294(x + 12, slot2Y + 2, x + w - 12, slot2Y + slotH - 2, hov ? 0x3000C8FF : 0x1000C8FF);
            ctx.method_51433(this.field_22793, "➕ 💧 Placer un Arroseur", x + 16, slot2Y + 11, 0xFFB0BEC5, false);
        }
    }

    /**
     * Right panel with two modes. Plain mode lists up to 8 Pokémon whose slot_index is negative,
     * assigned or not. Selection mode also skips assigned ones and highlights the hovered row,
     * placing rows 16 px apart from y + 32 for clickContent to mirror.
     */
    private void renderManagementPanel(net.minecraft.class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xEE0B121A, 0xFF2E7D32, 1);

        if (this.assigningRole.isEmpty()) {
            ctx.method_51433(this.field_22793, "§6⚙ ACTEURS DES CHAMPS", x + 10, y + 12, 0xFFFFA726, false);
            int py = y + 32;
            int count = 0;
            for (JsonObject p : this.pokemonsList) {
                // Pokémon with slot_index of 0 or more are skipped, so only entries with a
                // negative index are listed.
                if (p.get("slot_index").getAsInt() >= 0)
                    continue;

                String species = p.get("species").getAsString();
                int level = p.get("level").getAsInt();
                boolean shiny = p.has("shiny") && p.get("shiny").getAsInt() == 1;

                this.drawPokemonIcon(ctx, species, shiny, x + 16, py + 1, 12);
                ctx.method_51433(this.field_22793, (shiny ? "✨ " : "") + species + " (Niv." + level + ")", x + 32, py + 3, 0xFFB0BEC5, false);

                py += 16;
                count++;
                if (count >= 8)
                    break;
            }

            // Shown when nothing passed the filters, directly under the title.
            if (count == 0) {
                ctx.method_51433(this.field_22793, "§8Aucun Pokémon libre dans le PC.", x + 16, py, 0xFF888888, false);
            }
        } else {
            ctx.method_51433(this.field_22793, "§6➕ SÉLECTIONNER UN ACTEUR", x + 10, y + 12, 0xFFFFA726, false);
            int py = y + 32;
            int count = 0;
            for (JsonObject p : this.pokemonsList) {
                // This filter and the 8-row cap must stay identical to clickContent's loop, or a
                // click would pick a different Pokémon than the row shown.
                if (p.get("slot_index").getAsInt() >= 0 || this.isPokemonAssigned(p))
                    continue;

                String species = p.get("species").getAsString();
                int level = p.get("level").getAsInt();
                boolean shiny = p.has("shiny") && p.get("shiny").getAsInt() == 1;

                boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= py && my < py + 14;
                ctx.method_25294(x + 10, py, x + w - 10, py + 14, hov ? 0x404CAF50 : 0x204CAF50);

                this.drawPokemonIcon(ctx, species, shiny, x + 16, py + 1, 12);
                ctx.method_51433(this.field_22793, (shiny ? "✨ " : "") + species + " (Niv." + level + ")", x + 32, py + 3, hov ? 0xFFFFD54F : 0xFFFFFFFF, false);

                py += 16;
                count++;
                if (count >= 8)
                    break;
            }

            if (count == 0) {
                ctx.method_51433(this.field_22793, "§8Aucun Pokémon libre dans le PC.", x + 16, py, 0xFF888888, false);
            }
        }
    }

    /**
     * Handles clicks in priority order: the upgrade modal, plot cards, the plant slot, the water
     * slot, the selection list, then super. Each handled click returns true so later checks do not
     * also fire.
     */
    @Override
    protected boolean clickContent(double mx, double my, int button) {
        if (this.showUpgradePanel) {
            int boxW = 220, boxH = 150;
            int boxX = (this.field_22789 - boxW) / 2;
            int boxY = (this.field_22790 - boxH) / 2;
            // Outside the box the click closes the modal with a sound and is consumed; inside it
            // goes to super so Confirm and Cancel still respond.
            if (mx < boxX || mx >= boxX + boxW || my < boxY || my >= boxY + boxH) {
                this.showUpgradePanel = false;
                this.buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), net.velneza.pokeadventure.PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
            return super.clickContent(mx, my, button);
        }

        int plotWidth = (this.fw() - 30) / 4;
        int plotY = this.fy() + 34;
        if (my >= plotY && my < plotY + 18) {
            // Only built plots, 1..fieldPlots, are selectable, although four cards are drawn;
            // changing plots also leaves selection mode.
            for (int number = 1; number <= this.fieldPlots; number++) {
                int plotX = this.fx() + 9 + (number - 1) * (plotWidth + 4);
                if (mx >= plotX && mx < plotX + plotWidth) {
                    this.selectedPlot = number;
                    this.assigningRole = "";
                    this.applySelectedPlot();
                    this.buildButtons();
                    return true;
                }
            }
        }

        int lx = this.leftPanelX(), ly = this.contentTop(), lw = this.panelW();
        int slot1Y = ly + 114;
        int slot2Y = ly + 150;
        int slotH = 30;

        // An empty slot enters selection mode for its role; a filled slot reacts only on its ✕
        // column, and other clicks on it fall through to later checks.
        if (my >= slot1Y && my < slot1Y + slotH && mx >= lx + 10 && mx < lx + lw - 10) {
            if (this.plantPoke == null) {
                this.assigningRole = "plant";
                this.buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), 0.5f, 1.0f);
                }
                return true;
            }
            int crossMinX = lx + lw - 25;
            int crossMaxX = lx + lw - 13;
            if (mx >= crossMinX && mx < crossMaxX) {
                // Empty id asks the backend to remove the plant worker from the selected plot.
                this.assignPokemon("", "plant");
                return true;
            }
        }

        if (my >= slot2Y && my < slot2Y + slotH && mx >= lx + 10 && mx < lx + lw - 10) {
            if (this.waterPoke == null) {
                this.assigningRole = "water";
                this.buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), 0.5f, 1.0f);
                }
                return true;
            }
            int crossMinX = lx + lw - 25;
            int crossMaxX = lx + lw - 13;
            if (mx >= crossMinX && mx < crossMaxX) {
                // Empty id asks the backend to remove the water worker from the selected plot.
                this.assignPokemon("", "water");
                return true;
            }
        }

        if (!this.assigningRole.isEmpty()) {
            int x = this.rightPanelX(), y = this.contentTop(), w = this.panelW();
            // Rows start where renderManagementPanel draws them
            int py = y + 32;
            int count = 0;
            for (JsonObject p : this.pokemonsList) {
                if (p.get("slot_index").getAsInt() >= 0)
                    continue;
                // The id is read before the assignment filter, so every negative-index entry needs
                // an "id" here even when it is later skipped.
                String id = p.get("id").getAsString();
                if (this.isPokemonAssigned(p))
                    continue;

                // Row hit box is 14 px tall within the 16 px pitch, so the 2 px gaps between rows
                // pick nothing.
                if (mx >= x + 10 && mx < x + w - 10 && my >= py && my < py + 14) {
                    this.assignPokemon(id, this.assigningRole);
                    return true;
                }
                py += 16;
                count++;
                if (count >= 8)
                    break;
            }
        }

        return super.clickContent(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 256 returns to the parent screen instead of the default handling; other keys go
        // to the chat helper first, then super.
        if (keyCode == 256) {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(this.parentScreen);
            }
            return true;
        }
        if (PokeAdventureChatHelper.handleChatKeyPress(this, this.field_22787, keyCode, scanCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    /**
     * Button drawn with the screen's own style; colours depend on field_22763, which buildButtons
     * sets from affordability and harvest state, and on hover. Nothing is drawn while field_22764
     * is false.
     */
    public static class ModernButton extends net.minecraft.class_4185 {
        public ModernButton(int x, int y, int width, int height, net.minecraft.class_2561 message,
                net.minecraft.class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }

        @Override
        public void method_48579(net.minecraft.class_332 ctx, int mx, int my, float delta) {
            if (!this.field_22764)
                return;
            boolean hovered = this.method_49606();
            int bg = !this.field_22763 ? 0x10FFFFFF : hovered ? 0x404CAF50 : 0x204CAF50;
            int border = !this.field_22763 ? 0x15FFFFFF : hovered ? 0xFF81C784 : 0x6081C784;
            int textCol = !this.field_22763 ? 0xFF8A9BB8 : hovered ? 0xFFFFFFFF : 0xFFE8F5E9;
            ModernRenderer.drawLayeredGlassCard(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg);
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, 0x00000000, border, 1);
            // Text is centred by measured width and an 8 px line height, so a 20 px button places
            // text 6 px from its top.
            int tw = net.minecraft.class_310.method_1551().field_1772.method_27525(this.method_25369());
            ctx.method_51439(net.minecraft.class_310.method_1551().field_1772, this.method_25369(),
                    this.method_46426() + (this.field_22758 - tw) / 2, this.method_46427() + (this.field_22759 - 8) / 2,
                    textCol, false);
        }
    }
}
