package com.fr.report.core.layer;

import com.fr.base.Formula;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.report.ResultECReport;
import com.fr.report.stable.WorkSheetAttr;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import org.junit.Test;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import static com.fr.TestSupport.read;
import static org.junit.Assert.assertEquals;

public class PageCellExpanderTest {

    /** A sheet: "title" at A1, a list of n names from A2 down, "end" below the template list. */
    private static WorkSheet listSheet(int n, WorkSheetAttr attr) throws Exception {
        StringBuilder rows = new StringBuilder();
        // The names are n1 to nn, in order.
        for (int i = 1; i <= n; i++) {
            rows.append("<R><V>n").append(i).append("</V></R>");
        }
        PageRWorkBook book = new PageRWorkBook();
        book.putTableData("ds", read(new EmbeddedTableData(), "<T><Columns><C name=\"name\"/></Columns><Rows>" + rows + "</Rows></T>"));
        WorkSheet sheet = new WorkSheet();
        // The sheet is tied to the book that holds "ds".
        sheet.setBook(book);
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "title"));
        DefaultTemplateCellElement list = new DefaultTemplateCellElement(0, 1, read(new DSColumn(), "<O><Attributes dsName=\"ds\" columnName=\"name\"/></O>"));
        CellExpandAttr expand = new CellExpandAttr();
        expand.setDirection(CellExpandAttr.TOP_TO_BOTTOM);
        list.setCellExpandAttr(expand);
        sheet.addCellElement(list);
        sheet.addCellElement(new DefaultTemplateCellElement(0, 2, "end"));
        sheet.setWorkSheetAttr(attr);
        return sheet;
    }

    /** Report columns of the rows start to end in count pieces, and the XML attributes more. */
    private static WorkSheetAttr columns(int count, int start, int end, String more) throws Exception {
        // start and end are 0-based row indexes, so 1 and 1 select only the list row A2.
        return read(new WorkSheetAttr(), "<WorkSheetAttr direction=\"0\" count=\"" + count + "\" start=\"" + start + "\" end=\"" + end + "\"" + more + "/>");
    }

    /** The cells by row, left to right: {row= column=value[spans] ...}. */
    private static String dump(WorkSheet sheet) {
        ResultECReport rs = (ResultECReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"));
        TreeMap<Integer, StringBuilder> rows = new TreeMap<Integer, StringBuilder>();
        for (Iterator it = rs.cellIterator(); it.hasNext(); ) {
            CellElement ce = (CellElement) it.next();
            StringBuilder sb = rows.get(ce.getRow());
            // The TreeMap keeps rows in ascending order. Within a row, cells stay in iterator
            // order.
            if (sb == null) {
                rows.put(ce.getRow(), sb = new StringBuilder());
            }
            sb.append(' ').append(ce.getColumn()).append('=').append(ce.getValue());
            if (ce.getColumnSpan() > 1 || ce.getRowSpan() > 1) {
                sb.append('[').append(ce.getColumnSpan()).append('x').append(ce.getRowSpan()).append(']');
            }
        }
        // TreeMap's toString gives "{row=text, ...}". Each text starts with a space, which gives
        // "0= 0=title".
        return rows.toString();
    }

    @Test
    public void laysTheListSideBySide() throws Exception {
        // Six names in two pieces of three; the row below the list follows the pieces.
        assertEquals("{0= 0=title, 1= 0=n1 1=n4, 2= 0=n2 1=n5, 3= 0=n3 1=n6, 4= 0=end}", dump(listSheet(6, columns(2, 1, 1, ""))));
    }

    @Test
    public void maxCountRowsPerPieceWithBlanksAndCopiedRows() throws Exception {
        // Five names at most two per piece make three pieces (2, 2, 1) instead of five. The blank
        // slot in the third piece reads null.
        WorkSheetAttr attr = columns(5, 1, 1, " maxCount=\"2\" showBlank=\"true\" indexsToCopy=\"1\"");
        // maxCount comes before count; the title row is repeated over each piece, the last piece is filled.
        assertEquals("{0= 0=title 1=title 2=title, 1= 0=n1 1=n3 2=n5, 2= 0=n2 1=n4 2=null, 3= 0=end}", dump(listSheet(5, attr)));
    }

    @Test
    public void cellOverTheRangeIsCutIntoThePieces() throws Exception {
        // A list expanding to the right, laid in pieces one below the other: the title over all
        // five names spans three on the first piece and the two left on the second.
        WorkSheet sheet = listSheet(5, columns(2, -1, -1, ""));
        ((TemplateCellElement) sheet.getCellElement(0, 1)).getCellExpandAttr().setDirection(CellExpandAttr.LEFT_TO_RIGHT);
        sheet.getWorkSheetAttr().setDirection((byte) 1);
        // Five names split into three and two. Each piece gets its own title span and an "end"
        // cell under every name.
        assertEquals("{0= 0=title[3x1], 1= 0=n1 1=n2 2=n3, 2= 0=end 1=end 2=end, 3= 0=title[2x1], 4= 0=n4 1=n5, 5= 0=end 1=end}", dump(sheet));
    }

    @Test
    public void bandOfTwoColumnsRepeatedAsAWhole() throws Exception {
        // With the opposite range set (columns A:B), the band of both columns is repeated per piece,
        // the copied title row with it; the row after the list is stretched over the pieces.
        WorkSheet sheet = listSheet(5, columns(2, 1, 1, " oppoStart=\"0\" oppoEnd=\"1\" showBlank=\"true\" indexsToCopy=\"1\""));
        // B2 follows A2, so each name gets a copy with "!" appended. The band A:B is what is
        // repeated.
        sheet.addCellElement(new DefaultTemplateCellElement(1, 0, "t2"));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 1, new Formula("=A2+\"!\"")));
        assertEquals("{0= 0=title 1=t2 2=title 3=t2, 1= 0=n1 1=n1! 2=n4 3=n4!, 2= 0=n2 1=n2! 2=n5 3=n5!,"
                + " 3= 0=n3 1=n3! 2=null 3=null, 4= 0=end[3x1]}", dump(sheet));
    }
}
