/*
 * Records per blueprint index what has been observed, in three BitSets plus cached counts. set
 * moves an index from one verdict to another, keeping the counts in step with the bits and bumping
 * version. get decodes the bits, checking known first. encode and decode turn the sets into Base64
 * strings for BuildSite.progressData, and decode rejects data with bits beyond the plan size.
 */
package de.ralradex.prefabbuilder.core.site;

import java.util.Base64;
import java.util.BitSet;

/**
 * Beobachteter Baufortschritt einer Baustelle in drei Bitsätzen –
 * {@link #known}, {@link #correct}, {@link #wrong}; {@code known && !correct &&
 * !wrong} = fehlt. Zugriffe sind synchronisiert; der {@code version}-Zähler
 * steigt bei jeder Änderung.
 */
public final class SiteProgress {

    /** Urteil für einen Index. */
    public enum Verdict {
        /** Noch nie beobachtet. */
        UNKNOWN,
        /** Beobachtet – fehlt. */
        MISSING,
        /** Korrekt gebaut. */
        CORRECT,
        /** Falscher Block. */
        WRONG
    }

    private final int size;

    private final BitSet known;

    private final BitSet correct;

    private final BitSet wrong;
    private int correctCount;
    private int wrongCount;
    private int knownCount;

    /** Monoton steigender Änderungszähler. */
    private volatile long version;

    public SiteProgress(int size) {
        // All three sets start empty, so every index begins as UNKNOWN.
        this(size, new BitSet(size), new BitSet(size), new BitSet(size));
    }

    private SiteProgress(int size, BitSet known, BitSet correct, BitSet wrong) {
        this.size = size;
        this.known = known;
        this.correct = correct;
        this.wrong = wrong;
        // The counts are recomputed from the bits, so after decode they match whatever was stored.
        this.knownCount = known.cardinality();
        this.correctCount = correct.cardinality();
        this.wrongCount = wrong.cardinality();
    }

    /** Anzahl der Bauplan-Indizes. */
    public int size() {
        return size;
    }

    public long version() {
        return version;
    }

    public synchronized Verdict get(int i) {
        // known is checked first, so a correct or wrong bit without known still reads as UNKNOWN.
        if (!known.get(i)) {
            return Verdict.UNKNOWN;
        }

        if (correct.get(i)) {
            return Verdict.CORRECT;
        }

        return wrong.get(i) ? Verdict.WRONG : Verdict.MISSING;
    }

    /** Trägt ein Urteil ein. {@code true}, wenn sich etwas änderte. */
    public synchronized boolean set(int i, Verdict v) {
        Verdict old = get(i);

        // Setting the verdict an index already has changes nothing and does not bump version.
        if (old == v) {
            return false;
        }

        // For a known-to-known move, the count is decremented here and incremented again below, so
        // it stays balanced. Example: MISSING to WRONG leaves knownCount unchanged and raises
        // wrongCount by 1.
        if (old != Verdict.UNKNOWN) {
            knownCount--;
        }
        if (old == Verdict.CORRECT) {
            correct.clear(i);
            correctCount--;
        }
        if (old == Verdict.WRONG) {
            wrong.clear(i);
            wrongCount--;
        }

        // Moving to UNKNOWN only clears the bit; knownCount was already decremented above.
        if (v == Verdict.UNKNOWN) {

            known.clear(i);
        } else {
            known.set(i);
            knownCount++;

            if (v == Verdict.CORRECT) {
                correct.set(i);
                correctCount++;
            }

            if (v == Verdict.WRONG) {
                wrong.set(i);
                wrongCount++;
            }
        }

        // version is volatile so version() can be read without the lock; the increment itself
        // happens under the lock.
        version++;
        return true;
    }

    // --- Auswertungen --------------------------------------------------------

    public synchronized int correctCount() {
        return correctCount;
    }

    public synchronized int wrongCount() {
        return wrongCount;
    }

    public synchronized int knownCount() {
        return knownCount;
    }

    public synchronized boolean isComplete() {
        // size > 0 means an empty plan is never complete, even though percent reports 100 for it.
        return size > 0 && correctCount == size;
    }

    /** Korrekte Blöcke im Bereich {@code [from, to)}. */
    public synchronized int correctIn(int from, int to) {
        int c = 0;

        // nextSetBit returns -1 once no bits are left, and the loop also stops at to. Example:
        // correct bits {1,3,7} with from=2 and to=7 count only index 3, giving 1.
        for (int i = correct.nextSetBit(from); i >= 0 && i < to; i = correct.nextSetBit(i + 1)) {
            c++;
        }

        return c;
    }

    /** Indizes mit falschem Block. */
    public synchronized int[] wrongIndices() {
        // The indices come out in ascending order.
        return wrong.stream().toArray();
    }

    /** Fertigstellung in Prozent; 100 bei leerem Plan. */
    public synchronized int percent() {
        // Rounded down: 2 of 3 correct gives 66.
        return size == 0 ? 100 : (int) Math.floor(correctCount * 100.0 / size);
    }

    // --- Persistenz ----------------------------------------------------------

    /** Snapshot: {@code [known, correct, wrong]} als Base64. */
    public synchronized String[] encode() {
        Base64.Encoder enc = Base64.getEncoder();
        // The order known, correct, wrong is the order decode expects at positions 0, 1 and 2.
        return new String[] {
            enc.encodeToString(known.toByteArray()),
            enc.encodeToString(correct.toByteArray()),
            enc.encodeToString(wrong.toByteArray())
        };
    }

    /**
     * Stellt aus dem Snapshot her. Fehlende, ungültige oder nicht zur
     * Plangröße passende Daten ergeben einen leeren Fortschritt.
     */
    public static SiteProgress decode(int size, String[] data) {
        // A missing array, or one of the wrong length, yields a progress with every index UNKNOWN.
        if (data == null || data.length != 3) {
            return new SiteProgress(size);
        }

        try {
            Base64.Decoder dec = Base64.getDecoder();
            BitSet k = BitSet.valueOf(dec.decode(data[0]));
            BitSet c = BitSet.valueOf(dec.decode(data[1]));
            BitSet w = BitSet.valueOf(dec.decode(data[2]));

            // Bits jenseits der Plangröße: Daten passen nicht zum Plan.
            if (k.length() > size || c.length() > size || w.length() > size) {
                return new SiteProgress(size);
            }

            return new SiteProgress(size, k, c, w);
        } catch (IllegalArgumentException corrupt) {
            return new SiteProgress(size);
        }
    }
}
