package com.fr.web.output.html.chwriter;

import com.fr.base.Style;
import com.fr.cache.list.IntList;
import com.fr.form.ui.Widget;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.cell.AbstractAnalyCellElement;
import com.fr.report.cell.CellElement;
import com.fr.report.web.button.form.TreeNodeToggleButton;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;
import com.fr.web.core.reportcase.WebReportCase;

import java.util.List;

/**
 * Writes the cells of a report that is shown, not edited (the data analysis view): besides what
 * every td has, the cell's widget (a button, a tree node's toggle) and what the mode adds. The
 * value is written inside a wrapper div unless the mode skips it, and not at all where the widget
 * shows it.
 */
public abstract class UneditableCellWriter extends CellHtmlWriter {

    public UneditableCellWriter(Repository repo, int reportIndex, ReportSettingsProvider settings, boolean showAsImage) {
        super(repo, reportIndex, settings, showAsImage);
    }

    /**
     * The td of the cell. A tree node's button first gets what its cell toggles.
     */
    public Tag createTDTag(HtmlWriteCellBox box) {
        // The td and its value are written first; the widget is set up after.
        Tag td = super.createTDTag(box);
        if (isVisible(box)) {
            CellElement ce = box.getCell();
            Widget widget = getWidgetOfCell(ce);
            // The toggle gets its list before processWidget is called, so the widget is handled
            // with this cell's list.
            if (widget instanceof TreeNodeToggleButton && ce instanceof AbstractAnalyCellElement) {
                ((TreeNodeToggleButton) widget).setRelativeIndexList(sonIndexList((AbstractAnalyCellElement) ce));
            }
            if (widget != null) {
                // This mode has no WebReportCase; the calculator comes from the repository.
                processWidget(null, ce, widget, ce.getValue(), ColumnRow.valueOf(ce.getColumn(), ce.getRow()), repo.getCalculator());
            }
            anyElse(box);
        }
        return td;
    }

    protected void writeValue(CellElement ce, Object value, Style style) {
        Tag holder = resTag;
        if (!skipValueWrapper(ce)) {
            // The div is as tall as the cell and hides the rest, so text longer than the cell is
            // cut off there.
            holder = new Tag("div").css("height", cellHeight + "px").css("overflow", "hidden");
            resTag.sub(holder);
        }
        // A tree node still gets the wrapper; only its text is left out.
        if (!needToDealWithTreeNodeButton(ce)) {
            holder.sub(textOf(value, style));
        }
    }

    protected abstract Widget getWidgetOfCell(CellElement ce);

    protected abstract void processWidget(WebReportCase webReportCase, CellElement ce, Widget widget, Object value,
                                          ColumnRow columnRow, Calculator calculator);

    /** Whether the mode may leave out rows at the end of the sheet (rows filtered out). */
    public abstract boolean mayHideTailRows();

    /** Whether the value is written straight into the td, without the wrapper div. */
    public abstract boolean skipValueWrapper(CellElement ce);

    /** Whether the cell's widget shows its value (a tree node's toggle), so no text is written. */
    public abstract boolean needToDealWithTreeNodeButton(CellElement ce);

    /** What the mode adds to every visible td. */
    protected abstract void anyElse(HtmlWriteCellBox box);

    /**
     * The config of the cell's widget for the page: its type and name, its value, and where it
     * stands (the cell and the report).
     */
    protected String widget2Config(Widget widget, Object value, ColumnRow columnRow, CellElement ce, int reportIndex,
                                   JSONObject base, Calculator calculator) throws JSONException {
        JSONObject config = widget.createJSONConfig(repo, calculator, base);
        // Put after createJSONConfig, so this value stands over any "value" it put.
        config.put("value", widget.value2Config(value, calculator));
        config.put("location", columnRow.toString());
        config.put("reportIndex", reportIndex);
        return config.toString();
    }

    /** Whether the node has sons to collapse. */
    protected boolean hasChild(TreeNodeToggleButton button) {
        // More than one entry, as the first is the direction mark and not a row or column.
        return button.getRelativeIndexList() != null && button.getRelativeIndexList().size() > 1;
    }

    /**
     * Puts the node's rows or columns in ascending order, each once (cells side by side share one),
     * as the parent and son lists are compared in that order. The direction mark, negative, stays
     * first.
     */
    protected void dealWithTreeNodeSonList(TreeNodeToggleButton button) {
        IntList list = button.getRelativeIndexList();
        if (list == null) {
            return;
        }
        // The mark, being negative, sorts before every index: [mark, 7, 5, 7] becomes [mark, 5, 5,
        // 7, 7] here and [mark, 5, 7] below.
        list.sort();
        IntList ordered = new IntList(list.size());
        for (int i = 0; i < list.size(); i++) {
            // After the sort, comparing with the previous entry is enough to drop every repeat.
            if (i == 0 || list.get(i) != list.get(i - 1)) {
                ordered.add(list.get(i));
            }
        }
        button.setRelativeIndexList(ordered);
    }

    /**
     * The direction mark, then the rows (LEFT) or columns (UP) that the cells below the node in its
     * tree take, its own left out. The sons hang on the node as their left parent (LEFT) or up
     * parent (UP); a node without sons takes the direction of its own parent.
     */
    private static IntList sonIndexList(AbstractAnalyCellElement ce) {
        // A node with a left parent, or without an up parent, counts as LEFT until its sons say
        // otherwise.
        boolean left = ce.getLeftNE() != null || ce.getUpNE() == null;
        List sons = ce.getSonBoxCEs();
        if (sons != null) {
            // With sons it is LEFT only if at least one son hangs on it as its left parent; an
            // empty list makes it UP.
            left = false;
            for (int i = 0; i < sons.size(); i++) {
                left |= ((AbstractAnalyCellElement) sons.get(i)).getLeftNE() == ce;
            }
        }
        IntList list = new IntList();
        list.add(left ? TreeNodeToggleButton.LEFT : TreeNodeToggleButton.UP);
        // Its own rows (LEFT) or columns (UP), a span below 1 counting as 1: a node at row 4
        // spanning 2 takes rows 4 and 5.
        int from = left ? ce.getRow() : ce.getColumn();
        addSonIndexes(ce, left, from, from + Math.max(left ? ce.getRowSpan() : ce.getColumnSpan(), 1), list);
        return list;
    }

    private static void addSonIndexes(AbstractAnalyCellElement node, boolean left, int ownFrom, int ownTo, IntList list) {
        List sons = node.getSonBoxCEs();
        for (int i = 0; sons != null && i < sons.size(); i++) {
            AbstractAnalyCellElement son = (AbstractAnalyCellElement) sons.get(i);
            // Only sons hanging on this node in the chosen direction count; the others are skipped
            // with their own sons.
            if ((left ? son.getLeftNE() : son.getUpNE()) != node) {
                continue;
            }
            int from = left ? son.getRow() : son.getColumn();
            int to = from + Math.max(left ? son.getRowSpan() : son.getColumnSpan(), 1);
            for (int index = from; index < to; index++) {
                // Indexes the node itself takes are left out, even where a son shares them.
                if (index < ownFrom || index >= ownTo) {
                    list.add(index);
                }
            }
            // Goes down the whole tree, so grandsons are listed too; repeats may occur and are
            // removed only by dealWithTreeNodeSonList.
            addSonIndexes(son, left, ownFrom, ownTo, list);
        }
    }
}
