/*
 * Shows a fade to black over the previous screen, driven by PokeAdventureReturnTimeline, with a
 * message for the return reason. Once the timeline allows the swap, wake chains an optional
 * travel-return acknowledgement and a recovery wake request, then switches to the lab screen. A
 * failed request shows a retry message, and Enter runs wake again. Both method_25422 and
 * method_25421 return false.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/** Fade-out return screen that wakes the player back in the laboratory. */
public final class PokeAdventureBlackoutScreen extends class_437 {
    /**
     * source is drawn under the fade, and is null when the two-argument constructor is used.
     */
    private final class_437 source;
    private final class_437 returnScreen;
    private final String battleId;
    /**
     * An empty returnId means no travel acknowledgement is sent.
     */
    private final String returnId;
    private final String reason;
    private PokeAdventureReturnTimeline timeline;
    private boolean ending;
    private String error = "";

    public PokeAdventureBlackoutScreen(class_437 parent, String battleId) {
        this(null, parent, battleId, null);
    }

    public PokeAdventureBlackoutScreen(class_437 source, class_437 parent,
            String battleId, JsonObject operation) {
        super(class_2561.method_43470("PokéAdventure"));
        this.source = source;
        this.returnScreen = parent;
        this.battleId = battleId;
        this.returnId = operation != null && operation.has("return_id")
                ? operation.get("return_id").getAsString() : "";
        // When the operation gives no reason, a blank battleId gives VOLUNTARY and any other gives
        // BLACKOUT. For example, the two-argument constructor with "" produces VOLUNTARY and no
        // message.
        this.reason = operation != null && operation.has("reason")
                ? operation.get("reason").getAsString()
                : battleId.isBlank() ? "VOLUNTARY" : "BLACKOUT";
    }

    private static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    @Override protected void method_25426() {
        // The timeline is created only once, even if method_25426 runs again. With no source its
        // start is set 1800 ms earlier. Its second argument is true only when there is a source
        // and the reason is not VOLUNTARY.
        if (timeline == null) {
            timeline = new PokeAdventureReturnTimeline(VelneZaTime.monotonicMillis()
                    - (source == null ? 1_800 : 0), source != null
                    && !reason.equals("VOLUNTARY"));
        }
    }

    @Override public void method_25393() {
        // Relies on the timeline set in method_25426. The ending and error checks stop wake from
        // running again while a request is in flight or after a failure.
        if (timeline.canSwap() && !ending && error.isEmpty()) wake();
    }

    private void wake() {
        ending = true;
        // Starting from an already completed future lets the recovery request be chained even when
        // no travel acknowledgement is sent.
        CompletableFuture<JsonObject> ack = CompletableFuture.completedFuture(new JsonObject());
        if (!returnId.isBlank()) {
            JsonObject body = new JsonObject();
            body.addProperty("return_id", returnId);
            ack = PokeAdventureHttp.json("/travel/return/ack", body);
        }
        if (!battleId.isBlank()) {
            // The recovery wake is sent only after the travel acknowledgement succeeds. If that
            // acknowledgement fails, this step is skipped and exceptionally handles the failure.
            ack = ack.thenCompose(ignored -> {
                JsonObject body = new JsonObject();
                body.addProperty("battle_id", battleId);
                return PokeAdventureHttp.json("/recovery/wake", body);
            });
        }
        ack.thenAccept(response -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // Switches only if this screen is still field_22787.field_1755, so a screen opened
                // in the meantime is not replaced.
                if (field_22787.field_1755 != this) return;
                // Reuses the given lab screen when there is one, otherwise creates a new one with
                // a null argument.
                PokeAdventureLab2DScreen lab = returnScreen instanceof PokeAdventureLab2DScreen existing
                        ? existing : new PokeAdventureLab2DScreen(null);
                lab.prepareBlackoutWake();
                field_22787.method_1507(lab);
            });
        }).exceptionally(failure -> {
            if (field_22787 != null) field_22787.execute(() -> {
                // Resetting ending lets Enter retry. The tick does not retry on its own because
                // error is now set.
                ending = false;
                error = tr("Impossible de reprendre. Entrée : réessayer.",
                        "Unable to resume. Enter: retry.");
            });
            return null;
        });
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float partial) {
        long now = VelneZaTime.monotonicMillis();
        // The source is drawn only until the overlay is fully opaque, and a safari source receives
        // the timeline's rotation.
        if (timeline.opacity(now) < 1f && source != null) {
            if (source instanceof PokeAdventureSafariScreen safari) {
                safari.renderReturnScene(ctx, partial, timeline.rotation(now));
            } else {
                source.method_25394(ctx, -1, -1, 0f);
            }
        }
        // The alpha goes in the top byte over black. For example, opacity 0.5 gives 128 << 24.
        ctx.method_25294(0, 0, field_22789, field_22790,
                Math.round(255 * timeline.opacity(now)) << 24);
        timeline.rendered(now);
        // Only BLACKOUT and STEPS_EXHAUSTED have a message, and every other reason shows an empty
        // line.
        String text = reason.equals("BLACKOUT")
                ? tr("Tous mes Pokémon sont K.O.… Je n’ai plus de forces…",
                "All my Pokémon have fainted… I have no strength left…")
                : reason.equals("STEPS_EXHAUSTED")
                ? tr("Je n’ai plus la force de continuer…",
                "I have no strength left to continue…") : "";
        if (timeline.opacity(now) < 1f) {
            int y = field_22790 - 56;
            // Text wraps to the screen width minus 48, but never narrower than 80. Lines start 56
            // pixels above the bottom and are spaced 14 apart.
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(text),
                    Math.max(80, field_22789 - 48))) {
                ctx.method_35719(field_22793, line, field_22789 / 2, y, 0xFFE8E5FA);
                y += 14;
            }
        } else if (ending) {
            ctx.method_25300(field_22793, tr("Retour au laboratoire…",
                    "Returning to the laboratory…"), field_22789 / 2,
                    field_22790 - 30, 0xFFB8BCCB);
        }
        if (!error.isEmpty()) ctx.method_25300(field_22793, error,
                field_22789 / 2, field_22790 - 26, 0xFFFF9F91);
    }

    @Override public boolean method_25404(int key, int scan, int modifiers) {
        // Enter retries only after a failure. The method returns true for every key, including
        // ones it ignores.
        if (key == GLFW.GLFW_KEY_ENTER && !ending && !error.isEmpty()) {
            error = "";
            wake();
        }
        return true;
    }

    @Override public boolean method_25422() {
        return false;
    }

    public boolean method_25421() {
        return false;
    }

    @Override public void method_25420(class_332 ctx, int x, int y, float partial) {
        // No background; the fade is drawn in method_25394.
    }
}
