package com.fr.form;

import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;
import com.fr.web.core.WidgetSessionIDInfor;

/**
 * A report block of a form, known by its name.
 */
public interface FormElementCaseProvider {

    /**
     * Form gives each block the name of its widget, so lookups by block and by widget agree.
     */
    String getName();

    void setName(String name);

    /** The expand direction of the cell in the block's result of the session; 0 when none. */
    int resolveExpandAttr(WidgetSessionIDInfor sessionIDInfor, String string);

    /** The values of the range in the block's result of the session; null when not executed. */
    Object resolveVariable(WidgetSessionIDInfor sessionIDInfor, ColumnRowRange rangeCal, CalculatorProvider pro);
}
