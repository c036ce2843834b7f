package com.fr.report.core.layer;
import com.fr.base.FRContext;
import com.fr.base.Formula;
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
import com.fr.cache.list.IntList;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.general.FArray;
import com.fr.general.PageCalObj;
import com.fr.general.PageCalRelationRuntimeException;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellHelper;
import com.fr.report.cell.cellattr.core.ResultSubReport;
import com.fr.report.cell.cellattr.core.RichText;
import com.fr.report.cell.cellattr.core.SubReport;
import com.fr.report.cell.painter.BiasTextPainter;
import com.fr.report.cellcase.CellElementCaseHelper;
import com.fr.report.core.box.BoxElementBox;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.report.report.TemplateReport;
import com.fr.report.xml.Calculable;
import com.fr.script.Calculator;
import com.fr.script.CalculatorMap;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.ListSet;
import com.fr.stable.Primitive;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.ExTool;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageContext extends SheetExecutor {
    private TemplateReport report;
    private int currentIndex;
    private static boolean advancedFormulaEnabled;
    private Map<String, List<Map<String, Object>>> rowMapCache = new HashMap<>();
    private static final String SEPARATOR = "_$_";

    protected List<BoxCell> dealWithBENormal(BoxRelationNode cur, Object result) {
        if (result instanceof Formula) {
            Formula formula = (Formula) result;
            String defaultV = formula.getContent();
            Object v = null;
            try {
                calculator.setCurrentColumnRow(cur.getColumnRowFrom());
                // The expression is evaluated without the first character of the content.
                v = calculator.evalValue(defaultV.substring(1));
            } catch (PageCalRelationRuntimeException rte) {
                // A relation that cannot be resolved yet gives MARK. MARK forces the formula to be
                // kept below, with MARK as its result. On an eval error v stays null after
                // logging.
                v = PageCalObj.MARK;
            } catch (UtilEvalError ee) {
                String error = "error happens at calculating formula\n" + "cell is " + cur.get_ce_from() + "\n" + "formula expression is " + defaultV + "\n" + "error message is " + ee.getMessage();
                FRContext.getLogger().error(error);
            }

            if (v instanceof FArray) {
                result = v;
                // An array result marks the node as expanding by itself. The FArray branch below
                // then builds one cell per element.
                cur.getBEB().leftLeadBEB = BoxElementBox.BEB_SELF_MARK_EXPAND_FORMULA;

            } else if (formula.isReserveInResult()
                    || formula.isReserveOnWriteOrAnaly()
                    || v == PageCalObj.MARK) {
                try {
                    // The result is set on a copy, so the formula passed in keeps no per-cell
                    // result.
                    formula = (Formula) formula.clone();
                    formula.setResult(v);
                    result = formula;
                } catch (CloneNotSupportedException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                    // If cloning fails, the bare value is used and the formula is lost from the
                    // result.
                    result = v;
                }
            } else {
                result = v;
            }
        } else if (result instanceof RichText) {
            result = TemplateUtils.rederExtendTpl(calculator, result.toString());
        } else if (result instanceof Calculable) {
            result = ((Calculable) result).result(calculator);
        }

        //类似"=cell(classify[column-1])默认展开这种FArray
        if (result instanceof FArray) {
            FArray farray = (FArray) result;
            List BEList = cur.beList;
            //如果还没计算就是个NULL
            int len = farray.length();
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
                // Same count: the existing cells are updated in place, so their identity and rows
                // are kept.
                if (preLen == len) {
                    for (int i = 0; i < preLen; i++) {
                        ((BoxCell) BEList.get(i)).setValue(farray.elementAt(i));
                    }
                } else {
                    //明显匹配不下，大于1个的情况直接算作一个。
                    if (preLen > 0 && len > 0) {
                        ((BoxCell) BEList.get(0)).setValue(farray.elementAt(0));
                        ((ExtendedBoxCell) BEList.get(0)).setRows(new int[0]);
                    }
                }
            }
            // The existing list is returned, not a new one. With different sizes only the first
            // cell changes and its rows are cleared; if either count is zero, nothing changes.
            return BEList;
        } else if ((result instanceof Formula)) {
            // Rows come from the map the calculator holds under BE_CC_ROWS_MAP, keyed by this
            // node. That map must be set before this call.
            Map beCCRowsMap = (Map) calculator.getAttribute(BE_CC_ROWS_MAP);
            List ret = new ArrayList();
            ret.add(boxFactory.createBoxCEExtend((int[]) beCCRowsMap.get(cur), result, cur));
            return ret;
        } else if (result instanceof BiasTextPainter) {
            BiasTextPainter biasTextPainter = (BiasTextPainter) result;
            String text = biasTextPainter.getText();
            // The painter object passed in is changed in place and then wrapped.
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
        // A missing sub-report gives null, not an empty list.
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
                    // Unlike a normal cell, a failed parameter formula aborts the sub-report
                    // instead of being logged.
                    throw new RuntimeException(error, ee);

                }

            }

            parameters.put(cname, cv);
        }

        // The sub-report's own parameters win; only names it lacks are copied from the owner.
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

    private BoxCEFactory boxFactory;

    private SheetSequenceExecutor sequenceExecutor;

    private ExTool exTool = new ExecutorExTool(this);

    public BaseChartPainter dealWithChart(BoxCell boxce, Calculator calculator, BaseChartCollection chartCollection, int width, int height) {
        if (chartCollection == null || chartCollection.getChartCount() == 0) {
            return null;
        }

        BaseChartPainter cp = chartCollection.createChartPainterNoData(calculator, width, height);

        int chartCount = chartCollection.getChartCount();
        for (int i = 0; i < chartCount; i++) {

            // Each chart is computed with the calculator's position set to this cell, so formulas
            // in its data resolve relative to it.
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

            if (chartData == null) {
                // A chart with no data still gets a glyph, built from empty chart data.
                chartData = chart.createNullChartData();
            }
            glyph = chart.createGlyph(chartData);
            // The chart switcher is shown only when the collection holds more than one chart.
            glyph.setUseChangeChart(chartCollection.getChartCount() > 1);
            glyph.setUseDragRefresh(chartCollection.isNeedRefreshButton());
            cp.addNamedGlyph(chartCollection.getChartName(i), glyph);
        }

        return cp;
    }

    @Override
    public boolean checkAllBoxCE(FArray beList) {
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
        // Rows and columns are ranked by their distinct sorted numbers. Example: cells on rows 3
        // and 7 and columns 2, 5 and 9 give a 2x3 array, and the cell at row 7, column 5 lands in
        // [1][1]. Every element must be a List of BoxCell, or the casts fail.
        Object[][] data = new Object[rowList.size()][columnList.size()];
        rowList.sort();
        columnList.sort();
        for (Object ll : list) {
            List beFromList = (List) ll;
            for (int i = 0; i < beFromList.size(); i++) {
                BoxCell control = (BoxCell) beFromList.get(i);
                // Primitive values are skipped, so their slots stay null.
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
        List ceXList = new ArrayList();
        ListSet ceYList = new ListSet();
        List ceYNewList = new ArrayList();
        ListSet ceVSet = new ListSet();
        int index1 = 0;
        int index2 = 0;
        int lengthV = boxCEListV.length;
        for (int i = 0; i < lengthV; i++) {
            int lengthX = boxCEListX.length;
            while (index1 < lengthX) {
                // The X pointer stops at the first X cell that spans this V cell fully in its
                // columns or fully in its rows. It never moves back, so X cells must be ordered
                // the same way as the V cells.
                if (!((boxCEListX[index1].getColumn() > boxCEListV[i].getColumn() ||
                        boxCEListX[index1].getColumn() + boxCEListX[index1].getColumnSpan() < boxCEListV[i].getColumn() + boxCEListV[i].getColumnSpan()) &&
                        (boxCEListX[index1].getRow() > boxCEListV[i].getRow() ||
                        boxCEListX[index1].getRow() + boxCEListX[index1].getRowSpan() < boxCEListV[i].getRow() + boxCEListV[i].getRowSpan()))) {
                    break;
                }
                index1++;
            }
            int lengthY = boxCEListY.length;
            // Same search for the Y cell; index2 also only moves forward across all V cells.
            while (index2 < lengthY) {
                if (!((boxCEListY[index2].getColumn() > boxCEListV[i].getColumn() ||
                        boxCEListY[index2].getColumn() + boxCEListY[index2].getColumnSpan() < boxCEListV[i].getColumn() + boxCEListV[i].getColumnSpan()) &&
                        (boxCEListY[index2].getRow() > boxCEListV[i].getRow() ||
                        boxCEListY[index2].getRow() + boxCEListY[index2].getRowSpan() < boxCEListV[i].getRow() + boxCEListV[i].getRowSpan()))) {
                    break;
                }
                index2++;
            }
            // A V cell adds a pair only when both an X and a Y cell were found. Once either
            // pointer runs off its array, no later V cell can match.
            if (index2 < lengthY && index1 < lengthX) {
                String stringX = Utils.objectToString(dealChartValueFormula(boxCEListX[index1].getValue()));
                ceXList.add(stringX);
                ceYList.add(stringX);
                String stringY = Utils.objectToString(dealChartValueFormula(boxCEListY[index2].getValue()));
                ceYNewList.add(stringY);
                ceVSet.add(stringY);
            }
        }
        List ceYListNew = new ArrayList(ceVSet);
        List ceXListNew = new ArrayList();
        if (xList.isEmpty()) {
            seriesList.addAll(ceXList);
            ceXListNew.addAll(ceYList);
        } else {
            // With a non-empty xList the distinct X strings repeat once per xList entry, and per
            // yList entry if there are any. Example: 3 distinct X values, xList of 2, empty yList
            // gives 6 columns: X1 X2 X3 X1 X2 X3.
            int lengthSeries = ceYList.size() * xList.size() * (yList.isEmpty() ? 1 : yList.size());
            for (int i = 0; i < lengthSeries; i++) {
                ceXListNew.add(ceYList.get(i % ceYList.size()));
                seriesList.add(ceYList.get(i % ceYList.size()));
            }
        }
        // Rows are the distinct Y strings and columns the (possibly repeated) X strings.
        // seriesList was cleared at entry and is refilled above as an output.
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
                // ceXListNew is empty only when ceXList is, and then this loop does not run, so
                // the modulo never divides by zero.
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
        int lengthX = boxCEListX.length;
        for (int i = 0; i < lengthX; i++) {
            // X collection stops at the first cell with no source node. Primitive X values are
            // dropped and leave no slot.
            if (boxCEListX[i].getBeFrom() != null) {
                if (boxCEListX[i].getValue() instanceof Primitive) {
                    continue;
                }
                ceXList.add(boxCEListX[i].getValue());
                // Counts how many value slots this expanded X cell covers: extra columns plus
                // extra rows beyond its template cell, plus one. Example: template 1x1, box
                // spanning 3 columns and 1 row gives 3-1+1-1+1 = 3 copies.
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

        Object[][] objects = new Object[ceYListNew.size()][ceXListNew.size()];
        int lengthV = boxCEListV.length;
        // One-column result: at most one distinct X. When there are exactly as many distinct Y
        // values as V cells, values go by position; otherwise each is placed by looking up its Y
        // value.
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
            objects = new Object[1][ceXListNew.size()];
            for (int i = 0; i < lengthV; i++) {
                objects[0][i] = dealChartValueFormula(boxCEListV[i].getValue());
            }
        } else {
            // The expanded X and Y lists line up one-to-one with V only when all three lengths
            // match; each value is then placed by lookup.
            if (ceYListAll.size() == lengthV && ceXListAll.size() == lengthV) {
                for (int i = 0; i < lengthV; i++) {
                    int indexY = ceYListNew.indexOf(ceYListAll.get(i));
                    int indexX = ceXListNew.indexOf(ceXListAll.get(i));
                    if (indexY >= 0 && indexX >= 0 && !(boxCEListV[i].getValue() instanceof Primitive)) {
                        objects[indexY][indexX] = dealChartValueFormula(boxCEListV[i].getValue());
                    }
                }
            } else {
                // Otherwise fill in sequence: row by row when the first X cell is V's left or
                // upper parent, column by column if not. Slots past the last V cell stay null.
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
        Object v = null;
        if (value instanceof Formula) {
            Formula formula = (Formula) value;
            try {
                if (formula.getResult() != null) {
                    v = formula.getResult();
                } else {
                    // With no cached result the content is evaluated as is. On error this logs and
                    // returns null.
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
        if (beList == null || beList.length() == 0) {
            return new BoxCell[0];
        }


        // With distinct set, duplicates are removed by BoxCell equality. Order comes only from the
        // sort below.
        Collection boxes = distinct ? new HashSet() : new ArrayList();
        int length = beList.length();
        for (int i = 0; i < length; i++) {
            // Elements that are not lists are ignored.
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

            public int compare(Object o1, Object o2) {
                BoxCell e1 = (BoxCell) o1;
                BoxCell e2 = (BoxCell) o2;
                int r = e1.getRow() - e2.getRow();
                return r != 0 ? r : e1.getColumn() - e2.getColumn();
            }
        });
        return array;
    }

    final CellLeadHelper ROW_HELPER = new RowLeadHelper(this, CellHelper.ROW_LEAD_Helper, CellElementCaseHelper.ROW_LEAD_HELPER, LeadKeys.ROW_KEY, PageMapper.ROW_MAPPER, true);
    private final CellLeadHelper colHelper = new ColLeadHelper(this, CellHelper.COL_LEAD_HELPER, CellElementCaseHelper.COL_LEAD_HELPER, LeadKeys.COL_KEY, PageMapper.COL_MAPPER, false);

    private static final Object LIST_KEY;
    public static final Object BE_CC_ROWS_MAP;

    void refresh_be_array_relation(List<BoxRelationNode> yrelationlist) {
        Map entries = new HashMap();

        int len = yrelationlist.size();
        for (int i = 0; i < len; i++) {
            // 每4096个检查一次内存
            if ((i & 4095) == 0) {
                checkMemory();
            }

            BoxRelationNode node = yrelationlist.get(i);

            refresh_be_relation(node, entries);
        }
        // Relations from all nodes are collected first and attached to grid cells once, at the
        // end.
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
            BebElement gridCell = getGridCellAt(element.getColumn(), element.getRow(), true);
            // Entries whose grid cell cannot be found are skipped.
            if (gridCell != null) {
                gridCell.setRelations(relations);
            }
        }
    }

    void refresh_be_relation(BoxRelationNode br, Map entries) {
        RelationList relationList = new RelationList(br.beList);
        Map map = new HashMap();
        // The map starts with this node's own relation list. expandRelations adds the related
        // nodes before each one is resolved.
        map.put(br, relationList);

        int beNumberOfThis = br.beList.size();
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

    private void processRelations(BoxCase target, boolean sort) {
        List[] group = groupByDepth(sort);
        // Groups are handled one after another in the order groupByDepth returns them.
        for (List eachGroup : group) {
            distributeByDirection(eachGroup, target);
        }
    }

    private void distributeByDirection(List par, BoxCase target) {
        // 按扩展方向分成三组
        List leftRows = new LinkedList();
        List upColumns = new LinkedList();
        List other = new LinkedList();

        for (int i = 0, len = par.size(); i < len; i++) {
            ExpandCell node = (ExpandCell) par.get(i);
            // Direction 0 goes to the row helper and 1 to the column helper. Any other value is
            // emitted without lead filling.
            switch (node.element.getCellExpandAttr().getDirection()) {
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
        // Within a group, row cells are filled before column cells, and both before the rest.
        ROW_HELPER.fill(buildLocatedCells(leftRows, target), target);
        colHelper.fill(buildLocatedCells(upColumns, target), target);
        emitCells(buildLocatedCells(other, target), target);
    }
}
