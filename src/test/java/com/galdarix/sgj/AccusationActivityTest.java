/*
 * Drives the report screen for user 10002 as a signed-in account and checks the six report types,
 * laid out three per row. Submitting opens a confirmation through AlertDialog, and a confirmed
 * report finishes the screen with a message. A missing type or blank content is refused, and a
 * cancelled confirmation sends no request.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Reporting another user: who, the report types, the content, the confirmation. */
public class AccusationActivityTest extends SignedInTest {

	private Activity open() {
		logIn("13900000003");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccusationActivity.class).putExtra("userId", "10002");
		Activity screen = Robolectric.buildActivity(AccusationActivity.class, intent).setup().get();
		TableLayout types = (TableLayout) screen.findViewById(R.id.accusationTypeTab);
		// Two rows mean the types list has arrived, and the name means the reported user's info
		// has; both come from HTTP replies.
		waitFor(() -> types.getChildCount() == 2 && "阿杰".equals(text(screen, R.id.accusationUserName)));
		return screen;
	}

	private static CheckBox box(Activity screen, int index) {
		TableLayout types = (TableLayout) screen.findViewById(R.id.accusationTypeTab);
		// Types fill rows of three, so index 5 is row 1, column 2.
		return (CheckBox) ((TableRow) types.getChildAt(index / 3)).getChildAt(index % 3);
	}

	/** The next screen the app started. */
	private static Intent started() {
		// Each call takes the intent off the app's queue of started activities, so a second call
		// returns the next one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The message that AlertDialog.showMsg opened its dialog screen with. */
	private static String shownMessage() {
		return started().getStringExtra("msg");
	}

	@Test
	public void reportsTheUserAfterConfirmationAndCloses() {
		Activity screen = open();
		assertEquals("色情低俗", box(screen, 0).getText().toString());
		assertEquals("其他", box(screen, 5).getText().toString());

		box(screen, 1).setChecked(true);
		box(screen, 2).setChecked(true);
		type(screen, R.id.accusationContent, "发骚扰信息");
		click(screen, R.id.accusationSubmit);
		Intent confirm = started();
		assertEquals(AlertDialog.class.getName(), confirm.getComponent().getClassName());
		assertEquals("您确定要举报该用户吗？", confirm.getStringExtra("msg"));
		assertTrue(confirm.getBooleanExtra("cancel", false));

		// Answering the dialog with RESULT_OK is how the screen learns the report was confirmed.
		shadowOf(screen).receiveResult(confirm, Activity.RESULT_OK, null);
		waitFor(screen::isFinishing);
		assertEquals("您的举报，我们将尽快处理", shownMessage());
	}

	@Test
	public void refusesAReportWithoutTypeOrContentAndSendsNothingWhenCancelled() {
		Activity screen = open();
		// Counts backend requests so far, so the end can show that no report was sent.
		int requests = backend.requestCount();
		click(screen, R.id.accusationSubmit);
		assertEquals("请选择举报类型", shownMessage());
		box(screen, 0).setChecked(true);
		type(screen, R.id.accusationContent, "   ");
		click(screen, R.id.accusationSubmit);
		assertEquals("请输入举报内容", shownMessage());

		type(screen, R.id.accusationContent, "广告");
		click(screen, R.id.accusationSubmit);
		shadowOf(screen).receiveResult(started(), Activity.RESULT_CANCELED, null);
		assertFalse(screen.isFinishing());
		assertEquals(requests, backend.requestCount());
	}
}
