package com.weldero.mft.util;

import com.weldero.mft.sshclient.Trace;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;

import javax.xml.bind.DatatypeConverter;

/**
 * Computes a SHA1 or SHA-256 checksum of one file from two sources: blocks the caller passes to
 * checksumUpdate and blocks read from disk. Two offsets keep them aligned. A non-empty
 * m_strFileChecksum is final and stops all further hashing.
 */
public class HashAlgorithm {
	private String m_strChecksumAlgorithm = "";
	private MessageDigest m_Digest = null;
	private String m_strFilePath = "";
	private String m_strFileChecksum = "";
	private long m_lFileChecksumCalculationOffset = 0;	// offset up to which the checksum was calculated
	private long m_lFileInputOffset = 0;			    // offset of file as processed by caller
	private long m_lFileSize = 0;
	private boolean m_bInterrupted = false;				// used to interrupt the calculation
	
	private static final int BUFSIZE = 262144;		    // 256kB
	private static final int EOF = -1;                  // End Of File
	private static final String SHA1 = "SHA1";
    private static final String SHA_256 = "SHA-256";

    // Debug counter of bytes fed to the digest
    private long dgbBytesProcessed = 0;

    public long getSourceFileSize() {
        return ( m_lFileSize );
    }

	public HashAlgorithm(){}
	
	/**
	 * Null or empty passes without an exception and leaves the algorithm empty, which turns
	 * checksumming off.
	 */
	public HashAlgorithm(String algorithm) throws Exception{
		if(!this.setChecksumAlgorithm(algorithm)){
			throw new Exception("Checksum Algorithm not supported");
		}
	}
	
	/**
	 * The disk read loop checks this flag between blocks and then throws InterruptedException. The
	 * flag is cleared when that loop exits.
	 */
	public synchronized void stopDoingTheRunningHash(){
		m_bInterrupted = true;
	}
	
	/**
	 * The match ignores case, so "sha-256" is accepted and stored unchanged. Null or empty returns
	 * true and keeps the current algorithm.
	 */
	public synchronized boolean setChecksumAlgorithm(String algorithm){
		
		if(Utility.StringIsNullOrEmpty(algorithm)){
			return true;
		}
		
		boolean bIsSupported = 
			(algorithm.compareToIgnoreCase(SHA1) == 0) ||
					algorithm.compareToIgnoreCase(SHA_256) == 0;
		
		if(bIsSupported){
			m_strChecksumAlgorithm = algorithm;
		}

		return bIsSupported;
	}
	
	/**
	 * A non-empty value is treated as the final checksum. Hashing is skipped, and verifyChecksum
	 * compares against it directly.
	 */
	public void setChecksumToUse(String checksum){
		
		if(Utility.StringIsNullOrEmpty(checksum)){
            return;
		}

        m_strFileChecksum = checksum;
	}

    public void rebuildDigest(String path, IHashProgressListener progressListener ) throws Exception{
        rebuildDigest( -1, path, progressListener );
    }

    // A negative partialInputDataCoveredByDigest keeps the current input offset
    public void rebuildDigest( long partialInputDataCoveredByDigest,
                               String path, IHashProgressListener progressListener ) throws Exception
    {
        // Assume it's already been verified and just return
        if( !Utility.StringIsNullOrEmpty( m_strFileChecksum )) {
            return;
        }

        // Validate the algorithm
        if(Utility.StringIsNullOrEmpty(m_strChecksumAlgorithm)){
            return;
        }

        m_strFilePath = path;

        // Only a value of zero or more replaces the input offset. The -1 from the two-argument
        // overload keeps it.
        if( partialInputDataCoveredByDigest >= 0 ) {
            // check for what was provided. not what we have
            m_lFileInputOffset = partialInputDataCoveredByDigest;
        }

        if ( m_Digest == null ) {

            System.out.printf( "CHCKSUM: rebuildDigest creating a new digest for file %s at offset (%d/%d) \n",
                    m_strFilePath, m_lFileInputOffset, partialInputDataCoveredByDigest );
            m_Digest = MessageDigest.getInstance( m_strChecksumAlgorithm );
            // A new digest has seen no bytes, so every byte up to the input offset must be read
            // from disk.
            m_lFileChecksumCalculationOffset = 0;
        }

        // Catch up only forward. For example, input offset 1000 and calculation offset 0 hash
        // bytes 0..999 from the file, leaving both offsets at 1000. When the calculation offset is
        // ahead, checksumUpdate skips the overlap instead.
        if( ( m_lFileInputOffset != m_lFileChecksumCalculationOffset ) && ( m_lFileInputOffset > m_lFileChecksumCalculationOffset ) ) {

            // finish updating the digest to the current position
            System.out.printf( "CHCKSUM: rebuildDigest Catching up checksum calculation (%d) to file offset (%d)\n",
                                m_lFileChecksumCalculationOffset, m_lFileInputOffset);
            calculateChecksumForPortionOfFile( m_lFileChecksumCalculationOffset, m_lFileInputOffset,
                                                progressListener );
        }
    }

    // This will be called from the code that reads from the file as the data comes in
    public synchronized void checksumUpdate( byte[] currentFileBytes, int numRead ) throws Exception {
        // Nothing is hashed until a digest exists or after a final checksum is set.
        if ((m_Digest != null) && (Utility.StringIsNullOrEmpty(m_strFileChecksum))) {

            // You have to see if you're in catch up mode
            if( m_lFileChecksumCalculationOffset > m_lFileInputOffset ) {
                // Still catching up to the end
                long needtoskip = m_lFileChecksumCalculationOffset - m_lFileInputOffset;
                // Example: calculation 1000, input 600, block of 300. needtoskip is 400, so the
                // block is skipped and input becomes 900. On the next 300-byte block needtoskip is
                // 100: buffer bytes 100..299 are hashed and calculation becomes 1200.
                if( needtoskip >= numRead ) {

                    // Skip this block since it's already been summed
                    m_lFileInputOffset = m_lFileInputOffset + numRead;
                    return;
                }

                // Start from where the checksum left off
                m_lFileInputOffset = m_lFileChecksumCalculationOffset;
                // needtoskip is below numRead here, so both int casts fit.
                numRead = ( int )( ( long ) numRead - needtoskip );

                // Advance the pointer
                m_Digest.update( currentFileBytes, ( int ) needtoskip, numRead );
                dgbBytesProcessed += numRead;
                m_lFileChecksumCalculationOffset = m_lFileChecksumCalculationOffset + numRead;

            } else if( m_lFileChecksumCalculationOffset < m_lFileInputOffset ) {

                // not caught up so just update digest
                m_Digest.update( currentFileBytes, 0, numRead );
                dgbBytesProcessed += numRead;
                m_lFileChecksumCalculationOffset = m_lFileChecksumCalculationOffset + numRead;

            } else {

                m_Digest.update( currentFileBytes, 0, numRead );
                dgbBytesProcessed += numRead;
                m_lFileChecksumCalculationOffset = m_lFileChecksumCalculationOffset + numRead;
            }

            // In all cases the input offset has to be increased to match the position on the actual file
            m_lFileInputOffset = m_lFileChecksumCalculationOffset;
        }

        return;
    }
	
	/**
	 * digest() finishes the hash. Dropping the digest makes later calls return the cached
	 * uppercase hex string.
	 */
	private String getChecksum(){
		if(m_Digest != null){
			m_strFileChecksum = DatatypeConverter.printHexBinary(m_Digest.digest());
			m_Digest = null;
		}
		return m_strFileChecksum;
	}
	
	/**
	 * Returns the uppercase hex checksum, or "" when no algorithm is set or hashing fails.
	 * InterruptedException is rethrown.
	 */
	public String checksumDigest(IHashProgressListener progressListener) throws Exception {

        // Assume it's already been verified and just return
        if(!Utility.StringIsNullOrEmpty(m_strFileChecksum)){
			return m_strFileChecksum;
		}
		
		// Validate the algorithm
		if(Utility.StringIsNullOrEmpty(m_strChecksumAlgorithm)){
			return "";
		}

        // Get the file size
        RandomAccessFile fileRead = null;
        // Opened only to refresh m_lFileSize, which the completion check below compares against. A
        // missing file leaves the previous size in place, and is never taken as fully hashed.
        fileRead = openFileToRead();
        if (fileRead != null) {
            FileChannel channel = fileRead.getChannel();
            try{
                m_lFileSize = channel.size();
            }catch(Exception e){
                Trace.printException(e);
            }finally{
                //Always close file on exiting
                fileRead.close();
            }
        }

        // No running digest, so hash the whole file from offset 0.
        if(m_Digest == null){
            // Try to do it
            try {
                m_Digest = MessageDigest.getInstance(m_strChecksumAlgorithm);
                if( calculateChecksumForPortionOfFile( 0, -1, progressListener ) ) {
                    m_strFileChecksum = getChecksum();
                    m_Digest = null;
                    return m_strFileChecksum;
                } else {
                    Trace.println(1, "ERROR (checksumDigest) EOF not reached when calculating entire file checksum.");
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                Trace.println(1, "ERROR (CalculateChecksumForEntireFile) " + e.getMessage());
			}
        } else if( fileRead != null && m_lFileInputOffset == m_lFileSize ) {
            // Checksumming has already covered the whole file. Get the checksum from what was already done
            m_strFileChecksum = getChecksum();
            m_Digest = null;
            return m_strFileChecksum;
        } else {
            // Read from where the running digest stopped up to the end of the file.
            if (calculateChecksumForPortionOfFile(m_lFileChecksumCalculationOffset, -1, progressListener)) {
                m_strFileChecksum = getChecksum();
                m_Digest = null;
                return m_strFileChecksum;
            } else {
                return "";
            }
        }
        return "";
	}


    /**
     * Returns null rather than throwing when the file is missing or cannot be opened. The caller
     * must close what is returned.
     */
    private RandomAccessFile openFileToRead() {
        return AccessController.doPrivileged(new PrivilegedAction<RandomAccessFile>() {
            public RandomAccessFile run() {

                System.out.printf( "CHCKSUM: openFile %s\n", m_strFilePath );
                if (!FileUtil.fileExists(m_strFilePath)) {
                    Trace.println(1, "ERROR (CalculateChecksumForEntireFile): file does not exist " + m_strFilePath);
                    return null;
                }

                RandomAccessFile fileRead = null;
                try {
                    fileRead = new RandomAccessFile(m_strFilePath, "r");
                } catch (Exception e) {
                    Trace.printException(e, "ERROR (CalculateChecksumForEntireFile) - failed creation of RandomAccessFile: " + e.getMessage());
                    return null;
                }
                return fileRead;
            }
        });
    }

	/**
	 * Hashes bytes [start, end), where an end of -1 means the file size. Both offsets advance from
	 * m_lFileChecksumCalculationOffset by the bytes hashed, so start is expected to equal it.
	 * Returns false when no algorithm is set, the file cannot be opened or a read fails.
	 */
	private boolean calculateChecksumForPortionOfFile(long start, long end, IHashProgressListener progressListener)
            throws Exception
    {

        System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum from %d to %s, file=%s \n", start,
                            ( end == -1 ) ? "EOF" : Long.toString( end ), m_strFilePath );

        // Assume it's already been verified and just return
        if(!Utility.StringIsNullOrEmpty(m_strFileChecksum)){
            return true;
        }

        // Validate the algorithm
        if(Utility.StringIsNullOrEmpty(m_strChecksumAlgorithm)){
            return false;
        }

        // The lock is held only to create the digest and for each update. This lets checksumUpdate
        // interleave between blocks.
        synchronized (this) {

            // Check to see if digest was created in the meantime
            if (m_Digest == null) {
                System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum creating new digest object for file %s\n",
                                    m_strFilePath );
                m_Digest = MessageDigest.getInstance(m_strChecksumAlgorithm);
            }
        }

        RandomAccessFile fileRead = null;
        fileRead = openFileToRead();
        if( fileRead != null ) {
            ByteBuffer inputBuf = ByteBuffer.allocate(BUFSIZE);
            long fileReadOffset = start;
            FileChannel channel;
            try {

                // Get a reference to the file's FileChannel object.
                channel = fileRead.getChannel();
                m_lFileSize = channel.size();

                if( end == -1 ) {
                    end = m_lFileSize;
                }
            } catch ( Exception e ) {
                System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum Cannot open channel to file %s \n",
                                    m_strFilePath );
                Trace.printf( 2, "CHCKSUM: rcalculatePartialFileChecksum Cannot open channel to file %s \n",
                        m_strFilePath );
                Trace.printException( e );
                fileRead.close();
                throw e;
            }

            if( m_lFileSize < start ) {
                System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum Read offset (%d )larger than file size (%d) \n",
                                    start, m_lFileSize );
                Trace.printf( 2,
                        "CHCKSUM: rcalculatePartialFileChecksum Read offset (%d )larger than file size (%d) \n",
                        start, m_lFileSize );
                fileRead.close();
                throw new IndexOutOfBoundsException( "Read offset (" + Long.toString( start )+") past EOF." );
            }

            if( ( end != -1 ) && (end < start) ) {
                System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum Read offset (%d )larger than end index (%d) \n",
                                    start, end );
                Trace.printf( 2,
                        "CHCKSUM: rcalculatePartialFileChecksum Read offset (%d )larger than end index (%d) \n",
                        start, end );
                fileRead.close();
                throw new IndexOutOfBoundsException("Read offset ("+Long.toString( start )+") past end index (" +
                                                        Long.toString( end ) + ")." );
            }

            // An end past the file size is only logged. The loop then stops at EOF.
            if( end != -1) {
                if ( ( m_lFileSize < end ) ) {
                    System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum End offset (%s) larger than file size (%d) \n",
                                        ( end == -1 ) ? "EOF" : Long.toString( end ), m_lFileSize );
                    Trace.printf( 2,
                            "CHCKSUM: rcalculatePartialFileChecksum End offset (%s) larger than file size (%d) \n",
                            ( end == -1 ) ? "EOF" : Long.toString( end ), m_lFileSize );
                }
            }

            long totalReadBytes = start;
            int bPosition;
            long completed;

            try {
                try {
                    channel.position(start);
                    long readLength = end - fileReadOffset;

                    // until EOF
                    while (!m_bInterrupted && (readLength > 0)) {

                        bPosition = channel.read(inputBuf);

                        // A read of -1 at EOF, or of 0, ends the loop.
                        if( bPosition > 0 ) {

                            // Limit the processing to exactly the amount we asked for
                            inputBuf.flip();

                            int aLen = bPosition;
                            // Clip the last block. For example, 100 bytes left and 262144 read
                            // means only 100 are hashed.
                            if (readLength < (long) bPosition) {
                                aLen = (int) readLength;
                            }

                            // Lock while updating our digest and offsets
                            synchronized (this) {
                                m_Digest.update( inputBuf.array(), 0, aLen );
                                dgbBytesProcessed += aLen;
                                m_lFileChecksumCalculationOffset = m_lFileChecksumCalculationOffset + aLen;
                                // in all cases the input offset has to be increased to match the position on the actual file
                                m_lFileInputOffset = m_lFileChecksumCalculationOffset;
                            }
                            // Report the progress
                            if( progressListener != null ) {
                                totalReadBytes = totalReadBytes + aLen;
                                // totalReadBytes starts at start, so percent counts the whole
                                // file. For example, 524288 of 1048576 gives 50.
                                completed = ( long ) ( ( (float)( totalReadBytes  ) / (float)m_lFileSize ) * 100.0 );
                                progressListener.hashUpdated( m_strFilePath, ( int ) completed );
                            }

                            inputBuf.clear();
                            // Recomputed from the advanced input offset, so the loop ends exactly
                            // at end.
                            readLength = end - m_lFileInputOffset;
                        } else {
                            System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum Reached EOF \n" );
                            break;
                        }
                    }

                    if( m_bInterrupted ){
                        throw new InterruptedException();
                    }
                } catch( InterruptedException e ) {
                    throw e;
                } catch ( Exception e ){
                    System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum Error. %s \n", e.toString() );
                    Trace.printException( e );
                    if( m_bInterrupted ){
                        throw new InterruptedException();
                    }
                    return false;
                }

            } finally {

                //Always close file on exiting
                m_bInterrupted = false;
                try{
                    fileRead.close();
                }catch(Exception e){
                    System.out.printf( "CHCKSUM: rcalculatePartialFileChecksum Error closing file. %s \n", e.toString() );
                    Trace.printException( e, "ERROR: (CalculateChecksumForEntireFile): Could not close properly." );
                }
            }
        }

		return fileRead != null;
	}
	
	
	/**
	 * Comparison ignores case. With no checksum yet, an empty expected value passes without
	 * hashing.
	 */
	public synchronized boolean verifyChecksum(String originalChecksum) throws Exception {
		
		// Assume it's already been verified and just return
		if(!Utility.StringIsNullOrEmpty(m_strFileChecksum)){
			return (m_strFileChecksum.compareToIgnoreCase(originalChecksum) == 0);
		}
		
		// Quick pass if the checksum does not exist.
		if(Utility.StringIsNullOrEmpty(originalChecksum)){
			return true;
		}
		
		// try to generate the checksum and then compare
		String theChecksum = checksumDigest(null);

		return theChecksum.compareToIgnoreCase(originalChecksum) == 0;
	}
}
