/*
 * Describes a font with a name, size and color. It turns the name into an Android Typeface through
 * GuiGlobals and the color into a color int. The factory appends a defaults child (empty name,
 * black, size 10) to the element data before creating and initializing a FontInstance. Each
 * parameter is fetched once and resolved again on every read, and the instance has no children.
 */
package led.gui;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class Font extends InstanceFactory {

    private LedData defaults;

    public Font() {
        try {
            // Parsed once per factory; if parsing fails, the error is reported and defaults stays
            // null.
            defaults = LedData.LedDataParser.parseXml("<Defaults Name=\"\" Color=\"black\" Size=\"10\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        // Here the defaults node is appended as a child of the data, whereas EditBox and
        // FloatLayout wrap the data with a list of defaults.
        data = data.appendChild(defaults);
        ScopedElement instance = new FontInstance(this, data, parent);
        instance.initialize();
        return instance;
    }

    public static class FontInstance extends ScopedElement {
        /**
         * Raw parameter values from getParam; a null result leaves the field null, so the lookup
         * repeats on the next read.
         */
        private Object name;
        private Object size;
        private Object color;

        public FontInstance(InstanceFactory factory, LedData data, Instance parent) {
            super(factory, data, parent);
        }

        public LedData getNameData(ValueResolver resolver) {
            if (name == null) {
                name = getParam("Name");
            }
            return resolveData(name, resolver);
        }

        public String getFontName() {
            return resolveStringValue(getNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack()
                    .getResolver(), "Name");
        }

        public LedData getSizeData(ValueResolver resolver) {
            if (size == null) {
                size = getParam("Size");
            }
            return resolveData(size, resolver);
        }

        /**
         * Size is resolved as a double; EditBox casts it to float for setTextSize.
         */
        public double getSize() {
            return resolveDouble(getSizeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack()
                    .getResolver(), "Size");
        }

        public LedData getColorData(ValueResolver resolver) {
            if (color == null) {
                color = getParam("Color");
            }
            return resolveData(color, resolver);
        }

        public String getColor() {
            return resolveStringValue(getColorData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack()
                    .getResolver(), "Color");
        }

        @Override
        public Match getMatchFor(String name) {
            return SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        public Typeface getTypeface() {
            String fontName = getFontName();
            return GuiGlobals.getTypeface(GuiGlobals.getMainFrame().getContext(), fontName);
        }

        /**
         * Starts from black and keeps it whenever parsing fails, including when the resolved color
         * is null, because the exception is caught.
         */
        public int getColorInt() {
            String c = getColor();
            int cc = Color.BLACK;
            try {
                // "0x" is rewritten as "#" so that a value like "0xFF0000" becomes "#FF0000",
                // which parseColor accepts, as it does names such as "black".
                cc = Color.parseColor(c.replace("0x", "#"));
            } catch (Exception ex) {
            }
            return cc;
        }

    }
}
