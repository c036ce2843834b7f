package com.fr.write;

import com.fr.base.Formula;
import com.fr.data.core.db.DBUtils;
import com.fr.file.DatasourceManager;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.Primitive;
import com.fr.stable.script.ColumnRowRange;
import com.fr.write.config.DMLConfig;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a filled-in report into a database: the statement of its config runs once per row of
 * result cells, in one transaction of the named connection.
 */
public class DBWriteAction {

    private final String connectionName;
    private final DMLConfig config;
    private Connection connection;
    private int written;

    public DBWriteAction(String connectionName, DMLConfig config) {
        this.connectionName = connectionName;
        this.config = config;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public DMLConfig getConfig() {
        return config;
    }

    /**
     * A formula value may read the state of the row's cells (new, modified, deleted), which is
     * given only to a dynamic action.
     */
    public boolean isDynamic() {
        for (int i = 0; i < config.getColumnCount(); i++) {
            if (config.getColumnValue(i) instanceof Formula) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submits the report that the calculator holds as its DMLReport; returns the count of rows
     * written (a deleted row is not). Nothing is written if one of them fails.
     */
    public int submit(Calculator calculator) throws Exception {
        DMLReport report = (DMLReport) calculator.getAttribute(DMLReport.class);
        List<ColumnRow> columnRows = new ArrayList<ColumnRow>();
        for (int i = 0; i < config.getColumnCount(); i++) {
            if (config.getColumnValue(i) instanceof ColumnRow) {
                columnRows.add((ColumnRow) config.getColumnValue(i));
            }
        }
        connection = DatasourceManager.getProviderInstance().getConnection(connectionName);
        try {
            connection.setAutoCommit(false);
            calculator.setAttribute(DMLConfig.class, config);
            written = 0;
            report.setCurrentColumnRow(columnRows.toArray(new ColumnRow[columnRows.size()]), null, calculator, this, 0);
            connection.commit();
            return written;
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            calculator.removeAttribute(DMLConfig.class);
            DBUtils.closeConnection(connection);
            connection = null;
        }
    }

    /**
     * Writes the row of the result cell set as the calculator's ColumnRow.
     */
    public void run(int index, Calculator calculator, int currentIndex) throws Exception {
        DMLReport report = (DMLReport) calculator.getAttribute(DMLReport.class);
        ColumnRow current = (ColumnRow) calculator.getAttribute(ColumnRow.class);
        Object[] values = new Object[config.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            Object value = config.getColumnValue(i);
            if (value instanceof ColumnRow) {
                value = report.resolveColumnRowRange(ColumnRowRange.columnRow2Range((ColumnRow) value), current);
            } else if (value instanceof Formula) {
                value = calculator.evalValue(((Formula) value).getPureContent());
            }
            values[i] = value == Primitive.NULL ? null : value;
        }
        written += config.execute(connection, values);
    }
}
