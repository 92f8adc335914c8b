// Stand-in for the gateway's HTTP status codes: the ones the policies name.
package io.gravitee.common.http;

public interface HttpStatusCode {
    int INTERNAL_SERVER_ERROR_500 = 500;
}
