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
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.Policy;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

public final class GatewayStandIn {

    // Whole numbers read as Long, as the gateway's own attributes hold them.
    static final ObjectMapper MAPPER = new ObjectMapper()
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private final Map<Class<?>, Object> components = new HashMap<>();
    private final List<BasePolicy> policies = new ArrayList<>();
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
            Map<String, String> plugins = plugins();
            for (JsonNode policy : flow.path("policies")) {
                policies.add(createPolicy(plugins, policy.path("id").asText(), policy.path("configuration")));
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
        JsonNode requestSpec = spec.path("request");
        StandInRequest request = new StandInRequest(
            requestSpec.path("id").asText(UUID.randomUUID().toString()),
            requestSpec.path("method").asText("GET"),
            requestSpec.path("path").asText("/")
        );
        readHeaders(requestSpec, request.headers());
        request.body = readBody(requestSpec);
        HttpExchange ctx = new HttpExchange(components, request);
        readAttributes(spec.path("attributes"), ctx);

        Throwable end = runPhase(policies.stream().map(policy -> phase(policy, true)).toList(), ctx);
        ObjectNode output = MAPPER.createObjectNode();
        output.put("forwarded", end == null);
        output.set("request", describe(request.method(), request.path(), request.headers(), request.body));

        if (end == null) {
            JsonNode responseSpec = spec.path("response");
            ctx.response.status(responseSpec.path("status").asInt(200));
            readHeaders(responseSpec, ctx.response.headers());
            ctx.response.body = readBody(responseSpec);
            readAttributes(responseSpec.path("attributes"), ctx);
            List<Function<HttpPlainExecutionContext, Completable>> steps = new ArrayList<>(ctx.responseActions);
            policies.forEach(policy -> steps.add(phase(policy, false)));
            end = runPhase(steps, ctx);
            if (end == null) {
                try {
                    ctx.response.stream();
                } catch (RuntimeException e) {
                    end = e;
                }
            }
        }
        if (end != null) {
            endWith(ctx, end, output);
        }

        ObjectNode response = describe(null, null, ctx.response.headers(), ctx.response.body);
        response.put("status", ctx.response.status());
        output.set("response", response);
        output.set("attributes", toJson(ctx.attributes));
        output.set("internalAttributes", toJson(ctx.internalAttributes));
        ObjectNode metrics = output.putObject("metrics");
        metrics.put("errorKey", ctx.metrics.getErrorKey());
        metrics.put("errorMessage", ctx.metrics.getErrorMessage());
        ObjectNode additional = metrics.putObject("additionalMetrics");
        ctx.metrics.getAdditionalMetrics().forEach(metric -> additional.set(metric.name(), toJson(metric.value())));
        ArrayNode warnings = output.putArray("warnings");
        ctx.warnings.forEach(warn -> warnings.addObject().put("key", warn.key()).put("message", warn.message()));
        output.set("reports", toJson(reporter.drain()));
        output.set("spans", toJson(ctx.tracer.spans));
        return output;
    }

    /** A policy's request or response phase, on the policy interface it implements. */
    private static Function<HttpPlainExecutionContext, Completable> phase(BasePolicy policy, boolean request) {
        if (policy instanceof HttpPolicy http) {
            return request ? http::onRequest : http::onResponse;
        }
        Policy older = (Policy) policy;
        return ctx -> request ? older.onRequest((HttpExchange) ctx) : older.onResponse((HttpExchange) ctx);
    }

    /** Runs the steps one after the other; gives what ended the phase early, or null. */
    private static Throwable runPhase(List<Function<HttpPlainExecutionContext, Completable>> steps, HttpPlainExecutionContext ctx) {
        try {
            Completable.concat(steps.stream().map(step -> Completable.defer(() -> step.apply(ctx))).toList()).blockingAwait();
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

    /** A text body as it is, a JSON body in its compact form. */
    private static Buffer readBody(JsonNode spec) {
        JsonNode body = spec.path("body");
        if (body.isMissingNode() || body.isNull()) {
            return null;
        }
        return Buffer.buffer(body.isTextual() ? body.asText() : body.toString());
    }

    private static void readAttributes(JsonNode attributes, HttpExchange ctx) {
        attributes.properties().forEach(attribute -> ctx.setAttribute(attribute.getKey(), MAPPER.convertValue(attribute.getValue(), Object.class)));
    }

    private static ObjectNode describe(String method, String path, HttpHeaders headers, Buffer body) {
        ObjectNode described = MAPPER.createObjectNode();
        if (method != null) {
            described.put("method", method).put("path", path);
        }
        described.set("headers", toJson(headers.toListValuesMap()));
        described.put("body", body == null ? null : body.toString());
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
