package com.mineza.policy.authzpdpauthzen.handlers;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;
import com.mineza.policy.authzpdpauthzen.params.EvalParams;
import com.mineza.policy.authzpdpauthzen.params.EvalWireBuilder;
import com.mineza.policy.authzpdpauthzen.utils.JsonPaths;
import com.jayway.jsonpath.DocumentContext;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookup over the fields of a request body or of one batch item.
 * - top-level (of / topLevelOf): fields read directly, no fallback.
 * - item (item): item fields fall back to the parent body's fields.
 *
 * <p>
 * requireContainerObjects rejects a configured path whose first hop carries a present
 * non-object value, so such a body fails with an invalid-field error.
 */
final class BodyFields {

    /** Batch key excluded from the top-level body. */
    private static final String EVALUATIONS = "evaluations";

    /**
     * json is kept beside document because key presence and first-hop type checks read the raw
     * object, while path reads go through the parsed document.
     */
    private final JsonObject json;

    private final DocumentContext document;

    /** Parent defaults for batch items; null for top-level (no fallback). */
    private final DocumentContext defaults;

    /** Display path of this item, prepended to error messages; empty for top-level. */
    private final String prefix;

    private BodyFields(JsonObject json, DocumentContext document, DocumentContext defaults, String prefix) {
        this.json = json;
        this.document = document;
        this.defaults = defaults;
        this.prefix = prefix;
    }

    /** Every field read from {@code json} directly, no fallback. */
    static BodyFields of(JsonObject json) {
        return new BodyFields(json, JsonPaths.parse(json), null, "");
    }

    /** Top-level fields: the root with the {@code evaluations} key excluded. */
    static BodyFields topLevelOf(JsonObject root) {
        // The members are copied so that removing the batch key leaves the caller's root
        // untouched, since getMap exposes the object's own map. The copy keeps key order.
        Map<String, Object> members = new LinkedHashMap<>(root.getMap());
        members.remove(EVALUATIONS);
        JsonObject topLevel = new JsonObject(members);
        return new BodyFields(topLevel, JsonPaths.parse(topLevel), null, "");
    }

    /** Batch item fields, falling back to this instance's fields; errors prefixed with {@code itemPrefix}. */
    BodyFields item(JsonObject item, String itemPrefix) {
        // The fallback is this instance's document, not its defaults, so an item falls back to its
        // parent only, one level deep.
        return new BodyFields(item, JsonPaths.parse(item), document, itemPrefix);
    }

    /**
     * Every configured path with more than one segment whose top-level hop carries a present
     * value must have an object there.
     */
    private void requireContainerObjects(AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping)
            throws InvalidBodyException {
        for (String path : mapping.paths()) {
            List<String> segments = JsonPaths.segmentsOf(path);
            // A single-segment path has no container hop; its value's type is checked by the field
            // rules instead.
            if (segments.size() < 2) {
                continue;
            }
            // Only the first hop is checked; a non-object deeper in the path is not rejected here.
            Object value = json.getValue(segments.get(0));
            if (value != null && !(value instanceof JsonObject)) {
                throw FieldRules.invalid(prefix + segments.get(0), "must be an object");
            }
        }
    }

    /**
     * Strict extraction of the five required string fields and the four optional objects:
     * requireContainerObjects guard, then type checks. Type errors fail with the offending field path.
     */
    EvalParams evalParams(String requestId, AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping)
            throws InvalidBodyException {
        // This guard must run first. Otherwise reading "subject.id" where subject is a string
        // reads as null and reports a missing field instead of "subject must be an object".
        requireContainerObjects(mapping);
        String subjectType = FieldRules.requireType(readRequired(mapping.getSubjectTypePath()),
                display(mapping.getSubjectTypePath()));
        String subjectId = FieldRules.requireString(readRequired(mapping.getSubjectIdPath()),
                display(mapping.getSubjectIdPath()));
        String action = FieldRules.requireString(readRequired(mapping.getActionPath()),
                display(mapping.getActionPath()));
        String resourceType = FieldRules.requireType(readRequired(mapping.getResourceTypePath()),
                display(mapping.getResourceTypePath()));
        String resourceId = FieldRules.requireString(readRequired(mapping.getResourceIdPath()),
                display(mapping.getResourceIdPath()));
        Map<String, Object> subjectProperties = optionalObject(mapping.getSubjectPropertiesPath());
        Map<String, Object> actionProperties = optionalObject(mapping.getActionPropertiesPath());
        Map<String, Object> resourceProperties = optionalObject(mapping.getResourcePropertiesPath());
        // This is copied into a mutable map because optionalObject returns either the body's own
        // map or an immutable Map.of(). Removing keys from those would change the request body or
        // throw.
        Map<String, Object> context = new HashMap<>(optionalObject(mapping.getContextPath()));
        // Batch-envelope keys supplied by the client are not PDP context.
        EvalWireBuilder.CLIENT_SUPPLIED_BATCH_KEYS.forEach(context::remove);

        return new EvalParams(requestId, subjectType, subjectId, subjectProperties, action, actionProperties,
                resourceType, resourceId, resourceProperties, context);
    }

    /**
     * Type-check the present fields without requiring any of them.
     */
    void requireTypesOfPresentFields(AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping)
            throws InvalidBodyException {
        requireContainerObjects(mapping);
        for (String path : Arrays.asList(mapping.getSubjectTypePath(), mapping.getResourceTypePath())) {
            Object value = read(path);
            if (value != null) {
                FieldRules.requireType(value, display(path));
            }
        }
        for (String path : Arrays.asList(mapping.getSubjectIdPath(), mapping.getActionPath(),
                mapping.getResourceIdPath())) {
            Object value = read(path);
            if (value != null) {
                FieldRules.requireString(value, display(path));
            }
        }
        // The results are discarded; these calls run only for their check, which throws when a
        // present value is not an object.
        optionalObject(mapping.getSubjectPropertiesPath());
        optionalObject(mapping.getActionPropertiesPath());
        optionalObject(mapping.getResourcePropertiesPath());
        optionalObject(mapping.getContextPath());
    }

    private Object read(String path) {
        if (defaults == null) {
            return JsonPaths.readPath(document, path);
        }
        // Chosen per top-level key: a present key, even with a null value, is read from the item
        // and does not fall through to the defaults.
        List<String> segments = JsonPaths.segmentsOf(path);
        if (segments.isEmpty()) { // a path without segments reads the item, then the defaults
            Object own = JsonPaths.readPath(document, path);
            return own != null ? own : JsonPaths.readPath(defaults, path);
        }
        // For example, with item {"action":{"name":"x"}}, a read of subject.type goes to the
        // defaults because the item has no "subject" key.
        return JsonPaths.readPath(json.containsKey(segments.get(0)) ? document : defaults, path);
    }

    /**
     * Required-field read: null means missing for requireString/requireType, so a JSON-null item
     * value falls through to the parent defaults. Optional objects are read via read() only.
     */
    private Object readRequired(String path) {
        Object value = read(path);
        // At top level (defaults null) a null is returned as is, and the field rules report it as
        // missing.
        return value != null || defaults == null ? value : JsonPaths.readPath(defaults, path);
    }

    private Map<String, Object> optionalObject(String path) throws InvalidBodyException {
        return FieldRules.optionalObject(read(path), display(path));
    }

    private String display(String path) {
        return prefix + JsonPaths.displayPathOf(path);
    }
}
