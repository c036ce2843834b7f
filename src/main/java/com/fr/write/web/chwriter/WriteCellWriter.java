/*
 * Renders the cells of a write-mode report as HTML tags by overriding hooks of EditableCellWriter,
 * with attributes added to the shared resTag for the cell being written. Deleted cells are hidden
 * and get the "del" class. In preview mode, cells with a present show their own show value. Each
 * widget's JSON config goes either inline on the tag or into the sheet's DOM optimizer, keyed by
 * the tag id. The showEditorAsWidget flag is off by default and is copied from the WebReportCase
 * by setShowWidgetAttr. That call must come before rendering for the flag to change widget sizing,
 * value-wrapper skipping and text output.
 */
package com.fr.write.web.chwriter;

import com.fr.base.BaseUtils;
import com.fr.base.FRContext;
import com.fr.base.Style;
import com.fr.base.present.Present;
import com.fr.form.ui.NameWidget;
import com.fr.form.ui.Widget;
import com.fr.form.ui.WidgetManager;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.worksheet.CalculatableReport;
import com.fr.script.Calculator;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.html.Html;
import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;
import com.fr.web.core.reportcase.WebReportCase;
import com.fr.web.output.html.chwriter.EditableCellWriter;
import com.fr.web.output.html.chwriter.HtmlWriteCellBox;
import com.fr.write.cal.WB;

public class WriteCellWriter extends EditableCellWriter {

    /**
     * Set only through setShowWidgetAttr with a non-null case. When true, editor widgets are sized
     * inside the cell borders, flagged editable, and always replace the value wrapper.
     */
    private boolean showEditorAsWidget = false;

    public WriteCellWriter(Repository repository, int reportIndex,
            CalculatableReport calculatableReport) {
        super(repository, reportIndex, calculatableReport);
    }

    public WriteCellWriter(Repository repository, int reportIndex,
            ReportSettingsProvider reportSettingsProvider,
            CalculatableReport calculatableReport) {
        super(repository, reportIndex, reportSettingsProvider,
                calculatableReport);
    }

    /**
     * Joins the entries with '-', and each entry is the ColumnRow's string followed by "-" and the
     * report index. Two entries c1, c2 at index 0 give "c1-0-c2-0". An empty array gives an empty
     * string.
     */
    private static String generateTdPositionAttr(ColumnRow[] columnRows,
            int reportIndex) {
        StringBuffer sb = new StringBuffer();
        //有可能是合并的cell
        for (int i = 0; i < columnRows.length; i++) {
            if (i > 0)
                sb.append('-');
            sb.append(columnRows[i] + "-" + reportIndex);
        }
        return sb.toString();
    }

    /**
     * 单元格是否可见
     * 
     * @param box
     *            网格
     * @return 可见为true, 不可见为false.
     */
    protected boolean isVisible(HtmlWriteCellBox box) {
        // Assumes every cell reaching this writer is a WriteCellElement, and any other cell type
        // fails the cast. A deleted cell is hidden without asking the superclass and gets the
        // "del" class as a side effect.
        if (((WriteCellElement) box.getCell()).isDel()) {
            resTag.cls("del");
            return false;
        } else {
            return super.isVisible(box);
        }
    }

    /**
     * 是否需要绘制背景色, 可见即需绘制背景色
     * 
     * @param box
     *            网格
     * @return 需要画 true 反之false
     */
    protected boolean shouldDrawBackground(HtmlWriteCellBox box) {
        // Ties the background to visibility, so deleted cells get no background. Calling isVisible
        // here also applies its "del" class.
        return isVisible(box);
    }

    /**
     * 获得格式化后的显示值
     * 
     * @param cellElement
     *            单元格
     * @param value
     *            Web端显示的值
     * @return 格式化后的显示值
     */
    protected Object getDisplayValue(CellElement cellElement, Object value) {
        // In preview-content mode, a cell with a present returns its stored show value, and the
        // passed value and the superclass formatting are ignored.
        if (this.cellGUIAttr.isPreviewContent()
                && ((WriteCellElement) cellElement).getPresent() != null) {
            return ((WriteCellElement) cellElement).getShowValue();
        }
        return super.getDisplayValue(cellElement, value);
    }

    /**
     * 获取widget
     * 
     * @param cellElement
     *            单元格
     * @return widget
     */
    protected Widget getWidgetOfCell(CellElement cellElement) {
        // Returns null for a cell without a widget, so callers null-check before use.
        return ((WriteCellElement) cellElement).getWidget();
    }

    /**
     * 处理widget
     * 
     * @param wrc
     *            多报表块对象,包含所有属性
     * @param cellElement
     *            单元格
     * @param widget
     *            widget
     * @param calculator
     *            客户端计算器
     */
    protected void processWidget(WebReportCase wrc, CellElement cellElement,
            Widget widget, Object obj, ColumnRow columnRow,
            Calculator calculator) {
        // An editor shown as a widget is shrunk by half of (opposite borders plus one), using
        // integer division. With width 80 and left and right borders of 1 and 2, (1+2+1)/2 = 2,
        // giving widgetWidth 78. Otherwise the full width and the height minus one are used.
        if (showEditorAsWidget && widget.isEditor()) {
            resTag.attr(
                    "widgetWidth",
                    (cellWidth
                            - (BaseUtils.getBorderWidth(cellElement.getStyle()
                                    .getBorderLeft()) + BaseUtils
                                    .getBorderWidth(cellElement.getStyle()
                                            .getBorderRight()) + 1) / 2)
                            + "");
            resTag.attr(
                    "widgetHeight",
                    (cellHeight
                            - (BaseUtils.getBorderWidth(cellElement.getStyle()
                                    .getBorderTop()) + BaseUtils
                                    .getBorderWidth(cellElement.getStyle()
                                            .getBorderBottom()) + 1) / 2)
                            + "");
        } else {
            resTag.attr("widgetWidth", cellWidth + "");
            resTag.attr("widgetHeight", cellHeight - 1 + "");
        }
        resTag.css("padding-left", "0").css("padding-right", "0");

        try {
            // The config is built from the widget as placed on the cell, before any NameWidget is
            // resolved below.
            JSONObject jo = widget2ConfigWithJSONStyle(widget, obj, columnRow,
                    cellElement, reportIndex, null, calculator);

            // 额外处理一下showWidget
            if (showEditorAsWidget && widget.isEditor()) {
                // Only editors in show-as-widget mode get isEditable=true, and it goes into both
                // the config string and the flags checked by addHasAttr.
                jo.put("isEditable", true);
            }
            String config = jo.toString();

            //处理指定了控件名字的config
            if (widget instanceof NameWidget) {
                widget = WidgetManager.getProviderInstance()
                        .getWidgetConfig(((NameWidget) widget).getName())
                        .toWidget();
            }
            addEditAttr2Tag(wrc, widget, config, cellElement);
            addHasAttr(jo);
        } catch (JSONException e) {
            // On a JSON failure the tag keeps only the size and padding attributes and gets no
            // widget config.
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Does nothing if either argument is null. In show-widgets mode, the config always goes inline
     * in "widget" and editors also get the first-selected flag. Otherwise editors get an "editor"
     * attribute holding their column-row id, with their config stored in the sheet's DOM
     * optimizer, while non-editors stay inline.
     */
    protected void addEditAttr2Tag(WebReportCase wrc, Widget widget,
            String config, CellElement cellElement) {
        if (wrc == null || widget == null) {
            return;
        }
        if (wrc.isShowWidgets()) {
            resTag.attr("widget", config);
            if (widget.isEditor()) {
                wrc.setFirstSelectedFlag(resTag);
            }

        } else {
            if (widget.isEditor()) {
                String id = ColumnRow.valueOf(cellElement.getColumn(),
                        cellElement.getRow()).toString();
                resTag.attr("editor", id);
                // Assumes the case wraps a WB. The config is keyed by the tag's current id
                // attribute, so that id must already be on the tag here.
                WB sheet = (WB) wrc.getPackee();
                sheet.getDomOptimizer().putConfig(resTag.getAttr("id"), config);
                wrc.setFirstSelectedFlag(resTag);
            } else {
                resTag.attr("widget", config);
            }
        }
    }

    /**
     * Marks the tag with boolean attributes for keys found in the config. Either dependence key
     * sets the same flag.
     */
    private void addHasAttr(JSONObject jsonConfig) {

        if (jsonConfig.has("dependenceMap") || jsonConfig.has("dependence")) {
            resTag.attr("hasDependece", "true");
        }
        if (jsonConfig.has("watermark")) {
            resTag.attr("hasWatermark", "true");
        }
        if (jsonConfig.has("attachment")) {
            resTag.attr("hasAttachment", "true");
        }
    }

    /**
     * 处理其他属性
     * 
     * @param box
     *            网格
     * @param calculator
     *            客户端计算器
     */
    protected void processOtherAttributes(HtmlWriteCellBox box,
            Calculator calculator) {
        // Runs the superclass first, so its attributes are on the tag before position and present
        // data are added.
        super.processOtherAttributes(box, calculator);
        WriteCellElement cellElement = (WriteCellElement) box.getCell();
        ColumnRow[] columnRows = box.getHtmlID();
        // When getHtmlID returns null, no position attribute is written.
        if (columnRows != null) {
            resTag.attr("position",
                    generateTdPositionAttr(columnRows, reportIndex));
        }
        Present p = cellElement.getPresent();
        if (p != null) {
            resTag.cls("presentable");

            // Dependence names are worked out with the calculator, and only a non-empty result is
            // written, as a JSON array in presentDep.
            String[] array = p.dependence(calculator);
            if (!ArrayUtils.isEmpty(array)) {
                try {
                    JSONArray jsonA = new JSONArray(array);
                    resTag.attr("presentDep", jsonA.toString());
                } catch (JSONException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 是否忽略外层div
     * 
     * @param cellElement
     *            单元格
     * @return 是 true 反之false
     */
    public boolean skipValueWrapper(CellElement cellElement) {
        // In show-as-widget mode any widget replaces the wrapper. Otherwise only non-editor
        // widgets do, and editors keep the wrapper.
        if (showEditorAsWidget) {
            return getWidgetOfCell(cellElement) != null;
        }
        return getWidgetOfCell(cellElement) != null
                && !getWidgetOfCell(cellElement).isEditor();
    }

    @Override
    public void setShowWidgetAttr(WebReportCase wrc) {
        if (wrc != null) {
            // A null case leaves the current flag unchanged.
            this.showEditorAsWidget = wrc.isShowWidgets();
        }
    }

    /**
     * Uses the same inner-height formula as processWidget. For height 20 with top and bottom
     * borders of 1, (1+1+1)/2 = 1, which gives 19.
     */
    public int getHeightOfValueWrapper(CellElement cellElement) {
        return (cellHeight - (BaseUtils.getBorderWidth(cellElement.getStyle()
                .getBorderTop()) + BaseUtils.getBorderWidth(cellElement
                .getStyle().getBorderBottom()) + 1) / 2);
    }

    protected void displayNormalText(CellElement cellElement, Object value,
            Tag tag, int stringEscapeLength) {
        Html html = super.getHtmlValue(cellElement, value, tag,
                stringEscapeLength);
        // For editor widgets in show-as-widget mode, the formatted text goes into displayValue
        // unless the cell shows raw HTML or no HTML was built. Cells without a name-hyperlink
        // group then return early, so their HTML is never added to the tag.
        if (showEditorAsWidget
                && getWidgetOfCell(cellElement) != null
                && getWidgetOfCell(cellElement).isEditor()) {
            if (!cellGUIAttr.isShowAsHTML() && html != null)
                resTag.attr("displayValue", Style.valueToText(value,
                        cellElement.getStyle().getFormat()));
            if (cellElement != null
                    && cellElement.getNameHyperlinkGroup() == null)
                return;
        }

        if (html != null && tag != null) {
            tag.sub(html);
        }
    }
}
