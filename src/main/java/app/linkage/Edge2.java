/*
 * Pairs a fixed tracker reference with a slot index and a score that can change.
 */
package app.linkage;

class Edge2 {
    final CandidateTracker tracker;
    int slot;
    double score;

    Edge2(CandidateTracker tracker, int slot, double score) {
        this.tracker = tracker;
        this.slot = slot;
        this.score = score;
    }
}
