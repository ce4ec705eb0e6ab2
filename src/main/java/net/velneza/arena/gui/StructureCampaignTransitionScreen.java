/*
 * Shows where a player stands in a multi-structure campaign run and offers the actions that fit
 * its status. When the run is ACTIVE, the player can start or resume an attempt and warp to the
 * structure. When it is AWAITING_CHOICE, they pick a route. In every state except COMPLETED or
 * ABANDONED they can abandon. Each server call reports back on the client thread; on success it
 * replaces run, publishes it through StructureCampaignState.set and re-runs init so the buttons
 * match the new status. The loading flag blocks overlapping start, choose and abandon requests.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureCampaignApi;
import net.velneza.arena.StructureCampaignState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructureCampaignTransitionScreen extends class_437 {
    private final class_437 parent;
    private JsonObject run;
    private int px, py;
    private String error = "";
    private boolean loading;
    private static final int W = 520, H = 320;

    public StructureCampaignTransitionScreen(class_437 parent, JsonObject run) {
        super(class_2561.method_43470("Structure Campaign"));
        // A null run becomes an empty object, and the copy is published to the shared campaign
        // state as soon as the screen is built.
        this.parent = parent; this.run = run == null ? new JsonObject() : run.deepCopy();
        StructureCampaignState.set(this.run);
    }

    @Override protected void method_25426() {
        // Existing widgets are cleared first because choose and abandon call init again after a
        // status change; without this the old buttons would stay under the new ones.
        method_37067();
        px = (field_22789 - W) / 2; py = (field_22790 - H) / 2;
        boolean en = LanguageUtil.isEnglish();
        String status = str(run, "status");

        if ("ACTIVE".equals(status)) {
            // The label reads "Resume" when current_attempt_id is non-blank and "Start" otherwise;
            // both paths go through startOrResume.
            this.method_37063(new ArenaModernButton(px + 245, py + 190, 240, 24, class_2561.method_43470(str(run, "current_attempt_id").isBlank() ? (en ? "⚔ Start this Structure" : "⚔ Commencer cette Structure") : (en ? "⚡ Resume current attempt" : "⚡ Reprendre la tentative")), b -> startOrResume(), 0));
            JsonObject target = obj(run, "target");
            // warp_start is preferred, and warp_structure is used when it is blank.
            String warp = str(target, "warp_start"); if (warp.isBlank()) warp = str(target, "warp_structure");
            // The lambda needs an effectively final copy, because warp may be reassigned on the
            // line above.
            String finalWarp = warp;
            // The warp is sent as the chat command "warp <name>" and only when a player exists.
            ArenaModernButton warpBtn = new ArenaModernButton(px + 245, py + 220, 240, 22, class_2561.method_43470(en ? "🌀 Travel to Structure" : "🌀 Aller à la Structure"), b -> { if (this.field_22787.field_1724 != null && !finalWarp.isBlank()) { this.field_22787.field_1724.field_3944.method_45731("warp " + finalWarp); } }, 2);
            // The button is disabled when neither warp key gave a name, so the click guard inside
            // the lambda is a second check.
            warpBtn.field_22763 = !finalWarp.isBlank();
            this.method_37063(warpBtn);
        } else if ("AWAITING_CHOICE".equals(status)) {
            JsonArray choices = run.has("choices") ? run.getAsJsonArray("choices") : new JsonArray();
            int startY = py + 95;
            // At most four choices get buttons, spaced 32 pixels apart from py + 95; the fourth
            // sits at py + 95 + 3 × 32 = py + 191. A missing choices array yields no buttons.
            for (int i = 0; i < Math.min(4, choices.size()); i++) {
                JsonObject choice = choices.get(i).getAsJsonObject();
                String label = str(choice, en ? "choice_en" : "choice_fr");
                // With no localised label, the button falls back to naming the target structure
                // id.
                if (label.isBlank()) label = (en ? "➔ Continue to " : "➔ Continuer vers ") + str(choice, "target_structure_id");
                int y = startY + i * 32;
                // Each button captures its own choice object, so the click sends that choice's
                // edge_id.
                this.method_37063(new ArenaModernButton(px + 45, y, W - 90, 26, class_2561.method_43470(label), b -> choose(str(choice, "edge_id")), 0));
            }
        }

        // BLOCKED and unrecognised statuses still get the abandon button; only the two final
        // statuses hide it.
        if (!"COMPLETED".equals(status) && !"ABANDONED".equals(status)) {
            this.method_37063(new ArenaModernButton(px + 35, py + H - 35, 130, 20, class_2561.method_43470(en ? "✕ Abandon campaign" : "✕ Abandonner"), b -> abandon(), 1));
        }

        this.method_37063(new ArenaModernButton(px + W - 110, py + H - 35, 75, 20, class_2561.method_43470(en ? "Close" : "Fermer"), b -> method_25419(), 2));
    }

    private void startOrResume() {
        if (loading) return;
        // A second click while a fetch is pending is ignored, and nothing happens when the target
        // has no structure_id.
        JsonObject target = obj(run, "target"); String structureId = str(target, "structure_id"); if (structureId.isBlank()) return;
        JsonObject existingAttempt = obj(run, "attempt");
        // When the run already carries an attempt with a stored definition object, that definition
        // is restored directly with no network call, and loading is never set. A parse exception
        // or null result falls through to fetching the arena.
        if (existingAttempt != null && existingAttempt.has("attemptId") && existingAttempt.has("definition") && existingAttempt.get("definition").isJsonObject()) {
            try { ArenaDefinition pinned = new Gson().fromJson(existingAttempt.getAsJsonObject("definition"), ArenaDefinition.class); if (pinned != null) { StructureCampaignState.restoreAttemptIfPresent(run, pinned); return; } } catch (Exception ignored) {}
        }
        // Set only for the network path; it is cleared as soon as the arena fetch returns.
        loading = true;
        VelneZaMod.getArenaApiClient().fetchArena(structureId).thenAccept(arena -> class_310.method_1551().execute(() -> {
                loading = false;
                // A null arena stops here with an error code shown on screen.
                if (arena == null) { error = "structure_not_found"; return; }
                JsonObject campaignAttempt = obj(run, "attempt");
                // An attempt id without a usable stored definition is restored using the freshly
                // fetched arena instead of starting a new attempt.
                if (campaignAttempt != null && campaignAttempt.has("attemptId")) { StructureCampaignState.restoreAttemptIfPresent(run, arena); return; }
                // The new attempt is tied to this run and its current node, so the server can link
                // the result back to the campaign.
                VelneZaMod.getArenaApiClient().startAttempt(structureId, str(run, "run_id"), str(run, "current_node_id")).thenAccept(response -> class_310.method_1551().execute(() -> {
                    if (response != null && response.has("attemptId")) {
                        // A campaign object in the response replaces the shared state before the
                        // arena starts.
                        if (response.has("campaign") && response.get("campaign").isJsonObject()) StructureCampaignState.set(response.getAsJsonObject("campaign"));
                        // The screen is closed first, and then ArenaManager starts the attempt
                        // with the fetched arena and the server response.
                        this.field_22787.method_1507(null);
                        ArenaManager.startAttempt(arena, response);
                    } else { error = response != null && response.has("error") ? response.get("error").getAsString() : "campaign_attempt_start_failed"; }
                }));
        }));
    }

    private void choose(String edgeId) {
        if (loading) return; loading = true;
        // The run's revision goes with the choice, defaulting to 1 when missing or unreadable.
        StructureCampaignApi.choose(str(run, "run_id"), edgeId, integer(run, "revision", 1)).thenAccept(response -> class_310.method_1551().execute(() -> {
            loading = false;
            // Success is recognised only by a "run" object; re-running init rebuilds the buttons
            // for whatever status the new run has.
            if (response.has("run")) { run = response.getAsJsonObject("run"); StructureCampaignState.set(run); method_25426(); }
            else error = str(response, "error");
        }));
    }

    private void abandon() {
        if (loading) return; loading = true;
        // This follows the same request, update and rebuild pattern as choose, with no edge id.
        StructureCampaignApi.abandon(str(run, "run_id"), integer(run, "revision", 1)).thenAccept(response -> class_310.method_1551().execute(() -> {
            loading = false;
            if (response.has("run")) { run = response.getAsJsonObject("run"); StructureCampaignState.set(run); method_25426(); }
            else error = str(response, "error");
        }));
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, -301462246);
        boolean en = LanguageUtil.isEnglish();
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, W, H, 14, -16052199, 809025016, 1);

        ctx.method_25303(this.field_22793, "§6🗺 §f§l" + (en ? "MULTI-STRUCTURE CAMPAIGN" : "CAMPAGNE MULTI-STRUCTURES"), px + 15, py + 14, -1);
        String status = str(run, "status");
        // Unknown statuses are shown as their raw string.
        String statusText = switch (status) {
            case "ACTIVE" -> en ? "⚡ NEXT STAGE" : "⚡ PROCHAINE ÉTAPE";
            case "AWAITING_CHOICE" -> en ? "🔀 CHOOSE YOUR ROUTE" : "🔀 CHOISISSEZ VOTRE ROUTE";
            case "BLOCKED" -> en ? "⛔ TRANSITION BLOCKED" : "⛔ TRANSITION BLOQUÉE";
            case "COMPLETED" -> en ? "🎉 CAMPAIGN COMPLETED" : "🎉 CAMPAGNE TERMINÉE & VICTOIRE";
            case "ABANDONED" -> en ? "❌ CAMPAIGN ABANDONED" : "❌ CAMPAGNE ABANDONNÉE";
            default -> status;
        };
        // ACTIVE and COMPLETED each get their own colour, and every other status, including
        // unknown ones, shares the third.
        int statusCol = "ACTIVE".equals(status) ? 0xFF38BDF8 : ("COMPLETED".equals(status) ? 0xFF10B981 : 0xFFFFD700);
        ctx.method_25300(this.field_22793, "§l" + statusText, px + W/2, py + 38, statusCol);

        JsonObject target = obj(run, "target");
        // The target panel is drawn only for ACTIVE runs that actually carry a target object.
        if (target != null && "ACTIVE".equals(status)) {
            ModernRenderer.drawGlassRect(ctx, px + 25, py + 62, W - 50, 115, 8, 536870912);
            String structure = str(target, en ? "structure_name_en" : "structure_name_fr");
            // This falls back to the structure id when the localised name is blank; the marquee
            // helper then fits it into W − 90 pixels.
            if (structure.isBlank()) structure = str(target, "structure_id");
            ctx.method_25303(this.field_22793, "§6🏛 §f§l" + QuestManager.getMarqueeText(structure, W - 90, this.field_22793), px + 35, py + 72, 0xFFFFD700);
            String label = str(target, en ? "label_en" : "label_fr");
            ctx.method_51440(this.field_22793, class_2561.method_43470("§7" + label), px + 35, py + 92, W - 80, -3418655);
            String mode = str(target, "completion_mode");
            ctx.method_51433(this.field_22793, "§8" + (en ? "Objective: " : "Objectif : ") + "§b" + mode, px + 35, py + 148, -3418655, false);
        }

        if ("COMPLETED".equals(status)) {
            ModernRenderer.drawGlassRect(ctx, px + 25, py + 70, W - 50, 120, 8, 536870912);
            JsonObject reward = obj(run, "reward_receipt");
            ctx.method_25300(this.field_22793, "§a✔ " + (en ? "All stages have been successfully validated!" : "Toutes les étapes ont été validées avec succès !"), px + W/2, py + 100, -1);
            // A run with no reward_receipt shows +0, because integer catches the failed lookup and
            // returns the fallback.
            ctx.method_25300(this.field_22793, "§6★ XP Remportée : +" + integer(reward, "granted_xp", 0), px + W/2, py + 130, 0xFFFFD700);
        }

        if ("BLOCKED".equals(status)) {
            ModernRenderer.drawGlassRect(ctx, px + 25, py + 70, W - 50, 120, 8, 536870912);
            ctx.method_25300(this.field_22793, en ? "No transition condition is currently met to continue." : "Aucune condition de transition n'est remplie pour continuer.", px + W/2, py + 115, 0xFFEF4444);
        }

        if (loading) ctx.method_51433(this.field_22793, en ? "Loading..." : "Chargement...", px + 35, py + H - 52, 0xFF38BDF8, false);
        if (!error.isBlank()) ctx.method_51440(this.field_22793, class_2561.method_43470("§c⚠ " + error), px + 35, py + H - 55, 300, -1);
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * This returns null unless the key exists and holds a JSON object, so callers must check the
     * result before using it.
     */
    private static JsonObject obj(JsonObject value, String key) { return value != null && value.has(key) && value.get(key).isJsonObject() ? value.getAsJsonObject(key) : null; }
    private static String str(JsonObject value, String key) { return StructureCampaignState.str(value, key); }
    /**
     * Any failure, including a null object, a missing key or a non-numeric value, yields the
     * fallback.
     */
    private static int integer(JsonObject value, String key, int fallback) { try { return value.get(key).getAsInt(); } catch (Exception ignored) { return fallback; } }

    /**
     * Closing returns to the screen that opened this one, rather than to the game.
     */
    @Override public void method_25419() { this.field_22787.method_1507(parent); }
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
    /**
     * Returning false keeps the game running behind the screen.
     */
    @Override public boolean method_25421() { return false; }
}
