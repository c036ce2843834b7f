package com.fr.report.core.layer;
import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.Parameter;
import com.fr.base.Style;
import com.fr.base.SynchronizedLiveDataModelUtils;
import com.fr.base.TemplateUtils;
import com.fr.base.Utils;
import com.fr.base.chart.BaseChart;
import com.fr.base.chart.BaseChartCollection;
import com.fr.base.chart.BaseChartGlyph;
import com.fr.base.chart.BaseChartPainter;
import com.fr.base.chart.chartdata.BaseReportDefinition;
import com.fr.base.chart.chartdata.BaseTableDefinition;
import com.fr.base.chart.chartdata.ChartData;
import com.fr.base.chart.chartdata.TopDefinitionProvider;
import com.fr.base.core.KV;
import com.fr.base.headerfooter.FormulaHFElement;
import com.fr.base.headerfooter.HFElement;
import com.fr.base.headerfooter.ImageHFElement;
import com.fr.base.present.Present;
import com.fr.cache.list.IntList;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.data.TableDataSource;
import com.fr.data.impl.AbstractDBDataModel;
import com.fr.data.impl.Group;
import com.fr.data.impl.GroupColumnMap;
import com.fr.data.impl.GroupList;
import com.fr.data.impl.Grouper;
import com.fr.data.impl.RowsDataModel;
import com.fr.data.util.function.CurrentContextDataSetFunction;
import com.fr.form.FormElementCaseProvider;
import com.fr.form.ui.Widget;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.general.Inter;
import com.fr.general.PageCalObj;
import com.fr.general.PageCalRelationRuntimeException;
import com.fr.general.RegistEditionException;
import com.fr.general.VT4FR;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataColumn;
import com.fr.general.data.TableDataException;
import com.fr.js.NameJavaScriptGroup;
import com.fr.page.ReportHFProvider;
import com.fr.plugin.ExtraClassManager;
import com.fr.privilege.PrivilegeManager;
import com.fr.privilege.finegrain.CellPrivilegeControl;
import com.fr.privilege.finegrain.ColumnRowPrivilegeControl;
import com.fr.privilege.finegrain.FloatPrivilegeControl;
import com.fr.privilege.finegrain.PrivilegeControl;
import com.fr.privilege.finegrain.WorkSheetPrivilegeControl;
import com.fr.report.BEBSingleRowJobProvider;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.ReportHelper;
import com.fr.report.block.ResultBlock;
import com.fr.report.cell.AbstractCellElement;
import com.fr.report.cell.Cell;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellElementValueConverter;
import com.fr.report.cell.CellHelper;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.WidgetAttrElem;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.core.ResultSubReport;
import com.fr.report.cell.cellattr.core.RichText;
import com.fr.report.cell.cellattr.core.SubReport;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.cell.cellattr.core.attribute.OptionalAttribute;
import com.fr.report.cell.cellattr.core.attribute.SharedOptionalAttribute;
import com.fr.report.cell.cellattr.core.group.ConditionGroup;
import com.fr.report.cell.cellattr.core.group.CustomGrouper;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.cell.cellattr.core.group.FunctionGrouper;
import com.fr.report.cell.cellattr.core.group.RecordGrouper;
import com.fr.report.cell.cellattr.highlight.AbstractHighlight;
import com.fr.report.cell.cellattr.highlight.Highlight;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;
import com.fr.report.cell.painter.BiasTextPainter;
import com.fr.report.cellcase.CellCase;
import com.fr.report.cellcase.CellElementCaseHelper;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.SheetUtils;
import com.fr.report.core.block.BlockSequenceExecutor;
import com.fr.report.core.box.BoxElementBox;
import com.fr.report.core.layer.form.FormECSequenceExecutor;
import com.fr.report.core.reserve.ExecuteParameterMapNameSpace;
import com.fr.report.core.sheet.SequenceExecutor;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.fun.CellValueProvider;
import com.fr.report.poly.PolyECBlock;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.WorkSheetAttr;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.report.worksheet.FormElementCase;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.report.worksheet.WorkSheet;
import com.fr.report.xml.Calculable;
import com.fr.script.Calculator;
import com.fr.script.CalculatorMap;
import com.fr.script.CurrentValueNameSpace;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.DeathCycleException;
import com.fr.stable.ListSet;
import com.fr.stable.Primitive;
import com.fr.stable.ReportFunctionProcessor;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.monitor.MemoryAlarmException;
import com.fr.stable.monitor.MemoryHelper;
import com.fr.stable.script.Atom;
import com.fr.stable.script.CRAddress;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowLiteral;
import com.fr.stable.script.ColumnRowLocation;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.ExTool;
import com.fr.stable.script.Expression;
import com.fr.stable.script.LocationDim;
import com.fr.stable.script.NameSpace;
import com.fr.stable.script.Node;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.third.antlr.ANTLRException;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 页级关键类：报表模板会被扩展为结果报表
 */
public class PageContext extends SheetExecutor {

     /**
     * 此对象表示了格子之间的关系。
     */
    private ExpandCell[][] genealogy;
    /**
     * Relation-node elements indexed [row][col] like the template; each holds the BoxRelationNodes
     * created for that template cell. init_be_beb_2D fills one per genealogy entry and
     * expandBlockElements attaches more. releaseWithoutTableData(false) drops the array; with true
     * it is kept.
     */
    private BebElement[][] bebCells;


    /**
     * Template being expanded. Its row and column counts size genealogy, bebCells and mergedFlags.
     * For privileges, buildGenealogyAndCheckSheetExecuteSequence changes its cell values and
     * styles, its column widths and row heights, and its float elements, so execution alters the
     * template object itself. Set to null on release.
     */
    private TemplateElementCase elementCase;
    /**
     * Template report handed to initCalculator; null for form element cases. processCells reads
     * the shrink-to-fit mode from its settings, and buildResultBlock uses it for headers, footers
     * and the data source.
     */
    private TemplateReport report;

    //行列，也就是扩展基本单元数组的大小
    private int rowCount, columnCount;
    //包括浮动模板元素
    private int floatRowCount;
    /**
     * Column bound that resolveColumnIndex uses past the template; floatRowCount plays the same
     * part for rows. prepareExecution sets both from float elements, never below the template
     * counts. Without float elements both stay 0, and resolveIndex's search beyond the template
     * then runs no iterations.
     */
    private int currentIndex;


    //单元格是否合并标记数组。
    private boolean[][] mergedFlags;


    /**
     * 当前的类工厂。
     */
    private BoxCEFactory boxFactory;
    //运行的时候产生的一个真实的CellCase
    private PageSource boxCase;
    //父的sheet执行顺序队列
    private SheetSequenceExecutor sequenceExecutor;

    /**
     * Set only by the poly-block constructor; prepareExecution then checks the block execute order
     * against the BIL references collected from formulas.
     */
    private BlockSequenceExecutor blockExecutor;

    /**
     * Set only by the constructor that takes it; getSheetName also reads the element-case name
     * from it for cell chart IDs.
     */
    private FormECSequenceExecutor formECSequenceExecutor;

    /**
     * Map handed out by getWrite_relation_map; releaseWithoutTableData(false) sets it to null, so
     * a caller must fetch it before release.
     */
    private Map cache = new HashMap<>();
    /**
     * Fixed once at class load by the static block; when false, resolveCellsAt throws
     * RegistEditionException for any reference that names a left or up location.
     */
    private static boolean advancedFormulaEnabled = true;
    /**
     * Template coordinates whose computeCellValues call is still running; meeting one again means
     * a dependency cycle. resolveCellsAt also skips computing a cell found here. A coordinate
     * leaves the set when its computation ends, and mergedFlags then marks it done.
     */
    private Set<ColumnRow> cellSet = new HashSet<ColumnRow>(); // 已经计算过的CellElement的columnrow
    //存储已经读取的数据模型.以避免相同的Name读取多次。
    private Map<String, List<Map<String, Object>>> dataModelCache = new HashMap<String, List<Map<String, Object>>>();
    /**
     * Joins a dataset name to the position of its parameter map in dataModelCache to form a
     * liveDataModelMap key; e.g. dataset "s" with its second parameter set gives "s" + separator +
     * "1".
     */
    private static final String separator = "_$_"; // 分隔符
    
    
    static {
        // Both the license check and feature support must pass; the field is static, so every
        // context in the JVM shares the result.
        advancedFormulaEnabled = VT4FR.isLicAvailable(StableUtils.getBytes()) && VT4FR.ADVANCED_FORMULA.support();

    }

    /**
     * 扩展工具类。
     */
    private ExTool exTool = new ExpandTool(this);


    /**
     * Attribute key under which the calculator holds this context; computeCellValues and
     * resolveCellsAt read it back and pass it to cc_ce_array. The four keys are bare Objects, so
     * only identity matches them and they cannot clash with another key.
     */
    private static final Object executorKey = new Object();
    /**
     * Key for the LinkedList used as a stack of expand sources under evaluation. current_cc_PE
     * reads its last entry. Sorting, conditions and renderCell push a box before evaluation and
     * take it off afterwards.
     */
    private static final Object LIST_KEY = new Object();
    /**
     * Key for the HashSet passed to cc_ce_array; it is a different set from the cellSet field.
     */
    private static final Object cellSetKey = new Object();
    /**
     * Key for a map from relation node to int[] data rows; dealWithBENormal and dealWithSubReport
     * read a node's rows from it when building their extended box. The key is public, so code
     * outside this class can reach the same map through the calculator.
     */
    public static final Object BE_CC_ROWS_MAP = new Object();


	/**
	 * Row-axis helper: indexes come from BoxRelationNode.getRowIndex. Because reversed is true,
	 * getCell swaps its arguments and filler nodes hang from the new box as left parent.
	 * distributeByDirection hands it the cells with expand direction 0.
	 */
	final PageHelpers ROW_HELPER = new PageHelpers(
			CellHelper.ROW_LEAD_Helper, CellElementCaseHelper.ROW_LEAD_HELPER, BoundsHelper.ROW, PageMapper.ROW,true) {

		public int getIndex(BoxRelationNode be, int columnOrRow,
				PageSource boxCase) {
			return be.getRowIndex(columnOrRow, boxCase);

		}
	};

	/**
	 * Column-axis helper: indexes come from getColumnIndex, reversed is false, and it receives the
	 * cells with expand direction 1.
	 */
	private final PageHelpers colHelper = new PageHelpers(
			CellHelper.COL_LEAD_HELPER, CellElementCaseHelper.COL_LEAD_HELPER,
			BoundsHelper.COLUMN, PageMapper.COLUMN,false) {

		public int getIndex(BoxRelationNode be, int columnOrRow,
				PageSource boxCase) {
			return be.getColumnIndex(columnOrRow, boxCase);
		}
	};


    /**
     * Row source with CellSource's default behaviour.
     */
    public CellSource xsource = new CellSource();

    /**
     * Row source that narrows a data model to the rows of the current expansion. It checks, in
     * order, a RowsDataModel attribute on the same model, then the top expand source as a box,
     * then as a relation node; with none of these it falls back to CellSource's default.
     */
    public CellSource nsource = new CellSource() {
        @Override
        public int[] sourceRows(DataModel dm) {
            ExpandSource PE_e = current_cc_PE();
            //union的出来的东西也用此逻辑
            if (((RowsDataModel)calculator.getAttribute(RowsDataModel.class) != null) && (dm == ((RowsDataModel)calculator.getAttribute(RowsDataModel.class)).getDataModel())) {
                return ((RowsDataModel)calculator.getAttribute(RowsDataModel.class)).getRows();
            } else if (PE_e instanceof BoxCell) {
                return cc_ce_source((BoxCell)PE_e, dm);
            } else if (PE_e != null) {
                return cc_be_source((BoxRelationNode)PE_e, dm);
            }
            return super.sourceRows(dm);
        }
    };

    public ExpandCell[][] getGenealogy() {
        return genealogy;
    }

    /**
     * Returns the live array, not a copy, so changes through it affect layout and formula
     * resolution.
     */
    public BebElement[][] getBe_beb_2D() {
        return bebCells;
    }

    public BoxCEFactory getBoxFactory(){
        return boxFactory;
    }

    public Map getWrite_relation_map() {
        return cache;
    }

    public PageSource getBoxCase() {
        return boxCase;
    }

    public SheetSequenceExecutor getSheetSequenceExecutor() {
        return sequenceExecutor;
    }

    public BlockSequenceExecutor getBlockSequenceExecutor() {
        return blockExecutor;
    }

    public FormECSequenceExecutor getFormECSequenceExecutor() {
        return formECSequenceExecutor;
    }

    public TemplateElementCase getElementCase() {
        return elementCase;
    }

	public ExTool getEx_tool() {
		return exTool;
	}
    
    /**
     * Same as the three-argument constructor with no sheet executor, so no execute order is
     * checked.
     */
    public PageContext(WorkSheet elementCase, Map<String, Object> parameters) {
        this(elementCase, parameters, null);
    }

    /**
     * Uses the worksheet's book as the table data source. The ElementCase attribute is set after
     * initCalculator because initCalculator replaces the calculator.
     */
    protected PageContext(WorkSheet elementCase, Map<String, Object> parameters, SheetSequenceExecutor e) {
        super(parameters);
        initCalculator(elementCase, parameters, elementCase.getBook());
        this.elementCase = elementCase;
        this.sequenceExecutor = e;
        calculator.setAttribute(ElementCase.class, elementCase);
    }

    /**
     * The template report and the Report attribute stay null for a form element case; the data
     * source comes from the caller.
     */
    public PageContext(FormElementCase elementCase, Map<String, Object> parameters, SheetSequenceExecutor e, TableDataSource dataSource) {
        super(parameters);
        initCalculator(null, parameters, dataSource);
        this.elementCase = elementCase;
        this.sequenceExecutor = e;
        calculator.setAttribute(ElementCase.class, elementCase);
    }

    /**
     * Form case run by a FormECSequenceExecutor; prepareExecution checks the execute order through
     * it with the BIL list.
     */
    public PageContext(FormElementCase elementCase, Map<String, Object> parameters, FormECSequenceExecutor e, TableDataSource dataSource) {
        super(parameters);
        initCalculator(null, parameters, dataSource);
        this.elementCase = elementCase;
        this.formECSequenceExecutor = e;
        calculator.setAttribute(ElementCase.class, elementCase);
    }

    public PageContext(WorkSheet elementCase, Map<String, Object> parameters, SheetSequenceExecutor e, TableDataSource dataSource) {
        super(parameters);
        initCalculator(elementCase, parameters, dataSource);
        this.elementCase = elementCase;
        this.sequenceExecutor = e;
        calculator.setAttribute(ElementCase.class, elementCase);
    }

    /**
     * The element case is a block of the given report, and the report's book serves as the data
     * source.
     */
    public PageContext(TemplateReport report, PolyECBlock elementCase, Map<String, Object> parameters, BlockSequenceExecutor blockSequenceExecutor) {
        super(parameters);
        initCalculator(report, parameters, report.getBook());
        this.elementCase = elementCase;
        this.blockExecutor = blockSequenceExecutor;
        calculator.setAttribute(ElementCase.class, elementCase);
    }

    /**
     * Builds a new calculator for this context, discarding any earlier one. The first argument
     * serves both as the report field and as the Report attribute.
     */
    private void initCalculator(TemplateReport elementCase, Map<String, Object> parameters, TableDataSource dataSource) {
        this.report = elementCase;
        calculator = Calculator.createCalculator();
        // The locale value is cast to String, so a non-String value throws ClassCastException.
        if(parameters.containsKey("fr_locale")) {
            calculator.set("__locale__", StableUtils.createLocale((String)parameters.get("fr_locale")));
        }
        calculator.setAttribute(Report.class, elementCase);

        calculator.setAttribute(TableDataSource.class, dataSource);
        calculator.setAttribute(executorKey, this);
       
        // Fresh shared objects for this run: the cell set, the expand stack, the node-to-rows map
        // and the current dataset-name list.
        calculator.setAttribute(cellSetKey, new HashSet<>());
        calculator.setAttribute(LIST_KEY, new LinkedList<>());
        calculator.setAttribute(BE_CC_ROWS_MAP, new HashMap<>());
        calculator.setAttribute(CurrentContextDataSetFunction.CUR_DSNAME, new LinkedList<>());
        // Shares the inherited liveDataModelMap, which getDataModelByParameters also fills.
        calculator.setAttribute(SynchronizedLiveDataModelUtils.CUR_LIVE_RS, liveDataModelMap);
        // PageNameSpace is pushed before the parameter namespace.
        calculator.pushNameSpace(new PageNameSpace(this));
        calculator.pushNameSpace(ExecuteParameterMapNameSpace.create(parameters));
        try {
            // Sets a JVM-wide property that makes java.util.Arrays use the legacy merge sort for
            // objects; any failure, such as a SecurityException, is ignored.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        } catch (Throwable e) {
        }
    }

    //扩展报表主操作
    public ResultECReport execute(Actor otherExecuteAction) {
        // Memory is checked around the expansion. On an alarm checkMemory releases this context
        // and rethrows, so no report is built.
        checkMemory();
        long startTime = execute4Expand(otherExecuteAction);
        checkMemory();
        return execute4ECReport(otherExecuteAction, startTime);
    }

    @Override
    public long execute4Expand(Actor otherExecuteAction) {
        // Returns the start time so finishExecution can log the elapsed time.
        long start = System.currentTimeMillis();
        executeSheet(otherExecuteAction);
        return start;
    }

    @Override
    public ResultBlock execute4Poly(Actor otherExecuteAction, long startTime) {
        // Must follow execute4Expand, which creates boxCase; elementCase must be a PolyECBlock
        // here.
        ResultECBlock resultBlock = boxCase.createResultBlock((PolyECBlock) elementCase, otherExecuteAction);
        finishExecution(otherExecuteAction, startTime);
        return resultBlock;
    }

    /**
     * Runs only prepareExecution, without sorting or layout, then walks the relation tree of the
     * top-left template cell to feed jobs. The finally block releases table data and working state
     * even when a job throws.
     */
    public void execute4SimpleCal(Actor otherExecuteAction, BEBSingleRowJobProvider polyJobProvider) throws Exception {
        prepareSimpleExecution(otherExecuteAction);

        try {
            // The nodes of cell (0,0) are the roots, and the job array gets one slot per template
            // column of row 0; three columns give jobParams of length 3.
            executeJobs(bebCells[0][0].getBoxNodes(), bebCells[0].length, polyJobProvider, new Object[bebCells[0].length]);
        } finally {
            releaseTableData();
            this.releaseWithoutTableData(false);
        }
    }

    /**
     * For each box of each root node, slot 0 gets its value (the formula result for a formula).
     * With one column each value is a job. Otherwise the box's left-son nodes fill the later
     * slots, so a job runs once for each full path of values.
     */
    private void executeJobs(List<BoxRelationNode> be_list, int length, BEBSingleRowJobProvider polyJobProvider, Object[] jobParams) throws Exception{
        for (int i = 0, size1 = be_list.size(); i < size1; i++) {
            BoxRelationNode beb = be_list.get(i);
            for (int j = 0, size2 = beb.boxCEList.size(); j < size2; j++) {
                BoxCell dce = beb.boxCEList.get(j);
                Object cellValue = getCellValue(dce);

                jobParams[0] = cellValue;
                if (length == 1) {
                    // A NULL value ends the whole walk, not just this box.
                    if(jobParams[0] == Primitive.NULL){
                        return;
                    }
                    polyJobProvider.doJob(jobParams);
                } else {
                	if(dce.getLeftSonBes() != null){
	                    // A NULL parent whose only child node holds a single box also ends the
	                    // walk; this is the shape left when nothing was expanded.
	                    if (jobParams[0] == Primitive.NULL && dce.getLeftSonBes().size() == 1 && ((BoxRelationNode) dce.getLeftSonBes().get(0)).boxCEList.size() == 1) {
	                        return;
	                    }
	                    executeChildJobs(dce.getLeftSonBes(), 1, length, polyJobProvider, jobParams);
                	}
                }
            }
        }
    }

    /**
     * Fills slot start from each box of each child node. end is exclusive, so the job runs once
     * slot end-1 is filled. The same array is reused for every job, so a provider that keeps it
     * sees later values overwrite it.
     */
    private void executeChildJobs(List son_be_list, int start, int end, BEBSingleRowJobProvider polyJobProvider, Object[] jobParams) throws Exception {
        for (int i = 0; i < son_be_list.size(); i++) {
            BoxRelationNode beb = (BoxRelationNode) son_be_list.get(i);
            for (int j = 0, size2 = beb.boxCEList.size(); j < size2; j++) {
                BoxCell dce = beb.boxCEList.get(j);
                Object cellValue = getCellValue(dce);
                jobParams[start] = cellValue;
                if (end == start + 1) {
                    polyJobProvider.doJob(jobParams);
                } else {
                	if(dce.getLeftSonBes() != null){
                		executeChildJobs(dce.getLeftSonBes(), start + 1, end, polyJobProvider, jobParams);
                	}
                }
            }
        }
    }

    /**
     * 获取单元格的值,当是函数时返回运算结果
     */
    private Object getCellValue(BoxCell dce) {
        // A Formula is replaced by its stored result, which can be null if the formula was never
        // evaluated.
        Object cellValue = dce.getValue();
        if (dce.getValue() instanceof Formula) {
            cellValue = ((Formula) cellValue).getResult();
        }
        return cellValue;
    }

    @Override
    protected ResultECReport execute4ECReport(Actor otherExecuteAction, long startTime) {
        // Builds the result report before checking worksheet privileges. When the worksheet is
        // invisible for the current roles, null is returned, but the result was still built and
        // finishExecution has still run.
        ResultECReport resultReport = boxCase.createResultReport((WorkSheet) elementCase, otherExecuteAction);
        String[] roles = PrivilegeManager.getRoleFromCalculator(calculator);

        WorkSheetPrivilegeControl workSheetPrivilegeControl = ((WorkSheet) elementCase).getWorkSheetPrivilegeControl();
        finishExecution(otherExecuteAction, startTime);
        
		recordPrivilegeFunction(workSheetPrivilegeControl);

        return workSheetPrivilegeControl.checkInvisible(roles) ? null : resultReport;
    }

    @Override
    public ResultECReport execute4FormElementCase(Actor otherExecuteAction, long startTime) {
        // The actor makes the result sheet and the template is copied into it without its cell
        // case; buildFormSheet then fills it from boxCase. A clone failure becomes an unchecked
        // exception.
        AbstractResECWorkSheet targetFormEC = otherExecuteAction.createResultECWorkSheet(this);

        try {
            ((FormElementCase) elementCase).cloneWithoutCellCase(targetFormEC);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        AbstractResECWorkSheet resultReport = boxCase.buildFormSheet(targetFormEC, (FormElementCase) elementCase, otherExecuteAction);

        finishExecution(otherExecuteAction, startTime);

        return resultReport;
    }

    /* 准备\初始化执行环境 */
    private boolean prepareExecution(Actor otherExecuteAction, List<TemplateCellElement> leadExpandList) {
        // Order matters. First come the factory and default parents, then the genealogy (which
        // also applies privileges and collects SIL and BIL references). Then the grid sizes, the
        // relation-node grid, the execute-order checks and the optional precalculation, and last
        // every cell's boxes. Cells with a sort order are added to leadExpandList, and the return
        // value is the second precalculation flag.
        this.boxFactory = otherExecuteAction.createBoxFactory();

        // Must come before the genealogy is built, because that step reads each cell's left and up
        // parent coordinates from its expand attribute.
        SheetUtils.calculateDefaultParent(this.elementCase);

        // Slot 0 holds SIL references, checked by a sheet executor; slot 1 holds BIL references,
        // checked by block and form executors.
        List[] reorder = buildGenealogyAndCheckSheetExecuteSequence();
        List be_array_relation = reorder[0];
        List polyBebCells = reorder[1];

        // 找到最大的行列
        rowCount = elementCase.getRowCount();
        columnCount = elementCase.getColumnCount();
        Iterator iterator = elementCase.floatIterator();
        while (iterator.hasNext()) {
            FloatElement fe = (FloatElement) iterator.next();
            Object[] arr = ReportHelper.calculateLastColumnAndRowOfFloatElement(elementCase, fe);
            // Float elements may reach past the template grid; their last column and row plus one
            // raise the bounds resolveIndex uses beyond the template.
            this.currentIndex = Math.max(columnCount, ((Point) arr[0]).x + 1);
            this.floatRowCount = Math.max(rowCount, ((Point) arr[0]).y + 1);
            checkMemory();
        }
        // 创建be_beb二维数组
        init_be_beb_2D();
        // 创建合并标记数组
        mergedFlags = new boolean[rowCount][columnCount];

        if (sequenceExecutor != null) {
            sequenceExecutor.checkTargetExecuteSequence(be_array_relation, this);
        }
        if (blockExecutor != null) {
            blockExecutor.checkTargetExecuteSequence(polyBebCells, this);
        }
        if(formECSequenceExecutor != null){
        	formECSequenceExecutor.checkTargetExecuteSequence(polyBebCells, this);
        }

        // preFlag[0] true means precalculation already filled the data columns; it is passed to
        // computeCellValues as widget, which then skips the relation refresh.
        boolean[] preFlag=tryPreCalculate(otherExecuteAction);
        iterator = elementCase.cellIterator();
        while (iterator.hasNext()) {
            checkMemory();
            TemplateCellElement cellElement_n = (TemplateCellElement) iterator.next();
            // Collected in iteration order; executeSheet sorts them last first.
            if (hasSortOrder(cellElement_n)) {
                leadExpandList.add(cellElement_n);
            }
            computeCellValues(cellElement_n, preFlag[0]);
        }
        // executeSheet passes this to processRelations as the flag that puts every cell at depth
        // 0.
        return preFlag[1];

    }

    /**
     * Creates a relation-node element for every genealogy entry. createExpandNode memoizes through
     * bebCells, so a parent reached through several children is built once and before them.
     */
    void init_be_beb_2D() {
        this.bebCells = new BebElement[elementCase.getRowCount()][elementCase.getColumnCount()];
        int expandCells_length = genealogy.length;
        int ngc_i_length = 0;
        for (int i = 0; i < expandCells_length; i++) {
            ExpandCell[] ngc_i = genealogy[i];
            ngc_i_length = ngc_i.length;
            for (int j = 0; j < ngc_i_length; j++) {
                // 每8个元素检查一次内存
                if ((j & 7) == 0) {
                    checkMemory();
                }
                ExpandCell ngcij = ngc_i[j];
                // Null entries, where there is no template cell, return at once.
                createExpandNode(ngcij);
            }
        }
    }

    /**
     * Registers the context with SynchronizedLiveDataModelUtils and discards the collected sort
     * cells.
     */
    private void prepareSimpleExecution(Actor otherExecuteAction) {
        SynchronizedLiveDataModelUtils.put(this);
        prepareExecution(otherExecuteAction, new ArrayList<TemplateCellElement>(8));
    }

    private void executeSheet(Actor otherExecuteAction) {
        SynchronizedLiveDataModelUtils.put(this);

        FRContext.getLogger().info(Inter.getLocText("INFO-Start_Executing_Report"));

        List<TemplateCellElement> currentExpandList = new ArrayList<TemplateCellElement>(8);
        /* 准备\初始化执行环境 */
        boolean flag=prepareExecution(otherExecuteAction, currentExpandList);

        //设置cellcase对单元格执行扩展。
        for(int i = currentExpandList.size() - 1; i >= 0; i--){
            // Sorting runs after every cell is computed, so each sort formula sees the final box
            // values.
            sortExpandedCells(currentExpandList.get(i));
        }

        Object final_be_array_relation = null;

        // Starts as an identity grid the size of the template; the row and column helpers insert
        // rows and columns as they place boxes.
        boxCase = new PageSource(rowCount, columnCount);
        processRelations(boxCase, flag);
    }

    /**
     * 尝试对二维存在的单元格进行简单预计算
     * @param otherExecuteAction
     * @return  第一个值表示是否已预计算，第二个值表示是否按行逐条写入
     */
    private boolean[] tryPreCalculate(Actor otherExecuteAction) {
        // Returns {false,false} unless every check passes. The actor must allow precalculation and
        // there must be no float elements. Non-data cells may hold no formula or chart and may not
        // expand, and the data cells must pass groupCellElement. On success it returns isSQL,
        // whose first slot is true.
        boolean[] dynamicSQL={false,false};
        if(!otherExecuteAction.willPreCalculate()){
            return dynamicSQL;
        }
        boolean isSQL[]={false,false};
        Iterator cellIte = elementCase.cellIterator();
        // Any float element cancels precalculation.
        if(elementCase.floatIterator().hasNext()){
            return dynamicSQL;
        }
        ArrayList<RecordGrouper> rgList = new ArrayList<RecordGrouper>();
        ArrayList<TableDataColumn> dsColumnList = new ArrayList<TableDataColumn>();

        //判断能否一次性写入数组:grouper不能为CustomGrouper
        //dscolumn顺序排着并且不能为公式计算值
        int[] rcPoint = new int[]{-1,-1}; //数据列布局起始点
        // Column of the previous data cell, checked for adjacency in groupCellElement.
        int last_column=-1;
        String dsName = "";
        while(cellIte.hasNext()){
            TemplateCellElement cel = (TemplateCellElement)cellIte.next();
            Object val = cel.getValue();
            if(!(cel.getValue() instanceof DSColumn)){
                if((val instanceof Formula)||(val instanceof BaseChartCollection)){
                    //不能有公式计算值和图表
                    return dynamicSQL;
                }
                // A non-data cell may only have no expand attribute or direction NONE.
                if(cel.getCellExpandAttr()!=null&&cel.getCellExpandAttr().getDirection()!= CellExpandAttr.NONE){
                    return dynamicSQL;
                }
                continue;
            }

            // An empty name means the cell broke a rule, so precalculation is abandoned.
            dsName=groupCellElement(cel,rcPoint,last_column,dsName,isSQL,rgList,dsColumnList,(DSColumn)val);
            if(StringUtils.isEmpty(dsName)){
               return dynamicSQL;
            }
            last_column = cel.getColumn();
        }
        // No data cell was found.
        if(rcPoint[0]==-1||StringUtils.isEmpty(dsName)){
            return dynamicSQL;
        }
        // Index of the last column before the first grouper that is not a FunctionGrouper. It
        // stays -1 both when every grouper is a FunctionGrouper and when column 0 already is not
        // one. For example, [Function, Function, Record] gives 1, and [Record, ...] gives -1.
        int notSql=-1;
        int columnsCount=dsColumnList.size();
        isSQL[0]=true;

        // The dataset is loaded here; an empty model or no data columns cancels precalculation.
        DataModel dm=__s_name2ResultSet(dsName);
        if(dm== DataModel.EMPTY_DATAMODEL||columnsCount==0){
            return dynamicSQL;
        }
        int[] columnIndexes = new int[columnsCount];
        RecordGrouper[] groupers=new RecordGrouper[columnsCount];
        boolean[] containRownumFlagPerRGNode=new boolean[columnsCount];
        for (int i = 0; i < columnsCount; i++) {
            TableDataColumn tdc = dsColumnList.get(i);
            columnIndexes[i] = tdc.getColumnIndex(dm,calculator);
            RecordGrouper rg=rgList.get(i);
            groupers[i]=rg;
            // Only a FunctionGrouper can set the flag, true for divide mode 1; other groupers
            // leave it false.
            if(rg instanceof FunctionGrouper){
                containRownumFlagPerRGNode[i]=((FunctionGrouper) rg).getDivideMode()== 1;
            }else{
                //记录第一个非function分组之前的列
                if(notSql==-1){
                    notSql=i-1;
                }
            }
        }
        // Every column must share the first column's flag.
        boolean oneWriteFlag=true;
        boolean containRowNUmInFuncGrouper=containRownumFlagPerRGNode[0];
        for(int i=1;i<containRownumFlagPerRGNode.length;i++){
            if(containRownumFlagPerRGNode[i]!=containRownumFlagPerRGNode[0]){
                oneWriteFlag=false;
                break;
            }
        }
        //可一次性读入：各分组方式一致且是数据库数据
        if(!oneWriteFlag||(!(dm instanceof AbstractDBDataModel))){
            // fillGroupedCells casts to AbstractDBDataModel, so other model types are refused
            // here.
            return dynamicSQL;
        }
        // A true flag writes every model row as a box in each column; otherwise rows are grouped
        // column by column.
        try{
            if (containRowNUmInFuncGrouper) {
                dynamicSQL[1]=containRowNUmInFuncGrouper;
                fillCcRowsByModel(dm, rcPoint, columnIndexes);
            } else {
                fillGroupedCells(dm, columnIndexes, notSql, groupers,rcPoint);
            }
        }catch(Exception e){
            // Any failure returns dynamicSQL; boxes already written stay in place.
            return dynamicSQL;
        }

        return isSQL;
    }


    /**
     *
     * @param te 当前cellelement
     * @param rcPoint 待写入数据的位置
     * @param last_column   上个cellelemnt的列索引
     * @param curDsName 当前数据集名称
     * @param isSQL     预计算结果标记
     * @param rgList    grouper数组
     * @param dsColumnList  TableDataColumn数组
     * @param dc    当前DSColumn
     * @return 当前数据集名称
     */
    private String groupCellElement(TemplateCellElement te, int rcPoint[], int last_column, String curDsName, boolean[] isSQL, ArrayList<RecordGrouper> rgList, ArrayList<TableDataColumn> dsColumnList, DSColumn dc){
        // Checks one data cell against the precalculation rules and records its grouper and
        // column. Returns the dataset name, or "" on any rule break, which makes tryPreCalculate
        // give up.
        if(hasBlockingExpand(te.getCellExpandAttr())){ //表格扩展不能自定义左父格或上父格
            return "";
        }
        // The first data cell fixes the row and the start column.
        if(rcPoint[0] == -1){ //拿第一个索引确定位置
            rcPoint[0] = te.getRow();
            rcPoint[1] = te.getColumn();
        }else{
            // Each later data cell must be in the same row, one column from the previous data
            // cell; after C3, only B3 or D3 passes.
            if(rcPoint[0] != te.getRow() || Math.abs(te.getColumn()-last_column)!=1){ //必须同行连续列
                return "";
            }
        }

        // A data column with extra attributes is refused.
        if(dc.isAttrNotEmpty()){return "";}

        // All data cells must name the same dataset; the first one fixes it.
        if(StringUtils.isEmpty(curDsName)){
            curDsName=dc.getDSName();
        }else{
            if(!ComparatorUtils.equals(curDsName, dc.getDSName())){
                return "";
            }
        }
        RecordGrouper rg = dc.getGrouper();
        // Custom groupers, custom function groupers and function groupers whose divide mode is not
        // 0 are refused.
        if(rg instanceof  CustomGrouper){
            return "";
        }
        if(rg instanceof FunctionGrouper){
            FunctionGrouper fg=(FunctionGrouper)rg;
            if(fg.isCustom()){
                return "";
            }
            if(fg.getDivideMode() != 0){
                return "";
            }
        }
        // The grouper is added before the duplicate-name check; a refusal cancels the whole
        // precalculation, so the extra entry is never read.
        rgList.add(rg);
        int sizeForColumnCheck = dsColumnList.size();
        for (int i = 0; i < sizeForColumnCheck; i++) {
            // Two data cells naming the same column are refused.
            if (ComparatorUtils.equals(TableDataColumn.getColumnName(dsColumnList.get(i)), TableDataColumn.getColumnName(dc.getColumn()))) {
                return "";   //防止有两列名字相同
            }
        }
        dsColumnList.add(dc.getColumn());
        return curDsName;
    }

    private boolean hasBlockingExpand(CellExpandAttr cellExpandAttr){
        // True when the cell expands left to right or has a non-default left or up parent.
        return cellExpandAttr != null && ((cellExpandAttr.getDirection() == CellExpandAttr.LEFT_TO_RIGHT) || !cellExpandAttr.isLeftParentDefault() || !cellExpandAttr.isUpParentDefault());
    }


    private void fillCcRowsByModel(DataModel dm, int rcPoint[], int[] columnIndexes){
        // If the row count cannot be read, the error is logged and no boxes are created.
        int rowCount = 0;
        try {
            rowCount = dm.getRowCount();
        } catch (TableDataException e) {
            FRContext.getLogger().error(e.getMessage());
        }

        for (int i = 0, size = columnIndexes.length; i < size; i++) {
            // Data cell i sits at column rcPoint[1]+i of row rcPoint[0]; its first relation node
            // receives one box per model row.
            List be_list = getGridCell(ColumnRow.valueOf(i + rcPoint[1], rcPoint[0]), false).getBoxNodes();
            int rowForContent = rowCount;
            List new_children = new ArrayList();
            for (int row = 0; row < rowForContent; row++) {

                int row_ = row + rcPoint[0];
                int[] row_for_ce = {row_};
                try {
                    Object value_ = dm.getValueAt(row, columnIndexes[i]);
                    // A value that cannot be read is skipped, so that column ends up with fewer
                    // boxes.
                    new_children.add(boxFactory.createBoxCEExtend(row_for_ce, value_, (BoxRelationNode) be_list.get(0)));
                } catch (TableDataException e) {
                    //do nothing
                }
            }
            ((BoxRelationNode) be_list.get(0)).cc_ce_array(new_children);
        }
    }

    private void fillGroupedCells(DataModel dm, int[] columnIndexes, int notSql, Grouper[] groupers, int rcPoint[]){
        // The model returns one GroupColumnMap per data column, keyed by the path of parent group
        // values.
        AbstractDBDataModel adm = (AbstractDBDataModel) dm;

        Object[] groupListArray = null;
        try {
            groupListArray = adm.iterateResultSet4Group(columnIndexes, notSql, groupers);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }

        // The first column looks up its groups under the empty key.
        List srcKeyForNext = new ArrayList();
        srcKeyForNext.add("");
        //按数据列循环
        for (int i = 0; i < groupListArray.length; i++) {
            // The key at position srcLen belongs to the relation node at the same position in
            // be_list.
            List be_list = getGridCell(ColumnRow.valueOf(i + rcPoint[1], rcPoint[0]), false).getBoxNodes();
            GroupColumnMap columnMap = (GroupColumnMap) groupListArray[i];
            List nexSourceKeys = new ArrayList();
            for (int srcLen = 0; srcLen < srcKeyForNext.size(); srcLen++) {
                String sourceKey = (String) srcKeyForNext.get(srcLen);
                GroupList groupList = columnMap.get(sourceKey);

                // A node with no groups under its key gets no boxes here.
                if (groupList == null) {
                    continue;
                }
                //每次组织新key（根据最新分组的内容）
                List groups = groupList.getG();
                List new_children = new ArrayList();
                //按结果集内分组结果集循环
                for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
                    Group group = (Group) groups.get(groupIndex);
                    String newKey = group.getValue().toString();
                    IntList rows = group.getArray();
                    // Group rows may be null and are passed on as null.
                    int[] row_for_ce = rows == null ? null : rows.toArray();

                    new_children.add(boxFactory.createBoxCEExtend(row_for_ce, group.getValue(), (BoxRelationNode) be_list.get(srcLen)));
                    // Columns up to notSql (or every column when notSql is -1) append their group
                    // value, after its length and ':', to the key, so the next column looks up only
                    // the groups under this parent. Example: key "" with group "A" gives "1:A",
                    // then group "x" gives "1:A1:x". Later columns pass the key on unchanged.
                    if(notSql==-1 || i<=notSql){
                        nexSourceKeys.add(sourceKey + newKey.length() + ':' + newKey);
                    }else{
                        nexSourceKeys.add(sourceKey);
                    }
                }
                ((BoxRelationNode) be_list.get(srcLen)).cc_ce_array(new_children);
            }
            //没有扩展出任何数据时，写入一个空值
            if (nexSourceKeys.size() == 0) {
                // When a column produced no keys, each of its nodes gets one NULL box with no
                // rows, so the next column still has a parent box.
                int size = be_list.size();
                for (int ii = 0; ii < size; ii++) {
                    List new_children = new ArrayList();
                    new_children.add(boxFactory.createBoxCEExtend(new int[0], Primitive.NULL, (BoxRelationNode) be_list.get(ii)));
                    ((BoxRelationNode) be_list.get(ii)).cc_ce_array(new_children);
                }
            }
            srcKeyForNext=nexSourceKeys;
            // Refreshing relations creates the child nodes that the next column's be_list reads.
            refresh_be_array_relation(be_list);
        }
    }

    private void finishExecution(Actor otherExecuteAction, long startTime) {
        // Table data is released before the actor's own release.
        releaseTableData();
        otherExecuteAction.release(this);
        long endTime = System.currentTimeMillis();
        FRContext.getLogger().info(Inter.getLocText("INFO-End_Executing_Report") + "\t" + Inter.getLocText("INFO-Time_Taken") + ":" + (endTime - startTime) + "ms!");
    }

    /**
     * 释放没有数据关联的部分
     */
    @Override
    public void releaseWithoutTableData(boolean pageAdded) {
        // Drops references so the context can be reclaimed. With pageAdded false it also unhooks
        // every box from its relation node and drops bebCells and cache; with true those stay.
        // checkMemory calls this on a memory alarm.
        elementCase = null;
        calculator = null;
        parameterMap = null;
        
        genealogy = null;
        mergedFlags = null;
        if (!pageAdded && boxCase != null) {
	        int len = boxCase.cells.length;
	        for (int i=0; i<len; i++) {
	        	for (int j=0, len2=boxCase.cells[i].length; j<len2; j++) {
	        		BoxCell bc = boxCase.cells[i][j];
	        		if (bc == null)
	        			continue;
	        		// A spanned box fills several slots; only the slot at its own row and column
	        		// unhooks it, so each box is handled once.
	        		if (bc.getColumn() == j && bc.getRow() == i) {
		        		bc.setBeFrom(null);
		        		bc.setLeftSonBe(null);
	        		}
	        	}
	        }
	        bebCells = null;
	        cache = null;
        }
        // The remaining fields are cleared in every case.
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
        // Builds one ExpandCell per template cell at genealogy[row][column] and returns the SIL
        // and BIL references found in formulas. Column, row and float privileges are applied
        // first. Then each cell's own privilege may blank it or swap its value before its formula
        // is parsed.
        genealogy = new  ExpandCell[elementCase.getRowCount()][elementCase.getColumnCount()];
        Set<CellElement> store = new HashSet<CellElement>();
        Iterator cellIt = elementCase.cellIterator();
        
        List SILList1 = new ArrayList();//Simple Iteration List
        List BILList1 = new ArrayList();//Block Iteration List
    	
        int i = 0;
        
        // The current user's roles come from the calculator.
        String[] ua = PrivilegeManager.getRoleFromCalculator(calculator);
        applyPrivilegeControl(ua);
        while(cellIt.hasNext()){
            TemplateCellElement tce = (TemplateCellElement)cellIt.next();
            if(tce != null){//做检查
            	CellPrivilegeControl privilege = tce.getCellPrivilegeControl();
                
            	// Hidden cells are emptied and restyled, and their formula is not scanned for
            	// SIL/BIL. They still enter the genealogy through buildGenealogyNode below.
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
	                // A role-specific value replaces the template value in place.
	                if(newValue!=null)  tce.setValue(newValue);
	                // VALUE
	                Object o = tce.getValue();
	                if(o instanceof Formula) {
	                    Expression ex;
	                    try {
	                        // A parse failure is logged and the cell still enters the genealogy.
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
            
    		// Called for every cell; a null element returns null.
    		buildGenealogyNode(tce, store);
    		
    		//每8个元素检查一下内存使用情况
            if ((i++&0x0007)==0) {
            	// i++ is a post-increment, so memory is checked at i = 0, 8, 16 and so on.
            	checkMemory();
            }
        }
        
        return new List[] {SILList1, BILList1};
    }


	private void applyPrivilegeControl(String[] ua) {
		// Row and column privileges are applied first, then floats are removed.
		applyColumnRowPrivileges(ua);
		removeInvisibleFloatElements(ua);
	}


	private void applyColumnRowPrivileges(String[] ua) {
		// Hidden columns and rows get zero size rather than being removed, so template indexes
		// stay the same.
		int cc = elementCase.getColumnCount();
		for (int i=0; i<cc; i++) {
			ColumnRowPrivilegeControl p = elementCase.getColumnPrivilegeControl(i);
			if (p.checkInvisible(ua)) {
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
		// Records only non-empty controls, and only when a function processor is registered.
		FunctionProcessor processor = ExtraClassManager.getInstance().getFunctionProcessor();
		if (!p.isEmpty() && processor != null) {
			processor.recordFunction(FunctionProcessor.PRIVILEGE_CONTROL);
		}
	}


	private void removeInvisibleFloatElements(String[] ua) {
		Iterator it = elementCase.floatIterator();
		// Names are gathered first and removed after the loop, so the float iterator is not
		// changed while it runs.
		List<String> floatList = new ArrayList<String>();
		while(it.hasNext()) {
			FloatElement floatEl = (FloatElement) it.next();
			FloatPrivilegeControl p = floatEl.getFloatPrivilegeControl();
			if (p.checkInvisible(ua)) {
				floatList.add(floatEl.getName());
			}
			
			recordPrivilegeFunction(p);
		}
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
		// Returns the memoized node when one exists; otherwise builds the parents first, then this
		// node. store holds the cells on the current recursion path, and a cell met again on it is
		// a cycle. If A1's left parent is B1 and B1's left parent is A1, A1 is reached twice.
		if(tce==null) return null;
		if(genealogy[tce.getRow()][tce.getColumn()]!=null){
		    return genealogy[tce.getRow()][tce.getColumn()];
		}
		
        //检测循环依赖
        if (store.contains(tce))  {
       	 	 // Adding the cell again leaves the set unchanged; the exception text lists every cell
       	 	 // on the path.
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
		    // A parent coordinate with no template cell yields a null parent.
		    leftParent = buildGenealogyNode(left, store);
		} 
		
		ExpandCell upParent = null;
		if(up_cr != null){
           TemplateCellElement up = elementCase.getTemplateCellElement(up_cr.column, up_cr.row);
           upParent = buildGenealogyNode(up, store);
        }
		
		// Stored only after both parents exist, so the memo check above never returns a half-built
		// node.
		ExpandCell node = new ExpandCell(tce, leftParent, upParent);
		genealogy[tce.getRow()][tce.getColumn()] = node;
		
        // store holds only the cells on the current recursion path. Removing the cell here lets a
        // parent shared by two branches be reached again without a false cycle; the genealogy
        // check at the top of this method then returns it.
        store.remove(tce);
        
        // The node is appended to each parent's sons; when one cell is both left and up parent,
        // the node appears there twice.
        if(leftParent != null){
         	 if(leftParent.sons == null){
         	 	leftParent.sons = new ArrayList<ExpandCell>();
         	 }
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
		// Returns the memoized element, or builds both parents first. It then creates this cell's
		// first relation node under the parents' first nodes and links it into their sonBeList
		// slots. The slot is the node's position in the parent's sons list.
		if(en == null) return null;
	
		TemplateCellElement tce = en.templateCellElement;
		
		BebElement box = bebCells[tce.getRow()][tce.getColumn()];

		if (box != null)
			return box;
		
		BoxRelationNode left = null;
		BoxRelationNode up = null;

		int leftSlot = -1;
		int upSlot = -1;
		
		//父亲
		if (en.leftParent != null) {
			left = (BoxRelationNode) createExpandNode(en.leftParent).getBoxNodes().get(0);
			// indexOf for the left parent and lastIndexOf for the up parent. If one cell is both
			// parents, the node sits in sons twice (the left entry first), so the two links go to
			// different slots.
			leftSlot = en.leftParent.sons.indexOf(en);
		}
			
		if (en.upParent != null) {
			up = (BoxRelationNode) createExpandNode(en.upParent).getBoxNodes().get(0);
			upSlot = en.upParent.sons.lastIndexOf(en);
		}
			
		BoxRelationNode be = boxFactory.createBE(left, up);
		
		List beList = new ArrayList();
		beList.add(be);
		
		box = bebCells[tce.getRow()][tce.getColumn()] = new BebElement(beList, tce);
		box.bindElementCase(elementCase);
		
		// sonBeList is sized by the number of template children and filled as each child is
		// created; cells without children keep null.
		if (en.sons != null) {
			be.sonBeList = new BoxRelationNode[en.sons.size()];
		}
		
		if (left != null) {
			left.sonBeList[leftSlot] = be;
		} 
	
        if (up != null) {         
        	up.sonBeList[upSlot] = be;
		} 	
        
		return box;
	}
	
    /**
     * 公式计算
     * @param tce    TemplateCellElement
     */
    private void computeCellValues(TemplateCellElement tce, boolean widget) {
        // Computes a template cell's boxes once. Plugins rewrite the value, and parameters from
        // highlight and data-column conditions are refreshed. Both parents are computed first so
        // their boxes exist. Each relation node then evaluates its boxes and, unless widget is
        // true, relations are refreshed for the child nodes.
        if(tce == null) return;
        
        if (mergedFlags[tce.getRow()][tce.getColumn()]) return;
        
        // Each registered CellValueProvider gets the previous one's output; the template cell's
        // value is replaced, not copied.
        for (CellValueProvider ee : (Set<CellValueProvider>) (Set) ExtraReportClassManager.getInstance().getArray("CellValueProvider")) {
        	tce.setValue(ee.process(tce.getValue(), calculator));
        }
     
        ColumnRow cr = ColumnRow.valueOf(tce.getColumn(), tce.getRow());
        // A coordinate already in progress means the cell depends on itself; it is added so the
        // exception lists it too.
        if(cellSet.contains(cr)) {
        	cellSet.add(cr);
        	throw new DeathCycleException(Inter.getLocText("NS_exception_deathCircle") + cellSet);
        }
        cellSet.add(cr);//记录
        List parameters = new ArrayList();
        collectElementParameters(tce, parameters);
        applyParameters(parameters);//应用参数赋值
        parameters.clear();
    	ExpandCell en =  genealogy[tce.getRow()][tce.getColumn()];
    	// Recursion to the parents; mergedFlags stops repeats and cellSet catches cycles.
    	if (en != null && en.leftParent != null) {
     		computeCellValues(en.leftParent.templateCellElement, widget);
     	}
     	
    	if (en != null && en.upParent != null) {
     		computeCellValues(en.upParent.templateCellElement, widget);
    	}

    	// getGridCell with false returns an empty element for a cell that has none, so the loop
    	// then runs zero times.
    	List boxNodes =  this.getGridCell(cr, false).getBoxNodes();
    	
    	Set cellSetLocal = (Set)calculator.getAttribute(cellSetKey);
    	LinkedList ll = (LinkedList)calculator.getAttribute(LIST_KEY);
		PageContext ct = (PageContext)calculator.getAttribute(executorKey);
		
    	int size = boxNodes.size();
    	
    	for (int i = 0; i < size; i++) {
    		// Checks memory at i = 0 and every 4096 nodes after.
    		if ((i & 0x0fff) == 0) {//每搜索4096个box，检查一下内存
    			checkMemory();
    		}
    			 
    		((BoxRelationNode)boxNodes.get(i)).cc_ce_array(calculator, cellSetLocal, ll, ct);
    	}
    	
    	// widget true means precalculation already filled these nodes, so their relations are not
    	// refreshed here.
    	if (!widget) {
    		refresh_be_array_relation(boxNodes);
    	}
    	// Leave the in-progress set before marking the cell done. The mergedFlags check at the
    	// start of this method then skips any later request for this cell.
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
    	// Takes the column first but indexes the array row first.
    	return genealogy[row][col];
    }

    /**
     * 元素排序
     * @param tce   TemplateCellElement
     */
    private void sortExpandedCells(TemplateCellElement tce) {

        if(tce == null) return;
        CellExpandAttr cea = tce.getCellExpandAttr();
        // A leading "=" is removed; a blank formula means no sort.
        String sortFormula = cea.getSortFormula();
        if(sortFormula != null && sortFormula.startsWith("=")){
            sortFormula = sortFormula.substring(1);        
        }
        if (StringUtils.isBlank(sortFormula)) {
        	return;
        }
        
        // Each relation node of the cell is sorted on its own; nodes with one box or none are
        // skipped.
        List containBoxCellList = getGridCellAt(tce.getColumn(), tce.getRow(), false).getBoxNodes();
        if(containBoxCellList.isEmpty()) {
        	return;
        }
        
        int size = containBoxCellList.size();
        
        for (int i = 0; i < size; i++) {
        	
            BoxRelationNode boxEntity = (BoxRelationNode) containBoxCellList.get(i);
            List boxCellList = boxEntity.boxCEList;
            if(boxCellList == null || boxCellList.size() <= 1) {
            	continue;
            }
           
            SortKey array[] = new SortKey[boxCellList.size()];
            LinkedList ll = (LinkedList)calculator.getAttribute(LIST_KEY);
            CurrentValueNameSpace cvns = new CurrentValueNameSpace(null);
            // One CurrentValueNameSpace per node; its current value is switched for each box
            // before evaluation.
            calculator.pushNameSpace(cvns);
            int llsize = boxCellList.size();
            for (int k = 0; k < llsize; k++) {
                
                Object key = null;
                // The box is pushed on the expand stack so the formula resolves relative to it,
                // and is popped afterwards.
                ll.add(boxCellList.get(k));
                cvns.setCurrentValue(((BoxCell)boxCellList.get(k)).getValue());
                try{
                    key = calculator.evalValue(sortFormula);
                }catch(UtilEvalError e){
                    String message = "error happens at After-Expand.sort"+
                                   "\n" + "formula expression is "+ sortFormula
                                   + "\n" + "error message is " + e.getMessage();
                    FRContext.getLogger().error(message, e);
                }
                ll.removeLast();//清空
                
                array[k] = new SortKey( (BoxCell)boxCellList.get(k), key);
            }
            calculator.removeNameSpace(cvns);
            // Arrays.sort on objects is stable, so boxes with equal keys keep their order.
            Arrays.sort(array, new SortComparator(cea.getOrder()));

            // Sorted boxes are written back and renumbered from 1, so the box sorted first gets
            // result index 1.
            for (int k = 0, s = array.length; k < s; k++) {
                boxCellList.set(k, array[k].getBoxCell());
                ( (BoxCell)boxCellList.get(k)).mark_result_index(k + 1);
            }
        }

    }
    
    /**
     * Any non-zero order counts as a sort.
     */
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
    	// Builds the boxes of one data-column node. It picks the data model, narrows the rows to
    	// those of the parent boxes, and lets the template group, filter and sort them. It makes
    	// one box per group, or one NULL box with no rows when there are no groups.
    	Object[] objs = dealWithDsName(template.getDSName());
        String dsName = (String)objs[0];
        
        DataModel rs = (DataModel)objs[1];
        // dealWithDsName may already supply a model; otherwise a non-reselect column first
        // inherits the model from a parent that uses the same dataset name.
        if (rs == null) {
        	if(!template.isReselect()) {
        		//如果是不是最原始的 ds ，则根据 be 关系找到它的上层 rs
        		rs = cc_be_source_resultset(be, dsName);
        	}
            //如果不存在上层的rs，则根据dsName从mode中找到相应的数据集
            if(rs == null){
            	// With parameters, the model is loaded once per distinct parameter set and cached;
            	// otherwise it is loaded by name.
            	if (template.getParameters().length > 0) {
            		rs = getDataModelByParameters(dsName, template.getParameters());
            	} else {
            		rs = __s_name2ResultSet(dsName);
            	}
            }
            
        }
        
        int columnCount = 0; 
        try {
			// A model whose column count cannot be read stops the whole expansion with an
			// unchecked exception.
			columnCount = rs.getColumnCount();
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
		
        int withinCol = template.getColumn().getColumnIndex(rs, calculator);
        int[] formalIndex;
		// An index below -1 or past the last column gives no source rows, and the node then
		// records no source.
		if (withinCol < -1 || withinCol >= columnCount) {
			formalIndex = new int[0];
		} else {
			formalIndex = getSourceRowIndices(be, rs, template);
	        // Recording the source lets child data columns on the same dataset inherit the model
	        // and rows.
	        be.setSourceDSName(dsName);
	        be.setSourceResultSet(rs);
		}

        com.fr.report.cell.cellattr.core.group.Group[] xcGrouArray = template.dealwith_condition_group_sort_select_result(rs, withinCol, formalIndex, calculator);
        
        int size = xcGrouArray.length;
        List<BoxCell> rectList = new ArrayList<BoxCell>();
        // No groups gives a single NULL box, so children still have a parent.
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
        
    	// On a memory alarm the context's working state is released before the exception
    	// propagates, which ends the expansion.
    	try {
			MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
		} catch (MemoryAlarmException e) {
			this.releaseWithoutTableData(false);
			throw e;
		}
    }
        
    /**
     * Evaluates parameter formulas, then reuses a model already loaded with an equal parameter
     * map, or loads and caches a new one. For dataset "s", {a=1} is stored at list index 0 under
     * key "s" + separator + "0", and {a=2} gets index 1. {a=1} again reuses index 0.
     */
    private DataModel getDataModelByParameters(String dsName, Parameter[] ps) {

        //如果相等，就用原来的rs;否则，用新的参数读新的rs;
    	Map<String, Object> paraMap = new HashMap<String, Object>();
        for (int i = 0, size = ps.length; i < size; i++) {
        	Object paraV = ps[i].getValue();
        	if (paraV instanceof Formula) {
        		try {
        			// substring(1) drops the leading "=" of the formula content; on error the
        			// message is logged and the parameter keeps the Formula object.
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
        // Map equality decides reuse, so parameter maps with equal entries share one model.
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
    	// Searches the left and up parent chains for a box whose node's source dataset has this
    	// name. A single hit is returned. With hits on both sides, the template cell's direction
    	// decides: top-to-bottom takes the left side, left-to-right the up side, and anything else
    	// gives null.
    	if(be == null || childDsName == null) return null;
    	
    	DataModel fatherRs = getDataModelFromParent((BoxCell)be.leftCell, childDsName);
    	DataModel mothersRs = getDataModelFromParent((BoxCell)be.upCell, childDsName);

    	if(fatherRs == null && mothersRs == null) {
    		return null;
    	}else if(fatherRs == null) {
    		return mothersRs;
    	}else if(mothersRs == null) {
    		return fatherRs;
    	}else {
    		
    	    if((be.get_ce_from().getCellExpandAttr() != null)
    	            && (be.get_ce_from().getCellExpandAttr().getDirection() == CellExpandAttr.TOP_TO_BOTTOM)) {
    	    	return fatherRs;
    	    }else if((be.get_ce_from().getCellExpandAttr() != null)
    	            && (be.get_ce_from().getCellExpandAttr().getDirection() == CellExpandAttr.LEFT_TO_RIGHT)) {
    	    	return mothersRs;
    	    }
    	}
    	return null;
    }

    private DataModel getDataModelFromParent(BoxCell parent, String childDsName) {
    	
    	DataModel fatherRs = null;
    	
        if(parent == null || childDsName == null) return null;
        // Only ValueBoxCell parents carry a source; any other parent type ends the search.
        if (!(parent instanceof ValueBoxCell)) {
            return null;
        }
 
        // A matching name returns that node's model; otherwise the search climbs on from that
        // node.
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
        // Reselect columns use every row 0..n-1 of the model; others take their rows from the
        // parent boxes through cc_be_source. Errors and null give an empty array.
        if(rs == null){
            return new int[0];
        }

        int[] formalIndexs = null;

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


    protected List<BoxCell> dealWithBENormal(BoxRelationNode cur, Object result) {
        // Evaluates a normal cell value for node cur and turns it into boxes. Formulas evaluate
        // with the current column-row set to the template cell. A cross-page dependency becomes
        // PageCalObj.MARK, and an evaluation error leaves the value null after logging.
        if (result instanceof Formula) {
            Formula formula = (Formula) result;
            String defaultV = formula.getContent();
            Object v = null;
            try {
                calculator.setCurrentColumnRow(cur.getColumnRowFrom());
                v = calculator.evalValue(defaultV.substring(1));
            } catch (PageCalRelationRuntimeException rte) {
                v = PageCalObj.MARK;
            } catch (UtilEvalError ee) {
                String error = "error happens at calculating formula\n" + "cell is " + cur.get_ce_from() + "\n" + "formula expression is " + defaultV + "\n" + "error message is " + ee.getMessage();
                FRContext.getLogger().error(error);
            }

            // An array result marks the node's element as an expand formula and is spread into
            // boxes below.
            if (v instanceof FArray) {
                result = v;
                cur.getBEB().leftLeadBEB = BoxElementBox.BEB_SELF_MARK_EXPAND_FORMULA;

            } else if (formula.isReserveInResult()
                    || formula.isReserveOnWriteOrAnaly()
                    || v == PageCalObj.MARK) {
                // Formulas kept in results, kept for write or analysis, or marked are cloned so
                // the template formula is untouched, and the clone carries the computed result.
                try {
                    formula = (Formula) formula.clone();
                    formula.setResult(v);
                    result = formula;
                } catch (CloneNotSupportedException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                    result = v;
                }
            } else {
                result = v;
            }
        } else if (result instanceof RichText) {
            // Rich text is rendered as a template against the calculator.
            result = TemplateUtils.rederExtendTpl(calculator, result.toString());
        } else if (result instanceof Calculable) {
            result = ((Calculable) result).result(calculator);
        }

        //类似"=cell(classify[column-1])默认展开这种FArray
        if (result instanceof FArray) {
            FArray farray = (FArray) result;
            List BEList = cur.boxCEList;
            //如果还没计算就是个NULL
            int len = farray.length();
            // First evaluation: one box per array element, or one NULL box for an empty array.
            if (BEList == null) {
                List ret = new ArrayList(len);
                for (int i = 0; i < len; i++) {
                    ret.add(boxFactory.createBoxCE(farray.elementAt(i),
                            cur));
                }

                //如果一个都没有, 塞就一个NULL对象好了。
                if (ret.size() == 0) {
                    ret.add(boxFactory.createBoxCE(Primitive.NULL,
                            cur));
                }

                return ret;
            } else {
                //规模大小没变，更新一下
                int preLen = BEList.size();
                // On re-evaluation with the same length, values are updated in place. With a
                // different length, only the first box takes element 0 and its rows are cleared;
                // the other boxes are left as they were.
                if (preLen == len) {
                    for (int i = 0; i < preLen; i++) {
                        ((BoxCell) BEList.get(i)).setValue(farray.elementAt(i));
                    }
                } else {
                    //明显匹配不下，大于1个的情况直接算作一个。
                    if (preLen > 0 && len > 0) {
                        ((BoxCell) BEList.get(0)).setValue(farray.elementAt(0));
                        ((ValueBoxCell) BEList.get(0)).setRows(new int[0]);
                    }
                }
            }
            return BEList;
        } else if ((result instanceof Formula)) {
            // A kept formula becomes one extended box whose rows come from BE_CC_ROWS_MAP for this
            // node, or null when the node has no entry.
            Map beCCRowsMap = (Map) calculator.getAttribute(BE_CC_ROWS_MAP);
            List ret = new ArrayList();
            ret.add(boxFactory.createBoxCEExtend((int[]) beCCRowsMap.get(cur), result, cur));
            return ret;
        } else if (result instanceof BiasTextPainter) {
            // The painter's text is rendered as a template and set back on the same painter
            // object.
            BiasTextPainter biasTextPainter = (BiasTextPainter) result;
            String text = biasTextPainter.getText();
            biasTextPainter.setText(TemplateUtils.renderTpl(calculator, text));
            List ret = new ArrayList();
            ret.add(boxFactory.createBoxCE(result, cur));
            return ret;
        } else {
            List ret = new ArrayList();
            ret.add(boxFactory.createBoxCE(result, cur));
            return ret;
        }
    }

    /**
     * 子报表执行
     * 
     * @param cur
     *            当前子报表所在关系节点
     * @param subReport
     *            子报表对象
     * @return 子报表计算结果BoxCell集合
     */
    protected List<BoxCell> dealWithSubReport(BoxRelationNode cur, SubReport subReport) {
        // Runs a sub-report for node cur and wraps the result in one extended box. Parameter
        // formulas are evaluated, and an error throws with the cell and formula in the message.
        // With isExtendOwnerParameters, the owner's parameters fill in only names not set
        // explicitly, so explicit values win.
        if (subReport == null) {
            return null;
        }

        // 参数设置
        CalculatorMap parameters = CalculatorMap.createEmptyMap();
        KV[] paraKVS = subReport.getParameterKVS();
        int len = ArrayUtils.getLength(paraKVS);
        for (int i = 0; i < len; i++) {
            KV kv = paraKVS[i];
            String cname = kv.getKey();
            Object cv = kv.getValue();

            if (cv instanceof Formula) {
                Formula formula = (Formula) cv;
                String defaultV = formula.getContent();
                try {
                    cv = calculator.evalValue(defaultV.substring(1));
                } catch (UtilEvalError ee) {
                    String error = "error happens at calculating formula\n" + "cell is " + cur.get_ce_from() + "\n" + "formula expression is " + defaultV + "\n" + "error message is " + ee.getMessage();
                    throw new RuntimeException(error, ee);

                }

            }

            parameters.put(cname, cv);
        }

        if (subReport.isExtendOwnerParameters()) {
            // 添加上一级报表参数
            for (Map.Entry entry : (Set<Map.Entry>) (Set) parameterMap.entrySet()) {
                if (!parameters.containsKey(entry.getKey())) {
                    parameters.put(entry.getKey(), entry.getValue());
                }
            }
        }

        ResultSubReport resultSubReport = subReport.execute(parameters);

        Map beCCRowsMap = (Map) calculator.getAttribute(BE_CC_ROWS_MAP);
        List ret = new ArrayList();

        ret.add(boxFactory.createBoxCEExtend((int[]) beCCRowsMap.get(cur), resultSubReport, cur));
        return ret;
    }


    public BaseChartPainter dealWithChart(BoxCell boxce, Calculator calculator, BaseChartCollection chartCollection, int width, int height) {
        // No collection, or a collection with no charts, gives null.
        if (chartCollection == null || chartCollection.getChartCount() == 0) {
            return null;
        }

        // One painter for the whole collection; each chart adds a named glyph to it.
        BaseChartPainter cp = chartCollection.createChartPainterNoData(calculator, width, height);

        int chartCount = chartCollection.getChartCount();
        for (int i = 0; i < chartCount; i++) {

            // The ColumnRow attribute is switched to the box's position while this chart's data is
            // built.
            ColumnRow columnRow = (ColumnRow) calculator.getAttribute(ColumnRow.class);
            if (boxce != null) {
                calculator.setAttribute(ColumnRow.class, ColumnRow.valueOf(boxce.getColumn(), boxce.getRow()));
            } else {
                calculator.setAttribute(ColumnRow.class, null);
            }
            BaseChart chart = chartCollection.getChartWithIndex(i);
            BaseChartGlyph glyph;
            TopDefinitionProvider cd = chart.getFilterDefinition();
            ChartData chartData = null;

            // Table-based definitions compute from their dataset; report-based ones collect cell
            // values through this context using LIST_KEY.
            if (cd instanceof BaseTableDefinition) {
                BaseTableDefinition baseTableDefinition = (BaseTableDefinition) cd;
                chartData = baseTableDefinition.calcu4ChartData(calculator, chart.getDataProcessor());
            } else if (cd instanceof BaseReportDefinition) {
                BaseReportDefinition baseReportDefinition = (BaseReportDefinition) cd;
                chartData = cd.createTopChartData(baseReportDefinition.executeData(this, boxce, calculator, LIST_KEY), calculator);
            }
            //恢复原来的ColumnRow
            if (columnRow != null) {
                calculator.setAttribute(ColumnRow.class, columnRow);
            }

            // When there is no definition or no data, the chart's empty data is used instead.
            if (chartData == null) {
                chartData = chart.createNullChartData();
            }
            glyph = chart.createGlyph(chartData);
            // Chart switching is offered only when the collection holds more than one chart.
            glyph.setUseChangeChart(chartCollection.getChartCount() > 1);
            glyph.setUseDragRefresh(chartCollection.isNeedRefreshButton());
            cp.addNamedGlyph(chartCollection.getChartName(i), glyph);
        }

        return cp;
    }

    @Override
    public boolean checkAllBoxCE(FArray beList) {
        // Counts BoxCell entries across the lists; any element that is not a list gives false at
        // once.
        int pos = 0;
        int length = beList.length();
        for (int i = 0; i < length; i++) {
            if (!(beList.elementAt(i) instanceof List)) {
                return false;
            }
            List list = (List) beList.elementAt(i);
            int count = list.size();
            for (int j = 0; j < count; j++) {
                if (list.get(j) instanceof BoxCell) {
                    ++pos;
                }
            }
        }
        if (pos != 0) {
            return true;
        }
        return false;
    }

    @Override
    public Object[][] boxCE2Array2D(FArray beList) {
        // Builds a matrix of box values indexed by the sorted distinct result rows and columns.
        // Boxes at (row 5, col 2), (row 7, col 2) and (row 5, col 4) give rows [5,7], columns
        // [2,4] and a 2x2 matrix with (7,4) null.
        List list = new ArrayList();
        IntList rowList = new IntList();
        IntList columnList = new IntList();
        int length = beList.length();
        for (int i = 0; i < length; i++) {
            List beFromList = (List) beList.elementAt(i);
            list.add(beFromList);
            int size = beFromList.size();
            for (int j = 0; j < size; j++) {
                BoxCell control = (BoxCell) beFromList.get(j);
                if (!rowList.contain(control.getRow())) {
                    rowList.add(control.getRow());
                }
                if (!columnList.contain(control.getColumn())) {
                    columnList.add(control.getColumn());
                }
            }
        }
        Object[][] data = new Object[rowList.size()][columnList.size()];
        rowList.sort();
        columnList.sort();
        for (Object ll : list) {
            List beFromList = (List) ll;
            for (int i = 0; i < beFromList.size(); i++) {
                BoxCell control = (BoxCell) beFromList.get(i);
                // Primitive values such as NULL are skipped, leaving null in the matrix.
                if (control.getValue() instanceof Primitive) {
                    continue;
                }
                int rowNum = control.getRow();
                int columnNum = control.getColumn();
                int rowIndex = rowList.indexOf(rowNum);
                int columnIndex = columnList.indexOf(columnNum);
                Object v = dealChartValueFormula(control.getValue());
                data[rowIndex][columnIndex] = v;
            }
        }
        return data;
    }

    @Override
    public Object[][] boxCE2Array2D4List(BoxCEProvider[] boxCEListX, BoxCEProvider[] boxCEListY, BoxCEProvider[] boxCEListV, List seriesList, List xList, List yList) {
        seriesList.clear();
        // Pairs each value box with the X and Y boxes that cover it. It builds a matrix whose rows
        // are the distinct Y strings and whose columns are the X strings, and it rebuilds
        // seriesList from the X strings.
        List ceXList = new ArrayList();
        ListSet ceYList = new ListSet();
        List ceYNewList = new ArrayList();
        ListSet ceVSet = new ListSet();
        int xCursor = 0;
        int yCursor = 0;
        int lengthV = boxCEListV.length;
        for (int i = 0; i < lengthV; i++) {
            int lengthX = boxCEListX.length;
            // xCursor stops at the first X box whose columns or rows cover the value box's. It
            // never moves back, so the X boxes must come in the same order as the value boxes.
            while (xCursor < lengthX) {
                if (!((boxCEListX[xCursor].getColumn() > boxCEListV[i].getColumn() ||
                        boxCEListX[xCursor].getColumn() + boxCEListX[xCursor].getColumnSpan() < boxCEListV[i].getColumn() + boxCEListV[i].getColumnSpan()) &&
                        (boxCEListX[xCursor].getRow() > boxCEListV[i].getRow() ||
                        boxCEListX[xCursor].getRow() + boxCEListX[xCursor].getRowSpan() < boxCEListV[i].getRow() + boxCEListV[i].getRowSpan()))) {
                    break;
                }
                xCursor++;
            }
            int lengthY = boxCEListY.length;
            // Same search for the Y cell; yCursor also only moves forward across all V cells.
            while (yCursor < lengthY) {
                if (!((boxCEListY[yCursor].getColumn() > boxCEListV[i].getColumn() ||
                        boxCEListY[yCursor].getColumn() + boxCEListY[yCursor].getColumnSpan() < boxCEListV[i].getColumn() + boxCEListV[i].getColumnSpan()) &&
                        (boxCEListY[yCursor].getRow() > boxCEListV[i].getRow() ||
                        boxCEListY[yCursor].getRow() + boxCEListY[yCursor].getRowSpan() < boxCEListV[i].getRow() + boxCEListV[i].getRowSpan()))) {
                    break;
                }
                yCursor++;
            }
            // Only value boxes with both an X and a Y match record labels, so the recorded lists
            // stay aligned by position.
            if (yCursor < lengthY && xCursor < lengthX) {
                String stringX = Utils.objectToString(dealChartValueFormula(boxCEListX[xCursor].getValue()));
                ceXList.add(stringX);
                ceYList.add(stringX);
                String stringY = Utils.objectToString(dealChartValueFormula(boxCEListY[yCursor].getValue()));
                ceYNewList.add(stringY);
                ceVSet.add(stringY);
            }
        }
        List ceYListNew = new ArrayList(ceVSet);
        List ceXListNew = new ArrayList();
        // Without xList, the series are every X label in order and the columns are the distinct
        // labels. With xList, the distinct labels repeat cyclically up to labels × xList size ×
        // yList size (or × 1); 2 labels with 3 x entries and no y entries give 6 columns.
        if (xList.isEmpty()) {
            seriesList.addAll(ceXList);
            ceXListNew.addAll(ceYList);
        } else {
            int lengthSeries = ceYList.size() * xList.size() * (yList.isEmpty() ? 1 : yList.size());
            for (int i = 0; i < lengthSeries; i++) {
                ceXListNew.add(ceYList.get(i % ceYList.size()));
                seriesList.add(ceYList.get(i % ceYList.size()));
            }
        }
        Object[][] objects = new Object[ceYListNew.size()][ceXListNew.size()];
        if (xList.isEmpty()) {
            int lengthV2 = boxCEListV.length;
            for (int i = 0; i < lengthV2 && i < ceYNewList.size() && i < ceXList.size(); i++) {
                int indexY = ceYListNew.indexOf(ceYNewList.get(i));
                int indexV = ceXListNew.indexOf(ceXList.get(i));
                if (indexY >= 0 && indexV >= 0 && !(boxCEListV[i].getValue() instanceof Primitive)) {
                    objects[indexY][indexV] = dealChartValueFormula(boxCEListV[i].getValue());
                }
            }
        } else {
            int lengthV2 = boxCEListV.length;
            for (int i = 0; i < lengthV2 && i < ceYNewList.size() && i < ceXList.size(); i++) {
                int indexY = ceYListNew.indexOf(ceYNewList.get(i));
                // With xList, the column is the position modulo the column count rather than a
                // label lookup.
                int indexV = i % ceXListNew.size();
                if (indexY >= 0 && indexV >= 0 && !(boxCEListV[i].getValue() instanceof Primitive)) {
                    objects[indexY][indexV] = dealChartValueFormula(boxCEListV[i].getValue());
                }
            }
        }
        return objects;
    }

    @Override
    public Object[][] boxCE2Array2D(BoxCEProvider[] boxCEListX, BoxCEProvider[] boxCEListY, BoxCEProvider[] boxCEListV) {
        List ceXList = new ArrayList();
        List ceXListAll = new ArrayList();
        // X labels are collected until the first box without a relation node. A box widened beyond
        // its template span is repeated once per extra column or row: column span 3 from template
        // span 1 gives 3 entries, so the expanded list lines up with the value boxes.
        int lengthX = boxCEListX.length;
        for (int i = 0; i < lengthX; i++) {
            if (boxCEListX[i].getBeFrom() != null) {
                if (boxCEListX[i].getValue() instanceof Primitive) {
                    continue;
                }
                ceXList.add(boxCEListX[i].getValue());
                int firstSize = boxCEListX[i].getColumnSpan() - boxCEListX[i].getBeFrom().get_ce_from().getColumnSpan() + boxCEListX[i].getRowSpan() - boxCEListX[i].getBeFrom().get_ce_from().getRowSpan() + 1;
                for (int j = 0; j < firstSize; j++) {
                    ceXListAll.add(boxCEListX[i].getValue());
                }
            } else {
                break;
            }
        }

        ListSet ceYList = new ListSet();
        List ceYListAll = new ArrayList();
        int lengthY = boxCEListY.length;
        // Y labels follow the same rule, but Primitive values are kept.
        for (int i = 0; i < lengthY; i++) {
            if (boxCEListY[i].getBeFrom() != null) {
                if (!(boxCEListY[i].getValue() instanceof Primitive)) {
                }
                ceYList.add(boxCEListY[i].getValue());
                int firstSize = boxCEListY[i].getColumnSpan() - boxCEListY[i].getBeFrom().get_ce_from().getColumnSpan() + boxCEListY[i].getRowSpan() - boxCEListY[i].getBeFrom().get_ce_from().getRowSpan() + 1;
                for (int j = 0; j < firstSize; j++) {
                    ceYListAll.add(boxCEListY[i].getValue());
                }
            } else {
                break;
            }
        }
        List ceYListNew = new ArrayList(ceYList);

        ListSet ceXSet = new ListSet();
        for (Object v : ceXList) {
            ceXSet.add(v);
        }
        List ceXListNew = new ArrayList(ceXSet);

        // Matrix of distinct Y labels by distinct X labels; the branches below may replace it with
        // a single column or row.
        Object[][] objects = new Object[ceYListNew.size()][ceXListNew.size()];
        int lengthV = boxCEListV.length;
        // At most one X label gives a single column. Values are placed by position when the Y
        // labels match the value boxes one to one, and by each value's Y label otherwise.
        if (ceYListNew.size() <= lengthV && ceXListNew.size() <= 1) {
            objects = new Object[ceYListNew.size()][1];
            for (int i = 0; i < lengthV && i < ceYListAll.size(); i++) {
                if (ceYListNew.size() == lengthV) {
                    objects[i][0] = dealChartValueFormula(boxCEListV[i].getValue());
                } else {
                    int indexY = ceYListNew.indexOf(ceYListAll.get(i));
                    if (indexY >= 0 && !(boxCEListV[i].getValue() instanceof Primitive)) {
                        objects[indexY][0] = dealChartValueFormula(boxCEListV[i].getValue());
                    }
                }
            }
        } else if (ceXListNew.size() == lengthV && ceYListNew.size() <= 1) {
            // Value boxes match the X labels one to one and there is at most one Y label, so the
            // values form a single row.
            objects = new Object[1][ceXListNew.size()];
            for (int i = 0; i < lengthV; i++) {
                objects[0][i] = dealChartValueFormula(boxCEListV[i].getValue());
            }
        } else {
            // The expanded label lists line up with the value boxes, so each value is placed by
            // its own labels.
            if (ceYListAll.size() == lengthV && ceXListAll.size() == lengthV) {
                for (int i = 0; i < lengthV; i++) {
                    int indexY = ceYListNew.indexOf(ceYListAll.get(i));
                    int indexX = ceXListNew.indexOf(ceXListAll.get(i));
                    if (indexY >= 0 && indexX >= 0 && !(boxCEListV[i].getValue() instanceof Primitive)) {
                        objects[indexY][indexX] = dealChartValueFormula(boxCEListV[i].getValue());
                    }
                }
            } else {
                // Otherwise values are laid out in order: row by row when the first X box is the
                // first value's left or up parent, column by column when it is not.
                if (boxCEListX.length > 0 && boxCEListV.length > 0 && ((boxCEListX[0].equals(boxCEListV[0].getLeftPE())) || (boxCEListX[0].equals(boxCEListV[0].getUpPE())))) {
                    int index = 0;
                    int ceYSize = ceYListNew.size();
                    for (int i = 0; i < ceYSize; i++) {
                        int ceXSize = ceXListNew.size();
                        for (int j = 0; j < ceXSize; j++) {
                            if (index < boxCEListV.length && !(boxCEListV[index].getValue() instanceof Primitive)) {
                                objects[i][j] = dealChartValueFormula(boxCEListV[index].getValue());
                            }
                            index++;
                        }
                    }
                } else {
                    int index = 0;
                    int ceXSize = ceXListNew.size();
                    for (int i = 0; i < ceXSize; i++) {
                        int ceYSize = ceYListNew.size();
                        for (int j = 0; j < ceYSize; j++) {
                            if (index < boxCEListV.length && !(boxCEListV[index].getValue() instanceof Primitive)) {
                                objects[j][i] = dealChartValueFormula(boxCEListV[index].getValue());
                            }
                            index++;
                        }
                    }
                }
            }
        }
        return objects;
    }

    @Override
    public Object dealChartValueFormula(Object value) {
        // Uses a formula's stored result and evaluates its content only when no result is stored;
        // errors give null.
        Object v = null;
        if (value instanceof Formula) {
            Formula formula = (Formula) value;
            try {
                if (formula.getResult() != null) {
                    v = formula.getResult();
                } else {
                    v = calculator.evalValue(formula.getContent());
                }
            } catch (UtilEvalError ee) {
                FRContext.getLogger().error(ee.getMessage(), ee);
            }
        } else {
            v = value;
        }
        return v;
    }

    @Override
    public BoxCell[] collectAndSortAsBoxArray(FArray beList, boolean distinct) {
        // A null or empty array gives an empty result.
        if (beList == null || beList.length() == 0) {
            return new BoxCell[0];
        }


        // With distinct, a HashSet removes boxes equal by equals; elements that are not lists are
        // ignored.
        Collection boxes = distinct ? new HashSet() : new ArrayList();
        int length = beList.length();
        for (int i = 0; i < length; i++) {
            if (beList.elementAt(i) instanceof List) {
                List list = (List) beList.elementAt(i);
                if (list.size() > 0) {
                    boxes.addAll(list);
                }
            }
        }

        BoxCell[] array = (BoxCell[]) boxes.toArray(new BoxCell[boxes.size()]);

        // 按行、再按列排序
        Arrays.sort(array, new Comparator() {

            // Orders by result row, then by result column.
            public int compare(Object o1, Object o2) {
                BoxCell e1 = (BoxCell) o1;
                BoxCell e2 = (BoxCell) o2;
                int r = e1.getRow() - e2.getRow();
                return r != 0 ? r : e1.getColumn() - e2.getColumn();
            }
        });
        return array;
    }


    void refresh_be_array_relation(List<BoxRelationNode> yrelationlist) {
        // Collects, per template cell, the relations built for every node in the list, and stores
        // them on that cell's element once all nodes are done.
        Map entries = new HashMap();

        int len = yrelationlist.size();
        for (int i = 0; i < len; i++) {
            // 每4096个检查一次内存
            if ((i & 4095) == 0) {
                checkMemory();
            }

            BoxRelationNode node = yrelationlist.get(i);

            // entries gathers template cell to relation list across all the nodes.
            refresh_be_relation(node, entries);
        }
        relateCells(entries);
    }

    private void relateCells(Map entries) {
        long time = 0L;
        for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext(); ) {
            if (((time++) & 4095) == 0) {
                checkMemory();
            }

            Map.Entry pe = (Map.Entry) iterator.next();
            CellElement element = (CellElement) pe.getKey();
            List relations = (List) pe.getValue();
            // The true flag gives null rather than an empty element for a cell with none, so such
            // entries are skipped.
            BebElement gridCell = getGridCellAt(element.getColumn(), element.getRow(), true);
            if (gridCell != null) {
                gridCell.setRelations(relations);
            }
        }
    }

    void refresh_be_relation(BoxRelationNode br, Map entries) {
        // The map starts with this node and a RelationList over its boxes. expandRelations may add
        // further nodes; each entry's resolver is then resolved with this node's box count.
        RelationList relationList = new RelationList(br.boxCEList);
        Map map = new HashMap();
        map.put(br, relationList);

        int beNumberOfThis = br.boxCEList.size();
        br.expandRelations(map, beNumberOfThis, entries);

        int count = 0;
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            // 用且1,而不是使用求模函数
            if ((count++ & 511) == 0) {
                checkMemory();
            }

            Map.Entry entry = (Map.Entry) iterator.next();
            ((RelationResolver) entry.getValue()).resolve((BoxRelationNode) entry.getKey(), beNumberOfThis, this, map);
        }
    }

    private void processRelations(PageSource target, boolean sort) {
        // Groups come in increasing depth, so every parent is placed before its children.
        List[] group = groupByDepth(sort);
        for (List eachGroup : group) {
            distributeByDirection(eachGroup, target);
        }
    }

    private void distributeByDirection(List par, PageSource target) {
        // 按扩展方向分成三组
        List leftRows = new LinkedList();
        // Direction 0 goes to the row helper, direction 1 to the column helper, and the rest are
        // placed directly, in that order within one depth.
        List upColumns = new LinkedList();
        List other = new LinkedList();

        for (int i = 0, len = par.size(); i < len; i++) {
            ExpandCell node = (ExpandCell) par.get(i);
            switch (node.templateCellElement.getCellExpandAttr().getDirection()) {
                case 0:
                    leftRows.add(node);
                    break;
                case 1:
                    upColumns.add(node);
                    break;
                default:
                    other.add(node);
            }
        }
        ROW_HELPER.fill(buildLocatedCells(leftRows, target), target);
        colHelper.fill(buildLocatedCells(upColumns, target), target);
        emitCells(buildLocatedCells(other, target), target);
    }
	/**
	 * 构造LocatedCell列表
	 */
	private List buildLocatedCells(List expandCells, PageSource boxCase) {

		// Turns each expand cell's relation nodes into CellGroups at their current result
		// coordinates. A group's bounds come from the cell's template range, mapped the same way.
		List result = new LinkedList();

		for (Iterator iter = expandCells.iterator(); iter.hasNext();) {
			checkMemory();

			ExpandCell expandCell = (ExpandCell) iter.next();

			BebElement gcc = getGridCellAt(expandCell.templateCellElement.getColumn(),
					expandCell.templateCellElement.getRow(), false);

			List bes = gcc.getBoxNodes();
			// The coordinate map is made per expand cell, so only nodes of the same template cell
			// can share a group.
			Map cache = new HashMap();
			ExpandRange range = expandCell.getRange();

			for (int i = 0, size = bes.size(); i < size; i++) {
				BoxRelationNode be = (BoxRelationNode) bes.get(i);
				// Result coordinates come from the node's first box and the current PageSource
				// index arrays, so they shift as earlier groups insert rows and columns.
				int column = colHelper.getIndex(be, expandCell.templateCellElement.getColumn(),
						boxCase);
				int row = ROW_HELPER.getIndex(be, expandCell.templateCellElement.getRow(), boxCase);

				ColumnRow cr = ColumnRow.valueOf(column, row);

				// Two nodes landing on the same coordinate share one CellGroup. The warning is
				// printed and the second node's cells are appended to the first.
				CellGroup locatedCell = (CellGroup) cache.get(cr);

				if (locatedCell == null) {
					locatedCell = new CellGroup(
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

				// Boxes are appended in node order.
				locatedCell.addCells(be.boxCEList);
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
		// The list index is the depth; each depth holds the cells whose longest parent chain has
		// that length.
		List list = new ArrayList();
		HashMap depthMap = new HashMap();

		for (int i = 0, rowlength = genealogy.length; i < rowlength; i++) {
			for (ExpandCell eCell : genealogy[i]) {
				if (eCell != null) {
					// computeDepth is memoized in depthMap, so shared parents are handled once.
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

		// Depth is one more than the deeper parent's. A1 with no parents is 0, B1 with left parent
		// A1 is 1, and C2 with left parent B1 and up parent A1 is max(2, 1) = 2. With skipParents
		// every cell is at depth 0.
		int depth = 0;
		if (!skipParents && start.leftParent != null) {
			int depthTmp = computeDepth(start.leftParent, starts, result,
					false);
			depth = Math.max(depth, depthTmp + 1);
		}

		if (!skipParents && start.upParent != null) {
			int depthTmp = computeDepth(start.upParent, starts, result, false);
			depth = Math.max(depth, depthTmp + 1);
		}

		// Memoized before being listed, so each cell enters exactly one list once.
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

	private void emitCells(List cellGroups, PageSource boxCase) {
		for (Iterator iter = cellGroups.iterator(); iter.hasNext();) {
			CellGroup group = (CellGroup) iter.next();
			// A single box is placed as it is; several boxes at one spot are merged into one box.
			if (group.cells.size() == 1) {
				boxCase.putCell(group.cells.get(0),
						group.row, group.column);
			} else {
				// putCells takes the column before the row, the reverse of putCell.
				boxCase.putCells(group.cells, group.column, group.row);
			}
		}
	}

	private void collectElementParameters(TemplateCellElement cell,
			List<Parameter> collected) {
		// Collects Parameter objects from highlight conditions and data-column conditions so
		// computeCellValues can refresh them from parameterMap.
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

			// The condition groups of a custom grouper are scanned too.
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
			// An absent or null parameter value leaves the template value in place.
			Object newValue = parameterMap.get(p.getName());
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
		// Rows of ds that belong to be: one set from its left parent chain, one from its up chain.
		// Neither gives every row, one gives that one, and both give their intersection. Both
		// arrays must be ascending; [1,3,5,7] and [3,4,7] give [3,7].
		if (ds == null) {
			return new int[0];
		}
		int[] rows = cc_ce_source((BoxCell) be.leftCell,
				ds);

		int[] columns = cc_ce_source(
				(BoxCell) be.upCell, ds);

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

	private static int[] intersectBySearch(int[] a1, int[] a2) {
		// Intersection by binary search; the result keeps the order of the longer array.
		int[] longer = a1;
		int[] shorter = a2;
		// The shorter array is sorted in place below, so the caller's array is reordered.
		if (a1.length < a2.length) {
			// 选择ele较少的数组作为shorter
			longer = a2;
			shorter = a1;		
		}
		Arrays.sort(shorter);
		IntList intList = new IntList();
		for (int i = 0, size = longer.length; i < size; i++) {
			int row = longer[i];
			if (Arrays.binarySearch(shorter, row) >= 0) {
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
		// Two-pointer merge over ascending arrays; a value repeated in both arrays is matched pair
		// by pair.
		IntList intList = new IntList(Math.max(8, Math.max(a1.length,
				a2.length)));

		int i = 0;

		int j = 0;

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
		// Null means no constraint from this side; only value boxes carry rows.
		if (ce == null || ds == null) {
			return null;
		}
		if (!(ce instanceof ValueBoxCell)) {
			return null;
		}

		// Identity check: if the box's node read exactly this model, its own rows apply; otherwise
		// the search climbs its parents.
		if (ce.getBeFrom().sourceResultSet() == ds) {
			return ((ValueBoxCell) ce).getRows();

		} else {
			return cc_be_source(ce.getBeFrom(), ds);
		}
	}

	public Object resolveIntervalLiteral(SequenceExecutor initiator,
			Atom from, String targetName) {
		// Resolves a range reference into another report of the same sequence. No initiator, an
		// unknown name or a non-range atom gives null.
		if (initiator == null) {
			return null;
		}
		int targetIndex = initiator.getTargetIndexByTargetName(targetName);
		if (targetIndex > -1) {
			if(!(from instanceof ColumnRowRange)) {
				return null;
			}
			// The current report resolves directly; a report still executing is asked through its
			// own context.
			if (targetIndex == initiator.getCurrentExecutorIndex(this)) {
				return resolveColumnRowRange((ColumnRowRange) from);
			} else if (initiator.isExecuting(targetIndex)) {
				PageContext targetContext = (PageContext) initiator
						.getExecutor(targetIndex);
				return targetContext
						.resolveColumnRowRange((ColumnRowRange) from);
			} else {
				// A finished report is read through its result mapping arrays; MAX_VALUE as the
				// first index gives NULL.
				int[] colRows = ColumnRowRangeUtils.toIndexes((ColumnRowRange) from);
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
	 * @param startColumn  起始列
	 * @param startRow     起始行
	 * @param columnSpan   跨列数
	 * @param rowSpan      跨行数
	 * @return  收集到的实际数据集合
	 */
	private List<BoxCell> collectMappedElements(
			TemplateElementCase templateCase, ResultElementCase resultCase,
			int startColumn, int startRow, int columnSpan, int rowSpan) {
		// For each template cell in the range, finds every result row and column mapped from it
		// and takes the cells anchored at those positions. Template row 3 copied to result rows 3,
		// 4 and 5, with one column, gives up to three cells.
		Iterator cellIter = templateCase.intersect(startColumn, startRow,
				columnSpan, rowSpan);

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
					// Only cells anchored at that position are added, so a spanned cell is not
					// added once for every slot it covers.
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

		// Without a second literal, the range is a single reference.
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
		// Both ends point at the same template cell, as in A1[...]:A1[...], so the result boxes
		// between the two ends are taken node by node.
		if (ComparatorUtils.equals(fromTar, toTar)) {
			int begin = Integer.MAX_VALUE;
			int end = -1;
			// 以单元格的block为key,以命令中的index为value
			Map<BoxRelationNode, IntList> elemIndexMap = new HashMap<BoxRelationNode, IntList>();
			for (int i = 0, fsize = fromCommand.size(); i < fsize; i++) {
				BoxRelationNode be = fromCommand.get(i).getBeFrom();
				// getDepth is used as the position in the cell's node list, so begin and end bound
				// the nodes between both ends.
				begin = Math.min(begin, be.getDepth());
				end = Math.max(end, be.getDepth());
				if (elemIndexMap.containsKey(be)) {
					// Result indexes are 1-based; they are stored 0-based.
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
			List<BoxRelationNode> bes = bebe.getBoxNodes();
			// A node holding matched boxes contributes the boxes between its lowest and highest
			// matched index; nodes in between contribute all their boxes.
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
						fixCr.add(be.boxCEList.get(j));
					}
				} else {
					fixCr.addAll(be.boxCEList);
				}
			}
		} else {
			// Different cells: every template cell in the rectangle is resolved once, and cellMark
			// makes a merged cell covering several slots count once.
			int firstColumn = Math.min(fromTar.column, toTar.column);
			int lastColumn = Math.max(fromTar.column, toTar.column);
			int firstRow = Math.min(fromTar.row, toTar.row);
			int lastRow = Math.max(fromTar.row, toTar.row);
			Map cellMap = collectCellIndexMap(); 
			Set<CellElement> cellMark = new HashSet<CellElement>();
			for (int k = firstColumn; k <= lastColumn; k++) {
				for (int j = firstRow; j <= lastRow; j++) {
					CellElement cellElement = elementCase.getCellElement(k, j);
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
		// A pure reference first looks for the cell's own boxes on the current expand chain; if
		// none are found, it resolves from the template position.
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
		// Resolves using the indexes of the current expansion context.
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
		
		// Finds the boxes of one template cell for the given locations, condition and position
		// range. Cells are computed on demand. leftPath and upPath list the cell's parent chains
		// so location indexes can be matched level by level.
		TemplateCellElement tce = elementCase.getTemplateCellElement(
				columnRow.column, columnRow.row);
		if (tce == null) {
			return new ArrayList<BoxCell>();
		}
		ColumnRow cr = ColumnRow.valueOf(tce.getColumn(), tce.getRow());
		
		// A cell already in progress is read as it stands instead of raising a cycle error.
		if (!cellSet.contains(cr)) {
			computeCellValues(tce, false);
		}

		ExpandCell eCell = genealogy[tce.getRow()][tce.getColumn()];

		List leftPath = new ArrayList();
		leftPath.add(cr);
		ExpandCell startCell = eCell;
		while (startCell != null && startCell.leftParent != null) {
			startCell = startCell.leftParent;
			leftPath.add(ColumnRow.valueOf(startCell.templateCellElement.getColumn(),
					startCell.templateCellElement.getRow()));
		}
		startCell = eCell;
		// After reversing, leftPath runs from the outermost left parent down to this cell; upPath
		// does the same for up parents.
		Collections.reverse(leftPath);
		List upPath = new ArrayList();
		upPath.add(cr);

		while (startCell != null && startCell.upParent != null) {
			startCell = startCell.upParent;
			upPath.add(ColumnRow.valueOf(startCell.templateCellElement.getColumn(),
					startCell.templateCellElement.getRow()));
		}
		Collections.reverse(upPath);
		
		// Location-qualified references need the advanced formula feature.
		if (!advancedFormulaEnabled && (left != null || up != null) ) {
			throw new RegistEditionException(VT4FR.ADVANCED_FORMULA, false, Inter.getLocText("the_target_cell_is_at") + " " + cr + "."); //$NON-NLS-2$
		}
		
		// Only a left location is given: if one of its dims names this cell itself, it is copied
		// as the up location so both axes use it. ALL is left as it is.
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
			// The mirror case for an up location only.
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
		// ALL on both sides takes every node of the cell without filtering.
		if (left == ColumnRowLocation.ALL && up == ColumnRowLocation.ALL) {
			//左侧和上方都为all就不用计算
			bes = cc_be_list_all(cr);

		} else if (left != ColumnRowLocation.ALL && up == ColumnRowLocation.ALL) {
			// 这里通过leftPath来算出一个范围的offset，然后返回.
			int[] hs = computeDimIndexes(left, cellIndexMap, leftPath);
			// Left indexes pick nodes through the left parent chain; the last entry, which is for
			// this cell itself, becomes the box position.
			List<BoxRelationNode> temp = cc_be_list_all(cr);
			bes = cc_be_array_from_one_side(hs, temp, true);
			listIndex = hs[hs.length - 1];

		} else if (left == ColumnRowLocation.ALL && up != ColumnRowLocation.ALL) {
			// 这里通过upPath来算出一个范围的offset，然后返回.
			int[] hs = computeDimIndexes(up, cellIndexMap, upPath);
			// Up indexes filter the nodes by their up parent chain, checking from the tail.
			List<BoxRelationNode> temp = cc_be_list_all(cr);
			bes = cc_be_array_from_one_side_trackFromTail(hs, temp, false);
			listIndex = hs[hs.length - 1]; // 这个仅仅是用来取num的.

		} else {
			// Both sides given: nodes are filtered by left, then by up. The box position comes
			// from the left entry unless that entry is 0.
			int[] hs = computeDimIndexes(left, cellIndexMap, leftPath);

			int[] hs2 = computeDimIndexes(up, cellIndexMap, upPath);
			List<BoxRelationNode> temp = cc_be_list_all(cr);
			temp = cc_be_array_from_one_side(hs, temp, true);
			bes = cc_be_array_from_one_side_trackFromTail(hs2, temp, false);
			int resultH = hs[hs.length - 1];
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
			// Position 0 takes all boxes of each node. A positive position takes the box at that
			// 1-based position, and a negative one counts from the end: -1 is the last of 5, -2
			// the fourth. An out-of-range position skips that node.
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
		
		if (condition != null) {
			// 把当前变量压入栈中
				NameSpaceHolder nameSpaceHolder = new NameSpaceHolder(collectCellIndexMap(), this);
				// Each candidate box is pushed on the expand stack while the condition evaluates.
				// Only a result equal to Boolean.TRUE keeps the box; errors drop it.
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
		
		// Start and end are 1-based and count from the end when negative. The defaults 1 and -1
		// keep everything, and a start alone selects one position. With 6 cells, start 2 and end
		// -2 keep the 2nd to the 5th.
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
		
	    if (positionStart == 1 && positionEnd == -1) {
	    	return resultCells;
	    }
	    
	    if (positionStart < 0) {
	    	positionStart = resultCells.size() + positionStart;
	    } else {
	    	positionStart --;
	    }

	    // Bounds are clamped to the list, so out-of-range positions give fewer cells or none.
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


	@Override
	protected Object resolveCRAddress(CRAddress crAddress) {
		// Result index of the nearest box for the referenced cell on the current chain, or 0 when
		// there is none.
		BoxCell cell = findCellByRow(crAddress.getTarget());
		if (cell != null) {
			return new Integer(cell.get_result_index());
		}
		return new Integer(0);
	}

	@Override
	protected Object resolveCRValue(ColumnRow columnRow, CalculatorProvider provider) {
		// Value of that box, or null when none is found.
		BoxCell cell = findCellByRow(columnRow);
		if (cell == null) {
			return null;
		}
		return cell.getValue();
	}


	public static Object fn_gmark_rebuild_result(
		Object[] result, int[] rank_tak, BoxRelationNode fa_be, BoxCEFactory p_cell_pool
	) {
		// Merges runs of equal adjacent values and groups their ranks: values [a,a,b,a] with ranks
		// [4,7,2,9] give [a,b,a] and rank groups [[4,7],[2],[9]]. A node without boxes gets one
		// NULL box per run, holding that run's ranks.
		List valueList = new ArrayList();
		List rankList = new ArrayList();
		Object preValue = null;
		IntList groupRankIL = new IntList();

		for (int i = 0, len = result.length; i < len; i++) {
			Object v = result[i];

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
		rankList.add(groupRankIL.toArray());

		// Boxes are built only when the node has none; a node that already has boxes keeps them.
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

		// Adds one NULL box per rank when the node has none; the values are returned unchanged.
		if (fa_be != null && fa_be.boxCEList == null) {
			List boxCentreList = new ArrayList();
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
		// Evaluates a column reference. A number is 1-based, so 3 gives index 2; any other value
		// is matched by column name. No match, no expression or an error gives Integer.MIN_VALUE.
		int ci = Integer.MIN_VALUE;
		try {
			if (column_index != null) {
				Object column_index_expression = cale.evalValue(column_index);
				if (column_index_expression instanceof Number) {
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
		return ci;
	}


	private BoxCell findCellByRow(ColumnRow columnRow) {
		// Starts from the box at the current ColumnRow attribute or, when there is none, from the
		// top of the expand stack, and then walks the parent chains.
		BoxCell findCell = null;
		BoxCell currentBoxCell;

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
		// The left chain is searched first, then the up chain; the first match is returned.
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

		BoxRelationNode tbe = cell.getBeFrom();
		CellElement tce = tbe.get_ce_from();
		// A box matches when its node came from the requested template cell.
		if (tce.getColumn() == columnRow.column && tce.getRow() == columnRow.row) {
			return cell;
		}

		return findCellInBE(tbe, columnRow);
	}


	/**
	 * 返回map,key为ColumnRow，value为result_index
	 *
	 * @return Map
	 */
	private Map collectCellIndexMap() {
		// Maps each template cell on the current expansion chain to the result index of its box
		// there.
		Map map = new HashMap();

		// The expand stack takes precedence over the ColumnRow attribute.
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
		// The left chain is filled before the up chain, so if both reach the same template cell,
		// the up chain's index overwrites the left one's.
		map.put(columnRow, new Integer(index));
		fillMapFromBE(cell.getBeFrom(), map);
	}


	private static int[] computeDimIndexes(ColumnRowLocation location, Map indexMap, List rectangularList) {
		// One index per path cell. Without a dim, it is the current index from the map, or 0. With
		// a dim, op 1 adds, op 2 subtracts, and other ops give an absolute index (0 keeps the
		// current one); a result of 0 then becomes MAX_VALUE, which matches no box. Current 3 with
		// op 1 and index 2 gives 5; op 2 with index 3 gives MAX_VALUE.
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
						rectangularIndexArray[i] = (indexInt - dim.getIndex());
						break;
					default:
						if (dim.getIndex() == 0) {
							rectangularIndexArray[i] = indexInt;
						} else {
							rectangularIndexArray[i] = dim.getIndex();
						}
						break;
				}

				if (rectangularIndexArray[i] == 0) {
					rectangularIndexArray[i] = Integer.MAX_VALUE;
				}
			}
		}
		return rectangularIndexArray;
	}


	List<BoxRelationNode> cc_be_array_from_one_side(int[] indexArray, List<BoxRelationNode> beList, boolean flagLeft) {
		// All-zero indexes keep every node.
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
			// Finds a node with enough ancestors for each non-zero level, takes its ancestor path
			// and collects the matching nodes along it; with no such node the result is empty.
			List singleParent = new ArrayList();
			boolean matched = true;

			ExpandCell[] parentCells = null;
			int beListSize = beList.size();
			for (int i = 0; i < beListSize; i++) {
				BoxCell operator = flagLeft ? (BoxCell) beList.get(i).leftCell : (BoxCell) beList.get(i).upCell;

				// Moves one parent up per index, starting from the second-to-last; the last entry
				// belongs to the cell itself.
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

			if (parentCells == null) {
				return (beList = new ArrayList());
			}

			return getBeArrayFromPath(parentCells, indexArray, flagLeft);
		}

		return (beList);
	}


	List<BoxRelationNode> getBeArrayFromPath(ExpandCell[] parents, int[] indexArray, boolean flagLeft) {
		int[] indexArrayApiece = new int[indexArray.length];
		ArrayList result = new ArrayList();

		// The reusable array starts at zero; collectBePaths copies in the entries it needs.
		collectBePaths(parents, indexArrayApiece, indexArray, result, 0, flagLeft);

		return result;
	}


	private void collectBePaths(
		ExpandCell[] parents, int[] reusableIndexArray, int[] indexArray,
		List result, int startCol, boolean isLeft
	) {
		// Copies every index except the last into the reusable array, then resolves once; the last
		// slot stays 0.
		for (int index = startCol; index < indexArray.length - 1; index++) {	//退到indexArray的最后一位

			reusableIndexArray[index] = indexArray[index];
			collectBePaths(parents, reusableIndexArray, indexArray, result, startCol + 1, isLeft);
			return;
		}
		result.addAll(getBeFromPathSpecific(parents, reusableIndexArray, isLeft));
	}


	List getBeFromPathSpecific(ExpandCell[] parentCells, int[] indexArray, boolean isLeft) {
		// The path and the indexes must have the same length.
		if (parentCells.length != indexArray.length) {
			throw new ArrayIndexOutOfBoundsException("找be时长度不相符");
		}

		// Starts from every node of the top ancestor and narrows level by level.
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
		if (already_count < parentCells.length - 1) {
			int self_index = indexArray[already_count];
			// At each level the index picks boxes, then their left-son nodes that belong to the
			// next path cell; an empty level ends the search with null.
			pboxCenterL = getChildBeList(pboxCenterL, parentCells[already_count + 1], self_index, isLeft);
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

		// One parent node or several; the results from all of them are concatenated.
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
		// Index 0 takes all boxes, a positive index is 1-based, and a negative one counts from the
		// end: with 4 boxes, -1 gives 4 and -5 gives null. An index above the box count, such as
		// MAX_VALUE, also gives null.
		int j = self_index;
		if (j < 0) {
			j = j + boxRelationNode.boxCEList.size() + 1;
			if (j < 1) {
				return null;
			}
		}

		if (j < 0 || boxRelationNode.boxCEList.size() < j) {
			return null;
		}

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
		// Only left sons are supported; asking for up sons throws.
		if (!isLeft) {
			throw new UnsupportedOperationException("isLeft must be true now");
		}

        List left_son_cbes = boxCell.getLeftSonBes();
        List named_father_bes = new ArrayList();
        for (int j = 0; j < left_son_cbes.size(); j++)
        {
            BoxRelationNode left_son_cbe = (BoxRelationNode) left_son_cbes.get(j);
            // Template cells are compared by identity.
            if (left_son_cbe.bebElement.templateCellElement == son_parent_cell.templateCellElement)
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
		return this.genealogy[row][col];
	}


	private List<BoxRelationNode> getBesAtFamily(ExpandCell ce) {
		return this.bebCells[ce.templateCellElement.getRow()][ce.templateCellElement.getColumn()].getBoxNodes();
	}


	BoxRelationNode getAncestor(ExpandSource pe, boolean flagLeft) {
		// Climbs to the topmost parent on one side and returns its relation node.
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
		// Collects the genealogy node of each ancestor along one side and returns them root first.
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

		Collections.reverse(familyList);
		ExpandCell[] path = (ExpandCell[]) familyList.toArray(new ExpandCell[familyList.size()]);
		return path;
	}

	List<BoxRelationNode> cc_be_array_from_one_side_trackFromTail(int[] indexArray, List<BoxRelationNode> beList, boolean flagLeft) {
		// Keeps a node when its ancestor at each non-zero level has that result index, or the
		// negative form index - size - 1. Box 2 of 3 matches 2 or -2.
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

			for (int j = indexArray.length - 2; j >= 0; j--) {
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
		// All nodes of a cell, or none when it has no element.
		return this.getGridCell(columnRow, false).getBoxNodes();
	}


	public ExpandSource current_cc_PE() {
		// Top of the expand stack, or null when nothing is being evaluated.
		LinkedList expandList = (LinkedList) calculator.getAttribute(LIST_KEY);
		if (expandList.size() > 0) {
			return (ExpandSource) expandList.getLast();
		} else {
			return null;
		}
	}


	public BoxRelationNode last_cur_cc_BE() {
		LinkedList expandList = (LinkedList) calculator.getAttribute(LIST_KEY);
		// Nearest relation node from the top of the stack; boxes above it are skipped.
		for (int i = expandList.size() - 1; i >= 0; i--) {
			if (expandList.get(i) instanceof BoxRelationNode) {
				return (BoxRelationNode) expandList.get(i);
			}
		}
		return null;
	}


	private BoxCell getCurrentCell() {
		// The cell placed in boxCase at the current ColumnRow attribute.
		ColumnRow columnRow = (ColumnRow) calculator.getAttribute(ColumnRow.class);
		if (columnRow == null) {
			return null;
		} else {
			return boxCase.getCell(columnRow.row, columnRow.column);
		}
	}


	protected Object resolveAnDSColumn(String dataSetName, TableDataColumn dataColumn) {

		// Values of a dataset column restricted to the rows of the current expansion. The rows
		// come from a matching RowsDataModel, from the top box, or from the top node, and no rows
		// gives null. A single value is returned as it is; several come back as an FArray.
		DataModel dm = __us_name2ResultSet(dataSetName);

		// 如果没有表或者列或是行为0，直接返回null
		try {
			// An absent, column-less or empty model gives null.
			if (dm == null || dm.getColumnCount() == 0 || dm.getRowCount() == 0) {
				return null;
			}
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
		ExpandSource current = current_cc_PE();
		int[] result_rows = null;
		if (calculator.getAttribute(RowsDataModel.class) != null
				&& dm == ((RowsDataModel) calculator.getAttribute(RowsDataModel.class)).getDataModel()) {
			result_rows = ((RowsDataModel) calculator.getAttribute(RowsDataModel.class)).getRows();
		} else if (current instanceof BoxCell) {
			result_rows = cc_ce_source((BoxCell) current, dm);
		} else if (current != null) {
			result_rows = cc_be_source((BoxRelationNode) current, dm);
		}

		if (result_rows == null) {
			return null;
		}

		// Read failures are logged, leaving null in that slot.
		int col_index = dataColumn.getColumnIndex(dm, calculator);

		// 从dm中根据指定的列及索引号的行获取值
		Object[] objArray = new Object[result_rows.length];

		for (int i = 0; i < result_rows.length; i++) {
			try {
				objArray[i] = dm.getValueAt(result_rows[i], col_index);
			} catch (TableDataException exc) {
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
		// Resolves relative to the given box's chain instead of the current one.
		Map map = new HashMap();
		if (cell != null) {
			this.fillMapFromCell(cell, map);
		}
		return this.resolveColumnRow(columnRow, map);
	}


	private static List<BoxCell> findResultBoxCEs(ExpandSource pe, ColumnRow columnRow) {
		// Searches the expand chain depth first, left before up, for the source at the cell's
		// position and returns its result boxes.
		if (pe == null || columnRow == null) {
			return null;
		}

		if (columnRow.equals(pe.getColumnRowFrom())) {
			return pe.getResultBoxCE();
		}

		List <BoxCell> result = findResultBoxCEs(pe.getLeftPE(), columnRow);
		if (result == null) {
			result = findResultBoxCEs(pe.getUpPE(), columnRow);
		}

		return result;
	}


	public void iterateFamilyMembers(BoxCell boxCell, ArrayVisitor arrayVisitor) {

		// For each child template cell of the box's template cell, visits the box lists of the
		// child nodes whose left or up parent is this box.
		ExpandCell fatherBE = getFamilyMember(boxCell.getBeFrom());
		int size = fatherBE.sons == null ? 0 : fatherBE.sons.size();
		for (int i = 0; i < size; i++) {
			ExpandCell e = (ExpandCell) fatherBE.sons.get(i);
			BebElement be_ele = this.getGridCellAt(e.templateCellElement.getColumn(), e.templateCellElement.getRow(), false);
			List be_list = be_ele.getBoxNodes();

			for (int j = 0, ll = be_list.size(); j < ll; j++) {
				BoxRelationNode son = (BoxRelationNode) be_list.get(j);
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
		// An out-of-range or empty position gives null with true, or with false a fresh empty
		// element that is not stored.
		BebElement be_ele = null;
		if (row < rowCount && row >= 0 && col < columnCount && col >= 0) {
			be_ele = bebCells[row][col];
		}
		if (be_ele == null && !mustBeSoleOne) {
			be_ele = new BebElement(new ArrayList(), null);
		}
		return be_ele;
	}

    /**
     * 保存扩展后单元格的CellCase, 生成结果sheet和结果块.
     */
    public final class PageSource implements CellCase {
		private static final long serialVersionUID = 1L;
		

        /**
         * 行索引, 每个结果行对应的模板行
         */
        int[] rowIndexes;
        /**
         * 列索引, 每个结果列对应的模板列
         */
        int[] columnIndexes;

        /**
         * 扩展的单元格数组
         */
        private BoxCell[][] cells;

        /**
         * 待处理的图表放在这里, 列表中, 每一个元素都是一个Map, box, element, width, height四个关键词分别对应相应的含义.
         */
        private List cellList = new ArrayList<>();

		/**
		 * Starts as an identity mapping: result row i comes from template row i, and the same for
		 * columns.
		 */
		PageSource(int rowX, int colX) {
			rowIndexes =  new int[rowX];
			for (int i = 0; i < rowX; i++) {
				rowIndexes[i] = i;
			}
			columnIndexes =  new int[colX];
			for (int i = 0; i < colX; i++) {
				columnIndexes[i] = i;
			}

			cells = new BoxCell[rowX][colX];
		}

		
		public int[] getColumnIndexes() {
			return this.columnIndexes;
		}
		
		public int[] getRowIndexes() {
			return this.rowIndexes;
		}
		
		public BoxCell[][] getCells() {
			return this.cells;
		}

		/**
		 * Out-of-range positions give null.
		 */
		public BoxCell getCell(int rowIndex, int columnIndex) {
			if (rowIndex >= 0 && rowIndex < cells.length
				&& columnIndex >= 0 && columnIndex < cells[rowIndex].length) {
				return cells[rowIndex][columnIndex];
			}

			return null;
		}

		
		/**
		 * Coordinates are set on the box even when it lies outside the grid; only positions inside
		 * it are stored.
		 */
		public BoxCell putCell(BoxCell cell, int rowIndex, int colIndex) {
			cell.setColumn(colIndex);
			cell.setRow(rowIndex);

			if (isInGrid(rowIndex, colIndex)) {
				cells[rowIndex][colIndex] = cell;
			}

			return cell;
		}


		/** Several cells made at one position without an expand direction become one cell holding their values. */
		public BoxCell putCells(List<BoxCell> cellList, int colIndex, int rowIndex) {
			return createMergedCell(cellList, rowIndex, colIndex);
		}

		private boolean isInGrid(int rowIndex, int colIndex) {
			return rowIndex >= 0 && rowIndex < cells.length && colIndex < cells[0].length;
		}


		/**
		 * Merges several boxes into one box whose value combines theirs. The node's box list is
		 * replaced by the merged box alone. Relations that pointed at this node's boxes are
		 * redirected to the merged box.
		 */
		private BoxCell createMergedCell(List<BoxCell> cellElementList, int row, int col){
			Object v = CellElementValueConverter.cv_of_ce_array(cellElementList, true);
			BoxCell mc = boxFactory.createBoxCE(v, cellElementList.get(0).getBeFrom());
			mc.getBeFrom().boxCEList = new ArrayList();
			mc.getBeFrom().boxCEList.add(mc);
			mc.setColumn(col);
			mc.setRow(row);
			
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
			
			cells[row][col] = mc;

			return mc;
		}


        /**
         * 扩展行
         *
         * @param list 扩展信息, 每项为{插入位置, 起始行, 结束行, 重复次数}
         */
        protected void expandRows(List list) {
            // Each entry is {insert position, first row, last row, repeat count}, with positions
            // ascending. With 5 rows, {3,1,2,2} gives row indexes [0,1,2,1,2,1,2,3,4]. The four
            // new rows are empty, and moved cells take their new row numbers.
            int[][] expandArray = (int[][]) list.toArray(new int[list.size()][]);
            int expandSize = 0;
            for (int i = 0; i < expandArray.length; i++) {
                expandSize += (expandArray[i][2] - expandArray[i][1] + 1) * expandArray[i][3];
            }
            int[] newRowIndexes = new int[rowIndexes.length + expandSize];
            BoxCell[][] newCells = new BoxCell[cells.length + expandSize][];
            int index = 0;
            int indexRows = 0;
            for (int i = 0; i < expandArray.length; i++) {
                System.arraycopy(rowIndexes, index, newRowIndexes, indexRows, expandArray[i][0] - index);
                for (; index < expandArray[i][0]; index++, indexRows++) {
                    //复制原有的行, 并设置新的行坐标值
                    newCells[indexRows] = cells[index];
                    for (int j = 0; j < newCells[indexRows].length; j++) {
                        if (newCells[indexRows][j] != null) {
                            newCells[indexRows][j].setRow(indexRows);
                        }
                    }
                }
                // Inserted rows copy the template row indexes but start with empty box arrays.
                for (int j = 0; j < expandArray[i][3]; j++) {
                    for (int r = expandArray[i][1]; r <= expandArray[i][2]; r++) {
                        newRowIndexes[indexRows] = rowIndexes[r];
                        //扩展出的行先放空的单元格数组
                        newCells[indexRows] = new BoxCell[this.columnIndexes.length];
                        indexRows++;
                    }
                }
            }
            System.arraycopy(rowIndexes, index, newRowIndexes, indexRows, rowIndexes.length - index);
            for (; index < rowIndexes.length; index++, indexRows++) {
                //复制原有的行, 并设置新的行坐标值
                newCells[indexRows] = cells[index];
                for (int j = 0; j < newCells[indexRows].length; j++) {
                    if (newCells[indexRows][j] != null) {
                        newCells[indexRows][j].setRow(indexRows);
                    }
                }
            }

            this.rowIndexes = newRowIndexes;
            this.cells = newCells;
        }

        /**
         * 插入行数组
         *
         * @param rowIndex   插入位置
         * @param columnArr  插入的行索引
         * @param expandSize 重复次数
         * @return 插入的行索引个数
         */
        protected int insertRows(int rowIndex, int[] columnArr, int expandSize) {
            // Inserts the template row indexes in columnArr expandSize times at rowIndex:
            // [0,1,2,3] with rowIndex 2, [1] and 2 gives [0,1,1,1,2,3]. New rows are empty and the
            // boxes below are renumbered. Returns columnArr.length, not the number of rows added.
            int insertSize = columnArr.length * expandSize;
            //行索引扩展
            int[] newRowIndexes = new int[this.rowIndexes.length + insertSize];
            System.arraycopy(this.rowIndexes, 0, newRowIndexes, 0, rowIndex);
            //插入
            for (int k = 0; k < expandSize; k++) {
                System.arraycopy(columnArr, 0, newRowIndexes, rowIndex + k * columnArr.length, columnArr.length);
            }
            System.arraycopy(this.rowIndexes, rowIndex, newRowIndexes, rowIndex + insertSize, this.rowIndexes.length - rowIndex);
            this.rowIndexes = newRowIndexes;

            //行数组扩展
            BoxCell[][] newCells = new BoxCell[cells.length + insertSize][];
            System.arraycopy(cells, 0, newCells, 0, rowIndex);
            for (int i = rowIndex; i < rowIndex + insertSize; i++) {
                newCells[i] = new BoxCell[this.columnIndexes.length];
            }

            System.arraycopy(cells, rowIndex, newCells, rowIndex + insertSize, cells.length - rowIndex);
            this.cells = newCells;

            List calcList = new ArrayList<>();
            for (int i = rowIndex + insertSize, n = this.rowIndexes.length; i < n; i++) {

                for (int j = 0; j < this.cells[i].length; j++) {
                    if (this.cells[i][j] != null) {
                        // A multi-row box appears in several rows; it is shifted once, at its
                        // anchor, and calcList records it.
                        if (this.cells[i][j].getRowSpan() > 1) {
                            if (this.cells[i][j].getRow() >= rowIndex && !calcList.contains(this.cells[i][j])) {
                                if (this.cells[i][j].getRow() == i - insertSize
                                        && this.cells[i][j].getColumn() == j) {
                                    this.cells[i][j].setRow(this.cells[i][j].getRow() + insertSize);
                                    calcList.add(this.cells[i][j]);
                                }
                            }

                        } else {
                            // Single-row boxes take their new row directly.
                            this.cells[i][j].setRow(i);
                        }
                    }
                }
            }

            return columnArr.length;
        }

        /**
         * 扩展列
         *
         * @param list 扩展信息, 每项为{插入位置, 起始列, 结束列, 重复次数}
         */
        protected void expandColumns(List list) {
            // Same entry format as expandRows but for columns; every row array is rebuilt, with
            // null gaps where columns are inserted.
            int[][] expandArray = (int[][]) list.toArray(new int[list.size()][]);
            int expandSize = 0;
            for (int i = 0; i < expandArray.length; i++) {
                expandSize += (expandArray[i][2] - expandArray[i][1] + 1) * expandArray[i][3];
            }
            int[] newColumnIndexes = new int[this.columnIndexes.length + expandSize];
            int index = 0;
            int indexRows = 0;
            for (int i = 0; i < expandArray.length; i++) {
                System.arraycopy(columnIndexes, index, newColumnIndexes, indexRows, expandArray[i][0] - index);
                indexRows += expandArray[i][0] - index;
                index = expandArray[i][0];
                for (int j = 0; j < expandArray[i][3]; j++) {
                    for (int r = expandArray[i][1]; r <= expandArray[i][2]; r++) {
                        newColumnIndexes[indexRows++] = columnIndexes[r];
                    }
                }
            }
            System.arraycopy(columnIndexes, index, newColumnIndexes, indexRows, columnIndexes.length - index);
            for (int i = 0; i < cells.length; i++) {
                BoxCell[] newRowCells = cells[i];
                cells[i] = new BoxCell[this.columnIndexes.length + expandSize];
                indexRows = 0;
                index = 0;
                for (int j = 0; j < expandArray.length; j++) {
                    for (; index < expandArray[j][0]; index++) {
                        cells[i][indexRows] = newRowCells[index];
                        if (cells[i][indexRows] != null) {
                            cells[i][indexRows].setColumn(indexRows);
                        }
                        indexRows++;
                    }
                    // Skips the slots of the inserted columns, which stay null.
                    indexRows += expandArray[j][3] * (expandArray[j][2] - expandArray[j][1] + 1);
                }
                for (; index < newRowCells.length; index++) {
                    cells[i][indexRows] = newRowCells[index];
                    if (cells[i][indexRows] != null) {
                        cells[i][indexRows].setColumn(indexRows);
                    }
                    indexRows++;
                }
            }
            this.columnIndexes = newColumnIndexes;
        }

        /**
         * 插入列数组
         *
         * @param index      插入位置
         * @param cellColumn 插入的列索引
         * @return 插入的列索引个数
         */
        protected int insertColumns(int index, int[] cellColumn) {
            // Inserts template column indexes at index and shifts every row's boxes right by their
            // count. For a box spanning 3 columns from j = 5, spanCount runs 1, 2, 3, each step
            // sets column 5, and the count then resets.
            int[] newColumnIndexes = new int[this.columnIndexes.length + cellColumn.length];
            System.arraycopy(this.columnIndexes, 0, newColumnIndexes, 0, index);
            System.arraycopy(cellColumn, 0, newColumnIndexes, index,
                    cellColumn.length);
            System.arraycopy(this.columnIndexes, index, newColumnIndexes, index + cellColumn.length, this.columnIndexes.length - index);
            for (int i = 0; i < cells.length; i++) {
                BoxCell[] newRowCells = cells[i];
                cells[i] = new BoxCell[this.columnIndexes.length + cellColumn.length];
                System.arraycopy(newRowCells, 0, cells[i], 0, index);
                System.arraycopy(newRowCells, index, cells[i], index + cellColumn.length, newRowCells.length - index);
                // 纵向扩展以外的单元格重新设置列坐标, 合并单元格按跨列数回退
                int spanCount = 0;
                for (int j = index + cellColumn.length, n = cells[i].length; j < n; j++) {
                    BoxCell cell = cells[i][j];
                    if (cell != null) {
                        CellExpandAttr attr = cell.getCellExpandAttr();
                        // Cells with no expand attribute, or with direction NONE, are skipped and
                        // keep their old column value even though they moved right.
                        if (attr == null || attr.getDirection() == CellExpandAttr.NONE) {
                            continue;
                        }
                        if (cell.getColumnSpan() > 1) {
                            if (++spanCount <= cell.getColumnSpan()) {
                                cell.setColumn(j + 1 - spanCount);
                            }
                            if (spanCount == cell.getColumnSpan()) {
                                spanCount = 0;
                            }
                        } else {
                            cell.setColumn(j);
                        }
                    }
                }
            }
            this.columnIndexes = newColumnIndexes;
            return cellColumn.length;
        }

        /**
         * 创建结果即计算过程结束后的Report
         *
         * @param worksheet   正在计算的sheet
         * @param cellElement 执行者
         * @return 结果report
         */
        ResultECReport createResultReport(WorkSheet worksheet, Actor cellElement) {
            // The actor creates the result sheet, which gets the template without cells.
            // buildResultSheet then fills it, and the actor caches its cells.
            AbstractResECWorkSheet resultECWorkSheet = cellElement.createResultECWorkSheet(PageContext.this);

            try {
                worksheet.cloneWithoutCellCase(resultECWorkSheet);
            } catch (CloneNotSupportedException ce) {
                throw new RuntimeException(ce);
            }

            resultECWorkSheet = buildResultSheet(resultECWorkSheet, worksheet, cellElement, false);

            cellElement.cacheCellElement(resultECWorkSheet, 800, 1, false);

            return resultECWorkSheet;
        }

        /**
         * 创建结果即计算过程结束后的Block
         *
         * @param polyC       正在计算的块
         * @param cellElement 执行者
         * @return 结果块
         */
        private ResultECBlock createResultBlock(PolyECBlock polyC, Actor cellElement) {
            // The same steps for a poly block.
            ResultECBlock block = cellElement.createResultECBlock();
            try {
                polyC.cloneWithoutCellCase(block);
            } catch (CloneNotSupportedException ce) {
                throw new RuntimeException(ce);
            }

            block = buildResultBlock(block, polyC, cellElement);

            block.cacheCellElement(800, 1, false);

            return block;
        }

        /**
         * add to cellList
         *
         * @param box    decide where to put the picture
         * @param ele    the wrapping object
         * @param width  width of picture in pixels
         * @param height height of picture in pixels
         */
        private void addPendingChart(BoxCell box, Object ele, int width, int height) {
            // Each pending chart is a map with box, element, width and height entries;
            // processPendingCharts reads them back.
            Map map = new HashMap<>();
            map.put("box", box);
            map.put("element", ele);
            map.put("width", width);
            map.put("height", height);
            cellList.add(map);
        }

        /**
         * collect all the charts in cells of current element case
         *
         * @param rec the result element case
         */
        private void collectChartElements(ResultElementCase rec) {
            // Queues every anchored box holding a chart collection, with its pixel size at 96 dpi
            // summed over its spanned columns and rows.
            DynamicUnitList resultCurColWidthList = ReportHelper
                    .createColumnWidthList(rec);
            DynamicUnitList resultCurRowHeightList = ReportHelper
                    .createRowHeightList(rec);

            // collect all the charts in current EC, note current EC might be
            // result EC
            for (int i = 0, len = cells.length; i < len; i++) {
                BoxCell[] rowCells = cells[i];
                for (int j = 0, m = rowCells.length; j < m; j++) {
                    if (rowCells[j] == null
                            || rowCells[j].getRow() != i
                            || rowCells[j].getColumn() != j) {
                        continue;
                    }

                    Object nodeValue = rowCells[j].getValue();

                    if (nodeValue instanceof BaseChartCollection) {
                        BaseChartCollection chartCollection = (BaseChartCollection) nodeValue;
                        try {
                            BaseChartCollection chart = (BaseChartCollection) nodeValue;
                            chart.clone();
                        } catch (CloneNotSupportedException e) {
                            // donothing
                        }

                        int width = resultCurColWidthList
                                .getRangeValue(
                                        rowCells[j].getColumn(),
                                        rowCells[j].getColumn()
                                                + rowCells[j].getColumnSpan()).toPixI(96);
                        int height = resultCurRowHeightList
                                .getRangeValue(
                                        rowCells[j].getRow(),
                                        rowCells[j].getRow()
                                                + rowCells[j].getRowSpan()).toPixI(96);
                        addPendingChart(rowCells[j], rowCells[j], width, height);
                    }
                }
            }
        }

        private String getSheetName() {
            // Only a form-case sequence supplies a name; otherwise the name is empty.
            String sheetName = "";
            if (PageContext.this.formECSequenceExecutor != null) {
                int index = PageContext.this.formECSequenceExecutor
                        .getCurrentSheetIndex();
                sheetName = ((FormElementCaseProvider) PageContext.this.formECSequenceExecutor.getTemplateByIndex(index))
                        .getName();
            }

            return sheetName;
        }

        /**
         * 处理floatChart
         */
        private void dealWithFloatChart(Object ele, int sheetIdx,
                                        String sheetName, BoxCell box, int width, int height, List chartDepends) {
            FloatElement fe = (FloatElement) ele;
            if (fe.getValue() instanceof BaseChartCollection) {
                // Float charts are built with no current ColumnRow.
                PageContext.this.calculator.setAttribute(ColumnRow.class, null);
                BaseChartCollection chartCollection = (BaseChartCollection) fe.getValue();
                // The ID comes from the float's name, and the sheet index is recorded before
                // formulas are resolved.
                chartCollection.setID("Float__" + fe.getName());
                chartCollection.setSheetIndex(sheetIdx);
                chartCollection.dealFormula(PageContext.this.calculator);
                fe.setValue(dealWithChart(box, calculator, chartCollection, width, height));

                // 收集图表依赖
                if (chartCollection.dependence(calculator) != null) {
                    chartDepends.addAll(Arrays.asList(chartCollection.dependence(calculator)));
                }
            }
        }

        /**
         * 处理cellChart
         */
        private void dealWithCellChart(Object ele, int sheetIdx,
                                       String sheetName, BoxCell box, int width, int height, List chartDepends) {
            BoxCell cell = (BoxCell) ele;
            if (cell.getValue() instanceof BaseChartCollection) {
                BaseChartCollection chartCollection = (BaseChartCollection) cell.getValue();
                // The ID joins the template coordinate and the result coordinate, so each expanded
                // copy of a chart cell gets its own ID.
                chartCollection.setID("Cells__" + cell.getColumnRowFrom().toString() + "__"
                        + ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
                chartCollection.setSheetIndex(sheetIdx);
                chartCollection.setECName(sheetName);
                cell.setValue(dealWithChart(box, calculator, chartCollection, width, height));

                // 收集图表依赖
                if (chartCollection.dependence(calculator) != null) {
                    chartDepends.addAll(Arrays.asList(chartCollection.dependence(calculator)));
                }
            }
        }

        /**
         * pending chart处理
         */
        private void processPendingCharts() {
            // The sheet index comes from the sheet executor, or 0 without one.
            int sheetIdx = PageContext.this.sequenceExecutor == null ? 0
                    : PageContext.this.sequenceExecutor.getCurrentSheetIndex();
            String sheetName = getSheetName();
            List chartDepends = new ArrayList<>();
            for (int i = 0; i < cellList.size(); i++) {
                Map map = (Map) cellList.get(i);
                BoxCell cell = (BoxCell) map.get("box");
                Object ele = map.get("element");
                int width = (Integer) map.get("width");
                int height = (Integer) map.get("height");
                if (ele instanceof BoxCell) {
                    dealWithCellChart(ele, sheetIdx, sheetName, cell, width, height, chartDepends);
                } else if (ele instanceof FloatElement) {
                    dealWithFloatChart(ele, sheetIdx, sheetName, cell, width, height, chartDepends);
                }
            }

            // for widget
            for (int i = 0, len = cells.length; i < len; i++) {
                // After all charts are built, widget cells whose names appear in the chart
                // dependencies are marked.
                BoxCell[] arr = cells[i];
                for (int j = 0, m = arr.length; j < m; j++) {
                    if (arr[j] == null || arr[j].getRow() != i || arr[j].getColumn() != j) {
                        continue;
                    }
                    markChartRelatedWidget(arr[j], chartDepends);
                }
            }

            // Cleared so that a later call does not process the same charts again.
            cellList.clear();
        }

        // 控件名加$前缀出现在chartDepends中时, 标记该控件与图表相关
        private void markChartRelatedWidget(BoxCell cell, List chartDepends) {
            // Matches "$" plus the name in all lower or all upper case: widget "Area" matches
            // "$area" or "$AREA" but not "$Area".
            if (!(cell instanceof WidgetAttrElem)) {
                return;
            }
            Widget widget = ((WidgetAttrElem) cell).getWidget();
            if (widget != null && widget.getWidgetName() != null && (
                    chartDepends.contains("$" + widget.getWidgetName().toLowerCase()) || chartDepends
                            .contains("$" + widget.getWidgetName().toUpperCase()))) {
                widget.setChartRelated(true);
            }
        }

        private ResultECBlock buildResultBlock(ResultECBlock block, PolyECBlock polyEC,
                                               Actor actor) {
            //容器绑定
            block.setCellCase(this);

            //设置nameSpace
            NameSpace expandNameSpace = setupNameSpace((ResultElementCase) block, (ElementCase) PageContext.this.elementCase, actor);

            //计算器属性
            PageContext.this.calculator.setAttribute(ElementCase.class, block);
            // The calculator switches from the template to the result block.
            PageContext.this.calculator.setAttribute(Report.class, PageContext.this.report);
            PageContext.this.calculator.setAttribute(TableDataSource.class, PageContext.this.report.getBook());

            // Header and footer formulas use a fresh calculator that holds only the parameters.
            processReportHeaderFooter(PageContext.this.report, true);

            // Computes and presents every box.
            buildCellCase(block, actor);

            // float元素调整
            adjustFloatElements(block, ReportHelper.createRowHeightList(polyEC), ReportHelper.createColumnWidthList(polyEC));

            // chart处理
            collectChartElements(block);

            processPendingCharts();

            // Post-processes the block with the calculator after the charts are built.
            ResultCaseProcessor.process(block, PageContext.this.calculator);

            //扩展重新计算
            block.recalculateCellCase();

            // 根据扩展后的表格进行重新定位
            int[][] indexes = extendIndexes((ElementCase) block);

            //去除nameSpace
            PageContext.this.calculator.removeNameSpace(expandNameSpace);

            // 设置映射行列变换数组
            block.setRowMappingArray(indexes[0]);
            // The mapping arrays come from extendIndexes, which extends them to cover float
            // elements.
            block.setColumnMappingArray(indexes[1]);

            return block;
        }

        /**
         * build resultWorkSheet finally, that is, extend the worksheet and reset the critical values.
         *
         * @param aws     The result worksheet being built.
         * @param ws      The template worksheet.
         * @param polyEC  The currently Actor
         * @param boxEdit passed on when processing the cells
         * @return The real resultworksheet
         */
        public AbstractResECWorkSheet buildResultSheet(AbstractResECWorkSheet aws, WorkSheet ws,
                                                       Actor polyEC, boolean boxEdit) {
            //容器绑定
            aws.setCellCase(this);

            //设置nameSpace
            NameSpace expandNameSpace = setupNameSpace((ResultElementCase) aws, (ElementCase) PageContext.this.elementCase, polyEC);

            //计算器属性
            PageContext.this.calculator.setAttribute(ElementCase.class, aws);
            // From here on, formulas resolve against the result sheet.
            PageContext.this.calculator.setAttribute(Report.class, aws);
            PageContext.this.calculator.setAttribute(TableDataSource.class, ws.getTableDataSource());

            // Header and footer formulas use this context's calculator.
            processReportHeaderFooter(aws, false);

            // With boxEdit true, boxes are only computed; presentation and shrinking are skipped.
            processCells(aws, polyEC, boxEdit);

            convertFreezePosition(aws);

            // float元素调整
            adjustFloatElements(aws, ReportHelper.createRowHeightList(ws), ReportHelper
                    .createColumnWidthList(ws));

            // chart处理
            collectChartElements(aws);

            processPendingCharts();

            ResultCaseProcessor.process(aws, PageContext.this.calculator);

            //分页sheet按WorkSheetAttr的扩展方向处理
            if (aws instanceof PageRWorkSheet) {
                // Paged sheets are expanded further unless the sheet attribute's direction is 2.
                if (ws.getTemplateReport() instanceof WorkSheet) {
                    WorkSheet worksheet = ws;
                    if (worksheet.getWorkSheetAttr() != null
                            && worksheet.getWorkSheetAttr().getDirection() != 2) {
                        aws = expandSheet((PageRWorkSheet) aws, worksheet.getWorkSheetAttr());
                    }
                }
            }

            //扩展重新计算
            aws.recalculateCellCase();

            // 根据扩展后的表格进行重新定位
            int[][] indexes = extendIndexes((ElementCase) aws);

            //去除nameSpace
            PageContext.this.calculator.removeNameSpace(expandNameSpace);

            // 设置映射行列变换数组
            aws.setRowMappingArray(indexes[0]);
            // The mapping arrays let later lookups find the template row and column of each result
            // row and column.
            aws.setColumnMappingArray(indexes[1]);

            return aws;
        }

        /**
         * build resultFormElementCase finally, that is, extend the worksheet and reset the critical values.
         *
         * @param rwsh   The ResultWorksheet being initiated.
         * @param form   The formElementCase supplying the table data source.
         * @param actor  The currently Actor
         * @return The real ResultWorkSheet
         */
        public AbstractResECWorkSheet buildFormSheet(AbstractResECWorkSheet rwsh, FormElementCase form,
                                                     Actor actor) {
            //容器绑定
            rwsh.setCellCase(this);

            //设置nameSpace
            NameSpace ns = setupNameSpace((ResultElementCase) rwsh, (ElementCase) PageContext.this.elementCase, actor);

            //计算器属性
            PageContext.this.calculator.setAttribute(ElementCase.class, rwsh);
            // A form case gets no header, footer or float adjustment.
            PageContext.this.calculator.setAttribute(Report.class, rwsh);
            PageContext.this.calculator.setAttribute(TableDataSource.class, form.getTableDataSource());

            processCells(rwsh, actor, false);

            convertFreezePosition(rwsh);

            // chart处理
            collectChartElements(rwsh);

            processPendingCharts();

            ResultCaseProcessor.process(rwsh, PageContext.this.calculator);

            // The form result always goes through expandSheet and must be a PageRWorkSheet.
            AbstractResECWorkSheet aws = expandSheet((PageRWorkSheet) rwsh,
                    ((FormElementCase) PageContext.this.elementCase)
                            .getWorkSheetAttr());

            //扩展重新计算
            aws.recalculateCellCase();

            // 根据扩展后的表格进行重新定位
            int[][] indexes = extendIndexes((ElementCase) aws);

            //去除nameSpace
            PageContext.this.calculator.removeNameSpace(ns);

            // 设置映射行列变换数组
            aws.setRowMappingArray(indexes[0]);
            aws.setColumnMappingArray(indexes[1]);

            return aws;
        }

        /**
         * Description: 设置nameSpace<br>
         *
         * @param clone    The target cloned ResultElementCase.
         * @param template The parsed template ElementCase.
         * @param actor    The currently Actor
         * @return The nameSpace pushed into the calculator.
         */
        private NameSpace setupNameSpace(ResultElementCase clone, ElementCase template, Actor actor) {
            // Pushes a PageNameSpace that the caller must remove. It expands every anchored box
            // (spans, style, attributes, formula results), evaluates float formulas and queues
            // float charts. It then copies the template row heights and column widths through the
            // index arrays.
            PageContext.this.calculator.setAttribute(ExTool.TAG, PageContext.this.exTool);
            NameSpace ns = new PageNameSpace(PageContext.this);
            PageContext.this.calculator.pushNameSpace(ns);

            //处理每个起始位置上的单元格
            for (int i = 0, len = this.cells.length; i < len; i++) {
                BoxCell[] rowCells = this.cells[i];
                // Only anchor slots are used, so each box is expanded once.
                for (int j = 0, c = rowCells.length; j < c; j++) {
                    if (rowCells[j] != null
                            && rowCells[j].getRow() == i
                            && rowCells[j].getColumn() == j) {
                        expandCell(rowCells[j], actor);
                    }
                }
            }

            // float element, 只将图表抽取出来,放在cellList里面, 公式求值
            for (Iterator iter = clone.floatIterator(); iter.hasNext(); ) {
                FloatElement floatElem = (FloatElement) iter.next();
                Object value = floatElem.getValue();
                if (value instanceof BaseChartCollection) {
                    //处理chart
                    addPendingChart(null, floatElem, floatElem.getWidth()
                            .toPixI(96),
                            floatElem.getHeight().toPixI(96));
                } else if (value instanceof Formula) {
                    try {
                        // substring(1) removes the leading "="; an error is logged and the formula
                        // is kept.
                        floatElem.setValue(calculator.evalValue(((Formula) value).getContent().substring(1)));
                    } catch (UtilEvalError e1) {
                        FRContext.getLogger().error(e1.getMessage(), e1);
                    }
                }
            }

            //重新设置行列高度
            for (int i = 0, len = this.rowIndexes.length; i < len; i++) {
                // Each result row takes the height of its template row.
                clone.setRowHeight(i, template.getRowHeight(this.rowIndexes[i]));
            }
            for (int i = 0, len = this.columnIndexes.length; i < len; i++) {
                clone.setColumnWidth(i, template.getColumnWidth(this.columnIndexes[i]));
            }

            return ns;
        }

        /**
         * float元素调整
         *
         * @param clone              结果块
         * @param rwCurRowHeightList 模板块的行高
         * @param rwCurColWidthList  模板块的列宽
         */
        private void adjustFloatElements(ResultElementCase clone,
                                         DynamicUnitList rwCurRowHeightList, DynamicUnitList rwCurColWidthList) {
            // Moves every float element by the change in size before its start cell.
            DynamicUnitList resultCurColWidthList = ReportHelper
                    .createColumnWidthList(clone);
            DynamicUnitList resultCurRowHeightList = ReportHelper
                    .createRowHeightList(clone);

            // 浮动元素的位置调整
            for (Iterator iter = clone.floatIterator(); iter.hasNext(); ) {
                FloatElement floatElem = (FloatElement) iter.next();
                adjustFloatPosition(resultCurColWidthList, resultCurRowHeightList, floatElem,
                        rwCurRowHeightList, rwCurColWidthList);
            }
        }

        /**
         * 转换冻结的位置
         *
         */
        private void convertFreezePosition(ResultElementCase clone) {
            // 冻结状态
            ColumnRow freezeCor = clone.getReportPageAttr() == null ? null : clone.getReportPageAttr().getFreezeColumnRow();
            // A sheet without page attributes or a null freeze position has nothing frozen, and nothing is converted.
            if (freezeCor == null) {
                return;
            }

            // The freeze row and column map to the first result index copied from them.
            int row = resolveRowIndex(freezeCor.row, true);
            int column = resolveColumnIndex(freezeCor.column, true);

            clone.getReportPageAttr().setFreezeColumnRow(
                    ColumnRow.valueOf(column, row));
        }

        /**
         * 浮动元素位置调整
         *
         * @param resultCurColWidthList  结果块的列宽
         * @param resultCurRowHeightList 结果块的行高
         * @param floatElem              浮动元素
         * @param rwCurRowHeightList     模板块的行高
         * @param rwCurColWidthList      模板块的列宽
         */
        private void adjustFloatPosition(DynamicUnitList resultCurColWidthList,
                                         DynamicUnitList resultCurRowHeightList, FloatElement floatElem,
                                         DynamicUnitList rwCurRowHeightList, DynamicUnitList rwCurColWidthList) {
            // Finds the template cell where the float starts and maps it to its result position.
            // The float then moves by the difference between the summed sizes before the two. If
            // template row 2 has 40 units above it and maps to result row 5 with 100 above it, the
            // float moves down by 60.
            Point ltp = ReportHelper.calculateStartColumnAndRowOfFloatElement(
                    rwCurColWidthList,
                    rwCurRowHeightList,
                    floatElem);

            int oldstartC = (int) ltp.getX();
            int oldstartR = (int) ltp.getY();

            int newStartC = resolveColumnIndex(oldstartC, true);
            int newStartR = resolveRowIndex(oldstartR, true);

            long oldY = resultCurRowHeightList.getRangeValue(0, newStartR).toFU()
                    - rwCurRowHeightList.getRangeValue(0, oldstartR).toFU();
            long oldX = resultCurColWidthList.getRangeValue(0, newStartC).toFU() -
                    rwCurColWidthList.getRangeValue(0, oldstartC).toFU();

            floatElem.setLeftDistance(FU.getInstance(floatElem.getLeftDistance().toFU() + oldX));
            floatElem.setTopDistance(FU.getInstance(floatElem.getTopDistance().toFU() + oldY));
        }

        /**
         * 处理块中的单元格
         *
         * @param ec    要处理的块
         * @param actor 执行者
         */
        /**
         * Lays the result sheet out again after rows or columns were appended to the grid: cells
         * take their template's spans, attributes and kept formulas, sizes and the row and column
         * mapping follow the grid, and cells are calculated and (unless only recalculated) presented.
         */
        public void relayout(AbstractResECWorkSheet aws, WorkSheet ws, Actor actor, boolean recal) {
            // The same namespace and calculation steps as buildResultSheet, without header,
            // footer, freeze, float or chart handling.
            NameSpace ns = setupNameSpace((ResultElementCase) aws, ws, actor);
            processCells(aws, actor, recal);
            aws.recalculateCellCase();
            int[][] indexes = extendIndexes((ElementCase) aws);
            PageContext.this.calculator.removeNameSpace(ns);
            aws.setRowMappingArray(indexes[0]);
            aws.setColumnMappingArray(indexes[1]);
        }

        /**
         * Fits the rows or columns of the element case to its cells again, as the report's shrink
         * mode says; deleted rows and columns stay hidden.
         */
        public void shrink(ElementCase ec, Actor actor) {
            // Shrinks each anchored box by the report's mode; only anchor slots are visited.
            int mode = ReportUtils.getReportSettings(report).getShrinkToFitMode();
            for (int row = 0; row < cells.length; row++) {
                for (int column = 0; column < cells[row].length; column++) {
                    BoxCell boxCell = cells[row][column];
                    if (boxCell != null && boxCell.getRow() == row && boxCell.getColumn() == column) {
                        shrinkToFit(boxCell, ec, mode);
                    }
                }
            }
        }

        public void buildCellCase(ElementCase ec, Actor actor) {
            processCells(ec, actor, false);
        }


        private void processCells(ElementCase ec, Actor actor, boolean reset) {
            // Two passes. The first computes every anchored box, with the box pushed on the expand
            // stack, so all values exist before the second pass evaluates tooltips and file names,
            // presents and shrinks. With reset true, the second pass does none of that work.
            LinkedList stack = (LinkedList) calculator.getAttribute(LIST_KEY);
            int mode = ReportUtils.getReportSettings(report).getShrinkToFitMode();
            BoxCell boxCell;
            int column;
            int row;
            int length = cells.length;

            for (row = 0; row < length; row++) {
                BoxCell[] cell = cells[row];
                int length2 = cell.length;
                for (column = 0; column < length2; column++) {
                    if (cell[column]!=null&&cell[column].getRow() == row&& cell[column].getColumn() == column) {
                        boxCell = cell[column];
                        // The calculator's current ColumnRow is set to each box's template
                        // position and restored afterwards.
                        ColumnRow currentCR = calculator.getCurrentColumnRow();
                        calculator.setCurrentColumnRow(boxCell.getColumnRowFrom());
                        renderCell(boxCell, stack, actor);
                        calculator.setCurrentColumnRow(currentCR);
                    }
                }
            }

            for (row = 0, length = cells.length; row < length; row++) {
                BoxCell[] cell = cells[row];
                int length2 = cell.length;
                for (column = 0; column < length2; column++) {
                    if (cell[column]!=null&&cell[column].getRow() == row&& cell[column].getColumn() == column) {
                        boxCell = cell[column];
                        ColumnRow currentCR = calculator.getCurrentColumnRow();
                        calculator.setCurrentColumnRow(boxCell.getColumnRowFrom());
                        if (!reset) {
                            evalGuiAttrFormulas(boxCell);
                            presentCell(boxCell, actor);
                            //伸缩尺寸
                            shrinkToFit(boxCell, ec, mode);
                        }
                        calculator.setCurrentColumnRow(currentCR);
                    }
                }
            }

            // Always runs, even with reset.
            ec.shrinkToFitPaper(calculator);
        }

        private void evalGuiAttrFormulas(BoxCell boxCell) {
            // Only cells whose template has GUI attributes are evaluated.
            if (boxCell.getBeFrom().get_ce_from().getCellGUIAttr() != null) {
                Object value = boxCell.getValue();
                ColumnRow cr = null;
                CellGUIAttr cellGUIAttr = boxCell.getCellGUIAttr();

                //Tooltip 可能是公式
                if (StringUtils.isNotEmpty(cellGUIAttr.getTooltipText())) {
                    cr = ColumnRow.valueOf(boxCell.getColumn(), boxCell.getRow());
                    cellGUIAttr.setTooltipText(String.valueOf(this.evalTextFormula(cellGUIAttr.getTooltipText(), value, cr)));
                }


                //FileName 可能是公式
                String fileName = cellGUIAttr.getFileName();
                if (StringUtils.isNotEmpty(fileName)) {
                    // The file name uses the same result coordinate as the tooltip.
                    cellGUIAttr.setFileName(String.valueOf(this.evalTextFormula(fileName, value, cr != null ? cr : ColumnRow.valueOf(boxCell.getColumn(), boxCell.getRow()))));
                }
            }
        }

        private Object evalTextFormula(String t, Object value, ColumnRow cr) {
            //以公式开头
            if (t != null && t.startsWith("=")) {
                // Text starting with "=" is a formula, evaluated with the cell value as the
                // current value; other text is returned as it is.
                CurrentValueNameSpace space = new CurrentValueNameSpace(value);
                calculator.pushNameSpace(space);

                String tips = t.substring(1);
                calculator.setAttribute(ColumnRow.class, cr);
                try {
                    return calculator.evalValue(tips);
                } catch (PageCalRelationRuntimeException se) {
                    // A cross-page dependency yields the error-value text; other errors are logged
                    // and the original text is returned.
                    return Primitive.ERROR_VALUE.toString();
                } catch (UtilEvalError e) {
                    FRContext.getLogger().error("Tooltip/FileName Formula Error, " + t + " : " + e.getMessage(), e);
                    return t;
                } finally {
                    calculator.removeNameSpace(space);
                }
            }
            return t;
        }

        private void shrinkToFit(BoxCell boxCell, ElementCase ec, int mode) {
            //隐藏处理
            if (boxCell.isWrite() && ((WriteCellElement) boxCell).isDel()) {
                // Deleted write cells hide their columns or rows by giving them zero size.
                if (((WriteCellElement) boxCell).isColDel()) {
                    //number of columns to hide
                    int cellSpan = boxCell.getColumnSpan();
                    for (int i = 0; i < cellSpan; i++) {
                        ec.setColumnWidth(boxCell.getColumn() + i, UNIT.ZERO);
                    }
                } else {
                    //number of rows to hide
                    int cellSpan = boxCell.getRowSpan();
                    for (int i = 0; i < cellSpan; i++) {
                        ec.setRowHeight(boxCell.getRow() + i, UNIT.ZERO);
                    }
                }
            }

            CellGUIAttr cellGUIAttr = boxCell.getCellGUIAttr();

            //无预览属性
            if (cellGUIAttr == null) {
                // Without GUI attributes, mode 1 fits the row height and mode 2 the column width.
                if (mode == 1) {
                    ec.shrinkTOFitRowHeightForCellElement(boxCell);
                } else if (mode == 2) {
                    ec.shrinkTOFitColumnWidthForCellElement(boxCell);
                }
                return;
            }

            // Cells shown in both preview and print: adjust mode 3 follows the report mode, while
            // adjust modes 1 and 2 always fit the row height or column width. Cells hidden in
            // preview or print are not fitted.
            if (cellGUIAttr.isPreviewContent() && cellGUIAttr.isPrintContent()) {
                if (mode == 1 && cellGUIAttr.getAdjustMode() == 3
                        || cellGUIAttr.getAdjustMode() == 1) {
                    ec.shrinkTOFitRowHeightForCellElement(boxCell);
                } else if (mode == 2 && cellGUIAttr.getAdjustMode() == 3
                        || cellGUIAttr.getAdjustMode() == 2) {
                    ec.shrinkTOFitColumnWidthForCellElement(boxCell);
                }
                return;
            }
        }

        private void renderCell(BoxCell boxCell, LinkedList stack, Actor actor) {
            // The box stays on the expand stack while its highlights and value are computed, so
            // relative references resolve from it.
            stack.add(boxCell);
            executeHighlight(boxCell);
            CellCalculator.calculate(boxCell, calculator, actor);
            stack.remove(boxCell);
        }

        /**
         * The box's own present takes precedence over the template's.
         */
        private Present getCellPresent(BoxCell boxCell) {
            //单元格自身的格式优先
            return boxCell.getPresent() != null ? boxCell.getPresent() : boxCell.getBeFrom().get_ce_from().getPresent();
        }

        private void presentCell(BoxCell boxCell, Actor actor) {
            Present fmt = getCellPresent(boxCell);
            if (fmt == null) {
                return;
            }
            ColumnRow cur = ColumnRow.valueOf(boxCell.getColumn(), boxCell.getRow());
            // Correlated references are analysed at the result coordinate before formatting.
            fmt.analyzeCorrelative(calculator, exTool, cur);
            Object result = fmt.present(boxCell.getValue(), calculator, cur);
            actor.present(boxCell, fmt, result);
        }

        public Cell get(int col, int row) {
            // Bounds are checked against the index arrays; an empty slot returns null.
            if ((col >= 0 && col < columnIndexes.length) && (row >= 0 && row < rowIndexes.length)) {
                return cells[row][col];
            }
            return null;
        }

        private void fillCells(BoxCell boxCell) {
            // Writes the box into every slot it spans.
            for (int i = 0; i < boxCell.getRowSpan(); i++) {
                for (int j = 0; j < boxCell.getColumnSpan(); j++) {
                    cells[boxCell.getRow() + i][boxCell.getColumn() + j] = boxCell;
                }
            }
        }

        public void add(Cell element, boolean removeExisted) {
            // Null, negative coordinates and non-positive spans are ignored; elements that are not
            // boxes are refused.
            if (element == null) {
                return;
            }
            if (!(element instanceof BoxCell)) {
                throw new UnsupportedOperationException();
            }
            BoxCell boxCell = (BoxCell) element;
            int row = boxCell.getRow();
            int rowSpan = boxCell.getRowSpan();

            int column = boxCell.getColumn();
            int columnSpan = boxCell.getColumnSpan();
            if (row < 0 || rowSpan <= 0 || column < 0 || columnSpan <= 0) {
                return;
            }

            // Boxes overlapping the new area are removed from all their slots first.
            if (removeExisted) {
                for (int i = 0; i < rowSpan; i++) {
                    for (int j = 0; j < columnSpan; j++) {
                        removeCell(column + j, row + i);
                    }
                }
            }
            fillCells(boxCell);
        }

        public Cell removeCell(int column, int row) {
            BoxCell boxCell = getCell(row, column);
            if (boxCell == null) {
                return null;
            }
            clearCell(boxCell);
            return boxCell;
        }

        private void clearCell(BoxCell boxCell) {
            int maxRow = boxCell.getRow() + boxCell.getRowSpan();
            int maxCol = boxCell.getColumn() + boxCell.getColumnSpan();
            for (int i = boxCell.getRow(); i < maxRow; i++) {
                for (int j = boxCell.getColumn(); j < maxCol; j++) {
                    // Only the slots holding this box are cleared.
                    if (cells[i][j] == boxCell) {
                        cells[i][j] = null;
                    }
                }
            }
        }

        public void clear() {
            // The grid changes only through the expand and insert methods; these edits are
            // refused.
            throw new UnsupportedOperationException();
        }

        public void insertRow(int indexRow) {
            throw new UnsupportedOperationException();
        }

        public int removeRow(int row) {
            throw new UnsupportedOperationException();
        }

        public void insertColumn(int indexColumn) {
            throw new UnsupportedOperationException();
        }

        public Iterator cellIterator() {
            return new AllCellIterator();
        }

        public Iterator intersect(int startColumn, int startRow, int endColumnNum, int endRowNum) {
            return new RangeCellIterator(startColumn, startRow, endColumnNum, endRowNum);
        }

        public Iterator getColumn(int column) {
            return new ColumnCellIterator(column);
        }

        public Iterator getRow(int row) {
            return new RowCellIterator(row);
        }

        public int[] getRows() {
            return rowIndexes;
        }

        public int getIndexRow(int rowIndex) {
            return rowAt(rowIndex);
        }

        public int[] getColumns() {
            return columnIndexes;
        }

        public int getIndexColumn(int columnIndex) {
            return columnAt(columnIndex);
        }

        public int getColumnCount() {
            return columnIndexes.length;
        }

        public int getRowCount() {
            return rowIndexes.length;
        }

        public int[] getRowArray() {
            return rowIndexes;
        }

        public int[] getColumnArray() {
            return columnIndexes;
        }

        public int rowAt(int rowIndex) {
            if (rowIndex < rowIndexes.length && rowIndex >= 0) {
                return rowIndexes[rowIndex];
            } else {
                return -1;
            }
        }

        public int columnAt(int columnIndex) {
            if (columnIndex < columnIndexes.length && columnIndex >= 0) {
                return columnIndexes[columnIndex];
            } else {
                return -1;
            }
        }

        /**
         * No-op: values are computed in processCells.
         */
        public void recalculate() {
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // super.clone shares the index arrays and the chart list; only the box grid is copied.
            PageSource cloned = (PageSource) super.clone();
            // Every slot holding a box gets its own clone, so a spanned box becomes a separate
            // copy in each slot.
            cloned.cells = new BoxCell[rowIndexes.length][columnIndexes.length];
            for (int i = 0; i < cloned.cells.length; i++) {
                for (int j = 0; j < cloned.cells[i].length; j++) {
                    if (cells[i][j] != null) {
                        cloned.cells[i][j] = (BoxCell) cells[i][j].clone();
                    }
                }
            }
            return cloned;
        }

        private int[][] extendIndexes(ElementCase ec) {
            // Extends the row and column mapping arrays to cover float elements, counting on after
            // the last mapped index: rows [0,1,1,2] with a float reaching row 5 give
            // [0,1,1,2,3,4].
            int[][] points = new int[2][];

            int widthChange = 0;
            int heightChange = 0;

            Iterator it = ec.floatIterator();
            //计算浮动元素占用的最大行列
            while (it.hasNext()) {
                FloatElement floatElement = (FloatElement) it.next();
                Object[] cl = ReportHelper.calculateLastColumnAndRowOfFloatElement(ec, floatElement);

                widthChange = Math.max(widthChange, ((Point) cl[0]).x + 1);
                heightChange = Math.max(heightChange, ((Point) cl[0]).y + 1);
            }

            Point maxSize = new Point(Math.max(columnIndexes.length, widthChange), Math.max(rowIndexes.length, heightChange));

            if (rowIndexes.length >= maxSize.y) {
                points[0] = rowIndexes;
            } else {
                points[0] = new int[maxSize.y];
                System.arraycopy(rowIndexes, 0, points[0], 0, rowIndexes.length);
                int curIndex = -1;
                if (rowIndexes.length > 0) {
                    curIndex = rowIndexes[rowIndexes.length - 1];
                }
                for (int i = rowIndexes.length; i < maxSize.y; i++) {
                    // New entries count on from the last template index, or from 0 when the array
                    // is empty.
                    points[0][i] = curIndex + 1 + (i - rowIndexes.length);
                }
            }

            if (columnIndexes.length >= maxSize.x) {
                points[1] = columnIndexes;
            } else {
                points[1] = new int[maxSize.x];
                System.arraycopy(columnIndexes, 0, points[1], 0, columnIndexes.length);
                int curIndex = -1;
                if (columnIndexes.length > 0) {
                    curIndex = columnIndexes[columnIndexes.length - 1];
                }
                for (int i = columnIndexes.length; i < maxSize.x; i++) {
                    points[1][i] = curIndex + 1 + (i - columnIndexes.length);
                }
            }

            return points;
        }

        private void processReportHeaderFooter(Report report, boolean reset) {
            if (report == null) {
                return;
            }
            // Header and footer indexes 0 through 4.
            for (int i = 0; i <= 4; i++) {
                processHFProvider(report.getHeader(i), reset);
                processHFProvider(report.getFooter(i), reset);
            }
        }

        private void processHFProvider(ReportHFProvider hfProvider, boolean reset) {
            if (hfProvider == null) {
                return;
            }
            // Formula elements in the left, center and right lists are replaced by their evaluated
            // form.
            for (int i = 0; i < hfProvider.getLeftList().size(); i++) {
                HFElement hfElement = (HFElement) hfProvider.getLeftList().get(i);
                if (hfElement instanceof FormulaHFElement) {
                    hfProvider.getLeftList().set(i, evalHFFormula((FormulaHFElement) hfElement, reset));
                }
            }
            for (int i = 0; i < hfProvider.getCenterList().size(); i++) {
                HFElement hfElement = (HFElement) hfProvider.getCenterList().get(i);
                if (hfElement instanceof FormulaHFElement) {
                    hfProvider.getCenterList().set(i, evalHFFormula((FormulaHFElement) hfElement, reset));
                }
            }
            for (int i = 0; i < hfProvider.getRightList().size(); i++) {
                HFElement hfElement = (HFElement) hfProvider.getRightList().get(i);
                if (hfElement instanceof FormulaHFElement) {
                    hfProvider.getRightList().set(i, evalHFFormula((FormulaHFElement) hfElement, reset));
                }
            }
        }

        private HFElement evalHFFormula(FormulaHFElement hfElement, boolean reset) {
            if (hfElement == null) {
                return null;
            }
            String formulaText = Formula.getPureFormulaContent(hfElement.getFormulaContent());
            Calculator calc;
            // reset uses a fresh calculator holding only the parameters; otherwise this context's
            // calculator is used.
            if (reset) {
                calc = Calculator.createCalculator();
                calc.pushNameSpace(ExecuteParameterMapNameSpace.create(parameterMap));
            } else{
                calc = calculator;
            }

            Object value;
            try {
                value = calc.evalValue(formulaText);
            } catch (UtilEvalError e) {
                value = "";
                String info = "error happens at calculating Report Header" + "\n"
                        + "formula expression is " + formulaText + "\n"
                        + "error message is " + e.getMessage();

                FRContext.getLogger().error(info, e);
            }
            // An Image becomes an image element; any other value sets the formula element's text.
            if (value instanceof Image) {
                return new ImageHFElement((Image) value);
            } else {
                hfElement.setText(value.toString());
                return hfElement;
            }
        }

        private PageRWorkSheet expandSheet(PageRWorkSheet sheet, WorkSheetAttr param) {
            // Direction 0 pages by rows and direction 1 by columns; other directions return the
            // sheet unchanged.
            if (param.getDirection() == 0) {
                return ROW_HELPER.buildSheet(sheet, param, this);
            } else if (param.getDirection() == 1) {
                return colHelper.buildSheet(sheet, param, this);
            }

            return sheet;
        }

        private int resolveIndex(int old, boolean isLast, int[] indexes,int max1,int max2) {
            // Finds the result index whose template index equals old, starting at old because
            // expansion only inserts. isLast true stops at the first match and false keeps the
            // last: [0,1,1,1,2] with old 1 gives 1 or 3. Past the template count max1, it counts
            // on after the array up to max2: [0,1,1,2] with max1 3, max2 5 and old 4 gives 5. A
            // negative old is returned unchanged.
            if (old < 0) {
                return old;
            }
            int result = old;
            //结果在基准之内
            int size = indexes.length;
            for (int j = old; j < size; j++) {
                if (indexes[j] == old) {
                    result = j;
                    if (isLast) {
                        break;
                    }
                }
            }

            //结果在基准之外
            if (indexes.length > 0 && old >= max1) {
                int c = indexes[indexes.length - 1];
                for (int j = 0; j < max2 - max1; j++) {
                    ++c;
                    if (c == old) {
                        result = indexes.length + j;
                        if (isLast) {
                            break;
                        }
                    }
                }
            }

            return result;
        }

        int resolveRowIndex(int old, boolean isLast) {
            // Rows use the template row count and floatRowCount as bounds.
            return resolveIndex(old, isLast, rowIndexes, rowCount, floatRowCount);
        }
        
        int resolveColumnIndex(int old, boolean isLast) {
            return resolveIndex(old, isLast, columnIndexes, columnCount, currentIndex);
        }

        private void expandCell(BoxCell boxCell, Actor actor) {
            // Sets the spans, style and optional attributes of one anchored box, then turns its
            // formula value into the form the actor needs.
            TemplateCellElement cellElement = boxCell.getBeFrom().get_ce_from();
            int rowSpan = cellElement.getRowSpan();
            int colSpan = cellElement.getColumnSpan();

            int row = rowIndexes[boxCell.getRow()];
            int endRow = row + rowSpan - 1;
            int column = columnIndexes[boxCell.getColumn()];
            int endColumn = column + colSpan - 1;

            byte expand = cellElement.getCellExpandAttr().getExtendable();
            if (CellExpandAttr.verticalExtendable(expand)) {
                // Extendable spans grow over free slots whose template index lies within the
                // template span.
                rowSpan = ROW_HELPER.countFreeCells(boxCell, this, row, endRow);
            }

            if (CellExpandAttr.horizontalExtendable(expand)) {
                colSpan = colHelper.countFreeCells(boxCell, this, column, endColumn);
            }

            boxCell.setColumnSpan(colSpan);
            boxCell.setRowSpan(rowSpan);
            for (int i = 1; i < rowSpan; i++) {
                for (int j = 1; j < colSpan; j++) {
                    //复用单元格
                    cells[i + boxCell.getRow()][j + boxCell.getColumn()] = boxCell;
                }
            }

            boxCell.setStyle(cellElement.getStyle());
            if(cellElement instanceof AbstractCellElement){
                resolveOptionalAttributes((AbstractCellElement)cellElement,boxCell,actor);
            }

            //依赖关系
            Object cellValue = boxCell.getValue();
            // A formula value kept through calculation is resolved here. MARK becomes a
            // PageCalObj. A formula not kept in results becomes its plain result, unless the actor
            // builds relations and the formula is kept for write or analysis; in the remaining
            // cases the actor builds a relation.
            if (cellValue instanceof Formula) {
                Object cellFormulaObj = boxCell.getBoxValueFormula();
                if (cellFormulaObj instanceof Formula) {
                    Formula oldF = (Formula) cellFormulaObj;
                    Formula f = (Formula) cellValue;
                    Object result = f.getResult();
                    if (result == PageCalObj.MARK) {
                        boxCell.setValue(createPageCalObj(boxCell.getColumn(), boxCell.getRow(), oldF.getContent()));
                    } else if ((!oldF.isReserveInResult()&&(!actor.considerBuildRelation()||!oldF.isReserveOnWriteOrAnaly())) ) {
                        boxCell.setValue(result);
                    } else {
                        actor.buildRelation(exTool, calculator,f,oldF,boxCell);
                    }
                }
            }
        }


        private void resolveOptionalAttributes(AbstractCellElement ce, BoxCell cell, Actor actor) {
            // Empty shared attributes are left as they are. Others are cloned by the actor, and
            // widget, hyperlink and GUI attributes are unshared and cloned before any change, so
            // the template's objects are untouched.
            OptionalAttribute attributes = ce.getOptionalAttributes();
            if (attributes != SharedOptionalAttribute.EMPTY_ATTR) {
                try {
                    attributes = actor.cloneOptionalAttribute(attributes);
                    CellElementAttribute hyperAttr = actor.createHyperCellAttr();
                    CellElementAttribute guiAttr = actor.createCellGUIAttr();

                    CellElementAttribute widgetAttr = actor.createWidgetAttr();
                    if (widgetAttr != null) {
                        Widget widget = (Widget) attributes.get(widgetAttr);
                        if (widget != null) {
                            attributes = unshareAttribute(attributes);
                            attributes.put(widgetAttr, widget.clone());
                        }
                    }
                    NameJavaScriptGroup njg = (NameJavaScriptGroup) attributes.get(hyperAttr);
                    if (njg != null) {
                        attributes = unshareAttribute(attributes);
                        njg = (NameJavaScriptGroup) njg.clone();
                        // Hyperlink references are analysed at the result coordinate.
                        njg.analyzeCorrelative(calculator, exTool, ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
                        attributes.put(hyperAttr, njg);
                    }
                    CellGUIAttr cga = (CellGUIAttr) attributes.get(guiAttr);
                    if (cga != null && (StringUtils.isNotEmpty(cga.getTooltipText()) ||
                            StringUtils.isNotEmpty(cga.getFileName()))) {//文件全名
                        attributes = unshareAttribute(attributes);
                        cga = (CellGUIAttr) cga.clone();
                        if (StringUtils.isNotEmpty(cga.getTooltipText())) {
                            // Tooltips are rendered as templates on the clone.
                            cga.setTooltipText(TemplateUtils.renderTpl(calculator, cga.getTooltipText()));
                        }
                        attributes.put(guiAttr, cga);
                    }

                    ((AbstractCellElement) cell).setOptionalAttributes(attributes);
                } catch (CloneNotSupportedException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }

        // Shared attributes are copied before they get modified
        private OptionalAttribute unshareAttribute(OptionalAttribute attributes) {
            if (attributes instanceof SharedOptionalAttribute) {
                attributes = ((SharedOptionalAttribute) attributes).copyToNewOptionalAttribute();
            }
            return attributes;
        }

        /**
         * Drops the leading "=" and builds the statement at the result coordinate.
         */
        private PageCalObj createPageCalObj(int c, int r, String content) {
            return new PageCalObj(calculator.exStatement(ColumnRow.valueOf(c, r), content.substring(1)));
        }

        private void executeHighlight(BoxCell boxCell) {
            HighlightGroup hg = boxCell.getBeFrom().get_ce_from().getHighlightGroup();
            if (hg != null) {
                ColumnRow cr = ColumnRow.valueOf(boxCell.getColumn(), boxCell.getRow());
                // The ColumnRow attribute is left at this position after the call.
                calculator.setAttribute(ColumnRow.class, cr);
                hg.execute(boxCell, calculator);
            }
        }

        /**
         * Boxes stay in memory; caching is a no-op.
         */
        public void releaseCache() {
            // do nothing
        }

        public void toCache(int maxMemoryColumnCount, int maxMemoryRowCount,
                            boolean needCompress) {
            // do nothing
        }


        /**
         * The write order must match readObject exactly: rowIndexes, then columnIndexes, then
         * cells.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.writeObject(rowIndexes);
            oos.writeObject(columnIndexes);
            oos.writeObject(cells);
        }

        private void readObject(ObjectInputStream ois) throws IOException,
                ClassNotFoundException {
            rowIndexes = (int[]) ois.readObject();
            columnIndexes = (int[]) ois.readObject();
            cells = (BoxCell[][]) ois.readObject();
        }

        public int removeColumn(int column) {
            throw new UnsupportedOperationException();
        }

        /**
         * Base iterator: current is found ahead of time, next returns it and advances, and remove
         * deletes the cell at the position last returned.
         */
        private abstract class BaseCellIterator implements Iterator {
            int lastRow = -1;
            int lastColumn = -1;
            int currentRow = 0;
            int currentColumn = -1;
            CellElement current = null;

            protected abstract void advance();

            public boolean hasNext() {
                return current != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }
                CellElement toReturn = current;
                lastColumn = currentColumn;
                lastRow = currentRow;
                advance();
                return toReturn;
            }

            public void remove() {
                removeCell(lastColumn, lastRow);
            }
        }

        private class AllCellIterator extends BaseCellIterator {
            /**
             * Anchor boxes in row-major order, each returned once.
             */
            public AllCellIterator() {
                advance();
            }

            @Override
            protected void advance() {
                int currentC = currentColumn + 1;
                int currentR = currentRow;
                for (; currentR < cells.length; currentR++, currentC = 0) {
                    for (; currentC < cells[currentR].length; currentC++) {
                        BoxCell cce = cells[currentR][currentC];

                        if (
                                cce != null &&
                                        cce.getColumn() == currentC &&
                                        cce.getRow() == currentR
                                ) {
                            currentRow = currentR;
                            currentColumn = currentC;
                            current = cce;
                            return;
                        }
                    }
                }

                current = null;
            }
        }

        private class RangeCellIterator extends BaseCellIterator {
            private int startColumn, endColumn, startRow, endRow;

            /**
             * Yields each box overlapping the range once, at the box's first slot inside the
             * range. A box at row 2, column 1 spanning 3 columns, with the range starting at
             * column 2, is returned at column 2.
             */
            private RangeCellIterator(int startColumn, int startRow, int width, int height) {
                this.startColumn = Math.max(startColumn, 0);
                // The range is clamped to columnIndexes for columns and rowIndexes for rows,
                // not to the cells array.
                this.endColumn = Math.min(startColumn + width - 1, columnIndexes.length - 1);
                this.startRow = Math.max(startRow, 0);
                this.endRow = Math.min(startRow + height - 1, rowIndexes.length - 1);
                lastRow = -1;
                lastColumn = -1;
                currentRow = this.startRow;
                currentColumn = this.startColumn - 1;
                advance();
            }

            @Override
            protected void advance() {
                int currentC = currentColumn + 1;
                int currentR = currentRow;
                // Rows past the end of the grid end the scan.
                for (; currentR <= endRow && cells.length > currentR; currentR++, currentC = startColumn) {
                    for (; currentC <= endColumn; currentC++) {
                        BoxCell cce = cells[currentR][currentC];
                        if (cce == null) {
                            continue;
                        }
                        // Overlap of the box with the range; the box is returned only at its
                        // top-left slot inside the range.
                        int totalStartColumn = Math.max(cce.getColumn(), startColumn);
                        int totalStartRow = Math.max(cce.getRow(), startRow);
                        int totalEndColumn = Math.min(cce.getColumn() + cce.getColumnSpan(), endColumn + 1);
                        int totalEndRow = Math.min(cce.getRow() + cce.getRowSpan(), endRow + 1);
                        if (
                                totalEndColumn > totalStartColumn &&
                                        totalEndRow > totalStartRow &&
                                        totalStartColumn == currentC &&
                                        totalStartRow == currentR
                                ) {
                            currentRow = currentR;
                            currentColumn = currentC;
                            current = cce;
                            return;
                        }
                    }
                }

                current = null;
            }
        }

        private class RowCellIterator implements Iterator {

            private int row;
            int column = -1, nextColumn = 0;
            CellElement current;

            /**
             * Anchors of one row, left to right; an out-of-range row yields none.
             */
            public RowCellIterator(int r) {
                this.row = r;
                advance();
            }

            public boolean hasNext() {
                return current != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }
                CellElement toReturn = current;
                advance();
                return toReturn;
            }

            public void remove() {
                removeCell(column, row);
            }

            private void advance() {
                if (row < 0 || row >= cells.length) {
                    current = null;
                    return;
                }
                int cc;
                for (cc = nextColumn; cc < cells[row].length; cc++) {
                    BoxCell cce = cells[row][cc];
                    column = cc;
                    nextColumn = cc + 1;
                    if (
                            cce != null &&
                                    cce.getColumn() == column &&
                                    cce.getRow() == row
                            ) {
                        current = cce;
                        return;
                    }
                }
                current = null;
            }
        }

        private class ColumnCellIterator implements Iterator {

            private int column;
            private int row = -1;
            private int nextRow = 0;
            private CellElement current;

            /**
             * Anchors of one column, top to bottom.
             */
            ColumnCellIterator(int c) {
                this.column = c;
                advance();

            }

            public boolean hasNext() {
                return current != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }
                CellElement toReturn = current;
                advance();
                return toReturn;
            }

            public void remove() {
                removeCell(column, row);
            }

            private void advance() {
                int currentR;
                for (currentR = nextRow; currentR < cells.length; currentR++) {
                    BoxCell lce = cells[currentR][column];
                    row = currentR;
                    nextRow = currentR + 1;
                    if (
                            lce != null &&
                                    lce.getColumn() == column &&
                                    lce.getRow() == row
                            ) {
                        current = lce;
                        return;
                    }
                }
                current = null;
            }
        }
    }


    /**
     * Layout for one axis; reversed swaps the row and column arguments.
     */
    abstract class PageHelpers {
        private CellHelper cellHelper;
        private CellElementCaseHelper cellElementHelper;
        private BoundsHelper boundsHelper;
        private PageMapper layoutInfo;
        private boolean reversed;

        PageHelpers(CellHelper cellHelper, CellElementCaseHelper cellElementHelper, BoundsHelper boundsHelper, PageMapper layoutInfo, boolean reversed) {
            this.cellHelper = cellHelper;
            this.cellElementHelper = cellElementHelper;
            this.boundsHelper = boundsHelper;
            this.layoutInfo = layoutInfo;
            this.reversed = reversed;
        }

        public CellHelper getCellHelper() {
            return cellHelper;
        }

        public CellElementCaseHelper getCaseHelper() {
            return cellElementHelper;
        }

        public PageMapper getPageMapper() {
            return layoutInfo;
        }

        /**
         * First box of a node, or null when it has no boxes.
         */
        protected BoxCell buildCell(BoxRelationNode node) {
            return node.boxCEList == null || node.boxCEList.isEmpty() ? null : node.boxCEList.get(0);
        }

        protected ResultCellElement getCell(PageRWorkSheet sheet,
                                                             int index, int oppositeIndex) {
            return (ResultCellElement) (reversed ? sheet.getCellElement(oppositeIndex, index) : sheet.getCellElement(index, oppositeIndex));
        }


        /**
         * Places expanded groups along one axis. Groups are sorted by start, and groups with
         * overlapping bounds are merged into runs that expandSpanned lays out. At the end the
         * collected ranges are inserted and every box is written into the grid. Bounds [0,1],
         * [1,3] and [5,6] form the runs {[0,1],[1,3]} and {[5,6]}.
         */
        private void fill(List blocksToMerge, PageSource source) {
            if (blocksToMerge.size() == 0) {
                return;
            }
            Collections.sort(blocksToMerge, boundsHelper.getComparator());
            int startRow = 0;
            List ranges = new ArrayList();
            List newCells = new LinkedList();

            Iterator it = blocksToMerge.iterator();
            CellGroup cur = null;
            main:
            while (true) {
                List toMerge = new LinkedList();//这次的盒子要进行合并
                // cur carries over between outer iterations: the group that ended one run starts
                // the next.
                cur = cur == null ? (CellGroup) it.next() : cur;
                int end = boundsHelper.getEnd(cur);
                while (boundsHelper.getStart(cur) <= end) {
                    end = Math.max(end, boundsHelper.getEnd(cur));
                    toMerge.add(cur);
                    if (it.hasNext()) {
                        cur = (CellGroup) it.next();
                    } else {
                        // Last run: it is laid out and the ranges are applied, then boxes are
                        // written at their final positions, followed by the filler boxes.
                        startRow += expandSpanned(toMerge, startRow, ranges, newCells);
                        layoutInfo.applySpans(source, ranges);

                        for (Iterator find = blocksToMerge.iterator(); find.hasNext(); ) {
                            CellGroup temp = (CellGroup) find.next();
                            int cnt = temp.cells.size();
                            for (int i = 0; i < cnt; i++) {
                                source.cells[temp.cells.get(i).getRow()][temp.cells
                                        .get(i).getColumn()] = (BoxCell) temp.cells.get(i);
                            }
                        }

                        for (Iterator ii = newCells.iterator(); ii.hasNext(); ) {
                            BoxCell cce = (BoxCell) ii.next();
                            source.cells[cce.getRow()][cce.getColumn()] = cce;
                        }
                        break main;
                    }
                }
                startRow += expandSpanned(toMerge, startRow, ranges, newCells);
            }
        }

        /**
         * Lays out one run and returns width × (height - 1), which is added to startRow. height is
         * the size of the largest group. A range {end+1, start, end, height-1}, in the shape
         * expandRows takes, repeats the run's span height-1 times. Span 2..3 with groups of up to
         * 4 boxes gives {4,2,3,3} and returns 6.
         */
        private int expandSpanned(List toMerge, int startRow,
                                  List ranges, List newCells) {
            int height = 0;
            int startColumn = Integer.MAX_VALUE;
            int endColumn = Integer.MIN_VALUE;
            for (Iterator i = toMerge.iterator(); i.hasNext(); ) {
                CellGroup temp = (CellGroup) i.next();
                height = Math.max(height, temp.cells.size());
                startColumn = Math.min(startColumn, boundsHelper.getStart(temp));
                endColumn = Math.max(endColumn, boundsHelper.getEnd(temp));
            }


            int width = endColumn - startColumn + 1;
            int rowSpan = 0;
            if (height > 1) {
                rowSpan = (endColumn - startColumn + 1) * (height - 1);
                ranges.add(new int[]{endColumn + 1, startColumn, endColumn, height - 1});
            }

            BoxCell cce;
            int offset = 0;
            for (int i = 0; i < height; i++) {
                for (Iterator b = toMerge.iterator(); b.hasNext(); ) {
                    CellGroup temp = (CellGroup) b.next();
                    cce = null;
                    // A shorter non-empty group gets a NULL filler box on its node, plus empty
                    // descendants, so the run stays rectangular.
                    if (temp.cells.size() > i) {
                        cce = (BoxCell) temp.cells.get(i);
                    } else if (temp.cells.size() > 0) {
                        // 添加新的格子进行补充
                        BoxCell refCell = (BoxCell) temp.cells.get(0);
                        //参考格子不为空
                        if (refCell != null) {
                            BoxRelationNode node = refCell.getBeFrom();
                            cce = boxFactory.createBoxCE(Primitive.NULL, node);
                            newCells.add(cce);
                            node.insert_more_ce(cce);
                            expandBlockElements(node, cce);
                        }
                    }
                    // The position comes from the bounds helper; offset moves on by the run width
                    // for each box level.
                    int row = boundsHelper.getRow(temp, startRow, offset);
                    int column = boundsHelper.getColumn(temp, startRow, offset);
                    if (cce != null) {
                        cce.setRow(row);
                        cce.setColumn(column);
                    }
                }
                offset += width;
            }

            return rowSpan;
        }


        /**
         * Gives each child template cell a new node hanging from the filler box, as left parent
         * for rows and up parent for columns, with one NULL box. The node is attached to the
         * child's element, and the step repeats for the child's own children.
         */
        private void expandBlockElements(BoxRelationNode node, BoxCell cce) {
            CellElement ce = node.get_ce_from();
            List l = genealogy[ce.getRow()][ce.getColumn()].sons;
            if (l != null) {
                for (Iterator it = l.iterator(); it.hasNext(); ) {
                    ExpandCell xce = (ExpandCell) it.next();
                    BoxRelationNode currentNode = null;
                    if (reversed) {
                        currentNode = boxFactory.createBE(cce, null);
                    } else {
                        currentNode = boxFactory.createBE(null, cce);
                    }
                    BebElement currentBe = getGridCellAt(xce.templateCellElement.getColumn(), xce.templateCellElement.getRow(), true);
                    if (currentBe != null) {
                        BoxCell childCell = boxFactory.createBoxCE(Primitive.NULL, currentNode);
                        currentNode.insert_more_ce(childCell);
                        currentNode.bebElement = currentBe;
                        currentNode.bebElement.attach(currentNode);
                        expandBlockElements(currentNode, childCell);
                    }

                }
            }
        }

        /**
         * Result index for a template index along this axis. Without boxes, it is the first result
         * index from index onward that maps to it. With a box, the search starts at the box's
         * result index shifted by the template difference, forward or backward. A box at result
         * row 7 from template row 3, asked for row 5, searches from 9.
         */
        public int getIndex(BoxRelationNode node,
                                     int index, PageSource source) {
            int result = index;
            BoxCell cce = buildCell(node);
            int[] indexes = layoutInfo.getIndexes(source);
            if (cce == null) {
                for (int i = index, size = indexes.length; i < size; i++) {
                    if (indexes[i] == index) {
                        return i;
                    }
                }
                return result;
            }

            CellHelper helper = cellHelper;
            int newIndex = indexes[helper.getIndex(cce)];
            if (index == newIndex) {
                return helper.getIndex(cce);
            } else if (index > newIndex) {
                for (int i = helper.getIndex(cce) + (index - newIndex), size = indexes.length; i < size; i++) {
                    if (indexes[i] == index) {
                        return i;
                    }
                }
                return result;
            } else if (index < newIndex) {
                for (int i = helper.getIndex(cce) - (newIndex - index); i >= 0; i--) {
                    if (indexes[i] == index) {
                        return i;
                    }
                }
                return result;
            }
            return result;
        }

        public PageRWorkSheet buildSheet(PageRWorkSheet sheet,
                                         WorkSheetAttr attr, PageSource source) {
            FunctionProcessor fp = ExtraClassManager.getInstance().getFunctionProcessor();
            if (fp != null) fp.recordFunction(ReportFunctionProcessor.REPORTCOLUMN);

            // Both opposite bounds set selects template-based pagination; otherwise plain
            // pagination is used.
            if (attr.getOppoStartIndex() != -1 && attr.getOppoEndIndex() != -1) {//直接取复杂
                return new PageCellExpander().paginateWithTemplate(sheet, attr, source, this, elementCase);//复杂分页
            } else {
                return new PageCellExpander().paginate(sheet, attr, source, this);//普通分页
            }
        }

        /**
         * Counts the slots a box can span from its position onward. It counts slots that already
         * hold the box and empty slots mapped within [startIndex, endIndex], which it then claims.
         * With template rows 4..5, a box at result row 10 from row 4 and an empty row 11 from row
         * 5 give 2. Row 12 from row 4 stops the count.
         */
        public int countFreeCells(BoxCell cce, PageSource source,
                                  int startIndex, int endIndex) {
            CellHelper helper = cellHelper;
            int result = 1;
            int[] indexes = layoutInfo.getIndexes(source);
            int rindex = helper.getOppositeIndex(cce);
            BoxCell[][] cells = source.cells;
            for (int i = helper.getIndex(cce) + 1, size = indexes.length; i < size; i++) {
                if (layoutInfo.getCellAt(cells, i, rindex) == cce) {
                    result++;
                } else if (layoutInfo.getCellAt(cells, i, rindex) == null
                        && indexes[i] <= endIndex
                        && indexes[i] >= startIndex) {
                    layoutInfo.setCellAt(cells, i, rindex, cce);
                    result++;
                } else {
                    break;
                }
            }
            return result;
        }
    }
}
