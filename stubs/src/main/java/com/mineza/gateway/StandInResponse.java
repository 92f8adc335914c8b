// Part of the gateway stand-in: the response of one exchange, as the backend gave it and the policies changed it.
package com.mineza.gateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

class StandInResponse implements HttpPlainResponse {

    private final HttpHeaders headers = new HttpHeaders();
    private final List<Function<Flowable<Buffer>, Flowable<Buffer>>> chunkTransformations = new ArrayList<>();
    private int status = 200;
    Buffer body;

    @Override
    public int status() {
        return status;
    }

    @Override
    public HttpPlainResponse status(int status) {
        this.status = status;
        return this;
    }

    @Override
    public HttpHeaders headers() {
        return headers;
    }

    @Override
    public void body(Buffer body) {
        this.body = body;
    }

    @Override
    public Completable onBody(Function<Maybe<Buffer>, Maybe<Buffer>> transformation) {
        return Completable.defer(() -> StandInRequest.transform(body, transformation).doOnSuccess(result -> body = result.orElse(null)).ignoreElement());
    }

    @Override
    public Completable onChunks(Function<Flowable<Buffer>, Flowable<Buffer>> transformation) {
        return Completable.fromAction(() -> chunkTransformations.add(transformation));
    }

    /** Streams the body to the client through the chunk transformations, as the gateway does last. */
    void stream() {
        // The whole body goes through as one chunk, where the gateway streams a body in as many
        // chunks as it arrives in, so a transformation that works per chunk sees it all at once
        // here.
        Flowable<Buffer> chunks = body == null ? Flowable.empty() : Flowable.just(body);
        for (Function<Flowable<Buffer>, Flowable<Buffer>> transformation : chunkTransformations) {
            chunks = transformation.apply(chunks);
        }
        List<Buffer> streamed = chunks.toList().blockingGet();
        if (body != null || !streamed.isEmpty()) {
            body = streamed.stream().reduce(Buffer.buffer(), Buffer::appendBuffer);
        }
    }
}
