/*
 * Runs small worksheets against an embedded five-row sales set and, in one test, an in-memory H2
 * table, and checks the cells the page engine produces. Each test builds cells with column(),
 * which reads a DSColumn from XML bound to the data set name "ds". It passes them to sheet(),
 * which registers the data under that same name in a new workbook. It then compares the string
 * from run() with an expected layout. The expected strings depend on order: they follow the result
 * report's cell iterator, giving column,row=value for each cell.
 */
package com.fr.report.core.layer;

import com.fr.base.Formula;
import com.fr.base.TableData;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.file.DatasourceManager;
import com.fr.general.RegistEditionException;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.report.ResultECReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import org.junit.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import static com.fr.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PageContextTest {

    private static final String G = "com.fr.report.cell.cellattr.core.group.";
    private static final String C = "com.fr.data.condition.";

    /**
     * Five rows of REGION, PRODUCT and AMOUNT: East/A/10, West/B/20, East/B/5, East/A/1,
     * North/A/7. East appears three times, twice with product A, and the grouping and summing
     * tests rely on that.
     */
    private static EmbeddedTableData embedded() throws Exception {
        return read(new EmbeddedTableData(), "<T><Columns><C name=\"REGION\"/><C name=\"PRODUCT\"/><C name=\"AMOUNT\" class=\"java.lang.Integer\"/></Columns><Rows>"
                + "<R><V>East</V><V>A</V><V>10</V></R><R><V>West</V><V>B</V><V>20</V></R><R><V>East</V><V>B</V><V>5</V></R>"
                + "<R><V>East</V><V>A</V><V>1</V></R><R><V>North</V><V>A</V><V>7</V></R></Rows></T>");
    }

    /** A data column of "ds" expanding in the direction (NONE: none), with the DSColumn's extra XML. */
    private static DefaultTemplateCellElement column(int c, int r, String name, byte direction, String extra) throws Exception {
        // The extra XML goes inside the DSColumn element after its Attributes, so it can carry a
        // grouper (RG), a filter Condition or Parameters; the column always reads from "ds", so it
        // needs a sheet built by sheet().
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(c, r, read(new DSColumn(), "<O><Attributes dsName=\"ds\" columnName=\"" + name + "\"/>" + extra + "</O>"));
        CellExpandAttr expand = new CellExpandAttr();
        expand.setDirection(direction);
        cell.setCellExpandAttr(expand);
        return cell;
    }

    /**
     * Each call makes a fresh workbook, so data sets and cells are not shared between assertions;
     * the set is registered as "ds" to match the DSColumn binding in column().
     */
    private static WorkSheet sheet(TableData ds, DefaultTemplateCellElement... cells) {
        PageRWorkBook book = new PageRWorkBook();
        book.putTableData("ds", ds);
        WorkSheet sheet = new WorkSheet();
        sheet.setBook(book);
        for (DefaultTemplateCellElement cell : cells) {
            sheet.addCellElement(cell);
        }
        return sheet;
    }

    /**
     * Executes the sheet with the "page" actor and the given parameter map, then flattens each
     * result cell to " column,row=value"; the space before each cell is why every expected string
     * starts with a space.
     */
    private static String run(WorkSheet sheet, Map map) {
        ResultECReport rs = (ResultECReport) sheet.execute(map, ActorFactory.getActor("page"));
        StringBuilder sb = new StringBuilder();
        for (Iterator it = rs.cellIterator(); it.hasNext(); ) {
            CellElement ce = (CellElement) it.next();
            sb.append(" ").append(ce.getColumn()).append(',').append(ce.getRow()).append('=').append(ce.getValue());
        }
        return sb.toString();
    }

    /**
     * With North dropped, regions expand down to East and West and products across to A and B. The
     * summary cell gives East/A 10+1=11, East/B 5, West/A 0 and West/B 20. The formula at column 2
     * is pushed to column 3 by the product expansion and totals each row (16.0, 20.0). The one at
     * row 2 is pushed to row 3 and appears under each product (11.0, 25.0).
     */
    @Test
    public void crossTabExpandsDownAndAcrossFilteredByCondition() throws Exception {
        // Regions down (North filtered out), products across, the sum of amounts under both;
        // the totals sum it along each region and each product.
        String notNorth = "<Condition class=\"" + C + "CommonCondition\" column=\"REGION\" op=\"1\" value=\"North\"/>";
        WorkSheet sheet = sheet(embedded(),
                column(0, 1, "REGION", CellExpandAttr.TOP_TO_BOTTOM, notNorth),
                column(1, 0, "PRODUCT", CellExpandAttr.LEFT_TO_RIGHT, ""),
                column(1, 1, "AMOUNT", CellExpandAttr.NONE, "<RG class=\"" + G + "SummaryGrouper\" function=\"SUM\"/>"),
                new DefaultTemplateCellElement(1, 2, new Formula("=SUM(B2)")), new DefaultTemplateCellElement(2, 1, new Formula("=SUM(B2)")));
        assertEquals(" 1,0=A 2,0=B 0,1=East 1,1=11 2,1=5 3,1=16.0 0,2=West 1,2=0 2,2=20 3,2=20.0 1,3=11.0 2,3=25.0", run(sheet, Collections.emptyMap()));
    }

    /**
     * Each mode index picks the expected string of the same index. Mode 0 merges the three East
     * rows into one. Mode 1 keeps all five rows. Mode 2 merges only the adjacent East rows, the
     * fourth and fifth, leaving four cells.
     */
    @Test
    public void groupingModesDivideTheRows() throws Exception {
        // Equal values together, each row alone, runs of equal neighbours.
        String[] expected = {" 0,0=East 0,1=West 0,2=North", " 0,0=East 0,1=West 0,2=East 0,3=East 0,4=North",
                " 0,0=East 0,1=West 0,2=East 0,3=North"};
        for (int mode = 0; mode < 3; mode++) {
            WorkSheet sheet = sheet(embedded(), column(0, 0, "REGION", CellExpandAttr.TOP_TO_BOTTOM, "<RG divideMode=\"" + mode + "\"/>"));
            assertEquals("mode " + mode, expected[mode], run(sheet, Collections.emptyMap()));
        }
    }

    @Test
    public void conditionalReferenceSumsTheMatchingCells() throws Exception {
        // Mode 1 keeps one region per row, so A1 and B1 expand row by row in step, and the formula
        // placed at A2 lands at row 5 below the five rows. Its filtered reference sums the B
        // values whose A neighbour is East: 10+5+1=16.
        WorkSheet sheet = sheet(embedded(),
                column(0, 0, "REGION", CellExpandAttr.TOP_TO_BOTTOM, "<RG divideMode=\"1\"/>"),
                column(1, 0, "AMOUNT", CellExpandAttr.TOP_TO_BOTTOM, ""),
                new DefaultTemplateCellElement(0, 1, new Formula("=SUM(B1{A1=\"East\"})")));
        assertEquals(" 0,0=East 1,0=10 0,1=West 1,1=20 0,2=East 1,2=5 0,3=East 1,3=1 0,4=North 1,4=7 0,5=16", run(sheet, Collections.emptyMap()));
    }

    @Test
    public void parameterFiltersRowsOfEmbeddedAndH2DataSets() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database, and so the SALES table made here,
        // alive after this setup connection closes, so the DBTableData queries below can read it.
        System.setProperty("fr.db.pagectx.url", "jdbc:h2:mem:pagectx;DB_CLOSE_DELAY=-1");
        try (Connection conn = DatasourceManager.getProviderInstance().getConnection("pagectx"); Statement st = conn.createStatement()) {
            // Dropping first rebuilds the table with the same five rows as the embedded set,
            // whatever an earlier run left in the in-memory database.
            st.execute("DROP TABLE IF EXISTS SALES");
            st.execute("CREATE TABLE SALES(REGION VARCHAR(10), PRODUCT VARCHAR(10), AMOUNT INT)");
            st.execute("INSERT INTO SALES VALUES ('East','A',10), ('West','B',20), ('East','B',5), ('East','A',1), ('North','A',7)");
        }
        Map map = Collections.singletonMap("min", 5);
        // With min 5 the East/A/1 row goes: East groups 10 and 5 under one region cell, then come
        // West 20 and North 7, and both data sources must give this same layout.
        String expected = " 0,0=East 1,0=10 1,1=5 0,2=West 1,2=20 0,3=North 1,3=7";
        // The parameter in a data column's condition.
        String atLeastMin = "<Condition class=\"" + C + "CommonCondition\" column=\"AMOUNT\" op=\"3\" parameter=\"min\" value=\"0\"/>";
        assertEquals(expected, run(sheet(embedded(), column(0, 0, "REGION", CellExpandAttr.TOP_TO_BOTTOM, atLeastMin),
                column(1, 0, "AMOUNT", CellExpandAttr.TOP_TO_BOTTOM, "")), map));
        // The parameter in the SQL; side by side data columns of one database set are grouped in one pass.
        DBTableData h2 = new DBTableData("pagectx", "SELECT * FROM SALES WHERE AMOUNT >= ${min}");
        // Same layout from H2 with ${min} taken as 5 in the SQL. In the assertion after this one,
        // the column's own parameter min=$min*2 evaluates to 10, leaving only East/10 and West/20.
        assertEquals(expected, run(sheet(h2, column(0, 0, "REGION", CellExpandAttr.TOP_TO_BOTTOM, ""),
                column(1, 0, "AMOUNT", CellExpandAttr.TOP_TO_BOTTOM, "")), map));
        // A data column's parameter, a formula of the given one, passed to the SQL.
        assertEquals(" 0,0=East 1,0=10 0,1=West 1,1=20", run(sheet(h2, column(0, 0, "REGION", CellExpandAttr.TOP_TO_BOTTOM, "<Parameters><Parameter name=\"min\" value=\"=$min*2\"/></Parameters>"),
                column(1, 0, "AMOUNT", CellExpandAttr.TOP_TO_BOTTOM, "")), map));
        // Groups of one pass whose values joined are the same ("E" "AB", "EA" "B") keep their own rows.
        DBTableData pairs = new DBTableData("pagectx", "SELECT 'E' AS REGION, 'AB' AS PRODUCT, 1 AS AMOUNT UNION ALL SELECT 'EA', 'B', 2");
        // The two rows have REGION+PRODUCT joining to the same "EAB"; the expected output keeps
        // them as two rows with their own amounts 1 and 2.
        assertEquals(" 0,0=E 1,0=AB 2,0=1 0,1=EA 1,1=B 2,1=2", run(sheet(pairs, column(0, 0, "REGION", CellExpandAttr.TOP_TO_BOTTOM, ""),
                column(1, 0, "PRODUCT", CellExpandAttr.TOP_TO_BOTTOM, ""), column(2, 0, "AMOUNT", CellExpandAttr.TOP_TO_BOTTOM, "")), map));
    }

    @Test
    public void leftOrUpLocationIsRefusedWithoutLicence() throws Exception {
        // Both location forms must make execution throw RegistEditionException; the empty catch is
        // the passing path, and reaching fail means the formula ran without it.
        for (String formula : new String[]{"=B1[A1:1]", "=B1[;A1:1]"}) {
            WorkSheet sheet = sheet(embedded(), column(0, 0, "REGION", CellExpandAttr.TOP_TO_BOTTOM, ""),
                    column(1, 0, "AMOUNT", CellExpandAttr.TOP_TO_BOTTOM, ""),
                    new DefaultTemplateCellElement(0, 1, new Formula(formula)));
            try {
                run(sheet, Collections.emptyMap());
                fail(formula);
            } catch (RegistEditionException expected) {
            }
        }
    }
}
