/*
 * Holds an HL7 message read from an IBM MQ message as an array of segments, each split into fields
 * on "|". copyFrom fills the array and leaves the message's read position where it found it.
 * writeTo and getFirstMSHSegment need that array, so copyFrom must run first. createAck builds the
 * acknowledgement from the first MSH segment plus the site code, application name and version
 * supplied through the setters.
 */
package qml;

import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import synero.AuditLog;

import qml.mq.MQOpException;

/**
 * HL7 parser
 */
public class HL7Result extends PathResult {

	private Logger logger;
	private HL7Segment[] segments = null;
	private String siteCode;
	private String appVersion;
	private String appName;

	public HL7Result(Logger l, MQMessage m) throws MQOpException {
		logger = l;
		copyFrom(m);
	}

	public HL7Result(Logger l) {
		logger = l;
	}

	protected void writeTo(OutputStreamWriter stream) throws IOException {
		// Each segment is written back as its original line followed by a carriage return, the HL7
		// segment terminator.
		for (int i=0; i < segments.length; i++) {
			stream.write(segments[i].getInputString() + "\r");
		}
	}

	public void copyTo(MQMessage m) throws MQOpException {

		throw new MQOpException("Not implemented (yet).");
	}

	/**
	 * Messages was read in using the <code>MQMessage.readLine()</code> operation.
	 * @param m MQMessage to read line from
	 * @throws MQOpException if read failed
	 */
	public void copyFrom(MQMessage m) throws MQOpException {

		ArrayList al = new ArrayList();
		String line = null;

		int offset = 0;
		try {
			// The starting offset is kept so the finally block can rewind the message for any
			// later reader.
			offset = m.getDataOffset();

			line = m.readLine();

			// Reads until no line is left in the message. Each line is split on "|" only.
			while (line != null) {

				HL7Segment seg = new HL7Segment(line, "|");
				al.add(seg);

				line = m.readLine();
			}

			// Convert (parsed) HL7 message to parsed segments
			segments = new HL7Segment[al.size()];
			segments = (HL7Segment[]) al.toArray(segments);
		} catch (IOException ex) {
			// Logs the last line read before the failure, to help locate where reading stopped.
			logger.fine(line);
			throw new MQOpException(ex.getMessage(), ex);
		} finally {
			try {
				// MUST RESTORE THE POSITION!
				m.setDataOffset(offset);
			} catch (IOException ex) {
			}
		}
	}

	public String createAck() {
		String ack = null;
		HL7Segment msh = getFirstMSHSegment();
		// A message without an MSH segment cannot be acknowledged, so this throws an Error rather
		// than returning null.
		if (msh == null) {
			throw new Error("Unable to generate ACK. No MSH segment found.");

		} else {
			// Field 4 of the sender's MSH fills the next field; the ACK declares HL7 version 2.3
			// and the processing id P.
			ack = "MSH|^~\\&|" + getAppName() + "~"	+ getAppVersion()
					+ "^" + getSiteCode() + "|"
					+ msh.getString(4)
					+ "|SENDLAB|NATA^2184^N|" + EDIDate.getHL7TimeStamp()
					+ "||ACK|" + msh.getString(9) + "|P|2.3|||NE|NE\r";

			// MSA|AA accepts the message and echoes field 9 of the sender's MSH, the same value
			// placed in the ACK's own MSH.
			ack += "MSA|AA|" + msh.getString(9) + "||||" + "\r";
		}
		return ack;
	}

	public void writeAuditLog(AuditLog al) {
		System.err.println("TODO: " + toString());
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public HL7Segment getFirstMSHSegment() {
		for (int i=0; i<segments.length; i++) {
			if (segments[i].getHeader().equals(HL7Segment.HDR_MSH)) {
				return segments[i];
			}
		}
		return null;
	}

	public String getSiteCode() {
		return siteCode;
	}

	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

}
