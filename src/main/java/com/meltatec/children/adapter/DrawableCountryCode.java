/*
 * Lazy singleton: the nested holder class creates the shared instance the first time getInstance
 * reads it.
 */
package com.meltatec.children.adapter;

public class DrawableCountryCode {

    public static DrawableCountryCode getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static final class SingletonHolder {
        public static final DrawableCountryCode INSTANCE = new DrawableCountryCode();
    }

}
