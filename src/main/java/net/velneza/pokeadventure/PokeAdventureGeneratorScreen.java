/*
 * Drives a client-side screen for a laboratory energy generator that is backed by a remote HTTP
 * service. On open, it requests the player status, then the generator details, and only then
 * clears the loading flag and rebuilds the buttons. Every action (assign or clear a worker,
 * collect energy, upgrade) posts to the service and re-runs that same two-step refresh on success,
 * so the cached JSON fields are replaced rather than edited locally. Server callbacks are handed
 * to the client thread through execute before they touch screen state. Rendering and click
 * handling recompute the same pixel geometry independently, so any layout change must be made in
 * both places.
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
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Écran de gestion de la Centrale Énergétique du Laboratoire (Générateur).
 * Gère 3 slots d'ouvriers avec affichage d'icônes sprites.
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureGeneratorScreen extends PokeAdventureMenuScreen {

    /**
     * Screen to return to on close or Escape; when not null it is also drawn as the backdrop
     * behind this screen.
     */
    private final class_437 parentScreen;

    // Cache de données synchronisées depuis le serveur
    private JsonObject playerData = null;
    /**
     * Worker in generator slot 1, taken from the generator status response; null means the slot is
     * empty, and a non-null value also hides that Pokémon from the candidate list.
     */
    private JsonObject generatorPoke1 = null;
    private JsonObject generatorPoke2 = null;
    private JsonObject generatorPoke3 = null;
    /**
     * One-based slot number that the candidate list assigns into; it is sent unchanged as
     * slot_index, so slot 1 is sent as 1, not 0.
     */
    private int activeAssigningSlot = 1;
    /**
     * Switches the right panel from the staff overview to the candidate picker; the left-slot
     * click sets it, and the cancel control or a completed pick clears it.
     */
    private boolean showSelectPanel = false;
    
    // Données de génération
    private int generatorLevel = 1;
    /**
     * Energy waiting to be collected; it fills the gauge and controls whether the collect button
     * exists.
     */
    private int pendingEnergy = 0;
    /**
     * Server multiplier applied to every speed figure; it keeps its previous value when a response
     * leaves it out.
     */
    private double speedMult = 1.0;
    /**
     * Gauge maximum; it is only overwritten when the response carries energy_cap.
     */
    private int energyCap = 100;
    /**
     * Player roster from the status call, kept in the order the server returns it; it is cleared
     * and refilled only when a pokemons array is present.
     */
    private final List<JsonObject> pokemonsList = new ArrayList<>();
    
    /**
     * Starts true so the first frames show only the status text; while it is set, buildButtons
     * adds nothing and assignPokemon refuses to send.
     */
    private boolean isLoading = true;
    private String statusMsg = "Connexion à la centrale...";
    private long animTicks = 0;

    /**
     * Upgrade confirmation modal; while it is set, buildButtons offers only confirm and cancel,
     * and clickContent ignores the panels underneath.
     */
    private boolean showUpgradePanel = false;

    /**
     * The title text is handed to the base menu screen; nothing is fetched until initContent runs.
     */
    public PokeAdventureGeneratorScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Poke-Adventure — Centrale Énergétique"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void initContent() {
        // Buttons are built first, but while isLoading is true this adds nothing; the real set
        // appears once fetchGeneratorDetails succeeds and calls buildButtons again.
        super.initContent();
        buildButtons();
        fetchStatus();
    }

    /**
     * Frame geometry is recomputed from the current screen size on every call, so a resize needs
     * no cached values to be refreshed.
     */
    private int fx() {
        return PokeAdventureUi.frameX(field_22789);
    }

    private int fy() {
        return PokeAdventureUi.frameY(field_22790);
    }

    private int fw() {
        return PokeAdventureUi.frameW(field_22789);
    }

    private int fh() {
        return PokeAdventureUi.frameH(field_22790);
    }

    /**
     * Both panels start 58 pixels below the frame top, and clickContent uses the same origin for
     * its hit tests.
     */
    private int contentTop() {
        return fy() + 58;
    }

    private int leftPanelX() {
        return fx() + 12;
    }

    /**
     * Splits the frame width into two equal panels with 12-pixel outer margins and a 10-pixel gap;
     * for example, a 400-pixel frame gives (400 - 34) / 2 = 183, with the left panel at +12 and
     * the right at +12 + 183 + 10 = +205.
     */
    private int panelW() {
        return (fw() - 34) / 2;
    }

    private int rightPanelX() {
        return leftPanelX() + panelW() + 10;
    }

    /**
     * The panel height never drops below 140 pixels, so on a frame 220 pixels tall (220 - 106 =
     * 114) the panels still get 140 and rely on clipping.
     */
    private int panelH() {
        return Math.max(140, fh() - 106);
    }

    /**
     * Rebuilds the whole widget set from current state; it is called after every toggle or
     * refresh, so it first clears the existing widgets to avoid stacking duplicates.
     */
    private void buildButtons() {
        this.method_37067();
        // While loading, the screen has no buttons at all, not even close; Escape in the key
        // handler remains the way out.
        if (isLoading) return;
        
        // The modal replaces every other button, so the collect and upgrade buttons cannot be
        // pressed behind the overlay.
        if (showUpgradePanel) {
            int boxW = 220;
            int boxH = 150;
            // The box is centred on the whole screen, not the frame; renderContent and
            // clickContent repeat the 220×150 size and these offsets, so all three must change
            // together.
            int boxX = (field_22789 - boxW) / 2;
            int boxY = (field_22790 - boxH) / 2;
            
            int nextLvl = generatorLevel + 1;
            // The cost is for the next level; for example, at generatorLevel 2 the level-3 price
            // is looked up.
            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("generator", nextLvl);
            
            boolean hasEnough = cost.affordable(playerData);
            
            // Confirm sends the upgrade and closes the modal straight away without waiting for the
            // reply; the refreshed level arrives later through upgradeGenerator's own fetchStatus.
            class_4185 confirmBtn = new ModernGeneratorButton(boxX + 10, boxY + 120, 95, 20, class_2561.method_43470("Oui, améliorer"), btn -> {
                upgradeGenerator();
                showUpgradePanel = false;
                buildButtons();
            });
            // The confirm button is disabled when the cached player data cannot cover the cost,
            // and ModernGeneratorButton then draws it in dim colours.
            confirmBtn.field_22763 = hasEnough;
            method_37063(confirmBtn);
            
            method_37063(new ModernGeneratorButton(boxX + 115, boxY + 120, 95, 20, class_2561.method_43470("Annuler"), btn -> {
                showUpgradePanel = false;
                buildButtons();
            }));
            return;
        }
        
        int lx = leftPanelX();
        // Action buttons sit 6 pixels under the bottom of both panels.
        int btnY = contentTop() + panelH() + 6;
        
        // Fermer
        method_37063(new ModernGeneratorButton(fx() + fw() - 100, fy() + fh() - 26, 90, 20, class_2561.method_43470("✕ Fermer"), btn -> {
            // The client reference can be null if the screen is not attached, in which case the
            // click does nothing.
            if (field_22787 != null) {
                field_22787.method_1507(parentScreen);
            }
        }));
        
        // Action: Collecter de l'énergie si disponible
        if (pendingEnergy > 0) {
            // Spans both panels (frame width minus the two 12-pixel margins) and shows the amount
            // from the last refresh, not a live value.
            method_37063(new ModernGeneratorButton(lx, btnY, fw() - 24, 20, class_2561.method_43470("⚡ Collecter " + pendingEnergy + " Énergie"), btn -> {
                collectEnergy();
            }));
        }
        
        // Action: Améliorer le générateur
        if (generatorLevel < 5) {
            // Hidden once the generator reaches level 5; it shares the bottom row with the close
            // button, on the opposite side.
            method_37063(new ModernGeneratorButton(fx() + 12, fy() + fh() - 26, 90, 20, class_2561.method_43470("🧪 Améliorer"), btn -> {
                showUpgradePanel = true;
                buildButtons(); // Construire les boutons de confirmation du panneau contextuel
            }));
        }
    }

    /**
     * First step of the refresh chain; on success it hands over to fetchGeneratorDetails, and any
     * failure sets a status message and clears isLoading so the error text replaces the spinner.
     */
    private void fetchStatus() {
        isLoading = true;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        
        // The player UUID and display name travel as query parameters.
        String urlStatus = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/status?uuid=" + uuid + "&username=" + mc.field_1724.method_5477().getString();
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(urlStatus)).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    // Runs on the HTTP completion thread; without a client reference there is no
                    // thread to hand the work to, so the result is dropped.
                    if (field_22787 == null) return;
                    // State is only touched inside execute, so fields read by render and click
                    // code are never changed off the client thread.
                    field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // A missing or false success flag counts as failure; in that case the
                            // generator details are not requested.
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                // A null player keeps the previous snapshot instead of erasing it.
                                if (obj.has("player") && !obj.get("player").isJsonNull()) {
                                    playerData = obj.getAsJsonObject("player");
                                }
                                if (obj.has("pokemons") && obj.get("pokemons").isJsonArray()) {
                                    JsonArray pokemons = obj.getAsJsonArray("pokemons");
                                    // The roster is replaced in full; non-object array entries are
                                    // skipped.
                                    pokemonsList.clear();
                                    for (JsonElement el : pokemons) {
                                        if (el.isJsonObject()) {
                                            pokemonsList.add(el.getAsJsonObject());
                                        }
                                    }
                                }
                                // Charger les détails de la centrale
                                fetchGeneratorDetails();
                            } else {
                                statusMsg = "Erreur du serveur d'aventure.";
                                isLoading = false;
                            }
                        } catch (Exception e) {
                            // A body that does not parse as a JSON object lands here.
                            statusMsg = "Erreur de synchronisation.";
                            isLoading = false;
                        }
                    });
                })
                .exceptionally(ex -> {
                    // Network failures also leave loading mode, so the footer can show the
                    // message.
                    if (field_22787 != null) field_22787.execute(() -> {
                        isLoading = false;
                        statusMsg = "Erreur réseau.";
                    });
                    return null;
                });
    }

    /**
     * Second step of the chain, reached only after a successful status call; on success it is the
     * step that clears isLoading and rebuilds the buttons.
     */
    private void fetchGeneratorDetails() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        
        String urlGen = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/generator/status?uuid=" + uuid;
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(urlGen)).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                // Missing integer fields fall back to level 1 and 0 pending
                                // energy.
                                generatorLevel = PokeAdventureUi.getInt(obj, "generator_level", 1);
                                pendingEnergy = PokeAdventureUi.getInt(obj, "pending_energy", 0);
                                if (obj.has("speed_mult")) speedMult = obj.get("speed_mult").getAsDouble();
                                if (obj.has("energy_cap")) energyCap = PokeAdventureUi.getInt(obj, "energy_cap", 100);
                                
                                // Récupérer les affectations
                                if (obj.has("pokemon1") && !obj.get("pokemon1").isJsonNull() && obj.get("pokemon1").isJsonObject()) {
                                    generatorPoke1 = obj.getAsJsonObject("pokemon1");
                                } else generatorPoke1 = null;
                                
                                if (obj.has("pokemon2") && !obj.get("pokemon2").isJsonNull() && obj.get("pokemon2").isJsonObject()) {
                                    generatorPoke2 = obj.getAsJsonObject("pokemon2");
                                } else generatorPoke2 = null;
                                
                                if (obj.has("pokemon3") && !obj.get("pokemon3").isJsonNull() && obj.get("pokemon3").isJsonObject()) {
                                    generatorPoke3 = obj.getAsJsonObject("pokemon3");
                                } else generatorPoke3 = null;
                                
                                isLoading = false;
                                statusMsg = "Centrale synchronisée.";
                                // Rebuilding now makes the collect button appear only if
                                // pendingEnergy > 0 and the upgrade button only below level 5.
                                buildButtons();
                            } else {
                                statusMsg = "Données centrale indisponibles.";
                                isLoading = false;
                            }
                        } catch (Exception e) {
                            statusMsg = "Erreur de lecture centrale.";
                            isLoading = false;
                        }
                    });
                })
                .exceptionally(ex -> {
                    if (field_22787 != null) field_22787.execute(() -> {
                        isLoading = false;
                        statusMsg = "Erreur réseau centrale.";
                    });
                    return null;
                });
    }

    /**
     * Sends a slot change; an empty pokemonId clears slot slotIdx, which is one-based, and a
     * non-empty id places that Pokémon in it.
     */
    private void assignPokemon(String pokemonId, int slotIdx) {
        // Blocks a second request while one is in flight, since isLoading is set below before
        // sending.
        if (isLoading) return;
        // Refuses to move the only team member out of the team; blank ids skip this check because
        // clearing a slot takes nobody from the team.
        if (!pokemonId.isBlank() && pokemonsList.stream().anyMatch(p -> pokemonId.equals(PokeAdventureUi.getString(p, "id", "")) && lastTeamPokemon(p))) {
            statusMsg = "Gardez au moins un Pokémon dans votre équipe."; return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/generator/assign";
        
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("request_id", UUID.randomUUID().toString());
        // Level and revision values come from the last player snapshot; the revision keys are
        // copied only when that snapshot has them.
        body.addProperty("expected_machine_level", PokeAdventureUi.getInt(playerData, "generator_level", 0));
        if (playerData != null && playerData.has("construction_revision")) body.add("expected_construction_revision", playerData.get("construction_revision"));
        body.addProperty("pokemon_id", pokemonId);
        body.addProperty("slot_index", slotIdx);
        body.addProperty("request_id", UUID.randomUUID().toString());
        if (playerData != null && playerData.has("assignment_revision")) body.add("expected_assignment_revision", playerData.get("assignment_revision"));
        
        // From here until the reply, the panels show the status text and further assignments are
        // rejected.
        isLoading = true;
        
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        isLoading = false;
                        // Any 2xx status counts as success: it plays a sound and re-runs the full
                        // refresh instead of editing the slots locally.
                        if (res.statusCode() >= 200 && res.statusCode() < 300) {
                            if (field_22787.field_1724 != null) {
                                field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14962, PokeAdventureAudio.effects(1.0f), 1.3f);
                            }
                            fetchStatus();
                        } else {
                            try {
                                // A failure body is expected to carry an error string; if it does
                                // not parse or has no such key, the generic message is used.
                                statusMsg = JsonParser.parseString(res.body()).getAsJsonObject().get("error").getAsString();
                            } catch (Exception ignored) { statusMsg = "Affectation impossible."; }
                        }
                    });
                })
                .exceptionally(error -> {
                    // The outcome is unknown after a transport error, so the screen resyncs from
                    // the server rather than assuming either result.
                    if (field_22787 != null) field_22787.execute(() -> {
                        statusMsg = "Erreur réseau : affectation non confirmée, actualisation…";
                        fetchStatus();
                    });
                    return null;
                });
    }

    /**
     * True only for a team member (slot_index ≥ 0) when at most one roster entry is in the team;
     * for example, with team slots 0 and 2 both filled, neither is the last, but with only slot 0
     * filled, that one is.
     */
    private boolean lastTeamPokemon(JsonObject pokemon) {
        return PokeAdventureUi.getInt(pokemon, "slot_index", -1) >= 0
                && pokemonsList.stream().filter(p -> PokeAdventureUi.getInt(p, "slot_index", -1) >= 0).count() <= 1;
    }
    /**
     * Id of a team Pokémon waiting for a second, confirming click; the empty string means none is
     * pending.
     */
    private String pendingTeamAssignId = "", pendingTeamAssignName = "";
    /**
     * A Pokémon counts as a team member when its slot_index is zero or more; a missing index reads
     * as -1.
     */
    private boolean fromTeam(JsonObject pokemon) { return PokeAdventureUi.getInt(pokemon, "slot_index", -1) >= 0; }
    /**
     * Orders candidates with team members first (key 0) and the rest after (key 1); the sort is
     * stable, so the server's order is kept inside each group.
     */
    private List<JsonObject> workerCandidates() {
        return pokemonsList.stream().sorted(Comparator.comparingInt(p -> PokeAdventureUi.getInt(p, "slot_index", -1) >= 0 ? 0 : 1)).toList();
    }

    /**
     * Asks the server to pay out the buffer; the amount comes from the reply's collected field,
     * defaulting to 0, and is shown in chat before a full refresh.
     */
    private void collectEnergy() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/generator/collect";
        
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // An unsuccessful reply or a parse error is ignored silently, with no
                            // status message or refresh.
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                int collected = PokeAdventureUi.getInt(obj, "collected", 0);
                                if (field_22787.field_1724 != null) {
                                    field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14865, PokeAdventureAudio.effects(0.4f), 1.5f);
                                    field_22787.field_1724.method_7353(class_2561.method_43470("§e⚡ +" + collected + " Énergie naturelle récoltée !"), false);
                                }
                                fetchStatus();
                            }
                        } catch (Exception ignored) {}
                    });
                });
    }

    /**
     * Requests the next level; the reply is treated as a failure only if it has an error key, and
     * otherwise the new level, multiplier and capacity come from the follow-up refresh.
     */
    private void upgradeGenerator() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/generator/upgrade";
        
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.has("error")) {
                                if (field_22787.field_1724 != null) {
                                    // The server's error text is shown in chat in red, with a
                                    // fallback when the value cannot be read.
                                    field_22787.field_1724.method_7353(class_2561.method_43470("§c" + PokeAdventureUi.getString(obj, "error", "Erreur d'amélioration")), false);
                                    field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                                }
                            } else {
                                if (field_22787.field_1724 != null) {
                                    field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15195, PokeAdventureAudio.effects(0.8f), 1.2f);
                                    field_22787.field_1724.method_7353(class_2561.method_43470("§a⚡ Centrale améliorée ! Niveau de production augmenté !"), false);
                                }
                                fetchStatus();
                            }
                        } catch (Exception ignored) {}
                    });
                });
    }

    /**
     * Checks the id against every machine's worker fields in the player snapshot, so a Pokémon
     * busy in any machine is left out of the candidate list; with no snapshot or no id, it is
     * never treated as assigned.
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
               isIdAssigned(id, "field_pokemon_plant_id") ||
               isIdAssigned(id, "field_pokemon_water_id") ||
               isIdAssigned(id, "furnace_pokemon_id") ||
               isIdAssigned(id, "mine_pokemon_id") ||
               isIdAssigned(id, "study_pokemon_id");
    }

    /**
     * A missing or JSON-null field never matches, so empty machine slots do not count.
     */
    private boolean isIdAssigned(String id, String field) {
        if (playerData.has(field) && !playerData.get(field).isJsonNull()) {
            return id.equals(playerData.get(field).getAsString());
        }
        return false;
    }

    /**
     * Draw order matters: backdrop, dim overlay, frame, resource bar, panels or loading text,
     * footer, then the modal before the base content call, and the upgrade tooltip after it so the
     * tooltip lands on top.
     */
    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        if (parentScreen != null) renderBackdrop(ctx, parentScreen, mx, my, delta);
        else method_25420(ctx, mx, my, delta);
        renderMenuChat(ctx, mx, my, delta);
        int W = field_22789, H = field_22790;

        // A translucent black layer over the whole screen darkens the backdrop.
        ctx.method_25294(0, 0, W, H, 0x90000000);
        PokeAdventureUi.drawFrameContainer(ctx, field_22793, W, H, "⚡ CENTRALE ÉNERGÉTIQUE DU LABORATOIRE", 0xFFFFCA28);
        PokeAdventureUi.drawResourceBar(ctx, field_22793, W, playerData);

        if (isLoading) {
            ctx.method_25300(field_22793, "⏳ " + statusMsg, W / 2, H / 2, 0xFFE1F5FE);
        } else {
            // The panels are clipped to the frame interior, from 28 pixels under its top to 2
            // pixels inside each edge, so rows beyond panelH cannot spill out.
            clip(ctx, fx() + 2, fy() + 28, fx() + fw() - 2, fy() + fh() - 2);
            renderGeneratorPanel(ctx, leftPanelX(), contentTop(), panelW(), panelH(), mx, my);
            renderPokemonPanel(ctx, rightPanelX(), contentTop(), panelW(), panelH(), mx, my);
            // Ends the clipping before the footer and modal are drawn, since those cover the full
            // screen.
            ctx.method_44380();
        }
        PokeAdventureUi.drawFooter(ctx, field_22793, W, H, statusMsg);

        // A second, darker overlay dims everything under the modal; it is skipped while loading
        // even if the flag is set.
        if (showUpgradePanel && !isLoading) {
            ctx.method_25294(0, 0, W, H, 0xD0000000);
            
            int boxW = 220;
            int boxH = 150;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;
            
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxW, boxH, 6, 0xEE0B121A, 0xFF00C8FF, 1);
            
            int nextLvl = generatorLevel + 1;
            ctx.method_25300(field_22793, "🧪 AMÉLIORATION CENTRALE", W / 2, boxY + 12, 0xFFFFA726);
            ctx.method_25300(field_22793, "Améliorer vers le Niveau " + nextLvl + " ?", W / 2, boxY + 32, 0xFFFFFFFF);
            
            // Cost lines are drawn against the cached player data so each one can reflect whether
            // it is affordable.
            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("generator", nextLvl);
            ctx.method_25300(field_22793, "Coût :", W / 2, boxY + 48, 0xFFB0BEC5);
            PokeAdventureUi.drawCostLines(ctx, field_22793, cost, playerData, W / 2, boxY + 58);
        }
        
        super.renderContent(ctx, mx, my, delta);
        
        // The tooltip hit test repeats the confirm button's placement (boxX + 10, boxY + 120,
        // 95×20) by hand; it shows even when that button is disabled.
        if (showUpgradePanel && !isLoading) {
            int boxW = 220;
            int boxH = 150;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;
            int yesBtnX = boxX + 10;
            int yesBtnY = boxY + 120;
            int yesBtnW = 95;
            int yesBtnH = 20;
            if (mx >= yesBtnX && mx < yesBtnX + yesBtnW && my >= yesBtnY && my < yesBtnY + yesBtnH) {
                renderUpgradeTooltip(ctx, mx, my, generatorLevel + 1);
            }
        }
    }

    /**
     * The tooltip text for each level is fixed in code and does not read speedMult or energyCap;
     * levels outside 2–5 get only the heading and the cost.
     */
    private void renderUpgradeTooltip(class_332 ctx, int mx, int my, int nextLvl) {
        List<String> lines = new ArrayList<>();
        lines.add("§f§lAmélioration Centrale (Niv. " + nextLvl + ")");
        lines.add("§7Débloque :");
        if (nextLvl == 2) {
            lines.add("§a• Vitesse production : x1.5");
            lines.add("§a• Capacité : 100 Énergie");
        } else if (nextLvl == 3) {
            lines.add("§a• Vitesse production : x2.0");
            lines.add("§a• Capacité : 150 Énergie");
            lines.add("§a• Slots ouvriers : +1 (Max 2)");
        } else if (nextLvl == 4) {
            lines.add("§a• Vitesse production : x2.5");
            lines.add("§a• Capacité : 200 Énergie");
        } else if (nextLvl == 5) {
            lines.add("§a• Vitesse production : x3.0");
            lines.add("§a• Capacité : 250 Énergie");
            lines.add("§a• Slots ouvriers : +1 (Max 3)");
        }
        
        lines.add("§7🛠 Coût :");
        PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("generator", nextLvl);
        lines.add("§e• " + cost.summary());
        
        // The box width follows the widest line in font pixels, plus 4 pixels of padding on each
        // side.
        int tw = 0;
        for (String line : lines) {
            tw = Math.max(tw, field_22793.method_1727(line));
        }
        // Lines are 10 pixels apart with 6 pixels of padding; for example, 6 lines give a 66-pixel
        // box placed 33 pixels above the cursor so it is vertically centred there.
        int th = lines.size() * 10 + 6;
        
        int tx = mx + 12;
        int ty = my - (th / 2);
        
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw + 8, th, 4, 0xF00B121A, 0xFF00C8FF, 1);
        for (int i = 0; i < lines.size(); i++) {
            ctx.method_51433(field_22793, lines.get(i), tx + 4, ty + 3 + i * 10, 0xFFFFFFFF, false);
        }
    }

    /**
     * Left panel: level pips, computed speed, the energy gauge and three worker slots whose rows
     * clickContent hit-tests at the same offsets.
     */
    private void renderGeneratorPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xEE0B121A, 0xFF00C8FF, 1);
        
        // Titre Statut
        ctx.method_51433(field_22793, "§6⚡ STATUT DU GÉNÉRATEUR", x + 10, y + 12, 0xFFFFA726, false);
        
        // Barres de niveau
        StringBuilder levelBars = new StringBuilder();
        // Five pips, one lit for each reached level; at level 3 this gives three lit and two
        // unlit.
        for (int i = 1; i <= 5; i++) {
            if (i <= generatorLevel) levelBars.append("⚡ ");
            else levelBars.append("🔌 ");
        }
        ctx.method_51433(field_22793, "Palier: " + levelBars + " §7(Niv. " + generatorLevel + "/5)", x + 10, y + 26, 0xFFFFFFFF, false);
        
        // Statistiques de vitesse (3 slots affectés)
        double totalSpeed = 0.0;
        // The speed base is the sum of the assigned workers' levels; each cached slot object is
        // expected to carry a level field.
        if (generatorPoke1 != null) totalSpeed += generatorPoke1.get("level").getAsInt();
        if (generatorPoke2 != null) totalSpeed += generatorPoke2.get("level").getAsInt();
        if (generatorPoke3 != null) totalSpeed += generatorPoke3.get("level").getAsInt();
        
        // For example, workers at levels 20 and 30 with speedMult 1.5 give 50 × 0.11666… × 1.5 =
        // 8.75.
        double prodSpeed = totalSpeed * 0.11666666666666667 * speedMult;
        ctx.method_51433(field_22793, "Vitesse: §b" + String.format("%.2f", prodSpeed) + " E/min §7(x" + speedMult + ")", x + 10, y + 38, 0xFF81D4FA, false);
        
        // Jauge d'énergie sleek glass
        int gaugeX = x + 10;
        int gaugeY = y + 52;
        int gaugeW = w - 20;
        int gaugeH = 14;
        ctx.method_25294(gaugeX, gaugeY, gaugeX + gaugeW, gaugeY + gaugeH, 0xFF080F14);
        
        // Math.max guards against a zero capacity, and Math.min stops an overfull buffer from
        // drawing past the gauge; with 80 of 100 and a 163-pixel gauge, the fill is 130 pixels.
        int fillW = Math.min(gaugeW, (int) ((pendingEnergy / (float) Math.max(1, energyCap)) * gaugeW));
        int batteryColor = 0xFFFFA726;
        // Green at or above capacity, yellow above 80 %, orange otherwise; exactly 80 of 100 is
        // not above 80 %, so it stays orange.
        if (pendingEnergy >= energyCap) {
            batteryColor = 0xFF4CAF50; // Vert - Plein
        } else if (pendingEnergy > energyCap * 0.8) {
            batteryColor = 0xFFFFEB3B; // Jaune
        }
        ctx.method_25294(gaugeX, gaugeY, gaugeX + fillW, gaugeY + gaugeH, batteryColor);
        
        // Lueur pulsante sur la jauge si production active
        if (prodSpeed > 0 && pendingEnergy < energyCap) {
            // The sine is mapped to 0..1, giving an alpha of 0..50 for a faint white pulse over
            // the filled part; it is drawn only while something produces and the buffer is not
            // full.
            double pulse = (Math.sin(animTicks * 0.15) * 0.5 + 0.5);
            int alpha = (int)(pulse * 50);
            ctx.method_25294(gaugeX, gaugeY, gaugeX + fillW, gaugeY + gaugeH, (alpha << 24) | 0xFFFFFF);
        }
        
        // Texte de charge
        ctx.method_25300(field_22793, "Buffer: " + pendingEnergy + " / " + energyCap + " E", x + w / 2, gaugeY + 3, 0xFFFFFFFF);
        
        // 3 Slots d'ouvriers
        int maxSlots = generatorLevel >= 5 ? 3 : (generatorLevel >= 3 ? 2 : 1);
        
        // One slot up to level 2, two from level 3, three at level 5; rows are 18 pixels tall and
        // 22 pixels apart from y + 74.
        for (int i = 0; i < 3; i++) {
            int slotY = y + 74 + i * 22;
            int slotH = 18;
            boolean locked = i >= maxSlots;
            int bg = locked ? 0xFF1A1313 : 0xFF0F1B24;
            int border = locked ? 0xFF422222 : 0xFF213647;
            
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, slotY, w - 20, slotH, 4, bg, border, 1);
            
            if (locked) {
                // Slot 0 is never locked because at least one slot is open, so only index 1 (level
                // 3) and index 2 (level 5) need a label.
                ctx.method_51433(field_22793, "§8🔒 Verrouillé (Centrale Niv. " + (i == 1 ? "3" : "5") + ")", x + 18, slotY + 5, 0xFF888888, false);
            } else {
                JsonObject poke = (i == 0) ? generatorPoke1 : (i == 1 ? generatorPoke2 : generatorPoke3);
                if (poke != null) {
                    String species = poke.get("species").getAsString();
                    int level = poke.get("level").getAsInt();
                    // Here shininess is read as the integer 1, while the candidate list reads it
                    // through getBool.
                    boolean shiny = poke.has("is_shiny") && poke.get("is_shiny").getAsInt() == 1;
                    
                    ctx.method_51433(field_22793, "⚡ " + (shiny ? "✨ " : "") + species + " (Niv. " + level + ")", x + 18, slotY + 5, 0xFFFFF9C4, false);
                    
                    // Croix de retrait (X)
                    int crossX = x + w - 24;
                    // The cross highlights within a 12×12 area at the slot's right end;
                    // clickContent tests its own bounds for the removal.
                    boolean crossHover = mx >= crossX && mx < crossX + 12 && my >= slotY + 3 && my < slotY + 15;
                    ctx.method_51433(field_22793, "✕", crossX, slotY + 5, crossHover ? 0xFFEF5350 : 0xFF78909C, false);
                } else {
                    // An empty slot highlights across its full width, matching the click area that
                    // opens the picker.
                    boolean hoverSlot = mx >= x + 10 && mx < x + w - 10 && my >= slotY && my < slotY + slotH;
                    ctx.method_51433(field_22793, hoverSlot ? "§e[+] Assigner un Pokémon" : "§7[+] Emplacement vide", x + 18, slotY + 5, hoverSlot ? 0xFFFFCA28 : 0xFF80CBC4, false);
                }
            }
        }
    }

    /**
     * Right panel: either the candidate picker, up to six rows, or the three-slot staff overview
     * with per-worker output.
     */
    private void renderPokemonPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xEE0B121A, 0xFF00C8FF, 1);
        
        if (showSelectPanel) {
            ctx.method_51433(field_22793, "§6⚙ SÉLECTIONNER UN OUVRIER", x + 10, y + 12, 0xFFFFA726, false);
            ctx.method_51433(field_22793, "Slot cible: Slot " + activeAssigningSlot, x + 10, y + 26, 0xFF81D4FA, false);
            // The cancel label's 55×12 box is repeated in clickContent.
            int cancelX = x + w - 65, cancelY = y + 8;
            boolean cancelHover = mx >= cancelX && mx < cancelX + 55 && my >= cancelY && my < cancelY + 12;
            ctx.method_51433(field_22793, "✕ Annuler", cancelX, cancelY, cancelHover ? 0xFFE53935 : 0xFFB0BEC5, false);
            
            int py = y + 42;
            int count = 0;
            // The skip rules here (busy in any machine, already in one of this generator's slots)
            // must stay identical to clickContent, or the clicked row will not be the one drawn.
            for (JsonObject p : workerCandidates()) {
                if (isPokemonAssigned(p)) continue;
                // Exclure si assigné à un autre slot du générateur
                String id = PokeAdventureUi.getString(p, "id", "");
                if ((generatorPoke1 != null && id.equals(PokeAdventureUi.getString(generatorPoke1, "id", ""))) ||
                    (generatorPoke2 != null && id.equals(PokeAdventureUi.getString(generatorPoke2, "id", ""))) ||
                    (generatorPoke3 != null && id.equals(PokeAdventureUi.getString(generatorPoke3, "id", "")))) {
                    continue;
                }
                String species = PokeAdventureUi.getString(p, "species", "Pokémon");
                int level = PokeAdventureUi.getInt(p, "level", 1);
                boolean shiny = PokeAdventureUi.getBool(p, "is_shiny", false);
                boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= py && my < py + 16;
                boolean team = fromTeam(p);
                ctx.method_25294(x + 10, py, x + w - 10, py + 14, team ? (hov ? 0xFF4A3A18 : 0xFF33280F) : (hov ? 0xFF213647 : 0xFF142430));
                if (team) ctx.method_25294(x + 10, py, x + 12, py + 14, 0xFFFFCA28);
                // The row waiting for confirmation is replaced by a prompt; it still uses one
                // 16-pixel row and counts toward the six-row limit.
                if (id.equals(pendingTeamAssignId)) {
                    ctx.method_25294(x + 10, py, x + w - 10, py + 14, 0xFF7A5A12);
                    ctx.method_51433(field_22793, field_22793.method_27523("§eQuitter l'équipe ? Cliquez à nouveau pour confirmer.", w - 24), x + 16, py + 3, 0xFFFFE082, false);
                    py += 16;
                    if (++count >= 6) break;
                } else {
                    String spriteQuery = (shiny ? "shiny_" : "") + species;
                    // Tries the shiny sprite name first and falls back to the plain species; text
                    // shifts right only when a sprite with a positive height is found.
                    net.velneza.arena.gui.ArenaClientBattleScreen.SpriteInfo sprite = net.velneza.arena.gui.ArenaClientBattleScreen.getSpriteInfo(spriteQuery, "icon");
                    if (sprite == null) sprite = net.velneza.arena.gui.ArenaClientBattleScreen.getSpriteInfo(species, "icon");
                    int textLeft = x + 16;
                    if (sprite != null && sprite.height > 0) {
                        int spriteSize = 12;
                        // Draws the texture's top-left height×height square scaled to 12 pixels,
                        // so for a sprite sheet wider than it is tall, only the first frame shows.
                        ctx.method_25293(sprite.id, x + 14, py + 1, spriteSize, spriteSize, 0, 0, sprite.height, sprite.height, sprite.width, sprite.height);
                        textLeft = x + 28;
                    }
                    // The last team member is still listed but greyed out with a note; clicking it
                    // only sets the status message.
                    String note = lastTeamPokemon(p) ? " — Dernier : indisponible" : (PokeAdventureUi.getInt(p, "slot_index", -1) >= 0 ? " — Équipe" : "");
                    ctx.method_51433(field_22793, field_22793.method_27523((shiny ? "✨ " : "") + species + " (Niv." + level + ")" + note, w - (textLeft - x) - 12), textLeft, py + 3, lastTeamPokemon(p) ? 0xFF888888 : hov ? 0xFFFFD54F : 0xFFFFFFFF, false);
                    py += 16;
                    if (++count >= 6) break;
                }
            }
            // Shown when every roster entry was filtered out, or the roster is empty.
            if (count == 0) ctx.method_51433(field_22793, "§8Aucun Pokémon libre", x + 16, py, 0xFF777777, false);
            return;
        }
        
        ctx.method_51433(field_22793, "§6⚡ COMPOSITION DU PERSONNEL", x + 10, y + 12, 0xFFFFA726, false);
        
        // Afficher les 3 slots actifs avec leurs stats
        int py = y + 32;
        // The overview uses the same slot-unlocking rule as the left panel; rows are 32 pixels
        // tall and 36 apart, so three rows end at y + 136, inside the 140-pixel minimum height.
        for (int i = 0; i < 3; i++) {
            boolean locked = i >= (generatorLevel >= 5 ? 3 : (generatorLevel >= 3 ? 2 : 1));
            JsonObject poke = (i == 0) ? generatorPoke1 : (i == 1 ? generatorPoke2 : generatorPoke3);
            ctx.method_25294(x + 10, py, x + w - 10, py + 32, 0xFF142430);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, py, w - 20, 32, 4, 0x00000000, 0xFF213647, 1);
            
            if (locked) {
                ctx.method_51433(field_22793, "§8Slot locked (Niv. " + (i == 1 ? "3" : "5") + ")", x + 16, py + 12, 0xFF666666, false);
            } else {
                if (poke != null) {
                    String species = poke.get("species").getAsString();
                    int level = poke.get("level").getAsInt();
                    boolean shiny = poke.has("is_shiny") && poke.get("is_shiny").getAsInt() == 1;
                    String spriteQuery = (shiny ? "shiny_" : "") + species;
                    net.velneza.arena.gui.ArenaClientBattleScreen.SpriteInfo sprite = net.velneza.arena.gui.ArenaClientBattleScreen.getSpriteInfo(spriteQuery, "icon");
                    if (sprite == null) sprite = net.velneza.arena.gui.ArenaClientBattleScreen.getSpriteInfo(species, "icon");
                    
                    int textLeft = x + 16;
                    if (sprite != null && sprite.height > 0) {
                        int spriteSize = 24;
                        ctx.method_25293(sprite.id, x + 14, py + 4, spriteSize, spriteSize, 0, 0, sprite.height, sprite.height, sprite.width, sprite.height);
                        textLeft = x + 42;
                    }
                    
                    ctx.method_51433(field_22793, (shiny ? "✨ " : "") + species + " (Niv." + level + ")", textLeft, py + 6, 0xFFFFFFFF, false);
                    
                    // The hourly figure is level × speedMult × 0.5; for example, level 20 at ×1.5
                    // shows +15.0 E/h.
                    double speed = level * speedMult * 0.5;
                    ctx.method_51433(field_22793, "§b+" + String.format("%.1f", speed) + " E/h", textLeft, py + 18, 0xFF4FC3F7, false);
                } else {
                    ctx.method_51433(field_22793, "§8-- Slot vide --", x + 16, py + 12, 0xFF555555, false);
                }
            }
            py += 36;
        }
    }

    @Override
    protected boolean clickContent(double mx, double my, int button) {
        if (showUpgradePanel) {
            int boxW = 220;
            int boxH = 150;
            int boxX = (field_22789 - boxW) / 2;
            int boxY = (field_22790 - boxH) / 2;
            
            // Clic extérieur ferme le panneau
            if (mx < boxX || mx >= boxX + boxW || my < boxY || my >= boxY + boxH) {
                // A click outside the box closes the modal and rebuilds the normal buttons; clicks
                // inside it reach only the base handler, never the panels underneath.
                showUpgradePanel = false;
                buildButtons();
                if (field_22787 != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
            return super.clickContent(mx, my, button);
        }
        
        // The left-slot rows are recomputed exactly as in renderGeneratorPanel, so a click on the
        // drawn slot i lands on index i here.
        int lx = leftPanelX(), ly = contentTop(), lw = panelW();
        // Clics sur les slots du générateur (Assigner / Retirer)
        int maxSlots = generatorLevel >= 5 ? 3 : (generatorLevel >= 3 ? 2 : 1);
        for (int i = 0; i < 3; i++) {
            int slotY = ly + 74 + i * 22;
            int slotH = 18;
            if (mx >= lx + 10 && mx < lx + lw - 10 && my >= slotY && my < slotY + slotH) {
                if (i < maxSlots) {
                    JsonObject poke = (i == 0) ? generatorPoke1 : (i == 1 ? generatorPoke2 : generatorPoke3);
                    if (poke == null) {
                        // Assigner
                        activeAssigningSlot = i + 1;
                        // Opening the picker also discards any confirmation left pending from an
                        // earlier pick.
                        showSelectPanel = true;
                        pendingTeamAssignId = "";
                        if (field_22787 != null && field_22787.field_1724 != null) {
                            field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(1.0f), 1.0f);
                        }
                        buildButtons();
                        return true;
                    } else {
                        // Retirer
                        int crossX = lx + lw - 25;
                        // On a filled slot, only a click in the cross area at the right end
                        // removes the worker; clicks elsewhere on that row do nothing.
                        if (mx >= crossX && mx < crossX + 12) {
                            // An empty id clears slot i + 1 on the server; the sound plays whether
                            // or not the request is actually sent.
                            assignPokemon("", i + 1); // Désassigner
                            if (field_22787 != null && field_22787.field_1724 != null) {
                                field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14962, PokeAdventureAudio.effects(1.0f), 0.8f);
                            }
                            return true;
                        }
                    }
                }
            }
        }

        int rx = rightPanelX(), ry = contentTop(), rw = panelW();
        if (showSelectPanel) {
            int cancelX = rx + rw - 65, cancelY = ry + 8;
            // Cancel hides the picker and drops any pending team confirmation.
            if (mx >= cancelX && mx < cancelX + 55 && my >= cancelY && my < cancelY + 12) {
                showSelectPanel = false;
                pendingTeamAssignId = "";
                if (field_22787 != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(1.0f), 1.0f);
                }
                buildButtons();
                return true;
            }
            // Rows are 16 pixels apart but only the top 14 pixels are clickable, leaving a 2-pixel
            // dead gap between rows.
            int py = ry + 42;
            int count = 0;
            for (JsonObject p : workerCandidates()) {
                if (isPokemonAssigned(p)) continue;
                String id = PokeAdventureUi.getString(p, "id", "");
                if ((generatorPoke1 != null && id.equals(PokeAdventureUi.getString(generatorPoke1, "id", ""))) ||
                    (generatorPoke2 != null && id.equals(PokeAdventureUi.getString(generatorPoke2, "id", ""))) ||
                    (generatorPoke3 != null && id.equals(PokeAdventureUi.getString(generatorPoke3, "id", "")))) {
                    continue;
                }

                if (mx >= rx + 10 && mx < rx + rw - 10 && my >= py && my < py + 14) {
                    // The last team member is refused here, before the two-click flow begins.
                    if (lastTeamPokemon(p)) { statusMsg = "Gardez au moins un Pokémon dans votre équipe."; return true; }
                    // The first click on a team member only marks it as pending, which makes the
                    // renderer show the confirmation prompt; the second click on the same id falls
                    // through to the assignment.
                    if (fromTeam(p) && !id.equals(pendingTeamAssignId)) { pendingTeamAssignId = id; pendingTeamAssignName = PokeAdventureUi.getString(p, "species", "Ce Pokémon"); return true; }
                    // Non-team Pokémon are assigned on the first click; the picker closes right
                    // away while the request runs.
                    pendingTeamAssignId = ""; assignPokemon(id, activeAssigningSlot); showSelectPanel = false; pendingTeamAssignId = ""; return true;
                }
                py += 16;
                if (++count >= 6) break;
            }
        }
        return super.clickContent(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape always returns to the parent screen, even while loading or with the modal open.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            if (field_22787 != null) field_22787.method_1507(parentScreen);
            return true;
        }
        // The chat helper gets the next chance at a key before the base class does.
        if (net.velneza.pokeadventure.PokeAdventureChatHelper.handleChatKeyPress(this, field_22787, keyCode, scanCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() {
        // Returns false; closing on Escape is handled by the key handler above instead.
        return false;
    }

    // ─── Boutons Liquides ────────────────────────────────────────────────────────

    public static class ModernGeneratorButton extends class_4185 {
        /**
         * Uses the library's default narration supplier; all drawing is replaced below.
         */
        public ModernGeneratorButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, class_4185.field_40754);
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // Hidden buttons draw nothing.
            if (!this.field_22764) return;
            
            boolean hovered = this.method_49606();
            
            // Fond bouton Glass
            int bg = !this.field_22763 ? 0x10FFFFFF : (hovered ? 0x4000C8FF : 0x2000C8FF);
            // Three looks: disabled, which is nearly transparent with greyed text; hovered, with a
            // brighter fill and an opaque cyan border; and idle.
            int border = !this.field_22763 ? 0x15FFFFFF : (hovered ? 0xFF00C8FF : 0x6000C8FF);
            int textCol = !this.field_22763 ? 0xFF8A9BB8 : (hovered ? 0xFFFFFFFF : 0xFFFFF8E7);
            
            // A glass card fill is drawn first, then a border-only rounded rectangle over it.
            net.velneza.client.phone.rendering.ModernRenderer.drawLayeredGlassCard(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, 0x00000000, border, 1);
            
            int tw = class_310.method_1551().field_1772.method_27525(this.method_25369());
            // Text is centred in both axes assuming 8-pixel glyphs; for a 20-pixel-tall button,
            // the text starts 6 pixels below the top.
            ctx.method_51439(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + (this.field_22758 - tw) / 2, this.method_46427() + (this.field_22759 - 8) / 2, textCol, false);
        }
    }
}
