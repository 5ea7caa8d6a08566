package com.ibm.wca.IdResGen.Handler;

import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.Logging.InfoMessage;
import com.ibm.wca.IdResGen.Logging.WarnMessage;
import com.ibm.wca.IdResGen.Parser.RecordAttributes;
import com.ibm.wca.IdResGen.PersistentContainers.IPersistentHashmap;
import com.ibm.wca.IdResGen.PersistentContainers.PersistentHashmapImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class manages the mapping from string values used to identify a value
 * from the data contained in the input document and the newly assigned unique
 * key value. Within this object, we maintain 4 buckets, file and database
 * representations of a LookAside table and a KeyLookAside table. A LookAside
 * table is a cache of mapping from string to it's unique identifier. For
 * example, a name field is reference throughout the input xml document and this
 * field may be used in many places. As we process the input xml document, we
 * first detemine if this name field has been assigned a unique value before. We
 * find the answer to this question by searching the LookAside tables maintain
 * inside of this class. If the name field has been assign a unique value, this
 * value is used anywhere there is a reference to the oringial input name. If we
 * do not find a row on which this value has been assign, we will assign a newly
 * generated unique value. Once we have generated the next unique value, we add
 * to the LookAside table.
 * <p>
 * A KeyLookAside table is a cache of mapping from an old identifier to a the
 * corresponding new unique identifier.
 */
public class HandlerToken {

	/** The the id resolve instance. */
	private IdResolve theIdResolve = null;

	/**
	 * Reference to a Record attributes. They are used to map to a handler key
	 * filed, that is used to generate the unique key.
	 */
	private java.util.Vector theLookups = null;

	/** Table name from vconfiguration file. */
	private String theTableName = null;

	/** Colum name from vconfiguration file. */
	private String theColumnName = null;

	/** unmatched query string. */
	private String theQuery = null;

	/** Instance of Persisent hash map. */
	private IPersistentHashmap theLookAsides = null;

	/** The the key look asides. */
	private IPersistentHashmap theKeyLookAsides = null;

	/** The b use noramal hash map. */
	private boolean bUseNoramlHashMap = true;

	/** The a connection. */
	private Connection aConnection = null;

	/** prepared statement instance. */
	private PreparedStatement theStatement = null;

	/** The the query parms. */
	private java.util.Vector theQueryParms = null;

	/**
	 * Characters used in configuration files and in the handler file to denote
	 * either a column name or a value is retrieved for table/column prefixed
	 * with this character.
	 */
	private static char theNameDelim = '@';

	/**
	 * Character used to separate "lookups" from the selectable return value
	 * that will be assign to the output attribute.
	 */
	private static char theSelectDelim = ':';

	/**
	 * Constant indicating an AS/400 GRAPHIC column type.
	 */
	public static final int AS400_GRAPHIC_TYPE = 95;

	/**
	 * Constant indicating an AS/400 VARGRAPHIC column type.
	 */
	public static final int AS400_VARGRAPHIC_TYPE = 96;

	/**
	 * Instantiates a new handler token.
	 * 
	 * @param theIdResolve
	 *            the the id resolve
	 * @param sTableName
	 *            the s table name
	 * @param sColumnName
	 *            the s column name
	 * @param vLookups
	 *            the v lookups
	 * @param vQueryParms
	 *            the v query parms
	 */
	public HandlerToken(IdResolve theIdResolve, String sTableName,
			String sColumnName, Vector vLookups, Vector vQueryParms) {
		this.theIdResolve = theIdResolve;
		theTableName = sTableName;
		theColumnName = sColumnName;
		theLookups = vLookups;
		theQueryParms = vQueryParms;
		theLookAsides = new PersistentHashmapImpl();
		theKeyLookAsides = new PersistentHashmapImpl();
	}

	/**
	 * Instantiates a new handler token.
	 * 
	 * @param theIdResolve
	 *            the the id resolve
	 * @param sTableName
	 *            the s table name
	 * @param sColumnName
	 *            the s column name
	 * @param vLookups
	 *            the v lookups
	 * @param vQueryParms
	 *            the v query parms
	 * @param sFileName
	 *            the s file name
	 * @param aConnection
	 *            the a connection
	 * @param connectionType
	 *            the connection type
	 * @param nInitialSize
	 *            the n initial size
	 */
	public HandlerToken(IdResolve theIdResolve, String sTableName,
			String sColumnName, Vector vLookups, Vector vQueryParms,
			String sFileName, Connection aConnection, int connectionType,
			int nInitialSize) {
		this.theIdResolve = theIdResolve;
		theTableName = sTableName;
		theColumnName = sColumnName;
		theLookups = vLookups;
		theQueryParms = vQueryParms;
		this.aConnection = aConnection;
		// Types 1 and 2 use file-backed maps with a .dat suffix; type 3 uses the name without
		// suffix and initializes the maps with the connection; any other value gets in-memory
		// maps. The key map always gets the name with Key appended, keeping the two stores apart.
		switch (connectionType) {
		case 1:
			theLookAsides = new PersistentHashmapImpl(nInitialSize, sFileName
					+ ".dat");
			theLookAsides
					.intializeConnectionType(1);
			theKeyLookAsides = new PersistentHashmapImpl(nInitialSize,
					sFileName + "Key" + ".dat");
			theKeyLookAsides
					.intializeConnectionType(1);
			break;
		case 2:
			theLookAsides = new PersistentHashmapImpl(nInitialSize, sFileName
					+ ".dat");
			theLookAsides.intializeConnectionType(2);
			theKeyLookAsides = new PersistentHashmapImpl(nInitialSize,
					sFileName + "Key" + ".dat");
			theKeyLookAsides.intializeConnectionType(2);
			break;
		case 3:
			theLookAsides = new PersistentHashmapImpl(nInitialSize, sFileName);
			theLookAsides.intializeConnectionType(3);
			theLookAsides.initialize(this.aConnection);
			theKeyLookAsides = new PersistentHashmapImpl(nInitialSize,
					sFileName + "Key");
			theKeyLookAsides.intializeConnectionType(3);
			theKeyLookAsides.initialize(this.aConnection);
			break;
		case 4:
			// Type 4 prints a notice and then falls into the in-memory default.
			System.out
					.println("Handler Token = No implementation for creating a new database connection");
			System.out.println("Handler Token = Using default memory table");
			// falls through to the default memory tables
		default:
			theLookAsides = new PersistentHashmapImpl();
			theKeyLookAsides = new PersistentHashmapImpl();
			break;
		}
	}

	/**
	 * Clear tables.
	 */
	public void clearTables() {

		if (theLookAsides != null) {
			theLookAsides.clear();
		}
		if (theKeyLookAsides != null) {
			theKeyLookAsides.clear();
		}
	}

	/**
	 * Returns whether lookups are configured.
	 * 
	 * @return has lookups
	 */
	public boolean hasLookups() {
		return (theLookups != null);
	}

	/**
	 * Adds a LookAside entry keyed by the lookup attribute values.
	 * 
	 * @param recAttr
	 *            the rec attr
	 * @param sIdent
	 *            the s ident
	 */
	public void pushLookup(RecordAttributes recAttr, String sIdent) {

		String key = new String("");
		// Requires lookups to be configured; see hasLookups.
		Enumeration enumAttrKey = theLookups.elements();
		while (enumAttrKey.hasMoreElements()) {
			String sId = recAttr.getValue((String) enumAttrKey.nextElement());
			if (sId != null) {
				key = key + sId;
			}
		}

		theLookAsides.put(key, sIdent);
	}

	/**
	 * Stores a new ID/key association in the KeyLookAside cache.
	 * 
	 * @param sOldKeyValue
	 *            the key associated to the data readed from the input document
	 * @param sNewKeyValue
	 *            the _base key value generated as part of this rec's
	 *            attributes.
	 */
	public void pushKeyLookup(String sOldKeyValue, String sNewKeyValue) {
		theKeyLookAsides.put(sOldKeyValue, sNewKeyValue);
	}

	/**
	 * Returns the LookAside identifier associated with the key value.
	 * 
	 * @param connection
	 *            the connection
	 * @param vLookupValues
	 *            the v lookup values
	 * @return the existing look aside for string
	 * @throws Exception
	 *             the exception
	 */
	public String getExistingLookAsideForString(Connection connection,
			Vector vLookupValues) throws Exception {

		// The key is built the same way as in pushLookup, so a lookup finds what pushLookup stored
		// for the same values in the same order.
		String key = new String("");
		String sResultSetValue = null;

		Enumeration enumLookups = vLookupValues.elements();
		while (enumLookups.hasMoreElements()) {
			String sId = (String) enumLookups.nextElement();
			if (sId != null) {
				key = key + sId;
			}
		}

		// The LookAside cache is checked before the KeyLookAside cache, so a key in both returns
		// the LookAside value. Unlike getLookAsideForString, a miss returns null without a
		// database query.
		if (theLookAsides.count(key) == 1) {
			sResultSetValue = (String) theLookAsides.get(key);
		} else if (theKeyLookAsides.count(key) == 1) {
			sResultSetValue = (String) theKeyLookAsides.get(key);
		}

		return sResultSetValue;
	}

	/**
	 * Returns the LookAside identifier associated with the key value.
	 * 
	 * @param connection
	 *            the connection
	 * @param vLookupValues
	 *            the v lookup values
	 * @return the look aside for string
	 * @throws Exception
	 *             the exception
	 */
	public String getLookAsideForString(Connection connection,
			Vector vLookupValues) throws Exception {

		String key = new String("");
		String sResultSetValue = null;

		Enumeration enumLookups = vLookupValues.elements();
		while (enumLookups.hasMoreElements()) {
			String sId = (String) enumLookups.nextElement();
			if (sId != null) {
				key = key + sId;
			}
		}

		if (theLookAsides.count(key) == 1) {
			sResultSetValue = (String) theLookAsides.get(key);
		} else if (theKeyLookAsides.count(key) == 1) {
			sResultSetValue = (String) theKeyLookAsides.get(key);
		}

		// Only on a cache miss is the database queried, and the fetched value is not added to
		// either cache.
		if (sResultSetValue == null) {

			StringBuffer query = new StringBuffer("SELECT " + theColumnName
					+ " FROM " + theTableName + " WHERE ");
			boolean bColumnNameAdded = true;
			int last = theQueryParms.size();

			ColumnDescriptor collDesc = null;
			boolean bDateOrTimeStampFormatError = false;
			Vector vBindValues = new Vector();
			Vector vBindTypes = new Vector();
			for (int iQPCount = 0; (iQPCount < last && !bDateOrTimeStampFormatError); iQPCount++) {

				collDesc = (ColumnDescriptor) theQueryParms.elementAt(iQPCount);
				String sValue = null;
				// Lookup values are matched to query parameters by position; a parameter past the
				// end of the values gets a null value and so is matched with IS NULL.
				if (iQPCount < vLookupValues.size()) {
					sValue = (String) vLookupValues.elementAt(iQPCount);
				}

				if (!bColumnNameAdded) {
					query.append(" AND ");
				}
				short collType = collDesc.getColumnType();

				// For date and timestamp columns on that vendor the column is converted to text
				// with the database-specific format, so the comparison is against the formatted
				// string bound below.
				if (theIdResolve.isDBVendorOracle()
						&& (collType == Types.DATE || collType == Types.TIMESTAMP)) {
					if (collType == Types.DATE) {
						query.append("TO_CHAR(");
						query.append(collDesc.getColumnName());
						query.append(",");
						query.append("'");
						query
								.append(theIdResolve
										.getDatabaseSpecificFormat());
						query.append("'");
						query.append(")");
					} else if (collType == Types.TIMESTAMP) {
						query.append("TO_CHAR(");
						query.append(collDesc.getColumnName());
						query.append(",");
						query.append("'");
						query
								.append(theIdResolve
										.getDatabaseSpecificFormat());
						query.append("'");
						query.append(")");
					}
				}
				else {
					query.append(collDesc.getColumnName());
				}

				// An empty or missing value becomes IS NULL and adds no bind value, so the bind
				// list can be shorter than the parameter list; bind positions stay in step because
				// only ? markers add values.
				if (sValue != null && sValue.length() > 0) {
					query.append(" = ");
					short colType = collDesc.getColumnType();
					// Character columns, including the two graphic types, are bound as strings;
					// other types except date and timestamp are bound as the raw string with their
					// own SQL type.
					if (colType == java.sql.Types.VARCHAR
							|| colType == java.sql.Types.CHAR
							|| colType == java.sql.Types.LONGVARCHAR
							|| colType == AS400_GRAPHIC_TYPE
							|| colType == AS400_VARGRAPHIC_TYPE) {
						query.append("?");
						vBindValues.addElement(sValue);
						vBindTypes.addElement(new Integer(Types.VARCHAR));
					} else if (colType == java.sql.Types.DATE) {
						String sFormattedDate = theIdResolve.formatDate(sValue);
						// A value that cannot be formatted stops the loop; the warning below then
						// returns null with no query run.
						if (sFormattedDate == null) {
							bDateOrTimeStampFormatError = true;
						} else {
							query.append("?");
							vBindValues.addElement(sFormattedDate);
							vBindTypes.addElement(new Integer(Types.VARCHAR));
						}
					} else if (colType == java.sql.Types.TIMESTAMP) {
						String sFormattedTimeStamp = theIdResolve
								.formatTimeStamp(sValue);
						if (sFormattedTimeStamp == null) {
							bDateOrTimeStampFormatError = true;
						} else {
							query.append("?");
							vBindValues.addElement(sFormattedTimeStamp);
							vBindTypes.addElement(new Integer(Types.VARCHAR));
						}
					} else {
						query.append("?");
						vBindValues.addElement(sValue);
						vBindTypes.addElement(new Integer(colType));
					}
				} else {
					query.append(" IS NULL ");
				}
				bColumnNameAdded = false;
				if (bDateOrTimeStampFormatError) {
					new WarnMessage(
							this.getClass(),
							"getLookAsideForString",
							"DateFormatError",
							"com.ibm.wca.IdResGen.Handler.HandlerProperties",
							new Object[] { theTableName,
									collDesc.getColumnName(), sValue });
					return null;
				}
			}

			PreparedStatement theJDBCStatement = null;
			try {
				new InfoMessage(
						this.getClass(),
						"getLookAsideForString",
						"Info",
						"com.ibm.wca.IdResGen.IdResGenProperties",
						new Object[] { query.toString() });
				theJDBCStatement = connection.prepareStatement(query.toString());
				bindQueryValues(theJDBCStatement, vBindValues, vBindTypes);
				ResultSet rs = theJDBCStatement.executeQuery();
				if (rs.next()) {
					sResultSetValue = rs.getString(1);
				}
				rs.close();
			} catch (Exception ex) {
				new WarnMessage(this.getClass(), "getLookAsideForString",
						"Warning",
						"com.ibm.wca.IdResGen.IdResGenProperties",
						new Object[] { ex.getMessage() });
			}
			// Closed after the try so the statement is released both after success and after a
			// caught failure.
			if (theJDBCStatement != null) {
				theJDBCStatement.close();
			}
		}

		return sResultSetValue;
	}

	/**
	 * Executes the SQL statement.
	 * 
	 * @param connection
	 *            the connection
	 * @param recAttr
	 *            the rec attr
	 * @return the string
	 * @throws Exception
	 *             the exception
	 */
	public String executeFetch(Connection connection, RecordAttributes recAttr)
			throws Exception {

		String sResultSetValue = null;
		boolean bColumnNameAdded = true;

		StringBuffer query = new StringBuffer("SELECT " + theColumnName
				+ " FROM " + theTableName + " WHERE ");
		Enumeration e = theQueryParms.elements();

		ColumnDescriptor collDesc = null;
		boolean bDateOrTimeStampFormatError = false;
		String sValue = null;
		Vector vBindValues = new Vector();
		Vector vBindTypes = new Vector();
		while (e.hasMoreElements() && !bDateOrTimeStampFormatError) {

			collDesc = (ColumnDescriptor) e.nextElement();
			// Values here come from the record by column name, not by position.
			sValue = recAttr.getValue(collDesc.getColumnName());
			if (bColumnNameAdded == false)
				query.append(" AND ");
			short collType = collDesc.getColumnType();

			if (theIdResolve.isDBVendorOracle()
					&& (collType == Types.DATE || collType == Types.TIMESTAMP)) {
				if (collType == Types.DATE) {
					query.append("TO_CHAR(");
					query.append(collDesc.getColumnName());
					query.append(",");
					query.append("'");
					query.append(theIdResolve.getDatabaseSpecificFormat());
					query.append("'");
					query.append(")");
				} else if (collType == Types.TIMESTAMP) {
					query.append("TO_CHAR(");
					query.append(collDesc.getColumnName());
					query.append(",");
					query.append("'");
					query.append(theIdResolve.getDatabaseSpecificFormat());
					query.append("'");
					query.append(")");
				}
			} else {
				query.append(collDesc.getColumnName());
			}

			// A value starting with the name delimiter is a reference rather than data and is
			// matched with IS NULL, like an empty value.
			if (sValue != null && sValue.length() > 0
					&& sValue.charAt(0) != getNameDelimeter()) {
				query.append(" = ");
				short colType = collDesc.getColumnType();
				if (colType == java.sql.Types.VARCHAR
						|| colType == java.sql.Types.CHAR
						|| colType == java.sql.Types.LONGVARCHAR
						|| colType == AS400_GRAPHIC_TYPE
						|| colType == AS400_VARGRAPHIC_TYPE) {
					query.append("?");
					vBindValues.addElement(sValue);
					vBindTypes.addElement(new Integer(Types.VARCHAR));
				} else if (colType == java.sql.Types.DATE) {
					String sFormattedDate = theIdResolve.formatDate(sValue);
					if (sFormattedDate == null) {
						bDateOrTimeStampFormatError = true;
					} else {
						query.append("?");
						vBindValues.addElement(sFormattedDate);
						vBindTypes.addElement(new Integer(Types.VARCHAR));
					}
				} else if (colType == java.sql.Types.TIMESTAMP) {
					String sFormattedTimeStamp = theIdResolve
							.formatTimeStamp(sValue);
					if (sFormattedTimeStamp == null) {
						bDateOrTimeStampFormatError = true;
					} else {
						query.append("?");
						vBindValues.addElement(sFormattedTimeStamp);
						vBindTypes.addElement(new Integer(Types.VARCHAR));
					}
				} else {
					query.append("?");
					vBindValues.addElement(sValue);
					vBindTypes.addElement(new Integer(colType));
				}
			} else {
				query.append(" IS NULL ");
			}
			bColumnNameAdded = false;
			if (bDateOrTimeStampFormatError) {
				new WarnMessage(
						this.getClass(),
						"executeFetch",
						"DateFormatError",
						"com.ibm.wca.IdResGen.Handler.HandlerProperties",
						new Object[] { theTableName, collDesc.getColumnName(),
								sValue });
				return null;
			}
		}

		PreparedStatement theJDBCStatement = null;
		try {
			new InfoMessage(this.getClass(), "executeFetch", "Info",
					"com.ibm.wca.IdResGen.IdResGenProperties",
					new Object[] { query.toString() });
			theJDBCStatement = connection.prepareStatement(query.toString());
			bindQueryValues(theJDBCStatement, vBindValues, vBindTypes);
			ResultSet rs = theJDBCStatement.executeQuery();
			if (rs.next()) {
				sResultSetValue = rs.getString(1);
			}
			rs.close();
		} catch (Exception ex) {
			new WarnMessage(this.getClass(), "executeFetch", "Warning",
					"com.ibm.wca.IdResGen.IdResGenProperties", new Object[] { ex
							.getMessage() });
		}
		if (theJDBCStatement != null) {
			theJDBCStatement.close();
		}

		return sResultSetValue;
	}

	/**
	 * Binds the collected values to the parameters of the statement.
	 * 
	 * @param ps
	 *            the prepared statement
	 * @param vValues
	 *            the values, in parameter order
	 * @param vTypes
	 *            the SQL types of the values
	 * @throws SQLException
	 *             the SQL exception
	 */
	private static void bindQueryValues(PreparedStatement ps, Vector vValues,
			Vector vTypes) throws SQLException {
		// Each vector holds one entry per ? marker in order; JDBC parameters are numbered from 1,
		// hence i + 1.
		for (int i = 0; i < vValues.size(); i++) {
			String sValue = (String) vValues.elementAt(i);
			int nType = ((Integer) vTypes.elementAt(i)).intValue();
			if (nType == Types.VARCHAR) {
				ps.setString(i + 1, sValue);
			} else {
				ps.setObject(i + 1, sValue, nType);
			}
		}
	}

	/**
	 * configure to form a new query string.
	 * 
	 * @param sTableName
	 *            table name
	 * @param sColumnName
	 *            column name
	 */
	public void configureQuery(String sTableName, String sColumnName) {

		// Only acts when a query string has already been set. Space-separated column names become
		// equality conditions joined by AND, and replace the parameter list with those names. For
		// example a b gives WHERE a = ? AND b = ?.
		if (theQuery != null) {
			int start = 0;
			StringBuffer query = new StringBuffer("SELECT " + sColumnName
					+ " FROM " + sTableName + " WHERE ");
			theQueryParms = new Vector();

			int last = theQuery.indexOf(' ');
			if (last != -1) {
				while (last != -1) {
					query.append(theQuery.substring(start, last) + " = ?");
					theQueryParms.addElement(theQuery.substring(start, last));
					// Adjacent spaces give an empty name, producing a condition with no column.
					start = last;
					start++;
					last = theQuery.indexOf(' ', start);
					if (last != -1) {
						query.append(" AND ");
					}
				}
				// A trailing space leaves start at the end, so no empty final condition is added.
				if (start != theQuery.length()) {
					query.append(" AND ");
					query.append(theQuery.substring(start) + " = ?");
					theQueryParms.addElement(theQuery.substring(start));
				}
			} else {
				query.append(theQuery.substring(start) + " = ?");
				theQueryParms.addElement(theQuery.substring(start));
			}
			theQuery = query.toString();
		}
	}

	/**
	 * Returns the character use to mark table/column names in the configuration
	 * and/or the handler properties file.
	 * 
	 * @return name delimiter
	 */
	public static char getNameDelimiter() {
		return theNameDelim;
	}

	/**
	 * Characters used in configuration files to indicate name and selection
	 * delimiter.
	 * 
	 * @param bundle
	 *            the bundle
	 * @throws Exception
	 *             the exception
	 */
	public static void setupDelimiters(ResourceBundle bundle) throws Exception {
		try {
			String sDelim = bundle.getString("NAMEDELIMITER");
			// Only the first character of the configured value is used; an empty value would throw
			// from charAt and is rethrown. A missing key keeps the current delimiter.
			if (sDelim != null) {
				theNameDelim = sDelim.charAt(0);
			}
		} catch (MissingResourceException mre) {
		} catch (Exception ex) {
			throw ex;
		}

		try {
			String sDelim = bundle.getString("SELECTDELIMITER");
			if (sDelim != null) {
				theSelectDelim = sDelim.charAt(0);
			}
		} catch (MissingResourceException mre) {
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns the character use to mark table/column names in the configuration
	 * and/or the handler properties file.
	 * 
	 * @return name delimiter
	 */
	public static char getNameDelimeter() {
		return theNameDelim;
	}

	/**
	 * Returns the character used to separate lookups from the selectable
	 * return value.
	 * 
	 * @return selection delimiter
	 */
	public static char getSelectDelim() {
		return theSelectDelim;
	}

}
