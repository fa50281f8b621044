/*
 * Holds one class's result as five strings, kept exactly as read from the grades page, with
 * getters and a multi-line toString. It is Serializable so it can travel inside a Term through an
 * Intent bundle.
 */
package solmelor.mygrades;

import java.io.Serializable;

public class Grade implements Serializable {
    /**
     * A fixed id keeps the serialized form compatible as long as the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;
    String _className;
    String _classCode;
    String _units;
    String _grade;
    String _gradePoints;

    public Grade(String className, String classCode, String units,
            String grade, String gradePoints) {
        this._className = className;
        this._classCode = classCode;
        this._units = units;
        this._grade = grade;
        this._gradePoints = gradePoints;
    }

    public String getClassName() {
        return this._className;
    }

    public String getClassCode() {
        return this._classCode;
    }

    public String getUnits() {
        return this._units;
    }

    public String getGrade() {
        return this._grade;
    }

    public String getGradePoints() {
        return this._gradePoints;
    }

    /**
     * Puts code, name, grade, grade points and units on separate lines; the grade parser logs this
     * text for each class it reads.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Code: ").append(this._classCode);
        builder.append("\nName: ").append(this._className);
        builder.append("\nGrade: ").append(this._grade);
        builder.append("\nGrade Points: ").append(this._gradePoints);
        builder.append("\nUnits: ").append(this._units);

        return builder.toString();
    }
}
