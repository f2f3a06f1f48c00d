/*
 * Drives the Swing application as a user would: one launch with a prepared config and last-used
 * timeline, then text, key and mouse events dispatched to the real components on the event thread,
 * and actions looked up by name in the view's action map. The app and view are shared by every
 * test, and each test begins with an empty timeline. Actions that open a modal dialog are started
 * asynchronously, while the test thread waits for the dialog, fills it in and answers it. Results
 * are checked on the labels and on the timeline files written in the working directory.
 */
package zensavio.timestamper;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The desktop program, launched once through its main method (it needs a display). The start test
 * sorts first, so that it sees the window as launched.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeStamperAppTest {

  /**
   * Dropping the milliseconds lets this time come back equal after a file round trip; for example
   * 4,400,999 ms becomes 4,400,000.
   */
  private static final Date TEN_MINUTES_AGO = new Date((System.currentTimeMillis() - 600000) / 1000 * 1000);
  private static TimeStamperApp app;
  private static TimeStamperView view;

  /**
   * The config and last-used.txt must be on disk before main runs, since the start test expects
   * the app to reopen that file.
   */
  @BeforeClass public static void launch() throws Exception {
    Timeline last = new Timeline();
    last.addMarker(TEN_MINUTES_AGO, "Reading mail", "No comments.");
    Timeline.writeToFile("last-used.txt", last);
    Properties config = new Properties();
    config.setProperty("lastUsedTimelineFilename", "last-used.txt");
    try (FileOutputStream out = new FileOutputStream("timestamper.config")) {
      config.store(out, "");
    }

    TimeStamperApp.main(new String[0]);
    // Queues an empty task and waits for it, so events queued during launch have been handled
    // before the app and view are fetched.
    SwingUtilities.invokeAndWait(() -> { });
    app = TimeStamperApp.getApplication();
    view = (TimeStamperView) app.getMainView();
  }

  /** The file format keeps whole seconds, so another test's stamp in the same second would hide this one's. */
  @Before public void emptyTimeline() {
    app.loadTimeline(null);
  }

  @Test public void aStartReopensTheLastUsedTimelineInASmallBorderlessWindow() throws Exception {
    assertEquals(350, app.getMainFrame().getWidth());
    assertEquals(60, app.getMainFrame().getHeight());
    assertTrue(app.getMainFrame().isUndecorated());
    assertTrue(new File("TimeStamper.log").exists());
    assertEquals("current task", TimeStamperAppTest.<JLabel>component("currentTaskLabel").getText());
    assertEquals("Reading mail", taskField().getText());
    assertEquals(Timeline.shortFormat.format(TEN_MINUTES_AGO), label("startTimeLabel"));
    for (String button : new String[] {"exitButton", "notesButton", "optionsButton"}) {
      assertTrue(button, TimeStamperAppTest.<JButton>component(button).getWidth() >= 16);
    }
    assertEquals("Save Timeline", actions().get("saveTimeline").getValue(Action.NAME));
    assertEquals("Save Timeline As...", actions().get("saveTimelineAs").getValue(Action.NAME));
    assertEquals("Load Timeline...", actions().get("loadTimeline").getValue(Action.NAME));

    // Gives the clock labels over a second to show the time; totalTimeNow must then read ten
    // minutes and some seconds since the reopened marker.
    Thread.sleep(1100);
    assertTrue(label("currentTimeLabel").matches("\\d\\d:\\d\\d:\\d\\d"));
    assertTrue(label("totalTimeNow"), label("totalTimeNow").matches("10min \\d+sec"));

    // The save action writes back to last-used.txt, the file reopened at start.
    stamp("Next task");
    act("saveTimeline");
    assertEquals("Next task", Timeline.readFromFile("last-used.txt").getLastName(new Date()));
  }

  @Test public void aTimelineNamedOnTheCommandLineReplacesItAndIsCreatedWhenMissing() throws Exception {
    File given = new File("given.txt");
    given.delete();
    // given.txt is deleted first, so its existence afterwards proves initialize created it, and
    // the empty timeline shows it replaced the reopened one.
    SwingUtilities.invokeAndWait(() -> app.initialize(new String[] {"given.txt"}));
    assertTrue(given.exists());
    assertNull(app.getActiveTimeline().getLastMarker(new Date()));
  }

  @Test public void enterStampsTheTaskAndOtherKeysTurnTheFieldPlain() throws Exception {
    // Stamps are taken on Enter, so the new marker can be no earlier than this moment.
    Date before = new Date();
    stamp("Writing report");
    Timeline.TimelineMarker last = app.getActiveTimeline().getLastMarker(new Date());
    assertFalse(last.getTimestamp().before(before));
    assertEquals("Writing report", last.getMark());
    // The notes of a new stamp are "No comments.", as asserted here.
    assertEquals("No comments.", last.getNotes());
    assertEquals(Timeline.shortFormat.format(last.getTimestamp()), label("startTimeLabel"));
    assertTrue(taskField().getFont().isBold());

    // Any key other than Enter, here A, turns the bold font back to plain.
    key(KeyEvent.VK_A);
    assertFalse(taskField().getFont().isBold());
    Thread.sleep(1100);
    // Only seconds, with no minutes part, since the stamp is just over a second old.
    assertTrue(label("totalTimeNow"), label("totalTimeNow").matches("\\d+sec"));
  }

  @Test public void notesButtonEditsTheNotesOfTheCurrentTask() throws Exception {
    stamp("Meeting");
    // The cancelled second edit must leave the first notes in place, and the saved file must keep
    // both lines of them.
    editNotes("Agenda\nMinutes", JOptionPane.OK_OPTION);
    editNotes("Not kept", JOptionPane.CANCEL_OPTION);

    app.saveTimelineToFile("notes.txt");
    assertEquals("Agenda\nMinutes", Timeline.readFromFile("notes.txt").getLastNotes(new Date()));
  }

  @Test public void saveTimelineWritesTheCurrentFileOrTheDefault() throws Exception {
    // Saving by name makes current.txt the current file, which the save action then writes.
    app.saveTimelineToFile("current.txt");
    stamp("Saved task");
    act("saveTimeline");
    assertEquals("Saved task", Timeline.readFromFile("current.txt").getLastName(new Date()));

    // default-timeline.txt is deleted first so that the read below proves an empty name saved
    // there.
    new File("default-timeline.txt").delete();
    app.saveTimelineToFile("");
    assertEquals("Saved task", Timeline.readFromFile("default-timeline.txt").getLastName(new Date()));
  }

  @Test public void saveTimelineAsMakesTheChosenFileCurrentAndCancelChangesNothing() throws Exception {
    File chosen = new File("chosen.txt");
    File cancelled = new File("cancelled.txt");
    chosen.delete();
    cancelled.delete();
    // before.txt becomes the current file first, so the final save shows that save-as moved it to
    // chosen.txt and that the cancelled chooser did not.
    app.saveTimelineToFile("before.txt");
    choose("saveTimelineAs", chosen, true);
    assertTrue(chosen.exists());

    choose("saveTimelineAs", cancelled, false);
    assertFalse(cancelled.exists());

    stamp("After save as");
    act("saveTimeline");
    assertEquals("After save as", Timeline.readFromFile("chosen.txt").getLastName(new Date()));
  }

  @Test public void loadTimelineShowsItsLastMarkerAndBecomesTheCurrentFile() throws Exception {
    app.saveTimelineToFile("A.txt");
    // The bytes of A are kept so that, after B is loaded and saved, A can be shown untouched.
    byte[] fileA = Files.readAllBytes(new File("A.txt").toPath());
    Timeline b = new Timeline();
    b.addMarker(TEN_MINUTES_AGO, "Task of B", "No comments.");
    Timeline.writeToFile("B.txt", b);

    choose("loadTimeline", new File("B.txt"), true);
    assertEquals("Task of B", taskField().getText());
    // The start time label shows B's last marker, which is ten minutes old.
    assertEquals(Timeline.shortFormat.format(TEN_MINUTES_AGO), label("startTimeLabel"));

    stamp("After B");
    act("saveTimeline");
    assertEquals("After B", Timeline.readFromFile("B.txt").getLastName(new Date()));
    assertArrayEquals(fileA, Files.readAllBytes(new File("A.txt").toPath()));
  }

  @Test public void loadingAnUnreadableFileIsLoggedAndKeepsTheTimelineAndFile() throws Exception {
    Files.write(new File("unreadable.txt").toPath(), "not a timeline\n".getBytes());
    app.saveTimelineToFile("kept.txt");
    Timeline before = app.getActiveTimeline();
    List<LogRecord> records = new ArrayList<>();
    // Collects every record logged under the application's package logger; it is removed in
    // finally so later tests do not feed it.
    Handler handler = new Handler() {
      @Override public void publish(LogRecord r) { records.add(r); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    Logger.getLogger("zensavio.timestamper").addHandler(handler);
    try {
      choose("loadTimeline", new File("unreadable.txt"), true);
    } finally {
      Logger.getLogger("zensavio.timestamper").removeHandler(handler);
    }
    assertSame(before, app.getActiveTimeline());
    assertTrue(records.get(0).getMessage(), records.get(0).getMessage().contains("line 1"));

    // Saving writes to kept.txt, the current file before the failed load, so unreadable.txt keeps
    // its text.
    act("saveTimeline");
    assertEquals("not a timeline\n", new String(Files.readAllBytes(new File("unreadable.txt").toPath())));
  }

  @Test public void exitSavesTheTimelineAndRecordsItsFileInTheConfig() throws Exception {
    app.saveTimelineToFile("exit.txt");
    stamp("Last task");
    // willExit is called directly on the event thread, as on quitting; it must save exit.txt and
    // store its name under lastUsedTimelineFilename.
    SwingUtilities.invokeAndWait(() -> app.willExit(null));

    assertEquals("Last task", Timeline.readFromFile("exit.txt").getLastName(new Date()));
    Properties config = new Properties();
    config.load(Files.newInputStream(new File("timestamper.config").toPath()));
    assertEquals("exit.txt", config.getProperty("lastUsedTimelineFilename"));
  }

  @Test public void draggingThePanelMovesTheFrameSnapsToAnEdgeAndBreaksAway() throws Exception {
    place(300, 300);
    Component panel = view.getComponent();
    // The press at (10, 5) sets the grab point; each drag moves the frame to the drag point less
    // that offset, so a drag to (400, 350) gives (390, 345).
    SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_PRESSED, 10, 5)));
    drag(400, 350);
    assertEquals(new Point(390, 345), app.getMainFrame().getLocation());

    place(15, 300);
    // The drag to (30, 305) would put the frame at (20, 300), but it snaps to the left edge at 0;
    // a drag to (50, 305) gives (40, 300), off the edge. The grab point from the first press still
    // holds, as no new press is sent.
    drag(30, 305);
    assertEquals(new Point(0, 300), app.getMainFrame().getLocation());
    drag(50, 305);
    assertEquals(new Point(40, 300), app.getMainFrame().getLocation());
  }

  @Test public void exitAndOptionsButtonsChangeIconOnHover() throws Exception {
    for (String button : new String[] {"exitButton", "optionsButton"}) {
      JButton b = component(button);
      // Entering the button swaps in the icon under its ".hover.icon" resource key and leaving
      // restores ".icon"; icons are compared by description.
      SwingUtilities.invokeAndWait(() -> b.dispatchEvent(mouse(b, MouseEvent.MOUSE_ENTERED, 0, 0)));
      assertEquals(icon(button + ".hover.icon"), ((ImageIcon) b.getIcon()).getDescription());
      SwingUtilities.invokeAndWait(() -> b.dispatchEvent(mouse(b, MouseEvent.MOUSE_EXITED, 0, 0)));
      assertEquals(icon(button + ".icon"), ((ImageIcon) b.getIcon()).getDescription());
    }
  }

  /**
   * Gives the description of the icon stored under the key in the view's resource map, for
   * comparing with a button's icon.
   */
  private static String icon(String key) {
    return ((ImageIcon) view.getResourceMap().getIcon(key)).getDescription();
  }

  /**
   * Builds a left-button event with no modifiers and a click count of zero, whose screen position
   * equals the component position (x, y).
   */
  private static MouseEvent mouse(Component c, int id, int x, int y) {
    return new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, x, y, 0, false, MouseEvent.BUTTON1);
  }

  /**
   * Moves the frame on the event thread and waits for the move to settle before the test reads it.
   */
  private static void place(int x, int y) throws Exception {
    SwingUtilities.invokeAndWait(() -> app.getMainFrame().setLocation(x, y));
    settle();
  }

  private static void drag(int x, int y) throws Exception {
    Component panel = view.getComponent();
    SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_DRAGGED, x, y)));
    settle();
  }

  /** The X server confirms each move later; until then an older position may come back. */
  private static void settle() throws Exception {
    // Flushes pending window requests, then sleeps and drains the event queue so that the new
    // position is in place before it is read.
    Toolkit.getDefaultToolkit().sync();
    Thread.sleep(300);
    SwingUtilities.invokeAndWait(() -> { });
  }

  /**
   * Types the task into the field, then sends Enter, which makes the view stamp it.
   */
  private static void stamp(String task) throws Exception {
    SwingUtilities.invokeAndWait(() -> taskField().setText(task));
    key(KeyEvent.VK_ENTER);
  }

  private static void key(int code) throws Exception {
    // Only KEY_RELEASED is sent; the view's reaction in these tests comes from the release alone.
    JTextField field = taskField();
    SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED,
        System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    Thread.sleep(2); // the next stamp gets its own timestamp
  }

  private static ActionMap actions() {
    // The application context keeps the view's named actions in a map for the TimeStamperView
    // class and this instance.
    return app.getContext().getActionMap(TimeStamperView.class, view);
  }

  private static void act(String action) throws Exception {
    // For actions that open no dialog; waits at most ten seconds for them to finish.
    start(action).get(10, TimeUnit.SECONDS);
  }

  /** Starts an action on the event thread; the returned task ends when the action does. */
  private static FutureTask<?> start(String action) {
    FutureTask<?> done = new FutureTask<Void>(() -> actions().get(action).actionPerformed(
        new ActionEvent(view, 0, action)), null);
    // invokeLater rather than invokeAndWait, because an action that opens a modal dialog only
    // returns once the dialog is closed, and the test thread must stay free to close it.
    SwingUtilities.invokeLater(done);
    return done;
  }

  /** Runs the notes action, types the notes into its dialog and answers it with the option. */
  private static void editNotes(String notes, int option) throws Exception {
    FutureTask<?> done = start("editNotes");
    // The text area inside the option pane takes the notes, and setValue closes the dialog with
    // the given answer.
    JOptionPane pane = showing(JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> {
      component(pane, JTextArea.class).setText(notes);
      pane.setValue(option);
    });
    done.get(10, TimeUnit.SECONDS);
  }

  /** Runs an action that opens the file chooser, and answers it with the file, or cancels. */
  private static void choose(String action, File file, boolean approve) throws Exception {
    FutureTask<?> done = start(action);
    JFileChooser chooser = showing(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      // The chooser gets an absolute path; approveSelection or cancelSelection then closes its
      // dialog as its buttons would.
      chooser.setSelectedFile(file.getAbsoluteFile());
      if (approve) chooser.approveSelection(); else chooser.cancelSelection();
    });
    done.get(10, TimeUnit.SECONDS);
  }

  /**
   * Polls every window up to 100 times, 100 ms apart (about ten seconds), for a showing JDialog
   * that holds a component of the type, and returns the first one found; otherwise it fails with
   * an AssertionError.
   */
  private static <T extends Component> T showing(Class<T> type) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        T c = (w instanceof JDialog && w.isShowing()) ? component(w, type) : null;
        if (c != null) return c;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog with a " + type.getSimpleName());
  }

  /**
   * Depth-first search from c that tests a parent before its children and returns the first match,
   * or null.
   */
  private static Component find(Component c, Predicate<Component> match) {
    if (match.test(c)) return c;
    for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
      Component found = find(child, match);
      if (found != null) return found;
    }
    return null;
  }

  private static <T extends Component> T component(Component c, Class<T> type) {
    return type.cast(find(c, type::isInstance));
  }

  /**
   * Looks up by component name under the view's root; the cast is unchecked, so a wrong T only
   * fails where the result is used, and a missing name gives null.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Component> T component(String name) {
    return (T) find(view.getComponent(), c -> name.equals(c.getName()));
  }

  private static JTextField taskField() {
    return component("taskTextField");
  }

  private static String label(String name) {
    return TimeStamperAppTest.<JLabel>component(name).getText();
  }
}
