package led.android;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import led.android.clubsaul.ClubSaulActivity;
import led.core.LedData;
import led.core.ScopedElement;

/**
 * Starts the app as the start command does, with a LED program from the test assets
 * (src/test/assets/led/Compiled/tests/) in place of the app's own: the launcher activity is
 * created, then its program file is swapped before resume loads it through loadMainGui.
 */
public class LedApp {

    public static ActivityController<ClubSaulActivity> start(String program) {
        ActivityController<ClubSaulActivity> app = Robolectric.buildActivity(ClubSaulActivity.class).create();
        MainActivity.setPtbFiles("tests/" + program,
                "led/Compiled/client_xmls_code_common_AppPTBEs.led",
                "led/Compiled/client_xmls_coreXmls_Common_CruxPTBEs.led");
        return app.start().postCreate(null).resume().visible();
    }

    /** A variable that the program's hooks set on its AppGUI (SelfName="App", Name="{App}:name"). */
    public static String appVariable(String name) {
        LedData value = ((ScopedElement) MainActivity.guiHost).lookupVariable(name);
        return value == null ? null : value.getText();
    }
}
