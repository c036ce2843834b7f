package com.fr.page;

/**
 * The paper of a report's pages: its orientation (0 portrait, 1 landscape).
 */
public interface PaperSettingProvider extends Cloneable {

    int getOrientation();

    void setOrientation(int orientation);

    Object clone() throws CloneNotSupportedException;
}
