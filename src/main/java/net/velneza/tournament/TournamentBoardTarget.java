package net.velneza.tournament;

/** Picks the board's event id: the community event target, else the legacy event. */
public final class TournamentBoardTarget {
    private TournamentBoardTarget() { }

    public static String resolve(String interaction, String target, String legacyEvent) {
        // The target is used only for a community_event with a non-blank target; a null legacy
        // event gives "".
        if ("community_event".equals(interaction) && target != null && !target.isBlank()) return target;
        return legacyEvent == null ? "" : legacyEvent;
    }
}
