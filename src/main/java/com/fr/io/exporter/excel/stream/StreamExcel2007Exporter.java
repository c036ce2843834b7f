package com.fr.io.exporter.excel.stream;

import com.fr.io.exporter.Excel2007Exporter;
import com.fr.page.PaperSettingProvider;

import java.util.List;

/**
 * The xlsx exporter the Excel export hands on to.
 */
public class StreamExcel2007Exporter<T> extends Excel2007Exporter<T> {

    public StreamExcel2007Exporter(List<PaperSettingProvider> paperSettingList) {
        super(paperSettingList);
    }
}
