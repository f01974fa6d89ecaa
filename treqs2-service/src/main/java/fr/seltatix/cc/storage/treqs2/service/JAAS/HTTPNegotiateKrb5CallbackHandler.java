/*
 * Takes an HTTP Negotiate authorization header and serves JAAS name callbacks with the user name
 * fixed by the constructor. The password field is never assigned, so any password callback is
 * refused, as is any callback of another type.
 */
package fr.seltatix.cc.storage.treqs2.service.JAAS;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.xml.bind.DatatypeConverter;

public class HTTPNegotiateKrb5CallbackHandler implements CallbackHandler
{
	private String m_user;
	private String m_pwd;

	public HTTPNegotiateKrb5CallbackHandler(String authorizationHeader) throws IOException, FailedLoginException
	{
		// A null or empty header fails before any parsing, so no handler exists without an
		// authorization.
		if (authorizationHeader == null || authorizationHeader.length() == 0)
		{
			throw new FailedLoginException("Empty authorization");
		}

		// Only the first "Negotiate " or "negotiate " is removed, wherever it occurs in the
		// header.
		authorizationHeader = authorizationHeader.replaceFirst("[Nn]egotiate ", "");
		DatatypeConverter.parseBase64Binary(authorizationHeader);

		// TODO We have B64 Kerberos ticket, must be "forwarded" to KRB5LoginModule
		m_user = "sampleuser";
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		// Callbacks are filled in array order; an unsupported one raises at once, leaving earlier
		// callbacks already set.
		for (int i = 0; i < callbacks.length; i++)
		{
			if (callbacks[i] instanceof NameCallback)
			{
				((NameCallback) callbacks[i]).setName(m_user);
			}
			else if (callbacks[i] instanceof PasswordCallback)
			{
				// A Negotiate authorization carries a ticket, no password
				if (m_pwd == null)
				{
					throw new UnsupportedCallbackException(callbacks[i], "No password in a Negotiate authorization");
				}
				((PasswordCallback) callbacks[i]).setPassword(m_pwd.toCharArray());
			}
			else
			{
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
