package com.fr.web.output.html.chwriter;

import com.fr.base.Style;
import com.fr.form.ui.Widget;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.worksheet.CalculatableReport;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.StringUtils;
import com.fr.stable.html.Html;
import com.fr.stable.html.Tag;
import com.fr.stable.html.TextHtml;
import com.fr.stable.web.Repository;
import com.fr.web.core.reportcase.WebReportCase;

/**
 * Writes the cells of a report edited in the browser: besides what every td has, the cell's
 * widget goes into the tag as its config, the mode adds its attributes, and the value is written
 * through displayNormalText, which may leave it to the widget.
 */
public abstract class EditableCellWriter extends CellHtmlWriter {

    protected CalculatableReport calculatableReport;
    /** The GUI attributes of the cell being written. */
    protected CellGUIAttr cellGUIAttr = CellGUIAttr.DEFAULT_CELLGUIATTR;

    public EditableCellWriter(Repository repo, int reportIndex, CalculatableReport calculatableReport) {
        this(repo, reportIndex, null, calculatableReport);
    }

    public EditableCellWriter(Repository repo, int reportIndex, ReportSettingsProvider settings,
                              CalculatableReport calculatableReport) {
        // Edited cells are never painted as one picture, so showAsImage is always false here.
        super(repo, reportIndex, settings, false);
        this.calculatableReport = calculatableReport;
    }

    public Tag createTDTag(HtmlWriteCellBox box) {
        CellElement ce = box.getCell();
        // Set before super.createTDTag, so writeValue and processOtherAttributes see this cell's
        // attributes and not the last cell's.
        cellGUIAttr = ce.getCellGUIAttr() == null ? CellGUIAttr.DEFAULT_CELLGUIATTR : ce.getCellGUIAttr();
        return super.createTDTag(box);
    }

    /**
     * The td of a cell of the grid, with its widget and the attributes of the mode.
     */
    public Tag createTDTag(WebReportCase wrc, HtmlWriteCellBox box, Calculator calculator) {
        // Goes through the one-argument createTDTag above, so cellGUIAttr is set for this cell.
        Tag td = createTDTag(box);
        // A hidden cell gets no widget or tooltip, only its place.
        if (isVisible(box)) {
            CellElement ce = box.getCell();
            Widget widget = getWidgetOfCell(ce);
            if (widget != null) {
                processWidget(wrc, ce, widget, ce.getValue(), ColumnRow.valueOf(ce.getColumn(), ce.getRow()), calculator);
            }
            processOtherAttributes(box, calculator);
        }
        return td;
    }

    /**
     * Takes the grid's settings for the cells to come.
     */
    public abstract void setShowWidgetAttr(WebReportCase wrc);

    protected abstract Widget getWidgetOfCell(CellElement cellElement);

    protected abstract void processWidget(WebReportCase wrc, CellElement cellElement, Widget widget, Object value,
                                          ColumnRow columnRow, Calculator calculator);

    /**
     * The cell's tooltip.
     */
    protected void processOtherAttributes(HtmlWriteCellBox box, Calculator calculator) {
        if (StringUtils.isNotEmpty(cellGUIAttr.getTooltipText())) {
            resTag.attr("title", cellGUIAttr.getTooltipText());
        }
    }

    /**
     * The config of the cell's widget: its type, name and the cell's value (added to base, if
     * given).
     */
    protected JSONObject widget2ConfigWithJSONStyle(Widget widget, Object value, ColumnRow columnRow, CellElement cellElement,
                                                    int reportIndex, JSONObject base, Calculator calculator) throws JSONException {
        // With a base the keys go into it and that same object is returned.
        JSONObject config = base == null ? new JSONObject() : base;
        // The type is the widget's class name in lower case.
        config.put("type", widget.getClass().getSimpleName().toLowerCase());
        if (widget.getWidgetName() != null) {
            config.put("widgetName", widget.getWidgetName());
        }
        // A null value goes out as an empty string, so the key is always there.
        config.put("value", value == null ? "" : value);
        return config;
    }

    protected void writeValue(CellElement ce, Object value, Style style) {
        // Written straight into the td, with no wrapper.
        displayNormalText(ce, value, resTag, -1);
    }

    protected void displayNormalText(CellElement cellElement, Object value, Tag tag, int stringEscapeLength) {
        Html html = getHtmlValue(cellElement, value, tag, stringEscapeLength);
        // A null value gives no HTML, so nothing is added.
        if (html != null && tag != null) {
            tag.sub(html);
        }
    }

    /**
     * The value's text, as HTML where the cell shows its value as HTML.
     */
    protected Html getHtmlValue(CellElement cellElement, Object value, Tag tag, int stringEscapeLength) {
        if (value == null) {
            return null;
        }
        Style style = cellElement.getStyle() == null ? Style.DEFAULT_STYLE : cellElement.getStyle();
        // Shown as HTML the text goes out unencoded; otherwise it is encoded, with line breaks as
        // <br>.
        return new TextHtml(cellGUIAttr.isShowAsHTML() ? Style.valueToText(value, style.getFormat()) : textOf(value, style));
    }
}
