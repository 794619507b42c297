package led.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List helpers.
 */
public class ListUtil {

    /**
     * @return A new ArrayList holding the items of the collection, in its order.
     */
    public static <T> ArrayList<T> toList(Collection<? extends T> items) {
        return new ArrayList<T>(items);
    }
}
