/*
 * Lays out a layered report row by row on a background thread and hands out pages while they are
 * still being produced. The constructor splits the template's columns into column pages by usable
 * paper width. ensureSheet creates the result sheet and starts PageRetriever, whose LayerGenerator
 * expands data groups into rows of pageSheet and appends row ranges to pageRanges at each page
 * break. LayerPageSet maps a flat page index to a row page and a column page, waiting on
 * retrieverLock until that row page is recorded or generation ends. The reader and generator
 * threads share pageRanges, pageGenerating, waitingForPages and maxRequestedPage; editing methods
 * such as insertRow, merge and setCellValue throw UnsupportedOperationException.
 */
package com.fr.report.core.layer.paging;

import com.fr.base.BaseUtils;
import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.base.SynchronizedLiveDataModelUtils;
import com.fr.cache.list.FRCacheList;
import com.fr.cache.list.IntList;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.GroupCachedDBDataModel;
import com.fr.data.impl.LayerDBDataModel;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.general.Inter;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataColumn;
import com.fr.js.NameJavaScriptGroup;
import com.fr.page.ClippedPageProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportPageProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.parser.SheetIntervalLiteral;
import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultPageCellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.cell.cellattr.core.SubReport;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.cell.cellattr.core.group.FunctionGrouper;
import com.fr.report.cell.cellattr.core.group.Group;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;
import com.fr.report.core.layer.CellCallback;
import com.fr.report.core.layer.PageCounter;
import com.fr.report.core.ActiveReport;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.SheetUtils;
import com.fr.report.core.utils.ScriptUtils;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.report.AbstractECReport;
import com.fr.report.report.ECReport;
import com.fr.report.report.LazyPage;
import com.fr.report.report.PageECReport;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.FT;
import com.fr.stable.ParameterProvider;
import com.fr.stable.Primitive;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowHunter;
import com.fr.stable.script.ColumnRowLiteral;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.Expression;
import com.fr.stable.unit.FU;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;
import com.fr.third.antlr.ANTLRException;

import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * 此类完成了报表生成分页的部分工作
 * 
 * 	1.初始化时计算每页的列范围, 生成时将分页的行范围记到pageRanges, pageSetProvider通过这些范围取得每一页
 * 	2.将需要渲染的单元格渲染到pageSheet上
 * 
 * 	<p>核心是采用了LayerGenerator, 它会根据当前title属性, 重复号属性来获取需要渲染到命名空间的属性值<p>
 * 	<p>LayerGenerator在后台线程中渲染, pageSetProvider按需等待并返回已生成的页.<p>
 *
 */
public class LayerPagedReport extends ActiveReport implements LazyPage {

	/**
	 * advancePage compares the number of recorded row pages from the requested one onward against
	 * this value, and only when dataComplete is set.
	 */
	private static final int LOW_PAGE_WATERMARK = 200;
	/**
	 * recordPage wakes a waiting reader only once the recorded row pages run more than this many
	 * past the highest row page requested, so a reader blocks until the generator is well ahead.
	 */
	private static final int HIGH_PAGE_WATERMARK = 100;

	/**
	 * Calculator attribute key for the list of PendingCell entries on the current group path;
	 * layoutRowGroups stores it, and intersect and applyHighlight read it back.
	 */
	private static final String PSINFO_LIST_NAME = "PSINFO_LIST";

	private Map parameterMap;
	private ReportSettingsProvider reportSettings;

	/**
	 * Volatile because the page-reading thread reads it while PageRetriever clears it in
	 * finishGeneration; while it is true, size() reports Integer.MAX_VALUE.
	 */
	private volatile boolean pageGenerating = false;
	private PageRWorkSheet pageSheet;
	/**
	 * Each entry is an FT[] for one row page: one element when no rows repeat, otherwise the
	 * repeated title rows first and the body rows second. It is synchronized because the generator
	 * thread appends while the page set reads.
	 */
	private List pageRanges = Collections.synchronizedList(new ArrayList()); //这里就是所有页的行号列表
	/**
	 * Filled only in the constructor, so its size stays fixed and advancePage can divide a flat
	 * page index by it.
	 */
	private List pageColumnRanges = new ArrayList(); //这里就是所有页的列号列表
	/**
	 * Page height left after margins, header and footer; shouldBreakAt starts a new page once
	 * pageHeight exceeds it.
	 */
	private long availableHeight;

	private PageRetriever pageRetriever;

	/**
	 * Held by awaitCompletion while it sets the pause flag.
	 */
	private final Object pauseLock = new Object();

	/**
	 * While false, advancePage may block on a missing row page instead of returning.
	 */
	private boolean dataComplete = false;

	/**
	 * Highest row page index asked for through advancePage; recordPage measures how far generation
	 * has run ahead of it.
	 */
	private int maxRequestedPage = 0;

	/**
	 * Guards waitingForPages; the reader waits on it and the generator notifies it.
	 */
	private final Object retrieverLock = new Object();
	/**
	 * Set by a reader just before it waits, and cleared by whichever generator path calls
	 * notifyAll.
	 */
	private boolean waitingForPages = false;

	private void prefetchPages() {
	}

	private void flushPages() {
	}

	/**
	 * The template sheet is read once here for paper and margins; columns are grouped greedily
	 * into pages whose widths fit availableWidth.
	 */
	public LayerPagedReport(WorkSheet sheet, Map parameterMap) {
		super(sheet);
		this.parameterMap = parameterMap;
		this.reportSettings = ReportUtils.getReportSettings(sheet);
		PaperSettingProvider ps = reportSettings.getPaperSetting();
		PaperSize paperSize = ps.getPaperSize();
		Margin margin = ps.getMargin();

		// 计算报表的宽度/高度
		long pwidth = paperSize.getWidth().toFU();
		long pheight = paperSize.getHeight().toFU();
		// 横向纸张时宽高互换
		if (ps.getOrientation() == 1) {
			pwidth = paperSize.getHeight().toFU();
			pheight = paperSize.getWidth().toFU();
		}
		// Left and right margins come off the paper width; this is the width a column page may
		// fill.
		long availableWidth = pwidth - margin.getLeft().toFU() - margin.getRight().toFU();
		// Header and footer heights are subtracted too, so body rows alone are measured against
		// this.
		this.availableHeight = pheight - margin.getTop().toFU() - margin.getBottom().toFU() - reportSettings.getHeaderHeight().toFU() - reportSettings.getFooterHeight().toFU();

		DynamicUnitList widthList = ReportHelper.getColumnWidthList(sheet);
		long width = 0;
		// The first column page starts at column 0 before any width is summed, so at least one
		// column page exists even for a sheet with no columns.
		FT xrange = new FT(0, 1);
		this.pageColumnRanges.add(xrange);

		final int colLength = sheet.getColumnCount();
		// Example with availableWidth 100 and widths 40, 40, 40, 30: the running sums 40 and 80
		// stretch the first range to end at 2, 120 opens a new range at column 2 with width reset
		// to 40, and 70 stretches it to 4, giving two column pages.
		for (int columnPaging = 0; columnPaging < colLength; columnPaging++) {
			width += widthList.get(columnPaging).toFU();
			if (width > availableWidth) {
				xrange = new FT(columnPaging, columnPaging + 1);
				pageColumnRanges.add(xrange);
				// The new page begins with the width of the column that overflowed, not zero.
				width = widthList.get(columnPaging).toFU();
			} else {
				xrange.setTo(columnPaging + 1);
			}
		}
	}

	/**
	 * Like every read accessor that goes through ensureSheet, this starts generation on first use
	 * and reads only the rows produced so far.
	 */
	public ResultCellElement getResultCellElement(int column, int row) {
		return (ResultCellElement) ensureSheet().getCellElement(column, row);
	}

	public void addCellElement(ResultCellElement element) {
		throw new UnsupportedOperationException();
	}

	public void addCellElement(ResultCellElement element, boolean byRow) {
		throw new UnsupportedOperationException();
	}

	public ResultCellElement fetchCellElement(int column, int row) {
		throw new UnsupportedOperationException();
	}

	public boolean removeCellElement(ResultCellElement element) {
		throw new UnsupportedOperationException();
	}

	public ResultCellElement fetchResultCell(int column, int row) {
		throw new UnsupportedOperationException();
	}

	public void addFloatElement(FloatElement floatElement) {
		throw new UnsupportedOperationException();
	}

	public void bringFloatElementForward(FloatElement floatElement) {
		throw new UnsupportedOperationException();
	}

	public void bringFloatElementToFront(FloatElement floatElement) {
		throw new UnsupportedOperationException();
	}

	public Iterator cellIterator() {
		return ensureSheet().cellIterator();
	}

	public Iterator floatIterator() {
		return ensureSheet().floatIterator();
	}

	/**
	 * The page set's constructor calls ensureSheet, so asking for pages is what starts the
	 * background generation.
	 */
	public PageSetProvider generateReportPageSet(PaperSettingProvider pFormat) {
    FRContext.getLogger().info(ALERT_INFO);
		return new LayerPageSet(pFormat);
	}

	public CellElement getCellElement(int column, int row) {
		return ensureSheet().getCellElement(column, row);
	}

	public Object getCellValue(int column, int row) {
		return ensureSheet().getCellValue(column, row);
	}

	public Iterator getColumn(int i) {
		return ensureSheet().getColumn(i);
	}

	public int getColumnCount() {
		return ensureSheet().getColumnCount();
	}

	public FloatElement getFloatElement(String name) {
		return ensureSheet().getFloatElement(name);
	}

	public Iterator getRow(int i) {
		return ensureSheet().getRow(i);
	}

	public int getRowCount() {
		return ensureSheet().getRowCount();
	}

	public void insertColumn(int column) {
		throw new UnsupportedOperationException();
	}

	public void insertRow(int row) {
		throw new UnsupportedOperationException();
	}

	public Iterator intersect(int column, int row, int colspan, int rowspan) {
		return ensureSheet().intersect(column, row, colspan, rowspan);
	}

	public void merge(int column, int row, int colspan, int rowspan) {
		throw new UnsupportedOperationException();
	}

	public void readXML(XMLableReader reader) {
		throw new UnsupportedOperationException();
	}

	public void removeAllCellElements() {
		throw new UnsupportedOperationException();
	}

	public void removeAllFloatElements() {
		throw new UnsupportedOperationException();
	}

	public boolean canRemoveCellElement(CellElement cellElement) {
		throw new UnsupportedOperationException();
	}

	public CellElement removeCellElement(int column, int row) {
		throw new UnsupportedOperationException();
	}

	public void removeColumn(int column) {
		throw new UnsupportedOperationException();
	}

	public FloatElement removeFloatElement(String name) {
		throw new UnsupportedOperationException();
	}

	public boolean removeFloatElement(FloatElement FloatElement) {
		throw new UnsupportedOperationException();
	}

	public void removeRow(int row) {
		throw new UnsupportedOperationException();
	}

	public void sendFloatElementBackward(FloatElement floatElement) {
		throw new UnsupportedOperationException();
	}

	public void sendFloatElementToBack(FloatElement floatElement) {
		throw new UnsupportedOperationException();
	}

	public void recalculate(Report report, Map paraMap) {
		throw new UnsupportedOperationException();
	}

	public void setCellValue(int i, int j, Object value) {
		throw new UnsupportedOperationException();
	}

	public Map getParameterMap() {
		return parameterMap;
	}

	public void writeXML(XMLPrintWriter xmlPrintWriter) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only the first call builds pageSheet, copying read-only attributes and column widths from
	 * packee; later calls return the same sheet.
	 */
	ECReport ensureSheet() {
		if (pageSheet == null) {
			pageSheet = new PageRWorkSheet();
			pageSheet.setResultWorkBook(this.getResultWorkBook());
			((AbstractECReport)this.packee).copyReadOnlyAttr(pageSheet);
			for (int j = 0; j < this.packee.getColumnCount(); j++) {
					pageSheet.setColumnWidth(j, this.packee.getColumnWidth(j));
			}

			// Set before the thread starts so that a page set created right afterwards already
			// sees generation as running; finishGeneration clears it.
			pageGenerating = true;
			pageRetriever = new PageRetriever();
			pageRetriever.start();
		}
		return pageSheet;
	}

	/**
	 * 获取报表生成器线程的实例
	 * 
	 * @return 报表生成器线程的实例
	 */
	public Thread getRetriever() {
		// Null until ensureSheet has run.
		return pageRetriever;
	}

	/**
	 * 释放pageSheet的单元格缓存
	 */
	public void releaseCellCache() {
		// A no-op when no page sheet was ever created.
		if (pageSheet != null) {
			pageSheet.releaseCellElementCache();
		}
	}

	/**
	 * Frees the page sheet's cell cache when this report is collected.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		this.releaseCellCache();
	}

	public int[] getColumnMappingArray() {
		throw new UnsupportedOperationException();
	}

	public int[] getRowMappingArray() {
		throw new UnsupportedOperationException();
	}

	public ResultCellElement removeResultCellElement(int column, int row) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Included the ElementCase implementations.
	 */
	public boolean isElementCaseReport() {
		// Always reports an element case, so callers treat this report as a cell grid.
		return true;
	}

	public void shrinkTOFitRowHeightForCellElement(CellElement cellElement) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void shrinkTOFitColumnWidthForCellElement(CellElement cellElement) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public DynamicUnitList getRowHeightList_DEC() {
		// Built from this report's own accessors, so heights reflect the generated rows rather
		// than the template.
		return ReportHelper.createRowHeightList(this);
	}

	public DynamicUnitList getColumnWidthList_DEC() {
		return ReportHelper.createColumnWidthList(this);
	}

	/**
	 * Walks upward from the given row to row 0 in the template's column and returns the nearest
	 * generated cell made from that template, or null if none is found.
	 */
	class TemplateCellFinder {

		public ResultCellElement findCellElement(TemplateCellElement template, int row) {
			for (int i = row; i >= 0; i--) {
				LayerCellElement cellElement = (LayerCellElement)LayerPagedReport.this.getCellElement(template.getColumn(), i);
				if (cellElement.getTemplate().equals(template)) {
					return cellElement;
				}
			}
			return null;
		}

	}

	/**
	 * Name space used while highlight and hyperlink formulas run: "$$$" yields the current cell's
	 * value, and a single-cell reference yields the value of the pending cell generated from that
	 * template position.
	 */
	private static class LayerNameSpace extends AbstractNameSpace {

		private Object cellValue;
		private List pageRows;

		private LayerNameSpace(Object cellValue, List pageRows) {
			this.cellValue = cellValue;
			this.pageRows = pageRows;
		}

		private void reset(Object cellValue, List pageRows) {
			this.cellValue = cellValue;
			this.pageRows = pageRows;
		}

		public Object getVariable(Object name, CalculatorProvider calculator) {
			if (ComparatorUtils.equals("$$$", name)) {
				return cellValue;
			}
			// A range with no end is a single cell, so it is turned into its target ColumnRow and
			// handled by the lookup below.
			if ((name instanceof ColumnRowRange) && (((ColumnRowRange)name).getTo() == null)) {
				ColumnRowLiteral from = ((ColumnRowRange)name).getFrom();
				name = from == null ? null : from.getTargetColumnRow();
			}
			if (name instanceof ColumnRow) {
				if (pageRows != null) {
					// Scans from the start of the list, so the outermost pending cell for that
					// template position wins.
					for (int i = 0; i < pageRows.size(); i++) {
						PendingCell itemCell = (PendingCell)pageRows.get(i);
						if (((ColumnRow)name).getRow() == itemCell.node.template.getRow() && ((ColumnRow)name).getColumn() == itemCell.node.template.getColumn()) {
							return itemCell.cell.getValue();
						}
					}
				}
			}
			// Any other name, or no pending list, gives null.
			return null;
		}
	}

	/**
	 * Pairs a template node with the cell just generated for it; pageItemList holds one of these
	 * per group level, from outer to inner.
	 */
	private static class PendingCell {
		private LayerSheetBase.LayerNode node;
		private LayerCellElement cell;

		private PendingCell(LayerSheetBase.LayerNode node, LayerCellElement cell) {
			this.node = node;
			this.cell = cell;
		}
	}

	/**
	 * A slot holding one of these is fixed: storeValue ignores later values for it, and
	 * collectValues unwraps it.
	 */
	private static class ValueHolder {

		private Object value;

		public ValueHolder(Object value) {
			setValue(value);
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	/**
	 * Result cell that remembers the template it came from and rowOffset, the number of output
	 * rows the cell and its child groups cover; layoutChildGroups sets it and collectCellElements
	 * reads it.
	 */
	private static class LayerCellElement extends DefaultPageCellElement {

		private TemplateCellElement template;
		private int rowOffset;

		public LayerCellElement(int column, int row, int colspan, int rowspan, Object value) {
			super(column, row, colspan, rowspan, value);
		}

		public TemplateCellElement getTemplate() {
			return template;
		}

		public void setTemplate(TemplateCellElement template) {
			this.template = template;
		}

		int getRowOffset() {
			return rowOffset;
		}

		void setRowOffset(int rowOffset) {
			this.rowOffset = rowOffset;
		}

		void advanceRowOffset(int offset) {
			int rowOffset = getRowOffset();
			rowOffset += offset;
			setRowOffset(rowOffset);
		}
	}

	/**
	 * 为LayerGenerator寻址提供方法, 2d: 先查数值, 若没有, 根据生成单元格生成.
	 * 
	 *         <p>
	 *         只考虑二维情况.
	 */
	@SuppressWarnings("unchecked")
	private class CellDataNameSpace extends AbstractNameSpace implements ColumnRowRange.IntersectAction {

		/**
		 * Indexed by template row, then template column; a slot holds one value, a list of values
		 * once a second arrives, or a ValueHolder.
		 */
		private Object[][] cellValues;

		CellDataNameSpace() {
			// Rows are sized by the template's row count; each row's column array is created on
			// its first store.
			cellValues = new Object[packee.getRowCount()][];
		}

		/**
		 * Example: storing "a", "b" then "c" in one slot gives "a", then a two-element list, then
		 * that list with "c" appended. Rows at or past the template row count are ignored.
		 */
		private void storeValue(int column, int row, Object value) {
			if (cellValues.length > row) {
				Object[] rowData = cellValues[row];
				if (rowData == null) {
					rowData = new Object[packee.getColumnCount()];
					cellValues[row] = rowData;
				}

				if (rowData[column] != null) {
					Object cellValue = rowData[column];
					if (cellValue instanceof ValueHolder) {
						return;
					} else if (cellValue instanceof List) {
						((List)cellValue).add(value);
					} else {
						// 2 << 10 evaluates to 2048 and is passed as the list's first constructor
						// argument.
						List cacheList = new FRCacheList(2 << 10, "V2D");
						cacheList.add(cellValue);
						cacheList.add(value);
						rowData[column] = cacheList;
					}
				} else {
					rowData[column] = value;
				}
			}
		}

		/**
		 * A single ColumnRow becomes a one-cell range so every reference goes through resolve,
		 * which calls back into intersect.
		 */
		public Object getVariable(Object name, CalculatorProvider calculator) {
			if (name instanceof ColumnRow) {
				name = ColumnRowRange.columnRow2Range((ColumnRow)name);
			}

			if (name instanceof ColumnRowRange) {
				// Range text matching this pattern is logged as unsupported in layered reports but
				// is still resolved below.
				if (name.toString().matches("\\w*\\[{1}\\w*\\:{1}\\S*")) {
					FRContext.getLogger().error(Inter.getLocText("NS_LayerReport_adFormula"));
				}

				return ((ColumnRowRange)name).resolve(calculator, this);
			}

			// Sheet interval references are logged as unsupported and resolve to null.
			if (name instanceof SheetIntervalLiteral) {
				FRContext.getLogger().error(Inter.getLocText("NS_LayerReport_sheets"));
			}
			return null;
		}

		/**
		 * Lookup order: a pending cell from that template position on the current group path gives
		 * its single value; otherwise the innermost pending cell containing the current node gives
		 * that column's values inside its row block; otherwise every value stored so far for the
		 * template rectangle is returned. Only the last step uses colspan and rowspan.
		 */
		public Object intersect(CalculatorProvider calculator, int column, int row, int colspan, int rowspan) {
			List pageRows = (List)calculator.getAttribute(PSINFO_LIST_NAME);
			LayerSheetBase.LayerNode currentNode = (LayerSheetBase.LayerNode)calculator.getAttribute(LayerSheetBase.LayerNode.class);
			PendingCell pendingCell = findPendingCell(column, row, pageRows);
			if (pendingCell != null) {
				return pendingCell.cell.getValue();
			}
			LayerCellElement parentCell = findLayerCell(pageRows, currentNode);
			if (parentCell != null) {
				List cellList = collectCellElements(column, row, parentCell);
				return new FArray(cellList);
			}
			return collectValues(column, row, colspan, rowspan);
		}

		@SuppressWarnings("unchecked")
		private Object collectValues(int column, int row, int colspan, int rowspan) {
			List valueList = new ArrayList();
			for (int i = 0; i < rowspan; i++) {
				int tRow = row + i;
				if (cellValues.length > tRow) {
					Object[] rowData = cellValues[tRow];
					if (rowData != null) {
						for (int j = 0; j < colspan; j++) {
							int tColumn = column + j;
							if (rowData.length > tColumn) {
								Object data = rowData[tColumn];

								if (data instanceof ValueHolder) {
									data = ((ValueHolder)data).getValue();
								}

								if (data instanceof FArray) {
									valueList.addAll(((FArray)data).toList());
								} else if (data instanceof List) {
									valueList.addAll((List)data);
								} else if (data != null) {
									valueList.add(data);
								}
							}
						}
					}
				}
			}

			Object value = null;
			if (valueList == null) {
				value = Primitive.NULL;
			} else if (valueList.size() == 1) {
				value = valueList.get(0);
			} else {
				value = new FArray(valueList);
			}

			return value == null ? Primitive.NULL : value;
		}

		@SuppressWarnings("unchecked")
		private List collectCellElements(int column, int row, LayerCellElement parentCell) {
			List cellList = new ArrayList();
			int startRow = parentCell.getRow();
			int cellRowOffset = parentCell.getRowOffset();
			for (int cRow = startRow; cRow < (startRow + cellRowOffset); cRow++) {
				CellElement cellElement = pageSheet.getCellElement(column, cRow);
				if (cellElement instanceof LayerCellElement) {
					LayerCellElement layerCell = (LayerCellElement)cellElement;
					if (layerCell != null && layerCell.getRow() == cRow && layerCell.getTemplate().getRow() == row) {
						cellList.add(cellElement.getValue());
					}
				}
			}
			return cellList;
		}

		/**
		 * Searches from the innermost entry outward for a pending node whose row bounds contain
		 * the current node's position.
		 */
		private LayerCellElement findLayerCell(List pageRows, LayerSheetBase.LayerNode currentNode) {
			LayerCellElement parentCell = null;
			for (int i = pageRows.size() - 1; i >= 0; i--) {
				PendingCell item = (PendingCell)pageRows.get(i);
				if (item.node.rowBounds.contains(currentNode.position.row, currentNode.position.column)) {
					parentCell = item.cell;
					break;
				}
			}
			return parentCell;
		}

		/**
		 * Searches from the end, so the innermost match on the group path wins.
		 */
		private PendingCell findPendingCell(int column, int row, List pageRows) {
			PendingCell pendingCell = null;
			for (int i = pageRows.size() - 1; i >= 0; i--) {
				PendingCell item = (PendingCell)pageRows.get(i);
				LayerCellElement itemCell = item.cell;
				if (itemCell.getTemplate().getRow() == row && itemCell.getTemplate().getColumn() == column) {
					pendingCell = item;
					break;
				}
			}
			return pendingCell;
		}

		@SuppressWarnings("unchecked")
		public void clearValues() {
			for (int i = 0; i < cellValues.length; i++) {
				if (cellValues[i] != null) {
					for (int j = 0; j < cellValues[i].length; j++) {
						Object itemValue = cellValues[i][j];
						if (itemValue instanceof List) {
							((List)itemValue).clear();
						}
					}
				}
			}
		}
	}

	/**
	 * 按需从已生成的分页范围中取出页, 页还未生成时等待生成线程
	 */
	private class LayerPageSet implements PageSetProvider {

		/**
		 * Set by advancePage and read by getPage right after it, so the pair always describes the
		 * page just requested.
		 */
		private int pageIndex = -1;
		private int columnPageIndex = -1;
		private PageCounter pageCounter = new PageCounter();
		private boolean released = false;
		private PaperSettingProvider paperSetting;

		/**
		 * A null paper setting falls back to the report's own. ensureSheet starts the generator
		 * thread if it is not already running.
		 */
		LayerPageSet(PaperSettingProvider paperSetting) {
			if (paperSetting == null) {
				this.paperSetting = reportSettings.getPaperSetting();
			} else {
				this.paperSetting = paperSetting;
			}
			ensureSheet();
		}

		public int size() {
			// While generating, the count is unknown and reported as Integer.MAX_VALUE; afterwards
			// it is row pages times column pages, for example 12 row pages and 3 column pages give
			// 36.
			return pageGenerating ? Integer.MAX_VALUE : pageRanges.size() * pageColumnRanges.size();
		}

		public boolean isSizePredictable() {
			return !pageGenerating;
		}

		/**
		 * A negative index, or a row page that is still missing after generation ends, returns
		 * null; otherwise the row and column ranges of that page are clipped from pageSheet.
		 */
		public ReportPageProvider getPage(int index) {
			if (index < 0) {
				return null;
			}
			if (advancePage(index)) {
				Map classMap = new HashMap();
				classMap.put("0", ResultReport.class);
				classMap.put("1", ResultElementCase.class);
				classMap.put("3", PaperSettingProvider.class);
				// The keys in classMap give the declared parameter types for argument positions 0,
				// 1 and 3, so the factory can find the matching constructor.
				// The counter is set before the clipped page is built, so that page gets index + 1.
				pageCounter.setPageNumber(index + 1);
				// Example with 3 column pages and index 7: advancePage sets pageIndex 2 and
				// columnPageIndex 1, and the page number passed is 8. pageSheet fills both the
				// ResultReport and ResultElementCase positions.
				ClippedPageProvider clippedPage = (ClippedPageProvider) StableFactory.getMarkedInstanceObjectFromClass("ClippedECPage",
						new Object[]{
								pageSheet,
								pageSheet,
								Integer.valueOf(String.valueOf(pageCounter.getPageNumber())),
								paperSetting,
								(FT[])pageRanges.get(pageIndex), new FT[]{(FT)pageColumnRanges.get(columnPageIndex)},
								Integer.valueOf(String.valueOf(columnPageIndex)),
								Integer.valueOf(String.valueOf(pageIndex)),
						}, classMap, ClippedPageProvider.class);

				PageRWorkSheet pageSheet = LayerPagedReport.this.pageSheet;
				Map map = new HashMap();
				map.put("0", ResultReport.class);
				// The clipped page is wrapped in a report page over the same sheet, built with
				// constant integer arguments.
				ReportPageProvider pageProvider = (ReportPageProvider) StableFactory.getMarkedInstanceObjectFromClass("ReportPage",
						new Object[]{
								pageSheet,
								Integer.valueOf("1"),
								Integer.valueOf("0"),
								Integer.valueOf("0")},
						map, ReportPageProvider.class);
				pageProvider.addClippedPage(clippedPage);

				return pageProvider;
			} else {
				return null;
			}

		}

		/**
		 * Example with 3 column pages: index 7 is row page 2. If that row page is not recorded and
		 * generation is running, the reader waits on retrieverLock and then checks again
		 * recursively; once generation has ended without it, false is returned.
		 */
		private boolean advancePage(int index) {
			pageIndex = index / pageColumnRanges.size();

			// Records how far readers have asked, which recordPage uses to decide when to wake
			// them.
			LayerPagedReport.this.maxRequestedPage = Math.max(LayerPagedReport.this.maxRequestedPage, pageIndex);

			int pageRemaining = pageRanges.size() - pageIndex;
			if (pageRemaining <= 0 && !dataComplete) {
				if (pageGenerating) {
					try {
						synchronized (retrieverLock) {
							FRContext.getLogger().info(Inter.getLocText("Layer-Waiting_For_Page_Number") + ":" + index);
							waitingForPages = true;
							// Checked again under the lock: generation may have ended since the check above.
							if (pageGenerating) {
								retrieverLock.wait();
							}
						}
					} catch (InterruptedException ie) {
						// An interrupted wait is logged and the check simply runs again through
						// the recursive call.
						FRContext.getLogger().error(ie.getMessage(), ie);
					}

					return advancePage(index);
				} else {
					return false;
				}

			} else if ((pageRemaining < LOW_PAGE_WATERMARK) && dataComplete) {
				prefetchPages();
			}

			// Set only on success, after pageIndex, so getPage reads a matching pair.
			columnPageIndex = index % pageColumnRanges.size();
			return true;
		}

		/**
		 * Pauses the generator and waits for it to stop before clearing the accumulated values and
		 * the cell cache; the released flag makes further calls do nothing.
		 */
		public void release() {
			if (!released) {
				pageRetriever.awaitCompletion();
				if (pageRetriever.layer != null) {
					pageRetriever.layer.nameSpace.clearValues();
				}
				releaseCellCache();
			}
			released = true;
		}

		public Printable getPrintable(int pageIndex) {
			// This page set supplies no Printable for any page.
			return null; // we don't do printing
		}

		public PageSetProvider traverse4Export() {
			// isPageCached always returns true, so export traversal always gets this same page
			// set.
			return this.isPageCached() ? this : null;
		}

		public boolean isPageCached() {
			return true; // 从cache取page
		}
	}

	/**
	 * 在后台线程中运行LayerGenerator生成所有页.
	 * 
	 */
	private class PageRetriever extends Thread {

		/**
		 * Volatile so the generator thread sees a pause set by awaitCompletion; the layout loops
		 * and the callback check it to stop early.
		 */
		private volatile boolean paused = false;
		private LayerGenerator layer;

		/**
		 * The generator is built here, on the worker thread, and relies on pageSheet already
		 * existing, which ensureSheet guarantees before start. The finally block makes sure
		 * waiting readers are woken even if generation throws.
		 */
		public void run() {
			try {
				layer = new LayerGenerator(packee, parameterMap);
				SynchronizedLiveDataModelUtils.put(layer);
				layer.generate();
			} finally {
				finishGeneration();
			}
		}

		/**
		 * Does nothing if generation has already ended; otherwise sets the pause flag under
		 * pauseLock, then polls every 100 ms until finishGeneration clears pageGenerating.
		 */
		public void awaitCompletion() {
			if (pageGenerating) {
				synchronized (pauseLock) {
					paused = true;
					prefetchPages();
				}
				while (pageGenerating) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						FRContext.getLogger().error(ie.getMessage(), ie);
					}
				}
			}
		}

		/**
		 * pageGenerating is cleared before retrieverLock is taken, and a reader checks it again
		 * under that lock, so a reader either sees false and does not wait or is already waiting
		 * and receives this notifyAll.
		 */
		public void finishGeneration() {
			if (layer != null) {
				layer.releaseTableData();
				layer.nameSpace.clearValues();
			}
			pageGenerating = false;

			synchronized (retrieverLock) {
				if (waitingForPages) {
					FRContext.getLogger().info(
							Inter.getLocText(new String[]{"Finally", "Layer-Wake_Up_Thread_For_Page_Retriever"}, new String[]{","}));
					retrieverLock.notifyAll();
					waitingForPages = false;
				}
			}
		}
	}

	/**
	 * 这里会计算报表的属性, 放到pageSheet里面
	 * 1.根据当前位置重新计算属性, 即判断是否到达分页点 (pageHeight > availableHeight)
	 * 2.获取title重复号
	 */
	public class LayerGenerator extends LayerSheetBase {

		/**
		 * The output sheet, which is the outer report's pageSheet.
		 */
		private PageECReport sheet;

		private CellDataNameSpace nameSpace;
		/**
		 * Summed heights of rows on the page being filled, including any repeated title rows at
		 * its top.
		 */
		private long pageHeight = 0; // 当前渲染做到的高度
		/**
		 * Repeated title rows placed at the top of the current page; null until the first page
		 * break after such rows appear.
		 */
		private FT rangeStart = null; //页开始范围
		/**
		 * Output rows holding the latest repeated title rows; insertRowHeights extends it in
		 * place, and recordPage copies it into rangeStart.
		 */
		private FT rangeEnd = null; //页结束范围 (+重复号行数)
		private LayerNameSpace groupSpace = new LayerNameSpace(null, null);

		/**
		 * Pushes nameSpace so that cell references in template formulas resolve against values
		 * already generated.
		 */
		LayerGenerator(WorkSheet sheet, Map parameterMap) {
			super(sheet, parameterMap);
			this.sheet = pageSheet;
			((AbstractECReport)this.sheet).cacheCellElement(4096, 2, true);

			nameSpace = new CellDataNameSpace();
			calculator.pushNameSpace(nameSpace);
		}

		/**
		 * Stores the finished page with the repeated range first, if any, then starts the next
		 * page with those rows already counted. Example: repeated rows of heights 20 and 30 give
		 * the next page a pageHeight of 50.
		 */
		private void recordPage(FT rowRange) {
			if (rangeStart != null) {
				pageRanges.add(new FT[]{rangeStart, rowRange});
			} else {
				pageRanges.add(new FT[]{rowRange});
			}

			if (rangeEnd != null) {
				// A copy, because rangeEnd keeps being extended in place with setTo while
				// rangeStart is already stored in pageRanges.
				rangeStart = new FT(rangeEnd.getFrom(), rangeEnd.getTo());
			}
			pageHeight = 0;
			if (rangeStart != null) {
				for (int rh = rangeStart.getFrom(); rh < rangeStart.getTo(); rh++) {
					pageHeight += sheet.getRowHeight(rh).toFU();
				}
			}
			// Readers are throttled: a waiting reader is woken only when no pause is pending and
			// more than HIGH_PAGE_WATERMARK row pages lie past the highest one requested.
			if (!pageRetriever.paused) {
				if (pageRanges.size() - maxRequestedPage > HIGH_PAGE_WATERMARK) {
					synchronized (retrieverLock) {
						if (LayerPagedReport.this.waitingForPages) {
							FRContext.getLogger().info(Inter.getLocText("Layer-Generated_Pages") + ":" + pageRanges.size());
							FRContext.getLogger().info(Inter.getLocText("Layer-Wake_Up_Thread_For_Page_Retriever"));
							retrieverLock.notifyAll();
							LayerPagedReport.this.waitingForPages = false;
						}
					}
					flushPages();
				}
			}
		}

		/**
		 * Lays out every row into one shared range that starts empty at row 0, then records what
		 * is left as the last page. Example: if layout ends with the range from 40 to 55, rows 40
		 * to 54 form the last page; an empty range records nothing.
		 */
		public void generate() {
			SheetUtils.calculateDefaultParent(templateReport);
			buildNodeTree();
			FT rowRange = new FT(0, 0);
			layoutRows(rowRange);
			if (rowRange.to > rowRange.from) {
				recordPage(rowRange);
			}
		}

		/**
		 * Lays out the root nodes with no parents, position 0 and no pending list, so
		 * layoutRowGroups creates the list and publishes it on the calculator.
		 */
		private void layoutRows(FT rowRange) {
			List noPageShownList = new ArrayList();
			collectRootNodes(noPageShownList);

			LayerSheetBase.LayerNode[] nodes = (LayerSheetBase.LayerNode[])noPageShownList.toArray(new LayerSheetBase.LayerNode[noPageShownList.size()]);
			generateGroups(nodes, dataModel, null, 0, rowRange, null);
		}

		/**
		 * Returns the number of output rows the callback emitted across all entries it visited.
		 */
		private int generateGroups(LayerSheetBase.LayerNode[] nodes, DataModel group, int[] parents, final int position, FT rowRange,
				List pageItemList) {
			RowGroupCallback callback = new RowGroupCallback(group, parents, position, rowRange, pageItemList);
			traverse(nodes, callback);
			return callback.emitted;
		}


		public boolean hasGrouper() {
			// True when a group column exists and its grouper is not a FunctionGrouper with divide
			// mode 1.
			return groupColumn != null && (!(groupColumn.getGrouper() instanceof FunctionGrouper) || (((FunctionGrouper)groupColumn.getGrouper()).getDivideMode() != 1));
		}

		public String getGroupColumnName() {
			if (hasGrouper()) {
				return TableDataColumn.getColumnName(groupColumn.getColumn());
			} else {
				return null;
			}
		}

		/**
		 * A column index below -1 means the node's value is not taken from the data model: it is
		 * computed once and wrapped in Group objects. Otherwise the node's DSColumn iterates its
		 * own groups.
		 */
		private Iterator createGroupIterator(LayerSheetBase.LayerNode node, DataModel group, int[] parents) {
			int columnIndex = node.columnIndex(group);

			// Published so that intersect can find the node being laid out.
			calculator.setAttribute(LayerSheetBase.LayerNode.class, node);

			if (columnIndex < -1) {
				// matrix column
				Object value = node.template.getValue();
				if (value instanceof Formula) {
					String formulaContent = ((Formula)value).getContent();
					try {
						// The first character of the content is dropped before evaluation; if
						// evaluation throws, the error is logged and the Formula object itself
						// stays as the value.
						value = calculator.evalValue(formulaContent.substring(1));
					} catch (Exception e) {
						FRContext.getLogger().error(e.getMessage(), e);
					}
				} else if (value instanceof DSColumn) {
					value = "";
				} else if (value instanceof String) {
					value = BaseUtils.textToString((String)value);
				}

				// 值是一个FArray且扩展方向为TOP_TO_BOTTOM时, 先把FArray分解到普通数组, 再生成对应的group数组
				if (value instanceof FArray && node.template.getCellExpandAttr() != null && node.template.getCellExpandAttr().getDirection() == CellExpandAttr.TOP_TO_BOTTOM) {
					Group[] values = new Group[((FArray)value).length()];
					int arrLength = ((FArray)value).length();
					for (int i = 0; i < arrLength; i++) {
						values[i] = new Group(((FArray)value).elementAt(i), new int[0]);
					}
					return Arrays.asList(values).iterator();
				} else {
					return Arrays.asList(new Group[]{new Group(value, new int[0])}).iterator();
				}
			} else {
				// matrix data
				return ((DSColumn)node.template.getValue()).dataIterator(group, columnIndex, parents, calculator);
			}
		}

		/**
		 * 按行布局同一级节点的分组数据, 返回占用的行数
		 */
		private int layoutRowGroups(LayerSheetBase.LayerNode[] nodes, DataModel group, int position,
				int[] parents, int startRow, FT rowRange, List pageItemList) {
			int height = 0;
			int row = 0;
			Iterator[] dataIterators = new Iterator[nodes.length];

			// Save the current list for checking cell children later.
			if (pageItemList == null) {
				// A null list means this is the top level, so a new list is created and published
				// on the calculator.
				pageItemList = new ArrayList();
				calculator.setAttribute(PSINFO_LIST_NAME, pageItemList); //保存遍历用list到公式解释器，给cell可以计算父亲节点的值
			}

			for (int i = 0; i < nodes.length; i++) { //遍历同一级节点
				// Dependency flags are set before iteration so layoutChildGroups can order each
				// node's children.
				markDependentCells(nodes[i]);
				dataIterators[i] = createGroupIterator(nodes[i], group, parents);
			}

			int groupIndex = -1; // 行值分组
			int groupCount = 0;
			// Remembered so this level can trim back to it and leave no entries behind for outer
			// levels.
			int pageItemListSize = pageItemList.size();
			int[] rowIndexes = new int[0];
			while ((rowIndexes = nextIndices(dataIterators)).length > 0 && !pageRetriever.paused) {
				int maxGroupHeight = 0;
				groupIndex++;
				for (int k = 0; k < rowIndexes.length; k++) {
					int itemHeight = 0;
					int index = rowIndexes[k];
					Group groupItem = (Group)dataIterators[index].next();
					LayerSheetBase.LayerNode node = nodes[index];
					// 代表该组数据在行方向上的位置
					int pageGroupRow = (groupIndex > 0 ? (node.template.getRow() + startRow + position) : (node.template.getRow() + startRow));
					int oldRow = sheet.getRowCount();
					// The first top cell at row 0 counts as a fresh sheet, so its template rows are
					// inserted from row 0 even if the sheet already reports rows.
					if (k == 0 && pageGroupRow == 0 && parents == null) {
						oldRow = 0;
					}

					// The number of rows this cell needs beyond those the sheet already has.
					// Example: a sheet of 5 rows and a cell at row 5 with span 1 needs 1 row; zero
					// or less inserts nothing and leaves splitIndices null, so no height is added
					// to the page.
					int expectedRows = pageGroupRow + node.template.getRowSpan() - oldRow;
					int[] splitIndices = null;
					if (expectedRows > 0) {
						splitIndices = this.insertRowHeights(expectedRows, oldRow, node);
					}

					LayerCellElement layCell = createCell(node.template, node.template.getColumn(), pageGroupRow, node.template.getColumnSpan(), node.template.getRowSpan(), node.template.getValue());
					// createCell receives the template's value, which is replaced here by the
					// group's value.
					layCell.setValue(groupItem.getValue());

					placeCell(node, pageItemList, layCell, rowRange, splitIndices);

					int _groupHeight = 0;
					if (groupIndex > 0) {
						// Rounds after the first count the position rows, matching the offset used
						// for pageGroupRow.
						itemHeight += position;
					}

					if (node.children != null) {
						itemHeight = layoutChildGroups(group, startRow, rowRange, pageItemList, pageItemListSize,
								itemHeight, groupItem, node, layCell);
					}

					_groupHeight = itemHeight;
					maxGroupHeight = Math.max(maxGroupHeight, _groupHeight);
					//如果遇到暂停信号强制暂时停止当前循环；
					if (pageRetriever.paused) {
						break;
					}
				}
				startRow += maxGroupHeight;
				height += maxGroupHeight;
			}

			//处理完一个节点里面的所有iterator,长度设为刚开始的值pageItemListSize
			trimList(pageItemList, pageItemListSize);
			return height;
		}

		/**
		 * Independent children are laid out first; the parent's rowOffset is then set and its
		 * pending entry replaced; dependent children, whose formulas refer to other children, run
		 * last after those rows exist. The returned height includes the independent children's
		 * rows.
		 */
		private int layoutChildGroups(DataModel group, int startRow, FT rowRange, List pageItemList,
				int pageItemListSize, int itemHeight, Group groupItem, LayerSheetBase.LayerNode node,
				LayerCellElement layCell) {
			// The parent becomes the last pending entry, so its children's formulas can resolve
			// against it.
			addRowItem(pageItemList, pageItemListSize, node, layCell);
			// 先布局不依赖其他子节点的节点, 再布局依赖的节点
			List noPageShownList = new ArrayList();
			List pageShownList = new ArrayList();

			for (int x = 0; x < node.children.size(); x++) {
				if (!((LayerSheetBase.LayerNode)node.children.get(x)).isDependent()) {
					noPageShownList.add(node.children.get(x));
				} else {
					pageShownList.add(node.children.get(x));
				}
			}

			int childHeight = generateGroups((LayerSheetBase.LayerNode[])noPageShownList.toArray(new LayerSheetBase.LayerNode[noPageShownList.size()]),
							group, groupItem.getArray(), startRow + itemHeight, rowRange, pageItemList);
			itemHeight += childHeight;

			// Template rows of the node plus the rows its children produced. Example: a node
			// spanning template rows 2 to 3 with 5 child rows gets 7.
			layCell.setRowOffset((node.rowBounds.lastRow - node.rowBounds.firstRow + 1) + childHeight);
			addRowItem(pageItemList, pageItemListSize, node, layCell);

			generateGroups((LayerSheetBase.LayerNode[])pageShownList.toArray(new LayerSheetBase.LayerNode[pageShownList.size()]), group,
							groupItem.getArray(), startRow + itemHeight, rowRange, pageItemList);
			return itemHeight;
		}

		/**
		 * A child counts as dependent when its formula refers to the position of any descendant of
		 * this node, siblings included. Flags are only ever set here, never cleared.
		 */
		void markDependentCells(LayerSheetBase.LayerNode node) {
			if (node.children == null) {
				return;
			}
			Iterator iterator = node.children.iterator();
			List<ColumnRow> allChildrenPos = collectDependents(node);
			while (iterator.hasNext()) {
				LayerSheetBase.LayerNode childNode = (LayerSheetBase.LayerNode)iterator.next();
				Object value = childNode.template.getValue();
				if (!(value instanceof Formula)) {
					continue;
				}
				ColumnRow[] columnRows = parseColumnRows(((Formula)value).getPureContent());
				for (int j = 0; j < columnRows.length; j++) {
					if (allChildrenPos.contains(columnRows[j])) {
						childNode.setDependent(true);
					}
				}
			}
		}

		/**
		 * Collects the positions of all descendants, depth first.
		 */
		private List<ColumnRow> collectDependents(LayerSheetBase.LayerNode node) {
			List<ColumnRow> list = new ArrayList<ColumnRow>();
			if (node.children == null) {
				return list;
			}
			for (int i = 0; i < node.children.size(); i++) {
				LayerSheetBase.LayerNode childNode = (LayerSheetBase.LayerNode)node.children.get(i);
				list.add(childNode.position);
				list.addAll(collectDependents(childNode));
			}
			return list;
		}

		/**
		 * A formula that fails to parse yields no references, so its node stays independent.
		 */
		private ColumnRow[] parseColumnRows(String content) {
			try {
				Expression expression = calculator.parse(content);
				ColumnRowHunter hunter = new ColumnRowHunter();
				expression.traversal4Tiny(hunter);
				return hunter.getColumnRowBooty();
			} catch (ANTLRException e) {
				return new ColumnRow[0];
			}
		}

		/**
		 * Nothing happens for a height of zero or less; otherwise the cell's span grows by the
		 * height and the cell is added again with the vertical flag.
		 */
		private void expandRowSpan(int height, LayerCellElement layerCell) {
			if (height > 0) {
				layerCell.setRowSpan(layerCell.getRowSpan() + height);
				addResultCell(layerCell, true);
			}
		}

		/**
		 * Trims back to the level's base size before appending, so each call replaces this level's
		 * entry instead of adding another.
		 */
		private List addRowItem(List pageItemList, int pageItemListSize, LayerSheetBase.LayerNode node, LayerCellElement layerCell) {
			trimList(pageItemList, pageItemListSize);
			pageItemList.add(new PendingCell(node, layerCell));
			return pageItemList;
		}

		/**
		 * Removes from the end down to the given size; a list already that short is left alone.
		 */
		private void trimList(List pageItemList, int pageItemListSize) {
			if (pageItemList.size() > pageItemListSize) {
				for (int k = pageItemList.size() - 1; k >= pageItemListSize; k--) {
					pageItemList.remove(k);
				}
			}
		}

		/**
		 * The value is stored in nameSpace only after applyHighlight has run on the cell. Page
		 * splitting comes last because it is what adds the cell to the sheet.
		 */
		private void placeCell(LayerSheetBase.LayerNode node, List pageItemList, LayerCellElement layCell, FT rowRange, int[] splitIndices) {
			applyHighlight(layCell, sheet);
			nameSpace.storeValue(node.template.getColumn(), node.template.getRow(), layCell.getValue());
			applyNameHyperlinks(layCell, pageItemList);

			checkTemplate(layCell); // 检查模板中是否有层式报表不支持的属性.
			splitAtPageBreaks(layCell, rowRange, splitIndices);
		}

		/**
		 * Inserts splitIndex output rows starting at oldRow, copying heights from the last
		 * splitIndex rows of the node's template span. Example: a template row 4 with span 2 and
		 * splitIndex 1 copies template row 5's height to output row oldRow. It also tracks where
		 * repeated title rows land in the output.
		 */
		private int[] insertRowHeights(int splitIndex, int oldRow, LayerSheetBase.LayerNode node) {
			int[] nRows = new int[splitIndex];
			DynamicUnitList heights = ReportHelper.getRowHeightList(sheet);
			int firstRow = (node.template.getRow() + node.template.getRowSpan()) - splitIndex;

			for (int j = 0; j < splitIndex; j++) {
				int kRow = firstRow + j;
				int lRow = oldRow + j;
				long nHeight = templateReport.getRowHeight(kRow).toFU();
				heights.insert(lRow);
				heights.set(lRow, FU.getInstance(nHeight));
				nRows[j] = lRow;

				if (repeatRowRange != null) {
					if (repeatRowRange.getFrom() == kRow) {
						// If rangeEnd already reaches this output row it is extended; otherwise a
						// new range begins here, so a later copy of the title rows replaces the
						// earlier one.
						if (rangeEnd != null && rangeEnd.getTo() >= lRow) {
							rangeEnd.setTo(lRow + 1);
						} else {
							rangeEnd = new FT(lRow, lRow + 1);
						}
					} else if (repeatRowRange.getFrom() < kRow && repeatRowRange.getTo() > kRow) {
						if (rangeEnd == null) {
							rangeEnd = new FT(0, 0);
						}
						rangeEnd.setTo(lRow + 1);
					} else if (repeatRowRange.getTo() == 1) {
						rangeEnd = repeatRowRange;
					}
				}
			}

			return nRows;
		}

		/**
		 * A break-before attribute puts the split at the cell's row, a break-after attribute at
		 * the row just after its span; with neither, splitRow stays -1 and only height overflow
		 * can break.
		 */
		private void splitAtPageBreaks(LayerCellElement layCell, FT rowRange, int[] splitIndex) {
			int splitRow = -1;

			CellPageAttr pageAttr = layCell.getCellPageAttr();
			if (pageAttr != null) {
				if (pageAttr.isPageBeforeRow()) {
					splitRow = layCell.getRow();
				} else if (pageAttr.isPageAfterRow()) {
					splitRow = layCell.getRow() + layCell.getRowSpan();
				}
			}
			//确定要不要分页
			if (shouldBreakBefore(splitRow, rowRange, splitIndex)) {
				recordPage(new FT(rowRange.from, splitRow));
				rowRange.setFrom(splitRow);
				rowRange.setTo(splitRow);
			}

			if (splitIndex != null) {
				for (int j = 0; j < splitIndex.length; j++) {
					int row = splitIndex[j];

					long thisHeight = sheet.getRowHeight(row).toFU();
					// Each new row's height is added before the check, so the row that overflows
					// is the one that starts the next page.
					pageHeight += thisHeight;

					if (shouldBreakAt(splitRow, row, rowRange)) {
						// Example with availableHeight 100, pageHeight 90 and row 7 of height 20:
						// the total reaches 110, rows up to 6 are recorded, recordPage resets the
						// height to the repeated rows, and 20 is added back for row 7, which
						// starts the new range.
						recordPage(new FT(rowRange.from, rowRange.to));
						rowRange.setFrom(row);
						rowRange.setTo(row + 1);
						pageHeight += thisHeight;
					} else {
						rowRange.setTo(row + 1);
					}
				}
			}

			// A break-after cell whose last new row ends right at splitRow closes the page there,
			// leaving an empty range that starts at splitRow.
			if (splitRow > rowRange.from && splitIndex != null && splitIndex[splitIndex.length - 1] + 1 == splitRow) {
				recordPage(new FT(rowRange.from, splitRow));
				rowRange.setFrom(splitRow);
				rowRange.setTo(splitRow);
			}

			// The cell is added only after any page breaks it caused have been recorded.
			addResultCell(layCell);
		}

		private void addResultCell(ResultCellElement cell) {
			prepareCell(cell);
			sheet.addCellElement(cell);
		}

		private void addResultCell(ResultCellElement cell, boolean vertical) {
			prepareCell(cell);
			sheet.addCellElement(cell, vertical);
		}

		private void prepareCell(ResultCellElement cell) {
		}

		private boolean shouldBreakBefore(int splitRow, FT rowRange, int[] splitIndex) {
			// splitRow must lie past the start of the current page, and either no rows were
			// inserted or the first inserted row comes after the split; -1 never passes because
			// the range start is never negative.
			return splitRow > rowRange.from && (splitIndex == null || splitIndex[0] > splitRow);
		}

		private boolean shouldBreakAt(int splitRow, int row, FT rowRange) {
			// Breaks at an explicit split row past the page start, or whenever the accumulated
			// height exceeds the usable page height.
			return (splitRow == row && splitRow > rowRange.from) || (pageHeight > availableHeight);
		}

		//检查模板中是否有层式报表不支持的属性
		private void checkTemplate(LayerCellElement tempCell) {
			if (tempCell == null) {
				return;
			}
			if (tempCell.getValue() instanceof SubReport) {
				FRContext.getLogger().error(Inter.getLocText("NS_LayerReport_subreport"));
			}

			TemplateCellElement template = tempCell.getTemplate();
			CellExpandAttr attr = template.getCellExpandAttr();

			if ((template.getValue() instanceof DSColumn) && (attr != null) && (attr.getDirection() != CellExpandAttr.TOP_TO_BOTTOM)) {
				FRContext.getLogger().error(Inter.getLocText("NS_LayerReport_expandAttr"));
			}

			if (template.getPresent() != null) {
				FRContext.getLogger().error(Inter.getLocText("NS_LayerReport_present"));
			}
		}

		/**
		 * The cell takes the template's position and span as given, plus its style, GUI and page
		 * attributes and a clone of its hyperlink group.
		 */
		private LayerCellElement createCell(TemplateCellElement template, int column, int row, int colspan, int rowspan, Object value) {
			LayerCellElement cell = new LayerCellElement(column, row, colspan, rowspan, value);
			cell.setTemplate(template);
			cell.setStyle(template.getStyle());
			cell.setCellGUIAttr(template.getCellGUIAttr());
			cell.setCellPageAttr(template.getCellPageAttr());
			try {
				cell.setNameHyperlinkGroup(template.getNameHyperlinkGroup() == null ? null : (NameJavaScriptGroup)template.getNameHyperlinkGroup().clone());
			} catch (CloneNotSupportedException e) {
				//不可能
			}
			return cell;
		}

		/**
		 * Returns the indices of the iterators that still have elements; an empty array ends the
		 * layout loop.
		 */
		private int[] nextIndices(Iterator[] iterators) {
			IntList il = new IntList();
			for (int i = 0; i < iterators.length; i++) {
				if (iterators[i].hasNext()) {
					il.add(i);
				}
			}
			return il.toArray();
		}

		public DataModel createDBDataModel(DBTableData dbTableData, String tableName) {
			// Null table data gives a null model. With a grouper the model is grouped on the group
			// column's name; otherwise a LayerDBDataModel is used.
			if (dbTableData == null) {
				return null;
			}
			DataModel groupModel = null;
			if (hasGrouper()) {
				groupModel = new GroupCachedDBDataModel(dbTableData.getDatabase(), tableName, getGroupColumnName());
			} else {
				groupModel = new LayerDBDataModel(dbTableData.getDatabase(), tableName);
			}
			return groupModel;
		}

		/**
		 * groupSpace replaces nameSpace while each parameter formula is evaluated, so "$$$" and
		 * single-cell references see this cell and its pending parents; results are stored on the
		 * formulas and nameSpace is pushed back at the end.
		 */
		private void applyNameHyperlinks(CellElement c, List pageRows) {
			if (c == null) {
				return;
			}
			if (c.getNameHyperlinkGroup() != null) {
				ColumnRow columnRow = ColumnRow.valueOf(c.getColumn(), c.getRow());
				calculator.setAttribute(ColumnRow.class, columnRow);
				calculator.pushNameSpace(groupSpace);
				calculator.removeNameSpace(nameSpace);
				NameJavaScriptGroup nameHyperlinkGroup = c.getNameHyperlinkGroup();
				for (int i = 0; i < nameHyperlinkGroup.size(); i++) {
					ParameterProvider[] parameters = nameHyperlinkGroup.getNameHyperlink(i).getJavaScript().getParameters();
					if (!ArrayUtils.isEmpty(parameters)) {
						for (int j = 0; j < parameters.length; j++) {
							Object value = parameters[j].getValue();
							if (value instanceof Formula) {
								groupSpace.reset(c.getValue(), pageRows);
								Formula formula = (Formula)value;
								formula.setResult(ScriptUtils.executeNormalFormula(calculator, formula, columnRow));
							}
						}
					}
				}
				calculator.removeNameSpace(groupSpace);
				calculator.pushNameSpace(nameSpace);
			}
		}

		/**
		 * Runs the template's highlight group against the output sheet with groupSpace in place of
		 * nameSpace; the calculator's previous Report attribute is restored afterwards.
		 */
		private void applyHighlight(LayerCellElement cell, Report report) {
			if (cell == null || report == null) {
				return;
			}
			HighlightGroup hlg = cell.getTemplate().getHighlightGroup();
			if (hlg != null) {
				Report previousReport = (Report)calculator.getAttribute(Report.class);
				calculator.setAttribute(Report.class, report);
				ColumnRow cr = ColumnRow.valueOf(cell.getColumn(), cell.getRow());
				calculator.setAttribute(ColumnRow.class, cr);
				calculator.pushNameSpace(groupSpace);
				calculator.removeNameSpace(nameSpace);
				groupSpace.reset(cell.getValue(), (List)calculator.getAttribute(PSINFO_LIST_NAME));
				hlg.execute(cell, calculator);
				calculator.setAttribute(Report.class, previousReport);
				calculator.removeNameSpace(groupSpace);
				calculator.pushNameSpace(nameSpace);
			}
		}

		/**
		 * 表体属性布局回调函数
		 * 
		 */
		private class RowGroupCallback implements CellCallback {

			private int emitted = 0;
			private DataModel group;
			private int[] parents;
			private int position;
			private FT rowRange;
			private List pageItemList;

			RowGroupCallback(DataModel model, int[] parents,
					final int position, FT rowRange, List pageItemList) {
				this.group = model;
				this.parents = parents;
				this.position = position;
				this.rowRange = rowRange;
				this.pageItemList = pageItemList;
			}

			/**
			 * 布局条目回调函数
			 * 
			 * @param entry 布局条目属性
			 * @param nodes 条目中的子节点
			 * @param splitIndex 条目的行号
			 * @return 生成线程是否已暂停
			 */
			@Override
			public boolean visit(LayerSheetBase.LayerNode entry, List nodes, int splitIndex) {
				// The position argument is the number of template rows in the entry; for example
				// an entry from row 3 to row 4 gives 2.
				int rowHeight = layoutRowGroups(
						(LayerSheetBase.LayerNode[])nodes.toArray(new LayerSheetBase.LayerNode[nodes.size()]),
						group, splitIndex - entry.rowBounds.firstRow + 1, parents,
						position + emitted, rowRange, pageItemList);
				// Example: a pending parent at template row 2 with span 4 covers an entry from row
				// 3 to 4, because 2 is at most 3 and 6 exceeds 4, so the parent's row span grows
				// by the rows just emitted.
				if (crossesPage(entry.rowBounds.firstRow, splitIndex)) {
					expandRow(pendingCell(), rowHeight);
				}
				emitted += rowHeight;
				// Reports the pause flag back to traverse.
				return pageRetriever.paused;
			}

			private void expandRow(LayerCellElement pCell, final int rowHeight) {
				if (pCell != null) {
					expandRowSpan(rowHeight, pCell);
				}
			}

			private LayerCellElement pendingCell() {
				if (hasNoPending()) {
					return null;
				}
				PendingCell pCell = lastPending();
				if (!(pCell.cell instanceof LayerCellElement)) {
					return null;
				}
				return pCell.cell;
			}

			private boolean crossesPage(int firstRow, int lastRow) {
				if (hasNoPending()) {
					return false;
				}
				PendingCell pCell = lastPending();

				LayerCellElement cell = pCell.cell;
				final int row = cell.getTemplate().getRow();
				final int rowSpan = cell.getTemplate().getRowSpan();
				// True only when the innermost pending cell's template rows fully contain the
				// entry's rows.
				if (row <= firstRow && (row + rowSpan) > lastRow) {
					return true;
				}
				return false;
			}

			private PendingCell lastPending() {
				return (PendingCell)pageItemList.get(pageItemList.size() - 1);
			}

			private boolean hasNoPending() {
				return pageItemList == null || pageItemList.isEmpty();
			}
		}

	}
}
