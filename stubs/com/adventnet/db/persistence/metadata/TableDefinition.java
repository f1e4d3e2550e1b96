package com.adventnet.db.persistence.metadata;

import java.util.List;

/** Stand-in for the persistence framework's table definition (no registry serves it), read from the database metadata. */
public class TableDefinition {

    private final String tableName;
    private final List<String> columnNames;
    private final List<String> primaryKey;

    public TableDefinition(String tableName, List<String> columnNames, List<String> primaryKey) {
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.primaryKey = primaryKey;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    /** Primary key columns in key order (empty when the table has none). */
    public List<String> getPrimaryKey() {
        return primaryKey;
    }
}
