/*
 * Keeps a project's markers in a set ordered by timestamp, where each marker is a timestamp with a
 * mark and notes, and saves and loads them as plain text. Callers add and remove markers, iterate
 * them in time order, and look up the latest marker at or before a given time. For each marker,
 * writing emits a date line, the mark, the notes and a blank line, wrapping long fields with
 * trailing backslashes and storing newlines as NUL characters. Reading runs a line-by-line state
 * machine that undoes both. The file methods open and close a stream around the stream methods.
 */
package zensavio.timestamper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;
import java.util.TreeSet;

/**
 * Represents a timeline to track the progression of a project.
 */
public class Timeline implements Iterable<Timeline.TimelineMarker> {
    
    /**
     * Ordering and equality use only the timestamp, so the set holds at most one marker per
     * instant, and adding a second marker with the same timestamp leaves the first in place.
     */
    public class TimelineMarker implements Comparable<TimelineMarker> {

        private final Date timestamp;
        private final String mark;
        /**
         * Only notes can change after construction, because changing the timestamp would break the
         * set's ordering.
         */
        private String notes;

        public TimelineMarker(Date timestamp, String mark, String notes) {
            
            if (timestamp == null || mark == null) {
                throw new IllegalArgumentException(
                        "Null timestamp or mark is not permitted.");
            }
            
            this.timestamp = timestamp;
            this.mark = mark;
            this.notes = notes;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getMark() {
            return mark;
        }

        public String getNotes() {
            return notes;
        }
        
        public void setNotes(String notes) {
            this.notes = notes;
        }

        public int compareTo(TimelineMarker that) {
            // A null argument sorts this marker after it.
            if (that == null) return Integer.MAX_VALUE;
            return this.timestamp.compareTo(that.timestamp);
        }
        
        @Override
        public boolean equals(Object that) {
            if (that == null) return false;
            if (! (that instanceof TimelineMarker)) return false;
            return this.timestamp.equals( ((TimelineMarker) that).timestamp);
        }
    }
    
    public static SimpleDateFormat shortFormat =
            new SimpleDateFormat("HH:mm:ss");
    
    /**
     * Both writing and reading use this pattern, so files only load back if it is the same on both
     * sides.
     */
    public static SimpleDateFormat longFormat =
            new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
    
    /**
     * Width in characters of each chunk when a mark or notes field is wrapped over several lines.
     */
    private static int lineWrap = 78;
    
    private TreeSet<TimelineMarker> timelineList
            = new TreeSet<TimelineMarker>();
    
    public void addMarker(Date timestamp, String name, String notes) {
        timelineList.add(new TimelineMarker(timestamp, name, notes));
    }
    
    public String getLastName(Date timestamp) {
        TimelineMarker lastMarker = getLastMarker(timestamp);
        return (lastMarker == null) ?
                "No previous marker." :
                lastMarker.getMark();
    }
    
    public String getLastNotes(Date timestamp) {
        TimelineMarker lastMarker = getLastMarker(timestamp);
        return (lastMarker == null) ?
                "No previous marker." :
                lastMarker.getNotes();
    }
    
    /**
     * Walks the markers in ascending order and keeps the last one not after the given time, so a
     * marker at exactly that time counts. With markers at 10:00 and 11:00, a query for 10:30 gives
     * 10:00. Returns null if the set is empty or every marker is later.
     */
    public TimelineMarker getLastMarker(Date timestamp) {
        TimelineMarker lastMarker = null;
        
        for (TimelineMarker tm : timelineList) {
            if (tm.getTimestamp().after(timestamp)) {
                break;
            }
            lastMarker = tm;
        }
        return lastMarker;
    }
    
    /**
     * The set matches by compareTo, so any marker with the same timestamp removes the stored one.
     */
    public void removeMarker(TimelineMarker marker) {
        timelineList.remove(marker);
    }
    
    /**
     * Removing through this iterator removes markers from the timeline itself.
     */
    public Iterator<TimelineMarker> iterator() {
        return timelineList.iterator();
    }
    
    public static void writeToStream(OutputStream stream, Timeline timeline)
            throws IOException {
        
        // Uses the platform's default charset and is never closed, so the caller's stream stays
        // open; the flush at the end pushes out buffered text.
        Writer out = new OutputStreamWriter(stream);
        
        for (TimelineMarker tm : timeline.timelineList) {
            String mark;
            String notes;
            
            out.write(longFormat.format(tm.getTimestamp()) + "\n");
            
            // Newlines become NUL characters so that each field breaks only where the wrapping
            // puts a line break; the reader turns them back into newlines.
            mark = tm.getMark().replace('\n', '\0');
            // Fields of lineWrap or more characters are split into chunks of lineWrap, each ending
            // in a backslash except the last. For example, 200 characters give 78, 78 and 44;
            // exactly 156 give 78 with a backslash, then 78. A field that ends in a backslash gets
            // one more and an empty line, so the reader keeps that backslash and ends the field.
            if (mark.length() < lineWrap) {
                out.write(mark + (mark.endsWith("\\") ? "\\\n" : "") + "\n");
            } else {
                int i;
                for (i = 0; i + lineWrap < mark.length(); i += lineWrap) {
                    out.write(mark.substring(i, i + lineWrap) + "\\\n");
                }
                if (i < mark.length()) {
                    out.write(mark.substring(i, mark.length())
                            + (mark.endsWith("\\") ? "\\\n" : "") + "\n");
                }
            }

            // Null notes, which the marker permits, are written as empty ones.
            notes = (tm.getNotes() == null ? "" : tm.getNotes()).replace('\n', '\0');
            if (notes.length() < lineWrap) {
                out.write(notes + (notes.endsWith("\\") ? "\\\n" : "") + "\n");
            } else {
                int i;
                for (i = 0; i + lineWrap < notes.length(); i += lineWrap) {
                    out.write(notes.substring(i, i + lineWrap) + "\\\n");
                }
                if (i < notes.length()) {
                    out.write(notes.substring(i, notes.length())
                            + (notes.endsWith("\\") ? "\\\n" : "") + "\n");
                }
            }
            
           // The blank line ends the record, and the reader only adds the marker when it reaches
           // this line.
           out.write("\n");
        }
        
        out.flush();
    }
    
    public static void writeToFile(String filename, Timeline timeline)
            throws IOException, FileNotFoundException {
        
        OutputStream out = new FileOutputStream(filename);
        try {
            writeToStream(out, timeline);
        } finally {
            out.close();
        }
    }
    
    public static Timeline readFromStream(InputStream stream)
            throws IOException, FileNotFoundException {
        
        Scanner in = new Scanner(stream);
        Timeline timeline = new Timeline();
        // States follow the record layout: a date line, mark lines, notes lines, then the
        // separator line.
        ReadingState readingState = ReadingState.NewMarker;
        Date d = null;
        StringBuilder mark = null, notes = null;
        String line;
        int lineNumber = 0;
        
        while (in.hasNextLine()) {
            line = in.nextLine();
            lineNumber++;
            
            switch (readingState) {
            case NewMarker:
                try {
                    // Each record must begin with a date in the long format, otherwise reading
                    // stops with an IOException that gives the 1-based line number.
                    d = longFormat.parse(line);
                } catch (ParseException pe) {
                    throw new IOException("Error parsing timeline file at" +
                            " line " + lineNumber + ": expected a new" +
                            " marker date but could not parse the date." +
                            " Error: " + pe.getLocalizedMessage());
                }
                readingState = ReadingState.StartMark;
                break;
                
            // StartMark creates the builder and then falls through into ReadMark, so the first
            // mark line is handled like the ones that follow.
            case StartMark:
                mark = new StringBuilder();
            case ReadMark:
                // A trailing backslash means the field continues on the next line; it is stripped
                // and the state stays in ReadMark. For example, "ab\" then "cd" give "abcd".
                if (line.endsWith("\\")) {
                    readingState = ReadingState.ReadMark;
                    line = line.substring(0, line.length() - 1);
                } else {
                    readingState = ReadingState.StartNotes;
                }
                mark.append(line);
                break;
                
            // StartNotes falls through into ReadNotes in the same way as the mark.
            case StartNotes:
                notes = new StringBuilder();
            case ReadNotes:
                if (line.endsWith("\\")) {
                    readingState = ReadingState.ReadNotes;
                    line = line.substring(0, line.length() - 1);
                } else {
                    readingState = ReadingState.EndMarker;
                }
                
                notes.append(line);
                break;
                
            // Whatever the separator line holds is ignored; the collected date, mark and notes are
            // turned into a marker here.
            case EndMarker:
                String sMark = mark.toString().replace('\0', '\n');
                String sNotes = notes.toString().replace('\0', '\n');
                timeline.addMarker(d, sMark, sNotes);
                readingState = ReadingState.NewMarker;
            // EndMarker falls into this empty default, which has no effect.
            default:
                // no-op
            }
        }
        // The Scanner ends the input quietly on a read error, so the error is thrown here.
        if (in.ioException() != null) throw in.ioException();
        
        return timeline;
    }
    
    public static Timeline readFromFile(String filename)
            throws IOException, FileNotFoundException {
        
        InputStream in = new FileInputStream(filename);
        try {
            return readFromStream(in);
        } finally {
            in.close();
        }
    }
    
    /**
     * Kept in the order that a record's lines are read.
     */
    private enum ReadingState {
        NewMarker, StartMark, ReadMark, StartNotes, ReadNotes, EndMarker
    }
}
