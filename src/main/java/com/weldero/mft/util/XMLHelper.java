/*
 * Reads XML text from files and pulls values out of XML, either by plain substring search on
 * element tags or by XPath over a parsed DOM. An instance must call parse, with a file or a
 * string, before getKeyValue or getStringList, and each successful parse replaces the document
 * these queries read. The static methods share one lazily created instance and are synchronized on
 * the class.
 */
package com.weldero.mft.util;

import com.weldero.mft.sshclient.Trace;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLHelper {
	private Document _xmlDoc;
	private static XMLHelper _instance = null;
	
    /**
     * Joins the file's lines without their terminators, decoded with the platform charset; a
     * missing file gives an empty string and a read error gives the lines read so far.
     */
    private String readFile(String fileName){
        String content = "";
        DataInputStream in;
		try {
			in = new DataInputStream(new FileInputStream(fileName));
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
        
			try {
				while ((strLine = br.readLine()) != null)   
				{
		    		content += strLine;
		    	}
			} catch (IOException e) {
			} finally {
				try { br.close(); } catch (IOException e) { }
			}
		} catch (FileNotFoundException e1) {
		}
    	return content;
    }
    
    public static synchronized String GetXMLTemplate(String fileName){
    	// The shared instance is created on first use; the class lock guards this check.
    	if(_instance == null)
    		_instance = new XMLHelper();
    	return _instance.readFile(fileName);
    }	
	
	/**
	 * Works on raw text: finds the first "<name>" and the first "</name>" and returns what lies
	 * between, e.g. "<a><b>7</b></a>" with "b" gives "7". A tag with attributes is not matched,
	 * and a missing tag or an empty name gives an empty string.
	 */
	public static synchronized String GetXMLElementValue(String str, String _element){
		String xmlValue = "";
		if(_element.length() > 0)
		{
			String _startelement = String.format("<%s>",_element);
			String _endelement = String.format("</%s>",_element);
			
			int index_StartElement = str.indexOf(_startelement);
			int index_EndElement = str.indexOf(_endelement);
			
			if(index_StartElement != -1 && index_EndElement != -1)
			{
				xmlValue = str.substring(index_StartElement + _startelement.length(), index_EndElement);
			}
		}
		return xmlValue;
	}
	
    public boolean parse(File xmlFileName) {
        DocumentBuilderFactory documentBuilderFactory;
        DocumentBuilder documentBuilder;
        // On any error false is returned and the previously parsed document, if any, stays in
        // place.
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true); 
            // keep external entities and DTDs from being resolved
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            _xmlDoc = documentBuilder.parse(xmlFileName);
        } catch(Exception e) {
            return false;
        }

        return true;
    }
    
    public boolean parse(String str) {
        DocumentBuilderFactory documentBuilderFactory;
        DocumentBuilder documentBuilder;
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true); 
            // keep external entities and DTDs from being resolved
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The string is read as characters, so any encoding named in the XML declaration does
            // not apply.
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(str));
            _xmlDoc = documentBuilder.parse(is);
        } catch(Exception e) {
            return false;
        }

        return true;
    }

    private NodeList doSelectKeyList(String strXpath) {
        NodeList keyList = null;

        try {
            // Merges adjacent text nodes so a text() query yields one node per element; a document
            // must already be parsed, or this throws.
            _xmlDoc.getDocumentElement().normalize();
            XPath xPath = XPathFactory.newInstance().newXPath();
            final XPathExpression xpathExpr = xPath.compile(strXpath);

            // A compile error is caught below and an evaluation error inside the block; both leave
            // the result null.
            keyList = AccessController.doPrivileged(new PrivilegedAction<NodeList>() {
				@Override
				public NodeList run() {
					NodeList nodes = null;
		            try {
		            	nodes = (NodeList)xpathExpr.evaluate(_xmlDoc, XPathConstants.NODESET);
		            }catch(XPathExpressionException e) {
		            	Trace.printException(e);
		            }
					return nodes;
				}
			});
        }catch(XPathExpressionException e) {
        	Trace.printException(e);
        }
        
        return keyList;
    }

    public String getKeyValue(String strXpath) {
        return getKeyValue(strXpath, "");
    }


public String getKeyValue(String strXpath, String defVal) {
        String retVal = defVal;

        try {
            NodeList nl = doSelectKeyList(strXpath);
            // Anything but exactly one match returns the default; a null list from a failed query
            // throws here, and the catch also returns the default.
            if(nl.getLength() != 1) {
                return retVal;
            }

            // getNodeValue is null for an element node, so the path should select a text or
            // attribute node, such as /config/name/text().
            retVal = nl.item(0).getNodeValue();				            
        }catch(Exception e) {
        	Trace.printException(e);
        }
                
        return retVal;
    }
    
    public ArrayList<String> getStringList(String strXpath, String defVal) {
        ArrayList<String> vList = new ArrayList<String> ();
        String retVal = defVal;

        try {
            // Each match adds its node value, which is null for element nodes; on any error the
            // list holds the values gathered so far, possibly none.
            NodeList nl = doSelectKeyList(strXpath);
            for(int i=0;i<nl.getLength();i++) {
                vList.add(nl.item(i).getNodeValue());
             }
        }catch(Exception e) {
        	Trace.printException(e);
        }
        
        return vList;
    }    
}
