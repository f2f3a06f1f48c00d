/*
 * Runs the console program end to end with scripted keystrokes on standard input and checks the
 * text it prints; the second test writes a timeline file in one run and loads it in a fresh run.
 */
package zensavio.timestamper;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Calendar;

import org.junit.Test;

/** The console program, zensavio.timestamper.Test, run with scripted standard input. */
public class ConsoleTest {

  /**
   * Swaps in the script and a byte buffer for the standard streams, and puts the previous ones
   * back in finally so that a failing run does not leave later tests redirected.
   */
  private static String run(String input) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      System.setIn(new ByteArrayInputStream(input.getBytes()));
      System.setOut(new PrintStream(printed, true));
      zensavio.timestamper.Test.main(new String[0]);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return printed.toString();
  }

  /** An empty answer at the menu comes first. */
  @Test public void newTimestampTakesTodaysTimeAndMultiLineMarkAndNotes() throws Exception {
    // Mark lines end at "EOM" and notes at "EON"; the expected text shows the lines joined with
    // nothing between them, so " reportEOM" keeps its space and gives "Writing report", and the
    // notes give "firstsecond".
    String printed = run("\nn\n09:30:05\nWriting\n reportEOM\nfirst\nsecondEON\np\nq\n");

    // The entered time is taken on today's date, so the expected stamp is built from the current
    // date with that time.
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 9);
    today.set(Calendar.MINUTE, 30);
    today.set(Calendar.SECOND, 5);
    assertTrue(printed, printed.contains(Timeline.longFormat.format(today.getTime())
        + "\nWriting report\nfirstsecond\n\n"));
  }

  @Test public void savedTimelineLoadsAndPrintsInANewRun() throws Exception {
    File file = new File("console-timeline.txt");
    file.delete();
    // Upper-case commands here, lower-case in the test above.
    run("N\n08:00:00\nSavedEOM\nEON\nS\n" + file.getPath() + "\nQ\n");
    assertTrue(file.exists());

    String printed = run("L\n" + file.getPath() + "\nP\nQ\n");
    assertTrue(printed, printed.contains("08:00:00"));
    assertTrue(printed, printed.contains("\nSaved\n\n"));
  }
}
