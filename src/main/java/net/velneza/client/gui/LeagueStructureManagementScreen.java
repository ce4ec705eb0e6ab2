/*
 * Shows a management panel for the structures the current player owns, with a selector that cycles
 * between an all-structures view and each owned structure, and two tabs for incoming requests and
 * attempt history. Opening the screen starts three asynchronous API loads: owned structures,
 * requests and history. Each callback hops onto the client thread through execute before touching
 * the shared lists, then calls refreshData to rebuild the buttons. The draw method reads the same
 * lists and selection index every frame. selectedStructureIdx ties everything together, driving
 * request filtering, the history query and which structure the status toggles act on.
 */
package net.velneza.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaApiClient;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.gui.ArenaBattleHistoryScreen;
import net.velneza.arena.gui.ArenaQuestGraphScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * The screen's buttons are never updated in place: every state change goes through refreshData,
 * which discards and recreates them, so handlers always capture the state current at build time.
 */
public class LeagueStructureManagementScreen extends class_437 {
    /**
     * Both refreshData and method_25394 centre the panel from these sizes, so every button and
     * text offset assumes a 440 by 260 panel; for example, on a width of 854 the left edge px is
     * 427 - 220 = 207.
     */
    private static final int PANEL_W = 440;
    private static final int PANEL_H = 260;
    /**
     * A request older than this (900000 ms) is treated as expired: its accept button is disabled
     * and its status reads Expired instead of a countdown.
     */
    private static final long EXPIRE_TIMEOUT_MS = 15 * 60 * 1000L; // 15 min

    /**
     * Only 0 is tested anywhere, so any other value, including an unchecked constructor argument,
     * behaves as the history tab.
     */
    private int activeTab = 0; // 0 = Demandes, 1 = Historique Passages
    /**
     * Valid range is 0 to ownedStructures.size(); the owned-structures callback clamps it after
     * each load.
     */
    private int selectedStructureIdx = 0; // 0 = "Toutes", 1+ = indices spécifiques

    /**
     * Rebuilt from fetchOwnedArenas results; the list order defines which selector index maps to
     * which structure.
     */
    private final List<BackendSync.OfficialArenaInfo> ownedStructures = new ArrayList<>();
    private final List<BackendSync.ArenaRequestItem> pendingRequests = new ArrayList<>();
    /**
     * Subset of pendingRequests for the selected structure; both the button rows and the drawn
     * rows index into this list, so they must be built from the same contents.
     */
    private final List<BackendSync.ArenaRequestItem> filteredRequests = new ArrayList<>();
    /**
     * Filled from a query limited to 50 entries, of which only the first five are drawn.
     */
    private final List<ArenaApiClient.HistoryEntry> attemptHistory = new ArrayList<>();
    private boolean historyLoading = false;
    /**
     * An empty string means no error; a non-empty value is drawn in place of the history rows.
     */
    private String historyError = "";
    /**
     * Incremented by every history fetch so a callback can tell whether a newer fetch has been
     * issued since it started.
     */
    private int historyRequestGeneration = 0;

    /**
     * The title language is fixed when the screen is constructed, while labels built later
     * re-check the language on each rebuild.
     */
    public LeagueStructureManagementScreen(int initialTab) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Structure Management" : "Gestion des Structures"));
        this.activeTab = initialTab;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Because this clears the list synchronously, the history fetch two lines down runs with
        // no selected structure and queries with an empty arena id; the owned-structures callback
        // later refetches history for the clamped selection.
        loadOwnedStructures();
        fetchRequestsFromApi();
        fetchAttemptHistory();
        // Builds the initial buttons from whatever is loaded so far; each async callback rebuilds
        // them again when its data arrives.
        refreshData();
    }

    /**
     * Loads the player's requests and converts each JSON object into an ArenaRequestItem,
     * accepting several alternative key spellings per field where the first key present wins.
     */
    private void fetchRequestsFromApi() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        net.velneza.VelneZaMod.getArenaApiClient().fetchMyRequests().thenAccept(jsonArr -> {
            // A null result leaves the previous request list untouched instead of clearing it.
            if (jsonArr == null) return;
            // The list is replaced on the client thread so the draw pass never sees it half
            // filled.
            mc.execute(() -> {
                pendingRequests.clear();
                for (com.google.gson.JsonElement el : jsonArr) {
                    if (!el.isJsonObject()) continue;
                    com.google.gson.JsonObject obj = el.getAsJsonObject();
                    // Stays empty when none of the id keys exist; accept and refuse then only
                    // change the local status and skip the server call.
                    String reqId = "";
                    if (obj.has("request_id")) reqId = obj.get("request_id").getAsString();
                    else if (obj.has("requestId")) reqId = obj.get("requestId").getAsString();
                    else if (obj.has("id")) reqId = obj.get("id").getAsString();
                    else if (obj.has("_id")) reqId = obj.get("_id").getAsString();
                    // Defaults keep rows drawable when the server omits names: the player column
                    // shows Joueur and the structure column Structure.
                    String pName = "Joueur";
                    if (obj.has("challenger_name")) pName = obj.get("challenger_name").getAsString();
                    else if (obj.has("playerName")) pName = obj.get("playerName").getAsString();
                    else if (obj.has("player_name")) pName = obj.get("player_name").getAsString();
                    else if (obj.has("username")) pName = obj.get("username").getAsString();
                    String aName = "Structure";
                    if (obj.has("arenaName")) aName = obj.get("arenaName").getAsString();
                    else if (obj.has("arena_name")) aName = obj.get("arena_name").getAsString();
                    else if (obj.has("arenaId")) aName = obj.get("arenaId").getAsString();
                    // A missing status counts as PENDING, so such a request gets a live countdown
                    // and enabled buttons.
                    String st = obj.has("status") ? obj.get("status").getAsString() : "PENDING";
                    // With no timestamp key, or one that fails to parse, the request is stamped
                    // with the current time and gets a full fifteen-minute window from this load.
                    long ts = System.currentTimeMillis();
                    if (obj.has("timestamp")) ts = parseTimestamp(obj.get("timestamp"));
                    else if (obj.has("requested_at")) ts = parseTimestamp(obj.get("requested_at"));
                    else if (obj.has("created_at")) ts = parseTimestamp(obj.get("created_at"));
                    pendingRequests.add(new BackendSync.ArenaRequestItem(reqId, pName, aName, st, ts));
                }
                updateFilteredRequestsCache();
                // refreshData also recomputes the filter before creating the per-row buttons, so
                // the rows match the new requests.
                refreshData();
            });
        });
    }

    /**
     * Clears the list at once and then loads the owned arenas asynchronously; when mc.field_1724
     * is null it stops after clearing, leaving the list empty and skipping the history refetch.
     */
    private void loadOwnedStructures() {
        ownedStructures.clear();
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        net.velneza.VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(results -> mc.execute(() -> {
            // Cleared again inside the callback so that results from overlapping loads replace
            // rather than append to one another.
            ownedStructures.clear();
            if (results != null) {
                for (net.velneza.arena.ArenaDefinition def : results) {
                    BackendSync.OfficialArenaInfo oa = new BackendSync.OfficialArenaInfo();
                    oa.arena_id = def.canonicalId();
                    oa.display_name = def.name;
                    oa.badge_name = def.badgeName;
                    oa.master_name = def.masterName;
                    // Inactive takes precedence; an active arena becomes indisponible only when
                    // champDispo is exactly 0, and a null champDispo counts as available. Example:
                    // active with champDispo 0 gives indisponible; active with champDispo null
                    // gives available.
                    oa.status = !def.active ? "inactive"
                            : (def.champDispo != null && def.champDispo == 0) ? "indisponible" : "available";
                    oa.pokemon_type = def.pokemonType;
                    oa.revision = def.revision;
                    ownedStructures.add(oa);
                }
            }
            // Keeps the selection in range after the list changes: with index 3 and only two
            // structures loaded, the index becomes 2, the last structure; index 0 always stays 0.
            selectedStructureIdx = Math.min(selectedStructureIdx, ownedStructures.size());
            // Refetches history now that the selection can resolve to a real arena id.
            fetchAttemptHistory();
            refreshData();
        }));
    }

    /**
     * Maps the selector index to a structure, with 0 meaning all structures; for example, index 1
     * returns element 0. Callers treat null as the all-structures view.
     */
    private BackendSync.OfficialArenaInfo getSelectedStructure() {
        if (selectedStructureIdx <= 0 || ownedStructures.isEmpty())
            return null;
        int actualIdx = selectedStructureIdx - 1;
        if (actualIdx < 0 || actualIdx >= ownedStructures.size())
            return null;
        return ownedStructures.get(actualIdx);
    }

    /**
     * Returns epoch milliseconds for a JSON value that is either a number or a string, falling
     * back to the current time when neither form parses.
     */
    private static long parseTimestamp(com.google.gson.JsonElement value) {
        if (value == null || value.isJsonNull()) return System.currentTimeMillis();
        try {
            // Numbers are taken as epoch milliseconds as they stand; a numeric string also
            // succeeds here because Gson parses it.
            return value.getAsLong();
        } catch (RuntimeException ignored) {
            try {
                String raw = value.getAsString().trim();
                // A space-separated date-time with no zone is rewritten to ISO form with a T and a
                // trailing Z, so it is read as UTC by Instant.parse.
                if (raw.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                    raw = raw.replace(' ', 'T') + "Z";
                }
                return java.time.Instant.parse(raw).toEpochMilli();
            } catch (RuntimeException ignoredAgain) {
                return System.currentTimeMillis();
            }
        }
    }

    /**
     * Requests the first 50 owner-side history entries with both filters set to ALL, scoped to the
     * selected arena id or to every structure when the id is empty.
     */
    private void fetchAttemptHistory() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null) {
            return;
        }
        BackendSync.OfficialArenaInfo selected = getSelectedStructure();
        String arenaId = selected != null ? selected.arena_id : "";
        // Example: pressing the arrow twice quickly issues generations 4 and 5; if the answer to 4
        // arrives last it is dropped, and historyLoading stays true until the answer to 5 lands.
        int generation = ++historyRequestGeneration;
        // Set before the request so the draw pass shows the loading text at once; the old entries
        // stay in the list until the response replaces them.
        historyLoading = true;
        historyError = "";
        net.velneza.VelneZaMod.getArenaApiClient()
                .fetchHistory("owner", "ALL", "ALL", arenaId, 0, 50)
                .thenAccept(response -> mc.execute(() -> {
                    // Ignore responses from superseded requests or after the screen was closed
                    if (generation != historyRequestGeneration || field_22787 == null) {
                        return;
                    }
                    historyLoading = false;
                    attemptHistory.clear();
                    // A null response is the failure signal: the list stays empty and the
                    // localized error is shown instead of rows.
                    if (response == null) {
                        historyError = LanguageUtil.isEnglish()
                                ? "Unable to load attempt history."
                                : "Impossible de charger l'historique des passages.";
                    } else {
                        attemptHistory.addAll(response.entries);
                    }
                }));
    }

    /**
     * Recomputes filteredRequests: the all view copies every request, otherwise a request is kept
     * when its arena name is null or empty, or matches the display name, badge name or arena id
     * without regard to case.
     */
    private void updateFilteredRequestsCache() {
        filteredRequests.clear();
        if (pendingRequests.isEmpty())
            return;

        BackendSync.OfficialArenaInfo current = getSelectedStructure();
        if (current == null) {
            filteredRequests.addAll(pendingRequests);
        } else {
            // Falls back to the badge name when there is no display name; a null target simply
            // never matches in equalsIgnoreCase.
            String targetName = current.display_name != null ? current.display_name : current.badge_name;
            for (BackendSync.ArenaRequestItem r : pendingRequests) {
                if (r.arenaName == null || r.arenaName.isEmpty() ||
                        r.arenaName.equalsIgnoreCase(targetName) ||
                        r.arenaName.equalsIgnoreCase(current.badge_name) ||
                        (current.arena_id != null && current.arena_id.equalsIgnoreCase(r.arenaName))) {
                    filteredRequests.add(r);
                }
            }
        }
    }

    /**
     * Rebuilds every button from current state; the click handlers capture values such as current,
     * isAllMode and each request as they are at this moment, so this must run again after any
     * change they depend on.
     */
    private void refreshData() {
        // Removes the previously added buttons first, otherwise each rebuild would stack
        // duplicates on top of the old ones.
        method_37067();
        updateFilteredRequestsCache();

        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        boolean isEn = LanguageUtil.isEnglish();

        // 1. Top Bar controls
        // Navigation for switching structure/All
        int totalOptions = ownedStructures.size() + 1; // Option 0 is "All Structures"

        // The arrows appear only when at least one structure is owned. With two structures
        // totalOptions is 3: from 0, ◄ gives (0 - 1 + 3) % 3 = 2, and ► from 2 gives 0.
        if (totalOptions > 1) {
            method_37063(new LeagueButton(px + 12, py + 8, 20, 18, class_2561.method_43470("◄"), btn -> {
                // Adding totalOptions before the modulo keeps the index non-negative, since Java's
                // % returns a negative result for a negative left operand.
                selectedStructureIdx = (selectedStructureIdx - 1 + totalOptions) % totalOptions;
                // Only history is refetched on a selection change; requests are merely refiltered
                // locally by refreshData.
                fetchAttemptHistory();
                refreshData();
            }, 2));

            method_37063(new LeagueButton(px + 208, py + 8, 20, 18, class_2561.method_43470("►"), btn -> {
                selectedStructureIdx = (selectedStructureIdx + 1) % totalOptions;
                fetchAttemptHistory();
                refreshData();
            }, 2));
        }

        method_37063(new LeagueButton(px + PANEL_W - 25, py + 8, 18, 18,
                class_2561.method_43470("×"), btn -> method_25419(), 1));

        method_37063(new LeagueButton(px + 12, py + 32, 80, 18, class_2561.method_43470(isEn ? "🛠 Editor" : "🛠 Éditeur"),
                btn -> {
                    // The screen is closed before the editor opens, so the editor does not return
                    // to this panel.
                    method_25419();
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    ArenaQuestGraphScreen.openGraphOrSelect(mc);
                }, 2));

        BackendSync.OfficialArenaInfo current = getSelectedStructure();
        // The all view is decided by the index itself, not by current being null, so the status
        // buttons stay locked for the global view.
        boolean isAllMode = (selectedStructureIdx == 0);

        boolean isActive = current != null && !"inactive".equalsIgnoreCase(current.status);
        // Availability requires the structure to be active, so an inactive structure never reads
        // as available whatever its status says.
        boolean isAvailable = isActive && !"indisponible".equalsIgnoreCase(current.status);

        String availLabel = isAllMode ? (isEn ? "🔒 Unavailable" : "🔒 Indisponible")
                : (!isActive ? (isEn ? "🔴 Inactive" : "🔴 Inactif")
                        : (isAvailable ? (isEn ? "🟢 Available" : "🟢 Disponible")
                                : (isEn ? "🔴 Unavailable" : "🔴 Indisponible")));
        // Variant 2 covers the all view and inactive structures; an active structure gets 3 when
        // available and 1 when not.
        int availVariant = 2;
        if (!isAllMode && isActive) {
            availVariant = isAvailable ? 3 : 1;
        }
        LeagueButton availBtn = new LeagueButton(px + 215, py + 32, 105, 18,
                class_2561.method_43470(availLabel),
                btn -> {
                    if (!isAllMode && current != null) {
                        toggleGymAvailable(current);
                    }
                }, availVariant);
        // Enabled only for a single active structure, matching the guard inside the click handler.
        availBtn.field_22763 = (!isAllMode && isActive);
        method_37063(availBtn);

        String activeLabel = isAllMode ? (isEn ? "🔒 Active" : "🔒 Actif")
                : (isActive ? (isEn ? "⚡ Active" : "⚡ Actif") : (isEn ? "💤 Inactive" : "💤 Inactif"));
        int activeVariant = 2;
        if (!isAllMode) {
            activeVariant = isActive ? 3 : 1;
        }
        LeagueButton activeBtn = new LeagueButton(px + 328, py + 32, 100, 18,
                class_2561.method_43470(activeLabel),
                btn -> {
                    if (!isAllMode && current != null) {
                        toggleStructureActive(current);
                    }
                }, activeVariant);
        // Unlike availability, activity can be toggled for any single structure, including an
        // inactive one, so it can be reactivated.
        activeBtn.field_22763 = !isAllMode;
        method_37063(activeBtn);

        // Tabs
        int tabY = py + 58;
        // The selected tab's button uses variant 0. Switching to requests only rebuilds, while
        // switching to history also refetches.
        method_37063(new LeagueButton(px + 12, tabY, 200, 20, class_2561.method_43470(isEn ? "📩 Requests" : "📩 Demandes"),
                btn -> {
                    activeTab = 0;
                    refreshData();
                }, activeTab == 0 ? 0 : 2));

        method_37063(
                new LeagueButton(px + 222, tabY, 200, 20, class_2561.method_43470(isEn ? "📜 Attempt History" : "📜 Historique Passages"),
                        btn -> {
                    activeTab = 1;
                    fetchAttemptHistory();
                    refreshData();
                }, activeTab == 1 ? 0 : 2));

        // Starts at the same y as the content box drawn in method_25394, so the row buttons line
        // up with the drawn rows.
        int contentY = py + 84;
        if (activeTab == 0) {
            renderRequestActionButtons(px, contentY, isEn);
        } else {
            renderHistoryActionButtons(px, contentY, isEn);
        }
    }

    /**
     * Flips availability by sending the new value with a null active argument, along with the
     * structure's current revision, and stores the revision returned so the next toggle sends the
     * updated one.
     */
    private void toggleGymAvailable(BackendSync.OfficialArenaInfo arena) {
        if (arena == null) {
            return;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        // Any status other than indisponible counts as available here, including inactive, which
        // cannot reach this point because the button is disabled for inactive structures.
        boolean currentAvail = !"indisponible".equalsIgnoreCase(arena.status);
        boolean newAvail = !currentAvail;
        net.velneza.VelneZaMod.getArenaApiClient()
                .updateStructureState(arena.arena_id, arena.revision, null, newAvail)
                .thenAccept(response -> mc.execute(() -> {
                    // The local status changes only when the server returns a response; on null
                    // the status is kept, a chat error is shown, and the rebuild below still runs.
                    if (response != null) {
                        arena.status = newAvail ? "available" : "indisponible";
                        if (response.has("revision")) {
                            arena.revision = response.get("revision").getAsInt();
                        }
                        mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                    } else if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                                ? "§cUnable to update this structure."
                                : "§cImpossible de mettre à jour cette structure."), false);
                    }
                    refreshData();
                }));
    }

    /**
     * Flips the active flag by sending it with a null availability. It has no player check before
     * the request; the callback checks for a player before playing a sound or sending a message.
     */
    private void toggleStructureActive(BackendSync.OfficialArenaInfo arena) {
        if (arena == null) {
            return;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        boolean currentActive = !"inactive".equalsIgnoreCase(arena.status);
        boolean nextActive = !currentActive;
        net.velneza.VelneZaMod.getArenaApiClient()
                .updateStructureState(arena.arena_id, arena.revision, nextActive, null)
                .thenAccept(response -> mc.execute(() -> {
                    if (response != null) {
                        // When activating, availability comes from the response, and a missing
                        // available key counts as true. Example: activating with a response whose
                        // available is false sets status to indisponible.
                        boolean available = !response.has("available") || response.get("available").getAsBoolean();
                        arena.status = !nextActive ? "inactive" : (available ? "available" : "indisponible");
                        if (response.has("revision")) {
                            arena.revision = response.get("revision").getAsInt();
                        }
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                        }
                    } else if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                                ? "§cUnable to update this structure."
                                : "§cImpossible de mettre à jour cette structure."), false);
                    }
                    refreshData();
                }));
    }

    /**
     * Creates accept, refuse and message buttons for at most the first five filtered requests.
     * itemY is contentY + 26 = py + 110, the same start and 28 px row step that method_25394 uses
     * for the text.
     */
    private void renderRequestActionButtons(int px, int contentY, boolean isEn) {
        int itemY = contentY + 26;
        for (int i = 0; i < Math.min(5, filteredRequests.size()); i++) {
            BackendSync.ArenaRequestItem req = filteredRequests.get(i);
            int rowY = itemY + i * 28;

            // These flags are fixed when the buttons are built and only change at the next
            // refreshData, while the status text in method_25394 is recomputed every frame.
            long ageMs = System.currentTimeMillis() - req.timestamp;
            boolean isExpired = ageMs >= EXPIRE_TIMEOUT_MS;
            boolean isPending = "PENDING".equalsIgnoreCase(req.status);

            // Accept button
            LeagueButton acceptBtn = new LeagueButton(px + 335, rowY + 2, 22, 18,
                    class_2561.method_43470("✔"), btn -> {
                        // The status is set locally before the server call and is kept whatever
                        // the call returns; the chat confirmation runs whenever the future
                        // completes, without inspecting res.
                        req.status = "ACCEPTED";
                        if (req.requestId != null && !req.requestId.isEmpty()) {
                            net.velneza.VelneZaMod.getArenaApiClient().respondToRequest(req.requestId, "ACCEPTED").thenAccept(res -> {
                                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                                    // The message is posted through execute so it runs on the
                                    // client thread rather than on the thread that completed the
                                    // future.
                                    this.field_22787.execute(() -> this.field_22787.field_1724.method_7353(class_2561.method_43470(isEn
                                            ? "§a[Structure] Request from " + req.playerName + " accepted!"
                                            : "§a[Structure] Demande de " + req.playerName + " acceptée !"), false));
                                }
                            });
                        } else {
                            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                                this.field_22787.field_1724.method_7353(class_2561.method_43470(isEn
                                        ? "§a[Structure] Request from " + req.playerName + " accepted!"
                                        : "§a[Structure] Demande de " + req.playerName + " acceptée !"), false);
                            }
                        }
                        // Rebuilding disables this row's buttons because its status is no longer
                        // PENDING.
                        refreshData();
                    }, 3);
            // Accepting needs a pending, unexpired request, while refusing needs only a pending
            // one, so an expired request can still be refused.
            acceptBtn.field_22763 = isPending && !isExpired;
            method_37063(acceptBtn);

            // Refuse button
            LeagueButton refuseBtn = new LeagueButton(px + 360, rowY + 2, 22, 18,
                    class_2561.method_43470("✖"), btn -> {
                        req.status = "REFUSED";
                        if (req.requestId != null && !req.requestId.isEmpty()) {
                            net.velneza.VelneZaMod.getArenaApiClient().respondToRequest(req.requestId, "REFUSED").thenAccept(res -> {
                                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                                    this.field_22787.execute(() -> this.field_22787.field_1724.method_7353(class_2561.method_43470(isEn
                                            ? "§c[Structure] Request from " + req.playerName + " refused."
                                            : "§c[Structure] Demande de " + req.playerName + " refusée."), false));
                                }
                            });
                        } else {
                            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                                this.field_22787.field_1724.method_7353(class_2561.method_43470(isEn
                                        ? "§c[Structure] Request from " + req.playerName + " refused."
                                        : "§c[Structure] Demande de " + req.playerName + " refusée."), false);
                            }
                        }
                        refreshData();
                    }, 1);
            refuseBtn.field_22763 = isPending;
            method_37063(refuseBtn);

            // PM button
            LeagueButton mpBtn = new LeagueButton(px + 385, rowY + 2, 42, 18,
                    class_2561.method_43470(isEn ? "💬 PM" : "💬 MP"), btn -> {
                        // Closes this screen, then opens a class_408 screen prefilled with a /msg
                        // command and a trailing space for the player's name.
                        method_25419();
                        if (this.field_22787 != null) {
                            this.field_22787.method_1507(new net.minecraft.class_408("/msg " + req.playerName + " "));
                        }
                    }, 2);
            method_37063(mpBtn);
        }
    }

    /**
     * The history tab gets a single button opening ArenaBattleHistoryScreen with this screen as
     * parent, the owner role, and the selected arena id, or an empty id for all structures.
     */
    private void renderHistoryActionButtons(int px, int contentY, boolean isEn) {
        BackendSync.OfficialArenaInfo selected = getSelectedStructure();
        LeagueButton full = new LeagueButton(px + PANEL_W - 110, contentY + 3, 92, 18,
                class_2561.method_43470(isEn ? "Full history" : "Historique complet"),
                btn -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new net.velneza.arena.gui.ArenaBattleHistoryScreen(
                                this, "owner", selected != null ? selected.arena_id : ""));
                    }
                }, 2);
        method_37063(full);
    }

    /**
     * Overridden with an empty body; method_25394 paints its own full-screen fill first instead.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draws the panel, the title and the active tab's text from the current lists, then calls
     * super so the buttons from refreshData are drawn over the text.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, -301594092);
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        boolean isEn = LanguageUtil.isEnglish();

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 24, 1.0f);

        // Title bar header info
        BackendSync.OfficialArenaInfo current = getSelectedStructure();
        String structTitle;
        // Uses the global label for index 0; otherwise the display name, falling back to the badge
        // name, or a plain Structure label when the index resolves to nothing.
        if (selectedStructureIdx == 0) {
            structTitle = isEn ? "🌐 All Structures (Global View)" : "🌐 Toutes les structures";
        } else {
            structTitle = "🏛 " + (current != null ? (current.display_name != null ? current.display_name : current.badge_name) : "Structure");
        }
        ctx.method_25300(field_22793, "§6§l" + structTitle, px + 120, py + 13, 0xFFFFFFFF);

        if (activeTab == 0) {
            // Tab 0: Pending Requests
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 10, py + 84, PANEL_W - 20, 166, 6, 0xFF0D1829,
                    0xFF1E3250, 1);
            ctx.method_51433(field_22793, isEn ? "§7Challenger" : "§7Joueur", px + 20, py + 91, 0xFFAAAAAA, false);
            ctx.method_51433(field_22793, isEn ? "§7Structure" : "§7Structure", px + 125, py + 91, 0xFFAAAAAA, false);
            ctx.method_51433(field_22793, isEn ? "§7Status / Exp." : "§7Statut / Temps", px + 230, py + 91, 0xFFAAAAAA, false);
            ctx.method_51433(field_22793, isEn ? "§7Actions" : "§7Actions", px + 345, py + 91, 0xFFAAAAAA, false);

            int itemY = py + 110;
            if (filteredRequests.isEmpty()) {
                ctx.method_51433(field_22793, isEn ? "§7No pending requests." : "§7Aucune demande en attente.", px + 20, itemY + 10,
                        0xFF888888, false);
            }

            // Draws at most five rows, the same number and spacing as the buttons from
            // renderRequestActionButtons.
            for (int i = 0; i < Math.min(5, filteredRequests.size()); i++) {
                BackendSync.ArenaRequestItem req = filteredRequests.get(i);
                int rowY = itemY + i * 28;

                long ageMs = System.currentTimeMillis() - req.timestamp;
                boolean isExpired = ageMs >= EXPIRE_TIMEOUT_MS;

                // Name and arena
                ctx.method_51433(field_22793, "§f" + req.playerName, px + 20, rowY + 6, 0xFFFFFFFF, false);
                String arenaNameStr = req.arenaName != null ? req.arenaName : "Structure";
                // Names longer than 14 characters are cut to 12 plus two dots, so at most 14
                // characters are shown; a 20-character name keeps its first 12.
                if (arenaNameStr.length() > 14)
                    arenaNameStr = arenaNameStr.substring(0, 12) + "..";
                ctx.method_51433(field_22793, "§b" + arenaNameStr, px + 125, rowY + 6, 0xFF77D4FF, false);

                // Status / Timer
                String statusStr;
                // An accepted or refused request shows that result even after its window has
                // passed; only undecided requests show Expired or a countdown.
                if ("ACCEPTED".equalsIgnoreCase(req.status)) {
                    statusStr = isEn ? "§a✔ Accepted" : "§a✔ Accepté";
                } else if ("REFUSED".equalsIgnoreCase(req.status)) {
                    statusStr = isEn ? "§c✖ Refused" : "§c✖ Refusé";
                } else if (isExpired) {
                    statusStr = isEn ? "§8⏰ Expired" : "§8⏰ Expiré";
                } else {
                    // Example: a request 14m30s old has 900000 - 870000 = 30000 ms left, giving 30
                    // seconds and the text 0m 30s; the division rounds down.
                    long remainingSec = Math.max(0, (EXPIRE_TIMEOUT_MS - ageMs) / 1000);
                    long mins = remainingSec / 60;
                    long secs = remainingSec % 60;
                    statusStr = isEn ? String.format("§ePending §7(⏳ %dm %02ds)", mins, secs)
                            : String.format("§eAttente §7(⏳ %dm %02ds)", mins, secs);
                }
                ctx.method_51433(field_22793, statusStr, px + 230, rowY + 6, 0xFFFFFFFF, false);
            }
        } else {
            // Tab 1: Attempt history
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 10, py + 84, PANEL_W - 20, 166, 6, 0xFF0D1829,
                    0xFF1E3250, 1);

            ctx.method_51433(field_22793, isEn ? "§7Challenger" : "§7Joueur", px + 20, py + 91, 0xFFAAAAAA, false);
            ctx.method_51433(field_22793, isEn ? "§7Result" : "§7Résultat Passage", px + 180, py + 91, 0xFFAAAAAA, false);
            // The header shows the display time zone's offset so readers know which zone
            // formatHistoryDate converts into.
            ctx.method_51433(field_22793, "§7Date · " + net.velneza.util.DisplayTimeZone.offsetLabel(java.time.Instant.now()), px + 335, py + 91, 0xFFAAAAAA, false);

            int itemY = py + 110;
            // Loading takes precedence over an error, and an error over the empty message; entries
            // still in the list are drawn below the message.
            if (historyLoading) {
                ctx.method_51433(field_22793, isEn ? "§7Loading history..." : "§7Chargement de l'historique...",
                        px + 20, itemY + 10, 0xFF888888, false);
            } else if (!historyError.isEmpty()) {
                ctx.method_51433(field_22793, "§c" + historyError, px + 20, itemY + 10, 0xFFFF7777, false);
            } else if (attemptHistory.isEmpty()) {
                ctx.method_51433(field_22793, isEn ? "§7No attempt history." : "§7Aucun historique de passage.", px + 20,
                        itemY + 10, 0xFF888888, false);
            }

            for (int i = 0; i < Math.min(5, attemptHistory.size()); i++) {
                net.velneza.arena.ArenaApiClient.HistoryEntry hist = attemptHistory.get(i);
                int rowY = itemY + i * 28;

                String challenger = hist.challenger_name != null && !hist.challenger_name.isBlank()
                        ? hist.challenger_name
                        : "?";
                // The name goes through method_27523 with a limit of 145, which keeps it short of
                // the result column at px + 180.
                ctx.method_51433(field_22793, "§f" + field_22793.method_27523(challenger, 145), px + 20, rowY + 6,
                        0xFFFFFFFF, false);

                String resBadge;
                // owner_result takes precedence over result, and any value other than WIN, LOSE or
                // INTERRUPTED, including null, is shown as a forfeit.
                String ownerResult = hist.owner_result == null ? hist.result : hist.owner_result;
                if ("WIN".equalsIgnoreCase(ownerResult)) {
                    resBadge = isEn ? "§a🏆 STRUCTURE WIN" : "§a🏆 VICTOIRE STRUCTURE";
                } else if ("LOSE".equalsIgnoreCase(ownerResult)) {
                    resBadge = isEn ? "§c❌ CHALLENGER WIN" : "§c❌ VICTOIRE CHALLENGER";
                } else if ("INTERRUPTED".equalsIgnoreCase(ownerResult)) {
                    resBadge = isEn ? "§7⚠ INTERRUPTED" : "§7⚠ INTERROMPU";
                } else {
                    resBadge = isEn ? "§e🚪 FORFEIT" : "§e🚪 ABANDON";
                }
                ctx.method_51433(field_22793, resBadge, px + 180, rowY + 6, 0xFFFFFFFF, false);

                // Uses completed_at unless it is null or blank, falling back to fought_at.
                String date = formatHistoryDate(hist.completed_at != null && !hist.completed_at.isBlank()
                        ? hist.completed_at
                        : hist.fought_at);
                ctx.method_51433(field_22793, date, px + 335, rowY + 6, 0xFFAAAAAA, false);
            }
        }

        super.method_25394(ctx, mouseX, mouseY, delta);

        ctx.method_51452();
    }

    /**
     * Turns a server date into dd/MM/yy HH:mm in DisplayTimeZone's zone, returning a dash for null
     * or blank input.
     */
    private static String formatHistoryDate(String raw) {
        if (raw == null || raw.isBlank()) {
            return "—";
        }
        try {
            String value = raw.trim();
            java.time.Instant instant;
            // Like parseTimestamp, a space-separated date-time with no zone is read as UTC;
            // anything else must be an ISO instant.
            if (value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                instant = java.time.LocalDateTime.parse(value,
                        java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .atZone(java.time.ZoneId.of("UTC"))
                        .toInstant();
            } else {
                instant = java.time.Instant.parse(value);
            }
            return java.time.format.DateTimeFormatter.ofPattern("dd/MM/yy HH:mm")
                    .format(instant.atZone(net.velneza.util.DisplayTimeZone.zone()));
        } catch (RuntimeException ignored) {
            // An unparseable value is shown raw, cut to 14 characters so it fits the date column.
            return raw.length() > 14 ? raw.substring(0, 14) : raw;
        }
    }
}
