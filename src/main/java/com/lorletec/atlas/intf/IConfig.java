/*
 * Declares one operation: merging a given config of type T.
 */
package com.lorletec.atlas.intf;

public interface IConfig<T> {
    void merge(T config);
}
