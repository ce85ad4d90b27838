/*
 * Stand-in for the agent's com.eg.EgConfigInfo, which is not available here: the helper only
 * constructs it with a component name ("agent") and calls nothing on it.
 */
package com.eg;

public class EgConfigInfo {

	public EgConfigInfo(String component) {
	}
}
