/*
 * Stand-in (stubs/) for the screen recorder's stream parameters. The app only creates one and
 * hands it to RESAudioClient, so it holds nothing.
 */
package net.yrom.screenrecorder.core;

public class RESCoreParameters {
}
