package com.ibm.wca.IdResGen.Handler;

import COM.objectspace.jgl.HashMap;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.Logging.ErrorMessage;
import com.ibm.wca.IdResGen.Logging.InfoMessage;
import com.ibm.wca.IdResGen.Logging.TraceMessage;
import com.ibm.wca.IdResGen.Logging.WarnMessage;
import com.ibm.wca.IdResGen.Parser.Record;
import com.ibm.wca.IdResGen.Parser.RecordAttributes;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Title:        Primary
 * Description:  Resolves primary key identifiers for a table, reserving ID pools from a counter table
 */

public class Primary {

    /**
     * Schema that qualifies both the data table and the counter table in every generated SQL
     * statement.
     */
    private String theSchema = null;
    private String theTableName = null;
    private String theColumnName = null;
    /**
     * Base of the current ID pool. Issued IDs are this value plus theIncrement, so theIncrement
     * counts from 1 within each pool.
     */
    private long theCurrentMax = 0;
    private long theIncrement = 0;

    private HandlerToken theLookupToken = null;
    private boolean theBigIntFlag = false;
    private int theRunningMode = 0;
    private Connection theConnection = null;
    /**
     * Number of IDs taken from the counter table per reservation. With 0, isIDAvailable is always
     * false, so every new ID reserves a pool.
     */
    private int theIDPoolCapacity = 0;
    private int theIDPoolUsed = 0;

    /**
     * The counter table fields are only set by setSchema. It must run before the first new ID is
     * issued, because reserveIDPool builds its SQL from them.
     */
    private String theSchemaTableName = null;
    private String theSchemaTableFieldName = null;
    private String theSchemaColumnFieldName = null;
    private String theSchemaCounterFieldName = null;

		/**
		 * Forces a reservation on the first ID even though theCurrentMax came in through the
		 * constructor. The counter table value read under the lock replaces it.
		 */
		private boolean theFirstTimeFlag = true;

		private ErrorProcessor theErrorProcessor = null;

		// Used when checking existing records for updates/inserts
		private static HashMap theDataTypeMap = null;
		// AS/400 data types that are not defined in java.sql.Types
		public static final int AS400_GRAPHIC_TYPE = 95;
		public static final int AS400_VARGRAPHIC_TYPE = 96;
		public static final int AS400_BIGINT_TYPE = 19;
    /**
     * Primary Constructor
     * @param pSchema String schema name
     * @param pTableName String table name
     * @param pColumnName String column name
     * @param pCurrentMax Long Current max foreign key count for primary
     * @param pBigIntFlag boolean Is the key column a big integer
     * @param pConnection  Connection  A DB connection
     * @param pRunningMode Int  Loading empty tables or augmenting existing rows
     * @param pIDPoolCapacity Int Number of IDs reserved at a time
     * @param pErrorProcessor ErrorProcessor Receives record errors
     */
    public Primary(String pSchema,
									 String pTableName,
									 String pColumnName,
									 long pCurrentMax,
									 boolean pBigIntFlag,
									 Connection pConnection,
									 int pRunningMode,
									 int pIDPoolCapacity,
									 ErrorProcessor pErrorProcessor) {

        theSchema = pSchema;
        theTableName = pTableName;
        theColumnName = pColumnName;
        theCurrentMax = pCurrentMax;
        theBigIntFlag = pBigIntFlag;
        theRunningMode = pRunningMode;
        theConnection = pConnection;
        theIDPoolCapacity = pIDPoolCapacity;
				theErrorProcessor = pErrorProcessor;

    }

    /**
     * GetLookupToken
     * @param None
     * @return HandlerToken  Primary keys hash for secondary table fixups
     */
    public HandlerToken getLookupToken() {
        return theLookupToken;
    }

    /**
     * getPrimaryTable
     * @param None
     * @return String  Primary Table
     */
    public String getPrimaryTable() {
        return theTableName;
    }

    /**
     * getPrimaryColumn
     * @param None
     * @return String  Primary Column
     */
    public String getPrimaryColumn() {
        return theColumnName;
    }

    /**
     * isBigUpdate
     * @param None
     * @return Boolean  Is this a big foreign column in secondary
     */
    public boolean isBigUpdate() {
        return theBigIntFlag;
    }

    /**
     * getIntUpdate
     * @param None
     * @return Integer  Get an integer type of our counts for update
     */
    public Integer getIntUpdate() {

        // The value is the last ID handed out, or 0 when none was issued since the last
        // reservation. For example, a base of 1000 after 3 IDs gives 1003. Each part is cast to
        // int separately before adding.
        Integer anInteger = null;
        if (theIncrement != 0) {
            anInteger = new
                Integer((int)theIncrement + (int)theCurrentMax);
        }
        else {
            anInteger = new Integer(0);
        }
        return anInteger;
    }

    /**
     * getBigIntUpdate
     * @param None
     * @return Long  Get an biginteger type of our counts for update
     */
    public Long getBigIntUpdate() {
        // Same value as getIntUpdate but kept as a long. For example, a base of 1000 after 3 IDs
        // gives 1003.
        Long aLong = null;
        if (theIncrement != 0) {
            aLong = new Long(theIncrement + theCurrentMax);
        }
        else {
            aLong = new Long(0);
        }
        return aLong;
    }

    /**
     * addLookupToken
     * @param pToken HandlerToken Primary keys hash for this table
     * @return None
     */
    public void addLookupToken(HandlerToken pToken) {
        theLookupToken = pToken;
    }

    /**
     * resolveRecord
     * @param pRecord Record that needs foreign resolution
     * @param pIdResolve IdResolve
     * @return boolean True on success
     * @exception Exception on any error
     */
    public boolean resolveRecord(Record pRecord, IdResolve pIdResolve)  throws Exception {

        RecordAttributes recordAttributes = pRecord.getAttributes();
        String lookupKey = null;
        String keyLookup  = new String();
				boolean lookupStatus = true;
        // A column value takes one of three shapes. Absent or empty means a new ID is generated. A
        // value that starts with the name delimiter is looked up by its tokens. Any other value is
        // used as given.
        String lookup = recordAttributes.getValue(theColumnName);

        if (lookup== null)  {
            lookup = getReferenceIdentifier(pRecord);
            try {
                recordAttributes.addAttribute(theColumnName, lookup);
	          } catch (Exception e) {
								String theClassName = this.getClass().getName();
								theErrorProcessor.addError(pRecord, theClassName, "UnresolvedID" , e.getMessage());
								lookupStatus = false;
            }
        }
        else if (lookup.length() == 0 ) {
            lookup = getReferenceIdentifier(pRecord);
            try {
                recordAttributes.updateValue(theColumnName, lookup);
	          } catch (Exception e) {
								String theClassName = this.getClass().getName();
								theErrorProcessor.addError(pRecord, theClassName, "UnresolvedID" , e.getMessage());
								lookupStatus = false;
            }
        }
        else if (lookup.charAt(0) == HandlerToken.getNameDelimiter()) {
            // The leading delimiter is dropped and the rest is split on the delimiter. For
            // example, delimiter D with "DaDb" gives the tokens a and b and the key lookup "ab",
            // the tokens joined with no separator.
            lookupKey = lookup.substring(1);
            Vector tokens = new Vector();
            StringBuffer tokenString = new StringBuffer();
            tokenString.append(HandlerToken.getNameDelimiter());
            StringTokenizer parsedValue = new StringTokenizer(lookupKey,
                                                              tokenString.toString());
            keyLookup = new String();
            String token = null;
            while (parsedValue.hasMoreTokens()) {
                token = parsedValue.nextToken();
                if (token != null) {
                    keyLookup = keyLookup + token;
                    tokens.addElement(token);
                }
            }
            lookup = resolveReferenceForExistance(tokens);

						// When the tokens match nothing in the database, the record gets a
						// generated ID like an unkeyed one.
						if (lookup == null) {
                lookup = getReferenceIdentifier(pRecord);
						}
            try {
                recordAttributes.updateValue(theColumnName,lookup);
	          } catch (Exception e) {
								String theClassName = this.getClass().getName();
								theErrorProcessor.addError(pRecord, theClassName, "UnresolvedID" , e.getMessage());
								lookupStatus = false;
            }
        }
        // Records whose ID was resolved are registered so that secondary tables can translate
        // their references. The joined token key is only pushed when the value came in delimited.
        if ((lookup != null) && (theLookupToken != null)) {
            theLookupToken.pushLookup(recordAttributes, lookup);
            if (keyLookup.length() > 0) {
                theLookupToken.pushKeyLookup(keyLookup, lookup);
            }
        }

				// If not loading empty tables and this is not a predicted insert, check if it already exists
				if ((theRunningMode != IdResolve.LOADMODE) && lookupStatus && ! pRecord.isProbableInsert()) {
					// Load the data type map
					addTableDatatypesToMap(recordAttributes);
					// A full match counts as a duplicate. The record is rejected and the duplicate
					// count is raised instead of loading it.
					if (recordAlreadyExistInDB(theColumnName, lookup, recordAttributes)) {
						String className = this.getClass().getName();
						theErrorProcessor.addError(pRecord, className, "DuplicateRecord" , "This element matches a record that currently exists in the database, therefore it will not be loaded.");
						pIdResolve.increaseDupCount();
						lookupStatus = false;
					}
				}
				return lookupStatus;
    }

    /**
     * setSecondaryLookaside
     * @param pLookupKey String ID in the tables
     * @param pLookupValue String new value created for it
     * @return None
     */
    public void setSecondaryLookaside(String pLookupKey, String pLookupValue) {
        if (theLookupToken != null) {
            theLookupToken.pushKeyLookup(pLookupKey, pLookupValue);
        }
    }

    /**
     * resolveReferenceForExistance
     * @param pKeys Vector List of keys to lookup
     * @return String existing identifier, or null if none
     * @exception Exception on fatal errors
     */
  public String resolveReferenceForExistance(Vector pKeys)  throws Exception {
      // The class name and bundle are only used to build the error message when no lookup token is
      // attached.
      String theClassName = "DefaultHandler::initialize";
      String theBundleName = "com.ibm.wca.IdResGen.Handler.HandlerProperties";

      String result = null;


      if (theLookupToken != null) {

          // With no lookup token the result stays null. The ErrorMessage is built, and nothing is
          // thrown.
          result = theLookupToken.getExistingLookAsideForString(theConnection, pKeys);
      }
      else {
          new ErrorMessage(this.getClass(), theClassName, "AttemptToUseUnresolvedTable", theBundleName);
      }
      return result;
  }

    /**
     * resolveReference
     * @param pKeys Vector List of keys to lookup
     * @return String resolved identifier, or null if none
     * @exception Exception on fatal errors
     */
  public String resolveReference(Vector pKeys)  throws Exception {
      String theClassName = "DefaultHandler::initialize";
      String theBundleName = "com.ibm.wca.IdResGen.Handler.HandlerProperties";

      String result = null;


      if (theLookupToken != null) {

          // Same as resolveReferenceForExistance but uses the general look-aside lookup.
          result = theLookupToken.getLookAsideForString(theConnection, pKeys);
      }
      else {
          new ErrorMessage(this.getClass(), theClassName, "AttemptToUseUnresolvedTable", theBundleName);
      }
      return result;
  }


    /**
     * getReferenceIdentifier
     * @param pRecord Record whose identifier is needed
     * @return String Next number string to fill missing holes
     */
    private String getReferenceIdentifier(Record pRecord) throws Exception {
        String newValue = null;
        // load mode: loading empty tables
        if (theRunningMode == IdResolve.LOADMODE ) {
            increase();
            newValue = Long.toString(theCurrentMax + theIncrement);
        }
		// mixed mode: appending to tables with updates
		else if (theRunningMode == IdResolve.MIXEDMODE ) {
						// In mixed mode a fetch that finds the record marks it as an update. Otherwise
						// a new ID is issued and the record is marked as a probable insert, which
						// later skips the duplicate check.
						if (theLookupToken != null) {
							newValue = theLookupToken.executeFetch(theConnection,
																										 pRecord.getAttributes());
						}
						if (newValue == null ) {
								// Not existent in DB yet, therefore an insert
								increase();
								newValue = Long.toString(theCurrentMax + theIncrement);
					  	  pRecord.setProbableInsert();
						}
						else {
								// Existent in DB therefore an update
						  	pRecord.setProbableUpdate();
						}
				}
        else {
            // In any other mode no ID is generated. A record not found in the database returns
            // null, and the column gets null.
            if (theLookupToken != null) {
								newValue = theLookupToken.executeFetch(theConnection,
																											 pRecord.getAttributes());
            }
	 					// Existent in DB therefore an update
						if (newValue != null ) {
							  pRecord.setProbableUpdate();
            }
		 }
        return(newValue);
    }


	/**
	 * recordAlreadyExistInDB
	 * Search though the DB tables looking for an exact match to the record
	 * @param pColumnName String  primary key column
	 * @param pPrimaryKeyValue String  primary key value to search for
	 * @param pRecord RecordAttributes  current record
	 * @return boolean - status
	 * @exception Exception if the statement cannot be created
	 */
	private boolean recordAlreadyExistInDB(String pColumnName, String pPrimaryKeyValue, RecordAttributes pRecord) throws Exception {
		// Build the search statement based on the schema and write to the current record
		StringBuffer selectStmnt = new StringBuffer("SELECT * FROM " + theSchema + "." + theTableName + " WHERE " + pColumnName + " = ");
		ResultSet resultSet = null;
		boolean matchFound = false;
		int matchCounter = 0;
		boolean parseException = false;

		Statement selectstatement = theConnection.createStatement();

		// The key is written as an int or long literal when it parses as one. Otherwise it is
		// quoted as a string with embedded quotes doubled, so "O'Brien" becomes 'O''Brien'.
		try {
			selectStmnt.append(Integer.parseInt( pPrimaryKeyValue ));
		}
		catch (NumberFormatException nfe1) {   // is not an int
			try {
				selectStmnt.append(Long.parseLong( pPrimaryKeyValue ));
			}
			catch (NumberFormatException nfe2) {	 // is not an long
				// Default to String, with embedded quotes doubled
				selectStmnt.append("'" + (pPrimaryKeyValue == null ? null : pPrimaryKeyValue.replace("'", "''")) + "'");
			}
		}

		// Check for each value in the record
		try {
			new TraceMessage(this.getClass(), "recordAlreadyExistInDB", "Info",
											 "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {
				selectStmnt.toString()});
			resultSet = selectstatement.executeQuery(selectStmnt.toString());

			int recordAttributeCount = pRecord.getCount();
			// Only the first returned row is compared with the record.
			resultSet.next();
			// Every attribute must add to matchCounter for a match. An attribute with no column
			// descriptor, or with a type not handled below, never counts, so such a record never
			// matches.
			for (int counter = 0; counter < recordAttributeCount; counter++) {
				String attribName = pRecord.getName(counter);
				String attribValue =pRecord.getValue(counter);

				// This key must be built the same way as in addTableDatatypesToMap, or the lookup
				// misses.
				String tableColName = theTableName + attribName;
				tableColName = tableColName.toUpperCase();
				ColumnDescriptor colDes = (ColumnDescriptor)theDataTypeMap.get( tableColName );
				if (colDes != null) {
					switch (colDes.getColumnType()) {
						case Types.BIT:
							boolean booleanResult = resultSet.getBoolean(attribName);
							boolean booleanAttribValue = Boolean.valueOf(attribValue).booleanValue();
							if( booleanResult == booleanAttribValue )
								matchCounter++;
						break;

						case Types.TINYINT:
							byte byteResult = resultSet.getByte(attribName);
							byte byteAttribValue = 0;
			  			try {
				 				byteAttribValue = Byte.parseByte(attribValue);
			  			}
			  			catch (NumberFormatException nfe) {
								parseException = true;
			  			}
							if( byteResult == byteAttribValue && ! parseException)
								matchCounter++;
						break;

						case Types.SMALLINT:
							short shortResult = resultSet.getShort(attribName);
							short shortAttribValue = 1;
			  			try {
				 				shortAttribValue = Short.parseShort(attribValue);
			  			}
			  			catch (NumberFormatException nfe) {
								parseException = true;
			  			}
							if( shortResult == shortAttribValue && ! parseException)
								matchCounter++;
						break;

						case Types.INTEGER:
							int intResult = resultSet.getInt(attribName);
							int intAttribValue = -1;
			  			try {
				 				intAttribValue = Integer.parseInt(attribValue);
			  			}
			  			catch (NumberFormatException nfe) {
								parseException = true;
			  			}
							if( intResult == intAttribValue && ! parseException)
								matchCounter++;
						break;

						case AS400_BIGINT_TYPE:
						case Types.BIGINT:
							long bigintResult = resultSet.getLong(attribName);
							long bigintAttribValue = -1;
			  			try {
				 				bigintAttribValue = Long.parseLong(attribValue);
			  			}
			  			catch (NumberFormatException nfe) {
								parseException = true;
			  			}
							if( bigintResult == bigintAttribValue && ! parseException)
								matchCounter++;
						break;

						case Types.NUMERIC:
						case Types.FLOAT:
							Float floatResult = new Float( resultSet.getFloat(attribName));
							Float floatAttribValue = null;
			  			try {
									floatAttribValue = new Float(attribValue);
			  			}
			  			catch (NumberFormatException nfe) {
											// Left null, so the comparison below aborts the check
			  			}
							if ( floatResult.compareTo( floatAttribValue ) == 0 ) {
									matchCounter++;
							}
						break;

						case Types.DOUBLE:
						case Types.DECIMAL:
						case Types.REAL:
							Double doubleResult = new Double(resultSet.getDouble(attribName));
							Double doubleAttribValue = null;
			  			try {
									doubleAttribValue = new Double(attribValue);
			  			}
			  			catch (NumberFormatException nfe) {
										// Left null, so the comparison below aborts the check
			  			}
							if ( doubleResult.compareTo( doubleAttribValue ) == 0 ) {
									matchCounter++;
							}
						break;

						case Types.CHAR:
						case Types.VARCHAR:
						case Types.LONGVARCHAR:
						case AS400_GRAPHIC_TYPE:
						case AS400_VARGRAPHIC_TYPE:
							String stringResult = new String(resultSet.getString(attribName)).trim();
							String stringAttribValue = new String(attribValue).trim();
							if( stringResult.equals(stringAttribValue))
								matchCounter++;
						break;

						case Types.DATE:
							String dateResult = resultSet.getDate(attribName).toString();
							if( dateResult.equalsIgnoreCase(attribValue))
								matchCounter++;
						break;

						case Types.TIMESTAMP:
							String timeResult = resultSet.getTimestamp(attribName).toString();
							// Both sides are read as timestamps and only their first 21 characters, up to the
							// tenths of a second, are compared
							String timeAttribValue = Timestamp.valueOf(attribValue.trim()).toString();
							if( timeResult.regionMatches(true, 0, timeAttribValue, 0, 21))
								matchCounter++;
						break;

						case Types.CLOB:
							String clobResult = resultSet.getString(attribName);
							if( clobResult.equalsIgnoreCase(attribValue))
								matchCounter++;
							break;

						case Types.BINARY:
						case Types.VARBINARY:
							byte[] binaryResult = resultSet.getBytes(attribName);
							if( attribValue.equalsIgnoreCase( new String( binaryResult )))
								matchCounter++;
						break;

						default: break; // Ignore
					}
				}
			}
			// Any exception above, including one from a null comparison, lands in the catch below
			// and leaves matchFound false, so the record is treated as new.
			if( matchCounter == recordAttributeCount )	// All must fields match
				matchFound = true;
			resultSet.close();
		}
		catch(Exception e)	{
			new WarnMessage(this.getClass(), "recordAlreadyExistInDB", "Warning",
										"com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {
															e.getMessage()});
			e.printStackTrace();
		}
		finally {
			// Closing the statement closes its result set too
			selectstatement.close();
		}
		return matchFound;
	}

	/**
	 * addTableDatatypesToMap
	 * Load the data type map
	 * @param pAttributes RecordAttrribute Description
	 * @return void
	 */
	private void addTableDatatypesToMap( RecordAttributes pAttributes ) {
			Object obj = null;
			ResultSet rsObj = null;
			ColumnDescriptor colDes = null;
			String attribName = null;

			// The map is created lazily and only outside load mode, which is the only mode that reads
			// it.
			if (( theRunningMode != IdResolve.LOADMODE ) && ( theDataTypeMap == null )) {
					theDataTypeMap = new HashMap();
			}
			try {
				DatabaseMetaData dbmd = theConnection.getMetaData();
				int recordAttributeCount = pAttributes.getCount();

				for (int counter = 0; counter < recordAttributeCount; counter++) {
					attribName = pAttributes.getName(counter);
					// check if the table and column name already exist in the map, if not then get it from the db
					String tableColName = theTableName + attribName;
					tableColName = tableColName.toUpperCase();
					obj = theDataTypeMap.get( tableColName );
					if( obj != null ) {
						colDes = (ColumnDescriptor) obj;
					}
					else {
						colDes = null;
						// Descriptors are fetched once per table and column. A column that the
						// metadata lacks is stored as null, so it is not queried again and is then
						// ignored in comparisons.
						rsObj = dbmd.getColumns(null, theSchema, theTableName, attribName);
						if( rsObj != null ) {
							if (rsObj.next()) {
			  				colDes = new ColumnDescriptor(new Integer( rsObj.getInt("ORDINAL_POSITION")),
																				rsObj.getString("COLUMN_NAME"),
																				rsObj.getShort("DATA_TYPE"),
																				rsObj.getString("IS_NULLABLE"),
																				rsObj.getInt("COLUMN_SIZE"));
							}
						}
						theDataTypeMap.put( tableColName, colDes );
						if( rsObj != null ) {
							rsObj.close();
						}
					}
				}
			}
			catch(SQLException e)	{
					new TraceMessage(this.getClass(), "addTableDatatypesToMap", "Warning",
										 "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {
									e.getMessage()});
					e.printStackTrace();
			}
	}

    /**
     * increase
     * @param None
     * @return None  Update the counter by one presumably used for primary keys
     */
    private void increase() throws Exception {
        // The pool slot is taken before theIncrement rises. A reservation inside useIDFromPool
        // resets theIncrement to 0, so the first ID of a new pool is base plus 1.
        useIDFromPool();
        theIncrement = theIncrement + 1;
    }

    /**
     * useIDFromPool
     * @param None
     * @return None
     */
    private void useIDFromPool() throws Exception {
        // Each call uses one slot. Once theIDPoolUsed reaches theIDPoolCapacity the next call
        // reserves a fresh pool. For example, a capacity of 50 reserves again on the 51st ID.
        if (( theFirstTimeFlag )) {
            reserveIDPool();
						theFirstTimeFlag = false;
        }
				// Reserve a new pool once the current one is used up
        else if (( ! isIDAvailable() )) {
            reserveIDPool();
        }
        theIDPoolUsed++;
    }

    /**
     * isIDAvailable
     * @param None
     * @return boolean return true if there pool has more IDs
     */
    private boolean isIDAvailable() {
        return theIDPoolCapacity > theIDPoolUsed;
    }

    /**
     * reserveIDPool
     * @param None
     * @return None
     */
    private void reserveIDPool() throws Exception {
      	new InfoMessage(this.getClass(), "reserveIDPool", "Locking",
                        "com.ibm.wca.IdResGen.IdResGenProperties",
                        new Object[] {theSchemaTableName});

	    	try {
            // Auto-commit is turned off so that the lock, the counter read and the counter update
            // run in one transaction. The commit releases the lock.
            theConnection.setAutoCommit(false);
	    			// The exclusive lock keeps other loaders from reading the same counter value
	    			// between this read and the update.
	    			String lockString = "LOCK TABLE " + theSchema + "." + theSchemaTableName +
						                      " IN EXCLUSIVE MODE";
           	Statement statement = getConnection().createStatement();
	     			statement.execute(lockString);
	     			statement.close();

            // The counter is read before it is raised, so this run owns the range base plus 1
            // through base plus capacity. For example, a counter at 1000 with a capacity of 50
            // gives IDs 1001 to 1050 and leaves the counter at 1050.
            resetCounters();
	    			try {
                  updateDB();
	    			}
				    catch(Exception e) {
			        e.printStackTrace();
	            throw e;
						}
            theConnection.commit();
           	theConnection.setAutoCommit(true);
	      }
				catch(Exception e) {
						// On failure auto-commit is restored and the exception is rethrown, so the
						// caller sees the reservation fail.
						try {
           		 theConnection.setAutoCommit(true);
						}
	          catch(Exception e1) {
            	e.printStackTrace();
						}
	          e.printStackTrace();
	          throw e;
	    	}
      new InfoMessage(this.getClass(), "reserveIDPool", "UnLocked",
                      "com.ibm.wca.IdResGen.IdResGenProperties",
                      new Object[] {theSchemaTableName});
    }

    /**
     * getUpdateQuery
     * @param None
     * @return String query
     */
    private String getUpdateQuery() {
        String query = null;
        // Both branches build the same statement.
        if (! theBigIntFlag ) {
            query = "UPDATE " + theSchema + "." + theSchemaTableName +
					          " SET " + theSchemaCounterFieldName + " = " +
						        theSchemaCounterFieldName + "+" + Integer.toString(theIDPoolCapacity) +
						        " WHERE " + theSchemaTableFieldName + " = '" + theTableName.toLowerCase() + "'";
        }
        else {
            query = "UPDATE " + theSchema + "." + theSchemaTableName +
                " SET " + theSchemaCounterFieldName + " = " +
                theSchemaCounterFieldName + "+" + Integer.toString(theIDPoolCapacity) +
                " WHERE " + theSchemaTableFieldName + " = '" + theTableName.toLowerCase() + "'";
        }
        return query;
    }

    /**
     * updateDB
     * @param None
     * @return None
     */
    private void updateDB() throws Exception {
        int status = 0;

        String updateQuery = getUpdateQuery();
        try {
					// Display the counter before doing an update
			String counterQuery = "SELECT " + theSchemaTableFieldName + "," + theSchemaCounterFieldName +
				" FROM " + theSchema + "." + theSchemaTableName + " WHERE " + theSchemaTableFieldName +
				" = '" + theTableName.toLowerCase() + "'";
           	Statement statement = getConnection().createStatement();
	       	ResultSet resultSet = statement.executeQuery(counterQuery);
	       	if (resultSet.next()) {
						String tableName = resultSet.getString( theSchemaTableFieldName );
						long counter = resultSet.getLong( theSchemaCounterFieldName );
						String tableAndCounter = new StringBuffer().append("TableName= ").append(tableName).append(" : Counter= ").append(counter).toString();
			      new TraceMessage(this.getClass(), "updateDB", "Info", "com.ibm.wca.IdResGen.IdResGenProperties",
			                       new Object[] {tableAndCounter});
	       	}
		    resultSet.close();
		    statement.close();
						new TraceMessage(this.getClass(), "updateDB", "Info", "com.ibm.wca.IdResGen.IdResGenProperties",
															 new Object[] {updateQuery});
						Statement aStatement = null;
						try {
						   	aStatement = getConnection().createStatement();
						    status = aStatement.executeUpdate(updateQuery);
								if( status != 1 ) {
										// The updated row count is not acted upon
								}
						} catch(Exception e) {
							  e.printStackTrace();
				        throw e;
						}
						finally {
			      	  if(aStatement != null) {
								    aStatement.close();
	            }
						}
					// Display the counter after completing the update
        	statement = getConnection().createStatement();
        	resultSet = statement.executeQuery(counterQuery);
        	if (resultSet.next()) {
			   		String tableName = resultSet.getString( theSchemaTableFieldName );
			   		long counter = resultSet.getLong( theSchemaCounterFieldName );
			   		String tableAndCounter = new StringBuffer().append("TableName= ").append(tableName).append(" : Counter= ").append(counter).toString();
			   		new TraceMessage(this.getClass(), "updateDB", "Info", "com.ibm.wca.IdResGen.IdResGenProperties",
			                     	 	 new Object[] {tableAndCounter});
				}
	   			resultSet.close();
					statement.close();
     	}
			catch(Exception e) {
			  e.printStackTrace();
	      throw e;
			}
   }

    /**
     * resetCounters
     * @param None
     * @return None - reset the current max to an updated value
     */
   private void resetCounters() {
        theIDPoolUsed = 0;
        theIncrement = 0;

        // If no counter row exists, theCurrentMax keeps its previous value, and errors are only
        // printed.
        String selectQuery
            = "SELECT * FROM  " + theSchema + "." + theSchemaTableName + " WHERE " +
            theSchemaTableFieldName + " = " + "'" +
            theTableName.toLowerCase() + "'";


        try {
            Statement statement = null;
            try {
                statement = getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(selectQuery);
                if (resultSet.next()) {
                    theCurrentMax = resultSet.getLong(theSchemaCounterFieldName);
                }
                resultSet.close();
            }
            catch(Exception e) {
               e.printStackTrace();
            }
            if(statement!=null){
                statement.close();
            }
        }
        catch(Exception e) {
       	    e.printStackTrace();
        }
    }

    /**
     * getConnection
     * @param None
     * @return Connection Pointer to connection
     */
    public Connection getConnection() {
        return theConnection;
  	}

  	/**
    * setSchema
    * @param pSchemaTableName String
    * @param pSchemaTableFieldName String
    * @param pSchemaColumnFieldName String
    * @param pSchemaCounterFieldName String
    * @return None
    */
  	public void setSchema(String pSchemaTableName,
                          String pSchemaTableFieldName,
                          String pSchemaColumnFieldName,
												  String pSchemaCounterFieldName
                          ) {
			// These names are inserted directly into SQL text as table and column identifiers.
			this.theSchemaTableName = pSchemaTableName;
			this.theSchemaTableFieldName  = pSchemaTableFieldName;
			this.theSchemaColumnFieldName  = pSchemaColumnFieldName;
			this.theSchemaCounterFieldName = pSchemaCounterFieldName;
		}

}
