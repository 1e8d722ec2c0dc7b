/*
 * Tests MBCFMP against a database opened before each test and seeded with two patients, whose
 * identifiers the tests expect to be 1 and 2. The helpers sql and value work on MBCFMP's own
 * connection, so rows they write are seen by MBCFMP and its writes can be read back directly.
 * printed captures standard output so the print methods can be checked by substring. Each test
 * inserts the visits it needs, calls one group of MBCFMP methods, and checks return values,
 * SQLUtil row counts or direct queries.
 */
package taldevo.mbc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import taldevo.commons.SQLUtil;

/**
 * One test a job of MBCFMP, opened from a resource file on the stand-in host;
 * each test has a fresh database
 */
public class MBCFMPTest
{
  /**
   * Replaced before every test by open(), so no test sees another's instance.
   */
  private MBCFMP mbc_=null;

  /**
   * Open the database and add two patients, 1 and 2
   */
  @Before
  public void open() throws Throwable
  {
    mbc_=new MBCFMP("src/test/resources/mbc.properties");
    // Quoted names are needed for fields with spaces. 'O''Brien' puts an apostrophe into the data
    // for the name-matching and printing tests. Patient 2 has a NULL AV45ID.
    sql("INSERT INTO PATIENTS (Surname, \"First Name\", SEX, DOB, \"AIBL Number\", "
        + "AUSTINUR, AV45ID) VALUES ('O''Brien', 'Ann', 'F', DATE '1950-04-01', "
        + "'A12', 'U7', 'AV9'), ('Jones', 'Bob', 'M', DATE '1948-11-30', 'A13', "
        + "'U8', NULL)");
  }

  /**
   * Close the database, which drops it
   */
  @After
  public void close() throws Throwable
  {
    // The H2 in-memory database behind the connection is dropped when its last connection closes,
    // so each test's row identifiers start again from 1.
    mbc_.closeConnection();
  }

  /**
   * Run an SQL update through the connection
   */
  private void sql(String sql) throws Throwable
  {
    mbc_.getConnection().createStatement().executeUpdate(sql);
  }

  /**
   * The first column of the first row of a query
   */
  private String value(String query) throws Throwable
  {
    ResultSet rs=mbc_.getConnection().createStatement().executeQuery(query);
    // Returns null both when there is no row and when the column is null, so assertNull on it
    // cannot tell these apart.
    return rs.next() ? rs.getString(1) : null;
  }

  /**
   * Parse "yyyy-MM-dd HH:mm"
   */
  private static Date date(String s) throws Throwable
  {
    // Parsed in the default time zone. Dates at 00:00 are used where only the day matters.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s);
  }

  /**
   * What a call prints
   */
  private static String printed(ThrowingRunnable job) throws Throwable
  {
    PrintStream out=System.out;
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    // Autoflush makes every println reach the buffer before it is read.
    System.setOut(new PrintStream(bytes, true));
    try {
      job.run();
    } finally {
      // Restoring in finally keeps a failing job from leaving System.out redirected for later
      // tests.
      System.setOut(out);
    }
    return bytes.toString();
  }

  /**
   * Add PET visits of patient 1: 3 on two dates, and one of patient 2
   */
  private void addPETVisits() throws Throwable
  {
    // The tests expect VISIT_NO 1 to 4 in this order: 1 PIB 2020-05-02 10:00, 2 FBB 2019-03-01
    // 09:00, 3 CT 2020-05-02 13:00, and 4 for patient 2.
    sql("INSERT INTO VISITS (IDENTIFIER, Scan_Type, Scan_Date, ScanTime) VALUES "
        + "(1, 'PIB', DATE '2020-05-02', TIME '10:00'), "
        + "(1, 'FBB', DATE '2019-03-01', TIME '09:00'), "
        + "(1, 'CT', DATE '2020-05-02', TIME '13:00'), "
        + "(2, 'PIB', DATE '2018-01-01', TIME '08:00')");
  }

  /** Job 1 */
  @Test
  public void openAndClose() throws Throwable
  {
    assertSame(mbc_.getConnection(), mbc_.getFMPAccess().getConnection());
    // A second MBCFMP on the same database through the four-argument constructor. The count of 2
    // shows that it sees the rows inserted through mbc_.
    MBCFMP other=new MBCFMP("MBC", "mbc", "bWJj", "localhost");
    assertEquals("2", value("SELECT COUNT(*) FROM PATIENTS"));
    other.closeConnection();
    assertTrue(other.getConnection().isClosed());
    // Closing one MBCFMP must leave the other's connection open.
    assertFalse(mbc_.getConnection().isClosed());
    // The password reached the host decoded
    java.sql.DriverManager.getConnection("jdbc:filemaker://localhost/MBC", "mbc",
        "mbc").close();
  }

  /** Job 2 */
  @Test
  public void idFromAIBLID() throws Throwable
  {
    assertEquals("2", mbc_.idFromAIBLID("A13"));
    Exception e=assertThrows(Exception.class, () -> mbc_.idFromAIBLID("A99"));
    assertTrue(e.getMessage().contains("A99"));
    // Once both patients share A12, the lookup must throw rather than pick one.
    sql("UPDATE PATIENTS SET \"AIBL Number\"='A12'");
    assertThrows(Exception.class, () -> mbc_.idFromAIBLID("A12"));
  }

  /** Job 3 */
  @Test
  public void idFromAustinUR() throws Throwable
  {
    assertEquals("1", mbc_.idFromAustinUR("U7"));
    Exception e=assertThrows(Exception.class, () -> mbc_.idFromAustinUR("U9"));
    assertTrue(e.getMessage().contains("U9"));
  }

  /** Job 4 */
  @Test
  public void getAndPrintPatient() throws Throwable
  {
    String out=printed(() -> MBCFMP.printPatient(mbc_.getPatient("1"), null));
    assertTrue(out.contains("Name    = Ann O'Brien"));
    assertTrue(out.contains("DOB     = 1950-04-01"));
    assertTrue(out.contains("AIBL ID      = A12"));
    assertTrue(out.contains("AV45 ID       = AV9"));
    // Patient 1 has no PIB ID, and the expected output has no line for it.
    assertFalse(out.contains("PIB ID"));
  }

  /** Job 5 */
  @Test
  public void findPatient() throws Throwable
  {
    // Names and sex match regardless of case, and the apostrophe in o'brien must not break the
    // query.
    assertEquals("1", mbc_.findPatient("ANN", "o'brien", "f",
        date("1950-04-01 00:00")));
    assertEquals("2", mbc_.findPatient("bob", "Jones", "M",
        date("1948-11-30 00:00")));
    // A birth date one day off gives null, not an exception.
    assertNull(mbc_.findPatient("Bob", "Jones", "M", date("1948-11-29 00:00")));
  }

  /** Job 6 */
  @Test
  public void createPatient() throws Throwable
  {
    // Each call is expected to return 1, the count of rows inserted. The new patients become
    // identifiers 3 and 4.
    assertEquals(1, mbc_.createPatient("Cy", "Lee", "M",
        date("1960-02-03 00:00"), "note", false));
    assertEquals(1, mbc_.createPatient("Di", "Lee", "F",
        date("1961-02-03 00:00"), null, true));
    assertEquals("3", mbc_.findPatient("cy", "lee", "m",
        date("1960-02-03 00:00")));
    assertEquals("note", value("SELECT Notes FROM PATIENTS WHERE IDENTIFIER=3"));
    assertEquals("4", mbc_.findPatient("di", "lee", "f",
        date("1961-02-03 00:00")));
    assertNull(value("SELECT Notes FROM PATIENTS WHERE IDENTIFIER=4"));
  }

  /** Job 7 */
  @Test
  public void getAndPrintPETVisits() throws Throwable
  {
    addPETVisits();
    // For patient 1: no filter gives 3 visits, PIB or FBB gives 2, CT gives 1, and 2020-05-02
    // gives 2 (PIB and CT).
    assertEquals(3, SQLUtil.sizeResultSet(mbc_.getPETVisits("1", null, null)));
    assertEquals(2, SQLUtil.sizeResultSet(mbc_.getPETVisits("1",
        new String[] {"PIB", "FBB"}, null)));
    assertEquals(1, SQLUtil.sizeResultSet(mbc_.getPETVisits("1",
        new String[] {"CT"}, null)));
    assertEquals(2, SQLUtil.sizeResultSet(mbc_.getPETVisits("1", null,
        date("2020-05-02 00:00"))));
    ResultSet rs=mbc_.getPETVisits("1", new String[] {"PIB", "FBB"},
        date("2020-05-02 00:00"));
    // Both filters leave only the PIB visit. getSingleValue would throw on a second row.
    assertEquals("PIB", SQLUtil.getSingleValue(rs, "Scan_Type"));
    String out=printed(() -> MBCFMP.printVisits(mbc_.getPETVisits("1", null,
        null)));
    assertTrue(out.contains("ID/Type/Date=1/FBB/2019-03-01"));
    assertTrue(out.contains("ID/Type/Date=1/CT/2020-05-02"));
    // Patient 2's only visit is dated 2018-01-01, so its absence shows that printing is limited to
    // patient 1.
    assertFalse(out.contains("2018-01-01"));
  }

  /** Job 8 */
  @Test
  public void getMRAnd7TMRVisits() throws Throwable
  {
    sql("INSERT INTO MRIVISITS (IDENTIFIER, MRI_DATE) VALUES (1, DATE '2020-01-01'), "
        + "(1, DATE '2021-01-01'), (2, DATE '2021-01-01')");
    sql("INSERT INTO MRIVISITS7T (IDENTIFIER, MRI_DATE7T) VALUES "
        + "(2, DATE '2020-01-01'), (1, DATE '2021-01-01')");
    // Patient 1 has two MR rows but only one 7T row, so the two tables are queried separately.
    assertEquals(2, SQLUtil.sizeResultSet(mbc_.getMRVisits("1")));
    assertEquals(1, SQLUtil.sizeResultSet(mbc_.get7TMRVisits("1")));
    assertEquals("2021-01-01", SQLUtil.getSingleValue(mbc_.get7TMRVisits("1"),
        "MRI_DATE7T"));
  }

  /** Job 9 */
  @Test
  public void getVisitByIdentifier() throws Throwable
  {
    addPETVisits();
    sql("INSERT INTO MRIVISITS7T (IDENTIFIER, MRI_DATE7T) VALUES "
        + "(2, DATE '2020-01-01'), (2, DATE '2021-01-01')");
    // The suffix matches VISIT_NO, and the prefix must match the patient. 1_PETCT_2 is VISIT_NO 2
    // (FBB), 2_7TMR_2 is the second 7T row, and 2_PETCT_1 finds no row because VISIT_NO 1 belongs
    // to patient 1.
    assertEquals("FBB", SQLUtil.getSingleValue(mbc_.getPETVisit("1_PETCT_2"),
        "Scan_Type"));
    assertEquals("2021-01-01", SQLUtil.getSingleValue(
        mbc_.get7TMRisit("2_7TMR_2"), "MRI_DATE7T"));
    assertEquals(0, SQLUtil.sizeResultSet(mbc_.getPETVisit("2_PETCT_1")));
  }

  /** Job 10 */
  @Test
  public void getDateFirstVisit() throws Throwable
  {
    addPETVisits();
    // A visit with no date must not count as the earliest one. The expected result is the FBB
    // date, 2019-03-01.
    sql("INSERT INTO VISITS (IDENTIFIER, Scan_Type) VALUES (1, 'PIB')");
    assertEquals(date("2019-03-01 00:00"),
        MBCFMP.getDateFirstVisit(mbc_.getPETVisits("1", null, null)));
    // Patient 3 has no visits, so the result is null.
    assertNull(MBCFMP.getDateFirstVisit(mbc_.getPETVisits("3", null, null)));
  }

  /** Job 11 */
  @Test
  public void findVisit() throws Throwable
  {
    addPETVisits();
    // useTime false: the one visit of the day, else none
    assertEquals("1_PETCT_2", mbc_.findPETCTVisit("1", date("2019-03-01 18:00"),
        false, null, false));
    assertNull(mbc_.findPETCTVisit("1", date("2020-05-02 10:00"), false, null,
        false));
    // useTime true: nearest time before, within two hours
    assertEquals("1_PETCT_1", mbc_.findPETCTVisit("1", date("2020-05-02 11:59"),
        true, null, true));
    assertEquals("1_PETCT_3", mbc_.findPETCTVisit("1", date("2020-05-02 13:10"),
        true, null, false));
    // At 12:01 the 10:00 visit is 2h01 earlier and the 13:00 one is later, so the result is null.
    // At 09:50 no visit is earlier.
    assertNull(mbc_.findPETCTVisit("1", date("2020-05-02 12:01"), true, null,
        false));
    assertNull(mbc_.findPETCTVisit("1", date("2020-05-02 09:50"), true, null,
        false));
    // slop: minutes after allowed
    assertEquals("1_PETCT_1", mbc_.findPETCTVisit("1", date("2020-05-02 09:50"),
        true, 15, false));
    sql("INSERT INTO MRIVISITS7T (IDENTIFIER, MRI_DATE7T, MRI_TIME7T) VALUES "
        + "(2, DATE '2020-01-01', TIME '14:00'), (2, DATE '2020-01-01', TIME '16:00')");
    // 14:00 is 1h30 before 15:30, and 16:00 is after it, so 7T row 1 matches.
    assertEquals("2_7TMR_1", mbc_.find7TMRVisit("2", date("2020-01-01 15:30"),
        true, null, false));
  }

  /** Job 12 */
  @Test
  public void create7TVisit() throws Throwable
  {
    assertEquals("2_7TMR_1", mbc_.create7TVisit("2", date("2026-12-17 10:30"),
        "180", "82", true));
    // The second 7T visit for patient 2 gets suffix 2. Its null height and weight stay NULL, as
    // checked below.
    assertEquals("2_7TMR_2", mbc_.create7TVisit("2", date("2026-12-18 08:15"),
        null, null, false));
    assertEquals("10:30:00", value("SELECT MRI_TIME7T FROM MRIVISITS7T "
        + "WHERE VISIT_NO=1"));
    assertEquals("82", value("SELECT \"MRWeight Kg\" FROM MRIVISITS7T "
        + "WHERE \"MRHeight CM\"='180'"));
    assertNull(value("SELECT \"MRHeight CM\" FROM MRIVISITS7T WHERE VISIT_NO=2"));
  }

  /** Job 13 */
  @Test
  public void updatePETCTScanTime() throws Throwable
  {
    addPETVisits();
    // From the expected result, the first call sets ScanTime to 10:45 and the second sets
    // CTstarttime to 10:05 on the same visit.
    assertEquals(1, mbc_.updatePETCTScanTime("1_PETCT_1", "10:45", true, false));
    assertEquals(1, mbc_.updatePETCTScanTime("1_PETCT_1", "10:05", false, true));
    // The legacy form finds the visit by date plus type (CT on 2020-05-02, VISIT_NO 3) or by visit
    // identifier (VISIT_NO 2).
    assertEquals(1, mbc_.updatePETCTScanTimeLegacy("1", date("2020-05-02 00:00"),
        null, "CT", "13:30", true, false));
    assertEquals(1, mbc_.updatePETCTScanTimeLegacy("1", null, "1_PETCT_2",
        "FBB", "09:30", true, false));
    assertEquals("10:45:00 10:05:00", value("SELECT ScanTime || ' ' || "
        + "CTstarttime FROM VISITS WHERE VISIT_NO=1"));
    assertEquals("09:30:00", value("SELECT ScanTime FROM VISITS WHERE VISIT_NO=2"));
    assertEquals("13:30:00", value("SELECT ScanTime FROM VISITS WHERE VISIT_NO=3"));
    assertThrows(Exception.class,
        () -> mbc_.updatePETCTScanTime(null, "10:45", true, false));
    // Neither a date nor a visit identifier is given, so the call must throw.
    assertThrows(Exception.class, () -> mbc_.updatePETCTScanTimeLegacy("1",
        null, null, "CT", "13:30", true, false));
  }

  /** Job 14 */
  @Test
  public void updatePETCTDaRISID() throws Throwable
  {
    addPETVisits();
    assertEquals(1, mbc_.updatePETCTDaRISID("1_PETCT_1", "1.2.3", false));
    assertEquals(1, mbc_.updatePETCTDaRISIDLegacy("1", date("2020-05-02 00:00"),
        null, "CT", "1.2.4", true));
    // LISTAGG skips NULLs, so exactly visits 1 and 3 must hold DaRIS identifiers.
    assertEquals("1.2.3,1.2.4", value("SELECT LISTAGG(DARIS_ID, ',') FROM VISITS"));
  }

  /** Job 15 */
  @Test
  public void updatePETCTDose() throws Throwable
  {
    addPETVisits();
    assertEquals(1, mbc_.updatePETCTDose("1_PETCT_3", "412.5", "DOM", "400",
        "120", "50", false));
    assertEquals(1, mbc_.updatePETCTDoseLegacy("1", date("2019-03-01 00:00"),
        null, "100", "Z DOM", "98.5", "100", "40", true));
    String out=printed(() -> MBCFMP.printVisits(mbc_.getPETVisits("1", null,
        null)));
    // Numeric dose fields are expected to print as decimals, for example 400 prints as 400.0.
    assertTrue(out.contains("CTDoseLengthProductTotal = 412.5\n      "
        + "XRayModulationType = DOM\n      DLP = 400.0\n      kVp = 120.0\n      "
        + "current = 50.0"));
    assertTrue(out.contains("XRayModulationType = Z DOM\n      DLP = 98.5"));
    Exception e=assertThrows(Exception.class, () -> mbc_.updatePETCTDose(
        "1_PETCT_3", "412.5", "DOM", "400", null, "50", false));
    // A null kVp is refused with this exact message.
    assertEquals("kVp is null", e.getMessage());
  }

  /** Job 16 */
  @Test
  public void updateStringInVisit() throws Throwable
  {
    addPETVisits();
    sql("INSERT INTO MRIVISITS (IDENTIFIER, MRI_DATE) VALUES (1, DATE '2020-01-01'), "
        + "(1, DATE '2021-01-01')");
    sql("INSERT INTO MRIVISITS7T (IDENTIFIER, MRI_DATE7T) VALUES "
        + "(2, DATE '2020-01-01'), (2, DATE '2021-01-01')");
    assertEquals(1, mbc_.updateStringInVisit("1_MR_2", "MRI_TIME", "11:00",
        "MR", false));
    // The visit type is matched regardless of case, as with petct.
    assertEquals(1, mbc_.updateStringInVisit("1_PETCT_1", "Scan_Type", "FBB",
        "petct", true));
    assertEquals(1, mbc_.updateStringInVisitLegacy("2", date("2021-01-01 00:00"),
        null, "MRI_Study7T", "Dementia", "7TMR", false));
    assertEquals(1, mbc_.updateStringInVisitLegacy("1", null, "1_PETCT_3",
        "DARIS_ID", "1.9", "PETCT", false));
    assertEquals("11:00:00", value("SELECT MRI_TIME FROM MRIVISITS WHERE VISIT_NO=2"));
    // Only MR visit 2 changes, and visit 1 of the same patient keeps a null time.
    assertNull(value("SELECT MRI_TIME FROM MRIVISITS WHERE VISIT_NO=1"));
    assertEquals("FBB", value("SELECT Scan_Type FROM VISITS WHERE VISIT_NO=1"));
    assertEquals("Dementia", value("SELECT LISTAGG(MRI_Study7T) FROM MRIVISITS7T"));
    assertEquals("1.9", value("SELECT LISTAGG(DARIS_ID) FROM VISITS"));
    // Type CT does not match the MR identifier 1_MR_2, so the call must throw.
    assertThrows(Exception.class, () -> mbc_.updateStringInVisit("1_MR_2",
        "MRI_TIME", "11:00", "CT", false));
  }
}
