/*
 * Holds one row of the active-applications list as plain strings. The parser fills it field by
 * field through the setters, and the list screen reads it back. No value is parsed, trimmed or
 * checked, and any field whose cell was not found on the page stays null.
 */
package solmelor.myjobmine;

public class ActiveApplication {

	private String id_;
	private String title_;
	private String employer_;
	private String unit_;
	private String term_;
	private String jobStatus_;
	private String appStatus_;
	private String charDate_;
	/**
	 * Kept as the text scraped from the page, not as a number, so callers must convert it
	 * themselves.
	 */
	private String appsCount_;
	
	public String getId() {
		return id_;
	}
	public void setId(String id) {
		id_ = id;
	}
	public String getTitle() {
		return title_;
	}
	public void setTitle(String title) {
		this.title_ = title;
	}
	public String getEmployer() {
		return employer_;
	}
	public void setEmployer(String employer) {
		this.employer_ = employer;
	}
	public String getUnit() {
		return unit_;
	}
	public void setUnit(String unit) {
		this.unit_ = unit;
	}
	public String getTerm() {
		return term_;
	}
	public void setTerm(String term) {
		this.term_ = term;
	}
	public String getJobStatus() {
		return jobStatus_;
	}
	public void setJobStatus(String jobStatus) {
		this.jobStatus_ = jobStatus;
	}
	public String getAppStatus() {
		return appStatus_;
	}
	public void setAppStatus(String appStatus) {
		appStatus_ = appStatus;
	}
	public String getCharDate() {
		return charDate_;
	}
	public void setCharDate(String charDate) {
		charDate_ = charDate;
	}
	public String getAppsCount() {
		return appsCount_;
	}
	public void setAppsCount(String appsCount) {
		appsCount_ = appsCount;
	}
}
