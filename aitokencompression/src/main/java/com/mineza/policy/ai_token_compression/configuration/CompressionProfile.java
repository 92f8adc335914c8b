package com.mineza.policy.ai_token_compression.configuration;

/**
 * llm-bridge's compression profile, by the name llm-bridge itself gives each one. The more of
 * the context a profile strips, the more the answer may drift from what an uncompressed request
 * would have obtained.
 */
public enum CompressionProfile {

    /**
     * Not the policy's fallback; that is STANDARD.
     */
    DEFAULT("default"),

    /** The policy's default. */
    STANDARD("standard"),

    ALL("all");

    /**
     * Passed verbatim to CompressionConfig.profile, so it must match llm-bridge's spelling rather
     * than the constant name.
     */
    private final String profileName;

    CompressionProfile(String profileName) {
        this.profileName = profileName;
    }

    /** The profile's name in llm-bridge's vocabulary. */
    public String profileName() {
        return profileName;
    }
}
