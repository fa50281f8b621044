// Stand-in for edu.mit.media.funf.probe.Probe (funf sensing framework): the names of the probe protocol.
package edu.mit.media.funf.probe;

public final class Probe {
	/** Sent to a probe with extras CALLBACK (a PendingIntent) and REQUESTS (an ArrayList of Bundles). */
	public static final String ACTION_REQUEST = "edu.mit.media.funf.probe.REQUEST";
	/** Sent to a pipeline with the data in its extras, PROBE and TIMESTAMP among them. */
	public static final String ACTION_DATA = "edu.mit.media.funf.probe.DATA";

	private Probe() {
	}

	/** A probe's status; the stand-in's probes send none. */
	public static class Status {
	}

	/** A probe's description; the stand-in's probes send none. */
	public static class Details {
	}

	public static final class Parameter {
		private Parameter() {
		}

		public enum Builtin {
			PERIOD("PERIOD");

			public final String name;

			Builtin(String name) {
				this.name = name;
			}
		}
	}
}
