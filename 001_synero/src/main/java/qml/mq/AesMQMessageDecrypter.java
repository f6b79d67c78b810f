/*
 * Decrypts and authenticates a framed MQ message. The frame holds the original length and the
 * padded length as ints, then three single bytes, then a 33-byte hex MD5 digest, then the padded
 * ciphertext. init(password) must run before decrypt. decrypt calls readData to fill instance
 * fields and reusable buffers, then decrypts with AES in ECB mode without padding and hashes the
 * first originalDataLength plaintext bytes. Only when that hash matches does it return a new
 * message holding the plaintext and the source message's descriptor fields; each call's results
 * stay in fields until the next call overwrites them.
 */
package qml.mq;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import qml.ext.Util;

public class AesMQMessageDecrypter {
    
    static final String KEYGEN_ALGOR = "AES";

    static final String CYPHER_ALGOR = "AES/ECB/NoPadding";
    
    /**
     * Frame header size in bytes: 4 for the original length, 4 for the padded length, 3 single
     * bytes and 33 digest bytes add up to 44.
     */
    static final int HEADER_LENGTH = 44;
    
    /**
     * An MD5 digest is 16 bytes, which is 32 characters when written as two hex digits per byte.
     */
    static final int DIGEST_LENGTH = 32;
    
    int originalDataLength;
    
    int paddedLength;
    
    char version_id;
    
    char reserved1;
    
    char reserved2;
    
    
    byte[] hexDigest = new byte[33];
    
    byte[] digest2 = new byte[16];

    byte[] hexDigest2 = new byte[32];
    
    String digestString;
    
    /**
     * Both buffers start at 50 KiB. Each is replaced by a larger one when a frame's padded length
     * exceeds it, and neither ever shrinks.
     */
    byte[] dataBuffer = new byte[50 * 1024];
    
    byte[] decryptedBuffer = new byte[50 * 1024];
        
    SecretKeySpec secretKeySpec;
    
    Cipher cipher;
    
    MessageDigest md5;
    
    Logger logger;
    
    private String password;

    static final byte[] HEX_CHAR_TABLE = {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3',
        (byte)'4', (byte)'5', (byte)'6', (byte)'7',
        (byte)'8', (byte)'9', (byte)'A', (byte)'B',
        (byte)'C', (byte)'D', (byte)'E', (byte)'F'        
    };
    
    public AesMQMessageDecrypter(Logger logger) {
        this.logger = logger;
    }
    
    /**
     * Each call rebuilds the key from the password's ISO-8859-1 bytes, one byte per character, so
     * AES needs a 16, 24 or 32 character password. The cipher and MD5 instances are created only
     * on the first call, and failures are logged, not thrown.
     */
    public void init(String password) {   
        this.password = password;
        try {
            this.secretKeySpec = new SecretKeySpec(password.getBytes("ISO-8859-1"), KEYGEN_ALGOR);                
        } catch (UnsupportedEncodingException ex) {
            logger.severe(Util.extractExceptionInfo(ex));
        }
        if (cipher == null) {
            try {
                cipher = Cipher.getInstance(CYPHER_ALGOR);
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                logger.severe(Util.extractExceptionInfo(ex));
            } catch (NoSuchPaddingException ex) {
                logger.severe(Util.extractExceptionInfo(ex));
            }
        }
        init();
    }
    
    private void init() {        
        try {        
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        } catch (InvalidKeyException ex) {
            logger.severe(Util.extractExceptionInfo(ex));
        }  
    }

    
    /**
     * Writes into hexDigest2 from index 0 while i runs from offset up to len, then returns the
     * first 32 characters. With offset 0 and len 16, the bytes 0x0A and 0xFF become "0AFF" at the
     * start, in upper case from the table.
     */
    private String toHex(byte[] data, int offset, int len) throws UnsupportedEncodingException {
        final byte[] table = HEX_CHAR_TABLE;
        int index = 0;
        for (int i = offset; i < len; i++) {
            final int v = data[i] & 0xff;
            hexDigest2[index++] = table[v >>> 4];
            hexDigest2[index++] = table[v & 0xf];
        }
        return new String(hexDigest2, 0, DIGEST_LENGTH);
    }
    
    public MQMessageEx decrypt(MQMessageEx me) throws MQOpException {
        MQMessageEx m2 = new MQMessageEx(me.getLogger());
        try {
            readData(me);
            if (decryptedBuffer.length < paddedLength) {
                decryptedBuffer = new byte[paddedLength];
            }
            // With NoPadding, paddedLength must be a multiple of the 16-byte AES block; for
            // example, 100 data bytes arrive as 112. Only the first originalDataLength bytes are
            // hashed and copied, so the padding is dropped.
            int len = cipher.doFinal(dataBuffer, 0, paddedLength, decryptedBuffer);
            md5.update(decryptedBuffer, 0, originalDataLength);
            // digest() also resets md5, so the next message starts a fresh hash.
            len = md5.digest(digest2, 0, digest2.length);
            String digest2String = toHex(digest2, 0, len);
            if (!digest2String.equals(digestString)) {
                throw new MQOpException("Message authentication failed.");    
            }
            m2.write(decryptedBuffer, 0, originalDataLength);
            // copy over message properties from the raw message
            m2.accountingToken = me.accountingToken;
            m2.applicationIdData = me.applicationIdData;
            m2.applicationOriginData = me.applicationOriginData;
            m2.backoutCount = me.backoutCount;
            m2.characterSet = me.characterSet;
            m2.correlationId = me.correlationId;
            m2.encoding = me.encoding;
            m2.expiry = me.expiry;
            m2.feedback = me.feedback;
            m2.format = me.format;
            m2.groupId = me.groupId;
            m2.messageFlags = me.messageFlags;
            m2.messageId = me.messageId;
            m2.messageSequenceNumber = me.messageSequenceNumber;
            m2.messageType = me.messageType;
            m2.originalLength = me.originalLength;
            m2.persistence = me.persistence;
            m2.priority = me.priority;
            m2.putApplicationName = me.putApplicationName;
            m2.putDateTime = me.putDateTime;
            m2.replyToQueueManagerName = me.replyToQueueManagerName;
            m2.replyToQueueName = me.replyToQueueName;
            m2.report = me.report;
            m2.userId = me.userId;
            m2.setDataOffset(0);
        } catch (DigestException ex) {
            throw new MQOpException(ex.getMessage(), ex);
        } catch (Exception ex) {
            init();
            throw new MQOpException(ex.getMessage(), ex);
        }     
        return m2;
    }
    
    private void readData(MQMessageEx m) throws MQOpException {
        try {
            originalDataLength = m.readInt();
            paddedLength = m.readInt();
            version_id = (char)(m.readByte() & 255);;
            reserved1 = (char)(m.readByte() & 255);;
            reserved2 = (char)(m.readByte() & 255);;
            m.readFully(hexDigest);
            digestString = new String(hexDigest, 0, DIGEST_LENGTH);
            if (dataBuffer.length < paddedLength) {
                dataBuffer = new byte[paddedLength];
            }
            m.readFully(dataBuffer, 0, paddedLength);        
        } catch (IOException ex) {
            throw new MQOpException(ex.getMessage(), ex);
        }
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password The password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
