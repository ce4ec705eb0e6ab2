package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Battle screen that draws up to four field slots, their status boxes and team pips. Field indices
 * are 0 player first, 1 player second, 2 opponent first, 3 opponent second; the per-field
 * accessors send any other index to slot 3, while fieldVisuals itself only accepts 0 to 3.
 */
public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    private static final class_2960 POKEBALL_TEXTURE = class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");
    private static final float[][] FIELD_CENTERS_SINGLE = new float[][] {
            {-60.0F, -78.0F}, {-40.0F, -66.0F}, {60.0F, -145.0F}, {80.0F, -135.0F}
    };
    private static final float[][] FIELD_CENTERS_DOUBLE = new float[][] {
            {-80.0F, -78.0F}, {-40.0F, -66.0F}, {40.0F, -145.0F}, {80.0F, -135.0F}
    };
    private final boolean pokeAdventure;
    private boolean ended;
    private int panel = 0;

    /**
     * A negative visual HP means no animated value; the status box then reads the ratio straight
     * from the pokemon JSON.
     */
    private float playerVisualHp = -1.0F;
    private float opponentVisualHp = -1.0F;
    private float playerSecondVisualHp = -1.0F;
    private float opponentSecondVisualHp = -1.0F;

    private enum FieldLifecycle {
        EMPTY,
        BALL_INCOMING,
        VISIBLE,
        FAINTING,
        FAINTED_HIDDEN,
        RECALLING
    }

    /**
     * Per-field display state. displayed and incoming are separate copies so a pending switch can
     * show the old pokemon until the midpoint.
     */
    private static final class DsFieldVisual {
        FieldLifecycle lifecycle = FieldLifecycle.EMPTY;
        JsonObject displayed;
        JsonObject incoming;
        boolean hasOutgoing;

        void restore(JsonObject pokemon) {
            // A deep copy keeps later edits to the source JSON from changing what is shown
            // mid-animation.
            this.displayed = pokemon == null ? null : pokemon.deepCopy();
            this.incoming = null;
            this.hasOutgoing = false;
            this.lifecycle = this.displayed == null ? FieldLifecycle.EMPTY
                    : booleanValue(this.displayed, "fainted") ? FieldLifecycle.FAINTED_HIDDEN : FieldLifecycle.VISIBLE;
        }
    }

    private final DsFieldVisual[] fieldVisuals = new DsFieldVisual[] {
            new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual()
    };
    private int playerFaintTicks;
    private int opponentFaintTicks;
    private int playerSecondFaintTicks;
    private int opponentSecondFaintTicks;
    private int playerSwitchTicks;
    private int opponentSwitchTicks;
    private int playerSecondSwitchTicks;
    private int opponentSecondSwitchTicks;
    private JsonObject previousPlayerPokemon;
    private JsonObject previousOpponentPokemon;
    private JsonObject previousPlayerSecondPokemon;
    private JsonObject previousOpponentSecondPokemon;
    private boolean playerTransitionPending;
    private boolean opponentTransitionPending;
    private boolean playerSecondTransitionPending;
    private boolean opponentSecondTransitionPending;
    private boolean capturedVisual;
    private final Map<String, JsonObject> adventureXp = new HashMap<>();
    private final Map<String, Float> adventureXpVisual = new HashMap<>();

    private static void drawPixelLine(class_332 context, float x1, float y1, float x2, float y2, int color, int thickness) {
        // One step per pixel along the longer axis. The minimum of 1 avoids dividing by zero when
        // both endpoints are the same.
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1))));
        for (int step = 0; step <= steps; step++) {
            float p = step / (float) steps;
            int x = Math.round(lerp(x1, x2, p));
            int y = Math.round(lerp(y1, y2, p));
            // Centres a thickness-wide square on each point: thickness 3 covers x-1 to x+1,
            // thickness 2 covers x-1 to x.
            context.method_25294(x - thickness / 2, y - thickness / 2, x + (thickness + 1) / 2, y + (thickness + 1) / 2, color);
        }
    }

    private float[] fieldCenter(int slot) {
        // Slot is clamped to 0..3, so an out-of-range index draws at the nearest end instead of
        // throwing.
        return (this.isDouble() ? FIELD_CENTERS_DOUBLE : FIELD_CENTERS_SINGLE)[Math.max(0, Math.min(3, slot))];
    }

    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    private int switchTicksForField(int field) {
        return switch (field) {
            case 0 -> this.playerSwitchTicks;
            case 1 -> this.playerSecondSwitchTicks;
            case 2 -> this.opponentSwitchTicks;
            default -> this.opponentSecondSwitchTicks;
        };
    }

    private void setSwitchTicksForField(int field, int ticks) {
        switch (field) {
            case 0 -> this.playerSwitchTicks = ticks;
            case 1 -> this.playerSecondSwitchTicks = ticks;
            case 2 -> this.opponentSwitchTicks = ticks;
            default -> this.opponentSecondSwitchTicks = ticks;
        }
    }

    private int faintTicksForField(int field) {
        return switch (field) {
            case 0 -> this.playerFaintTicks;
            case 1 -> this.playerSecondFaintTicks;
            case 2 -> this.opponentFaintTicks;
            default -> this.opponentSecondFaintTicks;
        };
    }

    private void setFaintTicksForField(int field, int ticks) {
        switch (field) {
            case 0 -> this.playerFaintTicks = ticks;
            case 1 -> this.playerSecondFaintTicks = ticks;
            case 2 -> this.opponentFaintTicks = ticks;
            default -> this.opponentSecondFaintTicks = ticks;
        }
    }

    private void setVisualHpForField(int field, float hp) {
        switch (field) {
            case 0 -> this.playerVisualHp = hp;
            case 1 -> this.playerSecondVisualHp = hp;
            case 2 -> this.opponentVisualHp = hp;
            default -> this.opponentSecondVisualHp = hp;
        }
    }

    private float visualHpForField(int field) {
        return switch (field) {
            case 0 -> this.playerVisualHp;
            case 1 -> this.playerSecondVisualHp;
            case 2 -> this.opponentVisualHp;
            default -> this.opponentSecondVisualHp;
        };
    }

    private void tickFaintField(int field) {
        int ticks = faintTicksForField(field);
        if (ticks <= 0) {
            return;
        }
        ticks--;
        setFaintTicksForField(field, ticks);
        // Only a field still in FAINTING moves to FAINTED_HIDDEN; a lifecycle changed meanwhile,
        // such as by restore, is left alone.
        if (ticks == 0 && this.fieldVisuals[field].lifecycle == FieldLifecycle.FAINTING) {
            this.fieldVisuals[field].lifecycle = FieldLifecycle.FAINTED_HIDDEN;
        }
    }

    private void tickSwitchField(int field) {
        int ticks = switchTicksForField(field);
        if (ticks <= 0) {
            return;
        }
        ticks--;
        setSwitchTicksForField(field, ticks);
        DsFieldVisual visual = this.fieldVisuals[field];
        // Tick 22 is the midpoint of the 44-tick switch. Only a switch with an outgoing pokemon
        // swaps the displayed copy here and resets the HP bar to the newcomer, so the bar never
        // animates from the old pokemon's HP.
        if (visual.hasOutgoing && ticks == 22) {
            visual.displayed = copy(visual.incoming);
            visual.lifecycle = FieldLifecycle.BALL_INCOMING;
            setVisualHpForField(field, hpRatio(visual.displayed));
            switch (field) {
                case 0 -> this.playerTransitionPending = false;
                case 1 -> this.playerSecondTransitionPending = false;
                case 2 -> this.opponentTransitionPending = false;
                default -> this.opponentSecondTransitionPending = false;
            }
        }
        // End of the switch: the incoming copy becomes final, and the field falls back to EMPTY if
        // nothing was ever displayed.
        if (ticks == 0) {
            if (visual.incoming != null) {
                visual.displayed = copy(visual.incoming);
            }
            visual.incoming = null;
            visual.hasOutgoing = false;
            visual.lifecycle = visual.displayed == null ? FieldLifecycle.EMPTY : FieldLifecycle.VISIBLE;
            switch (field) {
                // The previous pokemon is only needed while the transition runs.
                case 0 -> this.previousPlayerPokemon = null;
                case 1 -> this.previousPlayerSecondPokemon = null;
                case 2 -> this.previousOpponentPokemon = null;
                default -> this.previousOpponentSecondPokemon = null;
            }
        }
    }

    private void syncLegacyVisualHpFromFields() {
        for (int field = 0; field < this.fieldVisuals.length; field++) {
            setVisualHpForField(field, hpRatio(this.fieldVisuals[field].displayed));
        }
    }

    // Above 22 ticks the outgoing pokemon is being recalled; from 22 down the incoming one arrives.
    private static int switchOffset(boolean playerSide, int ticks) {
        if (ticks <= 0) {
            return 0;
        }
        int direction = playerSide ? 1 : -1;
        if (ticks > 22) {
            // Recall half: ticks 44 down to 23 slide the outgoing body from 0 to about 100 px,
            // e.g. ticks 33 gives 100 * 11 / 22 = 50, negated on the opponent side.
            return Math.round(direction * 100.0F * (44 - Math.min(44, ticks)) / 22.0F);
        }
        // Arrival half: ticks 22 down to 1 slide the incoming body back from 100 px to 0, e.g.
        // ticks 11 gives 50.
        return Math.round(direction * 100.0F * ticks / 22.0F);
    }

    private int statusPanelOffset(int field, boolean playerSide) {
        int switchTicks = switchTicksForField(field);
        int faintTicks = faintTicksForField(field);
        DsFieldVisual visual = this.fieldVisuals[field];
        int direction = playerSide ? 1 : -1;
        if (visual.lifecycle == FieldLifecycle.RECALLING && switchTicks > 22) {
            // Ticks 44 to 22 move the panel from 0 to 120 px, e.g. ticks 33 gives 60.
            float recall = (44 - switchTicks) / 22.0F;
            return Math.round(direction * 120.0F * Math.max(0.0F, Math.min(1.0F, recall)));
        }
        if (visual.lifecycle == FieldLifecycle.BALL_INCOMING && switchTicks > 0) {
            float arrival = (22 - switchTicks) / 22.0F;
            // With 22 arrival ticks, 0.48 means the panel stays fully off-screen while ticks are
            // 12 or more and slides in over ticks 11 to 0. shouldDrawPokemonBody and
            // shouldDrawStatusBox use the same threshold, so body and box appear together.
            if (arrival < 0.48F) {
                return direction * 120;
            }
            float panel = Math.max(0.0F, Math.min(1.0F, (arrival - 0.48F) / 0.52F));
            return Math.round(direction * 120.0F * (1.0F - panel));
        }
        if (visual.lifecycle == FieldLifecycle.FAINTING && faintTicks > 0) {
            // Fainting slides the panel out over 28 ticks, e.g. 14 ticks left gives 60 px.
            return Math.round(direction * 120.0F * (28 - Math.min(28, faintTicks)) / 28.0F);
        }
        return 0;
    }

    private boolean shouldDrawPokemonBody(int field) {
        DsFieldVisual visual = this.fieldVisuals[field];
        if (visual.displayed == null) {
            return false;
        }
        // The first opponent slot stays hidden while a capture hides it or after it was caught.
        if (field == 2 && (this.captureHidesTarget() || this.capturedVisual)) {
            return false;
        }
        if (visual.lifecycle == FieldLifecycle.VISIBLE
                || visual.lifecycle == FieldLifecycle.RECALLING
                || visual.lifecycle == FieldLifecycle.FAINTING) {
            return true;
        }
        if (visual.lifecycle != FieldLifecycle.BALL_INCOMING) {
            return false;
        }
        int ticks = switchTicksForField(field);
        float arrival = (22 - ticks) / 22.0F;
        return arrival >= 0.48F;
    }

    private boolean shouldDrawStatusBox(int field) {
        if (this.pokeAdventure && field == 2 && this.capturedVisual && this.ended) {
            return false;
        }
        DsFieldVisual visual = this.fieldVisuals[field];
        if (visual.displayed == null) {
            return false;
        }
        if (visual.lifecycle == FieldLifecycle.VISIBLE
                || visual.lifecycle == FieldLifecycle.RECALLING
                || visual.lifecycle == FieldLifecycle.FAINTING) {
            return true;
        }
        if (visual.lifecycle != FieldLifecycle.BALL_INCOMING) {
            return false;
        }
        int ticks = switchTicksForField(field);
        float arrival = (22 - ticks) / 22.0F;
        return arrival >= 0.48F;
    }

    private void drawDsStatusBox(class_332 context, JsonObject pokemon, int x, int y, boolean own, float visualHp, FieldLifecycle lifecycle) {
        // Own boxes in adventure mode are taller to fit the XP bar at y + 36.
        int height = own ? (this.pokeAdventure ? 42 : 36) : 32;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, 114, height, 4,
                this.pokeAdventure && !own && this.capturedVisual ? -6183248 : 0xFFF2F2F2, -11908526, 1);
        if (!own) {
            context.method_25294(x + 2, y + 2, x + 4, y + height - 2, -8750462);
        }
        String name = this.field_22793.method_27523(this.publicPokemonName(pokemon), 64);
        context.method_51433(this.field_22793, name, x + (own ? 6 : 10), y + 4, 0xFF202020, false);
        int level = pokemon.has("level") ? pokemon.get("level").getAsInt() : 1;
        // Adventure XP data, keyed by uuid, overrides the level sent with the pokemon.
        JsonObject xp = own && this.pokeAdventure ? this.adventureXp.get(string(pokemon, "uuid")) : null;
        if (xp != null) {
            level = intValue(xp, "level", level);
        }
        context.method_51433(this.field_22793, "Lv" + level, x + 78, y + 4, 0xFF5A5A62, false);

        int labelX = x + (own ? 6 : 10);
        int barX = x + (own ? 22 : 26);
        int barY = y + 16;
        context.method_51433(this.field_22793, "HP", labelX, y + 15, -2709430, true);
        context.method_25294(barX, barY, barX + 76, barY + 4, 0xFFDDDDDD);
        context.method_49601(barX - 1, barY - 1, 78, 6, -9803150);
        float ratio = visualHp < 0.0F ? hpRatio(pokemon) : visualHp;
        ratio = Math.max(0.0F, Math.min(1.0F, ratio));
        int fill = Math.round(ratio * 76.0F);
        // Above half, above a fifth, otherwise the low colour.
        int color = ratio > 0.5F ? -13318311 : ratio > 0.2F ? 0xFFFFCC00 : -50384;
        boolean fainted = lifecycle == FieldLifecycle.FAINTING
                || lifecycle == FieldLifecycle.FAINTED_HIDDEN
                || booleanValue(pokemon, "fainted")
                || "fnt".equalsIgnoreCase(string(pokemon, "status"));
        // A living pokemon with any HP shows at least one pixel, e.g. ratio 0.005 rounds to 0 and
        // is raised to 1.
        if (!fainted && ratio > 0.0F) {
            fill = Math.max(1, fill);
        }
        if (fill > 0) {
            context.method_25294(barX, barY, barX + fill, barY + 4, color);
        }
        if (own) {
            int maxHp = pokemon.has("max_hp") ? pokemon.get("max_hp").getAsInt() : 1;
            // The number is derived from the animated ratio, so it counts down with the bar; a
            // missing max_hp falls back to 1.
            int hp = visualHp >= 0.0F
                    ? Math.max(0, Math.min(maxHp, Math.round(visualHp * maxHp)))
                    : pokemon.has("hp") ? pokemon.get("hp").getAsInt() : 0;
            String hpText = fainted ? "FNT" : hp + "/" + Math.max(1, maxHp);
            context.method_51433(this.field_22793, hpText, x + 102 - this.field_22793.method_1727(hpText), y + 23,
                    fainted ? -3785925 : -12961214, false);
        }
        String status = fainted ? "fnt" : string(pokemon, "status");
        if (this.pokeAdventure && !own && this.capturedVisual) {
            context.method_51433(this.field_22793, LanguageUtil.isEnglish() ? "Caught" : "Capturé", x + 8, y + 23, -13354940, false);
        } else if (!status.isBlank()) {
            this.drawDsStatusBadge(context, status, x + 6, y + (own ? 36 : 32) - 11);
        }
        if (own && this.pokeAdventure && xp != null) {
            int xpBarX = x + 25;
            int xpBarY = y + 36;
            int xpBarW = 84;
            context.method_25294(xpBarX - 1, xpBarY - 1, xpBarX + xpBarW + 1, xpBarY + 4, -14011056);
            // An in-progress XP animation value takes precedence over the ratio computed from the
            // stored XP.
            float progress = this.adventureXpVisual.getOrDefault(string(pokemon, "uuid"),
                    PokeAdventureBattlePresentation.xpRatio(level, intValue(xp, "xp", 0), intValue(xp, "next_level_xp", 0)));
            int xpFill = Math.round(xpBarW * Math.max(0.0F, Math.min(1.0F, progress)));
            if (xpFill > 0) {
                context.method_25294(xpBarX, xpBarY, xpBarX + xpFill, xpBarY + 3, -10958600);
            }
            // The EXP/MAX label is drawn at 0.72 scale inside its own matrix push so the scale
            // does not reach later draws.
            context.method_51448().method_22903();
            context.method_51448().method_46416(x + 6, y + 35, 0.0F);
            context.method_51448().method_22905(0.72F, 0.72F, 1.0F);
            context.method_51433(this.field_22793, level >= 100 ? "MAX" : "EXP", 0, 0, -12939304, false);
            context.method_51448().method_22909();
        }
    }

    private void drawDsStatusBadge(class_332 context, String rawStatus, int x, int y) {
        String status = rawStatus == null ? "" : rawStatus.trim().toLowerCase(Locale.ROOT);
        String label;
        int fill;
        int border;
        int text = 0xFFFFFFFF;
        switch (status) {
            case "par" -> { label = "PAR"; fill = -1853650; border = -6523376; text = -13358848; }
            case "brn" -> { label = "BRN"; fill = -1876939; border = -5950946; }
            case "frz" -> { label = "FRZ"; fill = -11223336; border = -14189161; text = -16241867; }
            case "slp" -> { label = "SLP"; fill = -8551514; border = -11512460; }
            case "psn" -> { label = "PSN"; fill = -7518539; border = -10605698; }
            case "tox" -> { label = "TOX"; fill = -9491311; border = -12248739; }
            case "fnt" -> { label = "FNT"; fill = -11183514; border = -13618115; }
            // Unknown statuses still get a badge with their own code upper-cased.
            default -> { label = status.toUpperCase(Locale.ROOT); fill = -9143932; border = -12236204; }
        }
        // The label is trimmed to 22 px and the badge is never narrower than 19 px.
        label = this.field_22793.method_27523(label, 22);
        int width = Math.max(19, this.field_22793.method_1727(label) + 6);
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, width, 9, 3, fill, border, 1);
        context.method_51433(this.field_22793, label, x + (width - this.field_22793.method_1727(label)) / 2, y + 1, text, false);
    }

    private void drawDsTeamPips(class_332 context, JsonObject side, int anchorX, int y, boolean right) {
        if (side == null) {
            return;
        }
        JsonArray roster = side.has("pokemon") && side.get("pokemon").isJsonArray() ? side.getAsJsonArray("pokemon") : new JsonArray();
        int teamSize = side.has("team_size") ? side.get("team_size").getAsInt() : roster.size();
        // At most six pips are drawn; slots beyond team_size show a small empty dot.
        teamSize = Math.max(0, Math.min(6, teamSize));
        int remainingFallback = side.has("remaining") ? side.get("remaining").getAsInt() : teamSize;
        // Right-aligned rows end on anchorX: five gaps of 11 px give 55.
        int start = right ? anchorX - 55 : anchorX;
        for (int index = 0; index < 6; index++) {
            int x = start + index * 11;
            if (index >= teamSize) {
                ModernRenderer.drawCircle(context, x, y, 2, -9209470);
                continue;
            }
            JsonObject pokemon = teamPokemonAtSlot(roster, index);
            if (pokemon == null) {
                // When the roster lacks this slot, the pokemon currently on the field for that
                // side may still fill it.
                pokemon = visualPokemonAtTeamSlot(right, index);
            }
            boolean fainted;
            if (pokemon != null) {
                fainted = booleanValue(pokemon, "fainted")
                        || "fnt".equalsIgnoreCase(string(pokemon, "status"))
                        || (pokemon.has("condition") && isFaintedCondition(string(pokemon, "condition")));
            } else {
                // With no roster at all, trailing slots past remaining count as fainted, e.g. team
                // 6 with 4 remaining greys out indices 4 and 5.
                fainted = roster.isEmpty() && index >= remainingFallback;
            }
            boolean active = pokemon != null && !fainted && isVisuallyActive(string(pokemon, "uuid"));
            if (active) {
                ModernRenderer.drawCircle(context, x, y, 6, 0xFFFFD166);
            }
            // The tint is reset in finally so a throwing draw cannot leave later rendering greyed.
            try {
                if (fainted) {
                    RenderSystem.setShaderColor(0.38F, 0.40F, 0.44F, 0.72F);
                } else {
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
                context.method_25293(POKEBALL_TEXTURE, x - 5, y - 5, 10, 10, 0.0F, 0.0F, 64, 64, 64, 64);
            } finally {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
    }

    /**
     * As soon as any entry carries team_slot, array position is ignored and a missing slot yields
     * null; only a roster without team_slot falls back to array index.
     */
    private static JsonObject teamPokemonAtSlot(JsonArray roster, int slot) {
        boolean hasStableSlots = false;
        for (JsonElement element : roster) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject pokemon = element.getAsJsonObject();
            if (!pokemon.has("team_slot")) {
                continue;
            }
            hasStableSlots = true;
            if (intValue(pokemon, "team_slot", -1) == slot) {
                return pokemon;
            }
        }
        return !hasStableSlots && slot >= 0 && slot < roster.size() && roster.get(slot).isJsonObject()
                ? roster.get(slot).getAsJsonObject()
                : null;
    }

    private JsonObject visualPokemonAtTeamSlot(boolean playerSide, int teamSlot) {
        int start = playerSide ? 0 : 2;
        for (int field = start; field < start + 2; field++) {
            DsFieldVisual visual = this.fieldVisuals[field];
            // displayed is checked before incoming, so the visible pokemon wins when both share a
            // slot.
            for (JsonObject pokemon : new JsonObject[] {visual.displayed, visual.incoming}) {
                if (pokemon != null && intValue(pokemon, "team_slot", -1) == teamSlot) {
                    return pokemon;
                }
            }
        }
        return null;
    }

    private boolean isVisuallyActive(String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return false;
        }
        for (int field = 0; field < this.fieldVisuals.length; field++) {
            DsFieldVisual visual = this.fieldVisuals[field];
            // A pip is highlighted only while its body is actually drawn, so the highlight follows
            // the sprite through switches and faints.
            if (visual.displayed != null
                    && uuid.equals(string(visual.displayed, "uuid"))
                    && this.shouldDrawPokemonBody(field)) {
                return true;
            }
        }
        return false;
    }

}
