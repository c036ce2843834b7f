package com.fr.base;

import com.fr.web.Browser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The toolbar icons: one all-in-one image, served as servletURL?op=toolbar_icon&id=toolbar-image.png,
 * and the style sheet that shows each button's part of it.
 */
public class IconManager {

    private static final String IMAGE = "/com/fr/web/images/toolbar-image.png";
    private static final String CSS = "/com/fr/web/core/css/toolbar-icon.css";
    /**
     * Created once, when the class loads.
     */
    private static final IconManager INSTANCE = new IconManager();

    public static IconManager getIconManager() {
        return INSTANCE;
    }

    /** The icons' style sheet, pointing at the image served under the servlet's path; the same for every browser. */
    public String getCssFile(String servletURL, Browser browser) throws IOException {
        Map map = new HashMap();
        map.put("servletURL", servletURL);
        // Rendered on every call, with the servlet's path under the name "servletURL".
        return TemplateUtils.renderTemplate(CSS, map);
    }

    /** The bytes of the all-in-one image, the same under every servlet path. */
    public byte[] getAllInOneImageBytes(String servletURL) throws IOException {
        InputStream in = BaseUtils.readResource(IMAGE);
        try {
            // Read afresh on every call. The stream is closed even when reading fails.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
