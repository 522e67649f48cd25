/* SKELETON stand-in (stubs/) for the screen recorder's parameters: to be written (issue 7). */
package net.yrom.screenrecorder.core;

public class RESCoreParameters {
}
