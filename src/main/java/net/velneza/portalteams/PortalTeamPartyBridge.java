/*
 * Connects Portal-Teams listing events from a backend to the game server's native /party commands,
 * and reads incoming chat to confirm or reject what it sent. Backend payload handlers for join
 * preparation, invites, accepts, reconciliation, leadership handoff and owner restore first pass a
 * deduplication check in beginOnce, then send commands through sendServerCommand and report phases
 * back through GroupApiService after delays scheduled with later. Every game message goes through
 * onServerMessage, which feeds the active party audit or leadership audit and matches failure text
 * to the newest pending command. A world generation counter, raised on world join and on
 * disconnect, turns every delayed task scheduled before it into a no-op. Manual /party leave and
 * /party promote are intercepted so the backend changes first.
 */
package net.velneza.portalteams;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.velneza.pokevent.PokeventState;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3544;

/**
 * Maps Portal-Teams group actions to the native server party commands.
 */
public final class PortalTeamPartyBridge {
    /**
     * Used two ways: matches() checks that a whole name is 1 to 16 letters, digits or underscores,
     * and find() pulls such names out of party list lines.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Maps each deduplication key to the time beginOnce last saw it; entries older than 60 seconds
     * are pruned on every beginOnce call.
     */
    private static final Map<String, Long> RECENT_ACTIONS = new ConcurrentHashMap<>();
    /**
     * Commands that wait for a server reply, keyed by their deduplication key; an entry leaves
     * either through its 850 ms success timer in schedulePhase or through a failure message in
     * onServerMessage.
     */
    private static final Map<String, PendingCommand> PENDING_COMMANDS = new ConcurrentHashMap<>();
    /**
     * Holds the lowercased command that sendServerCommand is sending on this thread, so
     * interceptManualCommand, when called while it is set, returns false and lets the bridge's own
     * /party leave or promote through.
     */
    private static final ThreadLocal<String> INTERNAL_COMMAND = new ThreadLocal<>();

    /**
     * A repeated beginOnce key is refused while less than or exactly this long has passed since it
     * was last seen.
     */
    private static final long DEDUPE_MS = 5_000L;
    /**
     * How long chat lines are fed into a party audit, and the delay before finishPartyAudit
     * evaluates it.
     */
    private static final long PARTY_AUDIT_WINDOW_MS = 5_000L;
    /**
     * Delay before finishLeadershipAudit reports what the parser collected.
     */
    private static final long LEADERSHIP_AUDIT_WINDOW_MS = 2_500L;
    /**
     * An automatic leave token older than this no longer hides its confirmation message.
     */
    private static final long AUTOMATIC_LEAVE_TIMEOUT_MS = 90_000L;
    /**
     * Party size at which finishPartyAudit must kick a foreign member before it can invite another
     * one.
     */
    private static final int SERVER_PARTY_CAPACITY = 5;
    /**
     * Only one party audit and one leadership audit exist at a time; a new one replaces the field,
     * and the finish methods compare identity so a replaced audit does nothing.
     */
    private static volatile PartyAudit activePartyAudit;
    private static volatile LeadershipAudit activeLeadershipAudit;
    /**
     * Raised on world join and disconnect; later() compares it so tasks from an earlier world are
     * dropped.
     */
    private static volatile long worldGeneration = 0L;
    /**
     * Generation that already got its one reconciliation; -1 means none, and disconnect resets it
     * to -1.
     */
    private static volatile long reconciledWorldGeneration = -1L;

    private PortalTeamPartyBridge() {}

    /**
     * The overlay flag is ignored, so every GAME message, overlay or not, reaches onServerMessage
     * as plain string text.
     */
    public static void register() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> onServerMessage(message.getString()));
    }

    /**
     * Raising the generation first cancels every delayed task from the previous world. The 2.5
     * second wait gives the group session time to load before reconciliation is tried.
     */
    public static void onWorldJoin() {
        worldGeneration++;
        activePartyAudit = null;
        activeLeadershipAudit = null;
        automaticLeavePending = null;
        PENDING_COMMANDS.clear();
        PortalTeamOnlinePlayers.refreshIfNeeded();
        long generation = worldGeneration;
        later(2_500L, () -> {
            if (generation == worldGeneration) {
                onGroupSynchronized(GroupSessionManager.get().getCurrentGroup());
            }
        });
    }

    /**
     * Unlike onWorldJoin, this also clears the deduplication keys and the manual leave flag, so
     * actions refused before the disconnect can run again on the next connection.
     */
    public static void onDisconnect() {
        worldGeneration++;
        reconciledWorldGeneration = -1L;
        activePartyAudit = null;
        activeLeadershipAudit = null;
        automaticLeavePending = null;
        PENDING_COMMANDS.clear();
        RECENT_ACTIONS.clear();
        MANUAL_LEAVE_IN_FLIGHT.set(false);
        PortalTeamOnlinePlayers.reset();
    }


    /** Schedules one party reconciliation per world when the local player leads a stable group. */
    public static void onGroupSynchronized(GroupListing group) {
        // The generation is read before any check, so the delayed reconcile below is tied to the
        // world that was current when the group synchronized.
        long generation = worldGeneration;
        String local = localUuid();
        // Only the leader of a listing with an id reconciles; a null sync state counts as stable.
        if (group == null || group.id == null || !group.isLeader(local)) return;
        if (group.leadershipSyncState != null && !"STABLE".equals(group.leadershipSyncState)) return;
        // The generation is marked before scheduling, so a second call in the same world returns
        // here even if the first delayed reconcile was later dropped.
        if (reconciledWorldGeneration == generation) return;
        reconciledWorldGeneration = generation;
        JsonObject payload = new JsonObject();
        payload.addProperty("listing_id", group.id);
        payload.addProperty("leader_uuid", local);
        com.google.gson.JsonArray members = new com.google.gson.JsonArray();
        if (group.members != null) for (GroupListing.MemberInfo member : group.members) {
            if (member == null) continue;
            JsonObject json = new JsonObject();
            // Null uuid or name fields become empty strings; handleReconcileRequired later drops
            // entries whose names fail validName.
            json.addProperty("uuid", member.uuid == null ? "" : member.uuid);
            json.addProperty("name", member.name == null ? "" : member.name);
            members.add(json);
        }
        payload.add("members", members);
        // After 900 ms the snapshot payload goes through the same path as a backend reconcile
        // request, but only if no world change happened in between.
        later(900L, () -> { if (generation == worldGeneration) handleReconcileRequired(payload); });
    }

    /**
     * Prepares a player to join a listing: the leader stays in place, and any other player first
     * leaves its current server party, then LEFT_OLD_PARTY is reported after 850 ms unless the
     * server rejects it.
     */
    public static void handlePrepare(JsonObject payload) {
        String listingId = string(payload, "listing_id");
        String playerUuid = string(payload, "player_uuid");
        String expectedServer = string(payload, "server_address");
        String leaderUuid = string(payload, "leader_uuid");
        // The key covers listing and player, so a repeat of the same prepare within 5 seconds is
        // ignored.
        if (!beginOnce(listingId + ":prepare:" + playerUuid)) return;
        // A blank expected server address always passes; otherwise the current server's address
        // must match ignoring case and surrounding spaces.
        if (!isExpectedServer(expectedServer) || !canUsePartyCommands()) {
            fail(listingId, playerUuid, "party_command_unavailable");
            return;
        }
        boolean isLeader = localUuid().equalsIgnoreCase(leaderUuid);
        // sendAutomaticPartyLeave returns false only when the command could not be queued, for
        // example with no player or network connection.
        if (!isLeader && !sendAutomaticPartyLeave(listingId, "join_prepare")) {
            fail(listingId, playerUuid, "party_leave_failed");
            return;
        }
        // For a leader no leave is sent, but the same LEFT_OLD_PARTY phase is still scheduled and
        // reported.
        schedulePhase(listingId + ":prepare:" + playerUuid, listingId, playerUuid, "LEFT_OLD_PARTY");
    }

    public static void handleInviteRequired(JsonObject payload) {
        String listingId = string(payload, "listing_id");
        String targetUuid = string(payload, "target_uuid");
        String targetName = string(payload, "target_name");
        if (!beginOnce(listingId + ":invite:" + targetUuid)) return;
        // The conditions short-circuit, so the invite is sent only when the name passes validName
        // and party commands are allowed; only names of 1 to 16 letters, digits or underscores
        // reach the command text.
        if (!validName(targetName) || !canUsePartyCommands() || !sendServerCommand("party invite " + targetName)) {
            fail(listingId, targetUuid, "party_invite_failed");
            return;
        }
        // INVITE_SENT is reported 850 ms later unless a failure message matches this pending entry
        // first.
        schedulePhase(listingId + ":invite:" + targetUuid, listingId, targetUuid, "INVITE_SENT");
    }

    public static void handleAcceptRequired(JsonObject payload) {
        String listingId = string(payload, "listing_id");
        String leaderUuid = string(payload, "leader_uuid");
        String leaderName = string(payload, "leader_name");
        // The key uses the leader's UUID, so accepting a different leader's invite for the same
        // listing is not blocked.
        if (!beginOnce(listingId + ":accept:" + leaderUuid)) return;
        if (!validName(leaderName) || !canUsePartyCommands() || !sendServerCommand("party accept " + leaderName)) {
            // Failures here are reported against the local player, since the local player is the
            // one accepting.
            fail(listingId, localUuid(), "party_accept_failed");
            return;
        }
        // COMPLETE is the last phase of the join flow for the accepting player.
        schedulePhase(listingId + ":accept:" + leaderUuid, listingId, localUuid(), "COMPLETE");
    }

    public static void handleLeaveRequired(JsonObject payload) {
        String listingId = string(payload, "listing_id");
        leaveLocalParty(listingId);
    }

    /**
     * The purpose "portal_team_leave" is not among those sendAutomaticPartyLeave acts on, so this
     * path records the deduplication key and sends no command.
     */
    public static void leaveLocalParty(String listingId) {
        if (!beginOnce(listingId + ":leave:" + localUuid())) return;
        sendAutomaticPartyLeave(listingId, "portal_team_leave");
    }

    /**
     * Leaves any previous server party when the local player has created a Portal-Team listing.
     */
    public static void prepareOwnerParty(GroupListing listing) {
        String uuid = localUuid();
        // Only the leader of a listing with an id resets its party.
        if (listing == null || listing.id == null || !listing.isLeader(uuid)) return;
        // The key is recorded before the capability check, so an attempt blocked by
        // canUsePartyCommands still holds the key for 5 seconds.
        if (!beginOnce(listing.id + ":owner-party-reset:" + uuid)) return;
        if (!canUsePartyCommands()) return;
        sendAutomaticPartyLeave(listing.id, "owner_listing_created");
    }

    /**
     * Audits the native party with /party list and afterwards invites listing members that are
     * online but missing from it.
     */
    public static void handleReconcileRequired(JsonObject payload) {
        String listingId = string(payload, "listing_id");
        String leaderUuid = string(payload, "leader_uuid");
        String local = localUuid();
        // Requests for another leader or without a listing id are ignored.
        if (listingId.isBlank() || !PortalTeamsIdentity.normalize(leaderUuid).equals(local)) return;
        GroupListing current = GroupSessionManager.get().getCurrentGroup();
        // The payload must describe the group held locally and the local player must still lead
        // it; a null sync state counts as stable.
        if (current == null || !listingId.equals(current.id) || !current.isLeader(local)) return;
        if (current.leadershipSyncState != null && !"STABLE".equals(current.leadershipSyncState)) return;

        // Keys are lowercased names, so entries that differ only in case collapse into one, and
        // the last one written wins.
        Map<String, DesiredMember> desired = new HashMap<>();
        if (payload.has("members") && payload.get("members").isJsonArray()) payload.getAsJsonArray("members").forEach(el -> {
            if (!el.isJsonObject()) return;
            JsonObject member = el.getAsJsonObject();
            String name = string(member, "name");
            String uuid = PortalTeamsIdentity.normalize(string(member, "uuid"));
            // Entries with invalid names are dropped; a missing uuid normalizes from an empty
            // string.
            if (validName(name)) desired.put(name.toLowerCase(Locale.ROOT), new DesiredMember(uuid, name));
        });
        // Current listing members override the payload entries.
        if (current.members != null) current.members.forEach(member -> {
            if (member != null && validName(member.name)) desired.put(member.name.toLowerCase(Locale.ROOT), new DesiredMember(PortalTeamsIdentity.normalize(member.uuid), member.name));
        });
        // The owner name is trimmed and lowercased before it goes into the audit, because
        // finishPartyAudit compares it with lowercased party list names.
        String ownerName = current.leaderName == null ? "" : current.leaderName.trim();
        if (desired.isEmpty() || !validName(ownerName) || !canUsePartyCommands()) return;
        PartyAudit audit = new PartyAudit(listingId, desired, ownerName.toLowerCase(Locale.ROOT), System.currentTimeMillis());
        // The audit is published before the command is sent so that reply lines arriving right
        // away are captured; if sending fails it is withdrawn.
        activePartyAudit = audit;
        if (!sendServerCommand("party list")) {
            activePartyAudit = null;
            return;
        }
        // finishPartyAudit does nothing if a newer audit or a leadership probe has replaced this
        // one in the meantime.
        later(PARTY_AUDIT_WINDOW_MS, () -> finishPartyAudit(audit));
    }

    /**
     * Intercepts manual "/party promote" and "/party leave" so the backend is updated first;
     * a promotion is sent to the game server only after the backend accepted it.
     */
    public static boolean interceptManualCommand(String rawCommand) {
        // The leading slash is removed and a lowercased copy is kept for matching, while the
        // original keeps the name's case for the promote target.
        String original = rawCommand == null ? "" : rawCommand.trim();
        if (original.startsWith("/")) original = original.substring(1);
        String command = original.toLowerCase(Locale.ROOT);
        // Commands sent by sendServerCommand itself pass straight through.
        if (command.equals(INTERNAL_COMMAND.get())) return false;
        // The promote pattern ignores case but is applied to the original text, so the captured
        // name keeps its spelling.
        Matcher promote = Pattern.compile("(?i)^party\\s+promote\\s+([A-Za-z0-9_]{1,16})$").matcher(original);
        if (promote.matches()) return interceptPartyPromote(promote.group(1));
        // Only the exact words "party leave" with any whitespace between them are handled; longer
        // forms go to the server unchanged.
        if (!command.matches("party\\s+leave")) return false;

        GroupListing current = GroupSessionManager.get().getCurrentGroup();
        // compareAndSet allows only one manual leave at a time. Returning true swallows the typed
        // command; the /party leave is sent later by the success or failure path of
        // leavePortalTeamFromServerParty.
        if (current != null && current.id != null && MANUAL_LEAVE_IN_FLIGHT.compareAndSet(false, true)) {
            leavePortalTeamFromServerParty(current, 0, true);
            return true;
        }
        // Without a locally known group the command goes to the server unchanged.
        return current != null;
    }

    /**
     * Returns false, letting the command through, unless the local player leads the group and the
     * target is a listing member other than the leader. Otherwise the backend promotion runs
     * first. On success the native promote is sent even when the backend returned no group, and on
     * error only a message is shown.
     */
    private static boolean interceptPartyPromote(String targetName) {
        GroupListing group = GroupSessionManager.get().getCurrentGroup();
        String local = localUuid();
        if (group == null || !group.isLeader(local) || group.members == null) return false;
        GroupListing.MemberInfo target = group.members.stream()
                .filter(member -> member != null && validName(member.name) && member.name.equalsIgnoreCase(targetName))
                .findFirst().orElse(null);
        // The target's UUID is normalized before the comparison, so differences in UUID formatting
        // do not stop the self check.
        if (target == null || PortalTeamsIdentity.normalize(target.uuid).equals(local)) return false;
        GroupApiService.get().promoteMember(group.id, target.uuid, target.name, "party_command", updated -> {
            if (updated != null) GroupSessionManager.get().setCurrentGroup(updated);
            sendServerCommand("party promote " + target.name);
        }, error -> message(PortalTeamsI18n.tr("§c[PortalTeams] Promotion annulée : " + error, "§c[PortalTeams] Promotion cancelled: " + error)));
        return true;
    }

    /** Mirrors a backend owner change to the native party when the local player was the old leader. */
    public static void handleOwnerTransferred(JsonObject payload) {
        // Handles backend owner changes that started outside the native party, such as from the
        // listing itself.
        String source = string(payload, "source");
        // These sources already acted on the native party.
        if ("party_command".equalsIgnoreCase(source) || "native_party_probe".equalsIgnoreCase(source)
                || "disconnect_fallback".equalsIgnoreCase(source)) return;
        String oldLeader = PortalTeamsIdentity.normalize(string(payload, "old_leader_uuid"));
        String targetName = string(payload, "new_leader_name");
        String listingId = string(payload, "listing_id");
        // Only the former leader can promote on the native party, so every other client ignores
        // the event.
        if (!oldLeader.equals(localUuid()) || !validName(targetName) || !canUsePartyCommands()) return;
        // The key uses the lowercased new leader name, so the same promotion is sent at most once
        // per 5 seconds.
        if (beginOnce(listingId + ":promote-party:" + targetName.toLowerCase(Locale.ROOT)))
            sendServerCommand("party promote " + targetName);
    }

    /** Probes the native party with /party list and reports the observed state for the handoff. */
    public static void handleLeadershipProbe(JsonObject payload) {
        String listingId = string(payload, "listing_id");
        String handoffId = string(payload, "handoff_id");
        String phase = string(payload, "phase");
        // number returns 0 for a missing or non-numeric revision, and such payloads are rejected
        // by the check below.
        long revision = number(payload, "expected_revision");
        GroupListing group = GroupSessionManager.get().getCurrentGroup();
        String local = localUuid();
        if (listingId.isBlank() || handoffId.isBlank() || revision <= 0L
                || group == null || !listingId.equals(group.id) || !group.hasPlayer(local)
                || !canUsePartyCommands()) return;
        // The key includes revision and phase, so PROBE, RESTORE_PROBE and RESTORE_VERIFY for one
        // handoff each run once.
        String key = handoffId + ":leadership-probe:" + revision + ":" + phase;
        if (!beginOnce(key)) return;
        // The payload is deep-copied so the report carries the values as they were at probe time.
        LeadershipAudit audit = new LeadershipAudit(payload.deepCopy(), new PortalPartySnapshotParser.Accumulator(), System.currentTimeMillis());
        // Clearing the party audit stops it from capturing this list output; its finishPartyAudit
        // then returns early because the identity no longer matches.
        activePartyAudit = null;
        activeLeadershipAudit = audit;
        if (!sendServerCommand("party list")) {
            activeLeadershipAudit = null;
            reportLeadershipFailure(payload, "party_list_unavailable");
            return;
        }
        // onServerMessage would feed lines for up to 5 seconds, but finishing after 2.5 seconds
        // clears the audit, so in practice lines stop being collected at that point.
        later(LEADERSHIP_AUDIT_WINDOW_MS, () -> finishLeadershipAudit(audit));
    }

    /** Rebuilds the temporary leader's native party from the connected members in the payload. */
    public static void handleLeadershipRebuild(JsonObject payload) {
        // Only the temporary leader named in the payload rebuilds, and the rebuild first leaves
        // its current party.
        String listingId = string(payload, "listing_id");
        String local = localUuid();
        if (!PortalTeamsIdentity.normalize(string(payload, "temporary_leader_uuid")).equals(local)
                || listingId.isBlank() || !canUsePartyCommands()) return;
        // Keyed by handoff id and revision, so each rebuild revision runs once per 5 seconds.
        if (!beginOnce(string(payload, "handoff_id") + ":leadership-rebuild:" + number(payload, "expected_revision"))) return;
        // If the leave cannot be sent, the rebuild stops without a failure report.
        if (!sendAutomaticPartyLeave(listingId, "leadership_rebuild")) return;
        List<String> invitees = leadershipMemberNames(payload, local);
        // Invites are spaced out: with three invitees they go out at 700, 1150 and 1600 ms, the
        // loop ends with delay 2050, and the probe follows at 2950 ms.
        long delay = 700L;
        for (String name : invitees) {
            later(delay, () -> {
                GroupListing active = GroupSessionManager.get().getCurrentGroup();
                // Each invite checks again that the local player still leads the same listing,
                // since leadership may change during the rebuild.
                if (active == null || !listingId.equals(active.id) || !active.isLeader(local)) return;
                // REBUILD_INVITE_SENT is reported 700 ms after each invite that was queued, with
                // the invited name in the details.
                if (sendServerCommand("party invite " + name)) later(700L, () -> {
                    JsonObject details = new JsonObject();
                    details.addProperty("target_name", name);
                    reportLeadershipPhase(payload, "REBUILD_INVITE_SENT", details);
                });
            });
            delay += 450L;
        }
        // The closing probe goes through handleLeadershipProbe, which also requires the local
        // player to still belong to the listing.
        later(delay + 900L, () -> handleLeadershipProbe(withPhase(payload, "PROBE")));
    }

    public static void handleOwnerRestoreRequired(JsonObject payload) {
        String local = localUuid();
        String nativeLeader = PortalTeamsIdentity.normalize(string(payload, "native_leader_uuid"));
        String temporary = PortalTeamsIdentity.normalize(string(payload, "temporary_leader_uuid"));
        // Either the native leader or the temporary leader may run the restore probe; every other
        // client ignores it.
        if (!local.equals(nativeLeader) && !local.equals(temporary)) return;
        handleLeadershipProbe(withPhase(payload, "RESTORE_PROBE"));
    }

    public static void handleOwnerInviteRequired(JsonObject payload) {
        String local = localUuid();
        String nativeLeader = PortalTeamsIdentity.normalize(string(payload, "native_leader_uuid"));
        // When no native leader is given, the temporary leader acts as the one sending the invite.
        if (nativeLeader.isBlank()) nativeLeader = PortalTeamsIdentity.normalize(string(payload, "temporary_leader_uuid"));
        String ownerName = string(payload, "original_leader_name");
        if (!local.equals(nativeLeader) || !validName(ownerName) || !canUsePartyCommands()) return;
        // The key includes the revision, so a new handoff revision can invite again right away.
        String key = string(payload, "handoff_id") + ":restore-invite:" + number(payload, "expected_revision");
        if (!beginOnce(key)) return;
        if (!sendServerCommand("party invite " + ownerName)) {
            reportLeadershipFailure(payload, "owner_invite_failed");
        } else later(850L, () -> reportLeadershipPhase(payload, "RESTORE_INVITE_SENT", null));
    }

    public static void handleOwnerAcceptRequired(JsonObject payload) {
        // Only the original leader accepts, joining the party of the native leader or, if that
        // name is invalid, the temporary leader.
        if (!localUuid().equals(PortalTeamsIdentity.normalize(string(payload, "original_leader_uuid")))) return;
        String leaderName = string(payload, "native_leader_name");
        if (!validName(leaderName)) leaderName = string(payload, "temporary_leader_name");
        String target = leaderName;
        String key = string(payload, "handoff_id") + ":restore-accept:" + number(payload, "expected_revision");
        // The deduplication check comes before name and capability checks, so a failure is
        // reported at most once per 5 seconds for this revision.
        if (!beginOnce(key)) return;
        if (!validName(target) || !canUsePartyCommands() || !sendServerCommand("party accept " + target))
            reportLeadershipFailure(payload, "owner_accept_failed");
        else later(850L, () -> reportLeadershipPhase(payload, "RESTORE_ACCEPTED", null));
    }

    public static void handleOwnerPromoteRequired(JsonObject payload) {
        String local = localUuid();
        String nativeLeader = PortalTeamsIdentity.normalize(string(payload, "native_leader_uuid"));
        if (nativeLeader.isBlank()) nativeLeader = PortalTeamsIdentity.normalize(string(payload, "temporary_leader_uuid"));
        String ownerName = string(payload, "original_leader_name");
        String key = string(payload, "handoff_id") + ":restore-promote:" + number(payload, "expected_revision");
        // The native or temporary leader hands leadership back to the original owner.
        if (!local.equals(nativeLeader)) return;
        if (!beginOnce(key)) return;
        if (!validName(ownerName) || !canUsePartyCommands()
                || !sendServerCommand("party promote " + ownerName)) {
            reportLeadershipFailure(payload, "owner_promote_failed");
        } else later(1_250L, () -> handleLeadershipProbe(withPhase(payload, "RESTORE_VERIFY")));
    }

    /**
     * Holds the payload copy that will be reported, the parser collecting party list lines, and
     * the start time that limits which lines it receives.
     */
    private static final class LeadershipAudit {
        final JsonObject payload; final PortalPartySnapshotParser.Accumulator parser; final long startedAt;
        LeadershipAudit(JsonObject p, PortalPartySnapshotParser.Accumulator parser, long startedAt) { payload = p; this.parser = parser; this.startedAt = startedAt; }
    }

    /**
     * Reports what the parser saw under the payload's own phase. party_present is true only when
     * output was seen and it did not say the party is absent; observed names failing validName are
     * left out.
     */
    private static void finishLeadershipAudit(LeadershipAudit audit) {
        if (activeLeadershipAudit != audit) return;
        activeLeadershipAudit = null;
        PortalPartySnapshotParser.Snapshot snapshot = audit.parser.snapshot();
        JsonObject details = new JsonObject();
        details.addProperty("party_present", snapshot.sawOutput() && !snapshot.partyAbsent());
        if (validName(snapshot.leaderName())) details.addProperty("observed_leader_name", snapshot.leaderName());
        com.google.gson.JsonArray members = new com.google.gson.JsonArray();
        snapshot.members().stream().filter(PortalTeamPartyBridge::validName).forEach(members::add);
        details.add("members", members);
        reportLeadershipPhase(audit.payload, string(audit.payload, "phase"), details);
    }

    /**
     * Detail entries are copied to the top level of the body after the fixed fields, so a detail
     * with the same key replaces that field. A successful report refreshes the group session.
     */
    private static void reportLeadershipPhase(JsonObject payload, String phase, JsonObject details) {
        JsonObject body = new JsonObject();
        body.addProperty("handoff_id", string(payload, "handoff_id"));
        body.addProperty("expected_revision", number(payload, "expected_revision"));
        body.addProperty("phase", phase);
        if (details != null) for (Map.Entry<String, JsonElement> entry : details.entrySet()) body.add(entry.getKey(), entry.getValue());
        GroupApiService.get().reportLeadershipPhase(string(payload, "listing_id"), body,
                ignored -> GroupSessionManager.get().refresh(),
                error -> message(PortalTeamsI18n.tr("§c[PortalTeams] Synchronisation du chef retardée : " + error, "§c[PortalTeams] Leader synchronization delayed: " + error)));
    }

    /**
     * FAILED carries the reason string as its only detail.
     */
    private static void reportLeadershipFailure(JsonObject payload, String reason) {
        JsonObject details = new JsonObject();
        details.addProperty("reason", reason);
        reportLeadershipPhase(payload, "FAILED", details);
    }

    /**
     * The copy keeps the caller's payload unchanged; a null payload gives an object holding only
     * the phase.
     */
    private static JsonObject withPhase(JsonObject payload, String phase) {
        JsonObject copy = payload == null ? new JsonObject() : payload.deepCopy();
        copy.addProperty("phase", phase);
        return copy;
    }

    /**
     * A member without a connected flag counts as connected; the excluded UUID, normally the local
     * player, is never invited.
     */
    private static List<String> leadershipMemberNames(JsonObject payload, String excludedUuid) {
        List<String> names = new java.util.ArrayList<>();
        if (payload != null && payload.has("members") && payload.get("members").isJsonArray()) payload.getAsJsonArray("members").forEach(element -> {
            if (!element.isJsonObject()) return;
            JsonObject member = element.getAsJsonObject();
            String uuid = PortalTeamsIdentity.normalize(string(member, "uuid"));
            String name = string(member, "name");
            boolean connected = !member.has("connected") || member.get("connected").getAsBoolean();
            if (connected && !uuid.equals(excludedUuid) && validName(name)) names.add(name);
        });
        return names;
    }

    /**
     * Set by compareAndSet before leavePortalTeamFromServerParty starts, and cleared on success,
     * on the final failure, in the no-group branch, and on disconnect.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean MANUAL_LEAVE_IN_FLIGHT = new java.util.concurrent.atomic.AtomicBoolean(false);

    // Pending automatic /party leave; its server confirmation must not be taken for a manual leave.
    private static volatile AutomaticLeave automaticLeavePending;

    /**
     * Leaves or closes the listing on the backend and, when sendPartyCommand is true, sends /party
     * leave after that. Failed attempts retry after 2 seconds (attempt 1) and after 4 seconds
     * (attempt 2). The third failure clears the flag, shows a message, still sends the leave, and
     * 15 seconds later restarts at attempt 0 without a party command if the same group remains and
     * no leave is in flight.
     */
    private static void leavePortalTeamFromServerParty(GroupListing group, int attempt, boolean sendPartyCommand) {
        // Without a group there is nothing to tell the backend, so the flag is released and only
        // the native leave is sent.
        if (group == null || group.id == null) { MANUAL_LEAVE_IN_FLIGHT.set(false); if (sendPartyCommand) sendAutomaticPartyLeave("", "manual_leave_without_group"); return; }
        // On success the leader's group is handled as closed, while another member simply drops
        // its current group; pending requests are cleared either way.
        String uuid = localUuid(); Consumer<Boolean> success = ignored -> {
            if (group.isLeader(uuid)) GroupSessionManager.get().handleGroupClosed(group.title, true); else GroupSessionManager.get().setCurrentGroup(null);
            GroupSessionManager.get().getPendingRequests().clear(); MANUAL_LEAVE_IN_FLIGHT.set(false);
            if (sendPartyCommand) sendAutomaticPartyLeave(group.id, "manual_portal_leave_completed");
        };
        // The check attempt < 2 gives three backend attempts before the 15 second fallback.
        Consumer<String> failure = error -> { if (attempt < 2) { later(2_000L * (attempt + 1), () -> leavePortalTeamFromServerParty(group, attempt + 1, sendPartyCommand)); }
            else { MANUAL_LEAVE_IN_FLIGHT.set(false); message(PortalTeamsI18n.tr("§c[PortalTeams] Synchronisation retardée après /party leave ; nouvelle tentative automatique dans 15 s.", "§c[PortalTeams] Synchronization delayed after /party leave; retrying automatically in 15 seconds.")); if (sendPartyCommand) sendAutomaticPartyLeave(group.id, "manual_party_leave_backend_delayed"); later(15_000L, () -> { GroupListing active = GroupSessionManager.get().getCurrentGroup(); if (active != null && group.id.equals(active.id) && MANUAL_LEAVE_IN_FLIGHT.compareAndSet(false, true)) leavePortalTeamFromServerParty(active, 0, false); }); } };
        // The leader closes the listing; any other member leaves it.
        if (group.isLeader(uuid)) GroupApiService.get().closeListing(group.id, uuid, success, failure); else GroupApiService.get().leaveListing(group.id, uuid, success, failure);
    }

    /**
     * Kicks are deduplicated per listing and player name; nothing is reported back to the backend.
     */
    public static void handleKickRequired(JsonObject payload) {
        String listingId = string(payload, "listing_id");
        String playerName = string(payload, "player_name");
        if (!validName(playerName) || !beginOnce(listingId + ":kick:" + playerName.toLowerCase())) return;
        sendServerCommand("party kick " + playerName);
    }

    /**
     * Removing every key that starts with the listing id and a colon lets that listing's handlers
     * run again at once. Keys starting with a handoff id are not affected.
     */
    public static void retry(String listingId, String targetUuid) {
        RECENT_ACTIONS.keySet().removeIf(key -> key.startsWith(listingId + ":"));
        report(listingId, "RETRY", targetUuid, null);
    }

    /**
     * true only means the command was queued on the client executor, not that the server accepted
     * it. It is false when there is no player or network handler, or when method_1542 returns
     * true. The command is sent without a leading slash.
     */
    public static boolean sendServerCommand(String command) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.field_1724.field_3944 == null || mc.method_1542()) return false;
        final String normalized = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
        mc.execute(() -> {
            // Checked again inside the task, because the player may have gone between queueing and
            // running.
            if (mc.field_1724 == null || mc.field_1724.field_3944 == null) return;
            INTERNAL_COMMAND.set(normalized);
            try { mc.field_1724.field_3944.method_45730(command); }
            finally { INTERNAL_COMMAND.remove(); }
        });
        return true;
    }

    /**
     * Marks a /party leave as automatic so onServerMessage does not treat its confirmation as a
     * manual leave. Only one token exists: a newer leave replaces the older one.
     */
    private static boolean sendAutomaticPartyLeave(String listingId, String purpose) {
        // Only these purposes send /party leave. Any other purpose returns true without
        // sending a command and without setting a token.
        if (!"owner_listing_created".equals(purpose) && !"join_prepare".equals(purpose)
                && !"leadership_rebuild".equals(purpose) && !"manual_leave_without_group".equals(purpose)
                && !"manual_portal_leave_completed".equals(purpose)
                && !"manual_party_leave_backend_delayed".equals(purpose)) return true;
        AutomaticLeave state = new AutomaticLeave(listingId == null ? "" : listingId,
                purpose == null ? "" : purpose, System.currentTimeMillis());
        automaticLeavePending = state;
        if (!sendServerCommand("party leave")) {
            // The token is cleared only if no newer leave has replaced it.
            if (automaticLeavePending == state) automaticLeavePending = null;
            return false;
        }
        // If no confirmation arrives within 90 seconds, the token expires the same way.
        later(AUTOMATIC_LEAVE_TIMEOUT_MS, () -> {
            if (automaticLeavePending == state) automaticLeavePending = null;
        });
        return true;
    }

    /**
     * The token is used up whether or not it was still fresh; a stale token returns false, so its
     * message is then treated as a manual departure.
     */
    private static boolean consumeAutomaticLeaveConfirmation() {
        AutomaticLeave state = automaticLeavePending;
        if (state == null) return false;
        automaticLeavePending = null;
        return System.currentTimeMillis() - state.startedAt <= AUTOMATIC_LEAVE_TIMEOUT_MS;
    }

    /**
     * Party commands are blocked with no player, when method_1542 returns true, or while a joined
     * Pokevent match is in state INGAME, RUNNING or SUDDEN_DEATH, compared ignoring case.
     */
    private static boolean canUsePartyCommands() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.method_1542()) return false;
        String state = PokeventState.gameState;
        boolean activePokevent = PokeventState.hasJoined
                && ("INGAME".equalsIgnoreCase(state) || "RUNNING".equalsIgnoreCase(state)
                        || "SUDDEN_DEATH".equalsIgnoreCase(state));
        return !activePokevent;
    }

    private static boolean isExpectedServer(String expected) {
        if (expected == null || expected.isBlank()) return true;
        class_310 mc = class_310.method_1551();
        return mc != null && mc.method_1558() != null
                && expected.trim().equalsIgnoreCase(mc.method_1558().field_3761.trim());
    }

    /**
     * Reports FAILED with the reason and shows the player a message that points to the retry
     * command.
     */
    private static void fail(String listingId, String targetUuid, String reason) {
        report(listingId, "FAILED", targetUuid, reason);
        message(PortalTeamsI18n.tr("§c[PortalTeams] Synchronisation /party impossible. §e[/portal-teams party retry]", "§c[PortalTeams] /party synchronization failed. §e[/portal-teams party retry]"));
    }

    /**
     * Nothing is reported for a blank listing id; a group returned by the backend replaces the
     * current one.
     */
    private static void report(String listingId, String phase, String targetUuid, String reason) {
        if (listingId == null || listingId.isBlank()) return;
        GroupApiService.get().reportPartyPhase(listingId, phase, targetUuid, reason,
                group -> { if (group != null) GroupSessionManager.get().setCurrentGroup(group); },
                error -> message("§c[PortalTeams] " + error));
    }

    /**
     * The generation is captured when the task is scheduled and compared again on the client
     * executor when it runs, so tasks from before a world join or disconnect never run. A delay of
     * 0 still runs asynchronously.
     */
    private static void later(long delayMs, Runnable action) {
        final long scheduledGeneration = worldGeneration;
        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() -> {
            class_310 mc = class_310.method_1551();
            if (mc != null) mc.execute(() -> { if (scheduledGeneration == worldGeneration) action.run(); });
        });
    }

    /**
     * A phase counts as successful unless a failure message removes its entry within 850 ms. A
     * second put under the same key replaces the earlier entry.
     */
    private static void schedulePhase(String key, String listingId, String targetUuid, String nextPhase) {
        PENDING_COMMANDS.put(key, new PendingCommand(listingId, targetUuid, nextPhase, System.currentTimeMillis()));
        later(850L, () -> {
            PendingCommand pending = PENDING_COMMANDS.remove(key);
            // A null entry means a failure message already handled this command.
            if (pending != null) report(pending.listingId, pending.nextPhase, pending.targetUuid, null);
        });
    }

    private static void onServerMessage(String rawMessage) {
        if (rawMessage == null) return;
        // All matching below uses the result of class_3544.method_15440 on the raw text.
        String stripped = class_3544.method_15440(rawMessage);
        capturePartyAuditLine(stripped);
        LeadershipAudit leadership = activeLeadershipAudit;
        // Lines reach the leadership parser only within 5 seconds of the probe's start.
        if (leadership != null && System.currentTimeMillis() - leadership.startedAt <= 5_000L)
            leadership.parser.accept(stripped);
        String message = stripped.toLowerCase(Locale.ROOT);
        // Both checks match English and French server phrases, and the no-party check accepts
        // straight and curly apostrophes.
        boolean localPartyLeft = message.contains("you left the party") || message.contains("you have left the party")
                || message.contains("vous avez quitté la party") || message.contains("vous avez quitté le groupe");
        boolean noParty = message.contains("not in a party") || message.contains("not currently in a party")
                || message.contains("pas dans une party") || message.contains("pas dans un groupe")
                || message.contains("n'êtes pas dans") || message.contains("n’êtes pas dans");
        PartyAudit audit = activePartyAudit;
        // A "not in a party" reply during an audit window counts as valid output showing the
        // leader has no party.
        if (noParty && audit != null && System.currentTimeMillis() - audit.startedAt <= PARTY_AUDIT_WINDOW_MS) {
            audit.sawPartyOutput = true;
            audit.partyAbsent = true;
        }
        // Short-circuit evaluation means the automatic leave token is used up only by a leave or
        // no-party message.
        boolean automaticConfirmation = (localPartyLeft || noParty) && consumeAutomaticLeaveConfirmation();
        // A locally confirmed server-party departure means Portal-Teams should not keep a ghost
        // group open. Automatic internal departures are excluded by consuming their pending token.
        if (localPartyLeft && !automaticConfirmation && !MANUAL_LEAVE_IN_FLIGHT.get()) {
            GroupListing current = GroupSessionManager.get().getCurrentGroup();
            if (current != null && MANUAL_LEAVE_IN_FLIGHT.compareAndSet(false, true))
                leavePortalTeamFromServerParty(current, 0, false);
        }
        // Failure text is looked at only while some command is pending.
        if (PENDING_COMMANDS.isEmpty()) return;
        boolean failure = noParty || message.contains("unknown command") || message.contains("commande inconnue")
                || message.contains("no permission") || message.contains("pas la permission")
                || message.contains("not found") || message.contains("introuvable")
                || message.contains("not online") || message.contains("hors ligne")
                || message.contains("no pending invite") || message.contains("aucune invitation");
        if (!failure) return;
        long timestamp = System.currentTimeMillis();
        // The newest pending command from the last 3 seconds is blamed. For example, with an
        // invite at 0 s and an accept at 1 s, a failure at 2 s marks the accept as failed.
        Map.Entry<String, PendingCommand> latest = PENDING_COMMANDS.entrySet().stream()
                .filter(entry -> timestamp - entry.getValue().createdAt <= 3_000L)
                .max(Comparator.comparingLong(entry -> entry.getValue().createdAt)).orElse(null);
        // remove(key, value) makes sure an entry already consumed by its success timer, or
        // replaced, is not handled twice.
        if (latest == null || !PENDING_COMMANDS.remove(latest.getKey(), latest.getValue())) return;
        PendingCommand pending = latest.getValue();
        // A no-party reply during preparation means there was no old party to leave, so
        // LEFT_OLD_PARTY is reported as reached.
        if (noParty && "LEFT_OLD_PARTY".equals(pending.nextPhase)) report(pending.listingId, pending.nextPhase, pending.targetUuid, null);
        else fail(pending.listingId, pending.targetUuid, "server_party_command_rejected");
    }

    /**
     * The new timestamp is stored even when the key is refused, so repeats keep extending the
     * block. With calls at 0, 4 and 8 seconds, only the first returns true; a gap of exactly 5000
     * ms is still refused.
     */
    private static boolean beginOnce(String key) {
        long timestamp = System.currentTimeMillis();
        Long previous = RECENT_ACTIONS.put(key, timestamp);
        RECENT_ACTIONS.entrySet().removeIf(entry -> timestamp - entry.getValue() > 60_000L);
        return previous == null || timestamp - previous > DEDUPE_MS;
    }

    private static boolean validName(String name) { return name != null && USERNAME.matcher(name).matches(); }

    private static String string(JsonObject payload, String key) { return payload != null && payload.has(key) && !payload.get(key).isJsonNull() ? payload.get(key).getAsString() : ""; }

    /**
     * Any parse error, and any missing or null value, gives 0, which the probe handlers treat as
     * invalid.
     */
    private static long number(JsonObject payload, String key) { try { return payload != null && payload.has(key) && !payload.get(key).isJsonNull() ? payload.get(key).getAsLong() : 0L; } catch (Exception ignored) { return 0L; } }

    private static String localUuid() { return PortalTeamsIdentity.currentUuid(); }

    /**
     * nextPhase is reported when no failure message arrives in time; createdAt picks which pending
     * entry a failure message is matched to.
     */
    private record PendingCommand(String listingId, String targetUuid, String nextPhase, long createdAt) {}

    /**
     * Only startedAt is read, to check the 90 second expiry.
     */
    private record AutomaticLeave(String listingId, String purpose, long startedAt) {}

    /**
     * Collects candidate names from party list output during the audit window. A leading bracketed
     * tag is removed first, so "[Party] Leader: Steve" becomes "Leader: Steve".
     */
    private static void capturePartyAuditLine(String rawLine) {
        PartyAudit audit = activePartyAudit;
        if (audit == null || rawLine == null || System.currentTimeMillis() - audit.startedAt > PARTY_AUDIT_WINDOW_MS) return;
        String clean = rawLine.trim().replaceFirst("(?i)^\\s*\\[[A-Za-z0-9_ -]{1,16}]\\s+(?=[A-Za-z0-9_])", "");
        String lower = clean.toLowerCase(Locale.ROOT);
        // Header lines are recognised by English or French list phrases or by a keyword followed
        // by a colon.
        boolean header = lower.contains("party member") || lower.contains("party list") || lower.contains("members of the party")
                || lower.contains("membres de la party") || lower.contains("membres du groupe") || lower.contains("liste de la party")
                || lower.matches(".*\\b(leader|owner|chef|members|membres)\\s*:.*");
        // Names alone are accepted only after party list output has been seen.
        boolean bullet = audit.sawPartyOutput && clean.matches("(?i)^[\\s>*+\\-•●]*(?:Leader|Owner|Chef|Member|Membre)?\\s*[:>\\-]?\\s*[A-Za-z0-9_]{1,16}(?:\\s*(?:[-|()]\\s*)?(?:online|offline|en ligne|hors ligne)\\s*\\)?)?$");
        if (!header && !bullet) return;
        audit.sawPartyOutput = true;
        String namesPart = clean;
        // Only the text after the first colon is scanned, so "Members: Alex, Steve" leaves " Alex,
        // Steve".
        int colon = clean.indexOf(':');
        if (colon >= 0 && colon + 1 < clean.length()) namesPart = clean.substring(colon + 1);
        // Keywords and counts such as "3/5" are blanked out so they are not read as names.
        namesPart = namesPart.replaceAll("(?i)\\b(party|members?|membres?|leader|owner|chef|online|offline|en ligne|hors ligne)\\b", " ")
                .replaceAll("\\b\\d+\\s*/\\s*\\d+\\b", " ");
        Matcher matcher = USERNAME.matcher(namesPart);
        while (matcher.find()) {
            String candidate = matcher.group();
            // isPartyWord drops leftover words such as "list" or "groupe" that the blanking above
            // does not cover.
            if (!isPartyWord(candidate)) audit.candidates.add(candidate);
        }
    }

    private static boolean isPartyWord(String candidate) {
        String word = candidate.toLowerCase(Locale.ROOT);
        // The set is built again on each call; the comparison is on the lowercased word.
        return Set.of("party", "member", "members", "membre", "membres", "leader", "owner", "chef", "online", "offline", "ligne", "hors", "groupe", "group", "list", "liste").contains(word);
    }

    /**
     * Invites online listing members missing from the observed party, making room by kicking
     * online non-members when the party is full.
     */
    private static void finishPartyAudit(PartyAudit audit) {
        if (activePartyAudit != audit) return;
        activePartyAudit = null;
        // No command result is not an instruction to modify parties.
        if (!audit.sawPartyOutput) return;
        GroupListing current = GroupSessionManager.get().getCurrentGroup();
        String local = localUuid();
        if (current == null || !audit.listingId.equals(current.id) || !current.isLeader(local)) return;
        if (current.leadershipSyncState != null && !"STABLE".equals(current.leadershipSyncState)) return;

        // Current members are merged in again because the listing may have changed during the
        // audit window.
        Map<String, DesiredMember> desired = new HashMap<>(audit.desiredMembers);
        if (current.members != null) current.members.forEach(member -> { if (member != null && validName(member.name)) desired.put(member.name.toLowerCase(Locale.ROOT), new DesiredMember(PortalTeamsIdentity.normalize(member.uuid), member.name)); });
        // Online names come from the online players snapshot and the tab list.
        Map<String, String> onlineNames = new HashMap<>();
        for (String name : PortalTeamOnlinePlayers.onlineSnapshotNames()) if (validName(name)) onlineNames.put(name.toLowerCase(Locale.ROOT), name);
        class_310 mc = class_310.method_1551();
        // Without a network handler there is no tab list, so the audit ends without acting.
        if (mc == null || mc.method_1562() == null) return;
        mc.method_1562().method_2880().forEach(entry -> {
            String name = entry.method_2966().getName();
            if (validName(name)) onlineNames.put(name.toLowerCase(Locale.ROOT), name);
        });

        // Unless the party is known to be absent, the owner must appear in the output; otherwise
        // the lines may not belong to this party's list.
        boolean sawOwner = audit.partyAbsent || audit.candidates.stream().map(name -> name.toLowerCase(Locale.ROOT)).anyMatch(audit.ownerName::equals);
        if (!sawOwner) return;
        Set<String> partyNames = new LinkedHashSet<>();
        audit.candidates.stream().map(name -> name.toLowerCase(Locale.ROOT)).forEach(partyNames::add);
        // With no party, the owner alone counts as one member.
        if (audit.partyAbsent) partyNames.add(audit.ownerName);
        List<String> foreignNames = new java.util.ArrayList<>();
        // Only listing outsiders who are both listed in the party and online may be kicked to make
        // room.
        for (String candidate : audit.candidates) {
            String lower = candidate.toLowerCase(Locale.ROOT);
            String online = onlineNames.get(lower);
            if (online != null && !desired.containsKey(lower) && validName(online)) foreignNames.add(online);
        }
        // Missing members exclude the owner, anyone already in the party, and anyone not seen
        // online.
        List<DesiredMember> missing = desired.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(audit.ownerName))
                .filter(entry -> !partyNames.contains(entry.getKey()))
                .filter(entry -> onlineNames.containsKey(entry.getKey()))
                .map(Map.Entry::getValue).toList();

        // Example: owner plus four outsiders gives 5. For one missing member, the first outsider
        // is kicked at 0 ms (size 4) and the member is invited at 450 ms (size 5).
        int partySize = Math.max(1, partyNames.size());
        int foreignIndex = 0;
        long delay = 0L;
        for (DesiredMember member : missing) {
            if (partySize >= SERVER_PARTY_CAPACITY) {
                // A full party makes room by kicking a member that is not part of the listing.
                if (foreignIndex >= foreignNames.size()) return;
                String foreign = foreignNames.get(foreignIndex++);
                String lower = foreign.toLowerCase(Locale.ROOT);
                if (!beginOnce(audit.listingId + ":audit-kick:" + lower)) return;
                long commandDelay = delay;
                later(commandDelay, () -> sendServerCommand("party kick " + foreign));
                delay += 450L;
                partySize--;
            }
            String key = audit.listingId + ":world-invite:" + member.uuid;
            // Invalid or recently invited members are skipped without using up a delay slot.
            if (!validName(member.name) || !beginOnce(key)) continue;
            long commandDelay = delay;
            later(commandDelay, () -> {
                // INVITE_SENT follows 850 ms after the invite is queued unless the server rejects
                // it.
                if (sendServerCommand("party invite " + member.name)) schedulePhase(key, audit.listingId, member.uuid, "INVITE_SENT");
            });
            delay += 450L;
            partySize++;
        }
    }

    /**
     * sawPartyOutput, partyAbsent and candidates are changed by onServerMessage while the audit is
     * active, and read once by finishPartyAudit.
     */
    private static final class PartyAudit {
        final String listingId;
        final Map<String, DesiredMember> desiredMembers;
        final String ownerName;
        final long startedAt;
        final Set<String> candidates = new LinkedHashSet<>();
        boolean sawPartyOutput;
        boolean partyAbsent;

        PartyAudit(String listingId, Map<String, DesiredMember> desiredMembers, String ownerName, long startedAt) {
            // Map.copyOf stores an unmodifiable copy, so later changes to the caller's map do not
            // reach the audit.
            this.listingId = listingId; this.desiredMembers = Map.copyOf(desiredMembers);
            this.ownerName = ownerName; this.startedAt = startedAt;
        }
    }

    private record DesiredMember(String uuid, String name) {}
    /**
     * Does nothing when there is no player; otherwise the text goes to the player through
     * method_7353 with a false flag.
     */
    private static void message(String text) {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }
}
