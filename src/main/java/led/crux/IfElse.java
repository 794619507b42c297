/*
 * Builds a generate step that returns the data of its Yes child when Condition resolves to true,
 * and of its No child otherwise. The factory appends Defaults giving Condition the value False to
 * every definition. Both children are fetched lazily and cached in fields. doGenerate evaluates
 * only the chosen branch, so the other branch's data is not generated on that call.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class IfElse extends InstanceFactory {

  private LedData defaults;

  public IfElse() {
    try {
      defaults = LedData.LedDataParser.parseXml("<Defaults Condition=\"False\"/>");
    } catch (LedXmlException e) {
      LedReporter.getReporter().reportException(e);
    }
  }

  @Override
  public Instance instantiate(LedData definition, Instance parent) {
    LedData extra = definition.appendChild(defaults);
    IfElseOperation newInstance = new IfElseOperation(this, extra, parent);
    newInstance.initialize();
    return newInstance;
  }

  public static class IfElseOperation extends GenerateStep implements LedDataSupplier {

    public IfElseOperation(InstanceFactory factory, LedData definition, Instance parent) {
      super(factory, definition, parent);
    }

    /**
     * Raw parameter fetched once. getCondition resolves it as a boolean on every generation.
     */
    private Object condition;

    public LedData evaluateCondition(ValueResolver valueResolver) {
      if (condition == null) condition = getParam("Condition");
      return resolveData(condition, valueResolver);
    }

    public boolean getCondition() {
      return resolveBoolean(
          evaluateCondition(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "Condition");
    }

    private LedDataSupplier yes;

    public LedDataSupplier getYes() {
      if (yes == null) yes = getStackDefinition("Yes");
      return yes;
    }

    public LedData evaluateYes() {
      LedDataSupplier _s = getYes();
      // A branch must exist only when it is chosen. A step with Condition true and no No child
      // still succeeds, while a missing branch throws once it is picked.
      if (_s == null)
        throw new RuntimeException("Failed to generate \"Yes\" since it is null");
      return _s.getData3();
    }

    private LedDataSupplier no;

    public LedDataSupplier getNo() {
      if (no == null) no = getStackDefinition("No");
      return no;
    }

    public LedData evaluateNo() {
      LedDataSupplier _s = getNo();
      if (_s == null)
        throw new RuntimeException("Failed to generate \"No\" since it is null");
      return _s.getData3();
    }

    @Override
    public PathResolver.Match getMatchFor(String path) {
      // Path lookup exposes the Yes and No suppliers by name. A missing branch gives a match that
      // wraps null.
      if ("Yes".equals(path)) return new PathResolver.SimpleMatch(getYes(), false);
      if ("No".equals(path)) return new PathResolver.SimpleMatch(getNo(), false);
      return PathResolver.SimpleMatch.empty();
    }

    @Override
    public List<Object> getChildren() {
      // Lists whichever of Yes and No exist, Yes first. Both are included even though doGenerate
      // uses only one of them.
      List<Object> ret = new ArrayList<Object>();
      if (getYes() != null) ret.add(getYes());
      if (getNo() != null) ret.add(getNo());
      return ret;
    }

    @Override
    protected LedData doGenerate() {
      LedData result;
      if (getCondition()) {
        result = evaluateYes();
      } else {
        result = evaluateNo();
      }
      return result;
    }
  }
}
