/*
 * Starts a java.util.Timer that calls WhethForceChkAcctokenFresher.fresAll() every five minutes,
 * first after one period. The synchronized start method and its flag allow one timer per class.
 * Also declares key and ACL refresh periods in milliseconds.
 */
package com.duowan.udb.auth;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerService {
    private static Logger logger = LoggerFactory.getLogger(TimerService.class);

	// periodically refreshes the force-check access token settings
    private static final int forceChkAcctokenFreshPeriod = 5*60*1000;
    protected static void startForceChkAcctokenTimer() {
        // A Timer built with no arguments runs on a non-daemon thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
            	WhethForceChkAcctokenFresher.fresAll();
            }
        }, forceChkAcctokenFreshPeriod,forceChkAcctokenFreshPeriod);
        logger.info(String.format("TimerService start %s", "WhethForceChkAcctokenFresher.fresAll()" ));
    }
    
	/**
	 * 15*60*1000 = 900000 ms; the emergency period is 300000 ms.
	 */
	public static final int udbkeyFreshPeriod = 15*60*1000;
	public static final int udbkeyEmergencyFreshPeriod = 5*60*1000;
	
	public static final int udbAclFreshPeriod = 15*60*1000;
	
    private TimerService() {}
    
    private static boolean isStart4ForceChkAcctokenFresher = false;
    
    public static synchronized void start4ForceChkAcctokenFresher() {
    	
    	// The flag is set under the class lock and never reset, so repeated or concurrent calls
    	// start one timer.
    	if( ! isStart4ForceChkAcctokenFresher ) {
    		isStart4ForceChkAcctokenFresher = true; 
            startForceChkAcctokenTimer();
    	}
    }

	/**
	 * Only prints the start message; no timer is scheduled.
	 */
	public static void main(String[] args) {
		System.out.println(String.format("TimerService start %s", "WhethForceChkAcctokenFresher.fresAll()" ));
    }
}
