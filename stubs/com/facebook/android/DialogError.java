/*
 * Stand-in for the Facebook SDK's dialog error, which no registry serves.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
