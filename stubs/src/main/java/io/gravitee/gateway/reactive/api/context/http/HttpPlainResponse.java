// Stand-in for the gateway's HTTP response, as a policy sees it.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.function.Function;

public interface HttpPlainResponse {
    int status();

    HttpPlainResponse status(int status);

    HttpHeaders headers();

    void body(Buffer body);

    /** Replaces the body with what the transformation gives. */
    Completable onBody(Function<Maybe<Buffer>, Maybe<Buffer>> transformation);

    /** Passes the body's chunks through the transformation once the response streams. */
    Completable onChunks(Function<Flowable<Buffer>, Flowable<Buffer>> transformation);
}
