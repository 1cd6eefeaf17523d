package com.weldero.mft.mftws;

/**
 * Contains destination information about a transfer.
 */
public class TransferDestination {

    /**
     * The name of the transfer recipient.
     */
    public String destinationName;

    /**
     * Details about the recipient.
     */
    public String destinationDetail;

    /**
     * The type of recipient.
     */
    public int destinationType;
}
