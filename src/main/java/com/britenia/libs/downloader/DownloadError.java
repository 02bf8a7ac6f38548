/*
 * Result codes that a DownloadJob hands back to DownloadCenter. Success and cancel are
 * non-negative; failures are negative and grouped by thousands into network (-1000s), server
 * (-2000s), local file (-3000s) and unknown (-9999).
 */
package com.britenia.libs.downloader;

public enum DownloadError {

    ERROR_NONE(0, "成功"),
    ERROR_CANCEL(1, "取消"),

    ERROR_NETWORK(-1000, "本地网络错误"),
    ERROR_URL(-1001, "下载地址错误"),

    ERROR_SERVER_REMOTE_FILE(-2000, "服务器文件访问失败"),
    ERROR_OPEN_CONNECTION(-2001, "建立连接出现IO异常"),
    ERROR_SERVER_UNKNOWN_ERROR(-2002, "服务器未知异常"),
    ERROR_FILE_NOT_FOUND(-2003, "服务器文件不存在"),


    ERROR_LOCAL_MERGE_FILE(-3000, "合并文件失败"),
    ERROR_LOCAL_NO_SPACE(-3001, "磁盘空间不足"),
    ERROR_LOCAL_FILE_SYSYEM(-3002, "文件系统错误"),
    ERROR_LOCAL_FILE_BUSY(-3003, "目标文件忙"),

    ERROR_UNKNOWN(-9999, "未知错误");

    private final int code;
    private final String message;

    DownloadError(int code, String msg) {
        this.code = code;
        this.message = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Prints the message and then the code, which is the text DownloadCallback's error log shows.
     */
    @Override
    public String toString() {

        return String.format("DownloadError[%s(%d)]", message, code);
    }
}
