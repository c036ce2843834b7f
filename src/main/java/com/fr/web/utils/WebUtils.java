package com.fr.web.utils;

import com.fr.base.ConfigManager;
import com.fr.base.TemplateUtils;
import com.fr.data.NetworkHelper;
import com.fr.main.FineBook;
import com.fr.script.Calculator;
import com.fr.stable.web.Device;
import com.fr.web.attr.ReportWebAttr;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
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
        // This must come before getWriter, because the servlet API ignores a charset set after the
        // writer was obtained.
        res.setCharacterEncoding(ConfigManager.getProviderInstance().getServerCharset());
        return res.getWriter();
    }

    /** Answers the JSON (an object or array) as the response's body, application/json in the server's charset. */
    public static void printAsJSON(HttpServletResponse res, Object json) throws IOException {
        // Set before createPrintWriter, so the server charset set there goes with this type.
        res.setContentType("application/json");
        PrintWriter writer = createPrintWriter(res);
        writer.print(json);
        // The writer is flushed, not closed, so the caller may still write to the response or
        // close it.
        writer.flush();
    }

    /** A phone or tablet by its user agent, else a PC. */
    public static Device getDevice(HttpServletRequest req) {
        String agent = req.getHeader("User-Agent");
        // No User-Agent header means a PC. Matching is case-sensitive, so "android" in lower case
        // does not count.
        return agent != null && (agent.contains("Mobile") || agent.contains("Android") || agent.contains("iPad")) ? Device.MOBILE : Device.PC;
    }

    /** Every parameter of the request (its first value) by name, for the session. */
    public static Map parameters4SessionIDInfor(HttpServletRequest req) {
        Map map = new HashMap();
        for (Enumeration names = req.getParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            // Only the first value of a repeated parameter is kept.
            map.put(name, req.getParameter(name));
        }
        return map;
    }

    /** The links of the style sheets the book's web settings import; each path may hold ${} formulas. */
    public static String getCSSLinks(Calculator c, FineBook book) {
        StringBuilder sb = new StringBuilder();
        ReportWebAttr attr = book.getReportWebAttr();
        // A book without web settings gives an empty string.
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

    /** The client's address: the first of X-Forwarded-For when a proxy set it, else the remote address. */
    public static String getIpAddr(HttpServletRequest req) {
        String forwarded = req.getHeader("X-Forwarded-For");
        return forwarded != null && forwarded.length() > 0 ? forwarded.split(",")[0].trim() : req.getRemoteAddr();
    }

    /** The request's parameters as parameters4SessionIDInfor, and the attributes set on the request. */
    public static Map parameters4SessionIDInforContainMPCache(HttpServletRequest req) {
        Map map = parameters4SessionIDInfor(req);
        for (Enumeration names = req.getAttributeNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            // Attributes are put after parameters, so an attribute replaces a parameter of the
            // same name.
            map.put(name, req.getAttribute(name));
        }
        return map;
    }

    /** The locale the request asks for by "fr_locale" (e.g. "en_US"), else the client's. */
    public static Locale getLocale(HttpServletRequest req) {
        String name = req.getParameter("fr_locale");
        if (name == null) {
            return req.getLocale();
        }
        String[] parts = name.split("_");
        // Only language and country are taken: "zh_CN_x" gives zh_CN, and "en" gives a locale with
        // no country.
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /** The path of the report servlet, as NetworkHelper gives it. */
    public static String createServletURL(HttpServletRequest req) {
        return NetworkHelper.createServletURL(req);
    }
}
