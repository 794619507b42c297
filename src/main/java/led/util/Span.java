/*
 * Mutable pair of start and end positions held in public fields.
 */
package led.util;

public class Span {

    public Span(int start, int end) {
        this.start = start;
        this.end = end;
    }
    public int start, end;
}
