package com.fr.io.exporter;

import com.fr.page.PagePainter;
import com.fr.page.ReportPageProvider;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.PageExportCellElement;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Paints a page of PDFExporter2 under its table of cells: the page, header and footer,
 * backgrounds, borders, floating elements and the pictures of cells, which the table leaves
 * empty. The table writes the other cells' contents.
 */
public class PDFPagePainter extends PagePainter {

    public PDFPagePainter(ReportPageProvider reportPage, Graphics2D g2d, int resolution, boolean isPrint) {
        super(reportPage, g2d, resolution, isPrint);
    }

    @Override
    protected void paintCellContent(CellGUIAttr ex, boolean isPrint, PageExportCellElement cell, Rectangle paintRect, Rectangle clipRect) {
        // Only pictures are painted here. The table writes the other contents, and painting them
        // too would show them twice.
        if (cell.getValue() instanceof Image) {
            super.paintCellContent(ex, isPrint, cell, paintRect, clipRect);
        }
    }
}
