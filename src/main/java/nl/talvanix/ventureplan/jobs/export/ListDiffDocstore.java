/*
 * Writes a listing of docstore files for a set of document records into a text file.
 * executeAsValueList picks a list operation on the "Documents" dataset from the org_id or doc_id
 * parameter. It builds a storage from the docstore config file and the storage id given as "base",
 * and asks that storage for each record's file. For each file it writes every path prefix not yet
 * seen, relative to the storage's basedir, plus a matching ".properties" line, into "resultFile".
 * Parameters must be set through setParameter before execution, and the returned list is always
 * empty.
 */
package nl.talvanix.ventureplan.jobs.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.DatasetException;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.innovationinvestments.docstore.storage.FileContainer;
import nl.innovationinvestments.docstore.storage.FilesContainer;
import nl.innovationinvestments.docstore.storage.Storage;
import nl.innovationinvestments.docstore.storage.StorageFilesystem;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

/**
 * List files from a docstore since the given doc_id
 */
public class ListDiffDocstore implements Operation
{
  public static final String SOURCECODE_VERSION = 
      "$Revision: 1.3 $";

  private static Logger log4j = Log4jUtil.createLogger();
  private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(ListDiffDocstore.class);

  private XamEngine iXE = null;
  private Dataset iDsDocuments = null;

  private Properties iProperties;
  private Dataset iDataset;

  /**
   * Set by getStorage from "<base>.basedir"; the relative paths and the directory checks in the
   * listing are resolved against it, so it is only valid after getStorage has run.
   */
  private String iDocstoreBase = null;
  
  private Map<String,Object> iParams;
  /**
   * Relative paths already written, so each prefix is listed once; it lives on the instance, so a
   * second execution on the same object skips parts listed earlier.
   */
  private List<String> iPathCache;
  
  /**
   * A DatasetException while looking up "Documents" is rethrown unchecked, so construction fails
   * instead of leaving a null dataset.
   */
  public ListDiffDocstore() {

    iXE = new XamEngine();

    try {
      iDsDocuments = iXE.getDataset("Documents");
    } catch (DatasetException e) {
      throw new RuntimeException(e);
    }
    
    iParams = new HashMap<String,Object>();
    iPathCache = new ArrayList<String>();
  }

  public Operator getOperator(String pName) {
    return(null);
  }

  /**
   * Values are stored as given, but execution casts org_id, doc_id, base, docstoreConfig and
   * resultFile to String.
   */
  public void setParameter(String pName, Object pValue) throws OperationException {
    iParams.put(pName,pValue);
  }
  
  /**
   * List-valued parameters are discarded.
   */
  public void setParameter(String pName, List<Object> pValue) {
    // NO-OP
  }

  public boolean canExecute() {
    return(true);
  }

  /* (non-Javadoc)
   * @see nl.buildersenperformers.xam.engine.Operation#supportsResultset()
   */
  public boolean supportsResultset() {
    return(false);
  }

  /* (non-Javadoc)
   * @see nl.buildersenperformers.xam.engine.Operation#executeAsResultset()
   */
  public ResultSet executeAsResultset() throws OperationException {
    return(null);
  }

  public Map<String,List<Object>> executeAsValueMap() throws OperationException {
    return(null);
  }

  public List<Map<String,Object>> executeAsValueList() throws OperationException {

    List<Map<String,Object>> lRetVal = new ArrayList<Map<String,Object>>();

    String lProc = "Diff van documents";

    PROCESS_LOGGER.start(lProc);

    Operation lListDocs = null;
    
    // org_id takes precedence when both are set; doc_id is parsed as an integer, so a non-numeric
    // value throws NumberFormatException.
    if (iParams.containsKey("org_id")) {
      lListDocs = iDsDocuments.getOperation("ListGenDocumentsByOrg");
      lListDocs.setParameter("org_id", (String)iParams.get("org_id"));
    } else if (iParams.containsKey("doc_id")) {
      lListDocs = iDsDocuments.getOperation("ListGenDocuments");
      lListDocs.setParameter("doc_id",new Integer((String)iParams.get("doc_id")));
    } else {
      throw new OperationException("no org_id or doc_id parameter set");
    }
    
    ResultSet lResDocs = lListDocs.executeAsResultset();
    String lBase = (String)iParams.get("base");
    
    String lDocstoreConfigPath = (String)iParams.get("docstoreConfig");
    FileWriter lWriter = null;
    BufferedWriter lBWriter = null;
    
    try {
      lWriter = new FileWriter((String)iParams.get("resultFile"));
      lBWriter = new BufferedWriter(lWriter);
    } catch (IOException e1) {
      throw new OperationException(e1);
    }
    
    try {
      // Besides building the storage, this installs the docstore configuration globally and sets
      // iDocstoreBase, which the loop below depends on.
      Storage lStorage = getStorage(lDocstoreConfigPath,lBase);

      while (lResDocs.next()) {

        // Only the record's name is passed, so the container carries a directory and at most one
        // bare file name for select to resolve.
        FilesContainer lFilesContainer = createFilesContainer(lResDocs.getString("name"),null);
        FilesContainer lFilesContainerResult = null;
        
        try {
          if (log4j.isDebugEnabled()) log4j.debug("Handing over to storage.select");
  
          lFilesContainerResult = lStorage.select(lFilesContainer);
  
          if (log4j.isDebugEnabled()) log4j.debug("Back from storage...");
  
          // Records are listed only when select returns exactly one file opened as a
          // FileInputStream; anything else, such as a missing file, is skipped without output.
          if (lFilesContainerResult.files.size() == 1 && lFilesContainerResult.files.get(0).inputStream != null && lFilesContainerResult.files.get(0).inputStream instanceof FileInputStream) {
            String file = lFilesContainerResult.files.get(0).localPathName;
            // Yields a slash-separated path below the base; a file outside the base comes back as
            // its absolute path.
            String relFile = relativePath(iDocstoreBase,file);
            
            // write every not yet listed path part and its properties file
            String relPath = "";
            // For "a/b/c.pdf" the prefixes are "a", "a/b" and "a/b/c.pdf"; if the first two are
            // directories on disk the output is "a.properties", "a/b.properties", "a/b/c.pdf",
            // "a/b/c.pdf.properties".
            for (String lpart : relFile.split("\\/")) {
              relPath+=lpart;
              if (!iPathCache.contains(relPath)) {
                iPathCache.add(relPath);
                File lFile = new File(iDocstoreBase+"/"+relPath);
                if (!lFile.isDirectory()) { 
                  lBWriter.write(relPath);
                  lBWriter.newLine();
                }
                String propFile = relPath+".properties";
                lBWriter.write(propFile);
                lBWriter.newLine();
              }
              relPath+="/";
            }
          }
        } catch (Throwable t) {
          // Any Throwable for one record is swallowed so the remaining records are still listed;
          // it is logged only when a logFileErrors parameter is present, whatever its value.
          if (iParams.containsKey("logFileErrors")) {
            log4j.warn("Error getting file",t);
          }
        } finally {
          // The streams that storage.select opened are not read; the listing needs their paths only.
          if (lFilesContainerResult != null) {
            for (FileContainer lFile : lFilesContainerResult.files) {
              if (lFile.inputStream != null) {
                lFile.inputStream.close();
              }
            }
          }
        }
      }
      
      lBWriter.close();
      lWriter.close();
    } catch (SQLException | IOException e) {
      throw new OperationException(e);
    } finally {
      // After an error as well, the lines listed so far reach the result file and the document
      // list is released; closing them again after success does nothing.
      try {
        lBWriter.close();
        lResDocs.close();
      } catch (SQLException | IOException e) {
        log4j.error("Could not close the listing", e);
      }
      lListDocs.close();
    }
    
    // Reached only after a successful run; the result lives in the written file, not in the
    // returned list.
    PROCESS_LOGGER.complete(lProc);

    return(lRetVal);
  }

  /**
   * Example: base "docs" reads keys "docs.type" and "docs.basedir" from the single config file; an
   * empty base throws IllegalArgumentException, and any type other than "FileSystem" throws
   * IllegalStateException.
   */
  private Storage getStorage(String pDocstoreConfigPath,String pBase) {
    
    File[] lConfigFiles = {
        new File(pDocstoreConfigPath)
    };
    
    ConfigurationProperties lConfig = new ConfigurationProperties(lConfigFiles);
    // The configuration is installed globally before the storage is created.
    ConfigurationProperties.set(lConfig);
    
    Storage lStorage = null;

    String lStorageId = pBase;

    if (log4j.isDebugEnabled()) log4j.debug("storage '" + lStorageId + "'");

    if (StringUtil.isEmpty(lStorageId)) {
      throw new IllegalArgumentException("Could not determine the storage to use");
    }

    // now determine the storagetype for the storageId
    String lStorageType = lConfig.get2(this, lStorageId + ".type");

    iDocstoreBase = lConfig.get2(this, lStorageId + ".basedir");
    
    if (log4j.isDebugEnabled()) log4j.debug("storage '" + lStorageId + "' type=" + lStorageType);

    // and create the storage
    if ("FileSystem".equals(lStorageType)) {
      return(new StorageFilesystem(lStorageId));
    }

    throw new IllegalStateException("Unknown storagetype: " + lStorageType);

  }
  
  
  public void close() {
    // NO-OP
  }

  public void setProperties(Properties pProperties) {
    iProperties = pProperties;
  }

  public void setDataset(Dataset pDataset) {
    iDataset = pDataset;
  }

  public String getDescription() {
    return("List of files from docstore since doc_id");
  }

  /**
   * A path ending in "/" is a directory with no file name; otherwise it is split at the last
   * slash, so "x/y/z.doc" gives dir "x/y/" and name "z.doc", and "z.doc" gives dir "" and name
   * "z.doc".
   */
  private FilesContainer createFilesContainer(String pName,List<FileItem> fileItems) throws IOException {

    String lFilePath = pName;
    String lDirName = null;
    String lFileName = null;

    if (lFilePath.endsWith("/")) {
      lDirName = lFilePath;
    } else {
      lDirName = extractDirName(lFilePath);
      lFileName = extractFileName(lFilePath);
    }

    FilesContainer lFilesContainer = new FilesContainer();

    lFilesContainer.dirName = lDirName;

    // Form fields become container properties and uploaded items become file entries with their
    // stream and metadata; the listing passes null, so this branch is not used there.
    if (fileItems != null) {

      for (FileItem lFileItem:fileItems) {
        if (lFileItem.isFormField()) {

          lFilesContainer.properties.put(
              lFileItem.getFieldName(), 
              lFileItem.getString()
              );

        } else {


          FileContainer lFileContainer = new FileContainer();

          // set the fields
          lFileContainer.inputStream = lFileItem.getInputStream();
          // use the filename as it is provided
          lFileContainer.name = lFileName!= null ? lFileName : new File(lFileItem.getName()).getName();
          lFileContainer.contentType = lFileItem.getContentType();
          lFileContainer.size = lFileItem.getSize();
          lFileContainer.fieldname = lFileItem.getFieldName();
          lFileContainer.localPathName = lFileItem.getName();

          lFilesContainer.files.add(lFileContainer);

        }
      }

    }

    // if no files set the name from the requested filepath
    if (lFileName != null && lFilesContainer.files.size() == 0) {
      FileContainer lFileContainer = new FileContainer();
      lFileContainer.name = lFileName;       
      lFilesContainer.files.add(lFileContainer);             
    }

    return(lFilesContainer);

  }

  private String extractDirName(String filePath) {
    // With no slash, lastIndexOf gives -1, so the directory part is empty.
    return(filePath.substring(0, filePath.lastIndexOf("/") + 1));
  }

  private String extractFileName(String filePath) {
    // With no slash, the whole path is the file name.
    return(filePath.substring(filePath.lastIndexOf("/") + 1));
  }
  
  private String relativePath(String pBase,String pPath) {
    // Resolved via file URIs, so the separators are forward slashes whatever the platform.
    return(new File(pBase).toURI().relativize(new File(pPath).toURI()).getPath());
  }
}
