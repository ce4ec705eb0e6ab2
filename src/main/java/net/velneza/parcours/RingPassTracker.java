package net.velneza.parcours;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_243;

/**
 * Suit la trajectoire d'un joueur pour détecter le franchissement des anneaux entre deux
 * positions successives.
 */
public final class RingPassTracker {
    /**
     * Once the cap is reached, the newest sample is replaced. Older path is kept and the tail
     * always holds the latest position.
     */
    private static final int MAX_SAMPLES = 512;

    private class_243 anchor;
    private final Deque<class_243> samples = new ArrayDeque<>();
    private class_243 candidateCrossing;
    private class_243 candidateSegmentStart;
    private int candidateSamplesBeforeEnd;
    private boolean pendingConfirmation;
    private RingData suppressedRing;

    public record AcceptedCrossing(class_243 position, List<class_243> travelledPath) {
        public AcceptedCrossing {
            // A null path becomes empty, and the stored copy cannot be modified.
            travelledPath = List.copyOf(travelledPath == null ? List.of() : travelledPath);
        }
    }

    public void reset() {
        anchor = null;
        samples.clear();
        clearCandidate();
        pendingConfirmation = false;
        suppressedRing = null;
    }

    public void reset(class_243 position) {
        anchor = position;
        samples.clear();
        clearCandidate();
        pendingConfirmation = false;
        suppressedRing = null;
    }

    /** Reconstruit l'historique à partir d'un trajet enregistré. */
    public void resetPath(List<class_243> path) {
        reset();
        if (path == null || path.isEmpty()) return;
        anchor = path.getFirst();
        // The path is replayed through observe, so the same deduplication and cap apply. No rings
        // are tested.
        for (int i = 1; i < path.size(); i++) observe(path.get(i));
    }

    public List<class_243> snapshotPath() {
        if (anchor == null) return List.of();
        List<class_243> path = new ArrayList<>(samples.size() + 1);
        path.add(anchor);
        path.addAll(samples);
        return List.copyOf(path);
    }

    /** Ajoute une position sans tester les anneaux. */
    public void observe(class_243 position) {
        if (position == null) return;
        if (anchor == null) {
            anchor = position;
            return;
        }
        class_243 previous = samples.peekLast();
        class_243 reference = previous == null ? anchor : previous;
        // Ignore les positions à moins de 1e-4 bloc de la précédente.
        if (reference.method_1025(position) < 1.0e-8D) return;
        if (samples.size() >= MAX_SAMPLES) samples.removeLast();
        samples.addLast(position);
    }

    /**
     * Teste chaque segment depuis la dernière position acceptée et renvoie le premier point de
     * franchissement. Tant que la position reste dans l'anneau supprimé, il n'est pas redéclenché.
     */
    public class_243 findCrossing(RingData ring, class_243 currentPosition) {
        // While a crossing awaits confirmation, nothing is reported and positions are not
        // recorded. The caller must confirm or reject first.
        if (ring == null || currentPosition == null || pendingConfirmation) return null;
        observe(currentPosition);
        class_243 previous = anchor == null ? currentPosition : anchor;
        int beforeEnd = 0;
        boolean suppressing = sameRing(suppressedRing, ring);
        for (class_243 sample : samples) {
            // While each segment starts inside the suppressed ring, the segment is skipped.
            // In each scan, suppression ends once a sample or segment start is outside it.
            if (suppressing) {
                if (ring.isInside(previous, RingData.PASS_RADIAL_MARGIN)) {
                    if (!ring.isInside(sample, RingData.PASS_RADIAL_MARGIN)) {
                        suppressing = false;
                    }
                    previous = sample;
                    beforeEnd++;
                    continue;
                }
                suppressing = false;
            }
            class_243 hit = ring.segmentIntersection(previous, sample, RingData.PASS_RADIAL_MARGIN);
            if (hit != null) {
                candidateCrossing = hit;
                candidateSegmentStart = previous;
                // beforeEnd counts the samples before this segment's end. accept drops that many,
                // so the hitting sample remains after the new anchor.
                candidateSamplesBeforeEnd = beforeEnd;
                return hit;
            }
            previous = sample;
            beforeEnd++;
        }
        // With no hit the stale candidate is cleared, so a later accept drops no samples.
        clearCandidate();
        return null;
    }

    /** Déplace l'ancre et oublie les échantillons et le candidat. */
    public void advance(class_243 position) {
        if (position != null) anchor = position;
        samples.clear();
        clearCandidate();
    }

    /** Accepte un franchissement : l'ancre devient le point de passage. */
    public void accept(class_243 crossing) {
        if (crossing == null) return;
        anchor = crossing;
        // The end of the crossing segment stays, so the path continues from the crossing to it.
        for (int i = 0; i < candidateSamplesBeforeEnd && !samples.isEmpty(); i++) {
            samples.removeFirst();
        }
        clearCandidate();
    }

    /** Accepte le candidat en retenant le trajet déjà observé jusqu'à son intersection. */
    public AcceptedCrossing acceptWithPath(class_243 crossing) {
        if (crossing == null || candidateCrossing == null) {
            // Without a candidate, the path is only the crossing point.
            return new AcceptedCrossing(crossing, crossing == null ? List.of() : List.of(crossing));
        }
        List<class_243> travelled = new ArrayList<>(candidateSamplesBeforeEnd + 2);
        if (anchor != null) travelled.add(anchor);
        int index = 0;
        for (class_243 sample : samples) {
            if (index++ >= candidateSamplesBeforeEnd) break;
            appendDistinct(travelled, sample);
        }
        // This only applies when there is no anchor.
        if (travelled.isEmpty() && candidateSegmentStart != null) travelled.add(candidateSegmentStart);
        appendDistinct(travelled, crossing);
        accept(crossing);
        return new AcceptedCrossing(crossing, travelled);
    }

    /** Ignore cet anneau jusqu'à ce que la position en sorte. */
    public void suppressUntilExit(RingData ring) {
        suppressedRing = ring;
        clearCandidate();
    }

    /** Met le candidat courant en attente de confirmation. */
    public void markPending() {
        // The pending state is set only when a candidate exists.
        pendingConfirmation = candidateCrossing != null;
    }

    public void confirmPending() {
        class_243 crossing = candidateCrossing;
        pendingConfirmation = false;
        // With no candidate, accept returns at once and only the pending flag is cleared.
        accept(crossing);
    }

    public void rejectPending() {
        pendingConfirmation = false;
        clearCandidate();
    }

    private void clearCandidate() {
        candidateCrossing = null;
        candidateSegmentStart = null;
        candidateSamplesBeforeEnd = 0;
    }

    private static void appendDistinct(List<class_243> path, class_243 point) {
        if (point == null) return;
        if (path.isEmpty() || path.getLast().method_1025(point) >= 1.0e-10D) {
            path.add(point);
        }
    }

    private static boolean sameRing(RingData left, RingData right) {
        if (left == null || right == null) return false;
        // Rings match by identity or by equal fields within tolerance, so a rebuilt RingData for
        // the same ring still counts as the same.
        return left == right || (
                left.index == right.index
                && left.center.method_1025(right.center) < 1.0e-10D
                && Math.abs(left.radius - right.radius) < 1.0e-6F
                && Math.abs(left.yawDeg - right.yawDeg) < 1.0e-6F
                && Math.abs(left.pitchDeg - right.pitchDeg) < 1.0e-6F);
    }
}
