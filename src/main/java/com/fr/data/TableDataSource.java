package com.fr.data;

import com.fr.base.TableData;

import java.util.Iterator;

/**
 * Holds data sets by name (a template book).
 */
public interface TableDataSource {

	TableData getTableData(String name);

	Iterator getTableDataNameIterator();

	void putTableData(String name, TableData tableData);

	void removeTableData(String name);

	/**
	 * Whether the data set was renamed; when it was, it is found by the new name.
	 */
	boolean renameTableData(String oldName, String newName);

	void clearAllTableData();
}
