/*
 * Module operating modes, listed in declaration order, with NotUsed first.
 */
package gizwits.protocol;

/**
 * 模组模式
 */
public enum WiFiMode {
	NotUsed, SOFTAP,
	AIRLINK,
	PRODUCTION_TEST, // 生产测试
	NINABLE
}
