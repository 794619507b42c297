package led.util;

/**
 * An immutable pair of values; getKey and getValue name the same two values as getFirst and getSecond.
 */
public class Pair2<A, B> {

    private final A first;
    private final B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public A getKey() {
        return first;
    }

    public B getValue() {
        return second;
    }
}
