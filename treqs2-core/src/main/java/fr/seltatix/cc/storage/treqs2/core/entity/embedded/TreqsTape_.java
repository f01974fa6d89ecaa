/*
 * JPA static metamodel for TreqsTape, giving typed handles for Criteria queries on tapes.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.embedded;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TreqsTape.class)
public class TreqsTape_ {
	public static volatile SingularAttribute<TreqsTape, String> tapeName;
	public static volatile SingularAttribute<TreqsTape, TreqsStatus.TapeStatus> tapeStatus;
	/**
	 * Joins from a tape to its TreqsTapeModel, whose attributes are in TreqsTapeModel_.
	 */
	public static volatile SingularAttribute<TreqsTape, TreqsTapeModel> tapeModel;
}
