/*
 * Builds per-table key resolvers from a database's key-management tables and sends each incoming
 * record through them during an id-resolution run. The constructor runs initialize, which first
 * fixes the schema and optionally loads a key-lookup property file. It then creates one Primary
 * per table in theMainMap from the KEYS, LONGKEYS and SUBKEYS tables, and one Foreign per
 * referencing table in theSecondaryMap from catalog foreign keys and the REFKEYS table. Next it
 * attaches a HandlerToken to each Primary, taken from a property-file directive or from a unique
 * index found in the metadata. handleRecord resolves a record's foreign references and then its
 * own key; saveResults writes the new maximum ids back in load and mixed mode.
 */
package com.ibm.wca.IdResGen.Handler;

import COM.objectspace.jgl.HashMap;
import COM.objectspace.jgl.HashMapIterator;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.Logging.ErrorMessage;
import com.ibm.wca.IdResGen.Logging.InfoMessage;
import com.ibm.wca.IdResGen.Logging.WarnMessage;
import com.ibm.wca.IdResGen.Parser.Record;
import com.ibm.wcm.common.Debug;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The connection goes to Handler through super(connection), and the methods here reach the
 * database through getConnection() or the Connection handed on to each Primary.
 */
public class DefaultHandler extends Handler {

    /**
     * Prefix of each lookup token's name; uniqueNumber is appended to it.
     */
    private static String HASHMAPNAME = "HASHMAP";
    /**
     * Incremented once per token built, so tokens of one handler are named HASHMAP0, HASHMAP1, and
     * so on.
     */
    private int uniqueNumber = 0;
    /**
     * Passed unchanged to every HandlerToken together with theHashmapSize.
     */
    private int theHashmapType = 0;
    private int theHashmapSize = -1;

    private IdResolve theIdResolve = null;
    private String thePropertyFile = null;

    /**
     * saveResults writes only when this equals IdResolve.LOADMODE or IdResolve.MIXEDMODE; it is
     * also passed into every Primary.
     */
    private int theModeFlag = 0;

    /**
     * Keys are upper-cased, trimmed table names and values are Primary objects. add keeps the
     * entry already present for a name, so a table listed in KEYS takes precedence over LONGKEYS,
     * and LONGKEYS over SUBKEYS.
     */
    private HashMap theMainMap = null;
    /**
     * Keys are referencing table names and values are Foreign objects. Only one Foreign is created
     * per name, and later references are added to it as extra columns.
     */
    private HashMap theSecondaryMap = null;

    /**
     * Upper-cased, trimmed schema set by setSchema; every SELECT in initialize is qualified with
     * it, and a null value makes initialize throw.
     */
    private String theSchema = null;
    /**
     * True when KEYS uses the TABLENAME/COLUMNNAME/COUNTER layout. Primaries from KEYS and SUBKEYS
     * are then built as large, and saveResults writes their large counters back to KEYS rather
     * than LONGKEYS.
     */
    private boolean theAllPrimeLargeFlag = false;

    /**
     * Set with theColumnFieldName and theCounterFieldName by setupColumnIds. They name the columns
     * read from KEYS and SUBKEYS and updated in saveResults, so they must be set before any of
     * those statements run.
     */
    private String theTableFieldName = null;
    private String theColumnFieldName = null;
    private String theCounterFieldName = null;

    /**
     * Passed unchanged into each Primary.
     */
    private int thePoolSize = 0;
    private String theUserName = null;
    private String theDBVendorName = null;
    private String dbVendorOS390 = null;

    private String dbmsName = null;

    /**
     * Wraps table-name literals that are concatenated into the generated SQL.
     */
    private final static String QUOTE = "'";

    public static final String OS400Name = "OS/400";

    private ErrorProcessor theErrorProcessor = null;

    /**
     * Every field is assigned before initialize because initialize reads theIdResolve, the vendor
     * name, the property file, the mode, the pool size and the hashmap settings. Any exception it
     * throws leaves the constructor, so no handler exists without its maps.
     */
    public DefaultHandler(IdResolve theIdResolve, String vendor, Connection connection,
                          String theUserName,
                          String thePropertyFile, int handlerMode, int thePoolSize,
                          int hashmapType, int hashmapSize, ErrorProcessor errorProcessor)
                   throws Exception
    {
        super(connection);
        this.theIdResolve = theIdResolve;
        this.theDBVendorName = vendor;
        this.theUserName = theUserName;
        this.thePropertyFile = thePropertyFile;
        this.theModeFlag = handlerMode;
        this.thePoolSize = thePoolSize;
        this.theHashmapType = hashmapType;
        this.theHashmapSize = hashmapSize;
        this.theErrorProcessor = errorProcessor;
        initialize();
    }

    public boolean handleRecord(Record rec) throws Exception {
        // Map keys were upper-cased when loaded, so the record name is upper-cased to match them.
        String tableName = rec.getName().toUpperCase();
        boolean rc = true;
        boolean foreignRc = true;
        int fail = 0;

        if (theSecondaryMap.count(tableName) != 0) {
            Enumeration ref = theSecondaryMap.values(tableName);
            while (ref.hasMoreElements()) {
                // Every Foreign for the table is called even after one fails; failures are
                // counted, not short-circuited, so all references get a resolution attempt.
                foreignRc = ((Foreign)ref.nextElement()).resolveKeys(tableName, this, rec, HandlerToken.getNameDelimiter());
                if (!foreignRc) {
                    fail++;
                }
            }
        }

        // Only the first Primary stored for the table resolves the record; a table with no Primary
        // leaves rc true.
        if (theMainMap.count(tableName) != 0) {
            Enumeration primary = theMainMap.values(tableName);
            if (primary.hasMoreElements()) {
                rc = ((Primary)primary.nextElement()).resolveRecord(rec, theIdResolve);
            }
        }

        // Any foreign failure overrides the primary result: with fail 1 and rc true the method
        // returns false; with fail 0 it returns whatever resolveRecord gave.
        return ((fail == 0) ? rc : false);
    }

    /**
     * Returns null when no Primary resolves the reference or the table is unknown. The name is not
     * upper-cased here, so callers must pass it in the upper-case form used as the map key.
     */
    public String getKeyFromReference(String tableName, Vector reference) throws Exception {
        String newKey = null;
        if (theMainMap.count(tableName) != 0) {
            Enumeration primary = theMainMap.values(tableName);
            // Primaries are tried in turn and the loop stops at the first non-null key.
            while (primary.hasMoreElements() && newKey == null) {
                newKey = ((Primary)primary.nextElement()).resolveReference(reference);
            }
        }
        return newKey;
    }

    /**
     * Does nothing when the table has no Primary; otherwise only the first Primary for it receives
     * the lookaside.
     */
    public void setSecondaryLookaside(String tableName, String columnName, String lookaside) {
        if (theMainMap.count(tableName) != 0) {
            Enumeration primary = theMainMap.values(tableName);
            if (primary.hasMoreElements()) {
                ((Primary)primary.nextElement()).setSecondaryLookaside(columnName, lookaside);
            }
        }
    }

    /**
     * Writes the new maximum ids back to the key tables. This happens only in load and mixed
     * mode, and entries whose update value is zero are skipped. A failed UPDATE is printed and
     * the loop goes on to the next table, so a partial write-back is possible.
     */
    public void saveResults() throws Exception {
        HashMapIterator curEntry = null;
        HashMapIterator lastEntry = null;

        // In any other mode nothing is written back.
        if (theModeFlag == IdResolve.LOADMODE || theModeFlag == IdResolve.MIXEDMODE) {
            curEntry = theMainMap.begin(); //gets initial entry in map
            lastEntry = theMainMap.end();
            while(!curEntry.equals(lastEntry)){
                // The key is upper-case, but it is lower-cased in the WHERE clause, so only rows
                // storing the table name in lower case are updated.
                String tableName = (String)curEntry.key();
                Primary primaryEntry = (Primary)curEntry.value();

                // The Primary decides whether its counter is written as an int or a long.
                if (!primaryEntry.isBigUpdate()) {
                   Integer updateValue = primaryEntry.getIntUpdate();
                   if (updateValue.intValue() != 0) {
                      // For table ORDERS with update 42 this builds: UPDATE KEYS SET KEYMAXID = 42
                      // WHERE KEYTABLE = 'orders'. KEYS is not schema-qualified here, unlike the
                      // SELECTs in initialize, so the connection's default schema decides which
                      // table is updated.
                      String updateStmt = "UPDATE KEYS "+
                          "SET KEYMAXID = "+updateValue.intValue()+
                          " WHERE KEYTABLE = "+QUOTE+tableName.toLowerCase()+QUOTE;
                      Statement statement = getConnection().createStatement();
                      try
                      {
                          statement.executeUpdate(updateStmt);
                      }
                      catch(Exception e)
                      {
                          e.printStackTrace();
                      }
                      // Closed after the try, so the statement is released whether or not the
                      // update threw.
                      statement.close();
                   }
                }
                else {
                   Long updateValue = primaryEntry.getBigIntUpdate();
                   if (updateValue.intValue() != 0) {
                      String updateStmt = null;
                      // In the TABLENAME/COLUMNNAME/COUNTER layout, large counters live in KEYS
                      // under the layout's column names; otherwise they go to LONGKEYS.
                      if (theAllPrimeLargeFlag) {
                         updateStmt = "UPDATE KEYS SET "+theCounterFieldName+" = "+updateValue.longValue()+
                             " WHERE "+theTableFieldName+" = "+QUOTE+tableName.toLowerCase()+QUOTE;
                      }
                      else {
                         updateStmt = "UPDATE LONGKEYS "+
                             "SET LKEYMAXID = "+updateValue.longValue()+
                             " WHERE LKEYTABLE = "+QUOTE+tableName.toLowerCase()+QUOTE;
                      }
                      Statement statement = getConnection().createStatement();
                      try
                      {
                          statement.executeUpdate(updateStmt);
                      }
                      catch(Exception e)
                      {
                          e.printStackTrace();
                      }
                      statement.close();
                   }
                }
                // Advancing at the end of every pass, including skipped zero updates, keeps the
                // loop from stalling on one entry.
                curEntry.advance();
            }
        }
    }

    public void writeErrorDoc() throws Exception {
       Debug.print("Before writing error doc... ");
       // This ErrorProcessor is the same one handed to every Primary, Foreign and Handler here, so
       // the document covers errors from all of them.
       theErrorProcessor.writeDocument();
       Debug.print("After writing error doc... ");
    }

    private void initialize() throws Exception {
       Connection theConnection = getConnection();

       ResourceBundle rb = null;

       String methodName = "DefaultHandler::initialize";
       ResourceBundle theErrorRB = null;
       String RB = "com.ibm.wca.IdResGen.Handler.HandlerProperties";
       boolean bundleExists = false;

       //Clean up local vars so they don't effect this pass
       theMainMap = new HashMap();
       // Both maps are replaced, not cleared, so entries from any earlier state cannot leak into
       // this pass.
       theSecondaryMap = new HashMap();

       DatabaseMetaData meta = null;
       try {
           // A failure here is only printed, and the vendor name passed to the constructor stays
           // in force.
           meta = theConnection.getMetaData();
           dbmsName = meta.getDatabaseProductName();
           // Only an exact match of the product name replaces the caller's vendor with the
           // hard-coded vendor name. That name later selects the system-catalog queries in
           // setSchema and in the foreign-key scan.
           if (dbmsName.equals("DB2"))
           {
               theDBVendorName = "IBM_db2_OS390";
           }
       } catch(Exception e) {
           e.printStackTrace();
       }

       //First the Main Keys entry to find the Primary table list
       setSchema(theDBVendorName, getConnection(),"KEYS");
       if (getSchema() == null) {
          theErrorRB = ResourceBundle.getBundle(RB);
          throw new Exception(theErrorRB.getString("SchemaError"));
       }

       // Lookup order is: the path as given, then the path plus .properties, then the value as a
       // resource-bundle base name. The first that opens wins. If none loads, bundleExists stays
       // false and every table falls back to automatic index lookup.
       if (thePropertyFile != null) {
          FileInputStream stream = null;
          String propLocation = null;
          try {
             stream = new FileInputStream(thePropertyFile);
             // Records which file actually opened, so the UsingResource message shows the real
             // path.
             propLocation = thePropertyFile;
          } catch (Exception e) {
             stream = null;
          }
          if (stream == null) {
             try {
                 stream = new FileInputStream(thePropertyFile+".properties");
                 propLocation = thePropertyFile+".properties";
             } catch (Exception e) {
                 stream = null;
             }
          }
          if (stream == null) {
              // Try and get the property file as a resource
              String loc = null;
              try {
                 // getBundle throws MissingResourceException when no bundle exists, which is
                 // logged as GoingAuto and leaves rb null.
                 rb = ResourceBundle.getBundle(thePropertyFile);

                 // Delimiters are installed from the bundle before any key directive is parsed,
                 // because the later checks and setupHandlerToken read them from HandlerToken.
                 HandlerToken.setupDelimiters(rb);

                 bundleExists = true;
              }
              catch (MissingResourceException mre) {
                 new InfoMessage(getClass(), methodName, "GoingAuto", RB);
              }
              if (rb != null) {
 	          try {
                     // Location is optional; when it is missing, loc stays null and the message is
                     // still logged.
                     loc = rb.getString("Location");
                 }
                 catch (MissingResourceException mre) {
                 }
                 new InfoMessage(getClass(), methodName, "UsingResource", RB,
				 new Object[] {thePropertyFile,loc});
              }
          }
          else {
              String loc = null;
              try {
                   // PropertyResourceBundle reads the whole stream in its constructor, so closing
                   // the stream right after loses nothing.
                   rb = new PropertyResourceBundle(stream);
                   stream.close();
                   HandlerToken.setupDelimiters(rb);
                   bundleExists = true;
              }
              catch (Exception e) {
                   // Any failure while reading the file counts as no bundle, and automatic lookup
                   // is used for every table.
                   new InfoMessage(getClass(), methodName, "GoingAuto", RB);
              }
              if (rb != null) {
 	          try {
                     loc = rb.getString("Location");
                 }
                 catch (MissingResourceException mre) {
                 }
                 new InfoMessage(getClass(), methodName, "UsingResource", RB,
				 new Object[] {propLocation,loc});
              }
          }
       }

     try {
         // Must run before the KEYS query, because it chooses the column names used to read each
         // row.
         setupColumnIds();

         String theStatement = "SELECT * from "+getSchema()+"."+"KEYS";
         Statement statement = theConnection.createStatement();
         ResultSet result = statement.executeQuery(theStatement);

         meta = theConnection.getMetaData();

         while (result.next()) {
             // Names are upper-cased and trimmed so they match the upper-cased record names used
             // in handleRecord.
             String tableName = (result.getString(theTableFieldName)).toUpperCase().trim();
             String columnName = (result.getString(theColumnFieldName)).toUpperCase().trim();
             // The stored maximum becomes the Primary's starting counter.
             long maxValue = result.getLong(theCounterFieldName);
             Primary newPrimary = new Primary(getSchema(), tableName, columnName,
                                              maxValue, theAllPrimeLargeFlag,
                                              theConnection, theModeFlag, thePoolSize,
                                              theErrorProcessor);
             // Tells the Primary which table and columns hold its counter for later write-back.
             newPrimary.setSchema("KEYS",theTableFieldName,theColumnFieldName,theCounterFieldName);
             // A non-null return means the table already has a Primary; the map keeps the existing
             // one and this new one is dropped.
             if ((theMainMap.add(tableName, newPrimary)) != null) {
                //record found for table, so ignore
             }
         }
         result.close();
         statement.close();

         // LONGKEYS is optional: a SQLException closes the statement and initialization continues.
         theStatement = "SELECT * from "+getSchema()+"."+"LONGKEYS";
         try {
             statement = theConnection.createStatement();
             result = statement.executeQuery(theStatement);

             while (result.next()) {
                 int isNotSubKey = result.getInt("LKEYCOUNT");
                 // Rows with a negative LKEYCOUNT are skipped; the rest always become large
                 // primaries, whatever theAllPrimeLargeFlag says.
                 if (isNotSubKey >= 0) {
                    String tableName = result.getString("LKEYTABLE").toUpperCase().trim();
                    String columnName = result.getString("LKEYCOLUMN").toUpperCase().trim();
                    long maxValue = result.getLong("LKEYMAXID");
                    Primary newPrimary = new Primary(getSchema(), tableName, columnName,
                                                     maxValue, true, theConnection,
                                                     theModeFlag, thePoolSize, theErrorProcessor);
                    newPrimary.setSchema("LONGKEYS","LKEYTABLE","LKEYCOLUMN","LKEYMAXID");
                    if ((theMainMap.add(tableName, newPrimary)) != null) {
                       //record found for table, so ignore
                    }
                 }
             }
             result.close();
             statement.close();
         }
         catch (SQLException sqle) {
             statement.close();
         }

         // SUBKEYS is read with the same column layout as KEYS, and like LONGKEYS it may be
         // absent.
         theStatement = "SELECT * from "+getSchema()+"."+"SUBKEYS";
        try {
            statement = theConnection.createStatement();
            result = statement.executeQuery(theStatement);

            while (result.next()) {
                String tableName = (result.getString(theTableFieldName)).toUpperCase().trim();
                String columnName = (result.getString(theColumnFieldName)).toUpperCase().trim();
                long maxValue = result.getLong(theCounterFieldName);
                Primary newPrimary = new Primary(getSchema(), tableName, columnName,
                                                 maxValue, theAllPrimeLargeFlag, theConnection,
                                                 theModeFlag, thePoolSize, theErrorProcessor);
                newPrimary.setSchema("SUBKEYS",theTableFieldName,theColumnFieldName,theCounterFieldName);
                if ((theMainMap.add(tableName, newPrimary)) != null) {
                    //record found for table, so ignore
                }
            }
            result.close();
            statement.close();
         } catch (SQLException sqle) {
             statement.close();
         }

         String sqlStmt = "select * from "+getSchema()+".keys";
         PreparedStatement ps = theConnection.prepareStatement(sqlStmt);
         // For iSeries, a catalog join returns the referencing table and column under the aliases
         // FKTABLE_NAME and FKCOLUMN_NAME. This lets the generic column-name reads below handle
         // it; the primary table name is bound as the parameter.
         if (theIdResolve.isDBVendorISeries())
         {
             sqlStmt = "select syscstcol.table_name as FKTABLE_NAME, syscstcol.column_name as FKCOLUMN_NAME from " + getSchema() + ".syscst," + getSchema() + ".sysrefcst, " + getSchema() + ".syscstcol where constraint_type='PRIMARY KEY'  AND SYSCST.CONSTRAINT_NAME=SYSREFCST.UNIQUE_CONSTRAINT_NAME  AND SYSREFCST.CONSTRAINT_NAME = SYSCSTCOL.CONSTRAINT_NAME  AND SYSCST.TABLE_NAME = ?";
             ps.close();
             ps = theConnection.prepareStatement(sqlStmt);
         }

         HashMapIterator curEntry = theMainMap.begin(); //gets initial entry in map
         HashMapIterator lastEntry = theMainMap.end();

         ResultSet crossResult = null;
         Statement stmt = null;
         String sql = null;
         // For every Primary, finds the tables and columns that reference it.
         while(!curEntry.equals(lastEntry)){
             String tableName = (String)curEntry.key();
             crossResult = null;
             stmt = null;
             if (theIdResolve.isDBVendorISeries())
             {
                 // The same prepared statement is rebound for each table rather than prepared
                 // again.
                 ps.setString(1, tableName.toUpperCase());
                 crossResult = ps.executeQuery();
             }
             else if (theDBVendorName.equals("IBM_db2_OS390")) {
                 // Joins catalog relationships with foreign-key columns for relationships whose
                 // referenced table is this one and whose creator is the schema. The two columns
                 // are read by position below.
                 sql = "select r.tbname, f.colname  from sysibm.sysrels r " +
                             ", sysibm.sysforeignkeys f " +
                             " where r.reftbname = '" + tableName + "'" +
                             " and r.creator = '" + getSchema() + "'" +
                             " and r.tbname = f.tbname " +
                             " and r.relname = f.relname ";
                 stmt = theConnection.createStatement();
                 crossResult = stmt.executeQuery(sql);
             }
             else {
                 // The generic path reads the exported keys of the primary table, so it only finds
                 // declared constraints.
                 crossResult = meta.getExportedKeys(null, getSchema(), tableName);
             }
             String fktablename = null;
             String fkcolumnname = null;

             while (crossResult != null && crossResult.next()) {
                 if (theDBVendorName.equals("IBM_db2_OS390")) {
                     fktablename = crossResult.getString(1).trim();
                     fkcolumnname = crossResult.getString(2).trim();
                 }
                 else {
                     fktablename = crossResult.getString("FKTABLE_NAME").trim();
                     fkcolumnname = crossResult.getString("FKCOLUMN_NAME").trim();
                 }
                 Foreign newForeign = null;
                 // A referencing table gets one Foreign. An existing one gains this column with
                 // the referenced table, and otherwise a new Foreign is created with it.
                 if (theSecondaryMap.count(fktablename) != 0) {
                     if (theSecondaryMap.count(fktablename) != 1) {
                     }
                         // Add the attribute to even existing secondaries
                     try {
                         newForeign = (Foreign)theSecondaryMap.values(fktablename).nextElement();
                         newForeign.addColumn(fkcolumnname, tableName);
                     }
                     catch(Exception e) {
                         // A failure to extend the Foreign is printed, and the scan moves on to
                         // the next reference.
                         e.printStackTrace();
                     }
                 }
                 else {
                     newForeign = new Foreign(fkcolumnname, tableName, theErrorProcessor);
                     theSecondaryMap.add(fktablename, newForeign);
                 }
                 // When the referencing table has its own Primary whose key column is this foreign
                 // column, the Foreign is marked cascade. For example, table B keyed on A_ID that
                 // references A through A_ID.
                 HashMapIterator main_iter = theMainMap.find(fktablename.toUpperCase());
                 if (!main_iter.equals(theMainMap.end())) {
                     Primary p = (Primary)main_iter.value();
                     if (p.getPrimaryColumn().equals(fkcolumnname.toUpperCase()))
                         newForeign.setCascadePrimary(fkcolumnname);
                 }
             }
             // The Statement is closed only in the catalog-query branch, because only that branch
             // creates one; the other branches own just the result set.
             crossResult.close();
             if (theDBVendorName.equals("IBM_db2_OS390")) {
                 stmt.close();
             }
             curEntry.advance();
         }
         // Closed only after the loop because the same prepared statement served every table.
         ps.close();

         // REFKEYS adds references that need not exist as declared constraints, with optional
         // exclusion attributes; the table itself is optional.
         String theStmt = "Select * from "+getSchema()+".REFKEYS";
         String fktablename;
         String fkcolumnname;
         String tablename;
         String exlcolname;
         String exlvalue;
         ResultSet rs = null;
         Statement refKeysStatement = theConnection.createStatement();
         try
         {
             rs = refKeysStatement.executeQuery(theStmt);

             while (rs.next()) {
                 // Only the referencing table name is upper-cased; the column and referenced table
                 // names are just trimmed.
                 fktablename = rs.getString("FKTABLE_NAME").trim().toUpperCase();
                 fkcolumnname = rs.getString("FKCOLUMN_NAME").trim();

                 tablename = rs.getString("TABLENAME").trim();

                 //Collect exclusion attribute data
                 exlcolname = new String();
                 exlvalue = new String();
                 //ExclusionAttribute is optional
                 try
                 {
                     exlcolname = rs.getString("EXPCOLUMN_NAME").trim();
                     exlvalue = rs.getString("EXPCOLUMN_VALUE").trim();
                 }
                 catch (Exception e)
                 {
                 }

                 Foreign newForeign = null;
                 if (theSecondaryMap.count(fktablename) != 0) {
                     if (theSecondaryMap.count(fktablename) != 1) {
                     }
                         // Add the attribute to even existing secondaries
                         try {
                             newForeign = (Foreign)theSecondaryMap.values(fktablename).nextElement();
                             // The four-argument addColumn also carries the exclusion column and
                             // value to the existing Foreign.
                             newForeign.addColumn(fkcolumnname, tablename, exlcolname, exlvalue);
                         }
                         catch(Exception e) {
                             // Failure to extend an existing Foreign becomes a warning, and the
                             // next REFKEYS row is processed.
                             new WarnMessage(getClass(), methodName, "Warning",
                                             "com.ibm.wca.IdResGen.IdResGenProperties",
                                             new Object[] {e.getMessage()});
                         }
                }
                else {
                  newForeign = new Foreign(fkcolumnname, tablename, exlcolname, exlvalue, theErrorProcessor);
                  theSecondaryMap.add(fktablename, newForeign);
                }

                HashMapIterator main_iter = theMainMap.find(fktablename.toUpperCase());
                if (!main_iter.equals(theMainMap.end())) {
                   Primary p = (Primary)main_iter.value();
                   if (p.getPrimaryColumn().equals(fkcolumnname.toUpperCase()))
                          newForeign.setCascadePrimary(fkcolumnname);
                }
             }
             refKeysStatement.close();
             rs.close();
         }
         catch (SQLException sqle)
         {
             refKeysStatement.close();
         }

         // A second pass over the primaries attaches a lookup token to each one.
         curEntry = theMainMap.begin(); //gets initial entry in map
         lastEntry = theMainMap.end();
         while(!curEntry.equals(lastEntry)) {
            String tableName = (String)curEntry.key();
            String keyList = null;

            // A directive from the property file is used only when a bundle was loaded; otherwise
            // keyList stays null and the table goes automatic.
            if (bundleExists) {
                try
                {
                    // The property key is the upper-case table name, so the property file's keys
                    // must be upper-case to be found.
                    keyList = (rb.getString(tableName)).trim();
                    if (keyList.length() > 1) {
                        // A value of one character, or one starting with the name delimiter right
                        // after which comes the select delimiter, counts as no directive, so the
                        // table falls back to automatic lookup.
                        if (keyList.charAt(0) == HandlerToken.getNameDelimeter() &&
                            keyList.charAt(1) == HandlerToken.getSelectDelim()) {
                            keyList = null;
                        }
                    }
                    else {
                       keyList = null;
                    }
                }
                catch(MissingResourceException mre) {
	            // A table with no entry in the bundle also goes automatic.
	            keyList = null;
                }
            }

          if (keyList == null) {
            new InfoMessage(getClass(), methodName, "GoingAutoForTable", RB, new Object[] {tableName});
            ResultSet keyResult = null;
            try {
               // Requests unique indexes only, with approximate statistics allowed.
               keyResult = meta.getIndexInfo(null, getSchema(), tableName, true, true);
            }
	    catch (SQLException e) {
               String err = new String();
               err += e.getMessage();
               err += " ";
               err += "[";
               err += tableName;
               err += "]";
               // The failure is logged as information with the table name in brackets; keyResult
               // stays null, which leads to the NoResolvableReference warning.
               new InfoMessage(getClass(), methodName, "Error","com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {err});
            }
            // Groups column names by index name, with one Vector per index.
            HashMap indexList = new HashMap();
            if (keyResult != null) {
               while (keyResult.next()) {
                  String indexName = keyResult.getString("INDEX_NAME");
                  // Statistic rows from getIndexInfo carry a null INDEX_NAME and are skipped.
                  if (indexName != null) {
                     Vector vec = null;
                     if (indexList.count(indexName) == 0) {
                        vec = new Vector();
                        indexList.add(indexName, vec);
                     }
                     else {
                        vec = (Vector)indexList.find(indexName).value();
                     }
                     // JDBC returns index rows sorted by NON_UNIQUE, TYPE, INDEX_NAME and
                     // ORDINAL_POSITION, so each Vector holds its index's columns in index order.
                     vec.addElement(keyResult.getString("COLUMN_NAME"));
                  }
               }
               keyResult.close();
            }
            if (indexList.size() != 0) {
               HashMapIterator cur = indexList.begin(); //gets initial entry in map
               // The current table's Primary supplies the key column that disqualifies an index.
               Primary prim = ((Primary)curEntry.value());
               // Drop every index that contains the primary key column
               while(!cur.equals(indexList.end())){
                  Enumeration first = ((Vector)cur.value()).elements();
                  while (first != null && first.hasMoreElements()) {
                     if (prim.getPrimaryColumn().equals(first.nextElement())) {
                        // Removing an entry restarts iteration from the beginning; setting first
                        // to null ends the inner loop and skips the advance. For example, with
                        // indexes PK(ID) and UX(CODE, SITE) and primary column ID, PK is removed,
                        // the scan restarts, and only UX remains.
                        indexList.remove(cur);
                        cur = indexList.begin(); //gets initial entry in map
                        first = null;
                     }
                  }
                  if (first != null) {
                     cur.advance();
                  }
               }
               // The first remaining index in map iteration order is used. Its column list serves
               // both as the attributes matched and as the columns selected.
               if (indexList.size() != 0) {
                  cur = indexList.begin();
                  if (!cur.equals(indexList.end())) {
                     setupHandlerToken(tableName, prim, theConnection, (Vector)cur.value());
                  }
               }
               else {
                  new WarnMessage(getClass(), methodName, "NoResolvableReference", RB, new Object[] {tableName});
               }
            }
            else {
               new WarnMessage(getClass(), methodName, "NoResolvableReference", RB, new Object[] {tableName});
            }
            // The grouping map is rebuilt for every table, so clearing it releases the Vectors.
            indexList.clear();
          }
          else {
            // An explicit directive from the property file is parsed by the string overload.
            setupHandlerToken(tableName, (Primary)curEntry.value(), theConnection, keyList);
          }
          curEntry.advance();
       }
     }
     catch (SQLException e) {
          throw e;
     }
     catch (Exception e1) {

         throw e1;
     }
     }

    public ErrorProcessor getErrorProcessor()
    {
      return theErrorProcessor;
    }
    /**
     * Parses a directive of the form name delimiter, attribute names separated by the name
     * delimiter, then the select delimiter followed by space-separated select columns. Using N and
     * S for the delimiters, NAaNBbScol1 col2 yields attributes AA and BB and select columns col1
     * and col2.
     */
    private void setupHandlerToken(String tableName, Primary primEntry, Connection theConnection, String keyList) throws Exception {
           String methodName = "DefaulHandler::setupHandlerToken";
           String RB = "com.ibm.wca.IdResGen.Handler.HandlerProperties";
           String selectString = null;
           Vector attributeList = new Vector();
           Vector selectAttributeList = new Vector();
           char nameDelim = HandlerToken.getNameDelimeter();
           char selectDelim = HandlerToken.getSelectDelim();

            int index = 0;
            char currentChar;
            String currentAttrib;
            int len = keyList.length();
            // Parsing needs at least the leading name delimiter and one more character; a lone
            // delimiter leaves selectString null and is rejected below.
            if (keyList.charAt(index) == nameDelim && len > 1) {
               int first = 0;
               index++;
               first = index;
               while (index < len) {
                  currentChar = keyList.charAt(index);
                  // An attribute ends at either delimiter, and is upper-cased as it is stored.
                  if (currentChar == nameDelim ||
                     currentChar == selectDelim) {
                     currentAttrib = keyList.substring(first,index).toUpperCase();
                     currentChar = keyList.charAt(index);
                     attributeList.addElement(currentAttrib);
                     index++;
                     first = index;
                     // Everything after the select delimiter is the select string; setting index
                     // and first to len ends the scan and suppresses the trailing-attribute add.
                     if (currentChar == selectDelim) {
                         selectString = keyList.substring(first).trim();
                         first = len;
                         index = len;
                     }
                  }
                  else {
                     index++;
                  }
              }
              // Only reached with text left when no select delimiter was found; that last
              // attribute is not upper-cased, and the missing select string then raises the
              // exception below.
              if (first != index) {
                  attributeList.addElement(keyList.substring(first));
              }
            }
            else if (keyList.charAt(index) != nameDelim) {
                // Throw an error since we are trying to perform an automatic lookup
                // but the key file is broken
                new ErrorMessage(getClass(), methodName, "IllFormedKeyFile", RB, new Object[] {keyList});
                throw new Exception("Invalid key lookup directive");
            }
            // Select columns are split on single spaces, and their case is left unchanged.
            if (selectString != null) {
                int space = -1;
                int first = 0;
                space = selectString.indexOf(' ', 0);
                if (space != -1) {
                   while (space != -1) {
                       selectAttributeList.addElement(selectString.substring(first, space));
                       first = space + 1;
                       space = selectString.indexOf(' ', first);
                   }
                   // Adds the piece after the last space unless the string ends in a space.
                   if (first != selectString.length()) {
                      selectAttributeList.addElement(selectString.substring(first));
                   }
                }
                else {
                   selectAttributeList.addElement(selectString.substring(first));
                }
            }
            else {
                // Throw an error since we are trying to perform an automatic lookup
                // but the key file is broken
                new ErrorMessage(getClass(), methodName, "IllFormedKeyFile", RB, new Object[] {keyList});
                throw new Exception("Invalid select directive");
            }

            setupHandlerToken(tableName, primEntry, theConnection, attributeList, selectAttributeList);
          }

    /**
     * Copies the list so the attribute list and the select list are separate Vector objects
     * holding the same column names.
     */
    private void setupHandlerToken(String tableName, Primary primEntry, Connection theConnection, Vector attributeList) throws Exception {
            Vector newAttributeList = new Vector();
            Enumeration attrib = attributeList.elements();
            while (attrib.hasMoreElements()) {
                newAttributeList.addElement(attrib.nextElement());
            }
            setupHandlerToken(tableName, primEntry, theConnection, newAttributeList, attributeList);
          }

    private void setupHandlerToken(String tableName, Primary primEntry, Connection theConnection, Vector attributeList, Vector selectAttributeList) throws Exception {
            Vector columnList = new Vector();
            ResultSet columns = null;
            Enumeration first;
            DatabaseMetaData meta = theConnection.getMetaData();

            first = selectAttributeList.elements();
            while (first.hasMoreElements()) {
                String columnName = (String)first.nextElement();
                // Each select column is looked up by name in the schema's metadata; a name with no
                // match adds nothing to columnList.
                columns = meta.getColumns(null,getSchema(),tableName,columnName);
                // only the first matching column is used
                if (columns != null && columns.next()) {
                      // Position, name, JDBC type, nullability and size describe the column to the
                      // token.
                      Integer position = new Integer(columns.getInt("ORDINAL_POSITION"));
                      columnList.addElement(new ColumnDescriptor(position,
                                                                 columns.getString("COLUMN_NAME"),
                                                                 columns.getShort("DATA_TYPE"),
                                                                 columns.getString("IS_NULLABLE"),
                                                                 columns.getInt("COLUMN_SIZE")));
                   }
                if (columns != null) {
                    columns.close();
                }
               }

            // Produces names like HASHMAP0 for the first token of this handler and HASHMAP1 for
            // the next.
            StringBuffer myHash = new StringBuffer(HASHMAPNAME);
            myHash.append(uniqueNumber++);
            // The token gets the schema-qualified table name, the primary's key column and the
            // primary's own connection. It is registered on the Primary, which is where clearMaps
            // later finds it.
            primEntry.addLookupToken(new HandlerToken(theIdResolve,
                                                      getSchema()+"."+tableName,
                                                      primEntry.getPrimaryColumn(),
                                                      attributeList,
                                                      columnList,
                                                      myHash.toString(),
                                                      primEntry.getConnection(),
                                                      theHashmapType,
                                                      theHashmapSize));
    }
    private void setupColumnIds() throws Exception
    {
       ResultSet theColumns = null;

       DatabaseMetaData meta = getConnection().getMetaData();
       // JDBC orders getColumns by schema, table and ordinal position, so the first row is the
       // table's first column.
       theColumns = meta.getColumns(null,getSchema(),"KEYS",null);

       // Only the first column is inspected
       if (theColumns.next())
       {
           // If the column begins with KEY but not KEYS then the KEYS table
           // uses the KEYTABLE/KEYCOLUMN/KEYMAXID layout
           String columnName = theColumns.getString("COLUMN_NAME");
           // For example, a first column KEYTABLE selects the first layout, while TABLENAME, or a
           // name beginning with KEYS, selects the second.
           if ((columnName.startsWith("KEY")) && (!columnName.startsWith("KEYS")))
           {
              theTableFieldName = "KEYTABLE";
              theColumnFieldName = "KEYCOLUMN";
              theCounterFieldName = "KEYMAXID";
              theAllPrimeLargeFlag = false;
           }
           else
           {
              // Otherwise it uses the TABLENAME/COLUMNNAME/COUNTER layout
              theTableFieldName = "TABLENAME";
              theColumnFieldName = "COLUMNNAME";
              theCounterFieldName = "COUNTER";
              theAllPrimeLargeFlag = true;
           }
       }
       // If KEYS returns no columns, the three field names stay null.
       theColumns.close();
    }
    
    /**
     * Used to set the schema of the database.
     *
     * @param vendor The database vendor
     * @param connection Connection to the database
     * @param tableName The table name
     */
    public void setSchema(String vendor, Connection connection, String tableName)
    {
        // A configured schema name wins; only a null or empty one triggers a lookup in the
        // database.
        String theSchemaName = theIdResolve.getSchemaName();
        if (theSchemaName == null || (theSchemaName != null && theSchemaName.length() == 0))
        {
            if (connection != null)
            {                
                try
                {
                   // Vendor names and the schema queries come from the IdResGenIdProperties
                   // bundle; a missing key throws and is printed below.
                   ResourceBundle schemaRB = ResourceBundle.getBundle("com.ibm.wca.IdResGen.IdResGenIdProperties");
                   Statement schemaStmt = connection.createStatement();
                   ResultSet schemaRS = null;
                   String sql = null;

                   String dbVendorOS400 = schemaRB.getString("dbVendorOS400");
                   String dbVendorIBM = schemaRB.getString("dbVendorIBM");
                   String dbVendorORACLE = schemaRB.getString("dbVendorORACLE");
                   String ibmSchemaQuery = schemaRB.getString("ibmSchemaQuery");
                   String ibm390SchemaQuery = schemaRB.getString("ibm390SchemaQuery");
                   String oracleSchemaQuery = schemaRB.getString("oracleSchemaQuery");
                   
                   // Branching uses theDBVendorName. For the OS/400 vendor the schema is the
                   // trimmed user name, and no query runs.
                   if (theDBVendorName.equalsIgnoreCase(dbVendorOS400))
                   {
                      theSchemaName = theUserName.trim();
                   }
                   else if (theDBVendorName.equals("IBM_db2_OS390"))
                   {
                      // Each vendor query is completed by appending the table name in quotes.
                      sql = ibm390SchemaQuery + "'" + tableName + "'";
                   }
                   else if (theDBVendorName.equalsIgnoreCase(dbVendorIBM))
                   {
                      sql = ibmSchemaQuery + "'" + tableName + "'";
                   }
                   else if (theDBVendorName.equalsIgnoreCase(dbVendorORACLE))
                   {
                      sql = oracleSchemaQuery + "'" + tableName + "'";
                   }
                   else
                   {
                      // For an unrecognised vendor, the schema stays whatever theIdResolve
                      // supplied.
                      theSchema = theSchemaName;
                   }

                   if (sql != null)
                   {
                      schemaRS = schemaStmt.executeQuery(sql);
                      // When several rows match, the last row's first column becomes the schema.
                      while (schemaRS.next())
                      {
                         String tabSchema = schemaRS.getString(1);
                         String fkTabSchema = schemaRS.getString(2);
                         theSchemaName = tabSchema.trim();
                      }
                      schemaRS.close();
                   }
                   schemaStmt.close();
                }
                catch (SQLException sqle)
                {
                   // Errors are only printed, so the schema can remain null, and initialize then
                   // throws SchemaError.
                   sqle.printStackTrace();
                }
                catch (Exception e)
                {
                   e.printStackTrace();
                }
            }
        }
        
        if (theSchemaName != null)
        {
           // Trimmed and upper-cased so the schema-qualified SQL and metadata calls all use one
           // form.
           theSchema = theSchemaName.trim().toUpperCase();
        }
    }
    
    /**
     * Retrieve the schema
     *
     * @return String
     */
    public String getSchema()
    {
        return theSchema;
    }
    
    /**
     * Returns the live map, so callers see and can change the handler's Primary entries.
     */
    public HashMap getMainMap(){
            return theMainMap;
    }
    /**
     * Clears each Primary's lookup-token tables; the map entries themselves are kept, so the
     * handler can still resolve keys afterwards.
     */
    public void clearMaps(){
        if (theMainMap != null) {
          HashMapIterator curEntry = theMainMap.begin(); //gets initial entry in main keys map
          HashMapIterator lastEntry = theMainMap.end();

         while(!curEntry.equals(lastEntry)){
             // Primaries that never got a token, for example after a NoResolvableReference
             // warning, are skipped.
             HandlerToken theLookupToken = ((Primary)curEntry.value()).getLookupToken();
             if (theLookupToken != null)
                 theLookupToken.clearTables();

             curEntry.advance();
         }
      }
    }

}
