package com.fr.report.fun;

import com.fr.form.FormProvider;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.script.Calculator;

import java.util.Map;

/**
 * A plug-in that fits result sheets to the browser: it takes its own parameters out of the
 * request's, builds and keeps the fitted result book of a session, and shrinks sheets.
 */
public interface ReportFitProcessor {

    /**
     * Works on the given map in place.
     */
    void removeExtendPara(Map parameterMap);

    Object getResultWorkBook(Map parameterMap, Object sessionIDInfor);

    /**
     * Drops what getResultWorkBook kept for that session.
     */
    void removeResultWorkBook(String sessionID);

    void fitResultSheet(Calculator calculator, AbstractResECWorkSheet sheet);

    void fitFormElementCaseResultSheet(FormProvider formProvider, AbstractResECWorkSheet sheet, String blockName);
}
