// The replacement for the bookmaker's backend, for this project's runs and tests: the seeded match
// simulation (goals minute by minute, sets) and the odds drawn from it, shared by the line and live
// feeds so that results and prices agree.
package server;

import java.util.Locale;
import java.util.Random;

final class Sim {

    private static final double MARGIN = 1.07;

    private Sim() {
    }

    /** Goals (or points) of each side in each minute: [minute][0 home, 1 away]. */
    static int[][] goals(long seed, int minutes, double homePerMinute, double awayPerMinute, boolean noDraw) {
        final Random random = new Random(seed);
        final int[][] timeline = new int[minutes][2];
        int home = 0;
        int away = 0;
        for (int m = 0; m < minutes; m++) {
            timeline[m][0] = poisson(random, homePerMinute);
            timeline[m][1] = poisson(random, awayPerMinute);
            home += timeline[m][0];
            away += timeline[m][1];
        }
        if (noDraw && home == away) {
            // a sport without draws decides it in the last minute
            timeline[minutes - 1][random.nextBoolean() ? 0 : 1]++;
        }
        return timeline;
    }

    /** Cards of each side in each minute: 0 none, 1 yellow, 2 red; [minute][side]. */
    static int[][] cards(long seed, int minutes) {
        final Random random = new Random(seed * 31 + 7);
        final int[][] cards = new int[minutes][2];
        for (int m = 0; m < minutes; m++) {
            for (int side = 0; side < 2; side++) {
                final double roll = random.nextDouble();
                cards[m][side] = roll < 0.002 ? 2 : roll < 0.022 ? 1 : 0;
            }
        }
        return cards;
    }

    /** Score of the given minutes [from, to) of a timeline. */
    static int[] score(int[][] timeline, int from, int to) {
        final int[] score = new int[2];
        for (int m = Math.max(0, from); m < Math.min(to, timeline.length); m++) {
            score[0] += timeline[m][0];
            score[1] += timeline[m][1];
        }
        return score;
    }

    /** Sets won by each side in a best-of match where the home side takes a set with pSet. */
    static int[] sets(long seed, double pSet, int bestOf) {
        final Random random = new Random(seed);
        final int need = bestOf / 2 + 1;
        final int[] sets = new int[2];
        while (sets[0] < need && sets[1] < need) {
            sets[random.nextDouble() < pSet ? 0 : 1]++;
        }
        return sets;
    }

    private static int poisson(Random random, double lambda) {
        final double limit = Math.exp(-lambda);
        int k = 0;
        double p = random.nextDouble();
        while (p > limit) {
            k++;
            p *= random.nextDouble();
        }
        return k;
    }

    // ---- odds ----

    /** Poisson probabilities of 0..n more goals. */
    static double[] pmf(double lambda) {
        final int n = (int) Math.ceil(lambda + 10 * Math.sqrt(lambda) + 12);
        final double[] p = new double[n + 1];
        p[0] = Math.exp(-lambda);
        for (int k = 1; k <= n; k++) {
            p[k] = p[k - 1] * lambda / k;
        }
        return p;
    }

    /**
     * What is still to come: the home-minus-away difference and the total of the goals left,
     * given the expected goals of each side in the time left.
     */
    static final class Rest {
        final double[] diff;
        final int diffOffset;
        final double[] total;
        final double[] home;
        final double[] away;

        Rest(double homeLambda, double awayLambda) {
            home = pmf(homeLambda);
            away = pmf(awayLambda);
            diffOffset = away.length - 1;
            diff = new double[home.length + away.length - 1];
            total = new double[home.length + away.length - 1];
            for (int x = 0; x < home.length; x++) {
                for (int y = 0; y < away.length; y++) {
                    diff[x - y + diffOffset] += home[x] * away[y];
                    total[x + y] += home[x] * away[y];
                }
            }
        }

        /** P(home gain minus away gain > limit). */
        double diffAbove(double limit) {
            double p = 0;
            for (int i = 0; i < diff.length; i++) {
                if (i - diffOffset > limit) {
                    p += diff[i];
                }
            }
            return p;
        }

        double diffEquals(int value) {
            final int i = value + diffOffset;
            return i >= 0 && i < diff.length ? diff[i] : 0;
        }

        static double above(double[] dist, double limit) {
            double p = 0;
            for (int i = 0; i < dist.length; i++) {
                if (i > limit) {
                    p += dist[i];
                }
            }
            return p;
        }
    }

    /** A decimal price for a probability, with the bookmaker's margin, as a "0.00" string. */
    static String price(double probability) {
        double value = probability <= 0.001 ? 40 : 1 / (probability * MARGIN);
        value = Math.max(1.01, Math.min(40, value));
        return String.format(Locale.US, "%.2f", value);
    }

    /** The half line next to an expected value: 2.5 for 2.3 or 2.9. */
    static double halfLine(double expected) {
        return Math.floor(expected) + 0.5;
    }

    static String line(double value, boolean signed) {
        final String text = String.format(Locale.US, "%.1f", value);
        return signed && value > 0 ? "+" + text : text;
    }
}
