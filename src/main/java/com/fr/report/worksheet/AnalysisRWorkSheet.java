/*
 * Holds the result sheet of an analysis report: a grid of box elements, row and column filter
 * marks, and filter info keyed by cell position. Any row or column whose mark is positive reports
 * a zero height or width, and separate getters give the stored size. During filter recalculation,
 * flagged cells get a NULL result and are queued in the calculator, and recalculate4Filter follows
 * formula relations from them across sheets to collect the report indexes that need refreshing.
 * The grid, filter info and marks round-trip through XML as BEBARRAY, FIMAP, RFMS and CFMS
 * children, and clone deep-copies them.
 */
package com.fr.report.worksheet;

import com.fr.base.DynamicUnitList;
import com.fr.base.ResultFormula;
import com.fr.cache.list.IntList;
import com.fr.data.TableDataSource;
import com.fr.general.ComparatorUtils;
import com.fr.main.FineBook;
import com.fr.main.workbook.AnalyRWorkBook;
import com.fr.report.ReportHelper;
import com.fr.report.cell.AnalyCellCaseCreator;
import com.fr.report.cell.AnalyCellElement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellElementCaseCreator;
import com.fr.report.cell.DefaultViewCellElement;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.layer.CellFormulaRelation;
import com.fr.report.core.engine.IndexedBeb;
import com.fr.report.core.block.PolyResultWorkSheet;
import com.fr.report.core.box.BoxElementBox;
import com.fr.report.core.reserve.RelationElem;
import com.fr.report.core.utils.RFRC;
import com.fr.report.core.utils.ScriptUtils;
import com.fr.report.poly.AbstractPolyReport;
import com.fr.report.report.AnalyECReport;
import com.fr.report.report.Report;
import com.fr.script.Calculator;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.Primitive;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.html.Tag;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;
import com.fr.web.core.HTMLWriter;
import com.fr.web.core.TreeHTMLWriter;
import com.fr.web.core.reportcase.WebElementReportCase;
import com.fr.web.core.utils.ReportHTMLWriterUtils;
import com.fr.web.output.html.chwriter.CellHtmlWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalysisRWorkSheet extends CalculatableResWorkSheet implements AnalyECReport, PolyResultWorkSheet {
	/**
	 * Shared sentinel map. getRelationMap compares relation_map against this exact instance by
	 * identity to decide whether building is still needed, so any other map supplied by a caller
	 * is used as it is.
	 */
	private static final Map INIT_NULL = new HashMap(0);
	
	/**
	 * Indexed [row][column], which is why getBEB swaps its (column, row) arguments; readXML sizes
	 * it from the rc (rows) and cc (columns) attributes.
	 */
	private BoxElementBox bebArray[][];
	
    private int[] rowFilterMarks = null; // 分析报表运行时no > 0标识行不显示.
    private int[] columnFilterMarks = null; // 分析报表运行时no > 0标识列不显示

    private Map filterInfoMap; // 分析中存的列头列尾的值. key=<col,row> value=FilterInfo
    
    //key=col,row value=Map relationMap  Map的key=sheet的索引  value=Set<col,row>
    //用于存工作簿公式的关联关系。
	private Map relation_map = INIT_NULL;
	//padding的最小值
	private int minSize = 5;
	
    /**
     * 构造函数.
     */
    public AnalysisRWorkSheet() {
        // The cast to the array type picks the two-argument chain, so the sheet starts with no box
        // grid and with the sentinel relation map.
        this((BoxElementBox[][]) (null));
    }

    public AnalysisRWorkSheet(BoxElementBox[][] bebArray) {
    	this(bebArray, INIT_NULL);
    }
    /**
     * A map passed here replaces the sentinel; passing INIT_NULL itself keeps the lazy build in
     * getRelationMap.
     */
    public AnalysisRWorkSheet(BoxElementBox bebArray[][], Map relation_map) {
        this.bebArray = bebArray;
        this.relation_map = relation_map;
    }
    
 
	protected Map getRelationMap() {
		// Only the sentinel triggers a build; the field is swapped for a fresh HashMap first, so
		// later calls return that map directly even if this build stopped partway.
		if(relation_map == INIT_NULL) {
			relation_map = new HashMap();
			
			Iterator cellIt = cellIterator();
			// One calculator and one namespace serve every cell; before each eval the namespace is
			// given that cell's position and element.
			Calculator c = Calculator.createCalculator();
			RecalRelationNameSpace ns = new RecalRelationNameSpace(getCurrentSheetIndex());
			c.pushNameSpace(ns);
			while(cellIt.hasNext()) {
				CellElement ce = (CellElement)cellIt.next();
				Object value = ce.getValue();
				if(value instanceof ResultFormula) {
					//value可能是ResultFormula, 要转化
					ns.setCurCR(ColumnRow.valueOf(ce.getColumn(), ce.getRow()));
					ns.setCurCE(ce);
					try {
						// The evaluated value is discarded; only the work done through the pushed
						// namespace during evaluation counts here.
						c.eval(((ResultFormula)value).getTransferContent());
					} catch (UtilEvalError e) {
						// Any evaluation error aborts the whole loop; the partly filled map stays
						// in the field and is not rebuilt on the next call.
						throw new RuntimeException("Creating relationship for calcualte failed!", e);
					}
				} 
			}
		}
		
		return relation_map;
	}

	/*
	 * 把value转化ResultFormula
	 */
	protected void dealWithValue4Recal(CellElement ce) {
		//复制Report时，cellelement的value是特殊的，不转化为计算时需要的ResultFormula, 由子类决定转化rule
	}
	
	protected int getCurrentSheetIndex() {
		// Casts the owning result workbook to AnalyRWorkBook, so a workbook of another type causes
		// a ClassCastException here.
		return ((AnalyRWorkBook)getResultWorkBook()).getReportIndex(this);
	}

	protected int getReportIndexBySheetName(String reportName) {
		FineBook book = getBook();
		int size = book.getReportCount();
		// Linear scan with null-tolerant equality; the first match wins. With names ["A", "B",
		// "B"], looking up "B" returns 1 and looking up "C" returns -1.
		for(int i = 0 ; i < size; i++) {
			if(ComparatorUtils.equals(book.getReportName(i), reportName)) {
				return i;
			}
		}
		
		return -1;
	}

	protected CellElementCaseCreator getDefaultCellElementCaseCreator() {
		return AnalyCellCaseCreator.getInstance();
	}

    /**
     * 给报表添加一个单元格.
     *
     * @param ce 单元格
     */
    public void addCellElement (AnalyCellElement ce) {
        super.addCellElement (ce);
    }

    /**
     * 给报表添加一个单元格 .
     *
     * @param ce       单元格
     * @param override 重复是否覆盖
     */
    public void addCellElement (AnalyCellElement ce, boolean override) {
        super.addCellElement (ce, override);
    }

    /**
     * 移除报表单元格.
     *
     * @param ce 单元格.
     *
     * @return 是否删除成功.
     */
    public boolean removeCellElement (AnalyCellElement ce) {
        return super.removeCellElement (ce);
    }

    /**
     * 取得某一个单元格.
     *
     * @param column 列号
     * @param row    行号
     *
     * @return 单元格
     */
    public AnalyCellElement getAnalyCellElement (int column, int row) {
        // The cast fails with ClassCastException if the cell stored at that position is not an
        // AnalyCellElement.
        return (AnalyCellElement) super.getCellElement (column, row);
    }

    /**
     * 移除某一个单元格.
     *
     * @param column 列号
     * @param row    行号
     *
     * @return 单元格
     */
    public AnalyCellElement removeAnalyCellElement (int column, int row) {
        return (AnalyCellElement) super.removeCellElement (column, row);
    }

    /**
     * 取得某单元格对应的过滤信息.
     *
     * @param info 单元格的位置
     *
     * @return 过滤信息, 没有则为null
     */
    public FilterInfo getFilterInfo (ColumnRow info) {
        // The map stays null until addFilterInfo or a FIMAP tag creates it; lookups depend on
        // ColumnRow equality, not on identity.
        return filterInfoMap == null ? null : (FilterInfo)filterInfoMap.get(info);
    }

    /**
     * 为工作簿增加指定Ce的过滤信息
     *
     * @param ce   Ce的位置
     * @param info 一般是一个FilterInfo实例或其子类的实例
     */
    public void addFilterInfo(ColumnRow ce, FilterInfo info) {
        if (filterInfoMap == null) {
            // Created on first use; adding at a position that already has info replaces the old
            // entry.
            filterInfoMap = new HashMap(8);
        }
        filterInfoMap.put(ce, info);
    }

    /**
     * 取得BEB的信息.
     *
     * @param c 列号
     * @param r 行号
     *
     * @return 容器
     */
    public BoxElementBox getBEB (int c, int r) {
        // Magic :行标写前面 列标写后面
        return bebArray[r][c];
    }

    /**
     * 返回不显示的行记号数组.
     *
     * @return 行记号
     */
    public int[] getRowFilterMarks() {
        // Returns the field itself, so changes a caller makes to the array change which rows are
        // hidden.
        return rowFilterMarks;
    }
    
    /**
     * 根据多个分析表联动的情况
     */
    public void setRowFilterMarks(int[] marks) {
        // Stored as given; a null array means no row is hidden.
        rowFilterMarks = marks;
    }

    /**
     * 返回不显示的列记号数组.
     *
     * @return 列记号
     */
    public int[] getColumnFilterMarks() {
        return columnFilterMarks;
    }

    /**
     * 列标记
     *
     * @param marks 标记
     */
    public void setColumnFilterMarks(int[] marks) {
        columnFilterMarks = marks;
    }

    /**
     * 返回单元格的行高(分析报表为了显示的好看，可能将行高且为0，所以这里覆盖了父类行高的取法)
     *
     * @param row 行
     */
    public FU getRowHeight(int row) {
        // A row is hidden only when the array exists, covers the row and holds a positive mark.
        // With marks {0, 2}, row 1 returns zero, while rows 0 and 5 fall through to the stored
        // height.
        if (rowFilterMarks != null && rowFilterMarks.length > row && rowFilterMarks[row] > 0) {
            return UNIT.ZERO;
        } else {
            return super.getRowHeight(row);
        }
    }

    public UNIT getRealRowHeight(int row) {
        // Ignores the filter marks, so hidden rows still report their stored height.
        return super.getRowHeight(row);
    }
    /**
     * 返回单元格的列宽
     * 是否隐藏
     * @param column 列
     */
    public FU getColumnWidth(int column) {
        // Same rule as rows: rows beyond the array or with a mark of 0 or less keep their stored
        // width.
        if (columnFilterMarks != null && columnFilterMarks.length > column && columnFilterMarks[column] > 0) {
            return UNIT.ZERO;
        } else {
            return super.getColumnWidth(column);
        }
    }
    
    public UNIT getRealColumnWidth(int column) {
        // Stored width regardless of the column marks.
        return super.getColumnWidth(column);
    }
    
    protected void executeCellElementResultFormula(Calculator c, ResultFormula rf, Report currentReport,
    		TableDataSource tds, ResultCellElement ce){
    	// A cell whose state is positive is not evaluated; its formula result is forced to NULL.
    	if(((AnalyCellElement)ce).getFlState() > 0) {//去掉已经标志为屏蔽的个单元格中的公式
    		rf.setResult(Primitive.NULL);
    		// The queue is present only if the calculator carries the RES_FM_LIST attribute; each
    		// entry keeps the formula, its report and its cell so recalculate4Filter can trace
    		// dependents later.
    		List needRecalReportIndexList =(List)c.getAttribute(ScriptUtils.RES_FM_LIST); 
            if (needRecalReportIndexList != null) {
            	needRecalReportIndexList.add(new RFRC(rf, currentReport, ce));
            }
    	}else{
    		// Cells that are not flagged are evaluated normally through ScriptUtils.
    		ScriptUtils.executeCellElementResultFormula(c, rf, currentReport, tds, ce, true);
    	}
    }
    
    /**
     * 重新计算一些特殊的cell.
     *
     * @param cellIt
     */
    public void recalculateSpecialCells(Map createdObjMap, Iterator cellIt) {
    	// Uses a fresh calculator and reads nothing back from it, so any queued entries are
    	// dropped here.
    	recalculate(this, Calculator.createCalculator(), createdObjMap, cellIt);
    }
    
    /**
     * 根据当前filter的数据，重算ce中的RF, 要保证， 如果A格中有RF, A格被其他报表的某格公式引用。重算后变成NULL, 则其他报表这一格(B格)也要设为无状态, B格又被其那一格(C格)用到，同样设为无状态.
     * 
     * 返回需要重算的报表索引，包括本身报表的索引
     * 
     */
    public IntList recalculate4Filter(Map createdObjMap, AnalyECReport rootAER) {
    	Iterator cellIt = cellIterator();
    	Calculator c = Calculator.createCalculator();
        // Runs over every cell with a calculator this method keeps, so the RES_FM_LIST attribute
        // can be read afterwards.
        recalculate(this, c, createdObjMap, cellIt);
    	List reportList = (List)c.getAttribute(ScriptUtils.RES_FM_LIST);
    	IntList returnList = new IntList();
    	int objSize = rootAER.getBook().getReportCount();//报表的个数
		// One slot per report in the root book, at the same index; a 1 marks that report for
		// refresh.
		int[] mark = new int[objSize];//安置报表的状态 即是否需要刷新
    	if (reportList != null) {
    		int size = reportList.size();
            for (int i = 0; i < size; i++) {
            	 RFRC rfrc = (RFRC) reportList.get(i);
            	 Report rpt = rfrc.getCurrentReport();
            	 CellElement currentCe = rfrc.getCe();
	             // Finds the report's index by identity against each report in the root book, then
	             // marks the sheets reached from the flagged cell's formula relation. If a flagged
	             // cell in report 2 relates to a cell in report 0, mark becomes {1, 0, 1}.
	             for (int j = 0, im = mark.length; j < im; j++) {
	              	 if (rpt == rootAER.getBook().getReport(j)) {
	              		 mark[j] = 1;
	              		//找公式的关联单元格
	          			markRelation(((CalculatableResWorkSheet)rpt).getFormulaRelation(ColumnRow.valueOf(currentCe.getColumn(), currentCe.getRow())), mark, rootAER);
	              	 }
	             }
            }
        }
    	// Collects marked indexes in ascending order, each once, so the example above returns [0,
    	// 2].
    	for (int i = 0; i < mark.length; i++) {
			if(mark[i] == 1) {
				returnList.add(i);
			}
		}
    	return returnList;
    }
    
    
    /**
     * 查找cfr所依赖的单元格其所在的报表
     * @param cfr
     * @param mark
     * @param rootAER  表明mark 和 rootAER 一一对应的机制
     */
    private void markRelation(CellFormulaRelation cfr, int[] mark,  AnalyECReport rootAER) {
    	// A cell with no formula relation ends this branch of the recursion.
    	if(cfr == null) {
    		return;
    	}
    	
    	Set s = cfr.getRelatedCells();
    	if (s != null) {
	    	Iterator it = s.iterator();
	    	while(it.hasNext()) {
	    		RelationElem ce = (RelationElem)it.next();
	    		CellElement currentCe = ce.getCell();
	    		// The RelationElem's sheet index serves both as the mark slot and as the report
	    		// index in the root book, which is why the two must correspond.
	    		mark[ce.getSheetIndex()] = 1;
	    		CalculatableResWorkSheet ret = (CalculatableResWorkSheet)rootAER.getBook().getReport(ce.getSheetIndex());
		        CellFormulaRelation crf = ret.getFormulaRelation(ColumnRow.valueOf(currentCe.getColumn(), currentCe.getRow()));
		      	//以ce为主单元格寻找下级的公式单元格
		        if(crf != null) {
		        	// Recurses from the related cell's own relation in its own sheet, so a chain A
		        	// to B to C marks all three sheets.
		        	markRelation(crf, mark, rootAER);
		        }
		        
	    	}
    	}
    }

    /**
     * 写html
     * @param writer HTMLWriter.
     * @param pageNum 页数.
     */
    public void writeHtml(Tag parentTag,
    					  HTMLWriter writer, 
                          CellHtmlWriter htmlCellCreator, 
                          int pageNum, 
                          Repository sessionIO) {      
        WebElementReportCase reportCase = new WebElementReportCase(this, sessionIO);
        // The grid is written first; the returned tag carries the hidden width and height as CSS
        // values that are read below.
        Tag tag = writer.writeReportToHtml(reportCase, pageNum, htmlCellCreator, sessionIO, "");

        DynamicUnitList columnWidthList = ReportHelper.getColumnWidthList(this);
        DynamicUnitList rowHeightList = ReportHelper.getRowHeightList(this);
        int hiddenWidth = 0, hiddenHeight = 0;
        // If either value is missing or not numeric, parsing stops and what remains stays 0; a
        // parsed width survives a failed height.
        try {
        	hiddenWidth = Integer.parseInt(tag.getCss(TreeHTMLWriter.HIDDEN_WIDTH_TAG));
        	hiddenHeight = Integer.parseInt(tag.getCss(TreeHTMLWriter.HIDDEN_HEIGHT_TAG));
        } catch (Exception e) {
        }
        // Sums widths from column 0 across every column, converts them to pixels at the session
        // resolution, and keeps at least 1 pixel; the height is handled the same way.
        int width = Math.max(columnWidthList.getRangeValueFromZero(getColumnCount()).toPixI(sessionIO.getResolution()), 1);
        int height = Math.max(rowHeightList.getRangeValueFromZero(getRowCount()).toPixI(sessionIO.getResolution()), 1);
        Tag te = new Tag("div");
        // The wrapper div is attached to the parent before float elements are written into it.
        te.sub(tag);
        parentTag.sub(te);  
        // Float elements can reach past the grid; the returned extents replace the grid size.
        int maxPix[] = ReportHTMLWriterUtils.writeFloatElement(this.floatIterator(), width, height, te, 0, 0, sessionIO);
        width = maxPix[0];
        height = maxPix[1];
        // For example, a width of 300, a hidden width of 40 and a minSize of 5 give 265px.
        te.css("width", (width - hiddenWidth + minSize) + "px");
        te.css("height", (height - hiddenHeight + minSize) + "px");
    }

    /**
     * 读取xml文档.
     *
     * @param reader xml读取器
     */
    public void readXML(XMLableReader reader) {
        // The superclass reads its own tags first; this method handles only the child tags named
        // below.
        super.readXML(reader);

        if (reader.isChildNode()) {
            String tagName = reader.getTagName ();
            if("BEBARRAY".equals(tagName)) {           	
            	// Dimensions default to 0, so without rc and cc any BEBE child would fall outside
            	// the array.
            	bebArray = new BoxElementBox[reader.getAttrAsInt("rc", 0)][reader.getAttrAsInt("cc", 0)];
            	
            	reader.readXMLObject(new XMLReadable() {                    
                    public void readXML(XMLableReader reader) {            
                        if (reader.isChildNode()) {
                            String tagName = reader.getTagName ();
                            if("BEBE".equals(tagName)) {
	                        	// IndexedBeb takes the row first, matching the [row][column]
	                        	// layout it is stored into.
	                        	IndexedBeb beb = new IndexedBeb(reader.getAttrAsInt("row", 0), reader.getAttrAsInt("col", 0));
	                        	reader.readXMLObject(beb);
	                        	bebArray[beb.getRowIndex()][beb.getColumnIndex()] = beb;
                            } 
                        }
                    }
                });
            } else if("FIMAP".equals(tagName)) {
            	// 分析报表里的filterInfo属性
            	filterInfoMap = new HashMap(reader.getAttrAsInt("size", 8));           	
            	reader.readXMLObject(new XMLReadable() {                    
                    public void readXML(XMLableReader reader) {            
                        if (reader.isChildNode()) {
                            String tag_name = reader.getTagName ();
                            if("ITEM".equals(tag_name)) {
	                        	// ColumnRow.valueOf takes the column first, unlike IndexedBeb
	                        	// above.
	                        	ColumnRow cr = ColumnRow.valueOf(reader.getAttrAsInt("col", 0), reader.getAttrAsInt("row", 0));
	                        	FilterInfo fi = new FilterInfo();
	                        	reader.readXMLObject(fi);
	                        	filterInfoMap.put(cr, fi);
                            } 
                        }
                    }
                });
            } else if("RFMS".equals(tagName)) {
            	readRFMS(reader, "");
            } else if("CFMS".equals(tagName)) {
            	readCFMS(reader, "");
            } 

        }
    }
    
    private void readRFMS(XMLableReader reader, String tag) {
    	String temp = null;
    	// The element text is a comma-separated list of marks; a blank entry leaves its slot 0,
    	// and a non-numeric entry throws NumberFormatException.
    	if ((temp = reader.getElementValue()) != null) {
        	String[] tempArray = StableUtils.splitString(temp, ',');
        	rowFilterMarks = new int[tempArray.length];
        	for (int i = 0; i < tempArray.length; i++) {
        		if (StringUtils.isNotBlank(tempArray[i])){
        			rowFilterMarks[i] = Integer.parseInt(tempArray[i]);
        		}
        	}
        }
    }
    
    private void readCFMS(XMLableReader reader, String tag) {
    	String temp = null;
    	if ((temp = reader.getElementValue()) != null) {
        	String[] tempArray = StableUtils.splitString(temp, ',');
        	// Same format and rules as the row marks.
        	columnFilterMarks = new int[tempArray.length];
        	for (int i = 0; i < tempArray.length; i++) {
        		if (StringUtils.isNotBlank(tempArray[i])){
        			columnFilterMarks[i] = Integer.parseInt(tempArray[i]);
        		}
        	}
        }
    }

    /**
     * 写xml.
     *
     * @param writer xml输入流
     */
    public void writeXML(XMLPrintWriter writer) {
    	super.writeXML(writer);
    	
        // The column count comes from the first row only, so readXML rebuilds a rectangular grid;
        // null cells are not written.
        if(!ArrayUtils.isEmpty(bebArray)) {
            writer.startTAG("BEBARRAY");   
            writer.attr("rc", bebArray.length);
            writer.attr("cc", bebArray[0].length);
            for(int i = 0, rowNum = bebArray.length; i < rowNum; i++) {
             	for(int j = 0, colNum = bebArray[i].length; j < colNum; j++) {
             		if(bebArray[i][j] != null) {
                     	writer.startTAG("BEBE");
                     	writer.attr("col", j);
                     	writer.attr("row", i);
                     	bebArray[i][j].writeXML(writer);
                     	writer.end();
             		}
             	}
             }
            writer.end();
        }
        
        if(filterInfoMap != null && filterInfoMap.size() > 0) {
            writer.startTAG("FIMAP");
            // The size lets readXML presize the map; an ITEM with a null value is written with no
            // body and reads back as a new FilterInfo.
            writer.attr("size", filterInfoMap.size());  
            for(Iterator i = filterInfoMap.keySet().iterator(); i.hasNext();) {
            	ColumnRow cr = (ColumnRow)i.next();
            	writer.startTAG("ITEM");
            	writer.attr("col", cr.getColumn());
            	writer.attr("row", cr.getRow());
            	FilterInfo fi = (FilterInfo)filterInfoMap.get(cr);
            	if(fi != null) {
            		fi.writeXML(writer);
            	}
            	writer.end();
            }
            writer.end();
        }
        
        // Empty mark arrays are not written, so they read back as null.
        if(!ArrayUtils.isEmpty(rowFilterMarks)) {
        	writeRFMS(writer);
        }
        
        if(!ArrayUtils.isEmpty(columnFilterMarks)) {
        	writeCFMS(writer);
        }

    }
    
    private void writeRFMS(XMLPrintWriter writer) {
        writer.startTAG("RFMS");   
    	StringBuffer tempSB = new StringBuffer();
    	// For example, {0, 1, 0} becomes "0,1,0", which readRFMS parses back into the same array.
    	for (int i = 0; i < rowFilterMarks.length; i++) {
    		if(i != 0){
    			tempSB.append(',');
    		}
    		tempSB.append(rowFilterMarks[i]);
    	}
    	writer.textNode(tempSB.toString());
        writer.end();
    }

    private void writeCFMS(XMLPrintWriter writer) {
        writer.startTAG("CFMS");   
    	StringBuffer tempSB = new StringBuffer();
    	for (int i = 0; i < columnFilterMarks.length; i++) {
    		if(i != 0){
    			tempSB.append(',');
    		}
    		tempSB.append(columnFilterMarks[i]);
    	}
    	writer.textNode(tempSB.toString());
        writer.end();
    }    
 
	public Object clone() throws CloneNotSupportedException {
		// The superclass copy is shallow; the steps below replace the grid, the marks and the
		// filter map with copies.
		AnalysisRWorkSheet report = (AnalysisRWorkSheet)super.clone();

        //clone bebArray;
		if(bebArray != null) {
			report.bebArray = new BoxElementBox[bebArray.length][];
         
	        for(int i = 0; i < bebArray.length; i++) {
	        	// Each row is copied at its own length, and null cells stay null.
	        	report.bebArray[i] = new BoxElementBox[bebArray[i].length];
	        	for(int j = 0; j < bebArray[i].length; j++) {
	        		report.bebArray[i][j] = (bebArray[i][j] == null) ? null : (BoxElementBox)bebArray[i][j].clone();
	        	}
	        }
		}
        
        if(rowFilterMarks != null){
        	report.rowFilterMarks = (int[])rowFilterMarks.clone();
        }
        if(columnFilterMarks != null){
        	report.columnFilterMarks = (int[])columnFilterMarks.clone();
        }
        if(filterInfoMap != null){
        	Iterator iter = filterInfoMap.keySet().iterator();
        	report.filterInfoMap = new HashMap();
        	while(iter.hasNext()) {
        		ColumnRow cr = (ColumnRow)iter.next();
        		// Both the key and the value are cloned, so changing a FilterInfo on the copy
        		// leaves the original unchanged.
        		report.filterInfoMap.put(cr.clone(), ((FilterInfo)filterInfoMap.get(cr)).clone());
        	}
        }

		return report;
	}
	
	public TableDataSource getTableDataSource() {
		// This sheet has no data source of its own; callers get null.
		return null;
	}

	/**
	 * 先不实现，有需要再实现
	 */
	public PageContext getSE() {
		return null;
	}
	
    protected CellElement createDefaultCellElementCase() {
    	return new DefaultViewCellElement();
    }

	public void addCellElement(ResultCellElement rce) {
		// A null element is ignored instead of being passed on to the superclass.
		if(rce == null){
			return;
		}
		super.addCellElement(rce);
	}
    
    public void copyReportAttr(AbstractPolyReport apr){
        if(apr == null){
            return;
        }
        // Takes whatever attribute set the source report returns; a null source leaves the current
        // set unchanged.
        this.reportAttrSet = apr.getReportAttrSet();
    }
    
}
