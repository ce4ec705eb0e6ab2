/*
 * Keeps one client-side copy of the head hunt event and the local participant's standing in it.
 * The data comes from three sources: websocket messages routed through onWsEvent, a full
 * active-event fetch in requestActiveRefresh, and a lighter HUD-state fetch in syncHudState. An
 * announce message starts a full refresh, which replaces the event config, head list and hidden
 * spawn ids and then forces a HUD sync. Claim messages and the local claimHead path update hidden
 * heads and scores, and both also force a HUD sync. Each kind of fetch keeps at most one request
 * out at a time, and later forced requests fold into a single rerun; a completion message bumps a
 * generation counter so that a refresh answer already on its way is dropped.
 */
package net.velneza.headevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityManager;
import net.velneza.community.CommunityWebSocketClient;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Manages the client-side state of the global coordinate-based "Head Hunt" event.
 * Handles WebSocket updates, chat announcements, head claims and HUD leaderboard syncing.
 */
public class HeadEventManager {

    /**
     * Single shared instance returned by get(). The constructor is private, so every caller reads
     * and writes the same state.
     */
    private static final HeadEventManager INSTANCE = new HeadEventManager();
    /**
     * Gap checkAutoSync waits before asking for a new HUD state: 12 seconds since the last
     * request, whether that request was forced or not.
     */
    private static final long HUD_SYNC_INTERVAL_MS = 12_000L;
    /**
     * Non-forced syncs within one second of the previous request are skipped. Forced syncs ignore
     * this guard.
     */
    private static final long HUD_SYNC_BURST_GUARD_MS = 1_000L;

    public static HeadEventManager get() { return INSTANCE; }

    /* ── Event State ─────────────────────────────────────────── */
    private boolean active = false;
    /**
     * Empty until a successful refresh. hasActiveEvent treats a blank id as no event, and
     * HEAD_CLAIMED messages are matched against this value.
     */
    private String eventId = "";
    private String title = "";
    private String titleEn = "";
    private String mode = "SOLO";
    private String categoryName = "";
    private String instanceType = "Spawn";
    private String dimension = "minecraft:overworld";
    /**
     * Read by getBattleTargetHeads, where only the value BATTLE (in any case) gives battleTarget a
     * meaning.
     */
    private String winMode = "TIME_ATTACK";
    private int battleTarget = 0;
    /**
     * Epoch milliseconds taken from the event config. A value of 0 means no end time, so
     * hasActiveEvent never expires the event on its own.
     */
    private long endTimeMs = 0;
    private int totalHeads = 0;
    /**
     * Rebuilt on each successful refresh. Because it is a copy-on-write list, a loop over it (as
     * in claimHead) walks a snapshot even if a refresh clears and refills the list in the
     * meantime.
     */
    private final List<ActiveHead> activeHeads = new CopyOnWriteArrayList<>();
    /**
     * Spawn ids reported by isHeadHidden. It is filled from the refresh's claimed list, from HUD
     * syncs, from claim messages for the local player or community, and optimistically by
     * claimHead, which takes its id back out if the server refuses.
     */
    private final Set<Integer> hiddenSpawnIds = new HashSet<>();

    /* ── Stats & Leaderboard HUD ────────────────────────────── */
    private int myScore = 0;
    private int myItemsCount = 0;
    private int myRank = 0;
    private int totalParticipants = 0;
    /**
     * Set from the refreshed config mode. applyLeaderboardSnapshot uses it to choose the community
     * id instead of the player UUID as the local leaderboard key.
     */
    private boolean isCommunityMode = false;

    // Extra community and competitor stats
    private String communityTag = "";
    private String communityColor = "";
    private String communityBannerData = "";
    private String communityName = "";
    /**
     * Leaderboard key of the local player or community as sent by the server. Once set, it takes
     * priority over derived ids in applyLeaderboardSnapshot, and resetEventStats clears it when
     * the event id changes.
     */
    private String participantId = "";
    private String participantName = "";
    private int leaderScore = 0;
    private int runnerUpScore = 0;
    private boolean isLeader = false;
    private int opponentScore = 0;
    private int opponentItems = 0;
    /**
     * applyLeaderboardSnapshot leaves every opponent field empty or zero when this is false.
     * syncHudState instead sets each opponent field from its own key.
     */
    private boolean hasOpponent = false;
    private String opponentId = "";
    private String opponentName = "";
    private int opponentRank = 0;
    private boolean opponentCommunity = false;
    private String opponentCommunityTag = "";
    private String opponentCommunityColor = "";
    private String opponentBannerData = "";

    // HUD sync and active-event refresh bookkeeping
    private long lastHudSyncRequestMs = 0;
    /**
     * hudSyncInFlight blocks a second HUD request. A forced request arriving during a flight sets
     * forceHudSyncPending, and the callback then issues one more forced sync, so several forced
     * requests during one flight collapse into a single rerun.
     */
    private boolean hudSyncInFlight = false;
    private boolean forceHudSyncPending = false;
    /**
     * Incremented at each refresh start and on a relevant EVENT_COMPLETED. A refresh callback
     * whose captured value no longer matches discards its payload.
     */
    private long activeRefreshGeneration = 0;
    private boolean activeRefreshInFlight = false;
    /**
     * Set when refreshActiveEvent is called during a flight. The callback then starts another
     * refresh instead of settling the waiters.
     */
    private boolean activeRefreshPending = false;
    /**
     * Futures handed out by refreshActiveEventAsync. They are settled together by
     * completeActiveRefreshWaiters after a refresh that does not rerun.
     */
    private final List<CompletableFuture<Boolean>> activeRefreshWaiters = new ArrayList<>();
    /**
     * Empty after a refresh with a readable active flag. Otherwise it holds the failure reason,
     * which also becomes the message of the exception given to waiters.
     */
    private String lastActiveRefreshError = "";

    private HeadEventManager() {}

    /**
     * The only subscription point in this class. Until this runs, announce, claim, completion and
     * reward messages never reach onWsEvent.
     */
    public void initialize() {
        CommunityWebSocketClient.get().onEvent(this::onWsEvent);
    }

    /**
     * True only when the last refresh reported an active event, its id is non-blank, and any end
     * time is still in the future. For example, with endTimeMs 1_000_000 the event is active at
     * clock 999_999 and not at 1_000_000.
     */
    public boolean hasActiveEvent() {
        return active && !eventId.isBlank() && (endTimeMs == 0 || System.currentTimeMillis() < endTimeMs);
    }

    public String getEventId() { return eventId; }
    public String getTitle() { return title; }
    public String getTitleEn() { return titleEn; }
    public String getMode() { return mode; }
    public String getCategoryName() { return categoryName; }
    public String getInstanceType() { return instanceType; }
    public String getWinMode() { return winMode; }
    public int getBattleTarget() { return battleTarget; }

    /**
     * Divides battleTarget by three, matching the three points per head that claimHead shows. A
     * target of 30 gives 10, and a target of 2 gives 0 by integer division, which is raised to 1.
     * Any other win mode gives 0.
     */
    public int getBattleTargetHeads() {
        if ("BATTLE".equalsIgnoreCase(winMode)) {
            return Math.max(1, battleTarget / 3);
        }
        return 0;
    }

    public long getEndTimeMs() { return endTimeMs; }
    public int getTotalHeads() { return totalHeads; }
    /**
     * Returns the live list rather than a copy, so callers see later refreshes through the same
     * reference.
     */
    public List<ActiveHead> getActiveHeads() { return activeHeads; }
    public boolean isHeadHidden(int spawnId) { return hiddenSpawnIds.contains(spawnId); }

    public int getMyScore() { return myScore; }
    public int getMyItemsCount() { return myItemsCount; }
    public int getMyRank() { return myRank; }
    public int getTotalParticipants() { return totalParticipants; }
    public boolean isCommunityMode() { return isCommunityMode; }

    public String getCommunityTag() { return communityTag; }
    public String getCommunityColor() { return communityColor; }
    public String getCommunityBannerData() { return communityBannerData; }
    public String getCommunityName() { return communityName; }
    public String getParticipantId() { return participantId; }
    public String getParticipantName() { return participantName; }
    public int getLeaderScore() { return leaderScore; }
    public int getRunnerUpScore() { return runnerUpScore; }
    public boolean isLeader() { return isLeader; }
    
    public int getOpponentScore() { return opponentScore; }
    public int getOpponentItems() { return opponentItems; }
    public boolean hasOpponent() { return hasOpponent; }
    public String getOpponentId() { return opponentId; }
    public String getOpponentName() { return opponentName; }
    public int getOpponentRank() { return opponentRank; }
    public boolean isOpponentCommunity() { return opponentCommunity; }
    public String getOpponentCommunityTag() { return opponentCommunityTag; }
    public String getOpponentCommunityColor() { return opponentCommunityColor; }
    public String getOpponentBannerData() { return opponentBannerData; }
    public boolean isActiveRefreshInFlight() { return activeRefreshInFlight; }
    public String getLastActiveRefreshError() { return lastActiveRefreshError; }

    /**
     * One placed head from the refresh payload. Placement defaults to FLOOR, and yaw and pitch
     * default to 0 when the server omits them.
     */
    public record ActiveHead(int spawnId, double x, double y, double z, float yaw, float pitch, String placement, String skinName) {}

    /* ── Websocket Router ────────────────────────────────────── */
    public void onWsEvent(JsonObject json) {
        // Messages without an event field are ignored. When there is no payload object, the whole
        // message is read as the payload.
        if (json == null || !json.has("event")) return;
        String ev = json.get("event").getAsString();
        JsonObject payload = json.has("payload") ? json.getAsJsonObject("payload") : json;

        if ("EVENT_GLOBAL_ANNOUNCE".equals(ev)) {
            String type = payload.has("event_type") ? payload.get("event_type").getAsString() : "";
            // Only head_hunt announcements are handled. The chat announcement comes first, then a
            // refresh that queues a rerun, so an announcement arriving during a running refresh
            // still leads to a fresh fetch.
            if ("head_hunt".equalsIgnoreCase(type)) {
                displayStartAnnouncement(payload);
                refreshActiveEvent();
            }
        } else if ("HEAD_CLAIMED".equals(ev)) {
            String targetEvtId = payload.has("event_id") ? payload.get("event_id").getAsString() : "";
            // Claims are processed only when their event id equals the current eventId.
            if (eventId.equals(targetEvtId)) {
                // A missing spawn_id becomes -1, which the spawnId > 0 check below keeps out of
                // the hidden set.
                int spawnId = payload.has("spawn_id") ? payload.get("spawn_id").getAsInt() : -1;
                String playerUuid = payload.has("player_uuid") ? payload.get("player_uuid").getAsString() : "";
                String playerName = payload.has("player_name") ? payload.get("player_name").getAsString() : "";
                // A JSON null community_id is read as the empty string rather than throwing.
                String commuId = payload.has("community_id") && !payload.get("community_id").isJsonNull() ? payload.get("community_id").getAsString() : "";
                String claimMode = payload.has("mode") ? payload.get("mode").getAsString() : "SOLO";

                class_310 mc = class_310.method_1551();
                String localUuid = SessionManager.getAuthenticatedPlayerUuid();
                // The session UUID is preferred. The player object's value is used only when the
                // session has none.
                if ((localUuid == null || localUuid.isBlank()) && mc.field_1724 != null) {
                    localUuid = mc.field_1724.method_5845();
                }
                // Normalizes to a dashless lowercase form, so AB-CD becomes abcd before the
                // comparison with the claimer.
                localUuid = localUuid == null ? "" : localUuid.replace("-", "").toLowerCase(Locale.ROOT);

                boolean shouldHide = false;
                // In community mode the head disappears for every member of the claiming
                // community. In any other mode it disappears only for the player who claimed it,
                // so other players keep seeing it.
                if ("COMMUNITY".equalsIgnoreCase(claimMode)) {
                    CommunityData activeCommu = CommunityManager.get().getActiveCommunity();
                    // Compared case-insensitively with the claim's community_id. Having no active
                    // community means nothing is hidden.
                    if (activeCommu != null && activeCommu.id != null && activeCommu.id.equalsIgnoreCase(commuId)) {
                        shouldHide = true;
                    }
                } else {
                    if (localUuid.equalsIgnoreCase(playerUuid)) {
                        shouldHide = true;
                    }
                }

                if (shouldHide && spawnId > 0) {
                    hiddenSpawnIds.add(spawnId);
                }

                // Any leaderboard carried by the claim message is applied at once. The forced sync
                // then fetches exact HUD numbers, and syncHudState itself does nothing if the
                // event has expired.
                applyLeaderboardSnapshot(payload);
                syncHudState(true);
            }
        } else if ("EVENT_COMPLETED".equals(ev)) {
            String targetEvtId = payload.has("event_id") ? payload.get("event_id").getAsString() : "";
            String type = payload.has("event_type") ? payload.get("event_type").getAsString() : "";
            // The announcement shows for any head_hunt completion or for one naming the current
            // event. The generation bump drops any refresh answer already on its way, but local
            // event state is torn down only when the id matches.
            if ("head_hunt".equalsIgnoreCase(type) || (eventId != null && !eventId.isEmpty() && eventId.equals(targetEvtId))) {
                activeRefreshGeneration++;
                // Clearing the pending flag stops a queued rerun from restarting a refresh right
                // after the event ended.
                activeRefreshPending = false;
                displayCompletionAnnouncement(payload);
                if (eventId != null && eventId.equals(targetEvtId)) {
                    active = false;
                    activeHeads.clear();
                    hiddenSpawnIds.clear();
                }
            }
        } else if ("COMMUNITY_SHARE_REWARD_RECEIVED".equals(ev)) {
            String type = payload.has("event_type") ? payload.get("event_type").getAsString() : "";
            if ("head_hunt".equalsIgnoreCase(type)) {
                class_310 mc = class_310.method_1551();
                // Reward shares go to chat only when a player object exists and the amount is
                // present. %,d groups thousands, so 1500000 prints as 1,500,000.
                if (mc.field_1724 != null && payload.has("pokedollars")) {
                    long pDollar = payload.get("pokedollars").getAsLong();
                    boolean en = LanguageUtil.isEnglish();
                    String msg = en
                            ? String.format(Locale.ROOT, "§d[Community Share] §a+%,d PokéDollars §7(converted to §eLWRC§7) from your active community head hunt!", pDollar)
                            : String.format(Locale.ROOT, "§d[Partage Communauté] §a+%,d PokéDollars §7(convertis en §eLWRC§7) grâce à la trouvaille de votre communauté !", pDollar);
                    mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
            }
        }
    }

    /* ── Actions de Réclamation ───────────────────────────────── */
    public void claimHead(int spawnId) {
        // Nothing happens for an expired or missing event, or for a spawn id that is not in the
        // current head list.
        if (!hasActiveEvent()) return;

        ActiveHead found = null;
        for (ActiveHead h : activeHeads) {
            if (h.spawnId() == spawnId) {
                found = h;
                break;
            }
        }
        if (found == null) return;

        // Hidden before the server answers so the head vanishes at once. The failure branch below
        // removes the id again.
        hiddenSpawnIds.add(spawnId);

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.2f);
        }

        // Sends the player's own position, or the head's coordinates if there is no player object.
        double px = mc.field_1724 != null ? mc.field_1724.method_23317() : found.x();
        double py = mc.field_1724 != null ? mc.field_1724.method_23318() : found.y();
        double pz = mc.field_1724 != null ? mc.field_1724.method_23321() : found.z();

        HeadEventApi.claimHead(eventId, spawnId, px, py, pz, resp -> {
            if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                // Take the server's counts, or estimate them locally if missing
                int newItems = resp.has("items_count") ? resp.get("items_count").getAsInt() : myItemsCount + 1;
                int score = resp.has("score") ? resp.get("score").getAsInt() : myScore + 3;

                myItemsCount = newItems;
                myScore = score;
                // A leaderboard in the response then overrides these numbers for the local row and
                // sets the leader and opponent fields.
                applyLeaderboardSnapshot(resp);

                // Send HUD action bar and chat messages to the player in the correct language
                boolean en = LanguageUtil.isEnglish();
                // The text always says +3 Pts, whatever score the server returned. The count reads
                // newItems over totalHeads, for example 5/20.
                String frMsg = "§b✦ §fChasse aux Têtes §7: §e" + newItems + "/" + totalHeads + " §7· §a+3 Pts";
                String enMsg = "§b✦ §fHead Hunt §7: §e" + newItems + "/" + totalHeads + " §7· §a+3 Pts";
                // Queues both language variants under the head_claim key. The chat copy below
                // picks one according to the current language.
                ActionBarNotificationQueue.enqueue("head_claim", frMsg, enMsg);

                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470(en ? enMsg : frMsg), false);
                    if (resp.has("reward_pokedollars")) {
                        long pokedollars = resp.get("reward_pokedollars").getAsLong();
                        double lwrc = resp.has("reward_lwrc") ? resp.get("reward_lwrc").getAsDouble() : 0.0;
                        String rewardMsg;
                        // A positive reward_lwrc prints the converted amount to six decimals, for
                        // example 0.000125. A zero or missing value uses the line without an
                        // amount.
                        if (lwrc > 0.0) {
                            rewardMsg = en
                                ? String.format(Locale.ROOT, "§b[Head Hunt] §a+%,d PokéDollars §7(converted to §e%.6f LWRC§7)!", pokedollars, lwrc)
                                : String.format(Locale.ROOT, "§b[Chasse aux Têtes] §a+%,d PokéDollars §7(convertis en §e%.6f LWRC§7) !", pokedollars, lwrc);
                        } else {
                            rewardMsg = en
                                ? String.format(Locale.ROOT, "§b[Head Hunt] §a+%,d PokéDollars §7(converted directly to §eLWRC§7)!", pokedollars)
                                : String.format(Locale.ROOT, "§b[Chasse aux Têtes] §a+%,d PokéDollars §7(convertis directement en §eLWRC§7) !", pokedollars);
                        }
                        mc.field_1724.method_7353(class_2561.method_43470(rewardMsg), false);
                    }
                }
                // Asynchronously synchronize exact rankings in background
                syncHudState(true);
            } else {
                // A null response, a missing success flag, or success false all undo the
                // optimistic hide.
                hiddenSpawnIds.remove(spawnId);
            }
        });
    }

    /**
     * Treats the first leaderboard row as the leader and the second as the runner-up, and locates
     * the local row by id. The rival is the runner-up when the local participant leads, otherwise
     * the leader. A payload without a leaderboard array leaves every field untouched.
     */
    private void applyLeaderboardSnapshot(JsonObject payload) {
        if (payload == null || !payload.has("leaderboard") || !payload.get("leaderboard").isJsonArray()) return;

        JsonArray rows = payload.getAsJsonArray("leaderboard");
        // Key resolution order: the stored participantId, else the active community id in
        // community mode, else the session UUID. Each is compared dashless and lowercase against
        // the row ids.
        String local = participantId;
        if (local.isBlank()) {
            if (isCommunityMode) {
                CommunityData community = CommunityManager.get().getActiveCommunity();
                local = community != null && community.id != null ? community.id : "";
            } else {
                local = SessionManager.getAuthenticatedPlayerUuid();
            }
        }
        local = local == null ? "" : local.replace("-", "").toLowerCase(Locale.ROOT);

        JsonObject leader = rows.size() > 0 ? rows.get(0).getAsJsonObject() : null;
        JsonObject runner = rows.size() > 1 ? rows.get(1).getAsJsonObject() : null;

        int localRank = 0;
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            String id = string(row, "participant_id").replace("-", "").toLowerCase(Locale.ROOT);
            // A blank local key matches no row, so localRank stays 0 and myRank keeps its previous
            // value.
            if (!local.isBlank() && local.equals(id)) {
                localRank = i + 1;
                myScore = integer(row, "score");
                myItemsCount = integer(row, "items_count");
                participantId = string(row, "participant_id");
                participantName = string(row, "participant_name");
                communityTag = string(row, "community_tag");
                communityColor = string(row, "community_color");
                communityBannerData = string(row, "banner_data");
            }
        }
        if (localRank > 0) myRank = localRank;

        leaderScore = integer(leader, "score");
        runnerUpScore = integer(runner, "score");
        // Example: the local participant in row 3 of 5 gives localRank 3, isLeader false, and the
        // rival is row 1 with opponentRank 1. In row 1, the rival is row 2 with opponentRank 2.
        isLeader = localRank == 1;

        JsonObject rival = isLeader ? runner : leader;
        // There is no opponent when the rival row is absent (a lone leader has no runner-up), or
        // when its id is blank or equals the local participantId.
        hasOpponent = rival != null && !string(rival, "participant_id").isBlank() && !string(rival, "participant_id").equalsIgnoreCase(participantId);
        opponentRank = hasOpponent ? (isLeader ? 2 : 1) : 0;
        opponentId = hasOpponent ? string(rival, "participant_id") : "";
        opponentName = hasOpponent ? string(rival, "participant_name") : "";
        opponentScore = hasOpponent ? integer(rival, "score") : 0;
        opponentItems = hasOpponent ? integer(rival, "items_count") : 0;
        // is_community is read as an integer, with nonzero meaning community. A value that integer
        // cannot read counts as 0.
        opponentCommunity = hasOpponent && integer(rival, "is_community") != 0;
        opponentCommunityTag = hasOpponent ? string(rival, "community_tag") : "";
        opponentCommunityColor = hasOpponent ? string(rival, "community_color") : "";
        opponentBannerData = hasOpponent ? string(rival, "banner_data") : "";
    }

    /**
     * Missing, JSON-null or unreadable values all become the empty string. A null object is
     * allowed, which is how an absent leader or runner row reads as blank.
     */
    private static String string(JsonObject value, String key) {
        try {
            return value != null && value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The numeric counterpart: an absent object or key, or a value getAsInt rejects, yields 0. A
     * missing runner-up therefore gives runnerUpScore 0.
     */
    private static int integer(JsonObject value, String key) {
        try {
            return value != null && value.has(key) ? value.get(key).getAsInt() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /* ── Synchronization HTTP ─────────────────────────────────── */
    public void refreshActiveEvent() {
        requestActiveRefresh(true);
    }

    /**
     * Registers the future before asking, so a call during a running refresh is answered by that
     * refresh's outcome instead of starting a new one. The future completes with whether an event
     * is active, or exceptionally with the error reason.
     */
    public CompletableFuture<Boolean> refreshActiveEventAsync() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        activeRefreshWaiters.add(future);
        requestActiveRefresh(false);
        return future;
    }

    /**
     * The generation is captured at start. The callback clears the in-flight flag and reads and
     * resets the pending flag before branching, so every exit either starts the queued rerun or
     * settles the waiters, never both.
     */
    private void requestActiveRefresh(boolean queueRerun) {
        if (activeRefreshInFlight) { if (queueRerun) activeRefreshPending = true; return; }
        activeRefreshInFlight = true; long refreshGeneration = ++activeRefreshGeneration;
        HeadEventApi.fetchActiveEvent(json -> {
            activeRefreshInFlight = false;
            boolean rerun = activeRefreshPending;
            activeRefreshPending = false;
            // A newer refresh or a completion event superseded this response
            if (refreshGeneration != activeRefreshGeneration) {
                // Waiters then get the current hasActiveEvent value rather than anything from the
                // discarded payload.
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(hasActiveEvent(), null);
                return;
            }
            // A null answer, or one marked _request_failed, keeps the current event state. The
            // error text, or a generic reason, is stored, sent to the rate-limited warning with a
            // 30-second window, and used to fail the waiters.
            if (json == null || json.has("_request_failed") && json.get("_request_failed").getAsBoolean()) {
                String reason = json != null && json.has("error") && !json.get("error").isJsonNull()
                        ? json.get("error").getAsString()
                        : "invalid_active_event_response";
                lastActiveRefreshError = reason;
                VelneZaDiagnostics.warnRateLimited("head-hunt-active-refresh", 30_000L,
                        "[Head Hunt] Active-event refresh failed: {}", reason);
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(hasActiveEvent(), reason);
                return;
            }
            // A body without the active key counts as invalid and leaves state as it was.
            if (!json.has("active")) {
                lastActiveRefreshError = "invalid_active_event_response";
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(hasActiveEvent(), lastActiveRefreshError);
                return;
            }
            lastActiveRefreshError = "";
            try {
                // An inactive answer wipes stats, heads and hidden ids and cancels a pending
                // forced HUD sync. It keeps eventId and the config fields, and hasActiveEvent
                // still returns false because active is false.
                if (!json.get("active").getAsBoolean()) {
                    active = false;
                    resetEventStats();
                    activeHeads.clear();
                    hiddenSpawnIds.clear();
                    forceHudSyncPending = false;
                    if (rerun) refreshActiveEvent();
                    else completeActiveRefreshWaiters(false, null);
                    return;
                }

                active = true;
                JsonObject evObj = json.getAsJsonObject("event");
                String refreshedEventId = evObj.get("id").getAsString();
                // Stats are reset only when the id changes, so refreshing the same event keeps
                // score and opponent data until the HUD sync below replaces them.
                if (!eventId.equals(refreshedEventId)) {
                    resetEventStats();
                }
                eventId = refreshedEventId;
                // Defaults: a French title, an English title that falls back to the French one,
                // then SOLO mode, the Spawn instance, the overworld dimension and TIME_ATTACK.
                title = evObj.has("title") ? evObj.get("title").getAsString() : "Chasse aux Têtes";
                titleEn = evObj.has("title_en") ? evObj.get("title_en").getAsString() : title;
                JsonObject cfg = evObj.has("config") ? evObj.getAsJsonObject("config") : new JsonObject();
                mode = cfg.has("mode") ? cfg.get("mode").getAsString() : "SOLO";
                isCommunityMode = "COMMUNITY".equalsIgnoreCase(mode);
                categoryName = cfg.has("category_name") ? cfg.get("category_name").getAsString() : "";
                instanceType = cfg.has("instance_type") ? cfg.get("instance_type").getAsString() : "Spawn";
                dimension = cfg.has("dimension") ? cfg.get("dimension").getAsString() : "minecraft:overworld";
                winMode = cfg.has("win_mode") ? cfg.get("win_mode").getAsString() : "TIME_ATTACK";
                battleTarget = cfg.has("battle_target") ? cfg.get("battle_target").getAsInt() : 0;
                endTimeMs = cfg.has("end_time_ms") ? cfg.get("end_time_ms").getAsLong() : 0;
                totalHeads = cfg.has("total_heads") ? cfg.get("total_heads").getAsInt() : 0;
                // The head list and hidden ids are rebuilt from scratch. An id hidden locally but
                // absent from claimed_spawn_ids reappears until a later message or sync hides it
                // again.
                activeHeads.clear();
                if (json.has("heads")) {
                    JsonArray arr = json.getAsJsonArray("heads");
                    for (JsonElement el : arr) {
                        JsonObject h = el.getAsJsonObject();
                        // spawn_id and the coordinates are required. A head missing one throws,
                        // and the catch below reports the whole payload as invalid, with fields
                        // assigned earlier keeping their new values.
                        activeHeads.add(new ActiveHead(
                            h.get("spawn_id").getAsInt(),
                            h.get("x").getAsDouble(),
                            h.get("y").getAsDouble(),
                            h.get("z").getAsDouble(),
                            h.has("yaw") ? h.get("yaw").getAsFloat() : 0.0f,
                            h.has("pitch") ? h.get("pitch").getAsFloat() : 0.0f,
                            h.has("placement") ? h.get("placement").getAsString() : "FLOOR",
                            h.has("skin_name") ? h.get("skin_name").getAsString() : ""
                        ));
                    }
                }

                hiddenSpawnIds.clear();
                if (json.has("claimed_spawn_ids")) {
                    JsonArray arr = json.getAsJsonArray("claimed_spawn_ids");
                    for (JsonElement el : arr) {
                        hiddenSpawnIds.add(el.getAsInt());
                    }
                }

                // my_stats sets score, items and community styling only. Rank and opponent data
                // come from the forced HUD sync that follows.
                if (json.has("my_stats") && !json.get("my_stats").isJsonNull()) {
                    JsonObject s = json.getAsJsonObject("my_stats");
                    myScore = s.has("score") ? s.get("score").getAsInt() : 0;
                    myItemsCount = s.has("items_count") ? s.get("items_count").getAsInt() : 0;
                    communityTag = s.has("community_tag") ? s.get("community_tag").getAsString() : "";
                    communityColor = s.has("community_color") ? s.get("community_color").getAsString() : "";
                    communityBannerData = s.has("banner_data") ? s.get("banner_data").getAsString() : "";
                }

                // Forced so it runs even within the one-second guard. If a HUD request is already
                // out, it becomes the pending forced rerun.
                syncHudState(true);
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(true, null);
            } catch (RuntimeException malformed) {
                // The reason carries the exception's simple class name, for example
                // invalid_active_event_payload: NullPointerException when a required head field is
                // absent.
                String reason = "invalid_active_event_payload: " + malformed.getClass().getSimpleName();
                lastActiveRefreshError = reason;
                VelneZaDiagnostics.warnRateLimited("head-hunt-active-payload", 30_000L,
                        "[Head Hunt] Invalid active-event payload: {}", malformed.getMessage());
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(hasActiveEvent(), reason);
            }
        });
    }

    /**
     * Copies the list before completing, so a waiter added by a callback during completion stays
     * registered for the next refresh instead of being removed. A non-blank error completes every
     * copied waiter exceptionally with an IllegalStateException carrying it.
     */
    private void completeActiveRefreshWaiters(boolean result, String error) {
        if (activeRefreshWaiters.isEmpty()) return;
        List<CompletableFuture<Boolean>> waiters = List.copyOf(activeRefreshWaiters);
        activeRefreshWaiters.removeAll(waiters);
        for (CompletableFuture<Boolean> waiter : waiters) {
            if (error != null && !error.isBlank()) waiter.completeExceptionally(new IllegalStateException(error));
            else waiter.complete(result);
        }
    }

    /**
     * Public non-forced entry point, subject to the one-second guard.
     */
    public void syncHudState() {
        syncHudState(false);
    }

    /**
     * Example of the guard: with the last request at 10_000 ms, a non-forced call at 10_600
     * returns early, one at 11_000 proceeds, and a forced call at 10_600 also proceeds.
     */
    private void syncHudState(boolean force) {
        if (!hasActiveEvent()) return;
        long now = System.currentTimeMillis();
        if (hudSyncInFlight) {
            if (force) forceHudSyncPending = true;
            return;
        }
        if (!force && now - lastHudSyncRequestMs < HUD_SYNC_BURST_GUARD_MS) return;
        hudSyncInFlight = true;
        lastHudSyncRequestMs = now;
        // Captured so that a response arriving after the event changed is ignored.
        String requestedEventId = eventId;
        String inst = SessionManager.getCurrentInstanceType();
        HeadEventApi.fetchHudState(inst, json -> {
            hudSyncInFlight = false;
            boolean runPendingForce = forceHudSyncPending;
            forceHudSyncPending = false;
            // The response is applied only if the server reports an active head_hunt whose id
            // matches both the requested id and the current eventId, and the event has not expired
            // locally in the meantime.
            if (json != null && json.has("active") && json.get("active").getAsBoolean() &&
                json.has("event_type") && "head_hunt".equalsIgnoreCase(json.get("event_type").getAsString()) &&
                json.has("event_id") && requestedEventId.equals(json.get("event_id").getAsString()) &&
                requestedEventId.equals(eventId) && hasActiveEvent()) {
                // The participant's own numbers and identity keep their previous values when a key
                // is absent. The leader and opponent fields below instead fall back to zero, false
                // or empty.
                myScore = json.has("my_score") ? json.get("my_score").getAsInt() : myScore;
                myItemsCount = json.has("my_items_count") ? json.get("my_items_count").getAsInt() : myItemsCount;
                myRank = json.has("my_rank") ? json.get("my_rank").getAsInt() : myRank;
                totalParticipants = json.has("total_participants") ? json.get("total_participants").getAsInt() : totalParticipants;
                
                // Update dynamic competitor stats
                communityTag = json.has("community_tag") ? json.get("community_tag").getAsString() : communityTag;
                communityColor = json.has("community_color") ? json.get("community_color").getAsString() : communityColor;
                communityBannerData = json.has("banner_data") ? json.get("banner_data").getAsString() : communityBannerData;
                participantId = json.has("participant_id") ? json.get("participant_id").getAsString() : participantId;
                participantName = json.has("participant_name") ? json.get("participant_name").getAsString() : participantName;
                
                leaderScore = json.has("leader_score") ? json.get("leader_score").getAsInt() : 0;
                runnerUpScore = json.has("runner_up_score") ? json.get("runner_up_score").getAsInt() : 0;
                isLeader = json.has("is_leader") && json.get("is_leader").getAsBoolean();
                opponentScore = json.has("opponent_score") ? json.get("opponent_score").getAsInt() : 0;
                opponentItems = json.has("opponent_items") ? json.get("opponent_items").getAsInt() : 0;

                hasOpponent = json.has("has_opponent") && json.get("has_opponent").getAsBoolean();
                opponentId = json.has("opponent_id") ? json.get("opponent_id").getAsString() : "";
                opponentName = json.has("opponent_name") ? json.get("opponent_name").getAsString() : "";
                opponentRank = json.has("opponent_rank") ? json.get("opponent_rank").getAsInt() : 0;
                opponentCommunity = json.has("opponent_is_community") && json.get("opponent_is_community").getAsBoolean();
                opponentCommunityTag = json.has("opponent_community_tag") ? json.get("opponent_community_tag").getAsString() : "";
                opponentCommunityColor = json.has("opponent_community_color") ? json.get("opponent_community_color").getAsString() : "";
                opponentBannerData = json.has("opponent_banner_data") ? json.get("opponent_banner_data").getAsString() : "";

                // Claimed ids are only added, never removed. An entry that cannot be read as an
                // int is skipped.
                if (json.has("claimed_items")) {
                    JsonArray arr = json.getAsJsonArray("claimed_items");
                    for (JsonElement el : arr) {
                        try { hiddenSpawnIds.add(el.getAsInt()); } catch (Exception ignored) {}
                    }
                }
            }
            // The queued forced rerun runs even if this response was rejected, as long as the
            // event is still active.
            if (runPendingForce && hasActiveEvent()) syncHudState(true);
        });
    }

    public void checkAutoSync() {
        if (!hasActiveEvent()) return;
        long now = System.currentTimeMillis();
        // Strictly greater than: with the last request at 0, a call at 12_001 syncs and a call at
        // 12_000 does nothing.
        if (now - lastHudSyncRequestMs > HUD_SYNC_INTERVAL_MS) {
            syncHudState();
        }
    }

    /**
     * Clears only per-participant numbers, identity and styling. Event config, heads and hidden
     * ids are left for the callers to handle.
     */
    private void resetEventStats() {
        myScore = 0;
        myItemsCount = 0;
        myRank = 0;
        totalParticipants = 0;
        leaderScore = 0;
        runnerUpScore = 0;
        isLeader = false;
        opponentScore = 0;
        opponentItems = 0;
        hasOpponent = false;
        communityTag = "";
        communityColor = "";
        communityBannerData = "";
        communityName = "";
        participantId = "";
        participantName = "";
        opponentId = "";
        opponentName = "";
        opponentRank = 0;
        opponentCommunity = false;
        opponentCommunityTag = "";
        opponentCommunityColor = "";
        opponentBannerData = "";
    }

    /* ── Chat Formatting Announcements ───────────────────────── */
    private void displayStartAnnouncement(JsonObject p) {
        class_310 mc = class_310.method_1551();
        // Without a player object nothing is shown or played. Otherwise four chat lines follow a
        // sound.
        if (mc.field_1724 == null) return;
        boolean en = LanguageUtil.isEnglish();

        // The English title and rules are used only when the language is English and the _en key
        // exists. Otherwise title and rules_fr are read directly.
        String evTitle = en && p.has("title_en") ? p.get("title_en").getAsString() : p.get("title").getAsString();
        String m = p.has("mode") ? p.get("mode").getAsString() : "SOLO";
        String loc = p.has("location") ? p.get("location").getAsString() : "Monde";
        // Duration defaults to 1800 seconds and is shown in whole minutes by integer division:
        // 1800 gives 30 min, and 90 gives 1 min.
        int durSec = p.has("duration_seconds") ? p.get("duration_seconds").getAsInt() : 1800;
        String durStr = (durSec / 60) + " min";

        String rules = en && p.has("rules_en") ? p.get("rules_en").getAsString() : p.get("rules_fr").getAsString();

        mc.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);

        mc.field_1724.method_7353(class_2561.method_43470((en ? "§8[§bVelneZa§8] §b§l☠ HEAD HUNT STARTED §8· §f" : "§8[§bVelneZa§8] §b§l☠ CHASSE AUX TÊTES LANCÉE §8· §f") + evTitle), false);
        mc.field_1724.method_7353(class_2561.method_43470((en ? "§7Mode §8· §a" : "§7Mode §8· §a") + m + (en ? " §8  Location §8· §b" : " §8  Lieu §8· §b") + loc + (en ? " §8  Duration §8· §f" : " §8  Durée §8· §f") + durStr), false);
        mc.field_1724.method_7353(class_2561.method_43470((en ? "§eObjective §8· §f" : "§eObjectif §8· §f") + rules), false);
        mc.field_1724.method_7353(class_2561.method_43470(en ? "§7Details and live score: §e/velneza event-info" : "§7Détails et score en direct : §e/velneza event-info"), false);
    }

    private void displayCompletionAnnouncement(JsonObject p) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean en = LanguageUtil.isEnglish();
        // A cancelled event gets one line. Otherwise the header is followed by the podium from
        // top3 when that is an array, or else by one winner line if winner_name is non-blank.
        boolean cancelled = p.has("cancelled") && p.get("cancelled").getAsBoolean();

        mc.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.2f);
        if (cancelled) {
            mc.field_1724.method_7353(class_2561.method_43470(en ? "§8[§bVelneZa§8] §c§l☠ HEAD HUNT CANCELLED" : "§8[§bVelneZa§8] §c§l☠ CHASSE AUX TÊTES ANNULÉE"), false);
        } else {
            String title = en ? "§8[§bVelneZa§8] §c§l🏁 HEAD HUNT ENDED" : "§8[§bVelneZa§8] §c§l🏁 CHASSE AUX TÊTES TERMINÉE";
            mc.field_1724.method_7353(class_2561.method_43470(title), false);

            if (p.has("top3") && p.get("top3").isJsonArray()) {
                JsonArray top3 = p.getAsJsonArray("top3");
                mc.field_1724.method_7353(class_2561.method_43470(en ? "§6🏆 Podium:" : "§6🏆 Podium :"), false);
                for (int i = 0; i < top3.size(); i++) {
                    JsonObject entry = top3.get(i).getAsJsonObject();
                    String name = entry.has("name") ? entry.get("name").getAsString() : (en ? "Unknown" : "Inconnu");
                    int sc = entry.has("score") ? entry.get("score").getAsInt() : 0;
                    int items = entry.has("items_count") ? entry.get("items_count").getAsInt() : 0;
                    // Index 0 gets the first-place label, index 1 the second, and every later
                    // index the third-place label.
                    String medal = (i == 0) ? "§6🥇 1." : (i == 1) ? "§7🥈 2." : "§c🥉 3.";
                    mc.field_1724.method_7353(class_2561.method_43470(String.format(Locale.ROOT, "  %s §f%s §7— §a%d Pts §7(%d %s)", medal, name, sc, items, en ? "heads" : "têtes")), false);
                }
                mc.field_1724.method_7353(class_2561.method_43470(en ? "§7Thanks to everyone who took part!" : "§7Merci à toutes et à tous pour votre participation !"), false);
            } else {
                String winner = p.has("winner_name") ? p.get("winner_name").getAsString() : "";
                int score = p.has("winner_score") ? p.get("winner_score").getAsInt() : 0;
                // A blank or missing winner name prints nothing beyond the header.
                if (!winner.isBlank()) {
                    mc.field_1724.method_7353(class_2561.method_43470((en ? "§eWinner: §f" : "§eVainqueur : §f") + winner + " §7(§a" + score + " Pts§7)"), false);
                }
            }
        }
    }
}
