// Stand-in for the gateway's rate-limit key factory: builds the counter key of an exchange.
package io.gravitee.ratelimit;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

public class KeyFactory {

    private final String namespace;

    public KeyFactory(String namespace) {
        this.namespace = namespace;
    }

    /**
     * namespace:custom key when the key alone is used, otherwise namespace:api:plan:subscription:custom key,
     * the custom key evaluated on the exchange.
     */
    public Single<String> createRateLimitKey(BaseExecutionContext ctx, KeyConfiguration configuration) {
        String key = configuration.getKey();
        Maybe<String> custom = key == null || key.isBlank() ? Maybe.empty() : ctx.getTemplateEngine().eval(key, String.class);
        return custom
            .defaultIfEmpty("")
            .map(evaluated -> {
                if (configuration.isUseKeyOnly() && !evaluated.isEmpty()) {
                    return namespace + ":" + evaluated;
                }
                return String.join(
                    ":",
                    namespace,
                    attribute(ctx, "gravitee.attribute.api"),
                    attribute(ctx, "gravitee.attribute.plan"),
                    attribute(ctx, "gravitee.attribute.subscription"),
                    evaluated
                );
            });
    }

    private static String attribute(BaseExecutionContext ctx, String name) {
        Object value = ctx.getAttribute(name);
        return value == null ? "" : value.toString();
    }
}
