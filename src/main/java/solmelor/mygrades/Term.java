/*
 * One term's name, ID, career and institution plus the Grades parsed for it. It is Serializable so
 * the whole term, grades included, can be passed to TermDetails in an Intent bundle.
 */
package solmelor.mygrades;

import java.io.Serializable;
import java.util.Vector;

public class Term implements Serializable {
    private static final long serialVersionUID = 1L;
    private String _termName;
    private int _termID;
    private String _career;
    private String _institution;
    /**
     * Starts empty and is filled through addGrade; getGrades returns this same vector, not a copy.
     */
    private Vector<Grade> grades;

    public Term(String termName, int termID, String career, String institution) {
        this._termName = termName;
        this._termID = termID;
        this._career = career;
        this._institution = institution;
        this.grades = new Vector<Grade>(5);
    }

    public void addGrade(Grade grade) {
        grades.add(grade);
    }

    public int countGrades() {
        return grades.size();
    }

    public String getTermName() {
        return this._termName;
    }

    public int getTermID() {
        return this._termID;
    }

    public String getCareer() {
        return this._career;
    }

    public String getInstitution() {
        return this._institution;
    }

    /**
     * Returns only the name, so anything that renders a term as text shows just that.
     */
    public String toString() {
        return _termName;
    }

    public Vector<Grade> getGrades() {
        return grades;
    }
}
