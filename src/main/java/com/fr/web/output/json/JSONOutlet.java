/*
 * Converts one report page into a JSON object holding the page index, header and footer as base64
 * PNG images with their rectangles, a content block with background and one detail entry per
 * clipped page, the chart nodes found during that pass and the session id. out() is the entry
 * point; it hands this outlet to each clipped page and puts that page's result in the detail
 * array. A clipped page's JSON holds layout info (row heights, column widths, counts, freeze
 * position), row-by-row cell JSON padded with blank cells, float elements and the page offset and
 * size. Cell JSON comes from a single JSONCellOutlet that is reconfigured for every cell, so cells
 * are written one at a time.
 */
package com.fr.web.output.json;

import com.fr.base.Base64;
import com.fr.base.DynamicNumberList;
import com.fr.base.FRContext;
import com.fr.base.chart.BaseChartPainter;
import com.fr.general.Background;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.json.JSONUtils;
import com.fr.page.ClippedPageProvider;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageAttrProvider;
import com.fr.page.ReportPageProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.FloatElement;
import com.fr.stable.ColumnRow;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;
import com.fr.web.output.AbstractOutlet;
import com.fr.web.output.common.ReportHFUtils;
import com.fr.web.output.exception.OutputException;
import com.fr.web.output.json.cell.CellBuildAction;
import com.fr.web.output.json.cell.CellColRowBuildAction;
import com.fr.web.output.json.cell.CellNameHyperlinkGroupBuildAction;
import com.fr.web.output.json.cell.CellStyleBuildAction;
import com.fr.web.output.json.cell.JSONCellOutlet;
import com.fr.web.output.json.cell.PageCellValueBuildAction;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 报表转为JSONObject
 */
public class JSONOutlet extends AbstractOutlet<JSONObject> {
    /**
     * A single JSON object is filled by out(), so calling out() twice writes into the same object
     * again.
     */
    private JSONObject output;
    private ReportPageProvider reportPage;
    /**
     * Shared by every cell of every clipped page; createCellJson resets it before each use.
     */
    private JSONCellOutlet cellOutlet;
    public Repository repo;

    public JSONOutlet(ReportPageProvider reportPage, Repository repo){
        this.output = new JSONObject();
        // The cell outlet is created before the repository field is set, and receives the
        // repository right after.
        cellOutlet = createPageJSONCellOutlet();
        this.reportPage = reportPage;
        this.repo = repo;
        cellOutlet.setRepository(repo);
    }

    /**
     * Margins and header height are converted to pixels at the repository resolution. E.g. page
     * 800x1000, margins 40 top/bottom and 50 left/right, header 60, footer 30: the content starts
     * at (50,100) and is 700 wide and 830 high.
     */
    public JSONObject out() throws Exception{
        reportPage.writePageIndex(output);
        ReportSettingsProvider reportSettings = reportPage.getReportSettings();
        int resolution = repo.getResolution();
        int pageWidth = reportPage.getWebPageWidth();
        int pageHeight = reportPage.getWebPageHeight();
        int mt = reportPage.getMarginTop().toPixI(resolution);
        int ml = reportPage.getMarginLeft().toPixI(resolution);
        int mb = reportPage.getMarginBottom().toPixI(resolution);
        int mr = reportPage.getMarginRight().toPixI(resolution);
        // The content top moves down by the header height.
        // The header is still drawn at the top margin.
        int ct = mt + reportSettings.getHeaderHeight().toPixI(resolution);
        output.putOpt("header", headerOutput(reportSettings, mt, ml, mr, pageWidth));
        double contentWidth = pageWidth - ml - mr;
        // Both the header height and the footer height are subtracted.
        double contentHeight = pageHeight - mt - mb - reportSettings.getHeaderHeight().toPixD(resolution) - reportSettings.getFooterHeight().toPixD(resolution);
        Rectangle2D.Double contentRect = new Rectangle2D.Double(ml, ct, contentWidth, contentHeight);
        NodeVisitor nodeVisitor = new NodeVisitor();
        // The NodeVisitor is filled while the pages are output, so the "charts" entry below must
        // be read after this call.
        output.putOpt("pageContent", pageContentOutput(contentRect, nodeVisitor));
        output.putOpt("charts", nodeVisitor.findsToJSONArray("simplechart"));
        output.putOpt("sessionID", repo.getSessionID());
        output.putOpt("footer", footerOutput(reportSettings, ml, mb, mr, pageWidth, pageHeight));
        return output;
    }


    /**
     * Layout info holds rowHeight, colWidth, rowCount and colCount always, and
     * frozenColumn/frozenRow only when a freeze position exists.
     */
    private JSONObject pageLayoutInfoOutput(ClippedPageProvider clippedPage) throws JSONException{
        JSONObject pageLayoutInfoJSON = new JSONObject();
        fillRowHeightAndColWidth(clippedPage, pageLayoutInfoJSON);
        fillRowAndColCount(clippedPage, pageLayoutInfoJSON);
        fillFrozenInfo(pageLayoutInfoJSON);
        return pageLayoutInfoJSON;
    }

    @Override
    public JSONObject headerOutput(ReportSettingsProvider reportSettings, int mt, int ml, int mr, int pageWidth) throws JSONException {
        ReportHFProvider header = reportPage.getHeader();
        if (header != null) {
            Rectangle2D.Double headerRect = new Rectangle2D.Double(ml, mt, pageWidth - ml - mr, reportSettings.getHeaderHeight().toPixD(repo.getResolution()));
            if (headerRect.getWidth() > 0 && headerRect.getHeight() > 0) {
                return createReportHF(header, headerRect, reportPage, repo);
            }
        }
        return null;
    }

    @Override
    public JSONObject footerOutput(ReportSettingsProvider reportSettings, int ml, int mb, int mr, int pageWidth, int pageHeight) throws JSONException {
        ReportHFProvider footer = reportPage.getFooter();
        if (footer != null) {
            Rectangle2D.Double footerRect = new Rectangle2D.Double(ml, pageHeight - mb - reportSettings.getFooterHeight().toPixD(repo.getResolution()), pageWidth - ml - mr, reportSettings.getFooterHeight().toPixD(repo.getResolution()));
            if (footerRect.getWidth() > 0 && footerRect.getHeight() > 0) {
                return createReportHF(footer, footerRect, reportPage, repo);
            }
        }
        return null;
    }
    /**
     * Each page's output is cast to JSONObject and appended in page order to the "detail" array.
     */
    public JSONObject pageContentOutput(Rectangle2D contentRect, NodeVisitor nodeVisitor) throws Exception{
        JSONObject detail;
        ClippedPageProvider[] pages = reportPage.getPages();
        JSONObject contentJSON = new JSONObject();
        contentJSON.putOpt("background", createBackground(contentRect));
        JSONArray detailArray = new JSONArray();
        contentJSON.put("detail", detailArray);
        for (ClippedPageProvider page : pages) {
            detail = (JSONObject)page.output(this, null, repo, "", nodeVisitor);
            detailArray.put(detail);
        }
        return contentJSON;
    }

    /**
     * Renders the header or footer to an image sized by rect and stores it as a base64 PNG beside
     * the rectangle values.
     */
    private JSONObject createReportHF(ReportHFProvider hf, Rectangle2D rect, ReportPageProvider pp, Repository repo) throws JSONException {
        JSONObject hfJSON = new JSONObject();
        JSONUtils.putRectangle(hfJSON, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        BufferedImage hfImage = ReportHFUtils.createReportHFBufferedImage(hf, rect, pp, repo);
        hfJSON.put("image", Base64.encode(hfImage, "png"));
        return hfJSON;
    }

    @Override
    public JSONObject clippedPageOutput(ClippedPageProvider clippedPage, JSONObject o, String sessionID, NodeVisitor nodes) throws JSONException, OutputException {
        JSONObject element = new JSONObject();
        element.put("pageLayoutInfo", pageLayoutInfoOutput(clippedPage));
        element.put("cellData", cellsOutput(clippedPage, nodes));
        JSONArray floatArray = new JSONArray();
        element.put("floats", floatArray);
        Iterator<FloatElement> fIt = clippedPage.floatIterator();
        while (fIt.hasNext()) {
            floatArray.put(writeFloatElement(fIt.next()));
        }
        fillClippedPageXY(clippedPage, element);
        return element;
    }
    /**
     * 输出单元格们.
     */
    private JSONObject cellsOutput(ClippedPageProvider clippedPage,NodeVisitor nodes) throws OutputException, JSONException {
        JSONObject clippedPageCellsJSON = new JSONObject();
        fillRowsInfo(clippedPage, clippedPageCellsJSON, nodes);
        return clippedPageCellsJSON;
    }
    /**
     * 获取每一行的信息
     */
    private void fillRowsInfo(ClippedPageProvider clippedPage, JSONObject clippedPageJSON, NodeVisitor nodes) throws OutputException, JSONException {
        // 填充每一行的信息
        JSONArray rowsJSONArray = new JSONArray();
        // One entry per row index of the clipped page, even for rows with no cell elements.
        int rowCount = clippedPage.getRowCount();
        for(int i = 0; i < rowCount; i++) {
            JSONObject rowJSON = rowOutput(clippedPage, i, nodes);
            rowsJSONArray.put(rowJSON);
        }
        clippedPageJSON.put("rows", rowsJSONArray);
    }
    /**
     * 冻结信息获取
     */
    private void fillFrozenInfo(JSONObject clippedPageLayoutInfoJSON) throws JSONException {
        ReportPageAttrProvider attr = reportPage.getReportPageAttr();
        // No page attributes or no freeze position leaves the frozen keys out.
        if (attr == null) {
            return;
        }
        ColumnRow fcr = attr.getFreezeColumnRow();
        if (fcr != null) {
            clippedPageLayoutInfoJSON.put("frozenColumn", fcr.getColumn());
            clippedPageLayoutInfoJSON.put("frozenRow", fcr.getRow());
        }
    }
    /**
     * 列宽和行高的信息
     */
    private void fillRowHeightAndColWidth(ClippedPageProvider clippedPage, JSONObject clippedPageLayoutInfoJSON) throws JSONException {
        JSONArray rowHeightJSONArray = getPixJsonArray(clippedPage.getRowHeightDynamicPixList());
        clippedPageLayoutInfoJSON.put("rowHeight", rowHeightJSONArray);
        JSONArray colWidthJSONArray = getPixJsonArray(clippedPage.getColumnWidthDynamicPixList());
        clippedPageLayoutInfoJSON.put("colWidth", colWidthJSONArray);
    }
    /**
     * 行和列的数目
     */
    private void fillRowAndColCount(ClippedPageProvider clippedPage, JSONObject clippedPageLayoutInfoJSON) throws JSONException {
        clippedPageLayoutInfoJSON.put("rowCount", clippedPage.getRowCount());
        clippedPageLayoutInfoJSON.put("colCount", clippedPage.getColumnCount());
    }

    /**
     * Copies the per-index pixel sizes into a JSON array in index order.
     */
    private JSONArray getPixJsonArray(DynamicNumberList pixList) {
        JSONArray pixJSONArray = new JSONArray();
        for (int i = 0; i < pixList.size(); i ++) {
            pixJSONArray.put(pixList.get(i));
        }
        return pixJSONArray;
    }

    /**
     * 行数据
     *
     * @param clippedPage 页面
     * @param row         行号
     */
    private JSONObject rowOutput(ClippedPageProvider clippedPage, int row, NodeVisitor nodes) throws OutputException, JSONException {
        // Each column of the row first gets a blank 1x1 placeholder cell; columns covered by a
        // real cell's column span are then removed, so only uncovered columns are output as
        // blanks. E.g. 4 columns and a cell at column 1 spanning 2 leave blanks at columns 0 and
        // 3.
        Iterator elementIt = clippedPage.getRow(row);

        JSONObject result = new JSONObject();

        HashMap emptyCellElementMap = new HashMap();
        for (int i = 0; i < clippedPage.getColumnCount(); i++) {
            emptyCellElementMap.put(i, new DefaultTemplateCellElement(i, row, 1, 1, null));
        }

        JSONArray cellJSONArray = new JSONArray();
        while (elementIt.hasNext()) {
            CellElement cellElement = (CellElement) elementIt.next();
            for (int i = cellElement.getColumn(); i < cellElement.getColumn() + cellElement.getColumnSpan(); i++) {
                if (emptyCellElementMap.containsKey(i)) {
                    emptyCellElementMap.remove(i);
                }
            }
            JSONObject cellJSONObject = createCellJson(cellElement, clippedPage, nodes);
            cellJSONArray.put(cellJSONObject);
        }
        // Real cells were added before the blanks, so the array is sorted by "col" afterwards; the
        // comparator returns -1 when either object lacks "col".
        Iterator it = emptyCellElementMap.values().iterator();
        while (it.hasNext()) {
            CellElement cellElement = (CellElement) it.next();
            JSONObject cellJSONObject = createCellJson(cellElement, clippedPage, nodes);
            cellJSONArray.put(cellJSONObject);
        }

        List cellList = JSONUtils.JSONArrayToList(cellJSONArray);
        Collections.sort(cellList, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                try {
                    return (((JSONObject) o1).getInt("col") - (((JSONObject) o2).getInt("col")));
                } catch (JSONException e) {
                    return -1;
                }
            }

        });

        emptyCellElementMap.clear();
        result.put("row", row);
        result.put("cells", new JSONArray(cellList));
        return result;
    }

    private JSONObject createCellJson(CellElement cellElement, ClippedPageProvider clippedPage, NodeVisitor nodes) throws JSONException, OutputException {
        // Width and height are the pixel sums over the cell's spans, e.g. widths [80,60,70] with
        // column 1 and span 2 give 130.
        int cellSumWidth = sumPix(clippedPage.getColumnWidthDynamicPixList(), cellElement.getColumn(), cellElement.getColumnSpan());
        int cellSumHeight = sumPix(clippedPage.getRowHeightDynamicPixList(), cellElement.getRow(), cellElement.getRowSpan());
        Dimension cellDimension = new Dimension(cellSumWidth, cellSumHeight);
        // The dimension and the cell are set on the shared outlet before out(), because out()
        // reads both.
        cellOutlet.setCellDimension(cellDimension);
        cellOutlet.resetCell(cellElement);
        JSONObject itemJSONObject = cellOutlet.out(nodes);
        return itemJSONObject;
    }

    /**
     * Adds span entries starting at startIndex; a span of 0 gives 0.
     */
    private int sumPix(DynamicNumberList dlist, int startIndex, int span) {
        int sum = 0;
        for (int i = startIndex; i < startIndex + span; i++) {
            sum += dlist.get(i);
        }
        return sum;
    }

    @Override
    public JSONObject chartOutput(ClippedPageProvider clippedPage, JSONObject o, BaseChartPainter painter, Dimension canvasD, NodeVisitor nodes) throws JSONException{
        // The chart config is sized by the canvas dimension and then given the clipped page's
        // position and size.
        JSONObject pic =  painter.createJSONConfig(nodes, repo, canvasD.width, canvasD.height);
        fillClippedPageXY(clippedPage, pic);
        return pic;
    }
    /**
     * clippedPage在页面的x，y坐标及宽高
     */
    private void fillClippedPageXY(ClippedPageProvider clippedPage, JSONObject clippedPageJSON) throws JSONException {
        clippedPageJSON.put("x", unitToPix(clippedPage.getOffsetX()));
        clippedPageJSON.put("y", unitToPix(clippedPage.getOffsetY()));
        clippedPageJSON.put("width", unitToPix(clippedPage.getActualWidth()));
        clippedPageJSON.put("height", unitToPix(clippedPage.getActualHeight()));
    }

    /**
     * Page offsets and sizes are converted at a fixed 96 dpi, not at the repository resolution
     * used in out().
     */
    private int unitToPix(UNIT pos){
        return pos.toPixI(96);
    }

    private JSONObject writeFloatElement(FloatElement fe) {
        try {
            return fe.toJSONObject(repo);
        } catch (JSONException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        return new JSONObject();
    }

    private JSONObject createBackground(Rectangle2D contentRect) throws JSONException {
        Background background = reportPage.getReportSettings().getBackground();
        // Without a background the shared JSONObject.EMPTY is returned; otherwise the background
        // is sized to the content rectangle truncated to whole pixels.
        return background != null ? background.toJSONObject(repo, new Dimension((int) contentRect.getWidth(), (int) contentRect.getHeight())) : JSONObject.EMPTY;
    }

    /**
     * 创建输出单元格用的outlet.
     * @return 返回JSONCellOutlet
     */
    private JSONCellOutlet createPageJSONCellOutlet(){
        JSONCellOutlet cellOutlet = new JSONCellOutlet();
        // The four build actions are registered on the cell outlet in this order: column/row, page
        // cell value, style, then name/hyperlink group.
        CellBuildAction[] cabs = new CellBuildAction[]{
                new CellColRowBuildAction(),
                new PageCellValueBuildAction(),
                new CellStyleBuildAction(),
                new CellNameHyperlinkGroupBuildAction()
        };
        for(CellBuildAction cba : cabs){
            cellOutlet.addCellPutAction(cba);
        }
        return cellOutlet;
    }

}
