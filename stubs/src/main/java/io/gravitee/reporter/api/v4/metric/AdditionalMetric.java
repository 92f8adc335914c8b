// Stand-in for the gateway reporter's additional metrics: named values reported with an exchange.
package io.gravitee.reporter.api.v4.metric;

public sealed interface AdditionalMetric permits AdditionalMetric.LongMetric, AdditionalMetric.KeywordMetric {
    String name();

    Object value();

    record LongMetric(String name, Long value) implements AdditionalMetric {}

    record KeywordMetric(String name, String value) implements AdditionalMetric {}
}
