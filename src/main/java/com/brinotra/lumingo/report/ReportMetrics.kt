package com.brinotra.lumingo.report

/**
 * Runtime metrics a report carries in its labeled lines. A field the report did not carry stays 0.
 *
 * It is an overlay on [Analysis] (a display concern, not tree data), so the engine-independent model
 * stays free of throughput fields.
 */
class ReportMetrics {
    /** The `profile backend` identity, or "" when absent. */
    var backendIdentity: String = ""

    /** The NN rate read before the `positions/s` label. */
    var positionsPerSecond: Double = 0.0

    /** The average NN rate, read before the `avg` label. */
    var positionsPerSecondAvg: Double = 0.0

    /** The last-window NN rate, read before the `last` label. */
    var positionsPerSecondLast: Double = 0.0

    /** The last-window span in seconds, read after the `last` label. */
    var windowSeconds: Double = 0.0

    /** The visits/s rate, read before the `visits/s` label. */
    var visitsPerSecond: Double = 0.0
}
