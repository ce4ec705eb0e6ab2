package net.velneza.dressing.data;

import net.velneza.util.LanguageUtil;

/**
 * Constructor arguments in order: display name, id, base slots, max slots, required global level,
 * API key, icon, description. The name and description fields keep the French text; getDisplayName
 * and getDescription localise it.
 */
public enum DressingCategory {
    SKIN            ("Skin", "skin", 1, 3, 0, "skin_slots", "◈", "Gérez vos emplacements de skin actifs."),
    HAT             ("Hat", "hat", 1, 2, 0, "hat_slots", "◇", "Portez des chapeaux et accessoires de tête."),
    PARTICULES      ("Particules", "particules", 1, 2, 0, "particle_slots", "✦", "Effets de particules qui vous entourent."),
    TRAINER         ("Trainer", "trainer", 1, 2, 0, "trainer_slots", "⚔", "Votre coach de combat personnel."),
    /**
     * Here both id and apiKey are "Battle Music", space included, so any lookup must use that
     * exact string.
     */
    BATTLE_SOUND    ("Battle Music", "Battle Music", 1, 3, 0, "Battle Music", "♪", "Sons joués lors de vos combats."),
    PET             ("Pet / Compagnon", "pet", 1, 3, 20, "pet_slots", "♥", "Compagnon qui vous suit. Nécessite Niveau Global 20."),
    ARMES           ("Armes", "armes", 3, 3, 0, "armes_slots", "⚔", "Apparence de vos armes (Épée, Arc, Dague)."),
    OUTILS          ("Outils", "outils", 4, 4, 0, "outils_slots", "⚒", "Apparence de vos outils (Pioche, Hache, Pelle, Houe)."),
    BODY            ("Corps / Ailes", "body", 1, 1, 0, "body_slots", "ʚ", "Accessoires de corps (ailes, capes, etc.)."),
    TRAINER_SPRITE  ("Sprite de dresseur", "trainer_sprite", 1, 1, 0, "trainer_sprite_slots", "웃", "Choisissez l'apparence de votre dresseur.");

    /** Nom d'affichage du slot */
    public final String displayName;

    /** Identifiant interne (ID API) */
    public final String id;

    /** Nombre de slots par défaut (sans bonus expertise) */
    public final int baseSlots;

    /** Nombre de slots avec bonus expertise maximale (niveau 50) */
    public final int maxSlots;

    /**
     * Niveau Global requis pour débloquer cette catégorie.
     * 0 = accessible dès le départ, 20 = nécessite Niveau Global 20.
     */
    public final int globalLevelRequired;

    /** Clé dans la réponse API du dashboard */
    public final String apiKey;

    /** Emoji/icône affiché dans l'interface */
    public final String icon;

    /** Description courte affichée dans l'interface */
    public final String description;

    DressingCategory(String displayName, String id, int baseSlots, int maxSlots,
                     int globalLevelRequired, String apiKey, String icon, String description) {
        this.displayName         = displayName;
        this.id                  = id;
        this.baseSlots           = baseSlots;
        this.maxSlots            = maxSlots;
        this.globalLevelRequired = globalLevelRequired;
        this.apiKey              = apiKey;
        this.icon                = icon;
        this.description         = description;
    }

    /**
     * Calcule le nombre de slots actifs selon l'expertise du joueur sur DRESSING.
     *
     * @param expertiseLevel Niveau d'expertise du joueur (0–50)
     * @param globalLevel    Niveau global actuel du joueur (0–∞)
     * @return nombre de slots débloqués
     */
    public int getActiveSlots(int expertiseLevel, int globalLevel) {
        // Catégorie bloquée sous le Niveau Global requis (ex. Pet : 20)
        if (globalLevelRequired > 0 && globalLevel < globalLevelRequired) return 0;
        // Reached only once the category is unlocked: a PET at global level 19 returns 0 even at
        // expertise 50. Expertise 50 or more gives maxSlots.
        if (expertiseLevel >= 50) return maxSlots;
        // Only SKIN has an intermediate step. Expertise 25..49 gives min(2, 3) = 2, expertise 10
        // gives 1, and expertise 50 gives 3.
        if (this == SKIN && expertiseLevel >= 25) return Math.min(2, maxSlots);
        return baseSlots;
    }

    /** Retourne true si le Niveau Global atteint le minimum requis pour cette catégorie */
    public boolean isUnlocked(int globalLevel) {
        // This is the same rule as the first check of getActiveSlots. A requirement of 0 means
        // always unlocked.
        return globalLevelRequired == 0 || globalLevel >= globalLevelRequired;
    }

    /** Retourne true si cette catégorie supporte le bonus d'expertise */
    public boolean hasExpertiseBonus() {
        // False for ARMES, OUTILS, BODY and TRAINER_SPRITE, whose base and max are equal.
        return maxSlots > baseSlots;
    }

    /** Retourne le nombre total maximum de slots */
    public int getSlotCount() {
        // Returns the ceiling, not what this player has unlocked; getActiveSlots gives that.
        return maxSlots;
    }

    public String getDisplayName() {
        boolean isEn = LanguageUtil.isEnglish();
        // This switch has no default branch, so adding a constant without a case here fails to
        // compile.
        return switch (this) {
            case SKIN           -> isEn ? "Skin" : "Skin";
            case HAT            -> isEn ? "Hat" : "Chapeau";
            case PARTICULES     -> isEn ? "Particles" : "Particules";
            case TRAINER        -> isEn ? "Trail" : "Traînée";
            case BATTLE_SOUND   -> isEn ? "Battle Music" : "Musique de combat";
            case PET            -> isEn ? "Pet / Companion" : "Pet / Compagnon";
            case ARMES          -> isEn ? "Weapons" : "Armes";
            case OUTILS         -> isEn ? "Tools" : "Outils";
            case BODY           -> isEn ? "Wings / Body" : "Corps / Ailes";
            case TRAINER_SPRITE -> isEn ? "Trainer Sprite" : "Sprite de dresseur";
        };
    }

    public String getDescription() {
        boolean isEn = LanguageUtil.isEnglish();
        return switch (this) {
            case SKIN           -> isEn ? "Manage your active skin slots." : "Gérez vos emplacements de skin actifs.";
            case HAT            -> isEn ? "Wear hats and head accessories." : "Portez des chapeaux et accessoires de tête.";
            case PARTICULES     -> isEn ? "Particle effects surrounding you." : "Effets de particules qui vous entourent.";
            case TRAINER        -> isEn ? "Ground trail displayed while you move." : "Traînée au sol affichée pendant vos déplacements.";
            case BATTLE_SOUND   -> isEn ? "Sounds played during your battles." : "Sons joués lors de vos combats.";
            case PET            -> isEn ? "Companion that follows you. Requires Global Level 20." : "Compagnon qui vous suit. Nécessite Niveau Global 20.";
            case ARMES          -> isEn ? "Appearance of your weapons (Sword, Bow, Dagger)." : "Apparence de vos armes (Épée, Arc, Dague).";
            case OUTILS         -> isEn ? "Appearance of your tools (Pickaxe, Axe, Shovel, Hoe)." : "Apparence de vos outils (Pioche, Hache, Pelle, Houe).";
            case BODY           -> isEn ? "Body accessories (wings, capes, etc.)." : "Accessoires de corps (ailes, capes, etc.).";
            case TRAINER_SPRITE -> isEn ? "Choose your trainer's appearance." : "Choisissez l'apparence de votre dresseur.";
        };
    }
}
