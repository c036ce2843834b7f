/*
 * Static helpers for report export: one group copies page size, orientation, margins, headers and
 * footers from report settings onto POI wrapper actions, another adds images and normalises cell
 * text and numbers, and the rest set the HTTP content type and Content-disposition headers for
 * each download format. The helpers keep no state and work only on their arguments. Header and
 * footer text is built by createHFString, which turns a list of HFElement objects into a POI
 * format string. loadPicture returns the workbook's index for the added image, which
 * dealWithBufferImage passes to the patriarch to place the picture at the anchor.
 */
package com.fr.web.core.utils;

import com.fr.base.FRContext;
import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.base.headerfooter.DateHFElement;
import com.fr.base.headerfooter.HFElement;
import com.fr.base.headerfooter.NewLineHFElement;
import com.fr.base.headerfooter.NumberOfPageHFElement;
import com.fr.base.headerfooter.PageNumberHFElement;
import com.fr.base.headerfooter.TextHFElement;
import com.fr.base.headerfooter.TimeHFElement;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRFont;
import com.fr.general.IOUtils;
import com.fr.io.exporter.poi.wrapper.POIClientAnchorAction;
import com.fr.io.exporter.poi.wrapper.POIHeaderFooterAction;
import com.fr.io.exporter.poi.wrapper.POIPatriarchAction;
import com.fr.io.exporter.poi.wrapper.POIPrintSetupAction;
import com.fr.io.exporter.poi.wrapper.POISheetAction;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFFooter;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFHeader;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Format;
import java.text.NumberFormat;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

/**
 * 工具类
 *
 */
public class ExportUtils {

	private ExportUtils(){}
	
	/**
	 * 插入图片
	 */
	public static void dealWithBufferImage(Object v, POIClientAnchorAction anchorAction, POIPatriarchAction patriarchAction, BufferedImage bi, POIWorkbookAction workbookAction) {
		// A null cell value means no picture is added; the image itself comes from bi, not from v.
		if(v == null){
			return;
		}
		anchorAction.setAnchorType(2);
		// An IOException while encoding or adding the image is only logged, so the export
		// continues without this picture.
		try {
			patriarchAction.createPicture(anchorAction, loadPicture(bi, workbookAction));
		} catch (IOException e) {
			FRContext.getLogger().error(e.getMessage());
		}
	}
	
	/**
	 * 设置sheetName
	 */
	public static void setSheetName(POIWorkbookAction workbookAction, String sheetName) {
		// An empty or null name leaves the sheet's existing name unchanged.
		if(StringUtils.isEmpty(sheetName)) {
			return;
		}
	    //sheetName最长取30个字符
		if (sheetName.length() > 30) {
            sheetName = sheetName.substring(0, 30);
        }
        // If the name is already taken, names Sheet1, Sheet2 and so on are tried in turn; e.g.
        // with "Sales" and "Sheet1" already present the new sheet becomes "Sheet2".
        int i = 1;
        while(workbookAction.getSheet(sheetName) != null){
        	sheetName = "Sheet" + i;
        	i++;
        }
        // Always renames the last sheet, so it must be called right after that sheet is created.
        workbookAction.setSheetName(workbookAction.getNumberOfSheets() - 1, sheetName);
	}
	
	/**
	 * 处理打印设置
	 */
	public static void dealWithPrintSetUp(POIPrintSetupAction printSetupAction, PaperSize paperSize, int orientation, ReportSettingsProvider reportSetting){
		// Each known PaperSize maps to the code set on the print setup; any other size, including
		// null, falls to the same code as A4.
		if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_A4)) {
		    printSetupAction.setPaperSize((short) 9);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_LETTER)) {
		    printSetupAction.setPaperSize((short) 1);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_HALFLETTER)) {
		    printSetupAction.setPaperSize((short) 6);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_TABLOID)) {
		    printSetupAction.setPaperSize((short) 3);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_LEDGER)) {
		    printSetupAction.setPaperSize((short) 4);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_LEGAL)) {
		    printSetupAction.setPaperSize((short) 5);
		}  else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_A3)) {
		    printSetupAction.setPaperSize((short) 8);
		}  else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_A5)) {
		    printSetupAction.setPaperSize((short) 11);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_A6)) {
		    printSetupAction.setPaperSize((short) 70);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_B4)) {
		    printSetupAction.setPaperSize((short) 12);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_B5_JIS)) {
		    printSetupAction.setPaperSize((short) 13);
		} else if (ComparatorUtils.equals(paperSize, PaperSize.PAPERSIZE_NOTE)) {
		    printSetupAction.setPaperSize((short) 18);
		} else {
		    printSetupAction.setPaperSize((short) 9);
		}
		//横纵
		printSetupAction.setLandscape( orientation == 1);
		//打印顺序
		printSetupAction.setLeftToRight(reportSetting.getPageOrder() == 1);
		//上偏移  
		printSetupAction.setHeaderMargin(reportSetting.getHeaderHeight().toINCHValue4Scale3());
		//下偏移
        printSetupAction.setFooterMargin(reportSetting.getFooterHeight().toINCHValue4Scale3());
	}
	
	/**
	 * 处理边距
	 */
	public static void dealWithAlignAndMargin(POISheetAction poiSheetAction, ReportSettingsProvider reportSetting, Margin margin){
		//垂直居中
		poiSheetAction.setVerticallyCenter(reportSetting.isVerticalCenterOnPage());
		// 2:上, 0:左, 3:下, 1:右
		poiSheetAction.setMargin((short) 2, margin.getTop().toINCHValue4Scale3());
		poiSheetAction.setMargin((short) 0, margin.getLeft().toINCHValue4Scale3());
		poiSheetAction.setMargin((short) 3, margin.getBottom().toINCHValue4Scale3());
		poiSheetAction.setMargin((short) 1, margin.getRight().toINCHValue4Scale3());
	}
	
	
	/**
	 * 页眉
	 */
	public static void applyReportHFHeader(ReportHFProvider reportHF, POIHeaderFooterAction poiHeaderFooterAction) {
		//日期、时间、页码会在后面设置
        poiHeaderFooterAction.setLeft(createHFString(reportHF.getLeftList(), HSSFHeader.date(), HSSFHeader.time(), HSSFHeader.page(), HSSFHeader.numPages()));
        poiHeaderFooterAction.setCenter(createHFString(reportHF.getCenterList(), HSSFHeader.date(), HSSFHeader.time(), HSSFHeader.page(), HSSFHeader.numPages()));
        poiHeaderFooterAction.setRight(createHFString(reportHF.getRightList(), HSSFHeader.date(), HSSFHeader.time(), HSSFHeader.page(), HSSFHeader.numPages()));
    }
	
	/**
	 * 页脚
	 */
	public static void applyReportHFFooter(ReportHFProvider reportHF, POIHeaderFooterAction poiHeaderFooterAction) {
		poiHeaderFooterAction.setLeft(createHFString(reportHF.getLeftList(), HSSFFooter.date(), HSSFFooter.time(), HSSFFooter.page(), HSSFFooter.numPages()));
		poiHeaderFooterAction.setCenter(createHFString(reportHF.getCenterList(), HSSFFooter.date(), HSSFFooter.time(), HSSFFooter.page(), HSSFFooter.numPages()));
		poiHeaderFooterAction.setRight(createHFString(reportHF.getRightList(), HSSFFooter.date(), HSSFFooter.time(), HSSFFooter.page(), HSSFFooter.numPages()));
    }

	/**
	 * Builds one header or footer section by appending, for each element that is a TextHFElement,
	 * a font code, a size code and a space, then content chosen by the element's exact class: its
	 * text, or the date, time, page or page-count code passed in. Elements that are not
	 * TextHFElement instances add nothing.
	 */
	private static String createHFString(List list, String date, String time, String page, String numOfPage) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            HFElement hfElement = (HFElement) list.get(i);
            if (hfElement instanceof TextHFElement) {
            	
            	FRFont frFont = ((TextHFElement) hfElement).getFRFont();
        	   	String fontStyle = StringUtils.EMPTY;
        		// Only the four plain, bold, italic and bold-italic combinations get a style name;
        		// any other style value leaves fontStyle empty.
        		if(frFont.getStyle() == Font.PLAIN){
        			fontStyle = "Plain";
        		} else if(frFont.getStyle() == Font.BOLD){
        			fontStyle = "Bold";
        		} else if(frFont.getStyle() == Font.ITALIC){
        			fontStyle = "Italic";
        		} else if(frFont.getStyle() == (Font.ITALIC + Font.BOLD)){
        			fontStyle = "Bold Italic";
        		}
        		 
            	sb.append(HSSFHeader.font(frFont.getName(), fontStyle));
            	sb.append(HSSFHeader.fontSize((short)frFont.getSize()));
            	sb.append(' ');
            	
                if(ComparatorUtils.equals(hfElement.getClass(), TextHFElement.class)){
                    sb.append(((TextHFElement) hfElement).getText());
                }
                else if(ComparatorUtils.equals(hfElement.getClass(), DateHFElement.class)){
                    sb.append(date);
                }
                else if(ComparatorUtils.equals(hfElement.getClass(), TimeHFElement.class)){
                    sb.append(time);
                }
                else if(ComparatorUtils.equals(hfElement.getClass(), PageNumberHFElement.class)){
                    sb.append(page);
                }
                else if(ComparatorUtils.equals(hfElement.getClass(), NumberOfPageHFElement.class)){
                    sb.append(numOfPage);
                }
                else if(ComparatorUtils.equals(hfElement.getClass(), NewLineHFElement.class)){
                    continue;
                }
            }
        }
        return sb.toString();
    }
	
	/**
	 * 添加POI换行
	 */
	public static String replaceNewLineChar(String text){
		// Null and empty strings are returned unchanged.
		if (text == null || text.length() <= 0) {
			return text;
		}
		//先替换\\n为\n
		if (text.contains("\\n")) {
			// Every backslash-n pair becomes a newline.
			text = text.replaceAll("\\\\n", "\n");
		}

		//再替换换行相关的转移字符(Windows和Unix的换行都替换为\n)
		if (text.contains("\r\n"))
			text = text.replaceAll("\r\n", "\n");
		if (text.contains("\r"))
			text = text.replaceAll("\r", "\n");
		return text;
    }
	
	/**
	 * Encodes the image as PNG into memory and adds the bytes to the workbook, returning the
	 * picture index the workbook assigns.
	 */
	public static int loadPicture(BufferedImage image, POIWorkbookAction workbook) throws IOException {
		ByteArrayOutputStream bos = null;
        try{
            bos = new ByteArrayOutputStream();
            IOUtils.writeImage(image, "png", bos);
            // 6: PNG图片类型
            return workbook.addPicture(bos.toByteArray(), 6);
        } finally {
            if(bos != null) {
                bos.flush();
                bos.close();
            }
        }
	}
	
	/**
	 * 需要让操作和显示统一，所以要根据单元格的格式，把值格式化好
	 */
	public static Object checkNumberFormat(Format format, Object value){
		try {
			if(format instanceof NumberFormat){
				//字符串是合法数字时转换为double
				if(value instanceof String && Pattern.matches("[\\d.]+", (String)value)) {
					value = Double.valueOf((String)value);
				} 
			} 
		} catch (Exception e){
			//什么也不做
		}
		
		return value;
	}

	/**
	 * 设置PDF的ContentType
	 */
	public static void setPDFContent(HttpServletResponse res, String reportName, boolean in) {
		res.setContentType("application/pdf");
		res.setHeader("extension", "pdf");
		if(in){
			res.setHeader("Content-disposition", "anyword; filename=" + reportName + ".pdf");
		} else {
			res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".pdf");
		}
	}

	/**
	 * 设置EXCEL的ContentType
	 */
	public static void setExcelContent(HttpServletResponse res, String reportName) {
		// Each set*Content and set*Context method writes the content type, a custom extension
		// header and a Content-disposition that names the download reportName plus the format's
		// suffix.
		res.setContentType("application/x-excel");
		res.setHeader("extension", "xls");
		res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".xls");
	}

	public static void setExcel2007Content(HttpServletResponse res, String reportName) {
		res.setContentType("application/x-excel");
		res.setHeader("extension", "xlsx");
		res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".xlsx");
	}
	
	/**
	 * 设置WORD的ContentType
	 */
	public static void setWordConetent(HttpServletResponse res, String reportName) {
		res.setContentType("application/msword");
		res.setHeader("extension", "doc");
		res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".doc");
	}
	
	/**
	 * 设置ZIP格式的ContentType
	 */
	public static void setZipContext(HttpServletResponse res, String reportName, boolean resetContent) {
		// With resetContent false the content type already on the response is kept and only the
		// extension and disposition headers are set.
		if(resetContent)
			res.setContentType("application/zip");
		res.setHeader("extension", "zip");
		res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".zip");
	}
	
	public static void setSVGContext(HttpServletResponse res, String reportName) {
	    res.setContentType("image/svg+xml");
	    res.setHeader("extension", "svg");
	    res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".svg");
	}
	
	public static void setCSVContext(HttpServletResponse res, String reportName) {
	    res.setContentType("application/octet-stream");
	    res.setHeader("extension", "csv");
	    res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".csv");
	}

	public static void setTextContext(HttpServletResponse res, String reportName) {
	    res.setContentType("application/octet-stream");
	    res.setHeader("extension", "txt");
	    res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".txt");
	}
	
	public static void setImageContext(HttpServletResponse res, String reportName, String type) {
	    // The type string is used as the image MIME subtype, the extension header and the file
	    // suffix, e.g. "png" gives image/png and reportName.png.
	    res.setContentType("image/" + type);
	    res.setHeader("extension", type);
	    res.setHeader("Content-disposition", "attachment; filename=" + reportName + "." + type);
	}
	
	public static void setCPTContext(HttpServletResponse res, String reportName) {
        res.setContentType("application/octet-stream");
        res.setHeader("extension", "cpt");
        res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".cpt");
    }
	
	public static void setHTMLContext(HttpServletResponse res, String reportName) {
        res.setContentType("application/octet-stream");
        res.setHeader("extension", "html");
        res.setHeader("Content-disposition", "attachment; filename=" + reportName + ".html");
    }
}
