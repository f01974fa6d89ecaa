/*
 * JPA static metamodel for TreqsRequest, giving typed attribute handles for Criteria queries once
 * the persistence provider has set them at persistence unit load.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.embedded;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TreqsRequest.class)
public class TreqsRequest_ {
	public static volatile SingularAttribute<TreqsRequest, String> id;
	public static volatile SingularAttribute<TreqsRequest, TreqsStatus.RequestStatus> requestStatus;
	public static volatile SingularAttribute<TreqsRequest, Date> endedDate;
	public static volatile SingularAttribute<TreqsRequest, String> remoteAddress;
	public static volatile SingularAttribute<TreqsRequest, TreqsStatus.RequestSubStatus> requestSubStatus;
	/**
	 * Points to the TreqsFile entity, so a query can join from a request to its file and filter on
	 * TreqsFile_ attributes.
	 */
	public static volatile SingularAttribute<TreqsRequest, TreqsFile> file;
	public static volatile SingularAttribute<TreqsRequest, Date> submittedDate;
	/**
	 * Joins from a request to the TreqsUser that owns it.
	 */
	public static volatile SingularAttribute<TreqsRequest, TreqsUser> owner;
	public static volatile SingularAttribute<TreqsRequest, String> account;
}
