package com.fr.report.core.layer.paging;

import com.fr.base.FRContext;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.TableData;
import com.fr.data.TableDataSource;
import com.fr.data.impl.DBTableData;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.page.ReportPageAttrProvider;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.core.layer.CellCallback;
import com.fr.report.report.Report;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.FT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The template of a layered report as a tree: each cell a node under its left parent, with the
 * block of cells it and its sons cover; and the one data set the report reads, opened to be read
 * row by row.
 */
public abstract class LayerSheetBase {

	protected WorkSheet templateReport;
	protected Calculator calculator;
	/** The rows of the report's data set. */
	protected DataModel dataModel;
	/** The data column of the first top cell, by which the rows are grouped; null when none. */
	protected DSColumn groupColumn;
	/** The template's rows repeated at the top of each page (to excluded); null when none. */
	protected FT repeatRowRange;

	private List rootNodes = new ArrayList();

	protected LayerSheetBase(WorkSheet sheet, Map parameterMap) {
		this.templateReport = sheet;
		this.calculator = Calculator.createCalculator();
		// The calculator sees the sheet as the Report, its data sources, and the parameters from
		// parameterMap.
		calculator.setAttribute(Report.class, sheet);
		calculator.setAttribute(TableDataSource.class, sheet.getTableDataSource());
		calculator.pushNameSpace(ParameterMapNameSpace.create(parameterMap));
		ReportPageAttrProvider pageAttr = sheet.getReportPageAttr();
		// Repeat rows are kept only for a valid range. To is inclusive, so the FT end is To+1:
		// rows 2 to 4 give FT(2, 5).
		if (pageAttr != null && pageAttr.getRepeatHeaderRowFrom() >= 0 && pageAttr.getRepeatHeaderRowTo() >= pageAttr.getRepeatHeaderRowFrom()) {
			repeatRowRange = new FT(pageAttr.getRepeatHeaderRowFrom(), pageAttr.getRepeatHeaderRowTo() + 1);
		}
	}

	/** The model of a database data set read page by page. */
	public abstract DataModel createDBDataModel(DBTableData dbTableData, String tableName);

	/** Makes the node tree of the template's cells and opens the data set of its first data column. */
	protected void buildNodeTree() {
		// Indexed [row][column]; every cell's top-left position must lie inside the row and column
		// counts.
		LayerNode[][] nodes = new LayerNode[templateReport.getRowCount()][templateReport.getColumnCount()];
		List all = new ArrayList();
		for (Iterator it = templateReport.cellIterator(); it.hasNext(); ) {
			LayerNode node = new LayerNode((TemplateCellElement) it.next());
			nodes[node.position.row][node.position.column] = node;
			all.add(node);
		}
		// Sorting by row, then column, makes the roots and each node's children come out top to
		// bottom, left to right.
		Collections.sort(all, ROW_ORDER);
		for (int i = 0; i < all.size(); i++) {
			LayerNode node = (LayerNode) all.get(i);
			ColumnRow lp = node.template.getCellExpandAttr() == null ? null : node.template.getCellExpandAttr().getLeftParentColumnRow();
			LayerNode parent = lp == null ? null : nodes[lp.row][lp.column];
			// A missing parent position, an empty position, or a cell naming itself makes a root.
			if (parent == null || parent == node) {
				rootNodes.add(node);
			} else {
				if (parent.children == null) {
					parent.children = new ArrayList();
				}
				parent.children.add(node);
			}
		}
		// Bounds are computed only after every child is attached, from each root down.
		for (int i = 0; i < rootNodes.size(); i++) {
			LayerNode root = (LayerNode) rootNodes.get(i);
			root.computeBounds();
			// The first root in row order that holds a data column sets groupColumn.
			if (groupColumn == null && root.template.getValue() instanceof DSColumn) {
				groupColumn = (DSColumn) root.template.getValue();
			}
		}
		dataModel = openDataModel();
	}

	private DataModel openDataModel() {
		if (groupColumn == null) {
			// With no data column the model is empty, never null.
			return DataModel.EMPTY_DATAMODEL;
		}
		TableDataSource source = templateReport.getTableDataSource();
		TableData tableData = source == null ? null : source.getTableData(groupColumn.getDSName());
		if (tableData == null) {
			return DataModel.EMPTY_DATAMODEL;
		}
		// A query with parameters is bound through the data set itself.
		if (tableData instanceof DBTableData && ((DBTableData) tableData).getQuery() != null
				&& ((DBTableData) tableData).getQuery().indexOf("${") < 0) {
			return createDBDataModel((DBTableData) tableData, ((DBTableData) tableData).getQuery());
		}
		// A failing data set is logged and read as empty, so building carries on.
		try {
			return tableData.createDataModel(calculator, groupColumn.getDSName());
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return DataModel.EMPTY_DATAMODEL;
		}
	}

	/** Adds the cells that have no left parent, top to bottom. */
	protected void collectRootNodes(List list) {
		list.addAll(rootNodes);
	}

	/**
	 * Walks the sibling nodes band by band, top to bottom: a band is the nodes whose blocks share
	 * rows; it is led by its first node and ends at its last row.
	 */
	protected void traverse(LayerNode[] nodes, CellCallback callback) {
		// Sorts a copy, leaving the caller's array untouched.
		List sorted = new ArrayList();
		Collections.addAll(sorted, nodes);
		Collections.sort(sorted, ROW_ORDER);
		int i = 0;
		while (i < sorted.size()) {
			LayerNode entry = (LayerNode) sorted.get(i);
			List band = new ArrayList();
			int lastRow = entry.rowBounds.lastRow;
			// A band grows while the next node starts at or above its last row, and lastRow grows
			// with each member. Nodes at rows 0-2, 2-5 and 4-4 form one band ending at row 5.
			while (i < sorted.size() && ((LayerNode) sorted.get(i)).rowBounds.firstRow <= lastRow) {
				LayerNode node = (LayerNode) sorted.get(i++);
				band.add(node);
				lastRow = Math.max(lastRow, node.rowBounds.lastRow);
			}
			// A true return from the callback stops the walk.
			if (callback.visit(entry, band, lastRow)) {
				return;
			}
		}
	}

	public void releaseTableData() {
		// dataModel is null until buildNodeTree has run.
		if (dataModel != null) {
			dataModel.release();
		}
	}

	private static final Comparator ROW_ORDER = new Comparator() {
		public int compare(Object o1, Object o2) {
			ColumnRow p1 = ((LayerNode) o1).position;
			ColumnRow p2 = ((LayerNode) o2).position;
			// Row first, then column.
			return p1.row != p2.row ? p1.row - p2.row : p1.column - p2.column;
		}
	};

	/** A template cell in the tree. */
	public static class LayerNode {
		TemplateCellElement template;
		/** Its sons: the cells whose left parent it is; null when none. */
		List children;
		ColumnRow position;
		/** The block of cells it and its sons cover. */
		Bounds rowBounds;
		private boolean dependent;

		LayerNode(TemplateCellElement template) {
			this.template = template;
			this.position = ColumnRow.valueOf(template.getColumn(), template.getRow());
		}

		/** The index of its data column in the model; below -1 when it shows no column of it. */
		int columnIndex(DataModel model) {
			if (!(template.getValue() instanceof DSColumn)) {
				// MIN_VALUE marks a cell that shows no data column.
				return Integer.MIN_VALUE;
			}
			return ((DSColumn) template.getValue()).getColumn().getColumnIndex(model, null);
		}

		/** Whether its formula names a cell under its parent: laid out after the others. */
		boolean isDependent() {
			return dependent;
		}

		void setDependent(boolean dependent) {
			this.dependent = dependent;
		}

		/**
		 * Recursive: each child's bounds are complete before they widen this node's.
		 */
		private Bounds computeBounds() {
			// Spans make the bounds inclusive: row 3 spanning 2 rows covers rows 3 to 4.
			rowBounds = new Bounds(template.getRow(), template.getRow() + template.getRowSpan() - 1,
					template.getColumn(), template.getColumn() + template.getColumnSpan() - 1);
			for (int i = 0; children != null && i < children.size(); i++) {
				Bounds b = ((LayerNode) children.get(i)).computeBounds();
				rowBounds.firstRow = Math.min(rowBounds.firstRow, b.firstRow);
				rowBounds.lastRow = Math.max(rowBounds.lastRow, b.lastRow);
				rowBounds.firstColumn = Math.min(rowBounds.firstColumn, b.firstColumn);
				rowBounds.lastColumn = Math.max(rowBounds.lastColumn, b.lastColumn);
			}
			return rowBounds;
		}
	}

	/** Rows and columns from first to last, both in. */
	static class Bounds {
		int firstRow, lastRow, firstColumn, lastColumn;

		Bounds(int firstRow, int lastRow, int firstColumn, int lastColumn) {
			this.firstRow = firstRow;
			this.lastRow = lastRow;
			this.firstColumn = firstColumn;
			this.lastColumn = lastColumn;
		}

		boolean contains(int row, int column) {
			return row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn;
		}
	}
}
