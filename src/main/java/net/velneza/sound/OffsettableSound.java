package net.velneza.sound;

/**
 * Interface mixin : ajoute un offset temporel et un volume aux sons.
 */
public interface OffsettableSound {
    /** Offset le long du son en secondes (pour reprendre à un instant précis). */
    float velneza$getOffsetSec();
    void velneza$setOffsetSec(float offsetSec);

    /** Multiplier de volume (1.0 = normal, 0.0 = silence complet). */
    float velneza$getVolumeMultiplier();
    /**
     * 0.0 silences the sound without stopping it; stopping is a separate flag set through
     * velneza$setStopped.
     */
    void velneza$setVolumeMultiplier(float mult);

    /** Quand true, le son doit s'arrêter. */
    boolean velneza$isStopped();
    void velneza$setStopped(boolean stopped);

    /**
     * True quand le son vient d'une enceinte VelneZa.
     */
    boolean velneza$isSpatialSpeaker();
    void velneza$setSpatialSpeaker(boolean spatial);
}
