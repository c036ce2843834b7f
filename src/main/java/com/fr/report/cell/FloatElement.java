/*
 * Describes one floating report element: an object placed at a free position in a report block,
 * with a size, a style, optional hyperlinks and per-role visibility rules, holding a chart
 * painter, other painter, formula or image as its value. Position and size are stored as FU
 * values, and each setter turns other units into FU. For web output, toJSONObject, toTag and
 * toFrozenTag convert the geometry to pixels at the repository resolution. They send chart
 * painters to the chart API plus a separately painted border image, and draw any other value into
 * one bitmap. readXML and writeXML persist the element as XML, and readObject and writeObject
 * hand-serialize the transient value.
 */
package com.fr.report.cell;

import com.fr.base.Base64;
import com.fr.base.BaseUtils;
import com.fr.base.Formula;
import com.fr.base.GraphHelper;
import com.fr.base.Painter;
import com.fr.base.Style;
import com.fr.base.background.ColorBackground;
import com.fr.base.background.ImageSerializable;
import com.fr.base.chart.BaseChartPainter;
import com.fr.general.ComparatorUtils;
import com.fr.general.xml.GeneralXMLTools;
import com.fr.js.JavaScriptXMLUtils;
import com.fr.js.NameJavaScriptGroup;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.privilege.finegrain.FloatPrivilegeControl;
import com.fr.report.cellcase.CellElementCaseGetter;
import com.fr.report.core.PaintUtils;
import com.fr.stable.CoreGraphHelper;
import com.fr.stable.html.Tag;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.OLDPIX;
import com.fr.stable.unit.PT;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;
import com.fr.web.core.utils.ReportHTMLWriterUtils;
import com.fr.xml.ReportXMLUtils;
import com.fr.xml.SynchronizedStyleList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**
 * <p/>
 * 悬浮元素
 */
public class FloatElement implements Elem, XMLReadable, Cloneable, Serializable {
    private static final int BORDER_GAP = 5;
    /**
     * 图片元素默认使用的透明白色背景
     */
    private static final Color IMAGE_DERIVE_BACKGROUND = new Color(255, 255, 255, 0);
    /**
     * Shared by every instance; the constructor and readXML (when a name attribute is missing)
     * take the next number from it to build default names.
     */
    private static int index = 0;
    private String name = "";        //悬浮元素名
    private FU leftDistance = FU.ZERO;
    private FU topDistance = FU.ZERO;

    private FU leftDistance_inClippedPage = FU.ZERO;//悬浮在分页预览下的元素离左边的距离
    private FU topDistance_inClippedPage = FU.ZERO;//悬浮在分页预览下的元素离顶边的距离

    private FU width = FU.getInstance(3810000L);                //宽度
    private FU height = FU.getInstance(3810000L);

    /**
     * Transient because default serialization cannot carry every value type; writeObject and
     * readObject write and read it as one extra stream object.
     */
    private transient Object value = null;  //对象:Painter or Formula

    /**
     * Stays null until getStyle builds a default or setStyle assigns one; writeXML, toTag and
     * clone read this field directly, so they see null where getStyle would not.
     */
    private Style style = null;

    //用户可以添加相应的链接
    private NameJavaScriptGroup nameHyperlinkGroup = null;

    /**
     * Created lazily by getFloatPrivilegeControl, so callers going through the getter never get
     * null.
     */
    private FloatPrivilegeControl floatPrivilegeControl;

    public FloatElement() {
        this("");
    }

    /**
     * 构造悬浮元素
     *
     * @param value 值
     */
    public FloatElement(Object value) {
        // Default geometry: origin at zero, 100 by 100 in OLDPIX units, converted to FU by the
        // UNIT setters.
        this(FU.getInstance(0L), FU.getInstance(0L), new OLDPIX(100f), new OLDPIX(100f), value);
    }

    /*构造悬浮元素
     * @param leftUnit 离左边的距离
     * @param topUnit 离顶边的距离
     * @param widthUnit 宽度
     * @param heightUnit 高度
     * @param value 值
     */
    public FloatElement(UNIT leftUnit, UNIT topUnit, UNIT widthUnit, UNIT heightUnit,
                        Object value) {
        // The name is taken before the setters run, so even a constructor that throws on a null
        // unit has already used up a counter number.
        this.name = "Float" + (index++);//初始化名字为Float0,Float1...
        setLeftDistance(leftUnit);
        setTopDistance(topUnit);
        setWidth(widthUnit);
        setHeight(heightUnit);
        setValue(value);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FU getLeftDistance() {
        return leftDistance;
    }

    public void setLeftDistance(UNIT leftDistance) {
        if (leftDistance == null) {
            throw new NullPointerException("leftDistance can not be null!");
        }

        // Converts to FU once at assignment, so the stored value no longer depends on the caller's
        // unit object.
        this.leftDistance = FU.getInstance(leftDistance.toFU());
    }

    /**
     * 悬浮元素在报表块内的横向坐标.
     *
     * @param leftDistance 横向坐标
     */
    public void setLeftDistance(FU leftDistance) {
        if (leftDistance == null) {
            throw new NullPointerException("leftDistance can not be null!");
        }
        this.leftDistance = leftDistance;
    }

    public FU getTopDistance() {
        return topDistance;
    }

    public void setTopDistance(UNIT topDistance) {
        if (topDistance == null) {
            throw new NullPointerException("topDistance can not be null!");
        }
        this.topDistance = FU.getInstance(topDistance.toFU());
    }

    public void setTopDistance(FU topDistance) {
        if (topDistance == null) {
            throw new NullPointerException("topDistance can not be null!");
        }
        this.topDistance = topDistance;
    }

    /* 分页预览下的距离为0时, 使用普通的距离 */
    public FU getLeftDistance_inClippedPage() {
        // A stored zero means no page-preview position was set, so the normal distance is used
        // instead; an element really placed at zero in page preview falls back the same way.
        if (leftDistance_inClippedPage.toFU() == 0) {
            return leftDistance;
        } else {
            return leftDistance_inClippedPage;
        }
    }

    /**
     * Unlike the other position setters, this one and the top variant do not reject null; a null
     * stored here makes the getter throw when it calls toFU.
     */
    public void setLeftDistance_inClippedPage(FU leftDistance_inClippedPage) {
        this.leftDistance_inClippedPage = leftDistance_inClippedPage;
    }

    public FU getTopDistance_inClippedPage() {
        if (topDistance_inClippedPage.toFU() == 0) {
            return topDistance;
        } else {
            return topDistance_inClippedPage;
        }
    }

    public void setTopDistance_inClippedPage(FU topDistance_inClippedPage) {
        this.topDistance_inClippedPage = topDistance_inClippedPage;
    }

    public FU getWidth() {
        return width;
    }

    public void setWidth(UNIT width) {
        if (width == null) {
            throw new NullPointerException("width can not be null!");
        }
        this.width = FU.getInstance(width.toFU());
    }

    public void setWidth(FU width) {
        if (width == null) {
            throw new NullPointerException("width can not be null!");
        }
        this.width = width;
    }

    public FU getHeight() {
        return height;
    }

    public void setHeight(UNIT height) {
        if (height == null) {
            throw new NullPointerException("height can not be null!");
        }
        this.height = FU.getInstance(height.toFU());
    }

    public void setHeight(FU height) {
        if (height == null) {
            throw new NullPointerException("height can not be null!");
        }
        this.height = height;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Style getStyle() {
        // The default is built once, on first use. The background is transparent white if the
        // value is an Image at that moment and opaque white otherwise, and a later setValue does
        // not change the cached style.
        if (this.style == null) {
            this.style = Style.getInstance();
            style = style.deriveBackground(ColorBackground.getInstance(
                    value instanceof Image ? IMAGE_DERIVE_BACKGROUND : Color.WHITE));
        }
        return this.style;
    }

    public FloatPrivilegeControl getFloatPrivilegeControl() {
        if (floatPrivilegeControl == null) {
            floatPrivilegeControl = new FloatPrivilegeControl();
        }
        return floatPrivilegeControl;
    }

    public void setFloatPrivilegeControl(FloatPrivilegeControl floatPrivilegeControl) {
        this.floatPrivilegeControl = floatPrivilegeControl;
    }

    public boolean isDoneAuthority(String roleName) {
        // A null role is reported as false without creating the privilege control.
        if (roleName == null) {
            return false;
        }
        // Returns whatever checkInvisible reports for the role; this getter call creates an empty
        // control if none exists.
        return getFloatPrivilegeControl().checkInvisible(roleName);
    }

    /**
     * 检查 roleName 是否拥有新值的权限
     **/
    @Override
    public boolean isDoneNewValueAuthority(String roleName) {
        return false;
    }

    public void changeAuthorityState(String role, boolean action) {
        if (role == null) {
            return;
        }
        // action true takes the role out of the invisible set, and false puts it in.
        if (action) {
            getFloatPrivilegeControl().removeInvisibleRole(role);
        } else {
            getFloatPrivilegeControl().addInvisibleRole(role);
        }
    }

    /**
     * 更改 roleName 的可编辑权限
     **/

    @Override
    public void changeNewValueAuthorityState(String roleName, boolean hasAuthority, Object classTest) {

    }

    public void cleanAuthority(String role) {
        if (role == null) {
            return;
        }
        // Removal is done only when checkInvisible reports the role, so an unknown role leaves the
        // control untouched.
        if (getFloatPrivilegeControl().checkInvisible(role)) {
            getFloatPrivilegeControl().removeInvisibleRole(role);
        }
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public NameJavaScriptGroup getNameHyperlinkGroup() {
        return nameHyperlinkGroup;
    }

    public void setNameHyperlinkGroup(NameJavaScriptGroup nameHyperlinkGroup) {
        this.nameHyperlinkGroup = nameHyperlinkGroup;
    }

    public JSONObject toJSONObject(Repository arg) throws JSONException {
        // Pixel size at the repository resolution; the same ints are sent as width and height and
        // used to size the chart config and the rendered images.
        final int width = getWidth().toPixI(arg.getResolution());
        final int height = getHeight().toPixI(arg.getResolution());
        JSONObject jo = new JSONObject();

        // 添加超级链接
        writeHyperlink(arg, jo);

        // 写入宽高
        writeWidthAndHeight(jo, width, height);

        // 写入上左距离
        writeTopAndLeftDistance(jo, arg);

        // Charts go to the client as a JSON config for live drawing, and the background and
        // borders are sent separately as a PNG. Any other value is fully rasterized by
        // createFloatPainter into a single PNG under "image".
        if (value instanceof BaseChartPainter) {
            jo.put("chart", ((BaseChartPainter) value).createJSONConfig(null, arg, width, height));
            jo.put("background", Base64.encode(paint4FloatBackBorder(width, height, arg.getResolution()), "png"));
        } else {
            jo.put("image", com.fr.base.Base64.encode(createFloatPainter(arg, width, height), "png"));
        }
        return jo;
    }



    /**
     * 写入超链
     *
     * @param arg 仓库
     * @param jo  数据对象
     * @throws JSONException 异常
     */
    private void writeHyperlink(Repository arg, JSONObject jo) throws JSONException {
        NameJavaScriptGroup nameJavaScriptGroup = getNameHyperlinkGroup();
        if (nameJavaScriptGroup == null) {
            return;
        }
        // putOpt is used, so a null link from createJSLink leaves the key out instead of failing.
        jo.putOpt("hyperlink", BaseUtils.createJSLink(nameJavaScriptGroup, arg));
    }

    /**
     * 写入宽高
     *
     * @param jo     数据对象
     * @param width  对象宽度
     * @param height 对象高度
     * @throws JSONException 异常
     */
    private void writeWidthAndHeight(JSONObject jo, int width, int height) throws JSONException {
        jo.put("width", width);
        jo.put("height", height);
    }

    /**
     * 写入上左距离
     *
     * @param jo  数据对象
     * @param arg 仓库
     * @throws JSONException 异常
     */
    private void writeTopAndLeftDistance(JSONObject jo, Repository arg) throws JSONException {
        // Uses the page-preview positions, which fall back to the normal distances when their
        // stored value is zero.
        int topDistance = getTopDistance_inClippedPage().toPixI(arg.getResolution());
        int leftDistance = getLeftDistance_inClippedPage().toPixI(arg.getResolution());
        jo.put("top", topDistance);
        jo.put("left", leftDistance);
    }

    public Tag toTag(Repository arg) {
        int width = getWidth().toPixI(arg.getResolution());
        int height = getHeight().toPixI(arg.getResolution());
        Tag td = null;
        // A chart becomes a table holding an absolutely positioned div, which carries the border
        // image as its background, and a row whose cell receives the painted chart. The table, not
        // the cell, is returned. The style field is passed directly, so it may still be null here.
        if (getValue() instanceof BaseChartPainter) {
            td = new Tag("td");
            Tag div = new Tag("div").css("width", width + "px").css("height", height + "px").css("border", "0").sub(" ")
                                    .css("position", "absolute");
            Tag table = new Tag("table").cls("x-float-chart-table");
            table.sub(div);
            table.sub(new Tag("tr").sub(td));
            PaintUtils.paintTag((BaseChartPainter) getValue(), arg, width, height, style, td);
            ReportHTMLWriterUtils.writeTagBackground(div, paint4FloatBackBorder(width, height, arg.getResolution()), arg);
            td = table;
        } else {
            // Non-chart values are drawn into one bitmap and shown as the background of a
            // fixed-size div; the single space keeps the div from being empty.
            BufferedImage image = createFloatPainter(arg, width, height);
            td = new Tag("div").css("width", width + "px").css("height", height + "px").css("border", "0").sub(" ");
            ReportHTMLWriterUtils.writeTagBackground(td, image, arg);
        }
        return td;
    }

    private BufferedImage createFloatPainter(Repository arg, int width, int height) {
        // Drawing order matters: background first, then the value, then the border last so it sits
        // on top of the content. The value is given width-1 by height-1, so it stays inside the
        // image bounds.
        BufferedImage image = CoreGraphHelper.createBufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = image.createGraphics();
        g.setPaint(Color.white);
        Style.paintBackground(g, getStyle(), width, height);
        PaintUtils.paintFloatElement(g, this, width - 1, height - 1, arg.getResolution());
        Style.paintBorder(g, getStyle(), width, height);
        image.flush();
        g.dispose();
        return image;
    }

    public Tag toFrozenTag(Repository arg) {
        int width = getWidth().toPixI(arg.getResolution());
        int height = getHeight().toPixI(arg.getResolution());
        Tag td = null;
        // Same chart layout as toTag but without the absolutely positioned div; the border image
        // goes onto the table itself.
        if (getValue() instanceof BaseChartPainter) {
            td = new Tag("td");
            Tag div = new Tag("table").cls("x-float-chart-table").sub(new Tag("tr").sub(td));
            PaintUtils.paintTag((BaseChartPainter) getValue(), arg, width, height, style, td);
            ReportHTMLWriterUtils.writeTagBackground(div, paint4FloatBackBorder(width, height, arg.getResolution()), arg);
            td = div;
        } else {
            // Here the value is cast straight to BufferedImage instead of being painted, so any
            // non-chart value that is not a BufferedImage raises ClassCastException.
            BufferedImage image = (BufferedImage) getValue();
            td = new Tag("div").css("width", width + "px").css("height", height + "px").css("border", "0").sub(" ");
            ReportHTMLWriterUtils.writeTagBackground(td, image, arg);
        }

        return td;
    }

    //CHECKSTYLE:OFF
    private Image paint4FloatBackBorder(int width, int height, int resolution) {
        Style style = getStyle();

        // Each border's line size is converted from points to pixels at the given resolution.
        // bottomWidth holds the bottom border's thickness despite its name.
        double leftBorderPX = PT.pt2pix(GraphHelper.getLineStyleSize(style.getBorderLeft()), resolution);
        double leftWidth = leftBorderPX;
        double rightBorderPX = PT.pt2pix(GraphHelper.getLineStyleSize(style.getBorderRight()), resolution);
        double rightWidth = rightBorderPX;
        double topBorderPX = PT.pt2pix(GraphHelper.getLineStyleSize(style.getBorderTop()), resolution);
        double topHeight = topBorderPX;
        double bottomBorderPX = PT.pt2pix(GraphHelper.getLineStyleSize(style.getBorderBottom()), resolution);
        double bottomWidth = bottomBorderPX;

        // Only the width grows by the side borders: with width 200 and left and right borders of 2
        // px each, the image is 204 px wide, while its height stays at the given height.
        int borderImageWidth = (int) (width + leftWidth + rightWidth);


        BufferedImage image = CoreGraphHelper.createBufferedImage(borderImageWidth, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = image.createGraphics();
        g.setPaint(Color.white);
        Style.paintBackground(g, getStyle(), width, height);

        // A border style of 0 means no border on that side. Each line is offset by half its
        // thickness so the whole stroke falls inside the image; a 2 px top border is drawn along y
        // = 1.
        if (style.getBorderTop() != 0) {
            g.setPaint(style.getBorderTopColor());
            GraphHelper.drawLine(g, 0, 0 + topHeight / 2, width + rightWidth, 0 + topHeight / 2, style.getBorderTop());
        }
        if (style.getBorderLeft() != 0) {
            g.setPaint(style.getBorderLeftColor());
            GraphHelper.drawLine(g, 0 + leftWidth / 2, 0 + leftWidth, 0 + leftWidth / 2, height + bottomWidth, style.getBorderLeft());
        }
        if (style.getBorderBottom() != 0) {
            g.setPaint(style.getBorderBottomColor());
            GraphHelper.drawLine(g, 0 + bottomWidth, height - bottomWidth / 2, width + rightWidth, height - bottomWidth / 2, style.getBorderBottom());
        }
        if (style.getBorderRight() != 0) {
            g.setPaint(style.getBorderRightColor());
            GraphHelper.drawLine(g, width - rightWidth / 2, 0 + rightWidth, width - rightWidth / 2, height, style.getBorderRight());
        }
        g.dispose();
        image.flush();
        return image;
    }

    //CHECKSTYLE:ON

    public void readXML(XMLableReader reader) {
        // Called once per child node; each known tag name fills one part of the element, and
        // unknown tags are ignored.
        if (reader.isChildNode()) {
            String tagName = reader.getTagName();
            if ("FloatElementName".equals(tagName)) {
                this.setName(reader.getAttrAsString("name", "Float" + (index++)));
            } else if ("PrivilegeControl".equals(tagName)) {
                FloatPrivilegeControl privilege = new FloatPrivilegeControl();
                reader.readXMLObject(privilege);
                this.setFloatPrivilegeControl(privilege);
            } else if ("Location".equals(tagName)) {
                // Older files store OLDPIX integers, newer ones raw FU longs, so the version
                // decides how the same attributes are read.
                if (!reader.getXMLVersion().isAfterREPORT_REFECT_FOR65_4_XML_VERSION()) {
                    this.setLeftDistance(new OLDPIX(reader.getAttrAsInt("leftDistance", 0)));
                    this.setTopDistance(new OLDPIX(reader.getAttrAsInt("topDistance", 0)));
                    this.setWidth(new OLDPIX(reader.getAttrAsInt("width", 0)));
                    this.setHeight(new OLDPIX(reader.getAttrAsInt("height", 0)));
                } else {
                    this.setLeftDistance(FU.getInstance(reader.getAttrAsLong("leftDistance", 0l)));
                    this.setTopDistance(FU.getInstance(reader.getAttrAsLong("topDistance", 0l)));
                    this.setWidth(FU.getInstance(reader.getAttrAsLong("width", 0l)));
                    this.setHeight(FU.getInstance(reader.getAttrAsLong("height", 0l)));
                }

                // Files older than that version placed the element relative to a cell. The cell
                // offset is added after the distances above are set, so the stored distance
                // becomes an offset from that cell's corner.
                if (!reader.getXMLVersion().isAfterREMOVE_COLUMN_ROW_FROM_FLOATELEMENT()) {
                    comb655FloatRowColumnValue(reader);
                }
            } else if (tagName.equals("Style")) {
                String index = null;
                // Only the index is recorded here; the element is registered in the shared style
                // list under that number so its style can be assigned once the list is resolved. A
                // non-numeric index throws NumberFormatException.
                if ((index = reader.getAttrAsString("index", null)) != null) {
                    SynchronizedStyleList.getSynchronizedStyleList().put(Integer.parseInt(index), this);
                }
            } else if (isNameJavaScript(tagName)) {
                NameJavaScriptGroup nameJavaScriptGroup = new NameJavaScriptGroup();
                reader.readXMLObject(nameJavaScriptGroup);
                this.setNameHyperlinkGroup(nameJavaScriptGroup);
            } else if ("O".equals(tagName) || "Object".equals(tagName)) {
                // Both the short and long tag names carry the serialized value.
                this.setValue(GeneralXMLTools.readObject(reader, true));
            } else if ("Hyperlink".equals(tagName)) {
                // The older single-hyperlink tag is wrapped into a group, so only one hyperlink
                // form is kept afterwards.
                this.setNameHyperlinkGroup(new NameJavaScriptGroup(JavaScriptXMLUtils.readJavaScript(reader)));
            }
        }
    }

    /**
     * 判断标签名是否为超链组的标签
     */
    private boolean isNameJavaScript(String tagName) {
        // Three tag names, presumably from different file versions, are all read as a hyperlink
        // group.
        return ComparatorUtils.equals("NameJavaScriptGroup", tagName) ||
                ComparatorUtils.equals("NameHyperlinks", tagName) ||
                ComparatorUtils.equals("HyperlinkMap", tagName);
    }

    /**
     * Converts an old cell anchor into an absolute offset by adding the widths of every column
     * before it and the heights of every row before it. For column 2 with columns 0 and 1 at 10
     * and 20 FU, 30 FU is added to the left distance. Without a CellElementCaseGetter in the
     * reader context, nothing is added.
     */
    private void comb655FloatRowColumnValue(XMLableReader reader) {
        int col = reader.getAttrAsInt("column", 0);
        int row = reader.getAttrAsInt("row", 0);

        CellElementCaseGetter p = (CellElementCaseGetter) reader
                .getContextAttribute(CellElementCaseGetter.class);
        if (p != null) {
            FU cRef = FU.ZERO;
            FU rRef = FU.ZERO;
            for (int i = 0; i < col; i++) {
                cRef = cRef.add(p.getColumnWidth(i));
            }
            for (int i = 0; i < row; i++) {
                rRef = rRef.add(p.getRowHeight(i));
            }

            this.setLeftDistance(getLeftDistance().add(cRef));
            this.setTopDistance(getTopDistance().add(rRef));
        }

    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("FloatElementName").attr("name", this.getName()).end();
        FloatPrivilegeControl floatPrivilegeControl;
        // getFloatPrivilegeControl never returns null, so a privilege block is always written,
        // even an empty one.
        if ((floatPrivilegeControl = getFloatPrivilegeControl()) != null) {
            floatPrivilegeControl.writeXML(writer);
        }

        // Geometry is always written as FU longs, which matches the newer-version branch of
        // readXML.
        writer.startTAG("Location")

              .attr("leftDistance", getLeftDistance().toFU())
              .attr("topDistance", getTopDistance().toFU())

              .attr("width", getWidth().toFU())
              .attr("height", getHeight().toFU())
              .end();

        GeneralXMLTools.writeObject(writer, this.getValue());

        // The field is tested instead of calling getStyle, so a style that was never set or equals
        // the default is not written.
        if (style != null && !ComparatorUtils.equals(style, Style.DEFAULT_STYLE)) {
            ReportXMLUtils.writeIndexStyle(writer, style);
        }
        if (this.getNameHyperlinkGroup() != null) {
            this.getNameHyperlinkGroup().writeXML(writer);
        }
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException,
            IOException {
        // Must mirror writeObject: default fields first, then exactly one extra object holding the
        // value. A wrapped image is unwrapped back into an Image.
        in.defaultReadObject();
        Object obj = in.readObject();
        if (obj != null) {
            if (obj instanceof ImageSerializable) {
                value = ((ImageSerializable) obj).getImage();
            } else {
                value = obj;
            }
        }
    }

    //CHECKSTYLE:OFF
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Image values are wrapped in ImageSerializable before writing; any other value, including
        // null, is written as it is.
        if (value != null && value instanceof Image) {
            out.writeObject(new ImageSerializable((Image) value));
        } else {
            out.writeObject(value);
        }
    }

    //CHECKSTYLE:ON

    /**
     * 克隆
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field shallowly. The steps below replace the value, geometry,
        // hyperlinks, style and privilege control with copies, so the clone does not share them
        // with this element.
        FloatElement fe = (FloatElement) super.clone();

        fe.name = name;

        // Only Formula and Painter values are cloned; any other value, such as an Image, stays
        // shared between original and copy.
        if (getValue() != null) {
            if (getValue() instanceof Formula) {
                fe.setValue(((Formula) getValue()).clone());
            } else if (getValue() instanceof Painter) {
                fe.setValue(((Painter) getValue()).clone());
            }
        }
        fe.setLeftDistance((FU) this.leftDistance.clone());
        fe.setTopDistance((FU) this.topDistance.clone());
        fe.setWidth((FU) this.width.clone());
        fe.setHeight((FU) this.height.clone());

        if (this.getNameHyperlinkGroup() != null) {
            fe.setNameHyperlinkGroup((NameJavaScriptGroup) this.getNameHyperlinkGroup().clone());
        }
        if (this.style != null) {
            fe.setStyle((Style) this.style.clone());
        }

        // Goes through the getter, so an original with no privilege control gets an empty one
        // created and copied.
        fe.setFloatPrivilegeControl((FloatPrivilegeControl) this.getFloatPrivilegeControl().clone());

        return fe;
    }

    /**
     * Makes a shallow copy: the new set holds the same element objects as the given set.
     */
    private HashSet cloneHashSet(HashSet hs) {
        HashSet tempHs = new HashSet();
        Iterator hsi = hs.iterator();
        while (hsi.hasNext()) {
            Object temp = hsi.next();
            tempHs.add(temp);
        }
        return tempHs;
    }

    /**
     * 得到一个改了位置的悬浮元素
     *
     * @return FloatElement 悬浮元素
     */
    public FloatElement deriveFloatElement(UNIT leftDistance, UNIT topDistance,
                                           UNIT width, UNIT height) throws CloneNotSupportedException {
        // Only a shallow clone: the copy keeps the same name, and shares value, style, hyperlink
        // group and privilege control with this element. Only the position and size are replaced.
        FloatElement fe = (FloatElement) super.clone();
        fe.setLeftDistance(leftDistance);
        fe.setTopDistance(topDistance);
        fe.setWidth(width);
        fe.setHeight(height);
        return fe;
    }

    /**
     * Returns a hash code value based on the name and the value.
     *
     * @return a hash code value for the float element.
     */
    public int hashCode() {
        // Starts at 31 and adds the name's and value's hash codes; a null part adds nothing.
        int hash = 31;
        if (getName() != null) hash += getName().hashCode();
        if (getValue() != null) hash += getValue().hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality covers the name and the four FU geometry values only; value, style, hyperlinks
        // and privileges are not compared.
        return obj instanceof FloatElement && ComparatorUtils.equals(((FloatElement) obj).getName(), this.getName())
                && ComparatorUtils.equals(((FloatElement) obj).getLeftDistance(), this.getLeftDistance())
                && ComparatorUtils.equals(((FloatElement) obj).getTopDistance(), this.getTopDistance())
                && ComparatorUtils.equals(((FloatElement) obj).getWidth(), this.getWidth())
                && ComparatorUtils.equals(((FloatElement) obj).getHeight(), this.getHeight());

    }
}
