/*
 * Holds a waiting screen after the player joins a group, synchronizing state before handing off to
 * the lab. synchronize chains three requests: /groups, whose state the group client must accept,
 * then /groups/travel, then /pc unless a trip is already travelling. Success sets ready, and
 * openLab runs on whichever comes last: the response or the tick count reaching MINIMUM_TICKS. A
 * failure stops the chain, shows its message, and leaves Retry available to run it again.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PokeAdventureGroupArrivalScreen extends class_437 {
    /**
     * Minimum number of ticks the screen stays up, even when synchronization finishes sooner.
     */
    private static final int MINIMUM_TICKS = 20;
    /**
     * Picks the wording: joining the host's laboratory on their save, or joining while everyone
     * keeps their own save.
     */
    private final boolean shared;
    /**
     * When set, openLab posts a chat notice that the co-op team at hostName was restored.
     */
    private final boolean restored;
    private final String hostName;
    private int ticks;
    private boolean busy;
    private boolean ready;
    private boolean needsStarter;
    private JsonObject activeTrip;
    private String error = "";

    public PokeAdventureGroupArrivalScreen(boolean shared) {
        this(shared, false, "");
    }

    public PokeAdventureGroupArrivalScreen(boolean shared, boolean restored, String hostName) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("Arrivée", "Arrival")));
        this.shared = shared;
        this.restored = restored;
        this.hostName = hostName == null ? "" : hostName;
    }

    @Override protected void method_25426() {
        method_37063(PokeAdventureMenuChrome.button(field_22793, PokeAdventureMenuChrome.tr("Réessayer", "Retry"),
                field_22789 / 2 - 104, field_22790 / 2 + 54, 96, 24, this::synchronize));
        method_37063(PokeAdventureMenuChrome.button(field_22793, PokeAdventureMenuChrome.tr("Quitter", "Leave"),
                field_22789 / 2 + 8, field_22790 / 2 + 54, 96, 24, () -> PokeAdventureGroupClient.leave(() -> {
                    if (field_22787 != null) field_22787.method_1507(null);
                })));
        synchronize();
    }

    private void synchronize() {
        // Stops Retry from starting a second chain while one is running or after one has
        // succeeded.
        if (busy || ready) return;
        busy = true;
        error = "";
        PokeAdventureGroupClient.refreshSoon();
        PokeAdventureHttp.json("/groups", null).thenCompose(state -> {
            if (!PokeAdventureGroupClient.acceptState(state)) {
                // Thrown inside the chain, this skips the remaining stages and reaches
                // exceptionally, where its message is shown.
                throw new IllegalStateException("group_membership_required");
            }
            return PokeAdventureHttp.json("/groups/travel", null);
        }).thenCompose(travel -> {
            PokeAdventureGroupClient.acceptTravel(travel);
            if (travel.has("trip") && travel.get("trip").isJsonObject()
                    && "TRAVELLING".equals(PokeAdventureGroupClient.text(
                    travel.getAsJsonObject("trip"), "state"))) {
                // A travelling trip skips the /pc request. The empty object then yields
                // needsStarter false, and the copied trip later decides whether openLab goes to
                // the departure screen.
                activeTrip = travel.getAsJsonObject("trip").deepCopy();
                return CompletableFuture.completedFuture(new JsonObject());
            }
            return PokeAdventureHttp.json("/pc", null);
        }).thenAccept(pc -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                busy = false;
                needsStarter = pc.has("starter_required") && pc.get("starter_required").getAsBoolean();
                ready = true;
                // If the minimum time has already passed, open now; otherwise the tick handler
                // opens once ticks reaches MINIMUM_TICKS.
                if (ticks >= MINIMUM_TICKS) openLab();
            });
        }).exceptionally(failure -> {
            if (field_22787 == null) return null;
            field_22787.execute(() -> {
                busy = false;
                // Stage failures arrive wrapped, so the underlying cause is shown, falling back to
                // its toString when it has no message.
                Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                error = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            });
            return null;
        });
    }

    private void openLab() {
        if (field_22787 == null) return;
        // The restore notice falls back to a generic host label when hostName is blank.
        if (restored && field_22787.field_1724 != null) {
            field_22787.field_1724.method_7353(class_2561.method_43470(
                    PokeAdventureMenuChrome.tr("§aVotre équipe Coop chez " + (hostName.isBlank() ? "l’hôte" : hostName)
                            + " a été restaurée.", "§aYour Co-op team at "
                            + (hostName.isBlank() ? "the host" : hostName) + " has been restored.")), false);
        }
        // The lab is built first and passed to the departure or starter-selection screen when one
        // of those is shown instead.
        PokeAdventureLab2DScreen lab = new PokeAdventureLab2DScreen(null);
        if (activeTrip != null && activeTrip.has("session") && activeTrip.get("session").isJsonObject()) {
            field_22787.method_1507(new PokeAdventureGroupDepartureScreen(lab, activeTrip));
        } else {
            // Without an active trip session, a required starter takes precedence over opening the
            // lab directly.
            field_22787.method_1507(needsStarter ? new PokeAdventureStarterSelectionScreen(lab) : lab);
        }
    }

    @Override public void method_25393() {
        ticks += 1;
        if (field_22787 == null || ticks < MINIMUM_TICKS) return;
        if (ready) openLab();
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF17344A);
        for (int y = 0; y < field_22790; y += 8) {
            context.method_25294(0, y, field_22789, y + 1, 0xFF1D3D52);
        }
        String title = shared ? PokeAdventureMenuChrome.tr("Vous rejoignez le laboratoire de l’hôte…",
                "Joining the host's laboratory…") : PokeAdventureMenuChrome.tr("Vous rejoignez la partie…",
                "Joining the party…");
        context.method_25300(field_22793, title, field_22789 / 2, field_22790 / 2 - 18, 0xFFFFEAB1);
        String explanation = shared ? PokeAdventureMenuChrome.tr("Sa sauvegarde devient la vôtre le temps de la partie.",
                "Their save becomes yours for the duration of the party.")
                : PokeAdventureMenuChrome.tr("Chacun garde sa propre sauvegarde.",
                "Everyone keeps their own save.");
        context.method_25300(field_22793, explanation, field_22789 / 2, field_22790 / 2 + 2, 0xFF9FC4D8);
        // Cycles one to three dots every 8 ticks: ticks 0-7 show one, 8-15 show two, 16-23 show
        // three, and then it repeats.
        String dots = ".".repeat(1 + (ticks / 8) % 3);
        context.method_25300(field_22793, dots, field_22789 / 2, field_22790 / 2 + 22, 0xFFD6B957);
        if (!error.isBlank()) {
            context.method_25300(field_22793, PokeAdventureMenuChrome.tr("Synchronisation impossible : ",
                    "Synchronization failed: ") + error, field_22789 / 2, field_22790 / 2 + 36, 0xFFFF8A80);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    public boolean method_25421() { return false; }
    @Override public boolean method_25422() { return false; }
}
