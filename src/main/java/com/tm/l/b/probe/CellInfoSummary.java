/*
 * Holds lists of cell IDs and maps of cell and neighbor names and writes them as one text record.
 * serialize writes the smallest primary ID and then every primary ID, does the same for secondary
 * IDs, and then writes each named cell and neighbor as its key, "|" and its name, each item ending
 * with "}". All numbers go through DateUtil.formatTimestamp. The constructor stores the given
 * lists and maps without copying, so later changes by the caller show up in the output; both ID
 * lists must be non-null, since minOf calls isEmpty on them, while the name maps may be null.
 */
package com.tm.l.b.probe;

import com.tm.common.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CellInfoSummary {
    private ArrayList<Long> cellIds;
    private ArrayList<Long> secondaryCellIds;
    private HashMap<Long, String> cellNames;
    private HashMap<Long, String> neighborNames;

    CellInfoSummary(ArrayList<Long> cellIds, ArrayList<Long> secondaryCellIds, HashMap<Long, String> cellNames, HashMap<Long, String> neighborNames) {
        this.cellIds = cellIds;
        this.secondaryCellIds = secondaryCellIds;
        this.cellNames = cellNames;
        this.neighborNames = neighborNames;
    }

    public Long getMinCellId() {
        return this.minOf(this.cellIds);
    }

    public Long getMinSecondaryCellId() {
        return this.minOf(this.secondaryCellIds);
    }

    // Smallest value of the list, or -1 for an empty list.
    private Long minOf(List<Long> cellIds) {
        if (!cellIds.isEmpty()) {
            Long min = cellIds.get(0);

            Long id;
            // min is updated in the loop's update clause after each read, so the first element is
            // compared with itself once; for [7, 3, 9] the result is 3.
            for (Iterator iterator = cellIds.iterator(); iterator.hasNext(); min = id < min ? id : min) {
                id = (Long) iterator.next();
            }

            return min;
        } else {
            // serialize treats -1 as "no IDs", so a list whose smallest ID is -1 is not written.
            return -1L;
        }
    }

    public void appendTo(StringBuilder builder) {
        // The record is the serialized body followed by a closing "}".
        builder.append("");
        builder.append(this.serialize());
        builder.append("}");
    }

    private String serialize() {
        StringBuilder sb = new StringBuilder();
        Long minCellId = this.getMinCellId();
        // The primary block is written only when at least one primary ID exists; the minimum comes
        // first, then every ID in list order, the minimum included again.
        if(minCellId != null && minCellId != -1L) {
            sb.append("");
            sb.append(DateUtil.formatTimestamp(minCellId.longValue()));
            sb.append("}");
            for (Long id : this.cellIds) {
                if (id != null) {
                    sb.append("");
                    sb.append(DateUtil.formatTimestamp(id.longValue()));
                    sb.append("}");
                }
            }
        }

        Long minSecondaryCellId = this.getMinSecondaryCellId();
        if(minSecondaryCellId != null && minSecondaryCellId != -1L) {
            sb.append("");
            sb.append(DateUtil.formatTimestamp(minSecondaryCellId.longValue()));
            sb.append("}");
            for (Long id : this.secondaryCellIds) {
                if (id != null) {
                    sb.append("");
                    sb.append(DateUtil.formatTimestamp(id.longValue()));
                    sb.append("}");
                }
            }
        }

        // Entries follow HashMap iteration order, so the order of names in the output is not
        // fixed.
        if(this.cellNames != null && !this.cellNames.isEmpty()) {
            for (Map.Entry<Long, String> entry : this.cellNames.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    sb.append("");
                    sb.append(DateUtil.formatTimestamp(entry.getKey().longValue()));
                    sb.append("|");
                    // Braces are removed from names so they cannot be taken for the "}" that ends
                    // each item.
                    sb.append(entry.getValue().replace("{", "").replace("}", ""));
                    sb.append("}");
                }
            }
        }

        if(this.neighborNames != null && !this.neighborNames.isEmpty()) {
            for (Map.Entry<Long, String> entry : this.neighborNames.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    sb.append("");
                    sb.append(DateUtil.formatTimestamp(entry.getKey().longValue()));
                    sb.append("|");
                    sb.append(entry.getValue().replace("{", "").replace("}", ""));
                    sb.append("}");
                }
            }
        }

        return sb.toString();
    }
}
