/*
 * Study-centre menu that loads the player's study machine and Pokémon from a backend over HTTP. It
 * shows up to three worker slots beside either a picker of eligible Pokémon or production figures,
 * and posts assign, collect and upgrade actions. initContent starts fetchStatus, which on success
 * chains into fetchPlayerStatus; only that second reply, or a failure along the way, clears
 * isLoading and rebuilds the buttons, so the screen stays in its loading state until both replies
 * arrive. Network callbacks hand their work to field_22787.execute before touching screen fields,
 * and successful actions end by calling fetchStatus again so local state is reread rather than
 * patched. Rendering and click handling compute the same geometry separately, so slot, cross and
 * list-row positions must be kept matched.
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

import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class PokeAdventureStudyScreen extends PokeAdventureMenuScreen {
    /**
     * Screen reopened through method_1507 when Close or key 256 is used, and drawn behind this one
     * by renderBackdrop when non-null; when it is null, method_25420 draws the background instead.
     */
    private final class_437 parentScreen;
    /**
     * Player record from the general status reply, null until fetchPlayerStatus succeeds; it feeds
     * the resource bar, upgrade affordability, the revision values sent with assignments and the
     * machine fields checked by isPokemonAssigned.
     */
    private JsonObject playerData = null;
    
    // Study State
    private JsonObject studyPoke1 = null;
    /**
     * studyPoke1 to studyPoke3 hold slots 1 to 3, null when the slot is empty or the reply gave
     * JSON null; rendering and clicks map a slot number i to them with the same (i == 1) ? …
     * chain.
     */
    private JsonObject studyPoke2 = null;
    private JsonObject studyPoke3 = null;
    /**
     * Machine tier shown as "/ 5"; it gates slot unlocks at levels 1, 3 and 5 and the upgrade
     * button below 5, and scales the displayed rates and caps. It stays 1 until the first status
     * reply.
     */
    private int studyLevel = 1;
    /**
     * pendingXp and pendingCrystals are the backend's reported stock awaiting collection; they are
     * only displayed and change only through a reload.
     */
    private int pendingXp = 0;
    private int pendingCrystals = 0;
    
    /**
     * Player's Pokémon from the last fetchPlayerStatus; picker drawing and picker clicks walk it
     * in the same order, which is what keeps clicked rows matched to drawn rows.
     */
    private final List<JsonObject> pokemonsList = new ArrayList<>();
    /**
     * True while a status chain or an assignment is in flight; buildButtons then adds nothing,
     * renderContent shows only statusMsg with the hourglass, and assignPokemon refuses new
     * requests.
     */
    private boolean isLoading = true;
    /**
     * Shown with the hourglass while loading and in the footer otherwise; a fully successful load
     * sets it to "" so the footer is blank.
     */
    private String statusMsg = "Vérification du Centre d'Étude...";
    
    /**
     * Empty means the right panel shows type info and statistics; "slotN" opens the picker for
     * slot N, and substring(4) recovers N for the header and the request's slot_index. A
     * successful assignment sets it back to "".
     */
    private String assigningRole = ""; // "slot1", "slot2", "slot3"

    /**
     * When true, a confirmation box covers the panels, buildButtons offers only confirm and
     * cancel, and clickContent closes the box on any click outside it.
     */
    private boolean showUpgradePanel = false;
    private long animTicks = 0;

    public PokeAdventureStudyScreen(class_437 parent) {
        super(class_2561.method_43470("Centre d'Étude"));
        this.parentScreen = parent;
    }

    @Override
    protected void initContent() {
        // Loading is set before buildButtons so the clear leaves no buttons until the fetchStatus
        // chain rebuilds them.
        this.isLoading = true;
        this.statusMsg = "Chargement...";
        buildButtons();
        fetchStatus();
    }

    /**
     * fx to fh wrap PokeAdventureUi frame geometry; field_22789 feeds the horizontal values and
     * field_22790 the vertical ones, so everything below follows the current screen size.
     */
    private int fx() { return PokeAdventureUi.frameX(this.field_22789); }
    private int fy() { return PokeAdventureUi.frameY(this.field_22790); }
    private int fw() { return PokeAdventureUi.frameW(this.field_22789); }
    private int fh() { return PokeAdventureUi.frameH(this.field_22790); }
    /**
     * Both panels start 58 pixels below the frame top.
     */
    private int contentTop() { return fy() + 58; }
    private int leftPanelX() { return fx() + 12; }
    /**
     * Two panels split the frame width minus 34 pixels of margins and gap: with fw 400, panelW is
     * 183, the left panel starts at fx + 12 and the right at fx + 205, leaving 12 pixels at the
     * right.
     */
    private int panelW() { return (fw() - 34) / 2; }
    private int rightPanelX() { return leftPanelX() + panelW() + 10; }
    /**
     * Panels never get shorter than 140: fh 300 gives 194, while fh 200 would give 94 and is
     * raised to 140. The button row sits below this height.
     */
    private int panelH() { return Math.max(140, fh() - 106); }

    /**
     * Called after every state change that alters the button set; the clear first keeps repeated
     * calls from stacking duplicate buttons.
     */
    private void buildButtons() {
        this.method_37067(); // Clear existing
        // While loading nothing is added, so no button can be pressed until a reply is handled.
        if (this.isLoading) return;

        if (showUpgradePanel) {
            // Upgrade modal buttons
            int boxW = 220;
            // The same centered 220 by 150 box is used by renderContent for drawing and by
            // clickContent for its outside-click test; change all three together.
            int boxH = 150;
            int boxX = (this.field_22789 - boxW) / 2;
            int boxY = (this.field_22790 - boxH) / 2;

            // Affordability is judged against playerData at build time, which is current because
            // buildButtons runs after fetchPlayerStatus stores it.
            int nextLvl = this.studyLevel + 1;
            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("study", nextLvl);
            boolean hasEnough = cost.affordable(playerData);

            class_4185 btnConfirm = new ModernStudyButton(boxX + 10, boxY + 120, 95, 20, 
                class_2561.method_43470("Oui, améliorer"), btn -> {
                    // upgradeStudy only sends the request, so the box closes and buttons rebuild
                    // at once; the new level arrives later through the reply's fetchStatus.
                    upgradeStudy();
                    showUpgradePanel = false;
                    buildButtons();
                });
            // A false field_22763 makes ModernStudyButton draw the confirm button in its dimmed
            // colours.
            btnConfirm.field_22763 = hasEnough;
            this.method_37063(btnConfirm);

            this.method_37063(new ModernStudyButton(boxX + 115, boxY + 120, 95, 20, 
                class_2561.method_43470("Annuler"), btn -> {
                    showUpgradePanel = false;
                    buildButtons();
                }));
            return;
        }

        // Standard buttons
        int lx = leftPanelX();
        // Buttons sit 6 pixels under the panels; renderContent repeats this btnY and the 110 by 20
        // size for its tooltip hover test.
        int btnY = contentTop() + panelH() + 6;

        // At level 5 no upgrade button is added, and renderContent likewise skips the tooltip.
        if (this.studyLevel < 5) {
            this.method_37063(new ModernStudyButton(lx, btnY, 110, 20, 
                class_2561.method_43470("⚡ Améliorer"), btn -> {
                    showUpgradePanel = true;
                    buildButtons();
                }));
        }

        // Right-aligns the 130-wide collect button with the left panel's right edge.
        int collectX = lx + panelW() - 130;
        this.method_37063(new ModernStudyButton(collectX, btnY, 130, 20, 
            class_2561.method_43470("📖 Étudier"), btn -> {
                // collectStudy has no isLoading check; it runs whenever this button exists.
                collectStudy();
            }));

        // Close is pinned so its right edge is 10 pixels inside the frame and its top 26 pixels
        // above the frame bottom.
        this.method_37063(new ModernStudyButton(fx() + fw() - 100, fy() + fh() - 26, 90, 20, 
            class_2561.method_43470("✕ Fermer"), btn -> {
                if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
            }));
    }

    private void fetchStatus() {
        // Without field_22787 or field_1724 it returns with no request, leaving isLoading as it
        // was.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();
        String uuid = this.field_22787.field_1724.method_5845();
        
        HttpRequest request = PokeAdventureHttp.newBuilder()
                .uri(URI.create(backendUrl + "/api/poke-adventure/study/status?uuid=" + uuid))
                .GET()
                .build();

        PokeAdventureHttp.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    // If field_22787 is gone the reply is dropped; otherwise every field write
                    // happens inside field_22787.execute.
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // Success needs a 2xx code and success true; anything else takes the
                            // error branch, and a body that is not a JSON object lands in the
                            // catch with a generic message.
                            if (res.statusCode() >= 200 && res.statusCode() < 300 && obj.has("success") && obj.get("success").getAsBoolean()) {
                                // level, pendingXp and pendingCrystals are read without has
                                // checks, so a reply missing one of them goes to the catch.
                                this.studyLevel = obj.get("level").getAsInt();
                                this.pendingXp = obj.get("pendingXp").getAsInt();
                                this.pendingCrystals = obj.get("pendingCrystals").getAsInt();
                                
                                // An absent or JSON-null pokemonN key leaves that slot empty.
                                this.studyPoke1 = obj.has("pokemon1") && !obj.get("pokemon1").isJsonNull() ? obj.getAsJsonObject("pokemon1") : null;
                                this.studyPoke2 = obj.has("pokemon2") && !obj.get("pokemon2").isJsonNull() ? obj.getAsJsonObject("pokemon2") : null;
                                this.studyPoke3 = obj.has("pokemon3") && !obj.get("pokemon3").isJsonNull() ? obj.getAsJsonObject("pokemon3") : null;
                                
                                // Loading is not cleared here; fetchPlayerStatus clears it, so the
                                // panels are not drawn between the two replies.
                                fetchPlayerStatus();
                            } else {
                                this.statusMsg = obj.get("error").getAsString();
                                this.isLoading = false;
                                buildButtons();
                            }
                        } catch (Exception e) {
                            this.statusMsg = "Erreur de réponse de l'Étude.";
                            this.isLoading = false;
                            buildButtons();
                        }
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            this.statusMsg = "❌ Serveur hors-ligne.";
                            this.isLoading = false;
                            buildButtons();
                        });
                    }
                    return null;
                });
    }

    /**
     * Second step of the load chain, called only from fetchStatus, reading the player record and
     * the full Pokémon list from the general status endpoint.
     */
    private void fetchPlayerStatus() {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();
        String uuid = this.field_22787.field_1724.method_5845();
        
        HttpRequest request = PokeAdventureHttp.newBuilder()
                .uri(URI.create(backendUrl + "/api/poke-adventure/status?uuid=" + uuid))
                .GET()
                .build();

        PokeAdventureHttp.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // No status-code check here; a reply without a success key throws into
                            // the catch.
                            if (obj.get("success").getAsBoolean()) {
                                this.playerData = obj.getAsJsonObject("player");
                                // Clearing first replaces the list outright, so a Pokémon missing
                                // from the new reply also leaves the picker.
                                this.pokemonsList.clear();
                                JsonArray arr = obj.getAsJsonArray("pokemons");
                                for (JsonElement el : arr) {
                                    this.pokemonsList.add(el.getAsJsonObject());
                                }
                                this.isLoading = false;
                                this.statusMsg = "";
                                buildButtons();
                            } else {
                                this.statusMsg = obj.has("error") ? obj.get("error").getAsString() : "Erreur de chargement du joueur.";
                                this.isLoading = false;
                                buildButtons();
                            }
                        } catch (Exception e) {
                            this.statusMsg = "Erreur de réponse du joueur.";
                            this.isLoading = false;
                            buildButtons();
                        }
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            this.statusMsg = "❌ Serveur hors-ligne.";
                            this.isLoading = false;
                            buildButtons();
                        });
                    }
                    return null;
                });
    }

    /**
     * slotIdx is 1 to 3; pokeId is an id from pokemonsList when filling a slot and "" when the
     * cross empties it.
     */
    private void assignPokemon(String pokeId, int slotIdx) {
        // Refuses to send while a load or another assignment is pending, so two assignments cannot
        // overlap.
        if (isLoading || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/study/assign";
        String uuid = this.field_22787.field_1724.method_5845();

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("request_id", UUID.randomUUID().toString());
        // These fields carry what this screen last loaded: study_level with 0 as getInt's default,
        // plus construction and assignment revisions only when playerData has them.
        body.addProperty("expected_machine_level", PokeAdventureUi.getInt(playerData, "study_level", 0));
        if (playerData != null && playerData.has("construction_revision")) body.add("expected_construction_revision", playerData.get("construction_revision"));
        body.addProperty("pokemonId", pokeId);
        body.addProperty("slot_index", slotIdx);
        body.addProperty("request_id", UUID.randomUUID().toString());
        if (playerData != null && playerData.has("assignment_revision")) {
            body.add("expected_assignment_revision", playerData.get("assignment_revision"));
        }

        // isLoading is raised without rebuilding buttons: existing buttons stay, but the panels
        // give way to the loading text and further assignments are refused until a reload clears
        // it.
        isLoading = true;
        HttpRequest request = PokeAdventureHttp.newBuilder()
                .uri(URI.create(backendUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        PokeAdventureHttp.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // On success the picker closes and the full reload runs; isLoading
                            // remains true until that chain finishes.
                            if (obj.get("success").getAsBoolean()) {
                                this.field_22787.field_1724.method_5783(class_3417.field_15119, PokeAdventureAudio.effects(1.0f), 1.0f);
                                assigningRole = "";
                                fetchStatus();
                            } else {
                                this.statusMsg = "⚠ " + (obj.has("error") ? obj.get("error").getAsString() : "Affectation refusée");
                                this.isLoading = false;
                                buildButtons();
                            }
                        } catch (Exception e) {
                            this.isLoading = false;
                            buildButtons();
                        }
                    });
                }).exceptionally(ex -> {
                    // A transport failure leaves the outcome unknown, so the screen rereads state
                    // instead of assuming success or failure; the fetchStatus chain then clears
                    // isLoading.
                    if (field_22787 != null) field_22787.execute(() -> { statusMsg = "❌ Affectation non confirmée, actualisation…"; fetchStatus(); });
                    return null;
                });
    }

    /**
     * Sends only uuid; pending amounts are not zeroed locally, since the reload after success
     * brings the backend's new values.
     */
    private void collectStudy() {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/study/collect";
        String uuid = this.field_22787.field_1724.method_5845();

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);

        HttpRequest request = PokeAdventureHttp.newBuilder()
                .uri(URI.create(backendUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        PokeAdventureHttp.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.get("success").getAsBoolean()) {
                                int xp = obj.get("xp").getAsInt();
                                int crystals = obj.get("crystals").getAsInt();
                                this.field_22787.field_1724.method_5783(class_3417.field_14709, PokeAdventureAudio.effects(1.0f), 1.0f);
                                // The xp and crystals shown in chat come from this reply, not from
                                // pendingXp or pendingCrystals.
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§a📖 Étude validée : +" + xp + " XP ! (+" + crystals + " Cristaux)"), false);
                                fetchStatus();
                            } else {
                                this.field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                                // On refusal only a sound and a chat line appear; exceptions in
                                // this handler are caught and leave the screen unchanged.
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c⚠ " + obj.get("error").getAsString()), false);
                            }
                        } catch (Exception e) {}
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            this.field_22787.field_1724.method_7353(class_2561.method_43470("§c❌ Erreur réseau."), false);
                            this.field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                        });
                    }
                    return null;
                });
    }

    /**
     * Same request shape as collectStudy; the body carries only uuid and no target level, so the
     * cost shown in the box is the only local check, through the confirm button's enabled state.
     */
    private void upgradeStudy() {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/study/upgrade";
        String uuid = this.field_22787.field_1724.method_5845();

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);

        HttpRequest request = PokeAdventureHttp.newBuilder()
                .uri(URI.create(backendUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        PokeAdventureHttp.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.get("success").getAsBoolean()) {
                                this.field_22787.field_1724.method_5783(class_3417.field_14559, PokeAdventureAudio.effects(1.0f), 1.0f);
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§a📖 Centre d'Étude amélioré avec succès !"), false);
                                fetchStatus();
                            } else {
                                // A refused upgrade posts the backend's error to chat without
                                // playing a sound.
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c⚠ " + obj.get("error").getAsString()), false);
                            }
                        } catch (Exception e) {}
                    });
                }).exceptionally(ex -> {
                    if (field_22787 != null) {
                        this.field_22787.execute(() -> {
                            this.field_22787.field_1724.method_7353(class_2561.method_43470("§c❌ Erreur réseau."), false);
                            this.field_22787.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                        });
                    }
                    return null;
                });
    }

    /**
     * A Pokémon whose id appears in any listed playerData machine field (generator, atelier,
     * builders barracks, field, furnace, mine or study) counts as busy and is left out of the
     * picker. A null Pokémon, null playerData or missing or empty id counts as free.
     */
    private boolean isPokemonAssigned(JsonObject p) {
        if (p == null || playerData == null) return false;
        String id = p.has("id") ? p.get("id").getAsString() : "";
        if (id == null || id.isEmpty()) return false;
        return isIdAssigned(id, "generator_pokemon_id") || isIdAssigned(id, "generator_pokemon_id1") ||
               isIdAssigned(id, "generator_pokemon_id2") || isIdAssigned(id, "generator_pokemon_id3") ||
               isIdAssigned(id, "atelier_pokemon_id1") || isIdAssigned(id, "atelier_pokemon_id2") ||
               isIdAssigned(id, "builders_barracks_pokemon_id1") || isIdAssigned(id, "builders_barracks_pokemon_id2") || isIdAssigned(id, "builders_barracks_pokemon_id3") ||
               isIdAssigned(id, "field_pokemon_plant_id") || isIdAssigned(id, "field_pokemon_water_id") ||
               isIdAssigned(id, "furnace_pokemon_id") || isIdAssigned(id, "furnace_pokemon_id1") || isIdAssigned(id, "furnace_pokemon_id2") || isIdAssigned(id, "furnace_pokemon_id3") ||
               isIdAssigned(id, "mine_pokemon_id") || isIdAssigned(id, "mine_pokemon_id1") || isIdAssigned(id, "mine_pokemon_id2") || isIdAssigned(id, "mine_pokemon_id3") ||
               isIdAssigned(id, "study_pokemon_id") || isIdAssigned(id, "study_pokemon_id1") || isIdAssigned(id, "study_pokemon_id2") || isIdAssigned(id, "study_pokemon_id3");
    }

    /**
     * An absent or JSON-null field means not assigned; playerData must be non-null, which
     * isPokemonAssigned checks first.
     */
    private boolean isIdAssigned(String id, String field) {
        if (!playerData.has(field) || playerData.get(field).isJsonNull()) return false;
        return id.equals(playerData.get(field).getAsString());
    }

    private void drawPokemonIcon(class_332 ctx, String species, boolean shiny, int x, int y, int size) {
        // A shiny Pokémon of species "x" looks up "shiny_x" first and falls back to plain "x" when
        // that sprite is missing.
        String query = (shiny ? "shiny_" : "") + species;
        ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(query, "icon");
        if (sprite == null) sprite = ArenaClientBattleScreen.getSpriteInfo(species, "icon");
        // No sprite or a zero height draws nothing. The source region is square, sprite.height on
        // each side from 0,0, on a texture of sprite.width by sprite.height, scaled to size by
        // size.
        if (sprite != null && sprite.height > 0) {
            ctx.method_25293(sprite.id, x, y, size, size, 0, 0, sprite.height, sprite.height, sprite.width, sprite.height);
        }
    }

    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        this.animTicks++;

        // With a parent the previous screen is drawn behind this one; otherwise method_25420 draws
        // the background.
        if (this.parentScreen != null) {
            renderBackdrop(ctx, this.parentScreen, mx, my, delta);
        } else {
            method_25420(ctx, mx, my, delta);
        }

        renderMenuChat(ctx, mx, my, delta);
        int W = this.field_22789;
        int H = this.field_22790;
        
        // Translucent black over the whole screen before the frame, so the backdrop stays faintly
        // visible.
        ctx.method_25294(0, 0, W, H, 0x90000000);
        PokeAdventureUi.drawFrameContainer(ctx, this.field_22793, W, H, "📖 CENTRE D'ÉTUDE DU LABORATOIRE", 0xFF9575CD);
        PokeAdventureUi.drawResourceBar(ctx, this.field_22793, W, playerData);

        if (isLoading) {
            ctx.method_25300(this.field_22793, "⏳ " + statusMsg, W / 2, H / 2, 0xFFEDE7F6);
        } else {
            // Clips to the frame interior, 2 pixels in from each edge and 28 below the top, so
            // panel content cannot spill past the frame; the paired method_44380 call ends it
            // before the footer.
            clip(ctx, fx() + 2, fy() + 28, fx() + fw() - 2, fy() + fh() - 2);
            renderStudyPanel(ctx, leftPanelX(), contentTop(), panelW(), panelH(), mx, my);
            renderPCPanel(ctx, rightPanelX(), contentTop(), panelW(), panelH(), mx, my);
            ctx.method_44380();
        }

        PokeAdventureUi.drawFooter(ctx, this.field_22793, W, H, statusMsg);

        // Drawn after the panels and footer so the darker overlay covers them; skipped while
        // loading, matching buildButtons, which adds no confirm button then.
        if (showUpgradePanel && !isLoading) {
            ctx.method_25294(0, 0, W, H, 0xD0000000);
            int boxW = 220;
            int boxH = 150;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;

            ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxW, boxH, 6, 0xEE0B121A, 0xFF9575CD, 1);
            
            int nextLvl = this.studyLevel + 1;
            ctx.method_25300(this.field_22793, "🧪 AMÉLIORATION ÉTUDE", W / 2, boxY + 12, 0xFFFFA726);
            ctx.method_25300(this.field_22793, "Améliorer vers le Niveau " + nextLvl + " ?", W / 2, boxY + 32, 0xFFFFFFFF);
            
            // Uses the same getUpgradeCost call as the confirm button, with playerData passed for
            // drawing each cost line.
            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("study", nextLvl);
            ctx.method_25300(this.field_22793, "Coût :", W / 2, boxY + 48, 0xFFB0BEC5);
            PokeAdventureUi.drawCostLines(ctx, this.field_22793, cost, playerData, W / 2, boxY + 58);
        }

        // super.renderContent runs after the modal, before the tooltip.
        super.renderContent(ctx, mx, my, delta);

        int lx = leftPanelX();
        int btnY = contentTop() + panelH() + 6;
        // The hover box repeats the upgrade button's position and 110 by 20 size; outside the
        // modal, outside loading and below level 5 only, the cases where that button exists.
        if (!showUpgradePanel && !isLoading && this.studyLevel < 5) {
            if (mx >= lx && mx < lx + 110 && my >= btnY && my < btnY + 20) {
                renderUpgradeTooltip(ctx, mx, my);
            }
        }
    }

    /**
     * Lines depend only on the next level; levels 3 and 5 add a worker slot line, matching the
     * slot unlock levels in renderStudyPanel.
     */
    private void renderUpgradeTooltip(class_332 ctx, int mx, int my) {
        int nextLvl = this.studyLevel + 1;
        List<String> lines = new ArrayList<>();
        lines.add("§f§lAmélioration Étude (Niv. " + nextLvl + ")");
        lines.add("§7Débloque :");
        
        if (nextLvl == 2) {
            lines.add("§a• XP & Cristaux générés : x1.5");
        } else if (nextLvl == 3) {
            lines.add("§a• XP & Cristaux générés : x2.0");
            lines.add("§a• Slots ouvriers : +1 (Max 2)");
        } else if (nextLvl == 4) {
            lines.add("§a• XP & Cristaux générés : x2.5");
        } else if (nextLvl == 5) {
            lines.add("§a• XP & Cristaux générés : x3.0");
            lines.add("§a• Slots ouvriers : +1 (Max 3)");
        }
        
        lines.add("§7🛠 Coût :");
        lines.add("§e• 500 PokéDollars");

        // The box fits the widest line plus 8 pixels; height is 10 per line plus 6, so the five
        // lines for level 2 give 56 pixels, placed 12 pixels right of the cursor and centered on
        // its height (ty = my - 28).
        int tw = 0;
        for (String line : lines) tw = Math.max(tw, this.field_22793.method_1727(line));
        int th = lines.size() * 10 + 6;

        int tx = mx + 12;
        int ty = my - th / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw + 8, th, 4, 0xF00B121A, 0xFF9575CD, 1);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            ctx.method_51433(this.field_22793, line, tx + 4, ty + 3 + i * 10, 0xFFFFFFFF, false);
        }
    }

    /**
     * Draws the header, tier and pending stock, then three slot rows at y + 42, y + 78 and y +
     * 114, each 30 tall with a 6-pixel gap; clickContent rebuilds these positions.
     */
    private void renderStudyPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xEE0B121A, 0xFF9575CD, 1);
        ctx.method_51433(this.field_22793, "§6📖 STATUT DE L'ÉTUDE", x + 10, y + 12, 0xFFFFA726, false);
        ctx.method_51433(this.field_22793, "Palier : §eNiv. " + studyLevel + " / 5  §7|  XP : §a" + pendingXp + " §7(§b" + pendingCrystals + " 🌌§7)", x + 10, y + 26, 0xFFFFFFFF, false);
        
        int slotH = 30;
        int slotStartY = y + 42;
        for (int i = 1; i <= 3; i++) {
            int slotY = slotStartY + (i - 1) * (slotH + 6);
            // Slots 1, 2 and 3 unlock at levels 1, 3 and 5; locked slots show their required level
            // and ignore clicks.
            int reqLvl = (i == 1) ? 1 : (i == 2) ? 3 : 5;
            boolean unlocked = studyLevel >= reqLvl;
            
            if (!unlocked) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, slotY, w - 20, slotH, 4, 0x15FFFFFF, 0x20FFFFFF, 1);
                ctx.method_25300(this.field_22793, "🔒 Verrouillé (Niv. " + reqLvl + " requis)", x + w / 2, slotY + (slotH - 8) / 2, 0xFF888888);
            } else {
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, slotY, w - 20, slotH, 4, 0x209575CD, 0x409575CD, 1);
                JsonObject p = (i == 1) ? studyPoke1 : (i == 2) ? studyPoke2 : studyPoke3;
                if (p != null) {
                    // The cross's hover box spans x from x + w - 25 to x + w - 13 and 12 pixels of
                    // height; clickContent tests the same x range.
                    boolean hovCross = mx >= x + w - 25 && mx < x + w - 13 && my >= slotY + 9 && my < slotY + 21;
                    // shiny is stored as a number, and only 1 counts as shiny.
                    boolean shiny = p.has("shiny") && p.get("shiny").getAsInt() == 1;
                    drawPokemonIcon(ctx, p.get("species").getAsString(), shiny, x + 16, slotY + 3, 24);
                    ctx.method_51433(this.field_22793, p.get("species").getAsString() + " (N." + p.get("level").getAsInt() + ")", x + 44, slotY + 11, 0xFFD1C4E9, false);
                    ctx.method_51433(this.field_22793, hovCross ? "§c✕" : "§7✕", x + w - 23, slotY + 11, 0xFFFFFFFF, false);
                } else {
                    // An empty slot highlights across the same area clickContent accepts for
                    // opening the picker.
                    boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= slotY && my < slotY + slotH;
                    ctx.method_25294(x + 12, slotY + 2, x + w - 12, slotY + slotH - 2, hov ? 0x309575CD : 0x109575CD);
                    ctx.method_51433(this.field_22793, "➕ Affecter un Pokémon (Psy/Spectre)", x + 16, slotY + 11, 0xFFB0BEC5, false);
                }
            }
        }
    }

    /**
     * In picker mode it lists free, compatible Pokémon; otherwise it shows type info and
     * production figures computed locally from the slot levels.
     */
    private void renderPCPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xEE0B121A, 0xFF9575CD, 1);
        if (!assigningRole.isEmpty()) {
            // substring(4) drops the "slot" prefix, so "slot2" shows 2.
            ctx.method_51433(this.field_22793, "§6➕ AFFECTER AU SLOT " + assigningRole.substring(4), x + 10, y + 12, 0xFFFFA726, false);
            int py = y + 32;
            int count = 0;
            for (JsonObject p : pokemonsList) {
                // Skips any Pokémon with slot_index 0 or above and any Pokémon already working in
                // a machine; clickContent applies this same filter.
                if (p.get("slot_index").getAsInt() >= 0 || isPokemonAssigned(p)) continue;
                String species = p.get("species").getAsString();
                String typesStr = p.has("types") ? p.get("types").getAsString().toLowerCase() : "";
                // Matching is by substring on the lowercased types text: "Psychic/Fairy" becomes
                // "psychic/fairy" and passes, while "Steel" is skipped.
                boolean isCompatible = typesStr.contains("psychic") || typesStr.contains("psy") ||
                                       typesStr.contains("ghost") || typesStr.contains("spectre");
                if (!isCompatible) continue;
                
                int level = p.get("level").getAsInt();
                boolean shiny = p.has("shiny") && p.get("shiny").getAsInt() == 1;

                boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= py && my < py + 20;
                int bg = hov ? 0x409575CD : 0x209575CD;
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, py, w - 20, 18, 4, bg, 0xFF9575CD, 1);
                drawPokemonIcon(ctx, species, shiny, x + 14, py + 3, 12);
                ctx.method_51433(this.field_22793, (shiny ? "✨ " : "") + species + " (N." + level + ")", x + 30, py + 5, 0xFFFFFFFF, false);
                py += 22;
                count++;
                // Rows are 18 tall every 22 pixels and stop after 8; clickContent stops at the
                // same count so hidden Pokémon cannot be clicked.
                if (count >= 8) break;
            }
            // Shown under the header when no free Psy or Spectre Pokémon remains.
            if (count == 0) ctx.method_51433(this.field_22793, "§8Aucun Pokémon Psy/Spectre libre.", x + 16, py, 0xFF888888, false);
        } else {
            ctx.method_51433(this.field_22793, "§6💡 COMPATIBILITÉ DES TYPES", x + 10, y + 12, 0xFFFFA726, false);
            int py = y + 30;
            ctx.method_51433(this.field_22793, "§f• Types admis : §e🔮 Psy / Spectre", x + 10, py, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§f• Coef. Production : §a1.0x", x + 10, py + 12, 0xFFFFFFFF, false);
            
            // Empty slots add nothing, so activeCount counts filled slots and totalLevel sums
            // their levels.
            int totalLevel = 0;
            int activeCount = 0;
            if (studyPoke1 != null) { totalLevel += studyPoke1.get("level").getAsInt(); activeCount++; }
            if (studyPoke2 != null) { totalLevel += studyPoke2.get("level").getAsInt(); activeCount++; }
            if (studyPoke3 != null) { totalLevel += studyPoke3.get("level").getAsInt(); activeCount++; }
            
            // Two researchers of levels 20 and 30 at tier 3 give 50 * 3 * 0.15 = 22.5 XP per
            // minute and 50 * 3 * 0.003 = 0.45 crystals per minute.
            double xpRate = totalLevel * this.studyLevel * 0.15;
            double crystalsRate = totalLevel * this.studyLevel * 0.003;
            // Caps scale linearly: tier 3 shows 750 XP and 15 crystals.
            int capXp = 250 * this.studyLevel;
            int capCrystals = 5 * this.studyLevel;
            
            ctx.method_51433(this.field_22793, "§6📊 STATISTIQUES PRODUCTION", x + 10, py + 34, 0xFFFFA726, false);
            // The maximum shown is 1 below tier 3, 2 from tier 3 and 3 at tier 5, the same
            // thresholds that unlock the slots.
            ctx.method_51433(this.field_22793, "• Chercheurs actifs : §e" + activeCount + " / " + (this.studyLevel >= 5 ? 3 : (this.studyLevel >= 3 ? 2 : 1)), x + 10, py + 48, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, String.format("• Vitesse XP : §a+%.2f §fXP/min", xpRate), x + 10, py + 60, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, String.format("• Vitesse Cristaux : §a+%.3f §f/min", crystalsRate), x + 10, py + 72, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "• Capacité max : §e" + capXp + " XP §f/ §b" + capCrystals + " 🌌", x + 10, py + 84, 0xFFFFFFFF, false);
        }
    }

    /**
     * With the modal open only outside clicks are handled here; otherwise it tests slot rows
     * first, then picker rows, and falls back to super.clickContent.
     */
    @Override
    protected boolean clickContent(double mx, double my, int button) {
        if (showUpgradePanel) {
            int boxW = 220;
            int boxH = 150;
            int boxX = (this.field_22789 - boxW) / 2;
            int boxY = (this.field_22790 - boxH) / 2;
            // A click outside the box closes it, plays a sound and returns true so nothing beneath
            // reacts; clicks inside go to super.clickContent.
            if (mx < boxX || mx >= boxX + boxW || my < boxY || my >= boxY + boxH) {
                showUpgradePanel = false;
                buildButtons();
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
            return super.clickContent(mx, my, button);
        }

        int lx = leftPanelX();
        int ly = contentTop();
        int lw = panelW();
        
        // Check slot clicks
        int slotH = 30;
        int slotStartY = ly + 42;
        for (int i = 1; i <= 3; i++) {
            int slotY = slotStartY + (i - 1) * (slotH + 6);
            int reqLvl = (i == 1) ? 1 : (i == 2) ? 3 : 5;
            // Locked slots are ignored, and only the inner area between lx + 10 and lx + lw - 10
            // counts, matching the drawn slot rectangle.
            if (studyLevel >= reqLvl && my >= slotY && my < slotY + slotH && mx >= lx + 10 && mx < lx + lw - 10) {
                JsonObject p = (i == 1) ? studyPoke1 : (i == 2) ? studyPoke2 : studyPoke3;
                if (p == null) {
                    // Opens the picker for this slot; a later click on another empty slot just
                    // retargets it.
                    assigningRole = "slot" + i;
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                    }
                    return true;
                } else {
                    // Only x is tested for the cross; any height within the slot row counts.
                    int crossMinX = lx + lw - 25;
                    int crossMaxX = lx + lw - 13;
                    if (mx >= crossMinX && mx < crossMaxX) {
                        // Sending an empty id asks the backend to empty slot i.
                        assignPokemon("", i);
                        return true;
                    }
                }
            }
        }

        // Check assignment list clicks
        if (!assigningRole.isEmpty()) {
            // Replays renderPCPanel's filter, start at ry + 32, 22-pixel spacing and 8-row limit
            // so py lands on the drawn row; changing one side alone would assign the wrong
            // Pokémon.
            int rx = rightPanelX();
            int ry = contentTop();
            int rw = panelW();
            int py = ry + 32;
            int count = 0;
            // assigningRole is always "slot" plus a digit from the slot click, so this parses 1, 2
            // or 3.
            int slotIdx = Integer.parseInt(assigningRole.substring(4));
            for (JsonObject p : pokemonsList) {
                if (p.get("slot_index").getAsInt() >= 0 || isPokemonAssigned(p)) continue;
                String species = p.get("species").getAsString();
                String typesStr = p.has("types") ? p.get("types").getAsString().toLowerCase() : "";
                boolean isCompatible = typesStr.contains("psychic") || typesStr.contains("psy") ||
                                       typesStr.contains("ghost") || typesStr.contains("spectre");
                if (!isCompatible) continue;

                // The 18-pixel hit height matches the drawn row, so the 4-pixel gaps between rows
                // take no clicks.
                if (mx >= rx + 10 && mx < rx + rw - 10 && my >= py && my < py + 18) {
                    assignPokemon(p.get("id").getAsString(), slotIdx);
                    return true;
                }
                py += 22;
                count++;
                if (count >= 8) break;
            }
        }

        return super.clickContent(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 256 returns to parentScreen before chat handling or the superclass see the key.
        if (keyCode == 256) {
            if (this.field_22787 != null) this.field_22787.method_1507(this.parentScreen);
            return true;
        }
        // Other keys go to the chat helper first; only unhandled ones reach super.
        if (PokeAdventureChatHelper.handleChatKeyPress(this, this.field_22787, keyCode, scanCode)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Button with custom drawing used for every button on this screen; it keeps class_4185's
     * behaviour and only replaces method_48579.
     */
    public static class ModernStudyButton extends class_4185 {
        public ModernStudyButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // When field_22764 is false the button draws nothing at all.
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();
            // Three looks: dimmed when field_22763 is false, brighter fill and light border when
            // hovered, plain purple otherwise.
            int bg = !this.field_22763 ? 0x10FFFFFF : (hovered ? 0x409575CD : 0x209575CD);
            int border = !this.field_22763 ? 0x15FFFFFF : (hovered ? 0xFFEDE7F6 : 0x609575CD);
            int textCol = !this.field_22763 ? 0xFF8A9BB8 : (hovered ? 0xFFFFFFFF : 0xFFEDE7F6);
            
            ModernRenderer.drawLayeredGlassCard(ctx, method_46426(), method_46427(), this.field_22758, this.field_22759, 6, bg);
            // Fill 0 draws only the border over the glass card.
            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), this.field_22758, this.field_22759, 6, 0, border, 1);
            
            // Text is centered: a 110 by 20 button with text 60 wide draws it 25 pixels in and 6
            // below the top, since 8 is taken as the text height.
            int tw = class_310.method_1551().field_1772.method_27525(this.method_25369());
            ctx.method_51439(class_310.method_1551().field_1772, this.method_25369(), method_46426() + (this.field_22758 - tw) / 2, method_46427() + (this.field_22759 - 8) / 2, textCol, false);
        }
    }
}
