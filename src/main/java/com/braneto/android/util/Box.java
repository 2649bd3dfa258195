package com.braneto.android.util;

/**
 * Holds one value, so that a callback can hand a result back to the code that created it.
 */
public class Box<T> {

    public T value;

    public static class Boolean {

        public boolean value;

        public Boolean(boolean value) {
            this.value = value;
        }
    }
}
