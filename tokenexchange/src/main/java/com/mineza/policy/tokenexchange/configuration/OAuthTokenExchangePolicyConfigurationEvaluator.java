package com.mineza.policy.tokenexchange.configuration;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

/**
 * Evaluates, per request, the settings that may hold {@code {#…}} expressions: the subject and actor tokens
 * and their types, the resource, the audience, the scopes, the requested token type and the inline connection
 * settings. The policy's own configuration is left untouched.
 */
public class OAuthTokenExchangePolicyConfigurationEvaluator {

    private final OAuthTokenExchangePolicyConfiguration configuration;

    public OAuthTokenExchangePolicyConfigurationEvaluator(OAuthTokenExchangePolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    /** A copy of the configuration with its expressions evaluated on the request. */
    public Single<OAuthTokenExchangePolicyConfiguration> eval(BaseExecutionContext ctx) {
        return Single.fromCallable(() -> {
            TemplateEngine templateEngine = ctx.getTemplateEngine();
            OAuthTokenExchangePolicyConfiguration evaluated = new OAuthTokenExchangePolicyConfiguration();
            evaluated.setConnectionMode(configuration.getConnectionMode());
            evaluated.setOauth2Resource(configuration.getOauth2Resource());
            evaluated.setTokenEndpoint(eval(templateEngine, configuration.getTokenEndpoint()));
            evaluated.setClientId(eval(templateEngine, configuration.getClientId()));
            evaluated.setClientSecret(eval(templateEngine, configuration.getClientSecret()));
            evaluated.setUseClientAuthorizationHeader(configuration.isUseClientAuthorizationHeader());
            evaluated.setTrustAll(configuration.isTrustAll());
            evaluated.setVerifyHost(configuration.isVerifyHost());
            evaluated.setUseSystemProxy(configuration.isUseSystemProxy());
            evaluated.setConnectTimeout(configuration.getConnectTimeout());
            evaluated.setRequestTimeout(configuration.getRequestTimeout());
            evaluated.setResource(eval(templateEngine, configuration.getResource()));
            evaluated.setAudience(eval(templateEngine, configuration.getAudience()));
            List<String> scopes = configuration.getScopes();
            evaluated.setScopes(scopes == null ? null : scopes.stream().map(scope -> eval(templateEngine, scope)).toList());
            evaluated.setRequestedTokenType(eval(templateEngine, configuration.getRequestedTokenType()));
            evaluated.setSubjectToken(eval(templateEngine, configuration.getSubjectToken()));
            evaluated.setSubjectTokenType(eval(templateEngine, configuration.getSubjectTokenType()));
            evaluated.setActorToken(eval(templateEngine, configuration.getActorToken()));
            evaluated.setActorTokenType(eval(templateEngine, configuration.getActorTokenType()));
            evaluated.setWriteAuthorizationHeader(configuration.isWriteAuthorizationHeader());
            evaluated.setAuthorizationHeader(configuration.getAuthorizationHeader());
            return evaluated;
        });
    }

    /** A value holding an expression, evaluated; any other value as it is. */
    private static String eval(TemplateEngine templateEngine, String value) {
        return value == null || !value.contains("{#") ? value : templateEngine.evalNow(value, String.class);
    }
}
