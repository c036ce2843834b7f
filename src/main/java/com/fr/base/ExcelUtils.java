package com.fr.base;

/**
 * Excel helpers.
 */
public class ExcelUtils {

    /**
     * Whether POI's xlsx classes are on the class path.
     */
    public static boolean checkPOIJarExist() {
        try {
            Class.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
