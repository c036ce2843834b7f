/*
 * Serves as the result sheet of a write-mode report. It hands almost all work to a PageContext
 * engine, which holds the template element case, the expanded box case, the genealogy tree, the
 * write relation map and a calculator. Callers use it to pick the top expand block for Excel
 * import, to resolve template references into expanded cells for database write jobs and built-in
 * verifiers, to append, delete and restore rows or columns inside expand blocks, to replay stashed
 * edits, and to draw widgets as images for printing. Many steps set the engine calculator's
 * ColumnRow attribute to the cell being processed, so relative references resolve against that
 * cell; only some remove it afterwards. The cell, row, column and float element editing methods it
 * overrides, and XML reading and writing, throw UnsupportedOperationException, so cells change
 * only through the box case.
 */
package com.fr.write.cal;

import com.fr.base.BaseUtils;
import com.fr.base.CustomConfigManager;
import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.ResultFormula;
import com.fr.base.Utils;
import com.fr.base.present.Present;
import com.fr.data.Verifier;
import com.fr.data.VerifyItem;
import com.fr.data.VerifyResult;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.exception.ColumnMismatchException;
import com.fr.form.ui.FieldEditor;
import com.fr.form.ui.Widget;
import com.fr.function.SEQ;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.general.FRLogger;
import com.fr.general.Inter;
import com.fr.io.importer.ExcelImportUncertainRect;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.parser.SheetIntervalLiteral;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.ReportHelper;
import com.fr.report.cell.AbstractWriteCellElement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellElementCaseCreator;
import com.fr.report.cell.DynamicAttrElem;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.PresentValueElem;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.UnSupportCellCaseCreator;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellInsertPolicyAttr;
import com.fr.report.cell.cellattr.core.attribute.WriteCellElementAttribute;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.core.layer.AppendStrategy;
import com.fr.report.core.layer.BebElement;
import com.fr.report.core.layer.BoxCaseProvider;
import com.fr.report.core.layer.BoxCell;
import com.fr.report.core.layer.ArrayVisitor;
import com.fr.report.core.layer.BoxVisitor;
import com.fr.report.core.layer.CellRect;
import com.fr.report.core.layer.ColumnAppender;
import com.fr.report.core.layer.BoxRelationNode;
import com.fr.report.core.layer.ExpandCell;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.layer.ExpandSource;
import com.fr.report.core.layer.CellFormulaRelation;
import com.fr.report.core.layer.RowAppender;
import com.fr.report.core.layer.VerifyNameSpace;
import com.fr.report.core.box.BoxElement;
import com.fr.report.core.reserve.RelationElem;
import com.fr.report.core.utils.ScriptUtils;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.fun.ReportFitProcessor;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.report.WriteECReport;
import com.fr.report.web.button.write.AppendRowButton;
import com.fr.report.web.button.write.DeleteRowButton;
import com.fr.report.worksheet.CalculatableResWorkSheet;
import com.fr.report.worksheet.WorkSheet;
import com.fr.report.write.ReportWriteAttr;
import com.fr.script.Calculator;
import com.fr.script.CalculatorNameSpace;
import com.fr.stable.ActorFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.Constants;
import com.fr.stable.FCloneable;
import com.fr.stable.FormulaProvider;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.Expression;
import com.fr.stable.unit.UNIT;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;
import com.fr.web.core.progress.ProgressMonitor;
import com.fr.write.AppendRowData;
import com.fr.write.DBWriteAction;
import com.fr.write.DMLReport;
import com.fr.write.WBProvider;
import com.fr.write.WriteException;
import com.fr.write.config.DMLConfig;
import com.fr.write.config.InsertConfig;
import com.fr.write.core.cal.BCE_Insert;
import com.fr.write.core.cal.BCE_WRITE;
import com.fr.write.web.output.DomOptimizer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps just two fields of its own; every engine-backed method dereferences sheetEngine, so an
 * instance made with the no-argument constructor needs setSE before any of them runs.
 */
public final class WB extends CalculatableResWorkSheet implements WriteECReport, BoxCaseProvider, WBProvider {

    private static final long serialVersionUID = 8353851335987088512L;

    /**
     * The engine every lookup goes through: template case, box case, genealogy, calculator,
     * relation map and the sheet sequence executor used for cross-sheet indexes.
     */
    private PageContext sheetEngine = null;

    /**
     * Created eagerly so the getter never returns null unless a caller sets null; nothing else in
     * this class reads it.
     */
    private DomOptimizer domOptimizer = new DomOptimizer();
    
    /**
     * Leaves sheetEngine null; setSE must follow before use.
     */
    public WB() {}
    
    public WB(PageContext sheetEngine) {
        this.sheetEngine = sheetEngine;
    }
    
    /**
     * 得到引擎
     * @return   返回引擎
     **/
    @Override
    public PageContext getSE() {
    	return this.sheetEngine;
    }

    /**
     * 设置引擎
     */
    public void setSE(PageContext sheetEngine) {
    	this.sheetEngine = sheetEngine;
    }
    
    /**
     * 返回域优化器
     * @return   要返回的域优化器
     **/
    public DomOptimizer getDomOptimizer() {
    	return domOptimizer;
    }

    /**
     * 设置域优化器
     * @param domOptimizer   要设置的域优化器
     **/
    public void setDomOptimizer(DomOptimizer domOptimizer) {
    	this.domOptimizer = domOptimizer;
    }
    
    /**
     * Resolves each non-null template reference relative to the reference cell and keeps the
     * longest result, so that list defines how many rows a job iterates. Example: A2 resolves to 3
     * cells and B2 to 5, so the 5 cells of B2 are returned. An empty or null array gives a new
     * empty list, and an invalid reference column-row leaves the base cell null.
     */
    private List<BoxCell> findBaseBoxCEArray(ColumnRow referenceColumnRow, ColumnRow[] columnRowArray) {
    	if (ArrayUtils.isEmpty(columnRowArray)) {
    		return new ArrayList<BoxCell>();
    	}
    	
    	BoxCell base_ce = null;
    	if (ColumnRow.validate(referenceColumnRow)) {
    		// The reference is looked up among this sheet's own result cells and must be a
    		// BoxCell.
    		base_ce = (BoxCell)getCellElement(referenceColumnRow.column, referenceColumnRow.row);
		}
    	
    	List<BoxCell> el_list = new ArrayList<BoxCell>();
    	List<BoxCell> _el_list = null;
    	for(int i = 0; i < columnRowArray.length; i++) {
    		if (columnRowArray[i] == null) {
    			continue;
    		}
    		
    		 _el_list = sheetEngine.resolveBoxColumnRow(columnRowArray[i], base_ce);
    		 // Strict comparison, so when two references resolve to lists of equal size the
    		 // earlier one is kept.
    		 if (_el_list.size() > el_list.size()) {
    			 el_list = _el_list;
    		 }
    	}
    	return el_list;
    }
    
    /**
     * 找到不确定写扩展块
     */
    public ExcelImportUncertainRect findUnCertainWriteExpandRect() {

        // Splits the template cells into data-column tops and plain-value tops, picks one top
        // cell, and returns its whole subtree as the left cells and the subtrees of every losing
        // top as the right cells.
        Iterator<CellElement> iter = sheetEngine.getElementCase().cellIterator();
        List<ExpandCell> dstoplist = new ArrayList<ExpandCell>();
        List<ExpandCell> nulltoplist = new ArrayList<ExpandCell>();

        createTopList(iter, dstoplist, nulltoplist);

        List<ExpandCell> exceptions = new ArrayList<ExpandCell>();
        ExpandCell fu = findTopFamilyMember(dstoplist, nulltoplist, exceptions);

        // With no top cell at all, an empty rectangle is returned rather than null.
        if (fu == null) {
            return new ExcelImportUncertainRect();
        }

        List<CellElement> leftCellElList = new ArrayList<CellElement>();
        // The top cell and every descendant are gathered depth first; the list is then cleared and
        // reused for the exceptions.
        iteratorSon(sheetEngine.getElementCase(), fu, leftCellElList);
        CellElement[] leftCellEls = leftCellElList.toArray(new CellElement[leftCellElList.size()]);
        leftCellElList.clear();

        // Exceptions may hold null, added when the plain-value search in double-direction mode
        // finds nothing, so null entries are skipped.
        for (int i = 0, len = exceptions.size(); i < len; i++) {
            if (exceptions.get(i) != null) {
                iteratorSon(sheetEngine.getElementCase(), exceptions.get(i), leftCellElList);
            }
        }
        CellElement[] rightCellEls = leftCellElList.toArray(new CellElement[leftCellElList.size()]);

        return new ExcelImportUncertainRect(leftCellEls, rightCellEls);
    }

    /**
     * Prefers a data-column top; plain-value tops are searched only when that fails, or
     * additionally in double-direction mode. The toplist copy lets a search still recognise
     * ancestors it has already removed from its own working list.
     */
    private ExpandCell findTopFamilyMember(List<ExpandCell> dstoplist, List<ExpandCell> nulltoplist, List<ExpandCell> exceptions) {

        ExpandCell fu;
        ExpandCell fu_without_direction;
        List<ExpandCell> toplist = new ArrayList<ExpandCell>();
        toplist.addAll(dstoplist);
        // This call empties dstoplist, because each loop pass removes the node it takes and the
        // family members it merges.
        fu = findFromDSTop(dstoplist, toplist, exceptions);

        toplist.clear();
        // The helper list is reset to the plain-value tops before the second search so data-column
        // cells are not treated as family there.
        toplist.addAll(nulltoplist);

        if ( fu == null) {
            fu = findFromNullTop(nulltoplist, toplist, exceptions);
        } else {
            // 双向导入时，空值顶层格子找到的结果也作为例外加入
            if (CustomConfigManager.getInstance().isImportDoubleDir( )) {
                // The search may also push its own losing tops into exceptions before its result
                // is appended.
                fu_without_direction = findFromNullTop(nulltoplist, toplist, exceptions);
                exceptions.add(fu_without_direction);
            }
        }
        return fu;
    }


    /**
     * Every element the iterator returns is cast to TemplateCellElement, so the iterator must only
     * return template cells; null entries are skipped.
     */
    private void createTopList(Iterator<CellElement> iter,List<ExpandCell> dstoplist, List<ExpandCell> nulltoplist) {

        while (iter.hasNext()) {
            TemplateCellElement cellEl = (TemplateCellElement)iter.next();

            if (cellEl == null) {
                continue;
            }

            Object value = cellEl.getValue();

            // Cells bound to a DSColumn go to the data-column list; any other value, including
            // null, is checked as a plain importable value.
            if (value instanceof DSColumn) {
                createDSTopList((DSColumn)value, cellEl, dstoplist);
            } else {
                createNullTopList(value, cellEl, nulltoplist);
            }
        }
    }

    /**
     * Adds the genealogy node found at [row][column] only when the grouping mode passes and the
     * cell has an expand attribute whose direction is not 2.
     */
    private void createDSTopList(DSColumn dsCol, CellElement celEl, List<ExpandCell> dstoplist) {
        if (!validDivideMode(dsCol)) {
            return;
        }

        CellExpandAttr expandAttr = celEl.getCellExpandAttr();
        if (expandAttr == null) {
            return;
        } else {
            if (expandAttr.getDirection() != 2) {
                dstoplist.add(sheetEngine.getGenealogy()[celEl.getRow()][celEl.getColumn()]);
            }
        }
    }

    /**
     * Mode -1 and any unlisted value are rejected, mode 1 is always accepted, and mode 0 is
     * accepted only when double-direction import is switched on.
     */
    private boolean validDivideMode(DSColumn dsCol) {

        int divide = dsCol.getGrouper().getDivideMode();

        if (divide == -1) {
            return false;
        } else {
            return (CustomConfigManager.getInstance().isImportDoubleDir() && divide == 0)
                    || divide == 1;
        }
    }

    /**
     * Same rule as the data-column case: an importable value, an expand attribute present, and a
     * direction other than 2.
     */
    private void createNullTopList(Object value, CellElement celEl, List<ExpandCell> nulltoplist) {

        if (!validImportableValue(value)) {
            return;
        }

        CellExpandAttr expandAttr = celEl.getCellExpandAttr();
        if (expandAttr == null) {
            return;
        } else {
            if (expandAttr.getDirection() != 2) {
                nulltoplist.add(sheetEngine.getGenealogy()[celEl.getRow()][celEl.getColumn()]);
            }
        }
    }

    /**
     * Accepts null, strings, numbers, images and formulas; any other value type keeps the cell out
     * of the plain-value tops.
     */
    private boolean validImportableValue(Object value) {
        return  value == null ||
                value instanceof String ||
                value instanceof Number ||
                value instanceof BufferedImage ||
                value instanceof Formula;
    }

    /**
     * Takes nodes from the front until the list is empty. A node with both a left and an up parent
     * is skipped. Otherwise the walk climbs the single parent chain to its end, and every ancestor
     * of the same family becomes the new top and is removed from the list so it is not handled
     * again. The final result must also pass the widget check.
     */
    private ExpandCell findFromDSTop(List<ExpandCell> dstoplist, List<ExpandCell> toplist, List<ExpandCell> exceptions) {

        ExpandCell fu = null;
        ExpandCell top_node;
        ExpandCell current_node;

        while (!dstoplist.isEmpty()) {
            current_node = dstoplist.get(0);
            dstoplist.remove(0);

            String currfn = getDSName4FUCWR(current_node);

            if (current_node.leftParent != null) {
                if (current_node.upParent == null) {
                    top_node = current_node;
                    // The walk does not stop at an ancestor outside the family, so top_node ends
                    // as the farthest family ancestor on the chain, not the nearest.
                    while ((current_node = current_node.leftParent) != null) {
                        if (isSameFamily(current_node, currfn, dstoplist, toplist)) {
                            dstoplist.remove(current_node);
                            top_node = current_node;
                        }
                    }
                } else {
                    continue;
                }
            } else if (current_node.upParent != null) {
                top_node = current_node;
                while ((current_node = current_node.upParent) != null) {
                    if (isSameFamily(current_node, currfn, dstoplist, toplist)) {
                        dstoplist.remove(current_node);
                        top_node = current_node;
                    }
                }
            } else {
                top_node = current_node;
            }

            // Each pass's top competes with the best so far; losers go into exceptions.
            fu = __checkFM4findUnCertainWriteExpandRect(fu, top_node, exceptions);
        }

        return checkTopFamilyWidget(fu);
    }
    
    /**
     * Returning null here discards the data-column result entirely, so findTopFamilyMember falls
     * back to the plain-value search; exceptions already recorded stay in the list.
     */
    private ExpandCell checkTopFamilyWidget(ExpandCell fu){
        // 需要检查控件时，顶层格子没有控件则不作为结果
        if (CustomConfigManager.getInstance().isCheckWidget() && fu != null) {
            // The widget is read from the template cell at the node's position, not from the
            // genealogy node.
            int column = fu.templateCellElement.getColumn();
            int row = fu.templateCellElement.getRow();
        	TemplateCellElement cellELe = sheetEngine.getElementCase().getTemplateCellElement(column, row);
        	if (cellELe.getWidget() == null){
        		return null;
        	}
        }
        
        return fu;
        
    }

    /**
     * Mirrors findFromDSTop, but family membership only needs the ancestor to be in one of the
     * lists, with no data-set name comparison and no widget check.
     */
    private ExpandCell findFromNullTop(List<ExpandCell> nulltoplist, List<ExpandCell> toplist, List<ExpandCell> exceptions) {

        ExpandCell fu = null;
        ExpandCell top_node;
        ExpandCell current_node;

        while (!nulltoplist.isEmpty()) {
            current_node = nulltoplist.get(0);
            nulltoplist.remove(0);

            if (current_node.leftParent != null) {
                if (current_node.upParent == null) {
                    top_node = current_node;
                    while ((current_node = current_node.leftParent) != null) {
                        if (nulltoplist.contains(current_node) || toplist.contains(current_node)) {
                            nulltoplist.remove(current_node);
                            top_node = current_node;
                        }
                    }
                } else {
                    continue;
                }
            } else if (current_node.upParent != null) {
                top_node = current_node;
                while ((current_node = current_node.upParent) != null) {
                    if (nulltoplist.contains(current_node) || toplist.contains(current_node)) {
                        nulltoplist.remove(current_node);
                        top_node = current_node;
                    }
                }
            } else {
                top_node = current_node;
            }

            fu = __checkFM4findUnCertainWriteExpandRect(fu, top_node, exceptions);
        }

        return fu;
    }

    /**
     * The list test comes first, so getDSName4FUCWR only runs on nodes taken from the data-column
     * lists, whose template value is a DSColumn.
     */
    private boolean isSameFamily(ExpandCell current_node, String currfn, List<ExpandCell> dstoplist, List<ExpandCell> toplist) {
        return (dstoplist.contains(current_node) || toplist.contains(current_node)) && ComparatorUtils.equals(getDSName4FUCWR(current_node), currfn);
    }

    /**
     * Keeps whichever cell is later in row-major order, and the replaced one goes into exceptions.
     * Example: best at column 2, row 5 and candidate at column 1, row 7 gives the candidate, and
     * the old best becomes an exception. A candidate earlier in that order, or at the same
     * position, is dropped without being recorded.
     */
    private ExpandCell __checkFM4findUnCertainWriteExpandRect(ExpandCell fu, ExpandCell top_node, List<ExpandCell> exceptions) {
        ExpandCell temp;

        if (fu == null) {
            fu = top_node;
        } else {
            if (fu.templateCellElement.getRow() < top_node.templateCellElement.getRow()) {
                temp = fu;
                fu = top_node;
                exceptions.add(temp);
            } else if (fu.templateCellElement.getRow() == top_node.templateCellElement.getRow()) {
                if (fu.templateCellElement.getColumn() < top_node.templateCellElement.getColumn()) {
                    temp = fu;
                    fu = top_node;
                    exceptions.add(temp);
                }
            }
        }
        return fu;
    }

    /** 
     * 得到目标单元格所有子扩展块的扩展数量之和
     * @param target_column  第一维以外的下标
     * @param target_row  第一维下标
     * @return 扩展数量之和
     */
    public int getBoxExpandSize(int target_column, int target_row) //得到格子的扩展范围
    {
        // The 2D box array is indexed row first, so target_row comes first here.
        BebElement _bce = sheetEngine.getBe_beb_2D()[target_row][target_column];
        // Sums the result cell counts of all son boxes. Example: two sons holding 3 and 4 result
        // cells give 7; no son array gives 0, and sons with a null result list add nothing.
        BoxElement[] box_element = _bce.getSonBoxElement();

        int s = 0;
        if (box_element != null) {
            for (int i = 0; i < box_element.length; i++) {
                List resultBoxCE = ((BoxRelationNode)box_element[i]).getResultBoxCE();
                if (resultBoxCE != null) {
                    s += resultBoxCE.size();
                }
            }
        }
        return s;
    }
    
    /** 
     * 得到某个格子的扩展范围，isHorizontal指得到的格子是否和给定的格子有扩展关系。
     * 返回-1表示得不到扩展范围。
     * @param column
     * @param row
     * @param isHorizontal 是否为左右关系
     * @return 某个格子的扩展范围
     */
    public int getBoxExpandSize(int column, int row, boolean isHorizontal) //得到格子的扩展范围
    {
        // Any exception, such as an index out of range or a missing expand attribute, is turned
        // into -1, so the expand attribute is read before the null check on the son array.
        try {
            BebElement _bce = sheetEngine.getBe_beb_2D()[row][column];
            BoxElement[] box_element = _bce.getSonBoxElement();
            // Direction 0 gives true here; calculateHorizontally is true exactly when isHorizontal
            // matches it. Example: direction 0 with isHorizontal true returns the first son's
            // result size, while direction 1 with isHorizontal true returns the number of son
            // boxes.
            boolean direction = _bce.getCellExpandAttr().getDirection() == 0 ? true : false;
            boolean calculateHorizontally = (isHorizontal && direction) || (!isHorizontal && !direction);
            if (box_element == null){
                return 0;
            }
            if (calculateHorizontally) {
                for (int i = 0; i < box_element.length; i++) {
                    List resultBoxCE = ((BoxRelationNode)box_element[i]).getResultBoxCE();
                    if (resultBoxCE != null) {
                        return resultBoxCE.size();//只取第一个的范围
                    }
                }
                return 0;
            } else {
            	if (box_element.length > 0){
            		return box_element.length;
            	} else {
            		return 0;
            	}
            	
            }

        } catch (Exception ex) {
            return -1;//说明没能得到扩展范围
        }

    }

    /**
     * 由模板中的列行得到结果中对应的最后一个列行
     * @param columnRow 模板中的列行
     * @return 结果中的列行
     */
    public ColumnRow getResultColumnRow(ColumnRow columnRow) {
        // A null argument gives (-1, -1) instead of an exception.
        if (columnRow == null) {
            return ColumnRow.valueOf(-1, -1);
        }
        PageContext.PageSource boxCase = sheetEngine.getBoxCase();
        // Looks up the last result index whose template index is one less than the given row, then
        // adds one back. Example: template row 3 finds the last result row mapped from template
        // row 2, say 6, and returns 7; columns are handled the same way.
        int rowIndex = ArrayUtils.lastIndexOf(boxCase.getRowIndexes(), columnRow.row - 1);
        return ColumnRow.valueOf(ArrayUtils.lastIndexOf(boxCase.getColumnIndexes(), columnRow.column - 1) + 1, rowIndex + 1);
    }

    /** 
     * 得到列号。
     * @param expandIndex 得到扩展块中单元格的列号
     * @return 得到扩展块中单元格
     */
    public int get_oi_column(int expandIndex) {
        // Answers straight from the box case mapping; nothing is computed here.
        return sheetEngine.getBoxCase().columnAt(expandIndex);
    }

    /** 
     * 得到行号。
     * @param expandIndex 得到扩展块中单元格的行号
     * @return 行号。
     */
    public int get_oi_row(int expandIndex) {
        return sheetEngine.getBoxCase().rowAt(expandIndex);
    }

    /** 
     * 取得定义的CellElementCase。
     * @return 定义的CellElementCase
     */
    public TemplateElementCase getElementCase() {
        // The template case, not this result sheet's cells.
        return sheetEngine.getElementCase();
    }

    /**
     * Casts the template value to DSColumn without a check, so it may only be called on nodes that
     * came from data-column cells.
     */
    private String getDSName4FUCWR(ExpandCell n) {
        return (
                (DSColumn)sheetEngine.getElementCase().getTemplateCellElement(n.templateCellElement.getColumn(), n.templateCellElement.getRow()).getValue()).getDSName();
    }

    /**
     * Pre-order walk: each node's template cell is added before its sons, and null sons are
     * skipped.
     */
    private void iteratorSon(TemplateElementCase ec, ExpandCell node, List<CellElement> leftCellElList) {

        leftCellElList.add(ec.getTemplateCellElement(node.templateCellElement.getColumn(), node.templateCellElement.getRow()));

        List<ExpandCell> children = node.sons;

        if (children == null || children.isEmpty()) {
            return;
        }

        int len = children.size();
        ExpandCell son;
        for (int i = 0; i < len; i++) {
            son = children.get(i);
            if (son != null) {
                iteratorSon(ec, son, leftCellElList);
            }
        }
    }

    /**
     * Once a relation node already holds more than this many result cells, new cells for it are
     * queued and added in one batch instead of one at a time.
     */
    private static final int MAX_BOXCE_LEN = 100;

    /**
     * JOB RUN 时间, 设置当前块的总块数等于要执行的参数
     *
     * @param columnRowArray 当前列行数组
     * @param referenceColumnRow 参照列行数组
     * @param calculator 当前计算器
     * @param dbat DB写动作
     * @param currentIndex 当前序号
     * @return 处理的块数
     * @throws Exception
     */
    public int setCurrentColumnRow(ColumnRow[] columnRowArray, ColumnRow referenceColumnRow, Calculator calculator, DBWriteAction dbat, int currentIndex)
            throws Exception {
        // Runs the write action once for each cell of the longest resolved list, and returns that
        // list's size, counting skipped rows too.
        List<BoxCell> el_list = findBaseBoxCEArray(referenceColumnRow, columnRowArray);

        // The engine calculator is wrapped as a name space on the caller's calculator so the job's
        // formulas can resolve this sheet's cells; it is removed after the loop.
        CalculatorNameSpace cl = new CalculatorNameSpace(sheetEngine.calculator);
        calculator.pushNameSpace(cl);

        DMLConfig config = (DMLConfig) calculator.getAttribute(DMLConfig.class);
        // Rows marked deleted are skipped only for insert configurations; other configurations
        // still see them.
        boolean allowDataRemove = config instanceof InsertConfig;
        
        ProgressMonitor interrupt = (ProgressMonitor) calculator.getAttribute(ProgressMonitor.KEY);
        // Progress stage 3 is started with the total, then advanced per row inside the loop.
        ProgressMonitor.update(interrupt, (short) 3, true, el_list.size());        
        
        int lenpoint = el_list.size();
        if (config != null) {
        	config.setTotalTimes(el_list.size());
        }
        for (int i = 0; i < lenpoint; i++) {

    		ProgressMonitor.update(interrupt, (short) 3, false, i);
        		
            BoxCell el_ce = (BoxCell)el_list.get(i);
            if (el_ce instanceof WriteCellElement && allowDataRemove && ((WriteCellElement) el_ce).isDel()) {
            	continue;
            }
            ColumnRow el_cr = ColumnRow.valueOf(el_ce.getColumn(), el_ce.getRow());
            // Both calculators get the current row so relative references in the job resolve to
            // it; both attributes are removed after each row.
            sheetEngine.calculator.setAttribute(ColumnRow.class, el_cr);
            calculator.setAttribute(ColumnRow.class, el_cr);
            try {
            	// Dynamic actions get a per-row parameter name space with change states; static
            	// actions run with the row index alone.
            	if (dbat.isDynamic()) {
            		classJobRun(columnRowArray, referenceColumnRow, calculator, el_ce, i, dbat, currentIndex);
            	} else {
            		dbat.run(i, calculator, currentIndex);
            	}
            } catch (ColumnMismatchException e) {
                /*
                         实际字段类型不正确，新抛出一个相同的异常，将模板中的字段转换为参照对象的字段所在单元格，方便
                     参照对象中错误定位
                 */
                ColumnRow columnRow = ColumnRow.valueOf(e.getMessage().replace(DBUtils.COLOMN_TYPE_PREFIX, ""));
                // The template cell named in the message is mapped to its result cell; only a
                // single match can be reported, otherwise the original exception propagates.
                List<BoxCell> boxCells = sheetEngine.resolveColumnRowByDefaultLocation(columnRow);
                if (boxCells.size() != 1) {
                    throw e;
                }
                throw new ColumnMismatchException(DBUtils.COLOMN_TYPE_PREFIX +
                        ColumnRow.valueOf(boxCells.get(0).getColumn(), boxCells.get(0).getRow()));
            }
            calculator.removeAttribute(ColumnRow.class);
            sheetEngine.calculator.removeAttribute(ColumnRow.class);
        }

        calculator.removeNameSpace(cl);

        return el_list.size();
    }
    
    /**
     * Builds parameters for row i. RECORD_ISDELETED is set when the row's own cell is a write
     * cell. Each reference whose list reaches index i adds a state under its stateDescription and
     * its cell name to path_list. The name space and the columnRowNames attribute are in place
     * while the action runs.
     */
    private void classJobRun(ColumnRow[] columnRowArray, ColumnRow referenceColumnRow, 
    		Calculator calculator, BoxCell el_ce, int i, DBWriteAction dbat, int currentIndex) throws Exception {
    	Map<String, Object> map = new HashMap<String, Object>();
    	
    	BoxCell base_ce = null;
        // The base cell is resolved the same way as in findBaseBoxCEArray, so index i lines up
        // with the list the caller iterates.
        if (ColumnRow.validate(referenceColumnRow)) {
            base_ce = (BoxCell)getCellElement(referenceColumnRow.column, referenceColumnRow.row);
		}
        
        boolean deleted = false;
        if (el_ce instanceof WriteCellElement) {
        	deleted = ((WriteCellElement) el_ce).isDel();
        	map.put("RECORD_ISDELETED", deleted);
        }
        
        List<String> path_list = new ArrayList<String>();
        
        for (int j = 0; j < columnRowArray.length; j++) {
        	// 0:未变, 1:新增, 2:修改, 3:删除
        	int state = 0;
        	List<BoxCell> el_list = null;
        	if (columnRowArray[j] == null) {
        		continue;
        	} else {
        		el_list = sheetEngine.resolveBoxColumnRow(columnRowArray[j], base_ce);
        		// References that expanded to fewer than i + 1 cells add neither a state nor a
        		// path entry.
        		if (el_list.size() <= i) {
        			continue;
        		}
        		
        		path_list.add(ColumnRow.valueOf(el_list.get(i).getColumn(), el_list.get(i).getRow()).toString());
        		if (el_list.get(i) instanceof BCE_WRITE) {
        			BCE_WRITE bWRITE = (BCE_WRITE)el_list.get(i);
        			// Precedence: a deleted row marks every reference 3 even if the cell was
        			// inserted or edited; an inserted cell is 1 before any value comparison; cells
        			// that are not BCE_WRITE stay 0.
        			if (deleted) {
        				state = 3;
        			} else if (el_list.get(i) instanceof BCE_Insert) {
        				state = 1;
        			} else if (valueChanged(bWRITE)) {
        				state = 2;
        			}
        		}
        		
        		map.put(columnRowArray[j].stateDescription(), state);
        	}
        }
        
        ParameterMapNameSpace paramSpace = ParameterMapNameSpace.create(map);
        calculator.pushNameSpace(paramSpace);
        calculator.setAttribute("columnRowNames", path_list.toArray(new String[path_list.size()]));
        
        dbat.run(i, calculator, currentIndex);

        calculator.removeNameSpace(paramSpace);
	}
    
    /**
     * A null original counts as changed only when the current value is non-null. An original whose
     * class is exactly java.lang.Object never counts as changed; otherwise the two values are
     * compared with ComparatorUtils.equals.
     */
    private boolean valueChanged(BCE_WRITE bceWrite) {
    	if (bceWrite.getOriValue() == null) {
    		return bceWrite.getValue() != null;
    	} else {
            if (!ComparatorUtils.equals(Object.class.getName(), bceWrite.getOriValue().getClass().getName()) && 
                    !ComparatorUtils.equals(bceWrite.getValue(), bceWrite.getOriValue())) {
                return true;
            }
    	}
    	
        return false;
    }

    /**
     * 取得当前的写入块的Column/Row数组列表。
     * @param columnRowArray Column/Row数组
     * @param columnRowArray_tce 参照列行
     */
    public List getExtendedColumnRowList(ColumnRow[] columnRowArray, ColumnRow columnRowArray_tce) {

        // Gives one array per row of the longest resolved list, each aligned with columnRowArray.
        // Example: references [A2, B2, null] over 3 rows give 3 arrays of length 3 whose third
        // slot is always null.
        List<BoxCell> el_list = findBaseBoxCEArray(columnRowArray_tce, columnRowArray);

        List<ColumnRow[]> return_list = new ArrayList();

        BoxCell el_ce;
        ColumnRow[] return_el_list_one;
        List<BoxCell> _el_list;
        for (int i = 0; i < el_list.size(); i++) {
            el_ce = (BoxCell)el_list.get(i);

            // A null row cell clears the attribute so the references resolve with no current row.
            if (el_ce == null) {
                sheetEngine.calculator.removeAttribute(ColumnRow.class);
            } else {
                sheetEngine.calculator.setAttribute(ColumnRow.class, ColumnRow.valueOf(el_ce.getColumn(), el_ce.getRow()));
            }

            return_el_list_one = new ColumnRow[columnRowArray.length];
            for (int j = 0; j < columnRowArray.length; j++) {

                if (columnRowArray[j] == null) {
                    return_el_list_one[j] = null;
                    continue;
                }

                _el_list = sheetEngine.resolveBoxColumnRow(columnRowArray[j], el_ce);
                // Slots are filled only for references that resolve to exactly one cell relative
                // to this row; lists of any other size leave null.
                if (_el_list.size() != 1) {
                    return_el_list_one[j] = null;
                    continue;//不是个单独的，忽略
                }

                return_el_list_one[j] = ColumnRow.valueOf(((BoxCell)_el_list.get(0)).getColumn(),
                        ((BoxCell)_el_list.get(0)).getRow());//单独的，一个就好了
            }

            return_list.add(return_el_list_one);
        }

        return return_list;
    }

    /**
     * 返回指定属性的关联对象
     * @param clz 类型
     * @param <T> 关联目标
     * @return 返回的对象
     */
    public <T>T getAttributeTarget(String clz) {
        // Reads from the template report, so the cast fails unless it is a WorkSheet.
        return ((WorkSheet)sheetEngine.getTplReport()).getAttributeTarget(clz);
    }
    
    /**
     * 检查检验器
     * @return 检查结果
     */
    public VerifyResult[] checkVerifiers() {
        // Non-WorkSheet templates, a missing write attribute or zero verifiers give an empty
        // array, never null.
        if (!(sheetEngine.getTplReport() instanceof WorkSheet)) {
            return new VerifyResult[0];
        }

        ReportWriteAttr rwAttr = (ReportWriteAttr)((WorkSheet)sheetEngine.getTplReport()).getAttributeTarget("ReportWriteAttr");

        if (rwAttr == null || rwAttr.getVerifierCount() == 0) {
            return new VerifyResult[0];
        }
        List<VerifyResult> list = new ArrayList<VerifyResult>();
        VerifyNameSpace verifyNS = VerifyNameSpace.getInstance();
        // The verify name space is on the engine calculator only while the verifiers run.
        sheetEngine.calculator.pushNameSpace(verifyNS);
        checkAllVerifiers(rwAttr, list);
        sheetEngine.calculator.removeNameSpace(verifyNS);
        return list.toArray(new VerifyResult[list.size()]);//将结果返回上一级

    }

    /**
     * 遍历所有的包含的检验
     * @param rwAttr 写属性
     * @param list 检验结果
     */
    private void checkAllVerifiers(ReportWriteAttr rwAttr, List<VerifyResult> list) {
    	
    	// Progress stage 2 counts verifiers, and built-in items drive stage 3 inside each one.
    	ProgressMonitor interrupt = (ProgressMonitor) sheetEngine.calculator.getAttribute(ProgressMonitor.KEY);
    	ProgressMonitor.update(interrupt, (short) 2, true, rwAttr.getVerifierCount());        
        
    	
        for (int i = 0, len = rwAttr.getVerifierCount(); i < len; i++) {
    		ProgressMonitor.update(interrupt, (short) 2, false, i);

        	Verifier verifier = rwAttr.getVerifier(i);
            // Built-in verifiers check each item against the engine calculator; other verifiers
            // get a fresh calculator with this report and the shared result list as attributes, so
            // they add their own results.
            if (verifier.isBuiltInVerify()) {
                int verifyItemsCount = verifier.getVerifyItemsCount();
                for (int j = 0; j < verifyItemsCount; j++) {
                	VerifyItem verifyItem = verifier.getVerifyItem(j);
                	checkBuildInValueVerifier(verifyItem, list);
                }
            } else {
                try {
                    Calculator calculator = Calculator.createCalculator();
                    calculator.setAttribute(DMLReport.class, this);
                    calculator.setAttribute(Verifier.class, list);
                    verifier.execute(calculator);
                } catch (Exception e) {
                    // A failing custom verifier is logged and the loop goes on with the next one.
                    FRContext.getLogger().error(e.getMessage());
                }
            }
        }
    }

    /**
     * 检查内建检验
     * @param verifyItem 检验项
     * @param list 检验结果列表
     */
    private void checkBuildInValueVerifier(VerifyItem verifyItem, List<VerifyResult> list) {

    	// An item without a formula adds no result.
    	FormulaProvider formula = verifyItem.getFormula();
        if (formula == null) {
            return;
        }
        //如果公式中没有关联的单元格
        List<BoxCell> el_list = findBaseBoxCEArray(null, formula.getRelatedColumnRows());
        if (el_list.size() == 0) {
            // A single null entry makes the formula run once with no current row.
            el_list.add(null);
        }

    	ProgressMonitor interrupt = (ProgressMonitor) sheetEngine.calculator.getAttribute(ProgressMonitor.KEY);
    	ProgressMonitor.update(interrupt, (short) 3, true, el_list.size());        
   
        
        for (int i = 0; i < el_list.size(); i++) {

    		ProgressMonitor.update(interrupt, (short) 3, false, i);
        	
            BoxCell el_ce = (BoxCell)el_list.get(i);
            // Deleted rows are skipped; every non-null entry is cast to WriteCellElement, so
            // resolved cells must be write cells.
            if (el_ce != null && ((WriteCellElement)el_ce).isDel()) {
                continue;
            }

            if (el_ce == null) {
                sheetEngine.calculator.removeAttribute(ColumnRow.class);
            } else {
                sheetEngine.calculator.setAttribute(ColumnRow.class, ColumnRow.valueOf(el_ce.getColumn(), el_ce.getRow()));
            }

            // A new result per row, evaluated against the row set just above; a result equal to
            // one already in the list is dropped.
            VerifyResult verifyResult = verifyItem.createVerifyResult();
            //RUN
            doVerify(verifyItem, verifyResult);

            if (!need2Skip(list, verifyResult)) {//没有相同的结果才加入
                list.add(verifyResult);
            }
        }
    }

    /**
     * 跳过检验
     * @param list 检验结果列表
     * @param verifyResult 要被跳过的检验
     * @return 跳过情形
     */
    private boolean need2Skip(List<VerifyResult> list, VerifyResult verifyResult) {
        // Two results match when both message and cell list are equal by ComparatorUtils; the scan
        // stops at the first match.
        boolean skip = false;
        for (VerifyResult result : list) {
            if (ComparatorUtils.equals(verifyResult.getMessage(), result.getMessage()) &&
                    ComparatorUtils.equals(verifyResult.getColumnRows(), result.getColumnRows())) {
                skip = true;
                break;
            }
        }
        return skip;
    }

    /**
     * 执行检验
     * @param verifyItem 检验的项
     * @param verifyResult 执行检验的结果
     */
    private void doVerify(VerifyItem verifyItem, VerifyResult verifyResult) {
        try {
            // The related cell names are stored before evaluation, so even warning results carry
            // them.
            String fm = verifyResult.getFormula().getPureContent();
            String[] vfm = getRelatedColumnRowNames(fm);
            verifyResult.setColumnRows(vfm);
            Object o = sheetEngine.calculator.evalValue(fm);
            // FALSE means error, TRUE means success, an array passes only if every element is
            // TRUE, and anything else, such as null or a number, gives a warning. Example: an
            // array of true then false becomes an error at the second element and returns at once.
            if (ComparatorUtils.equals(Boolean.FALSE, o)) {
                verifyResult.setType(Verifier.Status.ERROR);
                // Failures also record the cells involved on every sheet, grouped by sheet index.
                Map sheetColumnRowMap = getRelatedSheetColumnRowNames(fm);
                verifyResult.setSheetColumnRowMap(sheetColumnRowMap);
            } else if (ComparatorUtils.equals(Boolean.TRUE, o)) {
                verifyResult.setType(Verifier.Status.SUCCESS);
            } else {
                if (o instanceof FArray) {
                	FArray array = (FArray) o;
                    verifyResult.setType(Verifier.Status.SUCCESS);
                    for (int i = 0; i < array.length(); i++) {
                        if (!ComparatorUtils.equals(Boolean.TRUE, array.elementAt(i))) {
                            verifyResult.setType(Verifier.Status.ERROR);
                            Map sheetColumnRowMap = getRelatedSheetColumnRowNames(fm);
                            verifyResult.setSheetColumnRowMap(sheetColumnRowMap);
                            return;
                        }
                    }
                } else {
                    verifyResult.setType(Verifier.Status.WARNING);
                }
            }
        } catch (UtilEvalError e) {
            // A parse error is reported as a warning with the parse message appended to the item's
            // message.
            verifyResult.setType(Verifier.Status.WARNING);
            verifyResult.setMessage(verifyItem.getMessage() + "  Parse Error: " + e.getMessage());
            FRContext.getLogger().error(verifyItem.getMessage() + "  Parse Error: " + e.getMessage(), e);
        } catch (Exception e) {
            // Other exceptions are only logged, leaving the type as it was created.
            FRLogger.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * 返回相关的单元格
     * @param fm 公式
     * @return 相关的单元格
     * @throws Exception 错误
     */
    public String[] getRelatedColumnRowNames(String fm) throws Exception {
        // Each range in the formula is resolved to result cells and their names are gathered in a
        // set, so cells shared by overlapping ranges appear once; the array follows HashSet order,
        // not sheet order.
        Set<String> retSet = new HashSet<String>();

        ColumnRowRange[] columnRowRangeArray = Calculator.relatedColumnRowRangeArray(fm);
        for (int i = 0, len = columnRowRangeArray.length; i < len; i++) {

            List<BoxCell> el_list = sheetEngine.resolveColumnRowRange(columnRowRangeArray[i]);

            int elSize = el_list.size();
            for (int j = 0; j < elSize; j++) {
                retSet.add(ColumnRow.valueOf(((BoxCell)el_list.get(j)).getColumn(),
                        ((BoxCell)el_list.get(j)).getRow()).toString());
            }
        }
        return (String[])retSet.toArray(new String[retSet.size()]);
    }

    private Map getRelatedSheetColumnRowNames(String fm) throws Exception {
        // A blank formula, or one that parses to null, gives null instead of an empty map.
        if (StringUtils.isBlank(fm)) {
            return null;
        }
        Set<BoxCell> retSet = new HashSet<BoxCell>();

        List<SheetIntervalLiteral> intervalLiteralList = new ArrayList<SheetIntervalLiteral>(4);
        Expression expression = sheetEngine.calculator.parse(fm);
        if (expression == null) {
            return null;
        }
        // Collects every sheet-qualified interval literal in the parsed expression into the list.
        expression.trav4HuntSIL(intervalLiteralList);

        Map<Integer, Set<ColumnRow>> sheetIndexWithColumnRowMap = new HashMap<Integer, Set<ColumnRow>>();
        for (int i = 0; i < intervalLiteralList.size(); i++) {
            SheetIntervalLiteral literal = intervalLiteralList.get(i);
            BoxCell[] boxCells = (BoxCell[]) sheetEngine.resolveIntervalLiteral(sheetEngine.getSheetSequenceExecutor(), literal.getSheetAtom(),
                    literal.getSheetName());
            // Literals that resolve to no cells add no entry for their sheet.
            if (boxCells == null) {
                continue;
            }
            // Without a sheet sequence executor every name maps to index 0.
            int index = getReportIndexBySheetName(literal.getSheetName());
            Set<ColumnRow> set = sheetIndexWithColumnRowMap.get(new Integer(index));
            if (set == null) {
                set = new HashSet<ColumnRow>();
                sheetIndexWithColumnRowMap.put(new Integer(index), set);
            }
            for (int j = 0, k = boxCells.length; j < k; j++) {
                set.add(ColumnRow.valueOf(boxCells[j].getColumn(), boxCells[j].getRow()));
            }
        }
        //格式为：sheetIndex与Set<ColumnRow>
        return sheetIndexWithColumnRowMap;
    }

    /**
     * 返回相对列行
     * @param columnRow 列行
     * @return 列行 
     */
    public ColumnRow getRelativeColumnRow(ColumnRow columnRow) {
        // The box case is indexed row first here. The current row is set on the engine calculator
        // before the button's fix cell is resolved, so the fix cell resolves relative to the
        // clicked cell.
        BoxCell el_tce = (BoxCell)sheetEngine.getBoxCase().getCell(columnRow.getRow(), columnRow.getColumn());
        if (el_tce == null) {
            return null;
        }
        sheetEngine.calculator.setAttribute(ColumnRow.class, ColumnRow.valueOf(el_tce.getColumn(), el_tce.getRow()));
        // The template cell's widget comes first; the write cell's own widget is used only when
        // the template has none.
        Widget widget = el_tce.getBeFrom().get_ce_from().getWidget();
        if (widget == null && el_tce instanceof AbstractWriteCellElement) {
            widget = ((AbstractWriteCellElement)el_tce).getWidget();
        }

        ColumnRow fixColumnRow = null;
        boolean isAppend = false;
        if (widget instanceof AppendRowButton) {
            fixColumnRow = ((AppendRowButton)widget).getFixCell();
            isAppend = true;
        } else if (widget instanceof DeleteRowButton) {
            fixColumnRow = ((DeleteRowButton)widget).getFixCell();
        }

        // Only append and delete row buttons carry a fix cell; any other widget gives null.
        if (fixColumnRow == null)
        	return null;
        //计算当前应该是第几个相关点
        List<BoxCell> el_list = sheetEngine.resolveBoxColumnRow(fixColumnRow, el_tce);
        //默认是取到len - 1。
        if (el_list.size() < 1 || el_list.get(0) == null) {
            return null;
        }

        // Scans from the end for the last cell not marked deleted. An append button accepts the
        // first cell even when deleted. Example: fix cells at rows 5, 6 and 7 with row 7 deleted
        // give row 6; all deleted gives row 5 for append and null for delete.
        for (int i = el_list.size() - 1; i >= 0; i--) {
            if (!((WriteCellElement)el_list.get(i)).isDel() || (isAppend && 
            		i == 0)) {
                return ColumnRow.valueOf(((BoxCell)el_list.get(i)).getColumn(), ((BoxCell)el_list.get(i)).getRow());
            }
        }
        return null;
    }
    
    /**
     * 返回组成这一行的所有单元格中的最靠近父亲格子。
     * @param column_row 列行
     * @return 组成这一行的所有单元格中的最靠近父亲格子
     */
    private ColumnRow getAncestorsColumnRow(ColumnRow column_row) throws Exception{
        
        // A missing result cell raises WriteException, which simpleAppendData catches.
        BoxCell endCE = (BoxCell) sheetEngine.getBoxCase().getCell(column_row.row, column_row.column);
        if (endCE == null) {
            throw new WriteException(column_row + Inter.getLocText("FR-Base_Not_exist"));
        }

        BoxRelationNode relationNode = (BoxRelationNode) endCE.getBeFrom();
        // The left chain is used when there is a left parent and the template direction is not 1;
        // the up chain only when that fails, there is an up parent and the direction is not 0.
        // With no applicable parent the input is returned unchanged.
        if(relationNode.getLeftPE()!=null&& relationNode.get_ce_from().getCellExpandAttr().getDirection() != 1){
            //左扩展选列和左扩展行分两不同的情况讨论
            ExpandSource posiElement = relationNode.getLeftPE();
            //找到格子的最左方的入口格子。
            int column = column_row.column;
            int row = column_row.row; 
            // Only BoxCell parents move the target; BoxRelationNode links are stepped through, and the
            // last BoxCell reached is the leftmost (or topmost) entry cell.
            while(posiElement != null ){
                if (posiElement instanceof BoxCell){
                    column = ((BoxCell)posiElement).getColumn();
                    row = ((BoxCell)posiElement).getRow();
                    posiElement = ((BoxCell)posiElement).getBeFrom().getLeftPE();
                }else if (posiElement instanceof BoxRelationNode){
                    posiElement = ((BoxRelationNode)posiElement).getLeftPE();
                }
            }
            column_row = ColumnRow.valueOf(column, row);
        }else if(relationNode.getUpPE()!=null&& relationNode.get_ce_from().getCellExpandAttr().getDirection() != 0){
            //和上面的处理方法的逻辑一样
            ExpandSource posiElement = relationNode.getUpPE();
            int column = column_row.column;
            int row = column_row.row; 
            while(posiElement != null ){
                if (posiElement instanceof BoxCell){
                    column = ((BoxCell)posiElement).getColumn();
                    row = ((BoxCell)posiElement).getRow();
                    posiElement = ((BoxCell)posiElement).getBeFrom().getUpPE();
                }else if (posiElement instanceof BoxRelationNode){
                    posiElement = ((BoxRelationNode)posiElement).getUpPE();
                }
            }
            column_row = ColumnRow.valueOf(column, row);
        }
        
        return column_row;
    }
       
    /**
     * 只是添加一个数据，提供给重新运算
     * @param column_row 列行
     * @param expand_row 是否选中的列 
     * @param num 数量
     * @param is_same_style
     * @param recal 为true时不重新布局
     * @return 追加行数据
     */
	public AppendRowData simpleAppendData(ColumnRow column_row,	boolean expand_row, int num, boolean is_same_style, boolean recal) throws WriteException {
        
        // Zero or negative counts give null before any lookup.
        if (num<= 0){
            return null;
        }
        
        ColumnRow appendColumnRow = null;
        try {
       	 	// A failed lookup leaves appendColumnRow null, and manageAddData then returns null
       	 	// without an exception.
       	 	appendColumnRow = getAncestorsColumnRow(column_row);
        } catch (Exception e) {
        	// parent is absent
        }
  
		// Arguments go by position: is_same_style fills manageAddData's recal slot and recal fills
		// its is_same_style slot, so recal true here skips the relayout.
		AppendRowData data = manageAddData(appendColumnRow, expand_row, num, is_same_style, recal);
		if (data != null) {
			data.setAppendCell(appendColumnRow);
		}
        return data;
    }

    /**
     * 在 (column, row)处插入数据。
     * @param column_row (column, row)位置/要插入的列行号
     * @param expand_row 行列。
     * @param num 插入的数据数量
     * @param is_same_style 为true时不重新布局
     * @return 追加行数据
     */
    public AppendRowData appendData(ColumnRow column_row, boolean expand_row, int num, boolean is_same_style) throws WriteException {
        
        // Zero or negative counts give null before the button lookup.
        if (num<= 0){
            return null;
        }
        
        // The clicked cell is replaced by the fix-cell target of its append button; when there is
        // none, null goes on and null is returned.
        column_row = getRelativeColumnRow(column_row);
       
        // recal is false here, so the cells to the right of the block are never added;
        // is_same_style decides whether the sheet is laid out again.
        AppendRowData data = manageAddData(column_row,expand_row,num,false, is_same_style);
        if (data != null) {
            data.setAppendCell(column_row);
        }
        return data;
    }

    private AppendRowData manageAddData(ColumnRow column_row,
                                    boolean expand_row,
                                    int num, boolean recal, boolean is_same_style) throws WriteException {
       
    	// A null target gives null rather than an exception.
    	if (column_row == null) {
    		return null;
    	}
    	
        int column =column_row.column;
        int row = column_row.row;
        BoxCell endCE = (BoxCell) sheetEngine.getBoxCase().getCell(row, column);
        if (endCE == null) {
            throw new WriteException(column_row + Inter.getLocText("FR-Base_Not_exist"));
        }
        
        CellExpandAttr expandAttr = endCE.getBeFrom().get_ce_from().getCellExpandAttr();
        // Cells with no expand attribute or direction 2 cannot be appended.
        if (expandAttr == null || expandAttr.getDirection() == 2) {
            throw new WriteException(column_row + Inter.getLocText("FR-Base_Not_Appendable"));
        }
        List base_box_list = new ArrayList();
        List be_rect_list = new ArrayList();
        List af_rect_list = new ArrayList();

        // Collects the target cell and, recursively, the last member of each family under it, with
        // their template and result rectangles kept in parallel lists.
        co_son_box_region(endCE, base_box_list, be_rect_list, af_rect_list, true);

        if (recal) {
        	modifyBaseBoxList(base_box_list, be_rect_list, af_rect_list, column_row);
        }
        
        if (base_box_list.isEmpty()) {
            throw new WriteException(Inter.getLocText("FR-Engine-No_Element_Need_Append") + column_row);
        } else {                                  
            return manageAddDataByBoxes(expandAttr, be_rect_list, af_rect_list, base_box_list,
                    expand_row, num, recal, endCE, is_same_style);
        }
    }

    /**
     * Direction 0 appends through RowAppender and direction 1 through ColumnAppender; no other
     * direction reaches this point, since manageAddData rejects 2 and a missing attribute.
     */
    private AppendRowData manageAddDataByBoxes(CellExpandAttr expandAttr, List be_rect_list, List af_rect_list,
                                           List base_box_list, boolean expand_row, int num, boolean recal,
                                           BoxCell endCE, boolean is_same_style) {
    	ColumnRow fixColumnRow = null;
    	AppendRowData data = null;
        switch (expandAttr.getDirection()) {

            case 0:
                data = app(be_rect_list, af_rect_list, base_box_list, new RowAppender(expand_row, num, sheetEngine));
                fixColumnRow = data.getAppendCell();
                break;
            case 1:
                data = app(be_rect_list, af_rect_list, base_box_list, new ColumnAppender(expand_row, num, sheetEngine));
                fixColumnRow = data.getAppendCell();
                break;
            default:
                break;
        }

        if (!is_same_style) {
            // storeRelativeSheet runs as the argument, before afterAppend clears the relation map,
            // so cross-sheet links are captured while they still exist.
            afterAppend(storeRelativeSheet(), recal);
        }
        this.dealWithPresent(fixColumnRow, endCE);
        
        // The direction is stored so callers know whether rows or columns were added.
        data.setDirector(expandAttr.getDirection());
    	return data;

	}

	/**
     * modify BaseBoxList
     * add the cells to the right of the last box in the same row, unless their expand direction is skipped
     */
    private void modifyBaseBoxList(List base_box_list, List be_rect_list,
			List af_rect_list, ColumnRow column_row) {
    	
    	// An empty base list leaves all three lists unchanged.
    	if (base_box_list.isEmpty()) {
    		return;
    	}

    	CellElement lastBoxCell = (CellElement) base_box_list.get(base_box_list.size() - 1);
    	// isRow is true when the cell at column_row has direction 1; it picks which cells are
    	// excluded in the scan below.
    	boolean isRow = getCellElement(column_row.column, column_row.row).getCellExpandAttr().getDirection() == 1;
    	// Scans columns right of the last box along its row up to the box case's column count;
    	// each added cell uses the same CellRect object in both rectangle lists.
    	for (int column = lastBoxCell.getColumn() + 1, columnCount = sheetEngine.getBoxCase().getColumnCount(); column < columnCount; column++) {
    		CellElement cellElement = getCellElement(column, lastBoxCell.getRow());
    		if (needSkipCellCollect(cellElement, isRow)) {
    			continue;
    		}
    		
    		base_box_list.add(cellElement);
    		CellRect cellRect = new CellRect(cellElement.getColumn(), cellElement.getRow(), 1, 1);
    		be_rect_list.add(cellRect);
    		af_rect_list.add(cellRect);
    	}
	}

	/**
	 * Null cells are skipped; with isRow cells of direction 0 are skipped, otherwise cells of
	 * direction 1.
	 */
	private boolean needSkipCellCollect(CellElement cellElement, boolean isRow) {
		if (cellElement == null) {
			return true;
		}
		
		byte direction = cellElement.getCellExpandAttr().getDirection();
		return (isRow && direction == 0) || ((!isRow && direction == 1));
	}

	/**
	 * For each relation entry that has an owner, keeps only precedents from other sheets, keyed by
	 * the result cell object now at that entry's position. Keying by object identity lets
	 * dealWithRelationSheet tell after the relayout whether that cell is still in place.
	 */
	private Map storeRelativeSheet() {
    	Map map = new HashMap();
    	Iterator iterator = sheetEngine.getWrite_relation_map().entrySet().iterator();
    	// Outside a sheet sequence the current index is 0.
    	int currentIndex = sheetEngine.getSheetSequenceExecutor() == null ? 0 : sheetEngine.getSheetSequenceExecutor().getCurrentExecutorIndex(sheetEngine);
    	while (iterator.hasNext()) {
    		ArrayList relationElements = null;
			Map.Entry entry = (Map.Entry) iterator.next();
    		CellFormulaRelation relationHolder = (CellFormulaRelation) entry.getValue();
    		if (relationHolder.getOwner() == null) {
    			continue;
    		}

    		for (int i = 0, len = relationHolder.getPrecedents().size(); i < len; i++) {
    			RelationElem relationElement = (RelationElem) relationHolder.getPrecedents().get(i);
    			if (relationElement.getSheetIndex() != currentIndex) {
    				if (relationElements == null) {
    					relationElements = new ArrayList(8);
    				}    				
    				relationElements.add(relationElement);
    			}
    		}

    		// Entries with no cross-sheet precedents are left out of the map.
    		if (relationElements == null) {
				continue;
			}
    		
			ColumnRow columnRow = (ColumnRow) entry.getKey();
			map.put(sheetEngine.getBoxCase().getCell(columnRow.getRow(), columnRow.getColumn()), relationElements);
    		
    	}
    	
    	return map;
	}

	/**
	 * The relation map is cleared before the relayout, and the saved cross-sheet links are added
	 * back only after it.
	 */
	private void afterAppend(Map relationCellMap, boolean ifRecal) {
    	
    	sheetEngine.getWrite_relation_map().clear();
        sheetEngine.getBoxCase().relayout(this, (WorkSheet)sheetEngine.getElementCase(), ActorFactory.getActor("write"), ifRecal);
        dealWithRelationSheet(relationCellMap);
    }
    
    /**
     * Puts saved cross-sheet links back on cells that kept their position and rewrites each
     * dependent formula on its own sheet.
     */
    private void dealWithRelationSheet(Map relationCellMap) {
    	if (relationCellMap.isEmpty()) {
    		return;
    	}
    	
    	for (Iterator iterator = relationCellMap.entrySet().iterator(); iterator.hasNext();) {
    		Map.Entry entry = (Map.Entry) iterator.next();
    		BoxCell oldBoxCell = (BoxCell) entry.getKey();
    		// A cell that was replaced or moved by the relayout is skipped, so its saved links are
    		// dropped.
    		if (oldBoxCell != sheetEngine.getBoxCase().getCell(oldBoxCell.getRow(), oldBoxCell.getColumn())) {
    			continue;
    		}
    		
    		ColumnRow columnRow = ColumnRow.valueOf(oldBoxCell.getColumn(), oldBoxCell.getRow());
    		CellFormulaRelation holder = (CellFormulaRelation) sheetEngine.getWrite_relation_map().get(columnRow);
    		if (holder == null) {
    			holder = new CellFormulaRelation();
    			sheetEngine.getWrite_relation_map().put(columnRow, holder);
    		}
    		
    		ArrayList relationElements = (ArrayList) entry.getValue();
    		if (relationElements == null) {
    			continue;
    		}
    		
    		for (int i = 0; i < relationElements.size(); i++) {
    			RelationElem relationElement = (RelationElem) relationElements.get(i);
    			holder.addDependentCell(relationElement.getCell(), relationElement.getSheetIndex());
    			// The first character of the formula content is cut off before the statement is
    			// run through exStatement on the dependent's own sheet.
    			String originalResultFormula = ((ResultFormula) relationElement.getCell().getValue()).getContent().substring(1);
    			ResultFormula resultFormula = ((ResultFormula) relationElement.getCell().getValue());
    			String processedFormula = sheetEngine.getSheetSequenceExecutor().getExecutor(relationElement.getSheetIndex()).calculator.exStatement(
    					ColumnRow.valueOf(relationElement.getCell().getColumn(), relationElement.getCell().getRow()), originalResultFormula);
    			resultFormula.setTransferContent(processedFormula);
    		}
    	}
	}

	private void dealWithPresent(ColumnRow fixColumnRow, BoxCell temCell) {
		if (fixColumnRow == null) {
			return;
		}
		
		// The fix cell is read again from the box case after the append, so it is the new cell at
		// that position.
		BoxCell inserCell = (BoxCell)sheetEngine.getBoxCase().getCell(fixColumnRow.getRow(), fixColumnRow.getColumn());
		Present templatePresent = temCell.getBeFrom().get_ce_from().getPresent();
    	// Only newly inserted cells receive the template's present, and only when the template has
    	// one.
    	if (!(inserCell instanceof BCE_Insert) || templatePresent == null) {
    		return;
    	}
    	
    	ColumnRow cr = ColumnRow.valueOf(fixColumnRow.getColumn(), fixColumnRow.getRow());
    	Calculator calculator = sheetEngine.calculator;
    	Object value = inserCell.getValue();
    	// Formula values are run first so the present formats the computed value, not the formula.
    	if (value instanceof Formula) {
    		value = ScriptUtils.executeNormalFormula(calculator, (Formula) value);
    	}
    	Object presentValue = templatePresent.present(value, calculator, cr);
    	((DynamicAttrElem) inserCell).setPresent(templatePresent);
    	((PresentValueElem) inserCell).setPresentValue(presentValue);
	}

	/**
     * 收集当前格子及其所有子格子，以及它们修改前后的区域
     *
     * @param current_ce         当前单元格
     * @param fBase_box_list     返回当前格下的所有格子
     * @param fBe_rect_list      返回当前格下的所有格子的修改之前区域
     * @param fAf_rect_list      返回当前格下的所有格子的修改之后区域
     * @param first_to_the_root  是否加入当前格子
     */

    private void co_son_box_region(BoxCell current_ce, final List fBase_box_list,
                                   final List fBe_rect_list, final List fAf_rect_list, boolean first_to_the_root) {

        // Null input adds nothing and stops the recursion.
        if (current_ce == null) {
            return;
        }

        CellElement beforeCE = current_ce.getBeFrom().get_ce_from();

        if (first_to_the_root) {

            fBase_box_list.add(current_ce);
            // Rectangles use inclusive right and bottom edges. Example: a cell at column 2
            // spanning 3 columns gives left 2 and right 4; the before rectangle uses the template
            // cell's position and the after rectangle the result cell's.
            fBe_rect_list.add(new CellRect(beforeCE.getColumn(), beforeCE.getRow(),
                    beforeCE.getColumn() + beforeCE.getColumnSpan() - 1,
                    beforeCE.getRow() + beforeCE.getRowSpan() - 1));

            fAf_rect_list.add(new CellRect(current_ce.getColumn(), current_ce.getRow(),
                    current_ce.getColumn() + current_ce.getColumnSpan() - 1,
                    current_ce.getRow() + current_ce.getRowSpan() - 1));
        }

        sheetEngine.iterateFamilyMembers(current_ce, new ArrayVisitor() {
            /**
             * @param list   要处理的列表
             */
            @Override
            public void runArray(List<BoxCell> list) {
                //仅取最后一个Member
                co_son_box_region(list.get(list.size() - 1), fBase_box_list,
                        fBe_rect_list, fAf_rect_list, true);
            }
        });
    }

    /**
     * 所有写扩展块接纳数字的方法。
     *
     * @param fBe_rect_list      当前格下的所有格子的修改之前区域
     * @param fAf_rect_list      当前格下的所有格子的修改之后区域
     * @param fBase_box_list     当前格下的所有格子
     * @param process_method_cls 追加的策略
     * @return 追加行数据
     */
    private AppendRowData app(List fBe_rect_list, List fAf_rect_list, List fBase_box_list,
                          AppendStrategy process_method_cls) {

        // The insert count comes from the union rectangles. Each son_parent_rel entry pairs, for
        // one copy index, the original boxes with the cells inserted for them. Parent links are
        // rebuilt per copy before the delayed batches are flushed and the new formula cells are
        // rewritten.
        CellRect fBe_rect = CellRect.getInstance().union(fBe_rect_list);
        CellRect fAf_rect = CellRect.getInstance().union(fAf_rect_list);

        int res = process_method_cls.computeInsertCount(fAf_rect, fBe_rect);

        Map delay_map = new HashMap();
        AppendRowData data = new AppendRowData();

        List son_parent_rel = new ArrayList();
        collectList(fBase_box_list, fBe_rect_list, fAf_rect_list, son_parent_rel, delay_map, data,
        		process_method_cls,	fBe_rect, fAf_rect);

        Map from_delay_map = new HashMap();
        Map base_delay_map = new HashMap();
        
        List[] par_son_perCEAr;

        for (int i = 0; i < son_parent_rel.size(); i++) {

            par_son_perCEAr = (List[])son_parent_rel.get(i);
            mod_parent_son_relation(par_son_perCEAr[0], par_son_perCEAr[1], from_delay_map, base_delay_map);
        }

        dealDelayMap(from_delay_map, base_delay_map);
        dealModFormula(delay_map);
        data.setInsertRowCount(res);
        return data;
    }
    
    /**
     * Each inserted formula cell gets a ResultFormula translated for its new position through
     * exStatement, with its result cleared so it is evaluated again.
     */
    private void dealModFormula(Map delay_map) {
    	for (Iterator iterator = delay_map.entrySet().iterator(); iterator.hasNext();) {
    		Map.Entry entry = (Map.Entry) iterator.next();
    		ColumnRow columnRow = (ColumnRow) entry.getKey();
    		CellElement cellElement = (CellElement) entry.getValue();
    		Formula formula = (Formula) cellElement.getValue();
    		ResultFormula rf = new ResultFormula(formula);
    		String exStatement = sheetEngine.calculator.exStatement(columnRow, formula.getContent().substring(1));

			rf.setTransferContent(exStatement);
			rf.setResult(null);
    		cellElement.setValue(rf);
    	}
	}

	/**
	 * Batched cells are attached to their relation nodes first, then the new relation nodes to
	 * their base elements.
	 */
	private void dealDelayMap(Map from_delay_map, Map base_delay_map) {
    	
		for (Iterator iterator = from_delay_map.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry entry =(Map.Entry) iterator.next();
			((BoxRelationNode) entry.getKey()).insert_more_ce((List) entry.getValue());
		}
		
		for (Iterator iterator = base_delay_map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			((BebElement)entry.getKey()).addExpandBoxes((List) entry.getValue());
		}
	}

	/**
	 * Works out the initial value for each box's copies from the template's insert policy. Copy
	 * policy clones the current value, except formulas not reserved on write, which give null.
	 * Default policy uses the template's default value, cloned when FCloneable, with formulas run
	 * to a value. No policy gives null.
	 */
	private void collectList(List fBase_box_list, List fBe_rect_list,
			List fAf_rect_list, List son_parent_rel, Map delay_map,
			AppendRowData data, AppendStrategy process_method_cls, CellRect fBe_rect, CellRect fAf_rect) {
    	
    	Object newCellValue = null;
        for (int i = 0, len = fBase_box_list.size(); i < len; i++) {

            BoxCell current_box_ce = (BoxCell)fBase_box_list.get(i);
            
            if(current_box_ce == null){
                continue; //为null时,继续循环
            }
            
            TemplateCellElement templateCE = current_box_ce.getBeFrom().get_ce_from();

            // Reset each pass so one box's value never carries over to the next.
            newCellValue = null;
            if (templateCE.getCellInsertPolicyAttr() != null) {
                if (ComparatorUtils.equals(CellInsertPolicyAttr.INSERT_POLICY_COPY, templateCE.getCellInsertPolicyAttr().getInsertPolicy()) ) {
                    Object cellValue = current_box_ce.getValue();
                    if (!(cellValue instanceof Formula) || ((Formula)cellValue).isReserveOnWriteOrAnaly()) {
                        try {
    						// If cloning fails the error is logged and the copy value stays null.
    						newCellValue = BaseUtils.cloneObject(cellValue);
    					} catch (CloneNotSupportedException e) {
    						FRContext.getLogger().error(e.getMessage(), e);
    					}
                    }
                } else if (ComparatorUtils.equals(CellInsertPolicyAttr.INSERT_POLICY_DEFAULT, templateCE.getCellInsertPolicyAttr().getInsertPolicy()) ) {
                    newCellValue = templateCE.getCellInsertPolicyAttr().getDefaultInsertValue();
                    if (newCellValue instanceof FCloneable){
                    	try {
                    		// If cloning fails, the default object itself is used, because it was
                    		// assigned before the clone.
                    		newCellValue = ((FCloneable) newCellValue).clone();
                    		if (newCellValue instanceof Formula) {
                    			newCellValue = ScriptUtils.executeNormalFormula(sheetEngine.calculator, (Formula) newCellValue);
                    		}
						} catch (CloneNotSupportedException e) {
    						FRContext.getLogger().error(e.getMessage(), e);
						}
                    }
                }

            }
            //collect
            _collectList( fBe_rect_list, fAf_rect_list, son_parent_rel, data,
				newCellValue, i, process_method_cls, fAf_rect,
				fBe_rect, delay_map, current_box_ce, templateCE);
        }
		
	}

	private void _collectList(List fBe_rect_list, List fAf_rect_list, List son_parent_rel, AppendRowData data,
			Object newCellValue, int i, AppendStrategy process_method_cls, CellRect fAf_rect, CellRect fBe_rect, Map delay_map, BoxCell current_box_ce, TemplateCellElement templateCE) {
        
        CellRect be_rect = (CellRect)fBe_rect_list.get(i);

        // One new position per copy of this box, worked out from its own rectangles and the
        // block's union rectangles.
        ColumnRow[] o_pos_new_pos_map = process_method_cls.newPositions(
                (CellRect)fAf_rect_list.get(i), be_rect, fAf_rect, fBe_rect);

        // 记录第一个填报控件所在的新位置
        if (data.getFeCell() == null && templateCE.getWidget() instanceof FieldEditor
        		&& o_pos_new_pos_map.length > 0) {
        	// Only the first position of the first field-editor cell is recorded, as the place to
        	// focus after the append.
        	data.setFeCell(o_pos_new_pos_map[0]);
        }
        
        for (int j = 0; j < o_pos_new_pos_map.length; j++) {

            List current_base_box;
            List current_be_rect;

            // Entry j is shared by every box, so the first box creates it and later boxes add
            // their j-th copy to it; the second list holds the inserted cells.
            if (son_parent_rel.size() > j) {
                List[] parent_son_cp = (List[])son_parent_rel.get(j);
                current_base_box = parent_son_cp[0];
                current_be_rect = parent_son_cp[1];

            } else {

                current_base_box = new ArrayList();
                current_be_rect = new ArrayList();

                son_parent_rel.add(new List[]{current_base_box, current_be_rect});
            }
            ColumnRow newLocation = o_pos_new_pos_map[j];
            BCE_Insert insertCE = new BCE_Insert(newCellValue);
            // The box case is indexed row first, and the insert overwrites whatever was at that
            // position.
            sheetEngine.getBoxCase().putCell(insertCE, newLocation.row, newLocation.column);

            current_base_box.add(current_box_ce);
            current_be_rect.add(insertCE);

            // Formula copies are rewritten only after all relations are rebuilt.
            if (newCellValue instanceof Formula) {
                delay_map.put(newLocation, insertCE);
            }
        }
	}
    
	public Object resolveColumnRowRange(ColumnRowRange crr, ColumnRow cr) {
        // The attribute is left set after the call.
        sheetEngine.calculator.setAttribute(ColumnRow.class, cr);
        return sheetEngine.calculator.resolveVariable(crr);
    }
	
    /**
     * For each pair of an original box and its inserted copy, a copy whose original has neither
     * its left nor its up parent in this group shares the original's relation node. Otherwise it
     * gets a new node pointing at the copied parent where one exists. Example: boxes [A, B] with
     * B's left parent A and copies [A2, B2] give B2 a new node whose left parent is A2.
     */
    private void mod_parent_son_relation(List<BoxCell> current_base_box, List<BoxCell> current_be_rect,
										 Map<BoxRelationNode, List<BoxCell>> from_delay_map, Map<BebElement, List<BoxRelationNode>> base_delay_map) {

        int len = current_base_box.size();
        for (int i = 0; i < len; i++) {

            BoxCell be_box = current_base_box.get(i);
            BoxCell af_box = current_be_rect.get(i);

            // Both parents are cast to BoxCell, so parent links here must be cells, not relation
            // nodes.
            BoxCell af_left_box = (BoxCell)be_box.getBeFrom().getLeftPE();
            BoxCell af_up_box = (BoxCell)be_box.getBeFrom().getUpPE();

            int af_left_pos = af_left_box == null ? -1 : current_base_box.indexOf(af_left_box);
            int af_up_pos = af_up_box == null ? -1 : current_base_box.indexOf(af_up_box);

            BoxRelationNode parent_box;
            if (af_left_pos == -1 && af_up_pos == -1) {
                parent_box = be_box.getBeFrom();
            } else {

                // New nodes are registered under the original's base element and attached in one
                // batch in dealDelayMap.
                parent_box = sheetEngine.getBoxFactory().createBE(null, null);

                BebElement baseBE = be_box.getBeFrom().getBEB();
                List<BoxRelationNode> delay_expandbox = base_delay_map.get(baseBE);
                if (delay_expandbox == null) {
                    delay_expandbox = new ArrayList();
                    base_delay_map.put(baseBE, delay_expandbox);
                }
                delay_expandbox.add(parent_box);
                parent_box.setBEB(be_box.getBeFrom().getBEB());
                if (af_left_pos == -1) {
                    parent_box.setLeftPE(af_left_box);
                } else {
                    parent_box.setLeftPE(current_be_rect.get(af_left_pos));
                }

                if (af_up_pos == -1) {
                    parent_box.setUpPE(af_up_box);
                } else {
                    parent_box.setUpPE(current_be_rect.get(af_up_pos));
                }
            }

            af_box.setBeFrom(parent_box);

            if (parent_box.getResultBoxCE() != null && parent_box.getResultBoxCE().size() > MAX_BOXCE_LEN) {
                List<BoxCell> delayList = from_delay_map.get(parent_box);
                if (delayList == null) {
                    delayList = new ArrayList();
                    from_delay_map.put(parent_box, delayList);
                }
                delayList.add(af_box);
            } else {
                parent_box.insert_more_ce(af_box);
            }

        }

    }
    
    /**
     * 删除数据，将对应的行或列标记为删除，并返回受影响的矩形范围。
     * @param column_row 要删除的行列
     * @return 要删除的矩形范围
     */
    public Rectangle deleteData(ColumnRow column_row)
            throws WriteException { //删除一个数据

    	// A click without a delete or append button target gives an empty Rectangle.
    	column_row = getRelativeColumnRow(column_row);
        if (column_row == null) {
            return new Rectangle();
        }
        
        int column =column_row.column;
        int row = column_row.row;
        // Marks the whole row or column deleted first; the rightmost cell of that result row is
        // then used to measure the affected area.
        changeBoxColumnRowStatus((BoxCell) sheetEngine.getBoxCase().getCell(row, column));
        BoxCell endCE = getLastColumnCE(sheetEngine.getBoxCase(), row);

        List fBase_box_list = new ArrayList();
        List fBe_rect_list = new ArrayList();
        List fAf_rect_list = new ArrayList();

        co_son_box_region(endCE, fBase_box_list, fBe_rect_list, fAf_rect_list, true);

        CellRect fBf_rect = CellRect.getInstance().union(fAf_rect_list);

        // The union's inclusive edges become width and height. Example: left 2, right 4, top 5,
        // bottom 5 give Rectangle(2, 5, 3, 1).
        return new Rectangle(fBf_rect.left, fBf_rect.top, fBf_rect.right - fBf_rect.left + 1, fBf_rect.bottom - fBf_rect.top + 1);
    }

    private BoxCell getLastColumnCE(PageContext.PageSource pc, int row) {

        // Scans the row from the last column down and gives null when the row is empty.
        for(int i = pc.getColumnCount() - 1; i >= 0; i--) {
            BoxCell result = (BoxCell) pc.getCell(row, i);
            if(result != null) {
                return result;
            }
        }
        return null;
    }

    private void changeBoxColumnRowStatus(BoxCell be_box) {
    	int column = be_box.getColumn();
    	int row = be_box.getRow();
    	// The cell is fetched again at its own position to read its spans.
    	BoxCell endCE = (BoxCell) sheetEngine.getBoxCase().getCell(row, column);
        CellExpandAttr expandAttr = be_box.getBeFrom().get_ce_from().getCellExpandAttr();
        if (expandAttr == null) {
            return;
        }
        // Direction 0 marks every cell in the row whose row span is no larger than the target's;
        // direction 1 does the same down the column with column spans. Cells spanning further are
        // left untouched.
        if (expandAttr.getDirection() == 0) {
            for (int i = 0; i < sheetEngine.getBoxCase().getColumnCount(); i++) {
                BoxCell bce = (BoxCell) sheetEngine.getBoxCase().getCell(row, i);
                if (bce != null && bce.getRowSpan() <= endCE.getRowSpan()) {
                    changeBoxDeleteStatus(bce, true);
                }
            }
        } else if (expandAttr.getDirection() == 1) {
            for (int i = 0; i < sheetEngine.getBoxCase().getRowCount(); i++) {
                BoxCell bce = (BoxCell) sheetEngine.getBoxCase().getCell(i, column);
                if (bce != null && bce.getColumnSpan() <= endCE.getColumnSpan()) {
                    changeBoxDeleteStatus(bce, true);
                }

            }
        }
    }
    
    /**
     * 收缩填充
     */
    public void shrinkTOFit() {
        // The shrink uses the write actor.
        sheetEngine.getBoxCase().shrink(block, ActorFactory.getActor("write"));
    }
    
    /**
     * 简单删除，不用重新运算格子
     * @param column_row  要删除的行列
     * @throws WriteException
     */
     public void simpleDeleteData(ColumnRow column_row) throws WriteException { //删除一个数据
        // A null target is ignored, while a missing cell raises WriteException.
        if (column_row == null) {
            return;
        }
        
        int column =column_row.column;
        int row = column_row.row;
        
        BoxCell endCE = (BoxCell)sheetEngine.getBoxCase().getCell(row, column);
        if (endCE == null) {
            throw new WriteException(column_row + Inter.getLocText("FR-Base_Not_Exsit"));
        }
       	//向左查找同高度的入口格子
       	 while(((ExpandSource)endCE).getLeftPE() != null && endCE.get_result_index() < 2&& ((BoxCell)((ExpandSource)endCE).getLeftPE()).getRowSpan() == endCE.getRowSpan()) {
            	endCE = (BoxCell)((ExpandSource)endCE).getLeftPE();
        }
                    
        changeBoxDeleteStatus(endCE, true);
    }
    
    /**
     * 取消删除，右键菜单使用
     * @param column_row  要取消删除的列行
     * @throws WriteException
     */
    
    public void unDeleteData(ColumnRow column_row) throws WriteException {

        // column_row must be non-null, and only cells already marked deleted are restored.
        int column =column_row.column;
        int row = column_row.row;
        BoxCell endCE = (BoxCell)sheetEngine.getBoxCase().getCell(row, column);
        if (endCE == null) {
            throw new WriteException(column_row + Inter.getLocText("FR-Base_Not_Exsit"));
        }
        if (((WriteCellElement) endCE).isDel()){
        	changeBoxDeleteStatus(endCE, false);
        }
    }
  
  
    private void changeBoxDeleteStatus(BoxCell bce, boolean fDelete) {

    	// Cells without a relation node are left unchanged.
    	if (bce.getBeFrom() == null) {
    		return;
    	}

    	CellExpandAttr cellExpandAttr = bce.getBeFrom().get_ce_from().getCellExpandAttr();
    	
    	if(cellExpandAttr != null){
            // Direction 1 works on columns and direction 0 on rows; any other direction, or no
            // attribute, changes nothing.
            if (cellExpandAttr.getDirection() == 1) {
                changeBoxDeleteStatus(bce, fDelete, false);
            } else if (cellExpandAttr.getDirection() == 0) {
                changeBoxDeleteStatus(bce, fDelete, true);
            }
        }
    }

    private void changeBoxDeleteStatus(BoxCell bce, final boolean fDelete, final boolean isrow) {

        ((WriteCellElement) bce).setDel(fDelete);
        ((WriteCellElement) bce).setColDel(!isrow);
        // Deleting hides the cell by setting every row it spans to zero height. Restoring reads
        // the height of the template row each result row maps to. Example: a cell at row 8 with
        // row span 2 zeroes rows 8 and 9.
        if (isrow) {
        	 for (int i = 0; i < bce.getRowSpan(); i++) {
        		 if (fDelete){
        			 setRowHeight(bce.getRow() + i, UNIT.ZERO);
        		 } else {
        			 setRowHeight(bce.getRow() + i,  sheetEngine.getElementCase().getRowHeight(getRowMappingArray()[bce.getRow() + i]));
        		 }
        	 }
        } else {
        	for (int i = 0; i < bce.getColumnSpan(); i++) {
        		if (fDelete){
	        		setColumnWidth(bce.getColumn() + i, UNIT.ZERO);
        		} else {
	        		setColumnWidth(bce.getColumn() + i, sheetEngine.getElementCase().getColumnWidth(getColumnMappingArray()[bce.getColumn() + i]));
        		}
        		
        	}
        }

        // Every family member gets the same flag and mode, recursively.
        sheetEngine.iterateFamilyMembers(bce, new BoxVisitor() {
            @Override
            public void run(BoxCell current_ce) {
                changeBoxDeleteStatus(current_ce, fDelete, isrow);
            }
        });

    }

    /**
     * 返回公式单元格的关联关系,键为单元格列行
     * @return 关联关系Map
     */
    @Override
    public Map getRelationMap() {
    	// Returns the engine's map object, which afterAppend clears and rebuilds.
    	return sheetEngine.getWrite_relation_map();
    }

    /**
     * 返回该报表在报表集合中的序号
     * 如果不属于报表集,则返回0
     * @return 当前序号
     */
    @Override
    public int getCurrentSheetIndex() {
    	// Outside a sheet sequence the index is 0.
    	return sheetEngine.getSheetSequenceExecutor() == null ? 0 : sheetEngine.getSheetSequenceExecutor().getCurrentExecutorIndex(sheetEngine);
    }
    
    /**
     * 根据目标报表的名称在报表集中查找
     * @param name_ 目标名
     * @return 序号
     */
    @Override
    public int getReportIndexBySheetName(String name_) {
    	// Outside a sheet sequence every name maps to index 0.
    	return sheetEngine.getSheetSequenceExecutor() == null ? 0 : sheetEngine.getSheetSequenceExecutor().getTargetIndexByTargetName(name_);
    }
    
    /**
     * 重算前保存原始值
     * @param ce 要处理的ce
     */
    @Override
    public void dealWithValue4Recal(CellElement ce) {
    	WriteCellElement bce = (WriteCellElement) ce;
    	//原始值尚未初始化时，用当前值作为原始值
    	if (bce.getOriValue() == Constants.INIT_NULL) {
    		bce.setOriValue(bce.getValue());
    	}
    }
    
    //以下覆盖掉一些方法
    
    @Override
	protected CellElementCaseCreator getDefaultCellElementCaseCreator() {
		// Cells are created by the box case, so the default creator does not support it.
		return UnSupportCellCaseCreator.getInstance();
	}

    /**
     * 添加单元格
     *
     * @param ce 添加的单元格
     */
    @Override
    public void addCellElement(CellElement ce) {
        // Like the other structural overrides below, it throws at once.
        throw new UnsupportedOperationException();
    }

    /**
     * 添加单元格
     *
     * @param ce       要添加的单元格
     * @param override 是否覆盖
     */
    @Override
    public void addCellElement(CellElement ce, boolean override) {
        throw new UnsupportedOperationException();
    }
    
	/**
     * 将单元格添加到单元格集合中, 覆盖原对象
     *
     * @param ce 要添加的单元格
     */
    public void addCellElement(WriteCellElement ce) {
        throw new UnsupportedOperationException();
    }

	/**
     * 删除所有的单元格，使单元格集合为空。
     */
    @Override
    public void removeAllCellElements() {
        throw new UnsupportedOperationException();
    }

    /**
     * 添加一浮动元素.
     *
     * @param floatElement 要添加的浮动元素
     */
    @Override
    public void addFloatElement(FloatElement floatElement) {
        throw new UnsupportedOperationException();
    }

    /**
     * 将浮动元素提前一个位置。
     *
     * @param floatElement 要处理的浮动元素
     */
    @Override
    public void bringFloatElementForward(FloatElement floatElement) {
    	throw new UnsupportedOperationException();
    }

    /**
     * 将浮动元素提到整个列表的最前面。
     *
     * @param floatElement 要处理的浮动元素
     */
    @Override
    public void bringFloatElementToFront(FloatElement floatElement) {
    	throw new UnsupportedOperationException();
    }

    /**
     * 插入一列到 column。
     *
     * @param column 插入列的起始列号。
     */
    @Override
    public void insertColumn(int column) {
    	throw new UnsupportedOperationException();
    }

    /**
     * 插入一行到 row。
     *
     * @param row 插入行的起始行号。
     */
    @Override
    public void insertRow(int row) {
    	throw new UnsupportedOperationException();
    }

    /**
     * 将指定的矩形区域作合并操作.
     *
     * @param columnIndex 起始列
     * @param rowIndex    起始行
     * @param columnSpan  列的数目
     * @param rowSpan     行的数目
     */
    @Override
    public void merge(int columnIndex, int rowIndex, int columnSpan, int rowSpan) {
    	throw new UnsupportedOperationException();
    }

    /**
     * 删除所有浮动元素。
     */
    @Override
    public void removeAllFloatElements() {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * 移除指定的单元格。
     *
     * @param ce 要移除的单元格
     */
    @Override
    public boolean removeCellElement(CellElement ce) {
        throw new UnsupportedOperationException();
    }

    /**
     * 移除指定坐标的单元格。
     *
     * @param column 列
     * @param row    行
     * @return 要被移除的cellelement
     */
    @Override
    public CellElement removeCellElement(int column, int row) {
        throw new UnsupportedOperationException();
    }

	/**
     * 删除一列。
     *
     * @param column 要删除的列
     */
    @Override
    public void removeColumn(int column) {
    	throw new UnsupportedOperationException();
    }

    /**
     * 删除 float element
     *
     * @param name 浮动元素名字
     * @return The removed float element.
     */
    @Override
    public FloatElement removeFloatElement(String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removing a float element by reference is not supported either.
     */
    @Override
    public boolean removeFloatElement(FloatElement floatElement) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * 删除一行。
     *
     * @param row      要删除的行
     */
    @Override
	public void removeRow(int row) {
    	throw new UnsupportedOperationException();
    }

    /**
     * 将浮动元素向后移动一个位置。
     *
     * @param floatElement 要处理的浮动元素
     */
    @Override
    public void sendFloatElementBackward(FloatElement floatElement) {
    	throw new UnsupportedOperationException();
    }

    /**
     * 将浮动元素放到整个列表的最后面。
     *
     * @param floatElement 要处理的浮动元素
     */
    @Override
    public void sendFloatElementToBack(FloatElement floatElement) {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * 返回写单元格
     */
	public WriteCellElement getWriteCellElement(int column, int row) {
		// The cast assumes every cell of this sheet is a write cell; a missing cell gives null.
		return (WriteCellElement)super.getCellElement(column, row);
	}
	
    /**
     * 将单元格添加到单元格集合中, 如果此前的对象已经存在，是否覆盖
     *
     * @param ce       要添加的单元格
     * @param override 是否覆盖
     */
    public void addCellElement(WriteCellElement ce, boolean override) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * 移除指定的单元格。
     *
     * @param ce 要移除的单元格
     */
    public boolean removeCellElement(WriteCellElement ce) {
        throw new UnsupportedOperationException();
    }
    
	/**
     * 移除指定坐标的单元格。
     *
     * @param column 列
     * @param row    行
     * @return 要被移除的cellelement
     */
    public WriteCellElement removeWriteCellElement(int column, int row) {
        throw new UnsupportedOperationException();
    }
	/**
	 * 写Sheet生成报表输出时，如果写Sheet中含控件，先将控件转为图片，后将相关单元格设置为图片
	 */
    @Override
	public PageSetProvider generateReportPageSet(PaperSettingProvider paperSetting) {
		// The page set is built from processWidgetAsImage's result: this sheet itself when widget
		// printing is off, otherwise a converted clone.
		return super.generateReportPageSet((WriteECReport) processWidgetAsImage(this), paperSetting);
	}

    /**
     * 根据desWb深拷贝出新的Wb，然后将新的Wb中含Widget的单元格转为图片
     * @param desWb 原始处理文档
     * @return 含Widget的单元格格子为图片模式的深拷贝Wb
     */
    @Override
    public ResultECReport processWidgetAsImage(ResultECReport desWb) {
        if (!CustomConfigManager.getInstance().isPrintWidget()) {
            return desWb;
        }
        WB wb;
        try {
            // If cloning fails, the sheet itself is converted, so its own cells lose their
            // widgets.
            wb = (WB) desWb.clone();
        } catch (CloneNotSupportedException e) {
            wb = (WB) desWb;
        }
        Iterator cells = wb.cellIterator();
        // Row heights and column widths are read from this sheet, not from the copy.
        DynamicUnitList rh = getRowHeightList_DEC(), cw = getColumnWidthList_DEC();
        BCE_WRITE cellEle;
        while (cells.hasNext()) {
            // Every cell is cast to BCE_WRITE.
            cellEle = (BCE_WRITE) cells.next();
            this.processWidgetAsImage((Widget) cellEle.getOptionalAttributes().get(WriteCellElementAttribute.WIDGET),rh, cw, cellEle);
        }
        return wb;
    }

    /**
     * 将可见控件转化为图片，设置为单元格的值和显示值，并移除控件属性。
     * @param widget 控件
     * @param rh 行高
     * @param cw 列宽
     * @param cell 单元格
     */
    private void processWidgetAsImage(Widget widget, DynamicUnitList rh, DynamicUnitList cw, BCE_WRITE cell) {
        // Hidden widgets and cells without a widget are left unchanged.
        if (widget == null || !widget.isVisible()) {
            return;
        }
        //按单元格区域的像素大小绘制控件图片
        final int RT = 96, BU = cell.getRow() + cell.getRowSpan(), RU = cell.getColumn() + cell.getColumnSpan();
        // Sizes cover the cell's whole span, from row to row plus row span and likewise for
        // columns, converted with toPixI(96).
        final int HG = rh.getRangeValue(cell.getRow(), BU).toPixI(RT), WD = cw.getRangeValue(cell.getColumn(), RU).toPixI(RT);
        BufferedImage img = widget.toImage(cell.getValue(), WD, HG, cell.getStyle());
        if (img != null) {
            cell.setValue(img);
            cell.setPresentValue(img);
        }
        // The widget is removed even when no image was drawn, so the cell then shows its plain
        // value.
        cell.getOptionalAttributes().remove(WriteCellElementAttribute.WIDGET);
    }

    /**
     * 重算
     */
    @Override
    public void recalculate(Report oldResult, Map requestParameterMap) {
        // Shares the result list variant with isShare false and ignores its return.
        recalculate(oldResult, requestParameterMap, false);
    }
    
    /**
     * 重算
     */
    @Override
    public List recalculate(Report oldResult, Map requestParameterMap, boolean isShare) {
    	
        //先清空上次计算的结果
        ReportHelper.clearFormulaResult(this);

        // The sequence map is removed from the engine calculator so sequence numbering starts over
        // for this pass.
        Iterator ccit = this.cellIterator();
        
        Calculator calculator = sheetEngine.calculator;
        calculator.removeAttribute(SEQ.SEQMAP);
        return recalculate(this, calculator, requestParameterMap, ccit, isShare);
    }

    /**
     * 导入暂存
     * The rows added and deleted are found by their own row numbers, so indexList (the stash's "rs") is not read.
     */
    public void importStashData(JSONObject modifiedData,
                                JSONArray indexList,
                                JSONArray addList,
                                JSONArray delList,
                                JSONObject formulaJSONData) {

        try {

            // Additions are replayed before deletions, and both before the cell values are set.
            addSprData(addList);
            delSprData(delList);


            String ckKey;
            Object ckValue;
            Object clValue;
            ColumnRow columnRow;
            Iterator it = modifiedData.keys();

            while (it.hasNext()) {
                ckKey = Utils.objectToString(it.next());
                ckValue = modifiedData.get(ckKey);
                // Keys are cell names parsed with ColumnRow.valueOf, so they must be in that
                // notation.
                columnRow = ColumnRow.valueOf(ckKey);

                clValue = this.getCellValue(columnRow.column, columnRow.row);
                // A flagged formula keeps its formula and gets the stored value as its executed
                // result. Example: {"B3": 10} with B3 flagged true sets the result to 10 without
                // evaluating. Otherwise the value replaces the cell content.
                if (clValue instanceof ResultFormula && formulaJSONData.optBoolean(ckKey)) {
                    ((Formula) clValue).setResult(ckValue);
                    ((ResultFormula) clValue).setExecuted();
                } else {
                    this.setCellValue(columnRow.column, columnRow.row, ckValue);
                }
            }

            //处理insert单元格的值
            afterAppend(storeRelativeSheet(), false);
            this.recalculateCellCase();

        } catch (Exception e) {
            // Any failure is only logged, and the remaining import steps are skipped.
            FRContext.getLogger().error(e.getMessage());
        }
    }

    private void addSprData(JSONArray addArray) throws Exception {
        int index;
        for (int i = 0, len = addArray.length(); i < len; i++) {
            // addList holds the rows added, ascending: each is added again after the row it
            // followed, by that row's append button; with no button as a plain copy at column 0.
            index = addArray.getInt(i) - 1;
            // The button map is rebuilt on each pass because earlier appends move rows. appendData
            // gets is_same_style true, so each call skips the relayout left to importStashData.
            BCE_WRITE btnCell = collectInsDelBtnCell(true).get(index);
            if (btnCell != null) {
                appendData(ColumnRow.valueOf(btnCell.getColumn(), btnCell.getRow()), false, 1, true);
            } else {
                // simpleAppendData's final true means no relayout for this append either.
                simpleAppendData(ColumnRow.valueOf(0, index), false, 1, false, true);
            }
        }
    }

    /**
     * Rows map to their button cell; if a row holds several buttons of the kind asked for, the one
     * iterated last wins.
     */
    private Map<Integer, BCE_WRITE> collectInsDelBtnCell(boolean isAdd) {
        Map<Integer, BCE_WRITE> locMap = new HashMap<Integer, BCE_WRITE>();
        Iterator btnIt = this.cellIterator();
        Widget widget;
        BCE_WRITE btnCell;
        while (btnIt.hasNext()) {
            btnCell = (BCE_WRITE) btnIt.next();
            widget = btnCell.getWidget();
            if (isAdd ? widget instanceof AppendRowButton : widget instanceof DeleteRowButton) {
                locMap.put(btnCell.getRow(), btnCell);
            }
        }
        return locMap;
    }

    private void delSprData(JSONArray delArray) throws Exception {
        // Collected once, since deletions only mark and hide cells and leave them in place.
        Map<Integer, BCE_WRITE> delLocMap = collectInsDelBtnCell(false);

        int index;
        for (int i = 0, len = delArray.length(); i < len; i++) {
            // Used as the row directly, without the minus one applied to additions.
            index = delArray.getInt(i);
            BCE_WRITE delBtnCell = delLocMap.get(index);
            if (delBtnCell != null) {
                deleteData(ColumnRow.valueOf(delBtnCell.getColumn(), delBtnCell.getRow()));
            } else {
                simpleDeleteData(ColumnRow.valueOf(0, index));
            }
        }
    }

	/**
	 * 不支持读取
	 * @param reader  XML读取器
	 */
    @Override
    public void readXML(XMLableReader reader){
    	// Results are built at run time, not read from XML.
    	throw new UnsupportedOperationException();
    }

	/**
	 * 不支持写出
	 * @param writer  XML输出器
	 */
    @Override
    public void writeXML(XMLPrintWriter writer){
    	// Results cannot be written out as XML.
    	throw new UnsupportedOperationException();
    }
    
    /**
     * 调整报表适应于纸张
     * @param calculator 计算时用到
    */
	@Override
	public void shrinkToFitPaper(Calculator calculator) {
		ReportFitProcessor processor = (ReportFitProcessor)ExtraClassManager.getInstance().getSingle("ReportFitProcessor");
		
		// Without a registered fit processor the sheet is left unchanged.
		if (processor != null) {
			processor.fitResultSheet(calculator, this);
		}
	}
}
