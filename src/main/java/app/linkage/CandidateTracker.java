/*
 * Picks, for each of ten item categories, the slot whose element scored highest. Callers feed
 * elements one at a time through recordCandidate, which uses the element's type to choose a
 * category and an ItemScorer method to score it. Ranked kinds are further split by the rank
 * GridSolver reports for the element. Each category's winning slot and score live in its own Edge2
 * holder. getSelectedSlots then gathers the winners, and reset clears every holder so a new pass
 * can start.
 */
package app.linkage;

import java.util.ArrayList;

class CandidateTracker {

    private ArrayList<Integer> selected;
    /**
     * Each candidate holder pairs a slot with its best score, starting at slot -1 and score -1.0,
     * so slot -1 means the category has no winner yet.
     */
    private Edge2 longCandidate;
    /**
     * Passed to GridSolver.rankTileOf to rank elements of the ranked kind.
     */
    final GridSolver analyzer;
    private Edge2 sizeCandidate;
    private Edge2 refCandidate;
    private Edge2 indexCandidate;
    private Edge2 lengthCandidate;
    private Edge2 intCandidate;
    private Edge2 slotCandidate;
    private Edge2 offsetCandidate;
    private Edge2 floatCandidate;
    private Edge2 doubleCandidate;

    // Keeps, per category, the slot with the highest score seen so far.
    boolean recordCandidate(ValueHandle element, int slot) {
        // Empty values and untyped elements fall through to return false without touching any
        // holder.
        if (!element.isEmptyValue() && !element.getType().isEmpty()) {
            ClassFilter2 kind = element.getType();
            double score;
            // Kinds are tested in a fixed order, so an element whose type matches several
            // constants is filed only under the first match.
            if (kind.matches(Constants.RANKED_KIND)) {
                int rank = GridSolver.rankTileOf(this.analyzer, element);
                score = ItemScorer.equipScore(element);
                // Only ranks 5 to 8 have a holder; any other rank is scored but dropped, yet the
                // method still returns true.
                if (rank == 8) {
                    // The comparison is strict, so on a tie the earlier slot stays. For example,
                    // at rank 7 a score of 12.0 replaces a held 9.5, while another 12.0 would not.
                    // A score of exactly -1.0 can never beat the starting value.
                    if (score > this.doubleCandidate.score) {
                        this.doubleCandidate.slot = slot;
                        this.doubleCandidate.score = score;
                    }
                } else if (rank == 7) {
                    if (score > this.longCandidate.score) {
                        this.longCandidate.slot = slot;
                        this.longCandidate.score = score;
                    }
                } else if (rank == 6) {
                    if (score > this.floatCandidate.score) {
                        this.floatCandidate.slot = slot;
                        this.floatCandidate.score = score;
                    }
                } else if (rank == 5 && score > this.intCandidate.score) {
                    this.intCandidate.slot = slot;
                    this.intCandidate.score = score;
                }

                return true;
            }

            if (kind.matches(Constants.REF_KIND)) {
                score = ItemScorer.totalBonus(element);
                if (score > this.refCandidate.score) {
                    this.refCandidate.slot = slot;
                    this.refCandidate.score = score;
                }

                return true;
            }

            if (kind.matches(Constants.SLOT_KIND)) {
                score = ItemScorer.totalScore(element);
                if (score > this.slotCandidate.score) {
                    this.slotCandidate.slot = slot;
                    this.slotCandidate.score = score;
                }

                return true;
            }

            if (kind.matches(Constants.LENGTH_KIND)) {
                score = ItemScorer.bonusScoreA(element);
                if (score > this.lengthCandidate.score) {
                    this.lengthCandidate.slot = slot;
                    this.lengthCandidate.score = score;
                }

                return true;
            }

            if (kind.matches(Constants.SIZE_KIND)) {
                score = ItemScorer.extraScore(element);
                if (score > this.sizeCandidate.score) {
                    this.sizeCandidate.slot = slot;
                    this.sizeCandidate.score = score;
                }

                return true;
            }

            if (kind.matches(Constants.OFFSET_KIND)) {
                score = ItemScorer.rareScore(element);
                if (score > this.offsetCandidate.score) {
                    this.offsetCandidate.slot = slot;
                    this.offsetCandidate.score = score;
                }

                return true;
            }

            if (kind.matches(Constants.INDEX_KIND)) {
                score = ItemScorer.scoreWithDefence(element);
                if (score > this.indexCandidate.score) {
                    this.indexCandidate.slot = slot;
                    this.indexCandidate.score = score;
                }

                return true;
            }
        }

        return false;
    }

    CandidateTracker(GridSolver analyzer) {
        this.analyzer = analyzer;
        this.refCandidate = new Edge2(this, -1, -1.0D);
        this.doubleCandidate = new Edge2(this, -1, -1.0D);
        this.longCandidate = new Edge2(this, -1, -1.0D);
        this.floatCandidate = new Edge2(this, -1, -1.0D);
        this.intCandidate = new Edge2(this, -1, -1.0D);
        this.lengthCandidate = new Edge2(this, -1, -1.0D);
        this.sizeCandidate = new Edge2(this, -1, -1.0D);
        this.offsetCandidate = new Edge2(this, -1, -1.0D);
        this.indexCandidate = new Edge2(this, -1, -1.0D);
        this.slotCandidate = new Edge2(this, -1, -1.0D);
        this.selected = new ArrayList();
    }

    /**
     * Builds a new list on each call from the holders that have a winner, in a fixed category
     * order, so it has between zero and ten entries.
     */
    ArrayList<Integer> getSelectedSlots() {
        ArrayList slots = new ArrayList();
        if (this.refCandidate.slot != -1) {
            slots.add(this.refCandidate.slot);
        }

        if (this.doubleCandidate.slot != -1) {
            slots.add(this.doubleCandidate.slot);
        }

        if (this.longCandidate.slot != -1) {
            slots.add(this.longCandidate.slot);
        }

        if (this.floatCandidate.slot != -1) {
            slots.add(this.floatCandidate.slot);
        }

        if (this.intCandidate.slot != -1) {
            slots.add(this.intCandidate.slot);
        }

        if (this.lengthCandidate.slot != -1) {
            slots.add(this.lengthCandidate.slot);
        }

        if (this.sizeCandidate.slot != -1) {
            slots.add(this.sizeCandidate.slot);
        }

        if (this.offsetCandidate.slot != -1) {
            slots.add(this.offsetCandidate.slot);
        }

        if (this.indexCandidate.slot != -1) {
            slots.add(this.indexCandidate.slot);
        }

        if (this.slotCandidate.slot != -1) {
            slots.add(this.slotCandidate.slot);
        }

        return slots;
    }

    /**
     * Restores the same -1 slot and -1.0 score that the constructor sets. Without this, winners
     * from an earlier pass would outrank new elements with lower scores.
     */
    void reset() {
        this.refCandidate.slot = -1;
        this.doubleCandidate.slot = -1;
        this.longCandidate.slot = -1;
        this.floatCandidate.slot = -1;
        this.intCandidate.slot = -1;
        this.lengthCandidate.slot = -1;
        this.sizeCandidate.slot = -1;
        this.offsetCandidate.slot = -1;
        this.indexCandidate.slot = -1;
        this.slotCandidate.slot = -1;
        this.refCandidate.score = -1.0D;
        this.doubleCandidate.score = -1.0D;
        this.longCandidate.score = -1.0D;
        this.floatCandidate.score = -1.0D;
        this.intCandidate.score = -1.0D;
        this.lengthCandidate.score = -1.0D;
        this.sizeCandidate.score = -1.0D;
        this.offsetCandidate.score = -1.0D;
        this.indexCandidate.score = -1.0D;
        this.slotCandidate.score = -1.0D;
    }
}
