/*
 * An XML node built from the tag sequence produced by XmlDocument, consuming tags from a shared
 * cursor as it recurses into its children. Each node keeps the positions of its opening and
 * closing tags. It reads its inner text and outer XML back from the document's source by those
 * positions instead of storing text. Attributes are parsed from the opening tag's content by
 * splitting on whitespace. The class also serves as a PathResolver.Node, exposing attribute values
 * and child nodes together as one list for path lookups.
 */
package led.xml;

import java.util.ArrayList;
import java.util.List;

import led.util.Cursor;
import led.util.PathResolver;
import led.util.Pair2;
import led.util.Span;
import led.util.StringUtil;

public class XmlNode implements PathResolver.Node {
	private String tagName;

	/**
	 * Always non-null after construction, possibly empty, since parseTagHeader creates it.
	 */
	private ArrayList<Pair2<String, String>> attributes = null;
	/**
	 * Null until the first child is added; trimmed to size once the closing tag is found.
	 */
	private ArrayList<XmlNode> children = null;
	private XmlNode parent;
	/**
	 * Shared by every node of one parse; it supplies the source text for getInnerText and
	 * getOuterXml.
	 */
	private XmlDocument document;
	/**
	 * Opening tag position: start just after '<', end at '>'.
	 */
	private Span span;
	/**
	 * Closing tag position, or the same span as the opening tag for a self-closing tag.
	 */
	private Span closeSpan;

	// ----------------------------------------------------------------------
	// Implements PathResolver.Node
	// ----------------------------------------------------------------------

	@Override
	public PathResolver.Node getParent() {
		return getParentNode();
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public XmlNode(XmlDocument document, XmlNode parent, Cursor<XmlDocument.Tag> tagCursor) throws LedXmlException {
		// Precondition: the cursor sits on this node's opening tag. On return it sits on the
		// matching closing tag, or on the same tag if self-closing, so the parent's next advance
		// moves past this node.
		this.parent = parent;
		this.document = document;

		// Get the beginning tag
		XmlDocument.Tag tag = tagCursor.current();

		if (tag == null) {
			throw new LedXmlException("Trying to create a node without any tags");
		}

		span = new Span(tag.start, tag.end);
		parseTagHeader(tag.content);

		// A tag whose content ends with '/' closes itself and takes no children.
		if (!tag.content.endsWith("/")) {
			// Expect an xml end tag
			String closeTagStr = "/" + tagName;
			// Each later tag either closes this node or opens a child, which consumes its own
			// tags. The closing tag is compared after trimming, so content "/a " from </a > still
			// matches.
			while (tagCursor.advance()) {
				XmlDocument.Tag currTag = tagCursor.current();
				if (currTag.content.trim().equals(closeTagStr.trim())) {
					// get the close tag
					closeSpan = new Span(currTag.start, currTag.end);

					// stop parsing the child nodes
					if (children != null)
						children.trimToSize();
					return;
				} else {
					// Any other closing tag here is a mismatch, such as </b> while inside <a>.
					if (currTag.content.startsWith("/")) {
						throw new LedXmlException("Expected end tag: " + closeTagStr + " but recieved: " + currTag.content + ". Parent tags: " + getPath());
					}
					addChild(new XmlNode(document, this, tagCursor));
				}
			}

			// Reached when the tags run out before the closing tag.
			throw new LedXmlException("Trying to create a node <" + tagName + "> without a closing tag. Parent tags: " + getPath());
		} else {
			closeSpan = span;
		}

	}

	// -------------------------------------------------------------------------------------------------------------------------------

	private void parseTagHeader(String content) throws LedXmlException {
		// Splits on a single space, newline or tab, so runs of whitespace give empty items, which
		// the attribute loop skips; a carriage return is not in this set.
		String[] tagItems = content.split("[ \n\t]"); // split on spaces, newlines and tabs
		tagName = tagItems[0];

		// cut the slash at the end
		if (tagName.endsWith("/"))
			tagName = tagName.substring(0, tagName.length() - 1);

		// check the last item
		int limit = tagItems.length;
		String last = tagItems[limit - 1];
		// A trailing '/' is cut from the last item, or the item is excluded when it stands alone:
		// for content b x="1" / the limit drops from 3 to 2.
		if (last.endsWith("/")) {
			// leave the slash out
			if (last.length() == 1) {
				--limit;
			} else {
				tagItems[limit - 1] = tagItems[limit - 1].substring(0, tagItems[limit - 1].length() - 1);
			}
		}

		// read the attributes
		attributes = new ArrayList<Pair2<String, String>>(StringUtil.countChar(content, '='));
		// Item 0 is the tag name, so attributes start at item 1.
		for (int i = 1; i < limit; i++) {
			if (tagItems[i].equals("")) continue;
			int p = tagItems[i].indexOf('=');

			// An item without '=', such as a bare flag word, is an error.
			if (p < 0) {
				throw new LedXmlException("Attribute '" + tagItems[i] + "' is missing '=' sign. tag: " + content);
			} else {
				String name = tagItems[i].substring(0, p);

				String value = tagItems[i].substring(p + 1);
				// Values containing whitespace were split apart, so items are rejoined with one
				// space each until the value is longer than one character and ends in a quote.
				// title="a b" splits into title="a and b", which rejoin to "a b". A tab or newline
				// inside a value becomes a space.
				while (i < limit && (!(value.length() > 1 && value.charAt(value.length() - 1) == '\"'))) {
					i++;
					// Running out of items before the closing quote raises a RuntimeException, not
					// a LedXmlException.
					if (i == tagItems.length) {
						throw new RuntimeException("Error parsing xml. Last item: " + tagItems[i - 1]);
					}

					value += (value.isEmpty() ? "" : " ") + tagItems[i];
				}

				attributes.add(new Pair2<String, String>(name, StringUtil.unquote(value)));
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	private void addChild(XmlNode child) {
		// Creates the list on first use; it is only called while parsing.
		if (children == null) {
			children = new ArrayList<XmlNode>();
		}
		children.add(child);
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public String getPath() {
		// Walks from this node up to the root, appending each tag name. When a node has an
		// XML_LINE attribute, its value is added as a line label followed by a newline; names of
		// nodes without it are joined directly.
		StringBuilder path = new StringBuilder("\n");
		XmlNode node = this;

		while (node != null) {
			path.append(node.tagName);
			
			String lineNumber = node.getAttribute("XML_LINE");
			if (lineNumber != null) {
				path.append("(Line: ").append(lineNumber).append(")\n");
			}
			
			node = node.parent;
		}

		return path.toString();
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public String getAttribute(String name) {
		// Returns the first attribute with this exact name, or null.
		if (attributes != null) {
			for (Pair2<String, String> item : attributes) {
				if (item.getFirst().equals(name)) {
					return item.getSecond();
				}
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public XmlNode getChildByName(String name) {
		if (children != null) {
			for (XmlNode child : children) {
				if (child.getTagName().equals(name)) {
					return child;
				}
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public XmlNode getParentNode() {
		return parent;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public String toString() {
		return getOuterXml();
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public XmlNode getChild(int index) {
		return children.get(index);
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public int getAttributeCount() {
		return attributes == null ? 0 : attributes.size();
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public Pair2<String, String> getAttributeAt(int index) {
		return attributes.get(index);
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public String getTagName() {
		return tagName;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public String getInnerText() {
		// Returns the text strictly between the opening tag's '>' and the closing tag's '<'. For
		// <a>x</a>, span is (1,2) and closeSpan is (4,6), giving substring(3,4) = x. <a></a> gives
		// an empty string, and a self-closing tag, whose closeSpan equals span, gives null. Child
		// markup is included.
		return (closeSpan.start - 1 >= span.end + 1) ? getDocument().getSource().substring(span.end + 1, closeSpan.start - 1) : null;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public String getTextOrDefault() {
		String inner = getInnerText();
		// Returns a message naming the tag instead of null, so the result is never null.
		return (inner == null) ? "No innter text for tag: " + tagName : inner;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public String getOuterXml() {
		// Runs from the opening '<' at span.start - 1 through the closing '>' at closeSpan.end,
		// exactly as in the source.
		return document.getSource().substring(span.start - 1, closeSpan.end + 1);
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public Span getSpan() {
		return span;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public Span getCloseSpan() {
		return closeSpan;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public XmlDocument getDocument() {
		return document;
	}

	// -------------------------------------------------------------------------------------------------------------------------------

	public String getLeadingText() {
		String inner = getInnerText();
		if (inner == null) {
			return "";
		}

		// Text before the first '<' of the inner text, that is, before the first child. It is
		// empty for a self-closing tag and also when the inner text has no '<', so a leaf's text
		// is not returned here.
		int p = inner.indexOf('<');
		return (p < 0) ? "" : inner.substring(0, p);
	}

	// ----------------------------------------------------------------------
	// getChildren
	// ----------------------------------------------------------------------

	@Override
	public List<Object> getChildren() {
		// Combines all attribute values first and then the child nodes, each in order; getMatchAt
		// indexes this same list.
		int attrCount = (attributes == null) ? 0 : attributes.size();
		int childCount = (children == null) ? 0 : children.size();
		ArrayList<Object> items = new ArrayList<Object>(attrCount + childCount);

		for (int i = 0; i < attrCount; i++) {
			items.add(attributes.get(i).getSecond());
		}

		if (childCount > 0) {
			items.addAll(children);
		}

		return items;
	}

	// ----------------------------------------------------------------------
	// getMatchFor
	// ----------------------------------------------------------------------

	@Override
	public PathResolver.Match getMatchFor(String childId) {
		// An attribute with the name wins over same-named children and gives a single value.
		// Otherwise every child with that tag name is returned as a list, which is empty when none
		// match but the node has children.
		if (attributes != null) {
			for (Pair2<String, String> item : attributes) {
				if (item.getFirst().equals(childId)) {
					return new PathResolver.SimpleMatch(item.getSecond(), false);
				}
			}
		}
		if (children != null) {
			ArrayList<Object> ret = new ArrayList<Object>();
			for (XmlNode child : children) {
				if (child.getTagName().equals(childId)) {
					ret.add(child);
				}
			}
			return new PathResolver.SimpleMatch(ret, true);
		}
		// Reached only when the node has no children and no matching attribute.
		return PathResolver.SimpleMatch.empty();
	}

	// ----------------------------------------------------------------------
	// getMatchAt
	// ----------------------------------------------------------------------

	@Override
	public PathResolver.Match getMatchAt(int index) {
		List<Object> items = getChildren();
		// Negative indexes count from the end. With two attributes and three children, -1 becomes
		// 4, the last child, while 0 is the first attribute value. Indexes still out of range
		// throw from List.get.
		index = (index < 0) ? (index + items.size()) : index;
		return new PathResolver.SimpleMatch(items.get(index), false);
	}

	// ----------------------------------------------------------------------
	// getAllNamed
	// ----------------------------------------------------------------------

	public List<Object> getAllNamed(String name) {
		// Unlike getMatchFor, collects every matching attribute value and every same-named child,
		// attributes first.
		ArrayList<Object> ret = new ArrayList<Object>();

		if (attributes != null) {
			for (Pair2 item : attributes) {
				if (((String) item.getFirst()).equals(name)) {
					ret.add(item.getSecond());
				}
			}
		}

		if (children != null) {
			for (XmlNode node : children) {
				if (node.getTagName().equals(name)) {
					ret.add(node);
				}
			}
		}

		return ret;
	}

	// ----------------------------------------------------------------------
	// isTerminal
	// ----------------------------------------------------------------------

	@Override
	public boolean isTerminal() {
		// Nodes always report as non-terminal, even when they have no children.
		return false;
	}

}
