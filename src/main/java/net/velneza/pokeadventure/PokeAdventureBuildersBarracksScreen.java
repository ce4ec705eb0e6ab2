/*
 * Shows the player's builders' barracks: its level, how much construction time it saves, up to
 * three builder slots, and either a type legend or a picker of eligible Pokémon. initContent marks
 * the screen as loading and calls fetchStatus. When the reply arrives, it is handed to the client
 * thread, which fills the shared JSON fields and calls buildButtons again. Slot clicks either set
 * selectingSlot or call assignPokemon, and a successful assignment refetches the status. The
 * widget set depends on isLoading, showUpgradePanel and barracksLevel, so buildButtons must run
 * after any of them changes. The tick method counts construction timers down locally between
 * fetches.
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
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class PokeAdventureBuildersBarracksScreen extends PokeAdventureMenuScreen {

    /**
     * Screen that close, Escape and the close button return to. When it is non-null it is also
     * drawn as the backdrop.
     */
    private final class_437 parentScreen;

    /**
     * Player object from the last successful status reply, or null before the first one. The cost
     * checks, isPokemonAssigned and the revision fields of both POST bodies read it.
     */
    private JsonObject playerData = null;
    /**
     * Starts as an empty array so the picker loops find nothing before the first reply. Each
     * successful fetch replaces it as a whole.
     */
    private JsonArray pokemonsList = new JsonArray();
    /**
     * Null when the reply has no constructions key, which stops the local countdown. The tick
     * method changes its entries in place until the next fetch replaces the array.
     */
    private JsonArray activeConstructions = null;
    
    /**
     * Counts calls to the tick method; every 20th call advances the countdown by one step.
     */
    private int constructionTickCounter = 0;
    /**
     * Counts countdown steps; reaching 10 forces a full refetch even if no timer has ended.
     */
    private int periodicRefreshCounter = 0;

    /**
     * Pokémon in slot 1. Null when the reply lacks the key or holds JSON null. Render and click
     * code pick among the three slot fields by index 1 to 3.
     */
    private JsonObject builderPoke1 = null;
    private JsonObject builderPoke2 = null;
    private JsonObject builderPoke3 = null;

    /**
     * While true, buildButtons adds no widgets, the panels are replaced by statusMsg and
     * assignPokemon returns at once.
     */
    private boolean isLoading = true;
    private String statusMsg = "Chargement...";
    
    /**
     * -1 means no slot is being filled. A value of 1 to 3 makes the right panel list candidates,
     * and a click there fills that slot.
     */
    private int selectingSlot = -1; 

    /**
     * Turns on the centred upgrade dialog. buildButtons then adds only its confirm and cancel
     * buttons, and clickContent closes it on any click outside the box.
     */
    private boolean showUpgradePanel = false;
    /**
     * Runs from 1 to 5. Slot 2 unlocks at level 3 and slot 3 at level 5, and the upgrade button
     * exists only below 5.
     */
    private int barracksLevel = 1;

    private long animTicks = 0;

    public PokeAdventureBuildersBarracksScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Caserne de Bâtisseurs"));
        this.parentScreen = parentScreen;
    }
    private int frameX() {
        return PokeAdventureUi.frameX(this.field_22789);
    }

    private int frameY() {
        return PokeAdventureUi.frameY(this.field_22790);
    }

    private int frameW() {
        return PokeAdventureUi.frameW(this.field_22789);
    }

    private int frameH() {
        return PokeAdventureUi.frameH(this.field_22790);
    }

    private int leftPanelX() {
        return frameX() + 12;
    }

    private int rightPanelX() {
        return leftPanelX() + panelW() + 10;
    }

    /**
     * Subtracts the 12 px left inset, the 10 px gap and 12 px on the right, then halves the rest.
     * For example, a frame width of 434 gives two panels 200 px wide.
     */
    private int panelW() {
        return (frameW() - 34) / 2;
    }

    private int contentTop() {
        return frameY() + 58;
    }

    /**
     * Keeps panels at least 140 px tall. A frame height of 300 gives 194; a height of 200 gives
     * 140.
     */
    private int panelH() {
        return Math.max(140, frameH() - 106);
    }

    /**
     * Runs the local countdown only while constructions exist. Every 20th call subtracts one
     * second from each positive remaining_seconds, and after such a step it may refetch from the
     * backend.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        // Animer les compte à rebours des constructions localement
        if (activeConstructions != null && activeConstructions.size() > 0) {
            constructionTickCounter++;
            if (constructionTickCounter >= 20) {
                constructionTickCounter = 0;
                // Marks whether a timer reached zero in this step. A timer already at 0 is
                // skipped, so it cannot trigger a refetch twice. For example, rem 1 becomes 0 and
                // sets the flag.
                boolean anyFinished = false;
                for (int i = 0; i < activeConstructions.size(); i++) {
                    JsonObject c = activeConstructions.get(i).getAsJsonObject();
                    // Entries without remaining_seconds are left untouched.
                    if (c.has("remaining_seconds")) {
                        int rem = c.get("remaining_seconds").getAsInt();
                        if (rem > 0) {
                            c.addProperty("remaining_seconds", rem - 1);
                            if (rem - 1 == 0) {
                                anyFinished = true;
                            }
                        }
                    }
                }
                
                // Rafraîchissement périodique complet du backend (toutes les 10 secondes)
                periodicRefreshCounter++;
                // A timer that just ended refetches at once. Otherwise every tenth step refetches,
                // which is every 200 calls, since the counter only advances inside the 20-call
                // block.
                if (anyFinished || periodicRefreshCounter >= 10) {
                    periodicRefreshCounter = 0;
                    fetchStatus();
                }
            }
        } else {
            // Resets both counters so a new set of constructions starts a full 20-call step from
            // zero.
            constructionTickCounter = 0;
            periodicRefreshCounter = 0;
        }
    }

    @Override
    protected void initContent() {
        // Loading is set first so buildButtons adds nothing until fetchStatus has filled the
        // fields.
        isLoading = true;
        statusMsg = "Chargement...";
        buildButtons();
        fetchStatus();
    }

    private void buildButtons() {
        // Clears every widget first, so each call rebuilds the whole set from the current state
        // instead of adding duplicates.
        this.method_37067();
        if (isLoading) return;

        if (showUpgradePanel) {
            // The 220 by 150 box centred on the screen must match the geometry used in
            // renderContent and clickContent.
            int boxW = 220;
            int boxH = 150;
            int boxX = (field_22789 - boxW) / 2;
            int boxY = (field_22790 - boxH) / 2;

            int nextLvl = barracksLevel + 1;
            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("builders_barracks", nextLvl);
            // Confirm is disabled when the player's resources in playerData do not cover the cost
            // of the next level.
            boolean hasEnough = cost.affordable(playerData);

            // Confirm sends the upgrade and hides the dialog at once. The result arrives later,
            // through the chat message and a refetch.
            class_4185 confirmBtn = new ModernBarracksButton(boxX + 10, boxY + 120, 95, 20, class_2561.method_43470("Oui, améliorer"), btn -> {
                upgradeBarracks();
                showUpgradePanel = false;
                buildButtons();
            });
            confirmBtn.field_22763 = hasEnough;
            this.method_37063(confirmBtn);

            this.method_37063(new ModernBarracksButton(boxX + 115, boxY + 120, 95, 20, class_2561.method_43470("Annuler"), btn -> {
                showUpgradePanel = false;
                buildButtons();
            }));
            return;
        }

        int lx = leftPanelX();
        // The upgrade button sits 6 px below the panels. renderContent hit-tests the same 110 by
        // 20 area for its tooltip.
        int btnY = contentTop() + panelH() + 6;
        
        if (barracksLevel < 5) {
            this.method_37063(new ModernBarracksButton(lx, btnY, 110, 20, class_2561.method_43470("⚡ Améliorer"), btn -> {
                showUpgradePanel = true;
                buildButtons();
            }));
        }

        // Close button anchored 100 px in from the frame's right edge and 26 px up from its
        // bottom.
        this.method_37063(new ModernBarracksButton(frameX() + frameW() - 100, frameY() + frameH() - 26, 90, 20, class_2561.method_43470("✕ Fermer"), btn -> this.method_25419()));
    }

    // ---- API Interactions ---- //

    private void fetchStatus() {
        class_310 mc = class_310.method_1551();
        // Without a player there is no UUID to query, so the screen stays in its current loading
        // state.
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();

        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/status?uuid=" + uuid;
        SharedHttpClient.INSTANCE.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                // The callback runs off the client thread. The work is queued on the client's
                // executor so every field write happens there, and it is dropped if the screen has
                // no client reference.
                if (this.field_22787 == null) return;
                this.field_22787.execute(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        // A reply without a success key throws, and the catch below turns that
                        // into the generic communication message.
                        if (obj.get("success").getAsBoolean()) {
                            playerData = obj.getAsJsonObject("player");
                            pokemonsList = obj.getAsJsonArray("pokemons");
                            // A missing constructions key yields null, which makes the tick method
                            // reset its counters.
                            activeConstructions = obj.has("constructions") ? obj.getAsJsonArray("constructions") : null;
                            // A player without builders_barracks_level is treated as level 1.
                            barracksLevel = playerData.has("builders_barracks_level") ? playerData.get("builders_barracks_level").getAsInt() : 1;

                            builderPoke1 = obj.has("builders_barracks_pokemon1") && !obj.get("builders_barracks_pokemon1").isJsonNull() ? obj.getAsJsonObject("builders_barracks_pokemon1") : null;
                            builderPoke2 = obj.has("builders_barracks_pokemon2") && !obj.get("builders_barracks_pokemon2").isJsonNull() ? obj.getAsJsonObject("builders_barracks_pokemon2") : null;
                            builderPoke3 = obj.has("builders_barracks_pokemon3") && !obj.get("builders_barracks_pokemon3").isJsonNull() ? obj.getAsJsonObject("builders_barracks_pokemon3") : null;

                            isLoading = false;
                            statusMsg = "";
                            // isLoading is now false, so this rebuild adds the upgrade and close
                            // buttons.
                            buildButtons();
                        } else {
                            // The backend's error text is shown by the footer and in place of the
                            // panels.
                            statusMsg = obj.get("error").getAsString();
                            isLoading = false;
                        }
                    } catch (Exception e) {
                        statusMsg = "Erreur de communication API.";
                        isLoading = false;
                    }
                });
            })
            .exceptionally(ex -> {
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
     * Sends one slot change. An empty pokemonId is what clickContent uses to empty a slot. The
     * request carries a fresh request_id and, when known, the assignment revision from the last
     * status.
     */
    private void assignPokemon(int slotIndex, String pokemonId) {
        if (isLoading) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();

        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/builders-barracks/assign";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("slot_index", slotIndex);
        body.addProperty("pokemon_id", pokemonId);
        body.addProperty("request_id", UUID.randomUUID().toString());
        // The revision is copied as-is from the last status, so the backend can compare it against
        // the state this screen last saw.
        if (playerData != null && playerData.has("assignment_revision")) {
            body.add("expected_assignment_revision", playerData.get("assignment_revision"));
        }

        // Blocks further assign calls and hides the panels until the reply is handled.
        isLoading = true;
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (this.field_22787 == null) return;
                this.field_22787.execute(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        // Success needs both a 2xx status and success true. Anything else shows
                        // the error and restores the widgets.
                        if (res.statusCode() >= 200 && res.statusCode() < 300 && obj.get("success").getAsBoolean()) {
                            field_22787.field_1724.method_5783(class_3417.field_14559, PokeAdventureAudio.effects(1.0f), 1.2f);
                            selectingSlot = -1;
                            // isLoading stays true through this refetch, which clears it when its
                            // own reply arrives.
                            fetchStatus();
                        } else {
                            statusMsg = "⚠ " + obj.get("error").getAsString();
                            isLoading = false;
                            buildButtons();
                        }
                    } catch (Exception e) {
                        // An unparseable reply clears loading without changing statusMsg.
                        isLoading = false;
                        buildButtons();
                    }
                });
            })
            .exceptionally(ex -> {
                // After a transport failure the assignment may or may not have happened, so the
                // state is reloaded instead of assumed.
                if (this.field_22787 != null) this.field_22787.execute(() -> {
                    // L'affectation n'est pas confirmée : resynchroniser avec le backend.
                    statusMsg = "❌ Affectation non confirmée, actualisation…";
                    fetchStatus();
                });
                return null;
            });
    }

    /**
     * Asks the backend to start the next barracks level. The request carries the level this screen
     * last saw, or 0 if missing, and the construction revision when present.
     */
    private void upgradeBarracks() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();

        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/machine/upgrade";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("machine", "builders_barracks");
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.addProperty("expected_machine_level", PokeAdventureUi.getInt(playerData, "builders_barracks_level", 0));
        if (playerData.has("construction_revision")) body.add("expected_construction_revision", playerData.get("construction_revision"));

        SharedHttpClient.INSTANCE.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (this.field_22787 == null) return;
                this.field_22787.execute(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        // Any error key counts as failure, whatever the status code. It is
                        // reported in chat with a sound.
                        if (obj.has("error")) {
                            field_22787.field_1724.method_7353(class_2561.method_43470("§c" + obj.get("error").getAsString()), false);
                            field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                        } else {
                            field_22787.field_1724.method_5783(class_3417.field_15195, PokeAdventureAudio.effects(0.8f), 1.2f);
                            field_22787.field_1724.method_7353(class_2561.method_43470("§a🚧 Amélioration de la Caserne lancée !"), false);
                            // Refetching picks up the new construction so the countdown starts.
                            fetchStatus();
                        }
                    } catch (Exception ignored) {}
                });
            })
            .exceptionally(ex -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        field_22787.field_1724.method_7353(class_2561.method_43470("§c❌ Erreur réseau."), false);
                        field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                    });
                }
                return null;
            });
    }

    // ---- UTILS ---- //

    private double getPokeMult(JsonObject poke) {
        if (poke == null) return 1.0;
        String typesStr = poke.has("types") ? poke.get("types").getAsString() : "";
        typesStr = typesStr.toLowerCase();
        if (typesStr.contains("ground") || typesStr.contains("sol") || typesStr.contains("steel") || typesStr.contains("acier")) return 1.5;
        if (typesStr.contains("rock") || typesStr.contains("roche") || typesStr.contains("fighting") || typesStr.contains("combat")) return 1.25;
        return 1.0;
    }

    /**
     * Uses the same words as getPokeMult plus normal. Any other types string excludes the Pokémon
     * from the picker.
     */
    private boolean isBarracksEligible(JsonObject p) {
        if (p == null) return false;
        String typesStr = p.has("types") ? p.get("types").getAsString().toLowerCase() : "";
        return typesStr.contains("ground") || typesStr.contains("sol") ||
               typesStr.contains("steel") || typesStr.contains("acier") ||
               typesStr.contains("rock")  || typesStr.contains("roche") ||
               typesStr.contains("fighting") || typesStr.contains("combat") ||
               typesStr.contains("normal");
    }


    /**
     * Tries the shiny sprite first, then the plain species, and draws nothing if neither is found
     * or the sprite height is 0. It samples a height-by-height square from the texture's top-left
     * corner and scales it to size by size.
     */
    private void drawPokemonIcon(class_332 ctx, String species, boolean shiny, int x, int y, int size) {
        String query = (shiny ? "shiny_" : "") + species;
        ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(query, "icon");
        if (sprite == null) sprite = ArenaClientBattleScreen.getSpriteInfo(species, "icon");
        if (sprite != null && sprite.height > 0) {
            ctx.method_25293(sprite.id, x, y, size, size, 0.0f, 0.0f, sprite.height, sprite.height, sprite.width, sprite.height);
        }
    }

    /**
     * Checks whether the Pokémon's id appears in any machine assignment field of playerData.
     * Missing or null fields become an empty string, and an empty id returns false early, so an
     * empty value never counts as a match. Used to keep Pokémon that already work elsewhere out of
     * the picker.
     */
    private boolean isPokemonAssigned(JsonObject p) {
        if (p == null || playerData == null) return false;
        String id = p.has("id") ? p.get("id").getAsString() : "";
        if (id == null || id.isEmpty()) return false;
        return id.equals(playerData.has("generator_pokemon_id") && !playerData.get("generator_pokemon_id").isJsonNull() ? playerData.get("generator_pokemon_id").getAsString() : "") ||
               id.equals(playerData.has("generator_pokemon_id1") && !playerData.get("generator_pokemon_id1").isJsonNull() ? playerData.get("generator_pokemon_id1").getAsString() : "") ||
               id.equals(playerData.has("generator_pokemon_id2") && !playerData.get("generator_pokemon_id2").isJsonNull() ? playerData.get("generator_pokemon_id2").getAsString() : "") ||
               id.equals(playerData.has("generator_pokemon_id3") && !playerData.get("generator_pokemon_id3").isJsonNull() ? playerData.get("generator_pokemon_id3").getAsString() : "") ||
               id.equals(playerData.has("atelier_pokemon_id1") && !playerData.get("atelier_pokemon_id1").isJsonNull() ? playerData.get("atelier_pokemon_id1").getAsString() : "") ||
               id.equals(playerData.has("atelier_pokemon_id2") && !playerData.get("atelier_pokemon_id2").isJsonNull() ? playerData.get("atelier_pokemon_id2").getAsString() : "") ||
               id.equals(playerData.has("builders_barracks_pokemon_id1") && !playerData.get("builders_barracks_pokemon_id1").isJsonNull() ? playerData.get("builders_barracks_pokemon_id1").getAsString() : "") ||
               id.equals(playerData.has("builders_barracks_pokemon_id2") && !playerData.get("builders_barracks_pokemon_id2").isJsonNull() ? playerData.get("builders_barracks_pokemon_id2").getAsString() : "") ||
               id.equals(playerData.has("builders_barracks_pokemon_id3") && !playerData.get("builders_barracks_pokemon_id3").isJsonNull() ? playerData.get("builders_barracks_pokemon_id3").getAsString() : "") ||
               id.equals(playerData.has("field_pokemon_plant_id") && !playerData.get("field_pokemon_plant_id").isJsonNull() ? playerData.get("field_pokemon_plant_id").getAsString() : "") ||
               id.equals(playerData.has("field_pokemon_water_id") && !playerData.get("field_pokemon_water_id").isJsonNull() ? playerData.get("field_pokemon_water_id").getAsString() : "") ||
               id.equals(playerData.has("furnace_pokemon_id") && !playerData.get("furnace_pokemon_id").isJsonNull() ? playerData.get("furnace_pokemon_id").getAsString() : "") ||
               id.equals(playerData.has("furnace_pokemon_id1") && !playerData.get("furnace_pokemon_id1").isJsonNull() ? playerData.get("furnace_pokemon_id1").getAsString() : "") ||
               id.equals(playerData.has("furnace_pokemon_id2") && !playerData.get("furnace_pokemon_id2").isJsonNull() ? playerData.get("furnace_pokemon_id2").getAsString() : "") ||
               id.equals(playerData.has("furnace_pokemon_id3") && !playerData.get("furnace_pokemon_id3").isJsonNull() ? playerData.get("furnace_pokemon_id3").getAsString() : "") ||
               id.equals(playerData.has("mine_pokemon_id") && !playerData.get("mine_pokemon_id").isJsonNull() ? playerData.get("mine_pokemon_id").getAsString() : "") ||
               id.equals(playerData.has("mine_pokemon_id1") && !playerData.get("mine_pokemon_id1").isJsonNull() ? playerData.get("mine_pokemon_id1").getAsString() : "") ||
               id.equals(playerData.has("mine_pokemon_id2") && !playerData.get("mine_pokemon_id2").isJsonNull() ? playerData.get("mine_pokemon_id2").getAsString() : "") ||
               id.equals(playerData.has("mine_pokemon_id3") && !playerData.get("mine_pokemon_id3").isJsonNull() ? playerData.get("mine_pokemon_id3").getAsString() : "") ||
               id.equals(playerData.has("study_pokemon_id") && !playerData.get("study_pokemon_id").isJsonNull() ? playerData.get("study_pokemon_id").getAsString() : "") ||
               id.equals(playerData.has("study_pokemon_id1") && !playerData.get("study_pokemon_id1").isJsonNull() ? playerData.get("study_pokemon_id1").getAsString() : "") ||
               id.equals(playerData.has("study_pokemon_id2") && !playerData.get("study_pokemon_id2").isJsonNull() ? playerData.get("study_pokemon_id2").getAsString() : "") ||
               id.equals(playerData.has("study_pokemon_id3") && !playerData.get("study_pokemon_id3").isJsonNull() ? playerData.get("study_pokemon_id3").getAsString() : "");
    }

    // ---- RENDER ---- //

    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        // Draws the backdrop, tint, frame and resource bar, then the two clipped panels or
        // statusMsg, then the footer and the optional upgrade dialog. The tooltip comes last so it
        // sits above everything else.
        animTicks++;

        if (parentScreen != null) {
            renderBackdrop(ctx, parentScreen, mx, my, delta);
        } else {
            this.method_25420(ctx, mx, my, delta);
        }
        renderMenuChat(ctx, mx, my, delta);

        int W = this.field_22789;
        int H = this.field_22790;

        // Background tint
        ctx.method_25294(0, 0, W, H, 0x90000000);

        PokeAdventureUi.drawFrameContainer(ctx, this.field_22793, W, H, "🏗 CASERNE DE BÂTISSEURS", 0xFF8D6E63);
        PokeAdventureUi.drawResourceBar(ctx, this.field_22793, W, playerData);

        if (!isLoading && playerData != null) {
            // The clip set here covers the frame's interior and is cleared right after both panels
            // are drawn.
            clip(ctx, frameX() + 2, frameY() + 28, frameX() + frameW() - 2, frameY() + frameH() - 2);
            renderLeftPanel(ctx, leftPanelX(), contentTop(), panelW(), panelH(), mx, my);
            renderRightPanel(ctx, rightPanelX(), contentTop(), panelW(), panelH(), mx, my);
            ctx.method_44380();
        } else {
            ctx.method_25300(this.field_22793, statusMsg, W / 2, H / 2, 0xFFFFB300);
        }

        PokeAdventureUi.drawFooter(ctx, this.field_22793, W, H, statusMsg);

        // The dialog is drawn after the panels and footer, so its dark overlay covers them.
        if (showUpgradePanel && !isLoading) {
            ctx.method_25294(0, 0, W, H, 0xD0000000);

            int boxW = 220;
            int boxH = 150;
            int boxX = (W - boxW) / 2;
            int boxY = (H - boxH) / 2;

            ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxW, boxH, 6, 0xEE0B121A, 0xFF8D6E63, 1);
            int nextLvl = barracksLevel + 1;

            ctx.method_25300(this.field_22793, "🧪 AMÉLIORATION CASERNE", W / 2, boxY + 12, 0xFFFFA726);
            ctx.method_25300(this.field_22793, "Améliorer vers le Niveau " + nextLvl + " ?", W / 2, boxY + 32, 0xFFFFFFFF);

            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("builders_barracks", nextLvl);
            ctx.method_25300(this.field_22793, "Coût :", W / 2, boxY + 48, 0xFFB0BEC5);
            PokeAdventureUi.drawCostLines(ctx, this.field_22793, cost, playerData, W / 2, boxY + 58);
        }

        super.renderContent(ctx, mx, my, delta);

        // Mouse Hover Tooltip for Upgrade Button
        int lx = leftPanelX();
        int btnY = contentTop() + panelH() + 6;
        // Same 110 by 20 rectangle as the upgrade button in buildButtons, so the two must change
        // together.
        if (!showUpgradePanel && !isLoading && barracksLevel < 5) {
            if (mx >= lx && mx < lx + 110 && my >= btnY && my < btnY + 20) {
                renderUpgradeTooltip(ctx, mx, my);
            }
        }
    }

    /**
     * Builds the lines for the next level (2 to 5 each unlock one feature) and sizes the box to
     * the widest line. It places the box 12 px right of the cursor, centred vertically. For
     * example, five lines give a height of 56 and ty = my - 28.
     */
    private void renderUpgradeTooltip(class_332 ctx, int mx, int my) {
        int nextLvl = barracksLevel + 1;
        List<String> lines = new ArrayList<>();
        lines.add("§f§lAmélioration Caserne (Niv. " + nextLvl + ")");
        lines.add("§7Débloque :");

        if (nextLvl == 2) lines.add("§a• Réduction passive : -12.5%");
        else if (nextLvl == 3) lines.add("§a• Slots bâtisseurs : +1 (Max 2)");
        else if (nextLvl == 4) lines.add("§a• Réduction passive : -25.0%");
        else if (nextLvl == 5) lines.add("§a• Slots bâtisseurs : +1 (Max 3)");

        lines.add("§7🛠 Coût :");
        lines.add("§e• " + PokeAdventureUi.getUpgradeCost("builders_barracks", nextLvl).summary());

        int tw = 0;
        for (String s : lines) tw = Math.max(tw, this.field_22793.method_1727(s));
        int th = lines.size() * 10 + 6;
        int tx = mx + 12;
        int ty = my - th / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw + 8, th, 4, 0xF00B121A, 0xFF8D6E63, 1);
        for (int i = 0; i < lines.size(); i++) {
            ctx.method_51433(this.field_22793, lines.get(i), tx + 4, ty + 3 + i * 10, 0xFFFFFFFF, false);
        }
    }

    private void renderLeftPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF140D0B, 0xFF8D6E63, 1);
        ctx.method_51433(this.field_22793, "§6🏢 STATUT DE LA CASERNE", x + 10, y + 12, 0xFFD7CCC8, false);
        ctx.method_51433(this.field_22793, "Niveau : §eNiv. " + barracksLevel + " / 5", x + 10, y + 26, 0xFFFFFFFF, false);
        
        // Passive reduction is 12.5% from level 2 and 25% from level 4. Concatenating the double
        // prints 0 as "-0.0%".
        double passiveRed = 0.0;
        if (barracksLevel >= 2) passiveRed += 0.125;
        if (barracksLevel >= 4) passiveRed += 0.125;
        ctx.method_51433(this.field_22793, "Réduction passive: §a-" + (passiveRed * 100.0) + "%", x + 10, y + 38, 0xFFA1887F, false);

        // Compute points from equipped pokemons
        double points1 = builderPoke1 != null ? builderPoke1.get("level").getAsInt() * getPokeMult(builderPoke1) : 0.0;
        double points2 = builderPoke2 != null ? builderPoke2.get("level").getAsInt() * getPokeMult(builderPoke2) : 0.0;
        double points3 = builderPoke3 != null ? builderPoke3.get("level").getAsInt() * getPokeMult(builderPoke3) : 0.0;
        double totalPoints = points1 + points2 + points3;
        
        // Calculate builder reduction: reduction_pct = min(0.5, total_points * 0.002)
        double builderRed = Math.min(0.5, totalPoints * 0.002);
        // Total combined reduction: 1 - (1 - passiveRed) * (1 - builderRed)
        double totalRed = 1.0 - (1.0 - passiveRed) * (1.0 - builderRed);

        ctx.method_51433(this.field_22793, "Puissance bâtisseurs: §b" + String.format("%.1f pts", totalPoints), x + 10, y + 50, 0xFF80DEEA, false);
        ctx.method_51433(this.field_22793, "Réduction totale: §e-" + String.format("%.1f%%", totalRed * 100.0), x + 10, y + 62, 0xFFFFE082, false);

        // Slots: max 3 slots (Level 1, Level 3, Level 5)
        int sy = y + 80;
        // Slots unlock at levels 1, 3 and 5, and the rows are 36 px apart. clickContent repeats
        // both rules.
        renderSlot(ctx, 1, builderPoke1, x + 10, sy, w - 20, barracksLevel >= 1, mx, my);
        renderSlot(ctx, 2, builderPoke2, x + 10, sy + 36, w - 20, barracksLevel >= 3, mx, my);
        renderSlot(ctx, 3, builderPoke3, x + 10, sy + 72, w - 20, barracksLevel >= 5, mx, my);
    }

    /**
     * Draws a 32 px row in one of three states. A locked row shows its required level (3 for slot
     * 2, otherwise 5). An empty row shows a choose button that reads "Selection..." while this
     * slot is being filled. A filled row shows the Pokémon with its points and a remove button.
     * The button area, x+w-65 to x+w-5 and y+6 to y+26, is the one clickContent tests.
     */
    private void renderSlot(class_332 ctx, int slotIdx, JsonObject poke, int x, int y, int w, boolean unlocked, int mx, int my) {
        if (!unlocked) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 32, 4, 0x1A000000, 0xFF5D4037, 1);
            ctx.method_51433(this.field_22793, "🔒 Emplacement verrouillé", x + 10, y + 12, 0xFF8D6E63, false);
            int req = (slotIdx == 2) ? 3 : 5;
            ctx.method_51433(this.field_22793, "Niv. " + req + " requis", x + w - 85, y + 12, 0xFF8D6E63, false);
            return;
        }

        boolean hovered = mx >= x && mx < x + w && my >= y && my < y + 32;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 32, 4, hovered ? 0xFF2A1C17 : 0xFF1C1310, 0xFF8D6E63, 1);

        if (poke == null) {
            ctx.method_51433(this.field_22793, "➕ Affecter un bâtisseur", x + 12, y + 12, 0xFFA1887F, false);
            String btnTxt = (selectingSlot == slotIdx) ? "Selection..." : "Choisir";
            boolean btnHover = mx >= x + w - 65 && mx < x + w - 5 && my >= y + 6 && my < y + 26;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 65, y + 6, 60, 20, 3, btnHover ? 0xFF5D4037 : 0xFF3E2723, 0xFF8D6E63, 1);
            ctx.method_25300(this.field_22793, btnTxt, x + w - 35, y + 12, 0xFFFFFFFF);
        } else {
            String name = poke.get("species").getAsString();
            int lvl = poke.get("level").getAsInt();
            double mult = getPokeMult(poke);
            // Shiny is stored as an integer, and only 1 counts.
            boolean shiny = poke.has("shiny") && poke.get("shiny").getAsInt() == 1;

            drawPokemonIcon(ctx, name, shiny, x + 10, y + 4, 24);
            ctx.method_51433(this.field_22793, name + " (N." + lvl + ")", x + 38, y + 6, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "Bonus: §a" + mult + "x §7(" + String.format("%.1f pts", lvl * mult) + ")", x + 38, y + 18, 0xFFBBBBBB, false);

            boolean btnHover = mx >= x + w - 65 && mx < x + w - 5 && my >= y + 6 && my < y + 26;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 65, y + 6, 60, 20, 3, btnHover ? 0xFFD32F2F : 0xFFC62828, 0xFF8D6E63, 1);
            ctx.method_25300(this.field_22793, "Retirer", x + w - 35, y + 12, 0xFFFFFFFF);
        }
    }

    /**
     * Shows the type legend when no slot is being filled. Otherwise it lists up to 7 candidates,
     * 24 px apart from y+36. The filters, order and spacing must stay identical to the list loop
     * in clickContent, or a click would pick a different Pokémon than the one under the cursor.
     */
    private void renderRightPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF140D0B, 0xFF8D6E63, 1);
        
        if (selectingSlot == -1) {
            ctx.method_51433(this.field_22793, "§6💡 TYPES ACCEPTÉS — CASERNE", x + 10, y + 12, 0xFFD7CCC8, false);
            int py = y + 28;
            ctx.method_51433(this.field_22793, "Types éligibles et leurs bonus :", x + 10, py, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§b⛏ Sol / Acier : §a×1,5 Vitesse", x + 10, py + 16, 0xFFA5D6A7, false);
            ctx.method_51433(this.field_22793, "§e🗿 Roche / Combat : §a×1,25 Vitesse", x + 10, py + 28, 0xFFC5E1A5, false);
            ctx.method_51433(this.field_22793, "§f⬡ Normal : §a×1,0 Vitesse", x + 10, py + 40, 0xFFEEEEEE, false);
            ctx.method_51433(this.field_22793, "§8(Autres types non acceptés)", x + 10, py + 56, 0xFF888888, false);
            ctx.method_51433(this.field_22793, "§7Les points (Niveau × Bonus) réduisent", x + 10, py + 72, 0xFFB0BEC5, false);
            ctx.method_51433(this.field_22793, "§7le temps des constructions en cours.", x + 10, py + 82, 0xFFB0BEC5, false);
            ctx.method_51433(this.field_22793, "§7Max réduction bâtisseurs : §e50%", x + 10, py + 96, 0xFFB0BEC5, false);
            return;
        }

        ctx.method_51433(this.field_22793, "§6⚡ SÉLECTION - SLOT " + selectingSlot, x + 10, y + 12, 0xFFFFA726, false);

        int py = y + 36;
        int count = 0;
        
        for (JsonElement el : pokemonsList) {
            JsonObject p = el.getAsJsonObject();
            // Only Pokémon whose slot_index is negative are listed; any index of 0 or more is
            // skipped.
            if (p.get("slot_index").getAsInt() >= 0) continue;
            if (isPokemonAssigned(p)) continue;

            // Filter Pokémon with valid types for Barracks
            if (!isBarracksEligible(p)) continue;

            String name = p.get("species").getAsString();
            int lvl = p.get("level").getAsInt();
            double mult = getPokeMult(p);
            boolean shiny = p.has("shiny") && p.get("shiny").getAsInt() == 1;

            // Colours follow the multiplier tier: 1.5, then 1.25, then every other value.
            int nameColor = mult >= 1.5 ? 0xFF80DEEA : (mult >= 1.25 ? 0xFFFFE082 : 0xFFFFFFFF);
            boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= py && my < py + 20;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, py, w - 20, 20, 3, hov ? 0xFF2A1C17 : 0xFF1C1310, 0xFF8D6E63, 1);

            drawPokemonIcon(ctx, name, shiny, x + 14, py + 2, 16);
            ctx.method_51433(this.field_22793, name + " (N." + lvl + ") §7- §a" + mult + "x", x + 34, py + 6, nameColor, false);
            
            py += 24;
            count++;
            if (count >= 7) break;
        }
        // With no candidates, the message is drawn where the first row would be.
        if (count == 0) ctx.method_51433(this.field_22793, "§8Aucun Pokémon disponible dans le PC.", x + 15, py, 0xFF777777, false);
    }

    // ---- CONTENT CLICK ---- //

    @Override
    protected boolean clickContent(double mx, double my, int button) {
        // While the dialog is open, a click outside the box closes it with a sound and is
        // consumed. A click inside goes to the base class, which handles the dialog's buttons.
        if (showUpgradePanel) {
            int boxW = 220;
            int boxH = 150;
            int boxX = (this.field_22789 - boxW) / 2;
            int boxY = (this.field_22790 - boxH) / 2;

            if (mx < boxX || mx >= boxX + boxW || my < boxY || my >= boxY + boxH) {
                showUpgradePanel = false;
                buildButtons();
                if (field_22787 != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
            return super.clickContent(mx, my, button);
        }

        // EQUIP SLOTS
        int lx = leftPanelX();
        // Slot geometry repeats renderLeftPanel: rows start 80 px below contentTop and are 36 px
        // apart, with a width of panelW - 20.
        int ly = contentTop() + 80;
        int lw = panelW() - 20;
        
        for (int i = 1; i <= 3; i++) {
            boolean unlocked = (i == 1 && barracksLevel >= 1) || (i == 2 && barracksLevel >= 3) || (i == 3 && barracksLevel >= 5);
            if (!unlocked) continue;

            int sy = ly + (i - 1) * 36;
            // Check toggle button click
            if (mx >= lx && mx < lx + lw && my >= sy && my < sy + 32) {
                // Only the 60 by 20 button inside the row reacts; clicks elsewhere in the row fall
                // through.
                if (mx >= lx + lw - 65 && mx < lx + lw - 5 && my >= sy + 6 && my < sy + 26) {
                    // A filled slot is emptied through assignPokemon with an empty id. An empty
                    // slot only enters selection mode, and nothing is sent until a candidate is
                    // picked.
                    JsonObject assigned = (i == 1) ? builderPoke1 : (i == 2 ? builderPoke2 : builderPoke3);
                    if (assigned != null) {
                        // Unequip
                        assignPokemon(i, "");
                    } else {
                        // Enter selection mode
                        selectingSlot = i;
                    }
                    field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(1.0f), 1.0f);
                    return true;
                }
            }
        }

        // RIGHT LIST SELECTION
        if (selectingSlot != -1) {
            // Replays the render loop's filters and 24 px steps to find which candidate row holds
            // the cursor.
            int rx = rightPanelX();
            int ry = contentTop() + 36;
            int rw = panelW();
            int count = 0;

            for (JsonElement el : pokemonsList) {
                JsonObject p = el.getAsJsonObject();
                if (p.get("slot_index").getAsInt() >= 0) continue;
                if (isPokemonAssigned(p)) continue;

                // Filter Pokémon with valid types
                if (!isBarracksEligible(p)) continue;

                if (mx >= rx + 10 && mx < rx + rw - 10 && my >= ry && my < ry + 20) {
                    // Ignored while a request is in flight, because assignPokemon returns when
                    // isLoading is true.
                    assignPokemon(selectingSlot, p.get("id").getAsString());
                    if (field_22787 != null && field_22787.field_1724 != null) {
                        field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(1.0f), 1.0f);
                    }
                    return true;
                }

                ry += 24;
                count++;
                if (count >= 7) break;
            }
        }

        return super.clickContent(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Échap
        if (keyCode == 256) {
            // Key code 256 is Escape in GLFW. It returns straight to parentScreen and is consumed.
            if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
            return true;
        }
        // The chat helper gets the key before the base class handles it.
        if (PokeAdventureChatHelper.handleChatKeyPress(this, field_22787, keyCode, scanCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            // Switches back to parentScreen; the close button reaches this method too.
            this.field_22787.method_1507(parentScreen);
        }
    }

    /**
     * Button drawn with barracks colours. The disabled, hovered and normal states each pick their
     * own background, border and text colour, and the label is centred.
     */
    public static class ModernBarracksButton extends class_4185 {
        public ModernBarracksButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // A hidden button draws nothing.
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();
            
            int bg = (!this.field_22763) ? 0x10FFFFFF : (hovered ? 0x408D6E63 : 0x208D6E63);
            int border = (!this.field_22763) ? 0x15FFFFFF : (hovered ? 0xFFD7CCC8 : 0x608D6E63);
            int textCol = (!this.field_22763) ? 0xFF8A9BB8 : (hovered ? 0xFFFFFFFF : 0xFFD7CCC8);
            
            ModernRenderer.drawLayeredGlassCard(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg);
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, 0, border, 1);
            
            // Centres the label. For example, a 95 px wide button with 60 px of text starts the
            // text 17 px in, and a 20 px tall button places it 6 px down.
            int tw = class_310.method_1551().field_1772.method_27525(this.method_25369());
            ctx.method_51439(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + (this.field_22758 - tw) / 2, this.method_46427() + (this.field_22759 - 8) / 2, textCol, false);
        }
    }
}
