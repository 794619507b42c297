package led.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The pager that shows the cells of a carousel.
 */
public class CarouselViewPager extends ViewPager {

    public CarouselViewPager(Context context) {
        super(context);
    }
}
