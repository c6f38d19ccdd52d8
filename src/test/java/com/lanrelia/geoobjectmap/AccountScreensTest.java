/*
 * Runs the login, registration and account screens end to end against a local backend on port
 * 8765, which is started before each test and stopped after it. Screen work completes
 * asynchronously, so the helpers poll. await idles the main looper until a condition holds or 20
 * seconds pass. dialog waits until the DialogFragment under a tag has created its dialog. input
 * types into such a dialog's EditText and presses OK. Tests link screens by hand, building the
 * next activity from the Intent a screen started, and check the stored session through
 * SessionStore. Tests that open the account screen log in first and wait for the login screen to
 * finish.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Jobs 1-5 of the accounts area, through the login, registration and account screens, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * This is the backend for the current test. Each test gets its own server, so accounts that
     * one test changes or deletes are back in their starting state in the next.
     */
    private HttpServer server;

    @Before
    public void startBackend() throws Exception {
        server = backend.Server.startWhenFree(8765);
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 10 ms sleep, and the main looper is idled between
        // checks so callbacks posted by background work can run. After 20 seconds the assertion
        // fails with "timed out".
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        // One last idle after success lets any work posted by the final callback finish before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the dialog shown under the tag and returns it. */
    static AlertDialog dialog(FragmentActivity activity, String tag) throws InterruptedException {
        // Both checks are needed, because the fragment can be found under the tag while getDialog
        // still returns null.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the text input dialog under the tag and presses OK. */
    static void input(FragmentActivity activity, String tag, String text) throws InterruptedException {
        AlertDialog d = dialog(activity, tag);
        ((EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).setText(text);
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    static AccountLoginActivity login(String email, String password) {
        // login only presses the button and does not wait. Callers then await isFinishing, or wait
        // for the error dialog.
        AccountLoginActivity activity = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(ViewIds.editTextEmailAddress)).setText(email);
        ((EditText) activity.findViewById(ViewIds.editTextPassword)).setText(password);
        activity.findViewById(ViewIds.buttonLogin).performClick();
        return activity;
    }

    static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void registrationChecksThePasswordThenRegistersAndFillsTheLoginField() throws Exception {
        AccountLoginActivity loginScreen = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        loginScreen.findViewById(ViewIds.buttonRegister).performClick();
        // The login screen starts registration for a result. The same Intent is used again later,
        // when the result is delivered back.
        Intent started = shadowOf(loginScreen).getNextStartedActivityForResult().intent;

        ActivityController<AccountRegistrationActivity> controller = Robolectric.buildActivity(AccountRegistrationActivity.class, started).setup();
        AccountRegistrationActivity screen = controller.get();
        ((EditText) screen.findViewById(ViewIds.emailAddressEditText)).setText("jiro@example.com");
        EditText password = screen.findViewById(ViewIds.passwordEditText);
        // Three passwords are tried in turn. "short" fails the 8-character minimum. "pässword-1"
        // is long enough but contains ä and fails the allowed-characters rule. "yu-jiro-123"
        // passes.
        password.setText("short");
        screen.findViewById(ViewIds.registerButton).performClick();
        assertEquals("The password must have at least 8 characters.", message(dialog(screen, "error_dialog")));
        // Each error dialog is dismissed before the next attempt, so the next lookup under the
        // same tag finds the new dialog.
        click(dialog(screen, "error_dialog"), AlertDialog.BUTTON_POSITIVE);
        password.setText("pässword-1");
        screen.findViewById(ViewIds.registerButton).performClick();
        assertTrue(message(dialog(screen, "error_dialog")).startsWith("The password may contain only"));
        click(dialog(screen, "error_dialog"), AlertDialog.BUTTON_POSITIVE);

        password.setText("yu-jiro-123");
        screen.findViewById(ViewIds.registerButton).performClick();
        AlertDialog success = dialog(screen, AccountRegistrationActivity.TAG_SIMPLE_DIALOG__SUCCESS);
        assertTrue(message(success).contains("accounts@app-service.example"));
        // The screen sets RESULT_OK before its success dialog is dismissed, and dismissing the
        // dialog then finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        click(success, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        // Each activity here is built on its own, so the registration result is delivered to the
        // login screen by hand. The login screen must then fill its e-mail field from that result.
        shadowOf(loginScreen).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("jiro@example.com", ((EditText) loginScreen.findViewById(ViewIds.editTextEmailAddress)).getText().toString());
        // Registered, but not confirmed yet.
        assertEquals("This account is not confirmed yet. Open the link in the confirmation e-mail first.",
                message(dialog(login("jiro@example.com", "yu-jiro-123"), "error_dialog")));
    }

    @Test
    public void loginWithAWrongPasswordShowsTheErrorAndWithTheRightOneStoresTheSession() throws Exception {
        AccountLoginActivity wrong = login("taro@example.com", "not-his-password");
        assertEquals("The e-mail address or the password is wrong.", message(dialog(wrong, "error_dialog")));
        // A failed login must leave no session stored.
        assertNull(SessionStore.loadUserIdAndAccessToken(app()));

        AccountLoginActivity right = login("taro@example.com", "onsen-taro-1");
        // A successful login finishes the screen, and waiting for that ensures the session has
        // been written before it is read.
        await(right::isFinishing);
        String[] session = SessionStore.loadUserIdAndAccessToken(app());
        assertEquals("1", session[0]);
        assertEquals("You are logged in.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordResetIsRequested() throws Exception {
        AccountLoginActivity screen = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        screen.findViewById(ViewIds.buttonPasswordReset).performClick();
        input(screen, AccountLoginActivity.TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET, "taro@example.com");
        AlertDialog sent = dialog(screen, "dialog_password_changing_email_has_been_sent");
        assertEquals("E-mail sent", shadowOf(sent).getTitle().toString());
        // Sending the reset mail leaves the login screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void accountScreenShowsTheAddressAndClearsAStaleSession() throws Exception {
        await(login("taro@example.com", "onsen-taro-1")::isFinishing);
        AccountInformationActivity screen = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        TextView email = screen.findViewById(ViewIds.textViewEmailAddress);
        await(() -> email.getText().toString().equals("taro@example.com"));
        // The password itself is not shown; the field holds a fixed mask of asterisks.
        assertEquals("******************", ((TextView) screen.findViewById(ViewIds.textViewPassword)).getText().toString());

        // Only the token is overwritten, so the user id stays in place and the next screen has a
        // session to try. The backend rejects that session, the screen clears it and shows the
        // expiry dialog.
        app().getSharedPreferences("map_account_system", Context.MODE_PRIVATE).edit()
                .putString("account_access_token", "stale").commit();
        AccountInformationActivity stale = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        AlertDialog expired = dialog(stale, AccountInformationActivity.TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY);
        assertEquals("Your session has expired. Please log in again.", message(expired));
        assertNull(SessionStore.loadUserIdAndAccessToken(app()));
        // The screen stays open until the expiry dialog is confirmed.
        assertFalse(stale.isFinishing());
        click(expired, AlertDialog.BUTTON_POSITIVE);
        assertTrue(stale.isFinishing());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        await(login("taro@example.com", "onsen-taro-1")::isFinishing);
        AccountInformationActivity screen = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        screen.findViewById(ViewIds.buttonLogout).performClick();
        await(screen::isFinishing);
        assertNull(SessionStore.loadUserIdAndAccessToken(app()));
        assertEquals("You are logged out.", ShadowToast.getTextOfLatestToast());
    }

    static AccountInformationActivity accountScreen(String email) throws InterruptedException {
        AccountInformationActivity screen = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        await(() -> ((TextView) screen.findViewById(ViewIds.textViewEmailAddress)).getText().toString().equals(email));
        return screen;
    }

    @Test
    public void passwordChangeIsRequestedAndTheEmailAddressChangedThroughTheMailedLink() throws Exception {
        await(login("taro@example.com", "onsen-taro-1")::isFinishing);
        AccountInformationActivity screen = accountScreen("taro@example.com");
        screen.findViewById(ViewIds.buttonChangePassword).performClick();
        // Changing the password needs a yes/no confirmation before the request is sent.
        click(dialog(screen, AccountInformationActivity.TAG_YES_NO_DIALOG__CONFIRM_CHANGING_PASSWORD), AlertDialog.BUTTON_POSITIVE);
        assertEquals("An e-mail with a link to set a new password has been sent.",
                message(dialog(screen, "dialog_password_changing_email_has_been_sent")));

        screen.findViewById(ViewIds.buttonChangeEmailAddress).performClick();
        // Changing the address asks for the current password first and then for the new address,
        // in that order.
        input(screen, AccountInformationActivity.TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_CHANGE_EMAIL_ADDRESS, "onsen-taro-1");
        input(screen, AccountInformationActivity.TAG_TEXT_INPUT_DIALOG__INPUT_EMAIL_ADDRESS_TO_CHANGE, "taro.yamada@example.com");
        // Waiting for this dialog is the check that the confirmation mail was sent.
        dialog(screen, "simple_dialog__successful_sending_of_confirmation_email_to_change_email_address");
        String wrong = "The e-mail address or the password is wrong.";
        // Until the mailed link is opened, the new address cannot log in.
        assertEquals(wrong, message(dialog(login("taro.yamada@example.com", "onsen-taro-1"), "error_dialog")));

        String mail = get("http://127.0.0.1:8765/account/mail?email_address=taro.yamada@example.com");
        get(mail.substring(mail.lastIndexOf("http://")).trim());
        assertEquals(wrong, message(dialog(login("taro@example.com", "onsen-taro-1"), "error_dialog")));
        await(login("taro.yamada@example.com", "onsen-taro-1")::isFinishing);
        accountScreen("taro.yamada@example.com");
    }

    private static String get(String url) throws java.io.IOException {
        // try-with-resources closes the stream, and the whole body is read and decoded as UTF-8.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void deletedAccountCanNoLongerLogIn() throws Exception {
        await(login("taro@example.com", "onsen-taro-1")::isFinishing);
        AccountInformationActivity screen = accountScreen("taro@example.com");
        screen.findViewById(ViewIds.buttonDeleteAccount).performClick();
        // Deleting asks for confirmation first, then for the password.
        click(dialog(screen, AccountInformationActivity.TAG_YES_NO_DIALOG__CONFIRM_DELETING_ACCOUNT), AlertDialog.BUTTON_POSITIVE);
        input(screen, AccountInformationActivity.TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_DELETE_ACCOUNT, "onsen-taro-1");
        AlertDialog deleted = dialog(screen, AccountInformationActivity.TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY);
        assertEquals("Your account has been deleted.", message(deleted));
        // The session is cleared as soon as the deletion succeeds, before the dialog is dismissed.
        assertNull(SessionStore.loadUserIdAndAccessToken(app()));
        click(deleted, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        assertEquals("The e-mail address or the password is wrong.",
                message(dialog(login("taro@example.com", "onsen-taro-1"), "error_dialog")));
    }

    @Test
    public void aDialogThatFinishesTheScreenDoesNotActWhenTheScreenIsRecreated() throws Exception {
        ActivityController<AccountRegistrationActivity> controller = Robolectric.buildActivity(AccountRegistrationActivity.class).setup();
        AccountRegistrationActivity before = controller.get();
        before.showSimpleDialog("Confirmation e-mail sent", "Open the link.", AccountRegistrationActivity.TAG_SIMPLE_DIALOG__SUCCESS);
        ShadowLooper.idleMainLooper();
        // recreate destroys the first instance and restores the dialog fragment on a new one. The
        // old instance must not be finished by this, and the restored dialog's button must finish
        // only the new instance.
        controller.recreate();
        assertFalse(before.isFinishing());
        AccountRegistrationActivity after = controller.get();
        click(dialog(after, AccountRegistrationActivity.TAG_SIMPLE_DIALOG__SUCCESS), AlertDialog.BUTTON_POSITIVE);
        assertTrue(after.isFinishing());
    }

    @Test
    public void aProgressDialogRestoredAfterRecreationIsRemoved() {
        ActivityController<AccountLoginActivity> controller = Robolectric.buildActivity(AccountLoginActivity.class).setup();
        // The progress dialog is shown directly, with no request behind it.
        controller.get().showProgressDialog(AccountLoginActivity.TAG_PROGRESS_DIALOG__COMMON);
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // After recreation, no progress dialog may remain under the tag, even though the fragment
        // manager restores dialog fragments.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(AccountLoginActivity.TAG_PROGRESS_DIALOG__COMMON));
    }
}
