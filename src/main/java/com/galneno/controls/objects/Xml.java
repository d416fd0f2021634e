package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** <p> Reader operations for xml documents. </p> */
public class Xml {

    /**
     * These are the defaults for the two-argument getString. Being static, changing them affects
     * every caller.
     */
    public static boolean null_to_empty = false;
    public static boolean missing_to_empty = false;

    /** Creates a document builder factory that does not load external entities. Unsupported features are skipped. */
    private static DocumentBuilderFactory newFactory() {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Each feature is set separately, so one the parser rejects does not stop the others. A
        // rejected feature keeps that parser's default.
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (Exception ignored) {}
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (Exception ignored) {}
        try { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); } catch (Exception ignored) {}
        return factory;
    }

    /** Parses an xml string to an element. */
    public static Element parse(final String xml_document) throws Exception {
        return parse(Strings.StringToInputSource(xml_document));
    }

    /** Parses an xml input source to an element. */
    public static Element parse(final InputSource xml_document) throws Exception {
        return newFactory().newDocumentBuilder().parse(xml_document).getDocumentElement();
    }

    /** Parses an xml file to an element. */
    public static Element parse(final File xml_file) throws Exception {
        return newFactory().newDocumentBuilder().parse(xml_file).getDocumentElement();
    }

    /** Returns if xml node has specified key. */
    public static boolean hasKey(final Element node, final String key) {
        try {
            return node != null && !Strings.isEmptyOrNull(key) && node.getElementsByTagName(key).getLength() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Returns a xml node value. */
    public static String getValue(final Element node) {
        try {
            // Only the first child's value is read. An empty node or a null node throws, and that
            // becomes null.
            return node.getFirstChild().getNodeValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Returns a node value from specified key. */
    public static String getValue(final Element node, final String key) {
        try {
            // getElementsByTagName searches all descendants in document order, so the first match
            // may be nested below other children. Only the first child node's value is read, so
            // text split by a comment returns only its first part, and an element child gives
            // null. No match or no child throws, and that becomes null.
            return node.getElementsByTagName(key).item(0).getChildNodes().item(0).getNodeValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Returns a node string from specified key. If it is not found or null returns null value. */
    public static String getString(final Element node, final String key) {
        return getString(node, key, null_to_empty, missing_to_empty);
    }

    /** Returns a node string from specified key. If it is not found or null returns null value or empty string depending on settings. */
    public static String getString(final Element node, final String key, final boolean null_to_empty, final boolean missing_to_empty) {
        final String v = getValue(node, key);
        // A missing key or an empty tag gives "" if either flag is set. Literal text "null" in any
        // case becomes "" only with null_to_empty. For example, "NULL" with null_to_empty true
        // gives "".
        return v == null ? (null_to_empty || missing_to_empty ? "" : null) :
                null_to_empty && v.equalsIgnoreCase("null") ? "" : v;
    }

    /** Returns a node int from specified key. If it is not found or null returns 0 value. */
    public static int getInt(final Element node, final String key) {
        return getInt(node, key, 0);
    }

    /** Returns a node int from specified key. If it is not found or null returns provided default value. */
    public static int getInt(final Element node, final String key, final int _default_value) {
        String v = getValue(node, key);
        if (v == null)
            return _default_value;
        else {
            try {
                // parseInt rejects surrounding spaces, decimals and out-of-range values, and all
                // of these give the default. For example, "42 " or "4.0" returns _default_value.
                return Integer.parseInt(v);
            } catch (Exception ignored) {
                return _default_value;
            }
        }
    }

    /** Returns a node long from specified key. If it is not found or null returns 0 value. */
    public static long getLong(final Element node, final String key) {
        return getLong(node, key, 0L);
    }

    /** Returns a node long from specified key. If it is not found or null returns provided default value. */
    public static long getLong(final Element node, final String key, final long _default_value) {
        String v = getValue(node, key);
        if (v == null)
            return _default_value;
        else {
            try {
                return Long.parseLong(v);
            } catch (Exception ignored) {
                return _default_value;
            }
        }
    }

    /** Returns a node double from specified key. If it is not found or null returns 0 value. */
    public static double getDouble(final Element node, final String key) {
        return getDouble(node, key, 0.0);
    }

    /** Returns a node double from specified key. If it is not found or null returns provided default value. */
    public static double getDouble(final Element node, final String key, final double _default_value) {
        String v = getValue(node, key);
        if (v == null)
            return _default_value;
        else {
            try {
                // parseDouble trims whitespace and accepts forms such as "1e3" and "NaN", so these
                // parse instead of falling back.
                return Double.parseDouble(v);
            } catch (Exception ignored) {
                return _default_value;
            }
        }
    }

    /** Returns a node float from specified key. If it is not found or null returns 0 value. */
    public static Float getFloat(final Element node, final String key) {
        return getFloat(node, key, 0F);
    }

    /** Returns a node float from specified key. If it is not found or null returns provided default value. */
    public static Float getFloat(final Element node, final String key, final float _default_value) {
        String v = getValue(node, key);
        if (v == null)
            return _default_value;
        else {
            try {
                return Float.parseFloat(v);
            } catch (Exception ignored) {
                return _default_value;
            }
        }
    }

    /** Returns a node boolean from specified key. 1, true and on are true, anything else false. If it is not found or null returns default false value. */
    public static boolean getBoolean(final Element node, final String key) {
        return getBoolean(node, key, false);
    }

    /** Returns a node boolean from specified key. 1, true and on are true, anything else false. If it is not found or null returns provided default value. */
    public static boolean getBoolean(final Element node, final String key, boolean _default_value) {
        final String v = getValue(node, key);
        if (v == null)
            return _default_value;
        else
            return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on");
    }

    /** Returns specified attribute value. */
    public static String getAttribute(final Element node, final String attribute) {
        if (node == null || Strings.isEmptyOrNull(attribute))
            return null;
        try {
            // DOM returns "" for an absent attribute, so null here comes only from bad arguments
            // or an exception.
            return node.getAttribute(attribute);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Returns a list of tag nodes from specified key. */
    public static Element[] getElements(final Element node, final String tag) {
        final Node[] tag_nodes = getNodes(node, tag);
        final Element[] tag_elements = new Element[tag_nodes.length];
        for (int i = 0; i < tag_nodes.length; i ++)
            tag_elements[i] = (Element) tag_nodes[i];
        return tag_elements;
    }

    /** Returns a node tag from specified key. */
    public static Element getElement(final Element node, final String tag) {
        return getElement(node, tag, 0);
    }

    /** Returns a node tag from specified key on index position. */
    public static Element getElement(final Element node, final String tag, final int index) {
        return (Element) getNode(node, tag, index);
    }

    /** Returns a list of tag nodes from specified key. */
    public static Node[] getNodes(final Element node, final String tag) {
        if (node == null || Strings.isEmptyOrNull(tag))
            return new Node[]{};
        final List<Node> list = new ArrayList<>();
        try {
            final NodeList tag_nodes = node.getElementsByTagName(tag);
            if (tag_nodes != null && tag_nodes.getLength() > 0)
                for (int i = 0; i < tag_nodes.getLength(); i ++) {
                    Node t = tag_nodes.item(i);
                    // Only element nodes are kept, which lets getElements cast every entry.
                    if (t.getNodeType() == Node.ELEMENT_NODE)
                        list.add(t);
                }
        } catch (Exception ignored) {}
        return list.toArray(new Node[list.size()]);
    }

    /** Returns a node tag from specified key. */
    public static Node getNode(final Element node, final String tag) {
        return getNode(node, tag, 0);
    }

    /** Returns a node tag from specified key on index position. */
    public static Node getNode(final Element node, final String tag, final int index) {
        if (node == null || Strings.isEmptyOrNull(tag))
            return null;
        try {
            final NodeList tag_nodes = node.getElementsByTagName(tag);
            // An out-of-range index, including a negative one, ends as null.
            if (tag_nodes != null && tag_nodes.getLength() > index) {
                final Node t = tag_nodes.item(index);
                if (t.getNodeType() == Node.ELEMENT_NODE)
                    return t;
            }
        } catch (Exception ignored) {}
        return null;
    }

}
