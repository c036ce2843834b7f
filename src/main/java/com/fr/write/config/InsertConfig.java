package com.fr.write.config;

/**
 * Inserts one row into the table for each row of result cells; deleted rows are left out.
 */
public class InsertConfig extends DMLConfig {

    public InsertConfig(String table) {
        super(table);
    }

    protected String createSQL() {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < getColumnCount(); i++) {
            // Columns A and B give "INSERT INTO t (A, B) VALUES (?, ?)". The marks match the
            // column order execute uses.
            names.append(i == 0 ? "" : ", ").append(getColumnName(i));
            marks.append(i == 0 ? "?" : ", ?");
        }
        return "INSERT INTO " + getTable() + " (" + names + ") VALUES (" + marks + ")";
    }
}
