/*
 * Paints each of the three element lists as one run of strings along the top of the given area.
 * paint hands each list to paintPart with its part. paintPart first turns every text element into
 * a string, font and color while adding up the widths. It then puts the run at the area's left,
 * centered or at its right, and draws the strings one after another.
 */
package com.fr.report.core;

import com.fr.base.headerfooter.DateHFElement;
import com.fr.base.headerfooter.HFElement;
import com.fr.base.headerfooter.NumberOfPageHFElement;
import com.fr.base.headerfooter.PageNumberHFElement;
import com.fr.base.headerfooter.TextHFElement;
import com.fr.base.headerfooter.TimeHFElement;
import com.fr.page.ReportHFProvider;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The header or footer of a report's pages: text elements (text, page number, page count, date,
 * time) in a left, a center and a right part, each painted on one line.
 */
public class ReportHF implements ReportHFProvider {

	/**
	 * The getters return these lists themselves, so callers change them in place.
	 */
	private List leftList = new ArrayList();
	private List centerList = new ArrayList();
	private List rightList = new ArrayList();

	public List getLeftList() {
		return leftList;
	}

	public List getCenterList() {
		return centerList;
	}

	public List getRightList() {
		return rightList;
	}

	/**
	 * The page number shown counts from firstPage: page 1 with firstPage 5 shows 5.
	 */
	public void paint(Graphics2D g2d, Rectangle2D area, int contentWidth, int pageNumber, int totalPages, int firstPage, boolean isPrint, int resolution) {
		paintPart(g2d, area, leftList, 0, pageNumber + firstPage - 1, totalPages, resolution);
		paintPart(g2d, area, centerList, 1, pageNumber + firstPage - 1, totalPages, resolution);
		paintPart(g2d, area, rightList, 2, pageNumber + firstPage - 1, totalPages, resolution);
	}

	private void paintPart(Graphics2D g2d, Rectangle2D area, List elements, int part, int pageNumber, int totalPages, int resolution) {
		double x = area.getX();
		double width = 0;
		List texts = new ArrayList();
		for (int i = 0; i < elements.size(); i++) {
			HFElement element = (HFElement) elements.get(i);
			// Elements that are not text elements take no room and are not drawn.
			if (!(element instanceof TextHFElement)) {
				continue;
			}
			TextHFElement text = (TextHFElement) element;
			// Date and time are formatted in the default locale when the page is painted.
			String s = text instanceof PageNumberHFElement ? String.valueOf(pageNumber)
					: text instanceof NumberOfPageHFElement ? String.valueOf(totalPages)
					: text instanceof DateHFElement ? DateFormat.getDateInstance().format(new Date())
					: text instanceof TimeHFElement ? DateFormat.getTimeInstance().format(new Date()) : text.getText();
			Font font = text.getFRFont() == null ? g2d.getFont() : text.getFRFont().applyResolutionNP(resolution);
			FontMetrics fm = g2d.getFontMetrics(font);
			texts.add(new Object[]{s == null ? "" : s, font, text.getFRFont() == null ? null : text.getFRFont().getForeground()});
			width += fm.stringWidth(s == null ? "" : s);
		}
		// Example: in an area 200 wide, a run 80 wide starts 60 in when centered and 120 in when
		// right.
		if (part == 1) {
			x += (area.getWidth() - width) / 2;
		} else if (part == 2) {
			x += area.getWidth() - width;
		}
		for (int i = 0; i < texts.size(); i++) {
			Object[] t = (Object[]) texts.get(i);
			FontMetrics fm = g2d.getFontMetrics((Font) t[1]);
			g2d.setFont((Font) t[1]);
			g2d.setColor(t[2] == null ? Color.BLACK : (Color) t[2]);
			// The baseline sits one ascent below the area's top, so the text hangs from it.
			g2d.drawString((String) t[0], (float) x, (float) (area.getY() + fm.getAscent()));
			x += fm.stringWidth((String) t[0]);
		}
	}
}
