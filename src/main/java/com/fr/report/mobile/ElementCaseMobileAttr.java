package com.fr.report.mobile;

/**
 * How a report fits a mobile screen, across and down.
 */
public class ElementCaseMobileAttr {

    private FitAttr horziontalAttr = new FitAttr();
    private FitAttr verticalAttr = new FitAttr();

    public FitAttr getHorziontalAttr() {
        return horziontalAttr;
    }

    public FitAttr getVerticalAttr() {
        return verticalAttr;
    }

    /** One direction's fit: its state as the mobile client reads it. */
    public static class FitAttr {

        private int state;

        public int getState() {
            return state;
        }
    }
}
