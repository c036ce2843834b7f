package com.fr.report.core.layer;
import com.fr.base.FRContext;
import com.fr.base.Parameter;
import com.fr.cache.list.IntList;
import com.fr.general.ComparatorUtils;
import com.fr.general.Inter;
import com.fr.general.RegistEditionException;
import com.fr.general.VT4FR;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellHelper;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.core.group.ConditionGroup;
import com.fr.report.cell.cellattr.core.group.CustomGrouper;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.cell.cellattr.highlight.AbstractHighlight;
import com.fr.report.cell.cellattr.highlight.Highlight;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;
import com.fr.report.cellcase.CellElementCaseHelper;
import com.fr.report.core.sheet.SequenceExecutor;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.report.TemplateReport;
import com.fr.stable.ColumnRow;
import com.fr.stable.Primitive;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.Atom;
import com.fr.stable.script.ColumnRowLiteral;
import com.fr.stable.script.ColumnRowLocation;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.ExTool;
import com.fr.stable.script.LocationDim;
import com.fr.stable.script.Node;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageContext extends
		SheetExecutor {

	private TemplateReport report;

	private TemplateElementCase templateCase;

	private int currentIndex;

	private ExpandCell[][] expandCells;

	private Set<ColumnRow> cellSet = new HashSet<ColumnRow>(); // 已经计算过的CellElement的columnrow

	private SheetSequenceExecutor sequenceExecutor;

	private ExTool exTool = new ExpandTool(this);

	private static boolean advancedFormulaEnabled; // 高级公式是否允许使用


	private static final String separator = "_$_"; // 分隔符

	private static final Object executorKey;

	private static final Object LIST_KEY;

	private static final Object cellSetKey;

	final CellLeadHelper ROW_HELPER = new CellLeadHelper(
			CellHelper.ROW_LEAD_Helper, CellElementCaseHelper.ROW_LEAD_HELPER, LeadType.ROW, PageMapper.ROW,true) {

		public int getIndex(BoxRelationNode be, int columnOrRow,
				BoxCase boxCase) {
			return be.getRowIndex(columnOrRow, boxCase);

		}
	};

	private final CellLeadHelper colHelper = new CellLeadHelper(
			CellHelper.COL_LEAD_HELPER, CellElementCaseHelper.COL_LEAD_HELPER,
			LeadType.COLUMN, PageMapper.COLUMN,false) {

		public int getIndex(BoxRelationNode be, int columnOrRow,
				BoxCase boxCase) {
			return be.getColumnIndex(columnOrRow, boxCase);
		}
	};
	/**
	 * 构造LocatedCell列表
	 */
	private List buildLocatedCells(List floors, BoxCase boxCase) {

		List result = new LinkedList();

		for (Iterator iter = floors.iterator(); iter.hasNext();) {
			checkMemory();

			ExpandCell make = (ExpandCell) iter.next();

			BebElement gcc = getGridCellAt(make.element.getColumn(),
					make.element.getRow(), false);

			List bes = gcc.getNodes();
			Map cache = new HashMap();
			ExpandRange range = make.getRange();

			for (int i = 0, size = bes.size(); i < size; i++) {
				BoxRelationNode be = (BoxRelationNode) bes.get(i);
				int column = colHelper.getIndex(be, make.element.getColumn(),
						boxCase);
				int row = ROW_HELPER.getIndex(be, make.element.getRow(), boxCase);

				ColumnRow cr = ColumnRow.valueOf(column, row);

				// Two nodes landing on the same coordinate share one LocatedCell. The warning is
				// printed and the second node's cells are appended to the first.
				LocatedCell locatedCell = (LocatedCell) cache.get(cr);

				if (locatedCell == null) {
					// The range corners are mapped through the same node as the cell, so the
					// bounds sit in result coordinates.
					locatedCell = new LocatedCell(
							column,
							row,
							colHelper.getIndex(be, range.leftColumn, boxCase),
							ROW_HELPER.getIndex(be, range.topRow, boxCase),
							colHelper
									.getIndex(be, range.rightColumn, boxCase),
							ROW_HELPER
									.getIndex(be, range.bottomRow, boxCase));
					cache.put(cr, locatedCell);

					result.add(locatedCell);

				} else {
					System.out.println("Warning: ex_cc_floor, duplecate location:" + cr); //$NON-NLS-1$
				}

				locatedCell.addCells(be.cells);
			}
		}

		return result;
	}

	/**
	 * 按照父子关系对所有的ExpandCell进行排序 1,没有父单元格的, 放到深度为0的列表中. 2,有父单元格的,其深度为父单元格中深度最大的那个父单元格的深度+1.
	 * 当skipParent为true时,会把所有深度都以0返回.
	 * 
	 * @return 列表数组
	 */
	private List[] groupByDepth(boolean skipParent) {
		List list = new ArrayList();
		HashMap depthMap = new HashMap();

		for (int i = 0, rowlength = expandCells.length; i < rowlength; i++) {
			for (ExpandCell eCell : expandCells[i]) {
				if (eCell != null) {
					computeDepth(eCell, depthMap, list, skipParent);
				}

			}
		}

		return (List[]) list.toArray(new List[list.size()]);
	}

	/**
	 * 查找单元格对应的范围(左,上,跨行,跨列)的信息,并且缓存起来
	 * 
	 * @param eCell
	 *            单元格
	 * @param floorMap
	 *            范围信息的map,key为单元格,value为范围
	 * @return 范围
	 */
	private ExpandRange cacheCellInfo(ExpandCell eCell, Map floorMap) {
		ExpandRange range = eCell.getRange();
		floorMap.put(eCell, range);
		return range;
	}

	/**
	 * 对单元格进行分层排序.
	 * 
	 * @param start
	 *            待处理的单元格
	 * @param starts
	 *            已计算的深度,key为单元格,value为深度
	 * @param result
	 *            结果集
	 * @param skipParents
	 *            是否忽略父单元格
	 * @return 单元格的深度
	 */
	private int computeDepth(ExpandCell start, Map starts, List result,
			boolean skipParents) {
		// 如果有缓存,直接返回
		Integer cached = (Integer) starts.get(start);
		if (cached != null) {
			return cached;
		}

		// Depth is one more than the deepest left or up neighbor, so a cell is always placed after
		// its parents. Depths are memoized in starts; the neighbor chains must be acyclic, or the
		// recursion never ends.
		int depth = 0;
		if (!skipParents && start.leftNeighbor != null) {
			int depthTmp = computeDepth(start.leftNeighbor, starts, result,
					false);
			depth = Math.max(depth, depthTmp + 1);
		}

		if (!skipParents && start.upNeighbor != null) {
			int depthTmp = computeDepth(start.upNeighbor, starts, result, false);
			depth = Math.max(depth, depthTmp + 1);
		}

		starts.put(start, new Integer(depth));
		// 加到结果集中
		for (; result.size() <= depth;) {
			result.add(new ArrayList());
		}
		List list = (List) result.get(depth);

		list.add(start);

		return depth;
	}

	/**
	 * 返回当前PageContext所对应的模板报表对象
	 */
	public TemplateReport getTplReport() {
		return report;
	}

	private void emitCells(List floor, BoxCase boxCase) {
		for (Iterator iter = floor.iterator(); iter.hasNext();) {
			LocatedCell focl = (LocatedCell) iter.next();
			// A single cell goes through putCell; several cells at one location go through
			// putCells.
			if (focl.cells.size() == 1) {
				boxCase.putCell(focl.cells.get(0),
						focl.column, focl.row);
			} else {
				boxCase.putCells(focl.cells, focl.column, focl.row);
			}
		}
	}

	private void collectElementParameters(TemplateCellElement cell,
			List<Parameter> collected) {
		collectHighlightParameters(cell.getHighlightGroup(), collected);
		collectColumnParameters(cell.getValue(), collected);
	}

	private void collectHighlightParameters(HighlightGroup highlightGroup,
			List<Parameter> collected) {
		if (highlightGroup == null) {
			return;
		}
		for (int i = 0, size = highlightGroup.size(); i < size; i++) {
			Highlight highlight = highlightGroup.getHighlight(i);
			if (highlight instanceof AbstractHighlight) {
				ConditionUtil
						.collectParameters(
								((AbstractHighlight) highlight).getCondition(),
								collected);
			}
		}
	}

	private void collectColumnParameters(Object v, List<Parameter> collected) {
		if (v instanceof DSColumn) {
			DSColumn col = (DSColumn) v;
			ConditionUtil.collectParameters(col.getCondition(), collected);

			// The null check guards only the custom-group conditions. The column condition above
			// is passed through even when collected is null.
			if (collected != null && col.getGrouper() instanceof CustomGrouper) {
				ConditionGroup[] cgs = ((CustomGrouper) col.getGrouper())
						.getConditionGroups();

				if (cgs != null) {
					for (int i = 0; i < cgs.length; i++) {
						ConditionUtil.collectParameters(cgs[i].getCondition(),
								collected);
					}
				}
			}
		}
	}

	private void applyParameters(List<Parameter> parameters) {

		for (Parameter p : parameters) {
			Object newValue = parameterMap.get(p.getName());
			// Only parameters with a non-null value in parameterMap are overwritten; the others
			// keep their current value.
			if (newValue != null) {
				p.setValue(newValue);
			}
		}
	}

	/**
	 * 返回当前object source的行列组成的数组
	 * 
	 * @param be
	 *            表示一个当前的对象
	 * @param ds
	 *            参考依据
	 */

	public static int[] cc_be_source(
			BoxRelationNode be, DataModel ds) {
		// No data model means no rows.
		if (ds == null) {
			return new int[0];
		}
		int[] rows = cc_ce_source((BoxCell) be.rowBoxCell,
				ds);

		int[] columns = cc_ce_source(
				(BoxCell) be.columnBoxCell, ds);

		// When neither side restricts the rows, all rows of the model are returned; a row-count
		// failure is logged and gives an empty array.
		if (rows == null && columns == null) {
			try {
				return IntList.getRangeFromCache(ds.getRowCount());
			} catch (TableDataException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				return new int[0];
			}

		} else if (rows == null) {
			return columns;

		} else if (columns == null) {
			return rows;

		} else {
			// Both arrays must be ascending for this intersection to be correct.
			return intersectSorted(rows, columns);
		}
	}

	/**
	 * 取两个集合的交集,对较小的集合排序后二分查找
	 * 
	 * @param a1
	 *            集合1
	 * @param a2
	 *            集合2
	 * @return 交集
	 */

	private static int[] intersect2(int[] a1, int[] a2) {
		int[] a11 = a1;
		int[] a22 = a2;
		// After this swap a22 is always the shorter array. It is sorted in place below, so the
		// caller's array is reordered.
		if (a1.length < a2.length) {
			// 选择ele较少的数组作为a2
			a11 = a2;
			a22 = a1;		
		}
		Arrays.sort(a22);
		IntList intList = new IntList();
		for (int i = 0, size = a11.length; i < size; i++) {
			int row = a11[i];
			if (Arrays.binarySearch(a22, row) >= 0) {
				intList.add(row);
			}
		}
		return intList.toArray();
	}

	/**
	 * 求两有序集合的交集.
	 * 
	 * @param a1
	 *            有序集合1
	 * @param a2
	 *            有序集合2
	 * @return 交集
	 */

	private static int[] intersectSorted(int[] a1, int[] a2) {
		IntList intList = new IntList(Math.max(8, Math.max(a1.length,
				a2.length)));

		int i = 0;

		int j = 0;

		// Both inputs must be ascending. Equal values are matched pairwise, so [1,3,5] and [3,4,5]
		// give [3,5]; an empty input gives an empty result.
		while (i < a1.length && j < a2.length) {

			if (a1[i] > a2[j]) {
				j++;

			} else if (a1[i] < a2[j]) {
				i++;

			} else {
				intList.add(a1[i]);

				i++;

				j++;
			}
		}

		return intList.toArray();
	}

	public static int[] cc_ce_source(BoxCell ce,
			DataModel ds) {
		if (ce == null || ds == null) {
			return null;
		}
		// Null means no restriction, which cc_be_source treats as all rows.
		if (!(ce instanceof ValueBoxCell)) {
			return null;
		}

		if (ce.getBeFrom().getDataModel() == ds) {
			return ((ValueBoxCell) ce).getRows();

		} else {
			// When the cell's node belongs to another data model, the lookup recurses through that
			// node's own sources.
			return cc_be_source(ce.getBeFrom(), ds);
		}
	}

	public Object resolveIntervalLiteral(SequenceExecutor initiator,
			Atom from, String targetName) {
		if (initiator == null) {
			return null;
		}
		int targetIndex = initiator.getTargetIndexByTargetName(targetName);
		if (targetIndex > -1) {
			if(!((Object) from instanceof ColumnRowRange)) {
				return null;
			}
			// The target is this executor, another one still executing, or a finished sheet whose
			// result case is read through its mapping arrays.
			if (targetIndex == initiator.getCurrentExecutorIndex(this)) {
				return resolveColumnRowRange((ColumnRowRange) (Object) from);
			} else if (initiator.isExecuting(targetIndex)) {
				PageContext targetContext = (PageContext) initiator
						.getExecutor(targetIndex);
				return targetContext
						.resolveColumnRowRange((ColumnRowRange) (Object) from);
			} else {
				int[] colRows = RangeUtil.rangeIndexes((ColumnRowRange) (Object) from);
				// Integer.MAX_VALUE in the first slot marks a range with no usable coordinates and
				// yields Primitive.NULL.
				if (colRows[0] == Integer.MAX_VALUE) {
					return Primitive.NULL;
				}
				return collectMappedElements(initiator
						.getTemplateByIndex(targetIndex), initiator
						.getResultByIndex(targetIndex), colRows[0], colRows[1],
						colRows[2], colRows[3]);
			}
		}
		return null;
	}

	/**
	 * 计算从结果中，收集范围中的实际数据
	 * 
	 * @param colBegin1  起始列
	 * @param rowBegin1  起始行
	 * @param colEnd1    终止列
	 * @param rowEnd1    终止行
	 * @return  收集到的实际数据集合
	 */
	private List<BoxCell> collectMappedElements(
			TemplateElementCase templateCase, ResultElementCase resultCase,
			int colBegin1, int rowBegin1, int colEnd1, int rowEnd1) {
		Iterator cellIter = templateCase.intersect(colBegin1, rowBegin1,
				colEnd1, rowEnd1);

		int[] rowMappingArray = resultCase == null ? null : resultCase
				.getRowMappingArray();
		int[] columnMappingArray = resultCase == null ? null : resultCase
				.getColumnMappingArray();
		List cells = new ArrayList();
		while (cellIter.hasNext()) {
			CellElement cellele = (CellElement) cellIter.next();
			if (cellele == null) {
				continue;
			}
			int row = cellele.getRow();
			int column = cellele.getColumn();
			// R=~/columnMapping[#c][#r]=@column,rowMapping[#c][#r]=@row/
			// 去重

			IntList rowList = new IntList(128);
			IntList columnList = new IntList(128);
			// Each mapping array is indexed by result position and holds the template row or
			// column there. All result positions mapping back to the template cell are gathered,
			// and a null result case gives no cells.
			int length2 = rowMappingArray == null ? 0 : rowMappingArray.length;
			for (int i = 0; i < length2; i++) {
				if (rowMappingArray[i] == row) {
					rowList.add(i);
				}
			}
			length2 = columnMappingArray == null ? 0 : columnMappingArray.length;
			for (int i = 0; i < length2; i++) {
				if (columnMappingArray[i] == column) {
					columnList.add(i);
				}
			}

			for (int r = 0, rsize = rowList.size(); r < rsize; r++) {
				for (int c = 0, csize = columnList.size(); c < csize; c++) {
					// 再次检测
					CellElement point = resultCase.getCellElement(columnList
							.get(c), rowList.get(r));
					// Only elements whose origin is exactly this position are kept, so a spanning
					// cell found at a covered position is not added again.
					if (point != null && point.getRow() == rowList.get(r)
							&& point.getColumn() == columnList.get(c)) {
						cells.add(point);
					}
				}
			}
		}

		return cells;
	}

	public List<BoxCell> resolveColumnRowRange(ColumnRowRange cr_range) {

		ColumnRowLiteral from = cr_range.getFrom();
		ColumnRowLiteral to = cr_range.getTo();
		if (to == null) {
			return resolveLiteral(from);
		}
		ColumnRow fromTar = from.getTargetColumnRow();
		ColumnRow toTar = to.getTargetColumnRow();
		List<BoxCell> fromCommand = resolveLiteral(from);
		List<BoxCell> toCommand = resolveLiteral(to);
		List fixCr = new ArrayList();
		// Both ends name the same template cell. The result covers the nodes between the smallest
		// and largest depth the ends touch. In a touched node only the cells between the lowest
		// and highest 0-based result index are kept; untouched nodes in between contribute all
		// their cells.
		if (ComparatorUtils.equals(fromTar, toTar)) {
			int begin = Integer.MAX_VALUE;
			int end = -1;
			// 以单元格的block为key,以命令中的index为value
			Map<BoxRelationNode, IntList> elemIndexMap = new HashMap<BoxRelationNode, IntList>();
			for (int i = 0, fsize = fromCommand.size(); i < fsize; i++) {
				BoxRelationNode be = fromCommand.get(i).getBeFrom();
				begin = Math.min(begin, be.getDepth());
				end = Math.max(end, be.getDepth());
				if (elemIndexMap.containsKey(be)) {
					elemIndexMap.get(be).add(
							fromCommand.get(i).get_result_index() - 1);
				} else {
					IntList indexList = new IntList();
					elemIndexMap.put(be, indexList);
					indexList.add(fromCommand.get(i).get_result_index() - 1);
				}
			}
			for (int i = 0, tsize = toCommand.size(); i < tsize; i++) {
				BoxRelationNode be = toCommand.get(i).getBeFrom();
				begin = Math.min(begin, be.getDepth());
				end = Math.max(end, be.getDepth());
				if (elemIndexMap.containsKey(be)) {
					elemIndexMap.get(be).add(
							toCommand.get(i).get_result_index() - 1);
				} else {
					IntList indexList = new IntList();
					elemIndexMap.put(be, indexList);
					indexList.add(toCommand.get(i).get_result_index() - 1);
				}
			}
			BebElement bebe = getGridCellAt(fromTar.getColumn(), fromTar
					.getRow(), true);
			if (bebe == null) {
				// 能找到这个命令,没有找到BebElement那就是有错误了
				return new ArrayList<BoxCell>();
			}
			List<BoxRelationNode> bes = bebe.getNodes();
			for (int i = begin; i <= end; i++) {
				BoxRelationNode be = bes.get(i);
				if (elemIndexMap.containsKey(be)) {
					IntList indexList = elemIndexMap.get(be);
					int beginIndex = Integer.MAX_VALUE;
					int endIndex = -1;
					for (int j = 0; j < indexList.size(); j++) {
						beginIndex = Math.min(beginIndex, indexList.get(j));
						endIndex = Math.max(endIndex, indexList.get(j));
					}
					for (int j = beginIndex; j <= endIndex; j++) {
						fixCr.add(be.cells.get(j));
					}
				} else {
					fixCr.addAll(be.cells);
				}
			}
		} else {
			// columnBig and rowBig hold the smaller coordinates, so the loops walk the rectangle
			// whatever order the ends were written in.
			int columnBig = Math.min(fromTar.column, toTar.column);
			int columnSmall = Math.max(fromTar.column, toTar.column);
			int rowBig = Math.min(fromTar.row, toTar.row);
			int rowSmall = Math.max(fromTar.row, toTar.row);
			Map cellMap = collectCellIndexMap(); 
			Set<CellElement> cellMark = new HashSet<CellElement>();
			for (int k = columnBig; k <= columnSmall; k++) {
				for (int j = rowBig; j <= rowSmall; j++) {
					CellElement cellElement = templateCase.getCellElement(k, j);
					// cellMark keeps an element returned at several coordinates from being added
					// more than once.
					if (cellElement != null && !cellMark.contains(cellElement)) {
						cellMark.add(cellElement);
						// 起止单元格直接使用已解析的结果
						if (k == fromTar.getColumn() && j == fromTar.getRow()) {
							fixCr.addAll(fromCommand);
						} else if (k == toTar.getColumn()
								&& j == toTar.getRow()) {
							fixCr.addAll(toCommand);
						} else {
							fixCr.addAll(resolveColumnRow(ColumnRow.valueOf(k,
									j),cellMap));
						}
					}
				}
			}
		}
		return fixCr;
	}

	private List<BoxCell> resolveLiteral(ColumnRowLiteral literal) {
		// A plain coordinate first tries a direct lookup of results; the general path runs only
		// when that returns null.
		if(literal.isPureColumnRow()) {
			List cells = findResultBoxCEs(current_cc_PE(), literal.getTargetColumnRow());
			if(cells != null) {
				return cells;
			}
		}
		Map cellIndexMap = collectCellIndexMap(); 
		return resolveCellsAt(literal.getTargetColumnRow(), literal.getLeftLocation(),
				literal.getUpLocation(), literal.getCondition(), literal.getStart(), literal.getEnd(), cellIndexMap);
	}

	/**
	 * 根据默认公式的坐标返回对应位置的结果
	 * 
	 * @param columnRow
	 *            公式所处的坐标
	 * @return 返回定位到的结果
	 */

	public List<BoxCell> resolveColumnRowByDefaultLocation(ColumnRow columnRow) {
		Map cellIndexMap = collectCellIndexMap(); 
		return resolveColumnRow(columnRow, cellIndexMap);
	}

	List<BoxCell> resolveColumnRow(ColumnRow columnRow, Map cellIndexMap) {
		return resolveCellsAt(columnRow, null, null, null, null, null, cellIndexMap);
	}
	
	private List<BoxCell> resolveCellsAt(ColumnRow columnRow,
										 ColumnRowLocation left,
										 ColumnRowLocation up,
										 Node condition,
										 Node start,
										 Node end,
										 Map cellIndexMap) {
		
		TemplateCellElement tce = templateCase.getTemplateCellElement(
				columnRow.column, columnRow.row);
		if (tce == null) {
			return new ArrayList<BoxCell>();
		}
		// The coordinates come from the template element rather than the argument, so a position
		// inside a merged cell resolves to its origin.
		ColumnRow cr = ColumnRow.valueOf(tce.getColumn(), tce.getRow());
		
		// Cells are computed lazily on first reference; cellSet records which ones are done.
		if (!cellSet.contains(cr)) {
			computeCellValues(tce, false);
		}

		ExpandCell eCell = expandCells[tce.getRow()][tce.getColumn()];

		List crList = new ArrayList();
		crList.add(cr);
		ExpandCell startCell = eCell;
		while (startCell != null && startCell.leftNeighbor != null) {
			startCell = startCell.leftNeighbor;
			crList.add(ColumnRow.valueOf(startCell.element.getColumn(),
					startCell.element.getRow()));
		}
		startCell = eCell;
		// After reversing, crList runs from the outermost left parent down to this cell; crList2
		// does the same for up parents.
		Collections.reverse(crList);
		List crList2 = new ArrayList();
		crList2.add(cr);

		while (startCell != null && startCell.upNeighbor != null) {
			startCell = startCell.upNeighbor;
			crList2.add(ColumnRow.valueOf(startCell.element.getColumn(),
					startCell.element.getRow()));
		}
		Collections.reverse(crList2);
		
		// Left or up location arguments are refused unless advanced formulas are enabled. This
		// flag is static, so it applies to every PageContext at once.
		if (!advancedFormulaEnabled && (left != null || up != null) ) {
			throw new RegistEditionException(VT4FR.ADVANCED_FORMULA, false, Inter.getLocText("the_target_cell_is_at") + " " + cr + "."); //$NON-NLS-2$
		}
		
		// When only one side is given and it names this cell itself, the same dimension is copied
		// to the other side. Both sides then carry one coordinate for the cell.
		if (left != null && up == null) {
			if (left == ColumnRowLocation.ALL) {
				//仅对左侧位置属性做处理
			} else {
				LocationDim[] dims = left.getDims();
				for (int i = 0, dsize = dims.length; i < dsize; i++) {
					if (dims[i].getColumnrow().equals(cr)) {
						up = new ColumnRowLocation(new LocationDim[] {
								new LocationDim(dims[i].getColumnrow(),
										dims[i].getOp(), dims[i].getIndex()), });
						// 现在左方和上方都只有一个坐标
						break;
					}
				}
			}

		} else if (left == null && up != null) {
			if (up == ColumnRowLocation.ALL) {
				//仅对公式位置进行处理
			} else {
				LocationDim[] dims = up.getDims();
				for (int i = 0, dsize = dims.length; i < dsize; i++) {
					if (dims[i].getColumnrow().equals(cr)) {
						left = new ColumnRowLocation(new LocationDim[] {
								new LocationDim(dims[i].getColumnrow(),
										dims[i].getOp(), dims[i].getIndex()), });
						break;
					}
				}
			}
		}
		List resultCells = new ArrayList();
		List<BoxRelationNode> bes;
		int listIndex = 0;
		int resultIndex = 0;
		if (left == ColumnRowLocation.ALL && up == ColumnRowLocation.ALL) {
			//左侧和上方都为all就不用计算
			bes = cc_be_list_all(cr);

		} else if (left != ColumnRowLocation.ALL && up == ColumnRowLocation.ALL) {
			// 这里通过crList来算出一个范围的offset，然后返回.
			int[] hs = computeDimIndexes(left, cellIndexMap, crList);
			List<BoxRelationNode> temp = cc_be_list_all(cr);
			bes = cc_be_array_from_one_side(hs, temp, true);
			listIndex = hs[hs.length - 1];

		} else if (left == ColumnRowLocation.ALL && up != ColumnRowLocation.ALL) {
			// 这里通过crList2来算出一个范围的offset，然后返回.
			int[] hs = computeDimIndexes(up, cellIndexMap, crList2);
			List<BoxRelationNode> temp = cc_be_list_all(cr);
			bes = cc_be_array_from_one_side_trackFromTail(hs, temp, false);
			listIndex = hs[hs.length - 1]; // 这个仅仅是用来取num的.

		} else {
			int[] hs = computeDimIndexes(left, cellIndexMap, crList);

			int[] hs2 = computeDimIndexes(up, cellIndexMap, crList2);
			List<BoxRelationNode> temp = cc_be_list_all(cr);
			temp = cc_be_array_from_one_side(hs, temp, true);
			bes = cc_be_array_from_one_side_trackFromTail(hs2, temp, false);
			int resultH = hs[hs.length - 1];
			// The left side's position wins; the up side's is used only when the left one is 0.
			if (resultH == 0) {
				resultH = hs2[hs2.length - 1];
			}

			listIndex = resultH;
		}
		
		Set cellMark = (Set) calculator.getAttribute(cellSetKey); 
		LinkedList tempCrs = (LinkedList) calculator.getAttribute(LIST_KEY);
		PageContext pageContext = (PageContext) calculator.getAttribute(executorKey);
		int size = bes.size();
		for (int i = 0; i < size; i++) {
			BoxRelationNode be = (BoxRelationNode) bes.get(i);
			List<BoxCell> matchedCells = be.cc_ce_array(calculator,cellMark, tempCrs, pageContext);
			// A listIndex of 0 takes every cell of the node. A positive value is a 1-based
			// position and a negative one counts from the end, so -1 is the last cell. Nodes too
			// short for the position add nothing.
			if (listIndex == 0) {
				resultCells.addAll(matchedCells);
			} else if (listIndex > 0 && listIndex <= matchedCells.size()) {
				resultCells.add(matchedCells.get(listIndex - 1));
			} else if (listIndex < 0
					&& (listIndex + matchedCells.size()) >= 0) {
				resultIndex = listIndex + matchedCells.size();
				resultCells.add(matchedCells.get(resultIndex));
			}
		}
		
		// Each candidate is appended to the LIST_KEY list while the condition runs and removed
		// afterwards, so the condition sees the cell under test as the last entry. A candidate
		// whose evaluation throws is logged and dropped.
		if (condition != null) {
			// 把当前变量压入栈中
				NameSpaceHolder nameSpaceHolder = new NameSpaceHolder(collectCellIndexMap(), this);
				calculator.pushNameSpace(nameSpaceHolder);
				List newCrs = new ArrayList<BoxCell>(); 
				LinkedList tmList = (LinkedList) calculator.getAttribute(LIST_KEY);
				for (int i = 0, crsSize = resultCells.size(); i < crsSize; i++) {
					BoxCell cl = (BoxCell)resultCells.get(i);
					
					tmList.add(cl);
					try {
						boolean passed = Boolean.TRUE.equals(calculator.evalValue(condition));
						if (passed) {
							newCrs.add(cl);
						}
					} catch (UtilEvalError e) {
						String msg = "error happens at calculate formula\n" + "formula expression is " + condition + //$NON-NLS-1$ //$NON-NLS-2$
								"\n" + "error message is " + e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
						FRContext.getLogger().error(msg, e);
					}
					tmList.removeLast();
				}
				resultCells = newCrs;
				calculator.removeNameSpace(nameSpaceHolder);
		}
		
		int positionStart = 1;
		int positionEnd = -1; 

		if (start != null) {
			try {
				Object obj = calculator.evalValue(start);
				if (obj instanceof Number) {
					positionStart = ((Number) obj).intValue();
					positionEnd = positionStart;
				}
			} catch (UtilEvalError e1) {
				FRContext.getLogger().error(e1.getMessage(), e1);
			}
		}
		if (end != null) {
			try {
				Object obj = calculator.evalValue(end);
				if (obj instanceof Number) {
					positionEnd = ((Number) obj).intValue();
				}
			} catch (UtilEvalError e1) {
				FRContext.getLogger().error(e1.getMessage(), e1);
			}
		}
		
	    // With neither bound given (start 1, end -1) every matched cell is returned. A start alone
	    // also sets the end to itself, so it selects exactly one cell.
	    if (positionStart == 1 && positionEnd == -1) {
	    	return resultCells;
	    }
	    
	    // Positive bounds are 1-based and negative ones count from the tail. For 5 cells, start 2
	    // and end -1 give indexes 1..4; start -2 alone gives index 3 only. A start still negative
	    // after the shift is clamped to 0 and an end past the list to the last index, so an empty
	    // span yields an empty list.
	    if (positionStart < 0) {
	    	positionStart = resultCells.size() + positionStart;
	    } else {
	    	positionStart --;
	    }

	    positionStart = Math.max(positionStart, 0);
	    if (positionEnd < 0) {
	    	positionEnd = resultCells.size() + positionEnd;
	    } else {
	    	positionEnd --;
	    }
	    
	    positionEnd = Math.min(positionEnd, resultCells.size() - 1);
	    
	    List newCrs = new ArrayList<BoxCell>();
	    for (int i = positionStart; i <= positionEnd; i++) {
	    	newCrs.add(resultCells.get(i));
	    }
	    return newCrs;
	}

}
