/*
 * Converts payloads between protobuf and JSON for plain HTTP bodies, HTTP messages and Kafka
 * message batches. Each phase handler gets a Transform from the TransformFactory for the current
 * context, resolves a schema id through getSchemaID, and passes only non-empty content to
 * Transform.transform(buffer, schemaID). getSchemaID reads the protobuf configuration: in registry
 * mode it takes the id from an inline value, a header or an attribute; in inline CONFLUENT mode it
 * takes a positive configured id; otherwise it falls back to SchemaProvider.DEFAULT_SCHEMA_ID.
 * HTTP failures interrupt with a 500 ExecutionFailure, and Kafka failures interrupt with
 * UNSUPPORTED_FOR_MESSAGE_FORMAT.
 */
package com.mineza.policy.transform.protobuf;

import com.mineza.policy.transform.protobuf.configuration.Conversion;
import com.mineza.policy.transform.protobuf.configuration.ProtobufConfiguration;
import com.mineza.policy.transform.protobuf.configuration.ProtobufJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.protobuf.configuration.SchemaIdLocationConfiguration;
import com.mineza.policy.transform.protobuf.configuration.SchemaRegistryConfiguration;
import com.mineza.policy.transform.protobuf.configuration.SerializationFormat;
import com.mineza.policy.transform.protobuf.exceptions.SchemaIdNotFoundException;
import com.mineza.policy.transform.protobuf.exceptions.SchemaNotFoundException;
import com.mineza.policy.transform.protobuf.schema.SchemaProvider;
import com.mineza.policy.transform.protobuf.transform.Transform;
import com.mineza.policy.transform.protobuf.transform.TransformFactory;

import io.gravitee.common.http.HttpStatusCode;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.policy.api.annotations.RequireResource;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.protocol.Errors;
import org.reactivestreams.Publisher;

/**
 * One instance serves the plain HTTP, HTTP message and Kafka phases, and it holds no per-request
 * state beyond its final configuration fields.
 */
@Slf4j
@RequireResource
public class ProtobufJsonTransformPolicy implements HttpPolicy, KafkaPolicy {

    /**
     * These keys and messages are put on the ExecutionFailure when a phase is interrupted, and
     * package-private visibility lets other classes in this package read them.
     */
    static final String INVALID_PROTOBUF_TRANSFORMATION_KEY = "INVALID_PROTOBUF_TRANSFORMATION";

    /**
     * The PUBLISHER key is used by both onRequest and onResponse, with different messages telling
     * the two phases apart.
     */
    static final String UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER_KEY = "UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER";
    static final String UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE_KEY = "UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE";
    static final String SCHEMA_NOT_FOUND_KEY = "SCHEMA_NOT_FOUND";
    static final String DEFAULT_ERROR_MESSAGE = "Unable to apply protobuf transformation to the payload";
    static final String ERROR_ON_REQUEST_TRANSFORMATION_REQUIRE_INLINE_SCHEMA = "Can only transform payload in onRequest phase with inlined schema";
    static final String ERROR_ON_RESPONSE_TRANSFORMATION_REQUIRE_INLINE_SCHEMA = "Can only transform payload in onResponse phase with inlined schema";
    static final String ERROR_ON_MESSAGE_RESPONSE_UNSUPPORTED_TRANSFORMATION = "Json to Protobuf transformation not supported on onMessageResponse phase";
    static final String SCHEMA_NOT_FOUND_MESSAGE = "The Schema was not found in the registry";
    private final ProtobufJsonTransformPolicyConfiguration configuration;
    /**
     * Holds the result of configuration.getProtobuf() taken at construction, and getSchemaID reads
     * only this field.
     */
    private final ProtobufConfiguration protobufConfiguration;
    private final TransformFactory transformFactory;

    public ProtobufJsonTransformPolicy(ProtobufJsonTransformPolicyConfiguration configuration) {
        this.configuration = configuration;
        this.protobufConfiguration = configuration.getProtobuf();
        // The factory is built once per policy, while a Transform is requested from it on every
        // phase call via get(ctx).
        this.transformFactory = new TransformFactory(configuration);
    }

    @Override
    public String id() {
        return "protobuf-json";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        return ctx.request().onBody(body -> {
            // The check runs inside the onBody callback, so a registry configuration is refused
            // per body by returning the interruption in place of a transformed body.
            if (configuration.getProtobuf().isRegistry()) {
                return ctx.interruptBodyWith(
                    new ExecutionFailure(HttpStatusCode.INTERNAL_SERVER_ERROR_500)
                        .key(UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER_KEY)
                        .message(ERROR_ON_REQUEST_TRANSFORMATION_REQUIRE_INLINE_SCHEMA)
                );
            }

            // The request headers serve two purposes: a HEADER-origin schema id is looked up in
            // them, and on success Content-Length and Content-Type are rewritten in them.
            return transformBody(ctx, body, ctx.request().headers(), transformFactory.get(ctx));
        });
    }

    @Override
    public Completable onResponse(HttpPlainExecutionContext ctx) {
        return ctx.response().onBody(body -> {
            if (configuration.getProtobuf().isRegistry()) {
                return ctx.interruptBodyWith(
                    new ExecutionFailure(HttpStatusCode.INTERNAL_SERVER_ERROR_500)
                        .key(UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER_KEY)
                        .message(ERROR_ON_RESPONSE_TRANSFORMATION_REQUIRE_INLINE_SCHEMA)
                );
            }

            // The response headers are used both for the id lookup and for the rewritten
            // Content-Length/Content-Type.
            return transformBody(ctx, body, ctx.response().headers(), transformFactory.get(ctx));
        });
    }

    @Override
    public Completable onMessageRequest(HttpMessageExecutionContext ctx) {
        // No conversion check applies here, so both conversion directions are allowed on the
        // request message phase.
        return ctx.request().onMessage(message -> transformMessage(ctx, message, transformFactory.get(ctx)));
    }

    @Override
    public Completable onMessageResponse(HttpMessageExecutionContext ctx) {
        return ctx.response().onMessage(message -> {
            // Checked per message, so each message on a JSON_TO_PROTOBUF configuration is answered
            // with the interruption instead of a transformed message.
            if (this.configuration.getConversion() == Conversion.JSON_TO_PROTOBUF) {
                return ctx.interruptMessageWith(
                    new ExecutionFailure(HttpStatusCode.INTERNAL_SERVER_ERROR_500)
                        .key(UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE_KEY)
                        .message(ERROR_ON_MESSAGE_RESPONSE_UNSUPPORTED_TRANSFORMATION)
                );
            }
            return transformMessage(ctx, message, transformFactory.get(ctx));
        });
    }

    @Override
    public Completable onMessageRequest(final KafkaMessageExecutionContext ctx) {
        // Completable.defer postpones the call to ctx.request().onMessages(...) until
        // subscription, and one Transform from the factory is shared by every message of the
        // batch.
        return Completable.defer(() ->
            ctx
                .request()
                .onMessages(message -> transformMessageKafka(ctx, message, transformFactory.get(ctx)))
        );
    }

    @Override
    public Completable onMessageResponse(final KafkaMessageExecutionContext ctx) {
        return Completable.defer(() ->
            ctx
                .response()
                .onMessages(messages -> transformMessageKafka(ctx, messages, transformFactory.get(ctx)))
        );
    }

    private Publisher<KafkaMessage> transformMessageKafka(
        KafkaMessageExecutionContext ctx,
        Flowable<KafkaMessage> messages,
        Transform transform
    ) {
        // Null messages are dropped. A message whose content transforms to nothing, such as
        // absent or zero-length content, is emitted unchanged.
        return messages
            .filter(Objects::nonNull)
            .flatMap(message ->
                applyTransformationKafka(ctx, message, transform)
                    .map(content -> (KafkaMessage) message.content(content))
                    .defaultIfEmpty(message)
                    .toFlowable()
            );
    }

    private Maybe<Buffer> applyTransformationKafka(
        final KafkaMessageExecutionContext ctx,
        final KafkaMessage message,
        final Transform transform
    ) {
        return Maybe
            .defer(() -> {
                // The schema id is resolved once per message, from that record's own headers plus
                // the context attributes; a missing or unparsable id fails this Maybe.
                final int schemaID = getSchemaID(headerProvider(message.recordHeaders()), ctx.getAttributes());
                // RxJava 3 turns a null result of fromCallable into an empty Maybe, and the length
                // filter drops zero-length buffers, so transform only ever sees bytes.
                return Maybe
                    .fromCallable(message::content)
                    .filter(buffer -> buffer.length() > 0)
                    .flatMapSingle(buffer -> transform.transform(buffer, schemaID));
            })
            .onErrorResumeNext(error -> {
                log.debug("Error while applying protobuf/json transformation", error);
                // Every failure in the deferred block lands here, whether a missing header, a
                // NumberFormatException from a non-numeric id or a transform error, and each one
                // interrupts the whole Kafka execution.
                return ctx.executionContext().interruptWith(Errors.UNSUPPORTED_FOR_MESSAGE_FORMAT).toMaybe();
            });
    }

    /**
     * Adapts the record's header map to the lookup function getSchemaID expects. It returns null
     * for a null or empty map or a missing key, and getIdFromHeader then turns that null into
     * SchemaIdNotFoundException; a present value is converted with toString before parsing.
     */
    private Function<String, String> headerProvider(final Map<String, Buffer> kafkaHeaders) {
        return header -> {
            if (kafkaHeaders != null && !kafkaHeaders.isEmpty()) {
                final Buffer value = kafkaHeaders.get(header);
                if (value == null) {
                    log.debug("SchemaID missing from Kafka headers (key: {})", header);
                    return null;
                }
                return value.toString();
            }
            log.debug("SchemaID missing from Kafka headers (key: {})", header);
            return null;
        };
    }

    private Maybe<Buffer> transformBody(
        final HttpPlainExecutionContext ctx,
        final Maybe<Buffer> body,
        final HttpHeaders httpHeaders,
        final Transform transform
    ) {
        // Every error collapses into INVALID_PROTOBUF_TRANSFORMATION here, including schema-id
        // errors, so unlike transformMessage no SCHEMA_NOT_FOUND key is produced for bodies.
        return applyTransformation(body, transform, httpHeaders, ctx.getAttributes()).onErrorResumeWith(
            ctx.interruptBodyWith(new ExecutionFailure(HttpStatusCode.INTERNAL_SERVER_ERROR_500)
                .key(INVALID_PROTOBUF_TRANSFORMATION_KEY)
                .message(DEFAULT_ERROR_MESSAGE))
        );
    }

    private Maybe<Message> transformMessage(final HttpMessageExecutionContext ctx, Message message, final Transform transform) {
        // Copies the configured id header from the HTTP request onto the message, because the
        // schema id is later resolved from the message headers, not the request headers. The copy
        // happens whatever the configured origin is.
        if (
            configuration.getProtobuf().getSchemaRegistry() != null &&
            configuration.getProtobuf().getSchemaRegistry().getId() != null
        ) {
            var idHeaderName = configuration.getProtobuf().getSchemaRegistry().getId().getHeaderName();
            if (idHeaderName != null && ctx.request().headers().contains(idHeaderName)) {
                message.headers().add(idHeaderName, ctx.request().headers().get(idHeaderName));
            }
        }

        // The message's own attributes are used for ATTRIBUTE lookups. Empty or zero-length
        // content leaves the message as it is through defaultIfEmpty, which yields a Single, and
        // toMaybe turns that back into the Maybe this method returns.
        return applyTransformation(Maybe.fromCallable(message::content), transform, message.headers(), message.attributes())
            .map(message::content)
            .defaultIfEmpty(message)
            .toMaybe()
            .onErrorResumeNext(error -> {
                var transformationError = INVALID_PROTOBUF_TRANSFORMATION_KEY;
                var defaultMessage = DEFAULT_ERROR_MESSAGE;

                // Only these two exception types change the key; for example, a
                // NumberFormatException from an id "abc" still reports
                // INVALID_PROTOBUF_TRANSFORMATION.
                if (error instanceof SchemaNotFoundException || error instanceof SchemaIdNotFoundException) {
                    transformationError = SCHEMA_NOT_FOUND_KEY;
                    defaultMessage = SCHEMA_NOT_FOUND_MESSAGE;
                }
                log.debug("Error while applying protobuf/json transformation", error);
                return ctx.interruptMessageWith(
                    new ExecutionFailure(HttpStatusCode.INTERNAL_SERVER_ERROR_500).key(transformationError).message(defaultMessage)
                );
            });
    }

    private Maybe<Buffer> applyTransformation(
        final Maybe<Buffer> bufferUpstream,
        final Transform transform,
        final HttpHeaders httpHeaders,
        final Map<String, Object> attributes
    ) {
        final Maybe<Buffer> nonEmptyBuffer = bufferUpstream.filter(buffer -> buffer.length() > 0);
        // A missing or unparsable schema id is turned into Maybe.error here, so callers' error
        // handlers see it.
        try {
            // getSchemaID runs when the chain is assembled, not on subscription, so its exceptions
            // are thrown synchronously and must be caught here rather than by operators.
            final int schemaID = getSchemaID(httpHeaders::get, attributes);
            return nonEmptyBuffer
                .flatMapSingle(buffer -> transform.transform(buffer, schemaID))
                .doOnError(error -> log.debug("Error while applying protobuf/json transformation", error))
                .doOnSuccess(buffer -> {
                    // Headers change only after a successful transform; a 12-byte output, for
                    // example, sets Content-Length to "12" and Content-Type to the target type of
                    // the configured conversion.
                    httpHeaders.set("Content-Length", Integer.toString(buffer.length()));
                    httpHeaders.set("Content-Type", configuration.getConversion().getContentType());
                });
        } catch (SchemaIdNotFoundException | NumberFormatException e) {
            return Maybe.error(e);
        }
    }

    /**
     * Traced cases: registry with no id location gives the default; registry with HEADER origin
     * and header "5" gives 5; inline CONFLUENT with id 7 gives 7 and with id 0 gives the default;
     * inline with any other format gives the default.
     */
    protected int getSchemaID(
        final Function<String, String> headerProvider,
        final Map<String, Object> attributes
    ) {
        final int defaultID = SchemaProvider.DEFAULT_SCHEMA_ID;
        if (protobufConfiguration.isRegistry()) {
            SchemaRegistryConfiguration registry = protobufConfiguration.getSchemaRegistry();
            SchemaIdLocationConfiguration id = registry.getId();
            return (id == null) ? defaultID : getIdFromConfig(id, headerProvider, attributes);
        } else {
            if (protobufConfiguration.getSerializationFormat() == SerializationFormat.CONFLUENT) {
                int id = protobufConfiguration.getInline().getId();
                return (id > 0) ? id : defaultID;
            }
        }
        return defaultID;
    }

    private static int getIdFromConfig(
        final SchemaIdLocationConfiguration config,
        final Function<String, String> headerProvider,
        final Map<String, Object> attributes
    ) {
        // The switch expression has no default branch, so a new origin constant needs its own
        // case. The INLINE origin returns the configured value as is, even 0 or a negative value,
        // unlike the inline CONFLUENT path.
        return switch (config.getOrigin()) {
            case INLINE -> config.getValue();
            case HEADER -> getIdFromHeader(config, headerProvider);
            case ATTRIBUTE -> getIdFromAttributes(config, attributes);
        };
    }

    private static int getIdFromHeader(
        final SchemaIdLocationConfiguration config,
        final Function<String, String> headerProvider
    ) {
        final String headerName = config.getHeaderName();
        // The provider is applied twice, once for the null check and once for parsing. A value
        // like "abc" passes the null check and then throws NumberFormatException, which the
        // callers handle as a transformation error.
        if (headerProvider.apply(headerName) == null) {
            log.debug("SchemaID missing from headers (key: {})", headerName);
            throw new SchemaIdNotFoundException(headerName);
        }
        return Integer.parseInt(headerProvider.apply(headerName));
    }

    private static int getIdFromAttributes(final SchemaIdLocationConfiguration config, final Map<String, Object> attributes) {
        final String attributeName = config.getAttributeName();
        // The raw map value is checked for null before any list unwrapping, so an empty list
        // passes this check and is rejected in getAttributeValue instead.
        if (attributes.get(attributeName) == null) {
            log.debug("SchemaID missing from attributes (key: {})", attributeName);
            throw new SchemaIdNotFoundException(attributeName);
        }
        Object attributeValue = getAttributeValue(attributeName, attributes);
        // Numbers are narrowed with intValue, so 3.9 becomes 3, and a long outside the int range
        // wraps.
        if (attributeValue instanceof Number number) {
            return number.intValue();
        }
        if (attributeValue instanceof String string) {
            return Integer.parseInt(string);
        }
        // Any other type ends here, and so does a list whose first element is null, because null
        // matches neither instanceof test.
        log.debug("Unsupported type for SchemaID from attributes (key: {})", attributeName);
        throw new SchemaIdNotFoundException(attributeName);
    }

    private static Object getAttributeValue(final String attributeName, final Map<String, Object> attributes) {
        Object attributeValue = attributes.get(attributeName);
        // For a list attribute only the first element from the iterator is used; for example,
        // ["42", "9"] yields "42", which is then parsed to 42.
        if (attributeValue instanceof Collection<?> collection) {
            if (collection.isEmpty()) {
                log.debug("SchemaID missing from attributes (key: {})", attributeName);
                throw new SchemaIdNotFoundException(attributeName);
            }
            log.debug("SchemaID attribute value is a list take the first element (key: {})", attributeName);
            attributeValue = collection.iterator().next();
        }
        return attributeValue;
    }
}
