/*
 * Opens and reuses one JDBC connection to a SQLite database file, creating the file's folder and
 * running schema.sql when the file does not exist yet. Queries and writes share a single prepared
 * statement field, which loadParameters fills by position from ParameterValue arrays, putting
 * default values in place of nulls. The inTransaction flag, set by start and cleared by end or
 * rollBack, decides the cleanup. Outside a transaction every write closes the connection
 * afterwards and the next call reopens it, while inside one only the statement is closed. A
 * transaction therefore needs an open connection before start and must finish with end or
 * rollBack, both of which close the connection.
 */
package com.sylator.santa.core;

import com.sylator.santa.User;
import com.sylator.santa.ui.Santa;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.sqlite.SQLiteConfig;

public class DataAccess {

    /**
     * Read only by setUpClass; makeConnection consults Santa.isDevelopment instead.
     */
    Boolean isDevelopment = true;
    private User user;
    /**
     * True between a successful start and the next end or rollBack; the write methods read it to
     * choose between closing the statement and closing the whole connection.
     */
    boolean inTransaction = false;
    public String userId;
    /**
     * Zero-length array handed out by getEmptyParameterValues, so statements without placeholders
     * share one instance.
     */
    private ParameterValue[] eParameters = new ParameterValue[0];
    /**
     * Every select and write replaces this, so the cleanup inside a transaction closes only the
     * statement prepared by the latest call.
     */
    private PreparedStatement generalCommand;
    public Connection dbConnect;
    String conStr;

    /**
     * A null connectionString throws NullPointerException at isEmpty; an empty one skips
     * connecting, so the first select or write opens the connection later.
     */
    public DataAccess(String connectionString, String userId) {
        this.userId = userId;
        this.conStr = connectionString;
        if (!connectionString.isEmpty()) {
            this.makeConnection(connectionString);
        }
    }

    public DataAccess() {
        makeConnection();
    }

    /**
     * The stored string does not pick the file: when a connection has to be opened, every branch
     * of makeConnection overwrites conStr with the resolved path.
     */
    public void makeConnection(String connectionString) {
        this.conStr = connectionString;;
        makeConnection();
    }

    /**
     * A missing Firebird driver class escapes as ClassNotFoundException, while failures in the
     * SQLite part are only printed. A connection is opened here only when isDevelopment is true,
     * and it uses exclusive locking instead of the NORMAL synchronous mode set by makeConnection.
     */
    public void setUpClass() throws Exception {
        Class.forName("org.firebirdsql.jdbc.FBDriver");
        try {
            Class.forName("org.sqlite.JDBC");
            SQLiteConfig config = new SQLiteConfig();
            config.setLockingMode(SQLiteConfig.LockingMode.EXCLUSIVE);
            config.setJournalMode(SQLiteConfig.JournalMode.WAL);

            if (isDevelopment) {
                dbConnect = DriverManager.getConnection("jdbc:sqlite:/Users/devuser/NetBeansProjects/YuvendRetail/DB/SANTA.db", config.toProperties());
            }
        } catch (Exception ex) {
            System.out.println("Error from SetupClass" + ex.getMessage()); 
        }
    }

    /**
     * Does nothing while the current connection is open, which lets calls inside a transaction
     * keep using it; after a close it resolves the path again and reconnects.
     */
    public void makeConnection() {
        try {
            if (dbConnect == null || dbConnect.isClosed()) {
                SQLiteConfig config = new SQLiteConfig();
                config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
                config.setJournalMode(SQLiteConfig.JournalMode.WAL);

                // Development builds use a fixed path; otherwise the database is expected in a Db
                // folder next to the jar.
                if (Santa.isDevelopment) {
                    conStr = "jdbc:sqlite:C:\\Users\\devuser\\Documents\\NetBeansProjects\\YuvendRetail\\Db\\SANTA.db";
                } else if (!System.getProperty("os.name").startsWith("Windows")) {//mac and linux runs
                    String s = File.separator;
                    // Plus signs are escaped before decoding because URLDecoder turns a bare '+'
                    // into a space, which would change a path such as "/apps/c++/Santa.jar".
                    String s1 = java.net.URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
                    // Example: "/opt/app/Santa.jar" becomes "/opt/app/Db/SANTA.db"; if the code
                    // does not run from a file named Santa.jar, the path is left unchanged.
                    String pp = s1.replace("Santa.jar", "Db/SANTA.db");
                    // Dropping the first character and prepending the separator leaves Unix paths
                    // as they were, giving "jdbc:sqlite:/opt/app/Db/SANTA.db" for the example
                    // above.
                    conStr = "jdbc:sqlite:" + s + pp.substring(1);
                } else {//window runs
                    String folder = java.net.URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
                    String pp = folder.replace("Santa.jar", "Db/SANTA.db");
                    // Windows URL paths put a slash before the drive letter, so
                    // "/C:/app/Db/SANTA.db" becomes "C:/app/Db/SANTA.db".
                    conStr = "jdbc:sqlite:" + pp.substring(1);
                }
                File dbFile = new File(conStr.substring("jdbc:sqlite:".length()));
                // Checked before connecting because the SQLite driver creates a missing file on
                // connect, after which a new database could no longer be told from an existing
                // one.
                boolean isNew = !dbFile.exists();
                // Creates the Db folder so the driver can create the file inside it.
                dbFile.getAbsoluteFile().getParentFile().mkdirs();
                dbConnect = DriverManager.getConnection(conStr, config.toProperties());
                if (isNew) {
                    createSchema(dbConnect);
                }
                // New connections start in auto-commit, so each statement commits on its own until
                // start turns it off.
                dbConnect.setAutoCommit(true);
            }

        } catch (SQLException ex) {
            // Failures are only logged and dbConnect stays null or closed, so the error shows up
            // at the caller's next use of the connection.
            Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates the tables of a new database from the schema shipped beside this class.
     */
    public static void createSchema(Connection connection) throws SQLException {
        // Loads schema.sql from this class's package on the classpath.
        try (java.io.InputStream in = DataAccess.class.getResourceAsStream("schema.sql");
                Statement statement = connection.createStatement()) {
            // Splits on every semicolon, so no statement in the script may contain one inside a
            // literal or a body; the blank piece after a trailing semicolon is skipped.
            for (String ddl : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split(";")) {
                if (!ddl.isBlank()) {
                    statement.execute(ddl);
                }
            }
        } catch (java.io.IOException ex) {
            // Wraps read failures so callers handle only SQLException.
            throw new SQLException(ex);
        }
    }

    /**
     * Uses the given connection as is; if it is later closed, makeConnection replaces it with one
     * to the resolved file.
     */
    public DataAccess(Connection connection, String userId) {
        this.userId = userId;
        this.dbConnect = connection;
    }

    /**
     * Returns null for empty SQL or after a logged SQLException. The connection and statement stay
     * open whatever the transaction state, and the caller owns closing the ResultSet.
     */
    public ResultSet select(String commandText, ParameterValue[] paras) {

        ResultSet rd = null;
        try {
            if (!commandText.isEmpty()) {
                this.makeConnection();
                generalCommand = dbConnect.prepareStatement(commandText);
                loadParameters(paras);
                rd = generalCommand.executeQuery();
            }
        } catch (SQLException ex) {
            String mgm = ex.getMessage();
            Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, mgm, ex);
        }
        return rd;//do not close this datareader until done with it

    }

    /**
     * Close errors are swallowed here, so callers never actually receive the declared
     * SQLException.
     */
    public void closeConnection() throws SQLException, SQLException {
        try {
            if (this.dbConnect != null) {
                if (!dbConnect.isClosed())
                    this.dbConnect.close();
            }
        } catch (SQLException xp) {
        }
    }

    /**
     * A failed statement closes the connection and is rethrown unchanged; unlike the write
     * methods, this method does not call rollBack.
     */
    public int performTableDDLOperation(String qry) throws Exception {
        int ct = 0;
        Statement statement = null;
        try {
            makeConnection();
            statement = dbConnect.createStatement();
            statement.execute(qry);
        } catch (SQLException xp) {
            closeConnection();
            throw xp;
        } finally {
            // Outside a transaction the connection is closed; inside one only the statement is
            // closed, so later calls keep the open connection.
            if (statement != null) {
                if (!this.inTransaction)
                    this.closeConnection();//when not in transaction
                else
                    statement.close();
            }
        }
        return ct;
    }

    /**
     * Carries out database_dependent data updates operations such as Inserts,
     * Update and Delete operations based on the specified parameters
     *
     * @param qry
     * @param parameters
     * @return Number of affected rows
     * @throws Exception
     */
    public int[] performDbOperationBatch(String qry, List<ParameterValue[]> parameters) throws Exception {
        // Example: three parameter arrays add three batch entries, and executeBatch returns three
        // update counts, one per array in list order.
        int[] ct = {0};
        try {
            makeConnection();
            generalCommand = dbConnect.prepareStatement(qry);
            for (ParameterValue[] parameter : parameters) {
                loadParameters(parameter);
                generalCommand.addBatch();
            }
            ct = generalCommand.executeBatch();
        } catch (Exception xp) {

            // Inside a transaction rollBack also closes the connection and clears inTransaction,
            // so the finally block below then takes the close-connection branch.
            if (this.inTransaction)
                this.rollBack();
            else
                this.closeConnection();
            // Any failure, including a cast error in loadParameters, reaches the caller as
            // BaseConcurrencyException carrying only the original message, not its cause.
            throw new BaseConcurrencyException(xp.getMessage());
        } finally {
            try {
                if (!this.inTransaction)
                    this.closeConnection();
                else
                    generalCommand.close();
            } catch (SQLException ex1) {
                Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex1);
            }

        }
        return ct;
    }

    /**
     * Carries out database_dependent data updates operations such as Inserts,
     * Update and Delete operations based on the specified parameters
     *
     * @param qry
     * @param parameters
     * @return Number of affected rows
     * @throws Exception
     */
    public int performDbOperation(String qry, ParameterValue[] parameters) throws Exception {
        // Returns the raw update count, so zero affected rows is not an error here; the overload
        // with chkConcurency handles that case.
        int ct = 0;
        try {
            makeConnection();
            generalCommand = dbConnect.prepareStatement(qry);
            loadParameters(parameters);
            ct = generalCommand.executeUpdate();
        } catch (SQLException xp) {            
            if (this.inTransaction)
                this.rollBack();
            else
                this.closeConnection();            
           // Only SQLException is converted. Other exceptions from loadParameters, such as a
           // ClassCastException for a mismatched value, pass through unchanged while the finally
           // block still runs.
           throw new BaseConcurrencyException(xp.getMessage());
        } finally {
            try {
                if (!this.inTransaction)
                    this.closeConnection();
                else
                    generalCommand.close();
            } catch (SQLException ex1) {
                Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
        return ct;
    }

    /**
     * Carries out database_dependent data updates operations such as Inserts,
     * Update and Delete operations based on the specified parameters
     *
     * @param qry
     * @param parameters
     * @param chkConcurency
     * @return Number of affected rows
     * @throws Exception
     */
    public int performDbOperation(String qry, ParameterValue[] parameters, boolean chkConcurency) throws Exception {
        int count = 0;
        String message = "Unable to perform data update";
        try {
            this.makeConnection();
            generalCommand = dbConnect.prepareStatement(qry);
            generalCommand.clearParameters();
            loadParameters(parameters);
            count = generalCommand.executeUpdate();
            generalCommand.closeOnCompletion();
        } catch (SQLException xp) {
            if (this.inTransaction)
                this.rollBack();
            else
                this.closeConnection();            
            throw new BaseConcurrencyException(xp.getMessage());
        } finally {
            try {
                if (!this.inTransaction)
                    this.closeConnection();
                else
                    generalCommand.close();
            } catch (SQLException ex1) {
                Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
        // Runs after the finally block, so the connection, or the statement inside a transaction,
        // is already closed and no rollback happens. For example, an UPDATE whose WHERE clause
        // matches no row gives count 0 and throws when chkConcurency is true.
        if (count == 0 && chkConcurency)
            throw new BaseConcurrencyException(message);
        return count;
    }

    /**
     * Binds element i of the array to placeholder i+1, so the array order must match the
     * placeholder order in the SQL.
     */
    private void loadParameters(ParameterValue[] parameters) {

        StringBuilder bld = new StringBuilder();

        try {
            generalCommand.clearParameters();
            for (int i = 0; i < parameters.length; i++) {
                ParameterValue para = parameters[i];

                // Parameters whose name does not contain "dbClone" are always bound, with null
                // replaced by a default: an empty byte array, Date(-1), 0, the current time, or
                // the text "NULL" for VARCHAR and CHAR.
                if (!para.getParameterName().contains("dbClone")) {

                    switch (para.getDataType()) {
                        case BINARY:
                            generalCommand.setBytes(i + 1, isNull(JDBCType.BINARY, para.getValue()) ? new byte[0] : (byte[]) para.getValue());
                            break;
                        case DATE:
                            generalCommand.setDate(i + 1, isNull(JDBCType.DATE, para.getValue()) ? new Date(-1) : (Date) para.getValue());
                            break;
                        case INTEGER:
                            generalCommand.setInt(i + 1, isNull(JDBCType.INTEGER, para.getValue()) ? 0 : (Integer) para.getValue());
                            break;
                        case VARCHAR:
                            // JDBCType.NULL.toString() returns the enum name, so a null VARCHAR is
                            // stored as the four-letter string NULL, not as SQL NULL.
                            generalCommand.setString(i + 1, isNull(JDBCType.VARCHAR, para.getValue()) ? JDBCType.NULL.toString() : (String) para.getValue());
                            break;
                        case TIMESTAMP:
                            generalCommand.setTimestamp(i + 1, isNull(JDBCType.TIMESTAMP, para.getValue()) ? new java.sql.Timestamp(new java.util.Date().getTime()) : (java.sql.Timestamp) para.getValue());
                            break;
                        case CHAR:
                            // CHAR values must be Boolean and are stored as "1" or "0".
                            generalCommand.setString(i + 1, isNull(JDBCType.CHAR, para.getValue()) ? JDBCType.NULL.toString() : (boolean) para.getValue() ? "1" : "0");
                            break;
                        case DOUBLE:
                            generalCommand.setDouble(i + 1, isNull(JDBCType.DOUBLE, para.getValue()) ? 0.0d : (double) para.getValue());
                            break;
                        case FLOAT:
                            generalCommand.setFloat(i + 1, isNull(JDBCType.FLOAT, para.getValue()) ? 0.0f : (Float) para.getValue());
                            break;
                    }
                } else if (!isNull(para.getDataType(), para.getValue())) {
                    bld.append(para.toString());
                    switch (para.getDataType()) {
                        case BINARY:
                            generalCommand.setBytes(i + 1, (byte[]) (isNull(JDBCType.BINARY, para.getValue()) ? new byte[0] : para.getValue()));
                            break;
                        case DATE:
                            generalCommand.setDate(i + 1, isNull(JDBCType.DATE, para.getValue()) ? new Date(-1) : (Date) para.getValue());
                            break;
                        case INTEGER:
                            generalCommand.setInt(i + 1, isNull(JDBCType.INTEGER, para.getValue()) ? 0 : (Integer) para.getValue());
                            break;
                        case VARCHAR:
                            generalCommand.setString(i + 1, isNull(JDBCType.VARCHAR, para.getValue()) ? null : (String) para.getValue());
                            break;
                        case TIMESTAMP:
                            generalCommand.setTimestamp(i + 1, isNull(JDBCType.TIMESTAMP, para.getValue()) ? new java.sql.Timestamp(new java.util.Date().getTime()) : (java.sql.Timestamp) para.getValue());
                            break;
                        case CHAR:
                            generalCommand.setString(i + 1, isNull(JDBCType.CHAR, para.getValue()) ? null : (boolean) para.getValue() ? "1" : "0");
                            break;
                        case DOUBLE:
                            generalCommand.setDouble(i + 1, isNull(JDBCType.DOUBLE, para.getValue()) ? 0.0d : (double) para.getValue());
                            break;
                        case FLOAT:
                            generalCommand.setFloat(i + 1, isNull(JDBCType.DOUBLE, para.getValue()) ? 0.0f : (Float) para.getValue());
                            break;
                    }
                }
            }

        } catch (SQLException e) {
            String z = e.getMessage();
            Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, z, e);
            // A closed statement makes the following execute fail instead of running with
            // missing parameters.
            try {
                generalCommand.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Always ends with inTransaction false and the connection closed, whether or not the rollback
     * succeeds; the next call reopens a connection in auto-commit mode.
     */
    public void rollBack() {

        try {
            dbConnect.rollback();
            if (dbConnect.getAutoCommit()) {
                dbConnect.setAutoCommit(true);
                this.inTransaction = false;
            }
        } catch (Exception xp) {
            this.inTransaction = false;
            try {
                this.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            this.inTransaction = false;            
            try {
                this.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Commits, then always clears inTransaction and closes the connection; a failed commit closes
     * the connection and is not rethrown.
     */
    public void end() {
        try {
            dbConnect.commit();
            dbConnect.setAutoCommit(true);//turn on autocomit mode
            this.inTransaction = false;
        } catch (Exception s) {
            try {
                dbConnect.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            this.inTransaction = false;
            try {
                this.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(DataAccess.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Maps a type name to a default value: null for strings, for null input and for unknown names,
     * an empty byte array, false, 0.0d, 0.0f or Date(-1). Every integer name returns the int
     * literal 0 boxed as Integer, so getNull("long") gives Integer 0 rather than a Long.
     */
    public Object getNull(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "string"://fall through
            case "String":
                return null;
            case "Byte[]"://fall through
            case "byte[]":
                return new byte[0];
            case "Boolean"://fall through
            case "boolean"://fall through
            case "bool"://fall through
            case "Bool":
                return false;
            case "int"://fall through
            case "Int32":
                return 0;
            case "double"://fall through
            case "Double":
                return 0.0d;
            case "float"://fall through
            case "Float":
                return 0.0f;
            case "Int16"://fall through
            case "short":
                return 0;
            case "byte"://fall through
            case "SByte"://fall through
            case "Byte"://fall through
            case "sbyte":
                return 0;
            case "Int64"://fall through
            case "long":
                return 0;
            case "uint"://fall through
            case "UInt32":
                return 0;
            case "ushort"://fall through
            case "UInt16":
                return 0;
            case "ulong"://fall through
            case "UInt64":
                return 0;
            case "Date":
                return new Date(-1);
            default:
                return null;
        }
    }

    /**
     * DATE, BINARY, VARCHAR, INTEGER, DOUBLE, FLOAT and CHAR can report null. Every other type
     * returns false even for a null value.
     */
    public boolean isNull(JDBCType type, Object value) {
        switch (type) {
            case DATE:
                if (value == null) {
                    return true;
                }
                break;
            case DOUBLE:
                return value == null;
            case BINARY:
                // An empty byte array also counts as null, so a dbClone BINARY parameter with zero
                // bytes is not bound.
                if (value == null || (value.getClass() == byte[].class && ((byte[]) value).length == 0)) {
                    return true;
                }
                break;
            case VARCHAR:
                if (value == null || ((value != null) && (value == null || value.toString() == "%%"))) {
                    return true;
                }
                break;
            case INTEGER:
                return value == null;
            case CHAR:
                return value == null;
            case FLOAT:
                return value == null;
        }
        return false;
    }

    /**
     * Acts only when auto-commit is on, so a second start leaves the running transaction as it is.
     * A write outside a transaction closes the connection, and getAutoCommit then fails; the error
     * is ignored and inTransaction stays false, so call makeConnection before start.
     */
    public void start() {
        try {
            if (this.dbConnect.getAutoCommit()) {
                this.dbConnect.setAutoCommit(false);
                this.inTransaction = true;
            }
        } catch (Exception d) {            
        } 
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ParameterValue[] getEmptyParameterValues() {
        return eParameters;
    }
}
