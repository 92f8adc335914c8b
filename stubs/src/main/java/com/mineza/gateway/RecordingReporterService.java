// Stand-in for the gateway's reporter service: keeps the reports it is handed, for the gateway stand-in to print.
package com.mineza.gateway;

import io.gravitee.gateway.report.ReporterService;
import io.gravitee.reporter.api.v4.report.DecisionReport;

import java.util.ArrayList;
import java.util.List;

class RecordingReporterService implements ReporterService {

    private final List<DecisionReport> reports = new ArrayList<>();

    @Override
    public synchronized void report(DecisionReport report) {
        reports.add(report);
    }

    /** The reports handed since the last call. */
    synchronized List<DecisionReport> drain() {
        List<DecisionReport> drained = List.copyOf(reports);
        reports.clear();
        return drained;
    }
}
