package com.fr.base;

/** Settings of Excel import and export and of data entry (system properties fr.*). */
public class CustomConfigManager {
	private static final CustomConfigManager INSTANCE = new CustomConfigManager();

	private CustomConfigManager() {
	}

	public static CustomConfigManager getInstance() {
		return INSTANCE;
	}

	private static float floatSetting(String name, float defaultValue) {
		String value = System.getProperty(name);
		// Read on every call. A value that is not a number throws NumberFormatException each time.
		return value == null ? defaultValue : Float.parseFloat(value);
	}

	/** Excel row height units (1/20 point) per point: fr.excelAdjustHeight, 20 by default. */
	public float getExcelAdjustHeight() {
		// Example: a 15-point row is 300 units.
		return floatSetting("fr.excelAdjustHeight", 20f);
	}

	/** Excel column width units (1/256 character) per pixel: fr.excelAdjustWidth, 256/7 by default. */
	public float getExcelAdjustWidth() {
		// About 36.57. Example: a 70-pixel column is 2560 units, 10 characters.
		return floatSetting("fr.excelAdjustWidth", 256f / 7);
	}

	/** Whether an Excel import expands in both directions (fr.importDoubleDir). */
	public boolean isImportDoubleDir() {
		// Like the other flags here, only "true", in any case, switches it on.
		return Boolean.getBoolean("fr.importDoubleDir");
	}

	/** Whether an Excel import matches the report's titles (fr.excelMatchTitle). */
	public boolean isExcelMatchTitle() {
		return Boolean.getBoolean("fr.excelMatchTitle");
	}

	/** Whether imported values are checked against the cells' widgets (fr.checkWidget). */
	public boolean isCheckWidget() {
		return Boolean.getBoolean("fr.checkWidget");
	}

	/** Whether a data-entry report prints its widgets (fr.printWidget). */
	public boolean isPrintWidget() {
		return Boolean.getBoolean("fr.printWidget");
	}

	/** Whether cells shown as pictures export to Excel as whole pictures (fr.exportFullImg4Excel). */
	public boolean isExportFullImg4Excel() {
		return Boolean.getBoolean("fr.exportFullImg4Excel");
	}
}
