package com.pelvofen.mailapplib.mail;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailUtil {
	private final static String TAG = MailUtil.class.getName();
	
	
	/**
	 * Returns true if matchStr matches any of the given addresses. Both the address and
	 * the personal name are checked. Matching is case insensitive using the default locale.
	 */
	@SuppressWarnings("unused")
	public static boolean matchAddressList(Address[] addrList, String matchStr) {
	    boolean result = false;
	    // A null list or empty match string never matches.
	    if (addrList == null || TextUtils.isEmpty(matchStr)) {
	        return false;
	    }
	    
	    // parse the match string as an address, if it is one
	    InternetAddress patternAddr = getAddress(matchStr);
	    
    	// The first entry that is not an InternetAddress ends the search with false; later entries
    	// are not checked.
    	for (Address addr : addrList) {
    		if (addr instanceof InternetAddress) {
    		    InternetAddress inetAddr = (InternetAddress)addr;
        		// not a valid address, so match it as plain text
        		if (patternAddr == null) {
        	        result = MailUtil.matchAddress(inetAddr, matchStr);
        	        if (result) {
        	            return true;
        	        }
        		}

        		// When matchStr did not parse, this call returns false, so only the plain text
        		// match above can succeed.
        		result = MailUtil.matchAddress(inetAddr, patternAddr);
                if (result) {
                    return true;
                }

    		} else {
    		    // there was something in the list we cannot match on, so assume this
    		    // is the same as "unknown address", resulting in no match
    		    result = false;
    		    break;
    		}
        }
    	
        return result;
	}

	/**
	 * Returns true if the matchAddr or matchName is found in either the personal
	 * or address within addr.
	 */
	public static boolean matchAddress(InternetAddress addr, String matchStr) {
	    if (TextUtils.isEmpty(matchStr)) {
	        return false;
	    } else if (addr == null) {
	        return false;
	    }
	    
	    InternetAddress patternAddr = getAddress(matchStr);
	    if (patternAddr == null) {
	        return matchString(addr, matchStr);
	    } else {
	        return matchAddress(addr, patternAddr);
	    }
	}
	
	
    private static boolean matchString(InternetAddress addr, String matchStr) {
	    if (TextUtils.isEmpty(matchStr)) {
	        return false;
	    }
	    else if (addr == null) {
	        return false;
	    }
	    
        String address = prepareString(addr.getAddress());
        String personal = prepareString(addr.getPersonal());
        
        boolean partialAddressMatch = false;
        // Plain text is a substring match, e.g. "smith" matches the name "John Smith" or any
        // address containing it.
        String matchStrLower = matchStr.toLowerCase(Locale.getDefault()).trim();
        if (personal != null && personal.contains(matchStrLower)) {
            partialAddressMatch = true;
        } else if (address != null && address.contains(matchStrLower)) {
            partialAddressMatch = true;
        }
        return partialAddressMatch;
	}
    

    private static boolean matchAddress(InternetAddress addr, InternetAddress patternAddr) {
        if (addr == null || patternAddr == null) {
            return false;
        }
        
        String address = prepareString(addr.getAddress());
        String personal = prepareString(addr.getPersonal());
        
        String patternAddress = prepareString(patternAddr.getAddress());
        String patternPersonal = prepareString(patternAddr.getPersonal());

        boolean partialAddressMatch = false;
        // The name only needs to contain the pattern name, but the address must be equal after
        // lowercasing and trimming.
        if (personal != null && patternPersonal != null) {
            if (personal.contains(patternPersonal)) {
                partialAddressMatch = true;
                Log.i(TAG, "name matches");
            }
        }
        if (!partialAddressMatch && address != null && patternAddress != null) {
            if (address.equals(patternAddress)) {
                partialAddressMatch = true;
                Log.i(TAG, "address matches");
            }
        }
        
        return partialAddressMatch;
    }
    
    private static String prepareString(String str) {
        // Null and empty both become null, which callers treat as "field absent".
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        
        return str.toLowerCase(Locale.getDefault()).trim();
    }
    
    private static InternetAddress getAddress(String matchStr) {
        try {
            // Returns null unless matchStr parses and validates as an address.
            InternetAddress patternAddr = new InternetAddress(matchStr);
            patternAddr.validate();
            return patternAddr;
        } catch (AddressException ae) {
            return null;
        }
    }
}
