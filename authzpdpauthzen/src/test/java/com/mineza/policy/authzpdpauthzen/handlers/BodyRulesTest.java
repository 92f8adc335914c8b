/*
 * Checks the input rules of the AuthZEN handlers by calling them directly, without any HTTP round
 * trip. Single fields, per-item fallback in batch bodies, page limits and body decoding are each
 * refused through an InvalidBodyException, and each test pins the exact message text. The last
 * test checks how event-bus failures are reduced to a small set of reason strings and when a
 * failure counts as a missing snapshot.
 */
package com.mineza.policy.authzpdpauthzen.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration.BodyMapping;
import com.mineza.policy.authzpdpauthzen.params.EvalParams;

import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The body rules and failure mapping the AuthZEN endpoints rest on. */
class BodyRulesTest {

    /**
     * Runs the executable and requires it to throw InvalidBodyException. assertThrows fails the
     * test on any other exception type or on a normal return, so each assertion compares only the
     * message wording.
     */
    private static String refusal(org.junit.jupiter.api.function.Executable executable) {
        return assertThrows(InvalidBodyException.class, executable).getMessage();
    }

    @Test
    void fieldRulesTellMissingFromMistyped() throws Exception {
        // A null value is reported as missing while a non-string such as 7 is reported as
        // mistyped. Both messages name the field by the path string passed in.
        assertEquals("missing required field: subject.id", refusal(() -> FieldRules.requireString(null, "subject.id")));
        assertEquals("invalid field: subject.id must be a string", refusal(() -> FieldRules.requireString(7, "subject.id")));
        // A whitespace-only value is refused as blank, so a single space counts as no type.
        assertEquals("invalid field: resource.type must not be blank", refusal(() -> FieldRules.requireType(" ", "resource.type")));
        assertEquals("invalid field: context must be an object", refusal(() -> FieldRules.optionalObject("x", "context")));
        // An absent optional object is not an error and reads as an empty map; only a present
        // non-object value such as "x" is refused.
        assertEquals(Map.of(), FieldRules.optionalObject(null, "context"));
    }

    @Test
    void batchItemsFallBackToTheTopLevelPerKeyAndBatchKeysAreTheGatewaysOwn() throws Exception {
        // The top-level context carries a batchId from the client next to ip; the assertion below
        // expects only ip to survive into the item's parameters.
        JsonObject root = new JsonObject(
            "{\"subject\": {\"type\": \"User\", \"id\": \"alice\"}, \"action\": {\"name\": \"read\"}, \"context\": {\"batchId\": \"forged\", \"ip\": \"1\"},"
                + " \"evaluations\": []}"
        );
        // topLevelOf reads the shared fields once, and item overlays one evaluations entry on
        // them; the prefix passed to item appears in that entry's refusal messages.
        BodyFields topLevel = BodyFields.topLevelOf(root);

        // The item sets subject.id to JSON null and gives no action or context, so subjectId,
        // action and context all come from the top level while the resource comes from the item.
        EvalParams params = topLevel
            .item(new JsonObject("{\"subject\": {\"id\": null}, \"resource\": {\"type\": \"Doc\", \"id\": \"d1\"}}"), "evaluations[0].")
            .evalParams("r", new BodyMapping());
        // a present key is read from the item; a JSON null required value falls back to the top level
        assertEquals("alice", params.subjectId());
        assertEquals("read", params.action());
        // Only ip is left of the top-level context: the client's batchId is not passed on.
        assertEquals(Map.of("ip", "1"), params.context());

        // a container that is not an object is refused, named with the item's prefix
        assertEquals(
            "invalid field: evaluations[1].subject must be an object",
            refusal(() -> topLevel.item(new JsonObject("{\"subject\": \"alice\"}"), "evaluations[1].").evalParams("r", new BodyMapping()))
        );
        // Here subject is present with an empty type, so requireTypesOfPresentFields refuses it
        // under the unprefixed top-level name.
        assertEquals(
            "invalid field: subject.type must not be blank",
            refusal(() -> BodyFields.topLevelOf(new JsonObject("{\"subject\": {\"type\": \"\"}}")).requireTypesOfPresentFields(new BodyMapping()))
        );
    }

    @Test
    void pageLimitsAreNonNegativeIntegersClampedToIntRange() throws Exception {
        // 2.0 is accepted as the integer 2, so a whole number in floating form passes.
        assertEquals(2, RequestBodies.pageLimit(2.0));
        assertEquals(100, RequestBodies.pageLimit(100));
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647) and is clamped to it rather than
        // refused or wrapped around.
        assertEquals(Integer.MAX_VALUE, RequestBodies.pageLimit(3_000_000_000L));
        // A fraction, a negative, NaN and a numeric string all give one message, so the text does
        // not say which rule failed.
        assertEquals("invalid field: page.limit must be a non-negative integer", refusal(() -> RequestBodies.pageLimit(2.5)));
        assertEquals("invalid field: page.limit must be a non-negative integer", refusal(() -> RequestBodies.pageLimit(-1)));
        assertEquals("invalid field: page.limit must be a non-negative integer", refusal(() -> RequestBodies.pageLimit(Double.NaN)));
        assertEquals("invalid field: page.limit must be a non-negative integer", refusal(() -> RequestBodies.pageLimit("3")));
        // A null body gets its own message rather than a field message.
        assertEquals("request body is required", refusal(() -> RequestBodies.decode(null)));
    }

    @Test
    void busFailuresMapToStableReasons() {
        // NO_HANDLERS, meaning nothing is registered at the address, becomes pdp_unavailable,
        // while a timeout gets its own reason.
        assertEquals("pdp_unavailable", PdpEvaluator.failureReason(new ReplyException(ReplyFailure.NO_HANDLERS, "none")));
        assertEquals("evaluation_timeout", PdpEvaluator.failureReason(new ReplyException(ReplyFailure.TIMEOUT, "slow")));
        // A recipient failure is split by its failure code: 503 joins pdp_unavailable, while 500
        // becomes evaluation_failed.
        assertEquals("pdp_unavailable", PdpEvaluator.failureReason(new ReplyException(ReplyFailure.RECIPIENT_FAILURE, 503, "cold")));
        assertEquals("evaluation_failed", PdpEvaluator.failureReason(new ReplyException(ReplyFailure.RECIPIENT_FAILURE, 500, "boom")));
        // An exception that is not a ReplyException falls back to evaluation_failed.
        assertEquals("evaluation_failed", PdpEvaluator.failureReason(new IllegalStateException()));
        // A TIMEOUT carrying code 503 is not reported as no-snapshot, so the code alone does not
        // decide it.
        assertEquals(false, PdpEvaluator.isNoSnapshot(new ReplyException(ReplyFailure.TIMEOUT, 503, "x")));
    }
}
