package com.ibm.jtc.orb.nio;

/**
 * CDR alignment on a boundary of 1, 2, 4 or 8 octets.
 */
public final class Aligner {

    public static final Aligner ONE = new Aligner(1);
    public static final Aligner TWO = new Aligner(2);
    public static final Aligner FOUR = new Aligner(4);
    public static final Aligner EIGHT = new Aligner(8);

    private final int mask;

    private Aligner(int boundary) {
        mask = boundary - 1;
    }

    /** The aligner for a boundary of n octets (n a power of two up to 8). */
    public static Aligner get(int n) {
        switch (n) {
            case 2:
                return TWO;
            case 4:
                return FOUR;
            case 8:
                return EIGHT;
            default:
                return ONE;
        }
    }

    /** Padding needed at the given offset from the alignment origin. */
    public int padding(int offset) {
        return (-offset) & mask;
    }
}
