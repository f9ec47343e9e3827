/*
 * Compares by value: two pairs are equal when both members are equal, and null equals only null.
 * The hash XORs the members' hashes, with null counted as 0, so Pair(a, b) and Pair(b, a) hash the
 * same even when they are unequal.
 */
package ru.talvinex.utils;

import java.io.Serializable;

/**
 * An immutable pair of values; serializable, so maps of pairs can be saved to files.
 */
public class Pair<F, S> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final F mFirst;
    private final S mSecond;

    public Pair(F first, S second) {
        mFirst = first;
        mSecond = second;
    }

    public static <F, S> Pair<F, S> create(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return mFirst;
    }

    public S getSecond() {
        return mSecond;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> p = (Pair<?, ?>) o;
        return equal(mFirst, p.mFirst) && equal(mSecond, p.mSecond);
    }

    @Override
    public int hashCode() {
        return (mFirst == null ? 0 : mFirst.hashCode()) ^ (mSecond == null ? 0 : mSecond.hashCode());
    }

    /**
     * Package-visible so that a subclass can compare its extra members with the same null rule.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
