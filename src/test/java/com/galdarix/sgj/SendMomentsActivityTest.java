/*
 * Exercises the moment compose screen against the backend: each test builds the screen, adds text,
 * a location or media, sends with btn_right_text and reads back the newest moment of user ME from
 * the server. Screens the compose screen starts, such as the location picker, album and video
 * recorder, are built by result from the started intent, driven, and their answer fed back either
 * with receiveResult or with back, which stops and restarts the compose screen as a real return
 * does. Pictures serves fixed file paths as the media store so the album has rows, and
 * Bimp.tempSelectBitmap is static state holding the picked photos across screens.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galdarix.sgj.bean.Photo;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.moments.utils.Bimp;
import com.galdarix.sgj.util.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import backend.Backend;

/** Posting a moment: text, photos, a video, a voice clip, a location. */
public class SendMomentsActivityTest extends BackendTest {
	/**
	 * The user id of the account logIn signs in with; newest reads this user's moments.
	 */
	private static final String ME = "10002";

	/**
	 * Runs before each test, so the compose screen finds a stored user and the backend sees every
	 * request as that user.
	 */
	@Before
	public void logIn() {
		User user = (User) call((c, l) -> RequestingServer.login(c, "13900000002", "abc123", l));
		UserUtil.saveUser(RuntimeEnvironment.getApplication(), user);
	}

	/** My newest moment, as my moments page loads it on moments_list_changed_action. */
	@SuppressWarnings("unchecked")
	private static Photo newest() {
		// Element 0 is taken as the newest, which holds only while the server lists newest first.
		return ((List<Photo>) call((c, l) -> RequestingServer.getUserPhotoList(c, ME, -1, false, l))).get(0);
	}

	/**
	 * Writes size zero bytes into the cache dir, replacing any file of that name; size 0 gives an
	 * empty file that a caller may fill itself.
	 */
	private static File file(String name, int size) throws IOException {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	/** Returns from the screen the compose screen started (which stopped it meanwhile). */
	private static void back(ActivityController<SendMomentsActivity> c, Intent started, int code, Intent data) {
		// The order matters: the screen is paused and stopped before the result arrives and
		// restarted and resumed after, as Android does around onActivityResult; idling the main
		// looper then runs any UI work the result posted.
		c.pause().stop();
		shadowOf(c.get()).receiveResult(started, code, data);
		c.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the intent starts, built for it, and its result after the action. */
	private static <T extends Activity> Intent result(Class<T> type, Intent started, Consumer<T> action) {
		// The started intent must target the expected class, and the screen is built from that
		// very intent so it sees the same extras.
		assertEquals(type.getName(), started.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, started).setup().get();
		action.accept(screen);
		// The action must end the screen with RESULT_OK, otherwise the returned intent would not
		// be a real answer.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultIntent();
	}

	/** How often the moments pages were told that the list changed. */
	private static long announced() {
		// Counts every such broadcast since the application was set up, so callers compare before
		// and after; a test that has sent nothing expects 0.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "moments_list_changed_action".equals(i.getAction())).count();
	}

	/** Sends the moment and returns it as my moments page then shows it first. */
	private static Photo send(SendMomentsActivity sma) {
		long before = announced();
		click(sma, R.id.btn_right_text);
		// Sending is asynchronous; the screen finishes only once the request has succeeded.
		waitFor(sma::isFinishing);
		assertEquals("发布成功", lastToast());
		// Exactly one broadcast per successful send.
		assertEquals(before + 1, announced());
		return newest();
	}

	@Test
	public void postsATextMomentWithAndWithoutALocation() {
		SendMomentsActivity sma = Robolectric.buildActivity(SendMomentsActivity.class).setup().get();
		click(sma, R.id.add_location_tv);
		Intent started = nextStarted();
		// The typed name has spaces around it; the checks below expect the trimmed name both on
		// the screen and in the stored moment.
		Intent picked = result(LocationSelectActivity.class, started, s -> {
			type(s, R.id.location_name_et, " 西湖 ");
			click(s, R.id.location_ok_btn);
		});
		// Delivered with receiveResult rather than back, so the compose screen is not cycled
		// through stop and restart here.
		shadowOf(sma).receiveResult(started, Activity.RESULT_OK, picked);
		assertEquals("西湖", ((TextView) sma.findViewById(R.id.add_location_tv)).getText().toString());
		type(sma, R.id.moment_comment_et, "今天天气不错");
		Photo moment = send(sma);
		assertEquals("今天天气不错", moment.content);
		assertEquals("西湖", moment.location);
		// A text-only moment carries no media records.
		assertTrue(moment.mPhotoRecords.isEmpty());

		// A location that is picked and then hidden again is not sent.
		sma = Robolectric.buildActivity(SendMomentsActivity.class).setup().get();
		click(sma, R.id.add_location_tv);
		// The earlier picked intent is reused, so no picker screen is built for this first pick.
		shadowOf(sma).receiveResult(nextStarted(), Activity.RESULT_OK, picked);
		click(sma, R.id.add_location_tv);
		started = nextStarted();
		// Hiding also returns RESULT_OK; its intent resets the label to the default text and the
		// moment then goes out with an empty location.
		Intent hidden = result(LocationSelectActivity.class, started, s -> click(s, R.id.location_hide_btn));
		shadowOf(sma).receiveResult(started, Activity.RESULT_OK, hidden);
		assertEquals("添加位置", ((TextView) sma.findViewById(R.id.add_location_tv)).getText().toString());
		type(sma, R.id.moment_comment_et, "没有位置");
		moment = send(sma);
		assertEquals("没有位置", moment.content);
		assertEquals("", moment.location);
	}

	/** The device's pictures as MediaStore lists them. */
	public static final class Pictures extends ContentProvider {
		/**
		 * Static and shared between tests, so each test that uses it clears it first; query reads
		 * it at call time.
		 */
		static final List<String> paths = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row carries only the path, in the first column of the caller's projection;
			// insert, update and delete change nothing.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void postsNinePhotosFromTheCameraAndTheAlbumAndRefusesATenth() throws IOException {
		List<String> pictures = Pictures.paths;
		pictures.clear();
		// Ten real 60x40 PNGs, one more than the nine a moment may hold, so a tenth can be picked
		// after one is unpicked.
		for (int i = 0; i < 10; i++) {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			pictures.add(f.getPath());
		}
		// Registered under MediaStore's authority so the album screen's queries reach Pictures.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		ActivityController<SendMomentsActivity> c = Robolectric.buildActivity(SendMomentsActivity.class).setup();
		SendMomentsActivity sma = c.get();

		click(sma, R.id.moments_photo_type_btn);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		// The camera choice starts ACTION_IMAGE_CAPTURE; back answers with a bitmap in the "data"
		// extra, which adds one photo to Bimp.tempSelectBitmap.
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		back(c, camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		assertEquals(1, Bimp.tempSelectBitmap.size());

		click(sma, R.id.moments_photo_type_btn);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent album = nextStarted();
		// With the camera photo already held, picks 0 to 7 reach nine and pick 8 is refused with
		// the limit toast; after pick 0 is dropped and pick 9 added, the list is the camera photo,
		// pictures 1 to 7 and picture 9, which is why index 8 holds pictures.get(9).
		Intent picked = result(MomentsAlbumActivity.class, album, a -> {
			GridView grid = (GridView) a.findViewById(R.id.album_gv);
			assertEquals(10, grid.getAdapter().getCount());
			for (int i = 0; i < 9; i++) {
				grid.performItemClick(null, i, i);
			}
			assertEquals("最多选择9张图片", lastToast());
			grid.performItemClick(null, 0, 0); // unpicked again
			grid.performItemClick(null, 9, 9);
			click(a, R.id.btn_right_text);
		});
		back(c, album, Activity.RESULT_OK, picked);
		assertEquals(9, ((GridView) sma.findViewById(R.id.photo_preview_gv)).getAdapter().getCount());
		assertEquals(pictures.get(9), Bimp.tempSelectBitmap.get(8).getImagePath());

		// With nine held, pressing the photo button again shows exactly one more toast, the limit
		// message.
		int toasts = ShadowToast.shownToastCount();
		click(sma, R.id.moments_photo_type_btn);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("最多选择9张图片", lastToast());

		type(sma, R.id.moment_comment_et, "九张");
		Photo moment = send(sma);
		// The server stores "10" for this photo moment; the video and voice tests expect "20" and
		// "30".
		assertEquals("10", moment.contentType);
		assertEquals("九张", moment.content);
		assertEquals(9, moment.mPhotoRecords.size());
		// Uploaded images come back with .jpg URLs although the album files are PNG.
		assertTrue(moment.mPhotoRecords.get(0).url.endsWith(".jpg"));
	}

	@Test
	public void postsAVideoRecordedOnTheRecordScreenAfterPlayingItBack() throws IOException {
		ActivityController<SendMomentsActivity> c = Robolectric.buildActivity(SendMomentsActivity.class).setup();
		SendMomentsActivity sma = c.get();
		click(sma, R.id.moments_video_type_btn);
		Intent record = nextStarted();
		// The record button toggles: the first click starts recording and relabels it, the second
		// stops and returns the file path.
		Intent recorded = result(MomentRecordVideoActivity.class, record, r -> {
			click(r, R.id.record_video_btn);
			assertEquals("停止录制", ((TextView) r.findViewById(R.id.record_video_btn)).getText().toString());
			click(r, R.id.record_video_btn);
		});
		String path = recorded.getStringExtra("video_file_path");
		assertTrue(path.endsWith(".mp4"));
		// Bytes are written into the returned path before the result is delivered, so the upload
		// has content.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[2048]); // what the camera would have written
		}
		back(c, record, Activity.RESULT_OK, recorded);

		// For a video, tapping the thumbnail starts the player screen on the local file instead of
		// playing in place.
		click(sma, R.id.video_thumbnail_iv);
		Intent play = nextStarted();
		assertEquals(MomentPlayVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(path, play.getStringExtra("video_file_path"));
		assertTrue(play.getBooleanExtra("is_local_file_key", false));

		Photo moment = send(sma);
		assertEquals("20", moment.contentType);
		assertEquals(1, moment.mPhotoRecords.size());
		assertTrue(moment.mPhotoRecords.get(0).url.endsWith(".mp4"));
	}

	@Test
	public void postsAVoiceClipAfterPlayingItBack() throws IOException {
		SendMomentsActivity sma = Robolectric.buildActivity(SendMomentsActivity.class).setup().get();
		File clip = file("clip.amr", 1024);
		// ShadowMediaPlayer needs media info registered for a data source before it can be
		// prepared; here a 3000 ms clip with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		sma.recordEnd(clip.getPath()); // what the record button reports when it is let go

		click(sma, R.id.video_thumbnail_iv);
		// For a voice clip the same thumbnail plays in place; the private mMediaPlayer field is
		// read to see that playback started.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(sma, "mMediaPlayer")).isPlaying());

		Photo moment = send(sma);
		assertEquals("30", moment.contentType);
		assertTrue(moment.mPhotoRecords.get(0).url.endsWith(".amr"));
	}

	@Test
	public void aDeletedVideoOrVoiceClipIsNotSentWithALaterTextMoment() throws IOException {
		SendMomentsActivity sma = Robolectric.buildActivity(SendMomentsActivity.class).setup().get();
		File video = file("deleted.mp4", 1024);
		click(sma, R.id.moments_video_type_btn);
		// The recorder screen is not built; a result naming the file is delivered straight to the
		// compose screen.
		shadowOf(sma).receiveResult(nextStarted(), Activity.RESULT_OK,
				new Intent().putExtra("video_file_path", video.getPath()));
		// Deleting removes the file from disk and hides the thumbnail.
		click(sma, R.id.iv_moments_send_video_del);
		assertFalse(video.exists());
		assertEquals(View.GONE, sma.findViewById(R.id.video_thumbnail_iv).getVisibility());

		File clip = file("deleted.amr", 1024);
		// The same delete button also removes a voice clip.
		sma.recordEnd(clip.getPath());
		click(sma, R.id.iv_moments_send_video_del);
		assertFalse(clip.exists());

		type(sma, R.id.moment_comment_et, "只有文字");
		Photo moment = send(sma);
		// With both media deleted, the send falls back to type "10" carrying only the text.
		assertEquals("10", moment.contentType);
		assertEquals("只有文字", moment.content);
	}

	@Test
	public void sendsOnlyTheKindThePreviewShows() throws IOException {
		// file() creates an empty file, which is then overwritten with a real PNG so the album can
		// decode it.
		File picture = file("one.png", 0);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Pictures.paths.clear();
		Pictures.paths.add(picture.getPath());
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);

		// A video, then an album photo that is removed again: the hidden video is not sent.
		ActivityController<SendMomentsActivity> c = Robolectric.buildActivity(SendMomentsActivity.class).setup();
		SendMomentsActivity sma = c.get();
		click(sma, R.id.moments_video_type_btn);
		back(c, nextStarted(), Activity.RESULT_OK,
				new Intent().putExtra("video_file_path", file("hidden.mp4", 1024).getPath()));
		// The video is still held when the album photo is picked, so the preview switches from the
		// video to photos.
		Intent album = openAlbum(sma);
		back(c, album, Activity.RESULT_OK, result(MomentsAlbumActivity.class, album, a -> {
			((GridView) a.findViewById(R.id.album_gv)).performItemClick(null, 0, 0);
			click(a, R.id.btn_right_text);
		}));
		GridView grid = (GridView) sma.findViewById(R.id.photo_preview_gv);
		// Deleting the only photo leaves nothing shown, so the send must go out as text even
		// though a video was attached earlier.
		grid.getChildAt(0).findViewById(R.id.iv_moments_send_img_del).performClick();
		// Lets the adapter's change run before its count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, grid.getAdapter().getCount());
		type(sma, R.id.moment_comment_et, "没有视频");
		assertEquals("10", send(sma).contentType);

		// A voice clip, then the album left without a pick: the clip shown is sent.
		c = Robolectric.buildActivity(SendMomentsActivity.class).setup();
		sma = c.get();
		sma.recordEnd(file("kept.amr", 1024).getPath());
		// A cancelled album with null data must leave the clip in view, and the clip is then sent
		// as type "30".
		back(c, openAlbum(sma), Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, sma.findViewById(R.id.video_thumbnail_iv).getVisibility());
		assertEquals("30", send(sma).contentType);
	}

	/**
	 * Opens the popup and chooses the album, returning the started intent without building the
	 * album screen.
	 */
	private static Intent openAlbum(SendMomentsActivity sma) {
		click(sma, R.id.moments_photo_type_btn);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_Photo).performClick();
		return nextStarted();
	}

	@Test
	public void sendingNothingChangesNothing() {
		SendMomentsActivity sma = Robolectric.buildActivity(SendMomentsActivity.class).setup().get();
		// With nothing typed or attached, sending makes no request, keeps the screen open and
		// sends no broadcast.
		int requests = backend.requestCount();
		click(sma, R.id.btn_right_text);
		assertEquals(requests, backend.requestCount());
		assertFalse(sma.isFinishing());
		assertEquals(0, announced());
	}

	@Test
	public void aFailedPostSaysSoAndStaysOpen() {
		SendMomentsActivity sma = Robolectric.buildActivity(SendMomentsActivity.class).setup().get();
		type(sma, R.id.moment_comment_et, "发不出去");
		// The port is kept so the finally block restarts the backend at the same address, even if
		// the wait fails, for the tests that follow.
		int port = backend.port();
		backend.stop();
		try {
			click(sma, R.id.btn_right_text);
			waitFor(() -> "发布失败，请重试".equals(lastToast()));
		} finally {
			backend = Backend.start(port);
		}
		// After the failure the screen stays open and the moment lists are not told of any change.
		assertFalse(sma.isFinishing());
		assertEquals(0, announced());
	}
}
