/*
 * Stores task parameters in a string map that converts to and from the flat text
 * "key:value;key:value;". toString writes each non-null entry, and parse rebuilds the map from
 * such text. Subclasses fill the map and turn it into a runnable SyncTask through getSyncTask.
 */
package com.valteza.comm.sync.imp.synctask;

import com.valteza.comm.sync.SyncTask;

import java.util.HashMap;
import java.util.Map;

public abstract class ParamBean {
	
	/**
	 * 参数集
	 */
	protected Map<String, String> param = new HashMap<String, String>();
	
	/**
	 * 解析合适格式{@link #toString()}的参数串
	 * @param param		参数
	 * @return
	 */
	public final ParamBean parse(String param) {
		this.param.clear();
		if (param != null) {
			String[] pairs = param.split(";");
			for (String pair : pairs) {
				int index = pair.indexOf(":");
				if (index > 0) {
					this.param.put(pair.substring(0, index),
							pair.substring(index + 1));
				}
			}
		}
		return this;
	}

	/**
	 * 转换合适字符串的参数
	 * 
	 * @return
	 */
	@Override
	public final String toString() {
		String result = "";
		for(String key : param.keySet()) {
			if(param.get(key) != null) {
				result += key + ":" + param.get(key) + ";";
			}
		}
		return result;
	}
	
	public abstract SyncTask<?> getSyncTask();
}
