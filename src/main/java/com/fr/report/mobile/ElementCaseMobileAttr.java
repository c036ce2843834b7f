package com.fr.report.mobile;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/**
 * How a report fits a mobile screen, across and down: {@code <ElementCaseMobileAttr horFit="1" verFit="1"/>}.
 */
public class ElementCaseMobileAttr implements XMLReadable {

    private FitAttr horziontalAttr = new FitAttr();
    private FitAttr verticalAttr = new FitAttr();

    public FitAttr getHorziontalAttr() {
        return horziontalAttr;
    }

    public FitAttr getVerticalAttr() {
        return verticalAttr;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            // Both states read only from attributes; a missing attribute reads as 0.
            horziontalAttr.state = reader.getAttrAsInt("horFit", 0);
            verticalAttr.state = reader.getAttrAsInt("verFit", 0);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        // Both states are always written, so writing then reading keeps them.
        writer.startTAG("ElementCaseMobileAttr").attr("horFit", horziontalAttr.state).attr("verFit", verticalAttr.state).end();
    }

    /** One direction's fit: its state as the mobile client reads it. */
    public static class FitAttr {

        /**
         * Only readXML of the outer class sets it; a new FitAttr holds 0.
         */
        private int state;

        public int getState() {
            return state;
        }
    }
}
