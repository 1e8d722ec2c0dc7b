// Stand-in for FileMaker's JDBC driver and the FileMaker host, which no registry serves: it hands each
// jdbc:filemaker://HOST/DATABASE connection on to an in-memory H2 database named DATABASE.
package com.filemaker.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A java.sql.Driver for jdbc:filemaker://HOST/DATABASE URLs. As the FileMaker
 * host does for MBCFMP, field names are case-insensitive, statements give
 * scrollable result sets, and the tables of DATABASE are made from the schema
 * resource /DATABASE.sql, when there is one, if they are missing.
 */
public class Driver implements java.sql.Driver
{
  private static final String PREFIX_="jdbc:filemaker://";

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch(SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Connect to the H2 database named after DATABASE, as the given user
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    if(!acceptsURL(url))
      return null;
    String db=url.substring(url.lastIndexOf('/')+1);
    String h2="jdbc:h2:mem:"+db+";CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    if(Driver.class.getResource("/"+db+".sql")!=null)
      h2+=";INIT=RUNSCRIPT FROM 'classpath:/"+db+".sql'";
    Connection con=new org.h2.Driver().connect(h2, info);
    return (Connection)Proxy.newProxyInstance(Driver.class.getClassLoader(),
        new Class<?>[] {Connection.class}, (proxy, m, args) -> {
          String name=m.getName();
          try {
            // Make createStatement() and prepareStatement(sql) scrollable
            if(name.equals("createStatement")&&(args==null))
              return con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                  ResultSet.CONCUR_READ_ONLY);
            if(name.equals("prepareStatement")&&(args.length==1))
              return con.prepareStatement((String)args[0],
                  ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            return m.invoke(con, args);
          } catch(InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  /**
   * True for jdbc:filemaker:// URLs
   */
  public boolean acceptsURL(String url)
  {
    return url.startsWith(PREFIX_);
  }

  /**
   * No properties beyond user and password
   */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  /**
   * Major version
   */
  public int getMajorVersion()
  {
    return 1;
  }

  /**
   * Minor version
   */
  public int getMinorVersion()
  {
    return 0;
  }

  /**
   * Not JDBC compliant
   */
  public boolean jdbcCompliant()
  {
    return false;
  }

  /**
   * No logger
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
