package com.fr.page;

import java.util.List;

/**
 * A page header or footer: its elements in the left, center and right parts.
 */
public interface ReportHFProvider {

    List getLeftList();

    List getCenterList();

    List getRightList();
}
