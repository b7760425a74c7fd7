package com.tm.common.aggregation;

import com.tm.json.JsonBuildable;

/**
 * Key of one group of an Aggregator: items whose keys are equal fall into the same group, and the
 * key writes itself into the group's report entry.
 */
public abstract class AggregationKey implements JsonBuildable {

    /**
     * Abstract so that every key defines equality; with identity equality, each item would form a
     * group of its own.
     */
    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
