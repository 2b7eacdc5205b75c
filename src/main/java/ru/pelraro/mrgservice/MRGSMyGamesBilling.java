/*
 * Holds one lazily created MyGamesBilling using double-checked locking. The volatile field is read
 * into a local once, and only a null result takes the class lock and checks again.
 */
package ru.pelraro.mrgservice;

public abstract class MRGSMyGamesBilling extends MRGSBilling {
    static final String TAG = MRGSMyGamesBilling.class.getSimpleName();
    private static volatile MRGSMyGamesBilling instance = null;

    public static MRGSMyGamesBilling getInstance() {
        MRGSMyGamesBilling localRef = instance;
        if (localRef == null) {
            synchronized (MRGSMyGamesBilling.class) {
                localRef = instance;
                if (localRef == null)
                    instance = localRef = new MyGamesBilling();
            }
        }
        return localRef;
    }
}
