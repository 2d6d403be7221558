/*
 * Robolectric tests of ColumnGridLayoutManager's span count, built with 3 spans, under fixed
 * screen qualifiers. At 1920 by 1080 mdpi in landscape, a portrait column is 1080 / 3 = 360 pixels
 * wide, 1920 / 360 is about 5.3, and the tests expect 5; in portrait the count stays 3. layOut
 * idles the main looper so the pending layout pass gives the view its width.
 */
package did.chicapps.cnco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final RecyclerView view = new RecyclerView(activity);
	private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);

	private void layOut() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void landscapeTakesTheCountClosestToThePortraitColumnWidth() {
		activity.setContentView(view);
		layOut();
		view.setLayoutManager(manager);
		assertEquals(1920, view.getWidth());
		assertEquals(5, manager.getSpanCount());

		// Detaching and attaching the same manager again is expected to keep 5, not to start over
		// from 3.
		view.setLayoutManager(null);
		view.setLayoutManager(manager);
		assertEquals(5, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void aViewStillZeroWideIsRecountedAfterItsLayout() {
		view.setLayoutManager(manager);
		activity.setContentView(view);
		// The view has not been laid out and is still zero wide, so the count is the 3 given at
		// construction.
		assertEquals(3, manager.getSpanCount());
		layOut();
		assertEquals(5, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
	public void portraitKeepsTheCount() {
		activity.setContentView(view);
		layOut();
		view.setLayoutManager(manager);
		assertEquals(3, manager.getSpanCount());
	}
	
}
