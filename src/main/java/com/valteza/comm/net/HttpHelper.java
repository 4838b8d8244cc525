package com.valteza.comm.net;

import java.util.Map;

/**
 * Holds one process-wide instance: each subclass constructor overwrites the static reference, so
 * the last created instance wins.
 */
public abstract class HttpHelper {

    /**
     * 网络状态提示信息
     * NetworkInformationTips的使用方法：
     *
     *   HttpHelper.getInstance().setNetworkInformationTips(new HttpHelper.NetworkInformationTips() {
     *   @Override
     *   public void networkInformationTip(int provideFailure) {
     *   switch (provideFailure){
     *   case HttpHelper.NetworkInformationTips.CANNOT_CONNECT_TO_SERVER:
     *   if(toast == null)
     *   toast = Toast.makeText(context,"服务器连接失败，请检查！",Toast.LENGTH_SHORT);
     *   toast.show();
     *   break;
     *   default:
     *   break;
     *   }
     * }
     * });
     * }
     */
    public interface NetworkInformationTips{
        //   访问服务器未链接
        int CANNOT_CONNECT_TO_SERVER = 1;
        /**
         * provideFailure carries a code such as CANNOT_CONNECT_TO_SERVER.
         */
        public void networkInformationTip(int provideFailure);
    }

     /*使用缓存
	  *addVariable(name,value)
	  *target,添加urlPathVariablename和value
	  *url：指host后面的path(除url参数外的全部)
	  */
	public static interface Builder {

		public Builder addVariable(String name, String value);
		public Builder addVariable(String name, int value);
		public Builder addVariable(String name, long value);
		public Builder addVariable(String name, float value);
		public Builder addVariable(String name, double value);
		public Builder addVariable(String name, boolean value);
        public Builder UseCache(boolean cache);

		public Builder setUrl(String url);

		public Builder cache(boolean cache);

		public <T> T get(Class<T> responseType);
		
        public <T> T post(Class<T> responseType);

	}

	/**
	 * Stays null until some subclass is constructed.
	 */
	private static HttpHelper httpHelper = null;

	protected HttpHelper(){
		httpHelper = this;
	}
	/**
	 * Returns null if no subclass has been created yet.
	 */
	public static HttpHelper getInstance(){
		return httpHelper;
	}


    public abstract void setNetworkInformationTips(NetworkInformationTips networkInformationTips);
    public abstract  NetworkInformationTips getNetworkInformationTips();

	/**
	 * url is the path after the host, without query parameters, as for the methods below.
	 */
	public abstract Builder build(String url);
	
    /**
     * 
     *使用缓存  
     *url：指host后面的path(除url参数外的全部)
     * @param responseType	T Class
     * @param targetVariable  = value 
     * @return	T
     */
    public abstract <T> T getForObject(String url, Class<T> responseType, Map<String, ?> targetVariable);
     /**
      * 
      *使用缓存  
	  *url：指host后面的path(除url参数外的全部)
      * @param request	请求内容
      * @param responseType	T Class
      * @param targetVariable targetVariable  = value 
      * @return	T
      */
     public abstract <T> T postForObject(String url, Object request,Class<T> responseType, Map<String, ?> targetVariable);

     /*没有使用缓存*/
     public abstract <T> T getForObjectNoCache(String url, Class<T> responseType, Map<String, ?> targetVariable);

     /**
      * Same as postForObject but bypasses the cache.
      */
     public abstract <T> T postForObjectNoCache(String url, Object request,Class<T> responseType, Map<String, ?> targetVariable);



}
