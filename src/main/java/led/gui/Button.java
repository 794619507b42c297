/*
 * Builds button elements and drives an Android Button from their parameters. The factory supplies
 * defaults for text, images, enabled, selected, scale and double-click. The instance reads each
 * parameter through a cached raw value that is resolved against the current context stack.
 * refreshVisibility sets text, description, size and state and installs touch and click listeners.
 * applyStyle picks the background image, hooks up hardware back handling when the normal image
 * name contains "back", and applies the font, while a click runs the OnClick action inside the
 * button's saved stack state.
 */
package led.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.android.MainActivity;
import led.core.AppPaths;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.Context2;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

//------------------------------------------------------------------------------
public class Button extends BaseGUI
{
    /**
     * Parsed once per factory and placed ahead of the BaseGUI defaults in each button's defaults
     * list.
     */
    private LedData defaults;

    //--------------------------------------------------------------------------
    public Button()
    {
        try
        {
            defaults = LedData.LedDataParser.parseXml("<Defaults DisabledImageName=\"\" AccessibilityDescription=\"\" Text=\"\" " +
                            "Enabled=\"Yes\" NormalImageName=\"\" HighlightedTextColor=\"\" Selected=\"False\" Scale=\"1\" " +
                            "DoubleClick=\"False\" HighlightedImageName=\"\" SelectedImageName=\"\"/>");
        }
        catch(LedXmlException e)
        {
            LedReporter.getReporter().reportException(e);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void addDefaults(List<LedData> defaultArray)
    {
        defaultArray.add(defaults);
        super.addDefaults(defaultArray);
    }

    //--------------------------------------------------------------------------
    @Override
    public Instance instantiate(LedData data, Instance environment)
    {
        LedData runtimeData;

        List<LedData> d = new ArrayList<LedData>();
        // d always holds at least the button's own defaults, so the data is always wrapped here.
        addDefaults(d);

        if (d.size() != 0)
            runtimeData = data.wrapList(d);
        else
            runtimeData = data;

        ButtonInstance ret = new ButtonInstance(this, runtimeData, environment);
        ret.initialize();
        return ret;
    }

    //--------------------------------------------------------------------------
    public static class ButtonInstance extends BaseGUIInstance
    {
        /**
         * Raw parameter values, cached from getParam on first use. Each getter resolves them again
         * on every call, so bound values follow the current context, and release sets them back to
         * null.
         */
        private Object textData;
        private Object normalImageData;
        private Object highlightedImageData;
        private Object disabledImageData;
        private Object highlightedTextColorData;
        private Object selectedImageData;
        private Object extraData;
        private Object selectedData;
        private Object enabledData;
        private Object doubleClickData;

        private Object accessibilityData;
        private LedDataSource onClick;
        private Font.FontInstance font;
        /**
         * A copy of the DoubleClick setting taken at each refreshVisibility, which the click
         * listener reads.
         */
        private boolean doubleClick;

        //----------------------------------------------------------------------
        public ButtonInstance(InstanceFactory blueprint, LedData data, Instance environment)
        {
            super(blueprint, data, environment);
        }

        //----------------------------------------------------------------------
        public LedData getAccessibilityData(ValueResolver vr)
        {
            // The same pattern holds for every parameter below: fetch and cache the raw parameter
            // once, then resolve it with the resolver passed in.
            if (accessibilityData == null)
                accessibilityData = getParam("AccessibilityDescription");
            return resolveData(accessibilityData, vr);
        }

        public String getAccessibilityDescription()
        {
            // Both the data and the final string are resolved with the resolver of the current
            // context stack, so the result depends on the frames pushed at the time of the call.
            return resolveStringValue(getAccessibilityData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AccessibilityDescription");
        }

        //----------------------------------------------------------------------
        public LedData getTextData(ValueResolver vr)
        {
            if (textData == null)
                textData = getParam("Text");
            return resolveData(textData, vr);
        }

        public String getText()
        {
            return resolveStringValue(getTextData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Text");
        }

        //----------------------------------------------------------------------
        public LedData getNormalImageData(ValueResolver vr)
        {
            if (normalImageData == null)
                normalImageData = getParam("NormalImageName");
            return resolveData(normalImageData, vr);
        }

        public String getNormalImageName()
        {
            return resolveStringValue(getNormalImageData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "NormalImageName");
        }

        //----------------------------------------------------------------------
        public LedData getHighlightedImageData(ValueResolver vr)
        {
            if (highlightedImageData == null)
                highlightedImageData = getParam("HighlightedImageName");
            return resolveData(highlightedImageData, vr);
        }

        public String getHighlightedImageName()
        {
            return resolveStringValue(getHighlightedImageData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "HighlightedImageName");
        }

        //----------------------------------------------------------------------
        public LedData getDisabledImageData(ValueResolver vr)
        {
            if (disabledImageData == null)
                disabledImageData = getParam("DisabledImageName");
            return resolveData(disabledImageData, vr);
        }

        public String getDisabledImageName()
        {
            return resolveStringValue(getDisabledImageData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "DisabledImageName");
        }

        //----------------------------------------------------------------------
        public LedData getHighlightedTextColorData(ValueResolver vr)
        {
            if (highlightedTextColorData == null)
                highlightedTextColorData = getParam("HighlightedTextColor");
            return resolveData(highlightedTextColorData, vr);
        }

        public String getHighlightedTextColor()
        {
            return resolveStringValue(getHighlightedTextColorData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "HighlightedTextColor");
        }

        //----------------------------------------------------------------------
        public LedData getSelectedImageData(ValueResolver vr)
        {
            if (selectedImageData == null)
                selectedImageData = getParam("SelectedImageName");
            return resolveData(selectedImageData, vr);
        }

        public String getSelectedImageName()
        {
            return resolveStringValue(getSelectedImageData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "SelectedImageName");
        }

        //----------------------------------------------------------------------
        public LedData getSelectedData(ValueResolver vr)
        {
            if (selectedData == null)
                selectedData = getParam("Selected");
            return resolveData(selectedData, vr);
        }

        public boolean isSelected()
        {
            // Resolves the Selected parameter to a boolean; its default value is "False".
            return resolveBoolean(getSelectedData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Selected");
        }

        //----------------------------------------------------------------------
        public LedData getEnabledData(ValueResolver vr)
        {
            if (enabledData == null)
                enabledData = getParam("Enabled");
            return resolveData(enabledData, vr);
        }

        public boolean isEnabled()
        {
            return resolveBoolean(getEnabledData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Enabled");
        }

        //----------------------------------------------------------------------
        public LedData getDoubleClickData(ValueResolver vr)
        {
            if (doubleClickData == null)
                doubleClickData = getParam("DoubleClick");
            return resolveData(doubleClickData, vr);
        }

        public boolean isDoubleClick()
        {
            return resolveBoolean(getDoubleClickData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "DoubleClick");
        }

        //----------------------------------------------------------------------
        public LedDataSource getOnClick()
        {
            // Cached once found. A missing OnClick stays null and is looked up again on the next
            // call.
            if (onClick == null)
                onClick = (LedDataSource)getInstance("OnClick");
            return onClick;
        }

        //----------------------------------------------------------------------
        public Font.FontInstance getFont()
        {
            if (font == null)
            {
                // A missing Font node returns null without being cached, so the node is looked for
                // again on the next call.
                LedData data = getData().getFirstNode("Font");
                if (data.isEmpty())
                    return null;
                // The optional "t" attribute is a type name relative to "led.": t="gui.Font" gives
                // "led.gui.Font", and without it "led.gui.Font" is used.
                String type = data.getString("t");
                if (type == null)
                    type = "led.gui.Font";
                else
                    type = "led.".concat(type);
                font = (Font.FontInstance)TypeRegistry.getInstance().createInstance(type, data, this);
            }
            return font;
        }

        //----------------------------------------------------------------------
        @Override
        public Match getMatchFor(String subtreeName)
        {
            // "OnClick" and "Font" each resolve to one instance or null; any other name gives an
            // empty match.
            if ("OnClick".equals(subtreeName))
                return new SimpleMatch(getOnClick(), false);
            else if ("Font".equals(subtreeName))
                return new SimpleMatch(getFont(), false);
            else
                return SimpleMatch.empty();
        }

        //----------------------------------------------------------------------
        @Override
        public List<Object> getChildren()
        {
            // Only the instances that exist are listed, with OnClick before Font.
            List<Object> list = new ArrayList<Object>();
            if (getOnClick() != null)
                list.add(getOnClick());
            if (getFont() != null)
                list.add(getFont());
            return list;
        }

        //----------------------------------------------------------------------
        @Override
        protected View createView()
        {
            // The button is created with the main frame's context.
            android.widget.Button btn = new android.widget.Button(GuiGlobals.getMainFrame().getContext());

            // With a UI tag set, the tag is parsed as a decimal integer, mapped to an id name
            // through NavigationDialog and looked up as an "id" resource in the app package.
            // Integer.parseInt throws NumberFormatException for a non-numeric tag, and
            // getIdentifier returns 0 when no such resource exists.
            if (uiTag != null) {
                Context context = GuiGlobals.getMainFrame().getContext();
                String packageName = context.getPackageName();

                btn.setId(context.getResources().getIdentifier(NavigationDialog.getIdString(Integer.parseInt(uiTag)), "id", packageName));
                AppLogger.getInstance().info("DEBUG", "UITag: " + Integer.parseInt(uiTag));
                AppLogger.getInstance().info("DEBUG", "ID:  " + btn.getId());
            }

            return btn;
        }

        //----------------------------------------------------------------------
        @Override
        public void release()
        {
            // Drops the cached parameters and child instances, so each is fetched again on its
            // next use.
            textData = null;
            normalImageData = null;
            highlightedImageData = null;
            disabledImageData = null;
            highlightedTextColorData = null;
            selectedImageData = null;
            extraData = null;
            selectedData = null;
            enabledData = null;
            doubleClickData = null;

            accessibilityData = null;
            onClick = null;
            font = null;
        }

        //----------------------------------------------------------------------
        @Override
        public void refreshVisibility()
        {
            super.refreshVisibility();

            android.widget.Button btn = (android.widget.Button)view;
            // Clears any tint left by the touch listener before the state is applied again.
            btn.getBackground().clearColorFilter();

            String title = getText();
            doubleClick = isDoubleClick();
            // Empty text leaves the button's current text as it is instead of clearing it, and the
            // same holds for the accessibility description.
            if (!title.isEmpty())
                btn.setText(title);

            String accessibilityDescription = getAccessibilityDescription();
            if (!accessibilityDescription.isEmpty())
            {
                btn.setContentDescription(accessibilityDescription);
            }

            // Sizes are given in dp and converted to pixels. A value that converts to zero or less
            // is skipped, so a width of 0 leaves the maximum width unchanged. The width is applied
            // as a maximum, the height as an exact height.
            ViewSize.ViewSizeInstance size = getViewSize();
            if (size != null)
            {
                if (GuiGlobals.dpToPx((int)size.getWidth()) > 0)
                    btn.setMaxWidth(GuiGlobals.dpToPx((int)size.getWidth()));
                if (GuiGlobals.dpToPx((int)size.getHeight()) > 0)
                    btn.setHeight(GuiGlobals.dpToPx((int)size.getHeight()));
            }

            btn.setSelected(isSelected());
            btn.setEnabled(isEnabled());

            // Installed on every visibility refresh; the Android setters replace any earlier
            // listeners rather than adding more.
            setupClickListeners();
        }

        //----------------------------------------------------------------------
        private void setupClickListeners() {

            final android.widget.Button btn = (android.widget.Button)view;

            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only press and release are handled: pressing tints the background with a
                    // color filter, and lifting the finger clears it.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            AppLogger.getInstance().debug("ButtonInstance", "ttt MotionEvent.ACTION_DOWN");
                            btn.getBackground().setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
                            break;
                        case MotionEvent.ACTION_UP:
                            AppLogger.getInstance().debug("ButtonInstance", "ttt MotionEvent.ACTION_UP");
                            btn.getBackground().clearColorFilter();
                            break;
                    }

                    // Returning false leaves the event unconsumed, so the button's own press
                    // handling and the click listener still run.
                    return false;
                }
            });

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action runs when the button is set for double click or when isRefreshDue
                    // reports true; otherwise the click is ignored.
                    if (doubleClick || isRefreshDue()) {
                        // The stack state saved for this element is restored for the call and
                        // ended in finally, so OnClick resolves its values in that context even if
                        // it throws.
                        Context2 frame = getRuntime().beginStackCall(savedState, true);
                        try {
                            LedDataSource onClick = getOnClick();
                            if (onClick != null)
                                onClick.getData2();
                        } finally {
                            getRuntime().endStackCall(frame);
                        }
                    }
                }
            });
        }

        //----------------------------------------------------------------------
        BitmapDrawable loadImage(String imagePath)
        {
            // Any exception yields null. A decode that fails without throwing yields a drawable
            // with a null bitmap, which the callers check for.
            BitmapDrawable drawable = null;
            try
            {
                Bitmap image;
                // Bundled assets are read from under "led/", so "icons/ok.png" opens
                // "led/icons/ok.png"; the stream is closed even if decoding throws.
                if (MainActivity.hasAsset(imagePath))
                {
                    InputStream in = GuiGlobals.getMessageHandler().getAssets().open("led/" + imagePath);
                    try
                    {
                        image = BitmapFactory.decodeStream(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                else
                {
                    // Images that are not bundled are loaded from the path AppPaths builds, and
                    // BitmapFactory.decodeFile returns null when the file cannot be decoded.
                    // Exceptions raised here are logged only when logging is enabled.
                    String fullPath = AppPaths.getInstance().buildPath(imagePath, false);

                    try
                    {
                        image = BitmapFactory.decodeFile(fullPath);
                    }
                    catch (Exception e)
                    {
                        LogSink log = AppLogger.getInstance();
                        if (log.isEnabled())
                        {
                            log.error("Button", "image name: " + imagePath);
                            log.error("Button", "exception: " + e.toString());
                        }
                        image = null;
                    }
                }

                Resources res = GuiGlobals.getMainFrame().getContext().getResources();

                drawable = new BitmapDrawable(res, image);
            }
            catch(Exception e)
            {

            }
            return drawable;
        }

        /**
         * Tracks whether this button is the one handed to MainActivity as the hardware back
         * button.
         */
        boolean backButtonRegistered = false;

        private void registerBackButton()
        {
            AppLogger.getInstance().info("ButtonInstance", "registering for hardware back...");
            // Hands this button's view to MainActivity for hardware back handling and marks it as
            // registered.
            MainActivity.setBackButton((android.widget.Button)view);
            backButtonRegistered = true;
        }

        private void unregisterBackButton()
        {
            // Always removes the click listener, but clears the MainActivity registration only
            // when this button holds it. The click listener returns on the next refreshVisibility.
            view.setOnClickListener(null);
            AppLogger.getInstance().info("ButtonInstance", "UNregistering for hardware back...");
            if(backButtonRegistered)
            {
                MainActivity.setBackButton((android.widget.Button) null);
                backButtonRegistered = false;
            }
        }

        //----------------------------------------------------------------------
        @Override
        public void applyStyle()
        {
            super.applyStyle();
            android.widget.Button btn = (android.widget.Button)view;

            String normalImage = getNormalImageName();
            String selectedImage = getSelectedImageName();
            String disabledImage = getDisabledImageName();
            String highlightedImage = getHighlightedImageName();

            // Back handling follows the normal image name. A name containing "back", such as
            // "nav_back.png", registers an unregistered button, and a name without "back"
            // unregisters a registered one. When the name and the state already agree, nothing
            // changes.
            if(normalImage != null && normalImage.contains("back") != backButtonRegistered)
            {
                if(backButtonRegistered)
                {
                    removeSelfListener();
                    MainActivity.setBackButton((android.widget.Button) null);
                    backButtonRegistered = false;
                }
                else
                {
                    AppLogger.getInstance().debug("ButtonInstance", "back button detected!");
                    registerSelfListener();
                    registerBackButton();
                }
            }

            // loadImage yields null when the image cannot be read
            if(normalImage == null || !normalImage.isEmpty())
            {
                BitmapDrawable drawable = loadImage(normalImage);
                if(drawable != null && drawable.getBitmap() != null)
                    NavigationDialog.setBackgroundCompat(btn, drawable);
            }

            // Backgrounds are applied in the order normal, selected, highlighted, disabled, each
            // replacing the previous one, so the last non-empty name that loads wins. With both
            // NormalImageName and DisabledImageName set, the disabled image is shown whatever the
            // button's state.
            if(!selectedImage.isEmpty())
            {
                BitmapDrawable drawable = loadImage(selectedImage);
                if(drawable != null && drawable.getBitmap() != null)
                    NavigationDialog.setBackgroundCompat(btn, drawable);
            }

            if(!highlightedImage.isEmpty())
            {
                BitmapDrawable drawable = loadImage(highlightedImage);
                if(drawable != null && drawable.getBitmap() != null)
                    NavigationDialog.setBackgroundCompat(btn, drawable);
            }

            if(!disabledImage.isEmpty())
            {
                BitmapDrawable drawable = loadImage(disabledImage);
                if(drawable != null && drawable.getBitmap() != null)
                    NavigationDialog.setBackgroundCompat(btn, drawable);
            }

            // Font settings apply only when a Font node exists, and the font size is passed to
            // setTextSize unchanged.
            Font.FontInstance font = getFont();
            if (font != null)
            {
                btn.setTextSize((float)font.getSize());
                btn.setTypeface(font.getTypeface());
                btn.setTextColor(font.getColorInt());

                String highlighterColor = getHighlightedTextColor();
                if (!highlighterColor.isEmpty()) {
                    int c = 0;
                    try {
                        // A "0x" prefix is turned into "#", so "0xFF8800" becomes "#FF8800"; a
                        // value that still fails to parse leaves c at 0.
                        c = Color.parseColor(highlighterColor.replace("0x", "#"));
                    } catch (Exception e) {
                    }
                    btn.setHighlightColor(c);
                }
            }
        }

        @Override
        public void onEvent(IGUIEventListener.IGUIEvenType event, Object msg) {

            // Back registration follows the page lifecycle: the button registers when the page is
            // about to show and unregisters when it is about to disappear.
            if(event == IGUIEventListener.IGUIEvenType.WILL_SHOW)
            {
                registerBackButton();
            }
            else if(event == IGUIEventListener.IGUIEvenType.WILL_DISAPPEAR)
            {
                unregisterBackButton();
            }
        }
    }
}
