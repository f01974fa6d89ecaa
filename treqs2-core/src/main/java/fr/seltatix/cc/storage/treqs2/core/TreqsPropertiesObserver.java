/*
 * Marker type for Observers of TreqsProperties reloads; it adds no methods.
 */
package fr.seltatix.cc.storage.treqs2.core;

import java.util.Observer;

public interface TreqsPropertiesObserver extends Observer {

}
