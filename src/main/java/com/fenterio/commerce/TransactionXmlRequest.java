/*
 * Turns the field names and values gathered by RequestFieldCollector into a form body of the form
 * xmldata=<txn>…</txn>, with one element per field. Each value is written according to its runtime
 * type. Attributed fields, alone or in lists, become nested elements with attributes, and all text
 * goes through escapeXmlValue.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoneyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Encodes the fields of a request as URL-encoded XML data.
 */
class TransactionXmlRequest extends RequestFieldCollector {

	/**
	 * The leading "xmldata=" makes the body a single form field named xmldata.
	 */
	private static final String requestPrefix = "xmldata=<txn>";
	private static final String requestSuffix = "</txn>";

	private static final String tagOpen = "<";
	private static final String tagClose = ">";
	private static final String endTagOpen = "</";

	public TransactionXmlRequest(ConvergeBaseRequest request, long currencyFactor) {
		super(request, currencyFactor);
	}

	@Override
	public byte[] toBytes() {
		StringBuilder str = new StringBuilder();

		// The index pairs each name with the value at the same position, so values must hold at
		// least as many entries as names.
		int index = 0;
		str.append(requestPrefix);

		// For example, the name ssl_txn_id with the value "AB 1" produces
		// <ssl_txn_id>AB+1</ssl_txn_id>.
		for (String propertyName : names) {
			Object value = values.get(index);
			appendElement(str, propertyName, value);
			index++;
		}

		str.append(requestSuffix);

		// Only element text and attribute values are URL-encoded (in escapeXmlValue). The prefix,
		// tags, property names and attribute names are written as given.
		return str.toString().getBytes(StandardCharsets.UTF_8);
	}

	protected void appendElement(StringBuilder str, String propertyName, Object value) {
		appendOpenTag(str, propertyName);
		appendValue(str, value);
		appendCloseTag(str, propertyName);
	}

	protected void appendOpenTag(StringBuilder str, String propertyName) {
		str.append(tagOpen);
		str.append(propertyName);
		str.append(tagClose);
	}

	protected void appendCloseTag(StringBuilder str, String propertyName) {
		str.append(endTagOpen);
		str.append(propertyName);
		str.append(tagClose);
	}

	protected void appendElementWithAttributes(StringBuilder str, String propertyName,
			Map<String, String> attributes,	Object value) {
		appendOpenTagWithAttributes(str, propertyName, attributes);
		appendValue(str, value);
		appendCloseTag(str, propertyName);
	}

	protected void appendOpenTagWithAttributes(StringBuilder str, String propertyName, Map<String, String> attributes) {
		str.append(tagOpen);
		str.append(propertyName);

		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			String attributeName = attribute.getKey();
			String attributeValue = attribute.getValue();
			str.append(" ");
			str.append(attributeName);
			str.append("=\"");
			// Attribute values are XML-escaped and URL-encoded like element text.
			str.append(escapeXmlValue(attributeValue));
			str.append("\"");
		}

		str.append(tagClose);
	}

	/**
	 * Every Long is formatted as a money amount using currencyFactor, so a field stored as a Long
	 * is always written as an amount. A null value reaches the last branch and throws a
	 * NullPointerException.
	 */
	protected void appendValue(StringBuilder str, Object value) {
		if (value instanceof Boolean) {
			if ((Boolean)value) {
				str.append("true");
			} else {
				str.append("false");
			}
		} else if (value instanceof Long) {
			str.append(ECLMoneyUtil.formatLongAmountAsStringAmount((Long)value, currencyFactor));
		} else if (value instanceof ECCSensitiveData) {
			ECCSensitiveData data = (ECCSensitiveData)value;
			str.append(escapeXmlValue(data.getData()));
		} else if (value instanceof List) {
			List list = (List)value;
			// A list is written only when its first item is an attributed field. An empty list, or
			// any other list, leaves the element empty.
			if (!list.isEmpty() && list.get(0) instanceof ConvergeAttributedRequestField) {
				appendFields(str, list);
			}
		} else if (value instanceof ConvergeAttributedRequestField){
			appendField(str, (ConvergeAttributedRequestField)value);
        } else {
			str.append(escapeXmlValue(value.toString()));
		}
	}

	protected boolean appendList(StringBuilder str, List value) {
		return false;
	}

	/**
	 * Items that are not attributed fields are skipped without output.
	 */
	private void appendFields(StringBuilder str, List list) {
		for (Object listItem : list) {
			if (listItem instanceof ConvergeAttributedRequestField) {
				appendField(str, (ConvergeAttributedRequestField)listItem);
			}
		}
	}

	/**
	 * Writes the field as a child element whose value again goes through appendValue, so nesting
	 * can recurse.
	 */
	private void appendField(StringBuilder str, ConvergeAttributedRequestField convergeAttributedRequestField) {
		appendElementWithAttributes(str, convergeAttributedRequestField.getName(),
									convergeAttributedRequestField.getAttributes(),
									convergeAttributedRequestField.getValue());
	}

	private String escapeXmlValue(String value) {
		String result = value;
		// & is replaced first so that entities added by the later replacements are not escaped
		// again. After URL encoding, "a&b" becomes "a&amp;b", then "a%26amp%3Bb".
		result = result.replaceAll("&","&amp;");
		// These replacements treat their patterns as regular expressions, but none of these
		// characters is special, so each matches itself.
		result = result.replaceAll("\"","&quot;");
		result = result.replaceAll("'","&apos;");
		result = result.replaceAll(">","&gt;");
		result = result.replaceAll("<","&lt;");
		try {
			// URLEncoder turns spaces into "+" and other reserved characters into %XX escapes. If
			// UTF-8 were unsupported, the text would be returned XML-escaped but not URL-encoded.
			return URLEncoder.encode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return result;
		}
	}
}
