/*
 * Supplies the server root shared by official schools, read once from the child.url system
 * property or a built-in default, with /rest and /files appended to it.
 */
package cn.com.ralveren.child.school;

public abstract class OfficialSchool implements School {

	private static String URL = System.getProperty("child.url", "http://203.0.113.10:6080/child");

	private static String URL_REST = URL + "/rest";

	private static String URL_FILE = URL + "/files";

	@Override
	public String getUrl() {
		return URL;
	}

	@Override
	public String getRestUrl() {
		return URL_REST;
	}

	@Override
	public String getFileUrl() {
		return URL_FILE;
	}
}
