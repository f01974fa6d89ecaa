/*
 * HTTP error that is both an exception and a JAX-RS status type, wrapping a Response.Status;
 * Jackson writes it as an object with code, reason and message fields.
 */
package fr.seltatix.cc.storage.treqs2.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import fr.seltatix.cc.storage.treqs2.core.TreqsAbstractException;

import javax.ws.rs.core.Response;

/**
 * Hides the Throwable getters so the JSON stays limited to the annotated fields.
 */
@JsonIgnoreProperties({"cause", "localizedMessage", "suppressed", "stackTrace"})
public class WSError extends TreqsAbstractException implements Response.StatusType
{
	private static final long serialVersionUID = 1L;
	private final Response.Status      m_status;

	@JsonProperty("code")
	public int getStatusCode()
	{
		return m_status.getStatusCode();
	}

	@JsonProperty("reason")
	public String getReasonPhrase()
	{
		return m_status.getReasonPhrase();
	}

	@JsonIgnore
	public Response.Status.Family getFamily()
	{
		return m_status.getFamily();
	}

	@JsonProperty("message")
	@Override
	public String getMessage()
	{
		return super.getMessage();
	}

	public WSError(final Response.Status status, final String message)
	{
		// The parent gets the numeric code, for example 404 for NOT_FOUND.
		super(status.getStatusCode(), message);
		m_status = status;
	}

	@JsonIgnore
	public String getType()
	{
		return "HTTP";
	}

}
