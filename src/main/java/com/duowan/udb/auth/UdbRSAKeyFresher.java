package com.duowan.udb.auth;

public class UdbRSAKeyFresher extends AbstractUdbKeyFresher {
	private static volatile UdbRSAKeyFresher udbkeyFresher = null;
	
	/**
	 * The unsynchronized null check avoids locking once the instance exists; the field is volatile,
	 * so no thread sees a partly built instance. Only the first appid and appkey are used, and
	 * later arguments are ignored.
	 */
	public static UdbRSAKeyFresher getInstance(String appid, String appkey) {
		if( udbkeyFresher == null ) {
			udbkeyFresher = getInstanceWithLock( appid,appkey);
		}
		return udbkeyFresher;
	}
	protected synchronized static UdbRSAKeyFresher getInstanceWithLock(String appid, String appkey) {
		if( udbkeyFresher == null ) {
			udbkeyFresher = new UdbRSAKeyFresher(appid,appkey);
		}
		return udbkeyFresher;
	}
	
	
	private UdbRSAKeyFresher(String appid, String appkey) {
		super(appid,appkey);
	}

	@Override
	protected String[] queryUdbSecKey(String appid, String appkey, String freshType) {
		// The instance's own appid and appkey are used, not the parameters.
		return QueryAPIDIServiceHelper.getSecureKeyRSA(this.appid, this.appkey, freshType);
	}
	
}
