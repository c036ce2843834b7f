package com.fr.page;

import com.fr.base.Margin;
import com.fr.base.PaperSize;

/**
 * The paper of a report's pages: size, margins and orientation (0 portrait, 1 landscape).
 */
public interface PaperSettingProvider extends Cloneable {

    PaperSize getPaperSize();

    void setPaperSize(PaperSize paperSize);

    Margin getMargin();

    void setMargin(Margin margin);

    int getOrientation();

    void setOrientation(int orientation);

    /**
     * Public so code holding the interface can copy a paper setting; Cloneable alone exposes no
     * clone.
     */
    Object clone() throws CloneNotSupportedException;
}
