package com.fr.report.cell.cellattr.core;

import com.fr.base.core.KV;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.stable.fun.Actor;

import java.io.Serializable;
import java.util.Map;

/**
 * A cell value holding another template, executed in the cell with the parameters given (values or
 * formulas), and with the owner report's parameters too when extendOwnerParameters.
 */
public class SubReport implements Cloneable, Serializable {

    private TemplateWorkBook packee;
    private Actor actor;
    /**
     * Starts empty, so it is never null from this code.
     */
    private KV[] parameterKVS = new KV[0];
    private boolean extendOwnerParameters;

    public SubReport(TemplateWorkBook packee, Actor actor) {
        this.packee = packee;
        this.actor = actor;
    }

    public KV[] getParameterKVS() {
        return parameterKVS;
    }

    public boolean isExtendOwnerParameters() {
        return extendOwnerParameters;
    }

    /**
     * Runs the held book with these parameters and the actor; each call wraps its result in a new
     * ResultSubReport.
     */
    public ResultSubReport execute(Map parameters) {
        ResultWorkBook result = packee.execute(parameters, actor);
        return new ResultSubReport(result);
    }

    /**
     * Shallow: the clone shares the book, the actor and the parameter array with this one.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
