/*
 * Holds what a submission produced: output file paths, starting as an empty list, and any
 * Throwable that stopped it.
 */
package net.obsavex.html.output.service.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 输出结果
 */
public class OutputResult {

    /**
     * 输出文件列表
     */
    private List<String> outputFiles = new ArrayList<>();
    /**
     * 错误信息
     */
    private Throwable exception;

    public List<String> getOutputFiles() {
        return outputFiles;
    }

    public void setOutputFiles(List<String> outputFiles) {
        this.outputFiles = outputFiles;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Returns this so a failure result can be built and returned in one expression.
     */
    public OutputResult setException(Throwable exception) {
        this.exception = exception;
        return this;
    }
}
