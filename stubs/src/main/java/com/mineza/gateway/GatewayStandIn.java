// The gateway stand-in: does the host's part and no more. It reads a flow file, builds the policies it names
// from their plugin.properties and JSON configuration, runs each exchange through their phases and prints
// what came out as JSON. Usage: GatewayStandIn <flow.json>
package com.mineza.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.api.policy.Policy;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.policy.api.PolicyConfiguration;
import io.gravitee.repository.ratelimit.api.RateLimitService;
import io.gravitee.resource.api.ResourceManager;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.Vertx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Supplier;

public final class GatewayStandIn {

    // Whole numbers read as Long, as the gateway's own attributes hold them.
    static final ObjectMapper MAPPER = new ObjectMapper()
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private final Map<Class<?>, Object> components = new HashMap<>();
    private final List<BasePolicy> policies = new ArrayList<>();
    /** The phase a policy is placed on ({@code request} or {@code response}); a policy not here runs on both. */
    private final Map<BasePolicy, String> placements = new IdentityHashMap<>();
    private final Vertx vertx = Vertx.vertx();
    private final RecordingReporterService reporter = new RecordingReporterService();

    private GatewayStandIn(JsonNode flow) {
        try {
            components.put(Vertx.class, vertx);
            components.put(io.vertx.rxjava3.core.Vertx.class, io.vertx.rxjava3.core.Vertx.newInstance(vertx));
            components.put(Node.class, (Node) () -> "gateway-stand-in");
            components.put(ReporterService.class, reporter);
            components.put(ResourceManager.class, new StandInResourceManager(flow.path("resources")));
            JsonNode nodeConfiguration = flow.path("nodeConfiguration");
            components.put(Configuration.class, (Configuration) key -> nodeConfiguration.has(key) ? nodeConfiguration.get(key).asText() : null);
            switch (flow.path("rateLimitService").asText("memory")) {
                case "none" -> {}
                case "down" -> components.put(RateLimitService.class, new InMemoryRateLimitService(true));
                default -> components.put(RateLimitService.class, new InMemoryRateLimitService(false));
            }
            if (flow.has("pdp")) {
                new StandInPdp(vertx, flow.get("pdp"));
            }
            if (flow.has("tokenEndpoint")) {
                new StandInTokenEndpoint(vertx, flow.get("tokenEndpoint"));
            }
            if (flow.has("entities")) {
                JsonNode entities = flow.get("entities");
                components.put(EntityResolver.class, (EntityResolver) (kind, name) -> entities.path(kind).path(name).asText(name));
            }
            Map<String, String> plugins = plugins();
            for (JsonNode policy : flow.path("policies")) {
                BasePolicy created = createPolicy(plugins, policy.path("id").asText(), policy.path("configuration"));
                policies.add(created);
                if (policy.has("phase")) {
                    placements.put(created, policy.get("phase").asText());
                }
            }
        } catch (RuntimeException e) {
            vertx.close().toCompletionStage().toCompletableFuture().join();
            throw e;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: gateway <flow.json>");
            System.exit(2);
        }
        try {
            JsonNode output = run(MAPPER.readTree(new File(args[0])));
            System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(output));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Runs every exchange of the flow, in order, through one set of policies; gives what came out of each. */
    public static ArrayNode run(JsonNode flow) {
        GatewayStandIn gateway = new GatewayStandIn(flow);
        try {
            ArrayNode output = MAPPER.createArrayNode();
            for (JsonNode exchange : flow.path("exchanges")) {
                output.add(gateway.exchange(exchange));
            }
            return output;
        } finally {
            gateway.vertx.close().toCompletionStage().toCompletableFuture().join();
        }
    }

    /** Runs a flow given as JSON text. */
    public static ArrayNode run(String flow) throws JsonProcessingException {
        return run(MAPPER.readTree(flow));
    }

    /** Policy id to policy class, from every plugin.properties on the class path. */
    private static Map<String, String> plugins() {
        Map<String, String> plugins = new HashMap<>();
        try {
            Enumeration<URL> descriptors = GatewayStandIn.class.getClassLoader().getResources("plugin.properties");
            while (descriptors.hasMoreElements()) {
                Properties descriptor = new Properties();
                try (InputStream in = descriptors.nextElement().openStream()) {
                    descriptor.load(in);
                }
                plugins.put(descriptor.getProperty("id"), descriptor.getProperty("class"));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the plugin descriptors", e);
        }
        return plugins;
    }

    /** Builds the configuration with Jackson and calls the policy's constructor, as the gateway does. */
    private static BasePolicy createPolicy(Map<String, String> plugins, String id, JsonNode configuration) {
        String className = plugins.get(id);
        if (className == null) {
            throw new IllegalArgumentException("No policy with id " + id + " on the class path; known: " + plugins.keySet());
        }
        try {
            Class<?> type = Class.forName(className);
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 1 && PolicyConfiguration.class.isAssignableFrom(parameters[0])) {
                    JsonNode json = configuration.isMissingNode() ? MAPPER.createObjectNode() : configuration;
                    return (BasePolicy) constructor.newInstance(MAPPER.convertValue(json, parameters[0]));
                }
            }
            return (BasePolicy) type.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Policy " + id + " refused its configuration: " + e.getCause().getMessage(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to build policy " + id, e);
        }
    }

    private ObjectNode exchange(JsonNode spec) {
        if (spec.has("messages")) {
            return messageExchange(spec);
        }
        if (spec.has("kafka")) {
            return kafkaExchange(spec);
        }
        JsonNode requestSpec = spec.path("request");
        StandInRequest request = new StandInRequest(
            requestSpec.path("id").asText(UUID.randomUUID().toString()),
            requestSpec.path("method").asText("GET"),
            requestSpec.path("path").asText("/")
        );
        readHeaders(requestSpec, request.headers());
        request.body = readBytes(requestSpec, "body");
        HttpExchange ctx = new HttpExchange(components, request);
        readAttributes(spec.path("attributes"), ctx);

        Throwable end = runPhase(placed(true, BasePolicy.class).stream().map(policy -> phase(policy, ctx, true)).toList());
        ObjectNode output = MAPPER.createObjectNode();
        output.put("forwarded", end == null);
        output.set("request", describe(request.method(), request.path(), request.headers(), request.body));

        // the actions registered on the response run on every path; the response phases only on the backend's response
        List<Supplier<Completable>> steps = new ArrayList<>();
        ctx.responseActions.forEach(action -> steps.add(() -> action.apply(ctx)));
        if (end == null) {
            JsonNode responseSpec = spec.path("response");
            ctx.response.status(responseSpec.path("status").asInt(200));
            readHeaders(responseSpec, ctx.response.headers());
            ctx.response.body = readBytes(responseSpec, "body");
            readAttributes(responseSpec.path("attributes"), ctx);
            placed(false, BasePolicy.class).forEach(policy -> steps.add(phase(policy, ctx, false)));
        } else {
            endWith(ctx, end, output);
        }
        end = runPhase(steps);
        if (end == null) {
            try {
                ctx.response.stream();
            } catch (RuntimeException e) {
                end = e;
            }
        }
        if (end != null) {
            endWith(ctx, end, output);
        }

        ObjectNode response = describe(null, null, ctx.response.headers(), ctx.response.body);
        response.put("status", ctx.response.status());
        output.set("response", response);
        ArrayNode warnings = output.putArray("warnings");
        ctx.warnings.forEach(warn -> warnings.addObject().put("key", warn.key()).put("message", warn.message()));
        output.set("reports", toJson(reporter.drain()));
        output.set("spans", toJson(ctx.tracer.spans));
        return describeContext(ctx, output);
    }

    /** HTTP messages: the published ones through the policies' message request phase, the subscribed ones through their message response phase. */
    private ObjectNode messageExchange(JsonNode spec) {
        HttpMessageExchange ctx = new HttpMessageExchange(components);
        readHeaders(spec.path("messages"), ctx.requestHeaders);
        readAttributes(spec.path("attributes"), ctx);
        ObjectNode output = MAPPER.createObjectNode();
        output.set("publish", stream(placed(true, HttpPolicy.class).stream().map(policy -> (Supplier<Completable>) () -> policy.onMessageRequest(ctx)).toList(), ctx.publish, spec.at("/messages/publish"), false));
        output.set("subscribe", stream(placed(false, HttpPolicy.class).stream().map(policy -> (Supplier<Completable>) () -> policy.onMessageResponse(ctx)).toList(), ctx.subscribe, spec.at("/messages/subscribe"), false));
        return describeContext(ctx, output);
    }

    /** Kafka records: the produced ones through the policies' message request phase, the fetched ones through their message response phase. */
    private ObjectNode kafkaExchange(JsonNode spec) {
        KafkaExchange ctx = new KafkaExchange(components);
        readAttributes(spec.path("attributes"), ctx);
        ObjectNode output = MAPPER.createObjectNode();
        output.set("produce", stream(placed(true, KafkaPolicy.class).stream().map(policy -> (Supplier<Completable>) () -> policy.onMessageRequest(ctx)).toList(), ctx.produce, spec.at("/kafka/produce"), true));
        output.set("fetch", stream(placed(false, KafkaPolicy.class).stream().map(policy -> (Supplier<Completable>) () -> policy.onMessageResponse(ctx)).toList(), ctx.fetch, spec.at("/kafka/fetch"), true));
        return describeContext(ctx, output);
    }

    /**
     * Runs the phase, then each message through the steps it registered: each comes out as it is, dropped, or
     * interrupted, which ends the stream.
     */
    private static <T> ArrayNode stream(List<Supplier<Completable>> phase, MessageSteps<T> steps, JsonNode messages, boolean kafka) {
        ArrayNode output = MAPPER.createArrayNode();
        Throwable end = runPhase(phase);
        for (JsonNode spec : messages) {
            ObjectNode outcome = output.addObject();
            try {
                if (end != null) {
                    throw end instanceof RuntimeException runtime ? runtime : new IllegalStateException(end);
                }
                @SuppressWarnings("unchecked")
                List<T> out = steps.apply((T) readMessage(spec, kafka));
                if (out.isEmpty()) {
                    outcome.put("dropped", true);
                }
                out.forEach(message -> outcome.set("message", describe((StandInMessage) message, kafka)));
            } catch (InterruptionFailureException e) {
                ExecutionFailure failure = e.failure();
                outcome.putObject("interrupted").put("status", failure.statusCode()).put("key", failure.key()).put("message", failure.message());
                break;
            } catch (RuntimeException e) {
                outcome.put("error", String.valueOf(e));
                break;
            }
        }
        return output;
    }

    private static StandInMessage readMessage(JsonNode spec, boolean kafka) {
        StandInMessage message = new StandInMessage(
            spec.path("id").asText(null),
            spec.path("topic").asText(null),
            spec.path("partition").asInt(),
            spec.path("offset").asLong()
        );
        if (kafka) {
            message.key(readBytes(spec, "key"));
            message.content(readBytes(spec, "value"));
            spec.path("headers").properties().forEach(header -> message.putRecordHeader(header.getKey(), Buffer.buffer(header.getValue().asText())));
        } else {
            message.content(readBytes(spec, "content"));
            readHeaders(spec, message.headers());
            spec.path("metadata").properties().forEach(entry -> message.metadata().put(entry.getKey(), MAPPER.convertValue(entry.getValue(), Object.class)));
        }
        spec.path("attributes").properties().forEach(entry -> message.attribute(entry.getKey(), MAPPER.convertValue(entry.getValue(), Object.class)));
        return message;
    }

    private static ObjectNode describe(StandInMessage message, boolean kafka) {
        ObjectNode described = MAPPER.createObjectNode();
        if (kafka) {
            described.put("topic", message.topic()).put("partition", message.indexPartition()).put("offset", message.offset());
            putBytes(described, "key", message.key());
            ObjectNode headers = described.putObject("headers");
            message.recordHeaders().forEach((name, value) -> putBytes(headers, name, value));
            putBytes(described, "value", message.content());
        } else {
            described.put("id", message.id());
            described.set("headers", toJson(message.headers().toListValuesMap()));
            described.set("metadata", toJson(message.metadata()));
            putBytes(described, "content", message.content());
        }
        described.set("attributes", toJson(message.attributes()));
        return described;
    }

    /** The attributes and metrics of any exchange. */
    private static ObjectNode describeContext(BaseExchange ctx, ObjectNode output) {
        output.set("attributes", toJson(ctx.attributes));
        output.set("internalAttributes", toJson(ctx.internalAttributes));
        ObjectNode metrics = output.putObject("metrics");
        metrics.put("errorKey", ctx.metrics.getErrorKey());
        metrics.put("errorMessage", ctx.metrics.getErrorMessage());
        ObjectNode additional = metrics.putObject("additionalMetrics");
        ctx.metrics.getAdditionalMetrics().forEach(metric -> additional.set(metric.name(), toJson(metric.value())));
        return output;
    }

    /** The policies of the type that run on the request side, or on the response side, in order. */
    private <T> List<T> placed(boolean request, Class<T> type) {
        String side = request ? "request" : "response";
        return policies.stream().filter(policy -> type.isInstance(policy) && placements.getOrDefault(policy, side).equals(side)).map(type::cast).toList();
    }

    /** A policy's request or response phase, on the policy interface it implements. */
    private static Supplier<Completable> phase(BasePolicy policy, HttpExchange ctx, boolean request) {
        if (policy instanceof HttpPolicy http) {
            return () -> request ? http.onRequest(ctx) : http.onResponse(ctx);
        }
        if (policy instanceof Policy older) {
            return () -> request ? older.onRequest(ctx) : older.onResponse(ctx);
        }
        return Completable::complete;
    }

    /** Runs the steps one after the other; gives what ended the phase early, or null. */
    private static Throwable runPhase(List<Supplier<Completable>> steps) {
        try {
            Completable.concat(steps.stream().map(step -> Completable.defer(step::get)).toList()).blockingAwait();
            return null;
        } catch (RuntimeException e) {
            return e;
        }
    }

    /** An interruption keeps the response a policy wrote or answers its failure; any other error answers 500. */
    private static void endWith(HttpExchange ctx, Throwable end, ObjectNode output) {
        if (end instanceof InterruptionException) {
            return;
        }
        ExecutionFailure failure = end instanceof InterruptionFailureException interruption
            ? interruption.failure()
            : new ExecutionFailure(500).message("Internal Server Error");
        if (!(end instanceof InterruptionFailureException)) {
            output.put("error", String.valueOf(end));
        }
        ctx.response.status(failure.statusCode());
        // Failures are always answered in JSON here, whereas the gateway can pick the format from
        // the request's Accept header and can apply the response templates an API declares for a
        // failure key.
        ctx.response.headers().set("Content-Type", "application/json");
        ObjectNode body = MAPPER.createObjectNode().put("message", failure.message()).put("http_status_code", failure.statusCode());
        ctx.response.body = Buffer.buffer(body.toString());
        ObjectNode described = output.putObject("failure");
        described.put("status", failure.statusCode()).put("key", failure.key()).put("message", failure.message());
        described.set("parameters", toJson(failure.parameters()));
    }

    private static void readHeaders(JsonNode spec, HttpHeaders headers) {
        spec.path("headers").properties().forEach(header -> headers.set(header.getKey(), header.getValue().asText()));
    }

    /** The field as text, JSON in its compact form, or the bytes of its base64 twin ({@code <field>Base64}). */
    private static Buffer readBytes(JsonNode spec, String field) {
        if (spec.hasNonNull(field + "Base64")) {
            return Buffer.buffer(Base64.getDecoder().decode(spec.get(field + "Base64").asText()));
        }
        JsonNode value = spec.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        return Buffer.buffer(value.isTextual() ? value.asText() : value.toString());
    }

    /** Bytes as text when they are printable UTF-8, else in base64 under {@code <field>Base64}. */
    private static void putBytes(ObjectNode node, String field, Buffer bytes) {
        if (bytes == null) {
            node.putNull(field);
            return;
        }
        String text = printable(bytes.getBytes());
        if (text != null) {
            node.put(field, text);
        } else {
            node.put(field + "Base64", Base64.getEncoder().encodeToString(bytes.getBytes()));
        }
    }

    private static String printable(byte[] bytes) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            return text.chars().anyMatch(c -> Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') ? null : text;
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static void readAttributes(JsonNode attributes, BaseExchange ctx) {
        attributes.properties().forEach(attribute -> ctx.setAttribute(attribute.getKey(), MAPPER.convertValue(attribute.getValue(), Object.class)));
    }

    private static ObjectNode describe(String method, String path, HttpHeaders headers, Buffer body) {
        ObjectNode described = MAPPER.createObjectNode();
        if (method != null) {
            described.put("method", method).put("path", path);
        }
        described.set("headers", toJson(headers.toListValuesMap()));
        putBytes(described, "body", body);
        return described;
    }

    /** Values as JSON; what Jackson can't write is printed as its string form. */
    static JsonNode toJson(Object value) {
        try {
            return MAPPER.valueToTree(value);
        } catch (IllegalArgumentException e) {
            return MAPPER.getNodeFactory().textNode(String.valueOf(value));
        }
    }
}
