/*
 * Writes each page of a report page set into a PDF, one PDF page per report page, sized and
 * margined from that page's paper settings at 72 units per inch. For each page, a painter made
 * through StableFactory first draws the page onto the layer beneath the document's text. If the
 * page can be clipped, a header image, a PdfPTable rebuilt from the cell grid, a footer image and
 * the float elements are then added above that drawing. Cells whose text can be expressed in a PDF
 * font become paragraphs, and the rest are painted into images. Free grid slots get blank cells so
 * that the table's sequential layout keeps every cell in its row and column.
 */
package com.fr.io.exporter;

import com.fr.base.BaseUtils;
import com.fr.base.DynamicUnitList;
import com.fr.base.Formula;
import com.fr.base.GraphHelper;
import com.fr.base.Painter;
import com.fr.base.Style;
import com.fr.general.FRFont;
import com.fr.io.core.ExporterUtils;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ClippedPageProvider;
import com.fr.page.PagePainterProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.core.ResultSubReport;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.report.core.PaintUtils;
import com.fr.report.core.ReportUtils;
import com.fr.stable.CoreGraphHelper;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.monitor.MemoryHelper;
import com.fr.stable.unit.PT;
import com.fr.third.com.lowagie.text.Document;
import com.fr.third.com.lowagie.text.Element;
import com.fr.third.com.lowagie.text.Font;
import com.fr.third.com.lowagie.text.Paragraph;
import com.fr.third.com.lowagie.text.Rectangle;
import com.fr.third.com.lowagie.text.pdf.PdfContentByte;
import com.fr.third.com.lowagie.text.pdf.PdfPCell;
import com.fr.third.com.lowagie.text.pdf.PdfPTable;
import com.fr.third.com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class PDFExporter2 extends PDFExporter {

    /**
     * Set once by the constructor; it is passed to the page painter and to header and footer
     * painting, and when true it empties cells whose GUI attribute excludes print content.
     */
    private boolean isPrint = false;

    /**
     * Exports for output that is not printing, with isPrint false.
     */
    public PDFExporter2() {
        this(false);
    }

    public PDFExporter2(boolean isPrint) {
        this.isPrint = isPrint;
    }

    @Override
    public void export(OutputStream out, ResultWorkBook wbs) throws Exception {
        PageSetProvider set = wbs.generateReportPageSet(ReportUtils.getPaperSettingListFromWorkBook(wbs)).traverse4Export();
        export(out, set);
        set.release();
    }

    @Override
    public void export(OutputStream out, PageSetProvider set) throws Exception {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        // The writer is bound before the document opens, and prepareFontMapper runs before any
        // page so that frFont2Font can use fontMapper.
        document.open();
        prepareFontMapper();
        // Pages are written in order until the first null page, which ends the loop even when
        // set.size() is larger.
        for (int k = 0; k < set.size(); k++) {
            ReportPageProvider page = set.getPage(k);
            if (page == null) {
                break;
            }
            // All measures are converted at 72 per inch, so they are PDF points; x, y, w and v
            // hold the left, right, top and bottom margins, the order Document.setMargins takes.
            float pagewidth = page.getPaperWidth().toPixF(72);
            float pageheight = page.getPaperHeight().toPixF(72);
            float x = page.getMarginLeft().toPixF(72);
            float y = page.getMarginRight().toPixF(72);
            float w = page.getMarginTop().toPixF(72);
            float v = page.getMarginBottom().toPixF(72);
            ReportSettingsProvider settings = page.getReportSettings();
            float headerHeight = settings.getHeaderHeight().toPixF(72);
            float footerHeight = settings.getFooterHeight().toPixF(72);
            document.setPageSize(new Rectangle(pagewidth, pageheight));
            document.setMargins(x, y, w, v);
            // Page size and margins set before newPage apply to the page it opens.
            document.newPage();
            // The painter draws on the content layer under the text layer, so the table, images
            // and floats added later appear above its drawing.
            PdfContentByte cb = writer.getDirectContentUnder();
            Graphics2D pdfG2 = cb.createGraphics(pagewidth, pageheight, this.prepareFontMapper());
            // The map gives the parameter types of the first two arguments by index, so the
            // factory can pick the painter constructor taking a page and a Graphics2D; the
            // remaining arguments are the resolution 72 and isPrint.
            HashMap constructorMap = new HashMap();
            constructorMap.put(String.valueOf(0), ReportPageProvider.class);
            constructorMap.put(String.valueOf(1), Graphics2D.class);
            PagePainterProvider painter = (PagePainterProvider) StableFactory.getMarkedInstanceObjectFromClass("PDFExporter", new Object[]{page, pdfG2, Integer.valueOf(String.valueOf(72)), isPrint}, constructorMap, PagePainterProvider.class);
            //报表上绘制的内容
            painter.convert();
            // The PDF graphics is disposed as soon as the painter is done; nothing later draws
            // through it.
            pdfG2.dispose();
            ClippedPageProvider cpage = ExporterUtils.support(page);
            if (cpage == null) {
                // If the page cannot be clipped, only its painted content is kept and the
                // loop goes on with the next page.
                continue;
            }
            //行列数量
            int columnLength = cpage.getColumnCount();
            int rowLength = cpage.getRowCount();

            //列宽和行高
            DynamicUnitList columnWidthList = ReportHelper.createColumnWidthList((CellElementCaseGetter) cpage);
            DynamicUnitList rowHeightList = ReportHelper.createRowHeightList((CellElementCaseGetter) cpage);

            //列和行的累计偏移
            float columnPixFArray[] = sumDynamicValueList2Float(columnLength, columnWidthList);
            float totalWidth = columnPixFArray[columnPixFArray.length - 1];

            // Row offsets are built the same way and place each cell's top edge below.
            float rowPixFArray[] = sumDynamicValueList2Float(rowLength, rowHeightList);
            float totalHeight = rowPixFArray[rowPixFArray.length - 1];

            ReportHFProvider header = page.getHeader();
            // The header image spans the width between the left and right margins and is added in
            // the document flow, so it sits at the top margin above the table.
            if (headerHeight > 0 && (header != null)) {
                document.add(createImageFromHFElement(header, page, pagewidth - x - y, headerHeight, isPrint));
            }

            float[] columnWidthArray = DynamicValueList2FloatArray(columnLength, columnWidthList);
            //界面上复杂的表格
            PdfPTable table = new PdfPTable(columnWidthArray);
            table.setSpacingBefore(0);
            table.setTotalWidth(totalWidth);
            table.setLockedWidth(true);
            table.setHorizontalAlignment(Element.ALIGN_LEFT);

            Color color = Color.white;
            // The default cell is the template for the blank filler cells, so those fillers are
            // white and borderless.
            table.getDefaultCell().setBackgroundColor(color);
            table.getDefaultCell().setBorderWidth(0);

            //所有的单元格信息
            Iterator it = cpage.cellIterator();
            CellElement ce;
            int olastrow = -1;//老的最后一行
            int olastcol = -1;//老的最后一列
            int row;
            int col;

            int expandNumR = 0;
            int expandNumC = 0;
            // Records each grid slot that is already taken, whether by a cell, by a cell's span or
            // by a filler, with one byte per row and column of the clipped page.
            byte[][] filledArray = new byte[cpage.getRowCount()][cpage.getColumnCount()];

            long interruptCounter = 0;
            while (it.hasNext()) {
                // Checks the memory alarm once per 8192 cells, whenever the low 13 bits of the
                // counter are zero, starting with the very first cell.
                if ((interruptCounter++ & 8191L) == 0) {
                    MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
                }
                CellElement cellElement = (CellElement) it.next();
                row = cellElement.getRow();
                col = cellElement.getColumn();
                // A cell at the origin has nothing before it. Any other cell first gets fillers
                // for the free slots between the previous cell and itself, because PdfPTable
                // places cells one after another, left to right and row by row.
                if (row == 0 && col == 0) {
                    ce = cellElement;
                } else {
                    fillBlankCell(table, filledArray, olastrow, olastcol, row, col, rowHeightList);
                    ce = cellElement;
                }
                // PDF y runs upward, so the top is measured down from the page top past the top
                // margin, the header and the earlier rows; for example, a page 842 high with
                // margin 36, header 20 and row offset 100 gives 686.
                float top = pageheight - w - headerHeight - rowPixFArray[cellElement.getRow()];
                float left = x + columnPixFArray[cellElement.getColumn()];
                PdfPCell cell = createCellFromCellElement(writer, left, top, cellElement, columnWidthList, rowHeightList, isPrint);
                table.addCell(cell);
                // Every slot under the row and column span is marked, so the filler scan skips the
                // slots that a spanning cell already covers.
                for (int i = 0; i < ce.getRowSpan(); i++) {
                    for (int j = 0; j < ce.getColumnSpan(); j++) {
                        filledArray[row + i][col + j] = 1;
                    }
                }
                olastrow = row;
                olastcol = col;
            }
            // With -1 as the stop position the scan never stops early, so every slot still free
            // after the last cell gets a blank cell, which completes the table's last rows.
            fillBlankCell(table, filledArray, olastrow, olastcol, -1, -1, rowHeightList);
            document.add(table);
            ReportHFProvider footer = page.getFooter();
            if (footerHeight > 0 && (footer != null)) {
                com.fr.third.com.lowagie.text.Image footerImage = createImageFromHFElement(footer, page, pagewidth - x - y, footerHeight, isPrint);
                // at the bottom of the page, as the painter puts it
                footerImage.setAbsolutePosition(x, v);
                document.add(footerImage);
            }
            Iterator floatIt = cpage.floatIterator();
            while (floatIt.hasNext()) {
                FloatElement fl = (FloatElement) floatIt.next();
                // Float offsets are relative to the clipped page, so they are shifted by the left
                // margin and measured down from the top of the content area, which begins below
                // the header.
                float flx = x + fl.getLeftDistance_inClippedPage().toPixF(72);
                float fly = pageheight - w - headerHeight - fl.getTopDistance_inClippedPage().toPixF(72);
                float flw = fl.getWidth().toPixF(72);
                float flh = fl.getHeight().toPixF(72);
                // iText places an image by its lower-left corner, so y is lowered by the image
                // height.
                fly -= flh;
                // Width and height are truncated to whole pixels, so a float under one point wide
                // or high gives no image and is skipped.
                Image image = drawFloatImage(fl, (int) flw, (int) flh);
                if (image != null) {
                    // Floats go on the direct content layer, above both the table and the
                    // painter's drawing.
                    PdfContentByte pdfCon = writer.getDirectContent();
                    com.fr.third.com.lowagie.text.Image imgPdf = com.fr.third.com.lowagie.text.Image.getInstance(image, null);
                    imgPdf.setAbsolutePosition(flx, fly);
                    pdfCon.addImage(imgPdf);
                }
            }
        }
        // Closing the document finishes the PDF on the stream.
        document.close();
    }

    /**
     * Scans the grid in row-major order, starting just after the previous cell (olastrow,
     * olastcol), or at (0, 0) when there is none, and stopping on reaching (row, col). It adds a
     * blank cell for each free slot and marks that slot as filled. For example, with three
     * columns, a previous cell at (0, 1) and a next cell at (1, 0), only (0, 2) gets a blank, and
     * only if it is still free.
     */
    private void fillBlankCell(PdfPTable table, byte[][] filledArray, int olastrow, int olastcol, int row, int col,
                               DynamicUnitList rowHeightList) {
        for (int i = olastrow < 0 ? 0 : olastrow; i < filledArray.length; i++) {
            // Only the starting row resumes after olastcol; every later row starts at column 0.
            for (int j = i == olastrow ? olastcol + 1 : 0; j < filledArray[0].length; j++) {
                if ((i == row) && (j == col)) {
                    return;
                }
                if (filledArray[i][j] != 1) {
                    // addCell with a string copies the default cell, so that cell's fixed height
                    // is set to the blank's own row height before each add.
                    table.getDefaultCell().setFixedHeight(rowHeightList.get(i).toPixF(72));
                    table.addCell("");
                    filledArray[i][j] = 1;
                }
            }
        }
    }

    /**
     * Builds one table cell that spans the element's rows and columns and holds a font paragraph
     * of the value's text, an image of the painted cell, or nothing. Its pixel width and height
     * cover the whole span; for example, a two-column span over widths 40 and 60 gives a width of
     * 100.
     */
    private PdfPCell createCellFromCellElement(PdfWriter w, float pt_left, float pt_top, CellElement ce,
                                               DynamicUnitList columnWidthList, DynamicUnitList rowHeightList, boolean isPrint) throws Exception {
        PdfPCell cell = new PdfPCell();
        boolean wroteWithFont = false;

        Style style = ce.getStyle();
        Object value = ce.getValue();
        int towIdx = ce.getRow();
        int colIdx = ce.getColumn();
        int cellWidth = columnWidthList.getRangeValue(colIdx, colIdx + ce.getColumnSpan()).toPixI(72);
        int cellHeight = rowHeightList.getRangeValue(towIdx, towIdx + ce.getRowSpan()).toPixI(72);
        cell.setColspan(ce.getColumnSpan());
        cell.setRowspan(ce.getRowSpan());

        CellGUIAttr attr = ce.getCellGUIAttr();
        // A missing GUI attribute is treated as a default one.
        if (attr == null) {
            attr = new CellGUIAttr();
        }

        // Image values, and cells whose attribute excludes print content during a print export,
        // get no content, but they still receive the fixed height and style below.
        if (!((value instanceof Image) || (isPrint && !attr.isPrintContent()))) {
            // Painters, sub-reports and styles that checkWriteable rejects get no paragraph here
            // and go to the image path below.
            if ((value instanceof Painter) || (value instanceof ResultSubReport) || (value instanceof Image)
                    || !checkWriteable(style)) {
            } else {
                // A formula contributes its computed result, which is then formatted like any
                // other value.
                if (value instanceof Formula) {
                    value = ((Formula) value).getResult();
                }
                String text = Style.valueToText(value, style.getFormat());
                Paragraph para = new Paragraph(text, frFont2Font(style.getFRFont()));
                if (style.getRotation() % 90 == 0) {
                    cell.setRotation(style.getRotation());
                }
                wroteWithFont = true;
                // a line as tall as its font, so that it fits a row of that height
                cell.setUseAscender(true);
                cell.setUseDescender(true);
                cell.setPhrase(para);
            }
            // Whatever was not written as text is painted at the cell's pixel size into an image
            // with an alpha channel, and that image becomes the cell's content.
            if (!wroteWithFont) {
                BufferedImage cellBuffImg = CoreGraphHelper.createBufferedImage(cellWidth, cellHeight,
                        BufferedImage.TYPE_4BYTE_ABGR);
                Graphics2D g2d = cellBuffImg.createGraphics();
                g2d.setPaint(Color.WHITE);
                if ((value instanceof Painter) || (value instanceof Image)) {
                    Style.paintContent(g2d, value, style, cellWidth, cellHeight, 72);
                } else {
                    // Before text is painted, a pure black foreground is replaced by red 1, green
                    // 0, blue 0, and a pure white one by 255, 255, 254; all other colours are
                    // kept.
                    if (Color.BLACK.equals(style.getFRFont().getForeground())) {
                        style = style.deriveFRFont(style.getFRFont().applyForeground(new Color(1, 0, 0)));
                    } else if (Color.WHITE.equals(style.getFRFont().getForeground())) {
                        style = style.deriveFRFont(style.getFRFont().applyForeground(new Color(255, 255, 254)));
                    }
                    Style.paintContent(g2d, value, style, cellWidth, cellHeight, 72);
                }
                cellBuffImg.flush();
                g2d.dispose();
                cell.setImage(com.fr.third.com.lowagie.text.Image.getInstance(cellBuffImg, null));
            }
        }

        cell.setFixedHeight(rowHeightList.getRangeValue(towIdx, towIdx + ce.getRowSpan()).toPixF(72));// 不设置的话，PDFPCell会根据每个元素来自动计算单元格的高度至合适值，设置后为固定值。
        // Alignment and padding depend on whether the value was written as text.
        applyCellStyle(cell, style, wroteWithFont, value);
        return cell;
    }

    /**
     * Returns true only when the cell's text can be written as a PDF paragraph. Vertical text, a
     * shadowed, subscript or superscript font, a non-zero text style or a rotation that is not a
     * multiple of 90 makes it return false, which sends the cell to the image path.
     */
    private boolean checkWriteable(Style style) {
        // 竖排文字
        if (style.getVerticalText() == 1) {
            return false;
        }
        // 目前item没有阴影和上下标的信息，图替换
        if (style.getFRFont() != null) {
            if (style.getFRFont().isShadow() || style.getFRFont().isSubscript() || style.getFRFont().isSuperscript()) {
                return false;
            }
        }
        if (style.getTextStyle() != 0) {
            return false;
        }
        if (style.getRotation() % 90 != 0) {
            return false;
        }
        return true;
    }

    /**
     * Maps the style's alignment onto the PDF cell and folds the border widths into the padding.
     * Alignment codes other than those handled leave the cell's default in place.
     */
    private void applyCellStyle(PdfPCell cell, Style style, boolean wroteWithFont, Object value) {
        // 水平对齐
        int cellalignment;
        switch (BaseUtils.getAlignment4Horizontal(style, value)) {
            case 0:// 居中
                cellalignment = Element.ALIGN_CENTER;
                cell.setHorizontalAlignment(cellalignment);
                break;
            case 4:// 靠右
                cellalignment = Element.ALIGN_RIGHT;
                cell.setHorizontalAlignment(cellalignment);
                break;
            default:
                break;
        }

        // 垂直对齐,
        switch (style.getVerticalAlignment()) {
            case 0:// 居中
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                break;
            case 3:// 靠下
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                break;
            default:
                break;
        }

        // 边距的处理
        // 左右padding.
        cell.setPaddingLeft((new PT(GraphHelper.getLineStyleSize(style.getBorderLeft()) + (wroteWithFont ? style.getPaddingLeft()
            : 0))).toPixF(72));
        cell.setPaddingRight((new PT(GraphHelper.getLineStyleSize(style.getBorderRight()) + (wroteWithFont ? style
            .getPaddingRight() : 0))).toPixF(72));
        // 上下padding，pdf没有实现css盒子模型的padding，所以需要框线宽度作为padding的一部分
        cell.setPaddingTop((new PT(GraphHelper.getLineStyleSize(style.getBorderTop()))).toPixF(72));
        cell.setPaddingBottom((new PT(GraphHelper.getLineStyleSize(style.getBorderBottom())))
            .toPixF(72));

        // 单元格框线的宽都已经融合到padding里面了，这里直接设置宽度为0.
        cell.setBorderWidth(0f);
    }


    /**
     * Paints a header or footer into an image of the given size, truncated to whole pixels, on a
     * white background. It passes the page's current number, the total page count, the first page
     * and isPrint to the painting at 72 per inch.
     */
    private com.fr.third.com.lowagie.text.Image createImageFromHFElement(ReportHFProvider reportHF, ReportPageProvider page, float width, float height, boolean isPrint)
            throws Exception {
        Rectangle2D bounds = new Rectangle2D.Double(0, 0, width, height);
        BufferedImage cellBuffImg = CoreGraphHelper.createBufferedImage((int) width, (int) height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = cellBuffImg.createGraphics();

        g2d.setPaint(Color.white);
        GraphHelper.fill(g2d, bounds);

        reportHF.paint(g2d, bounds, (int) bounds.getWidth(), page.getCurrentPageNumber(), page.getTotalPages(), page.getFirstPage(), isPrint, 72);


        cellBuffImg.flush();
        g2d.dispose();
        return com.fr.third.com.lowagie.text.Image.getInstance(cellBuffImg, null);
    }

    /**
     * Turns an FRFont into an iText font through fontMapper, which prepareFontMapper must have set
     * up, and keeps the font's size and foreground colour. Unknown style values fall back to
     * normal, and strikethrough and any non-zero underline are added as flags; bold italic with
     * strikethrough therefore gives BOLDITALIC plus STRIKETHRU.
     */
    private Font frFont2Font(FRFont frFont) {
        // style
        int pdfstyle;
        switch (frFont.getStyle()) {
            case FRFont.PLAIN:
                pdfstyle = Font.NORMAL;
                break;
            case FRFont.BOLD:
                pdfstyle = Font.BOLD;
                break;
            case FRFont.ITALIC:
                pdfstyle = Font.ITALIC;
                break;
            case FRFont.BOLD | FRFont.ITALIC:
                pdfstyle = Font.BOLDITALIC;
                break;
            default:
                pdfstyle = Font.NORMAL;
        }
        if (frFont.isStrikethrough()) {
            pdfstyle += Font.STRIKETHRU;
        }
        if (frFont.getUnderline() != 0) {
            pdfstyle += Font.UNDERLINE;
        }
        return new Font(fontMapper.awtToPdf(frFont), frFont.getSize(), pdfstyle, frFont.getForeground());
    }


    /**
     * Returns the first len sizes in points, one per index, which the table uses as its column
     * widths.
     */
    private float[] DynamicValueList2FloatArray(int len, DynamicUnitList list) {
        float[] pixArray = new float[len];
        for (int i = 0; i < pixArray.length; i++) {
            pixArray[i] = list.get(i).toPixF(72);
        }
        return pixArray;
    }

    /**
     * Returns len + 1 running sums with a leading 0, so entry i is where index i begins and the
     * last entry is the total.
     */
    private float[] sumDynamicValueList2Float(int len, DynamicUnitList list) {
        float sum = 0;
        float[] pixArray = new float[len + 1];
        for (int i = 0; i < pixArray.length - 1; i++) {
            sum += list.get(i).toPixF(72);
            pixArray[i + 1] = sum;
        }
        return pixArray;
    }

    /**
     * Returns null when there is no element or when either side is 0 pixels; otherwise it paints
     * the float into an image of that size, within width - 1 by height - 1.
     */
    private Image drawFloatImage(FloatElement fl, int width, int height) {
        if (fl == null || width == 0 || height == 0) {
            return null;
        }
        BufferedImage image = CoreGraphHelper.createBufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = image.createGraphics();
        g.setPaint(Color.white);
        PaintUtils.paintFloatElement(g, fl, width - 1, height - 1, 72);
        image.flush();
        g.dispose();
        return image;
    }
}
