package com.weldero.mft.aftsocket;

/*
 * This class is a container for a range of sequence IDs
 * 
 *  A list of these keeps track of received acknowledgements and
 *  detects missing sequence numbers.
 */
public class MPHRange
{
	/**
	 * Both bounds are inclusive, so a new range holds exactly one number.
	 */
	long start = -1;
	long end = -1;
	
	public MPHRange(
		long nStart)
	{
		start = nStart;
		end = nStart;
	}

	public boolean setStart(
		long nStart)
	{
		// Sanity check - start must be <= current start
		if (nStart > start)
			return false;
		
		start = nStart;
		return true;
	}
	
	public boolean setEnd(
		long nEnd)
	{
		// Sanity check - end must be >= current end
		if (nEnd < end)
			return false;
		
		end = nEnd;
		return true;
	}
	
	// Is the passed sequenceNo in this range?
	public boolean isInRange(
		long sequenceNo)
	{
		if ((sequenceNo < start) || (sequenceNo > end))
			return false;
		
		return true;
	}
	
	/**
	 * This overloads Object.equals rather than overriding it. It is true when this range encloses
	 * test, so [1,10] equals [3,5].
	 */
	public boolean equals(MPHRange test)
	{
		if ((start > test.start) || (end < test.end))
		    return false;
		
		return true;
	}
}
