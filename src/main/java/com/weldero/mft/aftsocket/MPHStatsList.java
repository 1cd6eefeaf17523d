/*
 * Keeps one count per distinct integer in a list kept in ascending value order. The add method
 * asks find for the position of the value or of the first larger item, then bumps that count or
 * inserts before it.
 */
package com.weldero.mft.aftsocket;

import java.util.LinkedList;

public class MPHStatsList extends LinkedList<MPHStatsItem> {

	private static final long serialVersionUID = 8546491279755956605L;
	
	public MPHStatsList(){
		super();
	}
	
	public synchronized void add(int iVal){
		int iSize = size();
		int iPos = 0;
		MPHStatsItem oItem = null;

		MPHStatsItem oCmp = null;
		if (iSize == 0){
			super.addFirst(new MPHStatsItem(iVal));
			return;
		}
		// -1 means every item is smaller, so the new value goes at the end; for values 2,5,9,
		// adding 10 appends.
		if ((iPos = find(iVal)) == -1){
			super.addLast(new MPHStatsItem(iVal));
			return;
		}
		oCmp = get(iPos);
		if (oCmp.iValue == iVal){
			oCmp.iCount += 1;
			
		}
		else
			super.add(iPos,  new MPHStatsItem(iVal));
		return;
	}
	
	public int find(int iVal){
		int iPos = 0;
		int iSize = size();
		// Linear scan for short lists, binary search otherwise
		if (iSize <= 0)
			return -1;
		else if (iSize < 10){
			MPHStatsItem oCmp = null;
			// Stops at the first item equal to or above iVal; for 2,5,9, find(7) returns 2.
			for (iPos = 0; iPos < iSize; iPos++){
				oCmp = get(iPos);
				if (oCmp.iValue == iVal)
					break;
				else if (oCmp.iValue > iVal)
					break;
			}
			if (iPos < iSize)
				return iPos;
			else
				return -1;
		}
		else {
			MPHStatsItem oCmp = null;
			int iLow = 0, iHigh = iSize - 1;
			iPos = (iHigh - iLow) / 2;
			oCmp = get(iPos);
			// Narrows iLow..iHigh until they are adjacent, then tests the final position and both
			// ends for a match or a larger item.
			while (true){
				if (iHigh - iLow <= 1)
					break;
				if (oCmp.iValue == iVal)
					return iPos;
				if (oCmp.iValue > iVal){
					iHigh = iPos;
					iPos = iLow + (iHigh - iLow) / 2;
				}
				else {
					iLow = iPos;
					iPos = iHigh - (iHigh - iLow) / 2;
				}
				oCmp = get(iPos);
			}
			if (oCmp.iValue == iVal)
				return iPos;
			if (((MPHStatsItem)get(iLow)).iValue > iVal)
				return iLow;
			if (((MPHStatsItem)get(iHigh)).iValue > iVal)
				return iHigh;
		}
		return -1;
	}
	
	@Override
	public synchronized void clear(){
		super.clear();
	}
}
