/*
 * Reports two accessibility settings of the main frame's context as a map of strings: the font
 * scale sorted into "small", "normal" or "large", and whether high-contrast text is on, as "true"
 * or "false". The single shared instance is created lazily on the first getInstance call. Both
 * values are read from the system each time getParams runs.
 */
package led.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Method;
import java.util.HashMap;

import led.android.GuiGlobals;
import led.app2.AppLogger;

public class AccessibilityParams {
    private static final String logTag = AccessibilityParams.class.getSimpleName();
    private static AccessibilityParams instance = null;

    public static AccessibilityParams getInstance() {
        if (instance == null) {
            instance = new AccessibilityParams();
        }
        return instance;
    }


    /**
     * Builds a new map on each call, so every result reflects the settings at that moment.
     */
    public HashMap<String, String> getParams() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("accessibility_large_text_size", getFontScaleValue());
        result.put("accessibility_high_contrast_enabled", getHighContrastValue());
        return result;
    }

    // isHighTextContrastEnabled is looked up by reflection
    private String getHighContrastValue() {
        Method method = null;
        // The system service is taken from the main frame's context, so the main frame must exist
        // before this runs.
        AccessibilityManager am = (AccessibilityManager) GuiGlobals.getMainFrame().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        try {
            method = am.getClass().getMethod("isHighTextContrastEnabled", new Class[]{});
        } catch (NoSuchMethodException e) {
            AppLogger.getInstance().error(logTag,"Accessability params isHighTextContrastEnabled not found in AccessibilityManager");
        }


        // Starts as false, so the result stays "false" if the lookup failed (method left null,
        // which makes invoke throw into the catch below) or if the call returns anything other
        // than a Boolean.
        Boolean rVal = false;
        try {
            Object res = method.invoke(am,new Object[]{});
            if(res!=null && res instanceof Boolean)
                rVal=(Boolean)res;
        } catch (Exception e) {
            AppLogger.getInstance().error(logTag,"Accessability params isHighTextContrastEnabled invoked with an exception"+e.getMessage());
        }
        AppLogger.getInstance().debug(logTag,"Accessability params isHighTextContrastEnabled "+rVal);

        return rVal?"true":"false";
    }

    private String getFontScaleValue()
    {
        Configuration config = GuiGlobals.getMainFrame().getContext().getResources().getConfiguration();
        AppLogger.getInstance().debug(logTag,"Accessability params font scale"+config.fontScale);
        // Only an exact 1.0 gives "normal"; for example, 1.15 gives "large" and 0.85 gives
        // "small".
        return config.fontScale == 1 ? "normal" : config.fontScale  > 1 ? "large" : "small";

    }
}
