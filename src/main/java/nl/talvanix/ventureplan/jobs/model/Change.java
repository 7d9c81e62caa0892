package nl.talvanix.ventureplan.jobs.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.Persistence;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import nl.knowledgeplaza.util.ConfigurationProperties;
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

	private static final String[] cJdbcKeys = { "javax.persistence.jdbc.driver", "javax.persistence.jdbc.url",
			"javax.persistence.jdbc.user", "javax.persistence.jdbc.password" };

	private static EntityManagerFactory cEmf = null;
	private static String cEmfUrl = null;

	/**
	 * iId stays null until it is set.
	 */
	@Id
	@Column(name="id")
	private Integer iId = null;

	@Column(name="change_type")
	private String iChangeType = null;
	
	@Column(name="item_type")
	private String iItemType = null;
	
	/**
	 * iItemId, iStatus and iErrorCount start at 0 rather than null, so a new Change reports 0 for
	 * these until a setter changes them. Their setters still accept null.
	 */
	@Column(name="item_id")
	private Integer iItemId = 0;
	
	@Column(name="target")
	private String iTarget = null;
	
	@Column(name="status")
	private Integer iStatus = 0;
	
	/**
	 * iErrorReason and iErrorCount are independent fields. Setting one never changes the other.
	 */
	@Column(name="error_reason")
	private String iErrorReason = null;
	
	@Column(name="error_count")
	private Integer iErrorCount = 0;
	
	@Column(name="create_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date iCreateDate = null;
	
	/**
	 * iCreateDate is only changed through its setter. iExecuteDate is also set by markAsError and
	 * markAsSuccess.
	 */
	@Column(name="execute_date")
	@Temporal(TemporalType.TIMESTAMP)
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


	/**
	 * One factory for the database of the configuration in force; a new url gives a new factory.
	 */
	private static synchronized EntityManager createEntityManager() {
		Map<String, String> lProps = new HashMap<String, String>();
		for (String lKey : cJdbcKeys) {
			if (ConfigurationProperties.get().get(lKey) != null) {
				lProps.put(lKey, ConfigurationProperties.get().get(lKey));
			}
		}
		String lUrl = lProps.get("javax.persistence.jdbc.url");
		if (cEmf == null || !lUrl.equals(cEmfUrl)) {
			if (cEmf != null) {
				cEmf.close();
			}
			cEmf = Persistence.createEntityManagerFactory("ventureplan", lProps);
			cEmfUrl = lUrl;
		}
		return cEmf.createEntityManager();
	}

	/**
	 * The open changes (status 0) of an item type for a target, in id order.
	 */
	public static List<Change> getChanges(String pItemType, String pTarget) {
		EntityManager lEm = createEntityManager();
		try {
			return lEm.createQuery("select c from Change c where c.iItemType = :itemType and c.iTarget = :target"
					+ " and c.iStatus = 0 order by c.iId", Change.class)
					.setParameter("itemType", pItemType)
					.setParameter("target", pTarget)
					.getResultList();
		} finally {
			lEm.close();
		}
	}

	/**
	 * Sets the status and reason, counts the error and saves the change.
	 */
	public void markAsError(int pStatus, String pReason) {
		iStatus = pStatus;
		iErrorReason = pReason;
		iErrorCount = (iErrorCount == null ? 0 : iErrorCount) + 1;
		iExecuteDate = new Date();
		save();
	}

	/**
	 * Sets status 1 and saves the change.
	 */
	public void markAsSuccess() {
		iStatus = 1;
		iExecuteDate = new Date();
		save();
	}

	private void save() {
		EntityManager lEm = createEntityManager();
		try {
			lEm.getTransaction().begin();
			lEm.merge(this);
			lEm.getTransaction().commit();
		} finally {
			if (lEm.getTransaction().isActive()) {
				lEm.getTransaction().rollback();
			}
			lEm.close();
		}
		log4j.info("Change " + iId + " saved with status " + iStatus);
	}

	@Override
	public String toString() {
		return "Change [id=" + iId + ", itemType=" + iItemType + ", itemId=" + iItemId + ", target=" + iTarget
				+ ", status=" + iStatus + "]";
	}
}
