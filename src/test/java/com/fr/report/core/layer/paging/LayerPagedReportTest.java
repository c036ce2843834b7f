/*
 * Checks layered (record-by-record) paging of a worksheet. Each test binds the sheet to the data
 * set "ds" through layered(), executes it with the "page" actor, and reads the resulting page set
 * one page at a time through values(). HeldTableData blocks its reader partway through the data.
 * That lets the first test see pages handed out while generation is still running, and then see
 * them finish once the latch opens. The other tests cover repeated title rows with forced breaks,
 * per-record formulas, and page-query mode, which cuts pages by record count.
 */
package com.fr.report.core.layer.paging;

import com.fr.base.Formula;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.page.ReportPageProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.report.ResultReport;
import com.fr.report.stable.LayerReportAttr;
import com.fr.report.stable.ReportPageAttr;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ActorFactory;
import com.fr.stable.unit.MM;
import org.junit.Test;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import static com.fr.TestSupport.read;
import static com.fr.TestSupport.column;
import static org.junit.Assert.*;

public class LayerPagedReportTest {

    /** A data set whose names (column 1) past row "hold" are read only once the latch opens. */
    private static class HeldTableData extends EmbeddedTableData {
        /**
         * A count of one means the single countDown in the test releases every waiting reader at
         * once, and every later await returns immediately.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * This is the first row index whose name blocks. With hold = 150, rows 0 to 149 read
         * freely, and from row 150 on a name read waits for the latch.
         */
        final int hold;

        HeldTableData(int hold) {
            this.hold = hold;
        }

        /**
         * The model built by super is wrapped rather than copied: every method delegates to it,
         * and only getValueAt adds the wait.
         */
        public DataModel createDataModel(Calculator calculator) {
            final DataModel model = super.createDataModel(calculator);
            return new DataModel() {
                public int getColumnCount() throws TableDataException {
                    return model.getColumnCount();
                }

                public String getColumnName(int column) throws TableDataException {
                    return model.getColumnName(column);
                }

                public int getRowCount() throws TableDataException {
                    return model.getRowCount();
                }

                public Object getValueAt(int row, int column) throws TableDataException {
                    // Only column 1 blocks, so ids past hold still read. getValueAt(150, 0)
                    // returns at once, while getValueAt(150, 1) waits for countDown.
                    if (column == 1 && row >= hold) {
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            // DataModel methods declare only TableDataException, so the interrupt
                            // is rethrown as one, and only its message is carried over.
                            throw new TableDataException(e.getMessage());
                        }
                    }
                    return model.getValueAt(row, column);
                }

                public void release() {
                    model.release();
                }
            };
        }
    }

    /** A layered sheet on the data set "ds" (columns id, name). */
    private static WorkSheet layered(EmbeddedTableData data) {
        // The book holds the data set under "ds", the name the column cells use; setBook is what
        // lets the sheet reach it.
        PageRWorkBook book = new PageRWorkBook();
        book.putTableData("ds", data);
        WorkSheet sheet = new WorkSheet();
        sheet.setBook(book);
        // A fresh LayerReportAttr is what makes execution layered: the first test asserts the
        // result is a LayerPagedReport.
        sheet.setLayerReportAttr(new LayerReportAttr());
        return sheet;
    }

    /** The values of a page's cells, row by row. */
    private static String values(ReportPageProvider page) {
        StringBuilder sb = new StringBuilder();
        // Only the first report page of each provider is read, and its cells come out in iterator
        // order, joined by spaces, e.g. "0 n0".
        for (Iterator it = page.getPages()[0].cellIterator(); it.hasNext(); ) {
            sb.append(((CellElement) it.next()).getValue()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Getting a page can block on the generator, so the timeout turns a reader that never wakes
     * into a failure instead of a hang.
     */
    @Test(timeout = 30000)
    public void handsOutPagesAsTheyAreBuilt() throws Exception {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // The data has 200 records: id i and name "n" + i, so page k shows "k nk".
            rows.append("<R><V>").append(i).append("</V><V>n").append(i).append("</V></R>");
        }
        // Records from 150 on cannot be built until the latch opens, so generation stalls there.
        HeldTableData data = read(new HeldTableData(150), "<T><Columns><C name=\"id\" class=\"java.lang.Integer\"/><C name=\"name\"/></Columns><Rows>" + rows + "</Rows></T>");
        WorkSheet sheet = layered(data);
        sheet.addCellElement(column(0, 0, "id"));
        sheet.addCellElement(column(1, 0, "name"));
        // One record fills a page.
        sheet.setRowHeight(0, new MM(150));
        // The ActorFactory "page" actor selects paged execution.
        ResultReport rs = sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"));
        assertTrue(rs instanceof LayerPagedReport);
        PageSetProvider pages = rs.generateReportPageSet(null);
        // The generator is held at record 150: the first pages come while it is still at work.
        assertEquals("0 n0", values(pages.getPage(0)));
        // While the generator runs, the page count is unknown, and size() answers
        // Integer.MAX_VALUE in its place.
        assertFalse(pages.isSizePredictable());
        assertEquals(Integer.MAX_VALUE, pages.size());
        // A waiting reader is woken once the generator is a watermark of pages ahead, or done.
        data.latch.countDown();
        // Page indexes are zero-based: index 120 holds record 120.
        ReportPageProvider page = pages.getPage(120);
        assertEquals("120 n120", values(page));
        // getCurrentPageNumber is one-based, so index 120 reports 121.
        assertEquals(121, page.getCurrentPageNumber());
        // A page not built yet is waited for; past the last one there is none, and the size is known.
        assertEquals("199 n199", values(pages.getPage(199)));
        assertNull(pages.getPage(200));
        assertEquals(200, pages.size());
    }

    @Test(timeout = 30000)
    public void repeatsTitleRowsAndBreaksAfterMarkedRows() throws Exception {
        WorkSheet sheet = layered(read(new EmbeddedTableData(), "<T><Columns><C name=\"id\" class=\"java.lang.Integer\"/><C name=\"name\"/></Columns>"
                + "<Rows><R><V>1</V><V>a</V></R><R><V>2</V><V>b</V></R><R><V>3</V><V>c</V></R><R><V>4</V><V>d</V></R></Rows></T>"));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "head"));
        sheet.addCellElement(column(0, 1, "id"));
        DefaultTemplateCellElement name = column(1, 1, "name");
        // pageAfterRow on B2 forces a break after each record's row, even though the height would
        // allow two per page.
        name.setCellPageAttr(read(new CellPageAttr(), "<PageAttr pageAfterRow=\"true\"/>"));
        sheet.addCellElement(name);
        // A 100 mm record row lets two records share a page by height alone.
        sheet.setRowHeight(1, new MM(100));
        ReportPageAttr pageAttr = new ReportPageAttr();
        // Rows 0 through 0 repeat, so only the "head" row tops each page.
        pageAttr.setRepeatHeaderRowFrom(0);
        pageAttr.setRepeatHeaderRowTo(0);
        sheet.setReportPageAttr(pageAttr);
        PageSetProvider pages = sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")).generateReportPageSet(null);
        // Two records fit a page by height; the break after B2 gives each its own page, under the title row.
        String shown = "";
        for (int i = 0; i < 4; i++) {
            shown += values(pages.getPage(i)) + "|";
        }
        assertEquals("head 1 a|head 2 b|head 3 c|head 4 d|", shown);
        // Four records give four pages, so index 4 is past the end.
        assertNull(pages.getPage(4));
    }

    @Test
    public void aRecordsFormulaReadsTheRecordsOwnValue() throws Exception {
        WorkSheet sheet = layered(read(new EmbeddedTableData(), "<T><Columns><C name=\"id\" class=\"java.lang.Integer\"/></Columns>"
                + "<Rows><R><V>1</V></R><R><V>2</V></R></Rows></T>"));
        sheet.addCellElement(column(0, 0, "id"));
        // The formula is worked out per record against that record's A1: id 1 gives 2 and id 2
        // gives 4, so the rows read "1 2 2 4".
        sheet.addCellElement(new DefaultTemplateCellElement(1, 0, new Formula("=A1+A1")));
        PageSetProvider pages = sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")).generateReportPageSet(null);
        assertEquals("1 2 2 4", values(pages.getPage(0)));
    }

    @Test
    public void pageQueryPutsCountPerPageRecordsOnAPage() throws Exception {
        WorkSheet sheet = layered(read(new EmbeddedTableData(), "<T><Columns><C name=\"id\" class=\"java.lang.Integer\"/><C name=\"name\"/></Columns><Rows>"
                + "<R><V>1</V><V>a</V></R><R><V>2</V><V>b</V></R><R><V>3</V><V>c</V></R><R><V>4</V><V>d</V></R><R><V>5</V><V>e</V></R></Rows></T>"));
        // With isPageQuery on, execution yields a PageQueryReport, and countPerPage 2 splits five
        // records into pages of 2, 2 and 1, which is three pages.
        sheet.setLayerReportAttr(read(new LayerReportAttr(), "<LayerReportAttr isPageQuery=\"true\" countPerPage=\"2\"/>"));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "head"));
        sheet.addCellElement(column(0, 1, "id"));
        sheet.addCellElement(column(1, 1, "name"));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 2, "end"));
        ResultReport rs = sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"));
        assertTrue(rs instanceof PageQueryReport);
        PageSetProvider pages = rs.generateReportPageSet(null);
        // All five fit one paper page; the pages are cut by record count, the rows around the records on each.
        assertEquals(3, pages.size());
        // The head and end rows are repeated around each page's slice of records.
        assertEquals("head 1 a 2 b end|head 3 c 4 d end|head 5 e end",
                values(pages.getPage(0)) + "|" + values(pages.getPage(1)) + "|" + values(pages.getPage(2)));
    }
}
