package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokeadventure.PokeAdventureBattleSpriteLoader;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

// Battle UI, action overlays, move banners, and Poke Ball throw/catch animation.
public final class AuthoritativeBattleScreen extends class_437
        implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    private static final class_2960 BATTLE_BG = class_2960.method_60655("velneza", "textures/gui/arena/ds_battle_bg.png");

    private final boolean pokeAdventure;
    private final List<String> log = new ArrayList<>();
    private JsonObject request;
    private JsonObject publicState;
    private boolean sending;
    // HP values shown by the status boxes.
    private float playerVisualHp = -1f;
    private float opponentVisualHp = -1f;
    private float playerSecondVisualHp = -1f;
    private float opponentSecondVisualHp = -1f;
    private int playerHitTicks;
    private int opponentHitTicks;
    private int playerSecondHitTicks;
    private int opponentSecondHitTicks;
    private String weather = "";
    private String fieldEffect = "";
    private int currentTurn;
    // Field slots 0-1 belong to the player, 2-3 to the opponent.
    private final DsFieldVisual[] fieldVisuals = {new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual()};
    private int playerFaintTicks;
    private int opponentFaintTicks;
    private int playerSecondFaintTicks;
    private int opponentSecondFaintTicks;
    private int playerSwitchTicks;
    private int opponentSwitchTicks;
    private int playerSecondSwitchTicks;
    private int opponentSecondSwitchTicks;
    // Attack lunge animation.
    private int playerAttackTicks;
    private int opponentAttackTicks;
    private int playerSecondAttackTicks;
    private int opponentSecondAttackTicks;
    // Previous Pokemon, used for the switch-out animation.
    private JsonObject previousPlayerPokemon;
    private JsonObject previousOpponentPokemon;
    private JsonObject previousPlayerSecondPokemon;
    private JsonObject previousOpponentSecondPokemon;
    // Event currently being presented and its remaining ticks.
    private JsonObject currentPresentationEvent;
    private int presentationTicks;
    private long wildArrivalAt = -1L;
    private boolean wildAppearancePending;
    private long wildAssetWaitAt;
    private boolean wildEncounter;
    private boolean capturedVisual;

    private void drawDsTopScreen(class_332 context) {
        // 256×192 DS battle background.
        context.method_25293(BATTLE_BG, -128, -196, 256, 192, 0, 128, 1024, 768, 1024, 1024);
        JsonObject own = object(publicState, "p1");
        JsonObject foe = object(publicState, "p2");
        // The status boxes and bodies follow the animated field visuals rather
        // than the latest server snapshot.
        JsonObject ownPokemon = fieldVisuals[0].displayed;
        JsonObject ownSecond = fieldVisuals[1].displayed;
        JsonObject foePokemon = fieldVisuals[2].displayed;
        JsonObject foeSecond = fieldVisuals[3].displayed;
        boolean doubles = isDouble();
        // Simulated ground platforms (DS perspective).
        if (shouldDrawPokemonBody(2)) {
            int foeGroundWidth = 22;
            int foeGroundX = doubles ? 30 : 50;
            context.method_25294(foeGroundX, -112, foeGroundX + foeGroundWidth, -108, 0x60000000);
        }
        if (shouldDrawPokemonBody(3)) context.method_25294(70, -102, 92, -98, 0x60000000);
        if (shouldDrawPokemonBody(0)) {
            int ownGroundWidth = doubles ? 30 : 32;
            int ownGroundX = doubles ? -94 : -76;
            context.method_25294(ownGroundX, -37, ownGroundX + ownGroundWidth, -33, 0x60000000);
        }
        if (shouldDrawPokemonBody(1)) context.method_25294(-50, -27, -20, -23, 0x60000000);
        // Opponent at the top (front sprite).
        drawDsPokemonSprite(context, foePokemon, "front", doubles ? 40 : 60, -110, 80, 2, opponentHitTicks, opponentFaintTicks, opponentAttackTicks, opponentFaintTicks > 0 ? 0 : opponentSwitchTicks, false, previousOpponentPokemon != null);
        if (foeSecond != null) drawDsPokemonSprite(context, foeSecond, "front", 80, -100, 74, 3, opponentSecondHitTicks, opponentSecondFaintTicks, opponentSecondAttackTicks, opponentSecondFaintTicks > 0 ? 0 : opponentSecondSwitchTicks, false, previousOpponentSecondPokemon != null);
        // The player is at the bottom (back sprite).
        drawDsPokemonSprite(context, ownPokemon, "back", doubles ? -80 : -60, -35, 100, 0, playerHitTicks, playerFaintTicks, playerAttackTicks, playerFaintTicks > 0 ? 0 : playerSwitchTicks, true, previousPlayerPokemon != null);
        if (ownSecond != null) drawDsPokemonSprite(context, ownSecond, "back", -40, -25, 92, 1, playerSecondHitTicks, playerSecondFaintTicks, playerSecondAttackTicks, playerSecondFaintTicks > 0 ? 0 : playerSecondSwitchTicks, true, previousPlayerSecondPokemon != null);
        // Switch effects are drawn after every body so the ball and beams cover the sprites.
        drawSwitchEffects(context, 2, doubles ? 40 : 60, -110, opponentSwitchTicks, false, previousOpponentPokemon != null);
        // The second slot keeps drawing while its counter runs, so a recall finishes even after
        // the slot empties.
        if (foeSecond != null || opponentSecondSwitchTicks > 0) drawSwitchEffects(context, 3, 80, -100, opponentSecondSwitchTicks, false, previousOpponentSecondPokemon != null);
        drawSwitchEffects(context, 0, doubles ? -80 : -60, -35, playerSwitchTicks, true, previousPlayerPokemon != null);
        if (ownSecond != null || playerSecondSwitchTicks > 0) drawSwitchEffects(context, 1, -40, -25, playerSecondSwitchTicks, true, previousPlayerSecondPokemon != null);
        renderMoveEffect(context);
        renderCaptureEffect(context);
        // Protect, protect-break and stat effects draw over bodies for all four slots, whether or
        // not they are occupied.
        for (int slot = 0; slot < 4; slot++) {
            renderProtectEffect(context, slot);
            renderProtectBreakEffect(context, slot);
            renderStatEffect(context, slot);
        }
        // DS status boxes.
        // Opponent boxes: one per onscreen field position.
        if (foePokemon != null && shouldDrawStatusBox(2)) {
            drawDsStatusBox(context, foePokemon, -122 + statusPanelOffset(2, false), -128 - 60, false, opponentVisualHp, fieldVisuals[2].lifecycle);
        }
        if (foeSecond != null && shouldDrawStatusBox(3)) {
            drawDsStatusBox(context, foeSecond, -122 + statusPanelOffset(3, false), -128 - 26, false, opponentSecondVisualHp, fieldVisuals[3].lifecycle);
        }
        // Player boxes: one per onscreen field position.
        if (ownPokemon != null && shouldDrawStatusBox(0)) {
            drawDsStatusBox(context, ownPokemon, 8 + statusPanelOffset(0, true), -28 - 94, true, playerVisualHp, fieldVisuals[0].lifecycle);
        }
        if (ownSecond != null && shouldDrawStatusBox(1)) {
            drawDsStatusBox(context, ownSecond, 8 + statusPanelOffset(1, true), -28 - 54, true, playerSecondVisualHp, fieldVisuals[1].lifecycle);
        }
        drawDsTeamPips(context, own, 116, ownSecond == null ? (pokeAdventure ? -76 : -80) : -50, true);
        drawDsTeamPips(context, foe, -116, foeSecond == null ? -150 : -117, false);
        drawDsHazards(context, foe, 122, -139, true);
        drawDsHazards(context, own, -122, -59, false);
        // Message card.
        context.method_25294(-126, -46, 126, -6, 0xFFFFFFFF);
        context.method_49601(-126, -46, 252, 40, 0xFF181820);
        context.method_49601(-124, -44, 248, 36, 0xFFD6A84A);
        List<class_5481> logLines = new ArrayList<>();
        String adventureNarrative = pokeAdventure ? adventureDialogue() : "";
        if (!adventureNarrative.isBlank()) logLines.addAll(field_22793.method_1728(class_2561.method_43470(adventureNarrative), 236));
        // When there is adventure dialogue, the loop starts at log.size() and skips the battle
        // log. Otherwise it takes the last five entries.
        for (int i = adventureNarrative.isBlank() ? Math.max(0, log.size() - 5) : log.size(); i < log.size(); i++) {
            // This strips § formatting codes so the dark card text keeps one color.
            String raw = log.get(i).replaceAll("§.", "");
            logLines.addAll(field_22793.method_1728(class_2561.method_43470(raw), 236));
        }
        // The prompt appears only when nothing else is shown, no presentation or send is in
        // flight, and a request is waiting.
        if (logLines.isEmpty() && !presentationBusy() && !sending && request != null) {
            logLines.addAll(field_22793.method_1728(class_2561.method_43470(LanguageUtil.isEnglish() ? "What will your Pokémon do?" : "Que doit faire votre Pokémon ?"), 236));
        }
        int lineY = -40;
        // Only the last two wrapped lines fit the 40 px card at 15 px spacing.
        for (int i = Math.max(0, logLines.size() - 2); i < logLines.size(); i++) {
            context.method_51430(field_22793, logLines.get(i), -118, lineY, 0xFF202020, false);
            lineY += 15;
        }
        // Turn, weather and field effect line.
        String meta = (currentTurn > 0 ? (LanguageUtil.isEnglish() ? "Turn " : "Tour ") + currentTurn : "")
                + (!weather.isBlank() ? " · " + weather : "")
                + (!fieldEffect.isBlank() ? " · " + fieldEffect : "");
        // The meta line is trimmed to 220 px so long weather or field names do not run off the
        // screen.
        if (!meta.isBlank()) context.method_25300(field_22793, field_22793.method_27523(meta, 220), 0, -193, -1);
    }

    /** Renders a Pokemon at its DS position with optional hit/death/switch animation. */
    private void drawDsPokemonSprite(class_332 context, JsonObject pokemon, String facing, int cx, int yb, int maxSize,
                                     int fieldSlot, int hitTicks, int faintTicks,
                                     int attackTicks, int switchTicks, boolean ownSide, boolean hasOutgoing) {
        if (pokemon == null) return;
        // A fainted Pokemon stays visible only while its faint animation runs.
        if (booleanValue(pokemon, "fainted") && faintTicks <= 0) return;
        // Blink the fighter when it loses HP.
        if (hitTicks > 0 && (hitTicks & 1) == 0) return;
        // The opponent's first slot is hidden while a capture covers it or after the capture has
        // been shown.
        if (fieldSlot == 2 && (captureHidesTarget() || capturedVisual)) return;
        DsBattleSpriteRepository.SpriteInfo info = pokeAdventure
                ? PokeAdventureBattleSpriteLoader.get(spriteKey(pokemon), facing, booleanValue(pokemon, "shiny"))
                : DsBattleSpriteRepository.findByKey(spriteKey(pokemon), facing, booleanValue(pokemon, "shiny"));
        if (info == null) {
            // Without a loadable sprite, release a pending wild appearance after a
            // timeout instead of keeping the presentation waiting forever.
            if (pokeAdventure && fieldSlot == 2 && wildAppearancePending
                    && VelneZaTime.monotonicMillis() - wildAssetWaitAt >= 1_500) {
                wildAppearancePending = false;
                wildArrivalAt = -1;
                VelneZaMod.LOGGER.warn(
                        "[PokeAdventure] Wild sprite unavailable; presentation released: {}",
                        spriteKey(pokemon)
                );
            }
            if (pokeAdventure) context.method_25300(field_22793, "?", cx, yb - 40, 0xFFFFFFFF);
            return;
        }
        // The arrival clock starts on the first frame a sprite is available, so asset loading time
        // does not eat into the rise animation.
        if (pokeAdventure && wildEncounter && fieldSlot == 2 && wildAppearancePending) {
            wildAppearancePending = false;
            wildArrivalAt = VelneZaTime.monotonicMillis();
        }
        // Sprite sheets hold square frames side by side, so the height is both the frame size and
        // the horizontal step between frames: frame n starts at u = n * height.
        int native_ = info.height(); // square frame, height = side
        float switchScale = 1f;
        // switchTicks runs 44 down to 1. Above 22 is the recall phase, which shrinks the outgoing
        // body from about 1 to 0 and draws nothing without an outgoing Pokemon. At 22 or below the
        // new body stays hidden until 48% progress, then grows to full size by 90%. For example,
        // switchTicks 11 gives progress 0.5 and scale about 0.05.
        if (switchTicks > 22) {
            if (!hasOutgoing) return;
            switchScale = Math.max(0f, (switchTicks - 22) / 22f);
        } else if (switchTicks > 0) {
            float about = (22 - switchTicks) / 22f;
            if (about < 0.48f) return;
            // This 0.48/0.42 window must match the emergence flash in drawSwitchEffects so the
            // body grows inside the flash.
            switchScale = Math.min(1f, (about - 0.48f) / 0.42f);
        }
        // A wild Pokemon rises over 600 ms after its sprite first loads. At 300 ms, wildForm is
        // 0.5, the sprite is 9% larger and sits half its height lower, and the clipped draw below
        // hides the part under the floor.
        float wildForm = pokeAdventure && wildEncounter && fieldSlot == 2 && wildArrivalAt >= 0
                ? Math.min(1f, (VelneZaTime.monotonicMillis() - wildArrivalAt) / 600f)
                : 1f;
        if (wildForm < 1f) switchScale *= 1f + 0.18f * (1f - wildForm);
        int draw = Math.max(1, Math.round(Math.min(maxSize, native_) * switchScale));
        // The frame advances every 80 ms of wall-clock time. totalFrames must be at least 1.
        int frame = (int) ((System.currentTimeMillis() / 80) % info.totalFrames());
        // The lunge assumes a 12-tick attack counter. The sine peaks at 6 ticks remaining with a
        // 12 px push toward the other side.
        float attackPhase = attackTicks > 0 ? (12 - attackTicks) / 12f : 0f;
        int lunge = attackTicks > 0 ? Math.round((float) Math.sin(attackPhase * Math.PI)
            * (ownSide ? 12 : -12)) : 0;
        // faintTicks counts down from 28, so the body sinks 4 px per tick, reaching 108 px at tick
        // 1.
        int sink = faintTicks > 0 ? (28 - faintTicks) * 4 : 0;
        int shake = hitTicks > 0 ? ((hitTicks & 1) == 0 ? -3 : 3) : 0;
        int x = cx - draw / 2 + lunge + shake;
        int y = yb - draw + sink + Math.round((1f - wildForm) * draw);

        float moveAlpha = 1f;
        String moveFamily = currentMoveFamilyForField(fieldSlot);
        if (!moveFamily.isBlank()) {
            int duration = Math.max(1, movePresentationDuration(currentPresentationEvent));
            // Phase is 0 to 1 over the move's presentation. The arc peaks midway, so two-turn
            // moves lift, dip or slide most at the halfway point and fade to no less than 8%
            // alpha.
            float phase = Math.max(0, Math.min(1, (float) (duration - presentationTicks) / duration));
            float arc = (float) Math.sin(phase * Math.PI);
            if ("two_turn_air".equals(moveFamily)) y -= Math.round(arc * 42);
            else if ("two_turn_ground".equals(moveFamily)) y += Math.round(arc * 30);
            else if ("two_turn_water".equals(moveFamily)) y += Math.round(arc * 20);
            else if ("two_turn_phase".equals(moveFamily)) x += Math.round((ownSide ? 1 : -1) * arc * 12);
            moveAlpha = Math.max(0.08f, 1f - arc * ("two_turn_phase".equals(moveFamily) ? 0.92f : 0.75f));
        }
        // The switch fade never drops below 15% alpha, so a shrinking body does not vanish before
        // the effect ends.
        float alpha = Math.min(moveAlpha, switchTicks > 0 ? Math.max(0.15f, switchScale) : 1f);
        // The shader color is global render state. It is reset at the end of this method so later
        // draws are not tinted, and the Tera overlay is drawn with the same alpha.
        if (alpha < 0.999f) RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        if (wildForm < 1f) {
            // Wild emergence: only the part of the sprite above the floor is drawn.
            int visibleHeight = Math.max(0, Math.min(draw, yb - y));
            if (visibleHeight > 0) {
                // The source rows are cut in proportion to the visible rows. For example, with a
                // 96 px frame drawn at 80 and 40 px visible, 48 source rows are used.
                int sourceHeight = Math.round(native_ * ((float) visibleHeight / draw));
                context.method_25293(info.id(), x, y, draw, visibleHeight,
                        frame * native_, 0, native_, sourceHeight, info.width(), info.height());
            }
        } else {
            context.method_25293(info.id(), x, y, draw, draw, frame * native_, 0, native_, native_, info.width(), info.height());
        }
        if (!string(pokemon, "terastallized").isBlank()) drawTeraCrystalOverlay(context, pokemon, cx, yb - draw, Math.max(18, draw));
        if (alpha < 0.999f) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Two-turn move family animating the given field slot, or an empty string. */
    private String currentMoveFamilyForField(int fieldSlot) {
        if (currentPresentationEvent == null || !"MOVE".equals(string(currentPresentationEvent, "type"))) return "";
        JsonArray args = currentPresentationEvent.has("args") && currentPresentationEvent.get("args").isJsonArray()
            ? currentPresentationEvent.getAsJsonArray("args") : new JsonArray();
        // The first move argument names the acting position. Only the actor's slot takes the
        // two-turn motion.
        if (args.isEmpty() || fieldSlot(args.get(0).getAsString()) != fieldSlot) return "";
        String family = string(object(currentPresentationEvent, "animation"), "family");
        // Only two_turn_ families move the body. Every other family leaves the sprite unchanged.
        return family.startsWith("two_turn_") ? family : "";
    }

    /** Tera crystal sparkles drawn in the Tera type's color. */
    private void drawTeraCrystalOverlay(class_332 context, JsonObject pokemon, int centerX, int topY, int size) {
        String type = string(pokemon, "terastallized");
        if (type.isBlank()) type = string(pokemon, "tera_type");
        int primary = dsTypeColor(type);
        long time = System.currentTimeMillis() / 120L;
        for (int i = 0; i < 5; i++) {
            double drift = time * 0.23 + i * Math.PI * 0.4;
            int orbitX = centerX + (int) Math.round(Math.cos(drift) * Math.max(8, size / 2 + 3));
            int orbitY = topY + size / 2 + (int) Math.round(Math.sin(drift) * Math.max(5, size / 4));
            // The type color's own alpha is replaced with 0xA0 so the sparkles are always
            // translucent.
            int glow = 0xA0 << 24 | (primary & 0xFFFFFF);
            context.method_25294(orbitX - 1, orbitY - 3, orbitX + 2, orbitY + 4, glow);
            context.method_25294(orbitX - 3, orbitY - 1, orbitX + 4, orbitY + 2, glow);
        }
        int topTeraY = topY - 5;
        context.method_25294(centerX - 2, topTeraY - 5, centerX + 3, topTeraY + 1, 0xC0E9FCFF);
        context.method_25294(centerX - 5, topTeraY - 2, centerX + 6, topTeraY, 0xA0BFEFFF);
    }

    /**
     * Fallback order is battle form, then species, then base species. The result is empty if all
     * are blank.
     */
    private static String renderSpecies(JsonObject pokemon) {
        String species = string(pokemon, "battle_species");
        if (species.isBlank()) species = string(pokemon, "species");
        if (species.isBlank()) species = string(pokemon, "base_species");
        return species;
    }

    /**
     * Explicit sprite keys win over species names. The first non-blank key is used.
     */
    private static String spriteKey(JsonObject pokemon) {
        String key = string(pokemon, "sprite_key");
        if (key.isBlank()) key = string(pokemon, "pokemon_sprite_key");
        if (key.isBlank()) key = string(pokemon, "lw_sprite_key");
        return key.isBlank() ? renderSpecies(pokemon) : key;
    }

    private void drawSwitchEffects(class_332 context, int fieldSlot, int cx, int yb, int switchTicks, boolean ownSide,
                                  boolean hasOutgoing) {
        if (switchTicks <= 0) return;
        boolean returning = switchTicks > 22;
        if (returning) {
            if (!hasOutgoing) return;
            // In the recall phase, progress goes from 0 at tick 44 to about 1 at tick 23. At tick
            // 33 it is 0.5, giving beam alpha 110 and a red circle of radius 9.
            float returnProgress = (44 - switchTicks) / 22f;
            int y = yb - 40;
            int alpha = Math.max(0, Math.min(220, Math.round(returnProgress * 220)));
            int red = alpha << 24 | 0xFFF3F3;
            context.method_25294(cx - 2, y - 28, cx + 2, yb, red);
            // The circle fades as the beam brightens, with its alpha at 150 minus half the beam
            // alpha.
            ModernRenderer.drawCircle(context, cx, y, Math.max(2, Math.round(18f * returnProgress)), ((Math.max(0, 150 - alpha / 2) & 0xFF) << 24) | 0xFF5A5F);
            return;
        }
        float progress = (22 - switchTicks) / 22f;
        float targetX = cx;
        float targetY = yb - 34;
        float startX = ownSide ? -124 : 124;
        float startY = ownSide ? -18 : -178; // player: bottom → enemy: top
        // The ball flies during the first 58% of the send-out and is drawn until 72%. It overlaps
        // the flash that starts at 48%.
        float flight = Math.min(1f, progress / 0.58f);
        float x = lerp(startX, targetX, flight);
        float y = lerp(startY, targetY, flight) - (float) Math.sin(flight * Math.PI) * (ownSide ? 34 : 22);
        if (progress < 0.72f) drawSwitchPokeball(context, Math.round(x), Math.round(y), progress);
        if (progress >= 0.48f) {
            float emergence = Math.min(1f, (progress - 0.48f) / 0.42f);
            int white = Math.max(0, Math.round((1f - emergence) * 180));
            ModernRenderer.drawCircle(context, cx, Math.round(targetY), 5 + Math.round(emergence * 26), (white << 24) | 0xF7FBFF);
            int beam = Math.max(0, Math.round((1f - emergence) * 150));
            context.method_25294(cx - 1, Math.round(targetY) - 28, cx + 2, yb, (beam << 24) | 0xFFFFFF);
        }
    }

    private void drawDsHazards(class_332 context, JsonObject side, int startX, int y, boolean rightAligned) {
        JsonObject conditions = object(side, "side_conditions");
        if (conditions == null) return;
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (intValue(conditions, "stealth_rock", 0) > 0) {
            labels.add("SR");
            colors.add(0xFFB69A63);
        }
        int spikes = intValue(conditions, "spikes", 0);
        if (spikes > 0) {
            // A layer count is shown only from two layers upward.
            labels.add("SP" + (spikes > 1 ? "×" + spikes : ""));
            colors.add(0xFFD4B36A);
        }
        int toxic = intValue(conditions, "toxic_spikes", 0);
        if (toxic > 0) {
            labels.add("TS" + (toxic > 1 ? "×" + toxic : ""));
            colors.add(0xFF9B59B6);
        }
        if (intValue(conditions, "sticky_web", 0) > 0) {
            labels.add("WEB");
            colors.add(0xFFE8E8E8);
        }
        if (labels.isEmpty()) return;
        int width = 0;
        // The width is measured exactly as the loop below draws it: text plus 9 px per badge, with
        // 2 px gaps between badges. This lets right-aligned rows end at startX.
        for (String label : labels) width += field_22793.method_1727(label) + 9;
        width += Math.max(0, labels.size() - 1) * 2;
        int x = rightAligned ? startX - width : startX;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            int visualWidth = field_22793.method_1727(label) + 9;
            int color = colors.get(i);
            context.method_25294(x, y, x + visualWidth, y + 11, 0xD0101218);
            context.method_49601(x, y, visualWidth, 11, color);
            context.method_51433(field_22793, label, x + 4, y + 2, color, false);
            x += visualWidth + 2;
        }
    }
}
