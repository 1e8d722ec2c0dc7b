package taldevo.mbc;

import java.text.SimpleDateFormat;
import java.sql.ResultSet;

/**
 * The README's example: a caller of MBCFMP
 */
public class Example
{
  /**
   * Open the database from the resource file, create two patients, find one,
   * create a 7T MR visit for it, and print the patient and the visit identifier
   */
  public static void main(String[] args) throws Throwable
  {
    MBCFMP mbc=new MBCFMP("src/test/resources/mbc.properties");
    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
    mbc.createPatient("Ann", "Smith", "F", sdf.parse("1950-04-01 00:00"),
        null, false);
    mbc.createPatient("Bob", "Jones", "M", sdf.parse("1948-11-30 00:00"),
        "Referred by clinic", false);
    String id=mbc.findPatient("bob", "JONES", "m",
        sdf.parse("1948-11-30 00:00"));
    String visitID=mbc.create7TVisit(id, sdf.parse("2026-12-17 10:30"), "180",
        "82", false);
    ResultSet patient=mbc.getPatient(id);
    MBCFMP.printPatient(patient, null);
    System.out.println("      7T MR visit = "+visitID);
    mbc.closeConnection();
  }
}
