/*
 * Loads the activity class by reflection, drives its menu items and then renders its window
 * offscreen to a PNG file.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

// Starts the app under Robolectric (the host here): builds the launcher, or the activity named by
// -Dactivity=ClassName, through its lifecycle and saves a PNG of its window to target/<ClassName>.png.
// -Dmenu=id1,id2,... clicks those options-menu items (R.id names) first, e.g. notebooksboard_new_quick_notebook.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "NotebooksBoardActivity");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName("com.cydario.lecturenotes." + name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
		ShadowLooper.idleMainLooper();
		// Splitting the empty default gives one empty string, which the check below skips.
		for (String item : System.getProperty("menu", "").split(",")) {
			if (item.isEmpty()) continue;
			// The R.id field is looked up by name and read statically; an unknown name throws
			// NoSuchFieldException.
			shadowOf(controller.get()).clickMenuItem(R.id.class.getField(item).getInt(null));
			ShadowLooper.idleMainLooper();
		}
		View decor = controller.get().getWindow().getDecorView();
		// The exact 480 by 800 measure and layout make the drawn view match the bitmap's size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The screenshotDir property overrides the target directory.
		File file = new File(System.getProperty("screenshotDir", "target"), name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		controller.pause().stop().destroy();
	}
}
