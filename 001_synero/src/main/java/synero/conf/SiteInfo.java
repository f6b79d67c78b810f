/*
 * Holds a site code and a password for one site. The password is kept in the form produced by
 * Passwd.encode and decoded again on read; an empty string passes through both ways unchanged.
 */
package synero.conf;

import synero.Passwd;

/**
 * Contains informations for a Site.
 *
 */
public class SiteInfo extends ConfigInfo {

	private String siteCode;
	private String password;

	public SiteInfo() {
		siteCode = "";
		password = "";
	}

	public boolean validate() {
		// The password length tested here is that of the stored encoded form, not of the text
		// given to setPassword.
		return (siteCode != null && siteCode.length() >= 9 && password != null && password.length() > 4);
	}

	public String getSiteCode() {
		return siteCode;
	}

	public void setSiteCode(String sc) {
		siteCode = sc;
	}
	
	public String getPassword() {
		String pwd;
		if(password.length() > 0) {
			pwd = Passwd.decode(password);
		} else {
			pwd = password;
		}
		return pwd;
	}

	public void setPassword(String pwd) {
		if(pwd.length() > 0) {
			password = Passwd.encode(pwd);
		} else {
			password = pwd;
		}
	}

}
