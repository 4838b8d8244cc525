/*
 * Metadata for a sync task, kept as JSON in SyncTaskInfo.id. toString writes it with Gson and
 * parse reads it back. The static filters parse each entry and keep those matching a group, a set
 * of task types or a userId. Entries whose id does not parse are skipped.
 */
package com.valteza.comm.test.bean.synctask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valteza.comm.sync.SyncTaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 它会记录一些该任务的信息在本地 它必须有代参的构造函数
 * */
public class TaskInfo {
	public TaskInfo(String group) {
		super();
		this.group = group;
	}
	public TaskInfo() {
		super();
	}
	/**
	 * 选填
	 * */
	public int id;
	/**
	 * 任务类型
	 * */
	public int taskType;
	/**
	 * 多用途 用来指定对象.
	 * */
	public int userId;
	/**
	 * 为该任务把所属的分群
	 * */
	public String group = "";

	/**
	 * One static Gson instance shared by parse, toString and every filter.
	 */
	static Gson gson = new Gson();

	public static TaskInfo parse(SyncTaskInfo syncTaskInfo) {
		TaskInfo taskInfo = null;
		try {
			// Returns null when the JSON is malformed; Gson also returns null for a null string,
			// so callers must check the result.
			taskInfo = gson.fromJson(syncTaskInfo.id, TaskInfo.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return taskInfo;
	}

	@Override
	public String toString() {
		return gson.toJson(this);
	}
	
	/**
	 * 获取特定组的taskInfo
	 * */
	public static List<SyncTaskInfo> filter(List<SyncTaskInfo> syncTaskInfos, String group) {
		List<SyncTaskInfo> ret = new ArrayList<SyncTaskInfo>();
		for (SyncTaskInfo syncTaskInfo : syncTaskInfos) {
			TaskInfo taskInfo = parse(syncTaskInfo);
			if(taskInfo != null && group.equals(taskInfo.group)) {
				ret.add(syncTaskInfo);
			}
		}
		return ret;
	}
	
	/**
	 * 获取特定组的taskInfo
	 * */
	public static List<SyncTaskInfo> filter(List<SyncTaskInfo> syncTaskInfos, String group, int... taskType) {
		List<SyncTaskInfo> ret = new ArrayList<SyncTaskInfo>();
		for (SyncTaskInfo syncTaskInfo : syncTaskInfos) {
			TaskInfo taskInfo = parse(syncTaskInfo);
			if(taskInfo != null && group.equals(taskInfo.group)) {				
				// An empty taskType list matches nothing, so the result is empty.
				for (int i = 0; i < taskType.length; i++) {
					if(taskType[i] == taskInfo.taskType) {
						ret.add(syncTaskInfo);
						break;
					}
				}
				
			}
		}
		return ret;
	}
	
	/**
	 * 获取SyncTaskInfo (在前台默认是这种分组)
	 * */
	public static List<SyncTaskInfo> filter(List<SyncTaskInfo> syncTaskInfos, int... taskType) {
		// Uses the empty group, which is the group field's default, so tasks created without a
		// group are the ones selected.
		return filter(syncTaskInfos, "", taskType);
	}
	
	/**
	 * 过滤相同的userId
	 * */
	public static List<SyncTaskInfo> filterByUserId(
			List<SyncTaskInfo> syncTaskInfos, int userId) {
		List<SyncTaskInfo> ret = new ArrayList<SyncTaskInfo>();
		for (SyncTaskInfo syncTaskInfo : syncTaskInfos) {
			TaskInfo taskInfo = parse(syncTaskInfo);
			if(taskInfo != null && userId == taskInfo.userId) {
				ret.add(syncTaskInfo);
			}
		}
		return ret;	}
}
