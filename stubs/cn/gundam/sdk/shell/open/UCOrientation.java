/*
 * Stand-in for the UC game SDK: the screen orientation of UC's screens.
 */
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
	LANDSCAPE, PORTRAIT
}
