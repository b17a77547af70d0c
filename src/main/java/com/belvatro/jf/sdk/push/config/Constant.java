package com.belvatro.jf.sdk.push.config;

/**
 * 分发服务器地址；SessionServerAddrs在其后拼接 "?appId=...&platform=1&sdk=2"
 */
public class Constant {

	/**
	 * 正式环境（占位地址：正式分发服务器的地址不在本项目中）
	 */
	public static final String DISPATCH_FORMAL_DOMAIN = "http://push.belvatro.com/dispatch";

	/**
	 * 测试环境：本机上的分发服务器（stubs/中的替代服务器）
	 */
	public static final String DISPATCH_TEST_DOMAIN = "http://localhost:18600/dispatch";
}
