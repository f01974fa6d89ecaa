/*
 * Exception for HPSS errors: the one-argument constructor reads the error code from a trailing
 * "(rc=N)" in the message, the other takes it as given.
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import fr.seltatix.cc.storage.treqs2.core.TreqsAbstractException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HPSSException extends TreqsAbstractException {

	public HPSSException(String message) {
		super(message);
		
        // analyse error code
        final String regexp = "(.*[(]rc=([-]{0,1}[0-9]{1,})[)]$)";
        final Pattern pattern = Pattern.compile(regexp);
        final Matcher matcher = pattern.matcher(message);
 
        // "stage failed (rc=-5)" gives code -5; a message without that exact ending gets code 1.
        if (matcher.matches()) {
        	setCode(Integer.valueOf(matcher.group(2)));
        }
        else {
        	setCode(1);  	
        }
		
	}

	public HPSSException(int hpss_error_code, String message) {
		super(hpss_error_code, message);
	}

    @Override
    public String getType() {
        return "HPSS";
    }
	 
}
