/*
 * Builds a generate step that reshapes its Source data into a list, a map, or the value itself,
 * optionally renamed and optionally as an editable container. The flags Editable, AsList and AsMap
 * come from Defaults appended to every definition, all False, and Source defaults to a
 * crux.AsInput child. Rename has no default. doGenerate reads all flags first, then takes one
 * branch: empty source, list, map, or plain value. When both AsList and AsMap are set, AsList
 * wins.
 */
package led.crux;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class FromData extends InstanceFactory {
  private LedData defaults;

  public FromData() {
    try {
      defaults =
          LedData.LedDataParser.parseXml(
              "<Defaults Editable=\"False\" AsList=\"False\" AsMap=\"False\"><Source"
                  + " t=\"crux.AsInput\"/></Defaults>");
    } catch (LedXmlException e) {
      LedReporter.getReporter().reportException(e);
    }
  }

  @Override
  public Instance instantiate(LedData definition, Instance parent) {
    LedData extra = definition.appendChild(defaults);
    FromDataOperation newInstance = new FromDataOperation(this, extra, parent);
    newInstance.initialize();
    return newInstance;
  }

  public static class FromDataOperation extends GenerateStep implements LedDataSupplier {

    public FromDataOperation(InstanceFactory factory, LedData definition, Instance parent) {
      super(factory, definition, parent);
    }

    private Object rename;

    public LedData evaluateRename(ValueResolver valueResolver) {
      if (rename == null) rename = getParam("Rename");
      return resolveData(rename, valueResolver);
    }

    private LedDataSupplier source;

    public LedDataSupplier getSource() {
      if (source == null) source = getStackDefinition("Source");
      return source;
    }

    public LedData getSourceData() {
      LedDataSupplier _s = getSource();
      if (_s == null)
        throw new RuntimeException("Failed to generate \"Source\" since it is null");
      return _s.getData3();
    }

    private Object asList;

    public LedData evaluateAsList(ValueResolver valueResolver) {
      if (asList == null) asList = getParam("AsList");
      return resolveData(asList, valueResolver);
    }

    public boolean getAsList() {
      return resolveBoolean(
          evaluateAsList(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "AsList");
    }

    private Object asMap;

    public LedData evaluateAsMap(ValueResolver valueResolver) {
      if (asMap == null) asMap = getParam("AsMap");
      return resolveData(asMap, valueResolver);
    }

    public boolean getAsMap() {
      return resolveBoolean(
          evaluateAsMap(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "AsMap");
    }

    private Object editable;

    public LedData evaluateEditable(ValueResolver valueResolver) {
      if (editable == null) editable = getParam("Editable");
      return resolveData(editable, valueResolver);
    }

    public boolean getEditable() {
      return resolveBoolean(
          evaluateEditable(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "Editable");
    }

    @Override
    public PathResolver.Match getMatchFor(String path) {
      if ("Source".equals(path)) return new PathResolver.SimpleMatch(getSource(), false);
      return PathResolver.SimpleMatch.empty();
    }

    @Override
    public List<Object> getChildren() {
      List<Object> ret = new ArrayList<Object>();
      if (getSource() != null) ret.add(getSource());
      return ret;
    }

    @Override
    public LedData doGenerate() {
      LedData result = null;
      LedData source = getSourceData();
      boolean editable = getEditable();
      boolean asList = getAsList();
      boolean asMap = getAsMap();
      // Rename's resolved text names the result. A missing text becomes the empty string, which
      // the plain-value branch reads as no rename.
      String rn = evaluateRename(getRuntime().getContextStack().getResolver()).getText();
      if (rn == null) rn = "";
      LedData.LedDataMapEditable editableMap = null;

      // An empty source still gives a container of the requested kind, so callers get an empty
      // list or map rather than a missing value.
      if (source.isEmpty()) {
        // Create empty target
        if (editable) {
          if (asList) {
            return new LedData.LedDataListEditable(rn);
          }
          if (asMap) {
            LedData.LedDataMapEditable newMap = new LedData.LedDataMapEditable(rn);
            return newMap;
          }
        }
        if (asList) {
          result = LedData.fromObject((Object) new ArrayList<LedData>(), rn);
        } else if (asMap) {
          result = LedData.fromObject(new HashMap<String, LedData>(), rn);
        } else {
          result = LedData.fromObject((Object) null, rn);
        }
      } else if (asList) {
        // The source's children become the elements of the list.
        List<LedData> list = FileUtil.cast(source.getChildren());
        if (editable) {
          LedData.LedDataListEditable newList = new LedData.LedDataListEditable(rn);
          newList.asArrayList().addAll(list);
          result = newList;
        } else {
          result = LedData.fromObject((Object) list, rn);
        }
      } else if (asMap) {
        if (editable) {
          editableMap = new LedData.LedDataMapEditable(rn);
        }
        // An editable map receives its entries in the map returned by asHashMap. Otherwise they go
        // into a fresh HashMap that fromObject wraps afterwards.
        Map<String, LedData> map = editable ? editableMap.asHashMap() : new HashMap<String, LedData>();
        // Each key maps to the value getMatchFor finds for it. If getKeys repeats a key,
        // HashMap.put keeps only its last value.
        for (String key : source.getKeys()) {
          map.put(key, (LedData) source.getMatchFor(key).getValue());
        }
        // Example: a Source with keys a and b, AsMap True and Rename m gives a map named m holding
        // entries a and b.
        result = editable ? editableMap : LedData.fromObject(map, rn);
      } else {
        // asList and asMap are both false
        if ("".equals(rn)) {
          // With no rename, the source is returned as it is, not copied.
          result = source;
        } else {
          // Rename value
          result = source.copyWithChildren((List) null, rn);
        }
      }
      return result;
    }
  }
}
