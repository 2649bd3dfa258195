/*
 * Each test starts a local server and reaches the account row through the launcher's settings
 * button via openAccount. openAccount keeps the settings screen in a field for later checks.
 * Signed out, that row opens LoginActivity with the register form showing. The tests fill forms
 * with fill, tap with click, which settles after each tap, and read labels with text. returnTo
 * hands the login screen's result back to settings by hand and returns what settings opens next,
 * the account screen whose rows detail reads. The tests cover registering, sign-in errors, the
 * region switch, the password reset mail and signing out.
 */
package com.braneto.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braneto.android.R;
import com.braneto.android.Launch;
import com.braneto.android.TestCloud;
import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.ui.AccountActivity;
import com.braneto.android.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cloud.CloudServer;

/**
 * A1-A5: register, sign in, region, forgot password and the account screen, reached from the
 * launcher's settings button, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
    private CloudServer server;
    /**
     * Set by openAccount and null until then; returnTo and the sign-out test rely on it being the
     * screen that opened the account row.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        server = TestCloud.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerSignsTheNewAccountInAndShowsIt() throws Exception {
        server.addAccount("ann@example.com", "password1");
        LoginActivity login = (LoginActivity) openAccount();
        View form = login.findViewById(R.id.register_fragment);
        assertEquals(View.VISIBLE, form.getVisibility());

        fill(form, "ann@example.com", "password1");
        ((EditText) form.findViewById(R.id.confirm_password)).setText("password1");
        click(form, R.id.action_button);
        // Registering an email the server already knows fails, and the message shows under the
        // password field.
        assertEquals(login.getString(R.string.this_email_is_already_registered_please_login_or_retrieve_your_password), text(form, R.id.password_error));

        fill(form, "bob@example.com", "password2");
        ((EditText) form.findViewById(R.id.confirm_password)).setText("password2");
        click(form, R.id.checkbox);
        click(form, R.id.action_button);
        // The server logs each mail as its kind and language; the new account gets exactly one
        // confirmation.
        assertEquals(List.of("confirmation en"), server.mailsTo("bob@example.com"));
        assertFalse(server.subscribed("bob@example.com"));

        AccountActivity account = (AccountActivity) returnTo(login);
        // Row 2 holds the email, as the sign-out test shows with rows 0 to 3: name, user name,
        // email and region.
        assertEquals("bob@example.com", detail(account, 2));
    }

    @Test
    public void signInShowsWrongPasswordUnconfirmedAndOffline() throws Exception {
        server.addAccount("ann@example.com", "password1");
        LoginActivity login = (LoginActivity) openAccount();
        click(login.getWindow().getDecorView(), R.id.login_tab);
        View form = login.findViewById(R.id.login_fragment);

        fill(form, "ann@example.com", "password9");
        click(form, R.id.action_button);
        assertEquals(login.getString(R.string.invalid_login_credentials), text(form, R.id.password_error));

        // An account registered through the provider and then logged out has not been confirmed,
        // so signing in with it raises a dialog whose positive button sends a second confirmation
        // mail.
        CloudProvider.getProvider(login).register("new@example.com", "password3", true, "en").waitForCompletion();
        CloudProvider.getProvider(login).logout();
        fill(form, "new@example.com", "password3");
        click(form, R.id.action_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.settle();
        assertEquals(List.of("confirmation en", "confirmation en"), server.mailsTo("new@example.com"));
        assertEquals(login.getString(R.string.confirmation_email_has_been_sent), ShadowToast.getTextOfLatestToast());

        server.stop();
        // After the server stops, a network change is reported so that the app sees the connection
        // as lost before the next sign-in.
        TestCloud.networkChanged();
        fill(form, "ann@example.com", "password1");
        click(form, R.id.action_button);
        assertEquals(login.getString(R.string.no_internet_available), text(form, R.id.password_error));
    }

    @Test
    public void regionPopupSwitchesTheCloudAddress() throws Exception {
        LoginActivity login = (LoginActivity) openAccount();
        View form = login.findViewById(R.id.register_fragment);
        // The region starts as Global before any choice is made.
        assertEquals("Region: Global", text(form, R.id.region_label));

        click(form, R.id.region_button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.china));
        Launch.settle();
        assertEquals("Region: China", text(form, R.id.region_label));
        // Choosing China switches both the cloud and the web address to the server's China
        // address.
        assertEquals(server.chinaUrl(), RegionManager.INSTANCE.getBublCloudUrl().toString());
        assertEquals(server.chinaUrl(), RegionManager.INSTANCE.getBublWebUrl().toString());
    }

    @Test
    public void forgotPasswordSendsTheResetMailToAKnownEmailOnly() throws Exception {
        server.addAccount("ann@example.com", "password1");
        LoginActivity login = (LoginActivity) openAccount();
        click(login.getWindow().getDecorView(), R.id.login_tab);
        click(login.findViewById(R.id.login_fragment), R.id.forgot_password);
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) Launch.follow(login);

        ((EditText) forgot.findViewById(R.id.email)).setText("nobody@example.com");
        click(forgot.getWindow().getDecorView(), R.id.send);
        // An unknown email shows an error on the same screen.
        assertEquals(forgot.getString(R.string.we_were_unable_to_find_an_account_with_that_email), text(forgot.getWindow().getDecorView(), R.id.error));

        ((EditText) forgot.findViewById(R.id.email)).setText("ann@example.com");
        click(forgot.getWindow().getDecorView(), R.id.send);
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.email_sent).getVisibility());
        // Only the known email receives the reset mail; the confirmation before it comes from
        // adding the account.
        assertEquals(List.of("confirmation en", "password_reset en"), server.mailsTo("ann@example.com"));
    }

    @Test
    public void accountScreenShowsTheProfileAndSignsOut() throws Exception {
        server.addAccount("ann@example.com", "password1");
        server.setProfile("ann@example.com", "Ann Smith", null);
        LoginActivity login = (LoginActivity) openAccount();
        click(login.getWindow().getDecorView(), R.id.login_tab);
        View form = login.findViewById(R.id.login_fragment);
        fill(form, "ann@example.com", "password1");
        click(form, R.id.action_button);

        AccountActivity account = (AccountActivity) returnTo(login);
        assertEquals("Ann Smith", detail(account, 0));
        assertEquals("ann", detail(account, 1));
        assertEquals("ann@example.com", detail(account, 2));
        assertEquals("Global", detail(account, 3));

        // Sign-out is driven by calling the menu handler with a fake item, which must finish the
        // account screen.
        account.onOptionsItemSelected(new RoboMenuItem(R.id.action_log_out));
        assertTrue(account.isFinishing());
        // Once signed out, the same settings row opens the login screen again.
        click(settings.getWindow().getDecorView(), R.id.account);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Launcher, settings button, account row: the screen that the row opens. */
    private Activity openAccount() throws Exception {
        Activity main = Launch.main();
        // Consumes the start that the launcher queues when it opens, so that follow below yields
        // the settings screen.
        shadowOf(main).getNextStartedActivity();
        click(main.getActionBar().getCustomView(), R.id.settings_button);
        settings = (SettingsActivity) Launch.follow(main);
        click(settings.getWindow().getDecorView(), R.id.account);
        return Launch.follow(settings);
    }

    /** Hands a finished screen's result back to the settings screen; the screen that it opens then. */
    private Activity returnTo(Activity finished) throws Exception {
        assertTrue(finished.isFinishing());
        // The settings screen matches the result to an intent aimed at the finished screen's
        // class, so one is built here with settings as the source.
        Intent started = new Intent(settings, finished.getClass());
        shadowOf(settings).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Launch.settle();
        Activity next = Launch.follow(settings);
        assertNotNull(next);
        return next;
    }

    private static void fill(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
    }

    private static void click(View root, int id) throws InterruptedException {
        // Each tap is followed by a settle, so the asserts after a click see its completed work.
        root.findViewById(id).performClick();
        Launch.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String detail(Activity account, int row) {
        ListView list = account.findViewById(R.id.accountListView);
        // ListView.getChildAt counts only laid-out rows, so the row must be on screen; each row's
        // value sits in its second text line.
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.text2)).getText().toString();
    }
}
