package com.fr.report.cell.cellattr.core.attribute;

/**
 * The keys of the optional attributes of data-entry cells; they are those of every cell.
 */
public class WriteCellElementAttribute extends CellElementAttribute {

    /**
     * Never called here, so this class has no keys of its own.
     */
    private WriteCellElementAttribute(String name) {
        super(name);
    }
}
