package fr.seltatix.cc.storage.treqs2.core.entity;

/**
 *
 * This enumeration is used to set the role of a user. A user can have administration privilege, or be a simple user.
 * NONE value stands for a user without role.
 */
public class TreqsRoles {

    /**
     * User roles whithin the web application.
     */
    public enum UserRole {
        /**
         * Each constant stores its own name as its role string. NONE marks a user without a role.
         */
        ADMIN("ADMIN"), //!< Administrator
        USER("USER"), //!< Normal user
        NONE("NONE"); //!< Unknown user
        
        /**
         * Enumeration role.
         */
        private final String role;

    /**
     * Constructor.
     *
     * @param role Associated role.
     */
        UserRole(String role) {
            this.role = role;
        }
    }
    
}
