package com.tapsdk.tapad;

import android.util.SparseArray;

/** The view factories by type code; each DirichletViewManager registers its own (the last one wins). */
public final class ViewFactoryRegistry {
    private static final ViewFactoryRegistry INSTANCE = new ViewFactoryRegistry();
    private final SparseArray<ViewFactory<?, ?>> factories = new SparseArray<>();

    public static ViewFactoryRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(ViewFactory<?, ?> factory) {
        factories.put(factory.getType(), factory);
    }

    public synchronized ViewFactory<?, ?> getFactory(int type) {
        return factories.get(type);
    }
}
