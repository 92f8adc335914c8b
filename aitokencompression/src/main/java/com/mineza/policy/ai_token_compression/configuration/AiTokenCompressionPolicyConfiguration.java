package com.mineza.policy.ai_token_compression.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class AiTokenCompressionPolicyConfiguration implements PolicyConfiguration {

    /** The compression profile the tool outputs are compressed under. */
    private CompressionProfile profile;

    /**
     * The configured profile, falling back to {@code STANDARD} when the API owner left it blank.
     */
    public CompressionProfile getProfile() {
        // @Data generates no getter where one is declared, so both built and deserialized
        // configurations get this fallback.
        return profile == null ? CompressionProfile.STANDARD : profile;
    }
}
