package com.fr.report.core.layer;
import com.fr.base.FRContext;
import com.fr.cache.list.IntList;
import com.fr.data.impl.RowsDataModel;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataColumn;
import com.fr.general.data.TableDataException;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellElementValueConverter;
import com.fr.report.cellcase.CellCase;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.report.report.TemplateReport;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.Primitive;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.CRAddress;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowLocation;
import com.fr.stable.script.LocationDim;
import com.fr.stable.script.Node;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PageContext extends SheetExecutor
{
	private TemplateReport report;

	private int rowCount, columnCount;

	private int currentIndex = 0;

	private ExpandCell[][] cellFamilyNodes;
	private BebElement[][] bebCells;
	
	private PageSource boxCase;

	private static final String SEPARATOR = "_$_";
	
	private BoxCEFactory boxFactory;

    private SheetSequenceExecutor sequenceExecutor;

	// key of the expand source stack kept in the calculator
	private static final Object LIST_KEY = new Object();

	@Override
	protected Object resolveCRAddress(CRAddress crAddress) {
		BoxCell cell = findCellByRow(crAddress.getTarget());
		if (cell != null) {
			return new Integer(cell.get_result_index());
		}
		return new Integer(0);
	}

	@Override
	protected Object resolveCRValue(ColumnRow columnRow, CalculatorProvider provider) {
		BoxCell cell = findCellByRow(columnRow);
		if (cell == null) {
			return null;
		}
		return cell.getValue();
	}


	public static Object fn_gmark_rebuild_result(
		Object[] result, int[] rank_tak, BoxRelationNode fa_be, BoxCEFactory p_cell_pool
	) {
		List valueList = new ArrayList();
		List rankList = new ArrayList();
		Object preValue = null;
		IntList groupRankIL = new IntList();

		for (int i = 0, len = result.length; i < len; i++) {
			Object v = result[i];

			// Only adjacent equal values are merged. Values [a, a, b] with ranks [0, 1, 2] give
			// values [a, b] and rank groups [[0, 1], [2]]; rank_tak must be at least as long as
			// result.
			if (i == 0) { // 第一个值直接添加
				preValue = v;
				valueList.add(v);
				groupRankIL.add(rank_tak[i]);
			} else {
				if (ComparatorUtils.equals(preValue, v)) {
					// 值相同,都是一组
					groupRankIL.add(rank_tak[i]);
				} else {
					// 值不相等,前面一组结束,rank值保存i前面的值
					rankList.add(groupRankIL.toArray());
					// 前面的值保留,用来和后面的值作比较
					preValue = v;
					// 当前的值保留,用于返回
					valueList.add(v);
					// 清空备用空间,保存i的值,后面的值将追加进来
					groupRankIL.clear();
					groupRankIL.add(rank_tak[i]);
				}
			}
		}
		// Closes the final group. For an empty result this adds one empty array, but no boxes are
		// built because valueList is empty.
		rankList.add(groupRankIL.toArray());

		// Boxes are built only the first time; a node that already has a box list keeps it.
		if (fa_be != null && fa_be.boxCEList == null) {
			List boxCentreList = new ArrayList();
			for (int j = 0, ssize = valueList.size(); j < ssize; j++) {
				boxCentreList.add(
					p_cell_pool.createBoxCEExtend((int[]) rankList.get(j), Primitive.NULL, fa_be)
				);
			}

			fa_be.boxCEList = boxCentreList;
		}
		return new FArray(valueList);
	}


	public static Object fn_smark_rebuild_result(Object[] result, int[] rank_tak, BoxRelationNode fa_be,
									BoxCEFactory p_cell_pool) {
		List valueList = new ArrayList();
		for (Object aResult : result) {
			valueList.add(aResult);
		}

		if (fa_be != null && fa_be.boxCEList == null) {
			List boxCentreList = new ArrayList();
			// Unlike the grouping variant, this builds one box per rank entry and never merges
			// equal values.
			for (int j = 0, ssize = rank_tak.length; j < ssize; j++) {
				boxCentreList.add(
					p_cell_pool.createBoxCEExtend(new int[] {rank_tak[j]}, Primitive.NULL, fa_be)
				);
			}
			fa_be.boxCEList = boxCentreList;
		}

		return new FArray(valueList);
	}


	public static int fn_cc_column_index(Node column_index, DataModel result_set, Calculator cale) {
		int ci = Integer.MIN_VALUE;
		try {
			if (column_index != null) {
				Object column_index_expression = cale.evalValue(column_index);
				if (column_index_expression instanceof Number) {
					// Numeric input is 1-based, so 1 maps to column 0 and 0 maps to -1.
					ci = ((Number) column_index_expression).intValue() - 1;
				} else if (column_index_expression != null) {
					String column_name = column_index_expression.toString();
					try {
						int column_count = result_set.getColumnCount();
						for (int col = 0; col < column_count; col++) {
							if (ComparatorUtils.tableDataColumnNameEquals(column_name, result_set.getColumnName(col))) {
								ci = col;
								break;
							}
						}
					} catch (TableDataException exc1) {
						FRContext.getLogger().error(exc1.getMessage(), exc1);
					}
				}
			}
		} catch (UtilEvalError exc) {
			StringBuffer error_buffer = new StringBuffer();
			error_buffer.append("error happens at calculate formula");
			error_buffer.append("\n").append("formula expression is ").append(column_index);
			error_buffer.append("\n").append("error message is ").append(exc.getMessage());
			FRContext.getLogger().error(error_buffer.toString(), exc);
		}
		// Integer.MIN_VALUE means no column was found or the formula failed.
		return ci;
	}


	private BoxCell findCellByRow(ColumnRow columnRow) {
		BoxCell findCell = null;
		BoxCell currentBoxCell;

		// The cell being calculated takes precedence over the expand stack here, while
		// collectCellIndexMap checks the stack first.
		if ((currentBoxCell = getCurrentCell()) != null) { //当前扩展单元对应的那个格子对象
			findCell = findCellInChain(currentBoxCell, columnRow);
		} else {
			ExpandSource current = current_cc_PE();
			if (current instanceof BoxCell) {
				findCell = findCellInChain((BoxCell) current, columnRow);
			} else if (current instanceof BoxRelationNode) {
				findCell = findCellInBE((BoxRelationNode) current, columnRow);
			}
		}

		return findCell;
	}


	private static BoxCell findCellInBE(BoxRelationNode be, ColumnRow columnRow) {
		BoxCell findCell;
		if ((findCell = findCellInChain((BoxCell) be.leftCell, columnRow)) != null) {
			return findCell;
		}
		if ((findCell = findCellInChain((BoxCell) be.upCell, columnRow)) != null) {
			return findCell;
		}
		return null;
	}


	private static BoxCell findCellInChain(BoxCell cell, ColumnRow columnRow) {
		if (cell == null) {
			return null;
		}

		// The cell must have a source node, because it is used here without a null check.
		BoxRelationNode tbe = cell.getBeFrom();
		CellElement tce = tbe.get_ce_from();
		if (tce.getColumn() == columnRow.column && tce.getRow() == columnRow.row) {
			return cell;
		}

		// The left chain is searched before the up chain, and the first match wins.
		return findCellInBE(tbe, columnRow);
	}


	/**
	 * 返回map,key为ColumnRow，value为result_index
	 *
	 * @return Map
	 */
	private Map collectCellIndexMap() {
		Map map = new HashMap();

		// A cell or node on the expand stack wins over the cell being calculated.
		ExpandSource current = current_cc_PE();
		if (current instanceof BoxCell) {
			fillMapFromCell((BoxCell) current, map);
			return map;
		} else if (current instanceof BoxRelationNode) {
			fillMapFromBE((BoxRelationNode) current, map);
			return map;
		}

		BoxCell currentBoxCell = getCurrentCell();
		if (currentBoxCell != null) {
			fillMapFromCell(currentBoxCell, map);
		}

		return map;
	}

	private void fillMapFromBE(BoxRelationNode boxRelationNode, Map map) {
		fillMapFromCell((BoxCell) boxRelationNode.leftCell, map);
		fillMapFromCell((BoxCell) boxRelationNode.upCell, map);
	}


	private void fillMapFromCell(BoxCell cell, Map map) {
		if (cell == null) {
			return;
		}
		int index = cell.get_result_index();
		BoxRelationNode op = cell.getBeFrom();
		if (op == null) {
			return;
		}
		CellElement ce = op.get_ce_from();
		ColumnRow columnRow = ColumnRow.valueOf(ce.getColumn(), ce.getRow());
		// The cell is recorded before its ancestors, so an ancestor with the same position
		// overwrites it.
		map.put(columnRow, new Integer(index));
		fillMapFromBE(cell.getBeFrom(), map);
	}


	private static int[] computeDimIndexes(ColumnRowLocation location, Map indexMap, List rectangularList) {
		LocationDim[] locationDims = location == null ? new LocationDim[0] : location.getDims();
		int length = rectangularList.size();
		int[] rectangularIndexArray = new int[length];

		for (int i = 0; i < length; i++) {
			rectangularIndexArray[i] = 0;
			ColumnRow columnRow = (ColumnRow) rectangularList.get(i);
			LocationDim dim = null;
			for (int j = 0, ll = locationDims.length; j < ll; j++) {
				if (locationDims[j].getColumnrow().equals(columnRow)) {
					dim = locationDims[j];
					break;
				}
			}

			Integer value = (Integer) indexMap.get(columnRow);
			if (dim == null) {
				if (value != null) {
					rectangularIndexArray[i] = value.intValue();
				}
			} else {
				int indexInt = (value == null) ? 0 : value.intValue();
				switch (dim.getOp()) {
					case 1:
						rectangularIndexArray[i] = (indexInt + dim.getIndex());
						break;
					case 2:
						// Op 2 shifts back from the current index. Current index 3 with offset 3
						// gives 0, which the step below turns into Integer.MAX_VALUE.
						rectangularIndexArray[i] = (indexInt - dim.getIndex());
						break;
					// Any other op with index 0 keeps the current index; a non-zero index is taken
					// as an absolute position.
					default:
						if (dim.getIndex() == 0) {
							rectangularIndexArray[i] = indexInt;
						} else {
							rectangularIndexArray[i] = dim.getIndex();
						}
						break;
				}

				// With a dim present, a computed 0 becomes Integer.MAX_VALUE. This keeps 0 meaning
				// "no constraint", which only columns without a dim may produce.
				if (rectangularIndexArray[i] == 0) {
					rectangularIndexArray[i] = Integer.MAX_VALUE;
				}
			}
		}
		return rectangularIndexArray;
	}


	List<BoxRelationNode> cc_be_array_from_one_side(int[] indexArray, List<BoxRelationNode> beList, boolean flagLeft) {
		boolean isZeroIndex = true;
		for (int anIndexArray : indexArray) {
			if (anIndexArray != 0) {
				isZeroIndex = false;
				break;
			}
		}

		if (isZeroIndex) {
			isZeroIndex = true;
		} else if (beList.size() < 1) {
			return beList;
		} else {
			List singleParent = new ArrayList();
			boolean matched = true;

			ExpandCell[] parentCells = null;
			int beListSize = beList.size();
			for (int i = 0; i < beListSize; i++) {
				BoxCell operator = flagLeft ? (BoxCell) beList.get(i).leftCell : (BoxCell) beList.get(i).upCell;

				// Checks only that the chain is deep enough for every non-zero index; the index
				// values themselves are not compared here.
				for (int j = indexArray.length - 2; j >= 0; j--) {
					if (indexArray[j] != 0 && operator == null) {
						matched = false;
						break;
					}

					if (operator != null) {
						operator = flagLeft ? (BoxCell) operator.getBeFrom().leftCell : (BoxCell) operator.getBeFrom().upCell;
					}
				}

				if (matched) {
					parentCells = getParentsPath(beList.get(i), flagLeft);
					break;
				}
				matched = true; // reset
			}

			// No node has enough ancestors for the non-zero indexes, so nothing matches.
			if (parentCells == null) {
				return (beList = new ArrayList());
			}

			return getBeArrayFromPath(parentCells, indexArray, flagLeft);
		}

		// An all-zero index array means no constraint, so the list is returned unchanged.
		return (beList);
	}


	List<BoxRelationNode> getBeArrayFromPath(ExpandCell[] parents, int[] indexArray, boolean flagLeft) {
		int[] indexArrayApiece = new int[indexArray.length];
		ArrayList result = new ArrayList();

		collectBePaths(parents, indexArrayApiece, indexArray, result, 0, flagLeft);

		return result;
	}


	private void collectBePaths(
		ExpandCell[] parents, int[] reusableIndexArray, int[] indexArray,
		List result, int startCol, boolean isLeft
	) {
		// The body returns after one pass, so this recurses once per position. The net effect
		// copies every index except the last, and the last slot stays 0.
		for (int index = startCol; index < indexArray.length - 1; index++) {	//退到indexArray的最后一位

			reusableIndexArray[index] = indexArray[index];
			collectBePaths(parents, reusableIndexArray, indexArray, result, startCol + 1, isLeft);
			return;
		}
		result.addAll(getBeFromPathSpecific(parents, reusableIndexArray, isLeft));
	}


	List getBeFromPathSpecific(ExpandCell[] parentCells, int[] indexArray, boolean isLeft) {
		// One index per ancestor level is required.
		if (parentCells.length != indexArray.length) {
			throw new ArrayIndexOutOfBoundsException("找be时长度不相符");
		}

		List pboxCenterL = getBesAtFamily(parentCells[0]);
		List beList = new ArrayList();
		List reusableBeList = descendBeList(pboxCenterL, parentCells, indexArray, 0, isLeft);

		if (reusableBeList != null) {
			beList.addAll(reusableBeList);
		}
		return beList;
	}


	private List descendBeList(
		List pboxCenterL,
		ExpandCell[] parentCells, int[] indexArray, int already_count, boolean isLeft
	) {
		// Each level narrows the nodes by that level's index; the last level only returns the
		// nodes reached.
		if (already_count < parentCells.length - 1) {
			int self_index = indexArray[already_count];
			pboxCenterL = getChildBeList(pboxCenterL, parentCells[already_count + 1], self_index, isLeft);
			// A level with no matching nodes ends the descent with null.
			if (pboxCenterL == null || pboxCenterL.size() == 0) {
				return null;
			}
			return descendBeList(pboxCenterL, parentCells, indexArray, already_count + 1, isLeft);
		} else {
			List reusableBeList = new ArrayList();
			reusableBeList.addAll(pboxCenterL);
			return reusableBeList;
		}
	}


	List getChildBeList(List pboxCenterL, ExpandCell son_parent_cell, int self_index, boolean isLeft) {
		if (pboxCenterL == null || pboxCenterL.size() == 0) {
			return null;
		}

		if (pboxCenterL.size() == 1) {
			return getChildBeList((BoxRelationNode) pboxCenterL.get(0), son_parent_cell, self_index, isLeft);
		} else {
			List reusableBeList = new ArrayList();

			for (int h = 0; h < pboxCenterL.size(); h++) {
				List childBeList = getChildBeList((BoxRelationNode) pboxCenterL.get(h), son_parent_cell, self_index, isLeft);
				if (childBeList != null) {
					reusableBeList.addAll(childBeList);
				}
			}
			return reusableBeList;
		}
	}


	List getChildBeList(BoxRelationNode boxRelationNode, ExpandCell son_parent_cell, int self_index, boolean isLeft) {
		int j = self_index;
		// A negative index counts from the end, 1-based. With 5 boxes, -1 gives 5 (the last), -5
		// gives 1, and -6 gives 0, which yields null.
		if (j < 0) {
			j = j + boxRelationNode.boxCEList.size() + 1;
			if (j < 1) {
				return null;
			}
		}

		if (j < 0 || boxRelationNode.boxCEList.size() < j) {
			return null;
		}

		// Index 0 collects the matching child nodes of every box; any other index takes the single
		// box at position j - 1.
		if (self_index == 0) {
			ArrayList array = new ArrayList();
			for (int i = 0; i < boxRelationNode.boxCEList.size(); i++) {
				List named_father_bes = getLeftSonBesMatching(
					(BoxCell) boxRelationNode.boxCEList.get(i),
					son_parent_cell,
					isLeft
				);
				array.addAll(named_father_bes);
			}
			return array;
		} else {
			return getLeftSonBesMatching(
				(BoxCell) boxRelationNode.boxCEList.get(j - 1),
				son_parent_cell,
				isLeft
			);
		}
	}


	private List getLeftSonBesMatching(BoxCell boxCell, ExpandCell son_parent_cell,	boolean isLeft) {
		// Only the left direction is handled; any other call fails.
		if (!isLeft) {
			throw new UnsupportedOperationException("isLeft must be true now");
		}

        List left_son_cbes = boxCell.getLeftSonBes();
        List named_father_bes = new ArrayList();
        for (int j = 0; j < left_son_cbes.size(); j++)
        {
            BoxRelationNode left_son_cbe = (BoxRelationNode) left_son_cbes.get(j);
            // Nodes are matched by the identity of the location object, not by equality.
            if (left_son_cbe.bebElement.location == son_parent_cell.location)
            {
                named_father_bes.add(left_son_cbe);
            }
        }

        return named_father_bes;
	}


	ExpandCell getFamilyMember(BoxRelationNode boxRelationNode) {
		CellElement ce = boxRelationNode.get_ce_from();
		return this.getFamilyMember(ce.getRow(), ce.getColumn());
	}


	ExpandCell getFamilyMember(int row, int col) {
		// Arguments are row then column here, while getGridCellAt takes column then row.
		return this.cellFamilyNodes[row][col];
	}


	private List<BoxRelationNode> getBesAtFamily(ExpandCell ce) {
		return this.bebCells[ce.location.getRow()][ce.location.getColumn()].relationNodes;
	}


	BoxRelationNode getAncestor(ExpandSource pe, boolean flagLeft) {
		// Walks to the outermost source along one side only.
		while (true) {
			if (flagLeft) {
				if (pe.getLeftPE() != null) {
					pe = pe.getLeftPE();
					continue;
				}
			} else if (pe.getUpPE() != null) {
				pe = pe.getUpPE();
				continue;
			}
			break;
		}

		if (pe instanceof BoxCell) {
			return ((BoxCell) pe).getBeFrom();
		} else if (pe instanceof BoxRelationNode) {
			return (BoxRelationNode) pe;
		} else {
			throw new ClassCastException("be");
		}
	}


	ExpandCell[] getParentsPath(BoxRelationNode boxRelationNode, boolean flagLeft) {
		List familyList = new ArrayList();
		return collectFamilyPath(boxRelationNode, flagLeft, familyList);
	}


	private ExpandCell[] collectFamilyPath(
            ExpandSource pe, boolean flagLeft, List familyList)
	{
		BoxRelationNode fatherBE = null;
		if (pe instanceof BoxCell) {
			fatherBE = ((BoxCell) pe).getBeFrom();
		} else if (pe instanceof BoxRelationNode) {
			fatherBE = (BoxRelationNode) pe;
		}
		if (fatherBE == null)
			new ClassCastException(pe + " 不能转化成BoxCE或BE");
		familyList.add(this.getFamilyMember(fatherBE));

		if (flagLeft) {
			if (pe.getLeftPE() != null)
				return collectFamilyPath(pe.getLeftPE(), flagLeft, familyList);
		} else {
			if (pe.getUpPE() != null)
				return collectFamilyPath(pe.getUpPE(), flagLeft, familyList);
		}

		// Entries were gathered from the given source outward; reversing puts the outermost
		// ancestor at index 0.
		Collections.reverse(familyList);
		ExpandCell[] path = (ExpandCell[]) familyList.toArray(new ExpandCell[familyList.size()]);
		return path;
	}

	List<BoxRelationNode> cc_be_array_from_one_side_trackFromTail(int[] indexArray, List<BoxRelationNode> beList, boolean flagLeft) {
		boolean isZeroIndex = true;
		for (int anIndexArray : indexArray) {
			if (anIndexArray != 0) {
				isZeroIndex = false;
				break;
			}
		}

		if (isZeroIndex) {
			return beList;
		}

		List back = new ArrayList();
		boolean matched = true;

		BoxRelationNode expand_be;
		BoxCell operator;
		for (int i = 0, beListSize = beList.size(); i < beListSize; i++) {
			expand_be = beList.get(i);
			operator = flagLeft ? (BoxCell) expand_be.leftCell : (BoxCell) expand_be.upCell;

			// The last entry of indexArray is skipped. Each earlier entry is checked against one
			// ancestor box, starting at the nearest and walking outward.
			for (int j = indexArray.length - 2; j >= 0; j--) {
				// A box matches by its positive index or its negative form. With 5 boxes, result
				// index 5 also matches -1 (5 - 5 - 1).
				if (indexArray[j] != 0 && (operator == null ||
					operator.get_result_index() != indexArray[j] &&
					operator.get_result_index() - operator.getBeFrom().boxCEList.size() - 1 != indexArray[j])) {
					matched = false;
					break;
				}

				if (operator != null) {
					operator = flagLeft ? (BoxCell) operator.getBeFrom().leftCell : (BoxCell) operator.getBeFrom().upCell;
				}
			}

			if (matched) {
				back.add(expand_be);
			}
			matched = true; //reset
		}

		return back;
	}


	List<BoxRelationNode> cc_be_list_all(ColumnRow columnRow) {
		return this.getGridCell(columnRow, false).getRelationNodes();
	}


	public ExpandSource current_cc_PE() {
		// The calculator must hold the expand stack under LIST_KEY; the top of the stack is the
		// current source.
		LinkedList expandList = (LinkedList) calculator.getAttribute(LIST_KEY);
		if (expandList.size() > 0) {
			return (ExpandSource) expandList.getLast();
		} else {
			return null;
		}
	}


	public BoxRelationNode last_cur_cc_BE() {
		LinkedList expandList = (LinkedList) calculator.getAttribute(LIST_KEY);
		// Searches from the top of the stack, so the innermost relation node is returned.
		for (int i = expandList.size() - 1; i >= 0; i--) {
			if (expandList.get(i) instanceof BoxRelationNode) {
				return (BoxRelationNode) expandList.get(i);
			}
		}
		return null;
	}


	private BoxCell getCurrentCell() {
		ColumnRow columnRow = (ColumnRow) calculator.getAttribute(ColumnRow.class);
		if (columnRow == null) {
			return null;
		} else {
			return boxCase.getCell(columnRow.row, columnRow.column);
		}
	}


	protected Object resolveAnDSColumn(String dataSetName, TableDataColumn dataColumn) {

		DataModel dm = __us_name2ResultSet(dataSetName);

		// 如果没有表或者列或是行为0，直接返回null
		try {
			if (dm == null || dm.getColumnCount() == 0 || dm.getRowCount() == 0) {
				return null;
			}
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
		ExpandSource current = current_cc_PE();
		int[] result_rows = null;
		// Rows already fixed for this same data model take priority over rows derived from the
		// current source.
		if (calculator.getAttribute(RowsDataModel.class) != null
				&& dm == ((RowsDataModel) calculator.getAttribute(RowsDataModel.class)).getDataModel()) {
			result_rows = ((RowsDataModel) calculator.getAttribute(RowsDataModel.class)).getRows();
		} else if (current instanceof BoxCell) {
			result_rows = cc_ce_source((BoxCell) current, dm);
		} else {
			result_rows = cc_be_source((BoxRelationNode) current, dm);
		}

		if (result_rows == null) {
			return null;
		}

		int col_index = dataColumn.getColumnIndex(dm, calculator);

		// 从dm中根据指定的列及索引号的行获取值
		Object[] objArray = new Object[result_rows.length];

		for (int i = 0; i < result_rows.length; i++) {
			try {
				objArray[i] = dm.getValueAt(result_rows[i], col_index);
			} catch (TableDataException exc) {
				// A row that fails to read leaves null in its slot.
				FRContext.getLogger().error(exc.getMessage(), exc);
			}
		}

		if (objArray.length == 0) {
			return null;
		} else if (objArray.length == 1) {
			return objArray[0];
		} else {
			return new FArray(objArray);
		}
	}


	public List<BoxCell> resolveBoxColumnRow(ColumnRow columnRow, BoxCell cell) {
		Map map = new HashMap();
		if (cell != null) {
			this.fillMapFromCell(cell, map);
		}
		return this.resolveColumnRow(columnRow, map);
	}


	private static List<BoxCell> findResultBoxCEs(ExpandSource pe, ColumnRow columnRow) {
		if (pe == null || columnRow == null) {
			return null;
		}

		if (columnRow.equals(pe.getColumnRowFrom())) {
			return pe.getResultBoxCE();
		}

		// The left chain is searched before the up chain.
		List <BoxCell> result = findResultBoxCEs(pe.getLeftPE(), columnRow);
		if (result == null) {
			result = findResultBoxCEs(pe.getUpPE(), columnRow);
		}

		return result;
	}


	public void iterateFamilyMembers(BoxCell boxCell, ArrayVisitor arrayVisitor) {

		ExpandCell fatherBE = getFamilyMember(boxCell.getBeFrom());
		int size = fatherBE.members == null ? 0 : fatherBE.members.size();
		for (int i = 0; i < size; i++) {
			ExpandCell e = (ExpandCell) fatherBE.members.get(i);
			BebElement be_ele = this.getGridCellAt(e.location.getColumn(), e.location.getRow(), false);
			List be_list = be_ele.getRelationNodes();

			for (int j = 0, ll = be_list.size(); j < ll; j++) {
				BoxRelationNode son = (BoxRelationNode) be_list.get(j);
				// Only nodes fed by this exact box are visited.
				if (son.leftCell == boxCell || son.upCell == boxCell) {
					List boxCentreList = son.boxCEList;
					if (boxCentreList != null) {
						arrayVisitor.runArray(boxCentreList);
					}
				}
			}
		}
	}


	private BebElement getGridCell(ColumnRow cr, boolean mustBeSoleOne) {
		int row = cr.row;
		int col = cr.column;
		return getGridCellAt(col, row, mustBeSoleOne);
	}

	
	private BebElement getGridCellAt(int col, int row, boolean mustBeSoleOne) {
		BebElement be_ele = null;
		if (row < rowCount && row >= 0 && col < columnCount && col >= 0) {
			be_ele = bebCells[row][col];
		}
		// Out-of-range or empty positions give a fresh empty element unless mustBeSoleOne is set;
		// in that case the result is null.
		if (be_ele == null && !mustBeSoleOne) {
			be_ele = new BebElement(new ArrayList(), null);
		}
		return be_ele;
	}


	public final class PageSource implements CellCase {
		private static final long serialVersionUID = 1L;
		
		private BoxCell[][] cells;

		private List cellList = new ArrayList();

		int[] columnIndexes, columnIndexes2;
		
		PageSource(int rowX, int colX) {
			// columnIndexes is sized by rows and columnIndexes2 by columns; the getters below
			// return them under those names.
			columnIndexes =  new int[rowX];
			for (int i = 0; i < rowX; i++) {
				columnIndexes[i] = i;
			}
			columnIndexes2 =  new int[colX];
			for (int i = 0; i < colX; i++) {
				columnIndexes2[i] = i;
			}

			cells = new BoxCell[rowX][colX];
		}

		
		public int[] getColumnIndexes() {
			return this.columnIndexes;
		}
		
		public int[] getRowIndexes() {
			return this.columnIndexes2;
		}
		
		public BoxCell[][] getCells() {
			return this.cells;
		}

		public BoxCell getCell(int rowIndex, int columnIndex) {
			if (rowIndex >= 0 && rowIndex < cells.length
				&& columnIndex >= 0 && columnIndex < cells[rowIndex].length) {
				return cells[rowIndex][columnIndex];
			}

			return null;
		}

		
		public BoxCell putCell(BoxCell cell, int rowIndex, int colIndex) {
			// Coordinates are set even when the cell falls outside the grid; only the grid store
			// is skipped.
			cell.setColumn(colIndex);
			cell.setRow(rowIndex);

			if (isInGrid(rowIndex, colIndex)) {
				cells[rowIndex][colIndex] = cell;
			}

			return cell;
		}


		private boolean isInGrid(int rowIndex, int colIndex) {
			return rowIndex >= 0 && rowIndex < cells.length && colIndex < cells[0].length;
		}


		private BoxCell createMergedCell(List<BoxCell> cellElementList, int row, int col){
			Object v = CellElementValueConverter.cv_of_ce_array(cellElementList, true);
			BoxCell mc = boxFactory.createBoxCE(v, cellElementList.get(0).getBeFrom());
			// The merged box replaces the node's box list, leaving it as the only box.
			mc.getBeFrom().boxCEList = new ArrayList();
			mc.getBeFrom().boxCEList.add(mc);
			mc.setColumn(col);
			mc.setRow(row);
			
			// Relation nodes that pointed at a box from the same source are repointed to the
			// merged box, so lookups through them reach it.
			if (mc.getBeFrom().relationArray != null) {
				for (int h = 0; h < mc.getBeFrom().relationArray.length; h++) {
					BoxRelationNode be = mc.getBeFrom().relationArray[h];
					if (be.leftCell instanceof BoxCell &&
						((BoxCell) be.leftCell).getBeFrom() == mc.getBeFrom()) {
						be.setLeftPE(mc);
					}
					if (be.upCell instanceof BoxCell &&
						((BoxCell) be.upCell).getBeFrom() == mc.getBeFrom()) {
						be.setUpPE(mc);
					}
				}
			}
			
			// Unlike putCell, this writes without a bounds check, so row and col must lie inside
			// the grid.
			cells[row][col] = mc;

			return mc;
		}
	}

}
