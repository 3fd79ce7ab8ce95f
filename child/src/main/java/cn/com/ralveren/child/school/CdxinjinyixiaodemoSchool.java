/*
 * Reuses every module and switch of CdxinjinyixiaoSchool but replaces the code, name and server
 * roots, which come from the child.demo.url property; the inherited address getters then build
 * their paths under /school/1176/.
 */
package cn.com.ralveren.child.school;

public class CdxinjinyixiaodemoSchool extends CdxinjinyixiaoSchool {

	private static String URL = System.getProperty("child.demo.url", "http://203.0.113.10:6080/child_demo");

	private static String URL_REST = URL + "/rest";

	private static String URL_FILE = URL + "/files";

	@Override
	public String getCode() {
		return "1176";
	}

	@Override
	public String getName() {
		return "青松学校（测试）";
	}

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
