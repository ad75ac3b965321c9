package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NotebooksBoardActivityTest {
	static void makeNotebookFolder(Context context, String name) throws Exception {
		File file = ExternalStorage.getFile(context, name, "notebook.xml");
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	@Test
	public void listsNotebooksOfFolderAndOpensPicked() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		makeNotebookFolder(context, "Maths");
		makeNotebookFolder(context, "Physics");
		makeNotebookFolder(context, "Other/Hidden");
		ActivityController<NotebooksBoardActivity> controller = Robolectric.buildActivity(NotebooksBoardActivity.class).setup();
		ListView list = (ListView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		int physics = list.getAdapter().getItem(0).equals("Physics") ? 0 : 1;
		assertEquals("Physics", list.getAdapter().getItem(physics));
		list.performItemClick(null, physics, physics);
		ShadowLooper.idleMainLooper();
		SharedPreferences prefs = context.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
		assertEquals("", prefs.getString("NotebookOverview:path", null));
		assertEquals("Physics", prefs.getString("NotebookOverview:name", null));
		assertEquals("Physics", prefs.getString("NotebooksBoard:openedRecently1", null));
		assertEquals(NotebookOverviewActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
