/*
 * Runs reports in data-analysis ("view") mode. It supplies analysis versions of the factories,
 * blocks, sheets, books, executors and cell attributes, and the view page's script path, toolbars
 * and panel settings. When a sheet executor is released, two passes link the expanded cells before
 * resources are freed. The first pass attaches each box cell to its left and up parent boxes. The
 * second pass gives each BEB its son and parent BEBs and resolves its left and up lead BEBs: it
 * recurses to parents first and inherits from them, takes itself, or marks the element with
 * BoxElementBox.BEB_ERROR.
 */
package com.fr.stable;

import com.fr.base.ConfigManager;
import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.base.chart.BaseChartPainter;
import com.fr.base.present.Present;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.general.ComparatorUtils;
import com.fr.general.DeclareRecordType;
import com.fr.general.Inter;
import com.fr.general.LogConfig;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.impl.WorkBook;
import com.fr.main.workbook.AnalyRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.cell.AbstractAnalyCellElement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DynamicAttrElem;
import com.fr.report.cell.PresentValueElem;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.attribute.AnalyCellElementAttribute;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.cell.cellattr.core.attribute.OptionalAttribute;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.cell.cellattr.core.group.FunctionGrouper;
import com.fr.report.cell.cellattr.core.group.RecordGrouper;
import com.fr.report.cell.cellattr.core.group.SummaryGrouper;
import com.fr.report.core.layer.BoxCell;
import com.fr.report.core.layer.BebElement;
import com.fr.report.core.layer.ExpandSource;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.layer.ExpandCell;
import com.fr.report.core.layer.BoxCEFactory;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.block.PolyWorkSheetExecutor;
import com.fr.report.core.box.BoxElementBox;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.WorkBookExecutor;
import com.fr.report.poly.AnalyChartBlock;
import com.fr.report.poly.AnalyECBlock;
import com.fr.report.poly.PolyWorkSheet;
import com.fr.report.poly.ResultChartBlock;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.web.ToolBarManager;
import com.fr.report.web.WebView;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.report.worksheet.AnalysisRWorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.script.ExTool;
import com.fr.stable.web.Repository;
import com.fr.view.cal.AnalyPolyWorkSheetExecutor;
import com.fr.view.cal.sheet.AnalyWorkBookExecutor;
import com.fr.view.core.AnalyBoxFactory;
import com.fr.view.core.cal.BE_ANALY;
import com.fr.web.RepositoryHelper;
import com.fr.web.attr.ReportWebAttr;
import com.fr.web.core.ReportSession;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.ReportWebUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewActor extends AbstractActor {
	
	public String description() {
		return Inter.getLocText("M-Data_Analysis");
	}
	/**
	 * Box cells made by this factory are later cast to AbstractAnalyCellElement and ExpandSource
	 * in initBoxCESons, so the two must stay in step.
	 */
	public BoxCEFactory createBoxFactory() {	
		return new AnalyBoxFactory();
	}



	public ResultECBlock createResultECBlock(){
		return new AnalyECBlock();
	}
	
	/**
	 * The sheet is built over the page context's two-dimensional BEB grid, the same grid that
	 * initBEBWithActor later walks.
	 */
	public AbstractResECWorkSheet createResultECWorkSheet(PageContext context) {
		return new AnalysisRWorkSheet(context.getBe_beb_2D());
	}
	
	public OptionalAttribute cloneOptionalAttribute(OptionalAttribute attribute){
		return attribute.lightClone4Analy();
	}	
	
	/**
	 * Returns a static constant, so every call hands back the same attribute object instead of a
	 * new one.
	 */
	public CellElementAttribute createHyperCellAttr(){
		return  AnalyCellElementAttribute.NAMEHYPERLINKGROUP;
	}
	
	public CellElementAttribute createCellGUIAttr(){
		return AnalyCellElementAttribute.CELLGUIATTR;		
	}

	public CellElementAttribute createWidgetAttr(){
		return AnalyCellElementAttribute.WIDGET;
	}

	/**
	 * Wraps the formula in a ResultFormula whose transfer content is the box formula evaluated at
	 * the box's own column and row, without the content's first character. The relation flag is
	 * switched on only for that one exStatement call and then off again, so later statements run
	 * by the same ExTool do not create relations. The box then holds the wrapper as its value.
	 */
	public void buildRelation(ExTool exTool, Calculator calculator, Formula formula, Formula boxFormula, BoxCEProvider value){
		ResultFormula temp = new ResultFormula(formula);
		exTool.setCreateRelation(true);
		temp.setTransferContent(calculator.exStatement(ColumnRow.valueOf(value.getColumn(), value.getRow()), boxFormula.getContent().substring(1)));
		exTool.setCreateRelation(false);
		value.setValue(temp);
	}


	/**
	 * The cell must implement both DynamicAttrElem and PresentValueElem, or one of the casts
	 * throws ClassCastException.
	 */
	public void present(CellElement cell, Present present, Object value) {
		((DynamicAttrElem)cell).setPresent(present);
		((PresentValueElem)cell).setPresentValue(value); 
		
	}

	/**
	 * Builds the analysis executor from the sheet and the parameter map only.
	 */
	public PolyWorkSheetExecutor createPolySequenceExecutor(PolyWorkSheet pws, Map parameterMap, com.fr.report.stable.fun.Actor actor) {
		return new AnalyPolyWorkSheetExecutor(pws, parameterMap);
	}

	public ResultWorkBook createResultBook(Map map){
		return new AnalyRWorkBook(map);
	}
	
	public WorkBookExecutor createWorkBookExecutor(WorkBook wb, Map map){
		return new AnalyWorkBookExecutor(wb, map);
	}
	
	public DeclareRecordType getRecordType(){
		return DeclareRecordType.EXECUTE_TYPE_VIEW;
	}
	
	/**
	 * Whether view executions are logged is read from the current log configuration on each call,
	 * not cached.
	 */
	public boolean shouldRecord(){
		return LogConfig.getLogConfig().isRecordExe4view();
	}

	public String panelType() {
		return "view";
	}

	/**
	 * If a plugin function processor is registered, the VIEW function use is recorded before the
	 * script path is returned; without one, the path is returned unchanged.
	 */
	public String mainJavaScriptPath() {
		FunctionProcessor processor = ExtraClassManager.getInstance().getFunctionProcessor();
    	if(processor != null)
    	{
    		processor.recordFunction(ReportFunctionProcessor.VIEW);
    	}
		return "/com/fr/view/web/js/view.js";
	}

	/**
	 * Picks toolbars in three steps: those stored in the session's context workbook, then the
	 * global web view's toolbars, then one default view toolbar. The repository's session info
	 * must be a ReportSessionIDInfor. The method never returns null, because the last step always
	 * fills it.
	 */
	public ToolBarManager[] toolbarManagers(Repository repo){
		//管理员自定义工具条刷到 book 中，如果工具条被设置，则优先使用
		ToolBarManager[] toolbarManager = ReportUtils.getToolBarFromWorkBook(((ReportSessionIDInfor)RepositoryHelper.getSessionIDInfor(repo)).getContextBook(), 2);
		if(toolbarManager == null){
            ReportWebAttr coperation = (ReportWebAttr)ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class);
			if(coperation != null){
				WebView web = coperation.getWebView();
				if(web != null){
					toolbarManager = web.getToolBarManagers();
				}
			}
		}
		if(toolbarManager == null){
	        toolbarManager = new ToolBarManager[]{
	            ToolBarManager.createDefaultViewToolBar()    
	        };
		}
        return toolbarManager;
	}
	
	/**
	 * Builds on the parent's panel config. Uses the context book's web attribute unless it or its
	 * web view is null, and falls back to the global attribute. Listeners are added only when some
	 * were created, while the sort, condition and list flags are written whenever a web view
	 * exists.
	 */
	public JSONObject panelConfig(Repository repo) throws JSONException {
		JSONObject panelConfig = super.panelConfig(repo);
        ReportWebAttr coperation =((ReportSession)RepositoryHelper.getSessionIDInfor(repo)).getContextBook().getReportWebAttr();
        if(coperation == null || coperation.getWebView() == null){
            coperation = (ReportWebAttr)ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class) ;
        }
		if(coperation != null){
			WebView web = coperation.getWebView();
			if(web != null){
	            JSONArray listeners = web.createJSONListener(repo);
	            if(listeners != null){
	        		panelConfig.put("listeners", listeners);
	            }
	            panelConfig.put("isSortSelected", web.isSortFuncCheck());
	    		panelConfig.put("isConditionSelected", web.isConditionFuncCheck());
	    		panelConfig.put("isListSelected", web.isListFuncCheck());
			}

		}
		return panelConfig;
	}
	
	/**
	 * Order matters: the box son trees are built and the BEB leads resolved from the page context
	 * before releaseWithoutTableData(true) runs. The executor passed in must also be a
	 * PageContext.
	 */
	public void release(SheetExecutor executor){
		//建立box cell element的可用儿子树
		initBoxCESons((PageContext)executor);
		//给BE_BEB中的leftLeadBEB,upLeadBEB都赋值
		initBEBWithActor((PageContext)executor);
		//释放资源
		executor.releaseWithoutTableData(true);
	}
	
	/**
	 * 建立box cell element的可用儿子树
	 * @param tc transient context
	 */
	private void initBoxCESons(PageContext tc) {
		// Links every box to its left and up parent boxes as their son, and copies the analysis
		// and sort type from the template cell the box came from. The grid is indexed
		// [row][column], and rows may differ in length.
		BoxCell[][] boxes = tc.getBoxCase().getCells();
		BoxCell box;
		ExpandSource leftParent;
		ExpandSource upParent;

		int rows = boxes.length;
		for (int i = 0; i < rows; i++) {
			int columns = boxes[i].length;
			for (int j = 0; j < columns; j++) {
				box = boxes[i][j];
				// Empty slots are skipped. A merged box is handled only at its top-left cell. If a
				// box spanning columns 0 and 1 also sits at [0][1], its getColumn() is 0 there, so
				// it is linked only once.
				if (box == null)
					continue;
				//因为合并的单元格，只看其头部那个首格
				if (box.getColumn() != j || box.getRow() != i)
					continue;
				// Each cell takes the analysis and sort type of its template cell.
				if (box.getBeFrom() != null) {
					((AbstractAnalyCellElement) box).setAnalysisType(box.getBeFrom().get_ce_from().getAnalysisType());
					((AbstractAnalyCellElement) box).setSortType(box.getBeFrom().get_ce_from().getSortType());
				}
				
				leftParent = ((ExpandSource) box).getLeftPE();
				upParent = ((ExpandSource) box).getUpPE();
				
				// A box with both a left and an up parent is added as a son to each, so it can
				// appear in two son lists.
				if (leftParent != null){
					((AbstractAnalyCellElement) leftParent)
							.addSonBoxCE(((AbstractAnalyCellElement)box));
				}
				if(upParent != null){
					((AbstractAnalyCellElement) upParent)
							.addSonBoxCE(((AbstractAnalyCellElement) box));
				}
			}
		}
	}
	
	/**
	 * For every BEB in the grid, numbers its box nodes, resolves its lead BEBs and fills its son
	 * and parent BEB links. The genealogy must hold a node at every coordinate where the grid
	 * holds a BEB, since the node is used without a null check.
	 */
	public void initBEBWithActor(PageContext tc) {
		BebElement[][] BEBs = tc.getBe_beb_2D();
		BebElement bebElement;
		CellElement sonCell = null;
	 	ExpandCell gNode;
		int columns;
		int rows = BEBs.length;
		for (int row = 0; row < rows; row++) {
	        columns = BEBs[row].length;
			for (int column = 0; column < columns; column++) {
				bebElement = BEBs[row][column];
				if (bebElement == null) {
					continue;
				}
				/**
				 * 给BEB中的leftLeadBEB,upLeadBEB都赋值
				 */
				List leads = bebElement.getBoxNodes();
				if (leads != null) {
					int l_size=leads.size();
					// Each box node is told its position in this BEB's node list, for example 0, 1
					// and 2 for a list of three.
					for (int i = 0; i < l_size; i++) {
						((BE_ANALY)leads.get(i)).setBebIndex(i);
					}
				}
				// Runs before the son and parent links are set and may recurse into parent BEBs.
				// Those are then already resolved when the loop reaches them, and the early return
				// at the top of the resolver skips them.
				resolveLeadBEB4Analysis(tc, bebElement);

				/**初始化sonBEBs
				 */
				gNode = tc.getGenealogy()[bebElement.getRowIndex()][bebElement.getColumnIndex()];
				if (gNode.sons != null) {		
					int sonsSize = gNode.sons.size();
					// The son array has one slot per genealogy son. Each slot holds the BEB found
					// at that son's template cell row and column.
					bebElement.setSonBEBs(new BoxElementBox[sonsSize]);
					for (int i = 0; i < sonsSize; i++) {
						sonCell = gNode.sons.get(i).templateCellElement;
						bebElement.getSonBEBs()[i] = BEBs[sonCell.getRow()][sonCell.getColumn()];
					}
				}

				/**
				 * 初始化的时候把leftParBEB，upParBEB就塞进去了
				 */
				dealUpAndLeft(gNode, sonCell, BEBs, bebElement);
			}
		}
	}

	/**
	 * 给BEB中的leftParBEB和upParBEB赋值
	 * @param gNode
	 * @param parentCell
	 * @param BEBs
	 * @param bebElement
	 */
	private void dealUpAndLeft(ExpandCell gNode, CellElement parentCell,
			BebElement[][] BEBs, BebElement bebElement) {
		// Each parent BEB is looked up at its template cell's coordinates. The parentCell argument
		// is overwritten here before use, so the sonCell value passed in never matters.
		if (gNode.leftParent != null) {
			parentCell = gNode.leftParent.templateCellElement;
			bebElement.setLeftParBEB(BEBs[parentCell.getRow()][parentCell.getColumn()]);
		}
		if (gNode.upParent != null) {
			parentCell = gNode.upParent.templateCellElement;
			bebElement.setUpParBEB(BEBs[parentCell.getRow()][parentCell.getColumn()]);
		}
	}

	/**
	 * Returns at once when both leads are already set, which keeps each BEB from being worked out
	 * twice. A BEB with only one lead set, such as the expand-formula mark, goes through the full
	 * rules.
	 */
	private void resolveLeadBEB4Analysis(PageContext context, BebElement bebElement) {
		if (bebElement.getLeftLeadBEB() != null && bebElement.getUpLeadBEB() != null)
			return;
		
		ExpandCell gNode = context.getGenealogy()[bebElement.getRowIndex()][bebElement.getColumnIndex()];
		BebElement leftBEB = null;
		BebElement[][] BEBs = context.getBe_beb_2D();

		// The left and up parents are resolved first, so the inheritance rules below read their
		// final leads.
		if (gNode.leftParent != null) {
			leftBEB = BEBs[gNode.leftParent.templateCellElement.getRow()][gNode.leftParent.templateCellElement.getColumn()];
			//先递归一下
			resolveLeadBEB4Analysis(context, leftBEB);
		}
		BebElement upBEB = null;
		if (gNode.upParent != null) {
			upBEB = BEBs[gNode.upParent.templateCellElement.getRow()][gNode.upParent.templateCellElement.getColumn()];
			//先递归一下
			resolveLeadBEB4Analysis(context, upBEB);
		}
		
		Object expForMe = bebElement.getCellValue();
		boolean useParent = false;
		/**
		 * 1.是DSColumn:
		 *   汇总的，继承父格的引用；
		 *   重选或带参的，左引用和上引用都为自身；
		 *   其余的，按同数据集的相关列求引用。
		 * 2.扩展的程序表达式：左引用和上引用为自身，并设置其非数据列子格的引用。
		 * 3.其它：继承父格的引用。
		 */

		if (expForMe instanceof DSColumn) {
			DSColumn column = (DSColumn) expForMe;
			if (column.getGrouper() instanceof SummaryGrouper) {
				useParent = true;
			} else {
				if (column.isReselect() || column.getParameters().length > 0) {
					bebElement.setLeftLeadBEB(bebElement);
					bebElement.setUpLeadBEB(bebElement);
					return;
				}
				List groups = new ArrayList();
				List primaryKeys = new ArrayList();
				// 如果我自己是函数表达式，则去找相关的
				// 相关的定义是，数据列一样，未重选和参数的，
				// 至多只能有一个列在我之左
				getRelatedBEB(context, bebElement, column, groups, primaryKeys);
				int gsize = groups.size();
				int psize = primaryKeys.size();
				// More than one same-dataset grouped ancestor, or more than one primary-key
				// ancestor, makes both leads of this element an error.
				if (gsize > 1 || psize > 1) {
					setErrorLeadBEB(bebElement);
					return;
				}
				BebElement sameColumnGroup = gsize > 0 ? (BebElement) groups.get(0) : null;
				BebElement sameColumnPK = psize > 0 ? (BebElement) primaryKeys.get(0) : null;

				resolveRelateParBEB(context, bebElement, leftBEB, upBEB, sameColumnGroup, sameColumnPK);
				return;
			}
		} else if ((expForMe instanceof Formula) && bebElement.getLeftLeadBEB() == BoxElementBox.BEB_SELF_MARK_EXPAND_FORMULA) {
			bebElement.setLeftLeadBEB(bebElement);
			bebElement.setUpLeadBEB(bebElement);
			if (gNode.sons != null) {
				Iterator it = gNode.sons.iterator();
				while (it.hasNext()) {
					ExpandCell son = (ExpandCell) it.next();
					BebElement bebE = BEBs[son.templateCellElement.getRow()][son.templateCellElement.getColumn()];
					Object exp = son.templateCellElement.getValue();
					// Sons holding a data column or another marked formula are skipped because
					// they work out their own leads.
					if ((exp instanceof DSColumn) || (exp instanceof Formula && bebE.getLeftLeadBEB() == BoxElementBox.BEB_SELF_MARK_EXPAND_FORMULA)){
						continue;
					}
					// A son gets itself as lead only on the side where this node is its parent.
					if (son.leftParent == gNode) {
						bebE.setLeftLeadBEB(bebE);
					}
					if (son.upParent == gNode) {
						bebE.setUpLeadBEB(bebE);
					}
				}
			}
		} else {
			useParent = true;
		}
		// Example: a cell whose left parent is data column A, with leads (A, A), and whose up
		// parent is data column B, with leads (B, B). The left lead becomes A. A leads itself
		// upward, so the up lead is left alone. B leads itself leftward, so there is no error, and
		// the still-empty up lead becomes B. The result is (A, B).
		if (useParent) {
			if (leftBEB != null) {
				if (leftBEB.getCellValue() instanceof DSColumn) {
					bebElement.setLeftLeadBEB(leftBEB.getLeftLeadBEB());
					// A left parent that leads elsewhere upward passes that up lead on only if
					// none is set. A clash with a lead already set becomes BEB_ERROR.
					if (leftBEB.getUpLeadBEB() != leftBEB) {
						if (bebElement.getUpLeadBEB() == null) {
							bebElement.setUpLeadBEB(leftBEB.getUpLeadBEB());
						} else {
							bebElement.setUpLeadBEB(BoxElementBox.BEB_ERROR);
						}
					}
				} else {
					if (bebElement.getLeftLeadBEB() == null) {
						bebElement.setLeftLeadBEB(bebElement);
					}
				}
			} else {
				bebElement.setLeftLeadBEB(bebElement);
			}
			if (upBEB != null) {
				if (upBEB.getCellValue() instanceof DSColumn) {
					if (bebElement.getLeftLeadBEB() == null) {
						bebElement.setLeftLeadBEB(upBEB.getLeftLeadBEB());
					} else if (upBEB.getLeftLeadBEB() != upBEB) {
						bebElement.setLeftLeadBEB(BoxElementBox.BEB_ERROR);
					}
					if (bebElement.getUpLeadBEB() == null) {
						bebElement.setUpLeadBEB(upBEB.getUpLeadBEB());
					} else if (upBEB.getUpLeadBEB() != upBEB) {
						bebElement.setUpLeadBEB(BoxElementBox.BEB_ERROR);
					}

				} else {
					if (bebElement.getUpLeadBEB() == null) {
						bebElement.setUpLeadBEB(bebElement);
					}
				}
			} else {
				if (bebElement.getUpLeadBEB() == null) {
					bebElement.setUpLeadBEB(bebElement);
				}
			}
		}
	}

	/**
	 * 收集相关DSColumn的BEB。
	 * 对于同expression的BEB，至多有一个在我之左。
	 */
	private void getRelatedBEB(PageContext tc, BebElement bebToCal, DSColumn column,
			List groups, List primaryKeys) {
		// Walks every ancestor through both the left and up parent links, up to cells with no
		// parents, and sorts the matching data columns into the two lists.
		ExpandCell gNode = tc.getGenealogy()[bebToCal.getRowIndex()][bebToCal.getColumnIndex()];
		if (gNode.leftParent != null) {
			getRelatedBEB(tc, gNode.leftParent, column, groups, primaryKeys);
		}
		if (gNode.upParent != null) {
			getRelatedBEB(tc, gNode.upParent, column, groups, primaryKeys);
		}
	}

	/**
	 * Tests the ancestor's template value, then continues upward from the ancestor's BEB.
	 */
	private void getRelatedBEB(PageContext tc, ExpandCell gNode, DSColumn column,
			List groups, List primaryKeys) {
		CellElement templateCell = gNode.templateCellElement;
		Object exp = templateCell.getValue();
		BebElement beb = tc.getBe_beb_2D()[templateCell.getRow()][templateCell.getColumn()];	
		
		if (exp instanceof DSColumn) {
			dealDSColumn((DSColumn) exp, gNode, column, groups, primaryKeys, beb);
		}
		getRelatedBEB(tc, beb, column, groups, primaryKeys);
	}
	
	/**
	 * 处理每一个DSColumn
	 * @param exp
	 * @param gNode
	 * @param column
	 * @param groups
	 * @param primaryKeys
	 * @param beb1
	 */
	private void dealDSColumn(DSColumn exp, ExpandCell gNode, DSColumn column,
			List groups, List primaryKeys, BebElement beb1) {
		// Only columns from the same dataset name count, and never reselected or parameterized
		// ones. Of those, only a non-custom FunctionGrouper with divide mode 1 is collected.
		// Expand direction 2 is ignored, 1 goes to primaryKeys and any other value goes to groups.
		// A cell with no expand attribute uses a fresh CellExpandAttr's default direction.
		if (!ComparatorUtils.equals(column.getDSName(), exp.getDSName())) {
			return;
		}
		if (exp.isReselect() || exp.getParameters().length > 0) {
			return;
		}
		RecordGrouper g = exp.getGrouper();
		if (g instanceof FunctionGrouper && (!((FunctionGrouper) g).isCustom()) && ((FunctionGrouper) g).getDivideMode() == 1) {
			CellExpandAttr exAttr = gNode.templateCellElement.getCellExpandAttr();
			if (exAttr == null) {
                exAttr = new CellExpandAttr();
            }
            if (exAttr.getDirection() == 2) {
                return;
            } else if (exAttr.getDirection() == 1) {
                primaryKeys.add(beb1);
            } else {
                groups.add(beb1);
            }
        }
    }

	private void setErrorLeadBEB(BebElement bebElement) {
		bebElement.setUpLeadBEB(BoxElementBox.BEB_ERROR);
		bebElement.setLeftLeadBEB(BoxElementBox.BEB_ERROR);
	}

	/**
	 * If the check fails, me has already been set to error. If the pair gave no lead on either
	 * side, the pair itself becomes the left-related lead. It adds to the left count only when it
	 * has no left parent, since checkLeadBEB already counted that case.
	 */
	private void dealLeftRelated(PageContext context, BebElement me,
			BebElement meLeftBEB, BebElement meUpBEB, BebElement pairLeftBEB,
			BebElement pairUpBEB, BoxElementBox[] leftRelatedBEBs, int[] count) {
		if (!checkLeadBEB(context, me, meLeftBEB, pairLeftBEB, count, leftRelatedBEBs)) {
			return;
		}
		if (leftRelatedBEBs[0] == null && leftRelatedBEBs[1] == null) {
			leftRelatedBEBs[0] = pairLeftBEB;
			if (!hasParent(context, pairLeftBEB, true)) {
				count[0]++;
			}
		}
	}
	
	private void dealUpRelated(PageContext context, BebElement me,
			BebElement meLeftBEB, BebElement meUpBEB, BebElement pairLeftBEB,
			BebElement pairUpBEB, BoxElementBox[] relatedBEBs, int[] count) {
		if (!checkLeadBEB(context, me, meUpBEB, pairUpBEB, count, relatedBEBs)) {
			return;
		}
		if (relatedBEBs[0] == null && relatedBEBs[1] == null) {
			relatedBEBs[1] = pairUpBEB;
			if (!hasParent(context, pairUpBEB, false)) {
				count[1]++;
			}
		}
	}

	/**
	 * count[0] and count[1] count the sources for the left and up lead. With no pair on a side,
	 * this element's own parent on that side counts once. Example: pairLeft is null and meLeft
	 * exists, so count[0] is 1. pairUp has an up lead X other than itself, so count[1] is 1 and
	 * the up lead becomes X. Any count above 1 is an error.
	 */
	private void resolveRelateParBEB(PageContext context, BebElement me,
			BebElement meLeftBEB, BebElement meUpBEB, BebElement pairLeftBEB,
			BebElement pairUpBEB) {
		BoxElementBox[] leftRelatedBEBs, upRelatedBEBs;
		int count[] = new int[2];
		leftRelatedBEBs = new BoxElementBox[2];
		if (pairLeftBEB != null) {
			dealLeftRelated(context, me, meLeftBEB, meUpBEB, pairLeftBEB, pairUpBEB, leftRelatedBEBs, count);
		} else {
			if (meLeftBEB != null) {
				count[0]++;
			}
		}

		upRelatedBEBs = new BoxElementBox[2];
		if (pairUpBEB != null) {
			dealUpRelated(context, me, meLeftBEB, meUpBEB, pairLeftBEB, pairUpBEB, upRelatedBEBs, count);
		} else {
			if (meUpBEB != null) {
				count[1]++;
			}
		}

		if (count[0] > 1 || count[1] > 1) {
			setErrorLeadBEB(me);
			return;
		}
		doLeftAndUpBeb(leftRelatedBEBs, upRelatedBEBs, me);
	}

	/**
	 * On each side, the lead found from the left pair wins over one from the up pair, and with
	 * neither the element leads itself. Index 0 holds left leads and index 1 holds up leads.
	 */
	private void doLeftAndUpBeb(BoxElementBox[] leftRelatedBEBs,
			BoxElementBox[] upRelatedBEBs, BebElement me) {
		if (leftRelatedBEBs[1] != null) {
			me.setUpLeadBEB(leftRelatedBEBs[1]);
		} else if (upRelatedBEBs[1] != null) {
			me.setUpLeadBEB(upRelatedBEBs[1]);
		} else {
			me.setUpLeadBEB(me);
		}

		if (leftRelatedBEBs[0] != null) {
			me.setLeftLeadBEB(leftRelatedBEBs[0]);
		} else if (upRelatedBEBs[0] != null) {
			me.setLeftLeadBEB(upRelatedBEBs[0]);
		} else {
			me.setLeftLeadBEB(me);
		}
	}

	/**
	 * 只检查了分组列和枚举列的错误以及是否有左父或上父。
	 * @param context
	 * @param me
	 * @param related
	 * @param count
	 * @param reBEBs
	 */
	private boolean checkLeadBEB(PageContext context, BebElement me, BebElement meRelated,
			BebElement related, int count[], BoxElementBox reBEBs[]) {
		// An error lead on the related BEB marks me as an error and stops the check. A related BEB
		// that leads elsewhere contributes that lead and one count. One that leads itself still
		// counts if it has a parent on that side. An error found on the up side returns after the
		// left count has already been raised.
		if (related.getLeftLeadBEB() == BoxElementBox.BEB_ERROR) {
			setErrorLeadBEB(me);
			return false;
		}

		if (related.getLeftLeadBEB() != related) {
			reBEBs[0] = related.getLeftLeadBEB();
			count[0]++;
		} else if (hasParent(context, related, true)) {
			count[0]++;
		}

		if (related.getUpLeadBEB() == BoxElementBox.BEB_ERROR) {
			setErrorLeadBEB(me);
			return false;
		}

		if (related.getUpLeadBEB() != related) {
			reBEBs[1] = related.getUpLeadBEB();
			count[1]++;
		} else if (hasParent(context, related, false)) {
			count[1]++;
		}
		return true;
	}

	/**
	 * The side is chosen by the flag: true checks the left parent, false checks the up parent,
	 * using the genealogy node at the BEB's coordinates.
	 */
	private boolean hasParent(PageContext context, BebElement bebToChk, boolean left) {
		ExpandCell gNode = context.getGenealogy()[bebToChk.getRowIndex()][bebToChk.getColumnIndex()];
		return checkUpAndLeft(left, gNode);
	}

	/**
	 * 判断是否有上父或左父
	 * @param left
	 * @param gNode
	 * @return
	 */
	private boolean checkUpAndLeft(boolean left, ExpandCell gNode) {
		return (left && gNode.leftParent != null)
				|| (!left && gNode.upParent != null);
	}
	
	public ResultChartBlock getChartBlock4Ploy(BaseChartPainter chartPainter){
		return new AnalyChartBlock(chartPainter);
	}
	

	/**
	 * Reports that poly-sheet execution is supported in this mode, the path served by the poly
	 * executor made above.
	 */
	public boolean supportPolyExecute() {
		return true;
	}
	
	public Map<String, Object> createContext4Tpl(HttpServletRequest request, ReportSessionIDInfor rsii) {
		return ReportWebUtils.context4PageTpl(request, rsii);
	}
	
	/**
	 * 创建为移动端适配的ReportWebAttr
	 * @param request
	 * @param rsii 
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject createReportWebAttr4Mobile(HttpServletRequest request, ReportSessionIDInfor rsii) throws JSONException{
        return null;
	}

	@Override
	public boolean considerBuildRelation() {
		return true;
	}

}
