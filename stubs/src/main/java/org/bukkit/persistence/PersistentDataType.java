// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataType).
package org.bukkit.persistence;

/**
 * Types here only name their Java class; Paper's types also convert to and from primitive values.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
