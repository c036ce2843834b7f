package com.fr.page;

import java.util.List;

/** A page header or footer: the HFElements of its left, centre and right parts. */
public interface ReportHFProvider {
	List getLeftList();

	List getCenterList();

	List getRightList();
}
