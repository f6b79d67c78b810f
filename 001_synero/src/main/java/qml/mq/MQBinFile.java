package qml.mq;

/**
 *
 * MQBinFile - class to represent a binary file carried in an MQ message.
 *
 */

public class MQBinFile {
/* 
 In some settings, binary files need to be communicated via an MQ Message.
 This class represents a binary file which may have been in a message.

 The components of this class are:

 MQBinFileMessageHeader (fixed length)
 MQBinFileMessageData
 
 The length of the message header is given in the message header.
 
 The fileName, fileType and length are given in the MQBinFileMessageHeader.
 The actual data is contained in the remainder of the message.
 */
}
