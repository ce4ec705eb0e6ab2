/*
 * A client menu for PokeKart shows four tabs (play, leaderboard, stats, history) inside a centred
 * panel sized by layout(). PokeKartApiClient callbacks feed it: menu and queue state go into the
 * shared PokeKartState, which renderPlay and rebuildButtons read, while leaderboard, stats,
 * history and the active event stay in this screen's fields. rebuildButtons throws away and
 * recreates the footer and mode buttons whenever the tab, a mode or the shared state changes.
 * method_25393 polls sync and rebuilds when PokeKartState's update time moves. A queue join is
 * checked locally first: no running course and exactly one Revavroom.
 */
package net.velneza.pokekart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.parcours.ParcoursManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PokeKartMenuScreen extends class_437 {
    /**
     * Declaration order sets the left-to-right order of the tab buttons in method_25426.
     */
    private enum Tab { PLAY, LEADERBOARD, STATS, HISTORY }

    /**
     * Panel rectangle plus two rows inside it; layout() always puts tabY 36 and contentY 62 below
     * the panel top.
     */
    private record Layout(int x, int y, int width, int height, int tabY, int contentY) { }
    private final class_437 parent;
    private Tab tab = Tab.PLAY;
    /**
     * Stays null until the stats fetch returns; renderStats shows its empty message while null.
     */
    private JsonObject stats;
    /**
     * Starts empty rather than null, and array() never returns null, so renderRows can use it
     * before any reply arrives.
     */
    private JsonArray history = new JsonArray();
    private JsonArray leaderboard = new JsonArray();
    /**
     * Whole reply of fetchActiveEvent, replaced on each refresh even by null; renderPlay reads its
     * "active" flag and "event" object.
     */
    private JsonObject activeEvent;
    /**
     * One flag shared by every fetch: each refresh sets it and the callback clears it, and while
     * it is set the non-play tabs show a loading line instead of content.
     */
    private boolean loading;
    private String notice = "";
    /**
     * Wall-clock deadline in ms; setNotice sets it 3500 ms ahead and method_25394 stops drawing
     * the notice after it.
     */
    private long noticeUntil;
    /**
     * Pixel scroll offset shared by all tabs; renderRows clamps it to its own range, and
     * renderMapTable turns it into a row index by dividing by 18.
     */
    private float scroll;
    private class_4185 queueButton;
    private class_4185 leaveMatchButton;
    private class_4185 quickButton;
    private class_4185 competitiveButton;
    private class_4185 generalLeaderboardButton;
    private class_4185 competitiveLeaderboardButton;
    /**
     * Either "QUICK" or "COMPETITIVE"; the mode buttons set it, and rebuildButtons overwrites it
     * with the snapshot's queue mode while queued.
     */
    private String selectedQueueMode = "QUICK";
    /**
     * Either "general" or "competitive"; it is passed to fetchLeaderboard and picks the row format
     * in renderLeaderboard.
     */
    private String leaderboardMode = "general";
    /**
     * Makes the pending-reward check run once per screen instance even when method_25426 runs
     * again.
     */
    private boolean pendingRewardChecked;
    /**
     * Last PokeKartState.lastUpdateAtMs() value seen by method_25393, so a state change from any
     * source triggers one rebuild.
     */
    private long lastSeenStateUpdateMs;

    public PokeKartMenuScreen(class_437 parent) {
        super(class_2561.method_43470("PokeKart"));
        this.parent = parent;
    }

    /** Opens the PokeKart menu after a short delay on the client thread. */
    public static void openDeferred(class_437 parent) {
        class_310 client = class_310.method_1551();
        // Two hops: delayedExecutor runs the task on a background thread after 100 ms, then
        // client.execute passes the screen change to the client's own executor.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                .execute(() -> client.execute(() -> client.method_1507(new PokeKartMenuScreen(parent))));
    }

    @Override
    protected void method_25426() {
        // The reward check is two chained requests: claim is only sent when the first reply has
        // "pending" set to true, and the reward screen only opens when the claim reply has both
        // "item" and "reel".
        if (!pendingRewardChecked) {
            pendingRewardChecked = true;
            PokeKartApiClient.fetchPendingReward(pending -> {
                if (pending == null || !pending.has("pending") || !pending.get("pending").getAsBoolean()) {
                    return;
                }
                PokeKartApiClient.claimPendingReward(claimed -> {
                    if (field_22787 != null && claimed != null && claimed.has("item") && claimed.has("reel")) {
                        // The reward screen gets this menu as its parent, through the same
                        // method_1507 call openDeferred uses to show this menu.
                        field_22787.method_1507(new PokeKartRewardScreen(claimed, this));
                    }
                });
            });
        }
        method_37067();
        Layout layout = layout();
        // The four tabs share the panel width minus 24 px of padding, at least 42 px each; for a
        // 540 px panel that is 129 px per slot and 125 px per button after the 4 px gap.
        int tabW = Math.max(42, (layout.width - 24) / 4);
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            Tab target = tabs[i];
            method_37063(new PokeKartUi.HoloButton(layout.x + 8 + i * tabW, layout.tabY, tabW - 4, 20,
                    class_2561.method_43470(tabLabel(target, layout.width < 380)), b -> {
                // Switching tab resets scroll, fetches that tab's data and rebuilds the footer,
                // because each tab has a different set of footer buttons.
                tab = target;
                scroll = 0;
                refreshTab();
                rebuildButtons();
            }, 0xFF38BDF8, () -> tab == target));
        }
        rebuildButtons();
        // The tab buttons are added once here, while rebuildButtons adds the rest, so later
        // rebuilds only touch the footer widgets.
        refreshAll();
    }

    /**
     * Removes every footer widget it made last time, then adds the set for the current tab: two
     * mode buttons on the leaderboard tab; mode and queue buttons or a leave button on the play
     * tab; none on stats and history.
     */
    private void rebuildButtons() {
        if (queueButton != null) method_37066(queueButton);
        if (leaveMatchButton != null) method_37066(leaveMatchButton);
        if (quickButton != null) method_37066(quickButton);
        if (competitiveButton != null) method_37066(competitiveButton);
        if (generalLeaderboardButton != null) method_37066(generalLeaderboardButton);
        if (competitiveLeaderboardButton != null) method_37066(competitiveLeaderboardButton);
        // Each reference is cleared so a tab without one of these buttons does not keep a stale
        // reference that a later rebuild would remove again.
        queueButton = null;
        leaveMatchButton = null;
        quickButton = null;
        competitiveButton = null;
        generalLeaderboardButton = null;
        competitiveLeaderboardButton = null;
        Layout layout = layout();
        // The footer row sits 44 px above the panel bottom; the play tab's mode row is 24 px
        // higher still, at 68 px.
        int px = layout.x, footerTop = layout.y + layout.height - 44;
        if (tab == Tab.LEADERBOARD) {
            // Two buttons share the inner width, each capped at 160 px; a 540 px panel gives 508
            // available and 160 px buttons, a 340 px panel gives 308 and 150 px buttons.
            int available = Math.max(160, layout.width - 32), buttonW = Math.min(160, (available - 8) / 2);
            generalLeaderboardButton = method_37063(new PokeKartUi.HoloButton(px + 14, footerTop,
                    buttonW, 22, class_2561.method_43470(PokeKartI18n.tr("§b🌐 Général", "§b🌐 Overall")), b -> {
                leaderboardMode = "general"; scroll = 0; refreshTab(); rebuildButtons();
            }, 0xFF38BDF8, () -> "general".equals(leaderboardMode)));
            competitiveLeaderboardButton = method_37063(new PokeKartUi.HoloButton(px + 22 + buttonW,
                    footerTop, buttonW, 22, class_2561.method_43470(PokeKartI18n.tr("§d👑 Compétitif", "§d👑 Competitive")), b -> {
                leaderboardMode = "competitive"; scroll = 0; refreshTab(); rebuildButtons();
            }, 0xFFF472D0, () -> "competitive".equals(leaderboardMode)));
            return;
        }
        if (tab != Tab.PLAY) return;

        // The snapshot is captured once per rebuild and the lambdas below close over it, so
        // labels, counts and enabled flags only change on the next rebuild.
        PokeKartState.Snapshot snapshot = PokeKartState.get();
        if (snapshot.queueJoined) {
            // While queued the shown mode follows the server's queue, not the local choice.
            selectedQueueMode = snapshot.queueMode;
        }
        PokeKartState.MatchData match = snapshot.match;
        // With no match and no cup the player sees the queue controls; otherwise only the leave
        // button below, or nothing.
        if (match == null && snapshot.cup == null) {
            int modeTop = layout.y + layout.height - 68;
            // Since layout() never makes the panel narrower than 340 px, both clamps end at their
            // caps here: 106 px for quick and 136 px for ranked.
            int quickW = Math.min(106, Math.max(70, (layout.width - 48) / 2));
            int rankedW = Math.min(136, Math.max(82, layout.width - 36 - quickW));
            // The waiting-player count is added only when it is positive, so an empty queue shows
            // a bare label.
            String quickLabel = PokeKartI18n.tr("§b⚡ Rapide", "§b⚡ Quick")
                    + (snapshot.quickQueueCount > 0 ? " §7(" + snapshot.quickQueueCount + ")" : "");
            String rankedLabel = PokeKartI18n.tr("§d👑 Classé", "§d👑 Ranked")
                    + (snapshot.competitiveQueueCount > 0 ? " §7(" + snapshot.competitiveQueueCount + ")" : "");
            quickButton = method_37063(new PokeKartUi.HoloButton(px + 14, modeTop, quickW, 20,
                    class_2561.method_43470(quickLabel), b -> { selectedQueueMode = "QUICK"; rebuildButtons(); },
                    0xFF38BDF8, () -> "QUICK".equals(selectedQueueMode)));
            competitiveButton = method_37063(new PokeKartUi.HoloButton(px + 20 + quickW, modeTop, rankedW, 20,
                    class_2561.method_43470(rankedLabel), b -> { selectedQueueMode = "COMPETITIVE"; rebuildButtons(); },
                    0xFFF472D0, () -> "COMPETITIVE".equals(selectedQueueMode)));
            // field_22763 is false while queued, so the mode cannot change under a running search;
            // for ranked it is also false while ranked is closed.
            quickButton.field_22763 = !snapshot.queueJoined;
            competitiveButton.field_22763 = !snapshot.queueJoined && snapshot.rankedAvailable;
            // One button both joins and leaves: while queued it reads as leave, otherwise as a
            // search for the selected mode.
            String label = snapshot.queueJoined
                    ? PokeKartI18n.tr("§c✕ Quitter la file", "§c✕ Leave queue")
                    : "COMPETITIVE".equals(selectedQueueMode)
                    ? PokeKartI18n.tr("§d✦ Lancer Match Classé ✦", "§d✦ Find Ranked Match ✦")
                    : PokeKartI18n.tr("§b✦ Lancer Match Rapide ✦", "§b✦ Find Quick Match ✦");
            int accent = snapshot.queueJoined ? 0xFFEF4444 : 0xFF10B981;
            queueButton = method_37063(new PokeKartUi.HoloButton(px + 14, footerTop, layout.width - 28, 22,
                    class_2561.method_43470(label), b -> toggleQueue(), accent, () -> snapshot.queueJoined));
            // Leaving is always allowed; joining needs PokeKartManager.canJoinQueue(), at least
            // one map and the selected mode being open.
            queueButton.field_22763 = snapshot.queueJoined
                    || (PokeKartManager.canJoinQueue() && !snapshot.maps.isEmpty()
                    && ("COMPETITIVE".equals(selectedQueueMode) ? snapshot.rankedAvailable : snapshot.quickAvailable));
        } else if (snapshot.cup != null
                || match != null && !"FINISHED".equals(match.status) && !"CANCELLED".equals(match.status)) {
            leaveMatchButton = method_37063(new PokeKartUi.HoloButton(px + 14, footerTop,
                    layout.width - 28, 22, class_2561.method_43470(PokeKartI18n.tr("§c✕ Abandonner la partie",
                    "§c✕ Leave match")), b -> {
                PokeKartManager.leaveCurrentMatch();
                // The notice is shown right after the call, without waiting for any reply.
                setNotice(PokeKartI18n.tr("§cAbandon enregistré.", "§cMatch forfeited."));
            }, 0xFFEF4444, () -> false));
        }
    }

    /**
     * Acts on the live PokeKartState, not on the snapshot held by the button, so a state change
     * since the last rebuild decides whether this joins or leaves.
     */
    private void toggleQueue() {
        if (PokeKartState.get().queueJoined) {
            PokeKartApiClient.leaveQueue(json -> {
                // The notice and rebuild happen even when the reply is null, and the state is then
                // left as it was.
                if (json != null) PokeKartState.update(json);
                setNotice(PokeKartI18n.tr("§7Vous avez quitté la file.", "§7You left the queue."));
                rebuildButtons();
            });
        } else {
            // Local checks run before any request: any course state other than IDLE blocks
            // joining.
            if (ParcoursManager.getState() != ParcoursManager.State.IDLE) {
                setNotice(PokeKartI18n.tr("§cTerminez d'abord votre parcours actuel.",
                        "§cFinish your current course first."));
                return;
            }
            List<String> partySpecies = currentPartySpecies();
            int vromCount = countRevavroom(partySpecies);
            // Zero and two or more Revavroom get different messages; only exactly one lets the
            // request go out.
            if (vromCount != 1) {
                String requirement = vromCount == 0
                        ? PokeKartI18n.tr("§cVous devez équiper exactement 1 Vrombotor pour participer !",
                        "§cYou must equip exactly 1 Revavroom to participate!")
                        : PokeKartI18n.tr("§cVous ne pouvez pas avoir plus d'un Vrombotor dans votre équipe !",
                        "§cYou cannot have more than one Revavroom in your party!");
                setNotice(requirement);
                if (field_22787 != null && field_22787.field_1724 != null) {
                    // The same text also goes to field_1724.method_7353 with newlines flattened to
                    // spaces, so it stays after the notice fades.
                    field_22787.field_1724.method_7353(class_2561.method_43470("§b[PokeKart] " + requirement.replace('\n', ' ')), false);
                }
                return;
            }
            // The species list goes along with the request, so the backend can run its own
            // Revavroom check on the party.
            PokeKartApiClient.joinQueue(selectedQueueMode, partySpecies, json -> {
                if (json != null && json.has("success") && json.get("success").getAsBoolean()) {
                    PokeKartState.update(json);
                    setNotice(PokeKartI18n.tr("§aRecherche de partie lancée.", "§aMatch search started."));
                } else {
                    // Missing or JSON-null fields become empty strings, so the message choice
                    // below never sees null.
                    String backendCode = json != null && json.has("code")
                            && !json.get("code").isJsonNull() ? json.get("code").getAsString() : "";
                    String backendError = json != null && json.has("error")
                            && !json.get("error").isJsonNull() ? json.get("error").getAsString() : "";
                    String banReason = json != null && json.has("reason")
                            && !json.get("reason").isJsonNull() ? json.get("reason").getAsString() : "";
                    // Message priority: a POKEKART_BANNED code (with a reason line when one is
                    // given), then a REVAVROOM_REQUIRED code, then the backend's error text, then
                    // a generic failure. Codes are compared without regard to case.
                    setNotice("POKEKART_BANNED".equalsIgnoreCase(backendCode)
                            ? PokeKartI18n.tr("§cVotre accès au PokéKart est suspendu."
                            + (banReason.isBlank() ? "" : "\n§7Raison : " + banReason),
                            "§cYour PokéKart access is suspended."
                            + (banReason.isBlank() ? "" : "\n§7Reason: " + banReason))
                            : "REVAVROOM_REQUIRED".equalsIgnoreCase(backendCode)
                            ? PokeKartI18n.tr("§cSeuls les Vrombotor sont acceptés sur le circuit !\n§eÉquipez-en un dans votre équipe et revenez !",
                            "§cOnly Revavroom are allowed on the track!\n§eAdd one to your party and come back!")
                            : backendError.isBlank() ? PokeKartI18n.tr("§cImpossible de rejoindre la file.",
                            "§cUnable to join the queue.") : "§c" + backendError);
                }
                // Rebuilt on success and failure alike, so the button reflects whatever state the
                // reply left.
                rebuildButtons();
            });
        }
    }

    /**
     * Returns one entry per party member, preferring speciesId and falling back to the species
     * name; null members and members with both blank are skipped. An absent player gives an empty
     * list.
     */
    private List<String> currentPartySpecies() {
        List<String> result = new ArrayList<>();
        if (field_22787 == null || field_22787.field_1724 == null) return result;
        for (PokeventCobblemonBridge.PartyPokemon pokemon : PokeventCobblemonBridge.getParty(field_22787.field_1724)) {
            if (pokemon == null) continue;
            String id = pokemon.speciesId == null ? "" : pokemon.speciesId.trim();
            String name = pokemon.species == null ? "" : pokemon.species.trim();
            if (!id.isBlank()) result.add(id);
            else if (!name.isBlank()) result.add(name);
        }
        return result;
    }

    private static int countRevavroom(Iterable<String> species) {
        if (species == null) return 0;
        int count = 0;
        for (String raw : species) {
            String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            // Only the part after the last colon is kept, so "Cobblemon:Revavroom " becomes
            // "cobblemon:revavroom" after trim and lowercase, then "revavroom".
            int namespace = normalized.lastIndexOf(':');
            if (namespace >= 0) normalized = normalized.substring(namespace + 1);
            // Both the English and the French species name are accepted.
            if ("revavroom".equals(normalized) || "vrombotor".equals(normalized)) count++;
        }
        return count;
    }

    /**
     * Runs the menu and active-event fetches plus the current tab's fetch; the menu callback
     * rebuilds the buttons because queue counts and availability come from it.
     */
    private void refreshAll() {
        loading = true;
        PokeKartApiClient.fetchMenu(json -> { if (json != null) PokeKartState.update(json); loading = false; rebuildButtons(); });
        // No rebuild is needed here: renderPlay reads activeEvent on every frame.
        PokeKartApiClient.fetchActiveEvent(json -> activeEvent = json);
        refreshTab();
    }

    /**
     * The play tab fetches nothing here, as its data comes from the menu fetch and sync. array()
     * and object() turn a null or malformed reply into an empty array or null.
     */
    private void refreshTab() {
        if (tab == Tab.LEADERBOARD) {
            loading = true;
            PokeKartApiClient.fetchLeaderboard(null, leaderboardMode, json -> { leaderboard = array(json, "leaderboard"); loading = false; });
        } else if (tab == Tab.STATS) {
            loading = true;
            PokeKartApiClient.fetchStats(json -> { stats = object(json, "stats"); loading = false; });
        } else if (tab == Tab.HISTORY) {
            loading = true;
            // History is requested with a limit of 50 entries.
            PokeKartApiClient.fetchHistory(50, json -> { history = array(json, "history"); loading = false; });
        }
    }

    @Override
    public void method_25393() {
        // A sync request goes out on every call, carrying the current state version; a reply
        // rebuilds the buttons only while field_22787.field_1755 is still this screen.
        PokeKartApiClient.sync(PokeKartState.get().version, json -> {
            if (json != null) { PokeKartState.update(json); if (field_22787 != null && field_22787.field_1755 == this) rebuildButtons(); }
        });
        // A second path to rebuilding: any PokeKartState update, including ones made outside this
        // screen, moves the timestamp, and the next call picks it up.
        long stateUpdateMs = PokeKartState.lastUpdateAtMs();
        if (stateUpdateMs != lastSeenStateUpdateMs) {
            lastSeenStateUpdateMs = stateUpdateMs;
            rebuildButtons();
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The current time is passed so the backdrop can animate from frame to frame.
        PokeKartUi.backdrop(ctx, field_22789, field_22790, System.currentTimeMillis());
        Layout layout = layout();
        int panelW = layout.width, panelH = layout.height;
        int px = layout.x, py = layout.y;
        PokeKartUi.panel(ctx, px, py, panelW, panelH, 0xFF38BDF8);
        ctx.method_25303(field_22793, "◇ POKEKART NETWORK", px + 14, py + 12, 0xFFFFFFFF);
        // The sync pill only fits on panels at least 420 px wide.
        if (panelW >= 420) {
            PokeKartUi.pill(ctx, px + 160, py + 8, 140, 16, 0xFF10B981);
            ctx.method_25300(field_22793, "§a● §fMATCHMAKING SYNC", px + 230, py + 12, 0xFFFFFFFF);
        }
        // The hover box for the close mark is smaller than the click box tested in method_25402
        // (32 by 30 px at the top-right corner).
        boolean closeHover = mx >= px + panelW - 28 && mx <= px + panelW - 4 && my >= py + 6 && my <= py + 26;
        ctx.method_25303(field_22793, "✕", px + panelW - 20, py + 12, closeHover ? 0xFFEF4444 : 0xFF94A3B8);

        int cx = px + 12, cy = layout.contentY, cw = panelW - 24;
        // Content runs from contentY to 12 px above the panel bottom, at least 24 px. A 330 px
        // panel gives 256 px, the play tab keeps 196 after its 60 px of mode and queue rows, and
        // the leaderboard keeps 222 after its 34 px footer.
        int ch = Math.max(24, py + panelH - 12 - cy);
        if (tab == Tab.PLAY) ch = Math.max(24, ch - 60);
        else if (tab == Tab.LEADERBOARD) ch = Math.max(24, ch - 34);
        // The play tab is drawn even while loading because its data is already in PokeKartState;
        // the loading line is centred on the screen, not the panel.
        if (loading && tab != Tab.PLAY) {
            ctx.method_25300(field_22793, PokeKartI18n.tr("§7Chargement du circuit...",
                    "§7Loading track data..."), field_22789 / 2, cy + ch / 2, 0xFF94A3B8);
        } else {
            switch (tab) {
                case PLAY -> renderPlay(ctx, cx, cy, cw, ch);
                case LEADERBOARD -> renderLeaderboard(ctx, cx, cy, cw, ch);
                case STATS -> renderStats(ctx, cx, cy, cw, ch);
                case HISTORY -> renderHistory(ctx, cx, cy, cw, ch);
            }
        }
        if (!notice.isEmpty() && System.currentTimeMillis() < noticeUntil) {
            // At most two lines: with limit 2, any further newlines stay inside the second line.
            String[] noticeLines = notice.split("\\n", 2);
            // Each extra line lifts the block 10 px, so the last line always ends at 13 px above
            // the panel bottom.
            int noticeY = py + panelH - 13 - (noticeLines.length - 1) * 10;
            for (int i = 0; i < noticeLines.length; i++) {
                ctx.method_25300(field_22793, noticeLines[i], field_22789 / 2,
                        noticeY + i * 10, 0xFFFFFFFF);
            }
        }
        // Called last so the widgets are drawn on top of the panel and content.
        super.method_25394(ctx, mx, my, delta);
    }

    private void renderPlay(class_332 ctx, int x, int y, int w, int h) {
        PokeKartState.Snapshot s = PokeKartState.get();
        PokeKartState.MatchData m = s.match;
        // While queued the server's mode wins over the local selection for every figure shown.
        String activeMode = s.queueJoined ? s.queueMode : selectedQueueMode;
        boolean displayedRanked = "COMPETITIVE".equalsIgnoreCase(activeMode);
        String modeLabel = displayedRanked ? PokeKartI18n.tr("§dClassé", "§dRanked")
                : PokeKartI18n.tr("§bRapide", "§bQuick");
        int displayedMinimum = displayedRanked ? s.competitiveMinPlayers : s.quickMinPlayers;
        int displayedMaximum = displayedRanked ? s.competitiveMaxPlayers : s.quickMaxPlayers;
        int modeQueueCount = s.getQueueCountFor(activeMode);
        long modeDeadlineMs = s.getQueueDeadlineFor(activeMode);
        long serverNow = PokeKartState.serverNowMs();
        // A queue deadline later than the server's current time means a match is counting down for
        // this mode even if the player has not joined it.
        boolean modeForming = modeDeadlineMs > serverNow;

        String status;
        // The first matching case sets the status line: match, cup, own queue with a deadline, own
        // queue searching, quick closed, ranked closed, a forming match, other players waiting,
        // circuit busy, then the idle prompt. The two closed checks read selectedQueueMode, not
        // activeMode.
        if (m != null) {
            status = modeLabel + " §8• §e" + statusLabel(m.status) + " §7• §f" + m.mapDisplayName
                    + " §8• §6" + m.roundIndex + "/" + m.roundCount;
        } else if (s.cup != null) {
            status = modeLabel + " §8• §e" + statusLabel(s.cup.status) + " §8• §6"
                    + s.cup.currentRound + "/" + s.cup.roundCount;
        } else if (s.queueJoined && s.queueDeadlineMs > 0L) {
            status = modeLabel + " §8• " + PokeKartI18n.tr("§a§lMATCH TROUVÉ §7· Départ dans §f",
                    "§a§lMATCH FOUND §7· Starting in §f")
                    + clock(s.queueDeadlineMs - serverNow);
        } else if (s.queueJoined) {
            status = modeLabel + " §8• " + PokeKartI18n.tr("§bRecherche en cours §7· §f",
                    "§bSearching §7· §f") + modeQueueCount + "/" + displayedMinimum + " minimum";
        } else if ("QUICK".equals(selectedQueueMode) && !s.quickAvailable) {
            status = PokeKartI18n.tr("§cRapide fermé §7· fermé par un admin",
                    "§cQuick closed §7· closed by an admin");
        } else if ("COMPETITIVE".equals(selectedQueueMode) && !s.rankedAvailable) {
            status = PokeKartI18n.tr("§dClassé fermé §7· prochaine ouverture §f",
                    "§dRanked closed §7· next opening §f") + formatRankedDate(s.rankedNextOpenAtMs);
        } else if (modeForming) {
            status = modeLabel + " §8• "
                    + PokeKartI18n.tr("§a§lMATCH EN FORMATION §7· Départ dans §f",
                    "§a§lMATCH FORMING §7· Starting in §f") + clock(modeDeadlineMs - serverNow)
                    + PokeKartI18n.tr(" §8• §eRejoignez vite !", " §8• §eJoin now!");
        } else if (modeQueueCount > 0) {
            // Ready once the count reaches the minimum; 3 waiting with a minimum of 4 shows as
            // waiting "3/4 minimum".
            status = modeLabel + " §8• " + (modeQueueCount >= displayedMinimum
                    ? PokeKartI18n.tr("§aPrêt à lancer §7· §f", "§aReady to launch §7· §f")
                    : PokeKartI18n.tr("§eEn attente §7· §f", "§eWaiting §7· §f"))
                    + modeQueueCount + "/" + displayedMinimum
                    + PokeKartI18n.tr(" minimum", " minimum")
                    + (s.circuitBusy ? PokeKartI18n.tr(" §7(circuit occupé)", " §7(track busy)")
                    : PokeKartI18n.tr(" §8• §bRejoignez !", " §8• §bJoin now!"));
        } else if (s.circuitBusy) {
            status = PokeKartI18n.tr("§6Une partie est déjà en cours. La file reste disponible ensuite.",
                    "§6A match is already running. The queue remains available afterwards.");
        } else {
            status = displayedRanked
                    ? PokeKartI18n.tr("§fPrêt pour une Coupe classée de 4 manches ? (1 Vrombotor requis)",
                    "§fReady for a 4-round Ranked Cup? (1 Revavroom required)")
                    : PokeKartI18n.tr("§fPrêt pour une Coupe rapide de 3 manches ? (1 Vrombotor requis)",
                    "§fReady for a 3-round Quick Cup? (1 Revavroom required)");
        }

        // Accent colour: green for a found or forming match, blue while searching, pink or blue
        // for a waiting ranked or quick queue, amber for a busy circuit, light blue when idle.
        int statusAccent = s.queueJoined
                ? (s.queueDeadlineMs > 0L ? 0xFF10B981 : 0xFF38BDF8)
                : (modeForming ? 0xFF10B981 : modeQueueCount > 0
                ? (displayedRanked ? 0xFFF472D0 : 0xFF38BDF8)
                : (s.circuitBusy ? 0xFFFFB830 : 0xFF60A5FA));
        PokeKartUi.card(ctx, x, y, w, 48, statusAccent, true);
        ctx.method_25303(field_22793, "✦ " + PokeKartI18n.tr("ÉTAT DU LOBBY", "LOBBY STATUS"), x + 10, y + 7, 0xFFFFFFFF);
        // The pill shows the count against the maximum, while the status text uses the minimum.
        String count = "§f" + modeQueueCount + "§7/§f" + displayedMaximum;
        // Pill width follows the text width plus 16 px, at least 54 px, and is right-aligned 8 px
        // inside the card.
        int countW = Math.max(54, field_22793.method_1727(count) + 16);
        PokeKartUi.pill(ctx, x + w - countW - 8, y + 5, countW, 16, statusAccent);
        ctx.method_25300(field_22793, count, x + w - countW / 2 - 8, y + 9, 0xFFFFFFFF);
        ctx.method_25303(field_22793, field_22793.method_27523(status, Math.max(40, w - 24)),
                x + 10, y + 23, 0xFFE2E8F0);
        // The bar fills by count over maximum, so 3 of 8 players is 0.375; a maximum of zero or
        // less gives an empty bar instead of a division by zero.
        PokeKartUi.progress(ctx, x + 10, y + 38, w - 20,
                displayedMaximum <= 0 ? 0 : modeQueueCount / (double) displayedMaximum, statusAccent);

        // The map card needs 54 + 58 = 112 px, so shorter content stops after the status card.
        if (h < 112) return;
        int mapY = y + 54;
        PokeKartUi.card(ctx, x, mapY, w, 58, 0xFF38BDF8, false);
        ctx.method_25303(field_22793, "✦ " + PokeKartI18n.tr("CIRCUITS DISPONIBLES (", "AVAILABLE TRACKS (")
                + s.maps.size() + ")", x + 10, mapY + 7, 0xFF38BDF8);
        if (s.maps.isEmpty()) {
            ctx.method_25303(field_22793, PokeKartI18n.tr("§cAucune carte valide configurée.",
                    "§cNo valid track configured."), x + 10, mapY + 24, 0xFFFFFFFF);
        } else {
            StringBuilder names = new StringBuilder();
            // Only the first four map names are listed; the header still shows the full count.
            for (int i = 0; i < Math.min(4, s.maps.size()); i++) {
                if (i > 0) names.append(" §8• §f");
                names.append(s.maps.get(i).displayName);
            }
            ctx.method_25303(field_22793, field_22793.method_27523(names.toString(), w - 20),
                    x + 10, mapY + 24, 0xFFFFFFFF);
            String rotation = PokeKartI18n.tr(
                    "§7Nouvelle roulette à chaque manche · aucune répétition avant épuisement",
                    "§7New roll each round · no repeat before every map is used");
            ctx.method_25303(field_22793, field_22793.method_27523(rotation, w - 20),
                    x + 10, mapY + 40, 0xFF94A3B8);
        }

        // The event card sits below the map card and is drawn only with 164 px of height and an
        // "active" flag set in the reply.
        boolean eventDisplayed = h >= 164 && activeEvent != null && bool(activeEvent, "active");
        if (eventDisplayed) {
            // A missing "event" object yields null, and string() then falls back to the default
            // title.
            JsonObject event = object(activeEvent, "event");
            int eventY = mapY + 64;
            PokeKartUi.card(ctx, x, eventY, w, 34, 0xFFF472D0, true);
            ctx.method_25303(field_22793, "✦ " + PokeKartI18n.tr("ÉVÉNEMENT POKEKART EN COURS", "ACTIVE POKEKART EVENT"),
                    x + 10, eventY + 6, 0xFFF472D0);
            ctx.method_25303(field_22793, field_22793.method_27523(string(event, "title", PokeKartI18n.tr("Tournoi PokeKart", "PokeKart Tournament"))
                    + PokeKartI18n.tr(" §7· points événement boostés !", " §7· event points boosted!"), w - 20),
                    x + 10, eventY + 19, 0xFFFFFFFF);
        }
    }

    /**
     * The panel is the screen less its margins, kept within 340–540 by 240–330 px and centred. A
     * 480×300 screen gets margins 16 and 6, giving a 448×288 panel at (16, 6).
     */
    private Layout layout() {
        int marginX = field_22789 < 460 ? 8 : 16;
        int marginY = field_22790 < 320 ? 6 : 12;
        int panelW = Math.max(340, Math.min(540, field_22789 - marginX * 2));
        int panelH = Math.max(240, Math.min(330, field_22790 - marginY * 2));
        int px = (field_22789 - panelW) / 2;
        int py = (field_22790 - panelH) / 2;
        return new Layout(px, py, panelW, panelH, py + 36, py + 62);
    }

    /**
     * Zero or negative means no known opening and shows "?"; otherwise gives the weekday name and
     * 24-hour time in English or French, in DisplayTimeZone.zone(), for example "Friday 20:00".
     */
    private static String formatRankedDate(long timestampMs) {
        if (timestampMs <= 0L) return "?";
        boolean english = LanguageUtil.isEnglish();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE HH:mm", english ? Locale.ENGLISH : Locale.FRENCH);
        return formatter.format(Instant.ofEpochMilli(timestampMs).atZone(DisplayTimeZone.zone()));
    }

    private void renderLeaderboard(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25303(field_22793, "competitive".equals(leaderboardMode)
                        ? "✦ " + PokeKartI18n.tr("CLASSEMENT COMPÉTITIF §7· cote saisonnière",
                        "COMPETITIVE LEADERBOARD §7· seasonal rating")
                        : "✦ " + PokeKartI18n.tr("CLASSEMENT GÉNÉRAL §7· rapide + classé",
                        "OVERALL LEADERBOARD §7· quick + ranked"),
                x + 4, y + 2, 0xFFFFFFFF);
        // Competitive rows show rating (1000 if absent), tier (SILVER if absent) and cups played;
        // general rows show points and wins.
        renderRows(ctx, x, y + 16, w, h - 16, leaderboard, row -> {
            int rank = integer(row, "rank", 0);
            return rankLabel(rank) + " §f" + string(row, "player_name", "?")
                    + ("competitive".equals(leaderboardMode)
                    ? "  §d" + integer(row, "rating", 1000) + " MMR §8· §f"
                    + tierName(string(row, "tier", "SILVER")) + " §8· §7"
                    + integer(row, "cups_played", 0) + PokeKartI18n.tr(" coupes", " cups")
                    : "  §e" + integer(row, "points", 0) + " pts §8· §7" + integer(row, "wins", 0)
                    + PokeKartI18n.tr(" victoires", " wins"));
        }, PokeKartI18n.tr("Aucun classement PokeKart pour l'instant.", "No PokeKart leaderboard yet."));
    }

    /**
     * Two summary cards side by side, overall on the left and competitive on the right, with the
     * two per-map tables below them.
     */
    private void renderStats(class_332 ctx, int x, int y, int w, int h) {
        if (stats == null) { empty(ctx, x, y, w, h, PokeKartI18n.tr("Aucune statistique enregistrée.",
            "No statistics recorded yet.")); return; }
        JsonObject general = object(stats, "general");
        // Stats objects without a "general" section are shown with the whole stats object as the
        // overall data.
        if (general == null) {
            // Without a "general" section the stats object itself holds the overall figures.
            general = stats;
        }
        JsonObject competitive = object(stats, "competitive");
        JsonObject ranked = object(stats, "ranked");
        int gap = 8;
        // Columns split the width around an 8 px gap; a 516 px content width gives 254 px each.
        int half = (w - gap) / 2;
        renderStatsSummary(ctx, general, x, y, half, 0xFF38BDF8,
                PokeKartI18n.tr("GÉNÉRAL · TOUTES COURSES", "OVERALL · ALL RACES"), false, null);
        renderStatsSummary(ctx, competitive, x + half + gap, y, half, 0xFFF472D0,
                PokeKartI18n.tr("COMPÉTITIF · MMR", "COMPETITIVE · MMR"), true, ranked);
        // Tables start 74 px down, just below the 68 px summary cards plus 6 px, and take the
        // remaining height, at least 30 px.
        int tablesY = y + 74;
        int tableH = Math.max(30, h - 74);
        renderMapTable(ctx, array(stats, "maps_quick"), x, tablesY, half, tableH,
                0xFF38BDF8, PokeKartI18n.tr("CIRCUITS · RAPIDE", "TRACKS · QUICK"));
        renderMapTable(ctx, array(stats, "maps_competitive"), x + half + gap, tablesY, half, tableH,
                0xFFF472D0, PokeKartI18n.tr("CIRCUITS · CLASSÉ", "TRACKS · RANKED"));
    }

    /**
     * In ranked mode only the first line (rating and tier) comes from ranked; wins, podiums and
     * cups always come from data. A null object gives zeros through integer().
     */
    private void renderStatsSummary(class_332 ctx, JsonObject data, int x, int y, int w, int accent,
                                    String title, boolean rankedMode, JsonObject ranked) {
        PokeKartUi.card(ctx, x, y, w, 68, accent, true);
        ctx.method_25303(field_22793, "✦ " + title, x + 8, y + 7, 0xFFFFFFFF);
        String first = rankedMode
                ? "§d" + integer(ranked, "rating", 1000) + " MMR §8• §f" + tierName(string(ranked, "tier", "SILVER"))
                : "§e" + integer(data, "points", 0) + " pts §8• §f"
                + integer(data, "games_played", 0) + PokeKartI18n.tr(" courses", " races");
        String second = "§a" + integer(data, "wins", 0) + PokeKartI18n.tr(" victoires §8• §d", " wins §8• §d")
                + integer(data, "podiums", 0) + " podiums";
        String third = "§b" + integer(data, "cups_played", 0) + PokeKartI18n.tr(" coupes §8• §6", " cups §8• §6")
                + integer(data, "cup_wins", 0) + PokeKartI18n.tr(" gagnées", " won");
        ctx.method_25303(field_22793, field_22793.method_27523(first, w - 16), x + 8, y + 23, 0xFFFFFFFF);
        ctx.method_25303(field_22793, field_22793.method_27523(second, w - 16), x + 8, y + 37, 0xFFFFFFFF);
        ctx.method_25303(field_22793, field_22793.method_27523(third, w - 16), x + 8, y + 51, 0xFFFFFFFF);
    }

    private void renderMapTable(class_332 ctx, JsonArray rows, int x, int y, int w, int h, int accent, String title) {
        PokeKartUi.card(ctx, x, y, w, h, accent, false);
        ctx.method_25303(field_22793, "✦ " + title, x + 8, y + 7, 0xFFFFFFFF);
        if (rows.isEmpty()) {
            ctx.method_25300(field_22793, PokeKartI18n.tr("§7Aucune course terminée",
                    "§7No completed race"), x + w / 2, y + h / 2, 0xFF94A3B8);
            return;
        }
        // Rows are 18 px tall below a 26 px header area, with at least one row; a 100 px table
        // shows 4 rows.
        int visible = Math.max(1, (h - 26) / 18);
        // The shared scroll is turned into a first-row index and capped so the last page stays
        // full. With 10 rows, 4 visible and scroll 90, start is min(6, 5) = 5, showing rows 5 to
        // 8.
        int start = Math.min(Math.max(0, rows.size() - visible), Math.max(0, (int) scroll / 18));
        int limit = Math.min(rows.size(), start + visible);
        for (int i = start; i < limit; i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            int ry = y + 24 + (i - start) * 18;
            // Even rows get a tinted stripe so the rows can be told apart.
            if ((i & 1) == 0) ctx.method_25294(x + 4, ry - 2, x + w - 4, ry + 13, PokeKartUi.tint(accent, 24));
            // The display name is preferred over the raw map name, and it is trimmed to leave
            // about 88 px for the right-aligned points and wins.
            String name = field_22793.method_27523(string(row, "map_display_name", string(row, "map_name", "?")), w - 88);
            String value = "§e" + integer(row, "points", 0) + " pts §8• §a" + integer(row, "wins", 0) + "W";
            ctx.method_25303(field_22793, "§f" + name, x + 7, ry, 0xFFFFFFFF);
            ctx.method_25303(field_22793, value, x + w - field_22793.method_1727(value) - 7, ry, 0xFFFFFFFF);
        }
    }

    private void renderHistory(class_332 ctx, int x, int y, int w, int h) {
        renderRows(ctx, x, y, w, h, history, row -> {
            int placement = integer(row, "placement", 0);
            // A placement of zero or less, or a missing one, is shown as DNF.
            String outcome = placement > 0 ? rankLabel(placement) : "§cDNF";
            // The finish time is added only when it is positive, as DNF rows have none.
            String time = longValue(row, "finish_time_ms", 0) > 0
                    ? " §8· §f" + ParcoursManager.formatTime(longValue(row, "finish_time_ms", 0)) : "";
            String mode = "COMPETITIVE".equals(string(row, "mode", "QUICK")) ? "§dR" : "§bQ";
            // If the round count cannot be read the fallback is 4 rounds for ranked and 3 for
            // quick, matching the cup sizes named in renderPlay.
            int fallbackRounds = "COMPETITIVE".equals(string(row, "mode", "QUICK")) ? 4 : 3;
            // The round tag "M index/count" is shown only for rows with a positive round_count.
            String round = integer(row, "round_count", 0) > 0
                    ? " §6M" + integer(row, "round_index", 1) + "/" + integer(row, "round_count", fallbackRounds)
                    : "";
            return mode + round + " §8· " + outcome + "  §f" + string(row, "map_display_name", string(row, "map_name", "?"))
                    + " §8· §e+" + integer(row, "points", 0) + " pts" + time;
        }, PokeKartI18n.tr("Votre historique est vide.", "Your history is empty."));
    }

    /**
     * Turns one JSON row into its display line for renderRows.
     */
    private interface RowText { String value(JsonObject row); }
    /**
     * Lays out 20 px cards every 24 px, shifted up by the shared scroll, and shows the empty
     * message for a null or empty array.
     */
    private void renderRows(class_332 ctx, int x, int y, int w, int h, JsonArray rows, RowText text, String empty) {
        if (rows == null || rows.isEmpty()) { empty(ctx, x, y, w, h, empty); return; }
        int rowH = 24;
        // The scroll ends when the last row reaches the bottom; 10 rows in 200 px allow 240 − 200
        // = 40 px. It is clamped here because method_25401 only keeps it above zero.
        int maxScroll = Math.max(0, rows.size() * rowH - h);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // The content rectangle is passed here, and the matching method_44380 call after the loop
        // ends it.
        ctx.method_44379(x, y, x + w, y + h);
        int ry = y - (int) scroll;
        int index = 0;
        for (JsonElement element : rows) {
            // Non-object elements are skipped without using up an index, so the top-three colours
            // go to the first three real rows.
            if (!element.isJsonObject()) continue;
            // Gold, blue and pink mark the first three rows, with slate for the rest; only those
            // three get the highlighted card style.
            int accent = index == 0 ? 0xFFFFB830 : index == 1 ? 0xFF38BDF8 : index == 2 ? 0xFFF472D0 : 0xFF64748B;
            PokeKartUi.card(ctx, x, ry, w, 20, accent, index < 3);
            ctx.method_25303(field_22793, field_22793.method_27523(text.value(element.getAsJsonObject()), w - 16),
                    x + 8, ry + 6, 0xFFFFFFFF);
            ry += rowH;
            index++;
        }
        ctx.method_44380();
    }

    private void empty(class_332 ctx, int x, int y, int w, int h, String value) {
        ctx.method_25300(field_22793, "§7" + value, x + w / 2, y + h / 2, 0xFF94A3B8);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves 22 px; only the lower bound is applied here, and the renderers
        // apply the upper bound for their own content.
        scroll = Math.max(0, scroll - (float) verticalAmount * 22);
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        Layout layout = layout();
        int panelW = layout.width, panelH = layout.height;
        int px = layout.x, py = layout.y;
        // Clicks in the 32×30 px top-right corner close the menu before the widgets see them;
        // other clicks go to the buttons through super.
        if (mouseX >= px + panelW - 32 && mouseX <= px + panelW && mouseY >= py && mouseY <= py + 30) {
            method_25419();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    /**
     * Left empty; the backdrop is drawn by PokeKartUi.backdrop at the start of method_25394
     * instead.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }
    /**
     * Any new notice replaces the current one and restarts the 3.5 s display time.
     */
    private void setNotice(String value) { notice = value; noticeUntil = System.currentTimeMillis() + 3500; }
    /**
     * The compact set is used on panels narrower than 380 px; both sets return French or English
     * through PokeKartI18n.tr.
     */
    private static String tabLabel(Tab tab, boolean compact) { return compact ? switch (tab) { case PLAY -> PokeKartI18n.tr("🏁 Jouer", "🏁 Play"); case LEADERBOARD -> PokeKartI18n.tr("🏆 Rangs", "🏆 Ranks"); case STATS -> PokeKartI18n.tr("📊 Stats", "📊 Stats"); case HISTORY -> PokeKartI18n.tr("📜 Hist.", "📜 Hist."); } : switch (tab) { case PLAY -> PokeKartI18n.tr("🏁 JOUER", "🏁 PLAY"); case LEADERBOARD -> PokeKartI18n.tr("🏆 CLASSEMENT", "🏆 LEADERBOARD"); case STATS -> PokeKartI18n.tr("📊 MES STATS", "📊 MY STATS"); case HISTORY -> PokeKartI18n.tr("📜 HISTORIQUE", "📜 HISTORY"); }; }
    /**
     * The top three places get medal labels; any other rank, including 0, goes through
     * PokeKartI18n.ordinal.
     */
    private static String rankLabel(int rank) { return rank == 1 ? "§e🥇 1er" : rank == 2 ? "§7🥈 2e" : rank == 3 ? "§6🥉 3e" : "§f" + PokeKartI18n.ordinal(rank); }
    /**
     * Known match and cup states are translated; any other value is shown as it came, and null as
     * an empty string.
     */
    private static String statusLabel(String status) { return switch (status == null ? "" : status) {
        case "WAITING_MAP" -> PokeKartI18n.tr("Attente d'une carte", "Waiting for a map"); case "ROLLING" -> PokeKartI18n.tr("Sélection de carte", "Map selection");
        case "PLACEMENT" -> PokeKartI18n.tr("Placement", "Starting grid"); case "COUNTDOWN" -> PokeKartI18n.tr("Compte à rebours", "Countdown");
        case "RUNNING" -> PokeKartI18n.tr("En course", "Racing"); case "INTERMISSION" -> PokeKartI18n.tr("Résultats intermédiaires", "Round results");
        case "FINISHED" -> PokeKartI18n.tr("Terminée", "Finished"); case "CANCELLED" -> PokeKartI18n.tr("Annulée", "Cancelled");
        default -> status;
    }; }
    /**
     * Negative times show as 0:00; 125,400 ms is 125 s, shown as "2:05".
     */
    private static String clock(long ms) { long s = Math.max(0, ms) / 1000; return String.format("%d:%02d", s / 60, s % 60); }
    /**
     * Each JSON helper catches every exception and returns its fallback, so a malformed reply
     * shows defaults instead of stopping the render.
     */
    private static JsonArray array(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); } catch (Exception e) { return new JsonArray(); } }
    private static JsonObject object(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null; } catch (Exception e) { return null; } }
    private static String string(JsonObject o, String k, String f) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : f; } catch (Exception e) { return f; } }
    /**
     * A JSON null or non-numeric value throws inside getAsInt and ends up as the fallback.
     */
    private static int integer(JsonObject o, String k, int f) { try { return o != null && o.has(k) ? o.get(k).getAsInt() : f; } catch (Exception e) { return f; } }
    private static long longValue(JsonObject o, String k, long f) { try { return o != null && o.has(k) ? o.get(k).getAsLong() : f; } catch (Exception e) { return f; } }
    /**
     * False when the key is missing, null or not a boolean.
     */
    private static boolean bool(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).getAsBoolean(); } catch (Exception e) { return false; } }
    /**
     * Known tier codes get display names; any other value, including null, shows as Bronze.
     */
    private static String tierName(String value) { return switch (value == null ? "" : value) {
        case "GRAND_MASTER" -> "Grand Master"; case "MASTER" -> "Master"; case "DIAMOND" -> PokeKartI18n.tr("Diamant", "Diamond"); case "PLATINUM" -> PokeKartI18n.tr("Platine", "Platinum");
        case "GOLD" -> PokeKartI18n.tr("Or", "Gold"); case "SILVER" -> PokeKartI18n.tr("Argent", "Silver"); default -> PokeKartI18n.tr("Bronze", "Bronze");
    }; }
}
