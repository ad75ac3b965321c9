package com.cydario.lecturenotes;

/**
 * LectureNotes settings in the dark theme (the theme is set in the manifest).
 */
public class LectureNotesPrefsDark extends LectureNotesPrefs {
}
