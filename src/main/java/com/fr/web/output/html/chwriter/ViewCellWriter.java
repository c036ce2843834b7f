/*
 * Writes report cells as HTML for preview, and in analysis mode turns tree node toggle buttons
 * into clickable spans and chart-related widgets into widget config attributes. While cells are
 * written, each tree node cell's tag is stored in treeNodeMap, grouped by the position of the
 * cell's expansion source. After all cells are written, dealWithAllTreeNodeRelation must be
 * called. It links each node to its parent node, removes the node's indexes from the parent's
 * index list, attaches a "tree" JSON attribute to every stored tag and then empties the map.
 * resTag, cellWidth and cellHeight come from the superclass and describe the cell currently being
 * written.
 */
package com.fr.web.output.html.chwriter;

import com.fr.base.FRContext;
import com.fr.base.Style;
import com.fr.cache.list.IntList;
import com.fr.form.ui.Widget;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.page.ReportSettingsProvider;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.cell.AnalyCellElement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.WidgetAttrElem;
import com.fr.report.core.box.BoxElement;
import com.fr.report.core.box.BoxElementBox;
import com.fr.report.web.button.form.TreeNodeToggleButton;
import com.fr.script.Calculator;
import com.fr.stable.CodeUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.ListMap;
import com.fr.stable.StringUtils;
import com.fr.stable.html.Tag;
import com.fr.stable.html.TextHtml;
import com.fr.stable.web.Repository;
import com.fr.web.RepositoryHelper;
import com.fr.web.core.reportcase.WebReportCase;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览功能下的单元格writer
 */
public class ViewCellWriter extends UneditableCellWriter {

    /**
     * Set once by the constructor; tree node buttons, chart widgets, sort attributes and
     * expansion-source attributes are only emitted when this is true.
     */
    private boolean analysis;//是否是分析状态
    /**
     * Keys are the ColumnRow of a tree node's expansion source (its BoxElementBox position),
     * values are List<CEAndTag> of every written cell expanded from that source; filled during
     * writing and cleared at the end of dealWithAllTreeNodeRelation.
     */
    private ListMap treeNodeMap;  // 塞着所有的树节点map

    @Override
    protected Widget getWidgetOfCell(CellElement ce) {
        return ((WidgetAttrElem) ce).getWidget();
    }

    @Override
    public boolean mayHideTailRows() {
        return true;
    }

    @Override
    public boolean skipValueWrapper(CellElement ce) {
        // A value wrapper is skipped only when the cell has a widget that is not an editor, the
        // same case in which processWidget emits the widget config.
        return getWidgetOfCell(ce) != null && !getWidgetOfCell(ce).isEditor();
    }

    public ViewCellWriter(Repository repo,int reportIndex, ReportSettingsProvider settings, boolean analysis) {
        super(repo, reportIndex, settings, false);
        this.analysis = analysis;
        treeNodeMap = new ListMap();
    }
    /**
     * Tree node toggle buttons return right after dealWithTreeNodeButton, so they never get the
     * generic widget, widgetWidth and widgetHeight attributes below.
     */
    @Override
    protected void processWidget(WebReportCase webReportCase, CellElement ce, Widget widget, Object value, ColumnRow columnRow, Calculator calculator){
        if (widget instanceof TreeNodeToggleButton) {
            dealWithTreeNodeButton(ce, value, calculator);
            return;
        }

        if (widget != null && !widget.isEditor()) {  //非编辑状态的Widget才输出
            try {
                resTag.attr("widget", widget2Config(widget, value, columnRow,ce,reportIndex, null, calculator));
                resTag.attr("widgetWidth", cellWidth+"");
                resTag.attr("widgetHeight", cellHeight+"");
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
    }
    @Override
    public boolean needToDealWithTreeNodeButton(CellElement ce){
        // The cast means this must only be called with AnalyCellElement cells; the result is true
        // only in analysis mode for tree node buttons or chart-related widgets.
        Widget w = ((AnalyCellElement) ce).getWidget();
        if (analysis && w != null
                && (w instanceof TreeNodeToggleButton || w.isChartRelated())) {
            return true;
        }
        return false;
    }
    /**
     * 处理树节点按钮
     */
    protected void dealWithTreeNodeButton(CellElement ce, Object value, Calculator calculator){
        // Cells are grouped under the position of their expansion source, so every cell expanded
        // from the same template cell lands in one list of treeNodeMap.
        AnalyCellElement ce1 = (AnalyCellElement) ce;
        Widget w = ce1.getWidget();
        BoxElementBox beb = ce1.getBoxElement().getBEB();
        ColumnRow key = ColumnRow.valueOf(beb.getColumnIndex(), beb.getRowIndex());

        if (analysis && w instanceof TreeNodeToggleButton) {
            /*
             * 分析状态下的树节点按钮,用带样式和点击事件的span包住显示值
             */
            Object showVal = getDisplayValue(ce, value);
            resTag.attr("width", cellWidth + "").attr("height", cellHeight + "");

            // The first tree node from a given source creates the list; later ones append to it,
            // keeping write order.
            List<CEAndTag> list = (List<CEAndTag>) treeNodeMap.get(key);
            if(list==null){
                list = new ArrayList<CEAndTag>();
                treeNodeMap.put(key, list);
            }
            // The tag is kept by reference so that pushTreeAttr can add the "tree" attribute after
            // the whole report has been written.
            list.add(new CEAndTag((AnalyCellElement) ce,resTag, showVal));
            Tag span = new Tag("span");
            String css;
            // The span's CSS class depends on whether an extra class named "WidgetSwitcher" is
            // registered: the plain class when none is, the "-old" variant otherwise.
            if(ExtraClassManager.getInstance().getSingle("WidgetSwitcher")==null){
                css = "x-text x-treenode-unexpand";
            } else {
                css = "x-text x-treenode-unexpand-old";
            }
            // The formatted display value is HTML-encoded before being inserted as raw TextHtml;
            // an empty result becomes a non-breaking space so the clickable span keeps a visible
            // area.
            String val = CodeUtils.htmlEncode(Style.valueToText(showVal, ce.getStyle().getFormat()));
            if(StringUtils.isEmpty(val)){
                val = "&nbsp;";
            }
            span.cls(css)
                    .css("cursor", "pointer")
                    .attr("onclick", "javascript:FR.TreeNode.initNode(this);")
                    .sub(new TextHtml(val));
            // If the cell tag already has child HTML, the span goes inside the first child (cast
            // to Tag) rather than beside it.
            if(resTag.getSubHtmlList() != null && resTag.getSubHtmlList().size()>0){
                ((Tag)resTag.getSubHtmlList().get(0)).sub(span);
            } else {
                resTag.sub(span);
            }

            // The "no-child" class tells the client this node has nothing to expand.
            if(!hasChild(((TreeNodeToggleButton)ce1.getWidget()))){
                resTag.cls("no-child");
            }
            dealWithTreeNodeSonList(((TreeNodeToggleButton)ce1.getWidget()));

        } else if (analysis && w != null ) {
            if(w.isChartRelated()){
                String name = w.getWidgetName();//给了名字的话就直接找默认值
                // A null value falls back to the session parameter with the widget's name, but
                // only when the name is not blank and that parameter is set.
                if(value == null && StringUtils.isNotBlank(name) && RepositoryHelper.getSessionIDInfor(repo).getParameterValue(name) != null){
                    value = RepositoryHelper.getSessionIDInfor(repo).getParameterValue(name);
                }
                try {
                    resTag.attr("width", String.valueOf(cellWidth)).attr("height", String.valueOf(cellHeight));
                    // The location passed is the expansion source position (key), not the cell's
                    // own position.
                    resTag.attr("widget", widget2Config(w, value, key, ce,reportIndex, null, calculator));
                } catch (JSONException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 分析状态下记录排序类型和扩展来源格子.
     */
    @Override
    protected void anyElse(HtmlWriteCellBox box){
        if (analysis) {
            AnalyCellElement ce = (AnalyCellElement) box.getCell();
            int at = ce.getAnalysisType();
            // Sort attributes are only written for a positive analysis type; "ast" carries the
            // sort type alongside.
            if (at > 0) {//如果被设置了排序类型,则记录排序类型信息
                resTag.attr("at", at + "").attr("ast", ce.getSortType() + "");
            }
            BoxElement be = ce.getBoxElement();
            if (be != null) {
                BoxElementBox beb = be.getBEB();
                // "cef" holds the expansion source position as a ColumnRow string, only when the
                // cell has a box element.
                resTag.attr("cef", ColumnRow.valueOf(beb.getColumnIndex(), beb.getRowIndex()).toString());
            }
        }
    }

    /**
     * 取单元格显示值
     */
    @Override
    protected Object getDisplayValue(CellElement ce, Object value) {
        // The value argument is ignored; the displayed text is always the cell's own show value.
        return ((AnalyCellElement) ce).getShowValue();
    }


    /**
     * For each source group the direction comes from the first cell's index list: a first entry of
     * -1 means the parent is found to the left, anything else means above. getLevel counts how
     * many expansion-source steps lie between this source and the nearest source that is itself in
     * treeNodeMap; e.g. if the direct parent source holds no tree nodes but its parent does,
     * parNum is 2.
     */
    public void dealWithAllTreeNodeRelation(Calculator calculator){
        for(int i=0; i<treeNodeMap.size(); i++){
            List<CEAndTag> list = (List<CEAndTag>) treeNodeMap.getByIndex(i);
            AnalyCellElement firstCell = list.get(0).ce;
            IntList infor = ((TreeNodeToggleButton) firstCell.getWidget()).getRelativeIndexList();
            BoxElementBox beb = firstCell.getBoxElement().getBEB();
            int parNum = -1;
            boolean isLeft = true;
            // With a null or empty index list parNum stays -1, so the group gets no parent and its
            // tags get parNode "null".
            if(infor != null && infor.size() > 0){
                if(infor.get(0)==-1){//左侧
                    isLeft = true;
                    parNum = getLevel(beb, true, 0);
                } else {//上侧
                    isLeft = false;
                    parNum = getLevel(beb, false, 0);
                }
            }
            if(parNum>0){
                for(int j=0; j<list.size(); j++){
                    CEAndTag ceatag = list.get(j);
                    AnalyCellElement cell = ceatag.ce;
                    // Each cell reaches its parent node by stepping parNum neighbour cells in the
                    // chosen direction.
                    AnalyCellElement parce = getLevelCell(cell, parNum, isLeft);
                    IntList parInfor = ((TreeNodeToggleButton) parce.getWidget()).getRelativeIndexList();
                    IntList curInfor = ((TreeNodeToggleButton) cell.getWidget()).getRelativeIndexList();
                    ((TreeNodeToggleButton) parce.getWidget()).setRelativeIndexList(removeSonIdx(parInfor, curInfor));
                    ceatag.parCe = parce;
                }
            }
        }
        // Attributes are pushed only after every parent link is known, and the map is cleared last
        // so the next report starts empty.
        pushTreeAttr(calculator);
        treeNodeMap.clear();
    }

    /**
     * Runs over every stored tree node and writes its JSON config into the "tree" attribute of the
     * tag kept since writing; a JSON failure is logged and that tag gets no attribute.
     */
    private void pushTreeAttr(Calculator calculator){
        for(int i=0; i<treeNodeMap.size(); i++){
            List<CEAndTag> list = (List<CEAndTag>) treeNodeMap.getByIndex(i);
            for(int j=0; j<list.size(); j++){
                CEAndTag ceandt = list.get(j);
                AnalyCellElement ce1 = ceandt.ce;
                try {
                    ceandt.tag.attr("tree", treeNode2Config(ce1.getWidget(), ceandt.parCe,ceandt.value, ColumnRow.valueOf(ce1.getColumn(), ce1.getRow()),ce1,reportIndex, null, calculator));
                } catch (JSONException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Builds the widget's own JSON config and adds value, sessionID, location, reportIndex,
     * needInit=false and parNode; the sname argument is not used.
     */
    private String treeNode2Config(Widget widget, AnalyCellElement parce, Object value, ColumnRow columnRow,CellElement ce,int reportIndex, String sname, Calculator calculator) throws JSONException {
        JSONObject widgetJO = widget.createJSONConfig(repo, calculator, null);  // 先拼自己的控件信息。
        widgetJO.put("value", widget.value2Config(value, repo.getCalculator()));
        widgetJO.put("sessionID", RepositoryHelper.getSessionIDInfor(repo).getSessionID());
        widgetJO.put("location", ColumnRow.valueOf(columnRow.getColumn(), columnRow.getRow()));
        widgetJO.put("reportIndex", reportIndex);
        widgetJO.put("needInit", false);
        if(parce != null){
            widgetJO.put("parNode", ColumnRow.valueOf(parce.getColumn(), parce.getRow()));
        }else {
            // A missing parent is sent as the string "null", not as a JSON null.
            widgetJO.put("parNode", "null");
        }

        return widgetJO.toString();
    }

    /**
     * 从父节点的索引列表中去掉子节点的索引
     */

    private IntList removeSonIdx(IntList parent, IntList son){
        // With either list null or empty the parent list is returned unchanged.
        if(son== null || son.size() == 0 || parent==null || parent.size() == 0){
            return parent;
        }
        // Index 0 of each list is skipped here and copied unchanged at the end; from index 1 on,
        // the loop is a merge walk that expects both lists in ascending order. E.g. parent
        // [-1,2,4,6] and son [-1,4,5]: 4 skips 2, matches 4 and marks it -1; 5 is below 6 and
        // matches nothing; the result is [-1,2,6].
        int j = 1;
        for(int i=1; i<son.size(); i++){
            if(j >= parent.size()){
                continue;
            }
            // Parent entries that are -1 or below the current son value are passed over; i-- keeps
            // the same son value for the next parent entry.
            if(parent.get(j) == -1 || son.get(i) > parent.get(j)){
                j++;
                i--;
            } else if(son.get(i) == parent.get(j)) {
                parent.set(j, -1);
                j++;
            }
        }
        // The parent list itself was modified in place above; the returned list drops the -1
        // marks.
        IntList newParent = new IntList();
        newParent.add(parent.get(0));
        for(j=1; j<parent.size(); j++){
            if(parent.get(j) >= 0){
                newParent.add(parent.get(j));
            }
        }
        return newParent;
    }

    /**
     * Moves parNum steps through left or upper neighbour cells; no null check, so a shorter chain
     * than parNum fails.
     */
    private AnalyCellElement getLevelCell(AnalyCellElement ce, int parNum, boolean isLeft){
        for(int i=0; i<parNum; i++){
            if(isLeft){
                ce = (AnalyCellElement)ce.getLeftNE();
            } else {
                ce = (AnalyCellElement)ce.getUpNE();
            }
        }
        return ce;
    }


    /**
     * Recursively climbs parent boxes in one direction, counting steps until a box whose position
     * is a key in treeNodeMap; returns -1 once the chain ends without such a box.
     */
    private int getLevel(BoxElementBox currentBEB, final boolean isLeft, int level){
        BoxElementBox beb;
        if(isLeft){
            beb = currentBEB.getLeftParBEB();
        } else {
            beb = currentBEB.getUpParBEB();
        }
        if(beb != null){
            level ++;
        } else {
            return -1;
        }
        if(treeNodeMap.get(ColumnRow.valueOf(beb.getColumnIndex(), beb.getRowIndex())) != null){
            return level;
        } else {
            return getLevel(beb, isLeft,  level);
        }
    }


    /**
     * One written tree node: its cell, its HTML tag, its display value and, once resolved, its
     * parent tree node cell.
     */
    private static  class CEAndTag {
        private AnalyCellElement ce;//树节点单元格
        private Tag tag;//单元格html
        private Object value;//单元格显示值
        private AnalyCellElement parCe= null;//parent树节点

        CEAndTag(AnalyCellElement ce, Tag tag, Object value){
            this.ce = ce;
            this.tag = tag;
            this.value = value;
        }
    }
}
