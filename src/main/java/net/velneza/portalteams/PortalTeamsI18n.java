/*
 * Picks French or English UI text for Portal Teams. tr returns its English argument when
 * LanguageUtil.isEnglish() reports English and its French argument otherwise. The other helpers
 * use tr to turn enum constants, party state strings and backend error codes into labels.
 */
package net.velneza.portalteams;

import java.util.Locale;

import net.velneza.util.LanguageUtil;

/**
 * Small UI i18n layer for Portal Teams.
 */
public final class PortalTeamsI18n {
    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private PortalTeamsI18n() {}

    public static boolean en() {
        return LanguageUtil.isEnglish();
    }

    /**
     * Each call site passes both texts, so it keeps its own translation. The language is checked
     * on every call, so a language change shows up on the next lookup.
     */
    public static String tr(String fr, String english) {
        return en() ? english : fr;
    }

    /**
     * A null type stands for "no filter" and is shown as All. Raid reads the same in both
     * languages, so it skips tr. The switch has no default, so a new ActivityType constant fails
     * compilation here until it gets a label.
     */
    public static String activity(GroupListing.ActivityType type) {
        if (type == null) return tr("Toutes", "All");
        return switch (type) {
            case DUNGEON -> tr("Donjon", "Dungeon");
            case RAID -> "Raid";
            case HIDEOUT -> tr("Repaire", "Hideout");
            case PORTAL_FARM -> tr("Portail", "Portal");
        };
    }

    /**
     * As with activity, null means the All filter, and a new EntryMode constant must be given a
     * label before this compiles.
     */
    public static String entryMode(GroupListing.EntryMode mode) {
        if (mode == null) return tr("Tous", "All");
        return switch (mode) {
            case FREE -> tr("Gratuit", "Free");
            case BYOK -> tr("Votre clé", "Bring your key");
            case PAID -> tr("Payant (manuel)", "Paid (manual)");
            case SELL -> tr("Vente de places", "Slot sale");
            case FARM_TEAM -> tr("Équipe de farm", "Farm team");
        };
    }

    public static String partyState(String state) {
        // String.valueOf turns null into the text "null", and lowercasing with Locale.ROOT keeps
        // matching independent of the default locale, so WAITING_INVITE matches waiting_invite.
        // Any unlisted value, null included, falls through to the synchronized label.
        return switch (String.valueOf(state).toLowerCase(java.util.Locale.ROOT)) {
            case "pending" -> tr("Préparation Party", "Preparing Party");
            case "waiting_invite" -> tr("Invitation Party attendue", "Waiting for Party invite");
            case "waiting_accept" -> tr("Acceptation Party attendue", "Waiting for Party acceptance");
            case "failed" -> tr("Party non synchronisée", "Party not synchronized");
            default -> tr("Party synchronisée", "Party synchronized");
        };
    }

    /**
     * A null code returns fallback unchanged, even if fallback is null or blank. Known codes,
     * matched case-sensitively, always win over fallback. For an unknown code, fallback is used
     * only when it has non-blank text; otherwise a generic localized message is returned.
     */
    public static String apiError(String code, String fallback) {
        if (code == null) return fallback;
        return switch (code) {
            case "MISSING_FIELDS" -> tr("Des informations obligatoires sont manquantes.", "Required information is missing.");
            case "IDENTITY_MISMATCH", "UNAUTHORIZED" -> tr("Votre session ne permet pas cette action.", "Your session cannot perform this action.");
            case "LISTING_NOT_FOUND" -> tr("Cette annonce n'existe plus.", "This listing no longer exists.");
            case "MEMBER_NOT_FOUND" -> tr("Ce membre n'est plus dans le groupe.", "This member is no longer in the group.");
            case "PLAYER_NOT_FOUND" -> tr("Joueur introuvable.", "Player not found.");
            case "LEADER_ONLY" -> tr("Seul le propriétaire actuel peut faire cela.", "Only the current owner can do that.");
            case "LEADER_MUST_CLOSE" -> tr("Le propriétaire doit dissoudre le groupe.", "The owner must close the group.");
            case "ALREADY_IN_GROUP" -> tr("Ce joueur est déjà dans un groupe.", "This player is already in a group.");
            case "GROUP_FULL" -> tr("Le groupe est complet.", "The group is full.");
            case "LISTING_NOT_OPEN" -> tr("Ce groupe n'accepte plus de joueurs.", "This group is no longer accepting players.");
            case "REQUEST_ALREADY_PENDING" -> tr("Une demande est déjà en attente.", "A request is already pending.");
            case "REQUEST_NOT_FOUND" -> tr("La demande a expiré ou n'existe plus.", "The request expired or no longer exists.");
            case "INVITE_ALREADY_PENDING" -> tr("Une invitation est déjà en attente.", "An invitation is already pending.");
            case "INVALID_PRICE" -> tr("Le prix doit être compris entre 0 et 50 000.", "Price must be between 0 and 50,000.");
            case "TEXT_TOO_LONG" -> tr("Le titre ou la description est trop long.", "The title or description is too long.");
            case "PARTY_SYNC_ERROR", "INVALID_PARTY_PHASE" -> tr("La synchronisation Party a échoué.", "Party synchronization failed.");
            case "INTERNAL_ERROR" -> tr("Le service Portal Team a rencontré une erreur interne.", "The Portal Team service encountered an internal error.");
            default -> fallback != null && !fallback.isBlank() ? fallback : tr("Une erreur est survenue.", "An error occurred.");
        };
    }
}
