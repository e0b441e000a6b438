/*
 * Checked exception for a failed token decryption; its three constructors take a message, a
 * message with its cause, or a cause alone.
 */
package com.duowan.udb.exception;

/**
 * Token解密错误
 *
 *
 */
public class TokenDecryptFailedException extends Exception {

    public TokenDecryptFailedException(String msg) {
        super(msg);
    }

    public TokenDecryptFailedException(String msg, Exception e) {
        super(msg, e);
    }

    public TokenDecryptFailedException(Exception e) {
        super(e);
    }

}
