package qml.mq;

import com.ibm.mq.MQEnvironment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qml.ext.MQChannelDefinitionException;

/**
 * MQChannelDefinitionHelper - class to contain details of a channel, with handling for the port.
 * The port details may be a range of ports or a single port.
 *
 */
public class MQChannelDefinitionHelper implements Serializable {

  public static final int DEFAULT_PORT = 1414;

  public static final String DEFAULT_TRANSPORT_TYPE = "TCP";

  String channelName;                      // The name of the channel
  String transportType;                    // The transport type (eg TCP)
  String connectionName;                   // The connection name (host)
  int port = DEFAULT_PORT;
  private int portLo = DEFAULT_PORT;
  private int portHi = DEFAULT_PORT;

  transient ArrayList usedPorts = new ArrayList();

  public MQChannelDefinitionHelper() {

  }

  public MQChannelDefinitionHelper(String channel, String host, String ports) throws MQChannelDefinitionException {

    String channelDef = channel + "/" + DEFAULT_TRANSPORT_TYPE + "/" + host + "(" + ports + ")";
    parse(channelDef);

  }
  public MQChannelDefinitionHelper(String channelDef) throws MQChannelDefinitionException {

    parse(channelDef);

  }

  private void writeObject (ObjectOutputStream s) throws IOException {

    s.writeObject(this.toString());
  }

  private void readObject (ObjectInputStream s) throws IOException, ClassNotFoundException, ParseException {

    String text = (String)s.readObject();
    parse(text);

  }

  public boolean isRange() {
    return getPortLo() < getPortHi();
  }

  public void parse (String channelDef) throws MQChannelDefinitionException {

    String[] parts = channelDef.split("\\/");
    if (parts.length != 3) throw new MQChannelDefinitionException("Invalid client channel definition (" + channelDef +")");

    channelName = parts[0];
    transportType = parts[1];

    if (channelName.length() == 0 || transportType.length() == 0) throw new MQChannelDefinitionException("Invalid client channel definition (" + channelDef +")");
    try {
      // parts[2] is of the form <connection-name>(port-expression)
      // For example qml/tcp/qmlmqm(1414-1416)
      Pattern pat = Pattern.compile("^(.+)\\((.+)\\)");
      Matcher matcher = pat.matcher(parts[2]);
      // If we have a port expression, then extract the low and high port numbers.
      if (matcher.matches()) {
        connectionName = matcher.group(1);
        String[] ranges = matcher.group(2).split("[,-]", 2);
        portLo = Integer.parseInt(ranges[0]);
        portHi = ranges.length > 1 ? Integer.parseInt(ranges[1]) : portLo;
        if (portLo != portHi) {
          normalizePortRange();
          port = getNextRandomPort();
        } else {
          port = portLo;
        }
      } else {
        connectionName = parts[2];
      }
    } catch (NumberFormatException ex) {
      throw new MQChannelDefinitionException("Invalid client channel definition (" + channelDef +")");
    }
  }

  /**
   * @return Returns the channel.
   */
  public String getChannelName() {
    return channelName;
  }

  /**
   * @return Returns the transport type.
   */
  public String getTransportType() {
    return transportType;
  }


  /**
   * @return Returns the host.
   */
  public String getConnectionName() {
    return connectionName;
  }

  /**
   *
   * @return Returns the port.
   */
  public int getPort() {
    return port;
  }

  /**
   *
   * @return String as a range of ports
   */
  public String getPortRange() {
    return isRange() ? portLo + "," + portHi : "" + port;
  }

  /**
   * @return Returns the lowest port.
   */
  public int getPortLo() {
    return portLo;
  }

  /**
   * @param portLo The lowest port to set.
   */
  public void setPortLo(int portLo) {
    this.portLo = portLo;
  }

  /**
   * @return Returns the highest port.
   */
  public int getPortHi() {
    return portHi;
  }

  /**
   * @param portHi The highest port to set.
   */
  public void setPortHi(int portHi) {
    this.portHi = portHi;
  }

  public void normalizePortRange() {

    if (portLo != portHi && portLo > portHi) {
      int temp = portLo;
      portLo = portHi;
      portHi = temp;
    }

  }
  
  public String toString() {

    return channelName + "/" + transportType + "/" + connectionName + "(" + getPortRange() + ")";
  }

  public String toStringCurrentPort() {

    return channelName + "/" + transportType + "/" + connectionName + "(" + port + ")";
  }

  public void setMQEnvironment() {

    MQEnvironment.channel = channelName;
    MQEnvironment.hostname = connectionName;
    MQEnvironment.port = port;

  }

  public void setMQEnvironmentNewPort() {

    if (isRange())
      port = getNextRandomPort();
    else
      port = getPortLo();

    setMQEnvironment();

  }

  private int getNextRandomPort () {
    // The Random object is seeded with the current time on every call.
    Random rand = new Random(System.currentTimeMillis());
    int lo = portLo;
    int hi = portHi;
    int newPort = 0;
    // If usedPort is not set, create a new ArrayList to contain the used ports
    if (usedPorts == null) {
      usedPorts = new ArrayList();
    }
    // If all ports have been used, remove all entries to enable the port range to be reused.
    if (usedPorts.size() == (hi-lo+1)) {
      usedPorts.clear();
    }
    // Pick a random port, retrying up to 10 times to find one that is currently unused.
    for (int i=0; i < 10; ++i) {
      newPort = (int)(rand.nextDouble()*(hi-lo+1)+lo);
      if (usedPorts.contains(new Integer(newPort))) {
        newPort = 0;
        continue;
      } else {
        usedPorts.add(new Integer(newPort));
        break;
      }
    }
    // If all else fails, use the lowest numbered port available.
    if (newPort != 0) {
      return newPort;
    }
    for (int i=lo; i <= hi; ++i) {
      if (usedPorts.contains(new Integer(i)))
        continue;
      else {
        newPort = i;
        usedPorts.add(new Integer(newPort));
        break;
      }
    }
    return newPort;
  }

  public static void main(String[] args) {
    try {
      MQChannelDefinitionHelper mqcd = new MQChannelDefinitionHelper("qml/tcp/qmlmqm2(1414)");
      MQChannelDefinitionHelper mqcd2 = new MQChannelDefinitionHelper("qml/tcp/qmlmqm2(1414,1419)");
      MQChannelDefinitionHelper mqcd3 = new MQChannelDefinitionHelper("qml/tcp/qmlmqm2");
      MQChannelDefinitionHelper mqcd4 = new MQChannelDefinitionHelper("qml/tcp/qmlmqm2(1414-1419)");
      MQChannelDefinitionHelper mqcd5 = new MQChannelDefinitionHelper("qml/tcp/qmlmqm2(1419-1414)");
      System.out.println(mqcd);
      System.out.println(mqcd2);
      System.out.println(mqcd3);
      System.out.println(mqcd4);
      System.out.println(mqcd5);
      System.exit(0);
    } catch (MQChannelDefinitionException ex) {
      ex.printStackTrace();
    }
  }


}
