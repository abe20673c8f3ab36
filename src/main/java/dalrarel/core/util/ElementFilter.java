/*
 * Gives the IntDataMap interface a base in which every getter and setter throws
 * UnsupportedOperationException, so a subclass overrides only the accessors it supports and any
 * other call fails at once instead of giving a default value.
 */
package dalrarel.core.util;

import app.collections.IntDataMap;

/**
 * A data map whose methods all refuse; a subclass overrides those it answers.
 */
public abstract class ElementFilter implements IntDataMap {
    public Object get(Object key) {
        throw new UnsupportedOperationException();
    }

    public int getInt(Object key) {
        throw new UnsupportedOperationException();
    }

    public double getDouble(Object key) {
        throw new UnsupportedOperationException();
    }

    public boolean getBool(Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes are refused as well, so a subclass that overrides only getters stays read-only.
     */
    public void set(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    public void setInt(Object key, int value) {
        throw new UnsupportedOperationException();
    }

    public void setDouble(Object key, double value) {
        throw new UnsupportedOperationException();
    }

    public void setBool(Object key, boolean value) {
        throw new UnsupportedOperationException();
    }
}
