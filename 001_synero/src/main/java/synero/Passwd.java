/*
 * Converts a password to and from text using the Base64 library's object encoding, and offers a
 * command-line entry point for either direction. Null or empty input is returned unchanged. decode
 * casts the decoded object to String, so its input must be text that encode produced.
 */
package synero;

import others.Base64;

public class Passwd {
    public static String decode(String pwd)
    {       
        String out;
        if(pwd != null && pwd.length() > 0)
        	out = (String) Base64.decodeToObject(pwd);
        else
        	out = pwd;
        
        return out;
    }
    
    public static String encode(String pwd)
    {    	
        String out;
        if(pwd != null && pwd.length() > 0)
        	out = Base64.encodeObject(pwd, 2);
        else
        	out = pwd;
        	
        return out;
    }
    
    public static void main(String[] args)
    {
    	if(args.length == 2 && (args[0].equals("-e") || args[0].equals("-d")))
    	{
    		if(args[0].equals("-e"))
    			System.out.println(encode(args[1]));
    		else
    			System.out.println(decode(args[1]));
    	}
    	else
    	{
    		System.err.println("synero.Passwd -e <text>");
    		System.err.println("synero.Passwd -d <enc text>");
    	}
    }
}
