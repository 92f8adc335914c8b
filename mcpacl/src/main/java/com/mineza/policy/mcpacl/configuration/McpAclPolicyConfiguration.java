package com.mineza.policy.mcpacl.configuration;

import com.mineza.policy.mcpacl.action.Action;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.policy.api.PolicyConfiguration;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Base configuration of the Policy including the different ACLs sets.
 */
@Getter
@Setter
@NoArgsConstructor
public class McpAclPolicyConfiguration implements PolicyConfiguration {

    /**
     * The list of authorizations configured
     */
    private List<Authorization> authorizations;

    /**
     * Checks whether the action is authorized in the context of the {@link McpAclPolicyConfiguration}<br/>
     * Should any {@link Authorization} fail with an exception, it is considered as not authorizing the action.
     *
     * @param action the action to verify
     * @param ctx the {@link HttpPlainExecutionContext} on which the check must be made
     * @return {@code true} if the provided {@code action} is authorized in the context of {@code ctx}.
     *         Otherwise, it will be {@code false}.<br/>
     *         Any issue will also result in {@code false}.
     */
    public boolean isAuthorized(final Action action, final HttpPlainExecutionContext ctx) {
        // With no authorizations configured, every action is denied.
        if (this.authorizations == null || this.authorizations.isEmpty()) {
            return false;
        }
        // The first authorization that grants wins. Order only affects which conditions get
        // evaluated.
        return
            authorizations
                .stream()
                .anyMatch(authorization -> {
                    try {
                        return authorization.isAuthorized(action, ctx);
                    } catch (Exception e) {
                        // A failing authorization counts as a denial, and the remaining
                        // authorizations are still tried.
                        return false;
                    }
                });
    }
}
