/*
 * Expands text templates and parses typed values from LedData. formatText replaces %key% segments
 * with escapes or with values found by resolveExpression, which reads variables from a Context2,
 * data from named sources, or paths inside a self value. The instance methods resolve a LedData's
 * text with the context's top param as self and hand it to the static parsers. Those fall back to
 * a default when the text is missing or, for booleans and dates, not recognised.
 */
package led.core;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import led.util.FileUtil;
import led.util.PathResolver;
import led.util.StringUtil;

public class ValueResolver {

    private Context2 context;

    public ValueResolver(Context2 context) {
        this.context = context;
    }

    public static PathResolver.Match resolveExpression(String item, Context2 context, LedData self) {
        LedData data = self;
        Instance source = null;
        String path = null;
        String sourceName = "";

        // Forms handled: "{src}path" reads the source's supplied data, "${src}var/path" a variable
        // of that source, "$var/path" a context variable, and anything else a path inside self. A
        // source that cannot be found is reported as an error.
        if (item.startsWith("{") || item.startsWith("${")) {
            // resolve the source
            if (context == null) {
                return PathResolver.SimpleMatch.empty();
            }
            String[] srcPath = FileUtil.splitBraces(item.substring(item.indexOf('{')));
            sourceName = srcPath[0];
            source = context.currentInstance().findSource(sourceName);
            path = srcPath.length > 1 ? srcPath[1] : null;

            if (source == null) {
                context.reportError(srcPath[0] + " was not found");
            }
        } else if (item.startsWith("$")) {
            path = item.substring(1);
        } else {
            path = item;
        }

        // the path resolver traverses the source object
        if (item.startsWith("$")) {

            if (context == null) {
                return PathResolver.SimpleMatch.empty();
            }

            // The first segment names the variable and the rest is a path inside it: "$user/name"
            // gives variable user and path name, while "$user" returns the variable itself.
            int pathPos = path != null ? path.indexOf('/') : 0;
            String varName;
            if (pathPos < 0) {
                varName = path;
                path = null;
            } else if (path != null) {
                varName = path.substring(0, pathPos);
                path = path.substring(pathPos + 1);
            } else {
                varName = null;
            }

            // If a ${src} source was not found, the variable is looked up in the context instead.
            data = source == null ? context.findVariable(varName) : source.lookupVariable(varName);
        } else if (item.startsWith("{")) {
            // A missing source also fails this test and yields an empty match.
            if (!(source instanceof LedDataSupplier)) {
                context.reportError(sourceName + " is not an ISource");
                return PathResolver.SimpleMatch.empty();
            }
            else {
                data = ((LedDataSupplier) source).getData3();
            }
        } else {
            data = self;
        }

        if (path == null || data == null) {
            return new PathResolver.SimpleMatch(data, false);
        }

        return PathResolver.resolvePath(null, data, path);
    }

    /**
     * Text between a pair of % is a key: either an escape such as \n or &lt;, or an expression for
     * resolveExpression. A key that resolves to nothing stays as "%key%".
     */
    public static String formatText(String unformat, Context2 context, LedData self) {
        if (unformat == null) {
            return null;
        }

        if (unformat.indexOf('%') < 0) {
            return unformat;
        }

        String[] segs = StringUtil.splitOn(unformat, '%');
        String formatted = "";
        int i = 0;
        // Segments alternate between plain text at even indexes and keys at odd ones; for text A,
        // key K, text B the result is A, then the value of K, then B.
        for (i = 0; i < segs.length - 2; i += 2) {
            String key = segs[i + 1];
            String path = null;
            if ("\\n".equals(key)) {
                path = StringUtil.lineSeparator();
            } else if ("\\N".equals(key)) {
                path = "\n";
            } else if ("\\R".equals(key)) {
                path = "\r";
            } else if ("\\T".equals(key)) {
                path = "\t";
            } else if (key.startsWith("&")) {
                if ("&lt;".equals(key)) {
                    path = "<";
                } else if ("&gt;".equals(key)) {
                    path = ">";
                } else if ("&amp;".equals(key)) {
                    path = "&";
                } else if ("&37;".equals(key)) { // % literal
                    path = "%";
                } else if ("&per;".equals(key)) { // % literal
                    path = "%";
                } else if ("&quot;".equals(key)) {
                    path = "\"";
                } else {
                    // Unknown entities are kept with their % delimiters.
                    path = "%" + key + "%";
                }
            } else {
                // Until a value is found the key stays as %key%, so an unresolved or empty value
                // is left visible in the text.
                path = "%" + key + "%";
                PathResolver.Match data = resolveExpression(key, context, self);
                if (!data.isEmpty()){
                    if (data.isList()){
                        List<Object> m = data.getList();
                        if (!m.isEmpty()){
                            path = "";
                            for (Object c: m){
                                // Resolved text is formatted again with no context or self, so
                                // escapes inside it expand but $ and { references in it stay as
                                // written.
                                path += formatText(((LedData)c).getText(), null, null);
                            }
                        }
                    }else{
                        LedData d = (LedData) data.getValue();
                        if (!d.isEmpty()){
                            path = formatText(d.getText(), null, null);
                        }
                    }
                }
            }
            formatted += segs[i];
            formatted += path;
        }

        // An odd number of % leaves one unmatched: "a%k%b%c" yields a, then the value of k, then
        // b%c.
        if (i < segs.length - 1) {
            formatted += segs[i] + "%";
        }
        formatted += segs[segs.length - 1];

        return formatted;
    }

    public String resolveString(LedData data, String defaultValue){
        String text = data.getText();
        // peekParam requires a non-empty param stack; the top param is the self for plain paths.
        String val = formatText(text, context, context.peekParam());
        return val != null ? val : defaultValue;
    }
    
    public Boolean parseBoolean(LedData data, Boolean defaultValue){
        return ValueResolver.parseBoolean(resolveString(data, null), defaultValue);
    }

    public static Boolean parseBoolean(String val, Boolean defaultValue){
        if (val != null) {
            // Only strings of up to five characters are checked, case-insensitively; anything
            // else, such as "enabled", returns the default.
            if (val.length() <= 5) {
                val = val.toUpperCase(Locale.ENGLISH);
                if ("T".equals(val) || "TRUE".equals(val) || "Y".equals(val) || "YES".equals(val)) {
                    defaultValue = true;
                } else if ("F".equals(val) || "FALSE".equals(val) || "N".equals(val) || "NO".equals(val)) {
                    defaultValue = false;
                }
            }
        }
        return defaultValue;
    }

    
    public Integer parseInteger(LedData data, Integer defaultValue){
        return ValueResolver.parseInteger(resolveString(data, null), defaultValue);
    }
    
    public static Integer parseInteger(String value, Integer defaultValue){
        // Null or empty text gives the default; non-numeric text throws NumberFormatException from
        // Integer.valueOf.
        return value != null && !value.isEmpty() ? Integer.valueOf(value) : defaultValue;
    }
    
    
    public Double parseDouble(LedData data, Double defaultValue){
        return ValueResolver.parseDouble(resolveString(data, null), defaultValue);        
    }
    
    public static Double parseDouble(String value, Double defaultValue){
        // Only null falls back to the default; an empty or non-numeric string throws
        // NumberFormatException.
        return value != null ? Double.valueOf(value) : defaultValue;
    }
    
    public Date parseDate(LedData data, Date defaultValue){
        return parseDate(resolveString(data, null), LedDateFormatter.getInstance(), defaultValue);        
    }
    
    public static Date parseDate(String value, LedDateFormatter df, Date defaultValue){
        if (value != null) {
            Date d = df.parse(value);
            // A null result from the formatter leaves the default in place.
            if (d != null) {
                defaultValue = d;
            }
        }
        return defaultValue;
    }
}
