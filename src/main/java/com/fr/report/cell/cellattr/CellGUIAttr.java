/*
 * Keeps a cell's display and printing switches, its tooltip and its download name, read from and
 * written to a "CellGUIAttr" XML tag. readXML uses the same defaults as the field initializers, so
 * a tag with no attributes gives a default object. writeXML always writes every flag and the
 * adjust mode, and writes the two strings only when they are non-null. equals compares every
 * field, and hashCode uses the adjust mode alone.
 */
package com.fr.report.cell.cellattr;

import com.fr.general.ComparatorUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * How a cell shows: print and preview of content and background, text as HTML or image, the
 * size adjustment (0 none, 1 row height, 2 column width, 3 both), tooltip and download name.
 */
public class CellGUIAttr implements XMLReadable, Cloneable, Serializable {

    /**
     * This instance is shared by reference: calling setTooltipText or setFileName on it changes
     * what every user of this constant sees.
     */
    public static final CellGUIAttr DEFAULT_CELLGUIATTR = new CellGUIAttr();

    public static final int ADJUST_MODE_ROW_HEIGHT = 1;

    private boolean printContent = true;
    private boolean printBackground = true;
    private boolean printZeroValue = true;
    private boolean previewContent = true;
    private boolean showAsHTML = false;
    private boolean showAsImage = false;
    private boolean showAsDownload = false;
    /**
     * The default is row-height adjustment (1); the class comment gives 0, 2 and 3 as none, column
     * width and both.
     */
    private int adjustMode = ADJUST_MODE_ROW_HEIGHT;
    private String tooltipText;
    private String fileName;

    public boolean isPrintContent() {
        return printContent;
    }

    public boolean isPrintBackground() {
        return printBackground;
    }

    /**
     * Whether a zero value is printed (else left blank).
     */
    public boolean isPrintZeroValue() {
        return printZeroValue;
    }

    public boolean isPreviewContent() {
        return previewContent;
    }

    public boolean isShowAsHTML() {
        return showAsHTML;
    }

    public boolean isShowAsImage() {
        return showAsImage;
    }

    public boolean isShowAsDownload() {
        return showAsDownload;
    }

    public int getAdjustMode() {
        return adjustMode;
    }

    public String getTooltipText() {
        return tooltipText;
    }

    public void setTooltipText(String tooltipText) {
        this.tooltipText = tooltipText;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            printContent = reader.getAttrAsBoolean("printContent", true);
            printBackground = reader.getAttrAsBoolean("printBackground", true);
            printZeroValue = reader.getAttrAsBoolean("printZeroValue", true);
            previewContent = reader.getAttrAsBoolean("previewContent", true);
            showAsHTML = reader.getAttrAsBoolean("showAsHTML", false);
            showAsImage = reader.getAttrAsBoolean("showAsImage", false);
            showAsDownload = reader.getAttrAsBoolean("showAsDownload", false);
            // The attribute is spelled "adjustmode" in lower case, the same as in writeXML. The
            // two must change together, or saved files lose the mode.
            adjustMode = reader.getAttrAsInt("adjustmode", ADJUST_MODE_ROW_HEIGHT);
            tooltipText = reader.getAttrAsString("tooltip", null);
            fileName = reader.getAttrAsString("fileName", null);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("CellGUIAttr").attr("printContent", printContent).attr("printBackground", printBackground).attr("printZeroValue", printZeroValue)
                .attr("previewContent", previewContent).attr("showAsHTML", showAsHTML).attr("showAsImage", showAsImage)
                .attr("showAsDownload", showAsDownload).attr("adjustmode", adjustMode);
        // Null strings are left out rather than written, and readXML turns a missing attribute
        // back into null.
        if (tooltipText != null) {
            writer.attr("tooltip", tooltipText);
        }
        if (fileName != null) {
            writer.attr("fileName", fileName);
        }
        writer.end();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CellGUIAttr)) {
            return false;
        }
        CellGUIAttr o = (CellGUIAttr) obj;
        return printContent == o.printContent && printBackground == o.printBackground && printZeroValue == o.printZeroValue && previewContent == o.previewContent
                && showAsHTML == o.showAsHTML && showAsImage == o.showAsImage && showAsDownload == o.showAsDownload
                && adjustMode == o.adjustMode && ComparatorUtils.equals(tooltipText, o.tooltipText)
                && ComparatorUtils.equals(fileName, o.fileName);
    }

    /**
     * Equal objects share an adjust mode, so the hash agrees with equals. Objects that differ only
     * in other fields get the same hash.
     */
    public int hashCode() {
        return adjustMode;
    }
}
