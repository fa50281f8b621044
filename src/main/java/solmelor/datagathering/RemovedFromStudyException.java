/*
 * Checked exception that carries only a message string.
 */
package solmelor.datagathering;

class RemovedFromStudyException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemovedFromStudyException(String string) {
		super(string);
	}
}
