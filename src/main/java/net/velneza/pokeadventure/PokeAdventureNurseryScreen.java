/*
 * Runs a client-side breeding screen that loads the player's status from the backend. It shows up
 * to three couple slots on the left, unlocked by nursery level, and free PC Pokémon on the right.
 * From there the player assigns parents, cycles a cake type, starts a breeding, claims finished
 * eggs or requests a nursery upgrade. initContent calls buildButtons and then fetchStatus. Each
 * HTTP reply is handed to field_22787.execute, updates playerData, pokemonsList and breedings
 * there, and then rebuilds the buttons. renderContent and clickContent each recompute the same
 * panel and slot geometry, so an offset changed in one must be changed in the other.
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
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

// ── Écran Nursery & Breed ───────────────────────────────────────────

@Environment(EnvType.CLIENT)
public class PokeAdventureNurseryScreen extends PokeAdventureMenuScreen {
    /**
     * Screen opened again on close or ESC. When non-null it is also drawn as the backdrop.
     */
    private final class_437 parentScreen;
    /**
     * The "player" object from the last successful status reply, or null before one arrives. The
     * nursery level, cake counts, resource bar and upgrade cost checks all read from it.
     */
    private JsonObject playerData = null;
    /**
     * Replaced in full on each successful status reply. Entries with slot_index >= 0 are never
     * offered as parents, and getPokemonById resolves assigned ids against this list.
     */
    private final List<JsonObject> pokemonsList = new ArrayList<>();
    /**
     * Starts true, so the first frames show only statusMsg and buildButtons adds no buttons until
     * a reply clears it.
     */
    private boolean isLoading = true;
    private String statusMsg = "Accès à la Nursery...";
    private long animTicks = 0;

    /**
     * Pokémon id chosen for each parent of each couple. An empty string means the parent is
     * unassigned. Both ids of a couple are cleared after a successful start.
     */
    private String couple1P1 = "";
    private String couple1P2 = "";
    private String couple2P1 = "";
    private String couple2P2 = "";
    private String couple3P1 = "";
    private String couple3P2 = "";
    /**
     * Set by clickContent to i*2+1 for a male column and i*2+2 for a female column. For example,
     * the female column of the second couple (i = 1) gives 4. It is reset to 0 once a candidate is
     * picked or the selection is cancelled.
     */
    private int activeAssigningSlot = 0; // 0: none, 1: c1p1, 2: c1p2, 3: c2p1, 4: c2p2, 5: c3p1, 6: c3p2

    /**
     * Cake sent as cake_type for each couple. A click on the cake zone cycles it from simple to
     * royal to celeste and back to simple.
     */
    private String couple1Cake = "cake_simple";
    private String couple2Cake = "cake_simple";
    private String couple3Cake = "cake_simple";

    /**
     * showSelectPanel turns the right panel into a clickable picker. While showUpgradePanel is
     * true, buildButtons adds only the confirm and cancel buttons, and clicks outside the box
     * close it.
     */
    private boolean showSelectPanel = false;
    private boolean showUpgradePanel = false;

    /**
     * Active breedings from the server. Element i is shown in couple slot i, so a slot counts as
     * occupied purely by its position in this array.
     */
    private JsonArray breedings = new JsonArray();

    // ── Table de progression Nursery ──────────────────────────────
    private static final int[] NURSERY_SLOTS = { 1, 1, 2, 2, 3 }; // slots actifs par niveau (indexé niv. 1-5)
    private static final int[] NURSERY_MIN   = { 30, 25, 25, 20, 20 }; // minutes d'incubation par niveau

    /**
     * Reads nursery_level and clamps it to 1..5, so 0 becomes 1 and 7 becomes 5. A missing field,
     * a null field, a null playerData or a non-numeric value all give 1.
     */
    private int nurseryLevel() {
        try {
            return playerData != null && playerData.has("nursery_level") && !playerData.get("nursery_level").isJsonNull()
                    ? Math.max(1, Math.min(5, playerData.get("nursery_level").getAsInt())) : 1;
        } catch (Exception e) { return 1; }
    }

    public PokeAdventureNurseryScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Poke-Adventure — Nursery & Breed"));
        this.parentScreen = parentScreen;
    }

    /**
     * buildButtons runs first while isLoading is still true, so it returns right after
     * method_37067. The real buttons appear only when a fetch callback rebuilds them.
     */
    @Override
    protected void initContent() { super.initContent(); buildButtons(); fetchStatus(); }

    /**
     * Frame bounds come from field_22789 and field_22790 through PokeAdventureUi. Every layout
     * helper below is offset from these four values.
     */
    private int fx() { return PokeAdventureUi.frameX(this.field_22789); }
    private int fy() { return PokeAdventureUi.frameY(this.field_22790); }
    private int fw() { return PokeAdventureUi.frameW(this.field_22789); }
    private int fh() { return PokeAdventureUi.frameH(this.field_22790); }

    private int contentTop() {
        // The two panels start 58 px below the frame top, which leaves room for the title and
        // resource bar drawn above them.
        return fy() + 58;
    }

    private int leftPanelX() {
        return fx() + 12;
    }

    private int panelW() {
        // The frame width minus 34 (a 12 px left margin, a 10 px gap and a 12 px right margin) is
        // split in half. For example, fw = 400 gives 183 per panel, so the right panel spans
        // fx+205 to fx+388.
        return (fw() - 34) / 2;
    }

    private int rightPanelX() {
        return leftPanelX() + panelW() + 10;
    }

    private int panelH() {
        // Never shorter than 140, which is exactly the bottom of the third slot (26 + 2*40 + 34).
        // For example, fh = 300 gives 194.
        return Math.max(140, fh() - 106);
    }

    /**
     * Rebuilds the button set from the current flags. Every click handler that changes a flag or
     * an assignment calls it again so the buttons match the state.
     */
    private void buildButtons() {
        this.method_37067();
        if (this.isLoading) return;

        if (this.showUpgradePanel) {
            // The 220x150 box is centred on the screen. renderContent and clickContent use the
            // same numbers, so the three must stay identical.
            int boxW = 220, boxH = 150;
            int boxX = (this.field_22789 - boxW) / 2, boxY = (this.field_22790 - boxH) / 2;
            int nextLvl = nurseryLevel() + 1;
            // The confirm button is enabled only when the player can afford the next level,
            // because field_22763 is set from cost.affordable(playerData).
            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("nursery", nextLvl); boolean hasEnough = cost.affordable(playerData);
            // Sends the upgrade request and closes the box at once, without waiting for the
            // server's answer.
            net.minecraft.class_4185 confirmBtn = new ModernButton(boxX + 10, boxY + 120, 95, 20, class_2561.method_43470("Oui, améliorer"), btn -> { upgradeNursery(); showUpgradePanel = false; buildButtons(); });
            confirmBtn.field_22763 = hasEnough; this.method_37063(confirmBtn);
            this.method_37063(new ModernButton(boxX + 115, boxY + 120, 95, 20, class_2561.method_43470("Annuler"), btn -> { showUpgradePanel = false; buildButtons(); }));
            return;
        }

        int ly = contentTop();
        int lw = panelW();
        // Row just below the left panel. The cancel button uses the right panel's x with width lw,
        // which works because both panels share panelW.
        int btnY = ly + panelH() + 6;

        this.method_37063(new ModernButton(fx() + fw() - 100, fy() + fh() - 26, 90, 20, class_2561.method_43470("✕ Fermer"), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(this.parentScreen);
        }));
        // The upgrade button exists only below level 5, so the upgrade box never asks for a level
        // above 5.
        if (nurseryLevel() < 5) {
            this.method_37063(new ModernButton(fx() + 12, fy() + fh() - 26, 90, 20, class_2561.method_43470("🧪 Améliorer"), btn -> { showUpgradePanel = true; buildButtons(); }));
        }

        // Cancelling the selection is offered only while the picker is open. It clears the pending
        // slot without assigning anything.
        if (this.showSelectPanel) {
            this.method_37063(new ModernButton(rightPanelX() + 6, btnY, lw - 12, 20, class_2561.method_43470("⟲ Annuler sélection"), btn -> {
                activeAssigningSlot = 0;
                showSelectPanel = false;
                buildButtons();
            }));
        }
    }

    /**
     * GETs the status endpoint with uuid and username in the query string. The reply is applied on
     * the client thread through field_22787.execute. If field_1724 is null it returns with
     * isLoading still true.
     */
    private void fetchStatus() {
        this.isLoading = true;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String username = mc.field_1724.method_5477().getString();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/status?uuid=" + uuid + "&username=" + username;
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    // If field_22787 is null when the reply arrives, the reply is dropped.
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // A success flag of false shows the server error and ends loading.
                            // A body without "success" throws and lands in the catch.
                            if (obj.get("success").getAsBoolean()) {
                                // On success, playerData, pokemonsList and breedings are all
                                // replaced, loading ends and the buttons are rebuilt.
                                this.playerData = obj.getAsJsonObject("player");
                                JsonArray pokemons = obj.getAsJsonArray("pokemons");
                                this.pokemonsList.clear();
                                for (JsonElement el : pokemons) this.pokemonsList.add(el.getAsJsonObject());
                                
                                // A missing or non-array breedings value becomes an empty array,
                                // so every unlocked slot falls back to parent-selection mode.
                                this.breedings = obj.has("breedings") && obj.get("breedings").isJsonArray() ? obj.getAsJsonArray("breedings") : new JsonArray();
                                this.isLoading = false;
                                this.statusMsg = "Nursery synchronisée.";
                                this.buildButtons();
                            } else {
                                // An error reply without an "error" field shows only the prefix.
                                this.statusMsg = "Erreur : " + (obj.has("error") ? obj.get("error").getAsString() : "");
                                this.isLoading = false;
                                this.buildButtons();
                            }
                        } catch (Exception e) { this.statusMsg = "Erreur : " + e.getMessage(); this.isLoading = false; }
                    });
                }).exceptionally(ex -> {
                    // Transport failures end loading and replace the status text with a network
                    // error.
                    if (this.field_22787 != null) this.field_22787.execute(() -> { this.isLoading = false; this.statusMsg = "Erreur réseau."; });
                    return null;
                });
    }

    /**
     * POSTs both parent ids and the couple's cake with the session headers. On success it plays a
     * sound, posts the server message to chat, clears that couple's parents and refetches status.
     * On failure it posts the error to chat and keeps the selection and cake.
     */
    private void startBreeding(String p1, String p2, int coupleIndex) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/breeding/start";

        // coupleIndex is 1-based because clickContent passes i + 1. Any other value leaves the
        // cake at cake_simple.
        String cakeType = "cake_simple";
        if (coupleIndex == 1) cakeType = this.couple1Cake;
        else if (coupleIndex == 2) cakeType = this.couple2Cake;
        else if (coupleIndex == 3) cakeType = this.couple3Cake;

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("parent1_id", p1);
        body.addProperty("parent2_id", p2);
        body.addProperty("cake_type", cakeType);

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url))
                        .header("Content-Type", "application/json")
                        .setHeader("X-Player-UUID", net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid().replace("-", ""))
                        .setHeader("X-Session-Key", net.velneza.client.session.SessionManager.getSessionKey())
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.get("success").getAsBoolean()) {
                                if (this.field_22787.field_1724 != null) {
                                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15219, PokeAdventureAudio.effects(1.0f), 1.0f);
                                    this.field_22787.field_1724.method_7353(class_2561.method_43470("§d" + obj.get("message").getAsString()), false);
                                }
                                // Réinitialiser les couples sélectionnés
                                if (coupleIndex == 1) { this.couple1P1 = ""; this.couple1P2 = ""; }
                                else if (coupleIndex == 2) { this.couple2P1 = ""; this.couple2P2 = ""; }
                                else if (coupleIndex == 3) { this.couple3P1 = ""; this.couple3P2 = ""; }
                                // The refetch brings back the new breeding, so this slot switches
                                // from the couple editor to the incubation bar.
                                fetchStatus();
                            } else {
                                if (this.field_22787.field_1724 != null) {
                                    this.field_22787.field_1724.method_7353(class_2561.method_43470("§c" + obj.get("error").getAsString()), false);
                                }
                            }
                        } catch (Exception ignored) {}
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) this.field_22787.execute(() -> {
                        if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c❌ Erreur réseau."), false);
                    });
                    return null;
                });
    }

    /**
     * Claims the finished breeding with this id. isLoading is raised before sending, so
     * renderContent shows only the status text until the reply settles.
     */
    private void claimBreeding(String breedId) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/breeding/claim";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("breed_id", breedId);

        this.isLoading = true;
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url))
                        .header("Content-Type", "application/json")
                        .setHeader("X-Player-UUID", net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid().replace("-", ""))
                        .setHeader("X-Session-Key", net.velneza.client.session.SessionManager.getSessionKey())
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (this.field_22787 == null) return;
                    this.field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.get("success").getAsBoolean()) {
                                if (this.field_22787.field_1724 != null) {
                                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14709, PokeAdventureAudio.effects(1.0f), 1.2f);
                                    this.field_22787.field_1724.method_7353(class_2561.method_43470("§a" + obj.get("message").getAsString()), false);
                                }
                                // fetchStatus raises isLoading again and clears it when the new
                                // status arrives, so loading is not cleared here.
                                fetchStatus();
                            } else {
                                if (this.field_22787.field_1724 != null) {
                                    this.field_22787.field_1724.method_7353(class_2561.method_43470("§c" + obj.get("error").getAsString()), false);
                                }
                                // On a refused claim or a parse failure, loading has to be ended
                                // here because no refetch follows.
                                isLoading = false;
                                buildButtons();
                            }
                        } catch (Exception e) { isLoading = false; buildButtons(); }
                    });
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) this.field_22787.execute(() -> {
                        if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c❌ Erreur réseau."), false);
                        isLoading = false;
                        buildButtons();
                    });
                    return null;
                });
    }

    /**
     * Requests the next nursery level. The body carries a fresh request_id, the level the client
     * believes is current (0 if absent) and, when present, the construction_revision copied as its
     * raw JSON element. Success plays a sound, posts a chat line and refetches status.
     */
    private void upgradeNursery() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/machine/upgrade";
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("machine", "nursery");
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.addProperty("expected_machine_level", PokeAdventureUi.getInt(playerData, "nursery_level", 0));
        if (playerData.has("construction_revision")) body.add("expected_construction_revision", playerData.get("construction_revision"));
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        // Unlike the other endpoints, this reply is judged only by whether it has
                        // an "error" field. Any reply without one counts as success.
                        if (obj.has("error")) {
                            if (field_22787.field_1724 != null) {
                                field_22787.field_1724.method_7353(class_2561.method_43470("§c" + obj.get("error").getAsString()), false);
                                field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                            }
                        } else {
                            if (field_22787.field_1724 != null) {
                                field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15195, PokeAdventureAudio.effects(0.8f), 1.2f);
                                field_22787.field_1724.method_7353(class_2561.method_43470("§a🏥 Amélioration de la Nursery lancée !"), false);
                            }
                            fetchStatus();
                        }
                    } catch(Exception ignored) {}
                });
            }).exceptionally(ex -> {
                if (field_22787 != null) field_22787.execute(() -> { 
                    if (field_22787.field_1724 != null) {
                        field_22787.field_1724.method_7353(class_2561.method_43470("§c❌ Erreur réseau."), false); 
                        field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                    }
                });
                return null;
            });
    }

    @Override
    public void method_25393() { super.method_25393(); this.animTicks++; }

    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        // Drawing order matters because each layer paints over the previous one: backdrop, chat,
        // dimming, frame and resource bar, panels or loading text, footer, upgrade overlay,
        // super.renderContent, then the tooltip last.
        if (parentScreen != null) renderBackdrop(ctx, parentScreen, mx, my, delta);
        else method_25420(ctx, mx, my, delta);
        renderMenuChat(ctx, mx, my, delta);

        int W = this.field_22789;
        int H = this.field_22790;
        // Dims everything drawn so far with translucent black at alpha 0x90.
        ctx.method_25294(0, 0, W, H, 0x90000000);

        PokeAdventureUi.drawFrameContainer(ctx, this.field_22793, W, H, "🥚 INCUBATEUR & NURSERY DE BREEDING", 0xFF8E24AA);
        PokeAdventureUi.drawResourceBar(ctx, this.field_22793, W, this.playerData);

        if (this.isLoading) {
            ctx.method_25300(this.field_22793, "⏳ " + statusMsg, W / 2, H / 2, 0xFFF3E5F5);
        } else {
            // Clips the panels to the frame, inset 2 px and starting 28 px below its top. The clip
            // is closed by method_44380 once both panels are drawn.
            clip(ctx, fx() + 2, fy() + 28, fx() + fw() - 2, fy() + fh() - 2);
            renderSelectionPanel(ctx, leftPanelX(), contentTop(), panelW(), panelH(), mx, my);
            renderCandidateGrid(ctx, rightPanelX(), contentTop(), panelW(), panelH(), mx, my);
            ctx.method_44380();
        }
        PokeAdventureUi.drawFooter(ctx, this.field_22793, W, H, statusMsg);

        // The upgrade overlay uses the same box as buildButtons and clickContent. It is drawn
        // before super.renderContent so the overlay is in place before anything super adds.
        if (this.showUpgradePanel && !this.isLoading) {
            ctx.method_25294(0, 0, W, H, 0xD0000000);
            int boxW = 220, boxH = 150;
            int boxX = (W - boxW) / 2, boxY = (H - boxH) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxW, boxH, 6, 0xEE0B121A, 0xFF8E24AA, 1);
            int nextLvl = nurseryLevel() + 1;
            ctx.method_25300(this.field_22793, "🧪 AMÉLIORATION NURSERY", W / 2, boxY + 12, 0xFFFFA726);
            ctx.method_25300(this.field_22793, "Améliorer vers le Niveau " + nextLvl + " ?", W / 2, boxY + 32, 0xFFFFFFFF);
            PokeAdventureUi.MachineCost cost = PokeAdventureUi.getUpgradeCost("nursery", nextLvl);
            ctx.method_25300(this.field_22793, "Coût :", W / 2, boxY + 48, 0xFFB0BEC5);
            PokeAdventureUi.drawCostLines(ctx, this.field_22793, cost, playerData, W / 2, boxY + 58);
        }

        super.renderContent(ctx, mx, my, delta);
        
        if (this.showUpgradePanel && !this.isLoading) {
            int boxW = 220, boxH = 150;
            int boxX = (W - boxW) / 2, boxY = (H - boxH) / 2;
            // The hit test covers exactly the confirm button's rectangle (boxX+10, boxY+120,
            // 95x20), so the tooltip appears only while hovering it.
            if (mx >= boxX + 10 && mx < boxX + 105 && my >= boxY + 120 && my < boxY + 140) {
                renderUpgradeTooltip(ctx, mx, my, nurseryLevel() + 1);
            }
        }
    }

    /**
     * Builds fixed benefit lines for target levels 2 to 5; any other level gets only the header
     * and cost lines. The box is as wide as the widest line plus 8 and 10 px tall per line plus 6.
     * For example, six lines give a height of 66, with the top at my-33 and the box starting 12 px
     * right of the cursor.
     */
    private void renderUpgradeTooltip(class_332 ctx, int mx, int my, int nextLvl) {
        List<String> lines = new ArrayList<>();
        lines.add("§f§lAmélioration Nursery (Niv. " + nextLvl + ")");
        lines.add("§7Débloque :");
        
        // Simuler les bénéfices en fonction du niveau
        if (nextLvl == 2) {
            lines.add("§a• Slots couples : 1 (Max 1)");
            lines.add("§a• Temps de breed : 25 min");
        } else if (nextLvl == 3) {
            lines.add("§a• Slots couples : +1 (Max 2)");
            lines.add("§a• Temps de breed : 25 min");
        } else if (nextLvl == 4) {
            lines.add("§a• Slots couples : 2 (Max 2)");
            lines.add("§a• Temps de breed : 20 min");
        } else if (nextLvl == 5) {
            lines.add("§a• Slots couples : +1 (Max 3)");
            lines.add("§a• Temps de breed : 20 min");
        }

        lines.add("§7🛠 Coût :");
        lines.add("§e• " + PokeAdventureUi.getUpgradeCost("nursery", nextLvl).summary());

        int tw = 0; for (String line : lines) tw = Math.max(tw, this.field_22793.method_1727(line));
        int th = lines.size() * 10 + 6;
        int tx = mx + 12, ty = my - (th / 2);
        ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw + 8, th, 4, 0xF00B121A, 0xFF8E24AA, 1);
        for (int i = 0; i < lines.size(); i++) ctx.method_51433(this.field_22793, lines.get(i), tx + 4, ty + 3 + i * 10, 0xFFFFFFFF, false);
    }

    /**
     * Draws the level and cake-count header, then three 34 px slots spaced 40 px apart from y+26.
     * Each unlocked slot shows breeding i if one exists; otherwise it shows the couple editor in
     * either ready or selection mode.
     */
    private void renderSelectionPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xEE0B121A, 0xFF8E24AA, 1);
        int lvl = nurseryLevel();
        
        // Gâteaux
        int cakesSimple = playerData != null && playerData.has("cake_simple_count") && !playerData.get("cake_simple_count").isJsonNull() ? playerData.get("cake_simple_count").getAsInt() : 0;
        int cakesRoyal = playerData != null && playerData.has("cake_royal_count") && !playerData.get("cake_royal_count").isJsonNull() ? playerData.get("cake_royal_count").getAsInt() : 0;
        int cakesCeleste = playerData != null && playerData.has("cake_celeste_count") && !playerData.get("cake_celeste_count").isJsonNull() ? playerData.get("cake_celeste_count").getAsInt() : 0;
        
        ctx.method_51433(this.field_22793, "🏥 NURSERY Niv. " + lvl + " | 🎂 §a" + cakesSimple + " §7/ §9" + cakesRoyal + " §7/ §d" + cakesCeleste, x + 10, y + 12, 0xFFFFA726, false);

        int slotStartY = y + 26;
        int slotH = 34;
        
        for (int i = 0; i < 3; i++) {
            int slotY = slotStartY + i * (slotH + 6);
            // Slots unlock at levels 1, 3 and 5. For example, level 2 shows one open slot and
            // level 4 shows two.
            int reqLvl = (i == 0) ? 1 : (i == 1 ? 3 : 5);
            if (lvl < reqLvl) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, slotY, w - 20, slotH, 4, 0x15FFFFFF, 0x20FFFFFF, 1);
                ctx.method_25300(this.field_22793, "🔒 Verrouillé (Niv. " + reqLvl + " requis)", x + w / 2, slotY + (slotH - 8) / 2, 0xFF888888);
                continue;
            }

            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, slotY, w - 20, slotH, 4, 0x20BA68C8, 0x40BA68C8, 1);

            if (i < breedings.size()) {
                JsonObject b = breedings.get(i).getAsJsonObject();
                // A missing remaining_seconds counts as 0, which makes the slot claimable. A
                // missing duration_seconds defaults to 1800.
                int remaining = b.has("remaining_seconds") ? b.get("remaining_seconds").getAsInt() : 0;
                int duration = b.has("duration_seconds") ? b.get("duration_seconds").getAsInt() : 1800;

                if (remaining <= 0) {
                    boolean hovClaim = mx >= x + 16 && mx < x + w - 16 && my >= slotY + 4 && my < slotY + slotH - 4;
                    ctx.method_25294(x + 16, slotY + 4, x + w - 16, slotY + slotH - 4, hovClaim ? 0xFF81C784 : 0xFF2E7D32);
                    ctx.method_25300(this.field_22793, "🐣 Récupérer Bébé !", x + w / 2, slotY + 12, 0xFFFFFFFF);
                } else {
                    // Splits the remaining time into minutes and seconds. For example, 754 s shows
                    // as 12m34s, and with a duration of 1800 the bar is (1800-754)/1800 ≈ 58%
                    // full.
                    int mins = Math.max(0, remaining / 60);
                    int secs = Math.max(0, remaining % 60);
                    // The clamp keeps the bar inside 0..1 when remaining exceeds duration. A zero
                    // duration gives negative infinity here, which the clamp turns into an empty
                    // bar.
                    double pct = Math.max(0.0, Math.min(1.0, (double)(duration - remaining) / duration));
                    
                    ctx.method_51433(this.field_22793, "🥚 Incubation... §e" + mins + "m" + String.format("%02d", secs) + "s", x + 16, slotY + 5, 0xFFE040FB, false);
                    ctx.method_25294(x + 16, slotY + 18, x + w - 16, slotY + slotH - 6, 0xFF1A1224);
                    ctx.method_25294(x + 16, slotY + 18, x + 16 + (int)((w - 32) * pct), slotY + slotH - 6, 0xFFE040FB);
                }
            } else {
                String p1Id = (i == 0) ? couple1P1 : (i == 1 ? couple2P1 : couple3P1);
                String p2Id = (i == 0) ? couple1P2 : (i == 1 ? couple2P2 : couple3P2);
                boolean both = !p1Id.isEmpty() && !p2Id.isEmpty();

                // Returns null if an assigned id is no longer in pokemonsList. The column then
                // shows its gender symbol in ready mode, or just its background in selection mode.
                JsonObject p1 = getPokemonById(p1Id);
                JsonObject p2 = getPokemonById(p2Id);

                // Ready mode zones: male x+14..x+44, female x+48..x+78, cake x+82..x+112, and
                // start from x+116 to x+w-14. clickContent tests the same offsets.
                if (both) {
                    // ── MODE COUPLE PRÊT (layout compact : [♂][♀][🎂][Lancer]) ──

                    // Slot Mâle (clic pour retirer)
                    boolean hovP1 = mx >= x + 14 && mx < x + 14 + 30 && my >= slotY + 4 && my < slotY + slotH - 4;
                    ctx.method_25294(x + 14, slotY + 4, x + 14 + 30, slotY + slotH - 4, hovP1 ? 0xFFE57373 : 0x40BA68C8);
                    // The ✕ on hover signals that a click here clears this parent.
                    if (hovP1) {
                        ctx.method_25300(this.field_22793, "§c✕", x + 14 + 15, slotY + 11, 0xFFFFFFFF);
                    } else if (p1 != null) {
                        String sp1 = p1.get("species").getAsString();
                        boolean shiny1 = p1.has("shiny") && p1.get("shiny").getAsInt() == 1;
                        drawPokemonIcon(ctx, sp1, shiny1, x + 14 + 3, slotY + 4 + 1, 24);
                    } else {
                        ctx.method_25300(this.field_22793, "♂", x + 14 + 15, slotY + 9, 0xFF80D8FF);
                    }

                    // Slot Femelle (clic pour retirer)
                    boolean hovP2 = mx >= x + 48 && mx < x + 48 + 30 && my >= slotY + 4 && my < slotY + slotH - 4;
                    ctx.method_25294(x + 48, slotY + 4, x + 48 + 30, slotY + slotH - 4, hovP2 ? 0xFFE57373 : 0x40BA68C8);
                    if (hovP2) {
                        ctx.method_25300(this.field_22793, "§c✕", x + 48 + 15, slotY + 11, 0xFFFFFFFF);
                    } else if (p2 != null) {
                        String sp2 = p2.get("species").getAsString();
                        boolean shiny2 = p2.has("shiny") && p2.get("shiny").getAsInt() == 1;
                        drawPokemonIcon(ctx, sp2, shiny2, x + 48 + 3, slotY + 4 + 1, 24);
                    } else {
                        ctx.method_25300(this.field_22793, "♀", x + 48 + 15, slotY + 9, 0xFFF50057);
                    }

                    // Sélecteur de Gâteau
                    int cakeX = x + 82;
                    String cakeType = (i == 0) ? this.couple1Cake : (i == 1 ? this.couple2Cake : this.couple3Cake);
                    // Any cake value other than royal or celeste is drawn as the green "S".
                    int cakeColor = cakeType.equals("cake_royal") ? 0xFF64B5F6 : (cakeType.equals("cake_celeste") ? 0xFFBA68C8 : 0xFF81C784);
                    String cakeLetter = cakeType.equals("cake_royal") ? "R" : (cakeType.equals("cake_celeste") ? "C" : "S");
                    
                    boolean hovCake = mx >= cakeX && mx < cakeX + 30 && my >= slotY + 4 && my < slotY + slotH - 4;
                    ctx.method_25294(cakeX, slotY + 4, cakeX + 30, slotY + slotH - 4, hovCake ? 0x60FFFFFF : 0x20FFFFFF);
                    ctx.method_25300(this.field_22793, cakeLetter, cakeX + 15, slotY + 11, cakeColor);

                    // Bouton Démarrer (zone restante jusqu'à la fin du slot)
                    int startMinX = x + 116;
                    // The start button fills the rest of the slot, ending at x+w-14. For example,
                    // w = 183 gives a 53 px wide button.
                    int startW = w - 130;
                    boolean hovStart = mx >= startMinX && mx < startMinX + startW && my >= slotY + 4 && my < slotY + slotH - 4;
                    ctx.method_25294(startMinX, slotY + 4, startMinX + startW, slotY + slotH - 4, hovStart ? 0xFF81C784 : 0xFF2E7D32);
                    ctx.method_25300(this.field_22793, "🥚 Lancer", startMinX + startW / 2, slotY + 12, 0xFFFFFFFF);
                } else {
                    // ── MODE SÉLECTION (2 colonnes ♂+♀, largeur moitié du slot) ──
                    int midX = x + 14 + (w - 28) / 2;
                    int colW = (w - 28) / 2;

                    // Colonne Mâle
                    boolean hovCol1 = mx >= x + 14 && mx < midX && my >= slotY + 4 && my < slotY + slotH - 4;
                    if (!p1Id.isEmpty()) {
                        ctx.method_25294(x + 14, slotY + 4, midX, slotY + slotH - 4, hovCol1 ? 0xFFE57373 : 0x40BA68C8);
                        if (hovCol1) {
                            ctx.method_25300(this.field_22793, "§c✕", x + 14 + colW / 2, slotY + 12, 0xFFFFFFFF);
                        } else if (p1 != null) {
                            String sp1 = p1.get("species").getAsString();
                            boolean shiny1 = p1.has("shiny") && p1.get("shiny").getAsInt() == 1;
                            drawPokemonIcon(ctx, sp1, shiny1, x + 18, slotY + 9, 16);
                            ctx.method_51433(this.field_22793, "♂ " + sp1, x + 38, slotY + 7, 0xFF80D8FF, false);
                            ctx.method_51433(this.field_22793, "N. " + p1.get("level").getAsInt(), x + 38, slotY + 17, 0xFFCCCCCC, false);
                        }
                    } else {
                        ctx.method_25294(x + 14, slotY + 4, midX, slotY + slotH - 4, hovCol1 ? 0x50BA68C8 : 0x20BA68C8);
                        ctx.method_25300(this.field_22793, "➕ ♂ Parent 1", x + 14 + colW / 2, slotY + 12, 0xFFB0BEC5);
                    }

                    // Colonne Femelle
                    boolean hovCol2 = mx >= midX + 4 && mx < x + w - 14 && my >= slotY + 4 && my < slotY + slotH - 4;
                    if (!p2Id.isEmpty()) {
                        ctx.method_25294(midX + 4, slotY + 4, x + w - 14, slotY + slotH - 4, hovCol2 ? 0xFFE57373 : 0x40BA68C8);
                        if (hovCol2) {
                            ctx.method_25300(this.field_22793, "§c✕", midX + 4 + colW / 2, slotY + 12, 0xFFFFFFFF);
                        } else if (p2 != null) {
                            String sp2 = p2.get("species").getAsString();
                            boolean shiny2 = p2.has("shiny") && p2.get("shiny").getAsInt() == 1;
                            drawPokemonIcon(ctx, sp2, shiny2, midX + 8, slotY + 9, 16);
                            ctx.method_51433(this.field_22793, "♀ " + sp2, midX + 28, slotY + 7, 0xFFF50057, false);
                            ctx.method_51433(this.field_22793, "N. " + p2.get("level").getAsInt(), midX + 28, slotY + 17, 0xFFCCCCCC, false);
                        }
                    } else {
                        ctx.method_25294(midX + 4, slotY + 4, x + w - 14, slotY + slotH - 4, hovCol2 ? 0x50BA68C8 : 0x20BA68C8);
                        ctx.method_25300(this.field_22793, "➕ ♀ Parent 2", midX + 4 + colW / 2, slotY + 12, 0xFFB0BEC5);
                    }
                }
            }
        }
    }

    /**
     * Linear search by the "id" string. Returns the first match, or null when none matches.
     */
    private JsonObject getPokemonById(String id) {
        for (JsonObject p : pokemonsList) if (p.get("id").getAsString().equals(id)) return p;
        return null;
    }

    /**
     * Lists at most eight Pokémon with slot_index < 0, in 14 px rows spaced 16 px apart from y+32.
     * In picker mode it also skips ids already assigned to any couple and highlights the hovered
     * row.
     */
    private void renderCandidateGrid(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xEE0B121A, 0xFF8E24AA, 1);
        
        if (this.showSelectPanel) {
            ctx.method_51433(this.field_22793, "§6➕ SÉLECTIONNER UN PARENT", x + 10, y + 12, 0xFFFFA726, false);
            int py = y + 32;
            int count = 0;
            for (JsonObject p : pokemonsList) {
                // Any entry without slot_index, id, species or level throws here and aborts the
                // rest of the frame's drawing.
                if (p.get("slot_index").getAsInt() >= 0) continue;
                String id = p.get("id").getAsString();
                // Masquer les Pokémon déjà sélectionnés dans le panel
                if (id.equals(couple1P1) || id.equals(couple1P2) || id.equals(couple2P1) || id.equals(couple2P2) || id.equals(couple3P1) || id.equals(couple3P2)) continue;
                
                String species = p.get("species").getAsString();
                int level = p.get("level").getAsInt();
                boolean shiny = p.has("shiny") && p.get("shiny").getAsInt() == 1;

                boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= py && my < py + 14;
                ctx.method_25294(x + 10, py, x + w - 10, py + 14, hov ? 0x40BA68C8 : 0x20BA68C8);
                drawPokemonIcon(ctx, species, shiny, x + 16, py + 1, 12);
                ctx.method_51433(this.field_22793, (shiny ? "✨ " : "") + species + " (Niv." + level + ")", x + 32, py + 3, hov ? 0xFFFFD54F : 0xFFFFFFFF, false);
                py += 16;
                // Stops after the eighth listed row, so later Pokémon are never shown or
                // clickable.
                if (++count >= 8) break;
            }
            // When nothing was listed, py is still y+32, so the message sits where the first row
            // would be.
            if (count == 0) ctx.method_51433(this.field_22793, "§8Aucun Pokémon libre dans le PC.", x + 16, py, 0xFF888888, false);
        } else {
            ctx.method_51433(this.field_22793, "§6⚙ POKÉMON DISPONIBLES (PC)", x + 10, y + 12, 0xFFFFA726, false);
            int py = y + 32;
            int count = 0;
            for (JsonObject p : pokemonsList) {
                if (p.get("slot_index").getAsInt() >= 0) continue;
                String species = p.get("species").getAsString();
                int level = p.get("level").getAsInt();
                boolean shiny = p.has("shiny") && p.get("shiny").getAsInt() == 1;
                drawPokemonIcon(ctx, species, shiny, x + 16, py + 1, 12);
                ctx.method_51433(this.field_22793, (shiny ? "✨ " : "") + species + " (Niv." + level + ")", x + 32, py + 3, 0xFFB0BEC5, false);
                py += 16;
                if (++count >= 8) break;
            }
            if (count == 0) ctx.method_51433(this.field_22793, "§8Aucun Pokémon libre dans le PC.", x + 16, py, 0xFF888888, false);
        }
    }

    /**
     * While the upgrade box is open, clicks outside it close the box with a sound and are
     * consumed, and clicks inside are left to super.clickContent. Otherwise the couple slots are
     * tested top to bottom, then the picker list, and anything unhandled goes to super.
     */
    @Override
    protected boolean clickContent(double mx, double my, int button) {
        if (this.showUpgradePanel) {
            int boxW = 220, boxH = 150;
            int boxX = (this.field_22789 - boxW) / 2, boxY = (this.field_22790 - boxH) / 2;
            if (mx < boxX || mx >= boxX + boxW || my < boxY || my >= boxY + boxH) { this.showUpgradePanel = false; buildButtons(); 
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true; 
            }
            return super.clickContent(mx, my, button);
        }

        int lx = leftPanelX(), ly = contentTop(), lw = panelW();
        int lvl = nurseryLevel();
        int slotStartY = ly + 26;
        int slotH = 34;

        // Mirrors renderSelectionPanel: locked slots are skipped, and slotY uses the same 26 +
        // i*40 formula.
        for (int i = 0; i < 3; i++) {
            int reqLvl = (i == 0) ? 1 : (i == 1 ? 3 : 5);
            if (lvl < reqLvl) continue;

            int slotY = slotStartY + i * (slotH + 6);

            if (i < breedings.size()) {
                JsonObject b = breedings.get(i).getAsJsonObject();
                int remaining = b.has("remaining_seconds") ? b.get("remaining_seconds").getAsInt() : 0;
                // A claim is accepted anywhere in the full slot height between lx+16 and lx+lw-16,
                // only when remaining_seconds is 0 or less. Without that check a click on a slot
                // still incubating would send a claim.
                if (remaining <= 0 && my >= slotY && my < slotY + slotH && mx >= lx + 16 && mx < lx + lw - 16) {
                    claimBreeding(b.get("id").getAsString());
                    return true;
                }
            } else {
                // The editor's hit box is the slot inset 10 px on each side. A click that lands in
                // the gaps between zones matches nothing and the loop moves on.
                if (my >= slotY && my < slotY + slotH && mx >= lx + 10 && mx < lx + lw - 10) {
                    String p1Id = (i == 0) ? couple1P1 : (i == 1 ? couple2P1 : couple3P1);
                    String p2Id = (i == 0) ? couple1P2 : (i == 1 ? couple2P2 : couple3P2);
                    boolean both = !p1Id.isEmpty() && !p2Id.isEmpty();

                    if (both) {
                        // Zones cliquables : mâle, femelle (retirables), gâteau, lancer
                        int p1MaxX = lx + 14 + 30;
                        int p2MinX = lx + 48;
                        int p2MaxX = lx + 48 + 30;
                        int cakeX = lx + 82;
                        int startMinX = lx + 116;

                        // Clicking either parent in ready mode clears only that parent, which
                        // sends the slot back to selection mode on the next frame.
                        if (mx >= lx + 14 && mx < p1MaxX) {
                            if (i == 0) couple1P1 = ""; else if (i == 1) couple2P1 = ""; else couple3P1 = "";
                            buildButtons(); return true;
                        }
                        if (mx >= p2MinX && mx < p2MaxX) {
                            if (i == 0) couple1P2 = ""; else if (i == 1) couple2P2 = ""; else couple3P2 = "";
                            buildButtons(); return true;
                        }
                        // Cycles simple to royal to celeste to simple. Any unrecognised value
                        // restarts at cake_simple.
                        if (mx >= cakeX && mx < cakeX + 30) {
                            // Boucle sur les gâteaux
                            String current = (i == 0) ? couple1Cake : (i == 1 ? couple2Cake : couple3Cake);
                            String nextCake = "cake_simple";
                            if (current.equals("cake_simple")) nextCake = "cake_royal";
                            else if (current.equals("cake_royal")) nextCake = "cake_celeste";
                            
                            if (i == 0) couple1Cake = nextCake; else if (i == 1) couple2Cake = nextCake; else couple3Cake = nextCake;
                            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                                this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                            }
                            buildButtons(); return true;
                        }
                        // Only the left edge is tested here. The right edge is the slot bound
                        // lx+lw-10, a little wider than the drawn button's lx+lw-14.
                        if (mx >= startMinX) {
                            startBreeding(p1Id, p2Id, i + 1); return true;
                        }
                    } else {
                        // ── MODE SÉLECTION : clic sur les colonnes ♂ ou ♀ ──
                        int midX = lx + 14 + (lw - 28) / 2;

                        // Colonne Mâle : vide → sélectionner, plein → retirer
                        if (mx >= lx + 14 && mx < midX) {
                            if (p1Id.isEmpty()) {
                                // Records which parent the next picked candidate fills, then opens
                                // the picker.
                                activeAssigningSlot = (i * 2) + 1;
                                showSelectPanel = true;
                                buildButtons();
                            } else {
                                if (i == 0) couple1P1 = ""; else if (i == 1) couple2P1 = ""; else couple3P1 = "";
                                buildButtons();
                            }
                            return true;
                        }

                        // Colonne Femelle : vide → sélectionner, plein → retirer
                        if (mx >= midX + 4 && mx < lx + lw - 14) {
                            if (p2Id.isEmpty()) {
                                activeAssigningSlot = (i * 2) + 2;
                                showSelectPanel = true;
                                buildButtons();
                            } else {
                                if (i == 0) couple1P2 = ""; else if (i == 1) couple2P2 = ""; else couple3P2 = "";
                                buildButtons();
                            }
                            return true;
                        }
                    }
                }
            }
        }

        // Grille Pokémon candidats à droite
        if (showSelectPanel) {
            // This loop must match renderCandidateGrid's filter, row spacing and cap of eight;
            // otherwise a click would assign a different Pokémon from the one drawn under the
            // cursor.
            int rx = rightPanelX(); int rw = panelW();
            int py = ly + 32;
            int count = 0;
            for (JsonObject p : pokemonsList) {
                if (p.get("slot_index").getAsInt() >= 0) continue;
                String id = p.get("id").getAsString();
                if (id.equals(couple1P1) || id.equals(couple1P2) || id.equals(couple2P1) || id.equals(couple2P2) || id.equals(couple3P1) || id.equals(couple3P2)) continue;
                if (mx >= rx + 10 && mx < rx + rw - 10 && my >= py && my < py + 14) {
                    // activeAssigningSlot picks which of the six id fields receives the id. A
                    // value of 0 assigns nothing but still closes the picker.
                    if (activeAssigningSlot == 1) couple1P1 = id; else if (activeAssigningSlot == 2) couple1P2 = id;
                    else if (activeAssigningSlot == 3) couple2P1 = id; else if (activeAssigningSlot == 4) couple2P2 = id;
                    else if (activeAssigningSlot == 5) couple3P1 = id; else if (activeAssigningSlot == 6) couple3P2 = id;
                    
                    activeAssigningSlot = 0;
                    showSelectPanel = false;
                    buildButtons();
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.3f), 1.0f);
                    }
                    return true;
                }
                py += 16;
                if (++count >= 8) break;
            }
        }

        return super.clickContent(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // ESC (key code 256) switches straight back to parentScreen and is consumed before the
        // chat helper or super can see it.
        if (keyCode == 256) { // ESC
            if (this.field_22787 != null) this.field_22787.method_1507(this.parentScreen);
            return true;
        }
        // Keys other than ESC go to the chat helper first. A true result consumes the key.
        if (net.velneza.pokeadventure.PokeAdventureChatHelper.handleChatKeyPress(this, this.field_22787, keyCode, scanCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Looks up the "shiny_"-prefixed icon first and falls back to the plain species. Nothing is
     * drawn when no sprite is found or its height is not positive. The sprite's height, width and
     * height are passed as the region and texture arguments, and the result is drawn at size ×
     * size.
     */
    private void drawPokemonIcon(class_332 ctx, String species, boolean shiny, int x, int y, int size) {
        String query = (shiny ? "shiny_" : "") + species;
        net.velneza.arena.gui.ArenaClientBattleScreen.SpriteInfo sprite = net.velneza.arena.gui.ArenaClientBattleScreen.getSpriteInfo(query, "icon");
        if (sprite == null) sprite = net.velneza.arena.gui.ArenaClientBattleScreen.getSpriteInfo(species, "icon");
        if (sprite != null && sprite.height > 0) {
            ctx.method_25293(sprite.id, x, y, size, size, 0.0f, 0.0f, sprite.height, sprite.height, sprite.width, sprite.height);
        }
    }

    @Override
    public boolean method_25422() { return false; }

    /**
     * A button style with three states: disabled when field_22763 is false (the flag the upgrade
     * confirm sets from affordability), hovered, and normal. Nothing is drawn when field_22764 is
     * false.
     */
    public static class ModernButton extends net.minecraft.class_4185 {
        public ModernButton(int x, int y, int width, int height, net.minecraft.class_2561 message, net.minecraft.class_4185.class_4241 onPress) { super(x, y, width, height, message, onPress, field_40754); }
        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();
            int bg = !this.field_22763 ? 0x10FFFFFF : hovered ? 0x408E24AA : 0x208E24AA;
            int border = !this.field_22763 ? 0x15FFFFFF : hovered ? 0xFFBA68C8 : 0x60BA68C8;
            int textCol = !this.field_22763 ? 0xFF8A9BB8 : hovered ? 0xFFFFFFFF : 0xFFF3E5F5;
            ModernRenderer.drawLayeredGlassCard(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg);
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, 0, border, 1);
            // Centres the label. For example, a 90x20 button with 40 px of text draws it 25 px in
            // and 6 px down.
            int tw = net.minecraft.class_310.method_1551().field_1772.method_27525(this.method_25369());
            ctx.method_51439(net.minecraft.class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + (this.field_22758 - tw) / 2, this.method_46427() + (this.field_22759 - 8) / 2, textCol, false);
        }
    }
}
