package com.fr.form;

import com.fr.data.TableDataSource;

/**
 * A form (dashboard): its data sets serve the report blocks in it.
 */
public interface FormProvider extends TableDataSource {

    /** The report blocks of the form. */
    FormElementCaseProvider[] getElementCases();
}
