package com.fr.report.report;

import com.fr.report.cell.FloatElement;
import com.fr.stable.ColumnRow;

import java.util.List;
import java.util.Map;

/**
 * A result sheet of data entry: recalculated from its edited cells, with the attributes of its
 * template; its structure changes only through appending and deleting rows.
 */
public interface WriteECReport extends ResultECReport {

    <T> T getAttributeTarget(String xmlTag);

    /**
     * The last result cell made from the template cell.
     */
    ColumnRow getResultColumnRow(ColumnRow columnRow);

    void recalculate(Report oldResult, Map requestParameterMap);

    List recalculate(Report oldResult, Map requestParameterMap, boolean isShare);

    /**
     * A copy of the report for printing, its widgets drawn as pictures.
     */
    ResultECReport processWidgetAsImage(ResultECReport report);

    void removeAllCellElements();

    void addFloatElement(FloatElement floatElement);

    void bringFloatElementForward(FloatElement floatElement);

    void bringFloatElementToFront(FloatElement floatElement);

    void sendFloatElementBackward(FloatElement floatElement);

    void sendFloatElementToBack(FloatElement floatElement);

    boolean removeFloatElement(FloatElement floatElement);

    void removeAllFloatElements();

    void insertColumn(int column);

    void insertRow(int row);

    void removeColumn(int column);

    void removeRow(int row);

    void merge(int columnIndex, int rowIndex, int columnSpan, int rowSpan);
}
