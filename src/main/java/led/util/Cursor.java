/*
 * Wraps an iterator so the most recently fetched element can be read repeatedly through current
 * until the next advance.
 */
package led.util;

import java.util.Iterator;

public class Cursor<E> {

    private Iterator<E> iterator;
    private E current;

    public Cursor(Iterator<E> iterator) {
        this.iterator = iterator;
    }

    /**
     * Once the iterator is exhausted, current becomes null and false is returned. Before the first
     * advance, current is also null.
     */
    public boolean advance() {
        if (iterator.hasNext()) {
            current = iterator.next();
            return true;
        } else {
            current = null;
            return false;
        }
    }

    public E current() {
        return current;
    }
}
