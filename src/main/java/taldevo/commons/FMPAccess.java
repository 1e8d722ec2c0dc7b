package taldevo.commons;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Properties;

/**
 * Access to a FileMaker Pro database through FileMaker's JDBC driver
 */
public class FMPAccess
{
  private Connection con_=null;

  /**
   * Constructor. Reads the keys dbName, userName, encodedPassword and ip
   * from the properties file at the given path.
   * @param resourceFile The path of the properties file
   */
  public FMPAccess(String resourceFile) throws Throwable
  {
    Properties p=new Properties();
    try(InputStream in=new FileInputStream(resourceFile)) {
      p.load(in);
    }
    connect(p.getProperty("dbName"), p.getProperty("userName"),
        p.getProperty("encodedPassword"), p.getProperty("ip"));
  }

  /**
   * Constructor
   * @param dbName The database name
   * @param userName The user name
   * @param encodedPassword The Base64 encoded password
   * @param ip The host of the FileMaker server
   */
  public FMPAccess(String dbName, String userName, String encodedPassword,
      String ip) throws Throwable
  {
    connect(dbName, userName, encodedPassword, ip);
  }

  /**
   * Open the connection to jdbc:filemaker://ip/dbName
   */
  private void connect(String dbName, String userName, String encodedPassword,
      String ip) throws Throwable
  {
    Class.forName("com.filemaker.jdbc.Driver");
    String password=new String(Base64.getDecoder().decode(encodedPassword),
        "UTF-8");
    con_=DriverManager.getConnection("jdbc:filemaker://"+ip+"/"+dbName,
        userName, password);
  }

  /**
   * Get the database connection
   */
  public Connection getConnection()
  {
    return con_;
  }

  /**
   * Close the connection
   */
  public void closeConnection() throws Throwable
  {
    con_.close();
  }
}
