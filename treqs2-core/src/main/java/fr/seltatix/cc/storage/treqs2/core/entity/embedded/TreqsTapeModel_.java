/*
 * JPA static metamodel for TreqsTapeModel, whose fields the provider sets at persistence unit load
 * for typed Criteria queries.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.embedded;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TreqsTapeModel.class)
public class TreqsTapeModel_ {
	public static volatile SingularAttribute<TreqsTapeModel, String> tapeModelName;
	public static volatile SingularAttribute<TreqsTapeModel, TreqsStatus.TapeModelStatus> tapeModelStatus;
	/**
	 * Typed as Integer, so Criteria comparisons on it take numeric arguments.
	 */
	public static volatile SingularAttribute<TreqsTapeModel, Integer> maxParallelStaging;
	public static volatile SingularAttribute<TreqsTapeModel, Integer> readingRate;
}
