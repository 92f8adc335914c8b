package com.mineza.policy.ai_routing.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

/**
 * Weighted ordering by successive draws without replacement: each draw picks one of the
 * remaining candidates with probability proportional to its weight, then removes it from the
 * pool. A candidate's weight over the total is its probability of being tried first.
 */
public class WeightedSelector implements ModelSelector {

    public static final String NAME = "WEIGHTED";

    private final Supplier<RandomGenerator> random;

    /** Uses the thread-local generator. */
    public WeightedSelector() {
        this(ThreadLocalRandom::current);
    }

    /**
     * Uses the supplied generator. The generator is obtained per selection.
     */
    public WeightedSelector(Supplier<RandomGenerator> random) {
        this.random = random;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Ordering select(Candidates candidates) {
        // With zero or one candidate no draw is needed, and the generator is not touched.
        if (candidates.size() < 2) {
            return candidates.rotation(0);
        }
        List<Candidate> remaining = new ArrayList<>(candidates.models());
        List<Candidate> ordered = new ArrayList<>(remaining.size());
        // Fetched once per selection, on the calling thread.
        RandomGenerator generator = random.get();
        // Running pool total maintained by subtraction - each draw is O(size)
        long total = candidates.totalWeight();
        while (!remaining.isEmpty()) {
            // draw needs total > 0: floorMod by zero throws ArithmeticException, so the remaining
            // weights must not all be zero.
            int index = draw(remaining, generator, total);
            // Subtracted before the remove, while index still points at the drawn candidate.
            total -= remaining.get(index).weight();
            ordered.add(remaining.remove(index));
        }
        return Ordering.of(ordered);
    }

    /** Draws one not-yet-chosen index with probability proportional to the weights left. */
    private static int draw(List<Candidate> remaining, RandomGenerator generator, long total) {
        // floorMod instead of abs(): abs(Long.MIN_VALUE) is still negative
        long pick = Math.floorMod(generator.nextLong(), total);
        for (int i = 0; i < remaining.size(); i++) {
            // Example: weights 1 and 3 give total 4. Pick 0 returns index 0 and picks 1 to 3
            // return index 1, for odds of 1/4 and 3/4.
            pick -= remaining.get(i).weight();
            if (pick < 0) {
                return i;
            }
        }
        return 0; // unreachable while total is the sum of the remaining weights
    }
}
