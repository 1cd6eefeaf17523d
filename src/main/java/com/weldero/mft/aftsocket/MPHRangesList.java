package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Trace;

import java.util.LinkedList;

/*
 * This class maintains a list of MPHRanges, sorted by least value in the range, lowest to highest.
 *  The list keeps track of received acknowledgements and detects missing sequence numbers.
 *  
 * add(long) - adds a sequence number to the optimum range in the list.  This range will either
 *             be an existing range extended on the left or the right, collapsed or joined with
 *             other ranges, or be a new range such that the previous range + 1 is less than this and
 *             the next range is greater than this + 1
 *             
 * remove(long) - removes a sequence number from the range containing it; returns false
 *             if it is in no range.
 */
public class MPHRangesList extends LinkedList<MPHRange>
{
	/**
	 * The methods here keep ranges sorted by start and merge two ranges as soon as they touch or
	 * overlap.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Level-64 trace calls run only when this is true.
	 */
	private static boolean allowTrace = false;
    
    /*
     * This method sorts the packet sequence ID number into a range in the range list.
     * Returns false if the sequence number is already in a range.
     * 
     * This routine guarantees that all ranges are ordered lower -> higher
     */
    public synchronized boolean add(
    	long sequenceNo)
    {
    	// Example: with [1,3],[7,9], adding 5 inserts [5,5] at index 1. Adding 6 then stretches
    	// [7,9] to [6,9] and folds it into [5,5], giving [1,3],[5,9].
    	int nMid = 0;
    	MPHRange midRange = null;
    	MPHRange otherRange = null;
   	int nListSize = this.size();
    	
    	if (nListSize == 0)
    	{
    		// No ranges - initialize list
    		super.addFirst(new MPHRange(sequenceNo));
    		return true;
    	}
    	else
    	{
    		// Find range is greedy - if <= end it returns that range, but
    		// if > end it returns the next range, but if at the end, returns -1
    		// So if we return -1 now, we need to check if it is the end of the last
    		// range, or if we have a new range at the end.
    		nMid = find(sequenceNo);
    		// -1 means sequenceNo lies past every range.
    		if (nMid == -1)
    		{
    			midRange = this.get(nListSize-1);
    			if ((midRange.end+1) == sequenceNo)
    			{
    				midRange.setEnd(sequenceNo);
    			}
    			else
    			{
    				// super.add appends directly. this.add would go through the merging
    				// add(MPHRange).
    				super.add(new MPHRange(sequenceNo));
    			}
    			return true;
    		}
    		else
    		{
    			// Found seqNo in this range?
    			midRange = this.get(nMid);
    			if (midRange.isInRange(sequenceNo))
    			{
    				// Range already exists - return false
    				return false;
    			}
    			else if (sequenceNo == (midRange.start-1))
    			{
    				//Extend range to the left 
    				midRange.setStart(sequenceNo);
    				// After the left extension, fold midRange into the previous range if the two
    				// now touch.
    				if (nMid > 0)
    				{
    			    	
    					otherRange = this.get(nMid-1);
    					if ((midRange.start - otherRange.end) == 1)
    					{
    						otherRange.setEnd(midRange.end);
    						// nMid is an int, so this calls LinkedList.remove(int) by index, not
    						// remove(long).
    						this.remove(nMid);
    					}
    				}
    				return true;
    				 
    			}
    			else
    			{
    				// sequenceNo sits in the gap before midRange. It may just extend the previous
    				// range; otherwise it becomes its own range at nMid.
    				if (nMid > 0)
    				{
    					otherRange = this.get(nMid-1);
    					if ((otherRange.end+1) == sequenceNo)
    					{
    						// Extend previous range to the right...no need to look any further
    						otherRange.setEnd(sequenceNo);
    						return true;
    					}
    				}
    				 
    				// This is in the middle of a range list - create a new range here...the other possibilities
    				// haven't panned out at this point.
    				super.add(nMid, new MPHRange(sequenceNo));
    				return true;
    			}
    		}
    	}    		
    
    }
    
    /*
     * Method returns true if the range did exist and now it does not due to removal.
     */
    public synchronized boolean remove(
    	long sequenceNo)
    {
    	if (allowTrace && Trace.shouldTrace(64))
		Trace.println(64, "MPHRangeList:  remove Entry. ID = " + Long.toString(sequenceNo));
    
    	// Example: removing 7 from [5,9] leaves [5,6],[8,9]. Removing 5 from [5,5] drops the
    	// range.
    	int nIndex = findExact(sequenceNo);
    	if (nIndex == -1)
    	{
    		if (allowTrace && Trace.shouldTrace(64))
		Trace.println(64, "MPHRangeList:  remove Exit. ID = " + Long.toString(sequenceNo) + " Could not be found");

    		return false;
    	}
    	else
    	{
    		// Test to make sure this is in the range we just found . ..
    		MPHRange thisRange = this.get(nIndex);
    		if (sequenceNo == thisRange.start)
    		{
    			if (thisRange.start == thisRange.end)
    			{
    				if (allowTrace && Trace.shouldTrace(64))
    					Trace.println(64, "MPHRangeList:  remove Exit. ID = " + Long.toString(sequenceNo) + " was removed from single element range at index " + Integer.toString(nIndex) );
 
    				// The argument is an int, so this is LinkedList.remove(int), not a recursive
    				// call.
    				this.remove(nIndex);
    				return true;
    			}
    			else
    			{
    				if (allowTrace && Trace.shouldTrace(64))
    					Trace.println(64, "MPHRangeList:  remove Exit. ID = " + Long.toString(sequenceNo) + " was removed from begining of range at index " + Integer.toString(nIndex));
 
    				thisRange.start += 1;
    				return true;
    			}
    		}
    		else if (sequenceNo == thisRange.end)
    		{
    			if (allowTrace && Trace.shouldTrace(64))
    				Trace.println(64, "MPHRangeList:  remove Exit. ID = " + Long.toString(sequenceNo) + " was removed from end of range at index " + Integer.toString(nIndex));
  	
    			thisRange.end -= 1;
    			return true;
    		}
    		else if ((sequenceNo > thisRange.start) && (sequenceNo < thisRange.end))
    		{
    			// We need to split the range at nIndex
    			MPHRange newRange = new MPHRange(sequenceNo+1);
    			newRange.end = thisRange.end;
    			thisRange.end = sequenceNo-1;
    			// This is LinkedList's positional add, not the merging add(MPHRange).
    			this.add(nIndex+1,newRange);
    			if (allowTrace && Trace.shouldTrace(64))
        			Trace.println(64, "MPHRangeList:  remove Exit. ID = " + Long.toString(sequenceNo) + " was removed from multi element range at index " + Integer.toString(nIndex)+". "+" range split into two.");
 
    			return true;
    		}
    		else
    			return false;
    		
    	}
    	
    }
    
    /*
     * 
     * This method returns -1 if the item is not in a range.  If it is in a range, it returns the
     * index to the range in which it is found.
     * 
     */
    public synchronized int findExact(
    	long sequenceNo)
    {
    	MPHRange searchRange = null;
    	int nLo = 0;
    	int nHi = 0;
    	int nMid = 0;
    	int nListSize = this.size();
    	
    	// The first and last ranges are tested directly. Lists under 10 ranges are scanned; longer
    	// ones are bisected until nLo and nHi are adjacent, and then the last probed range is
    	// tested once more.
    	if (nListSize > 0)
    	{
    		searchRange = this.get(0);
    		if (searchRange.isInRange(sequenceNo))
    			return 0;
    		
    		searchRange = this.get(nListSize-1);
    		if (searchRange.isInRange(sequenceNo))
    			return nListSize-1;
    		
    		if (nListSize < 10)
    		{
    			// Linear search - since we know the first and last do not match, start at 1, and 
    			// go to nListSize-1 - 1 for the first run through the loop
    			for (int i=1;i<(nListSize-1);i++)
    			{
    				searchRange = this.get(i);
    				if (searchRange.isInRange(sequenceNo))
    					return i;
    			}
    				
    			return -1;
    		}
    		else
    		{
    			// Binary search - Shift right 1 bit == divide by 2;
    			nLo = 0;
    			nHi = nListSize-1;
    			nMid = ((nHi-nLo)>> 1);
    			searchRange = this.get(nMid);
    			while (((nHi - nLo) > 1))
    			{
    				if (searchRange.isInRange(sequenceNo))
    					return nMid;
    				else
    				{
    					if (searchRange.start > sequenceNo)
    					{
    						nHi = nMid;
    						nMid = ((nHi-((nHi-nLo) >> 1)));
    					}
    					else
    					{
    						nLo = nMid;
    						nMid = ((nLo+((nHi-nLo) >> 1)));
    					}
    					searchRange = this.get(nMid);
    				}
    			}
    			if (searchRange.isInRange(sequenceNo))
    				return nMid;
    		
    			return -1;
    		}
    	}
    	else
    		return -1;
 
    }
    
    
    /*
     * This routine searches the range list for the range containing the sequence number,
     * or else the first range starting after it; returns -1 if there is none.
     */
    private synchronized int find(
    	long sequenceNo)
    {
    	MPHRange searchRange = null;
    	int nLo = 0;
    	int nHi = 0;
    	int nMid = 0;
    	int nListSize = this.size();
    	
    	if (nListSize > 0)
    	{
    		// Returns the range holding sequenceNo or, for a gap, the range after it. With
    		// [1,3],[7,9], 5 gives 1 and 10 gives -1.
    		if (nListSize < 10)
    		{
    			for (int i=0;i<nListSize;i++)
    			{
    				searchRange = this.get(i);
    				if (searchRange.isInRange(sequenceNo))
    					return i;
    				else if (searchRange.start > sequenceNo)   // We have gone past it
    					return i;
    			}
    			
    			return -1;
    		}
    		else
    		{
    			// Binary search - Shift right 1 bit == divide by 2;
    			nLo = 0;
    			nHi = nListSize-1;
    			nMid = ((nHi-nLo)>> 1);
    			searchRange = this.get(nMid);
    			while (((nHi - nLo) > 1))
    			{
    				if (searchRange.isInRange(sequenceNo))
    					return nMid;
    				else
    				{
    					if (searchRange.start > sequenceNo)
    					{
    						nHi = nMid;
    						nMid = ((nLo+((nHi-nLo) >> 1)));
    					}
    					else
    					{
    						nLo = nMid;
    						nMid = ((nHi-((nHi-nLo) >> 1)));
    					}
    					searchRange = this.get(nMid);
    				}
    			}
    			
    			if (searchRange.isInRange(sequenceNo))
    				return nMid;
    		
    			// search for nearest item
    			MPHRange mphrRight = null;
    			// Bisection found no match, so take the first of nLo and nHi that starts after
    			// sequenceNo.
    			MPHRange mphrLeft = this.get(nLo);
    			if (mphrLeft.start > sequenceNo)
    				return nLo;
    			else
    			{
    				mphrRight = this.get(nHi);
    				if (mphrRight.start > sequenceNo)
    					return nHi;
    			}
    			
    			return -1;
    		}
    	}
    	else
    		return -1;
 
    }
    
    /**
     * Overridden only to take the lock. Inherited LinkedList methods such as get and size do not
     * take it.
     */
    public synchronized void clear()
    {
    	super.clear();
    }
    
    public synchronized void dump()
    {
    	if (allowTrace && Trace.shouldTrace(64))
    	{
    		Trace.println(64, "MPHRangeList: Dumping ranges ................ ");
    	
    	
    		int i = 0;
    		MPHRange searchRange = null;
    		while (i < this.size())
    		{
    			searchRange = this.get(i);
    			Trace.println(64, "MPHRangeList: Range " + Integer.toString(i)+ ": [" + Long.toString(searchRange.start)+ "," + Long.toString(searchRange.end) + "]");
			
    			i+=1;
    		}
    		Trace.println(64, "MPHRangeList: ......................... Ranges dumped ");
	
    	}
    }
    
    // Returns false if the new range belongs somewhere else in the list
    private boolean insertRange(
    	int nIndex, MPHRange newRange, MPHRange curRange)
    {
    	// Helper for the bisection in add(MPHRange). It returns true when newRange was absorbed,
    	// merged or inserted, and false when newRange lies beyond a neighbour and the caller must
    	// move on. super.remove(nIndex) drops curRange after its span is copied into a neighbour.
    	MPHRange nextRange = null;
    	MPHRange prevRange = null;
    	
    	if (allowTrace && Trace.shouldTrace(64))
    		Trace.println(64,"MPHRangeList:  insertRange Entry. new range = [" + Long.toString(newRange.start) + "," + Long.toString(newRange.end) + "] current range = [" + Long.toString(curRange.start) + "," + Long.toString(curRange.end) + "]");
    	
    	// Case 1:  Range already exists
		if ((newRange.start >= curRange.start) &&  (newRange.end <= curRange.end))
		{
			if (allowTrace && Trace.shouldTrace(64))
	    		Trace.println(64,"MPHRangeList:  insertRange exit. new range enclosed in existing range");
			
			return true;
		}
		
		// Case 2:  Range to the left
		if (newRange.end < curRange.start)
		{
			if (nIndex == 0)
			{
				// Insert at front of list
				this.addFirst(newRange);
				return true;
			}
			else
			{
				prevRange = this.get(nIndex-1);
				if (newRange.end == (curRange.start-1))
				{
					// Update current range 
					curRange.setStart(newRange.start);
					if (curRange.start == (prevRange.end +1))
					{
						prevRange.setEnd(curRange.end);
						super.remove(nIndex);
					}
					return true;
				}
				else if (newRange.end < prevRange.start)
				{
					// No - look at previous range...
					if (allowTrace && Trace.shouldTrace(64))
			    		Trace.println(64,"MPHRangeList:  insertRange exit. new range end is less than current start");
					
					return false;
				}
				else if ((newRange.start >= prevRange.start) && (newRange.end <= prevRange.end))
				{
					// New end is within the previous range...
					return true;
				}
				else if ((newRange.start >= prevRange.start) && (newRange.start <= prevRange.end))
				{
					// extend prev range to the right, joining it to the current range if they meet
					if (allowTrace && Trace.shouldTrace(64))
						Trace.println(64,"MPHRangeList:  insertRange Extended range [" + Long.toString(prevRange.start) + "," + Long.toString(prevRange.end) + "] to the right.  New end = " + Long.toString(newRange.end));
					
					prevRange.setEnd(newRange.end);
					if (prevRange.end == (curRange.start-1))
					{
						if (allowTrace && Trace.shouldTrace(64))
							Trace.println(64,"MPHRangeList:  insertRange Extended range [" + Long.toString(prevRange.start) + "," + Long.toString(prevRange.end) + "] to the right.  New end = " + Long.toString(curRange.end) + ".  Collapse list.");
						
						prevRange.setEnd(curRange.end);
						super.remove(nIndex);
					}
					
					return true;
					
				}
				else
				{
					return false;
				}
			}
		}
		
		// Case 3:  Range to the right
		if (newRange.start > curRange.end)
		{
			// When no branch below returns, control falls through to cases 4 and 5.
			if (nIndex == (size()-1))
			{
				// Insert at end of list
				this.addLast(newRange);
				return true;
			}
			else
			{
				// More to the right..  Check for easy appends
				nextRange = this.get(nIndex+1);

				if (newRange.start == (curRange.end+1))
				{
					// Update current range in place
					curRange.setEnd(newRange.end);
					if (curRange.end == (nextRange.start -1))
					{
						nextRange.setStart(curRange.start);
						super.remove(nIndex);
					}
					return true;
				}
				else if (newRange.start > nextRange.end)
				{
					// No - we'll look at next range next
					return false;
				}
				else if ((newRange.start >= nextRange.start) && (newRange.end <= nextRange.end))
				{
					// New end is within the next range...
					return true;
				}
				else if ((newRange.end >= (nextRange.start-1)) && (newRange.end <= nextRange.end))
				{
					// extend next range to the left, joining it to the current range if they meet
					if (allowTrace && Trace.shouldTrace(64))
						Trace.println(64,"MPHRangeList:  insertRange Extended range [" + Long.toString(nextRange.start) + "," + Long.toString(nextRange.end) + "] to the left.  New end = " + Long.toString(newRange.start));
					
					nextRange.setStart(newRange.start);
					if (curRange.end == (nextRange.start -1))
					{
						if (allowTrace && Trace.shouldTrace(64))
							Trace.println(64,"MPHRangeList:  insertRange Extended range [" + Long.toString(nextRange.start) + "," + Long.toString(nextRange.end) + "] to the left.  New end = " + Long.toString(curRange.start) + ".  Collapse list.");
						
						nextRange.setStart(curRange.start);
						super.remove(nIndex);
					}					
					return true;
					
				}				
			}
		}


		// Case 4:  New range overlaps beginning of current range
		if ((newRange.start < curRange.start) && (newRange.end >= (curRange.start-1)) && (newRange.end <= curRange.end))
		{
			// New end is in the current range
			curRange.setStart(newRange.start);
			
			if (nIndex > 0)
			{
				if (prevRange == null)
					prevRange = this.get(nIndex-1);
		
				// If the ranges overlap or touch, curRange is folded into the previous range.
				if ((curRange.start <= prevRange.end) || (curRange.start == (prevRange.end+1)))
				{
					prevRange.setEnd(curRange.end);
					super.remove(nIndex);
				}
			}
			return true;
		}
		
    	// Case 5:  New range overlaps end of current range
		if ((newRange.start >= curRange.start) && (newRange.start <= curRange.end+1) && (newRange.end > curRange.end))
		{
			// New start is in the current range or == curRange.end + 1
			curRange.setEnd(newRange.end);
			
			if (nIndex < (this.size()-1))
			{
				if (nextRange == null)
					nextRange = this.get(nIndex+1);
		
				// If the ranges overlap or touch, curRange is folded into the next range.
				if ((curRange.end >= nextRange.start) || (curRange.end == (nextRange.start-1)))
				{
					nextRange.setStart(curRange.start);
					super.remove(nIndex);
				}
			}
			return true;
		}

		return false;
    }
    
    
    public synchronized boolean add(MPHRange newRange)
    {
    	// Unlike add(long), this returns true when the range already exists. The first and last
    	// ranges are handled directly; ranges in the middle go through insertRange.
    	boolean bTrace = (allowTrace && Trace.shouldTrace(64));
    	
    	if (bTrace)
			Trace.println(64,"MPHRangeList:  add range. start=" + Long.toString(newRange.start) + ", end=" + Long.toString(newRange.end));    
    
    	
    	int nLo = 0;
    	int nHi = 0;
    	int nIndex = 0;
    	MPHRange curRange = null;
    	
    	// The size is taken before any change, and the bisection bounds use it.
    	int nListSize = this.size();	// Cache in local vairable - could grow....

    	
    	// Check first and last ranges and index accordingly
		if (this.size() == 0)
		{
			if (bTrace)
				Trace.println(64,"MPHRangeList:  List empty, adding as first element");    
    	
			// Empty list
			super.addFirst(newRange);
			return true;
		}
    	
    	curRange = this.getFirst();
    	if (bTrace)
			Trace.println(64,"MPHRangeList:  Examining First range. start=" + Long.toString(curRange.start) + ", end=" + Long.toString(curRange.end));    
    	
    	// See if the first range contains the new range exactly
    	if ((curRange.start == newRange.start) && (curRange.end == newRange.end))
    	{
			if (bTrace)
				Trace.println(64,"MPHRangeList:  new range already exists at index 0");    
    	
    		// Found range already 
    		return true;
    	}
    	// See if we only need to extend the first range
    	else if (newRange.end == (curRange.start-1)   )
    	{
    		// Extends the first range to the left...
    		curRange.setStart(newRange.start);
			if(bTrace)
				Trace.println(64,"MPHRangeList:  Extended First range to the left. start=" + Long.toString(curRange.start) + ", end=" + Long.toString(curRange.end));
    		 
    		return true;
    	}
    	else if (newRange.start == (curRange.end+1))
    	{
    		// Extends the first range to the right...
    		curRange.setEnd(newRange.end);
			if(bTrace)
				Trace.println(64,"MPHRangeList:  Extended First range to the right. start=" + Long.toString(curRange.start) + ", end=" + Long.toString(curRange.end));
    		 
    		if (nListSize > 1)
    		{
    			// See if we now have close enough to the second range to join to it
    			MPHRange nextRange = this.get(1);
    			// Example: [1,4],[6,9] plus [5,5] gives [1,5], which touches 6, so the list
    			// becomes [1,9].
    			while (curRange.end >= (nextRange.start-1))
    			{
    				curRange.setEnd(Math.max(curRange.end, nextRange.end));
    				super.remove(1);
    				
					if (bTrace)
						Trace.println(64,"MPHRangeList:  Collapsed list");    
    				if (this.size() == 1)
    					break;
    				nextRange = this.get(1);
    			}

    		}
    		return true;
    	}
    	else if (newRange.end < (curRange.start-1))
    	{
    		// Less than the start of the first range
			if (bTrace)
				Trace.println(64,"MPHRangeList:  Added as first range");    
    	
    		// skip most things below for first range.
    		super.addFirst(newRange);
    		return true;
    	}
    	else 
    	{
    		// Check end of list.
    		curRange = this.get(this.size()-1);
        	if (bTrace)
    			Trace.println(64,"MPHRangeList:  Examining Last range. start=" + Long.toString(curRange.start) + ", end=" + Long.toString(curRange.end));    
        	
        	if ((curRange.start == newRange.start) && (curRange.end == newRange.end))
    		{
				if (bTrace)
					Trace.println(64,"MPHRangeList:  new range already exists (last element) at index " + Integer.toString(this.size()-1));    
        	
    			// Found range already 
    			return true;
    		}
    		// See if we only need to extend the last range
			else if (newRange.start == (curRange.end+1))
			{
				// Extends the last range to the right...
				curRange.setEnd(newRange.end);
				if(bTrace)
					Trace.println(64,"MPHRangeList:  Extended Last range to the right. start=" + Long.toString(curRange.start) + ", end=" + Long.toString(curRange.end));
    		 
				return true;
			}
			else if (newRange.end == (curRange.start-1))
			{
				// Extends the last range to the left
				curRange.setStart(newRange.start);
				if(bTrace)
					Trace.println(64,"MPHRangeList:  Extended Last range to the left. start=" + Long.toString(curRange.start) + ", end=" + Long.toString(curRange.end));
    		 
				if (this.size() > 1)
				{
					// See if we now have close enough to the previous range to join to it
					MPHRange prevRange = this.get(this.size()-2);
					// Fold the last range into the previous one when they overlap or touch.
					if ((curRange.start >= prevRange.start) && ((curRange.start <= prevRange.end) || (curRange.start == (prevRange.end + 1))))
					{
						prevRange.setEnd(curRange.end);
						super.remove(this.size()-1);
						if (bTrace)
							Trace.println(64,"MPHRangeList:  List collapsed");    
					}
				}
				return true;
			}
			else if (newRange.start > (curRange.end+1))
    		{
				super.addLast(newRange);
				if (bTrace)
					Trace.println(64,"MPHRangeList:  Added as last range");    
			
				return true;
    		}

    		// At this point, the new range does not seem to be part of either the first or last - unless it spans something
    		// in the middle - perform a binary search of the middle of the list
    		nHi = nListSize-1;
    		nLo = 0;
    		// Bisection starts at the middle of the whole list.
    		nIndex = (int) ((nHi-nLo) >> 1);
    		curRange = this.get(nIndex);
    		
    		while (((nHi - nLo) > 1))
    		{
    			if (bTrace)
    				Trace.println(64,"MPHRangeList:  Examining to insert at range. start=" + Long.toString(curRange.start) + ", end=" + Long.toString(curRange.end)+ " Hi = " + Integer.toString(nHi) + ",Lo = " + Integer.toString(nLo) + ",Index = " + Integer.toString(nIndex) );    

    			
    			if (insertRange(nIndex,newRange,curRange))
    			{
    				if (bTrace)
    					Trace.println(64,"MPHRangeList:  Insert succesful");    

    				return true;
    			}
    			else
    			{
    				// Data could not be inserted by update in place - determine where this comes in the list with respect to next
    				if (curRange.start > newRange.end)
    				{
    					// We are to the right of the insertion position, set nHi to nIndex
    					nHi = nIndex;
    					nIndex = nLo + ((nHi-nLo) >> 1);
    				}
    				else
    				{
    					// We are to the left of the inserttion position.  set nLo to nIndex
    					nLo = nIndex;
    					nIndex = nHi-((nHi-nLo) >> 1);
    				}
    				
    				curRange = this.get(nIndex);
    			}
   		
    		}
    		// Insert as a new range next to the last range examined
    		if (newRange.end < curRange.start)
    		{
    			// This is a positional LinkedList insert, not a call back into this method.
    			this.add(nIndex, newRange);
    			if (bTrace)
    	    		Trace.println(64,"MPHRangeList:  Insert succesful at index " + Integer.toString(nIndex));    
    			
    			return true;
    		}
    		else if (newRange.start > curRange.end)
    		{
    			this.add(nIndex+1,newRange);
    			if (bTrace)
    	    		Trace.println(64,"MPHRangeList:  Insert succesful at index " + Integer.toString(nIndex+1));    
    			
    			return true;
    		}
    		
    		return false;
    		
   }
    	
    }

}
