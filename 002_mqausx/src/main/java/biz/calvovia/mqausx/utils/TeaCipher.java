package biz.calvovia.mqausx.utils;

import biz.calvovia.mqausx.MQAUSXConstants;

public class TeaCipher {
	private long k[];
	private String logMode = "N";	// log mode: V - Verbose, D - Diagnostic, N - None
	private String logFile = MQAUSXConstants.DEFAULT_LOG_FILE;
				 
    /**
     * Class constructor
     *
     * @param    k8                  the byte array of key characters.
     * @param    logMode             the log mode setting.
     * @param    logFile             the name of the log file
     */
	public TeaCipher(byte k8[], String logMode, String logFile) {
		int i,j;
		this.logMode = logMode;
		this.logFile = logFile;
		int len = k8.length;

		k = new long[4];
			
		LogUtils.writeLog(logMode, logFile, true, ("TEAV() \n").getBytes());
		
		if(len != 16) 
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+": Key is not 16 bytes");
			
		for(i=j=0;i<len;j++, i+=4) {
			k[j] = (k8[i] <<24) | ((k8[i+1] & 0xff) << 16) | ((k8[i+2] & 0xff) << 8) | (k8[i+3] & 0xff);
		}
	}
	
    /**
     * Encipher the two blocks using the key longs 
     *
     * @param    v                    the two block array
     * @return                        a two block long
     */	
	public long[] encryptBlock(long v[]) {
		long y=v[0],z=v[1],sum=0L,delta=0x9e3779b9L, a,b,d,n=32,w[]=new long[2];

		LogUtils.writeLog(logMode, logFile, true, ("1. sum="+sum + "\n").getBytes());
		
		while(n-->0) {
			a=(z << 4)   & 0xffffffffL;	a ^= (z >>> 5)  & 0xffffffffL;   a+=z;   a&=0xffffffffL;
        	b=(sum + k[(int)(sum & 3)]) & 0xffffffffL;
        	y=(y + ((a ^ b) & 0xffffffffL)) & 0xffffffffL;

		    sum=(sum + delta) & 0xffffffffL;

			d=(y << 4)   & 0xffffffffL;	d ^= (y >>> 5)  & 0xffffffffL;   d+=y;   d&=0xffffffffL;
			b=(sum + k[(int)((sum>>>11) & 3)]) & 0xffffffffL;
			z=(z + ((d ^ b) & 0xffffffffL)) & 0xffffffffL;
		}
		
		w[0]=y & 0xffffffffL;
		w[1]=z & 0xffffffffL;
		LogUtils.writeLog(logMode, logFile, true, ("w[0]="+w[0] + " : w[1]=" + w[1] + " : y="+y + " : z=" + z + "\n").getBytes());
		
		return(w);	
	}
	
    /**
     * Decipher the two blocks using the key longs 
     *
     * @param    v                    the two block array
     * @return                        a two block long
     */	  
	public long[] decryptBlock(long v[]) {
		long y=v[0],z=v[1],sum=0xc6ef3720L,delta=0x9e3779b9L;
		long a,b,d,n=32, w[]=new long[2];

		while(n-->0) {
			d=(y << 4)   & 0xffffffffL;	d ^= (y >>> 5)  & 0xffffffffL;   d+=y;   d&=0xffffffffL;
			b=(sum + k[(int)((sum>>>11) & 3)]) & 0xffffffffL;
			z=(z - ((d ^ b) & 0xffffffffL)) & 0xffffffffL;
			
		    sum=(sum - delta) & 0xffffffffL;

        	a=(z << 4)   & 0xffffffffL;	a ^= (z >>> 5)  & 0xffffffffL;   a+=z;   a&=0xffffffffL;
        	b=(sum + k[(int)(sum & 3)]) & 0xffffffffL;
        	y=(y - ((a ^ b) & 0xffffffffL)) & 0xffffffffL;
		}
		w[0]=y & 0xffffffffL;
		w[1]=z & 0xffffffffL;
		
		return(w);	
	}
	
    /**
     * Encipher the byte array 
     *
     * @param    b                    input byte array to be encrypted.
     * @param    num                  number of bytes to be encrypted
     * @return                        encrypted byte array
     */	  	
	public byte[] encryptBytes(byte b[],int num) {
		// note num must be multiple of 8
		int j=0;
		long r[]=new long[2],rr[];
		byte bytes[]=new byte[num];

		for(j=0;j<num;) {  // j is advanced by 8 in the loop body
									
			r[0]=((long)b[j++] & 0xff) << 24;
			r[0]|=((long)b[j++] & 0xff) << 16;
			r[0]|=((long)b[j++] & 0xff) << 8;
			r[0]|=((long)b[j++] & 0xff);
	
			r[1]=((long)b[j++] & 0xff) << 24;
			r[1]|=((long)b[j++] & 0xff) << 16;
			r[1]|=((long)b[j++] & 0xff) << 8;
			r[1]|=((long)b[j++] & 0xff);
					
			rr=encryptBlock(r);
	
			LogUtils.writeLog(logMode, logFile, true, ("j="+(j-8) + " : rr[0]="+rr[0] + " : rr[1]=" + rr[1] + "\n").getBytes());
	
			bytes[j-8]=(byte)((rr[0] >>> 24) & 0xff);
			bytes[j-7]=(byte)((rr[0] >>> 16) & 0xff);
			bytes[j-6]=(byte)((rr[0] >>> 8) & 0xff);
			bytes[j-5]=(byte)((rr[0]) & 0xff);
	
			bytes[j-4]=(byte)((rr[1] >>> 24) & 0xff);
			bytes[j-3]=(byte)((rr[1] >>> 16) & 0xff);
			bytes[j-2]=(byte)((rr[1] >>> 8) & 0xff);
			bytes[j-1]=(byte)((rr[1]) & 0xff);

		}
		
		return(bytes);
	}
	
    /**
     * Decrypt the byte array 
     *
     * @param    b                    input byte array to be decrypted.
     * @param    num                  number of bytes to be decrypted
     * @return                        decrypted byte array
     */	  
	public byte[] decryptBytes(byte b[],int num) {
		// note num must be multiple of 8
		int j;
		long bb[];
		
		bb = new long[num/4];

		for(j=0;j<bb.length;j+=2) {
									
			bb[j]=((long)b[j<<2] & 0xff) << 24;
			bb[j]|=((long)b[(j<<2)+1] & 0xff) << 16;
			bb[j]|=((long)b[(j<<2)+2] & 0xff) << 8;
			bb[j]|=((long)b[(j<<2)+3] & 0xff);
	
			bb[j+1]=((long)b[(j<<2)+4] & 0xff) << 24;
			bb[j+1]|=((long)b[(j<<2)+5] & 0xff) << 16;
			bb[j+1]|=((long)b[(j<<2)+6] & 0xff) << 8;
			bb[j+1]|=((long)b[(j<<2)+7] & 0xff);
		}
		
		return(decryptToBytes(bb));
	}	

    /**
     * Decrypt the long array 
     *
     * @param    b                    input long array to be decrypted.
     * @return                        decrypted byte array
     */	  	
	public byte[] decryptToBytes(long b[]) {

		int num=b.length;
		long r[]=new long[2],rr[];
		byte bytes[]=new byte[num*4];

		LogUtils.writeLog(logMode, logFile, true, ("b[0]="+b[0] + " : b[1]=" + b[1] + "\n").getBytes());
	
		for(int i=0,j=0;i<num;i+=2, j+=8) {
						
			r[0]=b[i];
			r[1]=b[i+1];
					
			rr=decryptBlock(r);
			
			bytes[j]=(byte)((rr[0] >>> 24) & 0xff);
			bytes[j+1]=(byte)((rr[0] >>> 16) & 0xff);
			bytes[j+2]=(byte)((rr[0] >>> 8) & 0xff);
			bytes[j+3]=(byte)((rr[0]) & 0xff);
	
			bytes[j+4]=(byte)((rr[1] >>> 24) & 0xff);
			bytes[j+5]=(byte)((rr[1] >>> 16) & 0xff);
			bytes[j+6]=(byte)((rr[1] >>> 8) & 0xff);
			bytes[j+7]=(byte)((rr[1]) & 0xff);
		}
		
		return(bytes);
	}	
}
