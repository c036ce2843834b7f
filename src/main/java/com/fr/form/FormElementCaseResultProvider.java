package com.fr.form;

import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportSettingsProvider;

/**
 * The result of a form's report block: paged with the block's settings.
 */
public interface FormElementCaseResultProvider {

    void setReportSettings(ReportSettingsProvider reportSettings);

    /**
     * Pages with this paper setting and the report settings set on the result.
     */
    PageSetProvider generateReportPageSet(PaperSettingProvider paperSetting);
}
