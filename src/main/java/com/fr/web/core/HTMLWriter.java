package com.fr.web.core;

import com.fr.report.cell.CellElement;
import com.fr.stable.ColumnRow;
import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;
import com.fr.web.core.reportcase.WebReportCase;
import com.fr.web.output.html.chwriter.CellHtmlWriter;
import com.fr.web.output.html.chwriter.EditableCellWriter;
import com.fr.web.output.html.chwriter.HtmlWriteCellBox;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Writes a grid of cells as an HTML table: one col per column, one tr per row, one td per cell
 * (spanning its merged columns and rows) and an empty td where no cell stands; an editable cell
 * writer writes each td with its widget.
 */
public class HTMLWriter {

    private static final HTMLWriter INSTANCE = new HTMLWriter();

    public static HTMLWriter getInstance() {
        return INSTANCE;
    }

    /**
     * The whole grid as a table. idList holds the ids already on the page ("[a, b]"); the table
     * takes the first id "r-{reportIndex}-{n}" not among them.
     */
    public Tag writeReportToHtml(WebReportCase wrc, int reportIndex, CellHtmlWriter cellWriter, Repository repo, String idList) {
        Tag table = clipReport2Html(wrc, new Rectangle(0, 0, wrc.getColumnCount(), wrc.getRowCount()), reportIndex, cellWriter, repo);
        // The id is picked from idList after the table is built; see newTableID.
        return table.ids(newTableID(reportIndex, idList));
    }

    /**
     * The grid split at the frozen cell into four panes placed in the tag: the corner above and
     * left of it, the north (frozen rows), the west (frozen columns) and the center, which scrolls.
     * Returns the north and the center pane.
     */
    public Tag[] writeFrozenContentWithCenterCornerNW(Tag tag, WebReportCase wrc, ColumnRow frozen, int reportIndex,
                                                      CellHtmlWriter cellWriter, Repository repo, String idList) {
        // The frozen cell is clamped to the grid: freezing column 5 of a 3-column grid gives fc =
        // 3, leaving north and center empty.
        int fc = Math.min(frozen.getColumn(), wrc.getColumnCount()), fr = Math.min(frozen.getRow(), wrc.getRowCount());
        int columns = wrc.getColumnCount(), rows = wrc.getRowCount();
        int frozenWidth = 0, frozenHeight = 0;
        // Pixel offsets of the panes: two frozen columns of 40 and 60 pixels put north and center
        // at left 100px.
        for (int i = 0; i < fc; i++) {
            frozenWidth += wrc.getColumnPixWidth(i);
        }
        for (int i = 0; i < fr; i++) {
            frozenHeight += wrc.getRowPixHeight(i);
        }
        Tag corner = pane("frozen-corner", 0, 0, "hidden");
        Tag north = pane("frozen-north", frozenWidth, 0, "hidden");
        Tag west = pane("frozen-west", 0, frozenHeight, "hidden");
        // Only the center shows scrollbars; the other panes clip what overflows them.
        Tag center = pane("frozen-center", frozenWidth, frozenHeight, "auto");
        corner.sub(clipReport2Html(wrc, new Rectangle(0, 0, fc, fr), reportIndex, cellWriter, repo));
        north.sub(clipReport2Html(wrc, new Rectangle(fc, 0, columns - fc, fr), reportIndex, cellWriter, repo));
        west.sub(clipReport2Html(wrc, new Rectangle(0, fr, fc, rows - fr), reportIndex, cellWriter, repo));
        center.sub(clipReport2Html(wrc, new Rectangle(fc, fr, columns - fc, rows - fr), reportIndex, cellWriter, repo)
                .ids(newTableID(reportIndex, idList)));
        tag.sub(corner).sub(north).sub(west).sub(center);
        return new Tag[]{north, center};
    }

    /**
     * The grid split at the frozen cell into its four panes, placed in the tag.
     */
    public void writeFrozenContent(Tag tag, WebReportCase wrc, ColumnRow frozen, int reportIndex, CellHtmlWriter cellWriter, Repository repo) {
        // With a null idList the center table gets "r-{reportIndex}-0".
        writeFrozenContentWithCenterCornerNW(tag, wrc, frozen, reportIndex, cellWriter, repo, null);
    }

    /**
     * The columns range.x .. range.x + range.width - 1 and rows range.y .. range.y + range.height - 1
     * of the grid as a table, its css width and height the pixel size of that range.
     */
    public Tag clipReport2Html(WebReportCase wrc, Rectangle range, int reportIndex, CellHtmlWriter cellWriter, Repository repo) {
        // A negative width or height counts as 0 and gives an empty table.
        int columns = Math.max(range.width, 0), rows = Math.max(range.height, 0);
        int[] widths = new int[columns];
        int[] heights = new int[rows];
        int width = 0, height = 0;
        Tag table = new Tag("table").cls("x-table").attr("cellspacing", "0").attr("cellpadding", "0")
                .css("table-layout", "fixed").css("border-collapse", "collapse");
        Tag colgroup = new Tag("colgroup");
        for (int i = 0; i < columns; i++) {
            widths[i] = wrc.getColumnPixWidth(range.x + i);
            width += widths[i];
            colgroup.sub(new Tag("col").css("width", widths[i] + "px"));
        }
        for (int i = 0; i < rows; i++) {
            heights[i] = wrc.getRowPixHeight(range.y + i);
            height += heights[i];
        }
        table.css("width", width + "px").css("height", height + "px").sub(colgroup);

        // The widget settings are taken from the case before any td is written.
        if (cellWriter instanceof EditableCellWriter) {
            ((EditableCellWriter) cellWriter).setShowWidgetAttr(wrc);
        }
        // Each cell is written at the first of its places inside the range, spanning the part of it
        // the range shows; a cell that begins outside the range leaves an empty td of that span.
        CellElement[][] grid = new CellElement[rows][columns];
        int[][] columnSpans = new int[rows][columns];
        int[][] rowSpans = new int[rows][columns];
        boolean[][] covered = new boolean[rows][columns];
        for (Iterator it = wrc.cellIterator(); it.hasNext(); ) {
            CellElement ce = (CellElement) it.next();
            // A cell at column 1 spanning 3, in a range with x 2 and width 5, gives c0 = 0 and c1
            // = 2, so it shows over the range's first two columns.
            int c0 = Math.max(ce.getColumn(), range.x) - range.x, r0 = Math.max(ce.getRow(), range.y) - range.y;
            // A span below 1 counts as 1.
            int c1 = Math.min(ce.getColumn() + Math.max(ce.getColumnSpan(), 1) - range.x, columns);
            int r1 = Math.min(ce.getRow() + Math.max(ce.getRowSpan(), 1) - range.y, rows);
            // A cell wholly outside the range adds nothing.
            if (c0 >= c1 || r0 >= r1) {
                continue;
            }
            // When two cells start at the same place, the one iterated last is written.
            grid[r0][c0] = ce;
            for (int i = r0; i < r1; i++) {
                for (int j = c0; j < c1; j++) {
                    covered[i][j] = true;
                }
            }
            // The top-left place stays uncovered because it holds the cell's own td.
            covered[r0][c0] = false;
            columnSpans[r0][c0] = c1 - c0;
            rowSpans[r0][c0] = r1 - r0;
        }

        for (int r = 0; r < rows; r++) {
            Tag tr = new Tag("tr").css("height", heights[r] + "px");
            for (int c = 0; c < columns; c++) {
                CellElement ce = grid[r][c];
                if (ce == null) {
                    // A covered place writes nothing, because a td spanning from above or to the
                    // left already takes its room.
                    if (!covered[r][c]) {
                        tr.sub(new Tag("td"));
                    }
                    continue;
                }
                int columnSpan = columnSpans[r][c], rowSpan = rowSpans[r][c];
                // A cell that starts inside the range is written with its content; a cell cut by
                // the range's edge gets only an empty td of its visible span, so the rows stay
                // aligned.
                if (ce.getColumn() - range.x == c && ce.getRow() - range.y == r) {
                    HtmlWriteCellBox box = new HtmlWriteCellBox(ce, columnSpan, rowSpan,
                            sum(widths, c, columnSpan), sum(heights, r, rowSpan));
                    tr.sub(cellWriter instanceof EditableCellWriter
                            ? ((EditableCellWriter) cellWriter).createTDTag(wrc, box, repo.getCalculator())
                            : cellWriter.createTDTag(box));
                } else {
                    tr.sub(CellHtmlWriter.spanTD(columnSpan, rowSpan));
                }
            }
            table.sub(tr);
        }
        return table;
    }

    private static Tag pane(String cls, int left, int top, String overflow) {
        return new Tag("div").cls(cls).css("position", "absolute").css("left", left + "px").css("top", top + "px")
                .css("overflow", overflow);
    }

    /**
     * Callers keep from + span within the array, because spans are clipped to the range.
     */
    private static int sum(int[] pix, int from, int span) {
        int total = 0;
        for (int i = from; i < from + span; i++) {
            total += pix[i];
        }
        return total;
    }

    private static String newTableID(int reportIndex, String idList) {
        Set used = new HashSet();
        // The list is read in List.toString form: brackets stripped, then split at ", ". A null,
        // empty or "[]" list leaves n at 0.
        if (idList != null && idList.length() > 2) {
            used.addAll(Arrays.asList(idList.substring(1, idList.length() - 1).split(", ")));
        }
        int n = 0;
        // Ids must match exactly: with "[r-0-0, r-0-1]" the next id is "r-0-2".
        while (used.contains("r-" + reportIndex + "-" + n)) {
            n++;
        }
        return "r-" + reportIndex + "-" + n;
    }
}
