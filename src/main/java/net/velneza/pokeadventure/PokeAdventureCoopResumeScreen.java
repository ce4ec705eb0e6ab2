/*
 * Lists co-op expedition checkpoints from /groups/resume as paged buttons and lets the player
 * confirm resuming one through /groups/resume/confirm. load and send share the busy flag and a
 * sequence counter. Each request captures a new sequence number, and its callback is dropped if
 * another request or the screen's removal has bumped the counter since. While idle, the tick
 * handler reloads the list every two seconds so other players' confirmations show up. Each
 * successful load response rebuilds the buttons on the client thread through build, which clamps
 * the page to the data just received.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;

import net.velneza.arena.AuthoritativeBattleClient;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class PokeAdventureCoopResumeScreen extends PokeAdventureMenuScreen {
    private final class_437 parent;
    private JsonArray checkpoints = new JsonArray();
    /**
     * Incremented for each request and on removal; callbacks compare their captured value against
     * it to ignore stale responses.
     */
    private int sequence;
    private int page;
    private boolean busy;
    private String status = "";
    /**
     * Start time of the last load; the tick handler starts a new load only when more than 2000 ms
     * have passed since it and no request is running.
     */
    private long poll;

    public PokeAdventureCoopResumeScreen(class_437 parent) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("REPRENDRE LA COOP", "RESUME CO-OP")));
        this.parent = parent;
    }

    private String tr(String fr, String en) { return PokeAdventureMenuChrome.tr(fr, en); }

    @Override protected void initContent() { build(); load(); }

    @Override public void method_25393() {
        if (!busy && System.currentTimeMillis() - poll > 2000) load();
    }

    private void load() {
        if (busy) return;
        busy = true;
        poll = System.currentTimeMillis();
        int seq = ++sequence;
        // Callbacks hop onto the client thread through execute before they touch any screen state.
        PokeAdventureHttp.json("/groups/resume", null).thenAccept(json -> field_22787.execute(() -> {
            if (seq != sequence) return;
            busy = false;
            checkpoints = json.getAsJsonArray("checkpoints");
            build();
        })).exceptionally(error -> {
            field_22787.execute(() -> {
                if (seq != sequence) return;
                busy = false;
                // A failed load keeps the previous checkpoints. Because poll was stamped when the
                // attempt started, the tick handler retries about two seconds after that start.
                status = tr("Impossible de charger les reprises.", "Could not load checkpoints.");
            });
            return null;
        });
    }

    private void confirm(JsonObject checkpoint) {
        if (busy) return;
        // The yes/no dialog replaces this screen. Its callback puts this screen back first and
        // only then sends, so send's status and any reload land on this screen.
        field_22787.method_1507(new class_410(yes -> {
            field_22787.method_1507(this);
            if (yes) send(checkpoint);
        }, class_2561.method_43470(tr("Reprendre cette expédition ?", "Resume this expedition?")),
                class_2561.method_43470(tr("Même hôte et mêmes participants requis. Aucun coût ni nouveau tirage.",
                        "The same host and participants are required. No cost or new roll."))));
    }

    private void send(JsonObject checkpoint) {
        busy = true;
        int seq = ++sequence;
        JsonObject body = new JsonObject();
        body.add("checkpoint_id", checkpoint.get("id"));
        PokeAdventureHttp.json("/groups/resume/confirm", body).thenAccept(json -> field_22787.execute(() -> {
            if (seq != sequence) return;
            busy = false;
            status = tr("Accord enregistré. En attente des autres joueurs.", "Confirmed. Waiting for the other players.");
            PokeAdventureGroupClient.refreshSoon();
            // A true "resumed" flag returns to the parent and tells the battle client the session
            // is validated. Otherwise the list reloads to show the updated ready count.
            if (json.has("resumed") && json.get("resumed").getAsBoolean()) {
                field_22787.method_1507(parent);
                AuthoritativeBattleClient.get().onSessionValidated();
            } else load();
        })).exceptionally(error -> {
            field_22787.execute(() -> {
                if (seq != sequence) return;
                busy = false;
                // Exceptions from the future usually arrive wrapped in a CompletionException, so
                // the cause's message is preferred when there is one.
                status = (error.getCause() == null ? error : error.getCause()).getMessage();
            });
            return null;
        });
    }

    private void build() {
        method_37067();
        // Rows are 64 px tall, starting 124 px down, with room left for the footer. For example, a
        // 480 px tall screen gives (480 - 220) / 64 = 4 rows, and at least one row is always
        // shown.
        int visible = Math.max(1, (field_22790 - 220) / 64);
        // Clamps to the last page that has items. 9 checkpoints at 4 per page give (9 - 1) / 4 =
        // 2; an empty list gives 0, because -1 / 4 truncates to 0.
        page = Math.min(page, Math.max(0, (checkpoints.size() - 1) / visible));
        for (int index = 0; index < visible && page * visible + index < checkpoints.size(); index += 1) {
            JsonObject item = checkpoints.get(page * visible + index).getAsJsonObject();
            int ready = item.getAsJsonArray("ready").size();
            int total = item.getAsJsonArray("members").size();
            // Shows the creation day in the player's time zone and how many members have confirmed
            // out of all members, e.g. 2/3.
            String label = tr("Expédition du ", "Expedition from ")
                    + Instant.ofEpochMilli(item.get("created_at").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate()
                    + " · " + ready + "/" + total;
            method_37063(PokeAdventureMenuChrome.button(field_22793, label, 32, 124 + index * 64,
                    field_22789 - 64, 42, () -> confirm(item)));
        }
        method_37063(PokeAdventureMenuChrome.button(field_22793, tr("Retour", "Back"), 32, field_22790 - 76, 120, 28, this::method_25419));
        method_37063(PokeAdventureMenuChrome.button(field_22793, "<", field_22789 - 122, field_22790 - 76, 40, 28, () -> { page = Math.max(0, page - 1); build(); }));
        // The > button can push page past the end; the clamp in build pulls it back during the
        // same rebuild.
        method_37063(PokeAdventureMenuChrome.button(field_22793, ">", field_22789 - 72, field_22790 - 76, 40, 28, () -> { page += 1; build(); }));
    }

    @Override protected void renderContent(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        PokeAdventureMenuChrome.frame(ctx, field_22793, field_22789, field_22790,
                field_22785.getString(), busy ? tr("Chargement…", "Loading…") : status);
        int y = 70;
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(tr(
                "Réinvitez les mêmes joueurs chez cet hôte. Chacun doit confirmer. Les sauvegardes solo restent séparées.",
                "Invite the same players to this host. Everyone must confirm. Solo saves remain separate.")), field_22789 - 64)) {
            ctx.method_51430(field_22793, line, 32, y, 0xFF345469, false);
            y += 12;
        }
        // Hidden while a request runs, so the empty notice appears only when no load is in
        // progress and the list holds nothing.
        if (checkpoints.isEmpty() && !busy) ctx.method_25300(field_22793,
                tr("Aucune expédition à reprendre.", "No expedition to resume."), field_22789 / 2, 164, 0xFF345469);
        super.renderContent(ctx, mouseX, mouseY, partialTick);
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
    /**
     * Bumping the counter makes any in-flight callback discard itself, and clearing busy lets the
     * next load or send start.
     */
    @Override public void method_25432() { sequence += 1; busy = false; }
    @Override public void method_25420(class_332 ctx, int x, int y, float delta) {}
}
