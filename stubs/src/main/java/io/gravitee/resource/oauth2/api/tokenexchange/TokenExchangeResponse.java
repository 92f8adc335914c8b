// Stand-in for the gateway's OAuth2 token-exchange response: the issued token, or why the exchange failed.
package io.gravitee.resource.oauth2.api.tokenexchange;

import lombok.Getter;

@Getter
public final class TokenExchangeResponse {

    private String accessToken;
    private String issuedTokenType;
    private String tokenType;
    private Long expiresIn;
    private String scope;
    private String refreshToken;
    private Throwable throwable;

    private TokenExchangeResponse() {}

    public static Builder builder(String accessToken, String issuedTokenType, String tokenType) {
        TokenExchangeResponse response = new TokenExchangeResponse();
        response.accessToken = accessToken;
        response.issuedTokenType = issuedTokenType;
        response.tokenType = tokenType;
        return new Builder(response);
    }

    /** A failed exchange. */
    public static TokenExchangeResponse failure(Throwable throwable) {
        TokenExchangeResponse response = new TokenExchangeResponse();
        response.throwable = throwable;
        return response;
    }

    public boolean isSuccess() {
        return throwable == null;
    }

    public static final class Builder {

        private final TokenExchangeResponse response;

        private Builder(TokenExchangeResponse response) {
            this.response = response;
        }

        public Builder expiresIn(long expiresIn) {
            response.expiresIn = expiresIn;
            return this;
        }

        public Builder scope(String scope) {
            response.scope = scope;
            return this;
        }

        public Builder refreshToken(String refreshToken) {
            response.refreshToken = refreshToken;
            return this;
        }

        public TokenExchangeResponse build() {
            return response;
        }
    }
}
