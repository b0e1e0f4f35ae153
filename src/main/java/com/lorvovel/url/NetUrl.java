/*
 * Holds the server endpoint addresses used by the app. Each one adds a path under Two/ to a base
 * URL, which is read from the lorvovel.base_url system property and falls back to a built-in
 * default.
 */
package com.lorvovel.url;

public class NetUrl {

	/**
	 * The endpoint constants are computed once, when the class initialises. The property must
	 * therefore be set before NetUrl is first used, and reassigning BASE_URL later does not change
	 * them.
	 */
	public static String BASE_URL = System.getProperty("lorvovel.base_url", "http://203.0.113.10/");

	/** 注册 */
	public static final String USER_REGIST = BASE_URL + "Two/userregist";
	
	/** 用户名验证 */
	public static final String USER_SEND_ACTIVE = BASE_URL + "Two/usersendActive";
	
	/** 登录 */
	public static final String USER_LOGIN = BASE_URL + "Two/userlogin";

	/** 更新用户密码 */
	public static final String UPDATE_PWD = BASE_URL
			+ "Two/userupdatePassword";

	/** 发送重置密码邮件 */
	public static final String FIND_PWD = BASE_URL + "Two/usersendmail";

	/** 绑定设备 */
	public static final String BIND_DEVICE = BASE_URL + "Two/fdqbind";
	
	/**根据用户名查询用户绑定设备信息 */
	public static final String FIND_ALL_BY_USER = BASE_URL + "Two/fdqfindAll";
	
	/**更新发送设备位置信息*/
	public static final String SEND_LOCTION = BASE_URL + "Two/fdqsendLocation";
	
	/**实时定位设备信息*/
	public static final String FIND_LOCATION = BASE_URL + "Two/fdqfindLocation";
	
	/**布设报时*/
	public static final String BAO_SHI = BASE_URL + "Two/fdqbaoShi";
	
	/**解除报时*/
	public static final String UN_BAO_SHI = BASE_URL + "Two/fdqjieChuBaoShi";
	
	/**发送报时邮箱*/
	public static final String SEND_BAO_SHI_EMAIL = BASE_URL + "Two/fdqsendBaoshiEmail";
	
	/** 解绑 */
	public static final String UNBIND_DEVICE = BASE_URL + "Two/fdqunBind";

	/** 更改昵称 */
	public static final String UPDATE_DEVICE_NAME = BASE_URL + "Two/fdqupdateInfo";

	/** 更新头像 */
	public static final String UPDATE_DEVICE_PHOTO = BASE_URL + "Two/fdqupdatePhoto";

}
