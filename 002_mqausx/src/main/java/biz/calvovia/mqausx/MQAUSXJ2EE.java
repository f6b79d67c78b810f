/*
 * Implements the MQ client security exit callback, which MQ invokes repeatedly with a reason code
 * on one instance that keeps a user id, password, security data and two credential flags across
 * those calls. The constructors set up tracing and can preset either exit data or a user id and
 * password. On MQXR_INIT_SEC the channel definition's remote credentials are copied in. On
 * MQXR_SEC_MSG a type 1 request is answered by loading credentials and passing them with the
 * received nonce to SecurityExitHandler, whose response bytes are returned to MQ. A type 2 request
 * marks the credentials as retained, and MQXR_TERM clears hasCredentials unless they were
 * retained.
 */
package biz.calvovia.mqausx;

import biz.calvovia.mqausx.handlers.CredentialsParser;
import biz.calvovia.mqausx.handlers.LogSettings;
import biz.calvovia.mqausx.handlers.SecurityExitHandler;
import biz.calvovia.mqausx.utils.LogUtils;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQXC;

/**
 * Security exit for J2EE client connections.
 */
public class MQAUSXJ2EE
    implements MQSecurityExit {
    /** The program name. */
    public static final String PROGRAM_NAME = "MQAUSXJEE";

    /** The user id. */
    private String userId = "";

    /** The password. */
    private String password = "";

    /** The security data. */
    private String securityData = "";

    /** Do we have credentials. */
    private boolean hasCredentials = false;

    /** Have we retained the credentials. */
    private boolean credentialsRetained = false;

    /** The trace setting for logging. */
    private String m_trace_mode = "N";

    /** The trace file for logging. */
    private String m_trace_file = MQAUSXConstants.DEFAULT_LOG_FILE;

    /** The security exit data. */
    private String securityExitData;

    /**
     * Constructor called with no parameter
     *
     */
    public MQAUSXJ2EE ()
    {
        super ();

        // Trace mode and file come from LogSettings, and every later writeLog call in this
        // instance passes these two fields, so they must be set before the first log line below.
        LogSettings ls = new LogSettings ();
        m_trace_mode    = ls.getLogMode ();
        m_trace_file   = ls.getLogFile ();
        
        // An empty file name falls back to a path that LogUtils builds from PROGRAM_NAME.
        if ("".equals (m_trace_file))
        {
            m_trace_file = LogUtils.logFilePath (PROGRAM_NAME);
        }

        // The banner is written on each instantiation, so every channel instance leaves its own
        // separator and version line in the trace.
        LogUtils.writeLog (m_trace_mode, m_trace_file, true, "--------------------------------------------------\n".getBytes ());
        LogUtils.writeLog (m_trace_mode, m_trace_file, true, (PROGRAM_NAME + " : " + MQAUSXConstants.VERSION + " : " + MQAUSXConstants.BUILD_DATE + ".\n").getBytes ());
        LogUtils.writeLog (m_trace_mode, m_trace_file, true, (PROGRAM_NAME + "() - constructor instantiated - after super().\n").getBytes ());

        // It starts false, so credentials survive MQXR_TERM only after a type 2 request message
        // has arrived while hasCredentials was true.
        credentialsRetained = false;
    }

    /**
     * Constructor called with securityExitData parameter
     *
     * @param securityExitDataValue
     */
    public MQAUSXJ2EE (String securityExitDataValue)
    {
        // Delegating to the no-argument constructor first means tracing is ready before anything
        // here is logged.
        this ();

        // A null or blank value leaves securityExitData null, and surrounding whitespace is
        // trimmed, so "  abc " is stored as "abc". Non-blank securityUserData from the channel
        // definition still replaces it at a type 1 request.
        if (securityExitDataValue != null && !"".equals (securityExitDataValue.trim ()))
        {
            securityExitData = securityExitDataValue.trim ();
        }

        // Only whether a value was given is logged, masked as "****", and never the value itself.
        LogUtils.writeLog (m_trace_mode, m_trace_file, true, (PROGRAM_NAME + "(d) - constructor instantiated - securityExitData=" + (securityExitDataValue == null ? null : "****") + ".\n").getBytes ());
    }

    /**
     * Constructor called with userId and password parameters
     *
     * @param userIdValue
     * @param passwordValue
     */
    public MQAUSXJ2EE (String userIdValue, String passwordValue)
    {
        this ();

        // Null or blank input leaves the field at its empty default.
        if (userIdValue != null && !"".equals (userIdValue.trim ()))
        {
            userId = userIdValue.trim ();
        }
        if (passwordValue != null && !"".equals (passwordValue.trim ()))
        {
            password = passwordValue.trim ();
        }

        // Both trimmed values must be non-empty. For example, a user id with a blank password
        // leaves hasCredentials false.
        if (!"".equals (userId) && (userId != null) && !"".equals (password) && (password != null))
        {
            hasCredentials = true;
        }
        
        // The user id is logged as passed in, before trimming, while the password is always
        // masked.
        LogUtils.writeLog (m_trace_mode, m_trace_file, true, (PROGRAM_NAME + "(u,p) - constructor instantiated - UserID=" + userIdValue + " : password=******" + ".\n").getBytes ());
    }

    /**
     * Callback from MQ
     * 
     * @param mqchannelexit
     * @param mqchanneldefinition
     * @param data
     */
    public byte[] securityExit (MQChannelExit mqchannelexit, MQChannelDefinition mqchanneldefinition, byte[] data)
    {
        // The empty array is what MQ gets for every reason except a type 1 request with usable
        // credentials, where the handler's response replaces it.
        byte[] responseBuffer = new byte[0];

        // Each branch sets exitResponse, which tells MQ how to continue, while the returned array
        // carries any data to send.
        switch (mqchannelexit.exitReason)
        {
            case CMQXC.MQXR_INIT:
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, (PROGRAM_NAME + " : " + MQAUSXConstants.VERSION + " : " + MQAUSXConstants.BUILD_DATE + ".\n").getBytes ());
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - CMQXC.MQXR_INIT\n".getBytes ());
                
                // This check only chooses a log line and changes no state.
                String currentPassword = password;
                if (!"".equals (currentPassword) && (currentPassword != null))
                {
                    LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - CMQXC.MQXR_INIT - YES password set\n".getBytes ());
                }
                else
                {
                    LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - CMQXC.MQXR_INIT - no password set\n".getBytes ());
                }

                // data can be null at initialisation, so its length is logged only when present.
                if (data != null)
                {
                    LogUtils.writeLog (m_trace_mode, m_trace_file, true, ("CMQXC.MQXR_INIT - abyte0.length=" + data.length + "\n").getBytes ());
                }
                mqchannelexit.exitResponse = CMQXC.MQXCC_OK;
                break;

            case CMQXC.MQXR_TERM:
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - CMQXC.MQXR_TERM - done, we're out of here.\n".getBytes ());
                // Only the flag is reset, and the userId and password fields keep their values.
                if (!credentialsRetained)
                {
                    hasCredentials = false;
                }

                mqchannelexit.exitResponse = CMQXC.MQXCC_OK;
                break;

            case CMQXC.MQXR_SEC_MSG:
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - CMQXC.MQXR_SEC_MSG\n".getBytes ());
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, ("received - abyte0.length=" + data.length + "\n").getBytes ());
                // The received bytes are logged as text, decoded with the platform default
                // charset.
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, ("received - abyte0=" + new String (data) + "\n").getBytes ());

                // A message is handled only if its length equals one of two constants, its first
                // six bytes spell MQAUSX, and its type byte is one of two request codes. Anything
                // else falls to the else branch and gets MQXCC_OK with an empty buffer.
                if (((data.length == MQAUSXConstants.MSG_LENGTH_LONG) || (data.length == MQAUSXConstants.MSG_LENGTH_SHORT)) && (data[0] == 'M') && (data[1] == 'Q') && (data[2] == 'A') && (data[3] == 'U') && (data[4] == 'S') && (data[5] == 'X')
                    && ((data[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_1) || (data[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_2)))
                {
                    // A new handler is made for each message with the same trace settings.
                    // processRequest must run before getResponse so there is a response to fetch.
                    SecurityExitHandler pwh = new SecurityExitHandler (m_trace_mode, m_trace_file);

                    if (data[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_1)
                    {
                        LogUtils.writeLog (m_trace_mode, m_trace_file, true, "Received REQUEST_SEC_MSG_1\n".getBytes ());
                        byte[] nonce = new byte[MQAUSXConstants.USER_DATA_LENGTH];

                        for (int i = 0; i < nonce.length; ++i)
                        {
                            // The nonce follows the 32-byte header and takes 212 bytes, so it
                            // fills bytes 32 to 243 and ends exactly at the 244-byte message
                            // length.
                            nonce[i] = data[MQAUSXConstants.MSG_LENGTH_SHORT + i];
                        }

                        // Trimming drops padding around the nonce, and loadCredentials may still
                        // replace it if the parser reports non-empty security data.
                        securityData = new String (nonce).trim ();

                        // The channel's securityUserData overrides exit data given to the
                        // constructor when it is non-blank, and it is stored untrimmed.
                        if ((mqchanneldefinition.securityUserData != null) && !"".equals (mqchanneldefinition.securityUserData.trim ()))
                        {
                            securityExitData = mqchanneldefinition.securityUserData;
                        }
                        // If no credential system property is set and the exit data is empty, this
                        // leaves the fields as they are, so values from a constructor or from
                        // MQXR_INIT_SEC are used.
                        loadCredentials (securityExitData);

                        // If the user id or password is still blank, the channel's remote
                        // credentials are tried next.
                        if (!"".equals (userId) && (userId != null) && !"".equals (password) && (password != null))
                        {
                            LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - we have a UserID and password.\n".getBytes ());

                            /* Process the request */
                            mqchannelexit.exitResponse = pwh.processRequest (data, userId, password, securityData);

                            /* Retrieve the response */
                            responseBuffer = pwh.getResponse ();
                            LogUtils.writeLog (m_trace_mode, m_trace_file, true, ("sending2 - responseBuffer.length=" + responseBuffer.length + "\n").getBytes ());
                        }
                        else
                        {
                            // Both remote values must be non-blank, and a lone user id is not
                            // enough.
                            if ((mqchanneldefinition.remoteUserId != null) && (mqchanneldefinition.remotePassword != null) && !"".equals (mqchanneldefinition.remoteUserId.trim ())
                                && !"".equals (mqchanneldefinition.remotePassword.trim ()))
                            {
                                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - we have MQCSP style UserID and password.\n".getBytes ());
                                // These overwrite the fields, so they remain in place for later
                                // calls on this instance.
                                userId = mqchanneldefinition.remoteUserId.trim ();
                                password = mqchanneldefinition.remotePassword.trim ();

                                /* Process the request */
                                mqchannelexit.exitResponse = pwh.processRequest (data, userId, password, securityData);

                                /* Retrieve the response */
                                responseBuffer = pwh.getResponse ();
                                LogUtils.writeLog (m_trace_mode, m_trace_file, true, ("sending2 - responseBuffer.length=" + responseBuffer.length + "\n").getBytes ());
                            }
                            else
                            {
                                LogUtils.writeLog (m_trace_mode, m_trace_file, true, ("securityExit() - UserID or password is blank.  UserID=" + userId + " : password=****" + "\n").getBytes ());
                                // Without credentials the exit suppresses the function and returns
                                // the empty buffer.
                                mqchannelexit.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
                            }
                        }
                    }
                    else
                    {
                        // A type 2 request gets no reply data and only updates the retention flag.
                        LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - request msg 2\n".getBytes ());
                        mqchannelexit.exitResponse = CMQXC.MQXCC_OK;
                        if (hasCredentials)
                        {
                            // retain the credentials until the channel terminates
                            credentialsRetained = true;
                        }
                    }
                }
                else
                {
                    // Messages without the expected header are passed with MQXCC_OK rather than
                    // rejected.
                    mqchannelexit.exitResponse = CMQXC.MQXCC_OK;
                }
                break;

            case CMQXC.MQXR_INIT_SEC:
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - CMQXC.MQXR_INIT_SEC\n".getBytes ());
                if (data != null)
                {
                    LogUtils.writeLog (m_trace_mode, m_trace_file, true, ("CMQXC.MQXR_INIT_SEC - abyte0.length=" + data.length + "\n").getBytes ());
                }

                // Each value is copied separately, so a non-blank user id with a blank password
                // updates only userId. Both may be overwritten at a type 1 request by
                // loadCredentials.
                if ((mqchanneldefinition.remoteUserId != null) && !"".equals (mqchanneldefinition.remoteUserId.trim ()))
                {
                    userId = mqchanneldefinition.remoteUserId.trim ();
                }
                if ((mqchanneldefinition.remotePassword != null) && !"".equals (mqchanneldefinition.remotePassword.trim ()))
                {
                    password = mqchanneldefinition.remotePassword.trim ();
                }
    
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - MQXR_INIT_SEC UserID and password.\n".getBytes ());

                mqchannelexit.exitResponse = CMQXC.MQXCC_OK;
                break;

            case CMQXC.MQXR_SEC_PARMS:
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - CMQXC.MQXR_SEC_PARMS\n".getBytes ());
                // Security parameters need no action here beyond allowing the flow to continue.
                mqchannelexit.exitResponse = CMQXC.MQXCC_OK;
                break;

            default:
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "securityExit() - CMQXC.?OTHER?\n".getBytes ());

                LogUtils.writeLog (m_trace_mode, m_trace_file, true, ("OTHER: CMQXC.MQXR_?? " + mqchannelexit.exitReason + "\n").getBytes ());
                LogUtils.writeLog (m_trace_mode, m_trace_file, true, "ERROR!! - Invoked with unexpected reason!!\n".getBytes ());
                // Any reason not listed above suppresses the function.
                mqchannelexit.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
                break;
        }

        return responseBuffer;
    }

    /**
     * Load all the data pertaining to the userId, password and security data
     * 
     * @param data - the security exit data (i.e. mqsc definition)
     */
    private void loadCredentials (String data)
    {
        // The parser is consulted only when one of three system properties is set or the exit data
        // is non-empty. Otherwise nothing changes, including hasCredentials.
        if ((System.getProperty (MQAUSXConstants.ENV_USER_ID) != null) || (System.getProperty (MQAUSXConstants.ENV_FILE) != null) || (System.getProperty (MQAUSXConstants.ENV_ENCRYPTED_FILE) != null)
            || (!"".equals (data) && (data != null)))
        {
            CredentialsParser cp = new CredentialsParser (m_trace_mode, m_trace_file);
            // On failure both flags are reset, but userId and password keep their earlier values,
            // which the blank check in securityExit then sees.
            if (cp.parse (data))
            {
                userId = cp.getUserId ();
                password = cp.getPassword ();
                // An empty security string from the parser keeps the nonce taken from the message.
                if (!"".equals (cp.getSecurityData ()))
                {
                    securityData = cp.getSecurityData ();
                }
                hasCredentials = true;
            }
            else
            {
                hasCredentials = false;
                credentialsRetained = false;
            }
        }
    }

    /**
     * Get the User ID.
     * 
     * @return string
     */
    public String getUserId ()
    {
        // This returns the current field, which can change during MQXR_INIT_SEC and type 1 request
        // handling.
        return userId;
    }
}
