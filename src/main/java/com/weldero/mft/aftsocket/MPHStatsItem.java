/*
 * Counts how many times one integer value was seen; items compare by that value alone.
 */
package com.weldero.mft.aftsocket;

public class MPHStatsItem implements  Comparable<MPHStatsItem>{
	public int iValue = -1;
	public int iCount = 0;

	public MPHStatsItem(int iVal){
		iValue = iVal;
		iCount = 1;
	}

	@Override
	public int compareTo(MPHStatsItem o) {
		return (iValue - o.iValue);
	}

}
