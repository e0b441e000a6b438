/*
 * Unchecked exception that carries only a message string, so callers need not declare it.
 */
package com.duowan.udb.exception;

/**
 * 服务器返回内容的异常类
 *
 */
public class IllegalServerResponseException extends RuntimeException {

    public IllegalServerResponseException(String errmsg) {
        super(errmsg);
    }

}
