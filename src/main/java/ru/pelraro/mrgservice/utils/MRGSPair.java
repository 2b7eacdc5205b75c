/*
 * Holds two values of any types as public final fields, set once in the constructor.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSPair<A, B> {

    public final A first;
    public final B second;

    public MRGSPair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
