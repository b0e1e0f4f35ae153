/*
 * Drives the account and tag jobs end to end through real screens under Robolectric, against the
 * local server that AppTest starts. AccountBase builds state by calling the server's HTTP API
 * directly (register, activate, bind), then a test clicks through the UI and checks three things:
 * the toast shown, the local tag database, and the server's own view through fdqfindAll or a login
 * call. Mails are read from the server's outbox folder. Because server answers arrive on other
 * threads, every UI action whose result matters is wrapped in toast or waitFor, which poll the
 * main looper until the effect appears.
 */
package com.lorvovel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvovel.entity.Bluetooth;
import com.lorvovel.method.BluetoothSQLiteClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Accounts and the server round trips, driven through the screens against the server stand-in. */
public class AccountJobsTest extends AccountBase {

	@Test // Empty database, saved uid of a user with a bound tag: list and photo come from the server
	public void startFillsSavedListFromServer() throws Exception {
		// user(true) registers, activates and logs in, so the settings hold the uid that the
		// server binding below is keyed on.
		user(true);
		String mac = mac(), uid = setting().getString("uid", "");
		// The tag is bound straight on the server, with a photo, before MainActivity starts, so
		// the saved list can only come from the server's answer; the MAC travels in the number
		// form, e.g. "4142C01AFF007B3C".
		post("Two/fdqbind", new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("uid", uid)
				.addFormDataPart("fdq.fmac", number(mac)).addFormDataPart("fdq.fname", "Keys").addFormDataPart("photo", "p.png",
						RequestBody.create(MediaType.parse("image/png"), png(Color.RED))).build());
		// Wrapping startMain in toast makes the test wait until the query's toast appears, which
		// is when the server's list has arrived.
		assertEquals(text(R.string.query_all_devices_successfully), toast(this::startMain));
		assertTrue(main.bluetoothFragment.preserveAdapter.getList_BluetoothDevice().contains(adapter.getRemoteDevice(mac)));
		Bluetooth b = db().SelectBluetooth(mac);
		assertEquals("Keys", b.getName());
		assertEquals("yes", b.getIsBind());
		// The avatar is downloaded after the list is shown, so its file is polled for up to 15
		// seconds.
		waitFor(() -> avatar(mac).exists());
	}

	@Test // A row's picture opens the camera; its result is saved as <MAC>.jpg and uploaded
	public void avatarFromCameraIsSavedAndUploaded() throws Exception {
		// boundTag leaves MainActivity started, with the tag connected under the name "iTAG x" and
		// bound on the server.
		String mac = boundTag();
		ListView list = main.findViewById(R.id.lv_bluetooth_preserve);
		// populateItems lays out the ListView's rows, so getChildAt(0) exists without a real
		// layout pass.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.iv).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The camera result carries the bitmap in the "data" extra; toast waits for the upload's
		// success message.
		String shown = toast(() -> shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo)));
		assertEquals(text(R.string.head_updated_successfully), shown);
		byte[] saved = Files.readAllBytes(avatar(mac).toPath());
		// The saved file is compared with Bitmap2Bytes of the same bitmap, so this test follows
		// any change to that encoding.
		assertArrayEquals(main.bluetoothFragment.Bitmap2Bytes(photo), saved);
		// The server serves an uploaded avatar at photo/<number form of the MAC>, so equal bytes
		// show that the upload matched the file.
		assertArrayEquals(saved, bytes(base() + "photo/" + number(mac)));
	}

	@Test // In a scrolled saved list the photo goes to the tapped row's picture
	public void avatarOfScrolledRowShowsInThatRow() throws Exception {
		user(true);
		// Four bound tags make the saved list long enough to scroll; these form posts carry no
		// photo.
		for (int i = 0; i < 4; i++) {
			post("Two/fdqbind", new FormBody.Builder().add("uid", setting().getString("uid", ""))
					.add("fdq.fmac", number(mac())).add("fdq.fname", "Tag " + i).build());
		}
		toast(this::startMain);
		ListView list = main.findViewById(R.id.lv_bluetooth_preserve);
		// After setSelection(3) and idle, child 0 is the first visible row, not the first item of
		// the data, which is the case this test covers.
		list.setSelection(3);
		idle();
		ImageView iv = list.getChildAt(0).findViewById(R.id.iv);
		iv.performClick();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The same Bitmap instance is expected, so the picture of the tapped row must be updated
		// rather than that of another row.
		assertEquals(photo, ((BitmapDrawable) iv.getDrawable()).getBitmap());
	}

	@Test // Long press on the name opens Set_name; confirming renames on the server, then in the database
	public void renameThroughSetName() throws Exception {
		String mac = boundTag();
		// The long press only records an intent; Robolectric does not open the started screen, so
		// Set_name is built below from that intent.
		main.tv_name.performLongClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(mac, intent.getStringExtra("mac"));
		assertEquals("iTAG x", intent.getStringExtra("name"));
		Set_name screen = Robolectric.buildActivity(Set_name.class, intent).setup().get();
		fill(screen, R.id.et_name, "Wallet");
		assertEquals(text(R.string.modify_device_name_successfully), toast(() -> screen.findViewById(R.id.bt_confirm).performClick()));
		assertEquals("Wallet", db().SelectBluetooth(mac).getName());
		// findAll returns the server's raw JSON, so a substring check shows the new name reached
		// the server.
		assertTrue(findAll().contains("\"name\":\"Wallet\""));
	}

	@Test // Bind the current tag with its avatar (multipart), then unbind it
	public void bindAndUnbindCurrentTag() throws Exception {
		user(true);
		String mac = connectedTag();
		// The bind button toggles: its label shows the current state and a click sends the
		// opposite request.
		assertEquals(text(R.string.unbound), main.tv_bangding.getText().toString());
		assertEquals(text(R.string.bind_device_successfully), toast(() -> main.tv_bangding.performClick()));
		assertEquals(text(R.string.relieve_bound), main.tv_bangding.getText().toString());
		assertEquals("yes", db().SelectBluetooth(mac).getIsBind());
		// Binding uploads the local avatar file, so the server's photo must equal it byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(avatar(mac).toPath()), bytes(base() + "photo/" + number(mac)));
		assertEquals(text(R.string.device_unbound_successfully), toast(() -> main.tv_bangding.performClick()));
		assertEquals(text(R.string.unbound), main.tv_bangding.getText().toString());
		assertEquals("no", db().SelectBluetooth(mac).getIsBind());
		// Once the user has no bound tag left, the server's list query answers with result "3".
		assertEquals("3", code(findAll()));
	}

	@Test // Report the current tag lost, then revoke
	public void reportLostAndRevoke() throws Exception {
		String mac = boundTag();
		assertEquals(text(R.string.missing_successfully), toast(() -> main.tv_baoshi.performClick()));
		assertEquals(text(R.string.relieve_missing), main.tv_baoshi.getText().toString());
		assertEquals("yes", db().SelectBluetooth(mac).getIsLost());
		// The server marks a lost tag with fstatus "0" and a revoked one with "1".
		assertTrue(findAll().contains("\"fstatus\":\"0\""));
		assertEquals(text(R.string.relieve_missing_successfully), toast(() -> main.tv_baoshi.performClick()));
		assertEquals(text(R.string.not_missing), main.tv_baoshi.getText().toString());
		assertEquals("no", db().SelectBluetooth(mac).getIsLost());
		assertTrue(findAll().contains("\"fstatus\":\"1\""));
	}

	@Test // Activation mail sent, a second press refused, the mail's link activates the account
	public void activateThroughMailLink() throws Exception {
		// user(false) logs in without activating, so the activate button is still offered.
		String email = user(false);
		toast(this::startMain);
		assertEquals(text(R.string.activate_account), main.tv_sendActive.getText().toString());
		assertEquals(text(R.string.activation_mail_sent), toast(() -> main.tv_sendActive.performClick()));
		// The second press is refused by the app or server before any new mail is needed.
		assertEquals(text(R.string.cannot_activate_repeatedly), toast(() -> main.tv_sendActive.performClick()));
		followActivationLink(email);
		// Logging in again stores the server's fresh activation state in settings, and pause then
		// resume lets the screen show it.
		login(email, "secret1");
		assertEquals("yes", setting().getString("isactivated", ""));
		controller.pause().resume();
		assertEquals(text(R.string.activated), main.tv_sendActive.getText().toString());
	}

	@Test // Register through the screen (an address outside .com); the account then logs in
	public void registerThroughScreen() throws Exception {
		// Swapping .com for .org checks that the address check does not require one top-level
		// domain.
		String email = email().replace(".com", ".org");
		RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(screen, R.id.et_mail, email);
		fill(screen, R.id.et_pwd, "secret1");
		assertEquals(text(R.string.register_successful), toast(() -> screen.findViewById(R.id.bt_register).performClick()));
		assertEquals(email, setting().getString("email", ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// A result of "0" from a direct server login confirms that the account exists with this
		// password.
		assertEquals("0", code(get("Two/userlogin?user.uemail=" + enc(email) + "&user.upassword=secret1")));
	}

	@Test // Log in saves uid and the account; LoginActivity created again logs in by itself
	public void loginAndAutoLogin() throws Exception {
		String email = email();
		register(email, "secret1");
		LoginActivity screen = login(email, "secret1");
		assertEquals(text(R.string.login_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The assertions record what login writes to settings, including "isTourist" and the plain
		// password.
		assertEquals("true", setting().getString("isTourist", ""));
		assertEquals("secret1", setting().getString("pwd", ""));
		String uid = setting().getString("uid", "");
		// With uid removed but email and password still saved, a fresh LoginActivity must log in
		// on its own and restore the uid.
		setting().edit().remove("uid").commit();
		assertEquals(text(R.string.login_successful), toast(() -> Robolectric.buildActivity(LoginActivity.class).setup()));
		assertEquals(uid, setting().getString("uid", ""));
	}

	@Test // Reset by mail; the password in the mail logs in
	public void resetPasswordByMail() throws Exception {
		String email = email();
		register(email, "secret1");
		ReSetPwdActivity screen = Robolectric.buildActivity(ReSetPwdActivity.class).setup().get();
		fill(screen, R.id.et_mail, email);
		assertEquals(text(R.string.retrieve_password_mail_sent_successfully), toast(() -> screen.findViewById(R.id.bt_rest_pwd).performClick()));
		// The new password is read from the newest reset mail to this address, up to the first
		// whitespace.
		Matcher m = Pattern.compile("Your new password: (\\S+)").matcher(mail(email, "password-reset"));
		assertTrue(m.find());
		login(email, m.group(1));
		assertEquals(text(R.string.login_successful), ShadowToast.getTextOfLatestToast());
	}

	@Test // Change the password of the logged-in account
	public void changePassword() throws Exception {
		String email = user(false);
		UpDatePwdActivity screen = Robolectric.buildActivity(UpDatePwdActivity.class).setup().get();
		// The screen prefills the email of the logged-in account from settings.
		assertEquals(email, ((EditText) screen.findViewById(R.id.et_user_email)).getText().toString());
		fill(screen, R.id.et_used_pwd, "secret1");
		fill(screen, R.id.et_new_pwd, "secret2");
		assertEquals(text(R.string.password_successfully_modified), toast(() -> screen.findViewById(R.id.bt_confirm).performClick()));
		assertEquals("secret2", setting().getString("pwd", ""));
		assertEquals("0", code(get("Two/userlogin?user.uemail=" + enc(email) + "&user.upassword=secret2")));
	}

	/**
	 * The avatar file is named after the MAC with its colons, e.g. "C0:1A:FF:00:7B:3C.jpg", inside
	 * BluetoothFragment.fileFolder.
	 */
	private static File avatar(String mac) {
		return new File(BluetoothFragment.fileFolder, mac + ".jpg");
	}

	/**
	 * Builds a 4 by 4 solid-colour PNG for the multipart upload; PNG is lossless, so the quality
	 * of 100 has no effect.
	 */
	private static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}

/** Shared helpers of the account tests: accounts, mails, the server's HTTP API, toasts. */
abstract class AccountBase extends AppTest {
	/**
	 * One OkHttp client serves every direct POST these tests send to the server.
	 */
	private static final OkHttpClient http = new OkHttpClient();
	private static final Random random = new Random();

	/**
	 * Creates a fresh account on the server and logs it in through the LoginActivity screen; with
	 * activated true it also requests the mail and follows its link first.
	 */
	String user(boolean activated) throws Exception {
		String email = email();
		register(email, "secret1");
		if (activated) {
			// The activation request is sent straight to the server with country=eng, so no button
			// press is involved.
			assertEquals("0", code(get("Two/usersendActive?country=eng&email=" + enc(email))));
			followActivationLink(email);
		}
		login(email, "secret1");
		assertTrue(setting().contains("uid"));
		return email;
	}

	String connectedTag() {
		String mac = mac();
		// toast waits for a toast shown during start; if the start shows none, the wait fails
		// after 15 seconds.
		toast(this::startMain);
		// The tag is found by the menu's search and connected with a battery value of 80.
		connectFromSearch(tag(mac, "iTAG x"), 80);
		return mac;
	}

	String boundTag() throws Exception {
		user(true);
		String mac = connectedTag();
		assertEquals("0", code(post("Two/fdqbind", new FormBody.Builder().add("uid", setting().getString("uid", ""))
				.add("fdq.fmac", number(mac)).add("fdq.fname", "iTAG x").build())));
		return mac;
	}

	static LoginActivity login(String email, String pwd) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(screen, R.id.et_mail, email);
		fill(screen, R.id.et_pwd, pwd);
		toast(() -> screen.findViewById(R.id.bt_login).performClick());
		return screen;
	}

	/**
	 * The count is read before the action runs, so an earlier toast cannot satisfy the wait; the
	 * text returned is the latest one, which may be a later toast if several appear.
	 */
	static String toast(Runnable action) {
		int count = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > count);
		return ShadowToast.getTextOfLatestToast();
	}

	static void fill(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static BluetoothSQLiteClass db() {
		return new BluetoothSQLiteClass(RuntimeEnvironment.getApplication());
	}

	/**
	 * nanoTime keeps addresses distinct among tests that share one server process.
	 */
	static String email() {
		return "u" + System.nanoTime() + "@test.com";
	}

	/**
	 * "C0" followed by five random bytes in upper-case hex, e.g. "C0:1A:FF:00:7B:3C", gives each
	 * test its own tag on the shared server.
	 */
	static String mac() {
		StringBuilder b = new StringBuilder("C0");
		for (int i = 0; i < 5; i++) {
			b.append(String.format(":%02X", random.nextInt(256)));
		}
		return b.toString();
	}

	/**
	 * The server's MAC form: "C0:1A:FF:00:7B:3C" becomes "4142C01AFF007B3C".
	 */
	static String number(String mac) {
		return "4142" + mac.replace(":", "");
	}

	static void register(String email, String pwd) throws Exception {
		assertEquals("0", code(post("Two/userregist", new FormBody.Builder().add("user.uemail", email).add("user.upassword", pwd).build())));
	}

	String findAll() throws Exception {
		return get("Two/fdqfindAll?uid=" + setting().getString("uid", ""));
	}

	/**
	 * Finds the first activate link in the newest matching activation mail and opens it; any
	 * status but 200 fails the test.
	 */
	static void followActivationLink(String email) throws Exception {
		Matcher m = Pattern.compile("http://\\S+/activate\\?token=\\S+").matcher(mail(email, "activation"));
		assertTrue(m.find());
		HttpURLConnection c = (HttpURLConnection) new URL(m.group()).openConnection();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/**
	 * Lists outbox files ending in "-<kind>.txt", sorts them by path and scans from the last,
	 * returning the first whose text starts with "To: <email>" and a newline; with no match it
	 * fails with an AssertionError.
	 */
	static String mail(String email, String kind) throws Exception {
		List<Path> files;
		try (Stream<Path> s = Files.list(Paths.get(System.getProperty("lorvovel.outbox")))) {
			files = s.filter(p -> p.toString().endsWith("-" + kind + ".txt")).sorted().collect(Collectors.toList());
		}
		for (int i = files.size() - 1; i >= 0; i--) {
			String text = new String(Files.readAllBytes(files.get(i)), StandardCharsets.UTF_8);
			if (text.startsWith("To: " + email + "\n")) {
				return text;
			}
		}
		throw new AssertionError("no " + kind + " mail to " + email);
	}

	static String base() {
		return System.getProperty("lorvovel.base_url");
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Reads the string field "result"; an answer without it, or one that is not JSON, throws
	 * JSONException.
	 */
	static String code(String json) throws Exception {
		return new JSONObject(json).getString("result");
	}

	/**
	 * getInputStream throws IOException for an error status, so a failed download fails the test.
	 */
	static byte[] bytes(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static String get(String path) throws Exception {
		return new String(bytes(base() + path), StandardCharsets.UTF_8);
	}

	static String post(String path, RequestBody body) throws Exception {
		// The call runs synchronously on the test thread and returns the response body as text.
		return http.newCall(new Request.Builder().url(base() + path).post(body).build()).execute().body().string();
	}
}
