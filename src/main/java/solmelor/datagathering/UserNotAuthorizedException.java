/*
 * Checked exception that carries only a message string.
 */
package solmelor.datagathering;

class UserNotAuthorizedException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserNotAuthorizedException(String string) {
		super(string);
	}
}
