package net.obsavex.html.output.service.impl;

import net.obsavex.cloud.word.service.report.impl.DbParamGetter;

import org.hibernate.jdbc.ReturningWork;

/**
 * 导出处理器，在数据库连接上执行并返回输出结果
 */
public interface ExportProcessor extends DbParamGetter, ReturningWork<OutputResult> {

}
