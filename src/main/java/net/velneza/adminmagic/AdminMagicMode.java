/*
 * Lists the admin magic modes in cycling order, each with a display name and an icon. Stepping
 * wraps around the list, and apprentice stepping skips to SAFE or the apprentice modes only.
 */
package net.velneza.adminmagic;

public enum AdminMagicMode {
    SAFE("SAFE", "🔒"),
    FREEZE("FREEZE", "❄"),
    CUFF("CUFF", "⛓"),
    MINIMIZE("MINIMIZE", "🔵"),
    MAXIMIZE("MAXIMIZE", "🔴"),
    SHACO("SHACO", "♠"),
    CHAMELEON("CHAMELEON", "◈"),
    MORPH("MORPH", "◆"),
    DONT_TALK("DONT_TALK", "🔇"),
    DASH("DASH", "➤"),
    HARD_FREEZE("HARD_FREEZE", "❆"),
    SCREAMER("SCREAMER", "☠"),
    METEOR_FALLS("METEOR_FALLS", "☄");

    private final String name;
    private final String icon;

    AdminMagicMode(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() { return name; }
    public String getIcon() { return icon; }

    public static AdminMagicMode next(AdminMagicMode current) {
        AdminMagicMode[] vals = values();
        // Wraps around: from METEOR_FALLS, ordinal 12, (12 + 1) % 13 gives 0, which is SAFE.
        return vals[(current.ordinal() + 1) % vals.length];
    }

    public static AdminMagicMode prev(AdminMagicMode current) {
        AdminMagicMode[] vals = values();
        // Adding the length keeps the index non-negative: from SAFE, (0 - 1 + 13) % 13 gives 12,
        // which is METEOR_FALLS.
        return vals[(current.ordinal() - 1 + vals.length) % vals.length];
    }

    public boolean isApprenticeMode() {
        return this == SHACO || this == CHAMELEON || this == SCREAMER;
    }

    public static AdminMagicMode nextAllowed(AdminMagicMode current, boolean apprentice) {
        AdminMagicMode candidate = current;
        // The loop always ends because SAFE is accepted. For an apprentice, going forward from
        // SAFE reaches SHACO, and going forward from SCREAMER wraps to SAFE.
        do { candidate = next(candidate); }
        while (apprentice && candidate != SAFE && !candidate.isApprenticeMode());
        return candidate;
    }

    public static AdminMagicMode prevAllowed(AdminMagicMode current, boolean apprentice) {
        AdminMagicMode candidate = current;
        do { candidate = prev(candidate); }
        while (apprentice && candidate != SAFE && !candidate.isApprenticeMode());
        return candidate;
    }
}
