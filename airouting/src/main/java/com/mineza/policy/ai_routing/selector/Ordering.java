package com.mineza.policy.ai_routing.selector;

import java.util.List;

/**
 * A selector's output: the candidates in order and, in parallel, their refs. Each candidate
 * appears exactly once, head first.
 */
public record Ordering(List<Candidate> models, List<String> refs) {
    /** No candidate - the result of ordering an empty band. */
    public static final Ordering EMPTY = new Ordering(List.of(), List.of());

    public Ordering {
        // The copies detach the record from the caller's lists. List.copyOf throws
        // NullPointerException on null elements.
        models = List.copyOf(models);
        refs = List.copyOf(refs);
    }

    /** Ordering built from a candidate order; {@link #EMPTY} for an empty list. */
    public static Ordering of(List<Candidate> models) {
        // refs follow the same order as models, index for index.
        return models.isEmpty() ? EMPTY : new Ordering(models, models.stream().map(Candidate::ref).toList());
    }

    /** The elected candidate - the first tried. Must not be called on {@link #EMPTY}. */
    public Candidate head() {
        // On EMPTY this throws IndexOutOfBoundsException.
        return models.get(0);
    }
}
