/*
 * Checks Timeline both in memory and through its text stream format: fields that are hard to
 * encode, the line number in a parse error, ordering and uniqueness of markers, and lookups of the
 * last marker as of a time.
 */
package zensavio.timestamper;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.junit.Test;

public class TimelineTest {

  /**
   * Three times exactly one minute apart.
   */
  private static final Date T1 = new Date(1000000000000L);
  private static final Date T2 = new Date(1000000060000L);
  private static final Date T3 = new Date(1000000120000L);

  @Test public void fileFormatRoundTripsNewlinesLongFieldsAndTrailingBackslashes() throws IOException {
    // Notes of 200 characters, a mark of exactly 78 characters and a mark ending in a backslash
    // exercise the line wrapping.
    String longNotes = "0123456789".repeat(20);
    String exactMark = "m".repeat(78);
    Timeline t = new Timeline();
    t.addMarker(T1, "first line\nsecond line", longNotes);
    t.addMarker(T2, exactMark, "");
    t.addMarker(T3, "C:\\temp\\", null);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Timeline.writeToStream(out, t);
    String text = out.toString();
    // The notes are wrapped into 78-character lines that end in a backslash: characters 0 to 78,
    // 78 to 156, then the last 44 on a line of their own.
    assertTrue(text.contains(longNotes.substring(0, 78) + "\\\n"
        + longNotes.substring(78, 156) + "\\\n" + longNotes.substring(156) + "\n"));

    Iterator<Timeline.TimelineMarker> read =
        Timeline.readFromStream(new ByteArrayInputStream(out.toByteArray())).iterator();
    Timeline.TimelineMarker m = read.next();
    assertEquals(T1, m.getTimestamp());
    assertEquals("first line\nsecond line", m.getMark());
    assertEquals(longNotes, m.getNotes());
    m = read.next();
    // A mark of exactly 78 characters comes back unchanged, with no break added.
    assertEquals(exactMark, m.getMark());
    assertEquals("", m.getNotes());
    m = read.next();
    // The trailing backslash of the path is not taken as a line continuation.
    assertEquals("C:\\temp\\", m.getMark());
    // Notes written as null read back as an empty string.
    assertEquals("", m.getNotes());
    assertFalse(read.hasNext());
  }

  @Test public void unparsableDateIsReportedWithItsLine() {
    String text = Timeline.longFormat.format(T1) + "\nmark\nnotes\n\nnot a date\n";
    try {
      Timeline.readFromStream(new ByteArrayInputStream(text.getBytes()));
      fail("no IOException");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("line 5"));
    }
  }

  @Test public void markersAreKeptInTimeOrderAndUniqueByTimestamp() {
    Timeline t = new Timeline();
    // Markers go in out of order, with a second marker at T1; the iteration shows time order and
    // that "again" was dropped, keeping the first marker at T1.
    t.addMarker(T3, "third", "");
    t.addMarker(T1, "first", "");
    t.addMarker(T1, "again", "");
    t.addMarker(T2, "second", "");

    StringBuilder marks = new StringBuilder();
    for (Timeline.TimelineMarker m : t) marks.append(m.getMark()).append(' ');
    assertEquals("first second third ", marks.toString());
  }

  @Test public void lookupsFindTheLastMarkerAsOfATime() {
    Timeline t = new Timeline();
    assertEquals("No previous marker.", t.getLastName(T1));
    t.addMarker(T1, "first", "notes 1");
    t.addMarker(T3, "third", "notes 3");

    // Before any marker the lookups give null or the text "No previous marker."; at T2 the marker
    // of T1 is still the last one.
    assertNull(t.getLastMarker(new Date(T1.getTime() - 1)));
    assertEquals("No previous marker.", t.getLastNotes(new Date(T1.getTime() - 1)));
    assertEquals("first", t.getLastName(T1));
    assertEquals("notes 1", t.getLastNotes(T2));
    assertEquals("third", t.getLastName(T3));

    // Removing the T3 marker makes T1's the last again.
    t.removeMarker(t.getLastMarker(T3));
    assertEquals("first", t.getLastName(T3));
  }
}
