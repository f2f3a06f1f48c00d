/*
 * Runs a console loop that edits a Timeline. The first letter of each input line picks load, new
 * marker, print, save or quit, and the Timeline's static methods do the file and stream work. A
 * new marker combines today's date with an entered time, plus a mark and notes that may each span
 * several lines.
 */
package zensavio.timestamper;

import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

public class Test {

  public static void main(String[] args) throws Exception {
    Timeline t = new Timeline();
    
    Scanner in = new Scanner(System.in);

    boolean loop = true;
    while (loop) {
      System.out.println("[N]ew Timestamp, [S]ave, [L]oad, [P]rint, [Q]uit: ");
      String choice = in.nextLine();
      String filename;
      // An empty line skips the switch, since charAt(0) would throw on it.
      if (choice.length() == 0) continue;

      // Any other letter does nothing, and the menu is printed again.
      switch (choice.toLowerCase().charAt(0)) {
        case 'l':
          System.out.println("Enter filename to load: ");
          filename = in.nextLine();
          // The loaded timeline replaces t. Any exception from the read ends the program, because
          // main passes it on.
          t = Timeline.readFromFile(filename);
          break;
        case 'n':
          System.out.println("Enter time (HH:mm:ss) ");
          Date d = new Date();
          // Clearing hours, minutes and seconds gives local midnight of today.
          d.setHours(0); d.setMinutes(0); d.setSeconds(0);
          // The entered HH:mm:ss is parsed as that local time on 1 January 1970; with the zone's
          // offset added back it is the time since midnight, added to midnight of today. The
          // milliseconds of the current time are not cleared and stay in d.
          Date entered = Timeline.shortFormat.parse(in.nextLine());
          d.setTime(d.getTime() + 
              entered.getTime() + TimeZone.getDefault().getOffset(entered.getTime()));

          System.out.println("Enter mark ('EOM' to end) ");
          String line = "";
          StringBuilder mark = new StringBuilder();
          line = in.nextLine();
          while (!line.endsWith("EOM")) {
            mark.append(line);
            line = in.nextLine();
          }
          // The closing line keeps its text before the marker, so "done EOM" adds "done ". Lines
          // are joined with no separator.
          mark.append(line.substring(0, line.length() - 3));

          System.out.println("Enter notes ('EON' to end) ");
          StringBuilder notes = new StringBuilder();
          line = in.nextLine();
          while (!line.endsWith("EON")) {
            notes.append(line);
            line = in.nextLine();
          }
          notes.append(line.substring(0, line.length() - 3));

          t.addMarker(d, mark.toString(), notes.toString());
          break;
        case 'p':
          Timeline.writeToStream(System.out, t);
          break;
        case 'q':
          loop = false;
          break;
        case 's':
          System.out.print("Enter filename to save: ");
          filename = in.nextLine();
          Timeline.writeToFile(filename, t);
          break;
      }
    }
  }
}
