package com.ibm.wca.IdResGen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Test support: in-memory Derby databases built from the example schema, input files under
 * target/, and runs of IdResolve as main starts it.
 */
public class Runs {
    public static final File DIR = new File("target/runs");

    /** Creates database memory:name from example/schema.sql, then runs the extra statements. */
    public static Connection database(String name, String... extra) throws Exception {
        DIR.mkdirs();
        // Each test needs its own name. An existing memory database is reused, and creating its
        // tables again would throw.
        Connection connection = DriverManager.getConnection("jdbc:derby:memory:" + name + ";create=true");
        Statement statement = connection.createStatement();
        // The ij script less its comments and its connect and disconnect lines
        String script = read("example/schema.sql").replaceAll("(?m)^(--|connect |disconnect).*$", "");
        // Splitting on ; assumes that no statement holds a ; inside a literal.
        for (String sql : script.split(";")) {
            if (sql.trim().length() > 0) {
                statement.execute(sql);
            }
        }
        // The extra statements run after the schema, so they can drop or change its tables, as
        // DROP TABLE KEYS does.
        for (String sql : extra) {
            statement.execute(sql);
        }
        return connection;
    }

    /** Writes an input file of these rows under target/runs and returns its path. */
    public static String input(String name, String rows) throws Exception {
        return file(name, "<import>\n" + rows + "\n</import>\n");
    }

    /** Writes a file under target/runs and returns its path. */
    public static String file(String name, String text) throws Exception {
        File file = new File(DIR, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Runs IdResolve on database memory:db with the example customizer plus the extra arguments;
     * returns what it logged.
     */
    public static String run(String db, String... args) throws Exception {
        // -db memory:name matches the database made by database(name).
        String[] common = {"-db", "memory:" + db, "-dbuser", "app", "-dbpwd", "app", "-customizer", "example/Derby"};
        String[] all = new String[common.length + args.length];
        System.arraycopy(common, 0, all, 0, common.length);
        System.arraycopy(args, 0, all, common.length, args.length);
        return log(all);
    }

    /** Runs IdResolve with exactly these arguments; returns what it logged. */
    public static String log(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The Logger prints to System.out, so swapping it captures the log. The finally block
        // restores it even when main throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            IdResolve.main(args);
        } finally {
            System.setOut(out);
        }
        return captured.toString("UTF-8");
    }

    public static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    public static long number(Connection connection, String sql) throws Exception {
        try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
            // Assumes the query returns at least one row; only the first column of the first row
            // is read.
            rs.next();
            return rs.getLong(1);
        }
    }
}
