/*
 * Extends the Xerces SAX parser and overrides its DTD callbacks to write the declarations it
 * reports back out as DTD text through a DataWriter. startDTD opens a DOCTYPE with an internal
 * subset, each element declaration writes an ELEMENT line, attribute declarations are grouped
 * under ATTLIST headers, and endDTD closes the subset and flushes. Two flags carry state between
 * callbacks: startAttlist forces a fresh ATTLIST header after any element declaration, and
 * endAttlist marks an ATTLIST block whose closing ">" is still owed. Every warning, error and
 * fatal error is rethrown, so parsing stops at the first problem, while write failures are only
 * printed.
 */
package com.ibm.wca.IdResGen.Parser;

import com.ibm.wca.IdResGen.Writer.DataWriter;
import org.apache.xerces.framework.XMLContentSpec;
import org.apache.xerces.framework.XMLParser;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.utils.QName;
import org.apache.xerces.validators.common.XMLAttributeDecl;
import org.apache.xerces.validators.common.XMLElementDecl;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DTDParser extends SAXParser implements ErrorHandler {
	
	/**
	 * Receives all output; endDTD flushes it.
	 */
	private DataWriter		theDTDWriter	= null;
	String 					theFileName   	= null;
	/**
	 * Set by each element declaration so the next attribute declaration starts a new ATTLIST
	 * header, even for the same element name.
	 */
	private boolean			startAttlist = false;
	/**
	 * True while an ATTLIST block is open; whichever callback comes next writes its "\t>\r\n"
	 * first.
	 */
	private boolean			endAttlist = false;
	/**
	 * Element of the open ATTLIST block; an attribute for a different element starts a new block.
	 */
	private String			theAttlistElementName = null;
	
	public DTDParser(DataWriter dtdFile) throws Exception
	{
		// Routes parse problems to the handlers below.
		setErrorHandler(this);
		setFeature("http://apache.org/xml/features/allow-java-encodings", true);
		
		theDTDWriter = dtdFile;
		
	}

    /*
     * 
     * ErrorHandler methods
     * 
     */
    public void warning(SAXParseException ex) throws SAXException {
         String message = ex.getMessage();
         String location = getLocationString(ex);
         // Even warnings abort the parse.
         throw new SAXException(location + " " + message);
    } // warning(SAXParseException)

    public void error(SAXParseException ex) throws SAXException {
         String message = ex.getMessage();
         String location = getLocationString(ex);
         throw new SAXException(location + " " + message);
    } // error(SAXParseException)

    public void fatalError(SAXParseException ex) throws SAXException {
         String message = ex.getMessage();
         String location = getLocationString(ex);
         throw new SAXException(location + " " + message);
    } // fatalError(SAXParseException)


    /**
     * Builds "systemId [line:column]"; with a null systemId the result starts with a space, for
     * example " [12:5]".
     */
    private String getLocationString(SAXParseException ex) {
        StringBuffer str = new StringBuffer();

        String systemId = ex.getSystemId();
        if (systemId != null) {
             str.append(systemId);
        }
        str.append(' ');

        str.append('[');
        str.append(ex.getLineNumber());
        str.append(':');
        str.append(ex.getColumnNumber());
        str.append(']');

        return str.toString();
    }
    
    /**
     * Parsing drives the DTD callbacks below, which produce all of this class's output.
     */
    public void execute(String theXMLFileName) throws Exception {
    	parse(theXMLFileName);
    }
    
    public void startDTD(QName rootElement, int publicId, int systemId) 
    throws Exception 
    {
    	super.startDTD(rootElement, publicId, systemId);
    	// Clears any block left open by an earlier parse so nothing is closed before the DOCTYPE.
    	endAttlist = false;
    	
    	String rootElemName = fStringPool.toString(rootElement.rawname);
    	
    	// For root "catalog" this writes "<!DOCTYPE\tcatalog\t[\r\n".
    	String tempString = "<!DOCTYPE\t" + rootElemName  + "\t[\r\n";
    			
		try	{
			theDTDWriter.writeString(tempString);			
				
		} catch (Exception e) {
			// A failed write is printed and parsing continues.
			e.printStackTrace();
		}
		  
    }

    /** Element declaration. */
    public void elementDecl(QName elementDecl, int contentSpecType,
					int contentSpecIndex,
					XMLContentSpec.Provider contentSpec) throws Exception {
	
	String startStr = "";
	startAttlist = true;
	
	// Closes a pending ATTLIST block before the element line.
	if (endAttlist)
	{
		endAttlist = false;
		startStr = "\t>\r\n";
	}
	
	
	String contentSpecStr = new String();
	if (contentSpecType == XMLElementDecl.TYPE_ANY)
	{
		contentSpecStr = "ANY";
	}
	else if (contentSpecType == XMLElementDecl.TYPE_EMPTY)
	{
		contentSpecStr = "EMPTY";
	}
	else
	{
    	// Mixed and children content models are rendered from the content spec tree by Xerces.
    	contentSpecStr = XMLContentSpec.toString(contentSpec, fStringPool, contentSpecIndex);
	}
	
	// For element "item" of type ANY after an open block: "\t>\r\n<!ELEMENT\titem\tANY>\r\n".
	String fullStr = startStr + "<!ELEMENT\t" + fStringPool.toString(elementDecl.rawname) + "\t" + 
					contentSpecStr + ">\r\n";
	
	try	{
		theDTDWriter.writeString(fullStr);			

	} catch (Exception e) {
		e.printStackTrace();
	}
}

    
         /** Attribute declaration. */
    public void attlistDecl(QName elementDecl, QName attrDecl, int attrType,
	    boolean isEnumeration, String enumString,
	    int attrDefaultType, int attrDefaultValue)
    throws Exception
    {	    
    	String startStr = "";
    	String elementName = fStringPool.toString(elementDecl.rawname);
    	
    	// The first attribute after an element declaration, or the first of another element, writes
    	// the header, closing the block still open; later ones append under the same block.
    	if (startAttlist || !elementName.equals(theAttlistElementName))
    	{
    		if (endAttlist)
    		{
    			startStr = "\t>\r\n";
    		}
    		startStr += "<!ATTLIST\t" + elementName + "\r\n";
    		startAttlist = false;
    		theAttlistElementName = elementName;
    	}
    	endAttlist = true;
    		
    	// only CDATA attributes are written
    	if (attrType == XMLAttributeDecl.TYPE_CDATA)
    	{
			String attrDefStr = new String();
			switch (attrDefaultType)
			{
	    	   // #IMPLIED and #REQUIRED map to keywords and #FIXED is written with its value; any
	    	   // other default type writes the default value in quotes, for example "\"abc\"".
	    	   case  XMLAttributeDecl.DEFAULT_TYPE_IMPLIED: 
	    	   			attrDefStr = "#IMPLIED"; break;
		   		
	    	   case  XMLAttributeDecl.DEFAULT_TYPE_REQUIRED: 
	    	   			attrDefStr = "#REQUIRED"; break;
	    			   
	    	   case  XMLAttributeDecl.DEFAULT_TYPE_FIXED: 
	    	   		// For a fixed value abc: #FIXED "abc".
	    	   		attrDefStr = "#FIXED \"" + fStringPool.toString(attrDefaultValue) + "\""; break;
				
	    	   default:
	    	   			attrDefStr = "\"" + fStringPool.toString(attrDefaultValue);
	    	   			attrDefStr += "\"";
			}   
			
			// The attribute name is upper-cased; "id" with #REQUIRED gives
			// "\tID\tCDATA\t#REQUIRED\r\n".
			startStr = startStr + "\t" + fStringPool.toString(attrDecl.rawname).toUpperCase() + "\t" + 
						"CDATA" + "\t" + 
						attrDefStr + "\r\n";
    	}
	
		// For a non-CDATA attribute this writes only the header, if one was due, or an empty
		// string.
		try	{
			theDTDWriter.writeString(startStr);			
				
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void endDTD() throws Exception
    {
    	// Closes a still-open ATTLIST block, then the internal subset with "]>" and a blank line.
    	super.endDTD();
    	String tempStr = "";
    	if (endAttlist)
    	{
    		endAttlist = false;
    		tempStr += "\t>\r\n";
    	}
    	tempStr += "]>\r\n\r\n";
		try	{
			theDTDWriter.writeString(tempStr);			
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Outside the try, so a flush failure propagates to the parser.
		theDTDWriter.flush();
    }
    
}  // DTDParser
