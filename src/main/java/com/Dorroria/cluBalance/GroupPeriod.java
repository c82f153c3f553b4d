/*
 * Picks day or month formatting for grouped history dates.
 */
package com.Dorroria.cluBalance;

public enum GroupPeriod {

	Day,
	Month
	
}
