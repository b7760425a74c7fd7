package com.tm.common.aggregation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups items by the key their source gives them. Each aggregate call replaces the groups of
 * the previous one.
 */
public class Aggregator<T> {

    /**
     * Gives each item its key and names what the keys group by.
     */
    public interface AggregatorSource<T> {
        AggregationKey toKey(T item);

        AggregationType getType();
    }

    private final AggregatorSource<T> source;
    private HashMap<AggregationKey, List<T>> aggregates = new HashMap<>();

    public Aggregator(AggregatorSource<T> source) {
        this.source = source;
    }

    /**
     * Items keep their order within a group; a null list leaves no groups.
     */
    public void aggregate(List<T> items) {
        aggregates = new HashMap<>();
        if (items == null) {
            return;
        }
        for (T item : items) {
            AggregationKey key = source.toKey(item);
            List<T> group = aggregates.get(key);
            if (group == null) {
                group = new ArrayList<>();
                aggregates.put(key, group);
            }
            group.add(item);
        }
    }

    public AggregatorSource<T> getSource() {
        return source;
    }

    public HashMap<AggregationKey, List<T>> getAggregates() {
        return aggregates;
    }
}
