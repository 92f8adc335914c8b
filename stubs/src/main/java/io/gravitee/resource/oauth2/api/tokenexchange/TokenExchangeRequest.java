// Stand-in for the gateway's OAuth2 token-exchange request (RFC 8693 parameters).
package io.gravitee.resource.oauth2.api.tokenexchange;

import lombok.Getter;

@Getter
public final class TokenExchangeRequest {

    private final String subjectToken;
    private final String subjectTokenType;
    private String resource;
    private String audience;
    private String scope;
    private String requestedTokenType;
    private String actorToken;
    private String actorTokenType;

    private TokenExchangeRequest(String subjectToken, String subjectTokenType) {
        this.subjectToken = subjectToken;
        this.subjectTokenType = subjectTokenType;
    }

    public static Builder builder(String subjectToken, String subjectTokenType) {
        return new Builder(new TokenExchangeRequest(subjectToken, subjectTokenType));
    }

    public static final class Builder {

        private final TokenExchangeRequest request;

        private Builder(TokenExchangeRequest request) {
            this.request = request;
        }

        public Builder resource(String resource) {
            request.resource = resource;
            return this;
        }

        public Builder audience(String audience) {
            request.audience = audience;
            return this;
        }

        public Builder scope(String scope) {
            request.scope = scope;
            return this;
        }

        public Builder requestedTokenType(String requestedTokenType) {
            request.requestedTokenType = requestedTokenType;
            return this;
        }

        public Builder actorToken(String actorToken, String actorTokenType) {
            request.actorToken = actorToken;
            request.actorTokenType = actorTokenType;
            return this;
        }

        public TokenExchangeRequest build() {
            return request;
        }
    }
}
