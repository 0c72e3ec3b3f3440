/*
 * Stand-in for the Facebook sign-in SDK's FacebookException. The local sign-in never fails, so
 * none is thrown.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
