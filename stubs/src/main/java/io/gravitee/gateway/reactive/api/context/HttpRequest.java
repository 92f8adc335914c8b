// Stand-in for the gateway's older HTTP request type.
package io.gravitee.gateway.reactive.api.context;

import io.gravitee.gateway.api.http.HttpHeaders;

public interface HttpRequest {
    String id();

    HttpHeaders headers();
}
