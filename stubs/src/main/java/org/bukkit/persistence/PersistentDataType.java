/* Stand-in for the Paper API: the value types a persistent data container stores. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<C> getComplexType();

    /** A type stored as itself. */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {

        @Override
        public Class<T> getComplexType() { return type; }
    }
}
