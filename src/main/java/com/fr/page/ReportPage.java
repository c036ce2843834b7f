/*
 * Holds one printed page: its clipped pieces, added one at a time, the page's number and page
 * count, and its sizes in pixels at its resolution. The first ClippedECPage added fixes the paper
 * and, while the number is still 0, the page number. Until a piece brings paper, sizes come from
 * the report settings' paper, and those settings fall back to the defaults. The header and footer
 * are picked from the report by page number each time they are asked for. deriveResolution and
 * toImage work on shallow clones, so a changed resolution, header display or piece list stays off
 * the original.
 */
package com.fr.page;

import com.fr.base.Margin;
import com.fr.json.JSONObject;
import com.fr.report.ReportHelper;
import com.fr.report.core.ReportUtils;
import com.fr.report.report.ResultReport;
import com.fr.report.stable.ReportSettings;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;
import com.fr.web.output.json.JSONOutlet;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * One printed page of a report: its clipped pieces, on the paper of the first piece that names one
 * (else the report's), at a resolution (96 dots per inch, the web's, until derived).
 * Headers and footers are the report's by page type: 1 on the first page, 2 on the last, 3 on odd
 * and 4 on even pages where set, else 0 on every page.
 */
public class ReportPage implements ReportPageProvider, Cloneable {

    private static final int DEFAULT_RESOLUTION = 96;

    private ResultReport report;
    private int firstPage;
    private int currentPageNumber;
    private int totalPages;
    private List clippedPages = new ArrayList();
    private PaperSettingProvider paperSetting;
    /**
     * Used by every pixel getter below; set only on the copies that deriveResolution makes.
     */
    private int resolution = DEFAULT_RESOLUTION;
    /**
     * False only on the copy that toImage paints, which makes getHeader and getFooter answer null.
     */
    private boolean showHeaderFooter = true;

    public ReportPage(ResultReport report, int firstPage, int currentPageNumber, int totalPages) {
        this.report = report;
        this.firstPage = firstPage;
        this.currentPageNumber = currentPageNumber;
        // A currentPageNumber of 0 leaves the number to be taken from the first element-case piece
        // added.
        this.totalPages = totalPages;
    }

    public ClippedPageProvider[] getPages() {
        return (ClippedPageProvider[]) clippedPages.toArray(new ClippedPageProvider[clippedPages.size()]);
    }

    public int getFirstPage() {
        return firstPage;
    }

    /**
     * A piece of the element case (ClippedECPage) brings its paper, and its page number when this
     * page has none yet.
     */
    public void addClippedPage(ClippedPageProvider clippedPage) {
        if (clippedPage instanceof ClippedECPage) {
            ClippedECPage ecPage = (ClippedECPage) clippedPage;
            // Only the first element-case piece sets the paper; later ones do not replace it.
            if (paperSetting == null) {
                paperSetting = ecPage.getPaperSetting();
            }
            if (currentPageNumber == 0) {
                currentPageNumber = ecPage.getPageNumber();
            }
        }
        clippedPages.add(clippedPage);
    }

    public int getCurrentPageNumber() {
        return currentPageNumber;
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        this.currentPageNumber = currentPageNumber;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public ReportSettingsProvider getReportSettings() {
        ReportSettingsProvider settings = report.getReportSettings();
        // A report without settings reads the defaults, so callers never get null here.
        return settings == null ? ReportSettings.DEFAULTSETTINGS : settings;
    }

    public ReportPageAttrProvider getReportPageAttr() {
        return report.getReportPageAttr();
    }

    public ReportHFProvider getHeader() {
        return showHeaderFooter ? pick(true) : null;
    }

    public ReportHFProvider getFooter() {
        return showHeaderFooter ? pick(false) : null;
    }

    private ReportHFProvider pick(boolean header) {
        // Candidates in priority order: first page, last page, odd or even, then the type for all
        // pages; -1 fills a slot whose test fails. E.g. page 4 of 7 with firstPage 1 asks for -1,
        // -1, 4, 0 and takes the first one the report answers non-null. Odd and even go by
        // currentPageNumber itself, not by its distance from firstPage.
        int[] types = {currentPageNumber == firstPage ? 1 : -1, currentPageNumber == totalPages ? 2 : -1, currentPageNumber % 2 == 1 ? 3 : 4, 0};
        for (int i = 0; i < types.length; i++) {
            ReportHFProvider hf = header ? report.getHeader(types[i]) : report.getFooter(types[i]);
            if (hf != null) {
                return hf;
            }
        }
        return null;
    }

    private PaperSettingProvider getPaperSetting() {
        // Paper from the pieces if one brought it, else the report settings' paper.
        return paperSetting == null ? getReportSettings().getPaperSetting() : paperSetting;
    }

    public UNIT getPaperWidth() {
        return ReportUtils.getPaperWidth(getPaperSetting());
    }

    public UNIT getPaperHeight() {
        return ReportUtils.getPaperHeight(getPaperSetting());
    }

    private Margin getMargin() {
        return getPaperSetting().getMargin();
    }

    public UNIT getMarginTop() {
        return getMargin().getTop();
    }

    public UNIT getMarginLeft() {
        return getMargin().getLeft();
    }

    public UNIT getMarginBottom() {
        return getMargin().getBottom();
    }

    public UNIT getMarginRight() {
        return getMargin().getRight();
    }

    public int getWebPageWidth() {
        // Paper size converted at this page's resolution, so a derived page gives other numbers
        // for the same paper.
        return getPaperWidth().toPixI(resolution);
    }

    public int getWebPageHeight() {
        return getPaperHeight().toPixI(resolution);
    }

    public int getContentWidth() {
        // The content size comes back as width, then height, in units; each getter asks for both
        // and converts one.
        return ReportHelper.getReportPageContentSize(this)[0].toPixI(resolution);
    }

    public int getContentHeight() {
        return ReportHelper.getReportPageContentSize(this)[1].toPixI(resolution);
    }

    /**
     * A copy of this page at the resolution; its element-case pieces are derived with it.
     */
    public ReportPageProvider deriveResolution(int resolution) {
        ReportPage page = copy();
        page.resolution = resolution;
        // The clone shares the original's list, so a new one is filled here; without it the
        // derived pieces would replace the original's. Pieces other than ClippedECPage are carried
        // over as they are.
        page.clippedPages = new ArrayList();
        for (int i = 0; i < clippedPages.size(); i++) {
            Object clippedPage = clippedPages.get(i);
            page.clippedPages.add(clippedPage instanceof ClippedECPage ? ((ClippedECPage) clippedPage).deriveResolution(resolution) : clippedPage);
        }
        return page;
    }

    private ReportPage copy() {
        try {
            return (ReportPage) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; the exception is rethrown
            // unchecked to keep the signature.
            throw new RuntimeException(e);
        }
    }

    /**
     * The page painted on white paper at this page's resolution.
     */
    public Image toImage(boolean showHeaderFooter, boolean showBackground) {
        ReportPage page = copy();
        // Set on a copy so the flag does not stick to this page.
        page.showHeaderFooter = showHeaderFooter;
        // BufferedImage takes no zero or negative size, so a page under one pixel still gets a 1
        // by 1 image.
        BufferedImage image = new BufferedImage(Math.max(1, getWebPageWidth()), Math.max(1, getWebPageHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        new PagePainter(page, g2d, resolution, false, showBackground).convert();
        return image;
    }

    public JSONObject toJSONObject(Repository repo) throws Exception {
        return new JSONOutlet(this, repo).out();
    }

    public void writePageIndex(JSONObject json) {
        // Writes the number as it stands now, including one a PageSetChain has renumbered.
        json.put("pageIndex", currentPageNumber);
        json.put("totalPage", totalPages);
    }
}
