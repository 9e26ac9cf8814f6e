/*
 * Stand-in for the UC game SDK (a sign-in and billing service that no registry serves): a
 * receiver's private methods marked with @Subscribe get the events that UCGameSdk sends.
 */
package cn.gundam.sdk.shell.even;

public class SDKEventReceiver {
}
