package com.mineza.policy.authzpdpauthzen.handlers;

import io.gravitee.gateway.api.buffer.Buffer;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.math.BigDecimal;

/** Shared request-body helpers: the one decode/error pair and the page limit rule. */
final class RequestBodies {

    private RequestBodies() {}

    /** Decode an already-buffered body; empty or invalid JSON fails with the client message. */
    static JsonObject decode(Buffer buffer) throws InvalidBodyException {
        // A null buffer and a zero-length buffer fail with the same message.
        if (buffer == null || buffer.length() == 0) {
            throw new InvalidBodyException("request body is required");
        }
        try {
            return new JsonObject(buffer.toString());
        } catch (DecodeException e) {
            throw new InvalidBodyException("request body is not valid JSON");
        }
    }

    /**
     * Strict non-negative integer from the number's exact decimal value: 2.0 counts; 2.5,
     * negatives, NaN, Infinity and non-numbers are rejected. Values above Integer.MAX_VALUE
     * clamp to it.
     */
    static int pageLimit(Object limit) throws InvalidBodyException {
        BigDecimal value = limit instanceof Number n ? decimal(n) : null;
        // stripTrailingZeros makes 2.0 scale 0, so it passes, while 2.50 becomes 2.5 with scale 1
        // and is rejected. 100 becomes 1E+2 with scale -2, which also passes.
        if (value == null || value.signum() < 0 || value.stripTrailingZeros().scale() > 0) {
            throw FieldRules.invalid("page.limit", "must be a non-negative integer");
        }
        // The clamp happens before intValue, so 3000000000 becomes 2147483647 instead of wrapping
        // to a negative number.
        return value.min(BigDecimal.valueOf(Integer.MAX_VALUE)).intValue();
    }

    /**
     * Exact decimal value of a number from its string form; null when that form is not a
     * decimal (NaN/Infinity).
     */
    private static BigDecimal decimal(Number number) {
        try {
            // A Double prints as "2.0" or "1.0E10", and both parse. NaN and Infinity print as
            // words and throw.
            return new BigDecimal(number.toString());
        } catch (NumberFormatException e) {
            return null; // NaN/Infinity
        }
    }
}
