/*
 * Builds a text label element backed by an Android TextView. The factory parses a fixed set of
 * defaults once and wraps each element's data with the defaults collected through addDefaults.
 * LabelView caches each raw parameter on first read and resolves it against the context stack's
 * resolver on every call. The nested Font and ShadowOffset nodes become child instances that are
 * created once and exposed both through path matching and getChildren. After createView supplies
 * the TextView, refreshVisibility sets the gradient, padding and text. applyStyle sets the font,
 * line limit, gravity and shadow, and getLocation reports horizontal margins for the parent
 * layout.
 */
package led.gui;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.util.StringUtil;
import led.xml.LedXmlException;

public class Label extends BaseGUI
{
    /**
     * Parsed once per factory; stays null if the XML fails to parse.
     */
    private LedData defaults;

    public Label()
    {
        LedData d;
        try
        {

            // These values give a label with empty text, no line limit (NumberOfLines 0), no
            // gradient (Gradient N), no shadow (empty ShadowColor) and a size-16 black font.
            d = LedData.LedDataParser.parseXml("<Defaults Text=\"\" HAlign=\"Left\" RightPadding=\"0\" LeftPadding=\"0\" Gradient=\"N\" ShadowColor=\"\" NumberOfLines=\"0\" BackgroundColor=\"0x00000000\" VAlign=\"Top\" AutoFit=\"False\" Margin=\"0\"><Font Color=\"black\" Size=\"16\"/></Defaults>");

        } catch (LedXmlException ex)
        {
            LedReporter.getReporter().reportException(ex);
            // A parse failure is reported and leaves defaults null; construction still completes.
            d = null;
        }
        this.defaults = d;
    }

    @Override
    public void addDefaults(List<LedData> results)
    {
        // This class's defaults go into the list before those of BaseGUI.
        results.add(this.defaults);
        super.addDefaults(results);
    }

    @Override
    public Instance instantiate(LedData data, Instance parent)
    {
        List<LedData> defaults = new ArrayList<LedData>();
        this.addDefaults(defaults);
        // The data is wrapped with the defaults only when some were collected; an empty list
        // leaves the data unchanged.
        LedData data2 = defaults.size() != 0
                ? data.wrapList(defaults)
                : data;
        ScopedElement view = new LabelView(this, data2, parent);
        view.initialize();
        return view;
    }

    public static class LabelView extends BaseGUI.BaseGUIInstance
    {
        /**
         * Each Object field holds a raw parameter fetched on first use; font and shadowOffset hold
         * created child instances.
         */
        private Object text;
        private Object leftPadding;
        private Object rightPadding;
        private Object valign;
        private Object halign;
        private Object gradient;
        private Object margin;
        private Object numberOfLines;
        private Font.FontInstance font;
        private Object shadowColor;
        private Point2D.Point2DInstance shadowOffset;

        public LabelView(InstanceFactory factory, LedData ledData,
                         Instance parent)
        {
            super(factory, ledData, parent);
        }

        public LedData getTextData(ValueResolver resolver)
        {
            // The raw value is fetched only once, but resolveData runs on every call, so the
            // result can change with the resolver.
            if (this.text == null)
            {
                this.text = this.getParam("Text");
            }
            return this.resolveData(this.text, resolver);
        }

        public String getText()
        {
            return this.resolveStringValue(getTextData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "Text");
        }

        public LedData getVAlignData(ValueResolver resolver)
        {
            if (this.valign == null)
            {
                this.valign = this.getParam("VAlign");
            }
            return this.resolveData(this.valign, resolver);
        }

        public String getVAlign()
        {
            return this.resolveStringValue(getVAlignData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "VAlign");
        }

        public LedData getHAlignData(ValueResolver resolver)
        {
            if (this.halign == null)
            {
                this.halign = this.getParam("HAlign");
            }
            return this.resolveData(this.halign, resolver);
        }

        public String getHAlign()
        {
            return this.resolveStringValue(getHAlignData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "HAlign");
        }

        public LedData getGradientData(ValueResolver resolver)
        {
            if (this.gradient == null)
            {
                this.gradient = this.getParam("Gradient");
            }
            return this.resolveData(this.gradient, resolver);
        }

        public String getGradient()
        {
            return this.resolveStringValue(getGradientData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "Gradient");
        }

        public LedData getLeftPaddingData(ValueResolver resolver)
        {
            if (this.leftPadding == null)
            {
                this.leftPadding = this.getParam("LeftPadding");
            }
            return this.resolveData(this.leftPadding, resolver);
        }

        /**
         * Used directly as a pixel value by setPadding, without the dp conversion that getLocation
         * applies to Margin.
         */
        public int getLeftPadding()
        {
            return this.resolveInteger(getLeftPaddingData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "LeftPadding");
        }

        public LedData getRightPaddingData(ValueResolver resolver)
        {
            if (this.rightPadding == null)
            {
                this.rightPadding = this.getParam("RightPadding");
            }
            return this.resolveData(this.rightPadding, resolver);
        }

        public int getRightPadding()
        {
            return this.resolveInteger(getRightPaddingData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "RightPadding");
        }

        public LedData getMarginData(ValueResolver resolver)
        {
            if (this.margin == null)
            {
                this.margin = this.getParam("Margin");
            }
            return this.resolveData(this.margin, resolver);
        }

        public int getMargin()
        {
            return this.resolveInteger(getMarginData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "Margin");
        }

        public Font.FontInstance getFont()
        {
            if (this.font == null)
            {
                // Font is read from a nested node, not from an attribute.
                LedData fontNode = this.getData().getFirstNode("Font");
                if (fontNode.isEmpty())
                {
                    // Returns null without caching anything, so the node lookup repeats on every
                    // call while no Font node exists.
                    return null;
                }

                // The "t" attribute selects the type. With no attribute the type is led.gui.Font;
                // otherwise "led." is prefixed, so t="gui.Font" yields "led.gui.Font".
                String type = fontNode.getString("t");
                if (type == null)
                {
                    type = "led.gui.Font";
                }
                else
                {
                    type = "led." + type;
                }

                // Created once with this label as parent and cached; an instance of another type
                // makes the cast throw ClassCastException.
                this.font = (Font.FontInstance) TypeRegistry.getInstance().createInstance(type,
                        fontNode,
                        this);
            }
            return this.font;
        }

        public LedData getShadowColorData(ValueResolver resolver)
        {
            if (this.shadowColor == null)
            {
                this.shadowColor = this.getParam("ShadowColor");
            }
            return this.resolveData(this.shadowColor, resolver);
        }

        public String getShadowColor()
        {
            return this.resolveStringValue(getShadowColorData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "ShadowColor");
        }

        public Point2D.Point2DInstance getShadowOffset()
        {
            if (this.shadowOffset == null)
            {
                // Same lookup as getFont, with led.gui.Point2D as the default type.
                LedData shadowOffsetNode = this.getData().getFirstNode("ShadowOffset");
                if (shadowOffsetNode.isEmpty())
                {
                    return null;
                }

                String type = shadowOffsetNode.getString("t");
                if (type == null)
                {
                    type = "led.gui.Point2D";
                }
                else
                {
                    type = "led." + type;
                }

                this.shadowOffset = (Point2D.Point2DInstance) TypeRegistry.getInstance().createInstance(type,
                        shadowOffsetNode,
                        this);
            }
            return this.shadowOffset;
        }

        public LedData getNumberOfLinesData(ValueResolver resolver)
        {
            if (this.numberOfLines == null)
            {
                this.numberOfLines = this.getParam("NumberOfLines");
            }
            return this.resolveData(this.numberOfLines, resolver);
        }

        public int getNumberOfLines()
        {
            return this.resolveInteger(getNumberOfLinesData(this.getRuntime().getContextStack().getResolver()),
                    this.getRuntime().getContextStack().getResolver(), "NumberOfLines");
        }

        @Override
        public PathResolver.Match getMatchFor(String name)
        {
            // The path segments "Font" and "ShadowOffset" resolve to the child instances, which
            // may be null; any other name matches nothing.
            if ("Font".equals(name))
            {
                return new PathResolver.SimpleMatch(this.getFont(), false);
            }
            else if ("ShadowOffset".equals(name))
            {
                return new PathResolver.SimpleMatch(this.getShadowOffset(), false);
            }
            else
            {
                return PathResolver.SimpleMatch.empty();
            }
        }

        @Override
        public List<Object> getChildren()
        {
            // Only the children that exist are listed, font first; calling the getters here may
            // create them.
            ArrayList<Object> results = new ArrayList<Object>();
            if (this.getFont() != null)
            {
                results.add(this.getFont());
            }
            if (this.getShadowOffset() != null)
            {
                results.add(this.getShadowOffset());
            }
            return results;
        }

        @Override
        protected View createView() {
            // The TextView uses the main frame's context.
            TextView msgTextView= new TextView(GuiGlobals.getMainFrame().getContext());
            return msgTextView;
        }

        @Override
        public void refreshVisibility()
        {
            // The base class is refreshed first, then the label-specific parts.
            super.refreshVisibility();

            TextView label = (TextView)view;

            // Only an exact "Y" enables the gradient, because equals is case-sensitive, so "y"
            // does nothing. The gradient runs from the first color at the top to the second at the
            // bottom.
            if (this.getGradient().equals("Y"))
            {
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {0, 0x66000000 });

                // Zero radius gives square corners.
                gradient.setCornerRadius(0);

                // assign the gradient drawable to the label
                label.setBackgroundDrawable(gradient);
            }

            //set padding
            label.setPadding(this.getLeftPadding(), 0, this.getRightPadding(), 0);

            //set the text
            label.setText(StringUtil.unescapeXml(this.getText()));
        }

        @Override
        public void applyStyle()
        {
            super.applyStyle();
            TextView label = (TextView)view;
            Font.FontInstance font = this.getFont();
            label.setTypeface(font.getTypeface());
            // The size is in scaled pixels, so it follows the user's font-size setting.
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) font.getSize());
            label.setTextColor(font.getColorInt());

            // A value of 0 or less sets no limit. With 2, for example, the text is capped at two
            // lines and ends in an ellipsis.
            int numberOfLines = this.getNumberOfLines();
            if (numberOfLines > 0)
            {
                label.setMaxLines( numberOfLines );
                label.setEllipsize( TextUtils.TruncateAt.END );
            }

            String alignment = this.getHAlign();
            // Horizontal and vertical parts are ORed into one gravity, and empty or unknown values
            // contribute 0. For example, HAlign "center" with VAlign "bottom" gives
            // CENTER_HORIZONTAL | BOTTOM.
            int gravity = 0;
            if (!alignment.isEmpty())
            {
                if (alignment.equalsIgnoreCase("left"))
                {
                    gravity = Gravity.LEFT;
                }
                else if (alignment.equalsIgnoreCase("right"))
                {
                    gravity = Gravity.RIGHT;
                }
                else if (alignment.equalsIgnoreCase("center"))
                {
                    gravity = Gravity.CENTER_HORIZONTAL;
                }
            }

            alignment = this.getVAlign();
            if (!alignment.isEmpty())
            {
                if (alignment.equalsIgnoreCase("top"))
                {
                    gravity |= Gravity.TOP;
                }
                else if (alignment.equalsIgnoreCase("bottom"))
                {
                    gravity |= Gravity.BOTTOM;
                }
                else if (alignment.equalsIgnoreCase("center"))
                {
                    gravity |= Gravity.CENTER_VERTICAL;
                }
            }
            label.setGravity(gravity);

            String color = this.getShadowColor();
            // An empty ShadowColor leaves any shadow layer untouched.
            if (!color.isEmpty())
            {
                int shadowColor = GuiGlobals.parseColor(color);
                // A shadow is drawn only for a non-zero parsed color. The blur radius is always 1,
                // the least that Android draws, and the offset is 0,0 when no ShadowOffset node
                // exists.
                if (shadowColor != 0)
                {
                    Point2D.Point2DInstance shadowOffset = this.getShadowOffset();
                    if (shadowOffset == null)
                    {
                        label.setShadowLayer(1, 0, 0, shadowColor);
                    }
                    else
                    {
                        label.setShadowLayer(1, (float) shadowOffset.getX(), (float) shadowOffset.getY(), shadowColor);
                    }
                }
            }
        }

        @Override
        public int[] getLocation()
        {
            // Margin is converted from dp to px and applied to the left and right only. The array
            // order is left, top, right, bottom, so Margin 8 gives {px(8), 0, px(8), 0}.
            int margin = GuiGlobals.dpToPx(this.getMargin());
            return new int[] {margin, 0, margin, 0};
        }
    }
}
