package com.fr.report.report;

import com.fr.report.stable.fun.Actor;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;

import java.util.Map;

/**
 * A sheet of a template: executed with parameters into a result report.
 */
public interface TemplateReport extends Report, XMLReadable, XMLWriter {

    /**
     * The actor decides the mode (page, view or write) the result is made for.
     */
    ResultReport execute(Map<String, Object> parameterMap, Actor actor);
}
