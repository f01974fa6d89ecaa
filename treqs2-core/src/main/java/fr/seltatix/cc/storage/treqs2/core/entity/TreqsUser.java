package fr.seltatix.cc.storage.treqs2.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TreqsUser entity
 *
 */
@Entity
@Table(name = "TREQSUSER", catalog = "TREQS", schema = "PUBLIC")
@XmlRootElement
@NamedQueries(
        {
            @NamedQuery(name = "TreqsUser.findAll", query = "SELECT t FROM TreqsUser t"),
            @NamedQuery(name = "TreqsUser.findByUsername", query = "SELECT t FROM TreqsUser t WHERE t.username = :username")
        })

public class TreqsUser implements Serializable, Principal {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(TreqsUser.class);

    // Stored passwords: PBKDF2$<salt>$<hash>, in hex; a stored value without the prefix is an
    // unsalted SHA-256 hash, still accepted by hasThisPassword
    private static final String PBKDF2_PREFIX = "PBKDF2$";
    private static final int PBKDF2_ITERATIONS = 100000;

    @Id
    @Basic(optional = false)
    @Column(name = "USERNAME")
    @JsonProperty("username")
    private String username;

    // Password saved in database is the encrypted string
    @Basic(optional = false)
    @Column(name = "PASSWORD")
    @JsonIgnore
    private String password;

    // Role of the user. Used to know what are his rights
    @Column(name = "USER_ROLE")
    @Enumerated(EnumType.STRING)
    @JsonProperty("role")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private TreqsRoles.UserRole userRole;

    // Status of the user. Only an ENABLED user is authorized
    @Column(name = "USER_STATUS")
    @Enumerated(EnumType.STRING)
    @JsonProperty("status")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private TreqsStatus.UserStatus userStatus;

    /**
     * Creates a new instance of TreqsUser with the default USER role, ENABLED
     */
    public TreqsUser() {
        this.userRole = TreqsRoles.UserRole.USER;
        this.userStatus = TreqsStatus.UserStatus.ENABLED;
    }

    /**
     * Creates a new instance of TreqsUser with the given username
     *
     * @param username
     */
    public TreqsUser(String username) {
        this();
        this.username = username;
    }

    /**
     * Creates a new instance of TreqsUser with the given username and password
     *
     * @param username
     * @param password
     *
     * @throws Exception
     */
    public TreqsUser(String username, String password) throws Exception {
        this();
        this.username = username;
        setPassword(password);
    }

    /**
     * Return the username
     *
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Variable setter username
     *
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Return the password
     *
     * @return the password
     */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    /**
     * Setter
     *
     * @param password
     *
     * @throws Exception
     */
    @JsonProperty("password")
    public void setPassword(String password) throws Exception {

        if (password == null || password.length() == 0) {
            throw new Exception("password cannot be empty");
        }
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            this.password = encrypt(password, salt);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Set User role
     *
     * @param userRole
     */
    public void setUserRole(TreqsRoles.UserRole userRole) {
        this.userRole = userRole;
    }

    /**
     * @return the User Role
     */
    public TreqsRoles.UserRole getUserRole() {
        return userRole;
    }

    /**
     * @return the User Status
     */
    public TreqsStatus.UserStatus getUserStatus() {
        return userStatus;
    }

    /**
     * Set User status
     *
     * @param userStatus
     */
    public void setUserStatus(TreqsStatus.UserStatus userStatus) {
        this.userStatus = userStatus;
    }

    public boolean hasRoleAdmin() {
        return this.userRole.toString().equals(TreqsRoles.UserRole.ADMIN.toString());
    }

    public boolean hasRoleUser() {
        return this.userRole.toString().equals(TreqsRoles.UserRole.USER.toString());
    }

    public boolean hasNoRole() {
        return this.userRole.toString().equals(TreqsRoles.UserRole.NONE.toString());
    }

    public void setNoRole() {
        userRole = TreqsRoles.UserRole.NONE;
    }

    /**
     * @return the hash of the object
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (username != null ? username.hashCode() : 0);
        return hash;
    }

    /**
     * Test if the TreqsUser is equals to another given one
     *
     * @param object
     *
     * @return the boolean value
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TreqsUser)) {
            return false;
        }
        TreqsUser other = (TreqsUser) object;
        if ((this.username == null && other.username != null) || (this.username != null && !this.username.equals(
                other.username))) {
            return false;
        }
        return true;
    }

    /**
     * Overwritten toString() method that returns a description of the object
     *
     * @return a String representation of this object
     */
    @Override
    public String toString() {
        try {
            return new ObjectMapper().configure(
                    SerializationFeature.FAIL_ON_EMPTY_BEANS,
                    false).writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            LOGGER.warn(ex.getMessage());
            return "";
        }
    }

    /**
     * Checks whether the given raw password matches the one of this TreqsUser.
     * The raw password is encrypted as the stored one was, and compared with it.
     *
     * @param password raw password
     *
     * @return true if the password is correct
     *
     * @throws java.lang.Exception in case of issue
     */
    public boolean hasThisPassword(char[] password) throws Exception {
        return this.hasThisPassword(new String(password));
    }

    /**
     * Checks whether the given raw password matches the one of this TreqsUser.
     * The raw password is encrypted with the salt of the stored one (PBKDF2), or
     * with SHA-256 for a stored unsalted hash, and compared with the stored one.
     *
     * @param plainTextPassword raw password
     *
     * @return true if the password is correct
     *
     * @throws java.lang.Exception in case of issue
     */
    public boolean hasThisPassword(String plainTextPassword) throws Exception {

        try {
            if (password != null && password.startsWith(PBKDF2_PREFIX)) {
                String salt = password.substring(PBKDF2_PREFIX.length(), password.lastIndexOf('$'));
                return MessageDigest.isEqual(encrypt(plainTextPassword, DatatypeConverter.parseHexBinary(salt)).getBytes(),
                        password.getBytes());
            }
            return encrypt(plainTextPassword).equals(password);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new Exception(ex);
        }

    }

    /**
     * Implements Principal
     *
     * @return username
     */
    @JsonIgnore
    @Override
    public String getName() {
        return getUsername();
    }

    /**
     * Encrypt the string given as parameter with PBKDF2 (HMAC SHA-256) and the
     * given salt.
     *
     * @param plainTextPassword raw password
     * @param salt random bytes kept with the hash
     *
     * @return PBKDF2$salt$hash
     *
     * @throws java.security.NoSuchAlgorithmException in case of issue
     * @throws java.security.spec.InvalidKeySpecException in case of issue
     */
    private String encrypt(String plainTextPassword, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(plainTextPassword.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return PBKDF2_PREFIX + DatatypeConverter.printHexBinary(salt) + "$" + DatatypeConverter.printHexBinary(hash);
    }

    /**
     * Encrypt the string given as parameter. Use SHA-256 (the unsalted hashes
     * stored before PBKDF2).
     *
     * @param plainTextPassword raw password
     *
     * @return the encypted string
     *
     * @throws java.security.NoSuchAlgorithmException in case of issue
     */
    private String encrypt(String plainTextPassword) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(plainTextPassword.getBytes());

        byte byteData[] = md.digest();

        //convert the bytes to hex format
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }

        return (sb.toString());
    }

}
