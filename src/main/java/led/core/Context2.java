/*
 * Holds the runtime state for one run: a fixed array of frames naming the instance being executed,
 * a map of named variables whose shadowed values stack per name, a stack of params, and the first
 * error seen. Steps push a frame, declare variables into it and pop it, which removes what that
 * frame declared. Param pushes are paired with pops, as in runWithParam. Variable lookup falls
 * back from stacked variables to the current instance, and reportError snapshots frames and params
 * so finishContext can print them.
 */
package led.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import led.debug.DebugInfo;
import led.util.FileUtil;
import led.util.PathResolver;

public class Context2 implements PathResolver.Node {
    
    /**
     * Snapshot taken by reportError; toString lists the call stack innermost first, then the top
     * param and the data of the innermost instance.
     */
    public class ErrorReport{
        public String message;
        public List<Instance> callStack = new Stack<Instance>();
        public List<LedData> params = new Stack<LedData>();
        
        @Override
        public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append("Error: ").append(message).append("\n\n");
            sb.append("Call stack:\n");

            for (ListIterator<Instance> iter = callStack.listIterator(callStack.size()); iter.hasPrevious(); ) {
                Instance inst = iter.previous();                
                DebugInfo.SourceLocation dbg = inst.getDebugInfo();
                sb.append(inst.getClass().getSimpleName()).append(" at ")
                        .append(DebugInfo.describe(dbg)).append("\n");
            }
            sb.append("\nParams:\n");
            
            if (params.size() > 0){
                sb.append(params.get(params.size() - 1).toString());
            }else{
                sb.append("Empty param stack");
            }
            
            sb.append("\n\nLast instance:\n");
            if (callStack.size() > 0){
                sb.append(callStack.get(callStack.size() - 1).getData().toString());
            }else{
                sb.append("Empty instance stack");
            }
            
            return sb.toString();
        }
    }
    
    
    /**
     * One nesting level: the executing instance and the names it declared, which popFrame removes.
     */
    private class Frame{
        public Instance instance;
        public Set<String> declaredNames;
    }
    
    
    /**
     * Each value is either a single LedData or, once an inner frame redeclares the name, a
     * LinkedList whose last element is the visible value.
     */
    private Map<String, Object> variables = new HashMap<String, Object>();

    private final int maxDepth = 200;
    /**
     * Index of the top frame, -1 when none is pushed; frames holds at most maxDepth levels, so a
     * 201st nested push throws ArrayIndexOutOfBoundsException. Frame objects are reused across
     * pushes.
     */
    private int depth = -1;
    private Frame[] frames = new Frame[maxDepth];

    
    private Stack<LedData> paramStack = new Stack<LedData>();
    
    private ValueResolver resolver;
    
    private ErrorReport error = null;
    
    private LedRuntime owner;

    @Override
    public List getChildren() {
        return listChildren();
    }

    
    // returns true if there was a var of that name
    public boolean updateVariable(String name, LedData value){
        // Replaces only the visible value and leaves shadowed ones below it untouched; a name that
        // was never declared is not created.
        Object var = variables.get(name);
        if (var == null){
            return false;
        }else if (var instanceof LedData){
            variables.put(name, value);
        }else {
            LinkedList<LedData> vs =(LinkedList<LedData>) var;
            vs.removeLast();
            vs.addLast(value);
        }
        return true;
    }
    
    // the current scope owns the variable and is responsible for removing it
    public void declareVariable(String name, LedData value){
        // Requires a pushed frame. Redeclaring a name in the same frame overwrites its top value,
        // while declaring it in a new frame shadows it: x=1 outer then x=2 inner stores [1, 2],
        // and popping the inner frame leaves [1].
        Frame frame = frames[depth];
        if (frame.declaredNames == null){
            frame.declaredNames = new HashSet<String>();
        }
        boolean newlyDeclared = frame.declaredNames.add(name);
        
        Object var = variables.get(name);
        if (var == null){
            variables.put(name, value);
        }else {
            if (var instanceof LedData){
                // already an existing declared var.  we have to make a list
                if (!newlyDeclared){
                    // overwrite existing values
                    variables.put(name, value);
                }else{
                    LinkedList<LedData> vs = new LinkedList<LedData>();
                    vs.addLast((LedData) var);
                    vs.addLast(value);
                    variables.put(name, vs);
                }
            }else{
                LinkedList<LedData> vs =(LinkedList<LedData>) var;
                if (!newlyDeclared){
                    vs.removeLast();
                }
                vs.addLast(value);
            }
        }
    }
    public void removeVariable(String name, boolean keepDeclared){
        // With keepDeclared the name stays in the frame's set; popFrame passes true because it is
        // iterating over that set, and removing from it there would throw
        // ConcurrentModificationException.
        if (!keepDeclared){
            frames[depth].declaredNames.remove(name);
        }
        Object var = variables.get(name);
        if (var == null){
            LedReporter.getReporter().report("Variable " + name + " does not exist and is being removed.");
        }else if (var instanceof LedData){
            variables.remove(name);
        }else {
            // Removing the last shadowed value drops the name entirely.
            LinkedList<LedData> vs =(LinkedList<LedData>) var;
            vs.removeLast();
            if (vs.size() == 0){
                variables.remove(name);
            }
        }
    }

    public LedData getVariable(String name){
        Object var = variables.get(name);
        return var == null ? null : (var instanceof LedData ? (LedData) var : ((LinkedList<LedData>)var).peekLast());
    }

    
    
    /**
     * The int argument is not read; this behaves like pushFrame(Instance).
     */
    public void pushFrame(Instance instance, int dummy){
        depth++;
        Frame frame = frames[depth];
        if (frame == null){
            frames[depth] = new Frame();
            frame = frames[depth];
            frame.declaredNames = new HashSet<String>();
        }else{
            // Clearing here keeps a reused frame from carrying names from its previous use.
            frame.declaredNames.clear();
        }
        frame.instance = instance;
    }
    
    public void pushFrame(Instance instance){
        depth++;
        Frame frame = frames[depth];
        if (frame == null){
            frames[depth] = new Frame();
            frame = frames[depth];
            frame.declaredNames = new HashSet<String>();
        }else{
            frame.declaredNames.clear();
        }
        frame.instance = instance;
    }
    
    public Instance popFrame(){
        Frame frame = frames[depth];
        Set<String> declaredVars = frame.declaredNames;

        // Each name declared in this frame loses one value, restoring whatever an outer frame had
        // shadowed.
        if (declaredVars != null){
            for (String varName : declaredVars){
                removeVariable(varName, true);
            }
            declaredVars.clear();
        }
        
        depth--;
        
        // Callers compare the returned instance with themselves to detect unbalanced pushes and
        // pops.
        return frame.instance;
    }
    
    
    public LedData findVariable(String name){
        // first search stacked variables
        LedData value = getVariable(name);
        
        // next, look in the current instance
        if (value == null){
            // Stacked variables win; the current instance's own lookupVariable is only consulted
            // when no declared value exists.
            Instance curInstance = currentInstance();
            if (curInstance != null){
                return curInstance.lookupVariable(name);
            }
        }
        return value;
    }
    
    
    public Instance currentInstance(){
        return depth == -1 ? null : frames[depth].instance;

    }
    
    
    
    Context2(LedRuntime owner, boolean dummy){
        this.owner = owner;
        resolver = new ValueResolver(this);
    }
    
    
    public void pushParam(LedData value){
        paramStack.push(value);
    }
    
    public LedData popParam(){
        return paramStack.pop();
    }
    
    public LedData peekParam(){
        return paramStack.peek();
    }
    
    public ValueResolver getResolver(){
        return resolver;
    }
    
    public boolean paramsEmpty(){
        return paramStack.isEmpty();
    }
    
    // reports the message and keeps a snapshot of the first error only
    public void reportError(String errorMsg){
        // Every message goes to the reporter, but only the first call builds the snapshot, so
        // later errors never overwrite the original call stack.
        LedReporter.getReporter().report(errorMsg);
        if (!hasError()){
            error = new ErrorReport();
            error.message = errorMsg;
            // Frames are copied bottom to top and params in stack order, so the last entries are
            // the innermost.
            for (int i= 0; i <= depth; i++){
                error.callStack.add(frames[i].instance);
            }
            for (LedData param : paramStack){
                error.params.add(param);
            }
        }   
    }
    
    public ErrorReport getError(){
        return error;
    }
    
    public boolean hasError(){
        return getError() != null;
    }
    
    

    /**
     * 
     * @return true if there was an error that needs handling
     */
    public boolean finishContext() {
        // A param left on the stack counts as an error, since each push is meant to be matched by
        // a pop.
        if (!paramsEmpty()){
            reportError("Context returned with non-empty param stack");
        }
        
        if (hasError()){
            LedReporter.getReporter().report(getError().toString());
        }
        
        return hasError();
    }

    public ArrayList<Object> listChildren() {
        return null;
    }

    @Override
    public PathResolver.Node getParent() {
        return null;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    public LedData runWithParam(LedDataSupplier item, LedData param){
        // The param is what peekParam sees while the item runs, and it is popped even if the item
        // throws.
        pushParam(param);
        try{
            return item.getData3();
        }finally{
            popParam();
        }
    }

    public LedData runWithParam(LedDataSource item, LedData param){
        pushParam(param);
        try{
            return item.getData2();
        }finally{
            popParam();
        }
    }
        

    @Override
    public PathResolver.Match getMatchAt(int i) {
        List<Object> children = this.listChildren();
        i = i < 0 ? i + children.size() : i;
        return new PathResolver.SimpleMatch(children.get(i), false);
    }

    @Override
    public PathResolver.Match getMatchFor(String step) {
        PathResolver.SimpleMatch match;
        // Steps without a leading $ match an empty value; ${source}name reads a variable of the
        // source found from the current instance, and $name uses findVariable.
        if (!step.startsWith("$")){
            match = new PathResolver.SimpleMatch(LedData.LedDataEmpty.empty(), false);
        }else{
            if (step.startsWith("${")){
                String[] srcPath = FileUtil.splitBraces(step.substring(1));
                Instance data = currentInstance().findSource(srcPath[0]);
                LedData v = data.lookupVariable(srcPath[1]);
                match = new PathResolver.SimpleMatch(v, false);
            }else{
                LedData value = this.findVariable(step.substring(1));
                match = new PathResolver.SimpleMatch(value, false);                
            }
        }
        return match;
    }
    
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= depth; i++){
            sb.append(frames[i].instance.getClass().getSimpleName()).append("\n");
        }
        return sb.toString();
    }
}
