package ru.talvinex.utils;

/**
 * A pair with a third value; serializable, so maps of triplets can be saved to files.
 */
public class Triplet<A, B, C> extends Pair<A, B> {
    private static final long serialVersionUID = 1L;

    private final C mThird;

    public Triplet(A first, B second, C third) {
        super(first, second);
        mThird = third;
    }

    public static <A, B, C> Triplet<A, B, C> create(A first, B second, C third) {
        return new Triplet<>(first, second, third);
    }

    public C getThird() {
        return mThird;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Triplet && super.equals(o) && equal(mThird, ((Triplet<?, ?, ?>) o).mThird);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ (mThird == null ? 0 : mThird.hashCode());
    }
}
