/*
 * JPA static metamodel for TreqsUser, whose typed attribute handles the provider sets at load for
 * Criteria queries on users.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.embedded;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRoles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TreqsUser.class)
public class TreqsUser_ {
	public static volatile SingularAttribute<TreqsUser, String> username;
	public static volatile SingularAttribute<TreqsUser, TreqsRoles.UserRole> userRole;
	public static volatile SingularAttribute<TreqsUser, String> password;
}
