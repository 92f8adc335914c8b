package com.mineza.policy.ai_routing.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

/**
 * Shuffled ordering: uniform election and a random failover chain, regardless of declared
 * weights - for weight-aware distribution see {@link WeightedSelector}. Stateless.
 */
public class RandomSelector implements ModelSelector {

    public static final String NAME = "RANDOM";

    private final Supplier<RandomGenerator> random;

    /** Uses the thread-local generator. */
    public RandomSelector() {
        // The thread-local generator is fetched per selection, because the selector is shared
        // across threads.
        this(ThreadLocalRandom::current);
    }

    /**
     * Uses the supplied generator. The generator is obtained per selection.
     */
    public RandomSelector(Supplier<RandomGenerator> random) {
        this.random = random;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Ordering select(Candidates candidates) {
        // With zero or one candidate there is nothing to shuffle. The precomputed ordering is
        // reused and no random value is drawn.
        if (candidates.size() < 2) {
            return candidates.rotation(0);
        }
        List<Candidate> shuffled = new ArrayList<>(candidates.models());
        // Copied first, because the candidate list is unmodifiable.
        Collections.shuffle(shuffled, random.get());
        return Ordering.of(shuffled);
    }
}
