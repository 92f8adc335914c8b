// Stand-in for the gateway's OAuth2 resource: an authorization server the policies talk to.
package io.gravitee.resource.oauth2.api;

import io.gravitee.resource.oauth2.api.tokenexchange.TokenExchangeRequest;
import io.gravitee.resource.oauth2.api.tokenexchange.TokenExchangeResponse;

import java.util.function.Consumer;

public interface OAuth2Resource<C> {
    /** Performs an RFC 8693 token exchange; the handler gets the response, successful or not. */
    void tokenExchange(TokenExchangeRequest request, Consumer<TokenExchangeResponse> handler);
}
