/*
 * Stand-in for the agent's com.eg.EgDateInfo, which is not available here: gives the current date
 * and time as text.
 */
package com.eg;

import java.util.Date;

public class EgDateInfo {

	public String egetDate() {
		return new Date().toString();
	}
}
