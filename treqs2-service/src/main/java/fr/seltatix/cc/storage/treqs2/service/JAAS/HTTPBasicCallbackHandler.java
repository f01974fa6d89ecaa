/*
 * Turns an HTTP Basic authorization header into a user and password when the object is built, then
 * hands them to a JAAS login module through handle, which fills name and password callbacks.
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

public class HTTPBasicCallbackHandler implements CallbackHandler
{
	private String m_user;
	private String m_pwd;

	public HTTPBasicCallbackHandler(String authorizationHeader) throws IOException, FailedLoginException
	{
		if (authorizationHeader == null || authorizationHeader.length() == 0)
		{
			throw new FailedLoginException("Empty authorization");
		}

		// Removes the first "Basic " or "basic " wherever it occurs, then decodes the rest as
		// Base64; the bytes become text in the platform default charset.
		byte[] userColonPass = DatatypeConverter.parseBase64Binary(authorizationHeader.replaceFirst("[Bb]asic ", ""));
		// Only the first colon separates user and password
		String[] decoded = new String(userColonPass).split(":", 2);

		// With limit 2, "user:pa:ss" gives password "pa:ss" and "user:" gives an empty password;
		// text with no colon gives one part and is rejected.
		if (decoded.length != 2)
		{
			throw new FailedLoginException("Malformed Basic");
		}

		m_user = decoded[0];
		m_pwd = decoded[1];
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		for (int i = 0; i < callbacks.length; i++)
		{
			if (callbacks[i] instanceof NameCallback)
			{
				((NameCallback) callbacks[i]).setName(m_user);
			}
			else if (callbacks[i] instanceof PasswordCallback)
			{
				((PasswordCallback) callbacks[i]).setPassword(m_pwd.toCharArray());
			}
			else
			{
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
