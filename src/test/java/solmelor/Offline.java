package solmelor;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.junit.rules.ExternalResource;

/** Takes the network down on request: every connection goes through a proxy that cannot be found. Back up after each test. */
public class Offline extends ExternalResource {
	private final ProxySelector online = ProxySelector.getDefault();

	public void down() {
		ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("offline.invalid", 80)));
	}

	public void up() {
		ProxySelector.setDefault(online);
	}

	@Override
	protected void after() {
		up();
	}
}
