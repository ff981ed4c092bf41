package com.siemens.dirxcommon.logging;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Die Klasse realisiert einen OutputStream, der je nach Einstellung
 * die Nachrichten auf die Konsole und / oder in log-Dateien schreibt.
 * Nach Erreichen einer definierten Zeilenzahl wird jeweils in eine Datei
 * mit einem neuem Sequenznummer geschrieben.
 */
public class LogOutputStream extends OutputStream
{
	/** referenced to the Console to write e.g. debug/warning/error messages */
    private static final PrintStream console = System.out;
    
    /** log file name */
    private final String fileName;

    /** log file name extension */
    private final String fileNameExtension;

    /** max lines in one file */
    private int maxLines;

    /** line number within current file */
    private int currentLineNumber = 0;

    /** number of current file */
    private int currentFileNumber = 0;
    
    /** out handler reference */
    private OutputStream out;

    /** flag, if print to console is in use */
    private boolean printToConsole;
    
    /**
     * Initializes a new instance of the class.
     *
     * @param aFilename - name of the output file
     * with default settings: 5000 lines per file and print to Console.
     * @throws java.io.IOException - io error
     */
    public LogOutputStream(String aFilename)
    	throws IOException
    {
        // Defaults are 5000 lines per file and an echo to the console.
        this(aFilename, 5000, true);
    }

    /**
     * Initializes a new instance of the class.
     *
     * @param aFilename - name of the output file
     * @param aMaxLines - maximum line count per file
     * @param printCon - messages are printed to console in addition to log file
     * @throws java.io.IOException - io error
     */
    public LogOutputStream(String aFilename, int aMaxLines, boolean printCon)
    	throws IOException
    {
        // A name "trace" yields the files trace.000.log, trace.001.log and so on.
        this(aFilename + ".", ".log", aMaxLines, printCon);
    }

    /**
     * Initialisiert eine neue Instanz der Klasse mit den uebergebenen Daten
     *
     * @param theFileName - filename prefix e.g. xxxxxxx.nnn.log with extension .log
     * @param theFileNameExtension - filename extension e.g. xxxxxxx.nnn.log with extension .xxx
     * @param theMaxLines - nr of max numer of lines until new file
     * @param printCon - messages are printed to console in addition to log file
     * @throws java.io.IOException - io error
     */
    public LogOutputStream(String theFileName, String theFileNameExtension, int theMaxLines, boolean printCon)
    	throws IOException
    {
        this.fileName = theFileName;
        this.fileNameExtension = theFileNameExtension;
        this.maxLines = theMaxLines;
        this.printToConsole = printCon;
        // Opening truncates an existing file of the same name.
        out = new BufferedOutputStream(new FileOutputStream(makeFileName(theFileName, 0, theFileNameExtension)));
    }

    private static String makeFileName(String theFileName, int count, String theFileNameExtension) 
    {
    	// The 000 pattern pads to at least three digits: ("trace.", 7, ".log") gives
    	// "trace.007.log", and 1234 stays unpadded.
    	return MessageFormat.format("{0}{1,number,000}{2}", theFileName, count, theFileNameExtension);
    }
    
    /**
     * Returns the max. number of lines defined per file.
     * @return max. number of lines per file.
     */
    public int getMaxLines() {
        return maxLines;
    }

    
    /**
     * Sets the max. number of lines defined per file.
     * @param maxLines - maximum number of lines per file.
     */
    public void setMaxLines(int maxLines) {
        // Takes effect on the next byte; a value at or below the current line count rotates right
        // after that byte.
        this.maxLines = maxLines;
    }

    /**
     * Returns the flag, if the messages are printed to the Console
     * in addition to the output files.
     * @return true, if messages are printed to the Console; otherwise false
     */
    public boolean isPrintToConsole() {
        return printToConsole;
    }

    /**
     * Sets the flag if messages are written to the console in addition to log files.
     * @param printToConsole - true, if messages have to be printed to the Console;
     * otherwise false.
     */
    public void setPrintToConsole(boolean printToConsole) {
        this.printToConsole = printToConsole;
    }

    /**
     * {@inheritDoc}
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public synchronized void write(int b) throws IOException
    {
        // OutputStream's bulk write methods call this once per byte, so rotation can happen in the
        // middle of a bulk write.
        if ( printToConsole ) {
            // This is the System.out captured when the class was initialized; a later
            // System.setOut does not redirect it.
            console.write(b);
        }
        out.write(b);
        // Only LF counts as a line end: CRLF counts once, and a lone CR never counts.
        if ( b ==  0x0a ) {
            currentLineNumber += 1;
        }
        // if the maxLines count has been reached then the current log file
        // will be closed and a new log file will be created for writing
        if ( maxLines > 0 && currentLineNumber >= maxLines ) {
			currentLineNumber = 0;
            currentFileNumber += 1;
            out.flush();
            out.close();
            // An IOException while opening the next file reaches the caller of write.
            out = new BufferedOutputStream(new FileOutputStream(makeFileName(fileName, currentFileNumber, fileNameExtension)));
        }
    }

    /**
     * {@inheritDoc}
     * @see java.io.OutputStream#flush()
     */
	@Override
    public synchronized void flush() throws IOException
    {
        if ( printToConsole ) {
            console.flush();
        }
        out.flush();
    }
    
    /**
     * {@inheritDoc}
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException
    {
        // Flushes both the console and the file before closing; the console stream itself stays
        // open.
        flush();
        out.close();
    }
}
