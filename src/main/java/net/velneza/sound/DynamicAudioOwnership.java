package net.velneza.sound;

/** Serializes VelneZa's manual close with the handoff of the stream to its source. */
final class DynamicAudioOwnership {
    private boolean configurationQueued;
    private boolean sourceOwnsStream;
    private boolean stopRequested;
    private boolean sourceUnavailable;
    private boolean velneZaClosedStream;

    /**
     * Succeeds at most once until a failed configuration clears the flag; never after a stop,
     * after the source is unavailable, or while a configuration is pending.
     */
    synchronized boolean queueConfiguration() {
        if (stopRequested || sourceUnavailable || configurationQueued) {
            return false;
        }
        configurationQueued = true;
        return true;
    }

    /**
     * Allowed once per stream, only after a queued configuration and before VelneZa has closed
     * it.
     */
    synchronized void handOffToSource() {
        if (!configurationQueued || velneZaClosedStream || sourceOwnsStream) {
            throw new IllegalStateException("DYNAMIC_AUDIO_INVALID_HANDOFF");
        }
        sourceOwnsStream = true;
    }

    /** Returns true only for the first stop request. */
    synchronized boolean requestStop() {
        if (stopRequested) {
            return false;
        }
        stopRequested = true;
        return true;
    }

    synchronized void sourceUnavailable() {
        sourceUnavailable = true;
    }

    /**
     * After handoff the source keeps the stream, so a late failure does not release it.
     */
    synchronized void configurationFailed() {
        if (!sourceOwnsStream) {
            configurationQueued = false;
        }
    }

    /**
     * VelneZa closes the stream at most once, and only while no configuration is pending and the
     * source does not own it.
     */
    synchronized boolean claimVelneZaClose() {
        if (velneZaClosedStream || sourceOwnsStream || configurationQueued) {
            return false;
        }
        velneZaClosedStream = true;
        return true;
    }

    synchronized boolean isSourceOwner() { return sourceOwnsStream; }
    synchronized boolean isStopRequested() { return stopRequested; }
    synchronized boolean isVelneZaClosedStream() { return velneZaClosedStream; }
}
