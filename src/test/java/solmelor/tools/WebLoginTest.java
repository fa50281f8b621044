/*
 * Provides logIn, which other screens' tests use to answer a login prompt as a user would. It
 * builds the WebLogin activity that its caller started for a result, fills the dialog's form and
 * presses OK. It then waits for the login to finish and hands the result code and intent back to
 * the caller. The single test checks that Remember Me stores the credentials in cred.dat in a form
 * other than the plain user name, fills them back in on the next login, and removes them once the
 * box is unticked.
 */
package solmelor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import solmelor.Wait;
import solmelor.main.R;
import solmelor.mygrades.MyGradesActivity;
import solmelor.mygrades.QuestSession;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

	/** Opens the login that caller started. */
	private static WebLogin open(Activity caller) {
		// peek leaves the started intent queued, so both open and logIn can read the same request.
		return Robolectric.buildActivity(WebLogin.class, shadowOf(caller).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** The login prompt's form: Remember Me, user name, password. */
	private static LinearLayout form() {
		return (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/** Answers caller's login prompt as a user does and hands the login's result back to caller. */
	public static WebLogin logIn(Activity caller, String user, String password, boolean remember) {
		// The request intent is kept so that receiveResult can answer exactly the request the
		// caller made.
		Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
		WebLogin login = open(caller);
		LinearLayout form = form();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The box is clicked rather than set directly, so its listener runs just as it would for a
		// user.
		if (((CheckBox) form.getChildAt(0)).isChecked() != remember) form.getChildAt(0).performClick();
		((EditText) form.getChildAt(1)).setText(user);
		((EditText) form.getChildAt(2)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The result code and result intent are only final once the login has finished.
		Wait.until(login::isFinishing);
		shadowOf(caller).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}

	@Test
	public void remembersObscuredCredentialsUntilUnticked() {
		MyGradesActivity grades = Robolectric.setupActivity(MyGradesActivity.class);
		logIn(grades, "jdoe", "goose-42", true);
		QuestSession session = (QuestSession) ObjectHolder.getInstance().get("quest");
		assertFalse(session.ICSID.isEmpty());
		SharedPreferences stored = grades.getSharedPreferences("cred.dat", Context.MODE_PRIVATE);
		// The default is the plain user name, so this check fails both when nothing is stored and
		// when the name is stored as typed.
		assertNotEquals("jdoe", stored.getString("username", "jdoe"));

		Wait.until(() -> ((ListView) grades.findViewById(R.id.itemlist)).getAdapter() != null); // its dialogs are done
		WebLogin login = open(grades);
		LinearLayout form = form();
		assertTrue(((CheckBox) form.getChildAt(0)).isChecked());
		assertEquals("jdoe", ((EditText) form.getChildAt(1)).getText().toString());
		assertEquals("goose-42", ((EditText) form.getChildAt(2)).getText().toString());
		// Unticking the box alone, with no OK press, must remove the stored user name and
		// password.
		form.getChildAt(0).performClick();
		assertFalse(stored.contains("username") || stored.contains("password"));

		// Cancelling makes the login finish with RESULT_CANCELED.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Wait.until(login::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}
}
