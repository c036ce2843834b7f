/*
 * Renders one paginated report page as a tree of absolutely positioned HTML Tags. out converts the
 * page margins to pixels at the repository resolution and writes an optional header and footer as
 * background images. It then lays down a background pane and hands this outlet to every clipped
 * page of the report page. The chartOutput and clippedPageOutput overrides add a positioned block
 * per clipped page to the given container. Frozen mode applies when frozenColumnRow validates: it
 * suppresses the header and footer and splits float elements across the frozen panes. The setters
 * must run before out, because out and the per-page writers read those fields.
 */
package com.fr.web.output.html;

import com.fr.base.BaseUtils;
import com.fr.base.FRContext;
import com.fr.base.Margin;
import com.fr.base.Style;
import com.fr.base.chart.BaseChartPainter;
import com.fr.js.NameJavaScriptGroup;
import com.fr.json.JSONException;
import com.fr.page.ClippedPageProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.cell.FloatElement;
import com.fr.report.core.PaintUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.CoreGraphHelper;
import com.fr.stable.ReportFunctionProcessor;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.html.Tag;
import com.fr.stable.unit.FU;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;
import com.fr.web.Browser;
import com.fr.web.core.HTMLWriter;
import com.fr.web.core.reportcase.WebPageReportCase;
import com.fr.web.core.utils.ReportHTMLWriterUtils;
import com.fr.web.output.AbstractOutlet;
import com.fr.web.output.common.ReportHFUtils;
import com.fr.web.output.html.chwriter.CellHtmlWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;

/**
 * 分页预览html
 */
public class HTMLOutlet extends AbstractOutlet<Tag> {

    /**
     * Sentinel size: when either background dimension equals this value, setBGWidthHeight and
     * initParentTag write no CSS width or height.
     */
    private final static int MAX_PIX = 56364;
    protected ReportPageProvider reportPage;
    protected Repository repo;
    /**
     * When ColumnRow.validate accepts this, pages are written in frozen mode and the header and
     * footer are skipped; otherwise the plain layout is used.
     */
    protected ColumnRow frozenColumnRow;
    private CellHtmlWriter cellHtmlWriter;
    /**
     * Defaults to false, so out writes no header or footer and reserves no header height unless
     * setShowHeaderAndFooter(true) is called first.
     */
    private boolean showHeaderAndFooter = false;

    public HTMLOutlet(ReportPageProvider page, CellHtmlWriter cellHTMLWriter, Repository repo) {
        this.reportPage = page;
        this.cellHtmlWriter = cellHTMLWriter;
        this.repo = repo;
    }

    public void setFrozenColumnRow(ColumnRow frozenColumnRow) {
        this.frozenColumnRow = frozenColumnRow;
    }

    public void setShowHeaderAndFooter(boolean isShowHeaderAndFooter) {

        this.showHeaderAndFooter = isShowHeaderAndFooter;
    }

    public Tag out() throws Exception {

        // Wraps the whole page in a fresh div container and returns that same container.
        return out(new Tag("div"));
    }

    @Override
    public Tag out(Tag tag) throws Exception {

        ReportSettingsProvider reportSettings = reportPage.getReportSettings();

        //分别是 rptdesign客户端的:经过dpi 换算后像素， web 页面宽高的像素
        int dpi = repo.getResolution(), webPageWidth = reportPage.getWebPageWidth(), webPageHeight = reportPage.getWebPageHeight();

        // All four margins are converted with the repository resolution, so every later pixel
        // position in out shares that scale.
        int marginTop = reportPage.getMarginTop().toPixI(dpi), marginLeft = reportPage.getMarginLeft().toPixI(dpi),
                marginBottom = reportPage.getMarginBottom().toPixI(dpi), marginRight = reportPage.getMarginRight().toPixI(dpi);

        // Counts only when the header is shown, so the content starts directly below the top
        // margin otherwise. Example: marginTop 40 px and header 30 px give headerY 70; with the
        // header hidden, headerY is 40.
        int headerHeightDelta = showHeaderAndFooter ? reportSettings.getHeaderHeight().toPixI(dpi) : 0;

        int headerY = marginTop + headerHeightDelta;

        // The header and footer are written only in the non-frozen layout; a frozen page gets
        // content only.
        if (showHeaderAndFooter && !ColumnRow.validate(frozenColumnRow)) {

            writeHeaderToHtml(reportSettings, tag, marginTop, marginLeft, marginRight, webPageWidth);
        }

        double contentWidth = webPageWidth - marginLeft - marginRight;

        // The header and footer heights are subtracted whether or not they are shown. The content
        // height therefore matches the paper layout either way, while only its top edge moves with
        // showHeaderAndFooter.
        double contentHeight = webPageHeight - marginTop - marginBottom - reportSettings.getHeaderHeight().toPixD(dpi) - reportSettings.getFooterHeight().toPixD(dpi);

        writeReportPageContent(tag, new Rectangle2D.Double(marginLeft, headerY, contentWidth, contentHeight));

        // Same condition as the header, so a page gets both the header and footer blocks or
        // neither (each block still needs a provider and a positive area).
        if (showHeaderAndFooter && !ColumnRow.validate(frozenColumnRow)) {
            writeFooterToHtml(reportSettings, tag, marginLeft, marginBottom, marginRight, webPageWidth, webPageHeight);
        }
        return tag;
    }

    private void writeHeaderToHtml(ReportSettingsProvider settings, Tag tag, int marginTop, int marginLeft, int marginRight, int webPageWidth) {

        ReportHFProvider header = reportPage.getHeader();
        if (header != null) {

            //页眉范围
            Rectangle2D headerArea = new Rectangle2D.Double(marginLeft, marginTop, webPageWidth - marginLeft - marginRight, settings.getHeaderHeight().toPixD(repo.getResolution()));
            // A zero or negative area, such as a zero header height or margins wider than the
            // page, produces no header div at all.
            if (headerArea.getWidth() > 0 && headerArea.getHeight() > 0) {
                writeReportHF(tag, "HF-header", ColumnRow.validate(frozenColumnRow), header, headerArea, reportPage, repo);
            }
        }
    }

    private void writeFooterToHtml(ReportSettingsProvider settings, Tag tag, int marginLeft, int marginBottom, int marginRight, int webPageWidth, int webPageHeight) {

        ReportHFProvider footer = reportPage.getFooter();
        if (footer != null) {

            // The footer's top edge is measured up from the page bottom. Example: page height
            // 1000, bottom margin 40 and footer 30 put it at y 930 with height 30.
            Rectangle2D footerArea = new Rectangle2D.Double(marginLeft, webPageHeight - marginBottom - settings.getFooterHeight().toPixD(repo.getResolution()), webPageWidth - marginLeft - marginRight, settings.getFooterHeight().toPixD(repo.getResolution()));
            if (footerArea.getWidth() > 0 && footerArea.getHeight() > 0) {

                writeReportHF(tag, "HF-footer", ColumnRow.validate(frozenColumnRow), footer, footerArea, reportPage, repo);
            }
        }
    }

    /**
     * The header or footer is rendered once into an image and used as the div's CSS background, so
     * its content is not live HTML. The div clips overflow and takes its size from the area.
     */
    private void writeReportHF(Tag tag, String sty, boolean frozened, ReportHFProvider header, Rectangle2D area, ReportPageProvider reportPage, Repository repo) {

        Tag reportHF = new Tag("div").cls(sty);

        tag.sub(reportHF);

        reportHF.css("overflow", "hidden");
        reportHF.css("position", "absolute");

        // Left and top are set only outside frozen mode; with frozened true the div keeps only its
        // width and height.
        if (!frozened) {
            reportHF.css("left", (int) area.getX() + "px");
            reportHF.css("top", (int) area.getY() + "px");
        }

        reportHF.css("width", (int) area.getWidth() + "px");
        reportHF.css("height", (int) area.getHeight() + "px");

        ReportHTMLWriterUtils.writeTagBackground(reportHF, ReportHFUtils.createReportHFBufferedImage(header, area, reportPage, repo), repo);
    }


    /**
     * 生成报表html
     *
     * @param tag      html标签
     * @param pageArea 页面大小
     * @throws Exception
     */
    private void writeReportPageContent(Tag tag, Rectangle2D pageArea) throws Exception {

        // The returned pane is the container every clipped page writes into. It is the background
        // div on most browsers, or the fr-page-content wrapper on low IE versions.
        Tag pane = writeBackground(tag, pageArea);

        //cpage包含数组
        ClippedPageProvider[] cpages = reportPage.getPages();

        for (ClippedPageProvider cp : cpages) {

            try {
                // The outlet passes itself and the pane, so each clipped page's output lands in
                // the same pane. The container's id list is passed as a string.
                cp.output(this, pane, repo, tag.getIDList().toString(), null);
            } catch (Exception e) {
                // Runtime exceptions abort the whole page. Checked exceptions are logged and the
                // loop goes on with the next clipped page, so one failing page leaves a gap rather
                // than an error.
                if (e instanceof RuntimeException) {
                    throw e;
                }
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
    }

    /**
     * 报表内容 chart输出
     *
     * @param cpage       clippedProvider
     * @param tag         当前容器 例如 <div class="fr-page-single2"><div class="report-background">
     * @param chartpainer 报表图表
     * @param ps          图表尺寸
     * @return 创建的tag
     * @throws Exception
     */
    @Override
    public Tag chartOutput(ClippedPageProvider cpage, Tag tag, BaseChartPainter chartpainer, Dimension ps, NodeVisitor visitor) throws Exception {

        // The chart goes into a positioned page-block div for this clipped page. The method
        // returns the outer container rather than that block.
        Tag pane = prepareWriteContent(tag, cpage, repo);

        Tag chartTableTr = new Tag("td");

        // The chart is painted at the requested pixel size straight into a table cell, which is
        // then wrapped in a one-row x-chart-table.
        PaintUtils.paintTag(chartpainer, repo, ps.width, ps.height, null, chartTableTr);

        Tag chartTableParent = new Tag("table").cls("x-chart-table");

        Tag tr = new Tag("tr").sub(chartTableTr);

        chartTableParent.sub(tr);

        pane.sub(chartTableParent);

        return tag;
    }

    @Override
    public Tag clippedPageOutput(ClippedPageProvider cpage, Tag tag, String idList, NodeVisitor visitor) throws Exception {

        Tag pane = prepareWriteContent(tag, cpage, repo);

        HTMLWriter reportCase = createHTMLWriterCase();

        // A valid frozen cell switches to the north/center pane layout. The use is first recorded
        // with the plugin function processor when one is registered; a null processor just skips
        // the recording.
        if (ColumnRow.validate(frozenColumnRow)) {

            FunctionProcessor fp = ExtraClassManager.getInstance().getFunctionProcessor();
            if (fp != null) {
                fp.recordFunction(ReportFunctionProcessor.FROZEN);
            }

            writeFrozenWhenSupport(reportCase, pane, cpage, idList);
        } else {
            writeContentWhenNotFrozen(reportCase, pane, cpage, idList);
        }
        return tag;
    }

    /**
     * Returns the pane that clipped pages write into. The background starts at the full web page
     * size and is reduced by the paper margins, header and footer only when a paper setting
     * exists.
     */
    private Tag writeBackground(Tag tag, Rectangle2D pageArea) {

        int reportWidth = reportPage.getContentWidth();
        int reportHeight = reportPage.getContentHeight();

        double backGroundWidth = reportPage.getWebPageWidth(), backGroundHeight = reportPage.getWebPageHeight(),
                contentLeft = 0, contentTop = 0;

        ReportSettingsProvider reportSettings = reportPage.getReportSettings();
        PaperSettingProvider paperSetting = reportSettings.getPaperSetting();
        if (paperSetting != null) {
            if (reportSettings.isHorizontalCenterOnPage()) {
                // Centering uses the page area, not the background size. Example: a 700 px wide
                // area and a 500 px wide report give contentLeft 100, which is added to the area's
                // x when positioning.
                contentLeft = (pageArea.getWidth() - reportWidth) / 2;
            }

            if (reportSettings.isVerticalCenterOnPage()) {
                contentTop = (pageArea.getHeight() - reportHeight) / 2;
            }

            // 与 Margin 相关的信息
            int dpi = 96;
            Margin margin = paperSetting.getMargin();
            // The vertical reduction includes the header and footer heights, matching the content
            // height computed in out.
            double marginH = margin.getTop().add(margin.getBottom()).add(reportSettings.getHeaderHeight()).add(reportSettings.getFooterHeight()).toPixD(dpi);
            int marginW = margin.getLeft().add(margin.getRight()).toPixI(dpi);

            backGroundWidth -= marginW;
            backGroundHeight -= marginH;
        }

        Tag div = new Tag("div").cls("report-background").css("position", "absolute");

        setBGWidthHeight(backGroundWidth, backGroundHeight, div);
        // The -1 z-index keeps the background behind the content on browsers that get resizable
        // features without box-model support.
        if (repo.getBrowser().shouldWriteResizableFeature() && !repo.getBrowser().supportBoxModel()) {
            div.css("z-index", "-1");
        }

        Tag parentTag = initParentTag(backGroundHeight, backGroundWidth, contentLeft, contentTop, pageArea);
        // On low IE versions the background div sits at 0,0 inside a positioned wrapper, and that
        // wrapper becomes the pane. Other browsers position the background div itself and use it
        // as the pane.
        if (((Browser) repo.getBrowser()).isLowIEVersion()) {
            div.css("z-index", "-1").css("left", "0px").css("top", "0px");
            tag.sub(parentTag);
            parentTag.sub(div);
        } else {
            div.css("left", contentLeft + pageArea.getX() + "px").css("top", contentTop + pageArea.getY() + "px");
            tag.sub(div);
        }

        if (reportSettings.getBackground() != null) {
            // The background is drawn at the reduced size, truncated to whole pixels for the
            // Dimension.
            BaseHTMLWriterUtils.writeBackground(div, reportSettings.getBackground(), new Dimension((int) backGroundWidth, (int) backGroundHeight), false, repo);
        }

        if (((Browser) repo.getBrowser()).isLowIEVersion()) {
            return parentTag;
        }
        return div;
    }

    private Tag initParentTag(double backGroundHeight, double backGroundWidth, double left, double top, Rectangle2D pageArea) {

        // Takes the same left and top offsets that the non-IE branch applies to the background div
        // directly.
        Tag parentTag = new Tag("div").cls("fr-page-content").css("position", "absolute").css("left", left + pageArea.getX() + "px").
                css("top", top + pageArea.getY() + "px");

        if (backGroundWidth != MAX_PIX && backGroundHeight != MAX_PIX) {

            parentTag.css("width", backGroundWidth + "px").css("height", backGroundHeight + "px");
        }
        parentTag.attr("id", "fr-page-content");

        return parentTag;
    }

    private void setBGWidthHeight(double backGroundWidth, double backGroundHeight, Tag div) {
        if (backGroundWidth != MAX_PIX && backGroundHeight != MAX_PIX) {

            div.css("width", backGroundWidth + "px").css("height", backGroundHeight + "px");
        }
    }


    /**
     * Each clipped page gets its own block, offset by the page's offset converted at the
     * repository resolution.
     */
    private Tag prepareWriteContent(Tag tag, ClippedPageProvider cpage, Repository repo) {

        int contentWidth = cpage.getContentWidth();
        int contentHeight = cpage.getContentHeight();

        int offsetX = cpage.getOffsetX().toPixI(repo.getResolution());
        int offsetY = cpage.getOffsetY().toPixI(repo.getResolution());

        // One extra pixel on each axis: a 300 x 200 content area yields a 301 x 201 block.
        contentWidth += 1;
        contentHeight += 1;

        Tag pane = new Tag("div").cls("page-block");
        tag.sub(pane);

        pane.css("position", "absolute");
        pane.css("left", offsetX + "px");
        pane.css("top", offsetY + "px");
        pane.css("width", contentWidth + "px");
        pane.css("height", contentHeight + "px");

        return pane;
    }

    private void writeFrozenWhenSupport(HTMLWriter reportCase, Tag tag, ClippedPageProvider cpage, String idList) {
        // The writer returns the frozen layout as an array; index 0 is used as the north pane and
        // index 1 as the center pane.
        tag.cls("frozen-page");

        Tag[] commonHtml = reportCase.writeFrozenContentWithCenterCornerNW(tag, new WebPageReportCase(cpage), frozenColumnRow, 0, cellHtmlWriter, repo, idList);

        Tag northTag = commonHtml[0], centerTag = commonHtml[1];

        Iterator iterator = cpage.floatIterator();
        while (iterator.hasNext()) {
            FloatElement fe = (FloatElement) iterator.next();
            BufferedImage image = null;

            int floatLeft = 0;
            int floatTop = 0;
            int left = fe.getLeftDistance_inClippedPage().toPixI(repo.getResolution());
            int top = fe.getTopDistance_inClippedPage().toPixI(repo.getResolution());

            // Positions are clamped to at least 1 px, so an element at the clipped page's edge
            // still starts one pixel in.
            if (left < 1) {
                left = 1;
            }

            if (top < 1) {
                top = 1;
            }

            int col = frozenColumnRow.getColumn();
            int row = frozenColumnRow.getRow();
            int cWidth = 0;
            int rHeight = 0;

            // cWidth and rHeight are the pixel extents of the frozen columns and rows, summed from
            // the clipped page's dynamic size lists up to the frozen column and row index.
            for (int i = 0; i < col; i++) {

                cWidth += cpage.getColumnWidthDynamicPixList().get(i);
            }

            for (int j = 0; j < row; j++) {

                rHeight += cpage.getRowHeightDynamicPixList().get(j);
            }

            //Float 元素右下角相对于冻结区域右下边界的位置
            int compareX = left + fe.getWidth().toPixI(repo.getResolution()) - cWidth;
            int compareY = top + fe.getHeight().toPixI(repo.getResolution()) - rHeight;

            // left和top相对于冻结单元格的左、上
            floatLeft = left - cWidth;
            floatTop = top - rHeight;

            // Charts are placed whole by dealChartTag. Every other element is first rendered to an
            // image so it can be cut into slices at the frozen edges.
            if (fe.getValue() instanceof BaseChartPainter) {

                dealChartTag(compareX, compareY, northTag, centerTag, tag, fe, left, top, floatLeft, floatTop);

            } else {
                int pix_width = fe.getWidth().toPixI(repo.getResolution());
                int pix_height = fe.getHeight().toPixI(repo.getResolution());

                image = CoreGraphHelper.createBufferedImage(pix_width, pix_height, BufferedImage.TYPE_4BYTE_ABGR);
                Graphics2D g = image.createGraphics();
                g.setPaint(Color.white);
                Style.paintBackground(g, fe.getStyle(), pix_width, pix_height);
                // The element is painted one pixel smaller than the image on each axis. The
                // background goes underneath and the border is drawn last, over the full size.
                PaintUtils.paintFloatElement(g, fe, pix_width - 1, pix_height - 1, repo.getResolution());
                Style.paintBorder(g, fe.getStyle(), pix_width, pix_height);
                image.flush();
                g.dispose();
                // Only an element that crosses both frozen edges is split; anything else is
                // written whole in the outer tag at its clipped-page position.
                if (compareX > 0 && compareY > 0) {

                    writeFloatElement(fe, floatLeft, floatTop, image, tag, left, top,
                            northTag, centerTag, rHeight, cWidth);

                } else {

                    writeFloatElementTag(fe, tag, left, top, repo.getResolution());
                }
            }
        }
    }


    /**
     * Renders the element like the non-chart branch above, but passes target into the north-pane
     * argument of writeFloatElement.
     */
    private void dealOtherTag(int compareX, int compareY, Tag northTag, Tag centerTag, Tag tag,
                              FloatElement fe, int left, int top, int floatLeft, int floatTop, int rHeight,
                              int cWidth, Tag target) {
        BufferedImage image;
        int pix_width = fe.getWidth().toPixI(repo.getResolution());
        int pix_height = fe.getHeight().toPixI(repo.getResolution());

        image = CoreGraphHelper.createBufferedImage(pix_width, pix_height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = image.createGraphics();
        g.setPaint(Color.white);
        Style.paintBackground(g, fe.getStyle(), pix_width, pix_height);
        PaintUtils.paintFloatElement(g, fe, pix_width - 1, pix_height - 1, repo.getResolution());
        Style.paintBorder(g, fe.getStyle(), pix_width, pix_height);
        image.flush();
        g.dispose();
        if (compareX > 0 && compareY > 0) {

            writeFloatElement(fe, floatLeft, floatTop, image, tag, left, top,
                    target, centerTag, rHeight, cWidth);

        } else {

            writeFloatElementTag(fe, tag, left, top, repo.getResolution());
        }
    }

    private void dealChartTag(int compareX, int compareY, Tag northTag, Tag centerTag, Tag tag, FloatElement element, int left, int top,
                              int floatLeft, int floatTop) {

        // A chart is never split. It goes whole into the center pane, at its place from the frozen
        // corner, when it passes both frozen edges, otherwise into the outer tag at its page place.
        if (compareX > 0 && compareY > 0) {
            writeFloatElementTag(element, centerTag, floatLeft, floatTop, repo.getResolution());
        } else {
            writeFloatElementTag(element, tag, left, top, repo.getResolution());
        }
    }

    /**
     * Callers reach this only when compareX and compareY are positive. So pix_width + floatLeft
     * and pix_height + floatTop, the sizes of every center and west slice, are at least 1, which
     * getSubimage requires.
     */
    private void writeFloatElement(FloatElement fe, int floatLeft, int floatTop, BufferedImage image,
                                   Tag tag, int left, int top, Tag northTag, Tag centerTag, int rHeight, int cWidth) {

        int pix_width = fe.getWidth().toPixI(repo.getResolution());
        int pix_height = fe.getHeight().toPixI(repo.getResolution());
        FU width = fe.getWidth();
        FU height = fe.getHeight();


        if (floatLeft < 0 && floatTop < 0) {

            //north
            BufferedImage north = image.getSubimage(0, 0, pix_width, -floatTop);
            //west
            BufferedImage west = image.getSubimage(0, -floatTop, -floatLeft, pix_height + floatTop);
            //center
            BufferedImage center = image.getSubimage(-floatLeft, -floatTop, pix_width + floatLeft, pix_height + floatTop);

            // The north slice keeps the full width and the original left/top in the outer tag. The
            // west slice sits below it there; the center slice starts at top 0 in its pane.
            writeFloatEl(fe, north, width, FU.valueOfPix(-floatTop, repo.getResolution()), tag, left, top, repo.getResolution());
            // The west slice's top is rHeight, which equals top + (-floatTop), the row just below
            // the north slice.
            writeFloatEl(fe, west, FU.valueOfPix(-floatLeft, repo.getResolution()), FU.valueOfPix(pix_height + floatTop, repo.getResolution()), tag, left, rHeight, repo.getResolution());
            writeFloatEl(fe, center, FU.valueOfPix(pix_width + floatLeft, repo.getResolution()), FU.valueOfPix(pix_height + floatTop, repo.getResolution()), centerTag, 0, 0, repo.getResolution());

        } else if (floatLeft < 0 && floatTop > 0) {

            //west
            BufferedImage west = image.getSubimage(0, 0, -floatLeft, pix_height);
            //center
            BufferedImage center = image.getSubimage(-floatLeft, 0, pix_width + floatLeft, pix_height);

            writeFloatEl(fe, west, FU.valueOfPix(-floatLeft, repo.getResolution()), height, tag, left, top, repo.getResolution());
            // top - rHeight equals floatTop, the element's top measured from the frozen row
            // boundary, while x starts at the center pane's left edge.
            writeFloatEl(fe, center, FU.valueOfPix(pix_width + floatLeft, repo.getResolution()), height, centerTag, 0, top - rHeight, repo.getResolution());

        } else if (floatLeft > 0 && floatTop < 0) {

            //north
            BufferedImage north = image.getSubimage(0, 0, pix_width, -floatTop);
            //center
            BufferedImage center = image.getSubimage(0, -floatTop, pix_width, pix_height + floatTop);

            writeFloatEl(fe, north, width, FU.valueOfPix(-floatTop, repo.getResolution()), tag, left, top, repo.getResolution());
            // left - cWidth equals floatLeft, so the center slice keeps its horizontal place
            // relative to the frozen column boundary.
            writeFloatEl(fe, center, width, FU.valueOfPix(pix_height + floatTop, repo.getResolution()), centerTag, left - cWidth, 0, repo.getResolution());
        } else {

            // Covers all remaining sign combinations of floatLeft and floatTop, including zero
            // values. The whole image goes into the center pane at the offsets from the frozen
            // corner.
            writeFloatEl(fe, image, width, height, centerTag, floatLeft, floatTop, repo.getResolution());
        }
    }

    /**
     * Mutates the shared FloatElement before each write: after a split it holds the last slice's
     * image and size. Each slice must be written before the next call overwrites them.
     */
    private void writeFloatEl(FloatElement fe, BufferedImage image, FU width, FU height, Tag tag, int left, int top, int resolution) {

        fe.setValue(image);
        fe.setWidth(width);
        fe.setHeight(height);
        writeFrozenFloatElementTag(fe, tag, left, top, resolution);
    }

    /**
     * Matches writeFloatElementTag except that the content comes from toFrozenTag.
     */
    private void writeFrozenFloatElementTag(FloatElement element, Tag tag, int left, int top, int dpi) {

        Tag out = null;

        NameJavaScriptGroup group = element.getNameHyperlinkGroup();
        // A non-empty hyperlink group wraps the div in a clickable span with z-index 30 and raises
        // the div to z-index 20. If the links fail to serialize, the error is logged and an empty
        // JSON object is passed to FR.doHyperlink.
        if (group != null && group.size() > 0) {
            out = new Tag("span");
            String jsonStr = "{}";
            try {
                jsonStr = BaseUtils.writeJSLinkContent(group, repo);
            } catch (JSONException exp) {
                FRContext.getLogger().error(exp.getMessage(), exp);
            }
            out.attr("onclick", "FR.doHyperlink(event ||window.event," + jsonStr + ")");
            out.css("cursor", "pointer");
            out.css("z-index", "30");
        }

        int pix_width = element.getWidth().toPixI(dpi);
        int pix_height = element.getHeight().toPixI(dpi);

        Tag div = new Tag("div");
        if (out == null) {
            out = div;
        } else {
            out.sub(div);
        }
        // The name goes on the outermost tag, which is the span when one exists and otherwise the
        // div.
        out.attr("name", element.getName());
        tag.sub(out);
        div.css("overflow", "hidden");
        div.css("position", "absolute");
        div.css("left", left + "px");
        div.css("top", top + "px");
        div.css("width", pix_width + "px");
        div.css("height", pix_height + "px");
        div.sub(element.toFrozenTag(repo));
        if (group != null && group.size() > 0) {
            div.css("z-index", "20");
        }
    }


    /**
     * Non-frozen pages write the cell grid first and then each float element whole, at its
     * unclamped clipped-page position, so floats come later in the markup than the grid.
     */
    private void writeContentWhenNotFrozen(HTMLWriter reportCase, Tag tag, ClippedPageProvider cpage, String idList) {

        Tag innerHTML = reportCase.writeReportToHtml(new WebPageReportCase(cpage), 0, cellHtmlWriter, repo, idList);
        tag.sub(innerHTML);

        Iterator iterator = cpage.floatIterator();

        while (iterator.hasNext()) {

            FloatElement fe = (FloatElement) iterator.next();
            int left = fe.getLeftDistance_inClippedPage().toPixI(repo.getResolution());
            int top = fe.getTopDistance_inClippedPage().toPixI(repo.getResolution());
            writeFloatElementTag(fe, tag, left, top, repo.getResolution());
        }
    }

    /**
     * Builds an absolutely positioned, overflow-clipped div sized from the element's width and
     * height at the given dpi. Hyperlinked elements are wrapped in the same clickable span as in
     * the frozen variant.
     */
    private void writeFloatElementTag(FloatElement element, Tag tag, int left, int top, int dpi) {

        Tag out = null;

        NameJavaScriptGroup group = element.getNameHyperlinkGroup();
        if (group != null && group.size() > 0) {
            out = new Tag("span");
            String jsonStr = "{}";
            try {
                jsonStr = BaseUtils.writeJSLinkContent(group, repo);
            } catch (JSONException exp) {
                FRContext.getLogger().error(exp.getMessage(), exp);
            }
            out.attr("onclick", "FR.doHyperlink(event ||window.event," + jsonStr + ")");
            out.css("cursor", "pointer");
            out.css("z-index", "30");
        }

        int pix_width = element.getWidth().toPixI(dpi);
        int pix_height = element.getHeight().toPixI(dpi);

        Tag div = new Tag("div");
        if (out == null) {
            out = div;
        } else {
            out.sub(div);
        }
        out.attr("name", element.getName());
        tag.sub(out);
        div.css("overflow", "hidden");
        div.css("position", "absolute");
        div.css("left", left + "px");
        div.css("top", top + "px");
        div.css("width", pix_width + "px");
        div.css("height", pix_height + "px");
        div.sub(element.toTag(repo));
        if (group != null && group.size() > 0) {
            div.css("z-index", "20");
        }
    }

    private HTMLWriter createHTMLWriterCase() {

        // Returns whatever HTMLWriter.getInstance supplies; a new writer is not created here.
        return HTMLWriter.getInstance();
    }
}
