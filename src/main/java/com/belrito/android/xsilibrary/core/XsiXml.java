package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading helpers for the XSI answers (namespace-aware DOM). Elements are matched by local name
 * in any namespace; an empty element reads as absent.
 */
final class XsiXml {

    private XsiXml() {
    }

    /** Text of the first element called name below parent (any depth), or null. */
    static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        if (list.getLength() == 0) {
            return null;
        }
        String value = list.item(0).getTextContent().trim();
        return value.length() == 0 ? null : value;
    }

    static boolean bool(Element parent, String name) {
        return "true".equalsIgnoreCase(text(parent, name));
    }

    static int integer(Element parent, String name) {
        String value = text(parent, name);
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Every element called name below parent (any depth), in document order. */
    static List<Element> elements(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        List<Element> result = new ArrayList<Element>(list.getLength());
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    /** The direct child elements of parent, in document order. */
    static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
