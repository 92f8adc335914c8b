// Stand-in for the gateway's reporter service: where policies hand the reports they make.
package io.gravitee.gateway.report;

import io.gravitee.reporter.api.v4.report.DecisionReport;

public interface ReporterService {
    void report(DecisionReport report);
}
