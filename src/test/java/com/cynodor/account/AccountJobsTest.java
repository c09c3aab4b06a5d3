/*
 * Drives the app's account screens end to end under Robolectric against the test server: each test
 * starts from the launcher through startToMine, moves between screens with tap, type and follow,
 * and then checks both the UI and the server's State records. startToMine stores the home screen
 * in the home field, which openLogin, openSecurity and logOut read afterwards, so it must run
 * before any of them. Verification codes are never guessed; sendCode reads them back from the
 * server. Third-party logins take their identity from the share.user.id and share.user.name system
 * properties, which the @After hook clears.
 */
package com.cynodor.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.crypto.PasswordHasher;
import com.cynodor.dialog.ForceBindDialog;
import com.cynodor.view.activity.ForgetPassActivity;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.LoginActivity;
import com.cynodor.view.activity.ModifyPasswordActivity;
import com.cynodor.view.activity.ModifyPhoneActivity;
import com.cynodor.view.activity.OrganizingDataActivity;
import com.cynodor.view.activity.RegistActivity;
import com.cynodor.view.activity.SecurityActivity;
import com.cynodor.view.activity.SettingActivity;
import com.cynodor.view.activity.ThirdBindPhoneActivity;
import com.cynodor.view.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import apiserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, registering, passwords, phones, third-party accounts and logging out. */
public class AccountJobsTest extends AppTestCase {
    /**
     * System properties live for the whole JVM, so an id set by one third-party test would
     * otherwise leak into the tests that follow it.
     */
    @After
    public void clearShareUser() {
        System.clearProperty("share.user.id");
        System.clearProperty("share.user.name");
    }

    /** The home screen the app's start reached, on its Mine tab. */
    private HomeFragmentActivity home;

    /**
     * Starts the app from its launcher as a returning user (guides seen, permissions granted),
     * follows the splash to home and taps the Mine tab.
     */
    private HomeFragmentActivity startToMine() throws Exception {
        // Must run before launch, so that the splash goes straight on to home instead of showing
        // guides or permission prompts.
        returningUser();
        Activity splash = launch();
        // Waits until the splash has started its next screen, because follow needs a started
        // activity to pick up.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        home = follow(splash, HomeFragmentActivity.class);
        // Index 2 is the Mine tab; the field is set before the tab tap so that later helpers can
        // reach the same home instance.
        homeTab(home, 2);
        return home;
    }

    /** The login screen the Mine tab opens for a logged-out user. */
    private LoginActivity openLogin() throws Exception {
        startToMine();
        // For a logged-out user the title area of the Mine tab leads to login; a logged-in user
        // would not get a LoginActivity here.
        tap(home, R.id.landed_title_layout);
        return follow(home, LoginActivity.class);
    }

    /** Taps the send-code button and waits for the code the server keeps for the phone. */
    private String sendCode(Activity activity, int button, String phone) throws Exception {
        tap(activity, button);
        // Polls the server instead of reading the screen, since the code only ever exists in the
        // server's state; null means no request has arrived yet.
        idleUntil(() -> server.lastVerificationCode(phone) != null);
        return server.lastVerificationCode(phone);
    }

    /**
     * Returns the server's own record, so fields read later reflect any changes the app makes
     * after this lookup.
     */
    private State.User user(String phone) {
        return server.state().userByPhone(phone);
    }

    /** Registers the phone from the login screen with the code the server sent. */
    private RegistActivity register(String phone, String password) throws Exception {
        LoginActivity login = openLogin();
        tap(login, R.id.regist);
        RegistActivity regist = follow(login, RegistActivity.class);
        // The phone is typed before the send tap, because sendCode waits on a code stored under
        // this same number.
        type(regist, R.id.phone, phone);
        String code = sendCode(regist, R.id.send_sms, phone);
        type(regist, R.id.verification_code, code);
        type(regist, R.id.password, password);
        tap(regist, R.id.sure);
        // The screen finishes only once the server has accepted the registration, so the checks
        // that follow see the new user.
        idleUntil(regist::isFinishing);
        return regist;
    }

    @Test
    public void registerWithTheSentCodeThenLogIn() throws Exception {
        String phone = "13900000011";
        RegistActivity regist = register(phone, "secret66");
        // The server keeps PasswordHasher.hash of the password rather than the plain text, so the
        // check compares the hashes.
        assertEquals(PasswordHasher.hash("secret66"), user(phone).password);

        // the profile screen opens above the login screen
        OrganizingDataActivity profile = follow(regist, OrganizingDataActivity.class);
        // Both the profile screen and the next login screen were started by the registration
        // screen, and each is picked up from it.
        LoginActivity next = follow(regist, LoginActivity.class);
        type(profile, R.id.organizing_data_et, "新朋友");
        tap(profile, R.id.organizing_data_btn);
        idleUntil(profile::isFinishing);
        // The nickname reaches the server only after the profile form is submitted and its screen
        // finishes.
        assertEquals("新朋友", user(phone).nick_name);

        logIn(next, phone, "secret66");
        assertTrue(app().isLoggedIn());
        // The token the app now holds must map back to exactly this user on the server.
        assertEquals(user(phone), server.state().userByToken(app().getToken()));
        assertTrue(next.isAutoLogin());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.phone, PHONE);
        type(login, R.id.password, "wrong-pass");
        tap(login, R.id.login_bt);
        // The test waits for the toast because the message text comes back from the server
        // asynchronously.
        idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login leaves the screen open and sets no session.
        assertFalse(login.isFinishing());
        assertFalse(app().isLoggedIn());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.phone, PHONE);
        tap(login, R.id.login_bt);
        // The toast is read at once, with no idling, so the empty-password check has to happen
        // synchronously on tap.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        idleFor(300);
        // The 300 ms idle gives any stray request time to land; an empty token set shows that none
        // reached the server.
        assertTrue(server.state().tokens.isEmpty());
    }

    @Test
    public void theNextStartIsLoggedIn() throws Exception {
        logIn(openLogin(), PHONE, PASSWORD);
        String token = app().getToken();
        // the process ends: the session in memory goes, the stored user stays
        app().clearUserData();
        // The restart runs the launcher path again, so the session can only come from what was
        // stored, not from memory.
        startToMine();
        assertTrue(app().isLoggedIn());
        assertEquals(token, app().getToken());
        // The seeded account's nickname appears once the profile reload finishes, which shows that
        // the kept token still works.
        idleUntil(() -> "小明".equals(text(home, R.id.landed_title_text_name)));
    }

    @Test
    public void thirdPartyLoginThenBindAPhone() throws Exception {
        System.setProperty("share.user.id", "qq-openid-9");
        System.setProperty("share.user.name", "企鹅");
        LoginActivity login = openLogin();
        // Tapping QQ logs in with the id from the system property; the screen finishes once the
        // server has issued a token.
        tap(login, R.id.qq);
        idleUntil(login::isFinishing);
        // The server stores this login under third-party key "2"; its nick_name comes from
        // share.user.name.
        State.User user = server.state().userByThird("2", "qq-openid-9");
        assertEquals("企鹅", user.nick_name);
        assertEquals(user, server.state().userByToken(app().getToken()));

        // Because the account has no phone yet, the login screen has also started the bind-phone
        // screen.
        ThirdBindPhoneActivity bind = follow(login, ThirdBindPhoneActivity.class);
        String phone = "13900000022";
        type(bind, R.id.phone, phone);
        String code = sendCode(bind, R.id.send_sms, phone);
        type(bind, R.id.verification_code, code);
        tap(bind, R.id.sure);
        idleUntil(bind::isFinishing);
        // user is the live server record, so this check sees the bind without a new lookup.
        assertEquals(phone, user.phone);
        assertEquals(phone, app().getPhone());
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithIt() throws Exception {
        LoginActivity login = openLogin();
        // The login screen stays underneath the reset screen and is used again for the final
        // login.
        tap(login, R.id.forget_pass);
        ForgetPassActivity forget = follow(login, ForgetPassActivity.class);
        type(forget, R.id.phone, PHONE);
        String code = sendCode(forget, R.id.send_sms, PHONE);
        type(forget, R.id.verification_code, code);
        type(forget, R.id.password, "fresh123");
        tap(forget, R.id.sure);
        idleUntil(forget::isFinishing);
        assertEquals(PasswordHasher.hash("fresh123"), user(PHONE).password);

        // The old PASSWORD no longer matches, so success here proves the new hash is the one in
        // effect.
        logIn(login, PHONE, "fresh123");
        assertTrue(app().isLoggedIn());
    }

    /** Logs the seeded account in and opens account and security from the settings. */
    private SecurityActivity openSecurity() throws Exception {
        // Logs in first, because the security screen is only reached from the settings of a
        // logged-in user.
        logIn(openLogin(), PHONE, PASSWORD);
        SettingActivity setting = settings(home);
        tap(setting, R.id.security_relativelayout);
        return follow(setting, SecurityActivity.class);
    }

    @Test
    public void changePasswordThenLogInAgain() throws Exception {
        SecurityActivity security = openSecurity();
        tap(security, R.id.password_layout);
        ModifyPasswordActivity modify = follow(security, ModifyPasswordActivity.class);
        // The screen fills the phone in from the session, so the code is sent to the seeded
        // number.
        assertEquals(PHONE, text(modify, R.id.phone));
        String code = sendCode(modify, R.id.send_verification_code, PHONE);
        type(modify, R.id.verification_code, code);
        type(modify, R.id.password, "other789");
        tap(modify, R.id.confirm);
        idleUntil(modify::isFinishing);
        assertEquals(PasswordHasher.hash("other789"), user(PHONE).password);
        // A password change ends the session, so auto-login is off and a login screen is started
        // for the new password.
        assertFalse(modify.isAutoLogin());

        logIn(follow(modify, LoginActivity.class), PHONE, "other789");
        assertTrue(app().isLoggedIn());
    }

    @Test
    public void changeThePhone() throws Exception {
        SecurityActivity security = openSecurity();
        State.User user = user(PHONE);
        tap(security, R.id.phone_layout);
        // The request intent is taken before follow, because receiveResult must be handed the
        // intent that was originally started for a result.
        Intent asked = shadowOf(security).peekNextStartedActivityForResult().intent;
        ModifyPhoneActivity modify = follow(security, ModifyPhoneActivity.class);
        assertEquals(PHONE, text(modify, R.id.old_phone));
        String phone = "13900000033";
        type(modify, R.id.phone, phone);
        String code = sendCode(modify, R.id.send_verification_code, phone);
        type(modify, R.id.verification_code, code);
        tap(modify, R.id.confirm);
        idleUntil(modify::isFinishing);
        // Both the server record and the app's session copy must carry the new number.
        assertEquals(phone, user.phone);
        assertEquals(phone, app().getPhone());

        // Robolectric does not route results back to the caller by itself, so the modify screen's
        // result is delivered by hand.
        shadowOf(security).receiveResult(asked, Activity.RESULT_OK, shadowOf(modify).getResultIntent());
        // The masked form keeps the first three and last four digits: 13900000033 becomes
        // 139****0033.
        assertEquals("139****0033", text(security, R.id.phone_text));
    }

    @Test
    public void bindThenUnbindAThirdAccount() throws Exception {
        System.setProperty("share.user.id", "wx-openid-7");
        SecurityActivity security = openSecurity();
        tap(security, R.id.Wechat_layout);
        // Binding is asynchronous; the label flips once the server answers, and the WeChat id is
        // then kept under third-party key "1".
        idleUntil(() -> "已绑定".equals(text(security, R.id.Wechat_text)));
        assertEquals("wx-openid-7", user(PHONE).third.get("1"));

        // On an already bound account the same tap asks for confirmation instead of binding again.
        tap(security, R.id.Wechat_layout);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure));
        idleUntil(() -> "未绑定".equals(text(security, R.id.Wechat_text)));
        // After the unbind the user has no third-party accounts left, so the map is empty rather
        // than just missing "1".
        assertTrue(user(PHONE).third.isEmpty());
    }

    @Test
    public void logOut() throws Exception {
        logIn(openLogin(), PHONE, PASSWORD);
        // Logging in also sets a push alias; it is checked here so that its removal on logout
        // means something.
        assertNotNull(pushAlias());
        SettingActivity setting = settings(home);
        tap(setting, R.id.logout);
        // Logging out needs the confirmation dialog; the screen finishes synchronously on confirm,
        // with no idling.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure));
        assertTrue(setting.isFinishing());
        assertFalse(setting.isAutoLogin());
        assertFalse(app().isLoggedIn());
        assertNull(app().getToken());
        // The alias is cleared together with the token, so the push channel no longer points at
        // this user.
        assertNull(pushAlias());
        // and the next start stays logged out
        startToMine();
        // Unlike the restart in theNextStartIsLoggedIn, nothing stored survives logout, so the
        // user stays logged out.
        assertFalse(app().isLoggedIn());
    }

    /** The alias the push stand-in keeps. */
    private String pushAlias() {
        // Reads the alias key from the push preferences file in mode 0; null means no alias is
        // set.
        return RuntimeEnvironment.getApplication().getSharedPreferences("getui", 0).getString("alias", null);
    }

    // ---- the rules and branches these jobs rest on ----

    @Test
    public void registeringNeedsTheAgreement() throws Exception {
        LoginActivity login = openLogin();
        tap(login, R.id.regist);
        RegistActivity regist = follow(login, RegistActivity.class);
        // The submit button starts enabled, because the agreement box begins checked.
        View submit = regist.findViewById(R.id.sure);
        assertTrue(submit.isEnabled());
        // Each click toggles the agreement box, and the submit button's enabled state follows it.
        click(regist, R.id.isallow_button);
        assertFalse(submit.isEnabled());
        click(regist, R.id.isallow_button);
        assertTrue(submit.isEnabled());
        // the agreement itself opens in the web screen
        tap(regist, R.id.regist_agreement);
        Intent page = shadowOf(regist).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // Only the path suffix is checked, so the test does not depend on the server's host or
        // port.
        assertTrue(page.getStringExtra("home_url").endsWith("/v1/h5/register/protocol/"));
    }

    @Test
    public void anAccountBoundElsewhereIsMovedAfterConfirming() throws Exception {
        // seed user 3 holds this WeChat account
        System.setProperty("share.user.id", "wx-openid-1");
        SecurityActivity security = openSecurity();
        tap(security, R.id.Wechat_layout);
        // Because the account is already bound to another user, the server's answer brings up
        // ForceBindDialog instead of binding at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ForceBindDialog);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure));
        idleUntil(() -> "已绑定".equals(text(security, R.id.Wechat_text)));
        // Confirming moves the binding: lookup by the id now returns the seeded user, and user 3
        // has nothing left.
        assertEquals(user(PHONE), server.state().userByThird("1", "wx-openid-1"));
        assertTrue(server.state().user("3").third.isEmpty());
    }

    @Test
    public void sendCodeWorksAgainAfterANetworkError() throws Exception {
        SecurityActivity security = openSecurity();
        tap(security, R.id.phone_layout);
        ModifyPhoneActivity modify = follow(security, ModifyPhoneActivity.class);
        // Stopping the server makes the code request fail at the network level instead of
        // returning an error reply.
        server.stop();
        type(modify, R.id.phone, "13900000044");
        tap(modify, R.id.send_verification_code);
        TextView send = (TextView) modify.findViewById(R.id.send_verification_code);
        // While a request is pending the send button is not clickable; it becomes clickable again
        // after the failure, so the user can retry.
        idleUntil(send::isClickable);
        assertEquals(modify.getString(R.string.network_poor), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAvatarPickedAfterRegisteringIsSaved() throws Exception {
        String phone = "13900000055";
        RegistActivity regist = register(phone, "secret66");
        OrganizingDataActivity profile = follow(regist, OrganizingDataActivity.class);
        tap(profile, R.id.networkImageView);
        // The photo option in the picker dialog leads to the image chooser that pickImage answers.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.photo));
        pickImage(profile);
        // Waits for the upload to finish before submitting, so the saved profile can include the
        // new head URL.
        idleUntil(() -> !server.state().uploads.isEmpty());
        type(profile, R.id.organizing_data_et, "新朋友");
        tap(profile, R.id.organizing_data_btn);
        idleUntil(profile::isFinishing);
        assertTrue(user(phone).head.contains("/static/upload"));
        // The path of the head URL must be a key in the server's uploads, so the avatar points at
        // the file that was actually uploaded.
        assertTrue(server.state().uploads.containsKey(new URL(user(phone).head).getPath()));
    }
}
