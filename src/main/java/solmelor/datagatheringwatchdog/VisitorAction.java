/*
 * Base for the watchdog's commands: each subclass implements invite against the service, and its
 * log tag carries the subclass name.
 */
package solmelor.datagatheringwatchdog;

abstract class VisitorAction {
	public abstract Object invite(DataGatheringWatchdog host) throws Exception;
	
	protected final String LOG_TAG = DataGatheringWatchdog.LOGTAG + "." + getClass().getSimpleName();
	
	@Override
	public String toString() {
		return "VisitorAction - " + super.toString();
	}
}
