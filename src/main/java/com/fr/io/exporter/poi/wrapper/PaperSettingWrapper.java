package com.fr.io.exporter.poi.wrapper;

import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportSettingsProvider;

import java.util.List;

/**
 * The paper a sheet is exported on: the export's paper for the report's index when given, else the
 * report's own.
 */
public class PaperSettingWrapper {
    private PaperSettingProvider paperSetting;

    public PaperSettingWrapper(List paperSettingList, int index, ReportSettingsProvider settings) {
        // Falls back to the report's own paper when the list is null, the index is negative or
        // past its end, or the list holds null there. settings is read only on that fallback, so
        // it may be null otherwise.
        if (paperSettingList != null && index >= 0 && index < paperSettingList.size() && paperSettingList.get(index) != null) {
            paperSetting = (PaperSettingProvider) paperSettingList.get(index);
        } else {
            paperSetting = settings.getPaperSetting();
        }
    }

    public Margin getMargin() {
        return paperSetting.getMargin();
    }

    public PaperSize getPaperSize() {
        return paperSetting.getPaperSize();
    }

    public int getOrientation() {
        return paperSetting.getOrientation();
    }
}
