package com.ibm.wca.IdResGen.Parser;

import COM.objectspace.jgl.HashMap;
import COM.objectspace.jgl.InputIterator;
import COM.objectspace.jgl.Stack;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.Handler.Handler;
import com.ibm.wca.IdResGen.Handler.HandlerToken;
import com.ibm.wca.IdResGen.Handler.Primary;
import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.Logging.ErrorMessage;
import com.ibm.wca.IdResGen.Writer.DataWriter;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.utils.URI;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.URIUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Streams the XML instance as SAX events. Each element that has attributes becomes a Record, and
 * records are collected on a stack until the element at the bottom of the stack closes. For an "isa"
 * relationship, the foreign key of the base record is filled in from the primary key of the child
 * before both records are written.
 */
public class Parser extends DefaultHandler {

    private String	theInFileURI		= null;
    private XMLReader		theParser		= null;
	private Handler			theHandler 		= null;
	private DataWriter 		theXmlWriter 	= null;
	private String 			theRootName 	= "";
	private boolean 		theFirstElement = false;
	private IdResolve 		theIdResolve 	= null;
	private Record			theCurrentRecord = null;
	private final static String 			theIsaElementName = "isa";
	private String			theRelationShipFound = null;
	
	private Stack			theRecordStack = new Stack();	
	private HashMap 		theForeignKeyVsPrimaryKeyMap = new HashMap();
	private boolean			theTerminateParserFlag = false;
		
	public Parser(IdResolve theIdResolve, Handler theHandler, DataWriter theXmlWriter) throws Exception 
	{
		setIdResolve(theIdResolve);
		initialize(theHandler, theXmlWriter);
	}

	public void execute(String infile) throws Exception {		
		
		// Just a check to see if the URI provided will explode
		// Expands the input into a system id and checks that it parses as a URI, so a bad path
		// fails before any output is written.
		theInFileURI = URIUtils.expandSystemId(infile);
		new URI(theInFileURI);
		
		DTDParser dtdParser = new DTDParser(theXmlWriter);
		
		// The DTD is written before the records, which keeps the DOCTYPE at the top of the output.
		dtdParser.execute(theInFileURI);
		
		try {
			theParser.parse(theInFileURI);
		}catch(org.xml.sax.SAXException se) {
			// A "TERMINATE" exception, raised by startElement after terminate(), is still rethrown
			// to the caller like any other failure.
			if("TERMINATE".equals(se.getMessage())) {}
			throw se;
		}		
	}
	
	public void initialize(Handler incomingHandler, DataWriter incomingWriter)
		throws Exception 
	{
		// Reset so that the first element seen is taken as the document root again.
		theFirstElement = true;
		
		theHandler 		= incomingHandler;
		theXmlWriter 	= incomingWriter;
		
		theParser = new SAXParser();
		theParser.setFeature(
			"http://apache.org/xml/features/allow-java-encodings", true);

		theParser.setErrorHandler(this);
		theParser.setContentHandler(this);				
	}
	
	/*
	 * SAX handler methods 
	 * 
	 */
	public void startDocument() throws SAXException 
	{
					
	}
	
    /**
     * Receive notification of the end of a document.
     * <p>
     * <b>The SAX parser will invoke this method only once for a
     * given document.</b>
     * 
     * @exception SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void endDocument() throws SAXException 
	{

    }

    public void terminate() {
    	Debug.print("Terminate parser.... ");
    	theTerminateParserFlag = true;
    }
    /**
     * Receive notification of the beginning of an element.
     * <p>
     * <b>The Parser will invoke this method at the beginning of every
     * element in the XML document; there will be a corresponding
     * {@link #endElement endElement} event for every startElement
     * event (even when the element is empty). All of the element's
     * content will be reported, in order, before the corresponding
     * endElement event.</b>
     * <p> 
     * This event allows up to three name components for each
     * element:</p>
     *
     * <ol>
     * <li>the Namespace URI</li>
     * <li><span class="arg">localName</span></li>
     * <li>the qualified name</li>
     * </ol>
     * <p> 
     * Note that the attribute list provided will contain only
     * attributes with explicit values (specified or defaulted):
     * #IMPLIED attributes will be omitted.  The attribute list
     * will contain attributes used for Namespace declarations
     * (<b></b>xmlns<b></b> and <b></b>xmlns:<i>prefix</i><b></b>.
     *
     * @param uri The Namespace URI, or the empty string if the
     *        element has no Namespace URI or if Namespace
     *        processing is not being performed.
     * @param localName The local name (without prefix), or the
     *        empty string if Namespace processing is not being
     *        performed.
     * @param qName The qualified name (with prefix), or the
     *        empty string if qualified names are not available.
     * @param atts The attributes attached to the element.  If
     *        there are no attributes, it shall be an empty
     *        Attributes object.
     * @exception SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException 
    {
		// The flag is only read at the next element start, so stopping is deferred until then.
		// getErrorFileName can also set it when the error directory is missing.
		if(theTerminateParserFlag) 
		{
			throw new SAXException("TERMINATE");
		}
		
		int length = atts.getLength();
																	
		
		// If the element found is an Isa element then turn on the flag
		if(qName.equalsIgnoreCase(theIsaElementName)) {
			theRelationShipFound = theIsaElementName;	
		}
		
		// Only elements with attributes become records. An element without attributes that is not
		// the root is ignored.
		if (length > 0) {

			//create the record object
			RecordAttributes recordAttribs = new RecordAttributes(theIdResolve);
			
			try
			{
				for (int i = 0; i < length; i++) {

					recordAttribs.addAttribute(atts.getQName(i), atts.getValue(i));
					
				}//end for
		   }catch(Exception e) {
				// When an attribute has a null value, addAttribute throws after the value is
				// already stored, and the record is still built and used.
				e.printStackTrace();
		   	
		   } 
		   
			theCurrentRecord = new Record(qName, recordAttribs);
									
			// The root is written once as the first record and is never pushed onto the stack.
			if(theFirstElement)
			{
				theRootName = qName;				
				theFirstElement = false;
				try {
					
					ErrorProcessor errorProcessor = theHandler.getErrorProcessor();
					Debug.print("Setting rootname: " + theRootName);
					
					errorProcessor.setDocumentRootName(theRootName);
					Debug.print("Setting outputfileuri: " + getErrorFileName());
					errorProcessor.setOutputFileName(getErrorFileName());
				}catch(Exception e) {
					e.printStackTrace();
				}						
				
				try {
					// The error processor is given the root name and error file name before the
					// first record is written.
					theXmlWriter.writeFirstRecord(theCurrentRecord);
				}catch(Exception e) {
					e.printStackTrace();
					throw new SAXException(e);
				}
				 			
			} 
			else 
			{				
				try {					
					theRecordStack.push(theCurrentRecord);
																	
				}catch(Exception e) {
					
				}

			}
		}
		else {
			// This is to handle the case where there are no attributes
			// This might be a case of something like <table></table>
			if(theFirstElement) 
			{
				// created a empty RecordAttributes object
				RecordAttributes recordAttribs = new RecordAttributes(theIdResolve);
				
				Record record = new Record(qName, recordAttribs);
				
				theRootName = qName;	
				
				try {
					ErrorProcessor errorProcessor = theHandler.getErrorProcessor();
					Debug.print("Setting rootname: " + theRootName);
					
					errorProcessor.setDocumentRootName(theRootName);
					Debug.print("Setting outputfileuri: " + getErrorFileName());
					errorProcessor.setOutputFileName(getErrorFileName());
				}catch(Exception e) {
					e.printStackTrace();
				}									
				
				try {
					theXmlWriter.writeFirstRecord(record);
				}catch(Exception e) {
					e.printStackTrace();
					throw new SAXException(e);
				}							
				theFirstElement = false;
								
			}
		}		
										
	} // startElement(String,String,String,Attributes)

	/**
	 * Receive notification of the end of an element.  
	 *
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException 
    {
			    		
		InputIterator itr = null;
		
		// This ends the construction of the Entire document
		if(localName == theRootName) {
						
			String rootRawname = "</" + localName + ">";			
			try {
				theXmlWriter.writeString(rootRawname);	
				theXmlWriter.flush();
			}catch(Exception e) {
				e.printStackTrace();				
			}
			
		}else {								
			// jgl Stack.start() points at the bottom of the stack, so only the first pushed
			// record is compared with the closing element.
			itr = theRecordStack.start();
			
			if(itr == null) {
				// nothing on the stack
			}
			else {
						
				Record rdObj = (Record) itr.get();											
				String elementName = rdObj.getName();
				if(qName.equals(elementName))
				{
					// No isa relationship: every stacked record is offered to the handler, and it
					// is written only when handleRecord returns true.
					if(!theIsaElementName.equalsIgnoreCase(theRelationShipFound)) {						
						Enumeration theRecordsStackEnum = theRecordStack.elements();
						while (theRecordsStackEnum.hasMoreElements()) 
						{								
							Record element = (Record) theRecordsStackEnum.nextElement();																						
							try {
								boolean recordWritten = theHandler.handleRecord(element);
																				
								if(recordWritten == true) 
								{														
									theXmlWriter.writeRecord(element);
								}																																									
							}catch(Exception e){
								e.printStackTrace();
								throw new SAXException(e);
							}
						}						
					}	
					// Write out the ISA relationship
					else
					{	
													
						try			
						{
							// isa case: the first record pushed is the child, its table name is its
							// upper-cased element name, and mainMap gives its primary key column.
							Record isaRecord = rdObj;
							boolean recordWritten = theHandler.handleRecord(isaRecord);
																			
							// The result of handleRecord is not checked here; both records are
							// written regardless.
							HashMap mainMap = theIdResolve.getDefaultHandler().getMainMap();
															
							// now get the primary key of the ISA record
							String unqualifiedTableName = elementName.toUpperCase();
							Primary primaryObj = (Primary)mainMap.get(unqualifiedTableName);
							String primaryKeyColumn = primaryObj.getPrimaryColumn();
							
							String primaryKeyColumnValue = (String) isaRecord.getAttributes().getValueAsObject(primaryKeyColumn);

							// now pop one more record from the stack
							Record baseRecord = (Record) theRecordStack.pop();
																				
							elementName = baseRecord.getName();
								
							// Finds the base table column that the child primary key refers to,
							// using the cached value or the database metadata.
							String pkColumn = getBasePrimaryColumnName(unqualifiedTableName.toUpperCase(), primaryKeyColumn.toUpperCase(), elementName.toUpperCase());
							
							if(pkColumn != null && pkColumn.length() > 0) {
								// These checks are there to see if we have an secondary Lookaside
								// This is checked for as the value will prefiexed with the name delimeter
								
								boolean hasSecondaryLookaside=false;															
								boolean attributePresent = false;
								String sLookaside = null;
								String attributeValue = baseRecord.getAttributes().getValue(pkColumn);
								if(attributeValue != null) {
									attributePresent = true;	
								}
								
								if(attributeValue != null && attributeValue.length() > 0) {								
									char delimeter = HandlerToken.getNameDelimeter();							
									// A value starting with the name delimiter holds a lookaside
									// name, for example delimiter '#' with "#ABC" gives "ABC". An
									// empty name after the delimiter does not count.
									if(attributeValue.charAt(0) == delimeter) {
										sLookaside = attributeValue.substring(1);
										if(sLookaside.length() > 0) {
											hasSecondaryLookaside = true;
										}
									}								
								}
								
								// updateValue throws when the name is absent, so a missing column
								// is added instead.
								if(attributePresent == false) {								
									baseRecord.getAttributes().addAttribute(pkColumn, primaryKeyColumnValue);
								}else {
									baseRecord.getAttributes().updateValue(pkColumn, primaryKeyColumnValue);
								}
								
								if(hasSecondaryLookaside == true) 
								{
									Debug.print("Setting lookaside for ISA : " + elementName + " , " + sLookaside + " , " + primaryKeyColumnValue);
									theHandler.setSecondaryLookaside(elementName.toUpperCase(), sLookaside,  primaryKeyColumnValue);
								}
							}
							theXmlWriter.writeRecord(baseRecord);
							theXmlWriter.writeRecord(isaRecord);																
						}catch(Exception e){
							e.printStackTrace();
							throw new SAXException(e);
						}
					}
					// Clear the contents of the stack after each successful write
					theRecordStack.clear();					
					theRelationShipFound = null;				
				}
			}
		}
    }// endElement(String,String,String)
	
	public void setIdResolve(IdResolve idResolve)
	{
		theIdResolve = idResolve;
	}
	
	/**
	 * Returns the base primary key column that childPrimaryColumnKey points to, or null when no
	 * relationship is found or there is no connection. Hits are cached by the upper-cased child
	 * key only, so the same key under two base tables reuses the first answer.
	 */
	public String getBasePrimaryColumnName(String childName, String childPrimaryColumnKey, String baseName)
		throws SQLException 
	{
		ResultSet rs = null;
				
		// This basically is basePKcol --> Base Primary Key Col
		String basePrimaryKeyCol = (String) theForeignKeyVsPrimaryKeyMap.get(childPrimaryColumnKey.toUpperCase());		

		if(basePrimaryKeyCol == null)
		{			
			Connection theConnection = theIdResolve.getConnection();
			if(theConnection != null) 
			{
				DatabaseMetaData dmd = theConnection.getMetaData();
			
				com.ibm.wca.IdResGen.Handler.DefaultHandler theDefaultHandler = theIdResolve.getDefaultHandler();
			
			
				// On OS/400 the exported keys of the base table are read; elsewhere
				// getCrossReference is called with the base as the parent table and the child
				// as the foreign table.
				if(System.getProperty("os.name").equals(com.ibm.wca.IdResGen.Handler.DefaultHandler.OS400Name)) 
				{
					rs = dmd.getExportedKeys(null, theDefaultHandler.getSchema(), baseName);
				} 
				else 
				{
					rs =  dmd.getCrossReference(null, theDefaultHandler.getSchema(),baseName, null, theDefaultHandler.getSchema(),childName);
				}
			
				// Basically I am trying to match the child table(passed in arg) , for all the possible relationships for the baseTable
				// 	Example: Say for DAY
				//	FK_TABLE_NAME		PKCOLUMN_NAME	FKTABLE_NAME	FKCOLUMN_NAME	
				//	TopNews				TopNewsID 		TopNewsDay		TopNewsDayFKV
				//	TopNewsDaySitePart	DayID	 		TopNewsDaySitePartFKV
			
				while (rs != null && rs.next()) 
				{
					 String  primaryTableName = rs.getString("PKTABLE_NAME"); //here baseName
					 String  primaryKey       = rs.getString("PKCOLUMN_NAME"); //BaseTable's primary key 
					 String  foreignTableName = rs.getString("FKTABLE_NAME").trim(); //here childName
					 String  foreignKeyCol    = rs.getString("FKCOLUMN_NAME").trim(); //child's foreign Key 
        		
					// Here we are trying to figure out wetther the child table passed in is related to the baseTable, if true then we 
					// store that relationship
					if(foreignTableName.equals(childName)) 				
					{
						basePrimaryKeyCol = rs.getString("PKCOLUMN_NAME");
						
						theForeignKeyVsPrimaryKeyMap.add(childPrimaryColumnKey.toUpperCase(), basePrimaryKeyCol.toUpperCase());
						break;					
					}					
				}

				if (rs != null) 
				{
					// The ResultSet is not closed if next() or getString throws.
					rs.close();
				}			
			}
   }
		
		return basePrimaryKeyCol;
	}
	
	
	/*
	 *  Creates properly formatted filenames for error processing
	 * 
	 */
	private String getErrorFileName() throws Exception 
	{
		// Expects a "file:" URI; the prefix is cut off by its length to get a local path.
		Debug.print("getErrorFileURI( " + theInFileURI + " )");
        
        String errFileUriStr = "";

        File fin = new File(theInFileURI.substring("file:".length()));
        
        String inFName = fin.getName();
        
        Debug.print("inFNmame( " + inFName + " )");
        String errFileName = "";
        // For example, "orders.xml" becomes "orders.error.xml", and "orders" becomes
        // "orders.error".
        if (inFName.endsWith(".xml")) {
            String inFSansExt = inFName.substring(0,inFName.length()-4);
            errFileName = inFSansExt + ".error" + ".xml";
        } else {
            errFileName = inFName + ".error";
        }
         
        //error printer and prop file...
        String erpFileDirStr = System.getProperty("com.ibm.wcm.ErrorReporterDir");
        Debug.print("-----------------------" + erpFileDirStr + "---------------------------------");
        
        //error reporter output file string
        String erpFileStr = "";
        // The system property chooses the error directory; otherwise the error file goes next to
        // the input.
        if (erpFileDirStr != null) {
            Debug.print("errDir: " + erpFileDirStr);
            
            erpFileStr = erpFileDirStr + System.getProperty("file.separator") +
                errFileName;
           
            File erpDirFile = new File(erpFileDirStr);
            
            // A missing directory stops parsing at the next element, and the error is logged, but
            // the path is still returned.
            if (!erpDirFile.exists()) {
                Debug.print("errDirPath does not exist.... ");
                //report error on lack of directory

                theTerminateParserFlag = true;
                String msg = "DirNotExististException: " + erpFileStr;
                new ErrorMessage(IdResolve.class,
                                    "execute",
                                    "Error",
                                    "com.ibm.wca.IdResGen.IdResGenProperties",
                                    new Object[] { msg }
                );
               
            }
        } else {
        	Debug.print("Parent: " + fin.getParent());
        	erpFileStr = fin.getParent() + System.getProperty("file.separator") + errFileName;
        }
      	
      	Debug.print("errFile: " + erpFileStr);
      	
      	 // figure this even if error reporter stuff not setup
        try {
            errFileUriStr = URIUtils.expandSystemId(erpFileStr);

            // just a check to see if the url will explode
            new URI(errFileUriStr);
        } catch (URI.MalformedURIException mfe) {
            String excSt = mfe.getMessage();
            
            throw new Exception("MalformedURIException (" + errFileUriStr + "): " + excSt);
        }
        
        // extract the fileStr for xml error processor
        String errFNameStr = errFileUriStr.substring("file:".length());
        
        Debug.print("ErrorFileURIString: " + errFileUriStr);      
        Debug.print("errFileName: " + errFNameStr);      
        
        return errFNameStr;
	} //getErrorFileName
}
