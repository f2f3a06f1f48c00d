package zensavio.timestamper;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EventObject;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class TimeStamperApp extends SingleFrameApplication implements Application.ExitListener {
  private Timeline activeTimeline;
  private String currentTimelineFile;
  private Logger log;
  private Properties config;

  /** Constructor.
   */
  public TimeStamperApp() { 
    // initialize the app
    activeTimeline = new Timeline();
    log = Logger.getLogger("zensavio.timestamper");
    // At level CONFIG the logger drops FINE and lower before any handler sees them, so handler
    // levels can only narrow this further.
    log.setLevel(Level.CONFIG);
    ConsoleHandler ch = new ConsoleHandler();
    ch.setLevel(Level.INFO);
    log.addHandler(ch);

    // try to get a log file handler
    try {
      // Opens in append mode, so TimeStamper.log in the working directory keeps earlier runs.
      FileHandler fh = new FileHandler("TimeStamper.log", true);
      fh.setLevel(Level.ALL);
      log.addHandler(fh);
    } catch (IOException ioe) {
      log.warning("Could not open log file for writing. " +
          "Switching console logging to verbose.");
      // Without the log file, the console becomes the only place CONFIG and FINE-level-passing
      // records can appear.
      ch.setLevel(Level.ALL);
    }

    // try to load the configuration(s) and timeline
    try {
      config = new Properties();
      File cfgFile = new File("timestamper.config");
      // An empty file is created so the load below has something to read on first run.
      if (!cfgFile.exists()) cfgFile.createNewFile();

      FileInputStream cfgIn = new FileInputStream(cfgFile);
      try {
        config.load(cfgIn);
      } finally {
        cfgIn.close();
      }
    } catch (IOException ioe) {
      log.warning("Could not load configuration options.");
    }

    // A missing property gives null, and loadTimeline turns that into an empty timeline.
    loadTimeline(config.getProperty("lastUsedTimelineFilename"));
  }

  /**
   * If a timeline file was given on the command line, create it if needed
   * and load it as the active timeline.
   */
  @Override protected void initialize(String[] args) {
    // The framework calls this after the constructor, so a file given on the command line replaces
    // the last-used timeline loaded there.
    if (args.length > 0) { // we were given a timeline
      File inFile = new File(args[0]);
      // does it exist? if not, create a blank file.
      if (!inFile.exists()) {
        try {
          inFile.createNewFile();
        } catch (IOException ioe) {
          // if we could not create the file, log a message
          log.warning("No file '"+args[0]+" exists and an error " +
              "occurred trying to create it.");
        }
      }

      // Recorded even if creating the file failed, so later saves and the stored config still
      // target this path.
      currentTimelineFile = args[0]; // everyone else needs to know
      loadTimeline(currentTimelineFile);
    }
  }

  @Override protected void startup() {
    show(new TimeStamperView(this));
    getMainFrame().setSize(350,60);
    // Registers willExit, which saves the timeline and the config on exit.
    getApplication().addExitListener(this);
  }

  /**
   * This method is to initialize the specified window by injecting resources.
   * Windows shown in our application come fully initialized from the GUI
   * builder, so this additional configuration is not needed.
   */
  @Override protected void configureWindow(Window root) { }

  /**
   * A convenient static getter for the application instance.
   * @return the instance of TimeStamperApp
   */
  public static TimeStamperApp getApplication() {
    return Application.getInstance(TimeStamperApp.class);
  }

  /**
   * Main method launching the application.
   */
  public static void main(String[] args) {
    launch(TimeStamperApp.class, args);
  }

  /**
   * Save the active timeline back to the current file. If that file is not
   * set, a default file is used.
   */
  public void saveTimeline() {
    saveTimelineToFile(currentTimelineFile);
  }

  /**
   * Save the active timeline to the given file.
   * @param filename the file to which the active timeline should be written
   */
  public void saveTimelineToFile (String filename) {
    // if the filename is invalid, use a default
    if (filename == null || filename.equals("")) 
      filename = "default-timeline.txt";

    try {
      Timeline.writeToFile(filename, activeTimeline);
      // Updated only after a successful write, so a failed save keeps the previous name.
      currentTimelineFile = filename;
    } catch (IOException ioe) {
      log.warning("Could not save timeline file: " + 
          ioe.getLocalizedMessage());
    }
  }

  /**
   * Load a timeline file into this application as the active timeline.
   * @param filename The file to load.
   */
  public void loadTimeline(String filename) {
    if (filename == null || filename.equals(""))
      activeTimeline = new Timeline();
    else try {
      // On a read failure the previous active timeline and file stay in place.
      activeTimeline = Timeline.readFromFile(filename);
      currentTimelineFile = filename;
    } catch (IOException ioe) {
      // the file could not be read, keep the current timeline
      log.warning("Could not load from the file: " + 
          ioe.getLocalizedMessage());
    }
  }

  /**
   * Return the active timeline.
   * @return the timeline currently loaded in this application.
   */
  public Timeline getActiveTimeline() { return activeTimeline; }

  /**
   * Called when the application exits. Saves the active timeline and the
   * configuration, then closes the log handlers.
   * @param e The EventObject associated with the close event.
   */
  @Override public void willExit (EventObject e) {
    // save the files
    saveTimeline();

    // save the config
    if (currentTimelineFile != null)
      config.setProperty("lastUsedTimelineFilename", currentTimelineFile);
    // The timeline is saved first so that, if no file was set, currentTimelineFile already holds
    // the default name the config records; if even that save failed, the config keeps its name.
    try {
      FileOutputStream out = new FileOutputStream("timestamper.config");
      try {
        config.store(out, "");
      } finally {
        out.close();
      }
    } catch (IOException ioe) {
      log.warning("Could not save config file.");
    }

    // close log file
    for (Handler h: log.getHandlers()) h.close();
  }

  /**
   * This method is fired before the application closes. Exiting is always
   * allowed.
   */
  @Override public boolean canExit(EventObject e) {
    return true;
  }



}
