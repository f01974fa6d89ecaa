/*
 * Sends JSON requests over HTTP or HTTPS to a service whose root URI is given at construction,
 * running each call under a Kerberos subject obtained from a keytab login. The constructor builds
 * a pooled Apache HttpClient and then logs in through JAAS. get and post build a request from a
 * relative path, and request() prefixes the root address to it. query() then executes the request
 * inside Subject.doAs. Any non-2xx status becomes an HttpResponseException, and otherwise the body
 * is parsed as a JSONObject.
 */
package fr.seltatix.cc.commons.coloss;

import com.sun.security.auth.callback.TextCallbackHandler;

import fr.seltatix.cc.commons.krb5remctl.JaasKrb5KeytabConfiguration;
import fr.seltatix.cc.commons.krb5remctl.RemctlClientBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ColossClient
{
	/**
	 * Client HTTP de connexion à COLOSS
	 */
	private CloseableHttpClient client = null;
	/**
	 * Adresse de connexion à COLOSS
	 */
	protected URI address = null;
	/**
	 * Contexte de connexion Kerberos
	 */
	private LoginContext loginContext = null;

	/**
	 * The login runs last and throws if the principal or keytab is rejected. query() reads the
	 * subject from this LoginContext, so no request can run until login() has succeeded.
	 */
	public ColossClient(URI rootPath, String KDCPrincipal, String KDCKeytab) throws Exception
	{
		// Configure the manager and httpclient
		SSLContext sslContext = new SSLContextBuilder()
				.build();

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		httpClientBuilder.setSSLContext(sslContext);
		// The pool registers only the "http" and "https" schemes, so a root address with any other
		// scheme cannot be executed.
		httpClientBuilder.setConnectionManager(
				new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.INSTANCE)
						.register("https", new SSLConnectionSocketFactory(sslContext))
						.build())
		);

		// Prepare the credentials
		Credentials c = new Credentials() {
			@Override
			public String getPassword() {
				return null;
			}

			@Override
			public Principal getUserPrincipal() {
				return null;
			}
		};
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// An AuthScope of null host, -1 port and null realm matches every host, port and realm.
		// The same credentials object, whose password and principal are both null, is therefore
		// offered to any server.
		credentialsProvider.setCredentials(new AuthScope(null, -1, null), c);
		httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
		this.client = httpClientBuilder.build();

		// Préparer le contexte
		this.address = rootPath;
		// The JAAS configuration is built from the keytab path and principal. The
		// TextCallbackHandler would prompt on the console only if the login module asks for
		// callbacks.
		this.loginContext = new LoginContext(RemctlClientBuilder.LOGINMODULE_NAME, null, new TextCallbackHandler(), new JaasKrb5KeytabConfiguration(KDCKeytab, KDCPrincipal));
		this.loginContext.login();
	}

	public CloseableHttpClient getClient()
	{
		return (client);
	}

	public URI getAddress()
	{
		return (address);
	}

	public LoginContext getLoginContext()
	{
		return (loginContext);
	}

	/**
	 * The path must be relative to the root address, because request() prepends that address to
	 * it.
	 */
	public JSONObject get(String path) throws JSONException, IOException, URISyntaxException, PrivilegedActionException
	{
		HttpGet request = new HttpGet(path);
		return (request(request));
	}

	public JSONObject post(String path, JSONObject data) throws JSONException, IOException, URISyntaxException, PrivilegedActionException
	{
		HttpPost request = new HttpPost(path);

		request.setHeader("Content-Type", "application/json");
		// The JSON is serialized with toString() and sent as a UTF-8 body.
		request.setEntity(new StringEntity(data.toString(), StandardCharsets.UTF_8));
		return (request(request));
	}


	private JSONObject request(HttpRequestBase request) throws JSONException, IOException, URISyntaxException, PrivilegedActionException
	{
		request.setURI(new URIBuilder(new StringBuilder(getAddress().toString()).append(request.getURI().toString()).toString()).build());

		CloseableHttpResponse response = query(request);

		// Closing the response gives its connection back to the pool, also when an error is raised
		try {
			processResponseErrors(response);

			String result = EntityUtils.toString(response.getEntity());
			// This throws JSONException when the body is not a JSON object, for example when it is
			// an array.
			return (new JSONObject(result));
		} finally {
			response.close();
		}
	}

	private void processResponseErrors(CloseableHttpResponse response) throws HttpResponseException
	{
		int statusCode = response.getStatusLine().getStatusCode();
		// Statuses 200 to 299 are accepted, while 404, for instance, throws with its reason
		// phrase. The caller's finally block still closes the response.
		if ((statusCode >= 200) &&
				(statusCode <= 299)) {
			return;
		}
		throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
	}

	// Executes the request as the Kerberos-authenticated subject
	private CloseableHttpResponse query(HttpUriRequest httpreq) throws PrivilegedActionException
	{
		// doAs wraps checked exceptions thrown by execute, such as an IOException, in a
		// PrivilegedActionException, which is why get and post declare that exception.
		return (Subject.doAs(getLoginContext().getSubject(), new PrivilegedExceptionAction<CloseableHttpResponse>() {
			@Override
			public CloseableHttpResponse run() throws Exception
			{
				return (getClient().execute(httpreq));
			}
		}));
	}
}
