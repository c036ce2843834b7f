/*
 * Keeps a per-sheet map from cell position to CellFormulaRelation and uses it to recompute
 * affected formula cells after one cell gets a new value or formula. recalculateCertainCell first
 * relinks the edited cell's old dependents. It then evaluates a new formula through a
 * RecalRelationNameSpace that records which cells the formula references, stores the value, and
 * hands off to makeCellList. makeCellList clears the cached results of every cell reachable
 * through the relation's precedent lists. It then re-evaluates them with a calculator whose
 * ReCalculateNameSpace resolves cell references and computes cleared formulas on demand. A shared
 * list of cells under evaluation detects circular references, and sheet indexes in the namespaces
 * are switched so that cross-sheet references resolve against the right sheet.
 */
package com.fr.report.worksheet;

import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.ResultFormula;
import com.fr.base.present.Present;
import com.fr.cache.Attachment;
import com.fr.data.TableDataSource;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.main.FineBook;
import com.fr.parser.DatasetFunctionCall;
import com.fr.parser.SheetIntervalLiteral;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.core.layer.CellFormulaRelation;
import com.fr.report.core.layer.ColumnRowRangeUtils;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.data.SEDataSetFunction;
import com.fr.report.core.reserve.RelationElem;
import com.fr.report.report.ECReport;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.Constants;
import com.fr.stable.DeathCycleException;
import com.fr.stable.Primitive;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.xml.FRFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 可重算的结果表：单元格的值改变后，按公式依赖关系重算相关单元格
 */
public abstract class CalculatableResWorkSheet extends AbstractResECWorkSheet implements CalculatableReport {

    public CalculatableResWorkSheet() {
    }

    /**
     * 得到单元格的公式依赖关系
     * 如果没有，就返回空值
     *
     * @param cr 单元格的行列号
     * @return CellFormulaRelation 单元格的公式依赖关系
     */
    public CellFormulaRelation getFormulaRelation(ColumnRow cr) {
        // A null position yields null, the same as a position with no recorded relation;
        // clearFormulaResult treats both as having no links.
        if (cr == null) {
            return null;
        }

        return (CellFormulaRelation) getRelationMap().get(cr);
    }

    /**
     * 单元格行列号到公式依赖关系的映射
     */
    protected abstract Map getRelationMap();

    protected abstract int getCurrentSheetIndex();

    /**
     * getVariable treats a negative result as an unknown sheet name and resolves the reference to
     * null.
     */
    protected abstract int getReportIndexBySheetName(String his_name);

    /**
     * Namespace used while recomputing: it resolves cell ranges to their current values and
     * evaluates a referenced formula on the spot when its cached result has been cleared.
     */
    private class ReCalculateNameSpace extends RelationNameSpace {
        /**
         * Supplied by the caller, this list holds the cells whose formulas are being evaluated
         * right now, in call order, so finding a cell already in it means a circular reference.
         */
        private List executing_cc_list;

        private ReCalculateNameSpace(int cur_sheet_index, List list) {
            super(cur_sheet_index);

            executing_cc_list = list;
        }

        /**
         * Collects the values of existing cells that intersect the range on the given sheet: none
         * gives Primitive.NULL, exactly one gives that value itself, and more give an FArray; for
         * example A1 alone yields A1's value, while A1:A3 with three existing cells yields a
         * three-element FArray.
         */
        protected Object resolveCRR(int resolve_sheet_index, ColumnRowRange cr_range, CalculatorProvider provider) {
            if (cr_range == null) {
                return null;
            }

            int[] rcIndexes = ColumnRowRangeUtils.toIndexes(cr_range);
            // A first index of Integer.MAX_VALUE marks a range that could not be turned into
            // indexes; the reference then resolves to null.
            if (rcIndexes[0] == Integer.MAX_VALUE) {
                return null;
            }

            ECReport expect_sheet = (ECReport) getBook().getReport(resolve_sheet_index);
            Iterator itr = expect_sheet.intersect(rcIndexes[0],
                    rcIndexes[1], rcIndexes[2], rcIndexes[3]);
            List ret = new ArrayList();
            resolveByCell(itr, provider, resolve_sheet_index, ret);

            Object result = null;
            if (ret.isEmpty()) {
                result = Primitive.NULL;
            } else if (ret.size() == 1) {
                result = ret.get(0);
            } else {
                result = new FArray(ret);
            }
            // Covers the single-cell case where that one cell held null.
            if (result == null) {
                result = Primitive.NULL;
            }

            return result;
        }

        private void resolveByCell(Iterator itr, CalculatorProvider provider, int resolve_sheet_index, List collector) {
            while (itr.hasNext()) {
                CellElement ce = (CellElement) itr.next();
                // Cells returned by intersect that do not exist contribute nothing, so they do not
                // count toward the one-or-many decision.
                if (!ce.isExist()) {
                    continue;
                }

                Object value = ce.getValue();
                if (value instanceof ResultFormula) {
                    ResultFormula rf = (ResultFormula) value;

                    // A null result means clearFormulaResult reset this cell and makeCellList has
                    // not reached it yet, so it is computed here first; makeCellList later skips
                    // it because its result is then no longer null.
                    if (rf.getResult() == null) {
                        // Already being evaluated means the evaluation came back to itself: with
                        // A1 = B1 and B1 = A1 the list holds [A1, B1] when A1 is met again, and A1
                        // is appended once more so the message shows the closed loop.
                        if (executing_cc_list.contains(ce)) {
                            executing_cc_list.add(ce);
                            throw new DeathCycleException("Death cycle exists when calculate cells: " + executing_cc_list);
                        } else {
                            executing_cc_list.add(ce);
                            //将sheet的索引换到当前的，以计算出正确结果,在离开这个方法时，再换回来
                            int original_sheet_index = cur_sheet_index;
                            cur_sheet_index = resolve_sheet_index;
                            //计算transferContent中的内容
                            try {
                                // The stored transfer content is evaluated through the same
                                // provider, so nested references recurse back into this namespace.
                                rf.setResult(provider.evalValue(rf.getTransferContent()));
                            } catch (UtilEvalError e) {
                                FRContext.getLogger().error(e.getMessage(), e);
                                // Evaluation errors are logged and rethrown unchecked, which stops
                                // the whole recalculation.
                                throw new RuntimeException(e.getMessage());
                            }
                            // The cell is removed only after a successful evaluation, so the list
                            // keeps working as a call stack.
                            executing_cc_list.remove(ce);
                            cur_sheet_index = original_sheet_index;
                        }
                    }
                    collector.add(rf.getResult());
                } else {
                    collector.add(value);
                }
            }
        }

    }

    /**
     * Base namespace that handles three kinds of variables: a plain cell range on the current
     * sheet, a range qualified with a sheet name, and a dataset function call; anything else
     * resolves to null.
     */
    private abstract class RelationNameSpace extends AbstractNameSpace {
        /**
         * Sheet against which unqualified ranges resolve; resolveByCell and makeCellList change it
         * while evaluating cells that belong to other sheets.
         */
        protected int cur_sheet_index;

        protected RelationNameSpace(int cur_sheet_index) {
            this.cur_sheet_index = cur_sheet_index;
        }

        protected abstract Object resolveCRR(int resolve_sheet_index, ColumnRowRange cr_range, CalculatorProvider provider);

        //解析本表的单元格引用、跨表的单元格引用以及数据集函数
        public Object getVariable(Object var, CalculatorProvider provider) {
            if (var instanceof ColumnRowRange) {
                return resolveCRR(cur_sheet_index, (ColumnRowRange) var, provider);
            } else if (var instanceof SheetIntervalLiteral) {
                SheetIntervalLiteral sl = (SheetIntervalLiteral) var;
                if (sl.getSheetAtom() instanceof ColumnRowRange) {
                    // A sheet-qualified range goes to the named sheet, and an unknown name yields
                    // null.
                    int true_index = getReportIndexBySheetName(sl.getSheetName());
                    if (true_index > -1) {
                        return resolveCRR(true_index, (ColumnRowRange) sl.getSheetAtom(), provider);
                    }
                }
            } else if (var instanceof DatasetFunctionCall) {
                // Dataset functions are resolved through the current sheet's PageContext; without
                // a context they resolve to null.
                ECReport r = (ECReport) getBook().getReport(cur_sheet_index);
                if (r instanceof CalculatableResWorkSheet) {
                    PageContext se = ((CalculatableResWorkSheet) r).getSE();
                    if (se != null) {
                        SEDataSetFunction ds_fun = new SEDataSetFunction(se);
                        Object ob = ds_fun.resolveDatasetFunction((DatasetFunctionCall) var);

                        // If the plain call yields null, it is tried again with this namespace
                        // pushed onto the context's calculator, so that cell references inside the
                        // call can resolve.
                        return ob != null ? ob : resolveWithCurrentSheet(se, ds_fun, var);
                    }
                }
            }

            return null;
        }

        private Object resolveWithCurrentSheet(PageContext se, SEDataSetFunction ds_fun, Object var) {
            //当前公式的shell
            Calculator shell = se.getCurrentCalculator();
            // The push and remove pair up so that the context's calculator is left with the
            // namespaces it had before.
            shell.pushNameSpace(this);
            Object ob = ds_fun.resolveDatasetFunction((DatasetFunctionCall) var);
            shell.removeNameSpace(this);

            return ob;
        }
    }

    /**
     * Namespace that records links: evaluating a formula with it in place registers each
     * referenced cell as a precedent of the current cell, and the current cell as a dependent of
     * each referenced cell.
     */
    protected class RecalRelationNameSpace extends RelationNameSpace {

        /**
         * Relation of cur_cr, looked up or created on the first range resolution and reused for
         * the rest of the evaluation.
         */
        private CellFormulaRelation fr = null;
        /**
         * cur_cr and cur_ce are used when links are recorded; the public constructor leaves them
         * null, so setCurCR and setCurCE set them afterwards.
         */
        private ColumnRow cur_cr;
        private CellElement cur_ce;

        public RecalRelationNameSpace(int cur_sheet_index) {
            super(cur_sheet_index);
        }

        private RecalRelationNameSpace(int cur_sheet_index, ColumnRow cur_cr, CellElement cur_ce) {
            super(cur_sheet_index);
            this.cur_cr = cur_cr;
            this.cur_ce = cur_ce;
        }

        public void setCurCR(ColumnRow cr) {
            cur_cr = cr;
        }

        public void setCurCE(CellElement ce) {
            this.cur_ce = ce;
        }

        protected Object resolveCRR(int resolve_sheet_index, ColumnRowRange cr_range, CalculatorProvider provider) {
            if (cr_range == null) {
                return null;
            }

            //如果fr还没初始化
            if (fr == null) {
                // A newly created relation is put into this sheet's map so that later lookups by
                // position find it.
                fr = getFormulaRelation(cur_cr);
                if (fr == null) {
                    fr = new CellFormulaRelation();
                    getRelationMap().put(cur_cr, fr);
                }
            }
            int[] rcIndexes = ColumnRowRangeUtils.toIndexes(cr_range);
            if (rcIndexes[0] == Integer.MAX_VALUE) {
                return null;
            }
            ECReport expect_sheet = (ECReport) getBook().getReport(resolve_sheet_index);
            Iterator itr = expect_sheet.intersect(rcIndexes[0],
                    rcIndexes[1], rcIndexes[2], rcIndexes[3]);

            // Links are stored in the referenced sheet's own relation map, which requires the
            // referenced sheet to be a CalculatableResWorkSheet.
            Map<ColumnRow, CellFormulaRelation> resoved_expect_relation = ((CalculatableResWorkSheet) expect_sheet).getRelationMap();

            while (itr.hasNext()) {
                CellElement ce = (CellElement) itr.next();
                if (!ce.isExist()) {
                    continue;
                }

                fr.addPrecedent(ce, resolve_sheet_index);

                //将这个公式加入到expect_cr的依赖上，如果expect_cr上的值有所改变，那么这个单元格的值需要重算
                ColumnRow expect_cr = ColumnRow.valueOf(ce.getColumn(), ce.getRow());
                CellFormulaRelation expect_fr = resoved_expect_relation.get(expect_cr);
                if (expect_fr == null) {
                    expect_fr = new CellFormulaRelation();
                    resoved_expect_relation.put(expect_cr, expect_fr);
                }

                //依赖关系记录在被引用单元格所在表的relation上
                expect_fr.addDependentCell(cur_ce, cur_sheet_index);
            }

            //这里只用于收集依赖关系，不需要返回值
            return null;
        }

    }

    /**
     * 将cr中的单元格重算下
     * 重算范围：cr为中心的依赖树
     *
     * @param cr      单元格位置
     * @param astValue 新的value
     * @param varMap  {String->Object} 变量与Object的map，重算树时可能会涉及到带有parameters()函数的公式计算
     * @return 重算涉及的单元格列表
     */
    public List recalculateCertainCell(ColumnRow cr, Object astValue, Map varMap) throws Exception {
        //公式值改变的单元格
        CellElement ce = getCellElement(cr.getColumn(), cr.getRow());
        //原始的依赖关系
        CellFormulaRelation fr = getFormulaRelation(cr);
        // Index of this sheet, stored with the edited cell in the RelationElem entries created for
        // it.
        int cur_sheet_index = getCurrentSheetIndex();


        //这种情况的前提是原来这单元格是公式单元格，否则不用管
        if (ce == null) {
            // With no cell at the position, nothing is changed or recalculated.
            return null;
        } else if (ce.getValue() instanceof ResultFormula) {
            //RelationNS中的父亲需要更新
            ResultFormula rf = (ResultFormula) ce.getValue();
            // The same formula text means the existing result and links stay valid, so null is
            // returned without evaluating anything.
            if (astValue instanceof Formula) {
                //公式不变，就什么都不用改变
                if (cellFormulaNotChange(rf, (Formula) astValue)) {
                    return null;
                }
            }
            // Only a cell that held a formula has old dependents to relink; a cell holding a plain
            // value skips this step.
            refreshDependRelation(ce, fr, cur_sheet_index);
        }

        // The book serves as both the FineBook and the TableDataSource of this calculator, so
        // book-level lookups can run during recalculation.
        Calculator shell = Calculator.createCalculator();
        shell.setAttribute(FineBook.class, this.getBook());
        shell.setAttribute(TableDataSource.class, this.getBook());
        // Parameters from varMap are pushed first, then the recalculation namespace that resolves
        // cell references.
        shell.pushNameSpace(ParameterMapNameSpace.create(varMap));
        // The same list goes to dealWithNewValue and to the namespace, so a new formula that
        // refers back to the edited cell is caught as a cycle.
        List executing_cc_list = new ArrayList();
        ReCalculateNameSpace rcns = new ReCalculateNameSpace(cur_sheet_index, executing_cc_list);
        shell.pushNameSpace(rcns);

        boolean prehandle = dealWithNewValue(ce, astValue, cur_sheet_index, cr, shell, executing_cc_list);

        // prehandle is true only when a new formula was evaluated; the edited cell is then
        // appended at the end of the returned list.
        return makeCellList(fr, ce, executing_cc_list, shell, prehandle, cur_sheet_index, rcns);
    }

    /**
     * 判断新老公式是否相等
     * <p/>
     * result:String的比较可能为“”，所以用ComparatorUtils.equals处理
     */
    private boolean cellFormulaNotChange(ResultFormula oldFormula, Formula newFormula) {
        // When the new value is a ResultFormula both sides are compared by transfer content;
        // otherwise the old transfer content is compared with the new raw content.
        if (newFormula instanceof ResultFormula) {
            return ComparatorUtils.equals(oldFormula.getTransferContent(), ((ResultFormula) newFormula).getTransferContent());
        }
        return ComparatorUtils.equals(oldFormula.getTransferContent(), newFormula.getContent());
    }

    /**
     * 指定单元格的值改变后, 重算与之相关联的单元格
     * 这里是监听单元格的值改变带动与之相关联的单元格重算
     *
     * @param cr      需要监听的单元格行列号
     * @param varMap  变量, parameter
     */
    public List fireCellValueChange(ColumnRow cr, Map varMap) throws Exception {
        //公式值改变的单元格
        CellElement ce = getCellElement(cr.getColumn(), cr.getRow());
        //原始的依赖关系
        CellFormulaRelation fr = getFormulaRelation(cr);
        int cur_sheet_index = getCurrentSheetIndex();
        boolean prehandle = false;

        // Same calculator setup as recalculateCertainCell, but the cell's value and links are left
        // as they are; only the cells reached from its relation are recomputed.
        Calculator shell = Calculator.createCalculator();
        shell.setAttribute(FineBook.class, this.getBook());
        shell.setAttribute(TableDataSource.class, this.getBook());
        shell.pushNameSpace(ParameterMapNameSpace.create(varMap));
        List executing_cc_list = new ArrayList();
        ReCalculateNameSpace rcns = new ReCalculateNameSpace(cur_sheet_index, executing_cc_list);
        shell.pushNameSpace(rcns);

        // prehandle is false, so the changed cell itself is not added to the result.
        return makeCellList(fr, ce, new ArrayList(), shell, prehandle, cur_sheet_index, rcns);
    }

    //更新依赖该单元格的单元格的依赖关系，并清空该单元格的依赖
    private void refreshDependRelation(CellElement old_ce, CellFormulaRelation old_fr, int cur_sheet_index) {
        // A cell with no relation, or with no dependents, needs no relinking.
        if (old_fr == null) {
            return;
        }
        Set old_dependents = old_fr.getDependents();
        //该单元格不被其他单元格依赖，就直接返回
        if (old_dependents == null) {
            return;
        }

        //被依赖了，就要将原依赖关系更新
        RelationElem re_for_old = new RelationElem(cur_sheet_index, old_ce);
        // For each dependent (sheet, cell) pair, the relation found for that cell on its own sheet
        // gets the edited cell added as a dependent.
        for (Iterator itr = old_dependents.iterator(); itr.hasNext(); ) {
            RelationElem expect_re = (RelationElem) itr.next();
            CalculatableReport expect_sheet = (CalculatableReport) getBook().getReport(expect_re.getSheetIndex());
            CellElement expect_cce = expect_re.getCell();
            ColumnRow expect_cr = ColumnRow.valueOf(expect_cce.getColumn(), expect_cce.getRow());

            CellFormulaRelation expect_fr = expect_sheet.getFormulaRelation(expect_cr);
            expect_fr.addDependent(re_for_old);
        }

        //清空依赖单元格的
        old_fr.clearDependents();
    }

    /**
     * Evaluates a new formula so that its links are recorded and its result is filled in, then
     * writes the value into the cell; it returns true only when the new value was a Formula.
     */
    private boolean dealWithNewValue(CellElement ce, Object astValue, int cur_sheet_index, ColumnRow cr, Calculator c, List cel_list) throws Exception {
        boolean prehandle = false;
        if (astValue instanceof Formula) {
            //astValue的解析能够解析到ColumnRow，获得相关单元格的relationCR关系
            Formula formula = (Formula) astValue;
            // The link-recording namespace is pushed for this evaluation only, and the finally
            // block removes it even if the evaluation throws.
            RecalRelationNameSpace rcns = new RecalRelationNameSpace(cur_sheet_index, cr, ce);
            c.pushNameSpace(rcns);
            //新公式中可以含有自己的位置，所以需要加入后再解析新公式
            cel_list.add(ce);
            try {
                formula.setResult(c.evalValue(formula.getContent()));
            } finally {
                c.removeNameSpace(rcns);
            }
            cel_list.remove(ce);
            prehandle = true;
        }

        // Subclass hook that runs on the cell before its value is replaced.
        dealWithValue4Recal(ce);

        //Attachment转换为FRFile后再设值
        if (astValue instanceof Attachment) {
            Attachment autoUpload = (Attachment) astValue;
            // An uploaded attachment is stored as an FRFile built from its type, file name and
            // bytes.
            FRFile frFile = new FRFile(autoUpload.getType(), autoUpload.getFilename(), autoUpload.getBytes());
            astValue = frFile;
        }

        // For a Formula, the stored value already carries the result computed above.
        ce.setValue(astValue);

        return prehandle;
    }

    protected abstract void dealWithValue4Recal(CellElement ce);

    //得到计算用的上下文
    public abstract PageContext getSE();

    //重新计算依赖本单元格的其他单元格的值
    private List makeCellList(CellFormulaRelation fr, CellElement ce, List executing_cc_list, Calculator shell, boolean prehandle, int cur_sheet_index, ReCalculateNameSpace rcns) throws Exception {
        // Filled with the RelationElem entries reached from fr in discovery order; it serves as
        // both the work list and the return value.
        List result = new ArrayList();
        clearFormulaResult(fr, result);

        ResultFormula rf = null;
        // len is fixed before the loop, so the edited cell that may be appended afterwards is
        // never evaluated here.
        for (int i = 0, len = result.size(); i < len; i++) {
            RelationElem cell_relation = (RelationElem) result.get(i);
            CellElement cell = cell_relation.getCell();

            if (cell.getValue() instanceof ResultFormula) {
                rf = (ResultFormula) cell.getValue();
            }

            if (rf != null) {
                // A non-null result means the cell was already computed, for example on demand by
                // ReCalculateNameSpace while an earlier cell was being resolved, so it is not
                // evaluated twice.
                if (rf.getResult() == null) {
                    // Same cycle rule as in resolveByCell: a cell met again while still in the
                    // list is a circular reference.
                    if (executing_cc_list.contains(cell)) {
                        executing_cc_list.add(cell);
                        throw new DeathCycleException("Death cycle exists when calculate cells: " + executing_cc_list);
                    }
                    executing_cc_list.add(cell);

                    //将Calculator的sheet的索引换到当前单元格所属的sheet,以正确解析公式
                    rcns.cur_sheet_index = cell_relation.getSheetIndex();
                    //transferContent为空或仅为=号时，使用公式原内容
                    String out_com = rf.getTransferContent();
                    if (StringUtils.isEmpty(out_com) || ComparatorUtils.equals(out_com, "=")) {
                        out_com = rf.getContent();
                    }
                    rf.setResult(shell.evalValue(out_com));

                    //填报单元格需要同步重算显示值
                    if (cell instanceof WriteCellElement) {
                        WriteCellElement wce = (WriteCellElement) cell;
                        //原值未初始化时标记为已初始化
                        if (wce.getOriValue() == Constants.INIT_NULL) {
                            wce.setOriValue(Constants.INIT_NOT_NULL);
                        }
                        // The present value is recomputed from the new result with the same
                        // calculator.
                        reCalPresent(shell, rf.getResult(), wce);
                    }


                    executing_cc_list.remove(cell);
                }
            }
        }

        // The edited cell is appended after all the cells reached from its relation, so it comes
        // last in the returned list.
        if (prehandle) {
            result.add(new RelationElem(cur_sheet_index, ce));
        }

        return result;
    }

    /**
     * 给定当前Calculator 和 原始值，重新计算单元格的显示值
     *
     * @param shell 当前的计算器
     * @param value WriteCellElement的原始值
     * @param wce   对应的填报单元格
     */
    private void reCalPresent(Calculator shell, Object value, WriteCellElement wce) {
        // A cell without a present keeps its present value unchanged.
        Present present = wce.getPresent();
        if (present == null) {
            return;
        }

        wce.setPresentValue(present.present(value, shell));
    }

    //递归收集依赖本单元格的单元格，并将其公式结果置为null，这样在重算时才不会被阻塞
    private void clearFormulaResult(CellFormulaRelation fr, List result) {
        // Walks the precedent list of fr and, recursively, of each reached cell's relation on that
        // cell's own sheet, appending each RelationElem once and clearing its formula result.
        if (fr == null) {
            return;
        }
        List pre_list = fr.getPrecedents();
        if (pre_list == null) {
            return;
        }

        for (int k = 0, len = pre_list.size(); k < len; k++) {
            RelationElem re = (RelationElem) pre_list.get(k);
            // The contains check both skips duplicates and stops the recursion on cyclic links;
            // for example, if A1 and B1 list each other, each is visited once.
            if (!result.contains(re)) {
                result.add(re);
                CellElement cce = re.getCell();
                if (cce.getValue() instanceof ResultFormula) {
                    ResultFormula rf = (ResultFormula) cce.getValue();
                    // A null result is the signal that both makeCellList and ReCalculateNameSpace
                    // use to recompute a cell.
                    rf.setResult(null);
                }

                //将所有依赖的relation的deps也释去
                int other_sheet_index = re.getSheetIndex();
                CalculatableReport rep = (CalculatableReport) getBook().getReport(other_sheet_index);
                CellFormulaRelation relation = rep.getFormulaRelation(ColumnRow.valueOf(cce.getColumn(), cce.getRow()));
                if (relation != null) {
                    clearFormulaResult(relation, result);
                }
            }
        }
    }
}
