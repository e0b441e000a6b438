/*
 * Caches, per appid, whether access tokens must always be checked remotely, with the time after
 * which to ask again. isForceCheckAccesstoken fills the cache on a miss, and fresAll refetches
 * entries that are past due. Both go through fresh, which returns null on any failure. Loading the
 * class starts a timer service.
 */
package com.duowan.udb.auth;

import com.duowan.udb.util.MaskClock;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WhethForceChkAcctokenFresher {
	
	static{
			TimerService.start4ForceChkAcctokenFresher();
	}
	
	private static Map<String,ConsultRec> consultRecMap = new ConcurrentHashMap<>();
	 
	public static boolean isForceCheckAccesstoken(String appid){
			 ConsultRec rec = consultRecMap.get(appid);
			 if(rec==null){
				 rec = fresh(appid);
			 }
			 
			 // A failed fetch answers false and caches nothing, so the next call for this appid
			 // tries again.
			 if(rec==null){
				 return false;//获取失败 容错 不强制每次到udb校验
			 }
			 
			 consultRecMap.put(appid,rec);//更新map
			 return rec.isForceCheckAccesstoken;
	}
	
	
	/**
	 * 查询appid是否需要强制校验accesstoken，失败返回null
	 */
	protected static ConsultRec fresh(String appid){
			String[] resp = QueryAPIDIServiceHelper.getForceCheckAccesstokenInfo(appid);
			if(resp==null){
				return null;
			}
			try{
			  // resp[0] gives true only for the text true, in any case. A non-numeric resp[1] or a
			  // short array ends as null.
			  return new ConsultRec(appid, Boolean.valueOf(resp[0]), Long.valueOf(resp[1]));
			}catch(Exception e){
				return null;
			}
	}
	
	
	public static void fresAll(){
		Iterator<Map.Entry<String,ConsultRec>> itr = consultRecMap.entrySet().iterator();
		Map<String,ConsultRec> tmap = new ConcurrentHashMap<>();
		
		Map.Entry<String,ConsultRec> elm = null;
		ConsultRec rec = null;
		long curtime = MaskClock.getCurtime();
		while(itr.hasNext()){
				elm = itr.next();
				// An entry that fails to refresh keeps its old, still past-due record, so the next
				// run retries it.
				if(curtime>elm.getValue().nextConsultTime){//判断此条是否需要刷新
					rec = fresh(elm.getKey());
					//刷新失败则保留老数据；否则 更新
					if(rec!=null){
						tmap.put(elm.getKey(),rec);
					}
				}
		}
		
		consultRecMap.putAll(tmap);//把需要保留原数据 及 刷新后的数据 整合在一起
	}

	
	protected static class ConsultRec{
		public long nextConsultTime = -1;
		public boolean isForceCheckAccesstoken = false;
		public String appid = "";
		
		public ConsultRec(String appid, boolean isForceCheckAccesstoken, long nextConsultTime){
			this.nextConsultTime = nextConsultTime;
			this.isForceCheckAccesstoken = isForceCheckAccesstoken;
			this.appid = appid;
		}
	}
}
