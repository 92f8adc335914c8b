// Stand-in for the gateway's HTTP request, as a policy sees it.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.function.Function;

public interface HttpPlainRequest {
    String id();

    String method();

    String path();

    HttpHeaders headers();

    /** The body, an empty buffer when there is none. */
    Single<Buffer> bodyOrEmpty();

    /** Replaces the body with what the transformation gives. */
    Completable onBody(Function<Maybe<Buffer>, Maybe<Buffer>> transformation);
}
