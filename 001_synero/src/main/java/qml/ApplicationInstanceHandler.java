package qml;

/**
 * Handles a message sent from the client (another instance) of the 
 * server (this running instance).
 */
public interface ApplicationInstanceHandler {
    
    /**
     * Called with the text that another instance sent to this running one.
     */
    void onInstanceMessage(String message);
}
