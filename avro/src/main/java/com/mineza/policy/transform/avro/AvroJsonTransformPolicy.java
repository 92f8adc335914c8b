package com.mineza.policy.transform.avro;

import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.Conversion;
import com.mineza.policy.transform.avro.configuration.OnError;
import com.mineza.policy.transform.avro.configuration.SchemaIdLocation;
import com.mineza.policy.transform.avro.configuration.SchemaLocation;
import com.mineza.policy.transform.avro.configuration.SchemaSelector;
import com.mineza.policy.transform.avro.configuration.SerializationFormat;
import com.mineza.policy.transform.avro.configuration.Target;
import com.mineza.policy.transform.avro.diagnostics.FailureDiagnostics;
import com.mineza.policy.transform.avro.diagnostics.FailureLogThrottle;
import com.mineza.policy.transform.avro.exceptions.InvalidConfigurationException;
import com.mineza.policy.transform.avro.exceptions.SchemaIdNotFoundException;
import com.mineza.policy.transform.avro.exceptions.SchemaNotFoundException;
import com.mineza.policy.transform.avro.message.HttpMessageContext;
import com.mineza.policy.transform.avro.message.KafkaMessageContext;
import com.mineza.policy.transform.avro.message.MessageContext;
import com.mineza.policy.transform.avro.schema.SchemaProvider;
import com.mineza.policy.transform.avro.transform.Transform;
import com.mineza.policy.transform.avro.transform.TransformFactory;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.policy.api.annotations.RequireResource;
import io.gravitee.resource.schema_registry.api.SchemaLoadException;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.protocol.Errors;

/**
 * Json to avro / avro to json transformation policy based on Avro Schema.
 */
@Slf4j
@RequireResource
public class AvroJsonTransformPolicy implements HttpPolicy, KafkaPolicy {

    static final String INVALID_AVRO_TRANSFORMATION_KEY = "INVALID_AVRO_TRANSFORMATION";
    static final String UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER_KEY = "UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER";
    static final String UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE_KEY = "UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE";
    static final String SCHEMA_NOT_FOUND_KEY = "SCHEMA_NOT_FOUND";
    static final String SCHEMA_REGISTRY_UNAVAILABLE_KEY = "SCHEMA_REGISTRY_UNAVAILABLE";
    static final String UNSUPPORTED_CONFIGURATION_KEY = "UNSUPPORTED_CONFIGURATION";

    static final String DEFAULT_ERROR_MESSAGE = "Unable to apply avro transformation to the payload";
    static final String ERROR_ON_REQUEST_TRANSFORMATION_REQUIRE_INLINE_SCHEMA =
        "Can only transform payload in onRequest phase with inlined schema";
    static final String ERROR_ON_RESPONSE_TRANSFORMATION_REQUIRE_INLINE_SCHEMA =
        "Can only transform payload in onResponse phase with inlined schema";
    static final String ERROR_ON_MESSAGE_RESPONSE_UNSUPPORTED_TRANSFORMATION =
        "Json to Avro transformation not supported on onMessageResponse phase";
    static final String ERROR_ON_REQUEST_RESPONSE_UNSUPPORTED_TRANSFORMATION =
        "Json to Avro transformation not supported on request/response phase for key mapping";
    static final String SCHEMA_NOT_FOUND_MESSAGE = "The Schema was not found in the registry";
    static final String SCHEMA_REGISTRY_UNAVAILABLE_MESSAGE =
        "Unable to load the schema from the registry. Check the schema registry resource configuration and availability";
    static final String UNSUPPORTED_CONFIGURATION_MESSAGE =
        "The policy configuration is invalid. Check the schema registry resource named by the policy is deployed on this API";

    /**
     * A single mapper is shared by all policy instances and is only used to serialize EL results.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final AvroJsonTransformPolicyConfiguration configuration;
    private final TransformFactory transformFactory;
    /**
     * The throttle belongs to this policy instance, so the failure counts are per deployed policy.
     */
    private final FailureLogThrottle failureLog = new FailureLogThrottle();

    private enum MessagePhase {
        PUBLISH,
        SUBSCRIBE,
    }

    /**
     * Pairs a transformation failure with the half (key/value) that caused it. Thrown internally and resolved by
     * {@link #onTransformationFailure}.
     */
    private static final class TargetedTransformationException extends RuntimeException {

        private final Target target;

        private TargetedTransformationException(Target target, Throwable cause) {
            super(cause);
            this.target = target;
        }
    }

    public AvroJsonTransformPolicy(final AvroJsonTransformPolicyConfiguration configuration) {
        this.configuration = configuration;
        this.transformFactory = new TransformFactory(configuration);

        // Check if the serialization format is compatible with the use of schema registry
        if (
            configuration.getSchemaLocation() == SchemaLocation.REGISTRY &&
            configuration.getSerializationFormat() == SerializationFormat.SIMPLE
        ) {
            // Rejected at construction time, so a REGISTRY and SIMPLE combination never reaches
            // any phase.
            throw new UnsupportedOperationException("Simple serialization format is not compatible with the use of schema registry");
        }
    }

    @Override
    public String id() {
        return "avro-json";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        return ctx.request().onBody(body -> {
            // Raise an error if schema location is registry on onRequest phase
            if (configuration.getSchemaLocation() == SchemaLocation.REGISTRY) {
                return ctx.interruptBodyWith(
                    new ExecutionFailure(HTTP_INTERNAL_ERROR)
                        .key(UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER_KEY)
                        .message(ERROR_ON_REQUEST_TRANSFORMATION_REQUIRE_INLINE_SCHEMA)
                );
            }

            return transformBody(ctx, body, ctx.request().headers(), transformFactory.get(ctx));
        });
    }

    @Override
    public Completable onResponse(HttpPlainExecutionContext ctx) {
        return ctx.response().onBody(body -> {
            // Raise an error if schema location is registry on onResponse phase
            if (configuration.getSchemaLocation() == SchemaLocation.REGISTRY) {
                return ctx.interruptBodyWith(
                    new ExecutionFailure(HTTP_INTERNAL_ERROR)
                        .key(UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER_KEY)
                        .message(ERROR_ON_RESPONSE_TRANSFORMATION_REQUIRE_INLINE_SCHEMA)
                );
            }

            return transformBody(ctx, body, ctx.response().headers(), transformFactory.get(ctx));
        });
    }

    @Override
    public Completable onMessageRequest(HttpMessageExecutionContext ctx) {
        return ctx
            .request()
            .onMessage(message ->
                transformMessage(new HttpMessageContext(ctx, message), () -> transformFactory.get(ctx), MessagePhase.PUBLISH)
            );
    }

    @Override
    public Completable onMessageResponse(HttpMessageExecutionContext ctx) {
        return ctx
            .response()
            .onMessage(message -> {
                // This is checked before transformMessage, so onError=SKIP can never drop a
                // response message for this unsupported conversion.
                if (configuration.getConversion() == Conversion.JSON_TO_AVRO) {
                    return ctx.interruptMessageWith(
                        new ExecutionFailure(HTTP_INTERNAL_ERROR)
                            .key(UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE_KEY)
                            .message(ERROR_ON_MESSAGE_RESPONSE_UNSUPPORTED_TRANSFORMATION)
                    );
                }

                return transformMessage(new HttpMessageContext(ctx, message), () -> transformFactory.get(ctx), MessagePhase.SUBSCRIBE);
            });
    }

    @Override
    public Completable onMessageRequest(KafkaMessageExecutionContext ctx) {
        return ctx
            .request()
            .onMessage(message ->
                transformMessage(new KafkaMessageContext(ctx, message), () -> transformFactory.get(ctx.executionContext()), MessagePhase.PUBLISH)
            );
    }

    @Override
    public Completable onMessageResponse(KafkaMessageExecutionContext ctx) {
        return ctx
            .response()
            .onMessage(message -> {
                if (configuration.getConversion() == Conversion.JSON_TO_AVRO) {
                    // Json to Avro is not supported on the subscribe phase: fail fast, without onError handling.
                    return Maybe.fromCompletable(ctx.executionContext().interruptWith(Errors.UNKNOWN_SERVER_ERROR));
                }

                return transformMessage(new KafkaMessageContext(ctx, message), () -> transformFactory.get(ctx.executionContext()), MessagePhase.SUBSCRIBE);
            });
    }

    private Maybe<Buffer> transformBody(
        final HttpPlainExecutionContext ctx,
        final Maybe<Buffer> body,
        final HttpHeaders httpHeaders,
        final Transform transform
    ) {
        if (configuration.getKeyMapping() != null) {
            return ctx.interruptBodyWith(
                new ExecutionFailure(HTTP_INTERNAL_ERROR)
                    .key(INVALID_AVRO_TRANSFORMATION_KEY)
                    .message(ERROR_ON_REQUEST_RESPONSE_UNSUPPORTED_TRANSFORMATION)
            );
        } else {
            final Maybe<Buffer> result;
            if (configuration.getValueMapping() != null) {
                // With a value mapping the half is VALUE; without one the target is null. This
                // changes only what the Transform receives, because the registry case was already
                // rejected.
                result = applyTransformation(body, transform, httpHeaders, ctx.getAttributes(), Target.VALUE);
            } else {
                result = applyTransformation(body, transform, httpHeaders, ctx.getAttributes(), null);
            }
            return result.onErrorResumeWith(ctx.interruptBodyWith(
                new ExecutionFailure(HTTP_INTERNAL_ERROR).key(INVALID_AVRO_TRANSFORMATION_KEY).message(DEFAULT_ERROR_MESSAGE)
            ));
        }
    }

    /**
     * Transforms the message and writes each transformed half back onto the context. The key mapping, the value
     * mapping, or (when no mapping is configured) the whole content is transformed.
     *
     * <p>A transformation failure is handled by the configured {@code onError} strategy
     * ({@code INTERRUPT}/{@code SKIP}), see {@link #onTransformationFailure}.
     *
     * @param messageCtx the type-appropriate message context
     * @param transformSupplier supplies the {@link Transform} for the message; a failure while obtaining it is
     *                          handled by the same {@code onError} strategy as a transformation failure
     * @param phase whether this message is being published or subscribed
     * @return the (possibly transformed) message
     */
    private <T extends Message> Maybe<T> transformMessage(
        final MessageContext<T> messageCtx,
        final Supplier<Transform> transformSupplier,
        final MessagePhase phase
    ) {
        final Transform transform;
        try {
            // The Transform is obtained lazily through the supplier, so a schema-resolution
            // failure thrown here is routed through the onError strategy with no failed half. It
            // does not escape the onMessage callback.
            transform = transformSupplier.get();
        } catch (RuntimeException e) {
            // A schema-resolution failure is handled by the onError strategy rather than propagated.
            return onTransformationFailure(messageCtx, e, phase);
        }

        final var message = messageCtx.message();

        // Transform each configured half in order; a failure emits a TargetedTransformationException carrying
        // which half failed, to be resolved by the onError strategy below.
        Maybe<T> result = Maybe.just(message);
        // The key is transformed before the value. A key failure ends the chain as an error, so
        // the value mapping is never attempted for that message.
        if (configuration.getKeyMapping() != null) {
            result =
                result.flatMap(m ->
                    applyTransformation(
                        evalSource(messageCtx, configuration.getKeyMapping().getSource(), Target.KEY),
                        transform,
                        messageCtx,
                        Target.KEY
                    )
                        .map(messageCtx::writeKey)
                        .switchIfEmpty(Maybe.just(m))
                        .onErrorResumeNext(e -> Maybe.error(new TargetedTransformationException(Target.KEY, e)))
                );
        }
        if (configuration.getValueMapping() != null) {
            result =
                result.flatMap(m ->
                    applyTransformation(
                        evalSource(messageCtx, configuration.getValueMapping().getSource(), Target.VALUE),
                        transform,
                        messageCtx,
                        Target.VALUE
                    )
                        .map(messageCtx::writeContent)
                        .switchIfEmpty(Maybe.just(m))
                        .onErrorResumeNext(e -> Maybe.error(new TargetedTransformationException(Target.VALUE, e)))
                );
        }
        if (configuration.getKeyMapping() == null && configuration.getValueMapping() == null) {
            // Maybe.fromCallable completes empty when content() returns null, and a zero-length
            // buffer is filtered out later. In both cases the final switchIfEmpty emits the
            // untouched message. A failure on this path is not wrapped with a target, so it is
            // classified and logged with no failed half.
            final var content = Maybe.fromCallable(message::content);
            result =
                result.flatMap(m -> applyTransformation(content, transform, messageCtx, null)).map(messageCtx::writeContent);
        }

        // An empty result here means no half produced output, so the original message is emitted
        // unchanged. Errors are handled after this point, so a SKIP that returns an empty Maybe is
        // not turned back into the original message.
        return result.switchIfEmpty(Maybe.just(message)).onErrorResumeNext(e -> onTransformationFailure(messageCtx, e, phase));
    }

    /**
     * Resolves a transformation failure: INTERRUPT with a policy error, or SKIP (drop the message) when
     * {@code onError} is {@code SKIP}.
     *
     * <p>SKIP is honoured only on the {@link MessagePhase#SUBSCRIBE subscribe} phase and only for a failure that is
     * not attributable to the deployment (see {@link #attributableToDeployment}). Otherwise the message is
     * interrupted even when {@code SKIP} is configured.
     *
     * <p>The interrupt {@code key} and {@code message} are derived from the cause chain, independently of
     * {@code onError}.
     */
    private <T extends Message> Maybe<T> onTransformationFailure(
        final MessageContext<T> messageCtx,
        final Throwable th,
        final MessagePhase phase
    ) {
        // Peel the targeted wrapper to find which half failed and the real cause.
        final Target failedTarget = th instanceof TargetedTransformationException targeted ? targeted.target : null;
        // Only the targeted wrapper is unwrapped. Any other throwable is used as the cause without
        // change.
        final Throwable cause = th instanceof TargetedTransformationException ? th.getCause() : th;

        // Classify by the cause chain, not the outermost throwable, so a wrapper does not mask the environmental cause.
        final Throwable environmental = environmentalCause(cause);

        // Default: a content-level failure.
        String key = INVALID_AVRO_TRANSFORMATION_KEY;
        String error = DEFAULT_ERROR_MESSAGE;

        if (environmental instanceof SchemaLoadException) {
            key = SCHEMA_REGISTRY_UNAVAILABLE_KEY;
            error = SCHEMA_REGISTRY_UNAVAILABLE_MESSAGE;
        } else if (environmental instanceof InvalidConfigurationException) {
            key = UNSUPPORTED_CONFIGURATION_KEY;
            error = UNSUPPORTED_CONFIGURATION_MESSAGE;
        } else if (environmental instanceof SchemaNotFoundException || environmental instanceof SchemaIdNotFoundException) {
            key = SCHEMA_NOT_FOUND_KEY;
            error = SCHEMA_NOT_FOUND_MESSAGE;
        }

        // SKIP is ignored outside the SUBSCRIBE phase and for an environmental failure attributable to the deployment.
        final boolean skipConfigured = configuration.getOnError() == OnError.SKIP;
        final String skipIgnoredReason;
        if (!skipConfigured) {
            skipIgnoredReason = null;
        } else if (phase != MessagePhase.SUBSCRIBE) {
            skipIgnoredReason = "outside the subscribe phase";
        } else if (environmental != null && attributableToDeployment(environmental, failedTarget)) {
            skipIgnoredReason = "for a failure that is not attributable to the record";
        } else {
            skipIgnoredReason = null;
        }
        // SKIP applies only when it is configured and no reason to ignore it was found.
        final boolean skip = skipConfigured && skipIgnoredReason == null;

        logTransformationFailure(messageCtx, cause, failedTarget, key, error, skip, skipIgnoredReason);

        if (skip) {
            // An empty Maybe drops the message instead of interrupting the stream.
            return Maybe.empty();
        }
        return messageCtx.interrupt(key, error);
    }

    /**
     * Walks at most five levels of the cause chain and returns the first schema registry or configuration failure,
     * or {@code null} when there is none.
     */
    private static Throwable environmentalCause(final Throwable throwable) {
        int depth = 0;
        for (
            Throwable current = throwable;
            current != null && depth < FailureDiagnostics.MAX_CAUSE_DEPTH;
            current = current.getCause() == current ? null : current.getCause(), depth++
        ) {
            if (
                current instanceof SchemaLoadException ||
                current instanceof SchemaNotFoundException ||
                current instanceof SchemaIdNotFoundException ||
                current instanceof InvalidConfigurationException
            ) {
                return current;
            }
        }
        return null;
    }

    /**
     * Whether an environmental failure is attributable to the deployment rather than to the record. A registry or
     * configuration failure always is; a missing schema is only when its id comes from the configuration.
     */
    private boolean attributableToDeployment(final Throwable environmental, final Target target) {
        // Registry unavailability and invalid configuration are never attributable to the record.
        if (
            !(environmental instanceof SchemaNotFoundException ||
                environmental instanceof SchemaIdNotFoundException)
        ) {
            return true;
        }

        return schemaIdComesFromConfiguration(target);
    }

    /**
     * Returns {@code true} when the schema is loaded from the registry and its id is configured inline, either on
     * the selector of the given half or, without a half, on the policy-level configuration.
     */
    private boolean schemaIdComesFromConfiguration(final Target target) {
        if (configuration.getSchemaLocation() != SchemaLocation.REGISTRY) {
            return false;
        }

        // With a failed half, only that half's selector counts, and a half without a selector is
        // never treated as configuration-supplied. Without a half, as for a no-mapping message or
        // a failure while obtaining the Transform, the policy-level location decides.
        final SchemaIdLocation location =
            target != null
                ? Optional.ofNullable(getSchemaSelector(target)).map(SchemaSelector::getSchemaIdLocation).orElse(null)
                : configuration.getSchemaIdLocation();
        return location == SchemaIdLocation.INLINE;
    }

    /**
     * Logs a one-line summary of the failure at {@code WARN} when the {@link FailureLogThrottle throttle} allows it
     * (otherwise at {@code DEBUG}), and the full stack trace at {@code DEBUG}.
     *
     * @param messageCtx the failing message's context, used to describe it (HTTP or Kafka)
     * @param cause the real cause of the failure (the targeting wrapper already peeled off)
     * @param failedTarget the half (key/value) that failed, or {@code null}
     * @param errorKey the error key of the failure
     * @param errorMessage the error message of the failure
     * @param skipApplied whether the record was dropped (SKIP) rather than the message interrupted
     * @param skipIgnoredReason why a configured {@code onError=SKIP} was ignored and the message interrupted, or {@code null}
     */
    private <T extends Message> void logTransformationFailure(
        final MessageContext<T> messageCtx,
        final Throwable cause,
        final Target failedTarget,
        final String errorKey,
        final String errorMessage,
        final boolean skipApplied,
        final String skipIgnoredReason
    ) {
        // Count every failure; build the report only when it will be logged.
        final FailureLogThrottle.Decision decision = failureLog.record();
        // When neither WARN nor DEBUG output will be written, the report is not built at all.
        if (!decision.verbose() && !log.isDebugEnabled()) {
            return;
        }

        // The complete failure description on a single line.
        final var detail = new StringBuilder()
            .append("Avro transformation failed [action=").append(skipApplied ? "SKIP" : "INTERRUPT").append(']')
            .append(" on ").append(messageCtx.describe())
            .append(": errorKey=").append(errorKey)
            .append(" errorMessage=").append(errorMessage)
            .append(" conversion=").append(configuration.getConversion())
            .append(" serializationFormat=").append(configuration.getSerializationFormat())
            .append(" schemaLocation=").append(configuration.getSchemaLocation());
        if (failedTarget != null) {
            detail.append(" failedTarget=").append(failedTarget);
        }

        // The payload of the failing half, for diagnosis.
        if (failedTarget == Target.KEY) {
            detail.append(" key=[").append(FailureDiagnostics.payload(messageCtx.readKey(), configuration.getSerializationFormat())).append(']');
        } else {
            // This branch covers both VALUE and a failure without a half. In both cases the logged
            // payload is the current message content.
            detail.append(" value=[").append(FailureDiagnostics.payload(messageCtx.message().content(), configuration.getSerializationFormat())).append(']');
        }
        detail.append(" cause=").append(FailureDiagnostics.causeChain(cause));

        // Make it explicit when a configured onError=SKIP was ignored and the message was interrupted instead.
        if (skipIgnoredReason != null) {
            detail.append(" (onError=SKIP is ignored ").append(skipIgnoredReason).append(')');
        }

        // Hint how to get the stack traces on the first failure only.
        if (decision.total() == 1) {
            detail.append(" (raise logger '").append(log.getName()).append("' to DEBUG for stack traces)");
        }
        // Tell the operator how many failures were not logged since the previous log.
        if (decision.suppressed() > 0) {
            detail.append(" (").append(decision.suppressed()).append(" similar failures suppressed since the previous log)");
        }
        if (decision.total() > 1) {
            detail.append(" [failuresSincePolicyStart=").append(decision.total()).append(']');
        }

        if (decision.verbose()) {
            log.warn(detail.toString());
        } else {
            log.debug(detail.toString());
        }

        // Full throwable only at DEBUG.
        log.debug("Avro transformation failure stack trace ({})", messageCtx.describe(), cause);
    }

    /**
     * Resolves the transformation input ({@link Buffer}) for a message half: an EL {@code source} when set, else
     * the key for {@link Target#KEY KEY}, the payload for {@link Target#VALUE VALUE}, and nothing when no half is
     * specified.
     */
    private <T extends Message> Maybe<Buffer> evalSource(final MessageContext<T> messageCtx, final String source, final Target target) {
        // A blank source falls back to the raw half. A null key or null content gives an empty
        // input, which leaves that half unchanged.
        if (source == null || source.isBlank()) {
            if (target == Target.KEY) {
                return Maybe.fromOptional(Optional.ofNullable(messageCtx.readKey()));
            }
            if (target == Target.VALUE) {
                return Maybe.fromOptional(Optional.ofNullable(messageCtx.message().content()));
            }
            return Maybe.empty();
        }
        return messageCtx
            .templateEngine()
            .eval(source, Object.class)
            .map(v -> {
                // Normalize the eval result to a Buffer: a String is raw text, a byte[]/Buffer is raw bytes, and
                // anything else is serialized to JSON.
                if (v instanceof String s) {
                    return Buffer.buffer(s);
                }
                if (v instanceof byte[] b) {
                    return Buffer.buffer(b);
                }
                if (v instanceof Buffer buf) {
                    return buf;
                }
                // A JSON serialization failure becomes an error of this Maybe and is handled like
                // a transformation failure of the half being evaluated.
                return Buffer.buffer(objectMapper.writeValueAsBytes(v));
            });
    }

    /**
     * Applies the transformation to a message half. Empty input is not transformed. On success of any half but the
     * key, the content length and content type are updated on the message context.
     */
    private <T extends Message> Maybe<Buffer> applyTransformation(
        final Maybe<Buffer> bufferUpstream,
        final Transform transform,
        final MessageContext<T> messageCtx,
        final Target target
    ) {
        // A zero-length buffer completes empty. The transform is not called and content length and
        // type are left as they were.
        final Maybe<Buffer> nonEmptyBuffer = bufferUpstream.filter(b -> b.length() > 0);
        try {
            // The schema id is resolved before the input is known to be non-empty. A missing
            // registry id therefore fails the half even when there is no payload to transform. A
            // SchemaIdNotFoundException becomes an error Maybe instead of being thrown to the
            // caller.
            int schemaID = getSchemaID(messageCtx::headerAsString, messageCtx.attributes(), target);
            return nonEmptyBuffer
                .flatMapSingle(buffer -> transform.transform(buffer, schemaID, target))
                .doOnError(throwable ->
                    log.debug("Error while applying avro transformation (target={} schemaId={})", target, schemaID, throwable)
                )
                .doOnSuccess(buffer -> {
                    // Length and type describe the payload, so they are updated only after a
                    // successful transformation of the payload; a key, a failed or a skipped half
                    // leaves them intact.
                    if (target != Target.KEY) {
                        messageCtx.setContentLength(buffer.length());
                        // The content type follows the configured conversion.
                        messageCtx.setContentType(configuration.getConversion().getContentType());
                    }
                });
        } catch (SchemaIdNotFoundException e) {
            return Maybe.error(e);
        }
    }

    /**
     * Applies the transformation to a request or response body.
     *
     * @param bufferUpstream the body
     * @param transform      the {@link Transform} to apply
     * @param httpHeaders    the headers (content-length / content-type updated in place)
     * @param attributes     the execution attributes, used to resolve the schema id
     * @param target         {@link Target#VALUE VALUE} for a mapping, {@code null} when no mapping is configured
     */
    private Maybe<Buffer> applyTransformation(
        final Maybe<Buffer> bufferUpstream,
        final Transform transform,
        final HttpHeaders httpHeaders,
        final Map<String, Object> attributes,
        final Target target
    ) {
        final Maybe<Buffer> nonEmptyBuffer = bufferUpstream.filter(b -> b.length() > 0);
        try {
            int schemaID = getSchemaID(httpHeaders::get, attributes, target);
            return nonEmptyBuffer
                .flatMapSingle(buffer -> transform.transform(buffer, schemaID, target))
                .doOnError(throwable ->
                    log.debug("Error while applying avro transformation (target={} schemaId={})", target, schemaID, throwable)
                )
                .doOnSuccess(buffer -> {
                    // Refresh length and type based on transformed value
                    httpHeaders.set("Content-Length", Integer.toString(buffer.length()));
                    httpHeaders.set("Content-Type", configuration.getConversion().getContentType());
                });
        } catch (SchemaIdNotFoundException e) {
            return Maybe.error(e);
        }
    }

    /**
     * Retrieve the schema id.
     *
     * @param target {@link Target#KEY KEY} or {@link Target#VALUE VALUE} to use the schema selector of that mapping
     *               when the schema comes from the registry; {@code null} uses the policy-level configuration.
     * @return 1 if the schema location is not the registry.
     * @throws SchemaIdNotFoundException If schema location is registry and the schema id cannot be resolved.
     */
    protected int getSchemaID(
        final Function<String, String> headerLookup,
        final Map<String, Object> attributes,
        final Target target
    ) {
        // Use the schema selector of the mapping half
        if (target != null && configuration.getSchemaLocation() == SchemaLocation.REGISTRY) {
            final var selector = getSchemaSelector(target);
            return getSchemaIdFromRegistry(
                headerLookup,
                attributes,
                selector.getSchemaIdLocation(),
                selector.getSchemaIdValue(),
                selector.getSchemaIdEntry()
            );
        }

        // Values from policy-level configuration
        return getSchemaIdFromRegistry(
            headerLookup,
            attributes,
            configuration.getSchemaIdLocation(),
            configuration.getSchemaIdValue(),
            configuration.getSchemaIdEntry()
        );
    }

    /**
     * Returns the {@link SchemaSelector} configured for the given mapping half.
     */
    private SchemaSelector getSchemaSelector(final Target target) {
        // Anything other than KEY reads the value mapping. The mapping for the requested half must
        // be configured, or this call dereferences null.
        return target == Target.KEY
            ? configuration.getKeyMapping().getSchemaSelector()
            : configuration.getValueMapping().getSchemaSelector();
    }

    /**
     * Resolves the schema id from the given location: the inline value, a header or an execution attribute.
     * A missing or unsupported value fails with {@link SchemaIdNotFoundException}. Returns 1 when the schema
     * location is not the registry or no schema id location is set.
     */
    private int getSchemaIdFromRegistry(
        final Function<String, String> headerLookup,
        final Map<String, Object> attributes,
        final SchemaIdLocation schemaIdLocation,
        final Integer schemaIdValue,
        final String schemaIdEntry
    ) {
        // Resolve the schema id based on the configuration
        int schemaID = SchemaProvider.DEFAULT_SCHEMA_ID;
        // A schema id of 1 is returned when the location is not REGISTRY or no schema id location
        // is set. Callers on the inline path rely on this placeholder id.
        if (configuration.getSchemaLocation() == SchemaLocation.REGISTRY && schemaIdLocation != null) {
            switch (schemaIdLocation) {
                case INLINE -> {
                    // An INLINE location with no configured value is a deployment problem. It is
                    // reported as SchemaIdNotFoundException, which attributableToDeployment treats
                    // as not skippable.
                    if (schemaIdValue == null) {
                        log.debug("SchemaID missing from configuration (location: inline)");
                        throw SchemaIdNotFoundException.missingInlineValue();
                    }
                    schemaID = schemaIdValue;
                }
                case HEADER -> {
                    final var idFromHeaders = headerLookup.apply(schemaIdEntry);
                    if (idFromHeaders == null) {
                        log.debug("SchemaID missing from headers (key: {})", schemaIdEntry);
                        throw SchemaIdNotFoundException.missingEntry(schemaIdEntry);
                    }
                    // A non-numeric header value throws NumberFormatException, not
                    // SchemaIdNotFoundException.
                    schemaID = Integer.parseInt(idFromHeaders);
                }
                case ATTRIBUTE -> {
                    if (attributes.get(schemaIdEntry) == null) {
                        log.debug("SchemaID missing from attributes (key: {})", schemaIdEntry);
                        throw SchemaIdNotFoundException.missingEntry(schemaIdEntry);
                    }
                    var idFromAttribute = attributes.get(schemaIdEntry);

                    // If the attribute is a list, we take the first element
                    if (idFromAttribute instanceof Collection<?> collection) {
                        if (collection.isEmpty()) {
                            log.debug("SchemaID missing from attributes (key: {})", schemaIdEntry);
                            throw SchemaIdNotFoundException.missingEntry(schemaIdEntry);
                        }
                        log.debug("SchemaID attribute value is a list take the first element (key: {})", schemaIdEntry);
                        // Only the first element in the collection's iteration order is used. For
                        // example, ["7", "9"] gives 7, while an empty collection is treated as
                        // missing.
                        idFromAttribute = collection.iterator().next();
                    }

                    // If the attribute is a number, we use it directly
                    if (idFromAttribute instanceof Number number) {
                        // intValue narrows without a range check. For example, 3.9 gives 3 and the
                        // long 4294967297 gives 1.
                        schemaID = number.intValue();
                    }
                    // If the attribute is a String, we try to parse it
                    else if (idFromAttribute instanceof String text) {
                        schemaID = Integer.parseInt(text);
                    } else {
                        // Any other attribute type is reported as a missing entry, so it is
                        // classified as SCHEMA_NOT_FOUND.
                        log.debug("Unsupported type for SchemaID from attributes (key: {})", schemaIdEntry);
                        throw SchemaIdNotFoundException.missingEntry(schemaIdEntry);
                    }
                }
                default -> {
                }
            }
        }
        return schemaID;
    }
}
