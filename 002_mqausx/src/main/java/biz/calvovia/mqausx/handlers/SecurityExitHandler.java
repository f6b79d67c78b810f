package biz.calvovia.mqausx.handlers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.ibm.mq.constants.CMQXC;

import biz.calvovia.mqausx.MQAUSXConstants;
import biz.calvovia.mqausx.utils.LogUtils;
import biz.calvovia.mqausx.utils.TeaCipher;

/**
 * Answers the partner's 'A' request (send credentials) with the user's credentials.
 * <p>
 * The request (MSG_LENGTH_SHORT or MSG_LENGTH_LONG bytes):
 * <pre>
 *   0  PRODUCT_ID     8 bytes "MQAUSX  "
 *   8  RELEASE_CODE   4 bytes
 *  12  message type   1 byte, MSG_TYPE_REQUEST_1 ('A')
 *  13  padding        3 bytes
 *  16  challenge      CHALLENGE_LENGTH (16) bytes
 *  32  user data      USER_DATA_LENGTH (212) bytes, long form only
 * </pre>
 * The reply built by processRequest:
 * <pre>
 *   0  PRODUCT_ID     8 bytes
 *   8  RELEASE_CODE   4 bytes
 *  12  message type   1 byte, MSG_TYPE_REPLY_1 ('E')
 *  13  PAD_THREE      3 bytes      (REPLY_HEADER_LENGTH = 16)
 *  16  user id        REPLY_LENGTH (32) bytes, blank padded
 *  48  password       RESPONSE_LENGTH (32) bytes: the password, zero padded, encrypted with
 *                     TeaCipher keyed by the request's challenge
 *  80  server name or security data, USER_DATA_LENGTH (212) bytes, blank padded
 * </pre>
 * Text is ISO-8859-1.
 */
public class SecurityExitHandler {
	public static final int USER_ID_OFFSET = MQAUSXConstants.REPLY_HEADER_LENGTH;
	public static final int PASSWORD_OFFSET = USER_ID_OFFSET + MQAUSXConstants.REPLY_LENGTH;
	public static final int SERVER_OFFSET = PASSWORD_OFFSET + MQAUSXConstants.RESPONSE_LENGTH;

	private String logMode;
	private String logFile;
	private byte[] response = new byte[0];

	public SecurityExitHandler(String logMode, String logFile) {
		this.logMode = logMode;
		this.logFile = logFile;
	}

	/**
	 * Builds the reply to an 'A' request.
	 *
	 * @return MQXCC_OK with the reply ready in getResponse, or MQXCC_SUPPRESS_FUNCTION with no
	 *         reply when the request is not an 'A' request or the user id or password is blank
	 *         or longer than its field
	 */
	public int processRequest(byte[] request, String userId, String password, String serverName) {
		response = new byte[0];
		String server = serverName == null ? "" : serverName.trim();
		if (request == null || request.length < MQAUSXConstants.MSG_LENGTH_SHORT
				|| request[MQAUSXConstants.MSG_TYPE_OFFSET] != MQAUSXConstants.MSG_TYPE_REQUEST_1) {
			log("processRequest() - not a credentials request\n");
			return CMQXC.MQXCC_SUPPRESS_FUNCTION;
		}
		if (userId == null || userId.trim().length() == 0 || password == null || password.trim().length() == 0
				|| userId.trim().length() > MQAUSXConstants.REPLY_LENGTH
				|| password.length() > MQAUSXConstants.RESPONSE_LENGTH
				|| server.length() > MQAUSXConstants.USER_DATA_LENGTH) {
			log("processRequest() - UserID or password blank or too long\n");
			return CMQXC.MQXCC_SUPPRESS_FUNCTION;
		}

		byte[] reply = new byte[SERVER_OFFSET + MQAUSXConstants.USER_DATA_LENGTH];
		Arrays.fill(reply, (byte) ' ');
		put(reply, 0, MQAUSXConstants.PRODUCT_ID + MQAUSXConstants.RELEASE_CODE
				+ MQAUSXConstants.MSG_TYPE_REPLY_1 + MQAUSXConstants.PAD_THREE);
		put(reply, USER_ID_OFFSET, userId.trim());

		byte[] challenge = Arrays.copyOfRange(request, MQAUSXConstants.HEADER_LENGTH,
				MQAUSXConstants.HEADER_LENGTH + MQAUSXConstants.CHALLENGE_LENGTH);
		byte[] plain = Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), MQAUSXConstants.RESPONSE_LENGTH);
		byte[] encrypted = new TeaCipher(challenge, logMode, logFile).encryptBytes(plain, plain.length);
		System.arraycopy(encrypted, 0, reply, PASSWORD_OFFSET, encrypted.length);

		put(reply, SERVER_OFFSET, server);
		response = reply;
		log("processRequest() - reply built for UserID=" + userId.trim() + "\n");
		return CMQXC.MQXCC_OK;
	}

	/**
	 * @return the reply built by the last processRequest, empty when it refused
	 */
	public byte[] getResponse() {
		return response;
	}

	private static void put(byte[] reply, int offset, String text) {
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(b, 0, reply, offset, b.length);
	}

	private void log(String msg) {
		LogUtils.writeLog(logMode, logFile, true, msg.getBytes());
	}
}
