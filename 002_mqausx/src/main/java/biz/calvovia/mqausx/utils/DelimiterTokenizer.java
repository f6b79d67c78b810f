package biz.calvovia.mqausx.utils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The <code>DelimiterTokenizer</code> class provides functionality similar to the JDK
 * <code>StringTokenizer</code> class. The main difference is that, when trimming is set,
 * <code>DelimiterTokenizer</code> returns empty tokens between consecutive delimiters.
 * For example when using a comma as the delimiter, the string "3,2,,5" will return the
 * tokens: '3','2','' and '5' whereas in <code>StringTokenizer</code> the '' token would be skipped.<br><br>
 * 
 * Delimiters are given in two sets: delimiters that are skipped, and delimiters that are
 * also returned as tokens. Each returned delimiter is a string of length one.<br><br>
 * 
 * The default delimiter characters are space, line feed (\n), carriage return (\r),
 * tab (\t) and form feed (\f).<br><br>
 * 
 * @see java.util.StringTokenizer
 */

public class DelimiterTokenizer implements Enumeration, Iterator
{
	protected String input = null;
    protected int inputLength = 0;
	protected String delimiters = null;
    protected String returnDelimiters = null; // delimiters that are also returned as tokens
    protected int position = 0; // position in the input, or -1 at the end of the input
    protected boolean emptyToken = false; // indicates that we've just parsed an empty token
    protected char maxDelimiterChar; // cache largest delimiter character for improved performance.
    protected boolean trimming; // indicates whether empty tokens around delimiters are returned
    protected int limit; // position at which the current input or delimiters were set
    protected int tokenCount = -1; // cached token count, negative when not yet counted

    /**
     * Returns the position of the next delimiter at or after the given position,
     * or -1 if there is none.
     */
    private int findNextStart(final int startSearchPos) {
		int searchPos;
		char c;
		
    	for (searchPos = startSearchPos; ; searchPos++)	{
    		c = input.charAt(searchPos);
    		if (c <= maxDelimiterChar) {
    			if ( (delimiters != null) && (delimiters.indexOf(c) != -1) ) break;
    			if ( (returnDelimiters != null) && (returnDelimiters.indexOf(c) != -1) ) break;
    		}
    		
    		if (searchPos == (inputLength - 1)) {
    			searchPos = -1;
    			break;
    		}
    	}
    	return searchPos;
    }
    
	/**
	 * Constructs a string tokenizer for the specified string.
	 * The characters in the <code>delimetersToUse</code> argument
	 * are skipped, the characters in the <code>returnDelimetersToUse</code>
	 * argument are also returned as tokens.
	 *
	 * @param   str                   a string to be parsed.
	 * @param   delimetersToUse       the delimiters that are skipped.
	 * @param   returnDelimetersToUse the delimiters that are returned as tokens.
	 */
	public DelimiterTokenizer(String str, String delimetersToUse, String returnDelimetersToUse) {
		this(str, delimetersToUse, returnDelimetersToUse, false);
	}
	
	/**
	 * Constructs a string tokenizer for the specified string.
	 * The characters in the <code>delimetersToUse</code> argument
	 * are skipped, the characters in the <code>returnDelimetersToUse</code>
	 * argument are also returned as tokens.
	 *
	 * @param   str                   a string to be parsed.
	 * @param   delimetersToUse       the delimiters that are skipped.
	 * @param   returnDelimetersToUse the delimiters that are returned as tokens.
	 * @param   trimmingIn            flag indicating whether empty tokens around
	 *		delimiters are returned.
	 */
	public DelimiterTokenizer(String str, String delimetersToUse, String returnDelimetersToUse, boolean trimmingIn) {
	    super();
	    initialize(delimetersToUse, returnDelimetersToUse);
	    setInput(str);
	    setTrimming(trimmingIn);
	}

	/**
	 * Contruct a tokenizer with the string to tokenize, a set of characters to use
	 * as delimiters and a flag indicating whether to return the delimiters as tokens
	 * or not.
	 *
	 * @param str String to tokenize
	 * @param delimetersToUse set of delimiter characters to use
	 * @param returnDelimitersToUse if true, delimiters are returned as tokens 
	 */
	public DelimiterTokenizer(String str, String delimetersToUse, boolean returnDelimitersToUse) {
		this( str, 
				(returnDelimitersToUse ? null : delimetersToUse),  // don't use delimiters if we're returning them
				(returnDelimitersToUse ? delimetersToUse : null));
	}
	
	/**
	 * Construct a tokenizer with the string to tokenize, and a set of characters to use
	 * as delimiters. The delimiters are not returned as tokens.
	 *
	 * @param str String to tokenize
	 * @param delimiterSet set of delimiter characters to use
	 */
	public DelimiterTokenizer (String str, String delimiterSet) {
		this( str, delimiterSet, (String) null);  // don't return delimiters
	}

	/**
	 * Construct a tokenizer with the string to tokenize, using white space chars
	 * as delimiters. This delimeter set is " \t\n\r\f"; the delimiters are not returned
	 * as tokens.
	 *
	 * @param str String to tokenize
	 */
	public DelimiterTokenizer (String str) {
	    this(str, " \t\n\r\f");     // the delimiters
	}
	
	/**
	 * Resets the tokenizer's string input.
	 * Any tokens not yet read will be lost.
	 *
	 * @param inputIn  the string to be tokenised
	 */
	public void setInput(String inputIn)
	{
	    if (inputIn == null) {
	        throw new NullPointerException();
	    }
	    
	    input = inputIn;
		inputLength = input.length();
	    emptyToken = false;
	    position = (inputLength > 0) ? 0 : -1;
	    limit = 0;
	    tokenCount=-1;
	}	    


	/**
	 * Common method for setting the delimiters and cached variables.
	 *
	 * @param delimiterSet set of delimiter characters to skip, may be null. 
	 * @param newReturnDelimiters set of delimiter characters to return as tokens, may be null.
	 */
	private void initialize (String delimiterSet, String newReturnDelimiters) {
	    delimiters = delimiterSet;
	    returnDelimiters = newReturnDelimiters;
	    limit = (position != -1) ? position : inputLength;
	    maxDelimiterChar = 0;
	    
	    for (int i = 0; (delimiterSet != null) && (i < delimiterSet.length()); i++)
	        if (maxDelimiterChar < delimiterSet.charAt(i))
	            maxDelimiterChar = delimiterSet.charAt(i);

	    for (int i = 0; (newReturnDelimiters != null) && (i < newReturnDelimiters.length()); i++)
	        if (maxDelimiterChar < newReturnDelimiters.charAt(i))
	            maxDelimiterChar = newReturnDelimiters.charAt(i);	        
	    tokenCount=-1;
	}
	
	/**
	 * @see java.util.StringTokenizer#hasMoreTokens
	 */
	public boolean hasMoreTokens () {
	    if (tokenCount == 0) {
	        return false;
	    } else if (tokenCount > 0) {
	        return true;       
	    }
	    
	    int startPosion = position;
	    boolean startEmptyToken = emptyToken;
		
	    int positionCopy = position;
	    boolean emptyTokenCopy = emptyToken;		
		
		boolean advanceOut = advance();
	    while (position != positionCopy || emptyToken != emptyTokenCopy) {
	        if (advanceOut) {
	            position = startPosion;
	            emptyToken = startEmptyToken;
	            return true;
	        } else {
	            positionCopy = position;
	            emptyTokenCopy = emptyToken;
	            advanceOut = advance();	            
	        }
	    }
	    position = startPosion;
	    emptyToken = startEmptyToken;
	    return false;	    
	}
	
	/**
	 * Returns the current position in the input.
     *
	 * @return int position in input, or -1 at the end of the input
	 */
	public int getPosition () {
	    return position;
	}

	/**
	 * @see java.util.StringTokenizer#nextToken
	 */
	public String nextToken ()
	{
	    int startPosition = position;
		
	    int positionCopy = position;
	    boolean emptyTokenCopy = emptyToken;		
		
		boolean advanceOut = advance();
		
	    while (position != positionCopy || emptyToken != emptyTokenCopy) {
	        if (advanceOut) {
	            tokenCount--;
	            return (emptyToken) ? "" : input.substring (startPosition, (position != -1) ? position : inputLength);
	        } else {
	            startPosition = position;
	            positionCopy = position;
	            emptyTokenCopy = emptyToken;	            	            
	            advanceOut = advance();	            
	        }
	    }
	    throw new NoSuchElementException();	
	}
	
    /**
     * Checks whether there is another token, leaving the position at the start of it
     * when there is one. The cached token count is discarded.
     *
     * @return boolean whether there is another token
     */
    public boolean peekHasMoreTokens() {
        int startPosition = position;
        boolean startEmptyToken = emptyToken;
        
        int positionCopy = position;
        boolean emptyTokenCopy = emptyToken;        
        
        boolean advanceOut = advance();
        tokenCount = -1;        
        while (position != positionCopy || emptyToken != emptyTokenCopy) {
            if (advanceOut) {
                position = startPosition;
                emptyToken = startEmptyToken;
                return true;
            } else {
                positionCopy = position;
                emptyTokenCopy = emptyToken;  
                startPosition = position;
                startEmptyToken = emptyToken;
                advanceOut = advance();                 
            }
        }
        return false;         
    }	
	
	/**
	 * Returns the next token that would be returned when <code>nextToken</code>
	 * is called. Note that this method allows a look ahead to see what
	 * the next token will be.
	 *
	 * @return String	the next token, without advancing
	 */
	public String peekToken() {
	    int position = this.position;
	    boolean emptyToken = this.emptyToken;
	    int tokenCount = this.tokenCount;	    
	    
		String peekedToken = nextToken();
		this.position = position;
		this.emptyToken = emptyToken;
		this.tokenCount = tokenCount;
		return peekedToken;
	}

	/**
	 * Advances past the next token, delimiter or empty token.
	 * <p>
	 * Empty tokens are only produced when trimming is set: at the position where the
	 * input or delimiters were set, between two consecutive delimiters, and after a
	 * delimiter at the end of the input.
	 * </p>
	 *
	 * @return boolean Whether a token was passed.
	 */
	private boolean advance () {
	    // handling trimming case at the position where the input or delimiters were set
	    if ((trimming) && (!emptyToken) && ((limit == position) || ((position == -1) && (inputLength == limit)))) {
	        if (inputLength == limit) {
	            emptyToken = true;
	            return true;
	        } else {
	            char c = input.charAt(position);
	            if ( ((c <= maxDelimiterChar) && (delimiters != null) && (delimiters.indexOf(c) != -1)) ||
	                 ((returnDelimiters != null) && (returnDelimiters.indexOf(c) != -1)) ) {
	                emptyToken = true;
	                return true;
	            }
	        }
	    }
	    
		if (position != -1) {
			char c = input.charAt(position);
			if ((trimming) && (!emptyToken) && (position > limit)) {
			    char c2 = input.charAt(position - 1);
	            if ((c <= maxDelimiterChar) && 
	                (c2 <= maxDelimiterChar) &&
	                ( ((delimiters != null) && (delimiters.indexOf(c) != -1)) ||
	                  ((returnDelimiters != null) && (returnDelimiters.indexOf(c) != -1)) ) &&
	                ( ((delimiters != null) && (delimiters.indexOf(c2) != -1)) ||
		              ((returnDelimiters != null) && (returnDelimiters.indexOf(c2) != -1)) ) ) {
	                emptyToken = true;
	                return true;
	            }			    
			}

		    int newPosition = -1;
			if (position < (inputLength - 1) ) {
				// Find the position of the next delimiter, which ends the current token.
				newPosition = findNextStart(position + 1);
			}
			
			// A delimiter is skipped, unless it is returned as a token;
			// otherwise we advance past the token and return true.
			if ((c <= maxDelimiterChar) && ( 
				((delimiters != null) && (delimiters.indexOf(c) != -1)) ||
				((returnDelimiters != null) && (returnDelimiters.indexOf(c) != -1)) )
			) {
				if ((returnDelimiters != null) && (returnDelimiters.indexOf(c) != -1)) {
					// We've found a delimiter, but in return delimiters mode the delimiter
					// is a token. We must return true only for this case.
					emptyToken = false;
					position = (position < (inputLength - 1)) ? (position + 1) : -1;
				    return true;
				}
                emptyToken = false;
				position = (position < (inputLength - 1)) ? (position + 1) : -1;
			    return false;
			} else {
			    position = newPosition;
			    emptyToken = false;
			    return true;
			}
		} else {
		    // trimming a trailing delimiter:
		    if ((trimming) && (!emptyToken) && (inputLength > 0)) {
		        char c = input.charAt(inputLength - 1);
		        if ( ((c <= maxDelimiterChar) && (delimiters != null) && (delimiters.indexOf(c) != -1)) ||
		             ((returnDelimiters != null) && (returnDelimiters.indexOf(c) != -1)) ) {
		            emptyToken = true;
		            return true;
		        }		        
		    }
		}
		return false;
	}

	/**
	 * Calculates the number of times that this tokenizer's
	 * <code>nextToken</code> method can be called before it generates an
	 * exception.  The current position is not advanced.
	 *
	 * @return  the number of tokens remaining in the string using the current
	 *          delimiter set.
	 * @see     #nextToken()
	 */
	public int countTokens() {
	    if (tokenCount >= 0) {
	        return tokenCount;
	    } else {
		    int count = 0;
		    int temp = position;
		    boolean emptyTokenTemp = emptyToken;
		    int positionCopy = position;
		    boolean emptyTokenCopy = emptyToken;		    
			
			boolean advanceOut = this.advance();
		    while (position != positionCopy || emptyToken != emptyTokenCopy) {
		        if (advanceOut) {
		            count++;
		        }
	            positionCopy = position;
	            emptyTokenCopy = emptyToken;
	            advanceOut = advance();			    
			}
		    
			position = temp;
			emptyToken = emptyTokenTemp;
			tokenCount = count;
			return count;
	    }
	}

	
	/**
	 * Gets all remaining tokens using the current delimiters.
	 * 
	 * @return String[] all remaining tokens using the current delimiters
	 */
	public String[] getAllTokens() {
	   String[] remainingTokens = new String[countTokens()];
	    
	    for (int i = 0; hasMoreTokens(); i++) {
	        remainingTokens[i] = nextToken();
	    }
	    return remainingTokens;
	}
	
	/**
	 * Clears both delimiter sets and returns the next token, which is
	 * the remainder of the input.
	 *
	 * @return     the next token from this string tokenizer.
	 * @exception  NoSuchElementException  if there are no more tokens in this
	 *               tokenizer's string.
	 */
	public String nextTokenDefaultDelims() { return this.nextTokenWith(null, null);}
	
	/**
	 * Sets the given delimiters either as delimiters that are returned as tokens or as
	 * delimiters that are skipped, and returns the next token.
	 *
	 * @param delimiters set of delimiter characters
	 * @param returnDelims flag indicating if delimiters returned as tokens
	 * @return String the next token for these settings
	 */
	public String nextTokenWithMode (String delimiters, boolean returnDelims) {
	    if (returnDelims) {
	        return nextTokenWith(null, delimiters);
	    } else {
	        return nextTokenWith(delimiters, null);
	    }
	}
	
	/**
	 * Sets the given delimiters, which are not returned as tokens, and returns the next token.
	 *
	 * @param delims set of delimiter characters
	 * @return next token
	 */
	public String nextTokenDelims (String delims) {
	    return nextTokenWith(delims, null);
	}

	/**
	 * Sets the delimiters and returns the next token.
	 *
	 * @param delims the delimiters that are skipped
	 * @param returnDelims the delimiters that are returned as tokens
	 * @return String the next token
	 * @exception NoSuchElementException if there are no more tokens for the current delimiters
	 */
	public String nextTokenWith (String delims, String returnDelims) {
	    initialize(delims, returnDelims);
	    return nextToken();
	}

	/**
	 * Sets the delimiters and the trimming flag and returns the next token.
	 *
	 * @param  delims            the delimiters that are skipped.
	 * @param  returnDelims      the delimiters that are returned as tokens.
	 * @param  trimming          the trimming flag.
	 * @return     the next token.
	 * @exception  NoSuchElementException  if there are no more tokens in this
	 *               tokenizer's string.
	 */
	public String nextTokenTrimmed (String delims, String returnDelims, boolean trimming) {
	    initialize(delims, returnDelims);
	    this.setTrimming(trimming);
	    return nextToken();
	}
	
	/**
	 * Sets the tokenizer's delimiters, none of which are returned as tokens.
	 *
	 * @param newDelimiterSet            The set of delimiters.
	 */
	public void setDelimiters (String newDelimiterSet) {
	    initialize(newDelimiterSet, null);
	}
	
	/**
	 * Sets the tokenizer's delimiters.
	 *
	 * @param delims the delimiters that are skipped
	 * @param returnDelims the delimiters that are returned as tokens
	 */
	public void reset (String delims, String returnDelims) {
	    initialize(delims, returnDelims);
	}	
	
	/**
	 * Sets the tokenizer's delimiters and trimming flag.
	 *
	 * @param delims the delimiters that are skipped
	 * @param returnDelims the delimiters that are returned as tokens
	 * @param trimming flag indicating whether empty tokens around delimiters are returned
	 */
	public void resetTrimmed (String delims, String returnDelims, boolean trimming) {
	    initialize(delims, returnDelims);
	    setTrimming(trimming);
	}

	/**
	 * Sets the given delimiters either as delimiters that are returned as tokens or as
	 * delimiters that are skipped.
	 *
	 * @param delims set of delimiter characters
	 * @param returnDelimiters mode
	 */
	public void resetWithMode (String delims, boolean returnDelimiters) {
	    initialize(returnDelimiters ? null : delims, returnDelimiters ? delims : null);
	}	
	
	/**
	 * Sets the given delimiters, none of which are returned as tokens, and counts the number of tokens.
	 *
	 * @param delimiterSet the delimiter set
	 * @return the number of tokens
	 */
	public int countTokensIn (String delimiterSet) {
	    initialize(delimiterSet, null);
	    return countTokens();
	}
	
	/**
	 * Sets the trimming flag. When set, empty tokens are returned
	 * between two consecutive delimiters, at the position where the input or
	 * delimiters were set and after a delimiter at the end of the input.
	 *
	 * @param trimmingIn boolean shouldTrim
	 */
	public void setTrimming(boolean trimmingIn) {
		tokenCount=-1;
	   this.trimming = trimmingIn;
	}
	
	/**
	 * Sets the given delimiters either as delimiters that are returned as tokens or as
	 * delimiters that are skipped, and counts the number of tokens.
	 *
	 * @param delims the delimiter set
	 * @param returnDelimiters the return delimiters mode
	 * @return the number of tokens
	 */
	public int countTokensWithMode (String delims, boolean returnDelimiters) {
	    initialize(returnDelimiters ? null : delims, returnDelimiters ? delims : null);
	    return countTokens();
	}	
	
	/**
	 * Sets the delimiters and counts the number of tokens.
	 *
	 * @param delims the delimiters that are skipped
	 * @param returnDelims the delimiters that are returned as tokens
	 * @return the number of tokens
	 */
	public int countTokensWithDelims (String delims, String returnDelims) {
	    initialize(delims, returnDelims);
	    return countTokens();
	}

	/**
	 * Sets the delimiters and trimming flag and returns the number of tokens.
	 *
	 * @param delims the delimiters that are skipped
	 * @param returnDelims the delimiters that are returned as tokens
	 * @param newTrimming the trimming flag
	 * @return int count of tokens
	 */
	public int countTokensTrimmed (String delims, String returnDelims, boolean newTrimming) {
	    initialize(delims, returnDelims);
	    setTrimming(newTrimming);
	    return countTokens();
	}
	
	/**
	 * @see java.util.Enumeration#hasMoreElements
	 */
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}
	
	/**
	 * @see java.util.Enumeration#nextElement
	 */
	public java.lang.Object nextElement() {
		return (java.lang.Object)nextToken();
	}

    public boolean hasNext() {
        return hasMoreTokens();
    }

    public java.lang.Object next() {
        return (java.lang.Object)nextToken();
    }

    public void remove() {
        throw new java.lang.UnsupportedOperationException();
    }

}
