/*
 * Builds a clickable chat announcement for a newly created group listing, but only when the
 * notification settings accept that listing. onListingCreated checks the settings and the client
 * state, then writes a headline line. It appends three action segments made by action (join or
 * request, dismiss, info), each with a click command and a hover text. The finished message is
 * added to the chat HUD, and a sound plays at the player when settings.sound is true.
 */
package net.velneza.portalteams;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_5250;

public final class PortalTeamNotifications {
    private PortalTeamNotifications() {
    }

    /**
     * Returns early without showing anything when the settings reject the listing or when there is
     * no client or no player. Because of this check, the field_1724 call for the sound further
     * down always has a player.
     */
    public static void onListingCreated(GroupListing listing) {
        PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
        if (!settings.matches(listing)) return;

        var minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1724 == null) return;

        String activityName = PortalTeamsI18n.activity(listing.activityType);
        // isOpenGroup picks both this access word and the label of the first button. Both labels
        // run the same "/portal-teams join <id>" command; only the wording differs.
        String access = listing.isOpenGroup
                ? PortalTeamsI18n.tr("ouvert à tous", "open to everyone")
                : PortalTeamsI18n.tr("sur demande", "request only");

        class_5250 message = class_2561.method_43470(PortalTeamsI18n.tr(
                "§d§l[Portal Team] §fNouveau groupe §b" + activityName + " §7• §e" + listing.tier + " §7• " + access + "\n",
                "§d§l[Portal Team] §fNew §b" + activityName + " §fgroup §7• §e" + listing.tier + " §7• " + access + "\n"));

        message.method_10852(action(
                listing.isOpenGroup
                        ? PortalTeamsI18n.tr("§a§l[REJOINDRE] ", "§a§l[JOIN] ")
                        : PortalTeamsI18n.tr("§a§l[DEMANDER] ", "§a§l[REQUEST] "),
                "/portal-teams join " + listing.id,
                PortalTeamsI18n.tr("Rejoindre ou envoyer une demande", "Join or send a request")));
        message.method_10852(action(
                PortalTeamsI18n.tr("§c§l[REFUSER] ", "§c§l[DISMISS] "),
                "/portal-teams notifications ignore " + listing.id,
                PortalTeamsI18n.tr("Masquer cette annonce", "Hide this listing")));

        // Shown only as the hover text of the [INFO] segment. A null description gives an empty
        // line, and the owner line is left out when leaderName is null; 3 members of a maximum of
        // 5 reads "3/5".
        String info = "§f" + listing.title + "\n§7" + (listing.description == null ? "" : listing.description)
                + "\n§b" + listing.getMemberCount() + "/" + listing.maxMembers
                + " §7• §e" + PortalTeamsI18n.entryMode(listing.entryMode)
                + (listing.leaderName != null ? "\n§7" + PortalTeamsI18n.tr("Propriétaire : ", "Owner: ") + "§f" + listing.leaderName : "");
        message.method_10852(action(PortalTeamsI18n.tr("§b§l[INFOS]", "§b§l[INFO]"),
                "/portal-teams info " + listing.id, info));

        minecraft.field_1705.method_1743().method_1812(message);
        if (settings.sound) {
            // Plays at volume 0.75 and pitch 1.35.
            minecraft.field_1724.method_5783(class_3417.field_14725.comp_349(), 0.75f, 1.35f);
        }
    }

    /**
     * Wraps the label in a text whose style runs command on click (click action field_11750) and
     * shows hover as a plain text tooltip. All three buttons of the announcement are built here.
     */
    private static class_5250 action(String label, String command, String hover) {
        return class_2561.method_43470(label).method_27694(style -> style
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hover))));
    }
}
