/*
 * The observed progress of a site: set moves an index between verdicts with the counts and the
 * version in step, encode/decode carries it across a save, and decode falls back to an empty
 * progress for data that is missing, corrupt or made for a smaller plan.
 */
package de.ralradex.prefabbuilder.core.site;

import static de.ralradex.prefabbuilder.core.site.SiteProgress.Verdict.CORRECT;
import static de.ralradex.prefabbuilder.core.site.SiteProgress.Verdict.MISSING;
import static de.ralradex.prefabbuilder.core.site.SiteProgress.Verdict.UNKNOWN;
import static de.ralradex.prefabbuilder.core.site.SiteProgress.Verdict.WRONG;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SiteProgressTest {

    /**
     * Packs the known, correct and wrong counts in that order, so one assertArrayEquals checks all
     * three; MISSING counts as known but as neither correct nor wrong, as the {1, 0, 0} after the
     * first set shows.
     */
    private static int[] counts(SiteProgress p) {
        return new int[] {p.knownCount(), p.correctCount(), p.wrongCount()};
    }

    @Test
    void setMovesCountsAndVersionInStep() {
        SiteProgress p = new SiteProgress(3);
        // set returns true when the verdict at the index actually changes.
        assertTrue(p.set(1, MISSING));
        assertArrayEquals(new int[] {1, 0, 0}, counts(p));
        assertTrue(p.set(1, WRONG));
        assertArrayEquals(new int[] {1, 0, 1}, counts(p));
        assertTrue(p.set(1, CORRECT));
        assertArrayEquals(new int[] {1, 1, 0}, counts(p));
        long v = p.version();
        // Setting the verdict the index already holds returns false and leaves the version alone,
        // while the UNKNOWN set below raises it by exactly one, so only real changes move the
        // version.
        assertFalse(p.set(1, CORRECT));
        assertEquals(v, p.version());
        assertTrue(p.set(1, UNKNOWN));
        assertArrayEquals(new int[] {0, 0, 0}, counts(p));
        assertEquals(UNKNOWN, p.get(1));
        assertEquals(v + 1, p.version());
    }

    @Test
    void percentAndCompletion() {
        // An empty plan reports 100 % yet is not complete, so percent and isComplete are separate
        // checks.
        assertEquals(100, new SiteProgress(0).percent());
        assertFalse(new SiteProgress(0).isComplete());
        SiteProgress p = new SiteProgress(3);
        p.set(0, CORRECT);
        p.set(2, CORRECT);
        // Two of three correct gives 66 and not 67: 200 / 3 = 66.67 is cut down.
        assertEquals(66, p.percent());
        assertFalse(p.isComplete());
        // Counts the correct verdicts from index 1 up to 3; in that span only index 2 is correct,
        // since index 1 is still unknown.
        assertEquals(1, p.correctIn(1, 3));
        p.set(1, CORRECT);
        assertTrue(p.isComplete());
    }

    @Test
    void encodeDecodeRoundTrip() {
        // Verdicts sit at the first and the last of 20 indices, so both ends of the encoding are
        // covered.
        SiteProgress p = new SiteProgress(20);
        p.set(0, CORRECT);
        p.set(5, WRONG);
        p.set(9, MISSING);
        p.set(19, WRONG);
        SiteProgress q = SiteProgress.decode(20, p.encode());
        for (int i = 0; i < 20; i++) {
            assertEquals(p.get(i), q.get(i), "index " + i);
        }
        assertArrayEquals(counts(p), counts(q));
        // Only WRONG indices are listed, in ascending order; the MISSING index 9 is left out.
        assertArrayEquals(new int[] {5, 19}, q.wrongIndices());
    }

    @Test
    void decodeFallsBackToEmptyForForeignData() {
        SiteProgress big = new SiteProgress(20);
        big.set(15, CORRECT);
        // ok is a valid encoding of an empty 10-index progress with at least three parts, so each
        // bad input differs from it in one way: null, cut to two parts, a first part that is not
        // base64, or a 20-index encoding with a verdict at 15, beyond the plan.
        String[] ok = new SiteProgress(10).encode();
        for (String[] data : new String[][] {
                null, {ok[0], ok[1]}, {"@@not base64", ok[1], ok[2]}, big.encode()}) {
            SiteProgress q = SiteProgress.decode(10, data);
            assertEquals(10, q.size());
            assertArrayEquals(new int[] {0, 0, 0}, counts(q));
        }
    }
}
