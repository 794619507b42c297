/*
 * Builds a generate step that renders a date as text, using a pattern from Format and an optional
 * TimeZone. The factory appends Defaults to each definition, supplying an empty TimeZone and a
 * DateTime child of type crux.AsInput. Format has no default, so its value comes only from the
 * definition. doGenerate resolves DateTime through the context stack's resolver and parses it to a
 * Date. It then hands the date, pattern and zone to the shared LedDateFormatter.
 */
package led.crux;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedDateFormatter;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class FormatDate extends InstanceFactory {
  private LedData defaults;

  public FormatDate() {
    try {
      defaults =
          LedData.LedDataParser.parseXml(
              "<Defaults TimeZone=\"\"><DateTime t=\"crux.AsInput\"/></Defaults>");
    } catch (LedXmlException e) {
      LedReporter.getReporter().reportException(e);
    }
  }

  @Override
  public Instance instantiate(LedData definition, Instance parent) {
    LedData extra = definition.appendChild(defaults);
    FormatDateOperation newInstance = new FormatDateOperation(this, extra, parent);
    newInstance.initialize();
    return newInstance;
  }

  public static class FormatDateOperation extends GenerateStep implements LedDataSupplier {

    public FormatDateOperation(InstanceFactory factory, LedData definition, Instance parent) {
      super(factory, definition, parent);
    }

    /**
     * DateTime has no typed getter, because doGenerate parses it itself so it can pass its own
     * fallback date.
     */
    private Object dateTime;

    public LedData evaluateDateTime(ValueResolver valueResolver) {
      if (dateTime == null) dateTime = getParam("DateTime");
      return resolveData(dateTime, valueResolver);
    }

    private Object format;

    public LedData evaluateFormat(ValueResolver valueResolver) {
      if (format == null) format = getParam("Format");
      return resolveData(format, valueResolver);
    }

    public String getFormat() {
      return resolveStringValue(
          evaluateFormat(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "Format");
    }

    private Object timeZone;

    public LedData evaluateTimeZone(ValueResolver valueResolver) {
      if (timeZone == null) timeZone = getParam("TimeZone");
      return resolveData(timeZone, valueResolver);
    }

    public String getTimeZone() {
      return resolveStringValue(
          evaluateTimeZone(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "TimeZone");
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
      ValueResolver valueResolver = getRuntime().getContextStack().getResolver();
      // The epoch instant, 0 ms, is passed as the second argument of parseDate, the value it is
      // given to fall back on.
      Date baseDate = valueResolver.parseDate(evaluateDateTime(valueResolver), new Date(0L));

      // Both strings are resolved after the date, each against the context stack's current
      // resolver.
      String timeZone = getTimeZone();
      String formatStr = getFormat();
      return LedData.fromObject(
          LedDateFormatter.getInstance().formatWithPattern(baseDate, formatStr, timeZone));
    }
  }
}
