package com.ibm.wca.IdResGen.ErrorReporter;

import com.ibm.wca.IdResGen.Parser.Record;
import com.ibm.wca.IdResGen.Parser.RecordAttributes;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.XMLDocumentProcessor;
import org.w3c.dom.Node;

/**
 * Create an XML error document with a root node named by the document root
 * name. Its error entries are populated from the records and messages passed
 * to addError. There is no schema, dtd, grammar to describe the content of
 * this DOM.
 */
public class ErrorProcessor extends XMLDocumentProcessor {

	String theDocumentRootName = null;

	String theOutputFileName = null;

	public ErrorProcessor(String sDocRootName, String sOutputFileName)
			throws Exception {
		theDocumentRootName = sDocRootName;
		theOutputFileName = sOutputFileName;
		// The root element is created here, so an instance built this way can take errors at once;
		// the no-argument constructor leaves no DOM until setDocumentRootName is called.
		super.createEmptyDOM(theDocumentRootName);
	}

	public ErrorProcessor() throws Exception {

	}

	/**
	 * Sets the document root name.
	 * 
	 * @param sDocRootName
	 *            the new document root name
	 * @throws Exception
	 */
	public void setDocumentRootName(String sDocRootName) throws Exception {
		theDocumentRootName = sDocRootName;
		// Building a new empty DOM discards every error already added, so call this before
		// addError, not between errors.
		super.createEmptyDOM(theDocumentRootName);
	}

	/**
	 * Sets the output file name.
	 * 
	 * @param sOutputFileName
	 *            the new output file name
	 * @throws Exception
	 */
	public void setOutputFileName(String sOutputFileName) throws Exception {
		theOutputFileName = sOutputFileName;
	}

	/**
	 * Adds an error to the processor containing the data contained in the
	 * parameters of this method.
	 * 
	 * @param recError
	 *            the rec error
	 * @param sLocus
	 *            the s locus
	 * @param sIdent
	 *            the s ident
	 * @param sErrorMessage
	 *            the s error message
	 * @throws Exception
	 */
	public void addError(Record recError, String sLocus, String sIdent,
			String sErrorMessage) throws Exception {

		Node errorNode;

		// With a record, the error element is nested inside an element named after the record and
		// that record element becomes the entry; without one, the error element alone is added.
		if (recError != null) {
			errorNode = createErrorNode(sLocus, sIdent, sErrorMessage);
			Node recordNode = createRecordNode(recError);
			super.appendChildNode(recordNode, errorNode);
			super.importNode(recordNode);
		} else {
			errorNode = createErrorNode(sLocus, sIdent, sErrorMessage);
			super.importNode(errorNode);
		}
	}

	/**
	 * Creates a error node to contain the informatinon provided in the
	 * parameters.
	 * 
	 * @param sLocus
	 *            the s locus
	 * @param sIdent
	 *            the s ident
	 * @param sErrorMessage
	 *            the s error message
	 * @return the node
	 * @throws Exception
	 *             the exception
	 */
	private Node createErrorNode(String sLocus, String sIdent,
			String sErrorMessage) throws Exception {

		Node handlerNode = null;
		// The element is built as markup text and parsed by stringToNode, so every value placed
		// inside quotes or as text must be escaped by normalizeValue first.
		String sRecord = new String();

		sRecord = sRecord + " <error";
		// Locus and identifier are escaped like the message. A null value is written as the text
		// null.
		sRecord = sRecord + " locus =\"" + normalizeValue(String.valueOf(sLocus)) + "\"";
		sRecord = sRecord + " id =\"" + normalizeValue(String.valueOf(sIdent)) + "\" >";
		sRecord = sRecord + " <message>";
		// A null message yields an empty message element rather than the text null.
		if (sErrorMessage != null) {
			sRecord = sRecord + normalizeValue(sErrorMessage);
		}
		sRecord = sRecord + " </message>";
		sRecord = sRecord + " </error>";
		Debug.print(sRecord);
		handlerNode = super.stringToNode(sRecord);
		Debug.print(super.nodeToString(handlerNode));
		return handlerNode;
	}

	/**
	 * Creates the document node based on the record/attributes passed in.
	 * 
	 * @param recError
	 *            the Record containing the attribute values
	 * @return the node
	 * @throws Exception
	 *             the exception
	 */
	private Node createRecordNode(Record recError) throws Exception {

		String sRecord = new String();
		// Element and attribute names are lowercased, so names differing only in case share one
		// spelling in the output, and a repeated attribute name makes the markup unparsable.
		String sRecName = recError.getName().toLowerCase();
		sRecord = sRecord + " <" + sRecName;

		RecordAttributes attrs = recError.getAttributes();
		int nCount = attrs.getCount();
		Debug.print("Count of attrs: " + nCount);
		for (int i = 0; i < nCount; i++) {
			String attrName = attrs.getName(i).toLowerCase();
			Debug.print("attrName: " + attrName);
			String attrValue;
			// A null attribute value is still written, as an empty attribute, so every attribute
			// of the record appears in the output.
			if (attrs.getValue(i) == null) {
				attrValue = "";
				Debug.print("-attrValue: " + attrValue);
			} else {
				attrValue = normalizeValue(attrs.getValue(i).toString());
				Debug.print("--attrValue: " + attrValue);
			}
			sRecord = sRecord + " " + attrName + "=" + "\"" + attrValue + "\"";
		}
		sRecord = sRecord + " >";
		sRecord = sRecord + " </" + sRecName + ">";
		return super.stringToNode(sRecord);
	}

	/**
	 * Write the current document to the configured output file name.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void writeDocument() throws Exception {

		super.serializeTo(getOutputFileName());
	}

	/**
	 * Gets the output file name.
	 * 
	 * @return the output file name
	 */
	protected String getOutputFileName() {
		return theOutputFileName;
	}

	/**
	 * Gets the document root name.
	 * 
	 * @return the document root name
	 */
	protected String getDocumentRootName() {
		return theDocumentRootName;
	}

	
	/**
	 * normalize the attribute value
	 * 
	 * @param inString
	 *            the in string
	 * @return the string
	 */
	protected String normalizeValue(String inString) {
		StringBuffer outString = new StringBuffer();

		int nSizeOfString = 0;
		if (inString != null)
			nSizeOfString = inString.length();

		for (int i = 0; i < nSizeOfString; i++) {
			char ch = inString.charAt(i);
			switch (ch) {
			case '<':
				outString.append("&lt;");
				break;
			case '>':
				outString.append("&gt;");
				break;
			case '&':
				outString.append("&amp;");
				break;
			case '"':
				outString.append("&quot;");
				break;
			case '\'':
				outString.append("&apos;");
				break;
			case '\r':
			case '\n':
			case '\t':
				outString.append("&#");
				// Integer.toString(char) widens the char to its code, so a tab gives &#9; and
				// carriage return &#13;.
				outString.append(Integer.toString(ch));
				outString.append(';');
				break;
			default:
				outString.append(ch);
			}
		}
		return outString.toString();
	}

}
