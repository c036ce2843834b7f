package com.fr.io.exporter;

import com.fr.third.com.lowagie.text.pdf.DefaultFontMapper;
import com.fr.third.com.lowagie.text.pdf.FontMapper;

/**
 * The base of the PDF exporters: the mapping of AWT fonts to PDF fonts, made once per exporter.
 */
public abstract class PDFExporter extends AbstractAppExporter {

    protected FontMapper fontMapper;

    /**
     * Made on the first call; later calls on this exporter return the same mapper.
     */
    protected FontMapper prepareFontMapper() {
        if (fontMapper == null) {
            fontMapper = new DefaultFontMapper();
        }
        return fontMapper;
    }
}
