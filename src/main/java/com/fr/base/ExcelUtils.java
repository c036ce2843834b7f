package com.fr.base;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCell;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFDateUtil;

/**
 * Excel helpers: the value of a cell read from an .xls file, and whether the library for .xlsx is
 * at hand.
 */
public class ExcelUtils {

	private ExcelUtils() {
	}

	/**
	 * Whether POI's .xlsx classes can be loaded.
	 */
	public static boolean checkPOIJarExist() {
		try {
			// The plain POI name, not the com.fr.third copy this file's .xls imports use.
			Class.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The value of the cell: a date for a number in a date format, an Integer for a whole number,
	 * else a Double; the text; a Boolean; a Formula for a formula; null for a blank or an error.
	 */
	public static Object getHSSFCellValue(HSSFCell cell) {
		switch (cell.getCellType()) {
		case HSSFCell.CELL_TYPE_NUMERIC:
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue();
			}
			double d = cell.getNumericCellValue();
			// A whole number within int range becomes an Integer, e.g. 3.0 gives 3 and 3.5 stays a
			// Double. Numbers past int range fail the check and stay Double.
			return d == (int) d ? (Object) Integer.valueOf((int) d) : (Object) Double.valueOf(d);
		case HSSFCell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().getString();
		case HSSFCell.CELL_TYPE_FORMULA:
			return new Formula("=" + cell.getCellFormula());
		case HSSFCell.CELL_TYPE_BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		// Blank and error cells, and any other type.
		default:
			return null;
		}
	}
}
