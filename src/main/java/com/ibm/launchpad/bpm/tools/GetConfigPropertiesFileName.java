/*
 * Writes a key=value text file that maps short keys to the property file names that
 * ConfigFileGenerator.getPropertyFileName returns. There is one line for each combination of
 * deployment type, database, Windows-auth flag and environment, plus one extra key. main takes the
 * target path from the command line and has FileHelper create the file. It then calls
 * generateMappingsFile to fill it, so the write always follows a successful create.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.bpm.config.model.ConfigFileGenerator;
import com.ibm.bpm.config.model.simpleType.DbType;
import com.ibm.bpm.config.model.simpleType.DeType;
import com.ibm.bpm.config.model.simpleType.EnvironmentType;
import com.ibm.bpm.config.util.ConfigException;
import com.ibm.bpm.config.util.io.FileHelper;
import com.ibm.bpm.config.util.logging.LogHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * The Class GetConfigPropertiesFileName.
 */
public class GetConfigPropertiesFileName {
    
    /** The class name. */
    public static final String clazz = GetConfigPropertiesFileName.class.getName();

    /** The logger. */
    public static final Logger logger = LogHelper.getLogger(GetConfigPropertiesFileName.clazz);

    /** The copyright **/
    public static final String COPYRIGHT = "\u00a9 Copyright IBM Corporation 2013.";
    
    /**
     * The main method.
     *
     * @param args the command-line parameters
     */
    public static void main(String args[]) {
        
        // The path must be the first argument; running with no arguments throws
        // ArrayIndexOutOfBoundsException before any file work starts.
        String propertiesFileNameMappingsFile = args[0];
        
        try {
            // If FileHelper.createFile throws ConfigException, generateMappingsFile is skipped.
            // Only the stack trace is printed, and main still returns normally.
            FileHelper.createFile(propertiesFileNameMappingsFile);
            generateMappingsFile(propertiesFileNameMappingsFile);            
        } catch (ConfigException e) {
            e.printStackTrace();
        }

    }
    
    private static void generateMappingsFile(String propertiesFileNameMappingsFile) {
    	// Both writers start as null so the finally block can tell whether construction got far
    	// enough to need closing.
    	FileWriter fileWriter = null;
    	BufferedWriter bufferedWriter = null;
    	try {
			// FileWriter is opened without the append flag, so any earlier content is truncated
			// and each run rewrites the whole mapping.
			fileWriter = new FileWriter(new File(propertiesFileNameMappingsFile));
	    	bufferedWriter = new BufferedWriter(fileWriter);
	    	// Each key is built as deployment prefix (EXP, STD, ADV), database abbreviation, an
	    	// optional WinAuth marker, and PC or PS for the environment. The arguments passed to
	    	// getPropertyFileName follow the same order, so the key and its arguments must be
	    	// changed together.
	    	bufferedWriter.write("EXP_DB2_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Express, DbType.DB2, false, EnvironmentType.ProcessCenter, 0));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("EXP_DB2_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Express, DbType.DB2, false, EnvironmentType.ProcessServer, 0));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("EXP_ORCL_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Express, DbType.Oracle, false, EnvironmentType.ProcessCenter, 0));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("EXP_ORCL_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Express, DbType.Oracle, false, EnvironmentType.ProcessServer, 0));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("EXP_MSSQL_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Express, DbType.SQLServer, false, EnvironmentType.ProcessCenter, 0));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("EXP_MSSQL_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Express, DbType.SQLServer, false, EnvironmentType.ProcessServer, 0));
	    	bufferedWriter.newLine();
	    	// The boolean argument is true only on the WinAuth keys, and those occur only with
	    	// SQLServer. For example, EXP_MSSQL_WinAuth_PC passes (Express, SQLServer, true,
	    	// ProcessCenter, 0).
	    	bufferedWriter.write("EXP_MSSQL_WinAuth_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Express, DbType.SQLServer, true, EnvironmentType.ProcessCenter, 0));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("EXP_MSSQL_WinAuth_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Express, DbType.SQLServer, true, EnvironmentType.ProcessServer, 0));
	    	bufferedWriter.newLine();
	    	// The final int argument changes from 0, used by every Express key, to 1 for all
	    	// Standard and Advanced keys.
	    	bufferedWriter.write("STD_DB2_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Standard, DbType.DB2, false, EnvironmentType.ProcessCenter, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("STD_DB2_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Standard, DbType.DB2, false, EnvironmentType.ProcessServer, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("STD_ORCL_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Standard, DbType.Oracle, false, EnvironmentType.ProcessCenter, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("STD_ORCL_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Standard, DbType.Oracle, false, EnvironmentType.ProcessServer, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("STD_MSSQL_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Standard, DbType.SQLServer, false, EnvironmentType.ProcessCenter, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("STD_MSSQL_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Standard, DbType.SQLServer, false, EnvironmentType.ProcessServer, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("STD_MSSQL_WinAuth_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Standard, DbType.SQLServer, true, EnvironmentType.ProcessCenter, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("STD_MSSQL_WinAuth_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Standard, DbType.SQLServer, true, EnvironmentType.ProcessServer, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("ADV_DB2_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.DB2, false, EnvironmentType.ProcessCenter, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("ADV_DB2_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.DB2, false, EnvironmentType.ProcessServer, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("ADV_ORCL_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.Oracle, false, EnvironmentType.ProcessCenter, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("ADV_ORCL_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.Oracle, false, EnvironmentType.ProcessServer, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("ADV_MSSQL_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.SQLServer, false, EnvironmentType.ProcessCenter, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("ADV_MSSQL_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.SQLServer, false, EnvironmentType.ProcessServer, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("ADV_MSSQL_WinAuth_PC=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.SQLServer, true, EnvironmentType.ProcessCenter, 1));
	    	bufferedWriter.newLine();
	    	bufferedWriter.write("ADV_MSSQL_WinAuth_PS=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.SQLServer, true, EnvironmentType.ProcessServer, 1));
	    	bufferedWriter.newLine();
	    	// IID_UTE reuses the Advanced/DB2/ProcessServer arguments of ADV_DB2_PS but passes 0
	    	// instead of 1. No newLine follows it, so the file ends without a trailing line break.
	    	bufferedWriter.write("IID_UTE=" + ConfigFileGenerator.getPropertyFileName(DeType.Advanced, DbType.DB2, false, EnvironmentType.ProcessServer, 0));
    	} catch (IOException e) {
			// An IOException part way through is only printed. Lines written before the failure
			// remain, and the finally block still flushes and closes the writer.
			e.printStackTrace();
		} finally {
			// bufferedWriter stays null when the FileWriter constructor throws, and in that case
			// there is nothing to flush or close.
			if (bufferedWriter != null) {
				try {
					// Flushing pushes any buffered lines to disk. Closing the BufferedWriter also
					// closes the FileWriter it wraps.
					bufferedWriter.flush();
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
}
