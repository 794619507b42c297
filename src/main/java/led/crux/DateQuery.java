/*
 * Builds a generate step that answers date questions chosen by the Operation parameter. It can
 * give the current time, the day of week or hour of a date, a comparison of two dates, a
 * reformatted date, or a date shifted by some seconds. The factory parses a Defaults block once
 * and appends it to every definition it instantiates. That block supplies Seconds 0, empty
 * LocalDateTime and TimeZone, and a DateTime child that is itself a crux.DateQuery with Operation
 * NOW. Each parameter is fetched once and cached in a field, then resolved on each call against
 * the runtime context stack's resolver.
 */
package led.crux;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDateFormatter;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class DateQuery extends InstanceFactory {

  /**
   * Parsed once in the constructor and shared by every step this factory creates.
   */
  private LedData defaults;

  public DateQuery() {
    try {
      defaults =
          LedData.LedDataParser.parseXml(
              "<Defaults Seconds=\"0\" LocalDateTime=\"\" TimeZone=\"\">"
                  + "<DateTime Operation=\"NOW\" t=\"crux.DateQuery\"/></Defaults>");
    } catch (LedXmlException e) {
      LedReporter.getReporter().reportException(e);
    }
  }

  @Override
  public Instance instantiate(LedData definition, Instance parent) {
    // The defaults are appended before the step is built, so the step's parameter lookups can find
    // them.
    LedData extra = definition.appendChild(defaults);
    DateQueryOperation newInstance = new DateQueryOperation(this, extra, parent);
    newInstance.initialize();
    return newInstance;
  }

  public static class DateQueryOperation extends GenerateStep implements LedDataSupplier {

    public DateQueryOperation(InstanceFactory factory, LedData definition, Instance parent) {
      super(factory, definition, parent);
    }

    private Object operation;

    public LedData evaluateOperation(ValueResolver valueResolver) {
      if (operation == null) operation = getParam("Operation");
      return resolveData(operation, valueResolver);
    }

    public String getOperationName() {
      return resolveStringValue(
          evaluateOperation(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "Operation");
    }

    private Object dateTime;

    public LedData evaluateDateTime(ValueResolver valueResolver) {
      if (dateTime == null) dateTime = getParam("DateTime");
      return resolveData(dateTime, valueResolver);
    }

    /**
     * Resolved through resolveDate. doGenerate uses it only when LocalDateTime is empty.
     */
    public Date getDateTime() {
      return resolveDate(
          evaluateDateTime(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "DateTime");
    }

    private Object otherDateTime;

    public LedData evaluateOtherDateTime(ValueResolver valueResolver) {
      if (otherDateTime == null) otherDateTime = getParam("OtherDateTime");
      return resolveData(otherDateTime, valueResolver);
    }

    public Date getOtherDateTime() {
      return resolveDate(
          evaluateOtherDateTime(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "OtherDateTime");
    }

    private Object localDateTime;

    public LedData evaluateLocalDateTime(ValueResolver valueResolver) {
      if (localDateTime == null) localDateTime = getParam("LocalDateTime");
      return resolveData(localDateTime, valueResolver);
    }

    /**
     * Text form of a local date-time. When it is non-empty, doGenerate parses it in TimeZone and
     * does not use DateTime.
     */
    public String getLocalDateTime() {
      return resolveStringValue(
          evaluateLocalDateTime(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "LocalDateTime");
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

    private Object seconds;

    public LedData evaluateSeconds(ValueResolver valueResolver) {
      if (seconds == null) seconds = getParam("Seconds");
      return resolveData(seconds, valueResolver);
    }

    /**
     * A double, so fractional seconds survive until DATEWITHOFFSET turns them into milliseconds.
     */
    public double getSeconds() {
      return resolveDouble(
          evaluateSeconds(getRuntime().getContextStack().getResolver()),
          getRuntime().getContextStack().getResolver(),
          "Seconds");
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
      LedData result = null;
      // Upper-cased with the English locale so the exact-case comparisons further down match
      // however the definition spelled the name. A Turkish default locale would not turn 'i' into
      // 'I'.
      String op = getOperationName().toUpperCase(Locale.ENGLISH);
      // NOW needs no other parameter, so TimeZone, LocalDateTime and DateTime are never resolved
      // on this path.
      if ("NOW".equalsIgnoreCase(op)) {
        Date now = new Date();
        result = LedData.fromObject(LedDateFormatter.getInstance().format(now));
      } else {
        String tz = getTimeZone();
        String localDtStr = getLocalDateTime();
        Date date;
        // An empty LocalDateTime selects DateTime. With the default empty text this is the path
        // taken unless the definition sets a local value.
        if (localDtStr.isEmpty()) {
          date = getDateTime();
        } else {
          date = LedDateFormatter.getInstance().parseInZone(localDtStr, tz);
        }
        // DAYOFWEEK and HOUR read Calendar fields in the given zone, so the same instant can give
        // a different day or hour for each TimeZone. DAY_OF_WEEK follows Calendar numbering, where
        // Sunday is 1.
        if ("DAYOFWEEK".equalsIgnoreCase(op)) {
          result = LedData.fromObject(Integer.valueOf(
              LedDateFormatter.getInstance().getField(Calendar.DAY_OF_WEEK, date, tz)));
        } else if ("HOUR".equalsIgnoreCase(op)) {
          result = LedData.fromObject(Integer.valueOf(
              LedDateFormatter.getInstance().getField(Calendar.HOUR_OF_DAY, date, tz)));
        } else if ("COMPARE".equalsIgnoreCase(op)) {
          // Date.compareTo gives a negative number when date is earlier than OtherDateTime, zero
          // when they are equal, and a positive number when it is later.
          result = LedData.fromObject(Integer.valueOf(date.compareTo(getOtherDateTime())));
        } else if ("DATEFROMLOCALDATE".equals(op)) {
          result = LedData.fromObject(LedDateFormatter.getInstance().format(date));
        } else if ("DATEWITHOFFSET".equals(op)) {
          // Seconds become milliseconds before the cast truncates toward zero. For example, 1.5
          // adds 1500 ms, -90 subtracts 90000 ms, and 0.0004 adds nothing.
          Date determined = new Date(date.getTime() + (long) (getSeconds() * 1000.0));
          result = LedData.fromObject(LedDateFormatter.getInstance().format(determined));
        } else {
          // An unrecognised operation gives a null value rather than an error.
          result = LedData.fromObject((Object) null);
        }
      }
      return result;
    }
  }
}
