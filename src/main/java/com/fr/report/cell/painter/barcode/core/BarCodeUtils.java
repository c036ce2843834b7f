/*
 * Turns a barcode attribute and a text into a BarcodeImpl. The attribute's type picks a ZXing
 * format, and ZXing encodes the text with no margin. A linear code is then cut to its first row of
 * modules. The matrix goes to BarcodeImpl with the attribute's bar width, bar height and text
 * flag, and any encoding failure comes out as a BarcodeException.
 */
package com.fr.report.cell.painter.barcode.core;

import com.fr.report.cell.cellattr.BarcodeAttr;
import com.fr.report.cell.painter.barcode.BarcodeException;
import com.fr.report.cell.painter.barcode.BarcodeImpl;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes text as the barcode of a barcode attribute.
 */
public class BarCodeUtils {

    private BarCodeUtils() {
    }

    /**
     * Null or empty content is refused before any encoding. An unknown type fails in formatOf,
     * also before the writer runs.
     */
    public static BarcodeImpl getBarcodeImpl(BarcodeAttr attr, String content) throws BarcodeException {
        if (content == null || content.length() == 0) {
            throw new BarcodeException("no text to encode");
        }
        BarcodeFormat format = formatOf(attr.getType());
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // Margin 0 drops the quiet zone ZXing would add around the code, so the matrix holds only
        // the code's modules.
        hints.put(EncodeHintType.MARGIN, 0);
        try {
            // Width and height 0 ask for the code's own size: one pixel per module.
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, 0, 0, hints);
            // Of the four formats only QR is two-dimensional.
            if (format != BarcodeFormat.QR_CODE) {
                matrix = firstRow(matrix);
            }
            return new BarcodeImpl(matrix, content, attr.getBarWidth(), attr.getBarHeight(), attr.isDrawingText());
        } catch (WriterException e) {
            throw new BarcodeException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new BarcodeException(e.getMessage(), e);
        }
    }

    private static BarcodeFormat formatOf(int type) throws BarcodeException {
        switch (type) {
            case BarcodeAttr.CODE128:
                return BarcodeFormat.CODE_128;
            case BarcodeAttr.CODE39:
                return BarcodeFormat.CODE_39;
            case BarcodeAttr.EAN13:
                return BarcodeFormat.EAN_13;
            case BarcodeAttr.QRCODE:
                return BarcodeFormat.QR_CODE;
            default:
                throw new BarcodeException("unknown barcode type " + type);
        }
    }

    /**
     * A linear code's modules, one row.
     */
    private static BitMatrix firstRow(BitMatrix matrix) {
        BitMatrix row = new BitMatrix(matrix.getWidth(), 1);
        for (int x = 0; x < matrix.getWidth(); x++) {
            if (matrix.get(x, 0)) {
                row.set(x, 0);
            }
        }
        return row;
    }
}
