package com.fr.web.reportlet;

import com.fr.base.FRContext;
import com.fr.file.filetree.FileNode;
import com.fr.form.main.FormIO;
import com.fr.main.TemplateWorkBook;
import com.fr.main.impl.WorkBook;
import com.fr.stable.ActorFactory;
import com.fr.stable.web.Weblet;
import com.fr.web.Browser;
import com.fr.web.core.FormSessionIDInfor;
import com.fr.web.core.ReportWebUtils;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.Reportlet;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.request.AbstractReportletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The template file at a path under the folder "reportlets" of the server's folder, shown in the
 * mode the request's "op" asks for; a form (a name the tree lists as one, see ReportWebUtils.FRM_FILTER) opens a form session.
 */
public class TemplateReportlet implements Weblet, Reportlet {

    private String templatePath;

    public TemplateReportlet(String templatePath) {
        this.templatePath = templatePath;
    }

    public SessionIDInfor createSessionIDInfor(HttpServletRequest req, String remoteAddress, Map parameterMap) throws Exception {
        // This is decided by the name alone, before anything is read from the file.
        if (ReportWebUtils.FRM_FILTER.accept(new FileNode(templatePath, false))) {
            return new FormSessionIDInfor(remoteAddress, FormIO.readForm(FRContext.getCurrentEnv(), templatePath), templatePath, parameterMap, null);
        }
        // The book is read again from its file for every session this makes.
        return new ReportSessionIDInfor(remoteAddress, parameterMap, createReport(null), templatePath, ActorFactory.getActor(req), null, Browser.resolve(req).toString());
    }

    /** The template book read from its file; the request is not needed to read it. */
    public TemplateWorkBook createReport(AbstractReportletRequest req) throws Exception {
        WorkBook book = new WorkBook();
        // The path is joined under the current environment's web report path, e.g. "a/b.cpt"
        // becomes <web report path>/reportlets/a/b.cpt.
        InputStream in = new FileInputStream(new File(FRContext.getCurrentEnv().getWebReportPath(), "reportlets/" + templatePath));
        try {
            book.readStream(in);
        } finally {
            // The stream is closed even when reading fails, and the failure still reaches the
            // caller.
            in.close();
        }
        return book;
    }
}
