/*
 * Builds a generate step that looks up a variable by the name in its Name parameter and returns
 * its value. A plain name is searched through the runtime context stack. A name starting with a
 * brace is split by FileUtil.splitBraces into a source part and a variable part, and the variable
 * is then looked up on the instance findSource returns for that source. A missing variable gives a
 * null-valued LedData instead of null.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;

public class GetVar extends InstanceFactory {

  @Override
  public Instance instantiate(LedData definition, Instance parent) {
    GetVarOperation newInstance = new GetVarOperation(this, definition, parent);
    newInstance.initialize();
    return newInstance;
  }

  public static class GetVarOperation extends GenerateStep implements LedDataSupplier {

    public GetVarOperation(InstanceFactory factory, LedData definition, Instance parent) {
      super(factory, definition, parent);
    }

    private Object name;

    public LedData evaluateName(ValueResolver valueResolver) {
      if (name == null) name = getParam("Name");
      return resolveData(name, valueResolver);
    }

    public String getVarName() {
      return resolveStringValue(
          evaluateName(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "Name");
    }

    @Override
    public PathResolver.Match getMatchFor(String path) {
      return PathResolver.SimpleMatch.empty();
    }

    @Override
    public List<Object> getChildren() {
      return new ArrayList<Object>();
    }

    @Override
    public LedData doGenerate() {
      LedData result;
      String n = getVarName();
      // Only a leading brace selects this path. strings[0] picks the instance through findSource,
      // and strings[1] names the variable looked up on it.
      if (n.startsWith("{")) {
        String[] strings = FileUtil.splitBraces(n);
        result = findSource(strings[0]).lookupVariable(strings[1]);
      } else {
        result = getRuntime().getContextStack().findVariable(n);
      }
      if (result == null) result = LedData.fromObject((Object) null);
      return result;
    }
  }
}
