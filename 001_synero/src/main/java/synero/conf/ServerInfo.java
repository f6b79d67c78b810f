package synero.conf;

import java.util.ArrayList;

import qml.ext.MQChannelDefinitionException;
import qml.mq.MQChannelDefinitionHelper;

public class ServerInfo extends ConfigInfo {

	private MQChannelDefinitionHelper defaultChannel;
	private ArrayList channelDefinitions = new ArrayList();
	private transient String defChannelName;
	private String dataQueue;
	private String hl7AckQueue;
	private String pitAckQueue;
	private String orderQueue;
	private String eventQueue;
	private String infoQueue;


	public ServerInfo() {
		super();
		init();
	}

	private void init() {
		dataQueue = "";
		hl7AckQueue = "";
		pitAckQueue = "";
		orderQueue = "";
		eventQueue = "";
		infoQueue = "";

		defChannelName = "remote.access";

		defaultChannel = new MQChannelDefinitionHelper("remote.access/TCP/mq.example(1505,1510)");
		resetChannel();
	}
	
	public void ensureNotNull(){
		if(dataQueue == null){
			dataQueue = "";
		}
		if(hl7AckQueue == null){
			hl7AckQueue = "";
		}
		if(pitAckQueue == null){
			pitAckQueue = "";
		}
		if(orderQueue == null){
			orderQueue = "";
		}
		if(eventQueue == null){
			eventQueue = "";
		}
		if(infoQueue == null){
			infoQueue = "";
		}
		if(defChannelName == null){
			defChannelName = "remote.access";
		}
		if(defaultChannel == null){
			defaultChannel = new MQChannelDefinitionHelper("remote.access/TCP/mq.example(1505,1510)");
		}
	}

	public boolean validate() {
		if (this.channelDefinitions.size() <= 0 || dataQueue.length() <= 1
				|| hl7AckQueue.length() <= 1 || pitAckQueue.length() <= 1 
				|| eventQueue.length() <= 1 || infoQueue.length() <= 1) {
			return false;
		}else{
			return true;
		}
	}
	
	public void resetChannel() {
		clearChannelDefinitions();
		addChannelDefinition(defaultChannel);
	}
	
	/**
	 * @return Returns the channelDefinitions.
	 */
	public ArrayList getChannelDefinitions() {
		return channelDefinitions;
	}

	public void clearChannelDefinitions() {
		channelDefinitions.clear();
	}
	
	/**
	 * @param channelDefinitions
	 *            The channelDefinitions to set.
	 */
	public void setChannelDefinitions(ArrayList channelDefinitions) {
		this.channelDefinitions = channelDefinitions;
	}

	/**
	 * Add the MQChannelDefinitionHelper object to the collection.
	 * 
	 * @param channelDef
	 *            MQChannelDefinitionHelper
	 */
	public void addChannelDefinition(MQChannelDefinitionHelper channelDef) {
		channelDefinitions.add(channelDef);
	}

	/**
	 * Add the channel definition specified. It will be parsed into a
	 * MQChannelDefinitionHelper object and added to the collection of
	 * channels. Throws an exception if there is a parsing error.
	 * 
	 * @param channelDef
	 *            String
	 * @throws MQChannelDefinitionException
	 */
	public void addChannelDefinition(String channelDef)
			throws MQChannelDefinitionException {
		channelDefinitions.add(new MQChannelDefinitionHelper(channelDef));
	}

	/**
	 * @return Returns the dataQueue.
	 */
	public String getDataQueue() {
		return dataQueue;
	}

	/**
	 * @param newValue
	 *            The dataQueue to set.
	 */
	public void setDataQueue(String newValue) {
		dataQueue = newValue;
	}

	/**
	 * @return Returns the hl7AckQueue.
	 */
	public String getHl7AckQueue() {
		return hl7AckQueue;
	}

	/**
	 * @param newValue
	 *            The hl7AckQueue to set.
	 */
	public void setHl7AckQueue(String newValue) {
		hl7AckQueue = newValue;
	}

	/**
	 * @return Returns the orderQueue.
	 */
	public String getOrderQueue() {
		return orderQueue;
	}

	/**
	 * @param newValue
	 *            The orderQueue to set.
	 */
	public void setOrderQueue(String newValue) {
		orderQueue = newValue;
	}

	/**
	 * @return Returns the eventQueue.
	 */
	public String getEventQueue() {
		return eventQueue;
	}

	/**
	 * @param newValue
	 *            The eventQueue to set.
	 */
	public void setEventQueue(String newValue) {
		eventQueue = newValue;
	}

	/**
	 * @return Returns the pitAckQueue.
	 */
	public String getPitAckQueue() {
		return pitAckQueue;
	}

	/**
	 * @param pitAckQueue
	 *            The pitAckQueue to set.
	 */
	public void setPitAckQueue(String pitAckQueue) {
		this.pitAckQueue = pitAckQueue;
	}

	public String getInfoQueue() {
		return infoQueue;
	}

	public void setInfoQueue(String auditQueue) {
		this.infoQueue = auditQueue;
	}

	/**
	 * @return Returns the defChannelName.
	 */
	public String getDefChannelName() {
		return defChannelName;
	}

	/**
	 * @param channelName The defChannelName to set.
	 */
	public void setDefChannelName(String channelName) {
		defChannelName = channelName;
	}
}
