/*
 * Reduces party-listing text lines, in English or French, to a leader name, a member set and a
 * no-party flag. An Accumulator receives lines one at a time through accept. Each line is tested
 * against the no-party pattern, then the leader pattern, then the members pattern, and a line that
 * matches none is ignored. snapshot then freezes the result into a Snapshot record, whose
 * sawOutput tells whether any recognized line arrived.
 */
package net.velneza.portalteams;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalPartySnapshotParser {
    /**
     * Matches a standalone run of 1 to 16 letters, digits or underscores. The lookarounds stop
     * matches inside longer runs, so a 17-character word yields nothing.
     */
    private static final Pattern NAME = Pattern.compile("(?<![A-Za-z0-9_])[A-Za-z0-9_]{1,16}(?![A-Za-z0-9_])");
    /**
     * Matches lines such as "Leader: Steve", "[Party] Chef du groupe > Steve" or "<Owner> [VIP]
     * Steve". It allows an optional bullet and one bracketed tag of up to 24 characters before the
     * name, and group 1 holds the name.
     */
    private static final Pattern LEADER_PREFIX = Pattern.compile(
            "(?i)^(?:[•*»>\\-]\\s*)?(?:\\[party]\\s*|party\\s+)?"
                    + "(?:(?:leader|owner|chef)(?:\\s+(?:du groupe|de la party))?\\s*[:>\\-]\\s*"
                    + "|[\\[<](?:leader|owner|chef)[]>]\\s*[:>\\-]?\\s*)"
                    + "(?:\\[[^]\\r\\n]{1,24}]\\s*)?([A-Za-z0-9_]{1,16})(?![A-Za-z0-9_])");
    /**
     * Group 1 captures everything after the separator. For example, "Members (3): Alex, Steve"
     * gives "Alex, Steve".
     */
    private static final Pattern MEMBERS_PREFIX = Pattern.compile(
            "(?i)^(?:[•*»>\\-]\\s*)?(?:\\[party]\\s*|party\\s+)?"
                    + "(?:members?|membres?)(?:\\s+(?:du groupe|de la party))?(?:\\s*\\(\\d+\\))?\\s*[:>\\-]\\s*(.*)$");
    private static final Pattern ABSENT = Pattern.compile(
            "(?i)^(?:\\[party]\\s*)?(?:you (?:are )?not (?:currently )?in a party"
                    + "|(?:vous )?n['’]êtes pas dans (?:une party|un groupe)"
                    + "|vous n['’]avez pas de (?:party|groupe)).*$");
    /**
     * Keywords such as online or hors ligne that can sit among member names; they are compared in
     * lower case and never added as members.
     */
    private static final Set<String> WORDS = Set.of(
            "party", "group", "groupe", "member", "members", "membre", "membres",
            "leader", "owner", "chef", "online", "offline", "en", "ligne", "hors");

    private PortalPartySnapshotParser() {
    }

    public record Snapshot(boolean sawOutput, boolean partyAbsent, String leaderName, Set<String> members) {
    }

    public static final class Accumulator {
        private final LinkedHashSet<String> members = new LinkedHashSet<>();
        private String leaderName = "";
        private boolean sawOutput;
        private boolean partyAbsent;

        public void accept(final String raw) {
            // Minecraft § formatting codes are stripped first, so colored lines match the same
            // patterns as plain ones.
            final String line = raw == null ? "" : raw.replaceAll("(?i)§[0-9a-fk-orx]", "").trim();
            if (line.isEmpty()) return;
            line.toLowerCase(Locale.ROOT);
            if (ABSENT.matcher(line).matches()) {
                sawOutput = true;
                partyAbsent = true;
                return;
            }
            final Matcher leader = LEADER_PREFIX.matcher(line);
            if (leader.find()) {
                sawOutput = true;
                final String observed = leader.group(1);
                if (!leaderName.isEmpty() && !leaderName.equalsIgnoreCase(observed)) {
                    // Conflicting leader lines: treat the party as absent and forget the leader.
                    partyAbsent = true;
                    leaderName = "";
                    return;
                }
                // For the first leader line, or a repeat with the same name in any letter case,
                // the latest spelling is kept and the leader is also added to members.
                leaderName = observed;
                members.add(leaderName);
                return;
            }
            final Matcher memberLine = MEMBERS_PREFIX.matcher(line);
            // Lines that match no pattern leave sawOutput unchanged.
            if (!memberLine.matches()) return;
            sawOutput = true;
            String names = memberLine.group(1);
            // Every name-like token that is not a keyword counts as a member.
            final Matcher name = NAME.matcher(names);
            while (name.find()) {
                final String candidate = name.group();
                if (!WORDS.contains(candidate.toLowerCase(Locale.ROOT))) members.add(candidate);
            }
        }

        public Snapshot snapshot() {
            // Copies members into an immutable set, so later accept calls do not change a snapshot
            // already returned; the copy does not promise insertion order.
            return new Snapshot(sawOutput, partyAbsent, leaderName, Set.copyOf(members));
        }
    }
}
