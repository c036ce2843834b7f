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

    private OfflineUtils() {
    }

    /** Refuses with RegistEditionException: no licence covers the offline package. */
    public static void offlineWrite(HttpServletRequest req, HttpServletResponse res, PrintWriter writer, String sessionScript) throws Exception {
        if (!(VT4FR.isLicAvailable(StableUtils.getBytes()) && VT4FR.OFFLINE_WRITE.support())) {
            throw new RegistEditionException(VT4FR.OFFLINE_WRITE);
        }
    }
}
