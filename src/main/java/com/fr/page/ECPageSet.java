package com.fr.page;

import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.core.ReportUtils;
import com.fr.report.report.ResultECReport;
import com.fr.report.stable.ReportPageAttr;
import com.fr.report.stable.ReportSettings;
import com.fr.stable.FT;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The pages of a result sheet. Its rows are cut into pages as high as the paper's content area
 * (paper less margins, header and footer), its columns into pages as wide, at the cells' page
 * breaks too, and with the repeated rows and columns of its ReportPageAttr on every page that
 * does not hold them; they reach down and across to its floating elements. Page order 0 takes the
 * pages down, then across; 1 across, then down. A sheet without cells has one empty page.
 */
public class ECPageSet implements PageSetProvider {

    private ResultECReport report;
    private PaperSettingProvider paperSetting;
    private List rowPages;
    private List columnPages;
    private int pageOrder;

    public ECPageSet(ResultECReport report, PaperSettingProvider paperSetting) {
        this(report, paperSetting, null);
    }

    /**
     * The pages of a result sheet whose rows are cut as given (an FT[] of row ranges a page; null:
     * cut as above), its columns as above.
     */
    public ECPageSet(ResultECReport report, PaperSettingProvider paperSetting, List rowPages) {
        this.report = report;
        // A sheet without its own settings is paged with the defaults, paper and page order
        // included.
        ReportSettingsProvider settings = report.getReportSettings() == null ? ReportSettings.DEFAULTSETTINGS : report.getReportSettings();
        this.paperSetting = paperSetting == null ? settings.getPaperSetting() : paperSetting;
        this.pageOrder = settings.getPageOrder();
        // Content area in FU. Width is the paper less its side margins. Height also loses the
        // header and footer: 1000 high, less margins of 100 and 100 and a header and footer of 50
        // each, leaves 700.
        long width = ReportUtils.getPaperWidth(this.paperSetting).toFU() - this.paperSetting.getMargin().getLeft().toFU() - this.paperSetting.getMargin().getRight().toFU();
        long height = ReportUtils.getPaperHeight(this.paperSetting).toFU() - this.paperSetting.getMargin().getTop().toFU() - this.paperSetting.getMargin().getBottom().toFU()
                - settings.getHeaderHeight().toFU() - settings.getFooterHeight().toFU();

        int rowCount = report.getRowCount();
        int columnCount = report.getColumnCount();
        // The pages reach the row and column of every floating element's bottom right corner.
        Iterator floats = report.floatIterator();
        while (floats.hasNext()) {
            Point last = (Point) ReportHelper.calculateLastColumnAndRowOfFloatElement(report, (FloatElement) floats.next())[0];
            rowCount = Math.max(rowCount, last.y + 1);
            columnCount = Math.max(columnCount, last.x + 1);
        }
        // One slot more than there are indexes, so a break after the last row or column has a
        // place. cut never reads slot 0 or the last slot.
        boolean[] rowBreaks = new boolean[rowCount + 1];
        boolean[] columnBreaks = new boolean[columnCount + 1];
        Iterator it = report.cellIterator();
        while (it.hasNext()) {
            CellElement cell = (CellElement) it.next();
            CellPageAttr attr = cell.getCellPageAttr();
            if (attr != null) {
                // OR keeps a break set by any cell; a cell without the break cannot clear
                // another's.
                rowBreaks[cell.getRow()] |= attr.isPageBeforeRow();
                // The break after a span lands on the index past its last row, clamped to the last
                // slot.
                rowBreaks[Math.min(rowCount, cell.getRow() + cell.getRowSpan())] |= attr.isPageAfterRow();
                columnBreaks[cell.getColumn()] |= attr.isPageBeforeColumn();
                columnBreaks[Math.min(columnCount, cell.getColumn() + cell.getColumnSpan())] |= attr.isPageAfterColumn();
            }
        }
        long[] rowHeights = new long[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rowHeights[i] = report.getRowHeight(i).toFU();
        }
        long[] columnWidths = new long[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columnWidths[i] = report.getColumnWidth(i).toFU();
        }
        // Any other page-attribute type is read as a fresh ReportPageAttr.
        ReportPageAttr pageAttr = report.getReportPageAttr() instanceof ReportPageAttr ? (ReportPageAttr) report.getReportPageAttr() : new ReportPageAttr();
        // Row ranges that are passed in are used as they are; columns are always cut here.
        this.rowPages = rowPages != null ? rowPages : cut(rowHeights, height, rowBreaks,
                range(pageAttr.getRepeatHeaderRowFrom(), pageAttr.getRepeatHeaderRowTo(), rowCount),
                range(pageAttr.getRepeatFooterRowFrom(), pageAttr.getRepeatFooterRowTo(), rowCount));
        columnPages = cut(columnWidths, width, columnBreaks,
                range(pageAttr.getRepeatHeaderColumnFrom(), pageAttr.getRepeatHeaderColumnTo(), columnCount),
                range(pageAttr.getRepeatFooterColumnFrom(), pageAttr.getRepeatFooterColumnTo(), columnCount));
    }

    /**
     * The repeated indexes from..to (both included; to -1: to the last one), or null for none.
     */
    private static FT range(int from, int to, int count) {
        // A start outside 0..count-1 means nothing repeats.
        if (from < 0 || from >= count) {
            return null;
        }
        // FT is half-open. From 2, to 4 gives FT(2, 5); to -1 with count 10 gives FT(2, 10).
        int end = to < 0 ? count : Math.min(count, to + 1);
        return end > from ? new FT(from, end) : null;
    }

    private static long sum(long[] sizes, FT range) {
        long sum = 0;
        for (int i = range.from; i < range.to; i++) {
            sum += sizes[i];
        }
        return sum;
    }

    /**
     * The ranges of each page: at least one index a page; the repeated header before the body of a
     * page that starts past it, the repeated footer after the body of a page that ends before it.
     */
    private static List cut(long[] sizes, long available, boolean[] breaks, FT header, FT footer) {
        List pages = new ArrayList();
        // A sheet with no rows or columns still gets one page with an empty range, so cut never
        // answers an empty list.
        if (sizes.length == 0) {
            pages.add(new FT[]{new FT(0, 0)});
            return pages;
        }
        int start = 0;
        while (start < sizes.length) {
            List ranges = new ArrayList();
            long left = available;
            // The header goes only on pages starting past its last index; a page starting inside
            // it gets no copy.
            if (header != null && start >= header.to) {
                ranges.add(header);
                left -= sum(sizes, header);
            }
            // Room for the footer is kept on every page that starts before it, even one whose body
            // then reaches into it.
            boolean withFooter = footer != null && start < footer.from;
            if (withFooter) {
                left -= sum(sizes, footer);
            }
            int end = start;
            long used = 0;
            // The first index always goes on, even past the room left (left may be negative), so
            // every page advances. After that, a break stops before its index. Sizes 300, 300, 300
            // with 700 of room give [0,2) and [2,3).
            while (end < sizes.length && (end == start || (!breaks[end] && used + sizes[end] <= left))) {
                used += sizes[end];
                end++;
            }
            ranges.add(new FT(start, end));
            // A body that runs past the footer's start already holds those rows, so the footer is
            // not added again.
            if (withFooter && end <= footer.from) {
                ranges.add(footer);
            }
            pages.add(ranges.toArray(new FT[ranges.size()]));
            start = end;
        }
        return pages;
    }

    public int size() {
        // Row pages times column pages: every page is one cell of that grid.
        return rowPages.size() * columnPages.size();
    }

    public boolean isSizePredictable() {
        return true;
    }

    /**
     * The page at the index (from 0), numbered index + 1 of size().
     */
    public ReportPageProvider getPage(int index) {
        if (index < 0 || index >= size()) {
            return null;
        }
        // With 2 row pages and 3 column pages, index 4 is row 0, column 2 in order 0, and row 1,
        // column 1 in order 1. Any order other than 1 acts as 0.
        int rowPage = pageOrder == 1 ? index / columnPages.size() : index % rowPages.size();
        int columnPage = pageOrder == 1 ? index % columnPages.size() : index / rowPages.size();
        // A new page and piece are built on every call; none is kept.
        ReportPage page = new ReportPage(report, 1, index + 1, size());
        page.addClippedPage(new ClippedECPage(report, report, index + 1, paperSetting,
                (FT[]) rowPages.get(rowPage), (FT[]) columnPages.get(columnPage), columnPage, rowPage));
        return page;
    }

    /**
     * Nothing to free: the set keeps only the ranges and builds pages on request.
     */
    public void release() {
    }

    public PageSetProvider traverse4Export() {
        return this;
    }

    public boolean isPageCached() {
        return true;
    }
}
