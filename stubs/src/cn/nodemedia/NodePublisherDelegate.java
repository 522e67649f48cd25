/*
 * Stand-in (stubs/) for NodeMedia's publisher event callback. The stand-in publisher raises no
 * events, so nothing is declared.
 */
package cn.nodemedia;

public interface NodePublisherDelegate {
}
