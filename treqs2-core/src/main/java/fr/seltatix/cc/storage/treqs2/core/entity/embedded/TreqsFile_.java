/*
 * JPA static metamodel for the TreqsFile entity: each static field is a typed handle to one
 * persistent attribute, which the persistence provider fills in when the persistence unit is
 * loaded. Criteria queries can then name file attributes with compile-time type checks instead of
 * strings; before that load every field is still null.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.embedded;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;

import java.math.BigInteger;
import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The provider matches each field to the entity attribute of the same name, so renaming an entity
 * attribute means renaming the field here too.
 */
@StaticMetamodel(TreqsFile.class)
public class TreqsFile_ {
	public static volatile SingularAttribute<TreqsFile, String> errorMessage;
	public static volatile SingularAttribute<TreqsFile, Date> endedDate;
	public static volatile SingularAttribute<TreqsFile, BigInteger> filesize;
	public static volatile SingularAttribute<TreqsFile, BigInteger> offsetPositionOnTape;
	public static volatile SingularAttribute<TreqsFile, String> stagingRunId;
	public static volatile SingularAttribute<TreqsFile, TreqsStatus.FileStatus> fileStatus;
	public static volatile SingularAttribute<TreqsFile, Date> startStagingDate;
	public static volatile SingularAttribute<TreqsFile, Integer> positionOnTape;
	public static volatile SingularAttribute<TreqsFile, Date> dispatchingDate;
	public static volatile SingularAttribute<TreqsFile, Date> endStagingDate;
	public static volatile SingularAttribute<TreqsFile, String> filename;
	/**
	 * The type is the TreqsTape entity, so a query can join from a file to its tape and then use
	 * the attributes in TreqsTape_.
	 */
	public static volatile SingularAttribute<TreqsFile, TreqsTape> tape;
	public static volatile SingularAttribute<TreqsFile, TreqsStatus.FileSubStatus> fileSubStatus;
}
