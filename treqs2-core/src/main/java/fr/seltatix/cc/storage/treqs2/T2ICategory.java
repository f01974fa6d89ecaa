package fr.seltatix.cc.storage.treqs2;

/**
 * Marker interface with no members; types implement it only to be grouped under it.
 */
public interface T2ICategory {
}
