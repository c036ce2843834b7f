package com.fr.base;

import com.fr.general.RegistEditionException;
import com.fr.general.VT4FR;
import com.fr.stable.StableUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The offline data-entry page. It belongs to the offline package, which the licence must cover.
 */
public class OfflineUtils {

    /** The keys of each sheet's entry in the offline page's config. */
    public static final String HTML = "html";
    public static final String BASE_CELLS = "baseCells";
    public static final String RESULT_CELLS = "resultCells";
    public static final String DEPEND_ON_WHO = "dependOnWho";
    public static final String WHO_DEPEND_ON = "whoDependOn";
    public static final String COL_ARRAY = "colArray";
    public static final String ROW_ARRAY = "rowArray";
    public static final String ORI_INS_ROW_ARR = "oriInsRowArr";
    public static final String DELETED_ROWS = "deletedRows";
    public static final String VERIFY = "verify";

    private OfflineUtils() {
    }

    /** Refuses with RegistEditionException: no licence covers the offline package. */
    public static void offlineWrite(HttpServletRequest req, HttpServletResponse res, PrintWriter writer, String sessionScript) throws Exception {
        // Both are needed: a valid licence that also includes offline writing. Without either, the
        // exception carries the offline-write feature. When both hold, this method writes nothing
        // itself.
        if (!(VT4FR.isLicAvailable(StableUtils.getBytes()) && VT4FR.OFFLINE_WRITE.support())) {
            throw new RegistEditionException(VT4FR.OFFLINE_WRITE);
        }
    }
}
