package com.tm.common.aggregation;

/**
 * What an Aggregator groups by; the name is written as the "type" of an aggregate report.
 */
public enum AggregationType {
    /**
     * The names are written into reports, so renaming one changes the output.
     */
    PACKAGE_DAY_HOUR("package_day_hour"),
    DAY_HOUR("day_hour"),
    CELL_NETWORK_TYPE("cell_network_type");

    private final String name;

    AggregationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
