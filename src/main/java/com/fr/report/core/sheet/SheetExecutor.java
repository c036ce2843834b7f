package com.fr.report.core.sheet;

import com.fr.base.FRContext;
import com.fr.base.TableData;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.data.TableDataSource;
import com.fr.file.DatasourceManager;
import com.fr.general.FArray;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.report.block.ResultBlock;
import com.fr.report.core.reserve.ExecuteParameterMapNameSpace;
import com.fr.report.report.ResultECReport;
import com.fr.report.stable.fun.Actor;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.CRAddress;
import com.fr.stable.script.CalculatorProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Executes one sheet: holds its calculator and parameters, and the data models it opens, fetched
 * by data set name (from the book first, then from the server) and kept until released.
 */
public abstract class SheetExecutor {
	public Calculator calculator;
	protected Map parameterMap;
	protected Map<String, DataModel> liveDataModelMap = new HashMap<String, DataModel>();

	protected SheetExecutor(Map parameterMap) {
		this.parameterMap = parameterMap;
	}

	public abstract long execute4Expand(Actor actor);

	public abstract ResultBlock execute4Poly(Actor actor, long startTime);

	protected abstract ResultECReport execute4ECReport(Actor actor, long startTime);

	public abstract ResultECReport execute4FormElementCase(Actor actor, long startTime);

	public abstract void releaseWithoutTableData(boolean pageAdded);

	public abstract Calculator getCurrentCalculator();

	/** The result index of the cell an address names, in the current place. */
	protected abstract Object resolveCRAddress(CRAddress crAddress);

	/** The value of the cell at the position, in the current place. */
	protected abstract Object resolveCRValue(ColumnRow columnRow, CalculatorProvider provider);

	// What charts read from the expanded cells.

	public abstract boolean checkAllBoxCE(FArray beList);

	public abstract Object[][] boxCE2Array2D(FArray beList);

	public abstract Object[][] boxCE2Array2D4List(BoxCEProvider[] boxCEListX, BoxCEProvider[] boxCEListY, BoxCEProvider[] boxCEListV, List seriesList, List xList, List yList);

	public abstract Object[][] boxCE2Array2D(BoxCEProvider[] boxCEListX, BoxCEProvider[] boxCEListY, BoxCEProvider[] boxCEListV);

	public abstract Object dealChartValueFormula(Object value);

	public abstract BoxCEProvider[] collectAndSortAsBoxArray(FArray beList, boolean distinct);

	/** The data set name a template names, and a model already standing for it (or null). */
	protected Object[] dealWithDsName(String dsName) {
		return new Object[]{dsName, null};
	}

	/** The model of a data set, opened once per execution. */
	protected DataModel __s_name2ResultSet(String dsName) {
		DataModel dm = liveDataModelMap.get(dsName);
		if (dm == null) {
			dm = createDataModel(dsName, calculator);
			liveDataModelMap.put(dsName, dm);
		}
		return dm;
	}

	protected DataModel __us_name2ResultSet(String dsName) {
		return __s_name2ResultSet(dsName);
	}

	/** A fresh model of a data set, read with the given parameters over the sheet's. */
	protected DataModel __us_name2New_ResultSet(String dsName, Map paraMap) {
		Calculator c = Calculator.createCalculator();
		c.setAttribute(TableDataSource.class, calculator.getAttribute(TableDataSource.class));
		c.pushNameSpace(ExecuteParameterMapNameSpace.create(parameterMap));
		c.pushNameSpace(ExecuteParameterMapNameSpace.create(paraMap));
		return createDataModel(dsName, c);
	}

	private static DataModel createDataModel(String dsName, Calculator c) {
		TableDataSource source = (TableDataSource) c.getAttribute(TableDataSource.class);
		TableData td = source == null ? null : source.getTableData(dsName);
		if (td == null) {
			td = DatasourceManager.getProviderInstance().getTableData(dsName);
		}
		if (td == null) {
			return DataModel.EMPTY_DATAMODEL;
		}
		try {
			return td.createDataModel(c, dsName);
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return DataModel.EMPTY_DATAMODEL;
		}
	}

	/** Releases every data model opened by this execution. */
	public void releaseTableData() {
		for (Iterator<DataModel> it = liveDataModelMap.values().iterator(); it.hasNext(); ) {
			it.next().release();
		}
		liveDataModelMap.clear();
	}
}
