/*
 * Holds a study-time record (class, course, guid, time, user) as strings in the param map and
 * builds a sync task that uploads it through saveStudyLastTime. The task reads the stored ok flag
 * and sends the request only while that flag is false. A response with result code 0 sets both the
 * local and the stored flag and reports START at 100, so later runs skip the upload. stop() and
 * delete() do nothing.
 */
package com.valteza.gansu.ParamBean;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.Result;

import rx.Observer;

public class SaveStudyParamBean extends ParamBean{
	private static String CLASSID = "classId";
	private static String COURSEID = "courseId";
	private static String GUID = "guid";
	private static String TIME = "time";
	private static String USERID = "userId";
	private static String OK = "ok";

	public SaveStudyParamBean(){}
	public SaveStudyParamBean(int classId, int courseId, String guid, int time
			, int userId) {
		setClassId(classId);
		setCourseId(courseId);
		setGuid(guid);
		setTime(time);
		setUserId(userId);
	}

	public void setClassId (int classId){
		param.put(CLASSID, String.valueOf(classId));
	}
	public int getClassId(){
		String str = param.get(CLASSID);
		// Missing or empty values read as -1; text that is not a number throws
		// NumberFormatException.
		if(str==null || "".equals(str)) return -1;
		return Integer.valueOf(str);
	}
	public void setCourseId(int courseId){
		param.put(COURSEID, String.valueOf(courseId));
	}
	public int getCourseId(){
		String str = param.get(COURSEID);
		if(str==null || "".equals(str)) return -1;
		return Integer.valueOf(str);
	}
	public void setGuid(String guid){
		param.put(GUID, guid);
	}
	public String getGuid(){
		return param.get(GUID);
	}
	public void setTime(int time){
		param.put(TIME, String.valueOf(time));
	}
	public int getTime(){
		String str = param.get(TIME);
		if(str==null || "".equals(str)) return -1;
		return Integer.valueOf(str);
	}
	public void setUserId(int userId){
		param.put(USERID, String.valueOf(userId));
	}
	public int getUserId(){
		String str = param.get(USERID);
		if(str==null || "".equals(str)) return -1;
		return Integer.valueOf(str);
	}
	/**
	 * Private and set only from the response handler, so callers cannot mark a record as uploaded.
	 */
	private void setOk(boolean ok){
		param.put(OK, String.valueOf(ok));
	}
	private boolean getOk(){
		String str = param.get(OK);
		if(str==null || "".equals(str)) return false;
		return Boolean.parseBoolean(str);
	}


	@Override
	public SyncTask<?> getSyncTask() {
		return new SimpleSyncTask<Boolean>(new SimpleSyncTask.SimpleCallable<Boolean>() {
			// Shared between call() and the observer, so the response handler can change what
			// call() returns.
			boolean isOk = false;
			@Override
			public void stop() {
				
			}
			@Override
			public void delete() {
			}
			@Override
			public Boolean call() throws Exception {
				// Reads the stored flag first, so a record already accepted is not sent again.
				isOk = getOk();
				if(!isOk){
					ClientApiProvider.getInstance().getClientApi().saveStudyLastTime(getClassId(), getCourseId(), getGuid()
							, getTime()
							, getUserId(), GlobalSession.getSessionId()).subscribe(new Observer<Result>() {
								@Override
								public void onCompleted() {}
								@Override
								public void onError(Throwable e) {}
								@Override
								public void onNext(Result result) {
									if(result!=null && result.resultCode==0){
										isOk = true;
										setOk(true);
										stateChange(SyncTask.State.START, 100, SaveStudyParamBean.this.toString());
									}
								}
							});
					
				}
				// Returns isOk as it stands when subscribe returns; it is true only if onNext has
				// run with result code 0 by then.
				return isOk;
			}
		});
	}
	
}
