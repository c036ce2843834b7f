package com.fr.web.utils;

import com.fr.base.ConfigManager;
import com.fr.base.TemplateUtils;
import com.fr.main.FineBook;
import com.fr.script.Calculator;
import com.fr.stable.web.Device;
import com.fr.web.attr.ReportWebAttr;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reading requests and writing responses.
 */
public class WebUtils {

    private WebUtils() {
    }

    /** The request's parameter of that name; null when it has none. */
    public static String getHTTPRequestParameter(HttpServletRequest req, String name) {
        return req.getParameter(name);
    }

    /** A writer of the response's body in the server's charset. */
    public static PrintWriter createPrintWriter(HttpServletResponse res) throws IOException {
        res.setCharacterEncoding(ConfigManager.getProviderInstance().getServerCharset());
        return res.getWriter();
    }

    /** A phone or tablet by its user agent, else a PC. */
    public static Device getDevice(HttpServletRequest req) {
        String agent = req.getHeader("User-Agent");
        return agent != null && (agent.contains("Mobile") || agent.contains("Android") || agent.contains("iPad")) ? Device.MOBILE : Device.PC;
    }

    /** Every parameter of the request (its first value) by name, for the session. */
    public static Map parameters4SessionIDInfor(HttpServletRequest req) {
        Map map = new HashMap();
        for (Enumeration names = req.getParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            map.put(name, req.getParameter(name));
        }
        return map;
    }

    /** The links of the style sheets the book's web settings import; each path may hold ${} formulas. */
    public static String getCSSLinks(Calculator c, FineBook book) {
        StringBuilder sb = new StringBuilder();
        ReportWebAttr attr = book.getReportWebAttr();
        for (int i = 0; attr != null && i < attr.getCSSImportCount(); i++) {
            sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(TemplateUtils.renderTpl(c, attr.getCSSImport(i))).append("\"/>");
        }
        return sb.toString();
    }

    /** The script tags of the scripts the book's web settings import; each path may hold ${} formulas. */
    public static String getJSLinks(Calculator c, FineBook book) {
        StringBuilder sb = new StringBuilder();
        ReportWebAttr attr = book.getReportWebAttr();
        for (int i = 0; attr != null && i < attr.getJSImportCount(); i++) {
            sb.append("<script type=\"text/javascript\" src=\"").append(TemplateUtils.renderTpl(c, attr.getJSImport(i))).append("\"></script>");
        }
        return sb.toString();
    }
}
