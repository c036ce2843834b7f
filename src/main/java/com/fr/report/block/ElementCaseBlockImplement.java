package com.fr.report.block;

import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellElementCaseCreator;
import com.fr.report.elementcase.AbstractElementCase;

/**
 * The element case inside a sheet or a block: its cell case and default cell come from the
 * creator of the sheet's kind.
 */
public class ElementCaseBlockImplement extends AbstractElementCase {

    /**
     * Kept so that every default cell of this case comes from the same kind of creator as its cell
     * case.
     */
    private CellElementCaseCreator creator;
    private String blockName;

    public ElementCaseBlockImplement(CellElementCaseCreator creator) {
        this.creator = creator;
        // The cell case is set once, here, from the creator given; this class never replaces it.
        setCellCase(creator.createCellCase());
    }

    protected CellElement createDefaultCellElementCase() {
        return creator.createCellElement();
    }

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }
}
