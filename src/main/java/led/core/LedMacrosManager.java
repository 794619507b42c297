/*
 * Expands macro uses inside an XML element tree. Macros are registered from definition nodes and
 * keyed by their signature with the argument text removed. Expansion repeatedly scans each
 * element's attributes and children for dotted attributes and macro uses, replaces them by the
 * macro body with the arguments substituted, and then moves down into the children. The result is
 * merged into the element as its own content, as a "self" node, or as new child elements.
 */
package led.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import led.util.Pair2;
import led.xml.Element;
import led.xml.LedXmlException;
import led.xml.XmlDocument;
import led.xml.XmlNode;

public class LedMacrosManager {
	
	/**
	 * One registered macro: its argument placeholders, its signature, and the body text taken from
	 * the node.
	 */
	public static class MacroDefinition {
		private ArrayList<String> args;
		private String template;
		private String name;
		
		public MacroDefinition(XmlNode node) throws LedMacroException {			
			String rawDef = node.getAttribute(DEFINITION_TAG);
			if(rawDef == null) throw new LedMacroException("Missing \"" + 
				DEFINITION_TAG + "\" tag in macro: " + node.getTagName());
			args = new ArrayList<String>();
			// For "Foo(a)(b)" this gives template "Foo()()" and args "(a)" and "(b)", with the
			// parentheses kept.
			template = extractArgs(rawDef, args, true);
			name = node.getTextOrDefault();
		}
		
		public XmlNode expand(List<String> values, Element parent) 
		throws LedMacroException, LedXmlException {
			// Each parenthesised group in the definition is one argument, so the number of call
			// values must match exactly.
			if(args.size() != values.size()) {
				throw new LedMacroException("Macro \"" + template + "\" has " + args.size() + 
					" and it called with " + values.size() + " by \"" + template + "\"");
			}
			
			String strTemplate = name;
			int i = 0;
			ArrayList<String> redFields = new ArrayList<String>();
			
			for(String arg : args) {
				String repl = values.get(i++);
				// A value beginning with "*" asks to redirect a field of the parent. When the
				// placeholder is absent, or every use is wrapped in an extra pair of parentheses,
				// the value is still substituted as plain text.
				boolean simpleRepl = !repl.startsWith(WILDCARD);
				if(!simpleRepl) 
					simpleRepl = strTemplate.replace(arg, "").equals(strTemplate.replace("(" + arg + ")", "()"));
				
				if(simpleRepl) strTemplate = strTemplate.replace(arg, repl);
				else {
					String field = repl.substring(1);					
					int pos = strTemplate.indexOf(arg);
					
					while(pos >= 0) {
						// Walks back from the placeholder to the opening quote, the '=' and the
						// space before the attribute name, so the placeholder must be the whole
						// value of an attribute such as a="(v)".
						int qStart = strTemplate.lastIndexOf('"', pos);
						int eqPos = strTemplate.lastIndexOf('=', qStart);
						int tStart = strTemplate.lastIndexOf(' ', eqPos);
						String name = strTemplate.substring(tStart + 1, eqPos);
						if(!strTemplate.substring(tStart+1, qStart + arg.length() + 2).equals(
							name + "=\"" + arg + "\"")) throw new LedMacroException(
							"Invalid usage of redirection in macros");
						// The redirected content is the parent's child named by the field, or else
						// a new element holding the parent's attribute of that name.
						Element redir = parent.getChildByName(field);
						if(redir == null) {
							if(parent.getAttributeValue(field) == null)
								throw new LedMacroException("Missing \"" + field + "\" child");
							redir = new Element(field);
							redir.setText(parent.getAttributeValue(field));
						}
						redir = redir.deepCopy();
						redir.setName(name);
						int posRight = strTemplate.indexOf('>', eqPos);
						String replacement = "";
						
						// A self-closing tag is opened and closed around the inserted element. For
						// example, <X a="(v)"/> with "*Src" becomes <X> plus the copy of Src
						// renamed "a" plus </X>.
						if(strTemplate.charAt(posRight-1) == '/') {
							int posLeft = strTemplate.lastIndexOf('<', eqPos);
							int lastSpace = strTemplate.indexOf(' ', posLeft);
							String lastTag = strTemplate.substring(posLeft + 1, lastSpace);
							replacement = strTemplate.substring(0, posRight-1) + ">" + 
								redir.toString() + "</" + lastTag + ">" + 
								strTemplate.substring(posRight + 1, strTemplate.length());
						} else replacement = strTemplate.substring(0, posRight+1) + 
							redir.toString() + strTemplate.substring(posRight + 1, strTemplate.length());
						// Cuts out the attribute text including its leading space. That text lies
						// before the insertion point, so the positions found above still hold.
						strTemplate = replacement.substring(0, tStart) + 
							replacement.substring(qStart + arg.length() + 2);
						pos = strTemplate.indexOf(arg, tStart);
					}
					
					if(redFields.contains(field) == false) redFields.add(field);
				}
			}
			
			// Fields that were redirected are removed from the parent, so their content appears
			// only inside the expansion.
			for(String rField : redFields) {
				Element ch = parent.getChildByName(rField);
				if(ch == null) parent.removeAttribute(parent.getAttributeEntry(rField));
				else parent.removeChild(ch);
			}
			// The body is wrapped in a single root so that it parses even when it holds several
			// top-level nodes.
			return XmlDocument.parse("<Macro>" + strTemplate + "</Macro>");
		}

		public String getTemplate() {
			return template;
		}		
	}
	
	private static char OPEN_PAREN = '(';
	private static char CLOSE_PAREN = ')';
	private static String COLON = ":";
	private static String MACRO_TAG = "macro";
	private static String SELF_TAG = "self";
	private static String NODE_TAG = "Node", PARENT_TAG = "Parent";
	private static String DOT = ".";
	protected static String WILDCARD = "*", DEFINITION_TAG = "Definition";
	
	/**
	 * Keeps the text outside top-level parentheses plus the parentheses themselves, and collects
	 * each group with nested parentheses counted. With afterRemove true a group keeps its
	 * parentheses; with false it keeps only the inner text, so "Foo(x)" gives "Foo()" and "x".
	 */
	protected static String extractArgs(String rawDef, List<String> toReturn, boolean afterRemove) {
		StringBuilder chunk = new StringBuilder();
		int open = 0, ojIndex = 0;
		
		for(int i=0; i<rawDef.length(); ++i) {
			char val = rawDef.charAt(i);
			
			if(open == 0) {
				chunk.append(val);
				if(val == OPEN_PAREN) {
					ojIndex = i;
					++open;
				}
			} else {				
				if(	val == OPEN_PAREN ) ++open;
				if(	val == CLOSE_PAREN ) {
					--open;
					if(open == 0) {
						chunk.append(val);
						
						if(afterRemove) toReturn.add(rawDef.substring(ojIndex, i + 1));
						else toReturn.add(rawDef.substring(ojIndex + 1, i));
					}
				}				
			}			
		}		
		
		return chunk.toString();
	}

	/**
	 * Keyed by signature with spaces removed, so "Foo( )" and "Foo()" name the same macro.
	 */
	private Map<String, MacroDefinition> macros;
	
	public LedMacrosManager() {
		macros = new HashMap<String, MacroDefinition>();
	}
	
	private boolean expandOnce(Element node)
	throws LedMacroException, LedXmlException {
		boolean changed = false;
		
		// The index only advances when nothing is removed, because removal shifts the later
		// attributes down.
		for(int i=0; i<node.getAttributeCount(); ) {
			Pair2<String, String> att = node.getAttributeAt(i);
			
			// An attribute such as "Child.attr" moves to the attribute attr of the child Child,
			// which is created if needed.
			if(att.getKey().contains(DOT)) {
				changed = true;
				node.removeAttribute(att);
				int dotPos = att.getKey().indexOf(DOT);
				String childName = att.getKey().substring(0, dotPos);
				String attName = att.getKey().substring(dotPos + 1);
				
				Element child = node.getChildByName(childName);
				if(child == null) {
					child = new Element(childName);
					node.addChild(child);
				}
				child.setAttribute(attName, att.getValue());
				
			} else if(att.getValue().startsWith(COLON) || att.getKey().equals(MACRO_TAG)
				|| att.getKey().equals(SELF_TAG)) {
				changed = true;
				node.removeAttribute(att);
				String val = att.getValue();
				if(val.startsWith(COLON)) val = val.substring(1);
				expandMacroUsage(node, att.getKey(), val);
			} else ++i; // Not a macro - leave alone
		}
		
		// Scan children for regular macros
		for(int i=0; i<node.getChildCount(); ) {
			Element ch = node.getChildAt(i);
			
			if(ch.getName().equals(MACRO_TAG)) {
				changed = true;
				node.removeChild(ch);
				expandMacroUsage(node, ch.getName(), ch.getText());
			} else ++i; // Not a macro - leave alone
		}
		
		return changed;
	}
	
	/**
	 * The current level is repeated until nothing changes, because an expansion can bring in new
	 * dotted attributes or macro uses.
	 */
	private void expandAll(Element node)
	throws LedMacroException, LedXmlException {
		// Expand everything possible in this level
		while(expandOnce(node)) { }
		
		// Expand everything possible in children
		for(int i=0; i<node.getChildCount(); ++i) {
			expandAll(node.getChildAt(i));
		}
	}
	
	public Element expand(XmlNode node)
	throws LedMacroException, LedXmlException {
		// Expansion works on the new Element built from the node and returns it.
		Element toReturn = new Element(node);
		expandAll(toReturn);
		
		return toReturn;
	}
	
	public void addMacro(XmlNode node)
	throws LedMacroException {
		MacroDefinition macro = new MacroDefinition(node);
		// A second definition with the same signature raises an exception.
		if(macros.put(macro.getTemplate().replaceAll(" ", ""), 
			macro) != null) throw new LedMacroException("Added macro " +
				"with same name twice: " + macro.getTemplate());
	}
	
	private void expandMacroUsage(Element node,	String att, String rawDef)
	throws LedMacroException, LedXmlException {
		ArrayList<String> vals = new ArrayList<String>();
			// Rebuilds the signature of the use, such as "Foo(x)(y)" giving key "Foo()()" and
			// values "x" and "y", to match the registry key.
			String macroName = extractArgs(rawDef, vals, false)
			.replaceAll(" ", "");
		MacroDefinition macro = macros.get(macroName);
		if(macro == null) {
			// The XML position attributes are read only to place the error message.
			String fId = node.getAttributeValue("XML_FILE_ID");
			String fLine = node.getAttributeValue("XML_LINE");
			String fCol = node.getAttributeValue("XML_COL");
			throw new LedMacroException("Could not find macro: " + "\"" +
				macroName + "\" in file: " + fId + " - line: " + fLine + " col: " + fCol +
				".\n field name: " + att + ", usage: " + rawDef);
		}

		XmlNode ex = macro.expand(vals, node);
		expandByType(node, ex, att, macroName);
	}
	
	private void expandByType(Element node, XmlNode ex, String att, String macroName)
	throws LedMacroException {
		
		// Merge the Parent node into this node
		if(att.equals(MACRO_TAG)) {
			if(ex.getChildByName(NODE_TAG) != null)
				throw new LedMacroException("Trying to exapnd macro \"" +
				macroName + "\" as a simple attribute, while macro has child nodes");
			copyContents(node, ex.getChildByName(PARENT_TAG), macroName);
			
		// Merge the single Node or the Parent into this node
		} else if(att.equals(SELF_TAG)) {
			XmlNode child = ex.getChildByName(NODE_TAG);
			// A "self" use needs exactly one Node or a Parent, but not both; several Node children
			// count as none.
			if(ex.getAllNamed(NODE_TAG).size() != 1) child = null;
			XmlNode parent = ex.getChildByName(PARENT_TAG);
			
			if((child == null && parent == null) ||
				(child != null && parent != null)) throw new LedMacroException(
				"Trying to exapnd macro \"" + macroName + "\" as a self macro" +
				", but macro has to have exactly one child or parent");
			copyContents(node, child == null ? parent : child, macroName);
			
		// Adding single/multiple children
		} else {
			if(ex.getChildByName(PARENT_TAG) != null)
				throw new LedMacroException("Trying to exapnd macro \"" +
				macroName + "\" as a child node, while macro has parent node");

			Element child = node;
			
			// A dotted field name is walked part by part, and the last part names the new
			// elements.
			if(att.indexOf('.') >= 0) {
				String[] parts = att.split(Pattern.quote("."));
				for(String part : parts) child = getOrCreateChild(node, child, part);
				att = parts[parts.length - 1];
			} else child = getOrCreateChild(node, child, att);
			
			Element parent = child.getParent();
			// Any existing child with that name, including a placeholder created just above, is
			// replaced by one new element for each Node in the expansion.
			parent.removeChild(parent.getChildByName(att));
			
			for(Object named : ex.getAllNamed(NODE_TAG)) {
				XmlNode xChild = (XmlNode) named;
				Element newMee = new Element(att);
				copyContents(newMee, xChild, macroName);
				parent.addChild(newMee);
			}
		}
	}

	/**
	 * Looks the name up on root but attaches a newly created element to parent.
	 */
	private Element getOrCreateChild(Element root, Element parent, String tagName) {
		Element child = null;
		if(root.getChildByName(tagName) != null)
			child = root.getChildByName(tagName);
		else {
			child = new Element(tagName);
			parent.addChild(child);
		}
		return child;
	}

	private void copyContents(Element copyTo, XmlNode copyFrom, String macroName)
	throws LedMacroException {
		if(copyFrom == null) return;
		boolean attExists, shouldSkip;

		for(int i=0; i<copyFrom.getAttributeCount(); ++i) {
			Pair2<String, String> found = copyFrom.getAttributeAt(i);
			// The XML position attributes may collide; the target keeps its own values, and any
			// other duplicate attribute is an error.
			shouldSkip = found.getKey().equals("XML_FILE_ID") || 
				found.getKey().equals("XML_LINE") || found.getKey().equals("XML_COL");
			attExists = copyTo.getAttributeValue(found.getKey()) != null;
			if(attExists && (shouldSkip == false)) 
				throw new LedMacroException("Attribute \""
				+ found.getKey() + "\" already exists. "
				+ "Macro: " + macroName + " . at node:\n"
				+ copyTo.toString());
			if(attExists && shouldSkip) {
				// Do not copy this junk
			} else copyTo.setAttribute(found.getKey(), found.getValue());
		}
		
		// Conflicts are checked before any child is added, so a conflict adds no children;
		// attributes copied above remain. Duplicate StackVar children are let through with an info
		// report.
		for(int i=0; i<copyFrom.getChildCount(); ++i) {
			XmlNode ch = copyFrom.getChild(i);
			String tagName = ch.getTagName();
			if(copyTo.getChildByName(tagName) != null) {
				if("StackVar".equals(tagName)) {
					Reporter reporter = LedReporter.getReporter();
					if(reporter.isEnabled()) {
						reporter.info("experimenting with leaving StackVars in macros");
					}
				} else {
					throw new LedMacroException("Child node \""
							+ ch.getTagName() + "\" already exists. "
							+ "Macro: " + macroName + " . at node:\n"
							+ copyTo.toString());
				}
			}
		}
		for(int i=0; i<copyFrom.getChildCount(); ++i) {
			XmlNode ch = copyFrom.getChild(i);
			copyTo.addChild(new Element(ch));
		}
	}
	
	public static class LedMacroException extends Exception {
		public LedMacroException(String msg) 
		{ super(msg); }
	}

}
