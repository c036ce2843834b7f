package com.fr.report.cell.cellattr;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * How a cell's text is drawn as a barcode: the symbology, the width of the narrowest bar (in
 * pixels), the bars' height, and whether the text is printed under the bars.
 */
public class BarcodeAttr implements XMLReadable, Cloneable, Serializable {

    public static final int CODE128 = 0;
    public static final int CODE39 = 1;
    public static final int EAN13 = 2;
    public static final int QRCODE = 3;

    /**
     * Defaults are CODE128, a 1 pixel narrowest bar, bars 40 high, and text printed; readXML falls
     * back to the same.
     */
    private int type = CODE128;
    private int barWidth = 1;
    private int barHeight = 40;
    private boolean drawingText = true;

    public int getType() {
        return type;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public boolean isDrawingText() {
        return drawingText;
    }

    /**
     * Only attributes are read; a missing one takes its default, not the current value, so reading
     * resets every field.
     */
    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            type = reader.getAttrAsInt("type", CODE128);
            barWidth = reader.getAttrAsInt("barWidth", 1);
            barHeight = reader.getAttrAsInt("barHeight", 40);
            drawingText = reader.getAttrAsBoolean("drawingText", true);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("BarcodeAttr").attr("type", type).attr("barWidth", barWidth).attr("barHeight", barHeight)
                .attr("drawingText", drawingText).end();
    }

    /**
     * A shallow copy is enough because all fields are primitives.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
