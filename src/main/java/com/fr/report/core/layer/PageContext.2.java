package com.fr.report.core.layer;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.Parameter;
import com.fr.base.Style;
import com.fr.cache.list.IntList;
import com.fr.general.Inter;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.plugin.ExtraClassManager;
import com.fr.privilege.PrivilegeManager;
import com.fr.privilege.finegrain.CellPrivilegeControl;
import com.fr.privilege.finegrain.ColumnRowPrivilegeControl;
import com.fr.privilege.finegrain.FloatPrivilegeControl;
import com.fr.privilege.finegrain.PrivilegeControl;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellHelper;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.cell.cellattr.core.group.Group;
import com.fr.report.cellcase.CellElementCaseHelper;
import com.fr.report.core.block.BlockSequenceExecutor;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.fun.CellValueProvider;
import com.fr.report.report.TemplateReport;
import com.fr.script.Calculator;
import com.fr.script.CurrentValueNameSpace;
import com.fr.stable.ColumnRow;
import com.fr.stable.DeathCycleException;
import com.fr.stable.Primitive;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.monitor.MemoryAlarmException;
import com.fr.stable.monitor.MemoryHelper;
import com.fr.stable.script.ExTool;
import com.fr.stable.script.Expression;
import com.fr.stable.unit.UNIT;
import com.fr.third.antlr.ANTLRException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parse/Execute Cycle Context                              
 */
public class PageContext extends SheetExecutor {
    
    private TemplateReport report;
    private TemplateElementCase elementCase;

    private int currentIndex;
    
    private ExpandCell[][] expandCells;
    
    private BebElement[][] bebCells;
    private boolean[][] mergedFlags;

    //------------------box begin------------------------------
    
    private BoxCase boxCase;
     
    //------------------box end--------------------------------
    
    private Set<ColumnRow> cellSet = new HashSet<ColumnRow>();

    
    private static boolean advancedFormulaEnabled;

    //存储已经读取的数据模型.以避免相同的Name读取多次。
    private Map<String, List<Map<String, Object>>> dataModelCache = new HashMap<String, List<Map<String, Object>>>();


    
    private static final String separator = "_$_";
    private BoxCEFactory boxFactory;
    private SheetSequenceExecutor sequenceExecutor;
    private BlockSequenceExecutor blockExecutor;
    private Map cache = new HashMap();
    
    private ExTool exTool = new ExpandTool(this);
    
    private static final Object executorKey = new Object();
    private static final Object LIST_KEY = new Object();
    
    private static final Object cellSetKey = new Object();

    
    private final CellLeadHelper colHelper = new CellLeadHelper(CellHelper.COL_LEAD_HELPER, 
            CellElementCaseHelper.COL_LEAD_HELPER,
            RowLeadHelpers.ROW_LEAD_HELPER,
            PageMapper.PAGE_LEAD_HELPER,
            false) {
    };
    
    /**
     * 释放没有数据关联的部分
     */
    @Override
    public void releaseWithoutTableData(boolean pageAdded) {
        elementCase = null;
        calculator = null;
        parameterMap = null;
        
        expandCells = null;
        mergedFlags = null;
        // Box relation links are cleared only when no page was added. A cell spanning several grid
        // slots is cleared once, at the slot matching its own row and column.
        if (!pageAdded && boxCase != null) {
	        int len = boxCase.cellGrid.length;
	        for (int i=0; i<len; i++) {
	        	for (int j=0, len2=boxCase.cellGrid[i].length; j<len2; j++) {
	        		BoxCell bc = boxCase.cellGrid[i][j];
	        		if (bc == null)
	        			continue;
	        		if (bc.getColumn() == j && bc.getRow() == i) {
		        		bc.setBeFrom(null);
		        		bc.setLeftSonBe(null);
	        		}
	        	}
	        }
	        bebCells = null;
	        cache = null;
        }
        sequenceExecutor = null;
        blockExecutor = null;
        exTool = null;
        boxCase = null;
        cellSet = null;
        dataModelCache = null;
    }
    
    /**
     * 构建扩展家谱.(顶体)
     */
    List[] buildGenealogyAndCheckSheetExecuteSequence(){
        // The grid is indexed [row][column]. getCellFamilyMember takes (col, row) and swaps them.
        expandCells = new  ExpandCell[elementCase.getRowCount()][elementCase.getColumnCount()];
        Set<CellElement> store = new HashSet<CellElement>();
        Iterator cellIt = elementCase.cellIterator();
        
        List SILList1 = new ArrayList();//Simple Iteration List
        List BILList1 = new ArrayList();//Block Iteration List
    	
        int i = 0;
        
        String[] ua = PrivilegeManager.getRoleFromCalculator(calculator);
        // Column, row and float privileges are applied before any cell is visited.
        applyPrivilegeControl(ua);
        while(cellIt.hasNext()){
            TemplateCellElement tce = (TemplateCellElement)cellIt.next();
            if(tce != null){//做检查
            	CellPrivilegeControl privilege = tce.getCellPrivilegeControl();
                
            	// Hidden cells are emptied and restyled, and their formula is not scanned for
            	// SIL/BIL. They still enter the genealogy at 190.
            	if (privilege.checkInvisible(ua)) {
            		FunctionProcessor processor = ExtraClassManager.getInstance().getFunctionProcessor();
            		if (!(privilege.isEmpty()) && processor != null) {
            			processor.recordFunction(FunctionProcessor.PRIVILEGE_CONTROL);
            		}
            		tce.setValue("");
            		tce.setStyle(Style.DEFAULT_STYLE);
            	} else {
	                //格子权限控制
	                Object newValue = privilege.getNewValueFromRole(ua);
	                // The role's replacement value is applied before the formula check, so a
	                // replacement formula is parsed as well.
	                if(newValue!=null)  tce.setValue(newValue);
	                // VALUE
	                Object o = tce.getValue();
	                if(o instanceof Formula) {
	                    Expression ex;
	                    try {
	                        ex = calculator.parse(((Formula)o).getContent());
	                        //先收集起可能的SIL与BIL
	                        ex.trav4HuntSIL(SILList1);
	                        ex.trav4HuntBIL(BILList1);
	                    } catch (ANTLRException e) {
	                    	FRContext.getLogger().error(e.getMessage(), e);
	                    } 
	                }
            	}//权限控制结束
            }
            
    		buildGenealogyNode(tce, store);
    		
    		//每8个元素检查一下内存使用情况
            if ((i++&0x0007)==0) {
            	checkMemory();
            }
        }
        
        // Index 0 holds the simple iteration list and index 1 the block iteration list.
        return new List[] {SILList1, BILList1};
    }


	private void applyPrivilegeControl(String[] ua) {
		applyColumnRowPrivileges(ua);
		removeInvisibleFloatElements(ua);
	}


	private void applyColumnRowPrivileges(String[] ua) {
		int cc = elementCase.getColumnCount();
		for (int i=0; i<cc; i++) {
			ColumnRowPrivilegeControl p = elementCase.getColumnPrivilegeControl(i);
			if (p.checkInvisible(ua)) {
				// Hidden columns and rows get zero size instead of being removed, so cell indices
				// stay valid.
				elementCase.setColumnWidth(i, UNIT.ZERO);
			}
			recordPrivilegeFunction(p);
		}
        
		int rc = elementCase.getRowCount();
		for (int i=0; i<rc; i++) {
			ColumnRowPrivilegeControl p =elementCase.getRowPrivilegeControl(i);
			if (p.checkInvisible(ua)) {
				elementCase.setRowHeight(i, UNIT.ZERO);
			}
			recordPrivilegeFunction(p);
		}
	}


	private void recordPrivilegeFunction(PrivilegeControl p) {
		FunctionProcessor processor = ExtraClassManager.getInstance().getFunctionProcessor();
		if (!p.isEmpty() && processor != null) {
			processor.recordFunction(FunctionProcessor.PRIVILEGE_CONTROL);
		}
	}


	private void removeInvisibleFloatElements(String[] ua) {
		Iterator it = elementCase.floatIterator();
		List<String> floatList = new ArrayList<String>();
		while(it.hasNext()) {
			FloatElement floatEl = (FloatElement) it.next();
			FloatPrivilegeControl p = floatEl.getFloatPrivilegeControl();
			if (p.checkInvisible(ua)) {
				floatList.add(floatEl.getName());
			}
			
			recordPrivilegeFunction(p);
		}
		// Floats are removed after the loop so the float iterator is not walked while the
		// collection changes.
		int bs = floatList.size();
		for (int i=0; i<bs; i++) {
			elementCase.removeFloatElement(floatList.get(i));
		}
	}

	/**
	 * 家谱节点.
	 * @param tce         templateCellElement
	 * @param store      store
	 * @return 家谱节点
	 */
	private ExpandCell buildGenealogyNode(TemplateCellElement tce, Set<CellElement> store){
		if(tce==null) return null;
		// One ExpandCell per template cell, so sons are linked only when a node is first created.
		if(expandCells[tce.getRow()][tce.getColumn()]!=null){
		    return expandCells[tce.getRow()][tce.getColumn()];
		}
		
        //检测循环依赖
        if (store.contains(tce))  {
       	 	 store.add(tce);
       	 	 throw new DeathCycleException(Inter.getLocText("NS_exception_deathCircle") + store);
        }
       	 store.add(tce);
		
		CellExpandAttr cea = tce.getCellExpandAttr();
		ExpandCell leftParent = null;
        ColumnRow lp_cr = cea.getLeftParentColumnRow();
        ColumnRow up_cr = cea.getUpParentColumnRow();
		if(lp_cr != null){
		    TemplateCellElement left = elementCase.getTemplateCellElement(lp_cr.column, lp_cr.row);
		    leftParent = buildGenealogyNode(left, store);
		} 
		
		ExpandCell upParent = null;
		if(up_cr != null){
           TemplateCellElement up = elementCase.getTemplateCellElement(up_cr.column, up_cr.row);
           upParent = buildGenealogyNode(up, store);
        }
		
		ExpandCell node = new ExpandCell(tce, leftParent, upParent);
		expandCells[tce.getRow()][tce.getColumn()] = node;
		
        // store holds only the cells on the current recursion path. Removing the cell here lets a
        // parent shared by two branches be reached again without a false cycle; the memo at 263
        // then returns it.
        store.remove(tce);
        
        if(leftParent != null){
         	 if(leftParent.sons == null){
         	 	leftParent.sons = new ArrayList<ExpandCell>();
         	 }
             // No duplicate check here. A node whose left and up parent are the same cell is
             // listed twice, and createExpandNode relies on that.
             leftParent.sons.add(node);
        }
        if(upParent != null){
        	if(upParent.sons == null){
             	upParent.sons = new ArrayList<ExpandCell>();
             }
        	upParent.sons.add(node);
        }
		return node;
	}

	/**
	 * 创建扩展节点.(顶体)
	 * @param en         expandNode
	 * @return 扩展节点
	 */
	private BebElement createExpandNode(ExpandCell en){
		if(en == null) return null;
	
		TemplateCellElement tce = en.templateCellElement;
		
		BebElement box = bebCells[tce.getRow()][tce.getColumn()];

		if (box != null)
			return box;
		
		BoxRelationNode left = null;
		BoxRelationNode up = null;

		int fs1 = -1;
		int fs2 = -1;
		
		//父亲
		if (en.leftParent != null) {
			left = (BoxRelationNode) createExpandNode(en.leftParent).getBoxNodes().get(0);
			fs1 = en.leftParent.sons.indexOf(en);
		}
			
		if (en.upParent != null) {
			up = (BoxRelationNode) createExpandNode(en.upParent).getBoxNodes().get(0);
			// lastIndexOf, not indexOf: when the left and up parent are the same cell,
			// buildGenealogyNode added this node to its sons twice, so the up link takes the
			// second slot and does not overwrite the left link's slot.
			fs2 = en.upParent.sons.lastIndexOf(en);
		}
			
		BoxRelationNode be = boxFactory.createBE(left, up);
		
		List beList = new ArrayList();
		beList.add(be);
		
		box = bebCells[tce.getRow()][tce.getColumn()] = new BebElement(beList, tce);
		box.bindElementCase(elementCase);
		
		if (en.sons != null) {
			// The slot array is sized from the genealogy sons before any child exists. Each child
			// creates its parent first through the recursion above, then writes itself into the
			// slot at its sons index.
			be.sonBeList = new BoxRelationNode[en.sons.size()];
		}
		
		if (left != null) {
			left.sonBeList[fs1] = be;
		} 
	
        if (up != null) {         
        	up.sonBeList[fs2] = be;
		} 	
        
		return box;
	}
	
    /**
     * 公式计算
     * @param tce    TemplateCellElement
     */
    private void computeCellValues(TemplateCellElement tce, boolean widget) {
        if(tce == null) return;
        
        if (mergedFlags[tce.getRow()][tce.getColumn()]) return;
        
        for (CellValueProvider ee : (Set<CellValueProvider>) (Set) ExtraReportClassManager.getInstance().getArray("CellValueProvider")) {
        	tce.setValue(ee.process(tce.getValue(), calculator));
        }
     
        ColumnRow cr = ColumnRow.valueOf(tce.getColumn(), tce.getRow());
        // cellSet holds the cells whose computation is in progress. Meeting one again means the
        // parents loop back to it.
        if(cellSet.contains(cr)) {
        	cellSet.add(cr);
        	throw new DeathCycleException(Inter.getLocText("NS_exception_deathCircle") + cellSet);
        }
        cellSet.add(cr);//记录
        List parameters = new ArrayList();
        collectElementParameters(tce, parameters);
        applyParameters(parameters);//应用参数赋值
        parameters.clear();
    	// Parents are computed before this cell's boxes are evaluated, because a child's boxes
    	// hang off its parents' boxes.
    	ExpandCell en =  expandCells[tce.getRow()][tce.getColumn()];
    	if (en != null && en.leftParent != null) {
     		computeCellValues(en.leftParent.templateCellElement, widget);
     	}
     	
    	if (en != null && en.upParent != null) {
     		computeCellValues(en.upParent.templateCellElement, widget);
    	}

    	List bl =  this.getGridCell(cr, false).getBoxNodes();
    	
    	Set cellSetLocal = (Set)calculator.getAttribute(cellSetKey);
    	LinkedList ll = (LinkedList)calculator.getAttribute(LIST_KEY);
		PageContext ct = (PageContext)calculator.getAttribute(executorKey);
		
    	int size = bl.size();
    	
    	for (int i = 0; i < size; i++) {
    		// The mask 0x0fff checks memory at i = 0, 4096, 8192, ...
    		if ((i & 0x0fff) == 0) {//每搜索4096个box，检查一下内存
    			checkMemory();
    		}
    			 
    		((BoxRelationNode)bl.get(i)).cc_ce_array(calculator, cellSetLocal, ll, ct);
    	}
    	
    	// Widget computation leaves the box relations unrefreshed.
    	if (!widget) {
    		refresh_be_array_relation(bl);
    	}
    	// Leave the in-progress set before marking the cell done. The mark at 371 then skips any
    	// later request for this cell.
    	cellSet.remove(cr);
    	mergedFlags[cr.row][cr.column] = true;    	
    }

    
    /**
     * 返回相应的扩展Cell元素 
     * @param col     列号
     * @param row     行号
     * @return 扩展Cell元素
     *
     */
    public ExpandCell getCellFamilyMember(int col, int row){
    	return expandCells[row][col];
    }

    /**
     * 元素排序
     * @param tce   TemplateCellElement
     */
    private void sortExpandedCells(TemplateCellElement tce) {

        if(tce == null) return;
        CellExpandAttr cea = tce.getCellExpandAttr();
        String sortFormula = cea.getSortFormula();
        // A leading "=" is stripped, so "=A1*2" is evaluated as "A1*2". A blank formula means no
        // sorting.
        if(sortFormula != null && sortFormula.startsWith("=")){
            sortFormula = sortFormula.substring(1);        
        }
        if (StringUtils.isBlank(sortFormula)) {
        	return;
        }
        
        List containBoxCellList = getGridCellAt(tce.getColumn(), tce.getRow(), false).getBoxNodes();
        if(containBoxCellList.isEmpty()) {
        	return;
        }
        
        int size = containBoxCellList.size();
        
        for (int i = 0; i < size; i++) {
        	
            BoxRelationNode boxEntity = (BoxRelationNode) containBoxCellList.get(i);
            List boxCellList = boxEntity.boxCells;
            // Zero or one box has nothing to sort.
            if(boxCellList == null || boxCellList.size() <= 1) {
            	continue;
            }
           
            SortKey array[] = new SortKey[boxCellList.size()];
            LinkedList ll = (LinkedList)calculator.getAttribute(LIST_KEY);
            CurrentValueNameSpace cvns = new CurrentValueNameSpace(null);
            // The current-value namespace lets the sort formula see each box's own value. The box
            // is pushed on the calculator's list only during its evaluation.
            calculator.pushNameSpace(cvns);
            int llsize = boxCellList.size();
            for (int k = 0; k < llsize; k++) {
                
                Object key = null;
                ll.add(boxCellList.get(k));
                cvns.setCurrentValue(((BoxCell)boxCellList.get(k)).getValue());
                try{
                    key = calculator.evalValue(sortFormula);
                }catch(UtilEvalError e){
                    String message = "error happens at After-Expand.sort"+
                                   "\n" + "formula expression is "+ sortFormula
                                   + "\n" + "error message is " + e.getMessage();
                    // A failed evaluation is logged and leaves the key null; the box is still
                    // sorted.
                    FRContext.getLogger().error(message, e);
                }
                ll.removeLast();//清空
                
                array[k] = new SortKey( (BoxCell)boxCellList.get(k), key);
            }
            calculator.removeNameSpace(cvns);
            Arrays.sort(array, new SortComparator(cea.getOrder()));

            // The sorted order is written back into the same list, and each box gets its 1-based
            // position.
            for (int k = 0, s = array.length; k < s; k++) {
                boxCellList.set(k, array[k].getBoxCell());
                ( (BoxCell)boxCellList.get(k)).mark_result_index(k + 1);
            }
        }

    }
    
    private boolean hasSortOrder(TemplateCellElement tce) {
        if(tce != null) {
            CellExpandAttr cea = tce.getCellExpandAttr();
            if(cea != null && cea.getOrder() != 0) return true;
        }
        return false;
    }
 
    
    /**
     * 扩展列执行.(创建shallow)
     * @param be 当中包含了各个行关联,如果有参数可以根据其中的父亲节点得到扩展列上级
     * @param template  DSColumn
     * @return 参与扩展计算，经过过滤排序的一维扩展树节点数列
     */
    protected List<BoxCell> dealWithBEDSColumn(BoxRelationNode be, DSColumn template) {
    	Object[] objs = dealWithDsName(template.getDSName());
        String dsName = (String)objs[0];
        
        DataModel rs = (DataModel)objs[1];
        if (rs == null) {
        	if(!template.isReselect()) {
        		//如果是不是最原始的 ds ，则根据 be 关系找到它的上层 rs
        		rs = cc_be_source_resultset(be, dsName);
        	}
            //如果不存在上层的rs，则根据dsName从mode中找到相应的数据集
            if(rs == null){
            	if (template.getParameters().length > 0) {
            		rs = getDataModelByParameters(dsName, template.getParameters());
            	} else {
            		rs = __s_name2ResultSet(dsName);
            	}
            }
            
        }
        
        int columnCount = 0; 
        try {
			columnCount = rs.getColumnCount();
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			// Failing to read the column count aborts the whole expansion instead of continuing
			// with zero columns.
			throw new RuntimeException(e.getMessage(), e);
		}
		
        int withinCol = template.getColumn().getColumnIndex(rs, calculator);
        int[] formalIndex;
		// Only -1 through columnCount-1 are accepted. Outside that range no rows are used, and the
		// source is not recorded on be, so descendants will not find it through
		// cc_be_source_resultset.
		if (withinCol < -1 || withinCol >= columnCount) {
			formalIndex = new int[0];
		} else {
			formalIndex = getSourceRowIndices(be, rs, template);
	        be.setSourceDSName(dsName);
	        be.setSourceResultSet(rs);
		}

        Group[] xcGrouArray = template.dealwith_condition_group_sort_select_result(rs, withinCol, formalIndex, calculator);
        
        int size = xcGrouArray.length;
        List<BoxCell> rectList = new ArrayList<BoxCell>();
        // With no groups the cell still gets exactly one box, with no row indices and a NULL
        // value.
        if (size == 0) {
        	rectList.add(boxFactory.createBoxCEExtend(new int[0], Primitive.NULL, be));
        } else {
        	for (int i = 0; i < size; i++) {

                rectList.add(boxFactory.createBoxCEExtend(xcGrouArray[i].getArray(), xcGrouArray[i].getValue(), be));
            	if ((i&0x0fff)==0) {
            		checkMemory();
            	}
            }
        }
        
        return rectList;

    }
    
    /**
     * 检查内存的使用情况,判断是否需要释放cache或resultSet
     */
    public void checkMemory() {
        
    	try {
			MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
		} catch (MemoryAlarmException e) {
			// On a memory alarm the non-table state is dropped as if no page was added, then the
			// error is rethrown. This context cannot be used afterwards.
			this.releaseWithoutTableData(false);
			throw e;
		}
    }
        
    private DataModel getDataModelByParameters(String dsName, Parameter[] ps) {

        //如果相等，就用原来的rs;否则，用新的参数读新的rs;
    	Map<String, Object> paraMap = new HashMap<String, Object>();
        for (int i = 0, size = ps.length; i < size; i++) {
        	Object paraV = ps[i].getValue();
        	if (Formula.isEmptyFormula(paraV)) {
        		try {
        			// The first character of the formula content is dropped before evaluation. If
        			// evaluation fails, the Formula object itself stays in the map and becomes
        			// part of the cache key.
        			paraV = calculator.evalValue(((Formula)paraV).getContent().substring(1));
				} catch (UtilEvalError e) {
					FRContext.getLogger().error(e.getMessage(), e);
				}
        	}
        	paraMap.put(ps[i].getName(), paraV);
        }
        
        DataModel ds = null;
        //cache中没有这个数据集，则新建
        if (!dataModelCache.containsKey(dsName)) {
        	dataModelCache.put(dsName, new ArrayList<Map<String, Object>>());
        }
        
        List<Map<String, Object>> list = dataModelCache.get(dsName);
        int findI = -1;
        // List.indexOf compares maps by entries, so the same parameter names with equal values
        // reuse an earlier result. For example, the second distinct map for "ds1" is kept under
        // "ds1_$_1".
        if ((findI = list.indexOf(paraMap)) > -1) {
        	ds = liveDataModelMap.get(dsName + separator + findI);
        } else{
        	ds = __us_name2New_ResultSet(dsName, paraMap);
        	list.add(paraMap);
        	liveDataModelMap.put(dsName + separator + (list.size()-1), ds);
        }

        return ds;
    }
    
    /**
     * 从parent得到上一层的数据集
     * @param be  扩展树节点
     * @param childDsName  数据集名称
     * @return   已经计算出的数据集resultset
     */  
    public DataModel cc_be_source_resultset(BoxRelationNode be, String childDsName){
    	if(be == null || childDsName == null) return null;
    	
    	DataModel fatherRs = getDataModelFromParent((BoxCell)be.fatherBox, childDsName);
    	DataModel mothersRs = getDataModelFromParent((BoxCell)be.motherBox, childDsName);

    	// Whichever parent carries the data wins. If both do, direction 0 picks the father and 1
    	// the mother; any other direction yields null.
    	if(fatherRs == null && mothersRs == null) {
    		return null;
    	}else if(fatherRs == null) {
    		return mothersRs;
    	}else if(mothersRs == null) {
    		return fatherRs;
    	}else {
    		
    	    if((be.get_ce_from().getCellExpandAttr() != null)
    	            && (be.get_ce_from().getCellExpandAttr().getDirection() == 0)) {
    	    	return fatherRs;
    	    }else if((be.get_ce_from().getCellExpandAttr() != null)
    	            && (be.get_ce_from().getCellExpandAttr().getDirection() == 1)) {
    	    	return mothersRs;
    	    }
    	}
    	return null;
    }

    private DataModel getDataModelFromParent(BoxCell parent, String childDsName) {
    	
    	DataModel fatherRs = null;
    	
        if(parent == null || childDsName == null) return null;
        // Only ChildBoxCell parents carry a source; any other parent type ends the search.
        if (!(parent instanceof ChildBoxCell)) {
            return null;
        }
 
        // The search walks up the ancestors until it finds one whose recorded source name matches.
        if ((parent.getBeFrom().sourceDSName() != null) && parent.getBeFrom().sourceDSName().equals(childDsName)) {
            return parent.getBeFrom().sourceResultSet();
        } else {
            fatherRs = cc_be_source_resultset(parent.getBeFrom(), childDsName);
        }
        return fatherRs;
    }
    
    @Override
    public Calculator getCurrentCalculator() {
		return this.calculator;
	}
	
	/**
     * Return the calculator.
     * @return Calculator
     */
    public Calculator getCalculator() {
        return calculator;
    }


 /**
     * 返回扩展结果集对应的序号集合
     * @param fatherBoxCells 
     * @param rs  数据集
     * @param template  单元格
     * @return  扩展结果集的序号
     */
    private int[] getSourceRowIndices(BoxRelationNode fatherBoxCells, DataModel rs, DSColumn template) {
        if(rs == null){
            return new int[0];
        }

        int[] formalIndexs = null;

        // Reselect ignores the parents and takes every row, 0 to rowCount-1. A row count error
        // gives no rows.
        if(template.isReselect()) {//formalIndex
            try {
				formalIndexs = IntList.getRangeFromCache(rs.getRowCount());
			} catch (TableDataException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				formalIndexs = new int[0];
			}
        }else {//聪明的数据列
            formalIndexs = cc_be_source(fatherBoxCells, rs);
        }
        return formalIndexs == null ? new int[0] : formalIndexs;
    }

}
