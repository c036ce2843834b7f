package com.fr.report.core.sheet;

import com.fr.base.FRContext;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.TableData;
import com.fr.general.FArray;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.data.TableDataSource;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.report.block.ResultBlock;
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
 * Runs one element case: its calculator, its parameters, and the data models of its data sets,
 * read once by name and released together at the end.
 */
public abstract class SheetExecutor {

	public Calculator calculator;
	protected Map parameterMap;
	/** The data models read so far, by data set name (or name and parameter set). */
	protected Map<String, DataModel> liveDataModelMap = new HashMap<String, DataModel>();

	protected SheetExecutor(Map parameterMap) {
		this.parameterMap = parameterMap;
	}

	public abstract long execute4Expand(Actor actor);

	public abstract ResultBlock execute4Poly(Actor actor, long startTime);

	protected abstract ResultECReport execute4ECReport(Actor actor, long startTime);

	public abstract ResultECReport execute4FormElementCase(Actor actor, long startTime);

	/** Drops everything of the run but the data models. */
	public abstract void releaseWithoutTableData(boolean pageAdded);

	/** The calculator a formula of the case is evaluated on now. */
	public abstract Calculator getCurrentCalculator();

	/** The index of the result cell a position formula (&A1) names. */
	protected abstract Object resolveCRAddress(CRAddress crAddress);

	/** The value of the result cell at a template position. */
	protected abstract Object resolveCRValue(ColumnRow columnRow, CalculatorProvider provider);

	// The chart data of cells, asked by the chart renderer.

	public abstract boolean checkAllBoxCE(FArray beList);

	public abstract Object[][] boxCE2Array2D(FArray beList);

	public abstract Object[][] boxCE2Array2D4List(BoxCEProvider[] boxCEListX, BoxCEProvider[] boxCEListY, BoxCEProvider[] boxCEListV, List seriesList, List xList, List yList);

	public abstract Object[][] boxCE2Array2D(BoxCEProvider[] boxCEListX, BoxCEProvider[] boxCEListY, BoxCEProvider[] boxCEListV);

	public abstract Object dealChartValueFormula(Object value);

	public abstract Object[] collectAndSortAsBoxArray(FArray beList, boolean distinct);

	/**
	 * The name a cell's data set goes by, and its model when the name alone gives one; a plain
	 * name gives none: the caller reads it through its parents or by name.
	 */
	protected Object[] dealWithDsName(String dsName) {
		// Index 0 holds the name, index 1 the model, which is always null here.
		return new Object[]{dsName, null};
	}

	/** The model of the named data set, read once; the empty model when there is no such set. */
	protected DataModel __s_name2ResultSet(String dsName) {
		DataModel model = __us_name2ResultSet(dsName);
		// Never null: a missing set gives the empty model.
		return model == null ? DataModel.EMPTY_DATAMODEL : model;
	}

	/** The model of the named data set, read once; null when there is no such set. */
	public DataModel __us_name2ResultSet(String dsName) {
		DataModel model = liveDataModelMap.get(dsName);
		// Only a model found is kept, so a missing data set is looked up again on each call.
		if (model == null) {
			model = createDataModel(dsName, null);
			if (model != null) {
				liveDataModelMap.put(dsName, model);
			}
		}
		return model;
	}

	/** A new model of the named data set, its parameters taken from paraMap first; not kept. */
	protected DataModel __us_name2New_ResultSet(String dsName, Map paraMap) {
		return createDataModel(dsName, paraMap);
	}

	private DataModel createDataModel(String dsName, Map paraMap) {
		TableDataSource source = (TableDataSource) calculator.getAttribute(TableDataSource.class);
		// With no data source on the calculator, no data set is found and null follows.
		TableData tableData = source == null ? null : source.getTableData(dsName);
		if (tableData == null) {
			return null;
		}
		// paraMap goes on the calculator only for this read. It is removed in finally, even when
		// the read fails, so it never shadows parameters of later evaluations.
		ParameterMapNameSpace ns = paraMap == null ? null : ParameterMapNameSpace.create(paraMap);
		if (ns != null) {
			calculator.pushNameSpace(ns);
		}
		try {
			return tableData.createDataModel(calculator, dsName);
		} catch (TableDataException e) {
			// A read error is logged and gives null, the same as a missing data set.
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		} finally {
			if (ns != null) {
				calculator.removeNameSpace(ns);
			}
		}
	}

	/** Releases every data model read by the run. */
	public void releaseTableData() {
		for (Iterator<DataModel> it = liveDataModelMap.values().iterator(); it.hasNext(); ) {
			DataModel model = it.next();
			if (model != null) {
				model.release();
			}
		}
		// Cleared after release, so a later read makes a new model rather than handing back a
		// released one.
		liveDataModelMap.clear();
	}
}
