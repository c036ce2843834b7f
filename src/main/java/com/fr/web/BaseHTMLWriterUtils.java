package com.fr.web;

import com.fr.base.Base64;
import com.fr.base.background.ColorBackground;
import com.fr.general.Background;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Backgrounds and pictures as HTML: a colour as a CSS colour, anything else painted into a PNG
 * that the page carries inline as a data URL.
 */
public class BaseHTMLWriterUtils {

    /** The side in pixels of the tile a browser background is painted on. */
    private static final int BACKGROUND_TILE = 256;

    private BaseHTMLWriterUtils() {
    }

    /**
     * Writes the background onto the tag, painted to the given size; fixed keeps a picture in place
     * while the page scrolls.
     */
    public static void writeBackground(Tag tag, Background background, Dimension size, boolean fixed, Repository repo) {
        // Only a colour is written as CSS; every other background is painted into a picture.
        if (background instanceof ColorBackground) {
            Color color = ((ColorBackground) background).getColor();
            // A colour background without a colour writes nothing, so the tag keeps its own
            // background.
            if (color != null) {
                tag.css("background-color", toCSSColor(color));
            }
            return;
        }
        String url = backgroundURL(background, size);
        if (url != null) {
            // The picture is painted at the tag's full size, so one copy covers the tag and
            // repeating is turned off.
            tag.css("background-image", "url('" + url + "')").css("background-repeat", "no-repeat");
            if (fixed) {
                tag.css("background-attachment", "fixed");
            }
        }
    }

    /**
     * The background for the page script: {"color": "rgb(...)"} for a colour, else {"image": data
     * URL} of a square tile the page repeats; null without a background.
     */
    public static JSONObject jsonBackground(Background background, Repository repo) throws JSONException {
        if (background == null) {
            return null;
        }
        JSONObject jo = new JSONObject();
        if (background instanceof ColorBackground) {
            Color color = ((ColorBackground) background).getColor();
            // Unlike writeBackground, a missing colour still gives "transparent", so the script
            // always finds a colour.
            jo.put("color", color == null ? "transparent" : toCSSColor(color));
        } else {
            jo.put("image", backgroundURL(background, new Dimension(BACKGROUND_TILE, BACKGROUND_TILE)));
        }
        return jo;
    }

    /** An img tag showing the image at the given size. */
    public static Tag createImageTag4RepoWithCheckVml(Image image, Dimension size, Repository repo) {
        Tag img = new Tag("img").attr("src", imageURL(image));
        if (size != null) {
            img.attr("width", String.valueOf(size.width)).attr("height", String.valueOf(size.height));
        }
        return img;
    }

    /** The image as a PNG data URL; null without an image. */
    public static String imageURL(Image image) {
        String data = Base64.encode(image, "png");
        return data == null ? null : "data:image/png;base64," + data;
    }

    public static String toCSSColor(Color color) {
        // A fully transparent colour gives "transparent"; any other alpha is dropped, because
        // rgb() carries none.
        if (color.getAlpha() == 0) {
            return "transparent";
        }
        return "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
    }

    private static String backgroundURL(Background background, Dimension size) {
        // A zero or negative side gives no picture, since BufferedImage refuses such a size.
        if (background == null || size == null || size.width <= 0 || size.height <= 0) {
            return null;
        }
        // ARGB, so the parts the background leaves unpainted stay transparent in the PNG.
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        background.paint(g, new Rectangle2D.Double(0, 0, size.width, size.height));
        g.dispose();
        return imageURL(image);
    }
}
