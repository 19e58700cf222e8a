package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils' DbException: the checked exception of DbUtils.
 */
public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}
