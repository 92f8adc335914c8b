package com.mineza.policy.ai_routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mineza.policy.ai_routing.configuration.CandidateModel;
import com.mineza.policy.ai_routing.selector.Candidates;
import com.mineza.policy.ai_routing.selector.RandomSelector;
import com.mineza.policy.ai_routing.selector.RoundRobinSelector;
import com.mineza.policy.ai_routing.selector.WeightedSelector;

import java.util.List;
import java.util.Random;
import java.util.random.RandomGenerator;

import org.junit.jupiter.api.Test;

/** The orders the selectors give a band's candidates. */
class SelectorsTest {

    private static final Candidates WEIGHTED = Candidates.from(
        List.of(CandidateModel.builder().model("a").weight(1).build(), CandidateModel.builder().model("b").weight(3).build())
    );

    /** A generator whose every long draw is the given value. */
    private static RandomGenerator drawing(long value) {
        return () -> value;
    }

    @Test
    void weightedDrawsInProportionToTheWeights() {
        // weights 1 and 3: a draw of 0 elects a, draws 1 to 3 elect b, and every candidate stays in the chain
        assertEquals(List.of("a", "b"), new WeightedSelector(() -> drawing(0)).select(WEIGHTED).refs());
        assertEquals(List.of("b", "a"), new WeightedSelector(() -> drawing(1)).select(WEIGHTED).refs());
        assertEquals(List.of("b", "a"), new WeightedSelector(() -> drawing(3)).select(WEIGHTED).refs());
        assertEquals(List.of("a", "b"), new WeightedSelector(() -> drawing(4)).select(WEIGHTED).refs());
    }

    @Test
    void roundRobinRotatesPerBandAndRandomShufflesEveryCandidateOnce() {
        RoundRobinSelector prototype = new RoundRobinSelector();
        var band = prototype.forBand();
        var other = prototype.forBand();
        assertEquals(List.of("a", "b"), band.select(WEIGHTED).refs());
        assertEquals(List.of("b", "a"), band.select(WEIGHTED).refs());
        // another band's cursor has not moved
        assertEquals(List.of("a", "b"), other.select(WEIGHTED).refs());

        List<String> shuffled = new RandomSelector(() -> new Random(7)).select(WEIGHTED).refs();
        assertEquals(List.of("a", "b"), shuffled.stream().sorted().toList());
    }
}
