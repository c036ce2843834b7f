package com.fr.report.core.layer;

import com.fr.base.FRContext;
import com.fr.cache.list.IntList;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;

/**
 * The rows of a data model a data set function reads in the current place of the expansion; by
 * default all of them.
 */
public class CellSource {

	public int[] sourceRows(DataModel dm) {
		try {
			// Rows 0 to count - 1.
			return IntList.getRangeFromCache(dm.getRowCount());
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			// A model that cannot count its rows is logged and gives no rows.
			return new int[0];
		}
	}
}
