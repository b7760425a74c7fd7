package com.tm.common;

/**
 * A table of columns for the report, each column one Base64 block of fixed-size values:
 * name{rows{n}head{h}tail{t}col{name#unit#type#data}...}. Beside the n regular rows a column
 * holds h rows before and t rows after them.
 */
public class DataTable {
    private final String name;
    private final int rows;
    private final int headRows;
    private final int tailRows;
    private final StringBuilder columns = new StringBuilder();

    public DataTable(String name, int rows, int headRows, int tailRows) {
        this.name = name;
        this.rows = rows;
        this.headRows = headRows;
        this.tailRows = tailRows;
    }

    /**
     * Nothing is escaped, so name, unit and type must not contain '#', '{' or '}'. Columns only
     * accumulate and cannot be removed.
     */
    public void addColumn(String name, String unit, String type, String base64Data) {
        columns.append("col{").append(name).append('#').append(unit).append('#').append(type)
                .append('#').append(base64Data).append('}');
    }

    public void appendTo(StringBuilder builder) {
        // For example, name "t", 3 rows, head 1, tail 0 gives t{rows{3}head{1}tail{0}col{...}}.
        // Calling it twice writes the table twice.
        builder.append(name).append("{rows{").append(rows).append("}head{").append(headRows)
                .append("}tail{").append(tailRows).append('}').append(columns).append('}');
    }
}
