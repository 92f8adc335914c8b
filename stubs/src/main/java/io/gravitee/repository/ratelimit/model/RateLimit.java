// Stand-in for the gateway's rate-limit counter model.
package io.gravitee.repository.ratelimit.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RateLimit {

    private final String key;
    private long counter;
    private long limit;
    private long resetTime;
    private String subscription;

    public RateLimit(String key) {
        this.key = key;
    }
}
