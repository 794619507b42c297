package led.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Static methods for resolving paths against a tree of nodes.
 */
public class PathResolver {

    public interface Node {
        public Match getMatchAt(int i);
        public Match getMatchFor(String name);
        public List<Object> getChildren();
        public Node getParent();
        public boolean isTerminal();
    }

    /**
     * Represents the result of resolving a path to a point in a piece of LED data,
     * which can be a single value, another node, or a list of nodes which matched.
     */
    public interface Match {

        boolean isList();
        boolean isNode();
        boolean isEmpty();

        Object getValue();
        
        List<Object> getList();
        
        Node getNode();
        
        boolean isTerminal();
    }

    /**
     * The node flag is derived from the value's type, while the list flag is whatever the caller
     * passes. getList and getNode cast without checking, so call them only after isList or isNode.
     */
    public static class SimpleMatch implements Match {

        private Object value;
        private boolean listFlag, nodeFlag;

        public SimpleMatch(Object value, boolean list) {
            this.value = value;
            this.listFlag = list;
            this.nodeFlag = (value instanceof Node);
        }

        public static SimpleMatch empty() {
            return new SimpleMatch(null, false);
        }

        @Override
        public boolean isTerminal() {
            if(!nodeFlag)
                return false;
            return ((Node)value).isTerminal();
        }

        @Override
        public boolean isList() {
            return listFlag;
        }

        @Override
        public boolean isNode() {
            return nodeFlag;
        }

        @SuppressWarnings("unchecked")
        @Override
        public List<Object> getList() {
            return (List<Object>)value;
        }

        @Override
        public Node getNode() {
            return (Node)value;
        }

        @Override
        public Object getValue() {
            return value;
        }
        
        @Override
        public boolean isEmpty() {            
            return value == null;
        }
    }

    /**
     * Resolve any node against a path list
     * 
     * @param root root node used for absolute paths
     * @param nodes nodes to resolve against
     * @param pathList remaining path
     * 
     * @return List of matching values
     */
    private static Match resolveList(Node root, List<Object> nodes, String pathList) {

        // Flattens the results: list matches are spliced in, a terminal node adds its children
        // list as one element, and other matches add their value. Empty matches and non-Node items
        // are skipped. The result is always a list match, possibly empty.
        List<Object> r = new ArrayList<Object>();

        for (Object t : nodes) {
            if (t instanceof Node) {
                Match match = resolvePath(root, (Node) t, pathList);
                if (!match.isEmpty()) {
                    if(match.isList()) {
                        r.addAll(match.getList());
                    } else {
                        if(match.isTerminal()) {
                            r.add(match.getNode().getChildren());
                        } else {
                            r.add(match.getValue());
                        }
                    }
                }
            }
        }

        return new SimpleMatch(r, true);
    }


    /**
     * Resolve a prop in a Node
     * @param aparent Some parent.
     * @param lname Prop name, which is relative to that parent.
     * @return The match, which is empty if nothing matched.
     */
    private static Match resolveStep(Node aparent, String lname) {

        Node parent = aparent;
        Match match = null;
        List<Object> nodes = null;

        // A step is "name" or "name[i]"; the name "*" selects all children.
        int lbr = lname.indexOf("[");
        String prop;

        if (lbr >= 0) {
            prop = lname.substring(0, lbr);
        } else {
            prop = lname;
        }

        // Figure out the next child
        if ("*".equals(prop)) {
            nodes = parent.getChildren();
        } else {
            match = parent.getMatchFor(prop);
            // A plain value or an empty match is returned as is, and any index is ignored.
            if (!match.isNode() && !match.isList()) {
                return match;
            }
        }

        if (lbr < 0) {
            if(match == null) {
                match = new SimpleMatch(nodes, true);
            }
        } else {
            int slotIndex;

            try {
                // The index is the text between '[' and the last character. If it does not parse,
                // it becomes -1, which on a list picks the last item.
                slotIndex = Integer.parseInt(lname.substring(lbr + 1, lname.length() - 1));
            } catch (Exception ex) {
                slotIndex = -1;
            }

            Node baseNode = null;

            if (match != null) {
                if (match.isNode()) {
                    baseNode = match.getNode();
                } else {
                    nodes = match.getList();
                }
            }

            if (baseNode != null) {
                // Indexing is delegated to the node.
                match = baseNode.getMatchAt(slotIndex);
            } else {
                // Negative indexes count from the end. For 3 nodes, [-1] is index 2 and [-3] is
                // index 0, while [3] and [-4] give an empty match.
                if(slotIndex >= nodes.size() || (slotIndex < 0 && -slotIndex > nodes.size())) {
                    match = SimpleMatch.empty();
                } else {
                    if(slotIndex >= 0) {
                        match = new SimpleMatch(nodes.get(slotIndex), false);
                    } else {
                        match = new SimpleMatch(nodes.get(nodes.size() + slotIndex), false);                        
                    }                    
                }
            }
        }

        return match;
    }

    /**
     * Resolve a path starting at the given node.
     * 
     * @param root The root node of the whole tree; used to resolve paths starting with "/"
     * 
     * @param node the node to start from
     * @param path the path to resolve
     * @return List, Node, or N/A
     */
    public static Match resolvePath(Node root, Node node, String path) {

        Match rr;

        // Path forms: null or "" gives an empty match, "." gives the node itself, "../" moves to
        // the parent, "./" stays, a leading "/" starts from root, and anything else starts from
        // node.
        if (path == null || "".equals(path)) {
            rr = SimpleMatch.empty();
        } else if (path.equals(".")) {
            rr = new SimpleMatch(node, false);
        } else {
            if (path.startsWith("../")) {
                Node parent = node.getParent();
                // Going "../" above the top gives an empty match.
                if(parent == null) {
                    rr = SimpleMatch.empty();
                } else {
                    rr = resolvePath(root, parent, path.substring(3));
                }
            } else if (path.startsWith("./")) {
                rr = resolvePath(root, node, path.substring(2));
            } else {

                int slash;
                boolean global = path.startsWith("/");

                if (global) {
                    slash = path.indexOf("/", 1);
                } else {
                    slash = path.indexOf('/');
                }

                rr = resolveStep(global ? root : node,
                        global ? (slash < 0 ? path.substring(1) : path.substring(1, slash))
                                : (slash < 0 ? path : path.substring(0, slash)));

                // The rest of the path after the first slash is applied to each list item or to
                // the matched node. If the step gave a plain value, that value is returned and the
                // rest of the path is not applied.
                if (slash >= 0 && !rr.isEmpty()) {
                    if(rr.isList()) {
                        rr = resolveList(root, rr.getList(), path.substring(slash + 1));
                    } else if(rr.isNode()) {
                        rr = resolvePath(root, rr.getNode(), path.substring(slash + 1));
                    }
                }
            }
        }

        return rr;
    }
}
