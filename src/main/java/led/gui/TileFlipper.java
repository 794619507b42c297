package led.gui;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The flipper that cycles the pages of a tile view pager.
 */
public class TileFlipper extends ViewFlipper {

    public TileFlipper(Context context) {
        super(context);
    }
}
