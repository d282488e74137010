/*
 * Names the four ways a scheduled task can end: success, failure, timeout or exception.
 */
package com.app.net.task;

public enum Outcome {
	SUCCESS,
	FAILED,
	TIMED_OUT,
	EXCEPTION
}
