package com.meltatec.children.networks;

import java.util.HashMap;

/**
 * Request parameters for @FieldMap / @QueryMap. Retrofit refuses null values there, so a null
 * value is stored as "".
 */
public class HashMapNull extends HashMap<String, String> {

    @Override
    public String put(String key, String value) {
        return super.put(key, value == null ? "" : value);
    }
}
