package cn.m4399.operate.util;

/**
 * The filter function for elements.
 *
 * @param <T> The type of elements to check.
 */
public interface Filter<T> {

    /**
     * Returns true to keep the element. ItemAdapter shows rejected items as disabled.
     */
    boolean accept(T element);
}
