/*
 * Converts the character-style spans of an Android Editable into a flat list of plain records,
 * edits and simplifies that list, stores it as one text line per record, and turns records back
 * into spans. Records are read from spans, cut out of a character range by the clear methods,
 * merged or dropped by cleanUpCompactCharacterStyles, and moved to and from a file through
 * toString and fromString. They go back onto text either through this app's span classes or as
 * standard platform spans only, and one method reads the size factor in effect at a position. The
 * list methods return null rather than an empty list, and cleanUpCompactCharacterStyles changes
 * the record objects it is given.
 */
package com.cydario.lecturenotes;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A mutable record of one span: its kind as a lower-case name, a text value, a character range and
 * its Spanned boundary flags. The static methods below do all the work and read and change these
 * fields directly.
 */
public class CompactCharacterStyle {
    /**
     * Switch for the debug logging in cleanUpCompactCharacterStyles; while it is false, those
     * Log.d calls never run.
     */
    private static final boolean log = false;
    private static final String TAG = "LectureNotes";

    /**
     * Kind name such as "typeface", "style", "styleset", "stylexor", "absolutesize",
     * "relativesize", "foregroundcolor", "subscript", "superscript", "underline" or
     * "underlinexor". cleanUpCompactCharacterStyles overwrites it with "removed" to mark a record
     * for dropping, a name that neither apply method nor the size lookup matches.
     */
    private String characterStyle;
    /**
     * Kind-specific text: a font family name for typeface, a Typeface style bitmask in decimal for
     * the style kinds, a whole size for absolutesize, a float factor for relativesize, a color int
     * for foregroundcolor, and "0" for kinds without data. It must not contain a space, because
     * fromString splits fields on spaces.
     */
    private String value;
    /**
     * Character offsets into the text, start never above end because the constructor orders them;
     * applyStandardCompactCharacterStyles treats end as exclusive in its per-character loops.
     */
    private int start;
    private int end;
    /**
     * Span flags as given to setSpan; only the four point rules survive writing to a file, since
     * boundariesToFlag turns any other value into 0.
     */
    private int boundaries;

    /**
     * Swaps the offsets when they come in reverse, so a record built from (7, 3) covers 3 to 7;
     * the other arguments are stored as given.
     */
    public CompactCharacterStyle(String characterStyle, String value, int start, int end, int boundaries) {
        this.characterStyle = characterStyle;
        this.value = value;
        this.start = Math.min(start, end);
        this.end = Math.max(start, end);
        this.boundaries = boundaries;
    }

    /**
     * Parses one line in the toString format: kind, value, start, end and an optional boundary
     * code, separated by one or more spaces. Non-numeric offsets or code throw
     * NumberFormatException, and a line with fewer than four fields, an empty line included,
     * reaches substring with an index of -1 and throws StringIndexOutOfBoundsException.
     */
    public static CompactCharacterStyle fromString(String compactCharacterStyleString) throws NumberFormatException {
        String characterStyle;
        String value;
        int start, end;
        // Used when the line has no fifth field, so a four-field line loads as inclusive at both
        // ends; an explicit code of 0 instead gives SPAN_EXCLUSIVE_EXCLUSIVE.
        int boundaries = Spanned.SPAN_INCLUSIVE_INCLUSIVE;

        // Drops leading spaces so the first field does not come out empty.
        compactCharacterStyleString = compactCharacterStyleString.replaceAll("^ +", "");
        // Collapsing runs of spaces keeps every separator to one character, and the appended space
        // means each field, the last one included, is followed by a space that indexOf can find.
        // Example: "style  1 3 7" becomes "style 1 3 7 ".
        compactCharacterStyleString = compactCharacterStyleString.replaceAll(" +", " ") + " ";
        int position = compactCharacterStyleString.indexOf(" ");
        characterStyle = compactCharacterStyleString.substring(0, position);
        compactCharacterStyleString = compactCharacterStyleString.substring(position + 1);
        position = compactCharacterStyleString.indexOf(" ");
        value = compactCharacterStyleString.substring(0, position);
        compactCharacterStyleString = compactCharacterStyleString.substring(position + 1);
        position = compactCharacterStyleString.indexOf(" ");
        // Offsets may appear in either order in the file, since the constructor sorts them.
        start = Integer.parseInt(compactCharacterStyleString.substring(0, position));
        compactCharacterStyleString = compactCharacterStyleString.substring(position + 1);
        position = compactCharacterStyleString.indexOf(" ");
        end = Integer.parseInt(compactCharacterStyleString.substring(0, position));
        compactCharacterStyleString = compactCharacterStyleString.substring(position + 1);
        position = compactCharacterStyleString.indexOf(" ");
        // After the end field the rest is either empty, so indexOf gives -1 and the default stays,
        // or holds the code followed by a space; anything after the code is ignored.
        if (position != -1) {
            boundaries = flagToBoundaries(Integer.parseInt(compactCharacterStyleString.substring(0, position)));
        }
        return new CompactCharacterStyle(characterStyle, value, start, end, boundaries);
    }

    @Override
    public String toString() {
        // Writes the five fields in the order fromString reads them, with the boundaries reduced
        // to the 0 to 3 code of boundariesToFlag. Example: a bold StyleSpan over 3..7 with
        // SPAN_INCLUSIVE_EXCLUSIVE becomes "style 1 3 7 2".
        return characterStyle + " " + value + " " + start + " " + end + " " +
                boundariesToFlag(boundaries);
    }

    /**
     * Keeps an end inclusive only when it is inclusive in both inputs. In the code bit 1 stands
     * for an inclusive end and bit 2 for an inclusive start, so the AND works end by end:
     * SPAN_INCLUSIVE_INCLUSIVE (3) with SPAN_EXCLUSIVE_INCLUSIVE (1) gives 1, which maps back to
     * SPAN_EXCLUSIVE_INCLUSIVE.
     */
    private static int minimalBoundaries(int boundaries1, int boundaries2) {
        return flagToBoundaries(boundariesToFlag(boundaries1) & boundariesToFlag(boundaries2));
    }

    /**
     * Snapshots the CharacterStyle spans of the whole text into records, keeping the order
     * getSpans returns and the raw span flags. Only the span classes tested below are recorded.
     * Returns null when no span qualifies.
     */
    public static List<CompactCharacterStyle> getCompactCharacterStyles(Editable editable, boolean omitEmpty) {
        ArrayList<CompactCharacterStyle> compactCharacterStyles = new ArrayList<CompactCharacterStyle>();
        int editLength = editable.length();
        String characterStyle;
        String value;
        int start, end;
        int boundaries;

        // Get all character style spans
        CharacterStyle[] spans = editable.getSpans(0, editLength, CharacterStyle.class);

        for (CharacterStyle span : spans) {
            start = editable.getSpanStart(span);
            end = editable.getSpanEnd(span);
            // With omitEmpty, spans whose start equals their end are left out; otherwise they
            // become zero-length records.
            if (omitEmpty && start == end) continue;

            Class<?> cls = span.getClass();
            // getSpanFlags can return bits beyond the point rule; they are stored as they are
            // here, and toString later turns such a value into code 0.
            boundaries = editable.getSpanFlags(span);

            // Classes are compared with equals rather than instanceof, so a subclass of a tested
            // class does not fall into its parent's branch and is recorded only if it has a branch
            // of its own.
            if (cls.equals(TypefaceSpan.class)) {
                TypefaceSpan typefaceSpan = (TypefaceSpan) span;

                characterStyle = "typeface";
                value = typefaceSpan.getFamily();

            } else if (cls.equals(TypefaceSpanSet.class)) {
                TypefaceSpanSet typefaceSpanSet = (TypefaceSpanSet) span;

                // Both TypefaceSpan and TypefaceSpanSet are saved as "typeface", so which one it
                // was is not kept: applyCompactCharacterStyles rebuilds every typeface record as a
                // TypefaceSpanSet.
                characterStyle = "typeface";
                value = typefaceSpanSet.getFamily();

            } else if (cls.equals(StyleSpan.class)) {
                StyleSpan styleSpan = (StyleSpan) span;

                characterStyle = "style";
                value = Integer.toString(styleSpan.getStyle());

            } else if (cls.equals(StyleSpanSet.class)) {
                StyleSpanSet styleSpanSet = (StyleSpanSet) span;

                // StyleSpanSet and StyleSpanXor get kinds of their own because the other methods
                // treat them differently from "style": applyStandardCompactCharacterStyles
                // overwrites bits for styleset and flips them for stylexor.
                characterStyle = "styleset";
                value = Integer.toString(styleSpanSet.getStyle());

            } else if (cls.equals(StyleSpanXor.class)) {
                StyleSpanXor styleSpanXor = (StyleSpanXor) span;

                characterStyle = "stylexor";
                value = Integer.toString(styleSpanXor.getStyle());

            } else if (cls.equals(AbsoluteSizeSpan.class)) {
                AbsoluteSizeSpan absoluteSizeSpan = (AbsoluteSizeSpan) span;

                characterStyle = "absolutesize";
                value = Integer.toString(absoluteSizeSpan.getSize());

            } else if (cls.equals(RelativeSizeSpan.class)) {
                RelativeSizeSpan relativeSizeSpan = (RelativeSizeSpan) span;

                characterStyle = "relativesize";
                // The factor is saved as Float.toString text, which Float.parseFloat reads back in
                // the apply and size methods.
                value = Float.toString(relativeSizeSpan.getSizeChange());

            } else if (cls.equals(ForegroundColorSpan.class)) {
                ForegroundColorSpan foregroundColorSpan = (ForegroundColorSpan) span;

                characterStyle = "foregroundcolor";
                value = Integer.toString(foregroundColorSpan.getForegroundColor());

            } else if (cls.equals(SubscriptSpan.class)) {
                // Subscript, superscript and both underline kinds carry no data, so "0" only fills
                // the value field of the text format.
                characterStyle = "subscript";
                value = "0";

            } else if (cls.equals(SuperscriptSpan.class)) {
                characterStyle = "superscript";
                value = "0";

            } else if (cls.equals(UnderlineSpan.class)) {
                characterStyle = "underline";
                value = "0";

            } else if (cls.equals(UnderlineSpanXor.class)) {
                characterStyle = "underlinexor";
                value = "0";

            } else {
                // Any other CharacterStyle class is not recorded and so does not survive a save
                // and reload.
                continue;
            }

            compactCharacterStyles.add(new CompactCharacterStyle(characterStyle, value,
                    start, end, boundaries));
        }
        // Callers get null, not an empty list, when nothing was recorded.
        return (compactCharacterStyles.size() > 0) ? compactCharacterStyles : null;
    }

    /**
     * Removes typeface records from the range rangeStart..rangeEnd and passes every other record
     * through. An overlapping typeface record is replaced by up to two pieces, the part before
     * rangeStart and the part after rangeEnd. Example: typeface 2..10 with range 4..6 gives 2..4
     * as SPAN_INCLUSIVE_EXCLUSIVE and 6..10 as SPAN_EXCLUSIVE_INCLUSIVE, so neither piece grows
     * into the cleared range; a record strictly inside the range yields nothing. Returns null if
     * the result is empty.
     */
    public static List<CompactCharacterStyle> clearFamiliesCompactCharacterStyles(
            List<CompactCharacterStyle> compactCharacterStyles,
            int rangeStart, int rangeEnd, boolean omitEmpty) {

        ArrayList<CompactCharacterStyle> resultCompactCharacterStyles = new ArrayList<CompactCharacterStyle>();

        if (compactCharacterStyles != null && compactCharacterStyles.size() > 0) {
            for (CompactCharacterStyle compactCharacterStyle : compactCharacterStyles) {
                // Touching counts as overlap: a record ending exactly at rangeStart or starting
                // exactly at rangeEnd enters this branch and is reissued with new boundary flags,
                // though its extent stays the same.
                if (compactCharacterStyle.characterStyle.equals("typeface") &&
                        rangeEnd >= compactCharacterStyle.start && rangeStart <= compactCharacterStyle.end) {

                    // Left piece from the record's start to rangeStart; under omitEmpty it is
                    // skipped when it would be empty because the record starts exactly at
                    // rangeStart.
                    if (compactCharacterStyle.start <= rangeStart &&
                            (!omitEmpty || compactCharacterStyle.start != rangeStart))
                        resultCompactCharacterStyles.add(new CompactCharacterStyle(
                                compactCharacterStyle.characterStyle,
                                compactCharacterStyle.value,
                                compactCharacterStyle.start,
                                rangeStart,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE));

                    // Right piece from rangeEnd to the record's end, under the same empty-piece
                    // rule.
                    if (rangeEnd <= compactCharacterStyle.end &&
                            (!omitEmpty || rangeEnd != compactCharacterStyle.end))
                        resultCompactCharacterStyles.add(new CompactCharacterStyle(
                                compactCharacterStyle.characterStyle,
                                compactCharacterStyle.value,
                                rangeEnd,
                                compactCharacterStyle.end,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE));

                } else {
                    // Records outside the filter or the range are added as the same objects, so
                    // later changes to them, such as those cleanUpCompactCharacterStyles makes,
                    // show in both lists.
                    resultCompactCharacterStyles.add(compactCharacterStyle);
                }
            }
        }
        return (resultCompactCharacterStyles.size() > 0) ? resultCompactCharacterStyles : null;
    }

    /**
     * Same cutting as clearFamiliesCompactCharacterStyles, but for every kind except "typeface":
     * style kinds, sizes, color, sub- and superscript and underlines are split around
     * rangeStart..rangeEnd while typeface records pass through.
     */
    public static List<CompactCharacterStyle> clearStylesCompactCharacterStyles(
            List<CompactCharacterStyle> compactCharacterStyles,
            int rangeStart, int rangeEnd, boolean omitEmpty) {

        ArrayList<CompactCharacterStyle> resultCompactCharacterStyles = new ArrayList<CompactCharacterStyle>();

        if (compactCharacterStyles != null && compactCharacterStyles.size() > 0) {
            for (CompactCharacterStyle compactCharacterStyle : compactCharacterStyles) {
                if (!compactCharacterStyle.characterStyle.equals("typeface") &&
                        rangeEnd >= compactCharacterStyle.start && rangeStart <= compactCharacterStyle.end) {

                    if (compactCharacterStyle.start <= rangeStart &&
                            (!omitEmpty || compactCharacterStyle.start != rangeStart))
                        resultCompactCharacterStyles.add(new CompactCharacterStyle(
                                compactCharacterStyle.characterStyle,
                                compactCharacterStyle.value,
                                compactCharacterStyle.start,
                                rangeStart,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE));

                    if (rangeEnd <= compactCharacterStyle.end &&
                            (!omitEmpty || rangeEnd != compactCharacterStyle.end))
                        resultCompactCharacterStyles.add(new CompactCharacterStyle(
                                compactCharacterStyle.characterStyle,
                                compactCharacterStyle.value,
                                rangeEnd,
                                compactCharacterStyle.end,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE));

                } else {
                    resultCompactCharacterStyles.add(compactCharacterStyle);
                }
            }
        }
        return (resultCompactCharacterStyles.size() > 0) ? resultCompactCharacterStyles : null;
    }

    /**
     * Same cutting again, limited to absolutesize and relativesize records; typeface, style, color
     * and the other kinds pass through unchanged.
     */
    public static List<CompactCharacterStyle> clearSizeStylesCompactCharacterStyles(
            List<CompactCharacterStyle> compactCharacterStyles,
            int rangeStart, int rangeEnd, boolean omitEmpty) {

        ArrayList<CompactCharacterStyle> resultCompactCharacterStyles = new ArrayList<CompactCharacterStyle>();

        if (compactCharacterStyles != null && compactCharacterStyles.size() > 0) {
            for (CompactCharacterStyle compactCharacterStyle : compactCharacterStyles) {
                if ((compactCharacterStyle.characterStyle.equals("absolutesize") ||
                        compactCharacterStyle.characterStyle.equals("relativesize")) &&
                        rangeEnd >= compactCharacterStyle.start && rangeStart <= compactCharacterStyle.end) {

                    if (compactCharacterStyle.start <= rangeStart &&
                            (!omitEmpty || compactCharacterStyle.start != rangeStart))
                        resultCompactCharacterStyles.add(new CompactCharacterStyle(
                                compactCharacterStyle.characterStyle,
                                compactCharacterStyle.value,
                                compactCharacterStyle.start,
                                rangeStart,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE));

                    if (rangeEnd <= compactCharacterStyle.end &&
                            (!omitEmpty || rangeEnd != compactCharacterStyle.end))
                        resultCompactCharacterStyles.add(new CompactCharacterStyle(
                                compactCharacterStyle.characterStyle,
                                compactCharacterStyle.value,
                                rangeEnd,
                                compactCharacterStyle.end,
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE));

                } else {
                    resultCompactCharacterStyles.add(compactCharacterStyle);
                }
            }
        }
        return (resultCompactCharacterStyles.size() > 0) ? resultCompactCharacterStyles : null;
    }

    /**
     * Simplifies a record list against its text in one forward pass: each record i is compared
     * only with the records after it, so a later record wins over an earlier one it encloses or
     * cancels. Merged results are written into the later record j, and dropped records are marked
     * by setting their kind to "removed". A record that survives the comparisons is still dropped
     * if, for the kinds listed at the whitespace check, the text it covers is only spaces.
     * Survivors are returned in input order, or null if none.
     */
    public static List<CompactCharacterStyle> cleanUpCompactCharacterStyles(
            List<CompactCharacterStyle> compactCharacterStyles, String text) {

        ArrayList<CompactCharacterStyle> resultCompactCharacterStyles = new ArrayList<CompactCharacterStyle>();

        // Without text the whitespace check cannot run, so null or empty text returns null even
        // when records were given.
        if (compactCharacterStyles != null && compactCharacterStyles.size() > 0 &&
                text != null && !text.isEmpty()) {
            // Each matched character, a no-break space, one of several Unicode space characters or
            // a newline, becomes exactly one plain space, so the string keeps its length and
            // record offsets still point at the same characters.
            text = text.replaceAll("[\\u00A0\\u2000-\\u200A\\u202F\\u205F\\n]", " ");
            // The array holds the caller's record objects, not copies, so the "removed" marks and
            // the merged values, ranges and flags written below also change the records in the
            // list that was passed in.
            CompactCharacterStyle[] compactCharacterStyleArray
                    = compactCharacterStyles.toArray(new CompactCharacterStyle[compactCharacterStyles.size()]);

            // Stops one before the last record because each pass pairs i with a later j; the last
            // record gets only the whitespace check, after the loop.
            for (int i = 0; i < compactCharacterStyleArray.length - 1; i++) {
                // For typeface, absolutesize and foregroundcolor, a later record of the same kind
                // that encloses i hides it, so i is dropped; the values are not compared. Each
                // inner loop stops as soon as i is marked removed.
                if (compactCharacterStyleArray[i].characterStyle.equals("typeface") ||
                        compactCharacterStyleArray[i].characterStyle.equals("absolutesize") ||
                        compactCharacterStyleArray[i].characterStyle.equals("foregroundcolor"))
                    for (int j = i + 1; !compactCharacterStyleArray[i].characterStyle.equals("removed") &&
                            j < compactCharacterStyleArray.length; j++)
                        if (compactCharacterStyleArray[j].characterStyle.equals(compactCharacterStyleArray[i].characterStyle)) {
                            // Example: a foregroundcolor i over 3..5 and a later one over 0..10
                            // drop i; a later one over 4..10 does not, since it starts after 3.
                            if (compactCharacterStyleArray[j].start <= compactCharacterStyleArray[i].start
                                    && compactCharacterStyleArray[j].end >= compactCharacterStyleArray[i].end) {
                                // i is removable if is enclosed by j
                                compactCharacterStyleArray[i].characterStyle = "removed";
                                // j takes over i's stretch, so it keeps an inclusive end only
                                // where both were inclusive.
                                compactCharacterStyleArray[j].boundaries =
                                        minimalBoundaries(compactCharacterStyleArray[i].boundaries,
                                                compactCharacterStyleArray[j].boundaries);
                            }
                        }

                // A plain style or stylexor record lying wholly inside a later styleset record is
                // dropped, since applyStandardCompactCharacterStyles lets the later styleset
                // overwrite both bits on that stretch.
                if (compactCharacterStyleArray[i].characterStyle.equals("style") ||
                        compactCharacterStyleArray[i].characterStyle.equals("stylexor"))
                    for (int j = i + 1; !compactCharacterStyleArray[i].characterStyle.equals("removed") &&
                            j < compactCharacterStyleArray.length; j++)
                        if (compactCharacterStyleArray[j].characterStyle.equals("styleset")) {
                            if (compactCharacterStyleArray[j].start <= compactCharacterStyleArray[i].start
                                    && compactCharacterStyleArray[j].end >= compactCharacterStyleArray[i].end) {
                                // i is (fully) removable if is fully enclosed by j
                                compactCharacterStyleArray[i].characterStyle = "removed";
                                compactCharacterStyleArray[j].boundaries =
                                        minimalBoundaries(compactCharacterStyleArray[i].boundaries,
                                                compactCharacterStyleArray[j].boundaries);
                            }
                        }

                // Two stylexor records over exactly the same range combine into one whose bitmask
                // is the XOR of both, kept in j.
                if (compactCharacterStyleArray[i].characterStyle.equals("stylexor"))
                    for (int j = i + 1; !compactCharacterStyleArray[i].characterStyle.equals("removed") &&
                            j < compactCharacterStyleArray.length; j++)
                        if (compactCharacterStyleArray[j].characterStyle.equals("stylexor")) {
                            if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start
                                    && compactCharacterStyleArray[j].end == compactCharacterStyleArray[i].end) {
                                compactCharacterStyleArray[i].characterStyle = "removed";
                                // Example: i flips 3 (bold and italic) and j flips 1 (bold); 1 ^ 3
                                // = 2, so j now flips only italic.
                                int value = Integer.parseInt(compactCharacterStyleArray[j].value) ^
                                        Integer.parseInt(compactCharacterStyleArray[i].value);
                                // Equal bitmasks give Typeface.NORMAL, which flips nothing, so j
                                // is dropped as well; with 1 and 1 both records disappear.
                                if (value == Typeface.NORMAL) {
                                    compactCharacterStyleArray[j].characterStyle = "removed";
                                } else {
                                    compactCharacterStyleArray[j].value = Integer.toString(value);
                                    compactCharacterStyleArray[j].boundaries =
                                            minimalBoundaries(compactCharacterStyleArray[i].boundaries,
                                                    compactCharacterStyleArray[j].boundaries);
                                }
                            }
                        }

                // Two stylexor records with the same bitmask that share only their start or only
                // their end flip the shared part twice, which undoes it, so j is cut to the
                // stretch covered by just one of them and i is dropped.
                if (compactCharacterStyleArray[i].characterStyle.equals("stylexor"))
                    for (int j = i + 1; !compactCharacterStyleArray[i].characterStyle.equals("removed") &&
                            j < compactCharacterStyleArray.length; j++)
                        if (compactCharacterStyleArray[j].characterStyle.equals("stylexor")) {  // join stylexors with same values
                            if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start
                                    || compactCharacterStyleArray[j].end == compactCharacterStyleArray[i].end) {
                                if (compactCharacterStyleArray[j].value.equals(compactCharacterStyleArray[i].value)) {
                                    compactCharacterStyleArray[i].characterStyle = "removed";
                                    if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start
                                            && compactCharacterStyleArray[j].end == compactCharacterStyleArray[i].end)
                                        compactCharacterStyleArray[j].characterStyle = "removed";
                                    else if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start) {
                                        // Shared start: the leftover runs between the two ends.
                                        // Example: i over 2..8 and j over 2..5 leave j over 5..8,
                                        // flagged SPAN_EXCLUSIVE_EXCLUSIVE so it grows at neither
                                        // end.
                                        int start = Math.min(compactCharacterStyleArray[j].end
                                                , compactCharacterStyleArray[i].end);
                                        int end = Math.max(compactCharacterStyleArray[j].end
                                                , compactCharacterStyleArray[i].end);
                                        compactCharacterStyleArray[j].start = start;
                                        compactCharacterStyleArray[j].end = end;
                                        compactCharacterStyleArray[j].boundaries = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                                    } else {
                                        // Shared end: the leftover runs between the two starts.
                                        // Example: i over 2..8 and j over 4..8 leave j over 2..4.
                                        int start = Math.min(compactCharacterStyleArray[j].start
                                                , compactCharacterStyleArray[i].start);
                                        int end = Math.max(compactCharacterStyleArray[j].start
                                                , compactCharacterStyleArray[i].start);
                                        compactCharacterStyleArray[j].start = start;
                                        compactCharacterStyleArray[j].end = end;
                                        compactCharacterStyleArray[j].boundaries = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                                    }
                                }
                            }
                        }

                // underlinexor records are combined like same-valued stylexor records: two sharing
                // a start or an end flip the common part back, so j is cut to the part only one
                // covers and i is dropped; there is no value to compare.
                if (compactCharacterStyleArray[i].characterStyle.equals("underlinexor"))
                    for (int j = i + 1; !compactCharacterStyleArray[i].characterStyle.equals("removed") &&
                            j < compactCharacterStyleArray.length; j++)
                        if (compactCharacterStyleArray[j].characterStyle.equals("underlinexor")) {
                            // With both ends equal the two flips cancel fully and j is dropped
                            // too; otherwise the ranges combine as for stylexor. Example: i over
                            // 0..6 and j over 0..10 leave j over 6..10.
                            if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start
                                    || compactCharacterStyleArray[j].end == compactCharacterStyleArray[i].end) {
                                compactCharacterStyleArray[i].characterStyle = "removed";
                                if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start
                                        && compactCharacterStyleArray[j].end == compactCharacterStyleArray[i].end)
                                    compactCharacterStyleArray[j].characterStyle = "removed";
                                else if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start) {
                                    int start = Math.min(compactCharacterStyleArray[j].end
                                            , compactCharacterStyleArray[i].end);
                                    int end = Math.max(compactCharacterStyleArray[j].end
                                            , compactCharacterStyleArray[i].end);
                                    compactCharacterStyleArray[j].start = start;
                                    compactCharacterStyleArray[j].end = end;
                                    compactCharacterStyleArray[j].boundaries = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                                } else {
                                    int start = Math.min(compactCharacterStyleArray[j].start
                                            , compactCharacterStyleArray[i].start);
                                    int end = Math.max(compactCharacterStyleArray[j].start
                                            , compactCharacterStyleArray[i].start);
                                    compactCharacterStyleArray[j].start = start;
                                    compactCharacterStyleArray[j].end = end;
                                    compactCharacterStyleArray[j].boundaries = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                                }
                            }
                        }

                // Two relativesize records sharing a start or an end cancel on their common part
                // when their factors multiply to 1, within 0.001 to absorb float rounding; other
                // factor pairs are left alone.
                if (compactCharacterStyleArray[i].characterStyle.equals("relativesize"))
                    for (int j = i + 1; !compactCharacterStyleArray[i].characterStyle.equals("removed") &&
                            j < compactCharacterStyleArray.length; j++)
                        if (compactCharacterStyleArray[j].characterStyle.equals("relativesize")) {
                            if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start
                                    || compactCharacterStyleArray[j].end == compactCharacterStyleArray[i].end) {
                                // Example: factors 2.0 and 0.5 give 1.0 and cancel; 2.0 and 0.4
                                // give 0.8 and both records stay.
                                if (Math.abs(Float.parseFloat(compactCharacterStyleArray[i].value) *
                                        Float.parseFloat(compactCharacterStyleArray[j].value) - 1.0f) < 0.001f) {
                                    compactCharacterStyleArray[i].characterStyle = "removed";
                                    if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start
                                            && compactCharacterStyleArray[j].end == compactCharacterStyleArray[i].end)
                                        compactCharacterStyleArray[j].characterStyle = "removed";
                                    else if (compactCharacterStyleArray[j].start == compactCharacterStyleArray[i].start) {
                                        // Shared start: the longer record reaches past the common
                                        // part, so j takes its factor for the leftover stretch.
                                        // Example: i 0..10 at 2.0 and j 0..4 at 0.5 leave j over
                                        // 4..10 at 2.0.
                                        if (compactCharacterStyleArray[i].end > compactCharacterStyleArray[j].end)
                                            compactCharacterStyleArray[j].value = compactCharacterStyleArray[i].value;
                                        int start = Math.min(compactCharacterStyleArray[j].end
                                                , compactCharacterStyleArray[i].end);
                                        int end = Math.max(compactCharacterStyleArray[j].end
                                                , compactCharacterStyleArray[i].end);
                                        compactCharacterStyleArray[j].start = start;
                                        compactCharacterStyleArray[j].end = end;
                                        compactCharacterStyleArray[j].boundaries = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                                    } else {
                                        // Shared end: the record that starts first owns the
                                        // leftover stretch. Example: i 3..9 at 0.5 and j 6..9 at
                                        // 2.0 leave j over 3..6 at 0.5.
                                        if (compactCharacterStyleArray[i].start < compactCharacterStyleArray[j].start)
                                            compactCharacterStyleArray[j].value = compactCharacterStyleArray[i].value;
                                        int start = Math.min(compactCharacterStyleArray[j].start
                                                , compactCharacterStyleArray[i].start);
                                        int end = Math.max(compactCharacterStyleArray[j].start
                                                , compactCharacterStyleArray[i].start);
                                        compactCharacterStyleArray[j].start = start;
                                        compactCharacterStyleArray[j].end = end;
                                        compactCharacterStyleArray[j].boundaries = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                                    }
                                }
                            }
                        }

                // Records of these kinds that cover nothing but spaces are dropped; size and
                // underline records are not checked, so they stay even over blank text.
                if (compactCharacterStyleArray[i].characterStyle.equals("typeface") ||
                        compactCharacterStyleArray[i].characterStyle.equals("style") ||
                        compactCharacterStyleArray[i].characterStyle.equals("styleset") ||
                        compactCharacterStyleArray[i].characterStyle.equals("stylexor") ||
                        compactCharacterStyleArray[i].characterStyle.equals("foregroundcolor") ||
                        compactCharacterStyleArray[i].characterStyle.equals("subscript") ||
                        compactCharacterStyleArray[i].characterStyle.equals("superscript")
                ) {
                    int editLength = text.length();

                    int position = compactCharacterStyleArray[i].start;
                    boolean allSpaces = true;
                    // Scans from start until a non-space, the record's end or the text's end;
                    // offsets past the text are never read and so count as spaces.
                    while (allSpaces && position < editLength
                            && position < compactCharacterStyleArray[i].end) {
                        allSpaces &= (text.charAt(position) == ' ');
                        position++;
                    }
                    // allSpaces starts true, so a zero-length record, or one starting at or after
                    // the end of the text, is dropped too. Example: over "a  b", a style record on
                    // 1..3 is dropped and one on 1..4 is kept.
                    if (allSpaces) compactCharacterStyleArray[i].characterStyle = "removed";
                    if (log) Log.d(TAG, "Position: " + position + ", Start: "
                            + compactCharacterStyleArray[i].start + ", End: " + compactCharacterStyleArray[i].end
                            + ", All spaces: " + allSpaces);
                }
                // A j changed during this iteration stays in the array and is judged when it
                // becomes i; only i's own outcome is decided here.
                if (!compactCharacterStyleArray[i].characterStyle.equals("removed"))
                    resultCompactCharacterStyles.add(compactCharacterStyleArray[i]);
            }
            // The last record was never an i in the loop, so it had no comparison of its own,
            // though earlier iterations may already have changed or marked it as a j.
            int i = compactCharacterStyleArray.length - 1;  // same check for the last style
            if (compactCharacterStyleArray[i].characterStyle.equals("typeface") ||
                    compactCharacterStyleArray[i].characterStyle.equals("style") ||
                    compactCharacterStyleArray[i].characterStyle.equals("styleset") ||
                    compactCharacterStyleArray[i].characterStyle.equals("stylexor") ||
                    compactCharacterStyleArray[i].characterStyle.equals("foregroundcolor") ||
                    compactCharacterStyleArray[i].characterStyle.equals("subscript") ||
                    compactCharacterStyleArray[i].characterStyle.equals("superscript")
            ) {
                int editLength = text.length();

                int position = compactCharacterStyleArray[i].start;
                boolean allSpaces = true;
                while (allSpaces && position < editLength
                        && position < compactCharacterStyleArray[i].end) {
                    allSpaces &= (text.charAt(position) == ' ');
                    position++;
                }
                if (allSpaces) compactCharacterStyleArray[i].characterStyle = "removed";
                if (log) Log.d(TAG, "Position: " + position + ", Start: "
                        + compactCharacterStyleArray[i].start + ", End: " + compactCharacterStyleArray[i].end
                        + ", All spaces: " + allSpaces);
            }
            // A last record marked removed, by an earlier i or by the check above, is left out.
            if (!compactCharacterStyleArray[i].characterStyle.equals("removed"))
                resultCompactCharacterStyles.add(compactCharacterStyleArray[i]);
        }
        // Null, not an empty list, when nothing survives.
        return (resultCompactCharacterStyles.size() > 0) ? resultCompactCharacterStyles : null;
    }

    /**
     * Puts records back onto text as spans with each record's stored boundary flags:
     * TypefaceSpanSet, StyleSpanSet, StyleSpanXor and UnderlineSpanXor for their kinds and
     * platform spans for the rest. Records whose offsets fall outside 0..length are skipped, as
     * are zero-length ones under omitEmpty; unknown kinds, "removed" included, add nothing. A
     * malformed number throws NumberFormatException partway through, leaving the spans set so far
     * on the text. Returns the same Editable it was given.
     */
    public static Editable applyCompactCharacterStyles(Editable editable, boolean setDefault,
                                                       List<CompactCharacterStyle> compactCharacterStyles,
                                                       boolean omitEmpty) {
        int editLength = editable.length();

        if (setDefault) {  // Mark the whole text with a StyleSpanXorInit of value 2
            StyleSpanXorInit styleSpanXorInit = new StyleSpanXorInit(Typeface.ITALIC);
            // SPAN_INCLUSIVE_INCLUSIVE lets the span take in text inserted at either end, so it
            // keeps covering the whole text as the text grows.
            editable.setSpan(styleSpanXorInit, 0, editLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (compactCharacterStyles != null && compactCharacterStyles.size() > 0) {
            // Both offsets must lie within the text, so records from a longer text are skipped
            // rather than clipped. With omitEmpty false an empty record is applied, and setSpan
            // rejects a zero-length span flagged SPAN_EXCLUSIVE_EXCLUSIVE.
            for (CompactCharacterStyle compactCharacterStyle : compactCharacterStyles)
                if (0 <= compactCharacterStyle.start && compactCharacterStyle.start <= editLength
                        && 0 <= compactCharacterStyle.end && compactCharacterStyle.end <= editLength
                        && (!omitEmpty || compactCharacterStyle.start != compactCharacterStyle.end)
                ) {
                    // Every typeface record becomes a TypefaceSpanSet, even one that was read from
                    // a plain TypefaceSpan.
                    if (compactCharacterStyle.characterStyle.equals("typeface"))
                        editable.setSpan(new TypefaceSpanSet(compactCharacterStyle.value),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("style"))
                        editable.setSpan(new StyleSpan(Integer.parseInt(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("styleset"))
                        editable.setSpan(new StyleSpanSet(Integer.parseInt(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("stylexor"))
                        editable.setSpan(new StyleSpanXor(Integer.parseInt(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("absolutesize"))
                        editable.setSpan(new AbsoluteSizeSpan(Integer.parseInt(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("relativesize"))
                        editable.setSpan(new RelativeSizeSpan(Float.parseFloat(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("foregroundcolor"))
                        editable.setSpan(new ForegroundColorSpan(Integer.parseInt(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("subscript"))
                        editable.setSpan(new SubscriptSpan(),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("superscript"))
                        editable.setSpan(new SuperscriptSpan(),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("underline"))
                        editable.setSpan(new UnderlineSpan(),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("underlinexor"))
                        editable.setSpan(new UnderlineSpanXor(),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                }
        }
        return editable;
    }

    /**
     * Renders records with standard platform spans only. Font family, bold, italic and underline
     * are first resolved per character, starting from the given defaults and applying records in
     * list order; each run of characters sharing a setting then gets one span. Sizes, color and
     * sub- and superscript go straight on as spans with their stored flags. Offsets and omitEmpty
     * are checked as in applyCompactCharacterStyles.
     */
    public static Editable applyStandardCompactCharacterStyles(Editable editable,
                                                               Notebook.FontFamily defaultFontFamily,
                                                               Notebook.FontStyle defaultCharacterStyle,
                                                               List<CompactCharacterStyle> compactCharacterStyles,
                                                               boolean omitEmpty) {
        int editLength = editable.length();
        boolean defaultItalic = false;
        boolean defaultBold = false;

        // Italic and Bold each set one flag and BoldItalic sets both; any other style leaves both
        // false.
        switch (defaultCharacterStyle) {
            case Italic:
                defaultItalic = true;
                break;

            case Bold:
                defaultBold = true;
                break;

            case BoldItalic:
                defaultItalic = true;
                defaultBold = true;
        }

        // One entry per character, so a record over start..end touches entries start to end - 1;
        // an empty text gives empty arrays and no run spans.
        Notebook.FontFamily[] fontFamilies = new Notebook.FontFamily[editLength];
        boolean[] italics = new boolean[editLength];
        boolean[] bolds = new boolean[editLength];
        boolean[] underlines = new boolean[editLength];
        for (int i = 0; i < editLength; i++) {
            fontFamilies[i] = defaultFontFamily;
            italics[i] = defaultItalic;
            bolds[i] = defaultBold;
            underlines[i] = false;
        }

        // Order matters, since later records act on the state left by earlier ones. Example: with
        // an italic default, a stylexor 2 on 0..5 makes 0..5 upright, and a later styleset 2 on
        // 3..5 makes 3..5 italic again.
        if (compactCharacterStyles != null && compactCharacterStyles.size() > 0) {
            for (CompactCharacterStyle compactCharacterStyle : compactCharacterStyles) {
                if (0 <= compactCharacterStyle.start && compactCharacterStyle.start <= editLength
                        && 0 <= compactCharacterStyle.end && compactCharacterStyle.end <= editLength
                        && (!omitEmpty || compactCharacterStyle.start != compactCharacterStyle.end)
                ) {
                    // Only the three generic family names are understood; any other family value
                    // leaves those characters at the default family.
                    if (compactCharacterStyle.characterStyle.equals("typeface")) {
                        if (compactCharacterStyle.value.equals("sans-serif"))
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                fontFamilies[position] = Notebook.FontFamily.SansSerif;

                        else if (compactCharacterStyle.value.equals("serif"))
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                fontFamilies[position] = Notebook.FontFamily.Serif;

                        else if (compactCharacterStyle.value.equals("monospace"))
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                fontFamilies[position] = Notebook.FontFamily.Monospace;

                    } else if (compactCharacterStyle.characterStyle.equals("style")) {
                        // Plain style only adds bits: bold or italic is switched on where its bit
                        // is set and never switched off.
                        int style = Integer.parseInt(compactCharacterStyle.value);
                        if ((style & Typeface.BOLD) != 0)
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                bolds[position] = true;
                        if ((style & Typeface.ITALIC) != 0)
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                italics[position] = true;

                    } else if (compactCharacterStyle.characterStyle.equals("styleset")) {
                        // styleset overwrites both settings: a clear bit turns that setting off,
                        // so a styleset of 0 clears bold and italic from its range.
                        int style = Integer.parseInt(compactCharacterStyle.value);
                        if ((style & Typeface.BOLD) != 0)
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                bolds[position] = true;
                        else
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                bolds[position] = false;
                        if ((style & Typeface.ITALIC) != 0)
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                italics[position] = true;
                        else
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                italics[position] = false;

                    } else if (compactCharacterStyle.characterStyle.equals("stylexor")) {
                        // stylexor flips each setting whose bit is set, so applying the same
                        // record twice restores the earlier state.
                        int style = Integer.parseInt(compactCharacterStyle.value);
                        if ((style & Typeface.BOLD) != 0)
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                bolds[position] = !bolds[position];
                        if ((style & Typeface.ITALIC) != 0)
                            for (int position = compactCharacterStyle.start;
                                 position < compactCharacterStyle.end; position++)
                                italics[position] = !italics[position];

                    } else if (compactCharacterStyle.characterStyle.equals("absolutesize"))
                        editable.setSpan(new AbsoluteSizeSpan(Integer.parseInt(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("relativesize"))
                        editable.setSpan(new RelativeSizeSpan(Float.parseFloat(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("foregroundcolor"))
                        editable.setSpan(new ForegroundColorSpan(Integer.parseInt(compactCharacterStyle.value)),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("subscript"))
                        editable.setSpan(new SubscriptSpan(),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("superscript"))
                        editable.setSpan(new SuperscriptSpan(),
                                compactCharacterStyle.start, compactCharacterStyle.end,
                                compactCharacterStyle.boundaries);

                    else if (compactCharacterStyle.characterStyle.equals("underline"))
                        for (int position = compactCharacterStyle.start;
                             position < compactCharacterStyle.end; position++)
                            underlines[position] = true;

                    else if (compactCharacterStyle.characterStyle.equals("underlinexor"))
                        for (int position = compactCharacterStyle.start;
                             position < compactCharacterStyle.end; position++)
                            underlines[position] = !underlines[position];
                }
            }
        }

        // Set fonts
        int fontStart, fontEnd = 0;
        // Each family is scanned for runs of characters using it; the inner for moves fontEnd over
        // a run, and a non-empty run gets one SPAN_EXCLUSIVE_EXCLUSIVE TypefaceSpan that text
        // typed later at its edges does not join. Example: families S S M S over 0..4 give
        // sans-serif spans 0..2 and 3..4 here and a monospace span 2..3 in the third scan.
        while (fontEnd < editLength) {
            // Find the length of the string with the same font
            fontStart = fontEnd;
            for (; fontEnd < editLength && fontFamilies[fontEnd] == Notebook.FontFamily.SansSerif;
                 fontEnd++) ;

            // Style the string
            if (fontEnd > fontStart)
                editable.setSpan(new TypefaceSpan("sans-serif"), fontStart, fontEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The character at fontEnd ended the run and does not use this family, so stepping
            // past it loses nothing; after an empty run this step is what moves the scan forward.
            fontEnd++;
        }
        // The serif and monospace scans repeat the same walk from offset 0.
        fontEnd = 0;
        while (fontEnd < editLength) {
            // Find the length of the string with the same font
            fontStart = fontEnd;
            for (; fontEnd < editLength && fontFamilies[fontEnd] == Notebook.FontFamily.Serif;
                 fontEnd++) ;

            // Style the string
            if (fontEnd > fontStart)
                editable.setSpan(new TypefaceSpan("serif"), fontStart, fontEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fontEnd++;
        }
        fontEnd = 0;
        while (fontEnd < editLength) {
            // Find the length of the string with the same font
            fontStart = fontEnd;
            for (; fontEnd < editLength && fontFamilies[fontEnd] == Notebook.FontFamily.Monospace;
                 fontEnd++) ;

            // Style the string
            if (fontEnd > fontStart)
                editable.setSpan(new TypefaceSpan("monospace"), fontStart, fontEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fontEnd++;
        }

        // Set italics
        int italicsStart, italicsEnd = 0;
        // Italic and bold get separate StyleSpans over their own runs; a character inside both
        // runs carries both spans.
        while (italicsEnd < editLength) {
            // Find the length of the string with the same italics
            italicsStart = italicsEnd;
            for (; italicsEnd < editLength && italics[italicsEnd]; italicsEnd++) ;

            // Style the string
            if (italicsEnd > italicsStart)
                editable.setSpan(new StyleSpan(Typeface.ITALIC), italicsStart, italicsEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            italicsEnd++;
        }

        // Set bolds
        int boldStart, boldEnd = 0;
        // Bold runs are found independently of italic runs, so their span edges need not line up.
        while (boldEnd < editLength) {
            // Find the length of the bold string
            boldStart = boldEnd;
            for (; boldEnd < editLength && bolds[boldEnd]; boldEnd++) ;

            // Style the string
            if (boldEnd > boldStart)
                editable.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            boldEnd++;
        }

        // Set underlines
        int underlineStart, underlineEnd = 0;
        // Underline runs use the same walk as italic and bold.
        while (underlineEnd < editLength) {
            // Find the length of the underlined string
            underlineStart = underlineEnd;
            for (; underlineEnd < editLength && underlines[underlineEnd]; underlineEnd++) ;

            // Style the string
            if (underlineEnd > underlineStart)
                editable.setSpan(new UnderlineSpan(), underlineStart, underlineEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            underlineEnd++;
        }
        return editable;
    }

    /**
     * Works out the size factor in effect at one character position by going through the records
     * in list order. It starts from baseSize; an absolutesize record covering the position
     * replaces the running size with its value divided by referenceSize, and a relativesize record
     * covering it multiplies the running size by its factor. Because of the replacement, an
     * absolutesize record later in the list discards every factor applied before it.
     */
    public static float getRelativeSizeFromCompactCharacterStyles(
            List<CompactCharacterStyle> compactCharacterStyles, float baseSize, float referenceSize,
            int position) {
        float size = baseSize;

        if (compactCharacterStyles != null && compactCharacterStyles.size() > 0) {
            for (CompactCharacterStyle compactCharacterStyle : compactCharacterStyles) {
                if (compactCharacterStyle.characterStyle.equals("absolutesize")) {
                    // Inside the range counts always; exactly at start counts only if the start is
                    // inclusive, and exactly at end only if the end is inclusive. The flags are
                    // compared as whole values, so a value with extra bits matches neither end.
                    if (position > compactCharacterStyle.start && position < compactCharacterStyle.end) {
                        // Example: baseSize 1.0, referenceSize 20, absolutesize 30 over 0..10 and
                        // then relativesize 0.5 over 5..10 give 1.5 at position 3 and 30 / 20 *
                        // 0.5 = 0.75 at position 7.
                        size = Integer.parseInt(compactCharacterStyle.value) / referenceSize;
                    } else if (position == compactCharacterStyle.start &&
                            (compactCharacterStyle.boundaries == Spanned.SPAN_INCLUSIVE_EXCLUSIVE ||
                                    compactCharacterStyle.boundaries == Spanned.SPAN_INCLUSIVE_INCLUSIVE)) {
                        size = Integer.parseInt(compactCharacterStyle.value) / referenceSize;
                    } else if (position == compactCharacterStyle.end &&
                            (compactCharacterStyle.boundaries == Spanned.SPAN_EXCLUSIVE_INCLUSIVE ||
                                    compactCharacterStyle.boundaries == Spanned.SPAN_INCLUSIVE_INCLUSIVE)) {
                        size = Integer.parseInt(compactCharacterStyle.value) / referenceSize;
                    }
                }
                // Relative factors stack: two relativesize records of 2.0 covering the same
                // position give baseSize times 4.0. The else-if chain counts a zero-length record
                // at the position only once.
                if (compactCharacterStyle.characterStyle.equals("relativesize"))
                    if (position > compactCharacterStyle.start && position < compactCharacterStyle.end) {
                        size = size * Float.parseFloat(compactCharacterStyle.value);
                    } else if (position == compactCharacterStyle.start &&
                            (compactCharacterStyle.boundaries == Spanned.SPAN_INCLUSIVE_EXCLUSIVE ||
                                    compactCharacterStyle.boundaries == Spanned.SPAN_INCLUSIVE_INCLUSIVE)) {
                        size = size * Float.parseFloat(compactCharacterStyle.value);
                    } else if (position == compactCharacterStyle.end &&
                            (compactCharacterStyle.boundaries == Spanned.SPAN_EXCLUSIVE_INCLUSIVE ||
                                    compactCharacterStyle.boundaries == Spanned.SPAN_INCLUSIVE_INCLUSIVE)) {
                        size = size * Float.parseFloat(compactCharacterStyle.value);
                    }
            }
        }
        return size;
    }

    /**
     * Writes one toString line per record, each ending in a newline, replacing the file's
     * contents. With a null or empty list the file is not opened at all, so an existing file keeps
     * what it held before.
     */
    public static void writeCompactCharacterStylesToFile(File file,
                                                         List<CompactCharacterStyle> compactCharacterStyles)
            throws IOException {

        if (compactCharacterStyles != null && compactCharacterStyles.size() > 0) {
            FileWriter fileWriter = new FileWriter(file);
            for (CompactCharacterStyle compactCharacterStyle : compactCharacterStyles) {
                fileWriter.write(compactCharacterStyle.toString() + "\n");
            }
            fileWriter.close();
        }
    }

    /**
     * Reads the format written by writeCompactCharacterStylesToFile, one record per line through
     * fromString. The newline after the last record adds no empty line, since readLine then
     * returns null, but a blank line inside the file makes fromString throw. Returns null for an
     * empty file.
     */
    public static List<CompactCharacterStyle> readCompactCharacterStylesFromFile(File file)
            throws IOException, NumberFormatException {

        ArrayList<CompactCharacterStyle> compactCharacterStyles = new ArrayList<CompactCharacterStyle>();

        BufferedReader fileReader = new BufferedReader(new FileReader(file));
        String line = fileReader.readLine();
        while (line != null) {
            compactCharacterStyles.add(CompactCharacterStyle.fromString(line));
            line = fileReader.readLine();
        }
        fileReader.close();
        return (compactCharacterStyles.size() > 0) ? compactCharacterStyles : null;
    }

    /**
     * Packs the four point rules into a two-bit code: bit 1 marks an inclusive end, bit 2 an
     * inclusive start. Any other value, SPAN_EXCLUSIVE_EXCLUSIVE and flags with extra bits
     * included, gives 0.
     */
    private static int boundariesToFlag(int boundaries) {
        switch (boundaries) {
            case Spanned.SPAN_EXCLUSIVE_INCLUSIVE:
                return 1;

            case Spanned.SPAN_INCLUSIVE_EXCLUSIVE:
                return 2;

            case Spanned.SPAN_INCLUSIVE_INCLUSIVE:
                return 3;

            default:
                return 0;
        }
    }

    /**
     * Inverse of boundariesToFlag for codes 1 to 3; 0 and any other number give
     * SPAN_EXCLUSIVE_EXCLUSIVE, so an unknown code in a file loads as a span that grows at neither
     * end.
     */
    private static int flagToBoundaries(int flag) {
        switch (flag) {
            case 1:
                return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;

            case 2:
                return Spanned.SPAN_INCLUSIVE_EXCLUSIVE;

            case 3:
                return Spanned.SPAN_INCLUSIVE_INCLUSIVE;

            default:
                return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        }
    }
}
