/*
 * Checks a name and password against stored users and, once the login is committed, adds the found
 * TreqsUser to the subject's principals. JAAS calls initialize first, which keeps the subject and
 * callback handler. login then asks the handler for both values, looks the user up with a new
 * TreqsUserJpaController and keeps the match in m_user, which commit adds, abort clears and logout
 * removes.
 */
package fr.seltatix.cc.storage.treqs2.service.JAAS;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsUserJpaController;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * JAAS login module: the callback handler gives a name and a password, the user is looked up in
 * the database and the password checked. On success the subject holds the TreqsUser as principal.
 */
public class TreqsDBLoginModule implements LoginModule
{
	private Subject m_subject;
	private CallbackHandler m_handler;
	private TreqsUser m_user;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
	{
		m_subject = subject;
		m_handler = callbackHandler;
	}

	@Override
	public boolean login() throws LoginException
	{
		NameCallback name = new NameCallback("user: ");
		PasswordCallback password = new PasswordCallback("password: ", false);
		try
		{
			m_handler.handle(new Callback[] { name, password });
		}
		catch (IOException | UnsupportedCallbackException e)
		{
			throw new LoginException(e.getMessage());
		}

		TreqsUser user = new TreqsUserJpaController(EMFSingleton.getInstance().getEntityManagerFactory()).findTreqsUser(name.getName());
		boolean granted;
		try
		{
			// A missing user short-circuits before hasThisPassword, and both cases end in the same
			// FailedLoginException, so the caller cannot tell which part was wrong.
			granted = user != null && user.hasThisPassword(password.getPassword());
		}
		catch (Exception e)
		{
			throw new LoginException(e.getMessage());
		}
		finally
		{
			// This runs whether the check passes, fails or throws, and wipes the password the
			// callback holds.
			password.clearPassword();
		}
		if (!granted)
		{
			throw new FailedLoginException("Wrong user or password");
		}
		m_user = user;
		return true;
	}

	@Override
	public boolean commit() throws LoginException
	{
		// Relies on login having set m_user; the TreqsUser is added as a Principal.
		m_subject.getPrincipals().add(m_user);
		return true;
	}

	@Override
	public boolean abort() throws LoginException
	{
		m_user = null;
		return true;
	}

	@Override
	public boolean logout() throws LoginException
	{
		// Removes the same object that commit added, so the subject loses only this module's
		// principal.
		m_subject.getPrincipals().remove(m_user);
		return true;
	}
}
