/*
 * Turns auction house states into LeagueEvent entries so auctions can sit among other events, and
 * maps such events back to their house. Each event id is "auction:" followed by the house id, and
 * isAuction and houseId rely on that prefix alone.
 */
package net.velneza.auction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.velneza.data.LeagueEvent;
import net.velneza.util.VelneZaTime;

public final class AuctionEventProjection {
    private static final String PREFIX = "auction:";
    private AuctionEventProjection() {}

    /**
     * A null list gives an empty list. States are skipped when null, disabled or without a
     * session, and sessions are skipped unless scheduled, live or showing a result.
     */
    public static List<LeagueEvent> fromStates(List<AuctionState> states) {
        List<LeagueEvent> out = new ArrayList<>();
        if (states == null) return out;
        for (AuctionState state : states) {
            if (state == null || !state.enabled() || state.session() == null) continue;
            AuctionState.AuctionSession session = state.session();
            if (!session.scheduled() && !session.live() && !session.result()) continue;

            String houseFr = state.displayName(false);
            String houseEn = state.displayName(true);
            String titleFr = joinedTitle(houseFr, session.title(false));
            String titleEn = joinedTitle(houseEn, session.title(true));
            AuctionState.AuctionLot lot = session.currentLot();
            String shortFr = lot == null ? "" : "Lot : " + lot.title(false);
            String shortEn = lot == null ? "" : "Lot: " + lot.title(true);
            // Live and result sessions are both reported as ONGOING.
            String status = session.live() || session.result() ? "ONGOING" : "UPCOMING";
            // Without a scheduled time, the start falls back to the current server time, so the
            // event reads as starting now.
            long starts = session.scheduledAtMs() == null ? VelneZaTime.serverNowMillis() : session.scheduledAtMs();
            // The end comes only from the current lot's closing time and becomes an empty string
            // when absent.
            Long ends = lot == null ? null : lot.closesAtMs();
            boolean community = !state.isOfficial();
            LeagueEvent event = new LeagueEvent(
                    PREFIX + state.houseId(),
                    titleFr,
                    community ? "§dEnchère communautaire" : "§6Enchère officielle",
                    community ? "#C084FC" : "#FFB300",
                    "",
                    true,
                    community ? "community" : "official",
                    shortFr,
                    "Maison : " + houseFr,
                    "",
                    Instant.ofEpochMilli(starts).toString(),
                    ends == null ? "" : Instant.ofEpochMilli(ends).toString(),
                    "", "", "", "", "", "", false,
                    status);
            // The constructor takes the French texts, and the English ones are attached here.
            event.setBilingual(titleEn, shortEn, "House: " + houseEn, "");
            event.setEventType("auction");
            out.add(event);
        }
        return out;
    }

    /**
     * House "North" with session "north" gives "North", and with session "Spring" gives "North —
     * Spring".
     */
    private static String joinedTitle(String house, String session) {
        if (session == null || session.isBlank() || session.equalsIgnoreCase(house)) return house;
        return house + " — " + session;
    }

    public static boolean isAuction(LeagueEvent event) {
        return event != null && event.getId() != null && event.getId().startsWith(PREFIX);
    }

    /**
     * Returns an empty string, never null, for events that are not auctions.
     */
    public static String houseId(LeagueEvent event) {
        return isAuction(event) ? event.getId().substring(PREFIX.length()) : "";
    }
}
