package com.fr.write.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement a submit runs against one table for each row of result cells: the table's columns
 * and, for each, the value written (a template cell, a formula or a constant). The values go in as
 * parameters of the statement.
 */
public abstract class DMLConfig {

    private final String table;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private int totalTimes;

    protected DMLConfig(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    /**
     * A column and what is written into it.
     */
    public void addColumn(String name, Object value) {
        // Names and values only grow together here, so index i of each always belongs to the same
        // column.
        columnNames.add(name);
        values.add(value);
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int index) {
        return columnNames.get(index);
    }

    public Object getColumnValue(int index) {
        return values.get(index);
    }

    public void setTotalTimes(int totalTimes) {
        this.totalTimes = totalTimes;
    }

    /**
     * The statement, with a "?" for each value in column order.
     */
    protected abstract String createSQL();

    /**
     * Runs the statement with the values of one row; returns the count of rows changed.
     */
    public int execute(Connection connection, Object[] rowValues) throws SQLException {
        // A new statement is prepared for each row and closed after it, even when it fails.
        PreparedStatement statement = connection.prepareStatement(createSQL());
        try {
            for (int i = 0; i < rowValues.length; i++) {
                // JDBC parameters count from 1. rowValues must be in column order, with one entry
                // per "?".
                statement.setObject(i + 1, rowValues[i]);
            }
            return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }
}
