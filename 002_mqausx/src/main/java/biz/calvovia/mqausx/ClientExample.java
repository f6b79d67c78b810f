package biz.calvovia.mqausx;

import java.security.SecureRandom;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQXC;

/**
 * Plays the MQ client's part for a security exit, since no queue manager runs here: it calls the
 * exit as the client does while it starts a channel, with the partner's 'A' and 'C' requests,
 * and prints each exit response and reply.
 * <p>
 * Usage: ClientExample &lt;exit class&gt; &lt;queue manager&gt; &lt;connection name&gt; [security user data]
 */
public class ClientExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: ClientExample <exit class> <queue manager> <connection name> [security user data]");
			System.exit(2);
		}
		MQSecurityExit exit = (MQSecurityExit) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		MQChannelDefinition channel = new MQChannelDefinition();
		channel.queueManagerName = args[1];
		channel.connectionName = args[2];
		channel.securityUserData = args.length > 3 ? args[3] : "";

		call(exit, channel, CMQXC.MQXR_INIT, null);
		call(exit, channel, CMQXC.MQXR_INIT_SEC, null);
		byte[] challenge = new byte[MQAUSXConstants.CHALLENGE_LENGTH];
		new SecureRandom().nextBytes(challenge);
		call(exit, channel, CMQXC.MQXR_SEC_MSG, request(MQAUSXConstants.MSG_LENGTH_LONG, MQAUSXConstants.MSG_TYPE_REQUEST_1, challenge));
		call(exit, channel, CMQXC.MQXR_SEC_MSG, request(MQAUSXConstants.MSG_LENGTH_SHORT, MQAUSXConstants.MSG_TYPE_REQUEST_2, challenge));
		call(exit, channel, CMQXC.MQXR_TERM, null);
		System.exit(0);
	}

	/** A partner's request: PRODUCT_ID, RELEASE_CODE, the type, padding, then the challenge. */
	static byte[] request(int length, char type, byte[] challenge) {
		byte[] request = new byte[length];
		byte[] header = (MQAUSXConstants.PRODUCT_ID + MQAUSXConstants.RELEASE_CODE + type + MQAUSXConstants.PAD_THREE).getBytes();
		System.arraycopy(header, 0, request, 0, header.length);
		System.arraycopy(challenge, 0, request, MQAUSXConstants.HEADER_LENGTH, challenge.length);
		return request;
	}

	static void call(MQSecurityExit exit, MQChannelDefinition channel, int reason, byte[] data) {
		MQChannelExit channelExit = new MQChannelExit();
		channelExit.exitReason = reason;
		byte[] reply = exit.securityExit(channelExit, channel, data);
		StringBuilder text = new StringBuilder();
		for (int i = 0; reply != null && i < reply.length; i++)
			text.append(reply[i] >= 32 && reply[i] < 127 ? (char) reply[i] : '.');
		System.out.println("reason " + reason + ": exit response " + channelExit.exitResponse + ", reply "
				+ (reply == null ? 0 : reply.length) + " bytes [" + text + "]");
	}
}
