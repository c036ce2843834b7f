package com.fr.web.data;

import com.fr.report.cell.FloatElement;
import com.fr.report.report.ECReport;
import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;

import java.util.Iterator;

/**
 * Parts of a data-entry sheet's HTML besides its cells.
 */
public class DataAction {

    private DataAction() {
    }

    /**
     * Each floating element of the report as a div placed at its own position on the body,
     * width x height pixels; floats that start outside the body are left out.
     */
    public static void dealWithFloatItems(ECReport report, Repository repo, int width, int height, Tag bodyTag) {
        // The resolution is read once and used for every float.
        int dpi = repo.getResolution();
        Iterator it = report.floatIterator();
        while (it.hasNext()) {
            FloatElement fe = (FloatElement) it.next();
            int left = fe.getLeftDistance().toPixI(dpi);
            int top = fe.getTopDistance().toPixI(dpi);
            // Only the start point is checked; a float that starts inside but runs past the body
            // is clipped by overflow hidden.
            if (left >= width || top >= height) {
                continue;
            }
            // The div carries the float's size, so its content is cut to that box.
            bodyTag.sub(new Tag("div").attr("name", fe.getName()).css("overflow", "hidden").css("position", "absolute")
                    .css("left", left + "px").css("top", top + "px")
                    .css("width", fe.getWidth().toPixI(dpi) + "px").css("height", fe.getHeight().toPixI(dpi) + "px")
                    .sub(fe.toTag(repo)));
        }
    }

    /**
     * The hidden holder the page's editors are put in while a cell is edited.
     */
    public static void __write_editor__with_EditComp(Tag sheetTag, Repository repo) {
        // Hidden and absolutely placed, so the holder takes no space in the sheet until an editor
        // is shown.
        sheetTag.sub(new Tag("div").cls("fr-write-editor").css("position", "absolute").css("display", "none"));
    }
}
