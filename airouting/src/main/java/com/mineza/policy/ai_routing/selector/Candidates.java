package com.mineza.policy.ai_routing.selector;

import com.mineza.policy.ai_routing.configuration.CandidateModel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * A band's candidate set, resolved once from the configuration: candidates in declared order,
 * their total weight, and the precomputed rotations of the declared order.
 *
 * <p>Rotations are precomputed only up to {@link #MAX_PRECOMPUTED} candidates; a larger set is
 * rotated on the fly.
 */
public final class Candidates {

    /** Largest candidate set whose rotations are precomputed. */
    private static final int MAX_PRECOMPUTED = 32;

    /**
     * Shared by every empty band. Callers test isEmpty rather than identity.
     */
    public static final Candidates EMPTY = new Candidates(List.of());

    private final List<Candidate> models;
    private final List<Ordering> rotations;
    private final long totalWeight;

    private Candidates(List<Candidate> models) {
        this.models = List.copyOf(models);
        // Summed as long, so many large int weights cannot overflow.
        this.totalWeight = this.models.stream().mapToLong(Candidate::weight).sum();
        // At most 32 rotations of 32 entries, or 1024 references. Larger sets keep an empty list
        // and are rotated per call.
        this.rotations =
            this.models.size() <= MAX_PRECOMPUTED ? precomputeRotations(this.models) : List.of();
    }

    /** Resolves the configured candidates; an empty list shares {@link #EMPTY}. */
    public static Candidates from(List<CandidateModel> configured) {
        return configured.isEmpty() ? EMPTY : new Candidates(configured.stream().map(Candidate::from).toList());
    }

    private static List<Ordering> precomputeRotations(List<Candidate> models) {
        return IntStream.range(0, models.size()).mapToObj(offset -> Ordering.of(rotate(models, offset))).toList();
    }

    /** The declared order shifted to start at {@code offset}: every candidate once, head first. */
    private static List<Candidate> rotate(List<Candidate> models, int offset) {
        List<Candidate> rotated = new ArrayList<>(models.size());
        for (int i = 0; i < models.size(); i++) {
            // Example: A, B, C at offset 1 gives B, C, A.
            rotated.add(models.get((offset + i) % models.size()));
        }
        return rotated;
    }

    public List<Candidate> models() {
        return models;
    }

    /** Candidate count. */
    public int size() {
        return models.size();
    }

    public boolean isEmpty() {
        return models.isEmpty();
    }

    /** Sum of the candidates' effective weights. */
    public long totalWeight() {
        return totalWeight;
    }

    /**
     * The full ordering starting at {@code offset} (taken modulo {@link #size()}).
     * {@link Ordering#EMPTY} for an empty set.
     */
    public Ordering rotation(int offset) {
        if (models.isEmpty()) {
            return Ordering.EMPTY;
        }
        // floorMod keeps the index non-negative after an int cursor wraps. Example: offset -1 with
        // 3 candidates gives 2.
        int index = Math.floorMod(offset, models.size());
        // An empty rotations list here means only that the set is larger than MAX_PRECOMPUTED,
        // because the empty set has already returned.
        return rotations.isEmpty() ? Ordering.of(rotate(models, index)) : rotations.get(index);
    }
}
