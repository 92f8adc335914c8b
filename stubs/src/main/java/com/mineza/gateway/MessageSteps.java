// Part of the gateway stand-in: the steps the policies register on one direction of a message exchange.
package com.mineza.gateway;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.reactivestreams.Publisher;

class MessageSteps<T> {

    private final List<Function<Flowable<T>, Publisher<T>>> steps = new ArrayList<>();

    Completable add(Function<Flowable<T>, Publisher<T>> step) {
        return Completable.fromAction(() -> steps.add(step));
    }

    /** What the steps make of one message: the messages that come out; fails with what ended the flow. */
    List<T> apply(T message) {
        Flowable<T> flow = Flowable.just(message);
        for (Function<Flowable<T>, Publisher<T>> step : steps) {
            flow = Flowable.fromPublisher(step.apply(flow));
        }
        return flow.toList().blockingGet();
    }
}
