package com.ibm.wca.IdResGen.Parser;

/**
 * One row of the input: the element name is the table, the attributes are its columns. A mixed
 * run marks a record as a probable insert or update once its key is looked up.
 */
public class Record {
	private String theName = null;
	private RecordAttributes theAttributes = null;
	/**
	 * Starts false, so a record counts as a probable update until setProbableInsert is called.
	 */
	private boolean theProbableInsertFlag = false;

	public Record(String theName, RecordAttributes theAttributes)
	{
		this.theName = theName;
		this.theAttributes = theAttributes;
	}

	public String getName() {
		return theName;
	}

	public RecordAttributes getAttributes() {
		return theAttributes;
	}

	/**
	 * Each call overrides the last; the last of the two setters wins.
	 */
	public void setProbableInsert() {
		theProbableInsertFlag = true;
	}

	public void setProbableUpdate() {
		theProbableInsertFlag = false;
	}

	public boolean isProbableInsert() {
		return theProbableInsertFlag;
	}
}
