/*
 * SKELETON stand-in (stubs/) for NodeMedia's publisher event callback: to be written (issue 7).
 */
package cn.nodemedia;

public interface NodePublisherDelegate {
}
