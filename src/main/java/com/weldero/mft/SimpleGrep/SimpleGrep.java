/*
 * Copies each line of an input text file that contains a search string to an output file. main
 * runs a small state machine over flag/value argument pairs to fill the three fields, exits with
 * status 1 on an unknown flag or a missing value, and then calls DoIt. DoIt streams the input one
 * line at a time and uses a plain, case-sensitive substring match. Each matching line is written
 * with the platform line separator.
 */
package com.weldero.mft.SimpleGrep;

import com.weldero.mft.sshclient.Trace;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SimpleGrep 
{
	/**
	 * Parser states: flag expects an option name, and the other three expect the value for the
	 * option just seen.
	 */
	private static final int flag = 0;
	private static final int in = 1;
	private static final int out = 2;
	private static final int string = 3;

	String strInFile;
	String strOutFile;
	String strSearch;

	FileInputStream fis = null;
	FileOutputStream fos = null;
	
	
    public static void main(String[] args) {
    	SimpleGrep clsSimpleGrep = new SimpleGrep();
    	
    	if(null != args)
    	{
			// Example: "-in a.txt -s foo -out b.txt" alternates flag, in, flag, string, flag, out,
			// and ends back in flag. If an option is repeated, its last value wins.
			int iState = flag;
				
			for (int i = 0; i < args.length; i++ ) 
			{				
				String str = args[i];
				
				switch(iState)
				{	
					case flag:
					{
						if(str.equals("-in"))
						{
							iState = in;
						}
						else if(str.equals("-out"))
						{
							iState = out;
						}
						else if(str.equals("-s"))
						{
							iState = string;
						}
						else
						{
							System.out.println("ERROR: Invalid argument ");
							System.exit(1);
						}
					}
			    	break;
					
					case in:
					{
						clsSimpleGrep.strInFile = str;
						iState = flag;
					}
			    	break;
			    	
					case out:
					{
						clsSimpleGrep.strOutFile = str;
						iState = flag;
					}
			    	break;
			    	
					case string:
					{
						clsSimpleGrep.strSearch = str;
						iState = flag;
					}
			    	break;
			    	
					default:
			    	{
						System.out.println("ERROR: Invalid argument ");
						System.exit(1);
			    	}
			    	break;
				}
			}
			
			// A flag given last with no value after it leaves its field null, so these checks also
			// catch that case.
			if(null == clsSimpleGrep.strInFile || clsSimpleGrep.strInFile.isEmpty())
			{
				System.out.println("ERROR: Invalid argument - please provide an input file name");
				System.exit(1);
			}

			if(null == clsSimpleGrep.strOutFile || clsSimpleGrep.strOutFile.isEmpty())
			{
				System.out.println("ERROR: Invalid argument - please provide an outputt file name");
				System.exit(1);
			}

			if(null == clsSimpleGrep.strSearch || clsSimpleGrep.strSearch.isEmpty())
			{
				System.out.println("ERROR: Invalid argument - please provide a search string");
				System.exit(1);
			}
    	}
    	
		clsSimpleGrep.DoIt();
	}

    	
    /**
     * Reads strInFile line by line and writes every line containing strSearch to strOutFile. If
     * the input file is not found, a message is printed and the method returns normally; any other
     * IOException ends the process with status 1.
     */
    public void DoIt()
    {
    	try 
    	{
    		BufferedReader bufRead = new BufferedReader(new FileReader(strInFile));
    		FileWriter fstream;
    		try
    		{
    			fstream = new FileWriter(strOutFile);
    		}
    		catch (IOException e)
    		{
    			// Closes the already-open reader before rethrowing, so a failure to open the
    			// output does not leave the input open. The rethrown exception reaches the outer
    			// catch blocks.
    			bufRead.close();
    			throw e;
    		}

    		try
    		{
        		String strLine = null;
        		while ((strLine = bufRead.readLine()) != null)
        		{
		            if(strLine.contains(strSearch))
		            {
		               // readLine strips the line terminator, so one is added back here.
		               fstream.write(strLine + System.getProperty("line.separator"));
		            }
        		}
        	}
    		finally
    		{
	            // Closes both files whether the loop finishes or throws.
	            bufRead.close();
	            fstream.close();        		
    		}
    	} 
    	catch (FileNotFoundException file) 
    	{
			System.out.println(file.getMessage());
			Trace.printException(file);
		}
    	catch (IOException io) 
    	{
			System.out.println(io.getMessage());
			Trace.printException(io);
			System.exit(1);
		}
    }
}
