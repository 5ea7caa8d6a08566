package com.ibm.wca.IdResGen;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.Handler.DefaultHandler;
import com.ibm.wca.IdResGen.Logging.Logger;
import com.ibm.wca.IdResGen.Parser.Parser;
import com.ibm.wca.IdResGen.Writer.DataWriter;
import com.ibm.wca.IdResGen.Writer.UTF8DataWriter;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.TimeStampFormatter;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class provides the overall control of the parsing and processing of Content Import XML
 * files.
 *  
 * Inputs to this class are made through command line parameters.
 * Outputs are written to the output file named on the command line.
 */
public class IdResolve {
// A running count of unresolved IDs
    public int theUnresolvedIDCount = 0;

// Bit flags determine the run mode of this application
    public static final int NOMODE = 0;
    /**
     * Run modes are bit flags; MIXEDMODE is both LOADMODE and UPDATEMODE set (value 3).
     */
    public static final int LOADMODE = 1;
    public static final int UPDATEMODE = 1 << 1; // Bit 1 => UPDATEMODE
    public static final int MIXEDMODE = LOADMODE | UPDATEMODE;

// Constants
    private static ResourceBundle theResolverResource = null;
    private static ResourceBundle theResolverIdResource = null;
    private static int theDefaultPoolSize = 50;

// properties file and database customizer components
    private String theCustomizerFile = null;   // The customizer filename
    private String theDBVendorName = null;     // Database vendor
    private String theDBDriverName = null;     // Driver name for the database
    private String theDBURL = null;            // URL for the database
    private static final String theDB2ConnectionCustomizer = "com.ibm.wca.IdResGen.DB2ConnectionCustomizer";
    private ResourceBundle thePropBundle = null; // The properties file
    private ResourceBundle theCustomizerResource = null; 
    private Vector theInputTimeStampFormats = null;

// Command line parameters; these are defaulted and overridden in the initialization of this class
    private int theRunMode = NOMODE;          // Default NOMODE
    private Logger theLogger = null;          // No logger until startLogger() is called
    private String theInfile = null;          // Input file
    private String theOutfile = null;         // Output file
    private String thePropfile = null;        // Prop file
    private String theDataSource = null;      // Data source
    private String theUserId = null;          // User information
    private String thePassword = null;        // Password
// Database Connection
    private Connection theConnection = null;
// Cocurrent threads run during parsing and ID resolution
// Set the default threadpool to the user defined size
    private int thePoolSize = theDefaultPoolSize;
    private String theSchemaName = null;

// Maximum number of unresolved IDs before termination of operation
    private int theMaxErrorCount = 1;

// Count of ID dups found
   private int theDuplicateCount = 0;
// Parser
    private Parser theParser = null;
    private DefaultHandler theDefaultHandler = null;

// HashMap Storage
    private int theHashmapType = 0;
    private int theHashmapSize = -1;

/**
 * IdResolve constructor
 */
public IdResolve(String[] args) throws Exception {
// Initialize Properties
    if(theResolverResource == null) {
        // The bundles are static and loaded only once per JVM, no matter how many instances are
        // created.
        theResolverResource = ResourceBundle.getBundle("com.ibm.wca.IdResGen.IdResGenProperties");
    }
    if(theResolverIdResource == null) {
        theResolverIdResource =  ResourceBundle.getBundle("com.ibm.wca.IdResGen.IdResGenIdProperties");
    }
}

/**
 * Runs the parser over the input file and reports whether all IDs were resolved.
 * @exception Exception thrown if there is an error during parsing
 */
public boolean execute() throws Exception {
    DataWriter dataWriter = null;
    boolean successFlag = false;
    try {
// Obtain a database connection
        obtainConnection();
       ErrorProcessor lErrProcessor = new ErrorProcessor();

// Instantiate the default handler
       theDefaultHandler = new DefaultHandler(this,theDBVendorName,getConnection(),theUserId,thePropfile,theRunMode,thePoolSize,theHashmapType,theHashmapSize, lErrProcessor);
// Execute the parser
       dataWriter = new UTF8DataWriter(theOutfile);
       theParser = new Parser(this,theDefaultHandler,dataWriter);
       theParser.execute(theInfile);

// Flush the output stream
       dataWriter.flush();
// Close the buffered output stream
        dataWriter.close();

// Report the number of unresolved IDs
        Debug.print("Number of errors: " + String.valueOf(theUnresolvedIDCount));
        if(theUnresolvedIDCount == 0){
            successFlag = true;
        }
		// Clear the maps from heap
		theDefaultHandler.clearMaps();
      
    } catch(Exception e) {
        successFlag = false;
// Close the Buffered Output stream if exception occurs
		if(dataWriter != null){
			// On failure the writer is closed without raising a further error, so the original
			// exception is the one logged.
			dataWriter.closeWithoutError();
        } 
// Output error
        new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class,"execute","Error", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {e.getMessage()});
    }
// Close off the database connection
    if(theConnection != null) {
      // The connection is closed on both the success and the failure path.
      theConnection.close();
    }

    Debug.print("Number of errors: " + String.valueOf(theUnresolvedIDCount));

    if(successFlag == true && theUnresolvedIDCount == 0) {
        successFlag = true;
    } 
    else {
        successFlag = false;
      // theDefaultHandler is null here if obtainConnection or the handler's set-up threw; there
      // is no error document then.
      if(theDefaultHandler != null)
          theDefaultHandler.writeErrorDoc();
    }
//If duplicates exists print the error doc
    if(theDuplicateCount > 0){
        // Duplicate IDs produce the error document but do not change the returned result.
        theDefaultHandler.writeErrorDoc();
    }
    return successFlag;
}

/**
 * Turn logging on and call execute()
 * @param args The command line arguments
 * @exception Exception thrown if there is an error during parsing
 */
public boolean execute(String[] args) throws Exception {
    boolean successFlag = false;

    try {
        // The logger must be started before any message is created and stopped on every exit,
        // including argument errors.
        startLogger();
        if(args.length == 0) {	
        	new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class,
					   "execute",
					   "NoArguments",
			 		   "com.ibm.wca.IdResGen.IdResGenProperties");
            stopLogger();
            // The exception carries no message, so the outer catch skips the generic error
            // message.
            throw new Exception();
        }
        try {
            validateAndStoreArguments(args);
        }catch(Exception e) {
			stopLogger();
            throw e;
        }

        successFlag = execute();
    } catch(Exception e) {
        successFlag = false;
        e.printStackTrace();
        String errMsg = e.getMessage();
        if(errMsg != null && errMsg.length() > 0){
            new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class,"execute","Error", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {e.getMessage()});
        }
    }

    if(successFlag){
        new com.ibm.wca.IdResGen.Logging.TraceMessage(IdResolve.class, "execute", "SuccessMessage", "com.ibm.wca.IdResGen.IdResGenProperties");
    }
    else if(successFlag == false && theUnresolvedIDCount > 0){
        new com.ibm.wca.IdResGen.Logging.TraceMessage(IdResolve.class, "execute", "FailureMessage", "com.ibm.wca.IdResGen.IdResGenProperties",
        				new Object[] {Integer.toString(theUnresolvedIDCount, 10)});
    }

// Turn logging off
    stopLogger();
    return successFlag;
}

/**
 * Turn on logging.
 */
public void startLogger() throws Exception {
    theLogger = new Logger();
    theLogger.start(); // Run asynchronously with program.
}

/**
 * Turn logging off.
 */
public void stopLogger() throws Exception {
    if(theLogger != null) {
        try {
            Logger.close();
            // close() signals the logger thread, and join waits until queued messages are written
            // before the program continues.
            theLogger.join();  // Blocks until logger has finished running.
            theLogger = null;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * IdResolve entry point
 * @param args The command line arguments
 */
public static void main(String[] args) throws Exception {
    new IdResolve(args).execute(args);
}

/**
 * Retrieves database customizer information from the Customizer Bundle.
 *
 * The customizer is either the built-in DB2ConnectionCustomizer that is
 * used when no customizer could be loaded, or a user-written component
 * specified on the command line. It contains the information needed for the
 * database connection (vendor, driver, URL) and can contain the storage
 * settings, the schema name and the formats of the date/time fields.
 */
private void setUpJDBCData() throws Exception {
    ResourceBundle custBundle = null;

// If no customizer could be loaded, fall back to the DB2ConnectionCustomizer.
    custBundle = loadCustomizerResource();
    // A customizer that cannot be loaded from a file or the class path falls back to the built-in
    // DB2 bundle; if that is also missing the exception propagates.
    if(custBundle == null) {
        try {
            custBundle = ResourceBundle.getBundle(theDB2ConnectionCustomizer);
            theCustomizerFile = theDB2ConnectionCustomizer;
        } catch(Exception e) {
            throw e;
        }
    }
// By this point, we have a valid customizer.
// Display a message that shows the customizer in use. Then remember it for later use.
    if(custBundle != null) {
        new com.ibm.wca.IdResGen.Logging.InfoMessage(getClass(), "setUpJDBCData", "UsingCustomizer",
                                                "com.ibm.wca.IdResGen.IdResGenProperties",
                                                new Object[] {theCustomizerFile});
        theCustomizerResource = custBundle;
    }
   
// Get database information from the customizer bundle.
    try {
        // Each customizer key is optional; a missing key leaves the field null instead of failing
        // here.
        theDBVendorName = custBundle.getString("DBVendorName").trim();
    } catch(Exception e) {
    	theDBVendorName = null;
    }

    try {
        theDBDriverName = custBundle.getString("DBDriverName").trim();
    } catch(Exception e) {
    	theDBDriverName = null;
    }

    try {
        theDBURL = custBundle.getString("DBURL").trim();
    } catch(Exception e) {
    	theDBURL = null;
    }

// Storage type and size for the ID maps
   String tmp = null;
   try{
      tmp = custBundle.getString("PersistentStorageType").trim();
   } catch(Exception e) {
      tmp = null;
   }
   // A non-numeric storage type or size throws NumberFormatException out of setUpJDBCData, unlike
   // a missing key.
   if(tmp != null)
      theHashmapType = new Integer(tmp).intValue();

   tmp = null;
   try{
      tmp = custBundle.getString("MemoryStorageSize").trim();
   } catch(Exception e) {
      tmp = null;
   }
   if(tmp != null)
      theHashmapSize = new Integer(tmp).intValue();


    // A schema name from the command line takes precedence over the customizer's SchemaName; a
    // blank result from either becomes null.
    if (theSchemaName == null) {
    	try {
    		theSchemaName = custBundle.getString("SchemaName").trim();
    	} catch(Exception e) {
    		theSchemaName = null;
        }
    }
    else 
        theSchemaName = theSchemaName.trim();

    if (theSchemaName != null && theSchemaName.length() == 0) 
        theSchemaName = null;
    
    return;
}

public String getSchemaName() {
    return theSchemaName;
}

/**
 * Returns true if the customizer's vendor name matches the ORACLE
 * vendor name from the properties file.
 */
public boolean isDBVendorOracle() {
    String value = null;

    try {
        value = thePropBundle.getString("dbVendorORACLE").trim();
    } catch(Exception e) {
    	value = null;
    }

    if(value != null) {
        // theDBVendorName is null when the customizer lacked DBVendorName, and this comparison
        // then throws NullPointerException.
        return theDBVendorName.equalsIgnoreCase(value);
    }
    return false;
}

/**
 * Returns true if the customizer's vendor name matches the iSeries (OS400)
 * vendor name from the id properties file.
 */
public boolean isDBVendorISeries() {
    String value = null;

    try {
        // The vendor name is read from the id properties bundle, unlike the Oracle check, which
        // uses thePropBundle.
        value = ResourceBundle.getBundle("com.ibm.wca.IdResGen.IdResGenIdProperties").getString("dbVendorOS400").trim();
    } catch(Exception e) {
    	value = null;
    }

    if(value != null) {
        return theDBVendorName.equalsIgnoreCase(value);
    }
    return false;
}

/**
 * Return the customizer's DatabaseSpecificFormat.
 */
public String getDatabaseSpecificFormat() {
    // getIdString returns null for a missing key, so new String(...) throws NullPointerException
    // here.
    return new String(getIdString("DatabaseSpecificFormat"));
}

/**
 * obtainConnection creates a JDBC sql.Connection to the database.  If
 * that connection does not already exist, i.e. the internal value of
 * the class member, theConnection, is null, it first sets up the data store
 * properties and then creates the connection.
 */
protected void obtainConnection() throws Exception {

    // setUpJDBCData runs only when no connection exists yet, so customizer values are read once
    // per connection.
    if(getConnection() == null) {
        setUpJDBCData();

        // Missing vendor, driver or URL only logs an error and leaves theConnection null; execute
        // then builds the handler with a null connection.
        if(theDBVendorName == null || theDBDriverName == null || theDBURL == null) {
            new com.ibm.wca.IdResGen.Logging.ErrorMessage(getClass(), "obtainConnection", "DBInfoError",
                                            "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {theCustomizerFile});
        } else {
            try {
// Establish a db connection
                DriverManager.registerDriver((java.sql.Driver) Class.forName(theDBDriverName).newInstance());
                // First try to connect with the cursor hold = false option.
                // If the database does not accept it, fall back to the plain URL.
                try{
                    // The first attempt appends ";cursor hold=false" to the URL plus data source;
                    // any failure is swallowed and the plain URL is tried next, so an error from
                    // the first attempt is never reported.
                    setConnection(DriverManager.getConnection((theDBURL + theDataSource + ";cursor hold=false"),theUserId,thePassword));
                }catch(Exception uslex){
                    setConnection(null);
                }
                if( getConnection() == null){
                    // The connection URL is the customizer's DBURL directly followed by the data
                    // source argument, with no separator added here.
                    setConnection(DriverManager.getConnection((theDBURL + theDataSource),theUserId,thePassword));
                }
            } catch(Exception e) {
                throw e;
            } catch(java.lang.UnsatisfiedLinkError e) {
                e.printStackTrace();
                throw new Exception(e.getMessage());
            }
        }
   }
}

protected void setConnection(Connection inConnection) {
    theConnection = inConnection;
}

public Connection getConnection() {
    return theConnection;
}

public String getUserId() {
    return theUserId;
}

public String getPassword() {
    return thePassword;      
}

public String getDataSource() {
   return theDataSource;
}

public String formatDate(String input) throws Exception {
    return formatTimeStampForTarget(input);
}

/**
* Attempts to convert/format a time/date coming from the original XML
* document into the target format of the customizer. If the conversion
* fails, null is returned.
*/
public String formatTimeStamp(String input) throws Exception {
    return formatTimeStampForTarget(input);
}

/**
* This method determines the proper format of the data being converted and
* then calls formatTimeStampWithMask.
*/
public String formatTimeStampForTarget(String input) throws Exception {
    String formatMask = null;
    String str = null;

    try
    {
      // TargetTimeStampFormat is optional; when it is absent formatMask stays null and the result
      // of the lookup-failure message in str is overwritten below.
      formatMask = new String(getIdString("TargetTimeStampFormat"));
    } catch(MissingResourceException mre) {
// It is not required to include this in the customizer.
        str = mre.getMessage();
    } catch(Exception e) {
        str = e.getMessage();
    }
    str = formatTimeStampWithMask(input,formatMask);
    return str;
}

/**
* Format a date and/or time input field using the given format mask.
* This does not determine that we are running against DB2 or ORACLE.
* If the format fails, return null.
*/
public String formatTimeStampWithMask(String input, String formatMask) throws Exception {
   String output = null;
   TimeStampFormatter formatter = new TimeStampFormatter();

    // An empty input is returned as an empty string without formatting; a null input throws
    // NullPointerException here.
    if(input.equals("")) {
        output = new String(input);
        return output;
    }

    formatter.setOutputFormatMask(formatMask);
    formatter.setInputFormatMasks(getInputTimeStampMasks());
    try {
        // A formatting failure returns null instead of throwing, so callers must check for null.
        output = formatter.format(input);
    } catch(Exception e) {
        output = null;
        e.printStackTrace();
    }
    return output;
}

/**
* getInputTimeStampMasks extracts from the customizer file all known
* formats for the incoming date/time data (keys InputTimeStampFormat.1,
* InputTimeStampFormat.2, ...). The purpose of this method is to build a
* Vector to be used by the formatter's format method.
*/
public Vector getInputTimeStampMasks() {
    String formatMask = null;
    String str = null;
    int count = 0;
    String key = null;
    boolean flag = true;

    // The masks are read once and cached; keys InputTimeStampFormat.1, .2, ... are read until the
    // first missing number, so a gap ends the list.
    if(theInputTimeStampFormats == null) {
        theInputTimeStampFormats = new Vector();
        while(flag == true) {
            count++;
            key = "InputTimeStampFormat." + count;
            try
            {
                if((str = getInputTimeStampFormat(key)) != null) {
                    formatMask = new String(str);
                } else {
                    flag = false;
                    continue;
                }
            } catch(MissingResourceException mre) {
    // If this one does not exist, no more do.
                flag = false;
                formatMask = null;
                continue;
            } catch(Exception e) {
                formatMask = null;
                continue;
            }
    // Lookup was successful. Append to the Vector.
            if(formatMask != null){ 
                theInputTimeStampFormats.addElement(formatMask);
            }
        }
// while-loop has terminated
    }
// Return unconditionally. If this value is cached or not, it is the same.
    return theInputTimeStampFormats;
}
// If the fraction after the last '.' is greater than 999,
// replace it with "000999".
private String truncateMilliSeconds(String osTime){
   // Only the digits after the last '.' are parsed; for example "12.30.45.123456" has 123456 > 999
   // and becomes "12.30.45.000999". Input without a '.' parses the whole string.
   int secs = new Integer(osTime.substring(osTime.lastIndexOf('.')+1)).intValue();
   if(secs > 999)
         osTime = osTime.substring(0,osTime.lastIndexOf('.')+1)+"000"+"999";   
   return osTime;
}
/**
* Return an input time stamp format from the customizer.
* Try to look up a given key in the customizer; returns null if it is missing.
*/
public String getInputTimeStampFormat(String nameOfMessage) {
    String str = null;

    try {
        str = theCustomizerResource.getString(nameOfMessage).trim();
    } catch(Exception e) {
        str = null;
    }
    return str;
}

/**
* Return a customizer-based value.
* Try to look up a given key in the customizer; returns null if it is missing.
*/
public String getIdString(String nameOfMessage) {
    String str = null;

    try {
        str = theCustomizerResource.getString(nameOfMessage).trim();
    } catch(Exception e) {
        str = null;
    }
    return str;
}

/**
 * Evaluate each command line argument by comparing its hashcode to table of known strings.
 * When a match occurs, store the value that should be specified after the argument.
 */
public void validateAndStoreArguments(String[] args) throws Exception {
    int hashCodeOfArg = 0;

    int HCINFILE = theResolverIdResource.getString("Inputfile").trim().hashCode();
    int HCOUTFILE = theResolverIdResource.getString("Outputfile").trim().hashCode();       
    int HCPROPFILE = theResolverIdResource.getString("Propfile").trim().hashCode();
    int HCDB = theResolverIdResource.getString("Database").trim().hashCode();
    int HCDBUSER = theResolverIdResource.getString("DatabaseUser").trim().hashCode();
    int HCDBPW = theResolverIdResource.getString("DatabasePassword").trim().hashCode();
    int HCMETHOD = theResolverIdResource.getString("Method").trim().hashCode();
    int HCUPDTMETHOD = theResolverIdResource.getString("UpdtMethod").trim().hashCode();
    int HCLOADMETHOD = theResolverIdResource.getString("LoadMethod").trim().hashCode();
    int HCMIXEDMETHOD = theResolverIdResource.getString("MixedMethod").trim().hashCode();
	int HCPOOLSIZE = theResolverIdResource.getString("PoolSize").trim().hashCode();
// Identify the customizer passed as an argument (if any)
    int HCCUSTOMIZER = theResolverIdResource.getString("Customizer").trim().hashCode();
    int HCSCHEMA = theResolverIdResource.getString("Schemaname").trim().hashCode();
//The maximum number of unresolved IDs allowed before exiting
    int HCMAXERROR =theResolverIdResource.getString("MaximumError").trim().hashCode(); 

    Vector argumentErrors = new Vector();
    String value = null;
	String resolverProperty = "com.ibm.wca.IdResGen.IdResGenProperties";
	int i = 0;


    thePropBundle  = ResourceBundle.getBundle(resolverProperty);
    // thePropfile defaults to "IdResolveKeys" unless a property file option overrides it.
    thePropfile = "IdResolveKeys";

// Process each argument on the command line.
// Assume there are an even number of arguments. If there is an odd number, the array bounds
// exception ends the reading of arguments.
// But, continue processing to identify other errors if any.
	try {
	  for(i=0;i<args.length;i++) {

	     value = args[i];

		 // Arguments are matched by String hash code only, so any other string with the same hash
		 // as a known option name is taken as that option.
		 hashCodeOfArg = value.hashCode();

	     // Each option consumes the following element through args[++i]; an option given last with
	     // no value throws ArrayIndexOutOfBoundsException, caught below, which ends argument
	     // reading but still runs the required-value checks.
	     if(hashCodeOfArg == HCINFILE) {
	        theInfile = args[++i];
	     } else if(hashCodeOfArg == HCDB) {
	        theDataSource = args[++i];
	     } else if(hashCodeOfArg == HCDBUSER) {
	        theUserId = args[++i];
	     } else if(hashCodeOfArg == HCDBPW) {
	        thePassword = args[++i];
	     } else if(hashCodeOfArg == HCOUTFILE) {
	        theOutfile = args[++i];
	     } else if(hashCodeOfArg == HCPROPFILE) {
	        thePropfile = args[++i];
	     } else if(hashCodeOfArg == HCMETHOD) {
	        // The value after the method option is matched by hash the same way; an unknown value
	        // leaves theRunMode at NOMODE, which fails the "Method needed" check below.
	        hashCodeOfArg = args[++i].hashCode();

	        if(hashCodeOfArg == HCUPDTMETHOD) {
	           theRunMode = UPDATEMODE;
	        } else if(hashCodeOfArg == HCLOADMETHOD) {
	           theRunMode = LOADMODE;
	        } else if(hashCodeOfArg == HCMIXEDMETHOD) {
	           theRunMode = MIXEDMODE;
	        } else {
                theRunMode = NOMODE;
		   }
	    } else if(hashCodeOfArg == HCPOOLSIZE) {
			// A pool size that is not a number, zero or negative falls back to theDefaultPoolSize
			// (50); for example "-5" and "abc" both give 50.
			try {
			   thePoolSize = Integer.parseInt(args[++i]);
			} catch(NumberFormatException nfe) {
			   thePoolSize = theDefaultPoolSize;
			}
			if(thePoolSize <= 0)
			   thePoolSize = theDefaultPoolSize;
	    } else if(hashCodeOfArg == HCCUSTOMIZER) {
	        theCustomizerFile = args[++i];
	    } else if(hashCodeOfArg == HCSCHEMA) {
	        theSchemaName = args[++i];
	    } else if(hashCodeOfArg == HCMAXERROR) {
			// A non-numeric, zero or negative maximum error count becomes 1, so the run stops at
			// the first unresolved ID.
			try {
			   theMaxErrorCount = Integer.parseInt(args[++i]);
			} catch(NumberFormatException nfe) {
			   theMaxErrorCount = 1;
			}
			if(theMaxErrorCount <= 0)
			   theMaxErrorCount = 1;
		}
        else {
           // An unrecognised option aborts immediately with an exception, unlike a missing
           // trailing value, which is only collected.
           new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class,"validateAndStoreArguments","InvalidArguments", resolverProperty, new Object[] {args[i]});
           throw new Exception();
        }

		// By this point i already points at the value, so args[i] is the value just stored, not
		// the option name held in value.
		if(hashCodeOfArg == HCDBPW) {
		   // Never log the password itself.
		   new com.ibm.wca.IdResGen.Logging.InfoMessage(IdResolve.class, "validateAndStoreArguments", "ArgAndValue", resolverProperty, new Object[]{value,"********"});
		} else {
		   new com.ibm.wca.IdResGen.Logging.InfoMessage(IdResolve.class, "validateAndStoreArguments", "ArgAndValue", resolverProperty, new Object[]{value,args[i]});
		}
	  } // end of argument processing for loop
    }catch(ArrayIndexOutOfBoundsException aioobe) {
	  new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class, "validateAndStoreArguments", "ArgAndValue", resolverProperty, new Object[]{value,"(null)"});
      argumentErrors.addElement("No value specified after argument");
    }

// After reading command line arguments, ensure the required values were passed

    if(theRunMode == NOMODE) {
    	new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class,"validateAndStoreArguments","MethodNeeded", resolverProperty);           
        argumentErrors.addElement("Method needed");
    }
    if(theInfile == null) {
    	new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class,"validateAndStoreArguments","InputFileRequired", resolverProperty);           
        argumentErrors.addElement("Need input file specified");
    }
    if(theDataSource == null || theUserId == null || thePassword == null) {
    	new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class,"validateAndStoreArguments","InvalidUserInfo", resolverProperty);           
        argumentErrors.addElement("Invalid onformation");
    }
    if(theInfile == null || theOutfile == null) {
    	new com.ibm.wca.IdResGen.Logging.ErrorMessage(IdResolve.class,"validateAndStoreArguments","InvalidFileInfo", resolverProperty);           
        argumentErrors.addElement("Incorrect file information");
    }
    // All missing-value problems are logged first and then reported together through one
    // exception, so the user sees every error in one run.
    if(argumentErrors.size() > 0) {
        throw new Exception("InvalidArguments");
    }
}

/**
* loadCustomizerResource is used to read a customizer file and interpret its
* contents.  If the customizer does not exist or cannot be read, null is returned.
* If -customizer is not specified, we attempt to use the DB2ConnectionCustomizer.
* Note that this attempt is made after this method is called and is thus unprotected.
*/

private ResourceBundle loadCustomizerResource() {
    ResourceBundle custBundle = null;

// Check for a customizer. If none exists, we will later use the DB2 one.
    if(theCustomizerFile != null) {
// Try with and without an extension of ".properties"
        FileInputStream fileStream = null;
        String str = null;

        // The customizer is looked up first as a file with the given name, then with ".properties"
        // appended, then as a class-path bundle, then as a bundle with the ".properties" suffix
        // removed.
        try {
            fileStream = new FileInputStream(theCustomizerFile);
            str = theCustomizerFile;
        } catch(Exception e) {
            // Not retrieved.
        }
        if(fileStream == null) {
            try {
                fileStream = new FileInputStream(theCustomizerFile + ".properties");
                str = theCustomizerFile + ".properties";
            } catch(Exception e) {
                // Not retrieved.
            }
        }
        if(fileStream != null)
        {
            try {
                custBundle = new PropertyResourceBundle(fileStream);
// But remember the actual name of the customzer file.
                theCustomizerFile = str;
                fileStream.close();
            } catch(Exception e) {
                // Not retrieved.
            }
        }
    }
// If it appears that a customizer was required.
    if(custBundle == null) {
        if(theCustomizerFile != null) {
// Two more attempts.
// First, just view it as a properties bundle already in CLASSPATH
            try {
                 custBundle  = ResourceBundle.getBundle(theCustomizerFile);
            } catch(java.util.MissingResourceException mre) {
                // Not retrieved.
            } catch(Exception e) {
                // Not retrieved.
            }
            if(custBundle == null)
// Display a message that the system can't find it on the path or anwhere
                new com.ibm.wca.IdResGen.Logging.WarnMessage(getClass(), "setUpJDBCData", "DBInfoPropertiesNotFound",
                                        "com.ibm.wca.IdResGen.IdResGenProperties", new Object[] {theCustomizerFile});

// Then, try removing any exension of ".properties"
            if(custBundle == null) {
                int extensionIndex = theCustomizerFile.indexOf(".properties");
                if(extensionIndex != -1) {
                    String partialFile = theCustomizerFile.substring(0,extensionIndex);
                    try {
                        custBundle  = ResourceBundle.getBundle(partialFile);
                        theCustomizerFile = partialFile;
                    } catch(java.util.MissingResourceException mre) {
                        // Not retrieved.
                    } catch(Exception e) {
                    }
                }
            }
        }
    }
    return custBundle;
}

public void idNotResolved() {
  Debug.print("Incrementing UnresolvedIdCount... ");
  theUnresolvedIDCount++;
//When Maximum errors occur shutting down
  if(theUnresolvedIDCount>=theMaxErrorCount){
       theParser.terminate();
  }
}
//This method increases error count for duplicates
public void increaseDupCount(){
     theDuplicateCount++;

}
/**
 * Resets the unresolved ID count so that execute can be run again
 * with a fresh start.
 */
public void resetUnresolveCount()
{
	theUnresolvedIDCount = 0;
}

/**
 * Returns the reference to DefaultHandler 
 */
public DefaultHandler getDefaultHandler()
{
	return theDefaultHandler;
}
}// End of Class
