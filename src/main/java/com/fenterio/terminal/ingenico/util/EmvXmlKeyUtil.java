package com.fenterio.terminal.ingenico.util;

import com.fenterio.terminal.ingenico.IngenicoPublicKeyData;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for an EMV XML document in which every element is named "node" and is identified by its
 * "tag" attribute.
 */
public final class EmvXmlKeyUtil {

    private static final String CA_PUBLIC_KEYS_TAG = "0x1100";
    private static final String RID_TAG = "0x9F06";
    private static final String CA_KEY_NODE_TAG = "0x9F92810E";
    /** EMV Reader CVM Required Limit: the amount from which a contactless CVM is required. */
    private static final String CVM_LIMIT_TAG = "0xDF8126";

    /**
     * Will search for the XML node in xmlDoc that contains the CA Public Keys.
     *
     * @param xmlDoc
     *            The XML Document to search.
     * @param createMissingNode
     *            If the node will not be found should it be created.
     * @return Will return the XML element for the CA Public Keys, a new one if it was missing and should be created,
     *         or null.
     */
    public static Element getOrCreateCaPublicKeysElement(Document xmlDoc, boolean createMissingNode) {
        // This returns null for a null document, or when the node is missing and createMissingNode
        // is false. A created node is not attached to the document, so the caller must insert it.
        Element caPublicKeysNode = null;
        if (xmlDoc != null) {
            caPublicKeysNode = findNodeByTag(xmlDoc, CA_PUBLIC_KEYS_TAG);
            // if the element is missing then create it
            if (caPublicKeysNode == null && createMissingNode) {
                caPublicKeysNode = xmlDoc.createElement("node");
                caPublicKeysNode.setAttribute("tag", CA_PUBLIC_KEYS_TAG);
            }
        }
        return caPublicKeysNode;
    }

    /**
     * Look for a node whose tag attribute equals tagValue, ignoring case. The first node found will be returned.
     *
     * @param tagValue
     *            the string to search for.
     * @return the first node with that TagValue or null.
     */
    private static Element findNodeByTag(Document xmlDoc, String tagValue) {
        Element nodeElement = null;
        if (xmlDoc != null && (tagValue != null)) {
            NodeList nodeList = xmlDoc.getElementsByTagName("node");
            if (nodeList != null && nodeList.getLength() > 0) {
                // Nodes are scanned in document order, nested ones included, and the first match
                // wins. Tag comparison ignores case, so "0X1100" also matches CA_PUBLIC_KEYS_TAG.
                for (int i = 0, il = nodeList.getLength(); i < il; i++) {
                    Node n = nodeList.item(i);
                    Element e = (Element) n;
                    if (e.hasAttribute("tag") && e.getAttribute("tag").equalsIgnoreCase(tagValue)) {
                        nodeElement = e;
                        break;
                    }
                }
            }
        }
        return nodeElement;
    }

    /**
     * This builds a detached subtree, which the caller must append. The children are added in this
     * order: RID, key index, key, exponent, checksum. Each getter's value becomes the text of its
     * child.
     */
    public static Element buildPublicKeyNode(Document xmlDoc, String keyTag, IngenicoPublicKeyData keyData) {
        // build the tree for the new CA Public Key
        Element caPublicKeyNode = xmlDoc.createElement("node");
        caPublicKeyNode.setAttribute("tag", keyTag);

        Element caRidNode = xmlDoc.createElement("node");
        caRidNode.setAttribute("tag", RID_TAG);
        caRidNode.appendChild(xmlDoc.createTextNode(keyData.getrId()));
        caPublicKeyNode.appendChild(caRidNode);

        Element caPublicKeyIndexNode = xmlDoc.createElement("node");
        caPublicKeyIndexNode.setAttribute("tag", "0x9F22");
        caPublicKeyIndexNode.appendChild(xmlDoc.createTextNode(keyData.getcAPublicKeyIndex()));
        caPublicKeyNode.appendChild(caPublicKeyIndexNode);

        Element caPublicKeyNode1 = xmlDoc.createElement("node");
        caPublicKeyNode1.setAttribute("tag", "0x9F8123");
        caPublicKeyNode1.appendChild(xmlDoc.createTextNode(keyData.getcAPublicKey()));
        caPublicKeyNode.appendChild(caPublicKeyNode1);

        Element caPublicKeyNode2 = xmlDoc.createElement("node");
        caPublicKeyNode2.setAttribute("tag", "0x9F8122");
        caPublicKeyNode2.appendChild(xmlDoc.createTextNode(keyData.getExponent()));
        caPublicKeyNode.appendChild(caPublicKeyNode2);

        Element caPublicKeyNode3 = xmlDoc.createElement("node");
        caPublicKeyNode3.setAttribute("tag", "0x9F8121");
        caPublicKeyNode3.appendChild(xmlDoc.createTextNode(keyData.getCheckSum()));
        caPublicKeyNode.appendChild(caPublicKeyNode3);

        return caPublicKeyNode;
    }

    /**
     * Nothing happens for a null or childless node, and a node with one child is left unchanged.
     */
    public static void clearChildNodes(Node node) {
        if (node != null && node.hasChildNodes()) {
            // this will loop from the end of the child list towards the beginning
            // removing every child node except the first one.
            NodeList list = node.getChildNodes();
            // The NodeList is live, so removing from the end keeps the lower indexes valid. The
            // loop stops at 1, so index 0 survives.
            for (int i = list.getLength() - 1; i > 0; i--) {
                node.removeChild(list.item(i));
            }
        }
    }

    /**
     * This returns the first CA_KEY_NODE_TAG sibling after a RID node whose text equals rid
     * exactly. If that RID has no such sibling, later RID nodes with the same text are still
     * tried. It returns null on null input, when nothing matches, or on an XPath error.
     */
    public static Node findCaKeyNodeByRid(Document xmlDoc, String rid) {
        if (xmlDoc == null || rid == null) {
            return null;
        }
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The XPath attribute match is case-sensitive, unlike findNodeByTag, so "0x9f06" would
            // not be found here.
            XPathExpression exp = xpath.compile("//node[@tag='" + RID_TAG + "']");
            NodeList nodes = (NodeList) exp.evaluate(xmlDoc, XPathConstants.NODESET);
            if (nodes != null && nodes.getLength() > 0) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getTextContent().equals(rid)) {
                        //found rid
                        XPathExpression relativeSearch = xpath.compile("following-sibling::node[@tag='" + CA_KEY_NODE_TAG + "']");
                        NodeList keyNodes = (NodeList) relativeSearch.evaluate(node, XPathConstants.NODESET);
                        if (keyNodes != null && keyNodes.getLength() > 0) {
                            // node with the key was found
                            return keyNodes.item(0);
                        }
                    }
                }
            }
        }
        catch (XPathExpressionException xpee) {
            return null;
        }
        return null;
    }

    /**
     * Finds the CVM limit of an AID: the first CVM_LIMIT_TAG sibling after an AID node (tag
     * 0x9F06, the same tag as a RID) whose text equals aid. Spaces and case are ignored in the
     * comparison, since the document writes values as spaced byte pairs. Returns null on null
     * input, when nothing matches, or on an XPath error.
     */
    public static Node findCvmLimitNode(Document xmlDoc, String aid) {
        if (xmlDoc == null || aid == null) {
            return null;
        }
        String wanted = aid.replaceAll(" ", "");
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodes = (NodeList) xpath.compile("//node[@tag='" + RID_TAG + "']").evaluate(xmlDoc, XPathConstants.NODESET);
            for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getTextContent().replaceAll(" ", "").equalsIgnoreCase(wanted)) {
                    NodeList limitNodes = (NodeList) xpath.compile("following-sibling::node[@tag='" + CVM_LIMIT_TAG + "']").evaluate(node, XPathConstants.NODESET);
                    if (limitNodes != null && limitNodes.getLength() > 0) {
                        return limitNodes.item(0);
                    }
                }
            }
        } catch (XPathExpressionException xpee) {
            return null;
        }
        return null;
    }

}
