// Stand-in for the gateway reporter's per-exchange metrics: error key and message, additional metrics.
package io.gravitee.reporter.api.v4.metric;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Metrics {

    private String errorKey;
    private String errorMessage;
    private Collection<AdditionalMetric> additionalMetrics = new ArrayList<>();

    public void putAdditionalKeywordMetric(String name, String value) {
        additionalMetrics.add(new AdditionalMetric.KeywordMetric(name, value));
    }

    public void putAdditionalMetric(String name, long value) {
        additionalMetrics.add(new AdditionalMetric.LongMetric(name, value));
    }
}
