/*
 * Runs the login screen through a refused login, an accepted one, a reopening that shows the
 * signed-in user, and a logout. At each step it checks the visible form and the static
 * CloudUploader.isLoggedIn flag. All steps share one CloudStandIn rule, and the reopened screen
 * depends on the session left by the accepted login, so the order of the steps matters.
 */
package com.seldevo.handheld.treadreader_handheld.Login;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * JUnit applies this rule around the test; the account name and the accepted password used
     * below come from its constants.
     */
    @Rule
    public final CloudStandIn cloud = new CloudStandIn();

    @Test
    public void wrongPasswordIsRefusedThenLoginShowsUserAndLogoutShowsLoginForm() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        logIn(login, "wrong");
        // The refusal is seen only through the latest toast text, so the check waits for that
        // toast rather than testing at once.
        idleUntil(() -> "Login error!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(CloudUploader.isLoggedIn);

        logIn(login, CloudStandIn.PASSWORD);
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity on the
        // next line can still read it.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Opened again, the screen asks the server (with the session cookie) who is logged in.
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A second, separate instance: its logged-in form can only become visible from state kept
        // after the first login.
        idleUntil(() -> again.findViewById(R.id.logged_in_form).getVisibility() == View.VISIBLE);
        assertEquals(CloudStandIn.EMAIL, ((TextView) again.findViewById(R.id.my_treadmanager_username)).getText().toString());

        again.findViewById(R.id.logout_button).performClick();
        idleUntil(() -> again.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.logged_in_form).getVisibility());
        // The flag is static, so this proves logout cleared it for the whole process, not just for
        // this screen.
        assertFalse(CloudUploader.isLoggedIn);
    }

    /**
     * Fills the account name and the given password, then clicks login; the result arrives later,
     * so callers wait for it with idleUntil.
     */
    private static void logIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(CloudStandIn.EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }
}
