/*
 * Supplies static helpers for report rendering and editing: Swing icons for widget and
 * toolbar-button classes, toolbar, background, printer and web-page lookups, paper sizes and
 * margins, checks on whether a sheet can be filled in, an HTML-plus-JSON preview of table data,
 * and recalculation of result formulas. Most web lookups read the book's own ReportWebAttr first
 * and then the global one from ConfigManager. The icon map is the only shared state;
 * createWidgetIcon fills it on first use through initIconMap. Recalculation pushes namespaces and
 * attributes onto the Calculator, works through the given cells, then pops them and resets formula
 * state, so the Calculator ends as it began.
 */
package com.fr.report.core;

import com.fr.base.BaseUtils;
import com.fr.base.ConfigManager;
import com.fr.base.FRContext;
import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.ResultFormula;
import com.fr.base.TableData;
import com.fr.base.chart.BaseChartCollection;
import com.fr.data.condition.CommonCondition;
import com.fr.data.condition.FormulaCondition;
import com.fr.data.condition.ListCondition;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.form.FormOperator;
import com.fr.form.ui.CustomToolBarButton;
import com.fr.form.ui.Table;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.FineBook;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.SubReport;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.core.layer.CellFormulaRelation;
import com.fr.report.core.utils.ScriptUtils;
import com.fr.report.report.Report;
import com.fr.report.stable.ReportSettings;
import com.fr.report.web.ToolBarManager;
import com.fr.report.web.WebPage;
import com.fr.report.web.WebView;
import com.fr.report.web.WebWrite;
import com.fr.report.web.button.AppletPrint;
import com.fr.report.web.button.Edit;
import com.fr.report.web.button.Email;
import com.fr.report.web.button.Excel;
import com.fr.report.web.button.ExcelL;
import com.fr.report.web.button.ExcelO;
import com.fr.report.web.button.ExcelS;
import com.fr.report.web.button.Export;
import com.fr.report.web.button.FlashPrint;
import com.fr.report.web.button.PDF;
import com.fr.report.web.button.PDFPrint;
import com.fr.report.web.button.PageSetup;
import com.fr.report.web.button.Print;
import com.fr.report.web.button.PrintPreview;
import com.fr.report.web.button.Scale;
import com.fr.report.web.button.ServerPrint;
import com.fr.report.web.button.Word;
import com.fr.report.web.button.page.First;
import com.fr.report.web.button.page.Last;
import com.fr.report.web.button.page.Next;
import com.fr.report.web.button.page.PageNavi;
import com.fr.report.web.button.page.Previous;
import com.fr.report.web.button.page.SetPrinterOffset;
import com.fr.report.web.button.write.AppendColumnRow;
import com.fr.report.web.button.write.DeleteColumnRow;
import com.fr.report.web.button.write.ImportExcelData;
import com.fr.report.web.button.write.ShowCellValue;
import com.fr.report.web.button.write.Submit;
import com.fr.report.web.button.write.SubmitForcibly;
import com.fr.report.web.button.write.Verify;
import com.fr.report.worksheet.CalculatableResWorkSheet;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.html.Tag;
import com.fr.stable.unit.MM;
import com.fr.stable.unit.UNIT;
import com.fr.web.attr.ReportWebAttr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class ReportUtils {

    /**
     * Maps a widget or button Class to its Icon; it stays empty until initIconMap runs, and its
     * emptiness is the only sign that filling is still needed.
     */
    private static Map widgetIconMap = new HashMap();

    /**
     * 不允许实例化
     */
    private ReportUtils() {

    }

    /**
     * 按钮图标的map 按class索引
     */
    public static void initIconMap() {
        // Fills the map only when it is empty, so repeated calls cost one isEmpty check. Entries
        // are added in order: form widgets, then built-in buttons, then the FormOperator map, then
        // SetPrinterOffset. A later put for the same class replaces an earlier one.
        if (widgetIconMap.isEmpty()) {
            //Form
            initWidgetIconMap();
            //BuiltIn
            initBtnIconMap();

            // The FormOperator is looked up by its mark and can be null, in which case its icons
            // are left out and the remaining entries still load.
            FormOperator formOperator = (FormOperator) StableFactory.getMarkedInstanceObjectFromClass("FormOperator", FormOperator.class);
            if (formOperator != null) {
                widgetIconMap.putAll(formOperator.getFormIconMap());
            }
            widgetIconMap.put(SetPrinterOffset.class, BaseUtils.readIcon("/com/fr/web/images/pianyi.png"));
        }
    }

    private static void initWidgetIconMap() {
        // The submit widget class is looked up by mark, and it is only added when a class is
        // registered for that mark.
        if (StableFactory.getMarkedClass("SubmitButton", com.fr.form.ui.Widget.class) != null) {
            widgetIconMap.put(StableFactory.getMarkedClass("SubmitButton", com.fr.form.ui.Widget.class), BaseUtils.readIcon("/com/fr/web/images/form/resources/preview_16.png"));
        }
        widgetIconMap.put(com.fr.form.ui.Button.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/button_16.png"));
        widgetIconMap.put(com.fr.form.ui.TextEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/text_field_16.png"));
        widgetIconMap.put(com.fr.form.ui.DateEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/date_16.png"));
        widgetIconMap.put(com.fr.form.ui.TreeEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/tree_16.png"));
        widgetIconMap.put(com.fr.form.ui.TreeComboBoxEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/comboboxtree.png"));
        widgetIconMap.put(com.fr.form.ui.CheckBoxGroup.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/checkbox_group_16.png"));
        widgetIconMap.put(com.fr.form.ui.RadioGroup.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/button_group_16.png"));
        widgetIconMap.put(com.fr.form.ui.NumberEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/number_field_16.png"));
        widgetIconMap.put(com.fr.form.ui.Label.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/label_16.png"));
        widgetIconMap.put(com.fr.form.ui.FreeButton.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/button_16.png"));
        widgetIconMap.put(com.fr.form.ui.FileEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/file_up.png"));
        widgetIconMap.put(com.fr.form.ui.MultiFileEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/files_up.png"));
        widgetIconMap.put(com.fr.form.ui.ComboBox.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/combo_box_16.png"));
        widgetIconMap.put(com.fr.form.ui.ComboCheckBox.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/combo_check_16.png"));
        widgetIconMap.put(com.fr.form.ui.CheckBox.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/check_box_16.png"));
        widgetIconMap.put(com.fr.form.ui.ListEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/list_16.png"));
        widgetIconMap.put(com.fr.form.ui.TableTree.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/list_16.png"));
        widgetIconMap.put(com.fr.form.ui.Password.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/password_field_16.png"));
        widgetIconMap.put(com.fr.form.ui.TextArea.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/text_area_16.png"));
        widgetIconMap.put(com.fr.form.ui.IframeEditor.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/iframe_16.png"));
        widgetIconMap.put(com.fr.form.ui.Radio.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/radio_button_16.png"));
    }

    private static void initBtnIconMap() {
        widgetIconMap.put(Submit.class, BaseUtils.readIcon("/com/fr/web/images/submit.png"));
        widgetIconMap.put(FlashPrint.class, BaseUtils.readIcon("/com/fr/web/images/flashPrint.png"));
        widgetIconMap.put(AppletPrint.class, BaseUtils.readIcon("/com/fr/web/images/appletPrint.png"));
        widgetIconMap.put(PDF.class, BaseUtils.readIcon("/com/fr/web/images/pdf.png"));
        widgetIconMap.put(PDFPrint.class, BaseUtils.readIcon("/com/fr/web/images/pdfPrint.png"));
        widgetIconMap.put(ServerPrint.class, BaseUtils.readIcon("/com/fr/web/images/serverPrint.png"));
        widgetIconMap.put(Email.class, BaseUtils.readIcon("/com/fr/web/images/email.png"));
        widgetIconMap.put(Excel.class, BaseUtils.readIcon("/com/fr/web/images/excel.png"));
        // ExcelO, ExcelS, ExcelL and, further down, ImportExcelData all reuse the same excel icon
        // as Excel.
        widgetIconMap.put(ExcelO.class, BaseUtils.readIcon("/com/fr/web/images/excel.png"));
        widgetIconMap.put(ExcelS.class, BaseUtils.readIcon("/com/fr/web/images/excel.png"));
        widgetIconMap.put(ExcelL.class, BaseUtils.readIcon("/com/fr/web/images/excel.png"));
        widgetIconMap.put(Word.class, BaseUtils.readIcon("/com/fr/web/images/word.png"));
        widgetIconMap.put(PageSetup.class, BaseUtils.readIcon("/com/fr/web/images/pageSetup.png"));
        widgetIconMap.put(Export.class, BaseUtils.readIcon("/com/fr/web/images/export.png"));
        widgetIconMap.put(PageNavi.class, BaseUtils.readIcon("/com/fr/web/images/pageNumber.png"));
        widgetIconMap.put(First.class, BaseUtils.readIcon("/com/fr/web/images/first.png"));
        widgetIconMap.put(Last.class, BaseUtils.readIcon("/com/fr/web/images/last.png"));
        widgetIconMap.put(Previous.class, BaseUtils.readIcon("/com/fr/web/images/previous.png"));
        widgetIconMap.put(Next.class, BaseUtils.readIcon("/com/fr/web/images/next.png"));
        widgetIconMap.put(Scale.class, BaseUtils.readIcon("/com/fr/web/images/scale.png"));
        widgetIconMap.put(Print.class, BaseUtils.readIcon("/com/fr/web/images/print.png"));
        widgetIconMap.put(AppendColumnRow.class, BaseUtils.readIcon("/com/fr/web/images/appendRow.png"));
        widgetIconMap.put(DeleteColumnRow.class, BaseUtils.readIcon("/com/fr/web/images/deleteRow.png"));
        widgetIconMap.put(Verify.class, BaseUtils.readIcon("/com/fr/web/images/verify.gif"));
        widgetIconMap.put(SubmitForcibly.class, BaseUtils.readIcon("/com/fr/web/images/save2.png"));
        widgetIconMap.put(ShowCellValue.class, BaseUtils.readIcon("/com/fr/web/images/showValue.png"));
        widgetIconMap.put(ImportExcelData.class, BaseUtils.readIcon("/com/fr/web/images/excel.png"));
        widgetIconMap.put(PrintPreview.class, BaseUtils.readIcon("/com/fr/web/images/preview.png"));
        widgetIconMap.put(Edit.class, BaseUtils.readIcon("/com/fr/web/images/edit.png"));
        widgetIconMap.put(CustomToolBarButton.class, BaseUtils.readIcon("/com/fr/web/images/custom_widget.png"));
        // Table takes its icon from the form resources folder, although it is registered with the
        // built-in buttons.
        widgetIconMap.put(Table.class, BaseUtils.readIcon("/com/fr/web/images/form/resources/layout_grid.png"));
    }


    /**
     * @return icon
     */
    public static Icon createWidgetIcon(Class type) {
        // Makes sure the map is filled before the lookup.
        initIconMap();
        Icon icon = (Icon) widgetIconMap.get(type);
        // The lookup matches the exact Class key, so a subclass of a mapped class gets no entry of
        // its own and falls back to the custom widget icon here.
        if (icon == null) {
            icon = BaseUtils.readIcon("com/fr/web/images/custom_widget.png");
        }
        return icon;
    }

    public static java.awt.Rectangle intersection(int x1, int x2, int y1, int y2, int minx, int maxx, int miny, int maxy) {
        // Clamps the span x1..x2 and y1..y2 into the bounds minx..maxx and miny..maxy. For
        // example, x1=-5, x2=50, minx=0, maxx=40 gives x1=0, x2=40 and width 40.
        if (x1 < minx) {
            x1 = minx;
        }
        if (y1 < miny) {
            y1 = miny;
        }
        if (x2 > maxx) {
            x2 = maxx;
        }
        if (y2 > maxy) {
            y2 = maxy;
        }

        // When the span lies wholly outside the bounds, the width or height comes out zero or
        // negative. For example, x1=50, x2=60, maxx=40 gives x2=40 and width -10, and
        // java.awt.Rectangle treats such a rectangle as empty.
        int width = x2 - x1;
        int height = y2 - y1;
        if (width < Integer.MIN_VALUE) {
            width = Integer.MIN_VALUE;
        }
        if (height < Integer.MIN_VALUE) {
            height = Integer.MIN_VALUE;
        }
        return new java.awt.Rectangle(x1, y1, width, height);
    }

    /**
     * Returns the book's toolbars for the given position, or the global ones when the book is null
     * or yields none. The result is null when neither source has toolbars.
     */
    public static ToolBarManager[] getToolBarFromWorkBook(FineBook book, int toolbarPos) {
        ToolBarManager[] toolbars = null;

        if (book != null) {
            toolbars = getToolBarFromWebAttr(book.getReportWebAttr(), toolbarPos);
        }

        // The global fallback is also taken when the book has a web attribute but no toolbars are
        // set for this position.
        if (toolbars == null) {
            toolbars = getToolBarFromWebAttr((ReportWebAttr) ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class), toolbarPos);
        }

        return toolbars;
    }

    private static ToolBarManager[] getToolBarFromWebAttr(ReportWebAttr webReport, int toolbarPos) {
        ToolBarManager[] toolbars = null;
        if (webReport != null) {
            // Position 1 reads the write view, 2 reads the view mode, and any other value reads
            // the page view.
            switch (toolbarPos) {
                case 1:
                    WebWrite webWrite = webReport.getWebWrite();
                    if (webWrite != null) {
                        toolbars = webWrite.getToolBarManagers();
                    }
                    break;
                case 2:
                    WebView webView = webReport.getWebView();
                    if (webView != null) {
                        toolbars = webView.getToolBarManagers();
                    }
                    break;
                default:
                    WebPage webPage = webReport.getWebPage();
                    if (webPage != null) {
                        toolbars = webPage.getToolBarManagers();
                    }
                    break;
            }
        }
        return toolbars;
    }

    /**
     * Builds one cloned paper setting per report, in report order, with margins shifted by
     * padding. padding must have at least two entries, where [0] is horizontal and [1] is vertical
     * in millimetres. A null book gives null, not an empty list.
     */
    public static List<PaperSettingProvider> getPaperSettingListFromWorkBook(FineBook w, float[] padding) {
        if (w == null) {
            return null;
        }

        List<PaperSettingProvider> paperSettingList = new ArrayList<PaperSettingProvider>();
        for (int i = 0; i < w.getReportCount(); i++) {
            ReportSettingsProvider reportSettings = w.getReport(i).getReportSettings();
            // A report without settings uses the shared default settings, whose paper setting is
            // cloned in the same way.
            if (reportSettings == null) {
                reportSettings = ReportSettings.DEFAULTSETTINGS;
            }

            PaperSettingProvider paperSetting;
            try {
                //由于下面的代码可以将当前报表页面的padding改过来，所以复制了一份，不影响页面参数.
                paperSetting = (PaperSettingProvider) reportSettings.getPaperSetting().clone();
                Margin margin = paperSetting.getMargin();
                // The vertical shift moves the page content without changing its total height. For
                // example, top 10mm, bottom 10mm and padding[1]=3 give top 13mm and bottom 7mm.
                if (padding[1] != 0) {
                    MM delta = new MM(padding[1]); //改变上下边距
                    margin.setTop(margin.getTop().add(delta));
                    margin.setBottom(margin.getBottom().subtract(delta));
                }
                // padding[0] shifts left and right in the same way, adding to the left margin and
                // taking the same amount from the right.
                if (padding[0] != 0) {
                    MM delta = new MM(padding[0]);
                    margin.setLeft(margin.getLeft().add(delta));
                    margin.setRight(margin.getRight().subtract(delta));
                }

                paperSettingList.add(paperSetting);
            } catch (CloneNotSupportedException e) {
                FRContext.getLogger().error(e.getMessage(), e);
                // A failed clone is logged and the loop stops, so the list holds only the reports
                // before the one that failed.
                break;
            }
        }
        return paperSettingList;
    }

    /**
     * 从书中读取纸张设置
     *
     * @param w 书
     * @return 纸张设置列表
     */
    public static List<PaperSettingProvider> getPaperSettingListFromWorkBook(FineBook w) {
        // A new float[2] holds zeros, so both padding checks are skipped and every margin stays as
        // cloned.
        return getPaperSettingListFromWorkBook(w, new float[2]);
    }

    /**
     * Returns the book's browser background, or the global one when the book, its web attribute or
     * its background is null. It returns null when neither source has one.
     */
    public static com.fr.general.Background getBrowserBackgroundFromWorkBook(FineBook w) {
        com.fr.general.Background background = null;
        ReportWebAttr webReport;

        // The assignment inside the condition runs only when w is non-null, and it feeds the null
        // check that follows.
        if (w != null && (webReport = w.getReportWebAttr()) != null) {
            background = webReport.getBackground();
        }

        if (background == null) {
            webReport = (ReportWebAttr) ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class);

            if (webReport != null) {
                background = webReport.getBackground();
            }
        }

        return background;
    }

    /**
     * Resolves the printer the same way as the background: the book's own printer first, then the
     * global ReportWebAttr printer, otherwise null.
     */
    public static com.fr.report.web.Printer getPrinterFromWorkBook(FineBook w) {
        com.fr.report.web.Printer printer = null;
        ReportWebAttr webReport;

        if (w != null && (webReport = w.getReportWebAttr()) != null) {
            printer = webReport.getPrinter();
        }

        if (printer == null) {
            webReport = (ReportWebAttr) ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class);
            if (webReport != null) {
                printer = webReport.getPrinter();
            }
        }

        return printer;
    }

    /**
     * Never returns null. A null report gets a fresh ReportSettings that is not stored anywhere.
     */
    public static ReportSettingsProvider getReportSettings(Report report) {
        ReportSettingsProvider reportSettings;

        if (report == null) {
            reportSettings = new ReportSettings();
        } else if ((reportSettings = report.getReportSettings()) == null) {
            reportSettings = new ReportSettings();
            report.setReportSettings(reportSettings);
        }

        return reportSettings;
    }

    /**
     * 针对多模板情况，是否存在可填报模板
     *
     * @param book book
     */
    public static boolean hasLayerReport4Template(FineBook book) {
        // A null book counts as having no layer-report attribute.
        if (book == null) {
            return false;
        }

        // Returns true at the first WorkSheet with a layer-report attribute. Reports that are not
        // WorkSheets are skipped.
        for (int i = 0; i < book.getReportCount(); i++) {
            Report report = book.getReport(i);

            if (report instanceof WorkSheet) {
                WorkSheet sheet = (WorkSheet) report;

                if (sheet.getLayerReportAttr() != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断一个模板是否可以进行填报或分层协同填报
     *
     * @param sheet sheet
     * @return true 表示可以填报和协同!
     */
    public static boolean isLayerReportUsable(WorkSheet sheet) {
        // Returns false as soon as any rule fails: a null sheet, any float element, a chart or
        // sub-report cell value, data columns from more than one data set, a join or filter
        // condition, a cell with LEFT_TO_RIGHT expansion, or a cell widget. A sheet with no cells
        // and no floats passes.
        if (sheet == null) {
            return false;//连模板都不存在!
        }

        if (sheet.floatIterator().hasNext()) {
            return false; //有浮动元素!
        }

        Iterator cellIterator = sheet.cellIterator();
        // Remembers the data set name of the first DSColumn found; every later DSColumn must match
        // it.
        String dsName = null;

        while (cellIterator.hasNext()) {
            TemplateCellElement templateCellElement = (TemplateCellElement) cellIterator.next();

            if (templateCellElement.getValue() instanceof BaseChartCollection) {
                return false;//有图件!
            }

            if (templateCellElement.getValue() instanceof SubReport) {
                return false;//有子报表
            }

            if (templateCellElement.getValue() instanceof DSColumn) {
                DSColumn dsColumn = (DSColumn) templateCellElement.getValue();
                // Names are compared with ComparatorUtils.equals, so two null names count as the
                // same data set.
                if (dsName == null) {
                    dsName = dsColumn.getDSName();
                } else {
                    if (!ComparatorUtils.equals(dsName, dsColumn.getDSName())) {
                        return false; //有多个不同数据源
                    }
                }

                // A ListCondition fails only when it has join conditions, while any
                // FormulaCondition or CommonCondition fails whatever its content.
                if (dsColumn.getCondition() != null) {
                    if (dsColumn.getCondition() instanceof ListCondition) {
                        if (((ListCondition) dsColumn.getCondition()).getJoinConditionCount() > 0) {
                            return false; //有JOIN条件!
                        }
                    }
                    if (dsColumn.getCondition() instanceof FormulaCondition || dsColumn.getCondition() instanceof CommonCondition) {
                        return false; //过滤条件!
                    }
                }
            }

            // Cells without expansion attributes pass this check.
            if (templateCellElement.getCellExpandAttr() != null) {
                if (templateCellElement.getCellExpandAttr().getDirection() == CellExpandAttr.LEFT_TO_RIGHT) {
                    return false; //存在向下扩展
                }
            }

            // Any widget on any cell rules the sheet out, whatever its type.
            if (templateCellElement.getWidget() != null) {
                return false; //存在控件!
            }
        }

        return true;
    }

    /*
     * 外观上是否选中了居中显示，未设置时为true
     */
    public static boolean isWebPageViewAtCenter(ReportWebAttr report) {
        // Defaults to true when neither the report nor the global settings have a WebPage.
        WebPage webPage = getWebPageFromReportOrGlobal(report);

        return webPage == null ? true : webPage.isViewAtCenter();
    }

    /*
     * 外观上选中了输出为图片模式的时候才为true
     */
    public static boolean isWebPagePaintModel(ReportWebAttr report) {
        // Defaults to false when no WebPage is found.
        WebPage webPage = getWebPageFromReportOrGlobal(report);

        return webPage == null ? false : webPage.isShowAsImage();
    }

    /*
     * 针对轻量级的表格绘制时，是否使用td的背景色，作为性能的优化选项
     */
    public static boolean isWebPageTDHeavy(ReportWebAttr report) {
        // Defaults to false when no WebPage is found.
        WebPage webPage = getWebPageFromReportOrGlobal(report);

        return webPage == null ? false : webPage.isTDHeavy();
    }

    private static WebPage getWebPageFromReportOrGlobal(ReportWebAttr report) {
        // Prefers the given attribute's WebPage, then the global attribute's WebPage, and returns
        // null when neither exists. The global attribute is fetched again for each check.
        if (report != null && report.getWebPage() != null) {
            return report.getWebPage();
        } else if (ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class) != null
                && ((ReportWebAttr) ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class)).getWebPage() != null) {
            return ((ReportWebAttr) ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class)).getWebPage();
        } else {
            return null;
        }
    }

    /**
     * Orientation 1 swaps the sides. For example, a 210x297 paper reports width 297 in that case
     * and 210 otherwise.
     */
    public static UNIT getPaperWidth(PaperSettingProvider paperSetting) {
        if (paperSetting != null) {
            PaperSize size = paperSetting.getPaperSize();

            // 横向时宽高互换
            if (paperSetting.getOrientation() == 1) {
                return size.getHeight();
            } else {
                return size.getWidth();
            }
        }

        // A null setting gives zero width; getPaperHeight below does the same for height.
        return com.fr.stable.unit.UNIT.ZERO;
    }

    public static UNIT getPaperHeight(PaperSettingProvider paperSetting) {
        if (paperSetting != null) {
            PaperSize size = paperSetting.getPaperSize();

            // 横向时宽高互换
            if (paperSetting.getOrientation() == 1) {
                return size.getWidth();
            } else {
                return size.getHeight();
            }
        }

        return com.fr.stable.unit.UNIT.ZERO;
    }

    /* 将TableData转化Flexgrid
     */
    public static com.fr.json.JSONObject tableDataToFlexgridObject4WebPreview(TableData tableData, int  max_rows) throws Exception {
        // Builds the rows as an HTML table with class frflex, and column definitions as JSON. Both
        // go into one object under colModel and content.
        Tag t = new Tag("table");
        t.cls("frflex");
        JSONArray fields = new JSONArray();
        if (tableData != null) { // 检查数据正确性
            DataModel dm = null;
            try {
                // Copies at most max_rows rows into an embedded table before building the model,
                // and the loop below applies the same limit again.
                dm = EmbeddedTableData.embedify(tableData, null, max_rows).createDataModel(null);
                int colCount = dm.getColumnCount();
                for (int i = 0; i < colCount; i++) {
                    JSONObject field = new JSONObject();
                    String name = dm.getColumnName(i);
                    // Every column gets the same display settings: its name for display and name,
                    // sortable, centred, and width 100.
                    field.put("display",name).put("name", name).put("sortable", "true").put("align", "center").put("width", 100);
                    fields.put(field);
                }
                Tag tr = new Tag("tr");
                int rowCount = dm.getRowCount();
                // A row count of 0 gives a table with no rows, but the column model is still
                // returned.
                for (int i = 0; i < rowCount && i < max_rows; i++) {// 最多只预览 max_rows 行数据
                    tr = new Tag("tr"); // 每行一个tr
                    for (int j = 0; j < colCount; j++) {
                        Tag td = new Tag("td");
                        Object cellValue = dm.getValueAt(i, j);
                        // A null cell becomes an empty td, and any other value is written with
                        // toString.
                        td.sub(cellValue == null ? "" : cellValue.toString());
                        tr.sub(td);
                    }
                    t.sub(tr);
                }

            } catch (TableDataException te) {
                // On a data error the column model is replaced by a single error column and a row
                // holding the message is appended. Rows added before the failure stay in the
                // table.
                fields = getFlexgridPreviewErrorTitle();
                t.sub("<tr><td>get data error:" + te.getMessage() + "</td></tr>");
                FRContext.getLogger().error(te.getMessage(), te);
            } catch (Exception e) {
                fields = getFlexgridPreviewErrorTitle();
                t.sub("<tr><td>" + e.getMessage()+ "</td></tr>");
                FRContext.getLogger().error(e.getMessage(), e);//打印日志
            } finally {
                // The model is released whether the build succeeded or failed, but only if it was
                // created.
                if(dm != null){
                    dm.release();
                }
            }
            com.fr.json.JSONObject flexObj = new  com.fr.json.JSONObject();
            flexObj.put("colModel", fields);
            flexObj.put("content", t.toHtml());
            return flexObj;
        } else {
            // A null table data is thrown as an error rather than returned as an error object.
            throw new Exception("tabledata is null");
        }
    }

    /**
     * Builds the single-column header used when the preview fails: one centred column named error,
     * width 420.
     */
    public static JSONArray getFlexgridPreviewErrorTitle() throws JSONException {
        return new JSONArray().put(new JSONObject().put("display", "error").put("name", "error").put("align", "center").put("width", 420));
    }

    public static List recalculate(Report report, Calculator calculator, Map map,
                                   Iterator iterator) {
        // Uses the non-transferring mode, so already executed formulas are skipped.
        return recalculate(report, calculator, map, iterator, false);
    }


    /**
     * 重新计算
     *
     * @param iterator 需要重新计算的单元格
     */
    public static List recalculate(Report report, Calculator calculator, Map map,
                                   Iterator iterator, boolean reTransfer) {
        // The map is exposed to formulas as a parameter namespace for the whole pass, and it is
        // removed after the loop.
        ParameterMapNameSpace mns = ParameterMapNameSpace.create(map);
        calculator.pushNameSpace(mns);

        // Fresh lists are set for each run, and resetResultFormulaState clears formula state at
        // the end.
        calculator.setAttribute(ScriptUtils.REC_CE_LIST, new LinkedList());
        calculator.setAttribute(ScriptUtils.RES_FM_LIST, new ArrayList());

        calculator.pushNameSpace(ScriptUtils.SIMPLE_CELL_NAMESPACE);

        ResultCellElement ce = null;
        Object value = null;
        ResultFormula rf = null;

        List result = new ArrayList();
        while (iterator.hasNext()) {
            ce = (ResultCellElement) iterator.next();
            value = ce.getValue();

            // Only cells whose value is a ResultFormula are processed; every other cell is
            // skipped.
            if (value instanceof ResultFormula) {//ResultFormula才进行计算
                rf = (ResultFormula) value;
                if (reTransfer) { //  需要重新转义
                    //进行转义，先删除cell命名空间
                    calculator.removeNameSpace(ScriptUtils.SIMPLE_CELL_NAMESPACE);
                    String newCnt = calculator.exStatement(ColumnRow.valueOf(ce.getColumn(), ce.getRow()),
                            ((ResultFormula) value).getContent());
                    calculator.pushNameSpace(ScriptUtils.SIMPLE_CELL_NAMESPACE);
                    rf.setTransferContent(newCnt);
                    // In transfer mode every formula cell is added to the result and is always
                    // executed, even if it ran before.
                    result.add(ce);
                } else {
                    // Without transfer, a formula already marked executed is skipped, so each
                    // formula runs at most once per pass.
                    if (rf.isExecuted()) {
                        continue;
                    } //避免重复执行
                }
                // The formula is marked executed only after it runs, so a later cell that reaches
                // it in this pass skips it.
                ScriptUtils.executeCellElementResultFormula(calculator, rf, report, report.getBook(),
                        ce, true);
                rf.setExecuted();
                /*
                    只有计算到死循环(StackOverflowError)的时候,才进行报错提示.
                 */
                try {
                    // Adds the cells refreshed through this cell's formula relations to the
                    // result. An endless chain of relations ends in StackOverflowError, which is
                    // logged with the cell and does not stop the loop.
                    dealLinkCells(report, result, ce, value, map);
                } catch (StackOverflowError css) {
                    //捕获死循环导致的StackOverflowError
                    FRContext.getLogger().error("Death Cycle: " + ce);
                }
            }
        }
        // The namespaces come off the calculator in this order after the loop, whether or not any
        // cell was processed.
        calculator.removeNameSpace(mns);

        //恢复到刚开始状态
        calculator.removeNameSpace(ScriptUtils.SIMPLE_CELL_NAMESPACE);
        ScriptUtils.resetResultFormulaState(calculator);
        return result;
    }

    /**
     * 处理关联单元格的数据刷新
     *
     * @param result      需要刷新的单元格的list
     * @param resultCell  当前要刷新的单元格
     * @param fCellValue  当前要刷新的单元格的ResultFormula
     * @param parameterMap 参数Map
     */
    private static void dealLinkCells(Report report, List result, ResultCellElement resultCell, Object fCellValue, Map parameterMap) {
        // Does nothing unless the report is a CalculatableResWorkSheet, since only that type holds
        // formula relations.
        if (report instanceof CalculatableResWorkSheet) {
            CalculatableResWorkSheet cws = (CalculatableResWorkSheet) report;
            ColumnRow cr = ColumnRow.valueOf(resultCell.getColumn(), resultCell.getRow());
            CellFormulaRelation cf = cws.getFormulaRelation(cr);
            // Any exception during the lookup or the value change is caught and dropped, so result
            // keeps only what was added before it.
            try {
                if (cf != null) {
                    Set tempSet = cf.getRelatedCells();
                    // The change is fired only when the relation exists and has at least one
                    // related cell.
                    if (tempSet != null && !tempSet.isEmpty()) {
                        List fromCells = cws.fireCellValueChange(cr, parameterMap);
                        // The cells that fireCellValueChange returns are appended, so a cell can
                        // appear more than once when several changes reach it.
                        result.addAll(fromCells);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

}
