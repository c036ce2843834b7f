/*
 * Holds a book's web settings as plain fields plus two ordered lists of import paths, filled
 * through the setters, the add methods or readXML. Each readXML call acts only on a child element
 * with a known tag. A Title or import tag fills its field or list directly. WebPage, WebWrite and
 * WebView each get a fresh settings object, and a nested reader callback collects that object's
 * toolbars. The indexed getters return the import paths in the order they were added.
 */
package com.fr.web.attr;

import com.fr.general.Background;
import com.fr.report.web.Printer;
import com.fr.report.web.ToolBarManager;
import com.fr.report.web.WebPage;
import com.fr.report.web.WebView;
import com.fr.report.web.WebWrite;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The web settings of a report book, or of the whole server: the page title, the browser
 * background, the server printers, the settings of page, view and write mode, and the CSS and
 * JavaScript files the page imports.
 */
public class ReportWebAttr implements XMLReadable, Serializable {

    private String title;
    private Background background;
    private Printer printer;
    private WebPage webPage;
    private WebView webView;
    private WebWrite webWrite;
    /**
     * Paths keep their insertion order, duplicates included, and the lists start empty, so the
     * count getters return 0 before anything is added.
     */
    private List<String> cssImports = new ArrayList<String>();
    private List<String> jsImports = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Printer getPrinter() {
        return printer;
    }

    public void setPrinter(Printer printer) {
        this.printer = printer;
    }

    public WebPage getWebPage() {
        return webPage;
    }

    public void setWebPage(WebPage webPage) {
        this.webPage = webPage;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebWrite getWebWrite() {
        return webWrite;
    }

    public void setWebWrite(WebWrite webWrite) {
        this.webWrite = webWrite;
    }

    public int getCSSImportCount() {
        return cssImports.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 .. getCSSImportCount() - 1.
     */
    public String getCSSImport(int index) {
        return cssImports.get(index);
    }

    public void addCSSImport(String path) {
        cssImports.add(path);
    }

    public int getJSImportCount() {
        return jsImports.size();
    }

    public String getJSImport(int index) {
        return jsImports.get(index);
    }

    public void addJSImport(String path) {
        jsImports.add(path);
    }

    /**
     * Reads the child elements Title, CSSImport and JSImport (one path each) of a ReportWebAttr
     * element, and the toolbars of page, write and view mode: WebPage, WebWrite and WebView, each
     * holding its ToolBarManager elements.
     */
    public void readXML(XMLableReader reader) {
        // Only child elements carry settings; any other reader position leaves every field
        // untouched.
        if (!reader.isChildNode()) {
            return;
        }
        String tagName = reader.getTagName();
        if ("Title".equals(tagName)) {
            // A repeated Title replaces the earlier one, whereas each repeated CSSImport or
            // JSImport adds one more path.
            title = reader.getElementValue();
        } else if ("CSSImport".equals(tagName)) {
            addCSSImport(reader.getElementValue());
        } else if ("JSImport".equals(tagName)) {
            addJSImport(reader.getElementValue());
        } else if ("WebPage".equals(tagName)) {
            // A fresh WebPage replaces any earlier one, so a second WebPage element drops the
            // first one's toolbars instead of merging them.
            webPage = new WebPage();
            webPage.setToolBarManagers(readToolBarManagers(reader));
        } else if ("WebWrite".equals(tagName)) {
            webWrite = new WebWrite();
            webWrite.setToolBarManagers(readToolBarManagers(reader));
        } else if ("WebView".equals(tagName)) {
            webView = new WebView();
            webView.setToolBarManagers(readToolBarManagers(reader));
        }
    }

    private static ToolBarManager[] readToolBarManagers(XMLableReader reader) {
        final List<ToolBarManager> managers = new ArrayList<ToolBarManager>();
        // The callback keeps only ToolBarManager children, reading each into a new manager and
        // appending it, and ignores any other tag.
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader reader) {
                if (reader.isChildNode() && "ToolBarManager".equals(reader.getTagName())) {
                    ToolBarManager manager = new ToolBarManager();
                    reader.readXMLObject(manager);
                    managers.add(manager);
                }
            }
        });
        // The array keeps the managers in reading order; a mode element with no ToolBarManager
        // child yields an empty array, not null.
        return managers.toArray(new ToolBarManager[managers.size()]);
    }
}
