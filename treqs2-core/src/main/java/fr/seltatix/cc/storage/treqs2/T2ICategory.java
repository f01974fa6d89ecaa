package fr.seltatix.cc.storage.treqs2;

/**
 * Marker interface with no members, used as a JUnit category (@Category) to group tests.
 */
public interface T2ICategory {
}
