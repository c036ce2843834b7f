package com.fr.calculate.cell;

import com.fr.report.cell.Cell;
import com.fr.report.core.layer.BoxRelationNode;
import com.fr.report.core.layer.ExpandSource;

/**
 * An expanded result cell as charts and modes read it: position, spans and value, the node it
 * expanded from and its left and upper parents.
 */
public interface BoxCEProvider extends Cell {

    Object getValue();

    /**
     * Replaces the expanded cell's result value.
     */
    void setValue(Object value);

    BoxRelationNode getBeFrom();

    /**
     * The left parent; getUpPE gives the upper one.
     */
    ExpandSource getLeftPE();

    ExpandSource getUpPE();
}
