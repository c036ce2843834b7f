/*
 * Paints one report page onto a Graphics2D at a fixed resolution, with all page units converted to
 * pixels at that resolution. convert() first paints the paper, header and footer with the caller's
 * graphics. It then swaps in a translated copy for the content area and has each clipped page
 * paint itself with this painter as its PagePainterProvider. The shared g2d field is what makes
 * the later cell and float coordinates relative to the content origin, so preparePaint must run
 * before any page is painted. Cells are painted in two passes: backgrounds and contents first,
 * then all borders.
 */
package com.fr.page;

import com.fr.base.DynamicNumberList;
import com.fr.base.Formula;
import com.fr.base.Style;
import com.fr.base.Utils;
import com.fr.base.background.ColorBackground;
import com.fr.general.Background;
import com.fr.general.GeneralUtils;
import com.fr.io.exporter.HTMLPainter;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.BrokenCellInfo;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.PageExportCellElement;
import com.fr.report.core.PaintUtils;
import com.fr.report.fun.PrintCellValueProvider;
import com.fr.stable.core.Converter;
import com.fr.stable.monitor.MemoryHelper;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 将报表页绘制到指定的graphics上.
 */
public class PagePainter implements Converter, PagePainterProvider {
	/**
	 * Starts as the caller's graphics; prepareContentArea replaces it with a translated copy, and
	 * every later paint call uses that copy.
	 */
	protected Graphics2D g2d;
	protected int resolution;
	/**
	 * Already derived for the resolution in the constructor, so its sizes match the pixel
	 * conversions made here.
	 */
	private ReportPageProvider reportPage;
	private boolean isPrint;
	/**
	 * When true, the content-area background and each cell's content are painted whatever the
	 * settings say.
	 */
	private boolean isShowAsImageInWeb;

	/**
	 * Leaves every field at its default; only the other constructors set up what convert needs.
	 */
	public PagePainter() {
	}

	/**
	 * 报表绘图器
	 *
	 * @param reportPage pageProvider
	 * @param g2d        绘图的graphics
	 * @param resolution 分辨率
	 * @param isPrint    是否是打印
	 */
	public PagePainter(ReportPageProvider reportPage, Graphics2D g2d, int resolution, boolean isPrint) {
		this(reportPage, g2d, resolution, isPrint, false);
	}

	/**
	 * @param isShowAsImageInWeb 是否是image打印.
	 */
	public PagePainter(ReportPageProvider reportPage, Graphics2D g2d, int resolution, boolean isPrint, boolean isShowAsImageInWeb) {
		this.reportPage = reportPage.deriveResolution(resolution);
		this.g2d = g2d;
		this.resolution = resolution;
		this.isPrint = isPrint;
		this.isShowAsImageInWeb = isShowAsImageInWeb;
	}

	/**
	 * 转换
	 */
	public void convert() {
		// Order matters: paintPages relies on the content-area translation installed by
		// preparePaint.
		preparePaint();
		paintPages();
		// At this point g2d is the copy created in prepareContentArea, so only that copy is
		// disposed here.
		g2d.dispose();
	}

	/*
	 * 绘制所有页
	 */
	private void paintPages() {
		// Each clipped page receives this painter and the content-area graphics.
		ClippedPageProvider[] pagePainters = reportPage.getPages();
		for (int i = 0; i < pagePainters.length; i++) {
			/*
			 * 绘制每张页 包括分块元素 浮动元素
			 */
			pagePainters[i].paintPage(this, g2d, resolution);
		}
	}

	protected void preparePaint() {
		ReportSettingsProvider settings = reportPage.getReportSettings();
		// paint page border && background
		int paperWidth = reportPage.getPaperWidth().toPixI(resolution);
		int paperHeight = reportPage.getPaperHeight().toPixI(resolution);
		int marginTop = reportPage.getMarginTop().toPixI(resolution);
		int marginLeft = reportPage.getMarginLeft().toPixI(resolution);
		int marginBottom = reportPage.getMarginBottom().toPixI(resolution);
		int marginRight = reportPage.getMarginRight().toPixI(resolution);
		// White paper is painted only for on-screen output; when printing, the paper area is left
		// untouched.
		if (!isPrint) {
			ColorBackground.getInstance(Color.white).paint(g2d, new Rectangle2D.Double(0, 0, paperWidth, paperHeight));
		}
		int contentWidth = paperWidth - marginLeft - marginRight;
		// paint report page header and footer
		prepareHF(contentWidth, settings);

		// Example: paper 800x1000 px, all margins 50, header 30 and footer 20 give content x=50,
		// y=80, width 700 and height 1000-100-50 = 850.
		Rectangle2D contentCoord = new Rectangle2D.Double(marginLeft, marginTop + settings.getHeaderHeight().toPixI(resolution), contentWidth,
				paperHeight - marginTop - marginBottom - (settings.getHeaderHeight().toPixI(resolution) + settings.getFooterHeight().toPixI(resolution)));
		// paint background && set content area originate in right postion
		prepareContentArea(g2d, contentCoord, settings, isPrint);
	}

	// prepare for report header and footer to draw
	protected void prepareHF(int contentWidth, ReportSettingsProvider settings) {
		// The header box starts at the top-left margin corner and is contentWidth wide and
		// header-height tall.
		ReportHFProvider reportHeader = reportPage.getHeader();
		if (reportHeader != null) {
			reportHeader.paint(g2d,
					new Rectangle2D.Double(reportPage.getMarginLeft().toPixI(resolution),
							reportPage.getMarginTop().toPixI(resolution), contentWidth, settings.getHeaderHeight().toPixI(resolution)), contentWidth,
					reportPage.getCurrentPageNumber(), reportPage.getTotalPages(), reportPage.getFirstPage(), isPrint, resolution);
		}

		ReportHFProvider reportFooter = reportPage.getFooter();
		if (reportFooter != null) {
			// The footer's top is computed in floating point and then truncated, e.g. paper 1000,
			// bottom margin 50 and footer 20 give y = 930.
			reportFooter.paint(g2d,
					new Rectangle2D.Double(reportPage.getMarginLeft().toPixI(resolution),
							(int) (reportPage.getPaperHeight().toPixF(resolution) - reportPage.getMarginBottom().toPixF(resolution)
									- settings.getFooterHeight().toPixF(resolution)), contentWidth,
							settings.getFooterHeight().toPixI(resolution)), contentWidth, reportPage.getCurrentPageNumber(),
					reportPage.getTotalPages(), reportPage.getFirstPage(), isPrint, resolution);
		}
	}

	/**
	 * 指定绘制的位置 并且绘制透明的背景底纹
	 */
	private void prepareContentArea(Graphics2D g2d, Rectangle2D contentCoord, ReportSettingsProvider settings, boolean isPrint) {
		// Header and footer were drawn with the original graphics; from here on a separate copy is
		// used so the translations below do not move the caller's origin.
		this.g2d = (Graphics2D) g2d.create();
		this.g2d.translate(contentCoord.getX(), contentCoord.getY());
		// paint background
		Background bg = settings.getBackground();
		// A configured background is painted only if background printing is on or the page is
		// shown as an image; otherwise PDF output gets a white fill.
		if (needBackground(settings, bg)) {
			bg.paint(this.g2d, new Rectangle2D.Double(0, 0, contentCoord.getWidth(), contentCoord.getHeight()));
		} else if (isPDFPrint()) {
			// PDF打印时，背景不透明
			ColorBackground.getInstance(Color.WHITE).paint(this.g2d, new Rectangle2D.Double(0, 0, contentCoord.getWidth(), contentCoord.getHeight()));
		}

		// paint center info
		// center on page, 设置原始点的位置.
		UNIT[] max = ReportHelper.getReportPageContentSize(reportPage);
		// A content size of zero or less is treated as 1 pixel.
		long cw = max[0].toFU();
		long ch = max[1].toFU();
		double w = (cw <= 0 ? 1 : FU.getInstance(cw).toPixD(resolution));
		double h = (ch <= 0 ? 1 : FU.getInstance(ch).toPixD(resolution));
		int dx = 0;
		int dy = 0;
		if (settings.isHorizontalCenterOnPage()) {
			// The cast applies before the integer division, e.g. 700 - 501.0 gives 199, and 199 /
			// 2 gives dx = 99; a report wider than the area gives a negative shift.
			dx = (int) (contentCoord.getWidth() - w) / 2;
		}
		if (settings.isVerticalCenterOnPage()) {
			dy = (int) (contentCoord.getHeight() - h) / 2;
		}

		this.g2d.translate(dx, dy);
	}

	private boolean isPDFPrint() {
		// PDF output is recognised only by that text appearing in the graphics object's toString.
		return this.g2d.toString().indexOf("PdfGraphics2D") != -1;
	}

	private boolean needBackground(ReportSettingsProvider settings, Background bg) {
		return (bg != null) && (settings.isPrintBackground() || isShowAsImageInWeb);
	}

	/**
	 * 为PagePainterProvider服务, 绘制页的分块数据
	 */
	public void prepareCell(ClippedPageProvider pagePainter, DynamicNumberList colWidthList, DynamicNumberList rowHeightList, int pageStartColumn, int pageStartRow) {
		// The three lists are parallel: index i holds one cell, its paint rectangle and its clip
		// rectangle, and they are read back together in the border pass.
		List<CellElement> cells = new ArrayList<CellElement>();
		List<Rectangle> paintRects = new ArrayList<Rectangle>();
		List<Rectangle> clipRects = new ArrayList<Rectangle>();
		Iterator cellIt = pagePainter.cellIterator();
		long counter = 0;
		while (cellIt.hasNext()) {
			// Alarm
			if ((counter++ & 0xFFF) == 0) {
				MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
			}
			/*
			 * 此处的cell是从page中取出来的。确保里面的column，row是正确的坐标位置. 没有减去pageStartXX.这因为这里的pagePainter是实际的一整页的数据，从0、0开始。
			 */
			PageExportCellElement cell = new PageExportCellElement((CellElement) cellIt.next());
			CellGUIAttr ex = cell.getCellGUIAttr();
			// Cells without GUI attributes fall back to the shared default attribute object.
			ex = (ex == null ? CellGUIAttr.DEFAULT_CELLGUIATTR : ex);

			// 报表组合中使用到的，用来标示每个子报表的数据所绘的范围。@see TableDataPainter。
			Rectangle originRect = new Rectangle(cell.getColumn(), cell.getRow(), cell.getColumnSpan(), cell.getRowSpan());
			// 计算此数据应绘的范围。算法与DynamicNumberList有关，请参见DynamicNumberList.getRangeValue说明。
			Rectangle paintRect = new Rectangle(colWidthList.getRangeValue(0, originRect.x), rowHeightList.getRangeValue(0, originRect.y),
					colWidthList.getRangeValue(originRect.x, originRect.x + originRect.width),
					rowHeightList.getRangeValue(originRect.y, originRect.y + originRect.height));
			// paintRect要加上paintRect的相对于pageStartColumn的偏移量。@see TableDataPainter.
			paintRect.x += pageStartColumn;
			// The rectangle's position comes from the range before the cell's start column and
			// row, its size from the range its span covers, then it is shifted by the page
			// offsets.
			paintRect.y += pageStartRow;

			paintCellAfterPrepare(cell, ex, paintRect, cells, paintRects, clipRects);
		}
		// 绘制边框需要在第一次遍历后。
		for (int i = 0, size = cells.size(); i < size; i++) {
			// Borders are drawn only after every background and content, so a neighbour's later
			// fill cannot cover an earlier border.
			CellElement tmpcell = cells.get(i);
			Rectangle tmpPaintRect = paintRects.get(i);
			Rectangle tmpClipRect = clipRects.get(i);
			Style.paintBorder(g2d, tmpcell.getStyle(), tmpPaintRect, tmpClipRect);
		}
	}

	private void paintCellAfterPrepare(PageExportCellElement cell, CellGUIAttr ex, Rectangle paintRect, List<CellElement> cells, List<Rectangle> paintRects, List<Rectangle> clipRects) {
		// 覆盖式分页
		// 根据BrokenCellInfo的ClipInfo和PaintInfo设置背景与内容的绘制区域。
		BrokenCellInfo broken = cell.getBrokenCellInfo();
		// The clip rectangle is local to paintRect and defaults to the whole cell; the instanceof
		// test also rejects a null info.
		Rectangle clipRect = broken instanceof BrokenCellInfo && broken.getClipInfo() != null ? broken.getClipInfo() : new Rectangle(0, 0, paintRect.width, paintRect.height);
		// Paint info shifts the origin and replaces the size, e.g. rect (10,20,100,50) with info
		// (5,-20,100,90) becomes (15,0,100,90).
		if (broken != null && broken.getPaintInfo() != null) {
			Rectangle paintInfo = broken.getPaintInfo();
			paintRect.x += paintInfo.x;
			paintRect.y += paintInfo.y;
			paintRect.width = paintInfo.width;
			paintRect.height = paintInfo.height;
		}

		// 保存单元格颜色、内容的绘制区域和单元格样式，用来在所有内容绘制完后绘制边框。
		cells.add(cell);
		paintRects.add(paintRect);
		clipRects.add(clipRect);

		if (shouldPaintCellBackground(ex)) {
			// 此处的clipRect是相对于paintRect的局部范围。
			Style.paintBackground(g2d, cell.getStyle(), paintRect, clipRect);
		}

		// 此处的paintRect和clipRect的意义与Background是相同的。
		paintCellContent(ex, isPrint, cell, paintRect, clipRect);
	}

	private boolean shouldPaintCellBackground(CellGUIAttr ex) {
		// Both branches test the same flag, so the result equals ex.isPrintBackground() for print
		// and screen alike.
		return (isPrint && ex.isPrintBackground()) || (!isPrint && ex.isPrintBackground());
	}

	// 内容的绘制范围,这里的paintRect和clipRect的意义与Background是相同的。
	protected void paintCellContent(CellGUIAttr ex, boolean isPrint, PageExportCellElement cell, Rectangle paintRect, Rectangle clipRect) {
		// 是否绘制cell的内容。
		if (ex.isPrintContent() || isShowAsImageInWeb) {
			// 如果有扩展属性强制改变cell的内容，优先使用原始值.
			BrokenCellInfo broken = cell.getBrokenCellInfo();
			Object v = null;
			if (broken != null) {
				// An original value kept in the broken-cell info takes priority over the cell's
				// own value.
				v = broken.getOriValue();
			}
			v = v == null ? cell.getValue() : v;
			// Nested formulas are unwrapped until a non-formula result remains.
			while (v instanceof Formula) {
				v = ((Formula) v).getResult();
			}

			// The pattern matches "0", "-0", "0.", "0.000" and "00" but not "0.5"; such values
			// skip the content, though background and border are still painted.
			if (ex.isPrintZeroValue() == false && v != null && v.toString().matches("[\\-]?0[\\.]?[0]*")) {
				return;
			}
			v = Utils.resolveOtherValue(v, ex.isShowAsImage());
			// Each registered provider transforms the value in turn and receives the clip size.
			Set<PrintCellValueProvider> customers = (Set<PrintCellValueProvider>) ExtraReportClassManager.getInstance().getArray("PrintCellValueProvider");
			for (PrintCellValueProvider customer : customers) {
				v = customer.getCellValue(cell, ex, v, clipRect.width, clipRect.height);
			}
			if (ex.isShowAsHTML()) {
				v = new HTMLPainter(GeneralUtils.objectToString(v));
			}
			// 处理以分块方式的的文字的绘制.需要处理的分块的有：文字高度大于显示一块的高度的控件。替换值，使得在自身的block内能完全显示。
			// ==========================以下为分块的代码.
			// ==================
			/*
			 * 根据clipRect的值来进行普通文字的分块处理。
			 */
			// 仅处理单列的情况.
			if (paintRect.width == clipRect.width && paintRect.height != clipRect.height && v instanceof String) {
				/*
				 * 重设置2个Rect的值，没有想到比较自然的办法来绘制。
				 */
				v = PaintUtils.clipBlockValue(v, cell.getStyle(), paintRect, clipRect, resolution);
				// 根据裁剪的结果来更新目标和裁剪区域。
				paintRect.setBounds(paintRect.x + clipRect.x, paintRect.y + clipRect.y, clipRect.width, clipRect.height);
				// Example: paintRect (10,20,100,300) with clip (0,100,100,80) becomes
				// (10,120,100,80), and the clip is reset to (0,0,100,80).
				clipRect.setLocation(0, 0);
			}
			// ==========================
			Style.paintContent(g2d, v, resolution, cell.getStyle(), paintRect, clipRect);

		}
	}

	/**
	 * 为PagePainterProvider服务, 绘制页的浮动元素
	 */
	public void prepareFloat(ClippedPageProvider _reportPage, DynamicNumberList colWidthList, DynamicNumberList rowHeightList, int pageStartColumn, int pageStartRow) {
		/*
		 * 先绘制页的浮动数据
		 */
		// 构造浮动表.
		Iterator floatSet = _reportPage.floatIterator();
		// Float positions are relative to the clipped page, then shifted by the same page offsets
		// that prepareCell uses for cells.
		while (floatSet.hasNext()) {
			FloatElement floatElement = (FloatElement) floatSet.next();
			// 相对于报表的绝对位置.
			Rectangle floatRect = new Rectangle(floatElement.getLeftDistance_inClippedPage().toPixI(resolution),
					floatElement.getTopDistance_inClippedPage().toPixI(resolution), floatElement.getWidth().toPixI(resolution), floatElement.getHeight().toPixI(resolution));
			Rectangle paintRect = null; // 浮动元素各自的绘制区域.
			Rectangle clipRect = null; // 存储裁剪区域的轮廓.
			paintRect = new Rectangle(floatRect.x, floatRect.y, floatRect.width, floatRect.height);
			paintRect.x += pageStartColumn;
			paintRect.y += pageStartRow;
			// The clip covers the whole float, so nothing of it is cut locally.
			clipRect = new Rectangle(0, 0, paintRect.width, paintRect.height);
			// 在相应的位置绘制上浮动元素
			if (paintRect != null && clipRect != null) {
				PaintUtils.paintFloatElement(g2d, floatElement, paintRect, clipRect, resolution);
			}
		}
	}
}
