/*
 * Represents a tree of string, binary, map and list nodes read from XML or JSON, and turns it back
 * into XML elements, XML text, JSON or plain Java collections. The abstract base holds a node's
 * name and an optional list of fallback nodes that key lookups consult after the node's own data;
 * subclasses supply size, child access and key lookup. LedDataParser builds trees from a SAX
 * handler, from XmlDocument, from json-simple objects or from a Jackson token stream.
 * LedDataSerializer walks trees recursively, writing leaf values as text or attributes and
 * non-leaf values as nested elements. appendChild and copyWithChildren return copies, while the
 * editable map and list variants are changed in place during parsing.
 */
package led.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import led.util.FileUtil;
import led.util.StringUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.Node;
import led.util.PathResolver.SimpleMatch;
import led.xml.Element;
import led.xml.LedXmlException;
import led.xml.XmlDocument;
import led.xml.XmlNode;

import org.json.simple.JSONValue;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sizes differ by kind: a leaf has size 1 and returns itself as child 0, the empty node has size
 * 0, a map has size 1 and returns itself, and a list has one entry per item. Iteration and
 * getMatchAt therefore treat a single value as a one-element sequence.
 */
public abstract class LedData implements Serializable, Iterable<LedData>, Node {


    private static final long serialVersionUID = 1L;

    /**
     * Shared by every string node so that equal texts held by many nodes point to one String
     * instance; each key maps to itself.
     */
    private static final ConcurrentHashMap<String, String> internedStrings = new ConcurrentHashMap<>();

    /**
     * Shared instance handed out by empty(); fromObject builds a separate empty node whenever a
     * name must be set, so this one is never renamed.
     */
    private static LedDataEmpty emptyNode = new LedDataEmpty();

    /**
     * Fallback nodes searched by getMatchFor and collectValues when this node's own lookup finds
     * nothing, and printed by toDebugString; null means none. parseXmlWithDefaults sets it to hold
     * the defaults, and appendChild and copyWithChildren fill it on a fresh copy.
     */
    private List<LedData> children = null;

    /**
     * Walks positions 0 to size()-1 through getChild, so a leaf or a map yields itself once and
     * the empty node yields nothing. size() is read again on each hasNext, so an editable list
     * that grows during iteration extends the walk.
     */
    @Override
    public Iterator<LedData> iterator() {

        return new Iterator() {

            int index = 0;

            public Object next() {
                return nextItem();
            }

            // Nodes cannot be removed through the iterator; editable types are changed through
            // their own methods.
            public void remove() {
                throw new RuntimeException("remove not supported on LedData");
            }

            public LedData nextItem() {
                return getChild(index++);
            }

            @Override
            public boolean hasNext() {
                return index < size();
            }
        };
    }

    /**
     * Used by the Jackson-based reader, which then carries on and returns whatever it had built so
     * far.
     */
    private static void logParseError(Exception e) {
        Reporter reporter = LedReporter.getReporter();
        if(reporter.isEnabled())
            reporter.report("JsonReader: parse failed (fromJSONStream): "+e.getMessage());
    }

    /**
     * Replaces the fallback list; called by parseXmlWithDefaults on a freshly parsed tree.
     */
    private void setChildren(List<LedData> children) {
        this.children = children;
    }

    protected List<LedData> getChildren2() {
        return children;
    }

    /**
     * A one-element list goes through appendChild, which returns this node unchanged if that
     * element is null or empty. Any other list, including null or an empty one, is added after
     * this node's own fallbacks on a copy.
     */
    public LedData wrapList(List<LedData> data) {
        return data != null && data.size()==1? appendChild(data.get(0)):copyWithChildren(data,null);
    }

    /**
     * Never changes this node: it is returned as is for a null or empty argument, or else a copy
     * is returned whose fallback list is this node's fallbacks followed by data.
     */
    public LedData appendChild(LedData data) {
        if (data == null || data.isEmpty())
            return this;
        LedData result = copy();
        result.appendToList(children, data);

        // copy() does not carry the name, so it is set again on the result.
        result.setName(name);
        return result;
    }

    /**
     * Returns a copy whose fallback list is this node's fallbacks followed by data, named
     * forceName when that is given and with this node's name otherwise.
     */
    public LedData copyWithChildren(List<LedData> data, String forceName) {
        LedData result = copy();
        result.mergeChildren(this, data);
        if (forceName != null)
            result.setName(forceName);
        else
            result.setName(name);
        return result;
    }

    /**
     * Runs on the new copy, so it fills the copy's fallback list from the input node's fallbacks
     * and the extra list.
     */
    private void mergeChildren(LedData input, List<LedData> children) {
        combineLists(input.children, children);
    }

    /**
     * Leaves children as it is (null on a fresh copy) when both lists are null or empty; otherwise
     * builds a new list, so neither source list is shared with the result.
     */
    private void combineLists(List<LedData> list1, List<LedData> list2) {
        boolean empty1 = list1 == null || list1.size() == 0;
        boolean empty2 = list2 == null || list2.size() == 0;

        if ((empty1 && empty2))
            return;
        else {
            children = new ArrayList<LedData>();

            if (list1 != null)
                children.addAll(list1);
            if (list2 != null)
                children.addAll(list2);
        }
    }

    /**
     * Builds a fresh fallback list of list1's items followed by newNode; nothing is created when
     * list1 is empty and newNode is null.
     */
    private void appendToList(List<LedData> list1, LedData newNode) {
        boolean empty1 = list1 == null || list1.size() == 0;

        if ((empty1 && newNode == null))
            return;
        else {
            children = new ArrayList<LedData>();

            if (list1 != null)
                children.addAll(list1);
            if (newNode != null)
                children.add(newNode);
        }
    }

    /**
     * Nodes keep no reference to a parent, so every node answers null.
     */
    @Override
    public Node getParent() {
        return null;
    }

    /**
     * Plain value for this node: the base returns its text, while maps return an Element and lists
     * a list of Elements.
     */
    public Object toObject() {
        return getText();
    }

    /**
     * Turns node.toObject() into an Element: null or the empty node give a bare element, an
     * Element (from a map) is used directly, a list of Elements (from a list node) becomes the
     * children of a new element, an XmlNode is wrapped, and anything else becomes text.
     */
    public static Element toXmlElement(LedData node, String forceTag) {

        Element e = null;
        Object value = node.toObject();
        if (value instanceof LedDataEmpty || value == null)
            e = new Element();
        else if (value instanceof Element)
            e = (Element) value;
        else if (value instanceof List) {
            e = new Element();
            for (Element childE : (List<Element>) (List) FileUtil.cast(value))
                e.addChild(childE);

        } else if (value instanceof XmlNode)
            e = new Element((XmlNode) value);
        else {
            e = new Element();
            e.setText(value.toString());
        }

        // getName never returns null, so without forceTag the tag is the node name, which may be
        // empty.
        if (forceTag != null)
            e.setName(forceTag);
        else if (node.getName() != null)
            e.setName(node.getName());
        return e;
    }

    /**
     * Only LedDataList reports true.
     */
    public boolean isTerminal() {
        return false;
    }

    /**
     * Negative indexes count from the end: with size 3, -1 becomes 2. An index still outside the
     * range goes to getChild unchanged.
     */
    public Match getMatchAt(int i) {
        if (i < 0)
            i = i + size();
        return new SimpleMatch(getChild(i), false);
    }

    /**
     * Looks the key up on this node first, then depth-first in each fallback node in order,
     * returning the first non-empty match. With no fallbacks the own result is returned even when
     * it is empty.
     */
    public Match getMatchFor(String name) {
        Match result = getByKey(name);
        if (result.isEmpty() && children != null) {
            for (LedData child : children) {
                Match childResult = child.getMatchFor(name);
                if (!childResult.isEmpty())
                    return childResult;
            }
            return SimpleMatch.empty();
        }
        return result;
    }

    /**
     * Same search order as getMatchFor, over value lists: own values first, then each fallback
     * until one yields at least one value.
     */
    public List<Object> collectValues(String key) {
        List<Object> myResults = getOwnValues(key);

        if (myResults.size() <= 0 && children != null)
            for (LedData child : children) {
                myResults = child.collectValues(key);
                if (myResults.size() > 0)
                    break;
            }

        return myResults;
    }

    /**
     * The empty node stands in when nothing is found, so callers such as getString can call
     * getText without a null check and get null.
     */
    public LedData getFirstNode(String name) {
        ArrayList<LedData> r = getNodes(name);
        if (r.size() == 0)
            return LedData.empty();
        else
            return r.get(0);
    }

    /**
     * Every collected value is expected to be a LedData, which the map and list implementations
     * here supply.
     */
    public ArrayList<LedData> getNodes(String name) {
        return (ArrayList<LedData>) (ArrayList) FileUtil.cast(collectValues(name));
    }

    /**
     * Wraps the key strings themselves as string nodes, not the values stored under them.
     */
    public List<LedData> getNamedChildren() {
        List<LedData> r = new ArrayList<LedData>();
        for (String key : getKeys()) {
            r.add(LedData.fromObject(key));
        }
        return r;
    }

    public String getText() {
        return null;
    }

    /**
     * A node without fallbacks prints its short text; one with fallbacks prints its class and
     * text, then each fallback under a numbered Default heading.
     */
    public String toDebugString() {
        if (children == null)
            return getShortText();
        else {
            StringBuilder r = new StringBuilder();
            r.append(this.getClass().getSimpleName() + ": " + getShortText());
            for (int i = 0; i < children.size(); i++) {
                r.append("\nDefault " + i + ":\n");
                r.append(children.get(i).toDebugString());
            }

            return r.toString();
        }

    }

    public String getShortText() {
        return getText();
    }

    public String toString() {
        return toDebugString();
    }

    public String getString(String name) {
        return getFirstNode(name).getText();
    }

    /**
     * Only nodes of size 0 with no fallbacks count as empty, that is the empty node and a list
     * with no items.
     */
    public boolean isEmpty() {
        return size() == 0 && children == null;
    }

    public static LedData empty() {
        return emptyNode;
    }

    public static LedData fromObject(Object input) {
        return fromObject(input, null);
    }

    public static LedData fromObject(Object input, String name) {
        return fromObject(input, name, false);
    }

    /**
     * An existing LedData is returned unchanged and is never renamed. Null becomes the shared
     * empty node, or a new one when a name must be set. Strings, booleans, ints and longs become
     * string nodes through toString, and doubles are written with eight decimals, so 2.5 gives
     * "2.50000000". Without deepCopy, lists and maps are wrapped directly and must already hold
     * LedData; with deepCopy each element is converted recursively into new containers. Any other
     * type yields null.
     */
    public static LedData fromObject(Object input, String name, boolean deepCopy) {
        LedData result = null;
        if (input instanceof LedData)
            result = (LedData) input;
        else {
            if (input == null)
                result = name != null ? new LedDataEmpty() : LedDataEmpty.empty();
            else if (input instanceof XmlNode)
                result = LedDataParser.fromXmlElement((XmlNode) input);
            else if (input instanceof String)
                result = new LedDataString((String) input);
            else if (input instanceof Boolean)
                result = new LedDataString(input.toString());
            else if (input instanceof Integer)
                result = new LedDataString(input.toString());
            else if (input instanceof Long)
                result = new LedDataString(input.toString());
            else if (input instanceof Double)
                result = new LedDataString(String.format(Locale.ENGLISH,"%.8f",((Double) input)));
            else if (input instanceof byte[])
                result = new LedDataBinary((byte[]) input);
            else if (input instanceof XmlDocument)
                result = LedDataParser.fromXmlElement(((XmlDocument) input).getRoot());
            else if (input instanceof List) {
                if (deepCopy) {
                    List<LedData> values = new ArrayList<LedData>(((List) input).size());
                    for(Object o:(List)input)
                        values.add(fromObject(o,null,true));
                    // The converted values are all LedData, so the cast only changes the element
                    // type.
                    List<LedData> neutralList = (List<LedData>) (List) FileUtil.cast(values);
                    result = new LedDataList(neutralList);
                } else {
                    List<LedData> neutralList = (List<LedData>) (List) FileUtil.cast(input);
                    result = new LedDataList(neutralList);
                }
            } else if (input instanceof Map)
                if (deepCopy) {
                    Map<String, Object> map = (Map<String, Object>) input;
                    Map<String, LedData> values = new HashMap<String, LedData>(map.size());
                    // During the deep copy each value is named after its key; values that already
                    // are LedData keep their own name.
                    for(Map.Entry e:((Set<Map.Entry>)(Set)map.entrySet()))
                        values.put((String)e.getKey(),fromObject(e.getValue(),(String)e.getKey(),true));
                    result = new LedDataMap(values);
                } else {
                    Map<String, LedData> neutralMap = (Map<String, LedData>) (Map) FileUtil.cast(input);
                    result = new LedDataMap(neutralMap);
                }
            else
                return null;
            if (name != null)
                result.setName(name);
        }
        return result;
    }

    /**
     * Leaves and maps return themselves, since their child 0 is the node itself; only a node of
     * size 0 gives the empty node.
     */
    public LedData getFirstChild() {
        if (size() >= 1)
            return this.getChild(0);
        else
            return LedDataEmpty.empty();
    }

    /**
     * Built from the iteration, so a leaf or a map gives a one-element list holding itself.
     */
    public List<LedData> toList() {
        ArrayList<LedData> result = new ArrayList<LedData>(size());
        for (LedData item : this) {
            result.add(item);
        }
        return result;
    }
    /**
     * Starts as an empty string; the editable types' no-argument constructors set null, which
     * getName reports as an empty string.
     */
    private String name="";
    public String getName(){
        return name==null?"":name;
    }

    protected void setName(String name){
        this.name=name;
    }

    /**
     * Creates a node of the same kind over the same data but without name or fallbacks; callers
     * set both afterwards.
     */
    protected abstract LedData copy();

    public abstract LedData getChild(int i);

    public abstract Match getByKey(String key);

    public abstract List<Object> getOwnValues(String key);

    public abstract Set<String> getKeys();

    public abstract int size();

    public abstract boolean isLeaf();

    /**
     * Non-leaf base whose key set is the distinct names of its children. LedDataList uses this, so
     * items with the same name give one key; LedDataMap replaces it with its own keys.
     */
    public abstract static class LedDataWithChildren extends LedData {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean isLeaf() {
            return false;
        }

        @Override
        public Set<String> getKeys() {
            Set<String> result = new HashSet<>(size());

            for (LedData value : (List<LedData>) (List) getChildren()) {
                result.add(value.getName());
            }

            return result;
        }
    }

    /**
     * Leaves hold no keys or values and act as a one-element sequence that contains themselves.
     */
    public abstract static class LedDataLeaf extends LedData {

        private static final long serialVersionUID = 1L;

        @Override
        public List<Object> getChildren() {
            return new ArrayList<>();
        }

        @Override
        public Match getByKey(String key) {
            return SimpleMatch.empty();
        }

        @Override
        public List<Object> getOwnValues(String key) {
            return new ArrayList<>();
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public LedData getChild(int i) {
            return this;
        }

        @Override
        public boolean isLeaf() {
            return true;
        }

        @Override
        public Set<String> getKeys() {
            return new HashSet<>();
        }
    }


    /**
     * The only node of size 0; its text is null, and maps and lists print it by its class name.
     */
    public static class LedDataEmpty extends LedDataLeaf {


        private static final long serialVersionUID = 1L;

        @Override
        protected LedData copy() {
            return new LedDataEmpty();
        }

        @Override
        public int size() {
            return 0;
        }


    }

    /**
     * Leaf holding a string whose instance is shared through the intern map.
     */
    public static class LedDataStringBase extends LedDataLeaf {

        private static final long serialVersionUID = 1L;
        private String value;

        @Override
        protected LedData copy() {
            return new LedDataStringBase(value);
        }

        /**
         * The value must not be null, since ConcurrentHashMap rejects null keys; the parsers check
         * for null text and build an empty node instead.
         */
        public LedDataStringBase(String value) {
            // When the text was seen before, the stored instance is reused, so equal texts share
            // one String.
            String iv = internedStrings.get(value);
            if (iv != null)
                this.value = iv;
            else {

                internedStrings.put(value, value);
                this.value = value;
            }
        }

        public String getText() {
            return value;
        }

    }

    /**
     * The string leaf that fromObject and the parsers create; copy keeps this subclass.
     */
    public static class LedDataString extends LedDataStringBase {


        private static final long serialVersionUID = 1L;

        @Override
        protected LedData copy() {
            return new LedDataString(getText());
        }

        public LedDataString(String value) {
            super(value);
        }
    }

    /**
     * Converts node trees to XML elements, XML text, plain Java collections and JSON. Map nodes
     * are read by key directly; other non-leaf nodes gather each key's values through
     * collectValues, and a single gathered value is unwrapped.
     */
    public static class LedDataSerializer {

        /**
         * Replaces the four characters that would end element text or a double-quoted attribute;
         * apostrophes are left as they are.
         */
        private static String escapeXml(String input) {
            return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        /**
         * Leaves become element text. List items become elements named after their own name, or
         * List when unnamed. Map keys become attributes for leaf values, the element text for
         * special_tag_for_text, or child elements named after the key, one per item when the value
         * is a list.
         */
        public static Element toXmlElement(LedData node, boolean escape) {
            Element r = new Element();

            String tagName = node.getName();
            // An unnamed node is written as Node.
            if (tagName == null || tagName.equalsIgnoreCase(""))
                tagName = "Node";
            r.setName(tagName);

            if (node.isLeaf()) {
                String text = node.getText();
                if (text != null && escape)
                    text = escapeXml(text);
                r.setText(text);

            } else {
                if (node instanceof LedData.LedDataList) {
                    for (LedData child : (List<LedData>) (List) node.getChildren()) {
                        String childTag = child.getName();
                        Element xmlChild = toXmlElement(child, escape);
                        if (childTag.isEmpty())
                            xmlChild.setName("List");
                        else
                            xmlChild.setName(childTag);
                        r.addChild(xmlChild);
                    }
                } else {
                    boolean isMap = node instanceof LedData.LedDataMap;
                    LedData.LedDataMap nodeMap = null;
                    if (isMap) {
                        nodeMap = (LedData.LedDataMap) node;
                    }
                    for (String key : node.getKeys()) {
                        LedData child = null;
                        if (isMap)
                            child = (LedData) nodeMap.getMatchFor(key).getValue();
                        else {
                            // For a list node, collectValues gathers the key from every map item,
                            // so the values are wrapped as a list named after the key and
                            // unwrapped when only one was found.
                            child = LedData.fromObject(node.collectValues(key), key);
                            if (child.size() == 1)
                                child = child.getChild(0);
                        }
                        if (child.isLeaf()) {
                            String text = child.getText();
                            if (text != null && escape)
                                text = escapeXml(text);
                            if ("special_tag_for_text".equals(key))
                                r.setText(text);
                            else
                                r.setAttribute(key, text);
                        } else {
                            if (child instanceof LedData.LedDataList) {
                                for (LedData c : (List<LedData>) (List) child.getChildren()) {
                                    Element e = toXmlElement(c, escape);
                                    e.setName(key);
                                    r.addChild(e);
                                }
                            } else {
                                Element e = toXmlElement(child, escape);
                                e.setName(key);
                                r.addChild(e);
                            }
                        }
                    }
                }
            }

            return r;
        }

        /**
         * Sorts a copy so that writeXml emits attributes and child elements in key order, giving
         * the same output whatever the map's iteration order is.
         */
        public static <T extends Comparable<? super T>> List<T> sortedCopy(
                Collection<T> collection) {
            List<T> list = new ArrayList<T>(collection);
            Collections.sort(list);
            return list;
        }

        /**
         * Streams XML for one node. The tag is the node name, or defaultTag when the name is empty
         * or forceTag is set, so nested values take the key they are stored under. The empty node
         * writes a self-closing tag, and other leaves write their text between tags. A list writes
         * its items as siblings with no wrapping element.
         */
        private static void writeXml(Writer buffer, LedData node, String defaultTag, boolean forceTag, boolean escape) throws IOException {

            String tagName = node.getName();
            if (tagName == null || tagName.isEmpty() || forceTag)
                tagName = defaultTag;

            if (node.isLeaf()) {

                if (node instanceof LedDataEmpty)
                    buffer.append("<").append(tagName).append("/>");
                else {
                    String text = node.getText();
                    if (text != null && escape)
                        text = escapeXml(text);
                    buffer.append("<").append(tagName).append(">").append(text).append("</").append(tagName).append(">");
                }
            } else {
                if (node instanceof LedData.LedDataList) {
                    for (LedData child : (List<LedData>) (List) node.getChildren()) {
                        writeXml(buffer, child, "List", false, escape);
                    }
                } else {
                    boolean isMap = node instanceof LedData.LedDataMap;
                    LedData.LedDataMap nodeMap = null;
                    if (isMap)
                        nodeMap = (LedData.LedDataMap) node;
                    // Maps and other non-leaf nodes take two passes over the sorted keys: the
                    // first builds the opening tag from leaf values and picks up the inline text,
                    // and the second writes non-leaf values as nested elements after the opening
                    // tag has been closed.
                    String prefix = "<" + tagName;
                    String postfix = null;
                    boolean hasChildren = false;
                    List<String> sortedKeys = sortedCopy(node.getKeys());
                    for (String key : sortedKeys) {
                        LedData child = null;
                        if (isMap)
                            child = (LedData) nodeMap.getMatchFor(key).getValue();
                        else {
                            child = LedData.fromObject(node.collectValues(key), key);
                            if (child.size() == 1)
                                child = child.getChild(0);
                        }
                        if (child.isLeaf()) {
                            String text = child.getText();
                            if (text != null && escape)
                                text = escapeXml(text);
                            if ("special_tag_for_text".equals(key))
                                postfix = text;
                            else
                                prefix += " " + key + "=\"" + text + "\"";
                        } else {
                            // Reached only for non-leaf values, so it becomes true and stays true
                            // for the rest of the loop.
                            hasChildren = !child.isLeaf();

                        }
                    }
                    // With no text and no nested values the tag closes itself: a map holding a=1
                    // and named Item gives <Item a="1"/>.
                    buffer.append((postfix == null && !hasChildren) ? prefix + "/>" : prefix + ">");
                    if (postfix != null)
                        buffer.append(postfix);
                    for (String key : sortedKeys) {
                        LedData child = null;
                        if (isMap)
                            child = (LedData) nodeMap.getMatchFor(key).getValue();
                        else {
                            child = LedData.fromObject(node.collectValues(key), key);
                            if (child.size() == 1)
                                child = child.getChild(0);
                        }
                        if (!child.isLeaf()) {
                            if (child instanceof LedData.LedDataList) {
                                for (LedData c : (List<LedData>) (List) child.getChildren()) {
                                    // Each list item is forced to take the key as its tag, so a
                                    // key b holding two maps gives two <b> elements.
                                    writeXml(buffer, c, key, true, escape);
                                }
                            } else {
                                writeXml(buffer, child, key, true, escape);
                            }
                        }
                    }
                    // Follows the self-closing choice above, so a closing tag is written only when
                    // the opening tag was left open.
                    if (hasChildren || postfix != null)
                        buffer.append("</").append(tagName).append(">");
                }
            }
        }

        /**
         * Errors are reported and give a null result rather than an exception.
         */
        private static String renderXml(LedData node, boolean escape) {
            Writer result = null;
            try {
                result = new StringWriter();
                writeXml(result, node, "Node", false, escape);
                String xml = result.toString();
                result.close();
                return xml;
            } catch (Exception e) {
                LedReporter.getReporter().reportException(e);
                return null;
            }
        }

        /**
         * Creates missing parent folders and writes UTF-8. The writer is closed even when writing
         * fails, and any error is reported rather than thrown.
         */
        public static void writeXmlFile(String path, LedData node, boolean escape) {
            try {
                FileUtil.mkdirsForParent(path);
                Writer buffered = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
                try {
                    writeXml(buffered, node, "Node", false, escape);
                } finally {
                    buffered.close();
                }
            } catch (Exception e) {
                LedReporter.getReporter().reportException(e);
            }
        }

        /**
         * Writes the JSON form with no schema and without unescaping, so every leaf value comes
         * out as a JSON string.
         */
        public static void writeJsonFile(String path, LedData node) {
            try {
                FileUtil.mkdirsForParent(path);
                Writer buffered = null;
                buffered = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
                try {
                    Object json = LedDataSerializer.toPlainObject(node,null,false);
                    JSONValue.writeJSONString(json,buffered);
                } finally {
                    buffered.close();
                }
            } catch (Exception e) {
                LedReporter.getReporter().reportException(e);
            }
        }

        public static String toXmlString(LedData node, boolean escape) {
            return renderXml(node,escape);
        }

        public static String toXmlString(LedData node) {
            return toXmlString(node, false);
        }

        /**
         * Converts a node into Strings, Lists and Maps for JSON, typing leaves by a parallel
         * schema tree. A leaf schema's text names the type, one of Number, Boolean or Null; other
         * text, a missing schema or a non-leaf schema keeps the leaf text. With unescape set, XML
         * entities in the leaf text are decoded first.
         */
        public static Object toPlainObject(LedData node, LedData schema, boolean unescape) {
            Object result = null;
            if (node.isLeaf()) {

                String text = node.getText();
                if (unescape) text = StringUtil.unescapeXml(text);

                // A non-leaf schema cannot describe a leaf, so it is dropped.
                if (schema != null && !schema.isLeaf())
                    schema = null;

                if (schema == null || schema instanceof LedDataEmpty) {
                    result = text;
                } else {
                    String t = schema.getText();
                    // Whole numbers become Integers (Longs beyond int range) and others Doubles: "3.0" gives 3 and "2.5"
                    // gives 2.5. Text that does not parse stays a string.
                    if (t.equalsIgnoreCase("Number")) {
                        Double resultD = ValueResolver.parseDouble(text, (Double) null);
                        if(resultD!=null) {
                            // A whole value outside the int range, such as 3000000000, comes back
                            // as a Long.
                            if (Math.floor(resultD) == resultD)
                                return (resultD >= Integer.MIN_VALUE && resultD <= Integer.MAX_VALUE) ? (Object) resultD.intValue() : (Object) resultD.longValue();
                            else
                                return resultD.doubleValue();
                        }
                        else{
                            result = text;
                        }
                    } else if (t.equalsIgnoreCase("Boolean")) {
                        // Text that does not parse as a boolean stays a string.
                        Boolean resultB = ValueResolver.parseBoolean(text,(Boolean)null);
                        if(resultB!=null)
                            return resultB.booleanValue();
                        else{
                            result = text;
                        }
                    } else if(t.equalsIgnoreCase("Null")) {
                        // A Null schema drops the value even when the leaf has text.
                        result = null;
                    }else{
                        result = text;
                    }
                }
            } else {
                // A list schema is used in one of two ways: one schema item per node item when the
                // sizes match, or a single schema item applied to every node item. A schema list
                // holding one Number leaf therefore types each item of a list of any length.
                if (node instanceof LedData.LedDataList) {
                    if(!(schema instanceof LedData.LedDataList)) schema = null;
                    List<Object> resultList = new ArrayList<Object>(node.size());
                    List<Object> childList = node.getChildren();
                    if(schema!=null && schema.size()==node.size()) {
                        List<Object> schemaList = schema.getChildren();
                        for (int i = 0; i < childList.size(); i++) {
                            resultList.add(toPlainObject((LedData) childList.get(i),(LedData) schemaList.get(i),unescape));
                        }
                    }
                    else{
                        // A schema whose size fits neither rule is ignored.
                        if(schema==null || schema.size()!=1)
                            schema = null;
                        for(Object o:childList){
                            resultList.add(toPlainObject((LedData)o,schema==null?null:schema.getChild(0),unescape));
                        }
                    }
                    result = resultList;
                } else {
                    // Only a map schema applies to a map node; each key's schema is looked up in
                    // it under the same key.
                    if(!(schema instanceof LedData.LedDataMap)) schema = null;
                    boolean isMap = node instanceof LedData.LedDataMap;
                    LedData.LedDataMap nodeMap = null;
                    // The output is a HashMap, so key order in the JSON does not follow the
                    // source.
                    Map<String,Object> resultMap = new HashMap<>();
                    if (isMap)
                        nodeMap = (LedData.LedDataMap) node;
                    for (String key : node.getKeys()) {
                        LedData child = null;
                        if (isMap)
                            child = (LedData) nodeMap.getMatchFor(key).getValue();
                        else {
                            child = LedData.fromObject(node.collectValues(key), key);
                            if (child.size() == 1)
                                child = child.getChild(0);
                        }
                        resultMap.put(key,toPlainObject(child,schema==null?null:(LedData)schema.getMatchFor(key).getValue(),unescape));
                    }
                    result = resultMap;
                }
            }
            return result;
        }

        public static String toJsonString(LedData node, LedData schema, boolean unescape){
            return JSONValue.toJSONString(toPlainObject(node,schema,unescape));
        }

        /**
         * Without a schema every leaf is a string, with XML entities in leaf text decoded.
         */
        public static String toJsonString(LedData node){
            return toJsonString(node,null,true);
        }

    }

    /**
     * Builds node trees from XML through SAX or XmlDocument, and from JSON through json-simple or
     * Jackson streaming.
     */
    public static class LedDataParser {
        /**
         * Appends value to the editable list under key, creating the list on first use, and names
         * value after the key. Returns the key only when the list was created and null otherwise.
         * A key that already holds an attribute value throws, because attributes and child
         * elements share one map.
         */
        private static String addImportedNode(Map<String, LedData> map, String key, LedData value) {
            LedData existing = map.get(key);
            String r = null;
            if (existing == null) {
                LedData.LedDataListEditable children = new LedData.LedDataListEditable();
                children.asArrayList().add(value);
                map.put(key, children);
                r = key;
            } else {
                if (existing instanceof LedData.LedDataListEditable) {
                    LedData.LedDataListEditable children = (LedData.LedDataListEditable) existing;
                    children.asArrayList().add(value);
                } else {
                    throw new RuntimeException("LedData cannot import XMLs with attributes and nodes of the same name (" + key + ")");
                }
            }
            value.setName(key);
            return r;
        }

        /**
         * Converts an XmlNode recursively. Attributes become string values, child elements are
         * grouped into lists by tag, inline text is kept under special_tag_for_text when there are
         * no child elements, and the whole becomes a map named after the tag.
         */
        public static LedData fromXmlElement(XmlNode element) {
            LedData result = null;
            Map<String, LedData> map = null;
            int attrCount = element.getAttributeCount();
            int childCount = element.getChildCount();
            String lastImportedListName = null;
            if (attrCount > 0 || childCount > 0) {
                map = new HashMap<String, LedData>();
                for (int i = 0; i < attrCount; i++) {
                    String key = (String) element.getAttributeAt(i).getKey();
                    map.put(key, LedData.fromObject((String) element.getAttributeAt(i).getValue(), key));
                }
                for (int i = 0; i < childCount; i++) {
                    lastImportedListName = addImportedNode(map, element.getChild(i).getTagName(), LedDataParser.fromXmlElement(element.getChild(i)));
                }
            }

            // "special_tag_for_text" is used in maps to store inline text
            if (map == null || map.isEmpty()) {
                // An element with neither attributes nor children becomes a plain string, or
                // a new empty node when it has no inner text.
                String text = element.getInnerText();
                if (text == null)
                    result = new LedDataEmpty();
                else
                    result = new LedDataString(text);
            } else {
                if (childCount == 0) {
                    String text = element.getInnerText();
                    if (text != null)
                        map.put("special_tag_for_text", LedData.fromObject(text));
                }
                // lastImportedListName is non-null only when the tag of the final child had not
                // appeared before, and that list alone is rewrapped as a plain LedDataList under
                // the same key. For children a then b the list for b is rewrapped, while for a
                // then a the name is null.
                if (lastImportedListName != null && !lastImportedListName.isEmpty()) {
                    LedData.LedDataListEditable children = (LedDataListEditable) map.get(lastImportedListName);
                    result = new LedData.LedDataList(children.asArrayList());
                    result.setName(lastImportedListName);
                    map.put(lastImportedListName,result);
                }

                // result is replaced by the map node; the list built above remains only inside the
                // map.
                result = new LedDataMap(map);
                result.setName(element.getTagName());
            }
            return result;
        }

        // Unsupported features are skipped so that parsing still works on other SAX implementations
        private static void disableExternalEntities(SAXParserFactory factory) {
            String[] features = {
                    "http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities",
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd"
            };
            boolean[] values = {false, false, false};
            for (int i = 0; i < features.length; i++) {
                try {
                    factory.setFeature(features[i], values[i]);
                } catch (Exception e) {
                    // feature not supported by this parser
                }
            }
        }

        /**
         * Uses the SAX handler unless preferFastParser is set. A SAX failure is reported together
         * with up to the first 200 characters of the input, and parsing then falls through to the
         * XmlDocument path, whose LedXmlException is the only error this method throws.
         */
        public static LedData parseXml(String input, boolean preferFastParser) throws LedXmlException {

            if (!preferFastParser) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser;
                try {
                    disableExternalEntities(factory);
                    saxParser = factory.newSAXParser();
                    SaxHandler handler = new SaxHandler();
                    saxParser.parse(new InputSource(new StringReader(input)), handler);
                    return handler.getResult();
                } catch (Exception e) {
                    Reporter reporter = LedReporter.getReporter();
                    if (reporter.isEnabled()) {
                        reporter.report("SAXXMLParser: parse() failed (fromXmlString):  " + e.getMessage());
                        reporter.report("SAXXMLParser: on string:  " + input.substring(0, Math.min(input.length(), 200)) + "...");
                    }
                }
            }
            return parseXmlWithDefaults(input, null);
        }

        public static LedData parseXml(String input) throws LedXmlException {
            return parseXml(input, false);
        }

        /**
         * Parses with XmlDocument and attaches defaults as the only fallback node, so getMatchFor,
         * collectValues and getString consult the defaults for keys the document lacks. With
         * defaults holding timeout=5 and no timeout in the XML, getString("timeout") returns "5".
         */
        public static LedData parseXmlWithDefaults(String input, LedData defaults) throws LedXmlException {
            LedData result = fromXmlElement(XmlDocument.parse(input));
            if (defaults != null) {
                result.setChildren(FileUtil.singletonList(defaults));
            }
            return result;
        }

        /**
         * Returns null and reports the failure when the stream cannot be parsed; the stream is not
         * closed here.
         */
        public static LedData parseXmlStream(InputStream is) {
            LedData result = null;
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                disableExternalEntities(factory);
                SAXParser saxParser = factory.newSAXParser();
                SaxHandler handler = new SaxHandler();
                saxParser.parse(is, handler);
                result = handler.getResult();
            } catch (Exception e) {
                Reporter reporter = LedReporter.getReporter();
                if (reporter.isEnabled()) {
                    reporter.report("SAXXMLParser: parse() failed (fromXmlStream): " + e.getMessage());
                }
            }

            return result;
        }

        /**
         * json-simple yields maps and lists that hold raw values, so a deep copy converts every
         * level into LedData. Numbers arrive as Long or Double, so 1.5 becomes "1.50000000".
         */
        public static LedData parseJson(String input) {
            Object json = null;
            json = JSONValue.parse(input);
            LedData result = LedData.fromObject(json,null,true);
            return result;
        }

        public static LedData parseJsonStream(InputStream is) {
            return JsonReader.readStream(is) ;
        }

        public static LedData readJson(InputStream is) {
            return parseJsonStream(is);
        }

        /**
         * Reads Jackson tokens recursively. Each read method starts with the parser on the node's
         * first token and leaves it on the token after the node, which is how the callers' loops
         * find the next field or the closing bracket.
         */
        private static class JsonReader {

            /**
             * Each field name is read, the parser moves to its value, and readNode consumes the
             * value and stops on the next field or END_OBJECT. Repeated keys are merged into a
             * list by addValue. After the loop one more token is taken to step past END_OBJECT. On
             * error the fields read so far are returned.
             */
            private static LedData readObject(JsonParser parser) {

                LedDataMapEditable result = new LedDataMapEditable();
                try {
                    JsonToken t = parser.nextToken();
                    while (t != JsonToken.END_OBJECT) {
                        String key = parser.getCurrentName();
                        t = parser.nextToken();
                        LedData value = readNode(parser);
                        t = parser.getCurrentToken();
                        result.addValue(key, value);
                    }
                    t = parser.nextToken();
                } catch (Exception e) {
                    logParseError(e);
                }
                return result;
            }

            /**
             * Items are kept in order; after END_ARRAY one more token is taken so the caller
             * resumes after the array. A failure part way returns the items read so far.
             */
            private static LedData readArray(JsonParser parser) {
                LedData.LedDataListEditable children = new LedData.LedDataListEditable();

                try {
                    JsonToken t = parser.nextToken();
                    while (t != JsonToken.END_ARRAY) {
                        LedData value = readNode(parser);
                        children.asArrayList().add(value);
                        t = parser.getCurrentToken();
                    }
                    t = parser.nextToken();
                } catch (Exception e) {
                    logParseError(e);
                }

                return children;
            }

            /**
             * Scalars other than booleans and null keep Jackson's text, so numbers stay as
             * written: 1.50 stays "1.50". JSON null maps to the shared empty node. On error null
             * is returned.
             */
            private static LedData readValue(JsonParser parser, JsonToken token) {
                LedData result = null;
                try {
                    if (token == JsonToken.VALUE_FALSE) {
                        result = LedData.fromObject(false);
                    } else if (token == JsonToken.VALUE_TRUE) {
                        result = LedData.fromObject(true);
                    } else if (token == JsonToken.VALUE_NULL) {
                        result = LedData.empty();
                    } else {
                        result = LedData.fromObject(parser.getText());
                    }
                    // Steps past the scalar so the parser ends on the token after the node, as the
                    // read methods require.
                    parser.nextToken();
                } catch (Exception e) {
                    logParseError(e);
                    result = null;
                }
                return result;
            }

            private static LedData readNode(JsonParser parser) {
                LedData result = null;
                try {

                    JsonToken token = parser.getCurrentToken();

                    if (token == JsonToken.START_OBJECT) {
                        result = readObject(parser);
                    } else if (token == JsonToken.START_ARRAY) {
                        result = readArray(parser);
                    } else {
                        result = readValue(parser, token);
                    }
                } catch (Exception e) {
                    logParseError(e);
                }
                return result;

            }

            /**
             * Moves to the first token before dispatching, since readNode inspects the current
             * token. The parser is closed in every case, and a failure before reading gives null.
             */
            public static LedData readStream(InputStream is) {
                JsonFactory factory = new JsonFactory();
                JsonParser jp = null;
                LedData result = null;
                try {
                    jp = factory.createParser(is);
                    jp.nextToken();
                    result = readNode(jp);
                } catch (Exception e) {
                    Reporter reporter = LedReporter.getReporter();
                    if (reporter.isEnabled()) {
                        reporter.report("JsonReader: parse failed (fromJSONStreamJackson): " + e.getMessage());
                    }
                } finally {
                    if (jp != null)
                        try {
                            jp.close();
                        } catch (IOException e) {
                            LedReporter.getReporter().reportException(e);
                        }
                }
                return result;
            }
        }

        /**
         * SAX callback that builds nodes bottom-up. Each open element has a map on attributeStack
         * holding its attributes and, by tag, lists of its finished child nodes; endElement turns
         * the top map into a node and files it in the parent's map. Every child element therefore
         * ends up in a list, even when it occurs once.
         */
        public static class SaxHandler extends DefaultHandler {

            /**
             * Pool shared by all handlers and guarded by synchronizing on it, so maps are reused
             * from one parse to the next.
             */
            private static final Stack<HashMap<String, Object>> mapPool = new Stack<HashMap<String, Object>>();

            private HashMap<String, Object> acquireMap() {
                synchronized (mapPool) {
                    HashMap<String, Object> r;
                    if (!mapPool.isEmpty()) {
                        r = mapPool.pop();
                    } else
                        r = new HashMap<>();

                    return r;
                }
            }

            private void releaseMap(HashMap<String, Object> map) {
                synchronized (mapPool) {
                    mapPool.add(map);
                }
            }

            private HashMap<String, Object> attributes;
            private String text = null;
            private LedData root = null;
            /**
             * Set by startElement and cleared by endElement, so at endElement it shows whether the
             * element had no child elements.
             */
            private boolean inElement = false;
            private boolean textStarted = false;
            private final Stack<HashMap<String, Object>> attributeStack = new Stack<HashMap<String, Object>>();

            @Override
            public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) {
                attributes = acquireMap();
                attributeStack.add(attributes);
                text = null;
                textStarted = false;
                inElement = true;
                for (i = 0; i < attrs.getLength(); i++) {
                    attributes.put(attrs.getQName(i), attrs.getValue(i));
                }
            }

            boolean whitespaceOnly;
            int i;

            /**
             * SAX may deliver one text run in several calls. Chunks made only of spaces, tabs and
             * newlines are dropped, and later non-blank chunks of the same run are appended; a
             * carriage return counts as content.
             */
            @Override
            public void characters(char ch[], int start, int length) {

                whitespaceOnly = true;
                for (i = start; i < start + length; i++) {
                    if (ch[i] != ' ' && ch[i] != '\t' && ch[i] != '\n') {
                        whitespaceOnly = false;
                        break;
                    }
                }
                if (!whitespaceOnly) {
                    if (textStarted)
                        text += new String(ch, start, length);
                    else if (text == null) {
                        text = new String(ch, start, length);
                        textStarted = true;
                    }
                }
            }

            LedData result;

            /**
             * An element without child elements becomes a string node, or an empty node when it
             * has no text, if it has no attributes, and otherwise a map of its attributes plus the
             * text under special_tag_for_text. An element with child elements becomes a map of its
             * attributes and child lists. The deep copy gives the node its own containers, since
             * the working map is cleared and pooled right after.
             */
            @Override
            public void endElement(String uri, String lName, String qName) {
                textStarted = false;
                result = null;
                if (inElement) {
                    if (attributes.isEmpty())
                        result = LedData.fromObject((text != null ? text : null), qName);
                    else {
                        if (text != null)
                            attributes.put("special_tag_for_text", text);
                        result = LedData.fromObject(attributes, qName, true);
                    }
                } else {
                    result = LedData.fromObject(attributes, qName, true);
                }
                inElement = false;
                // The map is cleared and returned to the pool only after its contents were copied
                // into result.
                attributeStack.pop();
                attributes.clear();
                releaseMap(attributes);
                // An empty stack means the root element has closed, so its node becomes the
                // result.
                if (attributeStack.isEmpty()) {
                    root = result;
                } else {
                    // The parent's map becomes current again, so its end tag is handled with its
                    // own attributes and children.
                    attributes = attributeStack.peek();
                    // The finished node is appended to the list kept under its tag in the parent's
                    // map, and the list is created on first use.
                    if (result != null) {
                        LedData.LedDataListEditable children = null;
                        Object value = attributes.get(qName);
                        if (value == null) {
                            children = new LedData.LedDataListEditable();
                            attributes.put(qName, children);
                        } else {
                            children = (LedData.LedDataListEditable) value;
                        }
                        children.asArrayList().add(result);
                    }
                }
            }

            /**
             * When no root element has closed, the map on top of the stack is converted instead.
             */
            public LedData getResult() {
                if (root == null)
                    root = LedData.fromObject(attributeStack.peek(), null, true);
                return root;
            }
        }
    }

    /**
     * Changes that the editable map applies in place; remove2 deletes a key.
     */
    public interface LedDataEditor {
        void clear();

        void remove2(String key);

        void putChildren(String key, List<LedData> children);

        void put(String key, LedData node);

        void addValue(String key, LedData node);

    }

    /**
     * Map node over its own HashMap, which the JSON reader and callers change in place.
     */
    public static class LedDataMapEditable extends LedDataMap implements LedDataEditor {

        private static final long serialVersionUID = 1L;

        /**
         * Leaves the name null, which getName reports as an empty string.
         */
        public LedDataMapEditable() {
            this(null);
        }

        public LedDataMapEditable(String name) {
            super(new HashMap<String, LedData>());
            setName(name);
        }

        public HashMap<String, LedData> asHashMap() {
            return (HashMap<String, LedData>) (HashMap) FileUtil.cast(map);
        }

        @Override
        public void put(String key, LedData node) {
            map.put(key, node);
        }

        /**
         * Keeps the first value directly, turns a second one into an editable list, and appends
         * any further ones: addValue("a", x) then addValue("a", y) stores a list of x and y under
         * a. A stored editable list is appended to, not nested.
         */
        @Override
        public void addValue(String key, LedData value) {
            LedData val = map.get(key);
            if (val == null) {
                map.put(key, value);
            } else if (val instanceof LedData.LedDataListEditable) {
                ((LedData.LedDataListEditable) val).asArrayList().add(value);
            } else {
                LedData.LedDataListEditable list = new LedData.LedDataListEditable();
                ArrayList<LedData> arrayList = list.asArrayList();
                FileUtil.addAllItems(arrayList, val);
                arrayList.add(value);
                map.put(key, list);
            }
        }

        @Override
        public void remove2(String key) {
            map.remove(key);
        }

        /**
         * A lone child is stored directly, and several are wrapped in a list node over the given
         * list. An existing editable list grows in place, and any other existing value is merged
         * with the children into a new editable list.
         */
        @Override
        public void putChildren(String key, List<LedData> children) {
            LedData val = map.get(key);
            if (val == null)
                if (children.size() == 1)
                    map.put(key, children.get(0));
                else
                    map.put(key, fromObject(children));
            else if (val instanceof LedData.LedDataListEditable) {
                ((LedData.LedDataListEditable) val).asArrayList().addAll(children);
            } else {
                LedData.LedDataListEditable item = new LedData.LedDataListEditable();
                FileUtil.addAllItems(item.asArrayList(), val);
                FileUtil.addAllItems(item.asArrayList(), children);
                map.put(key, item);
            }
        }

        @Override
        public void clear() {
            map.clear();
        }
    }

    /**
     * Map node keyed by name. It counts as one element: size is 1 and child 0 is the map itself,
     * so getMatchAt(0) and iteration yield the map.
     */
    public static class LedDataMap extends LedDataWithChildren {


        private static final long serialVersionUID = 1L;
        protected Map<String, LedData> map;

        @Override
        protected LedData copy() {
            // The copy wraps the same map instance, so changes made through either node show in
            // both.
            return new LedDataMap(map);
        }

        public LedDataMap(Map<String, LedData> map) {
            this.map = map;
        }

        /**
         * Prints the item count and one key per line. With includeXml nested values print in full,
         * and otherwise in short form; their inner lines are indented by a tab.
         */
        private String formatMap(Boolean includeXml) {
            StringBuilder r = new StringBuilder();
            r.append("{");
            if (map.size() > 0)
                r.append("\t" + map.size() + " item(s):");
            for (String key : map.keySet()) {
                r.append(StringUtil.lineSeparator());
                r.append("\t" + key + " = ");
                LedData value = map.get(key);
                if (value == null)
                    r.append("(null)");
                else if (value instanceof LedDataEmpty)
                    r.append(value.getClass().getSimpleName());
                else {
                    String valStr = includeXml ? value.toDebugString() : value.getShortText();
                    valStr = valStr.replaceAll("\n", "\n\t");
                    r.append(valStr);
                }
            }
            if (map.size() > 0)
                r.append(StringUtil.lineSeparator());
            r.append("}");
            return r.toString();
        }

        @Override
        public String getShortText() {
            return formatMap(false);
        }

        @Override
        public String toDebugString() {
            return formatMap(true);
        }

        public boolean containsKey(String key) {
            return map.containsKey(key);
        }

        /**
         * Pairs keys[i] with values[i], so values must be at least as long as keys; a repeated key
         * keeps its last value.
         */
        public static LedData of(String[] keys, LedData[] values, String name) {
            Map<String, LedData> data = new HashMap<String, LedData>();
            for (int i = 0; i < keys.length; i++) {
                data.put(keys[i], values[i]);
            }
            return fromObject(data, name);
        }

        @Override
        public Set<String> getKeys() {
            return map.keySet();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList(map.values());
        }

        /**
         * A list value is expanded into its items, so a key holding three nodes yields three
         * values; a missing key yields an empty list.
         */
        @Override
        public List<Object> getOwnValues(String key) {
            LedData value = map.get(key);
            return value != null ? (value instanceof LedData.LedDataList ? value.getChildren() : FileUtil.singletonList((Object) value)) : new ArrayList<Object>(0);
        }

        @Override
        public Match getByKey(String key) {
            return new SimpleMatch(map.get(key), false);
        }

        @Override
        public Object toObject() {
            return LedData.LedDataSerializer.toXmlElement(this,false);
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public LedData getChild(int i) {
            return this;
        }

        /**
         * Returns the inline text the XML parsers store under special_tag_for_text, or null when
         * there is none.
         */
        @Override
        public String getText() {
            return getFirstNode("special_tag_for_text").getText();
        }
    }

    /**
     * List node over its own ArrayList, which the parsers grow through asArrayList.
     */
    public static class LedDataListEditable extends LedDataList {

        private static final long serialVersionUID = 1L;

        public LedDataListEditable() {
            this(null);
        }

        public LedDataListEditable(String name) {
            super(new ArrayList<LedData>());

            setName(name);
        }

        public ArrayList<LedData> asArrayList() {
            return (ArrayList<LedData>) (ArrayList) FileUtil.cast(items);
        }
    }

    /**
     * List node whose size and children come from the item list; copies share that list.
     */
    public static class LedDataList extends LedDataWithChildren {


        private static final long serialVersionUID = 1L;
        protected final List<LedData> items;

        @Override
        protected LedData copy() {
            return new LedDataList(items);
        }

        public LedDataList(List<LedData> items) {
            this.items = items;
        }

        /**
         * Shows up to displayLimit items, each on its own line and indented by a tab, and appends
         * ... when items were left out.
         */
        public String formatList(Boolean includeXml, int displayLimit) {
            StringBuilder r = new StringBuilder();
            r.append("[");
            if (items.size() > 0)
                r.append("\t" + items.size() + " item(s):");
            for (int i = 0; i < items.size() && i < displayLimit; i++) {
                r.append(StringUtil.lineSeparator());
                Object item = items.get(i);
                if (item == null)
                    r.append("(null)");
                else {
                    LedData value = (LedData) item;
                    if (value instanceof LedDataEmpty)
                        r.append(value.getClass().getSimpleName());
                    else {
                        String valStr = includeXml ? value.toDebugString() : value.getShortText();
                        valStr = ("\t" + valStr).replaceAll("\n", "\n\t");
                        r.append(valStr);
                    }
                }
            }
            if (items.size() > displayLimit)
                r.append("...");
            if (items.size() > 0)
                r.append(StringUtil.lineSeparator());
            r.append("]");
            return r.toString();
        }

        @Override
        public String getShortText() {
            // The short form shows at most ten items.
            return formatList(false, 10);
        }

        @Override
        public String toDebugString() {
            return formatList(true, items.size());
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public LedData getChild(int i) {
            return items.get(i);
        }

        @Override
        public boolean isTerminal() {
            return true;
        }

        @Override
        public List<Object> getChildren() {
            return (List) FileUtil.cast(items);
        }

        /**
         * Searches only map items, skipping strings and nested lists, and gathers each non-empty
         * match value into one multi-value match. Items {a=1}, {b=2} and {a=3} give a match
         * holding both a values.
         */
        @Override
        public Match getByKey(String key) {
            ArrayList<Object> myResults = new ArrayList<Object>(items.size());
            for (LedData data : items) {
                if (data instanceof LedData.LedDataMap) {
                    Match m = data.getMatchFor(key);
                    if (!m.isEmpty())
                        myResults.add(m.getValue());
                }
            }
            return new SimpleMatch(myResults, true);
        }

        /**
         * Concatenates collectValues from every item, so each item's own fallbacks are searched
         * too.
         */
        @Override
        public List<Object> getOwnValues(String key) {
            ArrayList<Object> myResults = new ArrayList<Object>(items.size());
            for (LedData data : items) {
                myResults.addAll(data.collectValues(key));
            }
            return myResults;
        }

        /**
         * Converts each item with the static toXmlElement, which tags it with the item's name.
         */
        @Override
        public Object toObject() {
            ArrayList<Element> result = new ArrayList(items.size());
            for (LedData item : items)
                result.add(LedData.toXmlElement(item,null));
            return result;
        }

        public static boolean isListNode(LedData node) {
            return node instanceof LedData.LedDataList;
        }
    }

    /**
     * Leaf wrapping raw bytes. Its text is only a size summary, so XML and JSON output carry the
     * summary and not the bytes.
     */
    public static class LedDataBinary extends LedDataLeaf {


        private static final long serialVersionUID = 1L;
        private final byte[] bytes;

        @Override
        protected LedData copy() {
            return new LedDataBinary(bytes);
        }

        public LedDataBinary(byte[] bytes) {
            this.bytes = bytes;
        }

        public String getShortText() {
            return "[binary with " + bytes.length + " bytes]";
        }

        @Override
        public String getText() {
            return getShortText();
        }

        public static boolean isBinary(LedData node) {
            byte[] bytes = asBinary(node);
            return bytes != null;
        }

        /**
         * Returns the wrapped array itself, not a copy, or null for any other node.
         */
        public static byte[] asBinary(LedData node) {
            return node instanceof LedDataBinary ? ((LedDataBinary) node).bytes : null;
        }

    }

}
