package com.fr.report.core.layer;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.SynchronizedLiveDataModelUtils;
import com.fr.base.chart.BaseChartCollection;
import com.fr.cache.list.IntList;
import com.fr.data.TableDataSource;
import com.fr.data.impl.AbstractDBDataModel;
import com.fr.data.impl.Group;
import com.fr.data.impl.GroupColumnMap;
import com.fr.data.impl.GroupList;
import com.fr.data.impl.Grouper;
import com.fr.data.impl.RowsDataModel;
import com.fr.data.util.function.CurrentContextDataSetFunction;
import com.fr.general.ComparatorUtils;
import com.fr.general.Inter;
import com.fr.general.VT4FR;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataColumn;
import com.fr.general.data.TableDataException;
import com.fr.privilege.PrivilegeManager;
import com.fr.privilege.finegrain.WorkSheetPrivilegeControl;
import com.fr.report.BEBSingleRowJobProvider;
import com.fr.report.ReportHelper;
import com.fr.report.block.ResultBlock;
import com.fr.report.cell.CellHelper;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.CustomGrouper;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.cell.cellattr.core.group.FunctionGrouper;
import com.fr.report.cell.cellattr.core.group.RecordGrouper;
import com.fr.report.cellcase.CellElementCaseHelper;
import com.fr.report.core.layer.form.FormECSequenceExecutor;
import com.fr.report.core.SheetUtils;
import com.fr.report.core.block.BlockSequenceExecutor;
import com.fr.report.core.reserve.ExecuteParameterMapNameSpace;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.poly.PolyECBlock;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.report.worksheet.FormElementCase;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.Primitive;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.script.ExTool;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
     * Indexed [row][column] over the template grid.
     */
    private BebElement[][] bebCells;


    private TemplateElementCase elementCase;
    private TemplateReport report;

    //行列，也就是扩展基本单元数组的大小
    private int rowCount, columnCount;
    //包括浮动模板元素
    private int floatRowCount;
    private int currentIndex;


    //单元格是否合并标记数组。
    private boolean[][] mergedFlags;


    /**
     * 当前的类工厂。
     */
    private BoxCEFactory bBoxCEFactory;
    //运行的时候产生的一个真实的CellCase
    private BoxCase boxCase;
    //父的sheet执行顺序队列
    private SheetSequenceExecutor sequenceExecutor;

    private BlockSequenceExecutor blockExecutor;

    private FormECSequenceExecutor formECSequenceExecutor;

    private Map cache = new HashMap<>();
    private static boolean advancedFormulaEnabled = true;
    private Set<ColumnRow> vt4ECTemplate = new HashSet<ColumnRow>();
    private Map<String, List<Map<String, Object>>> dataRowMaps = new HashMap<>();
    private static final String KEY_SEPARATOR = "_$_";
    
    
    static {
        // Evaluated once when the class loads and shared by every instance.
        advancedFormulaEnabled = VT4FR.isLicAvailable(StableUtils.getBytes()) && VT4FR.ADVANCED_FORMULA.support();

    }

    /**
     * 扩展工具类。
     */
    private ExTool exTool = new ExpandTool(this);


    /**
     * Plain Object keys are matched by identity, so only code holding the same instance can read
     * these attributes.
     */
    private static final Object executorKey = new Object();
    private static final Object LIST_KEY = new Object();
    private static final Object cellSetKey = new Object();
    public static final Object BE_CC_ROWS_MAP = new Object();

	final CellLeadHelper ROW_HELPER = new CellLeadHelper(CellHelper.ROW_LEAD_Helper, CellElementCaseHelper.ROW_LEAD_HELPER, LeadIndex.ROW, PageMapper.ROW, true) {
	};
	
	private final CellLeadHelper colHelper = new CellLeadHelper(CellHelper.COL_LEAD_HELPER, CellElementCaseHelper.COL_LEAD_HELPER, LeadIndex.COLUMN, PageMapper.COLUMN, false) {
	};

    public CellSource xsource = new CellSource();

    public CellSource nsource = new CellSource() {
        @Override
        public int[] sourceRows(DataModel dm) {
            // Priority: a RowsDataModel attribute that wraps this exact model wins, then the
            // current BoxCell, then the current relation node, else the default rows.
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

    public BebElement[][] getBe_beb_2D() {
        return bebCells;
    }

    public BoxCEFactory getBoxFactory(){
        return bBoxCEFactory;
    }

    public Map getWrite_relation_map() {
        return cache;
    }

    public BoxCase getBoxCase() {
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
    
    public PageContext(WorkSheet elementCase, Map<String, Object> parameters) {
        this(elementCase, parameters, null);
    }

    protected PageContext(WorkSheet elementCase, Map<String, Object> parameters, SheetSequenceExecutor e) {
        super(parameters);
        // The calculator is created before elementCase is assigned; the ElementCase attribute is
        // set after.
        initCalculator(elementCase, parameters, elementCase.getBook());
        this.elementCase = elementCase;
        this.sequenceExecutor = e;
        calculator.setAttribute(ElementCase.class, elementCase);
    }

    public PageContext(FormElementCase elementCase, Map<String, Object> parameters, SheetSequenceExecutor e, TableDataSource dataSource) {
        super(parameters);
        initCalculator(null, parameters, dataSource);
        this.elementCase = elementCase;
        this.sequenceExecutor = e;
        calculator.setAttribute(ElementCase.class, elementCase);
    }

    public PageContext(FormElementCase elementCase, Map<String, Object> parameters, FormECSequenceExecutor e, TableDataSource dataSource) {
        super(parameters);
        initCalculator(null, parameters, dataSource);
        this.elementCase = elementCase;
        // Each constructor sets exactly one of the sheet, block or form sequence executors; the
        // others stay null.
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

    public PageContext(TemplateReport report, PolyECBlock elementCase, Map<String, Object> parameters, BlockSequenceExecutor blockSequenceExecutor) {
        super(parameters);
        initCalculator(report, parameters, report.getBook());
        this.elementCase = elementCase;
        this.blockExecutor = blockSequenceExecutor;
        calculator.setAttribute(ElementCase.class, elementCase);
    }

    /**
     * The report argument is null for form element cases, so the Report attribute is null there.
     */
    private void initCalculator(TemplateReport elementCase, Map<String, Object> parameters, TableDataSource dataSource) {
        this.report = elementCase;
        calculator = Calculator.createCalculator();
        // fr_locale must be a String or the cast fails.
        if(parameters.containsKey("fr_locale")) {
            calculator.set("__locale__", StableUtils.createLocale((String)parameters.get("fr_locale")));
        }
        calculator.setAttribute(Report.class, elementCase);

        calculator.setAttribute(TableDataSource.class, dataSource);
        calculator.setAttribute(executorKey, this);
       
        // Each context gets its own fresh set, list and maps under these attribute keys.
        calculator.setAttribute(cellSetKey, new HashSet<>());
        calculator.setAttribute(LIST_KEY, new LinkedList<>());
        calculator.setAttribute(BE_CC_ROWS_MAP, new HashMap<>());
        calculator.setAttribute(CurrentContextDataSetFunction.CUR_DSNAME, new LinkedList<>());
        calculator.setAttribute(SynchronizedLiveDataModelUtils.CUR_LIVE_RS, liveDataModelMap);
        calculator.pushNameSpace(new PageNameSpace(this));
        calculator.pushNameSpace(ExecuteParameterMapNameSpace.create(parameters));
        try {
            // Switches JDK array and collection sorting to the legacy merge sort, which does not
            // throw when a comparator breaks its contract. The property is JVM-wide, and the JDK
            // reads it once, so it only applies if set before the first such sort. A failure to
            // set it (for example a SecurityException) is ignored.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        } catch (Throwable e) {
        }
    }

    //扩展报表主操作
    public ResultECReport execute(Actor otherExecuteAction) {
        // Memory is checked both before and after expansion.
        checkMemory();
        long startTime = execute4Expand(otherExecuteAction);
        checkMemory();
        // startTime comes from the expand phase, so the logged time covers expansion and report
        // building.
        return execute4ECReport(otherExecuteAction, startTime);
    }

    @Override
    public long execute4Expand(Actor otherExecuteAction) {
        long start = System.currentTimeMillis();
        executeSheet(otherExecuteAction);
        return start;
    }

    @Override
    public ResultBlock execute4Poly(Actor otherExecuteAction, long startTime) {
        ResultECBlock resultBlock = boxCase.createResultBlock((PolyECBlock) elementCase, otherExecuteAction);
        finishExecution(otherExecuteAction, startTime);
        return resultBlock;
    }

    public void execute4SimpleCal(Actor otherExecuteAction, BEBSingleRowJobProvider polyJobProvider) throws Exception {
        prepareSimpleExecution(otherExecuteAction);

        try {
            // Jobs walk only the nodes of cell [0][0]. length is the width of row 0, and one slot
            // is filled per column depth through the left-son chain. With 3 columns, value A whose
            // sons are B1 and B2, each with son C, the jobs get [A,B1,C] and then [A,B2,C]. The
            // same array is passed every time and overwritten for the next job.
            executeJobs(bebCells[0][0].getBoxNodes(), bebCells[0].length, polyJobProvider, new Object[bebCells[0].length]);
        } finally {
            releaseTableData();
            this.releaseWithoutTableData(false);
        }
    }

    private void executeJobs(List<BoxRelationNode> be_list, int length, BEBSingleRowJobProvider polyJobProvider, Object[] jobParams) throws Exception{
        for (int i = 0, size1 = be_list.size(); i < size1; i++) {
            BoxRelationNode beb = be_list.get(i);
            for (int j = 0, size2 = beb.cells.size(); j < size2; j++) {
                BoxCell dce = beb.cells.get(j);
                Object cellValue = getCellValue(dce);

                jobParams[0] = cellValue;
                if (length == 1) {
                    // With a single column, a NULL value stops the whole walk, not just this cell.
                    if(jobParams[0] == Primitive.NULL){
                        return;
                    }
                    polyJobProvider.doJob(jobParams);
                } else {
                	if(dce.getLeftSonBes() != null){
	                    // A NULL value whose only son node holds a single cell also stops the
	                    // whole walk.
	                    if (jobParams[0] == Primitive.NULL && dce.getLeftSonBes().size() == 1 && ((BoxRelationNode) dce.getLeftSonBes().get(0)).cells.size() == 1) {
	                        return;
	                    }
	                    executeChildJobs(dce.getLeftSonBes(), 1, length, polyJobProvider, jobParams);
                	}
                }
            }
        }
    }

    private void executeChildJobs(List son_be_list, int start, int end, BEBSingleRowJobProvider polyJobProvider, Object[] jobParams) throws Exception {
        for (int i = 0; i < son_be_list.size(); i++) {
            BoxRelationNode beb = (BoxRelationNode) son_be_list.get(i);
            for (int j = 0, size2 = beb.cells.size(); j < size2; j++) {
                BoxCell dce = beb.cells.get(j);
                Object cellValue = getCellValue(dce);
                jobParams[start] = cellValue;
                // The last slot has been filled, so the combination is complete.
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
        Object cellValue = dce.getValue();
        // Formula cells contribute their computed result, not the formula.
        if (dce.getValue() instanceof Formula) {
            cellValue = ((Formula) cellValue).getResult();
        }
        return cellValue;
    }

    @Override
    protected ResultECReport execute4ECReport(Actor otherExecuteAction, long startTime) {
        ResultECReport resultRepor = boxCase.createResultReport((WorkSheet) elementCase, otherExecuteAction);
        // Roles and privilege control are read before finishExecution releases table data and
        // hands this context to the actor.
        String[] roles = PrivilegeManager.getRoleFromCalculator(calculator);

        WorkSheetPrivilegeControl workSheetPrivilegeControl = ((WorkSheet) elementCase).getWorkSheetPrivilegeControl();
        finishExecution(otherExecuteAction, startTime);
        
		recordPrivilegeFunction(workSheetPrivilegeControl);

        // The sheet is still finished and privileges recorded before null is returned for roles
        // that may not see it.
        return workSheetPrivilegeControl.checkInvisible(roles) ? null : resultRepor;
    }

    @Override
    public ResultECReport execute4FormElementCase(Actor otherExecuteAction, long startTime) {
        AbstractResECWorkSheet targetFormEC = otherExecuteAction.createResultECWorkSheet(this);

        try {
            ((FormElementCase) elementCase).cloneWithoutCellCase(targetFormEC);
        } catch (CloneNotSupportedException e) {
            // A failed clone is rethrown unchecked.
            throw new RuntimeException(e);
        }

        AbstractResECWorkSheet resultRepor = boxCase.createResultWorkSheet(targetFormEC, (FormElementCase) elementCase, otherExecuteAction);

        finishExecution(otherExecuteAction, startTime);

        return resultRepor;
    }

    /* 准备\初始化执行环境 */
    private boolean prepareExecution(Actor otherExecuteAction, List<TemplateCellElement> leadExpandList) {
        this.bBoxCEFactory = otherExecuteAction.createBoxFactory();

        // Default parents are set on the template before the genealogy is built from it.
        SheetUtils.calculateDefaultParent(this.elementCase);

        // reorder[0] goes to the sheet executor; reorder[1] goes to the block and form executors.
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
            this.currentIndex = Math.max(columnCount, ((Point) arr[0]).x + 1);
            this.floatRowCount = Math.max(rowCount, ((Point) arr[0]).y + 1);
            checkMemory();
        }
        // 创建be_beb二维数组
        init_be_beb_2D();
        // 创建合并标记数组
        mergedFlags = new boolean[rowCount][columnCount];

        // Sequence checks run after the be_beb array exists, since they are given this context.
        if (sequenceExecutor != null) {
            sequenceExecutor.checkTargetExecuteSequence(be_array_relation, this);
        }
        if (blockExecutor != null) {
            blockExecutor.checkTargetExecuteSequence(polyBebCells, this);
        }
        if(formECSequenceExecutor != null){
        	formECSequenceExecutor.checkTargetExecuteSequence(polyBebCells, this);
        }

        // preFlag[0] tells computeCellValues whether the grid was pre-filled. preFlag[1] is
        // returned as the row-by-row write flag.
        boolean[] preFlag=tryPreCalculate(otherExecuteAction);
        iterator = elementCase.cellIterator();
        while (iterator.hasNext()) {
            checkMemory();
            TemplateCellElement cellElement_n = (TemplateCellElement) iterator.next();
            // Cells with a sort order are collected here and sorted in executeSheet only after
            // every cell value is computed.
            if (hasSortOrder(cellElement_n)) {
                leadExpandList.add(cellElement_n);
            }
            computeCellValues(cellElement_n, preFlag[0]);
        }
        return preFlag[1];

    }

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
                createExpandNode(ngcij);
            }
        }
    }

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
            sortExpandedCells(currentExpandList.get(i));
        }

        Object final_be_array_relation = null;

        // The box case is sized from the template's row and column counts.
        boxCase = new BoxCase(rowCount, columnCount);
        processRelations(boxCase, flag);
    }

    /**
     * 尝试对二维存在的单元格进行简单预计算
     * @param otherExecuteAction
     * @return  第一个值表示是否已预计算，第二个值表示是否按行逐条写入
     */
    private boolean[] tryPreCalculate(Actor otherExecuteAction) {
        // dynamicSQL ({false,false}) is returned on every bail-out and means not pre-calculated.
        // isSQL is returned only after the grid was filled.
        boolean[] dynamicSQL={false,false};
        if(!otherExecuteAction.willPreCalculate()){
            return dynamicSQL;
        }
        boolean isSQL[]={false,false};
        Iterator cellIte = elementCase.cellIterator();
        // Any floating element disables pre-calculation.
        if(elementCase.floatIterator().hasNext()){
            return dynamicSQL;
        }
        ArrayList<RecordGrouper> rgList = new ArrayList<RecordGrouper>();
        ArrayList<TableDataColumn> dsColumnList = new ArrayList<TableDataColumn>();

        //判断能否一次性写入数组:grouper不能为CustomGrouper
        //dscolumn顺序排着并且不能为公式计算值
        int[] rcPoint = new int[]{-1,-1}; //数据列布局起始点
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
                // A non-data cell may only have no expand attribute or direction 2.
                if(cel.getCellExpandAttr()!=null&&cel.getCellExpandAttr().getDirection()!= 2){
                    return dynamicSQL;
                }
                continue;
            }

            dsName=groupCellElement(cel,rcPoint,last_column,dsName,isSQL,rgList,dsColumnList,(DSColumn)val);
            if(StringUtils.isEmpty(dsName)){
               return dynamicSQL;
            }
            last_column = cel.getColumn();
        }
        if(rcPoint[0]==-1||StringUtils.isEmpty(dsName)){
            return dynamicSQL;
        }
        int notSql=-1;
        int columnsCount=dsColumnList.size();
        isSQL[0]=true;

        DataModel dm=__s_name2ResultSet(dsName);
        // The empty model is matched by identity. No data columns also means nothing to
        // pre-calculate.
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
            if(rg instanceof FunctionGrouper){
                containRownumFlagPerRGNode[i]=((FunctionGrouper) rg).getDivideMode()== 1;
            }else{
                //记录第一个非function分组之前的列
                if(notSql==-1){
                    // notSql is the index of the last column before the first non-function
                    // grouper. Groupers [F, F, R, F] give 1; a non-function first column or all
                    // function groupers leave -1.
                    notSql=i-1;
                }
            }
        }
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
            return dynamicSQL;
        }
        try{
            if (containRowNUmInFuncGrouper) {
                dynamicSQL[1]=containRowNUmInFuncGrouper;
                fillCcRowsByModel(dm, rcPoint, columnIndexes);
            } else {
                fillGroupedCells(dm, columnIndexes, notSql, groupers,rcPoint);
            }
        }catch(Exception e){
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
        // Direction 1, or a custom left or up parent, rules out pre-calculation.
        if(hasBlockingExpand(te.getCellExpandAttr())){ //表格扩展不能自定义左父格或上父格
            return "";
        }
        if(rcPoint[0] == -1){ //拿第一个索引确定位置
            rcPoint[0] = te.getRow();
            rcPoint[1] = te.getColumn();
        }else{
            // Data columns must share the first one's row and each must sit next to the previous
            // one, on either side.
            if(rcPoint[0] != te.getRow() || Math.abs(te.getColumn()-last_column)!=1){ //必须同行连续列
                return "";
            }
        }

        if(dc.isAttrNotEmpty()){return "";}

        if(StringUtils.isEmpty(curDsName)){
            curDsName=dc.getDSName();
        }else{
            if(!ComparatorUtils.equals(curDsName, dc.getDSName())){
                return "";
            }
        }
        RecordGrouper rg = dc.getGrouper();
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
        rgList.add(rg);
        int sizeForColumnCheck = dsColumnList.size();
        for (int i = 0; i < sizeForColumnCheck; i++) {
            if (ComparatorUtils.equals(TableDataColumn.getColumnName(dsColumnList.get(i)), TableDataColumn.getColumnName(dc.getColumn()))) {
                return "";   //防止有两列名字相同
            }
        }
        dsColumnList.add(dc.getColumn());
        return curDsName;
    }

    private boolean hasBlockingExpand(CellExpandAttr cellExpandAttr){
        return cellExpandAttr != null && ((cellExpandAttr.getDirection() == 1) || !cellExpandAttr.isLeftParentDefault() || !cellExpandAttr.isUpParentDefault());
    }


    private void fillCcRowsByModel(DataModel dm, int rcPoint[], int[] columnIndexes){
        int rowCount = 0;
        try {
            rowCount = dm.getRowCount();
        } catch (TableDataException e) {
            FRContext.getLogger().error(e.getMessage());
        }

        for (int i = 0, size = columnIndexes.length; i < size; i++) {
            List be_list = getGridCell(ColumnRow.valueOf(i + rcPoint[1], rcPoint[0]), false).getBoxNodes();
            // A row count that failed to load stays 0, so the column gets no children.
            int rowForContent = rowCount;
            List new_children = new ArrayList();
            for (int row = 0; row < rowForContent; row++) {

                // Grid rows are offset by the start row: with rcPoint[0] = 3, data row 0 becomes
                // row 3. A row whose value cannot be read is skipped.
                int row_ = row + rcPoint[0];
                int[] row_for_ce = {row_};
                try {
                    Object value_ = dm.getValueAt(row, columnIndexes[i]);
                    // Only the first node of the start cell receives the children.
                    new_children.add(bBoxCEFactory.createBoxCEExtend(row_for_ce, value_, (BoxRelationNode) be_list.get(0)));
                } catch (TableDataException e) {
                    //do nothing
                }
            }
            ((BoxRelationNode) be_list.get(0)).cc_ce_array(new_children);
        }
    }

    private void fillGroupedCells(DataModel dm, int[] columnIndexes, int notSql, Grouper[] groupers, int rcPoint[]){
        AbstractDBDataModel adm = (AbstractDBDataModel) dm;

        Object[] groupListArray = null;
        try {
            groupListArray = adm.iterateResultSet4Group(columnIndexes, notSql, groupers);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }

        List srcKeyForNext = new ArrayList();
        // The empty string is the root key that the first column's groups are stored under.
        srcKeyForNext.add("");
        //按数据列循环
        for (int i = 0; i < groupListArray.length; i++) {
            List be_list = getGridCell(ColumnRow.valueOf(i + rcPoint[1], rcPoint[0]), false).getBoxNodes();
            GroupColumnMap columnMap = (GroupColumnMap) groupListArray[i];
            List nexSourceKeys = new ArrayList();
            for (int srcLen = 0; srcLen < srcKeyForNext.size(); srcLen++) {
                String sourceKey = (String) srcKeyForNext.get(srcLen);
                GroupList groupList = columnMap.get(sourceKey);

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
                    int[] row_for_ce = rows == null ? null : rows.toArray();

                    // The node at position srcLen is paired with the key at position srcLen, so
                    // node order must match key order.
                    new_children.add(bBoxCEFactory.createBoxCEExtend(row_for_ce, group.getValue(), (BoxRelationNode) be_list.get(srcLen)));
                    // Columns up to notSql (or every column when notSql is -1) append their group
                    // value to the key, so the next column looks up only the groups under this
                    // parent. Example: key "" with group "A" gives "A", then group "x" gives "Ax".
                    // Later columns pass the key on unchanged.
                    if(notSql==-1 || i<=notSql){
                        nexSourceKeys.add(sourceKey + newKey);
                    }else{
                        nexSourceKeys.add(sourceKey);
                    }
                }
                ((BoxRelationNode) be_list.get(srcLen)).cc_ce_array(new_children);
            }
            //没有扩展出任何数据时，写入一个空值
            if (nexSourceKeys.size() == 0) {
                int size = be_list.size();
                for (int ii = 0; ii < size; ii++) {
                    List new_children = new ArrayList();
                    new_children.add(bBoxCEFactory.createBoxCEExtend(new int[0], Primitive.NULL, (BoxRelationNode) be_list.get(ii)));
                    ((BoxRelationNode) be_list.get(ii)).cc_ce_array(new_children);
                }
            }
            srcKeyForNext=nexSourceKeys;
            // Relations are refreshed after each column is filled and before the next column's
            // nodes are fetched.
            refresh_be_array_relation(be_list);
        }
    }

    private void finishExecution(Actor otherExecuteAction, long startTime) {
        releaseTableData();
        otherExecuteAction.release(this);
        long endTime = System.currentTimeMillis();
        FRContext.getLogger().info(Inter.getLocText("INFO-End_Executing_Report") + "\t" + Inter.getLocText("INFO-Time_Taken") + ":" + (endTime - startTime) + "ms!");
    }
}
