package com.mineza.policy.authzpdpauthzen.handlers;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;
import com.mineza.policy.authzpdpauthzen.params.EvalWireBuilder;
import com.mineza.policy.authzpdpauthzen.report.AuthzDecisionReportFactory;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * AuthZEN resource / subject / action search against the PDP search consumer.
 * The three search types differ only in which field of the request body is
 * omitted, so a single handler is parameterized on the search type.
 *
 * <p>The handler maps between two contracts:
 *
 * <ul>
 * <li>AuthZEN body (request): {@code subject}, {@code action}, {@code resource},
 * {@code context}, {@code page}</li>
 * <li>PDP wire (request): {@code version, searchType, subject, action, resource, context, page}</li>
 * </ul>
 *
 * The response shape is uniform across all three search types.
 *
 * <p><b>Metrics:</b> search requests stamp additional metrics via
 * {@code Metrics.putAdditionalKeywordMetric}/{@code putAdditionalMetric}:
 * {@code keyword_authz_search-type} plus, when present in the request,
 * subject-type / subject-id / action / resource-type / resource-id,
 * and {@code int_authz_result-count} on success. Context is not stamped.
 */
public class SearchHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(SearchHandler.class);

    /** Version of the search body sent to the PDP. */
    private static final int WIRE_VERSION_V2 = 2;

    /**
     * Self-sourced {@code caller} context value on the search wire. Client-supplied
     * gateway-owned keys are stripped by
     * {@link EvalWireBuilder#GATEWAY_OWNED_CONTEXT_KEYS} first.
     */
    private static final String CALLER = "authzen";

    public enum SearchType {
        SUBJECT,
        RESOURCE,
        ACTION
    }

    private final AuthzPdpAuthzenPolicyConfiguration configuration;

    private final Vertx vertx;

    private final SearchType searchType;

    /**
     * @param configuration policy configuration (eval timeout, etc.); a default one when null
     * @param vertx         Vert.x instance used for event-bus request/reply to
     *                      the PDP's search consumer
     * @param searchType    which search this handler represents.
     *                      Selects both the PDP request body shape and which
     *                      fields of the AuthZEN body are required.
     */
    public SearchHandler(AuthzPdpAuthzenPolicyConfiguration configuration, Vertx vertx, SearchType searchType) {
        this.configuration = configuration != null ? configuration : new AuthzPdpAuthzenPolicyConfiguration();
        this.vertx = vertx;
        if (searchType == null) {
            throw new IllegalArgumentException("searchType is required");
        }
        this.searchType = searchType;
    }

    /**
     * Handle the HTTP request: parse the AuthZEN body, stamp the metrics,
     * forward to the PDP, and render exactly one response - 200 with
     * {@code {"page":{...},"results":[...]}} on success, 400 on an invalid body,
     * or the mapped failure status when the PDP call fails.
     */
    public Completable handle(HttpPlainExecutionContext ctx) {
        // One response at the end: error paths carry their status as a value,
        // success carries the 200 body.
        Metrics metrics = ctx.metrics();
        // search-type lands on every search request, including failed ones.
        stampKeywordMetric(metrics, "keyword_authz_search-type", searchType.name().toLowerCase(Locale.ROOT));
        return ctx.request().bodyOrEmpty().flatMapCompletable(buffer -> {
            SearchRequest parsed;
            try {
                parsed = parseBody(buffer);
            } catch (InvalidBodyException e) {
                return AuthzenResponses.error(ctx, 400, e.getMessage());
            }
            stampSearchRequestMetrics(metrics, parsed);
            JsonObject wire = buildSearchWire(parsed, ctx);

            return sendToPdp(wire)
                .map(reply -> {
                    JsonObject body = toResponseBody(reply);
                    stampResultCount(metrics, body);
                    return Outcome.ok(body);
                }).onErrorReturn(t -> {
                    FailureMapping mapping = mapFailure(t);
                    // cause folded into the message
                    ctx
                        .withLogger(log)
                        .warn(
                            "search PDP call failed: type={} status={} reason={} cause={}", searchType,
                            mapping.status(), mapping.reason(), t.getClass().getName() + ": " + t.getMessage()
                        );
                    return Outcome.error(mapping.status(), mapping.reason());
                })
                .flatMapCompletable(outcome -> outcome.ok()
                    ? AuthzenResponses.ok(ctx, outcome.body())
                    : AuthzenResponses.error(ctx, outcome.status(), outcome.reason()));
        });
    }

    /**
     * Request/reply to the PDP search consumer, with the configured eval timeout
     * as send timeout.
     */
    private Single<Message<JsonObject>> sendToPdp(JsonObject body) {
        DeliveryOptions opts = new DeliveryOptions().setSendTimeout(configuration.getEvalTimeoutMs());
        return Single.fromCompletionStage(
            vertx
                .eventBus()
                .<JsonObject>request("service:authz-pdp:search", body, opts)
                .toCompletionStage()
        );
    }

    /**
     * Build the AuthZEN-shaped response body from the PDP reply. The page is
     * copied and {@code next_token} defaults to the empty string when it is not
     * a string. {@code results} is forwarded unmodified.
     */
    private JsonObject toResponseBody(Message<JsonObject> reply) {
        JsonObject body = reply.body() == null ? new JsonObject() : reply.body();
        JsonArray results = body.getJsonArray("results", new JsonArray());
        JsonObject page = body.getJsonObject("page", new JsonObject()).copy();
        if (!(page.getValue("next_token") instanceof String)) {
            page.put("next_token", "");
        }
        return new JsonObject().put("page", page).put("results", results);
    }

    /**
     * HTTP-mapped failure decision: (status, client message). NO_HANDLERS and a
     * 503 recipient failure map to 503 pdp_unavailable, a timeout to 503
     * search_timeout, a 400 recipient failure to 400 with the reply message;
     * everything else is 503 search_failed.
     */
    private static FailureMapping mapFailure(Throwable t) {
        if (t instanceof ReplyException re) {
            if (re.failureType() == ReplyFailure.NO_HANDLERS) {
                return new FailureMapping(503, "pdp_unavailable");
            }
            if (re.failureType() == ReplyFailure.TIMEOUT) {
                return new FailureMapping(503, "search_timeout");
            }
            if (re.failureType() == ReplyFailure.RECIPIENT_FAILURE) {
                int code = re.failureCode();
                if (code == 503) {
                    return new FailureMapping(503, "pdp_unavailable");
                }
                if (code == 400) {
                    String reason = re.getMessage();
                    return new FailureMapping(400, reason == null || reason.isBlank() ? "bad_request" : reason);
                }
                return new FailureMapping(503, "search_failed");
            }
        }
        return new FailureMapping(503, "search_failed");
    }

    private record FailureMapping(int status, String reason) {}

    private record Outcome(boolean ok, int status, JsonObject body, String reason) {
        static Outcome ok(JsonObject body) {
            return new Outcome(true, 200, body, null);
        }

        static Outcome error(int status, String reason) {
            return new Outcome(false, status, null, reason);
        }
    }

    /** Null/blank-safe put. */
    private static void putIfPresent(JsonObject target, String key, String value) {
        if (value != null && !value.isBlank()) {
            target.put(key, value);
        }
    }

    /**
     * Search-request dimensions: subject-type / subject-id / action /
     * resource-type / resource-id, each only when present. result-count lands
     * on success only and is stamped separately.
     */
    private static void stampSearchRequestMetrics(Metrics metrics, SearchRequest parsed) {
        stampKeywordMetric(metrics, "keyword_authz_subject-type", parsed.subject().getString("type"));
        stampKeywordMetric(metrics, "keyword_authz_subject-id", parsed.subject().getString("id"));
        stampKeywordMetric(metrics, "keyword_authz_action", parsed.action().getString("name"));
        stampKeywordMetric(metrics, "keyword_authz_resource-type", parsed.resource().getString("type"));
        stampKeywordMetric(metrics, "keyword_authz_resource-id", parsed.resource().getString("id"));
    }

    /** Stamp {@code int_authz_result-count} from the success response body. */
    private static void stampResultCount(Metrics metrics, JsonObject body) {
        if (metrics == null) {
            return;
        }
        JsonArray results = body.getJsonArray("results", new JsonArray());
        metrics.putAdditionalMetric("int_authz_result-count", results.size());
    }

    /** Blank/null values are skipped - the metrics never carry empty values. */
    private static void stampKeywordMetric(Metrics metrics, String key, String value) {
        if (metrics == null || value == null || value.isBlank()) {
            return;
        }
        metrics.putAdditionalKeywordMetric(key, value);
    }

    /**
     * Build the PDP wire body: the client context with
     * {@link EvalWireBuilder#GATEWAY_OWNED_CONTEXT_KEYS} stripped, plus the
     * self-sourced {@code caller} and the environmentId/organizationId/apiId
     * taken from the execution context attributes.
     */
    private JsonObject buildSearchWire(SearchRequest req, HttpPlainExecutionContext ctx) {
        JsonObject context = req.context() == null ? new JsonObject() : req.context().copy();
        EvalWireBuilder.GATEWAY_OWNED_CONTEXT_KEYS.forEach(context::remove);
        context.put("caller", CALLER);
        putIfPresent(context, "environmentId",
            AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.environment"));
        putIfPresent(context, "organizationId",
            AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.organization"));
        putIfPresent(context, "apiId", AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.api"));

        // An empty `action` on search-by-action - there is no client action to forward.
        JsonObject wire = new JsonObject()
            .put("version", WIRE_VERSION_V2)
            .put("searchType", searchType.name())
            .put("subject", req.subject())
            .put("resource", req.resource())
            .put("context", context)
            .put("page", req.page());
        if (searchType == SearchType.ACTION) {
            wire.put("action", new JsonObject());
        } else {
            wire.put("action", req.action());
        }
        return wire;
    }

    /**
     * The parsed AuthZEN search body, ready to map onto the PDP wire shape.
     * {@code page} is already in wire form: {@link #toWirePage} renames the
     * client's limit/token to size/next_token. The sections default to empty
     * {@link JsonObject}s when the client omits them.
     */
    record SearchRequest(JsonObject subject, JsonObject action, JsonObject resource, JsonObject context,
            JsonObject page) {}

    /**
     * Parses + validates the AuthZEN search body. Unknown fields are tolerated;
     * the field being searched for (subject.id, action.name, or resource.id) is
     * not required, and the action is ignored on search-by-action.
     */
    SearchRequest parseBody(Buffer buffer) throws InvalidBodyException {
        JsonObject root = RequestBodies.decode(buffer);

        JsonObject subject = objectOrEmpty(root, "subject");
        JsonObject action = searchType == SearchType.ACTION ? new JsonObject() : objectOrEmpty(root, "action");
        JsonObject resource = objectOrEmpty(root, "resource");
        JsonObject context = objectOrEmpty(root, "context");
        JsonObject page = objectOrEmpty(root, "page");
        JsonObject wirePage = toWirePage(page);

        validate(subject, action, resource);
        return new SearchRequest(subject, action, resource, context, wirePage);
    }

    /** Client page (limit or size, token or next_token) to wire page (size, next_token). */
    private static JsonObject toWirePage(JsonObject page) throws InvalidBodyException {
        JsonObject wirePage = new JsonObject();
        Object limit = page.containsKey("limit") ? page.getValue("limit") : page.getValue("size");
        if (limit != null) {
            wirePage.put("size", RequestBodies.pageLimit(limit));
        }
        Object token = page.containsKey("token") ? page.getValue("token") : page.getValue("next_token");
        if (token != null) {
            if (!(token instanceof String tokenValue)) {
                throw new InvalidBodyException("invalid field: page.token must be a string");
            }
            if (!tokenValue.isEmpty()) {
                wirePage.put("next_token", tokenValue);
            }
        }
        return wirePage;
    }

    /**
     * Strict body validation, delegated to {@link FieldRules}. The types are
     * always required; of subject.id, action.name and resource.id, the one this
     * search type looks for is not required.
     */
    private void validate(JsonObject subject, JsonObject action, JsonObject resource) throws InvalidBodyException {
        FieldRules.requireType(subject.getValue("type"), "subject.type");
        if (searchType != SearchType.SUBJECT) {
            FieldRules.requireString(subject.getValue("id"), "subject.id");
        }
        if (searchType != SearchType.ACTION) {
            FieldRules.requireString(action.getValue("name"), "action.name");
        }
        FieldRules.requireType(resource.getValue("type"), "resource.type");
        if (searchType != SearchType.RESOURCE) {
            FieldRules.requireString(resource.getValue("id"), "resource.id");
        }
        FieldRules.optionalObject(subject.getValue("properties"), "subject.properties");
        FieldRules.optionalObject(action.getValue("properties"), "action.properties");
        FieldRules.optionalObject(resource.getValue("properties"), "resource.properties");
    }

    private static JsonObject objectOrEmpty(JsonObject root, String key) throws InvalidBodyException {
        Object value = root.getValue(key);
        if (value == null) {
            return new JsonObject();
        }
        if (value instanceof JsonObject object) {
            return object;
        }
        throw FieldRules.invalid(key, "must be an object");
    }
}
