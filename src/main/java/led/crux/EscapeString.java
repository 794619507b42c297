/*
 * Builds a generate step that escapes the text of its Source data and returns the escaped string.
 * With UseImport true, the text goes through StringUtil.escapeXml. Otherwise only each percent
 * sign is replaced by the &per; entity. The factory appends Defaults to every definition, which
 * give UseImport the value False and Source a crux.AsInput child.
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
import led.util.StringUtil;
import led.xml.LedXmlException;

public class EscapeString extends InstanceFactory {

  private LedData defaults;

  public EscapeString() {
    try {
      defaults =
          LedData.LedDataParser.parseXml(
              "<Defaults UseImport=\"False\"><Source t=\"crux.AsInput\"/></Defaults>");
    } catch (LedXmlException e) {
      LedReporter.getReporter().reportException(e);
    }
  }

  @Override
  public Instance instantiate(LedData definition, Instance parent) {
    LedData extra = definition.appendChild(defaults);
    EscapeStringOperation newInstance = new EscapeStringOperation(this, extra, parent);
    newInstance.initialize();
    return newInstance;
  }

  public static class EscapeStringOperation extends GenerateStep implements LedDataSupplier {

    public EscapeStringOperation(InstanceFactory factory, LedData definition, Instance parent) {
      super(factory, definition, parent);
    }

    private LedDataSupplier source;

    public LedDataSupplier getSource() {
      if (source == null) source = getStackDefinition("Source");
      return source;
    }

    /**
     * Throws when Source has no supplier, so doGenerate never escapes a missing source.
     */
    public LedData getSourceData() {
      LedDataSupplier _s = getSource();
      if (_s == null)
        throw new RuntimeException("Failed to generate \"Source\" since it is null");
      return _s.getData3();
    }

    private Object useImport;

    public LedData evaluateUseImport(ValueResolver valueResolver) {
      if (useImport == null) useImport = getParam("UseImport");
      return resolveData(useImport, valueResolver);
    }

    public boolean getUseImport() {
      return resolveBoolean(
          evaluateUseImport(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "UseImport");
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
      // A null text skips both escapes and produces LedData.fromObject(null).
      String escaped = getSourceData().getText();
      if (escaped != null) {
        // Resolved on every generation, so the choice of escaping follows the current context
        // stack resolver.
        if (getUseImport()) {
          escaped = StringUtil.escapeXml(escaped, false);
        } else {
          // replaceAll reads '%' as a regex, but it has no special meaning there, so every literal
          // percent is replaced. For example, 'a%b%' becomes 'a&per;b&per;'.
          escaped = escaped.replaceAll("%", "&per;");
        }
      }
      return LedData.fromObject(escaped);
    }
  }
}
