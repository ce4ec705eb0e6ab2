/*
 * Routes a server-sent Structure binding payload to the matching client-side effect and reports
 * the outcome back. `dispatch` first applies any "collection" state. It then either hands an
 * "event" object to the runtime-event client, or branches on "action_type" to open a dialogue,
 * play a sound, show a title, open a puzzle, start a cinematic, toggle a component group or update
 * attempt variables. Any type it does not recognise opens this screen for text entry, a note pad,
 * an image panel or a plain prompt. Results flow through `submit`, which calls
 * `StructureItemApi.submitBinding` when the payload carries a challenge id. Every path that
 * completes ends in `applyReceipt`, which marks finished steps in `ArenaAttemptState` on the
 * client thread.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaAttemptState;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaPuzzleConfig;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureAttemptDialogueCache;
import net.velneza.arena.StructureBindingClient;
import net.velneza.arena.StructureComponentGroupState;
import net.velneza.arena.StructureGroundItemState;
import net.velneza.arena.StructureItemApi;
import net.velneza.arena.StructureLocalizedText;
import net.velneza.arena.StructureRuntimeEventClient;
import net.velneza.client.gui.LeagueDynamicPuzzleScreen;
import net.velneza.client.gui.LeagueLightsOutPuzzleScreen;
import net.velneza.client.gui.LeaguePcCodePuzzleScreen;
import net.velneza.client.gui.LeagueSimonPuzzleScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.DialogueData;
import net.velneza.npc.DialogueScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/** Dispatches Structure binding actions; action types without a dedicated handler open this generic screen. */
public final class StructureBindingActionScreen extends class_437 {
    /**
     * The whole server payload is kept because `submit` and `method_25419` still need its binding,
     * attempt and challenge ids.
     */
    private final JsonObject payload;
    /**
     * This is the payload's "action" object, or an empty object when it is absent, so later field
     * lookups return "" instead of failing.
     */
    private final JsonObject action;
    private class_342 input;
    private class_7529 noteInput;

    /**
     * Set once a value has been sent, so closing a content panel after Validate does not submit a
     * second, empty value.
     */
    private boolean submitted;
    private String error = "";

    private StructureBindingActionScreen(JsonObject payload) {
        super(class_2561.method_43470("Structure Action"));
        this.payload = payload;
        this.action = payload.has("action") ? payload.getAsJsonObject("action") : new JsonObject();
    }

    /**
     * The collection is applied before any routing, so even event payloads update ground-item
     * state. A missing or unknown action_type becomes "" or matches no branch, and the generic
     * screen opens instead.
     */
    public static void dispatch(JsonObject payload) {
        class_310 mc = class_310.method_1551();
        if (payload.has("collection") && payload.get("collection").isJsonObject()) {
            StructureGroundItemState.apply(payload.getAsJsonObject("collection"));
        }
        if (payload.has("event") && payload.get("event").isJsonObject()) {
            StructureRuntimeEventClient.dispatch(payload.getAsJsonObject("event"));
            applyReceipt(payload);
            return;
        }
        String type = str(payload, "action_type");
        JsonObject action = payload.has("action") ? payload.getAsJsonObject("action") : new JsonObject();
        if ("OPEN_DIALOGUE".equals(type)) {
            String id = str(action, "dialogue_id");
            // The dialogue comes from the first source that yields one: inline dialogue_data, then
            // the attempt cache by id, then a REST fetch. The fetched result is handled on the
            // client thread through mc.execute. A null result only prints a chat message and
            // submits nothing.
            DialogueData pinned = action.has("dialogue_data") && action.get("dialogue_data").isJsonObject()
                    ? DialogueData.fromJson(action.getAsJsonObject("dialogue_data"))
                    : StructureAttemptDialogueCache.get(id);
            if (pinned != null) { openDialogue(payload, action, pinned); return; }
            VelneZaMod.getNpcRestClient().fetchDialogue(id).thenAccept(data -> mc.execute(() -> {
                if (data == null) {
                    if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] Dialogue indisponible."), false);
                    return;
                }
                openDialogue(payload, action, data);
            }));
            return;
        }
        if ("PLAY_SOUND".equals(type) || "PLAY_MUSIC".equals(type)) {
            // A blank play_mode defaults by type: PLAY_MUSIC with no play_mode plays "LOOP", and
            // PLAY_SOUND plays "ONE_SHOT". Playback errors are swallowed so that the binding is
            // still submitted.
            try { SoundManager.playById(str(action, "sound_id"), 1f, str(action, "play_mode").isBlank() ? ("PLAY_MUSIC".equals(type) ? "LOOP" : "ONE_SHOT") : str(action, "play_mode"), 0f, 0f); } catch (Exception ignored) {}
            submit(payload, "");
            return;
        }
        if ("SHOW_TITLE".equals(type)) {
            mc.field_1705.method_34004(class_2561.method_43470(local(action, "title_fr", "title_en")));
            mc.field_1705.method_34002(class_2561.method_43470(local(action, "subtitle_fr", "subtitle_en")));
            submit(payload, "");
            return;
        }
        if ("OPEN_PUZZLE".equals(type)) { openPuzzle(payload); return; }
        // The payload is registered under the step id before the cinematic starts. Without an
        // active arena or a matching step nothing happens, and no branch here submits anything.
        if ("PLAY_CINEMATIC".equals(type)) {
            ArenaDefinition arena = ArenaManager.activeArena;
            ArenaQuestStep step = arena == null ? null : arena.getQuestStep(str(payload, "step_id"));
            if (step != null) {
                StructureBindingClient.registerStepChallenge(step.getStepIdStr(), payload);
                ArenaManager.startCinematicForBinding(step);
            }
            return;
        }
        if ("TOGGLE_COMPONENT_GROUP".equals(type)) {
            if (payload.has("component_group") && payload.get("component_group").isJsonObject()) {
                StructureComponentGroupState.apply(payload.getAsJsonObject("component_group"));
            }
            submit(payload, "");
            return;
        }
        // These three types never call the server. They change local attempt variables and then
        // apply whatever receipt the payload already carries; COMPLETE_STEP only applies that
        // receipt.
        if ("SET_VARIABLE".equals(type) || "INCREMENT_COUNTER".equals(type) || "COMPLETE_STEP".equals(type)) {
            if ("SET_VARIABLE".equals(type)) ArenaAttemptState.current.variables.put(str(action, "key"), action.has("value") ? action.get("value") : JsonNull.INSTANCE);
            // A missing counter starts at 0 and a missing amount counts as 1. For example, a
            // stored value of 3 with no amount becomes 4. A stored value that is not a number
            // makes getAsInt throw.
            if ("INCREMENT_COUNTER".equals(type)) { String key = str(action, "key"); int old = ArenaAttemptState.current.variables.containsKey(key) ? ArenaAttemptState.current.variables.get(key).getAsInt() : 0; ArenaAttemptState.current.variables.put(key, new JsonPrimitive(old + (action.has("amount") ? action.get("amount").getAsInt() : 1))); }
            applyReceipt(payload);
            return;
        }
        // TEXT_INPUT, NOTE_PAD, CONTENT_PANEL and any other unlisted type end up in this screen.
        mc.method_1507(new StructureBindingActionScreen(payload));
    }

    /**
     * Returns silently when there is no active arena, no matching step or no puzzle config.
     * Registration happens before the switch, so an unknown puzzleType is registered but opens
     * nothing; a null type becomes "NULL" and also falls to the default.
     */
    private static void openPuzzle(JsonObject payload) {
        class_310 mc = class_310.method_1551();
        ArenaDefinition arena = ArenaManager.activeArena; ArenaQuestStep step = arena == null ? null : arena.getQuestStep(str(payload, "step_id")); if (step == null) return;
        ArenaPuzzleConfig conf = step.getPuzzleConfig(); if (conf == null) return;
        StructureBindingClient.registerStepChallenge(step.getStepIdStr(), payload);
        switch (String.valueOf(conf.puzzleType).toUpperCase()) { case "GLYPH": mc.method_1507(new LeagueDynamicPuzzleScreen(step, conf)); break; case "SIMON": mc.method_1507(new LeagueSimonPuzzleScreen(step, conf)); break; case "LIGHTS_OUT": mc.method_1507(new LeagueLightsOutPuzzleScreen(step, conf)); break; case "PC_CODE": mc.method_1507(new LeaguePcCodePuzzleScreen(step, conf)); break; default: break; }
    }

    /**
     * The NPC id comes from target.npc_id first and then from action.npc_id, and is looked up in
     * the cache. When neither resolves, a placeholder NPC is named from character_name, or
     * "Structure" if that is blank. Finishing the dialogue submits an empty value.
     */
    private static void openDialogue(JsonObject payload, JsonObject action, DialogueData data) {
        class_310 mc = class_310.method_1551();
        JsonObject target = payload.has("target") && payload.get("target").isJsonObject() ? payload.getAsJsonObject("target") : new JsonObject();
        String npcId = str(target, "npc_id"); if (npcId.isBlank()) npcId = str(action, "npc_id"); NpcData npc = npcId.isBlank() ? null : NpcCache.get(npcId);
        if (npc == null) { npc = new NpcData("binding_dialogue"); npc.name = str(action, "character_name"); if (npc.name.isBlank()) npc.name = "Structure"; npc.displayName = npc.name; }
        mc.method_1507(new DialogueScreen(npc, data).onComplete(() -> submit(payload, "")));
    }

    /**
     * A single-line field is built only for TEXT_INPUT and a multi-line note box only for
     * NOTE_PAD, both seeded with action.initial_value. Every type gets Cancel and Validate buttons
     * below the centre.
     */
    @Override
    protected void method_25426() {
        method_37067();
        String type = str(payload, "action_type");
        if ("TEXT_INPUT".equals(type)) {
            input = new class_342(field_22793, field_22789 / 2 - 150, field_22790 / 2 - 10, 300, 22, class_2561.method_43470(type));
            input.method_1880(120);
            input.method_1852(str(action, "initial_value"));
            method_37063(input);
        } else if ("NOTE_PAD".equals(type)) {
            noteInput = new class_7529(field_22793, field_22789 / 2 - 160, field_22790 / 2 - 45, 320, 75, class_2561.method_43470(LanguageUtil.isEnglish() ? "Write notes..." : "Écrivez vos notes..."), class_2561.method_43470("Structure Note"));
            noteInput.method_44402(1000);
            noteInput.method_44400(str(action, "initial_value"));
            method_37063(noteInput);
        }
        method_37063(new ArenaModernButton(field_22789 / 2 - 95, field_22790 / 2 + 45, 90, 20, class_2561.method_43470(LanguageUtil.isEnglish() ? "Cancel" : "Annuler"), b -> method_25419(), 2));
        method_37063(new ArenaModernButton(field_22789 / 2 + 5, field_22790 / 2 + 45, 90, 20, class_2561.method_43470(LanguageUtil.isEnglish() ? "Validate" : "Valider"), b -> validateAction(), 0));
    }

    /**
     * Note-box text takes priority over the single-line field, and "" is sent when neither widget
     * exists. `submitted` is set before closing so `method_25419` does not send again.
     */
    private void validateAction() {
        String value = noteInput != null ? noteInput.method_44405() : input == null ? "" : input.method_1882();
        submit(payload, value);
        submitted = true;
        method_25419();
    }

    /**
     * Without a challenge_id nothing goes over the network; the payload's own receipt is applied
     * at once. Otherwise the server response is handled asynchronously. An "error" field prints a
     * chat message and skips the receipt, and a success applies the response's receipt on the
     * client thread.
     */
    private static void submit(JsonObject payload, String value) {
        String challenge = str(payload, "challenge_id");
        if (challenge.isBlank()) { applyReceipt(payload); return; }
        StructureItemApi.submitBinding(str(payload, "binding_id"), str(payload, "attempt_id"), challenge, value)
                .thenAccept(result -> {
                    if (result.has("error") && class_310.method_1551().field_1724 != null) {
                        class_310.method_1551().execute(() -> class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§c[Structure] " + result.get("error").getAsString()), false));
                        return;
                    }
                    class_310.method_1551().execute(() -> applyReceipt(result));
                });
    }

    /**
     * steps_completed maps step keys to booleans, each passed to markStep; for example {"s1":true}
     * calls markStep("s1", true). A missing receipt or a missing steps_completed changes nothing.
     */
    private static void applyReceipt(JsonObject root) {
        JsonObject receipt = root.has("receipt") && root.get("receipt").isJsonObject() ? root.getAsJsonObject("receipt") : null;
        if (receipt != null && receipt.has("steps_completed")) {
            JsonObject steps = receipt.getAsJsonObject("steps_completed");
            for (String key : steps.keySet()) ArenaAttemptState.markStep(key, steps.get(key).getAsBoolean());
        }
    }

    /**
     * Cancelling a CONTENT_PANEL still submits an empty value exactly once, so viewing the panel
     * counts as done. Other types close without submitting.
     */
    @Override
    public void method_25419() {
        if (!submitted && "CONTENT_PANEL".equals(str(payload, "action_type"))) { submit(payload, ""); submitted = true; }
        super.method_25419();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        int x = field_22789 / 2 - 190, y = field_22790 / 2 - 120;
        LeagueUI.panel(ctx, x, y, 380, 240, 1f);
        String type = str(payload, "action_type");
        ctx.method_25300(field_22793, local(action, "title_fr", "title_en"), field_22789 / 2, y + 15, 0xFFFFD45A);
        if ("CONTENT_PANEL".equals(type)) {
            String raw = str(action, "asset");
            // Only the "asset:velneza:" prefix is drawn. For example,
            // "asset:velneza:textures/a.png" becomes velneza:textures/a.png. Any other value
            // draws nothing, and an exception while drawing falls back to the alt text.
            if (raw.startsWith("asset:velneza:")) try {
                class_2960 id = class_2960.method_60655("velneza", raw.substring("asset:velneza:".length()));
                ctx.method_25293(id, x + 70, y + 35, 240, 150, 0.0F, 0.0F, 240, 150, 240, 150);
            } catch (Exception e) { ctx.method_25300(field_22793, local(action, "alt_fr", "alt_en"), field_22789 / 2, y + 100, 0xFFFFFFFF); }
        } else {
            ctx.method_51440(field_22793, class_2561.method_43470(local(action, "prompt_fr", "prompt_en")), x + 25, y + 55, 330, 0xFFFFFFFF);
        }
        if (!error.isBlank()) ctx.method_51433(field_22793, "§c" + error, x + 25, y + 190, 0xFFFFFFFF, false);
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Passes the French and English fields to StructureLocalizedText, which picks the text to
     * show.
     */
    private static String local(JsonObject o, String fr, String en) { return StructureLocalizedText.resolve(str(o, fr), str(o, en)); }
    /**
     * A null object, a missing key or a JSON null all give "", which the callers treat as "not
     * set".
     */
    private static String str(JsonObject o, String key) { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }
    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
