/*
 * Maps a configured file-name type string onto one of four output naming formats.
 */
package net.obsavex.html.output.service;

import org.apache.commons.lang.StringUtils;

/**
 * 输出格式
 */
public enum OutPutFormat {
	FISP, CISP, PF, DEFAULT;

	/**
	 * 文件名格式化，将 格式字符串转化为 OutPutFormat 枚举常量
	 *
	 * @param fileNameType
	 *            格式字符串
	 * @return 对应的枚举常量，无法识别时为 DEFAULT
	 */
	public static OutPutFormat tryParse(String fileNameType) {
		if (StringUtils.isEmpty(fileNameType)) {
			return DEFAULT;
		}
		// Matching ignores case, so "Cisp" gives CISP; null, empty or unknown text falls through
		// to DEFAULT.
		if ("fisp".equalsIgnoreCase(fileNameType)) {
			return FISP;
		} else if ("cisp".equalsIgnoreCase(fileNameType)) {
			return CISP;
		} else if ("pf".equalsIgnoreCase(fileNameType)) {
			return PF;
		} else {
			return DEFAULT;
		}

	}
}
