package com.mineza.policy.ai_routing.configuration;

/** What to do when the selected band has no candidate left. */
public enum EmptyCandidatesBehaviour {
    /** Serve the caller's original model, effectively no routing. */
    KEEP_REQUESTED_MODEL,
    /** Refuse the request. */
    REJECT,
}
