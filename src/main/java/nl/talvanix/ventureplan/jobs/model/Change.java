package nl.talvanix.ventureplan.jobs.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * changes to sync to change table
 */
@Entity
@Table(name="vp_change")
public class Change {

    private static final long serialVersionUID = 1L;

	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
    
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * iId stays null until it is set.
	 */
	@Column(name="")
	private Integer iId = null;

	@Column(name="")
	private String iChangeType = null;
	
	@Column(name="")
	private String iItemType = null;
	
	/**
	 * iItemId, iStatus and iErrorCount start at 0 rather than null, so a new Change reports 0 for
	 * these until a setter changes them. Their setters still accept null.
	 */
	@Column(name="")
	private Integer iItemId = 0;
	
	@Column(name="")
	private String iTarget = null;
	
	@Column(name="")
	private Integer iStatus = 0;
	
	/**
	 * iErrorReason and iErrorCount are independent fields. Setting one never changes the other.
	 */
	@Column(name="")
	private String iErrorReason = null;
	
	@Column(name="")
	private Integer iErrorCount = 0;
	
	@Column(name="")
	private Date iCreateDate = null;
	
	/**
	 * iCreateDate and iExecuteDate are only ever changed through their setters. Nothing here fills
	 * them in automatically.
	 */
	@Column(name="")
	private Date iExecuteDate = null;
	

	
	/**
	 * @return the id
	 */
	public Integer getId() {
		return iId;
	}

	/**
	 * @param pId the id to set
	 */
	public void setId(Integer pId) {
		iId = pId;
	}

	/**
	 * @return the changetype
	 */
	public String getChangeType() {
		return iChangeType;
	}

	/**
	 * @param pChangeType the changetype to set
	 */
	public void setChangeType(String pChangeType) {
		iChangeType = pChangeType;
	}
	
	
	/**
	 * @return the itemType
	 */
	public String getItemType() {
		return iItemType;
	}

	/**
	 * @param pItemType the itemType to set
	 */
	public void setItemType(String pItemType) {
		iItemType = pItemType;
	}
	

	/**
	 * @return the itemId
	 */
	public Integer getItemId() {
		return iItemId;
	}

	/**
	 * @param pItemId the itemId to set
	 */
	public void setItemId(Integer pItemId) {
		iItemId = pItemId;
	}

	/**
	 * @return the target
	 */
	public String getTarget() {
		return iTarget;
	}

	/**
	 * @param pTarget the target to set
	 */
	public void setTarget(String pTarget) {
		iTarget = pTarget;
	}

	/**
	 * @return the status
	 */
	public Integer getStatus() {
		return iStatus;
	}

	/**
	 * @param pStatus the status to set
	 */
	public void setStatus(Integer pStatus) {
		iStatus = pStatus;
	}

	/**
	 * @return the errorReason
	 */
	public String getErrorReason() {
		return iErrorReason;
	}

	/**
	 * @param pErrorReason the errorReason to set
	 */
	public void setErrorReason(String pErrorReason) {
		iErrorReason = pErrorReason;
	}

	/**
	 * @return the errorCount
	 */
	public Integer getErrorCount() {
		return iErrorCount;
	}

	/**
	 * @param pErrorCount the errorCount to set
	 */
	public void setErrorCount(Integer pErrorCount) {
		iErrorCount = pErrorCount;
	}

	/**
	 * @return the createDate
	 */
	public Date getCreateDate() {
		return iCreateDate;
	}

	/**
	 * @param pCreateDate the createDate to set
	 */
	public void setCreateDate(Date pCreateDate) {
		iCreateDate = pCreateDate;
	}

	/**
	 * @return the executeDate
	 */
	public Date getExecuteDate() {
		return iExecuteDate;
	}

	/**
	 * @param pExecuteDate the executeDate to set
	 */
	public void setExecuteDate(Date pExecuteDate) {
		iExecuteDate = pExecuteDate;
	}



}
