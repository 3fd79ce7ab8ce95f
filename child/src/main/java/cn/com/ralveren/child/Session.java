/*
 * Process-wide singleton holding who is signed in: the role type, the teacher or parents record,
 * the school, global settings, and the lists of classes and students. index selects one entry in
 * those lists and every student and class getter reads it, returning null when the list is absent,
 * too short or holds null there. The visibility checks combine the role with the school flags on
 * MainActivity.school. destroy swaps in a fresh empty instance, so callers must call getInstance
 * again rather than keep an old reference.
 */
package cn.com.ralveren.child;

import cn.com.ralveren.child.school.School;

import java.util.List;

public class Session {

    public static final int TEACHER = 0; // 老师

    public static final int PARENTS = 1; // 家长

    public static final int ANONYMOUS = -1; // 匿名

    /**
     * Eagerly created; destroy replaces it. A fresh instance has type 0, which equals TEACHER,
     * until setType is called.
     */
    private static Session session = new Session();

    private List<JSONullableObject> classesList;

    private JSONullableObject global;

    private String id;

    private JSONullableObject parents;

    private List<JSONullableObject> studentList;

    private JSONullableObject teacher;

    private int type;

    private JSONullableObject school;

    /**
     * Not range checked when set; getters return null for an index at or past a list's end.
     */
    private int index;

    private Session() {
        super();
    }

    public static Session getInstance() {
        return session;
    }

    public void destroy() {
        session = null;
        session = new Session();
    }

    public void setCurrentIndex(int index) {
        this.index = index;
    }

    public boolean isAnonymous() {
        return getType() == ANONYMOUS;
    }

    public boolean isTeacher() {
        return getType() == TEACHER;
    }

    public boolean isTeacherAdmin() {
        // Needs the teacher role plus a teacher record whose type field is 6.
        return getType() == TEACHER && teacher != null && teacher.getInt("type") == 6;
    }

    public boolean isParents() {
        return getType() == PARENTS;
    }

    public long getAuthedId() {
        // The teacher record wins when both are set; with neither, the result is 0.
        if (teacher != null) {
            return teacher.getLong("id");
        } else if (parents != null) {
            return parents.getLong("id");
        }
        return 0;
    }

    public String getStudentId() {
        if (studentList != null && studentList.size() > index && studentList.get(index) != null) {
            return studentList.get(index).getString("id");
        }
        return null;
    }

    public String getStudentName() {
        if (studentList != null && studentList.size() > index && studentList.get(index) != null) {
            return studentList.get(index).getString("name");
        }
        return null;
    }

    public String getClassesId() {
        // The classes list is tried first, then the selected student's classesId, both at the same
        // index.
        if (classesList != null && classesList.size() > index && classesList.get(index) != null) {
            return classesList.get(index).getString("id");
        } else
        if (studentList != null && studentList.size() > index && studentList.get(index) != null) {
            return studentList.get(index).getString("classesId");
        }
        return null;
    }

    public String getClassesName() {
        if (classesList != null && classesList.size() > index && classesList.get(index) != null) {
            return classesList.get(index).getString("name");
        } else
        if (studentList != null && studentList.size() > index && studentList.get(index) != null) {
            return studentList.get(index).getString("classesName");
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getSchoolId() {
        // 0 when no school is set.
        return school == null ? 0 : school.getLong("id");
    }

    public JSONullableObject getSchool() {
        return school;
    }

    public void setSchool(JSONullableObject school) {
        this.school = school;
    }

    public JSONullableObject getGlobal() {
        return global;
    }

    public void setGlobal(JSONullableObject global) {
        this.global = global;
    }

    public JSONullableObject getTeacher() {
        return teacher;
    }

    public void setTeacher(JSONullableObject teacher) {
        this.teacher = teacher;
    }

    public JSONullableObject getParents() {
        return parents;
    }

    public void setParents(JSONullableObject parents) {
        this.parents = parents;
    }

    public List<JSONullableObject> getClassesList() {
        return classesList;
    }

    public void setClassesList(List<JSONullableObject> classesList) {
        this.classesList = classesList;
    }

    public List<JSONullableObject> getStudentList() {
        return studentList;
    }

    public void setStudentList(List<JSONullableObject> studentList) {
        this.studentList = studentList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isMessageAvailable(int type) {
        School school = MainActivity.school;
        // The school-wide switch and anonymous users turn everything off first.
        if(!school.isMessageAvailable() || isAnonymous()) {
            return false;
        }
        // The role-specific flag applies only when the asked-about type matches the current role;
        // e.g. a teacher asking about PARENTS gets true once the school-wide switch is on.
        if(isTeacher() && type == TEACHER) {
            return school.isMessageTeacherAvailable();
        } else if (isParents() && type == PARENTS) {
            return school.isMessageParentsAvailable();
        }
        return true;
    }

    public boolean isMobileVisible(int type) {
        School school = MainActivity.school;
        if(!school.isMobileVisible() || isAnonymous()) {
            return false;
        }
        // Same rule as isMessageAvailable, using the mobile flags.
        if(isTeacher() && type == TEACHER) {
            return school.isMobileTeacherVisible();
        } else if (isParents() && type == PARENTS) {
            return school.isMobileParentsVisible();
        }
        return true;
    }
}
