/*
 * A generic single-method callback that accepts one value of type T.
 */
package app.value;

public interface ValueSetter<T> {
    void setValue(T value);
}
