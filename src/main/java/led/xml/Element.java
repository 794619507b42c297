/*
 * A mutable, in-memory XML element tree that can be built by hand or copied recursively from a
 * parsed XmlNode, edited, and written back out as XML text. Each element keeps its name, an
 * ordered attribute list, an optional child list and a parent back-reference. addChild,
 * replaceChild and removeChild keep that back-reference in step with the child list. The attribute
 * and child lists stay null until first needed, so readers go through the count methods or check
 * for null. Serialization runs recursively through appendTo, and toXmlNode reparses that text with
 * XmlDocument to get a node tree.
 */
package led.xml;

import java.util.ArrayList;

import led.util.Pair2;

public class Element
{
    // -------------------------------------------------------------------------------------------------------------------------------

    @Override
    public Object clone() {
        // Returns a full recursive copy from deepCopy instead of calling Object.clone, so no
        // Cloneable is needed and the child lists are not shared with the original.
        return deepCopy();
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    private ArrayList<Pair2<String, String>> attributes = null; 
    /**
     * Child elements in document order, null until the first addChild; an empty but non-null list
     * still makes appendTo write a separate closing tag.
     */
    private ArrayList<Element> children = null;
    /**
     * Back-reference set by addChild and replaceChild and cleared by replaceChild and removeChild;
     * changing it never touches any child list.
     */
    private Element parent = null; 
    /**
     * For an element built from XML that has children, this holds only the trimmed text before the
     * first child tag.
     */
    private String text = "";
    private String name;

    // -----------------------------------------------------------------------------------------------------------------------------------
    // Instantiation
    // -----------------------------------------------------------------------------------------------------------------------------------

    public Element(String name) {
        this.name = name;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // Instantiation
    // -----------------------------------------------------------------------------------------------------------------------------------

    public Element(XmlNode xml) {
        // Copies a parsed node recursively: the tag name, then each attribute pair in order, then
        // one new Element per child, each attached through addChild so its parent points here.
        this.name = xml.getTagName();

        // Add the attributes
        if (xml.getAttributeCount() > 0) {
            attributes = new ArrayList<Pair2<String, String>>(xml.getAttributeCount());
            for (int i = 0 ; i < xml.getAttributeCount() ; i++)
                attributes.add(xml.getAttributeAt(i));
        }

        // Copy XML children recursively
        if (xml.getChildCount() > 0) {
            // Presized to the child count; addChild appends to this list because it is no longer
            // null.
            children = new ArrayList<Element>(xml.getChildCount());
            for (int i = 0 ; i < xml.getChildCount() ; i++)
                addChild(new Element(xml.getChild(i)));
        }

        // Copy text value
        if (xml.getChildCount() == 0) {
            // A leaf takes its inner text untrimmed, or an empty string for a self-closing tag,
            // where getInnerText gives null.
            String txt = xml.getInnerText();
            text = (txt == null) ? "" : txt;
        } else {
            // An element with children keeps only the text before its first child, trimmed: for
            // <a> hi <b/></a> the leading text " hi " becomes "hi". Text after or between children
            // is dropped.
            text = xml.getLeadingText().trim();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // Attribute methods
    // -----------------------------------------------------------------------------------------------------------------------------------

    public Element() {
        // Delegates with an empty name; setName can change it later.
        this("");
    }
    
    public int getAttributeCount() {
        return (attributes == null) ? 0 : attributes.size();
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public Pair2<String, String> getAttributeAt(int index) {
        // The index must be below getAttributeCount(); with no attributes the list is null, so no
        // index is valid.
        return attributes.get(index);
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public String getAttributeValue(String attrName) {
        // Linear scan by exact, case-sensitive name. It returns the value of the first match, or
        // null when absent; null also comes back when the matching pair holds a null value.
        if (attributes != null) {
            for (Pair2<String, String> item : attributes) {
                if (item.getFirst().equals(attrName)) {
                    return item.getSecond();
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public Pair2<String, String> getAttributeEntry(String attrName) {
        // Same scan as getAttributeValue, but it returns the pair itself, which can then be passed
        // to removeAttribute.
        if (attributes != null) {
            for (Pair2<String, String> item : attributes) {
                if (item.getFirst().equals(attrName)) {
                    return item;
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public void setAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new ArrayList<Pair2<String, String>>();
        }
        // Replaces the pair in place so the attribute keeps its position, otherwise appends.
        // Setting x again on an element with attributes [a, x] leaves the order [a, x] with the
        // new value.
        for (int i = 0 ; i < attributes.size() ; i++) {
            if (attributes.get(i).getFirst().equals(name)) {
                attributes.set(i, new Pair2<String, String>(name, value));
                return;
            }
        }
        attributes.add(new Pair2<String, String>(name, value));
    }

    // -----------------------------------------------------------------------
    // removeAttribute
    // -----------------------------------------------------------------------

    public void removeAttribute(Pair2<String, String> attr) {
        // ArrayList.remove(Object) drops the first entry equal to attr and ignores one that does
        // not match. The element must already hold an attribute list, so pass an entry obtained
        // from getAttributeEntry.
        attributes.remove(attr);
    }

    // -------------------------------------------------------------------------------------------------------------------------------
    // Child access and manipulation methods
    // -------------------------------------------------------------------------------------------------------------------------------

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public Element getChildAt(int index) {
        // The index must be below getChildCount(); the list is null when there are no children.
        return children.get(index);
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public Element getChildByName(String name) {
        // Returns the first child whose name matches exactly, or null.
        if (children != null) {
            for (Element child : children) {
                if (child.getName().equals(name)) {
                    return child;
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public void addChild(Element newChild) {
        // Appends without checking whether newChild already has another parent or is already
        // listed. The old parent's list is left unchanged, so move a child by calling removeChild
        // on its old parent first.
        if (children == null) {
            children = new ArrayList<Element>();
        }
        children.add(newChild);
        newChild.setParent(this);
    }

    // ----------------------------------------------------------------------
    // replaceChild
    // ----------------------------------------------------------------------

    public void replaceChild(Element oldChild, Element newChild) {
        if (children == null)
            return;

        // Matches by identity and replaces only the first occurrence. When oldChild is not found
        // nothing changes, including parent links. newChild is not taken out of any earlier
        // parent's list.
        for (int i = 0 ; i < children.size() ; i++) {
            if (children.get(i) == oldChild) {
                children.set(i, newChild);
                oldChild.setParent((Element) null);
                newChild.setParent(this);
                return;
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public void removeChild(Element child) {
        if (children != null) {
            // Element does not override equals, so this removes by identity. The parent link is
            // cleared even when child was not in the list.
            children.remove(child);
            child.setParent((Element) null);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public Element getParent() {
        return parent;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    protected void setParent(Element b) {
        // Only sets this side of the link; the parent's child list is kept in step by the calling
        // method.
        parent = b;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public String getName() {
        return name;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public void setName(String name) {
        this.name = name;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public String getText() {
        return text;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public void setText(String value) {
        text = value;
    }
    
    // -----------------------------------------------------------------------
    // appendTo
    // -----------------------------------------------------------------------

    protected void appendTo(final StringBuilder itemsBuilder, final String indent, final String tab, final boolean prettyPrint) {
        // Writes this element and its subtree at the given indent. prettyPrint only controls line
        // breaks; the indent and tab strings are still written when it is false. Attribute values
        // and text are appended as stored. Example with tab "  ": element a with x="1" and one
        // child b with text t gives <a x="1">, then "  <b>t</b>", then </a>, each followed by a
        // newline.
        final String lb = prettyPrint ? "\n" : "";

        itemsBuilder.append(indent);

        itemsBuilder
        .append("<")
        .append(getName());

        // Add the attributes
        if (attributes != null) {
            for (Pair2<String, String> item : attributes) {
                itemsBuilder
                .append(" ")
                .append(item.getFirst())
                .append("=")
                .append("\"")
                .append(item.getSecond())
                .append("\"");
            }
        }

        // Self-closing tag
        if (children == null) {
            // With no child list, an empty or null text gives a self-closing tag; otherwise the
            // text sits between the open and close tags on one line.
            if (text == null || text.isEmpty()) {
                itemsBuilder
                .append("/>")
                .append(lb);
            } 
            
            else {
                itemsBuilder
                .append(">")
                .append(text)
                .append("</")
                .append(getName())
                .append(">")
                .append(lb);
            }
        } 
        
        // Closing after sub-elements
        else {
            // With a child list, even an empty one, the open and close tags are written on
            // separate lines.
            itemsBuilder
            .append(">")
            .append(lb);

            // The element's own text goes before all children and at this element's indent, not at
            // the child indent.
            if (!text.isEmpty()) {
                itemsBuilder
                .append(indent)
                .append(text)
                .append(lb);
            }
            
            // Sub-elements
            if (children != null) {
                // Each level of nesting adds one tab to the indent.
                String indent2 = indent + tab;
                for (Element child : children) {
                    child.appendTo(itemsBuilder, indent2, tab, prettyPrint);
                }
            }

            itemsBuilder
            .append(indent)
            .append("</")
            .append(getName())
            .append(">")
            .append(lb);
        }
    }

    // ----------------------------------------------------------------------
    // toString
    // ----------------------------------------------------------------------

    @Override
    public String toString() {
        // Pretty-printed with a two-space indent per level.
        return toFormattedString("  ", true);
    }

    // ----------------------------------------------------------------------
    // toFormattedString
    // ----------------------------------------------------------------------

    public String toFormattedString(String indentStr, boolean textContent) {
        StringBuilder itemsBuilder = new StringBuilder();
        // Starts at an empty indent. indentStr is added once per level, and textContent is passed
        // on as the line-break switch.
        appendTo(itemsBuilder, "", indentStr, textContent);
        return itemsBuilder.toString();
    }

    // -----------------------------------------------------------------------
    // toXmlNode
    // -----------------------------------------------------------------------
    
    public XmlNode toXmlNode() throws LedXmlException {
    	// Round-trips through text: it serializes with toString and parses that string. The
    	// returned node therefore belongs to a new XmlDocument, and later changes to this element
    	// do not reach it. Parse errors surface as LedXmlException.
    	return XmlDocument.parse(this.toString());
    }
    
    // -----------------------------------------------------------------------
    // deepCopy
    // -----------------------------------------------------------------------

    public Element deepCopy() {
        // Name and text are copied. The copy reports the same parent as the original, although
        // that parent's child list does not include the copy.
        Element copy = new Element(name);
        copy.text = text;
        copy.parent = parent;
        copy.parent = parent;

        // Copy attributes
        if (attributes != null) {
            // A new list holding the same pair objects, so the pairs themselves are shared with
            // the original.
            copy.attributes = new ArrayList<Pair2<String, String>>();
            copy.attributes.addAll(attributes);
        }

        // Copy children
        if (children != null) {
            // Each child is copied recursively and reattached through addChild, so the copied
            // children point to the copy, not to the original.
            copy.children = new ArrayList<Element>();
            for (Element b : children) {
                copy.addChild(b.deepCopy());
            }
        }

        return copy;
    }

}
