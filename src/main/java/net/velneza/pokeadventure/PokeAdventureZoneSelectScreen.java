/*
 * Runs a client screen where the player picks a destination and starts a trip, either by roulette
 * or with a ticket, then plays a spinning reel before switching to PokeAdventureSafariScreen.
 * method_25426 builds the buttons and calls refresh, which fetches /travel into view. method_25393
 * recomputes each button's visibility and enablement every tick from view and
 * PokeAdventureGroupClient state. method_25394 draws the destination grid, or the reel once
 * arrival is set. Every server call goes through request, which allows one call at a time and
 * numbers each call so that stale replies are dropped; inside a group, the host proposes a trip
 * instead of starting it.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Zone selection screen with an animated roulette that opens the safari session.
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureZoneSelectScreen extends PokeAdventureRefreshScreen {
    /**
     * Screen that method_25419 returns to; it is also handed to the safari screen instead of this
     * one.
     */
    private final class_437 parentScreen;
    /**
     * Latest /travel reply, holding session, discoveries, destinations, roulette, energy and
     * energy_cost; it stays null until the first reply arrives.
     */
    private JsonObject view;
    /**
     * Session returned by /safari/start that is waiting to be revealed. While it is non-null, the
     * screen draws only the reel, swallows keys and ignores back and grid clicks.
     */
    private JsonObject arrival;
    /**
     * True while a request is in flight; request returns at once while it is set, so a second
     * click is dropped rather than queued.
     */
    private boolean busy;
    private int scroll;
    /**
     * Counts method_25393 calls; reel timing and background motion are measured against it.
     */
    private int ticks;
    /**
     * Tick at which method_25393 clears arrival and opens the session.
     */
    private int revealAt;
    /**
     * Bumped by each request and by method_25432. A callback applies its reply only while its
     * captured number still matches, so replies that predate a method_25432 call are discarded.
     */
    private int sequence;
    /**
     * Cards shown by the reel, rebuilt by buildReel for each new arrival.
     */
    private final List<JsonObject> reel = new ArrayList<>();
    /**
     * Tick the reel started from; ticks - reelStarted is the elapsed time passed to
     * PokeAdventureTravelAnimation.
     */
    private int reelStarted;
    /**
     * Last whole reel index for which the tick sound played; -1 lets the first index play.
     */
    private int lastReelIndex = -1;
    /**
     * Text shown in the status pill in place of the hint; request clears it when a new call
     * starts.
     */
    private String error = "";
    /**
     * Id of the destination picked in the grid, sent as destination_id on ticket starts; empty
     * until a card is clicked.
     */
    private String selected = "";
    /**
     * Sent as request_id. It survives failed attempts, so a retry repeats the same id, and it is
     * replaced after a successful proposal, a successful cancel or a new grid selection.
     */
    private String startNonce = UUID.randomUUID().toString();
    private class_4185 launch;
    private class_4185 ticket;

    /** Group trip readiness controls. */
    private class_4185 ready;
    private class_4185 cancel;

    /** Cadran accent palette. */
    private static final int ACCENT_CYAN = 0xFF00E5FF;
    private static final int ACCENT_EMERALD = 0xFF00E676;
    private static final int ACCENT_GOLD = 0xFFFFD54F;
    private static final int ACCENT_AMBER = 0xFFFFB300;
    private static final int ACCENT_RED = 0xFFFF5252;
    private static final int ACCENT_BLUE = 0xFF448AFF;

    /**
     * Keeps the calling screen so it can be restored or passed on later.
     */
    public PokeAdventureZoneSelectScreen(class_437 parentScreen) {
        super(class_2561.method_43470(tr("Téléporteur Onyx", "Onyx Teleporter")));
        this.parentScreen = parentScreen;
    }

    /**
     * Returns the English text when LanguageUtil.isEnglish() is true and the French text
     * otherwise; every visible label goes through it.
     */
    private static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    @Override
    protected void method_25426() {
        // Button width is (field_22789 - 48) / 3 clamped to 50..170; with field_22789 = 400 that
        // gives 352 / 3 = 117.
        int w = Math.max(50, Math.min(170, (field_22789 - 48) / 3));
        int btnY = field_22790 - 32;

        // launch and ready share the left slot, and ticket and cancel share the middle one. The
        // method_25393 rules make the two buttons of each pair mutually exclusive, so at most one
        // of each is visible. Each active supplier reads the button's own field_22763, so its
        // highlighted look follows its enablement.
        launch = method_37063(new CadranButton(16, btnY, w, 22, class_2561.method_43470(tr("🎰 Roulette", "🎰 Roulette")),
                b -> start(false), ACCENT_EMERALD, () -> launch != null && launch.field_22763));
        ticket = method_37063(
                new CadranButton(24 + w, btnY, w, 22, class_2561.method_43470(tr("🎫 Utiliser un ticket", "🎫 Use ticket")),
                        b -> start(true), ACCENT_AMBER, () -> ticket != null && ticket.field_22763));
        ready = method_37063(new CadranButton(16, btnY, w, 22, class_2561.method_43470(tr("✓ Prêt", "✓ Ready")),
                b -> confirmTrip(), ACCENT_EMERALD, () -> ready != null && ready.field_22763));
        cancel = method_37063(new CadranButton(24 + w, btnY, w, 22, class_2561.method_43470(tr("✕ Annuler", "✕ Cancel")),
                b -> cancelTrip(), ACCENT_RED, () -> cancel != null && cancel.field_22763));
        method_37063(new CadranButton(field_22789 - w - 16, btnY, w, 22, class_2561.method_43470(tr("↩ Retour", "↩ Back")),
                b -> method_25419(), ACCENT_BLUE));
        // The first /travel load runs after all four buttons exist, because method_25393
        // dereferences them without null checks.
        refresh();
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise to the backend's /api/poke-adventure
     * path plus path. The parsed reply is then handed to done on field_22787's execute queue.
     */
    private void request(String path, JsonObject body, Consumer<JsonObject> done) {
        if (busy)
            return;
        busy = true;
        error = "";
        // Captures this call's number so both callbacks can tell whether it is still current.
        int requestedSequence = ++sequence;
        HttpRequest.Builder builder = PokeAdventureHttp
                .newBuilder(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure" + path));
        if (body == null)
            builder.GET();
        else
            builder.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        PokeAdventureHttp.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            // The body is parsed before the status is checked, so a failure reply's error field
            // can become the message; a body that is not a JSON object also ends up in
            // exceptionally.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // Throwing here sends non-200 replies down the same path as network failures; for
            // example, a 409 with an error field of "x" shows x in the status pill.
            if (response.statusCode() != 200)
                throw new IllegalStateException(
                        json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode());
            // Results are applied through field_22787.execute, so screen fields change only on
            // that queue and never on the HTTP thread.
            if (field_22787 != null)
                field_22787.execute(() -> {
                    if (requestedSequence != sequence)
                        return;
                    busy = false;
                    // busy is cleared for any current reply, but done runs only while
                    // field_22787.field_1755 is still this screen.
                    if (field_22787.field_1755 == this)
                        done.accept(json);
                });
        }).exceptionally(failure -> {
            if (field_22787 != null)
                field_22787.execute(() -> {
                    if (requestedSequence != sequence)
                        return;
                    busy = false;
                    // Unwraps the completion wrapper when it has a cause, then uses the cause's
                    // message, or its toString when the message is null.
                    Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                    error = cause.getMessage() == null ? cause.toString() : cause.getMessage();
                });
            return null;
        });
    }

    private void refresh() {
        // Replaces view wholesale; the drawing code and every enablement rule read the newest
        // copy.
        request("/travel", null, json -> view = json);
    }

    private boolean hasSession() {
        // A session counts only when the key is present and not JSON null; start then resumes that
        // session instead of starting a new one.
        return view != null && view.has("session") && !view.get("session").isJsonNull();
    }

    /**
     * Scans view's discoveries linearly for a matching destination_id; it returns false while view
     * is unloaded or has no discoveries.
     */
    private boolean discovered(String id) {
        if (view == null || !view.has("discoveries"))
            return false;
        for (JsonElement value : view.getAsJsonArray("discoveries"))
            if (id.equals(value.getAsJsonObject().get("destination_id").getAsString()))
                return true;
        return false;
    }

    private void start(boolean useTicket) {
        // Ignored while a reel for an earlier arrival is still running.
        if (arrival != null)
            return;
        if (hasSession()) {
            open(view.getAsJsonObject("session"));
            return;
        }
        JsonObject body = new JsonObject();
        // The protocol, request_id and mode fields are always sent; destination_id is added only
        // for ticket starts.
        body.addProperty("protocol", 2);
        body.addProperty("request_id", startNonce);
        body.addProperty("mode", useTicket ? "TICKET" : "ROULETTE");
        if (useTicket)
            body.addProperty("destination_id", selected);
        // Inside a group, the same body becomes a proposal. Nothing opens here; the group state is
        // refreshed so that the proposed trip shows up.
        if (PokeAdventureGroupClient.joined()) {
            request("/groups/travel/propose", body, json -> {
                startNonce = UUID.randomUUID().toString();
                PokeAdventureGroupClient.refreshSoon();
            });
            return;
        }
        request("/safari/start", body, json -> {
            arrival = json.getAsJsonObject("session");
            // Only a fresh roulette spin animates; ticket starts and resumed sessions skip ahead.
            boolean animate = !useTicket && !json.get("resumed").getAsBoolean();
            buildReel(arrival);
            reelStarted = ticks;
            lastReelIndex = -1;
            // Both branches reveal at elapsed 132. When animated, revealAt - reelStarted is 132.
            // Otherwise reelStarted is ticks - 116 and revealAt is ticks + 16, still 132 apart,
            // yet only 16 real ticks away.
            revealAt = ticks + (animate ? 132 : 16);
            // Without animation, jump straight past the spin phase.
            if (!animate)
                reelStarted = ticks - 100 - 16;
        });
    }

    /**
     * Fills reel with 49 destinations drawn by weight from view's roulette entries. It is seeded
     * with the session id's hashCode, so the same session always yields the same reel. view must
     * already hold destinations and roulette.
     */
    private void buildReel(JsonObject session) {
        reel.clear();
        Random random = new Random(session.get("id").getAsString().hashCode());
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonElement el : view.getAsJsonArray("destinations")) {
            JsonObject d = el.getAsJsonObject();
            byId.put(d.get("id").getAsString(), d);
        }
        JsonArray entries = view.getAsJsonObject("roulette").getAsJsonArray("entries");
        for (int i = 0; i < 49; i++) {
            // Each draw subtracts entry chances in order until roll goes negative. With chances
            // 0.5, 0.3 and 0.2 and a roll of 0.65, roll drops to 0.15 and then -0.15, so the
            // second entry is picked. When the chances add up to no more than roll, no entry is
            // hit and the session's own destination fills the slot.
            double roll = random.nextDouble();
            JsonObject chosen = null;
            for (JsonElement el : entries) {
                JsonObject e = el.getAsJsonObject();
                roll -= e.get("chance").getAsDouble();
                if (roll < 0) {
                    chosen = byId.get(e.get("id").getAsString());
                    break;
                }
            }
            if (chosen == null)
                chosen = byId.get(session.get("destination_id").getAsString());
            // Copies are stored so that reel cards do not share objects with view.
            reel.add(chosen.deepCopy());
        }
        // The reel stops on index 42, so the real destination goes there.
        JsonObject winner = byId.get(session.get("destination_id").getAsString());
        reel.set(42, winner.deepCopy());
    }

    /**
     * Switches to PokeAdventureSafariScreen with the session and the authenticated player uuid;
     * nothing happens when field_22787 is null.
     */
    private void open(JsonObject session) {
        if (field_22787 != null)
            field_22787.method_1507(new PokeAdventureSafariScreen(parentScreen, SessionManager.getAuthenticatedPlayerUuid(),
                    session));
    }

    @Override
    public void method_25393() {
        // The counter advances first, so the sound and reveal checks below see the new value.
        ticks++;
        if (arrival != null) {
            // Truncates the reel offset to a whole card index. Each time that index changes during
            // the first 100 elapsed ticks, a click sound plays.
            int index = (int) PokeAdventureTravelAnimation.offset(ticks - reelStarted);
            if (index != lastReelIndex && ticks - reelStarted < 100) {
                lastReelIndex = index;
                if (field_22787 != null && field_22787.field_1724 != null)
                    field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(),
                            PokeAdventureAudio.effects(0.25F), 1.35F);
            }
        }
        // arrival is cleared before open so the same session cannot be opened twice, and the rest
        // of the tick is skipped.
        if (arrival != null && ticks >= revealAt) {
            JsonObject chosen = arrival;
            arrival = null;
            open(chosen);
            return;
        }
        // Missing energy counts as 0 and missing energy_cost as 10, the same defaults renderHeader
        // uses.
        int energy = view != null && view.has("energy") ? view.get("energy").getAsInt() : 0;
        int cost = view != null && view.has("energy_cost") ? view.get("energy_cost").getAsInt() : 10;
        JsonObject group = PokeAdventureGroupClient.group();
        JsonObject trip = PokeAdventureGroupClient.trip();
        boolean joined = group != null;
        // Outside a group the player counts as host; inside one, host means the local uuid equals
        // host_uuid once dashes are removed, ignoring case.
        boolean host = !joined || SessionManager.getAuthenticatedPlayerUuid().replace("-", "")
                .equalsIgnoreCase(PokeAdventureGroupClient.text(group, "host_uuid").replace("-", ""));
        boolean proposed = trip != null && "PROPOSED".equals(PokeAdventureGroupClient.text(trip, "state"));
        // Solo players and hosts without a proposal see launch and ticket. A host with a PROPOSED
        // trip sees only cancel. Other members see ready only while a trip is PROPOSED, and
        // otherwise see none of the four.
        launch.field_22764 = !joined || host && !proposed;
        ticket.field_22764 = !joined || host && !proposed;
        ready.field_22764 = joined && !host && proposed;
        cancel.field_22764 = joined && host && proposed;
        JsonObject me = localTripMember(trip);
        // localReady needs the member's readiness.ready flag. confirmed is an integer flag where 1
        // means already sent, which relabels ready and keeps it disabled.
        boolean localReady = me != null && me.has("readiness")
                && me.getAsJsonObject("readiness").get("ready").getAsBoolean();
        boolean confirmed = me != null && me.get("confirmed").getAsInt() == 1;
        ready.field_22763 = !busy && localReady && !confirmed;
        ready.method_25355(class_2561.method_43470(
                confirmed ? tr("✓ Confirmation envoyée", "✓ Ready confirmed") : tr("✓ Prêt", "✓ Ready")));
        cancel.field_22763 = !busy;
        // checked is always true outside a group. Inside one, it needs a readiness snapshot in
        // which every member is ready, and an empty members array passes allMatch.
        boolean checked = !joined || PokeAdventureGroupClient.readiness() != null
                && PokeAdventureGroupClient.readiness().getAsJsonArray("members").asList().stream().allMatch(
                        element -> element.getAsJsonObject().getAsJsonObject("readiness").get("ready").getAsBoolean());
        // Launch needs an idle screen, a loaded view and either a session to resume or energy >=
        // cost. For example, energy 25 at cost 10 enables it, while energy 5 does not unless a
        // session exists.
        launch.field_22763 = !busy && arrival == null && view != null && (hasSession() || energy >= cost)
                && (!joined || host && !proposed && checked);
        launch.method_25355(class_2561.method_43470(hasSession() ? tr("▶ Reprendre", "▶ Resume")
                : tr("🎰 Roulette (" + cost + " ⚡)", "🎰 Roulette (" + cost + " ⚡)")));
        // Ticket also needs no open session and a discovered selected destination. It does not
        // test proposed itself, although its visibility rule already does.
        ticket.field_22763 = !busy && arrival == null && !hasSession() && discovered(selected) && (!joined || host && checked);
    }

    /**
     * Finds the trip member whose player_uuid matches the local uuid without dashes, ignoring
     * case; returns null when the trip or its members array is absent.
     */
    private JsonObject localTripMember(JsonObject value) {
        if (value == null || !value.has("members"))
            return null;
        String local = SessionManager.getAuthenticatedPlayerUuid().replace("-", "");
        for (JsonElement element : value.getAsJsonArray("members"))
            if (local.equalsIgnoreCase(
                    PokeAdventureGroupClient.text(element.getAsJsonObject(), "player_uuid")))
                return element.getAsJsonObject();
        return null;
    }

    /**
     * Posts the current trip id for confirmation and does nothing without a trip. On success it
     * only asks PokeAdventureGroupClient to refresh, so the confirmed label appears when that
     * state comes back.
     */
    private void confirmTrip() {
        JsonObject trip = PokeAdventureGroupClient.trip();
        if (trip == null)
            return;
        JsonObject body = new JsonObject();
        body.addProperty("trip_id", trip.get("id").getAsString());
        request("/groups/travel/confirm", body, json -> PokeAdventureGroupClient.refreshSoon());
    }

    private void cancelTrip() {
        JsonObject trip = PokeAdventureGroupClient.trip();
        if (trip == null)
            return;
        JsonObject body = new JsonObject();
        body.addProperty("trip_id", trip.get("id").getAsString());
        // A new nonce after cancelling gives the next proposal a different request_id.
        request("/groups/travel/cancel", body, json -> {
            startNonce = UUID.randomUUID().toString();
            PokeAdventureGroupClient.refreshSoon();
        });
    }

    /**
     * ARENA and LEAGUE kinds get fixed icons whatever their zone id. Other kinds map zone ids 1 to
     * 16, and any other id gets the pin.
     */
    private static String getZoneIcon(String kind, int zoneId) {
        if ("ARENA".equals(kind))
            return "⚔"; 
        if ("LEAGUE".equals(kind))
            return "🏆";
        return switch (zoneId) {
            case 1 -> "🌿"; 
            case 2 -> "🌲"; 
            case 3 -> "🪨"; 
            case 4 -> "🌊"; 
            case 5 -> "⚡"; 
            case 6 -> "🌋"; 
            case 7 -> "☠"; 
            case 8 -> "🏛"; 
            case 9 -> "❄"; 
            case 10 -> "🌑"; 
            case 11 -> "🏡"; 
            case 12 -> "💎"; 
            case 13 -> "⚓"; 
            case 14 -> "🔋"; 
            case 15 -> "🐊"; 
            case 16 -> "🧊"; 
            default -> "📍";
        };
    }
    /**
     * Follows the same pattern as getZoneIcon: fixed colors for ARENA and LEAGUE, one color per
     * zone id 1 to 16, and a default for the rest.
     */
    private static int getZoneColor(String kind, int zoneId) {
        if ("ARENA".equals(kind))
            return 0xFFE53935;
        if ("LEAGUE".equals(kind))
            return 0xFF8E24AA;
        return switch (zoneId) {
            case 1 -> 0xFF388E3C; 
            case 2 -> 0xFF1B5E20; 
            case 3 -> 0xFF5D4037; 
            case 4 -> 0xFF1976D2; 
            case 5 -> 0xFFFBC02D; 
            case 6 -> 0xFFD84315; 
            case 7 -> 0xFF6A1B9A; 
            case 8 -> 0xFF455A64; 
            case 9 -> 0xFF0288D1; 
            case 10 -> 0xFF263238; 
            case 11 -> 0xFF8D6E63; 
            case 12 -> 0xFFFFB300; 
            case 13 -> 0xFF00ACC1; 
            case 14 -> 0xFFFFD600; 
            case 15 -> 0xFF43A047; 
            case 16 -> 0xFF80DEEA; 
            default -> 0xFF38BDF8;
        };
    }
    /**
     * The tag comes back already localized, which is why renderDestinations compares it against
     * both language spellings.
     */
    private static String getKindTag(String kind, int zoneId) {
        if ("ARENA".equals(kind))
            return tr("ARÈNE", "GYM");
        if ("LEAGUE".equals(kind))
            return tr("LIGUE", "LEAGUE");
        if (zoneId == 11)
            return tr("VILLAGE", "TOWN");
        return tr("SAFARI", "SAFARI");
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // While a reel runs, only the reel is drawn: the grid, the group panel, the status pill
        // and super.method_25394 are all skipped.
        if (arrival != null) {
            renderReel(ctx, delta);
            return;
        }

        ModernRenderer.drawVerticalGradient(ctx, 0, 0, field_22789, field_22790, 0xFF060913, 0xFF0D1829);

        // Faint horizontal lines every 16 pixels behind the frame.
        for (int y = 0; y < field_22790; y += 16)
            ctx.method_25294(0, y, field_22789, y + 1, 0x074DD0E1);
        for (int p = 0; p < 18; p++) {
            // Draws 18 drifting dots. x scrolls by ticks * 0.4 and y bobs by up to 12 on a sine;
            // floorMod wraps both into range, including negative sine values.
            int px = Math.floorMod(p * 79 + (int) (ticks * 0.4F), field_22789);
            int py = Math.floorMod(p * 53 + (int) (Math.sin(ticks * 0.05F + p) * 12), field_22790);
            ctx.method_25294(px, py, px + 2, py + 2, 0x1A00E5FF);
        }

        int frameX = 6, frameY = 6, frameW = field_22789 - 12, frameH = field_22790 - 12;
        ModernRenderer.drawRoundedRectWithBorder(ctx, frameX, frameY, frameW, frameH, 8,
                0xFA0B111F,
                0x4038BDF8, 1);
        renderCornerBrackets(ctx, frameX, frameY, frameW, frameH, ACCENT_CYAN, 8);

        renderHeader(ctx);

        renderDestinations(ctx, mx, my);

        renderGroupPanel(ctx);

        // An error replaces the hint and switches the pill to the red colors below.
        String status = error.isBlank()
                ? tr("💡 Cliquez sur une zone pour utiliser un ticket  ·  [F5] Actualiser",
                        "💡 Select a zone to use a ticket  ·  [F5] Refresh")
                : error;
        // The pill is the text width plus 20, centered horizontally, sitting 48 above the bottom
        // edge.
        int statusW = field_22793.method_1727(status) + 20;
        int statusX = (field_22789 - statusW) / 2, statusY = field_22790 - 48;
        int pillBg = error.isBlank() ? 0xCC0E1726 : 0xDD3A1118;
        int pillBorder = error.isBlank() ? 0x4438BDF8 : 0xEEFF5252;
        ModernRenderer.drawRoundedRectWithBorder(ctx, statusX, statusY - 2, statusW, 14, 4,
                pillBg, pillBorder, 1);
        ctx.method_25300(field_22793, status, field_22789 / 2, statusY + 1,
                error.isBlank() ? 0xFF9DC4D8 : 0xFFFF8A80);

        // Called last, so that whatever super draws lands on top of the panels.
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Draws an L of two 2-pixel bars, each size long, at every corner of the box.
     */
    private void renderCornerBrackets(class_332 ctx, int x, int y, int w, int h, int color, int size) {
        ctx.method_25294(x, y, x + size, y + 2, color);
        ctx.method_25294(x, y, x + 2, y + size, color);
        ctx.method_25294(x + w - size, y, x + w, y + 2, color);
        ctx.method_25294(x + w - 2, y, x + w, y + size, color);
        ctx.method_25294(x, y + h - 2, x + size, y + h, color);
        ctx.method_25294(x, y + h - size, x + 2, y + h, color);
        ctx.method_25294(x + w - size, y + h - 2, x + w, y + h, color);
        ctx.method_25294(x + w - 2, y + h - size, x + w, y + h, color);
    }

    /** Dessine l'en-tête. */
    private void renderHeader(class_332 ctx) {
        // The header spans the frame's inner width and is 40 tall; the rest of the header hangs
        // off these coordinates.
        int headX = 8, headY = 8, headW = field_22789 - 16, headH = 40;

        ModernRenderer.drawVerticalGradient(ctx, headX, headY, headW, headH, 6,
                0xEE121F33, 0xEE0C1524);

        ctx.method_25294(headX, headY + headH, headX + headW, headY + headH + 1, 0x6638BDF8);
        // A 160-pixel gold segment centered under the header's divider line.
        ctx.method_25294(field_22789 / 2 - 80, headY + headH, field_22789 / 2 + 80, headY + headH + 1, ACCENT_GOLD);

        int ballX = 24, ballY = 28;
        ModernRenderer.drawCircle(ctx, ballX, ballY, 12, 0x2200E5FF);
        PokeAdventureMenuChrome.drawPokeball(ctx, ballX, ballY, 9);

        ctx.method_51433(field_22793, tr("TÉLÉPORTEUR ONYX", "ONYX TELEPORTER"), 40, 19, 0xFFFFF4D0, true);
        ctx.method_51433(field_22793, "✦ " + tr("PASSERELLE D'EXPÉDITION SPATIALE", "SPATIAL EXPEDITION GATEWAY"), 40, 32, 0xFF38BDF8,
                false);

        if (view != null) {
            int energy = view.has("energy") ? view.get("energy").getAsInt() : 0;
            int cost = view.has("energy_cost") ? view.get("energy_cost").getAsInt() : 10;
            String energyStr = "⚡ " + energy + " " + tr("Énergie", "Energy");
            int ew = field_22793.method_1727(energyStr) + 20;
            int ex = field_22789 - ew - 16;

            // The energy badge border turns emerald when energy covers cost and amber otherwise.
            int eBorder = energy >= cost ? ACCENT_EMERALD : ACCENT_AMBER;
            ModernRenderer.drawLayeredGlassCard(ctx, ex, 18, ew, 22, 5,
                    0xEE0E2436);
            ModernRenderer.drawRoundedOutline(ctx, ex, 18, ew, 22, 5, eBorder, 1);

            ctx.method_25300(field_22793, energyStr, ex + ew / 2, 25,
                    energy >= cost ? 0xFFB9F6CA : 0xFFFFE082);

            if (view.has("roulette")) {
                JsonObject roulette = view.getAsJsonObject("roulette");
                // major_chance is a fraction, shown as a whole percent: 0.125 becomes 12.5, which
                // rounds to 13%.
                int pct = (int) Math.round(roulette.get("major_chance").getAsDouble() * 100);
                int prot = roulette.get("protected_trips_remaining").getAsInt();
                String mInfo = "★ " + tr("Étape : ", "Milestone: ") + pct + "%"
                        + (prot > 0 ? " · 🛡 " + prot + " " + tr("protégés", "shielded") : "");
                int mw = field_22793.method_1727(mInfo) + 18;
                int mxPos = ex - mw - 8;
                // The milestone badge sits left of the energy badge and is dropped entirely when
                // its left edge would fall at 210 or less, keeping it clear of the title.
                if (mxPos > 210) {
                    ModernRenderer.drawLayeredGlassCard(ctx, mxPos, 18, mw, 22, 5,
                            0xEE1A2234);
                    ModernRenderer.drawRoundedOutline(ctx, mxPos, 18, mw, 22, 5, ACCENT_GOLD, 1);
                    ctx.method_25300(field_22793, mInfo, mxPos + mw / 2, 25, 0xFFFFE082);
                }
            }
        }
    }

    /** Grille de destinations. */
    private void renderDestinations(class_332 ctx, int mx, int my) {
        if (view == null || !view.has("destinations"))
            return;
        // Uses one column per 140 pixels of field_22789 - 24, clamped to 1..4. With field_22789 =
        // 640 that is 616 / 140 = 4 columns, and cardW = (616 - 24) / 4 = 148.
        int cols = Math.max(1, Math.min(4, (field_22789 - 24) / 140));
        int cardW = (field_22789 - 24 - (cols - 1) * 8) / cols;
        // Clips drawing to the same band that method_25402 accepts clicks in, keeping at least one
        // pixel of height.
        ctx.method_44379(8, 52, field_22789 - 8, Math.max(53, field_22790 - 58));
        JsonArray destinations = view.getAsJsonArray("destinations");
        for (int i = 0; i < destinations.size(); i++) {
            JsonObject destination = destinations.get(i).getAsJsonObject();
            String id = destination.get("id").getAsString();
            int x = 12 + (i % cols) * (cardW + 8);
            // Rows are 62 pixels apart and shift up by scroll.
            int y = 56 + (i / cols) * 62 - scroll;
            // Cards lying wholly outside the band are skipped.
            if (y + 56 < 52 || y > field_22790 - 58)
                continue;

            boolean known = discovered(id);
            boolean isSel = id.equals(selected);
            // The hover box is 54 tall, matching the drawn card.
            boolean isHov = mx >= x && mx < x + cardW && my >= y && my < y + 54;

            String kind = destination.get("kind").getAsString();
            // A missing zone_id is treated as 1 when picking the color and icon.
            int zoneId = destination.has("zone_id") ? destination.get("zone_id").getAsInt() : 1;
            int color = getZoneColor(kind, zoneId);

            int bgTop = isSel ? 0xFF1B3C58 : (isHov ? 0xFF142C42 : 0xFF0E1A29);
            int bgBottom = isSel ? 0xFF112537 : (isHov ? 0xFF0C1B29 : 0xFF08111B);
            ModernRenderer.drawVerticalGradient(ctx, x, y, cardW, 54, 6,
                    bgTop, bgBottom);

            ctx.method_25294(x + 6, y + 1, x + cardW - 6, y + 2,
                    ModernRenderer.addAlpha(color, isSel ? 0x66 : (isHov ? 0x33 : 0x18)));

            ModernRenderer.drawRoundedRect(ctx, x + 3, y + 6, 3, 42, 1,
                    isSel ? ACCENT_GOLD : color);

            int borderColor = isSel ? ACCENT_GOLD : (isHov ? 0xFFE0F2FE : ModernRenderer.setAlpha(color, 0x60));
            int borderWidth = isSel ? 2 : 1;
            ModernRenderer.drawRoundedOutline(ctx, x, y, cardW, 54, 6, borderColor, borderWidth);

            if (isSel)
                renderCornerBrackets(ctx, x - 1, y - 1, cardW + 2, 56, ACCENT_GOLD, 5);

            String icon = getZoneIcon(kind, zoneId);
            String name = destination.get(LanguageUtil.isEnglish() ? "name_en" : "name_fr").getAsString();
            String kindTag = getKindTag(kind, zoneId);

            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, y + 6, 14, 14, 3,
                    0x55000000,
                    ModernRenderer.setAlpha(color, 0x88), 1);
            ctx.method_25300(field_22793, icon, x + 15, y + 9, 0xFFFFFFFF);

            // The name is cut to cardW - 68 pixels, leaving room for the kind tag on the right.
            int maxNameW = cardW - 68;
            String prefix = isSel ? "► " : "";
            ctx.method_51433(field_22793, prefix + field_22793.method_27523(name, maxNameW),
                    x + 26, y + 9, isSel ? 0xFFFFEAA7 : (isHov ? 0xFFFFFFFF : 0xFFECECF4), true);

            int tagW = field_22793.method_1727(kindTag) + 8;
            int tagX = x + cardW - tagW - 6;
            // The tag colors test both language spellings, because getKindTag returns localized
            // text.
            int tagBg = "ARÈNE".equals(kindTag) || "GYM".equals(kindTag) ? 0xEE4A1218
                    : "LIGUE".equals(kindTag) || "LEAGUE".equals(kindTag) ? 0xEE381448
                            : "VILLAGE".equals(kindTag) || "TOWN".equals(kindTag) ? 0xEE3D2C1B : 0xEE112836;
            int tagBorder = "ARÈNE".equals(kindTag) || "GYM".equals(kindTag) ? 0xFFEF5350
                    : "LIGUE".equals(kindTag) || "LEAGUE".equals(kindTag) ? 0xFFAB47BC
                            : "VILLAGE".equals(kindTag) || "TOWN".equals(kindTag) ? 0xFFFFB300 : 0xFF26C6DA;
            ModernRenderer.drawRoundedRectWithBorder(ctx, tagX, y + 6, tagW, 12, 3, tagBg,
                    tagBorder, 1);
            ctx.method_25300(field_22793, kindTag, tagX + tagW / 2, y + 8, 0xFFE0F7FA);

            boolean zone = kind.equals("ZONE");
            String ticketName = kind.equals("ARENA") || kind.equals("LEAGUE")
                    ? tr("Ticket Arène", "Gym Ticket")
                    : tr("Ticket Zone", "Zone Ticket");

            // ZONE cards show the roulette's mean zone level; other kinds show their own level, or
            // ? when it is absent.
            String level = zone && view.has("roulette")
                    ? tr("Niv. moyen ", "Mean lv. ")
                            + view.getAsJsonObject("roulette").getAsJsonObject("zone_levels").get("mean")
                    : tr("Niv. ", "Lv. ") + (destination.has("level") ? destination.get("level") : "?");

            String stepsStr = zone
                    ? " · " + tr("pas limités", "limited steps")
                    : " · " + tr("pas libres", "free steps");
            ctx.method_51433(field_22793, level + stepsStr, x + 10, y + 24, 0xFF8AAEC4, false);

            // For discovered cards, the ticket name is placed right after the measured width of
            // the discovered text.
            if (known) {
                ctx.method_51433(field_22793, "✔ " + tr("Découverte", "Discovered"),
                        x + 10, y + 38, ACCENT_EMERALD, false);
                int discW = field_22793.method_1727("✔ " + tr("Découverte", "Discovered"));
                ctx.method_51433(field_22793, " · " + ticketName, x + 10 + discW, y + 38, ACCENT_GOLD, false);
            } else {
                ctx.method_51433(field_22793, "🔒 " + tr("Non exploré", "Undiscovered"),
                        x + 10, y + 38, 0xFF78909C, false);
            }
        }
        // Ends the clip started before the loop.
        ctx.method_44380();
    }

    /** Group readiness panel. */
    private void renderGroupPanel(class_332 ctx) {
        // While a trip is PROPOSED, the panel lists the trip's members; otherwise it lists the
        // readiness snapshot's members. Nothing is drawn outside a group or when neither list
        // exists.
        JsonObject group = PokeAdventureGroupClient.group();
        JsonObject trip = PokeAdventureGroupClient.trip();
        JsonObject readiness = PokeAdventureGroupClient.readiness();
        JsonArray members = trip != null && "PROPOSED".equals(PokeAdventureGroupClient.text(trip, "state"))
                ? trip.getAsJsonArray("members")
                : readiness != null ? readiness.getAsJsonArray("members") : null;
        if (group == null || members == null)
            return;
        // The panel is field_22789 / 4 wide, clamped to 154..192, and 26 + 18 pixels per member
        // tall; three members give 80.
        int panelW = Math.min(192, Math.max(154, field_22789 / 4));
        int x = field_22789 - panelW - 14, y = 54;
        ModernRenderer.drawLayeredGlassCard(ctx, x, y, panelW, 26 + members.size() * 18, 6, 0xEE0E1B2A);
        ModernRenderer.drawRoundedOutline(ctx, x, y, panelW, 26 + members.size() * 18, 6, ACCENT_GOLD, 1);
        ctx.method_51433(field_22793, "👥 " + tr("Départ du groupe", "Party departure"), x + 8, y + 8, ACCENT_GOLD, true);
        int lineY = y + 26;
        for (JsonElement element : members) {
            JsonObject value = element.getAsJsonObject();
            String player = PokeAdventureGroupClient.text(value, "player_uuid");
            // The label falls back to the first 8 characters of the uuid. The loop below replaces
            // it with a username from the group's members, and the last match wins.
            String name = player.substring(0, Math.min(8, player.length()));
            if (group.has("members"))
                for (JsonElement entry : group.getAsJsonArray("members")) {
                    JsonObject member = entry.getAsJsonObject();
                    if (player.equalsIgnoreCase(PokeAdventureGroupClient.text(member, "player_uuid"))
                            && member.has("username") && !member.get("username").isJsonNull())
                        name = member.get("username").getAsString();
                }
            JsonObject state = value.has("readiness") ? value.getAsJsonObject("readiness") : new JsonObject();
            boolean confirmed = value.has("confirmed") && value.get("confirmed").getAsInt() == 1;
            // Confirmed shows ready, ready-but-unconfirmed shows waiting, and anything else is
            // translated from the readiness reason.
            String display = confirmed ? tr("prêt", "ready")
                    : state.has("ready") && state.get("ready").getAsBoolean() ? tr("attend", "waiting")
                            : readinessLabel(PokeAdventureGroupClient.text(state, "reason"), state);
            ctx.method_51433(field_22793,
                    field_22793.method_27523((confirmed ? "§a✓ " : "§e• ") + name + " · " + display, panelW - 16), x + 8,
                    lineY, confirmed ? 0xFF81C784 : 0xFFFFCC80, false);
            lineY += 18;
        }
    }

    /**
     * Maps server reason codes to short labels; any code not listed shows the synchronisation
     * label.
     */
    private String readinessLabel(String reason, JsonObject state) {
        return switch (reason) {
            case "party_empty", "coop_team_empty" -> tr("équipe vide — retirez un Pokémon du PC",
                    "empty party — withdraw a Pokémon from the PC");
            case "party_fainted" -> tr("équipe K.O. — déposez vos Pokémon dans le PC",
                    "party fainted — deposit your Pokémon in the PC");
            case "group_member_offline" -> tr("hors ligne", "offline");
            case "group_member_in_battle" -> tr("en combat", "in battle");
            case "group_member_already_travelling" -> tr("déjà en voyage", "already travelling");
            default -> tr("synchronisation", "sync required");
        };
    }

    /** Roulette de téléportation animée. */
    private void renderReel(class_332 ctx, float delta) {
        ModernRenderer.drawVerticalGradient(ctx, 0, 0, field_22789, field_22790, 0xFF050812, 0xFF0B1424);

        // Adds the partial-tick delta so the reel moves smoothly between ticks.
        double elapsed = (ticks - reelStarted) + delta;
        double offset = PokeAdventureTravelAnimation.offset(elapsed);

        int cw = Math.max(90, Math.min(150, field_22789 / 4));
        int gap = 12;
        int ch = Math.min(134, Math.max(74, field_22790 - 110));
        int y = (field_22790 - ch) / 2;

        // 24 faint rays turning by 0.08 radians per tick, each drawn from the center halfway
        // toward a point beyond the screen.
        for (int i = 0; i < 24; i++) {
            float angle = (float) ((i * (Math.PI * 2 / 24)) + elapsed * 0.08);
            int ex = (int) ((field_22789 / 2) + Math.cos(angle) * field_22789);
            int ey = (int) ((field_22790 / 2) + Math.sin(angle) * field_22790);
            ctx.method_25294(field_22789 / 2, field_22790 / 2, (field_22789 / 2 + ex) / 2, (field_22790 / 2 + ey) / 2,
                    0x0C00E5FF);
        }

        // A highlight column behind the center slot, cw + 8 pixels wide.
        ctx.method_25294(field_22789 / 2 - cw / 2 - 4, 0, field_22789 / 2 + cw / 2 + 4, field_22790, 0x1800E5FF);

        int ballPulse = (int) (Math.sin(elapsed * 0.2) * 3);
        // The pokéball radius pulses by up to 3 either side of 9.
        PokeAdventureMenuChrome.drawPokeball(ctx, field_22789 / 2 - 140, 22, 9 + ballPulse);

        ctx.method_25300(field_22793,
                "✦ " + tr("DISTORSION SPATIALE — TÉLÉPORTEUR ONYX", "SPATIAL RIFT — ONYX TELEPORTER") + " ✦",
                field_22789 / 2, 18, ACCENT_GOLD);

        ctx.method_44379(8, y - 8, field_22789 - 8, y + ch + 8);
        for (int i = 0; i < reel.size(); i++) {
            // Card i is centered when i equals offset, and each index step moves a card by cw +
            // gap. With offset 41.5 and cw 120, card 42 sits 66 pixels right of center.
            int x = (int) Math.round((field_22789 / 2.0) + ((i - offset) * (cw + gap)) - (cw / 2.0));
            // Cards wholly outside the clip are skipped.
            if (x + cw < 8 || x > field_22789 - 8)
                continue;

            JsonObject map = reel.get(i);
            // Non-ZONE kinds get a gold frame drawn 2 pixels thick.
            boolean major = !map.get("kind").getAsString().equals("ZONE");
            int zoneId = map.has("zone_id") ? map.get("zone_id").getAsInt() : 1;
            int color = major ? ACCENT_GOLD : getZoneColor(map.get("kind").getAsString(), zoneId);

            ModernRenderer.drawVerticalGradient(ctx, x, y, cw, ch, 8,
                    0xFF14243B, 0xFF0D1726);
            ModernRenderer.drawRoundedOutline(ctx, x, y, cw, ch, 8, color, major ? 2 : 1);

            int artY = y + 10;
            ModernRenderer.drawRoundedRect(ctx, x + 8, artY, cw - 16, ch / 2 - 4, 6, 0x55000000);

            String icon = getZoneIcon(map.get("kind").getAsString(), zoneId);
            ctx.method_25300(field_22793, icon, x + cw / 2, artY + ch / 4 - 8, 0xFFFFFFFF);

            String name = map.get(LanguageUtil.isEnglish() ? "name_en" : "name_fr").getAsString();
            int textY = y + ch / 2 + 14;
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(name), cw - 14)) {
                ctx.method_35719(field_22793, line, x + cw / 2, textY, 0xFFF0EFFA);
                textY += 10;
            }
        }
        ctx.method_44380();

        renderCornerBrackets(ctx, field_22789 / 2 - cw / 2 - 4, y - 4, cw + 8, ch + 8, ACCENT_GOLD, 8);
        ModernRenderer.drawRoundedOutline(ctx, field_22789 / 2 - cw / 2 - 3, y - 3, cw + 6, ch + 6, 9,
                ACCENT_GOLD, 2);

        // The arrows bob one pixel every 200 ms of wall-clock time rather than ticks, so they keep
        // moving between ticks.
        int arrowBlink = (int) ((System.currentTimeMillis() / 200) % 2);
        ctx.method_25300(field_22793, "▼", field_22789 / 2, y - 16 - arrowBlink, ACCENT_GOLD);
        ctx.method_25300(field_22793, "▲", field_22789 / 2, y + ch + 6 + arrowBlink, ACCENT_GOLD);

        // The label switches to the locked destination's name once elapsed reaches 100, the same
        // threshold that stops the tick sounds.
        String label = elapsed < 100.0
                ? "🌀 " + tr("Calibrage des coordonnées spatiotemporelles…", "Calibrating spatiotemporal coordinates…")
                : "✔ " + tr("DESTINATION VERROUILLÉE : ", "DESTINATION LOCKED: ")
                        + arrival.get(LanguageUtil.isEnglish() ? "name_en" : "name_fr").getAsString();
        int labelCol = elapsed < 100.0 ? 0xFF80D8FF : ACCENT_EMERALD;
        ctx.method_25300(field_22793, label,
                field_22789 / 2, field_22790 - 30, labelCol);

        // The fade value becomes the top byte of a black fill; 0 skips the fill.
        int alpha = PokeAdventureTravelAnimation.fade(elapsed);
        if (alpha > 0)
            ctx.method_25294(0, 0, field_22789, field_22790, alpha << 24);
    }

    /**
     * Left clicks inside the grid band select a card while nothing is busy or spinning; anything
     * else goes to super. hitCard receives the same size, scroll and count that the grid layout
     * uses.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (view == null || busy || arrival != null || my < 52 || my >= field_22790 - 58 || button != 0)
            return super.method_25402(mx, my, button);
        JsonArray destinations = view.getAsJsonArray("destinations");
        int index = PokeAdventureLayout.hitCard(field_22789, field_22790, mx, my, scroll, destinations.size());
        if (index < 0)
            return super.method_25402(mx, my, button);
        selected = destinations.get(index).getAsJsonObject().get("id").getAsString();
        // Changing the destination gives the next start a new request_id.
        startNonce = UUID.randomUUID().toString();
        if (field_22787 != null && field_22787.field_1724 != null)
            field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.30F), 1.2F);
        // A selecting click is consumed and does not reach super.
        return true;
    }

    /**
     * Scrolling does nothing until view has loaded; after that, every wheel event is consumed.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        if (view == null)
            return false;
        int cols = Math.max(1, Math.min(4, (field_22789 - 24) / 140));
        int rows = (view.getAsJsonArray("destinations").size() + cols - 1) / cols;
        // For example, 10 destinations in 3 columns make 4 rows, or 248 pixels. With field_22790 =
        // 250 the visible height counts as 136, so scroll is capped at 112, and each wheel notch
        // moves it 24.
        int max = Math.max(0, rows * 62 - Math.max(0, field_22790 - 114));
        scroll = Math.max(0, Math.min(max, scroll - (int) (vertical * 24)));
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // While the reel runs, every key is swallowed, so none reaches super.
        if (arrival != null)
            return true;
        // F5
        if (key == 294) {
            // A refresh requested while busy is dropped by request.
            refresh();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public void method_25432() {
        // Any reply still in flight no longer matches, and busy is cleared so the next call can go
        // out.
        sequence++;
        busy = false;
    }

    @Override
    public void method_25419() {
        // Going back is ignored while a reel runs, so a spin always ends by opening its session.
        if (arrival == null && field_22787 != null)
            field_22787.method_1507(parentScreen);
    }

    @Override
    public boolean method_25421() {
        // Always returns false.
        return false;
    }

    /**
     * Draws nothing; method_25394 paints its own full backdrop.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
    }

    /** PokeAdventure cadran button. */
    public static class CadranButton extends class_4185 {
        /**
         * RGB source for every tint used by this button.
         */
        private final int accent;
        /**
         * When it returns true, the button draws with the stronger fill and an underline.
         */
        private final BooleanSupplier activeSupplier;

        public CadranButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent,
                BooleanSupplier activeSupplier) {
            super(x, y, width, height, message, onPress, field_40754);
            this.accent = accent;
            // A null supplier becomes one that always returns false.
            this.activeSupplier = activeSupplier != null ? activeSupplier : () -> false;
        }

        public CadranButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent) {
            // Buttons built with this constructor are never highlighted.
            this(x, y, width, height, message, onPress, accent, () -> false);
        }

        /**
         * Plays class_3417.field_15015 through method_4757, with one argument scaled by
         * PokeAdventureAudio.effects.
         */
        @Override
        public void method_25354(class_1144 soundManager) {
            soundManager.method_4873(class_1109.method_4757(
                    class_3417.field_15015.comp_349(), 1.0F, PokeAdventureAudio.effects(1.0F)));
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            // Hidden buttons draw nothing at all.
            if (!field_22764)
                return;
            boolean selected = activeSupplier.getAsBoolean();
            boolean hovered = method_49606();
            boolean isEnabled = field_22763;

            // Disabled wins over selected, and selected wins over hovered; for example, an enabled
            // selected emerald button fills with tint(accent, 0x40).
            int bg = !isEnabled ? 0x22101724
                    : selected ? tint(accent, 0x40)
                            : hovered ? tint(accent, 0x28) : 0xEE0B1220;
            int border = !isEnabled ? 0x3364748B
                    : !selected && !hovered ? tint(accent, 0x88) : tint(accent, 0xFF);

            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), field_22758, field_22759, 4, bg,
                    border, 1);

            // Selected buttons get a full-alpha accent bar along the bottom, inset 4 pixels on
            // each side.
            if (selected) {
                ctx.method_25294(method_46426() + 4, method_46427() + field_22759 - 2, method_46426() + field_22758 - 4,
                        method_46427() + field_22759, tint(accent, 0xFF));
            }

            int textColor = !isEnabled ? 0xFF64748B
                    : !hovered && !selected ? 0xFFCBD5E1 : 0xFFFFFFFF;
            ctx.method_27534(class_310.method_1551().field_1772,
                    method_25369(), method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, textColor);
        }

        /**
         * Keeps the color's RGB and replaces its alpha byte: tint(0xFFFF5252, 0x88) gives
         * 0x88FF5252.
         */
        private static int tint(int color, int alpha) {
            return (alpha << 24) | (color & 0xFFFFFF);
        }
    }
}
