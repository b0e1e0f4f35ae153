package com.lorvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Rules of the account jobs: the message the app shows for each empty field and server result code. */
public class AccountRulesTest extends AccountBase {

	@Test // register: app's own empty and format checks, then server codes 3 (taken) and 5 (bad address)
	public void registerErrors() throws Exception {
		String taken = email();
		register(taken, "secret1");
		assertEquals(text(R.string.username_or_password_is_empty), submit(RegisterActivity.class, R.id.bt_register, "", "secret1"));
		assertEquals(text(R.string.mailbox_format_is_incorect), submit(RegisterActivity.class, R.id.bt_register, "u.test.org", "secret1"));
		assertEquals(text(R.string.the_mailbox_has_been_registered), submit(RegisterActivity.class, R.id.bt_register, taken, "secret1"));
		assertEquals(text(R.string.user_information_is_incorrect), submit(RegisterActivity.class, R.id.bt_register, "a@b@test.com", "secret1"));
	}

	@Test // log in: empty field (app's check), wrong password (2), unknown user (4); nothing is saved
	public void loginErrors() throws Exception {
		String email = email();
		register(email, "secret1");
		assertEquals(text(R.string.username_or_password_is_empty), submit(LoginActivity.class, R.id.bt_login, email, ""));
		assertEquals(text(R.string.password_error), submit(LoginActivity.class, R.id.bt_login, email, "wrong"));
		assertEquals(text(R.string.user_information_is_incorrectly_filled), submit(LoginActivity.class, R.id.bt_login, email(), "secret1"));
		assertEquals("-1", setting().getString("uid", "-1"));
	}

	@Test // change password: empty field, wrong old password (2), unknown user (1); reset: empty mail, unknown user (2)
	public void passwordErrors() throws Exception {
		String email = email();
		register(email, "secret1");
		assertEquals(text(R.string.the_value_you_entered_is_empty), changePwd(email, "secret1", ""));
		assertEquals(text(R.string.password_error), changePwd(email, "wrong", "secret2"));
		assertEquals(text(R.string.incomplete_user_information), changePwd(email(), "secret1", "secret2"));
		assertEquals("0", code(get("Two/userlogin?user.uemail=" + enc(email) + "&user.upassword=secret1")));
		assertEquals(text(R.string.email_empty), resetPwd(""));
		assertEquals(text(R.string.the_user_is_not_registered_or_country_is_empty), resetPwd(email()));
	}

	@Test // bind: a user who is not activated is refused (5); the tag stays unbound
	public void bindRefusedForNonActivatedUser() throws Exception {
		user(false);
		String mac = connectedTag();
		assertEquals(text(R.string.user_not_activated), toast(() -> main.tv_bangding.performClick()));
		assertEquals(text(R.string.unbound), main.tv_bangding.getText().toString());
		assertEquals("no", db().SelectBluetooth(mac).getIsBind());
	}

	@Test // report lost when the server has it lost already (6): the label and database follow, no success toast
	public void reportLostTwice() throws Exception {
		String mac = boundTag();
		assertEquals("0", code(get("Two/fdqbaoShi?uid=" + setting().getString("uid", "") + "&mac=" + number(mac))));
		main.tv_baoshi.performClick();
		waitFor(() -> main.tv_baoshi.getText().toString().equals(text(R.string.relieve_missing)));
		assertEquals("yes", db().SelectBluetooth(mac).getIsLost());
		assertNotEquals(text(R.string.missing_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test // the server's MAC form: "4142" + MAC without colons and back; getCode of a non-JSON answer is ""
	public void macNumberAndCodes() {
		BluetoothFragment fragment = new BluetoothFragment();
		assertEquals("4142AABBCCDDEEFF", fragment.macToNumber("AA:BB:CC:DD:EE:FF"));
		assertEquals("AA:BB:CC:DD:EE:FF", fragment.numberToMac(fragment.macToNumber("AA:BB:CC:DD:EE:FF")));
		assertEquals("4142AABBCCDDEEFF", new Set_name().macToNumber("AA:BB:CC:DD:EE:FF"));
		assertEquals("", fragment.getCode("<html>error</html>"));
		assertEquals("", fragment.getCode("{\"message\":\"no result\"}"));
		assertEquals("6", fragment.getCode("{\"result\":\"6\",\"message\":\"lost already\"}"));
	}

	private static String submit(Class<? extends Activity> type, int button, String email, String pwd) {
		Activity screen = Robolectric.buildActivity(type).setup().get();
		fill(screen, R.id.et_mail, email);
		fill(screen, R.id.et_pwd, pwd);
		return toast(() -> screen.findViewById(button).performClick());
	}

	private static String changePwd(String email, String used, String fresh) {
		UpDatePwdActivity screen = Robolectric.buildActivity(UpDatePwdActivity.class).setup().get();
		fill(screen, R.id.et_user_email, email);
		fill(screen, R.id.et_used_pwd, used);
		fill(screen, R.id.et_new_pwd, fresh);
		return toast(() -> screen.findViewById(R.id.bt_confirm).performClick());
	}

	private static String resetPwd(String email) {
		ReSetPwdActivity screen = Robolectric.buildActivity(ReSetPwdActivity.class).setup().get();
		fill(screen, R.id.et_mail, email);
		return toast(() -> screen.findViewById(R.id.bt_rest_pwd).performClick());
	}
}
