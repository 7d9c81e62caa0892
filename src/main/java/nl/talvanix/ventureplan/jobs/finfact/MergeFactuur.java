/*
 * Merges the invoice documents of each pending run into one PDF and mails the invoices that are
 * not merged. For every run that ListMerged returns, it creates a merged-document record and links
 * it to the task. It then logs in over HTTP to get a session id and downloads each listed document
 * from the docstore, converting non-PDF files and storing them back. Each document either goes
 * into a PDFBox merger and is marked merged, or goes out through CreateFactuurMail. The merged
 * file is then uploaded under the new document id. The rundate and medewerker_id parameters must
 * be set before execution, and the session id from httpLogin is shared by every URL and upload.
 */
package nl.talvanix.ventureplan.jobs.finfact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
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
import nl.innovationinvestments.cheyenne.daemon.utils.DocStore;
import nl.innovationinvestments.pdfconversie.ConvertWordToPdf;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.FileUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

/**
 * Engine operation whose real work is in executeAsResultset; executeAsValueList runs that same
 * merge, and both return null rather than data.
 */
public class MergeFactuur implements Operation {

    public static final String SOURCECODE_VERSION = "$Revision: 1.7 $";

    private static Logger log4j = Log4jUtil.createLogger();
    private static ProcessLogger PROCESS_LOGGER =
        ProcessLogManager.getLogger(MergeFactuur.class);
    /**
     * Keys into iParams; executeAsResultset casts these values to String, so callers must pass
     * rundate and medewerker_id as strings.
     */
    private static final String cRunDate = "rundate";
    private static final String cUserId = "user_id";
    private static final String cMedewerkerId = "medewerker_id";

    private Dataset iDataset;
    /**
     * Filled by setParameter; a second value for the same name replaces the first.
     */
    private Map<String, Object> iParams;
    private Properties          iProperties;
    /**
     * Dataset whose named operations (ListMerged, ListDocsByRun, CreateMergedDocument, UpdateTask,
     * SetMerged, CreateFactuurMail) drive the whole run.
     */
    private Dataset             iDsFactuur = null;
    private XamEngine           iXE = null;
    /**
     * Keeps the cookie state in which httpLogin finds the session cookie.
     */
    private HttpClient          client;
    private static MultiThreadedHttpConnectionManager connMan;
    private String              iLocalBase = null;
    /**
     * JSESSIONID value from httpLogin; null until a login succeeds, then put into every docstore
     * URL and DocStore upload.
     */
    private String              iSession = null;

    /**
     * Resolves the Factuur dataset eagerly, so a missing dataset fails construction with an
     * OperationException instead of failing at execution.
     */
    public MergeFactuur() throws OperationException {
        iXE = new XamEngine();
        iParams = new HashMap<String, Object>();
        try {
            iDsFactuur = iXE.getDataset("Factuur");
        } catch (DatasetException e) {
            throw new OperationException(e);
        }
        connMan =
            new MultiThreadedHttpConnectionManager();
        client = new HttpClient(connMan);
        iLocalBase = ConfigurationProperties.get().get("LOCAL_BASE");
    }
    
    /* Dummy implementation */
    public Operator getOperator(String pName) {
        return null;
    }

    public void setParameter(String pName, Object pValue) throws OperationException {
        iParams.put(pName, pValue);
    }
    /**
     * The list-valued overload stores nothing, so such values never reach iParams.
     */
    public void setParameter(String pName, List<Object> pValue){
    }

    public boolean canExecute() {
        return true;
    }

    public boolean supportsResultset() {
        return true;
    }

    public ResultSet executeAsResultset() throws OperationException {
        PROCESS_LOGGER.start("Merge facturen", 1);
        // Each row ListMerged returns for status 1 is one run, identified by its TASK_ID.
        Operation lMerged = iDsFactuur.getOperation("ListMerged");
        lMerged.setParameter("status", 1);
        ResultSet lRSMerged = lMerged.executeAsResultset();
        // SetMerged and CreateFactuurMail are fetched once and reused for every document of every
        // run, so a parameter set for one row stays set for the next unless it is overwritten.
        Operation lSetMerged = iDsFactuur.getOperation("SetMerged");
        
        Operation lEmail = iDsFactuur.getOperation("CreateFactuurMail");
        String lFromEmail = ConfigurationProperties.get().get("Factuur.from.email");
        String lFromName = ConfigurationProperties.get().get("Factuur.from.name");
        String lBccName = ConfigurationProperties.get().get("Factuur.bcc");
        
        try {
            while (lRSMerged.next()) {
                log4j.info("Merging facturen for run: "+lRSMerged.getInt("TASK_ID"));
                Operation lFactuur = iDsFactuur.getOperation("ListDocsByRun");
                lFactuur.setParameter("task_id", lRSMerged.getInt("TASK_ID"));
                lFactuur.setParameter("leningsoort", "");
                lFactuur.setParameter("type_finananciering", "");
                lFactuur.setParameter("im", "");
                lFactuur.setParameter("fonds", "");
                ResultSet lRCFacturen = lFactuur.executeAsResultset();
                
                Operation lDocMerged = iDsFactuur.getOperation("CreateMergedDocument");
                // Parsed inside the loop; a missing or non-numeric value (null, "abc") throws
                // NumberFormatException, which the outer catch wraps as "Error getting factuur
                // runs". "42" gives 42.
                Integer lMedewerker = Integer.parseInt((String)iParams.get(cMedewerkerId));
                lDocMerged.setParameter(cRunDate, (String)iParams.get(cRunDate));
                lDocMerged.setParameter(cMedewerkerId, lMedewerker);
                // The returned row supplies p_doc_id for the task link and title as the temp file
                // prefix.
                ResultSet lRCDoc = lDocMerged.executeAsResultset();
                String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");

                // A fresh merger per run, so sources added for one run never end up in the next
                // run's file.
                PDFMergerUtility ut = new PDFMergerUtility();
                
                // Logs in again for each run, refreshing iSession before any URL or upload uses
                // it.
                httpLogin();

                try {
                    // This OperationException is not caught by the SQL/IO catch below, so it ends
                    // the whole operation and skips any remaining runs.
                    if (!lRCDoc.next()) {
                        throw new OperationException("Could not created merged document record");
                    } else {
                        Operation lUpdateTask = iDsFactuur.getOperation("UpdateTask");
                        lUpdateTask.setParameter("task_id", lRSMerged.getInt("TASK_ID"));
                        lUpdateTask.setParameter("doc_id", lRCDoc.getInt("p_doc_id"));
                        // The task is linked to the new document before any file is handled, so
                        // the link remains even if a later step fails.
                        lUpdateTask.executeAsValueMap();

                        //
                        // Create PDF document
                        //
                        File lMergedPdf = File.createTempFile(lRCDoc.getString("title"), ".pdf");
                        // The temp file is removed only when the JVM exits, not at the end of the
                        // run.
                        lMergedPdf.deleteOnExit();
                        ut.setDestinationFileName(lMergedPdf.getAbsolutePath());
                        log4j.info("Merged document path: "+lMergedPdf.getAbsolutePath());
                        while (lRCFacturen.next()) {
                            // The URL is DOCSTORE_BASE + docstore_loc + "?P_DOC_ID=" + doc_id +
                            // "&sid=" + session; for docstore_loc "/12/inv.docx" and doc_id 7 the
                            // path part ends in "/12/inv.docx?P_DOC_ID=7&sid=" followed by the
                            // session id.
                            String lUrl = lDocstoreBase+lRCFacturen.getString("docstore_loc");
                            lUrl += "?P_DOC_ID="+lRCFacturen.getInt("doc_id");
                            lUrl += "&sid="+iSession;
                            
                            // JDBC getBoolean yields false for SQL NULL, so a row without a flag
                            // is mailed rather than merged.
                            Boolean doMerge = lRCFacturen.getBoolean("DO_MERGE");
                            // The comparison is exact and case-sensitive, so any extension other
                            // than "pdf", including "PDF", takes the conversion path.
                            if (!lRCFacturen.getString("DOC_EXT").equals("pdf")) {
                                if (log4j.isDebugEnabled()) {
                                    log4j.debug("Get doc for url "+lUrl);
                                }
                                String lAttachmentName = FileUtil.removePath(lRCFacturen.getString("new_version_path"), '/');
                                String pdfName = FileUtil.stripExtention(lAttachmentName) + ".pdf";
                                // createTempFile adds random characters to the prefix, so the file
                                // on disk is not named pdfName; the FilePart below therefore
                                // passes pdfName separately as the uploaded file name.
                                File lpdfDoc = File.createTempFile(pdfName, ".pdftmp",null);
                                lpdfDoc.deleteOnExit();
                                File lDoc = File.createTempFile(lRCFacturen.getString("doc_name"), ".docxtmp",null);
                                lDoc.deleteOnExit();
                                // Downloads with the session-bearing URL; the file is Word input
                                // for convertToPdf.
                                FileUtil.copyURLToFile(new URL(lUrl), lDoc);
                                if (log4j.isDebugEnabled()) {
                                    log4j.debug("--convert to: "+lpdfDoc.getAbsolutePath());
                                }
                                convertToPdf(lpdfDoc, lDoc);
                                // The converted PDF is stored in the directory part of
                                // new_version_path, with a trailing slash added.
                                String docStoreLoc = FileUtil.getPath(lRCFacturen.getString("new_version_path"), '/')+"/";
                                /* Save to docstore */
                                try {
                                    DocStore lDocstore = new DocStore(iSession);
                                    Part[] lParts = {
                                            new StringPart("URL", docStoreLoc),
                                            new StringPart("sid",iSession),
                                            new StringPart("P_DOC_ID",Integer.toString(lRCFacturen.getInt("doc_id"))),
                                            new FilePart(lpdfDoc.getName(), pdfName,
                                                         lpdfDoc)
                                    };
                                    // The upload target carries the row's ug_name as cusername.
                                    lDocstore.Store(lpdfDoc,lpdfDoc.getName(),lParts, docStoreLoc+"?cusername="+lRCFacturen.getString("ug_name"));
                                } catch (IOException e) {
                                    log4j.error("Error uploading generated document", e);
                                    // An upload failure aborts the operation; mails already sent
                                    // and rows already marked merged in this run stay as they are.
                                    throw new OperationException(e);
                                }
                                if (doMerge) {
                                    ut.addSource(lpdfDoc);
                                } else {
                                    // URLEncoder turns spaces into '+', which is replaced by %20;
                                    // "my inv.pdf" becomes "my+inv.pdf" and then "my%20inv.pdf".
                                    String encDocLocation = 
                                        URLEncoder.encode(lDocstoreBase + docStoreLoc + pdfName, StandardCharsets.UTF_8.toString()).replaceAll("\\+", "%20");
                                    String lFileUrl = "jsp/callDocstore.jsp?url="+encDocLocation;
                                    
                                    lEmail.setParameter("email_to", lRCFacturen.getString("o_email_adm"));
                                    lEmail.setParameter("email_from", lFromEmail);
                                    lEmail.setParameter("name_from", lFromName);
                                    // Set only when Factuur.bcc is configured.
                                    if (lBccName != null) {
                                        lEmail.setParameter("email_bcc", lBccName);
                                    }
                                    // If the row has no o_email_adm2 column, getString throws
                                    // SQLException, the cc keeps whatever value it had before, and
                                    // the mail is still sent.
                                    try {
                                        lEmail.setParameter("email_cc", lRCFacturen.getString("o_email_adm2"));
                                    } catch (SQLException e) {
                                    }
                                    lEmail.setParameter("subject", "Factuur: "+lRCFacturen.getString("factuur_nr"));
                                    // The attachment name gets ".pdf" because the mailed file is
                                    // the converted one.
                                    lEmail.setParameter("doc_name", FileUtil.stripExtention(lRCFacturen.getString("doc_name"))+".pdf");
                                    lEmail.setParameter("mail_url", "cddid=mail.factuur&cmode=mail/factuur&P_NOTA_ID="+lRCFacturen.getInt("nota_id"));
                                    lEmail.setParameter("doc_url", lFileUrl);
                                    lEmail.setParameter("org_id", lRCFacturen.getInt("org_id"));
                                    lEmail.setParameter("doc_id", lRCFacturen.getInt("doc_id"));
                                    
                                    // One mail per non-merged document, built from the parameters
                                    // that are set on the shared operation at this moment.
                                    lEmail.executeAsValueMap();
                                }
                            } else {
                                if (log4j.isDebugEnabled()) {
                                    log4j.debug("Get doc for url "+lUrl);
                                }
                                // PDF sources are downloaded unchanged; unlike converted files,
                                // they are not uploaded again.
                                File lDoc = File.createTempFile(lRCFacturen.getString("doc_name")+".pdf", ".pdftmp",null);
                                lDoc.deleteOnExit();
                                FileUtil.copyURLToFile(new URL(lUrl), lDoc);
                                
                                if (doMerge) {
                                    ut.addSource(lDoc);
                                } else {
                                    // Only the docstore URL is encoded; the cusername suffix is
                                    // appended afterwards and stays unencoded in the link.
                                    String encDocLocation = 
                                        URLEncoder.encode(lDocstoreBase + lRCFacturen.getString("docstore_loc"), StandardCharsets.UTF_8.toString());
                                    String lFileUrl = 
                                        "jsp/callDocstore.jsp?url="+
                                        encDocLocation+"?cusername="+lRCFacturen.getString("ug_name");
                                    
                                    lEmail.setParameter("email_to", lRCFacturen.getString("o_email_adm"));
                                    lEmail.setParameter("email_from", lFromEmail);
                                    lEmail.setParameter("name_from", lFromName);
                                    // No cc: the one an earlier mail of this run set is cleared.
                                    lEmail.setParameter("email_cc", null);
                                    lEmail.setParameter("subject", "Factuur:"+lRCFacturen.getString("factuur_nr"));
                                    lEmail.setParameter("doc_name", lRCFacturen.getString("doc_name"));
                                    lEmail.setParameter("mail_url", "cddid=mail.factuur&cmode=mail/factuur&P_NOTA_ID="+lRCFacturen.getInt("nota_id"));
                                    lEmail.setParameter("doc_url", lFileUrl);
                                lEmail.setParameter("org_id", lRCFacturen.getInt("org_id"));
                                lEmail.setParameter("doc_id", lRCFacturen.getInt("doc_id"));
                                    
                                    lEmail.executeAsValueMap();
                                }
                            }
                            // Only documents added to the merger are marked, as merged=1, per
                            // nota_id and task.
                            if (doMerge) {
                                lSetMerged.setParameter("nota_id", lRCFacturen.getInt("nota_id"));
                                lSetMerged.setParameter("task_id", lRSMerged.getInt("TASK_ID"));
                                // Doc merge ok
                                lSetMerged.setParameter("merged", 1);
                                lSetMerged.executeAsValueMap();
                            }
                        }
                        // Writes all added sources into the destination file, buffering in temp
                        // files rather than in heap memory; with no sources the file keeps the
                        // zero length createTempFile gave it.
                        ut.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
                        // When every document was mailed nothing is merged, and no empty file is stored.
                        if (lMergedPdf.length() == 0) {
                            continue;
                        }
                        /* Save to docstore */
                        DocStore lDocstore = new DocStore(iSession);
                        Part[] lParts = {
                                new StringPart("URL", lRCDoc.getString("P_DOC_ID")+"/"),
                                new StringPart("sid",iSession),
                                new StringPart("P_DOC_ID",lRCDoc.getString("P_DOC_ID")),
                                new FilePart(lMergedPdf.getName(), lMergedPdf.getName(),
                                             lMergedPdf)
                        };
                        lDocstore.Store(lMergedPdf,lMergedPdf.getName(),lParts, "/"+lRCDoc.getString("P_DOC_ID")+"/"+"?cusername="+getUserName(lMedewerker));
                    }
                } catch (SQLException | IOException e) {
                    String message = "Error merging facturen";
                    log4j.error(message, e);
                    throw new OperationException(message, e);
                }
            }
            
            
        } catch (SQLException | NumberFormatException e) {
            String message = "Error getting factuur runs";
            log4j.error(message, e);
            throw new OperationException(message, e);
        }
        // Reached only when every run succeeded; any exception skips the completion log.
        PROCESS_LOGGER.complete("Merge facturen", 1);

        return null;
    }

    /**
     * Reads the Medewerker record by id and returns its ug_name, or "" when no row matches, which
     * leaves cusername empty in the merged upload.
     */
    private String getUserName(Integer pMedewerker) throws OperationException {
        Dataset lMedewerker;
        try {
            lMedewerker = iXE.getDataset("Medewerker");
        } catch (DatasetException e) {
            throw new OperationException(e);
        }
        Operation lRead = lMedewerker.getRead();
        lRead.setParameter("medewerker_id", pMedewerker);
        ResultSet lRSMedewerker = lRead.executeAsResultset();
        try {
            if (lRSMedewerker.next()) {
                return lRSMedewerker.getString("ug_name");
            } else {
                return "";
            }
        } catch (SQLException e) {
            log4j.error("Could not get username for medewerker "+pMedewerker);
            throw new OperationException("Could not get username for medewerker "+pMedewerker, e);
        }
        
    }

    /**
     * Any exception from the converter is rethrown as IOException; both streams are closed in
     * finally, the output first.
     */
    private void convertToPdf(File lpdfDoc, File lDoc) throws FileNotFoundException, IOException {
        FileInputStream lIn = new FileInputStream(lDoc);
        FileOutputStream lOut = new FileOutputStream(lpdfDoc);
        try {
            ConvertWordToPdf.convert(lIn, lOut);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            lOut.close();
            lIn.close();
        }
    }

    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
        return null;
    }

    /**
     * Runs the full merge as a side effect and returns null; lResult is always null here.
     */
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        ResultSet lResult = executeAsResultset();
        log4j.info("Resultset: "+lResult);
        return null;
    }

    public void close() {
    }

    public void setProperties(Properties pProperties) {
            iProperties = pProperties;
    }

    public void setDataset(Dataset pDataset) {
        iDataset = pDataset;
    }

    public String getDescription() {
        return "Merges the yeraly account statements";
    }
    
    /**
     * Sends the configured credentials as UTF-8 URL-encoded query parameters. On status 200 it
     * takes the JSESSIONID cookie from the client state. If that cookie is missing, iSession keeps
     * its previous value, which is null on the first call. Any other status logs the response body
     * and throws. releaseConnection in finally returns the connection to the manager on every
     * path.
     */
    private void httpLogin() throws OperationException {
        String lUser = ConfigurationProperties.get().get("Cheyenne.username");
        String lPassword =ConfigurationProperties.get().get("Cheyenne.password");
        String lUrl = iLocalBase+"/cheyenne?cddid=main&cmode=kpwindow_ventureplan";
        lUrl += "&_username="+URLEncoder.encode(lUser, StandardCharsets.UTF_8)+"&_passwd="+URLEncoder.encode(lPassword, StandardCharsets.UTF_8);
        if (log4j.isDebugEnabled()) {
            // the password is part of the url, so it is left out of the log
            log4j.debug("Logging in with url: "+iLocalBase+"/cheyenne?cddid=main&cmode=kpwindow_ventureplan&_username="+lUser);
        }
        GetMethod get = new GetMethod(lUrl);
            
        try {
            int statusCode = client.executeMethod(get);
            if (statusCode == HttpStatus.SC_OK) {
                HttpState state = client.getState();
                Cookie[] lCookies = state.getCookies();
                for (Cookie lCookie:lCookies) {
                    if (lCookie.getName().equals("JSESSIONID")) {
                        log4j.info("Got session id: "+lCookie.getValue());
                        iSession = lCookie.getValue();
                    }
                }
            } else {
                log4j.error("Method failed: " + get.getStatusLine());
                String lContent = get.getResponseBodyAsString();
                log4j.info("Method body: "+"\n"+lContent);
                throw new OperationException("Method failed: " + get.getStatusLine());
            }
        } catch (IOException e) {
            String msg = "Error logging in";
            log4j.error(msg, e);
            throw new OperationException(msg, e);
        } finally {
            get.releaseConnection();
        }
        
    }
    
    /**
     * Requests the logout page with the same client and cookies; a status other than 200 logs the
     * body and throws an OperationException.
     */
    private void httpLogout() throws OperationException {
        String lUrl = iLocalBase+"/jsp/logout.jsp";
        if (log4j.isDebugEnabled()) {
            log4j.debug("Logging out with url: "+lUrl);
        }
        GetMethod get = new GetMethod(lUrl);
            
        try {
            int statusCode = client.executeMethod(get);
            if (statusCode != HttpStatus.SC_OK) {
                log4j.error("Method failed: " + get.getStatusLine());
                String lContent = get.getResponseBodyAsString();
                log4j.info("Method body: "+"\n"+lContent);
                throw new OperationException("Method failed: " + get.getStatusLine());
            }
        } catch (IOException e) {
            String msg = "Error logging in";
            log4j.error(msg, e);
            throw new OperationException(msg, e);
        } finally {
            get.releaseConnection();
        }
        
    }
    



}
