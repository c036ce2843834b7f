/*
 * Presents a page-sized rectangle of an element case as a small element case of its own, mapping
 * the piece's row and column indexes back to the source through the FT ranges. Clipped cells are
 * built and cached on first use, and the lookup grid and the pixel lists are built lazily from
 * them. All of these depend on the resolution, which is why deriveResolution copies the page with
 * the caches cleared. Floating elements are recomputed from their FU distances on each call, and
 * paintPage hands the painter a page at the painter's resolution.
 */
package com.fr.page;

import com.fr.base.DynamicNumberList;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.BrokenCellInfo;
import com.fr.report.cell.cellattr.PageExportCellElement;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.report.elementcase.ElementGetter;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.report.ResultReport;
import com.fr.stable.FT;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;
import com.fr.web.output.AbstractOutlet;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The piece of an element case on one page: the rows of rowRanges by the columns of columnRanges
 * (several ranges when repeated rows or columns come along), laid side by side from (0, 0). Its
 * cells and floating elements are copies placed in the piece's own rows and columns; a cell cut by
 * the piece's edge carries a BrokenCellInfo in pixels at the piece's resolution.
 */
public class ClippedECPage implements ClippedPageProvider, CellElementCaseGetter, ElementGetter, Cloneable {

    /**
     * The resolution used for pixel conversion unless a copy is derived with another.
     */
    private static final int DEFAULT_RESOLUTION = 96;

    private ResultElementCase elementCase;
    private int pageNumber;
    private PaperSettingProvider paperSetting;
    /**
     * Half-open ranges of source rows, from inclusive and to exclusive, in the order they are laid
     * out in the piece; columnRanges works the same way for columns.
     */
    private FT[] rowRanges;
    private FT[] columnRanges;
    private int columnPageIndex;
    private int rowPageIndex;
    /**
     * Every pixel value in broken-cell rectangles and in the pixel lists is computed with this
     * value.
     */
    private int resolution = DEFAULT_RESOLUTION;
    /**
     * Caches that stay null until first use. The grid is built from cells, and all four hold
     * values that depend on the resolution.
     */
    private List cells;
    private CellElement[][] grid;
    private DynamicNumberList columnPixList;
    private DynamicNumberList rowPixList;

    public ClippedECPage(ResultReport report, ResultElementCase elementCase, int pageNumber, PaperSettingProvider paperSetting,
                         FT[] rowRanges, FT[] columnRanges, int columnPageIndex, int rowPageIndex) {
        this.elementCase = elementCase;
        this.pageNumber = pageNumber;
        this.paperSetting = paperSetting;
        this.rowRanges = rowRanges;
        this.columnRanges = columnRanges;
        this.columnPageIndex = columnPageIndex;
        this.rowPageIndex = rowPageIndex;
    }

    int getPageNumber() {
        return pageNumber;
    }

    PaperSettingProvider getPaperSetting() {
        return paperSetting;
    }

    /**
     * The shallow clone shares the element case and the ranges. The caches are cleared so they are
     * rebuilt at the new resolution instead of keeping pixels computed at the old one.
     */
    ClippedECPage deriveResolution(int resolution) {
        try {
            ClippedECPage page = (ClippedECPage) clone();
            page.resolution = resolution;
            page.cells = null;
            page.grid = null;
            page.columnPixList = null;
            page.rowPixList = null;
            return page;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private static int count(FT[] ranges) {
        int count = 0;
        for (int i = 0; i < ranges.length; i++) {
            // Example: ranges [0, 2) and [10, 15) give 2 + 5 = 7 rows or columns.
            count += ranges[i].to - ranges[i].from;
        }
        return count;
    }

    /**
     * The row or column of the element case at the piece's own index.
     */
    private static int sourceIndex(FT[] ranges, int index) {
        for (int i = 0; i < ranges.length; i++) {
            int size = ranges[i].to - ranges[i].from;
            // Walks the ranges, subtracting each one's size. With [0, 2) and [10, 15), index 1
            // maps to 1, while index 3 becomes 1 in the second range and so maps to 11. An index
            // past the last range gives -1.
            if (index < size) {
                return ranges[i].from + index;
            }
            index -= size;
        }
        return -1;
    }

    public int getRowCount() {
        return count(rowRanges);
    }

    public int getColumnCount() {
        return count(columnRanges);
    }

    public UNIT getColumnWidth(int column) {
        return elementCase.getColumnWidth(sourceIndex(columnRanges, column));
    }

    public UNIT getRowHeight(int row) {
        return elementCase.getRowHeight(sourceIndex(rowRanges, row));
    }

    /**
     * Takes source column indexes, not piece indexes. Each width is rounded to whole pixels before
     * it is added.
     */
    private int columnPix(int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += elementCase.getColumnWidth(i).toPixI(resolution);
        }
        return sum;
    }

    private int rowPix(int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += elementCase.getRowHeight(i).toPixI(resolution);
        }
        return sum;
    }

    private List getCells() {
        if (cells == null) {
            // Each block is one row range crossed with one column range. localRow and localColumn
            // are the block's top-left in the piece and advance by the block's size whether or not
            // the block held cells.
            cells = new ArrayList();
            int localRow = 0;
            for (int r = 0; r < rowRanges.length; r++) {
                FT rows = rowRanges[r];
                int localColumn = 0;
                for (int c = 0; c < columnRanges.length; c++) {
                    FT columns = columnRanges[c];
                    // Empty ranges are skipped, so intersect is never asked about a zero-sized
                    // area; its arguments are column, row, width and height.
                    if (rows.to > rows.from && columns.to > columns.from) {
                        Iterator it = elementCase.intersect(columns.from, rows.from, columns.to - columns.from, rows.to - rows.from);
                        while (it.hasNext()) {
                            // A source cell that reaches into two blocks yields one clipped copy
                            // for each block.
                            cells.add(clip((CellElement) it.next(), rows, columns, localRow, localColumn));
                        }
                    }
                    localColumn += columns.to - columns.from;
                }
                localRow += rows.to - rows.from;
            }
        }
        return cells;
    }

    private CellElement clip(CellElement cell, FT rows, FT columns, int localRow, int localColumn) {
        // The visible part is the overlap of the cell's span with the block. Example: a cell at
        // column 3 spanning 4 (columns 3 to 6), against columns [5, 10) at localColumn 0, gives
        // cFrom 5 and cTo 7, so the copy sits at piece column 0 with span 2.
        int cFrom = Math.max(cell.getColumn(), columns.from);
        int cTo = Math.min(cell.getColumn() + cell.getColumnSpan(), columns.to);
        int rFrom = Math.max(cell.getRow(), rows.from);
        int rTo = Math.min(cell.getRow() + cell.getRowSpan(), rows.to);
        CellElement derived = cell.deriveCellElement(localColumn + cFrom - columns.from, localRow + rFrom - rows.from, cTo - cFrom, rTo - rFrom);
        // A cell that lies wholly inside the block needs no broken-cell data.
        if (cFrom == cell.getColumn() && rFrom == cell.getRow() && cTo - cFrom == cell.getColumnSpan() && rTo - rFrom == cell.getRowSpan()) {
            return derived;
        }
        // The pixel offset of the visible part inside the whole cell; in the example above, the
        // widths of columns 3 and 4.
        int left = columnPix(cell.getColumn(), cFrom);
        int top = rowPix(cell.getRow(), rFrom);
        PageExportCellElement broken = new PageExportCellElement(derived);
        // The first rectangle is the visible part within the whole cell. The second is the whole
        // cell placed relative to the visible part, hence the negated offsets. The value is taken
        // from the source cell.
        broken.setBrokenCellInfo(new BrokenCellInfo(
                new Rectangle(left, top, columnPix(cFrom, cTo), rowPix(rFrom, rTo)),
                new Rectangle(-left, -top, columnPix(cell.getColumn(), cell.getColumn() + cell.getColumnSpan()), rowPix(cell.getRow(), cell.getRow() + cell.getRowSpan())),
                cell.getValue()));
        return broken;
    }

    public Iterator cellIterator() {
        return getCells().iterator();
    }

    public Iterator getRow(int row) {
        List list = new ArrayList();
        Iterator it = cellIterator();
        while (it.hasNext()) {
            CellElement cell = (CellElement) it.next();
            // Only cells whose top row is this row are returned, so a cell spanning down into it
            // from above is left out. Each call scans all the cells.
            if (cell.getRow() == row) {
                list.add(cell);
            }
        }
        return list.iterator();
    }

    /**
     * The cell covering the piece's column and row.
     */
    public CellElement getCellElement(int column, int row) {
        if (grid == null) {
            // Indexed row first. Each cell fills every slot its span covers, a later cell
            // overwrites an earlier one where they overlap, and uncovered slots stay null.
            // Clipping keeps every span inside the piece.
            grid = new CellElement[getRowCount()][getColumnCount()];
            Iterator it = cellIterator();
            while (it.hasNext()) {
                CellElement cell = (CellElement) it.next();
                for (int r = cell.getRow(); r < cell.getRow() + cell.getRowSpan(); r++) {
                    for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColumnSpan(); c++) {
                        grid[r][c] = cell;
                    }
                }
            }
        }
        // Coordinates out of range give null rather than throwing.
        return row >= 0 && row < grid.length && column >= 0 && column < grid[row].length ? grid[row][column] : null;
    }

    /**
     * Copies of the floating elements over the piece, their distances in the piece set as the
     * clipped-page distances.
     */
    public Iterator floatIterator() {
        List list = new ArrayList();
        Iterator it = elementCase.floatIterator();
        while (it.hasNext()) {
            FloatElement floatElement = (FloatElement) it.next();
            // Distances and sizes are compared in FU, so no pixel rounding enters the overlap
            // test.
            long left = floatElement.getLeftDistance().toFU();
            long top = floatElement.getTopDistance().toFU();
            long localY = 0;
            for (int r = 0; r < rowRanges.length; r++) {
                // y is the source offset of the block's first row and height is the block's
                // height; x and width below do the same for columns.
                long y = fuSum(false, 0, rowRanges[r].from);
                long height = fuSum(false, rowRanges[r].from, rowRanges[r].to);
                long localX = 0;
                for (int c = 0; c < columnRanges.length; c++) {
                    long x = fuSum(true, 0, columnRanges[c].from);
                    long width = fuSum(true, columnRanges[c].from, columnRanges[c].to);
                    // The comparisons are strict, so an element that only touches a block's edge
                    // is not copied into it. An element that overlaps several blocks gets one copy
                    // per block.
                    if (left < x + width && left + floatElement.getWidth().toFU() > x
                            && top < y + height && top + floatElement.getHeight().toFU() > y) {
                        FloatElement copy = copy(floatElement);
                        // Example: a left distance of 500 FU against a block starting at x = 400
                        // FU (columns 0 and 1) with localX 0 gives 100 FU in the piece. Only the
                        // clone is changed, so the element case's own element keeps its distances.
                        copy.setLeftDistance_inClippedPage(FU.getInstance(left - x + localX));
                        copy.setTopDistance_inClippedPage(FU.getInstance(top - y + localY));
                        list.add(copy);
                    }
                    localX += width;
                }
                localY += height;
            }
        }
        return list.iterator();
    }

    private static FloatElement copy(FloatElement floatElement) {
        try {
            return (FloatElement) floatElement.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sums in FU with no rounding, unlike columnPix and rowPix.
     */
    private long fuSum(boolean columns, int from, int to) {
        long sum = 0;
        for (int i = from; i < to; i++) {
            sum += (columns ? elementCase.getColumnWidth(i) : elementCase.getRowHeight(i)).toFU();
        }
        return sum;
    }

    public int[] getXY() {
        // Column page index first, then row page index.
        return new int[]{columnPageIndex, rowPageIndex};
    }

    public DynamicNumberList getColumnWidthDynamicPixList() {
        if (columnPixList == null) {
            // Indexed by piece column; each width is mapped through sourceIndex and converted at
            // this page's resolution.
            columnPixList = new DynamicNumberList(0);
            for (int i = 0, count = getColumnCount(); i < count; i++) {
                columnPixList.set(i, getColumnWidth(i).toPixI(resolution));
            }
        }
        return columnPixList;
    }

    public DynamicNumberList getRowHeightDynamicPixList() {
        if (rowPixList == null) {
            rowPixList = new DynamicNumberList(0);
            for (int i = 0, count = getRowCount(); i < count; i++) {
                rowPixList.set(i, getRowHeight(i).toPixI(resolution));
            }
        }
        return rowPixList;
    }

    /**
     * The piece starts at the page content's origin.
     */
    public UNIT getOffsetX() {
        return UNIT.ZERO;
    }

    public UNIT getOffsetY() {
        return UNIT.ZERO;
    }

    public int getContentWidth() {
        // A sum of rounded pixel widths, so it can differ slightly from getActualWidth converted
        // to pixels.
        return getColumnWidthDynamicPixList().getRangeValue(0, getColumnCount());
    }

    public int getContentHeight() {
        return getRowHeightDynamicPixList().getRangeValue(0, getRowCount());
    }

    /**
     * The width and height of its columns and rows.
     */
    public UNIT getActualWidth() {
        // Exact FU sums over the ranges, with no rounding per column or row.
        return FU.getInstance(fuSum(true, columnRanges));
    }

    public UNIT getActualHeight() {
        return FU.getInstance(fuSum(false, rowRanges));
    }

    private long fuSum(boolean columns, FT[] ranges) {
        long sum = 0;
        for (int i = 0; i < ranges.length; i++) {
            sum += fuSum(columns, ranges[i].from, ranges[i].to);
        }
        return sum;
    }

    public Object output(AbstractOutlet outlet, Object o, Repository repo, String idList, NodeVisitor visitor) throws Exception {
        // The outlet decides how a clipped page is written and receives this page to do it.
        return outlet.clippedPageOutput(this, o, idList, visitor);
    }

    /**
     * Paints at the painter's resolution: the cells, then the floating elements over them.
     */
    public void paintPage(PagePainterProvider painter, Graphics2D g2d, int resolution) {
        // At a different resolution the painter gets a derived copy. This keeps this page's caches
        // valid for its own resolution and gives the painter broken-cell pixels that match its
        // resolution.
        ClippedECPage page = resolution == this.resolution ? this : deriveResolution(resolution);
        DynamicNumberList columnWidthList = page.getColumnWidthDynamicPixList();
        DynamicNumberList rowHeightList = page.getRowHeightDynamicPixList();
        // The offsets come from this page and are zero at any resolution.
        int x = getOffsetX().toPixI(resolution);
        int y = getOffsetY().toPixI(resolution);
        painter.prepareCell(page, columnWidthList, rowHeightList, x, y);
        painter.prepareFloat(page, columnWidthList, rowHeightList, x, y);
    }
}
