/*
 * Adds class, course, courseware, Mid and user ids to the download parameters, and tells the
 * server about the download through saveDownRecord. Its callable calls recordDown() before and
 * after the parent's download. recordDown() sends the request only while the stored recordDown
 * flag is false, and sets the flag when the server answers with result code 0, so later calls skip
 * it. The ids are stored as strings, and getters return -1 when a value is missing, except getMid,
 * which returns 1.
 */
package com.valteza.gansu.ParamBean;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.Result;

import rx.Observer;

public class ResourceDownloadParamBean extends EncryptionDownloadParamBean{
	private static String CLASSID = "classId";
	private static String COURSEID = "courseId";
	private static String CWAREID= "cwareId";
	private static String MID= "Mid";
	private static String USERID= "userId";
	private static String RECORDDOWN = "recordDown";

	public ResourceDownloadParamBean(){}
	public ResourceDownloadParamBean(int classId, int courseId,
			int cwareId,int Mid, String url, String destPath
			, int userId) {
		super(url, destPath);
		setClassId(classId);
		setCourseId(courseId);
		setCwareId(cwareId);
		setMid(Mid);
		setUserId(userId);
	}
	public void setClassId (int classId){
		param.put(CLASSID, String.valueOf(classId));
	}
	public int getClassId(){
		String str = param.get(CLASSID);
		// Only null or empty text gives -1; any other text that is not a number makes
		// Integer.valueOf throw NumberFormatException.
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
	public void setCwareId(int cwareId){
		param.put(CWAREID, String.valueOf(cwareId));
	}
	public int getCwareId(){
		String str = param.get(CWAREID);
		if(str==null || "".equals(str)) return -1;
		return Integer.valueOf(str);
	}
	public void setMid(int Mid){
		param.put(MID, String.valueOf(Mid));
	}
	public int getMid(){
		String str = param.get(MID);
		// A missing Mid reads as 1, so recordDown sends 1 for it; only a stored -1 is sent as
		// null.
		if(str==null || "".equals(str)) return 1;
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
	 * Private flag kept in the param map, set only after the server accepts the download record.
	 */
	private void setRecordDown(boolean recordDown){
		param.put(RECORDDOWN, String.valueOf(recordDown));
	}
	private boolean getRecordDown(){
		String str = param.get(RECORDDOWN);
		if(str==null || "".equals(str)) return false;
		return Boolean.parseBoolean(str);
	}
	@Override
	public SyncTask<?> getSyncTask() {
		return new SimpleSyncTask<Boolean>(new MySimpleCallable());
	}

	class MySimpleCallable extends EncryptionDownloadParamBean.MySimpleCallable{
		public void recordDown() {
			// Errors are ignored and the flag is set only from onNext, so a failed request is sent
			// again the next time this runs.
			if(!getRecordDown()){
				ClientApiProvider.getInstance().getClientApi().saveDownRecord(getClassId(), getCourseId(), getCwareId()
						, getMid()==-1?null:getMid(), getUserId(), GlobalSession.getSessionId()).subscribe(new Observer<Result>() {
							@Override
							public void onCompleted() {
							
							}
							@Override
							public void onError(Throwable e) {
							}
							@Override
							public void onNext(Result result) {
								if(result!=null && result.resultCode==0){
									setRecordDown(true);
								}
							}
						});
			}
		}
		@Override
		public Boolean call() throws Exception {
			// Records before the download and again after it, so a first request that failed gets
			// a second try; once the flag is set both calls do nothing.
			recordDown();
			Boolean isOk = super.call();
			recordDown();
			return isOk;
		}
		
	}
}
