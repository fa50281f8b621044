package solmelor.tools;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A logged in web session: the client that holds the session's cookies.
 */
public class Session {
	public DefaultHttpClient client;
	
	public Session(DefaultHttpClient _client) {
		this.client = _client;
	}
}
