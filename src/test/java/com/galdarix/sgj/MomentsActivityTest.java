/*
 * Exercises a person's moments page and the screens it opens, creating every person through the
 * app's own RequestingServer calls. register asks for a verification code and signs up a fresh
 * numbered mobile, so later calls act as that newest user until logIn switches back. Most tests
 * set up data as one user, register a second to view as, then open the page and wait until it
 * shows rows or its empty view. Rows, comment lists and popups are read only after the main looper
 * has run. An in-process HTTP server checks that the media proxy fetches a url once and answers
 * byte ranges.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdarix.sgj.bean.Comment;
import com.galdarix.sgj.bean.Photo;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;
import com.galdarix.sgj.view.tag.FlowLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A person's moments page, its rows and the screens it opens, against the backend stand-in. */
@Config(qualifiers = "w360dp-h2000dp")
public class MomentsActivityTest extends BackendTest {
	/**
	 * Static, so registrations from every test in the class keep counting up and each one gets an
	 * unused mobile; the third call gives 13700000003.
	 */
	private static int users;
	/**
	 * The context under which logIn saves the user and from which the follow test reads the
	 * current session key.
	 */
	private final Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();

	/** Registers a new user, who is then the logged-in one. */
	private User register() {
		String mobile = String.format("1370000%04d", ++users);
		// The code has to be requested first, because regist passes the code the backend issued
		// for this mobile, read back through codeFor.
		call((a, l) -> RequestingServer.sendValicode(a, mobile, l));
		return (User) call((a, l) -> RequestingServer.regist(a, mobile, backend.codeFor(mobile), "abc123", "", l));
	}

	private void logIn(User user) {
		// Logs in over the API and saves the returned user, so later calls run as this user rather
		// than the last one registered.
		UserUtil.saveUser(ctx, (User) call((a, l) -> RequestingServer.login(a, user.mobile, "abc123", l)));
	}

	/** Posts a moment as the logged-in user. */
	private void postMoment(String type, String content, String... urls) {
		// The url varargs are copied into an ArrayList because addPhoto takes a list; with no urls
		// the list is empty.
		call((a, l) -> RequestingServer.addPhoto(a, type, content, "", new ArrayList<String>(Arrays.asList(urls)), false, l));
	}

	private String upload(String type, byte[] bytes) throws IOException {
		// The file suffix follows the type code: 10 gives .png, 20 gives .amr, and any other code
		// gives .mp4.
		File file = File.createTempFile("media", type.equals("10") ? ".png" : type.equals("20") ? ".amr" : ".mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		// Uploads the single file and returns the first url the call yields, as a string.
		return ((List<?>) call((a, l) -> RequestingServer.uploadFile(a, Collections.singletonList(file.getPath()), type, l))).get(0).toString();
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Compressed from a blank 40 by 20 bitmap, so the bytes form a valid PNG.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private MomentsActivity open(User owner) {
		MomentsActivity page = Robolectric.buildActivity(MomentsActivity.class,
				new Intent().putExtra("user_id", owner.userId)).setup().get();
		// Ready means more than one adapter item, since the header counts as one, or the empty
		// view showing. settle then lets the rows lay out.
		waitFor(() -> list(page).getAdapter().getCount() > 1 || page.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		settle();
		return page;
	}

	/** Lets the main looper run, layout passes included. */
	private static void settle() {
		// Advances the main looper by 100 ms of clock time, running any posted or delayed work
		// that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static ListView list(Activity page) {
		return (ListView) page.findViewById(R.id.moments_listview);
	}

	/** The i-th moment row on screen (after the header). */
	private static View row(Activity page, int i) {
		settle();
		// Child 0 is the header, so moment i is child 1 + i. Only rows laid out on screen are
		// children at all.
		return list(page).getChildAt(1 + i);
	}

	private static ListView comments(View row) {
		settle();
		return (ListView) row.findViewById(R.id.comment_listview);
	}

	/** Taps the row's comment button and then the popup's item. */
	private static void popup(View row, int item) {
		row.findViewById(R.id.moments_add_comment_btn).performClick();
		// The latest popup window is the one the comment button has just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(item).performClick();
		settle();
	}

	private void sendComment(Activity page, String content) {
		// The toast count is taken before sending, so an earlier success toast with the same text
		// cannot satisfy the wait.
		int toasts = ShadowToast.shownToastCount();
		type(page, R.id.et_sendmessage, content);
		click(page, R.id.btn_send);
		waitFor(() -> ShadowToast.shownToastCount() > toasts && "评论成功".equals(lastToast()));
	}

	private User me() {
		return (User) call((a, l) -> RequestingServer.getMyInfo(a, l));
	}

	@Test
	public void showsAPersonsHeaderAndMomentsPagedByPullingUp() {
		User owner = register();
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("name", "小北");
		info.put("tags", "摄影,旅行");
		// Runs as the owner, who is still the logged-in user at this point.
		call((a, l) -> RequestingServer.updateInfo(a, info, l));
		for (int i = 1; i <= 11; i++) postMoment("10", "动态" + i);
		// The second registration makes the viewer someone other than the owner, so the page is
		// shown as a visitor sees it.
		register();

		MomentsActivity page = open(owner);
		assertEquals("小北", text(page, R.id.tv_user_info_name));
		FlowLayout tags = (FlowLayout) page.findViewById(R.id.moments_lable_layout);
		assertEquals(2, tags.getChildCount());
		assertEquals("旅行", ((TextView) tags.getChildAt(1)).getText().toString());
		assertEquals("0", text(page, R.id.moments_follow_count_tv));
		assertEquals("0", text(page, R.id.moments_gift_tv));
		assertEquals("2.00金币/分钟", text(page, R.id.voice_price_tv));
		assertEquals(View.VISIBLE, page.findViewById(R.id.chat_layout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.send_moment_btn).getVisibility());
		// Eleven moments with pages of ten give ten rows plus the header, which is 11 items.
		assertEquals(11, list(page).getAdapter().getCount());
		// Moments are listed newest first.
		assertEquals("动态11", text(row(page, 0), R.id.moments_say_somethings_tv));

		// Called directly with no view to load the next page, whose single moment makes 12 items.
		page.onFooterRefresh(null);
		waitFor(() -> list(page).getAdapter().getCount() == 12);
	}

	@Test
	public void anEmptyPageSaysSoAndMyOwnPageMarksMyCommentsRead() {
		User owner = register();
		postMoment("10", "第一条");
		register();
		MomentsActivity other = open(owner);
		// The second user comments on the owner's only moment.
		popup(row(other, 0), R.id.comment_text_tv);
		sendComment(other, "你好");
		// The viewer's own page, and he has posted nothing.
		MomentsActivity empty = open(me());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
		assertEquals("暂无动态", text(empty, R.id.empty));

		// Back as the owner, the one comment counts as unread until he opens his own page.
		logIn(owner);
		assertEquals("1", me().photoFeedbackNotReadCount);
		open(owner);
		waitFor(() -> "0".equals(me().photoFeedbackNotReadCount));
	}

	@Test
	public void followsAndUnfollowsFromTheHeader() {
		User owner = register();
		register();
		MomentsActivity page = open(owner);
		click(page, R.id.moments_follow_btn);
		waitFor(() -> "已关注".equals(text(page, R.id.moments_follow_btn)));
		assertEquals("1", text(page, R.id.moments_follow_count_tv));
		// A freshly opened page reads the count from the server, so the follow was stored and not
		// only shown.
		assertEquals("1", text(open(owner), R.id.moments_follow_count_tv));

		click(page, R.id.moments_follow_btn);
		waitFor(() -> "关注".equals(text(page, R.id.moments_follow_btn)));
		assertEquals("0", text(page, R.id.moments_follow_count_tv));

		// A page whose user info could not load: its blank follow button does nothing.
		MomentsActivity unknown = Robolectric.buildActivity(MomentsActivity.class, new Intent().putExtra("user_id", "99999")).setup().get();
		// A user id the server does not know leads to this toast.
		waitFor(() -> "用户不存在".equals(lastToast()));
		int requests = backend.requestCount();
		click(unknown, R.id.moments_follow_btn);
		assertEquals(requests, backend.requestCount());

		// A follow the server refuses (the session was closed elsewhere) is not shown as done.
		post("logout", "sk", UserUtil.getUser(ctx).sk);
		// The session was logged out on the server, so this follow is refused. The wait is for the
		// button to be enabled again, after which it must still read as not followed.
		click(page, R.id.moments_follow_btn);
		waitFor(() -> page.findViewById(R.id.moments_follow_btn).isEnabled());
		assertEquals("关注", text(page, R.id.moments_follow_btn));
	}

	@Test
	public void likesAndUnlikesAMoment() {
		User owner = register();
		postMoment("10", "看日出");
		register();
		MomentsActivity page = open(owner);
		popup(row(page, 0), R.id.comment_like_tv);
		waitFor(() -> "点赞成功".equals(lastToast()));
		ListView likes = comments(row(page, 0));
		assertEquals(1, likes.getAdapter().getCount());
		// The like appears as one entry in the moment's comment list, whose words text is 1.
		assertEquals("1", text(likes.getChildAt(0), R.id.comment_words_tv));

		row(page, 0).findViewById(R.id.moments_add_comment_btn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The same popup item now offers to take the like back.
		assertEquals("取消赞", text(popup.getContentView(), R.id.comment_like_tv));
		popup.getContentView().findViewById(R.id.comment_like_tv).performClick();
		waitFor(() -> "已取消赞".equals(lastToast()));
		assertEquals(0, comments(row(page, 0)).getAdapter().getCount());
	}

	@Test
	public void commentsByTextAndRepliesButNotEmptyReplies() {
		User owner = register();
		postMoment("10", "新家");
		User viewer = register();
		MomentsActivity page = open(owner);
		popup(row(page, 0), R.id.comment_text_tv);
		assertEquals(View.VISIBLE, page.findViewById(R.id.input_layout).getVisibility());
		sendComment(page, "真漂亮");
		String name = viewer.name;
		// A text comment shows as the commenter's name, a spaced colon, then the content.
		assertEquals(name + " : 真漂亮", text(comments(row(page, 0)).getChildAt(0), R.id.comment_words_tv));

		// Tapping a comment starts a reply to its author, which shows in the input's hint.
		comments(row(page, 0)).getChildAt(0).findViewById(R.id.comment_words_tv).performClick();
		assertEquals("回复" + name + " :", ((TextView) page.findViewById(R.id.et_sendmessage)).getHint().toString());
		int requests = backend.requestCount();
		// Sending a reply with an empty input must make no request.
		click(page, R.id.btn_send);
		settle();
		assertEquals(requests, backend.requestCount());
		sendComment(page, "谢谢");
		// A reply adds @ and the replied-to name before the content.
		assertEquals(name + " : @" + name + ", 谢谢", text(comments(row(page, 0)).getChildAt(1), R.id.comment_words_tv));
	}

	@Test
	public void commentsByVoiceOnSomeoneElsesPage() throws IOException {
		User owner = register();
		postMoment("10", "听听这个");
		register();
		MomentsActivity page = open(owner);
		popup(row(page, 0), R.id.comment_voice_tv);
		View record = page.findViewById(R.id.moments_voice_type_btn);
		assertEquals(View.VISIBLE, record.getVisibility());
		// Pressing the record button starts a recording whose file appears under the cache's voice
		// directory, and the last file listed there is taken.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// the microphone: the recorder stand-in writes nothing, so the test writes the clip
		File[] clips = new File(page.getCacheDir(), "voice").listFiles();
		try (FileOutputStream out = new FileOutputStream(clips[clips.length - 1])) {
			out.write("#!AMR\n voice".getBytes());
		}
		// Releasing the button ends the recording and sends it as a comment.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> "评论成功".equals(lastToast()));

		View comment = comments(row(page, 0)).getChildAt(0);
		assertEquals(View.VISIBLE, comment.findViewById(R.id.comment_voice_iv).getVisibility());
		Comment voice = (Comment) comments(row(page, 0)).getAdapter().getItem(0);
		// A voice comment is stored as type 30, with the uploaded file's url as its content.
		assertEquals("30", voice.type);
		assertTrue(voice.content.startsWith(backend.url() + "/files/"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.chat_layout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.send_moment_btn).getVisibility());
	}

	@Test
	public void deletesMyCommentAndTheOwnerDeletesAny() {
		User owner = register();
		postMoment("10", "湖边");
		User first = register();
		// The first viewer comments directly through the API on the owner's first moment.
		call((a, l) -> RequestingServer.addComments(a, "20", "甲的评论", "" + firstPhotoId(owner), false, l));
		register();
		MomentsActivity page = open(owner);
		popup(row(page, 0), R.id.comment_text_tv);
		sendComment(page, "乙的评论");

		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		comments(row(page, 0)).getChildAt(0).findViewById(R.id.comment_words_tv).performLongClick();
		// A long press on someone else's comment opens no popup, so the latest popup is still the
		// earlier one.
		assertTrue(before == shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// A long press on the viewer's own comment opens the delete popup.
		comments(row(page, 0)).getChildAt(1).findViewById(R.id.comment_words_tv).performLongClick();
		PopupWindow delete = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotSame(before, delete);
		delete.getContentView().findViewById(R.id.tv_del_comments).performClick();
		waitFor(() -> comments(row(page, 0)).getAdapter().getCount() == 1);
		assertTrue(text(comments(row(page, 0)).getChildAt(0), R.id.comment_words_tv).endsWith("甲的评论"));

		// As the owner of the moment, the remaining comment by another user can be deleted as
		// well.
		logIn(owner);
		MomentsActivity mine = open(owner);
		comments(row(mine, 0)).getChildAt(0).findViewById(R.id.comment_words_tv).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_del_comments).performClick();
		waitFor(() -> comments(row(mine, 0)).getAdapter().getCount() == 0);
		assertEquals(0, comments(row(open(owner), 0)).getAdapter().getCount());
	}

	private int firstPhotoId(User owner) {
		// Fetches page 0 of the owner's photos and parses the first one's id as an int.
		List<?> photos = (List<?>) call((a, l) -> RequestingServer.getUserPhotoList(a, owner.userId, 0, false, l));
		return Integer.parseInt(((Photo) photos.get(0)).photoId);
	}

	@Test
	public void deletesMyMomentAfterConfirming() {
		User owner = register();
		postMoment("10", "要删的");
		MomentsActivity page = open(owner);
		// Deleting starts a confirmation activity and waits for its result.
		row(page, 0).findViewById(R.id.moments_delete_comment_btn).performClick();
		Intent confirm = nextStarted();
		assertEquals(AlertDialog.class.getName(), confirm.getComponent().getClassName());
		// Answering RESULT_OK with the position the request carried confirms the delete; -1 is
		// only the default for a missing extra.
		shadowOf(page).receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("position", confirm.getIntExtra("position", -1)));
		waitFor(() -> "删除成功".equals(lastToast()));
		// Only the header is left.
		assertEquals(1, list(page).getAdapter().getCount());
		assertEquals(View.VISIBLE, open(owner).findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void opensPhotosAndVideoAndPlaysVoice() throws IOException {
		User owner = register();
		String photo1 = upload("10", png()), photo2 = upload("10", png());
		String video = upload("30", "video".getBytes()), voice = upload("20", "#!AMR\n".getBytes());
		postMoment("10", "两张照片", photo1, photo2);
		postMoment("20", "", video);
		postMoment("30", "", voice);
		register();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every source reports a 1000 ms duration and a 3000 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 3000)); // slow to load
		// Keeps each created player's shadow so the first one can be inspected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MomentsActivity page = open(owner);

		// Moments are listed newest first, so row 0 is the voice moment, row 1 the video and row 2
		// the photos.
		View voiceBtn = row(page, 0).findViewById(R.id.moments_voice_btn);
		long tapped = SystemClock.uptimeMillis();
		voiceBtn.performClick();
		assertEquals(tapped, SystemClock.uptimeMillis()); // the screen is not held up while it loads
		// The player is given the proxy's url for the voice file, not the file url itself.
		String proxied = SGJApplication.getProxy(page).getProxyUrl(voice);
		assertEquals(DataSource.toDataSource(proxied), players.get(0).getDataSource());
		// Advancing 3000 ms covers the preparation delay, after which the player must have
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		row(page, 1).findViewById(R.id.moments_video_view).performClick();
		Intent play = nextStarted();
		assertEquals(video, play.getStringExtra("video_file_path"));
		VideoView videoView = (VideoView) Robolectric.buildActivity(MomentPlayVideoActivity.class, play).setup().get()
				.findViewById(R.id.moment_video_view);
		assertEquals(SGJApplication.getProxy(page).getProxyUrl(video), shadowOf(videoView).getVideoPath());

		GridView grid = (GridView) row(page, 2).findViewById(R.id.moments_photo_list_gv);
		// Clicks the second photo, at position 1, so the detail screen must open on page 1 and
		// show 2/2.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent photos = nextStarted();
		Activity detail = Robolectric.buildActivity(MomentsPhotosDetialActivity.class, photos).setup().get();
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.photos_vp)).getCurrentItem());
		assertEquals("2/2", text(detail, R.id.photo_index_tv));
	}

	@Test
	public void theMediaProxyFetchesEachUrlOnceAndServesRanges() throws Exception {
		int[] hits = new int[1];
		// Port 0 lets the system choose a free port. The handler counts hits and always sends the
		// same ten bytes.
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/clip.amr", ex -> {
			hits[0]++;
			ex.sendResponseHeaders(200, 10);
			ex.getResponseBody().write("0123456789".getBytes());
			ex.close();
		});
		origin.start();
		try {
			String proxied = SGJApplication.getProxy(ctx).getProxyUrl("http://127.0.0.1:" + origin.getAddress().getPort() + "/clip.amr");
			assertEquals("0123456789", read(proxied, null));
			// A range from byte 3 returns the last seven bytes with status 206.
			assertEquals("3456789", read(proxied, "bytes=3-"));
			assertEquals("0123456789", read(proxied, null));
			// Three reads and one origin hit: the range and the repeat were both served from the
			// first fetch.
			assertEquals(1, hits[0]);
		} finally {
			origin.stop(0);
		}
	}

	private static String read(String url, String range) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) c.setRequestProperty("Range", range);
		// A read without a range expects 200, and one with a range expects 206.
		assertEquals(range == null ? 200 : 206, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes());
	}

	@Test
	public void changesMyCoverThroughCameraOrGalleryAndCrop() throws IOException {
		User owner = register();
		MomentsActivity page = open(owner);
		click(page, R.id.moments_cover_iv);
		Intent select = nextStarted();
		// Type 0 is the selector that the cover click starts, and answering value 1 leads to the
		// gallery pick.
		assertEquals(0, select.getIntExtra("type", -1));
		shadowOf(page).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("value", "1"));
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = File.createTempFile("cover", ".png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(png());
		}
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = nextStarted();
		assertEquals("JPEG", crop.getStringExtra("outputFormat"));
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop's output uri names the file the result is read from, so the test writes a PNG
		// there before returning RESULT_OK with no data.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(png());
		}
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> "修改成功".equals(lastToast()));
		assertTrue(me().bannerImagePath.startsWith(backend.url() + "/files/"));
	}

	@Test
	public void onMyPageEditsTagsSharesAndOpensPosting() {
		User owner = register();
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("tags", "猫,咖啡");
		call((a, l) -> RequestingServer.updateInfo(a, info, l));
		MomentsActivity page = open(owner);
		FlowLayout tags = (FlowLayout) page.findViewById(R.id.moments_lable_layout);

		click(page, R.id.add_tags_iv);
		Intent edit = nextStarted();
		// The editor receives the current tags in order.
		assertArrayEquals(new String[] { "猫", "咖啡" }, edit.getStringArrayExtra("tags_key"));
		Activity editor = Robolectric.buildActivity(EditTagsActivity.class, edit).setup().get();
		FlowLayout chips = (FlowLayout) editor.findViewById(R.id.tags_layout);
		// Tapping the first chip must drop 猫, since only 咖啡 and 跑步 are saved.
		chips.getChildAt(0).performClick();
		click(editor, R.id.add_tag_btn);
		// An empty input is refused, and so is a tag already in the list.
		assertEquals("请输入标签", lastToast());
		type(editor, R.id.tag_et, "咖啡");
		click(editor, R.id.add_tag_btn);
		assertEquals("标签已存在", lastToast());
		type(editor, R.id.tag_et, "跑步");
		click(editor, R.id.add_tag_btn);
		// Saving sends the tags to the server and closes the editor.
		click(editor, R.id.btn_right_text);
		waitFor(editor::isFinishing);
		assertArrayEquals(new String[] { "咖啡", "跑步" }, me().tags);
		waitFor(() -> tags.getChildCount() == 2 && "跑步".equals(((TextView) tags.getChildAt(1)).getText().toString()));

		// On one's own page the follow button opens sharing instead of following.
		click(page, R.id.moments_follow_btn);
		assertEquals(ShareRecommendActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(page, R.id.send_moment_btn);
		assertEquals(SendMomentsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
