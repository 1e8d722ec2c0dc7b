package taldevo.mbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import taldevo.commons.DateUtil;
import taldevo.commons.FMPAccess;
import taldevo.commons.SQLUtil;

/**
 * An interface to the MBC FMP database
 */
public class MBCFMP
{
  private FMPAccess fmp_=null;

  private Connection con_=null;

  /**
   * Constructor
   */
  public MBCFMP(String resourceFile) throws Throwable
  {
    fmp_=new FMPAccess(resourceFile);

    con_=fmp_.getConnection();
  }

  /**
   * Constructor
   */
  public MBCFMP(String dbName, String userName, String encodedPassword,
      String ip) throws Throwable
  {
    fmp_=new FMPAccess(dbName, userName, encodedPassword, ip);

    con_=fmp_.getConnection();
  }

  /**
   * Close the connection 
   */
  public void closeConnection() throws Throwable
  {
    fmp_.closeConnection();
  }

  /**
   * Get the database connection
   */
  public Connection getConnection()
  {
    return con_;
  }

  /**
   * Get the FMPAccess object
   */
  public FMPAccess getFMPAccess()
  {
    return fmp_;
  }

  /**
   * Prepare a statement and bind the given values in order
   */
  private PreparedStatement prepare(String sql, String... values)
      throws SQLException
  {
    PreparedStatement ps=con_.prepareStatement(sql);
    for(int i=0; i<values.length; i++)
      ps.setString(i+1, values[i]);
    return ps;
  }

  /**
   * Get primary ID from AIBL ID
   * @param aiblID The AIBL ID
   */
  public String idFromAIBLID(String aiblID) throws Throwable
  {
    String idStr="\"AIBL Number\"=?";
    String query="SELECT IDENTIFIER FROM PATIENTS WHERE "+idStr;
    System.out.println("Query="+query);
    ResultSet rs=prepare(query, aiblID).executeQuery();
    if(rs==null)
      throw new Exception("Empty query result; could not find 'IDENTIFIER' for "
          + "AIBL ID "+aiblID);

    SQLUtil.printColumnNames(rs);
    SQLUtil.listResultSet(rs, "IDENTIFIER");
    String id=SQLUtil.getSingleValue(rs, "IDENTIFIER");
    if(id==null)
      throw new Exception("Could not find 'IDENTIFIER' for AIBL ID "+aiblID);
    return id;
  }

  /**
   * Get primary ID from Austin UR
   * @param austinUR The Austin UR
   */
  public String idFromAustinUR(String austinUR) throws Throwable
  {
    String idStr="AUSTINUR=?";
    String query="SELECT IDENTIFIER FROM PATIENTS WHERE "+idStr;
    ResultSet rs=prepare(query, austinUR).executeQuery();
    if(rs==null)
      throw new Exception("Empty query result; could not find 'IDENTIFIER' for "
          + "Austin UR "+austinUR);
    String id=SQLUtil.getSingleValue(rs, "IDENTIFIER");
    if(id==null)
      throw new Exception("Could not find 'IDENTIFIER' for Austin UR "+austinUR);
    return id;
  }

  /**
   * Get ResultSet wrapping all PET visits for patient.
   * If date is not null, then find visit for that date only.
   * If scanTypes is not null, then find visits only of the given types.
   * @param id The patient primary ID.
   * @param scanTypes Optional. Get only these instances of scan types
   * @param date Optional. Get only visit on this date
   */  
  public ResultSet getPETVisits(String id, String [] scanTypes, Date date) throws Throwable
  {
    ResultSet rs=null;
    List<String> params=new ArrayList<String>();

    String query="SELECT * FROM VISITS WHERE IDENTIFIER=?";
    params.add(id);

    // Add a selection clause for visits of these scan types only
    if(scanTypes!=null) {
      // Add the initial clause
      query +=" AND (Scan_Type=?";
      params.add(scanTypes[0]);
      // Add more clauses if needed
      int n=scanTypes.length;
      if(n>1) {
        for(int i=1; i<n; i++) {
          query +=" OR Scan_Type=?";
          params.add(scanTypes[i]);
        }
      }
      query +=")";
    }

    // Add a selection clause for visits at this date only
    if(date!=null) {
      String date2=DateUtil.formatDate(date, 1);
      String dateStr="Scan_Date='"+date2+"'";
      query +=" AND "+dateStr;
    }

    rs=prepare(query, params.toArray(new String[0])).executeQuery();

    if(rs==null)
      throw new Exception("Failed to find any MBC visits for subject with "
          + "primary identifier = '"+id+"'");

    return rs;
  }

  /**
   * Get ResultSet wrapping single PET visit with specified visit identifier
   * @param visitID The PET visit identifier
   */
  public ResultSet getPETVisit(String visitID) throws Throwable
  {
    return getVisit(visitID, "PETCT");
  }

  /**
   * Get ResultSet wrapping single 7T MR visit with specified visit identifier
   * @param visitID The 7T visit identifier
   */
  public ResultSet get7TMRisit(String visitID) throws Throwable
  {
    return getVisit(visitID, "7TMR");
  }

  /**
   * Get ResultSet wrapping single visit with specified visit identifier.
   * @param visitID The visit identifier
   * @param type The visit type e.g., PETCT, 7TMR, MR
   */
  private ResultSet getVisit(String visitID, String type) throws Throwable
  {
    ResultSet rs=null;

    String query=null;
    if(type.equals("PETCT")) {
      query="SELECT * FROM VISITS WHERE "
          + "PETCT_VISIT_IDENTIFIER_CALC=?";
    } else if(type.equals("7TMR")) {
      query="SELECT * FROM MRIVISITS7T WHERE "
          + "MRI7T_VISIT_IDENTIFIER_CALC=?";
    } else if(type.equals("MR")) {
      query="SELECT * FROM MRIVISITS WHERE "
          + "MRI_VISIT_IDENTIFIER_CALC=?";
    } else {
      throw new Exception("Not implemented for type='"+type+"'");
    }
    rs=prepare(query, visitID).executeQuery();

    if(rs==null)
      throw new Exception("Failed to find any MBC '"+type
          + "' visits with identifier = '"+visitID+"'");

    return rs;
  }

  /**
   * Get ResultSet wrapping all MRIVISITS instances for patient.
   * @param id The patient primary id.
   */  
  public ResultSet getMRVisits(String id) throws Throwable
  {
    ResultSet rs=null;

    rs=prepare("SELECT * FROM MRIVISITS WHERE IDENTIFIER=?", id).executeQuery();

    if(rs==null)
      throw new Exception("Failed to find any visits for subject with "
          + "primary identifier = '"+id+"'");

    return rs;
  }

  /**
   * Get ResultSet wrapping all PATIENTS instances for patient.
   * @param id The patient primary id.
   */  
  public ResultSet getPatient(String id) throws Throwable
  {
    ResultSet rs=prepare("SELECT * FROM PATIENTS WHERE IDENTIFIER=?", id)
        .executeQuery();

    if(rs==null)
      throw new Exception("Failed to find a PATIENTS table for subject "
          + "with primary identifier = '"+id+"'");

    return rs;
  }

  /**
   * Get date of the first visit.
   * @return The Date of the first visit, or null if no visit has a Scan_Date
   */
  public static Date getDateFirstVisit(ResultSet visits) throws Throwable
  {
    Date date=null;
    visits.beforeFirst();
    int i=0;
    while(visits.next()) {
      i++;
      String sdate=visits.getString("Scan_Date");
      if(sdate!=null) {
        Date date2=DateUtil.convertToDateFromPattern(sdate, "yyyy-MM-dd");
        if(date==null) {
          date=date2;
        } else {
          // If this data earlier then date of first visit
          if(date2.compareTo(date)<0)
            date=date2;
        }
      } else {
        System.out.println("   *** Warning: visit '"+i+"' has null Scan_Date");
      }
    }

    return date;
  }

  /**
   * Find the patient that matches given strings. 
   * @param firstName First name
   * @param dob Date of birth
   * @param sex
   * @param lastName
   * @return ID field of the match or null if none match
   */
  public String findPatient(String firstName, String lastName, String sex,
      Date dob) throws Throwable
  {
    String dob2=DateUtil.formatDate(dob, 1);
    String dobStr="DOB="+SQLUtil.makeString(dob2, false);
    String sexStr="LOWER(sex)="+SQLUtil.makeString(sex, true);
    String firstStr="LOWER(\"FIRST NAME\")="+SQLUtil.makeString(firstName, true);
    String lastStr="LOWER(SURNAME)="+SQLUtil.makeString(lastName, true);
    String query="SELECT IDENTIFIER FROM PATIENTS WHERE "+dobStr+" AND "
        + sexStr+" AND "+lastStr+" AND "+firstStr;
    try(Statement s=con_.createStatement()) {
      ResultSet rs=s.executeQuery(query);
      return SQLUtil.getSingleValue(rs, "IDENTIFIER");
    }
  }

  /**
   * Create a new patient in Patients database.
   * Use this AFTER findPatient() to ensure patient does not already exist.
   */
  public int createPatient(String firstName, String lastName, String gender,
      Date dob, String notes, Boolean dbg) throws Throwable
  {
    String dobStr=DateUtil.formatDate(dob, 3);
    // Note id is NOT set. The id field is generated automatically
    String insertClause="INSERT INTO PATIENTS (Surname, \"First Name\", "
        + "SEX, DOB";
    if(notes!=null)
      insertClause +=", Notes";
    insertClause +=")";
    List<String> params=new ArrayList<String>();
    String valuesClause="VALUES (?, ?, ?, DATE '"+dobStr+"'";
    params.add(lastName);
    params.add(firstName);
    params.add(gender);
    if(notes!=null) {
      valuesClause +=", ?";
      params.add(notes);
    }

    valuesClause +=")";

    String t=insertClause+" "+valuesClause;

    if(dbg)
      System.out.println("   insert PATIENTS entry clause = "+t);

    try(PreparedStatement ps=prepare(t, params.toArray(new String[0]))) {
      return ps.executeUpdate();
    }
  }

  /**
   * Create a new 7T MR visit for the given patient.
   * Use this AFTER find7TMRVisit().
   * @return The identifier of the new visit, or null if it cannot be found
   */
  public String create7TVisit(String id, Date date, String height,
      String weight, Boolean dbg) throws Throwable
  {
    String insertClause="INSERT INTO MRIVISITS7T (Identifier, MRI_DATE7T, MRI_TIME7T, bookingcreator7T, MRI_Study7T, time_to_arrive_for_mri_7T";
    if(height!=null)
      insertClause+=", \"MRHeight CM\"";
    if(weight!=null)
      insertClause+=", \"MRWeight Kg\"";
    insertClause+=")";

    String dateStr=DateUtil.formatDate(date, 3);
    String timeStr="";  // HH:MM
    try {
      SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
      timeStr=sdf.format(date);
    } catch(Throwable e) {
    }

    List<String> params=new ArrayList<String>();
    String valuesClause="VALUES (?, DATE '"+dateStr+"', TIME '"+timeStr
        +"', 'admin', 'Other', TIME '09:00:00'";
    params.add(id);

    if(height!=null) {
      valuesClause+=", ?";
      params.add(height);
    }
    if(weight!=null) {
      valuesClause+=", ?";
      params.add(weight);
    }
    valuesClause+=")";

    String t=insertClause+" "+valuesClause;
    if(dbg) {
      System.out.println("   insert MRIVISITS7T entry clause = "+t);
    }

    try(PreparedStatement ps=prepare(t, params.toArray(new String[0]))) {
      ps.executeUpdate();
    }
    return find7TMRVisit(id, date, true, null, dbg);
  }

  /**
   * @return The visit identifier, or null if no match
   */
  public String find7TMRVisit(String id, Date date, Boolean useTime,
      Integer slop, Boolean dbg) throws Throwable
  {
    return findVisit(id, date, "7TMR", useTime, slop, dbg);
  }

  /**
   * @return The visit identifier, or null if no match
   */
  public String findPETCTVisit(String id, Date date, Boolean useTime,
      Integer slop, Boolean dbg) throws Throwable
  {
    return findVisit(id, date, "PETCT", useTime, slop, dbg);
  }

  /**
   * @param useTime If true, picks the visit on that day whose time is closest
   * to the time of the given date, at most two hours before it.
   * If false, the day must have exactly one visit.
   * @param slop Minutes a visit may lie after the given time and still match.
   * @param type One of 'PETCT', '7TMR' or 'MR'
   * @return The visit identifier, or null if no match
   */
  private String findVisit(String id, Date date, String type, Boolean useTime,
      Integer slop, Boolean dbg) throws Throwable
  {
    String tableName=null;
    String dateName=null;
    String timeName=null;
    String idName=null;
    if(type.equals("PETCT")) {
      tableName="VISITS";
      dateName="Scan_Date";
      timeName="ScanTime";
      idName="PETCT_VISIT_IDENTIFIER_CALC";
    } else if(type.equals("7TMR")) {
      tableName="MRIVISITS7T";
      dateName="MRI_DATE7T";
      timeName="MRI_TIME7T";
      idName="MRI7T_VISIT_IDENTIFIER_CALC";
    } else if(type.equals("MR")) {
      tableName="MRIVISITS";
      dateName="MRI_DATE";
      timeName="MRI_TIME";
      idName="MRI_VISIT_IDENTIFIER_CALC";
    } else {
      throw new Exception("Not implemented for type='"+type+"'");
    }

    String dateStr=DateUtil.formatDate(date, 3);
    String selectClause="SELECT * FROM "+tableName+" WHERE IDENTIFIER=?"
        +" AND "+dateName+"=DATE '"+dateStr+"'";
    if(dbg)
      System.out.println("select clause = "+selectClause+"");
    ResultSet rs=prepare(selectClause, id).executeQuery();

    // No result
    if(rs==null)
      return null;

    // Print all times
    if(dbg) {
      SQLUtil.listResultSet(rs, dateName);
      SQLUtil.listResultSet(rs, timeName);
    }

    int nVisits=SQLUtil.sizeResultSet(rs);

    // Not interested in times, just return if we have one match only
    if(!useTime) {
      if(nVisits==1) {
        return SQLUtil.getSingleValue(rs, idName);
      } else {
        return null;
      }
    }

    String timeStr=DateUtil.formatDate(date, 4);
    Integer timeMin=minutes(timeStr);
    if(dbg) {
      System.out.println("Time from data date : "+timeStr);
      System.out.println("Time from data date in minutes : "+timeMin);
    }

    rs.beforeFirst();

    Integer diffMin=100000;
    String bestVisitID=null;
    Integer bestDiff=null;
    if(slop==null)
      slop=0;
    if(slop>0)
      slop=-slop;

    while(rs.next()) {
      String t=rs.getString(timeName);
      String visitID=rs.getString(idName);
      // Ignore nulls - treat as spurious entries
      if((t!=null)&&(visitID!=null)) {
        if(dbg)
          System.out.println("FMP Visit time : "+t);
        Integer visitTimeMin=minutes(t);
        if(dbg)
          System.out.println("FMP Visit time in minutes : "+visitTimeMin);
        Integer diff=timeMin-visitTimeMin;
        // Only interested in finding times different then given date less some
        // "slop" (diff can be negative)
        if((diff>=slop)&&(diff<diffMin)) {
          bestVisitID=visitID;
          bestDiff=diff;
          diffMin=diff;
        }
      }
    }
    // Accept the best match only if it is within two hours
    if((bestDiff!=null)&&(bestDiff<=120))
      return bestVisitID;
    else
      return null;
  }

  /**
   * Get the number of minutes in a time string
   * @param timeStr Format must be H:m, like "1:11"
   * @return The int number of minutes
   */
  private Integer minutes(String timeStr) throws Throwable
  {
    String []parts=timeStr.split(":");

    Integer hh=Integer.parseInt(parts[0]);
    Integer mm=Integer.parseInt(parts[1]);

    return (hh*60)+mm;
  }

  /**
   * Get ResultSet wrapping all MRIVISITS7T instances for patient.
   * @param id The patient primary id.
   */  
  public ResultSet get7TMRVisits(String id) throws Throwable
  {
    ResultSet rs=null;

    rs=prepare("SELECT * FROM MRIVISITS7T WHERE IDENTIFIER=?", id)
        .executeQuery();

    if(rs==null)
      throw new Exception("Failed to find any visits for subject with primary "
          + "identifier = '"+id+"'");

    return rs;
  }

  /**
   * Update the scan time in a particular row of the table, where
   * row is deefined by patient id, visit type, and visit date.
   * PLease use the version that accepts a unique PETCT
   * visit identifier - more rebust.
   * @param patientID The ID of the patient 
   * @param date The date. Can be null if visitID is not null.
   * @param visitID The visitID field. Used instead of date. Can be null if date is not null.
   * @param scanType The scan type
   * @param scanTime The new value of the scan time (with ':').
   * @param isPET If true update for the PET entry, else CT entry
   * @param dbg. Debugging flag.
   */
  public int updatePETCTScanTimeLegacy(String patientID, Date date, String visitID,
      String scanType, String scanTime, Boolean isPET, Boolean dbg) throws Throwable
  {
    // Sanity check
    if(patientID==null)
      throw new Exception("The patient id cannot be null");
    if((visitID==null)&&(date==null))
      throw new Exception("One of date or visitID must be given");

    String scanTimeField="ScanTime";
    if(!isPET)
      scanTimeField="CTstarttime";

    String updateClause="UPDATE VISITS";
    List<String> params=new ArrayList<String>();

    String setClause=" SET ";
    setClause+=scanTimeField+"=?";
    params.add(scanTime);

    String whereClause=" WHERE IDENTIFIER=? AND Scan_Type=?";
    params.add(patientID);
    params.add(scanType);

    if(visitID!=null) {
      // If we have the visitID then we don't need the datex
      whereClause+=" AND PETCT_VISIT_IDENTIFIER_CALC=?";
      params.add(visitID);
    } else if(date!=null) {
      String date2=DateUtil.formatDate(date, 1);
      String dateStr="Scan_Date='"+date2+"'";
      whereClause +=" AND "+dateStr;
    }

    String t=updateClause+setClause+whereClause;
    if(dbg)
      System.out.println("   MBCFMP:updateScanTime update clause :\n"+t);

    try(PreparedStatement ps=prepare(t, params.toArray(new String[0]))) {
      return ps.executeUpdate();
    }
  }

  /**
   * Update the scan time in a particular row of the table, where
   * row is defined by the unique PETCT visit identifier.
   * @param visitID The unique PETCT visit identifier
   * @param scanTime The new value of the scan time (with ':').
   * @param isPET If true update for the PET entry, else CT entry
   * @param dbg. Debugging flag.
   */
  public int updatePETCTScanTime(String visitID, String scanTime, Boolean isPET,
      Boolean dbg) throws Throwable
  {
    // Sanity check
    if((visitID==null))
      throw new Exception("You must suppy the visitID");

    String scanTimeField="ScanTime";
    if(!isPET)
      scanTimeField="CTstarttime";

    String updateClause="UPDATE VISITS";

    String setClause=" SET ";
    setClause+=scanTimeField+"=?";

    String whereClause=" WHERE PETCT_VISIT_IDENTIFIER_CALC=?";

    String t=updateClause+setClause+whereClause;
    if(dbg)
      System.out.println("   MBCFMP:updateScanTime update clause :\n"+t);

    try(PreparedStatement ps=prepare(t, scanTime, visitID)) {
      return ps.executeUpdate();
    }
  }
  
  /**
   * Please use updatePETCTDaRISID that accepts a
   * unique visit identifier.
   */
  public int updatePETCTDaRISIDLegacy(String patientID, Date date, String visitID, String scanType,
      String DaRISID, Boolean dbg) throws Throwable
  {
    // Sanity check
    if(patientID==null)
      throw new Exception("The patient id cannot be null");
    if((visitID==null)&&(date==null))
      throw new Exception("One of date or visitID must be given");

    String updateClause="UPDATE VISITS";
    List<String> params=new ArrayList<String>();

    String setClause=" SET ";
    setClause+="DARIS_ID=?";
    params.add(DaRISID);

    String whereClause=" WHERE IDENTIFIER=? AND Scan_Type=?";
    params.add(patientID);
    params.add(scanType);

    if(visitID!=null) {
      // If we have the visitID thenis we don't need the date
      whereClause+=" AND PETCT_VISIT_IDENTIFIER_CALC=?";
      params.add(visitID);
    } else if(date!=null) {
      String date2=DateUtil.formatDate(date, 1);
      String dateStr="Scan_Date='"+date2+"'";
      whereClause +=" AND "+dateStr;
    }

    String t=updateClause+setClause+whereClause;
    if(dbg)
      System.out.println("      MBCFMP:updateDARISID update clause : \n"+t);

    try(PreparedStatement ps=prepare(t, params.toArray(new String[0]))) {
      return ps.executeUpdate();
    }
  }
  
  /**
   * Update the DaRIS ID in a particular row of the table, where
   * row is defined by the unique PETCT visit identifier.
   * @param visitID
   * @param DaRISID
   * @param dbg. Debugging flag.
   */
  public int updatePETCTDaRISID(String visitID, String DaRISID, Boolean dbg) throws Throwable
  {
    // Sanity check
    if((visitID==null))
      throw new Exception("You must supply the visitID.");

    String updateClause="UPDATE VISITS";

    String setClause=" SET ";
    setClause+="DARIS_ID=?";

    String whereClause=" WHERE PETCT_VISIT_IDENTIFIER_CALC=?";

    String t=updateClause+setClause+whereClause;
    if(dbg)
      System.out.println("      MBCFMP:updateDARISID update clause : \n"+t);

    try(PreparedStatement ps=prepare(t, DaRISID, visitID)) {
      return ps.executeUpdate();
    }
  }
  
  /**
   * Update the dose parameters in a particular row of the table, where
   * row is deefined by patient id and visit identifier or visit date.
   * PLease use the version that accepts a unique PETCT
   * visit identifier - more rebust.
   * @param patientID The ID of the patient 
   * @param date The date. Can be null if visitID is not null.
   * @param visitID The visitID field. Used instead of date. Can be null if date is not null.
   * @param doseLengthProductTotal
   * @param XRayModType
   * @param dlp
   * @param kVp
   * @param current
   * @param dbg. Debugging flag.
   */
  public int updatePETCTDoseLegacy(String patientID, Date date, String visitID, String doseLengthProductTotal,
      String XRayModType, String dlp, String kVp, String current, Boolean dbg) throws Throwable
  {
    // Sanity check
    if(patientID==null)
      throw new Exception("The patient ID cannot be null");
    if((visitID==null)&&(date==null))
      throw new Exception("One of date or visitID must be given");

    // The update clause
    String updateClause="UPDATE VISITS";

    // The set clause
    String setClause=" SET ";
    if(doseLengthProductTotal==null)
      throw new Exception("CTDoseLengthProductTotal is null");
    setClause+=SQLUtil.addSetClauseFragment("DLPmGycmCT2", doseLengthProductTotal, true)+", ";
    if(XRayModType==null)
      throw new Exception("XRayModType is null");
    setClause+=SQLUtil.addSetClauseFragment("XRayModulationType", XRayModType, false)+", ";
    if(dlp==null)
      throw new Exception("DLP is null");
    setClause+=SQLUtil.addSetClauseFragment("DLPmGycmCT", dlp, true)+", ";
    if(kVp==null)
      throw new Exception("kVp is null");
    setClause+=SQLUtil.addSetClauseFragment("kVp", kVp, true)+", ";
    if(current==null)
      throw new Exception("current is null");
    setClause+=SQLUtil.addSetClauseFragment("ReferencemAs", current, true);

    // The where clause
    List<String> params=new ArrayList<String>();
    String whereClause=" WHERE IDENTIFIER=?";
    params.add(patientID);

    if(visitID!=null) {
      // If we have the visitID then we don't need the date
      whereClause+=" AND PETCT_VISIT_IDENTIFIER_CALC=?";
      params.add(visitID);
    } else if(date!=null) {
      String date2=DateUtil.formatDate(date, 1);
      String dateStr="Scan_Date='"+date2+"'";
      whereClause +=" AND "+dateStr;
    }

    String t=updateClause+setClause+whereClause;
    if(dbg)
      System.out.println("      MBCFMP:updateDose update clause : \n"+t);

    try(PreparedStatement ps=prepare(t, params.toArray(new String[0]))) {
      return ps.executeUpdate();
    }
  }
  
  /**
   * Update the dose parameters in a particular row of the table, where
   * row is defined by the unique PETCT visit identifier.
   * @param visitID
   * @param doseLengthProductTotal
   * @param XRayModType
   * @param dlp
   * @param kVp
   * @param current
   * @param dbg. Debugging flag.
   */
  public int updatePETCTDose(String visitID, String doseLengthProductTotal,
      String XRayModType, String dlp, String kVp, String current, Boolean dbg) throws Throwable
  {
    // Sanity check
    if(visitID==null)
      throw new Exception("You must supply the visitID.");

    // The update clause
    String updateClause="UPDATE VISITS";

    // The set clause
    String setClause=" SET ";
    if(doseLengthProductTotal==null)
      throw new Exception("CTDoseLengthProductTotal is null");
    setClause+=SQLUtil.addSetClauseFragment("DLPmGycmCT2", doseLengthProductTotal, true)+", ";
    if(XRayModType==null)
      throw new Exception("XRayModType is null");
    setClause+=SQLUtil.addSetClauseFragment("XRayModulationType", XRayModType, false)+", ";
    if(dlp==null)
      throw new Exception("DLP is null");
    setClause+=SQLUtil.addSetClauseFragment("DLPmGycmCT", dlp, true)+", ";
    if(kVp==null)
      throw new Exception("kVp is null");
    setClause+=SQLUtil.addSetClauseFragment("kVp", kVp, true)+", ";
    if(current==null)
      throw new Exception("current is null");
    setClause+=SQLUtil.addSetClauseFragment("ReferencemAs", current, true);

    // The where clause
    String whereClause=" WHERE PETCT_VISIT_IDENTIFIER_CALC=?";

    String t=updateClause+setClause+whereClause;
    if(dbg)
      System.out.println("      MBCFMP:updateDose update clause : \n"+t);

    try(PreparedStatement ps=prepare(t, visitID)) {
      return ps.executeUpdate();
    }
  }

  /**
   * Update a string field in a particular row of a visits table, 
   * where row is deefined by patient id and visit identifier or visit date.
   * Please use the version that accepts a unique visit identifier.
   * @param patientID The ID of the patient 
   * @param date The date. Can be null if visitID is not null.
   * @param visitID The visitID field. Used instead of date. Can be null if date is not null.
   * @param fieldName
   * @param fieldValue
   * @param visitType One of 'PETCT', '7TMR', 'MR'
   * @param dbg. Debugging flag.
   */
  public int updateStringInVisitLegacy(String patientID, Date date, String visitID,
      String fieldName, String fieldValue, String visitType, Boolean dbg) throws Throwable
  {
    if(patientID==null)
      throw new Exception("The patient id cannot be null");
    if((visitID==null)&&(date==null))
      throw new Exception("One of date and visitID must be given");

    // The update clause
    String updateClause="UPDATE ";
    String visitIDFieldName=null;
    String dateFieldName=null;
    if(visitType.equalsIgnoreCase("PETCT")) {
      updateClause+="VISITS";
      visitIDFieldName="PETCT_VISIT_IDENTIFIER_CALC";
      dateFieldName="Scan_Date";
    } else if(visitType.equalsIgnoreCase("7TMR")) {
      updateClause+="MRIVISITS7T";
      visitIDFieldName="MRI7T_VISIT_IDENTIFIER_CALC";
      dateFieldName="MRI_DATE7T";
    } else if(visitType.equalsIgnoreCase("MR")) {
      updateClause+="MRIVISITS";
      visitIDFieldName="MRI_VISIT_IDENTIFIER_CALC";
      dateFieldName="MRI_DATE";
    } else {
      throw new Exception("Illiegal value for visitType. "
          + "Must be one of 'PETCT', '7TMR', 'MR'");
    }

    // The set clause
    String setClause=" SET ";
    setClause+=SQLUtil.addSetClauseFragment(fieldName, fieldValue, false);

    // The where clause
    List<String> params=new ArrayList<String>();
    String whereClause=" WHERE IDENTIFIER=?";
    params.add(patientID);

    if(visitID!=null) {
      whereClause+=" AND "+visitIDFieldName+"=?";
      params.add(visitID);
    } else if(date!=null) {
      String date2=DateUtil.formatDate(date, 1);
      String dateStr=dateFieldName+"='"+date2+"'";
      whereClause +=" AND "+dateStr;
    }

    String t=updateClause+setClause+whereClause;
    if(dbg) {
      System.out.println("      MBCFMP:updateStringInVisit update clause : \n"+t);
    }

    try(PreparedStatement ps=prepare(t, params.toArray(new String[0]))) {
      return ps.executeUpdate();
    }
  }
  
  /**
   * Update a string field in a particular row of a visits table, 
   * where row is deefined by the unique visit identifier.
   * @param visitID The unique visit identifier
   * @param fieldName
   * @param fieldValue
   * @param visitType One of 'PETCT', '7TMR', 'MR'
   * @param dbg. Debugging flag.
   */
  public int updateStringInVisit(String visitID, String fieldName, String fieldValue,
      String visitType, Boolean dbg) throws Throwable
  {
    if(visitID==null)
      throw new Exception("You must supply the visitID.");

    // The update clause
    String updateClause="UPDATE ";
    String visitIDFieldName=null;
    if(visitType.equalsIgnoreCase("PETCT")) {
      updateClause+="VISITS";
      visitIDFieldName="PETCT_VISIT_IDENTIFIER_CALC";
    } else if(visitType.equalsIgnoreCase("7TMR")) {
      updateClause+="MRIVISITS7T";
      visitIDFieldName="MRI7T_VISIT_IDENTIFIER_CALC";
    } else if(visitType.equalsIgnoreCase("MR")) {
      updateClause+="MRIVISITS";
      visitIDFieldName="MRI_VISIT_IDENTIFIER_CALC";
    } else {
      throw new Exception("Illiegal value for visitType. "
          + "Must be one of 'PETCT', '7TMR', 'MR'");
    }

    // The set clause
    String setClause=" SET ";
    setClause+=SQLUtil.addSetClauseFragment(fieldName, fieldValue, false);

    // The where clause
    String whereClause=" WHERE "+visitIDFieldName+"=?";

    String t=updateClause+setClause+whereClause;
    if(dbg) {
      System.out.println("      MBCFMP:updateStringInVisit update clause : \n"+t);
    }

    try(PreparedStatement ps=prepare(t, visitID)) {
      return ps.executeUpdate();
    }
  }
  
  /**
   * Print all visits 
   * @param visits
   */
  public static void printVisits(ResultSet visits) throws Throwable
  { 
    System.out.println("   Visits");
    visits.beforeFirst();
    while(visits.next()) {
      printVisit(visits);
    }
  }

  /**
   * Print basic patient details 
   * @param rs
   * @param project Unused. Can be null.
   */
  public static void printPatient(ResultSet rs, String project)
      throws Throwable
  { 
    rs.first();
    String lastName=rs.getString("Surname");
    String firstName=rs.getString("First Name");
    String dob=rs.getString("DOB");
    String id=rs.getString("IDENTIFIER");
    String aiblID=rs.getString("AIBL Number");
    String whapAIBLID=rs.getString("WHAPAIBLID");
    String taurxID=rs.getString("TRx237015ID");
    String fluteID=rs.getString("FluteID");
    String thk5351ID=rs.getString("THK5351GE");
    String AV45ID=rs.getString("AV45ID");
    String AV1451ID=rs.getString("AV1451ID");
    String NAVID=rs.getString("NAVID");
    String AV133ID=rs.getString("AV133ID");

    String pibID=rs.getString("DummyPIBNumber");

    String sex=rs.getString("sex");
    System.out.println("      Name    = "+firstName+" "+lastName);
    System.out.println("      DOB     = "+dob);
    System.out.println("      Gender  = "+sex);
    System.out.println("      ID      = "+id);
    if(aiblID!=null)
      System.out.println("      AIBL ID      = "+aiblID);
    if(whapAIBLID!=null)
      System.out.println("      WHAP-AIBL ID = "+whapAIBLID);
    if(taurxID!=null)
      System.out.println("      TauRx ID     = "+taurxID);
    if(pibID!=null)
      System.out.println("      PIB ID       = "+pibID);
    if(fluteID!=null)
      System.out.println("      Flute  ID       = "+fluteID);
    if(thk5351ID!=null)
      System.out.println("      thk5351 ID       = "+thk5351ID);
    if(AV45ID!=null)
      System.out.println("      AV45 ID       = "+AV45ID);
    if(AV1451ID!=null)
      System.out.println("      AV1451 ID       = "+AV1451ID);
    if(NAVID!=null)
      System.out.println("      NAV ID       = "+NAVID);
    if(AV133ID!=null)
      System.out.println("      AV133 ID       = "+AV133ID);

  }

  /**
   * Print details of a single visit
   */
  private static void printVisit(ResultSet rs) throws Throwable
  { 
    String id=rs.getString("IDENTIFIER");
    String scanType=rs.getString("Scan_Type");
    String date=rs.getString("Scan_Date");
    System.out.println("   ID/Type/Date="+id+"/"+scanType+"/"+date);
    String CTDoseLengthProductTotal=rs.getString("DLPmGycmCT2");

    String XRayModulationType=rs.getString("XRayModulationType");
    String dlp=rs.getString("DLPmGycmCT");
    String kVp=rs.getString("kVp");
    String XRayCurrent=rs.getString("ReferencemAs");

    System.out.println("   Dose Parameters");
    System.out.println("      CTDoseLengthProductTotal = "+CTDoseLengthProductTotal);
    System.out.println("      XRayModulationType = "+XRayModulationType);
    System.out.println("      DLP = "+dlp);
    System.out.println("      kVp = "+kVp);
    System.out.println("      current = "+XRayCurrent);

  }

}
