/*
 * Stand-in for the Facebook SDK's error, which no registry serves.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
