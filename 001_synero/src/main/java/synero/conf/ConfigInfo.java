package synero.conf;

/**
* This is a marker base class describing objects that are configuration
* parameter collections.  All it really does is provide a validate()
* method for all configuration objects, since they all share the same
* requirements for validation.
* 
*/
public abstract class ConfigInfo {
	
	/**
	* Validate the settings in the config object.
	* 
	* @return boolean true if valid, false otherwise
	*/
	public boolean validate() {
		return true;
	}
}
