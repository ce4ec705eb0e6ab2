/*
 * Keeps the client's single view of the PortalTeams group the player belongs to, plus the join
 * requests awaiting a leader's answer, and turns group events into localized chat messages. The
 * lazily built singleton fetches the player's group through GroupApiService on creation and on
 * refresh, and the result goes into setCurrentGroup. That method rejects stale leadership
 * revisions and drops requests from players who are already members. Request state lives in two
 * collections kept in step: pendingRequests holds the notifications, and respondingRequestIds
 * marks those with a reply in flight, so callers pair beginRequestResponse with
 * finishRequestResponse or resolveRequest. The handle* methods apply incoming events by clearing
 * or replacing the group and announcing the change.
 */
package net.velneza.portalteams;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public class GroupSessionManager {
    /**
     * Created lazily by get() with no synchronization.
     */
    private static GroupSessionManager INSTANCE;

    private GroupListing currentGroup;
    /**
     * Join requests awaiting a reply; addRequest removes an older entry for the same listing and
     * normalized player UUID before adding, so that pair appears at most once.
     */
    private final List<GroupListing.JoinRequestNotification> pendingRequests = new ArrayList<>();
    /**
     * Request IDs with a response in progress; setCurrentGroup and pruneExpiredRequests drop any
     * marker whose request is no longer pending.
     */
    private final Set<String> respondingRequestIds = new HashSet<>();
    private boolean showHud = true;

    private GroupSessionManager() {
        // The first get() starts a fetch, so currentGroup stays null until the fetch callback
        // delivers a result.
        refresh();
    }

    public static GroupSessionManager get() {
        if (INSTANCE == null) INSTANCE = new GroupSessionManager();
        return INSTANCE;
    }

    public void refresh() {
        class_310.method_1551();
        String uuid = PortalTeamsIdentity.currentUuid();
        // An empty UUID means no identity is known, so nothing is fetched. Fetch errors are
        // ignored, so a failed refresh keeps the old group.
        if (!uuid.isEmpty()) {
            GroupApiService.get().fetchPlayerGroup(uuid,
                    this::setCurrentGroup,
                    err -> {
                        // Fail silently if we can't fetch the group
                    });
        }
    }

    public GroupListing getCurrentGroup() { return currentGroup; }

    public void setCurrentGroup(GroupListing group) {
        // An update for the same group with a lower leadershipRevision is ignored entirely. For
        // example, with revision 5 held, an incoming 4 is dropped, so a late older response cannot
        // undo a newer leadership change. Equal revisions are accepted.
        if (group != null && currentGroup != null
                && java.util.Objects.equals(group.id, currentGroup.id)
                && group.leadershipRevision < currentGroup.leadershipRevision) {
            return;
        }
        // Only transitions are announced: going from none to a group says synchronized, and going
        // from a group to none says left. Replacing one group with another is silent.
        if (group != null && currentGroup == null) {
            sendSystemMessage(LanguageUtil.isEnglish() ?
                    "§a[PortalTeams] §fGroup synchronized!" :
                    "§a[PortalTeams] §fGroupe synchronisé !");
        } else if (group == null) {
            // Leaving clears all request state, whether or not a group was held.
            pendingRequests.clear();
            respondingRequestIds.clear();
            if (currentGroup != null) {
                sendSystemMessage(LanguageUtil.isEnglish() ?
                        "§e[PortalTeams] §fYou left the group." :
                        "§e[PortalTeams] §fVous avez quitté le groupe.");
            }
        }
        // A request for this listing from a player who is now a member is dropped, with UUIDs
        // normalized on both sides so differing formats still match. Markers for requests that are
        // no longer pending are then released.
        if (group != null && group.members != null) {
            Set<String> memberUuids = new HashSet<>();
            for (GroupListing.MemberInfo member : group.members) {
                if (member != null) memberUuids.add(PortalTeamsIdentity.normalize(member.uuid));
            }
            pendingRequests.removeIf(request -> request != null
                    && java.util.Objects.equals(group.id, request.listingId)
                    && memberUuids.contains(PortalTeamsIdentity.normalize(request.playerUuid)));
            respondingRequestIds.removeIf(requestId -> pendingRequests.stream()
                    .noneMatch(request -> request != null && Objects.equals(requestId, request.requestId)));
        }
        // The bridge is told only about non-null groups, and only after the field is updated.
        this.currentGroup = group;
        if (group != null) PortalTeamPartyBridge.onGroupSynchronized(group);
    }

    public List<GroupListing.JoinRequestNotification> getPendingRequests() {
        // Expired entries are removed first. The returned list is the live internal list, so
        // changes made by a caller affect this manager.
        pruneExpiredRequests();
        return pendingRequests;
    }

    public void pruneExpiredRequests() {
        final long now = VelneZaTime.serverNowMillis();
        final Set<String> expiredIds = new HashSet<>();
        pendingRequests.removeIf(request -> {
            // Null entries and entries whose expiresAt is at or before server time count as
            // expired; a null expiresAt never expires. For example, expiresAt 1000 with now 1000
            // is removed.
            final boolean expired = request == null || request.expiresAt != null && request.expiresAt <= now;
            if (expired && request != null && request.requestId != null) expiredIds.add(request.requestId);
            return expired;
        });
        // IDs of expired requests are dropped first. Any leftover marker with no pending request
        // is removed next, which covers requests removed elsewhere.
        respondingRequestIds.removeAll(expiredIds);
        respondingRequestIds.removeIf(requestId -> pendingRequests.stream()
                .noneMatch(request -> request != null && Objects.equals(requestId, request.requestId)));
    }

    public void resolveRequest(final String requestId, final String listingId, final String playerUuid) {
        if (requestId != null) respondingRequestIds.remove(requestId);
        final String normalizedPlayer = PortalTeamsIdentity.normalize(playerUuid);
        // Removes a request by exact non-blank request ID, or by listing plus normalized player
        // UUID, so a resolution without an ID still clears the matching entry. The && binds
        // tighter than ||.
        pendingRequests.removeIf(existing -> existing != null && ((requestId != null && !requestId.isBlank()
                && requestId.equals(existing.requestId))
                || Objects.equals(listingId, existing.listingId)
                && normalizedPlayer.equals(PortalTeamsIdentity.normalize(existing.playerUuid))));
    }

    public boolean beginRequestResponse(final String requestId) {
        // Returns false only when a non-blank ID is already marked, so a second reply to the same
        // request is refused. Null or blank IDs cannot be tracked and always proceed.
        return requestId == null || requestId.isBlank() || respondingRequestIds.add(requestId);
    }

    public void finishRequestResponse(final String requestId) {
        if (requestId != null) respondingRequestIds.remove(requestId);
    }

    public void addRequest(GroupListing.JoinRequestNotification req) {
        // An already-expired request is ignored and shows no message; a null expiresAt counts as
        // non-expiring.
        if (req == null || req.expiresAt != null && req.expiresAt <= VelneZaTime.serverNowMillis()) return;
        pruneExpiredRequests();
        // An earlier request from the same player for the same listing is replaced, so only the
        // newer one and its expiry are kept.
        pendingRequests.removeIf(existing -> existing != null && req != null
                && Objects.equals(existing.listingId, req.listingId)
                && PortalTeamsIdentity.normalize(existing.playerUuid)
                        .equals(PortalTeamsIdentity.normalize(req.playerUuid)));
        pendingRequests.add(req);
        // The request is stored even when field_1724 is null; only the clickable message is
        // skipped.
        final class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
            class_5250 msg = class_2561.method_43470(isEn ? "§b[PortalTeams] §f§l" + req.playerName + " §ewants to join your group! " : "§b[PortalTeams] §f§l" + req.playerName + " §esouhaite rejoindre votre groupe ! ");

            // Each button runs a /portal-teams command keyed by the player name when clicked and
            // shows a hover hint. The trailing space on ACCEPT separates the two buttons.
            class_5250 acceptBtn = class_2561.method_43470(isEn ? "§a§l[ACCEPT] " : "§a§l[ACCEPTER] ")
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/portal-teams accept " + req.playerName))
                              .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(isEn ? "§aClick to accept " + req.playerName : "§aCliquer pour accepter " + req.playerName))));

            class_5250 denyBtn = class_2561.method_43470(isEn ? "§c§l[REFUSE]" : "§c§l[REFUSER]")
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/portal-teams deny " + req.playerName))
                              .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(isEn ? "§cClick to refuse " + req.playerName : "§cCliquer pour refuser " + req.playerName))));

            mc.field_1705.method_1743().method_1812(msg.method_10852(acceptBtn).method_10852(denyBtn));
        }
    }

    public void handleInvite(String listingId, String title, String leaderName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
            class_5250 msg = class_2561.method_43470(isEn ? "§b[PortalTeams] §f§l" + leaderName + " §einvited you to join their group §l(" + title + ")§e! " : "§b[PortalTeams] §f§l" + leaderName + " §evous invite à rejoindre son groupe §l(" + title + ")§e ! ");

            // Invite buttons key their commands by listing ID rather than by leader name. The
            // leading space on REFUSE separates it from JOIN.
            class_5250 joinBtn = class_2561.method_43470(isEn ? "§a§l[JOIN]" : "§a§l[REJOINDRE]")
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/portal-teams join " + listingId))
                              .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(isEn ? "§aClick to join group" : "§aCliquer pour rejoindre le groupe"))));

            class_5250 refuseBtn = class_2561.method_43470(isEn ? " §c§l[REFUSE]" : " §c§l[REFUSER]")
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/portal-teams invite-refuse " + listingId))
                              .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(isEn ? "§cRefuse this invitation" : "§cRefuser cette invitation"))));

            mc.field_1705.method_1743().method_1812(msg.method_10852(joinBtn).method_10852(refuseBtn));
        }
    }

    public boolean isShowHud() { return showHud; }
    public void setShowHud(boolean show) { this.showHud = show; }

    public boolean isInGroup() { return currentGroup != null; }
    /**
     * Requires field_1724 as well as a group, so the result is false when field_1724 is null, even
     * if a group is held.
     */
    public boolean isLeader() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || currentGroup == null) return false;
        return currentGroup.isLeader(PortalTeamsIdentity.currentUuid());
    }

    /**
     * Messages are dropped, not queued, when field_1724 is null.
     */
    public void sendSystemMessage(String msg) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1705.method_1743().method_1812(class_2561.method_43470(msg));
        }
    }

    public void handleJoinAccepted(GroupListing group) {
        // Sets the group directly, without the revision check, request pruning or party bridge
        // call that setCurrentGroup performs.
        this.currentGroup = group;
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        sendSystemMessage(isEn ? "§a[PortalTeams] §fYou joined §b" + group.leaderName + "'s group!" : "§a[PortalTeams] §fVous avez rejoint le groupe de §b" + group.leaderName);
    }

    public void handleJoinRefused(String leaderName) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        sendSystemMessage(isEn ? "§c[PortalTeams] §fYour request for §b" + leaderName + "'s group §fwas denied." : "§c[PortalTeams] §fVotre demande pour le groupe de §b" + leaderName + " §fa été refusée.");
    }

    public void handleKicked() {
        handleKicked("kicked");
    }

    public void handleKicked(final String reason) {
        final boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        // Only the reason disconnect_timeout, in any letter case, selects the offline message;
        // every other reason, null included, gets the generic kick text.
        final boolean timeout = "disconnect_timeout".equalsIgnoreCase(reason);
        sendSystemMessage(timeout
                ? (isEn
                    ? "§c[PortalTeams] §fYou were removed after being offline for 5 minutes."
                    : "§c[PortalTeams] §fVous avez été retiré après 5 minutes hors ligne.")
                : (isEn
                    ? "§c[PortalTeams] §fYou were kicked from the group."
                    : "§c[PortalTeams] §fVous avez été expulsé du groupe."));
        // Unlike setCurrentGroup(null), this clears the group without the left message; only the
        // kick text is shown.
        this.currentGroup = null;
        pendingRequests.clear();
        respondingRequestIds.clear();
    }

    public void handleStateCleared(final String reason) {
        final boolean hadGroup = currentGroup != null;
        currentGroup = null;
        pendingRequests.clear();
        // The notice appears only if a group was held and the reason is not left in any letter
        // case; a null reason also shows it.
        if (hadGroup && !"left".equalsIgnoreCase(reason)) {
            sendSystemMessage(PortalTeamsI18n.tr("§e[PortalTeams] Votre ancien groupe n'est plus actif.",
                    "§e[PortalTeams] Your previous group is no longer active."));
        }
    }

    public void handleOwnerTransferred(final JsonObject payload) {
        // Missing fields fall back to a name of ?, temporary false and a deadline of 0. The
        // remaining seconds are rounded down and floored at zero. For example, a deadline 90500 ms
        // ahead gives 90 s, and a past or missing deadline gives 0.
        final String name = payload.has("new_leader_name") ? payload.get("new_leader_name").getAsString() : "?";
        final boolean temporary = payload.has("temporary") && payload.get("temporary").getAsBoolean();
        final long deadline = payload.has("restore_deadline") && !payload.get("restore_deadline").isJsonNull()
                ? payload.get("restore_deadline").getAsLong() : 0L;
        final long seconds = Math.max(0L, (deadline - VelneZaTime.serverNowMillis()) / 1000L);
        if (temporary) {
            sendSystemMessage(PortalTeamsI18n.tr(
                    "§e[PortalTeams] Propriété temporairement transférée à §f" + name + "§e. Retour possible pendant " + seconds + " s.",
                    "§e[PortalTeams] Ownership temporarily transferred to §f" + name + "§e. Restoration is possible for " + seconds + "s."));
        } else {
            sendSystemMessage(PortalTeamsI18n.tr(
                    "§a[PortalTeams] §f" + name + " §aest maintenant chef du groupe.",
                    "§a[PortalTeams] §f" + name + " §ais now the group leader."));
        }
    }

    public void handleOwnerRestored(final JsonObject payload) {
        final String name = payload.has("leader_name") ? payload.get("leader_name").getAsString() : "?";
        sendSystemMessage(PortalTeamsI18n.tr(
                "§a[PortalTeams] §f" + name + " §aa récupéré la propriété du groupe.",
                "§a[PortalTeams] §f" + name + " §ahas recovered group ownership."));
        // Refetches the group, because the message alone does not change currentGroup.
        refresh();
    }

    public void handleGroupClosed(String title, boolean isOwner) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        if (isOwner) {
            sendSystemMessage(isEn ? "§e[PortalTeams] §fYou closed your Teams Group." : "§e[PortalTeams] §fVous avez fermé votre Groupe Teams.");
        } else {
            sendSystemMessage(isEn ? "§e[PortalTeams] §fGroup §6" + title + " §fhas been closed." : "§e[PortalTeams] §fLe groupe §6" + title + " §fa été fermé.");
        }
        // Only the group is cleared; pending requests and response markers stay as they are.
        this.currentGroup = null;
    }
}
