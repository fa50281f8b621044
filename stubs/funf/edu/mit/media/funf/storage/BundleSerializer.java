// Stand-in for edu.mit.media.funf.storage.BundleSerializer (funf sensing framework): turns received data into the text that is stored.
package edu.mit.media.funf.storage;

import android.os.Bundle;

public interface BundleSerializer {
	String serialize(Bundle bundle);
}
