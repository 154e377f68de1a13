/*
 * Robolectric tests, run against a live backend, of the personal centre, editing one's own profile
 * and images, another user's profile, sale prices, more settings and sharing. Helpers sign in by
 * posting to the backend and storing the returned user through UserUtil, so a screen opened
 * afterwards finds a signed-in user. Activities that a screen starts are read back with
 * nextStarted and run on their own when their behaviour matters. Their results are fed back with
 * receiveResult. After each interaction settle() advances the main looper, so posted work and
 * redraws run before the next assertion.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Switch;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.util.JsonUtil;
import com.galdarix.sgj.util.UserUtil;
import com.galdarix.sgj.view.HeaderBar;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/** Personal centre, profile editing, another user's profile, sale and more settings, share. */
@Config(qualifiers = "w360dp-h800dp")
public class ProfileScreensTest extends BackendTest {

	// ---- talking to the backend directly, as an earlier run of the app would have ----

	/** The user as the server has it for this sk. */
	private static JsonObject me(String sk) throws Exception {
		// Unwraps data.me from the me endpoint, giving the server's current record to compare with
		// what the app submitted.
		return post("me", "sk", sk).getAsJsonObject("data").getAsJsonObject("me");
	}

	/** A stored login from an earlier run: the app holds the user and sk, not the session cookie. */
	private static User store(JsonObject user) {
		// The JSON is converted to a User and saved exactly as returned, so the stored sk is what
		// later backend calls and the screens use.
		User u = JsonUtil.convertJsonToObject(user.toString(), User.class);
		UserUtil.saveUser(RuntimeEnvironment.getApplication(), u);
		return u;
	}

	private static User signIn(String mobile) throws Exception {
		// The fixture accounts all log in with the same password, and login's data.user object is
		// what gets stored.
		return store(post("login", "mobile", mobile, "password", "abc123").getAsJsonObject("data").getAsJsonObject("user"));
	}

	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static void settle() {
		// Advances the paused main looper by 100 ms so queued and shortly delayed messages run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void clickItem(ListView list, int position) {
		// performItemClick takes the row view, its position and an id, and the position is passed
		// as the id. The child index equals the position only while the list is scrolled to the
		// top.
		list.performItemClick(list.getChildAt(position), position, position);
		settle();
	}

	/** Next started activity, checked by class name. */
	private static Intent started(String className) {
		Intent intent = nextStarted();
		assertEquals(className, intent.getComponent().getClassName());
		return intent;
	}

	/** Hands an OK result to the screen and lets it redraw, as happens before the user's next tap. */
	private static void reply(Activity screen, Intent request, Intent result) {
		// Result data may be null, as in the camera and crop replies, whose output is the file
		// named by EXTRA_OUTPUT.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
		settle();
	}

	/** Runs ModifyInformationActivity on the request, types the text and saves; returns its result. */
	private static Intent modify(Intent request, String content) {
		// The editor gets the caller's exact intent, so it sees the title, content, length and
		// type extras the caller set.
		ModifyInformationActivity editor = open(ModifyInformationActivity.class, request);
		((EditText) editor.findViewById(R.id.et_content)).setText(content);
		((HeaderBar) editor.findViewById(R.id.header)).getRightBtn().performClick();
		// Saving must set RESULT_OK and finish; the result intent returned here is what the caller
		// receives through reply.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(editor.isFinishing());
		return shadowOf(editor).getResultIntent();
	}

	/** Chooses the item in the Select wheel that the screen just showed, and submits it. */
	private static void choose(int item) {
		// The wheel lives in a PopupWindow, so it is found as the application's latest popup
		// rather than among the activity's views.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((NumberPicker) popup.getContentView().findViewById(R.id.np_select)).setValue(item);
		// Setting the picker value commits nothing; the submit button applies it, and settle lets
		// the list redraw.
		popup.getContentView().findViewById(R.id.btn_select_submit).performClick();
		settle();
	}

	/** The device's media scanner: hands a file back as it is (no media provider runs here). */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Whatever method is called, the reply holds a file Uri for the path given as arg under
		 * EXTRA_STREAM. Registered at MediaStore.AUTHORITY, it answers the media provider calls
		 * made while images are saved.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The remaining provider operations do nothing and return null or zero.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static void writeImage(Uri uri, int width, int height) throws Exception {
		// Writes a solid red JPEG of the given size at the Uri's path, creating parent folders, so
		// the screen finds a real image where the camera, gallery or crop step would have written
		// one.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(uri.getPath());
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The picker (SelectActivity) answers with the item: itme1 is the camera, itme2 the gallery. */
	private static void pickSource(Activity screen, int item) {
		// The picker must be started with type 0; it is then run on that intent, one of its
		// buttons is clicked, and its OK result goes back to the calling screen.
		Intent pick = started(SelectActivity.class.getName());
		assertEquals(0, pick.getIntExtra("type", -1));
		SelectActivity select = open(SelectActivity.class, pick);
		click(select, item);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		reply(screen, pick, shadowOf(select).getResultIntent());
	}

	// ---- personal centre ----

	@Test
	public void personalCentreShowsMeOpensItsMenuAndReloadsOnRefresh() throws Exception {
		// Another account follows user 10001 first, so the centre of user 10001, signed in next,
		// shows one fan.
		post("user/watch", "sk", signIn("13900000003").sk, "userId", "10001");
		User me = signIn("13900000001");
		PersonalCenterActivity centre = open(PersonalCenterActivity.class);
		// Waiting for the name shows that the profile has loaded; settle then lets the remaining
		// views draw.
		waitFor(() -> "小雅".equals(text(centre, R.id.personal_center_user_name_tv)));
		settle();
		ImageView sex = (ImageView) centre.findViewById(R.id.personal_center_sex_iv);
		// getCreatedFromResId tells which drawable resource the sex icon was set from.
		assertEquals(R.drawable.sex_girl, shadowOf(sex.getDrawable()).getCreatedFromResId());
		RatingBar star = (RatingBar) centre.findViewById(R.id.rb_personal_center_star);
		assertEquals(4.5f, star.getRating(), 0.01f);
		assertEquals(5, star.getNumStars());
		assertEquals("1", text(centre, R.id.personal_center_fans_count_tv));
		assertEquals("1", text(centre, R.id.personal_center_jimu_fans));
		assertEquals("0", text(centre, R.id.personal_center_gift_count_tv));
		// The stored user must carry the loaded count, not only the label.
		assertEquals("0", UserUtil.getUser(centre).receivedGiftCount);

		// Menu rows are read by child index, which equals the position because the 800dp-high
		// screen shows them all without scrolling.
		ListView menu = (ListView) centre.findViewById(R.id.listView);
		assertEquals("我的账户", text(menu.getChildAt(1), R.id.title_tv));
		assertEquals("0.00", text(menu.getChildAt(1), R.id.value_tv));
		// Rows 1 and 3 are clicked as views and rows 2, 4 and 5 through the list's item click, so
		// both routes must start the right screen.
		menu.getChildAt(1).performClick();
		started("com.galdarix.sgj.BalanceActivity");
		clickItem(menu, 2);
		assertEquals("10001", started("com.galdarix.sgj.MomentsActivity").getStringExtra("user_id"));
		menu.getChildAt(3).performClick();
		started("com.galdarix.sgj.MyFlowsActivity");
		clickItem(menu, 4);
		started(ShareRecommendActivity.class.getName());
		clickItem(menu, 5);
		started(MoreSettingActivity.class.getName());
		click(centre, R.id.modify_info_btn);
		started(PersonalInfoActivity.class.getName());

		// The name is changed on the server behind the screen's back, so the Refresh broadcast
		// must make the centre reload from the server.
		post("updateInfo", "sk", me.sk, "name", "小雅雅");
		centre.sendBroadcast(new Intent("Refresh"));
		waitFor(() -> "小雅雅".equals(text(centre, R.id.personal_center_user_name_tv)));
	}

	/** Drags the list by dy pixels a little at a time, as a finger does. */
	private static void drag(ListView list, int dy) {
		// Thirty steps of dy/30 pixels, with the looper settled between them, make the list
		// recycle row views as a real scroll would; a dy of 600 gives 20 pixels per step.
		for (int i = 0; i < 30; i++) {
			list.scrollListBy(dy / 30);
			settle();
		}
	}

	/**
	 * On a 130dp-high screen only a few rows fit, so dragging makes lower rows reuse the views of
	 * upper ones. The test checks that the badge, the tap target and the switch state follow the
	 * row and not the view.
	 */
	@Test
	@Config(qualifiers = "w360dp-h130dp")
	public void rowsScrolledIntoOtherRowsViewsKeepTheirOwnTapBadgeAndSwitch() throws Exception {
		// A comment posted by another account gives one menu row a badge, which must not show on a
		// row drawn into that row's recycled view.
		post("photo/addComment", "sk", signIn("13900000003").sk, "photoId", "1", "type", "20", "content", "好看");
		signIn("13900000001");
		PersonalCenterActivity centre = open(PersonalCenterActivity.class);
		waitFor(() -> text(centre, R.id.personal_center_user_name_tv).length() > 0);
		ListView menu = (ListView) centre.findViewById(R.id.listView);
		drag(menu, 600);
		// find returns the title view; its parent is the whole row, whose value view would carry a
		// badge as its background.
		View more = (View) find(menu, R.id.title_tv, "更多设置").getParent();
		assertNull(more.findViewById(R.id.value_tv).getBackground()); // no badge of 我的照片
		// The row is found by its title, so the tap reaches whichever view shows it after
		// scrolling.
		tap(menu, R.id.title_tv, "分享推荐");
		started(ShareRecommendActivity.class.getName());

		signIn("13900000002");
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		ListView list = (ListView) info.findViewById(R.id.listView);
		drag(list, 600);
		// At the bottom of the list the last child is the hide-distance row. Its switch is
		// flipped, scrolled away and back, and must return as set rather than as the reused view
		// held it.
		Switch hide = (Switch) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.switcher_hide_location);
		boolean hidden = !hide.isChecked();
		hide.performClick();
		drag(list, -600);
		drag(list, 600);
		hide = (Switch) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.switcher_hide_location);
		assertEquals(hidden, hide.isChecked());
	}

	// ---- editing my profile ----

	@Test
	public void editsNameOccupationSexHoroscopeAndHideDistanceThenSaves() throws Exception {
		User me = signIn("13900000002");
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		View save = ((HeaderBar) info.findViewById(R.id.header)).getRightBtn();
		assertEquals(View.GONE, save.getVisibility());
		ListView list = (ListView) info.findViewById(R.id.listView);

		clickItem(list, 2); // 昵称
		// The editor request carries the row's title, its current value and a maximum length of 10
		// for the name.
		Intent edit = started(ModifyInformationActivity.class.getName());
		assertEquals("昵称", edit.getStringExtra("title"));
		assertEquals("阿杰", edit.getStringExtra("content"));
		assertEquals(10, edit.getIntExtra("length", 0));
		// Running the real editor checks the whole round trip, and any change reveals the save
		// button that started hidden.
		reply(info, edit, modify(edit, "阿杰哥"));
		assertEquals(View.VISIBLE, save.getVisibility());

		clickItem(list, 6); // 职业
		edit = started(ModifyInformationActivity.class.getName());
		// A result holding only the content extra is enough for the screen to take the new
		// occupation.
		reply(info, edit, new Intent().putExtra("content", "摄影师"));

		((Switch) list.getChildAt(9).findViewById(R.id.switcher_hide_location)).performClick();
		// Picking sex and then horoscope from the wheel redraws the list each time; the checks
		// after this guard against the second redraw undoing the sex choice or the switch.
		clickItem(list, 5); // 性别
		choose(1);
		clickItem(list, 7); // 星座, after which the sex and the switch must still hold
		choose(0);
		assertEquals("女", text(list.getChildAt(5), R.id.value_tv));
		assertTrue(((Switch) list.getChildAt(9).findViewById(R.id.switcher_hide_location)).isChecked());

		save.performClick();
		// Saving answers asynchronously; the button hides again once the server accepts, and then
		// the list, the stored user and the server record must all agree.
		waitFor(() -> save.getVisibility() == View.GONE);
		assertEquals("修改成功", lastToast());
		settle();
		assertEquals("阿杰哥", text(list.getChildAt(2), R.id.value_tv));
		assertEquals("白羊座", text(list.getChildAt(7), R.id.value_tv));
		User stored = UserUtil.getUser(info);
		assertEquals("阿杰哥", stored.name);
		assertTrue(stored.hideDistance);
		JsonObject server = me(me.sk);
		assertEquals("阿杰哥", server.get("name").getAsString());
		assertEquals("摄影师", server.get("occupation").getAsString());
		assertEquals("20", server.get("sex").getAsString());
		assertEquals("白羊座", server.get("horoscope").getAsString());
		assertTrue(server.get("hideDistance").getAsBoolean());
	}

	@Test
	public void rowsKeepTheirOwnValueAndSwitchWhenRecycled() throws Exception {
		signIn("13900000002");
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		ListView list = (ListView) info.findViewById(R.id.listView);
		android.widget.ListAdapter adapter = list.getAdapter();
		// The switch row's view is handed back as convertView for a value row. getView must set
		// both visibilities again, since it cannot rely on a freshly inflated layout.
		View row = adapter.getView(9, null, list); // 隐藏距离: a switch, no value
		row = adapter.getView(2, row, list); // recycled as 昵称
		assertEquals(View.VISIBLE, row.findViewById(R.id.value_tv).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.switcher_hide_location).getVisibility());
	}

	@Test
	public void changesAvatarFromTheCameraAndCoverFromTheGallery() throws Exception {
		// Registers MediaScanner under the media store authority so scan calls made while saving
		// images return the file's own Uri.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		User me = signIn("13900000002");
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		ListView list = (ListView) info.findViewById(R.id.listView);

		clickItem(list, 1); // 头像
		pickSource(info, R.id.itme1_btn);
		// The camera intent names its output file in EXTRA_OUTPUT; the test writes the photo there
		// and replies with no data, as a camera app does.
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeImage(photo, 640, 480);
		reply(info, camera, null);
		// The crop works on the captured file, with aspectX 1 and JPEG output, and its output file
		// is written at 300 by 300 before the reply.
		Intent crop = nextStarted();
		assertEquals(photo, crop.getData());
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		assertEquals("JPEG", crop.getStringExtra("outputFormat"));
		writeImage((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 300, 300);
		reply(info, crop, null);
		// The upload finishes asynchronously; the avatar is done once the stored head image path
		// points into the backend's files area.
		waitFor(() -> UserUtil.getUser(info).headImagePath.startsWith(backend.url() + "/files/"));

		// An occupation edit is left unsaved while the cover changes, so the cover upload must
		// keep that pending edit and leave the save button visible.
		clickItem(list, 6); // 职业, edited but not yet saved while the cover changes
		reply(info, started(ModifyInformationActivity.class.getName()), new Intent().putExtra("content", "摄影师"));
		click(info, R.id.modify_cover_img_iv);
		pickSource(info, R.id.itme2_btn);
		Intent gallery = nextStarted();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery's answer is a file in the app's cache directory, returned as the result
		// data.
		Uri picked = Uri.fromFile(new File(info.getCacheDir(), "picked.jpg"));
		writeImage(picked, 1200, 800);
		reply(info, gallery, new Intent().setData(picked));
		crop = nextStarted();
		assertEquals(picked, crop.getData());
		// The cover crop asks for aspectX 2, where the avatar's asked for 1.
		assertEquals(2, crop.getIntExtra("aspectX", 0));
		writeImage((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 1000, 400);
		reply(info, crop, null);
		waitFor(() -> UserUtil.getUser(info).bannerImagePath.startsWith(backend.url() + "/files/"));
		settle();
		assertEquals("摄影师", text(list.getChildAt(6), R.id.value_tv));
		View save = ((HeaderBar) info.findViewById(R.id.header)).getRightBtn();
		assertEquals(View.VISIBLE, save.getVisibility());
		save.performClick();
		// The wait ends when the server shows the new occupation; after that both image paths on
		// the server must equal the stored ones.
		waitFor(() -> "摄影师".equals(me(me.sk).get("occupation").getAsString()));

		JsonObject server = me(me.sk);
		User stored = UserUtil.getUser(info);
		assertEquals(stored.headImagePath, server.get("headImagePath").getAsString());
		assertEquals(stored.bannerImagePath, server.get("bannerImagePath").getAsString());
	}

	@Test
	public void aStaleSessionIsNotShownAsHavingNoFollows() throws Exception {
		// Logging out on the server makes the stored sk useless, so the screen must go to login
		// and leave the empty-state label blank rather than claim there are no follows.
		post("logout", "sk", signIn("13900000002").sk); // e.g. logged out on another device
		MyFlowsActivity flows = open(MyFlowsActivity.class);
		started(LoginActivity.class.getName());
		settle();
		assertEquals("", text(flows, R.id.myFlowsEmpty));
	}

	// ---- another user's profile ----

	@Test
	public void showsAnotherUsersProfile() {
		// The user is built locally and passed as the User extra. The cover is checked through the
		// URL the image loader tagged on the view.
		User other = new User();
		other.userId = "10003";
		other.name = "林子";
		other.sex = "20";
		other.occupation = "学生";
		other.horoscope = "双鱼座";
		other.bannerImagePath = backend.url() + "/files/cover.jpg";
		UserInfoActivity screen = open(UserInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("User", other));
		assertEquals("林子", text(screen, R.id.header_title));
		assertEquals(other.bannerImagePath, screen.findViewById(R.id.moments_cover_iv).getTag(R.id.image_loader_url));
		assertEquals(View.GONE, screen.findViewById(R.id.modify_cover_img_iv).getVisibility());
		ListView rows = (ListView) screen.findViewById(R.id.lv_user_info);
		// Rows begin at child 1, so pair i is compared with child i + 1.
		String[][] expected = { { "ID", "10003" }, { "性别", "女" }, { "职业", "学生" }, { "星座", "双鱼座" } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], text(rows.getChildAt(i + 1), R.id.tv_title));
			assertEquals(expected[i][1], text(rows.getChildAt(i + 1), R.id.tv_value));
		}
		// the header's right button reports this user
		screen.findViewById(R.id.btn_right_text).performClick();
		assertEquals("10003", started(AccusationActivity.class.getName()).getStringExtra("userId"));
	}

	@Test
	public void theAlipayRowOpensTheBindingUntilItReturnsThenTheAccount() throws Exception {
		signIn("13900000003");
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		ListView rows = (ListView) info.findViewById(R.id.listView);
		// While no account is bound, row 8 opens the binding screen; once binding finishes and its
		// result comes back, the same row opens the account screen.
		clickItem(rows, 8);
		Intent binding = started(BindingActivity.class.getName());
		BindingActivity bind = open(BindingActivity.class, binding);
		((EditText) bind.findViewById(R.id.et_alipay_account)).setText("lin@example.com");
		((EditText) bind.findViewById(R.id.et_alipay_name)).setText("林子");
		bind.findViewById(R.id.btn_binding).performClick();
		waitFor(bind::isFinishing);
		reply(info, binding, null);
		clickItem(rows, 8);
		started(AlipayActivity.class.getName());
	}

	// ---- sale settings ----

	@Test
	public void setsPricesAndTryTalkStartsSellingAndStops() throws Exception {
		User me = signIn("13900000003");
		SaleSettingsActivity sale = open(SaleSettingsActivity.class);
		// This account starts with selling stopped and a text price of 1.00 per minute, shown with
		// two decimals.
		assertEquals("已停止出售", text(sale, R.id.tv_state));
		assertEquals("1.00元/分钟", text(sale, R.id.tv_text_chat_setting_price));

		click(sale, R.id.iv_text_chat_setting_edit);
		Intent edit = started(ModifyInformationActivity.class.getName());
		// The editor gets type 1 and the current price as content.
		assertEquals(1, edit.getIntExtra("type", 0));
		assertEquals("1.00", edit.getStringExtra("content"));
		reply(sale, edit, modify(edit, "0.05"));
		assertEquals("0.05元/分钟", text(sale, R.id.tv_text_chat_setting_price));
		// The request count is taken first to show that an out-of-range price is refused before
		// any request: 0.05 is below the 0.1 floor.
		int requests = backend.requestCount();
		click(sale, R.id.btn_sell);
		assertEquals("文字价格须在0.1～990000元之间", lastToast());

		setPrice(sale, R.id.iv_text_chat_setting_edit, "2.5");
		setPrice(sale, R.id.iv_chat_settings_edit, "3");
		// 990001 is one above the 990000 ceiling, so the video price fails while 2.5 and 3 pass,
		// and the request count stays unchanged.
		setPrice(sale, R.id.iv_video_settings_edit, "990001");
		click(sale, R.id.btn_sell);
		assertEquals("视频价格须在0.1～990000元之间", lastToast());
		assertEquals(requests, backend.requestCount());
		setPrice(sale, R.id.iv_video_settings_edit, "8");
		// Tapping the try-talk toggle must swap its image to the on drawable.
		click(sale, R.id.iv_sale_settings_off);
		ImageView tryTalk = (ImageView) sale.findViewById(R.id.iv_sale_settings_off);
		assertEquals(R.drawable.sale_settings_on, shadowOf(tryTalk.getDrawable()).getCreatedFromResId());

		// With all three prices in range the submit reaches the server and the screen finishes;
		// the server then reports both switches on and the prices as typed.
		click(sale, R.id.btn_sell);
		waitFor(sale::isFinishing);
		assertEquals("修改成功", lastToast());
		JsonObject server = me(me.sk);
		assertEquals("true", server.get("sellSwitch").getAsString());
		assertEquals("true", server.get("tryChatSwitch").getAsString());
		assertEquals("2.5", server.get("priceOfTextChat").getAsString());
		assertEquals("3", server.get("priceOfVoiceChat").getAsString());
		assertEquals("8", server.get("priceOfVideoChat").getAsString());
		assertEquals("true", UserUtil.getUser(sale).sellSwitch);

		// A new screen shows selling, and the same button now turns selling off on the server.
		SaleSettingsActivity again = open(SaleSettingsActivity.class);
		assertEquals("出售中", text(again, R.id.tv_state));
		click(again, R.id.btn_sell);
		waitFor(again::isFinishing);
		assertEquals("false", me(me.sk).get("sellSwitch").getAsString());
	}

	private static void setPrice(Activity sale, int editIcon, String price) {
		// Opens the price editor from the given icon and feeds back the price as the content
		// result, without running the editor.
		click(sale, editIcon);
		Intent edit = started(ModifyInformationActivity.class.getName());
		reply(sale, edit, new Intent().putExtra("content", price));
	}

	// ---- more settings ----

	@Test
	public void aboutFeedbackAndVersionUpdate() {
		// The about screen is run on the intent the settings screen started, and must show the app
		// name and version.
		MoreSettingActivity more = open(MoreSettingActivity.class);
		click(more, R.id.btn_about);
		AboutActivity about = open(AboutActivity.class, started(AboutActivity.class.getName()));
		assertEquals("SGJ", text(about, R.id.tv_app_name));
		assertEquals("版本 1.0", text(about, R.id.tv_version));
		// Feedback and version check answer only with toasts, read through lastToast.
		click(more, R.id.btn_report_us);
		assertEquals("意见反馈服务暂不可用", lastToast());
		click(more, R.id.btn_version_update);
		assertEquals("当前已经是最新版本", lastToast());
	}

	@Test
	public void changesThePasswordAfterTheServerRefusesAWrongOldOne() throws Exception {
		String mobile = "13800000055";
		// Registers a new account with the verification code the backend issued, and stores the
		// returned me object as the signed-in user.
		post("sendValicode", "mobile", mobile);
		JsonObject data = post("regist", "mobile", mobile, "password", "abc123", "valicode", backend.codeFor(mobile))
				.getAsJsonObject("data");
		String oldSk = store(data.getAsJsonObject("me")).sk;
		MoreSettingActivity more = open(MoreSettingActivity.class);
		click(more, R.id.btn_modify_pwd);
		ChangePasswordActivity screen = open(ChangePasswordActivity.class, started(ChangePasswordActivity.class.getName()));
		type(screen, R.id.et_old_password, "wrong1");
		type(screen, R.id.et_new_password, "xyz789");
		type(screen, R.id.et_new_password2, "xyz780");
		// Mismatched new passwords must be refused without a request, shown by the unchanged
		// count.
		int requests = backend.requestCount();
		click(screen, R.id.btn_submit);
		assertEquals("两次输入的密码不一致", lastToast());
		assertEquals(requests, backend.requestCount());

		type(screen, R.id.et_new_password2, "xyz789");
		click(screen, R.id.btn_submit);
		// Once the new passwords match, the server is asked and refuses the wrong old one, and the
		// screen stays open for another try.
		waitFor(() -> "原密码错误".equals(lastToast()));
		assertFalse(screen.isFinishing());

		type(screen, R.id.et_old_password, "abc123");
		click(screen, R.id.btn_submit);
		waitFor(screen::isFinishing);
		assertEquals("密码修改成功", lastToast());
		// Success stores a new sk, which works with me, and logging in with the new password gives
		// errorCode 0.
		String newSk = UserUtil.getUser(screen).sk;
		assertNotEquals(oldSk, newSk);
		assertEquals(mobile, me(newSk).get("mobile").getAsString());
		assertEquals(0, post("login", "mobile", mobile, "password", "xyz789").get("errorCode").getAsInt());
	}

	@Test
	public void logsOutOfChatAndServerAndReturnsToLogin() throws Exception {
		User me = signIn("13900000002");
		// Logs into chat with empty callbacks, so exiting can be checked to disconnect it.
		EMChatManager.getInstance().login("sgj13900000002", "hx13900000002", new EMCallBack() {
			public void onSuccess() {
			}

			public void onProgress(int progress, String status) {
			}

			public void onError(int code, String message) {
			}
		});
		MoreSettingActivity more = open(MoreSettingActivity.class);
		// Exit starts login, disconnects chat, clears the stored user and finishes at once. The
		// server logout may land later, so the test polls until the old sk gets errorCode 1200.
		click(more, R.id.btn_exit_sign);
		started(LoginActivity.class.getName());
		assertFalse(EMChatManager.getInstance().isConnected());
		assertNull(UserUtil.getUser(more));
		assertTrue(more.isFinishing());
		waitFor(() -> post("me", "sk", me.sk).get("errorCode").getAsInt() == 1200);
	}

	// ---- share ----

	@Test
	public void sharesMyReferralCodeThroughTheShareIntent() throws Exception {
		signIn("13900000001");
		ShareRecommendActivity share = open(ShareRecommendActivity.class);
		// The code shown is SG followed by this user's id, 10001.
		assertEquals("SG10001", text(share, R.id.share_code_tv));
		click(share, R.id.share_wx_friend_btn);
		// Each share button starts a system chooser wrapping an ACTION_SEND whose text contains
		// the code; only the chooser title differs between the buttons.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享给微信好友", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("SG10001"));
		click(share, R.id.share_wx_circle_btn);
		assertEquals("分享到朋友圈", nextStarted().getStringExtra(Intent.EXTRA_TITLE));
	}
}
