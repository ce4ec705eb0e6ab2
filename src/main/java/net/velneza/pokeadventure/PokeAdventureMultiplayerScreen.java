/*
 * Shows the group-play menu. Without a group it offers opening a co-op or multiplayer group and
 * lists pending invitations; inside a group it lists members and offers host-only invite and kick,
 * leaving, stage restart and trip controls. All server traffic goes through request, which runs
 * one call at a time and uses a sequence number so that only the latest response, run on the
 * client thread through field_22787.execute, changes the screen. load fetches /groups and, outside
 * the laboratory, /travel, then build recreates every widget from the stored state, while
 * renderContent draws text from that same state at matching positions. method_25393 repeats load
 * about every 1.5 s while nothing is pending.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class PokeAdventureMultiplayerScreen extends PokeAdventureMenuScreen {
    private final class_437 parent;
    /**
     * Last /groups response; it stays null until the first answer arrives, and inLaboratory treats
     * null as being in the laboratory.
     */
    private JsonObject state;
    /**
     * The "session" object from /travel. It is null when the key is missing or not an object, when
     * the player is in the laboratory, or before loading; resumeExpedition does nothing while it
     * is null.
     */
    private JsonObject activeTravel;
    /**
     * Shown in the frame only when not busy; each request clears it before sending.
     */
    private String error = "";
    /**
     * Mirrors the invite field's text so it survives rebuilds; sent as player_name by the Invite
     * button.
     */
    private String name = "";
    /**
     * True while a request is outstanding. It blocks new requests and polling, and is cleared by
     * the matching response or by method_25432.
     */
    private boolean busy;
    /**
     * Incremented for each request and in method_25432. A callback whose captured number no longer
     * matches returns early, so superseded or late responses touch neither state nor busy.
     */
    private int sequence;
    private long lastPoll;
    /**
     * Created once and reused across builds so its text is kept; the two fields below snapshot its
     * focus and cursor before method_37067 runs.
     */
    private class_342 inviteField;
    private boolean inviteFocused;
    private int inviteCursor;
    /** Vertical layout of the invitation list: header row and card height. */
    private static final int INVITES_Y = 252;
    private static final int INVITE_H = 76;

    /**
     * parent is the screen that method_25419 returns to, and it is reused when the player leaves
     * the group.
     */
    public PokeAdventureMultiplayerScreen(class_437 parent) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("JOUER ENSEMBLE", "PLAY TOGETHER")));
        this.parent = parent;
    }

    private String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    @Override
    protected void initContent() {
        build();
        load();
    }

    /**
     * The /travel call is issued inside the /groups callback, after busy has been cleared; issued
     * earlier, request would drop it. Outside the laboratory, build only runs once /travel
     * answers, so a failed /travel leaves the widgets from the previous build.
     */
    private void load() {
        request("/groups", null, body -> {
            state = body;
            if (!inLaboratory()) {
                request("/travel", null, travel -> {
                    // A missing key or a JSON null for "session" clears activeTravel instead of
                    // keeping an old value.
                    activeTravel = travel.has("session") && travel.get("session").isJsonObject()
                            ? travel.getAsJsonObject("session") : null;
                    build();
                });
            } else {
                activeTravel = null;
                build();
            }
        });
    }

    @Override
    public void method_25393() {
        // Polls at most every 1.5 s and never while busy, so a slow response delays the next poll
        // instead of stacking calls.
        if (!busy && System.currentTimeMillis() - lastPoll > 1500) {
            lastPoll = System.currentTimeMillis();
            load();
        }
    }

    /**
     * Runs at most one call at a time: a call made while busy is silently dropped and done never
     * runs. On success done receives the parsed body; on failure error is set instead, and in both
     * cases busy is cleared only when the captured sequence is still current.
     */
    private void request(String path, JsonObject body, Consumer<JsonObject> done) {
        if (busy) return;
        busy = true;
        int current = ++sequence;
        error = "";
        PokeAdventureHttp.json(path, body).thenAccept(result -> {
            if (field_22787 != null) field_22787.execute(() -> {
                if (current != sequence) return;
                busy = false;
                done.accept(result);
            });
        }).exceptionally(failure -> {
            if (field_22787 != null) field_22787.execute(() -> {
                if (current != sequence) return;
                busy = false;
                // The failure is usually a CompletionException wrapping the real error, so the
                // cause is unwrapped when present; its message is used as an error code, and a
                // null message becomes the text "null".
                Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                String code = String.valueOf(cause.getMessage());
                // Example: the code "group_laboratory_required" yields the localized expedition
                // hint, while any other code, say "full", yields "Action unavailable: full".
                error = "group_laboratory_required".equals(code)
                        ? tr("Reprenez et terminez votre expédition avant de créer ou rejoindre un groupe.",
                        "Resume and finish your expedition before creating or joining a group.")
                        : tr("Action indisponible : ", "Action unavailable: ") + code;
            });
            // The returned value is unused; null only satisfies exceptionally's signature.
            return null;
        });
    }

    /**
     * Adds a fresh random request_id to the caller's body, posts it to /groups/<action> and
     * reloads the state when the call succeeds.
     */
    private void action(String action, JsonObject body) {
        body.addProperty("request_id", UUID.randomUUID().toString());
        request("/groups/" + action, body, result -> load());
    }

    /**
     * Defaults to true when state is missing or lacks in_laboratory; only an explicit false means
     * an expedition is still running.
     */
    private boolean inLaboratory() {
        return state == null || !state.has("in_laboratory") || state.get("in_laboratory").getAsBoolean();
    }

    /**
     * False until state is loaded and the player is in the laboratory. It reads the mode key
     * ("coop" or "multiplayer") from the can_open object when present, otherwise from
     * capabilities.
     */
    private boolean canOpen(String mode) {
        if (state == null || !inLaboratory()) return false;
        if (state.has("can_open") && state.get("can_open").isJsonObject()) {
            return state.getAsJsonObject("can_open").get(mode).getAsBoolean();
        }
        return state.getAsJsonObject("capabilities").get(mode).getAsBoolean();
    }

    private void resumeExpedition() {
        // Opens the safari screen on the saved session, giving it a new laboratory screen with a
        // null parent as its parent.
        if (field_22787 == null || field_22787.field_1724 == null || activeTravel == null) return;
        field_22787.method_1507(new PokeAdventureSafariScreen(new PokeAdventureLab2DScreen(null),
                field_22787.field_1724.method_5845(), activeTravel));
    }

    /**
     * Builds its own body with a request_id because it does not go through action. A result
     * without a true "joined" just reloads the list; otherwise the arrival screen gets the COOP
     * flag, the profile_restored flag and the host name.
     */
    private void acceptInvitation(String inviteId) {
        JsonObject body = new JsonObject();
        body.addProperty("invite_id", inviteId);
        body.addProperty("request_id", UUID.randomUUID().toString());
        request("/groups/accept", body, result -> {
            PokeAdventureGroupClient.refreshSoon();
            if (field_22787 == null) return;
            boolean joined = result.has("joined") && result.get("joined").getAsBoolean();
            if (!joined) {
                load();
                return;
            }
            field_22787.method_1507(new PokeAdventureGroupArrivalScreen(
                    "COOP".equals(PokeAdventureGroupClient.text(result, "mode")),
                    result.has("profile_restored") && result.get("profile_restored").getAsBoolean(),
                    PokeAdventureGroupClient.text(result, "host_name")));
        });
    }

    /**
     * Rebuilds every widget from state. Focus and cursor of the invite field are captured first
     * because method_37067 drops all widgets; x and w leave a 36-pixel margin on each side, e.g. a
     * field_22789 of 480 gives w = 408.
     */
    private void build() {
        if (inviteField != null) {
            inviteFocused = inviteField.method_25370();
            inviteCursor = inviteField.method_1881();
        }
        method_37067();
        int x = 36;
        int w = field_22789 - 72;
        // A missing, null or non-object "group" selects the no-group layout.
        JsonObject group = state != null && state.has("group") && state.get("group").isJsonObject()
                ? state.getAsJsonObject("group") : null;
        if (group == null) {
            class_4185 coop = method_37063(PokeAdventureMenuChrome.button(field_22793,
                    tr("COOPÉRATION — sauvegarde de l’hôte", "CO-OP — host save"), x, 90, w, 54,
                    () -> {
                        JsonObject body = new JsonObject();
                        body.addProperty("mode", "COOP");
                        action("open", body);
                    }));
            class_4185 multiplayer = method_37063(PokeAdventureMenuChrome.button(field_22793,
                    tr("MULTIJOUEUR — sauvegardes personnelles", "MULTIPLAYER — personal saves"),
                    x, 170, w, 54, () -> {
                        JsonObject body = new JsonObject();
                        body.addProperty("mode", "MULTIPLAYER");
                        action("open", body);
                    }));
            // Both buttons are always added; canOpen only decides their field_22763 value.
            coop.field_22763 = canOpen("coop");
            multiplayer.field_22763 = canOpen("multiplayer");

            // The resume button appears only outside the laboratory and only when /travel returned
            // a session.
            if (!inLaboratory() && activeTravel != null) {
                method_37063(PokeAdventureMenuChrome.button(field_22793,
                        tr("Reprendre l’expédition conservée", "Resume saved expedition"),
                        x, 238, w, 34, this::resumeExpedition));
            }
            // Invitation buttons use the same start y (278) and stride (INVITE_H + 8 = 84) as
            // drawInvitations, so they land on the drawn cards.
            if (inLaboratory() && state != null && state.has("invitations")) {
                int y = 278;
                for (JsonElement el : state.getAsJsonArray("invitations")) {
                    // Stops before a card would pass field_22790 - 96. Example: with field_22790 =
                    // 500 the limit is 404; the first card (278 to 354) fits, the second would end
                    // at 438, so only one is shown.
                    if (y + INVITE_H > field_22790 - 96) break;
                    JsonObject invitation = el.getAsJsonObject();
                    // Captured per iteration so each button's lambda keeps its own invite id.
                    String id = invitation.get("invite_id").getAsString();
                    // Each button is (w - 32) / 2 - 6 wide with a 12-pixel gap: for w = 408,
                    // Accept spans 52 to 234 and Decline starts at 246. Both sit at y + INVITE_H -
                    // 34, so their bottoms end 8 pixels above the card's bottom.
                    method_37063(PokeAdventureMenuChrome.button(field_22793,
                            tr("Accepter", "Accept"), x + 16,
                            y + INVITE_H - 34, (w - 32) / 2 - 6, 26,
                            () -> acceptInvitation(id)));
                    method_37063(PokeAdventureMenuChrome.button(field_22793,
                            tr("Refuser", "Decline"), x + 16 + (w - 32) / 2 + 6,
                            y + INVITE_H - 34, (w - 32) / 2 - 6, 26, () -> {
                                JsonObject body = new JsonObject();
                                body.addProperty("invite_id", id);
                                action("decline", body);
                            }));
                    y += INVITE_H + 8;
                }
            }
        } else {
            // Both UUIDs have their dashes removed and are compared case-insensitively.
            boolean host = group.get("host_uuid").getAsString().replace("-", "")
                    .equalsIgnoreCase(SessionManager.getAuthenticatedPlayerUuid().replace("-", ""));
            // Rows step 40 pixels from 86, matching the 40-pixel stride from 90 used for member
            // names in renderContent, so each kick button sits beside its member.
            int y = 86;
            for (JsonElement entry : group.getAsJsonArray("members")) {
                JsonObject member = entry.getAsJsonObject();
                String uuid = member.get("player_uuid").getAsString();
                // Only the host gets kick buttons, one for each member whose uuid differs from the
                // host_uuid string.
                if (host && !uuid.equals(group.get("host_uuid").getAsString())) {
                    method_37063(PokeAdventureMenuChrome.button(field_22793,
                            tr("Exclure ", "Remove ") + uuid.substring(0, 8), field_22789 - 200, y, 164, 26,
                            () -> {
                                JsonObject body = new JsonObject();
                                body.addProperty("player_uuid", uuid);
                                action("kick", body);
                            }));
                }
                y += 40;
            }
            if (host) {
                // Created only on the first host build; later builds just move it, keeping the
                // typed text. The lambda copies each value it receives into name.
                if (inviteField == null) {
                    inviteField = new class_342(field_22793, x, 280, w - 124, 26,
                            class_2561.method_43470(tr("Pseudo", "Player name")));
                    inviteField.method_1880(32);
                    inviteField.method_1863(value -> name = value);
                    inviteField.method_1852(name);
                } else {
                    inviteField.method_48229(x, 280);
                }
                method_37063(inviteField);
                // Restore focus and cursor lost when the widgets were rebuilt.
                if (inviteFocused) {
                    method_25395(inviteField);
                    inviteField.method_25365(true);
                    inviteField.method_1883(inviteCursor, false);
                }
                method_37063(PokeAdventureMenuChrome.button(field_22793,
                        tr("Inviter", "Invite"), field_22789 - 152, 280, 116, 26, () -> {
                            JsonObject body = new JsonObject();
                            body.addProperty("player_name", name);
                            action("invite", body);
                        }));
            }
            // The dialog's callback first reopens this screen, which runs initContent and reloads.
            // If confirmed, leave runs and then opens the parent when it is already a laboratory
            // screen, otherwise a new laboratory screen wrapping the parent.
            method_37063(PokeAdventureMenuChrome.button(field_22793,
                    tr("Quitter le groupe", "Leave group"), x, 330, w, 30, () -> field_22787.method_1507(
                            new class_410(yes -> {
                                field_22787.method_1507(this);
                                if (yes) {
                                    PokeAdventureGroupClient.leave(() -> field_22787.method_1507(
                                            parent instanceof PokeAdventureLab2DScreen
                                                    ? parent
                                                    : new PokeAdventureLab2DScreen(parent)));
                                }
                            }, class_2561.method_43470(tr("Quitter cette partie ?", "Leave this party?")),
                                    class_2561.method_43470(tr("Les sauvegardes seront conservées.",
                                            "All saves will be preserved."))))));

            // The restart and trip controls below use the trip object from
            // PokeAdventureGroupClient, not state.
            JsonObject trip = PokeAdventureGroupClient.trip();
            if (trip != null && trip.has("campaign") && trip.get("campaign").isJsonObject()) {
                JsonObject stage = trip.getAsJsonObject("campaign");
                // The restart button appears only when the campaign object sets can_restart.
                if (stage.get("can_restart").getAsBoolean()) {
                    method_37063(PokeAdventureMenuChrome.button(field_22793,
                            tr("Recommencer l’étape avec ce groupe", "Restart stage with this party"),
                            x, 416, w, 28, () -> field_22787.method_1507(new class_410(yes -> {
                                if (yes) {
                                    // stage_run_id and expected_attempt are copied unchanged as
                                    // JSON elements from the campaign object.
                                    JsonObject body = new JsonObject();
                                    body.add("stage_run_id", stage.get("id"));
                                    body.add("expected_attempt", stage.get("attempt"));
                                    body.addProperty("request_id", UUID.randomUUID().toString());
                                    request("/coop/campaign/restart", body, result -> {
                                        PokeAdventureGroupClient.refreshSoon();
                                        load();
                                    });
                                }
                                // Reopened only after the restart is sent: init's load() would
                                // otherwise make it busy and the restart would be dropped.
                                field_22787.method_1507(this);
                            }, class_2561.method_43470(tr("Recommencer cette étape ?",
                                    "Restart this stage?")), class_2561.method_43470(tr(
                                            "Tous les membres présents devront refaire leurs combats. Les Pokémon et badges sont conservés.",
                                            "Present members must replay their battles. Pokémon and badges are kept."))))));
                }
            }
            // For a PROPOSED trip, the local player's row is found by comparing uuids without
            // dashes, ignoring case; membership stays null when no row matches.
            if (trip != null && "PROPOSED".equals(PokeAdventureGroupClient.text(trip, "state"))) {
                String local = SessionManager.getAuthenticatedPlayerUuid().replace("-", "");
                JsonObject membership = null;
                for (JsonElement element : trip.getAsJsonArray("members")) {
                    JsonObject row = element.getAsJsonObject();
                    if (local.equalsIgnoreCase(PokeAdventureGroupClient.text(row, "player_uuid"))) {
                        membership = row;
                        break;
                    }
                }
                if (!host) {
                    // confirmed is stored as the integer 1; ready requires a readiness object
                    // whose "ready" is true.
                    boolean confirmed = membership != null && membership.get("confirmed").getAsInt() == 1;
                    boolean ready = membership != null && membership.has("readiness")
                            && membership.getAsJsonObject("readiness").get("ready").getAsBoolean();
                    class_4185 button = method_37063(PokeAdventureMenuChrome.button(field_22793,
                            confirmed
                                    ? tr("✓ Prêt", "✓ Ready")
                                    : tr("Prêt pour le départ", "Ready to travel"), x, 376, w, 30, () -> {
                                JsonObject body = new JsonObject();
                                body.addProperty("trip_id", trip.get("id").getAsString());
                                request("/groups/travel/confirm", body, result -> {
                                    PokeAdventureGroupClient.refreshSoon();
                            load();
                        });
                            }));
                    // Enabled only when not yet confirmed, ready and not busy. This is evaluated
                    // at build time, so it changes only on the next rebuild.
                    button.field_22763 = !confirmed && ready && !busy;
                } else {
                    method_37063(PokeAdventureMenuChrome.button(field_22793,
                            tr("Annuler le départ", "Cancel departure"), x, 376, w, 30, () -> {
                                JsonObject body = new JsonObject();
                                body.addProperty("trip_id", trip.get("id").getAsString());
                                request("/groups/travel/cancel", body, result -> {
                                    PokeAdventureGroupClient.refreshSoon();
                            load();
                        });
                            }));
                }
            } else if (trip == null) {
                boolean shared = "COOP".equals(PokeAdventureGroupClient.text(group, "mode"));
                // In COOP mode two buttons share the row with a 10-pixel gap: for w = 408 each is
                // 199 wide and the teleporter starts at x + 209.
                int buttonWidth = shared ? (w - 10) / 2 : w;
                if (shared) {
                    method_37063(PokeAdventureMenuChrome.button(field_22793,
                            tr("Équipe & PC partagé", "Team & shared PC"), x, 376,
                            buttonWidth, 30, () -> field_22787.method_1507(new PokeAdventurePcScreen(this))));
                }
                method_37063(PokeAdventureMenuChrome.button(field_22793,
                        tr("Téléporteur", "Teleporter"), shared ? x + buttonWidth + 10 : x, 376,
                        buttonWidth, 30, () -> field_22787.method_1507(new PokeAdventureZoneSelectScreen(this))));
                if (shared) {
                    method_37063(PokeAdventureMenuChrome.button(field_22793,
                            tr("Reprendre une expédition conservée", "Resume a saved expedition"),
                            x, 416, w, 28, () -> field_22787.method_1507(
                                    new PokeAdventureCoopResumeScreen(this))));
                }
            }
        }
        // Back and Refresh are added in every layout; Refresh calls load, which is dropped while a
        // request is pending.
        method_37063(PokeAdventureMenuChrome.button(field_22793, tr("Retour", "Back"),
                x, field_22790 - 76, 126, 28, this::method_25419));
        method_37063(PokeAdventureMenuChrome.button(field_22793, tr("Actualiser", "Refresh"),
                field_22789 - 162, field_22790 - 76, 126, 28, this::load));
    }

    @Override
    protected void renderContent(class_332 context, int mx, int my, float delta) {
        // The frame's status line shows the loading text while busy, otherwise the last error
        // (empty after a successful call).
        PokeAdventureMenuChrome.frame(context, field_22793, field_22789, field_22790,
                field_22785.getString(), busy ? tr("Chargement…", "Loading…") : error);
        JsonObject group = state != null && state.has("group") && state.get("group").isJsonObject()
                ? state.getAsJsonObject("group") : null;
        if (group == null) {
            context.method_51433(field_22793,
                    tr("4 joueurs maximum · invitations privées",
                            "Up to 4 players · private invitations"), 36, 65, 0xFF345469, false);
            // Outside the laboratory a notice is wrapped to field_22789 - 72 and drawn 13 pixels
            // per line from 286.
            if (!inLaboratory()) {
                int y = 286;
                for (class_5481 line : field_22793.method_1728(class_2561.method_43470(tr(
                        "Une expédition est encore active. Elle est conservée : reprenez-la et revenez au laboratoire avant d’ouvrir un groupe.",
                        "An expedition is still active. It is preserved: resume it and return to the laboratory before opening a group.")),
                        field_22789 - 72)) {
                    context.method_51430(field_22793, line, 36, y, 0xFF885E25, false);
                    y += 13;
                }
            } else if (state != null && !state.getAsJsonObject("capabilities").get("coop").getAsBoolean()) {
                int y = 238;
                for (class_5481 line : field_22793.method_1728(class_2561.method_43470(tr(
                        "Modes en cours d’intégration : indisponibles tant que la séparation des sauvegardes n’est pas validée.",
                        "Modes are being integrated: unavailable until save isolation has been validated.")),
                        field_22789 - 72)) {
                    context.method_51430(field_22793, line, 36, y, 0xFF885E25, false);
                    y += 13;
                }
            }
            if (inLaboratory()) {
                drawInvitations(context);
            }
        } else {
            // Each member line shows the username, or the first 8 characters of the uuid when
            // missing or null, followed by a status.
            int y = 90;
            JsonObject activeTrip = PokeAdventureGroupClient.trip();
            for (JsonElement el : group.getAsJsonArray("members")) {
                JsonObject member = el.getAsJsonObject();
                String uuid = member.get("player_uuid").getAsString();
                String name = member.has("username") && !member.get("username").isJsonNull()
                        ? member.get("username").getAsString() : uuid.substring(0, 8);
                String suffix = member.get("online").getAsBoolean() ? tr("En ligne", "Online") : tr("Déconnecté", "Disconnected");
                // During a trip the status becomes "Ready" for confirmed members, or the readiness
                // reason when they are not ready; otherwise the online status is kept.
                if (activeTrip != null && activeTrip.has("members")) {
                    for (JsonElement tripEl : activeTrip.getAsJsonArray("members")) {
                        JsonObject tripMember = tripEl.getAsJsonObject();
                        if (uuid.equalsIgnoreCase(PokeAdventureGroupClient.text(tripMember, "player_uuid"))) {
                            if (tripMember.get("confirmed").getAsInt() == 1) {
                                suffix = tr("Prêt", "Ready");
                            } else if (tripMember.has("readiness")
                                    && !tripMember.getAsJsonObject("readiness").get("ready").getAsBoolean()) {
                                suffix = PokeAdventureGroupClient.text(tripMember.getAsJsonObject("readiness"), "reason");
                            }
                            break;
                        }
                    }
                }
                context.method_51433(field_22793, name + " · " + suffix, 36,
                        y, 0xFF345469, false);
                y += 40;
            }
            // Drawn at a fixed y of 250, below the member rows.
            if (group.get("waiting_for_host").getAsBoolean()) {
                context.method_51433(field_22793, tr("En attente de l’hôte de la partie…",
                        "Waiting for the party host…"), 36, 250, 0xFF885E25, false);
            }
        }
        super.renderContent(context, mx, my, delta);
    }

    /**
     * An empty array shows a placeholder line; otherwise a header and one card for each
     * invitation, with the same start, stride and cut-off as the buttons in build.
     */
    private void drawInvitations(class_332 context) {
        if (state == null || !state.has("invitations")) return;
        JsonArray invitations = state.getAsJsonArray("invitations");
        int x = 36;
        int w = field_22789 - 72;
        if (invitations.isEmpty()) {
            context.method_51433(field_22793,
                    tr("Aucune invitation en attente.", "No pending invitation."),
                    x, INVITES_Y, 0xFF7C8FA0, false);
            return;
        }
        context.method_51433(field_22793,
                tr("§6Invitations reçues", "§6Invitations received"), x, INVITES_Y, 0xFFB8860B, false);
        int y = 278;
        for (JsonElement el : invitations) {
            if (y + INVITE_H > field_22790 - 96) break;
            JsonObject invitation = el.getAsJsonObject();
            ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, INVITE_H, 7,
                    0xFFF3E8C8, 0xFFD6B957, 2);
            String host = invitation.has("host_name") && !invitation.get("host_name").isJsonNull()
                    ? invitation.get("host_name").getAsString()
                    : tr("Un joueur", "A player");
            String mode = "COOP".equals(PokeAdventureGroupClient.text(invitation, "mode"))
                    ? tr("Coopération · sauvegarde de l’hôte", "Co-op · host save")
                    : tr("Multijoueur · sauvegardes personnelles",
                            "Multiplayer · personal saves");
            context.method_51433(field_22793,
                    field_22793.method_27523(host + tr(" vous invite", " invites you"), w - 32),
                    x + 16, y + 10, 0xFF2A4A5E, false);
            context.method_51433(field_22793,
                    field_22793.method_27523(mode, w - 32), x + 16, y + 24,
                    0xFF5A7285, false);
            if (invitation.has("expires_at")
                    && !invitation.get("expires_at").isJsonNull()) {
                // expires_at is compared with currentTimeMillis as epoch milliseconds, and integer
                // division truncates, e.g. 12 500 ms left shows "12 s". Values of 0 or less hide
                // the label, which is recomputed each frame.
                long left = (invitation.get("expires_at").getAsLong()
                        - System.currentTimeMillis()) / 1000L;
                if (left > 0L) {
                    context.method_51433(field_22793,
                            tr("Expire dans ", "Expires in ") + left + " s",
                            x + w - 96, y + 10, 0xFF9A6B1C, false);
                }
            }
            y += INVITE_H + 8;
        }
    }

    /**
     * Returns to the screen this one was opened from.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * Bumping sequence makes any outstanding response be ignored, and clearing busy lets a later
     * load on this same instance run, which matters when the screen is reopened after a dialog.
     */
    @Override
    public void method_25432() {
        sequence++;
        busy = false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The menu frame drawn in renderContent serves as the background.
    }
}
