package utils;

/**
 * A pair of values, read through its public fields.
 */
public class Couple<A, B> {
    public A first;
    public B second;

    public Couple(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
