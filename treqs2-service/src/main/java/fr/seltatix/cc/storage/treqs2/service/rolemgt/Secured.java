package fr.seltatix.cc.storage.treqs2.service.rolemgt;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRoles.UserRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method that needs an authenticated user, and gives the roles allowed to call
 * it. Methods without it need no credentials.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Secured {
    UserRole[] value();
}
