// Part of the gateway stand-in: the client request of one exchange.
package com.mineza.gateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.HttpRequest;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.Optional;
import java.util.function.Function;

class StandInRequest implements HttpPlainRequest, HttpRequest {

    private final String id;
    private final String method;
    private final String path;
    private final HttpHeaders headers = new HttpHeaders();
    Buffer body;

    StandInRequest(String id, String method, String path) {
        this.id = id;
        this.method = method;
        this.path = path;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String method() {
        return method;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public HttpHeaders headers() {
        return headers;
    }

    @Override
    public Single<Buffer> bodyOrEmpty() {
        return Single.fromCallable(() -> body == null ? Buffer.buffer() : body);
    }

    @Override
    public Completable onBody(Function<Maybe<Buffer>, Maybe<Buffer>> transformation) {
        return Completable.defer(() -> transform(body, transformation).doOnSuccess(result -> body = result.orElse(null)).ignoreElement());
    }

    /** Runs a body transformation; an empty result empties the body. */
    static Single<Optional<Buffer>> transform(Buffer body, Function<Maybe<Buffer>, Maybe<Buffer>> transformation) {
        return transformation.apply(body == null ? Maybe.empty() : Maybe.just(body)).map(Optional::of).defaultIfEmpty(Optional.empty());
    }
}
