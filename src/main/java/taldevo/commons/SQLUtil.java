package taldevo.commons;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * ResultSet and SQL string helpers. Each method that reads a ResultSet
 * rewinds it first.
 */
public class SQLUtil
{
  /**
   * Print the column names of a ResultSet
   */
  public static void printColumnNames(ResultSet rs) throws Throwable
  {
    ResultSetMetaData md=rs.getMetaData();
    for(int i=1; i<=md.getColumnCount(); i++)
      System.out.println("   Column "+i+" = "+md.getColumnName(i));
  }

  /**
   * Print one column of each row
   * @param column The column name
   */
  public static void listResultSet(ResultSet rs, String column)
      throws Throwable
  {
    rs.beforeFirst();
    while(rs.next())
      System.out.println("   "+column+" = "+rs.getString(column));
  }

  /**
   * Get the value of a column in the one row of a ResultSet
   * @param column The column name
   * @return The value, or null if there is no row
   */
  public static String getSingleValue(ResultSet rs, String column)
      throws Throwable
  {
    rs.beforeFirst();
    if(!rs.next())
      return null;
    String value=rs.getString(column);
    if(rs.next())
      throw new Exception("More than one row has a '"+column+"'");
    return value;
  }

  /**
   * Count the rows of a ResultSet
   */
  public static int sizeResultSet(ResultSet rs) throws Throwable
  {
    rs.beforeFirst();
    int n=0;
    while(rs.next())
      n++;
    return n;
  }

  /**
   * Make an SQL string literal
   * @param s The string
   * @param lowerCase If true, lower-case the string
   */
  public static String makeString(String s, boolean lowerCase)
  {
    if(lowerCase)
      s=s.toLowerCase();
    return "'"+s.replace("'", "''")+"'";
  }

  /**
   * Make the fragment field=value of a SET clause
   * @param isNumber If false, the value is made an SQL string literal
   */
  public static String addSetClauseFragment(String field, String value,
      boolean isNumber)
  {
    if(isNumber)
      return field+"="+value;
    return field+"="+makeString(value, false);
  }
}
