package com.fr.calculate.cell;

import com.fr.report.cell.Cell;

/**
 * An expanded result cell as charts and modes read it: position, spans and value, the node it
 * expanded from and its left and upper parents.
 */
public interface BoxCEProvider extends Cell {

    Object getValue();

    void setValue(Object value);
}
