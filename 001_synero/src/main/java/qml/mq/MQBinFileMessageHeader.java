package qml.mq;

import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import qml.ext.Util;

/**
 * The Class MQBinFileMessageHeader.
 */
class MQBinFileMessageHeader {

    public static final String TYPE_PIT = "PIT";

    public static final String TYPE_HL7 = "HL7";

    public static final String TYPE_XML = "XML";

    public static final String TYPE_EXE = "EXE";

    /** The Constant SRC_HASH_LENGTH. */
    public final static int SRC_HASH_LENGTH = 34;
    
    public final static int FILE_NAME_LENGTH = 64;
    
    public final static int FILE_TYPE_LENGTH = 4;
    
    /** The hdr_length. */
    int hdr_length;
    
    /** The hdr_major. */
    byte hdr_major;
    
    /** The hdr_minor. */
    byte hdr_minor;
    
    /** The src_hash. */
    byte src_hash[] = new byte[SRC_HASH_LENGTH];
    
    /** The file_length. */
    int file_length;
    
    /** The file_name. */
    byte file_name[] = new byte[FILE_NAME_LENGTH];
    
    /** The file_type. */
    byte file_type[] = new byte[FILE_TYPE_LENGTH];
    
    /** The hdr_flag_1. */
    byte hdr_flag_1;
    
    /** The hdr_flag_2. */
    byte hdr_flag_2;
    
    /** The hdr_flag_3. */
    byte hdr_flag_3;
    
    /** The hdr_flag_4. */
    byte hdr_flag_4;
    
    String fileType = null;
    
    MessageDigest messageDigest = null;
    
    /**
     * Read.
     * 
     * @param m the m
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public boolean readMessageHeader(MQMessage m) throws IOException {
        
        hdr_length = m.readInt();
        hdr_major = m.readByte();
        hdr_minor = m.readByte();
        m.readFully(src_hash);
        file_length = m.readInt();
        m.readFully(file_name);
        m.readFully(file_type);
        hdr_flag_1 = m.readByte();
        hdr_flag_2 = m.readByte();
        hdr_flag_3 = m.readByte();
        hdr_flag_4 = m.readByte();
        // The four-byte field pads the three-letter type, e.g. "PIT" and a space or NUL.
        fileType = new String(file_type).trim();
        
        return true; 
    }
    
    /**
     * Gets the file_ name.
     * 
     * @return the file_ name
     */
    public byte[] get_File_Name() { return file_name; }
    
    /**
     * Gets the file name.
     * 
     * @return the file name
     */
    public String getFileName() {
        String name = new String(file_name);
        if (name.indexOf('\0') != -1) return name.substring(0, name.indexOf('\0'));
        return name.trim(); 

    }
    
    /**
     * Gets the length.
     * 
     * @return the length
     */
    public int getHeaderLength() {
        return hdr_length;
    }

    /**
     * Gets the content length.
     * 
     * @return the content length
     */
    public int getContentLength() {
        return this.file_length;
    }
    
    /**
     * Gets the source hash.
     * 
     * @return the src hash
     */
    public byte[] getSourceHash() { return src_hash; }

    public int getFileLenght() {
        return this.file_length;
    }
    
    public boolean validate(MQMessage m) throws MQOpException {
        if (messageDigest == null) {
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                throw new MQOpException("Error creating message digest.", ex);
            } 
        }
        messageDigest.reset();
        byte[] buffer = null;
        try {
            m.setDataOffset(getHeaderLength());
            buffer = new byte[m.getDataLength()];
            m.readFully(buffer);
            byte[] key = messageDigest.digest(buffer);
            String hexKey = Util.toHex(key);
            String srcKey = new String(src_hash).trim();
            return srcKey.equalsIgnoreCase(hexKey);
        } catch (IOException ex) {
            throw new MQOpException("Error validating message digest.", ex);
        } catch (NumberFormatException ex) {
            throw new MQOpException("Error validating message digest.", ex);
        }
    }
    
    public boolean isPathologyResult () {
        return (hdr_flag_3 == 'P');
    }
    
    public boolean isDIResult() {
        return (hdr_flag_3 == 'I');
    }
    
    public String getFileType() {
        return fileType;
    }
    
    public boolean isPIT() {
        return fileType.equals(TYPE_PIT);
    }
    
    public boolean isHL7() {
        return fileType.equals(TYPE_HL7);
    }
    
    public boolean isXML() {
        return fileType.equals(TYPE_XML);
    }
    
    public boolean isEXE() {
        return fileType.equals(TYPE_EXE);
    }
    /**
     * Dump.
     * 
     * @param pw the pw
     */
    public void dump(PrintWriter pw) {
        
        pw.println("hdr_length:             " + hdr_length);
        pw.println("hdr_major:              " + hdr_major);
        pw.println("hdr_minor:              " + hdr_minor);
        pw.println("src_hash:               " + new String(src_hash));
        pw.println("file_length:            " + file_length);
        pw.println("file_name:              " + new String(file_name));
        pw.println("file_type:              " + new String(file_type));
        pw.println("hdr_flag_1:             " + hdr_flag_1);
        pw.println("hdr_flag_2:             " + hdr_flag_2);
        pw.println("hdr_flag_3:             " + hdr_flag_3);
        pw.println("hdr_flag_4:             " + hdr_flag_4);
        pw.flush();

    }
}
