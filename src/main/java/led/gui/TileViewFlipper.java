package led.gui;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The flipper that cycles the pages of a tile.
 */
public class TileViewFlipper extends ViewFlipper {

    public TileViewFlipper(Context context) {
        super(context);
    }
}
