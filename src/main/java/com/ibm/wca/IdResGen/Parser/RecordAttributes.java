/*
 * Holds one element's attributes as two index-aligned Vectors of names and values. addAttribute
 * and updateValue store names upper-cased, so name lookups match regardless of the caller's case.
 * A null value is still stored, then counted on IdResolve as an unresolved id, logged, and thrown
 * as an Exception whose text comes from the resource bundle. setKeyAndValues replaces the whole
 * contents at once.
 */
package com.ibm.wca.IdResGen.Parser;

import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.Logging.ErrorMessage;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

public class RecordAttributes {
	/**
	 * Entry i of theNames names entry i of theValues.
	 */
	private Vector theNames;
	private Vector theValues;
	
	private IdResolve theIdResolve = null;
	
	/**
	 * Shared by all instances and loaded on first use by formatMessage.
	 */
	private static ResourceBundle theMessageBundle = null;
	private static String thePropertyFileName = "com.ibm.wca.IdResGen.IdResGenProperties";
		
	public RecordAttributes(IdResolve theIdResolve)
	{
		theNames = new Vector();
		theValues = new Vector();
		
		setIDResolve(theIdResolve);
	}

	
	public int getCount() {
		return theNames.size();
	} 


	/**
	 * An out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public String getName(int i) {
		return (String) theNames.elementAt(i);
	} 

	/**
	 * @param i the index of the required attribute value
	 * @return String the attribute value at the index
	 */
	public String getValue(int i) {
		return (String) theValues.elementAt(i);
	}

	public Object getValueAsObject(int i) {
		return theValues.elementAt(i);
	}

	public String getValue(String theName) {
		String returnValue = null;
		
		// Returns null both when the name is absent and when its stored value is null.
		int index = theNames.indexOf(theName.toUpperCase());
		if(index != -1) {
			returnValue = (String) theValues.elementAt(index);
		}
		return returnValue;
	}
	
	public Object getValueAsObject(String theName) {
		Object returnValue = null;
		
		int index = theNames.indexOf(theName.toUpperCase());
		if(index != -1) {
			returnValue = theValues.elementAt(index);
		}
		return returnValue;
	}

	/**
	 * Returns the field itself, so changes by the caller alter this record.
	 */
	public Vector getValues()
	{
		return theValues;
	}
	
	public void addAttribute(String theKey, String theValue) throws Exception 
	{	
		// The entry is added before the null check, so a null value stays in place after the
		// exception.
		theNames.addElement(theKey.toUpperCase());
		theValues.addElement(theValue);
		if(theValue == null) 
		{
			theIdResolve.idNotResolved();
			String key = "UnresolvedID";
			Object [] args = new Object [1];
			args[0] = theKey.toUpperCase();
			new ErrorMessage(getClass(), "addAttribute", key,
								thePropertyFileName, 
								args);
			throw new Exception(formatMessage(key, args));							
		}
	}
	
	public void updateValue(String theKey, String theValue) throws Exception 
	{
		// Only the first entry with a matching name is updated.
		int index = theNames.indexOf(theKey.toUpperCase());		
		if(index != -1) 
		{
			theValues.setElementAt(theValue, index);
			if(theValue == null) 
			{
				theIdResolve.idNotResolved();
				String key = "UnresolvedID";
				Object [] args = new Object [1];
				args[0] = theKey.toUpperCase();
				new ErrorMessage(getClass(), "updateValue", key,
									thePropertyFileName, 
									args);
				throw new Exception(formatMessage(key, args));							
			}
		} else 	{			
			throw new Exception("Invalid index");
		}
		
	}

	/**
	 * Needs two non-null, non-empty vectors of equal size; otherwise it throws with the contents
	 * untouched. Names are copied as given, not upper-cased, so getValue(String) finds only those
	 * already in upper case.
	 */
	public void setKeyAndValues(Vector theKey, Vector theValue) throws Exception 
	{
		if(theKey == null || theKey.size() == 0 || 
			theValue == null || theValue.size() == 0 ||
			theKey.size() != theValue.size())
		{
			throw new Exception();
		}
		
		theNames.removeAllElements();
		theValues.removeAllElements();
		
		int size = theKey.size();
		for(int i = 0; i < size; i++) 
		{
			theNames.addElement(theKey.elementAt(i));
			theValues.addElement(theValue.elementAt(i));
		}
				
	}
	
	public void setIDResolve(IdResolve theIdResolve)
	{
		this.theIdResolve = theIdResolve;
	}

	private String formatMessage (String errorKey,Object[] args) 
	{
		String msg = null;
  
		// Load the bundle lazily on first use
		if (theMessageBundle == null) 
		{
			theMessageBundle = ResourceBundle.getBundle(thePropertyFileName);
		}
		// The argument array fills the message pattern, here with the upper-cased attribute name.
		MessageFormat formatter = new MessageFormat(theMessageBundle.getString(errorKey));
		msg = formatter.format(args);

		return msg;
	}    
}
