/*
 * Shifts cell positions after rows or columns are inserted or deleted, both for ColumnRow values
 * and for A1-style references in formula text. Every entry point goes through mod, which maps one
 * zero-based index using the type, start index and count fixed at construction. Formulas are
 * scanned with one pattern that consumes quoted text whole, so references inside strings are left
 * alone.
 */
package com.fr.report.elementcase.mod;

import com.fr.general.data.MOD_COLUMN_ROW;
import com.fr.report.stable.WorkSheetAttr;
import com.fr.stable.ColumnRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows or columns inserted or removed at an index: moves the cell positions after it, in cell
 * references and in formulas (A1-style references outside quoted text).
 */
public class InsertDeleteRowOrColumnAction implements MOD_COLUMN_ROW {

    public static final int INSERT_ROW = 0;
    public static final int DELETE_ROW = 1;
    public static final int INSERT_COLUMN = 2;

    /**
     * Quoted runs match the first two alternatives and leave group 2 null; a reference may not
     * follow a name character or $, nor precede a name character or an opening parenthesis, so a
     * function name such as LOG10( is not taken as a cell.
     */
    private static final Pattern REFERENCE = Pattern.compile("\"[^\"]*\"|'[^']*'|(?<![A-Za-z0-9_$])(\\$?)([A-Z]+)(\\$?)([0-9]+)(?![A-Za-z0-9_(])");

    private final int type;
    private final int index;
    private final int count;

    public InsertDeleteRowOrColumnAction(int type, int index, int count) {
        this.type = type;
        this.index = index;
        this.count = count;
    }

    private boolean isRow() {
        return type == INSERT_ROW || type == DELETE_ROW;
    }

    /**
     * The index after the change; a deleted index stays where the deletion was.
     */
    private int mod(int i) {
        // Example: an insert at index 2, count 1 maps 1 to 1 and 2 to 3; a delete at index 2,
        // count 3 maps 4 to 2 and 6 to 3. Any type other than the two inserts is handled as a
        // deletion here.
        if (i < index) {
            return i;
        }
        if (type == INSERT_ROW || type == INSERT_COLUMN) {
            return i + count;
        }
        return Math.max(index, i - count);
    }

    public ColumnRow mod_columnrow(ColumnRow columnRow) {
        if (columnRow == null) {
            return null;
        }
        return isRow() ? ColumnRow.valueOf(columnRow.getColumn(), mod(columnRow.getRow()))
                : ColumnRow.valueOf(mod(columnRow.getColumn()), columnRow.getRow());
    }

    public String mod_fm_statement(String statement) {
        if (statement == null) {
            return null;
        }
        Matcher m = REFERENCE.matcher(statement);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Quoted text is copied back as is; quoteReplacement keeps a $ in the text or in a
            // reference from being read as a group reference.
            if (m.group(2) == null) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            int column = columnOf(m.group(2));
            // Row digits are one-based in text: A3 becomes row 2, which an insert of one row at 2
            // moves to 3, written back as A4. $ markers are kept, so absolute references move too.
            int row = Integer.parseInt(m.group(4)) - 1;
            if (isRow()) {
                row = mod(row);
            } else {
                column = mod(column);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + columnName(column) + m.group(3) + (row + 1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Moves the report-columns range of the sheet when rows or columns in its direction change.
     */
    public void mod_sheetAttr(WorkSheetAttr attr) {
        // Only the range along the changed axis moves; modIndex passes negative indexes through
        // unchanged.
        boolean leadsWithRows = attr.getDirection() == 0;
        if (leadsWithRows == isRow()) {
            attr.setStartIndex(modIndex(attr.getStartIndex()));
            attr.setEndIndex(modIndex(attr.getEndIndex()));
        } else {
            attr.setOppoStartIndex(modIndex(attr.getOppoStartIndex()));
            attr.setOppoEndIndex(modIndex(attr.getOppoEndIndex()));
        }
    }

    private int modIndex(int i) {
        return i < 0 ? i : mod(i);
    }

    /**
     * Base 26 with no zero digit: AB gives 1*26+2 = 28, returned as 27, and columnName(27) builds
     * AB back.
     */
    private static int columnOf(String name) {
        int column = 0;
        for (int i = 0; i < name.length(); i++) {
            column = column * 26 + (name.charAt(i) - 'A' + 1);
        }
        return column - 1;
    }

    private static String columnName(int column) {
        StringBuilder name = new StringBuilder();
        for (int c = column + 1; c > 0; c = (c - 1) / 26) {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.toString();
    }
}
