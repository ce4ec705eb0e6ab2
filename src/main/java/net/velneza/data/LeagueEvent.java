/*
 * Holds one league event as a fixed core of text, date, staff, link and requirement fields, plus a
 * few mutable extras set after construction: English translations, event and ruleset type,
 * tournament flag, team size and participant cap. The constructors replace every null string
 * except id with an empty string, or status with PLANNED, so those getters never return null.
 * Language-aware getters return the English text when it is requested and non-empty, and otherwise
 * fall back to the base text; their no-argument forms ask LanguageUtil.isEnglish() on each call.
 * Ruleset values always pass through normalizeRulesetId, so the stored id stays within six
 * canonical values.
 */
package net.velneza.data;

import java.text.Normalizer;
import java.util.Locale;

import net.velneza.util.LanguageUtil;

public class LeagueEvent {

    private final String id;
    private final String title;
    private final String tag;
    private final String tagColor;
    private final String imageUrl;
    private final boolean vif;
    private final String vifLabel;
    private final String shortDesc;
    private final String description;
    private final String rules;
    private final String dateStart;
    private final String dateEnd;
    private final String staff1;
    private final String staff2;
    private final String link1;
    private final String link1Name;
    private final String link2;
    private final String link2Name;
    private final boolean ended;
    private final String status;
    private final boolean requireRegistration;
    private final boolean requireTeam;
    private final boolean requireNationalDex;
    private final String nationalDexBlacklist;
    private final String ownerUuid;

    /**
     * Shorter form for callers without requirement data: the registration, team and National Dex
     * flags become false, and the blacklist and owner become empty.
     */
    public LeagueEvent(String id, String title, String tag, String tagColor,
                        String imageUrl, boolean vif, String vifLabel,
                        String shortDesc, String description, String rules,
                        String dateStart, String dateEnd,
                        String staff1, String staff2,
                        String link1, String link1Name,
                        String link2, String link2Name,
                        boolean ended, String status) {
        this(id, title, tag, tagColor, imageUrl, vif, vifLabel, shortDesc, description, rules,
            dateStart, dateEnd, staff1, staff2, link1, link1Name, link2, link2Name, ended, status,
             false, false, false, "", "");
    }

    public LeagueEvent(String id, String title, String tag, String tagColor,
                        String imageUrl, boolean vif, String vifLabel,
                        String shortDesc, String description, String rules,
                        String dateStart, String dateEnd,
                        String staff1, String staff2,
                        String link1, String link1Name,
                        String link2, String link2Name,
                        boolean ended, String status,
                        boolean requireRegistration, boolean requireTeam,
                        boolean requireNationalDex, String nationalDexBlacklist,
                        String ownerUuid) {
        // id is stored as given and may be null; every other string field is defaulted below.
        this.id          = id;
        this.title       = title != null ? title : "";
        this.tag         = tag != null ? tag : "";
        this.tagColor    = tagColor != null ? tagColor : "";
        this.imageUrl    = imageUrl != null ? imageUrl : "";
        this.vif         = vif;
        this.vifLabel    = vifLabel != null ? vifLabel : "";
        this.shortDesc   = shortDesc != null ? shortDesc : "";
        this.description = description != null ? description : "";
        this.rules       = rules != null ? rules : "";
        this.dateStart   = dateStart != null ? dateStart : "";
        this.dateEnd     = dateEnd != null ? dateEnd : "";
        this.staff1      = staff1 != null ? staff1 : "";
        this.staff2      = staff2 != null ? staff2 : "";
        this.link1       = link1 != null ? link1 : "";
        this.link1Name   = link1Name != null ? link1Name : "";
        this.link2       = link2 != null ? link2 : "";
        this.link2Name   = link2Name != null ? link2Name : "";
        this.ended       = ended;
        // A null status becomes PLANNED rather than empty, but an empty string passed in is kept
        // as is.
        this.status      = status != null ? status : "PLANNED";
        this.requireRegistration = requireRegistration;
        this.requireTeam = requireTeam;
        this.requireNationalDex = requireNationalDex;
        this.nationalDexBlacklist = nationalDexBlacklist != null ? nationalDexBlacklist : "";
        this.ownerUuid = ownerUuid != null ? ownerUuid : "";
    }

    /**
     * English variants start empty, so the language-aware getters fall back to the base text until
     * setBilingual fills them.
     */
    private String titleEn              = "";
    private String shortDescEn          = "";
    private String descriptionEn        = "";
    private String rulesEn              = "";
    private String eventType            = "standard";  
    private String rulesetType          = "anything_goes";

    /** Définit le type d'événement (ex. standard, parcours, pokekart). */
    public void setEventType(String eventType) {
        // Null or blank input leaves the current type unchanged; otherwise outer whitespace is
        // stripped but case is kept, which is why the type checks below compare without regard to
        // case.
        if (eventType != null && !eventType.trim().isEmpty()) {
            this.eventType = eventType.trim();
        }
    }

    public String getEventType() { return eventType; }

    /** Définit le type de ruleset associé à l'événement. */
    public void setRulesetType(String rulesetType) {
        // Null or blank input keeps the current ruleset instead of resetting it to anything_goes.
        if (rulesetType != null && !rulesetType.isBlank()) {
            this.rulesetType = normalizeRulesetId(rulesetType);
        }
    }

    /** Retourne un identifiant normalisé de ruleset depuis une valeur brute. */
    public static String normalizeRulesetId(String raw) {
        // Strips accents by NFD decomposition and removal of combining marks, trims, lower-cases,
        // turns hyphens and spaces into underscores and collapses runs of them, then maps aliases
        // to a canonical id. For example " National-Dex " becomes national-dex, then national_dex;
        // "Régulation I" becomes regulation_i, then reg_i. Any unrecognised value falls to
        // anything_goes, so a misspelt ruleset quietly selects the default.
        if (raw == null || raw.isBlank()) return "anything_goes";
        String id = Normalizer.normalize(raw, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .trim()
            .toLowerCase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_')
            .replaceAll("_+", "_");
        return switch (id) {
            case "natdex_reg_i", "regulation_i", "reg_i" -> "reg_i";
            case "custom_blacklist" -> "custom_blacklist";
            case "only_shiny_radiant" -> "only_shiny_radiant";
            case "ubers" -> "ubers";
            case "natdex", "nationaldex", "national_dex" -> "national_dex";
            case "anything_goes" -> "anything_goes";
            default -> "anything_goes";
        };
    }

    public String getRulesetType() { return rulesetType; }

    /**
     * Maps the stored canonical id to a label; only custom_blacklist depends on the current
     * language, and anything_goes or any other id shows as Anything Goes.
     */
    public String getRulesetDisplayName() {
        return switch (rulesetType) {
            case "national_dex" -> "NatDex";
            case "reg_i" -> "REG I";
            case "custom_blacklist" -> LanguageUtil.isEnglish() ? "Custom blacklist" : "Blacklist personnalisée";
            case "only_shiny_radiant" -> "Shiny / Radiant";
            case "ubers" -> "Ubers";
            default -> "Anything Goes";
        };
    }

    public boolean isParcoursEvent() {
        // Matches any type that begins with parcours, so suffixed variants also count, while
        // PokeKart below needs an exact match ignoring case.
        return eventType != null && eventType.toLowerCase().startsWith("parcours");
    }

    public boolean isPokeKartEvent() {
        return "pokekart".equalsIgnoreCase(eventType);
    }

    private boolean tournament = false;
    public void setTournament(boolean tournament) { this.tournament = tournament; }

    private int teamSize = 0; // 0 = no team size defined
    /**
     * Negative sizes are clamped to 0, which the field treats as no size defined.
     */
    public void setTeamSize(int teamSize) { this.teamSize = Math.max(0, teamSize); }
    public int getTeamSize() { return teamSize; }

    public boolean isTournamentEvent() {
        // An event counts as a tournament either through the explicit flag or when its VIF label
        // reads tournament in any case.
        return tournament || "tournament".equalsIgnoreCase(vifLabel);
    }

    /**
     * Only non-null arguments overwrite, so a caller can update one translation by passing null
     * for the others; an empty string does overwrite and makes the matching getter fall back to
     * the base text.
     */
    public void setBilingual(String titleEn, String shortDescEn, String descriptionEn, String rulesEn) {
        if (titleEn       != null) this.titleEn       = titleEn;
        if (shortDescEn   != null) this.shortDescEn   = shortDescEn;
        if (descriptionEn != null) this.descriptionEn = descriptionEn;
        if (rulesEn       != null) this.rulesEn       = rulesEn;
    }

    public String getId()              { return id; }
    public String getTitle()           { return getTitle(LanguageUtil.isEnglish()); }
    /**
     * The English title is used only when requested and non-empty; otherwise the base title, never
     * null, is returned. The short description, description and rules getters below apply the same
     * rule.
     */
    public String getTitle(boolean isEn)    { return (isEn && titleEn != null && !titleEn.isEmpty()) ? titleEn : title; }
    public String getTag()             { return tag; }
    public String getTagColor()        { return tagColor; }
    public String getImageUrl()        { return imageUrl; }
    public boolean isVif()             { return vif; }
    public String getVifLabel()        { return vifLabel; }
    public String getShortDesc()       { return getShortDesc(LanguageUtil.isEnglish()); }
    public String getShortDesc(boolean isEn){ return (isEn && shortDescEn != null && !shortDescEn.isEmpty()) ? shortDescEn : shortDesc; }
    public String getDescription()     { return getDescription(LanguageUtil.isEnglish()); }
    public String getDescription(boolean isEn){ return (isEn && descriptionEn != null && !descriptionEn.isEmpty()) ? descriptionEn : description; }
    public String getRules()           { return getRules(LanguageUtil.isEnglish()); }
    public String getRules(boolean isEn)    { return (isEn && rulesEn != null && !rulesEn.isEmpty()) ? rulesEn : rules; }
    /**
     * Raw getters return stored values without language fallback, so the English ones may be
     * empty.
     */
    public String getTitleRaw()        { return title; }
    public String getTitleEnRaw()      { return titleEn; }
    public String getShortDescRaw()    { return shortDesc; }
    public String getShortDescEnRaw()  { return shortDescEn; }
    public String getDescriptionRaw()  { return description; }
    public String getDescriptionEnRaw(){ return descriptionEn; }
    public String getRulesRaw()        { return rules; }
    public String getRulesEnRaw()      { return rulesEn; }
    public String getDateStart()       { return dateStart; }
    public String getDateEnd()         { return dateEnd; }
    public String getStaff1()          { return staff1; }
    public String getStaff2()          { return staff2; }
    public String getLink1()           { return link1; }
    public String getLink1Name()       { return link1Name; }
    public String getLink2()           { return link2; }
    public String getLink2Name()       { return link2Name; }
    public boolean isEnded()           { return ended; }
    public String getStatus()          { return status; }
    public boolean requireRegistration() { return requireRegistration; }
    public boolean requireTeam()       { return requireTeam; }
    public boolean requireNationalDex(){ return requireNationalDex; }
    public String getNationalDexBlacklist() { return nationalDexBlacklist; }
    public String getOwnerUuid()       { return ownerUuid; }

    private int maxParticipants = 0;
    public int getMaxParticipants()                 { return maxParticipants; }
    /**
     * Unlike team size, the cap is stored without clamping; 0 is its initial value.
     */
    public void setMaxParticipants(int maxParticipants) { this.maxParticipants = maxParticipants; }

    @Override
    public String toString() {
        // Prints only id, title and status, and uses the base title regardless of language.
        return "LeagueEvent{id=" + id + ", title=" + title + ", status=" + status + "}";
    }
}
