/*
 * Holds a book's parameters and two pane flags. readXML fills them from XML and the getters read
 * them back. clone gives a copy whose parameter list can change without touching the original.
 */
package com.fr.main.parameter;

import com.fr.base.Parameter;
import com.fr.base.parameter.ParameterUI;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a report book.
 */
public class ReportParameterAttr implements XMLReadable, Cloneable, Serializable {

    /**
     * Kept in the order read or added. getParameters copies the list into a new array on each
     * call.
     */
    private List<Parameter> parameters = new ArrayList<Parameter>();
    private boolean delayPlaying = true;
    private boolean showWindow = true;
    private ParameterUI parameterUI;

    /**
     * Whether the report waits for the parameters to be submitted before it is computed.
     */
    public boolean isDelayPlaying() {
        return delayPlaying;
    }

    /**
     * Whether the parameter pane is shown.
     */
    public boolean isShowWindow() {
        return showWindow;
    }

    /** The parameter pane; null when the book has none. */
    public ParameterUI getParameterUI() {
        return parameterUI;
    }

    public Parameter[] getParameters() {
        return parameters.toArray(new Parameter[parameters.size()]);
    }

    public void addParameter(Parameter parameter) {
        if (parameter != null) {
            parameters.add(parameter);
        }
    }

    /**
     * On the attribute pass, a missing flag defaults to true. Otherwise only a Parameters tag is
     * read: a nested reader adds one Parameter for each Parameter child, with a null name or value
     * when that attribute is missing.
     */
    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            delayPlaying = reader.getAttrAsBoolean("delayPlaying", true);
            showWindow = reader.getAttrAsBoolean("showWindow", true);
        } else if ("Parameters".equals(reader.getTagName())) {
            reader.readXMLObject(new XMLReadable() {
                public void readXML(XMLableReader child) {
                    if (child.isChildNode() && "Parameter".equals(child.getTagName())) {
                        addParameter(new Parameter(child.getAttrAsString("name", null), child.getAttrAsString("value", null)));
                    }
                }
            });
        }
    }

    public Object clone() throws CloneNotSupportedException {
        ReportParameterAttr cloned = (ReportParameterAttr) super.clone();
        // The list is copied, so adding to the clone leaves the original's list alone. The
        // Parameter objects and parameterUI stay shared.
        cloned.parameters = new ArrayList<Parameter>(parameters);
        return cloned;
    }
}
