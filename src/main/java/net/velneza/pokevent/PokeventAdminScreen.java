/*
 * Runs a Pokevent staff console drawn as a fixed 380 by 240 panel centred in the window, with a
 * player name field, an announcement field and rows of action buttons. The render method and the
 * click handler each recompute the panel origin and use the same hard-coded button rectangles, so
 * a click lands on exactly what was drawn. Each button builds a small JSON payload and passes it
 * to triggerAdminAction. That method signs the payload with the player UUID, POSTs it to the
 * backend on HttpExecutor, and reports the outcome through showStatus. The status text is the
 * state shared between the background request and the render method, and it shows for four
 * seconds.
 */
package net.velneza.pokevent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Administration Console Screen for Pokevent Admin/Staff accounts.
 * Panel dimensions: 380x240 pixels.
 */
public class PokeventAdminScreen extends class_437 {
    /**
     * Shared client used for every request; send is only called inside the task handed to
     * HttpExecutor, never directly from the render or input methods.
     */
    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Panel size in pixels; the drawn frame and every hit test are offsets from the top-left
     * corner computed from these two values.
     */
    private static final int FRAME_W = 380;
    private static final int FRAME_H = 240;

    /**
     * Assigned only after the permission check passes; the render, click and key methods use them
     * without null checks.
     */
    private class_342 playerInput;
    private class_342 broadcastInput;
    /**
     * Last result message and the epoch-millisecond time at which it stops being drawn; the
     * initial 0 means nothing shows until showStatus runs.
     */
    private String statusMsg = null;
    private long statusMsgExpires = 0;

    public PokeventAdminScreen() {
        super(class_2561.method_43470("Menu Administration Pokévent"));
    }

    @Override
    protected void method_25426() {
        // A user without Pokevent admin rights has the screen replaced with null, and the method
        // returns before any field is built.
        if (!ClientAdminPermissions.canPokeventAdmin()) {
            class_310.method_1551().method_1507(null);
            return;
        }

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        // Top-left corner of the centred panel, using integer division; e.g. an 854 by 480 window
        // gives fx = 427 - 190 = 237 and fy = 240 - 120 = 120.
        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;

        // 1. Management Input Field (16, 120)
        playerInput = new class_342(this.field_22793, fx + 16, fy + 120, 160, 16, class_2561.method_43470("Pseudo Joueur"));
        playerInput.method_1880(16);
        this.method_25429(playerInput);

        // 2. Broadcast Input Field (16, 175)
        broadcastInput = new class_342(this.field_22793, fx + 16, fy + 175, 348, 16, class_2561.method_43470("Message global"));
        broadcastInput.method_1880(64);
        this.method_25429(broadcastInput);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Same origin formula as the click handler, recomputed on every frame from the current
        // width and height fields.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;

        // Background
        ctx.method_25294(fx, fy, fx + FRAME_W, fy + FRAME_H, 0xEE0D0505);
        // Two-pixel bars along the top and bottom edges, drawn after the translucent fill so they
        // sit on top of it.
        ctx.method_25294(fx, fy, fx + FRAME_W, fy + 2, 0xFFFF453A);
        ctx.method_25294(fx, fy + FRAME_H - 2, fx + FRAME_W, fy + FRAME_H, 0xFFFF453A);

        // Header
        ctx.method_51439(this.field_22793, class_2561.method_43470("§c§l⚙ STAFF CONTROLS — POKEVENT UHC"), fx + 16, fy + 12, 0xFFFFFFFF, true);
        ctx.method_51439(this.field_22793, class_2561.method_43470("§7Commandes et orchestrations de jeu globales"), fx + 16, fy + 24, 0xFFFFFFFF, false);

        // Status Message
        if (statusMsg != null && System.currentTimeMillis() < statusMsgExpires) {
            ctx.method_51439(this.field_22793, class_2561.method_43470(statusMsg), fx + 16, fy + 38, 0xFFFFFFFF, true);
        }

        // --- Section 1: Event Schedule Control ---
        int actionY = fy + 52;
        ctx.method_51439(this.field_22793, class_2561.method_43470("§e§l1. CONFIGURATION DE PARTIE"), fx + 16, actionY, 0xFFFFFFFF, true);
        // Each rectangle here must match the ranges tested in the click handler; e.g. this one
        // spans fx+16 to fx+116 horizontally and actionY+12 to actionY+28 vertically.
        drawActionButton(ctx, fx + 16, actionY + 12, 100, 16, "🟢 Ouvrir Lobby", 0xFF30D158, mouseX, mouseY);
        drawActionButton(ctx, fx + 124, actionY + 12, 100, 16, "🚀 Lancer Game", 0xFF0A84FF, mouseX, mouseY);
        drawActionButton(ctx, fx + 232, actionY + 12, 100, 16, "🔄 Reset Event", 0xFFFF453A, mouseX, mouseY);

        // --- Section 2: Punishments & Management ---
        int mgtY = fy + 94;
        ctx.method_51439(this.field_22793, class_2561.method_43470("§e§l2. GESTION DE JOUEUR"), fx + 16, mgtY, 0xFFFFFFFF, true);
        // The field sits at fy+120, which equals mgtY+26, so it shares the vertical band of the
        // Kick and PokeCheck buttons.
        playerInput.method_25394(ctx, mouseX, mouseY, delta);

        drawActionButton(ctx, fx + 184, mgtY + 26, 80, 16, "☠ Kick UHC", 0xFFFF453A, mouseX, mouseY);
        drawActionButton(ctx, fx + 272, mgtY + 26, 92, 16, "🔍 PokeCheck", 0xFF5AC8FA, mouseX, mouseY);

        // --- Section 3: Hud Broadcast ---
        int bcY = fy + 150;
        ctx.method_51439(this.field_22793, class_2561.method_43470("§e§l3. MSG ANNONCE HUD"), fx + 16, bcY, 0xFFFFFFFF, true);
        broadcastInput.method_25394(ctx, mouseX, mouseY, delta);
        drawActionButton(ctx, fx + 312, bcY + 9, 52, 12, "📢 Envoyer", 0xFFFF9F0A, mouseX, mouseY);

        // --- Section 4: Summon Random Spawn Events ---
        int evY = fy + 200;
        ctx.method_51439(this.field_22793, class_2561.method_43470("§e§l4. LANCER EVENEMENT :"), fx + 16, evY, 0xFFFFFFFF, true);
        // Event buttons start 2 pixels above the label line and are 12 pixels high, giving the
        // clickable band evY-2 to evY+10.
        drawActionButton(ctx, fx + 136, evY - 2, 54, 12, "📦 Airdrop", 0xFFBF5AF2, mouseX, mouseY);
        drawActionButton(ctx, fx + 196, evY - 2, 54, 12, "🦖 Alpha", 0xFFFF375F, mouseX, mouseY);
        drawActionButton(ctx, fx + 256, evY - 2, 54, 12, "👁 Reveal", 0xFF5AC8FA, mouseX, mouseY);
        drawActionButton(ctx, fx + 316, evY - 2, 54, 12, "⚙ Supply", 0xFF30D158, mouseX, mouseY);
    }

    private void drawActionButton(class_332 ctx, int x, int y, int w, int h, String text, int color, int mouseX, int mouseY) {
        // Both edges are inclusive, matching the >= and <= tests in the click handler.
        boolean isHovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        // Hovered buttons OR a DD alpha into the colour; resting buttons replace its alpha with
        // AA. For example, 0xFF30D158 stays 0xFF30D158 when hovered, because its alpha is already
        // FF, and becomes 0xAA30D158 at rest.
        int bgColor = isHovered ? (0xDD000000 | color) : (0xAA000000 | (color & 0x00FFFFFF));
        ctx.method_25294(x, y, x + w, y + h, bgColor);
        ctx.method_25294(x, y, x + w, y + 1, 0x55FFFFFF); // subtle top highlight
        ctx.method_25294(x, y + h - 1, x + w, y + h, 0x55000000); // subtle bottom border

        int textW = this.field_22793.method_1727(text);
        // Centres the label, with 8 used as the text height; e.g. w=100 and a 60-pixel label give
        // an x offset of 20, and h=16 gives a y offset of 4.
        ctx.method_51439(this.field_22793, class_2561.method_43470(text), x + (w - textW) / 2, y + (h - 8) / 2, 0xFFFFFFFF, true);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Focus is updated before any button test, so clicking a field still focuses it even when
        // a later branch consumes the click.
        playerInput.method_25365(playerInput.method_25405(mouseX, mouseY));
        broadcastInput.method_25365(broadcastInput.method_25405(mouseX, mouseY));

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;

        // --- Section 1: Schedule Action Triggers ---
        int actionY = fy + 52;
        if (mouseY >= actionY + 12 && mouseY <= actionY + 28) {
            if (mouseX >= fx + 16 && mouseX <= fx + 116) { // Open
                playClickSound();
                triggerAdminAction("/api/pokevent/admin/open", new JsonObject());
                return true;
            }
            if (mouseX >= fx + 124 && mouseX <= fx + 224) { // Start
                playClickSound();
                triggerAdminAction("/api/pokevent/admin/start", new JsonObject());
                return true;
            }
            if (mouseX >= fx + 232 && mouseX <= fx + 332) { // Reset
                playClickSound();
                triggerAdminAction("/api/pokevent/admin/reset", new JsonObject());
                return true;
            }
        }

        // --- Section 2: Player Action Triggers ---
        int mgtY = fy + 94;
        // The empty-name check runs before any horizontal test. With an empty name, any click in
        // this band, including on the player field itself, shows the error and is consumed.
        if (mouseY >= mgtY + 26 && mouseY <= mgtY + 42) {
            String pName = playerInput.method_1882().trim();
            if (pName.isEmpty()) {
                showStatus("§cErreur: Entrez d'abord le pseudo d'un joueur");
                return true;
            }

            if (mouseX >= fx + 184 && mouseX <= fx + 264) { // Kick
                playClickSound();
                JsonObject payload = new JsonObject();
                payload.addProperty("targetUsername", pName);
                triggerAdminAction("/api/pokevent/admin/eliminate", payload);
                return true;
            }
            if (mouseX >= fx + 272 && mouseX <= fx + 364) { // Pokecheck
                playClickSound();
                JsonObject payload = new JsonObject();
                payload.addProperty("targetUsername", pName);
                triggerAdminAction("/api/pokevent/admin/pokecheck", payload);
                return true;
            }
        }

        // --- Section 3: HUD Broadcast Trigger ---
        int bcY = fy + 150;
        // Matches the Envoyer rectangle drawn at fx+312, bcY+9 with size 52 by 12.
        if (mouseX >= fx + 312 && mouseX <= fx + 364 && mouseY >= bcY + 9 && mouseY <= bcY + 21) {
            String msg = broadcastInput.method_1882().trim();
            if (msg.isEmpty()) {
                showStatus("§cErreur: Entrez un message d'annonce");
                return true;
            }
            playClickSound();
            JsonObject payload = new JsonObject();
            payload.addProperty("message", msg);
            triggerAdminAction("/api/pokevent/admin/announce", payload);
            // Cleared right after the request is queued; the message was already copied into the
            // payload, so clearing does not change what is sent.
            broadcastInput.method_1852("");
            return true;
        }

        // --- Section 4: Natural Event Triggers ---
        int evY = fy + 200;
        if (mouseY >= evY - 2 && mouseY <= evY + 10) {
            if (mouseX >= fx + 136 && mouseX <= fx + 190) { // Airdrop
                playClickSound();
                JsonObject p = new JsonObject();
                p.addProperty("eventType", "airdrop");
                triggerAdminAction("/api/pokevent/admin/event", p);
                return true;
            }
            if (mouseX >= fx + 196 && mouseX <= fx + 250) { // Alpha
                playClickSound();
                JsonObject p = new JsonObject();
                p.addProperty("eventType", "alpha");
                triggerAdminAction("/api/pokevent/admin/event", p);
                return true;
            }
            if (mouseX >= fx + 256 && mouseX <= fx + 310) { // Reveal
                playClickSound();
                JsonObject p = new JsonObject();
                p.addProperty("eventType", "reveal");
                triggerAdminAction("/api/pokevent/admin/event", p);
                return true;
            }
            if (mouseX >= fx + 316 && mouseX <= fx + 370) { // Supply
                playClickSound();
                JsonObject p = new JsonObject();
                p.addProperty("eventType", "supply");
                triggerAdminAction("/api/pokevent/admin/event", p);
                return true;
            }
        }

        // Clicks that hit no button fall through to the superclass handler.
        return super.method_25402(mouseX, mouseY, button);
    }

    private void triggerAdminAction(String endpoint, JsonObject extraData) {
        class_310 mc = class_310.method_1551();
        // Without a player there is no UUID to sign, so the action is dropped with no status
        // message.
        if (mc.field_1724 == null) return;

        // The compact UUID, with hyphens removed and lower-cased, is the same string placed in
        // both the signed data and the request body.
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();

        // 1. HMAC signature generation
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        
        // Event actions sign only the event type; other actions sign all extra fields
        if (endpoint.contains("/admin/event") && extraData.has("eventType")) {
            // Event endpoints sign only uuid and eventType. Because the event buttons put nothing
            // else in extraData, the signed fields equal the sent fields for every button.
            checkData.addProperty("eventType", extraData.get("eventType").getAsString());
        } else {
            for (String key : extraData.keySet()) {
                checkData.add(key, extraData.get(key));
            }
        }

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "<POKEVENT_HMAC_SECRET>";
        }

        // The signature over uuid plus the chosen fields comes from PokeventCrypto.calculateHMAC
        // and is sent beside plain copies of those same values.
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        // Construct target final payload request
        JsonObject requestPayload = new JsonObject();
        // The request body holds uuid, then signature, then every extraData property; e.g. Kick
        // sends uuid, signature and targetUsername.
        requestPayload.addProperty("uuid", uuid);
        requestPayload.addProperty("signature", signature);
        for (String key : extraData.keySet()) {
            requestPayload.add(key, extraData.get(key));
        }

        // Resolve backend base URL
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://api.backend.example";
        }
        // Strips one trailing slash, so joining with an endpoint that starts with a slash yields a
        // single separator: base/ plus /api/pokevent/admin/open becomes
        // base/api/pokevent/admin/open.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String finalUrl = baseUrl + endpoint;

        // The blocking send runs on HttpExecutor, so the click handler returns at once; the result
        // reaches the screen only through showStatus.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(finalUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(requestPayload.toString()))
                    .build();

                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

                // Only status 200 counts as success. Any other status expects a JSON object body
                // and shows its error field, or the numeric status when that field is absent.
                if (response.statusCode() == 200) {
                    showStatus("§2✓ Action exécutée avec succès !");
                } else {
                    // A body that is not a JSON object throws here, and the catch below reports it
                    // as a network error.
                    JsonObject err = JsonParser.parseString(response.body()).getAsJsonObject();
                    showStatus("§cErreur Backend: " + (err.has("error") ? err.get("error").getAsString() : response.statusCode()));
                }
            } catch (Exception e) {
                // Any failure to build, send or parse ends up here; a null exception message is
                // appended as the text null.
                showStatus("§cErreur Reseau: " + e.getMessage());
            }
        }, HttpExecutor.INSTANCE);
    }

    private void showStatus(String msg) {
        this.statusMsg = msg;
        // Sets a 4000 ms lifetime. Each call overwrites both fields, so only the latest message is
        // shown.
        this.statusMsgExpires = System.currentTimeMillis() + 4000;
    }

    private void playClickSound() {
        class_310 mc = class_310.method_1551();
        // The click sound plays only when a player exists; otherwise the action proceeds silently.
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The player field sees each key first. The announcement field, and then the superclass,
        // see it only when every earlier handler returns false.
        if (playerInput.method_25404(keyCode, scanCode, modifiers)) return true;
        if (broadcastInput.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same order as key presses: player field, then announcement
        // field, then the superclass.
        if (playerInput.method_25400(chr, modifiers)) return true;
        if (broadcastInput.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws no screen background
    }
}
