/*
 * Maps qualified type names to InstanceFactory objects and turns parsed data into Instance trees.
 * Profile files are read once per path, and each top-level XML child becomes a LedPTByExampleGC
 * profile keyed by "led." plus its name. Names not found as profiles are loaded as classes of that
 * name and cached. createFromData picks a type from the "t", "n" or "file" attribute, parses files
 * and recurses into them, and buildInstance may wrap the result for tracing.
 */
package led.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import led.util.FileUtil;
import led.util.TextLoader;
import led.xml.LedXmlException;
import led.xml.XmlDocument;
import led.xml.XmlNode;

public class TypeRegistry {

    private Map<String, InstanceFactory> factories;
    private Map<String, LedPTByExampleGC> profiles;

    private HashMap<String, String> loadedFiles;

    private static volatile TypeRegistry instance = null;

    private static final Object lock = new Object();

    protected TypeRegistry() {
        factories = new HashMap<String, InstanceFactory>();
        profiles = new HashMap<String, LedPTByExampleGC>();
        loadedFiles = new HashMap<String, String>();
    }

    public static TypeRegistry getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TypeRegistry();
                }
            }
        }
        return instance;
    }
    

    public synchronized void registerProfiles(Iterable<LedData> profilesData) {
        for (LedData profileData : profilesData) {
            registerProfile(new LedPTByExampleGC(profileData));
        }
    }

    public synchronized void loadFile(String filePath, boolean isCpp) throws IOException, LedXmlException {
        FileInputStream stream = new FileInputStream(new File(filePath));
        try {
            loadStream(filePath, isCpp, stream);
        }
        finally {
            stream.close();
        }

    }

    public synchronized void loadStream(String filePath, boolean isCpp, InputStream stream) throws IOException, LedXmlException {

        // The path is recorded before parsing, so a file that fails to parse is not read again on
        // a later call.
        if (loadedFiles.containsKey(filePath)) {
            return;
        }

        loadedFiles.put(filePath, filePath);

        XmlDocument doc;

        // Paths containing ".led" are parsed from the stream; any other path is re-read as text
        // from the file system through TextLoader, and the stream is not used.
        if (filePath.contains(".led")) {
            doc = new XmlDocument(stream);
        }
        else {
            String text = TextLoader.loadText(new File(filePath), filePath);
            doc = new XmlDocument(text);
        }
        XmlNode root = doc.getRoot();
        ArrayList<LedData> profs = new ArrayList<LedData>();
        for (int i = 0; i < root.getChildCount(); i++) {
            profs.add(LedData.fromObject(root.getChild(i)));
        }
        registerProfiles(profs);
    }

    private InstanceFactory findFactory(String prof) {
        InstanceFactory factory = factories.get(prof);
        if (factory == null) {
            factory = profiles.get(prof);
        }
        return factory;
    }

    /**
     * Registered profiles are checked before any class lookup; a failed class load is reported and
     * not cached, so it is tried again on the next call.
     */
    private synchronized InstanceFactory loadFactory(String prof) {
        InstanceFactory factory = findFactory(prof);
        if (factory == null) {
            try {
                factory = (InstanceFactory) FileUtil.newInstance2(this.getClass().getClassLoader(), prof, new Object[0]);
                factories.put(prof, factory);
            }
            catch (Exception e) {
                LedReporter.getReporter().reportException(e);
                factory = null;
            }
        }
        return factory;
    }

    /**
     * Both profile keys and "t" values go through this, so a data node with t="Button" finds a
     * profile named Button under led.Button, or else a class named led.Button.
     */
    private String qualify(String profName) {
        return "led." + profName;
    }

    


    public synchronized void registerProfile(LedPTByExampleGC profile) {
        String key = qualify(profile.getName());

        if (profiles.get(key) != null) {
            LedReporter.getReporter().info("PTBE already exists: " + key);
        }

        // A profile with the same key replaces the earlier one after an info message.
        profiles.put(key, profile);
    }
    
    public Instance buildInstance(InstanceFactory factory, LedData attrs, Instance parent){

            Instance instance = factory.instantiate(attrs, parent);
            // The "s" attribute holds debug flags: containing "data" logs the attributes, exactly
            // "data" returns the bare instance, and otherwise the instance is wrapped in a
            // TracedSource whose message comes from "smsg" when "pnr" is present and whose debug
            // switch is "debug".
            String dbg = attrs.getString("s");
            
            if (dbg != null){
                if (dbg.contains("data")){
                    LedReporter.getReporter().info(attrs.toString());
                    if (dbg.equals("data")){
                        return instance;
                    }
                }

                String smsg = null;
                if (dbg.contains("pnr")){
                    smsg = attrs.getString("smsg");
                    if (smsg == null){
                        smsg = "";
                    }
                }
                instance = new TracedSource(instance, smsg, dbg.contains("debug"));
            }
            
        return instance;
            
    }

    public Instance createInstance(String prof, LedData attrs, Instance parent) {

        // The factory is resolved first even when "n" is set; with "n" the existing or
        // auto-created child of that name is returned instead of a new instance.
        InstanceFactory factory = loadFactory(prof);

        
        String nodeName = attrs.getString("n");
        
        Instance result;
        if (nodeName != null){
            result = parent.getChild(nodeName, true);
        }
        else if (factory == null) {
            LedReporter.getReporter().report("Could not find type: " + prof);
            result = null;
        }
        else {
            result = buildInstance(factory, attrs, parent);
        }
                
        return result;
    }
        
    
    public Instance createFromData(LedData prof, Instance parent){
        Instance instance = null;                
        String inst_type = prof.getString("t");
        // Without "t", an "n" reference returns the parent's child of that name, and a "file"
        // attribute is resolved through AppPaths as a source path and loaded; load failures are
        // reported and yield null.
        if (inst_type == null){
            String ref = prof.getString("n");
            if (ref != null){
                instance = parent.getChild(ref, true);
            }
            else {
                inst_type = prof.getString("file");
                if (inst_type != null) {
                    try {
                        String path = AppPaths.getInstance().buildPath(inst_type, "");
                        instance = loadFromFile(path, parent);
                    }
                    catch (Exception ex) {
                        LedReporter.getReporter().report("Failed to load profile form file: " + inst_type);
                        LedReporter.getReporter().reportException(ex);
                    }
                }
                else {
                    LedReporter.getReporter().report("Could not find GC type attribute\n" + prof.toString());
                }
            }
        }
        else {
            instance = createInstance(qualify(inst_type), prof, parent);
        }
        return instance;
    }
    
    public Instance loadFromFile(String filePathDotled, Instance parent) throws IOException{
        FileInputStream stream = new FileInputStream(filePathDotled);
        LedData compiled;
        try {
            compiled = LedData.LedDataParser.parseXmlStream(stream);
        }
        finally {
            stream.close();
        }
        // The file holds compiled data in XML form; its root is handled like any inline node, so
        // it may itself refer to another file.
        return createFromData(compiled, parent);
    }

    public Instance loadFromStream(InputStream compiledLedStream, Instance parent){
        LedData compiled = LedData.LedDataParser.parseXmlStream(compiledLedStream);
        return createFromData(compiled, parent);
    }
}
