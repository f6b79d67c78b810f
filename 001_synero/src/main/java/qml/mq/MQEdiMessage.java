/*
 * Wraps a received MQ message that carries a file and works out where the file's name and bytes
 * lie. readMessageHeader, run by the constructor or setMessage, picks one of three layouts from
 * the message format: a fixed binary header, a length-prefixed name and length, or no header with
 * the name in the application identity data. The stored header length lets the saveTo methods skip
 * to the file bytes, while the type and validation checks go to the parsed binary header.
 */
package qml.mq;

import com.ibm.mq.MQMessage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

public class MQEdiMessage {
    
    Logger logger;
    
    MQMessage message;
    
    int contentLength;
    
    int headerLength;
    
    String messageFileName;
    
    MQBinFileMessageHeader messageHeader;

    
    /**
     * Instantiates a new EDI message.
     * 
     * @param logger the logger
     * @param m the m
     */
    public MQEdiMessage(Logger logger, MQMessage m) throws MQOpException {
        this.logger = logger;
        this.message = m;
        readMessageHeader();
    }
    
    public MQEdiMessage(Logger logger) {
        this.logger = logger;
    }
    
    public void clear() {
        setMessageFileName(null);
        message = null;
        contentLength = 0;
        headerLength = 0;
        messageHeader = null;
    }
    
    public void setMessage(MQMessage m) throws MQOpException {
        this.message = m;
        readMessageHeader();
    }
    
    /**
     * The BINARY branch reads from the message's current position, but SMPLFILE first rewinds to
     * 0. If no branch matches, the name and lengths keep their earlier values and the new header
     * stays empty.
     */
    protected void readMessageHeader() throws MQOpException {
        try {
            messageHeader = new MQBinFileMessageHeader();
            if (isFormat(MQCEx.FMT_BINFILE)) {
                messageHeader.readMessageHeader(message);
                contentLength = messageHeader.getFileLenght();
                headerLength = messageHeader.getHeaderLength();
                setMessageFileName(messageHeader.getFileName());
            } else if (isFormat(MQCEx.FMT_SMPLFILE)) {
                message.setDataOffset(0);
                // SMPLFILE layout is the name length in bytes, the name, then the content length
                // as an int. For example, a 5-byte name gives a header of 4 + 5 + 4 = 13 bytes,
                // read from the position afterwards.
                int fileNameLength = message.readInt();
                String filename = message.readStringOfByteLength(fileNameLength);
                setMessageFileName(filename);
                contentLength = message.readInt();
                headerLength = message.getDataOffset();
            } else if (message.applicationIdData.length() > 0) {
                setMessageFileName(message.applicationIdData.trim());
                contentLength = message.getDataLength();
                headerLength = 0;
            }
        } catch (IOException ex) {
            throw new MQOpException("Error reading message header.", ex);
        }  
    }
    
    public boolean isFormat(String fmt) {
        // The match is exact, so the argument must carry the trailing spaces of the 8-character
        // format, as in "BINARY  ".
        return message.format.equals(fmt);
    }
    
    public void saveTo(String dir, String filename, boolean overwriteExisting) throws MQOpException {
        try {
            if (filename == null)
                throw new IllegalArgumentException("filename parameter cannot be null.");
            // The header is skipped first because the static saveTo's getDataLength counts only
            // bytes after the current position. A 1000-byte message with a 13-byte header
            // therefore writes 987 bytes.
            message.setDataOffset(headerLength);
            File file = new File(dir, filename);
            // Rejects names such as "../x" whose canonical path leaves dir; the file may still sit
            // in any subdirectory of dir.
            if (!isWithin(new File(dir, "."), file)) {
                throw new MQOpException("File name [" + filename + "] does not resolve to a location inside [" + dir + "]");
            }
            saveTo(getMessage(), file, overwriteExisting);
        } catch (IOException ex) {
            throw new MQOpException("Error saving data to [" + dir + "]", ex);
        }
    }
    
    public void saveTo(File file, boolean overwriteExisting) throws MQOpException {
        try {
            message.setDataOffset(headerLength);
            saveTo(getMessage(), file, overwriteExisting);
        } catch (IOException ex) {
            throw new MQOpException("Error saving data to [" + file.getAbsolutePath() + "]", ex);
        }
    }
    
    /**
     * Reads everything from the message's current position to its end into memory and writes it as
     * the whole file. An existing file is refused unless overwriteExisting is set, and an empty
     * remainder is an error rather than an empty file.
     */
    public static void saveTo(MQMessage m, File file, boolean overwriteExisting) throws MQOpException {
        int len = 0;
        byte[] buffer = null;
        DataOutputStream stream = null;
        try {
            // Check whether the file already exists
            if (!overwriteExisting && file.exists()) {
                throw new MQOpException("File [" + file.getAbsolutePath() + "] already exists. Use overwriteExisting to force overwrite.");
            }
            len = m.getDataLength();
            if (len <= 0) {
                throw new MQOpException("Cannot save empty message [len=" + len + "].");
            }
            buffer = new byte[len];
            m.readFully(buffer);
            stream = new DataOutputStream(new FileOutputStream(file));
            stream.write(buffer);
            stream.flush();
            stream.close();
        } catch (IOException ex) {
            throw new MQOpException("Error saving message to [" + file.getAbsolutePath() + "]", ex);
        } finally {
            if (stream != null) try { stream.close(); } catch (IOException ex) {
                throw new MQOpException("Error trying to close stream.", ex);
            }
        }
    }
    
    /**
     * Walks up the canonical parents of file and succeeds when one equals the canonical dir, so
     * ".." segments and links are resolved before the comparison.
     */
    private static boolean isWithin(File dir, File file) throws IOException {
        File base = dir.getCanonicalFile();
        for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) return true;
        }
        return false;
    }

    public static File createTempFileForMessage(String dir) throws IOException {
        // Creates a new empty file with a unique name, beginning "edis" and ending ".msg", inside
        // dir.
        return File.createTempFile("edis", ".msg", new File(dir));    }

    /**
     * @return The message.
     */
    public MQMessage getMessage() {
        return message;
    }

    /**
     * @return Returns the logger.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * @param logger The logger to set.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return Returns the headerLength.
     */
    public int getHeaderLength() {
        return headerLength;
    }

    /**
     * @param headerLength The headerLength to set.
     */
    protected void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    /**
     * @return Returns the messageFileName.
     */
    public String getMessageFileName() {
        return messageFileName;
    }

    /**
     * @param fileName The messageFileName to set.
     */
    protected void setMessageFileName(String fileName) {
        messageFileName = fileName;
    }
    
    /**
     * The flag checks return false unless a BINARY header was read. The file type checks below
     * need such a header too, since only it sets the file type.
     */
    public boolean isPathologyResult() {
        return messageHeader.isPathologyResult();
    }

    public boolean isDIResult() {
        return messageHeader.isDIResult();
    }
    
    public boolean isPIT () {
        return messageHeader.isPIT();
    }
    
    public boolean isHL7 () {
        return messageHeader.isHL7();
    }
    
    public boolean isXML() {
        return messageHeader.isXML();
    }

    public boolean isEXE() {
        return messageHeader.isEXE();
    }

    public String getFileType() {
        return messageHeader.getFileType();
    }
    
    /**
     * Only BINARY messages carry a hash to check, an MD5 of the bytes after the header; other
     * formats count as valid. The check moves the read position, but saveTo resets it anyway.
     */
    public boolean validate() throws MQOpException {
        if (isFormat(MQCEx.FMT_BINFILE))
            return messageHeader.validate(message);
        else
            return true;
    }
}
