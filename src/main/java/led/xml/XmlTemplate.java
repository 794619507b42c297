package led.xml;

import java.util.ArrayList;

import led.core.Context2;
import led.core.LedData;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;

/**
 * Renders a template by copying its source text and replacing directive elements: Foreach,
 * IfEqual, IfContains, NoLB and tags starting with '%'. Everything else is copied with its tags.
 */
public class XmlTemplate {
	private XmlNode root;

	public XmlTemplate(XmlNode rootNode) {
		this.root = rootNode;
	}

	// string helper
	private String resolveValue(String value, LedData data) {
		String resFrmState = ValueResolver.formatText(value, (Context2) null, data);
		// An unchanged value starting with '%' is taken as an unresolved variable and becomes the
		// text "null". The attribute must be present, since value is dereferenced here.
		if (value.equals(resFrmState) && value.startsWith("%")) {
			return "null";
		}
		return resFrmState;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	// Expansion of blocks
	// -------------------------------------------------------------------------------------------------------------------------

	private void expandForeach(XmlNode node, StringBuilder result, LedData data) {
		// read attributes
		String path = node.getAttribute("path");

		// parse the path
		PathResolver.Match match = PathResolver.resolvePath((LedData) null, data, path);
		// An empty match renders nothing.
		if (!match.isEmpty()) {

			ArrayList<LedData> items;
			// A list match yields its items, a terminal match the children of its node, and
			// anything else a single item.
			if (match.isList()) {
				items = FileUtil.cast(match.getValue());

			}
			// node 2 children
			else if (match.isTerminal()) {
				items = FileUtil.cast(match.getNode().getChildren());
			}
			// single child
			else {
				items = new ArrayList<LedData>();
				items.add((LedData) match.getValue());
			}

			// for each item in the list
			for (LedData item : items) {
				// The body is rendered once per item, with that item as the only data, so outer
				// values cannot be reached inside.
				renderChildren(node, result, item, true);
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------

	private void expandIfEqual(XmlNode node, StringBuilder result, LedData data) {
		String a = resolveValue(node.getAttribute("A"), data);
		String b = resolveValue(node.getAttribute("B"), data);

		// write the needed block to the result
		if (a.equals(b)) {
			// Only the selected branch is looked up; a missing one renders nothing. Its content is
			// rendered without the Yes or No tags, and text beside those children is dropped.
			renderBranch(node.getChildByName("Yes"), result, data);
		} else {
			renderBranch(node.getChildByName("No"), result, data);
		}
	}

	private void renderBranch(XmlNode branch, StringBuilder result, LedData data) {
		if (branch != null) {
			renderChildren(branch, result, data, true);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------

	private void expandIfContains(XmlNode node, StringBuilder result, LedData data) {
		String a = resolveValue(node.getAttribute("A"), data);
		String b = resolveValue(node.getAttribute("B"), data);

		// write the needed block to the result
		if (a.contains(b)) {
			renderBranch(node.getChildByName("Yes"), result, data);
		} else {
			renderBranch(node.getChildByName("No"), result, data);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------

	private void trimTrailingNewlines(XmlNode node, StringBuilder result, LedData data) {
		// remove trailing characters up to the last CR/LF
		while (result.charAt(result.length() - 1) != '\n' && result.charAt(result.length() - 1) != '\r')
			result.deleteCharAt(result.length() - 1);

		// remove line-break characters up to and including one LF
		int emptyLineCount = 0;
		// Example: "x\r\n  " loses the spaces, then the LF, then the CR, leaving "x" so the
		// following output joins that line. The result must contain a CR or LF, or the first loop
		// reads past its start. The NoLB content itself is never rendered.
		while (emptyLineCount < 1 && (result.charAt(result.length() - 1) == '\n' || result.charAt(result.length() - 1) == '\r')) {
			if (result.charAt(result.length() - 1) == '\n')
				emptyLineCount++;
			if (result.charAt(result.length() - 1) == '\n' || result.charAt(result.length() - 1) == '\r')
				result.deleteCharAt(result.length() - 1);
		}

		// remove any remaining trailing CR characters
		while (result.charAt(result.length() - 1) == '\r')
			result.deleteCharAt(result.length() - 1);
	}

	// -------------------------------------------------------------------------------------------------------------------------

	private void expandVariable(XmlNode node, StringBuilder result, LedData data) {
		// A tag named %name% looks up the key name, with the first and last characters stripped. A
		// missing value falls back to the default attribute, else nothing is written; the
		// element's content is ignored.
		String value = data.getString(node.getTagName().substring(1, node.getTagName().length() - 1));
		if (value != null) {
			result.append(value);
		} else if (node.getAttribute("default") != null) {
			result.append(node.getAttribute("default"));
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------
	// Expansion of nodes
	// -------------------------------------------------------------------------------------------------------------------------

	private void renderChildren(XmlNode node, StringBuilder result, LedData data, boolean justBetweenTags) {
		// With justBetweenTags set, only the content between this node's tags is rendered;
		// otherwise the tags themselves are included.
		String source = node.getDocument().getSource();

		// no child nodes
		if (node.getChildCount() == 0) {
			if (justBetweenTags) {
				// This is false for a self-closing node, whose closeSpan equals span, so nothing
				// is added.
				if (node.getSpan().end < node.getCloseSpan().start) {
					result.append(source.substring(node.getSpan().end + 1, node.getCloseSpan().start - 1));
				}
			} else {
				result.append(source.substring(node.getSpan().start - 1, node.getCloseSpan().end + 1));
			}
		}

		// cursor base children rendering
		else {
			// cursor walks the source. Literal text between children is copied as is, and each
			// child's full span is replaced by its rendered output.
			int cursor = justBetweenTags ? node.getSpan().end + 1 : node.getSpan().start - 1;

			for (int i = 0; i < node.getChildCount(); i++) {
				XmlNode child = node.getChild(i);

				// before child
				result.append(source.substring(cursor, child.getSpan().start - 1));
				cursor = child.getCloseSpan().end + 1;

				// expand children of a child
				renderNode(child, result, data);
			}

			// after last child
			result.append(source.substring(cursor, justBetweenTags ? (node.getCloseSpan().start - 1) : (node.getCloseSpan().end + 1)));
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------

	private void renderNode(XmlNode node, StringBuilder result, LedData data) {
		if (node.getTagName().equals("Foreach")) {
			expandForeach(node, result, data);
		} else if (node.getTagName().equals("IfEqual")) {
			expandIfEqual(node, result, data);
		} else if (node.getTagName().equals("IfContains")) {
			expandIfContains(node, result, data);
		} else if (node.getTagName().equals("NoLB")) {
			trimTrailingNewlines(node, result, data);
		} else if (node.getTagName().startsWith("%")) {
			expandVariable(node, result, data);
		} else // keep the block
		{
			// Other tags keep their own markup while directives inside them still expand.
			renderChildren(node, result, data, false);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------
	// Expansion of XML
	// -------------------------------------------------------------------------------------------------------------------------

	public XmlDocument render(LedData data) throws LedXmlException {
		StringBuilder result = new StringBuilder();
		// The root goes through the same dispatch, so a directive root leaves no wrapping tag.
		renderNode(root, result, data);
		// The output is parsed again. Only its first top-level element becomes the root, and
		// malformed output raises LedXmlException.
		return new XmlDocument(result.toString());
	}
}
