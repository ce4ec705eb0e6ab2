/*
 * Shows a read-only tournament view for one event. fetchData requests the event's tournament JSON
 * on HttpExecutor, and parse builds fresh match and standings collections off to the side. The
 * result is posted through field_22787.execute and applied only if its sequence number is still
 * the newest. method_25394 draws a header, then either the standings plus the current round or
 * every round block in side-then-round order, clipped and shifted by scrollOffset. Wheel input
 * feeds scrollVelocity, which tickScroll decays and clamps each frame, while the press, drag and
 * release handlers set scrollOffset directly from the scrollbar. method_25393 re-fetches every 30
 * seconds once a snapshot is on screen.
 */
package net.velneza.leaderboard;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Read-only viewer for an event's tournament bracket / Swiss pairings.
 * Data is fetched from {@code GET /api/events/:id/tournament}.
 *
 * The panel is sized from the actual GUI scale by {@link #method_25426()}, and
 * the body (standings + rounds) scrolls with the mouse wheel for tournaments
 * with many rounds.
 */
public class EventBracketScreen extends class_437 {

    // Sized from the live GUI scale in method_25426(); conservative defaults.
    private int panelW = 400;
    /**
     * Both panel sizes are recomputed in method_25426, which clamps the width to 380..540 and the
     * height to 280..420.
     */
    private int panelH = 300;
    /**
     * Vertical step per match row. The card background is only ROW_H - 4 pixels tall, so
     * consecutive cards are separated by a 4 px gap.
     */
    private static final int ROW_H = 20;

    private final String eventId;
    private final String eventName;
    private final class_437 parentScreen;

    /**
     * Starts true so the first method_25426 call triggers a fetch. It stays true until a response
     * or an error is applied.
     */
    private boolean loading = true;
    private boolean refreshing = false;
    private String errorMessage = null;
    private String refreshWarning = null;
    /**
     * Incremented by every fetchData call. A response is applied only while its captured number
     * still equals this one. For example, if requests 1 and 2 are both in flight and 1 answers
     * last, it is dropped because 1 != 2.
     */
    private long requestSequence = 0;
    /**
     * Sequence of the last response or error actually applied. Anything older than it is ignored.
     */
    private long appliedRequestSequence = 0;

    private String bracketType = "";
    private String format = "";
    private String status = "";
    private int currentRound = 0;
    /**
     * An empty value hides the champion banner. It is also one of the three checks that decide
     * whether any data has been shown yet.
     */
    private String winnerName = "";

    // Matches grouped by "bracketSide#round", e.g. "winners#1" or "grand_final#1".
    private final Map<String, List<Match>> rounds = new LinkedHashMap<>();
    /**
     * Kept in server order. The rank drawn for a row is its position in this list, starting at 1.
     */
    private final List<Standing> standings = new ArrayList<>();

    // Vertical scrolling over the body content.
    private float scrollOffset = 0;
    /**
     * Pixels added to scrollOffset on each tickScroll call while the scrollbar is not being
     * dragged.
     */
    private float scrollVelocity = 0;

    // Draggable scrollbar state.
    private boolean draggingScrollbar = false;
    /**
     * Mouse y and offset captured when a drag starts. Drag movement is measured from these, not
     * frame to frame.
     */
    private float dragStartMouseY = 0;
    private float dragStartScrollOffset = 0;
    /**
     * Lowercase hex with no dashes, the same form norm produces, so it can be compared directly
     * with match and standing UUIDs. Empty disables all highlighting.
     */
    private String myUuid = "";

    // Reveal animation — newly fetched blocks (standings + each round block)
    // stagger in one after another.
    private long revealStart = 0;
    /**
     * A revealStart of 0 disables the animation entirely, which blockReveal treats as fully shown.
     */
    private static final float BLOCK_STAGGER_MS = 70;
    private static final float BLOCK_FADE_MS = 260;
    /**
     * Zero means the timer is not yet started. The first eligible tick sets it, so the first auto
     * refresh comes 30 s after data appears.
     */
    private long lastAutoRefreshMs = 0;
    private static final long AUTO_REFRESH_INTERVAL_MS = 30_000L;

    /**
     * One pairing as parsed from the response. The UUID fields are normalised by norm, and
     * bracketSide plus round decide which block it lands in.
     */
    public static class Match {
        public String p1 = "", p2 = "";
        public String p1Uuid = "", p2Uuid = "";
        public String winnerUuid = "", winnerName = "";
        /**
         * parse overwrites this with the response's status string, or "" when the field is absent.
         */
        public String status = "pending"; // e.g. pending | bye
        public String score = "";
        public String bracketSide = ""; // winners | losers | grand_final | other
        public int round = 1;
        public int bestOf = 1;
    }

    /**
     * One Swiss/round-robin row. Missing or non-numeric numbers become 0 through intOf.
     */
    public static class Standing {
        public String name = "", uuid = "";
        public int points, wins, losses;
    }

    /**
     * The title text is built from eventName once, here. Later changes to the event are not
     * reflected in it.
     */
    public EventBracketScreen(String eventId, String eventName, class_437 parentScreen) {
        super(class_2561.method_43470("Bracket — " + eventName));
        this.eventId = eventId;
        this.eventName = eventName;
        this.parentScreen = parentScreen;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Cached here so render-time comparisons don't reformat the player's UUID every frame.
        if (field_22787 != null && field_22787.field_1724 != null)
            myUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        // Resize from the live GUI scale so the panel adapts at any scale.
        panelW = Math.max(380, Math.min(540, (int) (field_22789 * 0.76f)));
        // Example: a 640 x 360 scaled screen gives 486 x 295, both within their clamps. A 400-wide
        // screen hits the 380 floor, and the panel then fills nearly the whole width.
        panelH = Math.max(280, Math.min(420, (int) (field_22790 * 0.82f)));

        // Centring origin. The same formula is repeated in the render and mouse handlers so their
        // hit areas line up with what is drawn.
        int px = (field_22789 - panelW) / 2, py = (field_22790 - panelH) / 2;

        // Close button
        method_37063(class_4185.method_46430(class_2561.method_43470("×"), b -> method_25419())
                .method_46434(px + panelW - 22, py + 6, 16, 16).method_46431());
        // Manual refresh button
        method_37063(class_4185.method_46430(class_2561.method_43470("↻"), b -> fetchData())
                .method_46434(px + panelW - 42, py + 6, 16, 16).method_46431());

        // Fetches only while still loading and error-free. A later call after data or an error has
        // been applied does not refetch, which leaves the ↻ button as the retry path.
        if (loading && errorMessage == null) fetchData();
    }

    @Override
    public void method_25419() {
        // Hands control back to the screen that opened this one, falling back to the default close
        // when there is none.
        if (field_22787 != null && parentScreen != null) field_22787.method_1507(parentScreen);
        else super.method_25419();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Auto refresh is suspended during the first load and while an error replaces the body. A
        // refresh warning does not stop it, because errorMessage stays null in that case.
        if (loading || errorMessage != null) return;
        long now = System.currentTimeMillis();
        if (lastAutoRefreshMs == 0) lastAutoRefreshMs = now;
        // A manual ↻ press does not reset this timer, so an auto refresh can follow soon after
        // one.
        if (now - lastAutoRefreshMs >= AUTO_REFRESH_INTERVAL_MS) {
            lastAutoRefreshMs = now;
            fetchData();
        }
    }

    private void fetchData() {
        // Capturing the number before going async lets the callbacks tell whether a newer request
        // has since been issued.
        long sequence = ++requestSequence;
        // The same three emptiness checks are used in setError and parse. A tournament that
        // answered with no matches, no standings and no winner is treated as an initial load
        // again, so the next refresh shows the loading text.
        boolean initialLoad = rounds.isEmpty() && standings.isEmpty() && winnerName.isEmpty();
        if (initialLoad) {
            loading = true;
            errorMessage = null;
        } else {
            refreshing = true;
            refreshWarning = null;
        }
        // The network call and JSON parsing run on HttpExecutor.INSTANCE. All screen state is
        // changed later, inside field_22787.execute.
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = net.velneza.config.VelneZaConfig.getResolvedLoupGarouBackendUrl();
                // Strips a trailing game-specific API path so the tournament path can be appended
                // to the bare host. A trailing slash is removed next to avoid a double slash.
                if (baseUrl.endsWith("/api/loupgarou")) baseUrl = baseUrl.replace("/api/loupgarou", "");
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

                // An empty header is sent when no session key is set.
                String sessionKey = net.velneza.network.BackendSync.activeSessionKey;
                HttpRequest req = net.velneza.util.VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(baseUrl + "/api/events/" + eventId + "/tournament"))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .timeout(Duration.ofSeconds(6)).GET().build();
                HttpResponse<String> resp = net.velneza.util.SharedHttpClient.INSTANCE.send(req,
                        HttpResponse.BodyHandlers.ofString());

                boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
                // A 404 gets its own message because it means the event has no tournament, rather
                // than a failure.
                if (resp.statusCode() == 404) {
                    setError(sequence, isEn ? "No tournament configured for this event."
                            : "Aucun tournoi configuré pour cet événement.");
                    return;
                }
                if (resp.statusCode() != 200) {
                    setError(sequence, (isEn ? "Server error (HTTP " : "Erreur serveur (HTTP ") + resp.statusCode() + ")");
                    return;
                }

                // A body that is not a JSON object throws here and is reported through the generic
                // message in the catch below.
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(resp.body()).getAsJsonObject();
                parse(sequence, json);
            } catch (Exception e) {
                // Any exception, including timeouts and a non-numeric round field inside parse,
                // ends up here with one generic message.
                setError(sequence, net.velneza.util.LanguageUtil.isEnglish()
                        ? "Bracket unavailable — try again." : "Bracket indisponible — réessayez.");
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    private void setError(long sequence, String msg) {
        // Without field_22787 the error is dropped, and loading or refreshing stays set.
        if (field_22787 == null) return;
        field_22787.execute(() -> {
            // Stale results are ignored so an older failure can't overwrite newer data or a newer
            // error.
            if (sequence < appliedRequestSequence || sequence != requestSequence) return;
            appliedRequestSequence = sequence;
            // With nothing shown yet, the error replaces the body. Otherwise the old data stays
            // visible and only the "!" marker appears in the header.
            if (rounds.isEmpty() && standings.isEmpty() && winnerName.isEmpty()) {
                errorMessage = msg;
                loading = false;
                refreshing = false;
            } else {
                refreshWarning = msg;
                refreshing = false;
            }
        });
    }

    // -----------------------------------------------------------------------
    //  Parsing (matches GET /api/events/:id/tournament response shape)
    // -----------------------------------------------------------------------
    private void parse(long sequence, com.google.gson.JsonObject json) {
        // Builds into local collections so the displayed rounds and standings are never
        // half-updated while the worker thread is still reading JSON.
        Map<String, List<Match>> parsedRounds = new LinkedHashMap<>();
        List<Standing> parsedStandings = new ArrayList<>();
        String bType = str(json, "bracket_type"), fmt = str(json, "format"), st = str(json, "status");
        // A current_round that is present but not numeric throws from getAsInt. fetchData's catch
        // then reports it as the generic error.
        int round = json.has("current_round") && !json.get("current_round").isJsonNull() ? json.get("current_round").getAsInt() : 0;
        String champion = str(json, "winner_name");
        if (json.has("matches") && json.get("matches").isJsonArray()) {
            for (com.google.gson.JsonElement el : json.getAsJsonArray("matches")) {
                if (!el.isJsonObject()) continue;
                com.google.gson.JsonObject m = el.getAsJsonObject();
                Match match = new Match();
                // Empty names become "—" so a blank slot still shows something in the card.
                match.p1 = orDash(str(m, "player1_name"));
                match.p2 = orDash(str(m, "player2_name"));
                // UUIDs are normalised to the same form as myUuid so self and winner checks are
                // simple string equality.
                match.p1Uuid = norm(str(m, "player1_uuid"));
                match.p2Uuid = norm(str(m, "player2_uuid"));
                match.winnerUuid = norm(str(m, "winner_uuid"));
                match.winnerName = str(m, "winner_name");
                match.status = str(m, "status");
                match.score = str(m, "score");
                match.bestOf = m.has("best_of") && !m.get("best_of").isJsonNull() ? m.get("best_of").getAsInt() : 1;
                String side = str(m, "bracket_side");
                match.bracketSide = side == null ? "" : side;
                int r = m.has("round") && !m.get("round").isJsonNull() ? m.get("round").getAsInt() : 1;
                match.round = r;
                // Key example: side "losers", round 2 gives "losers#2". A match with no side and
                // no round gives "#1".
                parsedRounds.computeIfAbsent(match.bracketSide + "#" + r, k -> new ArrayList<>()).add(match);
            }
        }
        if (json.has("swiss_standings") && json.get("swiss_standings").isJsonArray()) {
            for (com.google.gson.JsonElement el : json.getAsJsonArray("swiss_standings")) {
                if (!el.isJsonObject()) continue;
                com.google.gson.JsonObject s = el.getAsJsonObject();
                Standing st2 = new Standing();
                st2.name = str(s, "player_name");
                st2.uuid = norm(str(s, "player_uuid"));
                st2.points = intOf(s, "points");
                st2.wins = intOf(s, "wins");
                st2.losses = intOf(s, "losses");
                parsedStandings.add(st2);
            }
        }
        // As in setError, a parsed result is discarded when field_22787 is null.
        if (field_22787 == null) return;
        field_22787.execute(() -> {
            if (sequence < appliedRequestSequence || sequence != requestSequence) return;
            appliedRequestSequence = sequence;
            // Only the first snapshot resets the scroll position and restarts the reveal
            // animation. Periodic refreshes swap data in place without replaying it.
            boolean firstSnapshot = rounds.isEmpty() && standings.isEmpty() && winnerName.isEmpty();
            bracketType = bType; format = fmt; status = st;
            currentRound = round; winnerName = champion;
            rounds.clear(); rounds.putAll(parsedRounds);
            standings.clear(); standings.addAll(parsedStandings);
            if (firstSnapshot) { scrollOffset = 0; scrollVelocity = 0; revealStart = System.currentTimeMillis(); }
            // Clears every status flag at once, so a successful refresh also removes an earlier
            // "!" warning.
            loading = false; refreshing = false; refreshWarning = null; errorMessage = null;
        });
    }

    // -----------------------------------------------------------------------
    //  Rendering
    // -----------------------------------------------------------------------
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        // Same centring as method_25426, recomputed every frame.
        int px = (field_22789 - panelW) / 2, py = (field_22790 - panelH) / 2;

        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, px, py, panelW, panelH, 8, 0xDD0B0F1A);
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 8,
                0x00000000, 0x4038BDF8, 1);

        // Header
        ctx.method_51433(field_22793, "§6🏆 " + (isEn ? "Tournament Bracket" : "Arbre du Tournoi")
                + " §7— §f" + truncate(eventName, 28), px + 10, py + 10, 0xFFFFFFFF, false);
        String meta = (format.isEmpty() ? "" : "§7" + format + " ")
                + (bracketType.isEmpty() ? "" : "§8· §b" + prettyBracket(bracketType, isEn))
                + (status.isEmpty() ? "" : " §8· §7" + prettyStatus(status, isEn));
        ctx.method_51433(field_22793, meta, px + 10, py + 24, 0xFFAAAAAA, false);

        // Header indicator: ↻ while a refresh is in flight, otherwise "!" if the last refresh
        // failed with data still shown.
        if (refreshing)
            ctx.method_51433(field_22793, "§7↻", px + panelW - 56, py + 10, 0xFF94A3B8, false);
        else if (refreshWarning != null)
            ctx.method_51433(field_22793, "§6!", px + panelW - 56, py + 10, 0xFFF59E0B, false);

        // The body starts 38 px below the panel top, under the two header lines.
        int contentTop = py + 38, contentBottom = py + panelH - 10;

        // The loading and error states draw only a centred message and skip scrolling entirely.
        if (loading) {
            ctx.method_25300(field_22793, isEn ? "Loading bracket..." : "Chargement de l'arbre...",
                    px + panelW / 2, contentTop + 40, 0xFFAAAAAA);
            super.method_25394(ctx, mx, my, delta);
            return;
        }
        if (errorMessage != null) {
            ctx.method_25300(field_22793, "§c" + errorMessage, px + panelW / 2, contentTop + 40, 0xFFFF6666);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        // Champion banner
        if (!winnerName.isEmpty()) {
            ctx.method_51433(field_22793, "§e🥇 " + (isEn ? "Champion: " : "Champion : ") + "§f§l" + winnerName,
                    px + 10, contentTop, 0xFFFFD700, false);
            // With the banner, the body starts at 52 instead of 38. The mouse handlers and
            // tickScroll repeat that 38/52 choice so their geometry matches.
            contentTop += 14;
        }

        // Runs once per rendered frame, so wheel momentum decays per frame rather than per unit of
        // time.
        tickScroll();
        int viewportH = contentBottom - contentTop;
        int totalH = contentHeight();
        // Zero when the content fits, which hides the scrollbar and disables dragging.
        float maxScroll = Math.max(0, totalH - viewportH);
        // Clip so standings + rounds scroll together inside the panel.
        ctx.method_44379(px + 4, contentTop, px + panelW - 4, contentBottom);
        // The content starts above contentTop by the scroll amount. Rows scrolled above the top
        // are clipped away.
        int y = contentTop - Math.round(scrollOffset);

        // The layout chosen here must match the branch in contentHeight, or scrolling limits drift
        // from what is drawn.
        if (isSwissLike(bracketType)) {
            // Swiss/round robin: just the standings, then ONLY the current Round.
            y = renderStandings(ctx, px, y, isEn);
            y += 6;
            y = renderRounds(ctx, px, y, isEn, true);
        } else {
            // Single/double elimination: the whole bracket, one card per round.
            y = renderRounds(ctx, px, y, isEn, false);
        }

        // Ends the clip so the scrollbar and empty-state text draw unclipped.
        ctx.method_44380();

        // Scrollbar on the right edge.
        if (maxScroll > 0) {
            // The track is drawn 7 px in from the right edge. The click test in method_25402 uses
            // a wider area starting 14 px in.
            int trackX = px + panelW - 7, trackY = contentTop, trackW = 4, trackH = viewportH;
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, trackX, trackY, trackW, trackH, 2, 0x30FFFFFF);
            // The thumb is proportional to the visible share, with an 18 px minimum. Example:
            // viewport 200 and content 400 give a 100 px thumb.
            int thumbH = Math.max(18, Math.round(viewportH * (float) viewportH / totalH));
            // Example: with scrollOffset at half of maxScroll, the thumb sits halfway along the
            // free track length trackH - thumbH.
            int thumbY = trackY + Math.round((trackH - thumbH) * (scrollOffset / maxScroll));
            boolean hovThumb = mx >= trackX - 2 && mx <= trackX + trackW + 2 && my >= thumbY && my <= thumbY + thumbH;
            int thumbCol = draggingScrollbar ? 0xFF38BDF8 : hovThumb ? 0xDD38BDF8 : 0x9038BDF8;
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, trackX - 1, thumbY, trackW + 2, thumbH, 2, thumbCol, 0x40FFFFFF, 1);
        }

        // Drawn over the body when the response had neither matches nor standings.
        if (rounds.isEmpty() && standings.isEmpty())
            ctx.method_25300(field_22793, isEn ? "Bracket not generated yet." : "Bracket pas encore généré.",
                    px + panelW / 2, contentTop + 30, 0xFFAAAAAA);

        super.method_25394(ctx, mx, my, delta);
    }

    private int renderStandings(class_332 ctx, int px, int y, boolean isEn) {
        // The standings heading takes stagger slot 0, the same slot as the first round block.
        float reveal = blockReveal(0);
        // Before the slot starts, only the heading's 13 px is stepped over.
        if (reveal <= 0) return y + 13;
        int slide = (int) ((1f - reveal) * 10);
        ctx.method_51433(field_22793, "§b" + (isEn ? "Standings" : "Classement"), px + 10 + slide, y,
                withAlpha(0xFF66DDFF, reveal), false);
        y += 13;
        if (standings.isEmpty()) {
            ctx.method_51433(field_22793, "§7" + (isEn ? "No standings yet." : "Pas encore de classement."), px + 14 + slide, y,
                    withAlpha(0xFFAAAAAA, reveal), false);
            return y + 12;
        }
        int rank = 1;
        for (Standing s : standings) {
            // Row n uses slot n - 1, so the standings rows cascade in alongside the round blocks.
            float rowReveal = blockReveal(rank - 1);
            if (rowReveal > 0) {
                int rowSlide = (int) ((1f - rowReveal) * 10);
                boolean self = !myUuid.isEmpty() && myUuid.equals(s.uuid);
                // The top three get medal glyphs. Later ranks show "#n".
                String medal = rank == 1 ? "§e🥇" : rank == 2 ? "§7🥈" : rank == 3 ? "§6🥉" : "§7#" + rank;
                String row = medal + " " + (self ? "§b" : "§f") + truncate(s.name, 18)
                        + " §8— §e" + s.points + " pts §7(" + s.wins + "V/" + s.losses + "D)";
                ctx.method_51433(field_22793, row, px + 14 + rowSlide, y,
                        withAlpha(self ? 0xFF7DD3FC : 0xFFDDDDDD, rowReveal), false);
            }
            // y advances even for rows not yet revealed, so visible rows keep their final
            // positions.
            y += 12;
            rank++;
        }
        return y;
    }

    /**
     * Display order of bracket sides: "winners" and "" give 0, "losers" 1, "grand_final" 2, and
     * any other side 3.
     */
    private static int sideRank(String side) {
        if ("winners".equals(side) || side.isEmpty()) return 0;
        if ("losers".equals(side)) return 1;
        if ("grand_final".equals(side)) return 2;
        return 3;
    }

    /** Round blocks ordered winners-before-losers, rounds ascending. */
    private List<String> orderedBlockKeys() {
        // Copied so sorting doesn't disturb the map's insertion order. Example: "losers#1",
        // "winners#2", "grand_final#1", "winners#1" sort to winners#1, winners#2, losers#1,
        // grand_final#1.
        List<String> keys = new ArrayList<>(rounds.keySet());
        keys.sort((a, b) -> {
            String sa = a.substring(0, a.indexOf('#')), sb = b.substring(0, b.indexOf('#'));
            // Rounds compare as integers, so round 10 sorts after round 9 rather than after round
            // 1.
            int ra = Integer.parseInt(a.substring(a.indexOf('#') + 1));
            int rb = Integer.parseInt(b.substring(b.indexOf('#') + 1));
            int d = Integer.compare(sideRank(sa), sideRank(sb));
            return d != 0 ? d : Integer.compare(ra, rb);
        });
        return keys;
    }

    /** Renders round cards (optionally only the current round). Returns the new y. */
    private int renderRounds(class_332 ctx, int px, int y, boolean isEn, boolean currentOnly) {
        // Blocks are re-sorted on every frame this is called.
        List<String> keys = orderedBlockKeys();
        int blockIndex = 0;
        for (String key : keys) {
            String side = key.substring(0, key.indexOf('#'));
            int r = Integer.parseInt(key.substring(key.indexOf('#') + 1));
            // When currentRound is 0, no round filter applies, so every block is shown even in
            // current-only mode.
            if (currentOnly && currentRound > 0 && r != currentRound) continue;
            List<Match> ms = rounds.get(key);
            if (ms == null || ms.isEmpty()) continue;
            // The slot counter advances only for blocks that pass the filters, so shown blocks
            // stagger with no gaps.
            float reveal = blockReveal(blockIndex++);
            // A block whose slot hasn't started draws nothing and adds no height this frame.
            if (reveal <= 0) continue;
            int slide = (int) ((1f - reveal) * 10);
            // The grand final is never marked as current, even when its round number equals
            // currentRound.
            boolean isCurrent = (r == currentRound && !"grand_final".equals(side));
            String label = blockLabel(side, r, keys, isEn);
            int labelColor = withAlpha(isCurrent ? pulseColor() : 0xFFD98CFF, reveal);
            ctx.method_51433(field_22793, (isCurrent ? "§d▶ " : "§d") + label, px + 10 + slide, y, labelColor, false);
            y += 13;
            // Match rows share their block's reveal and slide, so a card fades in as one piece.
            for (Match m : ms) y = renderMatch(ctx, px, y, m, isEn, reveal, slide);
            y += 4;
        }
        return y;
    }

    /** Staggered reveal: block 0 animates first, each next one BLOCK_STAGGER_MS later. */
    private float blockReveal(int blockIndex) {
        // A revealStart of 0 means no animation is running, so everything is fully visible.
        if (revealStart == 0) return 1f;
        // Example: block 2 at 300 ms after the start gives 300 - 140 = 160 ms elapsed. Then t ≈
        // 0.615 and the reveal is 1 - 0.385³ ≈ 0.94.
        float elapsed = (System.currentTimeMillis() - revealStart) - blockIndex * BLOCK_STAGGER_MS;
        if (elapsed <= 0) return 0f;
        if (elapsed >= BLOCK_FADE_MS) return 1f;
        float t = elapsed / BLOCK_FADE_MS;
        return 1f - (1f - t) * (1f - t) * (1f - t); // ease-out cubic
    }

    /** Opaque 0xAARRGGBB color whose green channel pulses over a 1.6 s cycle. */
    private int pulseColor() {
        // phase runs 0..1 over each 1600 ms of wall-clock time.
        double phase = (System.currentTimeMillis() % 1600) / 1600.0;
        float t = (float) ((Math.sin(phase * Math.PI * 2) + 1.0) / 2.0);
        // Green swings between 140 and 220. At phase 0, sin is 0, so t = 0.5 and green is 180.
        int g = (int) (140 + t * 80);
        // 0xFFFF0000 supplies full alpha and red, and 0xFF supplies full blue.
        return 0xFFFF0000 | (g << 8) | 0xFF;
    }

    private static int withAlpha(int color, float factor) {
        // Scales the colour's existing alpha by the factor clamped to 0..1. Example: 0xFF30A0FF
        // with 0.2 gives alpha 51, i.e. 0x3330A0FF.
        int a = (int) (((color >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** "Semi-finals", "Final"… inferred from the deepest round across all blocks. */
    private String blockLabel(String side, int round, List<String> keys, boolean isEn) {
        // A grand-final round of 2 or more is labelled as the reset match.
        if ("grand_final".equals(side)) {
            return round >= 2 ? (isEn ? "Grand final (reset)" : "Grande finale (reset)")
                    : (isEn ? "Grand final" : "Grande finale");
        }
        if ("winners".equals(side)) return (isEn ? "Winners round " : "Gagnants — manche ") + round;
        if ("losers".equals(side)) return (isEn ? "Losers round " : "Perdants — manche ") + round;
        // Other sides: name by proximity to the final.
        int last = 1;
        for (String k : keys) {
            int r = Integer.parseInt(k.substring(k.indexOf('#') + 1));
            if (r > last) last = r;
        }
        // This proximity naming is reached for "" and other unnamed sides, since "winners" and
        // "losers" returned above.
        List<Match> ms = rounds.get(side + "#" + round);
        int count = ms == null ? 0 : ms.size();
        // Names need both a matching match count and a matching distance from the last round.
        // Example: with last = 3, a round 2 holding 2 matches is "Semi-finals", while a round 2
        // holding 3 matches falls back to "Round 2".
        if (count == 1 && round == last) return isEn ? "Final" : "Finale";
        if (count == 2 && round == last - 1) return isEn ? "Semi-finals" : "Demi-finales";
        if (count == 4 && round == last - 2) return isEn ? "Quarter-finals" : "Quarts de finale";
        return (isEn ? "Round " : "Manche ") + round;
    }

    private int renderMatch(class_332 ctx, int px, int y, Match m, boolean isEn, float reveal, int slide) {
        // An empty winnerUuid marks neither side as the winner.
        boolean p1Won = !m.winnerUuid.isEmpty() && m.winnerUuid.equals(m.p1Uuid);
        boolean p2Won = !m.winnerUuid.isEmpty() && m.winnerUuid.equals(m.p2Uuid);
        boolean mine = !myUuid.isEmpty() && (myUuid.equals(m.p1Uuid) || myUuid.equals(m.p2Uuid));
        // The pulsing border appears only on the viewer's own match, and only when its status is
        // "pending".
        boolean live = "pending".equalsIgnoreCase(m.status) && mine;
        // right carries the same slide as left, so the whole card shifts during the reveal.
        int left = px + 10 + slide, right = px + panelW - 14 + slide;
        // Card background: faint white wash, a stronger blue one on the player's own match.
        ctx.method_25294(left, y - 1, right, y + ROW_H - 5, withAlpha(mine ? 0xFF30A0FF : 0xFFFFFFFF, reveal * (mine ? 0.20f : 0.13f)));
        // Only the player's own match gets a border: pulsing while pending, steady blue otherwise.
        if (mine) {
            // Border alpha is kept below the card text's: 55% of the reveal for a pending match,
            // 35% otherwise.
            int border = live ? withAlpha(pulseColor(), reveal * 0.55f) : withAlpha(0xFF30A0FF, reveal * 0.35f);
            // The 16 px height equals the card background height, ROW_H - 4.
            ctx.method_49601(left, y - 1, right - left, 16, border);
        }
        String l = (p1Won ? "§a✔ " : "§f") + truncate(m.p1, 14), r = (p2Won ? "§a✔ " : "§f") + truncate(m.p2, 14);
        // Centre text priority: a bye label, then the score when present, then "BO3" when bestOf
        // is 3, else "vs".
        String mid = "bye".equalsIgnoreCase(m.status) ? "§7" + (isEn ? "bye" : "exempt")
                : (m.score != null && !m.score.isEmpty() ? "§e" + m.score : (m.bestOf == 3 ? "§dBO3" : "§8vs"));
        int textColor = withAlpha(0xFFFFFFFF, reveal);
        ctx.method_51433(field_22793, l, left + 4, y + 2, textColor, false);
        ctx.method_25300(field_22793, mid, (left + right) / 2, y + 2, withAlpha(0xFFAAAAAA, reveal));
        // Formatting codes are stripped before measuring so the right name is aligned by its
        // visible width only.
        int rw = field_22793.method_1727(r.replaceAll("§.", ""));
        ctx.method_51433(field_22793, r, right - 6 - rw, y + 2, textColor, false);
        return y + ROW_H;
    }

    // -----------------------------------------------------------------------
    //  Mouse wheel scrolling over the body content
    // -----------------------------------------------------------------------
    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // Wheel input counts anywhere over the panel, not only over the body.
        int px = (field_22789 - panelW) / 2, py = (field_22790 - panelH) / 2;
        if (mx >= px && mx <= px + panelW && my >= py && my <= py + panelH) {
            // One wheel notch (vAmount 1) adds -24 px/frame of velocity, which tickScroll then
            // decays.
            scrollVelocity -= (float) vAmount * 24f; // wheel up = scroll up
            return true;
        }
        return super.method_25401(mx, my, hAmount, vAmount);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int px = (field_22789 - panelW) / 2, py = (field_22790 - panelH) / 2;
        // Recomputes the body top as method_25394 does: 38 px, or 52 px when the champion banner
        // is shown.
        int contentTop = py + (winnerName.isEmpty() ? 38 : 52);
        int contentBottom = py + panelH - 10;
        int viewportH = contentBottom - contentTop;
        int totalH = contentHeight();
        float maxScroll = Math.max(0, totalH - viewportH);
        if (maxScroll > 0 && button == 0) {
            // The hit area spans from 14 px in from the panel's right edge to the edge itself,
            // over the body height.
            int trackX = px + panelW - 10;
            if (mx >= trackX - 4 && mx <= px + panelW && my >= contentTop && my <= contentBottom) {
                int thumbH = Math.max(18, Math.round(viewportH * (float) viewportH / totalH));
                int thumbY = contentTop + Math.round((viewportH - thumbH) * (scrollOffset / maxScroll));
                // Grabbing the thumb keeps the current offset and only records the drag anchor.
                if (my >= thumbY && my <= thumbY + thumbH) {
                    draggingScrollbar = true;
                    dragStartMouseY = (float) my;
                    dragStartScrollOffset = scrollOffset;
                } else {
                    // Clicking the track centres the thumb on the cursor. Example: viewport 200,
                    // thumb 100 and a click 150 px below contentTop give (150 - 50) / 100 = 1.0,
                    // which scrolls to the bottom.
                    float ratio = (float) (my - contentTop - thumbH / 2.0) / (viewportH - thumbH);
                    scrollOffset = Math.max(0, Math.min(maxScroll, ratio * maxScroll));
                    scrollVelocity = 0;
                    // A track click also starts a drag, so the user can keep moving the thumb
                    // without releasing.
                    draggingScrollbar = true;
                    dragStartMouseY = (float) my;
                    dragStartScrollOffset = scrollOffset;
                }
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double deltaX, double deltaY) {
        // While dragging, every drag event is consumed here and never reaches the superclass.
        if (draggingScrollbar) {
            int py = (field_22790 - panelH) / 2;
            int contentTop = py + (winnerName.isEmpty() ? 38 : 52);
            int contentBottom = py + panelH - 10;
            int viewportH = contentBottom - contentTop;
            int totalH = contentHeight();
            float maxScroll = Math.max(0, totalH - viewportH);
            if (maxScroll > 0) {
                int thumbH = Math.max(18, Math.round(viewportH * (float) viewportH / totalH));
                float trackScrollableH = viewportH - thumbH;
                // Guards the division below for a thumb that fills the whole track.
                if (trackScrollableH > 0) {
                    float deltaDrag = (float) (my - dragStartMouseY);
                    // Maps thumb travel to content travel. Example: with 100 px of free track and
                    // maxScroll 200, a 25 px drag moves the content by 50 px.
                    float offsetDelta = (deltaDrag / trackScrollableH) * maxScroll;
                    scrollOffset = Math.max(0, Math.min(maxScroll, dragStartScrollOffset + offsetDelta));
                    scrollVelocity = 0;
                }
            }
            return true;
        }
        return super.method_25403(mx, my, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Ends a scrollbar drag and consumes the release. Other releases pass to the superclass.
        if (draggingScrollbar) { draggingScrollbar = false; return true; }
        return super.method_25406(mx, my, button);
    }

    private void tickScroll() {
        // Momentum is applied only when not dragging. Velocity is multiplied by 0.82 each frame
        // and zeroed below 0.05, so -24 becomes -19.68 on the first frame.
        if (!draggingScrollbar) { scrollVelocity *= 0.82f; if (Math.abs(scrollVelocity) < 0.05f) scrollVelocity = 0; scrollOffset += scrollVelocity; }
        int contentTop = (field_22790 - panelH) / 2 + (winnerName.isEmpty() ? 38 : 52);
        int contentBottom = (field_22790 - panelH) / 2 + panelH - 10;
        // Recomputed every frame so the clamp follows content that shrinks or grows after a
        // refresh.
        float max = Math.max(0, contentHeight() - (contentBottom - contentTop));
        // Hitting either end also kills the velocity, so there is no bounce and no stored
        // momentum.
        if (scrollOffset < 0) { scrollOffset = 0; scrollVelocity = 0; }
        if (scrollOffset > max) { scrollOffset = max; scrollVelocity = 0; }
    }

    private int contentHeight() {
        // Must reproduce the render layout pixel for pixel, since scroll limits and thumb size
        // come from it.
        int h = 0;
        if (isSwissLike(bracketType)) {
            // Standings take a 13 px heading, 12 px per row (at least one row for the "no
            // standings" line), and the 6 px gap added before the rounds.
            h += 13 + Math.max(1, standings.size()) * 12 + 6;
            // Only the current Round's card is shown for Swiss/round robin.
            List<String> keys = orderedBlockKeys();
            for (String key : keys) {
                int r = Integer.parseInt(key.substring(key.indexOf('#') + 1));
                if (currentRound > 0 && r != currentRound) continue;
                List<Match> ms = rounds.get(key);
                if (ms == null || ms.isEmpty()) continue;
                // Each block takes a 13 px label, ROW_H per match and a 4 px gap, matching
                // renderRounds.
                h += 13 + ms.size() * ROW_H + 4;
            }
        } else {
            List<String> keys = orderedBlockKeys();
            for (String key : keys) {
                List<Match> ms = rounds.get(key);
                if (ms == null || ms.isEmpty()) continue;
                h += 13 + ms.size() * ROW_H + 4;
            }
        }
        // 8 px of bottom padding below the last block.
        return h + 8;
    }

    private static boolean isSwissLike(String bracketType) {
        // Case-insensitive. A null type counts as elimination.
        String b = bracketType == null ? "" : bracketType.toLowerCase();
        return b.equals("swiss") || b.equals("round_robin");
    }

    private static String prettyBracket(String raw, boolean isEn) {
        switch (raw == null ? "" : raw.toLowerCase()) {
            case "single_elimination": return isEn ? "Single elimination" : "Élimination simple";
            case "double_elimination": return isEn ? "Double elimination" : "Élimination double";
            case "swiss": return isEn ? "Swiss" : "Suisse";
            case "round_robin": return isEn ? "Round robin" : "Toutes rondes";
            case "pyramid": return isEn ? "Pyramid" : "Pyramide";
            // Unknown types are shown as-is with underscores turned into spaces.
            default: return raw == null ? "" : raw.replace('_', ' ');
        }
    }

    private static String prettyStatus(String raw, boolean isEn) {
        switch (raw == null ? "" : raw.toLowerCase()) {
            case "seeding": return isEn ? "seeding" : "tirage";
            case "ongoing": return isEn ? "ongoing" : "en cours";
            case "finished": return isEn ? "finished" : "terminé";
            // Unknown statuses pass through unchanged.
            default: return raw == null ? "" : raw;
        }
    }

    private static String orDash(String s) { return s != null && !s.isEmpty() ? s : "—"; }

    private String truncate(String s, int maxChars) {
        if (s == null) return "";
        // Example: a 20-character name with maxChars 14 becomes its first 13 characters plus "…".
        return s.length() <= maxChars ? s : s.substring(0, Math.max(1, maxChars - 1)) + "…";
    }

    /**
     * Null becomes "", so every UUID field compared elsewhere is non-null.
     */
    private static String norm(String uuid) { return uuid == null ? "" : uuid.replace("-", "").toLowerCase(); }

    private static String str(com.google.gson.JsonObject o, String f) {
        // Missing fields, JSON null and values getAsString rejects all yield "", so callers never
        // see null.
        if (o != null && o.has(f) && !o.get(f).isJsonNull()) {
            try { return o.get(f).getAsString(); } catch (Exception ignored) { }
        }
        return "";
    }

    private static int intOf(com.google.gson.JsonObject o, String f) {
        // A missing, null or non-numeric field yields 0 rather than an exception.
        if (o != null && o.has(f) && !o.get(f).isJsonNull()) {
            try { return o.get(f).getAsInt(); } catch (Exception ignored) { }
        }
        return 0;
    }

    /**
     * Fixed to false for this screen.
     */
    @Override public boolean method_25421() { return false; }
    /**
     * Left empty, so nothing is drawn here. The panel background comes from drawGlassRect in
     * method_25394.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { }
}
