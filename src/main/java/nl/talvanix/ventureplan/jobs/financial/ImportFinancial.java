/*
 * Turns the "Dashboard" sheet of a stored spreadsheet document into a cached XML table and returns
 * the location of that table. executeAsValueMap loads the document record through the "Documenten"
 * dataset and names the cache file after the document id and current version id. If that file
 * already exists, its URI is returned at once. Otherwise the document stream is copied to a
 * temporary file and handed to importFile, which writes row, cell and value elements with colspan
 * and class attributes. Set the doc_id and session_id parameters before executing; any other
 * parameter is only stored in iParams.
 */
package nl.talvanix.ventureplan.jobs.financial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.DatasetException;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.dataset.jdbc.ListGeneric;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;
import nl.talvanix.ventureplan.jobs.model.VpDocument;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.persistence.tools.file.FileUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* Operation that converts the Dashboard sheet of a financial Excel document
* into an XML table and returns the location of the cached result file.
*/
public class ImportFinancial implements Operation
{
  /***********************************************
  **  MODULE INFO
  ***********************************************/
  /**
  * The SOURCECODE_VERSION tag identifies the revision of this source file.
  */
  public final static String SOURCECODE_VERSION = "$Revision: 1.2 $";

  /***********************************************
  **  LOG FACILITIES
  ***********************************************/
  /**
  * Logger for this class.
  * @see {@link Log4jUtil}
  */
  private static org.apache.log4j.Logger log4j = Log4jUtil.createLogger();

    
    
  /*******************************************************************
   * CLASS VARIABLES
   *******************************************************************/
    /**
  * Internal reference to the configuration properties.
  */
  private Properties iProperties;
  
    /**
  * Internal reference to the parameters
  * given to this operation.
  */
  private Map<String,Object> iParams = new HashMap<>();
  private Dataset iDataset;
  private XamEngine iXE = null;
  private String iCachePath;
  private Integer iDocId = null;
  private String iSessionId = null;
  private Dataset iDocDataset;
  
  /**
   * Dataset lookup failures surface as a RuntimeException, so construction itself fails. A missing
   * FINANCIAL.CachePath is only logged: iCachePath stays null and execution fails later, when the
   * cache directory File is built from it.
   */
  public ImportFinancial()
  {
    iXE = new XamEngine();
    try {
      iDocDataset = iXE.getDataset("Documenten");
    } catch (DatasetException ex) {
      throw new RuntimeException(ex);
    }
    String lCachePath = ConfigurationProperties.get().get("FINANCIAL.CachePath");
    if (lCachePath == null) {
      log4j.error("FINANCIAL.CachePath not set in configuration");
    }
    iCachePath = lCachePath;    
    if (log4j.isDebugEnabled())
      log4j.debug("Financial import cache directory: " + iCachePath);
  }
    
  
  public Operator getOperator( String pName )
  {
    return null;
  }

  /**
   * Only "doc_id" and "session_id" drive the import. Every other name goes into iParams.
   */
  public void setParameter( String pName, Object pValue ) throws OperationException {
    if (pName.equals("doc_id")) {
      // The value must be an Integer; any other type makes this cast throw ClassCastException.
      iDocId = (Integer)pValue;
    } else if (pName.equals("session_id")) {
      iSessionId = (String) pValue;
    } else {
      iParams.put( pName, pValue );
    }
  }
    
  /**
   * List-valued parameters are accepted and discarded.
   */
  public void setParameter( String pName, List<Object> pValue )
  {
  }

  public boolean canExecute()
  {
    return true;
  }

  public boolean supportsResultset()
  {
    return false;
  }
  
  public ResultSet executeAsResultset() throws OperationException
  {
    return null;
  }

    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
      Map<String, List<Object>> lResult = new HashMap<>();
      List<Object> lCacheFileResult = new ArrayList<>();
      lResult.put("FinancialCacheFile", lCacheFileResult);

      // Throws OperationException when no document matches iDocId.
      VpDocument doc = getDocument(iDocId);
      doc.setSessionId(iSessionId);
      if (log4j.isDebugEnabled())
        log4j.debug("VpDocument: " + doc);
      // For document 42 at version 7 the name is "42_7.xml". A new version gets a new file name,
      // so results cached for an older version are not reused.
      String cacheFileName = String.format("%s_%s.xml", doc.getDocId(), doc.getCurrentVersionId());
      
      File lCacheDir = new File(iCachePath);
      File lCacheFile = new File(lCacheDir, cacheFileName);
      
      if (log4j.isDebugEnabled()) {
        log4j.debug("CacheDir: " + lCacheDir);
        log4j.debug("CacheFile: " + lCacheFile);
      }
      
      // A cache hit returns without reading the document, so the cache file name is the only
      // freshness check.
      if (lCacheFile.exists()) {
        lCacheFileResult.add(lCacheFile.toURI().toString());
        return lResult;
      }
      
      // The check is case-sensitive. Names ending in "xlsx" or ".XLSX" pass, while a name such as
      // "Plan.Xlsx" yields NO_EXCEL.
      if (!doc.getDocName().endsWith("xlsx") && !doc.getDocName().endsWith(".XLSX")) {
        log4j.warn("Document " + doc.getDocName() + " is not excel!");
        lCacheFileResult.add("NO_EXCEL");
        return lResult;
      }

      File tmpDoc = null;
      try {
        // The name has passed the extension check, so it meets createTempFile's minimum prefix
        // length of three characters. The file goes to the default temporary directory.
        tmpDoc = File.createTempFile(doc.getDocName(), ".xlsxtmp", null);
        if (log4j.isDebugEnabled())
          log4j.debug("TempFile: " + tmpDoc);
      } catch (IOException ioe) {
        throw new OperationException(ioe);
      }
      try (OutputStream tmpDocStream = new FileOutputStream(tmpDoc)) {
        try (InputStream orgFileStream = doc.getFileStream()) { 
          // FileOutputStream is unbuffered, so every copied byte is already in tmpDoc when
          // importFile reopens it by path.
          FileUtil.copy(orgFileStream, tmpDocStream);
          importFile(tmpDoc, lCacheFile);
          lCacheFileResult.add(lCacheFile.toURI().toString());
        }
      } catch (IOException ioe) {
        throw new OperationException(ioe);
      } finally {
        // Runs on success and on failure alike, so the temporary copy never outlives the call.
        tmpDoc.delete();
      }    
      
      return lResult;
    }
  
  public List<Map<String, Object>> executeAsValueList()
    throws OperationException
  {
    return null;    
  }

  public void close()
  {
  }
  
  
  public void setProperties( Properties pProperties )
  {
    iProperties = pProperties;
  }
    
    
      public void setDataset( Dataset pDataset )
  {
    iDataset = pDataset;
  }
  
  public String getDescription()
  {
    return "Imports a financial excel sheet and returns the cahced result xml file";
  }

  
  /**
   * The output stream is opened first, so outFile exists, even empty, before the workbook is read.
   * Every catch below therefore deletes it, so a half-written file is never mistaken for a cache
   * hit.
   */
  public void importFile(File file, File outFile) throws OperationException {
    try (FileOutputStream out = new FileOutputStream(outFile);
         FileInputStream fileStream = new FileInputStream(file);
         // Load the workbook using XSSFWorkbook
         XSSFWorkbook workbook = new XSSFWorkbook(fileStream)) {
      // Formula cells are formatted through this evaluator, so the XML shows computed results
      // rather than formula text.
      XSSFFormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
      Locale dutch = Locale.forLanguageTag("nl-NL");
      // Numbers follow Dutch conventions; for example, 1234.5 under the format "#,##0.00" becomes
      // "1.234,50".
      DataFormatter formatter = new DataFormatter(dutch);

      // Returns -1 when no sheet has this name.
      int dashboardPos = workbook.getSheetIndex("Dashboard");
      if (dashboardPos == -1) {
        throw new OperationException("Dashboard sheet not found in file " + file.getAbsolutePath());
      }
      
      XSSFSheet sheet = workbook.getSheetAt(dashboardPos);

      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

      // Create the root element
      Document doc = docBuilder.newDocument();
      Element rootElement = doc.createElement("table");
      doc.appendChild(rootElement);

      // Iterate through the cells of the sheet
      for (int i = 9; i <= 25; i++) {
        // Indexes 9 through 25 are spreadsheet rows 10 to 26. A row element is appended for every
        // index, so the output always has 17 rows in sheet order.
        XSSFRow row = sheet.getRow(i); // row index starts from 0
        // create a row element for each row in the Excel sheet
        Element rowElem = doc.createElement("row");
        rootElement.appendChild(rowElem);
        // A row that was never used has no cells and stays an empty row element.
        if (row == null) {
          continue;
        }

        // Columns A through K (0 to 10) are scanned with B left out, giving at most ten cells per
        // row.
        for (int j = 0; j <= 10; j++) {
          if (j == 1) {
            continue; // skip column B (index 1)
          }

          Cell cell = row.getCell(j, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
          if (cell == null) {
            continue;
          }
          
          // Each cell rescans all merged regions of the sheet.
          int colspan = getColspan(cell, sheet); 
          // Inside a horizontal merge only the top-left cell carries content. With C10:E10 merged,
          // C is emitted with colspan 3 and the blank D and E are dropped.
          if (cell.getCellType() == CellType.BLANK && colspan > 1) {
            continue;
          }
          
          Element cellElem = doc.createElement("cell");
          rowElem.appendChild(cellElem);
          
          cellElem.setAttribute("colspan", String.valueOf(colspan));

          // Class names are appended with a trailing space each, as in "bold align-right ".
          StringBuilder classStr = new StringBuilder();
          
          int fontIndex = cell.getCellStyle().getFontIndexAsInt();
          XSSFFont font = workbook.getFontAt(fontIndex);
          if (font.getBold()) {
            classStr.append("bold ");
          }
          if (font.getItalic()) {
            classStr.append("italic ");
          }        
          
          // An explicit right or centered alignment wins. For any other alignment, numbers are
          // right-aligned.
          switch(cell.getCellStyle().getAlignment()) {
            case RIGHT: classStr.append("align-right "); break;
            case CENTER:           
            case CENTER_SELECTION: classStr.append("align-center "); break;
            default : {
              // For formulas, the result type stored in the file decides; it is not re-evaluated
              // here.
              if (cell.getCellType() == CellType.NUMERIC 
              || (cell.getCellType() == CellType.FORMULA 
              && cell.getCachedFormulaResultType() == CellType.NUMERIC)) 
                classStr.append("align-right ");
            }
          }
                  
          Element value = doc.createElement("value");
          cellElem.appendChild(value);
          if (cell.getCellType() == CellType.FORMULA) {
            value.setTextContent(formatter.formatCellValue(cell, evaluator));
          } else {
            value.setTextContent(formatter.formatCellValue(cell));            
          }
          // When no font or alignment rule applies, the attribute is an empty string.
          cellElem.setAttribute("class", classStr.toString());
        }
      }

      // Write the content into an XML file
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      
      // Indentation is only added when debug logging is on. The elements and text are the same
      // either way.
      if (log4j.isDebugEnabled()) {
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(4));
      }
      
      DOMSource source = new DOMSource(doc);
      StreamResult result = new StreamResult(out);

      transformer.transform(source, result);
    } catch (IOException ioe) {
      // The workbook is read inside this same block, so this IOException may also come from
      // reading a file that is not a valid workbook, not only from opening one.
      outFile.delete();
      log4j.error("Could not open file: " + file.getAbsoluteFile(), ioe);
      throw new OperationException("Could not open file: " + file.getAbsoluteFile(), ioe);
    } catch (ParserConfigurationException | TransformerException ex) {
      outFile.delete();
      log4j.error("Could not write to file: " + outFile.getAbsoluteFile(), ex);
      throw new OperationException("Could not write to file: " + outFile.getAbsoluteFile(), ex);
      
    } catch (OperationException | RuntimeException ex) {
      // A failed import leaves no cache file, so a later call imports the document again.
      outFile.delete();
      throw ex;
    }
  }
  
  /**
   * Uses the first merged region that contains the cell and counts only its columns; row spans are
   * ignored. A region over columns 2 to 4 gives 1 + 4 - 2 = 3. A cell outside every region gets 1.
   */
  private int getColspan(Cell cell, XSSFSheet sheet) {
    List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
    for (CellRangeAddress region : mergedRegions) {
      if (region.isInRange(cell)) {
        return 1 + region.getLastColumn() - region.getFirstColumn();
      }
    }
    return 1;
  }
  
 /**
  * Uses its own XamEngine rather than iXE and takes the first row returned by the "GetDocument"
  * operation. A null or empty list becomes OperationException "Doc not found".
  */
 public VpDocument getDocument(Integer pDocId) throws OperationException {
   XamEngine lXE = new XamEngine();
    try {
      Dataset lDS = lXE.getDataset("Documenten");

      Operation lOper = lDS.getOperation("GetDocument");
      lOper.setParameter("doc_id", pDocId);
      // The empty body creates an anonymous subclass, which keeps the type argument VpDocument
      // recorded in its generic superclass at runtime.
      ListGeneric<VpDocument> lDocOper = new ListGeneric<VpDocument>(lOper) {};
      List<VpDocument> docs = lDocOper.execute();
      if (docs == null || docs.isEmpty())
        throw new OperationException("Doc not found");
      return docs.get(0);
    } catch (DatasetException ex) {
      throw new OperationException(ex);
    }      
  }
}
